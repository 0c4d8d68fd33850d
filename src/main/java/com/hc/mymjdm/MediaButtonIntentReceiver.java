/*
 * Turns media-button broadcasts into voice-recognition starts: a key-down event makes it call
 * startVoiceRecognition on the linked MainActivity when that activity's micButton and useBTbutton
 * flags are both set. setMainActivity has to be called before a press arrives for anything to
 * happen.
 */
package com.hc.mymjdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    public MediaButtonIntentReceiver() {
    }

    private MainActivity mainActivity;
    private final String DTAG = "*** RES ***";
    /**
     * Read once when the receiver is built, so later changes to MainActivity's debug setting don't
     * reach this instance.
     */
    private Boolean debug = MainActivity.getDebug();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug) Toast.makeText(context, "onReceive!", Toast.LENGTH_SHORT).show();

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        try {
            int action = event.getAction();
            // Key-up events don't match, so one press triggers recognition once.
            if (action == KeyEvent.ACTION_DOWN || action == 85) {
                if (debug) Toast.makeText(context, "BT button PRESSED DOWN!", Toast.LENGTH_SHORT).show();
                if (debug) Toast.makeText(context, mainActivity.micButton + " " + mainActivity.useBTbutton, Toast.LENGTH_SHORT).show();
                if (mainActivity.micButton && mainActivity.useBTbutton) {
                    mainActivity.startVoiceRecognition();
                }
            }
        }
        catch (Exception e) {
        }
        // Reached for every media-button intent that carries a key event, stopping an ordered
        // broadcast from reaching lower-priority receivers.
        abortBroadcast();
    }

    public void setMainActivity(MainActivity m) {
        this.mainActivity = m;
    }

    private void debugTXT(String t) {
        Log.i(DTAG, t);
    }
}
