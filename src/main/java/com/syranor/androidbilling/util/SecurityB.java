/*
 * Verifies a purchase in three steps: it decodes the base64 X.509 public key into an RSA key,
 * feeds the UTF-8 bytes of the signed data to a SHA1withRSA verifier, and checks the decoded
 * signature against them. Every failure path, from empty input to decode or crypto errors, logs
 * and returns false instead of throwing. Nonces all come from one shared SecureRandom.
 */
package com.syranor.androidbilling.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's purchase signatures (SHA1withRSA against the app's base64 public key) and
 * makes nonces.
 */
public class SecurityB {
	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static long generateNonce() {
		return RANDOM.nextLong();
	}

	/**
	 * True only when signature is a valid signature of signedData by the key base64PublicKey.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null or empty arguments are refused before any key parsing, so a missing signature never
		// reaches the verifier.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The verifier must see the exact bytes that were signed, so the JSON string is
			// encoded as UTF-8 explicitly.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "Signature verification failed: " + e);
		} catch (Base64DecoderException e) {
			Log.e(TAG, "Base64 decoding failed: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Signature verification failed: " + e);
		}
		return false;
	}
}
