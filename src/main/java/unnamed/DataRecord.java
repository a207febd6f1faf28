/*
 * Converts stored field values to the type a caller asks for. Every getter goes through getValue,
 * which tells a missing field apart from one that holds null. Each typed getter then returns null
 * as it is, passes through a value already of the asked type, converts the types it knows and
 * otherwise parses the value's text, throwing DataException when it cannot. Some getters only
 * forward to another, such as getInt to getInteger and getNumber to getDecimal.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A record of named values. Names are case-insensitive: the code reads one field in several
 * letter cases and H2 returns column labels upper-case. A getter of a field the record lacks
 * throws DataException; a field present with null reads as null.
 */
public class DataRecord implements Struct {

  /**
   * Protected so DataStruct can write into it. A view may share this same map with another record.
   */
  protected final Map<String, Object> values;

  public DataRecord() {
    // With CASE_INSENSITIVE_ORDER, "Cena" and "CENA" are one key. A later put under another letter
    // case replaces the value but keeps the first key's spelling.
    this(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
  }

  // DataStruct views share the values of the record they view.
  DataRecord(Map<String, Object> values) {
    this.values = values;
  }

  public boolean has(String field) {
    return values.containsKey(field);
  }

  public Object getValue(String field) {
    // containsKey rather than a null check on get, because a field holding null must read as null,
    // not as missing.
    if (!values.containsKey(field)) {
      throw new DataException("Brak pola " + field);
    }
    return values.get(field);
  }

  public Object getObject(String field) {
    return getValue(field);
  }

  public String getString(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof String) {
      return (String) value;
    }
    // toPlainString avoids exponent notation, so a scale of -3 on 1 reads "1000" rather than
    // "1E+3".
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    return value.toString();
  }

  public Integer getInteger(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof Integer) {
      return (Integer) value;
    }
    // Other numbers are truncated through intValue: 2.9 gives 2. A value outside the int range
    // wraps.
    if (value instanceof Number) {
      return Integer.valueOf(((Number) value).intValue());
    }
    // true reads as 1 and false as 0.
    if (value instanceof Boolean) {
      return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
    }
    try {
      // The text is trimmed, so " 42 " gives 42. "4.5" or "abc" throws DataException.
      return Integer.valueOf(value.toString().trim());
    }
    catch (NumberFormatException e) {
      throw new DataException("Pole " + field + " nie jest liczbą całkowitą: " + value);
    }
  }

  public Integer getInt(String field) {
    return getInteger(field);
  }

  public BigDecimal getDecimal(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Amount) {
      return ((Amount) value).toBigDecimal();
    }
    // Integral types convert exactly through long. A Double falls through to the text parse, so
    // 0.1 becomes BigDecimal 0.1 rather than its binary expansion.
    if (value instanceof Integer || value instanceof Long || value instanceof Short) {
      return BigDecimal.valueOf(((Number) value).longValue());
    }
    try {
      return new BigDecimal(value.toString().trim());
    }
    catch (NumberFormatException e) {
      throw new DataException("Pole " + field + " nie jest liczbą: " + value);
    }
  }

  public BigDecimal getNumber(String field) {
    return getDecimal(field);
  }

  public Boolean getBoolean(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof Boolean) {
      return (Boolean) value;
    }
    // Only the int part is tested: 0.5 truncates to 0 and reads as false, and -2 reads as true.
    if (value instanceof Number) {
      return Boolean.valueOf(((Number) value).intValue() != 0);
    }
    String text = value.toString().trim();
    // Only "true" or "false" in any letter case, and "1" or "0", are accepted. Text such as "yes"
    // throws.
    if (text.equalsIgnoreCase("true") || text.equals("1")) {
      return Boolean.TRUE;
    }
    if (text.equalsIgnoreCase("false") || text.equals("0")) {
      return Boolean.FALSE;
    }
    throw new DataException("Pole " + field + " nie jest wartością logiczną: " + value);
  }

  /** A null field reads as false. */
  public boolean getBool(String field) {
    Boolean value = getBoolean(field);
    return value != null && value.booleanValue();
  }

  public Date getDate(String field) {
    Object value = getValue(field);
    // Date subclasses such as Timestamp pass through unchanged. A DateTimeValue becomes a
    // Timestamp.
    if (value == null || value instanceof Date) {
      return (Date) value;
    }
    if (value instanceof DateTimeValue) {
      return ((DateTimeValue) value).toDate();
    }
    throw new DataException("Pole " + field + " nie jest datą: " + value);
  }

  public Object getId(String field) {
    return getValue(field);
  }

  public RecordList getList(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof RecordList) {
      return (RecordList) value;
    }
    throw new DataException("Pole " + field + " nie jest listą");
  }

  public DataRecord getRecord(String field) {
    Object value = getValue(field);
    if (value == null || value instanceof DataRecord) {
      return (DataRecord) value;
    }
    throw new DataException("Pole " + field + " nie jest rekordem");
  }
}
