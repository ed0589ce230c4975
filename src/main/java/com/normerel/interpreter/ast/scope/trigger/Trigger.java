/*
 * Stores a trigger's conditions, actions and events, and turns a firing into a thread. fire checks
 * enabled and then evaluate, and only on success calls execute. execute copies the non-null
 * actions into an ActionsThread continuation on a new JassThread and hands that thread to
 * GlobalScope.runThreadUntilCompletion. Indices returned by addAction and addCondition stay valid
 * because removal nulls slots instead of shrinking the lists. destroy unhooks every event and
 * empties both lists.
 */
package com.normerel.interpreter.ast.scope.trigger;

import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.ThreadContinuation;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.CodeJassValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A script trigger: its conditions and actions. When it fires while enabled and all its
 * conditions hold, its actions run one after another on one new thread, so a wait in one action
 * delays the next.
 */
public final class Trigger {
	/** A removed action or condition leaves an empty place, so that the others keep theirs. */
	private final List<TriggerBooleanExpression> conditions = new ArrayList<>();
	private final List<CodeJassValue> actions = new ArrayList<>();
	/**
	 * In this class only fire checks it; evaluate and execute run regardless, and destroy sets it
	 * false.
	 */
	private boolean enabled = true;
	/** How often its conditions were evaluated and its actions run, since it was made or reset. */
	private int evalCount;
	private int execCount;
	private boolean waitOnSleeps = true;
	/** The events registered for it, which it takes off when it is destroyed. */
	private final List<RemovableTriggerEvent> events = new ArrayList<>();

	/**
	 * Returns the slot for removeAction; slots are never dropped, so after two adds and removing
	 * the first, the next add still returns 2.
	 */
	public int addAction(final CodeJassValue action) {
		this.actions.add(action);
		return this.actions.size() - 1;
	}

	public int addCondition(final TriggerBooleanExpression condition) {
		this.conditions.add(condition);
		return this.conditions.size() - 1;
	}

	/** Takes off the action at its place, as addAction gave it. */
	public void removeAction(final int index) {
		// Out-of-range indices are ignored, and removing an already-null slot changes nothing.
		if ((index >= 0) && (index < this.actions.size())) {
			this.actions.set(index, null);
		}
	}

	public void removeCondition(final int index) {
		if ((index >= 0) && (index < this.conditions.size())) {
			this.conditions.set(index, null);
		}
	}

	public void clearActions() {
		// Nulls every slot instead of clearing, so the size stays; after three adds and a clear,
		// the next add returns 3.
		Collections.fill(this.actions, null);
	}

	public void clearConditions() {
		Collections.fill(this.conditions, null);
	}

	public void addEvent(final RemovableTriggerEvent event) {
		this.events.add(event);
	}

	/** The trigger is gone: disabled, with neither events, actions nor conditions. */
	public void destroy() {
		// Each event's remove runs first; the list is then cleared, so a second destroy calls none
		// of them again.
		for (final RemovableTriggerEvent event : this.events) {
			event.remove();
		}
		this.events.clear();
		this.enabled = false;
		clearActions();
		clearConditions();
	}

	public void resetCounts() {
		this.evalCount = 0;
		this.execCount = 0;
	}

	public int getEvalCount() {
		return this.evalCount;
	}

	public int getExecCount() {
		return this.execCount;
	}

	public boolean isWaitOnSleeps() {
		return this.waitOnSleeps;
	}

	public void setWaitOnSleeps(final boolean waitOnSleeps) {
		this.waitOnSleeps = waitOnSleeps;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True when every condition holds (and when there is none).
	 */
	public boolean evaluate(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// Counted even when a condition fails and the method returns early.
		this.evalCount++;
		// Iterates over a copy, so a condition that adds conditions while it evaluates cannot
		// break this loop; null slots count as holding, and the first false stops the loop.
		for (final TriggerBooleanExpression condition : new ArrayList<>(this.conditions)) {
			if ((condition != null) && !condition.evaluate(globalScope, triggerScope)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the actions now, without looking at the conditions; after a wait they go on with the
	 * other threads.
	 */
	public void execute(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// Each run gets its own thread, so runs of the same trigger share no stack state.
		final JassThread thread = new JassThread(globalScope, new JassStackFrame(null, -1, Collections.emptyList()),
				triggerScope);
		// Counted before any action runs, even when no actions remain.
		this.execCount++;
		// Snapshot without null slots, e.g. [a, null, b] gives [a, b]; actions added or removed
		// while this run waits do not change it.
		final List<CodeJassValue> actions = new ArrayList<>(this.actions);
		actions.removeIf(Objects::isNull);
		thread.setContinuation(new ActionsThread(actions));
		globalScope.runThreadUntilCompletion(thread);
	}

	/**
	 * What an event does: runs the actions when the trigger is enabled and its conditions hold.
	 */
	public void fire(final GlobalScope globalScope, final TriggerExecutionScope evaluateScope,
			final TriggerExecutionScope actionScope) {
		// When disabled, evaluate is not called, so evalCount stays the same; conditions see
		// evaluateScope and actions see actionScope.
		if (this.enabled && evaluate(globalScope, evaluateScope)) {
			execute(globalScope, actionScope);
		}
	}

	/**
	 * Starts the actions one after another on its thread; an action that keeps its own
	 * continuation (a Lua function) is resumed until it is done.
	 */
	public static final class ActionsThread implements ThreadContinuation {
		private final List<CodeJassValue> actions;
		/**
		 * Next action to start; it only grows, so each action starts at most once per thread.
		 */
		private int index;
		/**
		 * A continuation an action put on the thread, held here while this object stays the
		 * thread's continuation.
		 */
		private ThreadContinuation inner;

		public ActionsThread(final List<CodeJassValue> actions) {
			this.actions = actions;
		}

		@Override
		public boolean resume(final JassThread thread) {
			// Finish a pending inner continuation first; true means it has not finished, so the
			// thread has not finished either.
			if ((this.inner != null) && this.inner.resume(thread)) {
				return true;
			}
			this.inner = null;
			while (this.index < this.actions.size()) {
				// After startOn, two outcomes are checked: the thread's continuation was replaced,
				// or instructionPtr is non-negative.
				this.actions.get(this.index++).startOn(thread);
				// The action put in its own continuation: keep it as inner and put this object
				// back, so later resumes come here first and the remaining actions still run after
				// it.
				if (thread.getContinuation() != this) {
					this.inner = thread.getContinuation();
					thread.setContinuation(this);
					// Run it at once; if it returns false it is done, so the loop moves on to the
					// next action.
					if (this.inner.resume(thread)) {
						return true;
					}
					this.inner = null;
				}
				else if (thread.instructionPtr >= 0) {
					return true;
				}
			}
			// All actions started and nothing left pending, so the thread is done.
			return false;
		}
	}
}
