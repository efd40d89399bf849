package com.syranor.EngineV4s.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

/**
 * One shared agent that forwards the host activity's lifecycle and ad calls to the shared
 * Chartboost instance. Every forwarded call passes _myActivity, so the caller must assign it
 * before onCreate.
 */
public class ChartboostAgent {
	
	private static final String TAG = "Chartboost";
	public static ChartboostAgent Instance = null;
	/**
	 * These stay empty until CreateInstance sets them. onCreate passes whatever values are stored
	 * at that moment.
	 */
	public String mAppID = "";
	public String mAppSignature = "";
	/**
	 * Also used by the delegate's toasts, so it must stay set for as long as callbacks can arrive.
	 */
	public static Activity _myActivity;
	/**
	 * Assigned only in onCreate. Every other instance method dereferences it, so none of them may
	 * run before onCreate.
	 */
	public static Chartboost cb;
	
	// Change this class to fit your app
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

		/*
		 * Chartboost delegate methods
		 * 
		 * Implement the delegate methods below to finely control Chartboost's behavior in your app.
		 *
		 * Minimum recommended: shouldDisplayInterstitial()
		 */ 

		/*
		 * shouldDisplayInterstitial()
		 * 
		 * Return false if you are displaying your own view when the interstitial would normally show
		 * i.e. something other than a loading spinner, or if you want to not display that particular interstitial.
		 *
		 * Where this fits in our interstitial logic:
		 * - Request
		 * - ***IMPRESSION ATTEMPTED IS HERE***
		 * 
		 * @param location The location for the interstitial impression
		 */
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			// Every interstitial may be shown, whatever its location. The location is only logged.
			Log.i(TAG, "SHOULD DISPLAY INTERSTITIAL '" + location + "'?");
			return true;
		}

		/*
		 * shouldRequestInterstitial()
		 *
		 * Return false to prevent an interstitial from being requested/shown based on the location
		 * or if you are using ChartBoost direclty in your app. 
		 * 
		 * Note: This will not prevent the caching, only the display.
		 *
		 * Where this fits in our interstitial logic:
		 * - **REQUEST IS HERE**
		 * - Impression attempt
		 * 
		 * @param location The location for the interstitial impression
		 */
		@Override
		public boolean shouldRequestInterstitial(String location) {
			// Requests are allowed for every location. Per the note above, returning false here
			// would not stop caching.
			Log.i(TAG, "SHOULD REQUEST INSTERSTITIAL '" + location + "'?");
			return true;
		}
		
		/*
		 * didCacheInterstitial()
		 *
		 * Passes in the location of an interstitial that successfully completed a cache request.
		 * At this point, you could call showInterstitial(location), and the interstitial would 
		 * display without a spinner.
		 *
		 * Where this fits in our interstitial logic:
		 * - Request
		 * - **CACHE COMPLETES HERE**
		 * - Impression attempt
		 * 
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didCacheInterstitial(String location) {
			Log.i(TAG, "INTERSTITIAL '" + location + "' CACHED");
		}

		/*
		 * didFailToLoadInterstitial()
		 *
		 * Passes in the location of an interstitial that failed to load. 
		 * This can happen if an impression was attempted without a cached interstitial,
		 * or if there's no matching interstitial, for example.
		 *
		 * Where this fits in our interstitial logic:
		 * - Request
		 * - **INTERSTITIAL FAILS TO LOAD/SHOW**
		 *  
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didFailToLoadInterstitial(String location) {
			Log.i(TAG, "INTERSTITIAL '" + location + "' REQUEST FAILED");
			// A failed load is shown to the user as a toast, besides the log line.
			Toast.makeText(_myActivity, "Interstitial '" + location +"' Load Failed", Toast.LENGTH_SHORT).show();
		}

		/*
		 * didDismissInterstitial()
		 *
		 * This is called after the user dismisses the interstitial.
		 * It should have the same implementation as didCloseInterstitial.
		 * e.g. GameManager.resumeGame();
		 * 
		 * Here a new interstitial is cached directly.
		 *
		 * Where this fits in our interstitial logic:
		 * - Request
		 * - Impression Attempt
		 * - Interstitial displays
		 * - **USER DISMISSES INTERSTITIAL**
		 * 
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didDismissInterstitial(String location) {
			// The next interstitial for the same location is cached straight away. A later show
			// there can then display without the loading spinner.
			cb.cacheInterstitial(location);
			Log.i(TAG, "INTERSTITIAL '" + location + "' DISMISSED");
			Toast.makeText(_myActivity, "Dismissed Interstitial '" + location + "'", Toast.LENGTH_SHORT).show();
		}

		/*
		 * didCloseInterstitial()
		 *
		 * This is called after the user taps the close button on the interstitial.
		 * It should have the same implementation as didDismissInterstitial(), e.g.
		 * 
		 * GameManager.resumeGame();
		 *
		 * Where this fits in our interstitial logic:
		 * - Request
		 * - Impression Attempt
		 * - Interstitial displays
		 * - **USER DISMISSES INTERSTITIAL**
		 * 
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didCloseInterstitial(String location) {
			// Unlike didDismissInterstitial, this does not re-cache the location. A later show
			// here may have to load first.
			Log.i(TAG, "INSTERSTITIAL '" + location + "' CLOSED");
			Toast.makeText(_myActivity, "Closed Interstitial '" + location + "'", Toast.LENGTH_SHORT).show();
		}

		/*
		 * didClickInterstitial()
		 *
		 * This is called after the user clicks in an interstitial.
		 * 
		 * The click is logged and shown in a toast.
		 *
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didClickInterstitial(String location) {
			Log.i(TAG, "DID CLICK INTERSTITIAL '" + location +"'");
			Toast.makeText(_myActivity, "Clicked Interstitial '" + location + "'", Toast.LENGTH_SHORT).show();
		}

		/*
		 * didShowInterstitial()
		 *
		 * This is called after the interstitial is shown.
		 * 
		 * Log the location of the interstitial
		 *
		 * @param location The location for the interstitial impression
		 */
		@Override
		public void didShowInterstitial(String location) {
			Log.i(TAG, "INTERSTITIAL '" + location + "' SHOWN");
		}

		/*
		 * More Apps Delegate Methods
		 */
		
		/*
		 * shouldDisplayLoadingViewForMoreApps()
		 * 
		 * Return false and return your own view if you do not want to display the loading spinner. 
		 */
		@Override
		public boolean shouldDisplayLoadingViewForMoreApps() {
			return true;
		}

		
		/*
		 * shouldRequestMoreApps()
		 * 
		 * Return false if you do not want to allow the More Apps page to be requested
		 */
		@Override
		public boolean shouldRequestMoreApps() {
			return true;
		}

		
		/*
		 * shouldDisplayMoreApps()
		 * 
		 * Return false if you are using your own activity for the More Apps page 
		 * and just want to get the URL(s)
		 */
		@Override
		public boolean shouldDisplayMoreApps() {
			Log.i(TAG, "SHOULD DISPLAY MORE APPS?");
			return true;
		}

		
		/*
		 * didFailToLoadMoreApps()
		 * 
		 * Called if the more apps page fails to load
		 */
		@Override
		public void didFailToLoadMoreApps() {
			Log.i(TAG, "MORE APPS REQUEST FAILED");
			Toast.makeText(_myActivity, "More Apps Load Failed", Toast.LENGTH_SHORT).show();
		}

		
		/*
		 * didCacheMoreApps()
		 * 
		 * More apps page cache completed successfully. You can now call ChartBoost.showMoreApps() 
		 * to display the more apps page.
		 * 
		 */
		@Override
		public void didCacheMoreApps() {
			Log.i(TAG, "MORE APPS CACHED");
		}

		
		/*
		 * didDismissMoreApps()
		 * 
		 * This is called after the user taps the close button on the more apps page
		 */
		@Override
		public void didDismissMoreApps() {
			Log.i(TAG, "MORE APPS DISMISSED");
			Toast.makeText(_myActivity, "Dismissed More Apps", Toast.LENGTH_SHORT).show();
		}

		
		/*
		 * didCloseMoreApps()
		 * 
		 * This is called after the user taps the home button on the more apps page. 
		 */
		@Override
		public void didCloseMoreApps() {
			Log.i(TAG, "MORE APPS CLOSED");
			Toast.makeText(_myActivity, "Closed More Apps", Toast.LENGTH_SHORT).show();
		}
		
		
		/*
		 * didClickMoreApps()
		 * 
		 * This is called after the user taps on a More Apps page
		 */
		@Override
		public void didClickMoreApps() {
			Log.i(TAG, "MORE APPS CLICKED");
			Toast.makeText(_myActivity, "Clicked More Apps", Toast.LENGTH_SHORT).show();
		}


		@Override
		public void didShowMoreApps() {
			Log.i(TAG, "MORE APPS SHOWED");
		}

		@Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			// Allows interstitials to be requested in the very first session after install as
			// well.
			return true;
		}
		
	};
	
	/**
	 * Creates the singleton on the first call only. Later calls reuse it and overwrite the app ID
	 * and signature, which take effect only when onCreate runs again.
	 */
	public static ChartboostAgent CreateInstance(String appID, String appSignature)
	{
		if(null == Instance){
			Instance = new ChartboostAgent();
		}
		
		Instance.mAppID = appID;
		Instance.mAppSignature = appSignature;
		
		return Instance;
	}
	
	/*
	 * onCreate()
	 * 
	 * This should be called at onCreate time of the host activity. This sets up Chartboost for your
	 * application and its delegate to handle any callbacks.
	 */
	public void onCreate()
	{
		// Order matters: the shared instance is fetched, then initialised with the activity,
		// credentials and delegate, and only then is the session started.
		cb = Chartboost.sharedChartboost();
		cb.onCreate(_myActivity, mAppID, mAppSignature, chartBoostDelegate);
		cb.startSession();
	}
	
	/*
	 * onStart()
	 * 
	 * This handles a bit of Chartboost logic for deep links and tracking starts
	 */
	public void onStart() 
	{
		cb.onStart(_myActivity);
	}
	
	/*
	 * onStop()
	 * 
	 * Forwards the host activity's onStop to Chartboost
	 */
	public void onStop()
	{
		cb.onStop(_myActivity);
	}
	
	
	/*
	 * onDestroy()
	 * 
	 * This is called to ensure the chartboost instances is properly cleaned up when finishing the host activity
	 */
	public void onDestroy()
	{
		cb.onDestroy(_myActivity);
	}
	
	
	/*
	 * onBackPressed()
	 * 
	 * This handles closing Chartboost UI elements if they are present and allows
	 * your application to continue operation normally.
	 */
	public boolean onBackPressed()
	{
		return cb.onBackPressed();
	}
	/*
	 * showInterstitial()
	 * 
	 * This method is used after onCreate puts chartboost on screen, and it can be called from anything
	 * to request and show interstitial ads in the window.
	 */
	public void showInterstitial()
	{
		// Uses the overload without a location, the same default one that preloadInterstitial
		// caches.
		cb.showInterstitial();
	}
	
	
	/*
	 * showMoreApps()
	 * 
	 * This method is used to display the ChartBoost More Apps view to the user.
	 */
	public void showMoreApps()
	{
		cb.showMoreApps();
	}
	
	
	/*
	 * preloadInterstitial()
	 * 
	 * This method will load a default interstitial into the cache for when it's needed
	 * by showInterstitial.
	 */
	public  void preloadInterstitial()
	{
		// Caching ahead lets showInterstitial display without waiting for a download.
		cb.cacheInterstitial();
	}
	
	
	/*
	 * preloadMoreApps()
	 * 
	 * This method will cache the more apps page for shorter display time
	 */
	public void preloadMoreApps()
	{
		cb.cacheMoreApps();
	}

	public void preloadClear()
	{
		cb.clearCache();
	}
}
