/*
 * Drives the voice command flow. Settings turn on the microphone, a prompt hint, English and a
 * voice script; then the toolbar mic or a headset media-button broadcast should start a speech
 * recognition activity for result. Recognition results are fed back through Robolectric's activity
 * shadow. A RequestLog server records the request that the app sends with the first result, if
 * any.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class VoiceTest extends AppTestBase {

    /**
     * Opens the settings page first, because the check boxes and fields below are on it.
     */
    private void voiceOn() {
        tapItem(R.id.nav_view, R.id.nav_settings);
        click(R.id.checkBoxMic);
        click(R.id.checkBoxRecgHintUse);
        type(R.id.recgHintPhrase, "Say a command");
        click(R.id.checkBoxEN);
        type(R.id.voiceScript, "say");
    }

    private Intent tapMic() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_mic, 0);
        // Returns null when tapping the mic started no activity for result, so callers can tell
        // that no recognizer was launched.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private void recognized(String... results) {
        // Results are listed best first; the tests expect only the first one to be used.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results)));
        // The request intent only needs the recognizer action, because the shadow routes the
        // result back to the activity that started it.
        shadowOf(activity).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK, data);
    }

    private boolean headsetKey() {
        // Sends a headset-hook key-down as an ordered broadcast and drains the looper so receivers
        // run. Returns true only if a speech recognition activity was started in response.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(press, null);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.intent.getAction());
    }

    @Test
    public void micStartsRecognitionInTheLanguageWithThePrompt() {
        start();
        voiceOn();
        Intent recognize = tapMic();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals("en", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Say a command", recognize.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
    }

    @Test
    public void recognizedTextIsShownAndSentEncodedToTheServer() throws Exception {
        try (RequestLog server = new RequestLog()) {
            MainActivity.ServerPrefs home = server("Home", server.address());
            home.user = "admin";
            storeServers(home);
            start();
            voiceOn();
            tapMic();
            // Only the first alternative is toasted and sent. Its spaces become "+" in the query,
            // as in form URL encoding.
            recognized("turn on the light", "turn on the lights");
            assertEquals("turn on the light", ShadowToast.getTextOfLatestToast());
            assertTrue(server.next(5000).startsWith("/objects/?script=say&text=turn+on+the+light Basic "));

            // An empty result list must send no request.
            recognized();
            assertNull(server.next(300));
        }
    }

    @Test
    public void withoutServersNothingIsSent() throws Exception {
        try (RequestLog server = new RequestLog()) {
            start();
            voiceOn();
            tapMic();
            recognized("turn on the light");
            // With no stored server there is nowhere to send the text, so the log stays empty.
            assertNull(server.next(300));
        }
    }

    @Test
    public void headsetKeyStartsRecognitionOnlyWithTheBluetoothButtonOn() {
        start();
        voiceOn();
        // The headset key is ignored until the Bluetooth button check box is turned on.
        assertEquals(false, headsetKey());
        click(R.id.checkBoxBTbutton);
        assertTrue(headsetKey());
    }
}
