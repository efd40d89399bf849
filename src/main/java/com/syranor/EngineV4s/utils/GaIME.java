/*
 * Shows a text-entry dialog for a caller that polls flags instead of receiving callbacks. open
 * records the mode and starting text and posts the dialog's construction to the UI thread, where
 * imeOpen is set once it is shown. Done, OK, Cancel, Back and multi-line Enter each set imeClose,
 * and update clears imeOpen and returns false once both are set. getText, setText, getCursor and
 * setCursor work on the field in between, and close dismisses the dialog and hides the keyboard.
 */
package com.syranor.EngineV4s.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syranor.EngineV4s.GaApp;

public class GaIME {

	private static final String TAG = "GaIME";

	/**
	 * The leading zeros make these octal literals, so they are the single bits 1, 2, 4, 8, 16, 32,
	 * 64 and 128, and can be ORed into one mode.
	 */
	public static final int IME_MODE__TEXT          = 001;
    public static final int IME_MODE__NUMBER        = 002;
    public static final int IME_MODE__PHONE  	    = 004;
    public static final int IME_MODE__DATETIME	    = 010;
    public static final int IME_MODE__EMAIL         = 020;
    public static final int IME_MODE__ASCII 	    = 040;
    public static final int IME_MODE__ENCRYPTION	= 0100;
    public static final int IME_MODE__MULTILINE	    = 0200;

    /**
     * High bits kept apart from the low octal flags.
     */
    public static final int IME_MODE__SYMBOLIC	        = 0x10000000;
    public static final int IME_MODE__NO_EXTRACT_UI	    = 0x20000000;

	public AlertDialog imeDialog = null;
	public GaEditText editText = null;
    public InputMethodManager imm;
    public int imeMode;
	/**
	 * Volatile because the UI thread writes these and the caller's thread polls them.
	 */
	public volatile boolean imeOpen;
	public volatile boolean imeClose;
    /**
     * Set by every text change and cleared by getText.
     */
    public boolean textChanged;

    public	ByteLengthFilter filter;
    public	InputFilter[] 	filters;

    public String defaultText = "";

    /**
     * Must be non-null before open, or the posted build step returns without creating a dialog or
     * setting imeOpen.
     */
    public static GaIME instance = null;
	/**
	 * An inner class, so its listeners can set the owning GaIME's imeClose directly.
	 */
	public class GaEditText extends EditText {

