/*
 * Holds a savable copy of a lightning effect and can recreate it after loading, following the same
 * pattern as the effect copies. of() creates or refreshes the copy linked to a render lightning,
 * and show() builds a new one and links it back. Lightning between a source unit and a target
 * widget is rebuilt through their render peers; otherwise it is drawn between the six stored
 * coordinates. Setters record the new state and forward it to the live lightning when there is
 * one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.LiveRenderObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;

import java.util.Set;

public final class SavedLightning extends AllocatedHandle implements SimulationRenderComponentLightningMovable, SavedAddedFields {
	private boolean checkVisibility;

	private float[] color;

	private float lifeSpan;

	/**
	 * Read only from older saves; initAddedFields turns it into lightningName and clears it.
	 */
	private War3ID lightningId;

	private String lightningName;

	private LiveRenderObject<SimulationRenderComponentLightning> liveObject;

	private float[] points;
	private boolean removed;
	private CUnit sourceUnit;
	private CWidget targetWidget;

	public static String legacyName(final War3ID id) {
		// A null ID, or one whose value is 0, maps to the empty string.
		return id == null || id.getValue() == 0 ? "" : id.asStringValue();
	}

	private SimulationRenderComponentLightning live() {
		final LiveRenderObject<SimulationRenderComponentLightning> bridge = this.liveObject;

		return bridge == null ? null : bridge.value;
	}

	public static SavedLightning of(final RenderLightningEffect effect) {
		SavedLightning saved = (SavedLightning) effect.getSavedForm();

		// Name, handle and endpoints are copied only once, while points, color, remaining life and
		// flags are refreshed on every call.
		if (saved == null) {
			saved = new SavedLightning();
			saved.lightningName = effect.getLightningId();
			saved.setHandleId(effect.getHandleId());
			saved.sourceUnit = effect.getSourceUnit();
			saved.targetWidget = effect.getTargetWidget();
			saved.liveObject = new LiveRenderObject<>(effect);
			effect.setSavedForm(saved);
		}

		saved.points = effect.getPoints();
		saved.color = effect.getColor();
		saved.lifeSpan = effect.getLifeSpanRemaining();
		saved.removed = effect.isRemoved();
		saved.checkVisibility = effect.isCheckVisibility();

		return saved;
	}

	@Override
	public float[] getColor() {
		return this.color;
	}

	@Override
	public void initAddedFields(final Set<String> fields) {
		// Convert a lightning ID read from an older save into its name
		if (this.lightningId != null) {
			this.lightningName = legacyName(this.lightningId);
			this.lightningId = null;
		}
	}

	@Override
	public boolean isRemoved() {
		// Reports removed if either the stored flag is set or the live lightning says so.
		return this.removed || live() != null && live().isRemoved();
	}

	@Override
	public void move(final float x, final float y, final float z, final float x2, final float y2, final float z2) {
		// Moves only a live lightning that supports moving; otherwise the call does nothing and
		// the stored points stay as they were.
		if (live() instanceof SimulationRenderComponentLightningMovable) {
			((SimulationRenderComponentLightningMovable) live()).move(x, y, z, x2, y2, z2);
		}
	}

	@Override
	public void remove() {
		this.removed = true;

		if (live() != null) {
			live().remove();
		}
	}

	@Override
	public void setColor(final float red, final float green, final float blue, final float alpha) {
		this.color = new float[] { red, green, blue, alpha };

		if (live() != null) {
			live().setColor(red, green, blue, alpha);
		}
	}

	public void show(final War3MapViewer viewer) {
		if (this.removed || live() != null || this.lightningName == null) {
			return;
		}

		SimulationRenderComponentLightning effect;

		if (this.sourceUnit != null) {
			final RenderUnit source = viewer.getRenderPeer(this.sourceUnit);
			final RenderWidget target = viewer.getRenderPeer(this.targetWidget);

			// Both endpoints need render peers. If either is missing, nothing is created and the
			// copy stays unlinked, so a later show() can try again.
			if (source == null || target == null) {
				return;
			}

			// A remaining life of zero or less is passed on as -1.
			final float duration = this.lifeSpan > 0 ? this.lifeSpan : -1;
			effect = viewer.createLightning(this.lightningName, source, target, Float.valueOf(duration));
		} else {
			effect = viewer.createLightning(this.lightningName, this.points[0], this.points[1], this.points[2],
					this.points[3], this.points[4], this.points[5], this.checkVisibility);
		}

		this.liveObject = new LiveRenderObject<>(effect);

		// Only a RenderLightningEffect can hold the copy, which lets of() find the same copy
		// again.
		if (effect instanceof RenderLightningEffect) {
			((RenderLightningEffect) effect).setSavedForm(this);
		}

		if (this.color != null) {
			effect.setColor(this.color[0], this.color[1], this.color[2], this.color[3]);
		}
	}

	@Override
	public void move(final float x0, final float y0, final float x1, final float y1) {
		if (live() instanceof SimulationRenderComponentLightningMovable) {
			((SimulationRenderComponentLightningMovable) live()).move(x0, y0, x1, y1);
		}
	}
}
