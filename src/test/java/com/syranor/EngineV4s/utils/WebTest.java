/*
 * Tests the in-game web popup and the sliding banner popup under Robolectric, driving them through
 * GaJNI, GaWebView and GaBannerPopup. Robolectric loads no pages, so each test calls the
 * WebViewClient callbacks such as onPageFinished itself. A custom WebView shadow captures the
 * posted URL and body, and the tests compare them with what the popup should send. Popup state
 * lives in static GaWebView fields that outlast a test, so start() clears them before each test.
 * Animation timing is checked by advancing the main looper.
 */
package com.syranor.EngineV4s.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syranor.EngineV4s.GaApp_tstore;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.engine.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.PostingWebView.class)
public class WebTest {
	/** Records what a WebView is asked to post, which Robolectric's WebView drops. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Holds the URL and body of the latest postUrl on any WebView. It is static and start()
		 * does not clear it, so each test posts before it reads this.
		 */
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// new String(data) decodes the body with the platform default charset.
			posted = url + " " + new String(data);
		}
	}

	private Activity activity;

	@Before
	public void start() {
		// Builds the game activity before the popup statics are cleared, so the popups have a live
		// host activity to attach to.
		activity = Robolectric.buildActivity(GaApp_tstore.class).setup().get();
		GaWebView.webView = null;
		GaWebView.webView_show = false;
		GaWebView.webView_ready_to_show = false;
		Engine.reset();
	}

	private static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	/**
	 * With wait true, the popup stays hidden after its page loads until GaJNI.ShowWebView is
	 * called, as the second half of the next test checks.
	 */
	private static WebView popup(boolean wait) {
		GaJNI.openWebViewPopupWithPostParam("http://127.0.0.1/popup", "a+b", 300, 200, wait);
		assertTrue(GaJNI.IsActiveWebViewPopup());
		return GaWebView.webView;
	}

	@Test
	public void openWebPageStartsAViewIntent() {
		GaJNI.openWebPage("http://127.0.0.1/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/page", intent.getDataString());
	}

	@Test
	public void popupPostsItsDataAndShowsWhenLoadedOrWhenAsked() {
		WebView view = popup(false);
		// The "a+b" parameter is expected in the body as "a!b", followed by a fixed encoding_type
		// field.
		assertEquals("http://127.0.0.1/popup data=a!b&encoding_type=0", PostingWebView.posted);
		assertFalse(GaJNI.IsShowWebViewPopup());
		// The page has finished loading, so the popup now shows and its view gains a parent.
		client(view).onPageFinished(view, "http://127.0.0.1/popup");
		assertTrue(GaJNI.IsShowWebViewPopup());
		assertNotNull(view.getParent());

		GaJNI.closeWebViewPopup();
		assertNull(view.getParent());
		assertTrue(shadowOf(view).wasDestroyCalled());
		// Closing earlier removed the old view and destroyed it, so this opens a fresh popup.
		view = popup(true);
		client(view).onPageFinished(view, "http://127.0.0.1/popup");
		assertFalse(GaJNI.IsShowWebViewPopup());
		assertTrue(GaJNI.ShowWebView());
		assertTrue(GaJNI.IsShowWebViewPopup());
	}

	@Test
	public void popupClosesFromButtonLinkAndScript() throws Exception {
		// The close button is expected to be the first child of the popup view's first child.
		WebView view = popup(false);
		((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();
		assertNull(GaWebView.webView);
		assertFalse(GaJNI.IsShowWebViewPopup());

		view = popup(false);
		assertTrue(client(view).shouldOverrideUrlLoading(view, "anbcmd:close"));
		assertFalse(GaJNI.IsActiveWebViewPopup());

		view = popup(false);
		Object bridge = shadowOf(view).getJavascriptInterface("webview");
		// The bridge's class is not visible to this test, so close is found and called by
		// reflection.
		Method close = bridge.getClass().getMethod("close");
		close.setAccessible(true);
		close.invoke(bridge);
		assertFalse(GaJNI.IsActiveWebViewPopup());

		popup(false);
		// Closes twice from a thread that is not the main thread. After the join, the main looper
		// is drained so that any posted work runs. A second close on a popup already closing must
		// leave nothing active.
		Thread engine = new Thread(() -> {
			GaJNI.closeWebViewPopup();
			GaJNI.closeWebViewPopup();
		});
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GaJNI.IsActiveWebViewPopup());
	}

	@Test
	public void commandLinksGoToTheEngineAndErrorsDropAHiddenPopup() {
		WebView view = popup(false);
		// The escaped link reaches the engine decoded: %3F becomes ? and %3D becomes =. The view
		// itself loads nothing, and the popup stays open.
		assertTrue(client(view).shouldOverrideUrlLoading(view, "anbcmd:buy%3Fitem%3D1"));
		assertTrue(Engine.calls().contains("nativeWebviewCommandCB anbcmd:buy?item=1"));
		assertNull(shadowOf(view).getLastLoadedUrl());
		assertTrue(GaJNI.IsActiveWebViewPopup());

		// The page never finished loading, so the popup is still hidden when the error arrives.
		client(view).onReceivedError(view, -2, "offline", "http://127.0.0.1/popup");
		assertFalse(GaJNI.IsActiveWebViewPopup());
	}

	/**
	 * Reads a private GaBannerPopup field so the tests can inspect its layout and web view.
	 */
	private static Object field(GaBannerPopup popup, String name) throws Exception {
		Field field = GaBannerPopup.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(popup);
	}

	@Test
	public void bannerGravityFollowsItsPath() throws Exception {
		// Each row gives the four path values passed after the size. For example, {0,0,0,100}
		// moves only the second coordinate pair to 100 and expects the banner at top centre. A
		// path with no movement, {5,5,5,5}, expects centre.
		int[][] paths = { { 0, 0, 0, 100 }, { 0, 100, 0, 0 }, { 0, 0, 100, 0 }, { 100, 0, 0, 0 }, { 5, 5, 5, 5 } };
		int[] gravities = { Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
				Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Gravity.CENTER };
		for (int i = 0; i < paths.length; i++) {
			int[] p = paths[i];
			GaBannerPopup banner = GaBannerPopup.newBannerPopup(i, 100, 50, p[0], p[1], p[2], p[3], 200,
					"http://127.0.0.1/banner", "p", null);
			assertEquals(gravities[i], ((LinearLayout) field(banner, "webviewLayout_")).getGravity());
		}
	}

	@Test
	public void bannerShowsAndFadesOutWithAnimationsAndTellsTheEngine() throws Exception {
		GaBannerPopup banner = GaBannerPopup.newBannerPopup(7, 100, 50, 0, 0, 0, 100, 200,
				"http://127.0.0.1/banner", "a+b", "{}");
		// A non-null state adds a state field between data and encoding_type.
		assertEquals("http://127.0.0.1/banner data=a!b&state={}&encoding_type=0", PostingWebView.posted);
		WebView view = (WebView) field(banner, "webview_");
		assertFalse(banner.isReady());
		client(view).onPageFinished(view, "http://127.0.0.1/banner");
		assertTrue(banner.isReady());
		assertTrue(Engine.calls().contains("notifyLoadFinish 7"));

		banner.show();
		assertNotNull(((LinearLayout) field(banner, "webviewLayout_")).getParent());
		// Advancing 500 ms lets the 200 ms fade-in finish and report to the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Engine.calls().contains("notifyFadeinDone 7"));

		banner.fadeout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Engine.calls().contains("notifyFadeoutDone 7"));
		assertTrue(banner.isFadeout());
		assertNull(((LinearLayout) field(banner, "webviewLayout_")).getParent());
		assertTrue(shadowOf(view).wasDestroyCalled());
	}

	/**
	 * Uses a vertical path from bcy to ecy with duration dt, and loads and shows the banner before
	 * returning it.
	 */
	private static GaBannerPopup shown(int bcy, int ecy, int dt) throws Exception {
		GaBannerPopup banner = GaBannerPopup.newBannerPopup(8, 100, 50, 0, bcy, 0, ecy, dt, "http://127.0.0.1/b", "p", null);
		WebView view = (WebView) field(banner, "webview_");
		client(view).onPageFinished(view, "http://127.0.0.1/b");
		banner.show();
		assertNotNull(((LinearLayout) field(banner, "webviewLayout_")).getParent());
		return banner;
	}

	@Test
	public void bannerStandingStillOrWithNegativeDurationShowsAndFadesOut() throws Exception {
		GaBannerPopup still = shown(5, 5, 200);
		// With no movement, fadeout completes without the main looper advancing.
		still.fadeout();
		assertTrue(still.isFadeout());

		// A negative duration still fades out once the looper advances 100 ms.
		GaBannerPopup quick = shown(0, 100, -1);
		quick.fadeout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(quick.isFadeout());
	}
}
