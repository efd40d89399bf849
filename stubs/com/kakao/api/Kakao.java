// Stand-in for the Kakao sign-in and social service (its SDK is not served by any registry): no network;
// keeps the token pair in preferences, signs in a local user whose friend list is empty, and accepts
// messages, payment info and story posts locally while signed in. Answers come back at once.
package com.kakao.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
	private static final String TAG = "Kakao";
	private static final String ACCESS = "access_token";
	private static final String REFRESH = "refresh_token";

	public interface ResultHandler {
		/** ok tells whether the service took the call; result is its answer or, if not, an error. */
		void onResult(boolean ok, JSONObject result);
	}

	private final SharedPreferences prefs;

	public Kakao(Context context) {
		prefs = context.getSharedPreferences("kakao", Context.MODE_PRIVATE);
	}

	public String getAccessToken() {
		return prefs.getString(ACCESS, null);
	}

	public String getRefreshToken() {
		return prefs.getString(REFRESH, null);
	}

	public boolean hasTokens() {
		return getAccessToken() != null;
	}

	public void login(ResultHandler handler) {
		prefs.edit().putString(ACCESS, UUID.randomUUID().toString()).putString(REFRESH, UUID.randomUUID().toString()).commit();
		answer("login", true, handler, "user_id", "local", "nickname", "Local user");
	}

	public void logout(ResultHandler handler) {
		signOut("logout", handler);
	}

	/** Also drops the account, which here is only the local one. */
	public void unregister(ResultHandler handler) {
		signOut("unregister", handler);
	}

	private void signOut(String call, ResultHandler handler) {
		boolean ok = hasTokens();
		prefs.edit().clear().commit();
		answer(call, ok, handler);
	}

	public void localUser(ResultHandler handler) {
		answer("localUser", hasTokens(), handler, "user_id", "local", "nickname", "Local user");
	}

	public void friends(ResultHandler handler) {
		answer("friends", hasTokens(), handler, "friends", new JSONArray());
	}

	public void sendMessage(String receiverId, boolean appFriend, String appUrl, ResultHandler handler) {
		answer("sendMessage", hasTokens(), handler, "receiver_id", receiverId, "app_friend", appFriend, "app_url", appUrl);
	}

	public void sendPaymentInfo(String gateway, String price, String currency, ResultHandler handler) {
		answer("sendPaymentInfo", hasTokens(), handler, "gateway", gateway, "price", price, "currency", currency);
	}

	public void postStory(Bitmap image, String message, ResultHandler handler) {
		answer("postStory", hasTokens(), handler, "message", message, "image", image.getWidth() + "x" + image.getHeight());
	}

	/** Every call but login needs a token; an accepted call echoes its values. */
	private void answer(String call, boolean ok, ResultHandler handler, Object... pairs) {
		JSONObject result = new JSONObject();
		try {
			if (ok) {
				for (int i = 0; i < pairs.length; i += 2) {
					result.put((String) pairs[i], pairs[i + 1]);
				}
			} else {
				result.put("error", "not logged in");
			}
		} catch (JSONException e) {
		}
		Log.i(TAG, call + " " + ok + " " + result);
		handler.onResult(ok, result);
	}
}
