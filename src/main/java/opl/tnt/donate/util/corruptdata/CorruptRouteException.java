/*
 * Checked exception that carries only a message about corrupt route data.
 */
package opl.tnt.donate.util.corruptdata;

public class CorruptRouteException extends Exception {
    public CorruptRouteException(String message) {
        super(message);
    }
}
