/*
 * Ties a simulation unit to its drawn model: the full constructor builds the instance, registers
 * the peer as the unit's animation listener and starts it standing. Each frame, updateAnimations
 * copies the unit's position, height and facing, hides the model behind a shown fog ghost, starts
 * the next queued script animation once the current one ends, and aims a looking bone. Animation
 * requests go through playAnimation, which merges the type's required tags with the requested
 * ones, picks a matching sequence and applies the speed ratio times the script time scale. Script
 * names are parsed as tags first and fall back to sequence names. onRemove tears down the ground
 * decals and hands the unit back a no-op listener.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import java.util.ArrayDeque;
import java.util.EnumSet;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Quaternion;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSoundset;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitAnimationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.util.ZalsalixConstants;

/**
 * The render peer of a simulation unit: an instance of its type's model that stands where the unit
 * stands, turned to its drawn facing and raised by its flying height, in its player's colour, playing the
 * animations that the unit asks for, with its shadow and ubersplat on the ground and its sounds.
 * Sounds and effects attached to the unit follow its location.
 */
public class RenderUnit implements RenderWidget, CUnitAnimationListener {
	/**
	 * A single quaternion shared by every peer and rewritten by each call to face.
	 */
	private static final Quaternion FACING = new Quaternion();
	/** The unit's x, y and z in world coordinates. */
	public final float[] location = new float[3];
	/**
	 * Null for the location-only peer; updateAnimations, groupsWith and onRemove read it without a
	 * null check, so they expect a peer built with a unit.
	 */
	private final CUnit simulationUnit;
	/** The unit's model instance; null for a peer of a location alone. */
	public MdxComplexInstance instance;
	/**
	 * Null for the peers built from a unit or from nothing.
	 */
	private RenderUnitType typeData;
	/** The colour of the player that the unit shows. */
	public int playerIndex;
	/** The scale of the selection circle. */
	public float selectionScale;
	/** The blob shadow under the unit, and the ubersplat of a building; null for none. */
	public SplatMover shadow;
	public SplatMover uberSplat;
	private BuildingShadow buildingShadow;
	public UnitSoundset soundset;
	/** The model of the unit's special art, played when it dies. */
	public MdxModel specialArtModel;
	/**
	 * The unit speed at which the model's walk plays at its own rate; walkSpeedScale divides by
	 * it. The run speed is only stored and returned.
	 */
	private float animationWalkSpeed;
	private float animationRunSpeed;
	/**
	 * The last tint asked for, kept even with no instance; the three-colour setter reuses its
	 * alpha.
	 */
	private final float[] vertexColor = { 1, 1, 1, 1 };
	/**
	 * The primary tag last played through playAnimation. It is null after a raw sequence, so the
	 * next request is never skipped as a repeat.
	 */
	private PrimaryTag currentAnimation;
	/**
	 * The tags that request came with, compared by playAnimation to skip repeats and reused by the
	 * replays.
	 */
	private EnumSet<SecondaryTag> currentAnimationSecondaryTags = EnumSet.noneOf(SecondaryTag.class);
	private RenderUnit preferredSelectionReplacement;
	/** The still copy of the unit that the fog of war shows where its player last saw it; null for none. */
	private RenderFogGhost fogGhost;
	/** The animation words that the unit's animations take, besides those asked for. */
	private final EnumSet<SecondaryTag> secondaryTags = EnumSet.noneOf(SecondaryTag.class);
	/** Whether the viewer has seen the unit since the fog last covered it. */
	public boolean seenByViewer;
	/** The animations that a script queued after the one that plays, by name. */
	private final ArrayDeque<String> scriptQueue = new ArrayDeque<>();
	/** The speed that the animation playing asked for, and the script's scale of every speed. */
	private float animationSpeed = 1;
	/**
	 * The instance speed is always animationSpeed times this: a walk at 1.5 under a time scale of
	 * 2 plays at 3.
	 */
	private float timeScale = 1;
	/** The bone that a script turned to face a unit (at the offset from it), null for none. */
	private String lookAtBone;
	/**
	 * Only the simulation unit is held; its peer is looked up each frame, so a target with no peer
	 * leaves the bone as it was.
	 */
	private CUnit lookAtTarget;
	private final float[] lookAtOffset = new float[3];
	/** Kinds of landmarks that the minimap shows of units. */
	public static final int LANDMARK_NONE = 0;
	public static final int LANDMARK_GOLD_MINE = 1;
	public static final int LANDMARK_NEUTRAL_BUILDING = 2;

