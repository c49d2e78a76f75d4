/*
 * Polls arrival predictions for one stop, follows a single vehicle, and alerts the user once that
 * vehicle is within the chosen number of minutes. doWakefulWork hands the intent to commence.
 * commence reads preferences, builds the Stop and the fixed vehicle ID from the intent extras,
 * raises the playback stream to full volume, then blocks in runIntervalChecks. Each pass of that
 * loop fetches predictions, updates an ongoing foreground notification, speaks the minute count
 * and sleeps for a time picked from the ETA. The loop ends on arrival, too many attempts or net
 * failures, interruption, or when another timer writes a different key into the shared Util
 * instance. Afterwards the foreground state and volume are restored, unless that newer timer has
 * taken over.
 */
package opl.tnt.donate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.cwac.WakefulIntentService;

public class TimerService extends WakefulIntentService {
	public static final String PARAM_STOP_ID = "PARAM_STOP_ID";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_CODE = "PARAM_CODE";
	public static final String PARAM_LON = "PARAM_LON";
	public static final String PARAM_LAT = "PARAM_LAT";
	public static final String PARAM_TAG = "PARAM_TAG";
	public static final String PARAM_DIRECTION = "PARAM_DIRECTION";
	public static final String PARAM_STOP_TAG = "PARAM_STOP_TAG";
	public static final String PARAM_CUSTOM_NAME = "PARAM_CUSTOM_NAME";
	public static final String PARAM_TIME = "PARAM_TIME";
	public static final String PARAM_V_ID = "PARAM_V_ID";
	public static final String PARAM_USE_PRECISE = "PARAM_USE_PRECISE";
	public static final String PARAM_DIR_DETAILED_NET = "PARAM_DIR_DETAILED_NET";
	private static final String TAG = "TimerService";
	/**
	 * Net failure limit: runIntervalChecks adds one per failed fetch and subtracts one per
	 * successful sleep, so only failures that outnumber successes bring the run closer to ending.
	 */
	private static final int MAX_FAILURES = 10;
	private static final String MINUTE_INDICATOR = " min";
	private static final String SECOND_INDICATOR = " sec";
	/**
	 * Base wait after a failed fetch; showFailureAndSleep adds another 1.5 s, so each failure
	 * waits 6.5 s.
	 */
	private static final int RETRY_SEC = 5;
	/**
	 * Loop passes allowed before giving up; also shown as the "Try: n/80" part of the foreground
	 * notification title.
	 */
	private static final int MAX_ATTEMPTS = 80;
	private Stop stop = null;
	/**
	 * The alarm fires once the tracked vehicle's ETA is at or below this many minutes; commence
	 * replaces it with PARAM_TIME, which defaults to 1.
	 */
	private int userTimeMin = 1;
	/**
	 * Collects every reason the loop stopped, appended in order; commence looks for "(Msg ID: 3)"
	 * in it to decide whether to skip cleanup.
	 */
	private String reasonForErr = "";
	private boolean wasSuccessful;
	private boolean voiceEnabled = false;
	private boolean vibrateOnMinute = false;
	private boolean doDingDong = false;
	/**
	 * Length of the arrival vibration in seconds; soundZeeAlarm multiplies it by 1000.
	 */
	private int secondsToVibrate;
	/**
	 * AudioManager stream used for voice and ding-dong playback; -999 turns off this service's own
	 * playback and volume switching, and makes the arrival notification use the default sound
	 * instead.
	 */
	private int volStream;
	/**
	 * Notification ID for the arrival alert; error notifications use id + 1 so they don't replace
	 * it. 546 is used when the stop key is not numeric.
	 */
	private int id = 546;
	/**
	 * Stream volume saved by setVolToMax and written back by restoreVolume.
	 */
	private int prevVol;
	boolean isVolumeSwitcherEnabled = false;
	private PreferencesUtil prefUtil;
	private static final long VIBRATE_MIN_TIME = 800l;
	private AudioManager audioManager;
	/**
	 * Maps minute counts 1 to 15 to voice clips; playVoice removes an entry once used, so each
	 * minute is announced at most once per run.
	 */
	private HashMap<Integer, Integer> mapHasPlayThis = new HashMap<Integer, Integer>();
	/**
	 * Players still sounding; each removes and releases itself when playback completes.
	 */
	private HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	/**
	 * Vehicle fixed by the caller, or null when the extra is empty. When set, it skips vehicle
	 * selection, turns off the detailed direction lookup, and allows the long sleep ladder without
	 * the 24-second cap.
	 */
	private String vID = null;


