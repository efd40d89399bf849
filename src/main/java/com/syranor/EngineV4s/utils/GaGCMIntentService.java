/*
 * Receives push callbacks from the GCM library, turns each message into a custom-layout
 * notification and, when this app or a home launcher is in front, also opens
 * MessageDialogActivity. Static methods register, report and unregister the device with an HTTP
 * push server by POSTing query-string parameters. All state is static and shared: startGCM stores
 * the server settings and sets mStartGCM, which enableGCM needs before it does anything, and
 * _mPushEnable decides whether onMessage acts at all. checkGCMIntent stores the arg and id from
 * the intent that opened the app, and startGCM later reports them and hands the arg to native
 * code.
 */
package com.syranor.EngineV4s.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GaGCMIntentService extends GCMBaseIntentService {
	public static final String TAG = "GaGCMIntentService";
	/**
	 * Icon and label string resource ids, filled in onCreate from the application info and read by
	 * generateNotification and onMessage.
	 */
	public static int _mIcon;
	public static int _mName;

	/**
	 * Decoded "arg" extra from the intent that opened the app, held until startGCM passes it to
	 * native code and clears it.
	 */
	public static String _mPushArg;
	public static String _mPushID;

	/**
	 * Defaults that startGCM overwrites with the caller's values.
	 */
	public static String _myAppName = "c2dmtest";
	public static String _myPushServeURI = "http://203.0.113.10:9000/application";

	public static String _mySenderID = "sender@push.example";
	public static String _myUserID = "unknown";

	/**
	 * Background server registration task, kept so endGCM can cancel it; onPostExecute sets it
	 * back to null.
	 */
	public static AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Builds and posts one notification whose content view is the custom layout, and whose tap
	 * relaunches this package with the push extras attached.
	 */
	private static void generateNotification(Context context, String message,
			Bundle extras) {
		String title = context.getString(_mName);
		long when = System.currentTimeMillis();
		// The message arrives URL-encoded; after decoding it is shown as HTML in both the ticker
		// and the text view.
		String s = Uri.decode(message);
		Log.i(TAG, "title:" + title + ", when:" + when + ", message:" + s);

		Log.i(TAG, "extras:" + extras);

		
		Notification notification = new Notification(_mIcon, Html.fromHtml(s), when);
		PackageManager pm = context.getPackageManager();
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		rv.setImageViewResource(R.id.notification_image,_mIcon);			
		rv.setTextViewText(R.id.notification_title, Html.fromHtml(title));
		rv.setTextViewText(R.id.notification_text, Html.fromHtml(s));
		
		String opt ="";
		try{
			  // "a hh:mm" gives the AM/PM marker, then 12-hour time, in the default locale, e.g.
			  // "PM 03:07" for 15:07 in English.
			  SimpleDateFormat sdfNow = new SimpleDateFormat("a hh:mm");
			  opt= sdfNow.format(new Date());

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		rv.setTextViewText(R.id.notification_time, opt);
		rv.setInt(R.id.custom_notification, "setBackgroundColor", Color.BLACK);
		notification.contentView = rv;
		
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity to the
		// front instead of stacking a new one.
		Intent notificationIntent = pm.getLaunchIntentForPackage(
				context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extras != null) {
			notificationIntent.putExtras(extras);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Android reads this as alternating off/on durations in milliseconds: wait 0, vibrate 100,
		// pause 200, vibrate 300.
		notification.vibrate = new long[] { 0, 100, 200, 300 };

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the current time in seconds, so messages normally get separate entries; two
		// posted within the same second share an id and the later one replaces the earlier.
		nm.notify((int) (System.currentTimeMillis() / 1000), notification);
	}
	
	/**
	 * Sends the GCM registration id to the push server's /register endpoint. It returns true only
	 * on HTTP 200, which also records registered-on-server in GCMRegistrar; any other status or
	 * any exception gives false.
	 */
	public static boolean registerANBServer(Context context, final String regId) {
		if(GaApp.debug)
			Log.i(TAG, "registerANBServer");
		boolean isRegister = false;
		try {
			String params = "app_id=" + _myAppName + "&device_id="
					+ GaUtil.getDUID() + "&gcm_id=" + regId + "&user_id="
					+ _myUserID + "&country=" + Locale.getDefault().getCountry() + "&language=" + Locale.getDefault().getLanguage();
			
			if(GaApp.debug)
				Log.d(TAG, "registerANBServer param - " + params);
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(_myPushServeURI + "/register?" + params);
			
			if(GaApp.debug)
				Log.d(TAG, "registerANBServer uri - " + _myPushServeURI + "/register?" + params);
			HttpResponse response = client.execute(post);

			if (response.getStatusLine().getStatusCode() == 200) {
				if(GaApp.debug)
				{
					Log.d(TAG, "registration id save success");
					Log.d(TAG, GaUtil.convertStreamToString(response.getEntity().getContent()));
				}
				GCMRegistrar.setRegisteredOnServer(context, true);
				isRegister = true;
			}
			client.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isRegister;
	}
	
	/**
	 * Tells the push server, via /report, which push id opened the app. It marks the device as
	 * registered on the server before sending, whatever the result, and returns true only on HTTP
	 * 200.
	 */
	public static boolean reportANBServer(Context context, final String pushID) {
		if(GaApp.debug)
			Log.i(TAG, "reportANBServer");
		boolean isRegister = false;
		try {
			GCMRegistrar.setRegisteredOnServer(context, true);
			String params = "app_id=" + _myAppName + "&device_id=" + GaUtil.getDUID() + "&push_id=" + pushID + "&user_id=" + _myUserID;
			
			if(GaApp.debug)
				Log.d(TAG, "registerANBServer param - " + params);
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(_myPushServeURI + "/report?" + params);
			
			if(GaApp.debug)
				Log.d(TAG, "reportANBServer uri - " + _myPushServeURI + "/report?" + params);
			HttpResponse response = client.execute(post);

			if (response.getStatusLine().getStatusCode() == 200) {
				if(GaApp.debug)
				{
					Log.d(TAG, "registration id save success");
					Log.d(TAG, GaUtil.convertStreamToString(response.getEntity().getContent()));
				}
				isRegister = true;
			}
			client.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isRegister;
	}

	/**
	 * Calls /unregister with its own parameter names; the outcome is only logged, never returned.
	 */
	public static void unregisterANBServer(Context context, final String regId) {
		if(GaApp.debug)
			Log.i(TAG, "unregisterANBServer");
		try {
			String params = "app_id=" + _myAppName + "&c2dm_uuid="
					+ GaUtil.getDUID() + "&c2dm_registration_id=" + regId;
			
			if(GaApp.debug)
				Log.d(TAG, "unregisterANBServer param - " + params);
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(_myPushServeURI + "/unregister?"
					+ params);
			
			if(GaApp.debug)
				Log.d(TAG, "unregisterANBServer uri - " + _myPushServeURI + "/unregister?" + params);
			HttpResponse response = client.execute(post);

			if (response.getStatusLine().getStatusCode() == 200) {
				if(GaApp.debug)
					Log.d(TAG, "registration id save success");
			}
			client.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sender id given to the GCMBaseIntentService constructor; registration in enableGCM uses
	 * _mySenderID instead.
	 */
	public static String SENDER_ID = "sender@push.example";
	public static boolean mStartGCM = false;

	public GaGCMIntentService() {
		super(SENDER_ID);
		Log.d(TAG, "GaGCMIntentService() called.");
	}

	@Override
	public void onCreate() {
		// Called before any callback, so the static icon and label ids are ready when messages
		// arrive.
		super.onCreate();
		_mIcon = getApplicationInfo().icon;
		_mName = getApplicationInfo().labelRes;
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "onDeletedMessages called.");
		// Posts a fixed notice; with null extras the relaunch intent carries no payload.
		generateNotification(context, "onDeletedMessages called.", null);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "onError called." + errorId);
	}

	/**
	 * Does nothing while pushes are disabled. Otherwise it always posts a notification, and opens
	 * the dialog only when the front task belongs to this app or to a launcher.
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage called.");
		if(!isEnableGCM())
			return;
		
		Bundle extras = intent.getExtras();
		String title = extras.getString("title");
		// A missing or empty title falls back to the app label; this title is used only for the
		// dialog.
		if(title == null || title.isEmpty())
			title = context.getString(_mName);
		
		String msg = extras.getString("msg");
		generateNotification(context, msg, extras);
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// Every activity that handles the HOME category counts as a launcher package for the check
		// below.
		List<ResolveInfo> lri = getPackageManager()
				.queryIntentActivities(i, 0);
		
		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns the front task, and its top activity tells which package the
		// user currently sees.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		
		boolean isHomeScreen = false;
		for(ResolveInfo ri : lri)
		{
			if(cn.getPackageName().equals(ri.activityInfo.packageName))
			{
				isHomeScreen = true;
				break;
			}
		}
		
		// Show the dialog only when this app or the home screen is in front
		if(cn.getPackageName().equals(context.getPackageName()) || isHomeScreen)
		{
			Intent _intent = new Intent(context, MessageDialogActivity.class);  
			_intent.putExtra("title", title);
			_intent.putExtra("messageBundle", extras);  
			// Starting an activity from a service context requires NEW_TASK.
			_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(_intent);  
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "onRecoverableError called." + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	public void onRegistered(Context context, String regId) {
		Log.d(TAG, "onRegistered called : " + regId);
		// The result is ignored here; registerANBServer itself records success in GCMRegistrar.
		registerANBServer(context, regId);
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered called.");
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			unregisterANBServer(context, regId);
		} else {
			// Not registered on the app server, so there is nothing to remove.
			if(GaApp.debug)
				Log.i(TAG, "Ignoring unregister callback");
		}

	}

	/**
	 * Reads the intent that started the activity: opens its "uri" extra with ACTION_VIEW, stores
	 * the decoded "arg" and the raw "id". _mPushArg is reset first so an older arg is not
	 * replayed, but _mPushID keeps its previous value when "id" is absent.
	 */
	public static void checkGCMIntent(final Intent intent) {
		_mPushArg = null;
		final Bundle _extra = intent.getExtras();
		if (_extra != null) {
			final String _uri = _extra.getString("uri");
			if (_uri != null) {
				Log.i(TAG, "open uri - " + Uri.decode(_uri));
				try {
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(_uri)));
					GaApp._myActivity.startActivity(i);
				} catch (Exception e) {
					Log.i(TAG, "error uri - " + Uri.decode(_uri));
				}
			}

			final String _arg = _extra.getString("arg");
			if (_arg != null) {
				_mPushArg = Uri.decode(_arg);
			}
			final String _id = _extra.getString("id");
			if (_id != null) {
				_mPushID = _id;
			}
		}
	}

	/**
	 * The settings are stored before the pending push is flushed because reportANBServer builds
	 * its URL from _myPushServeURI and _myUserID.
	 */
	public static void startGCM(final String appname, final String uri, final String userID, final String senderID) {
		if(GaApp.debug)
		{
			Log.i(TAG, "startGCM start");
			Log.i(TAG, "AppName : " + appname);
			Log.i(TAG, "UserID : " + userID);
			Log.i(TAG, "SenderID : " + senderID);
			Log.i(TAG, "PushServeURI : " + uri);
		}
		mStartGCM = true;

		_myAppName = appname;
		_myUserID = userID;
		_mySenderID = senderID;
		_myPushServeURI = uri;

		// For example, after checkGCMIntent stored arg "x" and id "7", this reports push_id=7,
		// calls nativePushCB("x"), then clears the arg so it fires only once.
		if (_mPushArg != null) {
			reportANBServer(GaApp._myActivity, _mPushID);
			GaJNI.nativePushCB(_mPushArg);
			_mPushArg = null;
		}
		GaGCMIntentService.enableGCM(true);
	}

	/**
	 * Has an effect only after startGCM. Unregistering a receiver that was never registered throws
	 * IllegalArgumentException, which is ignored here. mStartGCM stays true afterwards.
	 */
	public static void endGCM() {
		if(GaApp.debug)
			Log.i(TAG, "endGCM");
		if (mStartGCM) {
			if (mRegisterTask != null) {
				mRegisterTask.cancel(true);
			}
			try {
				GaApp._myActivity.unregisterReceiver(mHandleMessageReceiver);
			} catch (IllegalArgumentException e) {
			}
			try {
				GCMRegistrar.onDestroy(GaApp._myActivity);
			} catch (IllegalArgumentException e) {
			}
		}
	}
	
	/**
	 * Ignored until startGCM has run. true registers the receiver and, with no GCM id yet, starts
	 * GCM registration, whose result later arrives in onRegistered; with an existing id it
	 * re-registers with the server in the background. false unregisters from GCM, which later
	 * triggers onUnregistered.
	 */
	public static void enableGCM(final boolean enable) {
		if(GaApp.debug)
			Log.i(TAG, "enableGCM");
		
		if (!mStartGCM) {
			if(GaApp.debug)
				Log.i(TAG, "enableGCM mStartGCM false");
			
		} else {
			if (enable) {
				if(GaApp.debug)
					Log.i(TAG, "enableGCM 1");
				GCMRegistrar.checkDevice(GaApp._myActivity);
				GCMRegistrar.checkManifest(GaApp._myActivity);
				String regId;
				
				
				
				GaApp._myActivity.registerReceiver(mHandleMessageReceiver,
						new IntentFilter("com.syranor.EngineV4s"));
				regId = GCMRegistrar.getRegistrationId(GaApp._myActivity);
				if(GaApp.debug)
					Log.i(TAG, "regID - " + regId);
				
				// GCMRegistrar reports an empty string when the device has no registration id yet.
				if (regId.equals("")) {
					// Automatically registers application
					// on startup.
					if(GaApp.debug)
						Log.i(TAG,
					    		"Automatically registers application on startup.");
					GCMRegistrar
							.register(GaApp._myActivity.getApplicationContext(),
									_mySenderID);							 
					
										
				} else {
					// Device is already registered on
					// GCM, check server.
					GaApp._myActivity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
							                   
							mRegisterTask = new AsyncTask<Void, Void, Void>() {

							    @Override
							    protected Void doInBackground(Void... params) {
							        // Register on our server
						    		if (GCMRegistrar
											.isRegisteredOnServer(GaApp._myActivity)) {
						    			if(GaApp.debug)
						    				Log.i(TAG, "already registered");
						    			boolean registered = registerANBServer(
												GaApp._myActivity, regId);
						    			if (!registered) {
						    			    if(GaApp.debug)
						    			        Log.i(TAG, "GCM not registered");
						    			} 
						    		} else {
						    			// Try to register again, but
						    			// not in the UI thread.
						    			// The task is cancelled in endGCM(),
						    			// hence the use of AsyncTask
						    			// instead of a raw thread.
						    			if(GaApp.debug)
						    				Log.i(TAG,
						    					    "Try to register again, but not in the UI thread.");
						    			boolean registered = registerANBServer(
												GaApp._myActivity, regId);

						    			// Registration with the app
						    			// server failed, so unregister
						    			// the device from GCM.
						    			if (!registered) {
						    				GCMRegistrar
													.unregister(GaApp._myActivity);
						    			}
						    		}
							        return null;
							    }

							    @Override
							    protected void onPostExecute(Void result) {
							        mRegisterTask = null;
							    }						  
							};

							// The nulls fill the Void varargs; doInBackground ignores its params.
							mRegisterTask.execute(null, null, null);
			            }
			        });
				}
			} else {
				GCMRegistrar.unregister(GaApp._myActivity);
			}
			// Updated only on this started path, so calls made before startGCM leave the flag
			// unchanged.
			_mPushEnable = enable;
		}
	}
	
	/**
	 * Registered in enableGCM and removed in endGCM; it only logs what it receives.
	 */
	private static final BroadcastReceiver mHandleMessageReceiver = 
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(GaApp.debug)
                Log.i(TAG, "BroadcastReceiver :: onReceive");
        }
    };
    
    /**
     * Starts as true, so onMessage handles pushes until enableGCM(false) runs after startGCM.
     */
    public static boolean _mPushEnable = true;
    public static boolean isEnableGCM(){ return _mPushEnable;}	
}
