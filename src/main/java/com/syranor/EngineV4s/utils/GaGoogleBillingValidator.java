/*
 * Implements ISignatureValidator by asking a remote server to check a purchase. validate posts to
 * mURI the signed data, its signature, the static mData, the package name, and a JSON map from
 * each purchase time to a formatted local date. A purchase counts as valid only when the server
 * answers HTTP 200 with a JSON body whose err field is 0. Any other status, a nonzero err, or a
 * caught state, protocol, I/O or JSON exception yields false. mURI and mData are static and read
 * on each call, so they must be set before validate runs.
 */
package com.syranor.EngineV4s.utils;

import android.util.Log;

import com.syranor.EngineV4s.GaApp;
import com.syranor.androidbilling.util.ISignatureValidator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;


import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * google 결제 서버 검증을 위한 클래스
 */
public class GaGoogleBillingValidator implements ISignatureValidator {
	
	public static final String TAG = "GaGoogleBillingValidator";
	public static String mURI = "";	
	public static String mData = null;
	
	/**
	 * Turns a millisecond timestamp string into a yyyy-MM-dd HH:mm:ss string in the default time
	 * zone and locale; text that does not parse as a long yields an empty string.
	 */
	private static String getDateTime(String timeStampStr)
	{
		String date = "";
	    try{
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		    Date netDate = (new Date(Long.parseLong(timeStampStr)));
		    date = sdf.format(netDate);
	    }catch(Exception e){}
	    return date;
	}
	
	@Override
	public boolean validate(String signedData, String signature) {		
		// Without an activity there is no package name to send, so validation fails before any
		// request.
		if( GaApp._myActivity == null ){
			if( GaApp.debug ) Log.e(TAG, "activity is null" );
			return false;
		}
				
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(mURI);

	    try {
	        // Add your data
	        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
	        nameValuePairs.add(new BasicNameValuePair("data", mData));
	        nameValuePairs.add(new BasicNameValuePair("signed_data", signedData));
	        nameValuePairs.add(new BasicNameValuePair("signature", signature));
	        nameValuePairs.add(new BasicNameValuePair("package", GaApp._myActivity.getPackageName()));
	        if( GaApp.debug )
	        {
	        	Log.e( TAG, "mData : " + mData );
	        	Log.e( TAG, "signedData : " + signedData );
	        	Log.e( TAG, "signature : " + signature );
	        }	        
	        	        
			// pos is both the search start and the first-entry marker: it stays 0 until an entry
			// is written, so only later entries get a leading comma.
			int pos = 0;
		   	String date_time = "{";
			int current;
	        
			// "purchaseTime": 뒤의 값을 찾아 {"timestamp":"date"} 목록 작성
			while( (current = signedData.indexOf("purchaseTime", pos)) >= 0 ){
				// Skips the 12 letters of purchaseTime plus the closing quote and colon. In
				// "purchaseTime":1234, the value then runs from here to the next comma, giving
				// "1234".
				current = current+14;
				int end = signedData.indexOf(",", current);
				// A purchaseTime with no comma after it, such as a last field before a closing
				// brace, ends the scan and is left out of the map.
				if( end < 0 ) break;
				String purchaseTime = signedData.substring(current, end);
				String dateTime = getDateTime(purchaseTime);				
				if( pos > 0 )
					date_time+=",";
				// Each entry maps the raw value to its formatted date, as in {"1234":"<date>"}; a
				// value that is not a number maps to an empty string.
				date_time += "\""+purchaseTime+"\":\""+dateTime+"\"";
				
				pos = end;
			}
			
			date_time += "}";
	        		
			nameValuePairs.add(new BasicNameValuePair("date_time", date_time));
			
			if( GaApp.debug )
			{
				Log.e( TAG, "timeDateList : " + date_time );
			}	
			
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        
	        HttpResponse response = httpclient.execute(httppost);
	        // Any status other than 200 counts as a failed check, and the body is not read.
	        if( response.getStatusLine().getStatusCode() != 200 ){
	        	if( GaApp.debug ) Log.e(TAG, "IAB verify server error:" + response.getStatusLine().getStatusCode() );	        				
				return false;
	        }
        
	        String RESPONSE = GaUtil.convertStreamToString(response.getEntity().getContent());
	        if( GaApp.debug ) Log.e(TAG, "RESPONSE : " + RESPONSE );
	        
	        JSONObject res   = new JSONObject(RESPONSE);
	        // The body must be a JSON object with an integer err; a missing err or msg throws
	        // JSONException, which also returns false.
	        if( res.getInt("err") != 0 )
	        {
	        	Log.e(TAG, "iab varify server response - err : " + res.getInt("err") + "  msg : " + res.getString("msg") );
	        	return false;
	        }	        
	    } catch (IllegalStateException e) { 
	    	if( GaApp.debug ) Log.e(TAG, e.getMessage() );
	    	return false;
	    } catch (ClientProtocolException e) { 
	    	if( GaApp.debug ) Log.e(TAG, e.getMessage() );
	    	return false;
	    } catch (IOException e) { 
	    	if( GaApp.debug ) Log.e(TAG, e.getMessage() );
	    	return false;
	    } catch (JSONException e) {
	    	if( GaApp.debug ) Log.e(TAG, e.getMessage() );
	    	return false;
	    }
	    
	    if( GaApp.debug ) Log.e(TAG, "OK" );
	    return true;
	}
}
