package com.normerel.zalsalix.lua;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A Lua state backed by a native library. Values are exchanged through the
 * state's stack, addressed by index.
 */
public final class LuaState implements AutoCloseable {
	/** The type of a stack slot that is invalid (outside the range of the stack). */
	public static final int TYPE_NONE = -1;
	/**
	 * isNil relies on TYPE_NONE and TYPE_NIL being the two lowest codes.
	 */
	public static final int TYPE_NIL = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_LIGHTUSERDATA = 2;
	public static final int TYPE_NUMBER = 3;
	public static final int TYPE_STRING = 4;
	public static final int TYPE_TABLE = 5;
	public static final int TYPE_FUNCTION = 6;
	public static final int TYPE_USERDATA = 7;
	public static final int TYPE_THREAD = 8;

	/** A result count requesting every value the function returns. */
	public static final int MULTIPLE_RESULTS = -1;

	/** The pseudo-index of the registry. */
	public static final int REGISTRY_INDEX = -1001000;

	/** Returned to the native side when the error message of a function cannot be pushed. */
	private static final int NO_MEMORY = Integer.MIN_VALUE;

	/** Resume status: there was no room on the stack. */
	private static final int STATUS_NO_ROOM = 100;
	/** Resume status: the coroutine finished. */
	private static final int STATUS_FINISHED = 0;
	/** Resume status: the coroutine yielded. */
	private static final int STATUS_YIELDED = 1;

	/**
	 * A function's id is its index in this list; the identity map gives the reverse lookup.
	 */
	private final List<LuaFunction> functions = new ArrayList<>();
	private final Map<LuaFunction, Integer> functionIds = new IdentityHashMap<>();
	private long state;
	/**
	 * This is the thread that stack operations act on, while state is the main state; both are 0
	 * once closed.
	 */
	private long current;
	private Consumer<String> printHandler;
	private LuaRandomSource randomSource;

	/** Nesting level of native calls in progress. */
	private int depth;
	/** The Java error raised by a function called from Lua, chained to the resulting {@link LuaException}. */
	private Throwable pending;

	/**
	 * Creates a new state without allocation limit.
	 *
	 * @throws IllegalStateException if the state cannot be created
	 */
	public LuaState() {
		this(0);
	}

	/**
	 * @param maxMemory the value handed to the native state on creation
	 * @throws IllegalStateException if the state cannot be created
	 */
	public LuaState(final long maxMemory) {
		// The native library must be loaded before any native call.
		LuaNative.load();
		// A zero handle is the only failure signal from the native side; every other method relies
		// on state being non-zero while open.
		this.state = LuaState.nNew(this, maxMemory);
		if (this.state == 0) {
			throw new IllegalStateException("Cannot create a Lua state");
		}
		// Stack operations go through current, which starts as the main thread and is switched to
		// the calling thread while a Java function runs.
		this.current = LuaState.nMain(this.state);
	}

	/**
	 * A native result of -2 marks exhausted memory; anything else is passed
	 * through.
	 */
	private static int checked(final int index) {
		// Only -2 is treated as a failure, so type codes from TYPE_NONE upwards pass through
		// unchanged.
		if (index == -2) {
			throw LuaState.outOfMemory();
		}
		return index;
	}

	/**
	 * Releases the state and its callbacks.
	 */
	@Override
	public void close() {
		// Closing twice is harmless. Clearing the function tables lets ids restart at zero, since
		// they index a native state that no longer exists.
		if (this.state != 0) {
			LuaState.nClose(this.state);
			this.state = 0;
			this.current = 0;
			this.functions.clear();
			this.functionIds.clear();
		}
	}

	// -- Errors --------------------------------------------------------------

	private static LuaException outOfMemory() {
		return new LuaException("not enough memory");
	}

	// -- Validation ----------------------------------------------------------

	private long handle() {
		// Every native call goes through this check, so any use after close fails with this
		// exception rather than touching a freed pointer.
		if (this.state == 0) {
			throw new IllegalStateException("The Lua state is closed");
		}
		return this.current;
	}

