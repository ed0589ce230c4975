/*
 * Checks the handle id allocator's reuse rule: a released id is handed out again only after a game
 * step ends, and only once nothing holds a reference to the object. Two trackables are assigned
 * ids and the second is given a reference count. Both are released, and createHandleId is read
 * before and after each update.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;

public class HandleIdAllocatorTest {
	@Test
	public void releasedIdsComeBackAfterTheStepOnceUnreferenced() {
		final CSimulation game = new CSimulation(new DataTable(null), new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final HandleIdAllocator ids = game.getHandleIdAllocator();
		final CTrackable first = ids.assign(new CTrackable("a.mdx", 0, 0, 0));
		final CTrackable second = ids.assign(new CTrackable("b.mdx", 0, 0, 0));
		// Ids start at FIRST_HANDLE_ID and rise by one, so second holds FIRST_HANDLE_ID + 1 and
		// the next fresh id is + 2.
		assertEquals(HandleIdAllocator.FIRST_HANDLE_ID, first.getHandleId());
		assertSame(second, ids.handleOfId(ids.handleIdOf(second), null));
		// A script still holds the second one.
		second.changeReferenceCount(1);
		ids.release(first);
		ids.release(second);
		// Not within the step that released it.
		assertEquals(HandleIdAllocator.FIRST_HANDLE_ID + 2, ids.createHandleId());
		game.update();
		assertEquals(first.getHandleId(), ids.createHandleId());
		// The second id is still held, so the counter moves on to + 3 instead of reusing it.
		assertEquals(HandleIdAllocator.FIRST_HANDLE_ID + 3, ids.createHandleId());
		// Once the script lets go, the id is given back on the next step, and the old object is
		// no longer found under it.
		second.changeReferenceCount(-1);
		game.update();
		assertEquals(second.getHandleId(), ids.createHandleId());
		// Handing the id out again also drops its old mapping, so handleOfId no longer returns
		// second.
		assertNull(ids.handleOfId(second.getHandleId(), null));
	}
}
