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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileBounce;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileLine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileSplash;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CAttackTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

import java.util.List;

/**
 * Typed getters and setters for unit weapon object-data fields -- the
 * BlzGetUnitWeapon*Field / BlzSetUnitWeapon*Field natives, implemented
 * directly against the in-memory {@link CUnitAttack}.
 *
 * Each object-data field key is mapped onto the matching weapon attribute,
 * which is read from or written to the unit's live attack.
 */
final class WeaponFieldNatives {
	private final JassProgram program;

	private WeaponFieldNatives(final JassProgram program) {
		this.program = program;
	}

	private void add(final String name, final JassFunction function) {
		this.program.getJassNativeManager().createNative(name, function);
	}

	private static int attackTypeIndex(final CAttackType attackType) {
		// The position in VALUES is the integer handed to scripts. writeInteger indexes the same
		// array, so a value read here can be written back unchanged.
		for (int i = 0; i < CAttackTypeJass.VALUES.length; i++) {
			if (CAttackTypeJass.VALUES[i] == attackType) {
				return i;
			}
		}
		// An attack type not found in VALUES reads as 0, the same as the first entry.
		return 0;
	}

	private static String fieldId(final List<JassValue> arguments, final int index) {
		final Object rawKey = object(arguments, index);
		// A key that is null or not a converted constant becomes "", which matches no case, so
		// every read falls to its default and every write returns false.
		if (!(rawKey instanceof ConvertedConstant)) {
			return "";
		}
		final int fourCC = ((ConvertedConstant) rawKey).getValue();
		// The leading "" forces string concatenation; without it the first two chars would be
		// added as ints. The key is unpacked high byte first, so 0x75613174 gives "ua1t".
		return "" + (char) ((fourCC >> 24) & 0xFF) + (char) ((fourCC >> 16) & 0xFF) + (char) ((fourCC >> 8) & 0xFF)
				+ (char) (fourCC & 0xFF);
	}

	/** The argument at the given index as a handle object, or null if the argument is null. */
	private static <T> T object(final List<JassValue> arguments, final int index) {
		final JassValue value = arguments.get(index);
		if (value == null) {
			return null;
		}
		// The result is cast to the caller's declared type. A handle of another type fails with
		// ClassCastException at that assignment, not here.
		return value.visit(ObjectJassValueVisitor.getInstance());
	}

	/** Reads a boolean object-data field off the weapon, or null if not a boolean field. */
	private Boolean readBoolean(final CUnitAttack attack, final String field) {
		switch (field) {
		case "umh1": // Weapon - Homing Enabled
		case "umh2":
			// The attack must be a missile; any other weapon reports "not a boolean field" and
			// reads false.
			return (attack instanceof CUnitAttackMissile) ? ((CUnitAttackMissile) attack).isProjectileHomingEnabled()
					: null;
		case "uwu1": // Weapon - Show UI
		case "uwu2":
			return attack.isShowUI();
		default:
			return null;
		}
	}

	/** Reads an integer object-data field off the weapon, or null if not an integer field. */
	private Integer readInteger(final CUnitAttack attack, final String field) {
		switch (field) {
		case "ua1t": // Weapon - Attack Type
		case "ua2t":
			return attackTypeIndex(attack.getAttackType());
		case "ua1d": // Weapon - Damage Number of Dice
		case "ua2d":
			return attack.getDamageDice();
		case "ua1s": // Weapon - Damage Sides per Die
		case "ua2s":
			return attack.getDamageSidesPerDie();
		case "ua1b": // Weapon - Damage Base
		case "ua2b":
			return attack.getDamageBase() + attack.getPrimaryAttributePermanentDamageBonus();
		case "ucs1": // Weapon - Attack Sound Type
		case "ucs2":
			return weaponSoundIndex(attack.getWeaponSound());
		case "utc1": // Weapon - Maximum Number of Targets
		case "utc2":
			// Only bouncing missiles carry a target count. Other weapons fall back to 0.
			return (attack instanceof CUnitAttackMissileBounce)
					? ((CUnitAttackMissileBounce) attack).getMaximumNumberOfTargets() : null;
		case "ua1p": // Area-Of-Effect Targets
		case "ua2p":
			// The value reported is the number of entries in the area-of-effect target list.
			return (attack instanceof CUnitAttackMissileSplash)
					? ((CUnitAttackMissileSplash) attack).getAreaOfEffectTargets().size() : null;
		default:
			return null;
		}
	}

