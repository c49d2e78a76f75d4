/*
 * Keeps the app's user settings in two places: the Android shared preferences on disk and a set of
 * static fields that act as an in-memory copy. setupPrefs loads each key from the default shared
 * preferences into those fields, using a fallback value for any missing key, and the getters then
 * read the fields. The edit methods write a single key back to the preferences file with a
 * synchronous commit. Only editClockTime and editNumTimerUsed also refresh the matching field, so
 * other edits reach the getters after setupPrefs runs again. One shared instance is handed out by
 * instance(), and because the cached values and the context are static, every caller reads the
 * same values.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class used to represent and update user preferences (stored with android's Preferences utility).
 * This is a singleton class.
 */
public class PreferencesUtil {
	/**
	 * Set only by setupPrefs, so getPrefs returns null until setupPrefs has been called on this
	 * instance.
	 */
	private SharedPreferences prefs;
	
	/**
	 * The static fields below are the in-memory copy of the stored settings; each one holds
	 * whatever the last setupPrefs load or direct setter call put there.
	 */
	private static String 		currStopForTimer;
	private static String 		lstPrefSortStops;
	private static String 		volume;
	private static String 		cdKey;
	private static String 		shortcut;
	private static String 		lstDirectionMode;
	private static String 		distanceBetween;
	private static String 		numRoutes;
	private static String 		lstVibDuration;
	private static String 		mapChoice;
	private static boolean 		chkboxPrefSMSConfirmation;
	private static boolean 		isDirTipShown;
	private static boolean 		shownNearbyMsg;
	private static boolean 		isAdvancedTipShown;
	private static boolean 		shownThereYetTip;
	private static boolean 		shownUploadRouteTip;
	private static boolean 		shownFavsByLocation;
	private static boolean 		shownLongPressMonitorTip;
	private static boolean 		robotVoiceEnabled;
	private static boolean 		volumeSwitcherEnabled;
	private static boolean 		vibrateOnEachMinute;
	private static boolean 		doDingDong;
	private static boolean 		shownSortFavTip;
	private static boolean 		timerEnabled;
	private static boolean 		clockTime;
	private static boolean 		chkboxAutoKey;
	private static boolean 		chkboxSimplifiedDirections;
	private static boolean 		simpleInterface;
	private static boolean 		shownCacheTip;
	private static boolean 		gpsAlert;
	private static boolean 		routeInputNumber;
	/**
	 * Count loaded from the "numTimerUsed" key; editNumTimerUsed keeps it in step with the stored
	 * value.
	 */
	private static int			numTimerUsed;
	private static boolean		showVehicleIdOnMap;
	private static boolean		prefGroupByRouteNearby; 
	
	private static final String PREFS_NAME = "";
	/**
	 * The key string differs from the constant's name, so the advanced-tip flag is stored under
	 * "welcomeScreenShown"; code that reads the raw preferences must use this constant rather than
	 * its name.
	 */
	public static final String advancedTipPref = "welcomeScreenShown";
	public static final String dirTipPref = "dirTipPref";
	public static final String shownCacheTipPref = "shownCacheTipPref";
	
	/**
	 * Static, so it is shared by all instances; each constructor call replaces it, and every edit
	 * method opens its preferences file through it.
	 */
	static Context context;
	/**
	 * Created on the first instance() call and kept for the life of the process.
	 */
	private static PreferencesUtil _instance;
	
