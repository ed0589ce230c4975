/*
 * Holds a description and reports every change of it to the owning log, whose package-private
 * constructor path alone creates conditions.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest;

import com.normerel.interpreter.ast.util.AllocatedHandle;

/** A way to lose the game (CreateDefeatCondition), listed under every discovered quest. */
public class CDefeatCondition extends AllocatedHandle {
	private final CQuestLog log;
	private String description = "";

	CDefeatCondition(final CQuestLog log) {
		this.log = log;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		// Null becomes the empty string, and the log is told even when the text is unchanged.
		this.description = description == null ? "" : description;
		this.log.changed();
	}
}
