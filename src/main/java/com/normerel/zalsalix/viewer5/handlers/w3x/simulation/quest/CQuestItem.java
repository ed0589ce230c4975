/*
 * One quest requirement holding a line of text and a completed flag; both setters report to the
 * log shared with its quest.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest;

import com.normerel.interpreter.ast.util.AllocatedHandle;

/** One requirement of a quest (QuestCreateItem): its line of text and whether it is met. */
public class CQuestItem extends AllocatedHandle {
	private final CQuestLog log;
	private String description = "";
	private boolean completed;

	CQuestItem(final CQuestLog log) {
		this.log = log;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		// Null becomes the empty string, and each set calls the log's changed() even if nothing
		// changed.
		this.description = description == null ? "" : description;
		this.log.changed();
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public void setCompleted(final boolean completed) {
		this.completed = completed;
		this.log.changed();
	}
}
