/*
 * Owns the lists of quests and defeat conditions, which the create and destroy methods change.
 * Every change, made here or in any quest, item or condition created from this log, reaches the
 * one change listener.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;

/**
 * The game's quest log: the quests and defeat conditions that scripts create, which the quest
 * dialog shows. A save keeps it in place.
 */
public class CQuestLog {
	private final List<CQuest> quests = new ArrayList<>();
	private final List<CDefeatCondition> defeatConditions = new ArrayList<>();
	/** Told of each change to the log or what it holds; the quest dialog sets it. */
	@SavedTransient
	private Runnable changeListener;

	public CQuest createQuest() {
		final CQuest quest = new CQuest(this);
		this.quests.add(quest);
		changed();
		return quest;
	}

	public void destroyQuest(final CQuest quest) {
		// The quest is flagged destroyed before removal, so handles still held elsewhere can see
		// that it is gone; its items are not touched.
		quest.destroy();
		this.quests.remove(quest);
		changed();
	}

	public CDefeatCondition createDefeatCondition() {
		final CDefeatCondition condition = new CDefeatCondition(this);
		this.defeatConditions.add(condition);
		changed();
		return condition;
	}

	public void destroyDefeatCondition(final CDefeatCondition condition) {
		// Removing a condition that is not in the list changes nothing, but the listener is still
		// told.
		this.defeatConditions.remove(condition);
		changed();
	}

	/** The quests in the order they were made. */
	public List<CQuest> getQuests() {
		// The list itself, not a copy.
		return this.quests;
	}

	public List<CDefeatCondition> getDefeatConditions() {
		return this.defeatConditions;
	}

	public void setChangeListener(final Runnable changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Package-private, so only quests, items and conditions call it; with no listener set, changes
	 * go unreported.
	 */
	void changed() {
		if (this.changeListener != null) {
			this.changeListener.run();
		}
	}
}
