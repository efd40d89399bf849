// Stand-in for Google Play licensing's LicenseCheckerCallback (License Verification Library; not served by any registry).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
