package com.kakao.api;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.R;
import com.syranor.EngineV4s.utils.GaUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static glue between the engine's Kakao calls (GaJNI) and the Kakao service. Tokens go to the engine
 * through nativeSetKakaoToken, and every answer through nativeKakaoCB as JSON:
 * {"method":"loginKakao","success":true,"result":{...}}.
 */
public class KakaoManager {

	private static final String TAG = "KakaoManager";

	private static Kakao kakao() {
		return new Kakao(GaApp._myActivity.getApplicationContext());
	}

	/**
	 * The engine keeps the tokens in memory only, so a token pair kept from an earlier run is
	 * handed to it again here.
	 */
	public static boolean hasKakaoToken() {
		Kakao kakao = kakao();
		if (kakao.hasTokens()) {
			GaJNI.nativeSetKakaoToken(kakao.getAccessToken(), kakao.getRefreshToken());
			return true;
		}
		return false;
	}

	public static void loginKakao() {
		final Kakao kakao = kakao();
		kakao.login(new Result("loginKakao") {
			@Override
			public void onResult(boolean ok, JSONObject result) {
				if (ok) {
					GaJNI.nativeSetKakaoToken(kakao.getAccessToken(), kakao.getRefreshToken());
				}
				super.onResult(ok, result);
			}
		});
	}

	public static void logoutKakao() {
		kakao().logout(new SignedOut("logoutKakao"));
	}

	public static void unregisterKakao() {
		kakao().unregister(new SignedOut("unregisterKakao"));
	}

	public static void getLocaluser() {
		kakao().localUser(new Result("getLocaluser"));
	}

	public static void getFriends() {
		kakao().friends(new Result("getFriends"));
	}

	/** isFriend: username is a friend who uses the app; appUrl is the link the message carries. */
	public static void sendMessage(boolean isFriend, String username, String appUrl) {
		kakao().sendMessage(username, isFriend, appUrl, new Result("sendMessage"));
	}

	public static void sendPaymentInfo(String gateway, String price, String currencyType) {
		kakao().sendPaymentInfo(gateway, price, currencyType, new Result("sendPaymentInfo"));
	}

	/**
	 * Asks for the next frame to be saved, then posts it with message and shows the outcome in a
	 * toast on the UI thread (the frame arrives on the GL thread).
	 */
	public static void postStory(final String message) {
		GaUtil.QuerySaveFrameBuffer("kakao_story_temp");
		GaUtil.setSaveFrameListener(new GaUtil.OnSaveFrameListener() {
			public void onSaveFrame(Bitmap img) {
				kakao().postStory(img, message, new Result("postStory") {
					@Override
					public void onResult(boolean ok, JSONObject result) {
						super.onResult(ok, result);
						final int text = ok ? R.string.kakaostory_posting_success : R.string.kakaostory_posting_fail;
						GaApp._myActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(GaApp._myActivity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}
		});
	}

	/** Hands one answer to the engine. */
	private static class Result implements Kakao.ResultHandler {
		private final String method;

		Result(String method) {
			this.method = method;
		}

		public void onResult(boolean ok, JSONObject result) {
			JSONObject data = new JSONObject();
			try {
				data.put("method", method);
				data.put("success", ok);
				data.put("result", result);
			} catch (JSONException e) {
			}
			Log.i(TAG, data.toString());
			GaJNI.nativeKakaoCB(data.toString());
		}
	}

	/** After logout or unregister the engine's tokens are cleared as well. */
	private static class SignedOut extends Result {
		SignedOut(String method) {
			super(method);
		}

		@Override
		public void onResult(boolean ok, JSONObject result) {
			GaJNI.nativeSetKakaoToken("", "");
			super.onResult(ok, result);
		}
	}
}
