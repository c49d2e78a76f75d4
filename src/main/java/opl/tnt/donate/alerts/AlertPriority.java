/*
 * Priority levels an alert can have; only URGENT is styled differently by AlertsFormatter.
 */
package opl.tnt.donate.alerts;

public enum AlertPriority {
    URGENT,
    HIGH,
    LOW
}
