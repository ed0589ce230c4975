/*
 * Builds a quest log dialog from frame templates and keeps it in step with a quest log. It shows a
 * list of main quests, a list of optional quests, a title and requirement lines for the selected
 * quest, and a scrolling description. The quest log's change listener only sets a flag. update()
 * rebuilds when that flag is set and the dialog is visible, and showing the dialog always
 * rebuilds. Each rebuild is passed to the simulationHold consumer as a Runnable. That rebuild
 * sorts the enabled quests into the two lists, keeps or replaces the selection, fills the
 * requirement rows and repositions the frames. Clicking a list button changes the selection and
 * rebuilds, and the accept button hides the dialog.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CDefeatCondition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuestItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuestLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MeleeQuestDialog {
	/**
	 * Number of quest rows visible at once in each list; a list with more quests than this shows
	 * its scroll bar.
	 */
	private static final int LIST_ROWS = 3;
	/**
	 * Number of requirement text frames, all created once in the constructor; longer requirement
	 * lists are scrolled through them.
	 */
	private static final int REQUIREMENT_ROWS = 4;
	private static final float DIALOG_TOP = -0.03f;
	private static final float LIST_ITEM_WIDTH = 0.2f;
	private static final float LIST_ITEM_HEIGHT = 0.035f;
	private static final float LIST_ICON_SIZE = 0.035f;
	private static final float LIST_ITEM_FRAME_HEIGHT = 0.033f;
	private static final float LIST_TITLE_LEFT = 0.007f;
	private static final float LIST_TITLE_RAISE = 0.002f;
	private static final float LIST_STATUS_LEFT = 0.008f;
	private static final float LIST_STATUS_BOTTOM = 0.005f;
	private static final float BUTTON_INSET = 0.003f;

	/**
	 * Vertical step between requirement lines, multiplied by the row index; row 2 sits 0.026 below
	 * the top of the requirements container.
	 */
	private static final float REQUIREMENT_LINE_HEIGHT = 0.013f;
	private static final float REQUIREMENT_LEFT = 0.012f;

	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final CQuestLog questLog;
	/**
	 * Receives the rebuild Runnable; refresh() never calls refreshHeld() directly, so when and
	 * where the rebuild runs is up to this consumer.
	 */
	private final Consumer<Runnable> simulationHold;
	private final SimpleFrame container;
	private final UIFrame dialog;
	private final QuestList mainList;
	private final QuestList optionalList;
	private final StringFrame detailsTitle;
	private final UIFrame requirementsContainer;
	private final TextAreaFrame display;
	private final ScrollBarFrame requirementsScrollBar;
	/**
	 * requirementLines are the fixed visible rows, requirements is the full list for the selected
	 * quest, and firstRequirement picks which window of the list the rows show.
	 */
	private final List<StringFrame> requirementLines = new ArrayList<>();
	private final List<Requirement> requirements = new ArrayList<>();
	private final Texture undiscoveredIcon;

	/**
	 * Quest whose details are shown; null only when no enabled quest is listed.
	 */
	private CQuest selected;
	private int firstRequirement;
	/**
	 * Volatile, so a write made on any thread is seen by update().
	 */
	private volatile boolean changed;

	public MeleeQuestDialog(final GameUI rootFrame, final Viewport uiViewport, final CQuestLog questLog,
			final Consumer<Runnable> simulationHold) {
		this.simulationHold = simulationHold;
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.questLog = questLog;

		// The container takes the dialog's assigned size so that its bounds match the dialog it
		// centres.
		this.container = (SimpleFrame) rootFrame.createSimpleFrame("SmashQuestDialog", rootFrame, 0);
		this.container.addAnchor(new AnchorDefinition(FramePoint.TOP, 0f, GameUI.convertY(uiViewport, DIALOG_TOP)));
		this.dialog = rootFrame.createFrame("QuestDialog", this.container, 0, 0);
		this.dialog.addSetPoint(new SetPoint(FramePoint.CENTER, this.container, FramePoint.CENTER, 0, 0));
		this.container.add(this.dialog);
		this.container.setWidth(this.dialog.getAssignedWidth());
		this.container.setHeight(this.dialog.getAssignedHeight());

		// The title is cleared and the subtitle comes from the decorated "QUESTS" entry.
		rootFrame.setText((StringFrame) rootFrame.getFrameByName("QuestTitleValue", 0), "");
		rootFrame.setDecoratedText((StringFrame) rootFrame.getFrameByName("QuestSubtitleValue", 0), "QUESTS");

		this.mainList = new QuestList(rootFrame.getFrameByName("QuestMainContainer", 0), "QuestMainListScrollBar");
		this.optionalList = new QuestList(rootFrame.getFrameByName("QuestOptionalContainer", 0),
				"QuestOptionalListScrollBar");
		this.detailsTitle = (StringFrame) rootFrame.getFrameByName("QuestDetailsTitle", 0);
		this.requirementsContainer = rootFrame.getFrameByName("QuestItemListContainer", 0);
		this.display = (TextAreaFrame) rootFrame.getFrameByName("QuestDisplay", 0);
		this.display.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT,
				rootFrame.getFrameByName("QuestDisplayBackdrop", 0), FramePoint.BOTTOMRIGHT,
				GameUI.convertX(uiViewport, -0.01f), GameUI.convertY(uiViewport, 0.02f)));
		// Created under the container and added to it so it is positioned with the container;
		// moving it scrolls the requirement rows.
		this.requirementsScrollBar = (ScrollBarFrame) rootFrame.createFrame("QuestItemListScrollBar", this.container, 0, 0);
		this.container.add(this.requirementsScrollBar);
		this.requirementsScrollBar.setChangeListener(this::scrollRequirements);

		for (int i = 0; i < REQUIREMENT_ROWS; i++) {
			this.requirementLines.add(createRequirementLine(i));
		}

		// Loaded once and shared by every list item that shows an undiscovered quest.
		this.undiscoveredIcon = rootFrame.loadTexture(rootFrame.getSkinField("UndiscoveredQuestIcon"));
		((GlueTextButtonFrame) rootFrame.getFrameByName("QuestAcceptButton", 0))
				.setOnClick(() -> setVisible(false));
		// Only marks the dialog as dirty; the rebuild waits for update() or for the dialog to be
		// shown.
		questLog.setChangeListener(() -> this.changed = true);
		this.container.setVisible(false);
	}

	/**
	 * Creates one requirement row, shifted down by row × REQUIREMENT_LINE_HEIGHT from the top of
	 * the requirements container. The code takes the name lookup right after createFrame as the
	 * title text of the row just made, so each row is built and looked up in turn.
	 */
	private StringFrame createRequirementLine(final int row) {
		final UIFrame line = this.rootFrame.createFrame("QuestItemListItem", this.container, 0, 0);
		this.container.add(line);
		line.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.requirementsContainer, FramePoint.TOPLEFT, 0,
				GameUI.convertY(this.uiViewport, -row * REQUIREMENT_LINE_HEIGHT)));
		line.setWidth(this.requirementsContainer.getAssignedWidth());
		final StringFrame text = (StringFrame) this.rootFrame.getFrameByName("QuestItemListItemTitle", 0);
		text.addSetPoint(
				new SetPoint(FramePoint.LEFT, line, FramePoint.LEFT, GameUI.convertX(this.uiViewport, REQUIREMENT_LEFT), 0));
		text.addSetPoint(new SetPoint(FramePoint.RIGHT, line, FramePoint.RIGHT, GameUI.convertX(this.uiViewport, -0.002f), 0));
		return text;
	}

	// The scroll bar runs from 100 at the top to 0 at the bottom.
	private void scrollRequirements(final GameUI uiFrame, final Viewport viewport, final int value) {
		final int maxTopRow = Math.max(0, this.requirements.size() - REQUIREMENT_ROWS);
		this.firstRequirement = Math.round((100 - value) / 100f * maxTopRow);
		showRequirementLines();
	}

	// Sort order of the lists: active quests first, then failed, then completed.
	private static int listPass(final CQuest quest) {
		// A quest that is both completed and failed counts as completed.
		return quest.isCompleted() ? 2 : (quest.isFailed() ? 1 : 0);
	}

	private void refresh() {
		this.simulationHold.accept(this::refreshHeld);
	}

	private void refreshHeld() {
		// The flag is cleared before the lists are read, so a change raised during the rebuild
		// stays flagged for the next update().
		this.changed = false;
		final List<CQuest> main = new ArrayList<>();
		final List<CQuest> optional = new ArrayList<>();
		// Three passes over the log group the quests by listPass while keeping log order within
		// each group. Disabled quests are skipped, required quests go to main and all other quests
		// go to optional.
		for (int pass = 0; pass < 3; pass++) {
			for (final CQuest quest : this.questLog.getQuests()) {
				if (quest.isEnabled() && listPass(quest) == pass) {
					(quest.isRequired() ? main : optional).add(quest);
				}
			}
		}
		// The selection is kept while it is still listed. Otherwise it falls to the first main
		// quest, then the first optional quest, then null when both lists are empty.
		if (this.selected == null || (!main.contains(this.selected) && !optional.contains(this.selected))) {
			this.selected = main.isEmpty() ? (optional.isEmpty() ? null : optional.get(0)) : main.get(0);
		}
		// Items get their quests and requirements are rebuilt before anything is positioned, and
		// the container is positioned before the list items placed inside it.
		this.mainList.show(main);
		this.optionalList.show(optional);
		showDetails();
		this.container.positionBounds(this.rootFrame, this.uiViewport);
		this.mainList.positionItems();
		this.optionalList.positionItems();
		showRequirementLines();
		showDescription();
	}

	private void select(final CQuest quest) {
		// A clicked quest is always listed, so the rebuild keeps this selection.
		this.selected = quest;
		refresh();
	}

	private void showDescription() {
		String description = "";
		if (this.selected != null) {
			// An undiscovered quest shows the QUESTNOTDISCOVERED template text instead of its own
			// description.
			description = this.selected.isDiscovered() ? this.selected.getDescription()
					: this.rootFrame.getTemplates().getDecoratedString("QUESTNOTDISCOVERED");
		}
		final ScrollBarFrame scrollBar = this.display.getScrollBarFrame();
		// The text area may have no scroll bar; when it has one, it is set back to the top (100)
		// before the new text goes in.
		if (scrollBar != null) {
			scrollBar.setValue(this.rootFrame, this.uiViewport, 100);
		}
		this.display.setText(description, this.rootFrame, this.uiViewport);
	}

	private void showDetails() {
		final CQuest quest = this.selected;
		// Rebuilt from scratch on each refresh. An undiscovered or missing quest gets no
		// requirement lines.
		this.requirements.clear();
		if (quest == null) {
			this.rootFrame.setText(this.detailsTitle, "");
		} else if (quest.isDiscovered()) {
			this.rootFrame.setText(this.detailsTitle, quest.getTitle());
			final String completed = this.rootFrame.getTemplates().getDecoratedString("QUESTCOMPLETED");
			for (final CQuestItem item : quest.getItems()) {
				if (item.isCompleted()) {
					// Completed items get the QUESTCOMPLETED text appended and are drawn later in
					// the disabled font colour.
					this.requirements.add(new Requirement("- " + item.getDescription() + " ( " + completed + " )", true));
				} else {
					this.requirements.add(new Requirement("- " + item.getDescription(), false));
				}
			}
			// The log's defeat conditions are appended to every discovered quest and are never
			// marked completed.
			for (final CDefeatCondition condition : this.questLog.getDefeatConditions()) {
				this.requirements.add(new Requirement("- " + condition.getDescription(), false));
			}
		} else {
			this.rootFrame.setDecoratedText(this.detailsTitle, "UNDISCOVERED_QUEST");
		}
		// The window goes back to the first requirement, which matches the bar value 100 used for
		// the top.
		this.firstRequirement = 0;
		final boolean scroll = this.requirements.size() > REQUIREMENT_ROWS;
		this.requirementsScrollBar.setVisible(scroll);
		if (scroll) {
			this.requirementsScrollBar.setValue(this.rootFrame, this.uiViewport, 100);
		}
	}

	private void showRequirementLines() {
		for (int i = 0; i < REQUIREMENT_ROWS; i++) {
			final StringFrame line = this.requirementLines.get(i);
			final int index = this.firstRequirement + i;
			// Rows past the end of the list are set to empty text, so no stale text is left when
			// the list shrinks.
			if (index < this.requirements.size()) {
				final Requirement requirement = this.requirements.get(index);
				this.rootFrame.setText(line, requirement.text);
				line.setColor(requirement.completed ? line.getFontDisabledColor() : line.getFontOriginalColor());
			} else {
				this.rootFrame.setText(line, "");
			}
			// Each row is repositioned after its text changes.
			line.positionBounds(this.rootFrame, this.uiViewport);
		}
	}

	public boolean contains(final float x, final float y) {
		// A hidden dialog never claims a point. The test uses the dialog's render bounds, not the
		// container's.
		return isVisible() && ((AbstractRenderableFrame) this.dialog).getRenderBounds().contains(x, y);
	}

	public void forceUpdate() {
		// This still does nothing while the dialog is hidden; the flag stays set until the dialog
		// is shown.
		this.changed = true;
		update();
	}

	public UIFrame getFrame() {
		return this.container;
	}

	public boolean isVisible() {
		return this.container.isVisible();
	}

	public void setVisible(final boolean visible) {
		// Hiding only hides the frame. Quest log changes made while hidden build up in the flag,
		// and showing the dialog rebuilds anyway.
		this.container.setVisible(visible);
		if (visible) {
			refresh();
		}
	}

	public void update() {
		if (this.changed && isVisible()) {
			refresh();
		}
	}

	/**
	 * One line of requirement text and whether it should be drawn in the disabled colour.
	 */
	private static final class Requirement {
		private final String text;
		private final boolean completed;

		private Requirement(final String text, final boolean completed) {
			this.text = text;
			this.completed = completed;
		}
	}

	/**
	 * One scrollable quest list. Its pool of ListItem rows grows to the largest list seen and
	 * never shrinks, and firstRow is the index of the quest in the top visible row.
	 */
	final class QuestList {
		private final UIFrame listContainer;
		private final ScrollBarFrame scrollBar;
		private final List<ListItem> items = new ArrayList<>();
		private List<CQuest> quests = new ArrayList<>();
		private int firstRow;

		private QuestList(final UIFrame listContainer, final String scrollBarName) {
			this.listContainer = listContainer;
			this.scrollBar = (ScrollBarFrame) MeleeQuestDialog.this.rootFrame.createFrame(scrollBarName,
					MeleeQuestDialog.this.container, 0, 0);
			MeleeQuestDialog.this.container.add(this.scrollBar);
			this.scrollBar.setChangeListener(this::onScroll);
		}

		/**
		 * Uses the same value-to-row mapping as the requirements; items are repositioned only when
		 * the top row actually changes.
		 */
		private void onScroll(final GameUI uiFrame, final Viewport viewport, final int value) {
			final int maxTopRow = Math.max(0, this.quests.size() - LIST_ROWS);
			final int next = Math.round((100 - value) / 100f * maxTopRow);
			if (next != this.firstRow) {
				this.firstRow = next;
				positionItems();
			}
		}

		private void positionItems() {
			final GameUI rootFrame = MeleeQuestDialog.this.rootFrame;
			final Viewport uiViewport = MeleeQuestDialog.this.uiViewport;
			this.scrollBar.positionBounds(rootFrame, uiViewport);
			// Only items holding a quest are visited; pool items past the list end were already
			// hidden by show(). Each visible item is anchored by its row. With firstRow 1, the
			// quest at index 3 lands in row 2, shifted down 0.07.
			for (int i = 0; i < this.quests.size(); i++) {
				final ListItem item = this.items.get(i);
				final int row = i - this.firstRow;
				final boolean visible = row >= 0 && row < LIST_ROWS;
				item.frame.setVisible(visible);
				// The highlight marks the selected quest and is shown only on a visible row.
				item.selectedHighlight.setVisible(visible && item.quest == MeleeQuestDialog.this.selected);
				if (visible) {
					item.frame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.listContainer, FramePoint.TOPLEFT, 0,
							GameUI.convertY(uiViewport, -row * LIST_ITEM_HEIGHT)));
					item.frame.positionBounds(rootFrame, uiViewport);
					item.selectedHighlight.positionBounds(rootFrame, uiViewport);
				}
			}
		}

		/**
		 * Spare pool items get null and hide themselves. firstRow is clamped to the new length: if
		 * it was 3 and the list shrinks to 4 quests, it becomes min(3, 1) = 1.
		 */
		private void show(final List<CQuest> quests) {
			this.quests = quests;
			while (this.items.size() < quests.size()) {
				this.items.add(new ListItem());
			}
			for (int i = 0; i < this.items.size(); i++) {
				this.items.get(i).show(i < quests.size() ? quests.get(i) : null);
			}
			this.firstRow = Math.min(this.firstRow, Math.max(0, quests.size() - LIST_ROWS));
			this.scrollBar.setVisible(quests.size() > LIST_ROWS);
		}
	}

	/**
	 * One list row: an icon, a button with one backdrop per quest state, a title, a status string
	 * and a highlight that marks the selection.
	 */
	final class ListItem {
		private final UIFrame frame;
		private final BackdropFrame icon;
		private final GlueButtonFrame button;
		private final StringFrame status;
		private final StringFrame title;
		private final UIFrame normalBackdrop;
		private final UIFrame completedBackdrop;
		private final UIFrame failedBackdrop;
		private final UIFrame selectedHighlight;
		private CQuest quest;

		private ListItem() {
			final GameUI rootFrame = MeleeQuestDialog.this.rootFrame;
			final Viewport uiViewport = MeleeQuestDialog.this.uiViewport;
			this.frame = rootFrame.createFrame("QuestListItem", MeleeQuestDialog.this.container, 0, 0);
			this.frame.setWidth(GameUI.convertX(uiViewport, LIST_ITEM_WIDTH));
			MeleeQuestDialog.this.container.add(this.frame);
			// As with the requirement lines, these name lookups are taken as the children of the
			// frame created just above.
			this.icon = (BackdropFrame) rootFrame.getFrameByName("QuestListItemIconContainer", 0);
			this.button = (GlueButtonFrame) rootFrame.getFrameByName("QuestListItemButton", 0);
			this.status = (StringFrame) rootFrame.getFrameByName("QuestListItemComplete", 0);
			this.title = (StringFrame) rootFrame.getFrameByName("QuestListItemTitle", 0);

			this.icon.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.frame, FramePoint.TOPLEFT, 0, 0));
			this.button.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.icon, FramePoint.TOPRIGHT,
					GameUI.convertX(uiViewport, -BUTTON_INSET), 0));
			this.button.setWidth(GameUI.convertX(uiViewport, 0.165f));
			this.button.setHeight(GameUI.convertY(uiViewport, LIST_ITEM_FRAME_HEIGHT));
			this.title.addSetPoint(new SetPoint(FramePoint.LEFT, this.button, FramePoint.LEFT,
					GameUI.convertX(uiViewport, LIST_TITLE_LEFT), GameUI.convertY(uiViewport, LIST_TITLE_RAISE)));
			this.status.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.button, FramePoint.BOTTOMLEFT,
					GameUI.convertX(uiViewport, LIST_STATUS_LEFT), GameUI.convertY(uiViewport, LIST_STATUS_BOTTOM)));

			// Each backdrop is a child of the button sized to fill it; show() assigns one of them
			// according to the quest's state.
			this.normalBackdrop = backdrop("QuestButtonBackdropTemplate");
			this.completedBackdrop = backdrop("QuestButtonPushedBackdropTemplate");
			this.failedBackdrop = backdrop("QuestButtonDisabledPushedBackdropTemplate");
			// The highlight covers the button; positionItems() decides whether it is visible.
			this.selectedHighlight = rootFrame.createFrame("QuestButtonMouseOverHighlightTemplate", this.button, 0, 0);
			this.selectedHighlight.setSetAllPoints(true);
			MeleeQuestDialog.this.container.add(this.selectedHighlight);
			this.button.setOnClick(this::selectQuest);
		}

		private UIFrame backdrop(final String template) {
			final UIFrame backdrop = MeleeQuestDialog.this.rootFrame.createFrame(template, this.button, 0, 0);
			backdrop.setSetAllPoints(true);
			return backdrop;
		}

		private void selectQuest() {
			// A click on an item with no quest assigned is ignored.
			if (this.quest != null) {
				MeleeQuestDialog.this.select(this.quest);
			}
		}

		private void show(final CQuest quest) {
			this.quest = quest;
			if (quest == null) {
				this.frame.setVisible(false);
				this.selectedHighlight.setVisible(false);
				return;
			}
			final GameUI rootFrame = MeleeQuestDialog.this.rootFrame;
			if (quest.isDiscovered()) {
				rootFrame.setText(this.title, quest.getTitle());
				// An empty icon path leaves the icon with no background.
				this.icon.setBackground(quest.getIconPath().isEmpty() ? null
						: rootFrame.loadTexture(quest.getIconPath()));
			} else {
				rootFrame.setDecoratedText(this.title, "UNDISCOVERED_QUEST");
				this.icon.setBackground(MeleeQuestDialog.this.undiscoveredIcon);
			}
			// Completed takes precedence over failed, as in listPass. Active quests keep the
			// normal backdrop and an empty status key.
			UIFrame backdrop = this.normalBackdrop;
			String statusKey = "";
			if (quest.isCompleted()) {
				backdrop = this.completedBackdrop;
				statusKey = "QUESTCOMPLETED";
			} else if (quest.isFailed()) {
				backdrop = this.failedBackdrop;
				statusKey = "QUESTFAILED";
			}
			this.button.setControlBackdrop(backdrop);
			// The pushed backdrop is set to the same frame, so the button looks the same when
			// pressed.
			this.button.setControlPushedBackdrop(backdrop);
			rootFrame.setDecoratedText(this.status, statusKey);
		}
	}
}
