// Stand-in for the Briveno platform SDK (not served by any registry): no platform, no network. init and
// logout succeed; login succeeds with a local user made from this device (its ANDROID_ID, or an id kept for
// this install when there is none, and its model), and fails only when a test sets a refusal; pay answers
// UNPAID through onError, and only a test may set paid, which fills the order and calls onSuccess. Callbacks
// run at once on the caller's thread.
package com.briveno.qknplatform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.qknplatform.base.ISDKListener;
import com.briveno.qknplatform.entity.Order;
import com.briveno.qknplatform.entity.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class GameSDK {
	private static final String TAG = "GameSDK";
	/** Set by tests alone: the next payments are answered as paid. */
	public static boolean paid = false;
	/** Set by tests alone: the next logins fail with this message, as when the user cancels. */
	public static String loginRefusal = null;
	private static GameSDK instance;

	private GameSDK() {
	}

	public static void init(Activity activity, ISDKListener<Boolean> listener) {
		Log.i(TAG, "init");
		instance = new GameSDK();
		listener.onSuccess(Boolean.TRUE);
	}

	public static GameSDK getInstance() {
		return instance;
	}

	public String getChannel() {
		return "local";
	}

	public void login(Activity activity, ISDKListener<User> listener) {
		if (loginRefusal != null) {
			listener.onError(loginRefusal);
			return;
		}
		User user = new User();
		user.userid = deviceId(activity);
		user.nickname = Build.MODEL;
		user.avatar = Build.DEVICE;
		user.flag = "0";
		user.access_token = UUID.randomUUID().toString();
		Log.i(TAG, "login userid:" + user.userid);
		listener.onSuccess(user);
	}

	public void logout(Activity activity, ISDKListener<Void> listener) {
		Log.i(TAG, "logout");
		listener.onSuccess(null);
	}

	public void pay(Activity activity, Order order, ISDKListener<Order> listener) {
		Log.i(TAG, "pay " + order + (paid ? " paid" : " not paid"));
		if (!paid) {
			listener.onError("not paid: no platform on this device");
			return;
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		order.orderid = UUID.randomUUID().toString().replace("-", "");
		order.id = order.orderid.substring(0, 12);
		order.pay_channel = getChannel();
		order.order_flag = "1";
		order.pay_flag = 1;
		order.raw_add_time = now;
		order.pay_succ_time = now;
		order.paycode = order.productid;
		listener.onSuccess(order);
	}

	public void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public void destroy(Activity activity) {
		Log.i(TAG, "destroy");
	}

	private static String deviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) return id;
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
