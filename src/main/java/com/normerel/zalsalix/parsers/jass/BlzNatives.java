/*
 * Registers JASS natives with the program's native manager: ability tooltips, icons and command
 * card positions, item texts and icons, displayed and per-unit mana costs and cooldowns, a few
 * unit and player actions, mouse event readers, and two automation natives that do nothing.
 * register builds one instance and runs each register group, and each native is an anonymous
 * JassFunction that converts its arguments through the helpers near the end and returns a JASS
 * value or null. Text, icon and position natives read and write the IconUI cards held by the
 * viewer's AbilityDataUI. Costs come from ability objectdata unless the unit's ability holds an
 * override. Positions set for abilities without a card are kept in four maps on the instance.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.IconUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blz*, ConvertMouseButtonType, the trigger mouse readers, and the automation
 * no-ops.
 *
 * <p>Icons, tooltips and positions are read from and written to the
 * AbilityDataUI the viewer builds for the command panel.
 */
final class BlzNatives {
	/**
	 * Native manager that add registers every function into.
	 */
	private final JassProgram program;
	/**
	 * Supplies the objectdata, the AbilityDataUI, the game UI used to resolve trigger strings, and
	 * the simulation.
	 */
	private final War3MapViewer viewer;
	/**
	 * Taken from the viewer once in the constructor and passed to the unit, hero and upgrade
	 * calls.
	 */
	private final CSimulation simulation;

	/**
	 * Button positions set for abilities that have no AbilityUI; the position
	 * getters return these for such abilities.
	 */
	private final Map<Integer, Integer> loosePlaceX = new HashMap<>();
	private final Map<Integer, Integer> loosePlaceY = new HashMap<>();
	/**
	 * The activated pair stores positions for the off cards; all four maps are keyed by the raw
	 * ability id and are written only by setPlace.
	 */
	private final Map<Integer, Integer> looseActivatedPlaceX = new HashMap<>();
	private final Map<Integer, Integer> looseActivatedPlaceY = new HashMap<>();

	/**
	 * Largest command card column and row a position may be set to.
	 */
	private static final int MAX_BUTTON_X = 3;
	private static final int MAX_BUTTON_Y = 2;

	/**
	 * Returned by the icon getters when the ability has no card in the chosen list, or the card's
	 * path is null or empty.
	 */
	private static final String MISSING_ICON = "ReplaceableTextures\\CommandButtons\\BTNTemp.blp";
	/**
	 * Returned by the tooltip getters when no card or no text exists, and used by
	 * BlzSetAbilityActivatedTooltip to tell whether the first off card already has a real tooltip.
	 */
	private static final String MISSING_TIP = "Tool tip missing!";

	/**
	 * Private, so instances come only from register.
	 */
	private BlzNatives(final JassProgram program, final War3MapViewer viewer) {
		this.program = program;
		this.viewer = viewer;
		this.simulation = viewer.simulation;
	}

	/**
	 * Every native here goes through this method; the name is the JASS native name that scripts
	 * call.
	 */
	private void add(final String name, final JassFunction fn) {
		this.program.getJassNativeManager().createNative(name, fn);
	}

	/**
	 * Wraps the raw integer id in a War3ID to look up the ability's objectdata; callers treat a
	 * null result as an unknown ability.
	 */
	private GameObject abilityData(final int rawAbilityId) {
		return this.viewer.getAllObjectData().getAbilities().get(new War3ID(rawAbilityId));
	}

	/**
	 * Returns null both when the viewer has no AbilityDataUI and when it holds no card set for
	 * this id, so callers handle both cases the same way.
	 */
	private AbilityUI abilityUI(final int rawAbilityId) {
		final AbilityDataUI abilityDataUI = this.viewer.getAbilityDataUI();
		if (abilityDataUI == null) {
			return null;
		}
		return abilityDataUI.getUI(new War3ID(rawAbilityId));
	}

	/**
	 * A negative count from the simulation becomes 0, so the check 1 <= level <= count rejects
	 * every level for such ids.
	 */
	private int levelCount(final int rawAbilityId) {
		return Math.max(0, this.simulation.getAbilityData().getLevelCount(new War3ID(rawAbilityId)));
	}

