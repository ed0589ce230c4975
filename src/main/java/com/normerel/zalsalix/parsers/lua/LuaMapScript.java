/*
 * Locates common.j, Blizzard.j and the map's Lua script in a data source, transpiles the two JASS
 * files into one Lua chunk, and loads both chunks plus a small Lua driver into a new
 * LuaEnvironment. load only defines things. runConfig then calls the driver's __config at once,
 * and start queues __start on the environment. Each driver entry point reruns blizzard.j and the
 * map chunk before calling the map's config or main, and reports errors through __report instead
 * of stopping. Static helpers decide whether Lua is enabled and whether a map uses Lua, and strip
 * a UTF-8 byte order mark.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.lua.LuaState;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

/**
 * Loads and runs a map's Lua script. {@code blizzard.j} is transpiled to Lua
 * from the game data's {@code common.j} and {@code Blizzard.j}.
 */
public final class LuaMapScript {
	private static final String DISABLE_PROPERTY = "zalsalix.lua.disabled";

	private static final String[] MAP_SCRIPTS = { "war3map.lua", "Scripts\\war3map.lua" };
	private static final String[] JASS_MAP_SCRIPTS = { "war3map.j", "Scripts\\war3map.j" };
	/**
	 * read tries these paths in order, so the copy in the Scripts folder wins over one at the
	 * root.
	 */
	private static final String[] COMMON = { "Scripts\\common.j", "common.j" };
	private static final String[] COMMON_AI = { "Scripts\\common.ai", "common.ai" };
	private static final String[] BLIZZARD = { "Scripts\\Blizzard.j", "Scripts\\blizzard.j", "Blizzard.j" };

	/**
	 * Defines {@code __start} and {@code __config}, which run blizzard.j and the map
	 * chunk, then the map's {@code main} or {@code config}.
	 */
	private static final String DRIVER = String.join("\n",
		"local arithmetic = {__ra, __rs, __rm, __rd, __req, __i2r, __href, __hkeep}",
		"local function run(name, chunk, ...)",
		"  local ok, err = xpcall(chunk, __wc_traceback, ...)",
		"  if not ok then __report(name .. ': ' .. tostring(err)) end",
		"  return ok",
		"end",
		"local function map()",
		"  if __map_written then return run('war3map.lua', __map, table.unpack(arithmetic)) end",
		"  return run('war3map.lua', __map)",
		"end",
		"function __start()",
		"  __early(true)",
		"  run('blizzard.j', __blizzard, table.unpack(arithmetic))",
		"  local loaded = map()",
		"  __early(false)",
		"  if loaded then",
		"    if main then run('main', main) else __report('war3map.lua has no main function') end",
		"  end",
		"end",
		"function __config()",
		"  run('blizzard.j', __blizzard, table.unpack(arithmetic))",
		"  if map() then",
		"    if config then run('config', config) else __report('war3map.lua has no config function') end",
		"  end",
		"end");

	/**
	 * True if the data source has any of the candidate files.
	 */
	private static boolean has(final DataSource source, final String[] candidates) {
		for (final String candidate : candidates) {
			if (source.has(candidate)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEnabled() {
		// Turned off by the system property zalsalix.lua.disabled=true, or when LuaState reports
		// no support.
		return !Boolean.getBoolean(DISABLE_PROPERTY) && LuaState.isSupported();
	}

	/**
	 * Loads the map scripts and prepares the driver. The Lua state is idle until
	 * {@link #runConfig()} and {@link #start()} are invoked.
	 */
	public static LuaMapScript load(final DataSource dataSource, final GlobalScope globalScope,
			final LuaEnvironment.Host host) throws IOException {
		return load(dataSource, globalScope, host, null);
	}

	public static LuaMapScript load(final DataSource dataSource, final GlobalScope globalScope,
			final LuaEnvironment.Host host, final JassNativeManager nativeManager) throws IOException {
		final String commonJass = read(dataSource, COMMON);
		final String blizzardJass = read(dataSource, BLIZZARD);
		final String blizzardLua = JassToLuaTranspiler.transpile(commonJass, blizzardJass);
		final byte[] mapLua;
		try (InputStream stream = dataSource.getResourceAsStream(
				has(dataSource, new String[] { MAP_SCRIPTS[0] }) ? MAP_SCRIPTS[0] : MAP_SCRIPTS[1])) {
			mapLua = withoutByteOrderMark(IOUtils.toByteArray(stream));
		}
		final LuaEnvironment environment = new LuaEnvironment(globalScope, host);
		// Only RuntimeException is caught here; the environment is closed before it is rethrown.
		try {
			if (has(dataSource, COMMON_AI)) {
				environment.bindCommonAiNatives(read(dataSource, COMMON_AI), nativeManager);
			}
			environment.defineChunk("__blizzard", blizzardLua.getBytes(StandardCharsets.UTF_8), "blizzard.lua");
			environment.defineChunk("__map", mapLua, "war3map.lua");
			if (JassToLuaTranspiler.isWritten(mapLua)) {
				// With this flag set, the driver passes the map chunk the same arithmetic helper
				// values it gives blizzard.j.
				environment.runEngineChunk("__map_written = true");
				environment.handles().setReuseIds(true);
			}
			// Running the driver builds the arithmetic table once and defines __start and
			// __config. The chunks run only when those functions are called.
			environment.runEngineChunk(DRIVER);
		}
		catch (final RuntimeException runtimeException) {
			environment.close();
			throw runtimeException;
		}
		return new LuaMapScript(environment);
	}

	private LuaMapScript(final LuaEnvironment environment) {
		this.environment = environment;
	}

	private final LuaEnvironment environment;

	private static String read(final DataSource dataSource, final String[] candidates) throws IOException {
		for (final String candidate : candidates) {
			if (dataSource.has(candidate)) {
				try (InputStream stream = dataSource.getResourceAsStream(candidate)) {
					return new String(IOUtils.toByteArray(stream), StandardCharsets.UTF_8);
				}
			}
		}
		// Names every candidate when none is found, so for common.j the message lists both
		// Scripts\common.j and common.j.
		throw new IOException("The game data has none of " + String.join(", ", candidates));
	}

	/**
	 * True when the map has a Lua script and no JASS script.
	 */
	public static boolean usesLua(final DataSource dataSource) {
		// A map that has both scripts counts as JASS.
		return has(dataSource, MAP_SCRIPTS) && !has(dataSource, JASS_MAP_SCRIPTS);
	}

	public static byte[] withoutByteOrderMark(byte[] bytes) {
		// Masks with 0xFF because Java bytes are signed. A 5-byte input starting EF BB BF returns
		// its last 2 bytes; any other input is returned as the same array.
		return bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
				&& (bytes[2] & 0xFF) == 0xBF ? Arrays.copyOfRange(bytes, 3, bytes.length) : bytes;
	}

	public void close() {
		this.environment.close();
	}

	public LuaEnvironment getEnvironment() {
		return this.environment;
	}

	/**
	 * Reports the natives declared in {@code common.j} against this environment.
	 */
	public LuaNativeReport nativeReport(final DataSource dataSource, final Collection<String> argumentTypes)
			throws IOException {
		return LuaNativeReport.compute(read(dataSource, COMMON), this.environment, argumentTypes);
	}

	public void runConfig() {
		Log.info("Lua script: config");
		// Runs synchronously, unlike start, which only queues __start.
		this.environment.runNow(this.environment.getEngineFunction("__config"));
	}

	public void start() {
		this.environment.queue(this.environment.getEngineFunction("__start"), true);
	}

}
