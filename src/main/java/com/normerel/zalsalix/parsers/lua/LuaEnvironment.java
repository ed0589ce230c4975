/*
 * Connects a Lua script runtime to the Jass interpreter's global scope. The constructor builds a
 * LuaState with a private engine table kept in the registry, registers game natives as Lua
 * functions through LuaNative, and copies plain Jass globals into Lua globals. Each native call
 * turns Lua stack values into Jass values, calls the native with the current thread's trigger
 * scope, and pushes the result back. Reference counts in the engine's __wc table keep Lua
 * callbacks alive while timers, triggers, conditions and filters hold them. Handles cross as light
 * userdata ids through LuaHandles, and capture and restore persist the Lua state, handle table and
 * live coroutines together.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.function.JassParameter;
import com.normerel.interpreter.ast.function.NativeJassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.interpreter.ast.util.HandleReferences;
import com.normerel.interpreter.ast.util.JassNumbers;
import com.normerel.interpreter.ast.util.JassStrings;
import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.lua.LuaCoroutine;
import com.normerel.zalsalix.lua.LuaFunction;
import com.normerel.zalsalix.lua.LuaNativeError;
import com.normerel.zalsalix.lua.LuaRandomSource;
import com.normerel.zalsalix.lua.LuaState;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most helpers below leave the Lua stack as they found it unless they say they push; capture and
 * restore also reset the top to the value they saved on entry.
 */
public final class LuaEnvironment implements AutoCloseable {

	/**
	 * Maps a native name to the kind number passed to the engine's __wc_track: 1 records a created
	 * boolexpr's code, 2 an added action, 3 an added condition that shares its boolexpr's code, 4
	 * frees a destroyed boolexpr, 5 frees a removed action or condition, 6 and 7 clear a trigger's
	 * actions or conditions, and 8 clears both when the trigger is destroyed. A name that is
	 * absent gets ownership 0 and is not tracked.
	 */
	private static final Map<String, Integer> CODE_OWNERSHIP = new HashMap<>();
	static {
		CODE_OWNERSHIP.put("Condition", 1);
		CODE_OWNERSHIP.put("Filter", 1);
		CODE_OWNERSHIP.put("TriggerAddAction", 2);
		CODE_OWNERSHIP.put("TriggerAddCondition", 3);
		CODE_OWNERSHIP.put("DestroyBoolExpr", 4);
		CODE_OWNERSHIP.put("DestroyCondition", 4);
		CODE_OWNERSHIP.put("DestroyFilter", 4);
		CODE_OWNERSHIP.put("TriggerRemoveAction", 5);
		CODE_OWNERSHIP.put("TriggerRemoveCondition", 5);
		CODE_OWNERSHIP.put("TriggerClearActions", 6);
		CODE_OWNERSHIP.put("TriggerClearConditions", 7);
		CODE_OWNERSHIP.put("DestroyTrigger", 8);
	}
	/**
	 * Natives whose first handle argument is released after the call, in addition to every native
	 * whose name starts with Destroy (see destroysFirstArgument).
	 */
	private static final Set<String> REMOVING_NATIVES = new HashSet<>(Arrays.asList("RemoveUnit", "RemoveItem",
			"RemoveDestructable", "RemoveLocation", "RemoveRect", "RemoveRegion", "RemoveWeatherEffect"));
	/**
	 * Natives that may put the current Jass thread to sleep; LuaNative only allows them inside the
	 * coroutine the running continuation owns, and yields that coroutine once the thread is
	 * sleeping.
	 */
	private static final String[] SLEEPING_NATIVES = { "TriggerSleepAction", "TriggerWaitForSound", "Sleep" };
	/**
	 * The callback of these natives is retained only for the length of the native call and
	 * released in a finally right after it returns, because nothing holds it afterwards.
	 */
	private static final Set<String> CODE_ONLY_DURING_CALL = new HashSet<>(
			Arrays.asList("ForGroup", "ForForce", "EnumDestructablesInRect", "EnumItemsInRect"));
	/**
	 * Registry key of the engine table, also used as that table's name in the permanents table for
	 * persistence.
	 */
	private static final String ENGINE = "wc.engine";
	/**
	 * The zalsalix.lua.operations system property can override this default.
	 */
	private static final long OPERATION_LIMIT = Long.getLong("zalsalix.lua.operations", 4_000_000_000L);
	/**
	 * Boolean.getBoolean reads the system property; when it is true, updateClock logs statistics
	 * at most once every 60 game seconds.
	 */
	private static final boolean MEMORY_LOG = Boolean.getBoolean("zalsalix.lua.memlog");

	// Lua value type tags
	private static final int TNIL = 0;
	private static final int TBOOLEAN = 1;
	private static final int TLIGHTUSERDATA = 2;
	private static final int TNUMBER = 3;
	private static final int TSTRING = 4;
	/**
	 * Tag 5 is not needed here; the tag order matches the types array in badArgument, where index
	 * 6 is "function".
	 */
	private static final int TFUNCTION = 6;
	/**
	 * Passed as a stack index to getField and setField so that the engine table is stored in, and
	 * read back from, the Lua registry under ENGINE.
	 */
	private static final int REGISTRY_INDEX = -1001000;

	/**
	 * Defines the global FourCC, which packs the first four bytes of a string into one integer
	 * with the first byte most significant, e.g. "hfoo" gives 104*16777216 + 102*65536 + 111*256 +
	 * 111 = 1751543663.
	 */
	private static final String FOUR_CC = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\nfunction FourCC(id) return string.byte(id, 1) * 16777216 + string.byte(id, 2) * 65536 + string.byte(id, 3) * 256 + string.byte(id, 4) end";
	/**
	 * Defines the engine function __wc_count. Starting at its caller's stack level and walking
	 * every level above, it scans each frame's locals. For each local named __c_<x> whose value is
	 * false, it calls __href(nil, v) when the local named <x> holds a non-nil v, then sets the
	 * __c_ flag to true so that the next call skips it. LuaNative.call runs it just before
	 * yielding for a sleep.
	 */
	private static final String SLEEP_COUNT = "__wc_count = (function() local getinfo, getlocal, setlocal, sub = debug.getinfo, debug.getlocal, debug.setlocal, string.sub return function() local level = 2 while getinfo(level, 'l') do local values, pending, i = {}, {}, 1 while true do local name, value = getlocal(level, i) if not name then break end if sub(name, 1, 4) == '__c_' then if value == false then pending[#pending + 1] = i end else values[name] = value end i = i + 1 end for _, index in ipairs(pending) do local name = getlocal(level, index) local value = values[sub(name, 5)] if value ~= nil then __href(nil, value) end setlocal(level, index, true) end level = level + 1 end end end)() ";
	// also hides debug and collectgarbage from scripts
	private static final String HIDDEN_LIBRARIES = SLEEP_COUNT
			+ "__wc_traceback = debug.traceback _G.debug = nil _G.collectgarbage = nil";

	/**
	 * What the environment needs from the game: clock values, print output and a random source,
	 * plus optional hooks whose defaults do nothing.
	 */
	public interface Host {

		/**
		 * Added to the whole seconds of gameSeconds to form the clock time passed to
		 * LuaState.setClock.
		 */
		public long startTimeSeconds();

		public double gameSeconds();

		public void print(String text);

		public LuaRandomSource random();

