package unnamed;

/**
 * A read-only list of records.
 */
public interface StructList {

  int size();

  Object get(int index);
}
