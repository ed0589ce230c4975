package com.normerel.zalsalix.input.touch;

/** Receives recognized touch gestures. */
public interface GestureListener {
void cancel();

void drag(float x, float y);

void dragEnd(float x, float y);

void dragStart(float x, float y, boolean discardForPan);

/** Decides whether {@link #dragStart} may follow a long press at this point. */
default boolean canDragAfterLongPress(float x, float y) {
// By default, no drag follows a long press.
return false;
}

/** Factor applied to the drag slop at this point. */
default float dragSlopFactor(float x, float y) { return 1f; }

void holdTap(float x, float y);

/** An order tap. */
void secondaryTap(float x, float y);

/** An attack-move tap; defaults to a secondary tap. */
default void attackMoveTap(float x, float y) {
// Listeners without an attack-move action receive it as a plain order tap.
secondaryTap(x, y);
}

/** Reports the start of a press and its time. */
default void pressed(float x, float y, long pressedMillis) {}

void pan(float x, float y);

void panEnd(float x, float y);

/** Reports the pointer position without a press. */
void pointerAt(float x, float y);

void panStart(float x, float y);

/** A press held past the long-press time. */
void longPress(float x, float y);

/** The finger lifted after a long press. */
void longPressEnd(float x, float y);

/** True when a drag that starts at this point pans the camera. */
default boolean panOnDrag(float x, float y) {
// By default, drags never pan the camera.
return false;
}

default void boxReady() {}

/** A single tap. */
void tap(float x, float y, boolean pen);

void zoom(float newZoom);

/** A tap with two fingers. */
void twoFingerTap(float x, float y);
}