		/**
		 * The constructor passes gameReleased here; with this default no game releases reach the
		 * environment except through direct calls to released.
		 */
		public default void watchReleases(Consumer<Object> consumer) {
		}

		/**
		 * Called from the engine function __early with the Lua truthiness of its first argument.
		 */
		public default void setEarlyHandleIds(boolean earlyHandleIds) {
		}

		/**
		 * Called by released only when LuaHandles actually released the object.
		 */
		public default void forgetHandle(Object object) {
		}

		/**
		 * When true, bindNatives also registers natives with no implementation, as no-ops that
		 * warn once.
		 */
		public default boolean isLobby() {
			return false;
		}

		public default int timeZoneOffsetSeconds() {
			return 0;
		}
	}

	/** Persisted Lua state and handle table of one environment. */
	public static final class Snapshot {
		/**
		 * state holds the bytes LuaState.persist produced for the capture root, handles holds
		 * LuaHandles.snapshot(), and releasedHandleIds holds the ids of released handles; restore
		 * feeds all three back.
		 */
		byte[] state;
		List<HandleJassValue> handles;
		int[] releasedHandleIds;
	}

	/**
	 * Lua-callable wrapper for one Jass native. The constructor works out every per-name flag
	 * once, so call only tests booleans on each invocation.
	 */
	private final class LuaNative implements LuaFunction {
		private final NativeJassFunction function;
		private final String name;
		private final List<JassParameter> parameters;
		private final boolean sleeps;
		/**
		 * Zero-based indices of parameters of type code; for example parameters (timer, real,
		 * code) give [2].
		 */
		private final int[] codeParameters;
		private final boolean duringCall;
		private final boolean timerStart;
		/**
		 * Kind number for __wc_track, or 0 when this native's callbacks are not tracked.
		 */
		private final int ownership;
		private final boolean destroys;
		private final boolean handleIdOf;

		public LuaNative(final NativeJassFunction function) {
			this.function = function;
			this.name = function.getName();
			this.parameters = function.getParameters();
			boolean sleeping = false;
			for (final String native_ : SLEEPING_NATIVES) {
				sleeping |= native_.equals(this.name);
			}
			this.sleeps = sleeping;
			final List<Integer> code = new ArrayList<>();
			for (int i = 0; i < this.parameters.size(); i++) {
				if (this.parameters.get(i).getType() == JassType.CODE) {
					code.add(i);
				}
			}
			// Turns the collected indices into a plain int array so holdCode can iterate without
			// boxing.
			this.codeParameters = code.stream().mapToInt(Integer::intValue).toArray();
			this.duringCall = CODE_ONLY_DURING_CALL.contains(this.name);
			this.timerStart = "TimerStart".equals(this.name);
			this.ownership = CODE_OWNERSHIP.getOrDefault(this.name, 0);
			this.destroys = destroysFirstArgument(this.name, this.parameters);
			this.handleIdOf = "GetHandleId".equals(this.name);
		}

		/**
		 * Adds one engine reference for each code argument that is a LuaCodeJassValue, before the
		 * native runs, so the callback survives until someone releases it. Nil code arguments are
		 * null and are skipped. The returned list is what call later releases (during-call
		 * natives) or hands over to timer or trigger bookkeeping.
		 */
		private List<LuaCodeJassValue> holdCode(final List<JassValue> args) {
			if (this.codeParameters.length == 0) {
				return Collections.emptyList();
			}
			final List<LuaCodeJassValue> held = new ArrayList<>(this.codeParameters.length);
			for (final int i : this.codeParameters) {
				if (args.get(i) instanceof LuaCodeJassValue) {
					final LuaCodeJassValue code = (LuaCodeJassValue) args.get(i);
					retainCode(code.getId());
					held.add(code);
				}
			}
			return held;
		}

