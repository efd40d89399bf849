/*
 * Drives GaApp_tstore's purchase entry point against a LocalServer that plays the receipt-confirm
 * endpoint, with IapPlugin.paid deciding whether the store pays. Each case calls pay, which starts
 * the purchase, drains the main looper and reads the result code: 0 when the server confirms, 2
 * otherwise.
 */
package com.syranor.EngineV4s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.skplanet.dodo.IapPlugin;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TStoreTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline on the calling thread, so the one main-looper idle in pay finishes
		// the whole purchase.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IapPlugin.paid = false;
		GaApp.debug = true;
		GaApp.AID = "A1";
		server = new LocalServer();
		Robolectric.buildActivity(GaApp_tstore.class).setup();
	}

	@After
	public void tearDown() {
		IapPlugin.paid = false;
		GaApp.debug = false;
		server.close();
	}

	/**
	 * Arguments are product "P1", the given text, tid "T1", the bpinfo JSON and the confirm URL;
	 * the result code is read only after the looper is drained.
	 */
	private int pay(String text) {
		GaApp_tstore.onPgOpen("P1", text, "T1", "{\"k\":1}", server.url("/confirm"));
		shadowOf(Looper.getMainLooper()).idle();
		return GaApp_tstore.getPurchaseResult();
	}

	@Test
	public void unpaidFailsWithToastAndSendsNoEmptyFields() {
		assertEquals(2, pay(""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("결제 중 오류가 발생했습니다."));
		// An unpaid purchase never reaches the server, yet the debug log still records the request
		// fields in appid, product_id, tid, bpinfo order.
		assertTrue(server.hits().isEmpty());
		String log = ShadowLog.getLogsForTag("GaApp_tstore").toString();
		assertTrue(log, log.contains("parameter:appid=A1&product_id=P1&tid=T1&bpinfo="));
	}

	@Test
	public void paidReceiptConfirmedByServer() throws Exception {
		IapPlugin.paid = true;
		server.answer(200, "{\"err\":\"0000\"}");
		assertEquals(0, pay("Gem"));
		String body = URLDecoder.decode(server.await(1, 5000).body, "UTF-8");
		assertTrue(body, body.startsWith("data={\"k\":1}&signed_data={\"appid\":\"A1\",\"txid\":\"TX"));
		assertTrue(body, body.contains("\"signdata\":\""));
	}

	@Test
	public void receiptRefusedFails() {
		IapPlugin.paid = true;
		// Three refusals in turn (a non-zero err, a 500 status, an empty body) each still make
		// exactly one request, three in all.
		server.answer(200, "{\"err\":\"0001\"}");
		assertEquals(2, pay("Gem"));
		server.answer(500, "{\"err\":\"0000\"}");
		assertEquals(2, pay("Gem"));
		server.answer(200, "");
		assertEquals(2, pay("Gem"));
		assertEquals(3, server.hits().size());
	}
}