	/** A peer with no unit behind it, only a location. */
	public RenderUnit() {
		// With no instance, every animation, colour and look call on this peer stops at its
		// instance check.
		this((CUnit) null);
	}

	public RenderUnit(final CUnit simulationUnit) {
		this.simulationUnit = simulationUnit;
	}

	/**
	 * The peer of a unit that the map or the game made: an instance of its type's model at the
	 * point, in the team colour, at the type's scale, with its soundset.
	 */
	public RenderUnit(final War3MapViewer viewer, final float x, final float y, final float z,
			final int teamColor, final CUnit simulationUnit, final RenderUnitType typeData,
			final BuildingShadow buildingShadow, final float selectionCircleScaleFactor,
			final float animationWalkSpeed, final float animationRunSpeed, final float scalingValue) {
		this.simulationUnit = simulationUnit;
		this.typeData = typeData;
		this.buildingShadow = buildingShadow;
		this.animationWalkSpeed = animationWalkSpeed;
		this.animationRunSpeed = animationRunSpeed;
		this.playerIndex = teamColor;
		// For example, a type selection scale of 2 and a factor of 0.75 give a circle of 1.5.
		this.selectionScale = typeData.getSelectionScale() * selectionCircleScaleFactor;
		this.soundset = typeData.getSoundset();
		this.specialArtModel = typeData.getSpecialArtModel();
		this.location[0] = x;
		this.location[1] = y;
		this.location[2] = z;
		final MdxModel model = typeData.getModel();
		if (model != null) {
			this.instance = (MdxComplexInstance) model.addInstance();
			this.instance.setLocation(x, y, z);
			this.instance.setUniformScale(scalingValue);
			this.instance.setTeamColor(teamColor);
			// With model shadows, a unit of a type that has a shadow casts its model's shadow.
			this.instance.groundShadow = viewer.getDynamicShadowManager().isModelShadows()
					&& (typeData.getRenderShadowType() != null);
			// With no world scene, the instance stays outside any scene.
			if (viewer.worldScene != null) {
				this.instance.setScene(viewer.worldScene);
			}
		}
		// These tags join every sequence choice in playAnimation until a type change replaces
		// them.
		this.secondaryTags.addAll(typeData.getRequiredAnimationNames());
		// Registered before the first animation, so the unit's later requests reach this peer.
		simulationUnit.setUnitAnimationListener(this);
		// Turned first, so the model starts at the unit's facing. The stand is not forced, but
		// currentAnimation is still null, so it plays.
		face();
		playAnimation(false, PrimaryTag.STAND, SequenceUtils.EMPTY, 1, true);
	}

	public CUnit getSimulationUnit() {
		return this.simulationUnit;
	}

	@Override
	public CWidget getSimulationWidget() {
		return this.simulationUnit;
	}

	@Override
	public MdxComplexInstance getInstance() {
		return this.instance;
	}

	@Override
	public float getSelectionScale() {
		return this.selectionScale;
	}

	/** A unit that the player sees and that is not hidden. */
	@Override
	public boolean isSelectable(final CSimulation simulation, final int playerIndex) {
		// A location-only peer is never selectable.
		return (this.simulationUnit != null) && !this.simulationUnit.isHidden()
				&& this.simulationUnit.isVisible(simulation, playerIndex);
	}

	public RenderUnitType getTypeData() {
		return this.typeData;
	}

	@Override
	public float getX() {
		return this.location[0];
	}

	@Override
	public float getY() {
		return this.location[1];
	}

	@Override
	public float getZ() {
		return this.location[2];
	}

