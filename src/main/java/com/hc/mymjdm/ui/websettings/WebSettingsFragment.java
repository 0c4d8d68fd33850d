/*
 * Edits one entry of MainActivity.servers: adding a new one, editing an existing one, or copying
 * one into a new slot, as chosen by mainActivity._do and mainActivity._id. onCreateView pauses the
 * activity's timers and navigation, copies the chosen entry into the static working object tmpSrv,
 * fills the form from it, and routes every checkbox and its labels to onClick. Each onClick
 * handler flips one field of tmpSrv and calls its set method to redraw, while text watchers copy
 * typed text into tmpSrv. onSaveServer validates the form, writes tmpSrv into the array and
 * storage, restores the drawer and navigates home. The Wi-Fi views and the permission methods are
 * static so they can be redrawn without an instance.
 */
package com.hc.mymjdm.ui.websettings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hc.mymjdm.InputFilterIntRange;
import com.hc.mymjdm.MainActivity;
import com.hc.mymjdm.R;
import com.hc.mymjdm.ui.web.WebFragment;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick serves every checkbox, label and button on the form, because the fragment registers
 * itself as their click listener.
 */
public class WebSettingsFragment extends Fragment implements View.OnClickListener {

    private MainActivity mainActivity;
    /**
     * Read once when the fragment object is built, so every debugTXT call in this instance follows
     * that value.
     */
    private Boolean debug = MainActivity.getDebug();

    private TextView authTextComment;
    private TextView webserverSettings;
    private EditText serverName;
    private TextView serverArrdessHTTP;
    private EditText serverAddress;
    private CheckBox checkBoxHTTPS;
    private TextView checkBoxHTTPSText;
    private TextView user;
    private TextView pass;
    private CheckBox checkBoxViewPort;
    private TextView checkBoxViewPortText;
    private TextView checkBoxViewPortComment;
    private CheckBox checkBoxShowZoomControls;
    private TextView checkBoxShowZoomControlsText;
    private TextView checkBoxShowZoomControlsComment;
    private CheckBox checkBox_pcUA;
    private TextView checkBox_pcUAText;
    /**
     * Static because the static setWIFI reaches it, and setWIFI is called from the static
     * permission methods.
     */
    private static CheckBox checkBoxWIFI;
    private TextView checkBoxWIFIText;
    private EditText wifiList;

    /**
     * Shown or hidden by setWIFI to match tmpSrv.wifi.
     */
    public static ConstraintLayout wifiSettingsLayout;

    private CheckBox checkBox_showWIFIToast;
    private TextView checkBox_showWIFIToastText;
    private CheckBox checkBox_WIFIsound;
    private TextView checkBox_WIFIsoundText;
    private CheckBox checkBox_WIFIvibro;
    private TextView checkBox_WIFIvibroText;

    private TextView altArrdessHTTP;
    private EditText altAddress;
    private CheckBox checkBoxHTTPSalt;
    private TextView checkBoxHTTPSaltText;

    private EditText serverTimer;
    private CheckBox checkBoxTimer;
    private TextView checkBoxTimerText;
    private TextView checkBoxTimerComment;
    /**
     * Overlay made visible by setTimer while tmpSrv.timer is below 10, and hidden otherwise.
     */
    private static View checkBoxTimerDisabler;
    private CheckBox checkBoxSwipe;
    private TextView checkBoxSwipeText;
    private TextView checkBoxSwipeComment;

    /**
     * authTextComment's starting text colour, restored when the user or pass field loses focus.
     */
    private Integer defColor;

    private ConstraintLayout wsLayout;

    private Button buttonOK;

    /**
     * Lets the layout listener react only when the keyboard goes from shown to hidden, not on
     * every layout pass.
     */
    private boolean isKeyboardShowing = false;
    /**
     * Operation copied from mainActivity._do. The branches handle "add", "edit" and "copy", and an
     * empty string skips them all.
     */
    private String _do;
    /**
     * Index of the entry being worked on. For copy it is moved to servers.length, the slot the new
     * entry will take.
     */
    private int _id;
    /**
     * Working copy of the entry. Every change lands here first, and only onSaveServer puts it into
     * mainActivity.servers. It is static so the static setWIFI can read it.
     */
    private static MainActivity.ServerPrefs tmpSrv;

    /**
     * Set when the Wi-Fi checkbox is toggled, and passed to stopWIFIscan on save.
     */
    private Boolean wifiChanged = false;

    /**
     * These permission-panel views are static so the static permissionWIFI_OK and
     * permissionWIFI_FAIL can reach them, including from the fineTimer poll.
     */
    public static ConstraintLayout wifiLayout;
    public static Button permissionWIFIButton;
    public static ConstraintLayout wifiPermissionsLayout;
    public static TextView wifiPermissionOK;
    public static TextView wifiPermissionFAIL;
    /**
     * Note made visible only on API level 29 and above.
     */
    private TextView AndroidQnote;

