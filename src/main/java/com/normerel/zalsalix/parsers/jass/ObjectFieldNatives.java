/*
 * Exposes unit and item data fields to the script interpreter as sixteen natives: eight for units
 * and eight for items, each a getter or setter for integer, real, boolean or string values. Each
 * native resolves its object argument, turns its field argument into an integer code, and looks
 * that code up in one of sixteen static tables of lambdas filled once when the class loads. A null
 * object or a table miss yields 0, 0.0, false or an empty string, and a setter whose lambda
 * refuses the value reports false. Scale, item tint and animation speed changes are stored on the
 * simulation object first, then posted to the render side, where they reach the render peer only
 * if one exists then.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CPrimaryAttribute;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Object-field natives ({@code BlzGet/Set Unit/Item ... Field}). Each field is looked up
 * by its four-character id in a getter or setter table; unknown fields read as the
 * default value and refuse to be set.
 */
final class ObjectFieldNatives {

	/**
	 * Getter and setter shapes for the four value types. Each receives the ObjectFieldNatives
	 * instance so that the static table entries can reach its simulation, viewer and render side.
	 * Setters return whether the value was accepted, and that becomes the boolean result of the
	 * native.
	 */
	interface IntGet<T> {
		int get(ObjectFieldNatives n, T target);
	}

	interface IntSet<T> {
		boolean set(ObjectFieldNatives n, T target, int value);
	}

	interface RealGet<T> {
		float get(ObjectFieldNatives n, T target);
	}

	interface RealSet<T> {
		boolean set(ObjectFieldNatives n, T target, float value);
	}

	interface BoolGet<T> {
		boolean get(ObjectFieldNatives n, T target);
	}

	interface BoolSet<T> {
		boolean set(ObjectFieldNatives n, T target, boolean value);
	}

	interface StringGet<T> {
		String get(ObjectFieldNatives n, T target);
	}

	interface StringSet<T> {
		boolean set(ObjectFieldNatives n, T target, String value);
	}

	/**
	 * Keyed by id() of a four-character code. The tables are static and shared by every instance,
	 * and are filled only during class initialisation. A code with a getter entry but no setter
	 * entry, such as "ubdg", is read-only: its setter native returns false.
	 */
	private static final Map<Integer, IntGet<CUnit>> UNIT_INT_GET = new HashMap<>();
	private static final Map<Integer, IntSet<CUnit>> UNIT_INT_SET = new HashMap<>();
	private static final Map<Integer, RealGet<CUnit>> UNIT_REAL_GET = new HashMap<>();
	private static final Map<Integer, RealSet<CUnit>> UNIT_REAL_SET = new HashMap<>();
	private static final Map<Integer, BoolGet<CUnit>> UNIT_BOOL_GET = new HashMap<>();
	private static final Map<Integer, BoolSet<CUnit>> UNIT_BOOL_SET = new HashMap<>();
	private static final Map<Integer, StringGet<CUnit>> UNIT_STRING_GET = new HashMap<>();
	private static final Map<Integer, StringSet<CUnit>> UNIT_STRING_SET = new HashMap<>();
	private static final Map<Integer, IntGet<CItem>> ITEM_INT_GET = new HashMap<>();
	private static final Map<Integer, IntSet<CItem>> ITEM_INT_SET = new HashMap<>();
	private static final Map<Integer, RealGet<CItem>> ITEM_REAL_GET = new HashMap<>();
	private static final Map<Integer, RealSet<CItem>> ITEM_REAL_SET = new HashMap<>();
	private static final Map<Integer, BoolGet<CItem>> ITEM_BOOL_GET = new HashMap<>();
	private static final Map<Integer, BoolSet<CItem>> ITEM_BOOL_SET = new HashMap<>();
	private static final Map<Integer, StringGet<CItem>> ITEM_STRING_GET = new HashMap<>();
	private static final Map<Integer, StringSet<CItem>> ITEM_STRING_SET = new HashMap<>();

	/**
	 * The list order fixes the integer that "iarm" returns, from flesh at 0 to stone at 4.
	 */
	private static final List<String> ITEM_ARMOR_TYPES = Arrays.asList("flesh", "metal", "wood", "ethereal", "stone");