	/** The peer follows its unit: its place, height, facing and whether it is shown. */
	public void updateAnimations(final War3MapViewer viewer) {
		final CUnit unit = this.simulationUnit;
		final float x = unit.getX();
		final float y = unit.getY();
		// The shadow moves by the change in position, so this must run before location is
		// overwritten: going from x 100 to x 132 moves it by 32.
		if (this.shadow != null) {
			this.shadow.move(x - this.location[0], y - this.location[1], viewer.terrain.centerOffset);
		}
		this.location[0] = x;
		this.location[1] = y;
		// The height is the viewer's base for the point plus the unit's flying height: a base of
		// 50 and a height of 120 give 170.
		this.location[2] = viewer.getFlyHeightBase(unit, x, y) + unit.getFlyHeight();
		if (this.instance != null) {
			this.instance.setLocation(this.location[0], this.location[1], this.location[2]);
			face();
			// A shown ghost hides the real model so only one of them appears; fogGhostMaskChanged
			// applies the same rule.
			final boolean hide = unit.isHidden() || ((this.fogGhost != null) && this.fogGhost.isShown());
			// The instance is switched only when the wanted state differs from its current one.
			if (hide != this.instance.hidden()) {
				if (hide) {
					this.instance.hide();
				}
				else {
					this.instance.show();
				}
			}
			// One queued name starts per call, only when no sequence is set (a negative index) or
			// the last one ended; the rest wait for later frames.
			if (!this.scriptQueue.isEmpty() && ((this.instance.sequence < 0) || this.instance.sequenceEnded)) {
				playNamed(this.scriptQueue.poll(), true);
			}
			final RenderUnit target = this.lookAtTarget == null ? null : viewer.getRenderPeer(this.lookAtTarget);
			if (target != null) {
				this.instance.lookAt(this.lookAtBone, target.location[0] + this.lookAtOffset[0],
						target.location[1] + this.lookAtOffset[1], target.location[2] + this.lookAtOffset[2]);
			}
		}
	}

	/** The unit was moved at once (not walked): its peer and decals go there now. */
	public void repositioned(final War3MapViewer viewer) {
		// The location is updated first, so the building shadow, which only moves here, goes to
		// the new point.
		updateAnimations(viewer);
		if (this.buildingShadow != null) {
			this.buildingShadow.move(this.location[0], this.location[1]);
		}
	}

	private void face() {
		if (this.instance != null) {
			// Turns about the vertical z axis by the drawn facing, in degrees as setFromAxis
			// takes.
			this.instance.setLocalRotation(FACING.setFromAxis(0, 0, 1, this.simulationUnit.getDrawnFacing()));
		}
	}

	@Override
	public boolean addSecondaryTag(final SecondaryTag tag) {
		// Returns whether the set changed; the tag affects the next sequence chosen, not the one
		// playing.
		return this.secondaryTags.add(tag);
	}

	@Override
	public boolean removeSecondaryTag(final SecondaryTag tag) {
		return this.secondaryTags.remove(tag);
	}

	@Override
	public void forceResetCurrentAnimation() {
		// Replays the same request at ratio 1 without rarity variants, so the choice picks up tags
		// added or removed since.
		if (this.currentAnimation != null) {
			playAnimation(true, this.currentAnimation, this.currentAnimationSecondaryTags, 1, false);
		}
	}

