package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.WorldEditStrings;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxShadowCaster;
import com.normerel.zalsalix.viewer5.handlers.w3x.DynamicShadowManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * The map's terrain as the world viewer places things on it: its ground height (read from the
 * map's terrain data, with the deformations that scripts make), its pathing, the corners that
 * blight covers, the cells that terrain doodads such as cliffs of their own leave out, the
 * buildings' shadows and the splats laid on the ground (unit shadows and ubersplats, by their
 * texture or model), the fog of war it shows and the heights that flyers keep over destructables.
 * The drawing of the ground, cliffs, water and splats is left to the terrain renderer.
 */
public class Terrain {
	private final CTerrainData terrainData;
	/** The map's pathing, which destructables and buildings change. */
	public final PathingGrid pathingGrid;
	/** Where the map's first corner lies in the world. */
	public final float[] centerOffset;
	/** The ubersplat types of Splats\UberSplatData.slk, by id. */
	public final DataTable uberSplatTable;
	/** The splats laid while the map loads, by their model or texture; {@link #loadSplats} makes them. */
	public final Map<String, Splat> splats = new HashMap<>();
	/** The splat models made, by their model or texture. */
	private final Map<String, SplatModel> splatModels = new HashMap<>();
	private final List<BuildingShadow> shadows = new ArrayList<>();
	/** The corners of the map, with the blight that each has. */
	private final RenderCorner[][] corners;
	/** The cells that terrain doodads leave out of the ground, row then column, and those not yet flushed. */
	private final Set<Long> removedCells = new HashSet<>();
	private final Set<Long> removedCellsUnflushed = new HashSet<>();
	/** The corners whose blight changed since the shown blight was last updated. */
	private final Set<Long> blightChangedCorners = new HashSet<>();
	private FlyerHeightMap flyerHeights;
	private CPlayerFogOfWar fogOfWar;
	private boolean fogSettled;
	private boolean worldFogBoundary = true;
	/** The ground's heights as a texture for the shadows; 0 until first bound. */
	private int heightTexture;

	/** The terrain of the terrain data alone, without pathing, corners or splat types. */
	public Terrain(final CTerrainData terrainData) {
		this.terrainData = terrainData;
		this.pathingGrid = null;
		this.centerOffset = new float[2];
		this.uberSplatTable = new DataTable(null);
		this.corners = new RenderCorner[0][0];
	}

	/**
	 * The terrain of a loaded map: its terrain data and pathing, with the corners of the terrain
	 * data and the ubersplat types of the data source.
	 */
	public Terrain(final CTerrainData terrainData, final PathingGrid pathingGrid, final float[] centerOffset,
			final com.normerel.zalsalix.parsers.w3x.w3e.Corner[][] mapCorners, final DataSource dataSource,
			final WorldEditStrings worldEditStrings) throws IOException {
		this.terrainData = terrainData;
		this.pathingGrid = pathingGrid;
		this.centerOffset = centerOffset;
		this.uberSplatTable = new DataTable(worldEditStrings);
		try (InputStream stream = dataSource.getResourceAsStream("Splats\\UberSplatData.slk")) {
			if (stream != null) {
				this.uberSplatTable.readSLK(stream);
			}
		}
		this.corners = new RenderCorner[mapCorners.length][];
		for (int row = 0; row < mapCorners.length; row++) {
			this.corners[row] = new RenderCorner[mapCorners[row].length];
			for (int column = 0; column < mapCorners[row].length; column++) {
				this.corners[row][column] = new RenderCorner(mapCorners[row][column]);
			}
		}
	}

	/** The map's area in the world: from its first corner to its last. */
	public Rectangle getPlayableMapArea() {
		final int[] corners = this.terrainData.getCornerCount();
		return new Rectangle(this.centerOffset[0], this.centerOffset[1], (corners[0] - 1) * 128f,
				(corners[1] - 1) * 128f);
	}

	/** The height of the ground, without water, at the world point; 0 off the map. */
	public float getGroundHeight(final float x, final float y) {
		return this.terrainData.getGroundZ(x, y);
	}

	/** The corner nearest the world point, or null off the map. */
	public RenderCorner getCorner(final float x, final float y) {
		final int column = Math.round((x - this.centerOffset[0]) / 128f);
		final int row = Math.round((y - this.centerOffset[1]) / 128f);
		if ((row < 0) || (row >= this.corners.length) || (column < 0) || (column >= this.corners[row].length)) {
			return null;
		}
		return this.corners[row][column];
	}

	/** The blight of the corner at the world point changed; {@link #updateShownBlight} shows it. */
	public void blightChanged(final float x, final float y) {
		this.blightChangedCorners.add(cellKey(Math.round((x - this.centerOffset[0]) / 128f),
				Math.round((y - this.centerOffset[1]) / 128f)));
	}

