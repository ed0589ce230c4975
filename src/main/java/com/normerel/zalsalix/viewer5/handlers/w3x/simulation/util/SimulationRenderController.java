/*
 * The simulation holds one controller and calls it as its state changes. Methods that return a
 * SimulationRenderComponent or one of its subtypes give back a handle that the simulation keeps
 * and removes when the effect should end. The void spawn and change methods are one-off
 * notifications with no handle to undo them. The create methods for units, items and destructables
 * return the simulation's own object.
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

/**
 * What the simulation asks of whoever shows it: units, items and destructables to create with their
 * presentation, and the effects, sounds, lightnings and splats that its abilities make.
 */
public interface SimulationRenderController {
	void adjustTerrain(float x, float y, float radius);

	void adjustTerrain(int[] rawCodeDataTileValue, float[] dataTileValue);

	void changeUnitColor(CUnit unit, int playerIndex);

	void changeUnitPlayerColor(CUnit unit, int oldIndex, int currentIndex);

	void changeUnitScale(CUnit unit, float scale, boolean multiply);

	/**
	 * Three forms: with alpha, without alpha, or as a libGDX Color.
	 */
	void changeUnitVertexColor(CUnit unit, float red, float green, float blue, float alpha);

	void changeUnitVertexColor(CUnit unit, float red, float green, float blue);

	void changeUnitVertexColor(CUnit unit, Color color);

	/**
	 * The second form adds a duration as a boxed Float; the returned lightning can be checked with
	 * isRemoved and recoloured.
	 */
	SimulationRenderComponentLightning createAbilityLightning(CSimulation game, War3ID abilityId, CUnit source,
			CUnit target, int variantIndex);

	SimulationRenderComponentLightning createAbilityLightning(CSimulation game, War3ID abilityId, CUnit source,
			CUnit target, int variantIndex, Float duration);

	CDestructable createDestructable(War3ID typeId, float x, float y, float face, float scale, int variation);

	/**
	 * The Z form takes a height and a maximum scale, where the first form takes a scale.
	 */
	CDestructable createDestructableZ(War3ID typeId, float x, float y, float z, float face, float maxScale,
			int variation);

	void createInstantAttackEffect(CSimulation game, CUnit source, CUnitAttackInstant instant, CWidget target);

	CItem createItem(CSimulation simulation, War3ID itemId, float x, float y);

	/**
	 * Picks the lightning by the string val rather than by ability, with the same two forms as
	 * createAbilityLightning.
	 */
	SimulationRenderComponentLightning createLightning(CSimulation game, String val, CUnit source, CUnit target);

	SimulationRenderComponentLightning createLightning(CSimulation game, String val, CUnit source, CUnit target,
			Float duration);

	/**
	 * Returns a model handle, so the caller removes the effect when it should end.
	 */
	SimulationRenderComponentModel createSpellEffectOverDestructable(CUnit caster, CDestructable target,
			War3ID customValue, float heightOffset);

	/**
	 * The splat stays until the returned handle is removed.
	 */
	SimulationRenderComponent createStaticUberSplat(float x, float y, War3ID customValue);

	TextTag createTextTag();

	CUnit createUnit(CSimulation simulation, War3ID typeId, int playerId, float x, float y, float face);

	void destroyTextTag(TextTag t);

	void heroDeathEvent(CUnit unit);

	void heroRevived(CUnit unit, boolean bonus);

	/**
	 * Returns the handle through which the caller ends the loop.
	 */
	SimulationRenderComponent loopAbilitySoundEffect(CUnit caster, War3ID abilityAlias);

	void removeDestructable(CDestructable whichDestructable);

	void removeItem(CItem item);

	void removeUnit(CUnit unit);

	void setBlight(float x, float y, float radius, boolean blighted);

	void setBlightSquare(float x, float y, float radius, boolean blighted);

	void setTerrainDeformation(int left, int bottom, int right, int top, float[] offsets);

	void setTerrainTypes(int[] ids);

	void setUnitTeamColor(CUnit unit, int playerId);

	SimulationRenderComponent spawnAbilitySoundEffect(CUnit unit, War3ID abilityId);

	/**
	 * Both forms return a handle; the point form also takes looped.
	 */
	SimulationRenderComponent spawnAbilitySoundEffect(float x, float y, War3ID abilityId, boolean looped);

	/**
	 * The sound is chosen by the damage type and armor type names given.
	 */
	void spawnDamageSound(CWidget whichWidget, String damageType, String armorType);

	void spawnDeathExplodeEffect(CUnit unit, War3ID deathType);

	void spawnEffectOnUnit(CUnit unit, String path);

	void spawnGainLevelEffect(CUnit unit);

	/**
	 * Persistent effects return a model handle to remove later, while the temporary ones further
	 * down return nothing and need no removal.
	 */
	SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(CUnit unit, War3ID alias, CEffectType effectType);

	SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(CUnit unit, War3ID alias,
			CEffectType effectType, int variant);

	/**
	 * Art for a projectile made from an attack's settings; the other form takes the ability id
	 * instead.
	 */
	void spawnProjectileArt(CProjectile projectile, CUnit source, CUnitAttackSettings attackSettings,
			int modelOriginType);

	void spawnProjectileArt(CProjectile projectile, CUnit source, War3ID abilityId);

	/**
	 * Returns a handle like the persistent unit effect, while spawnTemporarySpellEffectOnPoint
	 * returns none.
	 */
	SimulationRenderComponentModel spawnSpellEffectOnPoint(float x, float y, float z, War3ID alias,
			CEffectType effectType, int variant);

	void spawnTemporarySpellEffectOnPoint(float x, float y, float z, War3ID alias, CEffectType effectType,
			int variation);

	void spawnTemporarySpellEffectOnUnit(CUnit unit, War3ID alias, CEffectType effectType);

	TextTag spawnTextTag(CUnit unit, TextTagConfigType type, String text);

	/**
	 * The two forms take either a text or an int amount.
	 */
	TextTag spawnTextTag(CUnit unit, TextTagConfigType type, int amount);

	void spawnUIUnitDropItemSound(CUnit unit, CItem item);

	void spawnUIUnitGetItemSound(CUnit unit, CItem item);

	void spawnUnitConstructionFinishSound(CUnit unit);

	void spawnUnitConstructionSound(CUnit builder, CUnit target);

	void spawnUnitReadySound(CUnit unit);

	void spawnUnitUpgradeFinishSound(CUnit unit);

	void stopAbilitySoundEffect(CUnit unit, War3ID abilityId);

	/**
	 * Paired with unitUpgradingEvent below, for an upgrade that the unit cancels.
	 */
	void unitCancelUpgradingEvent(CUnit what, War3ID upgradeTypeId);

	void unitPreferredSelectionReplacement(CUnit unit, CUnit target);

	void unitRepositioned(CUnit unit);

	void unitUpdatedType(CUnit unit, War3ID typeId, boolean playSound);

	void unitUpgradingEvent(CUnit what, War3ID upgradeTypeId);

	void updateItemModel(CItem item);
}