		/**
		 * Converts each declared parameter from the stack and rejects sleeping outside the owning
		 * coroutine. It then retains code arguments and calls the native with the current thread's
		 * trigger scope. After that it updates callback ownership, releases a destroyed first
		 * argument, and pushes at most one result, yielding instead of returning when the native
		 * put this thread to sleep. Extra Lua arguments beyond the parameter count are ignored.
		 */
		@Override
		public int call(final LuaState l) {
			final int count = this.parameters.size();
			final int given = l.getTop();
			// A released handle would turn into null in toNativeArgument, so GetHandleId answers
			// early with the id the handle had, without calling the native.
			if (this.handleIdOf && given >= 1 && l.type(1) == TLIGHTUSERDATA
					&& handles.isReleased(l.toLightUserdata(1))) {
				// a released handle still reports the id it had
				final int id = handles.releasedHandleId(l.toLightUserdata(1));
				l.setTop(0);
				l.pushInteger(id);
				return 1;
			}
			final List<JassValue> args = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				// A missing trailing argument is converted as nil, so it fails for integer, real
				// and string parameters but becomes false, null or a null handle for boolean, code
				// and handle ones.
				args.add(toNativeArgument(this.name, this.parameters.get(i).getType(), i + 1, i < given));
			}
			final LuaContinuation running = LuaEnvironment.this.running.peek();
			// A sleep needs a continuation on the running stack whose coroutine is the one
			// currently executing in l, because the yield further down suspends that coroutine.
			if (this.sleeps
					&& (running == null || !l.isRunning(running.getCoroutine()))) {
				throw new LuaNativeError("cannot wait in " + this.name + " outside the function the thread runs");
			}
			final List<LuaCodeJassValue> codeArguments = holdCode(args);
			final JassThread thread = globalScope.getCurrentThread();
			final TriggerExecutionScope triggerScope = thread == null ? TriggerExecutionScope.EMPTY
					: thread.triggerScope;
			// While callDepth is above zero, gameReleased queues releases instead of applying
			// them, so handles the native is still working with keep their ids. The outer finally
			// flushes the queue when the outermost call ends, even if the native throws.
			callDepth++;
			JassValue result;
			try {
				try {
					result = this.function.call(args, globalScope, triggerScope);
				} finally {
					// Runs even when the native throws, so a during-call callback never keeps the
					// reference holdCode gave it.
					if (this.duringCall) {
						for (final LuaCodeJassValue code : codeArguments) {
							releaseCode(code.getId());
						}
					}
				}
				// TimerStart hands its callback reference to the engine timer table, DestroyTimer
				// drops the timer's entry, and natives with an ownership kind go to __wc_track.
				// These steps run only after the native returned normally.
				if (this.timerStart) {
					keepTimerCode(args, codeArguments);
				} else if ("DestroyTimer".equals(this.name)) {
					forgetTimerCode(args);
				} else if (this.ownership != 0) {
					trackCode(this.ownership, args, result, codeArguments);
				}
				// The release comes after the native call so the native still sees a live handle;
				// isSet skips null first arguments.
				if (this.destroys && isSet(args.get(0))) {
					released(((HandleJassValue) args.get(0)).getJavaValue());
				}
			} finally {
				if (--callDepth == 0) {
					releasePending();
				}
			}
			// Clears the arguments so the optional result is the only value on the stack.
			l.setTop(0);
			// Yields only when this native slept and the sleeping thread is the one the running
			// continuation drives.
			final boolean waiting = this.sleeps && running != null && thread != null && thread == running.getThread()
					&& thread.isSleeping();
			if (waiting) {
				// __wc_count must run before the yield so that handle references in every
				// suspended frame are recorded while the frames are still reachable.
				getEngine("__wc_count");
				l.call(0, 0);
			}
			// pushJassValue pushes nothing for a null result, such as a native that returns
			// nothing, so the call then reports zero results.
			final boolean hasResult = pushJassValue(withoutNullObject(result));
			return waiting ? l.yield(hasResult ? 1 : 0) : hasResult ? 1 : 0;
		}
	}

	/**
	 * True when the first parameter is a handle type and the name starts with Destroy or is in
	 * REMOVING_NATIVES; for example DestroyTimer(timer) gives true, while a Destroy native with no
	 * parameters gives false.
	 */
	private static boolean destroysFirstArgument(final String name, final List<JassParameter> parameters) {
		return !parameters.isEmpty() && parameters.get(0).getType() instanceof HandleJassType
				&& (name.startsWith("Destroy") || REMOVING_NATIVES.contains(name));
	}

	private final GlobalScope globalScope;
	private final Host host;
	private final LuaState lua;
	/**
	 * Maps game objects to the light userdata ids Lua sees, and remembers ids of released handles.
	 */
	private final LuaHandles handles = new LuaHandles();
	/**
	 * Objects the game released while a native call was running; releasePending applies them once
	 * callDepth returns to zero.
	 */
	private final List<Object> pendingReleases = new ArrayList<>();
	private int callDepth;
	/**
	 * Starts at MAX_VALUE so that the updateClock call made before the engine functions exist can
	 * never reach statistics; the constructor lowers it to 0 at the end of setup.
	 */
	private double nextMemoryLog = Double.MAX_VALUE;
	/**
	 * Continuations pushed by enter and popped by leave; the top one is the only place a sleeping
	 * native may run.
	 */
	private final Deque<LuaContinuation> running = new ArrayDeque<>();
	private final List<String> nativeNames = new ArrayList<>();
	/**
	 * Native names already warned about, so each missing native logs once.
	 */
	private final Set<String> missingReported = new HashSet<>();
	/**
	 * Continuations between started and finished, in start order; capture numbers their coroutines
	 * from 1 in this order.
	 */
	private final Set<LuaContinuation> live = new LinkedHashSet<>();

	/**
	 * The order of the setup steps matters. The engine table must be in the registry before
	 * runEngine, and natives must be bound before BOOTSTRAP checks SetRandomSeed, GetRandomInt,
	 * GetRandomReal and UnitAlive. __wc_freeze_perms must run after every engine C function is
	 * registered and before HIDDEN_LIBRARIES removes debug, which it needs for debug.getinfo.
	 */
	public LuaEnvironment(final GlobalScope globalScope, final Host host) {
		this.globalScope = globalScope;
		this.host = host;
		this.lua = new LuaState();
		this.lua.setRandomSource(host.random());
		this.lua.setPrintHandler(host::print);
		// Sets the Lua clock before any script chunk runs.
		updateClock();
		this.lua.setOperationLimit(OPERATION_LIMIT);
		// the engine environment falls back to the script globals for reads
		this.lua.load("return setmetatable({}, {__index = _G})", "=wc");
		this.lua.call(0, 1);
		// setField pops the new table into the registry, leaving the stack as it was.
		this.lua.setField(REGISTRY_INDEX, ENGINE);
		// codes maps code id to function, ids maps function to code id, count is the last id
		// handed out, refs holds reference counts per id, timers maps a timer's handle id to its
		// callback id, and starts counts TimerStart calls.
		runEngine("""
				__wc = {codes = {}, ids = {}, count = 0, refs = {}, timers = {}, starts = 0}""");
		bindNatives();
		// Registered as a script global outside bindNatives, which skips the ExecuteFunc native.
		this.lua.register("ExecuteFunc", this::executeFunc);
		// Logs the displayed first argument, or a fixed text when called with no arguments.
		registerEngine("__report", l -> {
			Log.error(l.getTop() > 0 ? l.display(1) : "script error");
			return 0;
		});
		runEngine(BOOTSTRAP);
		this.lua.run(FOUR_CC, "=luahelper.lua");
		registerArithmetic();
		registerEngine("__early", l -> {
			host.setEarlyHandleIds(l.toBoolean(1));
			return 0;
		});
		// Called by the globals proxy in BOOTSTRAP on each numeric assignment with the key, the
		// previous value (0.0 when there was none) and the new value.
		registerEngine("__wc_variable", l -> {
			globalScope.scriptVariableChanged(l.toStringValue(1), l.toNumber(2), l.toNumber(3));
			return 0;
		});
		// handles print as their type name and an address
		registerEngine("__wc_tostring", l -> {
			final HandleJassValue handle = handles.get(l.toLightUserdata(1));
			// An unknown id prints as "userdata". The id is shifted left by 4 and added to a fixed
			// constant, then printed as 16 upper-case hex digits.
			l.pushString((handle == null ? "userdata" : handle.getType().getName()) + ": "
					+ String.format("%016X", (l.toLightUserdata(1) << 4) + 2179956801536L));
			return 1;
		});
		// Light userdata values share one metatable in Lua, so setting it through the handle 0
		// gives every handle __tostring. The chunk runs with the engine as _ENV, which is where
		// __wc_tostring lives.
		this.lua.load("local _ENV, handle = ... debug.setmetatable(handle, {__tostring = __wc_tostring})",
				"=wc");
		pushEngine();
		this.lua.pushLightUserdata(0);
		this.lua.call(2, 0);
		exportGlobals();
		// the first memory log comes at the next clock update
		nextMemoryLog = 0;
		// records the C functions the engine provides as persistence permanents
		runEngine("__wc_freeze_perms()");
		// SLEEP_COUNT comes first in this chunk because it captures the debug functions as
		// upvalues before the rest of the chunk removes debug from _G.
		runEngine(HIDDEN_LIBRARIES);
		// From here on, game releases reach gameReleased, which respects callDepth.
		host.watchReleases(this::gameReleased);
	}

	/**
	 * Runs with _ENV set to the engine table, so plain function definitions land there, out of
	 * script reach, while _G.-prefixed ones become script globals. __wc_release drops a code only
	 * when its count reaches zero; retaining twice and releasing once leaves refs[id] = 1. In
	 * __wc_track, owned maps a handle id to the code id it keeps, and shared lists each trigger's
	 * action and condition handles for clearing. Kind 3 adds a reference because the condition
	 * shares its boolexpr's code. __wc_timer reports true on every 64th start.
	 */
	private static final String BOOTSTRAP = String.join("\n",
			"local _G = _G function _G.__jarray(default)",
			"  return setmetatable({}, {__index = function() return default end})",
			"end",
			"do",
			"  local store = {}",
			"  _G.globals = setmetatable({}, {",
			"    __index = function(t, k) local v = store[k] if v ~= nil then return v end return _G[k] end,",
			"    __newindex = function(t, k, v)",
			"      local old = store[k]",
			"      store[k] = v",
			"      if type(v) == 'number' then __wc_variable(k, old or 0.0, v) end",
			"    end,",
			"    __call = function(self, declare) declare(self) end})",
			"end",
			"_G.loadstring = nil",
			// math.random follows the game's random natives when they exist
			"if SetRandomSeed and GetRandomInt and GetRandomReal then",
			"  local seed, int, real = SetRandomSeed, GetRandomInt, GetRandomReal",
			"  function math.randomseed(x) seed(x) end",
			"  function math.random(m, n)",
			"    if m == nil then return real(0, 1) end",
			"    if n == nil then return int(1, m) end",
			"    return int(m, n)",
			"  end",
			"end",
			"function __wc_retain(id)",
			"  local refs = __wc.refs",
			"  refs[id] = (refs[id] or 0) + 1",
			"end",
			"function __wc_release(id)",
			"  local refs = __wc.refs",
			"  local n = (refs[id] or 0) - 1",
			"  if n > 0 then refs[id] = n return end",
			"  refs[id] = nil",
			"  local f = __wc.codes[id]",
			"  if f ~= nil then __wc.ids[f] = nil __wc.codes[id] = nil end",
			"end",
			"function __wc_track(kind, a, b, r, id)",
			"  local wc = __wc",
			"  local owned = wc.owned or {}",
			"  wc.owned = owned",
			"  local shared = wc.shared or {}",
			"  wc.shared = shared",
			"  local function free(h)",
			"    local held = owned[h]",
			"    if held then owned[h] = nil __wc_release(held) end",
			"  end",
			"  local function lists(trigger)",
			"    local s = shared[trigger]",
			"    if not s then s = {actions = {}, conditions = {}} shared[trigger] = s end",
			"    return s",
			"  end",
			"  local function clear(list)",
			"    for i = 1, #list do free(list[i]) end",
			"    return {}",
			"  end",
			"  if kind == 1 then",
			"    if r and id then owned[r] = id end",
			"  elseif kind == 2 then",
			"    if r and id then owned[r] = id local s = lists(a) s.actions[#s.actions + 1] = r end",
			"  elseif kind == 3 then",
			"    local held = b and owned[b]",
			"    if r and held then",
			"      __wc_retain(held)",
			"      owned[r] = held",
			"      local s = lists(a)",
			"      s.conditions[#s.conditions + 1] = r",
			"    end",
			"  elseif kind == 4 then",
			"    if a then free(a) end",
			"  elseif kind == 5 then",
			"    if b then free(b) end",
			"  elseif kind == 6 then",
			"    local s = a and shared[a]",
			"    if s then s.actions = clear(s.actions) end",
			"  elseif kind == 7 then",
			"    local s = a and shared[a]",
			"    if s then s.conditions = clear(s.conditions) end",
			"  elseif kind == 8 then",
			"    local s = a and shared[a]",
			"    if s then",
			"      clear(s.actions)",
			"      clear(s.conditions)",
			"      shared[a] = nil",
			"    end",
			"  end",
			"end",
			"function __wc_stats()",
			"  local function count(t) local n = 0 for _ in pairs(t or {}) do n = n + 1 end return n end",
			"  return 'codes ' .. count(__wc.codes) .. ', refs ' .. count(__wc.refs) .. ', timers ' .. count(__wc.timers)",
			"    .. ', owned ' .. count(__wc.owned) .. ', triggers ' .. count(__wc.shared)",
			"end",
			// a started timer holds its callback; every 64th start asks for a sweep
			"function __wc_timer(timer, id)",
			"  local timers = __wc.timers",
			"  local old = timers[timer]",
			"  timers[timer] = id",
			"  if old then __wc_release(old) end",
			"  __wc.starts = __wc.starts + 1",
			"  return __wc.starts % 64 == 0",
			"end",
			"function __wc_timer_drop(timer)",
			"  local old = __wc.timers[timer]",
			"  if old then __wc.timers[timer] = nil __wc_release(old) end",
			"end",
			"function __wc_timer_keys()",
			"  local keys = {}",
			"  for k in pairs(__wc.timers) do keys[#keys + 1] = k end",
			"  table.sort(keys)",
			"  return keys",
			"end",
			"function __wc_capture(threads)",
			"  local globals, engine = {}, {}",
			"  for k, v in next, _G do globals[k] = v end",
			"  for k, v in next, _ENV do if k ~= '__wc_perms' then engine[k] = v end end",
			"  return {globals = globals, engine = engine, threads = threads}",
			"end",
			// refills the existing global and engine tables in place
			"function __wc_restore(root)",
			"  local next, globals, engine = next, _G, _ENV",
			"  for k in next, globals do globals[k] = nil end",
			"  for k, v in next, root.globals do globals[k] = v end",
			"  for k, v in next, root.engine or {__wc = root.globals.__wc} do engine[k] = v end",
			"  return root.threads",
			"end",
			"function __wc_freeze_perms()",
			"  local perms, names = {}, {'_G', 'coroutine', 'table', 'string', 'math', 'utf8', 'os', 'debug'}",
			"  local function add(lib, t)",
			"    for k, v in next, t do",
			"      if type(k) == 'string' and type(v) == 'function' and debug.getinfo(v, 'S').what == 'C' then",
			"        local name = 'wc.' .. lib .. '.' .. k",
			"        if perms[v] == nil or name < perms[v] then perms[v] = name end",
			"      end",
			"    end",
			"  end",
			"  for _, lib in ipairs(names) do",
			"    local t = lib == '_G' and _G or _G[lib]",
			"    if type(t) == 'table' then add(lib, t) end",
			"  end",
			"  add('_G', _ENV)",
			"  __wc_perms = perms",
			"end",
			"function __wc_fill_perms(into)",
			"  for f, name in next, __wc_perms do into[f] = name end",
			"end",
			"if UnitAlive == nil then",
			"  function _G.UnitAlive(id) return not IsUnitType(id, UNIT_TYPE_DEAD) and GetUnitTypeId(id) ~= 0 end",
			"end");

	private void pushEngine() {
		// Pushes the engine table, one slot.
		this.lua.getField(REGISTRY_INDEX, ENGINE);
	}

	/**
	 * Pushes the engine field name and removes the table beneath it, for a net growth of one slot.
	 */
	private void getEngine(final String name) {
		pushEngine();
		this.lua.getField(-1, name);
		this.lua.remove(-2);
	}

	private void runEngine(final String source) {
		// The prefix makes the chunk's free names resolve in the engine table, whose reads fall
		// back to _G.
		this.lua.load("local _ENV = ... " + source, "=wc");
		pushEngine();
		this.lua.call(1, 0);
	}

	/**
	 * Stores a Java function as a field of the engine table; the stack is unchanged afterwards.
	 */
	private void registerEngine(final String name, final LuaFunction function) {
		pushEngine();
		this.lua.pushFunction(function);
		this.lua.setField(-2, name);
		this.lua.pop(1);
	}

	/** Pushes the table of permanent objects for persistence and returns its stack slot. */
	private int pushPermanents() {
		// The table maps objects to names: _G to "wc.globals", the engine table to "wc.engine",
		// and each C function recorded by __wc_freeze_perms to its "wc.<lib>.<name>". capture and
		// restore build it the same way.
		this.lua.newTable();
		this.lua.getGlobal("_G");
		this.lua.pushString("wc.globals");
		this.lua.setTable(-3);
		pushEngine();
		this.lua.pushString(ENGINE);
		this.lua.setTable(-3);
		getEngine("__wc_fill_perms");
		this.lua.pushValue(-2);
		this.lua.call(1, 0);
		return this.lua.getTop();
	}

	/**
	 * Engine helpers: __ra, __rs, __rm and __rd do real arithmetic through JassNumbers and then
	 * round the result. __req compares through JassNumbers, and __i2r converts an integer. __href
	 * replaces one handle's references with another's, and __hkeep asks each CAllocatedHandle
	 * argument to keep its id.
	 */
	private void registerArithmetic() {
		registerEngine("__ra", l -> {
			l.pushNumber(JassNumbers.round(JassNumbers.add(l.toNumber(1), l.toNumber(2))));
			return 1;
		});
		registerEngine("__rs", l -> {
			l.pushNumber(JassNumbers.round(JassNumbers.subtract(l.toNumber(1), l.toNumber(2))));
			return 1;
		});
		registerEngine("__rm", l -> {
			l.pushNumber(JassNumbers.round(JassNumbers.multiply(l.toNumber(1), l.toNumber(2))));
			return 1;
		});
		registerEngine("__rd", l -> {
			final double divisor = l.toNumber(2);
			// Checked before dividing so the script gets a Lua error; -0.0 also equals 0 here.
			if (divisor == 0) {
				throw new LuaNativeError("division by zero");
			}
			l.pushNumber(JassNumbers.round(JassNumbers.divide(l.toNumber(1), divisor)));
			return 1;
		});
		registerEngine("__req", l -> {
			l.pushBoolean(JassNumbers.equal(l.toNumber(1), l.toNumber(2)));
			return 1;
		});
		registerEngine("__i2r", l -> {
			// The cast to int keeps only the low 32 bits of a larger Lua integer.
			l.pushNumber(JassNumbers.fromInt((int) l.toInteger(1)));
			return 1;
		});
		registerEngine("__href", l -> {
			HandleReferences.replace(handles.objectOf(l.toLightUserdata(1)),
					handles.objectOf(l.toLightUserdata(2)));
			return 0;
		});
		registerEngine("__hkeep", l -> {
			for (int i = 1; i <= l.getTop(); i++) {
				final Object object = handles.objectOf(l.toLightUserdata(i));
				if (object instanceof CAllocatedHandle) {
					((CAllocatedHandle) object).keepHandleId();
				}
			}
			return 0;
		});
	}

	/**
	 * Only a real string is accepted, since the type must be TSTRING, so a number argument raises
	 * the error. The named global function runs on a new thread that inherits the current thread's
	 * trigger scope, and runs until it sleeps. An unknown name is logged and the call returns
	 * nothing.
	 */
	private int executeFunc(final LuaState l) {
		if (l.getTop() < 1 || l.type(1) != TSTRING) {
			throw new LuaNativeError("bad argument #1 to 'ExecuteFunc' (string expected)");
		}
		final String name = l.toStringValue(1);
		final LuaCodeJassValue code = getGlobalFunction(name);
		if (code == null) {
			Log.info("ExecuteFunc (\"" + name + "\"): no such function");
			return 0;
		}
		final JassThread current = this.globalScope.getCurrentThread();
		this.globalScope.runThreadUntilSleep(this.globalScope.createThread(code,
				current == null ? TriggerExecutionScope.EMPTY : current.triggerScope));
		return 0;
	}

	public void enter(final LuaContinuation continuation) {
		// enter and leave must nest: leave pops whatever is on top.
		this.running.push(continuation);
	}

	public void leave(final LuaContinuation continuation) {
		this.running.pop();
	}

	public void started(final LuaContinuation continuation) {
		// started and finished keep live in step with coroutines that can be saved.
		this.live.add(continuation);
	}

	public void finished(final LuaContinuation continuation) {
		this.live.remove(continuation);
	}

	/**
	 * Walks natives in ascending id order so that registration and nativeNames come out in a fixed
	 * order. If two names report the same id, only the last one put into byId is bound. Null
	 * functions and ExecuteFunc are skipped. An unimplemented native is skipped outside a lobby,
	 * and inside one it becomes a no-op that clears its arguments and returns nothing.
	 */
	private void bindNatives() {
		final TreeMap<Integer, String> byId = new TreeMap<>();
		for (final Map.Entry<String, Integer> entry : this.globalScope.getNativeIds().entrySet()) {
			byId.put(entry.getValue(), entry.getKey());
		}
		for (final Map.Entry<Integer, String> entry : byId.entrySet()) {
			final NativeJassFunction function = this.globalScope.getNativeById(entry.getKey());
			// ExecuteFunc is registered separately
			if (function == null || "ExecuteFunc".equals(entry.getValue())) {
				continue;
			}
			if ((function.getImplementation() == null) && !this.host.isLobby()) {
				continue;
			}
			if (function.getImplementation() == null) {
				// an unimplemented native does nothing and warns once
				final String natName = entry.getValue();
				this.nativeNames.add(natName);
				this.lua.register(natName, l -> {
					if (this.missingReported.add(natName)) {
						Log.warn("Lua: native " + natName + " is not implemented; the call does nothing");
					}
					l.setTop(0);
					return 0;
				});
				continue;
			}
			this.nativeNames.add(entry.getValue());
			this.lua.register(entry.getValue(), new LuaNative(function));
		}
	}

	/**
	 * Copies each global's current value into a Lua global of the same name in id order, skipping
	 * arrays, code values and nulls. A null handle pushes nil, so setGlobal leaves that name
	 * unset.
	 */
	private void exportGlobals() {
		final TreeMap<Integer, String> byId = new TreeMap<>();
		for (final Map.Entry<String, Integer> entry : this.globalScope.getGlobalIds().entrySet()) {
			byId.put(entry.getValue(), entry.getKey());
		}
		for (final Map.Entry<Integer, String> entry : byId.entrySet()) {
			final JassValue value = this.globalScope.getGlobalById(entry.getKey());
			if ((value != null) && !(value instanceof ArrayJassValue) && !(value instanceof CodeJassValue)
					&& pushJassValue(value)) {
				this.lua.setGlobal(entry.getValue());
			}
		}
	}

	/** Defers handle releases while a native call is running. */
	private void gameReleased(final Object object) {
		// Outside any native call the release happens at once.
		if (this.callDepth > 0) {
			this.pendingReleases.add(object);
		} else {
			released(object);
		}
	}

	private void releasePending() {
		if (this.pendingReleases.isEmpty()) {
			return;
		}
		// The copy is taken and the field cleared before releasing, so the loop works on a fixed
		// list.
		final List<Object> pending = new ArrayList<>(this.pendingReleases);
		this.pendingReleases.clear();
		for (final Object object : pending) {
			released(object);
		}
	}

	public LuaCodeJassValue getGlobalFunction(final String name) {
		// Returns null when the global is not a function; functionOnTop pops the value either way.
		this.lua.getGlobal(name);
		return functionOnTop();
	}

	public LuaCodeJassValue getEngineFunction(final String name) {
		getEngine(name);
		return functionOnTop();
	}

	private LuaCodeJassValue functionOnTop() {
		try {
			// The finally pops the looked-up value even if codeFor throws; a function already
			// known reuses its id.
			return this.lua.type(-1) == TFUNCTION ? new LuaCodeJassValue(this, codeFor(-1)) : null;
		} finally {
			this.lua.pop(1);
		}
	}

	/**
	 * Builds the standard message, e.g. number 2, expected "number", actual 4 gives "bad argument
	 * #2 to 'f' (number expected, got string)". A missing value, or a tag outside the table, reads
	 * "no value".
	 */
	private static LuaNativeError badArgument(final String name, final int number, final String expected,
			final int actual, final boolean hasValue) {
		final String[] types = { "nil", "boolean", "userdata", "number", "string", "table", "function", "userdata",
				"thread" };
		final String got = hasValue && actual >= 0 && actual < types.length ? types[actual] : "no value";
		return new LuaNativeError(
				"bad argument #" + number + " to '" + name + "' (" + expected + " expected, got " + got + ")");
	}

	/**
	 * index is the 1-based stack slot. Integer and real parameters accept numbers and numeric
	 * strings, and string parameters accept strings and numbers. Booleans take Lua truthiness, so
	 * nil becomes false without an error. Code accepts a function or nil (null). A handle
	 * parameter accepts nil, which becomes the type's null value, or a light userdata of the right
	 * type. A released id also becomes null, and anything else raises an error. Other types
	 * convert to null.
	 */
	private JassValue toNativeArgument(final String name, final JassType type, final int index,
			final boolean hasValue) {
		final int actual = hasValue ? this.lua.type(index) : TNIL;
		final boolean number = hasValue && (actual == TNUMBER
				|| (actual == TSTRING && this.lua.isNumber(index)));
		if (type == JassType.INTEGER) {
			if (!number) {
				throw badArgument(name, index, "number", actual, hasValue);
			}
			// A Lua integer is taken directly; floats and numeric strings go through toNumber
			// below.
			if ((actual == TNUMBER) && this.lua.isInteger(index)) {
				return IntegerJassValue.of((int) this.lua.toInteger(index));
			}
			final double number2 = this.lua.toNumber(index);
			// 3.0 passes and becomes 3, while 3.5 fails; NaN also fails because it never equals
			// its floor, and infinity is checked separately because its floor equals itself.
			if ((number2 != Math.floor(number2)) || Double.isInfinite(number2)) {
				throw new LuaNativeError(
						"bad argument #" + index + " to '" + name + "' (number has no integer representation)");
			}
			// Goes through long before int, so values outside the int range keep only their low 32
			// bits.
			return IntegerJassValue.of((int) (long) number2);
		}
		if (type == JassType.REAL) {
			if (!number) {
				throw badArgument(name, index, "number", actual, hasValue);
			}
			return RealJassValue.of(this.lua.toNumber(index));
		}
		if (type == JassType.STRING) {
			if ((actual != TSTRING) && (actual != TNUMBER)) {
				throw badArgument(name, index, "string", actual, hasValue);
			}
			return StringJassValue.of(fromLuaBytes(this.lua.toBytes(index)));
		}
		if (type == JassType.BOOLEAN) {
			return BooleanJassValue.of(this.lua.toBoolean(index));
		}
		if (type == JassType.CODE) {
			if (actual == TFUNCTION) {
				final int id = codeFor(index);
				return new LuaCodeJassValue(this, id);
			}
			if (actual != TNIL) {
				throw badArgument(name, index, "function", actual, hasValue);
			}
			return null;
		}
		if (type instanceof HandleJassType) {
			final HandleJassType handleType = (HandleJassType) type;
			if (actual == TNIL) {
				return handleType.getNullValue();
			}
			if (actual == TLIGHTUSERDATA) {
				final long id = this.lua.toLightUserdata(index);
				final HandleJassValue handle = this.handles.as(id, handleType);
				if (handle != null) {
					return handle;
				}
				if (this.handles.isReleased(id)) {
					// a released handle becomes null
					return handleType.getNullValue();
				}
			}
			throw new LuaNativeError(
					"bad argument #" + index + " to '" + name + "' (" + handleType.getName() + " expected)");
		}
		return null;
	}

	/**
	 * Calls __wc_track(kind, a, b, r, id) with the handle ids of the first two arguments and of
	 * the result, each nil when unset, and the first retained code id or nil. The retained
	 * reference passes into owned; for kind 3 the code comes from the owned entry of b instead of
	 * from a code argument.
	 */
	private void trackCode(final int kind, final List<JassValue> args, final JassValue result,
			final List<LuaCodeJassValue> codeArguments) {
		getEngine("__wc_track");
		this.lua.pushInteger(kind);
		for (int i = 0; i < 2; i++) {
			if ((i < args.size()) && isSet(args.get(i))) {
				this.lua.pushInteger(this.handles.idOf((HandleJassValue) args.get(i)));
			} else {
				this.lua.pushNil();
			}
		}
		if (isSet(result)) {
			this.lua.pushInteger(this.handles.idOf((HandleJassValue) result));
		} else {
			this.lua.pushNil();
		}
		if (codeArguments.isEmpty()) {
			this.lua.pushNil();
		} else {
			this.lua.pushInteger(codeArguments.get(0).getId());
		}
		this.lua.call(5, 0);
	}

	/** Returns the id of the function at the given stack slot, assigning one if needed. */
	public int codeFor(int stackSlot) {
		// A negative slot is made absolute first because the pushes below would shift relative
		// indices.
		if (stackSlot < 0) {
			stackSlot = this.lua.getTop() + stackSlot + 1;
		}
		// Stack while working: __wc table, ids table, then the lookup result; every path pops back
		// to the entry top.
		getEngine("__wc");
		this.lua.getField(-1, "ids");
		this.lua.pushValue(stackSlot);
		this.lua.getTable(-2);
		if (this.lua.type(-1) == TNUMBER) {
			final int existing = (int) this.lua.toInteger(-1);
			this.lua.pop(3);
			return existing;
		}
		this.lua.pop(1);
		this.lua.getField(-2, "count");
		// Ids start at 1 and grow by one: with count 0 the first new function gets 1 and count
		// becomes 1; asking again for the same function finds ids[f] = 1.
		final int id = (int) this.lua.toInteger(-1) + 1;
		this.lua.pop(1);
		this.lua.pushInteger(id);
		this.lua.setField(-3, "count");
		this.lua.pushValue(stackSlot);
		this.lua.pushInteger(id);
		this.lua.setTable(-3);
		this.lua.getField(-2, "codes");
		this.lua.pushValue(stackSlot);
		this.lua.setIndex(-2, id);
		this.lua.pop(3);
		return id;
	}

	/**
	 * Adds one reference through __wc_retain; a matching releaseCode call removes it.
	 */
	public void holdFunction(final int id) {
		retainCode(id);
	}

	/**
	 * Timer keys come back sorted so the sweep visits them in a fixed order. Only handles whose
	 * object is a CTimer that is neither running, paused nor repeating are dropped. Drops happen
	 * after the scan, once the keys table is popped.
	 */
	private void sweepTimers() {
		getEngine("__wc_timer_keys");
		this.lua.call(0, 1);
		final int keysIndex = this.lua.getTop();
		final int count = (int) this.lua.rawLength(keysIndex);
		final List<Long> dead = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			this.lua.getIndex(keysIndex, i);
			final long handle = this.lua.toInteger(-1);
			this.lua.pop(1);
			final HandleJassValue value = this.handles.get(handle);
			if ((value != null) && (value.getJavaValue() instanceof CTimer)) {
				final CTimer timer = (CTimer) value.getJavaValue();
				if (!timer.isRunning() && !timer.isPaused() && !timer.isRepeats()) {
					dead.add(handle);
				}
			}
		}
		this.lua.pop(1);
		for (final long handle : dead) {
			getEngine("__wc_timer_drop");
			this.lua.pushInteger(handle);
			this.lua.call(1, 0);
		}
	}

	/**
	 * For a null timer nothing will hold the callbacks, so the references holdCode took are
	 * released. Otherwise __wc_timer takes over the first code id, releasing any callback the
	 * timer held before, and returns true on every 64th start to trigger sweepTimers.
	 */
	private void keepTimerCode(final List<JassValue> args, final List<LuaCodeJassValue> codes) {
		if (!isSet(args.get(0))) {
			for (final LuaCodeJassValue code : codes) {
				releaseCode(code.getId());
			}
			return;
		}
		getEngine("__wc_timer");
		this.lua.pushInteger(this.handles.idOf((HandleJassValue) args.get(0)));
		if (codes.isEmpty()) {
			this.lua.pushNil();
		} else {
			this.lua.pushInteger(codes.get(0).getId());
		}
		this.lua.call(2, 1);
		final boolean sweep = this.lua.toBoolean(-1);
		this.lua.pop(1);
		if (sweep) {
			sweepTimers();
		}
	}

	private void forgetTimerCode(final List<JassValue> args) {
		// A null timer has no entry to drop.
		if (isSet(args.get(0))) {
			getEngine("__wc_timer_drop");
			this.lua.pushInteger(this.handles.idOf((HandleJassValue) args.get(0)));
			this.lua.call(1, 0);
		}
	}

	private static boolean isSet(final JassValue value) {
		// False for non-handles and for handles whose Java object is null.
		return (value instanceof HandleJassValue) && (((HandleJassValue) value).getJavaValue() != null);
	}

	/**
	 * Gives null callback handles (filters, conditions, actions) a placeholder
	 * object so Lua receives a value instead of nil.
	 */
	private static JassValue withoutNullObject(final JassValue value) {
		if (value instanceof HandleJassValue) {
			final HandleJassValue handle = (HandleJassValue) value;
			if (handle.getJavaValue() == null) {
				// Only these four callback types get a placeholder; any other null handle is
				// pushed as nil.
				switch (handle.getType().getName()) {
				case "filterfunc":
				case "triggeraction":
				case "triggercondition":
				case "conditionfunc":
					return new HandleJassValue(handle.getType(), new Object());
				default:
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Converts the whole byte array through JassStrings.
	 */
	private static String fromLuaBytes(final byte[] bytes) {
		return JassStrings.fromBytes(bytes, 0, bytes.length);
	}

	/** Registers the common.ai natives that the Lua state does not define yet. */
	public List<String> bindCommonAiNatives(final String commonAiSource, final JassNativeManager nativeManager) {
		// For example, "native Foo takes integer a, real b returns boolean" binds Foo with
		// parameters (integer a, real b) returning boolean, and "takes nothing" gives no
		// parameters. Names that already have a Lua value are kept. A type parseType rejects logs
		// a warning and skips the native. The implementation comes from nativeManager when it has
		// one, otherwise a stub warns once and returns the null value. Names are returned in
		// source order.
		final List<String> bound = new ArrayList<>();
		final Matcher declaration = COMMON_AI_NATIVE.matcher(commonAiSource);
		while (declaration.find()) {
			final String name = declaration.group(1);
			this.lua.getGlobal(name);
			final boolean taken = this.lua.type(-1) != TNIL;
			this.lua.pop(1);
			if (taken) {
				continue;
			}
			final List<JassParameter> parameters = new ArrayList<>();
			JassType returnType;
			try {
				final String takes = declaration.group(2).trim();
				if (!"nothing".equals(takes)) {
					for (final String parameter : takes.split(",")) {
						final String[] pair = parameter.trim().split("\\s+");
						parameters.add(new JassParameter(this.globalScope.parseType(pair[0]), pair[1]));
					}
				}
				returnType = this.globalScope.parseType(declaration.group(3));
			} catch (final RuntimeException unknownType) {
				Log.warn("Lua: common.ai native " + name + " has a type the game does not know: "
						+ unknownType.getMessage());
				continue;
			}
			final JassFunction undeclared = nativeManager == null ? null : nativeManager.getUndeclaredNative(name);
			final JassFunction implementation = undeclared != null ? undeclared
					: (arguments, globals, triggerScope) -> {
						if (this.missingReported.add(name)) {
							Log.warn("Lua: common.ai native " + name
									+ " acts on a computer player's script; the call from a map script does nothing");
						}
						return nullNativeResult(returnType);
					};
			this.lua.register(name, new LuaNative(new NativeJassFunction(parameters, returnType, name, implementation)));
			bound.add(name);
		}
		if (!bound.isEmpty()) {
			// The names match \w+, so joining them inside one quoted Lua string is safe. Each new
			// function is added to __wc_perms, when not already named, so persistence can refer to
			// it.
			runEngine("for name in ('" + String.join(",", bound)
					+ "'):gmatch('[^,]+') do local f = _G[name] if __wc_perms[f] == nil then"
					+ " __wc_perms[f] = 'wc._G.' .. name end end");
		}
		return bound;
	}

	private static JassValue nullNativeResult(final JassType returnType) {
		// NOTHING maps to null so LuaNative pushes no result.
		return returnType == JassType.NOTHING ? null : returnType.getNullValue();
	}

	/**
	 * MULTILINE lets ^ match at every line start; the lazy takes group stops at the first
	 * "returns".
	 */
	private static final Pattern COMMON_AI_NATIVE = Pattern.compile(
			"^\\s*native\\s+(\\w+)\\s+takes\\s+(.*?)\\s+returns\\s+(\\w+)", Pattern.MULTILINE);

	private void retainCode(final int id) {
		// Adds one reference to the code id through the engine's __wc_retain.
		getEngine("__wc_retain");
		this.lua.pushInteger(id);
		this.lua.call(1, 0);
	}

	public void releaseCode(final int id) {
		// Removes one reference; at zero the engine forgets the function and its id.
		getEngine("__wc_release");
		this.lua.pushInteger(id);
		this.lua.call(1, 0);
	}

	/** Returns whether the object had a handle that is now released. */
	public boolean released(final Object object) {
		// host.forgetHandle runs only when LuaHandles reported a release.
		if (this.handles.release(object)) {
			this.host.forgetHandle(object);
			return true;
		}
		return false;
	}

	public void updateClock() {
		final double seconds = this.host.gameSeconds();
		// The whole seconds of game time extend the start time, and the exact value is passed as
		// well; start 1000 and game time 12.7 give 1012 and 12.7.
		this.lua.setClock(this.host.startTimeSeconds() + (long) seconds, this.host.timeZoneOffsetSeconds(), seconds);
		// After a log, the next one waits until game time is 60 seconds later.
		if (MEMORY_LOG && (seconds >= this.nextMemoryLog)) {
			this.nextMemoryLog = seconds + 60;
			Log.info("Lua memory at " + (int) seconds + " s: " + statistics());
		}
	}

	/**
	 * Each live continuation gets a 1-based save index matching its coroutine's slot in the
	 * threads table. __wc_capture copies _G and the engine table (minus __wc_perms) one level deep
	 * into a root together with the threads. The root is persisted against the permanents table,
	 * and the handle table is snapshotted alongside it.
	 */
	public Snapshot capture() {
		final int top = this.lua.getTop();
		final List<LuaContinuation> threads = new ArrayList<>(this.live);
		getEngine("__wc_capture");
		this.lua.newTable();
		for (int i = 0; i < threads.size(); i++) {
			this.lua.pushCoroutine(threads.get(i).getCoroutine());
			this.lua.setIndex(-2, i + 1);
			threads.get(i).setSaveIndex(i + 1);
		}
		this.lua.call(1, 1);
		final int root = this.lua.getTop();
		final int permanents = pushPermanents();
		final Snapshot snapshot = new Snapshot();
		snapshot.state = this.lua.persist(root, permanents);
		snapshot.handles = this.handles.snapshot();
		snapshot.releasedHandleIds = this.handles.snapshotReleasedIds();
		this.lua.setTop(top);
		return snapshot;
	}

	/**
	 * __wc_restore empties _G and refills it in place, so existing references to the global table
	 * stay valid. Engine entries are overwritten but not cleared. A continuation is attached to
	 * the coroutine with its save index, and those with no match are left untouched. Handles are
	 * restored last.
	 */
	public void restore(final Snapshot snapshot, final Collection<LuaContinuation> continuations) {
		final int top = this.lua.getTop();
		this.live.clear();
		final int permanents = pushPermanents();
		this.lua.unpersist(snapshot.state, permanents);
		final int root = this.lua.getTop();
		getEngine("__wc_restore");
		this.lua.pushValue(root);
		this.lua.call(1, 1);
		final int threadsIndex = this.lua.getTop();
		final Map<Integer, LuaCoroutine> coroutines = new HashMap<>();
		final int count = (int) this.lua.rawLength(threadsIndex);
		for (int i = 1; i <= count; i++) {
			this.lua.getIndex(threadsIndex, i);
			coroutines.put(i, this.lua.toCoroutine(-1));
			this.lua.pop(1);
		}
		for (final LuaContinuation continuation : continuations) {
			final LuaCoroutine coroutine = coroutines.get(continuation.getSaveIndex());
			if (coroutine != null) {
				continuation.attach(coroutine);
			}
		}
		this.handles.restore(snapshot.handles, snapshot.releasedHandleIds);
		this.lua.setTop(top);
	}

	@Override
	public void close() {
		this.lua.close();
	}

	/**
	 * The loaded function is stored in the engine table under name without running it; the stack
	 * holds the function, the engine table and a copy until setField and pop(2) remove them.
	 */
	public void defineChunk(final String name, final byte[] chunk, final String chunkName) {
		this.lua.load(chunk, "=" + chunkName);
		pushEngine();
		this.lua.pushValue(-2);
		this.lua.setField(-2, name);
		this.lua.pop(2);
	}

	/**
	 * codeFor stores the function in __wc.codes, so it stays reachable after it is popped from the
	 * stack.
	 */
	public LuaCodeJassValue loadChunk(final byte[] chunk, final String chunkName) {
		this.lua.load(chunk, "=" + chunkName);
		final int id = codeFor(-1);
		this.lua.pop(1);
		return new LuaCodeJassValue(this, id);
	}

	public void run(final String source, final String chunkName) {
		this.lua.run(source, chunkName);
	}

	public void runEngineChunk(final String source) {
		runEngine(source);
	}

	/**
	 * The result reads like "N KB, codes a, refs b, timers c, owned d, triggers e, handles x of y
	 * (...)".
	 */
	public String statistics() {
		final long kb = this.lua.getMemoryUsed() / 1024;
		getEngine("__wc_stats");
		this.lua.call(0, 1);
		final String engine = this.lua.toStringValue(-1);
		this.lua.pop(1);
		return kb + " KB, " + engine + ", handles " + this.handles.liveSize() + " of " + this.handles.size()
				+ " (" + this.handles.heldByType() + ")";
	}

	public JassValue toJassValue(final int stackSlot) {
		// Lua integers become Jass integers and other numbers become reals. Light userdata goes
		// through LuaHandles.valueOf and functions get a code id, while nil, tables, threads and
		// full userdata all become FALSE.
		switch (this.lua.type(stackSlot)) {
			case TBOOLEAN:
				return BooleanJassValue.of(this.lua.toBoolean(stackSlot));
			case TNUMBER:
				return this.lua.isInteger(stackSlot) ? IntegerJassValue.of((int) this.lua.toInteger(stackSlot))
						: RealJassValue.of(this.lua.toNumber(stackSlot));
			case TSTRING:
				return StringJassValue.of(fromLuaBytes(this.lua.toBytes(stackSlot)));
			case TLIGHTUSERDATA:
				return this.handles.valueOf(this.lua.toLightUserdata(stackSlot));
			case TFUNCTION:
				return new LuaCodeJassValue(this, codeFor(stackSlot));
			default:
				return BooleanJassValue.FALSE;
		}
	}

	/** Returns false, pushing nothing, for a null value. */
	public boolean pushJassValue(final JassValue value) {
		// A null string pushes an empty byte string, and a handle with a null object pushes nil
		// but still returns true; an unrecognised value also pushes nil.
		if (value == null) {
			return false;
		} else if (value instanceof IntegerJassValue) {
			this.lua.pushInteger(((IntegerJassValue) value).getValue());
		} else if (value instanceof RealJassValue) {
			this.lua.pushNumber(((RealJassValue) value).getValue());
		} else if (value instanceof BooleanJassValue) {
			this.lua.pushBoolean(((BooleanJassValue) value).getValue());
		} else if (value instanceof StringJassValue) {
			final String string = ((StringJassValue) value).getValue();
			if (string == null) {
				this.lua.pushBytes(new byte[0]);
			} else {
				this.lua.pushBytes(JassStrings.toBytes(string));
			}
		} else if (value instanceof HandleJassValue) {
			final HandleJassValue handle = (HandleJassValue) value;
			if (handle.getJavaValue() == null) {
				this.lua.pushNil();
			} else {
				this.lua.pushLightUserdata(this.handles.idOf(handle));
			}
		} else if (value instanceof LuaCodeJassValue) {
			pushCode(((LuaCodeJassValue) value).getId());
		} else {
			this.lua.pushNil();
		}
		return true;
	}

	public void pushCode(final int id) {
		// Pushes __wc.codes[id], which is nil once the id's references reached zero, then removes
		// both tables so the net growth is one slot.
		getEngine("__wc");
		this.lua.getField(-1, "codes");
		this.lua.getIndex(-1, id);
		this.lua.remove(-2);
		this.lua.remove(-2);
	}

	public LuaState lua() {
		return this.lua;
	}

	public LuaState getLuaState() {
		return this.lua;
	}

	public List<String> getNativeNames() {
		// A read-only view of the list, which bindNatives built in native id order.
		return Collections.unmodifiableList(this.nativeNames);
	}

	public LuaHandles handles() {
		return this.handles;
	}

	public GlobalScope getGlobalScope() {
		return this.globalScope;
	}

	public void queue(final LuaCodeJassValue code, final boolean sleepEndsThread) {
		// The thread starts with an empty trigger scope and is queued instead of run here.
		final JassThread thread = this.globalScope.createThread(code, TriggerExecutionScope.EMPTY);
		thread.setSleepEndsThread(sleepEndsThread);
		this.globalScope.queueThread(thread);
	}

	public void runNow(final LuaCodeJassValue code) {
		// Unlike queue, the thread runs to completion before this returns, with sleepEndsThread
		// set.
		final JassThread thread = this.globalScope.createThread(code, TriggerExecutionScope.EMPTY);
		thread.setSleepEndsThread(true);
		this.globalScope.runThreadUntilCompletion(thread);
	}
}
