/*
 * Downloads the Nextbus deltas published after the last successful sync, up to today. It first
 * checks that the device is online and has not already synced today, and throws a checked
 * exception in either case. It then queries the deltas endpoint for records dated from the day
 * after the last sync through today. Each JSON entry becomes a NextbusDelta, and the list is
 * wrapped together with the queried range. Network and response failures are reported and give a
 * null result.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.util.Log;

import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.SystemInfo;
import opl.tnt.donate.util.dataSync.models.NextbusDelta;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncDeltaFetcher {
    private static final String TAG = "DataSyncDatabase";
    private static final String API_VERSION = "v1/";
    private static final String RESOURCE = "nextbus-deltas/";
    private final Context context;
    private final DataSyncSettings dataSyncSettings;
    private final String firebaseUrl;

    DataSyncDeltaFetcher(Context context, DataSyncSettings dataSyncSettings) {
        this.context = context;
        this.dataSyncSettings = dataSyncSettings;
        this.firebaseUrl = "https://deltas-db.example";
    }

    public NextbusDeltaList fetchDeltas() throws BadClientStateException {
        Log.i(TAG, "Fetching deltas sync.");

        validateState();

        final int startAt = DataSyncProcessor.addToDate(dataSyncSettings.getDateLastSynced(), 1); // add 1 to get the next delta after the most recent one synced.
        final int endAt = DataSyncSettings.getToday();
        // The query orders by the date child and keeps entries from startAt through endAt.
        final String url = String.format(firebaseUrl + "/" + API_VERSION + RESOURCE + "ttc.json?orderBy=\"%s\"&startAt=%s&endAt=%s", "date", startAt, endAt);

        Log.i(TAG, url);

        try {
            // ensureSuccess makes a non-success status throw, so that case reaches the outer catch
            // and the method returns null rather than a partial list.
            final Response<JSONObject> response = Webb.create()
                    .get(url)
                    .ensureSuccess()
                    .asJsonObject();

            final JSONObject json = response.getBody();
            final Iterator<String> keys = json.keys();
            final List<NextbusDelta> nextbusDeltas = new ArrayList<>();
            // Entries are added in the key order of the parsed response; no sorting by date
            // happens here.
            while (keys.hasNext()) {
                final String hashDay = keys.next();

                try {
                    final Object jsonObject = json.get(hashDay);
                    // Values that are not JSON objects are skipped without any log.
                    if (jsonObject instanceof JSONObject) {
                        final JSONObject nextbusDeltaJson = (JSONObject) jsonObject;
                        final NextbusDelta nextbusDelta = new NextbusDelta();
                        // date and op are required. If one is missing or has the wrong type,
                        // JSONException is thrown and caught below, so only that entry is logged
                        // and dropped while the loop goes on.
                        nextbusDelta.date = nextbusDeltaJson.getInt("date");
                        nextbusDelta.op = nextbusDeltaJson.getString("op");

                        // The optional counts are assigned only when present; otherwise the fields
                        // keep whatever value a new NextbusDelta starts with.
                        if (nextbusDeltaJson.has("delta_directions"))
                            nextbusDelta.deltaDirections = nextbusDeltaJson.getInt("delta_directions");

                        if (nextbusDeltaJson.has("delta_stops"))
                            nextbusDelta.deltaStops = nextbusDeltaJson.getInt("delta_stops");

                        try {
                            // may not have a tag
                            nextbusDelta.tag = nextbusDeltaJson.getString("tag");
                        } catch (JSONException ignored) {
                            nextbusDelta.tag = null;
                        }

                        nextbusDeltas.add(nextbusDelta);
                    }
                } catch (JSONException ignored) {
                    CrashReporter.log(ignored);
                }
            }

            return new NextbusDeltaList(nextbusDeltas, startAt, endAt);
        } catch (Exception ignored) {
            CrashReporter.report(ignored);
        }
        return null;
    }

    /**
     * Either failure throws, and the controller then ends the run without a backup sync.
     */
    private void validateState() throws BadClientStateException {
        if (!SystemInfo.isOnline(context)) {
            DebuggerTools.showGenericNotification("Internet is not available. Aborting...", context);
            Log.w(TAG, "Internet is not available. Aborting...");
            throw new BadClientStateException("Internet is not available. Aborting...");
        }

        final int dateLastSynced = dataSyncSettings.getDateLastSynced();
        final int today = DataSyncSettings.getToday();
        // When the last sync is today, startAt would be tomorrow and past endAt, so the queried
        // range would hold no days.
        if (dateLastSynced == today) {
            final String errorMessage = String.format("Today (%s) is equal to date last synced. Aborting...", today);
            Log.w(TAG, errorMessage);
            DebuggerTools.showGenericNotification(errorMessage, context);
            throw new BadClientStateException(errorMessage);
        }
    }

    static class BadClientStateException extends Exception {
        BadClientStateException(String message) {
            super(message);
        }
    }
}