	/** The blight changes are taken in: the ground shows them from now on. */
	public void updateShownBlight() {
		this.blightChangedCorners.clear();
	}

	/**
	 * The blight of every corner, one byte each, row by row: the ground's ({@code seen} false),
	 * or what the fog of war lets the player see of it.
	 */
	public byte[] captureBlight(final boolean seen) {
		int count = 0;
		for (final RenderCorner[] row : this.corners) {
			count += row.length;
		}
		final byte[] blight = new byte[count];
		int i = 0;
		for (int row = 0; row < this.corners.length; row++) {
			for (int column = 0; column < this.corners[row].length; column++) {
				final boolean blighted = this.corners[row][column].getBlight() != 0;
				blight[i++] = (byte) (blighted && (!seen || isCornerSeen(column, row)) ? 1 : 0);
			}
		}
		return blight;
	}

	/** The corners take the blight of a capture back; a capture of another map leaves them. */
	public void restoreBlight(final byte[] ground, final byte[] seen) {
		if (ground == null) {
			return;
		}
		int i = 0;
		for (final RenderCorner[] row : this.corners) {
			for (final RenderCorner corner : row) {
				if (i >= ground.length) {
					return;
				}
				corner.setBlight(ground[i++] != 0);
			}
		}
		updateShownBlight();
	}

	private boolean isCornerSeen(final int column, final int row) {
		// Fogged ground was seen once; only masked ground was never seen.
		return (this.fogOfWar == null) || (this.pathingGrid == null)
				|| (this.fogOfWar.getFogState(null, this.pathingGrid.getFogOfWarIndexX(this.centerOffset[0] + (column * 128)),
						this.pathingGrid.getFogOfWarIndexY(this.centerOffset[1] + (row * 128))) != CFogState.MASKED);
	}

	/** A building's shadow texture under it, centred at the point. */
	public BuildingShadow addShadow(final String file, final float x, final float y) {
		return addShadow(file, x, y, false);
	}

	/**
	 * A building's shadow texture under it, centred at the point; {@code forceSharedProjection}
	 * lays it flat like the shared shadows, even for a model that casts a shadow of its own.
	 */
	public BuildingShadow addShadow(final String file, final float x, final float y,
			final boolean forceSharedProjection) {
		final BuildingShadow shadow = new BuildingShadow(this.shadows, file, x, y, forceSharedProjection);
		this.shadows.add(shadow);
		return shadow;
	}

	public List<BuildingShadow> getShadows() {
		return this.shadows;
	}

	/**
	 * An ubersplat of the type of the uberSplat table (or a texture path), over the square of
	 * {@code scale} around the point.
	 */
	public SplatMover addUberSplat(final String path, final float x, final float y, final float z, final float scale,
			final boolean unshaded, final boolean noDepthTest, final boolean highPriority, final boolean aboveWater) {
		return getSplatModel(path).add(x - scale, y - scale, x + scale, y + scale, z, this.centerOffset);
	}

	/** A unit's shadow texture over the rectangle, at its layer and opacity. */
	public SplatMover addUnitShadowSplat(final String texture, final float x0, final float y0, final float x1,
			final float y1, final float zDepthUpward, final float opacity, final boolean aboveWater) {
		final SplatModel model = getSplatModel(texture);
		model.color[3] = opacity;
		return model.add(x0, y0, x1, y1, zDepthUpward, this.centerOffset);
	}

	/** The splat model of the model or texture, made once. */
	public SplatModel getSplatModel(final String key) {
		return this.splatModels.computeIfAbsent(key, SplatModel::new);
	}

	/** Makes the splats laid while the map loaded, and hands each its mover. */
	public void loadSplats() {
		for (final Map.Entry<String, Splat> entry : this.splats.entrySet()) {
			final SplatModel model = getSplatModel(entry.getKey());
			final Splat splat = entry.getValue();
			for (int i = 0; i < splat.locations.size(); i++) {
				final float[] location = splat.locations.get(i);
				final SplatMover mover = model.add(location[0], location[1], location[2], location[3], location[4],
						this.centerOffset);
				if (i < splat.unitMapping.size()) {
					splat.unitMapping.get(i).accept(mover);
				}
			}
		}
		this.splats.clear();
	}

