package com.normerel.zalsalix.android;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.normerel.zalsalix.input.touch.CapturedMouse;

/** Grabbing and hiding the Android mouse pointer for relative mouse handling. */
final class AndroidMouseCapture {
    private final View view;

    /** Set once a mouse has been seen, so capture is wanted whenever the window has focus. */
    private boolean wanted;

    public AndroidMouseCapture(final View view) {
        this.view = view;
        // The listener is registered once here; it only receives events while the view holds
        // pointer capture.
        view.setOnCapturedPointerListener(this::onCapturedPointer);
    }

    /** Captured, relative mouse motion goes to the game here rather than the GL view. */
    private boolean onCapturedPointer(final View view, final MotionEvent event) {
        final int source = event.getSource();
        // Only relative mouse motion is handled here.
        final boolean relative = (source & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE;
        if (!relative) {
            // Unhandled here, so the event is reported unconsumed.
            return false;
        }
        // For relative mouse events, getX and getY are movement deltas, not positions. The mask
        // keeps only the primary, secondary and tertiary button bits.
        CapturedMouse.post(event.getX(), event.getY(), event.getButtonState() & 0x07,
            event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
        return true;
    }

    /** Tells the game whether the view currently holds the pointer. */
    public void captureChanged(final boolean hasCapture) {
        CapturedMouse.setActive(hasCapture);
    }

    /**
     * Remembers that a mouse is in use, unless the event came from a touchpad, and captures as soon
     * as the window has focus.
     */
    public void mouseSeen(final MotionEvent event) {
        final InputDevice device = event.getDevice();
        // An event with no known device never turns capture on.
        if (device != null && (device.getSources() & InputDevice.SOURCE_TOUCHPAD)
            != InputDevice.SOURCE_TOUCHPAD) {
            wanted = true;
            request();
        }
    }

    /** Captures if the game wants the mouse and the window has focus. */
    public void request() {
        // Android grants capture only to a focused window, so asking earlier would be wasted. The
        // view takes focus first.
        if (wanted && !view.hasPointerCapture() && view.hasWindowFocus()) {
            view.requestFocus();
            view.requestPointerCapture();
        }
    }
}
