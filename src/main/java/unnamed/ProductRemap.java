package unnamed;

import java.util.Map;

/**
 * Product ids to put in place of others, as the caller gives them.
 */
public class ProductRemap {

  private final Map<Integer, Integer> ids;

  public ProductRemap(Map<Integer, Integer> ids) {
    this.ids = ids;
  }

  /** @return the new id, or -1 when oldId has no mapping */
  public int remap(int oldId) {
    Integer newId = ids.get(oldId);
    return newId == null ? -1 : newId.intValue();
  }
}
