package com.syranor.androidbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * In-app billing (version 3) through Google Play's billing service: setup, inventory, purchase,
 * consumption and restoring purchases into TransactionManager. Service calls that may take long
 * run one at a time on a worker thread; every listener is called on the main thread.
 */
public class IabHelper {
	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_NOT_SET_UP = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";

	// Keys of the service's bundles and of the buy result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	static final String TAG = "IabHelper";

	boolean mDebugLog = false;
	boolean mDisposed = false;
	boolean mBound = false;
	Context mContext;
	String mSignatureBase64;
	volatile IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Handler mHandler = new Handler(Looper.getMainLooper());
	ExecutorService mWorker = Executors.newSingleThreadExecutor();

	// The purchase waiting for its activity result
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	// SKUs owned at the last inventory query
	ArrayList<String> mItemList = new ArrayList<String>();

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param base64PublicKey the app's public key (base64) that purchase signatures are checked with
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports in-app billing v3. The
	 * listener gets a failure when the service can't be bound, is missing or lacks v3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				logDebug("Billing service connected.");
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				if (billing == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					int response = billing.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				mService = billing;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the service; no listener is called afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
		mWorker.shutdownNow();
	}

	/** The SKUs owned at the last inventory query. */
	public ArrayList<String> getItemList() {
		return mItemList;
	}

	/**
	 * Asks the service for a buy intent for the SKU and starts it for result with requestCode; the
	 * result must be passed on to handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		IInAppBillingService service = mService;
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Unable to buy item, Error response: " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the result of the buy intent: checks the signed purchase data against the public key
	 * and reports the purchase or the failure to the purchase listener. Returns false when the
	 * result is not the purchase's (other request code, or no purchase waiting).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		logDebug("Purchase result: " + resultCode + ", response " + response + ", data " + purchaseData);

		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (!SecurityB.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
			Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), purchase);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/** Reads the owned purchases whose signatures check out into an Inventory. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mWorker.execute(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					for (Purchase p : queryPurchases()) {
						inv.addPurchase(p);
					}
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (IabException e) {
					result = e.result;
				}
				final IabResult finalResult = result;
				post(new Runnable() {
					public void run() {
						if (finalResult.isSuccess()) {
							mItemList = new ArrayList<String>(inv.mPurchaseMap.keySet());
						}
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	/** Consumes the purchase, so the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mWorker.execute(new Runnable() {
			public void run() {
				IabResult result;
				IInAppBillingService service = mService;
				try {
					if (service == null) throw new IabException(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
					logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.mToken);
					int response = service.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
							+ purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				} catch (IabException e) {
					result = e.result;
				}
				final IabResult finalResult = result;
				post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		});
	}

	/**
	 * Stores every owned purchase whose signature checks out as a Transaction through
	 * TransactionManager. Version 3 of the service takes no nonce, so it is only logged.
	 */
	public void restoreTransations(final Context context, long nonce) {
		logDebug("Restoring transactions, nonce " + nonce);
		mWorker.execute(new Runnable() {
			public void run() {
				try {
					for (Purchase p : queryPurchases()) {
						TransactionManager.addTransaction(context, new Transaction(p.mOrderId, p.getSku(),
								Transaction.PurchaseState.valueOf(p.mPurchaseState), p.mPurchaseTime));
					}
				} catch (IabException e) {
					Log.e(TAG, "Restoring transactions failed: " + e.result);
				}
			}
		});
	}

	public List<Transaction> getTransactions(Context context) {
		return TransactionManager.getTransactions(context);
	}

	// Owned in-app purchases from the service, all pages; those with a bad signature are left out.
	List<Purchase> queryPurchases() throws IabException {
		IInAppBillingService service = mService;
		if (service == null) throw new IabException(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
		List<Purchase> purchases = new ArrayList<Purchase>();
		String continueToken = null;
		try {
			do {
				Bundle ownedItems = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = ownedItems.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (purchaseDataList == null || signatureList == null) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					if (SecurityB.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
						purchases.add(new Purchase(purchaseData, signature));
					} else {
						Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item: " + purchaseData);
					}
				}
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return purchases;
	}

	// Runs r on the main thread unless disposed by then.
	void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) r.run();
			}
		});
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	// A failed service call, carrying its result.
	static class IabException extends Exception {
		private static final long serialVersionUID = 1L;
		final IabResult result;

		IabException(int response, String message) {
			super(message);
			result = new IabResult(response, message);
		}
	}
}
