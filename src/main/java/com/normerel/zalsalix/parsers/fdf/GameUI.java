/*
 * Builds and owns the interface's frame tree. It reads the skin table and the FDF templates listed
 * in TOC files, then turns a template into frames in two passes: first it makes every frame and
 * records it under its name and create context, then it resolves each frame's points against those
 * names. Template sizes are given on a 0.8 by 0.6 design screen and are scaled to the viewport by
 * convertX and convertY. It also caches textures by path, shares font generators through leases
 * that dispose gives back, and keeps the model frames' scene camera over the viewport.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.fdfparser.FDFParser;
import com.normerel.zalsalix.fdfparser.FrameDefinitionVisitor;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.BackdropCornerFlags;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameClass;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.SetPointDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FloatFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FontFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.TextJustifyFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.Vector4FrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleCheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SingleStringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame2;
import com.normerel.zalsalix.parsers.fdf.frames.StatusBarSpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.DataSourceFileHandle;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The game's user interface: the root of the frame tree, which covers the 0.8 by 0.6 design
 * screen, and the maker of frames from the FDF templates. It also holds the skin: the fields
 * that name the models, textures, sounds and files of the interface, read from the skin table.
 */
public class GameUI extends AbstractUIFrame {
	private boolean autoPosition = true;
	public static final String SKIN_FILE = "UI\\war3skins.txt";
	private static final String ERROR_STRINGS_FILE = "Units\\CommandStrings.txt";
	/** The section of the skin table that holds the fields. */
	public static final String DEFAULT_SKIN = "Default";
	/** A field named {@code X_V1} gives the value of {@code X} for game version 1. */
	private static final String VERSION_SUFFIX = "_V";

	/**
	 * Reads the skin table of the data source. The skin holds the fields of its {@link #DEFAULT_SKIN}
	 * section, where the fields suffixed with the game version replace the plain ones; the fields
	 * of the other versions stay, under their suffixed names.
	 *
	 * @throws UncheckedIOException
	 *             when the data source has no skin table or it cannot be read
	 */
	public static GameSkin loadSkin(final DataSource dataSource, final int gameVersion) {
		final DataTable skinData = new DataTable(StringBundle.EMPTY);
		// A missing table arrives as a null stream and is turned into FileNotFoundException, so
		// both a missing table and a read failure leave as UncheckedIOException.
		try (InputStream stream = dataSource.getResourceAsStream(SKIN_FILE)) {
			if (stream == null) {
				throw new FileNotFoundException(SKIN_FILE);
			}
			skinData.readTXT(stream, true);
		}
		catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		final Element skin = new Element(DEFAULT_SKIN, skinData);
		final Element fields = skinData.get(DEFAULT_SKIN);
		// A table without a Default section copies nothing onto the skin.
		if (fields != null) {
			final String suffix = VERSION_SUFFIX + gameVersion;
			// Take version 1 with the fields Foo=a and Foo_V1=b. In either key order Foo ends as
			// b, because a plain field is copied only when it is not yet set, while Foo_V1 always
			// writes over Foo. Foo_V1 and Foo_V0 also stay under their own names.
			for (final String field : fields.keySet()) {
				if (!skin.hasField(field)) {
					skin.setField(field, fields.getFieldAsList(field));
				}
				if (field.endsWith(suffix)) {
					skin.setField(field.substring(0, field.length() - suffix.length()), fields.getFieldAsList(field));
				}
			}
		}
		return new GameSkin(skin);
	}

	/**
	 * The skin of that name (a race's, as "Human"), read as {@link #loadSkin(DataSource, int)} reads
	 * the default one, for the game's version: its section's fields stand over the default skin's.
	 */
	public static GameSkin loadSkin(final DataSource dataSource, final String skinName) {
		// A race skin starts from the default skin of the build's game version and writes its own
		// section over it.
		final GameSkin skin = loadSkin(dataSource, ZalsalixConstants.GAME_VERSION);
		final Element fields = skin.getSkin().getTable().get(skinName);
		if (fields != null) {
			final String suffix = VERSION_SUFFIX + ZalsalixConstants.GAME_VERSION;
			// All of the section's fields go on first, and the suffixed ones are applied in a
			// second loop. This way a versioned field beats its plain one whatever order the keys
			// come in.
			for (final String field : fields.keySet()) {
				skin.getSkin().setField(field, fields.getFieldAsList(field));
			}
			for (final String field : fields.keySet()) {
				if (field.endsWith(suffix)) {
					skin.getSkin().setField(field.substring(0, field.length() - suffix.length()),
							fields.getFieldAsList(field));
				}
			}
		}
		return skin;
	}

	/**
	 * The skin's value of the field, or the text itself when the skin has no such field, so that a
	 * path can stand where a field name is expected.
	 */
	public static String trySkinField(final Element skin, final String field) {
		// When no field has that name, the text comes back unchanged, so a texture path passed in
		// is returned as the path itself.
		return skin.hasField(field) ? skin.getField(field) : field;
	}

	/**
	 * The field of the given game version ({@code field_V0}, {@code field_V1}), else the plain field,
	 * else the text itself.
	 */
	public static String trySkinField(final Element skin, final String field, final int gameVersion) {
		// For version 1 and the field Foo, this gives the value of Foo_V1 if present, else the
		// value of Foo, else the text Foo.
		final String versioned = field + VERSION_SUFFIX + gameVersion;
		return skin.hasField(versioned) ? skin.getField(versioned) : trySkinField(skin, field);
	}

	/** The width and height of the design screen that FDF sizes and offsets are given in. */
	private static final float DESIGN_WIDTH = 0.8f;
	private static final float DESIGN_HEIGHT = 0.6f;
	/** How far before and behind the screen the interface's models may reach, in design units. */
	private static final float UI_SCENE_DEPTH = 1024;

	private final DataSource dataSource;
	private final Element skin;
	private final Viewport viewport;
	private final FrameTemplateEnvironment templates;
	private final FontGeneratorHolder fontGenerator;
	private final FontGeneratorHolder.Lease fontLease;
	/**
	 * Named font files, keyed by the path after skin lookup, each with its own holder and lease.
	 * dispose gives them back.
	 */
	private final Map<String, FontGeneratorHolder.Lease> namedFontLeases = new HashMap<>();
	private final Map<String, UIFrame> nameToFrame = new HashMap<>();
	/**
	 * Keys are the mipmap flag and the path joined by a colon. A path with no texture is stored as
	 * null, so it is neither searched for nor reported again.
	 */
	private final Map<String, Texture> pathToTexture = new HashMap<>();
	/**
	 * Filled lazily by textureOpacity, including the default of 1 for textures it cannot trace to
	 * a path.
	 */
	private final Map<Texture, Float> textureToOpacity = new HashMap<>();
	private final Set<String> expectedMissingTextures = new HashSet<>();
	/**
	 * Starts as WTS.DO_NOTHING until setMapStrings supplies the strings of a map.
	 */
	private WTS mapStrings = WTS.DO_NOTHING;
	/** The error messages of the game, read when first asked for. */
	private Map<String, String> errorStrings;
	private Scene uiScene;
	private final GlyphLayout glyphLayout = new GlyphLayout();

