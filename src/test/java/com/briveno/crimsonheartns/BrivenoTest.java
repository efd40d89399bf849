/*
 * Drives the NStyle_briveno activity under Robolectric against a LocalServer that answers as the
 * verification backend, whose URI is passed in through the briveno.verifyUri system property. Each
 * test starts from reset static state: the GameSDK payment and login-refusal switches and the
 * activity's init and login flags. The tests cover login, server verification of the login and of
 * paid orders, and the failure codes returned when the SDK or the server refuses.
 */
package com.briveno.crimsonheartns;

import static org.junit.Assert.*;

import android.os.Build;

import com.briveno.qknplatform.GameSDK;
import com.syranor.EngineV4s.LocalServer;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrivenoTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// An answer with err 0 is what both login and payment accept; tests that need a refusal
		// change the answer before their call.
		server = new LocalServer().answer(200, "{\"err\":0}");
		System.setProperty("briveno.verifyUri", server.url("/verify"));
		GameSDK.paid = false;
		// These are static fields, so they are cleared before each activity build; otherwise a
		// previous test's init or login result would carry over.
		NStyle_briveno.initSDK = 0;
		NStyle_briveno.initLogin = 0;
		NStyle_briveno.loginResult = null;
		Robolectric.buildActivity(NStyle_briveno.class).setup();
	}

	@After
	public void tearDown() {
		GameSDK.paid = false;
		GameSDK.loginRefusal = null;
		System.clearProperty("briveno.verifyUri");
		server.close();
	}

	private String hit(int n) throws Exception {
		// Request bodies arrive form-encoded, so they are decoded before the prefix and suffix
		// checks; if no request comes within 5 s, await returns null and the .body access fails
		// the test.
		return URLDecoder.decode(server.await(n, 5000).body, "UTF-8");
	}

	private int pay() {
		NStyle_briveno.onPgOpen("P1", "Gem", "T1", "{\"k\":1}", server.url("/pay"));
		return NStyle_briveno.getPurchaseResult();
	}

	@Test
	public void initLoginVerifiedThenLogout() throws Exception {
		assertEquals(1, NStyle_briveno.isInitSDK());
		NStyle_briveno.login();
		assertEquals(1, NStyle_briveno.isLogin());
		String id = NStyle_briveno.getID();
		assertFalse(id.isEmpty());
		assertEquals(Build.MODEL, NStyle_briveno.getNickName());
		assertEquals(Build.DEVICE, NStyle_briveno.getName());
		assertFalse(NStyle_briveno.getAccessToken().isEmpty());
		String body = hit(1);
		// The login verification body carries data, userData and package in that order, and both
		// uid and userid hold the generated ID.
		assertTrue(body, body.startsWith("data={\"uid\":\"" + id + "\"}&userData={\"userid\":\"" + id + "\""));
		assertTrue(body, body.endsWith("&package=com.syranor.EngineV4s"));
		NStyle_briveno.logout();
		assertEquals(0, NStyle_briveno.isLogin());
		assertEquals("", NStyle_briveno.getID());
	}

	@Test
	public void loginFailsOnSdkErrorOrServerRefusal() {
		GameSDK.loginRefusal = "cancelled";
		NStyle_briveno.login();
		assertEquals(-1, NStyle_briveno.isLogin());
		assertEquals("cancelled", NStyle_briveno.loginError);
		assertTrue(server.hits().isEmpty());
		GameSDK.loginRefusal = null;
		NStyle_briveno.initLogin = 0;
		server.answer(200, "{\"err\":3,\"msg\":\"x\"}");
		NStyle_briveno.login();
		assertEquals(-1, NStyle_briveno.isLogin());
		NStyle_briveno.initLogin = 0;
		server.answer(500, "{\"err\":0}");
		NStyle_briveno.login();
		assertEquals(-1, NStyle_briveno.isLogin());
		assertEquals("", NStyle_briveno.getID());
	}

	@Test
	public void paidOrderVerifiedByServer() throws Exception {
		NStyle_briveno.login();
		GameSDK.paid = true;
		assertEquals(0, pay());
		String body = hit(2);
		assertTrue(body, body.startsWith("data={\"k\":1}&orderData={\"goods_count\":\"1\""));
		assertTrue(body, body.contains("\"userid\":\"" + NStyle_briveno.getID() + "\""));
		assertTrue(body, body.contains("\"productid\":\"P1\",\"product_name\":\"T1\",\"product_price\":1.0,"));
	}

	@Test
	public void payFailsBeforeLoginUnpaidOrRefused() {
		// A pay result of 2 means failure here in three cases: before login, after login while
		// unpaid (the server then holds only the login request), and when the server answers with
		// a nonzero err.
		assertEquals(2, pay());
		NStyle_briveno.login();
		assertEquals(2, pay());
		assertEquals(1, server.hits().size());
		GameSDK.paid = true;
		server.answer(200, "{\"err\":5,\"msg\":\"x\"}");
		assertEquals(2, pay());
		assertEquals("/pay", server.hits().get(1).path);
	}
}
