// Stand-in for the native engine's banner popup callbacks: a Robolectric shadow of GaBannerPopup's
// natives that records each notification through Engine.
package com.syranor.EngineV4s.engine;

import com.syranor.EngineV4s.utils.GaBannerPopup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GaBannerPopup.class)
public class ShadowGaBannerPopup {
	@Implementation
	public static void notifyLoadFinish(long id) {
		Engine.call("notifyLoadFinish", false, id);
	}

	@Implementation
	public static void notifyFadeinDone(long id) {
		Engine.call("notifyFadeinDone", false, id);
	}

	@Implementation
	public static void notifyFadeoutDone(long id) {
		Engine.call("notifyFadeoutDone", false, id);
	}
}