	/**
	 * @param templates     the frame templates that frames are made from
	 * @param fontGenerator the interface's font, or null to make frames without fonts
	 */
	public GameUI(final DataSource dataSource, final GameSkin skin, final Viewport viewport,
			final FrameTemplateEnvironment templates, final FontGeneratorHolder fontGenerator) {
		super("ConsoleUI", null);
		this.dataSource = dataSource;
		this.skin = skin.getSkin();
		this.viewport = viewport;
		this.templates = templates;
		this.fontGenerator = fontGenerator;
		// The lease is taken here and given back by dispose. Without a generator it is null, and
		// generateFont(float) then gives null.
		this.fontLease = fontGenerator == null ? null : fontGenerator.lease();
		// The root covers the whole design screen. With an ExtendViewport whose minimum is 1600 by
		// 1200, that is 1600 by 1200 units, however much extra room the window gives.
		this.renderBounds.set(0, 0, convertX(viewport, DESIGN_WIDTH), convertY(viewport, DESIGN_HEIGHT));
		setWidth(this.renderBounds.width);
		setHeight(this.renderBounds.height);
	}

	/**
	 * A width of the design screen (0.8 wide) in units of the viewport.
	 */
	public static float convertX(final Viewport viewport, final float fdfX) {
		// For example, with a design world 1600 wide, 0.4 becomes 0.4 / 0.8 * 1600 = 800 units.
		// unconvertX maps 800 back to 0.4.
		return (fdfX / DESIGN_WIDTH) * designWorldWidth(viewport);
	}

	/**
	 * A width in units of the viewport as a width of the design screen (0.8 wide).
	 */
	public static float unconvertX(final Viewport viewport, final float x) {
		return (x / designWorldWidth(viewport)) * DESIGN_WIDTH;
	}

	/**
	 * A height in units of the viewport as a height of the design screen (0.6 high).
	 */
	public static float unconvertY(final Viewport viewport, final float y) {
		return (y / designWorldHeight(viewport)) * DESIGN_HEIGHT;
	}

	/**
	 * A height of the design screen (0.6 high) in units of the viewport.
	 */
	public static float convertY(final Viewport viewport, final float fdfY) {
		return (fdfY / DESIGN_HEIGHT) * designWorldHeight(viewport);
	}

	/** An extending viewport shows the design screen at its minimum size, centred. */
	private static float designWorldWidth(final Viewport viewport) {
		// An ExtendViewport may grow its world past the minimum to fill the window. The design
		// screen maps onto the minimum, so the extra room lies outside 0 to 0.8 instead of
		// stretching the frames.
		return viewport instanceof ExtendViewport ? ((ExtendViewport) viewport).getMinWorldWidth()
				: viewport.getWorldWidth();
	}

	private static float designWorldHeight(final Viewport viewport) {
		return viewport instanceof ExtendViewport ? ((ExtendViewport) viewport).getMinWorldHeight()
				: viewport.getWorldHeight();
	}

	/**
	 * Reads a TOC file, which names one FDF file a line, into the template environment.
	 *
	 * @throws IOException when the data has no such TOC file
	 */
	public static void readTOCFile(final DataSource dataSource, final FrameTemplateEnvironment templates,
			final String tocFilePath) throws IOException {
		final DataSourceFDFParserBuilder parserBuilder = new DataSourceFDFParserBuilder(dataSource);
		// The visitor is handed the same parser builder, so both work against the one data source.
		final FrameDefinitionVisitor visitor = new FrameDefinitionVisitor(templates, parserBuilder);
		try (InputStream stream = dataSource.getResourceAsStream(tocFilePath)) {
			if (stream == null) {
				throw new FileNotFoundException(tocFilePath);
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and blank ones skipped. A path for which the builder gives no
				// program (null) is passed over without error.
				final String fdfPath = line.trim();
				if (!fdfPath.isEmpty()) {
					final FDFParser.ProgramContext program = parserBuilder.buildProgram(fdfPath);
					if (program != null) {
						visitor.visit(program);
					}
				}
			}
		}
	}

	public void loadTOCFile(final String tocFilePath) throws IOException {
		readTOCFile(this.dataSource, this.templates, tocFilePath);
	}

	public FrameTemplateEnvironment getTemplates() {
		return this.templates;
	}

	public FontGeneratorHolder getFontGenerator() {
		return this.fontGenerator;
	}

	public GlyphLayout getGlyphLayout() {
		return this.glyphLayout;
	}

	public String getSkinField(final String field) {
		return this.skin.getField(field);
	}

	public boolean hasSkinField(final String field) {
		return this.skin.hasField(field);
	}

	/**
	 * The skin's value of the field, or the text itself.
	 */
	public String trySkinField(final String field) {
		return trySkinField(this.skin, field);
	}

	public String trySkinField(final String field, final int gameVersion) {
		return trySkinField(this.skin, field, gameVersion);
	}

	/**
	 * The skin table, with a section for each race.
	 */
	public DataTable getSkinData() {
		return this.skin.getTable();
	}

	/**
	 * The scene that the model frames' instances live in; their models load through its viewer,
	 * from that viewer's data source. Without one the model frames show no model.
	 */
	public void setUiScene(final Scene uiScene) {
		// build passes the current scene to each model frame it makes, so frames built before this
		// call keep the earlier scene, or none.
		this.uiScene = uiScene;
	}

