package com.syranor.EngineV4s.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.syranor.EngineV4s.R;

/**
 * Shows a pushed message over whatever is in front. Show opens the app's launch activity with the
 * message's extras (uri, arg, id), which GaGCMIntentService.checkGCMIntent reads on start; close
 * only finishes.
 */
public class MessageDialogActivity extends Activity {
	private Bundle mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		mMessage = getIntent().getBundleExtra("messageBundle");

		new AlertDialog.Builder(this)
			.setTitle(Html.fromHtml(title))
			.setMessage(Html.fromHtml(Uri.decode(mMessage.getString("msg"))))
			.setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same intent as the notification's, so both ways into the app behave alike.
					Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtras(mMessage);
					startActivity(i);
					finish();
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}
}