    /**
     * Builds the form. The order of steps matters: the working copy is chosen and the fields are
     * filled before any text watcher is attached. Because of that, the initial setText calls don't
     * fire the watchers or set changedCriticalParameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_websettings, container, false);
        mainActivity = (MainActivity) getActivity();
        // Records which fragment is on screen in the activity's shared field.
        mainActivity.currFr = "WebSettingsFragment";
        if (debug) debugTXT(" ");
        if (debug) debugTXT("========== инициализация фрагмента " + mainActivity.currFr + " ==========");

        // All four activity timers and page auto-refresh are stopped while the form is open.
        // onSaveServer later schedules autoWIFIscan again.
        mainActivity.stopTimer(mainActivity.jTimer);
        mainActivity.stopTimer(mainActivity.sTimer);
        mainActivity.stopTimer(mainActivity.fineTimer);
        mainActivity.stopTimer(mainActivity.ipTimer);
        mainActivity.stopAutoRefreshPage();
        // Only the value 0 is changed, to 2; any other value of sphinxISwork is left as it is.
        if (mainActivity.sphinxISwork == 0) {
            mainActivity.sphinxISwork = 2;
            if (debug) debugTXT("SPHINX предотвращение старта listening... (sphinxISwork=2)");
        }

        // The refresh buttons are disabled and greyed out for as long as the form is shown.
        mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
        mainActivity.leftRefresh.setEnabled(false);
        mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
        mainActivity.rightRefresh.setEnabled(false);

        // Both drawer items are disabled here and enabled again at the end of onSaveServer.
        mainActivity.drawerItem_EnableDisable("LEFT", "nav_servers", false);
        mainActivity.drawerItem_EnableDisable("RIGHT", "nav_addserverRight", false);

        mainActivity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

        wsLayout = view.findViewById(R.id.wsLayout);
        webserverSettings = view.findViewById(R.id.webserverSettings);
        serverName = view.findViewById(R.id.serverName);
        serverArrdessHTTP = view.findViewById(R.id.webserverArrdessHTTP);
        serverAddress = view.findViewById(R.id.webaddress);

        checkBoxHTTPS = view.findViewById(R.id.checkBoxHTTPS);
        checkBoxHTTPSText = view.findViewById(R.id.checkBoxHTTPSText);

        user = view.findViewById(R.id.user);
        pass = view.findViewById(R.id.pass);

        checkBoxViewPort = view.findViewById(R.id.checkBoxViewPort);
        checkBoxViewPortText = view.findViewById(R.id.checkBoxViewPortText);
        checkBoxViewPortComment = view.findViewById(R.id.checkBoxViewPortComment);

        checkBoxShowZoomControls = view.findViewById(R.id.checkBoxShowZoomControls);
        checkBoxShowZoomControlsText = view.findViewById(R.id.checkBoxShowZoomControlsText);
        checkBoxShowZoomControlsComment = view.findViewById(R.id.checkBoxShowZoomControlsComment);

        checkBox_pcUA = view.findViewById(R.id.checkBox_pcUA);
        checkBox_pcUAText = view.findViewById(R.id.checkBox_pcUAText);

        serverTimer = view.findViewById(R.id.serverTimer);
        checkBoxTimer = view.findViewById(R.id.checkBoxTimer);
        checkBoxTimerText = view.findViewById(R.id.checkBoxTimerText);
        checkBoxTimerComment = view.findViewById(R.id.checkBoxTimerComment);
        checkBoxTimerDisabler = view.findViewById(R.id.timerIndicatorDisabler);

        checkBoxSwipe = view.findViewById(R.id.checkBoxSwipe);
        checkBoxSwipeText = view.findViewById(R.id.checkBoxSwipeText);
        checkBoxSwipeComment = view.findViewById(R.id.checkBoxSwipeComment);

        checkBoxWIFI = view.findViewById(R.id.checkBoxWIFIenable);
        checkBoxWIFIText = view.findViewById(R.id.checkBoxWIFIenableText);
        wifiLayout = view.findViewById(R.id.wifiLayout);
        wifiSettingsLayout = view.findViewById(R.id.wifiSettingsLayout);
        wifiPermissionsLayout = view.findViewById(R.id.wifiPermissionsLayout);
        wifiPermissionOK = view.findViewById(R.id.wifiPermissionOK);
        wifiPermissionFAIL = view.findViewById(R.id.wifiPermissionFAIL);
        permissionWIFIButton = view.findViewById(R.id.permissionWIFIButton);
        AndroidQnote = view.findViewById(R.id.AndroidQnote);

        wifiList = view.findViewById(R.id.listSSIDs);
        checkBox_showWIFIToast = view.findViewById(R.id.checkBox_showWIFIToast);
        checkBox_showWIFIToastText = view.findViewById(R.id.checkBox_showWIFIToastText);
        checkBox_WIFIsound = view.findViewById(R.id.checkBox_WIFIsound);
        checkBox_WIFIsoundText = view.findViewById(R.id.checkBox_WIFIsoundText);
        checkBox_WIFIvibro = view.findViewById(R.id.checkBox_WIFIvibro);
        checkBox_WIFIvibroText = view.findViewById(R.id.checkBox_WIFIvibroText);

        altArrdessHTTP = view.findViewById(R.id.altArrdessHTTP);
        altAddress = view.findViewById(R.id.altAddress);
        checkBoxHTTPSalt = view.findViewById(R.id.checkBoxHTTPSalt);
        checkBoxHTTPSaltText = view.findViewById(R.id.checkBoxHTTPSaltText);

        buttonOK = view.findViewById(R.id.buttonOK);

        _do = mainActivity._do;
        _id = mainActivity._id;

        // Starts from ServerPrefs defaults. For "add", and for an empty or unknown _do, the form
        // shows those defaults.
        tmpSrv = new MainActivity.ServerPrefs(); // создаём временный объект для работы

        // With an empty _do none of the three branches runs, and the title and button text stay as
        // the layout sets them.
        if (_do.length()>0) { // у нас настройка сервера (добавление/редактирование/копирование)
            if (debug) debugTXT("Что следует сделать?");
            if (_do.equals("add")) { // добавляем новый сервер
                // если последний объект в массиве объектов servers[] = <open URL> - то надо удалить его
                if ((mainActivity.servers.length>0)&&(mainActivity.servers[mainActivity.servers.length-1].name.equals("<open URL>"))) {
                    mainActivity.servers = Arrays.copyOf(mainActivity.servers, mainActivity.servers.length-1);
                    _id--;
                    // The WebFragment.w array is replaced by an empty one.
                    WebFragment.w = new WebFragment.W[0];
                    mainActivity.currServer = _id-1;
                    if (debug) debugTXT(" - обнаружен <open URL>, убиваем этот объект");
                }

                mainActivity.getSupportActionBar().setTitle(getString(R.string.menu_addserver)); // нарисуем новый заголовок
                webserverSettings.setText(getString(R.string.serverSettings) + " (" + getString(R.string.new_entry) + ")" + ((debug) ? " servers[" + _id + "]" : "")); // заголовок
                mainActivity.drawerItem_Check_unCheck("RIGHT", "nav_addserverRight", true);
                buttonOK.setText(getString(R.string.create));
                if (debug) debugTXT(" - \"" + _do + "\" -> создать новую пустую запись servers["+_id+"]");
            }
            if (_do.equals("edit")) { // редактируем выбранный сервер
                mainActivity.getSupportActionBar().setTitle(getString(R.string.menu_editserver)); // нарисуем новый заголовок
                webserverSettings.setText(getString(R.string.serverSettings) + ((debug) ? " servers[" + _id + "]" : "")); // заголовок
                if (debug) debugTXT(" - отредактировать запись servers["+_id+"]");
                // Edits go to a copy, so the stored entry stays unchanged until onSaveServer
                // replaces it.
                mainActivity.servers[_id].copy(tmpSrv);
                if (debug) debugTXT(" - объект servers["+_id+"] скопирован во временный объект -> tmpSrv , tmpSrv.timer="+tmpSrv.timer);
            }
            if (_do.equals("copy")) { // это добавление с копированием из ячейки с индексом _id
                // The source entry is read at _id, before an <open URL> entry is dropped and
                // before _id is repointed to the new slot.
                mainActivity.servers[_id].copy(tmpSrv);
                // если последний объект в массиве объектов servers[] = <open URL> - то надо удалить его
                if ((mainActivity.servers.length>0)&&(mainActivity.servers[mainActivity.servers.length-1].name.equals("<open URL>"))) {
                    // Unlike "add", _id isn't decremented here, because it is overwritten with the
                    // new array length a few lines below.
                    mainActivity.servers = Arrays.copyOf(mainActivity.servers, mainActivity.servers.length-1);
                    WebFragment.w = new WebFragment.W[0];
                    mainActivity.currServer = _id-1;
                    if (debug) debugTXT(" - обнаружен <open URL>, убиваем этот объект");
                }
                mainActivity.getSupportActionBar().setTitle(getString(R.string.menu_addcopy)); // нарисуем новый заголовок
                if (debug) debugTXT(" - новый через копирование servers["+_id+"]");
                if (debug) debugTXT(" - объект servers["+_id+"] скопирован во временный объект для работы -> tmpSrv");
                // For example, if four entries are trimmed to three, _id becomes 3, one past the
                // last index. onSaveServer grows the array to _id+1 to hold it.
                _id = mainActivity.servers.length; // запомним переменную — размер массива|индекс последней ячейки, куда будем добавлять
                webserverSettings.setText(getString(R.string.serverSettings) + ((debug) ? " servers[" + _id + "]" : "")); // заголовок
                // The suffix makes the copy's name differ from its source, so the duplicate-name
                // check in onSaveServer doesn't reject it straight away.
                tmpSrv.name = tmpSrv.name + " " + getString(R.string.copy);
            }
        }

        serverName.setText(tmpSrv.name);
        serverAddress.setText(tmpSrv.address);
        wifiList.setText(tmpSrv.wifiList);
        altAddress.setText(tmpSrv.altAddress);

        // The note is hidden unless the device runs API level 29 or higher.
        if (Build.VERSION.SDK_INT >= 29) AndroidQnote.setVisibility(View.VISIBLE);

        checkBoxHTTPS.setOnClickListener(this);
        checkBoxHTTPSText.setOnClickListener(this);
        checkBoxViewPort.setOnClickListener(this);
        checkBoxViewPortText.setOnClickListener(this);
        checkBoxViewPortComment.setOnClickListener(this);
        checkBoxShowZoomControls.setOnClickListener(this);
        checkBoxShowZoomControlsText.setOnClickListener(this);
        checkBoxShowZoomControlsComment.setOnClickListener(this);
        checkBox_pcUA.setOnClickListener(this);
        checkBox_pcUAText.setOnClickListener(this);

        // Only a period of 10 or more is shown. Otherwise the field stays empty, which the watcher
        // and onSaveServer both read as -1.
        if (tmpSrv.timer>9) serverTimer.setText(String.valueOf(tmpSrv.timer));
        // The same InputFilterIntRange object is both the input filter and the focus listener,
        // keeping typed values within 0..99999.
        InputFilterIntRange in = new InputFilterIntRange(0, 99999); // InputFilter - задаем диапазон допустимых значений на ввод, устанавливаем и прицепляем к полю
        serverTimer.setFilters(new InputFilter[]{in});
        serverTimer.setOnFocusChangeListener(in);
        serverTimer.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is parsed as "-1", and anything below 10 is stored as -1. For
                // example, "7" becomes -1 while "30" stays 30.
                tmpSrv.timer = Integer.valueOf((serverTimer.getText().toString().length()<1)?"-1":serverTimer.getText().toString());
                if (tmpSrv.timer<10) tmpSrv.timer=-1;
                // Redraws the timer checkbox so it greys out or becomes usable as the period
                // crosses 10.
                setTimer();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        } );
        checkBoxTimer.setOnClickListener(this);
        checkBoxTimerText.setOnClickListener(this);
        checkBoxTimerComment.setOnClickListener(this);

        checkBoxSwipe.setOnClickListener(this);
        checkBoxSwipeText.setOnClickListener(this);
        checkBoxSwipeComment.setOnClickListener(this);

        checkBoxWIFI.setOnClickListener(this);
        checkBoxWIFIText.setOnClickListener(this);
        checkBox_showWIFIToast.setOnClickListener(this);
        checkBox_showWIFIToastText.setOnClickListener(this);
        checkBox_WIFIsound.setOnClickListener(this);
        checkBox_WIFIsoundText.setOnClickListener(this);
        checkBox_WIFIvibro.setOnClickListener(this);
        checkBox_WIFIvibroText.setOnClickListener(this);
        permissionWIFIButton.setOnClickListener(this);

        checkBoxHTTPSalt.setOnClickListener(this);
        checkBoxHTTPSaltText.setOnClickListener(this);

        buttonOK.setOnClickListener(this);

        // OK is enabled only when both name and address are non-empty. The name and address
        // watchers apply the same rule as the user types.
        if ((tmpSrv.name.length()>=1)&&(tmpSrv.address.length()>=1)) buttonOK.setEnabled(true);
                                                                else buttonOK.setEnabled(false);

        // Each set method draws its checkbox from tmpSrv. setViewPort also enables or dims the
        // zoom row, and setWIFI shows or hides the Wi-Fi settings block.
        setHTTPS();
        setViewPort();
        setZoomControls();
        set_pcUA();
        setSwipe();
        setTimer();
        user.setText(tmpSrv.user);
        pass.setText(tmpSrv.pass);
        setWIFI();
        setWIFIToast();
        setWIFIsound();
        setWIFIvibro();
        setHTTPSalt();

        // Runtime location permission applies from API 23. Below that, permission is granted at
        // install time, so the Wi-Fi block is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // начиная с Marshmallow 6.0
            if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When permission is missing, the fail panel is shown and a poll starts
                // immediately and repeats every 2000 ms. When a poll finds the permission granted,
                // it switches to the OK panel and stops its own timer.
                permissionWIFI_FAIL();
                // запускаем постоянное наблюдение за статусом разрешений на доступ к ACCESS_FINE_LOCATION
                mainActivity.stopTimer(mainActivity.fineTimer);
                mainActivity.fineTimer = new Timer();
                mainActivity.fineTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's thread, so the permission check and the
                        // view changes are posted to the UI thread.
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() { // проверка выполняется в потоке UI
                                if( mainActivity.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION )==PackageManager.PERMISSION_GRANTED) {
                                    permissionWIFI_OK();
                                    mainActivity.stopTimer(mainActivity.fineTimer);
                                }
                            }
                        } );
                        if (debug) debugTXT(" <[fineTimer]> цикл проверки прав wifi...");
                    }
                }, 0, 2000); // каждые 2 секунды
            } else {
                permissionWIFI_OK();
            }
        } else {
            wifiPermissionsLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.VISIBLE);
        }

        // Detects the soft keyboard by comparing the visible frame with the root view height. For
        // example, with a root height of 2000 and r.bottom of 1200, the gap of 800 is above 300
        // (15%), so the keyboard counts as shown. With r.bottom at 1950 the gap is 50, so it
        // counts as hidden.
        wsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        wsLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = wsLayout.getRootView().getHeight();
                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;
                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                            if (!isKeyboardShowing) {
                                isKeyboardShowing = true;
                            }
                        } else {
                            // keyboard is closed
                            if (isKeyboardShowing) {
                                isKeyboardShowing = false;
                                // Full screen is restored only on the shown-to-hidden change, and
                                // only when the activity is in immersive mode.
                                if (mainActivity.immersive) mainActivity.enableFullScreen();
                            }
                        }
                    }
                });

        // Keeps tmpSrv.name current, updates the OK button state and marks the change as critical
        // for the activity.
        serverName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmpSrv.name = serverName.getText().toString();
                if ((tmpSrv.name.length()>=1)&&(tmpSrv.address.length()>=1)) buttonOK.setEnabled(true);
                                                                        else buttonOK.setEnabled(false);
                mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        } );

        // Does the same as the name watcher, but for the address.
        serverAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmpSrv.address = serverAddress.getText().toString();
                if ((tmpSrv.name.length()>=1)&&(tmpSrv.address.length()>=1)) buttonOK.setEnabled(true);
                else buttonOK.setEnabled(false);
                mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        } );

        // Unlike name and address, changing the alternate address doesn't set
        // changedCriticalParameter.
        altAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmpSrv.altAddress = altAddress.getText().toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        } );

        authTextComment = view.findViewById(R.id.authTextComment);
        // Taken before any focus change, so it holds the layout's original colour.
        defColor = authTextComment.getCurrentTextColor(); // сохраним стандартный цвет записи
        // The auth comment is highlighted in the accent colour while either the user or the pass
        // field has focus.
        user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    authTextComment.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                } else {
                    authTextComment.setTextColor(defColor);
                }
            }
        });
        pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    authTextComment.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                } else {
                    authTextComment.setTextColor(defColor);
                }
            }
        });
        // Stores the plain user text in tmpSrv. It is Base64-encoded only in onSaveServer.
        user.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmpSrv.user = user.getText().toString();
                mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        } );

        // Stores the plain password text in tmpSrv, and it is likewise encoded only on save.
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmpSrv.pass = pass.getText().toString();
                mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        } );

        return view;
    }

    /**
     * Uses the static views from the most recent onCreateView. It shows the failure text and the
     * request button, hides the Wi-Fi options, and first syncs the Wi-Fi checkbox through setWIFI.
     */
    public static void permissionWIFI_FAIL() {
        setWIFI();
        wifiPermissionsLayout.setVisibility(View.VISIBLE);
        wifiPermissionOK.setVisibility(View.GONE);
        wifiPermissionFAIL.setVisibility(View.VISIBLE);
        permissionWIFIButton.setVisibility(View.VISIBLE);
        wifiLayout.setVisibility(View.GONE);
    }

