/*
 * Hosts the game in an Activity that passes each lifecycle callback to a shared GaApp object and
 * wraps a GameSDK platform for init, login, logout and payment. Native or engine code drives it
 * through static methods and polls the results: SDK callbacks write status codes into static
 * fields, which isInitSDK and isLogin return, and the paid result kept by app is read back through
 * updatePurchaseResult and getPurchaseResult. After the SDK reports a login or a paid order, the
 * code posts the details to a verification URL with Apache HttpClient. Success is recorded only
 * when the server answers HTTP 200 with a JSON err of 0. onCreate must run first, because login,
 * logout and payment reach the Activity through the static fields it sets.
 */
package com.briveno.crimsonheartns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.utils.GaUtil;
import com.briveno.qknplatform.GameSDK;
import com.briveno.qknplatform.base.ISDKListener;
import com.briveno.qknplatform.entity.Order;
import com.briveno.qknplatform.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NStyle_briveno extends Activity {
	public final static String TAG = "NStyle_Briveno";
	/**
	 * Set in onCreate; login, logout and the Toast in login's error path pass it to GameSDK or use
	 * it as a Context, so it is null until onCreate has run.
	 */
	protected static NStyle_briveno activity = null;
	/**
	 * Created when the class loads and shared by every instance; the lifecycle overrides forward
	 * to it, and it stores the payment outcome.
	 */
	protected static GaApp app = new GaApp();
	
	/**
	 * Login status codes kept in initLogin and returned by isLogin: 0 waiting (also the state
	 * after a successful logout), 1 logged in and verified, -1 failed, 2 logout pending, -2 logout
	 * failed.
	 */
	protected static final int ST_LOGIN_WAITING = 0;
	protected static final int ST_LOGIN_OK = 1;
	protected static final int ST_LOGIN_FAILED = -1;	
	protected static final int ST_LOGOUT_WAITING = 2;
	protected static final int ST_LOGOUT_FAILED = -2;
	/**
	 * SDK init status codes kept in initSDK: 0 until the GameSDK.init callback arrives, then 1 or
	 * -1.
	 */
	protected static final int ST_SDK_INIT_WAITING = 0;
	protected static final int ST_SDK_INIT_OK = 1;
	protected static final int ST_SDK_INIT_FAILED = -1;
	
	protected static int initSDK = ST_SDK_INIT_WAITING;
	protected static int initLogin = ST_LOGIN_WAITING;
	/**
	 * User from the last verified login; while it is null the getters return empty strings and
	 * onPgOpen reports an unpaid result.
	 */
	protected static User loginResult = null;
	/**
	 * Error text from a failed SDK init or login; getErrorCode and getErrorMessage return it only
	 * while loginResult is null.
	 */
	protected static String loginError = "";
	protected static String logoutError = "";
	
	public static final int IUTIL_PG_TYPE__APPCHINA = 101;
	public static final int IUTIL_PG_TYPE__BAIDU = 102;
	public static final int IUTIL_PG_TYPE__BRIVENO = 103;
	public static final int IUTIL_PG_TYPE__DOWNJOY = 104;
	public static final int IUTIL_PG_TYPE__ND91 = 105;
	public static final int IUTIL_PG_TYPE__QIHOO = 106;
	public static final int IUTIL_PG_TYPE__UC = 107;
	public static final int IUTIL_PG_TYPE__XIAOMI = 108;
	
	//呼叫 SO 的 funtion
	public static native String getBrivenoLoginVarifyData();	
	/**
	 * Implemented in native code; login uses the string it returns as the address of the
	 * verification server.
	 */
	public static native String getBrivenoLoginVarifyURI();
	
	/**
	 * Runs when Android creates the Activity, so these static GaApp settings are in place before
	 * onCreate forwards to app.onCreate.
	 */
	public NStyle_briveno() {
		GaApp.AID = "R011C140";
		GaApp.BP_IP = "";
		GaApp.BP_Port = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Both static references are assigned before anything below reads them.
		activity = this;		
		GaApp._myActivity = this;
		
		app.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

     	// Keeps the display on while this Activity's window is showing.
     	GaApp._myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     	
        // Init completes asynchronously: both callbacks post to mHandlerUI, so initSDK changes on
        // the main thread some time after onCreate returns, and callers must poll isInitSDK.
        GameSDK.init(this, new ISDKListener<Boolean>() {

            @Override
            public void onError(String errorMessage) {
            	// The message is stored before the status change is posted; getErrorMessage
            	// returns it while no user is logged in.
            	loginError = errorMessage;
            	mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						initSDK = ST_SDK_INIT_FAILED;
					}
            	});                
            }

            @Override
            public void onSuccess(Boolean result) {
            	mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						GameSDK.getInstance().getChannel();
						initSDK = ST_SDK_INIT_OK;
					}
            	});
            }

            private void setMessage(final String msg) {
                mHandlerUI.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
	}
	
	//登入
	public static void login(){
		// Clears only the logout error; initLogin keeps its previous value until one of the SDK
		// callbacks below sets it.
		logoutError = "";
		// onSuccess checks the user with the server before storing it; onError records the
		// message, sets -1 and shows a Toast.
		GameSDK.getInstance().login(activity, new ISDKListener<User>() {
            @Override
            public void onSuccess(User result) {
            	// mData carries only the user id, e.g. {"uid":"42"} for userid 42. mUserData
            	// carries the whole profile, where only the nickname is escaped with
            	// JSONObject.quote.
            	String mURI = getBrivenoLoginVarifyURI();
            	String mData = "{\"uid\":\"" + result.userid + "\"}";
            	String mUserData = "{\"userid\":\"" + result.userid + "\",\"nickname\":" + JSONObject.quote(result.nickname) + ",\"avatar\":\"" + result.avatar
        				 + "\",\"flag\":\"" + result.flag + "\",\"access_token\":\"" + result.access_token + "\"}";
            	
        		// A new client is made for each login, and the finally block shuts its connection
        		// manager down on every exit path, including the early returns.
        		HttpClient httpclient = new DefaultHttpClient();
        		HttpPost httppost = new HttpPost(mURI);
        		Log.e(TAG, "mURI = " + mURI);
        		try {
        			// The form body has three fields: the two JSON strings and this app's package
        			// name.
        			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
        			nameValuePairs.add(new BasicNameValuePair("data", mData));
        			nameValuePairs.add(new BasicNameValuePair("userData", mUserData));
        			nameValuePairs.add(new BasicNameValuePair("package", GaApp._myActivity.getPackageName()));
        			if(GaApp.debug){
        				Log.e(TAG, "data : " + mData);
        				Log.e(TAG, "package : " + GaApp._myActivity.getPackageName());
        			}
        			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        			HttpResponse response = httpclient.execute(httppost);

        			if(GaApp.debug){
        				Log.e(TAG, "response : " + response);
        			}

        			// Any status other than 200 sets -1 and returns before loginResult is
        			// assigned, so the previously stored user, if any, stays in place.
        			int status = response.getStatusLine().getStatusCode();
        			if (status != HttpStatus.SC_OK) {
        				if(GaApp.debug)
        					Log.e(TAG, "IAB verify server error:" + response.getStatusLine()
        						.getStatusCode());
                        initLogin = ST_LOGIN_FAILED;
            			return;
        			}

        			HttpEntity entity = response.getEntity();
        			String resultJson = GaUtil.convertStreamToString(entity.getContent());
        			if(GaApp.debug){
        				Log.e(TAG, "RESPONSE : " + resultJson);
        			}
        			
        			// The body must be a JSON object with an integer err. Any non-zero err is
        			// logged with msg and fails the login. A non-JSON body, or a missing err or
        			// msg, throws JSONException and is handled by the catch below.
        			JSONObject jsonObject = new JSONObject(resultJson);
        			int err = jsonObject.getInt("err");
        			if(err != 0){
                        Log.e(TAG, "iab varify server response - err : " + jsonObject.getInt("err") + "  msg : " + jsonObject.getString("msg"));
        		        Log.i(TAG, " [DEV] Login fail");
        		        initLogin = ST_LOGIN_FAILED;
            			return;
                	}
        		}catch(IllegalStateException e){
        			if(GaApp.debug)
        				Log.e(TAG, e.getMessage());
        			initLogin = ST_LOGIN_FAILED;
        			return;
        		}catch(ClientProtocolException e){
        			if(GaApp.debug)
        				Log.e(TAG, e.getMessage());
        			initLogin = ST_LOGIN_FAILED;
        			return;
        		}catch(IOException e){
        			if(GaApp.debug)
        				Log.e(TAG, e.getMessage());
        			initLogin = ST_LOGIN_FAILED;
        			return;
        		}catch(JSONException e){
        			if(GaApp.debug)
        				Log.e(TAG, e.getMessage());
        			initLogin = ST_LOGIN_FAILED;
        			return;
        		}finally{
        			httpclient.getConnectionManager().shutdown();
        		}
            	
            	// Reached only after a 200 response with err 0; the user is stored before the
            	// status becomes 1.
            	loginResult = result;
            	initLogin = ST_LOGIN_OK;
                Log.i(TAG, " [DEV] Login success");
            }

            @Override
            public void onError(String errorMessage) {
            	// An SDK-side failure, unlike the server-side ones above, also fills loginError;
            	// the Toast goes through runOnUiThread so it is shown on the main thread whichever
            	// thread delivers this callback.
            	loginError = errorMessage;
            	initLogin = ST_LOGIN_FAILED;
        		GaApp._myActivity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        		    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        				}
        			});
            }
		});
	}
	
    /**
     * Polled by callers: 0 while GameSDK.init is pending, 1 after success, -1 after failure.
     */
    public static int isInitSDK()
    {
	   return initSDK;
    }
    
	/**
	 * With no stored user it only logs and leaves initLogin unchanged. Otherwise it sets 2 and
	 * waits for the SDK: success returns the status to 0 and failure sets -2 and logoutError. Both
	 * outcomes clear loginResult, so the getters return empty strings afterwards.
	 */
	public static void logout(){
		if(loginResult == null){
			Log.i(TAG, " [DEV] loginResult == null");
		}
		else{
			initLogin = ST_LOGOUT_WAITING;
			GameSDK.getInstance().logout(activity, new ISDKListener<Void>() {
	            @Override
	            public void onSuccess(Void result) {
	                Log.i(TAG, " [DEV] Logout success");
	            	loginResult = null;
	            	initLogin = ST_LOGIN_WAITING;
	            	
	            	GaApp._myActivity.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {}
	        		});
	            }

	            @Override
	            public void onError(String errorMessage) {
	                Log.i(TAG, " [DEV] Logout fail");
	            	loginResult = null;
	            	initLogin = ST_LOGOUT_FAILED;
	            	logoutError = errorMessage;
	            	
	            	GaApp._myActivity.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {}
	        		});
	            }
			});
		}
	}
	
	/**
	 * Returns the raw code; the values are the ST_LOGIN_ and ST_LOGOUT_ constants above.
	 */
	public static int isLogin(){
		return initLogin;
	}
	
	/**
	 * Like the getters below, returns an empty string while no user is stored.
	 */
	public static String getID(){
		if(loginResult == null)
			return "";
		else
			return loginResult.userid;
	}
	
	public static String getNickName(){
		if(loginResult == null)
			return "";
		else
			return loginResult.nickname;
	}
	
	/**
	 * Returns the stored user's avatar field.
	 */
	public static String getName(){
		if(loginResult == null)
			return "";
		else
			return loginResult.avatar;
	}
	
	public static String getAccessToken(){
		if(loginResult == null)
			return "";
		else
			return loginResult.access_token;
	}
	
	/**
	 * Returns loginError while no user is stored, the same value getErrorMessage gives, and an
	 * empty string once a user is stored.
	 */
	public static String getErrorCode(){
		if(loginResult == null)
			return loginError;
		else
			return "";
	}
	
	public static String getErrorMessage(){
		if(loginResult == null)
			return loginError;
		else
			return "";
	}
	
	/**
	 * Each lifecycle override below hands the event to app before calling super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,final Intent returnReq)
	{
		app.onActivityResult(requestCode, resultCode, returnReq);
        super.onActivityResult(requestCode, resultCode, returnReq);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	app.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
    
    @Override
	public void onStart()
	{
    	app.onStart();
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		app.onStop();
		super.onStop();
	}
	
	/**
	 * GameSDK is told of pause, resume and destroy only after app and the framework have handled
	 * them.
	 */
	@Override
	protected void onPause() {
		app.onPause();
		super.onPause();
		Log.e("DEV", "GameSDK-onPause");
		GameSDK.getInstance().onPause(this);
	}
	 
	@Override
	protected void onResume() {
		app.onResume();
		super.onResume();
		Log.e("DEV", "GameSDK-onResume");
		GameSDK.getInstance().onResume(this);
	}
   
	@Override
	public void onDestroy()
	{
		app.onDestroy();
		super.onDestroy();
		Log.e("DEV", "GameSDK-onDestroy");
		GameSDK.getInstance().destroy(this);
	}
	
	/**
	 * Starts a purchase of product _pid. With no logged-in user it only reports an unpaid result
	 * to app. Otherwise it passes the request to app, builds an Order on the UI thread and calls
	 * GameSDK.pay. A paid order is then verified by posting _jData and the order details to _uri,
	 * and setPaidResult(true) is reached only on HTTP 200 with err 0.
	 */
	public static void onPgOpen(String _pid, String _text, String _tid, String _jData, String _uri)
	{
		Log.e("briveno", "PID : " + _pid);
		Log.e("briveno", "TEST : " + _text);
		Log.e("briveno", "TID : " + _tid);
		Log.e("briveno", "JDATA : " + _jData);
		Log.e("briveno", "URI : " + _uri);
		
		if(loginResult == null){
			app.setPaidResult(false);
		}
		else{
			app.onPgOpen(_pid, _text, _tid, _jData, _uri);
			
			// Final copies so the anonymous Runnable and listener can capture them.
			final String pid = _pid;
			final String text = _text;
			final String tid = _tid;
			final String mData = _jData;
			final String mURI = _uri;
			
			GaApp._myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For every product the count and amount are fixed at "1" and the unit price
					// at 1.0. Only text, tid and pid vary, becoming the note, product name and
					// product id.
					Order param = new Order();
					
					param.userid = loginResult.userid;//唯一的用户ID
					param.goods_count = "1";
		            param.amount = "1";//订单金额
					param.pay_note = text;// 购买道具对应的说明
					param.virtual_flag = "1";//虚拟货币标记，必填，1表虚拟货币，0表普通物品
					param.product_price = 1.0f;//商品单价
					param.product_name = tid;// 商品名称
					param.productid = pid;//商品id
					Log.e("briveno", param.toString());
					
					GameSDK.getInstance().pay(GaApp._myActivity, param, new ISDKListener<Order>() {
			            @Override
			            public void onSuccess(Order result) {
			            	// The order JSON is built by concatenation: pay_flag and product_price
			            	// are written unquoted, and all other fields are written as quoted
			            	// strings. For example, price 1.0 gives "product_price":1.0.
			            	String mData2 = "{\"goods_count\":\""+result.goods_count + "\",\"orderid\":\""+result.orderid + "\",\"userid\":\""+result.userid + "\",\"amount\":\""+result.amount + "\",\"pay_channel\":\""+result.pay_channel + "\",\"virtual_flag\":\""+result.virtual_flag
			        			 + "\",\"order_flag\":\""+result.order_flag + "\",\"pay_flag\":"+result.pay_flag + ",\"pay_note\":\""+result.pay_note + "\",\"id\":\""+result.id + "\",\"pay_succ_time\":\""+result.pay_succ_time + "\",\"raw_add_time\":\""+result.raw_add_time
			        			 + "\",\"productid\":\""+result.productid + "\",\"product_name\":\""+result.product_name + "\",\"product_price\":"+result.product_price + ",\"paycode\":\""+result.paycode + "\"}";
			        		  
			                // Same verification steps as login: a fresh client per order, shut
			                // down in finally; each failure sets the paid result to false and
			                // returns.
			                HttpClient httpclient = new DefaultHttpClient();
			        		HttpPost httppost = new HttpPost(mURI);
			        		Log.e(TAG, "mURI = " + mURI);
			        		try {
			        			// data carries the caller's _jData unchanged and orderData the
			        			// JSON built above.
			        			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
			        			nameValuePairs.add(new BasicNameValuePair("data", mData));
			        			nameValuePairs.add(new BasicNameValuePair("orderData", mData2));
			        			nameValuePairs.add(new BasicNameValuePair("package", GaApp._myActivity.getPackageName()));
			        			if(GaApp.debug){
			        				Log.e(TAG, "mData : " + mData);
			        				Log.e(TAG, "orderData : " + mData2);
			        				Log.e(TAG, "package : " + GaApp._myActivity.getPackageName());
			        			}
			        			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        			if(GaApp.debug){
			        				Log.e(TAG, "nameValuePairs : " + nameValuePairs);
			        			}

			        			HttpResponse response = httpclient.execute(httppost);

			        			if(GaApp.debug){
			        				Log.e(TAG, "response : " + response);
			        			}

			        			int status = response.getStatusLine().getStatusCode();
			        			if (status != HttpStatus.SC_OK) {
			        				if(GaApp.debug)
			        					Log.e(TAG, "IAB verify server error:" + response.getStatusLine()
			        						.getStatusCode());
			                        app.setPaidResult(false);
			            			return;
			        			}

			        			HttpEntity entity = response.getEntity();
			        			String resultJson = GaUtil.convertStreamToString(entity.getContent());
			        			if(GaApp.debug){
			        				Log.e(TAG, "RESPONSE : " + resultJson);
			        			}
			        			
			        			JSONObject jsonObject = new JSONObject(resultJson);
			        			int err = jsonObject.getInt("err");
			        			if(err != 0){
			                        Log.e(TAG, "iab varify server response - err : " + jsonObject.getInt("err") + "  msg : " + jsonObject.getString("msg"));
			        		        app.setPaidResult(false);
			            			return;
			                	}
			        		}catch(IllegalStateException e){
			        			if(GaApp.debug)
			        				Log.e(TAG, e.getMessage());
			        			app.setPaidResult(false);
			        			return;
			        		}catch(ClientProtocolException e){
			        			if(GaApp.debug)
			        				Log.e(TAG, e.getMessage());
			        			app.setPaidResult(false);
			        			return;
			        		}catch(IOException e){
			        			if(GaApp.debug)
			        				Log.e(TAG, e.getMessage());
			        			app.setPaidResult(false);
			        			return;
			        		}catch(JSONException e){
			        			if(GaApp.debug)
			        				Log.e(TAG, e.getMessage());
			        			app.setPaidResult(false);
			        			return;
			        		}finally{
			        			httpclient.getConnectionManager().shutdown();
			        		}
			            	
			        		// Reached only after a 200 response whose err is 0.
			        		app.setPaidResult(true);
			            	GaApp._myActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {}
							});
			            }

			            public void onBackPressed(){
			            	app.onBackPressed();
			            }
			            
			            @Override
			            public void onError(String errorMessage) {
			        		// An SDK payment error reports an unpaid result without contacting the
			        		// server.
			        		app.setPaidResult(false);
			                
			            	GaApp._myActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {}
							});
			            }
					});
				}
			});
		}
	}
	
	public static void onPgClose()
	{
	}
	
 	//Pay IAB
	public static int updatePurchaseResult(){
		// Delegates to app, where setPaidResult in onPgOpen stores each payment outcome.
		return app.updatePurchaseResult();
	}
	
	public static int getPurchaseResult()
	{
		return app.getPurchaseResult();
	}
	
	/**
	 * Back goes to app only; super.onBackPressed is not called, so the framework's default Back
	 * handling does not run here.
	 */
	@Override
	public void onBackPressed(){
		app.onBackPressed();
	}
	
	/**
	 * Bound to the main looper, so runnables posted by the init callbacks run on the UI thread; as
	 * a field initialiser it exists before onCreate runs.
	 */
	private Handler mHandlerUI = new Handler(Looper.getMainLooper());
	protected boolean _logOn = false;
}
