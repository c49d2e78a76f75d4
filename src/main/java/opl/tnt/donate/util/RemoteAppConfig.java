/*
 * Serves settings from a static map of defaults that every instance shares, read through typed
 * getters and named accessors. fetchAndActivateConfig changes no value; it only posts the
 * listener's callback to the main thread. The getters fall back to a default instead of throwing
 * when a key is missing or holds another type.
 */
package opl.tnt.donate.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the app would take from a remote config service. Every value has its default here;
 * a fetch activates them and tells the listener on the main thread.
 */
public class RemoteAppConfig {

	public enum SyncType {
		NORMAL, DELTA_ONLY, LIGHT_ONLY, HEAVY_ONLY
	}

	public interface RemoteAppConfigListener {
		void onActivatedFetched();
	}

	/**
	 * Numbers are stored as Long literals because getLong accepts only Long. A value put as 2
	 * instead of 2L would read back as 0.
	 */
	private static final Map<String, Object> values = new HashMap<String, Object>();

	static {
		values.put("ALERT_REVISION", -1L);
		values.put("ALERT_IS_URGENT", false);
		values.put("ALERT_MSG", "");
		values.put("SERVICE_ALERT_ENABLED", false);
		values.put("FORCED_APP_UPDATE_REQUIRED", false);
		values.put("FORCED_APP_UPDATE_MIN_VERSION", 0L);
		values.put("NEXTBUS_DARK", false);
		values.put("UPGRADE_DB_ENFORCED", false);
		values.put("COPY_PREMADE_ON_UPGRADE_ASYNC", false);
		values.put("DATA_SYNC_SERVICE_ALLOWED", true);
		values.put("DATA_SYNC_TYPE", SyncType.NORMAL.name());
		values.put("ALWAYS_PERSIST_INERT_DELTAS", false);
		values.put("FIREBASE_ALERTS_ENABLED", true);
		values.put("NIGHTLY_DATA_SYNC_ENABLED", true);
		values.put("HEAVY_SYNC_ENABLED", true);
		values.put("MAX_MISSING_DELTA_DAYS", 2L);
		values.put("MIN_NUM_ROUTES_REQUIRED", 182L);
	}

	public void fetchAndActivateConfig(final RemoteAppConfigListener listener) {
		// The callback is posted, not called, so it runs on a later main-loop turn even when the
		// fetch starts on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onActivatedFetched();
			}
		});
	}

	public boolean getBoolean(String key) {
		Object value = values.get(key);
		// A missing key or a value that is not a Boolean reads as false.
		return value instanceof Boolean && (Boolean) value;
	}

	public long getLong(String key) {
		Object value = values.get(key);
		return value instanceof Long ? (Long) value : 0L;
	}

	public String getString(String key) {
		Object value = values.get(key);
		// Any stored value comes back through toString, so booleans and numbers can also be read
		// as text.
		return value == null ? "" : value.toString();
	}

	public boolean isServiceAlertEnabled() {
		return getBoolean("SERVICE_ALERT_ENABLED");
	}

	public boolean isNextbusDark() {
		return getBoolean("NEXTBUS_DARK");
	}

	public boolean isUpgradeDbEnforced() {
		return getBoolean("UPGRADE_DB_ENFORCED");
	}

	public boolean isCopyPremadeOnUpgradeAsync() {
		return getBoolean("COPY_PREMADE_ON_UPGRADE_ASYNC");
	}

	public boolean isDataSyncServiceAllowed() {
		return getBoolean("DATA_SYNC_SERVICE_ALLOWED");
	}

	public SyncType getDataSyncType() {
		try {
			// valueOf throws for a name that no constant has, including the text returned for a
			// missing key. That case returns null, so callers must check for it.
			return SyncType.valueOf(getString("DATA_SYNC_TYPE"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public boolean isAlwaysPersistInertDeltasEnabled() {
		return getBoolean("ALWAYS_PERSIST_INERT_DELTAS");
	}

	public boolean isFirebaseAlertsEnabled() {
		return getBoolean("FIREBASE_ALERTS_ENABLED");
	}

	public boolean isNightlyDataSyncEnabled() {
		return getBoolean("NIGHTLY_DATA_SYNC_ENABLED");
	}

	public boolean isHeavySyncEnabled() {
		return getBoolean("HEAVY_SYNC_ENABLED");
	}

	public int getMaxMissingDeltaDays() {
		return (int) getLong("MAX_MISSING_DELTA_DAYS");
	}

	public int getMinNumRoutesRequired() {
		return (int) getLong("MIN_NUM_ROUTES_REQUIRED");
	}
}
