package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.lua.LuaEnvironment;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

/**
 * The script hub of a game: the environments that a map's script runs in. So far it holds the
 * game's script environment; the natives classes are its pieces and register into it.
 */
public final class Jass2 {
	private Jass2() {
	}

	/**
	 * The script environment of a game in play: the program with its natives, the data source,
	 * the viewer and simulation that the natives act on, the script files it was built from and,
	 * for a map scripted in Lua, the Lua environment.
	 */
	public static final class CommonEnvironment {
		final JassProgram jassProgramVisitor;
		final DataSource dataSource;
		final War3MapViewer war3MapViewer;
		final CSimulation simulation;
		final String[] originalFiles;
		private final LuaEnvironment luaEnvironment;
		/** The in-game interface and its viewport, scene and frames; null in a game shown by none. */
		Viewport uiViewport;
		Scene uiScene;
		ZalsalixUI meleeUI;
		GameUI gameUI;
		/** A rectangle that natives fill for one call, never kept. */
		final Rectangle tempRect = new Rectangle();

		public CommonEnvironment(final JassProgram jassProgramVisitor, final DataSource dataSource,
				final War3MapViewer war3MapViewer, final String[] originalFiles, final LuaEnvironment luaEnvironment) {
			this.jassProgramVisitor = jassProgramVisitor;
			this.dataSource = dataSource;
			this.war3MapViewer = war3MapViewer;
			this.simulation = war3MapViewer.simulation;
			this.originalFiles = originalFiles;
			this.luaEnvironment = luaEnvironment;
		}

		/** The Lua environment of a map scripted in Lua, else null. */
		public LuaEnvironment getLuaEnvironment() {
			return this.luaEnvironment;
		}
	}
}
