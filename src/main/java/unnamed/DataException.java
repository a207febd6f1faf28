package unnamed;

/**
 * A record field that is missing or can't be read as the asked type, or a failed SQL call.
 */
public class DataException extends RuntimeException {

  public DataException(String message) {
    super(message);
  }

  public DataException(String message, Throwable cause) {
    super(message, cause);
  }
}