	/**
	 * The unit took another type: the peer shows the new type's model and shadow in place of the
	 * old, with its sounds and animation speeds, and the type's animation words.
	 */
	public void resetRenderUnit(final War3MapViewer viewer, final float x, final float y, final float z,
			final int teamColor, final CUnit unit, final RenderUnitType typeData, final boolean playSound,
			final BuildingShadow buildingShadow, final float selectionCircleScaleFactor,
			final float animationWalkSpeed, final float animationRunSpeed, final float scalingValue) {
		// The old model and building shadow are dropped before the new ones are made; the blob
		// shadow, ubersplat and fog ghost are not touched.
		if (this.instance != null) {
			this.instance.detach();
		}
		if (this.buildingShadow != null) {
			this.buildingShadow.remove();
		}
		// A temporary peer reuses the constructor's setup; its constructor also takes the unit's
		// listener and plays a stand on the new instance, which is why the listener is set back to
		// this peer below.
		final RenderUnit fresh = new RenderUnit(viewer, x, y, z, teamColor, unit, typeData, buildingShadow,
				selectionCircleScaleFactor, animationWalkSpeed, animationRunSpeed, scalingValue);
		this.instance = fresh.instance;
		this.typeData = typeData;
		this.buildingShadow = buildingShadow;
		this.soundset = fresh.soundset;
		this.specialArtModel = fresh.specialArtModel;
		this.selectionScale = fresh.selectionScale;
		this.playerIndex = teamColor;
		this.animationWalkSpeed = animationWalkSpeed;
		this.animationRunSpeed = animationRunSpeed;
		System.arraycopy(fresh.location, 0, this.location, 0, 3);
		// The old type's tags are replaced by the new type's, not merged.
		this.secondaryTags.clear();
		this.secondaryTags.addAll(typeData.getRequiredAnimationNames());
		unit.setUnitAnimationListener(this);
		// The ready response plays only when asked and when the new soundset has one.
		if (playSound && (this.soundset != null) && (this.soundset.ready != null)) {
			this.soundset.ready.playUnitResponse(viewer.worldScene == null ? null : viewer.worldScene.audioContext,
					this);
		}
		// With no new instance, playAnimation returns early, so this null remains as the record.
		this.currentAnimation = null;
		playAnimation(true, PrimaryTag.STAND, this.secondaryTags, 1, true);
	}

	@Override
	public void playAnimation(final boolean force, final PrimaryTag animationName,
			final EnumSet<SecondaryTag> secondaryAnimationTags, final float speedRatio,
			final boolean allowRarityVariations) {
		// Without an instance, nothing is recorded, so the next request with an instance always
		// plays.
		if (this.instance == null) {
			return;
		}
		// An unforced request equal to the current one in both tag and tags leaves the playing
		// sequence running.
		if (!force && (animationName == this.currentAnimation)
				&& secondaryAnimationTags.equals(this.currentAnimationSecondaryTags)) {
			return;
		}
		this.currentAnimation = animationName;
		// A copy is kept, so later changes by the caller leave the repeat check alone.
		this.currentAnimationSecondaryTags = EnumSet.copyOf(secondaryAnimationTags.isEmpty()
				? EnumSet.noneOf(SecondaryTag.class) : secondaryAnimationTags);
		// A merged copy, so the request's tags never leak into the unit's own set.
		final EnumSet<SecondaryTag> tags = EnumSet.copyOf(this.secondaryTags);
		tags.addAll(secondaryAnimationTags);
		final IndexedSequence sequence = SequenceUtils.randomSequence(this.instance, animationName, tags,
				allowRarityVariations);
		// When no sequence matches, the speed stays as it was.
		if (sequence != null) {
			// Only walking scales with the unit's speed: at ratio 1, a unit speed of 270 over a
			// walk speed of 180 plays at 1.5.
			setSpeed(animationName == PrimaryTag.WALK ? speedRatio * walkSpeedScale() : speedRatio);
		}
	}

	private void setSpeed(final float speed) {
		// The speed is stored without the time scale, so setTimeScale can reapply it.
		this.animationSpeed = speed;
		this.instance.setAnimationSpeed(speed * this.timeScale);
	}

	/**
	 * Plays the animation that a script names: the words of an animation ("attack slam"), with the
	 * unit's own, or else a sequence's own name. What the script queued before is dropped.
	 */
	public void playScriptAnimation(final String name, final boolean allowRarityVariations) {
		// Clearing first means the new animation is not followed by earlier queued ones.
		this.scriptQueue.clear();
		playNamed(name, allowRarityVariations);
	}

	/** Plays the animation that a script names once the one playing, and those queued before it, have ended. */
	public void queueScriptAnimation(final String name) {
		if (name != null) {
			this.scriptQueue.add(name);
		}
	}

	/** Plays the model's sequence of the index, as a script asks; an index of none changes nothing. */
	public void playScriptSequence(final int index) {
		this.scriptQueue.clear();
		playSequence(index);
	}

