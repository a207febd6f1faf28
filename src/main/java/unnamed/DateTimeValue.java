package unnamed;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * An immutable date and time. Values come from DateTimeFactory.
 */
public final class DateTimeValue {

  private final LocalDateTime value;

  DateTimeValue(LocalDateTime value) {
    this.value = value;
  }

  public int getYear() {
    return value.getYear();
  }

  public int getMonth() {
    return value.getMonthValue();
  }

  public int getDay() {
    return value.getDayOfMonth();
  }

  public int getHour() {
    return value.getHour();
  }

  public int getMinute() {
    return value.getMinute();
  }

  public int getSecond() {
    return value.getSecond();
  }

  /** The date part, without the time. */
  public LocalDate getDate() {
    return value.toLocalDate();
  }

  public Date toDate() {
    return Timestamp.valueOf(value);
  }

  /** The value as an SQL parameter. */
  public Date getValue() {
    return toDate();
  }

  /** A DateTimeFormatter pattern such as "dd.MM.yyyy". */
  public String format(String pattern) {
    return value.format(DateTimeFormatter.ofPattern(pattern));
  }
}
