/*
 * Shows a popup WebView over the game activity, loads a page by POST, and lets that page talk back
 * to the app. Its state lives in static fields shared between the caller's thread and the UI
 * thread. openWebViewPopupWithPostParam records the request and builds the view on the UI thread.
 * onPageFinished then marks the view ready and either attaches it at once or, when the caller
 * asked to wait, leaves ShowWebView to attach it. The page can close the popup or send commands
 * through a JavaScript bridge or through URLs beginning with "anbcmd", which are passed to native
 * code.
 */
package com.syranor.EngineV4s.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class GaWebView {
	private static String TAG = "GaWebView";
	public static WebView webView = null; 
	public static int webView_w;
	public static int webView_h;
	/**
	 * Counts close requests. The open counter is always raised past it, and the two counters are
	 * compared only in openWebViewPopupWithPostParam.
	 */
	public static long webView_close_ID = 0; 
	public static long webView_open_ID = 0;
	/**
	 * When true, a loaded page stays off screen until ShowWebView attaches it.
	 */
	public static boolean webView_wiat_for_show = false;
	public static boolean webView_ready_to_show = false;
	public static boolean webView_show = false;
	/**
	 * True from the open request until the UI thread has created the view, so the popup counts as
	 * active in between.
	 */
	public static boolean webView_wait_create = false;
	public static String webView_url; 
	public static String webView_param; 
	
	public static void openWebPage(String url) {
		if(GaApp.debug) Log.i(TAG, "===========openWebPage()========== ::" + url);
		// Hands the URL to whichever app handles ACTION_VIEW; this throws
		// ActivityNotFoundException if none does.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		GaApp._myActivity.startActivity(i);

	}
	
	public static void openWebViewPopupWithPostParam(String url, String param, final int w, final int h, final boolean wait)
	{
		if(GaApp.debug) Log.i(TAG, "===========openWebViewPopupWithPostParam()========== ::" + url +"[" + param + "] ["+ w +"," + h  +"]");

		webView_url=url;
		webView_param=param;
		webView_w=w;
		webView_h=h;
		
		webView_wiat_for_show=wait;
		
		// Both the close and the creation below are posted through runOnUiThread, so the old view
		// is removed before the new one is built.
		if( webView_show )
		{
			if(GaApp.debug) Log.i(TAG, "openWebViewPopupWithPostParam closeWebViewPopup");
			closeWebViewPopup();
		}
		
		// Keeps the open id above the close id. For example, with close=3 and open=1, open becomes
		// 3 and then 4.
		if ( webView_open_ID < webView_close_ID )  { webView_open_ID=webView_close_ID; }
		webView_open_ID++; 
		webView_wait_create=true;
		webView_ready_to_show = false;
		if(GaApp.debug) Log.i(TAG, "webView_open_ID ::" + webView_open_ID + "[" + webView_close_ID + "]");

		GaApp._myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = new WebView(GaApp._myActivity.getApplicationContext());
				webView_wait_create = false;
				
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setSupportZoom(false);
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setJavaScriptEnabled(true);
				// Page scripts call these methods through the JavaScript object named "webview".
				webView.addJavascriptInterface(new Object()
				{
					public void openURL(String url)
					{
						if(GaApp.debug) Log.i(TAG, "WebViewBridge openURL");
						openWebPage(url);
					}
					public void cookieDEL()
					{
						if(GaApp.debug) Log.i(TAG, "WebViewBridge cookieDEL");
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();
					}
					public void close()
					{
						if(GaApp.debug) Log.i(TAG, "WebViewBridge close");
						closeWebViewPopup();
					}
				}, "webview");
				
			
				webView.requestFocus();
				// Sized w×h pixels as given by the caller. These params are reused when the view
				// is attached to the activity.
				webView.setLayoutParams(new LinearLayout.LayoutParams(webView_w, webView_h, 17.0f) );
				webView.setEnabled(false);
				webView.setOnTouchListener(null);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setVerticalScrollBarEnabled(false);
				
				ImageButton closeBtn = new ImageButton(GaApp._myActivity);
				closeBtn.setId(1);
				closeBtn.setImageResource(R.drawable.close);
				closeBtn.setBackgroundDrawable(null);
				closeBtn.setAdjustViewBounds(true);
				
				LinearLayout closeBtnLayout = new LinearLayout(GaApp._myActivity.getApplicationContext());
				closeBtnLayout.setGravity(Gravity.TOP|Gravity.RIGHT);
				LinearLayout.LayoutParams closeBtnLayout_lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				closeBtnLayout.setLayoutParams(closeBtnLayout_lp);
				closeBtnLayout.addView(closeBtn);
				// The close button sits inside the WebView itself, aligned to the top right.
				webView.addView(closeBtnLayout);
				
				closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(GaApp.debug) Log.i(TAG, "clsoe btn click listner");
						closeWebViewPopup();
					}
				});
				
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url)
					{
						super.onPageFinished(view, url);
						if(GaApp.debug) Log.i(TAG, "onPageFinished webView_show:" + webView_show);
						// Only acts while the popup is unshown and not discarded by an error, so
						// later page loads inside a visible popup do not attach it again.
						if( !webView_show && (webView != null) ) 
						{
							webView_ready_to_show = true;
							if( !webView_wiat_for_show ) 
							{
								// When the caller did not ask to wait, the view is attached
								// immediately with its w×h layout params.
								GaApp._myActivity.addContentView(webView, webView.getLayoutParams());
								webView_show = true;
							}
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						if(GaApp.debug) Log.i(TAG, "onReceivedError webView_show:" + webView_show+ ", errorCode:" +errorCode +", description" + description);
						if( !webView_show && (webView != null) ) 
						{
							// Dropping the unshown view makes IsActiveWebViewPopup false and keeps
							// onPageFinished from attaching it.
							webView = null;
						}
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						// The load is cancelled on any certificate error, and an unshown view is
						// then discarded as in onReceivedError.
						handler.cancel();
						if(GaApp.debug) Log.i(TAG, "onReceivedSslError webView_show:" + webView_show+ ", error:" + error);
						if( !webView_show && (webView != null) ) 
						{
							webView = null;
						}
					}
		
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						String cmdStr = url;
						try {
							// Decoding lets percent-escaped commands match the prefix. If the URL
							// has malformed escapes, the raw URL is used.
							cmdStr = URLDecoder.decode(url);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						boolean doDefaultBehavior = true;
		
						if(GaApp.debug) Log.i(TAG, "shouldOverrideUrlLoading webView_show:" + webView_show+ ", cmdStr:" +cmdStr);
						// For example, "anbcmd:close" closes the popup, while "anbcmd:buy?id=7"
						// goes to native code as UTF-8 bytes. Both are kept from loading.
						if( cmdStr.startsWith("anbcmd") )
						{
							doDefaultBehavior = false;
		
							if( cmdStr.startsWith("anbcmd:close") )
							{
								if(GaApp.debug) Log.i(TAG, "shouldOverrideUrlLoading closeWebViewPopup");
								closeWebViewPopup();
							} else {
								try {
									if(GaApp.debug) Log.i(TAG, "nativeWebviewCommandCB");
									GaJNI.nativeWebviewCommandCB(cmdStr.getBytes("UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
		
						if( doDefaultBehavior ) 
						{
							// The base WebViewClient returns false here, so any other URL loads
							// inside the popup.
							return super.shouldOverrideUrlLoading(view, url);
						}
		
						// app commands are handled here, not loaded
						return true;
					}
		
				});

				// Each '+' in the parameter becomes '!'. For example, "a+b" gives
				// "data=a!b&encoding_type=0".
				final String postData = "data=" + webView_param.replace('+', '!') + "&encoding_type=0";
				webView.postUrl(webView_url, EncodingUtils.getBytes(postData, "BASE64"));
			}
		});
	}

	public static void closeWebViewPopup() {
		if (GaApp.debug) Log.i(TAG, "closeWebViewPopup()");
		// Counts the request even when there is no view to close.
		webView_close_ID++;
		if( webView != null )  
		{
			GaApp._myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread because another close may already have run
					// between posting and running.
					if( webView != null )
					{
						webView.setVisibility(View.GONE);
						// The view is detached from its parent before being destroyed so that the
						// activity no longer holds it.
						if( webView.getParent() != null ) ((ViewGroup) webView.getParent()).removeView(webView);
						webView.destroy();
						webView = null;
						webView_show=false;
					}
				}
			});
		}
	}
	
	public static boolean IsActiveWebViewPopup(){
		// A popup counts as active even before the UI thread has created its view.
		return (webView != null || webView_wait_create);
	}
	public static boolean IsShowWebViewPopup(){
		return webView_show;
	}
	/**
	 * Returns true when an attach was posted. The UI-thread check repeats and attaches only for a
	 * popup opened with wait, so true does not mean that the view was shown.
	 */
	public static boolean ShowWebView(){
		if( IsActiveWebViewPopup() && IsShowWebViewPopup() == false && webView_ready_to_show )
		{
			GaApp._myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( webView_show == false && webView != null && webView_wiat_for_show ) 
					{
						GaApp._myActivity.addContentView(webView, webView.getLayoutParams());
						webView_show = true;
						webView_wiat_for_show = false;
					}
				}
			});
			return true;
		}	
		return false;
	}
}
