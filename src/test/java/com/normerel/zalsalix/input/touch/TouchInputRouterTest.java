/*
 * Feeds synthetic finger events through the touch router against a fake screen and checks what
 * reaches that screen. A short tap becomes a touch-down, and two fingers spreading apart become a
 * scroll that reads as zoom in. A finger held still becomes a pointer move only after the
 * long-press time, and a scheme change lets go of a held virtual shift. Gdx.input is replaced by a
 * reflection proxy whose input processor is the screen, and a hand-driven clock decides exactly
 * when time passes.
 */
package com.normerel.zalsalix.input.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.normerel.zalsalix.input.touch.PointerEvent.Action;
import com.normerel.zalsalix.input.touch.PointerEvent.Tool;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;

public class TouchInputRouterTest {
	private final List<String> seen = new ArrayList<>();
	/**
	 * Milliseconds as the router sees them; only the tests move this clock.
	 */
	private final AtomicLong clock = new AtomicLong();
	private TouchInputRouter router;

	@After
	public void clearInput() {
		// The proxy is static state, so it is cleared for the next test.
		Gdx.input = null;
	}

	private void event(final int id, final Action action, final float x, final float y) {
		this.router.post(new PointerEvent(id, Tool.FINGER, action, x, y, 0, 1, 0, 0, this.clock.get()));
		// Each event is stamped with the current clock and drained at once, so the router has
		// handled it before the next step.
		this.router.drain();
	}

	private void advance(final long millis) {
		this.clock.addAndGet(millis);
		this.router.drain();
	}

	@Test
	public void turnsPointerEventsIntoTapZoomAndLongPress() throws Exception {
		final InputAdapter screen = new InputAdapter() {
			@Override
			public boolean touchDown(final int x, final int y, final int pointer, final int button) {
				return TouchInputRouterTest.this.seen.add("down " + x + "," + y);
			}

			@Override
			public boolean mouseMoved(final int x, final int y) {
				return TouchInputRouterTest.this.seen.add("moved " + x + "," + y);
			}

			@Override
			public boolean scrolled(final float amountX, final float amountY) {
				return TouchInputRouterTest.this.seen.add(amountY < 0 ? "zoom in" : "zoom out");
			}
		};
		Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class },
				(proxy, method, args) -> "getInputProcessor".equals(method.getName()) ? screen
						: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		// The long press is set to 600 ms through the same INI text form the game reads.
		ini.readTXT(new ByteArrayInputStream("[Touch]\nLongPressMs=600\n".getBytes(StandardCharsets.UTF_8)), true);
		this.router = new TouchInputRouter(TouchSettings.fromIni(ini.get("Touch"), 1f, ControlScheme.TOUCH),
				this.clock::get, false);

		event(0, Action.DOWN, 100, 100);
		advance(60);
		event(0, Action.UP, 100, 100);
		advance(1000);
		assertTrue(this.seen.toString(), this.seen.contains("down 100,100"));

		this.seen.clear();
		event(0, Action.DOWN, 300, 300);
		event(1, Action.DOWN, 400, 300);
		// Five 16 ms steps each move the fingers 60 pixels further apart, from 100 pixels apart to
		// 400 at 150 and 550.
		for (int step = 1; step <= 5; step++) {
			this.clock.addAndGet(16);
			event(0, Action.MOVE, 300 - (step * 30), 300);
			event(1, Action.MOVE, 400 + (step * 30), 300);
		}
		event(1, Action.UP, 550, 300);
		event(0, Action.UP, 150, 300);
		advance(1000);
		assertTrue(this.seen.toString(), this.seen.contains("zoom in"));

		this.seen.clear();
		event(0, Action.DOWN, 200, 200);
		advance(100);
		this.seen.clear();
		// Timeline for the still finger: nothing has come out at 500 ms, and the move to its place
		// appears only at 650 ms, past the 600 ms long press.
		advance(400);
		assertEquals(List.of(), this.seen);
		advance(150);
		assertEquals(List.of("moved 200,200"), this.seen);
		event(0, Action.UP, 200, 200);
		advance(1000);
		// Lifting the finger after the long press adds no further event.
		assertEquals(List.of("moved 200,200"), this.seen);
	}

	@Test
	public void aSchemeChangeReleasesAHeldShift() {
		// A screen whose shift button lies under every finger.
		final Object screen = Proxy.newProxyInstance(TouchTarget.class.getClassLoader(),
				new Class<?>[] { InputProcessor.class, TouchTarget.class }, (proxy, method, args) ->
						"touchOverlaySlotAt".equals(method.getName()) ? 10
								: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class },
				(proxy, method, args) -> "getInputProcessor".equals(method.getName()) ? screen
						: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		this.router = new TouchInputRouter(TouchSettings.fromIni(null, 1f, ControlScheme.TOUCH), this.clock::get, false);

		event(0, Action.DOWN, 100, 100);
		// The shift is checked again only after the finger lifts, so it must stay released once
		// the scheme has changed mid-touch.
		assertTrue(VirtualModifiers.isShiftDown());
		this.router.setScheme(ControlScheme.MOUSE_KEYBOARD);
		event(0, Action.UP, 100, 100);
		assertFalse(VirtualModifiers.isShiftDown());
	}
}
