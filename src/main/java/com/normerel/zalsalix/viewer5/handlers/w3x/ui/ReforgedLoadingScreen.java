/*
 * Draws a loading screen in one of two layouts through a SpriteBatch: a campaign layout (backdrop
 * cropped to a centred surface at most 16:9 wide, a crest, the chapter, the mission name and the
 * wrapped mission text) and a map layout (backdrop, bottom ornament, framed map preview, and
 * columns of team and player panels). The static factories load textures from a DataSource and
 * return null when the bar asset or the backdrop is missing. Each render call rotates tips,
 * rebuilds the text caches and player rows when the size, caption or teams changed, draws the
 * chosen layout, and then draws the caption with its alpha. Setters change the caption, progress,
 * teams and per-slot load states between frames, and dispose releases the font lease, the bar and
 * the loaded textures.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.NumberUtils;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.launcher.lan.LanText;
import com.normerel.zalsalix.parsers.fdf.FontGeneratorHolder;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The Reforged loading screen: a {@link ReforgedLoadingBar} over an artwork
 * backdrop. The campaign look draws campaign art, a crest and the mission
 * text; the map look draws map art, the map frame and preview, and per-team
 * player panels.
 */
final class ReforgedLoadingScreen {
	/**
	 * Base folder of the loading-screen assets; every asset path in this class uses backslash
	 * separators and is looked up with DataSource.has and read.
	 */
	static final String FOLDER = "webui\\loadingscreen\\";

	/**
	 * The map backdrop, which createForMap loads capped at the window's longest side (at most
	 * 4096).
	 */
	private static final String MAP_BACKGROUND = FOLDER + "loadscreen_dragonlineart.png";
	/** Campaign backdrop for missions without their own art. */
	private static final String DEFAULT_BACKGROUND = FOLDER + "betaloading_screen_v2.jpg";
	/**
	 * Portrait for every player panel except the local player's, and for the local player too when
	 * its own portrait is absent or failed to load.
	 */
	private static final String DEFAULT_PORTRAIT = "webui\\portraits\\p068.png";
	/**
	 * Prefix joined to each BACKGROUNDS entry to form the full path.
	 */
	private static final String CAMPAIGN = FOLDER + "campaign\\";

	/** Missions from this index on show the forsaken crest. */
	private static final int FIRST_FORSAKEN_BACKGROUND = 106;

	/** The {@link #RACE_ICONS} index of the random-race icon. */
	static final int RACE_RANDOM = 4;

	/**
	 * The campaign backgrounds, indexed by mission, relative to
	 * {@link #CAMPAIGN}; null entries and missions past the end use
	 * {@link #DEFAULT_BACKGROUND}.
	 */
	private static final String[] BACKGROUNDS = {
			// Prologue and Human
			"roc\\01_prologue\\prologue01_chasing visions.jpg",
			"roc\\01_prologue\\prologue02_departures.jpg",
			"roc\\02_human\\human01_defense of strahnbrad.jpg",
			"roc\\02_human\\human02_blackrock and roll.jpg",
			"roc\\02_human\\human_interlude01_jaina's meeting.jpg",
			"roc\\02_human\\human03_ravages of the plague.jpg",
			"roc\\02_human\\human04_cult of the damned.jpg",
			"roc\\02_human\\human05_march of the scourge.jpg",
			"roc\\02_human\\human_interlude02_the prince and the prophet.jpg",
			"roc\\02_human\\human06_the culling.jpg",
			"roc\\02_human\\human_interlude03_divergent courses.jpg",
			"roc\\02_human\\human07_the shores of northrend.jpg",
			"roc\\02_human\\human08_dissension.jpg",
			"roc\\02_human\\human09_frostmourne.jpg",
			// Undead
			"roc\\03_undead\\undead01_trudging through the ashes.jpg",
			"roc\\03_undead\\undead02_digging up the dead.jpg",
			"roc\\03_undead\\undead_interlude01_the dreadlords convene.jpg",
			"roc\\03_undead\\undead03_into the realm eternal.jpg",
			"roc\\03_undead\\undead04_key of the three moons.jpg",
			"roc\\03_undead\\undead05_the fall of silvermoon.jpg",
			"roc\\03_undead\\undead_interlude02_the revelation.jpg",
			"roc\\03_undead\\undead06_blackrock & roll, too.jpg",
			"roc\\03_undead\\undead07_the siege of dalaran.jpg",
			"roc\\03_undead\\undead08_under the burning sky.jpg",
			// Orc
			"roc\\04_orc\\orc01_landfall.jpg",
			"roc\\04_orc\\orc02_the long march.jpg",
			"roc\\04_orc\\orc_interlude01_wreckage of lordaeron.jpg",
			"roc\\04_orc\\orc03_cry of the warsong.jpg",
			"roc\\04_orc\\orc04_the spirits of ashenvale.jpg",
			"roc\\04_orc\\orc_interlude02_the blood of mannaroth.jpg",
			"roc\\04_orc\\orc05_the hunter of shadows.jpg",
			"roc\\04_orc\\orc06_where wyverns dare.jpg",
			"roc\\04_orc\\orc07_the oracle.jpg",
			"roc\\04_orc\\orc08_by demons be driven.jpg",
			// Night Elf
			"roc\\05_nightelf\\nightelf01_enemies at the gate.jpg",
			"roc\\05_nightelf\\nightelf02_daughters of the moon.jpg",
			"roc\\05_nightelf\\nightelf03_the awakening of stormrage.jpg",
			"roc\\05_nightelf\\nightelf04_the druids arise.jpg",
			"roc\\05_nightelf\\nightelf05_brothers in blood.jpg",
			"roc\\05_nightelf\\nightelf06_a destiny of flame and sorrow.jpg",
			"roc\\05_nightelf\\nightelf_interlude01_the last guardian.jpg",
			"roc\\05_nightelf\\nightelf07_twilight of the gods.jpg",
			// Slots without art, then the credits
			null, null, null, "roc_credits.jpg",
			// The Frozen Throne: Sentinel
			"tft\\01_sentinel\\sentinel01_rise of the naga.jpg",
			"tft\\01_sentinel\\sentinel02_the broken isles.jpg",
			"tft\\01_sentinel\\sentinel03_the tomb of sargeras.jpg",
			"tft\\01_sentinel\\sentinel04_wrath of the betrayer.jpg",
			"tft\\01_sentinel\\sentinel_inerlude_01_unfinished business.jpg",
			"tft\\01_sentinel\\sentinel05_balancing the scales.jpg",
			"tft\\01_sentinel\\sentinel06_shards of the alliance.jpg",
			"tft\\01_sentinel\\sentinel_inerlude_02_malfurions vision.jpg",
			"tft\\01_sentinel\\sentinel07_the ruins of dalaran.jpg",
			"tft\\01_sentinel\\sentinel08_the brothers stromrage.jpg",
			"tft\\01_sentinel\\sentinel_finale_a_parting_of_ways.jpg",
			// The Frozen Throne: Alliance
			"tft\\02_alliance\\alliance01_misconceptions.jpg",
			"tft\\02_alliance\\alliance02_a dark covenant.jpg",
			"tft\\02_alliance\\alliance03_the dungeons of dalaran.jpg",
			"tft\\02_alliance\\alliance_secret level - the crossing.jpg",
			"tft\\02_alliance\\alliance_interlude_01_the dusts of outland.jpg",
			"tft\\02_alliance\\alliance04_the search for illidan.jpg",
			"tft\\02_alliance\\alliance_interlude_02_illidans task.jpg",
			"tft\\02_alliance\\alliance05_gates of the abyss.jpg",
			"tft\\02_alliance\\alliance06_lord of outland.jpg",
			"tft\\02_alliance\\alliance_interlude_03_kiljaedens command.jpg",
			// The Frozen Throne: Scourge
			"tft\\03_scourge\\scourge01_king arthas.jpg",
			"tft\\03_scourge\\scourge_interlude_01_interlude_a kingdom divided.jpg",
			"tft\\03_scourge\\scourge02_the flight from lordaeron.jpg",
			"tft\\03_scourge\\scourge_interlude_02_sylvanas farewell.jpg",
			"tft\\03_scourge\\scourge03_the dark lady.jpg",
			"tft\\03_scourge\\scourge04_return to northrend.jpg",
			"tft\\03_scourge\\scourge05_dreadlord's fall.jpg",
			"tft\\03_scourge\\scourge06_a new power in lordaeron.jpg",
			"tft\\03_scourge\\scourge07-1_into the shadow web caverns.jpg",
			"tft\\03_scourge\\scourge07-2_the forgotten ones.jpg",
			"tft\\03_scourge\\scourge07-3_ascent to the upper kingdom.jpg",
			"tft\\03_scourge\\scourge_interlude_03_boiling point.jpg",
			"tft\\03_scourge\\scourge08_a symphony of frost and flame.jpg",
			"tft\\03_scourge\\scourge_interlude_04_a long time coming.jpg",
			// The Frozen Throne: Bonus
			"tft\\04_bonus\\orc01_act_one_to_tame_a_land.jpg",
			"tft\\04_bonus\\orc01-1_orgrimmar tunnels.jpg",
			"tft\\04_bonus\\orc01-2_beast den.jpg",
			"tft\\04_bonus\\orc01-3_the echo isles.jpg",
			"tft\\04_bonus\\orc01-4_thunder ridge.jpg",
			"tft\\04_bonus\\orc02_act_two_old_hatred.jpg",
			"tft\\04_bonus\\orc02-1_coastal base.jpg",
			"tft\\04_bonus\\orc02-2_theramore island.jpg",
			"tft\\04_bonus\\orc02-3_dustwallow marsh.jpg",
			"tft\\04_bonus\\orc02-4_mulgore.jpg",
			"tft\\04_bonus\\orc02-5_tidefury cove.jpg",
			"tft\\04_bonus\\orc02-6_tomb of the ancients.jpg",
			"tft\\04_bonus\\orc02-7_den of the lost.jpg",
			"tft\\04_bonus\\orc01_act_one_to_tame_a_land.jpg",
			"tft\\04_bonus\\orc02-8_outland arena.jpg",
			"tft\\04_bonus\\orc03-1_a blaze of glory.jpg",
			"tft\\04_bonus\\orc03-2_theramore city.jpg",
			// Later prologue missions and the rebirth campaign
			"roc\\01_prologue\\prologue03_riders on the storm.jpg",
			"roc\\01_prologue\\prologue04_the fires down below.jpg",
			"roc\\01_prologue\\prologue05_countdown to extinction.jpg",
			"rebirth\\01_human\\human01_homecoming.jpg",
			"rebirth\\01_human\\human02_sewers.jpg",
			"rebirth\\01_human\\human03i_interlude.jpg",
			"rebirth\\01_human\\human03_andorhal.jpg",
			"rebirth\\01_human\\human04_stratholme.jpg",
			"rebirth\\02_undead\\undeadre01_undercity.png",
			"rebirth\\02_undead\\undeadre01-02_capitalruins.png",
			"rebirth\\02_undead\\undeadre01-03_tirisfalglades.png",
			"rebirth\\02_undead\\undeadre01-04_silverpinesprint.png",
			"rebirth\\02_undead\\undeadre01-05_arcanesanctuary.png",
			"rebirth\\02_undead\\undeadre01-06_cathedral.png",
			"rebirth\\02_undead\\undeadre02_undercity.png",
			"rebirth\\02_undead\\undeadre02-01_forgottenhollow.png",
			"rebirth\\02_undead\\undeadre02-02_tirisfalgladesvillages.png",
			"rebirth\\02_undead\\undeadre02-03_blackrockencampment.png",
			"rebirth\\02_undead\\undeadre02-04_dawnswatch.png",
			"rebirth\\02_undead\\undeadre02-06_scarletmonastery.png",
			"rebirth\\02_undead\\undeadre03i_interlude.png",
			"rebirth\\02_undead\\undeadre03a_capitalruins.png",
			"rebirth\\02_undead\\undeadre03b_naxxramas.png", };

