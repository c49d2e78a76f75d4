package opl.tnt.donate.alerts;

import java.util.List;

/**
 * The alerts feed: when it was made and its alerts, in feed order.
 */
public class Alerts {
    private String created_at;
    /** Util reorders and trims this list in place. */
    public List<Alert> alerts;

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }
}
