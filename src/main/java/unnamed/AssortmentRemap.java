package unnamed;

import java.util.Map;

/**
 * Assortment ids to put in place of others, found by old id or by name, as the caller gives them.
 */
public class AssortmentRemap {

  private final Map<Integer, Integer> byId;
  private final Map<String, Integer> byName;

  public AssortmentRemap(Map<Integer, Integer> byId, Map<String, Integer> byName) {
    this.byId = byId;
    this.byName = byName;
  }

  /** @return the new id, or -1 when oldId has no mapping */
  public int remapById(int oldId) {
    return orNone(byId.get(oldId));
  }

  /** @return the new id, or -1 when oldName has no mapping */
  public int remapByName(String oldName) {
    return orNone(byName.get(oldName));
  }

  private static int orNone(Integer newId) {
    return newId == null ? -1 : newId.intValue();
  }
}
