/*
 * Registers a group of script natives with the program's native manager. Each native is a lambda
 * or static method that reads its arguments through small visitor helpers and then acts on the
 * simulation, the map viewer or the script UI state. register builds one instance, and every
 * lambda it installs shares that instance's viewer, simulation, render command link and sound
 * voices. Natives that change rendering state go through addCommand or addCall, which run the body
 * at once or hand it to the render commands when those are queued. Simulation-side natives change
 * state directly and forward only view updates through commands.send.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.graphics.Color;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.FogStyle;
import com.normerel.zalsalix.viewer5.handlers.w3x.ScriptUiState;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CAbilityAuraBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.template.AbstractCAbilityAbilityBuilderAuraTemplate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CheckpointSaves;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Miscellaneous natives registered alongside the other native groups.
 */
final class ReforgedMiscNatives {

	/**
	 * Viewer whose world scene fog, script UI state, portrait light and map archive are changed by
	 * the environment and interface natives.
	 */
	private final War3MapViewer viewer;
	private final CSimulation simulation;
	private final RenderCommands commands;
	/**
	 * Built from the same LocalUiLink that supplies commands; StartSoundEx hands sounds to it
	 * together with the current game turn tick.
	 */
	private final SoundVoices voices;
	private final JassProgram program;
	/**
	 * Starts at 0 and changes only through BlzSetMinShadowCastingPointLightCount.
	 */
	private int minShadowPointLights;

	private ReforgedMiscNatives(final JassProgram jassProgram, final War3MapViewer mapViewer, final ZalsalixUI ui) {
		this.program = jassProgram;
		this.viewer = mapViewer;
		this.simulation = mapViewer.simulation;
		// One link is created here, and both the command field and SoundVoices are built from it.
		final LocalUiLink link = LocalUiLink.of(mapViewer, ui);
		this.commands = link.commands();
		this.voices = new SoundVoices(mapViewer, ui, link);
	}

	/**
	 * Lambdas that read instance fields capture this single instance, so all groups share the same
	 * simulation, commands and minShadowPointLights.
	 */
	public static void register(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		final ReforgedMiscNatives natives = new ReforgedMiscNatives(program, viewer, ui);
		natives.registerUnits();
		natives.registerCooldowns();
		natives.registerSkins();
		natives.registerItems();
		natives.registerText();
		natives.registerEnvironment();
		natives.registerClientOnly();
		natives.registerTriggerState();
		natives.registerWithoutCounterpart();
		natives.registerScriptInterface();
	}

	// ---- units ----------------------------------------------------------