		public GaEditText() {
			super(GaApp._myActivity);

			this.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if( actionId == EditorInfo.IME_ACTION_DONE ) {
						Log.i(TAG, " [ DEV ] at setOnEditorActionListener imeClose = true");
                        imeClose = true;
						handled = true;
					}
					return handled;
				}
			});
			this.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			});		
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			boolean ret = false;

			// Keys get special handling only while the dialog is open and not yet closing, so a
			// second key after a close takes the default path.
			if( imeOpen == false || imeClose != false ) return super.onKeyPreIme(keyCode, event);	//	<<-- to prevent double event.

			// Acts only on key release, so each press is handled once.
			if( event.getAction() == KeyEvent.ACTION_UP ) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_BACK :
						// Back restores the starting text before closing.
						setText( defaultText );
						Log.i(TAG, " [ DEV ] at KEYCODE_BACK imeClose = true");
						imeClose = true;
						ret = true;
						break;

				case KeyEvent.KEYCODE_ENTER:
                    // With the MULTILINE bit, Enter marks the dialog closing and still passes on
                    // to default handling; otherwise Enter is consumed and does nothing.
                    if( (imeMode & IME_MODE__MULTILINE )  != 0 ){	// <<-- MultiLine -->>
                        Log.i(TAG, " [ DEV ] at KEYCODE_ENTER imeClose = true");
                        imeClose = true;
                    }else{						      // <<-- Single Line -->>
                        ret = true;
                    }
                    break;
				default:
          break;
				}
			}

			if(ret != true ) ret = super.onKeyPreIme(keyCode, event);
			return ret; 
		}

		@Override
		protected void onTextChanged(CharSequence text, int start,
				int lengthBefore, int lengthAfter) {
		    textChanged = true;
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}

		@Override
		public boolean onPrivateIMECommand(String action, Bundle data) {
			return super.onPrivateIMECommand(action, data);
		}
	};
	
	/**
	 * Returns true and changes nothing if a dialog is already open. imeOpen is set only at the end
	 * of the posted block, so the guard covers opens that come after that point.
	 */
	public boolean open(final int mode, byte[] text, final int maxLength) {

	    	boolean already = false;
	    	if( GaApp.debug ) Log.i(TAG, "IME_OPEN mode:" + mode);
	    	if( imeOpen != false ) {
	    		if( GaApp.debug ) Log.i(TAG, "IME_OPEN already");
	    		already = true;
	    	} else {
	    		imeMode = mode;
	            defaultText = new String(text);
	    		imeClose = false;

		    	GaApp._myActivity.runOnUiThread(new Runnable() {
		    	  
					@Override
					public void run() {
				    	if( GaApp.debug ) Log.i(TAG, "IME_OPEN mGLView.post");
			    		if(GaIME.instance == null ) {
			    			return;
			    		}
                        	
                        // TEXT takes priority over NUMBER, PHONE and DATETIME, and the variation
                        // bits apply only with TEXT; mode 65 (TEXT plus ENCRYPTION) gives a text
                        // class with the password variation.
                        int inputMode = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        int inputTypeMode;
                        String textMode = "";
                        String symbolMode = "";
                        if( (imeMode & IME_MODE__TEXT) > 0 ) {
                            inputMode |= InputType.TYPE_CLASS_TEXT;
                            if( (imeMode & IME_MODE__EMAIL) > 0 )
                                inputMode |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            if( (imeMode & IME_MODE__ASCII) > 0 )
                                inputMode |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                            if( (imeMode & IME_MODE__ENCRYPTION) > 0 )
                                inputMode |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                            if( (imeMode & IME_MODE__MULTILINE) > 0 )
                                inputMode |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                        }
                        else if( (imeMode & IME_MODE__NUMBER) > 0 )
                            inputMode |= InputType.TYPE_CLASS_NUMBER;
                        else if( (imeMode & IME_MODE__PHONE) > 0 )
                            inputMode |= InputType.TYPE_CLASS_PHONE;
                        else if( (imeMode & IME_MODE__DATETIME) > 0 )
                            inputMode |= InputType.TYPE_CLASS_DATETIME;
                        
                        // Passed as the private IME option string; textMode stays empty.
                        if( (imeMode & IME_MODE__SYMBOLIC) > 0 )
                            symbolMode = "symbol=true";
                        else
                            symbolMode = "symbol=false";
                        
                        // Both branches set NO_EXTRACT_UI; only the second also requests the Done
                        // action.
                        if( (imeMode & IME_MODE__NO_EXTRACT_UI) > 0 ) {
                            inputTypeMode = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                        }
                        else {
                            inputTypeMode = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
                        }
                        
                        editText = new GaEditText();
				    	imm = (InputMethodManager)GaApp._myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    	filter = new ByteLengthFilter();
				    	filters = new InputFilter[1];
				    	filters[0] = filter;

                        filter.setMaxByte(maxLength);
                        editText.setInputType(inputMode);

                        editText.setImeOptions(inputTypeMode);

				    	editText.setPrivateImeOptions(textMode+symbolMode);
				    	editText.setText(defaultText);
				    	// Places the cursor after the starting text.
				    	editText.setSelection(editText.length());

	                	editText.setFilters(filters);
				    	
				    	editText.setGravity(Gravity.CENTER);
				    	
				    	AlertDialog.Builder adb = new AlertDialog.Builder(GaApp._myActivity);
				    	// OK keeps the typed text, while Cancel restores the starting text; both
				    	// mark the dialog closing.
				    	adb.setPositiveButton("OK", new	DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface ad, int which){
                            imeClose = true;
				      }
				    });

				    	adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface ad, int which){
                            setText( defaultText );
                            Log.i(TAG, " [ DEV ] at setNegativeButton imeClose = true");
                            imeClose = true;
				      }
				    });
				    	
				    	// Not cancelable, so the dialog closes only through the buttons and key
				    	// handling above or close().
				    	imeDialog = adb.setView(editText).setCancelable(false).create();
				    	imeDialog.show();

				    	Display display = GaApp._myActivity.getWindowManager().getDefaultDisplay();
                    
                        int mwidth = display.getWidth();
    		
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(imeDialog.getWindow().getAttributes());
                        // Longer limits get the full screen width; for example, width 1080 with
                        // maxLength 20 gives 540.
                        if( maxLength > 100 ){
                            params.width = mwidth;
                        }else{
                            params.width = mwidth / 2;
                        }
    		 
                        params.gravity = Gravity.TOP;
                        // Clears the dimming flag so the view behind stays undimmed under the
                        // top-anchored dialog.
                        params.flags =  params.flags&~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    		 
                        imeDialog.getWindow().setAttributes(params);
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if( hasFocus ) {
									// Keeps the soft keyboard visible whenever the field has
									// focus.
									imeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
								}
							}
						});

				    	// Focus and the keyboard are requested 10 ms later, after the dialog has
				    	// been shown.
				    	editText.postDelayed(new Runnable() {
							@Override
							public void run() {
								editText.requestFocus();
				    			imm.showSoftInput(editText, 0);
							}
						}, 10);
				    	
				    	// Set last, so the caller sees the dialog as open only after it is built
				    	// and shown.
				    	imeOpen = true;
					}
		    	});
	    	}

	    	return already;
	    }
	    
	    /**
	     * Returns false exactly once per close, when both flags are set, and clears imeOpen; it
	     * returns true otherwise, including when nothing is open.
	     */
	    public boolean update() {
	    	boolean ret = false;
	    	if(imeOpen != false && imeClose != false ) {
	    		imeOpen = false;
		    	if( GaApp.debug ) Log.i(TAG, "========== IME_UPDATE _mImeEditText._mImeClose ==========");
	    	} else {
	    		ret = true;
	    	}
	    	return ret;
	    }

	    /**
	     * Does nothing before the first open builds a field. Updating defaultText also changes
	     * what Cancel and Back restore.
	     */
	    public void setText( String text ) {
	    	if( GaApp.debug ) Log.i(TAG, "========== IME_SETTEXT ==========");
	    	if( editText != null ) {
	    		defaultText = text;
		    	GaApp._myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						editText.setText(defaultText);
					}
				});
	    	}
	    }
	    
	    /**
	     * Returns the default-charset bytes only if the text changed since the last call,
	     * otherwise null, and it sets the filter's _maxByte to size.
	     */
	    public byte[] getText( final int size ) {
	    	byte[] ret = null;

	    	if( editText != null ) {
                if(textChanged){
                    textChanged = false;
                    filter._maxByte = size;
                    CharSequence str = editText.getText();
                    ret = str.toString().getBytes();
                }
	    	}
			return ret;
	    }

	    public int getCursor() {
	    	int ret = -1;
	    	if( editText != null ) {
	    		ret = editText.getSelectionStart();
	    	}
	    	return ret;
	    }
	    
	    /**
	     * Clamps into range before moving the cursor; with length 5, a cursor of 9 becomes 5 and
	     * -3 becomes 0.
	     */
	    public void setCursor( int cursor ) {
	    	if( editText != null ) {
	    		if( cursor < 0 ) {
	    			cursor = 0;
	    		} else if( editText.length() <= cursor ) {
	    			cursor = editText.length();
	    		}
	    		editText.setSelection(cursor);
	    	}
	    }

	    /**
	     * Only logs if no field was ever built. Otherwise the UI thread dismisses the dialog,
	     * hides the keyboard and leaves imeOpen false, so a later update returns true.
	     */
	    public void close() {
	    	if( GaApp.debug ) Log.i(TAG, "IME_CLOSE");
	    	if( imm != null && editText != null ) {
	    		GaApp._myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( GaApp.debug ) Log.i(TAG, "IME_CLOSE run");
	                    if( imeDialog != null ) imeDialog.dismiss();
	                    imeDialog = null;
	                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				    	imeClose = true;
				    	imeOpen = false;
					}
				});
		    } else {
		    	if( GaApp.debug ) Log.i(TAG, "========== IME_CLOSE FATAL ERROR ==========");
		    }
	    }
}
