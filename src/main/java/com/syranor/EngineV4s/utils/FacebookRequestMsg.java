/*
 * Runnable that opens the request web dialog to send an app request to one user, and is posted to
 * the UI thread. The recipient and message are fixed at construction and the title is set
 * afterwards. The completion listener turns each outcome into a short toast.
 */
package com.syranor.EngineV4s.utils;

import android.os.Bundle;
import android.widget.Toast;

import com.syranor.EngineV4s.GaApp;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FacebookRequestMsg implements Runnable {

	private String toId_;
	private String title_;
	private String msg_;
	
	public FacebookRequestMsg(String id, String msg) {
		this.toId_ = id;
		this.msg_ = msg;
	}
	
	public void setTitle(String title) {
		this.title_ = title;
	}
	
	public void run() {
	    Session session = Session.getActiveSession();
	    // Without an open active session, no dialog opens and no toast appears.
	    if ( (session != null) && session.isOpened() ) {
	    	WebDialog.RequestsDialogBuilder builder = 
                new WebDialog.RequestsDialogBuilder(GaApp._myActivity,
                        session);

			builder.setTitle(title_);
			builder.setTo(toId_);
			builder.setMessage(msg_);

			builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			    @Override
			    public void onComplete(Bundle values, FacebookException error) {
			        if (error != null) {
			            // A cancel by the user is told apart from every other error; all others
			            // are shown as a network error.
			            if (error instanceof FacebookOperationCanceledException) {
			                Toast.makeText(GaApp._myActivity.getApplicationContext(), 
			                        "Request cancelled", 
			                        Toast.LENGTH_SHORT).show();
			            } else {
			                Toast.makeText(GaApp._myActivity.getApplicationContext(), 
			                        "Network Error", 
			                        Toast.LENGTH_SHORT).show();
			            }
			        } else {
			            // With no error, the request ID in the result decides the outcome. A
			            // missing ID is reported the same way as a cancel.
			            final String requestId = values.getString("request");
			            if (requestId != null) {
			                Toast.makeText(GaApp._myActivity.getApplicationContext(), 
			                        "Request sent",  
			                        Toast.LENGTH_SHORT).show();
			            } else {
			                Toast.makeText(GaApp._myActivity.getApplicationContext(), 
			                        "Request cancelled", 
			                        Toast.LENGTH_SHORT).show();
			            }
			        }
			    }

			});
			// The listener must be set before build, because the built dialog is shown right away.
			builder.build().show();
	    }
	}
};
