package opl.tnt.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import opl.tnt.standin.FeedServer;

/**
 * Runs the app as its user starts it: the launcher activity, with the feed stand-in serving.
 * Robolectric's tab host keeps the tabs but starts no tab activity, so showTab does the host's
 * part: it starts the current tab's activity with TextTCApp as its parent, as the real host does.
 */
public final class AppRun {
    private static final Map<Integer, ActivityController<? extends Activity>> tabs = new HashMap<>();
    private static TextTCApp host;

    private AppRun() {
    }

    public static ActivityController<TextTCApp> launch() throws Exception {
        FeedServer.start();
        // The app replaces its database handles without closing the old ones; keep the
        // platform's leak warnings out of the run's output.
        dalvik.system.CloseGuard.setEnabled(false);
        // Each launch is a new process: the app's static state starts over.
        ReflectionHelpers.setStaticField(opl.tnt.donate.util.corruptdata.CorruptDataDialog.class, "showingDialog", false);
        ReflectionHelpers.setStaticField(TextTCApp.class, "showingUpgradeDbMsg", false);
        opl.tnt.donate.util.DataHelper.USE_OLD_DB_METHOD = false;
        opl.tnt.donate.util.Util.UTIL_INSTANCE.setIntent(null);
        ReflectionHelpers.setStaticField(Find.class, "SHOWING_CORRUPT_DB_MSG", false);
        NearbyStops.setListOfStops(new ArrayList<>());
        tabs.clear();
        nameNetworks();
        ActivityController<TextTCApp> app = Robolectric.buildActivity(TextTCApp.class).setup();
        host = app.get();
        settle();
        showTab();
        return app;
    }

    /** The host's networks have no type name, which a phone's have ("WIFI", "MOBILE"). */
    private static void nameNetworks() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Runs the main thread and the app's background tasks until both are idle. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** Starts or resumes the activity of the current tab, pausing the one shown before. */
    public static Activity showTab() throws InterruptedException {
        TabHost tabHost = host.getTabHost();
        int index = tabHost.getCurrentTab();
        Activity shown = host.getCurrentActivity();
        ActivityController<? extends Activity> controller = tabs.get(index);
        if (controller != null && controller.get() == shown) {
            return shown;
        }
        if (shown != null) {
            for (ActivityController<? extends Activity> c : tabs.values()) {
                if (c.get() == shown) c.pause();
            }
        }
        if (controller == null) {
            Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
            controller = Robolectric.buildActivity(cls, intent);
            shadowOf(controller.get()).setParent(host);
            shadowOf(host).setCurrentActivity(controller.get());
            controller.setup();
            tabs.put(index, controller);
        } else {
            shadowOf(host).setCurrentActivity(controller.get());
            controller.resume();
        }
        settle();
        return controller.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the newest alert, then lets what it started run. */
    public static void press(int whichButton) throws InterruptedException {
        latestAlert().getButton(whichButton).performClick();
        settle();
    }

    /** Picks the entry that starts with text in the newest dialog's selection list. */
    public static void pick(String text) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.findViewById(R.id.list_selections);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("No entry " + text + " in " + dialog);
    }

    /** How long until the main thread runs this runnable, in ms; -1 when it is not scheduled. */
    public static long scheduledIn(Runnable runnable) {
        android.os.Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == runnable) {
                return m.getWhen() - android.os.SystemClock.uptimeMillis();
            }
        }
        return -1;
    }

    /** The next activity the app started; a chooser gives the intent it offers. */
    public static Intent nextStarted(android.content.Context context) {
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Switches the app to a tab as its tab bar does, and shows that tab's activity. */
    public static Activity openTab(int index) throws InterruptedException {
        host.switchTab(index);
        return showTab();
    }

    /** An item of a row's long-press menu, as the list hands it to the activity. */
    public static android.view.MenuItem longPressItem(int itemId, final int position) {
        return new org.robolectric.fakes.RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The newest dialog shown that holds this view. */
    public static Dialog shownDialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        throw new AssertionError("No dialog shows view " + viewId);
    }

    /** Chooses a stop in Find as its user does: route, direction, then stop. */
    public static void chooseStop(Find find, String route, String direction, String stop) throws InterruptedException {
        find.selectRoute(null);
        pick(route);
        find.selectDirection(null);
        pick(direction);
        find.selectStop(null);
        pick(stop);
    }

    /** Opens Find's quick actions and chooses one by its title. */
    public static void quickAction(Find find, String title) throws InterruptedException {
        find.findViewById(R.id.button_find_qaction).performClick();
        android.widget.ListView list = latestAlert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((opl.tnt.donate.quickaction.ActionItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("No quick action " + title);
    }

    public static List<String> tabTags(TabHost tabHost) {
        ShadowTabHost shadow = shadowOf(tabHost);
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadow, "tabSpecs");
        List<String> tags = new ArrayList<>();
        for (TabHost.TabSpec spec : specs) {
            tags.add(spec.getTag());
        }
        return tags;
    }

    /** The texts a user sees in a view tree, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
