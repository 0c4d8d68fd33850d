package com.hc.mymjdm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.hc.mymjdm.ui.web.WebFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void closeApp() {
        // A test that never called start() leaves controller null, and a test that already
        // destroyed the activity itself must not destroy it a second time.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Builds the activity through create, start and resume, then runs whatever those steps posted
     * to the main looper.
     */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Closes the app (its settings are saved on pause) and starts it again. */
    protected MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until a screen's background timer has delivered what it checks. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 rounds of 20 ms, about 6 s, without failing. The caller's assertion
        // then reports the timeout. The sleep lets the background thread work, and idle() delivers
        // what it posted.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    protected Menu menu(int navView) {
        return ((NavigationView) activity.findViewById(navView)).getMenu();
    }

    /** Taps an item of the left (R.id.nav_view) or right (R.id.nav_view_right) drawer. */
    protected void tapItem(int navView, int item) {
        menu(navView).performIdentifierAction(item, 0);
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static WebView webView(int server) {
        return WebFragment.w[server].wView;
    }

    protected static String lastUrl(int server) {
        return shadowOf(webView(server)).getLastLoadedUrl();
    }

    /** Saves servers as the server form does (credentials Base64) before the app starts. */
    protected static void storeServers(MainActivity.ServerPrefs... servers) {
        // Entries are saved under "sID=0", "sID=1" and so on, in the order given.
        for (int i = 0; i < servers.length; i++) {
            MainActivity.ServerPrefs s = new MainActivity.ServerPrefs();
            servers[i].copy(s);
            // Only the copy is encoded, so tests can keep comparing against the plain values. For
            // example, "admin" becomes "YWRtaW4=" followed by the newline that Base64.DEFAULT
            // adds.
            s.user = Base64.encodeToString(s.user.getBytes(), Base64.DEFAULT);
            s.pass = Base64.encodeToString(s.pass.getBytes(), Base64.DEFAULT);
            MainActivity.saveObjectToSharedPreference(RuntimeEnvironment.getApplication(), MainActivity.SERVER_PREFS, "sID=" + i, s);
        }
        // "count" sets how many sID= entries count as stored. Entries above it from earlier calls
        // are not removed here.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SERVER_PREFS, 0)
                .edit().putInt("count", servers.length).apply();
    }

    protected static MainActivity.ServerPrefs server(String name, String address) {
        MainActivity.ServerPrefs s = new MainActivity.ServerPrefs();
        s.name = name;
        s.address = address;
        return s;
    }
}
