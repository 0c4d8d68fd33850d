/*
 * Tests MainActivity's TCP terminal from the outside: a loopback client socket writes text to
 * TERMINAL_PORT, and the test checks the resulting toasts, spoken lines and status-script request.
 * The settings check boxes are flipped through the AppTestBase helpers. One test sets the terminal
 * flag and restarts the activity to check that it listens from the start. The terminal is switched
 * off while a client is still connected, to prove that both the port and that connection are
 * dropped.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TerminalTest extends AppTestBase {

    /**
     * Opens a new connection for each call and closes it right after writing, so the server
     * reaches end of stream just after the text.
     */
    private static void send(String text) throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), MainActivity.TERMINAL_PORT);
             OutputStream out = client.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void linesFromTheServerAreToastedAndSpokenAndOffFreesThePort() throws Exception {
        start();
        tapItem(R.id.nav_view, R.id.nav_settings);
        click(R.id.checkBoxTerminalTTS);
        click(R.id.checkBoxTerminal);
        assertTrue(activity.socketISwork);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // Four lines go in, two of them blank or whitespace only. The expected output is two
        // toasts and two spoken phrases, "hello" and "world", so empty lines are dropped.
        send("hello\n\n   \nworld\n");
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("world", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("hello", "world"), shadowOf(tts).getSpokenTextList());

        // Turning speech off and on again must reuse the first TextToSpeech instance rather than
        // create another one.
        click(R.id.checkBoxTerminalTTS);
        click(R.id.checkBoxTerminalTTS);
        assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance()); // the engine is made once

        // This client keeps its connection open while the terminal is switched off, to check what
        // happens to an already connected client.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), MainActivity.TERMINAL_PORT);
             OutputStream out = client.getOutputStream()) {
            out.write("still here\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Waits for the third toast before switching off, so that "still here" is known to
            // have arrived while the terminal was still listening.
            waitFor(() -> ShadowToast.shownToastCount() >= 3);
            click(R.id.checkBoxTerminal);
            assertFalse(activity.socketISwork);
            // Binding the same port right after switching off only succeeds if the listening
            // socket was closed; otherwise the constructor throws.
            new ServerSocket(MainActivity.TERMINAL_PORT).close();
            out.write("after off\n".getBytes(StandardCharsets.UTF_8)); // the client stays connected
            out.flush();
            // Nothing can be waited on for a line that must not arrive, so the test sleeps, drains
            // the looper, and then checks that the toast count stayed at 3.
            Thread.sleep(300);
            idle();
        }
        assertEquals("still here", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void listeningCallsTheStatusScriptWithTheDeviceIpOnlyWhenSet() throws Exception {
        try (RequestLog server = new RequestLog()) {
            MainActivity.ServerPrefs home = server("Home", server.address());
            home.user = "admin";
            home.pass = "pw";
            storeServers(home);
            start();
            tapItem(R.id.nav_view, R.id.nav_settings);
            click(R.id.checkBoxTerminal);
            // With the status script field still empty, switching on must send no request; 300 ms
            // is the wait allowed for a request that should not come.
            assertNull(server.next(300));
            // Switches the terminal off again so that the next click turns it on with the script
            // set.
            click(R.id.checkBoxTerminal);

            type(R.id.statusscript, "terminalOnline");
            click(R.id.checkBoxTerminal);
            // The expected header is HTTP Basic auth: Base64 of "admin:pw" with no line wrapping.
            String expectedAuth = "Basic " + Base64.encodeToString("admin:pw".getBytes(), Base64.NO_WRAP);
            // The expected record joins the request path and query to the Authorization value with
            // one space; the device IP is appended as the ip parameter.
            assertEquals("/objects/?script=terminalOnline&ip=" + activity.getIPAddress(true) + " " + expectedAuth, server.next(5000));
        }
    }

    @Test
    public void terminalOnAtStartListensAndTheSettingsShowTheIp() throws Exception {
        start();
        // Sets the flag on the live activity before restart(); the checks that follow expect the
        // restarted activity to be listening without any click.
        activity.terminal = true;
        restart();
        assertTrue(activity.socketISwork);
        send("ping\n");
        waitFor(() -> ShadowToast.shownToastCount() >= 1);
        assertEquals("ping", ShadowToast.getTextOfLatestToast());

        tapItem(R.id.nav_view, R.id.nav_settings);
        String ip = activity.getIPAddress(true);
        String label = ((TextView) activity.findViewById(R.id.terminal)).getText().toString();
        assertEquals(ip.equals("none") ? activity.getString(R.string.terminal) : activity.getString(R.string.terminal) + " (ip:" + ip + ")", label);
    }
}
