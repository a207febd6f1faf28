/*
 * Keeps records in insertion order in an ArrayList and returns them by position through
 * StructList.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A list of records.
 */
public class RecordList implements StructList {

  private final ArrayList items = new ArrayList();

  public RecordList() {
  }

  public int size() {
    return items.size();
  }

  public Object get(int index) {
    return items.get(index);
  }

  public void add(Object record) {
    items.add(record);
  }
}
