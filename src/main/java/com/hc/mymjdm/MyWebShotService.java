package com.hc.mymjdm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;

public class MyWebShotService extends Service {
	private Boolean debug = MainActivity.getDebug(); // debug-режим
	private String dbgPBar = ""; // служебная - накапливает значения прогресса загрузки

	// служебные
	@Override
	public void onCreate() {
		super.onCreate();

		// проверка активности webImage-виджетов
		if (!MainActivity.checkWEBIMAGEwidgetsExist(this)) stopSelf();
		else { // возобновление работы виджетов WEBIMAGE
			int[] widgetsIDs = MyWidget.getAllWidgetsIDs(this); // получить массив ID виджетов
			for (int wID : widgetsIDs) { // пробежка по всем открытым виджетам
				MyWidget.WidgetPrefs wPrefs = MainActivity.getSavedObjectFromPreference(this, "MyMjDM_WIDGET_PREFS", "wID="+wID, MyWidget.WidgetPrefs.class);
				if (wPrefs != null) {
					// A new widget is only marked active here and not drawn; already configured
					// WEBIMAGE widgets are redrawn when the service is recreated.
					if (wPrefs.isNew) { // если виджет еще не активен - снять признак нового и сохранить предпочтения
						wPrefs.isNew = false;
						MainActivity.saveObjectToSharedPreference(this, "MyMjDM_WIDGET_PREFS", "wID="+wID, wPrefs);
					} else {
						if (wPrefs.type.equals("WEBIMAGE")) { // для уже настроенного WEBIMAGE-виджета вызвать отрисовку
							MyWidget.updateWidgetView (this, AppWidgetManager.getInstance(this), wID, true);
						}
					}
				}
			}
		}

		// удержание сервиса живым...
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startMyOwnForeground();
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) startForeground(1, new Notification());
		else if  (debug) {debugTXT("Создание обычного сервиса (Android < M)");}
	}
	// начало foreground, который не дает убить себя системе
		private void startMyOwnForeground() {
			if  (debug) {debugTXT("Создаю Foreground сервис (Android >= 8.0)");}
			NotificationManager notificationManager;
			String NOTIFICATION_CHANNEL_ID = "com.hc.mymjdm";
			String channelName = getString(R.string.app_name) + " уведомления виджетов";

			// IMPORTANCE_NONE keeps the required foreground notification as unobtrusive as
			// possible.
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
			chan.setLightColor(Color.BLUE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(chan);

			String text = getString(R.string.service) + " \"" + getString(R.string.app_name) + "\" " + getString(R.string.widget_background);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_mymjdm)
				.setContentTitle(text)
				.setPriority(NotificationManager.IMPORTANCE_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
			startForeground(2, notification);
		}
		@Override
		public int onStartCommand(Intent intent, int flags, final int startId) {
			// проверить права 'display over other apps'
			if (!MainActivity.permissionsCanDrawOverlays(this)) { // если нет прав на отрисовку поверх других окон
				if  (debug) {debugTXT("Service не может быть запущен - отсутствуют права \"Allow display over other apps\" -> STOP Service");}
				stopSelf();
			}
			else if (intent != null) { // при запуске ищет wID виджета, для которого запускается, и обновляет его изображение...
				if (intent.getExtras() != null) { // параметры запуска

					Bundle setBundle = intent.getExtras();
					int wID = -1;
					if (setBundle != null) {
						String action = setBundle.getString("STOP", "");
						// A stop request only stops the service if no WEBIMAGE widgets remain; the
						// widgetID in the same bundle is still processed afterwards.
						if (action.equalsIgnoreCase("ACTION_STOP_FOREGROUND")) { // запрос на остановку сервиса
							if (!MainActivity.checkWEBIMAGEwidgetsExist(this)) { // остановка сервиса, если активных виджетов типа "webImage" нет
								if  (debug) {debugTXT("Service остановлен (нет WEBIMAGE виджетов)");}
								stopSelf();
							}
						}
						wID = setBundle.getInt("widgetID", -1);
					}
					// With no widgetID (-1) nothing is drawn.
					if (wID < 0) return super.onStartCommand(intent, flags, startId); // виджет не указан
					if  (debug) {debugTXT("Service onStartCommand для widget ["+wID+"]");}

					if (!MainActivity.checkWEBIMAGEwidgetsExist(this)) {
						if  (debug) {debugTXT(" - service остановлен (нет WEBIMAGE виджетов)");}
						stopSelf();
					}
					// updateWidget still runs even if stopSelf was just requested; stopSelf does
					// not end the current call.
					updateWidget(wID);
					return super.onStartCommand(intent, flags, startId);
				}
			} else { // запуск системой без входных данных
				if  (debug) {debugTXT("Service запущен системой для поддержки существующих виджетов | входных данных нет");}
				if (!MainActivity.checkWEBIMAGEwidgetsExist(this)) { // остановка сервиса, если активных виджетов типа "webImage" нет
					if  (debug) {debugTXT(" - service остановлен (нет WEBIMAGE виджетов)");}
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}

	// тело
		// html для предупреждения ошибки загрузки
		private String getWarningHTML(String txt) {
			return "<html lang=\"ru\" xml:lang=\"ru\">\n" +
				"\t<head>\n" +
				"\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
				"\t</head>\n" +
				"\t<body>\n" +
				"\t\t<div style=\"font-size:40px; width:100%; text-align:center; top:42%; position:fixed; color:#DD155F\">\n" +
				"\t\t\t"+txt+"\n" +
				"\t\t</div>\n" +
				"\t</body>\n" +
				"</html>";
		}
		// отображение прогресса загрузки на кнопке обновления виджета
		private void setRefresh(Integer wID, MyWidget.WidgetPrefs wPrefs, int rawZOOMprc) {
			// получить процент загрузки
			int rzPerc = Math.round(rawZOOMprc / 10) * 10; // процент загрузки, приведенный к десяткам
			// 100 maps to 0, so a finished load shows the idle refresh icon and no ic_refresh_100
			// drawable is needed.
			if (rzPerc == 100) rzPerc = 0;

			// перерисовать статус обновления
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.mywidget);
			remoteViews.setImageViewResource(R.id.toReload, MainActivity.getResourceByName(this, "drawable", "ic_refresh_"+rzPerc));
			// This is a partial RemoteViews with only the refresh icon set; it is sent on every
			// progress callback and merged into what the widget shows.
			appWidgetManager.partiallyUpdateAppWidget(wID, remoteViews);
		}
		// обновить изображение виджета
		private void updateWidget(Integer wID) {
			// получить предпочтения для этого виджета
			MyWidget.WidgetPrefs wPrefs = MainActivity.getSavedObjectFromPreference(this, "MyMjDM_WIDGET_PREFS", "wID="+wID, MyWidget.WidgetPrefs.class);
			if (wPrefs == null) { // настроек виджета нет в preferences
				if  (debug) {debugTXT(" - service не нашел настройки widget ["+wID+"] -> return...");}
				return;
			}
			if (wPrefs.isNew) { // если виджет еще не активен - снять признак нового и сохранить предпочтения
				wPrefs.isNew = false;
				MainActivity.saveObjectToSharedPreference(this, "MyMjDM_WIDGET_PREFS", "wID="+wID, wPrefs);
			}
			// обрабатываются только виджеты типа WEBIMAGE
			if (wPrefs.type.equals("WEBIMAGE")) {
				WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				// параметры окна
				WindowManager.LayoutParams params;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // для Android 6.0 
					// Drawing needs an overlay window type: TYPE_APPLICATION_OVERLAY from Android
					// O, TYPE_SYSTEM_ALERT on M–N; both need the draw-over-apps permission checked
					// in onStartCommand.
					params = new WindowManager.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSPARENT );
				}
				else { // для более старых API
					params = new WindowManager.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
				}
				// The overlay window is 0x0 at the origin so it is never visible on screen; it
				// only gives the WebView a window to render in.
				params.x = 0;
				params.y = 0;
				params.width = 0;
				params.height = 0;

				// загрузка страницы для изображения
				FrameLayout fL = new FrameLayout(this);

				final WebView webView = new WebView(this);
				LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				webView.setLayoutParams(webViewParam);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						webView.getSettings().setSafeBrowsingEnabled(false);
					}
					webView.setVerticalScrollBarEnabled(false);
					webView.getSettings().setSaveFormData(false); // для картинки не нужен
					WebSettings webViewSettings = webView.getSettings();
					webViewSettings.setJavaScriptEnabled(true);
					webViewSettings.setDomStorageEnabled(true);
					webViewSettings.setDatabaseEnabled(true);
					webViewSettings.setUseWideViewPort(true);
					// Scale 1 together with the wide viewport lets the whole page fit into the
					// measured view instead of opening zoomed in.
					webView.setInitialScale(1);
					// Clearing the cache makes each widget refresh fetch the current page rather
					// than a cached copy.
					webView.clearCache(true);
					webView.setWebViewClient(new MyWebViewServiceClient(wID, wPrefs, windowManager, fL));
					webView.setWebChromeClient(new WebChromeClient() { // для прогресса загрузки
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							try {
								setRefresh(wID, wPrefs, newProgress);
								if (debug) {
									dbgPBar = dbgPBar + newProgress + "... "; // отладка: накопление значений прогресса
								}
							}
							catch (Exception ex) { // ошибки отображения прогресса игнорируются
							}

						}
					});
				// добавить вебвиев на экран
				fL.addView(webView);
				windowManager.addView(fL, params);
				// загрузить страницу
				loadURL(webView, wPrefs, wID, false);
			}
		}
		private class MyWebViewServiceClient extends WebViewClient {
			private Integer wID;
			private MyWidget.WidgetPrefs wPrefs;
			private WindowManager wM;
			private FrameLayout fL;
			private Boolean urlFinished = false;

			public MyWebViewServiceClient (Integer wID, MyWidget.WidgetPrefs wPrefs, WindowManager wM, FrameLayout fL) {
				super();
				this.wID = wID;
				this.wPrefs = wPrefs;
				this.wM = wM;
				this.fL = fL;
			}

			private Integer authRequired = 0;
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// The widget's credentials go only to the host of its page address.
				if (!host.equalsIgnoreCase(Uri.parse(wPrefs.pageAddress).getHost())) {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
					return;
				}
				// Counts credential attempts for this client; after three proceed() calls (counter
				// 0,1,2) the next request shows the auth-error page instead of retrying, avoiding
				// an endless loop on wrong credentials.
				if (authRequired > 2) { // для обработки ошибочной авторизации
					// Resetting to 0 lets a later load of the same client try the credentials
					// again.
					authRequired = 0;
					view.stopLoading();
					view.loadDataWithBaseURL(null, getWarningHTML("<span style=\"color:#000;\">"+wPrefs.pageAddress+"</span><br>"+getString(R.string.widget_authError)+"..."), "text/html", "UTF-8", null);
					if(debug) {debugTXT(" - html-предупреждение о необходимости авторизации!");}
				}
				else {
					if(debug) {debugTXT(" - страница требует авторизации | использую user='"+wPrefs.widgetUser+"' pass='***'");}
					authRequired++;
					handler.proceed(wPrefs.widgetUser, wPrefs.widgetPass);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(final WebView webView, String url) {
				// A page that finishes again (a redirect, say) is not shot a second time.
				if (urlFinished) return;
				urlFinished = true;
				// размер экрана
				Point lScreen = new Point();

				final Runnable drawTask = new Runnable() {
					public void run() {
						// отрисовка изображения из webView
						try {
							// Throws IllegalArgumentException when width or height is 0; the catch
							// below handles that by reloading the page.
							Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
								webView.draw(canvas);

							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
							RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.mywidget);

							// The overlay frame is removed only after the page is drawn into the
							// bitmap; removing it first would detach the WebView being captured.
							wM.removeView(fL);

							// A null scaleType is stored back as "fitXY", so later updates of this
							// prefs object see the default explicitly.
							if (wPrefs.scaleType == null) wPrefs.scaleType = "fitXY"; // если тип масштабирования не был указан
							switch (wPrefs.scaleType){
								case "fitCenter":
									remoteViews.setViewVisibility(R.id.WEBIMAGE_fitCenter, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.WEBIMAGE_fitXY, View.GONE);
									remoteViews.setImageViewBitmap(R.id.WEBIMAGE_fitCenter, bitmap);
									break;
								// Any value other than "fitCenter" falls here; exactly one of the
								// two image views is visible at a time.
								default: // fitXY
									remoteViews.setViewVisibility(R.id.WEBIMAGE_fitXY, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.WEBIMAGE_fitCenter, View.GONE);
									remoteViews.setImageViewBitmap(R.id.WEBIMAGE_fitXY, bitmap);
							}

							appWidgetManager.partiallyUpdateAppWidget(wID, remoteViews); // the widget keeps its buttons and time
							webView.destroy(); // the page is shot, its WebView is done

							if (debug) {debugTXT(" - service обновил картинку в widget ["+wID+"]");}
						}
						catch (IllegalArgumentException ex) { // например, нулевые width и height
							if(debug) {debugTXT(" - (!) ошибка преобразования... w=0, h=0");}
							ex.printStackTrace();
							// Resets the finished flag and reloads with reloadWidget=true, so
							// credentials are not decoded again; each failed capture triggers
							// another full load with no retry limit.
							urlFinished = false; // перезапустить попытку
							loadURL(webView, wPrefs, wID, true);
					}
				}
				};

				if(debug) {
					debugTXT(" - прогресс загрузки: "+dbgPBar);
					dbgPBar = ""; // сброс отладки счетчика процентов
					debugTXT(" - страница загружена, преобразование в bmp для widget ["+wID+"]");
				}
				wM.getDefaultDisplay().getSize(lScreen);
				final int v[] = {lScreen.x, lScreen.y};

				// размер под экран в альбомной ориентации
				webView.measure(View.MeasureSpec.makeMeasureSpec(v[0] < v[1] ? v[1] : v[0], View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v[0] < v[1] ? v[0] : v[1], View.MeasureSpec.EXACTLY));
				// override page dimensions with the direct value
				webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
				// The bitmap is taken 1.5 s after onPageFinished so scripts and late layout can
				// settle; drawing immediately may capture an incomplete page.
				webView.postDelayed(drawTask, 1500);

				super.onPageFinished(webView, url);
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				if (debug) {debugTXT(" - ошибка загрузки страницы: "+errorCode+" ("+description+")");}
				super.onReceivedError(webView, errorCode, description, failingUrl);
			}

			@TargetApi(Build.VERSION_CODES.M) // для Android 6.0 (23 API)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		}
		/**
		 * Retries pass reloadWidget=true so credentials decoded on the first call are not
		 * Base64-decoded a second time; only the first call (false) decodes widgetUser/widgetPass
		 * in place on the shared wPrefs object.
		 */
		public void loadURL(WebView webView, MyWidget.WidgetPrefs wPrefs, int wID, Boolean reloadWidget) {
			String reload = !reloadWidget ? "" : "повторно ";
			if(wPrefs.pageAddress.toLowerCase().indexOf("http") == 0 && wPrefs.pageAddress.length() >= 8) { // мин. длина самой короткой ссылки "https://"
				String pageAddress = wPrefs.pageAddress;
				// Only pages at that host ending in w.html receive the widget id and timer as
				// query parameters.
				if (wPrefs.pageAddress.indexOf("//widgets.example") > 0 && wPrefs.pageAddress.indexOf("w.html") > 0) {
					pageAddress = pageAddress + "?id="+wID+"&timer="+wPrefs.timer;
				}

				// декодирование
				if (wPrefs.widgetUser.length() > 0 && !reloadWidget) { // при повторной загрузке данные уже декодированы
					byte[] data = Base64.decode(wPrefs.widgetUser.getBytes(), Base64.DEFAULT);
					byte[] data2 = Base64.decode(wPrefs.widgetPass.getBytes(), Base64.DEFAULT);
					wPrefs.widgetUser = new String(data); wPrefs.widgetPass = new String(data2);
				}

				if (debug) {debugTXT(" - service "+reload+"загружает \"" +pageAddress+"\" для widget ["+wID+"]");}
				webView.loadUrl(pageAddress);

			} else { // нет адреса для загрузки
				webView.loadDataWithBaseURL(null, getWarningHTML(getString(R.string.widget_pageAddressNotConfigured)), "text/html", "UTF-8", null);
				if(debug) {debugTXT(" - обнаружен пустой адрес страницы. "+reload+"предупреждение.");}
			}
		}
		// обновление web-виджетов при изменении ориентации устройства
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			int orientation = getResources().getConfiguration().orientation;

			if(debug) {debugTXT(" ");}
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if  (debug) {debugTXT("(!) Service обнаружил смену ориентации на Landscape");}
			}
			else {
				if (debug) {debugTXT("(!) Service обнаружил смену ориентации на Portrait");}
			}
			int[] widgets =  MainActivity.getWEBIMAGEwidgetsIDs(this);
			if  (debug) {debugTXT(" - вызываю обновление web-виджетов : " + Arrays.toString(widgets));}

			for (int wID : widgets) {
				MyWidget.updateWidgetView(this, AppWidgetManager.getInstance(this), wID, true); // вызвать обновление изображения
			}
		}
		// отладочный вывод в лог
		private void debugTXT(String txt) {
			Log.i("*** webSS ***", txt);
		}
	// IBINDER
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
}
