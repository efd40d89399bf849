// Stand-in for the Google Play store app (its in-app billing service and its buy screen; not served by any registry): a buy answers cancelled by the user unless a test sets paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the Play store: the billing service the app binds to, and the buy screen its buy intent
 * opens. Under Robolectric no screen runs: the host hands the started buy intent to answer() and
 * delivers the result to the activity. Purchases are signed with a key pair made once per process;
 * publicKeyBase64() gives its public key.
 */
public class PlayStoreStandIn {
	private static final String TAG = "PlayStoreStandIn";
	/** Action of the buy screen the buy intent opens. */
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** False: a buy ends as cancelled by the user. Only tests set it true: a buy is then recorded as owned and signed. */
	public static boolean paid = false;

	private static KeyPair keyPair;
	/** Owned purchases by SKU: purchase data, signature, purchase token. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static int orders = 0;

	private static synchronized KeyPair keys() {
		if (keyPair == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keyPair = generator.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return keyPair;
	}

	/** The public key purchases are signed with (X.509, base64), as the developer console shows it. */
	public static String publicKeyBase64() {
		return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
	}

	/** Forgets every owned purchase and sets paid back to false. */
	public static synchronized void reset() {
		owned.clear();
		paid = false;
	}

	/** The billing service binder, answering in the given context (the store's own). */
	public static IBinder binder(final Context context) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
				return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Log.i(TAG, "getBuyIntent " + packageName + " " + sku);
				Bundle bundle = new Bundle();
				synchronized (PlayStoreStandIn.class) {
					if (owned.containsKey(sku)) {
						bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
						return bundle;
					}
				}
				Intent buy = new Intent(ACTION_BUY);
				buy.setPackage("com.android.vending");
				buy.putExtra("packageName", packageName);
				buy.putExtra("sku", sku);
				buy.putExtra("developerPayload", developerPayload);
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (PlayStoreStandIn.class) {
					for (Map.Entry<String, String[]> e : owned.entrySet()) {
						skus.add(e.getKey());
						data.add(e.getValue()[0]);
						signatures.add(e.getValue()[1]);
					}
				}
				Log.i(TAG, "getPurchases " + packageName + ": " + skus);
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				Log.i(TAG, "consumePurchase " + purchaseToken);
				synchronized (PlayStoreStandIn.class) {
					for (Map.Entry<String, String[]> e : owned.entrySet()) {
						if (e.getValue()[2].equals(purchaseToken)) {
							owned.remove(e.getKey());
							return RESULT_OK;
						}
					}
				}
				return RESULT_ITEM_NOT_OWNED;
			}
		};
	}

	/** The buy screen: the result it gives for a buy intent from getBuyIntent. */
	public static synchronized Instrumentation.ActivityResult answer(Intent buy) {
		Intent data = new Intent();
		String sku = buy.getStringExtra("sku");
		if (!paid) {
			Log.i(TAG, "buy " + sku + ": cancelled by the user");
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		orders++;
		String token = "token." + orders;
		String purchaseData;
		String signature;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "order." + orders);
			json.put("packageName", buy.getStringExtra("packageName"));
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", buy.getStringExtra("developerPayload"));
			json.put("purchaseToken", token);
			purchaseData = json.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(purchaseData.getBytes("UTF-8"));
			signature = Base64.getEncoder().encodeToString(signer.sign());
		} catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		owned.put(sku, new String[] { purchaseData, signature, token });
		Log.i(TAG, "buy " + sku + ": paid, " + purchaseData);
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}
}
