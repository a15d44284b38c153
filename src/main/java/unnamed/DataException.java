/*
 * Checked exception with an optional message and no extra state.
 */
package unnamed;

public final class DataException extends Exception {
    public DataException() {
        super();
    }

    public DataException(String s) {
        super(s);
    }
}
