/*
 * Registers the JASS natives for script dialogs, quests, quest items, defeat conditions and timer
 * dialogs, and implements each native as a method that unpacks the script's argument list and
 * calls into the UI or the simulation. register() runs three group registrations, and each one
 * binds a native name to a lambda that forwards the arguments (a), global scope (g) and trigger
 * scope (t) to one of these methods. Handle types are looked up once per group and captured by the
 * lambdas. Creating natives wrap the new object with newHandle, and destroying natives remove it
 * from its owner before calling release. Dialog visuals go through link.onRender, link.send or
 * createRenderNative, while quest state is written straight onto simulation objects.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CDefeatCondition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuestItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Uses state it does not declare: link, meleeUI, gameUI, simulation, war3MapViewer and
 * jassProgramVisitor, together with the helpers nullable, newHandle, release, type and
 * createRenderNative.
 */
final class QuestNatives extends CommonNatives {
	/**
	 * Only stores the environment; no native exists until register() is called.
	 */
	public QuestNatives(final Jass2.CommonEnvironment CommonEnvironment) {
		super(CommonEnvironment);
	}

	/**
	 * Builds the dialog inside link.onRender under the native's own name, so the object returned
	 * from the render callback is the one wrapped in the dialog handle. The arguments are ignored
	 * because DialogCreate takes none.
	 */
	private JassValue createDialogHandle(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = this.link.onRender("DialogCreate",
				() -> this.meleeUI.createScriptDialog(globalScope));
		return newHandle(handleType, dialog);
	}

