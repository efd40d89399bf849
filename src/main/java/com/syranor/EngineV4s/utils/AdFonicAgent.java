/*
 * Sends a one-time install ping for the app. The ping goes only when a private preferences flag is
 * absent. A background thread then sends an HTTP GET whose path holds the package name and the
 * device's secure Android ID. The flag is stored only when the reply has status 200, so a failed
 * or non-200 request leaves it unset and the next call tries again.
 */
package com.syranor.EngineV4s.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdFonicAgent {

	public static Activity _myActivity;

	/**
	 * 
	 * 어드로닉의 Install 을 확인하기 위한 함수 최초 실행시에만 한번 실행 가능하도록 기본값이 설정된다.
	 * 
	 * @param mainActivity
	 * 
	 */
	public static void trackInstall(Activity mainActivity) {
		// Kept in a static field because the worker thread reads the activity again for the device
		// ID, the package name and the preferences.
		_myActivity = mainActivity;
		SharedPreferences prefs = _myActivity.getApplicationContext()
				.getSharedPreferences("com.adfonic", Context.MODE_PRIVATE);
		// Only the presence of the key is checked; the value written on success is the string
		// "true".
		String tracked = prefs.getString("INSTALL_TRACKED", null);
		if (tracked == null) {
			new Thread(new Runnable() {
				public void run() {
					String deviceId = Settings.Secure.getString(_myActivity
							.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);
					String appId = _myActivity.getApplicationContext()
							.getPackageName();
					HttpClient httpclient = new DefaultHttpClient();
					String url = String
							.format("http://tracker.adfonic.net/is/%s/%s",
									appId, deviceId);
					HttpResponse response = null;
					HttpGet httpGet = new HttpGet(url);
					try {
						// Either exception is printed and leaves response null, which skips the
						// flag write below.
						response = httpclient.execute(httpGet);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (response != null) {
						if (response.getStatusLine() != null) {
							if (response.getStatusLine().getStatusCode() == 200) {
								SharedPreferences prefs = _myActivity
										.getApplicationContext()
										.getSharedPreferences("com.adfonic",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = prefs.edit();
								edit.putString("INSTALL_TRACKED",
										Boolean.TRUE.toString());
								edit.commit();
							}
						}
					}
					// Runs whether or not the request succeeded, releasing the client's
					// connections at the end of every attempt.
					httpclient.getConnectionManager().shutdown();
				}
			}).start();
		}
	}
}
