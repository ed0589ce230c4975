/*
 * Wraps a MeleeUI behind the ZalsalixUI interface by forwarding every interface method to it. Each
 * method passes its arguments through unchanged and returns the melee interface's result
 * unchanged. Key handling, dialogs, music and cinematic control therefore behave exactly as on the
 * wrapped object. The wrapper keeps no state besides its one final reference, which getMeleeUI
 * exposes for callers that need the concrete type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.toggle;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.FrameEventSink;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CineFilter;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

/**
 * The in-game interface as the script environments hold it when the melee interface is wrapped:
 * what the natives ask of it goes on to the melee interface inside, which the natives that need
 * the melee interface itself unwrap.
 */
public class MeleeToggleUI implements ZalsalixUI {
	/**
	 * Set once by the constructor and never replaced, so every forwarded call reaches the same
	 * melee interface for the wrapper's whole life.
	 */
	private final MeleeUI meleeUI;

	public MeleeToggleUI(final MeleeUI meleeUI) {
		this.meleeUI = meleeUI;
	}

	/** The melee interface inside. */
	public MeleeUI getMeleeUI() {
		// Returns the very reference given to the constructor, so callers act on the same object
		// that the forwarded calls reach.
		return this.meleeUI;
	}

	@Override
	public GameCameraManager getCameraManager() {
		// Returns the melee interface's own camera manager object, so state changed through it is
		// shared with direct users of the melee interface.
		return this.meleeUI.getCameraManager();
	}

	@Override
	public CineFilter getCineFilter() {
		return this.meleeUI.getCineFilter();
	}

	@Override
	public void displayTimedText(final float x, final float y, final float duration, final String message) {
		this.meleeUI.displayTimedText(x, y, duration, message);
	}

	@Override
	public CPlayerUnitOrderListener getUnitOrderListener() {
		// The returned order listener is whatever the melee interface holds; the wrapper neither
		// wraps nor caches it.
		return this.meleeUI.getUnitOrderListener();
	}

	@Override
	public CUnit getMouseFocusUnit() {
		return this.meleeUI.getMouseFocusUnit();
	}

	@Override
	public void selectUnit(final CUnit unit, final boolean select) {
		this.meleeUI.selectUnit(unit, select);
	}

	@Override
	public void clearSelection() {
		this.meleeUI.clearSelection();
	}

	@Override
	public void removedItem(final CItem item) {
		this.meleeUI.removedItem(item);
	}

	@Override
	public Scene getUiScene() {
		return this.meleeUI.getUiScene();
	}

	@Override
	public void endGame(final boolean scoreScreen) {
		this.meleeUI.endGame(scoreScreen);
	}

	@Override
	public boolean keyDown(final int keycode) {
		// The boolean result is the melee interface's own, so a caller reacting to it sees the
		// same answer as when calling the melee interface directly.
		return this.meleeUI.keyDown(keycode);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return this.meleeUI.keyUp(keycode);
	}

	@Override
	public CScriptDialog createScriptDialog(final GlobalScope scope) {
		// Dialogs are created by the melee interface, and all later dialog calls here go to that
		// same object. A dialog made through the wrapper can therefore be handled either through
		// the wrapper or directly.
		return this.meleeUI.createScriptDialog(scope);
	}

	@Override
	public void destroyDialog(final CScriptDialog dialog) {
		this.meleeUI.destroyDialog(dialog);
	}

	@Override
	public void clearDialog(final CScriptDialog dialog) {
		this.meleeUI.clearDialog(dialog);
	}

	@Override
	public void setScriptDialogTitle(final CScriptDialog dialog, final String title) {
		this.meleeUI.setScriptDialogTitle(dialog, title);
	}

	@Override
	public CScriptDialogButton createScriptDialogButton(final CScriptDialog dialog, final String text, final char hotkey) {
		return this.meleeUI.createScriptDialogButton(dialog, text, hotkey);
	}

	@Override
	public void displayScriptDialog(final CScriptDialog dialog, final boolean show) {
		this.meleeUI.displayScriptDialog(dialog, show);
	}

	@Override
	public CTimerDialog createTimerDialog(final CTimer timer) {
		// Timer dialogs follow the same route: both creation and removal reach the wrapped melee
		// interface.
		return this.meleeUI.createTimerDialog(timer);
	}

	@Override
	public void removeTimerDialog(final CTimerDialog dialog) {
		this.meleeUI.removeTimerDialog(dialog);
	}

