// Stand-in for the T store in-app payment plugin (not served by any registry): no store, no network. Every
// payment request is answered UNPAID (a result code other than "0000") on the main thread; only a test may
// set paid, and the answer is then "0000" with a transaction id and a receipt.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
	private static final String TAG = "IapPlugin";
	/** Set by tests alone: the next payments are answered as paid. */
	public static boolean paid = false;

	public interface RequestCallback {
		void onResponse(IapResponse response);

		void onError(String reqId, String errCode, String errMsg);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String mode;

	private IapPlugin(String mode) {
		this.mode = mode;
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		Log.i(TAG, "getPlugin mode:" + mode);
		return new IapPlugin(mode);
	}

	/** Returns a Bundle with the request id ("req.id") and answers through callback on the main thread. */
	public Bundle sendPaymentRequest(final String params, final RequestCallback callback) {
		final String reqId = UUID.randomUUID().toString();
		Log.i(TAG, "sendPaymentRequest " + mode + " req.id:" + reqId + " params:" + params);
		final JSONObject result = new JSONObject();
		try {
			if (paid) {
				String txid = "TX" + reqId.replace("-", "").substring(0, 16);
				result.put("code", "0000").put("message", "paid").put("txid", txid)
						.put("receipt", Base64.encodeToString((txid + "|" + params).getBytes(), Base64.NO_WRAP));
			} else {
				result.put("code", "9100").put("message", "not paid: no store on this device");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final String reply = "{\"method\":\"purchase\",\"result\":" + result + "}";
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(new IapResponse(reply));
			}
		});
		Bundle bundle = new Bundle();
		bundle.putString("req.id", reqId);
		return bundle;
	}

	public void exit() {
		Log.i(TAG, "exit");
		handler.removeCallbacksAndMessages(null);
	}
}
