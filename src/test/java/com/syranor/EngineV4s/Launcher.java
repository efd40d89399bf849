/*
 * Prints, in order, the content view type, whether the activity is finishing, every alert dialog's
 * title and message, the last toast, and the number of frames rendered after teardown.
 * PlayHost.register runs before the build so that a billing activity can bind its service during
 * setup.
 */
package com.syranor.EngineV4s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.syranor.EngineV4s.engine.Engine;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the activity named by -Dactivity under Robolectric, doing the host's part (the
 * Play billing service, the GL thread), prints what it shows, then pauses, stops and destroys it.
 * Not a test of its own: surefire's default includes skip this name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", GaApp_google_V3.class.getName());
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		PlayHost.register();
		System.out.println("[launcher] starting " + name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		Activity activity = controller.get();

		// mGLView is read only after setup, which installs it as the content view; its renderer is
		// private, hence the reflection.
		Field field = GaApp.mGLView.getClass().getDeclaredField("_renderer");
		field.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(GaApp.mGLView);
		renderer.onSurfaceCreated(null, null);
		// The surface takes the view's laid-out width and height, and three frames are drawn
		// before the looper is drained.
		renderer.onSurfaceChanged(null, GaApp.mGLView.getWidth(), GaApp.mGLView.getHeight());
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
		}
		// Draining the main looper runs the dialogs and toasts posted during startup, so they
		// appear in the listing below.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("[launcher] content view: " + GaApp.mGLView.getClass().getSimpleName()
				+ ", finishing: " + activity.isFinishing());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				System.out.println("[launcher] dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("[launcher] last toast: " + ShadowToast.getTextOfLatestToast());
		}
		controller.pause().stop().destroy();
		System.out.println("[launcher] destroyed; engine frames rendered: " + Engine.count("nativeRender"));
	}
}
