/*
 * Static wrapper around the Facebook SDK's active session for the game engine. init reopens a
 * session without login UI and login opens one with UI. Both send state changes to one shared
 * callback, which fetches the current user and the friend list asynchronously into static fields
 * once the session is open. The getters read those fields and return empty strings or zero until
 * the fetches complete. Dialogs and uploads are handed to Runnables posted to the activity's UI
 * thread, and request IDs from an incoming intent URI are looked up through Graph requests.
 */
package com.syranor.EngineV4s.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.syranor.EngineV4s.GaApp;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

    private static final String TAG = "FacebookManager";

    private static GraphUser user_ = null;
    /**
     * Replaced as a whole by each successful friends request; the index-based getters and the
     * pages follow the order of that response.
     */
    private static List<GraphUser> friends_ = null;
    /**
     * Set only when the callback sees CLOSED_LOGIN_FAILED; reset by login and by logout.
     */
    private static boolean loginFailed_ = false;
    private static String strAppName_;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
    
    /**
     * Page size shared by getFriendPageCount and getFriendPage.
     */
    private static final int MAX_FRIEND_PAGE_USER = 30;
    
    /**
     * Captured in onCreate from the intent URI and read later by requestData.
     */
    private static Uri incomingUri_ = null;
    
    public static boolean init() {
        boolean opened = false;
    	// The app's label resource gives the display name later used as the title of the feed and
    	// request dialogs.
    	int res = GaApp._myActivity.getApplicationInfo().labelRes;
    	strAppName_ = GaApp._myActivity.getString(res);
    	// With allowLoginUI false no login screen appears, so only a session that can open without
    	// the user's input is opened here.
    	Session session = Session.openActiveSession(GaApp._myActivity, false, SessionLoginCallback);
    	
    	Log.i(TAG, "===============================================");
    	Log.i(TAG, strAppName_);
    	if(session != null) {
    		Log.i(TAG, String.format("FacebookManager::init : %b", session.isOpened()));
    		Log.i(TAG, "===============================================");
    		opened = session.isOpened();
    	}
    	else {
    		Log.i(TAG,String.format("FacebookManager::init : false"));
    	}
    	
    	// Reflects only the state at return; the user and friend fetches started by the callback
    	// may still be pending.
    	return opened;
    }

    public static void login() {
		Log.i(TAG, "login....");
		Session session = Session.getActiveSession();
        if(session != null) {
        	Log.i(TAG, String.format("Login : opened : %b, closed : %b, session %b ", session.isOpened(), session.isClosed(), session != null));
        }
        else {
        	Log.i(TAG, "login - session == null");
        }
        
        // Cleared before the new attempt, so isLoginFailed reports only the outcome of this
        // attempt.
        loginFailed_ = false;
        
        if(session != null) {
            Log.i(TAG, " Login : state " + session.getState().toString() );
        }
		// Shows login UI when needed. The outcome arrives in SessionLoginCallback, which depends
		// on onActivityResult forwarding the login activity's result.
		Session.openActiveSession(GaApp._myActivity, true, SessionLoginCallback);
    }

    public static void logout() {
    	Session session = Session.getActiveSession();
        if (session != null) {

            // Only a session that is not yet closed is closed and has its token cleared; a second
            // logout changes nothing.
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            	user_ = null;
            	loginFailed_ = false;
				Log.i(TAG, "Logout...");
            }

        }
    }

    public static String getAccessToken() {
    	Session session = Session.getActiveSession();
        // Returns an empty string rather than null when no session is open.
        return session != null && session.isOpened() ? session.getAccessToken() : "";
    }
    public static String getUserId() {
    	Session session = Session.getActiveSession();
        return session != null && session.isOpened() && user_ != null ? user_.getId() : "";
    }
    
    public static String getUserName() {
    	Session session = Session.getActiveSession();
        return session != null && session.isOpened() && user_ != null ? user_.getName() : "";
    }
    
    public static int getFriendCount() {
    	return friends_!=null ? friends_.size() : 0;
    }
	public static String getFriendId(int nIdx) {
		String id;
		// No friend list yet, or an index at or past the end, yields an empty string.
		if(friends_!=null && nIdx < friends_.size()) {
			GraphUser user = friends_.get(nIdx);
			id = user.getId();
		}
		else
			id = "";
		
		return id;
	}
    public static String getFriendName(int nIdx) {
		String name;
		if(friends_!=null && nIdx < friends_.size()) {
			GraphUser user = friends_.get(nIdx);
			name = user.getName();
		}
		else
			name = "";
		
		return name;
    }
    public static boolean isOpened() {
    	Session session = Session.getActiveSession();
    	return session != null ? session.isOpened() : false;
    }
    public static boolean isLoginFailed() {
    	return loginFailed_;
    }
    public static int getFriendPageCount() {
    	int pageCnt = 0;
    	if(friends_!=null) {
    		// Ceiling division: 65 friends give 65 / 30 = 2 full pages, plus 1 for the remainder
    		// of 5, so 3 pages.
    		pageCnt = friends_.size() / MAX_FRIEND_PAGE_USER;
    		if(friends_.size() % MAX_FRIEND_PAGE_USER > 0) pageCnt++;
    	}
    	return pageCnt;
    }
    /**
     * Page n covers indexes n*30 to n*30+29. With 65 friends, page 2 holds only indexes 60 to 64.
     * Each friend appends "id,name,", so a non-empty result ends with a comma.
     */
    public static String getFriendPage(int nPageIdx) {
		String sResult = new String();
		if(friends_!=null) {
			for (int i=nPageIdx*MAX_FRIEND_PAGE_USER ; i<(nPageIdx+1)*MAX_FRIEND_PAGE_USER ; i++) {
				if(i < friends_.size()) {
					GraphUser user = friends_.get(i);
					sResult += user.getId() + ",";
					sResult += user.getName() + ",";
				}
			}
		}
		return sResult;
    }
    
    public static void feedMeWithCapture(String msg) {
		// Asks the engine to save the frame buffer; the listener then gets the bitmap and uploads
		// it with msg as its message.
		GaUtil.QuerySaveFrameBuffer("capture_temp");
		GaUtil.setSaveFrameListener(new FacebookSaveFrameListener(msg));
    }

    public static void writeFriendFeed(String friendId) {
		FacebookFriendFeed feedMsg = new FacebookFriendFeed(friendId);
		// Only the title is set, so caption, description and link reach the dialog as null.
		feedMsg.setTitleName(strAppName_);
		// The dialog is built and shown inside the Runnable, so it is posted to the UI thread.
		GaApp._myActivity.runOnUiThread(feedMsg);
    }
    public static void requestFriend(String friendId, String msg) {
		FacebookRequestMsg reqMsg = new FacebookRequestMsg(friendId, msg);
		reqMsg.setTitle(strAppName_);
		
		GaApp._myActivity.runOnUiThread(reqMsg);
    }
    
    /**
     * Shared by init and login. On CLOSED_LOGIN_FAILED it records the failure and clears the
     * token, and on CLOSED it closes the session.
     */
    private static final Session.StatusCallback SessionLoginCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			String err = "not thing!!";
			if(exception != null && exception.getMessage() != null) {
				// The exception message is shown to the user as a long toast and also logged.
				Toast.makeText(GaApp._myActivity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
				err = exception.getMessage();
			}
			Log.i(TAG, "==========================================");
			Log.i(TAG, "SessionLoginCallback : " + state.toString() + ", error : " + err);
			if (session == null || state != SessionState.OPENED) {
				if(SessionState.CLOSED_LOGIN_FAILED == state) {
					loginFailed_ = true;
					session.closeAndClearTokenInformation();
					Log.i(TAG, "Facebook Login failed..");
				}
				else if(SessionState.CLOSED == state) {
					session.close();
				}
		    }
			
			// Each callback with an open session starts new me and friends requests, so every such
			// state change fetches both again.
			if (session.isOpened()) {
				Log.i(TAG, "Facebook Login completed..");
				
				Log.i(TAG, "call session.isOpened() : true");
				List<String> ps = session.getPermissions();
				for(int i=0 ; i<ps.size() ; i++) {
					String s = ps.get(i);
					Log.i(TAG, " permision : " + s);
				}
				
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user leaves user_ as it was.
						if (user != null) {
							user_ = user;
							
							if(GaApp.debug) {
								Log.i(TAG, "==========================================");
								Log.i(TAG, "user : name " + user.getName() );
								Log.i(TAG, "user : Id " + user.getId() );
								Log.i(TAG, "==========================================");
							}
						}

					}
					
				});
				
				Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						// A null list keeps the previous friends_.
						if(users != null) {
					        friends_ = users;
						}
					}
				});
			}
			Log.i(TAG, "==========================================");
		}
    };

    public static void onCreate(Bundle saveInstance) {
    	Log.i(TAG,"onCreate");
        // Stored so requestData can handle the URI later, separately from activity creation.
        if(GaApp.mIntentUri != null) {
        	incomingUri_ = GaApp.mIntentUri;
        }
    }

	public static void requestData() {
		if( incomingUri_ != null ){
	    	Log.i(TAG, "onCreate : " + incomingUri_.toString());
			String requestIdParam = incomingUri_.getQueryParameter("request_ids");
			if( requestIdParam != null )
			{
				// The request_ids parameter is comma-separated, so "12,34" starts two separate
				// lookups.
				String  array[] = requestIdParam.split(",");
				
				for( int i = 0; i < array.length; i++ )
				{
					String requestId = array[i];
					// Each lookup is its own asynchronous batch, so the toasts may appear in any
					// order.
					getRequestData(requestId);
					Log.i(TAG, "Request id: " + requestId);
				}
			}
		}
		else
			Log.i(TAG, "intentUri == null");
	}
    
    private static void deleteRequest(String inRequestId) {
    	Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.DELETE, 
        	new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
	    			FacebookRequestError err = response.getError();
	    			if(err != null) {
		    			String str = err.getErrorMessage();
		    			Log.i(TAG, "deleteRequest : " + str );
	    			}
					Toast.makeText(GaApp._myActivity.getApplicationContext(), "Request deleted", Toast.LENGTH_SHORT).show();
				}


        	});
    	
		Request.executeBatchAsync(request);
    }
    
    /**
     * Issues a GET on the request ID as a Graph path with the active session. The callback decides
     * the text as described below and always ends in a long toast.
     */
    private static void getRequestData(String inRequestId) {
    	Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.GET, 
        	new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
	    	        GraphObject go  = response.getGraphObject();
	    	        FacebookRequestError err = response.getError();

	    	        String message = (err != null) ? "Error getting request info" : "Incoming request";
    	            // The toast says "Incoming request" when there is neither a graph object nor an
    	            // error, and the error text when the lookup failed. When "data"
    	            // is present, it shows the error text unless parsing and every field lookup
    	            // succeed. A JSON error is swallowed and keeps that error text.
    	            if(go != null) {
    	            	//Prepare object to read json
    	                JSONObject jsono = null;
    	                
    	                if(go.getProperty("data") != null) {
    	                    message = "Error getting request info";
    	                    	                    
    	                    try {
    	                        //get data and transform to string
    	                        jsono = new JSONObject((String)go.getProperty("data"));
    	                        String badge = jsono.getString("badge_of_awesomeness");
    	                        String karma = jsono.getString("social_karma");
    	                        
    	                        String senderName =  ((JSONObject) go.getProperty("from")).getString("name");

    	                        //update message again
    	                        message = senderName + " sent you a gift";
    	                        //get the other info
    	                        message+= "\n\nBadge: " + badge + " Karma: " + karma;
    	                    } catch (JSONException e) {
    	                    }
    	                } 
    	                else if ( err != null ) 
    	                {
    	                    message = "Error getting request info";
    	                }
    	            }
    	            //log and display
    	            Log.i(TAG, message);
    				Toast.makeText(GaApp._myActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				
        	});
    	
		Request.executeBatchAsync(request);
    }
    
    /**
     * Passes login activity results to the active session, which is how a login started with UI
     * reaches SessionLoginCallback.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		Session session = Session.getActiveSession();
		boolean hasSession = session != null;
        Log.i(TAG, String.format("onActivityResult - requestCode : %d session : %b", requestCode, hasSession) );
        if(session != null) {
            Log.i(TAG, "onActivityResult - session state : " + session.getState().toString() );
            
           session.onActivityResult(GaApp._myActivity, requestCode, resultCode, data);

        }
    }

    public static void onSaveInstanceState(Bundle saveInstance) {
    	Log.i(TAG, "onSaveInstanceState");
    	
    	Session session = Session.getActiveSession();
        if(session != null) {
        	// Saves the session into the bundle so it can be restored when the activity is
        	// recreated.
        	Session.saveSession(session, saveInstance);
        }
    }
    
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