	/** Crest art per race id; ids out of range fall back to human. */
	private static final String[] RACE_CRESTS = { null, "human", "orc", "undead", "nightelf" };

	/**
	 * The order here is the index space of Player.race and of raceIcons; RACE_RANDOM (4) selects
	 * the "random" entry.
	 */
	private static final String[] RACE_ICONS = { "human", "orc", "undead", "nightelf", "random" };

	/** Player colours as 0xRRGGBB, indexed modulo the table size. */
	private static final int[] PLAYER_COLORS = { 0xFF0303, 0x0042FF, 0x1CE6B9, 0x540081, 0xFFFC00, 0xFE8A0E, 0x20C000,
			0xE55BB0, 0x959697, 0x7EBFF1, 0x106246, 0x4E2A04, 0x9B0000, 0x0000C3, 0x00EAFF, 0xBE00FE, 0xEBCD87,
			0xF8A48B, 0xBFFF80, 0xDCB9EB, 0x504F55, 0xEBF0FF, 0x00781E, 0xA46F33 };

	/**
	 * The colours are packed as 0xRRGGBBAA.
	 */
	private static final Color GOLD = new Color(0xFFD428FF);
	private static final Color CHAPTER_GOLD = new Color(0xFFDD33FF);
	private static final Color LIGHT = new Color(0xE6E6E6FF);
	/**
	 * Alpha 0xD1 is 209/255, about 0.82, which matches the 0.82 alpha used for the player panels
	 * and load-state labels.
	 */
	private static final Color TEAM_LIGHT = new Color(0xE6E6E6D1);

	/**
	 * Layout numbers are design units for a 1080-high surface, and scale = height / 1080; for
	 * example, a 720-pixel window gives a scale of about 0.667, so a 90-unit panel is 60 pixels
	 * tall.
	 */
	private static final float DESIGN_HEIGHT = 1080f;
	/**
	 * Minimum time, in milliseconds, before render swaps in another random tip.
	 */
	private static final long TIP_MILLIS = 5_000;

	/**
	 * Null only for createOverModel screens; renderCampaign checks for null, while renderMap draws
	 * it unconditionally because createWithBar refuses a null backdrop.
	 */
	private final Texture background;
	private final ReforgedLoadingBar bar;
	/**
	 * Every font(size) call generates a new font from this lease; dispose releases the lease.
	 */
	private final FontGeneratorHolder.Lease fonts;
	/**
	 * Set only by createForMap; it selects layOutMap and renderMap over the campaign paths.
	 */
	private boolean mapScreen;

	// Campaign panels.
	private Texture crest;

	/**
	 * The chapter, name and text fields hold plain() output, never null.
	 */
	private String chapter = "";
	private String name = "";
	private String text = "";
	/**
	 * Non-null only while tips rotate; setBarText sets it back to null.
	 */
	private List<String> tips;
	/**
	 * The time in milliseconds at which the current tip appeared; render compares it against
	 * TIP_MILLIS.
	 */
	private long tipShown;

	// Map-screen panels.
	private Texture mapFrame;
	private Texture playerFrame;
	private Texture portraitFrame;
	private Texture portraitEndLeft;
	private Texture portraitEndRight;
	private Texture defaultPortrait;
	/**
	 * Stays null unless createForMap got a positive portrait id and that file loaded.
	 */
	private Texture localPortrait;
	/**
	 * Parallel to RACE_ICONS; an entry is null when its icon is missing, and drawPlayer then skips
	 * the icon.
	 */
	private final Texture[] raceIcons = new Texture[RACE_ICONS.length];
	// The bottom-centre ornament, the drawing helpers and the map preview.
	private Texture ornament;
	/**
	 * Tinted through the batch colour to draw flat fills in gradient() and the tick strokes.
	 */
	private Texture white;
	/**
	 * A 256x1 ramp that is white, with alpha rising from 0 on the left to 255 on the right.
	 */
	private Texture ramp;
	/**
	 * Set by createForMap or setPreview; unlike the textures this class loads, dispose does not
	 * release it.
	 */
	private Texture preview;

	private String mapName = "";
	private String author = "";
	private String createdBy = "";
	/**
	 * Replaced by setTeams; layOutMap reads it to build the columns and player rows.
	 */
	private List<Team> teams = Collections.emptyList();

	/** The caption under the bar, or the current tip. */
	private String barText = "";
	/**
	 * Applied in render to the caption's packed vertex colours on every frame.
	 */
	private float barAlpha = 1;
	private final Random tipRandom = new Random();
	/**
	 * Progress passed to the bar, kept in [0, 1] by setRatio.
	 */
	private float ratio;

	/**
	 * The width, height and caption of the last layout; the -1 values and the null caption make
	 * the first render always lay out.
	 */
	private int laidOutWidth = -1;
	private int laidOutHeight = -1;
	private String laidOutBarText;
	/**
	 * Set by setTeams, so new teams force a layout even when the size and caption are unchanged.
	 */
	private boolean layoutStale;

