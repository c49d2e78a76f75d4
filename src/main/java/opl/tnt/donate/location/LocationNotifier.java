/*
 * Keeps an ordered list of location listeners without duplicates and calls each one when
 * LocationActivityUtil's callback delivers a new location.
 */
package opl.tnt.donate.location;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationNotifier {

    private static final String TAG = "LocationNotifier";

    private final List<LocationListener> listeners;

    public LocationNotifier() {
        listeners = new ArrayList<>();
    }

    public void register(LocationListener listener) {
        // Duplicates are found with equals, so the same listener added twice is called only once
        // per location.
        if (this.listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
        Log.d(TAG, "Added listener " + listener.toString());
    }

    public void unregister(LocationListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
        Log.d(TAG, "Removed listener " + listener.toString());
    }

    /**
     * Listeners are called in registration order; a listener must not register or unregister
     * during this loop, since the ArrayList iterator would throw ConcurrentModificationException.
     */
    void notifyFetched(Location location) {
        for (LocationListener listener : listeners) {
            listener.onNewLocationFound(location);
        }
    }

    public interface LocationListener {
        void onNewLocationFound(Location location);
    }
}
