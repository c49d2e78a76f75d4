/*
 * Holds one transit alert as public fields whose snake_case names match the JSON keys read by
 * AlertsFetcher, filled through the full constructor or the setters and read back through getters.
 * getPriority and getAlertType turn the stored strings into enum constants and fall back to HIGH
 * and ALERT. getText, getMessage and toString all return the same message text.
 */
package opl.tnt.donate.alerts;

import java.util.List;

public class Alert {
    public Alert() { }

    /**
     * The tag list is stored by reference, so later changes to the caller's list show through this
     * alert.
     */
    public Alert(String priority, String message, long endDate, String readableEndDate, String readableStartDate, long startDate, List<String> alertABleTags, String type, String id) {
        this.priority = priority;
        this.message = message;
        this.end_date = endDate;
        this.readable_end_date = readableEndDate;
        this.readable_start_date = readableStartDate;
        this.start_date = startDate;
        this.alertable_tags = alertABleTags;
        this.type = type;
        this.id = id;
    }

    public String priority;
    public String readable_end_date;
    public String message;
    public String readable_start_date;
    public String id;
    public String type;
    /**
     * Both stay 0 until set; AlertsFetcher sets start_date but never end_date, readable_end_date
     * or alertable_tags, so fetched alerts keep 0 and null there.
     */
    public long end_date;
    public long start_date;
    public List<String> alertable_tags;


    /**
     * @return the alert's body text.
     */
    public String getText() {
        return message;
    }

    /**
     * @return this alert's priority, default HIGH.
     */
    public AlertPriority getPriority() {
        try {
            // Null is checked first because Enum.valueOf throws NullPointerException for a null
            // name, which the catch below would not handle.
            if (priority == null) {
                return AlertPriority.HIGH;
            }

            // The match is exact and case-sensitive, so "URGENT" gives URGENT but "urgent" or
            // "MEDIUM" throw and end up as HIGH.
            return AlertPriority.valueOf(priority);
        }
        catch (IllegalArgumentException ex) {
            return AlertPriority.HIGH;
        }
    }

    /**
     * Same fallback as getPriority: a null or unmatched type, such as "alert" in lower case, is
     * treated as ALERT.
     */
    public AlertType getAlertType() {
        try {
            if (type == null) {
                return AlertType.ALERT;
            }

            return AlertType.valueOf(type);
        }
        catch (IllegalArgumentException ex) {
            return AlertType.ALERT;
        }
    }


    public List<String> getAlertableTags() {
        return alertable_tags;
    }

    public String getMessage() {
        return message;
    }

    public String getReadableStartDate() {
        return readable_start_date;
    }

    @Override
    public String toString() {
        // Returns null when no message is set.
        return message;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Writes the same field as setAlertable_tags.
     */
    public void setAlertableTags(List<String> alertableTags) {
        this.alertable_tags = alertableTags;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnd_date(long end_date) {
        this.end_date = end_date;
    }

    public void setReadable_end_date(String readable_end_date) {
        this.readable_end_date = readable_end_date;
    }

    public void setReadable_start_date(String readable_start_date) {
        this.readable_start_date = readable_start_date;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public void setAlertable_tags(List<String> alertable_tags) {
        this.alertable_tags = alertable_tags;
    }
}