    /**
     * Mirror of permissionWIFI_FAIL. It shows the OK text and the Wi-Fi options and hides the
     * request button.
     */
    public static void permissionWIFI_OK() {
        setWIFI();
        wifiPermissionsLayout.setVisibility(View.VISIBLE);
        wifiPermissionOK.setVisibility(View.VISIBLE);
        wifiPermissionFAIL.setVisibility(View.GONE);
        permissionWIFIButton.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each checkbox shares its handler with its text and, where present, its comment label, so
     * tapping a label toggles the setting as well.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkBoxHTTPS:
            case R.id.checkBoxHTTPSText: onClickHTTPS(); break;
            case R.id.checkBoxViewPort:
            case R.id.checkBoxViewPortComment:
            case R.id.checkBoxViewPortText: onClickViewPort(); break;
            case R.id.checkBoxShowZoomControls:
            case R.id.checkBoxShowZoomControlsComment:
            case R.id.checkBoxShowZoomControlsText: onClickZoomControls(); break;
            case R.id.checkBox_pcUA:
            case R.id.checkBox_pcUAText: onClick_pcUA(); break;
            case R.id.checkBoxTimer:
            case R.id.checkBoxTimerComment:
            case R.id.checkBoxTimerText: onClickServerTimer(); break;
            case R.id.checkBoxSwipe:
            case R.id.checkBoxSwipeComment:
            case R.id.checkBoxSwipeText: onClickSwipeRefresh(); break;
            case R.id.checkBoxWIFIenable:
            case R.id.checkBoxWIFIenableText: onClickWIFI(); break;
            case R.id.checkBox_showWIFIToast:
            case R.id.checkBox_showWIFIToastText: onClickWIFIToast(); break;
            case R.id.checkBox_WIFIsound:
            case R.id.checkBox_WIFIsoundText: onClickWIFIsound(); break;
            case R.id.checkBox_WIFIvibro:
            case R.id.checkBox_WIFIvibroText: onClickWIFIvibro(); break;
            // The system answers this request through the fragment's permission-result callback
            // with request code 87. The fineTimer poll also notices the grant on its own.
            case R.id.permissionWIFIButton: requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 87);
                                            mainActivity.permissionsRequest=true;
                                            break;
            case R.id.checkBoxHTTPSalt:
            case R.id.checkBoxHTTPSaltText: onClickHTTPSalt(); break;

