package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.SimThreadGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CheckpointSaves;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI state a Jass script can set that only the view keeps, not the simulation.
 */
public final class ScriptUiState {
	private boolean cursorEnabled = true;
	private boolean selectionEnabled = true;
	private boolean selectionCircleEnabled = true;
	private boolean targetIndicatorEnabled = true;
	private boolean originFramesHidden;
	private boolean uiAutoPosition = true;
	private boolean terrainShown = true;
	private boolean skyBoxShown = true;
	private String minimapTerrainTexture;

	/**
	 * @see com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect
	 */
	private final List<CommandButtonEffect> commandButtonEffects = new ArrayList<>();
	/**
	 * Bumped on every add and on each remove that removed something, so a reader can compare
	 * versions to see whether the list changed.
	 */
	private int commandButtonEffectsVersion;

	/**
	 * Whether world music pauses when the window loses focus. Off by default.
	 */
	private boolean pauseThematicMusicOnFocusLost;
	/**
	 * Whether the window has the focus.
	 */
	private boolean clientActive = true;

	/**
	 * Null until setFrameFlush is called. flushFrames does nothing while it is null.
	 */
	private Runnable frameFlush;
	private final CheckpointSaves checkpointSaves = new CheckpointSaves();

	/**
	 * @see com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect
	 */
	public void addCommandButtonEffect(final CommandButtonEffect effect) {
		this.commandButtonEffects.add(effect);
		this.commandButtonEffectsVersion++;
	}

	public void flushFrames() {
		// Read once, so the check and the call use the same runnable.
		final Runnable flush = this.frameFlush;
		if (flush != null) {
			flush.run();
		}
	}

	public CheckpointSaves getCheckpointSaves() {
		return this.checkpointSaves;
	}

	/**
	 * @see com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect
	 */
	public List<CommandButtonEffect> getCommandButtonEffects() {
		// A read-only view, so later adds and removes show through it.
		return Collections.unmodifiableList(this.commandButtonEffects);
	}

	public int getCommandButtonEffectsVersion() {
		return this.commandButtonEffectsVersion;
	}

	public String getMinimapTerrainTexture() {
		return this.minimapTerrainTexture;
	}

	private UIFrame worldFrame;

	public UIFrame getWorldFrame() {
		return this.worldFrame;
	}

	public boolean isClientActive() {
		return this.clientActive;
	}

	public boolean isCursorEnabled() {
		return this.cursorEnabled;
	}

	/**
	 * Whether the world music is held: pausing on focus loss is on and the window
	 * does not have the focus.
	 */
	public boolean isMusicHeldByFocus() {
		// False with the defaults, because clientActive starts as true and the option starts off.
		return this.pauseThematicMusicOnFocusLost && !this.clientActive;
	}

	/**
	 * Whether the origin frames are hidden.
	 */
	public boolean isOriginFramesHidden() {
		return this.originFramesHidden;
	}

	public boolean isPauseThematicMusicOnFocusLost() {
		return this.pauseThematicMusicOnFocusLost;
	}

	public boolean isSelectionCircleEnabled() {
		return this.selectionCircleEnabled;
	}

	public boolean isSelectionEnabled() {
		return this.selectionEnabled;
	}

	/**
	 * Whether the sky of the world is drawn. Defaults to shown.
	 */
	public boolean isSkyBoxShown() {
		return this.skyBoxShown;
	}

	public boolean isTargetIndicatorEnabled() {
		return this.targetIndicatorEnabled;
	}

	/**
	 * Whether the terrain is drawn. Defaults to shown.
	 */
	public boolean isTerrainShown() {
		return this.terrainShown;
	}

	public boolean isUiAutoPosition() {
		return this.uiAutoPosition;
	}

	public void removeCommandButtonEffect(final CommandButtonEffect effect) {
		if (this.commandButtonEffects.remove(effect)) {
			this.commandButtonEffectsVersion++;
		}
	}

	/**
	 * @param active whether the window has the focus
	 */
	public void setClientActive(final boolean active) {
		// Like the other setters except setWorldFrame, this asserts through SimThreadGuard before
		// writing.
		SimThreadGuard.assertGl();
		this.clientActive = active;
	}

	public void setCursorEnabled(final boolean enabled) {
		SimThreadGuard.assertGl();
		this.cursorEnabled = enabled;
	}

	public void setFrameFlush(final Runnable flush) {
		SimThreadGuard.assertGl();
		this.frameFlush = flush;
	}

	/**
	 * Null is allowed, and it is the starting value.
	 */
	public void setMinimapTerrainTexture(final String pathOrNull) {
		SimThreadGuard.assertGl();
		this.minimapTerrainTexture = pathOrNull;
	}

	/**
	 * Sets whether the origin frames are hidden.
	 */
	public void setOriginFramesHidden(final boolean hidden) {
		SimThreadGuard.assertGl();
		this.originFramesHidden = hidden;
	}

	/**
	 * @see ScriptUiState#isPauseThematicMusicOnFocusLost
	 */
	public void setPauseThematicMusicOnFocusLost(final boolean pause) {
		SimThreadGuard.assertGl();
		this.pauseThematicMusicOnFocusLost = pause;
	}

	public void setSelectionCircleEnabled(final boolean enabled) {
		SimThreadGuard.assertGl();
		this.selectionCircleEnabled = enabled;
	}

	public void setSelectionEnabled(final boolean enabled) {
		SimThreadGuard.assertGl();
		this.selectionEnabled = enabled;
	}

	public void setSkyBoxShown(final boolean shown) {
		SimThreadGuard.assertGl();
		this.skyBoxShown = shown;
	}

	public void setTargetIndicatorEnabled(final boolean enabled) {
		SimThreadGuard.assertGl();
		this.targetIndicatorEnabled = enabled;
	}

	public void setTerrainShown(final boolean shown) {
		SimThreadGuard.assertGl();
		this.terrainShown = shown;
	}

	public void setUiAutoPosition(final boolean enabled) {
		SimThreadGuard.assertGl();
		this.uiAutoPosition = enabled;
	}

	public void setWorldFrame(final UIFrame frame) {
		this.worldFrame = frame;
	}
}
