/*
 * Compiled instructions refer to globals and natives by numeric ids and to code by indexes into
 * one shared instruction list, so redefinitions overwrite entries in place. runThreads is the
 * driver: it drains the trigger queue, admits queued threads, then runs each awake thread through
 * run, the loop that executes instructions and resumes continuations. currentThread names the
 * thread run is executing, so natives can find it.
 */
package com.normerel.interpreter.ast.scope;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.ThreadContinuation;
import com.normerel.interpreter.ast.execution.instruction.JassInstruction;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.function.NativeJassFunction;
import com.normerel.interpreter.ast.function.UserJassFunction;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.scope.variableevent.VariableEvent;
import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.interpreter.ast.util.JassProfiler;
import com.normerel.interpreter.ast.value.ArrayJassType;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything a program defines (types, globals, natives, functions and their instructions) and
 * the threads that run it. Threads run one at a time, each until it sleeps in a wait, is halted or
 * ends; {@link #runThreads} goes on with the ones whose wait is over.
 */
public final class GlobalScope implements Scope {
	/**
	 * The constructor seeds the root handle type, with no parent; parseType checks built-in names
	 * before this map.
	 */
	private final Map<String, JassType> types = new LinkedHashMap<>();
	/**
	 * One ArrayJassType per element type name, so repeated requests return the same object.
	 */
	private final Map<String, ArrayJassType> arrayTypes = new HashMap<>();
	/**
	 * Instructions of every function in one list; a function is a start index into it, and jumps
	 * go by index.
	 */
	private final List<JassInstruction> instructions = new ArrayList<>();
	private final Map<String, Integer> globalIds = new HashMap<>();
	/**
	 * Globals by id; globalIds maps a name to its position here, and ids stay fixed because a
	 * redefinition overwrites the slot.
	 */
	private final List<GlobalScopeAssignable> indexedGlobals = new ArrayList<>();
	private final Map<String, Integer> nativeIds = new HashMap<>();
	/**
	 * Same scheme as the globals: nativeIds gives the slot, and defineNative overwrites it on
	 * redeclaration.
	 */
	private final List<NativeJassFunction> indexedNatives = new ArrayList<>();
	private final Map<String, UserJassFunction> functionDefinitions = new HashMap<>();
	private final Map<Object, TriggerBooleanExpression> functionBoolExprs = new HashMap<>();
	private final List<ScriptVariableRegistration> scriptVariableEvents = new ArrayList<>();
	private List<JassThread> threads = new ArrayList<>();
	/**
	 * Threads started since the last runThreads; they join threads only at fixed points there, so
	 * this class does not add to the list while iterating it.
	 */
	private List<JassThread> newThreads = new ArrayList<>();
	private ArrayDeque<QueuedTrigger> triggerQueue = new ArrayDeque<>();
	/**
	 * Two deques swapped on each runThreads: triggers queued while one is drained go into the
	 * other and wait for the next call.
	 */
	private ArrayDeque<QueuedTrigger> runningTriggerQueue = new ArrayDeque<>();
	/**
	 * The thread inside run, or null outside any; nested runs restore the outer one.
	 */
	private JassThread currentThread;
	private JassNativeManager nativeManager;
	private HandleIdSource handleIdSource;

	public GlobalScope() {
		this.types.put("handle", new HandleJassType(null, "handle"));
	}

	// ---- types ----------------------------------------------------------

	@Override
	public JassType parseType(final String id) {
		// Built-in names are matched first, so a declared type of the same name is never returned.
		switch (id) {
		case "integer":
			return JassType.INTEGER;
		case "real":
			return JassType.REAL;
		case "string":
			return JassType.STRING;
		case "boolean":
			return JassType.BOOLEAN;
		case "code":
			return JassType.CODE;
		case "nothing":
			return JassType.NOTHING;
		default:
			final JassType type = this.types.get(id);
			if (type == null) {
				throw new IllegalArgumentException("Unknown type: " + id);
			}
			return type;
		}
	}

	@Override
	public ArrayJassType parseArrayType(final String primitiveTypeId) {
		final JassType primitiveType = parseType(primitiveTypeId);
		return this.arrayTypes.computeIfAbsent(primitiveTypeId, id -> new ArrayJassType(primitiveType));
	}

	/**
	 * The handle type of a name, or null when no script declared it.
	 */
	public HandleJassType getHandleType(final String name) {
		final JassType type = this.types.get(name);
		return type instanceof HandleJassType ? (HandleJassType) type : null;
	}

	/**
	 * Declares "type id extends supertype"; declaring a type again keeps the first.
	 */
	public HandleJassType defineType(final String id, final String supertype) {
		// Only handle types can be extended; a supertype of integer fails here, an unknown one in
		// parseType.
		final JassType parent = parseType(supertype);
		if (!(parent instanceof HandleJassType)) {
			throw new IllegalArgumentException("Type " + id + " extends " + supertype + ", which is no handle type");
		}
		return (HandleJassType) this.types.computeIfAbsent(id, name -> new HandleJassType((HandleJassType) parent, name));
	}

	public Map<String, JassType> getTypes() {
		return this.types;
	}

	// ---- globals, natives, functions -------------------------------------

	public List<JassInstruction> getInstructions() {
		return this.instructions;
	}

	/**
	 * Adds a global (an array is set to an empty array); a name defined again keeps its id and
	 * takes the new type.
	 */
	public int createGlobal(final String name, final JassType type, final boolean constant) {
		final GlobalScopeAssignable global = new GlobalScopeAssignable(name, type, constant);
		if (type instanceof ArrayJassType) {
			// Only arrays start with a value; scalars get none here until assigned.
			global.setValue(type.getNullValue());
		}
		final Integer id = this.globalIds.get(name);
		// On redefinition the new holder replaces the old one at the same id, so instructions
		// compiled with that id see it. Example: a then b get ids 0 and 1; redefining a returns 0
		// again.
		if (id != null) {
			this.indexedGlobals.set(id, global);
			return id;
		}
		this.globalIds.put(name, this.indexedGlobals.size());
		this.indexedGlobals.add(global);
		return this.indexedGlobals.size() - 1;
	}

	public Map<String, Integer> getGlobalIds() {
		return this.globalIds;
	}

	public List<GlobalScopeAssignable> getIndexedGlobals() {
		return this.indexedGlobals;
	}

	public GlobalScopeAssignable getAssignableGlobalById(final int id) {
		return this.indexedGlobals.get(id);
	}

	public JassValue getGlobalById(final int id) {
		return this.indexedGlobals.get(id).getValue();
	}

	public void setNativeManager(final JassNativeManager nativeManager) {
		this.nativeManager = nativeManager;
	}

	public int defineNative(final NativeJassFunction function) {
		final Integer id = this.nativeIds.get(function.getName());
		if (id != null) {
			this.indexedNatives.set(id, function);
			return id;
		}
		this.nativeIds.put(function.getName(), this.indexedNatives.size());
		this.indexedNatives.add(function);
		return this.indexedNatives.size() - 1;
	}

	public Map<String, Integer> getNativeIds() {
		return this.nativeIds;
	}

	public Integer getNativeId(final String name) {
		return this.nativeIds.get(name);
	}

	/**
	 * The declared native; a body registered after the declaration is taken up here.
	 */
	public NativeJassFunction getNativeById(final int id) {
		NativeJassFunction function = this.indexedNatives.get(id);
		// Only a declaration without a body is looked up, and only when a manager is set;
		// otherwise the declaration comes back and calling it fails.
		if ((function.getImplementation() == null) && (this.nativeManager != null)) {
			final JassFunction implementation = this.nativeManager.getUndeclaredNative(function.getName());
			if (implementation != null) {
				function = new NativeJassFunction(function.getParameters(), function.getReturnType(), function.getName(),
						implementation);
				this.indexedNatives.set(id, function);
			}
			else if (function.getName().startsWith("Convert") && (function.getParameters().size() == 1)
					&& (function.getParameters().get(0).getType() == JassType.INTEGER)
					&& (function.getReturnType() instanceof HandleJassType)) {
				// A Convert native with no body yet makes the constant handle of its number, which stands
				// for what the body registered later gives.
				final HandleJassType type = (HandleJassType) function.getReturnType();
				final JassNativeManager manager = this.nativeManager;
				final String name = function.getName();
				return new NativeJassFunction(function.getParameters(), type, function.getName(),
						(arguments, globalScope, triggerScope) -> manager.convertedConstant(type,
								((IntegerJassValue) arguments.get(0)).getValue(), name, globalScope));
			}
		}
		return function;
	}

	public void defineFunction(final UserJassFunction function) {
		// Replaces any definition of the same name; call instructions look names up on each run
		// and see the new one, while a FunctionReferenceInstruction that already ran keeps its
		// cached pointer.
		this.functionDefinitions.put(function.getName(), function);
	}

	public Map<String, UserJassFunction> getFunctionDefinitions() {
		return this.functionDefinitions;
	}

	public Integer getUserFunctionInstructionPtr(final String name) {
		final UserJassFunction function = this.functionDefinitions.get(name);
		return function == null ? null : function.getInstructionPtr();
	}

	public TriggerBooleanExpression getFunctionBoolExpr(final Object key) {
		return this.functionBoolExprs.get(key);
	}

	public void putFunctionBoolExpr(final Object key, final TriggerBooleanExpression expression) {
		this.functionBoolExprs.put(key, expression);
	}

	public void setHandleIdSource(final HandleIdSource handleIdSource) {
		this.handleIdSource = handleIdSource;
	}

	// ---- threads ---------------------------------------------------------

	public JassThread createThread(final CodeJassValue code) {
		return createThread(code, TriggerExecutionScope.EMPTY);
	}

	public JassThread createThread(final CodeJassValue code, final TriggerExecutionScope triggerScope) {
		// A bare frame with no base, return address -1 and no arguments; the code value then
		// starts the thread on it.
		final JassThread thread = new JassThread(this, new JassStackFrame(null, -1, Collections.emptyList()),
				triggerScope);
		code.startOn(thread);
		return thread;
	}

	public JassThread createThread(final Integer instructionPtr, final TriggerExecutionScope triggerScope) {
		return createThread(instructionPtr, Collections.emptyList(), triggerScope);
	}

	public JassThread createThread(final Integer instructionPtr, final List<JassValue> arguments,
			final TriggerExecutionScope triggerScope) {
		final JassThread thread = new JassThread(this, new JassStackFrame(null, -1, Collections.emptyList()),
				triggerScope);
		// -1 as return address: run stops on a negative pointer unless a continuation takes over.
		thread.call(instructionPtr, arguments, -1);
		return thread;
	}

	/**
	 * A thread whose function's return value is kept for
	 * {@link #runThreadUntilCompletionAndReadReturnValue}; it must not wait.
	 */
	public JassThread createThreadCapturingReturnValue(final CodeJassValue code,
			final TriggerExecutionScope triggerScope) {
		final JassThread thread = new JassThread(this, capturingFrame(), triggerScope);
		thread.setSleepEndsThread(true);
		code.startOn(thread);
		return thread;
	}

	public JassThread createThreadCapturingReturnValue(final Integer instructionPtr, final List<JassValue> arguments,
			final TriggerExecutionScope triggerScope) {
		final JassThread thread = new JassThread(this, capturingFrame(), triggerScope);
		thread.setSleepEndsThread(true);
		thread.call(instructionPtr, arguments, -1);
		return thread;
	}

	private static JassStackFrame capturingFrame() {
		// Two frames; the return value is read off the upper one, which the walk in
		// runThreadUntilCompletionAndReadReturnValue finds by stopping one frame above the base.
		return new JassStackFrame(new JassStackFrame(null, -1, Collections.emptyList()), -1, Collections.emptyList());
	}

	/**
	 * Runs the thread now; if it waits, it goes on later with the other threads.
	 */
	public void runThreadUntilCompletion(final JassThread thread) {
		runThreadUntilSleep(thread);
	}

	public void runThreadUntilSleep(final JassThread thread) {
		run(thread);
		if (!thread.isFinished()) {
			this.newThreads.add(thread);
		}
	}

	/**
	 * Runs the thread to its end and gives the value its function returned, or defaultValue when
	 * there is none.
	 */
	public JassValue runThreadUntilCompletionAndReadReturnValue(final JassThread thread, final String name,
			final JassValue defaultValue) {
		JassStackFrame bottom = thread.stackFrame;
		// Found before running, while the frames are still stacked. With root, capturing frame A
		// and function frame F, the walk goes from F to A and stops; if no function frame was
		// pushed yet it starts and stops at A.
		while (bottom.stackBase != null && bottom.stackBase.stackBase != null) {
			bottom = bottom.stackBase;
		}
		run(thread);
		// A thread not finished after one run has not returned, and that is an error here.
		if (!thread.isFinished()) {
			throw new JassException(this, "Function " + name + " did not return", null);
		}
		final JassValue value = bottom.peek();
		return value == null ? defaultValue : value;
	}

	public void queueThread(final JassThread thread) {
		this.newThreads.add(thread);
	}

	public JassThread getCurrentThread() {
		return this.currentThread;
	}

	public List<JassThread> getThreads() {
		return this.threads;
	}

	public List<JassThread> getNewThreads() {
		return this.newThreads;
	}

	public ArrayDeque<QueuedTrigger> getTriggerQueue() {
		return this.triggerQueue;
	}

	public ArrayDeque<QueuedTrigger> getRunningTriggerQueue() {
		return this.runningTriggerQueue;
	}

	public void restoreThreads(final List<JassThread> threads, final List<JassThread> newThreads,
			final ArrayDeque<QueuedTrigger> triggerQueue, final ArrayDeque<QueuedTrigger> runningTriggerQueue) {
		this.threads = threads;
		this.newThreads = newThreads;
		this.triggerQueue = triggerQueue;
		this.runningTriggerQueue = runningTriggerQueue;
	}

	/**
	 * Fires the trigger on the next {@link #runThreads}, when the filter (if any) holds.
	 */
	public void queueTrigger(final TriggerBooleanExpression filter, final TriggerExecutionScope filterScope,
			final Trigger trigger, final TriggerExecutionScope evaluateScope, final TriggerExecutionScope actionScope) {
		this.triggerQueue.add(new QueuedTrigger(filter, filterScope, trigger, evaluateScope, actionScope));
	}

	/**
	 * One step of the script: fires the queued triggers, then runs every thread that is not
	 * waiting until it waits or ends. A thread that fails is reported and dropped. Returns true
	 * while any thread is left.
	 */
	public boolean runThreads() {
		// Swapped before draining, so triggers queued while these fire, such as by variable
		// events, go to the other deque for the next call; the drained one is empty when swapped
		// back.
		final ArrayDeque<QueuedTrigger> queued = this.triggerQueue;
		this.triggerQueue = this.runningTriggerQueue;
		this.runningTriggerQueue = queued;
		while (!queued.isEmpty()) {
			final QueuedTrigger next = queued.poll();
			try {
				// A null filter always passes; the filter gets its own scope, separate from the
				// two passed to fire.
				if ((next.filter == null) || next.filter.evaluate(this, next.filterScope)) {
					next.trigger.fire(this, next.evaluateScope, next.actionScope);
				}
			}
			catch (final RuntimeException e) {
				// A failing trigger is logged and the rest still fire.
				JassLog.report(e);
			}
		}
		// Threads queued by the triggers just fired join now; ones queued by the threads run below
		// wait for the next call.
		this.threads.addAll(this.newThreads);
		this.newThreads.clear();
		for (final Iterator<JassThread> iterator = this.threads.iterator(); iterator.hasNext();) {
			final JassThread thread = iterator.next();
			if (!thread.isSleeping()) {
				try {
					run(thread);
				}
				catch (final RuntimeException e) {
					// A RuntimeException from one thread is logged and halts only that thread; the
					// loop goes on.
					JassLog.report(e);
					thread.halt();
				}
			}
			if (thread.isFinished()) {
				iterator.remove();
			}
		}
		return !this.threads.isEmpty() || !this.newThreads.isEmpty();
	}

	/**
	 * Runs instructions until the thread sleeps, is halted or has nothing left. An error halts the
	 * thread and is passed on with the function it happened in.
	 */
	private void run(final JassThread thread) {
		final JassThread previous = this.currentThread;
		// Saved and restored so a run started inside another, such as a native running a thread to
		// completion, gives currentThread back to the outer thread.
		this.currentThread = thread;
		if (JassProfiler.ENABLED) {
			JassProfiler.sliceStart(thread);
		}
		try {
			while (!thread.isHalted() && !thread.isSleeping()) {
				// A negative pointer means no instruction is left; the continuation, if any,
				// decides what comes next, and without one the loop ends.
				if (thread.instructionPtr < 0) {
					final ThreadContinuation continuation = thread.getContinuation();
					if (continuation == null) {
						break;
					}
					// A continuation that returns false and did not install another is cleared, so
					// the next pass breaks; one that returns true or replaced itself is kept and
					// asked again.
					if (!continuation.resume(thread) && (thread.getContinuation() == continuation)) {
						thread.setContinuation(null);
					}
					continue;
				}
				// Post-increment: with pointer 10, instruction 10 runs and sees 11, which a branch
				// may overwrite.
				this.instructions.get(thread.instructionPtr++).run(thread);
			}
		}
		catch (final JassException e) {
			// Both paths halt the thread first; script errors pass through unchanged, and any
			// other runtime error is wrapped with its text and cause.
			thread.halt();
			throw e;
		}
		catch (final RuntimeException e) {
			thread.halt();
			throw new JassException(this, e.toString(), e);
		}
		finally {
			this.currentThread = previous;
			if (JassProfiler.ENABLED) {
				JassProfiler.sliceEnd(thread, thread.isFinished());
			}
		}
	}

	/**
	 * The name of the function that the instruction pointer is in, for error messages.
	 */
	public String functionAt(final int instructionPtr) {
		String best = null;
		int bestPtr = -1;
		for (final UserJassFunction function : this.functionDefinitions.values()) {
			// Picks the start nearest at or below the pointer: with functions at 0 (A) and 40 (B),
			// pointer 57 gives B and 12 gives A; a pointer before every start gives null.
			if ((function.getInstructionPtr() <= instructionPtr) && (function.getInstructionPtr() > bestPtr)) {
				bestPtr = function.getInstructionPtr();
				best = function.getName();
			}
		}
		return best;
	}

	// ---- variable events --------------------------------------------------

	/**
	 * Fires trigger whenever the named script variable changes to a value that the event's limit
	 * holds for, and did not before.
	 */
	public void registerScriptVariableEvent(final String named, final VariableEvent variableEvent) {
		this.scriptVariableEvents.add(new ScriptVariableRegistration(named, variableEvent));
	}

	public void scriptVariableChanged(final String name, final double oldValue, final double newValue) {
		// Returns before copying the list when nothing is registered; this runs on every integer
		// or real global write.
		if (this.scriptVariableEvents.isEmpty()) {
			return;
		}
		// Iterates a copy, so registrations added meanwhile do not disturb the loop.
		for (final ScriptVariableRegistration registration : new ArrayList<>(this.scriptVariableEvents)) {
			final VariableEvent event = registration.variableEvent;
			// Names are compared exactly. If an event matches values above 10, a change from 5 to
			// 12 fires it, 12 to 15 does not, and neither does 12 to 3.
			if (registration.named.equals(name) && event.isMatching(newValue) && !event.isMatching(oldValue)) {
				// Queued, not fired: the trigger runs on the next runThreads, with no filter and a
				// fresh scope for the trigger in both roles.
				queueTrigger(null, null, event.getTrigger(), new TriggerExecutionScope(event.getTrigger()),
						new TriggerExecutionScope(event.getTrigger()));
			}
		}
	}

	public static final class ScriptVariableRegistration {
		private final String named;
		private final VariableEvent variableEvent;

		private ScriptVariableRegistration(final String named, final VariableEvent variableEvent) {
			this.named = named;
			this.variableEvent = variableEvent;
		}
	}

	/**
	 * A trigger waiting in the queue to fire.
	 */
	public static final class QueuedTrigger {
		private final TriggerBooleanExpression filter;
		private final TriggerExecutionScope filterScope;
		private final Trigger trigger;
		private final TriggerExecutionScope evaluateScope;
		private final TriggerExecutionScope actionScope;

		private QueuedTrigger(final TriggerBooleanExpression filter, final TriggerExecutionScope filterScope,
				final Trigger trigger, final TriggerExecutionScope evaluateScope, final TriggerExecutionScope actionScope) {
			this.filter = filter;
			this.filterScope = filterScope;
			this.trigger = trigger;
			this.evaluateScope = evaluateScope;
			this.actionScope = actionScope;
		}
	}
}
