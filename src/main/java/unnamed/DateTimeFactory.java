package unnamed;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Makes DateTimeValue values.
 */
public class DateTimeFactory {

  public static DateTimeValue now() {
    return new DateTimeValue(LocalDateTime.now());
  }

  /** Midnight of the day; a day that doesn't exist throws DateTimeException. */
  public static DateTimeValue of(int year, int month, int day) {
    try {
      return new DateTimeValue(LocalDate.of(year, month, day).atStartOfDay());
    }
    catch (java.time.DateTimeException e) {
      throw new DateTimeException(e.getMessage(), e);
    }
  }

  /** A record's date value; null gives null. */
  public static DateTimeValue fromDate(Date date) {
    if (date == null) {
      return null;
    }
    return new DateTimeValue(new Timestamp(date.getTime()).toLocalDateTime());
  }

  public static DateTimeValue from(Date date) {
    return fromDate(date);
  }

  public static DateTimeValue parse(Date date) {
    return fromDate(date);
  }
}
