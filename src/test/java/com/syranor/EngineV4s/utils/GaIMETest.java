/*
 * Tests the GaIME text-entry dialog through GaJNI's IME calls: IME_OPEN shows an AlertDialog with
 * an EditText typed by the mode bits, IME_GETTEXT and IME_SETTEXT move text across, IME_UPDATE
 * reports whether it is open, and a byte limit cuts input. open installs a fresh Activity as
 * GaApp._myActivity and drains the main looper, since the dialog is built from posted work.
 */
package com.syranor.EngineV4s.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GaIMETest {
	private static final int NO_SUGGEST = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GaIME open(int mode, String text, int len) {
		// A new activity per open keeps earlier dialogs from carrying over.
		GaApp._myActivity = Robolectric.buildActivity(Activity.class).setup().get();
		GaJNI.IME_OPEN(mode, text.getBytes(), len);
		idle();
		return GaIME.instance;
	}

	private static String text(GaIME ime) {
		return ime.editText.getText().toString();
	}

	@Test
	public void openEditReadAndClose() {
		GaIME ime = open(GaIME.IME_MODE__TEXT, "hi", 20);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("hi", text(ime));
		assertEquals(2, GaJNI.IME_GetCursor());
		// IME_GETTEXT returns text only when it changed since the last call; this call takes up
		// the opening "hi", so the next one gives "hello" once and then null.
		GaJNI.IME_GETTEXT(20);
		ime.editText.setText("hello");
		assertArrayEquals("hello".getBytes(), GaJNI.IME_GETTEXT(20));
		assertNull(GaJNI.IME_GETTEXT(20));
		GaJNI.IME_SETTEXT("abc");
		idle();
		assertEquals("abc", text(ime));
		GaJNI.IME_SetCursor(1);
		assertEquals(1, GaJNI.IME_GetCursor());
		// The cursor is clamped to the text: 9 on "abc" becomes 3, and -2 becomes 0.
		GaJNI.IME_SetCursor(9);
		assertEquals(3, GaJNI.IME_GetCursor());
		GaJNI.IME_SetCursor(-2);
		assertEquals(0, GaJNI.IME_GetCursor());
		assertTrue(GaJNI.IME_UPDATE());
		GaJNI.IME_CLOSE();
		idle();
		assertFalse(d.isShowing());

		// Once closed, update is false, text null and cursor -1, and set or close calls run
		// without error.
		assertFalse(GaJNI.IME_UPDATE());
		assertNull(GaJNI.IME_GETTEXT(20));
		assertEquals(-1, GaJNI.IME_GetCursor());
		GaJNI.IME_SETTEXT("x");
		GaJNI.IME_SetCursor(1);
		GaJNI.IME_CLOSE();
	}

	@Test
	public void modeBitsPickInputType() {
		// Each row pairs mode bits with the expected class; NUMBER wins over PHONE and MULTILINE,
		// and every type also carries NO_SUGGESTIONS.
		int[][] cases = {
				{GaIME.IME_MODE__NUMBER, InputType.TYPE_CLASS_NUMBER},
				{GaIME.IME_MODE__PHONE, InputType.TYPE_CLASS_PHONE},
				{GaIME.IME_MODE__DATETIME, InputType.TYPE_CLASS_DATETIME},
				{GaIME.IME_MODE__NUMBER | GaIME.IME_MODE__PHONE, InputType.TYPE_CLASS_NUMBER},
				{GaIME.IME_MODE__NUMBER | GaIME.IME_MODE__MULTILINE, InputType.TYPE_CLASS_NUMBER},
				{GaIME.IME_MODE__TEXT | GaIME.IME_MODE__EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS},
				{GaIME.IME_MODE__TEXT | GaIME.IME_MODE__ENCRYPTION, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD},
				{GaIME.IME_MODE__TEXT | GaIME.IME_MODE__MULTILINE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE}};
		for (int[] c : cases) {
			assertEquals(c[1] | NO_SUGGEST, open(c[0], "", 20).editText.getInputType());
		}
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE,
				open(GaIME.IME_MODE__TEXT, "", 20).editText.getImeOptions());
		// The NO_EXTRACT_UI mode bit drops IME_ACTION_DONE from the default options.
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI,
				open(GaIME.IME_MODE__TEXT | GaIME.IME_MODE__NO_EXTRACT_UI, "", 20).editText.getImeOptions());
	}

	/**
	 * Closes a dialog opened on "d" after "typed" was entered, by button, editor action or key,
	 * then checks which text remains and that IME_UPDATE gives false and then true.
	 */
	private static void closes(int mode, String closeKey, String expected) {
		GaIME ime = open(mode, "d", 20);
		ime.editText.setText("typed");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (closeKey.equals("ok")) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (closeKey.equals("cancel")) {
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if (closeKey.equals("done")) {
			ime.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			int key = closeKey.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_ENTER;
			ime.editText.onKeyPreIme(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		idle();
		assertEquals(closeKey, expected, text(ime));
		assertFalse(closeKey, GaJNI.IME_UPDATE());
		assertTrue(closeKey, GaJNI.IME_UPDATE());
	}

	@Test
	public void keysAndButtonsCloseAsGaIMESays() {
		// OK, Done, and Enter in multi-line mode keep the typed text; Cancel and Back restore the
		// original.
		closes(GaIME.IME_MODE__TEXT, "ok", "typed");
		closes(GaIME.IME_MODE__TEXT, "done", "typed");
		closes(GaIME.IME_MODE__TEXT, "cancel", "d");
		closes(GaIME.IME_MODE__TEXT, "back", "d");
		closes(GaIME.IME_MODE__TEXT | GaIME.IME_MODE__MULTILINE, "enter", "typed");

		GaIME ime = open(GaIME.IME_MODE__TEXT, "d", 20);
		// In single-line mode Enter is consumed and the dialog stays open.
		assertTrue(ime.editText.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		assertTrue(GaJNI.IME_UPDATE());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void inputPastByteLimitIsCut() {
		GaIME ime = open(GaIME.IME_MODE__TEXT, "", 5);
		ime.editText.setText("abcdefg");
		assertEquals("abcde", text(ime));
		// After this call the cuts below fit only a 7-byte limit, so IME_GETTEXT(7) sets the limit
		// from here on.
		GaJNI.IME_GETTEXT(7);
		// Each syllable is 3 bytes in UTF-8: three (9 bytes) keep two (6), appending "xy" keeps
		// only x (7), and inserting two into "ab" keeps one (5).
		ime.editText.setText("\uAC00\uB098\uB2E4");
		assertEquals("\uAC00\uB098", text(ime));
		ime.editText.getText().append("xy");
		assertEquals("\uAC00\uB098x", text(ime));
		ime.editText.setText("ab");
		ime.editText.getText().insert(1, "\uAC00\uB098");
		assertEquals("a\uAC00b", text(ime));
		// A surrogate pair is 4 bytes, so "ab" plus two pairs (10) keeps one whole pair (6), never
		// half of one.
		ime.editText.setText("ab\uD83D\uDE00\uD83D\uDE00");
		assertEquals("ab\uD83D\uDE00", text(ime));
		assertEquals(6, GaJNI.IME_GETTEXT(7).length);
	}
}
