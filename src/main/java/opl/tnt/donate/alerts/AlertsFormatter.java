/*
 * Builds one HTML string from a list of alerts: each message is wrapped in big tags, URGENT ones
 * also in a white font tag, ALERT-type entries get their readable start date on the next line, and
 * entries are separated by an extra line break. An empty list gives an empty string.
 */
package opl.tnt.donate.alerts;

import java.util.List;

public class AlertsFormatter {
    public static String formatAlerts(List<Alert> alerts) {
        StringBuilder sb = new StringBuilder();

        int alertsTotal = alerts.size();
        for (int i = 0; i < alertsTotal; i++) {
            Alert alert = alerts.get(i);

            sb.append("<big>");

            if (alert.getPriority() == AlertPriority.URGENT) {
                // Changing text color for urgent alerts.
                sb.append("<font color='#FFFFFF'>").append(alert.getMessage()).append("</font>");
            }
            else
            {
                sb.append(alert.getMessage());
            }

            sb.append("</big>");
            sb.append("<br>");

            if (AlertType.ALERT.equals(alert.getAlertType())) {
                // No date should be shown for subway closures and nextbus messages.
                sb.append(alert.getReadableStartDate());
                sb.append("<br>");
            }

            // Adds the separator only between entries; with three alerts it follows index 0 and 1
            // but not 2.
            if (i < alertsTotal - 1) {
                sb.append("<br>");
            }
        }

        return sb.toString();
    }
}
