// Stand-in for Google Play licensing's AESObfuscator (License Verification Library; not served by any registry): only built and handed to the policy.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
