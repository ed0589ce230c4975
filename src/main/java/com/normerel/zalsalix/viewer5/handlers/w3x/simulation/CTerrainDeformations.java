package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Terrain height deformations: craters, waves, ripples, bowls and random
 * fields. Live deformations age by the 50 ms game tick, are composed on top of
 * a baked permanent layer and pushed to the terrain data and the renderer.
 * Permanent craters are baked into that layer once they finish.
 */
public final class CTerrainDeformations {
	/**
	 * One live deformation, identified by its slot. A deformation can be
	 * stopped immediately or faded out over a stop duration.
	 */
	public static abstract class Deformation {
		/**
		 * Lowest slot number not held by another active deformation, so slots are reused after
		 * removal. stop(null) targets slot 0.
		 */
		private int slot;

		/**
		 * Game turn tick when the deformation was added. elapsed is always derived from this tick,
		 * never accumulated.
		 */
		private int startTick;

		/**
		 * Seconds since start, set by sync as (tick - startTick) * 0.05. For example, 30 ticks
		 * give 1.5 s.
		 */
		protected float elapsed;
		// Optional stop fade: scale the live shape by 1 - (elapsed -
		// stopStart) / stopDuration until the stop deadline is reached.
		private float stopStart;

		// A negative value means "not stopping".
		private float stopDuration = -1.0f;

		// Bounding box in grid corners.
		private int x0;
		private int x1;
		private int y0;
		private int y1;

		public abstract void bounds(CTerrainDeformations field);

		public abstract float offset(float x, float y);

		/**
		 * Shape baked into the permanent layer when the deformation finishes. By default it adds
		 * nothing.
		 */
		public float finalOffset(final float x, final float y) {
			return 0f;
		}

		/**
		 * Whether the finished deformation is baked into the permanent layer.
		 */
		public boolean leavesShape() {
			return false;
		}

		public int getSlot() {
			return this.slot;
		}

		/**
		 * For example, stopStart 1.0, stopDuration 0.5 and elapsed 1.25 give 0.5. Past the
		 * deadline the result clamps to 0.
		 */
		public float stoppedFactor() {
			if (this.stopDuration < 0f) {
				return 1f;
			}
			return Math.max(0f, 1f - (this.elapsed - this.stopStart) / this.stopDuration);
		}

		public abstract float totalTime();

		public void bounds(final CTerrainDeformations field, final float minX, final float minY, final float maxX,
				final float maxY) {
			this.x0 = field.clampColumn(minX);
			this.y0 = field.clampRow(minY);
			// clampColumn floors to the corner at or before maxX, so one more corner is added to
			// cover the far side. The result is clamped to the grid.
			this.x1 = Math.min(field.columns - 1, field.clampColumn(maxX) + 1);
			this.y1 = Math.min(field.rows - 1, field.clampRow(maxY) + 1);
		}
	}

	/**
	 * A bowl: quarter-cosine falloff from the centre, scaled by a
	 * sink/hold/fill envelope.
	 */
	private static final class Bowl extends Deformation {
		private final float x;
		private final float y;
		private final float radius;
		private final float height;
		private final float sink;
		private final float hold;
		private final float fill;

		public Bowl(final float x, final float y, final float radius, final float height, final int sinkMs,
				final int holdMs, final int fillMs) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.height = height;
			// Negative millisecond values clamp to zero.
			this.sink = Math.max(0, sinkMs) / 1000f;
			this.hold = Math.max(0, holdMs) / 1000f;
			this.fill = Math.max(0, fillMs) / 1000f;
		}

		@Override
		public float totalTime() {
			return this.sink + this.hold + this.fill;
		}

		@Override
		public void bounds(final CTerrainDeformations field) {
			bounds(field, this.x - this.radius, this.y - this.radius, this.x + this.radius, this.y + this.radius);
		}

