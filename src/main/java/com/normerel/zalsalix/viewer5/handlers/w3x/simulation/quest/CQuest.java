/*
 * Keeps a quest's text, icon path, state flags and item list. Every setter and createItem calls
 * the log's changed(), so the listener sees each edit. Only the log creates quests, and it calls
 * destroy to mark one destroyed when it removes it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest;

import java.util.ArrayList;
import java.util.List;

import com.normerel.interpreter.ast.util.AllocatedHandle;

/**
 * A quest of the quest log (CreateQuest): its title, description, icon, flags and the items
 * that it asks for. Each change is told to the log, whose dialog shows it.
 */
public class CQuest extends AllocatedHandle {
	private final CQuestLog log;
	/**
	 * Items are added in creation order; no method here removes one.
	 */
	private final List<CQuestItem> items = new ArrayList<>();
	private String title = "";
	private String description = "";
	private String iconPath = "";
	private boolean required;
	private boolean completed;
	private boolean discovered;
	private boolean failed;
	private boolean enabled = true;
	/**
	 * Set by CQuestLog.destroyQuest so that holders of the handle can tell the quest is gone; the
	 * setters still work afterwards.
	 */
	private boolean destroyed;

	CQuest(final CQuestLog log) {
		this.log = log;
	}

	/** A new item at the end of the quest's list. */
	public CQuestItem createItem() {
		// The item gets the log, not the quest, so its own edits notify the log directly.
		final CQuestItem item = new CQuestItem(this.log);
		this.items.add(item);
		this.log.changed();
		return item;
	}

	public List<CQuestItem> getItems() {
		// Returns the list itself, not a copy; changes made through it bypass changed().
		return this.items;
	}

	void destroy() {
		this.destroyed = true;
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		// Null becomes the empty string so the getters never return null. The log is told even
		// when the title is unchanged, and the other text setters behave the same way.
		this.title = title == null ? "" : title;
		this.log.changed();
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description == null ? "" : description;
		this.log.changed();
	}

	public String getIconPath() {
		return this.iconPath;
	}

	public void setIconPath(final String iconPath) {
		this.iconPath = iconPath == null ? "" : iconPath;
		this.log.changed();
	}

	public boolean isRequired() {
		return this.required;
	}

	public void setRequired(final boolean required) {
		this.required = required;
		this.log.changed();
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public void setCompleted(final boolean completed) {
		this.completed = completed;
		this.log.changed();
	}

	public boolean isDiscovered() {
		return this.discovered;
	}

	public void setDiscovered(final boolean discovered) {
		this.discovered = discovered;
		this.log.changed();
	}

	public boolean isFailed() {
		return this.failed;
	}

	public void setFailed(final boolean failed) {
		this.failed = failed;
		this.log.changed();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		this.log.changed();
	}
}
