/*
 * Tests the home-screen widget. MyWidgetConfig saves WidgetPrefs under "wID=" keys in
 * WIDGET_PREFS. MyWidget draws them into RemoteViews and handles the widget's broadcasts.
 * MyWebShotService loads the page into a WebView inside an overlay window and turns it into the
 * widget image. Each test starts from a fresh widget, with overlay drawing allowed and the tracked
 * WebView cleared. Two custom shadows make this possible: TrackingWebView records the last WebView
 * that loaded a URL and gives views real frames, and PartialUpdates applies partial widget updates
 * to the views already shown.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

@Config(shadows = {WidgetTest.TrackingWebView.class, WidgetTest.PartialUpdates.class})
public class WidgetTest extends AppTestBase {
    private Application app;
    private AppWidgetManager manager;
    // The app widget id created before each test; the helpers act on it unless they are given
    // another id.
    private int widget;

    /**
     * Keeps the last WebView that loaded a page, such as the widget action's hidden one, and takes
     * the size it is laid out at (Robolectric's WebView leaves that to the missing browser engine).
     */
    @Implements(WebView.class)
    public static class TrackingWebView extends ShadowWebView {
        /**
         * Static so that a test can reach a WebView created inside app code; it is reset to null
         * before each test so that "nothing loaded yet" can be asserted.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Keeps ShadowWebView's URL records, so getLastLoadedUrl keeps working for tracked
            // views.
            super.loadUrl(url);
            last = real;
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame, bypassing the shadow, so the WebView gets a real width
            // and height when it is laid out.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    /** Merges a partial update into what the widget shows, as the widget host does. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // reapply runs only the actions in this partial RemoteViews against the view currently
            // shown for the id, so earlier content stays in place.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    // Reflector interface whose @Direct method reaches View's real setFrame instead of the
    // shadowed one.
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Before
    public void aWidgetOnTheHomeScreen() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Creates a MyWidget instance with the mywidget layout and returns its new id.
        widget = shadowOf(manager).createWidget(MyWidget.class, R.layout.mywidget);
        // Overlay permission is granted by default; one test revokes it.
        ShadowSettings.setCanDrawOverlays(true);
        TrackingWebView.last = null;
    }

    // Launches the config screen the way a launcher does, with the configure action and the widget
    // id, and runs it through setup.
    private ActivityController<MyWidgetConfig> configure(int id) {
        Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(MyWidgetConfig.class, launch).setup();
    }

    // Sets the text directly, without focus or key events.
    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    // Reads the prefs back the way the app does; null when nothing is stored under "wID=" + id.
    private MyWidget.WidgetPrefs prefs(int id) {
        return MainActivity.getSavedObjectFromPreference(app, MainActivity.WIDGET_PREFS, "wID=" + id, MyWidget.WidgetPrefs.class);
    }

    private void save(int id, MyWidget.WidgetPrefs prefs) {
        MainActivity.saveObjectToSharedPreference(app, MainActivity.WIDGET_PREFS, "wID=" + id, prefs);
    }

    // Looks up a view in what the manager currently shows for the test widget, after full and
    // partial updates.
    private View drawn(int viewId) {
        return shadowOf(manager).getViewFor(widget).findViewById(viewId);
    }

    // Delivers the broadcast straight to a new receiver instance, then drains the looper so any
    // work it posted runs.
    private void receive(String action) {
        new MyWidget().onReceive(app, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        idle();
    }

    // Prefs for a BUTTON widget with the given action and address; everything else is left at its
    // default.
    private MyWidget.WidgetPrefs button(String action, String address) {
        MyWidget.WidgetPrefs p = new MyWidget.WidgetPrefs();
        p.type = "BUTTON";
        p.action = action;
        p.actionAddress = address;
        return p;
    }

    // Vibration length recorded by the vibrator shadow.
    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    // Creates the service and runs one start command with the given intent as start id 1, so it
    // handles exactly that request.
    private MyWebShotService serviceFor(Intent started) {
        return Robolectric.buildService(MyWebShotService.class, started).create().startCommand(0, 1).get();
    }

    private java.util.List<View> overlayViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    // The service's overlay is the most recently added window, and its first child is the WebView
    // used for the shot.
    private WebView shotWebView() {
        return (WebView) ((ViewGroup) overlayViews().get(overlayViews().size() - 1)).getChildAt(0);
    }

    @Test
    public void configuredButtonIsSavedDrawnAndReturnsOk() {
        ActivityController<MyWidgetConfig> c = configure(widget);
        MyWidgetConfig config = c.get();
        config.findViewById(R.id.typeBUTTON).performClick();
        set(config, R.id.widgetButtonText, "Lamp\\non");
        // The button text typed above contains a backslash followed by n; the drawn button is
        // expected to show a real line break there.
        config.findViewById(R.id.buttonTextGreen).performClick();
        set(config, R.id.actionUser, "admin");
        config.findViewById(R.id.buttonWidgetOK).performClick();

        // OK returns RESULT_OK and finishes. The widget shows green button text, and the web image
        // view stays GONE for a BUTTON widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        MyWidget.WidgetPrefs saved = prefs(widget);
        assertEquals("BUTTON", saved.type);
        assertEquals("admin", new String(Base64.decode(saved.actionUser, Base64.DEFAULT)));
        TextView button = (TextView) drawn(R.id.BUTTON);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Lamp\non", button.getText().toString());
        assertEquals(app.getColor(R.color.colorGreen), button.getCurrentTextColor());
        assertEquals(View.GONE, drawn(R.id.WEBIMAGE_fitXY).getVisibility());
    }

    @Test
    public void configChecksTheActionAddressTheUpdateTargetAndTheTimer() {
        // An ftp address disables OK, while an http address enables it again.
        MyWidgetConfig config = configure(widget).get();
        set(config, R.id.actionAddress, "ftp://a.example");
        assertFalse(config.findViewById(R.id.buttonWidgetOK).isEnabled());
        set(config, R.id.actionAddress, "http://a.example/act");
        assertTrue(config.findViewById(R.id.buttonWidgetOK).isEnabled());

        // Update target 999 is not an existing widget, so OK only shows a toast: nothing is saved
        // and the screen stays open.
        config.findViewById(R.id.checkBox_updateID).performClick();
        set(config, R.id.updateID, "999");
        config.findViewById(R.id.buttonWidgetOK).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.widget_updateIDnone)));
        assertNull(prefs(widget));
        assertFalse(config.isFinishing());

        // Unticking the update target lets the save go through; a timer of 5 is stored raised to
        // 10.
        config.findViewById(R.id.checkBox_updateID).performClick();
        set(config, R.id.widgetTimer, "5");
        config.findViewById(R.id.buttonWidgetOK).performClick();
        assertEquals(10, (int) prefs(widget).timer);
    }

    @Test
    public void reopenedConfigShowsTheSavedValuesAndBackNeedsTwoPresses() {
        MyWidget.WidgetPrefs p = new MyWidget.WidgetPrefs();
        p.pageAddress = "http://a.example";
        // Credentials are stored in Base64 and expected back decoded in the fields. For a widget
        // that already has prefs, the OK button reads as an update.
        p.widgetUser = Base64.encodeToString("admin".getBytes(), Base64.DEFAULT);
        p.widgetPass = Base64.encodeToString("pw".getBytes(), Base64.DEFAULT);
        save(widget, p);
        MyWidgetConfig config = configure(widget).get();
        assertEquals("admin", ((TextView) config.findViewById(R.id.widgetUser)).getText().toString());
        assertEquals("http://a.example", ((TextView) config.findViewById(R.id.pageAddress)).getText().toString());
        assertEquals(app.getString(R.string.widget_buttonOK_update), ((TextView) config.findViewById(R.id.buttonWidgetOK)).getText().toString());
        // The first back press does not finish the screen; the second does.
        config.onBackPressed();
        assertFalse(config.isFinishing());
        config.onBackPressed();
        assertTrue(config.isFinishing());
    }

    @Test
    public void webImageIsShotByTheServiceWithItsCredentialsAndProgress() {
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces all the widget shows
        MyWidgetConfig config = configure(widget).get();
        set(config, R.id.pageAddress, "http://widgets.example/w.html");
        set(config, R.id.widgetUser, "admin");
        set(config, R.id.widgetPass, "pw");
        set(config, R.id.widgetTimer, "60");
        config.findViewById(R.id.buttonWidgetOK).performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A 60 s timer schedules the next alarm about 60000 ms ahead, with 2 s of slack for the
        // time taken by the test itself.
        assertEquals(60_000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 2000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyWebShotService.class.getName(), started.getComponent().getClassName());
        serviceFor(started);
        WebView page = shotWebView();
        // The shot URL gets the widget id and timer appended as query parameters; for widget 7
        // that would be "?id=7&timer=60".
        assertEquals("http://widgets.example/w.html?id=" + widget + "&timer=60", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        WebClientTest.RecordingAuth auth = new WebClientTest.RecordingAuth();
        // Of four requests from the page's host, the first three get credentials and the fourth
        // loads the auth error page instead.
        for (int i = 0; i < 4; i++) client.onReceivedHttpAuthRequest(page, auth, "widgets.example", "realm");
        assertEquals(3, auth.proceeded);
        assertEquals("admin:pw", auth.credentials);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.widget_authError)));
        // A request from another host is cancelled, with no further proceed.
        client.onReceivedHttpAuthRequest(page, auth, "elsewhere.example", "realm");
        assertEquals(3, auth.proceeded);
        assertTrue(auth.cancelled);

        // Progress of 34 during the load shows the refresh icon on the reload view.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 34);
        assertEquals(R.drawable.ic_refresh_30, shadowOf(((ImageView) drawn(R.id.toReload)).getDrawable()).getCreatedFromResId());
        idle(); // the overlay window is laid out long before a page finishes
        client.onPageFinished(page, "http://widgets.example/w.html");
        // 1600 ms after the page finishes, the widget holds a bitmap, the update time starts with
        // the short "updated" text, and the overlay window holding the page has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(((ImageView) drawn(R.id.WEBIMAGE_fitXY)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((TextView) drawn(R.id.updTime)).getText().toString().startsWith(app.getString(R.string.updated_short)));
        assertFalse(overlayViews().contains(page.getParent()));
    }

    @Test
    public void withoutTheOverlayPermissionTheErrorShowsAndOpensTheConfig() {
        // Without overlay permission, an update shows the error view and starts no service;
        // clicking the error view opens the config activity.
        ShadowSettings.setCanDrawOverlays(false);
        save(widget, new MyWidget.WidgetPrefs());
        MyWidget.updateWidgetView(app, manager, widget, true);
        assertEquals(View.VISIBLE, drawn(R.id.errorView).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
        drawn(R.id.errorView).performClick();
        assertEquals(MyWidgetConfig.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAddressShowsTheWarningPageAndRotationRedrawsWebImages() {
        // Default prefs have no page address, so the service loads a warning page instead.
        save(widget, new MyWidget.WidgetPrefs());
        MyWebShotService service = serviceFor(new Intent(app, MyWebShotService.class).putExtra("widgetID", widget));
        assertTrue(shadowOf(shotWebView()).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.widget_pageAddressNotConfigured)));

        shadowOf(app).clearStartedServices();
        // A configuration change starts the service again for this widget, so web images are
        // redrawn.
        service.onConfigurationChanged(new Configuration());
        assertEquals(widget, shadowOf(app).getNextStartedService().getIntExtra("widgetID", -1));
    }

    @Test
    public void openMyMjDMActionStartsTheApp() {
        save(widget, button("openMyMjDM", ""));
        // The "openMyMjDM" action opens MainActivity.
        receive(MyWidget.WIDGET_ACTION);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenActionConfirmsOpensTheAddressAndUpdatesAnotherWidget() {
        // A second widget serves as the target of the action's update.
        int other = shadowOf(manager).createWidget(MyWidget.class, R.layout.mywidget);
        save(other, new MyWidget.WidgetPrefs());
        MyWidget.WidgetPrefs p = button("openHidden", "http://a.example/act");
        p.actionUser = Base64.encodeToString("admin".getBytes(), Base64.DEFAULT);
        p.actionPass = Base64.encodeToString("pw".getBytes(), Base64.DEFAULT);
        p.actionVibro = p.actionConfirm = p.actionUpdate = true;
        p.actionUpdID = other;
        save(widget, p);

        // With confirmation on, the first press only shows a "confirm" toast and loads nothing.
        receive(MyWidget.WIDGET_ACTION);
        assertEquals(app.getString(R.string.widget_actionNeedConfirm), ShadowToast.getTextOfLatestToast());
        assertNull(TrackingWebView.last);
        // After 2.1 s the earlier press no longer counts: the next press only arms confirmation
        // again, and the press right after it runs the action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        receive(MyWidget.WIDGET_ACTION);
        assertNull(TrackingWebView.last);
        receive(MyWidget.WIDGET_ACTION);

        WebView hidden = TrackingWebView.last;
        assertEquals("http://a.example/act", shadowOf(hidden).getLastLoadedUrl());
        // This action vibrates for 85 ms; the reload-with-vibration button further down vibrates
        // for 45 ms.
        assertEquals(85, vibrated());
        WebClientTest.RecordingAuth auth = new WebClientTest.RecordingAuth();
        shadowOf(hidden).getWebViewClient().onReceivedHttpAuthRequest(hidden, auth, "a.example", "realm");
        assertEquals("admin:pw", auth.credentials);
        // Credentials go only to the action's host; the other host is cancelled, leaving one
        // proceed in total.
        shadowOf(hidden).getWebViewClient().onReceivedHttpAuthRequest(hidden, auth, "elsewhere.example", "realm");
        assertEquals(1, auth.proceeded);
        assertTrue(auth.cancelled);
        shadowOf(app).clearStartedServices();
        // When the hidden page finishes, a completion toast appears and the service starts for the
        // other widget.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "http://a.example/act");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.widget_actionComplete)));
        assertEquals(other, shadowOf(app).getNextStartedService().getIntExtra("widgetID", -1));
    }

    @Test
    public void actionWithoutAnHttpAddressWarns() {
        // An address without an http scheme produces the no-address toast ending in "#" and the
        // widget id.
        save(widget, button("openHidden", "a.example"));
        receive(MyWidget.WIDGET_ACTION);
        assertEquals(app.getString(R.string.widget_actionNoAddress) + " #" + widget, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetButtonsReloadShowHideTheTimeAndOpenTheSettings() {
        save(widget, new MyWidget.WidgetPrefs());
        MyWidget.updateWidgetView(app, manager, widget, false);
        // The settings gear is shown by default.
        assertEquals(View.VISIBLE, drawn(R.id.toConfigHidden).getVisibility());
        // The show/hide action stores showUpdate as false and hides the update time.
        receive(MyWidget.WIDGET_SHOWHIDE_UPDTIME);
        assertFalse(prefs(widget).showUpdate);
        assertEquals(View.GONE, drawn(R.id.updTime).getVisibility());
        receive(MyWidget.UPDATE_1_WIDGET_VIBRO);
        assertEquals(45, vibrated());
        // Reload with vibration vibrates for 45 ms and starts the shot service for this widget.
        assertEquals(widget, shadowOf(app).getNextStartedService().getIntExtra("widgetID", -1));
        receive(MyWidget.WIDGET_GOTO_SETTINGS);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MyWidgetConfig.class.getName(), settings.getComponent().getClassName());
        assertEquals(widget, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // the gear turned off in the settings, in a process that no activity started
        app.getSharedPreferences(MainActivity.APP_PREFS, 0).edit().putString("settings", "{\"showWSettings\":false}").commit();
        // The update reads the stored app settings, in which the gear is turned off.
        MyWidget.updateWidgetView(app, manager, widget, false);
        // Puts the static flag back to true for the tests that follow; the view state asserted
        // next was already fixed during the update.
        MainActivity.showWSettings = true;
        assertEquals(View.GONE, drawn(R.id.toConfigHidden).getVisibility());

        // An id 100 above the only created widget names no existing widget, so the receiver shows
        // the "widget does not exist" toast.
        new MyWidget().onReceive(app, new Intent(MyWidget.UPDATE_1_WIDGET_VIBRO).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget + 100));
        assertEquals(app.getString(R.string.widget_notExist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedWidgetLosesItsPrefs() {
        save(widget, new MyWidget.WidgetPrefs());
        // Deleting the widget removes its stored prefs.
        new MyWidget().onDeleted(app, new int[]{widget});
        assertNull(prefs(widget));
    }

    @Test
    public void narrowWidgetShowsTheShortTime() {
        MyWidget.WidgetPrefs p = new MyWidget.WidgetPrefs();
        save(widget, p);
        Bundle options = new Bundle();
        // At a minimum width of 110 dp the time shows in its short two-line "HH:mm" form; at 111
        // dp it shows on one line with seconds.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        manager.updateAppWidgetOptions(widget, options);
        MyWidget.updateWidgetView(app, manager, widget, false);
        assertTrue(((TextView) drawn(R.id.updTime)).getText().toString().matches(app.getString(R.string.updated_short) + "\n\\d\\d:\\d\\d"));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 111);
        manager.updateAppWidgetOptions(widget, options);
        MyWidget.updateWidgetView(app, manager, widget, false);
        assertTrue(((TextView) drawn(R.id.updTime)).getText().toString().matches(app.getString(R.string.updated) + " \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void pendingIntentFlagsFollowTheApiLevel() {
        // The boolean alone decides the flag: true gives exactly FLAG_MUTABLE and false exactly
        // FLAG_IMMUTABLE, with no other bits set.
        assertEquals(PendingIntent.FLAG_MUTABLE, MyWidget.getPendingIntentFlags(true));
        assertEquals(PendingIntent.FLAG_IMMUTABLE, MyWidget.getPendingIntentFlags(false));
    }
}
