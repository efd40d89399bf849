// Stand-in for the Flurry analytics SDK (not served by any registry): logs and remembers the session calls.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	/** Every call so far, as "name arg" strings. */
	public static final List<String> calls = new ArrayList<String>();

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
		calls.add("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
		calls.add("onEndSession");
	}
}
