/*
 * Runs HTTP exchanges for a caller that polls by integer ID. openHTTP or downloadHTTP stores a
 * GaHTTP record in the shared _mHTTPRequestList under an ID from genID. For a POST, the caller
 * then adds form fields, starts the request with requestHTTP or requestSyncHTTP, polls updateHTTP,
 * reads the result with getHTTP and removes the record with closeHTTP. POSTs go through a Volley
 * queue, and downloads run in an AsyncTask that streams to a file resolved by GetDownloadFile,
 * with an optional MD5 check. Background work reports back only through the record's fields, and
 * m_done is written after the result fields. httpProtocol is a separate blocking form POST over
 * HttpURLConnection.
 */
package com.syranor.EngineV4s.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.syranor.EngineV4s.GaApp;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class GaHTTP {

	private static String TAG = "GaHTTP";
	/**
	 * Last ID handed out; shared by every request kind.
	 */
	private static int m_genID = 0;
	/**
	 * Created on the first openHTTP and reused for every later POST.
	 */
	private static RequestQueue requestQueue = null;

	/**
	 * Records stay here until closeHTTP removes them, so getHTTP can be called repeatedly after
	 * completion.
	 */
	public static SparseArray<GaHTTP> _mHTTPRequestList = new SparseArray<GaHTTP>();

	/**
	 * IDs run from 1 to 1000000000 and then wrap. At 999999999 the call returns 1000000000, and
	 * the next call resets to 0 and returns 1, so 0 is never issued and updateHTTP can use it for
	 * an unknown ID.
	 */
	public static int genID() {
		if( m_genID > 999999999 ) {
			m_genID = 0;
		}
		return ++m_genID;
	}

	/**
	 * Blocking POST on the calling thread. The timeout is in milliseconds and applies to both
	 * connect and read. Returns the body bytes, or the bytes of "FALSE" if the URL is malformed
	 * or an IOException stops the exchange.
	 */
	public static byte[] httpProtocol(String url, byte[] param, int timeout) {
		// The parameter bytes are decoded with the platform default charset, then sent as UTF-8 by
		// the writer below.
		String str_param = new String(param);
		String str_return = "FALSE";

		URL url_c = null;
		try {
			url_c = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return str_return.getBytes();
		}

		HttpURLConnection httpConnection = null;
		try {
			httpConnection = (HttpURLConnection)url_c.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			httpConnection.setConnectTimeout(timeout);
			httpConnection.setReadTimeout(timeout);

			httpConnection.setDefaultUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			OutputStreamWriter outStream = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
			PrintWriter writer = new PrintWriter(outStream);

			// Every '+' in the payload is sent as '!', and the reply gets the reverse swap after
			// reading. For example, the payload "a+b" goes out as
			// "data=a!b&encoding_type=1&security_type=1".
			str_param = "data=" + str_param.replace('+', '!');		// <<-- +를 !로 변경 -->>
			str_param += "&encoding_type=1&security_type=1";

			writer.write(str_param);
			writer.flush();

			InputStreamReader inputStreamReader = new InputStreamReader(httpConnection.getInputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);

			StringBuilder builder = new StringBuilder();
			// readLine drops line terminators, so a multi-line reply is joined with nothing
			// between lines; "ab\ncd" becomes "abcd".
			for (;;) {
				String str = reader.readLine();
				if (str == null) {
					break;
				}
				builder.append(str);
			}

			// Assigned only after the whole body is read, so an IOException anywhere above leaves
			// the result as "FALSE".
			str_return = builder.toString();
			str_return = str_return.replace('!', '+');				// <<-- !를 +로 변경해서 다시 넘겨줌 -->>
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			httpConnection.disconnect();
		}

		return str_return.getBytes();
	}

	/**
	 * Only creates and registers the record; nothing is sent until requestHTTP is called with the
	 * returned ID.
	 */
	public static int openHTTP(String url, int timeout) {

		// Instantiate the RequestQueue.
		if( requestQueue == null )
			requestQueue = Volley.newRequestQueue(GaApp._myActivity);

		GaHTTP requestInfo = new GaHTTP();
		requestInfo.m_started = false;
		requestInfo.m_done = false;
		requestInfo.m_response = "";
		requestInfo.m_url = url;
		requestInfo.m_timeout = timeout;
		// Filled by addPostDataHTTP and handed to Volley through getParams.
		requestInfo.m_params = new HashMap<String,String>();

        int requestID = genID();
        _mHTTPRequestList.put(requestID, requestInfo);

        return requestID;
	}

	/**
	 * The value is decoded with the default charset, a repeated key replaces the earlier value,
	 * and unknown IDs are ignored.
	 */
	public static void addPostDataHTTP(int requestID, String key, byte[] value ) {
        GaHTTP requestInfo = _mHTTPRequestList.get(requestID);
        if( requestInfo != null ) {
        	requestInfo.m_params.put(key, new String(value) );
        }
	}

    /**
     * Returns null when data is null or the charset name is not supported.
     */
    public static String getResponseString(byte[] data, String defaultCharset) {
        if(data != null) {
            try {
                return new String(data, defaultCharset);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encoding response into string failed", e);
            }
        }

        return null;
    }

	/**
	 * The lookup and queueing happen later on the UI thread, not within this call. A record that a
	 * download task has marked started is skipped.
	 */
	public static void requestHTTP(final int requestID) {
		GaApp._myActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final GaHTTP _requestInfo = _mHTTPRequestList.get(requestID);
				if( _requestInfo == null || _requestInfo.m_started ) return;
				// Request a string response from the provided URL.
		        StringRequest myReq = new StringRequest(Request.Method.POST, _requestInfo.m_url, new Response.Listener<String>() {

					@Override
					public void onResponse(String body) {
                        // An empty or null body counts as a failure, with an empty response.
                        if( body == null || body.equals("") )
                        {
                            Log.e(TAG, "onResponse : -1");
                            _requestInfo.m_failed = true;
                            _requestInfo.m_response = "";
                            _requestInfo.m_done = true;
                        }
                        else
                        {
                            _requestInfo.m_failed = false;
                            _requestInfo.m_response = body;
                            _requestInfo.m_done = true;
                        }
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						_requestInfo.m_failed = true;
						// The error text is stored, but getHTTP returns null for any failed
						// record.
						_requestInfo.m_response = err.getMessage();
						_requestInfo.m_done = true;
					}
				})
				{

					@Override
					protected Map<String, String> getParams() {

						// Volley reads the map when it builds the request body, so it sends
						// whatever fields have been added by then.
						return _requestInfo.m_params;
					}
				};
		        // A timeout of zero or less keeps Volley's default policy. A positive value is the
		        // initial timeout in milliseconds, with the default retry count and backoff.
		        if( _requestInfo.m_timeout > 0 ) myReq.setRetryPolicy(new DefaultRetryPolicy(_requestInfo.m_timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		        // Add the request to the RequestQueue.
				requestQueue.add(myReq);
			}
		});
	}

	/**
	 * Blocks the calling thread, checking every 100 ms. Volley delivers its callbacks on the main
	 * thread, so waiting here while on that thread lets no response arrive before the budget runs
	 * out.
	 */
	public static void requestSyncHTTP(final int requestID) {
        final GaHTTP _requestInfo = _mHTTPRequestList.get(requestID);
        if( _requestInfo == null ) return;
    	requestHTTP(requestID);

    	int time_out = _requestInfo.m_timeout;
		// A timeout of 0 means a 10 s wait. A negative timeout skips the wait entirely.
		if( time_out == 0 ) time_out = 10000; 
    	while( _requestInfo.m_done == false && time_out > 0 ) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			time_out -= 100;
    	}
		// The budget only goes below zero when it is not a multiple of 100; for example, 250 ms
		// ends at -50 after three sleeps and logs.
		if( time_out < 0 ) {
			Log.e(TAG, "requestSyncHTTP - time out !!");
		}
	}

	/**
	 * Returns 0 for an unknown or closed ID, 1 while running and 2 once finished, whether it
	 * succeeded or failed.
	 */
	public static int updateHTTP(int requestID) {
        GaHTTP requestInfo = _mHTTPRequestList.get(requestID);
        if( requestInfo == null ) return 0;
        return requestInfo.m_done == false ? 1 : 2;
	}

	/**
	 * Hashes the default-charset bytes of str into 32 lowercase hex digits; returns null only if
	 * MD5 is unavailable.
	 */
	public static String getMD5(String str) {
        MessageDigest md = null;
        String MD5 = null;
        try{
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for(int i = 0 ; i < byteData.length ; i++){
            	// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
            	// 0x0a becomes "10a" and then "0a".
            	sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
            }
 
            MD5 = sb.toString();

        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return MD5;
	}

	public static String getMD5(byte[] data) {
        MessageDigest md = null;
        String MD5 = null;
        try{
            md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for(int i = 0 ; i < byteData.length ; i++){
            	sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
            }
 
            MD5 = sb.toString();

        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return MD5;
	
	}
	/**
	 * Returns null for unknown, unfinished or failed records. A download returns the saved file's
	 * bytes, read once and cached; a POST returns the default-charset bytes of its response
	 * string.
	 */
	public static byte[] getHTTP(int requestID) {
        GaHTTP requestInfo = _mHTTPRequestList.get(requestID);
        if( requestInfo == null || requestInfo.m_done == false || requestInfo.m_failed ) return null;

        byte[] ret= null;	
        if( requestInfo.m_download != null ) {
            if( requestInfo.m_responseBin != null ) {
            	ret = requestInfo.m_responseBin;
            } else {
                File file = GetDownloadFile(requestInfo.m_savePath);
                if( file != null ) {
                    // The length is cast to int and filled with a single read call.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        // Cached, so later calls return these bytes without reopening the file.
                        requestInfo.m_responseBin = bytes;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If reading failed, the cache is still null and null is returned.
                ret = requestInfo.m_responseBin;
            }
        }else{
        	if(requestInfo.m_responseBin != null ){
        		ret = requestInfo.m_responseBin;
        	}else if(requestInfo.m_response != null ){
        		ret = requestInfo.m_response.getBytes();
        	}
        }

        return ret;
	}

    /**
     * Same hex form as getMD5; the download check compares it with equalsIgnoreCase.
     */
    private static String toHexString(byte[] byteData) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0 ; i < byteData.length ; i++){
            sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * savePath must contain '/', or the first substring throws. Its directory part is resolved
     * against a base directory, and the name after the last separator is appended. Example: the
     * GaUtil.strCacheKeyword prefix followed by "img/a.png" gives directory "img". That maps to
     * the external cache when GaUtil.getFreeSpaceExternal is positive, or the internal cache
     * otherwise, giving <cache>/img/a.png. Paths without that prefix go under the files directory.
     */
    private static File GetDownloadFile(String savePath) {
        String dir = savePath;
        dir = dir.substring(0, dir.lastIndexOf("/"));
        if( dir.startsWith( GaUtil.strCacheKeyword ) ){
            dir = dir.substring( GaUtil.strCacheKeyword.length() );
            if( GaUtil.getFreeSpaceExternal() > 0 ) {
                dir = GaApp._myActivity.getExternalCacheDir() + File.separator + dir;
            } else{
                dir = GaApp._myActivity.getCacheDir() + File.separator + dir;
            }
        } else {
            dir = GaApp._myActivity.getFilesDir() + File.separator + dir;
        }
        String fileFullPath = dir + savePath.substring( savePath.lastIndexOf(File.separator) );
        Log.i(TAG, "http download fullpath - " + fileFullPath);

        File file = null;
        try {
            file = new File(fileFullPath);
            // Missing parent directories and an empty file are created up front. A creation
            // failure is only printed, and the File is returned anyway.
            if (file != null && !file.exists()) {
                try {
                    if( file.getParentFile().exists() == false ) file.getParentFile().mkdirs();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "GetDownloadFile failed !! - " + savePath);
            e.printStackTrace();
        }
        return file;
    }

	/**
	 * Removes the entry. Returns 1 for a plain request or m_result for a download, which is 1 on
	 * success and -2 on failure. A failed plain request returns 0 and stays in the list.
	 */
	public static int closeHTTP(int requestID) {
        GaHTTP requestInfo = _mHTTPRequestList.get(requestID);
        // Unknown IDs also return 0.
        if( requestInfo == null || (requestInfo.m_failed && requestInfo.m_download == null) ) return 0;

		int ret = 1;
        _mHTTPRequestList.remove(requestID);
        // If a download is closed before its task looks up the record, the task finds nothing and
        // returns without writing.
        if( requestInfo.m_download != null )
        	ret = requestInfo.m_result;
        else
        	ret = 1;

        return ret;
	}

	/**
	 * Starts at once, with no requestHTTP call needed. A null or empty md5 skips the checksum.
	 */
	public static int downloadHTTP(String url, String savePath, String md5, int timeout) {

        GaHTTP requestInfo = new GaHTTP();
        requestInfo.m_started = false;
        requestInfo.m_done = false;
        requestInfo.m_failed = false;
        requestInfo.m_response = "";
        requestInfo.m_url = url;
        requestInfo.m_timeout = timeout;
        requestInfo.m_savePath = savePath;
        requestInfo.m_md5 = md5;
        requestInfo.m_download = new DownloadFileAsync();

        int requestID = genID();
        _mHTTPRequestList.put(requestID, requestInfo);

        // The ID is passed as a String because the task's parameter type is String.
        requestInfo.m_download.execute(String.valueOf(requestID));

        return requestID;
	}

    /**
     * Streams the record's URL into its save file in 1 KB chunks, hashing as it goes when an MD5
     * is expected. It sets m_result to 1 on success or -2 on failure, then sets m_done.
     */
    static class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected String doInBackground(String... msg) {
        	int requestID = Integer.parseInt(msg[0]);
        	GaHTTP requestInfo = _mHTTPRequestList.get(requestID);
        	// The record was already removed, so there is nothing to report to.
        	if( requestInfo == null ) return "";
        	requestInfo.m_started = true;
        	// m_result stays 0 until the task finishes.
        	requestInfo.m_result = 0;

            try {
                URL url = new URL(requestInfo.m_url);
                // The content length is -1 when unknown. The timeout bounds the connect and each read.
                URLConnection conexion = url.openConnection();
                conexion.setConnectTimeout(requestInfo.m_timeout);
                conexion.setReadTimeout(requestInfo.m_timeout);
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                File file = GetDownloadFile(requestInfo.m_savePath);
                FileOutputStream output = null;
                if( file == null ) {
                }
                else
                {
                    output = new FileOutputStream(file);
                    if( output != null ) {
                        byte data[] = new byte[1024];
                        long total = 0;

                        MessageDigest digest = null;
                        if( requestInfo.m_md5 != null && requestInfo.m_md5.length() > 0 ) {
                            digest = MessageDigest.getInstance("MD5");
                        }

                        InputStream input = new BufferedInputStream(conexion.getInputStream());

                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // The percentage is published but ignored by onProgressUpdate; 512 of
                            // 2048 bytes gives 25. An unknown length of -1 makes the value
                            // negative.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            output.write(data, 0, count);
                            if( digest != null ) digest.update(data, 0, count);
                        }
                        input.close();
                        output.flush();
                        output.close();
                        // On a mismatch the file is deleted and the download is marked failed with
                        // -2.
                        if( digest != null && !requestInfo.m_md5.equalsIgnoreCase(toHexString(digest.digest())) ) {
                            file.delete();
                            requestInfo.m_result = -2;
                            requestInfo.m_failed = true;
                            Log.e(TAG, "DownloadFileAsync md5 mismatch !! - " + requestInfo.m_savePath + " from : " + requestInfo.m_url);
                        } else {
                            requestInfo.m_result = 1;
                        }
                    }
                }

                if( file == null || output == null ) {
                    requestInfo.m_result = -2;
                    requestInfo.m_failed = true;
                }
            } catch (Exception e) {
            	requestInfo.m_result = -2;
                requestInfo.m_failed = true;
            	Log.e(TAG, "DownloadFileAsync failed !! - " + requestInfo.m_savePath + " from : " + requestInfo.m_url);
                e.printStackTrace();
            }

            // Written after m_result and m_failed; since m_done is volatile, a poller that sees it
            // true also sees the final values.
            requestInfo.m_done = true;
            return null;
        }
 
        @Override
        protected void onProgressUpdate(String... progress) {
        }
 
        @Override
        protected void onPostExecute(String unused) { }
    }

	public String m_url;
	public int m_timeout;
	/**
	 * Form fields for POST records; stays null for downloads.
	 */
	public HashMap<String,String> m_params = null;

	/**
	 * Non-null marks a download record, which changes how getHTTP and closeHTTP treat it.
	 */
	public DownloadFileAsync m_download = null;
	public boolean m_started = false;
	/**
	 * Volatile because it is written on the UI or task thread and polled from the caller's thread.
	 */
	public volatile boolean m_done = false;
	public boolean m_failed = false;
	public String m_response = "";
	/**
	 * Cached download bytes filled by getHTTP.
	 */
	public byte[] m_responseBin = null;
	public String m_savePath = "";
	public String m_md5 = "";
	/**
	 * Download outcome: 0 pending, 1 success, -2 failure.
	 */
	public int m_result = 0;

}
