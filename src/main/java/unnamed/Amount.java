package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An immutable decimal amount or quantity. Values come from Amounts. Rounding is half up.
 */
public final class Amount implements Comparable<Amount> {

  private final BigDecimal value;

  Amount(BigDecimal value) {
    this.value = value;
  }

  public Amount add(Amount other) {
    return new Amount(value.add(other.value));
  }

  public Amount plus(Amount other) {
    return add(other);
  }

  public Amount subtract(Amount other) {
    return new Amount(value.subtract(other.value));
  }

  public Amount minus(Amount other) {
    return subtract(other);
  }

  public Amount multiply(Amount other) {
    return new Amount(value.multiply(other.value));
  }

  public Amount times(Amount other) {
    return multiply(other);
  }

  /** Throws ArithmeticException for a zero divisor. */
  public Amount divide(Amount divisor, int scale) {
    return new Amount(value.divide(divisor.value, scale, RoundingMode.HALF_UP));
  }

  public Amount negate() {
    return new Amount(value.negate());
  }

  public Amount round(int scale) {
    return new Amount(value.setScale(scale, RoundingMode.HALF_UP));
  }

  public Amount roundTo(int scale) {
    return round(scale);
  }

  /** Moves the decimal point n places right: 23 with n 2 gives 2300. */
  public Amount scaleTo(int n) {
    return new Amount(value.movePointRight(n));
  }

  public boolean isZero() {
    return value.signum() == 0;
  }

  public boolean isNonZero() {
    return !isZero();
  }

  public boolean isPositive() {
    return value.signum() > 0;
  }

  public int compareTo(Amount other) {
    return value.compareTo(other.value);
  }

  /** The whole part; the fraction is dropped. */
  public int toInt() {
    return value.intValue();
  }

  public BigDecimal toBigDecimal() {
    return value;
  }

  public BigDecimal getValue() {
    return toBigDecimal();
  }

  public BigDecimal toNumber() {
    return toBigDecimal();
  }

  /** With the given number of decimals and '.' as the separator, whatever the locale. */
  public String format(int decimals) {
    return value.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
  }

  /** A DecimalFormat pattern such as "0.0000", with '.' as the separator whatever the locale. */
  public String format(String pattern) {
    DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    format.setRoundingMode(RoundingMode.HALF_UP);
    return format.format(value);
  }

  @Override
  public String toString() {
    return value.toPlainString();
  }
}
