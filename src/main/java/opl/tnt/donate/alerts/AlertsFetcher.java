/*
 * Downloads the alerts JSON document over HTTP and turns it into an Alerts object holding
 * created_at and a list of Alert entries. The endpoint is picked on each call from the day of the
 * month. Any failure, whether network, a non-success status, a missing key or a wrong value type,
 * makes fetchAlerts return null instead of a partial result, so callers must check for null.
 */
package opl.tnt.donate.alerts;

import android.util.Log;

import com.goebl.david.Webb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsFetcher {

    private static final String ALERTS_PRIMARY_URL = "https://alerts-primary.example/v1/alerts/ttc.json";
    private static final String ALERTS_SECONDARY_URL = "https://alerts-secondary.example/v1/alerts/ttc.json";

    /**
     * Even days pick the secondary URL and odd days the primary; the 14th uses secondary, the 15th
     * primary, and the 31st followed by the 1st gives primary two days running.
     * Calendar.getInstance uses the device's default time zone.
     */
    private static boolean useAlternativeProvider() {
        // Using even or odd depending on the day of the month.
        boolean useIt = (Calendar.getInstance().get(Calendar.DATE) % 2 == 0);

        if (useIt) {
            Log.d("AlertsFetcher,", "Using alternate db from alerts.");
        }

        return useIt;
    }

    public static Alerts fetchAlerts() {
        final String url = useAlternativeProvider() ? ALERTS_SECONDARY_URL : ALERTS_PRIMARY_URL;

        JSONObject response;
        try {
            // ensureSuccess throws for a non-2xx status, which the catch below turns into a null
            // result.
            response = Webb
                    .create()
                    .get(url)
                    .ensureSuccess()
                    .asJsonObject()
                    .getBody();

            Alerts alerts = new Alerts();
            List<Alert> entries = new ArrayList<>();

            String createdAt = response.getString("created_at");

            alerts.setCreated_at(createdAt);
            // The list is attached before it is filled; it is the same object, so the entries
            // added in the loop appear in the returned Alerts.
            alerts.setAlerts(entries);

            JSONArray items = response.getJSONArray("alerts");
            for (int i = 0; i < items.length(); i++) {
                JSONObject alertJson = items.getJSONObject(i);

                // Each getString and getLong throws if its key is missing, so a single malformed
                // entry discards the whole response.
                String priority = alertJson.getString("priority");
                String message = alertJson.getString("message");
                String readableStartDate = alertJson.getString("readable_start_date");
                String type = alertJson.getString("type");
                long startDate = alertJson.getLong("start_date");
                String id = alertJson.getString("id");

                Alert alert = new Alert();
                alert.setPriority(priority);
                alert.setMessage(message);
                alert.setReadable_start_date(readableStartDate);
                alert.setType(type);
                alert.setStart_date(startDate);
                alert.setId(id);

                entries.add(alert);
            }

            return alerts;
        }
        catch (Exception ex) {
            // Catches every exception, including JSON parsing errors, and returns null.
            return null;
        }
    }
}
