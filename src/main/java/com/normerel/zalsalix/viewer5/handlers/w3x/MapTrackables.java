/*
 * Keeps a render effect alive for each trackable that has a model, and lets a ray pick the nearest
 * one. add puts each distinct trackable into a square cell of a ground grid and grows that cell's
 * bounds. update is called per frame and runs refresh on every sixth call. refresh activates the
 * spots of cells inside the camera's test sphere and releases those of cells outside a wider one;
 * update then advances the animation of every active spot. pick looks only at cells that hold
 * active spots and whose padded bounds the ray crosses. The active list, each cell's activeSpots
 * count and each spot's active flag change together, inside activate and drop.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model sprites of trackables. Spots are grouped into fixed cells, so picking only
 * tests the spots of cells the ray reaches. Only spots of cells near the camera are
 * activated, a limited number per refresh, and active spots of cells far from the camera
 * are released again.
 */
final class MapTrackables {
	/**
	 * Side of a grid cell in world units. For example, x = -10 falls in cell floor(-10 / 1024) =
	 * -1, whose centre is (-1 + 0.5) * 1024 = -512.
	 */
	private static final float CELL = 1024f;
	/**
	 * Padding added on each side of a cell's x and y bounds before the ray test, so a ray passing
	 * up to 768 units outside the outermost spot positions still reaches the cell's spots.
	 */
	private static final float REACH = 768f;
	private static final float RELEASE_EXTRA = 1024f;
	private static final float NEAR_MARGIN = 2048f;
	/**
	 * One fixed height range is used for every cell in the ray test, since cells keep no z bounds.
	 */
	private static final float MIN_Z = -4096f;
	private static final float MAX_Z = 8192f;
	/**
	 * Caps activation attempts per refresh across all cells, failed attempts included; cells
	 * earlier in creation order are served first.
	 */
	private static final int ACTIVATIONS_PER_REFRESH = 96;
	private static final int REFRESH_FRAMES = 6;

	private final Map<SpotKey, Spot> spotsByKey = new HashMap<>();
	private final Map<Long, Cell> cellsByIndex = new HashMap<>();
	private final List<Cell> cells = new ArrayList<>();
	/**
	 * Spots whose effect is live, in activation order. Loops over it run backwards, so removing at
	 * an index does not skip the next entry.
	 */
	private final List<Spot> active = new ArrayList<>();
	private final Vector3 center = new Vector3();
	private int frame;

	public void add(final CTrackable trackable) {
		if (trackable.getModelPath().isEmpty()) {
			return;
		}
		final SpotKey key = new SpotKey(trackable);
		// A second trackable with the same model, position and facing is ignored, so pick can only
		// ever return the one added first.
		if (spotsByKey.containsKey(key)) {
			return;
		}
		final int cellX = (int) Math.floor(trackable.getX() / CELL);
		final int cellY = (int) Math.floor(trackable.getY() / CELL);
		// Packs cellX into the high 32 bits and cellY into the low 32 bits. The mask stops a
		// negative cellY from sign-extending over cellX: cellX 1 and cellY -1 give 0x1FFFFFFFF.
		final long cellIndex = (((long) cellX) << 32) | (cellY & 0xFFFFFFFFL);
		Cell cell = cellsByIndex.get(cellIndex);
		if (cell == null) {
			cell = new Cell((cellX + 0.5f) * CELL, (cellY + 0.5f) * CELL);
			cellsByIndex.put(cellIndex, cell);
			cells.add(cell);
		}
		final Spot spot = new Spot(trackable, cell);
		spotsByKey.put(key, spot);
		cell.spots.add(spot);
		// The bounds follow the actual spot positions rather than the cell square, so rayTouches
		// tests the tightest box around the spots.
		cell.minX = Math.min(cell.minX, trackable.getX());
		cell.maxX = Math.max(cell.maxX, trackable.getX());
		cell.minY = Math.min(cell.minY, trackable.getY());
		cell.maxY = Math.max(cell.maxY, trackable.getY());
	}