	/**
	 * Tests if the native bridge is available, without raising an error and
	 * without creating a state.
	 *
	 * @return {@code true} if the VM can be used
	 */
	public static boolean isSupported() {
		try {
			LuaNative.load();
			return true;
		}
		catch (LinkageError | RuntimeException error) {
			return false;
		}
	}

	// -- Calls from Java to Lua ----------------------------------------------

	/**
	 * Calls the function and its arguments sitting on top of the stack and
	 * replaces them with the results.
	 *
	 * @param argCount    the number of arguments
	 * @param resultCount the number of wanted results, or {@link #MULTIPLE_RESULTS}
	 */
	public void call(final int argCount, final int resultCount) {
		final long th = handle();
		// Only the outermost call clears the pending error; nested calls from Lua into Java and
		// back must keep an error raised deeper down.
		if (this.depth == 0) {
			this.pending = null;
		}
		this.depth++;
		final byte[] message;
		try {
			// The flag tells the native side whether this is the outermost Java entry, which is
			// when depth has just become 1.
			message = LuaState.nCall(this.state, th, argCount, resultCount, this.depth == 1);
		}
		finally {
			// Decrementing in finally keeps depth balanced even if the native call throws.
			this.depth--;
		}
		if (message != null) {
			// The Java error is consumed here so that it is never chained to a later, unrelated
			// failure.
			final Throwable pending = this.pending;
			this.pending = null;
			throw new LuaException(new String(message, StandardCharsets.UTF_8), pending);
		}
	}

	/**
	 * Makes sure that the stack can receive this much.
	 *
	 * @param size the wanted room
	 * @throws LuaException if the stack cannot grow
	 */
	public void checkStack(final int size) {
		if (!LuaState.nCheckStack(handle(), size)) {
			throw new LuaException("stack overflow");
		}
	}

	// -- Collector and memory ------------------------------------------------

	/**
	 * Runs the garbage collector.
	 */
	public void collectGarbage() {
		LuaState.nCollect(handle());
	}

	/**
	 * @return the memory used by the VM, as reported by the native state
	 */
	public long getMemoryUsed() {
		// Called only for its closed-state check; the query itself needs the main state rather
		// than the current thread.
		handle();
		return LuaState.nMemoryUsed(this.state);
	}

	// -- Values --------------------------------------------------------------

	/**
	 * Removes {@code count} values at the top of the stack.
	 *
	 * @param count the number of values to remove
	 */
	public void pop(final int count) {
		// A negative top counts from the current top. For example, count 2 gives -3, leaving the
		// slot below the two removed values as the new top; count 0 gives -1, which changes
		// nothing.
		LuaState.nSetTop(handle(), -count - 1);
	}

	public void pushValue(final int index) {
		checkStack(1);
		LuaState.nPushValue(handle(), index);
	}

	/** The index of the top of the stack. */
	public int getTop() {
		return LuaState.nGetTop(handle());
	}

	public boolean isInteger(final int index) {
		return LuaState.nIsInteger(handle(), index);
	}

	/** Tests a nil value or an invalid slot. */
	public boolean isNil(final int index) {
		// This covers TYPE_NONE (-1) as well as TYPE_NIL (0), so an index past the top also counts
		// as nil.
		return type(index) <= LuaState.TYPE_NIL;
	}

	public boolean isNumber(final int index) {
		return LuaState.nIsNumber(handle(), index);
	}

	/**
	 * Tests if the coroutine is the one currently executing.
	 *
	 * @param coroutine the coroutine
	 * @return {@code true} if the coroutine is running
	 */
	public boolean isRunning(final LuaCoroutine coroutine) {
		// Compares native thread handles, so this is true only while a Java function called from
		// inside that coroutine is running.
		return this.current == coroutine.thread;
	}

	/**
	 * Loads a chunk on top of the stack.
	 *
	 * @param code the chunk's code
	 * @param name the chunk's name, used for error messages
	 * @throws LuaSyntaxException if the chunk does not compile
	 */
	public void load(final byte[] code, final String name) {
		final long th = handle();
		final byte[] message = LuaState.nLoad(th, code, name.getBytes(StandardCharsets.UTF_8));
		if (message != null) {
			throw new LuaSyntaxException(new String(message, StandardCharsets.UTF_8));
		}
	}

