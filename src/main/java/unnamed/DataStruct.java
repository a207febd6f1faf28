package unnamed;

import java.util.Map;

/**
 * A record that can be changed.
 */
public class DataStruct extends DataRecord {

  public DataStruct() {
  }

  // A view over another record's values: a change shows in that record too.
  DataStruct(Map<String, Object> values) {
    super(values);
  }

  public void set(String field, Object value) {
    values.put(field, value);
  }
}
