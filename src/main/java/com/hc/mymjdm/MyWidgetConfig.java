/*
 * Lets the user set up one home-screen widget, named by the app-widget id in the launching intent,
 * and saves its settings as a MyWidget.WidgetPrefs object under the key "wID=" plus that id in the
 * "MyMjDM_WIDGET_PREFS" store. onCreate loads that object, or a fresh default one, decodes its
 * stored credentials, binds every view and paints the controls from it. From then on each click
 * handler, text watcher and seek bar writes straight into the shared widgetPrefs field and calls a
 * matching set* method to redraw its part of the screen. onPlaceWidget reads the remaining fields,
 * encodes the credentials, checks the optional target widget, saves, returns RESULT_OK, asks
 * MyWidget to redraw the widget and closes. When the overlay permission is missing, a panel offers
 * the system settings screen, and WaitingFor checks the permission again once the user comes back.
 */
package com.hc.mymjdm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import es.dmoral.toasty.Toasty;

/**
 * All views bound with setOnClickListener(this) arrive in the single onClick switch below and are
 * told apart by view id, so a new clickable view needs both a binding in onCreate and a case
 * there.
 */
public class MyWidgetConfig  extends Activity implements View.OnClickListener  {

    //------------------------------
    private final Boolean debug = MainActivity.getDebug();
    //------------------------------

    int widgetID = -1;
    /**
     * Starts true and becomes false only when no saved prefs exist for this id. It picks the OK
     * button label, shows the back hint, and decides whether a confirmed back press redraws the
     * widget.
     */
    boolean widgetRaneeCreated = true;
    /**
     * The one working copy that every handler edits. While the screen is open its four credential
     * fields hold plain text; they are Base64 text only as loaded from storage and as written by
     * onPlaceWidget.
     */
    MyWidget.WidgetPrefs widgetPrefs;
    /**
     * Built in onCreate with the widget id. It is returned first with RESULT_CANCELED and later,
     * from onPlaceWidget, with RESULT_OK.
     */
    Intent resultValue;

    private EditText pageAddress, widgetTimer, buttonText, actionAddress, updateID;
    private TextView fitText, fitComment, widgetUser, widgetPass, backText, widgetAuthTextComment, actionUser, actionPass,
            checkBox_openMyMjDMText, checkBox_useSoundText, checkBox_useVibroText, checkBox_useConfirmText, checkBox_showToastText, checkBox_updateIDText,
            checkBoxShowUpdateText, checkBoxShowUpdateComment,checkBoxShowUpdateButtonText,checkBoxShowUpdateButtonComment,checkBoxShowUpdateButtonCommentFit,
            checkBoxShowConfigButtonText,checkBoxShowConfigButtonComment,checkBoxShowConfigButtonCommentFit,checkBox_useVibroElemText;
    private CheckBox fit, checkBox_openMyMjDM, checkBox_useSound, checkBox_useVibro, checkBox_useConfirm, checkBox_showToast, checkBox_updateID,
                    checkBoxShowUpdate, checkBoxShowUpdateButton,checkBoxShowConfigButton,checkBox_useVibroElem;

    private ImageButton buttonBGndLight, buttonBGndDark, buttonBGndRed, buttonBGndGreen, elemLight, elemDark, elemRed, elemGreen,
                        bgndLight, bgndDark, bgndRed, bgndGreen;
    private Button buttonWidgetOK, buttonWEBIMAGE, buttonBUTTON, buttonTextLight, buttonTextDark, buttonTextGreen, buttonTextRed, permissionButton;
    private SeekBar buttonOpacity, elemOpacity, bgndOpacity;
    private ConstraintLayout layoutWEBIMAGE, layoutBUTTON, action_openHidden, actionAuthLayout, permissionLayout;

    /**
     * Both fields are static, so they are shared by every instance of this activity in the process
     * rather than held per screen. A true flag means a first back press is waiting for its
     * confirming second press.
     */
    private static Boolean doubleConfirmAction = false;
    private static Toast backToast;


//################# СОЗДАНИЕ ОКНА
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// extract the widget_id from the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default of -1 makes a missing id extra fall into the widgetID < 0 check below,
            // as does a missing extras bundle.
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        }

		// if widget_id absent - finish
        if (widgetID < 0) {
            finish();
        }

        if (debug)  { debugTXT(" "); }
        if (debug)  { debugTXT("Открываю окно конфигурирования widget [" + widgetID + "]"); }

		// create intent for return with widget_id
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Setting RESULT_CANCELED right away means that any exit that does not pass through
        // onPlaceWidget reports a cancelled configuration to the widget host. Under the standard
        // app-widget contract, the host then drops a widget that was just placed.
        setResult(RESULT_CANCELED, resultValue);


		// read widget preference
        widgetPrefs = MainActivity.getSavedObjectFromPreference(this, "MyMjDM_WIDGET_PREFS", "wID=" + widgetID, MyWidget.WidgetPrefs.class);

		// if widget preference not exist - create default preference
        if (widgetPrefs == null) {
            // A default WidgetPrefs comes from its own constructor. Clearing the flag makes the
            // rest of the screen treat this as a first placement: the OK label stays unchanged,
            // the back hint stays hidden and a confirmed back press does not redraw anything.
            widgetRaneeCreated = false;
            widgetPrefs = new MyWidget.WidgetPrefs();
            debugTXT(" - преференсы widget [" + widgetID + "] не найдены. виджет новый?");
        }
		// else decode stored auth data
        else {

// ДЕКОДИРОВАНИЕ из Base64
            byte[] db1 = Base64.decode(widgetPrefs.widgetUser.getBytes(), Base64.DEFAULT);
            // onPlaceWidget stores the credentials Base64-encoded, and here they are turned back
            // into plain strings so the views and text watchers work with readable text. Both
            // directions use the platform default charset through getBytes and new String, so
            // encoding and decoding match.
            byte[] db2 = Base64.decode(widgetPrefs.widgetPass.getBytes(), Base64.DEFAULT);
            widgetPrefs.widgetUser = new String(db1);
            widgetPrefs.widgetPass = new String(db2);

            // The action credentials get the same decoding as the web-image credentials above.
            byte[] db11 = Base64.decode(widgetPrefs.actionUser.getBytes(), Base64.DEFAULT);
            byte[] db22 = Base64.decode(widgetPrefs.actionPass.getBytes(), Base64.DEFAULT);
            widgetPrefs.actionUser = new String(db11);
            widgetPrefs.actionPass = new String(db22);

        }

        if (debug)  {debugTXT("Преференсы widget [" + widgetID + "] " + ((widgetRaneeCreated) ? "были успешно считаны" : "назначены дефолтные") +":"); }
        if (debug)  {debugTXT(" - type = '" +widgetPrefs.type + "' | isNew = " +widgetPrefs.isNew);}
        // widgetPrefs.type is compared with equals here and in setTABS, setShowReload,
        // setShowConfig and onBackPressed. Both saved and default prefs must therefore carry a
        // non-null type, either "WEBIMAGE" or "BUTTON".
        if (debug && widgetPrefs.type.equals("WEBIMAGE")) {debugTXT("   - http = '" +widgetPrefs.pageAddress+ "' | user/pass = '" +widgetPrefs.widgetUser+"'/'***'");}
        if (debug && widgetPrefs.type.equals("WEBIMAGE")) {debugTXT("   - timer = " + widgetPrefs.timer);}
        if (debug && widgetPrefs.type.equals("BUTTON")) {debugTXT("   - text = '" +widgetPrefs.buttonText+ "' | color = '" +widgetPrefs.buttonTCol+ "' | bgnd = '" +widgetPrefs.buttonBGnd+"' | opacity = "+widgetPrefs.buttonOpacity);}
        if (debug)  {debugTXT(" - action = '" +widgetPrefs.action+ "' | actionAddress = '" +widgetPrefs.actionAddress + "'");}
        if (debug)  {debugTXT(" - decor виджета : " +widgetPrefs.showUpdate+ " / " +widgetPrefs.showReload+ " / " +widgetPrefs.showConfig + " / фон '" +widgetPrefs.backGround + "' / opacity = "+widgetPrefs.bgndOpacity);}