	/**
	 * Lets the model frames under the frame (and the frame itself) go: their models leave their
	 * scenes, as when the frame is destroyed.
	 */
	public void releaseSprites(final UIFrame frame) {
		// A SpriteFrame drops its model through setModel(null), and a SpriteFrame2 through
		// release. Only the frame's own child list is walked, so frames that addAbove placed
		// beside it are not reached.
		if (frame instanceof SpriteFrame) {
			((SpriteFrame) frame).setModel(null);
		}
		else if (frame instanceof SpriteFrame2) {
			((SpriteFrame2) frame).release();
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				releaseSprites(child);
			}
		}
	}

	/**
	 * Hides the models of the model frames under the frame; those drawn on screen show theirs
	 * again as they draw.
	 */
	private static void hideSprites(final UIFrame frame) {
		if (frame instanceof SpriteFrame) {
			((SpriteFrame) frame).hideModel();
		}
		else if (frame instanceof SpriteFrame2) {
			((SpriteFrame2) frame).hideModel();
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				hideSprites(child);
			}
		}
	}

	/**
	 * Shows the model frames drawn on screen, and only those, in the interface's scene.
	 */
	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		// Every model is hidden first, and the render pass then shows those it draws. A frame not
		// drawn in this pass therefore keeps its model hidden instead of showing it from an
		// earlier pass.
		hideSprites(this);
		super.internalRender(batch, baseFont, glyphLayout);
	}

	/**
	 * Lays out the frames, and points the interface's scene over the viewport's part of the
	 * screen, seeing what the viewport's camera sees in units of the design screen.
	 */
	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		if (this.uiScene != null) {
			final com.badlogic.gdx.graphics.Camera camera = viewport.getCamera();
			// Take a world 1000 wide with a minimum of 800 and the camera centred at 500. The left
			// edge 0 maps to 0 and the right edge 1000 to 1000 / 800 * 0.8 = 1.0, so the scene
			// sees design x from 0 to 1.0. Models then line up with the frames laid out by
			// convertX.
			final float halfWidth = viewport.getWorldWidth() / 2;
			final float halfHeight = viewport.getWorldHeight() / 2;
			// The scene draws into the same rectangle of the screen as the viewport, so the two
			// stay aligned as the window changes.
			this.uiScene.camera.viewport(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(),
					viewport.getScreenHeight());
			this.uiScene.camera.ortho(unconvertX(viewport, camera.position.x - halfWidth),
					unconvertX(viewport, camera.position.x + halfWidth), unconvertY(viewport, camera.position.y - halfHeight),
					unconvertY(viewport, camera.position.y + halfHeight), -UI_SCENE_DEPTH, UI_SCENE_DEPTH);
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	/** Gives the frame the model of that path, or no model when the path or the model is missing. */
	public void setSpriteFrameModel(final SpriteFrame frame, final String path) {
		// Without a scene the model is cleared rather than loaded. A model is read from the scene
		// viewer's data source, not from this interface's.
		frame.setModel(this.uiScene == null ? null
				: War3MapViewer.loadModelMdx(this.uiScene.viewer.dataSource, this.uiScene.viewer, path,
						PathSolver.DEFAULT, null));
	}

	/**
	 * The texture of a player colour.
	 */
	public Texture loadTeamColorTexture(final int color) {
		// For example, colour 3 gives the path ending TeamColor03: %02d pads to two digits, and
		// Locale.ROOT keeps the digits ASCII.
		return loadTexture(String.format(Locale.ROOT, "ReplaceableTextures\\TeamColor\\TeamColor%02d", color));
	}

	/**
	 * Tells that the texture of the skin field may be missing, so that its absence is not
	 * reported.
	 */
	public void expectMissingTexture(final String skinField) {
		// The skin field is resolved first, so the set holds the same path that loadTexture
		// checks. A plain path works too, since trySkinField returns it unchanged.
		this.expectedMissingTextures.add(trySkinField(skinField));
	}

	public Texture loadTexture(final String path) {
		return loadTexture(path, false);
	}

	/**
	 * The texture of that path under any image extension, loaded once and kept; null when the
	 * data has none.
	 *
	 * @param mipmaps whether the texture gets mipmaps
	 */
	public Texture loadTexture(final String path, final boolean mipmaps) {
		// For example, "true:UI\\x" and "false:UI\\x" keep the same path apart with and without
		// mipmaps.
		final String key = mipmaps + ":" + path;
		// containsKey is used rather than a null check on get, so a texture cached as missing is
		// not searched for again.
		if (this.pathToTexture.containsKey(key)) {
			return this.pathToTexture.get(key);
		}
		Texture texture;
		if (mipmaps) {
			final ImageUtils.RgbaImage image = ImageUtils.getAnyExtensionRgbaImage(this.dataSource, path, "texture",
					false, 0);
			texture = null;
			if (image != null) {
				final Pixmap pixmap = new Pixmap(image.getWidth(), image.getHeight(), Pixmap.Format.RGBA8888);
				final ByteBuffer target = pixmap.getPixels();
				target.clear();
				// duplicate leaves the image's own buffer position untouched. clear then flip
				// makes the pixmap's buffer read from 0 up to the bytes copied.
				target.put(image.getPixels().duplicate());
				target.flip();
				// The pixels are uploaded as the texture is made with mipmaps, so the pixmap is
				// disposed right after.
				texture = new Texture(pixmap, true);
				pixmap.dispose();
			}
		}
		else {
			texture = ImageUtils.getAnyExtensionTexture(this.dataSource, path);
		}
		// A missing path is warned about once, because the null is cached below. Paths registered
		// through expectMissingTexture stay silent.
		if ((texture == null) && !this.expectedMissingTextures.contains(path)) {
			Log.warn("Missing texture: " + path);
		}
		this.pathToTexture.put(key, texture);
		return texture;
	}

	/**
	 * A font of the interface at a height of the design screen; null without a font.
	 */
	public BitmapFont generateFont(final float fdfFontSize) {
		return generateFont(this.fontLease, fdfFontSize);
	}

	/**
	 * A font of the file named by the path or skin field, at a height of the design screen.
	 */
	public BitmapFont generateFont(final String fontName, final float fdfFontSize) {
		final String path = trySkinField(fontName);
		FontGeneratorHolder.Lease lease = this.namedFontLeases.get(path);
		// When the data has no such file, no lease is cached and the main font is used. The check
		// therefore repeats on each call for that name.
		if ((lease == null) && this.dataSource.has(path)) {
			// Each path gets a holder of its own, and the lease is kept until dispose.
			lease = new FontGeneratorHolder(DataSourceFileHandle.ofResolved(this.dataSource, path)).lease();
			this.namedFontLeases.put(path, lease);
		}
		return generateFont(lease == null ? this.fontLease : lease, fdfFontSize);
	}

	private BitmapFont generateFont(final FontGeneratorHolder.Lease lease, final float fdfFontSize) {
		if (lease == null) {
			return null;
		}
		final FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		// With a design world 600 high, a size of 0.013 gives 0.013 / 0.6 * 600 = 13 pixels. A
		// size of 0.004 gives 4, which is raised to the floor of 6.
		parameter.size = Math.max(6, Math.round(convertY(this.viewport, fdfFontSize)));
		return lease.generateFont(parameter);
	}

	/**
	 * Gives back the fonts; the textures stay with the session.
	 */
	public void dispose() {
		// Giving back the leases lets each holder close its generator once no other lease holds
		// it. Textures in the cache are not disposed here.
		if (this.fontLease != null) {
			this.fontLease.dispose();
		}
		for (final FontGeneratorHolder.Lease lease : this.namedFontLeases.values()) {
			lease.dispose();
		}
		// After clearing, a later generateFont by name opens a new lease for that file.
		this.namedFontLeases.clear();
	}

	private static String key(final String name, final int createContext) {
		// For example, "Button#0". One name can be recorded once per context, and a later frame
		// with the same name and context replaces the earlier entry.
		return name + '#' + createContext;
	}

	/**
	 * The frame made under that name in that context, or null.
	 */
	public UIFrame getFrameByName(final String name, final int createContext) {
		return this.nameToFrame.get(key(name, createContext));
	}

	/** Whether the frames that scripts place keep to the screen's 4:3 area as the screen changes. */
	public void setAutoPosition(final boolean autoPosition) {
		this.autoPosition = autoPosition;
	}

	public UIFrame getFrameByNameInContext(final String name, final int createContext) {
		return getFrameByName(name, createContext);
	}

	/**
	 * Makes a frame and the frames inside it from the template of that name, under the owner.
	 *
	 * @return the frame, or null when there is no such template
	 */
	public UIFrame createFrame(final String templateName, final UIFrame owner, final int priority,
			final int createContext) {
		final FrameDefinition definition = this.templates.getFrame(templateName);
		if (definition == null) {
			Log.warn("No frame template named " + templateName);
			return null;
		}
		final UIFrame frame = inflate(definition, owner, createContext);
		// The priority becomes the level only for renderable frames; other frames ignore it.
		if (frame instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) frame).setLevel(priority);
		}
		return frame;
	}

	public UIFrame createSimpleFrame(final String templateName, final UIFrame owner, final int createContext) {
		return createFrame(templateName, owner, 0, createContext);
	}

	/**
	 * Makes a frame of the type, named as given, that inherits the template's fields and frames
	 * (none when the template's name is empty or unknown). A frame of that name and type in the FDF
	 * files gives its definition first.
	 */
	public UIFrame createFrameByType(final String typeName, final String name, final UIFrame owner,
			final String inherits, final int createContext) {
		// Two definitions are applied in this order: first the FDF's definition of the same name,
		// but only when its type matches, then the inherits template.
		final FrameDefinition definition = new FrameDefinition(FrameClass.Frame, typeName, name);
		// A frame of that name and type defined in the FDF files is made as defined.
		final FrameDefinition defined = this.templates.getFrame(name);
		if ((defined != null) && typeName.equals(defined.getFrameType())) {
			definition.inheritFrom(defined, true);
		}
		// A null or empty inherits means no template. An unknown name gives null from getFrame and
		// likewise adds nothing.
		final FrameDefinition template = (inherits == null) || inherits.isEmpty() ? null
				: this.templates.getFrame(inherits);
		if (template != null) {
			definition.inheritFrom(template, true);
		}
		return inflate(definition, owner, createContext);
	}

	public StringFrame createStringFrame(final String name, final UIFrame parent, final Color color,
			final TextJustify justifyH, final TextJustify justifyV, final float fdfFontSize) {
		final StringFrame frame = new StringFrame(name, parent, color, justifyH, justifyV,
				generateFont(fdfFontSize));
		adopt(frame, parent, 0);
		return frame;
	}

	public TextureFrame createTextureFrame(final String name, final UIFrame parent, final boolean decorateFileNames,
			final Vector4Definition texCoord) {
		final TextureFrame frame = new TextureFrame(name, parent, decorateFileNames, texCoord);
		adopt(frame, parent, 0);
		return frame;
	}

	/**
	 * Names the frame and puts it among its parent's frames, or above a parent that holds none.
	 */
	private void adopt(final UIFrame frame, final UIFrame parent, final int createContext) {
		if (frame.getName() != null) {
			// Unnamed frames are made but never recorded, so getFrameByName and SetPoints cannot
			// find them.
			this.nameToFrame.put(key(frame.getName(), createContext), frame);
		}
		if (parent instanceof AbstractUIFrame) {
			((AbstractUIFrame) parent).add(frame);
		}
		else if (parent != null) {
			// A parent that is not an AbstractUIFrame holds no frames, so the frame goes just
			// after it in the parent's holder. With a null parent the frame is put in no list.
			addAbove(frame, parent);
		}
	}

	/**
	 * Takes the frame out of its parent and out of the interface's named frames.
	 */
	@Override
	public boolean remove(final UIFrame frame) {
		if (frame == null) {
			return false;
		}
		// Every name entry that points at this very frame is dropped, under any context it was
		// recorded in. The frames inside it keep theirs.
		this.nameToFrame.values().removeIf(named -> named == frame);
		final UIFrame parent = frame.getParent();
		// The root's own list is left to super.remove, which runs in every case.
		if ((parent instanceof AbstractUIFrame) && (parent != this)) {
			((AbstractUIFrame) parent).remove(frame);
		}
		return super.remove(frame);
	}

	/**
	 * The frame that holds the frame among its frames, searched from the root; null for none.
	 */
	public AbstractUIFrame holderOf(final UIFrame frame) {
		return holderOf(this, frame);
	}

	private static AbstractUIFrame holderOf(final AbstractUIFrame holder, final UIFrame frame) {
		// The search is depth first and compares by identity. The holder found may differ from
		// getParent, because addAbove files frames in their parent's holder.
		for (final UIFrame child : holder.getChildFrames()) {
			if (child == frame) {
				return holder;
			}
			if (child instanceof AbstractUIFrame) {
				final AbstractUIFrame found = holderOf((AbstractUIFrame) child, frame);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the frame among the frames of the parent's holder, just after the parent, so that it is
	 * drawn above it: for a parent that holds no frames itself.
	 */
	public void addAbove(final UIFrame frame, final UIFrame parent) {
		final AbstractUIFrame holder = holderOf(parent);
		// When the parent is in no list under the root, the frame is left where it was.
		if (holder != null) {
			if (holder == this) {
				// For the root, super.remove is used so that this class's remove does not drop the
				// frame's name entries. Removing before inserting keeps the frame from appearing
				// twice.
				super.remove(frame);
			}
			else {
				holder.remove(frame);
			}
			// The index is taken after the removal. For example, [A, P, B] with A placed above P
			// becomes [P, B], then [P, A, B].
			holder.getChildFrames().add(holder.getChildFrames().indexOf(parent) + 1, frame);
		}
	}

	/**
	 * Takes out of their holders the frames whose parent is the frame but that it does not hold
	 * itself, and gives them.
	 */
	public List<UIFrame> takeHeldUnder(final UIFrame frame) {
		final List<UIFrame> held = new ArrayList<>();
		takeHeldUnder(this, frame, held);
		// All such frames are collected first and removed afterwards, so no child list changes
		// while it is being walked. The root's frames go through super.remove to keep their names.
		for (final UIFrame heldFrame : held) {
			final AbstractUIFrame holder = holderOf(heldFrame);
			if (holder == this) {
				super.remove(heldFrame);
			}
			else if (holder != null) {
				holder.remove(heldFrame);
			}
		}
		return held;
	}

	private static void takeHeldUnder(final AbstractUIFrame holder, final UIFrame frame, final List<UIFrame> held) {
		for (final UIFrame child : holder.getChildFrames()) {
			// The frames the given frame holds itself are left alone; only those filed elsewhere
			// with it as their parent are taken.
			if ((child.getParent() == frame) && (holder != frame)) {
				held.add(child);
			}
			if (child instanceof AbstractUIFrame) {
				takeHeldUnder((AbstractUIFrame) child, frame, held);
			}
		}
	}

	/**
	 * The innermost frame under the point; the root itself, which covers the screen, is none.
	 */
	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		final UIFrame frame = super.getFrameChildUnderMouse(screenX, screenY);
		// When super finds only the root itself, null is returned.
		return frame == this ? null : frame;
	}

	/**
	 * Shows the text in the frame and lays the frame out again.
	 */
	public void setText(final StringFrame frame, final String text) {
		frame.setText(text);
		// The frame's bounds are recomputed at once against this root and the viewport, without
		// waiting for a layout of the whole tree.
		frame.positionBounds(this, this.viewport);
	}

	/**
	 * Shows the string of the key from the FDF string lists, or the key itself.
	 */
	public void setDecoratedText(final StringFrame frame, final String key) {
		setText(frame, this.templates.getDecoratedString(key));
	}

	/**
	 * Takes the strings of the map that is played, for its TRIGSTR_ references.
	 */
	public void setMapStrings(final WTS mapStrings) {
		this.mapStrings = mapStrings;
	}

	/**
	 * The map's string that a TRIGSTR_ reference names; other text as it is.
	 */
	public String getTrigStr(final String text) {
		return WTS.resolve(this.mapStrings, text);
	}

	/**
	 * The text as shown: the map's string that it names, then the FDF string of that key.
	 */
	public String getDisplayedTrigStr(final String text) {
		final String trigStr = getTrigStr(text);
		// null passes through. Otherwise the resolved text is looked up in the FDF string lists as
		// a key.
		return trigStr == null ? null : this.templates.getDecoratedString(trigStr);
	}

	/** The string of the key from the FDF string lists, or null when none has it. */
	public String smashLanguageString(final String key) {
		return smashString(key, null);
	}

	/**
	 * The string of the key from the FDF string lists, or the given text when none has it.
	 */
	public String smashString(final String key, final String otherwise) {
		final String string = this.templates.getDecoratedString(key);
		// getDecoratedString gives back the key itself when no list has it, and equality detects
		// that case. A string that equals its own key therefore also gives the fallback.
		return key.equals(string) ? otherwise : string;
	}

	/**
	 * The message of an error of the game, by its key (Nogold, Cantplace...), from the [Errors]
	 * section of Units\\CommandStrings.txt; empty where the data has none.
	 */
	public String getErrorString(final String key) {
		// The file is read once, on the first call, and never again for this interface.
		if (this.errorStrings == null) {
			final DataTable table = new DataTable(null);
			// Without the file the map stays empty, and every key yields "".
			if (this.dataSource.has(ERROR_STRINGS_FILE)) {
				try (InputStream stream = this.dataSource.getResourceAsStream(ERROR_STRINGS_FILE)) {
					table.readTXT(stream, true);
				}
				catch (final IOException exc) {
					throw new UncheckedIOException(exc);
				}
			}
			// The game's keys are read without regard to case (the game asks for "Nogold" and
			// "NoGold" alike).
			this.errorStrings = new HashMap<>();
			final Element errors = table.get("Errors");
			if (errors != null) {
				for (final String field : errors.keySet()) {
					// Keys are lower-cased with Locale.ROOT. Two keys that differ only in case
					// keep the value of whichever comes later.
					this.errorStrings.put(field.toLowerCase(Locale.ROOT), errors.getField(field));
				}
			}
		}
		// A null key gives "" rather than failing.
		return key == null ? "" : this.errorStrings.getOrDefault(key.toLowerCase(Locale.ROOT), "");
	}

	/**
	 * The mean opacity of the texture's pixels, from 0 to 1, for a texture that this interface
	 * loaded; 1 for another.
	 */
	public float textureOpacity(final Texture texture) {
		final Float known = this.textureToOpacity.get(texture);
		if (known != null) {
			return known;
		}
		float opacity = 1;
		// The cache is searched for the path behind the texture. The key's text up to the first
		// colon is the mipmap flag and is cut off, so "false:UI\\x" gives "UI\\x".
		for (final Map.Entry<String, Texture> entry : this.pathToTexture.entrySet()) {
			if (entry.getValue() == texture) {
				final ImageUtils.RgbaImage image = ImageUtils.getAnyExtensionRgbaImage(this.dataSource,
						entry.getKey().substring(entry.getKey().indexOf(':') + 1), "texture", false, 0);
				if (image != null) {
					final ByteBuffer pixels = image.getPixels().duplicate();
					long alpha = 0;
					// The bytes are read as RGBA, with alpha at offsets 3, 7, 11 and so on. Two
					// pixels with alpha 255 and 0 give 255 / (255 * 2) = 0.5.
					for (int i = 3; i < pixels.limit(); i += 4) {
						alpha += pixels.get(i) & 0xFF;
					}
					// Math.max(1, ...) keeps an empty image from dividing by zero; such an image
					// gives 0.
					opacity = alpha / (255f * Math.max(1, pixels.limit() / 4));
				}
				// The loop stops at the first key holding this texture, and the result, even the
				// default 1, is cached per texture.
				break;
			}
		}
		this.textureToOpacity.put(texture, opacity);
		return opacity;
	}

	public UIFrame inflate(final FrameDefinition frameDefinition, final UIFrame parent,
			final FrameDefinition parentDefinitionIfAvailable, final boolean inDecorateFileNames) {
		// Frames made this way are recorded in create context 0.
		return inflate(frameDefinition, parent, inDecorateFileNames, 0);
	}

	private UIFrame inflate(final FrameDefinition definition, final UIFrame parent, final int createContext) {
		// Here decoration comes only from the definition's own DecorateFileNames field.
		return inflate(definition, parent, definition.has("DecorateFileNames"), createContext);
	}

	/**
	 * Makes the frames of the definition, then places them, so that a point may name a frame
	 * defined after it.
	 */
	private UIFrame inflate(final FrameDefinition definition, final UIFrame parent, final boolean decorateFileNames,
			final int createContext) {
		final List<FrameDefinition> definitions = new ArrayList<>();
		final List<UIFrame> frames = new ArrayList<>();
		// build fills both lists in the same pre-order, so definitions.get(i) is the definition of
		// frames.get(i).
		final UIFrame frame = build(definition, parent, decorateFileNames, createContext, definitions, frames);
		for (int i = 0; i < frames.size(); i++) {
			// Points are set only after every frame is recorded. A SetPoint can therefore name an
			// inner or sibling frame that is defined later.
			place(frames.get(i), definitions.get(i), createContext);
		}
		return frame;
	}

	private UIFrame build(final FrameDefinition definition, final UIFrame parent, final boolean inDecorateFileNames,
			final int createContext, final List<FrameDefinition> definitions, final List<UIFrame> frames) {
		// Once decoration is on, it holds for every inner frame below this one.
		final boolean decorateFileNames = inDecorateFileNames || definition.has("DecorateFileNames");
		final String name = definition.getName();
		// A missing type is treated as "", which matches no type name and falls through to
		// SimpleFrame unless the class is String or Texture.
		final String type = definition.getFrameType() == null ? "" : definition.getFrameType();
		final AbstractRenderableFrame frame;
		if (definition.getFrameClass() == FrameClass.String) {
			// The String frame class gives a SingleStringFrame, while the TEXT type below gives a
			// plain StringFrame. Both centre their text unless the justification fields say
			// otherwise.
			final StringFrame stringFrame = new SingleStringFrame(name, parent, fontColor(definition),
					justify(definition, "FontJustificationH", TextJustify.CENTER),
					justify(definition, "FontJustificationV", TextJustify.MIDDLE), font(definition));
			stringFrame.setText(text(definition));
			frame = stringFrame;
		}
		else if ((definition.getFrameClass() == FrameClass.Texture) || "TEXTURE".equals(type)) {
			// A frame counts as a texture by its class or by its type, and its TexCoord is used
			// only when it is a four-value field.
			final TextureFrame textureFrame = new TextureFrame(name, parent, decorateFileNames,
					definition.get("TexCoord") instanceof Vector4FrameDefinitionField
							? ((Vector4FrameDefinitionField) definition.get("TexCoord")).getValue()
							: null);
			final String file = string(definition, "File");
			if (file != null) {
				textureFrame.setTexture(file, this);
			}
			frame = textureFrame;
		}
		else if ("TEXT".equals(type)) {
			final StringFrame stringFrame = new StringFrame(name, parent, fontColor(definition),
					justify(definition, "FontJustificationH", TextJustify.CENTER),
					justify(definition, "FontJustificationV", TextJustify.MIDDLE), font(definition));
			stringFrame.setText(text(definition));
			frame = stringFrame;
		}
		else if ("BACKDROP".equals(type)) {
			// The corner and background sizes are converted as widths, and the background and edge
			// files go through the skin when decoration is on.
			frame = new BackdropFrame(name, parent, decorateFileNames, definition.has("BackdropTileBackground"),
					texture(definition, "BackdropBackground", decorateFileNames), cornerFlags(definition),
					convertX(this.viewport, number(definition, "BackdropCornerSize", 0)),
					convertX(this.viewport, number(definition, "BackdropBackgroundSize", 0)),
					insets(definition), texture(definition, "BackdropEdgeFile", decorateFileNames),
					definition.has("BackdropMirrored"));
		}
		else if ("GLUETEXTBUTTON".equals(type)) {
			frame = new GlueTextButtonFrame(name, parent);
		}
		else if ("GLUEBUTTON".equals(type)) {
			frame = new GlueButtonFrame(name, parent);
		}
		else if ("GLUECHECKBOX".equals(type) || "CHECKBOX".equals(type)) {
			frame = new CheckBoxFrame(name, parent);
		}
		else if ("POPUPMENU".equals(type)) {
			frame = new PopupMenuFrame(name, parent);
		}
		else if ("MENU".equals(type)) {
			// Without a highlight colour, the menu highlights in its normal font colour, which
			// defaults to white.
			final MenuFrame menuFrame = new MenuFrame(name, parent, font(definition),
					convertY(this.viewport, number(definition, "MenuItemHeight", 0)),
					convertY(this.viewport, number(definition, "MenuBorder", 0)), fontColor(definition),
					color(definition, "MenuTextHighlightColor", fontColor(definition)));
			menuFrame.setItems(this.viewport, definition.getMenuItems());
			frame = menuFrame;
		}
		else if ("SLIDER".equals(type) || "SCROLLBAR".equals(type)) {
			final ScrollBarFrame scrollBarFrame = new ScrollBarFrame(name, parent,
					definition.has("SliderLayoutVertical"));
			// Defaults are a minimum of 0, a maximum of 100, a step of 1 and a start of 0.
			// Fractional values are cut toward zero by the int casts.
			scrollBarFrame.setMinValue((int) number(definition, "SliderMinValue", 0));
			scrollBarFrame.setMaxValue((int) number(definition, "SliderMaxValue", 100));
			scrollBarFrame.setStepSize((int) number(definition, "SliderStepSize", 1));
			scrollBarFrame.setRange((int) number(definition, "SliderMaxValue", 100),
					(int) number(definition, "SliderInitialValue", 0));
			frame = scrollBarFrame;
		}
		else if ("LISTBOX".equals(type)) {
			// Without ListBoxItemHeight, the row height is the font's design size, or 0 when the
			// definition has no font.
			frame = new ListBoxFrame(name, parent, font(definition),
					convertY(this.viewport, number(definition, "ListBoxItemHeight", fontSize(definition))),
					convertY(this.viewport, number(definition, "ListBoxBorder", 0)));
		}
		else if ("EDITBOX".equals(type)) {
			frame = new EditBoxFrame(name, parent, convertY(this.viewport, number(definition, "EditBorderSize", 0)),
					color(definition, "EditCursorColor", Color.WHITE));
		}
		else if ("SIMPLEBUTTON".equals(type)) {
			frame = new SimpleButtonFrame(name, parent);
		}
		else if ("SIMPLECHECKBOX".equals(type)) {
			frame = new SimpleCheckBoxFrame(name, parent);
		}
		else if ("SIMPLESTATUSBAR".equals(type)) {
			final SimpleStatusBarFrame statusBar = new SimpleStatusBarFrame(name, parent, decorateFileNames, true, 0);
			final String barTexture = string(definition, "BarTexture");
			if (barTexture != null) {
				statusBar.getBarFrame().setTexture(barTexture, this);
			}
			frame = statusBar;
		}
		else if ("SPRITE".equals(type) || "MODEL".equals(type) || "STATUSBAR".equals(type)) {
			final SpriteFrame spriteFrame = "STATUSBAR".equals(type) ? new StatusBarSpriteFrame(name, parent, this.uiScene)
					: new SpriteFrame(name, parent, this.uiScene);
			final String art = string(definition, "BackgroundArt");
			if (art != null) {
				setSpriteFrameModel(spriteFrame, art);
			}
			frame = spriteFrame;
		}
		else if ("PORTRAIT".equals(type)) {
			final SpriteFrame2 portrait = new SpriteFrame2(name, parent, this.uiScene);
			final String art = string(definition, "BackgroundArt");
			if ((art != null) && (this.uiScene != null)) {
				portrait.setModel(War3MapViewer.loadModelMdx(this.uiScene.viewer.dataSource, this.uiScene.viewer, art,
						PathSolver.DEFAULT, null));
			}
			frame = portrait;
		}
		else if ("TEXTAREA".equals(type)) {
			// Line height and line gap are added before conversion, so each line takes their sum
			// in viewport units.
			final TextAreaFrame textAreaFrame = new TextAreaFrame(name, parent, font(definition),
					convertY(this.viewport, number(definition, "TextAreaLineHeight", 0)
							+ number(definition, "TextAreaLineGap", 0)),
					convertY(this.viewport, number(definition, "TextAreaInset", 0)), fontColor(definition));
			final String text = string(definition, "Text");
			if (text != null) {
				// The Text field goes through the FDF string lists and is laid out against this
				// root and viewport.
				textAreaFrame.setText(this.templates.getDecoratedString(text), this, this.viewport);
			}
			frame = textAreaFrame;
		}
		else {
			// SIMPLEFRAME, FRAME and the other types that only hold frames.
			frame = new SimpleFrame(name, parent);
		}
		final FrameDefinitionField width = definition.get("Width");
		// Width and Height are set only when given as numbers; otherwise the frame keeps whatever
		// size it started with.
		if (width instanceof FloatFrameDefinitionField) {
			frame.setWidth(convertX(this.viewport, ((FloatFrameDefinitionField) width).getValue()));
		}
		final FrameDefinitionField height = definition.get("Height");
		if (height instanceof FloatFrameDefinitionField) {
			frame.setHeight(convertY(this.viewport, ((FloatFrameDefinitionField) height).getValue()));
		}
		frame.setSetAllPoints(definition.has("SetAllPoints"));
		// The frame is recorded and put in its parent before its inner frames are built, so they
		// become its children and follow it in the lists.
		adopt(frame, parent, createContext);
		definitions.add(definition);
		frames.add(frame);
		for (final FrameDefinition innerDefinition : definition.getInnerFrames()) {
			build(innerDefinition, frame, decorateFileNames, createContext, definitions, frames);
		}
		// Control frames are looked up only now, after the inner frames that they name have been
		// built and recorded. control also takes each one out of the button's children.
		if (frame instanceof GlueButtonFrame) {
			final GlueButtonFrame button = (GlueButtonFrame) frame;
			button.setControlBackdrop(control(button, definition, "ControlBackdrop", createContext));
			button.setControlPushedBackdrop(control(button, definition, "ControlPushedBackdrop", createContext));
			button.setControlDisabledBackdrop(control(button, definition, "ControlDisabledBackdrop", createContext));
			button.setControlMouseOverHighlight(
					control(button, definition, "ControlMouseOverHighlight", createContext));
			if (button instanceof GlueTextButtonFrame) {
				final String buttonText = string(definition, "ButtonText");
				// The text frame is looked up without being taken out, unlike the controls, so it
				// stays among the button's frames.
				if (buttonText != null) {
					((GlueTextButtonFrame) button).setButtonText(getFrameByName(buttonText, createContext));
				}
			}
			if (button instanceof CheckBoxFrame) {
				((CheckBoxFrame) button).setCheckBoxCheckHighlight(
						control(button, definition, "CheckBoxCheckHighlight", createContext));
				((CheckBoxFrame) button).setCheckBoxDisabledCheckHighlight(
						control(button, definition, "CheckBoxDisabledCheckHighlight", createContext));
			}
			if (button instanceof PopupMenuFrame) {
				final PopupMenuFrame popupMenu = (PopupMenuFrame) button;
				popupMenu.setPopupTitleFrame(named(definition, "PopupTitleFrame", createContext));
				popupMenu.setPopupArrowFrame(named(definition, "PopupArrowFrame", createContext));
				popupMenu.setPopupMenuFrame(named(definition, "PopupMenuFrame", createContext));
			}
		}
		if (frame instanceof EditBoxFrame) {
			final EditBoxFrame editBox = (EditBoxFrame) frame;
			editBox.setControlBackdrop(control(editBox, definition, "ControlBackdrop", createContext));
			final UIFrame editText = control(editBox, definition, "EditTextFrame", createContext);
			// Only a string frame becomes the edit text. Any other frame named there has still
			// been taken out of the box's children.
			if (editText instanceof StringFrame) {
				editBox.setEditTextFrame((StringFrame) editText);
			}
		}
		if (frame instanceof SimpleButtonFrame) {
			final SimpleButtonFrame button = (SimpleButtonFrame) frame;
			button.setControlBackdrop(control(button, definition, "NormalTexture", createContext));
			button.setControlPushedBackdrop(control(button, definition, "PushedTexture", createContext));
			button.setControlDisabledBackdrop(control(button, definition, "DisabledTexture", createContext));
			button.setControlMouseOverHighlight(control(button, definition, "UseHighlight", createContext));
			button.setButtonText(control(button, definition, "ButtonText", createContext));
			button.setDisabledText(control(button, definition, "DisabledText", createContext));
			button.setHighlightText(control(button, definition, "HighlightText", createContext));
			if (button instanceof SimpleCheckBoxFrame) {
				((SimpleCheckBoxFrame) button).setCheckedTexture(
						control(button, definition, "CheckedTexture", createContext));
			}
		}
		// The thumb is looked up by name and stays among the frame's children.
		if (frame instanceof ScrollBarFrame) {
			((ScrollBarFrame) frame).setThumbButtonFrame(named(definition, "SliderThumbButtonFrame", createContext));
		}
		// A scroll bar is attached only when the named frame really is a ScrollBarFrame; any other
		// kind is ignored.
		if ((frame instanceof ListBoxFrame)
				&& (named(definition, "ListBoxScrollBar", createContext) instanceof ScrollBarFrame)) {
			((ListBoxFrame) frame).setScrollBarFrame(
					(ScrollBarFrame) named(definition, "ListBoxScrollBar", createContext));
		}
		if ((frame instanceof TextAreaFrame)
				&& (named(definition, "TextAreaScrollBar", createContext) instanceof ScrollBarFrame)) {
			((TextAreaFrame) frame).setScrollBarFrame(
					(ScrollBarFrame) named(definition, "TextAreaScrollBar", createContext));
		}
		return frame;
	}

	/**
	 * The frame that the field names, or null.
	 */
	private UIFrame named(final FrameDefinition definition, final String field, final int createContext) {
		final String frameName = string(definition, field);
		// Both a missing field and an unknown name give null.
		return frameName == null ? null : getFrameByName(frameName, createContext);
	}

	private static float number(final FrameDefinition definition, final String field, final float otherwise) {
		final FrameDefinitionField value = definition.get(field);
		return value instanceof FloatFrameDefinitionField ? ((FloatFrameDefinitionField) value).getValue() : otherwise;
	}

	/**
	 * The texture that the field names, through the skin when file names are decorated.
	 */
	private Texture texture(final FrameDefinition definition, final String field, final boolean decorateFileNames) {
		final String path = string(definition, field);
		// When file names are decorated, the path is first tried as a skin field name, and used as
		// given when no such field exists.
		return path == null ? null : loadTexture(decorateFileNames ? trySkinField(path) : path);
	}

	/**
	 * The corners and edges named in BackdropCornerFlags ("UL|UR|BL|BR|T|L|B|R"); none without it.
	 */
	private static EnumSet<BackdropCornerFlags> cornerFlags(final FrameDefinition definition) {
		final EnumSet<BackdropCornerFlags> flags = EnumSet.noneOf(BackdropCornerFlags.class);
		final String text = string(definition, "BackdropCornerFlags");
		if (text != null) {
			// For example, "UL|UR" gives {UL, UR}. Parts are trimmed and blank ones skipped, and a
			// part that names no constant makes valueOf throw IllegalArgumentException.
			for (final String flag : text.split("\\|")) {
				if (!flag.trim().isEmpty()) {
					flags.add(BackdropCornerFlags.valueOf(flag.trim()));
				}
			}
		}
		return flags;
	}

	/**
	 * BackdropBackgroundInsets in viewport units: left, right, top, bottom.
	 */
	private Vector4Definition insets(final FrameDefinition definition) {
		final FrameDefinitionField value = definition.get("BackdropBackgroundInsets");
		if (!(value instanceof Vector4FrameDefinitionField)) {
			return null;
		}
		final Vector4Definition insets = ((Vector4FrameDefinitionField) value).getValue();
		// Left and right are converted as widths, top and bottom as heights. With a design world
		// 1600 wide, 0.01 becomes 20 units.
		return new Vector4Definition(convertX(this.viewport, insets.getX()), convertX(this.viewport, insets.getY()),
				convertY(this.viewport, insets.getZ()), convertY(this.viewport, insets.getW()));
	}

	/**
	 * The inner frame that the field names, taken out of the frames that the button holds, as the
	 * button draws it by its state.
	 */
	private UIFrame control(final AbstractUIFrame button, final FrameDefinition definition, final String field,
			final int createContext) {
		final String frameName = string(definition, field);
		if (frameName == null) {
			return null;
		}
		final UIFrame control = getFrameByName(frameName, createContext);
		// The control is taken out of the button's children so that only the button draws it,
		// according to its state.
		button.remove(control);
		return control;
	}

	/**
	 * Sets the frame's points from the definition; a point naming no frame is left out.
	 */
	private void place(final UIFrame frame, final FrameDefinition definition, final int createContext) {
		for (final SetPointDefinition setPoint : definition.getSetPoints()) {
			// The other frame is looked up in the same create context. A point naming an unknown
			// frame is skipped with a warning, and the frame's other points are still set.
			final UIFrame other = getFrameByName(setPoint.getOther(), createContext);
			if (other == null) {
				Log.warn("Frame " + frame.getName() + " is placed at an unknown frame " + setPoint.getOther());
				continue;
			}
			// The offsets are converted from design units, x as a width and y as a height.
			frame.addSetPoint(new SetPoint(setPoint.getMyPoint(), other, setPoint.getOtherPoint(),
					convertX(this.viewport, setPoint.getX()), convertY(this.viewport, setPoint.getY())));
		}
		for (final AnchorDefinition anchor : definition.getAnchors()) {
			frame.addAnchor(new AnchorDefinition(anchor.getMyPoint(), convertX(this.viewport, anchor.getX()),
					convertY(this.viewport, anchor.getY())));
		}
	}

	private static String string(final FrameDefinition definition, final String field) {
		final FrameDefinitionField value = definition.get(field);
		return value instanceof StringFrameDefinitionField ? ((StringFrameDefinitionField) value).getValue() : null;
	}

	/**
	 * The Text field, through the FDF string lists.
	 */
	private String text(final FrameDefinition definition) {
		final String text = string(definition, "Text");
		// A definition without Text gives an empty string, never null.
		return text == null ? "" : this.templates.getDecoratedString(text);
	}

	private static TextJustify justify(final FrameDefinition definition, final String field,
			final TextJustify otherwise) {
		final FrameDefinitionField value = definition.get(field);
		return value instanceof TextJustifyFrameDefinitionField ? ((TextJustifyFrameDefinitionField) value).getValue()
				: otherwise;
	}

	private static Color fontColor(final FrameDefinition definition) {
		return color(definition, "FontColor", Color.WHITE);
	}

	private static Color color(final FrameDefinition definition, final String field, final Color otherwise) {
		final FrameDefinitionField value = definition.get(field);
		if (value instanceof Vector4FrameDefinitionField) {
			final Vector4Definition color = ((Vector4FrameDefinitionField) value).getValue();
			// The four values are read as red, green, blue and alpha, in that order.
			return new Color(color.getX(), color.getY(), color.getZ(), color.getW());
		}
		return otherwise;
	}

	/**
	 * The FrameFont or Font field, or null.
	 */
	private static FontFrameDefinitionField fontField(final FrameDefinition definition) {
		FrameDefinitionField value = definition.get("FrameFont");
		// FrameFont wins over Font, and a field of either name that is not a font field is
		// ignored.
		if (!(value instanceof FontFrameDefinitionField)) {
			value = definition.get("Font");
		}
		return value instanceof FontFrameDefinitionField ? (FontFrameDefinitionField) value : null;
	}

	/**
	 * The height of the frame's font on the design screen, 0 without one.
	 */
	private static float fontSize(final FrameDefinition definition) {
		final FontFrameDefinitionField font = fontField(definition);
		return font == null ? 0 : font.getValue().getFontSize();
	}

	/**
	 * The font of the FrameFont or Font field, or null.
	 */
	private BitmapFont font(final FrameDefinition definition) {
		final FontFrameDefinitionField font = fontField(definition);
		// The font name goes through generateFont(String, float), so a skin field name or a data
		// path both work. When the data has no such file, the main font is used.
		return font == null ? null : generateFont(font.getValue().getFontName(), font.getValue().getFontSize());
	}

	/** A skin loaded from the skin table. */
	public static final class GameSkin {
		/**
		 * The same Element is returned on every call, so the changes that loadSkin(DataSource,
		 * String) makes through getSkin land in this skin.
		 */
		private final Element skin;

		public GameSkin(final Element skin) {
			this.skin = skin;
		}

		public Element getSkin() {
			return this.skin;
		}
	}
}
