/*
 * Turns Android motion events into game input: finger, pen, eraser and other non-mouse pointers
 * become PointerEvents posted to the TouchInputRouter, while mouse-tool events only update the
 * VirtualCursor and tell the optional AndroidMouseCapture that a mouse is in use. Hover and button
 * changes arrive through onGenericMotionEvent and contacts through onTouchEvent; both build events
 * in post, which multiplies touch sizes by the factor from touchMajorScale. Finger touches are
 * dropped unless the router's scheme is TOUCH, but pens pass in any scheme.
 */
package com.normerel.zalsalix.android;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.PointerEvent;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.VirtualCursor;

/** Translates Android mouse, touch, and pen input - and hardware stylus support. */
final class AndroidPointerSource {
    /** The mouse capture, once one has been set. */
    private volatile AndroidMouseCapture mouseCapture;
    /**
     * Receives every PointerEvent built in post; its scheme also decides whether finger touches
     * are handled at all.
     */
    private final TouchInputRouter router;
    /** Multiplies {@link MotionEvent#getTouchMajor()} to bring it into screen pixels. */
    private final float touchMajorScale;

    public AndroidPointerSource(final TouchInputRouter router, final float touchMajorScale) {
        this.router = router;
        this.touchMajorScale = touchMajorScale;
    }

    /** Whether any attached device may be a pen, so the stylus capability is worth advertising. */
    public static boolean hasStylus() {
        // Scans every attached device on each call; the result is not cached.
        for (final int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device != null && (device.getSources() & InputDevice.SOURCE_STYLUS)
                == InputDevice.SOURCE_STYLUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scale for touch sizes on touchscreens whose touch-major range is far larger than the screen's
     * diagonal in pixels; 1 otherwise.
     */
    public static float touchMajorScale(final int widthPx, final int heightPx) {
        // Touch-major ranges far above this diagonal are treated as being in device units rather
        // than pixels.
        final float screenDiagonal = (float) Math.hypot(widthPx, heightPx);
        float max = 0f;
        for (final int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device == null) {
                continue;
            }
            // Only touchscreen devices count; a mouse or touchpad range never changes the scale.
            if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN) {
                continue;
            }

            final InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_TOUCH_MAJOR,
                InputDevice.SOURCE_TOUCHSCREEN);
            if (range != null) {
                max = Math.max(max, range.getMax());
            }
        }
        // Example: a 1920x1080 screen has a diagonal of about 2203, so the cut-off is about 3304;
        // a range maximum of 4096 gives 2203 / 4096 ≈ 0.54, while a maximum of 2000 keeps the
        // scale at 1.
        return max > screenDiagonal * 1.5f ? screenDiagonal / max : 1f;
    }

    /** Mouse motion moves the virtual cursor; pen hover and button changes go to the router. */
    public boolean onGenericMotionEvent(final MotionEvent event) {
        // Events from non-pointer sources, such as joysticks, are reported as unhandled.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) {
            return false;
        }
        // Only pointer 0 is checked, as hover and button events carry a single pointer.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            TouchInputRouter.mouseUsed();
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                VirtualCursor.mouseGone();
            } else {
                VirtualCursor.mouseAt(Math.round(event.getX()), Math.round(event.getY()));
                noteMouse(event);
            }
            // Mouse motion is reported as unhandled even though the cursor moved.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                post(event, 0, PointerEvent.Action.HOVER_MOVE);
                return true;
            }
            case MotionEvent.ACTION_HOVER_EXIT -> {
                post(event, 0, PointerEvent.Action.HOVER_EXIT);
                return true;
            }
            case MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE -> {
                post(event, 0, PointerEvent.Action.BUTTONS);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // The tool of the pointer that changed; for ACTION_MOVE the action index is 0, so the
        // first pointer decides.
        final int toolType = event.getToolType(event.getActionIndex());
        if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
            // A mouse click arriving as a touch still only moves the virtual cursor.
            TouchInputRouter.mouseUsed();
            VirtualCursor.mouseAt(Math.round(event.getX()), Math.round(event.getY()));
            noteMouse(event);
            return false;
        }
        // Any non-mouse contact hides the virtual cursor, even a finger touch dropped just below.
        VirtualCursor.mouseGone();
        if (toolType == MotionEvent.TOOL_TYPE_FINGER && router.scheme() != ControlScheme.TOUCH) {
            return false; // Still allow stylus on non touch mode.
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                post(event, event.getActionIndex(), PointerEvent.Action.DOWN);
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                // A move event batches every active pointer, so each one is posted with its latest
                // position; historical samples are not posted.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    post(event, i, PointerEvent.Action.MOVE);
                }
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // An up carrying FLAG_CANCELED means the contact should not count as a release, so
                // it is posted as CANCEL.
                post(event, event.getActionIndex(),
                    (event.getFlags() & MotionEvent.FLAG_CANCELED) != 0 ? PointerEvent.Action.CANCEL
                        : PointerEvent.Action.UP);
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                post(event, event.getActionIndex(), PointerEvent.Action.CANCEL);
                return true;
            }
            case MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE -> {
                post(event, event.getActionIndex(), PointerEvent.Action.BUTTONS);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * The field is volatile so a capture set after construction is seen by whichever thread
     * delivers input.
     */
    public void setMouseCapture(final AndroidMouseCapture mouseCapture) {
        this.mouseCapture = mouseCapture;
    }

    /** Tells the mouse capture, if any, that a mouse is in use. */
    private void noteMouse(final MotionEvent event) {
        // Read once into a local so the null check and the call use the same instance.
        final AndroidMouseCapture capture = mouseCapture;
        if (capture != null) {
            capture.mouseSeen(event);
        }
    }

    private void post(final MotionEvent event, final int index, final PointerEvent.Action action) {
        // Button state is event-wide, not per pointer; touch size is multiplied by touchMajorScale
        // so it lands in screen pixels.
        router.post(new PointerEvent(event.getPointerId(index), tool(event.getToolType(index)), action,
            event.getX(index), event.getY(index), event.getButtonState(), event.getPressure(index),
            event.getTouchMajor(index) * touchMajorScale, 0f, event.getEventTime()));
    }

    private static PointerEvent.Tool tool(final int toolType) {
        // Tool types with no match, including unknown ones, map to UNKNOWN.
        return switch (toolType) {
            case MotionEvent.TOOL_TYPE_STYLUS -> PointerEvent.Tool.STYLUS;
            case MotionEvent.TOOL_TYPE_MOUSE -> PointerEvent.Tool.MOUSE;
            case MotionEvent.TOOL_TYPE_ERASER -> PointerEvent.Tool.ERASER;
            case MotionEvent.TOOL_TYPE_FINGER -> PointerEvent.Tool.FINGER;
            default -> PointerEvent.Tool.UNKNOWN;
        };
    }
}
