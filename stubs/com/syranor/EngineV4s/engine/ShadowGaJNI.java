// Stand-in for the native engine behind GaJNI's native methods: a Robolectric shadow that records
// each call through Engine and answers with values that let the Java side run.
package com.syranor.EngineV4s.engine;

import com.android.vending.billing.PlayStoreStandIn;
import com.syranor.EngineV4s.GaJNI;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces GaJNI's native methods under Robolectric: each call is recorded through Engine, with
 * render and sensor updates counted as per-frame calls. nativeRender and nativePushCB return fixed
 * values, and the three background-run answers are parsed from system properties that default to
 * 30, true and 10.
 */
@Implements(GaJNI.class)
public class ShadowGaJNI {
	@Implementation
	public static void nativeSetKakaoToken(String accessToken, String refreshToken) {
		Engine.call("nativeSetKakaoToken", false, accessToken, refreshToken);
	}

	@Implementation
	public static void nativeInit(String zipName, String filesDir, String internalDir, String extStorage, String dummy, String dummy2, int width, int height, int density) {
		Engine.call("nativeInit", false, zipName, filesDir, internalDir, extStorage, dummy, dummy2, width, height, density);
	}

	@Implementation
	public static void nativeDone() {
		Engine.call("nativeDone", false);
	}

	@Implementation
	public static void nativeResize(int type, int width, int height) {
		Engine.call("nativeResize", false, type, width, height);
	}

	@Implementation
	public static int nativeRender(boolean background) {
		Engine.call("nativeRender", true, background);
		return 0;
	}

	@Implementation
	public static void nativeTouch(int action, int num, float x, float y) {
		Engine.call("nativeTouch", false, action, num, x, y);
	}

	@Implementation
	public static void nativeUpdateAccelerometer(float accelX, float accelY, float accelZ) {
		Engine.call("nativeUpdateAccelerometer", true, accelX, accelY, accelZ);
	}

	@Implementation
	public static void nativeUpdateOrientation(float vx, float vy, float vz) {
		Engine.call("nativeUpdateOrientation", true, vx, vy, vz);
	}

	@Implementation
	public static void nativeResume() {
		Engine.call("nativeResume", false);
	}

	@Implementation
	public static void nativePause() {
		Engine.call("nativePause", false);
	}

	@Implementation
	public static void nativeOnBackPressed() {
		Engine.call("nativeOnBackPressed", false);
	}

	@Implementation
	public static void nativeWebviewCommandCB(byte[] message) {
		Engine.call("nativeWebviewCommandCB", false, new String(message, StandardCharsets.UTF_8));
	}

	@Implementation
	public static void nativeKakaoCB(String data) {
		Engine.call("nativeKakaoCB", false, data);
	}

	@Implementation
	public static boolean nativePushCB(String data) {
		Engine.call("nativePushCB", false, data);
		return true;
	}

	/** The licence and billing public key: that of the Play store stand-in. */
	@Implementation
	public static String nativegetWord() {
		Engine.call("nativegetWord", false);
		return PlayStoreStandIn.publicKeyBase64();
	}

	/** A device id derived from what the Java side read (the MAC address). */
	@Implementation
	public static String nativegetDUID(String cpid) {
		Engine.call("nativegetDUID", false, cpid);
		return UUID.nameUUIDFromBytes(cpid.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Implementation
	public static int getBackgroundRunTimeout() {
		return Integer.parseInt(Engine.setting("engine.backgroundRunTimeout", "30"));
	}

	@Implementation
	public static boolean isBackgroundRun() {
		return Boolean.parseBoolean(Engine.setting("engine.backgroundRun", "true"));
	}

	@Implementation
	public static int getBackgroundRunFrameRate() {
		return Integer.parseInt(Engine.setting("engine.backgroundRunFrameRate", "10"));
	}
}
