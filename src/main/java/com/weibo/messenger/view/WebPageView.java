/*
 * Runs an in-app browser for the URL passed in the "target_url" extra. onCreate configures the
 * WebView and cookies, picks the header title from the URL prefix, and loads the page only when a
 * URL was given. WebClient intercepts group links: it pulls the id and type out of the query,
 * saves them to the "PerfStatus" preferences as OpenGroupId and PoiTopicType, opens TabMainFrame
 * and finishes this screen. Every other link loads in the same WebView. A loading dialog is shown
 * while each page loads, and the back key walks page history before leaving.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.utils.StringUtil;

public class WebPageView extends AbstractView {
	
	/**
	 * A desktop user-agent string, applied only when isTablet reports a large or xlarge screen.
	 */
	private static final String ua = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0"; 
	/**
	 * Static and reassigned in every onCreate, so it holds the cookie manager of the most recently
	 * created page.
	 */
	public static CookieManager cookieManager;
	private WebView mWebView;
	/**
	 * Dialog id used by onPageStarted/onPageFinished and matched in onCreateDialog.
	 */
	public static final int LOADING = 1001;
	private String targetUrl;
	/**
	 * Alias of this activity, checked by the WebView callbacks so they skip dialog work while it
	 * is finishing.
	 */
	private Activity activity;
	private SharedPreferences mPrefs;
	private TextView HeaderTextView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_page);
        HeaderTextView=(TextView)findViewById(R.id.tv_header);
        activity=this;
		mWebView = (WebView) findViewById(R.id.webview_page);
		mPrefs = this.getSharedPreferences("PerfStatus",MODE_PRIVATE);
        WebChromeClient chromeClient = new ChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        WebClient webClient = new WebClient();
        mWebView.setWebViewClient(webClient);
        WebSettings webSettings=mWebView.getSettings();
        if(isTablet(this.getBaseContext())){
        	 webSettings.setUserAgentString(ua);
        }
        // Passwords and form data are not stored, and file URLs are not readable, while scripts
        // run and may open windows.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginsEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        // Database and DOM storage are on, with databases kept under the app's private files
        // directory.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);      
        String dir = getFilesDir().getAbsolutePath();      
        webSettings.setDatabasePath(dir);
        // The sync manager is created before cookies are enabled for pages in this WebView.
        CookieSyncManager.createInstance(this);
        cookieManager=CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // May be null; then no page is loaded and neither the back button nor the download
        // listener is wired.
        targetUrl= getIntent().getStringExtra("target_url");
        // Only these two prefixes change the header; any other URL keeps the layout's default
        // title.
        if(targetUrl != null && targetUrl.startsWith("http://liao.sina.cn/weiyou_faqs")){
        	HeaderTextView.setText(R.string.setting_help);
        }else if (targetUrl != null && targetUrl.startsWith("http://group.vliao.cn/grade?id=")){
        	HeaderTextView.setText(R.string.group_grade);
        }
        // Defaults to false; when true, overview mode together with the wide viewport zooms the
        // page out to fit the screen width.
        boolean isFit=getIntent().getBooleanExtra("fit_web_in_page", false);
        if(targetUrl != null){
        	if(isFit){
        		webSettings.setLoadWithOverviewMode(true);
        	}
        	mWebView.loadUrl(targetUrl);
        	mWebView.invalidate();
        	// The header button finishes at once, unlike the back key, which first walks page
        	// history.
        	ImageView backBtnButton = (ImageView)findViewById(R.id.bt_left);
    		backBtnButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				finish();
    			}
    		});
    		// Downloads are handed to whatever activity handles ACTION_VIEW for the URL;
    		// startActivity throws ActivityNotFoundException when none does.
    		mWebView.setDownloadListener(new DownloadListener() {
    	        public void onDownloadStart(String url, String userAgent,
    	                String contentDisposition, String mimetype,
    	                long contentLength) {
    	        	Uri uri = Uri.parse(url);
    	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		        startActivity(intent);
    	        }
    	    });
        }
	}
	
	@Override
	public void onBackPressed() {
		// Walks back through page history; only an empty history closes the activity.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false without passing through the
		// superclass handler.
		boolean handled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBackPressed();
			handled = true;
		} 
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			// Created once by the first showDialog(LOADING) and cached until removeDialog drops
			// it.
			case LOADING:
				dlg = createLoadingDialog(this);
				dlg.setCancelable(true);
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	/**
	 * Static so it needs only a Context; the anonymous subclass keeps the search key from acting
	 * while loading.
	 */
	public static Dialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
        dialog.setMessage("载入中...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
	}
	
	private boolean isTablet(){
		Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.densityDpi, 2);
        double y = Math.pow(dm.heightPixels/dm.densityDpi, 2);
        double screenInches = Math.sqrt(x+y);
        if(screenInches>=9.0){
        	return true;
        }
		return false;
	}
	
	/**
	 * True for both the large and the xlarge screen-size buckets, read from the configuration's
	 * screenLayout bits.
	 */
	public boolean isTablet(Context context) {
	    // 4 is the xlarge screen size
	    boolean  xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);  
	    boolean large =((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE );
	    return xlarge || large;
	}
	
	/**
	 * When page script closes its window, the whole activity finishes.
	 */
	final class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            activity.finish();
        }
	}
	
	final class WebClient extends WebViewClient {

        long  startTime=0;
        long  endTime=0;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Group-chat links under either prefix take the id after the last "&id=" up to the
        	// next "&" or the end: "...group_chat&id=123&type=4" gives id "123" and type "4";
        	// without "&type=" the type is "".
        	if(url.startsWith("http://im.vliao.cn/?action=group_chat")||url.startsWith("http://liao.sina.cn?action=group_chat")){
                    String groupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&id=") + 4,
                            url.indexOf("&", url.lastIndexOf("&id=") + 4) == -1 ? url.length()
                            : url.indexOf("&", url.lastIndexOf("&id=") + 4)));
                    String poitopictype = url.lastIndexOf("&type=") == -1 ? "" : StringUtil.parseNull(url.substring(url.lastIndexOf("&type=") + 6,
                            url.indexOf("&", url.lastIndexOf("&type=") + 6) == -1 ? url.length()
                            : url.indexOf("&", url.lastIndexOf("&type=") + 6)));
                    // Saved before TabMainFrame starts so it can read which group to open.
                    mPrefs.edit().putString("OpenGroupId", groupId).commit();
                    mPrefs.edit().putString("PoiTopicType", poitopictype).commit();
                    //点击以后，直接跳转到主界面
                    Intent intent = new Intent(WebPageView.this, TabMainFrame.class);
                    // CLEAR_TOP brings an existing TabMainFrame forward and drops activities above
                    // it; finish() also closes this page.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    WebPageView.this.startActivity(intent);
                    finish();
                }else if (url.startsWith("http://liao.sina.cn/qun.php?")) {
                    String groupId = "";
                    String poitopictype = "2"; //默认是2
                    if (url.lastIndexOf("&id") != -1) {
                        groupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&id=") + 4,
                                url.indexOf("&", url.lastIndexOf("&id=") + 4) == -1 ? url.length()
                                : url.indexOf("&", url.lastIndexOf("&id=") + 4)));
                    }else if (url.lastIndexOf("?id") != -1) {
                        groupId = StringUtil.parseNull(url.substring(url.lastIndexOf("?id=") + 4,
                                url.indexOf("&", url.lastIndexOf("?id=") + 4) == -1 ? url.length()
                                : url.indexOf("&", url.lastIndexOf("?id=") + 4)));
                    }
                    String type = "";
                    if (url.lastIndexOf("&type=") != -1) {
                        type = StringUtil.parseNull(url.substring(url.lastIndexOf("&type=") + 6,
                            url.indexOf("&", url.lastIndexOf("&type=") + 6) == -1 ? url.length()
                            : url.indexOf("&", url.lastIndexOf("&type=") + 6)));
                    }
                    if (!TextUtils.isEmpty(type)) {
                        poitopictype = type;
                    }
                    mPrefs.edit().putString("OpenGroupId", groupId).commit();
                    mPrefs.edit().putString("PoiTopicType", poitopictype).commit();
                    //点击以后，直接跳转到主界面
                    Intent intent = new Intent(WebPageView.this, TabMainFrame.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    WebPageView.this.startActivity(intent);
                    finish();
                }
	        else {
	        	// All other links load in this WebView; returning true tells the WebView the load
	        	// was handled here.
	        	view.loadUrl(url);
	        }
	        return true;
        }
        
        /**
         * The empty body leaves the handler untouched, so credentials are never supplied for HTTP
         * authentication requests.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {    
        	
        }
        
        @SuppressLint("NewApi")
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
                // Any certificate error cancels the load; no page with a bad certificate is shown.
                handler.cancel() ;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Skipped once the activity is finishing, for example after a group link called
        	// finish(), so no dialog work is done against a closing window.
        	if(activity != null && !activity.isFinishing()){
	        	removeDialog(LOADING);
        	}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Each page start, including in-page link loads, shows the loading dialog until
        	// onPageFinished removes it.
        	if(activity != null && !activity.isFinishing()){
	        	showDialog(LOADING);
        	}
        }
    }
}
