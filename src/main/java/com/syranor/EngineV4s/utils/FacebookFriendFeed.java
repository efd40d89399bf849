/*
 * Runnable that opens the Facebook feed web dialog addressed to one user, and is posted to the UI
 * thread. The recipient ID is fixed at construction, while name, caption, description and link are
 * set afterwards. They go into the dialog parameters as they stand, null included.
 */
package com.syranor.EngineV4s.utils;

import android.os.Bundle;

import com.syranor.EngineV4s.GaApp;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FacebookFriendFeed implements Runnable {

	private String toId_;
	
	private String name_;
	private String caption_;
	private String desc_;
	private String link_;
	
	public FacebookFriendFeed(String id) {
		this.toId_ = id;
	}
	
	public void setTitleName(String title) {
		this.name_ = title;
	}
	public void setCaption(String caption) {
		this.caption_ = caption;
	}
	public void setDesc(String desc) {
		this.desc_ = desc;
	}
	public void setLink(String link) {
		this.link_ = link;
	}
	
	public void run() {
	    Session session = Session.getActiveSession();
	    // With no open active session, nothing is shown and nothing is reported.
	    if (session != null && session.isOpened()) {
	        Bundle params = new Bundle();
	        
	        // The app ID is taken from the open session.
	        params.putString("app_id", session.getApplicationId());
	        params.putString("name", name_);
	        params.putString("caption", caption_);
	        params.putString("description", desc_);
	        params.putString("link", link_);
	        params.putString("to", toId_);
	        
	        WebDialog feedDialog = (
		            new WebDialog.FeedDialogBuilder(GaApp._myActivity,
		                session,
		                params))
		            .build();
	        feedDialog.show();
	    }
	}
};