	// -- Coroutines ----------------------------------------------------------

	/**
	 * Creates a coroutine from the function on top of the stack.
	 *
	 * @return the coroutine
	 */
	public LuaCoroutine newCoroutine() {
		final long[] slots = new long[2];
		if (!LuaState.nNewCoroutine(this.state, handle(), slots)) {
			throw new LuaException("cannot create a coroutine (not enough memory, or no function on the stack)");
		}
		// slots[0] holds the thread handle and slots[1] the reference later used to push or
		// release it.
		return new LuaCoroutine(slots[0], (int) slots[1]);
	}

	/** Pushes a new empty table. */
	public void newTable() {
		checkStack(1);
		if (!LuaState.nNewTable(handle())) {
			throw LuaState.outOfMemory();
		}
	}

	// -- Persistence ---------------------------------------------------------

	/**
	 * Serializes a value with no flags.
	 *
	 * @param index the value to persist
	 * @return the stream data
	 */
	public byte[] persist(final int index) {
		return persist(index, 0);
	}

	/**
	 * Serializes a value.
	 *
	 * @param index the value to persist
	 * @param flags the flags handed to the native serializer
	 * @return the stream data
	 */
	public byte[] persist(final int index, final int flags) {
		final long th = handle();
		final byte[] data = LuaState.nPersist(this.state, th, index, flags);
		if (data == null) {
			// A null result means failure, with the message held by the native state until taken
			// here.
			throw new LuaException(new String(LuaState.nTakeError(this.state), StandardCharsets.UTF_8));
		}
		return data;
	}

	/**
	 * Defines a global function.
	 *
	 * @param name     the global
	 * @param function the function
	 */
	public void register(final String name, final LuaFunction function) {
		pushFunction(function);
		setGlobal(name);
	}

	/**
	 * Releases a coroutine, without native call when the state has already
	 * been closed.
	 *
	 * @param coroutine the coroutine to release
	 */
	public void release(final LuaCoroutine coroutine) {
		if (!coroutine.released) {
			// The coroutine is marked released before the native call, so a second release never
			// frees the reference twice. After close only the flag is set.
			coroutine.released = true;
			if (this.state != 0) {
				LuaState.nReleaseCoroutine(handle(), coroutine.ref);
			}
		}
	}

	/**
	 * Removes the value at an index slot.
	 *
	 * @param index the slot
	 */
	public void remove(final int index) {
		LuaState.nRemove(handle(), index);
	}

	/**
	 * Resumes a coroutine. On a Lua error the coroutine is marked finished and
	 * a {@link LuaException} is raised, chained to the Java error that caused
	 * it, if any.
	 *
	 * @param coroutine the coroutine
	 * @param argCount  the number of arguments passed to the coroutine
	 * @return the value count reported by the native resume
	 */
	public int resume(final LuaCoroutine coroutine, final int argCount) {
		final long th = handle();
		// The arguments are popped first so the caller's stack stays balanced even when resuming
		// fails.
		if (coroutine.finished || coroutine.released) {
			pop(argCount);
			throw new LuaException("cannot resume dead coroutine");
		}
		if (this.depth == 0) {
			this.pending = null;
		}
		this.depth++;
		final long result;
		try {
			// The same depth and pending rules as in call apply here.
			result = LuaState.nResume(this.state, th, coroutine.thread, argCount, this.depth == 1);
		}
		finally {
			this.depth--;
		}
		// The native result packs the status into the low 8 bits and the value count above them.
		// For example, 0x301 means yielded (1) with 3 values.
		final int status = (int) (result & 0xFF);
		if (status == LuaState.STATUS_FINISHED) {
			coroutine.finished = true;
		}
		else if (status == LuaState.STATUS_YIELDED) {
			// yielded: the coroutine can be resumed again
		}
		else if (status == LuaState.STATUS_NO_ROOM) {
			// Running out of stack room leaves the coroutine unfinished, so it may be resumed
			// again.
			throw new LuaException("stack overflow");
		}
		else {
			// error: the coroutine cannot be resumed any more
			coroutine.finished = true;
			// The error message is read from the coroutine before the exception is built, because
			// a finished coroutine cannot be resumed.
			final byte[] message = LuaState.nCoroutineError(th, coroutine.thread);
			final Throwable pending = this.pending;
			this.pending = null;
			throw new LuaException(new String(message, StandardCharsets.UTF_8), pending);
		}
		return (int) (result >> 8);
	}

