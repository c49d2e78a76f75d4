/*
 * Tests for the Settings screen, built as a Robolectric activity after the app has launched. The
 * first test writes values through the screen's own preferences and checks that PreferencesUtil
 * reads them back. The second clicks each action preference through FavouritesTest.click and
 * checks the dialog it shows, the data it restores or the intent it starts.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {


    /** J15: what the Settings screen stores is what the app reads back. */
    @Test
    public void settingsAreStoredAndReadBackByTheApp() throws Exception {
        AppRun.launch();
        // setup() runs the activity through create, start and resume, so findPreference finds the
        // preferences built by then.
        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) settings.findPreference("lstPrefSortStops")).setValue("distance");
        ((ListPreference) settings.findPreference("lstDirectionMode")).setValue("advanced");
        ((ListPreference) settings.findPreference("mapChoice")).setValue("allStops");
        ((ListPreference) settings.findPreference("shortcuts")).setValue("leftDisabled");
        ((CheckBoxPreference) settings.findPreference("prefGroupByRouteNearby")).setChecked(false);

        PreferencesUtil prefs = PreferencesUtil.instance(settings);
        // setupPrefs reloads the stored values. The checks read them both from the instance and
        // from PreferencesUtil's static getters.
        prefs.setupPrefs(settings);
        assertEquals("distance", prefs.getLstPrefSortStops());
        assertEquals("advanced", PreferencesUtil.getLstDirectionMode());
        assertEquals("allStops", prefs.getMapChoice());
        assertEquals("leftDisabled", PreferencesUtil.getShortcut());
        // The checkbox was unchecked above, so grouping by route in Nearby reads as false.
        assertFalse(PreferencesUtil.isPrefGroupByRouteNearby());
    }

    /** J15: about, what's new, restoring the premade data, and the store and web links. */
    @Test
    public void aboutWhatsNewRestoreAndLinks() throws Exception {
        // The launch also serves the restore check below, which reads Util.dh.
        AppRun.launch();
        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        FavouritesTest.click(settings, "aboutPref");
        // The About dialog's version text view shows the version string from the app.
        assertEquals("Donate/Pro Version: 4.4.3",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_version)).getText().toString());
        FavouritesTest.click(settings, "tipPref");
        assertEquals(settings.getString(R.string.whatsNewTitle), shadowOf(AppRun.latestAlert()).getTitle().toString());

        // Route 9's stops are purged first so the restore has a visible effect: after confirming,
        // route 9 again has 24 stops.
        Util.purgeRoute("9");
        FavouritesTest.click(settings, "copyPremadeDB");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(24, Util.dh.getStopCount("9"));

        // Each link preference starts an activity. AppRun.nextStarted returns its intent, whose
        // data string or action is compared.
        FavouritesTest.click(settings, "rateApp");
        assertEquals("market://details?id=opl.tnt.donate", AppRun.nextStarted(settings).getDataString());
        FavouritesTest.click(settings, "share");
        // Sharing sends an ACTION_SEND intent rather than opening an address.
        assertEquals(Intent.ACTION_SEND, AppRun.nextStarted(settings).getAction());
        FavouritesTest.click(settings, "goWebsite");
        assertEquals("http://www.transit-app.example", AppRun.nextStarted(settings).getDataString());
        FavouritesTest.click(settings, "prefPrivacyPolicy");
        assertTrue(AppRun.nextStarted(settings).getDataString().endsWith("privacy-policy.html"));
        FavouritesTest.click(settings, "getWatchApp");
        assertTrue(AppRun.nextStarted(settings).getDataString().startsWith("market://details?id="));
        FavouritesTest.click(settings, "getCycleNow");
        assertEquals("market://details?id=com.opl.cyclenow", AppRun.nextStarted(settings).getDataString());
        FavouritesTest.click(settings, "likeFacebook");
        assertTrue(AppRun.nextStarted(settings).getDataString().startsWith("fb://page/"));
    }
}
