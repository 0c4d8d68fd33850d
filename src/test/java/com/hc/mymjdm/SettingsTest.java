/*
 * Robolectric tests of the Settings and About screens. Each test opens a screen from the left
 * drawer, then works a checkbox, seek bar or button. It checks the effect on window flags,
 * requested orientation, drawer lock modes and drag edges, menu items, widget update broadcasts
 * and started intents. Tests that call restart show that a value was saved on pause and read back
 * at the next start. The drawers' drag edges are read through reflection on DrawerLayout's private
 * dragger fields.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class SettingsTest extends AppTestBase {

    private void openSettings() {
        start();
        tapItem(R.id.nav_view, R.id.nav_settings);
    }

    private boolean windowFlag(int flag) {
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    private ViewDragHelper dragger(String name) throws ReflectiveOperationException {
        // Reads a private DrawerLayout field by name ("mLeftDragger" or "mRightDragger"); a
        // NoSuchFieldException here means the androidx field names differ.
        Field f = DrawerLayout.class.getDeclaredField(name);
        f.setAccessible(true);
        return (ViewDragHelper) f.get(activity.findViewById(R.id.drawer_layout));
    }

    private int edgeSize(String name) throws ReflectiveOperationException {
        // The edge size is the strip, in pixels from the screen side, where a drag starts opening
        // that drawer.
        return dragger(name).getEdgeSize();
    }

    private android.view.MenuItem micItem() {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_mic);
    }

    private static Intent lastWidgetUpdate() {
        // Keeps only APPWIDGET_UPDATE broadcasts and reduce returns the last one; get throws
        // NoSuchElementException if none was sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).reduce((a, b) -> b).get();
    }

    @Test
    public void keepScreenOnActsNowAndAtTheNextStart() {
        openSettings();
        assertEquals(activity.getString(R.string.menu_settings), activity.getSupportActionBar().getTitle());
        // The flag must be set on the window at once, and after the restart it must be set again
        // from the saved setting.
        click(R.id.checkBoxScreen);
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        restart();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void fullScreenFromTheSettingsAndTheMenuStayInStepWithImmersiveOnlyInFullScreen() {
        openSettings();
        // The visible disabler shows immersive mode is blocked while full screen is off.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.immersiveDisabler).getVisibility());
        click(R.id.checkBoxFullScreen);
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // The checkbox held in the activity field must follow the Settings checkbox.
        assertTrue(activity.fullScreenCheckBox.isChecked());
        click(R.id.checkBoxImmersive);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // Turning full screen off from the field's checkbox also drops immersive navigation hiding
        // and unchecks the Settings box.
        activity.fullScreenCheckBox.performClick();
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.checkBoxFullScreen)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.immersiveDisabler).getVisibility());
    }

    @Test
    public void fixedOrientationFollowsTheModeAxisAndReverse() {
        openSettings();
        // Trace: on gives PORTRAIT, reverse gives REVERSE_PORTRAIT, landscape gives fixMode
        // "LANDSCAPE_REVERSE" and REVERSE_LANDSCAPE, reverse off gives LANDSCAPE, and off gives
        // UNSPECIFIED.
        click(R.id.checkBoxOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.checkBoxReverse);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.checkBoxLandscape);
        assertEquals("LANDSCAPE_REVERSE", activity.fixMode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        click(R.id.checkBoxReverse);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        click(R.id.checkBoxOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void toolbarOffHidesItOnTheWebScreenAndNamesTheServerInTheMenu() {
        storeServers(server("Home", "a.example"));
        openSettings();
        click(R.id.checkBoxToolbar);
        // With the toolbar off, the left menu's servers item takes the name of the single stored
        // server.
        assertEquals("Home", menu(R.id.nav_view).findItem(R.id.nav_servers).getTitle().toString());
        // Back leaves Settings for the web screen, where the toolbar is then GONE.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void rightMenuSwipesOnlyWhileOnAndServersItemOpensItEitherWay() throws Exception {
        openSettings();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Turning the right menu off locks the end drawer closed against swipes. The servers item
        // still starts opening it, and turning it back on unlocks the drawer.
        click(R.id.checkBoxUseRightMenu);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END));
        tapItem(R.id.nav_view, R.id.nav_servers);
        // Robolectric draws no frames, so the drawer is seen starting to slide open
        assertEquals(activity.findViewById(R.id.nav_view_right), dragger("mRightDragger").getCapturedView());
        click(R.id.checkBoxUseRightMenu);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.END));
    }

    @Test
    public void drawerSensitivityWidensTheDragEdge() throws Exception {
        openSettings();
        // The default drag edge is 20 dp converted with the activity's own getdpAsPixels.
        int defaultEdge = activity.getdpAsPixels(20);
        assertEquals(defaultEdge, edgeSize("mLeftDragger"));
        ((SeekBar) activity.findViewById(R.id.drawerSens)).setProgress(60);
        assertEquals(activity.getdpAsPixels(60), edgeSize("mLeftDragger"));
        ((SeekBar) activity.findViewById(R.id.drawerSensRight)).setProgress(10);
        assertEquals(20, activity.drawerSensRight);
        assertEquals(defaultEdge, edgeSize("mRightDragger"));
        restart();
        assertEquals(activity.getdpAsPixels(60), edgeSize("mLeftDragger"));
    }

    @Test
    public void menuButtonsShowAndHide() {
        openSettings();
        // These four checkboxes hide the refresh and copy buttons, the exit item and the
        // home-as-up arrow.
        click(R.id.checkBoxRefreshButton);
        click(R.id.checkBoxCopyButton);
        click(R.id.checkBoxExitButton);
        click(R.id.checkBoxLaunchButton);
        assertEquals(View.GONE, activity.leftRefresh.getVisibility());
        assertEquals(View.GONE, activity.rightCopy.getVisibility());
        assertFalse(menu(R.id.nav_view).findItem(R.id.nav_exit).isVisible());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // checkBoxMic shows the toolbar mic item and checkBoxShowMic then hides it.
        click(R.id.checkBoxMic);
        assertTrue(micItem().isVisible());
        click(R.id.checkBoxShowMic);
        assertFalse(micItem().isVisible());

        // Exit is shown again before tapping it, and the tap finishes the activity.
        click(R.id.checkBoxExitButton);
        tapItem(R.id.nav_view, R.id.nav_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetGearIsSavedAndSentToEveryWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(MyWidget.class, R.layout.mywidget);
        openSettings();
        // Hiding the widget gear clears the static showWSettings and broadcasts APPWIDGET_UPDATE
        // naming the widget id.
        click(R.id.checkBoxWSettings);
        assertFalse(MainActivity.showWSettings);
        Intent update = lastWidgetUpdate();
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        controller.pause().stop().destroy();
        // Forcing the static to true before start shows that start reloads it from the saved
        // setting as false.
        MainActivity.showWSettings = true;
        start();
        assertFalse(MainActivity.showWSettings);
        // The field is static, so it is set back to true here; otherwise false would carry into
        // later tests in the same JVM.
        MainActivity.showWSettings = true;
    }

    @Test
    public void clearCacheAndDeleteWidgetsNeedingTwoTapsInTheWindow() {
        openSettings();
        click(R.id.clearCacheButton);
        assertEquals(activity.getString(R.string.clearCacheComplete), ShadowToast.getTextOfLatestToast());
        // Widgets are deleted only by a second tap in a short window. After 4 idle seconds the
        // next tap asks again. The third tap lands in the window and, with no widgets, reports
        // none found.
        click(R.id.delWidgetsButton);
        assertEquals(activity.getString(R.string.widgets_deleteConfirm), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        click(R.id.delWidgetsButton);
        assertEquals(activity.getString(R.string.widgets_deleteConfirm), ShadowToast.getTextOfLatestToast());
        click(R.id.delWidgetsButton);
        assertEquals(activity.getString(R.string.widgets_noWidgetsFound), ShadowToast.getTextOfLatestToast());

        shadowOf(AppWidgetManager.getInstance(activity)).createWidget(MyWidget.class, R.layout.mywidget);
        // With one widget, two quick taps delete it, and the toast adds the count "(1)".
        click(R.id.delWidgetsButton);
        click(R.id.delWidgetsButton);
        assertEquals(activity.getString(R.string.widgets_deleteToasty) + " (1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayGrantRedrawsTheBlockAndUpdatesTheWidgetsAndWriteSettingsOpens() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(MyWidget.class, R.layout.mywidget);
        openSettings();
        // Without overlay permission the FAIL block shows and the OK block is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widgetsPermissionFAIL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.widgetsPermissionOK).getVisibility());
        click(R.id.permissionOpenButton);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result comes back as RESULT_CANCELED, yet the block still turns OK once the
        // permission is granted. A timer redraws the block, so waitFor is needed, and the widgets
        // are sent an update.
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        waitFor(() -> activity.findViewById(R.id.widgetsPermissionOK).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widgetsPermissionOK).getVisibility());
        Intent update = lastWidgetUpdate();
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        click(R.id.systemWritePermission);
        // The write-settings button opens the system screen with a plain start, not for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void everySettingSurvivesANewActivity() {
        openSettings();
        // Seven checkboxes and five text fields are changed, then restart must bring back each
        // one.
        for (int id : new int[]{R.id.checkBoxImmersive, R.id.checkBoxBTbutton, R.id.checkBoxShowRecognized,
                R.id.checkBoxRecgHintUse, R.id.checkBoxTerminalToast, R.id.checkBoxRU, R.id.checkBoxContinuousRecg})
            click(id);
        type(R.id.voiceScript, "say");
        type(R.id.statusscript, "status");
        type(R.id.recgHintPhrase, "Speak");
        type(R.id.keyPhrase_en, "Hey House");
        type(R.id.sphinxThd, "30");
        // Taken after the clicks so the two settings without a known default can be compared with
        // their own pre-restart values.
        boolean[] before = {activity.immersive, activity.useBTbutton, activity.showRecognized, activity.recgHintUse, activity.term_toast, activity.listening};
        restart();
        assertTrue(activity.immersive && activity.useBTbutton && activity.recgHintUse && activity.listening);
        assertEquals(before[2], activity.showRecognized);
        assertEquals(before[4], activity.term_toast);
        // checkBoxRU sets sphinx_lng to "ru"; the key phrase comes back lower-cased and sphinxThd
        // is read as the int 30.
        assertEquals("ru", activity.sphinx_lng);
        assertEquals("say", activity.voiceScript);
        assertEquals("status", activity.statusscript);
        assertEquals("Speak", activity.recgHintPhrase);
        assertEquals("hey house", activity.listKeyPhrase_en);
        assertEquals(30, activity.sphinx_thd);
    }

    @Test
    public void aboutShowsVersionDeviceAndAddressAndOpensLinks() {
        // A known ANDROID_ID makes the device field's text predictable.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        start();
        tapItem(R.id.nav_view, R.id.nav_about);
        assertEquals(activity.getString(R.string.menu_about), activity.getSupportActionBar().getTitle());
        assertEquals("1.5.6 (build 9, code version 40)", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals("a1b2c3", ((TextView) activity.findViewById(R.id.sn)).getText().toString());
        assertEquals(activity.getIPAddress(true), ((TextView) activity.findViewById(R.id.ip)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.debugTV).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.aboutVersionDebug).getVisibility());
        View shown = activity.findViewById(R.id.version);
        android.content.res.Configuration turned = new android.content.res.Configuration(activity.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change rebuilds the view, so the version view is a new instance, yet
        // the device id is shown again.
        controller.configurationChange(turned); // the screen is built again for the new orientation
        idle();
        assertTrue(shown != activity.findViewById(R.id.version));
        assertEquals("a1b2c3", ((TextView) activity.findViewById(R.id.sn)).getText().toString());

        click(R.id.confidencyLayout);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities(true) makes a start with no matching activity fail, so the store button
        // falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.googlePlayButton);
        assertEquals("Google Play not installed...", ShadowToast.getTextOfLatestToast());
    }
}