//################# СОЗДАНИЕ ОКНА



        setContentView(R.layout.mywidget_config);


        // bind view resources
            TextView widgetIDtv = this.findViewById(R.id.widgetIDtv);

            buttonWidgetOK = findViewById(R.id.buttonWidgetOK);
            backText = findViewById(R.id.backText);

            buttonWEBIMAGE = findViewById(R.id.typeWEBIMAGE);
            buttonBUTTON = findViewById(R.id.typeBUTTON);

            layoutWEBIMAGE = findViewById(R.id.layoutWEBIMAGE);
            layoutBUTTON = findViewById(R.id.layoutBUTTON);

            permissionLayout = findViewById(R.id.permissionLayout);
            permissionButton = findViewById(R.id.permissionButton);

            pageAddress = findViewById(R.id.pageAddress);
            widgetUser = findViewById(R.id.widgetUser);
            widgetPass = findViewById(R.id.widgetPass);
            fit  = findViewById(R.id.checkBoxFit);
            fitText  = findViewById(R.id.checkBoxFitText);
            fitComment  = findViewById(R.id.checkBoxFitComment);


            buttonText = findViewById(R.id.widgetButtonText);
            buttonBGndLight = findViewById(R.id.buttonBGndLight);
            buttonBGndDark = findViewById(R.id.buttonBGndDark);
            buttonBGndRed = findViewById(R.id.buttonBGndRed);
            buttonBGndGreen = findViewById(R.id.buttonBGndGreen);
            buttonOpacity = findViewById(R.id.buttonOpacity);
            buttonTextLight = findViewById(R.id.buttonTextLight);
            buttonTextDark = findViewById(R.id.buttonTextDark);
            buttonTextGreen = findViewById(R.id.buttonTextGreen);
            buttonTextRed = findViewById(R.id.buttonTextRed);


            actionAddress = findViewById(R.id.actionAddress);
            checkBox_openMyMjDM = findViewById(R.id.checkBox_openMyMjDM);
            checkBox_openMyMjDMText = findViewById(R.id.checkBox_openMyMjDMText);
            action_openHidden = findViewById(R.id.action_openHidden);
            actionAuthLayout = findViewById(R.id.actionAuthLayout);
            actionUser = findViewById(R.id.actionUser);
            actionPass = findViewById(R.id.actionPass);
            checkBox_useSound = findViewById(R.id.checkBox_useSound);
            checkBox_useVibro = findViewById(R.id.checkBox_useVibro);
            checkBox_useConfirm = findViewById(R.id.checkBox_useConfirm);
            checkBox_useSoundText = findViewById(R.id.checkBox_useSoundText);
            checkBox_useVibroText = findViewById(R.id.checkBox_useVibroText);
            checkBox_useConfirmText = findViewById(R.id.checkBox_useConfirmText);
            checkBox_showToast = findViewById(R.id.checkBox_showToast);
            checkBox_showToastText = findViewById(R.id.checkBox_showToastText);
            checkBox_updateID = findViewById(R.id.checkBox_updateID);
            checkBox_updateIDText = findViewById(R.id.checkBox_updateIDText);
            updateID = findViewById(R.id.updateID);

            checkBoxShowUpdate = findViewById(R.id.checkBoxShowUpdate);
            checkBoxShowUpdateText = findViewById(R.id.checkBoxShowUpdateText);
            checkBoxShowUpdateComment = findViewById(R.id.checkBoxShowUpdateComment);
            checkBoxShowUpdateButton = findViewById(R.id.checkBoxShowUpdateButton);
            checkBoxShowUpdateButtonText = findViewById(R.id.checkBoxShowUpdateButtonText);
            checkBoxShowUpdateButtonComment = findViewById(R.id.checkBoxShowUpdateButtonComment);
            checkBoxShowUpdateButtonCommentFit = findViewById(R.id.checkBoxShowUpdateButtonCommentFit);
            checkBoxShowConfigButton = findViewById(R.id.checkBoxShowConfigButton);
            checkBoxShowConfigButtonText = findViewById(R.id.checkBoxShowConfigButtonText);
            checkBoxShowConfigButtonComment = findViewById(R.id.checkBoxShowConfigButtonComment);
            checkBoxShowConfigButtonCommentFit = findViewById(R.id.checkBoxShowConfigButtonCommentFit);

            checkBox_useVibroElem = findViewById(R.id.checkBox_useVibroElem);
            checkBox_useVibroElemText = findViewById(R.id.checkBox_useVibroElemText);

            elemLight = findViewById(R.id.elemLight);
            elemDark = findViewById(R.id.elemDark);
            elemRed = findViewById(R.id.elemRed);
            elemGreen = findViewById(R.id.elemGreen);
            elemOpacity = findViewById(R.id.elemOpacity);

            bgndLight = findViewById(R.id.bgndLight);
            bgndDark = findViewById(R.id.bgndDark);
            bgndRed = findViewById(R.id.bgndRed);
            bgndGreen = findViewById(R.id.bgndGreen);
            bgndOpacity = findViewById(R.id.bgndOpacity);

        // bind onClick
            buttonWEBIMAGE.setOnClickListener(this);
            // Each checkbox's label, and where present its comment text, gets the same listener as
            // the box itself. onClick folds them into one case, so tapping the text toggles the
            // option just like tapping the box.
            buttonBUTTON.setOnClickListener(this);
            fit.setOnClickListener(this);
            fitText.setOnClickListener(this);
            fitComment.setOnClickListener(this);
            checkBox_openMyMjDM.setOnClickListener(this);
            checkBox_openMyMjDMText.setOnClickListener(this);
            checkBox_useSound.setOnClickListener(this);
            checkBox_useVibro.setOnClickListener(this);
            checkBox_useConfirm.setOnClickListener(this);
            checkBox_useSoundText.setOnClickListener(this);
            checkBox_useVibroText.setOnClickListener(this);
            checkBox_useConfirmText.setOnClickListener(this);
            checkBox_showToast.setOnClickListener(this);
            checkBox_showToastText.setOnClickListener(this);
            checkBox_updateID.setOnClickListener(this);
            checkBox_updateIDText.setOnClickListener(this);
            checkBoxShowUpdate.setOnClickListener(this);
            checkBoxShowUpdateText.setOnClickListener(this);
            checkBoxShowUpdateComment.setOnClickListener(this);
            checkBoxShowUpdateButton.setOnClickListener(this);
            checkBoxShowUpdateButtonText.setOnClickListener(this);
            checkBoxShowUpdateButtonComment.setOnClickListener(this);
            checkBoxShowUpdateButtonCommentFit.setOnClickListener(this);
            checkBoxShowConfigButton.setOnClickListener(this);
            checkBoxShowConfigButtonText.setOnClickListener(this);
            checkBoxShowConfigButtonComment.setOnClickListener(this);
            checkBoxShowConfigButtonCommentFit.setOnClickListener(this);
            checkBox_useVibroElem.setOnClickListener(this);
            checkBox_useVibroElemText.setOnClickListener(this);

            // Colour pickers for the button background, button text, widget elements and widget
            // background. Each click stores a keyword in widgetPrefs and repaints its group of
            // four.
            buttonBGndLight.setOnClickListener(this);
            buttonBGndDark.setOnClickListener(this);
            buttonBGndGreen.setOnClickListener(this);
            buttonBGndRed.setOnClickListener(this);
            buttonTextLight.setOnClickListener(this);
            buttonTextDark.setOnClickListener(this);
            buttonTextGreen.setOnClickListener(this);
            buttonTextRed.setOnClickListener(this);

            elemLight.setOnClickListener(this);
            elemDark.setOnClickListener(this);
            elemGreen.setOnClickListener(this);
            elemRed.setOnClickListener(this);

            bgndLight.setOnClickListener(this);
            bgndDark.setOnClickListener(this);
            bgndGreen.setOnClickListener(this);
            bgndRed.setOnClickListener(this);

            // The request code used in onClick for this button must match the one tested in
            // onActivityResult.
            permissionButton.setOnClickListener(this);