	/**
	 * Public, so callers can build extra instances; each one overwrites the shared static context.
	 */
	public PreferencesUtil(Context context){
		this.context = context;
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument. The instance is not loaded here, so setupPrefs must still be called
	 * before the getters return stored values.
	 */
	public static PreferencesUtil instance(Context context){
		if(_instance == null){
			_instance = new PreferencesUtil(context);
		}
        return _instance;
	}
	
	/**
	 * Must run before the getters are read, since until then the static fields hold only Java
	 * defaults (false, null, 0). Running it again reloads every field from storage, which is how
	 * edits made through the edit methods reach the getters.
	 */
	public void setupPrefs(Context context){ 				
		// The prefs field is set first because the reads below go through it.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key gives the second argument, so a fresh install starts with the fallback
		// values written here, for example true for SMS confirmation.
		this.setChkboxPrefSMSConfirmation(prefs.getBoolean("chkboxPrefSMSConfirmation", true));
		this.setChkboxSimplifiedDirections(prefs.getBoolean("chkboxSimplifiedDirections", false));
		this.setVolumeSwitcherEnabled(prefs.getBoolean("volumeSwitcherEnabled", true));
		this.setShownNearbyMsg(prefs.getBoolean("shownNearbyMsg", false));
		this.setShownThereYetTip(prefs.getBoolean("shownThereYetTip", false));
		this.setShownUploadRouteTip(prefs.getBoolean("shownUploadRouteTip", false));				
		// The stored key ("shownSortFavsByLocation") differs from the field name;
		// editShownSortFavouritesByLocation writes this same key.
		this.setShownFavsByLocation(prefs.getBoolean("shownSortFavsByLocation", false));
		this.setShownSortFavTip(prefs.getBoolean("shownSortFavTip", false));					
		this.setShownLongPressMonitorTip(prefs.getBoolean("shownLongPressMonitorTip", false));					
		this.setRobotVoiceEnabled(prefs.getBoolean("robotVoiceEnabled", true));
		this.setVibrateOnEachMinute(prefs.getBoolean("vibrateOnEachMinute", false));
		this.setDoDingDong(prefs.getBoolean("doDingDong", true));
		this.setTimerEnabled(prefs.getBoolean("timerEnabled", false));	
		this.setClockTime(prefs.getBoolean("clockTime", true));	
		this.setChkboxAutoKey(prefs.getBoolean("chkboxAutoKey", false));
		this.setRouteInputNumber(prefs.getBoolean("routeInputNumber", false));
		this.setGpsAlert(prefs.getBoolean("gpsAlert", true));
		this.setSimpleInterface(prefs.getBoolean("simpleInterface", false));
		this.setLstDirectionMode(prefs.getString("lstDirectionMode", "simple"));
		this.setCurrStopForTimer(prefs.getString("currStopForTimer", ""));	
		this.setMapChoice(prefs.getString("mapChoice", "realtime"));	
		// Read from the plural key "shortcuts", while the field and setter use the singular name.
		this.setShortcut(prefs.getString("shortcuts", "bothDisabled"));	
		// The fallback is SQL ordering text (stop tag cast to an integer, then direction), so any
		// value stored here through editSortFavChoice is SQL text as well.
		this.setLstPrefSortStops(prefs.getString("lstPrefSortStops", "cast(stops.stop_tag as INTEGER), direction"));		
		// Numeric settings such as the vibration duration, distance and route count are stored and
		// returned as strings, for example "3", so callers must parse them themselves.
		this.setLstVibDuration(prefs.getString("lstVibDuration", "3"));
		this.setVolume(prefs.getString("volume", "ringer"));	
		this.setCdKey(prefs.getString("cdKey", ""));
		// The only integer read; editNumTimerUsed increments this same key.
		this.setNumTimerUsed(prefs.getInt("numTimerUsed", 0));
		// String.valueOf gives the fallbacks "4" and "50"; the keys carry an "edit" prefix that
		// the fields do not.
		this.setDistanceBetween(prefs.getString("editDistanceBetween", 				String.valueOf(4)));
		this.setNumRoutes(prefs.getString("editNumRoutes", 							String.valueOf(50)));
		this.setAdvancedTip(prefs.getBoolean(advancedTipPref, false));	
		this.setDirTipShown(prefs.getBoolean(dirTipPref, false));	
		this.setShownCacheTip(prefs.getBoolean(shownCacheTipPref, false));	
		this.setShowVehicleIdOnMap(prefs.getBoolean("showVehicleIdOnMap", true));	
		this.setPrefGroupByRouteNearby(prefs.getBoolean("prefGroupByRouteNearby", true));
	}
		
	/**
	 * Private and non-static, unlike the other setters, but it still writes the shared static
	 * field.
	 */
	private void setShownLongPressMonitorTip(boolean shown) {shownLongPressMonitorTip = shown;}
	/**
	 * Returns null until setupPrefs has run on this instance.
	 */
	public SharedPreferences getPrefs(){return prefs;}
	/**
	 * Static setters change only the in-memory value; nothing is written to storage.
	 */
	public static void setChkboxPrefSMSConfirmation(boolean dontask){chkboxPrefSMSConfirmation = dontask;}
	public static void setChkboxSimplifiedDirections(boolean isOn){chkboxSimplifiedDirections = isOn;}
	public boolean isChkboxPrefSMSConfirmation() {return chkboxPrefSMSConfirmation;}
	public boolean isSimplifiedDirections() {return chkboxSimplifiedDirections;}
	public void setMapChoice(String mapChoice) {PreferencesUtil.mapChoice = mapChoice;}
	public String getMapChoice() {return mapChoice;}
	public static void setLstPrefSortStops(String lstPrefSortStops) {PreferencesUtil.lstPrefSortStops = lstPrefSortStops;}
	public String getLstPrefSortStops() {return lstPrefSortStops;}
	/**
	 * Opens the file named after Constants.APP_PACKAGE_CURRENT with the "_preferences" suffix in
	 * mode 0 (MODE_PRIVATE), writes one key and commits. The cached lstDirectionMode keeps its old
	 * value until setupPrefs reloads it.
	 */
	public void editDirectionMode(String mode){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("lstDirectionMode",mode);
    	// commit writes to disk synchronously before returning.
    	editor.commit();	
	}
	public void editCurrStopForTimer(String stopTag){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("currStopForTimer",stopTag);
    	editor.commit();	
	}
	public void editMapChoice(String choice){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("mapChoice",choice);
    	editor.commit();	
	}	
	/**
	 * Stores the sort order under the key setupPrefs reads into lstPrefSortStops; the value should
	 * be SQL ordering text like the fallback.
	 */
	public void editSortFavChoice(String lstString){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("lstPrefSortStops",lstString);
    	editor.commit();	
	}
	/**
	 * Writes under advancedTipPref, so the stored key is "welcomeScreenShown".
	 */
	public void editAdvancedTip(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean(advancedTipPref ,shown);
    	editor.commit();	
	}
	public void editTimerEnabled(boolean enabled){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("timerEnabled" ,enabled);
    	editor.commit();	
	}
	public void editDirTip(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean(dirTipPref ,shown);
    	editor.commit();	
	}	
	/**
	 * Stores any boolean under a caller-given key; the matching static field, if there is one, is
	 * refreshed only by setupPrefs.
	 */
	public void editPrefGeneral(String pref, boolean enabled){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean(pref ,enabled);
    	editor.commit();	
	}
	/**
	 * The stored value is the inverse of the argument: passing true stores false under
	 * "chkboxPrefSMSConfirmation", and passing false stores true.
	 */
	public void editSMSConfirmation(boolean shown){		
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("chkboxPrefSMSConfirmation" ,!shown);
    	editor.commit();	
	}
	public void editDingdong(boolean enabled){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("doDingDong", enabled);
    	editor.commit();	
	}
	public void editShownNearbyMsg(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownNearbyMsg",shown);
    	editor.commit();	
	}
	public void editShownThereYetTip(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownThereYetTip",shown);
    	editor.commit();	
	}	
	public void editShownUploadRouteTip(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownUploadRouteTip", shown);
    	editor.commit();	
	}
	public void editShownSortFavouritesByLocation(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownSortFavsByLocation", shown);
    	editor.commit();	
	}
	public void editShownSortFavTip(boolean shown){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownSortFavTip", shown);
    	editor.commit();	
	}	
	/**
	 * Unlike most edit methods, this also updates the cached value, so isClockTime reflects the
	 * change at once without another setupPrefs call.
	 */
	public void editClockTime(boolean ifClockTime){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("clockTime", ifClockTime);
    	editor.commit();	
    	PreferencesUtil.setClockTime(ifClockTime);
	}
	/**
	 * Reads the stored count (0 if absent), adds one, writes it back and updates the cached copy;
	 * for example, a stored 2 becomes 3 in both places.
	 */
	public void editNumTimerUsed(){
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	// Reads from the file rather than the cached field, so the increment starts from what is
    	// on disk.
    	int num = sp.getInt("numTimerUsed", 0);
    	num++;
    	editor.putInt("numTimerUsed" , (num));
    	editor.commit();	
    	PreferencesUtil.setNumTimerUsed(num);
	}
	/**
	 * Returns true and stores the key only when the current time is before a fixed expiry date and
	 * the entered text equals a fixed string. Null input, a later date or any other text returns
	 * false and stores nothing. The cached cdKey is not updated here.
	 */
	public boolean editCdKey(String enteredKey){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date expDate;
		try {
			// Parsed with the "yyyy-MM-dd" pattern; a ParseException ends the method with false.
			expDate = simpleDateFormat.parse("2012-09-31");
		} catch (ParseException e) {
			// if there's any problem here, just exit because the key does not pass.
			return false;
		}
		// Date.compareTo is negative only when dateNow is strictly earlier than expDate, so the
		// check fails from the expiry moment onward.
		Date dateNow = new Date(System.currentTimeMillis());
		// The null check on enteredKey comes before equals, so a null key returns false without a
		// NullPointerException.
		if (expDate != null && dateNow.compareTo(expDate) < 0
				&& enteredKey != null && enteredKey.equals("YOUR_CD_KEY")) {
			SharedPreferences sp = context.getSharedPreferences(
					Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("cdKey", enteredKey);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * This is the in-memory side of advancedTipPref; editAdvancedTip writes the stored side.
	 */
	public static void setAdvancedTip(boolean isTipShown) {PreferencesUtil.isAdvancedTipShown = isTipShown;}
	public boolean isAdvancedTipShown() {return isAdvancedTipShown;}
	public static void setChkboxAutoKey(boolean chkboxAutoKey) {PreferencesUtil.chkboxAutoKey = chkboxAutoKey;	}
	public static boolean isChkboxAutoKey() {return chkboxAutoKey;}
	public static void setLstVibDuration(String lstVibDuration) {PreferencesUtil.lstVibDuration = lstVibDuration;}
	public static String getLstVibDuration() {return lstVibDuration;}
	public static void setVolume(String volume) {PreferencesUtil.volume = volume;}
	public static String getVolume() {return volume;}
	public static void setGpsAlert(boolean gpsAlert) {PreferencesUtil.gpsAlert = gpsAlert;}
	public static boolean isGpsAlert() {return gpsAlert;}
	public static void setSimpleInterface(boolean simpleInterface) {PreferencesUtil.simpleInterface = simpleInterface;}
	public static boolean isSimpleInterface() {return simpleInterface;}
	public static void setShortcut(String shortcut) {PreferencesUtil.shortcut = shortcut;}
	public static String getShortcut() {return shortcut;}
	public static void setLstDirectionMode(String mode) {PreferencesUtil.lstDirectionMode = mode;}
	public static String getLstDirectionMode() {return lstDirectionMode;}
	public static void setDirTipShown(boolean tipShown) {PreferencesUtil.isDirTipShown = tipShown;}
	public static boolean isDirTipShown() {return isDirTipShown;}
	public static void setRouteInputNumber(boolean routeInputNumber) {PreferencesUtil.routeInputNumber = routeInputNumber;}
	public static boolean isRouteInputNumber() {return routeInputNumber;}
	public static void setTimerEnabled(boolean timerEnabled) {PreferencesUtil.timerEnabled = timerEnabled;}
	public static boolean isTimerEnabled() {return timerEnabled;}
	public static void setShownNearbyMsg(boolean shown) {PreferencesUtil.shownNearbyMsg = shown;}
	public static boolean isShownNearbyMsg() {return shownNearbyMsg;}
	public static void setDistanceBetween(String distance) {PreferencesUtil.distanceBetween = distance;}
	public static String getDistanceBetween() {return distanceBetween;}
	public static void setNumRoutes(String numRoutes) {PreferencesUtil.numRoutes = numRoutes;}
	public static String getNumRoutes() {return numRoutes;}
	public static void setClockTime(boolean clockTime) {PreferencesUtil.clockTime = clockTime;}
	public static boolean isClockTime() {return clockTime;}
	public static void setShownCacheTip(boolean shownCacheTip) {PreferencesUtil.shownCacheTip = shownCacheTip;}
	public static boolean isShownCacheTip() {return shownCacheTip;}
	public static void setVolumeSwitcherEnabled(boolean showVolumeSwitcher) {PreferencesUtil.volumeSwitcherEnabled = showVolumeSwitcher;}
	public static boolean isVolumeSwitcherEnabled() {return volumeSwitcherEnabled;}
	public static void setShownThereYetTip(boolean shownThereYetTip) {PreferencesUtil.shownThereYetTip = shownThereYetTip;}
	public static boolean isShownThereYetTip() {return shownThereYetTip;}
	public static void setRobotVoiceEnabled(boolean robotVoiceEnabled) {PreferencesUtil.robotVoiceEnabled = robotVoiceEnabled;}
	public static boolean isRobotVoiceEnabled() {return robotVoiceEnabled;}
	public static void setVibrateOnEachMinute(boolean vibrateOnEachMinute) {PreferencesUtil.vibrateOnEachMinute = vibrateOnEachMinute;}
	public static boolean isVibrateOnEachMinute() {return vibrateOnEachMinute;}
	public static void setCurrStopForTimer(String currStopForTimer) {PreferencesUtil.currStopForTimer = currStopForTimer;	}
	public static String getCurrStopForTimer() {return currStopForTimer;}	
	/**
	 * Only the cached copy; editCdKey writes the stored "cdKey" value.
	 */
	public static void setCdKey(String cdKey) {PreferencesUtil.cdKey = cdKey;}
	public static String getCdKey() {return cdKey;}
	public static void setShownUploadRouteTip(boolean tip) {shownUploadRouteTip = tip;}
	public static void setShownFavsByLocation(boolean tip) {shownFavsByLocation = tip;}
	public static boolean isShownUploadRouteTip() {return shownUploadRouteTip;}
	public static boolean isShownFavsByLocation() {return shownFavsByLocation;}
	public static void setShownSortFavTip(boolean tip) {shownSortFavTip = tip;}
	public static boolean isShownSortFavTip() {return shownSortFavTip;}
	public static boolean isShownLongPressMonitorTip() {return shownLongPressMonitorTip;}
	public static void setDoDingDong(boolean doDingDong) {PreferencesUtil.doDingDong = doDingDong;}
	public static boolean isDoDingDong() {return doDingDong;}
	/**
	 * Also called by editNumTimerUsed after each increment, so the cached count follows the stored
	 * one.
	 */
	public static void setNumTimerUsed(int numTimerUsed) {PreferencesUtil.numTimerUsed = numTimerUsed;}
	public static int getNumTimerUsed() {return numTimerUsed;}
	public static void setShowVehicleIdOnMap(boolean showVehicleId) {PreferencesUtil.showVehicleIdOnMap = showVehicleId;}
	public static boolean isShowVehicleIdOnMap() {return showVehicleIdOnMap;}
	public static boolean isPrefGroupByRouteNearby() {return prefGroupByRouteNearby;}
	public static void setPrefGroupByRouteNearby(boolean groupByRouteNearby) {PreferencesUtil.prefGroupByRouteNearby = groupByRouteNearby;}
	/**
	 * Writes the key that setupPrefs reads through the private setShownLongPressMonitorTip; the
	 * cached flag changes only on the next setupPrefs call.
	 */
	public void editShownLongPressMonitorTip(boolean shown) {
    	SharedPreferences sp = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT + "_preferences", 0);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("shownLongPressMonitorTip", shown);
    	editor.commit();	
	}
	
}
