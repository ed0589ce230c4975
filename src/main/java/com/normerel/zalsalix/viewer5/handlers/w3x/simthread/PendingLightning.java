package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;

/**
 * The simulation side of a lightning effect. The real component is attached
 * later; operations are sent through the render commands and apply to the
 * component only if it is attached by then.
 */
public final class PendingLightning extends AllocatedHandle implements SimulationRenderComponentLightningMovable {
	private final RenderCommands commands;
	/**
	 * Volatile so that an attach made on one thread is seen by queued commands on another.
	 */
	private volatile SimulationRenderComponentLightningMovable lightning;
	/**
	 * Color and the removed flag live here, so getColor and isRemoved answer before anything is
	 * attached. Color is null until setColor.
	 */
	private float[] color;
	private boolean removed;

	public PendingLightning(final RenderCommands commands) {
		this.commands = commands;
	}

	/**
	 * Attaches the made component. If it is a handle without an id yet, it gets
	 * this handle's id.
	 */
	public void attach(final SimulationRenderComponentLightningMovable lightning) {
		// Only a CAllocatedHandle can take this id. Other components keep what they have.
		if (lightning instanceof CAllocatedHandle) {
			final CAllocatedHandle allocated = (CAllocatedHandle) lightning;
			if (allocated.getHandleId() == 0) {
				allocated.setHandleId(getHandleId());
			}
		}
		this.lightning = lightning;
	}

	@Override
	public float[] getColor() {
		return this.color;
	}

	@Override
	public boolean isRemoved() {
		return this.removed;
	}

	/**
	 * The component once it is attached, or null before that.
	 */
	public SimulationRenderComponentLightningMovable made() {
		return this.lightning;
	}

	@Override
	public void move(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2) {
		// The component is read when the command runs, not when it is sent. With commands running
		// inline, a move made before attach is dropped.
		this.commands.send(() -> {
			final SimulationRenderComponentLightningMovable target = this.lightning;
			if (target != null) {
				target.move(x1, y1, z1, x2, y2, z2);
			}
		});
	}

	@Override
	public void remove() {
		// Marked before the command, so isRemoved is true even when nothing is attached yet.
		this.removed = true;
		this.commands.send(() -> {
			final SimulationRenderComponent target = this.lightning;
			if (target != null) {
				target.remove();
			}
		});
	}

	@Override
	public void setColor(final float r, final float g, final float b, final float a) {
		// A new array on each call, so a color returned earlier does not change afterwards.
		this.color = new float[] { r, g, b, a };
		this.commands.send(() -> {
			final SimulationRenderComponentLightning target = this.lightning;
			if (target != null) {
				target.setColor(r, g, b, a);
			}
		});
	}

	@Override
	public void move(final float x1, final float y1, final float z1, final float moveTime) {
		this.commands.send(() -> {
			final SimulationRenderComponentLightningMovable target = this.lightning;
			if (target != null) {
				target.move(x1, y1, z1, moveTime);
			}
		});
	}
}
