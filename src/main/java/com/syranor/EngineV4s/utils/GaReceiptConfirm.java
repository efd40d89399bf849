/*
 * Sends a purchase receipt to a verification server off the UI thread and reports the outcome to
 * the user and to the app. doInBackground builds an HTTP client, posts the receipt fields as a
 * UTF-8 form, and returns the body only for a 200 reply. onPostExecute parses that body as JSON
 * and calls setPaidResult on the GaApp given to the constructor. A non-200 reply is reported from
 * the background thread by posting to the UI thread. Every path that fails returns null, which
 * onPostExecute treats as having no reply.
 */
package com.syranor.EngineV4s.utils;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.syranor.EngineV4s.GaApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run with three strings: the target URL, the receipt data and its signature. All three indexes
 * are read unconditionally, so fewer than three arguments throw. Either of the last two may be
 * null and is then left out of the form.
 */
public class GaReceiptConfirm extends AsyncTask<String, Void, String> {
	private static final String TAG = "GaReceiptConfirm";
	/**
	 * Receives the paid or unpaid result on every path through onPostExecute.
	 */
	GaApp app = null;
	public GaReceiptConfirm(GaApp context) {
		super();
		app = context;
	}

	/**
	 * Written just before the Runnable below is posted, so the UI thread reads the server-error
	 * text from here.
	 */
	String msg = null;
	@Override
	protected void onPostExecute(String result) {
		String strOut = null;
		// A null result from any failed path in doInBackground lands here. A non-200 reply has
		// already shown its own toast, so the user then sees a second one.
		if(TextUtils.isEmpty(result)){
			strOut = "웹서버로 부터 전송 결과가 없습니다.";
			GaUtil.ShowToast(GaApp._myActivity.getApplicationContext(), strOut);
			app.setPaidResult(false);
		}else{
			try {
				if (GaApp.debug) Log.i(TAG, "onPostExecute result:" + result);
				JSONObject json = new JSONObject(result);
				// getString throws JSONException when "err" is absent, so a body without it falls
				// to the catch and counts as a failure.
				String err = json.getString("err");
				// Only the exact code "0000" counts as paid. For example {"err":"1001"} shows a
				// failure toast that includes 1001.
				if(err.equals("0000")) {
					strOut = "결제에 성공 했습니다.";
					GaUtil.ShowToast(GaApp._myActivity.getApplicationContext(), strOut);
					app.setPaidResult(true);
				} else {
					strOut = "결제에 실패 했습니다. 에러코드:" + err;
					GaUtil.ShowToast(GaApp._myActivity.getApplicationContext(), strOut);
					app.setPaidResult(false);
				}
			} catch (JSONException e) {
				strOut = "결제에 실패 했습니다. json 에러";
				GaUtil.ShowToast(GaApp._myActivity.getApplicationContext(), strOut);
				app.setPaidResult(false);
				e.printStackTrace();
			}
		}
	}
	@Override
	protected String doInBackground(String... params) {
		
		String responseBody = null;
		
		if (GaApp.debug) Log.i("CJLEE", "doInBackground to request to verify receipt.");
		if (GaApp.debug) Log.i("CJLEE", "doInBackground params[0]:" + params[0]);
		if (GaApp.debug) Log.i("CJLEE", "doInBackground params[1]:" + params[1]);
		if (GaApp.debug) Log.i("CJLEE", "doInBackground params[2]:" + params[2]);
		
		// Both are in milliseconds: 10 s to connect and 10 s per socket read. sTimeout also serves
		// as the TLS handshake timeout at the socket factory below.
		int cTimeout = 10000;
		int sTimeout = 10000;
		
		// Lets later TLS connections from this activity resume cached sessions instead of doing a
		// full handshake.
		SSLSessionCache sessionCache = new SSLSessionCache(GaApp._myActivity);
		final HttpParams httpparams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpparams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpparams, cTimeout);
		HttpConnectionParams.setSoTimeout(httpparams, sTimeout);
		// Without this the client may send "Expect: 100-continue" and wait for the server before
		// sending the form body.
		httpparams.setBooleanParameter("http.protocol.expect-continue", false);

		// Maps the URL scheme to a socket factory and default port: http goes to 80 and https to
		// 443.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register( new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory
				.getHttpSocketFactory(sTimeout, sessionCache);
		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		registry.register( new Scheme("https", sslSocketFactory, 443));

		final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpparams, registry);
		final HttpClient client = new DefaultHttpClient(ccm, httpparams);
		HttpPost httppost = new HttpPost(params[0]);

		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			
			if( params[1] != null ) {
				postParams.add(new BasicNameValuePair("data", params[1] ) );
			}
			if( params[2] != null ) {
				postParams.add(new BasicNameValuePair("signed_data", params[2] ) );
			}
			
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8. For example, data
			// "a b" is sent as data=a+b.
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
			httppost.setEntity(ent);
			
			HttpResponse response = client.execute(httppost);
			
			StatusLine status = response.getStatusLine();
			// Only exactly 200 reads the body. Any other code, including other 2xx codes, goes to
			// the error branch.
			if (status.getStatusCode() == 200) {
				HttpEntity respEntity = response.getEntity();
				if (respEntity != null) {
					try {
						final InputStream instream = respEntity.getContent();
						// The body is returned immediately. If reading it throws, control falls
						// through to the final return null.
						responseBody = GaUtil.convertStreamToString(instream);
						return responseBody;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {

				msg = "서버 에러입니다. 에러코드:" + status.getStatusCode();
				// Toasts must be shown on the UI thread, so this work is posted there instead of
				// being run directly.
				GaApp._myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GaUtil.ShowToast(GaApp._myActivity.getApplicationContext(), msg);
						app.setPaidResult(false);
					}
				});

				return null;
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
		}
		
		return null;
	}

	

}
