package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.normerel.zalsalix.input.touch.PointerEvent.Action;
import com.normerel.zalsalix.input.touch.PointerEvent.Tool;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongSupplier;

/**
 * Queues pointer events through {@link #post(PointerEvent)} and routes them
 * once a frame in {@link #drain()}: a pen to the mouse in the mouse-and-keyboard
 * scheme, otherwise through the palm filter, the interceptor, the hero-arena
 * and shift handlers and the gesture recognizer.
 *
 * <p>One-shot actions go through the current {@link InputProcessor}; held
 * input goes to {@link TouchTarget}.
 */
public final class TouchInputRouter {

	private static final String LOG_TAG = "ZalsalixTouch";
	/** The overlay slot of the shift button. */
	private static final int SHIFT_SLOT = 10;
	/** Longest press on the arena bar that still counts as a tap. */
	private static final long ARENA_TAP_MILLIS = 350;

	private static volatile TouchInputRouter installed;
	private static volatile Interceptor interceptor;

	/**
	 * A pointer id of -1 means no such hold. The shift and arena-bar holds each follow a single
	 * pointer.
	 */
	private long arenaBarDownMillis;
	/**
	 * Set by setScheme, possibly off the frame thread, and consumed at the start of drain.
	 */
	private volatile boolean resetRequested;
	private boolean stickGiven;
	private int shiftPointerId = -1;
	private int arenaBarPointerId = -1;
	private int arenaBarSlot = -1;
	/**
	 * Filled by touchRing and reused, so neither a press nor a frame allocates.
	 */
	private final float[] ringBox = new float[3];
	/**
	 * post() may run on a different thread from drain(), and the concurrent queue carries events
	 * between them.
	 */
	private final Queue<PointerEvent> events = new ConcurrentLinkedQueue<>();
	private final RtsTouchAdapter adapter;
	private final DoubleTapMapper doubleTap;
	private final GestureRecognizer recognizer;
	private final ThumbRing ring;
	private final PenMouse penMouse;
	private volatile ControlScheme scheme;
	private volatile float magnetTapPx;
	private volatile float hudScale;
	private volatile TouchLayout touchLayout;
	private final PalmFilter palmFilter;
	private final LongSupplier clock;
	private final boolean debugLog;

	/**
	 * The current screen's target, if it holds one.
	 *
	 * @return the holder for the current input processor, or null if absent
	 */
	private static TouchTarget currentTarget() {
		return TouchTarget.of(Gdx.input.getInputProcessor());
	}

	/** Logs routing decisions when the game is built with the touch debug flag. */
	public static void debug(final String message) {
		final TouchInputRouter router = installed;
		if (router != null && router.debugLog) {
			Gdx.app.log(LOG_TAG, message);
		}
	}

    /** Whether the installed router logs its routing decisions. */
    public static boolean debugLogging() {
        final TouchInputRouter router = installed;
        return router != null && router.debugLog;
    }

	/** Pen-button state events carry nothing to route. */
	private void dispatch(final PointerEvent pointerEvent) {
		// Dropped before the scheme check, so the pen-mouse path never sees them either.
		if (pointerEvent.action == Action.BUTTONS) {
			return;
		}
		route(pointerEvent);
	}

	private void dispatchPenMouse(final PointerEvent pointerEvent) {
		final InputProcessor screen = Gdx.input.getInputProcessor();
		VirtualCursor.setFingerInput(false);
		switch (pointerEvent.action) {
		case HOVER_MOVE:
			if (screen != null) {
				penMouse.hover(screen, pointerEvent.x, pointerEvent.y);
			}
			break;
		case HOVER_EXIT:
			if (screen != null) {
				screen.mouseMoved(-100000, -100000);
			}
			break;
		default:
			penMouse.handle(pointerEvent, screen);
			break;
		}
	}

