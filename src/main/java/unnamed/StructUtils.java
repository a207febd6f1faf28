package unnamed;

public class StructUtils {

  /**
   * The row as a DataStruct whose changes land in the row itself (the remappers change list
   * items in place).
   */
  public static DataStruct asDataStruct(Struct row) {
    if (row instanceof DataStruct) {
      return (DataStruct) row;
    }
    return new DataStruct(((DataRecord) row).values);
  }
}
