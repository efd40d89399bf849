package com.syranor.EngineV4s.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helpers the engine bridge and the activities share: dialogs and toasts (always shown on the UI
 * thread, whichever thread asks), vibration, memory and storage figures, the device id and the
 * frame capture.
 */
public class GaUtil {
	private static String TAG = "GaUtil";

	/** A save path starting with this goes to the cache dir instead of the files dir (see GaHTTP). */
	public static final String strCacheKeyword = "[cache]";
	/** Set by the engine when it handles the back key itself (GaApp.onBackPressed). */
	public static boolean _callbackBackPressed = false;
	/** Name of the frame capture asked for; onDrawFrame saves the next frame while it is set. */
	public static String _screenShotName = null;

	private static OnSaveFrameListener _saveFrameListener = null;
	/** No movie is played by this layer, so none is ever running. */
	private static boolean _isStopMovie = true;

	public interface OnSaveFrameListener {
		void onSaveFrame(Bitmap img);
	}

	/**
	 * Shows a message with an OK button. When finish is true, OK ends the activity.
	 */
	public static void openDialog(final String title, final String msg, final boolean finish) {
		GaApp._myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(GaApp._myActivity);
				adb.setTitle(title);
				adb.setMessage(msg);
				adb.setCancelable(false);
				adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finish) {
							GaApp._myActivity.finish();
						}
					}
				});
				adb.show();
			}
		});
	}

	/**
	 * Asks whether to quit; yes ends the activity, no only closes the popup.
	 */
	public static void openClosePopup() {
		GaApp._myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(GaApp._myActivity);
				adb.setTitle(R.string.quit_title);
				adb.setMessage(R.string.quit);
				adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GaApp._myActivity.finish();
					}
				});
				adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.show();
			}
		});
	}

	public static void ShowToast(final Context context, final String msg) {
		GaApp._myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void playVib(int ms) {
		if (GaApp.vibration) {
			Vibrator vibrator = (Vibrator) GaApp._myActivity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(ms);
		}
	}

	public static void stopVib() {
		if (GaApp.vibration) {
			Vibrator vibrator = (Vibrator) GaApp._myActivity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text, keeping its line breaks.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		try {
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	/**
	 * The device id the engine makes from the Wi-Fi MAC address. When the address cannot be read,
	 * the user is told and "" is returned.
	 */
	public static String getDUID() {
		String mac = null;
		WifiManager wifi = (WifiManager) GaApp._myActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		if (mac == null || mac.length() == 0) {
			Log.e(TAG, "getDUID cannot read the MAC address");
			openDialog(GaApp._myActivity.getString(R.string.identify_error_title),
					GaApp._myActivity.getString(R.string.identify_error__cannot_read_mac_address), false);
			return "";
		}
		return GaJNI.nativegetDUID(mac);
	}

	/**
	 * Creates the directory and any missing parents; true if it exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			return true;
		}
		return dir.mkdirs();
	}

	/** Total memory of the device in megabytes. */
	public static int getTotalMemory() {
		return (int) (getMemoryInfo().totalMem / (1024 * 1024));
	}

	/** Memory still available on the device in megabytes. */
	public static int getFreeMemory() {
		return (int) (getMemoryInfo().availMem / (1024 * 1024));
	}

	private static ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager am = (ActivityManager) GaApp._myActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi;
	}

	/**
	 * Free bytes on the external storage; 0 when it is not mounted.
	 */
	public static long getFreeSpaceExternal() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static boolean isStopMovie() {
		return _isStopMovie;
	}

	public static void stopMovie() {
		_isStopMovie = true;
	}

	/**
	 * Asks for the next drawn frame; GaGLSurfaceView's onDrawFrame then calls saveFrameBuffer.
	 */
	public static void QuerySaveFrameBuffer(String name) {
		_screenShotName = name;
	}

	public static void setSaveFrameListener(OnSaveFrameListener listener) {
		_saveFrameListener = listener;
	}

	/**
	 * Runs on the GL thread: reads the frame of the view's size into a Bitmap and hands it to the
	 * listener, once. Waits for a later frame while no listener is set yet.
	 */
	public static void saveFrameBuffer(GL10 gl) {
		OnSaveFrameListener listener = _saveFrameListener;
		if (listener == null) {
			return;
		}
		int width = GaApp.mGLView.getWidth();
		int height = GaApp.mGLView.getHeight();
		ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
		buf.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		// GL rows run bottom-up in RGBA; the Bitmap wants top-down ARGB.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 4;
				int r = buf.get(i) & 0xff;
				int g = buf.get(i + 1) & 0xff;
				int b = buf.get(i + 2) & 0xff;
				int a = buf.get(i + 3) & 0xff;
				pixels[(height - 1 - y) * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap img = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		_screenShotName = null;
		_saveFrameListener = null;
		listener.onSaveFrame(img);
	}
}
