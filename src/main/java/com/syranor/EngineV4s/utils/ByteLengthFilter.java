package com.syranor.EngineV4s.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the text within _maxByte bytes, counted in the default charset as GaIME.getText hands
 * them to the engine. Input that does not fit is cut at the last whole character that fits.
 */
public class ByteLengthFilter implements InputFilter {

	public int _maxByte;

	public void setMaxByte(int maxByte) {
		_maxByte = maxByte;
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int keep = _maxByte - byteLength(dest.subSequence(0, dstart)) - byteLength(dest.subSequence(dend, dest.length()));
		if (byteLength(source.subSequence(start, end)) <= keep) {
			return null;
		}
		int cut = start;
		int used = 0;
		while (cut < end) {
			int next = cut + Character.charCount(Character.codePointAt(source, cut));
			if (next > end) {
				break;
			}
			int size = byteLength(source.subSequence(cut, next));
			if (used + size > keep) {
				break;
			}
			used += size;
			cut = next;
		}
		return source.subSequence(start, cut);
	}

	private static int byteLength(CharSequence text) {
		return text.toString().getBytes().length;
	}
}
