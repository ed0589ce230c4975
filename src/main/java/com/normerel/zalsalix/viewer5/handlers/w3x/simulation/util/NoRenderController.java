/*
 * Wraps another render controller and decides, call by call, whether the call reaches it. Calls
 * that only produce sights or sounds (projectile art, lightning, splats, attack and spell effects,
 * sounds, spawned text tags) are forwarded only while the presenting flag is set. Otherwise they
 * do nothing, or they return a shared DO_NOTHING component, or null for text tags. Calls that
 * create, remove or change units, items, destructables, terrain, blight, colors or scale, and hero
 * and upgrade events, are forwarded on every call, so the delegate receives each such change
 * whether or not anything is presented. The flag starts false, so nothing is presented until
 * setPresenting(true) is called.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.TextTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;

public class NoRenderController implements SimulationRenderController {
	/**
	 * Delegate that receives every forwarded call; it is stored without a null check, so a null
	 * delegate fails with a NullPointerException on the first call that reaches it.
	 */
	private final SimulationRenderController world;
	/**
	 * Gate for the presentation-only calls; as an unset boolean field it starts false.
	 */
	private boolean presenting;

	public NoRenderController(final SimulationRenderController world) {
		this.world = world;
	}

	/**
	 * Only later calls see the new value: effects, sounds and lightning already spawned through
	 * the delegate are neither removed nor replayed when the flag changes.
	 */
	public void setPresenting(final boolean presenting) {
		this.presenting = presenting;
	}

	@Override
	public void spawnProjectileArt(final CProjectile projectile, final CUnit source,
			final CUnitAttackSettings attackSettings, final int bounceIndex) {
		// When not presenting, the art is skipped and the method returns nothing, so the caller
		// cannot tell whether art was spawned.
		if (this.presenting) {
			this.world.spawnProjectileArt(projectile, source, attackSettings, bounceIndex);
		}
	}

	@Override
	public void spawnProjectileArt(final CProjectile projectile, final CUnit source, final War3ID alias) {
		if (this.presenting) {
			this.world.spawnProjectileArt(projectile, source, alias);
		}
	}

	@Override
	public SimulationRenderComponentLightning createLightning(final CSimulation simulation, final String lightningName,
			final CUnit source, final CUnit target) {
		if (this.presenting) {
			return this.world.createLightning(simulation, lightningName, source, target);
		}
		// Returns the interface's DO_NOTHING constant instead of delegating, so the caller still
		// receives a component object while nothing is drawn.
		return SimulationRenderComponentLightning.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentLightning createLightning(final CSimulation simulation, final String lightningName,
			final CUnit source, final CUnit target, final Float duration) {
		// The duration is a boxed Float and is passed through unchanged, null included.
		if (this.presenting) {
			return this.world.createLightning(simulation, lightningName, source, target, duration);
		}
		return SimulationRenderComponentLightning.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentLightning createAbilityLightning(final CSimulation simulation, final War3ID alias,
			final CUnit source, final CUnit target, final int abilityHandleId) {
		if (this.presenting) {
			return this.world.createAbilityLightning(simulation, alias, source, target, abilityHandleId);
		}
		return SimulationRenderComponentLightning.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentLightning createAbilityLightning(final CSimulation simulation, final War3ID alias,
			final CUnit source, final CUnit target, final int abilityHandleId, final Float duration) {
		if (this.presenting) {
			return this.world.createAbilityLightning(simulation, alias, source, target, abilityHandleId, duration);
		}
		return SimulationRenderComponentLightning.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponent createStaticUberSplat(final float x, final float y, final War3ID name) {
		if (this.presenting) {
			return this.world.createStaticUberSplat(x, y, name);
		}
		// Same pattern for splats: SimulationRenderComponent.DO_NOTHING is returned while not
		// presenting.
		return SimulationRenderComponent.DO_NOTHING;
	}

	@Override
	public CUnit createUnit(final CSimulation simulation, final War3ID typeId, final int playerIndex, final float x,
			final float y, final float facing) {
		// Unit creation is never gated because it returns the CUnit the simulation goes on to use,
		// which this wrapper cannot produce itself.
		return this.world.createUnit(simulation, typeId, playerIndex, x, y, facing);
	}

	@Override
	public CItem createItem(final CSimulation simulation, final War3ID typeId, final float x, final float y) {
		return this.world.createItem(simulation, typeId, x, y);
	}

	@Override
	public void updateItemModel(final CItem item) {
		// Forwarded even while not presenting, like the other unit, item and destructable state
		// calls below.
		this.world.updateItemModel(item);
	}

	@Override
	public CDestructable createDestructable(final War3ID typeId, final float x, final float y, final float faceRadians,
			final float scale, final int variation) {
		return this.world.createDestructable(typeId, x, y, faceRadians, scale, variation);
	}

	@Override
	public CDestructable createDestructableZ(final War3ID typeId, final float x, final float y, final float z,
			final float faceRadians, final float scale, final int variation) {
		return this.world.createDestructableZ(typeId, x, y, z, faceRadians, scale, variation);
	}

	@Override
	public void createInstantAttackEffect(final CSimulation cSimulation, final CUnit source,
			final CUnitAttackInstant attack, final CWidget target) {
		// Gated like the other effects; with presenting false the call ends here without touching
		// the delegate.
		if (this.presenting) {
			this.world.createInstantAttackEffect(cSimulation, source, attack, target);
		}
	}

	@Override
	public void spawnDamageSound(final CWidget damagedDestructable, final String weaponSound, final String damageType) {
		// The sound calls below follow the same rule: with presenting false they return without
		// reaching the delegate.
		if (this.presenting) {
			this.world.spawnDamageSound(damagedDestructable, weaponSound, damageType);
		}
	}

	@Override
	public void spawnUnitConstructionSound(final CUnit constructingUnit, final CUnit constructedStructure) {
		if (this.presenting) {
			this.world.spawnUnitConstructionSound(constructingUnit, constructedStructure);
		}
	}

	@Override
	public void removeUnit(final CUnit unit) {
		// Removals are forwarded regardless of the flag, so the delegate also hears about units it
		// was given through createUnit while nothing was presented.
		this.world.removeUnit(unit);
	}

	@Override
	public void removeItem(final CItem item) {
		this.world.removeItem(item);
	}

	@Override
	public void removeDestructable(final CDestructable dest) {
		this.world.removeDestructable(dest);
	}

	@Override
	public void spawnUnitConstructionFinishSound(final CUnit constructedStructure) {
		if (this.presenting) {
			this.world.spawnUnitConstructionFinishSound(constructedStructure);
		}
	}

	@Override
	public void spawnUnitUpgradeFinishSound(final CUnit constructedStructure) {
		if (this.presenting) {
			this.world.spawnUnitUpgradeFinishSound(constructedStructure);
		}
	}

	@Override
	public void spawnDeathExplodeEffect(final CUnit cUnit, final War3ID explodesOnDeathBuffId) {
		if (this.presenting) {
			this.world.spawnDeathExplodeEffect(cUnit, explodesOnDeathBuffId);
		}
	}

	@Override
	public void spawnGainLevelEffect(final CUnit cUnit) {
		if (this.presenting) {
			this.world.spawnGainLevelEffect(cUnit);
		}
	}

	@Override
	public void spawnUnitReadySound(final CUnit trainedUnit) {
		if (this.presenting) {
			this.world.spawnUnitReadySound(trainedUnit);
		}
	}

	@Override
	public void unitRepositioned(final CUnit cUnit) {
		// Position changes reach the delegate even while nothing is presented.
		this.world.unitRepositioned(cUnit);
	}

	@Override
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType configType, final int displayAmount) {
		if (this.presenting) {
			return this.world.spawnTextTag(unit, configType, displayAmount);
		}
		// Unlike the component methods, a suppressed text tag comes back as null, so callers of
		// either spawnTextTag overload must handle a null result.
		return null;
	}

	@Override
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType configType, final String message) {
		if (this.presenting) {
			return this.world.spawnTextTag(unit, configType, message);
		}
		return null;
	}

	@Override
	public TextTag createTextTag() {
		// Creating a blank text tag is not gated, so this returns the delegate's tag even at times
		// when spawnTextTag returns null.
		return this.world.createTextTag();
	}

	@Override
	public void destroyTextTag(final TextTag textTag) {
		// Destroy is also ungated, so a tag from createTextTag can be destroyed whatever the flag
		// is at that moment.
		this.world.destroyTextTag(textTag);
	}

	@Override
	public void spawnEffectOnUnit(final CUnit unit, final String effectPath) {
		if (this.presenting) {
			this.world.spawnEffectOnUnit(unit, effectPath);
		}
	}

	@Override
	public void spawnTemporarySpellEffectOnUnit(final CUnit unit, final War3ID abilityId,
			final CEffectType targetType) {
		if (this.presenting) {
			this.world.spawnTemporarySpellEffectOnUnit(unit, abilityId, targetType);
		}
	}

	@Override
	public SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(final CUnit unit, final War3ID abilityId,
			final CEffectType targetType) {
		if (this.presenting) {
			return this.world.spawnPersistentSpellEffectOnUnit(unit, abilityId, targetType);
		}
		// The model DO_NOTHING accepts remove and setHeight and ignores both, so callers can
		// adjust or remove the result without checking the flag.
		return SimulationRenderComponentModel.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(final CUnit unit, final War3ID abilityId,
			final CEffectType attachPoint, final int index) {
		if (this.presenting) {
			return this.world.spawnPersistentSpellEffectOnUnit(unit, abilityId, attachPoint, index);
		}
		return SimulationRenderComponentModel.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentModel spawnSpellEffectOnPoint(final float x, final float y,
			final float pointZOffset, final War3ID abilityId, final CEffectType attachPoint, final int index) {
		if (this.presenting) {
			return this.world.spawnSpellEffectOnPoint(x, y, pointZOffset, abilityId, attachPoint, index);
		}
		return SimulationRenderComponentModel.DO_NOTHING;
	}

	@Override
	public void spawnTemporarySpellEffectOnPoint(final float x, final float y, final float pointZOffset,
			final War3ID abilityId, final CEffectType targetType, final int index) {
		if (this.presenting) {
			this.world.spawnTemporarySpellEffectOnPoint(x, y, pointZOffset, abilityId, targetType, index);
		}
	}

	@Override
	public void spawnUIUnitGetItemSound(final CUnit cUnit, final CItem item) {
		if (this.presenting) {
			this.world.spawnUIUnitGetItemSound(cUnit, item);
		}
	}

	@Override
	public void spawnUIUnitDropItemSound(final CUnit cUnit, final CItem item) {
		if (this.presenting) {
			this.world.spawnUIUnitDropItemSound(cUnit, item);
		}
	}

	@Override
	public SimulationRenderComponent spawnAbilitySoundEffect(final CUnit caster, final War3ID abilityId) {
		if (this.presenting) {
			return this.world.spawnAbilitySoundEffect(caster, abilityId);
		}
		return SimulationRenderComponent.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponent loopAbilitySoundEffect(final CUnit caster, final War3ID abilityId) {
		if (this.presenting) {
			return this.world.loopAbilitySoundEffect(caster, abilityId);
		}
		return SimulationRenderComponent.DO_NOTHING;
	}

	@Override
	public void stopAbilitySoundEffect(final CUnit caster, final War3ID abilityId) {
		if (this.presenting) {
			// Stopping is gated like starting: a loop begun while presenting is only stopped in
			// the delegate if presenting is still true when this is called.
			this.world.stopAbilitySoundEffect(caster, abilityId);
		}
	}

	@Override
	public SimulationRenderComponent spawnAbilitySoundEffect(final float x, final float y, final War3ID abilityId,
			final boolean killWhenDone) {
		if (this.presenting) {
			return this.world.spawnAbilitySoundEffect(x, y, abilityId, killWhenDone);
		}
		return SimulationRenderComponent.DO_NOTHING;
	}

	@Override
	public void unitPreferredSelectionReplacement(final CUnit unit, final CUnit newUnit) {
		// Selection replacement and the hero revive and death events below reach the delegate
		// whatever the flag; heroRevived also passes on whether its eye candy was skipped.
		this.world.unitPreferredSelectionReplacement(unit, newUnit);
	}

	@Override
	public void heroRevived(final CUnit trainedUnit, final boolean eyecandyWasSkipped) {
		this.world.heroRevived(trainedUnit, eyecandyWasSkipped);
	}

	@Override
	public void heroDeathEvent(final CUnit cUnit) {
		this.world.heroDeathEvent(cUnit);
	}

	@Override
	public SimulationRenderComponentModel createSpellEffectOverDestructable(final CUnit caster,
			final CDestructable target, final War3ID spellId, final float z) {
		if (this.presenting) {
			return this.world.createSpellEffectOverDestructable(caster, target, spellId, z);
		}
		// While not presenting, the caster, target and z go unused and the model DO_NOTHING is
		// returned.
		return SimulationRenderComponentModel.DO_NOTHING;
	}

	@Override
	public void unitUpgradingEvent(final CUnit unit, final War3ID upgradeIdType) {
		// Upgrade start and cancel events are forwarded unconditionally, in the order the caller
		// issues them.
		this.world.unitUpgradingEvent(unit, upgradeIdType);
	}

	@Override
	public void unitCancelUpgradingEvent(final CUnit unit, final War3ID upgradeIdType) {
		this.world.unitCancelUpgradingEvent(unit, upgradeIdType);
	}

	@Override
	public void setBlight(final float x, final float y, final float radius, final boolean setBlight) {
		// Blight changes from both setBlight and setBlightSquare are forwarded with their
		// arguments unchanged, whatever the presenting flag.
		this.world.setBlight(x, y, radius, setBlight);
	}

	@Override
	public void setBlightSquare(final float x, final float y, final float radius, final boolean setBlight) {
		this.world.setBlightSquare(x, y, radius, setBlight);
	}

	@Override
	public void unitUpdatedType(final CUnit unit, final War3ID typeId, final boolean extended) {
		this.world.unitUpdatedType(unit, typeId, extended);
	}

	@Override
	public void changeUnitColor(final CUnit unit, final int playerIndex) {
		// Player color, team color and all three changeUnitVertexColor overloads are forwarded
		// ungated.
		this.world.changeUnitColor(unit, playerIndex);
	}

	@Override
	public void changeUnitPlayerColor(final CUnit unit, final int fromPlayer, final int toPlayer) {
		this.world.changeUnitPlayerColor(unit, fromPlayer, toPlayer);
	}

	@Override
	public void setUnitTeamColor(final CUnit unit, final int toTeamColor) {
		this.world.setUnitTeamColor(unit, toTeamColor);
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final Color color) {
		this.world.changeUnitVertexColor(unit, color);
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final float r, final float g, final float b) {
		this.world.changeUnitVertexColor(unit, r, g, b);
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final float r, final float g, final float b, final float a) {
		this.world.changeUnitVertexColor(unit, r, g, b, a);
	}

	@Override
	public void adjustTerrain(final float x, final float y, final float radius) {
		// Terrain height edits, type changes and deformations are forwarded unconditionally; the
		// arrays are handed on as the same objects, not copied.
		this.world.adjustTerrain(x, y, radius);
	}

	@Override
	public void adjustTerrain(final int[] rect, final float[] heightMap) {
		this.world.adjustTerrain(rect, heightMap);
	}

	@Override
	public void setTerrainTypes(final int[] rect) {
		this.world.setTerrainTypes(rect);
	}

	@Override
	public void setTerrainDeformation(final int x, final int y, final int width, final int height,
			final float[] heights) {
		this.world.setTerrainDeformation(x, y, width, height, heights);
	}

	@Override
	public void changeUnitScale(final CUnit unit, final float currentScale, final boolean immediate) {
		// Scale changes are forwarded whether or not immediate or presenting is set.
		this.world.changeUnitScale(unit, currentScale, immediate);
	}
}
