/*
 * Renders and drives home-screen widgets of two kinds, a text button and a web-image view, each
 * with its own WidgetPrefs stored under the key "wID=<id>". updateWidgetView builds a widget's
 * RemoteViews from those settings and wires its tap targets to broadcasts back to this provider.
 * onReceive routes those broadcasts to re-rendering, the settings screen, the update-time toggle
 * or executeAction. For a web-image widget, a rendering with runService set schedules an exact
 * alarm that re-sends UPDATE_1_WIDGET after the widget's timer and asks MyWebShotService to
 * process that widget, so while the widget renders normally each alarm leads to the next.
 * executeAction can load an action address in an unattached WebView, optionally after a confirming
 * second tap, and MyWebViewActionClient reports the result and may re-render another widget.
 */
package com.hc.mymjdm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_MUTABLE;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * All fields are static, so nothing is kept per receiver instance. Every per-widget value is
 * reread from preferences on each call.
 */
public class MyWidget extends AppWidgetProvider {
	/**
	 * Broadcast actions handled in onReceive. WIDGET_ACTION runs the click action, UPDATE_1_WIDGET
	 * is the timed refresh and UPDATE_1_WIDGET_VIBRO the manual refresh. UPDATE_ALL_WIDGETS
	 * re-renders every instance, WIDGET_SHOWHIDE_UPDTIME toggles the update-time label and
	 * WIDGET_GOTO_SETTINGS opens the configuration screen.
	 */
	public static final String WIDGET_ACTION = "com.hc.mymjdm.WIDGET_ACTION";
	public static final String UPDATE_1_WIDGET = "com.hc.mymjdm.UPDATE_1_WIDGET";
	public static final String UPDATE_1_WIDGET_VIBRO = "com.hc.mymjdm.UPDATE_1_WIDGET_VIBRO";
	public static final String UPDATE_ALL_WIDGETS = "com.hc.mymjdm.UPDATE_ALL_WIDGETS";
	public static final String WIDGET_SHOWHIDE_UPDTIME = "com.hc.mymjdm.WIDGET_SHOWHIDE_UPDTIME";
	public static final String WIDGET_GOTO_SETTINGS = "com.hc.mymjdm.WIDGET_GOTO_SETTINGS";
	/**
	 * Read once when the class loads, so a later change to MainActivity's debug setting is not
	 * picked up by this class while its process lives.
	 */
	private static Boolean debug = MainActivity.getDebug();
	/**
	 * Shared by every widget and every receiver instance. It is true from the first tap on a
	 * confirm-required action until either the confirming tap or the 2-second reset in
	 * executeAction.
	 */
	private static Boolean doubleConfirmAction = false;
	/**
	 * The confirmation toast shown on API 30 and later, kept so that the confirming tap can cancel
	 * it.
	 */
	private static Toast tst = null;

	/**
	 * Returns the ids of every instance of this provider that is currently placed; an empty array
	 * means none. Callers scan it to drop broadcasts for widgets removed after the PendingIntent
	 * or alarm was created.
	 */
	public static int[] getAllWidgetsIDs(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		return (mgr.getAppWidgetIds(new ComponentName(context, MyWidget.class)));
	}

	/**
	 * Each id passed in is re-rendered with runService true, so web-image widgets also get their
	 * next alarm and a service request. An empty id array returns at once.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appWidgetIds.length < 1) {
			return;
		}
		for (int appWidgetId : appWidgetIds) {
			if (debug) debugTXT(" - onUpdate вызвал updateWidgetView для widget [" + appWidgetId + "]");
			updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetId, true);
		}
	}

	/**
	 * Each removed widget's stored settings are deleted. Then, if checkWEBIMAGEwidgetsExist
	 * reports no web-image widget left, the service is asked to stop; the -2 id is not read for a
	 * STOP request.
	 */
	@Override
	public void onDeleted(Context context, int[] widgets) {
		if (debug) debugTXT(" ");
		if (debug) debugTXT("onDeleted | widgets " + Arrays.toString(widgets));
		for (int appWidgetID : widgets) {
			MainActivity.deleteObjectFromSharedPreference(context, "MyMjDM_WIDGET_PREFS", "wID=" + appWidgetID);
			if (debug) debugTXT(" - удалены preferences widget [" + appWidgetID + "]");
			if (!MainActivity.checkWEBIMAGEwidgetsExist(context)) workService(context, "STOP", -2);
		}
		super.onDeleted(context, widgets);
	}

	/**
	 * Runs after the last instance is gone; per-widget cleanup already happened in onDeleted, so
	 * only a log line and the base behaviour remain here.
	 */
	@Override
	public void onDisabled(Context context) {
		if (debug) debugTXT(" ");
		if (debug) debugTXT("onDisabled | удален последний экземпляр виджета");
		super.onDisabled(context);
	}

	/**
	 * Re-renders on resize or other option changes with runService false, so the layout adapts to
	 * the new cell count without starting a fetch or moving the pending refresh alarm.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		if (debug) debugTXT(" - изменение опций widget [" + appWidgetId + "] вызов -> updateWidgetView без запуска службы...");
		updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetId, false);
	}

	/**
	 * Every Size value, including those outside 0 to 3, inflates the same mywidget layout, so the
	 * result never depends on Size or Number.
	 */
	private static RemoteViews getRemoteViews(Context context, int Size, int Number) {
		RemoteViews widgetView;
		switch (Size) {
			case 0:
			case 1:
				widgetView = new RemoteViews(context.getPackageName(), R.layout.mywidget);
				break;
			case 2:
				widgetView = new RemoteViews(context.getPackageName(), R.layout.mywidget);
				break;
			case 3:
				widgetView = new RemoteViews(context.getPackageName(), R.layout.mywidget);
				break;
			default:
				widgetView = new RemoteViews(context.getPackageName(), R.layout.mywidget);
		}
		return widgetView;
	}

	/**
	 * Picks PendingIntent mutability flags by API level. A mutable request gives FLAG_MUTABLE from
	 * API 31, where apps targeting it must state mutability, and 0 before that. An immutable
	 * request gives FLAG_IMMUTABLE from API 23, where that flag first exists. Every caller in this
	 * class asks for mutable.
	 */
	public static int getPendingIntentFlags(Boolean mutable) {
		if (mutable) {
			return (Build.VERSION.SDK_INT >= 31? FLAG_MUTABLE : 0);
		} else {
			return (Build.VERSION.SDK_INT >= 23? FLAG_IMMUTABLE : 0);
		}
	}

