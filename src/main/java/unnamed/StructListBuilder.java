package unnamed;

/**
 * A record list being built.
 */
public class StructListBuilder extends RecordList {

  // The code builds only lists of records.
  public StructListBuilder(StructType type) {
  }
}
