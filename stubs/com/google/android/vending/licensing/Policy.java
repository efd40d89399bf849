// Stand-in for Google Play licensing's Policy (License Verification Library; not served by any registry): the reason code the refusing checker reports.
package com.google.android.vending.licensing;

public interface Policy {
	/** The server said the user holds no licence for this app. */
	public static final int NOT_LICENSED = 0x0231;
}
