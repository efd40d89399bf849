/*
 * Contract for checking whether signedData matches the given signature.
 */
package com.syranor.androidbilling.util;

public interface ISignatureValidator {
	
	public boolean validate(String signedData, String signature);
}