/*
        bind other action
*/
        setTABS();
        // These calls only paint views from widgetPrefs, so they must come after all the bindings
        // above. setFit runs before setShowReload and setShowConfig and replaces a null scaleType
        // with fitXY before those two read it.
        setButtonBackground();
        setButtonTextColor();
        setFit();
        setAction();
        setUseSound();
        setUseVibro();
        setUseConfirm();
        setUseToast();
        setUpdateID();
        setShowUpdate();
        setShowReload();
        setShowConfig();
        setUseElemVibro();
        setElemColor();
        setBackground();



        // bind widget ID
        widgetIDtv.setText(getString(R.string.widget) + " #" + widgetID);

        // if widget exist - edit text for confirm action (PLACE WIDGET button)
        if (widgetRaneeCreated) {
            // An existing widget gets the update wording on the OK button and the visible back
            // hint; a new widget keeps the layout defaults.
            buttonWidgetOK.setText(getString(R.string.widget_buttonOK_update));
            backText.setVisibility((View.VISIBLE));
        }

        // This runs after setTABS, which hides the permission panel for a BUTTON widget, so a
        // missing overlay right shows the panel here whatever the widget type.
        if (!MainActivity.permissionsCanDrawOverlays(this)) {
            if (debug) {debugTXT(" - (!) отсутствуют права \"Allow display over other apps\" !");}
            permissionLayout.setVisibility(View.VISIBLE);
        }



//################# ЗАПОЛНЕНИЕ ПОЛЕЙ ЗНАЧЕНИЯМИ ПРЕФЕРЕНСОВ

    if (widgetPrefs.actionAddress.length() > 0 && widgetPrefs.actionAddress.toLowerCase().indexOf("http") != 0) {
        buttonWidgetOK.setEnabled(false);
    }
    else {
        buttonWidgetOK.setEnabled(true);
    }

    if (widgetPrefs.actionAddress.toLowerCase().indexOf("http") != 0) {
        // The auth block is shown only for an address starting with http. An empty address hides
        // it too, because indexOf on an empty string returns -1, which is not 0.
        actionAuthLayout.setVisibility(View.GONE);
    }
    else {
        actionAuthLayout.setVisibility(View.VISIBLE);
    }


    pageAddress.setText(widgetPrefs.pageAddress);
    widgetUser.setText(widgetPrefs.widgetUser);
    widgetPass.setText(widgetPrefs.widgetPass);

	// textInput for input widget timer
        widgetTimer = findViewById(R.id.widgetTimer);
        // The stored timer is shown as plain digits; onPlaceWidget parses it back and clamps it
        // again.
        widgetTimer.setText(String.valueOf(widgetPrefs.timer));

        // One InputFilterIntRange object, built with bounds 10 and 99999, serves both as the
        // field's only input filter and as its focus listener. onPlaceWidget applies the same
        // bounds once more when saving.
        InputFilterIntRange inputFilter = new InputFilterIntRange(10,99999);
        widgetTimer.setFilters(new InputFilter[] {inputFilter});
        widgetTimer.setOnFocusChangeListener(inputFilter);

	// textInput for input action update widget ID
        updateID.setText((widgetPrefs.actionUpdID == -1) ? "" :String.valueOf(widgetPrefs.actionUpdID));
        // The target id field gets its own filter object, with bounds 0 and 9999, again used both
        // as filter and focus listener.
        inputFilter = new InputFilterIntRange(0,9999);
        updateID.setFilters(new InputFilter[] {inputFilter});
        updateID.setOnFocusChangeListener(inputFilter);


	// подсказка LabelFor при работе с полями авторизации
        widgetAuthTextComment = findViewById(R.id.widgetAuthTextComment);
        // Taken once before any focus listener runs, so losing focus restores the label's original
        // colour rather than whatever colour it had last.
        final Integer defColor = widgetAuthTextComment.getCurrentTextColor();

        // The login and password fields share one label. Focus on either paints it in the accent
        // colour, and leaving either restores defColor.
        widgetUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {widgetAuthTextComment.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));}
                else {widgetAuthTextComment.setTextColor(defColor); }
            }});

        widgetPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {widgetAuthTextComment.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));}
                else {widgetAuthTextComment.setTextColor(defColor); }
            }});