	/**
	 * The heights that flyers keep: the ground, raised over each rectangle to the height of the
	 * destructable there ({x0, y0, x1, y1, height}), widened by {@code maximizeRadius} cells and
	 * smoothed over {@code smoothLevels} halvings.
	 */
	public void buildFlyerHeights(final int maximizeRadius, final int smoothLevels, final List<float[]> raised) {
		final int columns = this.corners.length == 0 ? 0 : this.corners[0].length;
		final int rows = this.corners.length;
		final float[] heights = new float[columns * rows];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				final float x = this.centerOffset[0] + (column * 128);
				final float y = this.centerOffset[1] + (row * 128);
				float height = getGroundHeight(x, y);
				for (final float[] area : raised) {
					if ((x >= area[0]) && (x <= area[2]) && (y >= area[1]) && (y <= area[3])) {
						height = Math.max(height, getGroundHeight(x, y) + area[4]);
					}
				}
				heights[(row * columns) + column] = height;
			}
		}
		this.flyerHeights = FlyerHeightMap.build(heights, columns, rows, 128, this.centerOffset[0],
				this.centerOffset[1], maximizeRadius, smoothLevels);
	}

	/** The heights that flyers keep, or null before they are built. */
	public FlyerHeightMap getFlyerHeights() {
		return this.flyerHeights;
	}

	/** Leaves the cell out of the ground that is shown; {@link #flushRemovedTerrainCells} takes it in. */
	public void removeTerrainCellWithoutFlush(final int column, final int row) {
		this.removedCellsUnflushed.add(cellKey(column, row));
	}

	public void flushRemovedTerrainCells() {
		this.removedCells.addAll(this.removedCellsUnflushed);
		this.removedCellsUnflushed.clear();
	}

	public boolean isCellRemoved(final int column, final int row) {
		return this.removedCells.contains(cellKey(column, row));
	}

	private static long cellKey(final int column, final int row) {
		return (((long) row) << 32) | (column & 0xFFFFFFFFL);
	}

	/** The fog of war that the ground shows from now on; it fades in unless settled. */
	public void setFogOfWarData(final CSimulation simulation, final CPlayerFogOfWar fogOfWar) {
		this.fogOfWar = fogOfWar;
		this.fogSettled = false;
	}

	public CPlayerFogOfWar getFogOfWar() {
		return this.fogOfWar;
	}

	/** The fog shown takes its state at once, without fading. */
	public void settleFogShading() {
		this.fogSettled = true;
	}

	public boolean isFogSettled() {
		return this.fogSettled;
	}

	/** Whether the black boundary of the world's edge shows. */
	public void setWorldFogBoundary(final boolean worldFogBoundary) {
		this.worldFogBoundary = worldFogBoundary;
	}

	public boolean isWorldFogBoundary() {
		return this.worldFogBoundary;
	}

	/**
	 * Binds the ground's heights (one texel a corner, in layers of 128) to the texture unit, where
	 * the shadow caster reads them, and tells the caster where the map lies.
	 */
	public void bindShadowHeights(final MdxShadowCaster caster, final int unit) {
		final GL20 gl = Gdx.gl;
		final int rows = this.corners.length;
		final int columns = rows == 0 ? 0 : this.corners[0].length;
		if ((this.heightTexture == 0) && (rows > 0)) {
			final FloatBuffer heights = BufferUtils.newFloatBuffer(rows * columns);
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					heights.put(getGroundHeight(this.centerOffset[0] + (column * 128),
							this.centerOffset[1] + (row * 128)) / 128f);
				}
			}
			heights.flip();
			this.heightTexture = gl.glGenTexture();
			gl.glBindTexture(GL20.GL_TEXTURE_2D, this.heightTexture);
			gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
			gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
			gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL30.GL_R32F, columns, rows, 0, GL30.GL_RED, GL20.GL_FLOAT, heights);
		}
		gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
		gl.glBindTexture(GL20.GL_TEXTURE_2D, this.heightTexture);
		caster.setTerrain(Math.max(1, columns), Math.max(1, rows), this.centerOffset[0], this.centerOffset[1]);
	}

	/** Draws the ground. The terrain renderer, which is not in the build yet, does. */
	public void renderGround(final DynamicShadowManager dynamicShadowManager) {
	}

	/** Draws the cliffs. The terrain renderer, which is not in the build yet, does. */
	public void renderCliffs() {
	}

	/** Draws the water. The terrain renderer, which is not in the build yet, does. */
	public void renderWater() {
	}

	/** Draws the splats below or above the water. The terrain renderer, which is not in the build yet, does. */
	public void renderUberSplats(final boolean onTopLayer) {
	}

	/** The splats of one model laid while the map loads, and who gets each one's mover. */
	public static final class Splat {
		/** Each splat's x0, y0, x1, y1 and its layer. */
		public final List<float[]> locations = new ArrayList<>();
		public final List<Consumer<SplatMover>> unitMapping = new ArrayList<>();
	}

	/** The ubersplat type of the id, or null. */
	public Element getUberSplatType(final String id) {
		return this.uberSplatTable.get(id);
	}
}
