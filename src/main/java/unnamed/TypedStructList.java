package unnamed;

/**
 * A record list being built.
 */
public class TypedStructList extends RecordList {

  // The code builds only lists of records.
  public TypedStructList(StructType type) {
  }
}
