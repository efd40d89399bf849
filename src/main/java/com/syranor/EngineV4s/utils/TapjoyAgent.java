package com.syranor.EngineV4s.utils;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyConnect;

/**
 * One shared agent that connects the host activity to Tapjoy and forwards its pause, resume and
 * destroy. The caller must assign _myActivity before onCreate.
 */
public class TapjoyAgent {
	
	private static final String TAG = "Tapjoy";
	public static TapjoyAgent Instance = null;
	/**
	 * These stay empty until CreateInstance sets them. onCreate passes whatever values are stored
	 * at that moment.
	 */
	public String mAppID = "";
	public String mSecretKey = "";
	public static Activity _myActivity;
	
	/**
	 * Creates the singleton on the first call only. Later calls reuse it and overwrite the app ID
	 * and secret key, which take effect only when onCreate runs again.
	 */
	public static TapjoyAgent CreateInstance(String appID, String secretKey)
	{
		if(null == Instance){
			Instance = new TapjoyAgent();
		}
		
		Instance.mAppID = appID;
		Instance.mSecretKey = secretKey;
		
		return Instance;
	}
	
	/*
	 * onCreate()
	 * 
	 * This should be called at onCreate time of the host activity. It connects to Tapjoy with the
	 * app ID and secret key.
	 */
	public void onCreate()
	{
		Log.i(TAG, "connect '" + mAppID + "'");
		TapjoyConnect.requestTapjoyConnect(_myActivity, mAppID, mSecretKey);
	}
	
	/*
	 * onPause()
	 * 
	 * Forwards the host activity's onPause to Tapjoy
	 */
	public void onPause()
	{
		TapjoyConnect.getTapjoyConnectInstance().appPause();
	}
	
	/*
	 * onResume()
	 * 
	 * Forwards the host activity's onResume to Tapjoy
	 */
	public void onResume()
	{
		TapjoyConnect.getTapjoyConnectInstance().appResume();
	}
	
	/*
	 * onDestroy()
	 * 
	 * Forwards the host activity's onDestroy to Tapjoy
	 */
	public void onDestroy()
	{
		TapjoyConnect.getTapjoyConnectInstance().appDestroy();
	}
}
