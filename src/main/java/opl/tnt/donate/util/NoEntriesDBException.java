package opl.tnt.donate.util;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class NoEntriesDBException extends Exception {
    /**
     * Constructor with a detail message
     *
     * @param msg
     */
    public NoEntriesDBException(String msg) {
        super(msg);
    }
}
