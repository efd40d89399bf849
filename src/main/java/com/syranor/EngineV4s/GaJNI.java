/*
 * Static entry points that forward engine requests to Android-side helpers: sound, vibration, the
 * on-screen keyboard session, HTTP, web popups, push registration, Kakao and Facebook, plus the
 * native methods that call into the engine. Almost every wrapper passes its arguments unchanged to
 * a singleton or to static members, so behavior and limits live in those helpers. The one piece of
 * state managed here is GaIME.instance, the single active keyboard session. IME_OPEN must come
 * first: until it runs, and after IME_CLOSE, the other IME calls return a default or do nothing.
 */
package com.syranor.EngineV4s;

import android.util.Log;

import com.syranor.EngineV4s.utils.FacebookManager;
import com.syranor.EngineV4s.utils.GaGCMIntentService;
import com.syranor.EngineV4s.utils.GaGLSurfaceView;
import com.syranor.EngineV4s.utils.GaHTTP;
import com.syranor.EngineV4s.utils.GaIME;
import com.syranor.EngineV4s.utils.GaSoundManager;
import com.syranor.EngineV4s.utils.GaUtil;
import com.syranor.EngineV4s.utils.GaWebView;
import com.kakao.api.KakaoManager;

/*
 * C-Native Interface
 */
public class GaJNI {
	/**
	 * Every sound method here goes through the same GaSoundManager singleton, and the int returned
	 * comes straight from that manager.
	 */
	public static int bindSound(String path, int offset, int size, boolean isBgm) {
		return GaSoundManager.getInstance().bindSound(path, offset, size, isBgm);
	}

	public static void playSound(int id, float volume, boolean isLoop) {
		GaSoundManager.getInstance().play(id, volume, isLoop);
	}

	public static void stopSound(int id) {
		GaSoundManager.getInstance().stop(id);
	}

	/**
	 * Neither pause nor resume takes an id, so each acts on the manager as a whole rather than on
	 * one bound sound.
	 */
	public static void pauseSound() {
		GaSoundManager.getInstance().pause();
	}

	public static void resumeSound() {
		GaSoundManager.getInstance().resume();
	}

	public static void setVolume(int id, float volume) {
		GaSoundManager.getInstance().setVolume(id, volume);
	}

	public static void releaseFx() {
		GaSoundManager.getInstance().releaseFx();
	}

	public static void playVib(int ms) {
		GaUtil.playVib(ms);
	}

	public static void stopVib() {
		GaUtil.stopVib();
	}

	/**
	 * Reports the stored GaApp.vibration flag instead of querying the device each time.
	 */
	public static boolean hasVibrator() {
		return GaApp.vibration;
	}

	/**
	 * Always returns true, and any earlier session is replaced rather than reused; text and len go
	 * unchanged to the new session's open.
	 */
	public static boolean IME_OPEN(int option, byte[] text, int len) {
		// Detach the previous IME before closing it so it is never reachable half-closed
		GaIME prevInstance = GaIME.instance;
		GaIME.instance = null;
		if (prevInstance != null) {
			prevInstance.close();
		}
		GaIME.instance = new GaIME();
		GaIME.instance.open(option, text, len);

		return true;
	}

	/**
	 * Each accessor below checks GaIME.instance first and returns false, null or -1, or does
	 * nothing, when no session is open.
	 */
	public static boolean IME_UPDATE() {
		if (GaIME.instance == null) {
			return false;
		}
		return GaIME.instance.update();
	}

	public static void IME_SETTEXT(String text) {
		if (GaIME.instance == null) {
			return;
		}
		GaIME.instance.setText(text);
	}

	public static byte[] IME_GETTEXT(int len) {
		if (GaIME.instance == null) {
			return null;
		}
		return GaIME.instance.getText(len);
	}

	public static int IME_GetCursor() {
		if (GaIME.instance == null) {
			return -1;
		}
		return GaIME.instance.getCursor();
	}

	public static void IME_SetCursor(int len) {
		if (GaIME.instance == null) {
			return;
		}
		GaIME.instance.setCursor(len);
	}

	/**
	 * Uses the same detach-then-close order as IME_OPEN, so a second IME_CLOSE finds null and
	 * returns without calling close again.
	 */
	public static void IME_CLOSE() {
		if (GaIME.instance == null) {
			return;
		}
		GaIME prevInstance = GaIME.instance;
		GaIME.instance = null;
		prevInstance.close();
	}

