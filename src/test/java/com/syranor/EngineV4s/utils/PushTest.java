/*
 * Covers GCM handling in GaApp_google_V3 and GaGCMIntentService: device registration through the
 * fake GCMRegistrar, server registration as a /register request to LocalServer, and incoming
 * messages that post a notification, may open MessageDialogActivity and, after relaunch, hand
 * their argument to the engine. Intents go straight to the service's onHandleIntent, and Engine
 * records native callbacks as strings.
 */
package com.syranor.EngineV4s.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;
import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaApp_google_V3;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.LocalServer;
import com.syranor.EngineV4s.R;
import com.syranor.EngineV4s.engine.Engine;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String REG = "com.google.android.c2dm.intent.REGISTRATION";
	private LocalServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Every request gets {"err":0} unless a test changes it; Engine and the service statics
		// are reset because they outlive each test.
		server = new LocalServer().answer(200, "{\"err\":0}");
		app = RuntimeEnvironment.getApplication();
		Engine.reset();
		GaGCMIntentService.mStartGCM = false;
		GaGCMIntentService._mPushEnable = true;
		GaGCMIntentService._mPushArg = null;
	}

	@After
	public void tearDown() {
		server.close();
	}

	private GaApp_google_V3 launch(Intent i) {
		return Robolectric.buildActivity(GaApp_google_V3.class, i).setup().get();
	}

	/**
	 * Invokes the protected onHandleIntent by reflection so the intent is processed at once on
	 * this thread.
	 */
	private void handle(Intent i) throws Exception {
		GaGCMIntentService s = Robolectric.buildService(GaGCMIntentService.class, i).create().get();
		java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(s, i);
	}

	/**
	 * A registrar reply arrives as a started REGISTRATION service intent for this package,
	 * carrying the named extra.
	 */
	private Intent nextService(String extra) {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(REG, i.getAction());
		assertNotNull(i.getStringExtra(extra));
		assertEquals(app.getPackageName(), i.getPackage());
		return i;
	}

	/**
	 * Waits up to 500 tries of 10 ms for the background registration task to end, idling the main
	 * looper between tries.
	 */
	private void settle() throws InterruptedException {
		for (int n = 0; n < 500 && GaGCMIntentService.mRegisterTask != null; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private MessageDialogActivity dialog(Intent d, int button) {
		MessageDialogActivity a = Robolectric.buildActivity(MessageDialogActivity.class, d).setup().get();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// The message extra is URL-decoded and its markup removed before it is shown.
		assertEquals("Hi there", shadowOf(ad).getMessage().toString());
		ad.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		return a;
	}

	/**
	 * Makes pkg the top task, which decides whether a message also starts the dialog.
	 */
	private void front(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, pkg + ".Top");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(t));
	}

	@Test
	public void registersDeviceThenServer() throws Exception {
		launch(null);
		shadowOf(app).clearStartedServices();
		GaJNI.enableGCM(true);
		// Enabling before startGCM starts no registration.
		assertNull(shadowOf(app).getNextStartedService());
		GaJNI.startGCM("app1", server.url(""), "user1", "sender1");
		Intent r = nextService("registration_id");
		String id = r.getStringExtra("registration_id");
		// The server is contacted only after the registration intent is handled.
		assertTrue(server.hits().isEmpty());
		handle(r);
		assertEquals(id, GCMRegistrar.getRegistrationId(app));
		LocalServer.Hit h = server.await(1, 5000);
		assertEquals("/register", h.path);
		assertTrue(h.query, h.query.startsWith("app_id=app1&device_id="));
		assertTrue(h.query, h.query.contains("&gcm_id=" + id + "&user_id=user1&country="));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// Enabling again while registered repeats the same /register query.
		GaJNI.enableGCM(true);
		settle();
		assertEquals(h.query, server.hits().get(1).query);

		// With the server flag cleared and a 500 answer, the retry fails and an unregister
		// follows, which clears the stored id.
		GCMRegistrar.setRegisteredOnServer(app, false);
		server.answer(500, "");
		GaJNI.enableGCM(true);
		settle();
		assertEquals(3, server.hits().size());
		handle(nextService("unregistered"));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void messageNotifiesDialogShowsAndLaunchesWithExtras() throws Exception {
		Intent m = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T")
				.putExtra("msg", "Hi%20%3Cb%3Ethere%3C%2Fb%3E").putExtra("uri", "http%3A%2F%2F127.0.0.1%2Fp")
				.putExtra("arg", "k%3Dv").putExtra("id", "7");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// With this app in front the message gives a notification on the custom_notification
		// layout with a black background, plus a dialog activity.
		front(app.getPackageName());
		handle(m);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
		View root = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
		Intent d = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageDialogActivity.class.getName(), d.getComponent().getClassName());

		// Registers home.pkg as the home app; with it in front the dialog is still started.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "home.pkg";
		ri.activityInfo.name = "home.pkg.Top";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
		front("home.pkg");
		handle(m);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// Any other app in front gets only the notification, and with push disabled nothing at all
		// is shown.
		front("other.pkg");
		nm.cancelAll();
		handle(m);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());
		GaGCMIntentService._mPushEnable = false;
		nm.cancelAll();
		handle(m);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Both buttons finish the dialog; negative launches nothing, positive relaunches
		// GaApp_google_V3 with the message data.
		assertNull(shadowOf(dialog(d, AlertDialog.BUTTON_NEGATIVE)).getNextStartedActivity());
		Intent l = shadowOf(dialog(d, AlertDialog.BUTTON_POSITIVE)).getNextStartedActivity();
		assertEquals(GaApp_google_V3.class.getName(), l.getComponent().getClassName());

		GaApp_google_V3 g = launch(l);
		Intent v;
		while ((v = shadowOf(g).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(v.getAction()));
		assertEquals("http://127.0.0.1/p", v.getDataString());
		// The decoded arg waits for startGCM, which passes it to nativePushCB and reports push id
		// 7 to /report.
		assertEquals(0, Engine.count("nativePushCB"));
		GaJNI.startGCM("app1", server.url(""), "user1", "sender1");
		assertTrue(Engine.calls().contains("nativePushCB k=v"));
		LocalServer.Hit h = server.await(1, 5000);
		assertEquals("/report", h.path);
		assertTrue(h.query, h.query.contains("&push_id=7&user_id=user1"));
	}
}
