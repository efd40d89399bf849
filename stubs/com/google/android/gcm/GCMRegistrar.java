// Stand-in for the Google Cloud Messaging client library (not served by any registry): keeps the
// registration id and the registered-on-server flag in preferences; register makes the id on this
// device and, like unregister, hands the result to the app's GCM service as a registration intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stores the registration id and on-server flag in private preferences; register and unregister
 * start the app's own service with a registration intent, which GCMBaseIntentService turns into
 * the stored id and the app callbacks.
 */
public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			throw new IllegalStateException("No service for " + INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		}
	}

	public static void register(Context context, String... senderIds) {
		String senders = TextUtils.join(",", senderIds);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The library asks Google's servers for the id; here it is a name-based UUID of
		// "senders:ANDROID_ID", so one device and sender list get the same id each time.
		String regId = UUID.nameUUIDFromBytes((senders + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
		Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + senders);
		send(context, EXTRA_REGISTRATION_ID, regId);
	}

	public static void unregister(Context context) {
		Log.v(TAG, "Unregistering app " + context.getPackageName());
		send(context, EXTRA_UNREGISTERED, context.getPackageName());
	}

	public static void onDestroy(Context context) {
		Log.v(TAG, "onDestroy");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static void send(Context context, String extra, String value) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(extra, value);
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
