/*
 * Checked exception thrown by every call once the manager is shut down.
 */
package transaction;

public class ShutdownException extends Exception {
}
