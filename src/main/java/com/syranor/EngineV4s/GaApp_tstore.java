/*
 * Runs the game activity for the T store: lifecycle callbacks go to a shared GaApp instance, and
 * payments go through the store's IapPlugin. onCreate picks the plugin's development or release
 * mode from GaApp.debug, and onDestroy shuts the plugin down. The static onPgOpen passes the order
 * to GaApp, then calls requestPayment, which builds a parameter string from GaApp fields and sends
 * it. The response callback checks the result code and sends the transaction id and receipt to
 * GaReceiptConfirm. Failed responses set the paid result to false, and callers read it back
 * through updatePurchaseResult or getPurchaseResult.
 */
package com.syranor.EngineV4s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.syranor.EngineV4s.utils.GaReceiptConfirm;
import com.syranor.EngineV4s.utils.GaUtil;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.helper.ParamsBuilder;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GaApp_tstore extends Activity {
	
	/**
	 * Set in onCreate; the static onPgOpen calls requestPayment on this instance, so it must be
	 * set before any purchase.
	 */
	static GaApp_tstore activity;
	protected static GaApp app = new GaApp();
	private static String TAG = "GaApp_tstore";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    activity = this;
	    GaApp._myActivity = this;
	    // GaApp.mMarketType identifies the store variant to GaApp; the Google variant sets 6.
	    GaApp.mMarketType = 0;
	    
	    if ( GaApp.debug ) {
			mPlugin = IapPlugin.getPlugin(this, "development");
		} else {
			mPlugin = IapPlugin.getPlugin(this, "release");
		}
		
		app.onCreate(savedInstanceState);	
		super.onCreate(savedInstanceState);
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
		//플러그인 사용 종료

		mPlugin.exit();
		
		app.onDestroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		app.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		app.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		// Every activity result sets GaApp.bLock to true before GaApp sees it, whatever the
		// request code.
		GaApp.bLock = true;
		
		app.onActivityResult(request, result, data);
		
		super.onActivityResult(request, result, data);
	}
	
	public static void onPgOpen(final String _pid, final String _text, final String _tid, final String _jData, final String _uri) {
		app.onPgOpen(_pid, _text, _tid, _jData, _uri);
		
		Log.i(TAG, "onPgOpen");
		// The payment outcome reaches GaApp later, through the plugin callback in requestPayment.
		activity.requestPayment();
	}

	public static void onPgClose() {
	}
	
	public static int updatePurchaseResult() {
		return app.updatePurchaseResult();
	}
	
	public static int getPurchaseResult() {
		return app.getPurchaseResult();
	}
    
    private IapPlugin mPlugin;
    
    /**
     * Returns false when the plugin gives back no bundle, or a bundle without a non-empty req.id.
     * True only means the request was sent; the payment itself is reported in onResponse.
     */
    private boolean requestPayment() {
    	boolean success = true;
    	String parameter = makeRequest();
    	
    	if ( GaApp.debug ) Log.i(TAG, "requestPayment()" + " " + "parameter:" + parameter);
    	
    	//IapPlugin 플러그인의 결제를 요청합니다.
    	Bundle resBundle = mPlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				// A missing or empty response, an unparsable body, or a result code other than
				// "0000" each shows a toast and sets the paid result to false. Only "0000" goes on
				// to receipt confirmation.
				if (response != null && response.getContentLength() > 0) {
    				Response resp = ConverterFactory.getConverter().fromJson(response.getContentToString());
    				if (resp == null) {
    					String strOut = "결과가 없습니다.";
            			GaUtil.ShowToast(getApplicationContext(), strOut);
            			app.setPaidResult( false );
    					return;
    				}
    				
    				StringBuffer sb = new StringBuffer("onResponse() \n");
                    sb.append("From:" + response.getContentToString()).append("\n").append("To:" + resp.toString());
                    if ( GaApp.debug ) Log.i(TAG, sb.toString());
					
					// 응답 코드 오류
                    if (!resp.result.code.equals("0000")) {
                    	String strOut = "결제 중 오류가 발생했습니다. " + resp.result.code;
                		GaUtil.ShowToast(getApplicationContext(), strOut);
                		app.setPaidResult( false );
                        return;
                    }
                    
                    //구매 완료 컨펌.

					JSONObject jData = new JSONObject();
					// If a JSONException occurs, only its trace is printed, and the partly filled
					// object is still sent.
					try {
						jData.put("appid", GaApp.AID);
						jData.put("txid", resp.result.txid);
						jData.put("signdata", resp.result.receipt);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// 영수증 검증 요청
					GaReceiptConfirm receiptConfirm = new GaReceiptConfirm(app);
					// GaReceiptConfirm receives the shared app and runs with GaApp.URI, GaApp.DATA
					// and this JSON body; this callback sets no paid result on this path.
					receiptConfirm.execute(GaApp.URI, GaApp.DATA, jData.toString());
    			} else {
    				String strOut = "전송 데이터가 없습니다.";
        			GaUtil.ShowToast(getApplicationContext(), strOut);
        			app.setPaidResult( false );
    			}
			}

			@Override
			public void onError(String reqId, String errCode, String errMsg) {
				// Plugin errors are only logged, and no paid result is set here.
				if ( GaApp.debug ) Log.i(TAG, "onError()" + " " + "reqid:" + reqId + ", errcode:" + errCode + ", errmsg:" + errMsg);
			}
		});
    	
		//정상 요청확인 함수
		if (null == resBundle) {
			success = false;
			if ( GaApp.debug ) Log.i(TAG, "request failure");
		} else {
			String mRequestId = resBundle.getString("req.id");
			if (null == mRequestId || mRequestId.length() == 0) {
				success = false;
				if ( GaApp.debug ) Log.i(TAG, "request failure" + " " + "mRequestId: " + mRequestId);
			}
		}

    	return success;
    }
    
    /**
     * Builds the request from GaApp fields and leaves out each null or empty value; for example,
     * an empty TID means the tid key is omitted. GaApp.URI is sent under the key bpinfo.
     */
    private String makeRequest() {
    	ParamsBuilder tpb = new ParamsBuilder(); 
		
		String value = "";
		// 이 함수에서 사용되는 파라미터는 TStore에서 지정한 값이므로 변경 없이 그대로 사용하도록 하자.
		// 앱 아이디.
		value = GaApp.AID;
		if (!TextUtils.isEmpty(value)) tpb.put("appid", value);
		// 상품 ID.
		value = GaApp.PID;
		if (!TextUtils.isEmpty(value)) tpb.put("product_id", value);
		// 상품 명.
		value = GaApp.DESC;
		if (!TextUtils.isEmpty(value)) tpb.put("product_name", value);
		
		value = GaApp.TID;
		if (!TextUtils.isEmpty(value)) tpb.put("tid", value);
		
		value = GaApp.URI;
		if (!TextUtils.isEmpty(value)) tpb.put("bpinfo", value);
		
		return tpb.build();
    }
}
