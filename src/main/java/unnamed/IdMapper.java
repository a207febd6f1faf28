package unnamed;

/**
 * Turns record ids into the int ids the loyalty system stores, and back. This plain one keeps an
 * id as its Integer.
 */
public class IdMapper {

  public IdMapper() {
  }

  /** @param id an id as Struct.getId returns it */
  public int toInt(Object id) {
    return ((Number) id).intValue();
  }

  public Object fromInt(int id) {
    return Integer.valueOf(id);
  }
}