	/**
	 * Writes ms straight into the static field with no range check, so zero or negative values
	 * pass through unchanged.
	 */
	public static void SetSleepTime(int ms) {
		GaGLSurfaceView.mSleepTime = ms;
	}

	/**
	 * True exactly when GaGLSurfaceView.mBackgroundThread is non-null.
	 */
	public static boolean isBackground() {
		return (GaGLSurfaceView.mBackgroundThread != null);
	}

	// -97: memory hack detected, show the warning dialog instead of finishing
	public static void activityFinish(int code) {
		// Any other code, for example 0 or -1, finishes the activity; only -97 keeps it running
		// and shows the dialog.
		if (code == -97) {
			// Posting through runOnUiThread builds the dialog on the main thread, as Android
			// requires, whichever thread calls this method.
			GaApp._myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					GaUtil.openDialog(GaApp._myActivity.getString(R.string.guard_process_alarm_title), GaApp._myActivity.getString(R.string.guard_process__detect_memory_hack), true);
				}
			});

		} else
			GaApp._myActivity.finish();
	}

	public static int getMarketType() {
		return GaApp.mMarketType;
	}

	public static void openWebPage(String url) {
		GaWebView.openWebPage(url);
	}

	/**
	 * All five arguments go to GaWebView unchanged, including the wait flag.
	 */
	public static void openWebViewPopupWithPostParam(String url, String param, int w, int h, boolean wait) {
		GaWebView.openWebViewPopupWithPostParam(url, param, w, h, wait);
	}

	// 웹팝업 종료처리
	public static void closeWebViewPopup() {
		GaWebView.closeWebViewPopup();
	}

	/**
	 * These popup queries read GaWebView's static state, so they reflect whatever
	 * openWebViewPopupWithPostParam and closeWebViewPopup last left there.
	 */
	public static boolean IsActiveWebViewPopup() {
		return GaWebView.IsActiveWebViewPopup();
	}

	public static boolean IsShowWebViewPopup() {
		return GaWebView.IsShowWebViewPopup();
	}

	public static boolean ShowWebView() {
		return GaWebView.ShowWebView();
	}

	public static void startGCM(String appName, String uri, String userID, String senderID) {
		GaGCMIntentService.startGCM(appName, uri, userID, senderID);
	}

	public static void enableGCM(boolean v) {
		GaGCMIntentService.enableGCM(v);
	}

	/**
	 * A native method throws UnsatisfiedLinkError if called before its library has been loaded and
	 * registered.
	 */
	public static native void nativeSetKakaoToken(String accessToken, String refreshToken);

	public static native void nativeInit(String zipName, String filesDir, String internalDir, String extStorage, String dummy, String dummy2, int width, int height, int density);

	public static native void nativeDone();

	public static native void nativeResize(int type, int width, int height);

	public static native int nativeRender(boolean background);

	public static native void nativeTouch(int action, int num, float x, float y);

	public static native void nativeUpdateAccelerometer(float accelX, float accelY, float accelZ);

	public static native void nativeUpdateOrientation(float vx, float vy, float vz);

	/**
	 * Takes raw bytes, as nativeWebviewCommandCB does, so no string conversion happens in this
	 * class.
	 */
	public native static void nativeLog(byte message[]);

	public static native void nativeResume();

	public static native void nativePause();

	public static native void nativeOnBackPressed();

	public static native void nativeWebviewCommandCB(byte message[]);

	public static native void nativeKakaoCB(String data);

	public static native boolean nativePushCB(String data);

	public static native String nativegetWord();

	public static native String nativegetDUID(String CPID);

	public static native String nativegetAppInfo(String param);

	/**
	 * These three engine queries lack the native prefix but are still implemented in the native
	 * library.
	 */
	public static native int getBackgroundRunTimeout();

	public static native boolean isBackgroundRun();

	public static native int getBackgroundRunFrameRate();

	public static int openHTTP(String url, int timeout) {
		return GaHTTP.openHTTP(url, timeout);
	}

	/**
	 * The HTTP wrappers pass the int id to GaHTTP unchanged, so what an id means is decided only
	 * there.
	 */
	public static void addPostDataHTTP(int id, String key, byte[] val) {
		GaHTTP.addPostDataHTTP(id, key, val);
	}

	public static void requestHTTP(int id) {
		GaHTTP.requestHTTP(id);
	}

	public static void requestSyncHTTP(int id) {
		GaHTTP.requestSyncHTTP(id);
	}

	public static int updateHTTP(int id) {
		return GaHTTP.updateHTTP(id);
	}

	public static byte[] getHTTP(int id) {
		return GaHTTP.getHTTP(id);
	}

	public static int closeHTTP(int id) {
		return GaHTTP.closeHTTP(id);
	}

	/**
	 * Logs the URL and save path at info level before forwarding; the key and timeout are not
	 * logged.
	 */
	public static int downloadHTTP(String url, String fileName, String key, int timeout) {
		Log.i("downloadHTTP", "downloadHTTP : " + url + " savePath : " + fileName);
		return GaHTTP.downloadHTTP(url, fileName, key, timeout);
	}

	// Kakao
	public static boolean hasKakaoToken() {
		return KakaoManager.hasKakaoToken();
	}

	public static void loginKakao() {
		KakaoManager.loginKakao();
	}

	public static void logoutKakao() {
		KakaoManager.logoutKakao();
	}

	public static void unregisterKakao() {
		KakaoManager.unregisterKakao();
	}

	/**
	 * Forwards to KakaoManager.getLocaluser; the Kakao wrappers keep KakaoManager's own method
	 * names apart from this one and postStory.
	 */
	public static void getKakaoLocaluser() {
		KakaoManager.getLocaluser();
	}

	public static void getKakaoFriends() {
		KakaoManager.getFriends();
	}

	public static void sendKakaoMessage(boolean isFriend, String username, String appUrl) {
		KakaoManager.sendMessage(isFriend, username, appUrl);
	}

	public static void sendPaymentInfo(String gateway, String price, String currencyType) {
		KakaoManager.sendPaymentInfo(gateway, price, currencyType);
	}

	public static void postKakaoStoryWithCapture(String message) {
		KakaoManager.postStory(message);
	}

	/**
	 * Shares activityFinish's -97 check but calls openDialog directly on the calling thread,
	 * without runOnUiThread; any other code opens the close popup and is otherwise ignored.
	 */
	public static void openClosePopup(int code) {
		if (code == -97) {
			GaUtil.openDialog(GaApp._myActivity.getString(R.string.guard_process_alarm_title), GaApp._myActivity.getString(R.string.guard_process__detect_memory_hack), true);
		} else
			GaUtil.openClosePopup();
	}

	// Facebook
	public static boolean initFacebook() {
		// Returns FacebookManager's boolean result as is.
		return FacebookManager.init();
	}

	public static void loginFacebook() {
		FacebookManager.login();
	}

	public static void logoutFacebook() {
		FacebookManager.logout();
	}

	public static String getFacebookAccessToken() {
		return FacebookManager.getAccessToken();
	}

	public static String getFacebookUserId() {
		return FacebookManager.getUserId();
	}

	public static String getFacebookUserName() {
		return FacebookManager.getUserName();
	}

	public static boolean isFacebookOpened() {
		return FacebookManager.isOpened();
	}

	/**
	 * Despite the unprefixed name, this reads FacebookManager's login state.
	 */
	public static boolean isLoginFailed() {
		return FacebookManager.isLoginFailed();
	}

	/**
	 * index and page pass through without a bounds check here, so range handling is
	 * FacebookManager's.
	 */
	public static String getFacebookFriendId(int index) {
		return FacebookManager.getFriendId(index);
	}

	public static String getFacebookFriendName(int index) {
		return FacebookManager.getFriendName(index);
	}

	public static int getFacebookFriendCount() {
		return FacebookManager.getFriendCount();
	}

	public static int getFacebookFriendPageCnt() {
		return FacebookManager.getFriendPageCount();
	}

	public static String getFacebookFriendPage(int page) {
		return FacebookManager.getFriendPage(page);
	}

	public static void writeFriendFeed(String friendId) {
		FacebookManager.writeFriendFeed(friendId);
	}

	public static void feedMeWithCapture(String msg) {
		FacebookManager.feedMeWithCapture(msg);
	}

	public static void requestFriend(String id, String msg) {
		FacebookManager.requestFriend(id, msg);
	}

	public static boolean createDirectory(String path) {
		return GaUtil.createDirectory(path);
	}

	/**
	 * Both memory figures are returned as the int that GaUtil computes; units and rounding are set
	 * there.
	 */
	public static int getTotalMemory() {
		return GaUtil.getTotalMemory();
	}

	public static int getFreeMemory() {
		return GaUtil.getFreeMemory();
	}
}
