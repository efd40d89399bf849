/*
 * Binds a system-chosen port on loopback when constructed and serves every path from one handler.
 * The handler stores each request, then answers with the current status and body, which answer may
 * change between requests. hits copies the list under its lock, await blocks on that same lock
 * until enough requests arrive, and close stops the server at once.
 */
package com.syranor.EngineV4s;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A small HTTP server on 127.0.0.1 for tests: records each request and gives one set answer. */
public class LocalServer implements AutoCloseable {
	public static class Hit {
		public final String method, path, query, body;

		Hit(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Hit> hits = new ArrayList<Hit>();
	private volatile int status = 200;
	private volatile byte[] answer = new byte[0];

	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is read in full before the hit is stored and waiters are woken, so await
			// never returns a partial body.
			in.transferTo(body);
			synchronized (hits) {
				hits.add(new Hit(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8)));
				hits.notifyAll();
			}
			byte[] out = answer;
			// A length of -1 sends no body, which is used when the answer is empty.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	public LocalServer answer(int status, String body) {
		return answer(status, body.getBytes(StandardCharsets.UTF_8));
	}

	public LocalServer answer(int status, byte[] body) {
		this.status = status;
		this.answer = body;
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<Hit> hits() {
		synchronized (hits) {
			return new ArrayList<Hit>(hits);
		}
	}

	/** Waits up to ms for the n-th request (1-based) and returns it, or null. */
	public Hit await(int n, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (hits) {
			while (hits.size() < n && System.currentTimeMillis() < end) {
				// The remaining time is recomputed on each wakeup so that early notifications
				// don't extend the deadline; the minimum of 1 ms avoids wait(0), which would block
				// without limit.
				hits.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return hits.size() >= n ? hits.get(n - 1) : null;
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
