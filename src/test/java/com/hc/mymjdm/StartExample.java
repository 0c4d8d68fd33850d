/*
 * Starts MainActivity under Robolectric and lets the main looper finish its queued work. It then
 * prints the toolbar title, every visible text in the navigation host's view tree, and the titles
 * of the visible items in both navigation drawers. Nothing is asserted, so the test passes unless
 * startup or one of the lookups throws.
 */
package com.hc.mymjdm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start example: Robolectric plays the host, starts the app and prints its main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper during setup so that views posted there exist
        // before the tree is walked.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Toolbar title: \"" + activity.getSupportActionBar().getTitle() + "\"");
        printTexts(activity.findViewById(R.id.nav_host_fragment));
        printItems("Left drawer", ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu());
        printItems("Right drawer", ((NavigationView) activity.findViewById(R.id.nav_view_right)).getMenu());
    }

    /**
     * Walks the tree depth first. A view that is INVISIBLE or GONE cuts off its whole subtree, so
     * children of a hidden group are never printed even if they are visible themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("Screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Keeps the menu's own order and skips only the hidden items.
     */
    private static void printItems(String drawer, Menu menu) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) System.out.println(drawer + ": " + menu.getItem(i).getTitle());
    }
}
