/*
 * Runs the game activity for the Google Play store using in-app billing v3, with an optional
 * license check. Lifecycle callbacks go to a shared GaApp instance, and store-specific purchase
 * handling is added on top. onCreate builds the billing helper and starts its asynchronous setup;
 * on success, that setup restores transactions and queries the inventory. A purchase starts in the
 * static onPgOpen, and the purchase listener then consumes the bought item. The consume listener
 * checks the signed receipt, reports the outcome through app.setPaidResult and queries the
 * inventory again. The static listeners share mHelper, validator and GaApp.PID, so onCreate must
 * run before onPgOpen.
 */
package com.syranor.EngineV4s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.syranor.EngineV4s.utils.GaGoogleBillingValidator_V3;
import com.syranor.EngineV4s.utils.GaUtil;
import com.syranor.androidbilling.util.IabHelper;
import com.syranor.androidbilling.util.IabResult;
import com.syranor.androidbilling.util.Inventory;
import com.syranor.androidbilling.util.Purchase;
import com.syranor.androidbilling.util.SecurityB;
import com.syranor.androidbilling.util.Transaction;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GaApp_google_V3 extends Activity {

	protected static GaApp_google_V3 activity;
	/**
	 * One GaApp instance is shared by the whole class, so lifecycle calls, purchase starts and
	 * paid results from static code and listeners all reach the same object.
	 */
	protected static GaApp app = new GaApp();
	
	// Debug tag, for logging
	static final String TAG = "GaApp_google";
	
    /**
     * This request code is given to launchPurchaseFlow so that handleActivityResult in
     * onActivityResult can recognise the billing flow's result.
     */
    static final int RC_REQUEST = 10001; 
    
    // The helper object
    static IabHelper mHelper;   
	
	/**
	 * Created in onCreate; mConsumeFinishedListener uses it to check the purchase's original JSON
	 * against its signature.
	 */
	static GaGoogleBillingValidator_V3 validator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The static references are set first because the license callbacks and billing listeners
	    // read GaApp._myActivity.
	    activity = this;
	    GaApp._myActivity = this;
	    // GaApp.mMarketType identifies the store variant to GaApp; GaApp_tstore sets 0 instead.
	    GaApp.mMarketType = 6;	// V3
	    
	    // The license check runs only when GaApp.checkARM is set, while the billing setup below
	    // runs either way.
	    if(GaApp.checkARM){
	    	Log.d(TAG, "GaApp.checkARM == true");
	    	
	    	// Try to use more data here. ANDROID_ID is a single point of attack.
	    	String deviceId = Settings.Secure.getString(GaApp._myActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		    Log.d(TAG, "deviceId = " + deviceId);
		     
		    GaApp._myActivity.setProgressBarIndeterminateVisibility(true);
		 	// Construct the LicenseChecker with a Policy.
		    mChecker = new LicenseChecker(GaApp._myActivity, new ServerManagedPolicy(GaApp._myActivity, new AESObfuscator(SALT, GaApp._myActivity.getPackageName(), deviceId)), GaJNI.nativegetWord());
		
	        // The check is asynchronous, and its outcome arrives later in one of these callbacks.
	        // Each callback returns early when the activity is finishing, so no dialog opens on an
	        // activity that is going away.
	        mChecker.checkAccess(new LicenseCheckerCallback() {
		        private static final String TITLE = "Google Play Licensing";
		        
				// When access is granted, nothing beyond logging happens and the app simply
				// continues.
				@Override
				public void allow(int policyReason) {
					Log.d(TAG, "allow");
					
					if (GaApp._myActivity.isFinishing()) {
		                // Don't update UI if Activity is finishing.
		                return;
		            }
					
					if ( _logOn ) Log.i( "LicenseChecker", "LicenseCheckerCallback - allow" );
				}

				@Override
				public void dontAllow(int policyReason) {
					Log.d(TAG, "dontAllow");
					
					if (GaApp._myActivity.isFinishing()) {
		                // Don't update UI if Activity is finishing.
		                return;
		            }
					
					// Should not allow access.
					GaUtil.openDialog(TITLE, "Don't allow the user access (" + policyReason + ")", true);
				}

				@Override
				public void applicationError(int errorCode) {
					Log.d(TAG, "applicationError");
					
					if (GaApp._myActivity.isFinishing()) {
		                // Don't update UI if Activity is finishing.
		                return;
		            }
					
					// Handle error in application code.
					String result = String.format("Application error: %1$s", errorCode);
					GaUtil.openDialog(TITLE, result, true);
				}
	        });
	    }
		
        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = GaJNI.nativegetWord();
        // The same string from GaJNI.nativegetWord serves both as the license key above and as the
        // public key for billing signatures.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        validator = new GaGoogleBillingValidator_V3();
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
            // If setup fails, a dialog is shown and nothing else starts, so no inventory query
            // runs and no pending item is consumed.
            public void onIabSetupFinished(IabResult result) {
               if ( GaApp.debug ) Log.d(TAG, "Setup finished.");

                if ( !result.isSuccess() ) {
                     // Oh noes, there was a problem.
                    GaUtil.openDialog("Can't make purchases",
                            "The Market billing\n" + "service is not available at this time.  You can continue to use this app but you won't be able to make purchases.", true);
                    return;
                }

                 // Transactions are restored before the inventory query; that query's listener
                 // then consumes the first listed item if it is still owned.
                 restoreTransactions();
                 // IAB is fully set up. Now, let's get an inventory of stuff we own.
                 if ( GaApp.debug ) Log.d(TAG, "Setup successful. Querying inventory.");
                 mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	    
		// GaApp gets each lifecycle call before the superclass, here and in the other lifecycle
		// methods.
		app.onCreate(savedInstanceState);		
	    super.onCreate(savedInstanceState);
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState){
		app.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	}

	protected boolean _logOn=false; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( GaApp.debug ) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	    	// Only results that the billing helper does not claim reach GaApp and the superclass;
	    	// results it does claim end up in mPurchaseFinishedListener.
	    	app.onActivityResult(requestCode, resultCode, data);
	    	super.onActivityResult(requestCode, resultCode, data);
	    } else {
	        if ( GaApp.debug ) Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	@Override
	public void onStart() {
		app.onStart();
		super.onStart();
	}

	@Override
	public void onStop() {
		app.onStop();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		app.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		app.onResume();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		 // very important:
        if (mHelper != null) {
           // mHelper is static, so it is disposed and then nulled to keep later code from reaching
           // a helper whose service connection is gone.
           mHelper.dispose();
      }
      mHelper = null;
      
      if ( mChecker != null )
    	  mChecker.onDestroy();
		
		app.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back presses go only to GaApp; super is not called, so the default finish-on-back does
		// not happen here.
		app.onBackPressed();
	}

	/**
	 * Starts a Play purchase of product _pid. GaApp handles the request first; then _uri and
	 * _jData are stored on the validator class, and the purchase flow is launched with an empty
	 * developer payload. mHelper must already exist, which means onCreate must have run. _text and
	 * _tid only go to GaApp and the log.
	 */
	public static void onPgOpen(final String _pid, final String _text, final String _tid, final String _jData, final String _uri) {
		Log.d(TAG, "GaApp_Google_V3 onPgOpen");
		Log.d(TAG, "GaApp onPgOpen");
		
		app.onPgOpen(_pid, _text, _tid, _jData, _uri);

		GaApp.paidStep = 1;
		Log.d(TAG, "GaApp.paidStep = " + GaApp.paidStep);
		
		GaGoogleBillingValidator_V3.mURI = _uri;
		Log.d(TAG, "GaGoogleBillingValidator_V3.mURI = " + GaGoogleBillingValidator_V3.mURI);
		//mData매장에 따라 같은 값이나 다른 값이다. 꼭 확인해서 사용할것!!!
		GaGoogleBillingValidator_V3.mData = _jData;
		Log.d(TAG, "GaGoogleBillingValidator_V3.mData = " + GaGoogleBillingValidator_V3.mData);
		
		
		Log.d(TAG, "onPgOpen");
		Log.d(TAG, "_pid = " + _pid);
		Log.d(TAG, "_text = " + _text);
		Log.d(TAG, "_tid = " + _tid);
		Log.d(TAG, "_jData = " + _jData);
		Log.d(TAG, "_uri = " + _uri);
		
		String payload = "";
		
		Log.d(TAG, "launchPurchaseFlow");
		mHelper.launchPurchaseFlow(GaApp._myActivity, _pid, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public static void onPgClose() {
		
	}
	
	/**
	 * Both calls read the purchase state kept in GaApp, which the listeners update through
	 * setPaidResult.
	 */
	public static int updatePurchaseResult() {
		return app.updatePurchaseResult();
	}
	
	public static int getPurchaseResult() {
		return app.getPurchaseResult();
	}
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Runs after setup and after each purchase failure or consumption, and looks only at the
	   // first SKU from mHelper.getItemList. For example, with the item list [gem100], the owned
	   // gem100 purchase is consumed and PID becomes gem100, so the consume listener's SKU check
	   // matches. With an empty list, PID is cleared.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        if ( GaApp.debug ) {
	        	Log.d(TAG, "Query inventory finished.");
	        	Log.d(TAG, "result = " + result);
	        	Log.d(TAG, "inventory = " + inventory);
	        }
	
	        // Is it a failure?
	        if (result.isFailure()) {
	        	if ( GaApp.debug ) Log.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }
	        
	        // Consume the first listed item if it is still owned
	        ArrayList<String> skulist = mHelper.getItemList();
	        if ( skulist.size() != 0 ) {
		        Purchase tempPurchase = inventory.getPurchase( skulist.get(0).toString() );
		        
		        if ( GaApp.debug ) Log.d(TAG, "tempPurchase = " + tempPurchase);
		        
		        mHelper.consumeAsync(tempPurchase, mConsumeFinishedListener);
		        
		        GaApp.PID = skulist.get(0).toString();
	        } else {
	        	GaApp.PID = "";
	        }
	        	

	        if ( GaApp.debug ) {
		       Log.d(TAG, "Query inventory was successful.");
	        }
		
	        if ( GaApp.debug ) Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	    }
	};
	
	// Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is not reported as paid here; the paid result is decided after
        // consumption, in mConsumeFinishedListener. A failed purchase is reported as unpaid at
        // once.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        if ( GaApp.debug ) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase );
	
	        if (result.isFailure()) {
	        	if ( GaApp.debug ) Log.d(TAG, "Error purchasing: " + result);
	        	// Item already owned: query the inventory so it gets consumed
	        	if ( result.getResponse() == 7 ) {
	        		// The attempt is still reported as unpaid. The query lets the inventory
	        		// listener consume the owned item so that it can be bought again.
	        		mHelper.queryInventoryAsync( mGotInventoryListener );
	        	}
	        	app.setPaidResult( false );
	            return;
	        } else {
		        if ( GaApp.debug ) Log.i("SH", "onRequestPurchaseResponse() itemId: " + purchase.getSku() + "  _PID : " + GaApp.PID + "  result : " + result );
		        
		        updateTransactions();
		        
		        // A purchase whose SKU differs from GaApp.PID is neither consumed nor given a paid
		        // result here.
		        if ( GaApp.PID.equals( purchase.getSku() ) ) {
		        	if ( result.isFailure() ) { 
				     	app.setPaidResult( false );
				     } else {
				     	mHelper.consumeAsync( purchase, mConsumeFinishedListener );
				     }
		        }

		        if ( GaApp.debug ) Log.d(TAG, "Purchase successful.");
	        }
        }
    };
    
    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	// The paid result becomes true only when consumption succeeded, the SKU equals GaApp.PID
    	// and the validator accepts the JSON with its signature; every other path sets false. On
    	// every path, the inventory is queried again afterwards.
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
            if ( GaApp.debug ) Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if ( GaApp.debug ) Log.d(TAG, "GaApp.PID = " + GaApp.PID);
         
            if (result.isSuccess() ) {
            	if ( GaApp.debug ) Log.d(TAG, "Consumption successful. Provisioning.");
        		// 1. 선택한 구매 아이템이 무엇인지 GaApp.PID와 purhase.getSKU()를 비교해서 찾는다.
        		// 2. 받은 purchase에서 get을 써서 정보들을 빼낸다.
            	if ( GaApp.PID.equals( purchase.getSku() ) ) {
            		String signedData = purchase.getOriginalJson().toString();
	            	String signature = purchase.getSignature();
	            	
	            	try {
	    				URLEncoder.encode(signature, "UTF-8");
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
            		
            		if ( !validator.validate( signedData, signature ) ) {
            			if ( GaApp.debug ) Log.d(TAG, "Error purchasing. Authenticity verification failed.");
            			app.setPaidResult( false );
            		} else {
		                app.setPaidResult( true );
		            }
	            } else {
	            	app.setPaidResult( false );
	            }
            }
            else {
            	app.setPaidResult( false );
            }

			// This re-enters mGotInventoryListener, which consumes the first listed item again if
			// it is still owned.
			mHelper.queryInventoryAsync(mGotInventoryListener);
			
            if ( GaApp.debug ) Log.d(TAG, "End consumption flow.");
    	}
    };
	
	// Placeholder; set the application's own licensing salt here.
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0 };
	
    /**
     * Built in onCreate only when checkARM is set, which is why onDestroy checks it for null.
     */
    private LicenseChecker mChecker;
    
    /**
     * Asks the helper to restore earlier transactions, using a fresh nonce from SecurityB; the
     * setup listener calls it before the inventory query.
     */
    private void restoreTransactions() {
    	if ( GaApp.debug ) Log.d(TAG, "restoreTransactions");
    	long nonce = SecurityB.generateNonce();
    	mHelper.restoreTransations(getApplicationContext(), nonce);
    }
	
	/**
	 * Reads the helper's stored transactions and, in debug mode, logs the product id of each
	 * purchased one. It changes no state.
	 */
	private static void updateTransactions() {
    	if ( GaApp.debug ) Log.i(TAG, "updateTransactions()" + " -------------- ");
    	List<Transaction> transactions = mHelper.getTransactions(GaApp._myActivity);
    	for (Transaction t : transactions) {
    		if (t.purchaseState == Transaction.PurchaseState.PURCHASED) {
    			if ( GaApp.debug ) Log.i(TAG, "updateTransactions()" + " : " + t.productId );
    		}
    	}
    }
}
