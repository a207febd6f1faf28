package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The products a caller gives it, by register product id (ProductExtId) and product id (towId).
 */
class ProductCatalog {
  private final Index index;

  ProductCatalog(Map towIds) // Map<String, Integer>
  {
    index = new Index(towIds);
  }

  Index getIndex()
  {
    return index;
  }

  static class Index {
    private final Map towIds = new HashMap();

    Index(Map towIds)
    {
      this.towIds.putAll(towIds);
    }

    int findTowId(String productExtId) throws DataException
    {
      Integer towId = (Integer)towIds.get(productExtId);
      if (towId == null) throw new DataException(String.format("Brak towaru o identyfikatorze kasy %s.", productExtId));
      return towId.intValue();
    }
  }
}
