/*
 * Builds and runs the app's settings screen, where nearly every setting is a field on the hosting
 * MainActivity rather than on this fragment. onCreateView stops the activity's timers and
 * auto-refresh, binds the views, routes every tap through one onClick switch and calls each set...
 * method so the views match the activity's current values. Each click handler flips an activity
 * field, applies its effect through an activity method, then calls its set... method to redraw.
 * Text fields and seek bars write back to the activity on every change. Two repeating timers kept
 * in the activity's sTimer and jTimer slots re-check storage and system-write permissions and
 * rebuild the backup file list, from which a file can be picked for import or deleted through a
 * long-press popup.
 */
package com.hc.mymjdm.ui.appsettings;

import android.Manifest;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hc.mymjdm.InputFilterIntRange;
import com.hc.mymjdm.MainActivity;
import com.hc.mymjdm.MyWebShotService;
import com.hc.mymjdm.MyWidget;
import com.hc.mymjdm.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks for all of its own checkboxes, labels and buttons through the single onClick
 * below, so each view registers the fragment itself as its listener.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Static so the static setters can reach the activity's settings and window without an
     * instance; reassigned on each onCreateView, so it always points at the latest host.
     */
    private static MainActivity mainActivity;
    /**
     * Read once when the fragment is constructed; every debugTXT call is gated on it, so changing
     * the activity flag later does not affect an existing instance.
     */
    private Boolean debug = MainActivity.getDebug();
    /**
     * Toggled by each tap on any backup file row and reset to false on every list rebuild. It is
     * one flag for the whole list, not per file: with one file picked, a tap on another row turns
     * it false and rebuilds the list instead of moving the highlight.
     */
    private Boolean selected = false;
    /**
     * operation is "export", "import" or "" and tells onClickExportImportSettings and the 110
     * permission callback what to run; as is "app", "srv" or "wgt" for imports and "" for export;
     * fn holds the name of the backup row last picked.
     */
    public static String operation, as, fn;
    /**
     * Armed by the first tap on the delete-widgets button and cleared by a second tap or after
     * 3450 ms; static, so it is shared by every instance of this fragment.
     */
    private static Boolean doubleConfirmAction = false;

    /**
     * Static because the static setters setScreen, setFullScreen, setImmersive, setFixOrient and
     * setFixMode write to them; each holds the view bound by the most recent onCreateView.
     */
    private static CheckBox checkBoxFullScreen, checkBoxScreen, fixOrient, fixPortrait, fixLandscape, fixReverse, checkBoxImmersive;
    /**
     * Shown while full screen or fixed orientation is off, together with the 0.3 alpha dimming of
     * the dependent rows, and hidden when the option is on.
     */
    private static View immersiveDisabler, orientationDisabler;
    private static TextView checkBoxScreenTextComment, checkBoxImmersiveText, checkBoxImmersiveComment,
            fixPortraitText, fixLandscapeText, fixReverseText;
    private TextView checkBoxFullScreenText, checkBoxScreenText, fixOrientText;

    private static CheckBox checkBoxToolbar;
    private CheckBox checkBoxUseRightMenu;
    private TextView checkBoxToolbarText, checkBoxToolbarComment, checkBoxUseRightMenuText, checkBoxUseRightMenuComment;
    private SeekBar drawerSens, drawerSensRight;
    private TextView drawerSensComment, drawerSensRightComment;

    private CheckBox checkBoxRefreshButton;
    private TextView checkBoxRefreshButtonText, checkBoxRefreshButtonComment;

    private CheckBox checkBoxCopyButton;
    private TextView checkBoxCopyButtonText, checkBoxCopyButtonComment;

    private CheckBox checkBoxMic;
    private TextView checkBoxMicText, checkBoxMicComment;

    private ConstraintLayout speechLayout;
    private CheckBox checkBoxBTbutton;
    private TextView checkBoxBTbuttonText, checkBoxBTbuttonComment;
    private CheckBox checkBoxShowMic, checkBoxShowRecognized, checkBoxEN, checkBoxRU;
    private TextView checkBoxShowMicText, checkBoxShowRecognizedText, checkBoxENText, checkBoxRUText;
    private EditText voiceScript, keyPhrase_en, keyPhrase_ru, sphinxThd;
    private CheckBox checkBoxRecgHintUse, checkBoxContinuousRecg;
    private TextView checkBoxRecgHintUseText, checkBoxContinuousRecgText, checkBoxContinuousRecgComment;
            /**
             * Made visible by setContinuousRecg and by the 2.3 s permission timer whenever
             * RECORD_AUDIO or WRITE_EXTERNAL_STORAGE is missing; a tap on either one starts the
             * matching permission request.
             */
            public static TextView savePermissionFAILlistening, micPermissionFAIL;
    private EditText recgHintPhrase;
    /**
     * Hidden by every setContinuousRecg call and by the permission timer when storage is denied;
     * no code in this class makes it visible again.
     */
    public static ConstraintLayout continuousRecgLayout;

    private CheckBox checkBoxLaunchButton, checkBoxWSettings;
    private TextView checkBoxLaunchButtonText, checkBoxLaunchButtonComment,
                checkBoxWSettingsText, checkBoxWSettingsComment;
    private CheckBox checkBoxExitButton;
    private TextView checkBoxExitButtonText, checkBoxExitButtonComment;

    private CheckBox checkBoxTerminal, checkBoxTerminalToast, checkBoxTerminalTTS;
    private TextView checkBoxTerminalText, checkBoxTerminalComment, checkBoxTerminalToastText,
                checkBoxTerminalTTSText, terminal, currentLocale;
    /**
     * Shown only on API 23 and up while the app cannot write system settings; a tap opens the
     * system screen for that grant, and the 2.3 s timer hides it once granted.
     */
    public static TextView systemWritePermission;
    private ConstraintLayout terminalLayout, ttsLayout, widgetsSettingsLayout;
    private EditText statusScript;
    private TextView widgetsPermissionOK, widgetsPermissionFAIL;
    private Button permissionOpenButton, clearCacheButton, delWidgetsButton;
    private TextView truncatList, selectFilesText, noImportFile;
    /**
     * The export label and the storage-permission label both start an export; the three import
     * labels start an import of one part of the file chosen in the backup list.
     */
    public static TextView savePermissionFAIL, exportTextComment, importAppSettings, importSrvSettings, importWgtSettings;
    private ConstraintLayout importButtons;


    /**
     * Empty public constructor, which the fragment library needs in order to recreate the
     * fragment.
     */
    public SettingsFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // Assumes the host activity is a MainActivity; currFr records that this screen is the one
        // in front.
        mainActivity = (MainActivity) getActivity();
        mainActivity.currFr = "SettingsFragment";

        if (debug){
            debugTXT(" ");
            debugTXT("========== инициализация фрагмента " + mainActivity.currFr + " ==========");
        }

        // Stops all four activity timers first, so a jTimer or sTimer left by an earlier instance
        // does not keep ticking against views that are gone before this method starts new ones.
        mainActivity.stopTimer(mainActivity.jTimer);
        mainActivity.stopTimer(mainActivity.sTimer);
        mainActivity.stopTimer(mainActivity.fineTimer);
        mainActivity.stopTimer(mainActivity.ipTimer);

        mainActivity.stopAutoRefreshPage();

        // Only a value of 0 is changed, to 2; any other state of the recognizer flag is left as it
        // is.
        if (mainActivity.sphinxISwork == 0){
            mainActivity.sphinxISwork = 2;
            if (debug) debugTXT("SPHINX предотвращение старта listening... (sphinxISwork=2)");
        }

        // блокируем кнопку REFRESH
        mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
        // Both the left and right refresh buttons get the disabled icon and stop taking taps while
        // this screen is open; the right drawer's nav_addserverRight item is then enabled but left
        // unchecked.
        mainActivity.leftRefresh.setEnabled(false);
        mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
        mainActivity.rightRefresh.setEnabled(false);
        mainActivity.drawerItem_EnableDisable("RIGHT", "nav_addserverRight", true);
        mainActivity.drawerItem_Check_unCheck("RIGHT", "nav_addserverRight", false);

        // показываем тулбар
        mainActivity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        // The settings title replaces whatever title the previous screen set on the now visible
        // toolbar.
        mainActivity.getSupportActionBar().setTitle(getString(R.string.menu_settings));


        checkBoxScreen = root.findViewById(R.id.checkBoxScreen);
        checkBoxScreenText = root.findViewById(R.id.checkBoxScreenText);
        checkBoxScreenTextComment = root.findViewById(R.id.checkBoxScreenTextComment);
        checkBoxFullScreen = root.findViewById(R.id.checkBoxFullScreen);
        checkBoxFullScreenText = root.findViewById(R.id.checkBoxFullScreenText);
        immersiveDisabler = root.findViewById(R.id.immersiveDisabler);
        fixOrient = root.findViewById(R.id.checkBoxOrientation);
        fixOrientText = root.findViewById(R.id.checkBoxOrientationText);
        fixPortrait = root.findViewById(R.id.checkBoxPortrait);
        fixPortraitText = root.findViewById(R.id.checkBoxPortraitText);
        fixLandscape = root.findViewById(R.id.checkBoxLandscape);
        fixLandscapeText = root.findViewById(R.id.checkBoxLandscapeText);
        fixReverse = root.findViewById(R.id.checkBoxReverse);
        fixReverseText = root.findViewById(R.id.checkBoxReverseText);
        orientationDisabler = root.findViewById(R.id.orientationDisabler);
        checkBoxImmersive = root.findViewById(R.id.checkBoxImmersive);
        checkBoxImmersiveText = root.findViewById(R.id.checkBoxImmersiveText);
        checkBoxImmersiveComment = root.findViewById(R.id.checkBoxImmersiveComment);

        checkBoxToolbar = root.findViewById(R.id.checkBoxToolbar);
        checkBoxToolbarText = root.findViewById(R.id.checkBoxToolbarText);
        checkBoxToolbarComment = root.findViewById(R.id.checkBoxToolbarComment);
        checkBoxUseRightMenu = root.findViewById(R.id.checkBoxUseRightMenu);
        checkBoxUseRightMenuText = root.findViewById(R.id.checkBoxUseRightMenuText);
        checkBoxUseRightMenuComment = root.findViewById(R.id.checkBoxUseRightMenuComment);
        drawerSens = root.findViewById(R.id.drawerSens);
        drawerSensComment = root.findViewById(R.id.drawerSensComment);
        drawerSensRight = root.findViewById(R.id.drawerSensRight);
        drawerSensRightComment = root.findViewById(R.id.drawerSensRightComment);
        checkBoxRefreshButton = root.findViewById(R.id.checkBoxRefreshButton);
        checkBoxRefreshButtonText = root.findViewById(R.id.checkBoxRefreshButtonText);
        checkBoxRefreshButtonComment = root.findViewById(R.id.checkBoxRefreshButtonComment);
        checkBoxCopyButton = root.findViewById(R.id.checkBoxCopyButton);
        checkBoxCopyButtonText = root.findViewById(R.id.checkBoxCopyButtonText);
        checkBoxCopyButtonComment = root.findViewById(R.id.checkBoxCopyButtonComment);
        checkBoxMic = root.findViewById(R.id.checkBoxMic);
        checkBoxMicText = root.findViewById(R.id.checkBoxMicText);
        checkBoxMicComment = root.findViewById(R.id.checkBoxMicComment);
        speechLayout = root.findViewById(R.id.speechLayout);
        checkBoxBTbutton = root.findViewById(R.id.checkBoxBTbutton);
        checkBoxBTbuttonText = root.findViewById(R.id.checkBoxBTbuttonText);
        checkBoxBTbuttonComment = root.findViewById(R.id.checkBoxBTbuttonComment);
        checkBoxShowMic = root.findViewById(R.id.checkBoxShowMic);
        checkBoxShowMicText = root.findViewById(R.id.checkBoxShowMicText);
        checkBoxShowRecognized = root.findViewById(R.id.checkBoxShowRecognized);
        checkBoxShowRecognizedText = root.findViewById(R.id.checkBoxShowRecognizedText);
        voiceScript = root.findViewById(R.id.voiceScript);
        checkBoxEN = root.findViewById(R.id.checkBoxEN);
        checkBoxRU = root.findViewById(R.id.checkBoxRU);
        checkBoxENText = root.findViewById(R.id.checkBoxENText);
        checkBoxRUText = root.findViewById(R.id.checkBoxRUText);
        checkBoxRecgHintUse = root.findViewById(R.id.checkBoxRecgHintUse);
        checkBoxRecgHintUseText = root.findViewById(R.id.checkBoxRecgHintUseText);
        recgHintPhrase = root.findViewById(R.id.recgHintPhrase);
        checkBoxContinuousRecg = root.findViewById(R.id.checkBoxContinuousRecg);
        checkBoxContinuousRecgText = root.findViewById(R.id.checkBoxContinuousRecgText);
        checkBoxContinuousRecgComment = root.findViewById(R.id.checkBoxContinuousRecgComment);
        continuousRecgLayout = root.findViewById(R.id.continuousRecgLayout);
        micPermissionFAIL = root.findViewById(R.id.micPermissionFAIL);
        savePermissionFAILlistening = root.findViewById(R.id.savePermissionFAILlistening);
        keyPhrase_en = root.findViewById(R.id.keyPhrase_en);
        keyPhrase_ru = root.findViewById(R.id.keyPhrase_ru);
        sphinxThd = root.findViewById(R.id.sphinxThd);
        checkBoxLaunchButton = root.findViewById(R.id.checkBoxLaunchButton);
        checkBoxLaunchButtonText = root.findViewById(R.id.checkBoxLaunchButtonText);
        checkBoxLaunchButtonComment = root.findViewById(R.id.checkBoxLaunchButtonComment);
        checkBoxWSettings = root.findViewById(R.id.checkBoxWSettings);
        checkBoxWSettingsText = root.findViewById(R.id.checkBoxWSettingsText);
        checkBoxWSettingsComment = root.findViewById(R.id.checkBoxWSettingsComment);
        checkBoxExitButton = root.findViewById(R.id.checkBoxExitButton);
        checkBoxExitButtonText = root.findViewById(R.id.checkBoxExitButtonText);
        checkBoxExitButtonComment = root.findViewById(R.id.checkBoxExitButtonComment);
        terminal = root.findViewById(R.id.terminal);
        checkBoxTerminal = root.findViewById(R.id.checkBoxTerminal);
        checkBoxTerminalText = root.findViewById(R.id.checkBoxTerminalText);
        checkBoxTerminalComment = root.findViewById(R.id.checkBoxTerminalComment);
        systemWritePermission = root.findViewById(R.id.systemWritePermission);
        terminalLayout = root.findViewById(R.id.terminalLayout);
        statusScript = root.findViewById(R.id.statusscript);
        checkBoxTerminalToast = root.findViewById(R.id.checkBoxTerminalToast);
        checkBoxTerminalToastText = root.findViewById(R.id.checkBoxTerminalToastText);
        checkBoxTerminalTTS = root.findViewById(R.id.checkBoxTerminalTTS);
        checkBoxTerminalTTSText = root.findViewById(R.id.checkBoxTerminalTTSText);
        ttsLayout = root.findViewById(R.id.ttsLayout);
        currentLocale = root.findViewById(R.id.currentLocale);
        widgetsSettingsLayout = root.findViewById(R.id.widgetsSettingsLayout);
        widgetsPermissionOK = root.findViewById(R.id.widgetsPermissionOK);
        widgetsPermissionFAIL = root.findViewById(R.id.widgetsPermissionFAIL);
        permissionOpenButton = root.findViewById(R.id.permissionOpenButton);
        exportTextComment = root.findViewById(R.id.exportTextComment);
        savePermissionFAIL = root.findViewById(R.id.savePermissionFAIL);
        importAppSettings = root.findViewById(R.id.importAppSettings);
        importSrvSettings = root.findViewById(R.id.importSrvSettings);
        importWgtSettings = root.findViewById(R.id.importWgtSettings);
        // Bound before appendColoredText below adds the colored backup path; since each
        // onCreateView inflates a fresh view, the path is appended only once per view.
        noImportFile = root.findViewById(R.id.noImportFile);
        // дописываем цветом путь к папке бэкапов
        appendColoredText(noImportFile,
                "\n\n" + mainActivity.jpath + mainActivity.jfold,
                ContextCompat.getColor(getContext(), R.color.colorPrimary));
        importButtons = root.findViewById(R.id.importButtons);
        selectFilesText = root.findViewById(R.id.selectFilesText);
        truncatList = root.findViewById(R.id.truncatList);
        clearCacheButton = root.findViewById(R.id.clearCacheButton);
        delWidgetsButton = root.findViewById(R.id.delWidgetsButton);

        // The label and comment texts get the same listener as their checkbox, and onClick maps
        // all of a row's ids to one handler, so tapping anywhere on a row toggles it.
        checkBoxScreen.setOnClickListener(this);
        checkBoxScreenText.setOnClickListener(this);
        checkBoxScreenTextComment.setOnClickListener(this);
        checkBoxFullScreen.setOnClickListener(this);
        checkBoxFullScreenText.setOnClickListener(this);
        checkBoxImmersive.setOnClickListener(this);
        checkBoxImmersiveText.setOnClickListener(this);
        checkBoxImmersiveComment.setOnClickListener(this);
        checkBoxToolbar.setOnClickListener(this);
        checkBoxToolbarComment.setOnClickListener(this);
        checkBoxToolbarText.setOnClickListener(this);
        fixOrient.setOnClickListener(this);
        fixOrientText.setOnClickListener(this);
        fixPortrait.setOnClickListener(this);
        fixPortraitText.setOnClickListener(this);
        fixLandscape.setOnClickListener(this);
        fixLandscapeText.setOnClickListener(this);
        fixReverse.setOnClickListener(this);
        fixReverseText.setOnClickListener(this);
        checkBoxExitButton.setOnClickListener(this);
        checkBoxExitButtonText.setOnClickListener(this);
        checkBoxExitButtonComment.setOnClickListener(this);
        checkBoxTerminal.setOnClickListener(this);
        checkBoxTerminalText.setOnClickListener(this);
        checkBoxTerminalComment.setOnClickListener(this);
        systemWritePermission.setOnClickListener(this);
        checkBoxTerminalToast.setOnClickListener(this);
        checkBoxTerminalToastText.setOnClickListener(this);
        checkBoxTerminalTTS.setOnClickListener(this);
        checkBoxTerminalTTSText.setOnClickListener(this);
        checkBoxRefreshButton.setOnClickListener(this);
        checkBoxRefreshButtonText.setOnClickListener(this);
        checkBoxRefreshButtonComment.setOnClickListener(this);
        checkBoxCopyButton.setOnClickListener(this);
        checkBoxCopyButtonText.setOnClickListener(this);
        checkBoxCopyButtonComment.setOnClickListener(this);
        checkBoxMic.setOnClickListener(this);
        checkBoxMicText.setOnClickListener(this);
        checkBoxMicComment.setOnClickListener(this);
        checkBoxBTbutton.setOnClickListener(this);
        checkBoxBTbuttonText.setOnClickListener(this);
        checkBoxBTbuttonComment.setOnClickListener(this);
        checkBoxShowMic.setOnClickListener(this);
        checkBoxShowMicText.setOnClickListener(this);
        checkBoxShowRecognized.setOnClickListener(this);
        checkBoxShowRecognizedText.setOnClickListener(this);
        checkBoxContinuousRecg.setOnClickListener(this);
        checkBoxContinuousRecgText.setOnClickListener(this);
        checkBoxContinuousRecgComment.setOnClickListener(this);
        micPermissionFAIL.setOnClickListener(this);
        savePermissionFAILlistening.setOnClickListener(this);
        checkBoxRecgHintUse.setOnClickListener(this);
        checkBoxRecgHintUseText.setOnClickListener(this);
        checkBoxEN.setOnClickListener(this);
        checkBoxRU.setOnClickListener(this);
        checkBoxENText.setOnClickListener(this);
        checkBoxRUText.setOnClickListener(this);
        checkBoxLaunchButton.setOnClickListener(this);
        checkBoxLaunchButtonText.setOnClickListener(this);
        checkBoxLaunchButtonComment.setOnClickListener(this);
        checkBoxWSettings.setOnClickListener(this);
        checkBoxWSettingsText.setOnClickListener(this);
        checkBoxWSettingsComment.setOnClickListener(this);
        checkBoxUseRightMenu.setOnClickListener(this);
        checkBoxUseRightMenuText.setOnClickListener(this);
        checkBoxUseRightMenuComment.setOnClickListener(this);
        permissionOpenButton.setOnClickListener(this);
        exportTextComment.setOnClickListener(this);
        savePermissionFAIL.setOnClickListener(this);
        importAppSettings.setOnClickListener(this);
        importSrvSettings.setOnClickListener(this);
        importWgtSettings.setOnClickListener(this);
        clearCacheButton.setOnClickListener(this);
        delWidgetsButton.setOnClickListener(this);

        // These calls must come after all the view lookups above, since they write to those
        // fields; they only show the activity's current values and change no setting.
        setScreen(getContext());
        setFullScreen();
        setImmersive(getContext());
        setFixOrient();
        setFixMode();
        setToolbar();
        setLaunchButton();
        setRefreshButton();
        setCopyButton();
        setMicButton();
        setBTbutton();
        setContinuousRecg();
        setRecgHintUse();
        setMic();
        setRecgLNG();
        setShowRecognized();
        setExitButton();
        setTerminalToast();
        setTerminalTTS();
        setTerminal();
        setWSettings();
        setUseRightMenu();


        // вывод текущей локации
        Locale current = getResources().getConfiguration().locale;

        // The locale is appended in green after the label's own layout text, two spaces in.
        appendColoredText(currentLocale,
                "  " + current,
                ContextCompat.getColor(getContext(), R.color.colorGreen));

        // вывод ip-адреса терминала
        String ip = mainActivity.getIPAddress(true);
        // getIPAddress returns the string "none" when there is no address; only a real address
        // replaces the terminal label, so with none the layout text stays.
        if (!ip.equals("none")) terminal.setText(getString(R.string.terminal) + " (ip:" + ip + ")");

        // The TTS and terminal sub-panels follow the activity flags here; the click handlers
        // toggle them later.
        if (mainActivity.term_tts) ttsLayout.setVisibility(View.VISIBLE);
        else ttsLayout.setVisibility(View.GONE);
        if (mainActivity.terminal) terminalLayout.setVisibility(View.VISIBLE);
        else terminalLayout.setVisibility(View.GONE);

        // Each field gets its text before its TextWatcher is attached, so the initial setText does
        // not write the same value back to the activity.
        voiceScript.setText(mainActivity.voiceScript);
        voiceScript.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.voiceScript = voiceScript.getText().toString();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        keyPhrase_en.setText(mainActivity.listKeyPhrase_en);
        keyPhrase_ru.setText(mainActivity.listKeyPhrase_ru);
        // Key phrases are stored lowercased on every keystroke while the field keeps what the user
        // typed, so "Hello" shows as typed but is stored as "hello".
        keyPhrase_ru.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.listKeyPhrase_ru = keyPhrase_ru.getText().toString().toLowerCase();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        keyPhrase_en.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.listKeyPhrase_en = keyPhrase_en.getText().toString().toLowerCase();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The same InputFilterIntRange object, built with bounds 2 and 50, serves as both the
        // input filter and the focus-change listener of the field.
        sphinxThd.setText(String.valueOf(mainActivity.sphinx_thd));
        InputFilterIntRange filter = new InputFilterIntRange(2,50);
        sphinxThd.setFilters(new InputFilter[]{ filter });
        sphinxThd.setOnFocusChangeListener(filter);
        sphinxThd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is skipped, because Integer.valueOf("") throws
                // NumberFormatException; the activity keeps the last number entered.
                if (sphinxThd.getText().toString().length() == 0) return;
                mainActivity.sphinx_thd = Integer.valueOf(sphinxThd.getText().toString());
                // Any value below 2 is stored as 2: a field holding "1" stores 2, and a field
                // holding "15" stores 15.
                if (mainActivity.sphinx_thd < 2) mainActivity.sphinx_thd = 2;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        recgHintPhrase.setText(mainActivity.recgHintPhrase);
        recgHintPhrase.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.recgHintPhrase = recgHintPhrase.getText().toString();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        statusScript.setText(mainActivity.statusscript);
        statusScript.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.statusscript = statusScript.getText().toString();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        drawerSens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 20 is not accepted: dragging to 7 stores 20 and moves the bar
                // back to 20, while dragging to 60 stores 60.
                Integer mfix = 20;
                if (progress < mfix){
                    mainActivity.drawerSens = mfix;
                    MainActivity.setSeekBarProgress(drawerSens, 100, mfix);
                }
                else mainActivity.drawerSens = progress;
                // The left label also quotes the default width in dp, which the right label leaves
                // out; both then gain the effective width from drawerSensGetComment.
                drawerSensComment.setText(drawerSensGetComment(getString(R.string.settings_drawerSensComment) +
                        " " + mainActivity.drawerSensDefault + "dp", mainActivity.drawerSens));
                // The new value is applied to the left drawer's drag edge at once, not only
                // stored.
                mainActivity.drawerSetMargin(mainActivity.drawerSens, "mLeftDragger");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        drawerSensRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same floor of 20 as the left bar, applied to the right drawer's value and its
                // drag edge.
                Integer mfix = 20;
                if (progress < mfix){
                    mainActivity.drawerSensRight = mfix;
                    MainActivity.setSeekBarProgress(drawerSensRight, 100, mfix);
                }
                else mainActivity.drawerSensRight = progress;
                drawerSensRightComment.setText(drawerSensGetComment("" + getString(R.string.settings_drawerSensRightComment), mainActivity.drawerSensRight));
                mainActivity.drawerSetMargin(mainActivity.drawerSensRight, "mRightDragger");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // A stored value below 20, for example from older saved data, is raised to 20 in the
        // activity before the bar and its label are set.
        if (mainActivity.drawerSens < 20) mainActivity.drawerSens = 20;
        MainActivity.setSeekBarProgress(drawerSens, 100, mainActivity.drawerSens);
        if (debug) debugTXT("Выставляю seekbar чувствительности на " + mainActivity.drawerSens + "%");
        drawerSensComment.setText(drawerSensGetComment(getString(R.string.settings_drawerSensComment) +
                " " + mainActivity.drawerSensDefault + "dp", mainActivity.drawerSens));
        // Same floor and initial positioning for the right drawer bar.
        if (mainActivity.drawerSensRight < 20) mainActivity.drawerSensRight = 20;
        MainActivity.setSeekBarProgress(drawerSensRight, 100, mainActivity.drawerSensRight);
        if (debug) debugTXT("Выставляю seekbar RIGHT чувствительности на " + mainActivity.drawerSensRight + "%");
        drawerSensRightComment.setText(drawerSensGetComment("" + getString(R.string.settings_drawerSensRightComment), mainActivity.drawerSensRight));

        // Settings.System.canWrite and the overlay-permission check exist only from API 23, so
        // below that the screen hides the rows that depend on them.
        if (Build.VERSION.SDK_INT < 23){
            // до android 6 блоки разрешений и блок виджетов не нужны
            widgetsSettingsLayout.setVisibility(View.GONE);
            systemWritePermission.setVisibility(View.GONE);
        } else {

            // With the overlay permission granted, the OK label shows and, if MyWebShotService is
            // not already running, an update of every placed widget is started; without it only
            // the FAIL label shows.
            if (MainActivity.permissionsCanDrawOverlays(getContext())){
                widgetsPermissionOK.setVisibility(View.VISIBLE);
                // если разрешения доступны, а сервис виджетов не запущен - запустить его
                if (!MainActivity.isMyServiceRunning(MyWebShotService.class, getActivity())){
                    int[] widgetsIDs = MyWidget.getAllWidgetsIDs(getActivity());
                    if (debug) debugTXT(" - старт обновления widgets " + Arrays.toString(widgetsIDs));
                    MainActivity.startMyWidgetsUpdate(getActivity(), widgetsIDs);
                } else {
                    if (debug) debugTXT(" - сервис виджетов уже работает... наверное что-то скоро обновит");
                }

            }
            else widgetsPermissionFAIL.setVisibility(View.VISIBLE);


            // This first check sets the label at once; the 2.3 s timer below keeps it current
            // after the user returns from the system settings screen.
            if (Settings.System.canWrite(getActivity())) systemWritePermission.setVisibility(View.GONE);
            else systemWritePermission.setVisibility(View.VISIBLE);
        }

        // Starts the backup-folder timer, which fills the file list right away because its first
        // run has no delay.
        backupFiles(root);

        // таймер каждые 2,3 сек проверяет разрешения на запись
        if (Build.VERSION.SDK_INT >= 23) {
            // Repeats every 2300 ms from time 0; each run posts to the UI thread because the
            // labels may only be changed there, and the timer thread itself touches no view.
            mainActivity.sTimer = new Timer();
            mainActivity.sTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Storage denial shows the listening permission label and hides the
                            // continuous-recognition panel; granting it later hides only the
                            // label.
                            int permissionSTW = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            boolean writePermission = true;
                            if (permissionSTW != PackageManager.PERMISSION_GRANTED) {
                                    savePermissionFAILlistening.setVisibility(View.VISIBLE);
                                    continuousRecgLayout.setVisibility(View.GONE);
                                    writePermission = false;
                            }
                            else savePermissionFAILlistening.setVisibility(View.GONE);

                            boolean systemSettings = true;
                            // The system-write label is recomputed on each tick as well, so a
                            // grant made in the system settings screen hides it within about 2.3
                            // s.
                            if (!Settings.System.canWrite(getActivity())){
                                systemWritePermission.setVisibility(View.VISIBLE);
                                systemSettings = false;
                            }
                            else systemWritePermission.setVisibility(View.GONE);

                            if (debug) debugTXT("     <[timer]> цикл проверки прав WRITE_EXTERNAL_STORAGE ("
                                                + writePermission + ") и WRITE_SYSTEM (" + systemSettings + ") ...");
                        }
                    });
                }
            }, 0, 2300);   // интервал к-ый таймер проверяет условия (в мс)
        }

        return root;

    }

    /**
     * Restarts jTimer to rebuild the backup list every 5000 ms from time 0. Each tick lists the
     * folder at jpath plus jfold: null from listFiles (missing or unreadable folder) and an empty
     * folder both show the no-file message and clear the list; otherwise one text row per file is
     * built. Called again after a deselect or a delete, it replaces the running timer and so
     * clears any selection.
     */
    private void backupFiles(View root) {
        String path = mainActivity.jpath + mainActivity.jfold;
        final File directory = new File(path);
        // The import labels get their layout strings back on each call.
        importSrvSettings.setText(getText(R.string.importSrvText));
        importWgtSettings.setText(getText(R.string.importWgtText));

        // The old timer is stopped before a new one is made, so at most one list timer runs
        // however often this method is called.
        mainActivity.stopTimer(mainActivity.jTimer);
        // создаю таймер, следящий за появлением файлов бэкапа
        mainActivity.jTimer = new Timer();
        mainActivity.jTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(() -> {
                    // Each rebuild clears the selection flag, matching the fresh rows, none of
                    // which is highlighted.
                    selected = false;

                    File[] files = directory.listFiles();
                    if (files == null){
                        importButtons.setVisibility(View.GONE);
                        selectFilesText.setVisibility(View.GONE);
                        truncatList.setVisibility(View.GONE);
                        noImportFile.setVisibility(View.VISIBLE);
                        LinearLayout fl = root.findViewById(R.id.fileslist);
                        fl.removeAllViews();
                        if (debug) debugTXT("               - папка с бэкапами не существует...");
                    }
                    else if (files.length == 0){
                        importButtons.setVisibility(View.GONE);
                        selectFilesText.setVisibility(View.GONE);
                        truncatList.setVisibility(View.GONE);
                        noImportFile.setVisibility(View.VISIBLE);
                        LinearLayout fl = root.findViewById(R.id.fileslist);
                        fl.removeAllViews();
                        if (debug) debugTXT("               - папка с бэкапами пуста...");
                    }
                    else {
                        noImportFile.setVisibility(View.GONE);
                        selectFilesText.setVisibility(View.VISIBLE);

                        // Import buttons stay hidden until a row is tapped, even when files exist.
                        importButtons.setVisibility(View.GONE);

                        // Only the final ten entries in the order listFiles returns are shown: 13
                        // files give subA 3, showing indices 3 to 12 with the truncation note; 10
                        // or fewer give subA 0 and no note.
                        int subA = 0;
                        if (files.length > 10){
                            subA = files.length - 10;
                            truncatList.setVisibility(View.VISIBLE);
                            if (debug)
                                debugTXT("               - папка с бэкапами содержит " + files.length + " файлов, показаны последние 10 :");
                        } else {
                            truncatList.setVisibility(View.GONE);
                            if (debug)
                                debugTXT("               - папка с бэкапами содержит " + files.length + " файлов :");
                        }

                        final LinearLayout fl = root.findViewById(R.id.fileslist);
                        // Rows are cleared before rebuilding, so each 5 s tick replaces the list
                        // instead of adding to it.
                        fl.removeAllViews();

                        for (int i = subA; i < files.length; i++) {
                            final TextView fname = new TextView(getActivity());
                            // One dp of vertical padding, turned into pixels, goes above and below
                            // each row; long names are cut to one line ending in an ellipsis.
                            int verticalPadding = mainActivity.getdpAsPixels(1);
                            fname.setPadding(0, verticalPadding, 0, verticalPadding);
                            String s = files[i].getName();
                            fname.setSingleLine(true);
                            fname.setEllipsize(TextUtils.TruncateAt.END);
                            fname.setText(s);

                            fl.addView(fname);
                            if (debug) debugTXT("                 " + i + ") " + s);

                            // A tap flips selected; a true result picks this row, and false,
                            // reached by tapping again or tapping another row, calls backupFiles
                            // to restart the timer, whose immediate first tick rebuilds the list
                            // and hides the import buttons.
                            fname.setOnClickListener(view -> {

                                // отмена выделения ранее или выделение...
                                selected = !selected;

                                // The list timer is stopped while a file is picked, because its
                                // next tick would rebuild the rows, drop the highlight and hide
                                // the import buttons.
                                if (selected){
                                    // если выделен определенный файл, то останавливаем таймер перезаписи листа файлов
                                    mainActivity.stopTimer(mainActivity.jTimer);

                                    // визуально выделяю для юзера
                                    int count = fl.getChildCount();
                                    // Every row is reset to 14 sp, normal and gray, then the
                                    // tapped row is set to 15 sp, bold and green, so only one row
                                    // looks picked.
                                    for (int j = 0; j < count; j++) {
                                        TextView tv = (TextView) fl.getChildAt(j);
                                        tv.setTextSize(Dimension.SP, 14);
                                        tv.setTypeface(null, Typeface.NORMAL);
                                        tv.setTextColor(getResources().getColor(R.color.colorGray));
                                    }
                                    fname.setTextSize(Dimension.SP, 15);
                                    fname.setTypeface(null, Typeface.BOLD);
                                    fname.setTextColor(getResources().getColor(R.color.colorGreen));

                                    if (debug) debugTXT("               - выбран файл " + s);
                                    importButtons.setVisibility(View.VISIBLE);

                                    // The picked name is kept in the static fn, ready for the
                                    // import buttons.
                                    fn = s;
                                }
                                else backupFiles(root);

                            });
                            // Returning true consumes the long press, so the tap handler does not
                            // also run and flip the selection.
                            fname.setOnLongClickListener(view -> {
                                fileContextMenu(root, s, fname, directory);
                                return true;
                            });

                        }
                    }

                });
                if (debug) debugTXT("     <[timer]> цикл проверки наличия файлов бэкапа...");
            }
        }, 0, 5000);   // интервал к-ый таймер проверяет условия (в мс)


    } // backupFiles

    /**
     * Shows a small popup near the long-pressed row with the file name and a delete action. The
     * popup's position comes from the row's location, which getAnchorLocation leaves in
     * mainActivity.p, plus fixed offsets of 14 dp right and 19 dp down.
     */
    private void fileContextMenu(View root, String fileName, View fname, File directory){
        // координаты якоря сохраняются в mainActivity.p
        mainActivity.getAnchorLocation(fname);
        LinearLayout contextRoot = root.findViewById(R.id.file_context);
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        View pv = inflater2.inflate(R.layout.backup_context, contextRoot);

        // Focusable, so a touch outside closes the popup; the transparent background lets the
        // layout draw its own frame.
        final PopupWindow popupWindow = new PopupWindow(pv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(pv);
        // кликом в любое место экрана окно закрывается
        popupWindow.setFocusable(true);
        int contextOffsetX = mainActivity.getdpAsPixels(14);
        int contextOffsetY = mainActivity.getdpAsPixels(19);
        // прозрачный фон окна
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView context_fname = pv.findViewById(R.id.context_filename);
        context_fname.setText(fileName);

        // The popup is dismissed before the delete. The delete's boolean result is only logged,
        // and backupFiles is then called either way, rebuilding the list from what is really on
        // disk.
        pv.findViewById(R.id.context_delete_file).setOnClickListener(v -> {
            if (debug) debugTXT("               - выбран пункт удалить файл " + fileName);
            popupWindow.dismiss();
            File dfile = new File(directory, fileName);
            boolean result = dfile.delete();
            if (debug) debugTXT("               - результат удаления файла = " + result);
            backupFiles(root);
        });
        // With NO_GRAVITY the x and y are screen positions, here the row's anchor point shifted by
        // the two dp offsets.
        popupWindow.showAtLocation(pv, Gravity.NO_GRAVITY, mainActivity.p.x+contextOffsetX, mainActivity.p.y+contextOffsetY);
    }


    /**
     * For values above 20, appends the effective drawer width, drawerSensDefault times i divided
     * by 20: with a default of 10 and i of 50 the text ends in 25dp. At exactly 20, the floor the
     * seek bars enforce, the label is returned unchanged.
     */
    private String drawerSensGetComment(String s, int i) {
        if (i > 20) return s + ". " + getString(R.string.settings_drawerSensComment2) + " " +
                                mainActivity.drawerSensDefault * i / 20 + "dp";
        else return s;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; every id that is not listed, such as a plain label
        // without a case, falls through and does nothing.
        switch(view.getId()){

            case R.id.checkBoxScreen:
            case R.id.checkBoxScreenText:
            case R.id.checkBoxScreenTextComment:
                // The no-argument setScreen flips scrON and then calls the static setScreen to
                // apply the window flag and redraw.
                setScreen();
                break;

            case R.id.checkBoxFullScreen:
            case R.id.checkBoxFullScreenText:
                onClickFullScreen();
                break;

            case R.id.checkBoxImmersive:
            case R.id.checkBoxImmersiveText:
            case R.id.checkBoxImmersiveComment:
                // Toggles immersive mode, which only has a visible effect while full screen is on.
                setImmersiveMode();
                break;

            case R.id.checkBoxOrientation:
            case R.id.checkBoxOrientationText:
                // Turns the orientation lock on or off; the portrait, landscape and reverse rows
                // below only pick which locked mode is used.
                setFixOrientation();
                break;

            case R.id.checkBoxPortrait:
            case R.id.checkBoxPortraitText:
                setPortrait();
                break;

            case R.id.checkBoxLandscape:
            case R.id.checkBoxLandscapeText:
                setLandscape();
                break;

            case R.id.checkBoxReverse:
            case R.id.checkBoxReverseText:
                setReverse();
                break;

            case R.id.checkBoxToolbar:
            case R.id.checkBoxToolbarComment:
            case R.id.checkBoxToolbarText:
                onClickToolbar();
                break;

            case R.id.checkBoxUseRightMenu:
            case R.id.checkBoxUseRightMenuComment:
            case R.id.checkBoxUseRightMenuText:
                onClickRightMenu();
                break;

            case R.id.checkBoxLaunchButton:
            case R.id.checkBoxLaunchButtonComment:
            case R.id.checkBoxLaunchButtonText:
                onClickLaunchButton();
                break;

            case R.id.checkBoxWSettings:
            case R.id.checkBoxWSettingsComment:
            case R.id.checkBoxWSettingsText:
                onClickWSettings();
                break;

            case R.id.checkBoxRefreshButton:
            case R.id.checkBoxRefreshButtonComment:
            case R.id.checkBoxRefreshButtonText:
                onClickRefreshButton();
                break;

            case R.id.checkBoxCopyButton:
            case R.id.checkBoxCopyButtonComment:
            case R.id.checkBoxCopyButtonText:
                onClickCopyButton();
                break;

            case R.id.checkBoxMic:
            case R.id.checkBoxMicComment:
            case R.id.checkBoxMicText:
                onClickMicButton();
                break;

            case R.id.checkBoxBTbutton:
            case R.id.checkBoxBTbuttonComment:
            case R.id.checkBoxBTbuttonText:
                onClickBTbutton();
                break;

            // setShowMic flips the activity's mic field, unlike setMic, which only redraws the
            // checkbox.
            case R.id.checkBoxShowMic:
            case R.id.checkBoxShowMicText:
                setShowMic();
                break;

            case R.id.checkBoxShowRecognized:
            case R.id.checkBoxShowRecognizedText:
                onClickShowRecognized();
                break;

            // The EN and RU boxes act as a pair of radio buttons: tapping a box that is already
            // checked leaves it checked.
            case R.id.checkBoxEN:
            case R.id.checkBoxENText:
                setLNGen();
                break;
            case R.id.checkBoxRU:
            case R.id.checkBoxRUText:
                setLNGru();
                break;

            case R.id.checkBoxContinuousRecg:
            case R.id.checkBoxContinuousRecgComment:
            case R.id.checkBoxContinuousRecgText:
                onClickContinuousRecg();
                break;

            case R.id.checkBoxRecgHintUse:
            case R.id.checkBoxRecgHintUseText:
                onClickRecgHintUse();
                break;

            case R.id.checkBoxExitButton:
            case R.id.checkBoxExitButtonComment:
            case R.id.checkBoxExitButtonText:
                onClickExitButton();
                break;

            case R.id.checkBoxTerminal:
            case R.id.checkBoxTerminalComment:
            case R.id.checkBoxTerminalText:
                onClickTerminal();
                break;

            case R.id.checkBoxTerminalToast:
            case R.id.checkBoxTerminalToastText:
                onClickTerminalToast();
                break;

            case R.id.checkBoxTerminalTTS:
            case R.id.checkBoxTerminalTTSText:
                onClickTerminalTTS();
                break;

            // The result of the overlay-permission screen comes back to onActivityResult under
            // code 5469, which starts WaitingFor.
            case R.id.permissionOpenButton:
                // запрос разрешения на наложение поверх окон, результат - в onActivityResult()
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName())), 5469);
                break;
            case R.id.systemWritePermission:
                // No result is awaited here; the 2.3 s permission timer notices the new grant and
                // hides the label.
                startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
                break;

            case R.id.micPermissionFAIL:
                // запрос разрешения на запись звука
                mainActivity.permissionsRequest = true;
                // Requested through the activity with code 13, unlike the storage requests below,
                // which go through the fragment with code 110.
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.RECORD_AUDIO
                }, 13);
                break;
            case R.id.savePermissionFAILlistening:
                if (debug) debugTXT("Запрос прав на запись во внутреннее хранилище для Listening...");
                // запрос разрешения на запись во внутреннее хранилище
                mainActivity.permissionsRequest = true;
                // operation is emptied so that when this 110 grant returns,
                // onRequestPermissionsResult finds an empty operation and runs no export or
                // import.
                operation = "";
                // Requested through the fragment, so the result arrives in this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 110);
                break;


            case R.id.exportTextComment:
            case R.id.savePermissionFAIL:
                // Export ignores the part to import, so as is set to "" next.
                operation = "export";
                as = "";
                onClickExportImportSettings();
                break;

            case R.id.importAppSettings:
                // operation and as are set before the call, because a storage request inside it
                // can defer the work to the permission callback, which reads them again.
                operation = "import";
                as = "app";
                onClickExportImportSettings();
                break;
            case R.id.importSrvSettings:
                operation = "import";
                as = "srv";
                onClickExportImportSettings();
                break;
            case R.id.importWgtSettings:
                operation = "import";
                as = "wgt";
                onClickExportImportSettings();
                break;

            case R.id.clearCacheButton:
                // A new WebView is made just to reach the clear calls; clearCache(true) also
                // removes files on disk. changedCriticalParameter is then raised on the activity.
                WebView wv = new WebView(getActivity());
                wv.clearCache(true);
                wv.clearFormData();
                wv.clearHistory();
                wv.clearSslPreferences();
                mainActivity.changedCriticalParameter = true;
                Toasty.success(getContext(), getString(R.string.clearCacheComplete), Toast.LENGTH_LONG,  true).show();
                break;

            case R.id.delWidgetsButton:
                // Deletion needs two taps: the first arms the flag, shows a warning toast and
                // posts a reset after 3450 ms; a second tap inside that window deletes all
                // widgets. For example, taps at 0 s and 2 s delete, while taps at 0 s and 4 s only
                // arm again.
                if (!doubleConfirmAction){
                    doubleConfirmAction = true;
                    if (debug) debugTXT("Удаление виджетов требует подтверждения - запущен таймер 3,5 сек...   doubleConfirmAction = " + doubleConfirmAction);
                    Toasty.warning(getContext(), getText(R.string.widgets_deleteConfirm), Toast.LENGTH_LONG,  true).show();
                    // по истечении таймера подтверждение сбрасывается
                    new Handler().postDelayed(new Runnable() {
                        // Runs on the main thread, because the Handler was made there; it clears
                        // the flag whether or not the second tap has already come.
                        public void run() {
                            if (doubleConfirmAction && debug) debugTXT(" - удаление виджетов - таймер вытек...");
                            doubleConfirmAction = false;
                        }
                    }, 3450);
                }
                else {
                    doubleConfirmAction = false;
                    if (debug) debugTXT(" - удаление виджетов подтверждено!");
                    if (debug) debugTXT(" - удаляю Toasty...");
                    deleteAllWidgets();
                }
                break;
        }

    } // onClick()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay-permission screen's code 5469 is handled here; every result is still
        // passed to super.
        if (requestCode == 5469){
            new WaitingFor().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** A storage grant for request 110 carries out the export or import that asked for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the permission dialog is dismissed without an answer, and
        // operation is empty for the listening request, so neither case starts an export or
        // import.
        if (requestCode == 110 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && operation.length() > 0) onClickExportImportSettings();
    }

    /**
     * Detaching and re-attaching the same fragment runs onCreateView again, which rebinds every
     * view and restarts both timers. The detach and the attach are two transactions, carried out
     * at once, so the fragment library does not merge them into a no-op.
     */
    private void fragmentRestart(){
        FragmentTransaction ftr = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ftr.setReorderingAllowed(false);
        }
        ftr.detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
    }

    private void deleteAllWidgets() {
        if (debug) debugTXT(" - начинаю удаление все виджетов...");
        // getAppWidgetIds lists every placed instance of the MyWidget provider; with none, a toast
        // says so and nothing else happens.
        ComponentName componentName = new ComponentName((getContext()), MyWidget.class);

        int[] appWidgetIds = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(componentName);
        if (appWidgetIds.length == 0) {
            if (debug) debugTXT(" - виджетов нет");
            Toasty.normal(getContext(), getString(R.string.widgets_noWidgetsFound), Toast.LENGTH_LONG).show();
            return;
        }

        // Each id is released through an AppWidgetHost built with host id 0.
        AppWidgetHost host = new AppWidgetHost(getContext(), 0);

        // Counts the ids passed to deleteAppWidgetId so the success toast can show how many were
        // removed.
        byte i = 0;
        for (int widgetID : appWidgetIds) {
            if (debug) debugTXT("    - удаляю widget[" + widgetID + "]");
            host.deleteAppWidgetId(widgetID);
            i++;
        }
        Toasty.success(getContext(), getString(R.string.widgets_deleteToasty) + " (" + i + ")",
                Toast.LENGTH_LONG,  true).show();
    } // deleteAllWidgets



    /**
     * Runs the export or import named by operation once storage can be written. On API 23 and up a
     * missing WRITE_EXTERNAL_STORAGE grant starts request 110 and returns; the grant then calls
     * this method again through onRequestPermissionsResult with operation still set, and it now
     * passes the check. Below API 23 storage is granted at install, so the work runs at once. Any
     * operation other than "export" runs importSettings.
     */
    private void onClickExportImportSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionSTW = mainActivity.getBaseContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionSTW != PackageManager.PERMISSION_GRANTED) {
                if (debug) debugTXT("Запрос прав на запись во внутреннее хранилище...");
                mainActivity.permissionsRequest = true;
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 110);
            }
            else {
                if (operation.equals("export")) mainActivity.exportSettings();
                else mainActivity.importSettings();
            }
        }
        else {
            if (operation.equals("export")) mainActivity.exportSettings();
            else mainActivity.importSettings();
        }
    }

    private void setScreen(){
        // Flips keep-screen-on in the activity, then applies and redraws through the static
        // method.
        mainActivity.scrON = !mainActivity.scrON;
        if (debug) debugTXT("чекбокс scrON = " + mainActivity.scrON);
        setScreen(getContext());
    }
    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window to match scrON and sets the
     * matching comment text; the context is used only to look up strings.
     */
    public static void setScreen(Context context){
        checkBoxScreen.setChecked(mainActivity.scrON);
        if ((mainActivity.scrON)) {
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            checkBoxScreenTextComment.setText(context.getString(R.string.settings_screenOn));
        }
        else {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            checkBoxScreenTextComment.setText(context.getString(R.string.settings_screenOff));
        }
    }

    private void onClickFullScreen(){
        mainActivity.fullScreen = !mainActivity.fullScreen;
        // The activity's own full-screen checkbox is set to the same value, so both menus show one
        // state.
        mainActivity.fullScreenCheckBox.setChecked(mainActivity.fullScreen); // синхроним с главным меню
        if (mainActivity.fullScreen) mainActivity.enableFullScreen();
        else mainActivity.disableFullScreen();
        if (debug) debugTXT("чекбокс fullscreen = " + mainActivity.fullScreen);
        setFullScreen();
    }
    /**
     * Syncs the full-screen box; the immersive row is at full alpha with its disabler hidden only
     * while full screen is on, otherwise dimmed to 0.3 with the disabler shown.
     */
    public static void setFullScreen(){
        checkBoxFullScreen.setChecked(mainActivity.fullScreen);
        if (mainActivity.fullScreen) {
            checkBoxImmersive.setAlpha(1);
            checkBoxImmersiveText.setAlpha(1);
            checkBoxImmersiveComment.setAlpha(1);
            immersiveDisabler.setVisibility(View.GONE);
        }
        else {
            immersiveDisabler.setVisibility(View.VISIBLE);
            checkBoxImmersive.setAlpha((float)0.3);
            checkBoxImmersiveText.setAlpha((float)0.3);
            checkBoxImmersiveComment.setAlpha((float)0.3);
        }
    }



    /**
     * While full screen is on, it is turned off, the immersive flag is flipped and full screen is
     * turned on again, so the window picks up the new mode; while it is off only the flag flips
     * and nothing is applied here.
     */
    private void setImmersiveMode(){
        if (mainActivity.fullScreen){
                mainActivity.disableFullScreen();
                mainActivity.immersive = !mainActivity.immersive;
                mainActivity.enableFullScreen();
            }
        else mainActivity.immersive = !mainActivity.immersive;

        if (debug) debugTXT("чекбокс immersive = " + mainActivity.immersive);
        setImmersive(getContext());
    }

    /**
     * Checkbox and comment text both follow the activity's immersive flag.
     */
    public static void setImmersive(Context context){
        checkBoxImmersive.setChecked(mainActivity.immersive);
        if (mainActivity.immersive) checkBoxImmersiveComment.setText(context.getString(R.string.settings_immersiveModeCommentON));
        else checkBoxImmersiveComment.setText(context.getString(R.string.settings_immersiveModeCommentOFF));
    }


    /**
     * Flips the lock flag and applies the orientation at once through setScreenOrientation before
     * redrawing.
     */
    private void setFixOrientation() {
        mainActivity.fixOrient = !mainActivity.fixOrient;
        mainActivity.setScreenOrientation();
        if (debug) debugTXT("чекбокс fixOrient = " + mainActivity.fixOrient);
        setFixOrient();
    }
    /**
     * Same pattern as setFullScreen: the three mode rows are at full alpha only while the
     * orientation lock is on, otherwise dimmed to 0.3 with the disabler shown.
     */
    public static void setFixOrient(){
        fixOrient.setChecked(mainActivity.fixOrient);
        if (mainActivity.fixOrient) {
            fixPortrait.setAlpha(1);
            fixLandscape.setAlpha(1);
            fixReverse.setAlpha(1);
            fixPortraitText.setAlpha(1);
            fixLandscapeText.setAlpha(1);
            fixReverseText.setAlpha(1);
            orientationDisabler.setVisibility(View.GONE);
        }
        else {
            orientationDisabler.setVisibility(View.VISIBLE);
            fixPortrait.setAlpha((float)0.3);
            fixLandscape.setAlpha((float)0.3);
            fixReverse.setAlpha((float)0.3);
            fixPortraitText.setAlpha((float)0.3);
            fixLandscapeText.setAlpha((float)0.3);
            fixReverseText.setAlpha((float)0.3);
        }
    }

    /**
     * Keeps the reverse suffix: "LANDSCAPE_REVERSE" becomes "PORTRAIT_REVERSE" and "LANDSCAPE"
     * becomes "PORTRAIT". The test is > 0 because the suffix never starts the string.
     */
    private void setPortrait() {
        if (mainActivity.fixMode.indexOf("_REVERSE") > 0) mainActivity.fixMode = "PORTRAIT_REVERSE";
        else mainActivity.fixMode = "PORTRAIT";
        mainActivity.setScreenOrientation();
        if (debug) debugTXT("чекбоксы fixMode = " + mainActivity.fixMode);
        setFixMode();
    }
    /**
     * Mirror of setPortrait: "PORTRAIT_REVERSE" becomes "LANDSCAPE_REVERSE" and "PORTRAIT" becomes
     * "LANDSCAPE".
     */
    private void setLandscape() {
        if (mainActivity.fixMode.indexOf("_REVERSE") > 0) mainActivity.fixMode = "LANDSCAPE_REVERSE";
        else mainActivity.fixMode = "LANDSCAPE";
        mainActivity.setScreenOrientation();
        if (debug) debugTXT("чекбоксы fixMode = " + mainActivity.fixMode);
        setFixMode();
    }
    /**
     * Toggles only the suffix: "PORTRAIT" becomes "PORTRAIT_REVERSE", and "LANDSCAPE_REVERSE" is
     * cut at the suffix to "LANDSCAPE".
     */
    private void setReverse() {
        if (mainActivity.fixMode.indexOf("_REVERSE") > 0)
            mainActivity.fixMode = mainActivity.fixMode.substring(0, mainActivity.fixMode.indexOf("_REVERSE"));
        else
            mainActivity.fixMode = mainActivity.fixMode + "_REVERSE";

        mainActivity.setScreenOrientation();
        if (debug) debugTXT("чекбоксы fixMode = " + mainActivity.fixMode);
        setFixMode();
    }
    /**
     * Maps the four known fixMode strings onto the three boxes, with reverse as an extra check;
     * any other value leaves all three boxes as they were.
     */
    public static void setFixMode(){
        switch (mainActivity.fixMode){
            case "PORTRAIT":
                fixPortrait.setChecked(true);
                fixLandscape.setChecked(false);
                fixReverse.setChecked(false);
                break;
            case "LANDSCAPE":
                fixPortrait.setChecked(false);
                fixLandscape.setChecked(true);
                fixReverse.setChecked(false);
                break;
            case "PORTRAIT_REVERSE":
                fixPortrait.setChecked(true);
                fixLandscape.setChecked(false);
                fixReverse.setChecked(true);
                break;
            case "LANDSCAPE_REVERSE":
                fixPortrait.setChecked(false);
                fixLandscape.setChecked(true);
                fixReverse.setChecked(true);
                break;
        }
    }


    /**
     * When the toolbar is hidden, the left drawer's servers item shows the current server's name,
     * except for the "<open URL>" entry or an empty server list, which get the generic menu label.
     * When the toolbar is shown the item always gets the generic label. currServer is used as an
     * index into servers.
     */
    private void onClickToolbar(){
        mainActivity.toolbarOFF = !mainActivity.toolbarOFF;
        if (debug) debugTXT("чекбокс toolbarOFF = " + mainActivity.toolbarOFF);
        setToolbar();
        if (mainActivity.toolbarOFF){
            if (mainActivity.servers.length > 0) {
                if (!mainActivity.servers[mainActivity.currServer].name.equals("<open URL>"))
                    mainActivity.drawerItem_setText("LEFT", "nav_servers", mainActivity.servers[mainActivity.currServer].name);
                else
                    mainActivity.drawerItem_setText("LEFT", "nav_servers", getString(R.string.menu_servers));
            }
            else
                mainActivity.drawerItem_setText("LEFT", "nav_servers", getString(R.string.menu_servers));
        } else {
            mainActivity.drawerItem_setText("LEFT", "nav_servers", getString(R.string.menu_servers));
        }
    }
    /**
     * A checked box means the toolbar is hidden, since the field is toolbarOFF.
     */
    public static void setToolbar(){
        checkBoxToolbar.setChecked(mainActivity.toolbarOFF);
    }


    /**
     * The local views are redrawn first, then the activity applies the new right-menu setting.
     */
    private void onClickRightMenu(){
        mainActivity.useRightMenu = !mainActivity.useRightMenu;
        if (debug) debugTXT("чекбокс useRightMenu = " + mainActivity.useRightMenu);
        setUseRightMenu();
        mainActivity.setUseRightMenu();
    }
    /**
     * The right-drawer sensitivity bar and its label are shown only while the right menu is in
     * use.
     */
    private void setUseRightMenu() {
        checkBoxUseRightMenu.setChecked(mainActivity.useRightMenu);
        if (mainActivity.useRightMenu){
            drawerSensRight.setVisibility(View.VISIBLE);
            drawerSensRightComment.setVisibility(View.VISIBLE);
        }
        else {
            drawerSensRight.setVisibility(View.GONE);
            drawerSensRightComment.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the launch button setting, redraws the box and has the activity apply it.
     */
    private void onClickLaunchButton(){
        mainActivity.launchButton = !mainActivity.launchButton;
        if (debug) debugTXT("чекбокс launchButton = " + mainActivity.launchButton);
        setLaunchButton();
        mainActivity.setLaunchButton();
    }
    private void setLaunchButton() {
        checkBoxLaunchButton.setChecked(mainActivity.launchButton);
    }

    /**
     * Besides flipping the flag, this saves the data first and then starts an update of every
     * placed widget, so the widgets redraw with or without their settings icon.
     */
    private void onClickWSettings(){
        MainActivity.showWSettings = !MainActivity.showWSettings;
        if (debug) debugTXT("чекбокс WSettings = " + MainActivity.showWSettings);
        setWSettings();
        mainActivity.saveData(); // widgets read the saved setting

        // обновляем все виджеты
        int[] appWidgetIds = MyWidget.getAllWidgetsIDs(getActivity());
        if (debug) debugTXT(" - старт обновления всех widgets для отображения/скрытия шестеренок " + Arrays.toString(appWidgetIds));
        MainActivity.startMyWidgetsUpdate(getActivity(), appWidgetIds);
    }
    private void setWSettings() {
        checkBoxWSettings.setChecked(MainActivity.showWSettings);
    }

    /**
     * Flips the refresh button setting and has the activity rebuild its refresh menu.
     */
    private void onClickRefreshButton(){
        mainActivity.refreshButton = !mainActivity.refreshButton;
        if (debug) debugTXT("чекбокс refreshButton = " + mainActivity.refreshButton);
        setRefreshButton();
        mainActivity.setRefreshMenu();
    }
    private void setRefreshButton() {
        checkBoxRefreshButton.setChecked(mainActivity.refreshButton);
    }

    /**
     * Flips the copy button setting and has the activity rebuild its copy menu.
     */
    private void onClickCopyButton(){
        mainActivity.copyButton = !mainActivity.copyButton;
        if (debug) debugTXT("чекбокс copyButton = " + mainActivity.copyButton);
        setCopyButton();
        mainActivity.setCopyMenu();
    }
    private void setCopyButton() {
        checkBoxCopyButton.setChecked(mainActivity.copyButton);
    }

    /**
     * Only the flag and the checkbox change; no activity method is called for this setting.
     */
    private void onClickBTbutton(){
        mainActivity.useBTbutton = !mainActivity.useBTbutton;
        if (debug) debugTXT("чекбокс useBTbutton = " + mainActivity.useBTbutton);
        setBTbutton();
    }
    private void setBTbutton() {
        checkBoxBTbutton.setChecked(mainActivity.useBTbutton);
    }

    /**
     * Flips the mic button setting, which also shows or hides the whole speech panel, and has the
     * activity rebuild its mic menu.
     */
    private void onClickMicButton(){
        mainActivity.micButton = !mainActivity.micButton;
        if (debug) debugTXT("чекбокс micButton = " + mainActivity.micButton);
        setMicButton();
        mainActivity.setMicMenu();
    }
    /**
     * The speech settings panel is visible only while the mic button is enabled.
     */
    private void setMicButton() {
        checkBoxMic.setChecked(mainActivity.micButton);
        if (mainActivity.micButton) speechLayout.setVisibility(View.VISIBLE);
        else speechLayout.setVisibility(View.GONE);
    }

    /**
     * Flips the activity's mic flag and refreshes the mic menu, unlike setMic, which only redraws
     * the checkbox.
     */
    private void setShowMic(){
        mainActivity.mic = !mainActivity.mic;
        if (debug) debugTXT("чекбокс mic = " + mainActivity.mic);
        setMic();
        mainActivity.setMicMenu();
    }
    private void setMic() {
        checkBoxShowMic.setChecked(mainActivity.mic);
    }

    /**
     * Sets the recognition language to "en" and redraws the language boxes.
     */
    private void setLNGen(){
        mainActivity.sphinx_lng = "en";
        if (debug) debugTXT("чекбоксы recg LNG = " + mainActivity.sphinx_lng);
        setRecgLNG();
    }
    /**
     * Sets the recognition language to "ru" and redraws the language boxes.
     */
    private void setLNGru(){
        mainActivity.sphinx_lng = "ru";
        if (debug) debugTXT("чекбоксы recg LNG = " + mainActivity.sphinx_lng);
        setRecgLNG();
    }
    /**
     * Only the key phrase field for the chosen language is visible; a sphinx_lng other than "en"
     * or "ru" changes no view.
     */
    private void setRecgLNG() {
        switch (mainActivity.sphinx_lng){
            case "en":
                checkBoxEN.setChecked(true);
                checkBoxRU.setChecked(false);
                keyPhrase_ru.setVisibility(View.GONE);
                keyPhrase_en.setVisibility(View.VISIBLE);
                break;
            case "ru":
                checkBoxRU.setChecked(true);
                checkBoxEN.setChecked(false);
                keyPhrase_en.setVisibility(View.GONE);
                keyPhrase_ru.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Flips whether recognized text is shown and redraws the checkbox.
     */
    private void onClickShowRecognized(){
        mainActivity.showRecognized = !mainActivity.showRecognized;
        if (debug) debugTXT("чекбокс showRecognized = " + mainActivity.showRecognized);
        setShowRecognized();
    }
    private void setShowRecognized() {
        checkBoxShowRecognized.setChecked(mainActivity.showRecognized);
    }

    /**
     * The text-to-speech engine is prepared through initTTS(false) only when listening is turned
     * on; turning it off calls nothing in the activity.
     */
    private void onClickContinuousRecg(){
        mainActivity.listening = !mainActivity.listening;
        if (debug) debugTXT("чекбокс listening = " + mainActivity.listening);
        setContinuousRecg();
        if (mainActivity.listening) mainActivity.initTTS(false);
    }
    /**
     * On API 23 and up each missing grant, RECORD_AUDIO or WRITE_EXTERNAL_STORAGE, shows its own
     * label, and each granted one hides it; continuousRecgLayout is then hidden on every call,
     * whatever the checkbox or grants say.
     */
    private void setContinuousRecg() {
        checkBoxContinuousRecg.setChecked(mainActivity.listening);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean recAudio = true;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED)
                recAudio = false;
            boolean writeS = true;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
                writeS = false;
            if (recAudio) micPermissionFAIL.setVisibility(View.GONE);
            else micPermissionFAIL.setVisibility(View.VISIBLE);
            if (writeS) savePermissionFAILlistening.setVisibility(View.GONE);
            else savePermissionFAILlistening.setVisibility(View.VISIBLE);
        }
        continuousRecgLayout.setVisibility(View.GONE);
    }

    /**
     * Flips the recognition hint setting; the hint text field is shown or hidden along with it.
     */
    private void onClickRecgHintUse(){
        mainActivity.recgHintUse = !mainActivity.recgHintUse;
        if (debug) debugTXT("чекбокс recgHintUse = " + mainActivity.recgHintUse);
        setRecgHintUse();
    }
    private void setRecgHintUse() {
        checkBoxRecgHintUse.setChecked(mainActivity.recgHintUse);
        // The hint phrase field is shown only while the hint is in use; its text is kept either
        // way.
        if (mainActivity.recgHintUse)
            recgHintPhrase.setVisibility(View.VISIBLE);
        else
            recgHintPhrase.setVisibility(View.GONE);
    }

    /**
     * Flips the exit button setting and has the activity rebuild its exit menu.
     */
    private void onClickExitButton(){
        mainActivity.exitButton = !mainActivity.exitButton;
        if (debug) debugTXT("чекбокс exitButton = " + mainActivity.exitButton);
        setExitButton();
        mainActivity.setExitMenu();
    }
    private void setExitButton() {
        checkBoxExitButton.setChecked(mainActivity.exitButton);
    }

    /**
     * Turning the terminal on shows its panel, starts the server socket and, if terminal speech is
     * on, prepares it through initTTS(true). Turning it off hides the panel and stops the socket
     * only when the activity reports it running.
     */
    private void onClickTerminal(){
        mainActivity.terminal = !mainActivity.terminal;
        if (debug) debugTXT("чекбокс terminal = " + mainActivity.terminal);
        setTerminal();
        if (mainActivity.terminal) {
            terminalLayout.setVisibility(View.VISIBLE);
            mainActivity.startServerSocket();
            if (mainActivity.term_tts) mainActivity.initTTS(true);
        }
        else {
            terminalLayout.setVisibility(View.GONE);
            if (mainActivity.socketISwork) mainActivity.stopServerSocket();
        }
    }
    private void setTerminal() {
        checkBoxTerminal.setChecked(mainActivity.terminal);
    }

    /**
     * Flips whether terminal messages are shown as toasts and redraws the checkbox.
     */
    private void onClickTerminalToast(){
        mainActivity.term_toast = !mainActivity.term_toast;
        if (debug) debugTXT("чекбокс term_toast = " + mainActivity.term_toast);
        setTerminalToast();
    }
    private void setTerminalToast() {
        checkBoxTerminalToast.setChecked(mainActivity.term_toast);
    }

    /**
     * Turning speech on shows its panel and prepares it through initTTS(true); turning it off only
     * hides the panel.
     */
    private void onClickTerminalTTS(){
        mainActivity.term_tts = !mainActivity.term_tts;
        if (debug) debugTXT("чекбокс term_tts = " + mainActivity.term_tts);
        setTerminalTTS();
        if (mainActivity.term_tts) {
            ttsLayout.setVisibility(View.VISIBLE);
            mainActivity.initTTS(true);
        }
        else ttsLayout.setVisibility(View.GONE);
    }
    private void setTerminalTTS() {
        checkBoxTerminalTTS.setChecked(mainActivity.term_tts);
    }




    /**
     * Colors only the newly appended text: the length before the append marks the span's start,
     * the length after marks its end. The cast to Spannable holds because TextView.append switches
     * the view to an editable buffer, which is spannable.
     */
    public static void appendColoredText(TextView tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        Spannable spannableText = (Spannable) tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }

    /**
     * After the overlay-permission screen returns, shows a non-cancelable wait dialog for 2200 ms
     * and then re-checks the grant. Without it, an update of all widgets is started; with it, the
     * check is only logged. Either way the fragment is then restarted, and the new onCreateView
     * shows the right permission label and starts the widget service if needed.
     */
    public class WaitingFor extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The sleep runs off the main thread, so the dialog stays drawn while the app
                // waits for the grant to register.
                Thread.sleep(2200);
            } catch (Exception e) {
                if (debug) debugTXT("" + e.getMessage());  }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The dialog is closed before the fragment restart rebuilds the screen.
            progressDialog.dismiss();

            if (MainActivity.permissionsCanDrawOverlays(getActivity())) {
                if (debug) debugTXT(" - права предоставлены");
            }
            else {
                if (debug) debugTXT(" - права НЕ БЫЛИ предоставлены...");

                // обновляем все виджеты
                int[] appWidgetIds = MyWidget.getAllWidgetsIDs(getActivity());
                MainActivity.startMyWidgetsUpdate(getActivity(), appWidgetIds);
            }

            // перезагрузка фрагмента
            fragmentRestart();


        } // onPostExecute
    }



    /**
     * Logs under the tag "*** SET ***" and appends a time-stamped line (HH:mm:ss) to the
     * activity's debugTV. Any exception from that step, for example with no activity or no such
     * view, is caught and ignored, so a debug call never stops the caller.
     */
    private void debugTXT(String s){
        Log.i("*** SET ***", s);
        String currentDateTimeString = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        try { ((TextView) getActivity().findViewById(R.id.debugTV)).append("\n" + currentDateTimeString + " " + s); }
        catch (Exception e){}
    }

} // SettingsFragment