	/** Drains the installed router, then the captured mouse, once a frame. */
	public static void drainInstalled() {
		final TouchInputRouter router = installed;
		if (router != null) {
			router.drain();
		}
		// Runs even with no router installed.
		CapturedMouse.drain();
	}

	private void endStick(final TouchTarget target) {
		// The release goes out once per hold, however many paths end it.
		if (stickGiven) {
			stickGiven = false;
			if (target != null) {
				target.touchStick(0, 0, false);
			}
		}
	}

	/**
	 * In the hero-arena layout, takes the pointers held on the thumb ring or on the ability bar.
	 *
	 * @return true if the pointer was consumed by the arena handler
	 */
	private boolean handleArenaPointer(final PointerEvent pointerEvent, final InputProcessor screen) {
		if (touchLayout != TouchLayout.HERO_ARENA) {
			return false;
		}
		final boolean releasing = pointerEvent.action == Action.UP || pointerEvent.action == Action.CANCEL;
		// Every event of the ring's pointer is consumed, so it never reaches the recognizer.
		if (ring.isHeld() && pointerEvent.pointerId == ring.pointerId()) {
			if (pointerEvent.action == Action.MOVE) {
				ring.move(pointerEvent.x, pointerEvent.y);
				return true;
			} else if (releasing) {
				// A cancel never counts as a tap, and the ring is let go either way.
				final boolean tapped = pointerEvent.action == Action.UP && ring.up(pointerEvent.x, pointerEvent.y, pointerEvent.timeMillis);
				ring.cancel();
				final TouchTarget target = TouchTarget.of(screen);
				endStick(target);
				if (tapped && target != null) {
					target.touchCenterOnHero();
				}
			}
			return true;
		}
		// The pointer holding an ability bar slot.
		if (pointerEvent.pointerId == arenaBarPointerId) {
			if (releasing) {
				arenaBarPointerId = -1;
				final TouchTarget target = TouchTarget.of(screen);
				if (target != null) {
					// The hold is cleared before any tap fires.
					target.touchArenaHold(-1);
					// A tap only when lifted on the slot it pressed, quickly enough.
					if (isArenaTap(pointerEvent.action == Action.UP, arenaBarSlot,
							target.touchArenaSlotAt(Math.round(pointerEvent.x), Math.round(pointerEvent.y)),
							pointerEvent.timeMillis - arenaBarDownMillis)) {
						target.touchArenaTap(arenaBarSlot);
					}
				}
				arenaBarSlot = -1;
			}
			return true;
		}
		if (pointerEvent.action == Action.DOWN) {
			final TouchTarget target = TouchTarget.of(screen);
			if (target != null) {
				// The ring box is fetched fresh on each press, and the ring is tried before the
				// bar.
				if (!ring.isHeld() && target.touchRing(ringBox)) {
					ring.place(ringBox[0], ringBox[1], ringBox[2]);
					if (ring.contains(pointerEvent.x, pointerEvent.y)) {
						ring.down(pointerEvent.pointerId, pointerEvent.x, pointerEvent.y, pointerEvent.timeMillis);
						if (debugLog) {
							Gdx.app.log(LOG_TAG, "ring held");
						}
						return true;
					}
				}
				final int slot = target.touchArenaSlotAt(Math.round(pointerEvent.x), Math.round(pointerEvent.y));
				// Only one pointer holds the bar. A second falls through to the shift handler and
				// the recognizer.
				if (slot >= 0 && arenaBarPointerId == -1) {
					arenaBarPointerId = pointerEvent.pointerId;
					arenaBarSlot = slot;
					arenaBarDownMillis = pointerEvent.timeMillis;
					target.touchArenaHold(slot);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/** @return true if the pointer was consumed by the shift overlay */
	private boolean handleShiftPointer(final PointerEvent pointerEvent, final InputProcessor screen) {
		// Every event of the shift pointer is consumed, moves included.
		if (pointerEvent.pointerId == shiftPointerId) {
			if (pointerEvent.action == Action.UP || pointerEvent.action == Action.CANCEL) {
				shiftPointerId = -1;
				VirtualModifiers.setShiftHeld(false);
				if (debugLog) {
					Gdx.app.log(LOG_TAG, "shift released");
				}
			}
			return true;
		}
		final TouchTarget shiftTarget = TouchTarget.of(screen);
		// Shift is taken only by a fresh press on SHIFT_SLOT while no other pointer holds it.
		if (pointerEvent.action != Action.DOWN || shiftPointerId != -1 || shiftTarget == null
				|| shiftTarget.touchOverlaySlotAt(Math.round(pointerEvent.x), Math.round(pointerEvent.y)) != SHIFT_SLOT) {
			return false;
		}
		shiftPointerId = pointerEvent.pointerId;
		VirtualModifiers.setShiftHeld(true);
		if (debugLog) {
			Gdx.app.log(LOG_TAG, "shift held");
		}
		return true;
	}

    public static float hudScale() {
        final TouchInputRouter router = installed;
        return router == null ? 1 : router.hudScale;
    }
	public static void install(final TouchInputRouter router) {
		installed = router;
		// Installing null clears the touch-device flag.
		VirtualCursor.setTouchDevice(router != null && router.scheme == ControlScheme.TOUCH);
	}

    public static TouchInputRouter installedRouter() {
        return installed;
    }

    // Every routed pointer is offered to the interceptor before the normal path.
    public static void intercept(final Interceptor interceptor) {
        TouchInputRouter.interceptor = interceptor;
    }

    /**
     * @return whether a router is installed and touch input is its active scheme
     */
    public static boolean isActive() {
        final TouchInputRouter router = installed;
        return router != null && router.scheme == ControlScheme.TOUCH;
    }

	/**
	 * Whether a release on the arena bar counts as a tap: lifted rather than cancelled, on the slot it
	 * pressed, within {@link #ARENA_TAP_MILLIS}.
	 *
	 * @return true if the release counts as a single press
	 */
	public static boolean isArenaTap(final boolean wasUp, final int pressedSlot, final int releasedSlot,
			final long heldMillis) {
		// A release 349 ms after the press is a tap, and one at 350 is not. A press off the bar
		// (slot -1) never is.
		return wasUp && pressedSlot >= 0 && pressedSlot == releasedSlot && heldMillis < ARENA_TAP_MILLIS;
	}

	/** Whether the event comes from a stylus or its eraser. */
	private static boolean isPen(final PointerEvent event) {
		return event.tool == Tool.STYLUS || event.tool == Tool.ERASER;
	}

	/** 0 when no router is installed. */
	public static float magnetTapPx() {
		final TouchInputRouter router = installed;
		return router == null ? 0 : router.magnetTapPx;
	}

	/** Hands the cursor back to the system's once a physical mouse is used. */
	public static void mouseUsed() {
		VirtualCursor.useSystemCursor();
	}

	/**
	 * Releases the ring's hold, the stick it gave and the arena bar's hold.
	 */
	private void releaseArenaPointers() {
		ring.cancel();
		endStick(currentTarget());
		if (arenaBarPointerId != -1) {
			arenaBarPointerId = -1;
			final TouchTarget target = currentTarget();
			if (target != null) {
				target.touchArenaHold(-1);
			}
		}
	}

	/**
	 * Where the ring's knob is right now, for the overlay to draw.
	 *
	 * @param out receives the knob's position when the ring is held
	 * @return true if the ring is currently held
	 */
	public static boolean ringFinger(final float[] out) {
		final TouchInputRouter router = installed;
		if (router == null || !router.ring.isHeld()) {
			return false;
		}
        out[0] = router.ring.knobX();
        out[1] = router.ring.knobY();
        return true;
    }

	/** Whether the thumb ring is held. */
	public static boolean ringHeld() {
		final TouchInputRouter router = installed;
		return router != null && router.ring.isHeld();
	}

	private void route(final PointerEvent pointerEvent) {
        // In this scheme, finger events are dropped and a pen acts as the mouse, bypassing the
        // palm filter and the interceptor.
        if (scheme == ControlScheme.MOUSE_KEYBOARD) {
            if (isPen(pointerEvent)) {
                dispatchPenMouse(pointerEvent);
            }
            return;
        }
		// Rejected pointers never reach the interceptor.
		if (!palmFilter.accept(pointerEvent)) {
            if (debugLog && pointerEvent.action == Action.DOWN) {
				Gdx.app.log(LOG_TAG, "dropped as palm or finger near pen (limit " + palmFilter.effectiveLimitPx() + "): "
						+ pointerEvent);
			}
			return;
		}
        // Read once, so a concurrent intercept(null) cannot land between the check and the call.
        final Interceptor currentInterceptor = interceptor;
        if (currentInterceptor != null && currentInterceptor.pointer(pointerEvent)) {
            return;
        }
		// The tool that presses or hovers decides whether the cursor follows a finger.
        if (pointerEvent.action == Action.DOWN || pointerEvent.action == Action.HOVER_MOVE) {
			VirtualCursor.setFingerInput(pointerEvent.tool == Tool.FINGER);
        }
		final InputProcessor screen = Gdx.input.getInputProcessor();
		switch (pointerEvent.action) {
		case HOVER_MOVE:
			if (screen != null) {
				VirtualCursor.moveTo(Math.round(pointerEvent.x), Math.round(pointerEvent.y));
				screen.mouseMoved(Math.round(pointerEvent.x), Math.round(pointerEvent.y));
			}
			break;
		case HOVER_EXIT:
			// Moved far off the screen, so nothing stays hovered.
			if (screen != null) {
				screen.mouseMoved(-100000, -100000);
			}
			break;
		case SCROLL:
			if (screen != null) {
				screen.scrolled(0, pointerEvent.scroll);
			}
			break;
		default:
			// The arena handler goes first, then shift, then the recognizer. The first to consume
			// an event ends its routing.
			if (handleArenaPointer(pointerEvent, screen)) {
				return;
			}
			if (handleShiftPointer(pointerEvent, screen)) {
				return;
			}
			if (debugLog && pointerEvent.action != PointerEvent.Action.MOVE) {
				Gdx.app.log(LOG_TAG, pointerEvent.toString());
			}
			recognizer.onEvent(pointerEvent);
			break;
		}
	}

	/** Whether the shift button is shown: touch is active and the layout has one. */
	public static boolean shiftShown() {
		final TouchInputRouter router = installed;
		return router != null && router.scheme == ControlScheme.TOUCH && shiftShownFor(router.touchLayout);
	}

	/** The hero arena has no shift button. */
	public static boolean shiftShownFor(final TouchLayout layout) {
		return layout != TouchLayout.HERO_ARENA;
	}

	private void updateRing(final long now) {
		if (!ring.isHeld()) {
			return;
		}
		final TouchTarget target = currentTarget();
		// The ring is let go once the screen no longer offers one.
		if (target == null || !target.touchRing(ringBox)) {
			ring.cancel();
			endStick(target);
			return;
		}
		ring.place(ringBox[0], ringBox[1], ringBox[2]);
		if (ring.pushes(now)) {
			final float right = ring.right();
			final float up = ring.up();
			// A centred knob ends the stick rather than sending zero with it still held.
			if (right == 0 && up == 0) {
				endStick(target);
			} else {
				stickGiven = true;
				target.touchStick(right, up, true);
			}
		}
	}

	public TouchInputRouter(final TouchSettings settings, final LongSupplier clock, final boolean debugLog) {
		this.adapter = new RtsTouchAdapter(settings, debugLog);
		// Reads the same current target the router does.
		this.doubleTap = new DoubleTapMapper(adapter, settings, TouchInputRouter::currentTarget, clock, debugLog);
		this.recognizer = new GestureRecognizer(settings, this.doubleTap);
		this.ring = new ThumbRing(settings.tapSlopPx);
		this.penMouse = new PenMouse(settings);
        this.scheme = settings.controlScheme;
		this.magnetTapPx = settings.magnetTapPx;
        this.hudScale = settings.hudScale;
		this.touchLayout = settings.touchLayout;
		// Building a router installs its HUD layout at once, before the router itself is
		// installed.
		TouchHudLayout.install(settings.hudLayout);
		this.palmFilter = new PalmFilter(settings.palmTouchMajorPx, settings.penFingerPolicy, settings.palmRejection);
		this.clock = clock;
		this.debugLog = debugLog;
	}

	/**
	 * Routes the queued events and advances everything timed, once a frame. A pending scheme change
	 * first drops the queue, releases the arena's holds and cancels the recognizer's gesture.
	 */
	public void drain() {
		// Handled before polling, so events queued under the old scheme are discarded rather than
		// routed.
		if (resetRequested) {
			resetRequested = false;
			events.clear();
			releaseArenaPointers();
			if (shiftPointerId != -1) {
				shiftPointerId = -1;
				VirtualModifiers.setShiftHeld(false);
			}
			// A synthetic cancel at the current time ends whatever gesture the recognizer had
			// open.
			recognizer.onEvent(new PointerEvent(0, Tool.UNKNOWN, Action.CANCEL, 0, 0, 0, 0, 0, 0, clock.getAsLong()));
		}
		PointerEvent event;
		while ((event = events.poll()) != null) {
			dispatch(event);
		}
		final long now = clock.getAsLong();
		updateRing(now);
		recognizer.update(now);
		doubleTap.update(now);
		adapter.update(now);
		penMouse.update(now);
	}

	public void post(final PointerEvent event) {
		events.add(event);
	}

	public ControlScheme scheme() {
		return scheme;
	}

	public void setBoxHoldMs(final long boxHoldMs) {
		recognizer.setBoxHoldMs(boxHoldMs);
		doubleTap.setBoxHoldMs(boxHoldMs);
	}

	/** Clamped to 1–1.5. */
	public void setHudScale(final float hudScale) {
		// For example, 2 becomes 1.5 and 0.8 becomes 1.
		this.hudScale = Math.max(1, Math.min(1.5f, hudScale));
	}

	public void setMagnetTapPx(final float magnetTapPx) {
		// Taken as given, without a clamp.
		this.magnetTapPx = magnetTapPx;
	}

	public void setPenCapable(final boolean penCapable) {
		palmFilter.setPenCapable(penCapable);
	}

	/** A changed scheme resets pending input on the next drain. */
	public void setScheme(final ControlScheme scheme) {
		if (this.scheme != scheme) {
			this.scheme = scheme;
			resetRequested = true;
			// Only the installed router drives the cursor's touch-device flag.
			if (installed == this) {
				VirtualCursor.setTouchDevice(scheme == ControlScheme.TOUCH);
			}
		}
	}

	/**
	 * Switches the touch layout, releasing the arena's holds and a shift hold the new layout cannot
	 * release.
	 */
	public void setTouchLayout(final TouchLayout layout) {
		touchLayout = layout;
		// Holds are released before the recognizer and the double-tap mapper learn the new layout.
		releaseArenaPointers();
		// Its pointer-up would no longer reach handleShiftPointer, so shift would stay held.
		if (!shiftShownFor(layout) && shiftPointerId != -1) {
			shiftPointerId = -1;
			VirtualModifiers.setShiftHeld(false);
		}
		recognizer.setTouchLayout(layout);
		doubleTap.setTouchLayout(layout);
	}

	public TouchLayout touchLayout() {
		return touchLayout;
	}

    public interface Interceptor {
        /** @return true if the event was consumed and must not reach the normal path */
        boolean pointer(PointerEvent event);
    }

}
