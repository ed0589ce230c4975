/*
 * Holds, for one run of a trigger's script thread, the game event that fired it and every piece of
 * data that event carries, so event response natives can read them back through the getters. Each
 * static factory builds a scope for one kind of event and fills only that event's fields. Every
 * other reference stays null and every number stays 0 or false. Filter and enum scopes work
 * differently: they start from a copy of the scope of the thread that asked, then add the one
 * player, item, destructable or unit being judged or visited, so the outer event's data stays
 * readable inside the callback. After creation the only write is setDamageTaken, which passes a
 * new amount on to the shared damage event.
 */
package com.normerel.zalsalix.parsers.jass.scope;

import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;

/**
 * What a script thread of the game runs for: the trigger, the game event that fired it, and the
 * event's data that the event response natives read. Each factory fills in the data of one kind
 * of event.
 */
public class CommonTriggerExecutionScope extends TriggerExecutionScope {
	/**
	 * The only final field; it is set once in a constructor. It is null in a scope made by of for
	 * a thread that no game event started, in every frameScope, and in a copied scope whose parent
	 * is not of this class.
	 */
	private final JassGameEventsWar3 triggerEventId;
	/**
	 * Set only by expiringTimer. The fields below follow the same pattern: each holds a value only
	 * when its matching factory set it or a parent scope was copied, so readers must expect null
	 * outside that event.
	 */
	private CTimer expiringTimer;
	private CTrackable triggeringTrackable;
	private CUnit triggeringUnit;
	private CRegion triggeringRegion;
	/**
	 * An int field defaults to 0, so outside an order scope this reads 0, and that cannot be told
	 * apart from an order id of 0 without checking the event id.
	 */
	private int issuedOrderId;
	private CPlayerJass triggeringPlayer;
	/**
	 * Set together with mouseButton by mouseScope; all three stay 0 in any other scope.
	 */
	private float mouseX;
	private float mouseY;
	private int mouseButton;
	/**
	 * Set by the player overloads of filterScope and enumScope. A nested scope keeps its parent's
	 * values, so a filter run inside a player enumeration sees both the player being filtered and
	 * the outer enum player.
	 */
	private CPlayerJass filterPlayer;
	private CPlayerJass enumPlayer;
	/**
	 * Set by unitRescuedScope alongside the rescued unit and the player.
	 */
	private CUnit rescuer;
	/**
	 * The owner before the change, from unitChangeOwnerScope; this scope stores no field for the
	 * new owner.
	 */
	private CPlayerJass changingUnitPrevOwner;
	/**
	 * The message as typed. chatMessageMatched is stored apart from it, exactly as playerChatScope
	 * receives the two strings, and neither is checked against the other.
	 */
	private String chatMessage;
	private String chatMessageMatched;
	/** In the scope of a summon, the unit summoned and the one that summoned it; of a revival, the hero. */
	private CUnit summonedUnit;
	private CUnit summoningUnit;
	private CUnit revivingUnit;
	/** In the scope of a frame's event: the frame (of the interface), the event's kind, value and text. */
	private Object frame;
	private int frameEventType;
	private float frameValue;
	private String frameText;
	/**
	 * Key code, held meta keys and direction of a key event, all from playerKeyScope. The
	 * direction also chose which of the two key events became the event id.
	 */
	private int triggerKey;
	private int triggerMetaKey;
	private boolean triggerKeyDown;
	/**
	 * Prefix and payload of a sync event, stored as given by playerSyncScope.
	 */
	private String syncPrefix;
	private String syncData;
	/**
	 * For a sold unit, unitSellScope stores the shop both here and as triggeringUnit. For a sold
	 * item, unitSellItemScope takes the triggering unit as a separate argument.
	 */
	private CUnit sellingUnit;
	private CUnit soldUnit;
	private CUnit buyingUnit;
	/**
	 * Filled by unitSellItemScope for a sale or pawn, and by unitItemScope for a pick-up, drop or
	 * use. One getter serves all of these events.
	 */
	private CItem manipulatedItem;
	/**
	 * Of an item event in which charges stack: the item that took the other in, the item whose
	 * charges went over, the item they went to and the charges it had. The game fires no such event
	 * yet, so no scope has them.
	 */
	private CItem absorbingItem;
	private CItem stackingItemSource;
	private CItem stackingItemTarget;
	private int stackingItemTargetPreviousCharges;
	/**
	 * Filter and enum entities, item and destructable; each is set only by its own overload of
	 * filterScope or enumScope, and is otherwise copied from a parent.
	 */
	private CItem filterItem;
	private CItem enumItem;
	private CDestructable filterDestructable;
	private CDestructable enumDestructable;
	/**
	 * getTriggeringUnit reads this as a fallback when triggeringUnit is null and the widget is a
	 * unit.
	 */
	private CWidget triggeringWidget;
	/**
	 * Type ids from unitTrainScope and unitResearchScope, kept as War3ID values rather than live
	 * objects.
	 */
	private War3ID trainedUnitType;
	private War3ID researched;
	/**
	 * Held by reference, so setDamageTaken changes the very object the factory received, and a
	 * child scope copied from this one shares that same object.
	 */
	private CDamageEvent damageEvent;
	/**
	 * Set together by dialogClickScope; both are null in any other scope.
	 */
	private CScriptDialog clickedDialog;
	private CScriptDialogButton clickedButton;
	/** Of a unit's death, the unit that killed it (null for none); of an attack, the attacker. */
	private CUnit killingUnit;
	private CUnit attacker;
	/** Of a unit that was trained, the unit. */
	private CUnit trainedUnit;
	/** Of an order at a point or at a widget, the target. */
	private AbilityTarget orderTarget;
	/**
	 * Filter and enum units, set by the CUnit overloads of filterScope and enumScope.
	 */
	private CUnit filterUnit;
	private CUnit enumUnit;
	/** Of a game's, a player's or a unit's state that reached its limit: the state. */
	private Object eventState;
	/** Of a phase of a spell's cast, the ability and its target (null for a spell without one). */
	private CAbility spellAbility;
	private AbilityTarget spellTarget;
	/** Of a skill that a hero learned, the skill and the level that it has now. */
	private War3ID learnedSkill;
	private int learnedSkillLevel;
	/** Of a unit loaded into a transport, the transport. */
	private CUnit transportUnit;
	/** Of a unit detected, the player that detected it. */
	private CPlayerJass detectingPlayer;

