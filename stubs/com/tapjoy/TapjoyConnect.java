// Stand-in for the Tapjoy connect SDK (not served by any registry): logs and remembers the connect and lifecycle calls.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	/** Every call so far, as "name arg arg" strings. */
	public static final List<String> calls = new ArrayList<String>();
	private static TapjoyConnect instance = null;

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		Log.i(TAG, "connect " + appID);
		calls.add("connect " + appID + " " + secretKey);
		instance = new TapjoyConnect();
	}

	/** The instance the last requestTapjoyConnect made, or null before it. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void appPause() {
		Log.i(TAG, "pause");
		calls.add("pause");
	}

	public void appResume() {
		Log.i(TAG, "resume");
		calls.add("resume");
	}

	public void appDestroy() {
		Log.i(TAG, "destroy");
		calls.add("destroy");
	}
}
