/*
 * Bridges an Android activity to the native game engine and to several ad, analytics and social
 * SDKs. The hosting activity must first assign _myActivity and any static settings, then forward
 * each of its lifecycle callbacks to the matching method here. onCreate builds the GL view and the
 * SDK agents, onStart and onStop register and remove the sensor and phone listeners, and onDestroy
 * tears everything down and kills the process. Sensor readings go through onSensorChanged to
 * GaJNI. Purchases run as a small state machine: onPgOpen resets it, setPaidResult records the
 * outcome, and getPurchaseResult polls it and consumes the result.
 */
package com.syranor.EngineV4s;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.syranor.EngineV4s.utils.AdFonicAgent;
import com.syranor.EngineV4s.utils.ChartboostAgent;
import com.syranor.EngineV4s.utils.FacebookManager;
import com.syranor.EngineV4s.utils.GaGCMIntentService;
import com.syranor.EngineV4s.utils.GaGLSurfaceView;
import com.syranor.EngineV4s.utils.GaSoundManager;
import com.syranor.EngineV4s.utils.GaUtil;
import com.syranor.EngineV4s.utils.GaWebView;
import com.syranor.EngineV4s.utils.TapjoyAgent;
import com.flurry.android.FlurryAgent;

import java.util.Iterator;
import java.util.List;

/**
 * The same instance is passed to registerListener in onStart and unregisterListener in onStop, so
 * it is the one that receives accelerometer and orientation events.
 */
public class GaApp implements SensorEventListener {
	private static String TAG = "GaApp";
	// Setting Environments //////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Activity _myActivity = null;
	public static GaGLSurfaceView mGLView = null;
	public static int mMarketType; // 마켓 선택

	public static boolean vibration = true; // 진동 사용(Default : true)
	public static boolean checkARM = false; // ARM 아닐때 Alert(Default : false)
	public static boolean checkRooting = false; // Rooting 되었을때 Alert(Default : false)
	public static boolean keepScreenOn = true; // 화면 켜진 상태로 유지(Default : true)
	public static boolean debug = false; // Debug 정보 사용
	public static String AID = ""; // App 고유키
	public static String BP_IP = ""; // 광고 서버 IP
	public static int BP_Port = 0; // 광고 서버 Port
	public static boolean addShortcut = true; // App 실행시 사용자 폰에 바로가기 생성 (Default : true)
	public static String FlurryAPIKey = ""; // Flurry 고유 APIKEY(Flurry 사용시 기록)
	public static String TapjoyAppID = ""; // TapJoy 고유 Client ID(TapJoy 사용시 기록)
	public static String TapjoySecretKey = ""; // TapJoy 고유 Secret Key(TapJoy 사용시 기록)
	public static String ChartboostAppID = ""; // Chartboost 고유 App ID(Chartboost 사용시 기록)
	public static String ChartboostAppSignature = ""; // Chartboost 고유 App Signature(Chartboost 사용시 기록)
	public static boolean AdFonicUse = false; // Adfonic을 사용할 경우 설정

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// BILLING 변수 //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected static final String TAG_BILLING = "ANB BILLING";
	/**
	 * PID, DESC, TID and DATA are filled by onPgOpen and blanked by setPaidResult; URI is only
	 * ever overwritten by onPgOpen.
	 */
	protected static String PID = ""; // 상품 코드
	protected static String DESC = ""; // 상품 설명
	protected static String TID = ""; // 거래 유니크Code
	public static String DATA = ""; // 개발사 전달 추가 정보(JSON)
	protected static String URI = "";
	/**
	 * getPurchaseResult reports both STATE_NONE and STATE_WAIT as 1 (still in progress).
	 */
	static final int STATE_NONE = 0;
	static final int STATE_WAIT = 1;
	static final int STATE_RESULT = 2;
	static int paidStep = STATE_NONE;
	/**
	 * Read only once paidStep reaches STATE_RESULT.
	 */
	static boolean bPaid = false;
	static boolean bLock = false;
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static SensorManager sensorManager; // 센서 관련
	private static Sensor accelerormeterSensor;
	private static Sensor orientationSensor;