	private void playSequence(final int index) {
		// An out-of-range index changes nothing, though the script queue is already cleared by the
		// caller.
		if ((this.instance != null) && (index >= 0) && (index < this.instance.model.getSequences().size())) {
			// The unit plays no animation of its own now: the next one that it asks for plays.
			this.currentAnimation = null;
			this.instance.setSequence(index);
			// A raw sequence plays at its own rate, times the time scale.
			setSpeed(1);
		}
	}

	private void playNamed(final String name, final boolean allowRarityVariations) {
		if ((this.instance == null) || (name == null)) {
			return;
		}
		final EnumSet<PrimaryTag> primary = EnumSet.noneOf(PrimaryTag.class);
		final EnumSet<SecondaryTag> secondary = EnumSet.noneOf(SecondaryTag.class);
		// A name that parses as tags plays forced as one of its primary tags; only when parsing
		// fails is it matched against sequence names.
		if (Sequence.populateTags(primary, secondary, name)) {
			playAnimation(true, Sequence.any(primary), secondary, 1, allowRarityVariations);
			return;
		}
		// Among sequences of that name, the choice uses Math.random and the rarity flag.
		final IndexedSequence sequence = SequenceUtils.selectSequenceByName(name, this.instance.model.getSequences(),
				allowRarityVariations, Math::random);
		if (sequence != null) {
			playSequence(sequence.index);
		}
	}

	/** The unit's animations play that many times their speed from now on; 0 holds them still. */
	public void setTimeScale(final float timeScale) {
		// Stored even without an instance, so every later setSpeed uses it; 0 freezes the model.
		this.timeScale = timeScale;
		if (this.instance != null) {
			this.instance.setAnimationSpeed(this.animationSpeed * timeScale);
		}
	}

	/** Seconds over which the unit's pose turns from one animation into the next. */
	public void setBlendTime(final float seconds) {
		if (this.instance != null) {
			this.instance.blendTime = seconds;
		}
	}

	/**
	 * The bone of the name turns to face the unit, at the offset from it, until the script resets it
	 * with a null unit.
	 */
	public void lookAt(final String bone, final CUnit target, final float x, final float y, final float z) {
		this.lookAtBone = bone;
		this.lookAtTarget = target;
		this.lookAtOffset[0] = x;
		this.lookAtOffset[1] = y;
		this.lookAtOffset[2] = z;
		// A null target clears the look at once; a new target is applied at the next
		// updateAnimations.
		if ((target == null) && (this.instance != null)) {
			this.instance.lookAt(null, 0, 0, 0);
		}
	}

	/** How fast the walk plays for the unit's speed: the type's walk speed is the model's own. */
	private float walkSpeedScale() {
		final float speed = this.simulationUnit.getSpeed();
		// If either speed is 0 or less, the walk plays at its own rate: walk speed 0 or a stopped
		// unit gives 1.
		return (this.animationWalkSpeed > 0) && (speed > 0) ? speed / this.animationWalkSpeed : 1;
	}

	@Override
	public void playStopAnimation() {
		// Not forced, so a stand that is already playing with no tags keeps running.
		playAnimation(false, PrimaryTag.STAND, SequenceUtils.EMPTY, 1, true);
	}

	/** The unit plays what it played before again, from its start. */
	public void resetAnimation() {
		// With nothing recorded, for example after a raw sequence, the unit falls back to
		// standing.
		final PrimaryTag animation = this.currentAnimation == null ? PrimaryTag.STAND : this.currentAnimation;
		playAnimation(true, animation, this.currentAnimationSecondaryTags, 1, true);
	}

	public void setAnimationWalkSpeed(final float animationWalkSpeed) {
		this.animationWalkSpeed = animationWalkSpeed;
	}

	public void setAnimationRunSpeed(final float animationRunSpeed) {
		this.animationRunSpeed = animationRunSpeed;
	}

	public float getAnimationRunSpeed() {
		return this.animationRunSpeed;
	}

	/** The unit shows the colour of the player. */
	public void setPlayerColor(final int playerColor) {
		this.playerIndex = playerColor;
		if (this.instance != null) {
			this.instance.setTeamColor(playerColor);
		}
	}

	public void setVertexColoring(final War3MapViewer viewer, final float red, final float green, final float blue) {
		// The alpha set last is kept.
		setVertexColoring(viewer, red, green, blue, this.vertexColor[3]);
	}

