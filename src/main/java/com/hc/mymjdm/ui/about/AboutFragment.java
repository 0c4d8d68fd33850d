/*
 * Builds the about screen inside MainActivity. Each time its view is created, it stops the
 * activity's shared timers and auto-refresh, disables both refresh buttons, sets the toolbar
 * title, and fills in the serial number, version and local IP from fields on the activity. Four
 * clickable rows open web pages or the store listing through ACTION_VIEW intents, and show a toast
 * when no app can handle them. A timer kept on the activity, not the fragment, refreshes the IP
 * every 3.5 seconds until it is stopped. On a configuration change the fragment detaches and
 * reattaches itself so its view is built again, and debugTXT copies debug messages to the log and
 * an on-screen field.
 */
package com.hc.mymjdm.ui.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hc.mymjdm.MainActivity;
import com.hc.mymjdm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

//# Фрагмент "О приложении"
public class AboutFragment extends Fragment {
    // ============= Переменные ===============================
    private ConstraintLayout soobshestvoLayout;
    private ConstraintLayout docsLayout;
    private ConstraintLayout confidencyLayout;
    private ConstraintLayout googlePlayButton;
    private TextView sn;
    private TextView version;
    private TextView ip;
    private TextView aboutVersionDebug;
    /**
     * Read once when the fragment object is constructed, so a later change to the activity's debug
     * flag does not reach a fragment that already exists.
     */
    private Boolean debug = MainActivity.getDebug();
    /**
     * Set at the start of onCreateView from getActivity(); the click listeners and the IP timer
     * all reach the activity through this field.
     */
    private MainActivity mainActivity;
  // =========================================================

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // связывание переменной до инициализации фрагмента
        mainActivity = (MainActivity) getActivity();
        // определяем, что открыт данный фрагмент
        mainActivity.currFr = "AboutFragment";
        // в разных фрагментах останавливаем разные таймеры
        // но для простоты остановим все
        mainActivity.stopTimer(mainActivity.jTimer);
        mainActivity.stopTimer(mainActivity.sTimer);
        mainActivity.stopTimer(mainActivity.fineTimer);
        mainActivity.stopTimer(mainActivity.ipTimer);
        // остановка повторов обновления страницы конкретно по данному фрагменту
        mainActivity.stopAutoRefreshPage();
        // Both refresh buttons are greyed out and disabled, since this screen has no page to
        // reload.
        mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
        mainActivity.leftRefresh.setEnabled(false);
        mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
        mainActivity.rightRefresh.setEnabled(false);
        // показ верхнего главного тулбара
        mainActivity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        mainActivity.getSupportActionBar().setTitle(getString(R.string.menu_about));

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
//------------------------------------------
        // Всё, что ниже в onCreateView, выполняется каждый раз при открытии фрагмента!
        if (debug) debugTXT(" ");
        if (debug) debugTXT("========== инициализация фрагмента " + mainActivity.currFr + " ==========");

