/*
 * Tests the Facebook and Kakao bridges behind GaJNI on a GaApp_tstore activity, with the Facebook
 * SDK running for real but the Offline shadow failing every graph request and keeping it for
 * inspection. start resets SDK and engine state, can seed a cached token, and clears the records
 * after setup so each test sees only its own calls. Engine records callbacks as strings, which
 * kakaoAnswers parses; frame runs one GL frame by hand so screen captures taken on the next frame
 * can be checked.
 */
package com.syranor.EngineV4s.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaApp_tstore;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.R;
import com.syranor.EngineV4s.engine.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Instrumenting com.facebook lets the Offline shadow replace Request's connection step, so no
 * network is touched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook", shadows = SocialTest.Offline.class)
public class SocialTest {
	/** Every graph request fails here before a connection is opened; kept for the test to read. */
	@Implements(Request.class)
	public static class Offline {
		/**
		 * Every batch the SDK tried to send, in order; start clears it.
		 */
		static final List<Request> sent = new CopyOnWriteArrayList<Request>();

		@Implementation
		protected static HttpURLConnection toHttpConnection(RequestBatch batch) {
			sent.addAll(batch);
			throw new FacebookException("offline");
		}
	}

	private static Activity start(boolean cachedToken) throws Exception {
		Session.setActiveSession(null);
		// The SDK keeps the first test's application for its token cache.
		field(Session.class, "staticContext").set(null, null);
		// Requests run at once, on this thread.
		Settings.setExecutor(Runnable::run);
		// Saves a token valid for one hour with publish_actions into the SDK's shared-preferences
		// cache, so a session can open from it without login.
		if (cachedToken) {
			Bundle b = new Bundle();
			TokenCachingStrategy.putToken(b, "tok");
			TokenCachingStrategy.putExpirationMilliseconds(b, System.currentTimeMillis() + 3600000);
			TokenCachingStrategy.putLastRefreshMilliseconds(b, System.currentTimeMillis());
			TokenCachingStrategy.putSource(b, AccessTokenSource.WEB_VIEW);
			TokenCachingStrategy.putPermissions(b, asList("publish_actions"));
			new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(b);
		}
		Activity a = Robolectric.buildActivity(GaApp_tstore.class).setup().get();
		idle();
		// Cleared only after setup and idle, so counts cover just what the test triggers.
		Offline.sent.clear();
		Engine.reset();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One frame from the GL thread, as the engine draws it. */
	private static void frame() throws Exception {
		// The renderer comes from GaGLSurfaceView's private field; the GL10 proxy returns null for
		// every call, so only the engine's Java side runs.
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) field(GaGLSurfaceView.class, "_renderer").get(GaApp.mGLView);
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
		// Surface size first, then one draw; the idle runs what the frame posted to the main
		// looper, such as uploads or toasts.
		r.onSurfaceChanged(gl, GaApp.mGLView.getWidth(), GaApp.mGLView.getHeight());
		r.onDrawFrame(gl);
		idle();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String dialogUrl() throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof WebDialog && d.isShowing());
		return (String) field(WebDialog.class, "url").get(d);
	}

	/** The engine's Kakao callbacks so far, parsed. */
	private static List<JSONObject> kakaoAnswers() throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String c : Engine.calls()) {
			if (c.startsWith("nativeKakaoCB ")) {
				// "nativeKakaoCB " is 14 characters, so the rest of the string is the JSON answer.
				out.add(new JSONObject(c.substring(14)));
			}
		}
		return out;
	}

	private static JSONObject result(int i) throws Exception {
		// i counts only Kakao answers, not other engine calls.
		return kakaoAnswers().get(i).getJSONObject("result");
	}

	@Test
	public void cachedSessionOpensAndLogoutClearsIt() throws Exception {
		start(false);
		// Without a cached token no session opens and the token reads as "".
		assertFalse(GaJNI.initFacebook());
		assertFalse(GaJNI.isFacebookOpened());
		assertEquals("", GaJNI.getFacebookAccessToken());

		start(true);
		assertTrue(GaJNI.initFacebook());
		assertTrue(GaJNI.isFacebookOpened());
		assertEquals("tok", GaJNI.getFacebookAccessToken());
		idle();
		// Opening from cache makes two graph requests, both refused by Offline, so the user id
		// stays "".
		assertEquals(2, Offline.sent.size());
		assertEquals("", GaJNI.getFacebookUserId());

		GaJNI.logoutFacebook();
		assertFalse(GaJNI.isFacebookOpened());
		assertEquals("", GaJNI.getFacebookAccessToken());
		// Logout also drops the cached token, so init can no longer open a session.
		assertFalse(GaJNI.initFacebook());
	}

	@Test
	public void loginStartsSdkLoginAndFailureIsReported() throws Exception {
		Activity a = start(false);
		GaJNI.loginFacebook();
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertFalse(GaJNI.isLoginFailed());
		// Canceling the SDK's login activity marks the login as failed; the next login resets the
		// flag.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(GaJNI.isLoginFailed());
		assertFalse(GaJNI.isFacebookOpened());
		GaJNI.loginFacebook();
		assertFalse(GaJNI.isLoginFailed());
	}

	@Test
	public void friendsAndPages() throws Exception {
		start(false);
		// friends_ is set by reflection to control the list directly.
		field(FacebookManager.class, "friends_").set(null, null);
		assertEquals(0, GaJNI.getFacebookFriendCount());
		assertEquals(0, GaJNI.getFacebookFriendPageCnt());
		assertEquals("", GaJNI.getFacebookFriendId(0) + GaJNI.getFacebookFriendName(0) + GaJNI.getFacebookFriendPage(0));

		List<GraphUser> users = new ArrayList<GraphUser>();
		StringBuilder page0 = new StringBuilder();
		for (int i = 0; i < 61; i++) {
			GraphUser u = GraphObject.Factory.create(GraphUser.class);
			u.setId("i" + i);
			u.setName("n" + i);
			users.add(u);
			if (i < 30) {
				page0.append("i" + i + ",n" + i + ",");
			}
		}
		// Pages hold 30 friends: 60 fill exactly 2 pages, and a 61st adds a third holding only
		// i60.
		field(FacebookManager.class, "friends_").set(null, users.subList(0, 60));
		assertEquals(2, GaJNI.getFacebookFriendPageCnt());
		field(FacebookManager.class, "friends_").set(null, users);
		assertEquals(61, GaJNI.getFacebookFriendCount());
		assertEquals(3, GaJNI.getFacebookFriendPageCnt());
		assertEquals("i60n60", GaJNI.getFacebookFriendId(60) + GaJNI.getFacebookFriendName(60));
		// Out-of-range indexes give "" for ids, names and pages alike.
		assertEquals("", GaJNI.getFacebookFriendId(61) + GaJNI.getFacebookFriendName(61));
		assertEquals(page0.toString(), GaJNI.getFacebookFriendPage(0));
		assertEquals("i60,n60,", GaJNI.getFacebookFriendPage(2));
		assertEquals("", GaJNI.getFacebookFriendPage(3));
	}

	@Test
	public void feedAndRequestDialogsNeedAnOpenSession() throws Exception {
		start(false);
		GaJNI.initFacebook();
		// Without an open session neither dialog appears.
		GaJNI.writeFriendFeed("f1");
		GaJNI.requestFriend("f1", "hi");
		assertNull(ShadowDialog.getLatestDialog());

		start(true);
		GaJNI.initFacebook();
		GaJNI.writeFriendFeed("f1");
		// With a session each call shows a WebDialog whose URL carries the dialog kind and its
		// parameters.
		String feed = dialogUrl();
		assertTrue(feed, feed.contains("dialog/feed") && feed.contains("to=f1"));
		GaJNI.requestFriend("f2", "hi");
		String req = dialogUrl();
		assertTrue(req, req.contains("dialog/apprequests") && req.contains("to=f2") && req.contains("message=hi"));
	}

	@Test
	public void captureUploadsTheNextFrame() throws Exception {
		start(true);
		GaJNI.initFacebook();
		idle();
		Offline.sent.clear();
		// The capture waits for the next frame, so nothing is sent until frame runs.
		GaJNI.feedMeWithCapture("look");
		frame();
		assertEquals(1, Offline.sent.size());
		Request r = Offline.sent.get(0);
		assertEquals("me/photos", r.getGraphPath());
		// The frame goes to me/photos as a bitmap as wide as the GL view, with the message, and
		// the pending screenshot name is then cleared.
		Bitmap img = (Bitmap) r.getParameters().get("picture");
		assertEquals(GaApp.mGLView.getWidth(), img.getWidth());
		assertEquals("look", r.getParameters().getString("message"));
		assertNull(GaUtil._screenShotName);
	}

	@Test
	public void kakaoCallsReachTheEngine() throws Exception {
		start(false);
		assertFalse(GaJNI.hasKakaoToken());
		GaJNI.sendKakaoMessage(true, "u1", "app://x");
		GaJNI.loginKakao();
		GaJNI.getKakaoLocaluser();
		GaJNI.getKakaoFriends();
		GaJNI.sendKakaoMessage(true, "u1", "app://x");
		GaJNI.sendPaymentInfo("google", "1.99", "USD");
		// The failed send before login is engine call 0, so login's token line, two
		// space-separated parts, is call 1; the final call repeats that line.
		String token = Engine.calls().get(1);
		assertTrue(token, token.matches("nativeSetKakaoToken \\S+ \\S+"));
		assertTrue(GaJNI.hasKakaoToken());
		assertEquals(token, Engine.calls().get(Engine.calls().size() - 1));

		GaJNI.logoutKakao();
		assertFalse(GaJNI.hasKakaoToken());
		GaJNI.loginKakao();
		GaJNI.unregisterKakao();
		assertFalse(GaJNI.hasKakaoToken());
		// Logout and unregister each send the token line with both parts empty, two such calls in
		// all.
		assertEquals(2, Engine.calls().stream().filter("nativeSetKakaoToken  "::equals).count());

		// Each Kakao answer names its method and success flag, so this string lists them in call
		// order.
		String methods = "";
		for (JSONObject o : kakaoAnswers()) {
			methods += o.getString("method") + "=" + o.getBoolean("success") + " ";
		}
		assertEquals("sendMessage=false loginKakao=true getLocaluser=true getFriends=true sendMessage=true "
				+ "sendPaymentInfo=true logoutKakao=true loginKakao=true unregisterKakao=true ", methods);
		// Answer 4 is the second sendMessage, echoing receiver, app-friend flag and URL; answer 5
		// echoes price and currency.
		assertEquals("u1 true app://x", result(4).getString("receiver_id") + " " + result(4).getBoolean("app_friend") + " " + result(4).getString("app_url"));
		assertEquals("1.99 USD", result(5).getString("price") + " " + result(5).getString("currency"));
	}

	@Test
	public void kakaoStoryPostsTheNextFrame() throws Exception {
		Activity a = start(false);
		// Without Kakao login the post fails with the failure toast.
		GaJNI.postKakaoStoryWithCapture("m");
		frame();
		assertEquals(a.getString(R.string.kakaostory_posting_fail), ShadowToast.getTextOfLatestToast());
		GaJNI.loginKakao();
		GaJNI.postKakaoStoryWithCapture("m");
		frame();
		assertEquals(a.getString(R.string.kakaostory_posting_success), ShadowToast.getTextOfLatestToast());
		// The post's answer carries the message and the captured image size as the GL view's width
		// x height.
		assertEquals("postStory", kakaoAnswers().get(2).getString("method"));
		assertEquals("m " + GaApp.mGLView.getWidth() + "x" + GaApp.mGLView.getHeight(), result(2).getString("message") + " " + result(2).getString("image"));
	}
}
