/*
 * Gathers into one contract everything the script natives ask of the in-game interface: camera,
 * text, selection, dialogs and timer windows, leaderboard, minimap pings, music, cinematics and
 * frames. Dialogs, buttons and timer windows are handles made through this interface and then
 * passed back to it. A dialog must therefore come from createScriptDialog before its title,
 * buttons or display are set, and a timer window from createTimerDialog before it is removed. The
 * music methods take the same ';'-separated track lists and 0 to 127 volume that MusicPlayer
 * handles.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

/**
 * The in-game user interface of a map as the script environments hold it: the melee interface
 * that shows the game to the local player. Script environments are handed it when they start;
 * the natives show the game through it.
 */
public interface ZalsalixUI {
	/** The local player's game camera. */
	GameCameraManager getCameraManager();

	/** The full-screen filter that cinematics fade in and out. */
	CineFilter getCineFilter();

	/** Shows the text to the local player for the duration in seconds, at the offset given. */
	void displayTimedText(float x, float y, float duration, String message);

	/** Where the local player's orders and the script's synced data go to reach every player. */
	CPlayerUnitOrderListener getUnitOrderListener();

	/** The unit under the local player's mouse, or null. */
	CUnit getMouseFocusUnit();

	/** A script adds the unit to the local player's selection (true) or takes it out (false). */
	void selectUnit(CUnit unit, boolean select);

	/** A script empties the local player's selection. */
	void clearSelection();

	/** The item left the game: what showed it goes. */
	void removedItem(CItem item);

	/** The scene of the interface's models and sounds. */
	Scene getUiScene();

	/** Ends the game for the local player: to the score screen, or out of the game. */
	void endGame(boolean scoreScreen);

	/** A key of the local player goes down or up, as if pressed; whether the interface took it. */
	boolean keyDown(int keycode);

	boolean keyUp(int keycode);

	// A script's dialogs and timer windows.
	CScriptDialog createScriptDialog(GlobalScope scope);

	void destroyDialog(CScriptDialog dialog);

	/** The dialog loses its title and buttons. */
	void clearDialog(CScriptDialog dialog);

	/**
	 * The title is the text above the dialog's buttons, which CScriptDialog stacks beneath it.
	 */
	void setScriptDialogTitle(CScriptDialog dialog, String title);

	/**
	 * The hotkey arrives as a char, while CScriptDialogButton keeps an int in which 0 means no
	 * key.
	 */
	CScriptDialogButton createScriptDialogButton(CScriptDialog dialog, String text, char hotkey);

	/**
	 * Several dialogs may show at once; CScriptDialog.shownLast finds the one shown last among
	 * them by their shown order.
	 */
	void displayScriptDialog(CScriptDialog dialog, boolean show);

	/**
	 * The window counts this timer down unless a script gives it its own time; see
	 * CTimerDialog.getRemainingSeconds.
	 */
	CTimerDialog createTimerDialog(CTimer timer);

	/**
	 * Takes down a window made by createTimerDialog.
	 */
	void removeTimerDialog(CTimerDialog dialog);

	/** The leaderboard that shows, or none for null. */
	void setLeaderboard(CLeaderboard leaderboard);

	// The quest dialog's button flashes; the dialog shows the quest log anew.
	void flashQuestDialogButton();

	void forceQuestDialogUpdate();

	/** A ping on the minimap at the point, for the seconds. */
	void pingMinimap(float x, float y, float duration);

	/** A ping of the colour (red, green and blue bytes); extraEffects shows it with its birth too. */
	void pingMinimap(float x, float y, float duration, int red, int green, int blue, boolean extraEffects);

	// The music: a list of tracks separated by ';', from the one picked (at random or by index).
	void playMusic(String tracks, boolean random, int index);

	/**
	 * Like playMusic, but starting fromMillis into the picked track; MusicPlayer seeks only for
	 * values above zero.
	 */
	void playMusicEx(String tracks, boolean random, int index, int fromMillis, int fadeInMillis);

	void stopMusic(boolean fadeOut);

	void resumeMusic();

	/** The map's own music (null for none), which playMapMusic plays. */
	void setMapMusic(String tracks, boolean random, int index);

	/**
	 * Plays what setMapMusic last stored; in MusicPlayer a null list stops the music instead.
	 */
	void playMapMusic();

	/** The script's volume of the music, from 0 to 127. */
	void setMusicVolume(int volume);

	/**
	 * The position is in milliseconds into the current track.
	 */
	void setMusicPlayPosition(int millis);

	/** A sound file of the script that is a dialogue started: a cinematic's speaker talks along. */
	void dialogueSoundStarted(String fileName);

	// Cinematic mode and the interface's parts.
	void enableUserUI(boolean enable);

	void enableUserControl(boolean enable);

	void showInterface(boolean show, float fadeDuration);

	void clearTextMessages();

	void setCinematicScene(int portraitUnitId, CPlayerColor color, String speakerTitle, String text,
			float sceneDuration, float voiceoverDuration);

	/**
	 * Ends the scene that setCinematicScene began.
	 */
	void endCinematicScene();

	void forceCinematicSubtitles(boolean forceSubtitles);

	void hideCinematicPanels(boolean hide);

	// The interface's frames as the script's frame natives reach them.
	/** The frame of an origin (game UI, portrait, minimap...) of the index, made on first use. */
	UIFrame getOriginFrame(int originFrameType, int index);

	/** The interface's own frame of that name, or null. */
	UIFrame getNamedFrame(String name);

	/** The frame takes the keyboard (true) or gives it back (false). */
	void setScriptFocus(UIFrame frame, boolean focus);

	/** Where the clicks, presses and hovers of frames go. */
	void setFrameEventSink(FrameEventSink sink);
}
