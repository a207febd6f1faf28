/*
 * A checked exception with no fields or constructors of its own.
 */
package unnamed;

public class ValidationException extends Exception {
}
