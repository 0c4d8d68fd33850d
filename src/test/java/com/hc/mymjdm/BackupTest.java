/*
 * Robolectric tests of backup export and import on the settings screen. Before each test, two
 * servers and one button widget's saved prefs are stored, and storage permission is granted. A
 * test exports a JSON file into the folder built from the activity's jpath and jfold, then reopens
 * Settings and waits for the file list, which a background timer fills. It then taps a file row
 * and presses one of three import buttons, each of which must restore only its own part. Other
 * tests cover a JSON file that is not a backup, deleting a file from its long-press popup, and
 * export before storage permission is granted.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class BackupTest extends AppTestBase {
    /**
     * Id of the widget made in setup; its prefs live under "wID=" plus this id, the same key
     * widgetPrefs reads back.
     */
    private int widget;

    @Before
    public void twoServersAndAWidget() {
        MainActivity.ServerPrefs home = server("Home", "a.example");
        // Only the first server gets a user, so a restored servers[0].user of "admin" shows the
        // credentials were decoded again on import.
        home.user = "admin";
        storeServers(home, server("Dacha", "d.example"));
        widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(MyWidget.class, R.layout.mywidget);
        MyWidget.WidgetPrefs prefs = new MyWidget.WidgetPrefs();
        prefs.type = "BUTTON";
        prefs.buttonText = "Light";
        MainActivity.saveObjectToSharedPreference(RuntimeEnvironment.getApplication(), MainActivity.WIDGET_PREFS, "wID=" + widget, prefs);
        // Granted up front so export writes at once; the permission test denies it again before it
        // starts the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File folder() {
        // File.listFiles on this path returns null while the folder does not exist, which the
        // permission test asserts before the grant.
        return new File(activity.jpath + activity.jfold);
    }

    private LinearLayout filesList() {
        return activity.findViewById(R.id.fileslist);
    }

    private void openSettingsAndWaitForTheList() throws InterruptedException {
        // Passing through About first makes the Settings tap a change of screen. waitFor then
        // idles up to 300 rounds of 20 ms until the list has a row or the empty-folder note shows.
        tapItem(R.id.nav_view, R.id.nav_about);
        tapItem(R.id.nav_view, R.id.nav_settings);
        waitFor(() -> filesList().getChildCount() > 0 || activity.findViewById(R.id.noImportFile).getVisibility() == View.VISIBLE);
    }

    private File export() throws InterruptedException {
        // Starts the app, exports from Settings and asserts that the folder then holds exactly one
        // file and that the latest toast names its path.
        start();
        tapItem(R.id.nav_view, R.id.nav_settings);
        click(R.id.exportTextComment);
        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getPath()));
        return files[0];
    }

    private void importPart(String name, int button) throws InterruptedException {
        openSettingsAndWaitForTheList();
        // Clicks every row whose text equals name; if none matches, the assertion on the import
        // buttons below fails.
        for (int i = 0; i < filesList().getChildCount(); i++)
            if (((TextView) filesList().getChildAt(i)).getText().toString().equals(name)) filesList().getChildAt(i).performClick();
        // The three import buttons appear only after a file is picked, so their visibility shows
        // the row tap was taken.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.importButtons).getVisibility());
        click(button);
    }

    private MyWidget.WidgetPrefs widgetPrefs() {
        return MainActivity.getSavedObjectFromPreference(activity, MainActivity.WIDGET_PREFS, "wID=" + widget, MyWidget.WidgetPrefs.class);
    }

    @Test
    public void exportWritesOneFileWithEveryPartAndTheListShowsIt() throws Exception {
        File file = export();
        String json = new String(Files.readAllBytes(file.toPath()));
        // One key or value from each part (app settings, the second server's name, the widget's
        // button text) must appear in the one file.
        assertTrue(json.contains("\"app\"") && json.contains("\"Dacha\"") && json.contains("\"Light\""));
        assertTrue(json.contains("YWRtaW4")); // the credentials stay Base64
        openSettingsAndWaitForTheList();
        assertEquals(file.getName(), ((TextView) filesList().getChildAt(0)).getText().toString());
    }

    @Test
    public void listShowsTheLastTenOrTheEmptyFolderNote() throws Exception {
        start();
        tapItem(R.id.nav_view, R.id.nav_settings);
        // Before any export the folder is missing, so the empty-folder note shows and ends with
        // the folder path.
        waitFor(() -> activity.findViewById(R.id.noImportFile).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.noImportFile)).getText().toString().endsWith(folder().getPath()));
        folder().mkdirs();
        // Twelve empty files go in; the list then shows 10 rows and the truncation note.
        for (int i = 0; i < 12; i++) new File(folder(), "f" + i).createNewFile();
        openSettingsAndWaitForTheList();
        assertEquals(10, filesList().getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.truncatList).getVisibility());
    }

    @Test
    public void eachImportedPartIsAppliedAloneAndServersComeBackTheSame() throws Exception {
        File file = export();
        // After the export three things change: keep-screen-on is toggled, a third server is
        // added, and the widget text becomes "Dark".
        click(R.id.checkBoxScreen);
        tapItem(R.id.nav_view, R.id.nav_addserver);
        type(R.id.serverName, "Third");
        type(R.id.webaddress, "t.example");
        click(R.id.buttonOK);
        MyWidget.WidgetPrefs changed = widgetPrefs();
        changed.buttonText = "Dark";
        MainActivity.saveObjectToSharedPreference(activity, MainActivity.WIDGET_PREFS, "wID=" + widget, changed);

        // Importing the app part turns scrON back to its exported false, while the 3 servers and
        // the "Dark" widget text stay.
        importPart(file.getName(), R.id.importAppSettings);
        assertFalse(activity.scrON);
        assertEquals(3, activity.servers.length);
        assertEquals("Dark", widgetPrefs().buttonText);

        // The servers part brings back the exported 2 servers with the decoded user and leaves the
        // widget alone. The restart shows the result was saved, not only held in memory.
        importPart(file.getName(), R.id.importSrvSettings);
        assertEquals(2, activity.servers.length);
        assertEquals("admin", activity.servers[0].user);
        assertEquals("Dacha", activity.servers[1].name);
        assertEquals("Dark", widgetPrefs().buttonText);
        restart();
        assertEquals(2, activity.servers.length);
        assertEquals("admin", activity.servers[0].user);

        importPart(file.getName(), R.id.importWgtSettings);
        assertEquals("Light", widgetPrefs().buttonText);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.backup_imported)));
    }

    @Test
    public void fileThatIsNotABackupChangesNothing() throws Exception {
        start();
        folder().mkdirs();
        // Valid JSON with an "srv" key in another shape must be refused by both the servers and
        // the app import, leaving the 2 stored servers.
        Files.write(new File(folder(), "notes.txt").toPath(), "{\"srv\": [{\"host\": \"nas.local\", \"port\": 8080}]}".getBytes());
        importPart("notes.txt", R.id.importSrvSettings);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.backup_notValid)));
        assertEquals(2, activity.servers.length);
        importPart("notes.txt", R.id.importAppSettings);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.backup_notValid)));
    }

    @Test
    public void fileIsDeletedFromItsLongPressPopup() throws Exception {
        File file = export();
        openSettingsAndWaitForTheList();
        // A long press opens a PopupWindow whose filename view names the pressed file; its delete
        // entry removes the file from disk.
        filesList().getChildAt(0).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(file.getName(), ((TextView) popup.getContentView().findViewById(R.id.context_filename)).getText().toString());
        popup.getContentView().findViewById(R.id.context_delete_file).performClick();
        assertFalse(file.exists());
    }

    /** The user grants storage on the system prompt. */
    private void grantStorage() {
        // Grants in the shadow, then hands the last request's code and permissions back with
        // PERMISSION_GRANTED, as the system does after its dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void withoutTheStoragePermissionExportAsksAndIsCarriedOutOnTheGrant() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        tapItem(R.id.nav_view, R.id.nav_settings);
        click(R.id.exportTextComment);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request sets permissionsRequest and writes nothing yet; the grant carries out the
        // export and clears the flag.
        assertTrue(activity.permissionsRequest);
        assertNull(folder().listFiles());
        grantStorage();
        assertEquals(1, folder().listFiles().length);
        assertFalse(activity.permissionsRequest);

        // A grant that follows a request from the listening block writes no second file. The toast
        // count of 1 is the export's own.
        click(R.id.savePermissionFAILlistening);
        grantStorage();
        assertEquals(1, folder().listFiles().length); // the listening block asks for nothing more
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
