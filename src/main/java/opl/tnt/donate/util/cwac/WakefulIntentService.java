package opl.tnt.donate.util.cwac;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work keeps the CPU awake: sendWakefulWork takes a partial wake lock
 * before the service starts, and the lock is released when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME = "opl.tnt.donate:WakefulIntentService";
	private static PowerManager.WakeLock lockStatic;

	protected abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
