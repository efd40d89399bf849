/*
 * Parses one purchase's JSON into fields when it is built, and keeps the raw JSON and the
 * signature so that the signed data can later be checked against the signature exactly as
 * received. Only the SKU, the JSON and the signature are exposed.
 */
package com.syranor.androidbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase data (JSON) and its signature.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// The opt* getters turn missing keys into "" or 0, so only malformed JSON throws.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