	public TimerService() {
		super("TimerService");

	}

	/**
	 * The order of steps matters: preferences feed the fields used by setVolToMax and playback,
	 * and currStopTimerID must be set before the loop, which compares against it on every pass.
	 */
	private void commence(Intent intent) {
		prefUtil = PreferencesUtil.instance(getBaseContext());

		prefUtil.setupPrefs(this);
		voiceEnabled = PreferencesUtil.isRobotVoiceEnabled();
		vibrateOnMinute = PreferencesUtil.isVibrateOnEachMinute();
		doDingDong = PreferencesUtil.isDoDingDong();

		try {
			// The preference is a string; a missing or non-numeric value falls back to 2 seconds.
			secondsToVibrate = Integer.parseInt(PreferencesUtil
					.getLstVibDuration());
		} catch (Exception e) {

			secondsToVibrate = 2;
		}
		try {
			// A missing or non-numeric value falls back to the ring stream.
			volStream = Integer.parseInt(PreferencesUtil.getVolume());
		} catch (Exception e1) {
			volStream = AudioManager.STREAM_RING;
		}

		stop = createStopFromIntent(intent);
		// Claims the shared "current timer" slot for this stop; if another run later writes a
		// different key, this loop stops with Msg ID 3.
		Util.getInstance().currStopTimerID = stop.getKey();

		try {
			// A numeric stop key becomes the notification ID, e.g. key "1234" gives an arrival ID
			// of 1234 and an error ID of 1235.
			id = Integer.parseInt(stop.getKey());
		} catch (Exception e1) {

			id = 546;
		}
		userTimeMin = getNotificationTimeFromIntent(intent);
		initMap();
		setVolToMax();
		runIntervalChecks();

		// a newer timer has taken over, leave the foreground state and volume to it
		if (!reasonForErr.contains("(Msg ID: 3)")) {
			stopForeground(false);
			restoreVolume();

			// Clears the shared intent only when this run still owns the timer, so a newer timer's
			// state is left alone.
			Util.UTIL_INSTANCE.setIntent(null);
		}
	}

	/**
	 * Raises the stream only when the switcher preference is on, no wired headset is plugged in
	 * and volStream isn't -999. Any exception is swallowed, so the timer goes on at the current
	 * volume.
	 */
	private void setVolToMax() {
		try {
			isVolumeSwitcherEnabled = PreferencesUtil
					.isVolumeSwitcherEnabled();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (isVolumeSwitcherEnabled && !audioManager.isWiredHeadsetOn()
					&& volStream != -999) {
				prevVol = audioManager.getStreamVolume(volStream);

				audioManager.setStreamVolume(volStream,
						audioManager.getStreamMaxVolume(volStream),
						AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);

			}
		} catch (Exception ee) {

		}
	}