            case R.id.buttonOK: onSaveServer(); break;
        }
    }

    /**
     * All the onClick handlers follow the same pattern: flip a field of tmpSrv, then call the
     * matching set method to bring the view in line.
     */
    private void onClickHTTPS() {
        tmpSrv.https = !tmpSrv.https; // изменим тумблер
        if (debug) debugTXT("чекбокс https = '" + tmpSrv.https + "'");
        setHTTPS(); // настроим
    }

    private void setHTTPS() {
        checkBoxHTTPS.setChecked(tmpSrv.https);
        if (tmpSrv.https) {serverArrdessHTTP.setText("https://");}
                              else  {serverArrdessHTTP.setText("http://");}
    }

    private void onClickHTTPSalt() {
        tmpSrv.altHttps = !tmpSrv.altHttps; // изменим тумблер
        if (debug) debugTXT("чекбокс альт.https = '" + tmpSrv.altHttps + "'");
        setHTTPSalt(); // настроим
    }

    private void setHTTPSalt() {
        checkBoxHTTPSalt.setChecked(tmpSrv.altHttps);
        if (tmpSrv.altHttps) {altArrdessHTTP.setText("https://");}
                             else  {altArrdessHTTP.setText("http://");}
    }

    /**
     * A viewport change is marked as critical for the activity.
     */
    private void onClickViewPort() {
        tmpSrv.wide = !tmpSrv.wide; // изменим тумблер
        mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
        if (debug) debugTXT("чекбокс useWideViewPort = " + tmpSrv.wide+" | changedCriticalParameter="+mainActivity.changedCriticalParameter);
        setViewPort(); // настроим
    }

    /**
     * The zoom row is usable only when wide is on, and dims to 0.4 alpha otherwise. tmpSrv.zoom
     * keeps its value either way.
     */
    private void setViewPort() {
        checkBoxViewPort.setChecked(tmpSrv.wide);
        if (tmpSrv.wide) { // зум-контролы доступны
            checkBoxShowZoomControls.setEnabled(true);
            checkBoxShowZoomControlsText.setEnabled(true);
            checkBoxShowZoomControlsComment.setEnabled(true);
            checkBoxShowZoomControlsText.setAlpha(1f);
            checkBoxShowZoomControlsComment.setAlpha(1f);
        } else { // зум-контролы недоступны
            checkBoxShowZoomControls.setEnabled(false);
            checkBoxShowZoomControlsText.setEnabled(false);
            checkBoxShowZoomControlsComment.setEnabled(false);
            checkBoxShowZoomControlsText.setAlpha(0.4f);
            checkBoxShowZoomControlsComment.setAlpha(0.4f);
        }
    }

    /**
     * A zoom change, unlike viewport and user agent, is not marked as critical.
     */
    private void onClickZoomControls() {
        tmpSrv.zoom = !tmpSrv.zoom; // изменим тумблер
        if (debug) debugTXT("чекбокс showZoomControls = " + tmpSrv.zoom);
        setZoomControls(); // настроим
    }

    private void setZoomControls() {
        checkBoxShowZoomControls.setChecked(tmpSrv.zoom);
    }

    /**
     * A change to the pcUA flag is marked as critical.
     */
    private void onClick_pcUA() {
        tmpSrv.pcUA = !tmpSrv.pcUA; // изменим тумблер
        mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
        if (debug) debugTXT("чекбокс pcUA = " + tmpSrv.pcUA+" | changedCriticalParameter="+mainActivity.changedCriticalParameter);
        set_pcUA(); // настроим
    }

    /**
     * настройка значения чекбокса
     */
    private void set_pcUA() {
        checkBox_pcUA.setChecked(tmpSrv.pcUA);
    }

    /**
     * A swipe-refresh change is marked as critical.
     */
    private void onClickSwipeRefresh() {
        tmpSrv.swipe = !tmpSrv.swipe; // изменим тумблер
        mainActivity.changedCriticalParameter = true; // тумблер "важное изменение настроект"
        if (debug) debugTXT("чекбокс swipeRefresh = " + tmpSrv.swipe);
        setSwipe(); // настроим
    }

    private void setSwipe() {
        checkBoxSwipe.setChecked(tmpSrv.swipe);
    }

    /**
     * таймер
     */
    private void onClickServerTimer() {
        // The showTimer flag can be toggled even when no period is set; setTimer only changes how
        // the row looks.
        tmpSrv.showTimer = !tmpSrv.showTimer; // изменим тумблер
        if (debug) debugTXT("чекбокс showTimer = " + tmpSrv.showTimer);
        setTimer(); // настроим
    }

    /**
     * Draws the checkbox from showTimer and chooses between a dimmed look (timer below 10,
     * including -1) and a normal one.
     */
    private void setTimer() {
        checkBoxTimer.setChecked(tmpSrv.showTimer);
        if (tmpSrv.timer<10) { // если таймер не установлен либо установлено значение меньше 10: таймер на этой странице не работает
            checkBoxTimerDisabler.setVisibility(View.VISIBLE); // запретитель включения таймера
            checkBoxTimer.setAlpha(0.3f);
            checkBoxTimerText.setAlpha(0.3f);
            checkBoxTimerComment.setAlpha(0.3f);
        } else {
            checkBoxTimer.setAlpha(1f);
            checkBoxTimerText.setAlpha(1f);
            checkBoxTimerComment.setAlpha(1f);
            checkBoxTimerDisabler.setVisibility(View.GONE); // убираем запретитель включения таймера
        }
    }

    /**
     * настройка чекбокса wifi включил / выключил
     */
    private void onClickWIFI() {
        // Sets wifiChanged so onSaveServer passes true to stopWIFIscan.
        tmpSrv.wifi = !tmpSrv.wifi;
        wifiChanged = true;
        if (debug) debugTXT("чекбокс WiFi = " + tmpSrv.wifi);
        setWIFI();
    }

    /**
     * Static so the permission methods can call it. It shows the Wi-Fi settings block only while
     * tmpSrv.wifi is true.
     */
    private static void setWIFI() {
        checkBoxWIFI.setChecked(tmpSrv.wifi);
        if (tmpSrv.wifi)  wifiSettingsLayout.setVisibility( View.VISIBLE );
        else {
            wifiSettingsLayout.setVisibility( View.GONE );
        }
    }

    /**
     * настройка чекбокса wifi toast вкл. / выкл.
     */
    private void onClickWIFIToast() {
        tmpSrv.wifiToast = !tmpSrv.wifiToast;
        if (debug) debugTXT("чекбокс WiFi toast = " + tmpSrv.wifiToast);
        setWIFIToast();
    }

    private void setWIFIToast() {
        checkBox_showWIFIToast.setChecked(tmpSrv.wifiToast);
    }

    /**
     * настройка чекбокса wifi sound вкл. / выкл.
     */
    private void onClickWIFIsound() {
        // When the option is turned on, R.raw.notes plays once as a sample.
        tmpSrv.wifiSound = !tmpSrv.wifiSound;
        if (tmpSrv.wifiSound) MainActivity.playSound(getActivity(), R.raw.notes);
        if (debug) debugTXT("чекбокс WiFi sound = " + tmpSrv.wifiSound);
        setWIFIsound();
    }

    private void setWIFIsound() {
        checkBox_WIFIsound.setChecked(tmpSrv.wifiSound);
    }

    /**
     * настройка чекбокса wifi vibro вкл. / выкл.
     */
    private void onClickWIFIvibro() {
        // When the option is turned on, vibrO is called with 50 as a sample.
        tmpSrv.wifiVibro = !tmpSrv.wifiVibro;
        if (tmpSrv.wifiVibro) MainActivity.vibrO(getActivity(), 50);
        if (debug) debugTXT("чекбокс WiFi vibro = " + tmpSrv.wifiVibro);
        setWIFIvibro();
    }

    private void setWIFIvibro() {
        checkBox_WIFIvibro.setChecked(tmpSrv.wifiVibro);
    }

    /**
     * сохранить сервер
     */
    public void onSaveServer() {

        // The fields are read again here rather than relying only on the watchers. The SSID list
        // has no watcher, so it is read only here.
        tmpSrv.name = serverName.getText().toString();
        tmpSrv.address = serverAddress.getText().toString();
        tmpSrv.wifiList = wifiList.getText().toString();
        tmpSrv.altAddress = altAddress.getText().toString();

        // An empty SSID list turns Wi-Fi matching off for this entry.
        if (tmpSrv.wifiList.length()==0) {
            tmpSrv.wifi = false;
        }

        // проверка на совпадение имён
        boolean coincidence = false; // переменная признака совпадения имён
        // Any entry with an equal name sets the flag. During "edit", a match at the entry's own
        // index sets it back to false, so renaming nothing doesn't block the save.
        for (int idx = 0; idx < mainActivity.servers.length; idx++ ) {
             if (mainActivity.servers[idx].name.equals(tmpSrv.name)) {
                 // если _do = "edit" то при совпадении имён проверим на совпадение не с самим собой,
                 // иначе это ложняк, т.к. редактировать можно и просто другие параметры имени,
                 // а не его самого - значит пропустим совпадение с самим собой, а только с другими
                 if ((mainActivity._do.equals("edit") && (idx == _id))) {coincidence = false;} else {coincidence = true;}
             }
        }
        // Returning here leaves the form open with nothing written.
        if (coincidence) {Toasty.warning(getContext(), getString(R.string.settings_serverNameAllreadyUsed), Toast.LENGTH_SHORT, false).show();
                          return;} // останавливаем обработку оработчика onClick

        // An SSID shared with another Wi-Fi-enabled entry only produces a warning; the save still
        // goes ahead. The list is split on commas with optional spaces, so "home, office,lab"
        // becomes home, office and lab, and the names are compared exactly.
        if (tmpSrv.wifi) {
            // проверка на совпадение wifi сетей с другими серверами
            String[] tmpssids = tmpSrv.wifiList.split(",[ ]*");
            String coinWIFI = "";
            String server = "";
            for (int i = 0; i < mainActivity.servers.length; i++) {
                // Entries with Wi-Fi off are skipped, and so is the slot at _id. The first match
                // found stops all three loops.
                if ((mainActivity.servers[i].wifi)&&(_id!=i)) {
                    String[] wi = mainActivity.servers[i].wifiList.split(",[ ]*"); // разбиваем одну запись mainActivity.servers[x].wifiList в массив всех этих имён
                    for (int x = 0; x < wi.length; x++) {
                        for (int y = 0; y < tmpssids.length; y++) {
                            if (wi[x].equals(tmpssids[y])) {
                                coinWIFI = tmpssids[y]; // нашли совпадение сохраним его
                                server = mainActivity.servers[i].name; // сохраняем имя сервера, на котором обнаружено совпадение
                                break;
                            }
                        }
                        if (coinWIFI.length()>0) break;
                    }
                }
                if (coinWIFI.length()>0) break;
            }
            if (coinWIFI.length()>0) {
                Toasty.warning(getContext(), "\""+coinWIFI+"\"\n"+getString(R.string.wifiSSIDsAllreadyUsed)+"\n(\""+server+"\")", Toast.LENGTH_LONG, false).show();
            }
        }

        // таймер
        tmpSrv.timer = Integer.valueOf((serverTimer.getText().toString().length()<1)?"-1":serverTimer.getText().toString());
        if (tmpSrv.timer<10) tmpSrv.timer=-1;

        // запишем значения авторизации
        tmpSrv.user = user.getText().toString();
        tmpSrv.pass = pass.getText().toString();

        // кодируем
        byte[] dataU = tmpSrv.user.getBytes();
        byte[] dataP = tmpSrv.pass.getBytes();
        // The credentials are Base64-encoded with DEFAULT flags, which end the output with a
        // newline. For example, "ab" becomes "YWI=\n" (a Base64 string followed by a newline).
        byte[] base64U = Base64.encode(dataU, Base64.DEFAULT);
        byte[] base64P = Base64.encode(dataP, Base64.DEFAULT);
        tmpSrv.user = new String(base64U);
        tmpSrv.pass = new String(base64P);

        // For add and copy the array grows to _id+1 elements and tmpSrv fills the last slot. For
        // example, with three entries and _id 3 the array becomes length 4, with the new entry at
        // index 3.
        if (mainActivity._do.equals("add") || mainActivity._do.equals("copy")) {
            mainActivity.servers = Arrays.copyOf(mainActivity.servers, _id+1);  // добавим размер массива servers[] на один элемент
            mainActivity.servers[_id] = tmpSrv; // записываем всю настройку в объект servers[n]
            if (debug) debugTXT(" - длина массива servers[] теперь = "+mainActivity.servers.length+" элементов");
        }
        // For edit the slot is replaced, and the WebFragment page for that index gets a home URI
        // rebuilt from the saved entry.
        if (mainActivity._do.equals("edit")) {
            mainActivity.servers[_id] = tmpSrv; // записываем всю настройку в объект servers[i]
            WebFragment.w[_id].homeURI = mainActivity.serverHome(mainActivity.servers[_id]);
        }
        // The entry is stored under the key "sID=" plus its index, with the credentials encoded at
        // this point, and then saveData runs.
        MainActivity.saveObjectToSharedPreference(getContext(),"myMjDM_SERVER_PREFS", "sID="+_id, mainActivity.servers[_id]);
        mainActivity.saveData();
        if (debug) debugTXT(" - конфигурирование server["+_id+"] выполнено, данные сохранены в хранилище, timer="+mainActivity.servers[_id].timer);

        // servers[_id] is the tmpSrv object itself, so this puts the plain credentials back in
        // memory for the next time the form opens, after the encoded copy has been stored.
        mainActivity.servers[_id].user = user.getText().toString();  // впишем обратно считанные незакодированные авторизационные данные,
        mainActivity.servers[_id].pass = pass.getText().toString(); // чтобы нормально они отображались после возврата к настройке сервера

        // Enables the drawer items disabled in onCreateView and unchecks the add item.
        mainActivity.drawerItem_EnableDisable("LEFT", "nav_servers", true);
        mainActivity.drawerItem_EnableDisable("RIGHT", "nav_addserverRight", true);

        mainActivity.drawerItem_Check_unCheck("RIGHT", "nav_addserverRight", false);
        // A newly added or copied entry becomes the activity's current server. An edit leaves
        // currServer unchanged.
        if (mainActivity._do.equals("add") || mainActivity._do.equals("copy")) {
            mainActivity._id = _id;
            mainActivity.currServer = _id;
        }
        mainActivity.inflateServersList_in_rightMenu();

        // Scanning is stopped now, with the flag telling whether the Wi-Fi setting was toggled on
        // this form.
        if (wifiChanged) mainActivity.stopWIFIscan(true);
                   else  mainActivity.stopWIFIscan(false);
        // Scanning restarts after 3 s and keeps following the network, as it does from start.
        new Handler().postDelayed(new Runnable() {
            public void run() { // перезапустим поиск через три секунды, подхватим данные, если возможно подключиться к нужным сетям
                mainActivity.autoWIFIscan(true);
            }
        }, 3000);

        // Clearing _do makes the next opening of the form skip all three branches unless the
        // caller sets a new operation.
        mainActivity._do = ""; // операция с настройкой сервера завершена
        if (debug) debugTXT(" - уход на открытие страницы, _id=" + mainActivity._id + ", currServer=" + mainActivity.currServer);
        mainActivity.navigate(R.id.nav_home); // the form leaves the back stack

    }

    /**
     * Writes the message to logcat and appends a time-stamped line to the activity's debug view.
     * Any exception, for example from a detached fragment or a missing debugTV, is caught so
     * logging never stops the caller.
     */
    private void debugTXT(String message) {
        String TAG = "*** WSET ***";
        Log.i(TAG, message);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); // матрица форматирования вывода даты и времени
        String currentDateandTime = sdf.format(new Date()); // получим текущую дату в виде строки по формату выше
        try { ((TextView) getActivity().findViewById(R.id.debugTV)).append("\n" + currentDateandTime + " " + message);
        } catch (Exception e) {}
    }

}
