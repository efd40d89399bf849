// Stand-in for Google Play licensing's Obfuscator (License Verification Library; not served by any registry): the type ServerManagedPolicy takes.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