// 			автосохранение при вводе данных авторизации
            widgetUser.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit is copied into widgetPrefs at once, so the in-memory prefs follow
                    // the fields. onPlaceWidget still reads the views again before encoding.
                    widgetPrefs.widgetUser = widgetUser.getText().toString();
                }
            });
            widgetPass.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same live copy for the password field.
                    widgetPrefs.widgetPass = widgetPass.getText().toString();
                }
            });


            // Button text, action address and the already decoded action credentials are filled in
            // before the address watcher below is attached, so this setText does not run it.
            buttonText.setText(widgetPrefs.buttonText);
            actionAddress.setText(widgetPrefs.actionAddress);
            actionUser.setText(widgetPrefs.actionUser);
            actionPass.setText(widgetPrefs.actionPass);

//         автосохранение данных в widgetPrefs при изменении actionAddress
            actionAddress.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // On every keystroke the address is stored and the same OK-button and
                    // auth-layout rules used in onCreate are applied again. The two copies of the
                    // rule must be changed together.
                    widgetPrefs.actionAddress = actionAddress.getText().toString();
                    if (widgetPrefs.actionAddress.length() > 0 && widgetPrefs.actionAddress.toLowerCase().indexOf("http") != 0) {
                        buttonWidgetOK.setEnabled(false);
                    }
                    else {
                        buttonWidgetOK.setEnabled(true);
                    }
                    if (widgetPrefs.actionAddress.toLowerCase().indexOf("http") != 0) {
                        actionAuthLayout.setVisibility(View.GONE);
                    }
                    else {
                        actionAuthLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            buttonOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The progress value is stored as the opacity with no scaling, so the saved
                    // value is the bar position itself.
                    widgetPrefs.buttonOpacity = progress;
                }
            });
            // A null value becomes the default 8, and anything above 10 is cut down to 10; for
            // example, a stored 14 becomes 10. There is no lower clamp here. The listener is
            // attached before the starting value is applied, so any onProgressChanged raised while
            // applying it writes into widgetPrefs.
            if (widgetPrefs.buttonOpacity == null) {widgetPrefs.buttonOpacity = 8;}
            if (widgetPrefs.buttonOpacity > 10) {widgetPrefs.buttonOpacity = 10;}
            MainActivity.setSeekBarProgress(buttonOpacity, 10, widgetPrefs.buttonOpacity);

            elemOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    widgetPrefs.elemOpacity = progress;
                }
            });
            // Same handling for the element opacity, but with a default of 9.
            if (widgetPrefs.elemOpacity == null) {widgetPrefs.elemOpacity = 9;}
            if (widgetPrefs.elemOpacity > 10) {widgetPrefs.elemOpacity = 10;}
            MainActivity.setSeekBarProgress(elemOpacity, 10, widgetPrefs.elemOpacity);

            bgndOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    widgetPrefs.bgndOpacity = progress;
                }
            });
            // Same handling for the background opacity, with a default of 8.
            if (widgetPrefs.bgndOpacity == null) {widgetPrefs.bgndOpacity = 8;}
            if (widgetPrefs.bgndOpacity > 10) {widgetPrefs.bgndOpacity = 10;}
            MainActivity.setSeekBarProgress(bgndOpacity, 10, widgetPrefs.bgndOpacity);


//################# ЗАПОЛНЕНИЕ


        // Toasty: disable queue
        Toasty.Config.getInstance()
                .allowQueue(false)
                .apply();

    }
