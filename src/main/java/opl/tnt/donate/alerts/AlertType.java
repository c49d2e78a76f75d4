/*
 * Alert categories; only ALERT entries get their start date printed by AlertsFormatter.
 */
package opl.tnt.donate.alerts;

public enum AlertType {
    ALERT,
    SUBWAY_CLOSURE,
    NEXTBUS_MESSAGE
}
