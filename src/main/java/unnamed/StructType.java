package unnamed;

/**
 * The element type of a record list.
 */
public enum StructType {
  STRUCT
}
