/*
 * Loads the textures and marker geometry the arena draws, once at construction, choosing between a
 * classic and a Reforged set by the flag passed in. The ring, knob and marker paths and the
 * marker's size and turn each switch on that flag. The unseen texture comes from one path for
 * both.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * The arena's textures, chosen by whether the Reforged or the classic UI is in use.
 */
final class ArenaSkin {
	/**
	 * Each path joins its folder names with a single backslash, so RING_CLASSIC reads
	 * ReplaceableTextures\Selection\SpellAreaOfEffect.dds.
	 */
	private static final String RING_CLASSIC = "ReplaceableTextures" + "\\" + "Selection" + "\\"
			+ "SpellAreaOfEffect.dds";
	private static final String RING_REFORGED = "ReplaceableTextures" + "\\" + "Selection" + "\\"
			+ "SpellAreaOfEffect.dds";
	private static final String KNOB_CLASSIC = "UI" + "\\" + "Widgets" + "\\" + "EscMenu" + "\\" + "Forsaken"
			+ "\\" + "FK-Slider-Knob.dds";
	private static final String KNOB_REFORGED = "UI" + "\\" + "Widgets" + "\\" + "EscMenu" + "\\" + "Forsaken"
			+ "\\" + "FK-Slider-Knob.dds";
	private static final String MARKER_CLASSIC = "UI" + "\\" + "Widgets" + "\\" + "Glues" + "\\"
			+ "GlueScreen-PullDown-Arrow.dds";
	private static final String MARKER_REFORGED = "UI" + "\\" + "Feedback" + "\\" + "CheckpointPopup" + "\\"
			+ "Checkpoint-Arrow-Right.dds";
	final float markerSize;
	/** Degrees the marker texture is turned by. */
	final float markerTurn;
	private static final String UNSEEN = "ReplaceableTextures" + "\\" + "CommandButtons" + "\\" + "BTNCancel.dds";
	final Texture ring;
	final Texture knob;
	final Texture marker;
	final Texture unseen;
	private static final float MARKER_SIZE_REFORGED = 1.2f;
	private static final float MARKER_SIZE_CLASSIC = 1.0f;
	private static final float MARKER_TURN_CLASSIC = 90f;
	private static final float MARKER_TURN_REFORGED = 180f;

	/**
	 * With the Reforged flag the marker is scaled by 1.2 and turned 180 degrees; with the classic
	 * one it is scaled by 1.0 and turned 90 degrees.
	 */
	public ArenaSkin(final GameUI rootFrame, final boolean reforged) {
		this.ring = rootFrame.loadTexture(reforged ? RING_REFORGED : RING_CLASSIC, false);
		this.knob = rootFrame.loadTexture(reforged ? KNOB_REFORGED : KNOB_CLASSIC, false);
		this.markerSize = reforged ? MARKER_SIZE_REFORGED : MARKER_SIZE_CLASSIC;
		this.markerTurn = reforged ? MARKER_TURN_REFORGED : MARKER_TURN_CLASSIC;
		this.marker = rootFrame.loadTexture(reforged ? MARKER_REFORGED : MARKER_CLASSIC, false);
		this.unseen = rootFrame.loadTexture(UNSEEN, false);
	}
}
