package unnamed;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A record as read by the loyalty rules. DataRecord is the one implementation.
 */
public interface Struct {

  boolean has(String field);

  String getString(String field);

  Integer getInteger(String field);

  BigDecimal getNumber(String field);

  Boolean getBoolean(String field);

  Date getDate(String field);

  StructList getList(String field);

  /** An id as stored, for IdMapper.toInt. */
  Object getId(String field);
}