	/** The unit's model is tinted by the colour (and made see-through by the alpha). */
	public void setVertexColoring(final War3MapViewer viewer, final float red, final float green, final float blue,
			final float alpha) {
		this.vertexColor[0] = red;
		this.vertexColor[1] = green;
		this.vertexColor[2] = blue;
		this.vertexColor[3] = alpha;
		if (this.instance != null) {
			this.instance.setVertexColor(red, green, blue, alpha);
		}
	}

	public void setVertexColoring(final War3MapViewer viewer, final Color color) {
		setVertexColoring(viewer, color.r, color.g, color.b, color.a);
	}

	/**
	 * The unit that the selection goes to in this one's place, as a unit that turns into another
	 * hands its selection on; null for none.
	 */
	public void setPreferredSelectionReplacement(final RenderUnit replacement) {
		this.preferredSelectionReplacement = replacement;
	}

	public RenderUnit getPreferredSelectionReplacement() {
		return this.preferredSelectionReplacement;
	}

	/** Whether the two are selected as one group: units of one type and one player. */
	public boolean groupsWith(final RenderUnit other) {
		return (other != null) && (this.simulationUnit.getTypeId().equals(other.simulationUnit.getTypeId()))
				&& (this.simulationUnit.getPlayerIndex() == other.simulationUnit.getPlayerIndex());
	}

	/** What landmark the minimap shows the unit as: a gold mine, a neutral building, or none. */
	public static int minimapLandmarkKindOf(final CUnit unit) {
		if (unit.getGoldMineData() != null) {
			return LANDMARK_GOLD_MINE;
		}
		// A gold mine is checked first, so it is never a neutral building. Other buildings count
		// only when owned by the last four player slots.
		return unit.isBuilding() && (unit.getPlayerIndex() >= (ZalsalixConstants.MAX_PLAYERS - 4))
				? LANDMARK_NEUTRAL_BUILDING : LANDMARK_NONE;
	}

	/** The ghost that the fog of war shows of the unit from now on. */
	public void setFogGhost(final RenderFogGhost fogGhost) {
		this.fogGhost = fogGhost;
	}

	public RenderFogGhost getFogGhost() {
		return this.fogGhost;
	}

	/** The unit's ghost left the world. */
	public void fogGhostRemoved(final RenderFogGhost ghost) {
		// Only the current ghost is cleared, so removing an older ghost after a new one was set
		// keeps the new one.
		if (this.fogGhost == ghost) {
			this.fogGhost = null;
		}
	}

	/**
	 * The unit's ghost was masked or shown again: the unit's own model shows only while no ghost
	 * stands for it.
	 */
	public void fogGhostMaskChanged(final War3MapViewer viewer) {
		if (this.instance != null) {
			// This is the same rule updateAnimations applies each frame, applied here at once.
			if (((this.fogGhost != null) && this.fogGhost.isShown()) || this.simulationUnit.isHidden()) {
				this.instance.hide();
			}
			else {
				this.instance.show();
			}
		}
	}

	/** The peer leaves the world: its decals leave the ground and the unit stops telling it. */
	public void onRemove(final War3MapViewer viewer) {
		if (this.shadow != null) {
			// Each decal is nulled after it goes, so a second onRemove skips it. The model
			// instance is left as it is.
			this.shadow.destroy(null, viewer.terrain.centerOffset);
			this.shadow = null;
		}
		if (this.uberSplat != null) {
			this.uberSplat.destroy(null, viewer.terrain.centerOffset);
			this.uberSplat = null;
		}
		if (this.buildingShadow != null) {
			this.buildingShadow.remove();
			this.buildingShadow = null;
		}
		// The listener is reset only if it is still this peer, so a peer that has since taken the
		// unit keeps receiving its animations.
		if (this.simulationUnit.getUnitAnimationListener() == this) {
			this.simulationUnit.setUnitAnimationListener(CUnitAnimationListener.DO_NOTHING);
		}
	}

	public BuildingShadow getBuildingShadow() {
		return this.buildingShadow;
	}
}
