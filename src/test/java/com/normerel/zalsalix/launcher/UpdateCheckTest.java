package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpdateCheckTest {
	@Test
	public void offersOnlyANewerReleaseFromTheServerTheSettingNames() throws Exception {
		final List<String> asked = new ArrayList<>();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			final byte[] body = ("{\"tag_name\":\"v2.1.0\",\"draft\":false,\"prerelease\":false,"
					+ "\"html_url\":\"http://127.0.0.1/release\",\"assets\":[{\"name\":\"engine.apk\","
					+ "\"browser_download_url\":\"http://127.0.0.1/engine.apk\",\"size\":5}]}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty(UpdateCheck.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			final UpdateCheck.Release release = UpdateCheck.fetchLatest(5000);
			assertEquals("v2.1.0", release.tag);
			assertTrue(release.hasApk());
			assertEquals(1, asked.size());
			assertTrue(UpdateCheck.offers("2.0.3", release, null));
			assertFalse(UpdateCheck.offers("2.1.0", release, null));
			assertFalse(UpdateCheck.offers("2.2.0", release, null));
			// A release the user chose to ignore is not offered either.
			assertFalse(UpdateCheck.offers("2.0.3", release, "2.1.0"));
		}
		finally {
			System.clearProperty(UpdateCheck.SERVER_PROPERTY);
			server.stop(0);
		}
	}
}
