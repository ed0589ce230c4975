/*
 * Holds a savable copy of a spell effect's state and can rebuild the live effect from it after
 * loading. of() either creates the copy and links it to the effect, or refreshes the copy already
 * linked. show() creates a new render effect from the stored fields and links it back the same
 * way. While an effect is live, the setters update both the stored field and the effect, so the
 * copy stays current.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.LiveRenderObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.Arrays;

public final class SavedEffect extends AllocatedHandle implements SimulationRenderComponentModel, ScriptEffect {
	private String[] attachPoints;
	private boolean ended;

	/**
	 * Wraps the current render effect. live() yields null when there is none, and then the setters
	 * change only the stored fields.
	 */
	private LiveRenderObject<RenderSpellEffect> liveObject;

	private String modelName;

	private float pitch;

	private float roll;

	@SavedDefault("1")
	private float scaleX = 1;

	@SavedDefault("1")
	private float scaleY = 1;

	@SavedDefault("1")
	private float scaleZ = 1;

	private CWidget widget;
	private float x;
	private float y;
	private float yaw;
	private float z;

	private RenderSpellEffect live() {
		final LiveRenderObject<RenderSpellEffect> bridge = this.liveObject;

		return bridge == null ? null : bridge.value;
	}

	public static SavedEffect of(final RenderSpellEffect effect) {
		// The effect keeps its copy, so repeated calls refresh one object instead of making new
		// ones. Identity, widget and attach points are copied only the first time.
		SavedEffect saved = (SavedEffect) effect.getSavedForm();

		if (saved == null) {
			saved = new SavedEffect();
			saved.modelName = effect.getModelName();
			saved.setHandleId(effect.getHandleId());
			saved.widget = effect.getWidget();
			saved.attachPoints = effect.getAttachPoints() == null ? null
					: effect.getAttachPoints().toArray(new String[0]);
			saved.x = effect.getPointX();
			saved.y = effect.getPointY();
			saved.yaw = effect.getYaw();
			saved.liveObject = new LiveRenderObject<>(effect);
			effect.setSavedForm(saved);
		}

		saved.z = effect.getLocalZ();

		// Only an effect placed at a point refreshes its position and facing here; one on a widget
		// keeps the values from its first capture.
		if (saved.widget == null) {
			saved.x = effect.getPlacedX();
			saved.y = effect.getPlacedY();
			saved.yaw = effect.getYaw();
		}

		saved.pitch = effect.getScriptPitch();
		saved.roll = effect.getScriptRoll();
		saved.scaleX = effect.getSavedScaleX();
		saved.scaleY = effect.getSavedScaleY();
		saved.scaleZ = effect.getSavedScaleZ();
		// An effect that is no longer lasting is stored as ended, and show() will not rebuild it.
		saved.ended = !effect.isLasting();

		return saved;
	}

	@Override
	public RenderSpellEffect getLiveEffect() {
		return live();
	}

	@Override
	public void remove() {
		this.ended = true;

		if (live() != null) {
			live().setAnimations(RenderSpellEffect.DEATH_ONLY, true);
		}
	}

	@Override
	public void removeWithoutDeath() {
		this.ended = true;

		if (live() != null) {
			live().removeWithoutDeath();
		}
	}

	@Override
	public void setHeight(final float localZ) {
		this.z = localZ;

		if (live() != null) {
			live().setHeight(localZ);
		}
	}

	@Override
	public void setKillWhenDone(final boolean killWhenDone) {
		this.ended = killWhenDone;

		if (live() != null) {
			live().setKillWhenDone(killWhenDone);
		}
	}

	public void show(final War3MapViewer viewer) {
		// Skips ended effects, ones already live, and copies with no model.
		if (this.ended || live() != null || this.modelName == null) {
			return;
		}

		// A unit target with no render peer cannot host the effect yet, so nothing is created and
		// a later call may try again.
		if (this.widget instanceof CUnit && viewer.getRenderPeer((CUnit) this.widget) == null) {
			return;
		}

		final RenderSpellEffect effect = this.widget != null
				? viewer.addSpecialEffectTarget(this.modelName, this.widget,
						this.attachPoints == null ? null : Arrays.asList(this.attachPoints))
				: viewer.addSpecialEffect(this.modelName, this.x, this.y, this.yaw);

		if (effect == null) {
			return;
		}

		this.liveObject = new LiveRenderObject<>(effect);
		effect.setSavedForm(this);
		effect.holdUntilDestroyed();
		effect.setAnimations(RenderSpellEffect.STAND_THEN_DEATH, false);

		// Height and orientation apply only to point effects, and a pitch and roll of zero leave
		// the default orientation untouched.
		if (this.widget == null) {
			effect.setHeight(this.z);

			if (this.pitch != 0 || this.roll != 0) {
				effect.setScriptOrientation(this.yaw, this.pitch, this.roll);
			}
		}

		if (this.scaleX != 1 || this.scaleY != 1 || this.scaleZ != 1) {
			effect.setScriptMatrixScale(this.scaleX, this.scaleY, this.scaleZ);
		}
	}
}