	public CTrackable pick(final Ray ray, final Vector3 intersection, final Camera camera) {
		if (active.isEmpty()) {
			return null;
		}
		CTrackable picked = null;
		float pickedDistance = Float.MAX_VALUE;
		for (int i = 0, l = cells.size(); i < l; i++) {
			final Cell cell = cells.get(i);
			if (cell.activeSpots == 0) {
				continue;
			}
			if (!rayTouches(ray, cell)) {
				continue;
			}
			for (int j = 0, c = cell.spots.size(); j < c; j++) {
				final Spot spot = cell.spots.get(j);
				if (!spot.active) {
					continue;
				}
				final MdxComplexInstance instance = spot.effect.getModelInstance();
				if (instance == null || !instance.shown() || !instance.isVisible(camera)) {
					continue;
				}
				// Models without geosets are tested against their bounds, and the others with the
				// collision test. Each test writes into intersection, so every later candidate
				// overwrites it.
				final boolean hit = instance.model.geosets.isEmpty()
						? instance.intersectRayBounds(ray, intersection)
						: instance.intersectRayWithCollision(ray, intersection, true, true);
				if (!hit) {
					continue;
				}
				// Squared distance is enough for ordering. On an exact tie the lower handle id
				// wins, so the result does not depend on cell or list order.
				final float distance = intersection.dst2(ray.origin);
				if (distance < pickedDistance
						|| (distance == pickedDistance && picked != null && spot.owner.getHandleId() < picked.getHandleId())) {
					pickedDistance = distance;
					picked = spot.owner;
				}
			}
		}
		return picked;
	}

