/*
 * Runnable that uploads a bitmap as a photo with a message through the active session. It does
 * nothing when no session is open.
 */
package com.syranor.EngineV4s.utils;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;

public class FacebookRequestUploadPhoto implements Runnable {
	Bitmap img_;
	String msg_;
	
	FacebookRequestUploadPhoto(Bitmap img, String msg) {
		this.img_ = img;
		this.msg_ = msg;
	}
	
	public void run() {
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        Request photoRequest = Request.newUploadPhotoRequest(session, img_, null);
			Bundle params = photoRequest.getParameters();
			// The message is added to the request's own parameter bundle after the request is
			// created and before it runs.
			params.putString("message", msg_);
			photoRequest.executeAsync();
	    }
	}
};