	// -- Limits --------------------------------------------------------------

	/**
	 * Sets the memory limit of the state.
	 *
	 * @param maxMemory the limit
	 */
	public void setMemoryLimit(final long maxMemory) {
		handle();
		LuaState.nSetMemoryLimit(this.state, maxMemory);
	}

	/**
	 * Sets the clock of the state.
	 *
	 * @param deadline the deadline
	 * @param epoch    the epoch
	 * @param time     the time
	 */
	public void setClock(final long deadline, final int epoch, final double time) {
		handle();
		LuaState.nSetTime(this.state, deadline, epoch, time);
	}

	public void setIndex(final int index, final long elementIndex) {
		checkStack(1);
		if (!LuaState.nRawSetI(handle(), index, elementIndex)) {
			throw LuaState.outOfMemory();
		}
	}

	/**
	 * Executes a chunk.
	 *
	 * @param code the code
	 * @param name the chunk's name
	 * @throws LuaSyntaxException on a compile error
	 * @throws LuaException       on a runtime error
	 */
	public void run(final String code, final String name) {
		load(code, name);
		// The chunk is called with no arguments and no results kept, so the stack returns to its
		// previous height.
		call(0, 0);
	}

	/**
	 * Sets a table field to the value on top of the stack, without
	 * metamethods.
	 *
	 * @param index the table slot
	 * @param key   the field
	 */
	public void setField(final int index, final String key) {
		checkStack(1);
		if (!LuaState.nRawSetField(handle(), index, key.getBytes(StandardCharsets.UTF_8))) {
			throw LuaState.outOfMemory();
		}
	}

	/**
	 * Sets a global to the value on top of the stack.
	 *
	 * @param name the global
	 */
	public void setGlobal(final String name) {
		checkStack(2);
		if (!LuaState.nSetGlobal(handle(), name.getBytes(StandardCharsets.UTF_8))) {
			throw LuaState.outOfMemory();
		}
	}

	/**
	 * Sets the operation limit of the state.
	 *
	 * @param budget the budget
	 */
	public void setOperationLimit(final long budget) {
		handle();
		LuaState.nSetOperationLimit(this.state, budget);
	}

	/**
	 * Defines the {@code print} handler. Without handler, the output is written
	 * to {@code System.out}.
	 *
	 * @param handler the handler
	 */
	public void setPrintHandler(final Consumer<String> handler) {
		this.printHandler = handler;
	}

	/**
	 * Installs the source of random numbers for the VM, or removes it with
	 * {@code null}.
	 *
	 * @param source the source, or {@code null}
	 */
	public void setRandomSource(final LuaRandomSource source) {
		this.randomSource = source;
		// The source is stored before the closed check. The native hook is enabled only for a
		// non-null source, so randomHook never sees null while the hook is on.
		handle();
		LuaState.nSetRandomHook(this.state, source != null);
	}

	/**
	 * Sets a table entry from the key and value on top of the stack, without
	 * metamethods.
	 *
	 * @param index the table slot
	 */
	public void setTable(final int index) {
		checkStack(1);
		if (!LuaState.nRawSet(handle(), index)) {
			throw LuaState.outOfMemory();
		}
	}

	/**
	 * Sets the stack top, growing the stack first if needed.
	 *
	 * @param index the new top
	 */
	public void setTop(final int index) {
		// This is the number of slots to add, not a new top. For example, top 3 and index 5 ask
		// for 2 more slots; shrinking or a negative index skips the check.
		final int newTop = index - getTop();
		if (newTop > 0) {
			checkStack(newTop);
		}
		LuaState.nSetTop(handle(), index);
	}

