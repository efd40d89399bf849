// Stand-in for Google Play licensing's ServerManagedPolicy (License Verification Library; not served by any registry): only built and handed to the checker.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
