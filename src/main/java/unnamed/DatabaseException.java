/*
 * A checked exception that the repositories throw around a DataException, keeping it as the cause.
 */
package unnamed;

public class DatabaseException extends Exception {

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