	/**
	 * Sets the clock with epoch 0.
	 *
	 * @param deadline the deadline
	 * @param time     the time
	 */
	public void setClock(final long deadline, final double time) {
		setClock(deadline, 0, time);
	}

	/**
	 * Compiles a chunk on top of the stack.
	 *
	 * @param code the code
	 * @param name the chunk's name, used for error messages
	 * @throws LuaSyntaxException if the chunk does not compile
	 */
	public void load(final String code, final String name) {
		load(code.getBytes(StandardCharsets.UTF_8), name);
	}

	/**
	 * Deserializes a stream and pushes the result on top of the stack.
	 *
	 * @param data  the stream
	 * @param flags the flags handed to the native deserializer
	 */
	public void unpersist(final byte[] data, final int flags) {
		final long th = handle();
		// One slot is reserved for the deserialized value.
		checkStack(1);
		if (!LuaState.nUnpersist(this.state, th, data, flags)) {
			throw new LuaException(new String(LuaState.nTakeError(this.state), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Deserializes a stream with no flags (see {@link #persist}).
	 *
	 * @param data the stream
	 */
	public void unpersist(final byte[] data) {
		unpersist(data, 0);
	}

	/**
	 * Yields from a Java function running in a coroutine, passing along the
	 * {@code resultCount} last stack values.
	 *
	 * @param resultCount the number of values passed along
	 * @return the value to be returned by the function
	 */
	public int yield(final int resultCount) {
		// Yields are encoded as values of -2 and below, so they stay apart from result counts (0
		// and up) and from -1 (error). For example, yield(0) is -2 and yield(3) is -5. A Java
		// function must return this value.
		return -2 - resultCount;
	}

	// -- Calls from Lua to Java ----------------------------------------------

	private int dispatch(final int index, final long th) {
		// Work on the stack of the calling thread during the call.
		final long saved = this.current;
		// Any LuaState method used by the Java function acts on the calling thread's stack.
		// current is restored on both the normal and the error path.
		this.current = th;
		final int results;
		try {
			results = this.functions.get(index).call(this);
		}
		catch (final Throwable throwable) {
			try {
				// The Java error is kept so that call or resume can chain it to the LuaException
				// that this Lua error produces.
				this.pending = throwable;
				final String message;
				if (throwable instanceof LuaNativeError) {
					// A LuaNativeError is prefixed with the Lua source location, in the same way
					// as a Lua-raised error.
					message = new String(LuaState.nWhere(th), StandardCharsets.UTF_8) + throwable.getMessage();
				}
				else if (throwable instanceof LuaException) {
					message = throwable.getMessage();
				}
				else {
					message = String.valueOf(throwable);
				}

				// Two slots are reserved before pushing the message. If pushing fails, NO_MEMORY
				// tells the native side that no message is on the stack.
				if (!LuaState.nCheckStack(th, 2) || !LuaState.nPushBytes(th, message.getBytes(StandardCharsets.UTF_8))) {
					// no room for the message
					return LuaState.NO_MEMORY;
				}
				// the message is on the stack: report an error
				return -1;
			}
			finally {
				this.current = saved;
			}
		}
		this.current = saved;
		return results;
	}

	/**
	 * Pushes a table field, without metamethods.
	 *
	 * @param index the table slot
	 * @param name  the field
	 * @return the type of the pushed value
	 */
	public int getField(final int index, final String name) {
		checkStack(1);
		// A -2 from the native lookup becomes an out-of-memory LuaException; any other value is
		// the pushed value's type.
		return LuaState.checked(LuaState.nRawGetField(handle(), index, name.getBytes(StandardCharsets.UTF_8)));
	}

	public int getGlobal(final String name) {
		// Two slots are reserved, the same room setGlobal asks for.
		checkStack(2);
		return LuaState.checked(LuaState.nGetGlobal(handle(), name.getBytes(StandardCharsets.UTF_8)));
	}

	public int getIndex(final int tableIndex, final long index) {
		checkStack(1);
		return LuaState.nRawGetI(handle(), tableIndex, index);
	}

	public int getTable(final int index) {
		return LuaState.nRawGet(handle(), index);
	}

	/**
	 * The raw length of a value.
	 */
	public long rawLength(final int index) {
		return LuaState.nRawLen(handle(), index);
	}

	// -- Pushes --------------------------------------------------------------

	public void pushBoolean(final boolean value) {
		checkStack(1);
		LuaState.nPushBoolean(handle(), value);
	}

	/**
	 * Pushes a byte string.
	 *
	 * @param value the bytes
	 * @throws LuaException if the stack is full or if memory runs out
	 */
	public void pushBytes(final byte[] value) {
		checkStack(1);
		if (!LuaState.nPushBytes(handle(), value)) {
			throw LuaState.outOfMemory();
		}
	}

	/**
	 * Pushes a coroutine.
	 *
	 * @param coroutine the coroutine
	 * @throws LuaException if the coroutine is released
	 */
	public void pushCoroutine(final LuaCoroutine coroutine) {
		if (coroutine.released) {
			throw new LuaException("the coroutine is released");
		}
		checkStack(1);
		LuaState.nPushCoroutine(handle(), coroutine.ref);
	}

	/**
	 * Pushes a Lua function backed by a Java function.
	 *
	 * @param function the Java function
	 * @throws LuaException if the stack is full
	 */
	public void pushFunction(final LuaFunction function) {
		// Ids are keyed by identity, so pushing the same instance again reuses its id, while
		// distinct but equal instances each get their own. Ids are list indexes that dispatch
		// uses, and the list only grows until close.
		Integer id = this.functionIds.get(function);
		if (id == null) {
			id = this.functions.size();
			this.functions.add(function);
			this.functionIds.put(function, id);
		}
		checkStack(1);
		if (!LuaState.nPushFunction(handle(), id)) {
			throw LuaState.outOfMemory();
		}
	}

	public void pushInteger(final long value) {
		checkStack(1);
		LuaState.nPushInteger(handle(), value);
	}

	public void pushLightUserdata(final long pointer) {
		checkStack(1);
		LuaState.nPushLightUserdata(handle(), pointer);
	}

	public void pushNil() {
		checkStack(1);
		LuaState.nPushNil(handle());
	}

	public void pushNumber(final double value) {
		checkStack(1);
		LuaState.nPushNumber(handle(), value);
	}

	/**
	 * Pushes a string as UTF-8 bytes.
	 *
	 * @param value the string
	 * @throws LuaException if the stack is full or if memory runs out
	 */
	public void pushString(final String value) {
		pushBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	// -- Conversions ---------------------------------------------------------

	/**
	 * Converts a value into a displayable string.
	 */
	public String display(final int index) {
		// The pending error is cleared because the native conversion may run Lua code that sets it
		// afresh.
		this.pending = null;
		return new String(LuaState.nToDisplay(this.state, handle(), index), StandardCharsets.UTF_8);
	}

	public boolean toBoolean(final int index) {
		return LuaState.nToBoolean(handle(), index);
	}

	public byte[] toBytes(final int index) {
		return LuaState.nToBytes(handle(), index);
	}

	public LuaCoroutine toCoroutine(final int index) {
		final long[] slots = new long[2];
		// Returns null when the slot does not hold a coroutine.
		return LuaState.nToCoroutine(this.state, handle(), index, slots) ? new LuaCoroutine(slots[0], (int) slots[1])
				: null;
	}

	public long toInteger(final int index) {
		return LuaState.nToInteger(handle(), index);
	}

	public long toLightUserdata(final int index) {
		return LuaState.nToLightUserdata(handle(), index);
	}

	public double toNumber(final int index) {
		return LuaState.nToNumber(handle(), index);
	}

	/**
	 * @param index the slot
	 * @return the value as a UTF-8 string, or {@code null} if it has no byte form
	 */
	public String toStringValue(final int index) {
		final byte[] bytes = LuaState.nToBytes(handle(), index);
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public int type(final int index) {
		return LuaState.nType(handle(), index);
	}

	// -- Hooks called by the native side -------------------------------------

	/**
	 * Writes Lua output to the print handler, or to {@code System.out} without
	 * one.
	 *
	 * @param value the bytes
	 */
	private void printHook(final byte[] value) {
		final String text = new String(value, StandardCharsets.UTF_8);
		if (this.printHandler != null) {
			this.printHandler.accept(text);
		}
		else {
			// print is used rather than println, so any line breaks come from the Lua output
			// itself.
			System.out.print(text);
		}
	}

	/**
	 * @return the next random value from the installed source
	 */
	private long randomHook() {
		// Called from native code only while the random hook is enabled.
		return this.randomSource.nextLong();
	}

	/**
	 * @param message the Java error to chain to the next Lua error
	 */
	private void setPending(final Throwable message) {
		// Called from native code to record a Java error that the next Lua error is chained to.
		this.pending = message;
	}

	// -- Native methods ------------------------------------------------------

	private static native byte[] nCall(long state, long thread, int argCount, int resultCount, boolean outermost);

	private static native boolean nCheckStack(long thread, int size);

	private static native void nClose(long state);

	private static native void nCollect(long thread);

	private static native byte[] nCoroutineError(long thread, long coroutine);

	private static native int nGetGlobal(long thread, byte[] name);

	private static native int nGetTop(long thread);

	private static native boolean nIsInteger(long thread, int index);

	private static native boolean nIsNumber(long thread, int index);

	private static native byte[] nLoad(long thread, byte[] code, byte[] name);

	private static native long nMain(long state);

	private static native long nMemoryUsed(long state);

	private static native long nNew(LuaState owner, long maxMemory);

	private static native boolean nNewCoroutine(long state, long thread, long[] result);

	private static native boolean nNewTable(long thread);

	private static native byte[] nPersist(long state, long thread, int index, int flags);

	private static native void nPushBoolean(long thread, boolean value);

	private static native boolean nPushBytes(long thread, byte[] value);

	private static native void nPushCoroutine(long thread, int ref);

	private static native boolean nPushFunction(long thread, int id);

	private static native void nPushInteger(long thread, long value);

	private static native void nPushLightUserdata(long thread, long pointer);

	private static native void nPushNil(long thread);

	private static native void nPushNumber(long thread, double value);

	private static native void nPushValue(long thread, int index);

	private static native int nRawGet(long thread, int index);

	private static native int nRawGetField(long thread, int index, byte[] key);

	private static native int nRawGetI(long thread, int index, long key);

	private static native long nRawLen(long thread, int index);

	private static native boolean nRawSet(long thread, int index);

	private static native boolean nRawSetField(long thread, int index, byte[] key);

	private static native boolean nRawSetI(long thread, int index, long key);

	private static native void nReleaseCoroutine(long thread, int ref);

	private static native void nRemove(long thread, int index);

	private static native long nResume(long state, long thread, long coroutine, int argCount, boolean outermost);

	private static native boolean nSetGlobal(long thread, byte[] name);

	private static native void nSetMemoryLimit(long state, long limit);

	private static native void nSetOperationLimit(long state, long limit);

	private static native void nSetRandomHook(long state, boolean enabled);

	private static native void nSetTime(long state, long deadline, int epoch, double time);

	private static native void nSetTop(long thread, int index);

	private static native byte[] nTakeError(long state);

	private static native boolean nToBoolean(long thread, int index);

	private static native byte[] nToBytes(long thread, int index);

	private static native boolean nToCoroutine(long state, long thread, int index, long[] result);

	private static native byte[] nToDisplay(long state, long thread, int index);

	private static native long nToInteger(long thread, int index);

	private static native long nToLightUserdata(long thread, int index);

	private static native double nToNumber(long thread, int index);

	private static native int nType(long thread, int index);

	private static native boolean nUnpersist(long state, long thread, byte[] data, int flags);

	private static native byte[] nWhere(long thread);
}
