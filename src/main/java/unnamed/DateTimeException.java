package unnamed;

/**
 * A date that doesn't exist, e.g. 31.02.
 */
public class DateTimeException extends RuntimeException {

  public DateTimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