	@Override
	public void setLeaderboard(final CLeaderboard leaderboard) {
		this.meleeUI.setLeaderboard(leaderboard);
	}

	@Override
	public void flashQuestDialogButton() {
		this.meleeUI.flashQuestDialogButton();
	}

	@Override
	public void forceQuestDialogUpdate() {
		this.meleeUI.forceQuestDialogUpdate();
	}

	@Override
	public void pingMinimap(final float x, final float y, final float duration) {
		// The two ping overloads are forwarded separately, so the short form keeps whatever
		// defaults the melee interface's own short form uses.
		this.meleeUI.pingMinimap(x, y, duration);
	}

	@Override
	public void pingMinimap(final float x, final float y, final float duration, final int red, final int green, final int blue, final boolean extraEffects) {
		this.meleeUI.pingMinimap(x, y, duration, red, green, blue, extraEffects);
	}

	@Override
	public void playMusic(final String tracks, final boolean random, final int index) {
		// The music calls forward track lists, indices, millisecond positions and volume exactly
		// as given. The wrapper does no range checks, so any limits are those of the melee
		// interface.
		this.meleeUI.playMusic(tracks, random, index);
	}

	@Override
	public void playMusicEx(final String tracks, final boolean random, final int index, final int fromMillis, final int fadeInMillis) {
		this.meleeUI.playMusicEx(tracks, random, index, fromMillis, fadeInMillis);
	}

	@Override
	public void stopMusic(final boolean fadeOut) {
		this.meleeUI.stopMusic(fadeOut);
	}

	@Override
	public void resumeMusic() {
		this.meleeUI.resumeMusic();
	}

	@Override
	public void setMapMusic(final String tracks, final boolean random, final int index) {
		this.meleeUI.setMapMusic(tracks, random, index);
	}

	@Override
	public void playMapMusic() {
		this.meleeUI.playMapMusic();
	}

	@Override
	public void setMusicVolume(final int volume) {
		this.meleeUI.setMusicVolume(volume);
	}

	@Override
	public void setMusicPlayPosition(final int millis) {
		this.meleeUI.setMusicPlayPosition(millis);
	}

	@Override
	public void dialogueSoundStarted(final String fileName) {
		this.meleeUI.dialogueSoundStarted(fileName);
	}

	@Override
	public void enableUserUI(final boolean enable) {
		// Enabling the user interface and enabling user control stay two separate calls, each
		// forwarded with its own flag.
		this.meleeUI.enableUserUI(enable);
	}

	@Override
	public void enableUserControl(final boolean enable) {
		this.meleeUI.enableUserControl(enable);
	}

	@Override
	public void showInterface(final boolean show, final float fadeDuration) {
		this.meleeUI.showInterface(show, fadeDuration);
	}

	@Override
	public void clearTextMessages() {
		this.meleeUI.clearTextMessages();
	}

	@Override
	public void setCinematicScene(final int portraitUnitId, final CPlayerColor color, final String speakerTitle, final String text, final float sceneDuration, final float voiceoverDuration) {
		// All six scene values are passed in the same order, so the wrapper adds no default for a
		// missing title or text.
		this.meleeUI.setCinematicScene(portraitUnitId, color, speakerTitle, text, sceneDuration, voiceoverDuration);
	}

	@Override
	public void endCinematicScene() {
		this.meleeUI.endCinematicScene();
	}

	@Override
	public void forceCinematicSubtitles(final boolean forceSubtitles) {
		this.meleeUI.forceCinematicSubtitles(forceSubtitles);
	}

	@Override
	public void hideCinematicPanels(final boolean hide) {
		this.meleeUI.hideCinematicPanels(hide);
	}

	@Override
	public UIFrame getOriginFrame(final int originFrameType, final int index) {
		// Frame lookups return the melee interface's frames themselves, so scripts that change a
		// found frame change the live interface.
		return this.meleeUI.getOriginFrame(originFrameType, index);
	}

	@Override
	public UIFrame getNamedFrame(final String name) {
		return this.meleeUI.getNamedFrame(name);
	}

	@Override
	public void setScriptFocus(final UIFrame frame, final boolean focus) {
		this.meleeUI.setScriptFocus(frame, focus);
	}

	@Override
	public void setFrameEventSink(final FrameEventSink sink) {
		// The wrapper does not store the sink; it is passed straight to the melee interface.
		this.meleeUI.setFrameEventSink(sink);
	}
}
