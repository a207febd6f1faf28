/*
 * Checked exception for import failures, carrying a message and optional cause.
 */
package unnamed;

public class ImportException extends Exception {

  public ImportException(String message) {
    super(message);
  }

  public ImportException(String message, Throwable cause) {
    super(message, cause);
  }
}