	private void registerUnits() {
		// Height is the terrain ground height at the unit's x and y plus its fly height, so ground
		// 120 and fly height 50 give 170. A null or removed unit gives 0.
		add("BlzGetUnitZ", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit == null) {
				return RealJassValue.ZERO;
			}
			final float ground = simulation.getTerrainData().getGroundZ(unit.getX(), unit.getY());
			return RealJassValue.of(ground + unit.getFlyHeight());
		});
		// The lookup is not wrapped in inGame, so a removed but non-null unit still receives the
		// counted pause call with the flag as given.
		add("BlzPauseUnitEx", (args, globals, scope) -> {
			final CUnit unit = object(args, 0);
			if (unit != null) {
				unit.pauseCounted(bool(args, 1), simulation);
			}
			return null;
		});
		// ends the attack cooldown at the current tick
		add("BlzResetUnitAttack", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				unit.setAttackCooldownEndTick(simulation.getGameTurnTick());
			}
			return null;
		});
		// Only abilities of the two aura base types are touched. Passing true clears the
		// DISABLED_EFFECT disable kind on them, and passing false sets it.
		add("BlzUnitEnableAuras", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				final boolean enabled = bool(args, 1);
				for (final CAbility ability : unit.getAbilities()) {
					if (ability instanceof CAbilityAuraBase || ability instanceof AbstractCAbilityAbilityBuilderAuraTemplate) {
						ability.setDisabled(!enabled, CAbilityDisableType.DISABLED_EFFECT);
					}
				}
			}
			return null;
		});
	}

	// ---- cooldowns ------------------------------------------------------
	//
	// Cooldowns are read and written under whichever key, the given id or the
	// unit's ability code for it, has more time remaining.

	private void registerCooldowns() {
		// Percent is remaining over length times 100, both read under the running key, so 30 ticks
		// left of a 120-tick display length gives 25. A zero or negative length short-circuits to
		// 0 before any division.
		add("BlzGetUnitAbilityCooldownPercent", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit == null) {
				return RealJassValue.ZERO;
			}
			final War3ID id = new War3ID(integer(args, 1));
			// no cooldown length: 0
			final float length = lengthSeconds(unit, id);
			return RealJassValue.of(length <= 0f ? 0.0 : remainingSeconds(unit, id) * 100.0f / length);
		});
		// The third argument is in seconds; setRemaining clamps negatives to 0 and restarts the
		// cooldown under the running key.
		add("BlzSetUnitAbilityCooldownRemaining", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				setRemaining(unit, new War3ID(integer(args, 1)), real(args, 2));
			}
			return null;
		});
		// Target seconds are the full length times the percent over 100, so a 10-second length and
		// 40 give 4 seconds remaining.
		add("BlzSetUnitAbilityCooldownPercent", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				final War3ID id = new War3ID(integer(args, 1));
				setRemaining(unit, id, lengthSeconds(unit, id) * real(args, 2) / 100.0f);
			}
			return null;
		});
		// The delta in seconds is added to what remains. A negative delta larger than the
		// remainder ends at 0 through the clamp in setRemaining.
		add("BlzAdjustUnitAbilityCooldownRemaining", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				final War3ID id = new War3ID(integer(args, 1));
				setRemaining(unit, id, remainingSeconds(unit, id) + real(args, 2));
			}
			return null;
		});
		// Shifts the remainder by a percent of the length. With 3 seconds left of a 12-second
		// length, an adjustment of 25 gives 3 + 3 = 6 seconds.
		add("BlzAdjustUnitAbilityCooldownPercent", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				final War3ID id = new War3ID(integer(args, 1));
				final float remaining = remainingSeconds(unit, id);
				setRemaining(unit, id, remaining + lengthSeconds(unit, id) * real(args, 2) / 100.0f);
			}
			return null;
		});
	}

	/** The key with more remaining cooldown, the id or the unit's ability code for it. */
	private War3ID runningKey(final CUnit unit, final War3ID abilityTypeId) {
		final War3ID source = cooldownKey(unit, abilityTypeId);
		// On a tie, including both zero, the given id wins. If the given id has 0 ticks left and
		// the ability code has 40, the code is used.
		return unit.getCooldownRemainingTicks(simulation, source)
				> unit.getCooldownRemainingTicks(simulation, abilityTypeId) ? source : abilityTypeId;
	}

	/**
	 * Multiplying by CTimer.STEP_TIME turns the tick count into seconds.
	 */
	private float remainingSeconds(final CUnit unit, final War3ID abilityTypeId) {
		return unit.getCooldownRemainingTicks(simulation, runningKey(unit, abilityTypeId)) * CTimer.STEP_TIME;
	}

	/**
	 * Reads the display length under the same running key as remainingSeconds, so the percent
	 * natives pair a length and a remainder from one key.
	 */
	private float lengthSeconds(final CUnit unit, final War3ID abilityTypeId) {
		return unit.getCooldownLengthDisplayTicks(simulation, runningKey(unit, abilityTypeId)) * CTimer.STEP_TIME;
	}

	/**
	 * Negative seconds are clamped to 0 before beginCooldown, which receives seconds rather than
	 * ticks.
	 */
	private void setRemaining(final CUnit unit, final War3ID abilityTypeId, final float seconds) {
		unit.beginCooldown(simulation, runningKey(unit, abilityTypeId), Math.max(0f, seconds));
	}

	/**
	 * When the unit has no ability with that raw code, the id itself is returned, and runningKey
	 * then compares a key with itself.
	 */
	private static War3ID cooldownKey(final CUnit unit, final War3ID abilityTypeId) {
		final CAbilityView ability = unit.getAbilityByRawcode(abilityTypeId);
		return ability == null ? abilityTypeId : ability.getCode();
	}

	// ---- skins ----------------------------------------------------------

	// A unit without a script skin answers its type.
	private void registerSkins() {
		add("BlzGetUnitSkin", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit == null) {
				return IntegerJassValue.ZERO;
			}
			final War3ID skin = unit.getScriptSkinId();
			return IntegerJassValue.of((skin == null ? unit.getTypeId() : skin).getValue());
		});
		// The simulation-side skin id is set at once, while the viewer's model change goes through
		// the render commands. BlzGetUnitSkin therefore reads the new id even before the sent
		// update runs.
		add("BlzSetUnitSkin", (args, globals, scope) -> {
			final CUnit unit = inGame(object(args, 0));
			if (unit != null) {
				final War3ID id = new War3ID(integer(args, 1));
				unit.setScriptSkinId(id);
				commands.send(() -> applyUnitSkin(unit, id));
			}
			return null;
		});
		// A null item answers 0; otherwise the answer is the integer value of the stored skin id.
		add("BlzGetItemSkin", (args, globals, scope) -> {
			final CItem item = object(args, 0);
			return IntegerJassValue.of(item == null ? 0 : item.getSkinId().getValue());
		});
		add("BlzSetItemSkin", (args, globals, scope) -> {
			final CItem item = object(args, 0);
			if (item != null) {
				final War3ID id = new War3ID(integer(args, 1));
				// ids without an item type are ignored
				final CItemType type = simulation.getItemData().getItemType(id);
				if (type != null) {
					// The skin id and look are set from the resolved item type before the viewer
					// update is sent, the same split as for unit skins.
					item.setSkinId(id);
					item.setSkinLook(type);
					commands.send(() -> applyItemSkin(item, id));
				}
			}
			return null;
		});
	}

	/**
	 * Runs from a sent render command and touches only the viewer, not simulation state.
	 */
	private void applyUnitSkin(final CUnit unit, final War3ID skinId) {
		viewer.setUnitSkin(unit, skinId);
	}

	private void applyItemSkin(final CItem item, final War3ID skinId) {
		viewer.setItemSkin(item, skinId);
	}

	// ---- items ----------------------------------------------------------

	private void registerItems() {
		// Index is zero-based over itemAbilities, so the first call on an item outside an
		// inventory builds its ground ability list. A negative or too-large index, for example 2
		// with two abilities, gives the null ability handle.
		add("BlzGetItemAbilityByIndex", (args, globals, scope) -> {
			final HandleJassType type = globals.getHandleType("ability");
			final CItem item = object(args, 0);
			final int index = integer(args, 1);
			if (item == null) {
				return type.getNullValue();
			}
			final List<CAbility> abilities = itemAbilities(item);
			return index < 0 || index >= abilities.size() ? type.getNullValue()
					: new HandleJassValue(type, abilities.get(index));
		});
		// Returns the first ability whose alias equals the raw id, scanning the same list as the
		// by-index native.
		add("BlzGetItemAbility", (args, globals, scope) -> {
			final HandleJassType type = globals.getHandleType("ability");
			final CItem item = object(args, 0);
			if (item != null) {
				final War3ID id = new War3ID(integer(args, 1));
				for (final CAbility ability : itemAbilities(item)) {
					if (hasAbilityAlias(id, ability)) {
						return new HandleJassValue(type, ability);
					}
				}
			}
			return type.getNullValue();
		});
		// Gives false for a null item, an id without an ability type, or when addAbilityId refuses
		// the id. Inside an inventory, the inventory creates the ability. On the ground it is
		// appended only when the ground list already exists; otherwise itemAbilities builds it
		// later from the item's ids.
		add("BlzItemAddAbility", (args, globals, scope) -> {
			final CItem item = object(args, 0);
			final War3ID id = new War3ID(integer(args, 1));
			if (item == null || simulation.getAbilityData().getAbilityType(id) == null || !item.addAbilityId(id)) {
				return BooleanJassValue.FALSE;
			}
			final CAbilityInventory inventory = item.getContainedInventory();
			if (inventory != null) {
				inventory.addItemAbility(simulation, item.getContainedUnit(), item, id);
			}
			else if (item.getGroundAbilities() != null) {
				final CAbility ability = createGroundAbility(item, id);
				if (ability != null) {
					item.getGroundAbilities().add(ability);
				}
			}
			return BooleanJassValue.TRUE;
		});
		// removeIf drops every ground ability with that alias, not just the first. An item whose
		// ground list was never built only has its id removed.
		add("BlzItemRemoveAbility", (args, globals, scope) -> {
			final CItem item = object(args, 0);
			final War3ID id = new War3ID(integer(args, 1));
			if (item == null || !item.removeAbilityId(id)) {
				return BooleanJassValue.FALSE;
			}
			final CAbilityInventory inventory = item.getContainedInventory();
			if (inventory != null) {
				inventory.removeItemAbility(simulation, item.getContainedUnit(), item, id);
			}
			else if (item.getGroundAbilities() != null) {
				item.getGroundAbilities().removeIf(ability -> hasAbilityAlias(id, ability));
			}
			return BooleanJassValue.TRUE;
		});
		// These event natives read item data from the running trigger's scope. Outside a common
		// execution scope they give a null item handle, false or 0.
		add("BlzGetAbsorbingItem", (args, globals, scope) -> {
			final CommonTriggerExecutionScope event = eventScope(scope);
			return itemValue(globals, event == null ? null : event.getAbsorbingItem());
		});
		add("BlzGetManipulatedItemWasAbsorbed", (args, globals, scope) -> {
			final CommonTriggerExecutionScope event = eventScope(scope);
			return BooleanJassValue.of(event != null && event.getAbsorbingItem() != null);
		});
		add("BlzGetStackingItemSource", (args, globals, scope) -> {
			final CommonTriggerExecutionScope event = eventScope(scope);
			return itemValue(globals, event == null ? null : event.getStackingItemSource());
		});
		add("BlzGetStackingItemTarget", (args, globals, scope) -> {
			final CommonTriggerExecutionScope event = eventScope(scope);
			return itemValue(globals, event == null ? null : event.getStackingItemTarget());
		});
		add("BlzGetStackingItemTargetPreviousCharges", (args, globals, scope) -> {
			final CommonTriggerExecutionScope event = eventScope(scope);
			return IntegerJassValue.of(event == null ? 0 : event.getStackingItemTargetPreviousCharges());
		});
	}

	/**
	 * Creates a new ability with a freshly allocated handle id, hides its icon and binds it to the
	 * item. Returns null when the id has no ability type.
	 */
	private CAbility createGroundAbility(final CItem item, final War3ID id) {
		final CAbilityType type = simulation.getAbilityData().getAbilityType(id);
		if (type == null) {
			return null;
		}
		final CAbility ability = type.createAbility(simulation.getHandleIdAllocator().createId());
		ability.setIconShowing(false);
		ability.setItemAbility(item, -1);
		return ability;
	}

	/** Whether the ability's alias is the given id. */
	private static boolean hasAbilityAlias(final War3ID id, final CAbility ability) {
		return id.equals(ability.getAlias());
	}

	/**
	 * An item in an inventory answers the inventory's list for it. Otherwise the ground list is
	 * built once from getAbilityIds and cached on the item, so later calls and the add and remove
	 * natives all work on that cached list.
	 */
	private List<CAbility> itemAbilities(final CItem item) {
		final CAbilityInventory inventory = item.getContainedInventory();
		if (inventory != null) {
			return inventory.getItemAbilities(item);
		}
		if (item.getGroundAbilities() == null) {
			final List<CAbility> abilities = new ArrayList<>();
			for (final War3ID id : item.getAbilityIds()) {
				final CAbility ability = createGroundAbility(item, id);
				if (ability != null) {
					abilities.add(ability);
				}
			}
			item.setGroundAbilities(abilities);
		}
		return item.getGroundAbilities();
	}

	/**
	 * Only the common scope type carries item event data; any other scope, or null, gives null.
	 */
	private static CommonTriggerExecutionScope eventScope(final TriggerExecutionScope triggerScope) {
		return triggerScope instanceof CommonTriggerExecutionScope ? (CommonTriggerExecutionScope) triggerScope : null;
	}

	/**
	 * Wraps the item in an item handle, or returns the item handle type's null value.
	 */
	private static JassValue itemValue(final GlobalScope globals, final CItem item) {
		final HandleJassType type = globals.getHandleType("item");
		return item == null ? type.getNullValue() : new HandleJassValue(type, item);
	}

	// ---- text -----------------------------------------------------------

	private static final Pattern TAG = Pattern.compile("<([^<>,]+),([^<>,]+)(?:,([^<>]*))?>");

	/**
	 * TAG matches <id,field> or <id,field,suffix>, where the first two parts contain no angle
	 * brackets or commas. A tag naming an unknown ability, a missing field or an empty value is
	 * copied unchanged.
	 */
	private void registerText() {
		add("ParseTags", (args, globals, scope) -> {
			final String text = string(args, 0);
			// A null string answers an empty string instead of failing in the matcher.
			if (text == null) {
				return new StringJassValue("");
			}
			final Matcher matcher = TAG.matcher(text);
			final StringBuffer result = new StringBuffer();
			// appendReplacement copies the text between matches. quoteReplacement keeps a value
			// containing a dollar sign or backslash from being read as a group reference.
			while (matcher.find()) {
				final GameObject ability = abilityData(matcher.group(1).trim());
				String replacement = matcher.group(0);
				if (ability != null) {
					final String value = ability.getField(matcher.group(2).trim());
					if (value != null && !value.isEmpty()) {
						float number = Float.NaN;
						try {
							number = Float.parseFloat(value.trim());
						}
						catch (final NumberFormatException ignored) {
						}
						// NaN marks a non-numeric field, which is inserted as written. A numeric
						// field of 0.25 gives 25% with the % suffix and 0.25 without it.
						if (Float.isNaN(number)) {
							replacement = value;
						}
						else if (matcher.group(3) != null && matcher.group(3).trim().equals("%")) {
							replacement = number(number * 100.0f) + "%";
						}
						else {
							replacement = number(number);
						}
					}
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(result);
			return new StringJassValue(result.toString());
		});
		// The force's object is a list of players, so membership is decided by the list's
		// contains.
		add("BlzForceHasPlayer", (args, globals, scope) -> {
			@SuppressWarnings("unchecked")
			final List<CPlayer> players = object(args, 0);
			final CPlayer player = object(args, 1);
			return BooleanJassValue.of(players != null && player != null && players.contains(player));
		});
		add("BlzGetLocale", (args, globals, scope) -> new StringJassValue(GameLanguage.inGame()));
		// Masks each argument to 8 bits and packs the four bytes, first argument in the top byte.
		// For example, 255, 128, 0 and 64 give 0xFF800040, which is -8388544 as a signed int, and
		// an argument of 256 contributes 0.
		add("BlzConvertColor", (args, globals, scope) -> IntegerJassValue.of(
				(integer(args, 0) & 0xff) << 24 | (integer(args, 1) & 0xff) << 16 | (integer(args, 2) & 0xff) << 8
						| (integer(args, 3) & 0xff)));
	}

	/**
	 * Only trimmed ids of exactly four characters are looked up; anything else gives null, so the
	 * tag is left as written.
	 */
	private GameObject abilityData(final String id) {
		return id == null || id.length() != 4 ? null
				: viewer.getAllObjectData().getAbilities().get(War3ID.fromString(id));
	}

	/**
	 * Values within 0.0005 of a whole number print as integers, so 2.9996 gives 3. Other values
	 * are rounded to two decimals, so 0.125 gives 0.13.
	 */
	private static String number(final float value) {
		return Math.abs(value - Math.round(value)) < 0.0005f ? Integer.toString(Math.round(value))
				: Float.toString(Math.round(value * 100.0f) / 100.0f);
	}

	// ---- environment ----------------------------------------------------

	private void registerEnvironment() {
		// The converted constant's value is raised by one before setStyleByIndex. A non-constant
		// argument counts as 0 and so gives index 1.
		addCommand("BlzSetTerrainFogStyle", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.setStyleByIndex(constant(args, 0) + 1);
			return null;
		});
		// The Z and linear start and end natives write the same start and end fields, so whichever
		// runs last wins.
		addCommand("BlzSetTerrainFogZStart", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.start = real(args, 0);
			return null;
		});
		addCommand("BlzSetTerrainFogZEnd", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.end = real(args, 0);
			return null;
		});
		addCommand("BlzSetTerrainFogLinearStart", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.start = real(args, 0);
			return null;
		});
		addCommand("BlzSetTerrainFogLinearEnd", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.end = real(args, 0);
			return null;
		});
		addCommand("BlzSetTerrainFogDensity", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.setDensityPerUnit(real(args, 0));
			return null;
		});
		addCommand("BlzSetTerrainFogHeightStart", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.heightMin = real(args, 0);
			return null;
		});
		addCommand("BlzSetTerrainFogHeightEnd", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.heightMax = real(args, 0);
			return null;
		});
		// values outside (0, 1) mean full opacity
		addCommand("BlzSetTerrainFogMaxLinearDensity", (args, globals, scope) -> {
			final float density = real(args, 0);
			// For example, 0.4 is kept, while 0 or 1.5 become 1.
			viewer.worldScene.fogSettings.maxOpacity = density > 0f && density < 1f ? density : 1.0f;
			return null;
		});
		addCommand("BlzSetTerrainFogDrawOverSky", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.drawOverSky = bool(args, 0);
			return null;
		});
		// Unlike BlzSetTerrainFogStyle, the style here is a plain integer plus one. Start and end
		// are written first and may be replaced by the trailing linear pair. The colour comes from
		// arguments 8 to 10, with alpha fixed at 1.
		addCommand("SetTerrainFogExV", (args, globals, scope) -> {
			final FogSettings fog = viewer.worldScene.fogSettings;
			fog.setStyleByIndex(integer(args, 0) + 1);
			fog.start = real(args, 1);
			fog.end = real(args, 2);
			fog.setDensityPerUnit(real(args, 3));
			fog.heightMin = real(args, 4);
			fog.heightMax = real(args, 5);
			// a valid linear range in the trailing pair replaces start and end
			final float linearStart = real(args, 6);
			final float linearEnd = real(args, 7);
			// The check sees the style just set, so a non-linear style ignores the pair. A pair of
			// 100 and 50 fails end > start and keeps arguments 1 and 2.
			if (fog.style == FogStyle.LINEAR && linearEnd > linearStart && linearEnd > 0f) {
				fog.start = linearStart;
				fog.end = linearEnd;
			}
			fog.color = new Color(real(args, 8), real(args, 9), real(args, 10), 1.0f);
			return null;
		});
		addCommand("BlzSetTerrainFogColor", (args, globals, scope) -> {
			viewer.worldScene.fogSettings.color = new Color(real(args, 0), real(args, 1), real(args, 2), 1.0f);
			return null;
		});
		// Not a command: the sound starts through voices right away with the current game turn
		// tick. A null sound does nothing.
		add("StartSoundEx", (args, globals, scope) -> {
			final CSound sound = object(args, 0);
			final int tick = simulation.getGameTurnTick();
			if (sound != null) {
				voices.start(sound, tick);
			}
			return null;
		});
	}

	// ---- triggers -------------------------------------------------------

	private void registerTriggerState() {
		// True when the calling scope belongs to this trigger, or when any running or newly
		// created thread was started by it. Halted threads do not count.
		add("BlzTriggerIsRunning", (args, globals, scope) -> {
			final Trigger trigger = object(args, 0);
			if (trigger == null) {
				return BooleanJassValue.FALSE;
			}
			return BooleanJassValue.of(scope.getTriggeringTrigger() == trigger
					|| !threadsOf(trigger, globals).isEmpty());
		});
		// Halts each matching thread, including threads created but not yet moved into the running
		// list. The loop runs over the fresh list built by threadsOf.
		add("BlzTriggerInterrupt", (args, globals, scope) -> {
			final Trigger trigger = object(args, 0);
			if (trigger != null) {
				for (final JassThread thread : threadsOf(trigger, globals)) {
					thread.halt();
				}
			}
			return null;
		});
		add("AllowHeroGlowOnUnit", ReforgedMiscNatives::enableHeroGlow);
		add("DisallowHeroGlowOnUnit", ReforgedMiscNatives::disableHeroGlow);
		add("HeroGlowIsAllowedOnUnit", ReforgedMiscNatives::isHeroGlowAllowed);
	}

	private static JassValue enableHeroGlow(final List<JassValue> args, final GlobalScope globals,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(object(args, 0));
		if (unit != null) {
			unit.setHeroGlowAllowed(true);
		}
		return null;
	}

	private static JassValue disableHeroGlow(final List<JassValue> args, final GlobalScope globals,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(object(args, 0));
		if (unit != null) {
			unit.setHeroGlowAllowed(false);
		}
		return null;
	}

	/**
	 * A null or removed unit reads as not allowed.
	 */
	private static JassValue isHeroGlowAllowed(final List<JassValue> args, final GlobalScope globals,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(object(args, 0));
		return BooleanJassValue.of(unit != null && unit.isHeroGlowAllowed());
	}

	/**
	 * Merges running and newly created threads into one copy. Keeps those whose trigger scope
	 * names this trigger and that are not halted; threads without a trigger scope are skipped.
	 */
	private List<JassThread> threadsOf(final Trigger trigger, final GlobalScope globals) {
		final List<JassThread> result = new ArrayList<>();
		final List<JassThread> threads = new ArrayList<>(globals.getThreads());
		threads.addAll(globals.getNewThreads());
		for (final JassThread thread : threads) {
			final TriggerExecutionScope scope = thread.triggerScope;
			if (scope != null && scope.getTriggeringTrigger() == trigger && !thread.isHalted()) {
				result.add(thread);
			}
		}
		return result;
	}

	// ---- natives without a counterpart -----------------------------------

	private void registerWithoutCounterpart() {
		// Each listed name is registered as a no-op returning null, so scripts calling them
		// continue without effect.
		ignored("no HD water in the renderer",
				"SetHDWaterParams", "BlzSetHDWaterColor", "BlzSetHDWaterColorOverride", "BlzSetHDWaterVertexDisplacement",
				"BlzSetHDWaterMinOpacity", "BlzSetHDWaterMaxOpacity", "BlzSetHDWaterReflectivity",
				"BlzSetHDWaterEmissivity", "BlzSetHDWaterEdgeSoftness", "BlzSetHDWaterWaveStrength",
				"BlzSetHDWaterEnvMapStrength");
		ignored("no camera blockers in the camera of this engine", "EnableCameraBlocker", "AddCameraBlocker");

		// the value is only stored and read back
		add("BlzSetMinShadowCastingPointLightCount", (args, globals, scope) -> {
			minShadowPointLights = integer(args, 0);
			return null;
		});
		add("BlzGetMinShadowCastingPointLightCount",
				(args, globals, scope) -> IntegerJassValue.of(minShadowPointLights));
	}

	// ---- script interface ------------------------------------------------

	private void registerScriptInterface() {
		// The script UI state is read once here, and every lambda below keeps that same object.
		final ScriptUiState ui = viewer.scriptUiState;

		addCommand("BlzShowTerrain",
				(args, globals, scope) -> {
					ui.setTerrainShown(bool(args, 0));
					return null;
				});
		addCommand("BlzShowSkyBox",
				(args, globals, scope) -> {
					ui.setSkyBoxShown(bool(args, 0));
					return null;
				});

		// Registered through addCall because the script gets a boolean back. False when no
		// candidate texture file exists, and in that case the minimap texture is left unchanged.
		addCall("BlzChangeMinimapTerrainTex", (args, globals, scope) -> {
			final String path = string(args, 0);
			if (!textureExists(path)) {
				return BooleanJassValue.FALSE;
			}
			ui.setMinimapTerrainTexture(path);
			return BooleanJassValue.TRUE;
		});
		addCommand("SetPortraitLight", (args, globals, scope) -> {
			viewer.setPortraitLight(string(args, 0));
			return null;
		});

		addCommand("BlzPauseThematicMusicOnFocusLost", (args, globals, scope) -> {
			ui.setPauseThematicMusicOnFocusLost(bool(args, 0));
			return null;
		});
		// setMax receives the new limit, and its result is passed to CheckpointSaves.delete.
		addCommand("SetMaxCheckpointSaves",
				(args, globals, scope) -> {
					CheckpointSaves.delete(ui.getCheckpointSaves().setMax(integer(args, 0)));
					return null;
				});

		add("BlzShowUnitTeamGlow", ReforgedMiscNatives::setShowUnitTeamGlow);
		add("SetItemColor", ReforgedMiscNatives::setItemColor);

		// The order string is resolved through orderOf before the effect is built; an empty or
		// unresolved string gives order 0.
		add("CreateCommandButtonEffect", (args, globals, scope) -> newButtonEffect(globals,
				CommandButtonEffect.ability(integer(args, 0), orderOf(string(args, 1)))));
		add("CreateUpgradeCommandButtonEffect", (args, globals, scope) -> newButtonEffect(globals,
				CommandButtonEffect.upgrade(integer(args, 0))));
		add("CreateLearnCommandButtonEffect", (args, globals, scope) -> newButtonEffect(globals,
				CommandButtonEffect.learn(integer(args, 0))));
		// A null effect handle is ignored. Removal from the script UI state happens when the
		// command runs, which may be later when commands are queued.
		addCommand("DestroyCommandButtonEffect", (args, globals, scope) -> {
			final CommandButtonEffect effect = object(args, 0);
			if (effect != null) {
				ui.removeCommandButtonEffect(effect);
			}
			return null;
		});
	}

	private static JassValue setShowUnitTeamGlow(final List<JassValue> args, final GlobalScope globals,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(object(args, 0));
		if (unit != null) {
			unit.setTeamGlowShown(bool(args, 1));
		}
		return null;
	}

	/**
	 * The colour argument must be a converted constant; anything else stores 0.
	 */
	private static JassValue setItemColor(final List<JassValue> args, final GlobalScope globals,
			final TriggerExecutionScope triggerScope) {
		final CItem item = object(args, 0);
		if (item != null) {
			item.setScriptColor(constant(args, 1));
		}
		return null;
	}

	/**
	 * Returns a handle on the effect; adding it to the script UI state goes
	 * through the render commands.
	 */
	private JassValue newButtonEffect(final GlobalScope globals, final CommandButtonEffect effect) {
		// The handle is returned at once, but the effect joins the script UI state only when the
		// sent command runs.
		commands.send(() -> viewer.scriptUiState.addCommandButtonEffect(effect));
		return new HandleJassValue(globals.getHandleType("commandbuttoneffect"), effect);
	}

	/** Resolves an order string, a unit type's legacy name or a four-character id, else 0. */
	private int orderOf(final String token) {
		if (token == null || token.isEmpty()) {
			return 0;
		}
		// 0 from OrderIdUtils means no match, so the unit type legacy name and then a
		// four-character raw id are tried. A five-character token that matches neither gives 0.
		final int numeric = OrderIdUtils.getOrderId(token);
		if (numeric != 0) {
			return numeric;
		}
		final CUnitType type = simulation.getUnitData().getUnitTypeByJassLegacyName(token);
		if (type != null) {
			return type.getTypeId().getValue();
		}
		return token.length() == 4 ? War3ID.fromString(token).getValue() : 0;
	}

	private boolean textureExists(final String path) {
		// A null or empty path, or a viewer without a map archive, gives false.
		if (path == null || path.isEmpty() || viewer.mapMpq == null) {
			return false;
		}
		final int dot = path.lastIndexOf('.');
		final String stem = dot < 0 ? path : path.substring(0, dot);
		// Accepts the path itself or the same stem ending in .blp, .dds or .tga. For example, a
		// path ending .tga also matches an archive entry ending .blp.
		return viewer.mapMpq.has(path) || viewer.mapMpq.has(stem + ".blp") || viewer.mapMpq.has(stem + ".dds")
				|| viewer.mapMpq.has(stem + ".tga");
	}

	// ---- client-only natives ---------------------------------------------

	private void registerClientOnly() {
		ignored("no video recorder in this engine", "BlzStartRecording", "BlzEndRecording");
		ignored("quality assurance test harness of the original",
				"AutomationSetTestType", "AutomationTestingFinished");
	}

	// ---- shared helpers --------------------------------------------------

	private void add(final String name, final JassFunction function) {
		program.getJassNativeManager().createNative(name, function);
	}

	/** Runs the native directly, or through the render commands when they are queued, returning its result. */
	private void addCall(final String name, final JassFunction function) {
		// The native's name is the token passed to commands.call when calls are queued.
		add(name, (args, globals, scope) -> callFunctionQueued(function, name, args, globals, scope));
	}

	/** Runs the native directly, or queues it with a copy of its arguments when commands are queued. */
	private void addCommand(final String name, final JassFunction function) {
		add(name, (args, globals, scope) -> runCommandQueued(function, args, globals, scope));
	}

	/**
	 * The body's return value is dropped in both branches, so command natives always give the
	 * script null. The argument list is copied so the deferred run sees the arguments present at
	 * call time.
	 */
	private JassValue runCommandQueued(final JassFunction function, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope triggerScope) {
		if (!commands.isQueued()) {
			runCommand(function, args, globals, triggerScope);
			return null;
		}
		final List<JassValue> captured = new ArrayList<>(args);
		commands.send(() -> runCommand(function, captured, globals, triggerScope));
		return null;
	}

	/** Registers natives that are accepted and do nothing; the reason must not be empty. */
	private void ignored(final String reason, final String... names) {
		for (final String name : names) {
			add(name, (args, globals, scope) -> null);
		}
		if (reason.isEmpty()) {
			throw new IllegalStateException();
		}
	}

	private static JassValue runCommand(final JassFunction function, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope triggerScope) {
		return callFunction(function, args, globals, triggerScope);
	}

	private static JassValue callFunction(final JassFunction function, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope triggerScope) {
		return function.call(args, globals, triggerScope);
	}

	private JassValue callFunctionQueued(final JassFunction function, final String token, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope triggerScope) {
		// Direct mode returns the body's own value; queued mode returns whatever commands.call
		// gives for the named call.
		if (!commands.isQueued()) {
			return callFunction(function, args, globals, triggerScope);
		}
		return commands.call(token, () -> callFunction(function, args, globals, triggerScope));
	}

	/**
	 * Natives wrap unit lookups in this so that a unit already removed from the game behaves like
	 * null.
	 */
	private static CUnit inGame(final CUnit unit) {
		return unit == null || unit.isRemovedFromGame() ? null : unit;
	}

	/** The value of a converted constant argument, or 0. */
	private static int constant(final List<JassValue> args, final int index) {
		final Object result = object(args, index);
		return result instanceof ConvertedConstant ? ((ConvertedConstant) result).getValue() : 0;
	}

	/**
	 * The cast to T is unchecked, so the caller's declared type decides the class, and a mismatch
	 * throws ClassCastException where the result is assigned. A null argument value gives null.
	 */
	private static <T> T object(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : value.visit(ObjectJassValueVisitor.getInstance());
	}

	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	/**
	 * integer, bool and real visit the value directly, so each expects a non-null value at that
	 * index.
	 */
	private static int integer(final List<JassValue> args, final int index) {
		return args.get(index).visit(IntegerJassValueVisitor.getInstance());
	}

	private static boolean bool(final List<JassValue> args, final int index) {
		return args.get(index).visit(BooleanJassValueVisitor.getInstance());
	}

	private static float real(final List<JassValue> args, final int index) {
		// The visitor's numeric result is narrowed to float.
		return args.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

}