	private static boolean rayTouches(final Ray ray, final Cell cell) {
		// Slab test: near starts at 0, so boxes wholly behind the ray origin are rejected, and
		// each axis narrows [near, far]. For example, origin x 0, direction x 1 and spots between
		// 1000 and 1200 give t in [232, 1968].
		float near = 0f;
		float far = Float.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			final float origin;
			final float direction;
			final float min;
			final float max;
			if (i == 0) {
				origin = ray.origin.x;
				direction = ray.direction.x;
				min = cell.minX - REACH;
				max = cell.maxX + REACH;
			}
			else if (i == 1) {
				origin = ray.origin.y;
				direction = ray.direction.y;
				min = cell.minY - REACH;
				max = cell.maxY + REACH;
			}
			else {
				origin = ray.origin.z;
				direction = ray.direction.z;
				min = MIN_Z;
				max = MAX_Z;
			}
			// A ray parallel to this axis never enters or leaves the slab, so it passes only if
			// its origin already lies inside.
			if (Math.abs(direction) < 1e-9f) {
				if (origin < min || origin > max) {
					return false;
				}
				continue;
			}
			float t0 = (min - origin) / direction;
			float t1 = (max - origin) / direction;
			if (t0 > t1) {
				final float swap = t0;
				t0 = t1;
				t1 = swap;
			}
			near = Math.max(near, t0);
			far = Math.min(far, t1);
			if (near > far) {
				return false;
			}
		}
		return true;
	}

	public void update(final War3MapViewer viewer, final float deltaTime) {
		if (cells.isEmpty()) {
			return;
		}
		// Refresh runs on calls 0, 6, 12 and so on, while animations advance on every call.
		if (frame++ % REFRESH_FRAMES == 0) {
			refresh(viewer);
		}
		for (int i = active.size() - 1; i >= 0; i--) {
			final Spot spot = active.get(i);
			// A true result removes the spot for good, because marking it unusable keeps refresh
			// from creating its effect again.
			if (spot.effect.updateAnimations(viewer, deltaTime)) {
				spot.unusable = true;
				drop(spot, i);
			}
		}
	}

	private void refresh(final War3MapViewer viewer) {
		final Camera camera = viewer.worldScene.camera;
		int budget = ACTIVATIONS_PER_REFRESH;
		for (int i = 0, l = cells.size(); i < l; i++) {
			final Cell cell = cells.get(i);
			center.set(cell.centerX, cell.centerY, 0);
			// near cells get their spots activated; cells beyond the wider sphere are released
			if (camera.testSphere(center, 3540.1729f)) {
				for (int j = 0, c = cell.spots.size(); j < c && budget > 0; j++) {
					final Spot spot = cell.spots.get(j);
					if (!spot.active && !spot.unusable) {
						// The budget drops before activate runs, so a failed creation also uses up
						// an attempt, and once it reaches zero the remaining near cells wait for a
						// later refresh.
						budget--;
						activate(viewer, spot);
					}
				}
			}
			else if (cell.activeSpots > 0 && !camera.testSphere(center, 4564.173f)) {
				for (int j = active.size() - 1; j >= 0; j--) {
					final Spot spot = active.get(j);
					// A spot whose release returns false stays active and is tried again on the
					// next refresh that finds its cell outside the wider sphere.
					if (spot.cell == cell && spot.effect.release()) {
						drop(spot, j);
					}
				}
			}
		}
	}

	private void activate(final War3MapViewer viewer, final Spot spot) {
		final CTrackable trackable = spot.owner;
		// The trackable's facing is converted from degrees to radians for the effect.
		final RenderSpellEffect effect = MapViewerEffects.createSpecialEffect(viewer, trackable.getModelPath(),
				trackable.getX(), trackable.getY(), (float) Math.toRadians(trackable.getFacing()), false);
		if (effect == null) {
			// A model that yields no effect is marked unusable, so later refreshes skip it.
			spot.unusable = true;
			return;
		}
		effect.setKillWhenDone(false);
		spot.effect = effect;
		spot.active = true;
		spot.cell.activeSpots++;
		active.add(spot);
	}

	/**
	 * index must be the spot's current position in active, which the backward loops of the callers
	 * keep valid.
	 */
	private void drop(final Spot spot, final int index) {
		active.remove(index);
		spot.cell.activeSpots--;
		spot.active = false;
		spot.effect = null;
	}

	public int activeCount() {
		return active.size();
	}

	private static final class Cell {
		private final float centerX;
		private final float centerY;
		private final List<Spot> spots = new ArrayList<>();
		private int activeSpots;
		/**
		 * The bounds start at extreme values, so the first added spot sets both the minimum and
		 * the maximum.
		 */
		private float minX = Float.MAX_VALUE;
		private float minY = Float.MAX_VALUE;
		private float maxX = -Float.MAX_VALUE;
		private float maxY = -Float.MAX_VALUE;

		private Cell(final float centerX, final float centerY) {
			this.centerX = centerX;
			this.centerY = centerY;
		}
	}

	private static final class Spot {
		private final CTrackable owner;
		private final Cell cell;
		private RenderSpellEffect effect;
		private boolean active;
		private boolean unusable;

		private Spot(final CTrackable owner, final Cell cell) {
			this.owner = owner;
			this.cell = cell;
		}
	}

	/**
	 * floatToIntBits makes 0.0 and -0.0 count as different and any NaN equal to itself,
	 * consistently in both equals and hashCode.
	 */
	private static final class SpotKey {
		private final String model;
		private final float x;
		private final float y;
		private final float facing;

		private SpotKey(final CTrackable trackable) {
			this.model = trackable.getModelPath();
			this.x = trackable.getX();
			this.y = trackable.getY();
			this.facing = trackable.getFacing();
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof SpotKey)) {
				return false;
			}
			final SpotKey other = (SpotKey) obj;
			return Float.floatToIntBits(this.x) == Float.floatToIntBits(other.x)
					&& Float.floatToIntBits(this.y) == Float.floatToIntBits(other.y)
					&& Float.floatToIntBits(this.facing) == Float.floatToIntBits(other.facing)
					&& this.model.equals(other.model);
		}

		@Override
		public int hashCode() {
			int result = this.model.hashCode();
			result = 31 * result + Float.floatToIntBits(this.x);
			result = 31 * result + Float.floatToIntBits(this.y);
			result = 31 * result + Float.floatToIntBits(this.facing);
			return result;
		}
	}
}
