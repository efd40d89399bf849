/*
 * Exercises GaJNI's handle-based HTTP calls against a LocalServer: openHTTP or downloadHTTP
 * returns an id, updateHTTP is polled until it leaves 1, then getHTTP gives the body and closeHTTP
 * the outcome. As asserted, update gives 2 when finished and 0 for an unknown or closed id; close
 * gives 1 on success, 0 for an empty or failed request and -2 for a failed download.
 */
package com.syranor.EngineV4s.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syranor.EngineV4s.GaApp_tstore;
import com.syranor.EngineV4s.GaJNI;
import com.syranor.EngineV4s.LocalServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaHTTPTest {
	private Activity activity;
	private LocalServer server;

	@Before
	public void start() throws Exception {
		// Built first because downloads land under the activity's files and cache directories.
		activity = Robolectric.buildActivity(GaApp_tstore.class).setup().get();
		server = new LocalServer();
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Up to 500 tries of 10 ms, idling the main looper so completion posted there can run.
	 */
	private static void waitDone(int id) throws InterruptedException {
		for (int i = 0; i < 500 && GaJNI.updateHTTP(id) == 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(2, GaJNI.updateHTTP(id));
	}

	private int post(String answer, int status) throws InterruptedException {
		server.answer(status, answer);
		int id = GaJNI.openHTTP(server.url("/api"), 5000);
		GaJNI.addPostDataHTTP(id, "name", "kim".getBytes());
		GaJNI.addPostDataHTTP(id, "score", "10 20".getBytes());
		GaJNI.requestHTTP(id);
		waitDone(id);
		return id;
	}

	@Test
	public void postSendsFormFieldsAndReturnsTheBody() throws Exception {
		int id = post("hello", 200);
		LocalServer.Hit hit = server.hits().get(0);
		assertEquals("POST", hit.method);
		// Field order is not fixed, "10 20" is form-encoded as "10+20", and a trailing & is
		// allowed.
		assertTrue(hit.body, hit.body.matches("(name=kim&score=10\\+20|score=10\\+20&name=kim)&?"));
		assertArrayEquals("hello".getBytes(), GaJNI.getHTTP(id));
		assertEquals(1, GaJNI.closeHTTP(id));
		// After close the id is released, so updateHTTP treats it as unknown.
		assertEquals(0, GaJNI.updateHTTP(id));
	}

	@Test
	public void emptyBodyServerErrorAndUnknownIdsFail() throws Exception {
		for (int status : new int[] { 200, 500 }) {
			int id = post("", status);
			assertNull(GaJNI.getHTTP(id));
			assertEquals(0, GaJNI.closeHTTP(id));
		}
		assertEquals(0, GaJNI.updateHTTP(-7));
		assertNull(GaJNI.getHTTP(-7));
		assertEquals(0, GaJNI.closeHTTP(-7));
	}

	@Test
	public void downloadsLandByPathAreCheckedByMd5AndTimeOut() throws Exception {
		byte[] data = "packed game data".getBytes();
		server.answer(200, data);
		// The expected MD5 is upper-cased here, so the digest check ignores case; the target path
		// is relative to getFilesDir.
		int id = GaJNI.downloadHTTP(server.url("/f.bin"), "pack/f.bin", GaHTTP.getMD5(data).toUpperCase(), 5000);
		waitDone(id);
		assertArrayEquals(data, GaJNI.getHTTP(id));
		assertTrue(new File(activity.getFilesDir(), "pack/f.bin").exists());
		assertEquals(1, GaJNI.closeHTTP(id));

		// An empty MD5 skips the check, and the GaUtil.strCacheKeyword prefix routes the file to
		// the external or internal cache directory.
		id = GaJNI.downloadHTTP(server.url("/f.bin"), GaUtil.strCacheKeyword + "c/f.bin", "", 5000);
		waitDone(id);
		assertArrayEquals(data, GaJNI.getHTTP(id));
		assertTrue(new File(activity.getExternalCacheDir(), "c/f.bin").exists()
				|| new File(activity.getCacheDir(), "c/f.bin").exists());

		// A digest mismatch leaves no file, no body and a -2 close.
		id = GaJNI.downloadHTTP(server.url("/f.bin"), "pack/g.bin", GaHTTP.getMD5("other"), 5000);
		waitDone(id);
		assertFalse(new File(activity.getFilesDir(), "pack/g.bin").exists());
		assertNull(GaJNI.getHTTP(id));
		assertEquals(-2, GaJNI.closeHTTP(id));

		// A backlog-1 socket that never accepts lets the 300 ms timeout expire, which also closes
		// with -2.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			id = GaJNI.downloadHTTP("http://127.0.0.1:" + stalled.getLocalPort() + "/f.bin", "pack/h.bin", "", 300);
			waitDone(id);
			assertEquals(-2, GaJNI.closeHTTP(id));
		}
	}

	@Test
	public void httpProtocolSwapsPlusSignsAndFailsOnABadUrl() throws Exception {
		server.answer(200, "x!y");
		// Plus signs in the payload go out as '!' and '!' in the reply comes back as '+';
		// encoding_type and security_type are both sent as 1.
		assertEquals("x+y", new String(GaHTTP.httpProtocol(server.url("/p"), "a+b".getBytes(), 3000)));
		assertEquals("data=a!b&encoding_type=1&security_type=1", server.hits().get(0).body);
		// An unparseable URL yields the bytes of "FALSE".
		assertEquals("FALSE", new String(GaHTTP.httpProtocol("no url", "a".getBytes(), 3000)));
	}
}
