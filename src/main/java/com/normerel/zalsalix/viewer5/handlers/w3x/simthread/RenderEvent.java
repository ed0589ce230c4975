package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

/**
 * Something the simulation did, described instead of done, for the render side
 * to act on.
 */
public final class RenderEvent {
	/**
	 * Codes are grouped: objects 1 to 7, animation 20 to 23, effects and sounds 40 to 47, text, UI
	 * and script 60 to 65. No code is 0, so a cleared event carries none.
	 */
	public static final int UNIT_CREATED = 1;
	public static final int UNIT_REMOVED = 2;
	public static final int UNIT_TYPE_CHANGED = 3;
	public static final int ITEM_CREATED = 4;
	public static final int ITEM_REMOVED = 5;
	public static final int DESTRUCTABLE_CREATED = 6;
	public static final int DESTRUCTABLE_REMOVED = 7;

	public static final int ANIMATION_PLAY = 20;
	public static final int ANIMATION_QUEUE = 21;
	public static final int SECONDARY_TAG_ADDED = 22;
	public static final int SECONDARY_TAG_REMOVED = 23;

	public static final int EFFECT_ON_UNIT = 40;
	public static final int EFFECT_ON_POINT = 41;
	public static final int PROJECTILE_CREATED = 42;
	public static final int PROJECTILE_REMOVED = 43;
	public static final int LIGHTNING_CREATED = 44;
	public static final int LIGHTNING_REMOVED = 45;

	public static final int SOUND_PLAYED = 46;
	public static final int TEXT_TAG = 47;

	public static final int DISPLAY_TEXT = 60;
	public static final int DIALOG = 61;
	public static final int CAMERA_COMMAND = 62;
	public static final int FRAME_COMMAND = 63;
	public static final int MULTIBOARD_COMMAND = 64;
	public static final int SCRIPT_RENDER_COMMAND = 65;

	/**
	 * When it happened and in which order, so that events of the same tick keep
	 * the order the simulation made them in.
	 */
	public int tick;
	public int order;
	public int code;
	/**
	 * What a to d, f0 to f3 and o0 hold depends on the code.
	 */
	public int a;
	public int b;
	public int c;
	public int d;

	/**
	 * Positions and the like.
	 */
	public float f0;
	public float f1;
	public float f2;
	public float f3;

	/**
	 * Strings and the like.
	 */
	public Object o0;

	/**
	 * Resets every field, tick and order included, so the object can carry another event without
	 * leftovers. Setting o0 to null drops its reference.
	 */
	public void clear() {
		this.tick = 0;
		this.order = 0;
		this.code = 0;
		this.a = 0;
		this.b = 0;
		this.c = 0;
		this.d = 0;
		this.f0 = 0f;
		this.f1 = 0f;
		this.f2 = 0f;
		this.f3 = 0f;
		this.o0 = null;
	}
}
