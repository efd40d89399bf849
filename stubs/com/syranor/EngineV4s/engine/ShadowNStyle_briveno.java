// Stand-in for the native engine's Briveno settings: a Robolectric shadow of NStyle_briveno's
// natives. The login verify URI and data come from the system properties briveno.verifyUri and
// briveno.verifyData, whose defaults point at this machine.
package com.syranor.EngineV4s.engine;

import com.briveno.crimsonheartns.NStyle_briveno;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(NStyle_briveno.class)
public class ShadowNStyle_briveno extends ShadowActivity {
	@Implementation
	public static String getBrivenoLoginVarifyURI() {
		Engine.call("getBrivenoLoginVarifyURI", false);
		return Engine.setting("briveno.verifyUri", "http://127.0.0.1:8080/briveno/verify");
	}

	@Implementation
	public static String getBrivenoLoginVarifyData() {
		Engine.call("getBrivenoLoginVarifyData", false);
		return Engine.setting("briveno.verifyData", "{}");
	}
}
