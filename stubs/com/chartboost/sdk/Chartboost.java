// Stand-in for the Chartboost ads SDK (not served by any registry): no network; logs and remembers every call,
// "caches" ads locally and drives the delegate: a show after a cache succeeds, a show without one fails to load,
// and the back key dismisses the ad on screen.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static final String DEFAULT_LOCATION = "Default";
	private static final String MORE_APPS = "MoreApps";
	/** Every call so far, as "name arg arg" strings. */
	public static final List<String> calls = new ArrayList<String>();
	private static Chartboost shared = null;

	private ChartboostDelegate delegate;
	private final Set<String> cachedInterstitials = new HashSet<String>();
	private boolean moreAppsCached = false;
	/** The interstitial location or MORE_APPS on screen, or null. */
	private String showing = null;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	private void record(String call) {
		Log.i(TAG, call);
		calls.add(call);
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		record("onCreate " + appId + " " + appSignature);
		this.delegate = delegate;
		// A new host activity has no ad view on screen yet.
		showing = null;
	}

	public void startSession() {
		record("startSession");
	}

	public void onStart(Activity activity) {
		record("onStart");
	}

	public void onStop(Activity activity) {
		record("onStop");
	}

	public void onDestroy(Activity activity) {
		record("onDestroy");
	}

	/** Closes the ad on screen and returns true, or returns false when none is shown. */
	public boolean onBackPressed() {
		record("onBackPressed");
		if (showing == null) {
			return false;
		}
		String location = showing;
		showing = null;
		if (MORE_APPS.equals(location)) {
			delegate.didDismissMoreApps();
		} else {
			delegate.didDismissInterstitial(location);
		}
		return true;
	}

	public void showInterstitial() {
		record("showInterstitial");
		String location = DEFAULT_LOCATION;
		if (!delegate.shouldRequestInterstitial(location)) {
			return;
		}
		if (!cachedInterstitials.contains(location)) {
			delegate.didFailToLoadInterstitial(location);
		} else if (delegate.shouldDisplayInterstitial(location)) {
			cachedInterstitials.remove(location);
			showing = location;
			delegate.didShowInterstitial(location);
		}
	}

	public void showMoreApps() {
		record("showMoreApps");
		if (!delegate.shouldRequestMoreApps()) {
			return;
		}
		if (!moreAppsCached) {
			delegate.didFailToLoadMoreApps();
		} else if (delegate.shouldDisplayMoreApps()) {
			showing = MORE_APPS;
			delegate.didShowMoreApps();
		}
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		record("cacheInterstitial " + location);
		cachedInterstitials.add(location);
		delegate.didCacheInterstitial(location);
	}

	public void cacheMoreApps() {
		record("cacheMoreApps");
		moreAppsCached = true;
		delegate.didCacheMoreApps();
	}

	public void clearCache() {
		record("clearCache");
		cachedInterstitials.clear();
		moreAppsCached = false;
	}
}
