/*
 * Bridges simulation events to the map viewer's rendering and audio. For each event, a handler
 * looks up the affected unit's, item's or destructable's render peer in the viewer's maps and then
 * creates, moves, recolors or removes models, shadows, splats, lightning, text tags and sounds.
 * Most handlers return early, or return a do-nothing component, when a peer, UI entry, model or
 * sound is missing. Spawned effects and sounds come back as SimulationRenderComponent objects so
 * the simulation can remove them later. Looping ability sounds are recorded per caster and ability
 * in casterLoops, so they can be stopped individually, per ability, when their unit is removed, or
 * all at once through releaseSounds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.Model;
import com.normerel.zalsalix.viewer5.SoundLoops;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.SpellEffectModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.BuffUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.EffectAttachmentUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.EffectAttachmentUIMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.TextTagConfigType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class War3MapRenderController implements SimulationRenderController {
	private final War3MapViewer viewer;
	/**
	 * Registry of looping sounds started on behalf of a caster. Each entry holds the caster,
	 * ability alias, sound label and play id, and it is what lets removeUnit,
	 * stopAbilitySoundEffect and releaseSounds stop loops that the simulation never removed
	 * itself.
	 */
	private final CasterSoundLoops<War3ID> casterLoops = new CasterSoundLoops<>();
	/**
	 * Size threshold that triggers pruning of casterLoops. After each prune it is reset to twice
	 * the surviving count, but never below CASTER_LOOPS_PRUNE_FROM, so pruning stays infrequent as
	 * the registry grows.
	 */
	private int casterLoopsPruneAt = 64;
	private static final int CASTER_LOOPS_PRUNE_FROM = 64;

	/**
	 * Records a started loop, then prunes the registry with SoundLoops.isLive applied to each play
	 * id once the size passes the threshold. For example, if 65 entries trigger a prune and 40
	 * survive, the next prune waits until 81 entries, because the threshold becomes max(64, 80) =
	 * 80. If only 20 survive, the threshold stays at 64.
	 */
	private void addCasterLoop(final CUnit caster, final War3ID abilityAlias, final String soundKey,
			final long shellId) {
		this.casterLoops.add(caster, abilityAlias, soundKey, shellId);
		if (this.casterLoops.size() > this.casterLoopsPruneAt) {
			this.casterLoops.prune(id -> SoundLoops.isLive(id));
			// The left shift doubles the surviving size.
			this.casterLoopsPruneAt = Math.max(CASTER_LOOPS_PRUNE_FROM, this.casterLoops.size() << 1);
		}
	}

	/**
	 * A label with no registered sound counts as not looping. Callers then fall back to the
	 * audibility test instead.
	 */
	private boolean isLoopingSound(final String soundLabel) {
		final UnitSound sound = this.viewer.uiSounds.getSound(soundLabel);
		return sound != null && sound.isLooping();
	}

	/**
	 * Stops only each loop's own play id, looked up by the label stored with it. Entries whose
	 * label no longer resolves to a sound are skipped.
	 */
	private void stopCasterLoops(final List<CasterSoundLoops.Loop> loops) {
		for (final CasterSoundLoops.Loop loop : loops) {
			final UnitSound loopSound = this.viewer.uiSounds.getSound(loop.sound);
			if (loopSound != null) {
				loopSound.stop(loop.id);
			}
		}
	}

	/**
	 * Cache of combat sounds keyed by damage type concatenated with armor type. An entry is built
	 * on first use in spawnDamageSound and reused afterwards.
	 */
	private final Map<String, UnitSound> keyToCombatSound = new HashMap<>();
	/**
	 * Subtracted from the z of every text tag spawned at a unit by spawnTextTag.
	 */
	private static final float UNIT_TEXT_TAG_DROP = 19;

	public War3MapRenderController(final War3MapViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void adjustTerrain(final float x, final float y, final float radius) {
		// Rebuilds the terrain ground buffer over the circle with the given center and radius.
		this.viewer.terrain.updateGroundBuffer(x, y, radius);
	}

	@Override
	public void adjustTerrain(final int[] rawCodeDataTileValue, final float[] dataTileValue) {
		this.viewer.terrain.updateGroundBuffer(rawCodeDataTileValue, dataTileValue);
	}

	@Override
	public void changeUnitColor(final CUnit unit, final int playerIndex) {
		// Resolves the player's color from the player index before recoloring. Units without a
		// render peer are ignored.
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);

		if (renderPeer != null) {
			renderPeer.setPlayerColor(this.viewer.simulation.getPlayer(playerIndex).getColor());
		}
	}

	@Override
	public void changeUnitPlayerColor(final CUnit unit, final int oldIndex, final int currentIndex) {
		// Recolors only when the peer still shows oldIndex, so a peer already switched to another
		// color is left alone. There is no null check on the peer here.
		final RenderUnit renderPeer = this.viewer.getRenderPeer(unit);
		if (renderPeer.playerIndex == oldIndex) {
			renderPeer.setPlayerColor(currentIndex);
		}
	}

	/**
	 * In multiply mode, both the selection scale and each axis of the current model scale are
	 * multiplied. For example, local scale (1, 1, 2) with scale 1.5 becomes (1.5, 1.5, 3).
	 * Otherwise both are set to the same uniform value.
	 */
	@Override
	public void changeUnitScale(final CUnit unit, final float scale, final boolean multiply) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer == null) {
			return;
		}
		if (multiply) {
			renderPeer.selectionScale *= scale;
			// Works on a copy, so scaling does not touch the instance's own localScale before
			// setScale is called.
			final Vector3 currentScale = new Vector3(renderPeer.instance.localScale);
			currentScale.scl(scale);
			renderPeer.instance.setScale(new float[] { currentScale.x, currentScale.y, currentScale.z });
		} else {
			renderPeer.selectionScale = scale;
			renderPeer.instance.setScale(new float[] { scale, scale, scale });
		}
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final float red, final float green, final float blue,
			final float alpha) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			renderPeer.setVertexColoring(this.viewer, red, green, blue, alpha);
		}
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final float red, final float green, final float blue) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			renderPeer.setVertexColoring(this.viewer, red, green, blue);
		}
	}

	@Override
	public void changeUnitVertexColor(final CUnit unit, final Color color) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			renderPeer.setVertexColoring(this.viewer, color);
		}
	}

	/**
	 * Picks the lightning name for this ability and variant from the viewer's lightning list. When
	 * there is no such name, it returns the do-nothing component instead of creating lightning.
	 */
	@Override
	public SimulationRenderComponentLightning createAbilityLightning(final CSimulation game, final War3ID abilityId,
			final CUnit source, final CUnit target, final int variantIndex) {
		final RenderUnit renderPeerSource = this.viewer.getRenderPeer(source);
		final RenderUnit renderPeerTarget = this.viewer.getRenderPeer(target);
		final String lightningName = War3MapViewer.lightningAt(this.viewer.getLightningEffectList(abilityId),
				variantIndex);
		if (lightningName == null) {
			return SimulationRenderComponentLightning.DO_NOTHING;
		}
		return this.viewer.createLightning(lightningName, renderPeerSource, renderPeerTarget);
	}

	/**
	 * Same as the overload above, but the duration is passed through to the viewer's lightning.
	 */
	@Override
	public SimulationRenderComponentLightning createAbilityLightning(final CSimulation game, final War3ID abilityId,
			final CUnit source, final CUnit target, final int variantIndex, final Float duration) {
		final RenderUnit renderPeerSource = this.viewer.getRenderPeer(source);
		final RenderUnit renderPeerTarget = this.viewer.getRenderPeer(target);
		final String lightningName = War3MapViewer.lightningAt(this.viewer.getLightningEffectList(abilityId),
				variantIndex);
		if (lightningName == null) {
			return SimulationRenderComponentLightning.DO_NOTHING;
		}
		return this.viewer.createLightning(lightningName, renderPeerSource, renderPeerTarget, duration);
	}

	/**
	 * Snaps x and y with the destructable row when the type is known. It then takes z as the
	 * higher of the walkable render height and the ground height at the snapped point; for
	 * example, walkable 120 and ground 96 give z 120. An unknown typeId still ends in the
	 * exception from createDestructableZ.
	 */
	@Override
	public CDestructable createDestructable(final War3ID typeId, final float x, final float y, final float face,
			final float scale, final int variation) {
		final GameObject row = this.viewer.allObjectData.getDestructibles().get(typeId);
		final float resolvedX;
		final float resolvedY;
		if (row != null) {
			resolvedX = this.viewer.snapRunTimeDestructableX(row, x, face);
			resolvedY = this.viewer.snapRunTimeDestructableY(row, y, face);
		} else {
			resolvedX = x;
			resolvedY = y;
		}
		final float fallbackHeight = this.viewer.getWalkableRenderHeight(resolvedX, resolvedY);
		final float groundHeight = this.viewer.terrain.getGroundHeight(resolvedX, resolvedY);
		final float resolvedZ = Math.max(fallbackHeight, groundHeight);
		return createDestructableZ(typeId, resolvedX, resolvedY, resolvedZ, face, scale, variation);
	}

	/**
	 * Requires a destructable row for typeId and throws a NullPointerException listing every
	 * argument otherwise. It snaps x and y, builds the render peer with the facing converted from
	 * degrees to radians and a uniform scale, records the creation in createdDestructables, and
	 * returns the peer's simulation object.
	 */
	@Override
	public CDestructable createDestructableZ(final War3ID typeId, final float x, final float y, final float z,
			final float face, final float maxScale, final int variation) {
		final GameObject row = this.viewer.allObjectData.getDestructibles().get(typeId);
		if (row == null) {
			throw new NullPointerException("createDestructableZ called on: " + typeId + "," + x + "," + y + "," + z
					+ "," + face + "," + maxScale + "," + variation);
		}
		final float resolvedX = this.viewer.snapRunTimeDestructableX(row, x, face);
		final float resolvedY = this.viewer.snapRunTimeDestructableY(row, y, face);
		final float scale = maxScale;
		final float[] location = { resolvedX, resolvedY, z };
		final float[] scaleVector = { scale, scale, scale };
		final RenderDestructable renderPeer = this.viewer.createNewDestructable(typeId, row, variation, location,
				(float) Math.toRadians(face), (short) 100, scaleVector);
		// The record keeps the handle id, the raw type value, the snapped coordinates, z, the
		// facing still in degrees, the scale and the variation.
		this.viewer.createdDestructables
				.add(new War3MapViewer.CreatedDestructable(renderPeer.getSimulationDestructable().getHandleId(),
						typeId.getValue(), resolvedX, resolvedY, z, face, scale, variation));
		return renderPeer.getSimulationDestructable();
	}

	/**
	 * Rotates the unit type's launch offset by the source's facing to find the launch origin, and
	 * uses that origin only to compute the effect angle toward the target. The model itself is
	 * placed at the target, at terrain base plus target fly height plus impact z.
	 */
	@Override
	public void createInstantAttackEffect(final CSimulation game, final CUnit source, final CUnitAttackInstant instant,
			final CWidget target) {
		final War3ID unitTypeId = source.getTypeId();
		final float launchX = this.viewer.simulation.getUnitData().getProjectileLaunchX(unitTypeId);
		final float launchY = this.viewer.simulation.getUnitData().getProjectileLaunchY(unitTypeId);

		final String missileArt = instant.getProjectileArt();

		final float facing = source.getFacing();
		final double facingRadians = (float) Math.toRadians(facing);
		final float mx = (float) Math.sin(facingRadians);
		final float my = (float) Math.cos(facingRadians);

		// With mx = sin and my = cos of the facing, facing 0 gives origin (x + launchY, y -
		// launchX), and facing 90 gives (x + launchX, y + launchY).
		final float projectileOriginX = source.getX() + (launchX * mx) + (launchY * my);
		final float projectileOriginY = source.getY() + (launchY * mx) - (launchX * my);
		final float originX = projectileOriginX;
		final float originY = projectileOriginY;

		final float targetX = target.getX();
		final float targetY = target.getY();
		// Angle in radians of the line from the launch origin to the target, measured by atan2 on
		// the y and x differences.
		final float angle = (float) Math.atan2(targetY - originY, targetX - originX);

		final float terrainHeight = this.viewer.getFlyHeightBase(target, targetX, targetY);
		final float targetHeight = target.getFlyHeight() + terrainHeight;

		final float impactZ = target.getImpactZ();
		final float targetZ = targetHeight + impactZ;

		// Loads the missile art and adds an instance, tinted with the source player's team color,
		// before placing it in the world scene.
		final Model loadWaitingModelMdx = this.viewer.loadWaitingModelMdx(missileArt);
		final MdxComplexInstance instance = (MdxComplexInstance) loadWaitingModelMdx.addWaitingInstance();
		final int playerIndex = source.getPlayerIndex();
		instance.setTeamColor(playerIndex);

		instance.setLocation(targetX, targetY, targetZ);
		instance.setScene(this.viewer.worldScene);

		// Joining the viewer's projectiles list hands the instance to the viewer's per-frame
		// updates, with the computed angle.
		this.viewer.projectiles.add(new RenderAttackInstant(instance, this.viewer, angle));
	}

	@Override
	public CItem createItem(final CSimulation simulation, final War3ID itemId, final float x, final float y) {
		// Items are created through the unit factory with -1 for both player arguments. Their
		// facing is the gameplay constants' building angle converted to radians.
		final CItem newItem = (CItem) this.viewer.createNewUnit(this.viewer.allObjectData, itemId, x, y, -1, -1,
				(float) Math.toRadians(this.viewer.simulation.getGameplayConstants().getBuildingAngle()));
		return newItem;
	}

	@Override
	public SimulationRenderComponentLightning createLightning(final CSimulation game, final String val,
			final CUnit source, final CUnit target) {
		// Unlike createAbilityLightning, the lightning name is given directly rather than looked
		// up from ability data.
		final RenderUnit renderPeerSource = this.viewer.getRenderPeer(source);
		final RenderUnit renderPeerTarget = this.viewer.getRenderPeer(target);
		return this.viewer.createLightning(val, renderPeerSource, renderPeerTarget);
	}

	@Override
	public SimulationRenderComponentLightning createLightning(final CSimulation game, final String val,
			final CUnit source, final CUnit target, final Float duration) {
		final RenderUnit renderPeerSource = this.viewer.getRenderPeer(source);
		final RenderUnit renderPeerTarget = this.viewer.getRenderPeer(target);
		return this.viewer.createLightning(val, renderPeerSource, renderPeerTarget, duration);
	}

	@Override
	public SimulationRenderComponentModel createSpellEffectOverDestructable(final CUnit caster,
			final CDestructable target, final War3ID customValue, final float heightOffset) {
		// Only the ability's first target art is used. This method returns null, not a do-nothing
		// component, when that art or its model is missing.
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(customValue);
		final EffectAttachmentUI attachmentUI = ui == null ? null : ui.getTargetArt(0);
		if (attachmentUI == null) {
			return null;
		}
		final String path = attachmentUI.getModelPath();
		// The destructable's peer is read without a null check, and its position is the base for
		// the effect.
		final RenderDestructable renderPeer = this.viewer.destructableToRenderPeer.get(target);
		final Model sfxModel = this.viewer.loadWaitingModelMdx(path);
		if (sfxModel != null) {
			final MdxComplexInstance sfxInstance = (MdxComplexInstance) sfxModel.addWaitingInstance();
			sfxInstance.setTeamColor(this.viewer.simulation.getPlayer(caster.getPlayerIndex()).getColor());
			// The effect sits heightOffset above the destructable's z, and later height changes
			// are relative to this sum. For example, a peer at z 50 with offset 20 gives z 70, and
			// setHeight(10) then gives 80.
			final float z = renderPeer.getZ() + heightOffset;
			sfxInstance.setLocation(renderPeer.getX(), renderPeer.getY(), z);
			sfxInstance.setScene(this.viewer.worldScene);
			final RenderSpellEffect unit = new RenderSpellEffect(sfxInstance, this.viewer, 0,
					RenderSpellEffect.STAND_ONLY, SequenceUtils.EMPTY);
			// Starts in stand-only mode; remove() later switches the effect to its death-only
			// animation instead of deleting it at once.
			unit.setAnimations(RenderSpellEffect.STAND_ONLY, false);
			this.viewer.projectiles.add(unit);
			return new SimulationRenderComponentModel() {

				@Override
				public void remove() {
					unit.setAnimations(RenderSpellEffect.DEATH_ONLY, true);
				}

				@Override
				public void setHeight(final float height) {
					unit.setHeight(z + height);
				}
			};
		}
		return null;
	}

	@Override
	public SimulationRenderComponent createStaticUberSplat(final float x, final float y, final War3ID customValue) {
		if (customValue != null) {
			final HashedGameObject uberSplatObject = this.viewer.terrain.uberSplatTable.get(customValue.asStringValue());
			if (uberSplatObject != null) {
				final String splatPath = ImageUtils.tableTexturePath(uberSplatObject.getField("Dir"),
						uberSplatObject.getField("file")) + ".blp";
				final float scale = uberSplatObject.getFieldFloatValue("Scale");
				final SplatModel.SplatMover splat = this.viewer.terrain.addUberSplat(splatPath, x, y, 1, scale, false,
						false, false, false);
				return new SimulationRenderComponent() {
					@Override
					public void remove() {
						// Destroying the splat needs the GL30 context and the terrain's center
						// offset.
						splat.destroy(Gdx.gl30, War3MapRenderController.this.viewer.terrain.centerOffset);
					}
				};
			}
		}
		// A null customValue or an unknown splat row still returns a component, but its remove()
		// does nothing.
		return new SimulationRenderComponent() {
			@Override
			public void remove() {
			}
		};
	}

	@Override
	public TextTag createTextTag() {
		// Starts as an empty, white, permanent tag at the origin. Adding it to viewer.textTags
		// puts it in the viewer's tag list, and destroyTextTag takes it back out.
		final TextTag textTag = new TextTag(new Vector3(Vector3.Zero), new Vector2(0, 0), "", Color.WHITE, 100, 0,
				0.024f, -1);
		textTag.setPermanent(true);
		this.viewer.textTags.add(textTag);
		return textTag;
	}

	@Override
	public CUnit createUnit(final CSimulation simulation, final War3ID typeId, final int playerId, final float x,
			final float y, final float face) {
		// Converts the facing from degrees to radians and passes playerId for both player
		// arguments. The cast expects the factory to return a CUnit for unit type ids.
		final CUnit newUnit = (CUnit) this.viewer.createNewUnit(this.viewer.allObjectData, typeId, x, y, playerId,
				playerId, (float) Math.toRadians(face));
		// Type usage is counted only when the viewer has a tracker, using the simulation's current
		// game tick.
		if ((newUnit != null) && (this.viewer.typeUsage != null)) {
			this.viewer.typeUsage.created(typeId, simulation.getGameTurnTick());
		}
		if (newUnit != null) {
			// Neutral aggressive non-building units created on tick 0 or 1 are registered with the
			// viewer as initial creeps, together with their level.
			if ((simulation.getGameTurnTick() <= 1) && simulation.isNeutralAggressive(playerId)
					&& !newUnit.isBuilding()) {
				this.viewer.addInitialCreep(x, y, newUnit.getUnitType().getLevel());
			}
		}
		return newUnit;
	}

	@Override
	public void destroyTextTag(final TextTag t) {
		this.viewer.textTags.remove(t);
	}

	@Override
	public void heroDeathEvent(final CUnit unit) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer == null) {
			return;
		}
		// Switches the hero's model to the additive mesh override. heroRevived switches it back.
		renderPeer.instance.additiveOverrideMeshMode = true;
	}

	@Override
	public void heroRevived(final CUnit unit, final boolean bonus) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer == null) {
			return;
		}
		// Undoes the death look by turning the additive override off, restoring full vertex alpha
		// and resetting the animation.
		final MdxComplexInstance sfxInstance = renderPeer.instance;
		sfxInstance.additiveOverrideMeshMode = false;
		sfxInstance.setVertexAlpha(1);
		renderPeer.resetAnimation();

		if (bonus) {
			final AbilityUI ui = this.viewer.abilityDataUI.getUI(War3MapViewer.ABILITY_REVIVE_RAWCODE);
			// The owner's race id minus one, floored at 0, selects the revive art. For example,
			// race id 1 gives variant 0, id 3 gives 2, and id 0 also gives 0.
			final CPlayer player = this.viewer.simulation.getPlayer(unit.getPlayerIndex());
			// The revive art variant is picked by the owner's race, counted from 0 (human).
			final EffectAttachmentUI attachmentUI = ui == null ? null : ui.getTargetArt(Math.max(0, player.getRace().getId() - 1));
			if (attachmentUI != null) {
				this.viewer.spawnFxOnOrigin(renderPeer, attachmentUI.getModelPath());
			}
		}
		// The old shadow is destroyed before the field is overwritten, because nothing here holds
		// it afterwards. The new shadow is placed at the unit's current position.
		if (renderPeer.shadow != null) {
			renderPeer.shadow.destroy(Gdx.gl30, this.viewer.terrain.centerOffset);
		}
		renderPeer.shadow = this.viewer.createUnitShadow(renderPeer.getTypeData().getRenderShadowType(), unit.getX(),
				unit.getY());
	}

	@Override
	public SimulationRenderComponent loopAbilitySoundEffect(final CUnit caster, final War3ID abilityAlias) {
		final RenderUnit renderPeerSource = this.viewer.unitToRenderPeer.get(caster);
		final AbilityUI abilityUi = this.viewer.abilityDataUI.getUI(abilityAlias);
		final String soundPath;
		if (abilityUi != null) {
			soundPath = abilityUi.getEffectSoundLooped();
		} else {
			final BuffUI buffUi = this.viewer.abilityDataUI.getBuffUI(abilityAlias);
			soundPath = buffUi == null ? null : buffUi.getEffectSoundLooped();
		}
		// A missing peer, a null or empty path, a missing sound or a failed play all return the
		// do-nothing component, and nothing is recorded in that case.
		if ((renderPeerSource == null) || (soundPath == null) || soundPath.isEmpty()) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		final UnitSound sound = this.viewer.uiSounds.getSound(soundPath);
		// A missing sound is mapped to -1 here, so the single check below covers both a missing
		// sound and a failed play.
		final long playId = (sound == null) ? -1 : sound.playFollowing(this.viewer.worldScene.audioContext,
				renderPeerSource.getX(), renderPeerSource.getY(), renderPeerSource.getZ(), Boolean.TRUE,
				renderPeerSource.location);
		if (playId == -1) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		this.addCasterLoop(caster, abilityAlias, soundPath, playId);
		return new SimulationRenderComponent() {
			@Override
			public void remove() {
				// The component stops the play only when casterLoops.remove returns true for this
				// caster, ability and play id.
				if (War3MapRenderController.this.casterLoops.remove(caster, abilityAlias, playId)) {
					sound.stop(playId);
				}
			}
		};
	}

	/**
	 * Stop every caster-owned looping ability sound.
	 */
	public void releaseSounds() {
		// Hands every tracked loop to stopCasterLoops, which stops each one by its own play id.
		this.stopCasterLoops(this.casterLoops.takeEvery());
	}

	@Override
	public void removeDestructable(final CDestructable whichDestructable) {
		// The peer is taken out of the map first. Its instance then leaves the scene and, when it
		// has walkable bounds, the walkable tree, before the viewer releases it.
		final RenderDestructable renderDestructable = this.viewer.destructableToRenderPeer.remove(whichDestructable);
		this.viewer.worldScene.removeInstance(renderDestructable.instance);
		if (renderDestructable.walkableBounds != null) {
			this.viewer.walkableObjectsTree.remove(renderDestructable.instance,
					renderDestructable.walkableBounds);
		}
		this.viewer.releaseDestructable(renderDestructable);
	}

	@Override
	public void removeItem(final CItem item) {
		// An item without a peer is ignored. Otherwise the peer leaves the widget list and the
		// scene before its own onRemove runs.
		final RenderItem renderItem = this.viewer.itemToRenderPeer.remove(item);
		if (renderItem == null) {
			return;
		}
		this.viewer.widgets.remove(renderItem);
		this.viewer.worldScene.removeInstance(renderItem.instance);
		renderItem.onRemove(this.viewer);
	}

	@Override
	public void removeUnit(final CUnit unit) {
		// A unit without a peer only logs a warning. Otherwise the peer is removed from the widget
		// and unit lists and, when it has an instance, from the scene.
		final RenderUnit renderUnit = this.viewer.unitToRenderPeer.remove(unit);
		if (renderUnit == null) {
			Log.warn("Attempted to remove a null unit!");
			return;
		}
		this.viewer.widgets.remove(renderUnit);
		this.viewer.units.remove(renderUnit);
		if (renderUnit.instance != null) {
			this.viewer.worldScene.removeInstance(renderUnit.instance);
		}
		renderUnit.onRemove(this.viewer);
		// Stops every loop this unit still owns, so none of its looping ability sounds keep
		// playing after the unit is gone.
		this.stopCasterLoops(this.casterLoops.takeAll(unit));
	}

	@Override
	public void setBlight(final float x, final float y, final float radius, final boolean blighted) {
		// Forwards the circular blight change to the viewer.
		this.viewer.setBlight(x, y, radius, blighted);
	}

	@Override
	public void setBlightSquare(final float x, final float y, final float radius, final boolean blighted) {
		// Same call as setBlight, with an extra true argument for the square variant.
		this.viewer.setBlight(x, y, radius, true, blighted);
	}

	@Override
	public void setTerrainDeformation(final int left, final int bottom, final int right, final int top,
			final float[] offsets) {
		// Passes the deformation rectangle and its offsets straight to the terrain.
		this.viewer.terrain.setDeformation(left, bottom, right, top, offsets);
	}

	@Override
	public void setTerrainTypes(final int[] ids) {
		// Replaces the terrain's ground types with the given ids.
		this.viewer.terrain.setGroundTypes(ids);
	}

	@Override
	public void setUnitTeamColor(final CUnit unit, final int playerId) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);

		if (renderPeer != null) {
			// Unlike changeUnitColor, the id is passed directly to setPlayerColor without looking
			// up a player's color.
			renderPeer.setPlayerColor(playerId);
		}
	}

	@Override
	public SimulationRenderComponent spawnAbilitySoundEffect(final CUnit unit, final War3ID abilityId) {
		final RenderUnit renderPeerSource = this.viewer.unitToRenderPeer.get(unit);
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(abilityId);
		if ((renderPeerSource == null) || (ui == null) || (ui.getEffectSound() == null)) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		// Looping sounds play even where the position is not heard.
		if ((!this.isLoopingSound(ui.getEffectSound()))
				&& (!this.viewer.isSoundHeardAt(unit.getX(), unit.getY()))) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		final UnitSound sound = this.viewer.uiSounds.getSound(ui.getEffectSound());
		if (sound == null) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		// Passes null where loopAbilitySoundEffect passes Boolean.TRUE.
		final long soundInstance = sound.playFollowing(this.viewer.worldScene.audioContext, renderPeerSource.getX(),
				renderPeerSource.getY(), renderPeerSource.getZ(), null, renderPeerSource.location);
		if (soundInstance == -1) {
			// the sound did not play
			return SimulationRenderComponent.DO_NOTHING;
		}
		// A one-shot sound gets a component that stops just this play id and is never recorded in
		// casterLoops.
		if (!sound.isLooping()) {
			return new SimulationRenderComponent() {
				@Override
				public void remove() {
					sound.stop(soundInstance);
				}
			};
		}
		// looping sound: track it so it also stops when the unit is removed
		this.addCasterLoop(unit, abilityId, ui.getEffectSound(), soundInstance);
		return new SimulationRenderComponent() {
			@Override
			public void remove() {
				if (War3MapRenderController.this.casterLoops.remove(unit, abilityId, soundInstance)) {
					sound.stop(soundInstance);
				}
			}
		};
	}

	@Override
	public SimulationRenderComponent spawnAbilitySoundEffect(final float x, final float y, final War3ID abilityId,
			final boolean looped) {
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(abilityId);
		if (ui == null) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		final String soundPath = looped ? ui.getEffectSoundLooped() : ui.getEffectSound();
		// As in the unit overload, looping sounds skip the audibility test, while other sounds are
		// dropped when their point is not heard.
		if ((soundPath == null) || (!this.isLoopingSound(soundPath) && !this.viewer.isSoundHeardAt(x, y))) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		final UnitSound sound = this.viewer.uiSounds.getSound(soundPath);
		if (sound == null) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		final long soundInstance = sound.play(this.viewer.worldScene.audioContext, x, y,
				this.viewer.terrain.getGroundHeight(x, y));
		if (soundInstance == -1) {
			return SimulationRenderComponent.DO_NOTHING;
		}
		return new SimulationRenderComponent() {
			@Override
			public void remove() {
				sound.stop(soundInstance);
			}
		};
	}

	@Override
	public void spawnDamageSound(final CWidget whichWidget, final String damageType, final String armorType) {
		// Widgets without a peer, or at positions not heard, get no sound.
		final RenderWidget renderPeer = this.viewer.getRenderPeer(whichWidget);
		if (renderPeer == null) {
			return;
		}
		if (!this.viewer.isSoundHeardAt(whichWidget.getX(), whichWidget.getY())) {
			return;
		}
		// For example, damage type "A" with armor type "B" uses the key "AB". The first miss
		// builds the sound from the combat sounds table and caches it for later hits.
		final String mapKey = damageType + armorType;
		UnitSound sound = this.keyToCombatSound.get(mapKey);
		if (sound == null) {
			sound = UnitSound.create(this.viewer.dataSource, this.viewer.unitCombatSoundsTable, damageType, armorType);
			this.keyToCombatSound.put(mapKey, sound);
		}
		// Plays at the widget's x and y, with the height taken from its peer.
		sound.play(this.viewer.worldScene.audioContext, whichWidget.getX(), whichWidget.getY(), renderPeer.getZ());
	}

	@Override
	public void spawnDeathExplodeEffect(final CUnit unit, final War3ID deathType) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer == null) {
			return;
		}
		MdxComplexInstance sfxInstance = null;
		if (deathType != null) {
			String path = this.viewer.getEffectAttachmentUI(deathType, CEffectType.EFFECT, 0).getModelPath();
			if ((path == null) || path.isEmpty()) {
				path = this.viewer.getEffectAttachmentUI(deathType, CEffectType.SPECIAL, 0).getModelPath();
			}
			final Model sfxModel = this.viewer.loadWaitingModelMdx(path);
			if (sfxModel != null) {
				sfxInstance = (MdxComplexInstance) sfxModel.addWaitingInstance();
			}
		}
		if (sfxInstance == null) {
			final Model sfxModel = renderPeer.specialArtModel;
			if (sfxModel != null) {
				sfxInstance = (MdxComplexInstance) sfxModel.addWaitingInstance();
			}
		}
		// With neither model available nothing is spawned. Otherwise the effect takes the owner's
		// team color and the peer's location, and is added as an instant effect with the unit's
		// facing in radians.
		if (sfxInstance != null) {
			final int playerIndex = unit.getPlayerIndex();
			sfxInstance.setTeamColor(playerIndex);
			sfxInstance.setLocation(renderPeer.location);
			sfxInstance.setScene(this.viewer.worldScene);
			this.viewer.projectiles.add(new RenderAttackInstant(sfxInstance, this.viewer,
					(float) Math.toRadians(renderPeer.getSimulationUnit().getFacing())));
		}
	}

	@Override
	public void spawnEffectOnUnit(final CUnit unit, final String path) {
		// The empty string is passed as the attachment argument. The effect is marked to be killed
		// once it is done.
		final RenderSpellEffect addSpecialEffectTarget = this.viewer.addSpecialEffectTarget(path, unit, "");
		if (addSpecialEffectTarget != null) {
			addSpecialEffectTarget.setKillWhenDone(true);
		}
	}

	@Override
	public void spawnGainLevelEffect(final CUnit unit) {
		// Uses the first caster art of the hero ability, centered on the peer's origin. It does
		// nothing when the peer or the art is missing.
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(War3MapViewer.ABILITY_HERO_RAWCODE);
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		final EffectAttachmentUI attachmentUI = ui == null ? null : ui.getCasterArt(0);
		if ((renderPeer == null) || (attachmentUI == null)) {
			return;
		}
		final String path = attachmentUI.getModelPath();
		this.viewer.spawnFxOnOrigin(renderPeer, path);
	}

	@Override
	public SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(final CUnit unit, final War3ID alias,
			final CEffectType effectType) {
		// Wraps all spawned effects in one model with a base height of 0. A null or empty result
		// returns the do-nothing model.
		final List<RenderSpellEffect> units = this.viewer.spawnSpellEffectOnUnitEx(unit, alias, effectType);
		if ((units != null) && !units.isEmpty()) {
			return new SpellEffectModel(units, 0);
		}
		return SimulationRenderComponentModel.DO_NOTHING;
	}

	@Override
	public SimulationRenderComponentModel spawnPersistentSpellEffectOnUnit(final CUnit unit, final War3ID alias,
			final CEffectType effectType, final int variant) {
		// Wraps the single effect for the given variant, again with a base height of 0.
		final RenderSpellEffect unitEffect = this.viewer.spawnSpellEffectOnUnitEx(unit, alias, effectType, variant);
		if (unitEffect == null) {
			return SimulationRenderComponentModel.DO_NOTHING;
		}
		return new SpellEffectModel(Collections.singletonList(unitEffect), 0);
	}

	@Override
	public void spawnProjectileArt(final CProjectile projectile, final CUnit source,
			final CUnitAttackSettings attackSettings, final int modelOriginType) {
		final float deltaX = projectile.getX();
		final float deltaY = projectile.getY();

		if (attackSettings.getZ() != null) {
			// getZ returns a boxed value that is unboxed here, after the null test above.
			final float sourceZ = attackSettings.getZ();
			final float z = this.viewer.getFlyHeightBase(source, deltaX, deltaY) + sourceZ;
			// If the projectile art has no model, no visual is created for this projectile.
			final Model projectileModel = this.viewer.loadModelMdx(attackSettings.getProjectileArt());
			if (projectileModel == null) {
				return;
			}
			final MdxComplexInstance instance = (MdxComplexInstance) projectileModel.addInstance();
			instance.setTeamColor(this.viewer.getMissileTeamColor(source));
			instance.setScene(this.viewer.worldScene);
			// Origin type 0 starts a random birth sequence; any other value starts a random stand
			// sequence.
			if (modelOriginType == 0) {
				SequenceUtils.randomBirthSequence(instance);
			} else {
				SequenceUtils.randomStandSequence(instance);
			}
			instance.setLocation(deltaX, deltaY, z);
			final RenderProjectile unit = new RenderProjectile(projectile, instance, z, attackSettings.getProjectileArc(), this.viewer);
			// Impact z and art death time are applied only when the settings provide them;
			// otherwise the projectile keeps its own values.
			if (attackSettings.getImpactZ() != null) {
				unit.setImpactZ(this.viewer, attackSettings.getImpactZ());
			}
			if (attackSettings.getArtDeathTime() != null) {
				unit.setDeathTime(attackSettings.getArtDeathTime());
			}
			this.viewer.projectiles.add(unit);
		} else {
			// without an explicit Z, the start height comes from the source unit's fly
			// height and launch Z
			final float sourceFlyHeight = source.getFlyHeight();
			final float sourceZ = sourceFlyHeight
					+ this.viewer.simulation.getUnitData().getProjectileLaunchZ(source.getTypeId());
			final float z = this.viewer.getFlyHeightBase(source, deltaX, deltaY) + sourceZ;
			final Model projectileModel = this.viewer.loadModelMdx(attackSettings.getProjectileArt());
			if (projectileModel == null) {
				return;
			}
			final MdxComplexInstance instance = (MdxComplexInstance) projectileModel.addInstance();
			instance.setTeamColor(this.viewer.getMissileTeamColor(source));
			instance.setScene(this.viewer.worldScene);
			if (modelOriginType == 0) {
				SequenceUtils.randomBirthSequence(instance);
			} else {
				SequenceUtils.randomStandSequence(instance);
			}
			instance.setLocation(deltaX, deltaY, z);
			final RenderProjectile unit = new RenderProjectile(projectile, instance, z, attackSettings.getProjectileArc(), this.viewer);
			if (attackSettings.getImpactZ() != null) {
				unit.setImpactZ(this.viewer, attackSettings.getImpactZ());
			}
			if (attackSettings.getArtDeathTime() != null) {
				unit.setDeathTime(attackSettings.getArtDeathTime());
			}
			this.viewer.projectiles.add(unit);
		}
	}

	@Override
	public void spawnProjectileArt(final CProjectile projectile, final CUnit source, final War3ID abilityId) {
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(abilityId);
		final EffectAttachmentUIMissile missileArt = ui == null ? null : ui.getMissileArt(0);
		if (missileArt == null) {
			return;
		}
		final Model projectileModel = this.viewer.loadModelMdx(missileArt.getModelPath());
		if (projectileModel == null) {
			return;
		}
		final float deltaX = projectile.getX();
		final float deltaY = projectile.getY();
		final float sourceHeight = source.getFlyHeight() + this.viewer.getFlyHeightBase(source, deltaX, deltaY);
		final float z = this.viewer.simulation.getUnitData().getProjectileLaunchZ(source.getTypeId()) + sourceHeight;
		final MdxComplexInstance instance = (MdxComplexInstance) projectileModel.addInstance();
		instance.setTeamColor(this.viewer.getMissileTeamColor(source));
		instance.setScene(this.viewer.worldScene);
		SequenceUtils.randomBirthSequence(instance);
		instance.setLocation(deltaX, deltaY, z);
		this.viewer.projectiles
				.add(new RenderProjectile(projectile, instance, z, missileArt.getArc(), this.viewer));
	}

	@Override
	public SimulationRenderComponentModel spawnSpellEffectOnPoint(final float x, final float y, final float z,
			final War3ID alias, final CEffectType effectType, final int variant) {
		// Unlike the unit overloads, the returned model's base height is the higher of the
		// walkable render height and the ground height at the point.
		final RenderSpellEffect unit = this.viewer.spawnSpellEffectEx(x, y, z, alias, effectType, variant);
		if (unit == null) {
			return SimulationRenderComponentModel.DO_NOTHING;
		}
		return new SpellEffectModel(Collections.singletonList(unit), Math
				.max(this.viewer.getWalkableRenderHeight(x, y), this.viewer.terrain.getGroundHeight(x, y)));
	}

	@Override
	public void spawnTemporarySpellEffectOnPoint(final float x, final float y, final float z, final War3ID alias,
			final CEffectType effectType, final int variation) {
		// The effect is kept only until it finishes playing, so nothing is returned for the caller
		// to remove.
		final RenderSpellEffect addSpecialEffectTarget = this.viewer
				.spawnSpellEffectEx(x, y, z, alias, effectType, variation);
		if (addSpecialEffectTarget != null) {
			addSpecialEffectTarget.setKillWhenDone(true);
		}
	}

	@Override
	public void spawnTemporarySpellEffectOnUnit(final CUnit unit, final War3ID alias, final CEffectType effectType) {
		// Always uses variant 0 and lets the effect end by itself.
		final RenderSpellEffect unitEffect = this.viewer.spawnSpellEffectOnUnitEx(unit, alias, effectType, 0);
		if (unitEffect != null) {
			unitEffect.setKillWhenDone(true);
		}
	}

	@Override
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType type, final String text) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		final TextTagConfig textTagConfig = this.viewer.getTextTagConfig(type.getKey());
		final Vector3 location;
		if (renderPeer != null) {
			location = new Vector3(renderPeer.location);
		} else if (unit != null) {
			location = new Vector3(unit.getX(), unit.getY(),
					this.viewer.terrain.getGroundHeight(unit.getX(), unit.getY()));
		} else {
			location = new Vector3(0, 0, 0);
		}
		location.z -= UNIT_TEXT_TAG_DROP;
		// Velocity, color, lifetime, fade start and height all come from the configuration for
		// this tag type; only the first two velocity entries are used.
		final TextTag textTag = new TextTag(location,
				new Vector2(textTagConfig.getVelocity()[0], textTagConfig.getVelocity()[1]), text,
				textTagConfig.getColor(), textTagConfig.getLifetime(), textTagConfig.getFadeStart(),
				textTagConfig.getHeight(), -1);
		textTag.setCenteredOnPoint(true);
		this.viewer.textTags.add(textTag);
		return textTag;
	}

	@Override
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType type, final int amount) {
		final String text;
		switch (type) {
		case GOLD:
		case GOLD_BOUNTY:
		case LUMBER:
		case LUMBER_BOUNTY:
		case XP:
			text = "+" + amount;
			break;
		case MISS_TEXT:
			text = "miss!";
			break;
		case MANA_BURN:
			text = "-" + amount;
			break;
		default:
			text = amount + "!";
			break;
		}
		return spawnTextTag(unit, type, text);
	}

	@Override
	public void spawnUIUnitDropItemSound(final CUnit unit, final CItem item) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			// Only the unit's owner on this client hears the drop sound, played at the peer's
			// position.
			if (this.viewer.localPlayerIndex == renderPeer.getSimulationUnit().getPlayerIndex()) {
				final UnitSound dropSound = this.viewer.uiSounds.getSound("ItemDrop");
				dropSound.play(this.viewer.worldScene.audioContext, renderPeer.getX(), renderPeer.getY(),
						renderPeer.getZ());
			}
		}
	}

	@Override
	public void spawnUIUnitGetItemSound(final CUnit unit, final CItem item) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			// Same owner check as the drop sound, using the ItemGet label.
			if (this.viewer.localPlayerIndex == renderPeer.getSimulationUnit().getPlayerIndex()) {
				final UnitSound getSound = this.viewer.uiSounds.getSound("ItemGet");
				getSound.play(this.viewer.worldScene.audioContext, renderPeer.getX(), renderPeer.getY(),
						renderPeer.getZ());
			}
		}
	}

	@Override
	public void spawnUnitConstructionFinishSound(final CUnit unit) {
		// The sound label is read from the game UI skin field. The owner check then reads the
		// player index through the peer.
		final UnitSound sound = this.viewer.uiSounds.getSound(this.viewer.gameUI.getSkinField("JobDoneSound"));
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (sound != null) {
			final int playerIndex = renderPeer.getSimulationUnit().getPlayerIndex();
			if (playerIndex == this.viewer.localPlayerIndex) {
				// Plays at the simulation unit's x and y, with the height taken from the peer.
				sound.play(this.viewer.worldScene.audioContext, unit.getX(), unit.getY(), renderPeer.getZ());
			}
		}
	}

	@Override
	public void spawnUnitConstructionSound(final CUnit builder, final CUnit target) {
		final UnitSound constructingSound = this.viewer.uiSounds
				.getSound(this.viewer.gameUI.getSkinField("ConstructingBuilding"));
		// Any client that can hear the target's position gets the sound, which plays as a unit
		// response through the target's peer.
		if ((constructingSound != null) && this.viewer.isSoundHeardAt(target.getX(), target.getY())) {
			final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(target);
			constructingSound.playUnitResponse(this.viewer.worldScene.audioContext, renderPeer);
		}
	}

	@Override
	public void spawnUnitReadySound(final CUnit unit) {
		final int playerIndex = unit.getPlayerIndex();
		// Only the owner on this client hears the unit's ready response from its sound set.
		if (playerIndex == this.viewer.localPlayerIndex) {
			final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
			final UnitSound readySound = renderPeer.soundset.ready;
			readySound.playUnitResponse(this.viewer.worldScene.audioContext, renderPeer);
		}
	}

	@Override
	public void spawnUnitUpgradeFinishSound(final CUnit unit) {
		// Same pattern as the construction finish sound, using the UpgradeComplete skin field.
		final UnitSound sound = this.viewer.uiSounds.getSound(this.viewer.gameUI.getSkinField("UpgradeComplete"));
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (sound != null) {
			final int playerIndex = renderPeer.getSimulationUnit().getPlayerIndex();
			if (playerIndex == this.viewer.localPlayerIndex) {
				sound.play(this.viewer.worldScene.audioContext, unit.getX(), unit.getY(), renderPeer.getZ());
			}
		}
	}

	@Override
	public void stopAbilitySoundEffect(final CUnit unit, final War3ID abilityId) {
		// Stops the loops this unit recorded for this ability, by play id. Only after that does it
		// decide whether to call the no-argument stop on the ability's shared looped sound.
		this.stopCasterLoops(this.casterLoops.take(unit, abilityId));
		final AbilityUI ui = this.viewer.abilityDataUI.getUI(abilityId);
		final String soundPath = ui == null ? null : ui.getEffectSoundLooped();
		// Only stop the shared sound when no other caster still holds a loop for it.
		if ((soundPath != null) && !soundPath.isEmpty() && !this.casterLoops.hasSound(soundPath)) {
			final UnitSound sound = this.viewer.uiSounds.getSound(soundPath);
			if (sound != null) {
				sound.stop();
			}
		}
	}

	@Override
	public void unitCancelUpgradingEvent(final CUnit what, final War3ID upgradeTypeId) {
		boolean anythingChanged = false;
		final RenderUnitType upgradedUnitType = this.viewer.renderUnitTypeData.get(upgradeTypeId);
		for (final AnimationTokens.SecondaryTag animationName : upgradedUnitType.getRequiredAnimationNames()) {
			if (what.getUnitAnimationListener().removeSecondaryTag(animationName)) {
				anythingChanged = true;
			}
		}
		final RenderUnitType currentUnitType = this.viewer.renderUnitTypeData
				.get(what.getTypeId());
		for (final AnimationTokens.SecondaryTag animationName : currentUnitType.getRequiredAnimationNames()) {
			if (what.getUnitAnimationListener().addSecondaryTag(animationName)) {
				anythingChanged = true;
			}
		}
		if (anythingChanged) {
			// force the reset so the changed animation tags show immediately
			what.getUnitAnimationListener().forceResetCurrentAnimation();
		}
	}

	@Override
	public void unitPreferredSelectionReplacement(final CUnit unit, final CUnit target) {
		this.viewer.unitToRenderPeer.get(unit)
				.setPreferredSelectionReplacement(this.viewer.unitToRenderPeer.get(target));
	}

	@Override
	public void unitRepositioned(final CUnit unit) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		if (renderPeer != null) {
			// Lets the peer update itself against the viewer after the simulation moved the unit.
			renderPeer.repositioned(this.viewer);
		}
	}

	@Override
	public void unitUpdatedType(final CUnit unit, final War3ID typeId, final boolean playSound) {
		final RenderUnit renderPeer = this.viewer.unitToRenderPeer.get(unit);
		final RenderUnitType unitType = this.viewer.getUnitTypeData(typeId);
		final War3MapViewer warWorld = this.viewer;
		final int playerColorIndex = unit.getTeamColorOverride() != -1 ? unit.getTeamColorOverride()
				: warWorld.simulation.getPlayer(unit.getPlayerIndex()).getColor();
		final float x = unit.getX();
		final float y = unit.getY();
		BuildingShadow buildingShadow = null;
		final float fallbackHeight = warWorld.getWalkableRenderHeight(x, y);
		final float groundHeight = warWorld.terrain.getGroundHeight(x, y);
		final float z = Math.max(fallbackHeight, groundHeight) + unit.getFlyHeight();
		final float mapPixelX = x;
		final float mapPixelY = y;
		final String buildingShadowPath = unitType.getBuildingShadow();
		// A building shadow is added only when the new type names one, at the unit's current x and
		// y.
		if (buildingShadowPath != null) {
			buildingShadow = warWorld.terrain.addShadow(buildingShadowPath, mapPixelX, mapPixelY);
		}
		// The old unit shadow is destroyed and cleared before the new type's shadow is created.
		if (renderPeer.shadow != null) {
			renderPeer.shadow.destroy(Gdx.gl30, this.viewer.terrain.centerOffset);
			renderPeer.shadow = null;
		}
		renderPeer.shadow = this.viewer.createUnitShadow(unitType.getRenderShadowType(), x, y);
		// Hands the peer all recomputed values together with the new type's shadow, selection,
		// animation speed and scaling data.
		renderPeer.resetRenderUnit(this.viewer, x, y, z, playerColorIndex, unit, unitType, playSound, buildingShadow,
				this.viewer.selectionCircleScaleFactor, unitType.getAnimationWalkSpeed(),
				unitType.getAnimationRunSpeed(), unitType.getScalingValue());
	}

	@Override
	public void unitUpgradingEvent(final CUnit what, final War3ID upgradeTypeId) {
		boolean anythingChanged = false;

		final RenderUnitType currentUnitType = this.viewer.renderUnitTypeData
				.get(what.getTypeId());
		for (final AnimationTokens.SecondaryTag animationName : currentUnitType.getRequiredAnimationNames()) {
			if (what.getUnitAnimationListener().removeSecondaryTag(animationName)) {
				anythingChanged = true;
			}
		}
		final RenderUnitType upgradedUnitType = this.viewer.renderUnitTypeData.get(upgradeTypeId);
		for (final AnimationTokens.SecondaryTag animationName : upgradedUnitType.getRequiredAnimationNames()) {
			if (what.getUnitAnimationListener().addSecondaryTag(animationName)) {
				anythingChanged = true;
			}
		}
		if (anythingChanged) {
			// as in unitCancelUpgradingEvent, the changed animation tags show immediately
			what.getUnitAnimationListener().forceResetCurrentAnimation();
		}
	}

	@Override
	public void updateItemModel(final CItem item) {
		// Does nothing when either the item's peer or its render type data is missing. Otherwise
		// the peer rebuilds its model from the type data.
		final RenderItem renderPeer = this.viewer.getRenderPeer(item);
		final RenderItemType itemTypeData = this.viewer.renderItemTypeData.get(item.getTypeId());
		if ((renderPeer == null) || (itemTypeData == null)) {
			return;
		}
		renderPeer.updateItemModel(this.viewer, itemTypeData);
	}

}