	/**
	 * Rebuilds one widget's whole RemoteViews from its stored settings and pushes it with
	 * updateAppWidget, which replaces the earlier views. Every visibility, text, colour and click
	 * target must therefore be set again on each call. With runService true, a web-image widget
	 * that has overlay permission also gets its next refresh alarm and is handed to the service.
	 */
	public static void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean runService) {
		Bundle myWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minWidth, minHeight;
		// Without options both sizes fall back to 40 dp, which getCellsForSize maps to 1 cell. The
		// widget then gets the narrow layout: HH:mm time, the short label and 9 sp text.
		if (myWidgetOptions != null) {
			minWidth = myWidgetOptions.getInt(OPTION_APPWIDGET_MIN_WIDTH);
			minHeight = myWidgetOptions.getInt(OPTION_APPWIDGET_MIN_HEIGHT);
		} else {
			minWidth = 40;
			minHeight = 40;
		}
		int columns = getCellsForSize(minWidth);
		int rows = getCellsForSize(minHeight);
		if (debug) debugTXT("Вызван метод updateWidgetView для [" + appWidgetId + "] | размер " + columns + " x " + rows + " (" + minWidth + " x " + minHeight + " dpi) | запуск сервиса = " + runService);
		// Runs before MainActivity.showWSettings is read below; that field decides whether the
		// settings tap target appears.
		MainActivity.loadShowWSettings(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mywidget);
		String widgetTime;
		WidgetPrefs wPrefs;
		// получаем все настройки ДЛЯ appWidgetID
		wPrefs = MainActivity.getSavedObjectFromPreference(context, "MyMjDM_WIDGET_PREFS", "wID=" + appWidgetId, WidgetPrefs.class);
		// No stored settings means the widget is still being configured or was just deleted. Only
		// the whole background becomes a WIDGET_GOTO_SETTINGS tap target, the bare layout is
		// pushed and no alarm is set, so this id's refresh cycle ends here.
		if (wPrefs == null) {
			// в данный момент времени этого виджета нет
			if (!MainActivity.checkWEBIMAGEwidgetsExist(context)) workService(context, "STOP", -2);
			// назначаем pendingIntent открытия настроечного окна
			Intent widgetConfig = new Intent(context, MyWidget.class).setAction(MyWidget.WIDGET_GOTO_SETTINGS).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id is the request code, so each widget gets its own PendingIntent.
			// PendingIntent matching ignores extras, so with a shared code every widget would
			// reuse the first one's EXTRA_APPWIDGET_ID; different actions under the same code
			// still stay distinct.
			PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetConfig, getPendingIntentFlags(true));
			views.setOnClickPendingIntent(R.id.backGround, pIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			if (debug) debugTXT(" - объект еще не сконфигурирован (в процессе создания) или только что был удален --> return... (есть привязка к нажатию шестеренки)");
			return;
		} else {
			if (debug) debugTXT(" - тип виджета [" + appWidgetId + "] = \"" + wPrefs.type + "\"");
		}
		Boolean noPermission = false;
		// Only web-image widgets need the draw-over-other-apps permission. For button widgets
		// noPermission stays false and the error view ends up hidden.
		if (wPrefs.type.equals("WEBIMAGE")) {
			// проверяю, что "поверх окон" еще не запрещено...
			noPermission = !MainActivity.permissionsCanDrawOverlays(context);
			if (noPermission) if (debug) debugTXT(" - нет прав оверлея для widgetID [" + appWidgetId + "]");
		}
		// определяю размеры текстовки времени апдейта для ширины виджета
		widgetTime = wPrefs.timeFormat;
		// Below 2 columns the stored pattern is replaced, so with "HH:mm:ss" a time of 14:05:09
		// shows as 14:05 on a 1-column widget.
		if (columns < 2) {
			widgetTime = "HH:mm"; // короткий вывод времени для малой ширины виджета
		}
		// SimpleDateFormat throws IllegalArgumentException for an invalid pattern. The background
		// resource name that follows joins colour and opacity×10: backGround "light" with
		// bgndOpacity 8 gives bg_light_80.
		SimpleDateFormat sdf = new SimpleDateFormat(widgetTime);
		String updTime = sdf.format(new Date(System.currentTimeMillis()));
		// назначаю фон виджета
		views.setInt(R.id.backGround,"setBackgroundResource", MainActivity.getResourceByName(context,"drawable","bg_"+wPrefs.backGround+"_"+(wPrefs.bgndOpacity * 10)));
		// For BUTTON the label, colour and background are set and both image views are hidden. Any
		// other type hides the button and picks an image view by scaleType, but the permission
		// block further down sets the image views again and has the final say.
		switch (wPrefs.type) {
			// Two Html.fromHtml passes turn a stored literal backslash-n into a line break.
			// "Go\nHome" becomes "Go&lt;br&gt;Home", the first pass decodes it to the text
			// "Go<br>Home", and the second parses that tag as a break. Unknown buttonTCol values,
			// including the default "light", give white text.
			case "BUTTON":
				// назначаю параметры кнопки
				views.setTextViewText(R.id.BUTTON, Html.fromHtml(Html.fromHtml(wPrefs.buttonText.replaceAll("\\\\n","&lt;br&gt;")).toString()));
				switch (wPrefs.buttonTCol){
					case "green":
						views.setTextColor(R.id.BUTTON,context.getResources().getColor(R.color.colorGreen));
						break;
					case "red":
						views.setTextColor(R.id.BUTTON,context.getResources().getColor(R.color.colorRed));
						break;
					case "dark":
						views.setTextColor(R.id.BUTTON,context.getResources().getColor(R.color.colorBlack));
						break;
					default:
						views.setTextColor(R.id.BUTTON,context.getResources().getColor(R.color.colorWhite));
				}
				// Built like the widget background: buttonBGnd "dark" with buttonOpacity 8 gives
				// bg_dark_80, and getResourceByName must find a drawable with exactly that name.
				views.setInt(R.id.BUTTON,"setBackgroundResource", MainActivity.getResourceByName(context,"drawable","bg_"+wPrefs.buttonBGnd+"_"+(wPrefs.buttonOpacity * 10)));
				// показываю кнопку
				views.setViewVisibility(R.id.BUTTON, VISIBLE);
				// скрываю webView
				views.setViewVisibility(R.id.WEBIMAGE_fitXY,GONE);
				views.setViewVisibility(R.id.WEBIMAGE_fitCenter,GONE);
				break;
			default:
				// скрываю кнопку
				views.setViewVisibility(R.id.BUTTON,GONE);
				// назначаю тип скалирования WebView
				if (wPrefs.scaleType == null) wPrefs.scaleType = "fitXY";
				// A null scaleType is treated as fitXY, and so is any value other than fitCenter.
				switch (wPrefs.scaleType){
					case "fitCenter":
						views.setViewVisibility(R.id.WEBIMAGE_fitCenter,VISIBLE);
						views.setViewVisibility(R.id.WEBIMAGE_fitXY,GONE);
						break;
					default:
						views.setViewVisibility(R.id.WEBIMAGE_fitXY,VISIBLE);
						views.setViewVisibility(R.id.WEBIMAGE_fitCenter,GONE);
				}
		}
		// The label background uses elemOpacity, so 9 gives bg_light_90. elemColor picks the text
		// colour with the same four-way choice as the button, where unknown values give white.
		if (wPrefs.showUpdate) {
			// назначаю параметры текста апдейта
			views.setInt(R.id.updTime,"setBackgroundResource", MainActivity.getResourceByName(context,"drawable","bg_light_"+(wPrefs.elemOpacity * 10)));
			switch (wPrefs.elemColor){
				case "green":
					views.setTextColor(R.id.updTime,context.getResources().getColor(R.color.colorGreen));
					break;
				case "red":
					views.setTextColor(R.id.updTime,context.getResources().getColor(R.color.colorRed));
					break;
				case "dark":
					views.setTextColor(R.id.updTime,context.getResources().getColor(R.color.colorBlack));
					break;
				default:
					views.setTextColor(R.id.updTime,context.getResources().getColor(R.color.colorWhite));
			}
			// показываю текст апдейта
			views.setViewVisibility(R.id.updTime, VISIBLE);
		} else {
			// скрываю текст апдейта
			views.setViewVisibility(R.id.updTime, GONE);
		}
		// на основе определенного размера виджета назначаю размеры текстов и надписи...
		String updatedText = context.getString(R.string.updated) + " " + updTime;
		// Wide widgets get "<updated> 14:05:09" at 10 sp. Below 2 columns the label becomes the
		// short word, a line break and the time, at 9 sp.
		int timeSize = 10;
		if (columns < 2) {
			updatedText = context.getString(R.string.updated_short) + "\n" + updTime;
			timeSize = 9;
		}
		views.setTextViewTextSize(R.id.updTime, TypedValue.COMPLEX_UNIT_SP, timeSize);
		// updTimeHidden gets the same text and size as updTime. It is the tap target for toggling
		// the label and stays visible for web-image widgets even while updTime is gone.
		views.setTextViewTextSize(R.id.updTimeHidden, TypedValue.COMPLEX_UNIT_SP, timeSize);
		views.setTextViewText(R.id.updTime, updatedText);
		views.setTextViewText(R.id.updTimeHidden, updatedText);
		// Without overlay permission both image views are hidden and the error text is shown: 14
		// sp above 2 columns, 8 sp below and 11 sp at exactly 2. Tapping it opens the
		// configuration activity directly rather than through a broadcast.
		if (noPermission) {
			// запрещено отображение поверх других окон -- поэтому при любом типе виджета сообщим об ошибке
			int fontSize = (columns > 2 ? 14 : columns < 2 ? 8 : 11);// размер текста зависит от ширины виджета...
			views.setTextViewTextSize(R.id.errorView, TypedValue.COMPLEX_UNIT_SP, fontSize);
			// показываем текст ошибки
			views.setViewVisibility(R.id.WEBIMAGE_fitXY, GONE);
			views.setViewVisibility(R.id.WEBIMAGE_fitCenter, GONE);
			views.setViewVisibility(R.id.errorView, VISIBLE);
			Intent widgetConfigIntent = new Intent(context, MyWidgetConfig.class)	// при клике на надпись - назначаем переход на окно настроек...
				.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(FLAG_ACTIVITY_NEW_TASK)
				.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, widgetConfigIntent, getPendingIntentFlags(true));
			views.setOnClickPendingIntent(R.id.errorView, pIntent);
		} else {
			// всё ок! прав достаточно для отображения текста и webView на виджете
			views.setViewVisibility(R.id.errorView, GONE);
			// Runs after the type switch above and decides the image views' final visibility: a
			// web-image widget shows the one matching scaleType, and any other type shows neither.
			if (wPrefs.type.equals("WEBIMAGE")) {
				// назначаю тип скалирования WebView
				if (wPrefs.scaleType == null) wPrefs.scaleType = "fitXY";
				switch (wPrefs.scaleType){
					case "fitCenter":
						views.setViewVisibility(R.id.WEBIMAGE_fitCenter,VISIBLE);
						views.setViewVisibility(R.id.WEBIMAGE_fitXY,GONE);
						break;
					default:
						views.setViewVisibility(R.id.WEBIMAGE_fitXY,VISIBLE);
						views.setViewVisibility(R.id.WEBIMAGE_fitCenter,GONE);
				}
			} else {
				views.setViewVisibility(R.id.WEBIMAGE_fitXY,GONE);
				views.setViewVisibility(R.id.WEBIMAGE_fitCenter,GONE);
			}
		}
		// настраиваем элементы, расположенные под по уровню extraView...
		Intent widgetConfig = new Intent(context, MyWidget.class).setAction(MyWidget.WIDGET_GOTO_SETTINGS).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The same settings PendingIntent as for an unconfigured widget, here used for the hidden
		// gear target. pIntent is reassigned below for the reload, toggle and action targets.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetConfig, getPendingIntentFlags(true));
		// showWSettings is an app-wide switch. When it is off, neither the gear tap target nor the
		// icon appears, whatever the widget's own showConfig says.
		if (MainActivity.showWSettings) {
			// пользователь не запретил показ настроек в виджете...
			views.setViewVisibility(R.id.toConfigHidden,VISIBLE);
			views.setOnClickPendingIntent(R.id.toConfigHidden, pIntent);
		} else {
			// не показываем настройки в виджете
			views.setViewVisibility(R.id.toConfigHidden, GONE);
		}
		if (MainActivity.showWSettings && wPrefs.showConfig) {
			// назначаю параметры значка настроечного окна
			views.setInt(R.id.toConfig,"setBackgroundResource", MainActivity.getResourceByName(context,"drawable","bg_light_"+(wPrefs.elemOpacity * 10)));
			views.setImageViewResource(R.id.toConfig, MainActivity.getResourceByName(context,"drawable","ic_settings_"+wPrefs.elemColor));
			// показываем значок настроечного окна
			views.setViewVisibility(R.id.toConfig, VISIBLE);
		} else {
			// не показываем значок настроечного окна
			views.setViewVisibility(R.id.toConfig, GONE);
		}
		// The reload and update-time tap targets exist only for web-image widgets; the onReceive
		// handlers for those two actions also return early for other types.
		if (wPrefs.type.equals("WEBIMAGE")) {
			// активирую кнопку принудительного обновления Web-страницы
			Intent widgetWUpdate = new Intent(context, MyWidget.class).setAction(UPDATE_1_WIDGET_VIBRO).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			pIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetWUpdate, getPendingIntentFlags(true));
			views.setOnClickPendingIntent(R.id.toReloadHidden, pIntent);
			views.setViewVisibility(R.id.toReloadHidden,VISIBLE);
		} else {
			views.setViewVisibility(R.id.toReloadHidden,GONE);
		}
		if (wPrefs.showReload) {
			// назначаю параметры значка обновления
			views.setInt(R.id.toReload, "setBackgroundResource", MainActivity.getResourceByName(context, "drawable", "bg_light_" + (wPrefs.elemOpacity) * 10));
			switch (wPrefs.elemColor){
				case "green":
					views.setInt(R.id.toReload,"setColorFilter",context.getResources().getColor(R.color.colorGreen));
					break;
				case "red":
					views.setInt(R.id.toReload,"setColorFilter",context.getResources().getColor(R.color.colorRed));
					break;
				case "dark":
					views.setInt(R.id.toReload,"setColorFilter",context.getResources().getColor(R.color.colorBlack));
					break;
				default:
					views.setInt(R.id.toReload,"setColorFilter",context.getResources().getColor(R.color.colorWhite));
			}
			// показываю значок обновления
			views.setViewVisibility(R.id.toReload, VISIBLE);
		} else {
			// скрываю значок обновления
			views.setViewVisibility(R.id.toReload, GONE);
		}
		if (wPrefs.type.equals("WEBIMAGE")) {
			// активирую кнопку получения информации об обновлении
			Intent widgetShowHideUpd = new Intent(context, MyWidget.class).setAction(WIDGET_SHOWHIDE_UPDTIME).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			pIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetShowHideUpd, getPendingIntentFlags(true));
			views.setOnClickPendingIntent(R.id.updTimeHidden, pIntent);
			views.setViewVisibility(R.id.updTimeHidden,VISIBLE);
		} else {
			views.setViewVisibility(R.id.updTimeHidden,GONE);
		}
		// The RemoteViews is built fresh, so an empty action leaves the image views and the button
		// with no click handler. A non-empty action routes all three to WIDGET_ACTION, including
		// values that executeAction does not handle.
		if (wPrefs.action.length() > 0) {
			pIntent = PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyWidget.class).setAction(WIDGET_ACTION).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), getPendingIntentFlags(true));
			// и помещаем его на imageView для всех типов скалирования + на label кнопки!
			views.setOnClickPendingIntent(R.id.WEBIMAGE_fitXY, pIntent);
			views.setOnClickPendingIntent(R.id.WEBIMAGE_fitCenter, pIntent);
			views.setOnClickPendingIntent(R.id.BUTTON, pIntent);
		}
		// The layout is pushed before the alarm and service steps below, so it appears regardless
		// of what they do.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// если виджет WEBIMAGE и нет ограниченего доступа - тогда продолжаю и добавляю в очередь на обработку нужный ID
		if (noPermission) return;
		if (wPrefs.type.equals("WEBIMAGE")) {
			if (runService) {
				if (debug) debugTXT(" - отдаю данные widget [" + appWidgetId + "] на обработку в Service");
				Intent widgetUpdate = new Intent(context, MyWidget.class).setAction(MyWidget.UPDATE_1_WIDGET).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent selfPendingUpdate = PendingIntent.getBroadcast(context, appWidgetId, widgetUpdate, getPendingIntentFlags(true));
				// RTC fires at wall-clock time now + timer seconds, e.g. timer 300 gives 300,000
				// ms, and does not wake a sleeping device. The UPDATE_1_WIDGET broadcast calls
				// this method again with runService true, which sets the next alarm. Because the
				// PendingIntent matches the previous one for this widget, setExact replaces that
				// widget's pending alarm rather than adding another.
				long currentTime = System.currentTimeMillis();
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC, (currentTime + ((wPrefs.timer * 1000))), selfPendingUpdate);
				workService(context,"widgetID", appWidgetId);
			}
		}
	}

	/**
	 * Sends one start request to MyWebShotService. OP "STOP", in any case, returns early when the
	 * service is not running, so a stop never starts it; OP "widgetID" adds the id as an extra.
	 * Every request carries the STOP extra, and from API 26 startForegroundService obliges the
	 * service to call startForeground promptly.
	 */
	public static void workService(Context context, String OP, Integer WidgetID) {
		Intent serviceIntent = new Intent(context, MyWebShotService.class);
		if (OP.equalsIgnoreCase("STOP")) {
			if (!MainActivity.isMyServiceRunning(MyWebShotService.class, context)) return;
		}
		String serviceStop = "ACTION_STOP_FOREGROUND";
		serviceIntent.putExtra("STOP", serviceStop);
		if (OP.equalsIgnoreCase("widgetID")) serviceIntent.putExtra("widgetID",WidgetID);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}

	/**
	 * Routes broadcasts, and intent.getAction() must not be null here. Per-widget actions get id
	 * and existence checks, UPDATE_ALL_WIDGETS re-renders all instances and WIDGET_ACTION runs the
	 * click action. Everything else goes to AppWidgetProvider, which still dispatches onUpdate,
	 * onDeleted and the other callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The last string is a launcher-specific resize broadcast, which takes the plain re-render
		// path at the end of this branch.
		if (intent.getAction().equalsIgnoreCase(UPDATE_1_WIDGET) || intent.getAction().equalsIgnoreCase(UPDATE_1_WIDGET_VIBRO) || intent.getAction().equalsIgnoreCase(WIDGET_GOTO_SETTINGS) || intent.getAction().equalsIgnoreCase(WIDGET_SHOWHIDE_UPDTIME) || intent.getAction().equalsIgnoreCase("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
			String fromAction = intent.getAction();
			if (debug) debugTXT(" ");
			int appWidgetID = -1;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			}
			// A missing extra, or the -1 default, ends handling without a message.
			if (appWidgetID < 0) {
				if (debug) debugTXT("onReceive поймал " + fromAction + "... - widget [" + appWidgetID + "] (не был извлечен), отмена обновления виджета, return...");
				return;
			}
			// проверяю что пришедший appWidgetID в реальности еще существует != ранее удаленный из требований на обработку
			int[] widgetsExist = getAllWidgetsIDs(context);
			// An id not among the placed widgets means the broadcast outlived its widget, such as
			// an alarm set before deletion. A toast says so and nothing is rendered.
			boolean foundWidget = false;
			for (int n: widgetsExist) {
				if (n == appWidgetID) foundWidget = true;
			}
			if (!foundWidget) {
				Toasty.normal(context,context.getString(R.string.widget_notExist), Toast.LENGTH_LONG).show();
				if (debug) debugTXT("onReceive поймал " + fromAction + "... - widget [" + appWidgetID + "] больше не существует, return...");
				return;
			}
			// проверяю что для пришедшего widgetID существуют настройки
			WidgetPrefs wPrefs;
			if (debug) debugTXT("onReceive поймал " + fromAction + " для widget [" + appWidgetID + "]");
			// Only these three tap actions read settings here. UPDATE_1_WIDGET and the resize
			// action go straight to updateWidgetView, which does its own lookup.
			if (fromAction.equalsIgnoreCase(WIDGET_SHOWHIDE_UPDTIME) || fromAction.equalsIgnoreCase(UPDATE_1_WIDGET_VIBRO) || fromAction.equalsIgnoreCase(WIDGET_GOTO_SETTINGS)) {
				// получаю из SharedPreference данные из Json ДЛЯ appWidgetID
				wPrefs = MainActivity.getSavedObjectFromPreference(context, "MyMjDM_WIDGET_PREFS", "wID=" + appWidgetID, WidgetPrefs.class);
				// Missing settings for a placed widget show an error toast and then open the
				// configuration activity for that id. NEW_TASK is required because startActivity
				// is called from a receiver context.
				if (wPrefs == null) {
					if (debug) debugTXT(" - не найдены настройки widget [" + appWidgetID + "]");
					Toasty.error(context,context.getText(R.string.widget_error_settingsNotFound) + " #" + appWidgetID,Toast.LENGTH_SHORT,true).show();
					Intent widgetConfigIntent = new Intent(context, MyWidgetConfig.class).addFlags(FLAG_ACTIVITY_CLEAR_TOP).addFlags(FLAG_ACTIVITY_NEW_TASK)
						.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
					context.startActivity(widgetConfigIntent);
					return;
				}
				// Vibrates for every tap handled in this block, before the settings and type
				// checks below.
				if (wPrefs.elemVibro) {
					MainActivity.vibrO(context,45);// вибрация на нажатие кнопок - короткая...
				}
				if (fromAction.equalsIgnoreCase(WIDGET_GOTO_SETTINGS)) {
					if (debug) debugTXT(" - запрошены настройки widget [" + appWidgetID + "]");
					Intent widgetConfigIntent = new Intent(context, MyWidgetConfig.class).addFlags(FLAG_ACTIVITY_CLEAR_TOP).addFlags(FLAG_ACTIVITY_NEW_TASK)
						.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
					context.startActivity(widgetConfigIntent);
					return;
				}
				if (!wPrefs.type.equals("WEBIMAGE")) {
					return;// обработка любых других кнопок (кроме настроек widget) есть только для WEBIMAGE
				}
				// The toggle is saved before re-rendering because updateWidgetView rereads
				// settings. runService false keeps the toggle from fetching or moving the alarm.
				if (fromAction.equalsIgnoreCase(WIDGET_SHOWHIDE_UPDTIME)) {
					// принудительно меняю в Prefs настройку показа/скрытия времени обновления
					boolean showUpd = !wPrefs.showUpdate;
					wPrefs.showUpdate = showUpd;
					// вновь сохраняем настройки в Json в SharedPreference
					MainActivity.saveObjectToSharedPreference(context, "MyMjDM_WIDGET_PREFS", "wID=" + appWidgetID,wPrefs);
					if (debug) debugTXT(" - изменена настройка showUpdate = " + wPrefs.showUpdate);
					// принудительный вызов обновления виджета - по смене showUpdate
					updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetID, false);
				}
				// A manual reload re-renders with runService true, which also restarts this
				// widget's refresh alarm with a full timer from now.
				if (fromAction.equalsIgnoreCase(UPDATE_1_WIDGET_VIBRO)) {
					// принудительно запускаем обновление виджета
					updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetID, true);
				}
			} else {
				// по любым другим ACTION - просто вызываем обновление виджета с запросом обновления в сервисе
				updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetID, true);
			}
		} else if (intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
			// Each instance is re-rendered with runService true, so every web-image widget's alarm
			// restarts from now.
			int[] widgetsExist = getAllWidgetsIDs(context);
			if (debug) debugTXT(" ");
			if (debug) debugTXT("onReceive поймал UPDATE_ALL_WIDGETS и вызывает updateWidgetView для всех widgets " + Arrays.toString(widgetsExist));
			if (widgetsExist.length < 1) {
				return;
			}
			for (int appWidgetId : widgetsExist) {
				updateWidgetView(context, AppWidgetManager.getInstance(context), appWidgetId, true);
			}
		} else if (intent.getAction().equalsIgnoreCase(WIDGET_ACTION)) {
			if (debug) debugTXT(" ");
			int appWidgetID = -1; // по умолчанию, параметр, который под ним пришел в Broadcast-intent при нажатии на виджет
			Bundle ext = intent.getExtras();
			if (ext != null) {
				appWidgetID = ext.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			}
			if (appWidgetID < 0) {
				if (debug) debugTXT("onReceive поймал WIDGET_ACTION... - widget [" + appWidgetID + "] (не был извлечен), отмена действия, return...");
				return;
			}
			// проверяю что пришедший appWidgetID в реальности еще существует != ранее удаленный из требований на обработку
			int[] widgetsExist = getAllWidgetsIDs(context);
			// Unlike the branch above, a stale id here is dropped silently, without a toast.
			boolean foundWidget = false;
			for (int n: widgetsExist) {
				if (n == appWidgetID) foundWidget = true;
			}
			if (!foundWidget) {
				if (debug) debugTXT("onReceive поймал WIDGET_ACTION... - widget [" + appWidgetID + "] больше не существует, return...");
				return;
			}
			if (debug) debugTXT("onReceive поймал WIDGET_ACTION для widget [" + appWidgetID + "]");
			executeAction(context, appWidgetID);// виджет существует --> получаем действие, которое ему сопоставлено и выполняем...
		} else {
			if (debug) debugTXT("");
			if (debug) debugTXT("onReceive поймал необрабатываемый ACTION : " + intent.getAction());
			super.onReceive(context, intent);
		}
	}

	/**
	 * Reads the widget's settings afresh and dispatches on action. "openMyMjDM" brings up
	 * MainActivity, with SINGLE_TOP reusing an instance already on top. "openHidden" proceeds only
	 * when actionAddress is non-empty, and any other value does nothing.
	 */
	private void executeAction(Context context, Integer appWidgetID) {
		WidgetPrefs wPrefs;
		// получаю из SharedPreference данные из Json о назначенном действии на WIDGET_ACTION для стартового appWidgetID
		wPrefs = MainActivity.getSavedObjectFromPreference(context, "MyMjDM_WIDGET_PREFS", "wID=" + appWidgetID, WidgetPrefs.class);
		if (wPrefs == null) {
			// настройки виджета не найдены
			if (debug) debugTXT(" - не найдены настройки widget [" + appWidgetID + "]");
			return;
		}
		// Below API 30 the Toasty queue is turned off; from API 30 these messages use plain Toasts
		// instead.
		if (Build.VERSION.SDK_INT < 30) Toasty.Config.getInstance().allowQueue(false).apply();
		// Logs the user name but masks the password.
		if (debug) debugTXT(" - action = '" + wPrefs.action + "' | actionAddress = '" + wPrefs.actionAddress + "' | auth = '" + wPrefs.actionUser + "'/'***'");
		switch (wPrefs.action) {
			case "openMyMjDM":
				if (debug) debugTXT(" - открываю myMjDM");
				Intent runApp = new Intent(context, MainActivity.class);
				runApp.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(runApp);
				break;
			case "openHidden":
				if (wPrefs.actionAddress.length() > 0) {
					// Two-tap confirmation: the first tap sets the shared flag, warns and
					// schedules a reset after 2000 ms, and a tap before the reset loads the page.
					// Taps at 0 and 1500 ms load it; taps at 0 and 2500 ms each count as a first
					// tap.
					if (wPrefs.actionConfirm) {
						// действие требует подтверждения по 2-ому нажатию на виджет
						if (doubleConfirmAction) {
							// это подтверждающее нажатие
							doubleConfirmAction = false;
							if (debug) debugTXT(" - action-действие подтверждено! удаляю Toast...");
							// On API 30 and later the warning toast is cancelled once confirmed;
							// below that the Toasty warning simply times out.
							if (Build.VERSION.SDK_INT >= 30) {
								// убираем показанное toast-предупреждение о необходимости подтверждения
								if (tst != null) tst.cancel();
							}
							openActionURL(context, wPrefs, appWidgetID);
						} else {
							doubleConfirmAction = true;
							if (debug) debugTXT(" - action-действие требует подтверждения - запущен таймер 2сек. ...   doubleConfirmAction = " + doubleConfirmAction);
							if (Build.VERSION.SDK_INT >= 30) {
								// показываем toast-предупреждение о необходимости дважды нажать на виджет
								tst = (Toast.makeText(context,context.getText(R.string.widget_actionNeedConfirm),Toast.LENGTH_SHORT));
								tst.show();
							} else {
								Toasty.warning(context,context.getText(R.string.widget_actionNeedConfirm),Toast.LENGTH_SHORT,true).show();
							}
							// The Handler binds to the looper of the thread running onReceive. The
							// reset also runs after a confirmed tap, when the flag is already
							// false.
							Handler handler = new Handler();
							handler.postDelayed(() -> {
								if (doubleConfirmAction && debug) debugTXT(" - action-действие - таймер вытек...");
								doubleConfirmAction = false;
							}, 2000);
						}
					} else {
						openActionURL(context, wPrefs, appWidgetID);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a WebView that is never attached, with JavaScript, DOM storage and database enabled,
	 * attaches MyWebViewActionClient and loads actionAddress. The client reports the outcome and
	 * answers auth challenges.
	 */
	private void openActionURL(Context context, WidgetPrefs wPrefs, Integer appWidgetID) {
		// отдельный WebView для выполнения action
		WebView actionWebView = new WebView(context);
		// setSafeBrowsingEnabled exists only from API 26, hence the guard.
		if (Build.VERSION.SDK_INT >= 26) actionWebView.getSettings().setSafeBrowsingEnabled(false);
		String currentAction;
		actionWebView.setVerticalScrollBarEnabled(false); // скрывать вертикальную полосу прокрутки
		actionWebView.getSettings().setSaveFormData(false); // без запоминания данных форм
		actionWebView.getSettings().setJavaScriptEnabled(true);
		actionWebView.getSettings().setDomStorageEnabled(true);
		actionWebView.getSettings().setDatabaseEnabled(true);
		actionWebView.setWebViewClient(new MyWebViewActionClient(context, appWidgetID, wPrefs));
		if ((wPrefs.actionAddress.toLowerCase().indexOf("http") == 0) && (wPrefs.actionAddress.length() >= 8)) {
			currentAction = wPrefs.actionAddress;
			// по действию action если имеется инфа о USER & PASS - раскодируем из Base64 в простой вид...
			if (wPrefs.actionUser.length() > 0) {
				// Stored credentials are Base64, and Base64.decode throws IllegalArgumentException
				// on malformed input. They are decoded into the same wPrefs object the client
				// already holds, so its auth handler sends plain text. The object is not saved
				// back here, and actionPass is decoded only when actionUser is non-empty.
				byte[] userData = android.util.Base64.decode(wPrefs.actionUser.getBytes(), Base64.DEFAULT);
				byte[] passData = android.util.Base64.decode(wPrefs.actionPass.getBytes(), Base64.DEFAULT);
				wPrefs.actionUser = new String(userData);
				wPrefs.actionPass = new String(passData);
			}
			if (wPrefs.actionSound) {
				MainActivity.playSound(context, R.raw.button_click_sound);
			}
			if (wPrefs.actionVibro) {
				MainActivity.vibrO(context, 85);
			}
			if (debug) debugTXT(" - открываем action-страницу для widget [" + appWidgetID + "]");
			actionWebView.loadUrl(currentAction);
		} else {
			// если адрес action не указан или некорректен, то сообщим об этом
			if (Build.VERSION.SDK_INT >= 30) {
				Toast.makeText(context, context.getText(R.string.widget_actionNoAddress) + " #" + appWidgetID, Toast.LENGTH_LONG).show();
			} else {
				Toasty.warning(context, context.getText(R.string.widget_actionNoAddress) + " #" + appWidgetID, Toast.LENGTH_LONG, false).show();
			}
			if (debug) debugTXT(" - обнаружен пустой action-адрес! показ предупреждения");
		}
	}

	/**
	 * Debug lines go to logcat at INFO level under one fixed tag.
	 */
	private static void debugTXT(String param) {
		String debugTAG = "*** myWGT ***";
		Log.i(debugTAG, param);
	}

	/**
	 * Converts a dp size to a cell count. The loop finds the smallest n ≥ 2 with size ≤ 70n − 30,
	 * and the method returns n − 1. For example 40 and 110 give 1, 111 and 180 give 2, and 250
	 * gives 3; zero or negative sizes give 1.
	 */
	private static int getCellsForSize(int size) {
		// построение таблицы "виджетно-свойственных" определено так: стандартный размер обычного виджета - 70x70dp
		int n = 2; // изначальное количество ячеек 70х70 для минимального размера виджета
		while ( size > ((70 * n) - 30) ) {
			++n; // 30 - это магическое число разности между "таблицей ячеек", как они представлены в Android как функция количества ячеек и точное значение размера виджета в дп конкретного устройства.
		}
		--n;// после выхода из цикла необходимо вернуть количество ячеек
		return n;
	}

	/**
	 * One instance per action load, holding the widget's settings, including the decoded
	 * credentials. It counts auth challenges so that a rejected login is not resent forever, and
	 * tracks whether the current page failed.
	 */
	private class MyWebViewActionClient extends WebViewClient {
		private String urlFinished = " ";
		private Integer authRequired = 0;
		private Boolean errorDetected = false;

		private WidgetPrefs widgetPrefs;
		private Integer wID;
		private Context context;

		public MyWebViewActionClient(Context context, Integer wID, WidgetPrefs widgetPrefs) {
			this.context = context;
			this.wID = wID;
			this.widgetPrefs = widgetPrefs;
		}

		/**
		 * A host from Uri.getHost that is null, e.g. for an unparsable address, never matches. Up
		 * to three challenges from the matching host are answered with the stored login, and the
		 * fourth shows a toast and resets the counter without proceeding. Challenges 1 to 3 raise
		 * the count to 1, 2 and 3, and challenge 4 sees 3 > 2.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// The action's credentials go only to the host of its address.
			if (!host.equalsIgnoreCase(Uri.parse(widgetPrefs.actionAddress).getHost())) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				return;
			}
			if (authRequired > 2) {
				// чтобы не уходить здесь в бесконечную авторизацию, надо обнулить счетчик и выйти...
				authRequired = 0;
				// сообщим пользователю что нам нужна авторизация и выходим...
				if (Build.VERSION.SDK_INT >= 30) {
					Toast.makeText(context,context.getText(R.string.widget_actionNeedAuth) + " #" + wID, Toast.LENGTH_LONG).show();
				} else {
					Toasty.error(context,context.getText(R.string.widget_actionNeedAuth) + " #" + wID, Toast.LENGTH_LONG,true).show();
				}
				if (debug) debugTXT(" - toast-предупреждение о необходимости авторизации!");
			} else {
				// action-страница требует авторизации - необходимо указать login-password
				if (debug) debugTXT(" - action-страница требует авторизации | использую user='" + widgetPrefs.actionUser + "' pass='***'");
				authRequired++;
				handler.proceed(widgetPrefs.actionUser, widgetPrefs.actionPass);
			}
		}
		/**
		 * Reset at each page start so that an error from an earlier page in this WebView does not
		 * suppress this page's success toast.
		 */
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			// обнулим флаг получения ошибки загрузки страницы и вызовем обычный метод при начале загрузки
			errorDetected = false;
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onPageFinished also runs after a failed load, so errorDetected keeps a success toast
			// from following an error toast.
			if (widgetPrefs.actionToast) {
				// если указано отображать тосты-сообщения о загрузке страницы и ошибки тоже не было, то покажем сообщение об успехе...
				if (!errorDetected) {
					if (Build.VERSION.SDK_INT >= 30) {
						Toast.makeText(context, context.getText(R.string.widget) + " #" + wID + "\n" + context.getText(R.string.widget_actionComplete), Toast.LENGTH_SHORT).show();
					} else {
						Toasty.success(context, context.getText(R.string.widget) + " #" + wID + "\n" + context.getText(R.string.widget_actionComplete), Toast.LENGTH_SHORT, true).show();
					}
				}
			}
			if (debug) debugTXT(" - action-действие выполнено (страница загружена)");
			// With actionUpdate set and a target other than -1, a target that is still placed is
			// re-rendered with runService true, which refreshes its image and restarts its alarm.
			// Otherwise a toast names the missing id.
			if (widgetPrefs.actionUpdate) {
				if (widgetPrefs.actionUpdID != -1) {
					// был установлен признак обновления другого виджета после выполнения действия...
					Boolean existed = false;
					int[] widgetsExist = getAllWidgetsIDs(context);
					for (int n : widgetsExist) {
						if (n == widgetPrefs.actionUpdID) existed = true;
					}
					if (existed) {
						// виджет для обновления найден...
						MyWidget.updateWidgetView(context, AppWidgetManager.getInstance(context), widgetPrefs.actionUpdID,true);
					} else {
						// необходимо сказать пользователю, показав предупреждение, что не изменился виджет
						if (Build.VERSION.SDK_INT >= 30) {
							Toast.makeText(context,context.getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" + context.getText(R.string.widget_updateIDnone) + " \"" + context.getText(R.string.app_name) + "\"",Toast.LENGTH_LONG).show();
						} else {
							Toasty.error(context,context.getText(R.string.widget) + " #" + widgetPrefs.actionUpdID + "\n" + context.getText(R.string.widget_updateIDnone) + " \"" + context.getText(R.string.app_name) + "\"",Toast.LENGTH_LONG,true).show();
						}
					}
				}
			}
		}
		/**
		 * Shows the code and description, and sets errorDetected so that onPageFinished skips its
		 * success toast.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// получена ошибка загрузки страницы - необходимо об этом сообщить пользователю...
			errorDetected = true;
			if (Build.VERSION.SDK_INT >= 30) {
				Toast.makeText(context,context.getText(R.string.widget) + " #" + wID + "\n" + context.getText(R.string.widget_actionOpenError) + "\n" + errorCode + " (" + description + ")",Toast.LENGTH_LONG).show();
			} else {
				Toasty.error(context,context.getText(R.string.widget) + " #" + wID + "\n" + context.getText(R.string.widget_actionOpenError) + "\n" + errorCode + " (" + description + ")",Toast.LENGTH_LONG,true).show();
			}
			if (debug) debugTXT(" - ошибка загрузки страницы: " + errorCode + " (" + description + ")");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		/**
		 * The API 23+ callback forwards to the older one so both paths show the same message. It
		 * is called for subresources too, so a failing image or script also marks the load as
		 * failed.
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		}
	}

	/**
	 * Settings of one widget, stored under "wID=<id>" in MyMjDM_WIDGET_PREFS; the constructor
	 * fills in the defaults. Opacities are tenths that become resource-name suffixes when
	 * multiplied by 10.
	 */
	static class WidgetPrefs {
		// ВАЖНО!! : объект Json по ключу wID=widgetID сохраняем в SharedPreference: MyMjDM_WIDGET_PREFS
		String type; // тип виджета: BUTTON или WEBIMAGE
		Boolean isNew;
		String buttonText; // параметры для type == BUTTON
		String buttonBGnd; // параметры для type == BUTTON
		Integer buttonOpacity; // параметры для type == BUTTON
		String buttonTCol; // параметры для type == BUTTON
		String pageAddress; // адрес Web-страницы
		String widgetUser; // логин для Web-страницы
		String widgetPass; // пароль для Web-страницы
		/**
		 * Refresh interval in seconds; the alarm uses timer × 1000 ms.
		 */
		Integer timer;
		String scaleType; // тип скалирования WEBIMAGE (fitCenter | fitXY)
		/**
		 * "openMyMjDM" or "openHidden". An empty string leaves the image and button without a tap
		 * action.
		 */
		String action; // --- OnClick ---
		String actionAddress; // urlAction
		String actionUser; // urlAction-user
		String actionPass; // urlAction-pass
		Boolean actionSound; // именно ACTION-sound
		Boolean actionVibro; // именно ACTION-vibro
		Boolean actionConfirm; // поле = true - если требуется подтверждение по второму клику на кнопку
		Boolean actionToast; // showActionUpdateToast - уведомление после выполнения действия
		Boolean actionUpdate; // --- извещение другого виджета об обновлении после выполнения action ---
		/**
		 * Widget re-rendered after the action page loads; -1 means none.
		 */
		Integer actionUpdID;
		/**
		 * SimpleDateFormat pattern, replaced by HH:mm when the widget is narrower than 2 columns.
		 */
		String timeFormat;
		Boolean showUpdate; // переключается через WIDGET_SHOWHIDE_UPDTIME
		Boolean showReload;
		Boolean showConfig;
		/**
		 * "green", "red" or "dark", with anything else meaning white. It also selects the
		 * ic_settings_<color> drawable.
		 */
		String elemColor;
		Integer elemOpacity;
		Boolean elemVibro;
		String backGround;
		/**
		 * Multiplied by 10 into the bg_<backGround>_<n> drawable name.
		 */
		Integer bgndOpacity;
		// инициализация настроек для виджетов через Json
		WidgetPrefs() {
			// всем параметрам присваиваем значения по умолчанию
			isNew = true;
			// A new widget is a web-image widget refreshing every 300 s with fitXY scaling. Its
			// action is openHidden with an empty address, so a tap does nothing until an address
			// is set.
			type = "WEBIMAGE";
			buttonText = "myMjDM action";
			buttonBGnd = "dark";
			buttonOpacity = 8;
			buttonTCol = "light";
			pageAddress = "";
			widgetUser = "";
			widgetPass = "";
			timer = 300;
			scaleType = "fitXY"; // тип скалирования WEBIMAGE (fitCenter | fitXY)
			action = "openHidden";
			actionAddress = "";
			actionUser = "";
			actionPass = "";
			actionSound = false;
			actionVibro = false;
			actionConfirm = false;
			actionToast = true;
			actionUpdate = false;
			actionUpdID = -1;
			timeFormat = "HH:mm:ss";
			showUpdate = true;
			showReload = true;
			showConfig = true;
			elemColor = "dark";
			elemOpacity = 9;
			elemVibro = true;
			backGround = "light";
			bgndOpacity = 8;
		}
	}// ---class-WidgetPrefs---
}// ---MyWidget---
