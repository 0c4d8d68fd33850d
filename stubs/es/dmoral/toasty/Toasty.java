/*
 * Each kind here is a Toast with a text symbol before the message when the icon flag is set, where
 * Toasty itself shows a drawable icon in its own layout.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library, which no registry reached here serves: only the members the
 * app calls. Each kind is a plain Toast whose coloured background tells it apart; with the queue
 * off, a new one cancels the one still showing.
 */
public class Toasty {
    private static boolean allowQueue = true;
    private static Toast lastToast;

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, Color.DKGRAY, null);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, Color.rgb(0xF5, 0x7C, 0x00), withIcon ? "! " : null);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, Color.rgb(0xD5, 0x00, 0x00), withIcon ? "\u2715 " : null);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, Color.rgb(0x38, 0x8E, 0x3C), withIcon ? "\u2713 " : null);
    }

    private static Toast custom(Context context, CharSequence message, int duration, int background, String icon) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(icon == null ? message : icon + message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        toast.setView(view);
        if (!allowQueue && lastToast != null) lastToast.cancel();
        lastToast = toast;
        return toast;
    }

    public static class Config {
        private boolean queue = true;

        public static Config getInstance() {
            return new Config();
        }

        public Config allowQueue(boolean allowQueue) {
            queue = allowQueue;
            return this;
        }

        public void apply() {
            Toasty.allowQueue = queue;
        }
    }
}