	/**
	 * Checks the same three conditions again at restore time. It waits 1 s after a failed run and
	 * 3 s after a successful one, so the alert or voice can finish at full volume before the old
	 * level comes back.
	 */
	private void restoreVolume() {
		try {
			if (isVolumeSwitcherEnabled && !audioManager.isWiredHeadsetOn()
					&& volStream != -999) {
				if (!wasSuccessful) {
					// in case user hears it, give him a second to react to
					// cancel
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} else {
					// hear the notification sound if successful (3 sec 4 voice)
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				audioManager.setStreamVolume(volStream, prevVol,
						AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
			}
		} catch (Exception ee) {

		}
	}


	private int getNotificationTimeFromIntent(Intent intent) {

		return intent.getIntExtra(PARAM_TIME, 1);
	}


	/**
	 * In "simple" direction mode the detailed direction is never sent. ETA and secReportedArrival
	 * are overwritten from the tracked vehicle before they are used.
	 */
	public void runIntervalChecks() {
		int secReportedArrival = 24;
		int ETA = -1;
		String lstomode = PreferencesUtil.getLstDirectionMode();
		boolean shouldSwitcheroo = lstomode.equals("simple");
		int attempt = 0;
		boolean setupCheckOver = false;
		wasSuccessful = false;
		int errors = 0;
		boolean firstLoop = true;
		String vehicleID = null;
		while (true) {
			attempt++;
			String dnet = stop.getDirectionDetailedNet(false);
			// The detailed direction is passed only when not in simple mode, the stop uses a
			// precise code, and no vehicle was fixed by the intent; otherwise the lookup uses
			// null.
			if (shouldSwitcheroo || !stop.isUsesPreciseStopCode() || vID != null) {
				dnet = null;
			}
			Prediction pred = Util.findPredictionNet(stop, dnet);
			if (pred.isHasData()) {


				// The vehicle is chosen on the first pass that has data and then stays fixed for
				// the whole run.
				if (!setupCheckOver) {
					// check for setup only once.
					vehicleID = vID;

					if (vehicleID == null) {
						// find a vehicle ID
						vehicleID = getTrackingID(pred, userTimeMin);

					}
					if (vehicleID == null) {
						reasonForErr += "Couldn't find a vehicle to track";
						break;
					}
					setupCheckOver = true;
				}

				// The vehicle is looked up again on every pass; once it drops out of the
				// predictions, the run ends with an error.
				SubPrediction tracking = pred.getSubPredByVehicleID(vehicleID);
				if (tracking == null) {
					reasonForErr += "Couldn't find vehicle #" + vehicleID
							+ " anymore. Timer missed your vehicle because phone was sleeping.";
					break;
				} else {
					ETA = tracking.getMinutes();
					secReportedArrival = tracking.getSecondsMod60();
					if (firstLoop) {
						firstLoop = false;
					}

				}
				// An ETA of FLAG_NO_PREDICTIONS_FOUND is handled like a failed fetch: it counts as an
				// error and the loop retries.
				if (ETA == Prediction.FLAG_NO_PREDICTIONS_FOUND) {
					try {
						errors = showFailureAndSleep(errors);
					} catch (Exception e) {
						// this means that the thread was probably
						// cancelled/deleted, not much we can do
						reasonForErr += "Was interrupted or cancelled.";
						break;
					}
				} else {

					// An ETA inside the window announces the minute, posts the arrival alert and
					// ends the loop; e.g. userTimeMin 3 and ETA 3 fires the alarm.
					if (ETA <= (userTimeMin )) {
						playVoice(ETA);
						soundZeeAlarm(ETA);
						wasSuccessful = true;
						break;
					} else {
						// use really cheap algo to prevent battery killage
						int interval;
						// Each band clamps the reported seconds into a range through setHangTime.
						// E.g. ETA = userTimeMin + 2 with 40 reported seconds sleeps 14 s, with 10
						// it sleeps 10 s, and with 3 it sleeps 6 s.
						if (ETA <= (userTimeMin + 1)) {
							interval = setHangTime(secReportedArrival, 10, 3);
						} else if (ETA == (userTimeMin + 2)) {
							interval = setHangTime(secReportedArrival, 14, 6);
						} else if (ETA == (userTimeMin + 3)) {
							interval = setHangTime(secReportedArrival, 26, 15);
						} else if (ETA == (userTimeMin + 4)) {
							interval = setHangTime(secReportedArrival, 33, 27);
						} else if (ETA == (userTimeMin + 5)) {
							interval = setHangTime(secReportedArrival, 45, 39);

						} else {
							// Without a fixed vehicle, every ETA beyond userTimeMin + 5 uses 45 to
							// 68 s, which the cap below then cuts to 24. With a fixed vehicle, the
							// ladder grows up to 450 to 500 s and is not capped.
							if (vID == null) {
								//Flat back off
								interval = setHangTime(secReportedArrival, 68,
										45);
							} else if (ETA == (userTimeMin + 6)) {
								interval = setHangTime(secReportedArrival,
										150, 100);
							} else if (ETA == (userTimeMin + 7)) {
								interval = setHangTime(secReportedArrival,
										200, 150);
							} else if (ETA == (userTimeMin + 8)) {
								interval = setHangTime(secReportedArrival,
										200, 175);
							} else if (ETA == (userTimeMin + 9)) {
								interval = setHangTime(secReportedArrival,
										300, 250);
							} else if (ETA == (userTimeMin + 10)) {
								interval = setHangTime(secReportedArrival,
										400, 350);
							} else {
								interval = setHangTime(secReportedArrival,
										500, 450);
							}
						}


						// The message is the minutes plus the vehicle's seconds text, e.g. "7:"
						// followed by that text.
						String msg = ETA + ":"
								+ tracking.getSecondsComponentStringStringOnly();
						showForeGroundNotification(msg, interval, attempt,
								ETA);
						playVoice(ETA);

						// The 24-second cap applies only when no vehicle was fixed by the intent,
						// so predictions are refreshed at least that often.
						if (interval > 25 || interval < 0) {
							// don't sleep for any longer than 25 seconds, data
							// GOES STALE!
							// also, if < 0
							if (vID == null) {
								interval = 24;
							}

						}
						try {
							Log.w("TNT-Timer", "Sleeping for " + interval
									+ " sec. Attempt #" + attempt);
							Thread.sleep(interval * 1000);
							// Successful sleeps lower errors by one. Once it drops below -1 it
							// resets to 0, so after three failures (errors 3), three successful
							// passes bring it back to 0.
							errors--;
							if (errors < -1) {
								errors = 0;
							}
						} catch (Exception e) {
							// this means that the thread was probably
							// cancelled/deleted, not much we can do
							reasonForErr += "Was interrupted or cancelled.";
							break;
						}
					}
				}
			} else {
				try {
					errors = showFailureAndSleep(errors);
				} catch (Exception e) {
					// this means that the thread was probably
					// cancelled/deleted, not much we can do
					reasonForErr += "Was interrupted or cancelled.";
					break;
				}
			}
			// Each limit check only appends a reason; the combined test below decides whether to
			// leave the loop.
			if (attempt >= MAX_ATTEMPTS) {
				reasonForErr += "Went over " + MAX_ATTEMPTS
						+ " attempts (took too long)";

			}
			if (errors >= MAX_FAILURES) {
				reasonForErr += "Went over " + MAX_FAILURES
						+ " failures to connect to the internet.";

			}
			if (Util.UTIL_INSTANCE == null) {
				reasonForErr += "Timer stopped. (Msg ID: 1)";
			}
			if (Util.UTIL_INSTANCE.getIntent() == null) {
				reasonForErr += "Timer stopped. (Msg ID: 2)";
			}
			// Another timer run has replaced this stop's key. The Msg ID 3 marker makes commence
			// leave the foreground notification and volume to the newer run.
			if (!stop.getKey().equals(Util.getInstance().currStopTimerID)) {
				reasonForErr += "New timer was set. (Msg ID: 3)";
				String currStop = PreferencesUtil.getCurrStopForTimer();
				String debugMsg = "New timer introduced, current stop: " + stop.getKey() + " prev stop (pref) = " + currStop;
				Log.w("TNT-Timer", debugMsg);
			}
			// Continues only while every limit and ownership condition still holds. These are the
			// same conditions whose reasons were appended above.
			if (!(attempt < MAX_ATTEMPTS && errors < MAX_FAILURES
					&& Util.UTIL_INSTANCE != null && Util
					.getInstance().getIntent() != null && stop.getKey().
					equals(Util.getInstance().currStopTimerID))) {

				break;
			}
		} // end of while loop

		// Posted under id + 1, so it shows beside any arrival notification instead of replacing
		// it.
		if (!wasSuccessful) {
			showErrorNotification("Cancelled or failed to set timer",
					reasonForErr, stop.getQuickInfo(), id + 1);
		}

	}


	/**
	 * Rebuilt at the start of every run, since playVoice removes entries; minutes outside 1 to 15
	 * have no clip and are never spoken.
	 */
	private void initMap() {
		mapHasPlayThis.clear();
		mapHasPlayThis.put(1, R.raw.one);
		mapHasPlayThis.put(2, R.raw.two);
		mapHasPlayThis.put(3, R.raw.three);
		mapHasPlayThis.put(4, R.raw.four);
		mapHasPlayThis.put(5, R.raw.five);
		mapHasPlayThis.put(6, R.raw.six);
		mapHasPlayThis.put(7, R.raw.seven);
		mapHasPlayThis.put(8, R.raw.eight);
		mapHasPlayThis.put(9, R.raw.nine);
		mapHasPlayThis.put(10, R.raw.ten);
		mapHasPlayThis.put(11, R.raw.eleven);
		mapHasPlayThis.put(12, R.raw.twelve);
		mapHasPlayThis.put(13, R.raw.thirteen);
		mapHasPlayThis.put(14, R.raw.fourteen);
		mapHasPlayThis.put(15, R.raw.fifthteen);
	}

	/**
	 * Missing or already-used minutes return early, so the minute vibration also happens at most
	 * once per minute and only for 1 to 15. It runs even when voice is off.
	 */
	private void playVoice(int ETA) {
		if (mapHasPlayThis == null) {
			return;
		}
		Integer sound;

		sound = mapHasPlayThis.get(ETA);
		if (sound == null) {
			return;
		}
		if (voiceEnabled) {
			play(TimerService.this, sound);
		}
		vibrateOnMinute();
		// each minute is announced only once
		mapHasPlayThis.remove(ETA);
	}

	/**
	 * Blocks the polling thread for about 1 s before an 800 ms vibration, which lengthens that
	 * pass.
	 */
	private void vibrateOnMinute() {
		if (vibrateOnMinute) {

			// wait a sec so the last voice can play
			try {
				Thread.sleep(1000l);
			} catch (InterruptedException e) {
				Log.e("TimerService", e.getMessage());

			}

			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			if (v != null) {
				v.vibrate(VIBRATE_MIN_TIME);
			}
		}
	}

	/**
	 * Shows a default notification in the notification center and sleeps
	 * 
	 * @param errors
	 *            number of errors so far
	 * @return new number of errors
	 * @throws InterruptedException
	 *             if interrupt was called or thread destroyed
	 */
	private int showFailureAndSleep(int errors) throws InterruptedException {
		// Each failure replaces the same error notification, e.g. errors 2 shows "failed attempt
		// #3/10, retrying in 5 sec" and then sleeps 6.5 s.
		int retryIn = RETRY_SEC;
		int errCount = errors + 1;
		String msg = "Couldn't get data, failed attempt #" + errCount + "/"
				+ MAX_FAILURES;
		String minStr = retryIn + SECOND_INDICATOR;
		String errStr = msg;
		String retryMsg = "Retrying in " + minStr;
		showErrorNotification(msg, errStr, retryMsg, id + 1);
		// Waits 1.5 s longer than retryIn says. An interrupt propagates to the caller, which ends
		// the loop.
		Thread.sleep(1500 + (retryIn * 1000));
		return errCount;
	}

	/**
	 * Returns the vehicle ID that is used for tracking. Can be null if one not
	 * found
	 * 
	 * @param pred
	 *            prediction holding the vehicles
	 * @param minGreaterThan
	 *            the vehicle must be more than this many minutes away
	 * @return the vehicle ID, or null
	 */
	private String getTrackingID(Prediction pred, int minGreaterThan) {
		// The first sub-prediction in list order that is more than minGreaterThan minutes away
		// wins, even if a later one is closer.
		for (SubPrediction subPred : pred.getSubPrediction()) {
			if (subPred.getMinutes() > minGreaterThan) {
				return subPred.getVehicle();
			}
		}
		return null;
	}

	/**
	 * Posts on the "vehicle_tracking_error" channel with the default sound plus a 1 s vibration;
	 * returns silently when no notification manager is available.
	 */
	private void showErrorNotification(String tickerMsg, String errMsg,
			String msg, int id) {
		Context context = getApplicationContext();
		NotificationManager mNotificationManager2 = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager2 == null) {
			return;
		}
		// Creates an Intent for the Activity to open
		// When the notification is clicked
		Intent notificationIntent = new Intent(context, TextTCApp.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "vehicle_tracking_error")
				.setSmallIcon(R.drawable.timer_fail)
				.setContentTitle(errMsg)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setContentText(msg)
				.setTicker(tickerMsg)
				.setContentIntent(contentIntent);


		Notification notification = builder.build();
		mNotificationManager2.notify(id, notification);
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(1000l);
		}
	}