	// ========================================================================
	// Ability texts
	// ========================================================================
	private void registerAbilityTexts() {
		add("BlzGetAbilityTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Arguments are (abilcode, level); levelIcon picks the on card, so an out-of-range
				// level reads the last card instead of failing.
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final IconUI iconUI = abilityUI == null ? null
						: levelIcon(abilityUI.getOnIconUIs(), integer(args, 1));
				// orMissing turns a null or empty tooltip into MISSING_TIP, which matches what the
				// no-card case returns.
				return text(iconUI == null ? MISSING_TIP : orMissing(iconUI.getToolTip()));
			}
		});
		add("BlzGetAbilityExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final IconUI iconUI = abilityUI == null ? null
						: levelIcon(abilityUI.getOnIconUIs(), integer(args, 1));
				// Extended tooltips fall back to an empty string, not MISSING_TIP.
				return text(iconUI == null ? "" : iconUI.getUberTip());
			}
		});
		add("BlzGetAbilityResearchTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				// Research tooltips ignore the level argument and read the single learn card.
				return text(abilityUI == null ? MISSING_TIP : orMissing(abilityUI.getLearnIconUI().getToolTip()));
			}
		});
		add("BlzGetAbilityResearchExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				return text(abilityUI == null ? "" : abilityUI.getLearnIconUI().getUberTip());
			}
		});
		add("BlzGetAbilityActivatedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				// The activated getters always read the first off card, whatever level the script
				// passes.
				final IconUI iconUI = abilityUI == null ? null : levelIcon(abilityUI.getOffIconUIs(), 1);
				return text(iconUI == null ? MISSING_TIP : orMissing(iconUI.getToolTip()));
			}
		});
		add("BlzGetAbilityActivatedExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final IconUI iconUI = abilityUI == null ? null : levelIcon(abilityUI.getOffIconUIs(), 1);
				return text(iconUI == null ? "" : iconUI.getUberTip());
			}
		});

		add("BlzSetAbilityTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Arguments are (abilcode, tooltip, level); only the on card of an exact level
				// from 1 to the level count changes, and a null or empty resolved string leaves it
				// as it was.
				final IconUI iconUI = leveledIcon(args);
				// The script's string is first resolved through mapString, so a trigger string key
				// is stored as its text.
				final String mapStringKey = mapString(string(args, 1));
				if (iconUI != null && mapStringKey != null && !mapStringKey.isEmpty()) {
					iconUI.setToolTip(mapStringKey);
				}
				return null;
			}
		});
		add("BlzSetAbilityExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final IconUI iconUI = leveledIcon(args);
				final String mapStringKey = mapString(string(args, 1));
				if (iconUI != null && mapStringKey != null && !mapStringKey.isEmpty()) {
					iconUI.setUberTip(mapStringKey);
				}
				return null;
			}
		});
		add("BlzSetAbilityResearchTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final String mapStringKey = mapString(string(args, 1));
				// Only level 1 is accepted, because one learn card serves all levels.
				if (abilityUI != null && integer(args, 2) == 1 && mapStringKey != null && !mapStringKey.isEmpty()) {
					abilityUI.getLearnIconUI().setToolTip(mapStringKey);
				}
				return null;
			}
		});
		add("BlzSetAbilityResearchExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final String mapStringKey = mapString(string(args, 1));
				if (abilityUI != null && integer(args, 2) == 1 && mapStringKey != null && !mapStringKey.isEmpty()) {
					abilityUI.getLearnIconUI().setUberTip(mapStringKey);
				}
				return null;
			}
		});
		add("BlzSetAbilityActivatedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final String mapStringKey = mapString(string(args, 1));
				// Every off card gets the text, but only when the level is 1 and the first off
				// card already has a tooltip other than MISSING_TIP; abilities without a real
				// activated tooltip keep theirs.
				if (abilityUI != null && integer(args, 2) == 1 && mapStringKey != null && !mapStringKey.isEmpty()
						&& !abilityUI.getOffIconUIs().isEmpty() && !orMissing(abilityUI.getOffIconUIs().get(0).getToolTip())
								.equals(MISSING_TIP)) {
					for (final IconUI iconUI : abilityUI.getOffIconUIs()) {
						iconUI.setToolTip(mapStringKey);
					}
				}
				return null;
			}
		});
		add("BlzSetAbilityActivatedExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final String mapStringKey = mapString(string(args, 1));
				// Same gate as the activated tooltip setter, except that it tests for a non-empty
				// extended tooltip on the first off card.
				if (abilityUI != null && integer(args, 2) == 1 && mapStringKey != null && !mapStringKey.isEmpty()
						&& !abilityUI.getOffIconUIs().isEmpty() && !abilityUI.getOffIconUIs().get(0).getUberTip().isEmpty()) {
					for (final IconUI iconUI : abilityUI.getOffIconUIs()) {
						iconUI.setUberTip(mapStringKey);
					}
				}
				return null;
			}
		});
	}

	/**
	 * The card a level maps to, clamped to the last one when it is out of
	 * range.
	 */
	private static IconUI levelIcon(final List<IconUI> iconUIs, final int level) {
		if (iconUIs.isEmpty()) {
			return null;
		}
		// Example with three cards: level 2 gives index 1, while level 0 and level 5 both give
		// index 2, the last card.
		return iconUIs.get((level >= 1 && level <= iconUIs.size() ? level : iconUIs.size()) - 1);
	}

	/**
	 * The card for an ability call's (abilcode, level), or null when the level
	 * is out of range.
	 */
	private IconUI leveledIcon(final List<JassValue> args) {
		final AbilityUI abilityUI = abilityUI(integer(args, 0));
		final int level = integer(args, 2);
		// Unlike levelIcon this does not clamp, so a setter never writes to a card the level does
		// not name; the bound is the AbilityUI's level count.
		if (abilityUI == null || level < 1 || level > abilityUI.getLevelCount()) {
			return null;
		}
		return abilityUI.getOnIconUIs().get(level - 1);
	}

	/**
	 * Resolves a trigger string key through the game UI.
	 */
	private String mapString(final String key) {
		// A null script string stays null; the ability setters then skip the write, and the item
		// setters store an empty string.
		if (key == null) {
			return null;
		}
		return this.viewer.getGameUI().getTrigStr(key);
	}

	private static String orMissing(final String value) {
		return value == null || value.isEmpty() ? MISSING_TIP : value;
	}

	/**
	 * Writes the path to every on card, or to every off card when activated is set, through
	 * AbilityDataUI.setIconPath, so all levels show the same icon; a null ability or a null or
	 * empty path changes nothing.
	 */
	private void setIcons(final AbilityUI abilityUI, final String path, final boolean activated) {
		if (abilityUI == null || path == null || path.isEmpty()) {
			return;
		}
		final AbilityDataUI abilityDataUI = this.viewer.getAbilityDataUI();
		final List<IconUI> iconUIs = activated ? abilityUI.getOffIconUIs() : abilityUI.getOnIconUIs();
		for (final IconUI iconUI : iconUIs) {
			abilityDataUI.setIconPath(iconUI, path);
		}
	}

	private static String iconPath(final IconUI iconUI) {
		final String path = iconUI.getIconPath();
		// Icon getters report MISSING_ICON instead of a null or empty path.
		return path == null || path.isEmpty() ? MISSING_ICON : path;
	}

	/**
	 * The button position of the ability's first-level card, or the stored
	 * position when the ability has no card.
	 */
	private int place(final int rawAbilityId, final boolean yAxis, final boolean activated) {
		// Example: for an ability with no card and no stored value, BlzGetAbilityPosX returns 0;
		// after BlzSetAbilityPosX(id, 2) it returns 2 from loosePlaceX.
		final AbilityUI abilityUI = abilityUI(rawAbilityId);
		if (abilityUI != null) {
			// Only the first card is read; setPlace writes every card of the list, so after any
			// set the cards agree.
			final IconUI iconUI = levelIcon(activated ? abilityUI.getOffIconUIs() : abilityUI.getOnIconUIs(), 1);
			if (iconUI != null) {
				return yAxis ? iconUI.getButtonPositionY() : iconUI.getButtonPositionX();
			}
		}
		return (activated
				? (yAxis ? this.looseActivatedPlaceY : this.looseActivatedPlaceX)
				: (yAxis ? this.loosePlaceY : this.loosePlaceX)).getOrDefault(rawAbilityId, 0);
	}

	private void setPlace(final int rawAbilityId, final int value, final boolean yAxis, final boolean activated) {
		// positions off the command card grid are ignored
		final int gridMax = yAxis ? MAX_BUTTON_Y : MAX_BUTTON_X;
		// Example: X accepts 0 to 3 and Y accepts 0 to 2, so BlzSetAbilityPosY(id, 3) changes
		// nothing.
		if (value < 0 || value > gridMax) {
			return;
		}
		final AbilityUI abilityUI = abilityUI(rawAbilityId);
		if (abilityUI == null) {
			// no card for this ability: remember the position for later reads
			(activated ? (yAxis ? this.looseActivatedPlaceY : this.looseActivatedPlaceX)
					: (yAxis ? this.loosePlaceY : this.loosePlaceX)).put(rawAbilityId, value);
			return;
		}
		// The position goes to every card of the chosen list, so all levels move together.
		for (final IconUI iconUI : activated ? abilityUI.getOffIconUIs() : abilityUI.getOnIconUIs()) {
			if (yAxis) {
				iconUI.setButtonPositionY(value);
			}
			else {
				iconUI.setButtonPositionX(value);
			}
		}
	}

	// ========================================================================
	// Items
	// ========================================================================
	private void registerItems() {
		add("BlzGetItemDescription", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CItem item = object(args, 0);
				// A description override on the CItem wins over the description of the ItemUI for
				// its type; with no ItemUI the result is empty even when an override exists.
				final ItemUI itemUI = itemUI(item);
				return text(itemUI == null ? ""
						: item.getDescriptionOverride() != null ? item.getDescriptionOverride() : itemUI.getDescription());
			}
		});
		add("BlzGetItemTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Item getters return an empty string, not the ability placeholders, when no
				// ItemUI is found.
				final ItemUI itemUI = itemUI(object(args, 0));
				return text(itemUI == null ? "" : itemUI.getIconUI().getToolTip());
			}
		});
		add("BlzGetItemExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				return text(itemUI == null ? "" : itemUI.getIconUI().getUberTip());
			}
		});
		add("BlzGetItemIconPath", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				return text(itemUI == null ? "" : itemUI.getIconUI().getIconPath());
			}
		});

		add("BlzSetItemName", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				if (itemUI != null) {
					// Unlike the ability setters, a null resolved string is written as an empty
					// string instead of being skipped.
					itemUI.setName(nonNull(mapString(string(args, 1))));
				}
				return null;
			}
		});
		add("BlzSetItemDescription", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				if (itemUI != null) {
					itemUI.setDescription(nonNull(mapString(string(args, 1))));
				}
				return null;
			}
		});
		add("BlzSetItemTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				if (itemUI != null) {
					itemUI.getIconUI().setToolTip(nonNull(mapString(string(args, 1))));
				}
				return null;
			}
		});
		add("BlzSetItemExtendedTooltip", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				if (itemUI != null) {
					itemUI.getIconUI().setUberTip(nonNull(mapString(string(args, 1))));
				}
				return null;
			}
		});
		add("BlzSetItemIconPath", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final ItemUI itemUI = itemUI(object(args, 0));
				final String path = string(args, 1);
				// A null or empty path is ignored; otherwise the path goes to the icon card
				// through AbilityDataUI and is also stored as the drag icon, so both show the new
				// image.
				if (itemUI != null && path != null && !path.isEmpty()) {
					viewer.getAbilityDataUI().setIconPath(itemUI.getIconUI(), path);
					itemUI.setItemIconPathForDragging(path);
				}
				return null;
			}
		});
	}

	/**
	 * Null when the item handle is null or the viewer has no AbilityDataUI; otherwise the ItemUI
	 * the AbilityDataUI returns for the item's type id.
	 */
	private ItemUI itemUI(final CItem item) {
		final AbilityDataUI abilityDataUI = this.viewer.getAbilityDataUI();
		if (item == null || abilityDataUI == null) {
			return null;
		}
		return abilityDataUI.getItemUI(item.getTypeId());
	}

	private static String nonNull(final String value) {
		return value == null ? "" : value;
	}

	// ========================================================================
	// Ability costs
	// ========================================================================
	private void registerAbilityCosts() {
		// displayed costs and cooldowns, from the objectdata
		add("BlzGetAbilityManaCost", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Arguments are (abilcode, level); the value comes straight from objectdata and is
				// 0 for an unknown id or an out-of-range level.
				return IntegerJassValue.of(dataManaCost(integer(args, 0), integer(args, 1)));
			}
		});
		add("BlzGetAbilityCooldown", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				return RealJassValue.of(dataCooldown(integer(args, 0), integer(args, 1)));
			}
		});

		// a unit's value: a BlzSet override if one exists, otherwise the
		// objectdata value
		add("BlzGetUnitAbilityManaCost", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CUnit unit = object(args, 0);
				final int rawAbilityId = integer(args, 1);
				// A null or removed unit, or one without this ability, reads 0 without consulting
				// objectdata.
				if (!hasAbility(unit, rawAbilityId)) {
					return IntegerJassValue.ZERO;
				}
				final AbstractGenericAliasedAbility ability = levelingAbility(unit, rawAbilityId);
				// Overrides are read only from AbstractGenericAliasedAbility instances; any other
				// ability type, or a level with no override, falls back to the objectdata value
				// for that level.
				final Integer override = ability == null ? null : ability.getManaCostOverride(integer(args, 2));
				return IntegerJassValue.of(override != null ? override : dataManaCost(rawAbilityId, integer(args, 2)));
			}
		});
		add("BlzGetUnitAbilityCooldown", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CUnit unit = object(args, 0);
				final int rawAbilityId = integer(args, 1);
				if (!hasAbility(unit, rawAbilityId)) {
					return RealJassValue.ZERO;
				}
				final AbstractGenericAliasedAbility ability = levelingAbility(unit, rawAbilityId);
				final Float override = ability == null ? null : ability.getCooldownOverride(integer(args, 2));
				return RealJassValue.of(override != null ? override : dataCooldown(rawAbilityId, integer(args, 2)));
			}
		});

		add("BlzSetUnitAbilityManaCost", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbstractGenericAliasedAbility ability = levelingAbility(object(args, 0), integer(args, 1));
				final int level = integer(args, 2);
				// The level is checked against the objectdata level count of the ability id, and a
				// negative cost is stored as 0.
				if (ability != null && level >= 1 && level <= levelCount(integer(args, 1))) {
					ability.overrideManaCost(level, Math.max(0, integer(args, 3)));
				}
				return null;
			}
		});
		add("BlzSetUnitAbilityCooldown", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbstractGenericAliasedAbility ability = levelingAbility(object(args, 0), integer(args, 1));
				final int level = integer(args, 2);
				if (ability != null && level >= 1 && level <= levelCount(integer(args, 1))) {
					// The cooldown is stored as given, without clamping.
					ability.overrideCooldown(level, real(args, 3));
				}
				return null;
			}
		});
	}

	private static boolean hasAbility(final CUnit unit, final int rawcode) {
		// The ability must be found by raw code on a unit still in the game.
		return unit != null && !unit.isRemovedFromGame() && unit.getAbilityByRawcode(new War3ID(rawcode)) != null;
	}

	private int dataManaCost(final int rawAbilityId, final int level) {
		final GameObject abilData = abilityData(rawAbilityId);
		if (abilData == null || level < 1 || level > levelCount(rawAbilityId)) {
			return 0;
		}
		// Example: level 2 reads the field Cost2, and a missing field yields the default 0.
		return abilData.getFieldAsInteger("Cost" + level, 0);
	}

	private float dataCooldown(final int rawAbilityId, final int level) {
		final GameObject abilData = abilityData(rawAbilityId);
		if (abilData == null || level < 1 || level > levelCount(rawAbilityId)) {
			return 0;
		}
		// Reads Cool followed by the level, for example Cool3, as a float with 0 as the default.
		return abilData.getFieldAsFloat("Cool" + level, 0);
	}

	private AbstractGenericAliasedAbility levelingAbility(final CUnit unit, final int rawcode) {
		if (unit == null || unit.isRemovedFromGame()) {
			return null;
		}
		final CAbility ability = unit.getAbilityByRawcode(new War3ID(rawcode));
		// Null when the ability is absent or is not an AbstractGenericAliasedAbility, which makes
		// callers skip overrides.
		return ability instanceof AbstractGenericAliasedAbility ? (AbstractGenericAliasedAbility) ability : null;
	}

	// ========================================================================
	// Player and mouse input
	// ========================================================================

	/** The trigger scope when a mouse event fired it, otherwise null */
	private static CommonTriggerExecutionScope mouseScope(final TriggerExecutionScope triggerScope) {
		if (triggerScope instanceof CommonTriggerExecutionScope) {
			final CommonTriggerExecutionScope scope = (CommonTriggerExecutionScope) triggerScope;
			final JassGameEventsWar3 trigger = scope.getTriggerEventId();
			// Only mouse down, up and move events count; any other event, or a scope of another
			// class, yields null, so the mouse readers return their zero or null defaults.
			if (trigger == JassGameEventsWar3.EVENT_PLAYER_MOUSE_DOWN
				|| trigger == JassGameEventsWar3.EVENT_PLAYER_MOUSE_UP
				|| trigger == JassGameEventsWar3.EVENT_PLAYER_MOUSE_MOVE) {
				return scope;
			}
		}
		return null;
	}

	private void registerPlayerAndInput() {
		add("BlzDecPlayerTechResearched", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CPlayer player = object(args, 0);
				final War3ID rawUpgradeId = new War3ID(integer(args, 1));
				// Nothing happens for a null player or an upgrade id the simulation's upgrade data
				// does not know; otherwise the count in argument 2 is passed to the player with
				// the simulation.
				if (player != null && simulation.getUpgradeData().getType(rawUpgradeId) != null) {
					player.decTechResearched(simulation, rawUpgradeId, integer(args, 2));
				}
				return null;
			}
		});
		add("ConvertMouseButtonType", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// The integer becomes a mousebuttontype handle through getUnknownEnumValue on the
				// handle type held by the global scope.
				return globalScope.getHandleType("mousebuttontype").getUnknownEnumValue(integer(args, 0));
			}
		});

		add("BlzGetTriggerPlayerMouseX", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CommonTriggerExecutionScope scope = mouseScope(triggerScope);
				// Outside a mouse event both coordinate readers return 0.0.
				return scope == null ? RealJassValue.ZERO : RealJassValue.of(scope.getMouseX());
			}
		});
		add("BlzGetTriggerPlayerMouseY", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CommonTriggerExecutionScope scope = mouseScope(triggerScope);
				return scope == null ? RealJassValue.ZERO : RealJassValue.of(scope.getMouseY());
			}
		});
		// a location at the mouse, or a null location outside a mouse event
		add("BlzGetTriggerPlayerMousePosition", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final HandleJassType locationType = globalScope.getHandleType("location");
				final CommonTriggerExecutionScope scope = mouseScope(triggerScope);
				// Each call makes a new AbilityPointTarget holding the mouse coordinates and wraps
				// it as a location handle.
				return scope == null
						? locationType.getNullValue()
						: new HandleJassValue(locationType,
								new AbilityPointTarget(scope.getMouseX(), scope.getMouseY()));
			}
		});
		add("BlzGetTriggerPlayerMouseButton", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final HandleJassType buttonType = globalScope.getHandleType("mousebuttontype");
				final CommonTriggerExecutionScope scope = mouseScope(triggerScope);
				// A button value of 0 is treated like having no mouse event and yields the null
				// handle.
				return scope == null || scope.getMouseButton() == 0
						? buttonType.getNullValue()
						: buttonType.getUnknownEnumValue(scope.getMouseButton());
			}
		});
		add("AutomationTestStart", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Both automation natives ignore their arguments and return null without side
				// effects.
				return null;
			}
		});

		add("AutomationTestEnd", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				return null;
			}
		});
	}

	// ========================================================================
	// Units
	// ========================================================================
	private void registerUnits() {
		add("BlzGetLocalUnitZ", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CUnit unit = object(args, 0);
				// Returns the unit's fly height, or 0 for a null or removed unit.
				return RealJassValue.of(unit == null || unit.isRemovedFromGame() ? 0 : unit.getFlyHeight());
			}
		});

		add("BlzDeleteHeroAbility", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CUnit unit = object(args, 0);
				if (unit == null || unit.isRemovedFromGame()) {
					return null;
				}
				final CAbility ability = unit.getAbilityByRawcode(new War3ID(integer(args, 1)));
				if (ability != null) {
					// Heroes lose the ability through their hero data, which gets the simulation
					// and the unit; a unit without hero data drops it directly through remove.
					final CAbilityHero hero = unit.getHeroData();
					if (hero != null) {
						hero.deleteAbility(simulation, unit, ability);
					}
					else {
						unit.remove(simulation, ability);
					}
				}
				return null;
			}
		});

		add("BlzUnitInterruptAttack", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final CUnit unit = object(args, 0);
				if (unit != null && !unit.isRemovedFromGame()) {
					// Null or removed units are skipped.
					unit.interruptAttack(simulation);
				}
				return null;
			}
		});
	}

	// ========================================================================
	// Arguments
	// ========================================================================
	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// A null argument gives null instead of going through the visitor.
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	private static int integer(final List<JassValue> args, final int index) {
		// Converts through the integer visitor and unboxes the result with intValue.
		return args.get(index).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	private static float real(final List<JassValue> args, final int index) {
		// Converts through the real visitor and narrows to float with floatValue.
		return args.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	private static <T> T object(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// T is erased, so the cast to the caller's type happens at the assignment; a handle of
		// another type fails there with ClassCastException.
		return value == null ? null : value.visit(ObjectJassValueVisitor.<T>getInstance());
	}

	private static StringJassValue text(final String value) {
		// A null string becomes an empty StringJassValue, so text natives never return a null
		// string value.
		return new StringJassValue(value == null ? "" : value);
	}

	/**
	 * Builds one instance and registers every group; the anonymous natives keep that instance, and
	 * with it the loose position maps, reachable after this returns.
	 */
	public static void register(final JassProgram program, final War3MapViewer viewer) {
		final BlzNatives natives = new BlzNatives(program, viewer);
		natives.registerAbilityTexts();
		natives.registerAbilityIconsAndPlaces();
		natives.registerAbilityCosts();
		natives.registerItems();
		natives.registerUnits();
		natives.registerPlayerAndInput();
	}

	// ========================================================================
	// Icons and positions
	// ========================================================================
	private void registerAbilityIconsAndPlaces() {
		add("BlzGetAbilityIcon", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				// Both icon getters read only the first card of their list.
				final IconUI iconUI = abilityUI == null ? null : levelIcon(abilityUI.getOnIconUIs(), 1);
				return text(iconUI == null ? MISSING_ICON : iconPath(iconUI));
			}
		});

		add("BlzGetAbilityActivatedIcon", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final AbilityUI abilityUI = abilityUI(integer(args, 0));
				final IconUI iconUI = abilityUI == null ? null : levelIcon(abilityUI.getOffIconUIs(), 1);
				return text(iconUI == null ? MISSING_ICON : iconPath(iconUI));
			}
		});

		add("BlzSetAbilityIcon", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Arguments are (abilcode, iconpath); the path is used as given, without passing
				// through mapString.
				setIcons(abilityUI(integer(args, 0)), string(args, 1), false);
				return null;
			}
		});

		add("BlzSetAbilityActivatedIcon", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				setIcons(abilityUI(integer(args, 0)), string(args, 1), true);
				return null;
			}
		});

		add("BlzGetAbilityPosX", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// The two booleans of place select the Y axis and whether the off cards are used.
				return IntegerJassValue.of(place(integer(args, 0), false, false));
			}
		});

		add("BlzGetAbilityPosY", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				return IntegerJassValue.of(place(integer(args, 0), true, false));
			}
		});

		add("BlzGetAbilityActivatedPosX", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				return IntegerJassValue.of(place(integer(args, 0), false, true));
			}
		});

		add("BlzGetAbilityActivatedPosY", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				return IntegerJassValue.of(place(integer(args, 0), true, true));
			}
		});

		add("BlzSetAbilityPosX", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				// Arguments are (abilcode, position); positions off the grid are dropped in
				// setPlace.
				setPlace(integer(args, 0), integer(args, 1), false, false);
				return null;
			}
		});

		add("BlzSetAbilityPosY", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				setPlace(integer(args, 0), integer(args, 1), true, false);
				return null;
			}
		});

		add("BlzSetAbilityActivatedPosX", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				setPlace(integer(args, 0), integer(args, 1), false, true);
				return null;
			}
		});

		add("BlzSetAbilityActivatedPosY", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				setPlace(integer(args, 0), integer(args, 1), true, true);
				return null;
			}
		});
	}
}