	/** Reads a real object-data field off the weapon, or null if not a real field. */
	private Float readReal(final CUnitAttack attack, final String field) {
		switch (field) {
		case "ua1c": // Weapon - Attack Cooldown Time
		case "ua2c":
			return attack.getCooldownTimeBase();
		case "ua1r": // Weapon - Attack Range
		case "ua2r":
			// Range is stored as an int, so a read always yields a whole number, such as 600.0.
			return (float) attack.getRange();
		case "udp1": // Weapon - Damage point
		case "udp2":
			return attack.getAnimationDamagePoint();
		case "ubs1": // Weapon - Animation Backswing Point
		case "ubs2":
			return attack.getAnimationBackswingPoint();
		case "ua1f": // Area-Of-Effect Full Damage
		case "ua2f":
			return (attack instanceof CUnitAttackMissileSplash)
					? (float) ((CUnitAttackMissileSplash) attack).getAreaOfEffectFullDamage() : null;
		case "ua1h": // Area-Of-Effect Medium Damage
		case "ua2h":
			return (attack instanceof CUnitAttackMissileSplash)
					? (float) ((CUnitAttackMissileSplash) attack).getAreaOfEffectMediumDamage() : null;
		case "ua1q": // Area-Of-Effect Small Damage
		case "ua2q":
			return (attack instanceof CUnitAttackMissileSplash)
					? (float) ((CUnitAttackMissileSplash) attack).getAreaOfEffectSmallDamage() : null;
		case "uhd1": // Area-Of-Effect Medium Damage Factor
		case "uhd2":
			return (attack instanceof CUnitAttackMissileSplash)
					? ((CUnitAttackMissileSplash) attack).getDamageFactorMedium() : null;
		case "uqd1": // Area-Of-Effect Small Damage Factor
		case "uqd2":
			return (attack instanceof CUnitAttackMissileSplash)
					? ((CUnitAttackMissileSplash) attack).getDamageFactorSmall() : null;
		case "ua1z": // Missile Speed
		case "ua2z":
			return (attack instanceof CUnitAttackMissile) ? (float) ((CUnitAttackMissile) attack).getProjectileSpeed()
					: null;
		case "uma1": // Missile Arc
		case "uma2":
			return (attack instanceof CUnitAttackMissile) ? ((CUnitAttackMissile) attack).getProjectileArc() : null;
		case "udl1": // Missile Bounce Damage Loss Factor
		case "udl2":
			return (attack instanceof CUnitAttackMissileBounce)
					? ((CUnitAttackMissileBounce) attack).getDamageLossFactor() : null;
		case "usd1": // Missile Spill Distance
		case "usd2":
			return (attack instanceof CUnitAttackMissileLine)
					? ((CUnitAttackMissileLine) attack).getDamageSpillDistance() : null;
		case "usr1": // Missile Spill Radius
		case "usr2":
			return (attack instanceof CUnitAttackMissileLine)
					? ((CUnitAttackMissileLine) attack).getDamageSpillRadius() : null;
		default:
			return null;
		}
	}

	/** Reads a string object-data field off the weapon, or null if not a string field. */
	private String readString(final CUnitAttack attack, final String field) {
		switch (field) {
		case "ua1m": // Projectile Art
		case "ua2m":
			// Missile attacks are checked before instant attacks. Any other attack kind has no art
			// and reads as "".
			if (attack instanceof CUnitAttackMissile) {
				return ((CUnitAttackMissile) attack).getProjectileArt();
			}
			if (attack instanceof CUnitAttackInstant) {
				return ((CUnitAttackInstant) attack).getProjectileArt();
			}
			return null;
		default:
			return null;
		}
	}

