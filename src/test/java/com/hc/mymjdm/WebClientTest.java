/*
 * Tests the web side of MainActivity. It covers adding, editing, copying and choosing servers
 * through the settings form and both drawers, and what ends up in SERVER_PREFS: an int under
 * "count" plus one entry per server under "sID=0", "sID=1" and so on. It also covers how each
 * server's WebViewClient answers HTTP auth requests, phone and mail links, the home and refresh
 * buttons, and the auto-refresh timer. Servers are either typed into the form after start() or put
 * into preferences with storeServers before it.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.hc.mymjdm.ui.web.WebFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class WebClientTest extends AppTestBase {

    /**
     * The same preferences file the activity saves servers to, read directly to check what
     * actually reached storage.
     */
    private SharedPreferences serverPrefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SERVER_PREFS, 0);
    }

    /**
     * Reads the server at index i back through the activity's own loader, using the key "sID=" +
     * i.
     */
    private MainActivity.ServerPrefs saved(int i) {
        return MainActivity.getSavedObjectFromPreference(activity, MainActivity.SERVER_PREFS, "sID=" + i, MainActivity.ServerPrefs.class);
    }

    /**
     * Stored user names and passwords are Base64; this turns them back into plain strings for
     * comparison.
     */
    private static String decode(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT));
    }

    @Test
    public void startWithoutServersShowsTheWarningThatOpensTheAddForm() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(menu(R.id.nav_view).findItem(R.id.nav_settings).isVisible());
        assertTrue(menu(R.id.nav_view_right).findItem(R.id.nav_addserverRight).isVisible());
        View warning = activity.findViewById(R.id.warningTextView);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // Tapping the warning is expected to open the add-server form, shown as
        // WebSettingsFragment with the add-server title.
        click(R.id.warningTextView);

        assertEquals("WebSettingsFragment", activity.currFr);
        assertEquals(activity.getString(R.string.menu_addserver), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void addedServerIsSavedWithEncodedCredentialsAndItsPageOpens() {
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Home");
        type(R.id.webaddress, "home.example:8080");
        click(R.id.checkBoxHTTPS);
        type(R.id.user, "admin");
        type(R.id.pass, "s3cret");
        type(R.id.serverTimer, "5");
        click(R.id.buttonOK);

        // The count goes from 0 to 1 and the new server takes index 0.
        assertEquals(1, serverPrefs().getInt("count", 0));
        MainActivity.ServerPrefs s = saved(0);
        assertEquals("Home", s.name);
        assertTrue(s.https);
        assertEquals("admin", decode(s.user));
        assertEquals("s3cret", decode(s.pass));
        assertEquals(-1, (int) s.timer); // a timer under 10 is off
        assertEquals("WebFragment", activity.currFr);
        assertEquals("https://home.example:8080", lastUrl(0));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        activity.onBackPressed(); // the form is gone: back leaves the app
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFromTheRightDrawerIsAddedWithItsOptions() {
        start();
        tapItem(R.id.nav_view_right, R.id.nav_addserverRight);
        type(R.id.serverName, "Dacha");
        type(R.id.webaddress, "10.0.0.2");
        // The swipe check box is expected to leave the page's sLayout disabled, as asserted below.
        click(R.id.checkBoxViewPort);
        click(R.id.checkBox_pcUA);
        click(R.id.checkBoxSwipe);
        click(R.id.buttonOK);

        assertTrue(webView(0).getSettings().getUseWideViewPort());
        // The PC user agent is expected to contain a desktop Linux token.
        assertTrue(webView(0).getSettings().getUserAgentString().contains("X11; Linux"));
        assertFalse(WebFragment.w[0].sLayout.isEnabled());
        assertEquals("http://10.0.0.2", lastUrl(0));
    }

    @Test
    public void secondServerWithTheSameNameIsRefused() {
        // A single stored entry named "Home" at index 0.
        storeServers(server("Home", "a.example"));
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Home");
        type(R.id.webaddress, "b.example");
        click(R.id.buttonOK);

        // A refused save keeps the form open and leaves storage untouched: the count stays 1 and
        // no "sID=1" key is written.
        assertEquals(activity.getString(R.string.settings_serverNameAllreadyUsed), ShadowToast.getTextOfLatestToast());
        assertEquals("WebSettingsFragment", activity.currFr);
        assertEquals(1, serverPrefs().getInt("count", 0));
        assertFalse(serverPrefs().contains("sID=1"));
    }

    @Test
    public void sharedWifiNetworkIsWarnedOfAndSaved() {
        MainActivity.ServerPrefs home = server("Home", "a.example");
        home.wifi = true;
        // The stored list is comma separated with a space; the new server reuses "garage" from it.
        home.wifiList = "home, garage";
        storeServers(home);
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Other");
        type(R.id.webaddress, "b.example");
        click(R.id.checkBoxWIFIenable);
        type(R.id.listSSIDs, "garage");
        click(R.id.buttonOK);

        // The shared network only causes a warning toast; the server is still saved, giving a
        // count of 2, with its own SSID list.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\"garage\""));
        assertEquals(2, serverPrefs().getInt("count", 0));
        assertEquals("garage", saved(1).wifiList);
    }

    @Test
    public void editKeepsItsOwnNameAndSavesTheChange() {
        storeServers(server("Home", "a.example"), server("Dacha", "d.example"));
        start();
        // With two servers stored and none chosen, the edit form opens on index 0 with its name
        // filled in.
        tapItem(R.id.nav_view, R.id.nav_editserver);
        assertEquals(activity.getString(R.string.menu_editserver), activity.getSupportActionBar().getTitle());
        assertEquals("Home", ((android.widget.TextView) activity.findViewById(R.id.serverName)).getText().toString());
        type(R.id.webaddress, "new.example");
        // The name stays "Home", which is also its own entry's name, so the duplicate-name check
        // must not refuse it. The entry is updated in place and the count stays 2.
        click(R.id.buttonOK);

        assertEquals("new.example", saved(0).address);
        assertEquals(2, serverPrefs().getInt("count", 0));
        assertEquals("http://new.example", lastUrl(0));
    }

    @Test
    public void copyIsSavedAsANewEntry() {
        MainActivity.ServerPrefs home = server("Home", "a.example");
        home.user = "admin";
        storeServers(home);
        start();
        // Clicks the activity's copy button directly, then drains the looper so the form it opens
        // exists before OK is pressed.
        activity.leftCopy.performClick();
        idle();
        click(R.id.buttonOK);

        assertEquals(2, serverPrefs().getInt("count", 0));
        // The copy is named after the original plus a space and the localized "copy" word, keeps
        // the credentials, and becomes the current server at index 1.
        assertEquals("Home " + activity.getString(R.string.copy), saved(1).name);
        assertEquals("admin", decode(saved(1).user));
        assertEquals(1, activity.currServer);
    }

    @Test
    public void copyOfAnOpenedUrlEntryTakesItsAddress() {
        storeServers(server("Home", "a.example"), server("<open URL>", "u.example/cam"));
        // Makes the "<open URL>" entry at index 1 current before start, so the copy is taken from
        // it.
        serverPrefs().edit().putInt("currServer", 1).commit();
        start();
        activity.leftCopy.performClick();
        idle();
        // The copy form is prefilled with that entry's address.
        assertEquals("u.example/cam", ((android.widget.TextView) activity.findViewById(R.id.webaddress)).getText().toString());
        click(R.id.buttonOK);

        assertEquals(2, serverPrefs().getInt("count", 0));
        assertEquals("u.example/cam", saved(1).address);
        // The first entry is left as it was.
        assertEquals("Home", saved(0).name);
    }

    @Test
    public void restartLoadsEveryServerAndTheLastCurrentOne() {
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Home");
        type(R.id.webaddress, "a.example");
        type(R.id.user, "admin");
        type(R.id.pass, "pw");
        click(R.id.buttonOK);
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Dacha");
        type(R.id.webaddress, "d.example");
        click(R.id.buttonOK);

        // Reloads everything from storage in a new activity instance.
        restart();

        assertEquals(2, activity.servers.length);
        // Credentials are plain text in memory while the stored ones are Base64, so loading
        // decodes them.
        assertEquals("admin", activity.servers[0].user);
        assertEquals("pw", activity.servers[0].pass);
        assertEquals(1, activity.currServer);
        // The last server added stays current, and its page is loaded in that server's own
        // WebView, at index 1.
        assertEquals("http://d.example", lastUrl(1));
    }

    @Test
    public void serverChosenInTheRightDrawerOpensItsPage() {
        MainActivity.ServerPrefs dacha = server("Dacha", "d.example");
        dacha.https = true;
        storeServers(server("Home", "a.example"), dacha);
        start();
        assertEquals("http://a.example", lastUrl(0));

        // Reaches the second server's right-drawer item by the id Menu.FIRST + 1, which matches
        // its index 1.
        menu(R.id.nav_view_right).performIdentifierAction(android.view.Menu.FIRST + 1, 0);
        idle();

        assertEquals(1, activity.currServer);
        assertEquals("Dacha", activity.getSupportActionBar().getTitle());
        assertEquals("https://d.example", lastUrl(1));
    }

    @Test
    public void httpAuthOfTheServerIsAnsweredThreeTimesThenTheWarningShows() {
        MainActivity.ServerPrefs home = server("Home", "a.example:8080");
        home.user = "admin";
        home.pass = "pw";
        storeServers(home);
        start();
        WebViewClient client = shadowOf(webView(0)).getWebViewClient();
        RecordingAuth auth = new RecordingAuth();
        // Three identical requests from the server's own host are each answered with the decoded
        // credentials.
        for (int i = 0; i < 3; i++) client.onReceivedHttpAuthRequest(webView(0), auth, "a.example", "realm");
        assertEquals(3, auth.proceeded);
        assertEquals("admin:pw", auth.credentials);

        // A fourth request is not answered; instead, a page containing the auth error string is
        // loaded into the WebView.
        client.onReceivedHttpAuthRequest(webView(0), auth, "a.example", "realm");
        assertEquals(3, auth.proceeded);
        assertTrue(shadowOf(webView(0)).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.widget_authError)));

        // A host other than the server's gets cancel rather than credentials.
        client.onReceivedHttpAuthRequest(webView(0), auth, "elsewhere.example", "realm");
        assertEquals(3, auth.proceeded);
        assertTrue(auth.cancelled);
    }

    @Test
    public void phoneAndMailLinksGoToAnotherApp() {
        storeServers(server("Home", "a.example"));
        start();
        WebViewClient client = shadowOf(webView(0)).getWebViewClient();
        // A tel: link starts an ACTION_VIEW intent, and true is returned so the WebView does not
        // load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView(0), request("tel:123")));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:123", call.getDataString());
        // A mailto: link uses ACTION_SENDTO instead.
        client.shouldOverrideUrlLoading(webView(0), request("mailto:me@a.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // An http link is expected to load in the same WebView.
        client.shouldOverrideUrlLoading(webView(0), request("http://a.example/page"));
        assertEquals("http://a.example/page", lastUrl(0));

        shadowOf(activity.getApplication()).checkActivities(true); // no app on the phone takes a link
        // With activity resolution checked, starting the intent fails; the client is still
        // expected to report the link as handled rather than let the failure escape.
        assertTrue(client.shouldOverrideUrlLoading(webView(0), request("sms:123")));
        // The String overload of shouldOverrideUrlLoading must behave the same way.
        assertTrue(client.shouldOverrideUrlLoading(webView(0), "mailto:me@a.example"));
    }

    @Test
    public void homeAndRefreshButtonsLoadTheHomeAndTheCurrentPage() {
        storeServers(server("Home", "a.example"));
        start();
        WebViewClient client = shadowOf(webView(0)).getWebViewClient();
        // Reports a subpage as started, then loads about:blank, so that the next load shows
        // clearly which URL each button chose.
        client.onPageStarted(webView(0), "http://a.example/room", null);
        webView(0).loadUrl("about:blank");

        // Refresh reloads the page last reported by onPageStarted.
        activity.rightRefresh.performClick();
        assertEquals("http://a.example/room", lastUrl(0));
        // Home loads the server's base address.
        activity.leftHome.performClick();
        assertEquals("http://a.example", lastUrl(0));
    }

    @Test
    public void autoRefreshReloadsAfterTheTimerUntilTheSettingsOpen() {
        MainActivity.ServerPrefs home = server("Home", "a.example");
        // Timer of 10, the lowest value the add-form test does not turn into -1 (off).
        home.timer = 10;
        home.showTimer = true;
        storeServers(home);
        start();
        WebViewClient client = shadowOf(webView(0)).getWebViewClient();
        client.onPageStarted(webView(0), "http://a.example/room", null);
        client.onPageFinished(webView(0), "http://a.example/room");
        webView(0).loadUrl("about:blank");

        // After 4.5 s of a 10 s timer, the countdown subtitle is expected to read "6".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("6", activity.getSupportActionBar().getSubtitle());
        // By 10.5 s in, the timer has fired and reloaded the subpage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("http://a.example/room", lastUrl(0));

        // A new page finish starts the countdown again. Opening the settings is expected to stop
        // it: 20 s later there is no reload and the subtitle is cleared.
        client.onPageFinished(webView(0), "http://a.example/room");
        webView(0).loadUrl("about:blank");
        tapItem(R.id.nav_view, R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("about:blank", lastUrl(0));
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    /**
     * A minimal main-frame GET request with a user gesture, enough for the client to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Counts proceed calls and keeps the last "user:password" pair; cancel only sets a flag, so
     * tests can check which answer each request got.
     */
    static class RecordingAuth extends HttpAuthHandler {
        int proceeded;
        String credentials;
        boolean cancelled;

        @Override
        public void proceed(String username, String password) {
            proceeded++;
            credentials = username + ":" + password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