        soobshestvoLayout = root.findViewById(R.id.soobshestvoLayout);
        soobshestvoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debug) debugTXT("Попытка перейти на страницу форума");
                try {
                    // The community row and the docs row below open the same forum topic.
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mjdm.ru/forum/viewtopic.php?f=5&t=6737"));
                    startActivity(openLink);
                } catch (ActivityNotFoundException e) {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the link, and the toast is shown in place of a crash.
                    Toast.makeText(getActivity(), "Browser is not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        docsLayout = root.findViewById(R.id.docsLayout);
        docsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debug) debugTXT("Попытка перейти на страницу с документациями (форум)");
                try {
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mjdm.ru/forum/viewtopic.php?f=5&t=6737"));
                    startActivity(openLink);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Browser is not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        confidencyLayout = root.findViewById(R.id.confidencyLayout);
        confidencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debug) debugTXT("Попытка перейти на страницу Политики конфиденциальности");
                try {
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-policy.example/policy/confidency.html"));
                    startActivity(openLink);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Browser is not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //кнопка в googlePlay
        googlePlayButton = root.findViewById(R.id.googlePlayButton);
        googlePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debug) debugTXT("Попытка перейти на страницу приложения GooglePlay");
                try {
                    // The market scheme opens the store app's page for this app's package; if no
                    // store app is installed, the catch shows a toast and nothing falls back to a
                    // browser.
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mainActivity.packageName));
                    startActivity(openLink);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Google Play not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // вывод серийного номера
        sn = root.findViewById(R.id.sn);
        // Only the first element of the activity's sn array is shown.
        sn.setText(mainActivity.sn[0]);

        // вывод версии приложения
        version = root.findViewById(R.id.version);
        // Example: versionName "1.4", versionBuild 20 and versionCode 7 give "1.4 (build 20, code
        // version 7)".
        version.setText(mainActivity.versionName + " (build " + mainActivity.versionBuild +
                ", code version " + mainActivity.versionCode + ")");

        // показ отметки debug-версии в debug-режиме
        aboutVersionDebug = root.findViewById(R.id.aboutVersionDebug);
        // This only makes the marker visible in debug mode; otherwise it keeps the visibility from
        // the layout.
        if (debug) aboutVersionDebug.setVisibility(View.VISIBLE);

        //--------- вывод локального ip-адреса аппарата -----------
        ip = root.findViewById(R.id.ip);
        // Filled at once, before the first timer tick has posted its update to the UI thread.
        ip.setText(mainActivity.getIPAddress(true));
        //------------- авто обновление (цикл) ip-адреса -----------------
        mainActivity.stopTimer(mainActivity.ipTimer);
        // The previous IP timer is stopped just above, so rebuilding the view (for example after
        // the orientation change below) does not start a second timer beside the old one.
        mainActivity.ipTimer = new Timer();
        // With delay 0 and period 3500 ms, the first tick runs at once and then every 3.5 s; at a
        // fixed rate, ticks missed during a stall are run in quick succession afterwards.
        mainActivity.ipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on the timer's own background thread, so the TextView update is
                // posted to the UI thread.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The task keeps a reference to this ip view and keeps writing to it until
                        // ipTimer is stopped, even if another screen is open.
                        ip.setText(mainActivity.getIPAddress(true));
                        if (debug) debugTXT(" " + "   <[timer]> цикл обновления ip-адреса");
                    }
                });
            }
        }, 0, 3500);
//-----------------------------------------------------------------

        return root;
    }

// метод вызывается при смене ориентации экрана
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This checks the resources' current orientation rather than newConfig; both branches only
        // log, so the rebuild below happens on every call.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (debug) debugTXT("смена ориентации на Landscape --> переинициализация фрагмента!");
        } else {
            if (debug) debugTXT("смена ориентации на Portrait --> переинициализация фрагмента!");
        }
        if (debug) debugTXT(" ");

// пересоздаем текущий фрагмент
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // With reordering switched off, the detach and attach below run exactly as written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fragmentTransaction.setReorderingAllowed(false);
        // Detaching and reattaching the same instance destroys and rebuilds its view, so
        // onCreateView runs again and reinflates the layout for the new orientation. They are two
        // transactions, carried out at once, so the fragment library does not merge them away.
        fragmentTransaction.detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
    }

// =========== отладочный вывод ===========
    private void debugTXT(String str) { // вывод в лог и в отладочное поле debugTV
        Log.i("*** ABOUT ***", str);
        String CURR_TIME;
        // A new formatter is made on each call in the device locale; a message logged at 14:05:09
        // is appended as "14:05:09 " followed by the text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        CURR_TIME = dateFormat.format(new Date());
        try {
            // debugTV lives in the activity's layout; if the activity or the view is missing, the
            // exception is swallowed by the catch below, so only the on-screen line is lost while
            // the Log call above has already run.
            final TextView debugTV = getActivity().findViewById(R.id.debugTV);
            debugTV.append("\n" + CURR_TIME  + " " + str);
        } catch (Exception ignored) {
        }
    }

}
