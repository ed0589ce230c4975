package com.normerel.zalsalix;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.movie.GdxMoviePlayer;
import com.normerel.zalsalix.movie.Movies;
import com.normerel.zalsalix.util.GraphicsContext;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.CanvasProvider;

/**
 * Switches screens and plays movies over them, and tracks the map screen and menu a switch leaves
 * behind so dispose can free them.
 */
public class ZalsalixGdxMultiScreenGame extends Game implements CanvasProvider {
	/** The map screen most recently switched away from, until it is disposed. */
	private ZalsalixGdxMapScreen leftMapScreen;

	/** The movie player rendered in place of the screen while it plays. */
	private GdxMoviePlayer moviePlayer;

	/** True while dispose runs. */
	private boolean closing;

	/**
	 * The menu of a map screen that was replaced by no screen, so it can be
	 * disposed with the game.
	 */
	private ZalsalixGdxMenuScreen endedMenuScreen;

	/**
	 * Whether the game is being disposed.
	 *
	 * @return whether dispose is running
	 */
	public boolean isClosing() {
		return closing;
	}

	/**
	 * The old player is unregistered and disposed before the new one is stored. Null only clears
	 * the player.
	 */
	public void setMoviePlayer(final GdxMoviePlayer moviePlayer) {
		if (this.moviePlayer != null) {
			Movies.removePlayer(this.moviePlayer);
			this.moviePlayer.dispose();
		}
		this.moviePlayer = moviePlayer;
		if (moviePlayer != null) {
			Movies.setPlayer(moviePlayer);
		}
	}

	@Override
	public void setScreen(final Screen screen) {
		// Read before the switch, because super.setScreen hides the old screen and makes the new
		// one current.
		final Screen previous = getScreen();
		super.setScreen(screen);
		// A switch only hides the map screen, so it is kept for dispose. Setting the same map
		// screen again does not count as leaving it.
		if ((previous instanceof ZalsalixGdxMapScreen) && (previous != screen)) {
			leftMapScreen = (ZalsalixGdxMapScreen) previous;
		}
		if (screen != null) {
			endedMenuScreen = null;
		}
		else if (previous instanceof ZalsalixGdxMapScreen) {
			// nothing replaced the map screen: keep its menu to dispose later
			endedMenuScreen = ((ZalsalixGdxMapScreen) previous).getMenuScreen();
		}
	}

	@Override
	public void create() {
	}

	@Override
	public void render() {
		// queued touch input is handled before rendering
		TouchInputRouter.drainInstalled();
		// While the movie reports it rendered, the screen is neither rendered nor checked.
		if ((this.moviePlayer != null) && (this.moviePlayer.render())) {
			return;
		}
		super.render();
		// Once the left map screen has disposed itself, it is forgotten so dispose does not free
		// it twice.
		if (leftMapScreen != null && leftMapScreen.isDisposed()) {
			leftMapScreen = null;
		}
	}

	@Override
	public void dispose() {
		// the flag is reset even if disposing a screen throws
		closing = true;
		try {
			disposeScreens();
		} finally {
			closing = false;
		}
	}

	private void disposeScreens() {
		Screen closingScreen = getScreen();
		// The field is cleared first, so a second dispose call does not dispose it again.
		final ZalsalixGdxMapScreen leftMapScreenLocal = leftMapScreen;
		leftMapScreen = null;
		// the movie player is disposed with the game
		setMoviePlayer(null);
		// hides the running screen without disposing it
		super.dispose();
		// Skipped when it is still the running screen, which is disposed below.
		if ((leftMapScreenLocal != null) && (leftMapScreenLocal != closingScreen)) {
			leftMapScreenLocal.dispose();
			// with no running screen, the left map screen's menu is disposed below in its place
			if (closingScreen == null) {
				closingScreen = leftMapScreenLocal.getMenuScreen();
			}
		}
		// A failing screen dispose is logged so the kept menu and the input processor are still
		// cleared.
		try {
			if (closingScreen instanceof ZalsalixGdxMapScreen) {
				final ZalsalixGdxMapScreen mapScreen = (ZalsalixGdxMapScreen) closingScreen;
				mapScreen.dispose(); // doesn't actually get done when we call "ZalsalixGdxMultiScreenGame.super.dispose()"
				if (mapScreen.getMenuScreen() != null) {
					mapScreen.getMenuScreen().dispose();
				}
			}
			else if (closingScreen != null) {
				closingScreen.dispose();
			}
		} catch (final RuntimeException exc) {
			Log.error(exc);
		}
		// the menu kept from a map screen that was replaced by no screen
		final ZalsalixGdxMenuScreen endedMenu = endedMenuScreen;
		endedMenuScreen = null;
		// Skipped when the same menu was already disposed as the closing screen.
		if ((endedMenu != null) && (endedMenu != closingScreen)) {
			try {
				endedMenu.dispose();
			} catch (final RuntimeException exc) {
				Log.error(exc);
			}
		}
		// With no screen, isLoadingMap reports true and getRunningMapScreen returns null.
		screen = null;
		if ((Gdx.input != null) && (Gdx.input.getInputProcessor() != null)) {
			// No events reach the disposed screens.
			Gdx.input.setInputProcessor(null);
		}
	}

	/**
	 * Whether no screen is up, or the menu screen is showing its loading screen.
	 *
	 * @return whether the map is loading
	 */
	public boolean isLoadingMap() {
		final Screen current = getScreen();
		// No screen at all counts as loading.
		return (current == null) || ((current instanceof ZalsalixGdxMenuScreen) && ((ZalsalixGdxMenuScreen) current).isLoadingScreenShown());
	}

	/**
	 * The map screen currently up, or null if there is none or it is disposed.
	 *
	 * @return the running match, if there is one
	 */
	public ZalsalixGdxMapScreen getRunningMapScreen() {
		final Screen current = getScreen();
		// A disposed map screen that is still current is not reported.
		if ((current instanceof ZalsalixGdxMapScreen) && !((ZalsalixGdxMapScreen) current).isDisposed()) {
			return (ZalsalixGdxMapScreen) current;
		}
		return null;
	}

	/**
	 * The GL context was lost: disposes the graphics resources and the screens
	 * through {@link GraphicsContext}, then drops the current screen.
	 */
	public void disposeLostScreens() {
		GraphicsContext.disposeLost(() -> {
			GammaOverlay.disposeLost();
			dispose();
		});
		// Dropped here as well, so getScreen returns null once this returns.
		screen = null;
	}

	@Override
	public float getWidth() {
		return Gdx.graphics.getWidth();
	}

	@Override
	public float getHeight() {
		return Gdx.graphics.getHeight();
	}
}