	/**
	 * Tears the dialog down in two steps: the UI removal is submitted through link.onRender, and
	 * the handle is then released.
	 */
	private JassValue destroyDialogHandle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		this.link.onRender("DialogDestroy", () -> {
			this.meleeUI.destroyDialog(dialog);
			return null;
		});
		// Runs after the onRender call returns, whatever that callback did with the dialog.
		this.release(dialog);
		return null;
	}

	/**
	 * Registered with createRenderNative, and it calls meleeUI directly with no onRender wrapper
	 * of its own. The first argument is read as the dialog object.
	 */
	private JassValue clearDialog(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		this.meleeUI.clearDialog(dialog);
		return null;
	}

	/**
	 * The message text is argument 1 and is read with nullable. It is resolved through
	 * getDisplayedTrigStr, which is the same lookup used for buttons and timer dialog titles.
	 * Quest and defeat-condition text uses getTrigStr instead.
	 */
	private JassValue setDialogTitle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		final String title = nullable(arguments, 1, StringJassValueVisitor.getInstance());
		final String trigStr = this.gameUI.getDisplayedTrigStr(title);
		this.meleeUI.setScriptDialogTitle(dialog, trigStr);
		return null;
	}

	/**
	 * Arguments are the dialog, the label and an integer hotkey. The hotkey is narrowed with a
	 * char cast that keeps only the low 16 bits. For example, 65 becomes 'A', and 65601 also
	 * becomes 'A' because 65601 - 65536 = 65.
	 */
	private JassValue addDialogButton(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		final String title = nullable(arguments, 1, StringJassValueVisitor.getInstance());
		final String trigStr = this.gameUI.getDisplayedTrigStr(title);
		final int hotkey = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
		// The button is created inside the render callback, so the handle wraps whatever that
		// callback returned.
		final CScriptDialogButton button = this.link.onRender("DialogAddButton",
				() -> this.meleeUI.createScriptDialogButton(dialog, trigStr, (char) hotkey));
		return newHandle(handleType, button);
	}

	/**
	 * Called from a quit button's action. It forwards the score-screen choice chosen when the
	 * button was added.
	 */
	private void endGame(final boolean doScoreScreen) {
		this.meleeUI.endGame(doScoreScreen);
	}

	/**
	 * Arguments are the dialog, the score-screen flag, the label and the hotkey, so the string and
	 * integer positions are shifted one slot later than in DialogAddButton.
	 */
	private JassValue addDialogQuitButton(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		final boolean doScoreScreen = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
		final String title = nullable(arguments, 2, StringJassValueVisitor.getInstance());
		final String trigStr = this.gameUI.getDisplayedTrigStr(title);
		final int hotkey = arguments.get(3).visit(IntegerJassValueVisitor.getInstance());
		final CScriptDialogButton button = this.link.onRender("DialogAddQuitButton", () -> {
			final CScriptDialogButton scriptDialogButton = this.meleeUI.createScriptDialogButton(dialog, trigStr,
					(char) hotkey);
			// Attaches the quit action before the button is returned. doScoreScreen is passed to
			// the button and is also captured by the callback that ends the game.
			scriptDialogButton.setQuitAction(doScoreScreen, () -> this.endGame(doScoreScreen));
			return scriptDialogButton;
		});
		return newHandle(handleType, button);
	}

	/**
	 * Plain forwarder, so the queued lambda below has a single call to make.
	 */
	private void displayDialog(final CScriptDialog dialog, final boolean flag) {
		this.meleeUI.displayScriptDialog(dialog, flag);
	}

	/**
	 * Arguments are the player, the dialog and a show/hide flag. Nothing happens if either handle
	 * is null.
	 */
	private JassValue displayDialogForLocalPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CScriptDialog dialog = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
		final boolean flag = arguments.get(2).visit(BooleanJassValueVisitor.getInstance());
		if ((player != null) && (dialog != null)) {
			// Only the machine whose local player matches acts. For example, a call for player id
			// 2 on a viewer whose local index is 0 changes nothing there, while the viewer with
			// index 2 queues the display.
			if (player.getId() == this.war3MapViewer.getLocalPlayerIndex()) {
				// The show or hide is queued through link.send with code 61, the same code the
				// quest dialog flash and update natives use, rather than being run here.
				this.link.send(61, () -> {
					this.displayDialog(dialog, flag);
				});
			}
		}

		return null;
	}

	/**
	 * Reads the button recorded on the current trigger execution scope, viewed through
	 * CommonTriggerExecutionScope.of. The native's arguments are not used.
	 */
	private JassValue getClickedButton(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CScriptDialogButton button = CommonTriggerExecutionScope.of(triggerScope).getClickedButton();
		return newHandle(handleType, button);
	}

	/**
	 * Same pattern as GetClickedButton, but for the dialog recorded on the execution scope.
	 */
	private JassValue getClickedDialog(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CScriptDialog dialog = CommonTriggerExecutionScope.of(triggerScope).getClickedDialog();
		return newHandle(handleType, dialog);
	}

	/**
	 * Shared body for every QuestSet* flag native. Argument 0 is the quest and argument 1 is the
	 * boolean. A null quest skips the consumer, so argument 1 is never read in that case.
	 */
	private static JassValue setQuestFlag(final BiConsumer<CQuest, Boolean> consumer, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (quest != null) {
			consumer.accept(quest, arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
		}
		return null;
	}

	/**
	 * Shared body for every IsQuest* native. A null quest yields false through short-circuiting,
	 * so the predicate is never called with null.
	 */
	private static JassValue isQuestFlag(final Predicate<CQuest> predicate, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((quest != null) && predicate.test(quest));
	}

	/**
	 * The quest log owns the new quest, and the handle only refers to it.
	 */
	private JassValue createQuest(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CQuest quest = this.simulation.getQuestLog().createQuest();
		return newHandle(handleType, quest);
	}

	/**
	 * A null quest is ignored. Otherwise the quest is removed from the quest log first and its
	 * handle released afterwards.
	 */
	private JassValue destroyQuest(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (quest != null) {
			this.simulation.getQuestLog().destroyQuest(quest);
			this.release(quest);
		}
		return null;
	}

	/**
	 * Follows the same order as DestroyQuest: remove from the quest log, then release the handle,
	 * and skip when the argument is null.
	 */
	private JassValue destroyDefeatCondition(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CDefeatCondition defeatCondition = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (defeatCondition != null) {
			this.simulation.getQuestLog().destroyDefeatCondition(defeatCondition);
			this.release(defeatCondition);
		}
		return null;
	}

	/**
	 * The description is read only after the condition is known to be non-null, then resolved
	 * through getTrigStr before it is stored.
	 */
	private JassValue setDefeatConditionDescription(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CDefeatCondition defeatCondition = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (defeatCondition != null) {
			final String description = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			final String trigStr = this.gameUI.getTrigStr(description);
			defeatCondition.setDescription(trigStr);
		}
		return null;
	}

	private void flashQuestDialogButton() {
		this.meleeUI.flashQuestDialogButton();
	}

	/**
	 * Takes no arguments. The flash is queued with link.send code 61 instead of calling meleeUI
	 * right away.
	 */
	private JassValue sendFlashQuestDialogButton(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		this.link.send(61, () -> {
			this.flashQuestDialogButton();
		});
		return null;
	}

	private void forceQuestDialogUpdate() {
		this.meleeUI.forceQuestDialogUpdate();
	}

	/**
	 * Same queuing as the flash native, but it triggers a quest dialog refresh.
	 */
	private JassValue sendForceQuestDialogUpdate(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		this.link.send(61, () -> {
			this.forceQuestDialogUpdate();
		});
		return null;
	}

	/**
	 * Argument 1 is the title, although the local variable is named description. It is resolved
	 * through getTrigStr, and a null quest skips it.
	 */
	private JassValue setQuestTitle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (quest != null) {
			final String description = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			final String trigStr = this.gameUI.getTrigStr(description);
			quest.setTitle(trigStr);
		}
		return null;
	}

	private JassValue setQuestDescription(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (quest != null) {
			final String description = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			final String trigStr = this.gameUI.getTrigStr(description);
			quest.setDescription(trigStr);
		}
		return null;
	}

	/**
	 * Static because it touches no instance state. The icon path is stored exactly as given,
	 * without a trigger-string lookup.
	 */
	private static JassValue setQuestIconPath(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (quest != null) {
			final String iconPath = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			quest.setIconPath(iconPath);
		}
		return null;
	}

	/**
	 * Returns the quest item type's null value instead of a handle when the quest is null or
	 * already destroyed. A destroyed quest's handle can therefore still be passed here without an
	 * item being created.
	 */
	private JassValue createQuestItem(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CQuest quest = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if ((quest != null) && !quest.isDestroyed()) {
			final CQuestItem item = quest.createItem();
			return newHandle(handleType, item);
		}
		return handleType.getNullValue();
	}

	/**
	 * The description is resolved through getTrigStr, and the call is skipped when the quest item
	 * is null.
	 */
	private JassValue setQuestItemDescription(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuestItem questItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (questItem != null) {
			final String description = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			final String trigStr = this.gameUI.getTrigStr(description);
			questItem.setDescription(trigStr);
		}
		return null;
	}

	/**
	 * Argument 1 is read as a boolean only when the item is non-null.
	 */
	private static JassValue setQuestItemCompleted(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuestItem questItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (questItem != null) {
			questItem.setCompleted(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
		}
		return null;
	}

	/**
	 * Returns false for a null item and otherwise reports the item's completed flag.
	 */
	private static JassValue isQuestItemCompleted(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CQuestItem questItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((questItem != null) && questItem.isCompleted());
	}

	/**
	 * Like CreateQuest, the quest log creates and holds the condition, and the returned handle
	 * refers to it.
	 */
	private JassValue createDefeatCondition(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CDefeatCondition defeatCondition = this.simulation.getQuestLog().createDefeatCondition();
		return newHandle(handleType, defeatCondition);
	}

	/**
	 * The timer is read with nullable and passed as-is into the render callback, which creates the
	 * timer dialog that the handle wraps.
	 */
	private JassValue createTimerDialogHandle(final HandleJassType handleType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CTimer timer = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CTimerDialog dialog = this.link.onRender("CreateTimerDialog",
				() -> this.meleeUI.createTimerDialog(timer));
		return newHandle(handleType, dialog);
	}

	/**
	 * The title is resolved through getDisplayedTrigStr, matching the dialog text natives rather
	 * than the quest ones.
	 */
	private JassValue setTimerDialogTitle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CTimerDialog timerDialog = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (timerDialog != null) {
			final String title = nullable(arguments, 1, StringJassValueVisitor.getInstance());
			timerDialog.setTitle(this.gameUI.getDisplayedTrigStr(title));
		}
		return null;
	}

	/**
	 * A null timer dialog is ignored. Otherwise argument 1 sets its visibility, and
	 * IsTimerDialogDisplayed reads that value back.
	 */
	private static JassValue setTimerDialogVisible(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CTimerDialog timerDialog = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (timerDialog != null) {
			timerDialog.setVisible(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
		}
		return null;
	}

	/**
	 * The script real is narrowed to float before it reaches the dialog, so 30.5 arrives as 30.5f.
	 * The simulation is passed along with it.
	 */
	private JassValue setTimerDialogRealTimeRemaining(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CTimerDialog timerDialog = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (timerDialog != null) {
			timerDialog.setRealTimeRemaining(this.simulation,
					arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue());
		}
		return null;
	}

	/**
	 * The speed is narrowed to float in the same way and passed with the simulation.
	 */
	private JassValue setTimerDialogSpeed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CTimerDialog timerDialog = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (timerDialog != null) {
			timerDialog.setSpeed(this.simulation,
					arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue());
		}
		return null;
	}

	/**
	 * Returns false for a null dialog. Otherwise it reports the visible flag that
	 * TimerDialogDisplay sets.
	 */
	private static JassValue isTimerDialogDisplayed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CTimerDialog timerDialog = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((timerDialog != null) && timerDialog.isVisible());
	}

	/**
	 * Creates the dialog and button handle types once, and every creating native in this group
	 * captures them.
	 */
	private void registerDialogs() {
		final HandleJassType dialogHandleType = type("dialog");
		final HandleJassType buttonHandleType = type("button");
		this.jassProgramVisitor.getJassNativeManager().createNative("DialogCreate",
				(a, g, t) -> this.createDialogHandle(dialogHandleType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager()
				.createNative("DialogDestroy", (a, g, t) -> this.destroyDialogHandle(a, g, t));
		// Clear and set-message go through createRenderNative. The creating, adding and display
		// natives use plain createNative and route their UI work through onRender or send
		// themselves.
		this.createRenderNative("DialogClear", (a, g, t) -> this.clearDialog(a, g, t));
		this.createRenderNative("DialogSetMessage", (a, g, t) -> this.setDialogTitle(a, g, t));

		this.jassProgramVisitor.getJassNativeManager().createNative("DialogAddButton",
				(a, g, t) -> this.addDialogButton(buttonHandleType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("DialogAddQuitButton",
				(a, g, t) -> this.addDialogQuitButton(buttonHandleType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("DialogDisplay",
				(a, g, t) -> this.displayDialogForLocalPlayer(a, g, t));

		this.jassProgramVisitor.getJassNativeManager().createNative("GetClickedButton",
				(a, g, t) -> this.getClickedButton(buttonHandleType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetClickedDialog",
				(a, g, t) -> this.getClickedDialog(dialogHandleType, a, g, t));
	}

	/**
	 * Each call defines two natives from one name. For example, "Failed" produces QuestSetFailed,
	 * backed by the consumer, and IsQuestFailed, backed by the predicate.
	 */
	private static void registerQuestFlagNatives(final JassProgram jassProgramVisitor, final String name,
			final BiConsumer<CQuest, Boolean> consumer, final Predicate<CQuest> predicate) {
		jassProgramVisitor.getJassNativeManager().createNative("QuestSet" + name, (a, g,
				t) -> setQuestFlag(consumer, a, g, t));
		jassProgramVisitor.getJassNativeManager().createNative("IsQuest" + name, (a, g,
				t) -> isQuestFlag(predicate, a, g, t));
	}

	/**
	 * Looks up the quest, quest item and defeat condition handle types once. Only the three
	 * creating natives need them, because the others return null or booleans.
	 */
	private void registerQuests() {
		final HandleJassType questType = type("quest");
		final HandleJassType questItemType = type("questitem");
		final HandleJassType defeatConditionType = type("defeatcondition");
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateQuest",
				(a, g, t) -> this.createQuest(questType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyQuest", (a, g,
				t) -> this.destroyQuest(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("QuestSetTitle", (a, g,
				t) -> this.setQuestTitle(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("QuestSetDescription", (a, g,
				t) -> this.setQuestDescription(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("QuestSetIconPath", (a, g,
				t) -> setQuestIconPath(a, g, t));
		// Five calls register ten flag natives. Each one pairs a CQuest setter with its getter, so
		// a value written by QuestSetX is the value IsQuestX returns.
		registerQuestFlagNatives(this.jassProgramVisitor, "Required", (q, b) -> q.setRequired(b),
				(q) -> q.isRequired());
		registerQuestFlagNatives(this.jassProgramVisitor, "Completed", (q, b) -> q.setCompleted(b),
				(q) -> q.isCompleted());
		registerQuestFlagNatives(this.jassProgramVisitor, "Discovered", (q, b) -> q.setDiscovered(b),
				(q) -> q.isDiscovered());
		registerQuestFlagNatives(this.jassProgramVisitor, "Failed", (q, b) -> q.setFailed(b), (q) -> q.isFailed());
		registerQuestFlagNatives(this.jassProgramVisitor, "Enabled", (q, b) -> q.setEnabled(b), (q) -> q.isEnabled());

		this.jassProgramVisitor.getJassNativeManager().createNative("QuestCreateItem",
				(a, g, t) -> this.createQuestItem(questItemType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("QuestItemSetDescription",
				(a, g, t) -> this.setQuestItemDescription(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("QuestItemSetCompleted", (a, g,
				t) -> setQuestItemCompleted(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("IsQuestItemCompleted", (a, g,
				t) -> isQuestItemCompleted(a, g, t));

		this.jassProgramVisitor.getJassNativeManager().createNative("CreateDefeatCondition",
				(a, g, t) -> this.createDefeatCondition(defeatConditionType, a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyDefeatCondition", (a, g,
				t) -> this.destroyDefeatCondition(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("DefeatConditionSetDescription", (a, g,
				t) -> this.setDefeatConditionDescription(a, g, t));

		this.jassProgramVisitor.getJassNativeManager().createNative("FlashQuestDialogButton", (a, g,
				t) -> this.sendFlashQuestDialogButton(a, g, t));
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceQuestDialogUpdate", (a, g,
				t) -> this.sendForceQuestDialogUpdate(a, g, t));
	}

	/**
	 * Six natives: creation goes through plain createNative with onRender inside, and the rest use
	 * createRenderNative.
	 */
	private void registerTimerDialogsAndLeaderboards() {
		final HandleJassType timerDialogType = type("timerdialog");
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateTimerDialog",
				(a, g, t) -> this.createTimerDialogHandle(timerDialogType, a, g, t));
		this.createRenderNative("TimerDialogSetTitle", (a, g, t) -> this.setTimerDialogTitle(a, g, t));
		this.createRenderNative("TimerDialogDisplay", (a, g, t) -> setTimerDialogVisible(a, g, t));
		this.createRenderNative("TimerDialogSetRealTimeRemaining",
				(a, g, t) -> this.setTimerDialogRealTimeRemaining(a, g, t));
		this.createRenderNative("TimerDialogSetSpeed", (a, g, t) -> this.setTimerDialogSpeed(a, g, t));
		this.createRenderNative("IsTimerDialogDisplayed", (a, g, t) -> isTimerDialogDisplayed(a, g, t));
	}

	/**
	 * Runs the three group registrations in turn, and no group depends on handle types from
	 * another.
	 */
	@Override
	public void register() {
		registerQuests();
		registerDialogs();
		registerTimerDialogsAndLeaderboards();
	}
}
