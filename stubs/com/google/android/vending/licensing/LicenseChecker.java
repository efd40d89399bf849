// Stand-in for Google Play licensing's LicenseChecker (License Verification Library; not served by any registry): the licence server always refuses, so every check ends in dontAllow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
	private static final String TAG = "LicenseChecker";

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		Log.i(TAG, "LicenseChecker for " + context.getPackageName());
	}

	/** Asks the licence server; its answer (always a refusal) comes later on the main thread. */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		Log.i(TAG, "checkAccess: the licence server refuses");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Drops an answer not yet delivered. */
	public synchronized void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