	static {
		// Defense type
		UNIT_INT_GET.put(id("udty"), (n, u) -> u.getDefenseType().ordinal());
		// Accepts only an index into CDefenseType.VALUES, the same ordinal the getter returns, so
		// a value that was read can be written back. A negative or too-large value leaves the type
		// unchanged and returns false.
		UNIT_INT_SET.put(id("udty"), (n, u, v) -> {
			if (v >= 0 && v < CDefenseType.VALUES.length) {
				u.setDefenseType(CDefenseType.VALUES[v]);
				return true;
			}
			return false;
		});

		// Unit Balance
		tintFields("uclr", 0);
		tintFields("uclg", 1);
		tintFields("uclb", 2);
		tintFields("ucal", 3);

		// Heroes report their hero level; other units report their unit type's level.
		UNIT_INT_GET.put(id("ulev"), (n, u) -> {
			CAbilityHero hero = u.getHeroData();
			return hero != null ? hero.getHeroLevel() : u.getUnitType().getLevel();
		});
		// Only heroes accept a level, and only when it is 1 or more; any other unit or value
		// returns false without a change.
		UNIT_INT_SET.put(id("ulev"), (n, u, v) -> {
			CAbilityHero hero = u.getHeroData();
			if (hero != null && v >= 1) {
				hero.setHeroLevel(n.simulation, u, v, false);
				return true;
			}
			return false;
		});
		// Read-only; the value comes from the heroAttribute mapping below.
		UNIT_INT_GET.put(id("upra"), (n, u) -> heroAttribute(u.getUnitType().getPrimaryAttribute()));
		UNIT_INT_GET.put(id("uori"), (n, u) -> u.getUnitType().getOrientationInterpolation());
		UNIT_INT_GET.put(id("ubba"), (n, u) -> u.getUnitType().getGoldBountyAwardedBase());
		UNIT_INT_GET.put(id("ubdi"), (n, u) -> u.getUnitType().getGoldBountyAwardedDice());
		UNIT_INT_GET.put(id("ubsi"), (n, u) -> u.getUnitType().getGoldBountyAwardedSides());
		UNIT_INT_GET.put(id("ulba"), (n, u) -> u.getUnitType().getLumberBountyAwardedBase());
		UNIT_INT_GET.put(id("ulbd"), (n, u) -> u.getUnitType().getLumberBountyAwardedDice());
		UNIT_INT_GET.put(id("ulbs"), (n, u) -> u.getUnitType().getLumberBountyAwardedSides());

		// Each line registers a current field and a max field that share one getter and setter,
		// plus a read-only base field, all for the attribute index that stat() selects.
		heroAttributeFields("ustc", "ustm", "ustb", 0); // strength
		heroAttributeFields("uagc", "uagm", "uagb", 1); // agility
		heroAttributeFields("uinc", "uinm", "uinb", 2); // intelligence

		// Life and mana are read and written through the unit's state accessors together with the
		// simulation.
		UNIT_REAL_GET.put(id("uhpc"), (n, u) -> u.getScriptUnitState(n.simulation, CUnitState.LIFE));
		UNIT_REAL_SET.put(id("uhpc"), (n, u, v) -> {
			u.setUnitState(n.simulation, CUnitState.LIFE, v);
			return true;
		});
		UNIT_REAL_GET.put(id("umpc"), (n, u) -> u.getScriptUnitState(n.simulation, CUnitState.MANA));
		UNIT_REAL_SET.put(id("umpc"), (n, u, v) -> {
			u.setUnitState(n.simulation, CUnitState.MANA, v);
			return true;
		});
		// The setter stores only the difference from the type's regen so that the getter returns
		// exactly the value set. For example, with type regen 2.0, setting 5.0 stores a bonus of
		// 3.0, and reading gives 2.0 + 3.0 = 5.0.
		UNIT_REAL_GET.put(id("uhpr"),
				(n, u) -> u.getUnitType().getLifeRegen() + u.getLifeRegenBonus());
		UNIT_REAL_SET.put(id("uhpr"), (n, u, v) -> {
			u.setLifeRegenBonus(v - u.getUnitType().getLifeRegen());
			return true;
		});
		// Same inversion as "uhpr", but measured against the unit's own getManaRegen rather than
		// against its type.
		UNIT_REAL_GET.put(id("umpr"), (n, u) -> u.getManaRegen() + u.getManaRegenBonus());
		UNIT_REAL_SET.put(id("umpr"), (n, u, v) -> {
			u.setManaRegenBonus(v - u.getManaRegen());
			return true;
		});
		UNIT_REAL_GET.put(id("umvc"), (n, u) -> u.getSpeed());
		UNIT_REAL_SET.put(id("umvc"), (n, u, v) -> {
			// The cast truncates toward zero, so 270.9 becomes 270 and -0.5 becomes 0.
			u.setSpeed((int) v);
			return true;
		});
		UNIT_REAL_GET.put(id("umvr"), (n, u) -> u.getTurnRate());
		UNIT_REAL_SET.put(id("umvr"), (n, u, v) -> {
			u.setTurnRate(v);
			return true;
		});
		UNIT_REAL_GET.put(id("uacq"), (n, u) -> u.getAcquisitionRange());
		UNIT_REAL_SET.put(id("uacq"), (n, u, v) -> {
			// Ranges of 50 or less are refused.
			if (v <= 50f) {
				return false;
			}
			u.setAcquisitionRange(v);
			return true;
		});
		UNIT_REAL_GET.put(id("ufyh"), (n, u) -> u.getFlyHeight());
		UNIT_REAL_SET.put(id("ufyh"), (n, u, v) -> {
			n.simulation.setUnitFlyHeight(u, v, 0);
			return true;
		});
		UNIT_REAL_GET.put(id("udfc"), (n, u) -> u.getDefense());
		UNIT_REAL_SET.put(id("udfc"), (n, u, v) -> {
			u.setTotalDefense(v);
			return true;
		});
		// The unit's override wins. Without one, the render unit type's scaling is used, or 1 if
		// no type data is found.
		UNIT_REAL_GET.put(id("usca"), (n, u) -> {
			Float override = u.getScalingOverride();
			if (override != null) {
				return override;
			}
			RenderUnitType type = n.viewer.getUnitTypeData(u.getTypeId());
			return type != null ? type.getScalingValue() : 1f;
		});
		UNIT_REAL_SET.put(id("usca"), (n, u, v) -> {
			// Stored on the unit, then applied to the render peer on the render side.
			u.setScalingOverride(v);
			// Runs later on the render side. If no render peer exists then, nothing is applied,
			// but the override is already stored, so the getter still reflects the new value.
			n.render.post(0, () -> {
				RenderUnit ru = n.viewer.getRenderPeer(u);
				if (ru != null) {
					ru.instance.setUniformScale(v);
				}
			});
			return true;
		});
		// Same override-then-type lookup as "usca", but it falls back to 0 rather than 1 when no
		// type data is found.
		UNIT_REAL_GET.put(id("uwal"), (n, u) -> {
			Float override = u.getAnimationWalkSpeedOverride();
			if (override != null) {
				return override;
			}
			RenderUnitType type = n.viewer.getUnitTypeData(u.getTypeId());
			return type != null ? type.getAnimationWalkSpeed() : 0f;
		});
		// As with "usca", the override is stored immediately and the render peer is updated only
		// when the posted task runs.
		UNIT_REAL_SET.put(id("uwal"), (n, u, v) -> {
			u.setAnimationWalkSpeedOverride(v);
			n.render.post(0, () -> {
				RenderUnit ru = n.viewer.getRenderPeer(u);
				if (ru != null) {
					ru.setAnimationWalkSpeed(v);
				}
			});
			return true;
		});
		// Mirrors "uwal" for the run animation speed, with the same default of 0.
		UNIT_REAL_GET.put(id("urun"), (n, u) -> {
			Float override = u.getAnimationRunSpeedOverride();
			if (override != null) {
				return override;
			}
			RenderUnitType type = n.viewer.getUnitTypeData(u.getTypeId());
			return type != null ? type.getAnimationRunSpeed() : 0f;
		});
		UNIT_REAL_SET.put(id("urun"), (n, u, v) -> {
			u.setAnimationRunSpeedOverride(v);
			n.render.post(0, () -> {
				RenderUnit ru = n.viewer.getRenderPeer(u);
				if (ru != null) {
					ru.setAnimationRunSpeed(v);
				}
			});
			return true;
		});
		// The remaining real fields have no setters. Sight radius is computed by the unit against
		// the simulation; the others are read straight from the unit type.
		UNIT_REAL_GET.put(id("usir"), (n, u) -> u.getCurrentSightRadius(n.simulation));
		UNIT_REAL_GET.put(id("upri"), (n, u) -> u.getUnitType().getPriority());
		UNIT_REAL_GET.put(id("udtm"), (n, u) -> u.getUnitType().getDeathTime());
		UNIT_REAL_GET.put(id("ucpt"), (n, u) -> u.getUnitType().getCastPoint());
		UNIT_REAL_GET.put(id("ucbs"), (n, u) -> u.getUnitType().getCastBackswingPoint());
		UNIT_REAL_GET.put(id("uamn"), (n, u) -> u.getUnitType().getMinimumAttackRange());
		UNIT_REAL_GET.put(id("ustp"), (n, u) -> u.getUnitType().getStrengthPerLevel());
		UNIT_REAL_GET.put(id("uagp"), (n, u) -> u.getUnitType().getAgilityPerLevel());
		UNIT_REAL_GET.put(id("uinp"), (n, u) -> u.getUnitType().getIntelligencePerLevel());

		// Boolean fields that have setters write to the unit itself. Those read from the unit
		// type, such as "ubdg" and "ulos", have no setter.
		UNIT_BOOL_GET.put(id("urai"), (n, u) -> u.isRaisable());
		UNIT_BOOL_SET.put(id("urai"), (n, u, v) -> {
			u.setRaisable(v);
			return true;
		});
		UNIT_BOOL_GET.put(id("udec"), (n, u) -> u.isDecays());
		UNIT_BOOL_SET.put(id("udec"), (n, u, v) -> {
			u.setDecays(v);
			return true;
		});
		UNIT_BOOL_GET.put(id("ubdg"), (n, u) -> u.getUnitType().isBuilding());
		UNIT_BOOL_GET.put(id("ulos"), (n, u) -> u.getUnitType().isExtendedLineOfSight());
		UNIT_BOOL_GET.put(id("unbm"), (n, u) -> u.getUnitType().isNeutralBuildingShowMinimapIcon());
		UNIT_BOOL_GET.put(id("uhom"), (n, u) -> u.isHideOnMinimap());
		UNIT_BOOL_SET.put(id("uhom"), (n, u, v) -> {
			u.setHideOnMinimap(v);
			return true;
		});
		UNIT_BOOL_GET.put(id("uhhb"), (n, u) -> u.isHideHeroBar());
		UNIT_BOOL_SET.put(id("uhhb"), (n, u, v) -> {
			u.setHideHeroBar(v);
			return true;
		});
		UNIT_BOOL_GET.put(id("uhhm"), (n, u) -> u.isHideHeroMinimap());
		UNIT_BOOL_SET.put(id("uhhm"), (n, u, v) -> {
			u.setHideHeroMinimap(v);
			return true;
		});
		UNIT_BOOL_GET.put(id("uhhd"), (n, u) -> u.isHideHeroDeathMsg());
		UNIT_BOOL_SET.put(id("uhhd"), (n, u, v) -> {
			u.setHideHeroDeathMsg(v);
			return true;
		});

		UNIT_STRING_GET.put(id("unam"), (n, u) -> u.getName());
		UNIT_STRING_SET.put(id("unam"), (n, u, v) -> {
			u.setName(v);
			return true;
		});
		// Only heroes have a proper name. Other units read "" and their setter returns false.
		UNIT_STRING_GET.put(id("upro"), (n, u) -> {
			CAbilityHero hero = u.getHeroData();
			return hero != null ? hero.getProperName() : "";
		});
		UNIT_STRING_SET.put(id("upro"), (n, u, v) -> {
			CAbilityHero hero = u.getHeroData();
			if (hero != null) {
				hero.setProperName(v);
				return true;
			}
			return false;
		});

		// Item Balance
		ITEM_INT_GET.put(id("iuse"), (n, i) -> i.getCharges());
		ITEM_INT_SET.put(id("iuse"), (n, i, v) -> {
			i.setCharges(v);
			return true;
		});
		ITEM_INT_GET.put(id("ilev"), (n, i) -> i.getItemType().getLevel());
		ITEM_INT_GET.put(id("ihtp"), (n, i) -> i.getItemType().getMaxLife());
		// The item's float life is rounded to the nearest integer, halves upward: 99.5 reads as
		// 100 and 99.4 reads as 99.
		ITEM_INT_GET.put(id("ihpc"), (n, i) -> Math.round(i.getLife()));
		ITEM_INT_SET.put(id("ihpc"), (n, i, v) -> {
			i.setLife(n.simulation, v);
			return true;
		});

		// A name override wins over the UI name; with neither an override nor item UI data, the
		// result is "".
		ITEM_STRING_GET.put(id("unam"), (n, i) -> {
			ItemUI ui = n.itemUI(i);
			if (i.getNameOverride() != null) {
				return i.getNameOverride();
			}
			return ui == null ? "" : ui.getName();
		});
		ITEM_STRING_SET.put(id("unam"), (n, i, v) -> {
			i.setNameOverride(v);
			return true;
		});
		// Same override-first lookup as the item name, applied to the description.
		ITEM_STRING_GET.put(id("ides"), (n, i) -> {
			ItemUI ui = n.itemUI(i);
			if (i.getDescriptionOverride() != null) {
				return i.getDescriptionOverride();
			}
			return ui == null ? "" : ui.getDescription();
		});
		ITEM_STRING_SET.put(id("ides"), (n, i, v) -> {
			i.setDescriptionOverride(v);
			return true;
		});
		// Reads 0 when the item type has no cooldown group.
		ITEM_INT_GET.put(id("icid"),
				(n, i) -> i.getItemType().getCooldownGroup() != null ? i.getItemType().getCooldownGroup().getValue() : 0);
		ITEM_INT_GET.put(id("ipri"), (n, i) -> i.getItemType().getPriority());
		// The armor type's text is lowercased and found in ITEM_ARMOR_TYPES, so "Metal" gives 1. A
		// type not in the list gives indexOf -1, which Math.max raises to 0, the same value as
		// flesh.
		ITEM_INT_GET.put(id("iarm"), (n, i) -> Math.max(0, ITEM_ARMOR_TYPES.indexOf(
				String.valueOf(i.getItemType().getArmorType()).toLowerCase(Locale.ROOT))));

		// Channels 0 to 3 are stored on the item through getTint and setTint.
		tintItemField("iclr", 0);
		tintItemField("iclg", 1);
		tintItemField("iclb", 2);
		tintItemField("ical", 3);

		// The scale is stored on the item immediately; the render peer picks it up when the posted
		// task runs.
		ITEM_REAL_GET.put(id("isca"), (n, i) -> i.getModelScale());
		ITEM_REAL_SET.put(id("isca"), (n, i, v) -> {
			i.setModelScale(v);
			n.render.post(0, () -> {
				RenderItem ri = n.viewer.getRenderPeer(i);
				if (ri != null) {
					ri.getInstance().setUniformScale(v);
				}
			});
			return true;
		});

		ITEM_BOOL_GET.put(id("idrp"), (n, i) -> i.isDropOnDeath());
		ITEM_BOOL_SET.put(id("idrp"), (n, i, v) -> {
			i.setDropOnDeath(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("idro"), (n, i) -> i.isDroppable());
		ITEM_BOOL_SET.put(id("idro"), (n, i, v) -> {
			i.setDroppable(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("iper"), (n, i) -> i.isPerishable());
		ITEM_BOOL_SET.put(id("iper"), (n, i, v) -> {
			i.setPerishable(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("iprn"), (n, i) -> i.isIncludeAsRandomChoice());
		ITEM_BOOL_SET.put(id("iprn"), (n, i, v) -> {
			i.setIncludeAsRandomChoice(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("ipow"), (n, i) -> i.isUseAutomaticallyWhenAcquired());
		ITEM_BOOL_SET.put(id("ipow"), (n, i, v) -> {
			i.setUseAutomaticallyWhenAcquired(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("ipaw"), (n, i) -> i.isPawnable());
		ITEM_BOOL_SET.put(id("ipaw"), (n, i, v) -> {
			i.setPawnable(v);
			return true;
		});
		ITEM_BOOL_GET.put(id("iusa"), (n, i) -> i.isActivelyUsed());
		ITEM_BOOL_SET.put(id("iusa"), (n, i, v) -> {
			i.setActivelyUsed(v);
			return true;
		});

		// Returns the icon path from the item UI data, or "" when the item has none.
		ITEM_STRING_GET.put(id("iico"), (n, i) -> {
			ItemUI ui = n.itemUI(i);
			return ui == null ? "" : ui.getIconUI().getIconPath();
		});
	}

	/**
	 * The getter scales a 0..1 channel to 0..255 with rounding, so 0.5 reads as round(127.5) =
	 * 128; a unit with no colour array reads 255. The setter clamps to 0..255 before dividing, so
	 * 300 becomes 1.0 and -5 becomes 0.0, and it returns false when there is no colour array. It
	 * writes into the returned array and passes all four channels on, so the other three keep
	 * their current values.
	 */
	private static void tintFields(final String field, final int channel) {
		UNIT_INT_GET.put(id(field), (n, u) -> {
			float[] color = n.simulation.getUnitVertexColor(u);
			return color == null ? 255 : Math.round(color[channel] * 255f);
		});
		UNIT_INT_SET.put(id(field), (n, u, v) -> {
			float[] color = n.simulation.getUnitVertexColor(u);
			if (color == null) {
				return false;
			}
			color[channel] = Math.max(0, Math.min(255, v)) / 255f;
			n.simulation.changeUnitVertexColor(u, color[0], color[1], color[2], color[3]);
			return true;
		});
	}

	/**
	 * The setter first stores the channel, then reads all four back, because setVertexColor takes
	 * every channel at once. They are converted to 0..1 floats before posting, so the render task
	 * carries the values as they were at set time: 255 becomes 1.0 and 0 becomes 0.0.
	 */
	private static void tintItemField(final String field, final int channel) {
		ITEM_INT_GET.put(id(field), (n, i) -> i.getTint(channel));
		ITEM_INT_SET.put(id(field), (n, i, v) -> {
			i.setTint(channel, v);
			int r = i.getTint(0), g = i.getTint(1), b = i.getTint(2), a = i.getTint(3);
			float rf = r / 255f, gf = g / 255f, bf = b / 255f, af = a / 255f;
			n.render.post(0, () -> {
				RenderItem ri = n.viewer.getRenderPeer(i);
				if (ri != null) {
					ri.getInstance().setVertexColor(rf, gf, bf, af);
				}
			});
			return true;
		});
	}

	/**
	 * Reads use getCurrentBase from the matching hero stat, and a unit without hero data reads 0
	 * and refuses writes.
	 */
	private static void heroAttributeFields(final String currentField, final String maxField, final String baseField,
			final int attribute) {
		IntGet<CUnit> get = (n, u) -> {
			CAbilityHero hero = u.getHeroData();
			return hero == null ? 0 : stat(hero, attribute).getCurrentBase();
		};
		// Sets the base so that the value read back (base plus its bonus) equals the given one.
		IntSet<CUnit> set = (n, u, v) -> {
			CAbilityHero hero = u.getHeroData();
			if (hero == null) {
				return false;
			}
			CAbilityHero.HeroStatValue stat = stat(hero, attribute);
			// For example, with base 10 and current base 14 the bonus term is 4. Setting 20 then
			// gives a new base of 16, which reads back as 16 + 4 = 20.
			final int bonusTerm = stat.getCurrentBase() - stat.getBase();
			final int newBase = v - bonusTerm;
			// Index 0 is strength and 1 is agility; any other value is intelligence, matching
			// stat().
			switch (attribute) {
			case 0:
				hero.setStrengthBaseRaisingMaximums(n.simulation, u, newBase);
				break;
			case 1:
				hero.setAgilityBaseRaisingMaximums(n.simulation, u, newBase);
				break;
			default:
				hero.setIntelligenceBaseRaisingMaximums(n.simulation, u, newBase);
				break;
			}
			return true;
		};
		// The current and max codes map to the same lambdas, so writing either one changes the
		// same base.
		UNIT_INT_GET.put(id(currentField), get);
		UNIT_INT_SET.put(id(currentField), set);
		UNIT_INT_GET.put(id(maxField), get);
		UNIT_INT_SET.put(id(maxField), set);
		// The base code reads getCurrent instead and has no setter.
		UNIT_INT_GET.put(id(baseField), (n, u) -> {
			CAbilityHero hero = u.getHeroData();
			return hero == null ? 0 : stat(hero, attribute).getCurrent();
		});
	}

	/**
	 * These fields are reached by the table lambdas through their ObjectFieldNatives argument.
	 */
	private final JassProgram program;
	private final War3MapViewer viewer;
	private final CSimulation simulation;
	private final RenderSide render;

	/**
	 * The simulation is taken from the viewer, and the render side is obtained from RenderSide.of
	 * for posting render work.
	 */
	private ObjectFieldNatives(final JassProgram program, final War3MapViewer viewer) {
		this.program = program;
		this.viewer = viewer;
		this.simulation = viewer.simulation;
		this.render = RenderSide.of(viewer);
	}

	/**
	 * Registers the function under the given native name in the interpreter's native manager.
	 */
	private void add(final String name, final JassFunction func) {
		this.program.getJassNativeManager().createNative(name, func);
	}

	/**
	 * Creates an instance bound to this program and viewer, then registers the unit natives
	 * followed by the item natives. The tables are static, so the instance only supplies program,
	 * viewer, simulation and render side to the lambdas.
	 */
	public static void register(final JassProgram program, final War3MapViewer viewer) {
		final ObjectFieldNatives n = new ObjectFieldNatives(program, viewer);
		n.registerUnitFields();
		n.registerItemFields();
	}

	/**
	 * Packs four characters big-endian into one int. For example, "abcd" gives 0x61 << 24 | 0x62
	 * << 16 | 0x63 << 8 | 0x64 = 0x61626364.
	 */
	private static int id(final String four) {
		return (int) four.charAt(0) << 24 | (int) four.charAt(1) << 16 | (int) four.charAt(2) << 8 | four.charAt(3);
	}

	/**
	 * Returns null when the item is null or the viewer has no ability UI data; callers then fall
	 * back to "".
	 */
	private ItemUI itemUI(final CItem item) {
		final AbilityDataUI abilityDataUI = viewer.getAbilityDataUI();
		return item == null || abilityDataUI == null ? null : abilityDataUI.getItemUI(item.getTypeId());
	}

	/**
	 * The first argument is cast to CUnit and then passed through CommonNatives.inGame. A null
	 * result makes each unit native return its default.
	 */
	private static CUnit unit(final List<JassValue> args) {
		return CommonNatives.inGame((CUnit) object(args, 0));
	}

	/**
	 * A null argument or a null string gives "" without any lookup. Any other value is resolved
	 * through the game UI's getTrigStr before a string setter stores it.
	 */
	private String mapString(final List<JassValue> args, final int index) {
		final String value = args.get(index) == null ? null : args.get(index).visit(StringJassValueVisitor.getInstance());
		return value == null ? "" : viewer.getGameUI().getTrigStr(value);
	}

	/**
	 * An unchecked generic cast: the target type comes from the caller's assignment.
	 */
	private static <X> X object(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : value.visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Anything that is not a ConvertedConstant gives 0. Every registered code is built from
	 * letters, so 0 matches no table entry and the native returns its default.
	 */
	private static int field(final List<JassValue> args, final int index) {
		final Object value = object(args, index);
		return value instanceof ConvertedConstant ? ((ConvertedConstant) value).getValue() : 0;
	}

	/**
	 * Index 0 selects strength and 1 selects agility; any other value selects intelligence.
	 */
	private static CAbilityHero.HeroStatValue stat(final CAbilityHero hero, final int attribute) {
		switch (attribute) {
		case 0:
			return hero.getStrength();
		case 1:
			return hero.getAgility();
		default:
			return hero.getIntelligence();
		}
	}

	/**
	 * Strength maps to 1 and intelligence to 2; every other primary attribute maps to 3.
	 */
	private static int heroAttribute(final CPrimaryAttribute attribute) {
		switch (attribute) {
		case STRENGTH:
			return 1;
		case INTELLIGENCE:
			return 2;
		default:
			return 3;
		}
	}

	/**
	 * Getters fall back to 0, 0.0, false or "" when the unit is missing or the field has no table
	 * entry; setters return false in those cases. Because && short-circuits, the third argument is
	 * converted only when both the unit and the setter exist.
	 */
	private void registerUnitFields() {
		add("BlzGetUnitIntegerField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			IntGet<CUnit> get = UNIT_INT_GET.get(field(args, 1));
			return IntegerJassValue.of(u != null && get != null ? get.get(this, u) : 0);
		});
		add("BlzSetUnitIntegerField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			IntSet<CUnit> set = UNIT_INT_SET.get(field(args, 1));
			return BooleanJassValue
					.of(u != null && set != null && set.set(this, u, args.get(2).visit(IntegerJassValueVisitor.getInstance())));
		});
		add("BlzGetUnitRealField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			RealGet<CUnit> get = UNIT_REAL_GET.get(field(args, 1));
			return RealJassValue.of(u != null && get != null ? get.get(this, u) : 0);
		});
		add("BlzSetUnitRealField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			RealSet<CUnit> set = UNIT_REAL_SET.get(field(args, 1));
			return BooleanJassValue.of(u != null && set != null
					&& set.set(this, u, args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue()));
		});
		add("BlzGetUnitBooleanField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			BoolGet<CUnit> get = UNIT_BOOL_GET.get(field(args, 1));
			return BooleanJassValue.of(u != null && get != null && get.get(this, u));
		});
		add("BlzSetUnitBooleanField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			BoolSet<CUnit> set = UNIT_BOOL_SET.get(field(args, 1));
			return BooleanJassValue.of(u != null && set != null
					&& set.set(this, u, args.get(2).visit(BooleanJassValueVisitor.getInstance())));
		});
		add("BlzGetUnitStringField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			StringGet<CUnit> get = UNIT_STRING_GET.get(field(args, 1));
			final String result = u != null && get != null ? get.get(this, u) : "";
			// A null from a getter lambda is turned into "" before a string value is built.
			return new StringJassValue(result != null ? result : "");
		});
		add("BlzSetUnitStringField", (args, globalScope, triggerScope) -> {
			CUnit u = unit(args);
			StringSet<CUnit> set = UNIT_STRING_SET.get(field(args, 1));
			return BooleanJassValue.of(u != null && set != null && set.set(this, u, mapString(args, 2)));
		});
	}

	/**
	 * Unlike the unit natives, the item argument is used as given, with no inGame check. The
	 * defaults and false results are the same as for units.
	 */
	private void registerItemFields() {
		add("BlzGetItemRealField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			RealGet<CItem> get = ITEM_REAL_GET.get(field(args, 1));
			return RealJassValue.of(i != null && get != null ? get.get(this, i) : 0);
		});
		add("BlzSetItemRealField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			RealSet<CItem> set = ITEM_REAL_SET.get(field(args, 1));
			return BooleanJassValue.of(i != null && set != null
					&& set.set(this, i, args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue()));
		});
		add("BlzGetItemBooleanField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			BoolGet<CItem> get = ITEM_BOOL_GET.get(field(args, 1));
			return BooleanJassValue.of(i != null && get != null && get.get(this, i));
		});
		add("BlzSetItemBooleanField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			BoolSet<CItem> set = ITEM_BOOL_SET.get(field(args, 1));
			return BooleanJassValue.of(i != null && set != null
					&& set.set(this, i, args.get(2).visit(BooleanJassValueVisitor.getInstance())));
		});
		add("BlzGetItemIntegerField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			IntGet<CItem> get = ITEM_INT_GET.get(field(args, 1));
			return IntegerJassValue.of(i != null && get != null ? get.get(this, i) : 0);
		});
		add("BlzSetItemIntegerField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			IntSet<CItem> set = ITEM_INT_SET.get(field(args, 1));
			return BooleanJassValue.of(i != null && set != null
					&& set.set(this, i, args.get(2).visit(IntegerJassValueVisitor.getInstance())));
		});
		add("BlzGetItemStringField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			StringGet<CItem> get = ITEM_STRING_GET.get(field(args, 1));
			// A null item or an unknown field yields "", and a null from the lambda is also
			// replaced by "" on the next line.
			final String result = i != null && get != null ? get.get(this, i) : "";
			return new StringJassValue(result != null ? result : "");
		});
		add("BlzSetItemStringField", (args, globalScope, triggerScope) -> {
			CItem i = object(args, 0);
			StringSet<CItem> set = ITEM_STRING_SET.get(field(args, 1));
			return BooleanJassValue.of(i != null && set != null && set.set(this, i, mapString(args, 2)));
		});
	}
}