//############# определение onCREATE завершено



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5469 is the request code that the permission button passes to startActivityForResult.
        // The result code is not read; instead WaitingFor checks the permission itself after a
        // delay.
        if (requestCode == 5469) {
            new WaitingFor().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onBackPressed() {

        // The warning of the first press is kept, so the confirming press can close it.
        if (!doubleConfirmAction) backToast = Toasty.warning(this, getText(R.string.back_confirm), Toast.LENGTH_LONG, true);
        // A press with no pending confirmation arms the flag and shows the warning. A second press
        // while the flag is still set closes the screen. The flag must be tested after the toast
        // is created, because the creation step depends on the flag being false.
        if (doubleConfirmAction) {
            doubleConfirmAction = false;
            if (debug)  {debugTXT(" - back-действие подтверждено!");}
            if (debug)  {debugTXT(" - back-действие - удаляю Toasty...");}
            // Cancels the warning toast kept from the first press. backToast is static, so this is
            // the toast created by the press that armed the flag.
            backToast.cancel();

            // Only a widget that already existed and is of type WEBIMAGE is redrawn before
            // leaving; new widgets and BUTTON widgets are left as they are.
            if (widgetRaneeCreated && widgetPrefs.type.equals("WEBIMAGE")) {
            MyWidget.updateWidgetView(this, AppWidgetManager.getInstance(this), widgetID, true);
        }

            // super.onBackPressed finishes with the RESULT_CANCELED set in onCreate, so nothing
            // edited on this screen is saved.
            super.onBackPressed(); // по Кнопке BACK
        }
        else {
            // First press: arm the confirmation and open a short window for the second press.
            doubleConfirmAction = true;
            if (debug)  {debugTXT("back-действие требует подтверждения - запущен таймер 3,5 сек...   doubleConfirmAction = " +doubleConfirmAction);}

            backToast.show();
            // The no-argument Handler uses the looper of the calling thread, which is the main
            // thread here. After 3450 ms the flag is cleared, so a second press 2 s later closes
            // the screen, while one 4 s later counts as a new first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (doubleConfirmAction && debug)  {debugTXT(" - back-действие - таймер вытек...");}
                    doubleConfirmAction = false;
                }
            }, 3450);
        }
    }


    @Override
    public void onClick(View view) {
        // Cases that set a keyword assign it to widgetPrefs before calling the matching set*
        // method, because those methods paint only from widgetPrefs.
        switch (view.getId()) {
            case R.id.typeWEBIMAGE :
                widgetPrefs.type = "WEBIMAGE";
                setTABS();
                break;

            case R.id.typeBUTTON :
                widgetPrefs.type="BUTTON";
                setTABS();
                break;

            // The checkbox, its label and its comment all toggle the scale mode through the same
            // handler.
            case R.id.checkBoxFit :
            case R.id.checkBoxFitText :
            case R.id.checkBoxFitComment :
                onClick_fit();
                break;

            case R.id.checkBox_openMyMjDM :
            case R.id.checkBox_openMyMjDMText :
                onClick_action_openMyMjDM();
                break;

            case R.id.checkBox_useSound :
            case R.id.checkBox_useSoundText :
                onClick_useSound();
                break;

            case R.id.checkBox_useVibro :
            case R.id.checkBox_useVibroText :
                onClick_useVibro();
                break;

            case R.id.checkBox_useConfirm:
            case R.id.checkBox_useConfirmText:
                onClick_useConfirm();
                break;

            case R.id.checkBox_showToast:
            case R.id.checkBox_showToastText:
                onClick_useToast();
                break;

            case R.id.checkBox_updateID:
            case R.id.checkBox_updateIDText:
                onClick_updateID();
                break;

            case R.id.checkBoxShowUpdate:
            case R.id.checkBoxShowUpdateText:
            case R.id.checkBoxShowUpdateComment:
                onClickShowUpdate();
                break;

            // Four views, including the fit warning text, toggle the reload button option.
            case R.id.checkBoxShowUpdateButton:
            case R.id.checkBoxShowUpdateButtonText:
            case R.id.checkBoxShowUpdateButtonComment:
            case R.id.checkBoxShowUpdateButtonCommentFit:
                onClickShowReload();
                break;

            case R.id.checkBoxShowConfigButton:
            case R.id.checkBoxShowConfigButtonText:
            case R.id.checkBoxShowConfigButtonComment:
            case R.id.checkBoxShowConfigButtonCommentFit:
                onClickShowConfig();
                break;

            case R.id.checkBox_useVibroElem:
            case R.id.checkBox_useVibroElemText:
                onClick_setUseElemVibro();
                break;

            // Button background choice; the other colour groups below follow the same pattern with
            // their own field and repaint method.
            case R.id.buttonBGndLight :
                widgetPrefs.buttonBGnd ="light";
                setButtonBackground();
                break;
            case R.id.buttonBGndDark :
                widgetPrefs.buttonBGnd ="dark";
                setButtonBackground();
                break;
            case R.id.buttonBGndRed :
                widgetPrefs.buttonBGnd ="red";
                setButtonBackground();
                break;
            case R.id.buttonBGndGreen :
                widgetPrefs.buttonBGnd ="green";
                setButtonBackground();
                break;
            case R.id.buttonTextLight :
                widgetPrefs.buttonTCol ="light";
                setButtonTextColor();
                break;
            case R.id.buttonTextDark :
                widgetPrefs.buttonTCol ="dark";
                setButtonTextColor();
                break;
            case R.id.buttonTextRed :
                widgetPrefs.buttonTCol ="red";
                setButtonTextColor();
                break;
            case R.id.buttonTextGreen :
                widgetPrefs.buttonTCol ="green";
                setButtonTextColor();
                break;

            case R.id.elemLight :
                widgetPrefs.elemColor ="light";
                setElemColor();
                break;
            case R.id.elemDark :
                widgetPrefs.elemColor ="dark";
                setElemColor();
                break;
            case R.id.elemRed :
                widgetPrefs.elemColor ="red";
                setElemColor();
                break;
            case R.id.elemGreen :
                widgetPrefs.elemColor ="green";
                setElemColor();
                break;

            case R.id.bgndLight :
                widgetPrefs.backGround ="light";
                setBackground();
                break;
            case R.id.bgndDark :
                widgetPrefs.backGround ="dark";
                setBackground();
                break;
            case R.id.bgndRed :
                widgetPrefs.backGround ="red";
                setBackground();
                break;
            case R.id.bgndGreen :
                widgetPrefs.backGround ="green";
                setBackground();
                break;

            case R.id.permissionButton :
                // Opens the system overlay-permission screen for this package; the request code
                // ties its return to onActivityResult.
                Intent i11 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(i11, 5469);
                if (debug)  {debugTXT("Открываю окно запроса прав");}
                break;
        }
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_fit() {
        // Toggles between the two scale modes. Any value other than fitXY, including an unexpected
        // one, switches to fitXY on the next click.
        if (widgetPrefs.scaleType.equals("fitXY")) {
            widgetPrefs.scaleType ="fitCenter";
        }
        else {
            widgetPrefs.scaleType ="fitXY";
        }
        setFit();
    }

    private void setFit() {
        // A null scaleType is filled with fitXY here. That is why setFit must run before
        // setShowReload and setShowConfig, which compare scaleType.
        if (widgetPrefs.scaleType == null) {widgetPrefs.scaleType ="fitXY";}
        // A checked box means the image is not stretched, that is, the mode is fitCenter.
        fit.setChecked(!widgetPrefs.scaleType.equals("fitXY"));
        String scaleComment;
        if (widgetPrefs.scaleType.equals("fitXY")) {
            scaleComment = getString(R.string.widget_fitСomment_fitXY);
            // With fitXY both fit warnings are hidden directly, whatever the reload and config
            // buttons are set to.
            checkBoxShowUpdateButtonCommentFit.setVisibility(View.GONE);
            checkBoxShowConfigButtonCommentFit.setVisibility(View.GONE);
        }
        else {
            scaleComment = getString(R.string.widget_fitСomment_fitСenter);
            // With a centred fit, the two warnings depend on the button options, so their own set*
            // methods decide whether to show them.
            setShowReload();
            setShowConfig();
        }
        fitComment.setText(scaleComment);
    }


// ++++++++++++++++++++++++++++
    private void setButtonBackground() {
        // First every choice is reset to the unchecked image, its dimmed alpha and the enabled
        // state. Then only the current choice is marked.
        buttonBGndLight.setImageResource(android.R.drawable.checkbox_off_background);
        buttonBGndDark.setImageResource(android.R.drawable.checkbox_off_background);
        buttonBGndGreen.setImageResource(android.R.drawable.checkbox_off_background);
        buttonBGndRed.setImageResource(android.R.drawable.checkbox_off_background);
        buttonBGndLight.setAlpha((float) 0.6);
        buttonBGndDark.setAlpha((float) 0.4);
        buttonBGndGreen.setAlpha((float) 0.5);
        buttonBGndRed.setAlpha((float) 0.5);
        buttonBGndLight.setEnabled(true);
        buttonBGndDark.setEnabled(true);
        buttonBGndGreen.setEnabled(true);
        buttonBGndRed.setEnabled(true);
        // Any keyword other than dark, green or red, "light" included, marks the light button.
        ImageButton imgButton = buttonBGndLight;
        switch (widgetPrefs.buttonBGnd) {
            case "dark" : imgButton = buttonBGndDark; break;
            case "green" : imgButton = buttonBGndGreen; break;
            case "red" : imgButton = buttonBGndRed; break;
        }
        // The current choice is disabled, so tapping it again does nothing, and it is drawn at
        // full alpha with the checked image.
        imgButton.setEnabled(false);
        imgButton.setImageResource(android.R.drawable.checkbox_on_background);
        imgButton.setAlpha((float) 1.0);
    }

    private void setButtonTextColor() {
        // Same pattern for the text colour, but these are Buttons, so the check mark is drawn as a
        // left compound drawable instead of an image resource.
        buttonTextLight.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
        buttonTextDark.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
        buttonTextGreen.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
        buttonTextRed.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
        buttonTextLight.setAlpha((float) 0.6);
        buttonTextDark.setAlpha((float) 0.4);
        buttonTextGreen.setAlpha((float) 0.4);
        buttonTextRed.setAlpha((float) 0.4);
        buttonTextLight.setEnabled(true);
        buttonTextDark.setEnabled(true);
        buttonTextGreen.setEnabled(true);
        buttonTextRed.setEnabled(true);

        // Any keyword other than dark, green or red marks the light text button.
        Button btn = buttonTextLight;
        switch (widgetPrefs.buttonTCol) {
            case "dark" : btn = buttonTextDark; break;
            case "green" : btn = buttonTextGreen; break;
            case "red" : btn = buttonTextRed; break;
        }
        btn.setEnabled(false);
        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_on_background, 0, 0, 0);
        btn.setAlpha((float) 1.0);
    }

