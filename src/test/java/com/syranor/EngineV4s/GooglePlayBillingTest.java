package com.syranor.EngineV4s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.syranor.androidbilling.util.AESObfuscator;
import com.syranor.androidbilling.util.Transaction;
import com.syranor.androidbilling.util.TransactionManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	private static final String SIG = "INAPP_DATA_SIGNATURE";

	/**
	 * Polls up to 500 times at 10 ms, about 5 s, and drains the main looper each round so that
	 * posted callbacks run; on timeout it returns quietly and leaves the next assertion to fail.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// Starts the activity and waits for its inventory query (its listener empties PID) or a dialog.
	private static Activity start() throws InterruptedException {
		GaApp.PID = "x";
		Activity a = Robolectric.buildActivity(GaApp_google_V3.class).setup().get();
		await(() -> GaApp.PID.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return a;
	}

	private static String dialogTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static int buy(Activity a, String uri, boolean tamper) throws InterruptedException {
		GaApp_google_V3.onPgOpen("gem", "Gem", "t1", "{\"u\":1}", uri);
		ActivityResult r = PlayHost.buy(a);
		String s = r.getResultData().getStringExtra(SIG);
		// Changes the tenth signature character to a different letter, so the signature no longer
		// matches the signed data while its length stays the same.
		if (tamper) r.getResultData().putExtra(SIG, s.substring(0, 9) + (s.charAt(9) == 'A' ? 'B' : 'A') + s.substring(10));
		PlayHost.deliver(a, r);
		// An updatePurchaseResult of 2 is taken here to mean the flow has finished;
		// getPurchaseResult then gives the outcome.
		await(() -> GaApp_google_V3.updatePurchaseResult() == 2);
		return GaApp_google_V3.getPurchaseResult();
	}

	@Test
	public void setupFailsWithoutPlayStore() throws Exception {
		start();
		// Without PlayHost.register no billing service exists, so setup fails with this dialog and
		// a purchase returns 2 at once.
		assertEquals("Can't make purchases", dialogTitle());
		GaApp_google_V3.onPgOpen("gem", "Gem", "t1", "{}", "http://127.0.0.1:9/");
		assertEquals(2, GaApp_google_V3.getPurchaseResult());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		PlayHost.register();
		Activity a = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, buy(a, "http://127.0.0.1:9/", false));
	}

	private static int paidBuy(String answer, boolean tamper, int hits) throws Exception {
		try (LocalServer server = new LocalServer().answer(200, answer)) {
			PlayHost.register();
			Activity a = start();
			PlayStoreStandIn.paid = true;
			int result = buy(a, server.url("/verify"), tamper);
			assertEquals(hits, server.hits().size());
			if (hits > 0) {
				String body = server.hits().get(0).body;
				// The body is form-encoded, so "productId":"gem" appears percent-encoded, next to
				// a billVer=3 field.
				assertTrue(body, body.contains("productId%22%3A%22gem") && body.contains("billVer=3"));
			}
			return result;
		}
	}

	@Test
	public void paidPurchaseIsValidatedByServer() throws Exception {
		assertEquals(0, paidBuy("{\"err\":0}", false, 1));
	}

	@Test
	public void serverRefusalFailsPurchase() throws Exception {
		assertEquals(2, paidBuy("{\"err\":1,\"msg\":\"x\"}", false, 1));
	}

	@Test
	public void tamperedSignatureIsRefused() throws Exception {
		// A changed signature fails the local check, so the server gets no request and the
		// purchase fails.
		assertEquals(2, paidBuy("{\"err\":0}", true, 0));
	}

	@Test
	public void restoreStoresOwnedPurchases() throws Exception {
		PlayHost.register();
		PlayStoreStandIn.paid = true;
		PlayStoreStandIn.answer(new Intent().putExtra("sku", "gem"));
		Activity a = start();
		await(() -> TransactionManager.countPurchases(a, "gem") == 1);
		assertEquals(1, TransactionManager.countPurchases(a, "gem"));
	}

	@Test
	public void licenceCheckRefuses() throws Exception {
		// checkARM is static, so it is reset in finally to keep it from affecting later tests.
		GaApp.checkARM = true;
		try {
			PlayHost.register();
			start();
			assertEquals("Google Play Licensing", dialogTitle());
		} finally {
			GaApp.checkARM = false;
		}
	}

	@Test
	public void transactionManagerCountsAndListsByProduct() {
		Context c = RuntimeEnvironment.getApplication();
		// Of the three "a'b" rows, the refunded one is excluded from countPurchases (2) but listed
		// last by getTransactions (3). Order 4 is added twice, yet the full list has 4 entries.
		// isPurchased("a") is false although "a" is a prefix of "a'b", so products are matched
		// exactly.
		String[][] rows = { { "1", "a'b", "0" }, { "2", "a'b", "0" }, { "3", "a'b", "2" }, { "4", "c", "0" }, { "4", "c", "0" } };
		for (String[] r : rows) {
			TransactionManager.addTransaction(c, new Transaction(r[0], r[1], Transaction.PurchaseState.valueOf(Integer.parseInt(r[2])), 1));
		}
		assertEquals(2, TransactionManager.countPurchases(c, "a'b"));
		assertEquals(3, TransactionManager.getTransactions(c, "a'b").size());
		assertEquals(Transaction.PurchaseState.REFUNDED, TransactionManager.getTransactions(c, "a'b").get(2).purchaseState);
		assertTrue(TransactionManager.isPurchased(c, "c"));
		assertFalse(TransactionManager.isPurchased(c, "a"));
		assertEquals(4, TransactionManager.getTransactions(c).size());
	}

	@Test
	public void aesObfuscatorRoundTripAndTamperedValue() throws Exception {
		AESObfuscator o = new AESObfuscator(new byte[] { 1, 2, 3 }, "pw");
		String s = o.obfuscate("gem:1");
		assertEquals("gem:1", o.unobfuscate(s));
		// A changed first character or a malformed string must raise ValidationException rather
		// than return text.
		assertThrows(AESObfuscator.ValidationException.class, () -> o.unobfuscate((s.charAt(0) == 'A' ? "B" : "A") + s.substring(1)));
		assertThrows(AESObfuscator.ValidationException.class, () -> o.unobfuscate("!!"));
	}
}
