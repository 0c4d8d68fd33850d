/*
 * Robolectric tests of switching a server's page to its alternative address while the device is on
 * a Wi-Fi network named in that server's list, and back to the main address when it leaves.
 * connect sets the SSID that the shadow WifiManager reports. scan then runs the main looper long
 * enough for the app to notice the change. pick opens a stored server from the right-hand menu,
 * and the Wi-Fi settings form is covered both with and without the location permission.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

public class WifiTest extends AppTestBase {

    /**
     * Builds a WifiInfo with the given SSID and installs it as the shadow WifiManager's connection
     * info, so the app sees the new network only when it next checks, which these tests trigger
     * with scan.
     */
    private static void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Server "Home" with main address home.example and alternative home.lan, with switching and
     * vibration on. wifiList is the SSID list as the user types it, commas and spaces included.
     */
    private static MainActivity.ServerPrefs homeServer(String wifiList) {
        MainActivity.ServerPrefs s = server("Home", "home.example");
        s.altAddress = "home.lan";
        s.wifi = s.wifiVibro = true;
        s.wifiList = wifiList;
        return s;
    }

    /**
     * Runs 6 seconds of main-looper time; the tests assume the app's periodic Wi-Fi check fires
     * within that window.
     */
    private static void scan() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /**
     * Right-menu items use ids Menu.FIRST + index. For example, pick(1) acts on id 2, the second
     * stored server; idle() lets the page load finish.
     */
    private void pick(int server) {
        menu(R.id.nav_view_right).performIdentifierAction(android.view.Menu.FIRST + server, 0);
        idle();
    }

    @Test
    public void joiningAListedNetworkSwitchesEveryOpenedPageToTheAlternativeAddressAndBack() {
        // "work" is in neither list, so both servers start on their main addresses.
        connect("work");
        MainActivity.ServerPrefs dacha = homeServer("home");
        dacha.name = "Dacha";
        dacha.altAddress = "dacha.lan";
        // Only Home toasts, so the toast checked below can come from Home's switch alone.
        dacha.wifiToast = false;
        storeServers(homeServer("garage, home"), dacha);
        start();
        assertEquals("work", activity.currentSSID);
        // Opens Dacha and then Home, so both pages are open when the network changes.
        pick(1);
        pick(0);
        assertEquals("http://home.example", lastUrl(0));

        connect("home");
        scan();
        assertEquals("http://home.lan", lastUrl(0));
        assertEquals(activity.getString(R.string.wifi_addressSwitched) + " http://home.lan", ShadowToast.getTextOfLatestToast());
        // 100 ms is the buzz caused by wifiVibro.
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        pick(1);
        // Dacha also lists "home", so its page switched to its own alternative address.
        assertEquals("http://dacha.lan", lastUrl(1));

        connect("work");
        scan();
        assertEquals("http://home.example", lastUrl(0));
    }

    @Test
    public void unlistedNetworkOrWifiOffKeepsTheAddress() {
        // "hom" is a prefix of "home" yet does not switch, so only the whole SSID matches.
        connect("hom");
        MainActivity.ServerPrefs off = homeServer("home");
        // With wifi off, this server keeps its main address even on a listed network.
        off.wifi = false;
        off.name = "Off";
        storeServers(homeServer("home"), off);
        start();
        assertEquals("http://home.example", lastUrl(0));
        connect("home");
        scan();
        assertEquals("http://home.lan", lastUrl(0));

        pick(1);
        assertEquals("http://home.example", lastUrl(1));
    }

    @Test
    public void savedServerWithAListIsScannedForAndAnEmptyListTurnsWifiOff() throws Exception {
        // Granted first, so the form shows its Wi-Fi settings rather than the permission request
        // covered in the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect("home");
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Home");
        type(R.id.webaddress, "home.example");
        click(R.id.checkBoxWIFIenable);
        waitFor(() -> activity.findViewById(R.id.wifiLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiSettingsLayout).getVisibility());
        // The extra spaces still let "home" match later.
        type(R.id.listSSIDs, "garage,   home");
        type(R.id.altAddress, "home.lan");
        click(R.id.buttonOK);
        // Saving alone does not switch; the switch comes after looper time passes.
        assertEquals("http://home.example", lastUrl(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("http://home.lan", lastUrl(0));

        tapItem(R.id.nav_view, R.id.nav_editserver); // saved while on a listed network
        type(R.id.serverTimer, "30");
        click(R.id.buttonOK);
        // Reloading home after an edit made on a listed network still opens the alternative
        // address.
        activity.leftHome.performClick();
        assertEquals("http://home.lan", lastUrl(0));
        connect("work");
        scan();
        assertEquals("http://home.example", lastUrl(0));

        tapItem(R.id.nav_view, R.id.nav_editserver);
        // An empty list saves with wifi turned off.
        type(R.id.listSSIDs, "");
        click(R.id.buttonOK);
        assertFalse(activity.servers[0].wifi);
    }

    @Test
    public void withoutTheLocationPermissionTheFormAsksForIt() throws Exception {
        start();
        tapItem(R.id.nav_view, R.id.nav_addserver);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiPermissionFAIL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wifiLayout).getVisibility());
        click(R.id.permissionWIFIButton);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.permissionsRequest);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting the permission after the request brings up the Wi-Fi layout without reopening
        // the form.
        waitFor(() -> activity.findViewById(R.id.wifiLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiPermissionOK).getVisibility());
    }
}
