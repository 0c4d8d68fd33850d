/*
 * Shows a saved server's web page in a WebView placed inside a swipe-to-refresh layout, with a
 * progress bar laid over it. Each server has one page holder, and the holders live in a static
 * array indexed by server position, so a page built once survives leaving and re-entering the
 * fragment. onCreateView either returns the cached root view or inflates a new layout. On a new
 * layout it builds or reuses the holder for the current server, reattaches that holder's views,
 * and updates the activity's toolbar, drawer items and home/refresh/copy buttons. A WebViewClient
 * on each holder does three things: it sends special link schemes to other apps, it answers HTTP
 * auth for the server's own hosts, and it stops auto-refresh while a page loads and restarts it
 * when the page finishes.
 */
package com.hc.mymjdm.ui.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hc.mymjdm.CustomSwipeToRefresh;
import com.hc.mymjdm.MainActivity;
import com.hc.mymjdm.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class WebFragment extends Fragment {
	/**
	 * Read once, when the fragment object is constructed, so a later change to the activity's
	 * debug flag does not reach this instance.
	 */
	private Boolean debug = MainActivity.getDebug();
	private TextView warningTextView;
	private ConstraintLayout webLayout;
    /**
     * Indexed by server position in mainActivity.servers. It is static, so the holders and their
     * WebViews, with their history, outlive any one fragment instance. onCreateView grows it with
     * Arrays.copyOf, and nothing here shrinks it.
     */
    public static W[] w=new W[0];
	/**
	 * Set again on every onCreateView, and read by the static helpers' callers through the WebView
	 * callbacks below.
	 */
	private static MainActivity mainActivity;
	/**
	 * Server index of the holder attached by the last full build. The fast path reads it for the
	 * title and drawer text without setting it, so there it still holds that earlier value.
	 */
	private static Integer _id = 0;
	/**
	 * Root view of the last full build, handed back as is on the fast path. It is an instance
	 * field, so it lasts only as long as this fragment object.
	 */
	public View memoryView;
	/**
	 * Gathers progress values between page finishes in debug mode; onPageFinished logs it and then
	 * clears it.
	 */
	private String dbgPBar="";
	
    /**
     * Page holder for one server. inflated is true once its views are built. opened is true once
     * any page has finished loading in it. currURI is the URL of the last page that started
     * loading.
     */
    public static class W{
    	public Boolean inflated,opened;
    	public String homeURI,currURI;
		public ProgressBar pBar;
		public CustomSwipeToRefresh sLayout;
		public WebView wView;
    	
    	/**
    	 * A new holder has null view fields until inflateWobject_for_serverID fills them.
    	 */
    	public W(){
    		inflated=opened=false;
    		homeURI=currURI="";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		mainActivity=(MainActivity)getActivity();
       	// onPageFinished compares currFr to decide whether to restart auto-refresh.
       	mainActivity.currFr="WebFragment";
		if(debug) debugTXT(" ");
		
		if(mainActivity.toolbarOFF){
			mainActivity.findViewById(R.id.toolbar).setVisibility(View.GONE);
			if(debug) debugTXT("Тулбар скрыт, т.к. toolbarOFF="+mainActivity.toolbarOFF);
		}
		
		// All four activity timers are stopped every time the page screen is shown.
		mainActivity.stopTimer(mainActivity.jTimer);
		mainActivity.stopTimer(mainActivity.sTimer);
		mainActivity.stopTimer(mainActivity.fineTimer);
		mainActivity.stopTimer(mainActivity.ipTimer);
		
		// At most one permission is asked for per call. Storage is asked for only once the
		// microphone is already granted, and the activity's permissionsRequest flag stops further
		// requests. This runs only on API 23 and up, where runtime permissions exist.
		if(!mainActivity.permissionsRequest&&mainActivity.micButton&&mainActivity.listening){
			if(Build.VERSION.SDK_INT>=23){
				if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
					mainActivity.permissionsRequest=true;
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},13);
				}
				else if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
					mainActivity.permissionsRequest=true;
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},110);
				}
			}
		}

		// Auto-refresh starts here whenever any server exists. onPageStarted stops it again and
		// onPageFinished restarts it.
		if(mainActivity.servers.length>0) mainActivity.startAutoRefreshPage();
		
        if(!mainActivity.changedCriticalParameter){
        	if (memoryView!=null){ 
        		if(debug) debugTXT(" - memoryView != null :)");
        	}
        	else{
        		if(debug) debugTXT(" - memoryView == null :(");
        	}
        }
        if((memoryView!=null)&&(!mainActivity.changedCriticalParameter)&&(w.length>0)&&(w[mainActivity.currServer].homeURI.length()>4)&&(w[mainActivity.currServer].currURI.length()>4)){
        	if(debug) debugTXT("========== возврат во фрагмент "+mainActivity.currFr+" без инициализации ==========");
            // An "<open URL>" entry holds a link the user typed in, not a configured server, so
            // refresh is turned off for it.
            if (mainActivity.servers[mainActivity.currServer].name.equals("<open URL>")){
            	mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
            	mainActivity.leftRefresh.setEnabled(false);
            	mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
            	mainActivity.rightRefresh.setEnabled(false);
            }
            else{
            	mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_enable);
            	mainActivity.leftRefresh.setEnabled(true);
            	mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_enable);
            	mainActivity.rightRefresh.setEnabled(true);
            }
    	   	if(mainActivity.servers[_id].name.equals("<open URL>")) mainActivity.getSupportActionBar().setTitle("");
    	   	else mainActivity.getSupportActionBar().setTitle(mainActivity.servers[_id].name);
            if(mainActivity.toolbarOFF){
        		if(mainActivity.servers[_id].name.equals("<open URL>")) mainActivity.drawerItem_setText("LEFT","nav_servers", getString(R.string.menu_servers));	
        		else mainActivity.drawerItem_setText("LEFT","nav_servers", mainActivity.servers[_id].name);
            }
            else{
            	mainActivity.drawerItem_setText("LEFT","nav_servers", getString(R.string.menu_servers));
            }
            // The icon is set again 250 ms later through a Handler on the calling thread's looper,
            // so this runs after onCreateView has returned.
            new Handler().postDelayed(new Runnable(){
            	@Override
            	public void run(){
            		mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_servers_white);
            	}	
            }, 250);
			return memoryView;
        }
		
		View root = inflater.inflate(R.layout.fragment_web, container, false);
		if(debug) debugTXT("========== инициализация фрагмента "+mainActivity.currFr+" ==========");
		webLayout = root.findViewById(R.id.webLayout);
		warningTextView = root.findViewById(R.id.warningTextView);
		// The add-server icon replaces the last character of the warning text. The text must not
		// be empty, or the span start becomes -1.
		ImageSpan imgSpan = new ImageSpan(root.getContext(),R.drawable.ic_addserver_gray);
		SpannableString string = new SpannableString(warningTextView.getText());
		string.setSpan(imgSpan, warningTextView.getText().length()-1, warningTextView.getText().length()-0, 0);
		warningTextView.setText(string);

		if((mainActivity.servers.length>0)&&(mainActivity.servers[mainActivity.servers.length-1].name.equals("<open URL>"))&&(mainActivity.currServer!=mainActivity.servers.length-1)){
			// Если последний элемент servers[] - введённая ссылка <open URL>, а выбран другой сервер - удаляем её из массива
			mainActivity.servers=Arrays.copyOf(mainActivity.servers,mainActivity.servers.length-1);
		}

		if(mainActivity.servers.length>0){
			_id=mainActivity.currServer;
			if(debug) debugTXT(" - обработка объектов страницы для servers["+_id+"] , servers[].length="+mainActivity.servers.length+" , w[].length="+w.length);
			// Grows w to reach _id and fills every null slot, including gaps below _id, with an
			// empty holder. Example: w.length 1 and _id 3 give a copy of length 4 with slots 1–3
			// null, and each of those gets a new W().
			if(w.length<_id+1){
				w=Arrays.copyOf(w,_id+1);				
				for(int i=0;i < w.length;i++){
					if(w[i]==null){
						w[i]=new W();
						if(debug) debugTXT(" - создан новый пустой объект w["+i+"]");
					}
				}
				if(debug) debugTXT(" - объектов до id="+_id+" не было. Созданы новые, теперь w[].length = "+w.length);
			}
			// An inflated holder is reused unless a critical parameter changed. In that case the
			// old holder is replaced, which drops its WebView and history, and new views are
			// built.
			if((w[_id].inflated)&&(!mainActivity.changedCriticalParameter)){
				if(debug) debugTXT(" - объект w["+_id+"] для servers["+_id+"] уже есть и наполнен");
			}
			else{
				if(mainActivity.changedCriticalParameter){
					if(debug) debugTXT(" - обнаружен changedCriticalParameter="+mainActivity.changedCriticalParameter+". пересоздаю и переназдуваю w["+_id+"]");
					w[_id]=new W();
				}
				else{
					if(debug) debugTXT(" - наполняю пустой объект w["+_id+"]:");
				}
				inflateWobject_for_serverID(_id);
				if(debug) debugTXT(" - наполнен w["+_id+"]");
			}
			// The holder's views outlive the fragment's layout and may still sit in the previous
			// webLayout. Adding a view that already has a parent throws IllegalStateException, so
			// each view is detached first.
			removeView(w[_id].pBar);
			removeView(w[_id].wView);
			removeView(w[_id].sLayout);
			if(debug) debugTXT(" - выгружаю в webLayout <= w["+_id+"].sLayout <- w["+_id+"].wView <- w["+_id+"].pBar ");
			// Order of nesting: the swipe layout goes into webLayout, the WebView into the swipe
			// layout, and the progress bar into the WebView as an overlay at the top.
			webLayout.addView(w[_id].sLayout);
			w[_id].sLayout.addView(w[_id].wView);
			w[_id].wView.addView(w[_id].pBar);
			// The no-servers branch below may set this back to "add".
			mainActivity._do="";
		}
		
		warningTextView.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.nav_addserver));
			
		mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_servers_white);
        if(mainActivity.toolbarOFF) getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        else getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
		
		// With no servers, home, refresh and copy are all disabled, the activity's _do and _id are
		// set to "add" and 0, and the warning linking to the add-server screen is shown.
		if(mainActivity.servers.length==0){
			mainActivity._do="add";
			mainActivity._id=0;
        	mainActivity.getSupportActionBar().setTitle("");	
			mainActivity.leftHome.setImageResource(R.drawable.ic_home_disable);
            mainActivity.leftHome.setEnabled(false);
			mainActivity.rightHome.setImageResource(R.drawable.ic_home_disable);
            mainActivity.rightHome.setEnabled(false);
			mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
            mainActivity.leftRefresh.setEnabled(false);
			mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
            mainActivity.rightRefresh.setEnabled(false);
			mainActivity.leftCopy.setImageResource(R.drawable.ic_copy_disable);
            mainActivity.leftCopy.setEnabled(false);           
			mainActivity.rightCopy.setImageResource(R.drawable.ic_copy_disable);
            mainActivity.rightCopy.setEnabled(false);
            mainActivity.drawerItem_Check_unCheck("LEFT", "nav_addserver", false);
    		warningTextView.setVisibility(View.VISIBLE);            
    		if(debug) debugTXT("Отображаю предупреждение, что записей серверов нет!");
		}
		else{
        	if (mainActivity.servers[_id].name.equals("<open URL>")) mainActivity.getSupportActionBar().setTitle("");	
        	else mainActivity.getSupportActionBar().setTitle(mainActivity.servers[_id].name);
        	if(!mainActivity.useRightMenu){
        		mainActivity.drawerItem_Visible_inVisible("LEFT","nav_addserver", false);
        		mainActivity.drawerItem_Visible_inVisible("LEFT","nav_servers", true);
        	}
			mainActivity.drawerItem_EnableDisable("LEFT", "nav_servers", true);
			mainActivity.drawerItem_EnableDisable("RIGHT","nav_addserverRight", true);
			mainActivity.drawerItem_Check_unCheck("RIGHT","nav_addserverRight", false);			
            // An "<open URL>" entry loses home and refresh, while copy is enabled for every
            // server.
            if (mainActivity.servers[_id].name.equals("<open URL>")){
            	mainActivity.leftHome.setImageResource(R.drawable.ic_home_disable);
            	mainActivity.leftHome.setEnabled(false);
            	mainActivity.rightHome.setImageResource(R.drawable.ic_home_disable);
    			mainActivity.rightHome.setEnabled(false);
            	mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_disable);
    			mainActivity.leftRefresh.setEnabled(false);
    			mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_disable);
    			mainActivity.rightRefresh.setEnabled(false);
            }
            else{
            	mainActivity.leftHome.setImageResource(R.drawable.ic_home_enable);
            	mainActivity.leftHome.setEnabled(true);
            	mainActivity.rightHome.setImageResource(R.drawable.ic_home_enable);
                mainActivity.rightHome.setEnabled(true);
            	mainActivity.leftRefresh.setImageResource(R.drawable.ic_refresh_enable);
            	mainActivity.leftRefresh.setEnabled(true);
                mainActivity.rightRefresh.setImageResource(R.drawable.ic_refresh_enable);
            	mainActivity.rightRefresh.setEnabled(true);
            }
            mainActivity.leftCopy.setImageResource(R.drawable.ic_copy);
            mainActivity.leftCopy.setEnabled(true);
            mainActivity.rightCopy.setImageResource(R.drawable.ic_copy);
            mainActivity.rightCopy.setEnabled(true);
            if(mainActivity.toolbarOFF){
        		if(mainActivity.servers[_id].name.equals("<open URL>")) mainActivity.drawerItem_setText("LEFT","nav_servers", getString(R.string.menu_servers));	
        		else mainActivity.drawerItem_setText("LEFT", "nav_servers", mainActivity.servers[_id].name);
            }
            else{
            	mainActivity.drawerItem_setText("LEFT", "nav_servers", getString(R.string.menu_servers));
            }
			warningTextView.setVisibility(View.GONE);
			w[_id].sLayout.setVisibility(View.VISIBLE);
			if(mainActivity.servers[_id].swipe) w[_id].sLayout.setEnabled(true);
			else w[_id].sLayout.setEnabled(false);
			// The home page is loaded only until a first page has finished in this holder. After
			// that the WebView keeps whatever it last showed.
			if(!w[_id].opened) loadURI(_id,w[_id].homeURI);
			mainActivity.inflateServersList_in_rightMenu();
		}

        new Handler().postDelayed(new Runnable(){
        	@Override
        	public void run(){
        		mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_servers_white);
        	}	
        }, 250);
		// The flag is cleared only after a full build, so the next entry can take the fast path
		// with this root.
		mainActivity.changedCriticalParameter=false;
		memoryView=root;
		return root;
	}

	
    /**
     * Returns true only when the view was detached. The view must not be null, and its parent is
     * assumed to be a ViewGroup.
     */
    public static Boolean removeView(View view) {
        if (view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            return true;
        }
        return false;
    }
	
	/**
	 * Builds the views and callbacks for holder id. w[id] and mainActivity.servers[id] must
	 * already exist, and inflated is set before anything else is built.
	 */
	private void inflateWobject_for_serverID(Integer id){
		w[id].inflated=true;
		w[id].sLayout = new CustomSwipeToRefresh(getActivity(), null);
		// View ids come from the server index as id*10+1, +2 and +3, so the three views get
		// different ids. Example: index 2 gives 21, 22 and 23.
		w[id].sLayout.setId(id*10+1);
		if(debug) debugTXT("    - w["+id+"].sLayout id = "+w[id].sLayout.getId());
		// Параметры лейаута:
		w[id].sLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Параметры для WebView:
        w[id].wView = new WebView(getActivity());
        w[id].wView.setId(id*10+2);
		if(debug) debugTXT("    - w["+id+"].wView id = "+w[id].wView.getId());
        // Параметры лейаута:
		w[id].wView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Параметры ПрогрессБара:
		w[id].pBar = new ProgressBar(getActivity(),null,0,R.style.progressBar);
        w[id].pBar.setId(id*10+3);
		if(debug) debugTXT("    - w["+id+"].pBar id = "+w[id].pBar.getId());
		w[id].pBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progressbar_states));
		w[id].pBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
     	// Параметры веб-страницы
        w[id].wView.getSettings().setJavaScriptEnabled(true);
		w[id].wView.getSettings().setDomStorageEnabled(true);
		w[id].wView.getSettings().setDatabaseEnabled(true);
        w[id].wView.getSettings().setAllowFileAccess(true);
		w[id].wView.getSettings().setAllowContentAccess(true);
		
		// For a "wide" server the page starts at 1 percent scale with a wide viewport, so it opens
		// zoomed out. Pinch zoom is on, and the on-screen zoom buttons show only when zoom is also
		// set.
		if(mainActivity.servers[id].wide) {
			w[id].wView.getSettings().setUseWideViewPort(true);
			w[id].wView.setInitialScale(1);
			w[id].wView.getSettings().setBuiltInZoomControls(true);
			w[id].wView.getSettings().setSupportZoom(true);
			if(mainActivity.servers[id].zoom) w[id].wView.getSettings().setDisplayZoomControls(true); else w[id].wView.getSettings().setDisplayZoomControls(false);
		}
		
		// Replaces the WebView's default user agent with a desktop one for this server only.
		if(mainActivity.servers[id].pcUA){
			if(debug) debugTXT(" - использую PC UserAgent 'Mozilla/5.0 (X11; Linux x86_64)'");
			// ставим UserAgent
			w[id].wView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
		}

		// currURI starts equal to homeURI, so the fast-path length check and swipe reload have a
		// value before any page loads.
		w[id].homeURI=mainActivity.serverHome(mainActivity.servers[id]);
		w[id].currURI=w[id].homeURI;
		// Each holder gets its own client carrying its index, so callbacks touch only that
		// server's holder.
		w[id].wView.setWebViewClient(new MyWebViewClient(id));
		w[id].wView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged (WebView view, int newProgress){
				try{
					// Progress runs from 0 to 100. At 100 the bar is hidden, and onPageStarted
					// shows it again. Any exception is swallowed, for example the
					// NullPointerException if w[id] has meanwhile been replaced by a holder with
					// no bar.
					w[id].pBar.setProgress(newProgress);
					if(debug) dbgPBar=dbgPBar+newProgress+"... ";
					if(newProgress==100) w[id].pBar.setVisibility(View.GONE);
				}catch(Exception ex){}
			}
		});
		// Отрисовка цветов анимации кольца обновления
		w[id].sLayout.setColorSchemeResources(R.color.colorPrimary);
		// Обработчик свайпа
		w[id].sLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				// A swipe reloads currURI only when the page is scrolled to the top (scrollY 0). A
				// swipe further down the page loads nothing.
				int y = w[id].wView.getScrollY();
				if(debug) debugTXT("SWIPE DOWN detected! webView.getScrollY()="+y);
				if(y<1) loadURI(id,w[id].currURI);
			}
		});
	}
	
	/**
	 * The holder must already be inflated, or wView is null. The same holds for the two helpers
	 * below.
	 */
	public static void loadURI(int id,String s){
		w[id].wView.loadUrl(s);
	}
	
	public static boolean webViewCanGoBack(int id){
		return w[id].wView.canGoBack();
	}

	public static void webViewGoBack(int id){
		w[id].wView.goBack();
	}
	
	// Opens a link in another app; a link that no app takes is left alone.
	private void openOutside(Intent intent){
		try{ startActivity(intent); }catch(ActivityNotFoundException ex){}
	}

	/**
	 * Logs the line, then appends it with an HH:mm:ss stamp to the activity's debug TextView. If
	 * the fragment is detached or the view is missing, the append fails and is ignored.
	 */
	private void debugTXT(String s){
		Log.i("*** WEB ***", s);
		String currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
		try{
			((TextView)(getActivity().findViewById(R.id.debugTV))).append("\n"+currentTime+" "+s);
		}catch(Exception ex){}
	}
	
	private class MyWebViewClient extends WebViewClient{
		private Integer id;
		/**
		 * Counts credential answers for this holder. onPageFinished resets it, and the fallback
		 * page in onReceivedHttpAuthRequest resets it too.
		 */
		private Integer authRequired=0;
		public MyWebViewClient(Integer w_id){
			id=w_id;
		}
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Older-API overload. Its routing matches the request-based overload, but it does not
			// stop auto-refresh before handing a link to another app.
			if(url.startsWith("mymjdm:")||url.startsWith("tel:")||url.startsWith("sms:")||url.startsWith("smsto:")||url.startsWith("mms:")||url.startsWith("mmsto:"))
			{ // ссылки на приложение, телефон и сообщения открываем внешним приложением
				openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			if(url.startsWith("mailto:")){
				openOutside(new Intent(Intent.ACTION_SENDTO,Uri.parse(url)));
				return true;
			}
			else view.loadUrl(url);
			return true;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
			String url = request.getUrl().toString();
			if(url.startsWith("mymjdm:")||url.startsWith("tel:")||url.startsWith("sms:")||url.startsWith("smsto:")||url.startsWith("mms:")||url.startsWith("mmsto:"))
			{ // ссылки на приложение, телефон и сообщения открываем внешним приложением
				// Auto-refresh is stopped before the other app opens.
				mainActivity.stopAutoRefreshPage();
				openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			if(url.startsWith("mailto:")){
				mainActivity.stopAutoRefreshPage();
				openOutside(new Intent(Intent.ACTION_SENDTO,Uri.parse(url)));
				return true;
			}
			else view.loadUrl(url);
			return true;
		}
		
		private boolean isServerHost(String host){
			if(host==null) return false;
			String[] addresses={mainActivity.servers[id].address,mainActivity.servers[id].altAddress};
			for(String a:addresses){
				if(a==null||a.length()==0) continue;
				String h=Uri.parse("http://"+a).getHost();
				if(h!=null&&h.equalsIgnoreCase(host)) return true;
			}
			return false;
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm){
			// Hosts other than the server's own get the default WebViewClient handling, which
			// cancels the request.
			if(!isServerHost(host)){
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				return;
			}
			// Stored credentials are offered three times while the counter goes 0, 1, 2. The
			// fourth request resets the counter, stops loading and shows an inline page with
			// currURI and the auth error text. Example: with a wrong password there are three
			// proceeds, then the error page.
			if(authRequired>2){
				authRequired=0;
				view.stopLoading();
				view.loadDataWithBaseURL(null,"<html lang=\"ru\" xml:lang=\"ru\">\n"+
				    	"\t<head>\n"+
				    	"\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"+
				    	"\t</head>\n"+
				    	"\t<body>\n"+
				    	"\t\t  <div style=\"font-size:24px; width:100%; text-align:center; top:42%; position:fixed; color:#DD155F\">\n"+
				    	"\t\t\t<span style=\"color:#000;\">"+w[id].currURI+"</span><br>"+getString(R.string.widget_authError)+"...\n"+
				    	"\t\t  </div>\n"+
				    	"\t</body>\n"+
				    	"</html>", "text/html", "UTF-8", null);		      
				if(debug) debugTXT(" - html-предупреждение о необходимости авторизации!");
			}
			else{
				// The password is masked in the debug line.
				if(debug) debugTXT("Запрошенная страница требует авторизации. Использую user='"+mainActivity.servers[id].user+"' pass='***'");
				authRequired++;
				handler.proceed(mainActivity.servers[id].user,mainActivity.servers[id].pass);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			if(debug) debugTXT("Переход w["+id+"] по url = "+url);
			// Auto-refresh is held off during a load. The URL stored as currURI is the one a swipe
			// reloads and the fast path checks.
			mainActivity.stopAutoRefreshPage();
			w[id].currURI=url;
			w[id].pBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView webView, String url){
			// Ends any swipe spinner and marks the holder as opened, so onCreateView stops forcing
			// the home page.
			w[id].sLayout.setRefreshing(false);
			w[id].opened = true;
			authRequired=0; // a page came, so the next request for credentials is counted afresh
			if(debug) {
				debugTXT("прогресс загрузки: " + dbgPBar);
				dbgPBar="";
				debugTXT("Загрузка uri завершена!");
				debugTXT("w["+ id +"].currURI = '" + w[id].currURI + "'   w[" + id + "].homeURI = '" + w[id].homeURI + "'");
			}
			// Auto-refresh comes back only when the activity's current screen is not settings,
			// about or web settings.
			if(!mainActivity.currFr.equals("SettingsFragment")&&!mainActivity.currFr.equals("AboutFragment")&&!mainActivity.currFr.equals("WebSettingsFragment")){
				mainActivity.startAutoRefreshPage();
			}
			super.onPageFinished(webView,url);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
			// Only logs; the default handling then runs.
			if(debug) debugTXT("Ошибка загрузки страницы: "+errorCode+" ("+description+")");
			super.onReceivedError(webView, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
			// The request-based overload is forwarded to the older one, so both report errors
			// through the same debug line.
			onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		}
	}
}
