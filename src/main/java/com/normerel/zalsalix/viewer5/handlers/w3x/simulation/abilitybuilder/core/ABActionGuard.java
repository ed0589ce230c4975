package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains a misbehaving ability-builder action list without letting its
 * exception escape.
 *
 *  <ol>
 *    <li><b>Containment.</b> A RuntimeException thrown by an action does not
 *        propagate, unless the system property
 *        {@code zalsalix.abilityBuilderStrict} is set.</li>
 *    <li><b>Reporting.</b> Each contained failure is logged with its ability,
 *        caster and stack.</li>
 *    <li><b>Skipping.</b> After a failure, the remaining actions in the list
 *        are not run.</li>
 *  </ol>
 *
 * Reports are de-duplicated by call site: an ability that fails every tick would
 * otherwise drown the log.
 */
public final class ABActionGuard {
	private ABActionGuard() {
	}

	/**
	 * Cap on distinct reported sites.
	 */
	private static final int MAX_LOGGED_SITES = 256;
	/**
	 * Entries are never removed, so each site is logged at most once per process. The concurrent
	 * set needs no outside locking.
	 */
	private static final Set<String> LOGGED_SITES = ConcurrentHashMap.newKeySet();

	/**
	 * Runs a list of actions in order; the first action that throws ends the run
	 * and its failure is reported.
	 *
	 * @param abilityId the ability whose action list this is
	 * @param actions   the actions to run, in order; ignored if null
	 */
	public static void runAll(final String abilityId, final List<ABAction> actions, final CSimulation game,
			final CUnit caster, final Map<String, Object> localStore, final int playerIndex) {
		if (actions == null) {
			return;
		}
		// One try wraps the whole loop, so the first throw skips every later action. Only
		// RuntimeException is caught; Errors still propagate.
		try {
			for (final ABAction action : actions) {
				action.runAction(game, caster, localStore, playerIndex);
			}
		}
		catch (final RuntimeException exc) {
			// True only when the property equals "true", ignoring case. It is read on each
			// failure.
			if (Boolean.getBoolean("zalsalix.abilityBuilderStrict")) {
				throw exc;
			}
			report(abilityId, caster, playerIndex, exc);
		}
	}

	/** Reports one contained failure, once per distinct call site. */
	public static void report(final String abilityId, final CUnit caster, final int playerIndex,
			final RuntimeException exc) {
		final StackTraceElement[] stack = exc.getStackTrace();
		// The key joins the ability, the exception class and the top frame, so one ability failing
		// at two frames logs twice.
		final String site = abilityId + " " + exc.getClass().getName()
				+ (stack.length > 0 ? " " + stack[0] : "");
		// Once 256 sites are held, new failures go unreported.
		if (LOGGED_SITES.size() >= MAX_LOGGED_SITES || !LOGGED_SITES.add(site)) {
			return;
		}
		Log.error("Ability builder " + abilityId + " failed and was skipped (caster "
				+ (caster == null ? "none" : caster.getTypeId()) + ", cast " + playerIndex + ")", exc);
	}
}
