/*
 * Exercises the Java side of the native engine through GaApp_tstore, with Engine recording each
 * native call as a text line that tests count or compare. build() resets the statics that the
 * activity and its helpers keep across starts, so every test creates its activity through it. The
 * tests cover the GL renderer lifecycle and its background thread, touch and sensor forwarding,
 * the back-key chain, the quit and warning dialogs, the shortcut, sound, vibration, directories
 * and memory figures.
 */
package com.syranor.EngineV4s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syranor.EngineV4s.engine.Engine;
import com.syranor.EngineV4s.utils.ChartboostAgent;
import com.syranor.EngineV4s.utils.GaGLSurfaceView;
import com.syranor.EngineV4s.utils.GaSoundManager;
import com.syranor.EngineV4s.utils.GaUtil;
import com.syranor.EngineV4s.utils.GaWebView;
import com.syranor.EngineV4s.utils.TapjoyAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
	/**
	 * Earlier activity starts set these statics, so clearing them makes each build begin from the
	 * defaults the tests assume; the sound manager singleton is private and is therefore cleared
	 * by reflection.
	 */
	private static ActivityController<GaApp_tstore> build() throws Exception {
		Engine.reset();
		GaApp.TapjoyAppID = GaApp.ChartboostAppID = GaApp.FlurryAPIKey = "";
		GaApp.AdFonicUse = false;
		GaApp.vibration = true;
		TapjoyAgent.Instance = null;
		ChartboostAgent.Instance = null;
		GaUtil._callbackBackPressed = false;
		GaWebView.webView = null;
		field(GaSoundManager.class, "_instance").set(null, null);
		return Robolectric.buildActivity(GaApp_tstore.class);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks both the total number of dialogs shown and the title of the newest one, so a step
	 * that opens an extra dialog, or none, fails the test.
	 */
	private static AlertDialog dialog(String title, int shown) {
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle());
		return d;
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// The click's effects may be posted to the main looper, so the looper is drained before
		// the caller inspects the result.
		idle();
	}

	private static int calls(String line) {
		return Collections.frequency(Engine.calls(), line);
	}

	/**
	 * Builds an n-pointer event in which pointer i has id 5+i at (1+10i, 2); for n = 2 the
	 * pointers are id 5 at (1, 2) and id 6 at (11, 2), the values the touch assertions expect.
	 */
	private static MotionEvent touch(int action, int n) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = 5 + i;
			xy[i] = new MotionEvent.PointerCoords();
			xy[i].x = 1 + 10 * i;
			xy[i].y = 2;
		}
		return MotionEvent.obtain(0, 0, action, n, p, xy, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startRendersAndPauseRunsBackground() throws Exception {
		ActivityController<GaApp_tstore> c = build().setup();
		assertSame(GaApp.mGLView, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
		// The renderer is a private field of the GL view, so it is fetched by reflection, and its
		// callbacks are driven directly instead of through a GL thread.
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) field(GaGLSurfaceView.class, "_renderer").get(GaApp.mGLView);
		// isFirstInit is forced to true; the two onSurfaceCreated calls that follow then show that
		// nativeInit runs once rather than once per surface creation.
		field(GaGLSurfaceView.class, "isFirstInit").set(null, true);
		r.onSurfaceCreated(null, null);
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 480, 800);
		GaJNI.SetSleepTime(150);
		long t = System.currentTimeMillis();
		r.onDrawFrame(null);
		// With a sleep time of 150 ms, one frame takes about that long; the 140 ms bound leaves
		// room for clock granularity.
		assertTrue(System.currentTimeMillis() - t >= 140);
		GaJNI.SetSleepTime(0);
		r.onDrawFrame(null);
		assertEquals(1, Engine.count("nativeInit"));
		assertEquals(1, Engine.count("nativeResize"));
		assertEquals(1, Engine.count("nativeResume"));
		assertEquals(2, calls("nativeRender false"));

		// Pausing sets the background state, and nativeRender true then arrives from another
		// thread, so the loop polls for up to about 2 s (100 × 20 ms).
		c.pause();
		assertTrue(GaJNI.isBackground());
		r.onDrawFrame(null);
		for (int i = 0; i < 100 && calls("nativeRender true") == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(calls("nativeRender true") > 0);
		c.resume();
		assertFalse(GaJNI.isBackground());
		// After resume, no render may happen during 250 ms without a frame call, which shows that
		// background rendering stopped; the foreground count is still the earlier two.
		int n = Engine.count("nativeRender");
		Thread.sleep(250);
		assertEquals(n, Engine.count("nativeRender"));
		assertEquals(2, calls("nativeRender false"));
		assertEquals(1, Engine.count("nativePause"));
		r.onSurfaceChanged(null, 480, 800);
		r.onDrawFrame(null);
		assertEquals(2, Engine.count("nativeResume"));

		c.pause();
		Thread background = GaGLSurfaceView.mBackgroundThread;
		assertTrue(background.isAlive());
		build().setup();
		assertFalse(background.isAlive());
	}

	@Test
	public void touchAndSensorsReachEngine() throws Exception {
		ActivityController<GaApp_tstore> c = build();
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor ori = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(ori);
		c.setup();
		// Engine is reset after setup so that only the calls caused by the events below are
		// compared.
		Engine.reset();
		// The accelerometer values reach the engine scaled by 0.8 (10 → 8.0, 5 → 4.0, -2.5 →
		// -2.0), while the orientation values pass unchanged.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {10, 5, -2.5f}).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ori, new float[] {90, 1, 2}).build());
		GaApp.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		// nativeTouch takes an action code, a pointer id, x and y. A move sends one line per
		// pointer with code 2. A pointer-down reports only the pointer at the shifted index (id 6)
		// with code 1. A pointer-up at index 0 reports id 5 with code 3.
		GaApp.mGLView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
		GaApp.mGLView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 2));
		assertEquals(Arrays.asList("nativeUpdateAccelerometer 8.0 4.0 -2.0", "nativeUpdateOrientation 90.0 1.0 2.0",
				"nativeTouch 2 5 1.0 2.0", "nativeTouch 2 6 11.0 2.0", "nativeTouch 1 6 11.0 2.0", "nativeTouch 3 5 1.0 2.0"),
				Engine.calls());
		c.pause().stop();
		GaApp.mGLView.stopBackground();
		assertFalse(shadowOf(sm).hasListener(GaApp_tstore.app));
	}

	@Test
	public void backKeyChainAndClosePopup() throws Exception {
		final Activity a = build().setup().get();
		String quit = a.getString(R.string.quit_title);
		// The back key first closes an open web view. Next, while _callbackBackPressed is set, it
		// goes to the engine with no dialog. Otherwise it opens the quit dialog, whose negative
		// button keeps the activity running.
		GaWebView.webView = new WebView(a);
		a.onBackPressed();
		idle();
		assertNull(GaWebView.webView);
		GaUtil._callbackBackPressed = true;
		a.onBackPressed();
		idle();
		assertEquals(1, Engine.count("nativeOnBackPressed"));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		GaUtil._callbackBackPressed = false;
		a.onBackPressed();
		idle();
		click(dialog(quit, 1), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		// openClosePopup is called off the main thread, and its dialog appears only after the
		// looper is drained, so the popup is posted to the UI thread.
		Thread engine = new Thread(() -> GaJNI.openClosePopup(0));
		engine.start();
		engine.join();
		idle();
		click(dialog(quit, 2), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void finishWarningsAndProcessCheck() throws Exception {
		Activity a = build().setup().get();
		String warn = a.getString(R.string.guard_process_alarm_title);
		// The code -97 shows a warning dialog instead of finishing at once; only its positive
		// button finishes the activity.
		GaJNI.activityFinish(-97);
		idle();
		AlertDialog d = dialog(warn, 1);
		assertEquals(a.getString(R.string.guard_process__detect_memory_hack), shadowOf(d).getMessage());
		assertFalse(a.isFinishing());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		a = build().setup().get();
		GaJNI.openClosePopup(-97);
		idle();
		dialog(warn, 2);
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("com.example.game", 1, null);
		shadowOf(am).setProcesses(Arrays.asList(app));
		// CheckHProcess shows no dialog for an ordinary process list, and shows the malware
		// warning once a process with a matching name runs; activityFinish(1) then finishes at
		// once without a new dialog.
		GaApp_tstore.app.CheckHProcess();
		idle();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		shadowOf(am).setProcesses(Arrays.asList(app, new ActivityManager.RunningAppProcessInfo("org.tool.GameCIH:svc", 2, null)));
		GaApp_tstore.app.CheckHProcess();
		idle();
		assertEquals(a.getString(R.string.guard_process__detect_malware), shadowOf(dialog(warn, 3)).getMessage());
		assertFalse(a.isFinishing());
		GaJNI.activityFinish(1);
		assertTrue(a.isFinishing());
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void shortcutOnceOverTwoStartsAndMarketTypes() throws Exception {
		// The preferences are cleared so that the first start sends the install broadcast; the
		// second start, of another activity class, must not send it again, and it reports market
		// type 6 instead of 0.
		GaApp.addShortcut = true;
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit().clear().commit();
		build().setup();
		assertEquals(0, GaJNI.getMarketType());
		Robolectric.buildActivity(GaApp_google_V3.class).setup();
		assertEquals(6, GaJNI.getMarketType());
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				sent.add(i);
			}
		}
		assertEquals(1, sent.size());
		assertEquals("EngineV4s", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(sent.get(0).hasExtra(Intent.EXTRA_SHORTCUT_INTENT));
	}

	@Test
	public void soundFromAssetsAndFiles() throws Exception {
		ActivityController<GaApp_tstore> c = build().setup();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		FileOutputStream out = new FileOutputStream(new File(c.get().getFilesDir(), "fx.ogg"));
		out.write(new byte[64]);
		out.close();
		// A missing file yields -1 both as an effect and as background music; binding the same
		// effect twice returns the same handle and stores it only once.
		assertEquals(-1, GaJNI.bindSound("none.ogg", 0, 0, false));
		assertEquals(-1, GaJNI.bindSound("none.ogg", 0, 0, true));
		int fx = GaJNI.bindSound("fx.ogg", 0, 64, false);
		assertTrue(fx >= 0);
		assertEquals(fx, GaJNI.bindSound("fx.ogg", 0, 64, false));
		List<?> fxs = (List<?>) field(GaSoundManager.class, "mSoundInfo").get(null);
		assertEquals(1, fxs.size());
		GaJNI.playSound(fx, 1f, false);
		GaJNI.setVolume(fx, 0.5f);
		GaJNI.stopSound(fx);
		GaJNI.releaseFx();
		assertEquals(0, fxs.size());

		int bgm = GaJNI.bindSound("test_bgm.ogg", 0, 0, true);
		assertEquals(4096, bgm);
		MediaPlayer mp = (MediaPlayer) field(GaSoundManager.class, "mMediaPlayer").get(null);
		GaJNI.playSound(bgm, 1f, true);
		assertTrue(mp.isPlaying() && mp.isLooping());
		GaJNI.setVolume(bgm, 0.25f);
		assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0);
		// Pause and resume stop and restart the music only while it is playing, so after stopSound
		// a resume leaves it silent.
		c.pause();
		assertFalse(mp.isPlaying());
		c.resume();
		assertTrue(mp.isPlaying());
		GaJNI.stopSound(bgm);
		c.pause().resume();
		assertFalse(mp.isPlaying());
	}

	@Test
	public void vibrationDirectoriesAndMemory() throws Exception {
		Activity a = build().setup().get();
		ShadowVibrator v = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(GaJNI.hasVibrator());
		// playVib passes the duration straight to the vibrator; with GaApp.vibration false,
		// hasVibrator reports false and playVib does nothing.
		GaJNI.playVib(120);
		assertTrue(v.isVibrating());
		assertEquals(120, v.getMilliseconds());
		GaJNI.stopVib();
		assertFalse(v.isVibrating());
		GaApp.vibration = false;
		assertFalse(GaJNI.hasVibrator());
		GaJNI.playVib(300);
		assertFalse(v.isVibrating());

		File d = new File(a.getFilesDir(), "x/y");
		// createDirectory creates missing parents, returns true when the directory already exists,
		// and returns false when a file lies in the path.
		assertTrue(GaJNI.createDirectory(d.getPath()));
		assertTrue(d.isDirectory());
		assertTrue(GaJNI.createDirectory(d.getPath()));
		assertTrue(new File(d, "f").createNewFile());
		assertFalse(GaJNI.createDirectory(d.getPath() + "/f/z"));

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// A total of 3 GiB and 700 MiB free come back as 3072 and 700, so both memory getters
		// report whole megabytes.
		mi.totalMem = 3L << 30;
		mi.availMem = 700L << 20;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertEquals(3072, GaJNI.getTotalMemory());
		assertEquals(700, GaJNI.getFreeMemory());
	}
}