	/**
	 * Data URI of the launching intent, captured in onCreate; it is null when that intent carries
	 * no data.
	 */
	public static Uri mIntentUri = null;
	
	public void onCreate(Bundle savedInstanceState) {
		if (debug) {
			Log.i(TAG, " ###########################################################");
		}
		if (debug) {
			Log.i(TAG, " ====================== GaApp Start =======================");
		}
		if (debug) {
			Log.i(TAG, " ###########################################################");
		}

		// Gl View 생성
		mGLView = new GaGLSurfaceView(_myActivity.getApplicationContext());
		_myActivity.setContentView(mGLView);
		if (keepScreenOn) { // KeepScreenOn 설정 필요하면
			_myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// getDefaultSensor returns null on devices without that sensor, which is why onStart
		// checks each one before registering.
		sensorManager = (SensorManager) _myActivity.getSystemService(Context.SENSOR_SERVICE);// 센서
		accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		GaGCMIntentService.checkGCMIntent(_myActivity.getIntent());
		mIntentUri = _myActivity.getIntent().getData();
		FacebookManager.onCreate(savedInstanceState);
		// Tapjoy is set up only when both its ID and secret are non-null and non-empty; the
		// Instance null checks in later lifecycle methods rely on this.
		if( TapjoyAppID != null && TapjoyAppID.length() > 0 && TapjoySecretKey != null && TapjoySecretKey.length() > 0 ) {
			TapjoyAgent._myActivity = _myActivity;
			TapjoyAgent.CreateInstance( TapjoyAppID, TapjoySecretKey );
			TapjoyAgent.Instance.onCreate();
		}
		if( ChartboostAppID != null && ChartboostAppID.length() > 0 && ChartboostAppSignature != null && ChartboostAppSignature.length() > 0 ) {
			ChartboostAgent._myActivity = _myActivity;
			ChartboostAgent.CreateInstance( ChartboostAppID, ChartboostAppSignature );
			ChartboostAgent.Instance.onCreate();
		}
		if( AdFonicUse == true) {
			AdFonicAgent.trackInstall( _myActivity);
		}
		// permitAll removes StrictMode penalties on the main thread; the version guard keeps older
		// platforms that lack the StrictMode API from calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		// addShortcut itself keeps a preference flag, so the launcher broadcast is sent at most
		// once per install.
		if (addShortcut)
			addShortcut(_myActivity);
	};

	// 센서관련 onStart
	public void onStart() {
		if (debug) {
			Log.i(TAG, "===========onStart()==========");
		}
		if (accelerormeterSensor != null) {
			sensorManager.registerListener(this, accelerormeterSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if (orientationSensor != null) {
			sensorManager.registerListener(this, orientationSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// A new phone listener is created on each onStart; endCallingListener in onStop removes
		// whichever one is current.
		startCallingListener();
		if( FlurryAPIKey != null && FlurryAPIKey.length() > 0 ){
			if (debug) {
				Log.i(TAG, "===========Flurry onStartSession ==========");
			}
			FlurryAgent.onStartSession(_myActivity, FlurryAPIKey );
		}
		// Instance stays null when onCreate skipped Chartboost, so this guard covers apps without
		// Chartboost settings.
		if( ChartboostAgent.Instance != null )
			ChartboostAgent.Instance.onStart();
	};
	// 센서 관련 onStop
	public void onStop() {
		if (debug) {
			Log.i(TAG, "===========onStop()==========");
		}
		// onStop undoes onStart in reverse order: Chartboost, Flurry session, phone listener, then
		// sensors.
		if( ChartboostAgent.Instance != null )
			ChartboostAgent.Instance.onStop();
		if( FlurryAPIKey != null && FlurryAPIKey.length() > 0 ) FlurryAgent.onEndSession(_myActivity);
		endCallingListener();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	};

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Accelerometer values are scaled to 80% before reaching native code; for example a
			// reading of 9.81 is passed as 7.848. Orientation values are passed unchanged.
			GaJNI.nativeUpdateAccelerometer(event.values[0] * 0.8f,
					event.values[1] * 0.8f, event.values[2] * 0.8f);
		} else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			GaJNI.nativeUpdateOrientation(event.values[0], event.values[1],
					event.values[2]);
		}
	};

	public void onPause() {
		if (debug) {
			Log.i(TAG, "===========onPause()==========");
		}
		// Pauses the SDK, then sound, then the GL view; onResume restores them in the reverse
		// order.
		if( TapjoyAgent.Instance != null )
			TapjoyAgent.Instance.onPause();
		GaSoundManager.getInstance().pause();
		mGLView.onPause();
	};

	public void onResume() {
		if (debug) {
			Log.i(TAG, "===========onResume()==========");
		}
		mGLView.onResume();
		GaSoundManager.getInstance().resume();
		if( TapjoyAgent.Instance != null )
			TapjoyAgent.Instance.onResume();
	}

	public void onDestroy() {
		if (debug) {
			Log.i(TAG, "===========onDestroy()==========");
		}
		if( ChartboostAgent.Instance != null )
			ChartboostAgent.Instance.onDestroy();
		if( TapjoyAgent.Instance != null )
			TapjoyAgent.Instance.onDestroy();
		// Stops the GL background, GCM and sound before nativeDone, because killProcess ends the
		// process at once and nothing after it runs. All static state is therefore rebuilt on the
		// next launch.
		mGLView.stopBackground();
		GaGCMIntentService.endGCM();
		GaSoundManager.getInstance().cleanup();
		GaJNI.nativeDone();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onBackPressed() {
		// Back presses are handled by the first match in order: Chartboost consumes it (empty
		// branch), an open web view popup is closed, the native engine is told when it asked for
		// callbacks, and otherwise the close popup is shown.
		if( ChartboostAgent.Instance != null && ChartboostAgent.Instance.onBackPressed() == true );
		else if (GaWebView.webView != null)
			GaWebView.closeWebViewPopup();
		else if (GaUtil._callbackBackPressed)
			GaJNI.nativeOnBackPressed();
		else {
			GaUtil.openClosePopup();
		}
	}

	/*
	 * 비지니스 관련 결제관련
	 */
	/*
	 * 결제 페이지를 열 때 호출
	 */
	public void onPgOpen(String _pid, String _text, String _tid, String _jData, String _uri) {
		if (debug) {
			Log.i(TAG_BILLING, " onPgOpen aid:" + AID + ", pid : " + _pid + ", text : " + _text +", tid : " + _tid + ", json : " + _jData + ", uri : " + _uri);
		}
		// Resetting paidStep to STATE_NONE makes a result left over from an earlier purchase read
		// as in progress until setPaidResult is called again.
		PID = _pid;
		DESC = _text;
		TID = _tid;
		DATA = _jData;
		URI = _uri;
		paidStep = STATE_NONE;
		bLock = false;
	}
	
	public void onPgClose()
	{
		
	}
	
	/**
	 * Returns the raw state (0, 1 or 2) without consuming it, unlike getPurchaseResult.
	 */
	public int updatePurchaseResult() {
		return paidStep;
	}

	// 0 : 성공, 1 : 처리 중, 2 : 실패
	public int getPurchaseResult()
	{
		// Example: after setPaidResult(true), paidStep is STATE_RESULT and bPaid is true, so the
		// first call returns 0 and resets paidStep to STATE_NONE, and a second call returns 1. A
		// failed purchase returns 2 once in the same way.
		int result = 2;
		
		switch (paidStep)
		{
		case STATE_NONE:
		case STATE_WAIT:
			result = 1;
			break;
		case STATE_RESULT:
			result = 2;
			paidStep = STATE_NONE;
			if( bPaid == true )
				result = 0;
			break;
		}
		return result;
	}
	
	/**
	 * Marks the purchase as finished so the next getPurchaseResult poll reports it, and clears the
	 * product fields set by onPgOpen.
	 */
	public void setPaidResult(boolean bSuccess)
	{
		if( bSuccess ) bPaid = true;
		else bPaid = false;
		paidStep = STATE_RESULT;
		PID = "";
		DESC = "";	
		TID = "";	
		DATA = "";	
	}
	
	/**
	 * Walks every running process, logs its name in debug mode, and opens an alert dialog for each
	 * one whose name contains "gamecih" in any letter case.
	 */
	public void CheckHProcess() {
		if (debug) {
			Log.i(TAG, " =================== CheckHProcess ===================");
		}
		ActivityManager activityManager = (ActivityManager) _myActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> info = activityManager
				.getRunningAppProcesses();

		Iterator<ActivityManager.RunningAppProcessInfo> iterator = info
				.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo runningappInfo = iterator.next();

			if (debug) {
				Log.i(TAG, runningappInfo.processName);
			}
			// The (?i) flag makes the match case-insensitive, and the surrounding .* lets the text
			// appear anywhere in the name.
			if (runningappInfo.processName.matches("(?i).*gamecih.*")) {
				GaUtil.openDialog(_myActivity.getApplicationContext().getString(
						R.string.guard_process_alarm_title), _myActivity.getApplicationContext().getString(R.string.guard_process__detect_malware), true);
			}
		}
	}

	/**
	 * Sends the launcher install-shortcut broadcast only when the "installed_shortcut" preference
	 * is not yet true.
	 */
	public void addShortcut(Activity activity_) {
		SharedPreferences prefs = activity_.getSharedPreferences("PrefName",
				Context.MODE_PRIVATE);
		boolean installed_shortcut = prefs
				.getBoolean("installed_shortcut", false);
		if (installed_shortcut != true) {
			int stringId = activity_.getApplicationInfo().labelRes;
			String strAppName = activity_.getString(stringId);
			String packageName = activity_.getPackageName();
			Intent launchIntent = activity_.getPackageManager()
					.getLaunchIntentForPackage(packageName);

			Intent addIntent = new Intent();
			addIntent.putExtra("android.intent.extra.shortcut.INTENT",
					launchIntent);
			addIntent.putExtra("android.intent.extra.shortcut.NAME", strAppName);
			addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
					Intent.ShortcutIconResource.fromContext(
							activity_.getApplicationContext(),
							activity_.getApplicationInfo().icon));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// "duplicate" set to false asks the launcher not to add a second copy of an existing
			// shortcut.
			addIntent.putExtra("duplicate", false);
			activity_.getApplicationContext().sendBroadcast(addIntent);

			// 바로가기 생성 여부 저장
			SharedPreferences.Editor ed = prefs.edit();
			// The flag is saved whether or not the launcher acted on the broadcast, so no retry
			// happens on later launches.
			ed.putBoolean("installed_shortcut", true);
			ed.commit();
		}

	}

	private PhoneStateListener mPhoneStateListener = null;

	public void startCallingListener() {
		// Only the ringing state stops a playing movie; other call states just reach the default
		// handler through the super call.
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {

				// A movie is stopped only when a call rings.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					if (!GaUtil.isStopMovie()) {
						GaUtil.stopMovie();
					}
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		TelephonyManager mgr = (TelephonyManager) _myActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager (no telephony service) skips registration, so calls never stop
		// movies on such devices.
		if (mgr != null) {
			mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public void endCallingListener() {
		if (mPhoneStateListener != null) {
			TelephonyManager mgr = (TelephonyManager) _myActivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/**
	 * Forwards activity results to FacebookManager only; other request codes are not handled here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Only FacebookManager contributes to the saved state; it receives the same bundle back in
	 * onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		FacebookManager.onSaveInstanceState(outState);
	}
	
}