// ++++++++++++++
    private void setElemColor() {
        // Same reset-then-mark pattern for the widget element colour, with light as the fallback
        // choice.
        elemLight.setImageResource(android.R.drawable.checkbox_off_background);
        elemDark.setImageResource(android.R.drawable.checkbox_off_background);
        elemGreen.setImageResource(android.R.drawable.checkbox_off_background);
        elemRed.setImageResource(android.R.drawable.checkbox_off_background);
        elemLight.setAlpha((float) 0.6);
        elemDark.setAlpha((float) 0.4);
        elemGreen.setAlpha((float) 0.5);
        elemRed.setAlpha((float) 0.5);
        elemLight.setEnabled(true);
        elemDark.setEnabled(true);
        elemGreen.setEnabled(true);
        elemRed.setEnabled(true);
        ImageButton imgButton = elemLight;
        switch (widgetPrefs.elemColor) {
            case "dark" : imgButton = elemDark; break;
            case "green" : imgButton = elemGreen; break;
            case "red" : imgButton = elemRed; break;
        }
        imgButton.setEnabled(false);
        imgButton.setImageResource(android.R.drawable.checkbox_on_background);
        imgButton.setAlpha((float) 1.0);
    }

// ++++++++++++++
    private void setBackground() {
        // Same reset-then-mark pattern for the widget background colour, stored in
        // widgetPrefs.backGround.
        bgndLight.setImageResource(android.R.drawable.checkbox_off_background);
        bgndDark.setImageResource(android.R.drawable.checkbox_off_background);
        bgndGreen.setImageResource(android.R.drawable.checkbox_off_background);
        bgndRed.setImageResource(android.R.drawable.checkbox_off_background);
        bgndLight.setAlpha((float) 0.6);
        bgndDark.setAlpha((float) 0.4);
        bgndGreen.setAlpha((float) 0.5);
        bgndRed.setAlpha((float) 0.5);
        bgndLight.setEnabled(true);
        bgndDark.setEnabled(true);
        bgndGreen.setEnabled(true);
        bgndRed.setEnabled(true);
        ImageButton imgButton = bgndLight;
        switch (widgetPrefs.backGround) {
            case "dark" : imgButton = bgndDark; break;
            case "green" : imgButton = bgndGreen; break;
            case "red" : imgButton = bgndRed; break;
        }
        imgButton.setEnabled(false);
        imgButton.setImageResource(android.R.drawable.checkbox_on_background);
        imgButton.setAlpha((float) 1.0);
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_action_openMyMjDM() {
        // Toggles the action. Any value other than openHidden becomes openHidden, and openHidden
        // becomes openMyMjDM.
        if (widgetPrefs.action.equals("openHidden")) {
            widgetPrefs.action ="openMyMjDM";
        }
        else {
            widgetPrefs.action ="openHidden";
        }
        setAction();
    }

    private void setAction() {
        // The box is checked only for openMyMjDM. The hidden-action section is visible only for
        // openHidden, so any other value leaves it unchecked and hidden.
        checkBox_openMyMjDM.setChecked(widgetPrefs.action.equals("openMyMjDM"));
        if (widgetPrefs.action.equals("openHidden")) {
            action_openHidden.setVisibility(View.VISIBLE);
        }
        else {
            action_openHidden.setVisibility(View.GONE);
        }
    }
//+++++++++++++++++++++++++++++++++++
    private void onClick_useSound() {
        widgetPrefs.actionSound = !widgetPrefs.actionSound;
        // The sound is played only when the option is switched on, as an example of the click
        // feedback.
        if (widgetPrefs.actionSound) {MainActivity.playSound(this, R.raw.button_click_sound); }
        setUseSound();
    }
    private void setUseSound() {
        checkBox_useSound.setChecked(widgetPrefs.actionSound);
    }
//+++++++++++++++++++++++++++++++++++
    private void onClick_useVibro() {
        widgetPrefs.actionVibro = !widgetPrefs.actionVibro;
        // A short vibration example runs only when the option is switched on.
        if (widgetPrefs.actionVibro) {MainActivity.vibrO(this, 85); }
        setUseVibro();
    }
    private void setUseVibro() {
        checkBox_useVibro.setChecked(widgetPrefs.actionVibro);
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_useConfirm() {
        widgetPrefs.actionConfirm = !widgetPrefs.actionConfirm;
        setUseConfirm();
    }
    private void setUseConfirm() {
        checkBox_useConfirm.setChecked(widgetPrefs.actionConfirm);
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_useToast() {
        widgetPrefs.actionToast = !widgetPrefs.actionToast;
        // When switched on, a preview toast is built from the example text, this widget's number
        // and the completion text, so the user sees what an action's toast will look like.
        if (widgetPrefs.actionToast){
            Toast toast = Toast.makeText(this,
                    getText(R.string.toast_example) + "\n\n" +
                            getText(R.string.widget) + " #"+widgetID+"\n" +
                            getText(R.string.widget_actionComplete)
                            , Toast.LENGTH_SHORT);
            toast.show();
        }
        setUseToast();
    }
    private void setUseToast() {
        checkBox_showToast.setChecked(widgetPrefs.actionToast);
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_updateID() {
        widgetPrefs.actionUpdate = !widgetPrefs.actionUpdate;
        setUpdateID();
    }
    private void setUpdateID() {
        // The target id field accepts input only while the update option is on. Its text is kept
        // when it is disabled, but onPlaceWidget reads it only while the option is on.
        checkBox_updateID.setChecked(widgetPrefs.actionUpdate);

        if (widgetPrefs.actionUpdate) {
            updateID.setEnabled(true);
        }
        else {
            updateID.setEnabled(false);
        }
    }

//+++++++++++++++++++++++++++++++++++
    private void onClickShowUpdate() {
        // The auto-update option for web images. Its row is hidden for BUTTON widgets by setTABS,
        // and onPlaceWidget forces it off for them.
        widgetPrefs.showUpdate = !widgetPrefs.showUpdate;
        setShowUpdate();
    }
    private void setShowUpdate() {
        checkBoxShowUpdate.setChecked(widgetPrefs.showUpdate);
    }


//+++++++++++++++++++++++++++++++++++
    private void onClickShowReload() {
        widgetPrefs.showReload = !widgetPrefs.showReload;
        setShowReload();
    }

    private void setShowReload() {
        // The reload checkbox always follows the prefs. The fit warning is adjusted only for
        // WEBIMAGE widgets; for BUTTON widgets setTABS keeps it hidden.
        checkBoxShowUpdateButton.setChecked(widgetPrefs.showReload);
        // оповещение, если fit не центровое, а кнопка автообновления - не видна
        if (widgetPrefs.type.equals("WEBIMAGE")) {
        // The warning is shown only when the reload button is hidden and the image is centred. For
        // example, showReload false with fitCenter shows it, while showReload false with fitXY
        // hides it.
        if (widgetPrefs.showReload || widgetPrefs.scaleType.equals("fitXY")) {
            checkBoxShowUpdateButtonCommentFit.setVisibility(View.GONE);
        }
        else {
            checkBoxShowUpdateButtonCommentFit.setVisibility(View.VISIBLE);
        }
        }
    }

//+++++++++++++++++++++++++++++++++++
    private void onClickShowConfig() {
        widgetPrefs.showConfig = !widgetPrefs.showConfig;
        setShowConfig();
    }

    private void setShowConfig() {
        // Mirrors setShowReload for the config button and its own fit warning.
        checkBoxShowConfigButton.setChecked(widgetPrefs.showConfig);
        // оповещение, если fit не центровое, а кнопка конфигурации - не видна
        if (widgetPrefs.type.equals("WEBIMAGE")) {
        // The warning is shown only when the config button is hidden and the scale is not fitXY.
        if (widgetPrefs.showConfig || widgetPrefs.scaleType.equals("fitXY")) {
            checkBoxShowConfigButtonCommentFit.setVisibility(View.GONE);
        }
        else {
            checkBoxShowConfigButtonCommentFit.setVisibility(View.VISIBLE);
        }
        }
    }

//+++++++++++++++++++++++++++++++++++
    private void onClick_setUseElemVibro() {
        widgetPrefs.elemVibro = !widgetPrefs.elemVibro;
        // Gives a shorter vibration example than the action vibration, and only when the option is
        // switched on.
        if (widgetPrefs.elemVibro) {MainActivity.vibrO(this, 45); }
        setUseElemVibro();
    }

    private void setUseElemVibro() {
        checkBox_useVibroElem.setChecked(widgetPrefs.elemVibro);
    }

//+++++++++++++++++++++++++++++++++++
    private void setTABS() {
        // Switches the screen between the two widget types. The active tab button is drawn at full
        // alpha and the other at 0.2.
        if (widgetPrefs.type.equals("WEBIMAGE")) {
            layoutWEBIMAGE.setVisibility(View.VISIBLE);
            layoutBUTTON.setVisibility(View.GONE);
            buttonWEBIMAGE.setAlpha((float) 1.0);
            buttonBUTTON.setAlpha((float) 0.2);

            // Web-image widgets bring back the update and reload rows that the BUTTON branch
            // hides.
            checkBoxShowUpdate.setVisibility(View.VISIBLE);
            checkBoxShowUpdateText.setVisibility(View.VISIBLE);
            checkBoxShowUpdateComment.setVisibility(View.VISIBLE);
            checkBoxShowUpdateButton.setVisibility(View.VISIBLE);
            checkBoxShowUpdateButtonText.setVisibility(View.VISIBLE);
            checkBoxShowUpdateButtonComment.setVisibility(View.VISIBLE);
            setFit(); // the fit warnings come back as the fit and the buttons say

            // The permission panel is shown again for a web image if the overlay right is still
            // missing; it is never hidden in this branch.
            if (!MainActivity.permissionsCanDrawOverlays(this)) {
                permissionLayout.setVisibility(View.VISIBLE);
            }

        }
        else {
            layoutWEBIMAGE.setVisibility(View.GONE);
            layoutBUTTON.setVisibility(View.VISIBLE);
            buttonWEBIMAGE.setAlpha((float) 0.2);
            buttonBUTTON.setAlpha((float) 1.0);

            // A BUTTON widget hides the web-only rows, both fit warnings and the permission panel.
            checkBoxShowUpdate.setVisibility(View.GONE);
            checkBoxShowUpdateText.setVisibility(View.GONE);
            checkBoxShowUpdateComment.setVisibility(View.GONE);
            checkBoxShowUpdateButton.setVisibility(View.GONE);
            checkBoxShowUpdateButtonText.setVisibility(View.GONE);
            checkBoxShowUpdateButtonComment.setVisibility(View.GONE);
            checkBoxShowUpdateButtonCommentFit.setVisibility(View.GONE);
            checkBoxShowConfigButtonCommentFit.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.GONE);
        }
    }


    // ################### Put view data in widget preference + " onPlaceWidget"
    public void onPlaceWidget(View view) {

    //  read data from view
        widgetPrefs.pageAddress = pageAddress.getText().toString();
        // The plain credentials are read from the views before being encoded below, so both paths
        // into widgetPrefs end in the same encoded form.
        widgetPrefs.widgetUser = widgetUser.getText().toString(); // текотовое поле с логином
        widgetPrefs.widgetPass = widgetPass.getText().toString(); // текотовое поле с паролем

// КОДИРОВАНИЕ В Base64 | LOGIN/PASSWORD | WEB-IMAGE
        byte[] en1 = Base64.encode(widgetPrefs.widgetUser.getBytes(), Base64.DEFAULT); // encode к виду Base64
        // Base64.DEFAULT is used here, as in the decoding in onCreate. From this point widgetPrefs
        // holds encoded credentials.
        byte[] en2 = Base64.encode(widgetPrefs.widgetPass.getBytes(), Base64.DEFAULT);
        widgetPrefs.widgetUser = new String(en1); // перевод в строку
        widgetPrefs.widgetPass = new String(en2);

        //  read data from view
        widgetPrefs.timer = Integer.valueOf((widgetTimer.getText().toString().length() < 1) ? "0" : widgetTimer.getText().toString());
        // The timer is clamped to 10..99999. For example, an empty field gives 0 and then 10, "5"
        // gives 10, and "120" stays 120.
        if (widgetPrefs.timer < 10) {widgetPrefs.timer = 10;}
        if (widgetPrefs.timer > 99999) {widgetPrefs.timer = 99999;}

        widgetPrefs.buttonText = buttonText.getText().toString();
        widgetPrefs.actionAddress = actionAddress.getText().toString();
		widgetPrefs.actionUser = actionUser.getText().toString();
		widgetPrefs.actionPass = actionPass.getText().toString();

// КОДИРОВАНИЕ В Base64 | LOGIN/PASSWORD | BUTTON-ACTION
        byte[] en3 = Base64.encode(widgetPrefs.actionUser.getBytes(), Base64.DEFAULT); // encode к виду Base64
        byte[] en4 = Base64.encode(widgetPrefs.actionPass.getBytes(), Base64.DEFAULT);
        widgetPrefs.actionUser = new String(en3);
        widgetPrefs.actionPass = new String(en4);


        // BUTTON widgets are saved with auto-update and the reload button turned off, whatever the
        // checkboxes showed.
        if (widgetPrefs.type.equals("BUTTON")) {
            widgetPrefs.showUpdate = false;
            widgetPrefs.showReload = false;
        }

        if (widgetPrefs.actionUpdate){
            // An empty field becomes -1, which the else branch below treats as turning the update
            // option off.
            widgetPrefs.actionUpdID = Integer.valueOf((updateID.getText().toString().length() < 1) ? "-1" : updateID.getText().toString());

            if (widgetPrefs.actionUpdID != -1) {
                // A widget that targets itself only gets a warning when it is not a web image;
                // saving still goes on.
                if (widgetPrefs.actionUpdID == widgetID) {
                    if (!widgetPrefs.type.equals("WEBIMAGE")) {
                        Toast toast1 = Toast.makeText(this,
                                getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" +
                                        getText(R.string.widget_updateIDnoweb)
                                , Toast.LENGTH_LONG);
                        toast1.show();
                    }

                } else {
                    // widget_id of all installed widget
                    int[] list_widgetID = MyWidget.getAllWidgetsIDs(this);


                    Boolean test = false;
                    for (int aList_widgetID : list_widgetID) {
                        if (aList_widgetID == widgetPrefs.actionUpdID) {
                            test = true;  break;
                        }
                    }
                    // A target id that is not installed stops onPlaceWidget before saving. The
                    // screen stays open so the user can correct the id.
                    if (!test) {
                        Toast toast1 = Toast.makeText(this,
                                getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" +
                                        getText(R.string.widget_updateIDnone) + " \"" + getText(R.string.app_name) + "\""
                                , Toast.LENGTH_LONG);
                        toast1.show();
                        return;
                    }
                    else {
                        // An installed target must also have saved prefs; without them saving
                        // stops here with the same message.
                        MyWidget.WidgetPrefs wdp =
                                MainActivity.getSavedObjectFromPreference(this, "MyMjDM_WIDGET_PREFS", "wID=" + widgetPrefs.actionUpdID, MyWidget.WidgetPrefs.class);
                        if (wdp == null) {
                            Toast toast1 = Toast.makeText(this,
                                    getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" +
                                            getText(R.string.widget_updateIDnone) + " \"" + getText(R.string.app_name) + "\""
                                    , Toast.LENGTH_LONG);
                            toast1.show();
                            return;
                        }
                        else {
                            // A target that exists but is not a web image only gets a warning, and
                            // the configuration is still saved.
                            if (!wdp.type.equals("WEBIMAGE")) {
                                Toast toast1 = Toast.makeText(this,
                                        getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" +
                                                getText(R.string.widget_updateIDnoweb)
                                        , Toast.LENGTH_LONG);
                                toast1.show();
                            }
                        }
                    }
                }
            } else { widgetPrefs.actionUpdate = false; }
        }

    // save widget properties in SharedPreference
        MainActivity.saveObjectToSharedPreference(this, "MyMjDM_WIDGET_PREFS", "wID=" + widgetID, widgetPrefs);

    // return result with widget ID
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // The id extra is put again before RESULT_OK replaces the earlier RESULT_CANCELED, so the
        // host gets the same id with the success result.
        setResult(RESULT_OK, resultValue);

        if (debug)  {debugTXT(" - конфигурирование widget [" + widgetID +"] выполнено, timer = " + widgetPrefs.timer); }

    // update widget view
        if (debug)  {debugTXT(" - вызываю обновление виджета [" + widgetID +"] через updateWidgetView"); }
        // The widget is redrawn from the prefs just saved, and only then is the activity closed.
        MyWidget.updateWidgetView(this, AppWidgetManager.getInstance(this), widgetID, true);

    // close activity
        finish();
    }

//#########################################
//#########################################


// *** ВЫВОД СООБЩЕНИЙ В ЛОГ с меткой "*** myWGTcfg ***"
    private void debugTXT(String debugTXT){
        // Writes to the info log under one fixed tag. Callers decide whether the debug flag
        // applies.
        Log.i("*** myWGTcfg ***", debugTXT);
    }


// ## Класс - задержка для проверки включения Overlay
    public class WaitingFor extends AsyncTask {

        /**
         * WaitingFor shows a non-cancelable wait dialog, sleeps on a background thread and then,
         * back on the main thread, checks the overlay permission again. The dialog is held here so
         * onPostExecute can dismiss it.
         */
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MyWidgetConfig.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] args0) {
            try {
                // A fixed 2200 ms pause before the permission is checked again. An interruption is
                // only logged, and the check still runs.
                Thread.sleep(2200);
            } catch (Exception e) {
                if (debug) {debugTXT(e.getMessage() + "");}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (isDestroyed()) return; // the screen was closed or rebuilt while waiting
            progressDialog.dismiss();

            // The permission is read from the system again rather than from the settings screen's
            // result code.
            if (MainActivity.permissionsCanDrawOverlays(getApplicationContext())) {
                if (debug) {debugTXT(" - права предоставлены");}
                // recreate runs onCreate again, which reloads widgetPrefs from storage and works
                // out the permission panel once more, now with the right granted.
                MyWidgetConfig.this.recreate();
            }
            else {
                // Without the right nothing changes, and the permission panel stays visible.
                if (debug) {debugTXT(" - права НЕ БЫЛИ предоставлены...");}
            }
        }
    }


}