	/**
	 * Leaves every event field at its default; the factories set their own fields right after.
	 * triggerEventId may be null, and of and frameScope pass null on purpose.
	 */
	public CommonTriggerExecutionScope(final JassGameEventsWar3 triggerEventId, final Trigger triggeringTrigger) {
		super(triggeringTrigger);
		this.triggerEventId = triggerEventId;
	}

	/**
	 * The scope of a trigger that a running one fires: the new trigger is the triggering one, and
	 * the event and what it names stay those of the scope it was fired from.
	 */
	public CommonTriggerExecutionScope(final Trigger triggeringTrigger, final TriggerExecutionScope parentScope) {
		// The base constructor stores the new trigger. Everything the natives read below comes
		// from the parent, not from this trigger.
		super(triggeringTrigger);
		// A parent of another scope class, or a null parent, gives null here. The new scope then
		// starts empty with no event id, just as the main constructor would if given null.
		final CommonTriggerExecutionScope parent = parentScope instanceof CommonTriggerExecutionScope
				? (CommonTriggerExecutionScope) parentScope
				: null;
		this.triggerEventId = parent == null ? null : parent.triggerEventId;
		// Copies the fields a factory sets, so response natives answer in the child as they did in
		// the parent. References are shared, not cloned. The filter and enum fields are copied
		// too, so a unit enumeration run inside a death trigger still sees triggeringUnit and
		// killingUnit, plus its own enumUnit.
		if (parent != null) {
			this.expiringTimer = parent.expiringTimer;
			this.triggeringTrackable = parent.triggeringTrackable;
			this.triggeringUnit = parent.triggeringUnit;
			this.triggeringRegion = parent.triggeringRegion;
			this.issuedOrderId = parent.issuedOrderId;
			this.triggeringPlayer = parent.triggeringPlayer;
			this.filterPlayer = parent.filterPlayer;
			this.enumPlayer = parent.enumPlayer;
			this.chatMessage = parent.chatMessage;
			this.chatMessageMatched = parent.chatMessageMatched;
			this.summonedUnit = parent.summonedUnit;
			this.summoningUnit = parent.summoningUnit;
			this.revivingUnit = parent.revivingUnit;
			this.frame = parent.frame;
			this.frameEventType = parent.frameEventType;
			this.frameValue = parent.frameValue;
			this.frameText = parent.frameText;
			this.clickedDialog = parent.clickedDialog;
			this.clickedButton = parent.clickedButton;
			this.triggerKey = parent.triggerKey;
			this.triggerMetaKey = parent.triggerMetaKey;
			this.triggerKeyDown = parent.triggerKeyDown;
			this.syncPrefix = parent.syncPrefix;
			this.syncData = parent.syncData;
			this.damageEvent = parent.damageEvent;
			this.triggeringWidget = parent.triggeringWidget;
			this.killingUnit = parent.killingUnit;
			this.attacker = parent.attacker;
			this.trainedUnit = parent.trainedUnit;
			this.orderTarget = parent.orderTarget;
			this.filterUnit = parent.filterUnit;
			this.enumUnit = parent.enumUnit;
			this.spellAbility = parent.spellAbility;
			this.spellTarget = parent.spellTarget;
			this.learnedSkill = parent.learnedSkill;
			this.learnedSkillLevel = parent.learnedSkillLevel;
			this.transportUnit = parent.transportUnit;
			this.detectingPlayer = parent.detectingPlayer;
			this.mouseX = parent.mouseX;
			this.mouseY = parent.mouseY;
			this.mouseButton = parent.mouseButton;
			this.rescuer = parent.rescuer;
			this.changingUnitPrevOwner = parent.changingUnitPrevOwner;
			this.sellingUnit = parent.sellingUnit;
			this.soldUnit = parent.soldUnit;
			this.buyingUnit = parent.buyingUnit;
			this.manipulatedItem = parent.manipulatedItem;
			this.filterItem = parent.filterItem;
			this.enumItem = parent.enumItem;
			this.filterDestructable = parent.filterDestructable;
			this.enumDestructable = parent.enumDestructable;
			this.trainedUnitType = parent.trainedUnitType;
			this.researched = parent.researched;
			this.eventState = parent.eventState;
		}
	}

