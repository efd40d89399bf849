package com.syranor.androidbilling.util;

/**
 * Thrown when Base64.decode meets text that is not base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s) {
		super(s);
	}
}