	private void showForeGroundNotification(String msg, int next_wait_sec,
			int attempt, int eta) {
		String waitStr;
		// Waits of a minute or more are shown in whole minutes, truncated, e.g. 150 s shows "2
		// min"; shorter waits are shown in seconds.
		if (next_wait_sec > 59) {
			int mins = next_wait_sec / 60;
			waitStr = mins + MINUTE_INDICATOR;
		} else {
			waitStr = next_wait_sec + SECOND_INDICATOR;
		}
		String tickerMsg = "ETA " + msg + MINUTE_INDICATOR + ". Next check in " + waitStr;
		// Creates an Intent for the Activity to open
		// When the notification is clicked
		Intent notificationIntent = new Intent(this, TextTCApp.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		String title = "ETA: " + eta + " min | Timer: " + userTimeMin
				+ " min | Try: " + attempt + "/" + MAX_ATTEMPTS;
		String text = stop.getQuickInfo()
				+ "\nTo cancel, open app and press the X button located on the "
				+ "search tab (bottom right corner).";
		getPendingCancelAction();
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(text);
		Notification notif = new NotificationCompat.Builder(this,
				"vehicle_tracking").setSmallIcon(R.drawable.clock)
				.setContentTitle(title)
				.setStyle(style).setContentText(text).setTicker(tickerMsg)
				.setContentIntent(contentIntent)
				.setAutoCancel(false)
				.setOnlyAlertOnce(true)
				.build();


		// A fixed ID makes each pass update the same ongoing notification, and setOnlyAlertOnce
		// keeps those updates from alerting again.
		startForeground(1337, notif);

	}

	/**
	 * The action's PendingIntent restarts this service with the action "cancel_alarm";
	 * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent.
	 */
	private NotificationCompat.Action getPendingCancelAction() {
		Intent intent = new Intent(this, TimerService.class);
		intent.setAction("cancel_alarm");
		PendingIntent sendPendingIntent = PendingIntent.getService(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Action cancel = new NotificationCompat.Action.Builder(
				R.drawable.cancel_timer, "Cancel", sendPendingIntent).build();
		return cancel;
	}

	/**
	 * Posted under id, not id + 1, and vibrates for secondsToVibrate seconds, e.g. 2 gives 2000
	 * ms. The default sound is used only when own playback is off; otherwise the ding-dong clip
	 * plays through play.
	 */
	public void soundZeeAlarm(int ETA) {
		Context context = getApplicationContext();
		NotificationManager mNotificationManager2 = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager2 == null) {
			return;
		}
		// Creates an Intent for the Activity to open
		// When the notification is clicked
		Intent notificationIntent = new Intent(context, TextTCApp.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		String title = "ETA " + ETA + " min";
		String text = stop.getQuickInfo();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "vehicle_tracking")
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(false)
				.setTicker("Your ride is approaching!")
				.setOnlyAlertOnce(true);

		if (volStream == -999) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}


		Notification notification = builder.build();
		mNotificationManager2.notify(id, notification);
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(secondsToVibrate * 1000);
		}

