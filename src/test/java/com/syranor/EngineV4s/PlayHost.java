package com.syranor.EngineV4s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/** The host's part for the Play store stand-in: binding its billing service, running its buy screen. */
public class PlayHost {
	/** Installs a fresh Play store (nothing owned, unpaid) for bindService. */
	public static void register() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn.reset();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), PlayStoreStandIn.binder(app));
	}

	/** The buy screen's result for the buy intent the activity started last. */
	public static ActivityResult buy(Activity activity) {
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		return PlayStoreStandIn.answer(buy);
	}

	/** Hands the result to the activity under the request code of its last buy intent. */
	public static void deliver(Activity activity, ActivityResult result) {
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				result.getResultCode(), result.getResultData());
	}

	public static void answer(Activity activity) {
		deliver(activity, buy(activity));
	}
}
