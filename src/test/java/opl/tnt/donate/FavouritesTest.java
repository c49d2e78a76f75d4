/*
 * Robolectric tests of the favourites tab (MyStops), driven through AppRun as a user would drive
 * it. Each test launches the app afresh, puts favourites straight into the database with
 * Util.insertFavStop, then opens tab 0 and works its list, menus and dialogs. After each action
 * the test reads Util.dh to see what was stored. The stop helper takes stops from the route data
 * by route, direction and position. The rows helper turns the list into "route name" strings for
 * comparison.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * index is a position in the direction's stop list, so stop("55", "East", 5) is the sixth stop
     * going east on 55.
     */
    private static Stop stop(String route, String direction, int index) {
        return Util.dh.selectAllStopsInDirection(direction, route).get(index);
    }

    private static List<String> rows(MyStops favs) {
        List<String> names = new ArrayList<>();
        ListView list = favs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            // Every row is cast to Stop; a row of any other Item type would throw
            // ClassCastException here.
            names.add(((Stop) item).getRouteTag() + " " + ((Stop) item).getName());
        }
        return names;
    }


    /** J8: favourites in the sort the setting gives, or by distance; a tap shows the stop in Find. */
    @Test
    public void favouritesAreSortedAsTheSettingSaysAndOpenInFind() throws Exception {
        // launch resets the app's static state and starts the launcher activity, so favourites
        // from earlier tests are not carried over.
        AppRun.launch();
        Stop christie = stop("55", "East", 5);
        Stop first9 = stop("9", "East", 0);
        Util.insertFavStop(christie);
        Util.insertFavStop(first9);
        // Tab 0 is the favourites tab.
        MyStops favs = (MyStops) AppRun.openTab(0);
        // The default sort lists route 9 first even though it was inserted second, so the order is
        // not insertion order.
        assertEquals(List.of("9 " + first9.getName(), "55 " + christie.getName()), rows(favs));

        // commit writes the setting at once, so the tab reads "distance" when it resumes.
        PreferenceManager.getDefaultSharedPreferences(favs).edit().putString("lstPrefSortStops", "distance").commit();
        FindTest.placeDevice(favs, Double.parseDouble(christie.getLat()), Double.parseDouble(christie.getLon()));
        // Back from Settings: the tab resumes with the new sort and asks for the device's place.
        AppRun.openTab(1);
        AppRun.openTab(0);
        // The place is given again after the tab resumes, so the location request made on resume
        // has an update to receive.
        FindTest.placeDevice(favs, Double.parseDouble(christie.getLat()), Double.parseDouble(christie.getLon()));
        AppRun.settle();
        // With the device standing at Christie, Christie is the nearest favourite and comes first.
        assertEquals("55 " + christie.getName(), rows(favs).get(0));

        favs.getListView().performItemClick(null, 0, 0);
        // The tap switches to the Find tab, and showTab starts Find's activity because the test
        // tab host does not start it.
        Find find = (Find) AppRun.showTab();
        assertTrue(((android.widget.TextView) find.findViewById(R.id.btnChoseStopss)).getText().toString().contains("Christie"));

        // Deleting every favourite empties the distance-sorted list too.
        AppRun.openTab(0);
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuClearFavs));
        // Clearing asks for confirmation first; the positive button does the delete.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, favs.getListView().getAdapter().getCount());
    }

    /** J8: every item of a favourite's long-press menu and of the options menu. */
    @Test
    public void longPressAndOptionsMenuItems() throws Exception {
        AppRun.launch();
        Util.insertFavStop(stop("55", "East", 5));
        MyStops favs = (MyStops) AppRun.openTab(0);

        // The first argument is the menu item ID and the second the list position, so these calls
        // walk items 0 to 6 for the only row.
        favs.onContextItemSelected(AppRun.longPressItem(0, 0));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.picker) != null);
        favs.onContextItemSelected(AppRun.longPressItem(1, 0));
        // nextStarted unwraps a chooser, so the check sees the intent the app actually offered.
        assertEquals(opl.tnt.donate.mapvehicles.VehiclesMapActivity.class.getName(), AppRun.nextStarted(favs).getComponent().getClassName());
        favs.onContextItemSelected(AppRun.longPressItem(2, 0));
        assertEquals(SimilarStops.class.getName(), AppRun.nextStarted(favs).getComponent().getClassName());
        favs.onContextItemSelected(AppRun.longPressItem(3, 0));
        // The SMS item sends a text to the number the app uses for predictions by text.
        assertEquals("898882", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        favs.onContextItemSelected(AppRun.longPressItem(5, 0));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_stop_add_name)).setText("Work");
        edit.findViewById(R.id.edit_stop_save_button).performClick();
        // The custom name is saved to the database, not only to the row shown.
        assertEquals("Work", Util.dh.selectFavStops(null, null).get(0).getCustomName());
        favs.onContextItemSelected(AppRun.longPressItem(4, 0));
        // Item 4 shows the stop in Find, so showTab must start that tab's activity.
        assertEquals(Find.class, AppRun.showTab().getClass());
        favs.onContextItemSelected(AppRun.longPressItem(6, 0));
        // Item 6 deletes the favourite only after the confirmation is accepted.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());

        // The favourite is put back so that refresh has a row to show.
        Util.insertFavStop(stop("55", "East", 5));
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuRefresh));
        assertEquals(1, favs.getListView().getAdapter().getCount());
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(Preferences.class.getName(), AppRun.nextStarted(favs).getComponent().getClassName());
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
        // Help opens the FAQ at the favourites section.
        assertTrue(AppRun.nextStarted(favs).getDataString().endsWith("faq/#mystops"));
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuStopTimer));
        // With no timer running, the stop-timer item only tells the user so.
        assertEquals("No timers to stop", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuSavFavs));
        // Saving favourites first shows a warning alert; this test leaves it unanswered.
        assertEquals("Warning", shadowOf(AppRun.latestAlert()).getTitle().toString());
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuClearFavs));
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        // Clear all asks for confirmation too and empties the table once accepted.
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());
    }

    /** J9: favourites saved to the backup file and the preference come back, from the menu, Settings and the empty list. */
    @Test
    public void favouritesBackedUpComeBackFromTheFileAndThePreference() throws Exception {
        // External storage is reported as mounted so that the backup file can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRun.launch();
        Stop christie = stop("55", "East", 5);
        Util.insertFavStop(christie);
        MyStops favs = (MyStops) AppRun.openTab(0);
        favs.onOptionsItemSelected(new RoboMenuItem(R.id.menuSavFavs));
        // Accepting the warning carries out the backup.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        File backup = new File(Environment.getExternalStorageDirectory(), "tnt_fav_backup.dat");
        String line = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).trim();
        // The file holds the stop as comma-separated fields that Stop.arrayToStop reads back, so
        // the stop ID read back must match the one saved.
        assertEquals(christie.getStopId(), Stop.arrayToStop(line.split(",")).getStopId());
        // The same backup is also kept in the favourites_backup preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(favs).getString("favourites_backup", "").contains(christie.getName()));

        // Settings: clear all, then load from the file.
        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // The Settings screen's clear-all preference also needs confirmation.
        click(settings, "ClearAllFavsPref");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());
        // Loading from the file brings back the single favourite that was saved.
        click(settings, "loadFavsPref");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Util.dh.selectFavStops(null, null).size());

        // The empty list offers the file; without it, the preference copy is loaded.
        Util.dh.deleteAllFav();
        assertTrue(backup.delete());
        // Resetting the flag lets the empty list offer to load favourites again on refresh.
        favs.askedUserAboutLoadingFavourites = false;
        favs.onClickRefresh(null);
        AppRun.settle();
        // One row comes back without the file, so the preference copy was the source.
        assertEquals(1, favs.getListView().getAdapter().getCount());
    }

    /**
     * Calls the preference's click listener directly, as a tap on it would; a missing key or a
     * missing listener throws NullPointerException.
     */
    static void click(PreferenceActivity settings, String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }
}
