/*
 * Prefetches art and sound for unit types that units are about to produce. Each update call first
 * finishes ready deferred texture uploads within a one-millisecond slice and returns early while
 * any remain pending. Otherwise, every POLL_FRAMES calls, it scans all units for unit-type entries
 * in their build queues and for any buildable structure matching a builder's current order. It
 * then feeds new IDs through the seen set into a FIFO queue and loads at most one queued type per
 * call.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodically polls units' build queues and structure build orders for unit
 * type IDs, then prefetches each type's portrait, projectile art and soundset,
 * one type per frame.
 */
final class MapViewerTypePrewarm {
	private static final int POLL_FRAMES = 15;

	private static final long UPLOAD_SLICE_NANOS = 1_000_000L;
	/**
	 * Never cleared, so each type ID is queued at most once for the life of this object.
	 */
	private final Set<War3ID> seen = new HashSet<>();

	private final ArrayDeque<War3ID> queue = new ArrayDeque<>();
	/**
	 * Starts at 0, so the first update that gets past the texture step polls at once, then resets
	 * to POLL_FRAMES.
	 */
	private int framesToPoll;

	public MapViewerTypePrewarm() {
	}

	private void load(final War3MapViewer viewer, final War3ID id) {
		// Texture loads are deferred while prefetching, and the previous flag is restored in
		// finally even if a lookup throws; exceptions are logged so one bad type does not stop
		// later updates.
		final boolean previousDeferTextures = viewer.setDeferTextureLoads(true);
		try {
			final RenderUnitType renderUnitType = viewer.renderUnitTypeData.get(id);
			if (renderUnitType != null) {
				renderUnitType.getPortraitModel();
			}
			final CUnitType sharedType = viewer.simulation.getUnitData().getUnitType(id);
			if (sharedType != null) {
				for (final CUnitAttack attack : sharedType.getAttacks()) {
					// Only missile and instant attacks supply projectile art; other attack kinds
					// and empty paths load nothing.
					String projArt = null;
					if (attack instanceof CUnitAttackMissile) {
						projArt = ((CUnitAttackMissile) attack).getProjectileArt();
					} else if (attack instanceof CUnitAttackInstant) {
						projArt = ((CUnitAttackInstant) attack).getProjectileArt();
					}
					if (projArt != null && !projArt.isEmpty()) {
						viewer.loadModelMdx(projArt);
					}
				}
			}
			final UnitSoundset soundset = viewer.renderUnitTypeData.getSoundset(id);
			if (soundset != null) {
				soundset.ready.prefetch();
				soundset.what.prefetch();
			}
		} catch (final RuntimeException e) {
			Log.error(e);
		} finally {
			viewer.setDeferTextureLoads(previousDeferTextures);
		}
	}

	private void offer(final War3ID id) {
		if (this.seen.add(id)) {
			this.queue.add(id);
		}
	}

	private void poll(final War3MapViewer viewer) {
		final List<CUnit> units = viewer.simulation.getUnits();
		for (int i = 0, n = units.size(); i < n; i++) {
			final CUnit unit = units.get(i);
			final War3ID[] queue = unit.getBuildQueue();
			final CUnit.QueueItemType[] t = unit.getBuildQueueTypes();
			for (int j = 0; j < queue.length; j++) {
				// The types array is read in parallel with the queue by index, and only UNIT
				// entries count.
				if (t[j] == CUnit.QueueItemType.UNIT && queue[j] != null) {
					this.offer(queue[j]);
				}
			}
			final java.util.List<War3ID> structuresBuilt = unit.getUnitType().getStructuresBuilt();
			if (!structuresBuilt.isEmpty()) {
				final COrder order = unit.getCurrentOrder();
				if (order != null) {
					for (int s = 0, m = structuresBuilt.size(); s < m; s++) {
						// The builder's current order ID is compared with each structure's raw ID
						// value; a match means that structure is being ordered, and only the first
						// match is offered.
						if (structuresBuilt.get(s).getValue() == order.getOrderId()) {
							this.offer(structuresBuilt.get(s));
							break;
						}
					}
				}
			}
		}
	}

	public void update(final War3MapViewer viewer) {
		if (viewer.hasDeferredTextures()) {
			final long deadline = System.nanoTime() + UPLOAD_SLICE_NANOS;
			// Finish ready deferred textures within the time slice.
			while (viewer.finishReadyDeferredTexture() && System.nanoTime() < deadline) {
			}
			if (viewer.hasDeferredTextures()) {
				// While textures are still pending, polling and prefetching wait so that new
				// deferred loads do not pile up.
				return;
			}
		}
		if (--this.framesToPoll <= 0) {
			this.framesToPoll = POLL_FRAMES;
			this.poll(viewer);
		}
		final War3ID next = this.queue.poll();
		if (next != null) {
			this.load(viewer, next);
		}
	}
}
