/*
 * Receives the saved frame as a bitmap and posts its upload, with the stored message, to the UI
 * thread.
 */
package com.syranor.EngineV4s.utils;

import android.graphics.Bitmap;

import com.syranor.EngineV4s.GaApp;

public class FacebookSaveFrameListener implements GaUtil.OnSaveFrameListener{
	String msg_;
	
	FacebookSaveFrameListener(String msg) {
		msg_ = msg;
	}
	
	public void onSaveFrame(Bitmap img) {
		GaApp._myActivity.runOnUiThread(new FacebookRequestUploadPhoto(img,msg_));
	}
}
