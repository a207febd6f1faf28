package unnamed;

/**
 * A record being built.
 */
public class RecordBuilder extends DataRecord {

  public RecordBuilder put(String field, Object value) {
    values.put(field, value);
    return this;
  }
}
