/*
 * A checked exception with no message or cause of its own.
 */
package unnamed;

public class ServiceException extends Exception {
}
