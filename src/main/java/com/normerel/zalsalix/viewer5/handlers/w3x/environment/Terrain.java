/*
 * Holds the map's ground state and draws it. Corners, pathing and ubersplat types come in through
 * the constructor; setScene then loads the tile, cliff and water art and places the cliff models,
 * and the render methods draw with one lazily built program. The ground mesh is rebuilt on the
 * first renderGround after it was dropped, and every height or tile change drops it, so the next
 * draw rebuilds it whole. Splat models are kept by key and streamed on every draw, while splats
 * laid during loading wait in splats until loadSplats. Removed cells count only after
 * flushRemovedTerrainCells and reach the mesh on its next rebuild, and no render call draws
 * anything until setScene.
 */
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
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.WorldEditStrings;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.DrawState;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxShadowCaster;
import com.normerel.zalsalix.viewer5.handlers.w3x.DynamicShadowManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CCliffLayout;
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
 * Once given its scene ({@link #setScene}) it draws itself there: the ground in a layer for each
 * ground tile set in the map's order (each cell taking the tile of the atlas that the layer's
 * corners pick), the cliff and ramp models that the cliff layout places, the water over wet
 * cells, and the splats laid flat over the ground. Missing art shows as a placeholder texture.
 */
public class Terrain {
	/**
	 * Untinted colour for the ground layers and the buildings' shadows; its alpha of 1 keeps them
	 * opaque under the blend that begin sets.
	 */
	private static final float[] WHITE = { 1, 1, 1, 1 };
	/** How far splats lie over the ground, so that it does not cover them. */
	private static final float SPLAT_LIFT = 1;
	/** The least half side of a building's shadow. */
	private static final float SHADOW_SIZE = 64;
	/** Textured triangles in one colour (u_color), as the ground and the lightnings' bolts draw them. */
	public static final String VERTEX = "    uniform mat4 u_VP;\r\n"
			+ "    attribute vec3 a_position;\r\n"
			+ "    attribute vec2 a_uv;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    void main() {\r\n"
			+ "      v_uv = a_uv;\r\n"
			+ "      gl_Position = u_VP * vec4(a_position, 1.0);\r\n"
			+ "    }";
	/**
	 * u_color multiplies the texel, so its alpha scales the drawn alpha: water's Smin_A over 255
	 * and a unit shadow's opacity make them translucent.
	 */
	public static final String FRAGMENT = "    uniform sampler2D u_texture;\r\n"
			+ "    uniform vec4 u_color;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    void main() {\r\n"
			+ "      gl_FragColor = texture2D(u_texture, v_uv) * u_color;\r\n"
			+ "    }";
	/**
	 * Source of corner counts, ground and water heights, tile types, cliff layers and the tileset.
	 */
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
	/** The files that the splat models of scripts' images show, by their keys. */
	private final Map<String, String> imageFiles = new HashMap<>();
	/**
	 * The same list is handed to every BuildingShadow, so a shadow's remove takes it out of what
	 * renderUberSplats draws.
	 */
	private final List<BuildingShadow> shadows = new ArrayList<>();
	/** The corners of the map, with the blight that each has. */
	private final RenderCorner[][] corners;
	/** The cells that terrain doodads leave out of the ground, row then column, and those not yet flushed. */
	private final Set<Long> removedCells = new HashSet<>();
	/**
	 * Cells marked by removeTerrainCellWithoutFlush wait here; isCellRemoved and the mesh see only
	 * removedCells.
	 */
	private final Set<Long> removedCellsUnflushed = new HashSet<>();
	/** The corners whose blight changed since the shown blight was last updated. */
	private final Set<Long> blightChangedCorners = new HashSet<>();
	/**
	 * Null until buildFlyerHeights runs.
	 */
	private FlyerHeightMap flyerHeights;
	private CPlayerFogOfWar fogOfWar;
	/**
	 * Cleared by setFogOfWarData and set by settleFogShading; it is read back only through
	 * isFogSettled.
	 */
	private boolean fogSettled;
	private boolean worldFogBoundary = true;
	/** The ground's heights as a texture for the shadows; 0 until first bound. */
	private int heightTexture;
	/** Where the terrain is drawn, null until set. */
	private Scene scene;
	/**
	 * An index in this list is a ground layer; groundTextures holds each layer's texture at the
	 * same index, null where the art is missing.
	 */
	private final List<War3ID> groundTiles = new ArrayList<>();
	private final List<Texture> groundTextures = new ArrayList<>();
	private final List<MdxComplexInstance> cliffs = new ArrayList<>();
	/**
	 * Indexed by cliff type id, in the order of setScene's cliff tiles.
	 */
	private final List<Texture> cliffTextures = new ArrayList<>();
	private Texture waterTexture;
	/**
	 * Used until setScene finds the tileset's water row, which replaces it with its Smin colour.
	 */
	private final float[] waterColor = { 0.2f, 0.4f, 0.8f, 0.6f };
	/** The ground's triangles, layer after layer, and where each layer starts and ends. */
	private float[] ground;
	/**
	 * Start offset in floats of each layer, plus the total at the end, so layer i spans
	 * groundLayers[i] to groundLayers[i + 1].
	 */
	private int[] groundLayers = new int[0];
	/**
	 * GL buffer names, 0 until first made: the ground's static mesh, and the stream refilled on
	 * every draw for water, splats and shadows.
	 */
	private int groundBuffer;
	private int streamBuffer;
	/**
	 * Made on the first begin and reused after that.
	 */
	private ShaderProgram shader;

	/** The terrain of the terrain data alone, without pathing, corners or splat types. */
	public Terrain(final CTerrainData terrainData) {
		this.terrainData = terrainData;
		// With no pathing grid, isCornerSeen counts every corner as seen; the empty corner array
		// leaves captures, flyer heights and shadow heights with nothing to hold.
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
		// A missing UberSplatData.slk leaves the table empty; the stream is closed either way.
		try (InputStream stream = dataSource.getResourceAsStream("Splats\\UberSplatData.slk")) {
			if (stream != null) {
				this.uberSplatTable.readSLK(stream);
			}
		}
		// Each map corner is wrapped in a RenderCorner so that its blight can change, keeping the
		// map's rows and columns.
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
		// Corners are 128 units apart, so 65 corners across give 64 × 128 = 8192 units of width.
		return new Rectangle(this.centerOffset[0], this.centerOffset[1], (corners[0] - 1) * 128f,
				(corners[1] - 1) * 128f);
	}

	/** The height of the ground, without water, at the world point; 0 off the map. */
	public float getGroundHeight(final float x, final float y) {
		return this.terrainData.getGroundZ(x, y);
	}

	/** The corner nearest the world point, or null off the map. */
	public RenderCorner getCorner(final float x, final float y) {
		// Rounds to the nearest corner: an x 190 units past the offset gives 1.48, which is corner
		// 1, while 200 gives 1.56, which is corner 2.
		final int column = Math.round((x - this.centerOffset[0]) / 128f);
		final int row = Math.round((y - this.centerOffset[1]) / 128f);
		// The row is tested before corners[row] is read, so an out-of-range row cannot throw.
		if ((row < 0) || (row >= this.corners.length) || (column < 0) || (column >= this.corners[row].length)) {
			return null;
		}
		return this.corners[row][column];
	}

	/** The blight of the corner at the world point changed; {@link #updateShownBlight} shows it. */
	public void blightChanged(final float x, final float y) {
		// Uses the same rounding as getCorner, and the key packs column and row the way cellKey
		// does.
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
		// The total is counted row by row, since rows need not be the same length.
		int count = 0;
		for (final RenderCorner[] row : this.corners) {
			count += row.length;
		}
		final byte[] blight = new byte[count];
		int i = 0;
		for (int row = 0; row < this.corners.length; row++) {
			for (int column = 0; column < this.corners[row].length; column++) {
				final boolean blighted = this.corners[row][column].getBlight() != 0;
				// With seen, a blighted corner under MASKED fog is written as 0, so the capture
				// holds only blight that the player could know of.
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
				// A capture shorter than the corner count sets only the first corners and returns;
				// bytes past the corners are ignored.
				if (i >= ground.length) {
					return;
				}
				corner.setBlight(ground[i++] != 0);
			}
		}
		updateShownBlight();
	}

	/**
	 * The corner's world point (column × 128 past the offset) is turned into a fog cell index;
	 * with no fog or no pathing grid, every corner counts as seen.
	 */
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
		// The shadow is not drawn until the next renderUberSplats pass below the water; the
		// returned shadow's remove takes it out again.
		final BuildingShadow shadow = new BuildingShadow(this.shadows, file, x, y, forceSharedProjection);
		this.shadows.add(shadow);
		return shadow;
	}

	/**
	 * An ubersplat of the type of the uberSplat table (or a texture path), over the square of
	 * {@code scale} around the point.
	 */
	public SplatMover addUberSplat(final String path, final float x, final float y, final float z, final float scale,
			final boolean unshaded, final boolean noDepthTest, final boolean highPriority, final boolean aboveWater) {
		// A square of side 2 × scale around the point: scale 64 at (100, 100) covers 36..164 on
		// each axis, at height z.
		return getSplatModel(path).add(x - scale, y - scale, x + scale, y + scale, z, this.centerOffset);
	}

	/** A unit's shadow texture over the rectangle, at its layer and opacity. */
	public SplatMover addUnitShadowSplat(final String texture, final float x0, final float y0, final float x1,
			final float y1, final float zDepthUpward, final float opacity, final boolean aboveWater) {
		final SplatModel model = getSplatModel(texture);
		// The opacity is written into the model's colour, which every splat of the same texture
		// shares when drawn.
		model.color[3] = opacity;
		return model.add(x0, y0, x1, y1, zDepthUpward, this.centerOffset);
	}

	/**
	 * A script's image: a splat of its own model (by the key) showing the file over the rectangle,
	 * at the layer (above the water or not).
	 */
	public SplatMover addImageSplat(final String key, final String file, final float x0, final float y0,
			final float x1, final float y1, final boolean aboveWater, final float layer) {
		this.imageFiles.put(key, file);
		// The layer's sign carries the side of the water: renderUberSplats draws layers above 0 in
		// the top pass and the rest, 0 included, in the lower pass.
		return getSplatModel(key).add(x0, y0, x1, y1, aboveWater ? layer : -layer, this.centerOffset);
	}

	/** The splat model of the key leaves the ground with its splats. */
	public void removeSingleUberSplat(final String key, final SplatModel model) {
		// Removes the entry only while it still maps to that model, so a model made later under
		// the same key stays.
		this.splatModels.remove(key, model);
		this.imageFiles.remove(key);
	}

	/** The splat model of the model or texture, made once. */
	public SplatModel getSplatModel(final String key) {
		// A SplatModel is made from its key, which renderUberSplats also uses as the texture path
		// unless imageFiles maps the key.
		return this.splatModels.computeIfAbsent(key, SplatModel::new);
	}

	/** Makes the splats laid while the map loaded, and hands each its mover. */
	public void loadSplats() {
		for (final Map.Entry<String, Splat> entry : this.splats.entrySet()) {
			final SplatModel model = getSplatModel(entry.getKey());
			final Splat splat = entry.getValue();
			// Each location is x0, y0, x1, y1 and layer; the mover of location i goes to
			// unitMapping entry i, and locations past the end of unitMapping hand their movers to
			// no one.
			for (int i = 0; i < splat.locations.size(); i++) {
				final float[] location = splat.locations.get(i);
				final SplatMover mover = model.add(location[0], location[1], location[2], location[3], location[4],
						this.centerOffset);
				if (i < splat.unitMapping.size()) {
					splat.unitMapping.get(i).accept(mover);
				}
			}
		}
		// Cleared so that a second call does not lay the same splats again.
		this.splats.clear();
	}

	/**
	 * The heights that flyers keep: the ground, raised over each rectangle to the height of the
	 * destructable there ({x0, y0, x1, y1, height}), widened by {@code maximizeRadius} cells and
	 * smoothed over {@code smoothLevels} halvings.
	 */
	public void buildFlyerHeights(final int maximizeRadius, final int smoothLevels, final List<float[]> raised) {
		// Columns come from the first row, and rows are the corner rows.
		final int columns = this.corners.length == 0 ? 0 : this.corners[0].length;
		final int rows = this.corners.length;
		final float[] heights = new float[columns * rows];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				final float x = this.centerOffset[0] + (column * 128);
				final float y = this.centerOffset[1] + (row * 128);
				float height = getGroundHeight(x, y);
				for (final float[] area : raised) {
					// Area edges are inclusive; where areas overlap, the tallest
					// ground-plus-height wins, and the ground itself is the floor.
					if ((x >= area[0]) && (x <= area[2]) && (y >= area[1]) && (y <= area[3])) {
						height = Math.max(height, getGroundHeight(x, y) + area[4]);
					}
				}
				heights[(row * columns) + column] = height;
			}
		}
		// The grid holds one height per corner, 128 units apart, starting at the map's first
		// corner.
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
		// Puts the row in the high 32 bits and the column in the low 32; the mask keeps a negative
		// column from filling the high bits. Example: column 3, row 2 gives 0x0000000200000003.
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
		// The texture is made on the first call that finds corners; later calls only bind it.
		if ((this.heightTexture == 0) && (rows > 0)) {
			final FloatBuffer heights = BufferUtils.newFloatBuffer(rows * columns);
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					// Heights are stored in layers of 128 units, so a height of 256 is written as
					// 2.
					heights.put(getGroundHeight(this.centerOffset[0] + (column * 128),
							this.centerOffset[1] + (row * 128)) / 128f);
				}
			}
			// Flipped so that the upload starts at the first height.
			heights.flip();
			this.heightTexture = gl.glGenTexture();
			gl.glBindTexture(GL20.GL_TEXTURE_2D, this.heightTexture);
			// Nearest filtering keeps each texel at one corner's exact height.
			gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
			gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
			// R32F holds one float per texel, in a texture columns wide and rows high.
			gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL30.GL_R32F, columns, rows, 0, GL30.GL_RED, GL20.GL_FLOAT, heights);
		}
		gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
		gl.glBindTexture(GL20.GL_TEXTURE_2D, this.heightTexture);
		// At least 1 on each axis, so a map without corners still gives the caster a positive
		// size.
		caster.setTerrain(Math.max(1, columns), Math.max(1, rows), this.centerOffset[0], this.centerOffset[1]);
	}

	/**
	 * The scene the terrain is drawn in, with the map's ground and cliff tiles (as its w3e file
	 * lists them), whose art the viewer reads: the ground tile sets of TerrainArt\Terrain.slk, the
	 * cliff and ramp models of TerrainArt\CliffTypes.slk and the tile set's water of
	 * TerrainArt\Water.slk.
	 */
	public void setScene(final Scene scene, final List<War3ID> groundTiles, final List<War3ID> cliffTiles)
			throws IOException {
		this.scene = scene;
		final DataSource dataSource = scene.viewer.dataSource;
		final DataTable terrainTable = table(dataSource, "TerrainArt\\Terrain.slk");
		// The layer order is the order of this list.
		this.groundTiles.addAll(groundTiles);
		for (final War3ID tile : groundTiles) {
			final Element row = terrainTable.get(tile.asStringValue());
			this.groundTextures.add(texture(row, "dir", "file"));
		}
		// The row key is the tileset followed by Sha; with no such row, the water has no texture
		// and keeps its default colour.
		final Element water = table(dataSource, "TerrainArt\\Water.slk")
				.get(this.terrainData.getTileset() + "Sha");
		this.waterTexture = water == null ? null : texture(water.getField("texFile") + "00.blp");
		if (water != null) {
			final String[] channels = { "Smin_R", "Smin_G", "Smin_B", "Smin_A" };
			for (int i = 0; i < channels.length; i++) {
				// Smin channels run 0..255 and become 0..1; the alpha makes the water blend over
				// the ground.
				this.waterColor[i] = water.getFieldFloatValue(channels[i]) / 255f;
			}
		}
		final DataTable cliffTable = table(dataSource, "TerrainArt\\CliffTypes.slk");
		final List<String> cliffDirs = new ArrayList<>();
		for (final War3ID tile : cliffTiles) {
			final Element row = cliffTable.get(tile.asStringValue());
			// Without a row, the directory is Cliffs and that type's cliff texture is null.
			cliffDirs.add(row == null ? "Cliffs" : row.getField("cliffModelDir"));
			this.cliffTextures.add(texture(row, "texDir", "texFile"));
		}
		final int[] counts = this.terrainData.getCornerCount();
		// The rectangle is in cells, 0 to corner count - 1 on each axis; the listener receives
		// each ramp's model path and each cliff's layer and type.
		this.terrainData.layOutCliffs(new Rectangle(0, 0, counts[0] - 1, counts[1] - 1), new CCliffLayout.Listener() {
			@Override
			public void ramp(final String rampModelPath, final int x, final int y) {
				// The ramp's layer is read one world unit past its corner, as the cliff letters
				// are, and its cliff type is 0.
				addCliff(rampModelPath, x, y, Terrain.this.terrainData.getLayerHeight(cornerX(x) + 1, cornerY(y) + 1), 0);
			}

			@Override
			public void cliff(final int x, final int y, final int layerHeight, final int cliffTypeId) {
				// A cliff type id past the listed tiles falls back to the Cliffs directory.
				final String dir = cliffTypeId < cliffDirs.size() ? cliffDirs.get(cliffTypeId) : "Cliffs";
				final StringBuilder path = new StringBuilder("Doodads\\Terrain\\").append(dir).append('\\').append(dir);
				// The letters of the quad's corners above the lowest, in the order of the ramps' names.
				for (final int[] corner : new int[][] { { 0, 1 }, { 1, 1 }, { 1, 0 }, { 0, 0 } }) {
					final int above = Terrain.this.terrainData.getLayerHeight(cornerX(x + corner[0]) + 1,
							cornerY(y + corner[1]) + 1) - layerHeight;
					path.append((char) ('A' + Math.max(0, Math.min(2, above))));
				}
				addCliff(path.append("0.mdx").toString(), x, y, layerHeight, cliffTypeId);
			}
		});
	}

	private static DataTable table(final DataSource dataSource, final String path) throws IOException {
		// Read with no strings table; a missing file gives an empty table.
		final DataTable table = new DataTable(null);
		try (InputStream stream = dataSource.getResourceAsStream(path)) {
			if (stream != null) {
				table.readSLK(stream);
			}
		}
		return table;
	}

	/** The texture of the path through the scene's viewer; a missing one shows a placeholder. */
	private Texture texture(final String path) {
		final Resource resource = this.scene.viewer.load(path, PathSolver.DEFAULT, null);
		// A resource that is not a texture, or no resource at all, gives null.
		return resource instanceof Texture ? (Texture) resource : null;
	}

	/** The texture that the row's directory and file fields name, or none without them. */
	private Texture texture(final Element row, final String dir, final String file) {
		// Null without a row or with an empty file field; otherwise the table's path with .blp
		// appended.
		return (row == null) || row.getField(file).isEmpty() ? null
				: texture(ImageUtils.tableTexturePath(row.getField(dir), row.getField(file)) + ".blp");
	}

	private float cornerX(final int column) {
		return this.centerOffset[0] + (column * 128);
	}

	private float cornerY(final int row) {
		return this.centerOffset[1] + (row * 128);
	}

	/**
	 * A cliff or ramp model over the quad at the corner, standing on its lowest layer, showing the
	 * texture of its cliff type for the cliff texture (replaceable id 11).
	 */
	private void addCliff(final String path, final int column, final int row, final int layerHeight,
			final int cliffTypeId) {
		final MdxModel model = War3MapViewer.loadModelMdx(this.scene.viewer.dataSource, this.scene.viewer, path,
				PathSolver.DEFAULT, null);
		// A model that fails to load places nothing.
		if (model != null) {
			final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
			// z is two layers below the corner's layer: layer 2 stands at 0 and layer 3 at 128.
			instance.setLocation(cornerX(column), cornerY(row), (layerHeight - 2) * 128f);
			if (cliffTypeId < this.cliffTextures.size()) {
				// The check keeps a cliff type id past the list from reading beyond cliffTextures.
				instance.replaceableTextures.put(11, this.cliffTextures.get(cliffTypeId));
			}
			// Updated once here at time 0; renderCliffs only tests and draws them.
			instance.update(0);
			this.cliffs.add(instance);
		}
	}

	/** The ground changed near the point: its mesh is built again. */
	public void updateGroundBuffer(final float x, final float y, final float radius) {
		// Dropping the mesh makes the next renderGround rebuild all of it from the terrain data.
		this.ground = null;
	}

	/** The ground's heights changed over the corners of the rectangle: its mesh is built again. */
	public void setDeformation(final int left, final int bottom, final int right, final int top,
			final float[] offsets) {
		this.ground = null;
	}

	/** The ground's tile sets changed: its mesh is built again. */
	public void setGroundTypes(final int[] ids) {
		this.ground = null;
	}

	/** The ground changed at the corners given: its mesh is built again. */
	public void updateGroundBuffer(final int[] corners, final float[] values) {
		this.ground = null;
	}

	/**
	 * Builds the ground's triangles, a layer for each ground tile set: a cell has a triangle pair in
	 * the layer of each tile set of its corners, whose atlas tile shows where the corners have that
	 * tile set or a later one (the first covers the whole cell).
	 */
	private void buildGround() {
		final int[] counts = this.terrainData.getCornerCount();
		final List<List<Float>> layers = new ArrayList<>();
		for (int i = 0; i < this.groundTiles.size(); i++) {
			layers.add(new ArrayList<>());
		}
		final int[] tiles = new int[4];
		final float[] heights = new float[4];
		for (int row = 0; row < (counts[1] - 1); row++) {
			// Every cell is skipped when there are no ground tiles.
			for (int column = 0; (column < (counts[0] - 1)) && !layers.isEmpty(); column++) {
				// Only flushed removals leave a hole in the mesh.
				if (isCellRemoved(column, row)) {
					continue;
				}
				// Bottom left, bottom right, top left, top right.
				int lowest = Integer.MAX_VALUE;
				for (int corner = 0; corner < 4; corner++) {
					// corner & 1 adds a column and corner >> 1 adds a row, which gives the order
					// above.
					final float x = cornerX(column + (corner & 1));
					final float y = cornerY(row + (corner >> 1));
					// A tile type missing from the map's list gives -1 from indexOf and so falls
					// to layer 0.
					tiles[corner] = Math.max(0, this.groundTiles.indexOf(new War3ID(this.terrainData.getTerrainType(x, y))));
					heights[corner] = getGroundHeight(x, y);
					lowest = Math.min(lowest, tiles[corner]);
				}
				// Layers start at the cell's lowest tile, which covers the whole cell; tiles below
				// it draw nothing for this cell.
				for (int tile = lowest; tile < layers.size(); tile++) {
					int mask = 0;
					for (int corner = 0; corner < 4; corner++) {
						// Bits 8, 4, 2 and 1 stand for corners 0..3. Example: tiles 0, 1, 1, 0
						// give mask 15 in layer 0 and 4 | 2 = 6 in layer 1, while layer 2 has no
						// corner of its own and draws nothing.
						mask |= ((tile == lowest) || (tiles[corner] >= tile)) && hasTile(tiles, tile) ? (8 >> corner) : 0;
					}
					if (mask != 0) {
						quad(layers.get(tile), cornerX(column), cornerY(row), heights, mask);
					}
				}
			}
		}
		// Offsets run in floats, 30 per cell (6 vertices of 5 floats).
		this.groundLayers = new int[layers.size() + 1];
		int size = 0;
		for (int i = 0; i < layers.size(); i++) {
			this.groundLayers[i] = size;
			size += layers.get(i).size();
		}
		this.groundLayers[layers.size()] = size;
		this.ground = new float[size];
		int at = 0;
		for (final List<Float> layer : layers) {
			for (final Float value : layer) {
				this.ground[at++] = value;
			}
		}
		// The whole mesh is uploaded once per build, and draws then read slices of it.
		upload(this.groundBuffer(), this.ground, this.ground.length, GL20.GL_STATIC_DRAW);
	}

	private static boolean hasTile(final int[] tiles, final int tile) {
		for (final int t : tiles) {
			if (t == tile) {
				return true;
			}
		}
		return false;
	}

	/** A cell's two triangles, x, y, z, u and v a vertex, over the tile of the 4 by 4 atlas. */
	private static void quad(final List<Float> out, final float x, final float y, final float[] heights, final int tile) {
		// The mask picks one of 16 atlas tiles, in column mask % 4 and row mask / 4, each a
		// quarter of the texture on a side: 6 gives u 0.5 and v 0.25.
		final float u = (tile % 4) / 4f;
		final float v = (tile / 4) / 4f;
		// Corners run top left, top right, bottom right, bottom left, taking the heights of
		// corners 2, 3, 1 and 0; the top edge takes v and the bottom v + 0.25.
		final float[][] corners = { { x, y + 128, heights[2], u, v }, { x + 128, y + 128, heights[3], u + 0.25f, v },
				{ x + 128, y, heights[1], u + 0.25f, v + 0.25f }, { x, y, heights[0], u, v + 0.25f } };
		// The two triangles, 0-1-2 and 0-2-3, share the diagonal from top left to bottom right.
		for (final int corner : new int[] { 0, 1, 2, 0, 2, 3 }) {
			for (final float value : corners[corner]) {
				out.add(value);
			}
		}
	}

	private int groundBuffer() {
		// Made on first use; 0 means not yet made.
		if (this.groundBuffer == 0) {
			this.groundBuffer = Gdx.gl.glGenBuffer();
		}
		return this.groundBuffer;
	}

	private static void upload(final int buffer, final float[] data, final int length, final int usage) {
		// At least one float is allocated so that an empty mesh still uploads; the size given to
		// GL is 4 bytes per float.
		final FloatBuffer floats = BufferUtils.newFloatBuffer(Math.max(1, length));
		floats.put(data, 0, length).flip();
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, buffer);
		Gdx.gl.glBufferData(GL20.GL_ARRAY_BUFFER, length * 4, floats, usage);
	}

	/**
	 * Readies the terrain's program with the scene's camera and returns it, or null without a
	 * scene.
	 */
	private ShaderProgram begin() {
		if (this.scene == null) {
			return null;
		}
		if (this.shader == null) {
			this.shader = this.scene.viewer.webGL.createShaderProgram(VERTEX, FRAGMENT);
		}
		this.scene.viewer.webGL.useShaderProgram(this.shader);
		this.shader.setUniformMatrix(this.shader.fetchUniformLocation("u_VP", false),
				this.scene.camera.viewProjectionMatrix);
		// The sampler reads texture unit 0, where draw binds each texture.
		this.shader.setUniformi(this.shader.fetchUniformLocation("u_texture", false), 0);
		final GL20 gl = Gdx.gl;
		gl.glEnable(GL20.GL_DEPTH_TEST);
		// Culling is off so no face of the ground, water or splats is dropped; blending takes its
		// alpha from the texel times u_color.
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glEnable(GL20.GL_BLEND);
		gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		return this.shader;
	}

	/** Draws the triangles of the buffer from the first vertex, with the texture and color. */
	private void draw(final ShaderProgram shader, final int buffer, final int first, final int floats,
			final Texture texture, final float[] color) {
		if (floats == 0) {
			return;
		}
		this.scene.viewer.webGL.bindTexture(texture, 0);
		shader.setUniformf(shader.fetchUniformLocation("u_color", false), color[0], color[1], color[2], color[3]);
		Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, buffer);
		final int position = shader.getAttributeLocation("a_position");
		final int uv = shader.getAttributeLocation("a_uv");
		for (final int location : new int[] { position, uv }) {
			if (location >= 0) {
				shader.enableVertexAttribute(location);
			}
		}
		if (position >= 0) {
			// Each vertex is 5 floats, or 20 bytes: the position at offset 0 and the uv at offset
			// 12.
			shader.setVertexAttribute(position, 3, GL20.GL_FLOAT, false, 20, 0);
		}
		if (uv >= 0) {
			shader.setVertexAttribute(uv, 2, GL20.GL_FLOAT, false, 20, 12);
		}
		// Offsets are in floats, so dividing by 5 gives vertices: a layer starting at float 300
		// with 60 floats draws vertices 60 to 71, which is two cells.
		Gdx.gl.glDrawArrays(GL20.GL_TRIANGLES, first / 5, floats / 5);
	}

	/** Draws the triangles given, streamed through a buffer of their own. */
	private void drawStream(final ShaderProgram shader, final List<Float> triangles, final Texture texture,
			final float[] color) {
		if (triangles.isEmpty()) {
			return;
		}
		if (this.streamBuffer == 0) {
			this.streamBuffer = Gdx.gl.glGenBuffer();
		}
		// Unboxed into a plain array for upload; the stream buffer is refilled on every call.
		final float[] data = new float[triangles.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = triangles.get(i);
		}
		upload(this.streamBuffer, data, data.length, GL20.GL_STREAM_DRAW);
		draw(shader, this.streamBuffer, 0, data.length, texture, color);
	}

	/** Draws the ground, the first layer opaque and each later one blended over it. */
	public void renderGround(final DynamicShadowManager dynamicShadowManager) {
		final ShaderProgram shader = begin();
		if (shader == null) {
			return;
		}
		// Built here, before any layer is drawn, so that groundLayers matches the buffer.
		if (this.ground == null) {
			buildGround();
		}
		// Depth writes are on so that water, splats and shadows drawn later test against the
		// ground.
		Gdx.gl.glDepthMask(true);
		// groundLayers holds one more entry than there are layers.
		for (int layer = 0; layer < (this.groundLayers.length - 1); layer++) {
			draw(shader, this.groundBuffer, this.groundLayers[layer], this.groundLayers[layer + 1] - this.groundLayers[layer],
					this.groundTextures.get(layer), WHITE);
		}
	}

	/** Draws the cliff and ramp models in view. */
	public void renderCliffs() {
		if (this.scene == null) {
			return;
		}
		DrawState.begin();
		for (final MdxComplexInstance cliff : this.cliffs) {
			// Each cliff is given the scene before its visibility test and draw.
			cliff.scene = this.scene;
			if (cliff.isVisible(this.scene.camera)) {
				cliff.renderOpaque();
			}
		}
		DrawState.end();
	}

	/** Draws the water over the cells that have a wet corner, at the height of the water. */
	public void renderWater() {
		final ShaderProgram shader = begin();
		if (shader == null) {
			return;
		}
		final int[] counts = this.terrainData.getCornerCount();
		final List<Float> triangles = new ArrayList<>();
		final float[] heights = new float[4];
		for (int row = 0; row < (counts[1] - 1); row++) {
			for (int column = 0; column < (counts[0] - 1); column++) {
				boolean wet = false;
				for (int corner = 0; corner < 4; corner++) {
					final float x = cornerX(column + (corner & 1));
					final float y = cornerY(row + (corner >> 1));
					// A cell is wet when any of its corners is, each tested one unit past the
					// corner's point.
					wet |= this.terrainData.isWater(x + 1, y + 1);
					heights[corner] = this.terrainData.getLocationZ(x, y);
				}
				if (wet) {
					// Mask 15 gives the atlas's last quarter square, u and v from 0.75 to 1.
					quad(triangles, cornerX(column), cornerY(row), heights, 15);
				}
			}
		}
		// Water writes no depth, so later draws behind it are not cut off; depth writes are
		// restored afterwards.
		Gdx.gl.glDepthMask(false);
		drawStream(shader, triangles, this.waterTexture, this.waterColor);
		Gdx.gl.glDepthMask(true);
	}

	/**
	 * Draws the splats of the layer (those above the water or those below), each over the cells
	 * of ground it covers.
	 */
	public void renderUberSplats(final boolean onTopLayer) {
		final ShaderProgram shader = begin();
		if (shader == null) {
			return;
		}
		Gdx.gl.glDepthMask(false);
		// One stream and one draw per splat model, in the model's colour.
		for (final SplatModel model : this.splatModels.values()) {
			final List<Float> triangles = new ArrayList<>();
			for (final SplatMover splat : model.getSplats()) {
				// Layers above 0 belong to the top pass, and 0 and below to the lower one.
				if (!splat.isHidden() && ((splat.getLayer() > 0) == onTopLayer)) {
					splat(triangles, splat);
				}
			}
			// Image splats show the file stored under their key, and other models use the key
			// itself as the path.
			drawStream(shader, triangles, texture(this.imageFiles.getOrDefault(model.getKey(), model.getKey())),
					model.color);
		}
		// Building shadows are drawn only in the lower pass, after the splats.
		if (!onTopLayer) {
			// The buildings' shadows, each over as many units as its texture has pixels.
			for (final BuildingShadow shadow : this.shadows) {
				final Texture texture = texture("ReplaceableTextures\\Shadows\\" + shadow.getFile() + ".blp");
				// The half side is half the texture's size with a floor of 64 on the size: a
				// 256-pixel texture gives 128, a 32-pixel one gives 32, and no texture gives 64.
				final float width = texture == null ? SHADOW_SIZE : Math.max(SHADOW_SIZE, texture.getWidth()) / 2;
				final float height = texture == null ? SHADOW_SIZE : Math.max(SHADOW_SIZE, texture.getHeight()) / 2;
				final List<Float> triangles = new ArrayList<>();
				// The shadow follows the ground rather than a fixed height.
				splat(triangles, new float[] { shadow.getX() - width, shadow.getY() - height, shadow.getX() + width,
						shadow.getY() + height }, false, 0);
				drawStream(shader, triangles, texture, WHITE);
			}
		}
		Gdx.gl.glDepthMask(true);
	}

	private void splat(final List<Float> out, final SplatMover splat) {
		splat(out, splat.getBounds(), splat.isHeightAbsolute(), splat.getHeight());
	}

	/** The rectangle in steps of a quarter cell, lifted a little off the ground or at its height. */
	private void splat(final List<Float> out, final float[] bounds, final boolean heightAbsolute, final float height0) {
		final float width = bounds[2] - bounds[0];
		final float height = bounds[3] - bounds[1];
		// Steps are at most 32 units: a width of 100 gives ceil(3.125) = 4 columns of 25, and a
		// zero width still gives one.
		final int columns = Math.max(1, (int) Math.ceil(width / 32));
		final int rows = Math.max(1, (int) Math.ceil(height / 32));
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				final float[][] corners = new float[4][];
				for (int corner = 0; corner < 4; corner++) {
					// u and v run over the whole rectangle, so the texture is stretched over it
					// once.
					final float u = (column + (corner & 1)) / (float) columns;
					final float v = (row + (corner >> 1)) / (float) rows;
					final float x = bounds[0] + (u * width);
					final float y = bounds[1] + (v * height);
					// Each vertex takes either the given height or the ground under it, lifted by
					// SPLAT_LIFT.
					final float z = (heightAbsolute ? height0 : getGroundHeight(x, y)) + SPLAT_LIFT;
					// v is flipped, so the rectangle's bottom edge takes the texture's v of 1.
					corners[corner] = new float[] { x, y, z, u, 1 - v };
				}
				// The triangles are top left, top right, bottom right, then top left, bottom
				// right, bottom left.
				for (final int corner : new int[] { 2, 3, 1, 2, 1, 0 }) {
					for (final float value : corners[corner]) {
						out.add(value);
					}
				}
			}
		}
	}

	/** The splats of one model laid while the map loads, and who gets each one's mover. */
	public static final class Splat {
		/** Each splat's x0, y0, x1, y1 and its layer. */
		public final List<float[]> locations = new ArrayList<>();
		/**
		 * In loadSplats, entry i receives the mover of locations entry i.
		 */
		public final List<Consumer<SplatMover>> unitMapping = new ArrayList<>();
	}

	/** The ubersplat type of the id, or null. */
	public Element getUberSplatType(final String id) {
		return this.uberSplatTable.get(id);
	}
}
