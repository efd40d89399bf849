/*
 * Shows a web page as a popup layered over the current activity, optionally sliding in and out
 * between two screen points. newBannerPopup stores the size, the start and end centres and the
 * duration, then load builds the WebView, its container and a close button on the UI thread and
 * POSTs the parameters to the URL. When the page finishes, the ready flag is set and
 * notifyLoadFinish is called; the caller then uses show to attach the popup and slide it in, and
 * close or fadeout to remove it, with native callbacks when each slide ends. Pages can close the
 * popup, clear cookies or open a browser through a script bridge, or by navigating to URLs that
 * start with "anbcmd". The state flags are written both from the calling thread and from the UI
 * thread.
 */
package com.syranor.EngineV4s.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class GaBannerPopup {
	private static String TAG = "GaBannerPopup";
	private static boolean debug_ = true;
	
	// Display width in pixels, read once when the class is first loaded, so GaApp._myActivity must
	// already be set by then; together with disH it turns screen centres into slide offsets.
	static final int disW = ((WindowManager) GaApp._myActivity
			.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
			.getWidth();
	
	static final int disH = ((WindowManager) GaApp._myActivity
			.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
			.getHeight();
	
	// Key passed back to every native notify callback so native code can tell which popup
	// reported.
	private long id_;

	private String url_;
	
	private String param_;
	
	private String jsonState_;
	
	private int w_ = 0;
	
	private int h_ = 0;	
	
	// bcx_/bcy_ are the popup's centre where the slide starts and ecx_/ecy_ where it ends, in
	// screen pixels; when both pairs match, nothing slides and the popup sits centred.
	private int bcx_ = 0;	
	
	private int bcy_ = 0;	
	
	private int ecx_ = 0;	
	
	private int ecy_ = 0;	
	
	// Slide duration in milliseconds; negative values become zero when an animation is built.
	private int dt_ = 0;
	
	private WebView webview_ = null;
	
    private LinearLayout webviewLayout_ = null;
    
	private Animation animation_ = null;
	
	// Set on the UI thread by onPageFinished and read from the caller's thread by isReady and
	// show.
	private boolean loadDone_ = false;
	
	private boolean show_ = false;
	
	// Set on the calling thread before close posts its work, so a show still queued on the UI
	// thread sees it and does not attach the view.
	private boolean close_ = false;
	
	private boolean fadeoutDone_ = false;
	
	// 팝업을 생성한다
	public static GaBannerPopup newBannerPopup(long id, int w, int h, int bcx, int bcy, int ecx, int ecy, int dt, String url, String param, String jsonState)
	{
		GaBannerPopup bannerPopup = new GaBannerPopup();
		bannerPopup.id_ = id;
		bannerPopup.w_ = w;
		bannerPopup.h_ = h;
		bannerPopup.bcx_ = bcx;
		bannerPopup.bcy_ = bcy;
		bannerPopup.ecx_ = ecx;
		bannerPopup.ecy_ = ecy;
		bannerPopup.dt_ = dt;
		// load returns true as soon as its UI work is queued; whether the page actually arrives is
		// reported later through isReady and notifyLoadFinish.
		if ( false == bannerPopup.load(url, param, jsonState) )
			bannerPopup = null;
		else
		{
			if ( debug_ )
				Log.i(TAG, "newBannerPopup-----------------------" + id + " / " + url + " / " + param);
		}			
		return bannerPopup;
	}
	
	// 팝업 url을 로드한다
	public boolean load(String url, String param, String jsonState)
	{
		if ( debug_ )
			Log.i(TAG, "load start ");
		
		url_ = url;
		param_ = param;
		jsonState_ = jsonState;
		// WebView calls must run on the UI thread, so everything is built in a posted Runnable and
		// webview_ is still null when load returns.
		GaApp._myActivity.runOnUiThread(new Runnable() {
            public void run() {	
        		webview_ = new WebView(GaApp._myActivity.getApplicationContext());   
        		webview_.clearHistory();
        		webview_.clearCache(true);
        		webview_.clearView();
        		
        		webview_.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        		webview_.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        		webview_.getSettings().setUseWideViewPort(true);
                webview_.getSettings().setLoadWithOverviewMode(true);
                webview_.getSettings().setSupportZoom(false);
                webview_.getSettings().setBuiltInZoomControls(false);
                webview_.getSettings().setJavaScriptEnabled(true);
                
                // Exposes close, cookieDEL and openURL to page scripts under the name "webview";
                // cookieDEL clears cookies for every site, not just this popup's.
                webview_.addJavascriptInterface(new Object() {
                	public void close() {
                		if ( debug_ )
                			Log.i(TAG, "WebViewBridge close");
						GaBannerPopup.this.close();
					}
                	
                	public void cookieDEL() {
                		if ( debug_ )
                			Log.i(TAG, "WebViewBridge cookieDEL");
                		CookieManager cookieManager = CookieManager.getInstance();
                		cookieManager.removeAllCookie();
                	}

                	public void openURL(String url) {
                		if ( debug_ )
                			Log.i(TAG, "WebViewBridge openURL");
                		openWebPage(url);
                    }
                	
				}, "webview");  
                
                webview_.requestFocus(); 
                // 터치 이벤트는 받지 않는다
                webview_.setEnabled(false);
                webview_.setOnTouchListener( null);
                
            	webview_.setHorizontalScrollBarEnabled(false);
            	webview_.setVerticalScrollBarEnabled(false);
                
            	LinearLayout.LayoutParams webview_lp = new LinearLayout.LayoutParams(w_, h_);	
            	webview_.setLayoutParams(webview_lp);
                
            	// 웹뷰를 보이는 화면상의 위치를 설정하고 치우친 쪽에 고정한다
            	webviewLayout_ = new LinearLayout(GaApp._myActivity.getApplicationContext());
        		LinearLayout.LayoutParams webviewLayout_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        		webviewLayout_.setLayoutParams(webviewLayout_lp);
        		// The layout pins the popup to the side it comes to rest on: a downward slide
        		// (bcy_ < ecy_) pins it to the top, an upward one to the bottom, a rightward one
        		// to the left and a leftward one to the right; vertical movement is checked first.
        		if ( bcy_ < ecy_ )
        		{
        			webviewLayout_.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        		}
        		else if ( bcy_ > ecy_ )
        		{
        			webviewLayout_.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        		}
        		else if ( bcx_ < ecx_ )
        		{
        			webviewLayout_.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        		}
        		else if ( bcx_ > ecx_ )
        		{
        			webviewLayout_.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        		}
        		else
        		{
        			webviewLayout_.setGravity(Gravity.CENTER);
        		}
        		
        		{
        			ImageButton closeBtn = new ImageButton(GaApp._myActivity);
        			closeBtn.setId(1);
        			closeBtn.setImageResource(R.drawable.close);
        			closeBtn.setBackgroundDrawable(null);	
        			closeBtn.setAdjustViewBounds(true);
        			
        			LinearLayout closeBtnLayout = new LinearLayout(GaApp._myActivity.getApplicationContext());
	        		closeBtnLayout.setGravity(Gravity.RIGHT|Gravity.TOP);
	        		LinearLayout.LayoutParams closeBtnLayout_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        		closeBtnLayout.setLayoutParams(closeBtnLayout_lp);	
	        		
	        		closeBtnLayout.addView(closeBtn);
	        		
        			closeBtn.setOnClickListener(new View.OnClickListener() {					
        				public void onClick(View v) {				
        					if ( debug_ )
        						Log.i(TAG, "clsoe btn click listner");
        					close();				
        				}
        			});
	            	
        			// The close button is a child of the WebView itself, so it moves along with
        			// the slide animation.
        			webview_.addView(closeBtnLayout);
        		}
        		
		        webviewLayout_.setBackgroundColor(Color.TRANSPARENT);
		        webviewLayout_.addView(webview_);        		
        		
                webview_.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    	super.onPageFinished(view, url);
                    	if ( debug_ )
                    		Log.i(TAG, "onPageFinished webView_show" + show_);
                    	loadDone_ = true;
                    	notifyLoadFinish(id_);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    	if ( debug_ )
                    		Log.i(TAG, "onReceivedError webView_show:" + show_ + ", errorCode:" + errorCode + ", description" + description);
                    	// Dropping the reference before display makes a later show return early
                    	// and close do nothing.
                    	if ( !show_ && webview_ != null ) // 표시되지 않은 상태이므로 삭제한다
                    	{
                    		webview_ = null;
                    	}
                    }
                    
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    	// cancel refuses the certificate, so the page load stops instead of
                    	// continuing.
                    	handler.cancel();
                    	if ( debug_ )
                    		Log.i(TAG, "onReceivedSslError webView_show:" + show_ + ", error:" + error);
                    	if ( !show_ && webview_ != null ) // 표시되지 않은 상태이므로 삭제한다
                    	{
                    		webview_ = null;
                    	}
                    	
                    }
                    
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) 
                    {
                    	String cmdStr = url;
                    	try {
                    		// Percent-escapes are decoded before the prefix checks, so
                    		// "anbcmd%3Aclose" becomes "anbcmd:close"; a malformed escape throws
                    		// IllegalArgumentException and the raw URL is used instead.
                    		cmdStr = URLDecoder.decode(url);
                    	} catch (IllegalArgumentException e) {
                    		e.printStackTrace();
                    	}
                    	
                    	if ( debug_ )
                    		Log.i(TAG, "shouldOverrideUrlLoading webView_show:" + show_ + ", cmdStr:" + cmdStr);
                        
                    	if ( cmdStr.startsWith("anbcmd") ) // 웹 명령어를 네이티브로 전송한다
                        {
                    		if ( cmdStr.startsWith("anbcmd:close") ) // 닫으라는 명령일경우 강제로 닫는다
                    		{
                    			if ( debug_ )
                    				Log.i(TAG, "shouldOverrideUrlLoading closeWebViewPopup");
                    			GaBannerPopup.this.close();
                    		}
                    		else
                    		{
                    			try {
                    				if ( debug_ )
                    					Log.i(TAG, "nativeWebviewCommandCB");
            						GaJNI.nativeWebviewCommandCB(cmdStr.getBytes("UTF-8"));
            					} catch (UnsupportedEncodingException e) {
            						e.printStackTrace();
            					}
                    		}                   		
     
                        	// Returning true keeps the WebView from trying to navigate to the
                        	// command URL.
                        	return true;
                        }
                        
                        return super.shouldOverrideUrlLoading(view, url);  
                    }
                });
                
                String postData;
                // In a form-encoded body a '+' decodes as a space, so each '+' is sent as '!'; for
                // example, param "a+b" with state "s" gives "data=a!b&state=s&encoding_type=0".
                if(jsonState_ != null && !TextUtils.isEmpty(jsonState_)){
                        postData = "data=" + param_.replace('+', '!') + "&state=" + jsonState_.replace('+', '!') + "&encoding_type=0";
                }else{
                        postData = "data=" + param_.replace('+', '!') + "&encoding_type=0";
                }
                webview_.postUrl(url_, EncodingUtils.getBytes(postData, "BASE64"));
                
                Log.i(TAG, "webview_ ----------------------- " + url_);
            }           
        });               

        
		Log.i(TAG, "load ----------------------- " + url);
		
		return true;
	}
	
	// 로드완료신호를 받음
	public boolean isReady()
	{
		return loadDone_;
	}
	
	// 로드 팝업을 바로 표시한다
	public void show()
	{
		if ( debug_ )
			Log.i(TAG, "show ----------------------- ");
		
		// Nothing can be shown before the page has finished, or after an error has dropped the
		// WebView.
		if ( webview_ == null || loadDone_ == false )
		{
			return;
		}
		close_ = false;
		GaApp._myActivity.runOnUiThread(new Runnable() {
            public void run() {	
            	// Checked again on the UI thread because close may have run, or show may already
            	// have attached the view, after this Runnable was posted.
            	if ( false == close_ && false == show_ && null != webview_ )
            	{
	        		loadDone_ = true;
	        		GaApp._myActivity.addContentView(webviewLayout_, webviewLayout_.getLayoutParams());
	        		
	        		if ( bcx_ != ecx_ ||  bcy_ != ecy_ )
	        		{
	        			// rw/rh are the popup centre at its pinned resting place, so each
	        			// TranslateAnimation offset is a target centre minus that centre. For
	        			// example, on a 1080x1920 display with a 600x400 popup sliding down, rw =
	        			// 300 + 240 = 540 and rh = 200, so ecx_=540, ecy_=200 gives an end offset
	        			// of (0,0).
	        			int rw = w_ / 2;
	        			int rh = h_ / 2;
	        			if ( bcx_ != ecx_ )
	        				rh += (disH-h_) / 2;
	        			if ( bcy_ != ecy_ )
	        				rw += (disW-w_) / 2;
	        			if ( bcx_ > ecx_ )
	        				rw += (disW-w_);
	        			if ( bcy_ > ecy_ )
	        				rh += (disH-h_);
	        			
	        			animation_ = new TranslateAnimation(bcx_-rw, ecx_-rw, bcy_-rh, ecy_-rh); 
		                animation_.setFillAfter(true);  // 마직막 상태를 저장하고 있는다
		                animation_.setDuration(dt_ < 0 ? 0 : dt_); 
		                
		                animation_.setAnimationListener(new Animation.AnimationListener() {
		                	
		                	public void onAnimationStart(Animation animation) {
		                	}

		                	public void onAnimationRepeat(Animation animation) {
		                	}

		                	public void onAnimationEnd(Animation animation) {
		                		notifyFadeinDone(id_);
		                	}

		                });
		            
		            	// The animation runs on the whole container, so the WebView and its close
		            	// button move together.
		            	webviewLayout_.startAnimation(animation_); // 애니메이션 시작
		            	
		            	if ( debug_ )
		            		Log.i(TAG, "Show with animation duration:" + dt_);
	        		}  
	        		show_ = true;
            	}
            }
		});
	}
	
	// 로드 팝업을 바로 닫는다
	public void close()
	{
		if ( debug_ )
			Log.i(TAG, "close ----------------------- ");
		
		// The flag makes repeated close calls post the teardown only once until show clears it
		// again.
		if ( !close_ )
		{
			close_ = true;
			GaApp._myActivity.runOnUiThread(new Runnable() {
	            public void run() {	
	        		if ( null != webview_ )
	        		{
	        			if ( debug_ )
	        				Log.i(TAG, "Close");
	        			webview_.setVisibility(View.GONE);
	        			// The container is detached from whichever parent addContentView gave it
	        			// before the WebView is destroyed.
	        			if ( webviewLayout_.getParent() != null )
	        				((ViewGroup) webviewLayout_.getParent()).removeView(webviewLayout_);
	        			webview_.destroy();
	        			webview_ = null;
	        			show_ = false;
	            	}
	            }
			});
		}
	}
	
	// 팝업을 천천히 닫는다
	public void fadeout()
	{
		if ( debug_ )
			Log.i(TAG, "fadeout ----------------------- ");
		if ( webview_ != null )
                {
			GaApp._myActivity.runOnUiThread(new Runnable() {
				public  void run() {
					Log.i(TAG, "Close with animation duration:" + dt_);
					// Without a slide, or without a container, fadeout closes immediately and
					// still marks itself done.
					if ( webviewLayout_ == null || (bcx_ == ecx_ && bcy_ == ecy_) )
					{
						fadeoutDone_ = true;
						close();
					}
					else
					{
						int rw = w_ / 2;
						int rh = h_ / 2;
						if ( bcx_ != ecx_ )
							rh += (disH-h_) / 2;
						if ( bcy_ != ecy_ )
							rw += (disW-w_) / 2;
						if ( bcx_ > ecx_ )
							rw += (disW-w_);
						if ( bcy_ > ecy_ )
							rh += (disH-h_);

						// The same centre math as show, but with start and end swapped, so the
						// popup slides back to its starting point.
						animation_ = new TranslateAnimation(ecx_-rw, bcx_-rw, ecy_-rh, bcy_-rh);  
						animation_.setFillAfter(true); 
						if ( dt_ < 0 )
							animation_.setDuration(0); 
						else
							animation_.setDuration(dt_); 

						animation_.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								// If close ran during the slide, native code is not told that the
								// fade-out finished.
								if ( !close_ )
									notifyFadeoutDone(id_);
								fadeoutDone_ = true;
								close();
							}
						});

						webviewLayout_.startAnimation(animation_); // 애니메이션 시작

						// Cleared right after the start; the end listener runs later on the UI
						// thread and sets it back to true.
						fadeoutDone_ = false;
						if ( debug_ )
							Log.i(TAG, "fadeout with animation duration:" + dt_);
					}
				}
			});
		}
	}
	
	// 팝업이 닫혀있는 최종 상태이다
	public boolean isFadeout()
	{
		return fadeoutDone_;
	}
	
	// Hands the URL to whatever activity handles ACTION_VIEW; startActivity throws
	// ActivityNotFoundException if none does.
	public static void openWebPage(String url) {
        if ( debug_ )
        	Log.i(TAG, "===========openWebPage()========== ::" + url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        GaApp._myActivity.startActivity(i);
    }
	
	// Implemented in native code; each one receives the popup's id_ from UI-thread callbacks.
	public static native void notifyLoadFinish(long id);
	public static native void notifyFadeinDone(long id);
	public static native void notifyFadeoutDone(long id);
}
