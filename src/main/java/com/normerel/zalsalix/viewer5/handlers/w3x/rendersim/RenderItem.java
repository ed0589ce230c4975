/*
 * Links a simulation item to the model instance of its RenderItemType. It holds its own copy of
 * the location, which getX, getY and getZ read. A type without a model leaves the instance null,
 * so callers of getInstance must handle null. The blob shadow lives in a public field set from
 * outside the constructor; onRemove destroys it. updateItemModel detaches the old instance and
 * shadow. It then builds new ones for another type at the same location, carrying the old rotation
 * across.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;


import com.badlogic.gdx.math.Quaternion;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/** The render peer of an item on the ground: its type's model where the item lies, with its shadow. */
public class RenderItem implements RenderWidget {
	private final CItem simulationItem;
	private RenderItemType typeData;
	/** The item's model instance; null for a type without a model. */
	public MdxComplexInstance instance;
	public final float[] location = new float[3];
	public SplatMover shadow;

	public RenderItem(final War3MapViewer viewer, final RenderItemType typeData, final float x, final float y,
			final float z, final float facing, final CItem simulationItem) {
		this.simulationItem = simulationItem;
		this.typeData = typeData;
		this.location[0] = x;
		this.location[1] = y;
		this.location[2] = z;
		// A null model gives an item with no instance. Only its location and shadow stand for it.
		if (typeData.getModel() != null) {
			this.instance = (MdxComplexInstance) typeData.getModel().addInstance();
			this.instance.setLocation(x, y, z);
			// The facing is in radians about the vertical z axis.
			this.instance.setLocalRotation(new Quaternion().setFromAxisRad(0, 0, 1, facing));
			if (viewer.worldScene != null) {
				this.instance.setScene(viewer.worldScene);
			}
			SequenceUtils.randomStandSequence(this.instance);
		}
		else {
			this.instance = null;
		}
	}

	public CItem getSimulationItem() {
		return this.simulationItem;
	}

	@Override
	public CWidget getSimulationWidget() {
		return this.simulationItem;
	}

	@Override
	public MdxComplexInstance getInstance() {
		return this.instance;
	}

	/** Items are shown at one scale. */
	@Override
	public float getSelectionScale() {
		return 1;
	}

	/** An item that lies on the ground, not hidden. */
	@Override
	public boolean isSelectable(final CSimulation simulation, final int playerIndex) {
		// The player and simulation are ignored; only the item's hidden flag counts.
		return !getSimulationItem().isHidden();
	}

	public RenderItemType getTypeData() {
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

	/** The item leaves the ground: its shadow goes with it. */
	public void onRemove(final War3MapViewer viewer) {
		// The null check and the reset make a second call harmless.
		if (this.shadow != null) {
			this.shadow.destroy(null, viewer.terrain.centerOffset);
			this.shadow = null;
		}
	}

	/** The item takes the look of another type: its model and blob shadow, where the old ones stood. */
	public void updateItemModel(final War3MapViewer viewer, final RenderItemType typeData) {
		// The rotation starts as the identity, so an item that had no instance gives its new model
		// no turn.
		final Quaternion rotation = new Quaternion();
		if (this.instance != null) {
			rotation.set(this.instance.localRotation);
			this.instance.detach();
			this.instance = null;
		}
		// The old shadow is destroyed but not cleared, since the field is assigned again below.
		if (this.shadow != null) {
			this.shadow.destroy(null, viewer.terrain.centerOffset);
		}
		this.typeData = typeData;
		final MdxModel model = typeData.getModel();
		if (model != null) {
			this.instance = (MdxComplexInstance) model.addInstance();
			// The location is unchanged, so the new model appears where the old one stood.
			this.instance.setLocation(getX(), getY(), getZ());
			this.instance.setLocalRotation(rotation);
			if (viewer.worldScene != null) {
				this.instance.setScene(viewer.worldScene);
			}
			SequenceUtils.randomStandSequence(this.instance);
		}
		// The shadow is rebuilt from the new type's shadow type at the item's x and y, even when
		// the new type has no model.
		this.shadow = viewer.createBlobShadow(typeData.getRenderShadowType(), getX(), getY());
	}
}
