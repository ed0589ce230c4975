/*
 * Runs a local HTTP server that records each requested path and points UpdateCheck at it through a
 * system property. It checks the normal release read and the fallback taken when the API answers
 * as rate limited. After each test the property is cleared and the server stopped, so no later
 * test sees either.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UpdateCheckTest {
	private final List<String> asked = new ArrayList<>();
	private HttpServer server;

	/** Answers every request on 127.0.0.1 and points the update check there. */
	private void serve(final HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the property.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			handler.handle(exchange);
			// Closing every exchange here means the handlers need not close it; a length of -1
			// sends no body.
			exchange.close();
		});
		server.start();
		System.setProperty(UpdateCheck.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		System.clearProperty(UpdateCheck.SERVER_PROPERTY);
		server.stop(0);
	}

	@Test
	public void offersOnlyANewerRelease() throws Exception {
		serve(exchange -> {
			final byte[] body = ("{\"tag_name\":\"v2.1.0\",\"draft\":false,\"prerelease\":false,"
					+ "\"html_url\":\"http://127.0.0.1/release\",\"assets\":[{\"name\":\"engine.apk\","
					+ "\"browser_download_url\":\"http://127.0.0.1/engine.apk\",\"size\":5}]}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		});
		final UpdateCheck.Release release = UpdateCheck.fetchLatest(5000);
		assertEquals("v2.1.0", release.tag);
		assertTrue(release.hasApk());
		assertEquals(1, asked.size());
		// Only a strictly newer release is offered: a running 2.1.0 is equal and a running 2.2.0
		// is ahead, so both get false.
		assertTrue(UpdateCheck.offers("2.0.3", release, null));
		assertFalse(UpdateCheck.offers("2.1.0", release, null));
		assertFalse(UpdateCheck.offers("2.2.0", release, null));
		// A release the user chose to ignore is not offered either.
		assertFalse(UpdateCheck.offers("2.0.3", release, "2.1.0"));
	}

	@Test
	public void aRateLimitedCheckReadsTheTagFromTheReleasePageRedirect() throws Exception {
		serve(exchange -> {
			// Requests under /repos/ get 403 with no requests remaining; every other request is
			// redirected to a release page whose path ends in the tag.
			if (exchange.getRequestURI().getPath().startsWith("/repos/")) {
				exchange.getResponseHeaders().add("X-RateLimit-Remaining", "0");
				exchange.sendResponseHeaders(403, -1);
			} else {
				exchange.getResponseHeaders().add("Location", "/example/releases/tag/v3.0.0");
				exchange.sendResponseHeaders(302, -1);
			}
		});
		final UpdateCheck.Release release = UpdateCheck.fetchLatest(5000);
		// Two requests show that the fallback ran after the API call was refused.
		assertEquals(2, asked.size());
		assertEquals("v3.0.0", release.tag);
		assertTrue(UpdateCheck.offers("2.0.0", release, null, false));
	}
}
