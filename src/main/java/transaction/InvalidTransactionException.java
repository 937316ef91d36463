/*
 * Checked exception thrown when an operation names an unknown transaction id.
 */
package transaction;

public class InvalidTransactionException extends Exception {
}