		if (doDingDong) {
			play(this, R.raw.notification_sound_arrival);
		}
	}

	/**
	 * Does nothing when volStream is -999. It builds a resource URI from the package name and raw
	 * ID, keeps the player in mpSet until completion releases it, and ignores IOException so the
	 * timer goes on silently.
	 */
	void play(Context context, int soundID) {

		if (volStream != -999) {
			try {
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(
						context,
						Uri.parse("android.resource://"
								+ Constants.APP_PACKAGE_CURRENT + "/"
								+ soundID));
				mp.setAudioStreamType(volStream);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer completedMp) {
						mpSet.remove(completedMp);
						completedMp.stop();
						completedMp.release();
					}
				});
				mp.prepare();
				mpSet.add(mp);
				mp.start();
			} catch (IOException e) {

			}
		}

	}

	/**
	 * Stops and releases every player that has not completed yet, then empties the set.
	 */
	void stop() {
		for (MediaPlayer mp : mpSet) {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		}
		mpSet.clear();
	}

	/**
	 * Need to create stop from intent according while migrating previous
	 * implementation of intent service
	 * 
	 * @param intent
	 *            the intent carrying the stop parameters
	 * @return the stop built from the intent extras
	 */
	public Stop createStopFromIntent(Intent intent) {
		// Reads the stop fields from string extras. PARAM_USE_PRECISE is a string parsed with
		// Boolean.parseBoolean, so anything other than "true" (any case), or a missing extra,
		// gives false.
		String id = intent.getStringExtra("PARAM_STOP_ID");
		String name = intent.getStringExtra("PARAM_NAME");
		String code = intent.getStringExtra("PARAM_CODE");
		String lon = intent.getStringExtra("PARAM_LON");
		String lat = intent.getStringExtra("PARAM_LAT");
		String tag = intent.getStringExtra("PARAM_TAG");
		String direction = intent.getStringExtra("PARAM_DIRECTION");
		String stopTag = intent.getStringExtra("PARAM_STOP_TAG");
		String customName = intent.getStringExtra("PARAM_CUSTOM_NAME");
		vID = intent.getStringExtra(PARAM_V_ID);
		// An empty vehicle extra means "no fixed vehicle", so it is stored as null and the loop
		// picks a vehicle itself.
		if (vID.equals("")) {
			vID = null;
		}
		boolean useDetailedNet = Boolean.parseBoolean(intent
				.getStringExtra(PARAM_USE_PRECISE));
		String dirNet = intent.getStringExtra(PARAM_DIR_DETAILED_NET);

		Stop stop = new Stop(id, name, code, lon, lat, tag, direction, stopTag,
				customName);

		stop.setDirectionDetailedNet(dirNet);
		stop.setUsesPreciseStopCode(useDetailedNet);

		return stop;
	}

	/**
	 * Runs the whole timer for one intent; this call doesn't return until the polling loop and
	 * cleanup finish.
	 */
	@Override
	protected void doWakefulWork(Intent intent) {
		commence(intent);

	}

	/**
	 * Clamps seconds into the range from smallT to bigT, e.g. with bigT 26 and smallT 15, 40 gives
	 * 26, 20 gives 20 and 5 gives 15.
	 */
	private int setHangTime(int seconds, int bigT, int smallT) {
		int maxTime = bigT;
		if (seconds < maxTime) {

			maxTime = seconds;

			if (maxTime < smallT) {
				maxTime = smallT;
			}


		}
		return maxTime;
	}

}
