/*
 * Round-trips object graphs through SavedObjectGraph's writer and reader, using rules that treat
 * every object as ordinary. It checks that strings, primitive arrays, lists, maps and a
 * back-reference cycle come back intact. It also checks that a class outside the allow-list makes
 * the round trip fail with an IOException. The writer streams object bodies into one buffer, and
 * finishTable returns a separate header; the reader needs both.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SavedObjectGraphTest {
	/**
	 * Each field exercises a different kind of value: a string, a primitive array, a reference
	 * that closes a cycle, a list, a map and an untyped field.
	 */
	static final class Node {
		String name;
		float[] values;
		Node parent;
		List<Node> kids = new ArrayList<>();
		Map<String, Integer> stock = new HashMap<>();
		Object extra;
	}

	/**
	 * No object is named externally, dropped, kept in place or replaced, so the whole graph goes
	 * through the ordinary encoding.
	 */
	private static final SavedObjectGraph.Rules RULES = new SavedObjectGraph.Rules() {
		@Override
		public String externalName(final Object object) {
			return null;
		}

		@Override
		public boolean isDropped(final Object object) {
			return false;
		}

		@Override
		public boolean isInPlace(final Object object) {
			return false;
		}

		@Override
		public Object replace(final Object object) {
			return object;
		}

		@Override
		public void reportDropped(final Class<?> holderClass, final String fieldName, final Object object) {
		}

		@Override
		public Object resolveExternal(final String name) {
			return null;
		}
	};

	private static Object roundTrip(final Object root) throws IOException {
		final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		final SavedObjectGraph.Writer writer = new SavedObjectGraph.Writer(RULES, new DataOutputStream(bodies));
		writer.writeRoot(root);
		// finishTable comes after writeRoot; the reader takes the table it returns first and the
		// body bytes second.
		final byte[] header = writer.finishTable();
		return new SavedObjectGraph.Reader(RULES, header,
				new DataInputStream(new ByteArrayInputStream(bodies.toByteArray()))).readRoot();
	}

	@Test
	public void graphWithCycleSurvives() throws IOException {
		final Node root = new Node();
		root.name = "root";
		root.values = new float[] { 1.5f, 2.5f };
		root.stock.put("gold", 500);
		for (int i = 0; i < 3; i++) {
			final Node kid = new Node();
			kid.name = "kid" + i;
			kid.parent = root;
			root.kids.add(kid);
		}
		final Node read = (Node) roundTrip(root);
		assertEquals("root", read.name);
		assertArrayEquals(new float[] { 1.5f, 2.5f }, read.values, 0f);
		assertEquals(3, read.kids.size());
		assertEquals("kid2", read.kids.get(2).name);
		// assertSame shows each kid's parent points at the one root that was read, not at a second
		// copy.
		assertSame(read, read.kids.get(1).parent);
		assertEquals(Integer.valueOf(500), read.stock.get("gold"));
	}

	@Test
	public void classOutsideAllowListIsRefused() throws IOException {
		final Node root = new Node();
		// A URI in the untyped field is enough to fail; since roundTrip both writes and reads, the
		// refusal may come from either side.
		root.extra = URI.create("x:y");
		try {
			roundTrip(root);
			fail();
		}
		catch (final IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("java.net.URI is not one a save may name"));
		}
	}
}