		@Override
		public float offset(final float x, final float y) {
			final float distance = (float) StrictMath.hypot(x - this.x, y - this.y);
			if (this.radius <= 0 || distance >= this.radius) {
				return 0;
			}
			float time;
			// Envelope example: sink 0.5, hold 1, fill 0.5 and elapsed 1.75 give time = 1 - 0.25 /
			// 0.5 = 0.5.
			if (this.elapsed < this.sink) {
				time = this.elapsed / this.sink;
			}
			else if (this.elapsed < this.sink + this.hold) {
				time = 1f;
			}
			else {
				time = 1f - (this.elapsed - this.sink - this.hold) / this.fill;
			}
			// The quarter cosine is 1 at the centre and 0 at the radius. A positive height raises
			// the ground.
			return (float) (this.height * time
					* StrictMath.cos(distance / this.radius * (StrictMath.PI / 2)));
		}
	}

	/**
	 * A crater: cosine depression, full depth at the centre, zero at the
	 * radius, deepening over its duration. A permanent crater is baked into
	 * the permanent layer when it finishes.
	 */
	private static final class Crater extends Deformation {
		private final float x;
		private final float y;
		private final float radius;
		private final float depth;
		private final float duration;
		private final boolean permanent;

		public Crater(final float x, final float y, final float radius, final float depth, final int durationMs,
				final boolean permanent) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.depth = depth;
			this.duration = Math.max(0, durationMs) / 1000f;
			this.permanent = permanent;
		}

		@Override
		public float totalTime() {
			return this.duration;
		}

		// Cosine depth envelope around the crater centre.
		private float shape(final float x, final float y, final float timeFactor) {
			if (this.radius <= 0) {
				return 0;
			}
			final float distance = (float) StrictMath.hypot(x - this.x, y - this.y);
			if (distance >= this.radius) {
				return 0;
			}
			// At half the radius, cos(pi/4) is about 0.707 of the depth. A positive depth lowers
			// the ground.
			return (float) (-this.depth * timeFactor * StrictMath.cos(distance / this.radius * (StrictMath.PI / 2)));
		}

		@Override
		public void bounds(final CTerrainDeformations field) {
			bounds(field, this.x - this.radius, this.y - this.radius, this.x + this.radius, this.y + this.radius);
		}

		@Override
		public float offset(final float x, final float y) {
			// A zero duration reaches full depth immediately.
			final float timeFactor = this.duration <= 0 ? 1f : Math.min(1f, this.elapsed / this.duration);
			return shape(x, y, timeFactor);
		}

		@Override
		public float finalOffset(final float x, final float y) {
			// A crater still fading when its duration ends is baked at its current fade level.
			return stoppedFactor() * shape(x, y, 1f);
		}

		@Override
		public boolean leavesShape() {
			return this.permanent;
		}
	}

	/**
	 * Seeded noise confined to the radius: per-corner values between a
	 * {min,max} pair, hashed from (seed, x, y, interval index) and
	 * interpolated linearly between intervals.
	 */
	private static final class RandomDeformation extends Deformation {
		private final float x;
		private final float y;
		private final float radius;
		private final float minDelta;
		private final float maxDelta;
		private final float duration;
		private final float interval;
		private final int seed;

		public RandomDeformation(final float x, final float y, final float radius, final float minDelta,
				final float maxDelta, final int durationMs, final int intervalMs, final int seed) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.minDelta = minDelta;
			this.maxDelta = maxDelta;
			this.duration = Math.max(0, durationMs) / 1000f;
			// The interval is at least 0.05 s, one game tick, so position never divides by zero.
			this.interval = Math.max(CTimer.STEP_TIME, intervalMs / 1000f);
			this.seed = seed;
		}

		@Override
		public float totalTime() {
			return this.duration;
		}

		private float target(final float x, final float y, final int slot) {
			// Slot 0 (and below) is flat, so the noise ramps up from zero over the first interval.
			if (slot <= 0) {
				return 0f;
			}
			// The hash uses the corner's world coordinate bits, so a corner keeps its value
			// throughout an interval for a given seed.
			int h = this.seed ^ (Float.floatToIntBits(x) * 73856093) ^ (Float.floatToIntBits(y) * 19349663)
					^ (slot * 83492791);
			h = (h ^ (h >>> 13)) * 1540483477;
			// The low 24 bits fit a float mantissa exactly, so unit01 / 2^24 lies in [0, 1).
			final float unit01 = (h ^ (h >>> 15)) & 0x00FFFFFF;
			return this.minDelta + (this.maxDelta - this.minDelta) * (unit01 / 16777216f);
		}

		@Override
		public void bounds(final CTerrainDeformations field) {
			bounds(field, this.x - this.radius, this.y - this.radius, this.x + this.radius, this.y + this.radius);
		}

		@Override
		public float offset(final float x, final float y) {
			if (this.radius <= 0 || StrictMath.hypot(x - this.x, y - this.y) >= this.radius) {
				return 0f;
			}
			// For example, interval 0.2 and elapsed 0.5 give slot 2 and frac 0.5, halfway between
			// the targets of intervals 2 and 3.
			final float position = this.elapsed / this.interval;
			final int slot = (int) position;
			final float frac = position - slot;
			final float a = target(x, y, slot);
			final float b = target(x, y, slot + 1);
			return a + (b - a) * frac;
		}
	}

	/**
	 * A ripple: a decaying sine whose clip radius expands outward; limited
	 * mode keeps only the negative half.
	 */
	private static final class Ripple extends Deformation {
		private final float x;
		private final float y;
		private final float radius;
		private final float depth;
		private final float radiusStartPct;
		private final float period;
		private final float spaceWaves;
		private final float timeWaves;
		private final float delay;
		private final boolean limitNeg;
		private final float total;

		public Ripple(final float x, final float y, final float radius, final float depth, final int periodMs,
				final int count, final float spaceWaves, final float timeWaves, final float radiusStartPct,
				final boolean limitNeg, final int delayMs) {
			this.delay = Math.max(0, delayMs) / 1000f;
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.depth = depth;
			this.period = Math.max(0, periodMs) / 1000f;
			// count is at least 1. For example, a period of 500 ms with count 3 runs 1.5 s after
			// the delay.
			this.total = this.period * Math.max(1, count);
			this.spaceWaves = spaceWaves;
			this.timeWaves = timeWaves;
			this.radiusStartPct = radiusStartPct;
			this.limitNeg = limitNeg;
		}

		@Override
		public float totalTime() {
			return this.total + this.delay;
		}

		@Override
		public void bounds(final CTerrainDeformations field) {
			// radiusStartPct above 1 makes the clip radius start larger than the radius, so the
			// bounds must cover it.
			final float startRadius = Math.max(this.radius, this.radiusStartPct * this.radius);
			bounds(field, this.x - startRadius, this.y - startRadius, this.x + startRadius, this.y + startRadius);
		}

		// Sine carrier expanding outward, decaying by the elapsed fraction.
		@Override
		public float offset(final float x, final float y) {
			final float t = this.elapsed - this.delay;
			// Nothing shows before the delay has passed.
			if (this.radius <= 0 || this.total <= 0 || t < 0) {
				return 0f;
			}
			final float factor = Math.min(1f, t / this.total);
			// The clip radius grows from radiusStartPct of the radius to the
			// full radius.
			final float r = this.radius * (this.radiusStartPct + (1f - this.radiusStartPct) * factor);
			final float distance = (float) StrictMath.hypot(x - this.x, y - this.y);
			if (distance >= r) {
				return 0f;
			}
			// The amplitude decays linearly to zero at total.
			final double amplitude = (1f - factor) * -this.depth;
			// spaceWaves counts half-waves across the radius; timeWaves counts half-cycles per
			// period.
			final double n = this.spaceWaves * StrictMath.PI * (distance / this.radius);
			final float value = (float) (StrictMath.sin(this.timeWaves * StrictMath.PI * (t / this.period) + n)
					* amplitude);
			return this.limitNeg ? Math.min(0f, value) : value;
		}
	}

	/**
	 * A travelling wave: a trough moves from the origin along a direction over
	 * the given distance with a trailing band behind it, repeated count times.
	 */
	private static final class Wave extends Deformation {
		private final float x;
		private final float y;
		private final float dirX;
		private final float dirY;
		private final float distance;
		private final float speed;
		private final float radius;
		private final float depth;
		private final float trail;
		private final float run;
		private final int count;

		public Wave(final float x, final float y, final float dx, final float dy, final float distance,
				final float speed, final float radius, final float depth, final int trailMs, final int count) {
			this.x = x;
			this.y = y;
			// The direction is normalised. A zero vector leaves the trough at the origin.
			final float length = (float) StrictMath.hypot(dx, dy);
			this.dirX = length > 0 ? dx / length : 0f;
			this.dirY = length > 0 ? dy / length : 0f;
			this.distance = Math.max(0f, distance);
			this.speed = speed;
			this.radius = radius;
			this.depth = depth;
			this.trail = Math.max(0, trailMs) / 1000f;
			// One pass is travel time plus trail. For example, distance 1000, speed 500 and a 500
			// ms trail give 2.5 s. With speed <= 0 there is no travel.
			this.run = (speed > 0 ? this.distance / speed : 0f) + this.trail;
			this.count = Math.max(1, count);
		}

		@Override
		public float totalTime() {
			return this.run * this.count;
		}

		@Override
		public void bounds(final CTerrainDeformations field) {
			final float farX = this.x + this.dirX * this.distance;
			final float farY = this.y + this.dirY * this.distance;
			bounds(field, Math.min(this.x, farX) - this.radius, Math.min(this.y, farY) - this.radius,
					Math.max(this.x, farX) + this.radius, Math.max(this.y, farY) + this.radius);
		}

		// Crest line travels the distance, trailing band back behind it.
		@Override
		public float offset(final float x, final float y) {
			if (this.radius <= 0 || this.run <= 0) {
				return 0f;
			}
			final float phase = this.elapsed % this.run;
			final float crest = Math.min(this.distance, this.speed * phase);
			// The back of the band lags the crest by trail seconds and is clamped to [0,
			// distance].
			final float crestBack = Math.max(0f, Math.min(this.distance, this.speed * (phase - this.trail)));
			final float along = (x - this.x) * this.dirX + (y - this.y) * this.dirY;
			// The point is projected onto the path and clamped into the band, so the trough is a
			// capsule of the given radius.
			final float s = Math.max(crestBack, Math.min(crest, along));
			final float dist = (float) StrictMath.hypot(x - (this.x + this.dirX * s),
					y - (this.y + this.dirY * s));
			if (dist >= this.radius) {
				return 0f;
			}
			// Raised cosine: -depth on the band, 0 at the radius.
			final float value = (float) (-this.depth * 0.5
					* (1.0 + StrictMath.cos(dist / this.radius * StrictMath.PI)));
			// Fade the last 10% of each pass to zero.
			final float frac = phase / this.run;
			if (frac > 0.9f) {
				// For example, frac 0.95 scales the value by 0.5.
				return value * (1f - (frac - 0.9f) / 0.1f);
			}
			return value;
		}
	}

	/**
	 * Repeating per-tick timer that syncs the deformations until none remain.
	 */
	static final class UpdateTimer extends CTimer {
		private final CTerrainDeformations owner;

		public UpdateTimer(final CTerrainDeformations owner) {
			this.owner = owner;
		}

		@Override
		public void onFire(final CSimulation simulation) {
			// add re-enables repeats, so clearing them here only pauses updates while the list is
			// empty.
			this.owner.sync(simulation);
			if (this.owner.active.isEmpty()) {
				setRepeats(false);
			}
		}
	}

	/**
	 * World units per grid cell.
	 */
	private static final float CELL = 128f;
	private final List<Deformation> active = new ArrayList<>();
	private final UpdateTimer timer = new UpdateTimer(this);
	// Baked corner offsets of finished permanent deformations; null until the
	// first bake.
	private float[] permanent;
	private int columns;
	private int rows;
	private float originX;
	private float originY;
	/**
	 * -1 makes the first sync run. restore resets it to force a recompute.
	 */
	private int lastTick = -1;
	// Last pushed dirty rect [x0, y0, x1, y1] (empty when x1 < x0): next
	// push invalidates the union of this and the new one so vacated cells
	// flatten back.
	private final int[] pushedRect = { 0, 0, -1, -1 };

	private int randomSeed = 49734321;

	public CTerrainDeformations() {
	}

	private Deformation add(final CSimulation game, final Deformation deformation) {
		// Without terrain data the deformation is returned unregistered and never animates. stop
		// ignores it.
		if (!initGrid(game)) {
			return deformation;
		}
		// Existing deformations are aged to this tick before the new one is added.
		sync(game);
		int slot = 0;
		while (bySlot(slot) != null) {
			slot++;
		}
		deformation.slot = slot;
		deformation.startTick = game.getGameTurnTick();
		deformation.bounds(this);
		this.active.add(deformation);
		// Repeats are set again because the timer may have cleared them when the list emptied.
		this.timer.setRepeats(true);
		if (!this.timer.isRunning()) {
			// First fire after one 50 ms tick.
			this.timer.setTimeoutTime(CTimer.STEP_TIME);
			this.timer.start(game);
		}
		return deformation;
	}

	private void bake(final Deformation deformation) {
		if (this.permanent == null) {
			this.permanent = new float[this.columns * this.rows];
		}
		for (int cy = deformation.y0; cy <= deformation.y1; cy++) {
			for (int cx = deformation.x0; cx <= deformation.x1; cx++) {
				final float add = deformation.finalOffset(this.originX + cx * CELL, this.originY + cy * CELL);
				final int index = cy * this.columns + cx;
				// Baked offsets are floored to quarter steps.
				this.permanent[index] += (float) Math.floor(add * 4f) / 4f;
			}
		}
	}

	private Deformation bySlot(final int slot) {
		for (final Deformation deformation : this.active) {
			if (deformation.slot == slot) {
				return deformation;
			}
		}
		return null;
	}

	private int clampColumn(final float worldX) {
		// Floor maps positions left of a corner to the previous column, then clamps to [0,
		// columns-1].
		return Math.max(0, Math.min(this.columns - 1, (int) Math.floor((worldX - this.originX) / CELL)));
	}

	private int clampRow(final float worldY) {
		return Math.max(0, Math.min(this.rows - 1, (int) Math.floor((worldY - this.originY) / CELL)));
	}

	private boolean initGrid(final CSimulation game) {
		// columns > 0 marks the grid as read. Dimensions are fetched only once.
		if (this.columns > 0) {
			return true;
		}
		final CTerrainData terrain = game.getTerrainData();
		if (terrain == null) {
			return false;
		}
		final int[] corners = terrain.getCornerCount();
		this.columns = corners[0];
		this.rows = corners[1];
		// World position of grid corner (0, 0).
		this.originX = -terrain.getTerrainSpaceX(0f) * CELL;
		this.originY = -terrain.getTerrainSpaceY(0f) * CELL;
		return true;
	}

	// Pushes the union of the previously pushed rect and the live
	// deformations' bounds, then remembers the live bounds for the next push.
	private void push(final CSimulation game) {
		// An empty rect (x1 < x0) starts the union from empty accumulators.
		int x0 = this.pushedRect[2] >= this.pushedRect[0] ? this.pushedRect[0] : Integer.MAX_VALUE;
		int y0 = this.pushedRect[2] >= this.pushedRect[0] ? this.pushedRect[1] : Integer.MAX_VALUE;
		int x1 = this.pushedRect[2] >= this.pushedRect[0] ? this.pushedRect[2] : Integer.MIN_VALUE;
		int y1 = this.pushedRect[2] >= this.pushedRect[0] ? this.pushedRect[3] : Integer.MIN_VALUE;
		for (final Deformation deformation : this.active) {
			x0 = Math.min(x0, deformation.x0);
			y0 = Math.min(y0, deformation.y0);
			x1 = Math.max(x1, deformation.x1);
			y1 = Math.max(y1, deformation.y1);
		}
		// Nothing was pushed before and nothing is active, so there is nothing to push.
		if (x1 < x0) {
			return;
		}
		pushRect(game, x0, y0, x1, y1);
		// With nothing active the flattening pushed now is final, so the next push starts empty.
		if (this.active.isEmpty()) {
			this.pushedRect[0] = 0;
			this.pushedRect[1] = 0;
			this.pushedRect[2] = -1;
			this.pushedRect[3] = -1;
		}
		else {
			this.pushedRect[0] = Integer.MAX_VALUE;
			this.pushedRect[1] = Integer.MAX_VALUE;
			this.pushedRect[2] = Integer.MIN_VALUE;
			this.pushedRect[3] = Integer.MIN_VALUE;
			for (final Deformation deformation : this.active) {
				this.pushedRect[0] = Math.min(this.pushedRect[0], deformation.x0);
				this.pushedRect[1] = Math.min(this.pushedRect[1], deformation.y0);
				this.pushedRect[2] = Math.max(this.pushedRect[2], deformation.x1);
				this.pushedRect[3] = Math.max(this.pushedRect[3], deformation.y1);
			}
		}
	}

	// Composes the permanent layer plus the summed live deformations over the
	// rect and pushes it to the sim data and the render model.
	private void pushRect(final CSimulation game, final int x0, final int y0, final int x1, final int y1) {
		final int w = x1 - x0 + 1;
		final int h = y1 - y0 + 1;
		final float[] heights = new float[w * h];
		// Without baked offsets the rect starts flat at zero.
		if (this.permanent != null) {
			for (int row = 0; row < h; row++) {
				// The rect is a window of the columns-wide grid, so it is copied one row at a
				// time.
				System.arraycopy(this.permanent, (y0 + row) * this.columns + x0, heights, row * w, w);
			}
		}
		for (final Deformation deformation : this.active) {
			// A deformation added this tick has elapsed 0 and contributes nothing yet.
			if (deformation.elapsed <= 0) {
				continue;
			}
			for (int cy = deformation.y0; cy <= deformation.y1; cy++) {
				for (int cx = deformation.x0; cx <= deformation.x1; cx++) {
					// Always in range because push builds the rect as a union over every active
					// deformation's bounds.
					final int index = (cy - y0) * w + (cx - x0);
					final float stoppedFactor = deformation.stoppedFactor();
					heights[index] += deformation.offset(this.originX + cx * CELL, this.originY + cy * CELL)
							* stoppedFactor;
				}
			}
		}
		// The sim data and the renderer receive the same array.
		game.getTerrainData().setDeformation(x0, y0, w, h, heights);
		game.getSimulationRenderController().setTerrainDeformation(x0, y0, w, h, heights);
	}

	public Deformation bowl(final CSimulation game, final float x, final float y, final float radius,
			final float depth, final int sinkMs, final int holdMs, final int fillMs) {
		return add(game, new Bowl(x, y, radius, depth, sinkMs, holdMs, fillMs));
	}

	public Deformation crater(final CSimulation game, final float x, final float y, final float radius,
			final float depth, final int durationMs, final boolean permanentScar) {
		return add(game, new Crater(x, y, radius, depth, durationMs, permanentScar));
	}

	public Deformation random(final CSimulation game, final float x, final float y, final float radius,
			final float minCorner, final float maxCorner, final int durationMs, final int intervalMs) {
		// LCG step with int overflow wrapping. Each call gets a fresh seed, so successive random
		// fields differ.
		this.randomSeed = this.randomSeed * 1103515245 + 12345;
		return add(game, new RandomDeformation(x, y, radius, minCorner, maxCorner, durationMs, intervalMs,
				this.randomSeed));
	}

	public void restore(final CSimulation game) {
		if (!initGrid(game)) {
			return;
		}
		// Forces sync to re-age and re-push live deformations even within the same tick.
		this.lastTick = -1;
		if (this.permanent != null) {
			// Re-push the baked layer over the whole grid.
			pushRect(game, 0, 0, this.columns - 1, this.rows - 1);
		}
		sync(game);
	}

	public Deformation ripple(final CSimulation game, final float x, final float y, final float radius,
			final float depth, final int periodMs, final int count, final float spaceWaves, final float timeWaves,
			final float radiusStartPct, final boolean limitNeg, final int delayMs) {
		return add(game, new Ripple(x, y, radius, depth, periodMs, count, spaceWaves, timeWaves, radiusStartPct,
				limitNeg, delayMs));
	}

	// Stops the given deformation, or the one in slot 0 when null. With
	// stopDuration <= 0 it is removed immediately, otherwise it fades out over
	// stopDuration milliseconds.
	public void stop(final CSimulation game, final Deformation deformation, final int stopDuration) {
		final Deformation target = deformation == null ? bySlot(0) : deformation;
		// Deformations never registered or already removed are ignored.
		if (target == null || !this.active.contains(target)) {
			return;
		}
		// elapsed must be current before it becomes stopStart.
		sync(game);
		if (stopDuration <= 0) {
			this.active.remove(target);
		}
		else if (target.stopDuration < 0f) {
			target.stopStart = target.elapsed;
			target.stopDuration = stopDuration / 1000f;
		}
		// Pushing flattens the cells a removed deformation vacated.
		push(game);
	}

	public void stopAll(final CSimulation game) {
		sync(game);
		// Cleared deformations are never baked, even permanent craters.
		this.active.clear();
		push(game);
	}

	// Ages the deformations to the current tick (50 ms per tick), removes or
	// bakes finished ones and pushes the result; runs at most once per tick.
	public void sync(final CSimulation game) {
		final int tick = game.getGameTurnTick();
		if (tick == this.lastTick || this.active.isEmpty()) {
			this.lastTick = tick;
			return;
		}
		this.lastTick = tick;
		// Iterating backwards keeps remove(i) from skipping the next element.
		for (int i = this.active.size() - 1; i >= 0; i--) {
			final Deformation deformation = this.active.get(i);
			// Deriving from the tick rather than adding means skipped ticks cause no drift.
			deformation.elapsed = (tick - deformation.startTick) * CTimer.STEP_TIME;
			// A stopped deformation exits as soon as the fade deadline is
			// reached; a non-stopped deformation exits at its normal total time.
			if (deformation.stopDuration >= 0f && deformation.elapsed >= deformation.stopStart+deformation.stopDuration) {
				this.active.remove(i);
			}
			else if (deformation.elapsed >= deformation.totalTime()) {
				this.active.remove(i);
				if (deformation.leavesShape()) {
					bake(deformation);
					// The baked cells join the pushed rect so the next push sends them.
					final boolean empty = this.pushedRect[2] < this.pushedRect[0];
					this.pushedRect[0] = empty ? deformation.x0 : Math.min(this.pushedRect[0], deformation.x0);
					this.pushedRect[1] = empty ? deformation.y0 : Math.min(this.pushedRect[1], deformation.y0);
					this.pushedRect[2] = empty ? deformation.x1 : Math.max(this.pushedRect[2], deformation.x1);
					this.pushedRect[3] = empty ? deformation.y1 : Math.max(this.pushedRect[3], deformation.y1);
				}
			}
		}
		push(game);
	}

	public Deformation wave(final CSimulation game, final float x, final float y, final float dx, final float dy,
			final float distance, final float speed, final float radius, final float depth, final int trailMs,
			final int count) {
		return add(game, new Wave(x, y, dx, dy, distance, speed, radius, depth, trailMs, count));
	}

	public Deformation ripple(final CSimulation game, final float x, final float y, final float radius,
			final float depth, final int periodMs, final int count, final float spaceWaves, final float timeWaves,
			final float radiusStartPct, final boolean limitNeg) {
		// Same as the full overload with no delay.
		return ripple(game, x, y, radius, depth, periodMs, count, spaceWaves, timeWaves, radiusStartPct, limitNeg, 0);
	}
}
