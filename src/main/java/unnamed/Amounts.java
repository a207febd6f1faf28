package unnamed;

import java.math.BigDecimal;

/**
 * Makes Amount values.
 */
public class Amounts {

  public static final Amount ZERO = of(BigDecimal.ZERO);
  public static final Amount ONE = of(BigDecimal.ONE);
  public static final Amount HUNDRED = of(100);

  public static Amount of(BigDecimal value) {
    return new Amount(value);
  }

  public static Amount of(int value) {
    return of(BigDecimal.valueOf(value));
  }

  /** Bad text throws NumberFormatException. */
  public static Amount of(String text) {
    return of(new BigDecimal(text.trim()));
  }

  // Amount is immutable, so a copy is the value itself.
  public static Amount of(Amount value) {
    return value;
  }

  public static Amount copyOf(Amount value) {
    return of(value);
  }

  public static Amount valueOf(BigDecimal value) {
    return of(value);
  }

  public static Amount parse(String text) {
    return of(text);
  }
}
