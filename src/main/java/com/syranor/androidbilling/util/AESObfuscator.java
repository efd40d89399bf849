package com.syranor.androidbilling.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An Obfuscator that uses AES to encrypt data.
 */
public class AESObfuscator {
	
	private static final String UTF8 = "UTF-8";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
	private static final byte[] IV = new byte[] { 16, 74, 71, -80, 32, 101,
			-47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
	private static final String header = "net.robotmedia.billing.utils.AESObfuscator-1|";
	private Cipher mEncryptor;
	private Cipher mDecryptor;

	/**
	 * @param salt
	 *            the salt used during the encryption. It must be the same for
	 *            the entire application in order to be able to decrypt what it
	 *            encrypted.
	 * @param password
	 *            the password used during the encryption. It must be the same
	 *            for the entire application in order to be able to decrypt what
	 *            it encrypted. The longer the password, the more effective the
	 *            protection. It must be kept secret from the user in order to
	 *            keep him/her/it from accessing the obfuscated data by brute
	 *            force.
	 */
	public AESObfuscator(byte[] salt, String password) {
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(KEYGEN_ALGORITHM);
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
					1024, 256);
			SecretKey tmp = factory.generateSecret(keySpec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(
					IV));

			mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(
					IV));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original) {
		try {
			return original == null ? null : Base64.encode(mEncryptor
					.doFinal((header + original).getBytes(UTF8)));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String unobfuscate(String obfuscated) throws ValidationException {
		if (obfuscated == null) {
			return null;
		}	
		try {
			String result = new String(
					mDecryptor.doFinal(Base64.decode(obfuscated)), UTF8);
			// Check for presence of header. This serves as a final integrity
			// check, for cases
			// where the block size is correct during decryption.
			int headerIndex = result.indexOf(header);
			if (headerIndex != 0) {
				throw new ValidationException(
						"Header not found (invalid data or key):"
								+ obfuscated);
			}
			return result.substring(header.length(), result.length());
		} catch (Base64DecoderException e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (IllegalBlockSizeException e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (BadPaddingException e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public class ValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ValidationException() {
			super();
		}

		public ValidationException(String s) {
			super(s);
		}
	}
}
