/*
 * Checked exception thrown when a commit conflicts or cannot be written.
 */
package transaction;

public class TransactionAbortedException extends Exception {
}