	/**
	 * Text caches grouped per font and colour; layOut fills them and the render paths draw them.
	 */
	private final List<BitmapFontCache> detailsCaches = new ArrayList<>();
	private final List<BitmapFontCache> teamCaches = new ArrayList<>();
	private final List<BitmapFontCache> barTextCaches = new ArrayList<>();
	/** Per player panel, (x, top, scale), filled by the layout. */
	private final List<float[]> playerRows = new ArrayList<>();
	/** One player per {@link #playerRows} entry. */
	private final List<Player> rowPlayers = new ArrayList<>();
	/**
	 * The preview box in pixels: left x, bottom y measured from the bottom, and side length.
	 */
	private final float[] previewBox = new float[3];

	/**
	 * Leases the fonts at once, so each constructed screen holds a lease until dispose.
	 */
	private ReforgedLoadingScreen(final Texture background, final ReforgedLoadingBar bar,
			final FontGeneratorHolder holder) {
		this.background = background;
		this.bar = bar;
		this.fonts = holder.lease();
	}

	/** The scaled horizontal advance of {@code c}, falling back to the space glyph. */
	private static float advance(final BitmapFont font, final char c) {
		// A glyph missing from the font uses the space glyph's advance; if the space glyph is
		// missing too, spaceXadvance is returned without multiplying by scaleX.
		final BitmapFont.BitmapFontData data = font.getData();
		BitmapFont.Glyph glyph = data.getGlyph(c);
		if (glyph != null) {
			return glyph.xadvance * data.scaleX;
		}
		glyph = data.getGlyph(' ');
		return glyph != null ? glyph.xadvance * data.scaleX : data.spaceXadvance;
	}

	/** The shared cache for this font and colour, created on first use. */
	private static BitmapFontCache cacheFor(final List<BitmapFontCache> caches, final BitmapFont font,
			final Color color) {
		// A linear search that matches by font identity and colour equality; the shadow and colour
		// passes of place() use different colours and therefore land in separate caches.
		for (final BitmapFontCache cache : caches) {
			if (cache.getFont() == font && cache.getColor().equals(color)) {
				return cache;
			}
		}
		// The second argument makes the cache snap glyph positions to whole pixels.
		final BitmapFontCache cache = new BitmapFontCache(font, true);
		cache.getColor().set(color);
		caches.add(cache);
		return cache;
	}

	/**
	 * Returns the tallest column's height, so all the columns on one side get the same centring
	 * offset in layOutColumn.
	 */
	private static float columnHeight(final List<List<Team>> columns, final float scale) {
		float tallest = 0;
		for (final List<Team> column : columns) {
			float height = 0;
			for (final Team team : column) {
				height += teamHeight(team, scale);
			}
			tallest = Math.max(tallest, height);
		}
		return tallest;
	}

	/** The teams packed in order into columns of at most 780 units each. */
	private static List<List<Team>> columns(final List<Team> teams, final float scale) {
		// A new column opens only when the current one is non-empty and the next team would push
		// it past 780, so a team taller than 780 still gets a column to itself. For example, at
		// scale 1 a four-player team is 4*90+24.6 = 384.6, so two such teams fit (769.2) and a
		// third starts a new column. An empty list gives no columns.
		final List<List<Team>> columns = new ArrayList<>();
		float height = 0;
		List<Team> current = null;
		for (final Team team : teams) {
			final float teamHeight = teamHeight(team, scale);
			if (current == null || (height + teamHeight > 780 && !current.isEmpty())) {
				current = new ArrayList<>();
				columns.add(current);
				height = 0;
			}
			current.add(team);
			height += teamHeight;
		}
		return columns;
	}

	/**
	 * Per-channel contrast around mid-grey,
	 * {@code 127.5 + factor * (v - 127.5)}, on RGB with alpha kept; other
	 * formats pass through unchanged.
	 */
	private static Pixmap contrast(final Pixmap pixmap, final float factor) {
		if (pixmap == null) {
			return null;
		}
		// Only RGBA8888 (4 bytes) and RGB888 (3 bytes) are adjusted; any other format is returned
		// untouched.
		final int bpp;
		if (pixmap.getFormat() == Pixmap.Format.RGBA8888) {
			bpp = 4;
		}
		else if (pixmap.getFormat() == Pixmap.Format.RGB888) {
			bpp = 3;
		}
		else {
			bpp = 0;
		}
		if (bpp == 0) {
			return pixmap;
		}
		final ByteBuffer pixels = pixmap.getPixels();
		// Reads the pixel buffer as tightly packed rows of width*bpp bytes.
		final byte[] data = new byte[pixmap.getHeight() * pixmap.getWidth() * bpp];
		pixels.position(0);
		pixels.get(data);
		for (int i = 0; i < data.length; i++) {
			// With bpp 4 this skips byte 3 of each pixel, the alpha. With bpp 3, i % 3 is never 3,
			// so all three channels change. At factor 0.8, 255 becomes round(229.5) = 230 and 0
			// becomes round(25.5) = 26.
			if (i % bpp != 3) {
				data[i] = (byte) Math.round(127.5f + factor * ((data[i] & 0xFF) - 127.5f));
			}
		}
		// The buffer is rewound before and after the write, and the same pixmap is returned,
		// modified in place.
		pixels.position(0);
		pixels.put(data);
		pixels.position(0);
		return pixmap;
	}

	/**
	 * The campaign screen over the mission's background art, or null when the
	 * bar or the background art is missing.
	 */
	public static ReforgedLoadingScreen create(final DataSource source, final FontGeneratorHolder fonts,
			final int mission, final int race, final String chapter, final String name, final String text) {
		// The 4k bar asset decides whether any Reforged screen is built; without it the caller
		// gets null before anything loads.
		if (!source.has(FOLDER + "loading-bar-4k.png")) {
			return null;
		}
		// Mission 42 lands on one of the null slots and -1 is out of range, so both get
		// DEFAULT_BACKGROUND.
		final String background = mission >= 0 && mission < BACKGROUNDS.length ? BACKGROUNDS[mission] : null;
		final ReforgedLoadingScreen screen = createWithBar(source, fonts,
				load(source, background == null ? DEFAULT_BACKGROUND : CAMPAIGN + background, 0));
		if (screen != null) {
			// Missions 106 and up use "forsaken"; 106 is the first rebirth\\02_undead entry.
			// Otherwise a race id from 1 to 4 picks its crest, and 0, negative ids or ids of 5 or
			// more use index 1; for example, race 3 gives "undead" and race 7 gives "human".
			final String crest = mission >= FIRST_FORSAKEN_BACKGROUND ? "forsaken"
					: RACE_CRESTS[race <= 0 || race >= RACE_CRESTS.length ? 1 : race];
			// A crest that fails to load stays null, and renderCampaign then skips it.
			screen.crest = load(source,
					FOLDER + "campaign\\crests\\wc3_map_raceicon_" + crest + ".png", 0);
			screen.chapter = plain(chapter);
			screen.name = plain(name);
			screen.text = plain(text);
		}
		return screen;
	}