	public static void register(final JassProgram program, final War3MapViewer viewer) {
		// The instance only carries the program, so it can register natives. Each native looks
		// everything else up from its own arguments.
		final WeaponFieldNatives natives = new WeaponFieldNatives(program);
		natives.registerAll();
	}

	private void registerAll() {
		// BlzGetUnitWeaponIntegerField(whichUnit, whichField, index) -> integer
		add("BlzGetUnitWeaponIntegerField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			// The weapon is chosen only by the 0-based index argument. The "1"/"2" in a field key
			// does not select a weapon, so "ua1d" and "ua2d" act the same on whichever weapon the
			// index picks.
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			final Integer value = (attack == null) ? null : readInteger(attack, fieldId(arguments, 1));
			// A null unit, a bad index, an unknown key or a field the weapon's class lacks all
			// return 0. Callers cannot tell these from a stored 0.
			return IntegerJassValue.of((value != null) ? value : 0);
		});
		// BlzSetUnitWeaponIntegerField(whichUnit, whichField, index, value) -> boolean
		add("BlzSetUnitWeaponIntegerField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			boolean ok = false;
			if (attack != null) {
				ok = writeInteger(attack, fieldId(arguments, 1),
						arguments.get(3).visit(IntegerJassValueVisitor.getInstance()));
			}
			// Listeners are told only after a write that was accepted. The unit cannot be null
			// here, because a non-null attack implies a non-null unit.
			if (ok) {
				unit.notifyAttacksChanged();
			}
			return BooleanJassValue.of(ok);
		});
		// BlzGetUnitWeaponRealField(whichUnit, whichField, index) -> real
		add("BlzGetUnitWeaponRealField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			final Float value = (attack == null) ? null : readReal(attack, fieldId(arguments, 1));
			// Any miss returns 0.0, the same as a stored zero.
			return RealJassValue.of((value != null) ? value : 0.0);
		});
		// BlzSetUnitWeaponRealField(whichUnit, whichField, index, value) -> boolean
		add("BlzSetUnitWeaponRealField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			boolean ok = false;
			if (attack != null) {
				ok = writeReal(attack, fieldId(arguments, 1),
						arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue());
			}
			if (ok) {
				unit.notifyAttacksChanged();
			}
			return BooleanJassValue.of(ok);
		});
		// BlzGetUnitWeaponBooleanField(whichUnit, whichField, index) -> boolean
		add("BlzGetUnitWeaponBooleanField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			final Boolean value = (attack == null) ? null : readBoolean(attack, fieldId(arguments, 1));
			// Any miss returns false, so a miss cannot be told apart from a stored false.
			return BooleanJassValue.of((value != null) ? value : false);
		});
		// BlzSetUnitWeaponBooleanField(whichUnit, whichField, index, value) -> boolean
		add("BlzSetUnitWeaponBooleanField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			boolean ok = false;
			if (attack != null) {
				ok = writeBoolean(attack, fieldId(arguments, 1),
						arguments.get(3).visit(BooleanJassValueVisitor.getInstance()));
			}
			if (ok) {
				unit.notifyAttacksChanged();
			}
			return BooleanJassValue.of(ok);
		});
		// BlzGetUnitWeaponStringField(whichUnit, whichField, index) -> string
		add("BlzGetUnitWeaponStringField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			final String value = (attack == null) ? null : readString(attack, fieldId(arguments, 1));
			// Any miss, or a null art value, returns the empty string.
			return new StringJassValue((value != null) ? value : "");
		});
		// BlzSetUnitWeaponStringField(whichUnit, whichField, index, value) -> boolean
		add("BlzSetUnitWeaponStringField", (arguments, globals, localStore) -> {
			final CUnit unit = object(arguments, 0);
			final CUnitAttack attack = weapon(unit, arguments.get(2).visit(IntegerJassValueVisitor.getInstance()));
			boolean ok = false;
			if (attack != null) {
				ok = writeString(attack, fieldId(arguments, 1), arguments.get(3).visit(StringJassValueVisitor.getInstance()));
			}
			if (ok) {
				unit.notifyAttacksChanged();
			}
			return BooleanJassValue.of(ok);
		});
	}

	/** The weapon (0-based) off the unit, or null for a removed/invalid unit or bad index. */
	private static CUnitAttack weapon(final CUnit unit, final int index) {
		// A removed unit is treated like a missing one. Its attacks are neither read nor written.
		if ((unit == null) || unit.isRemovedFromGame() || (index < 0)) {
			return null;
		}
		final List<CUnitAttack> weapons = unit.getUnitSpecificAttacks();
		// The upper bound is checked against the unit's own attack list. For a two-weapon unit,
		// index 2 returns null instead of throwing.
		if ((weapons == null) || (index >= weapons.size())) {
			return null;
		}
		return weapons.get(index);
	}

	/** The CWeaponSoundTypeJass index for a weapon's sound key, 0 when unknown. */
	private static int weaponSoundIndex(final String weaponSound) {
		// The ordinal of CWeaponSoundTypeJass is the script-visible index. writeInteger uses
		// values()[value], so both directions share one ordering.
		for (final CWeaponSoundTypeJass type : CWeaponSoundTypeJass.values()) {
			if ((weaponSound != null) && weaponSound.equals(type.getSoundKey())) {
				return type.ordinal();
			}
		}
		// A null or unmatched sound key reads as 0, the same as the first sound type.
		return 0;
	}

	/** Writes a boolean object-data field onto the weapon; returns true if recognized. */
	private boolean writeBoolean(final CUnitAttack attack, final String field, final boolean value) {
		switch (field) {
		case "umh1": // homing enabled
		case "umh2":
			// The attack must be a missile, or the write is refused and no notification is sent.
			if (!(attack instanceof CUnitAttackMissile)) {
				return false;
			}
			((CUnitAttackMissile) attack).setProjectileHomingEnabled(value);
			return true;
		case "uwu1": // show UI
		case "uwu2":
			attack.setShowUI(value);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Writes an integer object-data field onto the weapon. Returns whether the
	 * field was a recognized integer field.
	 */
	private boolean writeInteger(final CUnitAttack attack, final String field, final int value) {
		switch (field) {
		case "ua1t": // attack type
		case "ua2t":
			// An out-of-range index is rejected rather than throwing
			// ArrayIndexOutOfBoundsException. The attack type is left unchanged.
			if ((value < 0) || (value >= CAttackTypeJass.VALUES.length)) {
				return false;
			}
			attack.setAttackType(CAttackTypeJass.VALUES[value]);
			return true;
		case "ucs1": // weapon sound
		case "ucs2":
			final CWeaponSoundTypeJass[] sounds = CWeaponSoundTypeJass.values();
			// Range is checked against values().length, so an index from weaponSoundIndex always
			// passes.
			if ((value < 0) || (value >= sounds.length)) {
				return false;
			}
			attack.setWeaponSound(sounds[value].getSoundKey());
			return true;
		case "ua1d": // damage number of dice
		case "ua2d":
			attack.setDamageDice(value);
			return true;
		case "ua1s": // damage sides per die
		case "ua2s":
			attack.setDamageSidesPerDie(value);
			return true;
		case "ua1b": // damage base; the primary attribute's permanent damage bonus
		case "ua2b": // is subtracted out of the written value
			// With a primary-attribute bonus of 5, writing 20 stores 15 as the base.
			attack.setDamageBase(value - attack.getPrimaryAttributePermanentDamageBonus());
			return true;
		case "utc1": // maximum number of targets (bounce)
		case "utc2":
			// Only a bouncing missile accepts a target count.
			if (!(attack instanceof CUnitAttackMissileBounce)) {
				return false;
			}
			((CUnitAttackMissileBounce) attack).setMaximumNumberOfTargets(value);
			return true;
		default:
			return false;
		}
	}

	/** Writes a real object-data field onto the weapon; returns true if recognized. */
	private boolean writeReal(final CUnitAttack attack, final String field, final float value) {
		switch (field) {
		case "ua1c": // cooldown
		case "ua2c":
			attack.setCooldownTime(value);
			return true;
		case "ua1r": // range
		case "ua2r":
			// The float is truncated toward zero, not rounded. 250.9 becomes 250, and -0.5 becomes
			// 0.
			attack.setRange((int) value);
			return true;
		case "udp1": // damage point
		case "udp2":
			attack.setAnimationDamagePoint(value);
			return true;
		case "ubs1": // animation backswing point
		case "ubs2":
			attack.setAnimationBackswingPoint(value);
			return true;
		case "ua1f": // area of effect full damage
		case "ua2f":
			if (!(attack instanceof CUnitAttackMissileSplash)) {
				return false;
			}
			((CUnitAttackMissileSplash) attack).setAreaOfEffectFullDamage((int) value);
			return true;
		case "ua1h":
		case "ua2h":
			if (!(attack instanceof CUnitAttackMissileSplash)) {
				return false;
			}
			((CUnitAttackMissileSplash) attack).setAreaOfEffectMediumDamage((int) value);
			return true;
		case "ua1q":
		case "ua2q":
			if (!(attack instanceof CUnitAttackMissileSplash)) {
				return false;
			}
			((CUnitAttackMissileSplash) attack).setAreaOfEffectSmallDamage((int) value);
			return true;
		case "uhd1": // area-of-effect medium-damage factor
		case "uhd2":
			if (!(attack instanceof CUnitAttackMissileSplash)) {
				return false;
			}
			((CUnitAttackMissileSplash) attack).setDamageFactorMedium(value);
			return true;
		case "uqd1": // area-of-effect small-damage factor
		case "uqd2":
			if (!(attack instanceof CUnitAttackMissileSplash)) {
				return false;
			}
			((CUnitAttackMissileSplash) attack).setDamageFactorSmall(value);
			return true;
		case "ua1z": // missile speed
		case "ua2z":
			if (!(attack instanceof CUnitAttackMissile)) {
				return false;
			}
			((CUnitAttackMissile) attack).setProjectileSpeed((int) value);
			return true;
		case "uma1": // missile arc
		case "uma2":
			if (!(attack instanceof CUnitAttackMissile)) {
				return false;
			}
			((CUnitAttackMissile) attack).setProjectileArc(value);
			return true;
		case "udl1": // missile bounce damage loss factor
		case "udl2":
			if (!(attack instanceof CUnitAttackMissileBounce)) {
				return false;
			}
			((CUnitAttackMissileBounce) attack).setDamageLossFactor(value);
			return true;
		case "usd1": // missile spill distance
		case "usd2":
			if (!(attack instanceof CUnitAttackMissileLine)) {
				return false;
			}
			((CUnitAttackMissileLine) attack).setDamageSpillDistance(value);
			return true;
		case "usr1": // missile spill radius
		case "usr2":
			if (!(attack instanceof CUnitAttackMissileLine)) {
				return false;
			}
			((CUnitAttackMissileLine) attack).setDamageSpillRadius(value);
			return true;
		default:
			return false;
		}
	}

	/** Writes a string object-data field onto the weapon; returns true if recognized. */
	private boolean writeString(final CUnitAttack attack, final String field, final String value) {
		switch (field) {
		case "ua1m": // projectile art
		case "ua2m":
			// Writing to missile and instant attacks follows the same order as readString. Other
			// kinds refuse the write.
			if (attack instanceof CUnitAttackMissile) {
				((CUnitAttackMissile) attack).setProjectileArt(value);
				return true;
			}
			if (attack instanceof CUnitAttackInstant) {
				((CUnitAttackInstant) attack).setProjectileArt(value);
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
