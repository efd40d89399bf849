/*
 * Checks how GaApp_tstore's lifecycle reaches the Flurry, Tapjoy, Chartboost and AdFonic agents,
 * using fake SDK classes that log each call as a string in a static calls list. start sets or
 * empties the keys, resets agents and logs, then builds and resumes the activity; the tests
 * compare the logs with an exact call order. The AdFonic case runs a real HttpServer on loopback
 * port 80 and watches a preference instead.
 */
package com.syranor.EngineV4s.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaApp_tstore;
import com.tapjoy.TapjoyConnect;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * An empty key empties every service ID, so no agent is created; any other key becomes the
	 * Flurry key plus fixed placeholder IDs. Statics are reset because agents and call logs
	 * outlive each activity.
	 */
	private static ActivityController<GaApp_tstore> start(String key, boolean adFonic) {
		GaApp.FlurryAPIKey = key;
		GaApp.TapjoyAppID = key.isEmpty() ? "" : "tj";
		GaApp.TapjoySecretKey = key.isEmpty() ? "" : "tjs";
		GaApp.ChartboostAppID = key.isEmpty() ? "" : "cb";
		GaApp.ChartboostAppSignature = key.isEmpty() ? "" : "cbs";
		GaApp.AdFonicUse = adFonic;
		TapjoyAgent.Instance = null;
		ChartboostAgent.Instance = null;
		FlurryAgent.calls.clear();
		Chartboost.calls.clear();
		TapjoyConnect.calls.clear();
		return Robolectric.buildActivity(GaApp_tstore.class).setup();
	}

	@Test
	public void lifecycleReachesEachServiceOnlyWithKeys() {
		start("", false).pause().stop().destroy();
		assertNull(TapjoyAgent.Instance);
		assertNull(ChartboostAgent.Instance);
		assertTrue(FlurryAgent.calls.isEmpty() && Chartboost.calls.isEmpty() && TapjoyConnect.calls.isEmpty());

		// With keys, each SDK sees its session opened on create, start or resume and closed on
		// pause, stop or destroy, in exactly the listed order.
		start("fk", false).pause().stop().destroy();
		assertEquals(asList("onStartSession fk", "onEndSession"), FlurryAgent.calls);
		assertEquals(asList("onCreate cb cbs", "startSession", "onStart", "onStop", "onDestroy"), Chartboost.calls);
		assertEquals(asList("connect tj tjs", "resume", "pause", "destroy"), TapjoyConnect.calls);
	}

	@Test
	public void adsDriveDelegateAndBackKeyGoesToChartboostFirst() {
		Activity a = start("fk", false).get();
		ChartboostAgent cb = ChartboostAgent.Instance;
		// Clearing the cache first makes both shows fail and raise a load-failed toast.
		cb.preloadClear();
		cb.showInterstitial();
		assertEquals("Interstitial 'Default' Load Failed", ShadowToast.getTextOfLatestToast());
		cb.showMoreApps();
		assertEquals("More Apps Load Failed", ShadowToast.getTextOfLatestToast());
		cb.preloadInterstitial();
		cb.showInterstitial();
		// While an ad is up the back key goes to Chartboost, which dismisses it; the dismissal
		// then caches the Default interstitial again, as the call list shows.
		a.onBackPressed();
		assertEquals("Dismissed Interstitial 'Default'", ShadowToast.getTextOfLatestToast());
		cb.preloadMoreApps();
		cb.showMoreApps();
		a.onBackPressed();
		assertEquals("Dismissed More Apps", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		// Chartboost logs every back press, but only this one, with no ad showing, lets the
		// activity open its own dialog.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(asList("onCreate cb cbs", "startSession", "onStart", "clearCache", "showInterstitial",
				"showMoreApps", "cacheInterstitial Default", "showInterstitial", "onBackPressed",
				"cacheInterstitial Default", "cacheMoreApps", "showMoreApps", "onBackPressed", "onBackPressed"),
				Chartboost.calls);
	}

	@Test
	public void adFonicKeepsFlagOnlyAfter200() throws Exception {
		// The agent's host reaches this loopback server only through the JDK hosts file, so the
		// property must be set.
		assertNotNull(System.getProperty("jdk.net.hosts.file"));
		List<String> hits = new CopyOnWriteArrayList<String>();
		AtomicInteger status = new AtomicInteger(500);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", x -> {
			hits.add(x.getRequestURI().getPath());
			x.sendResponseHeaders(status.get(), -1);
			x.close();
		});
		server.start();
		try {
			Activity a = start("", true).get();
			SharedPreferences prefs = a.getSharedPreferences("com.adfonic", Context.MODE_PRIVATE);
			waitFor(hits, 1);
			Thread.sleep(300);
			// A 500 answer leaves INSTALL_TRACKED unset; the 300 ms pause gives the background
			// request time to finish first.
			assertNull(prefs.getString("INSTALL_TRACKED", null));
			assertTrue(hits.get(0).startsWith("/is/" + a.getPackageName() + "/"));
			status.set(200);
			AdFonicAgent.trackInstall(a);
			waitFor(hits, 2);
			for (int i = 0; i < 50 && prefs.getString("INSTALL_TRACKED", null) == null; i++) Thread.sleep(100);
			assertEquals("true", prefs.getString("INSTALL_TRACKED", null));
			// Once the flag is stored, another trackInstall sends nothing, so the hit count stays
			// at 2.
			AdFonicAgent.trackInstall(a);
			Thread.sleep(300);
			assertEquals(2, hits.size());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Polls up to 50 times at 100 ms, about 5 s, then requires exactly n hits.
	 */
	private static void waitFor(List<String> hits, int n) throws InterruptedException {
		for (int i = 0; i < 50 && hits.size() < n; i++) Thread.sleep(100);
		assertEquals(n, hits.size());
	}
}