	/**
	 * The map screen, or null when the bar or the map art is missing;
	 * {@code preview} is the map's preview image.
	 */
	public static ReforgedLoadingScreen createForMap(final DataSource source, final FontGeneratorHolder fonts,
			final String mapName, final String author, final String createdBy, final Texture preview,
			final int localPortraitId) {
		if (!source.has(FOLDER + "loading-bar-4k.png")) {
			return null;
		}
		// Art is capped at the window's longest side, up to 4096; at 1920x1080 a 3840-wide
		// backdrop loads scaled to 1920 wide.
		final int artSize = Math.min(4096, Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
		final ReforgedLoadingScreen screen = createWithBar(source, fonts,
				load(source, MAP_BACKGROUND, artSize));
		if (screen == null) {
			return null;
		}
		// Each of the map textures loaded below may be null, and renderMap and drawPlayer check
		// each one before drawing it.
		screen.mapScreen = true;
		// The ornament art is toned down to 80% contrast.
		screen.ornament = texture(
				contrast(loadPixmap(source, FOLDER + "bottom_center_goth_piece.png", artSize), 0.8f));
		screen.mapFrame = load(source, FOLDER + "loadscreen_mapframe.png", 0);
		// Player panel and portrait frame art.
		screen.playerFrame = load(source, "webui\\widgets\\textfields\\war3_text_normal_4k.png", 0);
		screen.portraitFrame = load(source, "webui\\widgets\\playerwidget\\portrait_frame_large.png", 0);
		screen.portraitEndLeft = load(source, "webui\\widgets\\buttons\\war3_button_frame_end_left_alt.png", 0);
		screen.portraitEndRight = load(source, "webui\\widgets\\buttons\\war3_button_frame_end_right_alt.png", 0);
		screen.defaultPortrait = load(source, DEFAULT_PORTRAIT, 0);
		// The id is zero-padded to three digits, so 7 becomes p007.png; an id of 0 or less keeps
		// the default portrait.
		if (localPortraitId > 0) {
			screen.localPortrait = load(source,
					String.format(Locale.ROOT, "webui\\portraits\\p%03d.png", localPortraitId), 0);
		}
		for (int i = 0; i < RACE_ICONS.length; i++) {
			screen.raceIcons[i] = load(source, "webui\\icons\\versus\\" + RACE_ICONS[i] + "-icon-resting.png", 0);
		}
		// A one-pixel white texture for fills and strokes.
		final Pixmap one = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		one.setColor(Color.WHITE);
		one.fill();
		screen.white = new Texture(one);
		one.dispose();
		// A white ramp, transparent on the left to opaque on the right, used by
		// gradient().
		final Pixmap ramp = new Pixmap(256, 1, Pixmap.Format.RGBA8888);
		// Blending None makes drawPixel store each alpha value as given instead of blending it
		// over the blank pixmap.
		ramp.setBlending(Pixmap.Blending.None);
		for (int i = 0; i < 256; i++) {
			// 0xFFFFFF00 | i is white with alpha i, so pixel 0 is fully transparent and pixel 255
			// is opaque.
			ramp.drawPixel(i, 0, 0xFFFFFF00 | i);
		}
		screen.ramp = new Texture(ramp);
		// Linear filtering gives a smooth fade when the 256-pixel ramp is stretched across a
		// panel.
		screen.ramp.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		ramp.dispose();
		screen.preview = preview;
		screen.mapName = plain(mapName);
		screen.author = plain(author);
		screen.createdBy = plain(createdBy);
		return screen;
	}

	/** The campaign panels without background art, drawn over whatever is already on screen. */
	public static ReforgedLoadingScreen createOverModel(final DataSource source, final FontGeneratorHolder fonts,
			final int race, final String chapter, final String name, final String text) {
		if (!source.has(FOLDER + "loading-bar-4k.png")) {
			return null;
		}
		// There is no backdrop here, and the crest follows the race alone with the same
		// out-of-range fallback to human, because no mission is known.
		final ReforgedLoadingBar bar = ReforgedLoadingBar.load(source);
		if (bar == null) {
			return null;
		}
		final ReforgedLoadingScreen screen = new ReforgedLoadingScreen(null, bar, fonts);
		screen.crest = load(source, FOLDER + "campaign\\crests\\wc3_map_raceicon_"
				+ RACE_CRESTS[race <= 0 || race >= RACE_CRESTS.length ? 1 : race] + ".png", 0);
		screen.chapter = plain(chapter);
		screen.name = plain(name);
		screen.text = plain(text);
		return screen;
	}

	private static ReforgedLoadingScreen createWithBar(final DataSource source, final FontGeneratorHolder fonts,
			final Texture background) {
		// The bar loads only when the backdrop loaded. On failure the backdrop is disposed; the
		// varargs helper skips a null.
		final ReforgedLoadingBar bar = background == null ? null : ReforgedLoadingBar.load(source);
		if (bar == null) {
			dispose(background);
			return null;
		}
		return new ReforgedLoadingScreen(background, bar, fonts);
	}

	/** The backdrop fills the viewport, cropped to keep the image's aspect. */
	private static void drawCover(final SpriteBatch batch, final Texture texture, final float x, final float y,
			final float w, final float h) {
		// fit is the larger of the two scale factors, so the image covers the area. u and v are
		// the visible fractions of the texture. For example, 1920x1080 art in a 1440x1080 area
		// gives fit 1, u 0.75 and v 1, which shows u from 0.125 to 0.875. The v values are passed
		// larger-first so that the pixmap's top row (v 0) lands at the top of the quad.
		final float fit = Math.max(w / texture.getWidth(), h / texture.getHeight());
		final float u = w / (texture.getWidth() * fit);
		final float v = h / (texture.getHeight() * fit);
		batch.draw(texture, x, y, w, h, (1 - u) / 2, (1 + v) / 2, (1 + u) / 2, (1 - v) / 2);
	}

	/**
	 * A nine-slice draw: the source margins (top, right, bottom, left) map to
	 * the on-screen corner sizes in the same order; edges and centre stretch.
	 */
	public static void drawFrame(final SpriteBatch batch, final Texture texture, final float x, final float y,
			final float w, final float h, final float[] srcMargins, final float[] corner) {
		final float texW = texture.getWidth();
		final float texH = texture.getHeight();
		// The x edges run left to right and the y edges run top to bottom; the texture's u runs
		// left to right and v runs top to bottom, so cell row i spans ys[i] to ys[i+1] and vs[i]
		// to vs[i+1].
		final float[] xs = { x, x + corner[3], x + w - corner[1], x + w };
		final float[] ys = { y + h, y + h - corner[0], y + corner[2], y };
		final float[] us = { 0, srcMargins[3] / texW, (texW - srcMargins[1]) / texW, 1 };
		final float[] vs = { 0, srcMargins[0] / texH, (texH - srcMargins[2]) / texH, 1 };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				final float px = xs[j + 1] - xs[j], py = ys[i] - ys[i + 1];
				// Cells with a non-positive size are skipped. For example, a 20-wide frame with
				// 14-wide corners has x edges at 0, 14, 6 and 20, so the middle column, -8 wide,
				// is not drawn.
				if (px > 0 && py > 0) {
					batch.draw(texture, xs[j], ys[i + 1], px, py, us[j], vs[i + 1], us[j + 1], vs[i]);
				}
			}
		}
	}

	/**
	 * Each player's load state over its panel: a text label while loading, a
	 * tick in the player's colour once done.
	 */
	private void drawLoadStates(final SpriteBatch batch, final int height) {
		// The font is generated only once a row needs it. It is sized from that row's scale, and
		// every row of one layout shares the same scale because columnScale is computed once per
		// layout.
		BitmapFont font = null;
		for (int i = 0; i < playerRows.size(); i++) {
			final Player player = rowPlayers.get(i);
			// -1, the initial value, means no state is known, and nothing is drawn.
			if (player.loadState < 0) {
				continue;
			}
			final float[] row = playerRows.get(i);
			final float scale = row[2];
			if (font == null) {
				font = font(16 * scale);
			}
			final Color color = player.loadState >= 100 ? playerColor(player.color) : TEAM_LIGHT;
			if (player.loadState >= 100) {
				drawTick(batch, row[0] + 106 * scale, row[1] - 45.4f * scale - 15 * scale, 15 * scale, color);
				continue;
			}
			// The label is drawn twice, first in black one scale unit right and down as a shadow,
			// then in the light colour at 0.82 alpha.
			final String label = LanText.loadState(player.loadState);
			font.setColor(0, 0, 0, 0.82f);
			font.draw(batch, label, row[0] + 106 * scale + scale, row[1] - 45.4f * scale - scale);
			font.setColor(color.r, color.g, color.b, 0.82f);
			font.draw(batch, label, row[0] + 106 * scale, row[1] - 45.4f * scale);
		}
		if (font != null) {
			font.setColor(Color.WHITE);
		}
	}

	/**
	 * The panel is 390x90 units with its top at y, and it grows downward; its nine-slice maps
	 * 48-pixel source margins to 30-unit corners.
	 */
	private void drawPlayer(final SpriteBatch batch, final Player player, final float x, final float y,
			final float scale) {
		batch.setColor(1, 1, 1, 0.82f);
		if (playerFrame != null) {
			drawFrame(batch, playerFrame, x, y - 90 * scale, 390 * scale, 90 * scale,
					new float[] { 48, 48, 48, 48 }, new float[] { 30 * scale, 30 * scale, 30 * scale, 30 * scale });
		}
		// Two gradients behind the name: black to grey over the first 35%, then
		// grey to the player colour (to dark grey while loading).
		final Color color = playerColor(player.color);
		final float left = x + 52 * scale;
		// At scale 1 the first gradient spans x+52 to x+166.1 (35% of 326 units), and the second
		// runs from there to x+378.
		final float split = left + scale * 326 * 0.35f;
		final float top = y - 5 * scale, bottom = y - 72 * scale;
		gradient(batch, left, bottom, split, top, new Color(0, 0, 0, 0.82f),
				new Color(0.11764706f, 0.11764706f, 0.11764706f, 1));
		// Only states from 0 to 99 count as loading; -1 and 100 or more fade to the player colour.
		final boolean loading = player.loadState >= 0 && player.loadState < 100;
		gradient(batch, split, bottom, x + 378 * scale, top, new Color(0.11764706f, 0.11764706f, 0.11764706f, 0.82f),
				loading ? new Color(0.23529412f, 0.23529412f, 0.23529412f, 0.8f)
						: new Color(color.r, color.g, color.b, 0.8f));
		// Reset the tint for the portrait and its frame.
		batch.setColor(1, 1, 1, 0.82f);
		// The local portrait is used only for the local player, and only when it loaded.
		final Texture portrait = player.local && localPortrait != null ? localPortrait : defaultPortrait;
		if (portrait != null) {
			batch.draw(portrait, x + 11 * scale, y - 75 * scale, 68 * scale, 68 * scale);
		}
		if (portraitFrame != null) {
			drawFrame(batch, portraitFrame, x + 7 * scale, y - 78 * scale, 75 * scale, 75 * scale,
					new float[] { 55, 55, 55, 55 }, new float[] { 13 * scale, 14 * scale, 13 * scale, 14 * scale });
		}
		if (portraitEndLeft != null) {
			batch.draw(portraitEndLeft, x - 11 * scale, y - 52 * scale, 23 * scale, 23 * scale);
		}
		if (portraitEndRight != null) {
			batch.draw(portraitEndRight, x + 75 * scale, y - 52 * scale, 23 * scale, 23 * scale);
		}
		// Player.race indexes raceIcons directly, so it must be between 0 and 4; any other value
		// throws.
		final Texture icon = raceIcons[player.race];
		if (icon != null) {
			// Only the top square of the icon art is shown.
			final float artHeight = icon.getHeight() * 96f / icon.getWidth();
			batch.draw(icon, x + 340 * scale, y - 82 * scale, 96 * scale, 96 * scale,
					0, Math.min(1, 96f / artHeight), 1, 0);
		}
		batch.setColor(Color.WHITE);
	}

	/** A tick mark in {@code color} over a dark drop shadow. */
	private void drawTick(final SpriteBatch batch, final float x, final float y, final float size, final Color color) {
		// The stroke is 20% of the size but at least 2 pixels; size 15 gives 3. Pass 0 draws the
		// black shadow 6% of the size right and down, and pass 1 draws the colour.
		final float line = Math.max(2, 0.2f * size);
		for (int i = 0; i < 2; i++) {
			float dx, dy;
			if (i == 0) {
				batch.setColor(0, 0, 0, 0.82f);
				dx = 0.06f * size;
				dy = -0.06f * size;
			}
			else {
				batch.setColor(color.r, color.g, color.b, 0.82f);
				dx = 0;
				dy = 0;
			}
			// The three points are fractions of the size box from its bottom-left corner: (0.05,
			// 0.5), then down to (0.38, 0.1), then up to (0.98, 0.95).
			final float ax = x + dx + 0.05f * size, ay = y + dy + 0.5f * size;
			final float bx = x + dx + 0.38f * size, by = y + dy + 0.1f * size;
			final float cx = x + dx + 0.98f * size, cy = y + dy + 0.95f * size;
			stroke(batch, ax, ay, bx, by, line);
			stroke(batch, bx, by, cx, cy, line);
		}
		batch.setColor(Color.WHITE);
	}

	/**
	 * The longest prefix of {@code text} that fits the width, with an ellipsis;
	 * the whole text when it fits or nothing shorter does.
	 */
	private static String fit(final BitmapFont font, final BitmapFont smallCaps, final String text,
			final float letterSpacing, final float width) {
		if (width(font, smallCaps, text, letterSpacing) <= width) {
			return text;
		}
		// Prefixes are tried from the longest down to one character, with trailing spaces trimmed
		// before the ellipsis, so the first one that fits is the longest. If not even one
		// character plus "..." fits, the full text is returned.
		for (int i = text.length() - 1; i > 0; i--) {
			final String candidate = text.substring(0, i).trim() + "...";
			if (width(font, smallCaps, candidate, letterSpacing) <= width) {
				return candidate;
			}
		}
		return text;
	}

	private BitmapFont font(final float size) {
		final FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		// The size is rounded and at least 6; for example, 18 * 0.3 = 5.4 becomes 6. Each call
		// returns a newly generated font.
		parameter.size = Math.max(6, Math.round(size));
		return fonts.generateFont(parameter);
	}

	/** A horizontal gradient: {@code from} as a flat fill, then {@code to} faded in across the white ramp. */
	private void gradient(final SpriteBatch batch, final float x0, final float y0, final float x1, final float y1,
			final Color from, final Color to) {
		// `from` fills the rectangle flat. `to` is then drawn over it with the ramp's alpha rising
		// left to right, so the left edge shows pure `from` and the right edge shows `to` at its
		// own alpha.
		batch.setColor(from);
		batch.draw(white, x0, y0, x1 - x0, y1 - y0);
		batch.setColor(to);
		// u runs from the first to the last texel centre of the 256-pixel ramp.
		batch.draw(ramp, x0, y0, x1 - x0, y1 - y0, 0.5f / 256, 0, 255.5f / 256, 1);
	}

	/** Whether the author is Blizzard, whose maps show no author line. */
	private static boolean isBlizzardAuthor(final String author) {
		// The trimmed, lowercased author is compared against exactly the two names below; any
		// other spelling still gets an author line.
		final String name = author.trim().toLowerCase(Locale.ROOT);
		return name.equals("blizzard") || name.equals("blizzard entertainment");
	}

	/** Rebuilds the text caches and player rows for a {@code width}x{@code height} surface. */
	private void layOut(final int width, final int height) {
		// The key is recorded and the stale flag cleared before rebuilding. Every cache and row
		// list is emptied, so nothing from the previous layout survives.
		laidOutWidth = width;
		laidOutHeight = height;
		laidOutBarText = barText;
		layoutStale = false;
		detailsCaches.clear();
		teamCaches.clear();
		barTextCaches.clear();
		playerRows.clear();
		rowPlayers.clear();
		final float scale = height / DESIGN_HEIGHT;
		if (mapScreen) {
			layOutMap(width, height, scale);
			// The map caption centres on the whole window at the bar's 150-unit height; the
			// campaign caption centres on the surface at 80 units.
			layOutBarText(width / 2f, 150 * scale, scale, height);
			return;
		}
		// The campaign surface is centred and at most 16:9 wide.
		final float surfaceWidth = Math.min(height * 16f / 9f, width);
		final float left = (width - surfaceWidth) / 2;
		layOutCampaign(left, surfaceWidth, scale, height);
		layOutBarText(left + surfaceWidth / 2, 80 * scale, scale, height);
	}

	private void layOutBarText(final float centerX, final float barY, final float scale, final int height) {
		final BitmapFont font = font(30 * scale);
		final float barHeight = 70 * scale;
		final float lineHeight = 33.75f * scale;
		// Centred on the bar, measured from the top of the surface.
		line(barTextCaches, font, null, barText.toUpperCase(Locale.ROOT), 6.6f * scale,
				centerX,
				(barHeight - lineHeight) / 2 + (height - barY - barHeight) - 4 * scale,
				lineHeight, GOLD, 2 * scale, height);
	}

	private void layOutCampaign(final float left, final float surfaceWidth, final float scale, final int height) {
		final float blockWidth = 600 * scale;
		// The block's right edge sits at 90% of the surface; at 1920x1080 its centre is 1728 - 300
		// = 1428.
		final float blockCenter = left + 0.9f * surfaceWidth - blockWidth / 2;
		final float shadow = 2 * scale;
		// The chapter, the mission name in small caps, then the wrapped mission text.
		final BitmapFont chapterFont = font(18 * scale);
		// The first line starts at 0.08*height + 460 units, the bottom of the crest that
		// renderCampaign draws from 0.08*height with a height of 460 units. Each line() call
		// returns the top of the next line.
		float y = line(detailsCaches, chapterFont, null, chapter.toUpperCase(Locale.ROOT), 1.8000001f * scale,
				blockCenter, 0.08f * height + 460 * scale, 16.199999f * scale, CHAPTER_GOLD, shadow, height);
		final BitmapFont nameFont = font(36 * scale);
		final BitmapFont smallCaps = font(27 * scale);
		y = line(detailsCaches, nameFont, smallCaps, name, 1.4399999f * scale, blockCenter,
				y + shadow, 43.2f * scale, GOLD, shadow, height) + 4 * scale;
		final BitmapFont bodyFont = font(18 * scale);
		for (final String line : wrap(bodyFont, text, 1.0799999f * scale, blockWidth)) {
			y = line(detailsCaches, bodyFont, null, line, 1.0799999f * scale, blockCenter, y, 21.6f * scale,
					Color.WHITE, shadow, height);
		}
	}

	private void layOutColumn(final List<Team> teams, final float left, final float top, final float columnHeight,
			final float columnScale, final float scale, final int height) {
		final BitmapFont titleFont = font(24 * scale);
		final BitmapFont titleSmallCaps = font(18 * scale);
		final float rowScale = scale * columnScale;
		final BitmapFont font = font(24 * rowScale);
		final BitmapFont smallCaps = font(18 * rowScale);
		final BitmapFont raceFont = font(16 * rowScale);
		final BitmapFont raceSmallCaps = font(12 * rowScale);
		// contentLeft and cursor are in design units and are multiplied by scale when placed; the
		// team titles use scale only, while the row content uses rowScale = scale * columnScale.
		final float contentLeft = left + 37;
		// The column is centred vertically on top.
		float cursor = top - columnHeight / 2;
		for (final Team team : teams) {
			place(teamCaches, titleFont, titleSmallCaps, team.name, 1.92f * scale, (contentLeft + 7) * scale,
					cursor * scale, 21.599998f * scale, TEAM_LIGHT, scale, height);
			cursor += 24.599998f;
			for (final Player player : team.players) {
				final float rowLeft = contentLeft * scale;
				final float rowTop = cursor * scale;
				// Each row's top is stored measured from the bottom for drawing, while the text
				// placement below keeps top-based coordinates.
				playerRows.add(new float[] { rowLeft, height - rowTop, rowScale });
				rowPlayers.add(player);
				final float nameSpacing = 1.4399999f * rowScale;
				// Names are elided to 240 row units so they stop before the race text and icon.
				final String elided = fit(font, smallCaps, player.name, nameSpacing, 240 * rowScale);
				final Color nameColor = playerColor(player.color);
				// playerColor returns a new Color, so setting its alpha here affects only this
				// name; place() also gives the black shadow this same 0.82 alpha.
				nameColor.a = 0.82f;
				place(teamCaches, font, smallCaps, elided, nameSpacing, rowLeft + 106 * rowScale,
						rowTop + 14 * rowScale, 26.400002f * rowScale, nameColor, rowScale, height);
				// The race name is right-aligned against the race icon.
				final float raceSpacing = 1.28f * rowScale;
				// Right-aligning to 340 units puts the race name's end where drawPlayer starts the
				// race icon.
				final float raceWidth = width(raceFont, raceSmallCaps, player.raceName, raceSpacing);
				place(teamCaches, raceFont, raceSmallCaps, player.raceName, raceSpacing,
						rowLeft + 340 * rowScale - raceWidth, rowTop + 45.4f * rowScale, 17.6f * rowScale,
						TEAM_LIGHT, rowScale, height);
				cursor += 90 * columnScale;
			}
		}
	}

	private void layOutMap(final int width, final int height, final float scale) {
		// The author line is skipped for an empty author or for the excluded names. Its prefix and
		// author are centred together, and both have their centre 141 units above the bottom edge
		// (height - 150 + 18/2 from the top).
		if (!author.isEmpty() && !isBlizzardAuthor(author)) {
			final BitmapFont labelFont = font(15 * scale);
			final BitmapFont labelSmallCaps = font(11.25f * scale);
			final BitmapFont authorFont = font(18 * scale);
			final BitmapFont authorSmallCaps = font(13.5f * scale);
			final String prefix = createdBy.isEmpty() ? "" : createdBy + " ";
			final float startX = (width - width(labelFont, labelSmallCaps, prefix, 1.1999999f * scale)
					- width(authorFont, authorSmallCaps, author, 1.8000001f * scale)) / 2;
			place(detailsCaches, labelFont, labelSmallCaps, prefix, 1.1999999f * scale, startX, height - 150 * scale,
					18 * scale, LIGHT, 2 * scale, height);
			place(detailsCaches, authorFont, authorSmallCaps, author, 1.8000001f * scale,
					startX + width(labelFont, labelSmallCaps, prefix, 1.1999999f * scale), height - 150 * scale,
					18 * scale, GOLD, 2 * scale, height);
		}
		int largestTeam = 0;
		int totalPlayers = 0;
		for (final Team team : teams) {
			totalPlayers += team.players.size();
			largestTeam = Math.max(largestTeam, team.players.size());
		}
		// teamScale is 1 while no team has more than 4 players, and otherwise shrinks with the
		// total. columnScale takes the smaller of that and a scale by total players. For example,
		// teams of 5 and 3 give a total of 8: teamScale 0.85 and playerScale 0.9, so columnScale
		// is 0.85. A total of 4 or fewer always gives 1.
		final float teamScale = largestTeam <= 4 ? 1
				: totalPlayers <= 6 ? 0.9f
						: totalPlayers <= 8 ? 0.85f
								: totalPlayers <= 12 ? 0.8f
										: totalPlayers <= 14 ? 0.75f : totalPlayers <= 16 ? 0.7f : 0.6f;
		final float columnScale;
		if (totalPlayers <= 4) {
			columnScale = 1;
		}
		else {
			final float playerScale = totalPlayers <= 8 ? 0.9f
					: totalPlayers <= 16 ? 0.8f : totalPlayers <= 24 ? 0.7f : 0.6f;
			columnScale = Math.min(teamScale, playerScale);
		}
		// The first half of the teams goes left of the preview, the rest right.
		final int split = teams.size() / 2;
		final List<List<Team>> leftColumns = columns(teams.subList(0, split), columnScale);
		final List<List<Team>> rightColumns = columns(teams.subList(split, teams.size()), columnScale);
		// Column width in design units; a columnScale of 0.85 gives 74 + 331.5 = 405.5.
		final float columnWidth = 74 + 390 * columnScale;
		final float columnsWidth = leftColumns.size() * columnWidth + 70 + 340 + 48
				+ rightColumns.size() * columnWidth + 22;
		// The whole group is centred across width/scale, and `left` is the right edge of the left
		// columns. At 1920x1080 with one column per side at scale 1, the total is
		// 464+70+340+48+464+22 = 1408, so left = 256 + 464 = 720 and previewLeft = 790.
		final float left = (width / scale - columnsWidth) / 2 + leftColumns.size() * columnWidth;
		final float previewLeft = left + 70;
		previewBox[0] = previewLeft * scale;
		// The box's bottom is 635 units down and its side is 340, so its top sits 295 units from
		// the top, and the title lines stack upward to end there.
		previewBox[1] = height - 635 * scale;
		previewBox[2] = 340 * scale;
		// The map title, wrapped to the preview's width.
		final BitmapFont titleFont = font(30 * scale);
		final List<String> titleLines = wrap(titleFont, mapName.toUpperCase(Locale.ROOT), 0, previewBox[2]);
		float titleY = 295 * scale - titleLines.size() * 36 * scale;
		for (final String line : titleLines) {
			titleY = line(detailsCaches, titleFont, null, line, 0,
					(previewLeft + 170) * scale, titleY, 36 * scale, GOLD, 2 * scale, height);
		}
		for (int i = 0; i < leftColumns.size(); i++) {
			// The left columns extend leftward, column 0 nearest the preview; the right columns
			// start 48 units past the box.
			layOutColumn(leftColumns.get(i), left - (i + 1) * columnWidth, 465,
					columnHeight(leftColumns, columnScale), columnScale, scale, height);
		}
		for (int i = 0; i < rightColumns.size(); i++) {
			layOutColumn(rightColumns.get(i), previewLeft + 340 + 48 + i * columnWidth, 465,
					columnHeight(rightColumns, columnScale), columnScale, scale, height);
		}
	}

	/** A line centred on {@code centerX}; returns the next line's top. */
	private static float line(final List<BitmapFontCache> caches, final BitmapFont font, final BitmapFont smallCaps,
			final String text, final float letterSpacing, final float centerX, final float renderTop,
			final float lineHeight, final Color color, final float shadow, final int height) {
		// width() counts one trailing letter spacing, so the centred text sits half a spacing left
		// of centre.
		return place(caches, font, smallCaps, text, letterSpacing,
				centerX - width(font, smallCaps, text, letterSpacing) / 2, renderTop, lineHeight, color, shadow,
				height);
	}

	/**
	 * Returns null when the file is missing, unreadable or fails to decode; otherwise it returns a
	 * linear-filtered texture, and the pixmap has been disposed.
	 */
	public static Texture load(final DataSource source, final String path, final int maxSize) {
		return texture(loadPixmap(source, path, maxSize));
	}

	private static Pixmap loadPixmap(final DataSource source, final String path, final int maxSize) {
		try {
			if (!source.has(path)) {
				return null;
			}
			final ByteBuffer data = source.read(path);
			if (data == null) {
				return null;
			}
			// Reading through a duplicate leaves the source buffer's position untouched; the bytes
			// are then copied out and decoded by Gdx2DPixmap.
			final ByteBuffer duplicate = data.duplicate();
			duplicate.position(0);
			final byte[] bytes = new byte[duplicate.remaining()];
			duplicate.get(bytes);
			Pixmap pixmap = new Pixmap(new Gdx2DPixmap(bytes, 0, bytes.length, 0));
			// Downscale so that the longest side is at most maxSize (0 keeps the size).
			final int longest = Math.max(pixmap.getWidth(), pixmap.getHeight());
			// For example, 4096x2048 art with a maxSize of 1920 becomes 1920x960; a maxSize of 0
			// or smaller art keeps the size.
			if (maxSize > 0 && longest > maxSize) {
				final int width = Math.max(1, Math.round(pixmap.getWidth() * (float) maxSize / longest));
				final int height = Math.max(1, Math.round(pixmap.getHeight() * (float) maxSize / longest));
				final Pixmap scaled = new Pixmap(width, height, pixmap.getFormat());
				// Blending None copies the alpha as it is, and BiLinear filtering smooths the
				// downscale; the original pixmap is disposed once copied.
				scaled.setBlending(Pixmap.Blending.None);
				scaled.setFilter(Pixmap.Filter.BiLinear);
				scaled.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, width, height);
				pixmap.dispose();
				pixmap = scaled;
			}
			return pixmap;
		}
		catch (final IOException | RuntimeException e) {
			// IOException and runtime failures, such as a decode error, are logged and turned into
			// null, so a missing asset only drops that piece of art.
			Log.error("Unable to load " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Adds {@code text} glyph by glyph, with lowercase letters drawn as capitals
	 * in {@code smallCaps} when given, first as a dark shadow and then in
	 * {@code color}; {@code renderTop} is measured from the top of the surface.
	 * Returns the next line's top.
	 */
	private static float place(final List<BitmapFontCache> caches, final BitmapFont font, final BitmapFont smallCaps,
			final String text, final float letterSpacing, final float left, final float renderTop,
			final float lineHeight, final Color color, final float shadow, final int height) {
		// Empty text adds nothing but still advances by one line height.
		if (text.isEmpty()) {
			return renderTop + lineHeight;
		}
		// The y passed to addText is where libGDX places the top of the capitals. It is set so the
		// caps are centred in the line box, then converted from top-based to bottom-based: height
		// 1080, renderTop 100, lineHeight 36 and a cap height of 20 give 1080 - (100 + 18 - 10) =
		// 972.
		final float baseline = height - (renderTop + lineHeight / 2 - font.getCapHeight() / 2);
		final Color dark = new Color(0, 0, 0, color.a);
		for (int pass = 0; pass < 2; pass++) {
			float x = left;
			BitmapFont activeFont = font;
			for (int i = 0; i < text.length(); i++) {
				char character = text.charAt(i);
				String draw;
				if (smallCaps != null && Character.isLowerCase(character)) {
					draw = String.valueOf(Character.toUpperCase(character));
					activeFont = smallCaps;
				}
				else {
					draw = String.valueOf(character);
					activeFont = font;
				}
				// Small caps share the capitals' cap top; the shadow pass is offset down.
				final float y = baseline - (font.getCapHeight() - activeFont.getCapHeight())
						- (pass == 0 ? shadow : 0);
				final BitmapFontCache cache = cacheFor(caches, activeFont, pass == 0 ? dark : color);
				cache.addText(draw, x, y);
				// Each glyph is added on its own, and x advances by the glyph's advance plus the
				// letter spacing, the same sum width() uses, so measured and drawn widths agree.
				x += advance(activeFont, draw.charAt(0)) + letterSpacing;
			}
		}
		return renderTop + lineHeight;
	}

	/** Strips colour codes ({@code |c}, {@code |r}) and turns {@code |n} into newlines. */
	private static String plain(final String markup) {
		// Null becomes "". The matching is case-insensitive, and the result is trimmed; for
		// example, "|cFFFF0000Red|r|nNext" becomes "Red\nNext".
		if (markup == null) {
			return "";
		}
		return markup.replaceAll("(?i)\\|c[0-9a-f]{8}", "").replaceAll("(?i)\\|r", "")
				.replaceAll("(?i)\\|n", "\n").trim();
	}

	private static Color playerColor(final int id) {
		// floorMod wraps negative ids too; -1 picks the last entry, 0xA46F33. Each call returns a
		// new Color that callers may modify.
		final int rgb = PLAYER_COLORS[Math.floorMod(id, PLAYER_COLORS.length)];
		return new Color(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
	}

	private void renderCampaign(final SpriteBatch batch, final int width, final int height) {
		final float scale = height / DESIGN_HEIGHT;
		// This recomputes the same surface as layOut, so the art and the cached text line up.
		final float surfaceWidth = Math.min(16f * height / 9, width);
		final float left = (width - surfaceWidth) / 2;
		if (background != null) {
			drawCover(batch, background, left, 0, surfaceWidth, height);
		}
		final float blockWidth = 600 * scale;
		final float blockCenter = left + 0.9f * surfaceWidth - blockWidth / 2;
		if (crest != null) {
			// The crest is 460 units high with its width taken from its aspect ratio, its top 8%
			// of the height below the top, and it is centred on the text block.
			final float crestHeight = 460 * scale;
			final float crestWidth = crestHeight * crest.getWidth() / crest.getHeight();
			batch.draw(crest, blockCenter - crestWidth / 2, height - 0.08f * height - crestHeight, crestWidth,
					crestHeight);
		}
		for (final BitmapFontCache cache : detailsCaches) {
			cache.draw(batch);
		}
		// The 1100-unit bar is centred on the surface, 80 units up.
		bar.draw(batch, left + (surfaceWidth - 1100 * scale) / 2, 80 * scale, scale, ratio);
	}

	private void renderMap(final SpriteBatch batch, final int width, final int height) {
		final float scale = height / DESIGN_HEIGHT;
		// There is no null check because createWithBar never builds a map screen without a
		// backdrop.
		drawCover(batch, background, 0, 0, width, height);
		// The ornament sits at the bottom centre.
		if (ornament != null) {
			// The ornament is scaled to fit within 1198x340 units, keeping its aspect ratio, and
			// centred on the bottom edge.
			final float ornamentScale = Math.min(1198 * scale / ornament.getWidth(),
					340 * scale / ornament.getHeight());
			final float ornamentWidth = ornament.getWidth() * ornamentScale;
			batch.draw(ornament, (width - ornamentWidth) / 2, 0, ornamentWidth,
					ornament.getHeight() * ornamentScale);
		}
		bar.draw(batch, (width - 1100 * scale) / 2, 150 * scale, scale, ratio);
		// Drawing order decides what overlaps: backdrop, ornament, bar, details text, preview,
		// frame, panels, team text, then load states, so each text layer lands above the art drawn
		// before it.
		for (final BitmapFontCache cache : detailsCaches) {
			cache.draw(batch);
		}
		final float boxX = previewBox[0], boxY = previewBox[1], boxSize = previewBox[2];
		if (preview != null) {
			// The preview is fitted, centred, into the inner 311/340 of the box.
			final float cover = 311 * boxSize / 340;
			final float artScale = Math.min(cover / preview.getWidth(), cover / preview.getHeight());
			final float artWidth = preview.getWidth() * artScale;
			final float artHeight = preview.getHeight() * artScale;
			batch.draw(preview, boxX + (boxSize - artWidth) / 2, boxY + (boxSize - artHeight) / 2, artWidth, artHeight);
		}
		if (mapFrame != null) {
			// The frame's 28-pixel source margins map to corners of 14 units of box size, which
			// scale with the box.
			drawFrame(batch, mapFrame, boxX, boxY, boxSize, boxSize,
					new float[] { 28, 28, 28, 28 }, new float[] { 14 * boxSize / 340, 14 * boxSize / 340,
							14 * boxSize / 340, 14 * boxSize / 340 });
		}
		for (int i = 0; i < playerRows.size(); i++) {
			final float[] row = playerRows.get(i);
			drawPlayer(batch, rowPlayers.get(i), row[0], row[1], row[2]);
		}
		for (final BitmapFontCache cache : teamCaches) {
			cache.draw(batch);
		}
		drawLoadStates(batch, height);
		batch.setColor(Color.WHITE);
	}

	/** A line segment drawn as a rotated quad, a little overlong so that joints meet. */
	private void stroke(final SpriteBatch batch, final float ax, final float ay, final float bx, final float by,
			final float thickness) {
		// The quad is longer than the segment by 30% of the thickness. Its origin (0, thickness/2)
		// is the segment's start on the quad's centre line, and the quad is rotated about that
		// point.
		final float dx = bx - ax;
		final float dy = by - ay;
		final float reach = (float) Math.sqrt(dx * dx + dy * dy);
		final float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		// Rotated about the start point, centred on the stroke's thickness.
		batch.draw(white, ax, ay - thickness / 2, 0, thickness / 2, reach + 0.3f * thickness, thickness,
				1, 1, angle, 0, 0, 1, 1, false, false);
	}

	private static float teamHeight(final Team team, final float scale) {
		// Player rows scale but the 24.6-unit title does not; 3 players at 0.85 give 229.5 + 24.6
		// = 254.1.
		return team.players.size() * 90 * scale + 24.599998f;
	}

	/**
	 * Takes ownership of the pixmap: it is disposed once uploaded, so callers must not use it
	 * afterward.
	 */
	private static Texture texture(final Pixmap pixmap) {
		if (pixmap == null) {
			return null;
		}
		final Texture texture = new Texture(pixmap);
		pixmap.dispose();
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return texture;
	}

	/**
	 * The rendered width: {@code font} on most characters, {@code smallCaps}
	 * on lowercase letters (measured as capitals), each followed by the letter
	 * spacing, a trailing one included.
	 */
	private static float width(final BitmapFont font, final BitmapFont smallCaps, final String text,
			final float letterSpacing) {
		float width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			BitmapFont measureFont;
			if (smallCaps != null && Character.isLowerCase(c)) {
				measureFont = smallCaps;
				c = Character.toUpperCase(c);
			}
			else {
				measureFont = font;
			}
			// Each character adds its advance plus the spacing, a trailing one included; "ab" with
			// advances of 10 and a spacing of 2 measures 24.
			width += advance(measureFont, c) + letterSpacing;
		}
		return width;
	}

	private static List<String> wrap(final BitmapFont font, final String text, final float letterSpacing,
			final float maxWidth) {
		final List<String> lines = new ArrayList<>();
		// The -1 limit keeps empty paragraphs, so "a\n\nb" yields an empty line between "a" and
		// "b".
		for (final String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			float lineWidth = 0;
			for (final String word : paragraph.split(" ")) {
				float wordWidth = 0;
				for (int i = 0; i < word.length(); i++) {
					wordWidth += advance(font, word.charAt(i)) + letterSpacing;
				}
				final float spaceWidth = advance(font, ' ') + letterSpacing;
				// The space before the word counts toward the limit. A word wider than maxWidth is
				// never broken; it goes on a line of its own and overflows.
				if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > maxWidth) {
					lines.add(line.toString());
					line = new StringBuilder();
					lineWidth = 0;
				}
				if (line.length() > 0) {
					line.append(' ');
					lineWidth += spaceWidth;
				}
				line.append(word);
				lineWidth += wordWidth;
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/**
	 * Returns the font lease and disposes the bar and every texture this class loaded; the preview
	 * is left to whoever supplied it.
	 */
	public void dispose() {
		detailsCaches.clear();
		fonts.dispose();
		teamCaches.clear();
		barTextCaches.clear();
		bar.dispose();
		dispose(background, crest, ornament, mapFrame, playerFrame, portraitFrame, portraitEndLeft, portraitEndRight,
				defaultPortrait, localPortrait, white, ramp);
		dispose(raceIcons);
	}

	public boolean isMapScreen() {
		return mapScreen;
	}

	public void render(final SpriteBatch batch, final int width, final int height) {
		// The next tip is picked at random, so the same tip can repeat; a new caption makes the
		// check below lay out again.
		if (tips != null && System.currentTimeMillis() - tipShown >= TIP_MILLIS) {
			barText = tips.get(tipRandom.nextInt(tips.size()));
			tipShown = System.currentTimeMillis();
		}
		if (layoutStale || width != laidOutWidth || height != laidOutHeight || !barText.equals(laidOutBarText)) {
			layOut(width, height);
		}
		batch.setColor(Color.WHITE);
		if (mapScreen) {
			renderMap(batch, width, height);
		}
		else {
			renderCampaign(batch, width, height);
		}
		// Apply barAlpha to the caption's packed vertex colours, reusing the
		// result for runs of vertices that share a colour.
		final int alpha = (int) (barAlpha * 254) << 24;
		for (final BitmapFontCache cache : barTextCaches) {
			float last = 0;
			float lastTinted = 0;
			final int pages = cache.getFont().getRegions().size;
			for (int page = 0; page < pages; page++) {
				final float[] vertices = cache.getVertices(page);
				final int count = cache.getVertexCount(page);
				for (int i = 2; i < count; i += 5) {
					// i != 2 forces a fresh computation at the start of each page, since `last`
					// carries over between pages.
					if (vertices[i] == last && i != 2) {
						vertices[i] = lastTinted;
						continue;
					}
					last = vertices[i];
					lastTinted = Float.intBitsToFloat(
							(NumberUtils.floatToIntColor(last) & 0x00FFFFFF | alpha) & 0xFEFFFFFF);
					vertices[i] = lastTinted;
				}
			}
			cache.draw(batch);
		}
	}

	/** Sets the caption under the bar and its alpha, and stops rotating tips. */
	public void setBarText(final String text, final float alpha) {
		// Null becomes "". Clearing tips here means that an explicit caption stops the rotation.
		this.barText = text == null ? "" : text;
		this.barAlpha = alpha;
		tips = null;
	}

	/** Sets the load state of every player in {@code slot}. */
	public void setLoadState(final int slot, final int state) {
		// Every player whose slot matches is updated. Players built with the five-argument
		// constructor have slot -1, so a slot of -1 updates all of them together.
		if (teams == null) {
			return;
		}
		for (final Team team : teams) {
			for (final Player player : team.players) {
				if (player.slot == slot) {
					player.loadState = state;
				}
			}
		}
	}

	public void setLoadingTips(final List<String> tips) {
		// An empty list is ignored. The tips are stored after setBarText, because setBarText sets
		// tips to null.
		if (!tips.isEmpty()) {
			setBarText(tips.get(0), 1);
			this.tips = tips;
			this.tipShown = System.currentTimeMillis();
		}
	}

	public void setPreview(final Texture preview) {
		this.preview = preview;
	}

	public void setRatio(final float ratio) {
		// Values are clamped, so 1.3 becomes 1 and -0.2 becomes 0.
		this.ratio = Math.max(0, Math.min(1, ratio));
	}

	public void setTeams(final List<Team> teams) {
		// The list is kept by reference, and the stale flag forces a layout on the next render.
		this.teams = teams;
		layoutStale = true;
	}

	/**
	 * Null entries are skipped, so textures that were never loaded are fine to pass.
	 */
	private static void dispose(final Texture... textures) {
		for (final Texture texture : textures) {
			if (texture != null) {
				texture.dispose();
			}
		}
	}

	/** A team and its players, as shown on the map screen. */
	static final class Team {
		private final String name;
		/**
		 * Each player is one panel row, and the team name becomes the column title above them.
		 */
		private final List<Player> players;

		public Team(final String name, final List<Player> players) {
			this.name = name;
			this.players = players;
		}
	}

	static final class Player {
		private final String name;
		private final int color;
		private final String raceName;
		/** The {@link ReforgedLoadingScreen#RACE_ICONS} index of the player's race icon. */
		private final int race;
		/** Whether this is the local player, who gets the local portrait. */
		private final boolean local;
		/** The slot {@link ReforgedLoadingScreen#setLoadState} matches, or -1. */
		private final int slot;
		// Written by setLoadState, read while rendering.
		private volatile int loadState = -1;

		public Player(final String name, final int color, final String raceName, final int race,
				final boolean local) {
			// A player built this way has slot -1 and is updated only by setLoadState(-1, ...).
			this(name, color, raceName, race, local, -1);
		}

		public Player(final String name, final int color, final String raceName, final int race,
				final boolean local, final int slot) {
			this.name = name;
			this.color = color;
			this.raceName = raceName;
			this.race = race;
			this.local = local;
			this.slot = slot;
		}
	}
}