	/**
	 * The scope as the natives read it: a scope of the game's events is itself, any other (a
	 * thread the script started, the empty scope) one with no event of its trigger.
	 */
	public static CommonTriggerExecutionScope of(final TriggerExecutionScope scope) {
		// A game event scope is returned as is, not copied, so setDamageTaken called on the result
		// reaches the original scope's damage event.
		if (scope instanceof CommonTriggerExecutionScope) {
			return (CommonTriggerExecutionScope) scope;
		}
		// Any other scope, and null, yields a new empty scope that keeps only the trigger. Each
		// call makes a fresh object, so fields set on one result are not seen by the next call.
		return new CommonTriggerExecutionScope(null, scope == null ? null : scope.getTriggeringTrigger());
	}

	/** The scope of a timer that expired; the trigger is null for the timer's own handler. */
	public static CommonTriggerExecutionScope expiringTimer(final Trigger trigger, final CTimer timer) {
		// The event id is fixed to timer expiry instead of being passed in, unlike most factories.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				JassGameEventsWar3.EVENT_GAME_TIMER_EXPIRED, trigger);
		scope.expiringTimer = timer;
		return scope;
	}

	/** The scope of a trackable that was tracked or hit. */
	public static CommonTriggerExecutionScope trackableScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CTrackable trackable) {
		// eventType tells a track from a hit; the trackable is the only data stored.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringTrackable = trackable;
		return scope;
	}

	/** The scope of an order issued to a unit. */
	public static CommonTriggerExecutionScope unitOrderScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final int orderId) {
		// Also the base of the overload that adds orderTarget; without that overload,
		// getOrderTarget stays null.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = unit;
		scope.issuedOrderId = orderId;
		return scope;
	}

	/** The scope of a unit that a player selected or deselected. */
	public static CommonTriggerExecutionScope unitSelectionScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CPlayerJass player) {
		// The selecting player is stored as triggering player, next to the selected unit.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = unit;
		scope.triggeringPlayer = player;
		return scope;
	}

	/** The scope of a unit that entered or left a region. */
	public static CommonTriggerExecutionScope unitRegionScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CRegion region, final CUnit unit) {
		// Region and unit are both stored; eventType tells an enter from a leave.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringRegion = region;
		scope.triggeringUnit = unit;
		return scope;
	}

	/** The scope of an event of a unit itself, such as the start of its upgrade. */
	public static CommonTriggerExecutionScope unitScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit) {
		// Sets only triggeringUnit. Most unit factories below call this first and then add their
		// own field.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = unit;
		return scope;
	}

	/** The scope of a building whose construction its player cancelled. */
	public static CommonTriggerExecutionScope unitConstructCancelScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CPlayerJass player) {
		// Adds the cancelling player as triggering player on top of the plain unit scope.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.triggeringPlayer = player;
		return scope;
	}

	/** The scope of a unit type that a building starts, cancels or finishes training. */
	public static CommonTriggerExecutionScope unitTrainScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final War3ID trainedUnitType) {
		// Also the base of the overload that adds the trained unit, so a start or cancel scope
		// carries only the type.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.trainedUnitType = trainedUnitType;
		return scope;
	}

	/** The scope of a research that a building starts, cancels or finishes. */
	public static CommonTriggerExecutionScope unitResearchScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final War3ID researched) {
		// The research id is stored as a War3ID and read back by getResearched.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.researched = researched;
		return scope;
	}

	/** The scope of a unit that a unit of another player rescued. */
	/**
	 * The scope of a player's mouse event: where on the ground the mouse was, and its button (0 for a
	 * move).
	 */
	public static CommonTriggerExecutionScope mouseScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CPlayerJass player, final float x, final float y, final int button) {
		// Player, coordinates and button are stored as given, with no range check.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringPlayer = player;
		scope.mouseX = x;
		scope.mouseY = y;
		scope.mouseButton = button;
		return scope;
	}

	/**
	 * These three getters read the values set by mouseScope. Outside that scope they return 0, the
	 * same value a move gives for the button, so check the event id to tell the cases apart.
	 */
	public float getMouseX() {
		return this.mouseX;
	}

	public float getMouseY() {
		return this.mouseY;
	}

	public int getMouseButton() {
		return this.mouseButton;
	}

	/**
	 * The rescued unit becomes the triggering unit, the rescuer gets its own field, and the player
	 * is kept as triggering player.
	 */
	public static CommonTriggerExecutionScope unitRescuedScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CUnit rescuer, final CPlayerJass player) {
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = unit;
		scope.rescuer = rescuer;
		scope.triggeringPlayer = player;
		return scope;
	}

	/** The scope of a unit that changed owner. */
	public static CommonTriggerExecutionScope unitChangeOwnerScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CPlayerJass previousOwner) {
		// The unit that changed hands becomes the triggering unit.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = unit;
		scope.changingUnitPrevOwner = previousOwner;
		return scope;
	}

	/** The scope of a unit that a shop sold to a buyer. */
	public static CommonTriggerExecutionScope unitSellScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit sellingUnit, final CUnit soldUnit, final CUnit buyingUnit) {
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		// The shop is stored twice, so getTriggeringUnit and getSellingUnit both return the
		// seller.
		scope.triggeringUnit = sellingUnit;
		scope.sellingUnit = sellingUnit;
		scope.soldUnit = soldUnit;
		scope.buyingUnit = buyingUnit;
		return scope;
	}

	/** The scope of an item that a shop sold to a buyer, or that a unit pawned to a shop. */
	public static CommonTriggerExecutionScope unitSellItemScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit triggeringUnit, final CUnit sellingUnit, final CItem item,
			final CUnit buyingUnit) {
		// The triggering unit is passed apart from seller and buyer, so which unit it is depends
		// on the caller.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringUnit = triggeringUnit;
		scope.sellingUnit = sellingUnit;
		scope.manipulatedItem = item;
		scope.buyingUnit = buyingUnit;
		return scope;
	}

	/**
	 * The scope of a hit on a unit, about to be dealt or dealt: the damaged unit triggers it, and
	 * the triggers may rewrite the event's amount and types. The player is that of a player event.
	 */
	public static CommonTriggerExecutionScope unitDamageScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CDamageEvent event, final CPlayerJass player) {
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		// event must not be null, since calling getTarget on null throws a NullPointerException
		// before any scope is returned. The damaged unit becomes the triggering unit.
		scope.triggeringUnit = event.getTarget();
		scope.triggeringPlayer = player;
		scope.damageEvent = event;
		return scope;
	}

	/** The scope of an event of a player, such as its victory or defeat. */
	public static CommonTriggerExecutionScope playerScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CPlayerJass player) {
		// Stores only the player; getTriggeringUnit returns null here.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringPlayer = player;
		return scope;
	}

	/**
	 * The scope in which a filter judges a player of a force or of all players: that of the thread
	 * that asked, with the player to judge.
	 */
	public static CommonTriggerExecutionScope filterScope(final TriggerExecutionScope parentScope,
			final CPlayerJass filterPlayer) {
		// Overloads of filterScope and enumScope are picked by the static type of the second
		// argument, so passing a bare null there is ambiguous and does not compile. With a null
		// parentScope, both the trigger and the copied data are null.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		// The only field that differs from the parent's copy; a parent's own filterPlayer is
		// overwritten.
		scope.filterPlayer = filterPlayer;
		return scope;
	}

	/** The scope in which a callback runs for each player of a force: that of the thread that asked, with the player. */
	public static CommonTriggerExecutionScope enumScope(final TriggerExecutionScope parentScope,
			final CPlayerJass enumPlayer) {
		// Like the player filter scope, but sets enumPlayer, so a copied filterPlayer from the
		// parent survives.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.enumPlayer = enumPlayer;
		return scope;
	}

	/** The scope of an event of a widget, such as the death of a destructable, with the widget. */
	public static CommonTriggerExecutionScope widgetScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CWidget widget) {
		// The base of stateLimitScope and unitDeathScope; it sets only the widget.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.triggeringWidget = widget;
		return scope;
	}

	/** The scope in which a filter judges an item of an enumeration, with the item. */
	public static CommonTriggerExecutionScope filterScope(final TriggerExecutionScope parentScope,
			final CItem filterItem) {
		// Copies the asker's scope, then sets the item to judge.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.filterItem = filterItem;
		return scope;
	}

	/** The scope in which a callback runs for each item of an enumeration, with the item. */
	public static CommonTriggerExecutionScope enumScope(final TriggerExecutionScope parentScope,
			final CItem enumItem) {
		// Copies the asker's scope, then sets the item visited by the callback.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.enumItem = enumItem;
		return scope;
	}

	/** The scope in which a filter judges a destructable of an enumeration, with the destructable. */
	public static CommonTriggerExecutionScope filterScope(final TriggerExecutionScope parentScope,
			final CDestructable filterDestructable) {
		// Copies the asker's scope, then sets the destructable to judge.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.filterDestructable = filterDestructable;
		return scope;
	}

	/** The scope in which a callback runs for each destructable of an enumeration, with it. */
	public static CommonTriggerExecutionScope enumScope(final TriggerExecutionScope parentScope,
			final CDestructable enumDestructable) {
		// Copies the asker's scope, then sets the destructable visited by the callback.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.enumDestructable = enumDestructable;
		return scope;
	}

	/** The scope of a chat message of a player that matched the text a trigger waits for. */
	public static CommonTriggerExecutionScope playerChatScope(final Trigger trigger, final CPlayerJass player,
			final String chatMessage, final String chatMessageMatched) {
		// The event id is fixed to player chat. Both strings are stored as given, and null is not
		// rejected.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(JassGameEventsWar3.EVENT_PLAYER_CHAT,
				trigger);
		scope.triggeringPlayer = player;
		scope.chatMessage = chatMessage;
		scope.chatMessageMatched = chatMessageMatched;
		return scope;
	}

	/** The scope of a key that a player pressed or let go. */
	public static CommonTriggerExecutionScope playerKeyScope(final Trigger trigger, final CPlayerJass player,
			final int key, final int metaKey, final boolean keyDown) {
		// For example, keyDown true records the key-down event and false the key-up one; the flag
		// is also kept for isKeyDown.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				keyDown ? JassGameEventsWar3.EVENT_PLAYER_KEY_DOWN : JassGameEventsWar3.EVENT_PLAYER_KEY_UP, trigger);
		scope.triggeringPlayer = player;
		scope.triggerKey = key;
		scope.triggerMetaKey = metaKey;
		scope.triggerKeyDown = keyDown;
		return scope;
	}

	/** The scope of data that a player synced under a prefix. */
	public static CommonTriggerExecutionScope playerSyncScope(final Trigger trigger, final CPlayerJass player,
			final String prefix, final String data) {
		// The event id is fixed to sync data; prefix and data are stored unchanged.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				JassGameEventsWar3.EVENT_PLAYER_SYNC_DATA, trigger);
		scope.triggeringPlayer = player;
		scope.syncPrefix = prefix;
		scope.syncData = data;
		return scope;
	}

	/** The scope of a click on a button of a script's dialog. */
	public static CommonTriggerExecutionScope dialogClickScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CScriptDialog dialog, final CScriptDialogButton button) {
		// Dialog and button are stored as given, with no check that the button belongs to the
		// dialog.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(eventType, trigger);
		scope.clickedDialog = dialog;
		scope.clickedButton = button;
		return scope;
	}

	/** The dialog whose button was clicked, in the scope of a dialog's click; else null. */
	public CScriptDialog getClickedDialog() {
		return this.clickedDialog;
	}

	/** The button that was clicked, in the scope of a dialog's click; else null. */
	public CScriptDialogButton getClickedButton() {
		return this.clickedButton;
	}

	/** The item that a shop sold, that was pawned, equipped or taken off. */
	public CItem getManipulatedItem() {
		return this.manipulatedItem;
	}

	public CItem getAbsorbingItem() {
		return this.absorbingItem;
	}

	public CItem getStackingItemSource() {
		return this.stackingItemSource;
	}

	public CItem getStackingItemTarget() {
		return this.stackingItemTarget;
	}

	public int getStackingItemTargetPreviousCharges() {
		return this.stackingItemTargetPreviousCharges;
	}

	/** The widget of a widget's event, such as the one that died. */
	public CWidget getTriggeringWidget() {
		return this.triggeringWidget;
	}

	/**
	 * The filter and enum getters return null outside a filter or enum scope and outside any scope
	 * copied from one.
	 */
	public CItem getFilterItem() {
		return this.filterItem;
	}

	public CItem getEnumItem() {
		return this.enumItem;
	}

	public CDestructable getFilterDestructable() {
		return this.filterDestructable;
	}

	public CDestructable getEnumDestructable() {
		return this.enumDestructable;
	}

	public CPlayerJass getFilterPlayer() {
		return this.filterPlayer;
	}

	public CPlayerJass getEnumPlayer() {
		return this.enumPlayer;
	}

	/** The event that fired the trigger; null for a thread that no event started. */
	public JassGameEventsWar3 getTriggerEventId() {
		return this.triggerEventId;
	}

	/** The key of a player's key event. */
	public int getKeyCode() {
		return this.triggerKey;
	}

	/** The meta keys (shift, control, alt...) held with the key of a player's key event. */
	public int getKeyMetaKeys() {
		return this.triggerMetaKey;
	}

	/** Whether a player's key event is the key going down. */
	public boolean isKeyDown() {
		return this.triggerKeyDown;
	}

	/** The prefix of a player's synced data. */
	public String getSyncPrefix() {
		return this.syncPrefix;
	}

	/** The synced data of a player's sync event. */
	public String getSyncData() {
		return this.syncData;
	}

	/** The timer that expired, in a timer's scope; else null. */
	public CTimer getExpiringTimer() {
		return this.expiringTimer;
	}

	/** The hit, in the scope of a damage event; else null. */
	public CDamageEvent getDamageEvent() {
		return this.damageEvent;
	}

	/** The message that a player typed, in the scope of a chat event; else null. */
	public String getChatString() {
		return this.chatMessage;
	}

	/** The text of the chat event that the message matched; else null. */
	public String getChatStringMatched() {
		return this.chatMessageMatched;
	}

	public CUnit getSummonedUnit() {
		return this.summonedUnit;
	}

	public CUnit getSummoningUnit() {
		return this.summoningUnit;
	}

	public CUnit getRevivingUnit() {
		return this.revivingUnit;
	}

	/** The scope of a player's event of a frame that a trigger registered for. */
	public static CommonTriggerExecutionScope frameScope(final Trigger trigger, final CPlayerJass player,
			final Object frame, final int eventType, final float value, final String text) {
		// The event id is null here, so getTriggerEventId returns null for a frame event even
		// though one fired. The frame's kind is held in frameEventType instead.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(null, trigger);
		scope.triggeringPlayer = player;
		scope.frame = frame;
		scope.frameEventType = eventType;
		scope.frameValue = value;
		scope.frameText = text;
		return scope;
	}

	public Object getFrame() {
		return this.frame;
	}

	/**
	 * Returns 0 outside a frame scope, as do getFrameValue for its float; getFrameText returns
	 * null there.
	 */
	public int getFrameEventType() {
		return this.frameEventType;
	}

	public float getFrameValue() {
		return this.frameValue;
	}

	public String getFrameText() {
		return this.frameText;
	}

	/** The scope of an order at a point or a widget issued to a unit. */
	public static CommonTriggerExecutionScope unitOrderScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final int orderId, final AbilityTarget target) {
		// Builds the plain order scope first, so unit and order id match the overload without a
		// target.
		final CommonTriggerExecutionScope scope = unitOrderScope(eventType, trigger, unit, orderId);
		scope.orderTarget = target;
		return scope;
	}

	/**
	 * The scope of a state that reached its limit: the game's (no widget nor player), a player's or
	 * a unit's.
	 */
	public static CommonTriggerExecutionScope stateLimitScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CWidget widget, final CPlayerJass player, final Object state) {
		// Goes through widgetScope, so a unit widget also serves as triggering unit through
		// getTriggeringUnit. For the game's own state, both widget and player are null and only
		// eventState is set.
		final CommonTriggerExecutionScope scope = widgetScope(eventType, trigger, widget);
		scope.triggeringPlayer = player;
		scope.eventState = state;
		return scope;
	}

	/**
	 * Typed as Object, so readers must cast it to the state kind that matches the event.
	 */
	public Object getEventState() {
		return this.eventState;
	}

	/** The scope of a unit's death, with the unit that killed it (null for none). */
	public static CommonTriggerExecutionScope unitDeathScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final CUnit killer) {
		// The unit is stored both as widget and as triggering unit, so getTriggeringWidget and
		// getTriggeringUnit both return it. killer may be null.
		final CommonTriggerExecutionScope scope = widgetScope(eventType, trigger, unit);
		scope.triggeringUnit = unit;
		scope.killingUnit = killer;
		return scope;
	}

	/** The scope of a unit that was attacked, with its attacker. */
	public static CommonTriggerExecutionScope unitAttackedScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CUnit attacker) {
		// The attacked unit is the triggering unit; the attacker has its own field.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.attacker = attacker;
		return scope;
	}

	/** The scope of a unit that a building trained, with the new unit. */
	public static CommonTriggerExecutionScope unitTrainScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final War3ID trainedUnitType, final CUnit trainedUnit) {
		// Builds on the four-argument overload, so both the type and the new unit are readable.
		final CommonTriggerExecutionScope scope = unitTrainScope(eventType, trigger, unit, trainedUnitType);
		scope.trainedUnit = trainedUnit;
		return scope;
	}

	/** The scope of a phase of a spell that a unit casts, with the ability and its target (null for none). */
	public static CommonTriggerExecutionScope unitSpellScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CAbility ability, final AbilityTarget target) {
		// ability and target are stored as given; the target is null for a spell without one.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.spellAbility = ability;
		scope.spellTarget = target;
		return scope;
	}

	/** The scope of an item that a unit picked up, dropped or used. */
	public static CommonTriggerExecutionScope unitItemScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit unit, final CItem item) {
		// Shares manipulatedItem with the sale scopes, so getManipulatedItem answers for both
		// kinds of event.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.manipulatedItem = item;
		return scope;
	}

	/** The scope of a skill that a hero learned, with the level that the skill has now. */
	public static CommonTriggerExecutionScope heroSkillScope(final JassGameEventsWar3 eventType, final Trigger trigger,
			final CUnit hero, final War3ID skill, final int level) {
		// The hero is the triggering unit. level is stored as given, and getLearnedSkillLevel
		// reads 0 outside this scope.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, hero);
		scope.learnedSkill = skill;
		scope.learnedSkillLevel = level;
		return scope;
	}

	/** The scope of a unit loaded into a transport. */
	public static CommonTriggerExecutionScope unitLoadedScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CUnit transport) {
		// The loaded unit is the triggering unit; the transport is stored apart.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.transportUnit = transport;
		return scope;
	}

	/** The scope of an invisible unit that a player's detectors came to see. */
	public static CommonTriggerExecutionScope unitDetectedScope(final JassGameEventsWar3 eventType,
			final Trigger trigger, final CUnit unit, final CPlayerJass detectingPlayer) {
		// The detected unit is the triggering unit; the detecting player is not stored as
		// triggering player.
		final CommonTriggerExecutionScope scope = unitScope(eventType, trigger, unit);
		scope.detectingPlayer = detectingPlayer;
		return scope;
	}

	/** The scope in which a filter judges a unit of an enumeration, with the unit. */
	public static CommonTriggerExecutionScope filterScope(final TriggerExecutionScope parentScope,
			final CUnit filterUnit) {
		// Copies the asker's scope, so a nested filter keeps any enumUnit from an outer
		// enumeration.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.filterUnit = filterUnit;
		return scope;
	}

	/** The scope in which a callback runs for each unit of a group, with the unit. */
	public static CommonTriggerExecutionScope enumScope(final TriggerExecutionScope parentScope, final CUnit enumUnit) {
		// Copies the asker's scope, then sets the unit visited by the callback.
		final CommonTriggerExecutionScope scope = new CommonTriggerExecutionScope(
				parentScope == null ? null : parentScope.getTriggeringTrigger(), parentScope);
		scope.enumUnit = enumUnit;
		return scope;
	}

	/** The unit of the event: the one that it happened to, or the widget of a widget's event if a unit. */
	public CUnit getTriggeringUnit() {
		// A set triggeringUnit always wins. Otherwise, a widgetScope for a dying unit leaves
		// triggeringUnit null, so the widget is returned cast to CUnit, while a destructable
		// widget gives null.
		return this.triggeringUnit != null ? this.triggeringUnit
				: this.triggeringWidget instanceof CUnit ? (CUnit) this.triggeringWidget : null;
	}

	/** The player of the event, when the event names one; else null. */
	public CPlayerJass getTriggeringPlayer() {
		return this.triggeringPlayer;
	}

	public CRegion getTriggeringRegion() {
		return this.triggeringRegion;
	}

	public CTrackable getTriggeringTrackable() {
		return this.triggeringTrackable;
	}

	/**
	 * Returns 0 outside an order scope.
	 */
	public int getIssuedOrderId() {
		return this.issuedOrderId;
	}

	/**
	 * Returns null for an order without a target and outside order scopes.
	 */
	public AbilityTarget getOrderTarget() {
		return this.orderTarget;
	}

	public CUnit getRescuer() {
		return this.rescuer;
	}

	public CPlayerJass getChangingUnitPrevOwner() {
		return this.changingUnitPrevOwner;
	}

	public CUnit getSellingUnit() {
		return this.sellingUnit;
	}

	public CUnit getSoldUnit() {
		return this.soldUnit;
	}

	public CUnit getBuyingUnit() {
		return this.buyingUnit;
	}

	/**
	 * The type of the unit in training; getTrainedUnit gives the unit itself, once one exists.
	 */
	public War3ID getTrainedUnitType() {
		return this.trainedUnitType;
	}

	public CUnit getTrainedUnit() {
		return this.trainedUnit;
	}

	public War3ID getResearched() {
		return this.researched;
	}

	/**
	 * Returns null both for a death with no killer and outside a death scope.
	 */
	public CUnit getKillingUnit() {
		return this.killingUnit;
	}

	public CUnit getAttacker() {
		return this.attacker;
	}

	public CUnit getFilterUnit() {
		return this.filterUnit;
	}

	public CUnit getEnumUnit() {
		return this.enumUnit;
	}

	public CAbility getSpellAbility() {
		return this.spellAbility;
	}

	public AbilityTarget getSpellTarget() {
		return this.spellTarget;
	}

	public War3ID getLearnedSkill() {
		return this.learnedSkill;
	}

	public int getLearnedSkillLevel() {
		return this.learnedSkillLevel;
	}

	public CUnit getTransportUnit() {
		return this.transportUnit;
	}

	public CPlayerJass getDetectingPlayer() {
		return this.detectingPlayer;
	}

	/** The damage that the hit of the scope's damage event deals, as a trigger sets it. */
	public void setDamageTaken(final float damageTaken) {
		// With no damage event, as in any scope that is not a damage scope, the call does nothing
		// and raises no error. Otherwise the value goes straight to the shared event object, so
		// every scope holding that event sees the new amount.
		if (this.damageEvent != null) {
			this.damageEvent.setDamage(damageTaken);
		}
	}
}
