/*
 * Builds the HUD tooltip panel and places the health, mana and hero bars drawn over units in the
 * world. Tooltip text comes from decorated template strings. The main showTooltip overload lays
 * out a title, an optional info line, an optional cost icon row and a body, then sizes the frame
 * and anchors it. On hover, panelTipAt turns a pointer position into a slot code, and loadPanelTip
 * turns that code into a tip. On each pass, showStatusBars calls positionUnitBars for every unit
 * that qualifies; the bars come from pools indexed by ui.hpBarFrameIndex and ui.heroBarIndex, and
 * hideUnusedHeroBars and hideUnusedLockMarker close the pass. createTooltips must run before any
 * tooltip is shown, because it creates the frames that showTooltip writes into.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.VirtualCursor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SingleStringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.Bounds;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.Geoset;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.ModelTop;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameplayConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CPrimaryAttribute;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CUpgradeClass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableActionFrame;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Frame tooltips, the panel tips (resources, upkeep, time of day, unit
 * stats), the in-world unit status/hero bars and the arena lock marker.
 * Reads the screen state of its {@link MeleeUI} through <code>ui</code>.
 */
final class MeleeUITooltips {
	/**
	 * Wrap width of simple (non-enhanced) tooltips, in UI units that GameUI.convertX turns into
	 * viewport units.
	 */
	private static final float SIMPLE_TEXT_WRAP_WIDTH = 0.2f;
	/**
	 * Horizontal gap between the pointer and the left edge of a simple tip.
	 */
	private static final float SIMPLE_TIP_RIGHT_OF_POINTER = 0.021f;
	/**
	 * Vertical gap between the top of the hovered frame and the bottom of a simple tip.
	 */
	private static final float SIMPLE_TIP_OVER_FRAME = 0.001f;

	/**
	 * Slot codes shared by panelTipAt and loadPanelTip: 0 to 3 are the resource row, 4 is the
	 * clock, and 5 to 10 are the unit stat icons. The stat icon codes index loadUnitStatTip's
	 * icons array as which - 5, so their order must match that array.
	 */
	private static final int TIME_OF_DAY = 4;
	private static final int ATTACK_ONE = 5;
	private static final int ATTACK_TWO = 6;
	private static final int ARMOR = 7;
	private static final int HERO_ATTRIBUTES = 8;
	private static final int RANK = 9;
	private static final int FOOD = 10;
	/**
	 * These four match the index order of the resources array in panelTipAt, which returns the
	 * loop index directly.
	 */
	private static final int RESOURCE_GOLD = 0;
	private static final int RESOURCE_LUMBER = 1;
	private static final int RESOURCE_SUPPLY = 2;
	private static final int RESOURCE_UPKEEP = 3;
	/**
	 * Matches optional whitespace and a parenthesised span that opens with the |cfffed312 colour
	 * code and closes with |r, ignoring case. showTooltip strips these spans from the title while
	 * touch input is active.
	 */
	private static final Pattern HOTKEY_MARK = Pattern.compile("(?i)\\s*\\(\\|cfffed312[^|]*\\|r\\)");
	/**
	 * Pixel gap between a health bar and the mana bar below it; positionStatusBar adds it to the
	 * raise of units that have mana.
	 */
	private static final float BAR_GAP = 4f;
	/**
	 * Size of the clock hit box, in UI units; overClock centres it on the console and hangs it
	 * down from the console's top edge.
	 */
	private static final float CLOCK_WIDTH = 0.047f;
	private static final float CLOCK_HEIGHT = 0.045f;
	/**
	 * Share of the screen height used for the width of a new-style hero bar.
	 */
	private static final float HERO_FRAME_HEIGHT_RATIO = 0.156f;
	/**
	 * Padding between a hero frame and the bars it wraps.
	 */
	private static final float HERO_FRAME_PAD = 3;
	/**
	 * Width, in UI units, of the icon to the left of each resource text; panelTipAt widens the hit
	 * area by this amount.
	 */
	private static final float RESOURCE_BAR_ICON_WIDTH = 0.01640625f;

	/**
	 * Colour prefixes; text after them stays coloured until a |r code.
	 */
	private static final String RED = "|cffff0000";
	private static final String GREEN = "|cff00ff00";

	/**
	 * Owner whose frames, viewer and screen state every method here reads and writes.
	 */
	final MeleeUI ui;

	/**
	 * Title, body and info text frames, all looked up in createTooltips.
	 */
	private StringFrame tooltipText;
	private StringFrame tooltipUberTipText;
	private StringFrame tooltipInfoText;
	/**
	 * Parallel arrays, one slot per resource type, holding each cost row entry, its icon and its
	 * label.
	 */
	private UIFrame[] tooltipResourceFrames;
	private TextureFrame[] tooltipResourceIconFrames;
	private StringFrame[] tooltipResourceTextFrames;
	/**
	 * Alternative anchors for the body text; showTooltip picks one on each call, depending on
	 * whether the info line or cost icons are shown.
	 */
	private SetPoint uberTipNoResourcesSetPoint;
	private SetPoint uberTipWithResourcesSetPoint;
	private SetPoint uberTipBelowInfoSetPoint;

	/**
	 * Highest local pick-vertex z per model; keyed weakly by model.
	 */
	private final Map<MdxModel, Float> modelTops = new WeakHashMap<>();
	/**
	 * Scratch vectors reused by screenTop, so that projecting model tops allocates nothing per
	 * frame.
	 */
	private final Vector3 topPoint = new Vector3();
	private final Vector2 topScreen = new Vector2();
	/**
	 * Shared parent of the in-world bars, clipped to the world area and
	 * created lazily below the console frame.
	 */
	private WorldBarLayer worldBarLayer;
	/**
	 * Font of the hero bar level text, generated by the first hero bar.
	 */
	private BitmapFont levelFont;
	/**
	 * Whether the skin provides both hero frame textures; resolved on first
	 * use.
	 */
	private Boolean heroBarTextures;
	/**
	 * Pool of hero bars, indexed by ui.heroBarIndex; positionHeroBar grows it and nothing in this
	 * class shrinks it.
	 */
	private final List<HeroBar> heroBars = new ArrayList<>();
	/**
	 * Scratch rectangle that hideUnderTopHud uses for the combined bounds of the health and mana
	 * bars.
	 */
	private final Rectangle barsTemp = new Rectangle();
	/**
	 * Marker drawn on the arena-locked unit's bars; placed at most once per
	 * pass and hidden when no visible bar carried it.
	 */
	private ArenaLockMarker lockMarker;
	/**
	 * Set by markArenaLock once the marker has been placed in this pass; hideUnusedLockMarker
	 * reads it and then clears it.
	 */
	private boolean lockMarked;
	/**
	 * Frame to a pair of template keys, title first and body second, filled by setFrameTooltip.
	 */
	private final Map<UIFrame, String[]> frameTooltips = new HashMap<>();
	/**
	 * Last pointer x given to setPointer; simple tips are placed to the right of it.
	 */
	private float pointerX;

	public MeleeUITooltips(final MeleeUI ui) {
		this.ui = ui;
	}

	/**
	 * Maps the defense type to the key suffix used for ARMOR_ and ARMORTIP_ lookups. The listed
	 * types use their enum name and any other type uses UNKNOWN.
	 */
	private static String armorKey(final CDefenseType defenseType) {
		switch (defenseType) {
		case SMALL:
		case MEDIUM:
		case LARGE:
		case FORT:
		case HERO:
		case DIVINE:
		case NONE:
		case NORMAL:
			return defenseType.name();
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Appends the decorated attribute name. For the hero's primary attribute it also adds the
	 * primary marker line and the BONUS_DAMAGE line, formatted with the rounded strength attack
	 * bonus from the gameplay constants.
	 */
	private void attribute(final StringBuilder b, final String name, final boolean primary,
			final CGameplayConstants gc) {
		b.append(decorated(name));
		if (primary) {
			b.append("|n - ").append(decorated("PRIMARY_ATTRIBUTE")).append("|n");
			b.append(String.format(Locale.ROOT, decorated("BONUS_DAMAGE"), Math.round(gc.getStrAttackBonus())));
		}
	}

	/**
	 * The model's highest pick-vertex z (local), cached per model. Without
	 * pick vertices the instance bounds' top is used, uncached. Callers scale
	 * by the instance's worldScale.z.
	 */
	private float bindTop(final MdxComplexInstance instance) {
		// Results are cached in a WeakHashMap, so an entry goes away once its model is no longer
		// referenced elsewhere.
		final MdxModel model = instance.model;
		Float top = modelTops.get(model);
		if (top == null) {
			// Starts at NaN; the negated comparison below takes the first z while maxZ is still
			// NaN, then only larger values.
			float maxZ = Float.NaN;
			for (final Geoset geoset : model.geosets) {
				final FloatBuffer vertices = geoset.pickVertices;
				if (vertices != null) {
					// Pick vertices are packed as x, y, z triples, so starting at index 2 and
					// stepping by 3 visits each z.
					for (int i = 2, n = vertices.limit(); i < n; i += 3) {
						final float z = vertices.get(i);
						if (!(z <= maxZ)) {
							maxZ = z;
						}
					}
				}
			}
			// No geoset has pick vertices, so the bounds top is returned without caching; the next
			// call recomputes it. Missing bounds or a missing bounding box give 0.
			if (Float.isNaN(maxZ)) {
				final Bounds bounds = instance.getBounds();
				return (bounds == null || bounds.getBoundingBox() == null) ? 0
						: bounds.getBoundingBox().max.z;
			}
			top = maxZ;
			modelTops.put(model, top);
		}
		return top;
	}

	/**
	 * Bonuses within ±0.0001 of zero count as none, which keeps float noise from tinting the text.
	 * For example, 0.5 gives green, -0.2 gives red and 0.00005 leaves the text plain.
	 */
	private static String bonusColored(final String text, final float bonus) {
		if (bonus > 0.0001f) {
			return GREEN + text + "|r";
		}
		if (bonus < -0.0001f) {
			return RED + text + "|r";
		}
		return text;
	}

	/**
	 * Finds the tech that the unit type maps to the CASTER upgrade class and returns how far the
	 * owning player has unlocked it. A type with no caster mapping has rank 0.
	 */
	public static int casterRank(final CSimulation simulation, final CUnit unit) {
		final War3ID classType = unit.getUnitType().getUpgradeClassToType().get(CUpgradeClass.CASTER);
		if (classType == null) {
			return 0;
		}
		return simulation.getPlayer(unit.getPlayerIndex()).getTechtreeUnlocked(classType);
	}

	/**
	 * Reads the view's current unit, so callers must point the view at the unit with view.unit
	 * first.
	 */
	private boolean composedHero(final UnitFrameView view) {
		return view.isHeroForBar() && newHeroBars();
	}

	/**
	 * A null frame fails the instanceof test, so absent icons never match. Hidden or
	 * non-renderable frames don't match either.
	 */
	private static boolean contains(final UIFrame frame, final float x, final float y) {
		return frame instanceof AbstractRenderableFrame && frame.isVisibleOnScreen()
				&& ((AbstractRenderableFrame) frame).getRenderBounds().contains(x, y);
	}

	/**
	 * MAGIC and SPELLS share the MAGIC key; unlisted types fall back to UNKNOWN.
	 */
	private static String damageKey(final CAttackType attackType) {
		switch (attackType) {
		case PIERCE:
		case SIEGE:
		case CHAOS:
		case HERO:
		case NORMAL:
			return attackType.name();
		case MAGIC:
		case SPELLS:
			return "MAGIC";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Looks up the key in the root frame's templates; every text in this class goes through it.
	 */
	private String decorated(final String key) {
		return this.ui.rootFrame.getTemplates().getDecoratedString(key);
	}

	/**
	 * A share of the screen height, less the fixed level box width and both
	 * frame paddings.
	 */
	private static float heroBarWidth() {
		// Example: at a screen height of 1080 this gives 1080 × 0.156 − 32 − 6 = 130.48 pixels.
		return Gdx.graphics.getHeight() * HERO_FRAME_HEIGHT_RATIO - 32f - 2 * 3;
	}

	/**
	 * Reads an InfoPanel threshold, falling back to the default when the
	 * panel or field is missing.
	 */
	private static float limit(final Element infoPanel, final String field, final float defaultValue) {
		// For example, limit(panel, "SpeedSlow", 220f) returns 220 when the panel is null or has
		// no SpeedSlow field.
		return infoPanel != null && infoPanel.hasField(field) ? infoPanel.getFieldFloatValue(field) : defaultValue;
	}

	private void loadArmorTip(final CUnit unit, final UIFrame hovered) {
		final String type = armorKey(unit.getDefenseType());
		final float defense = unit.getDefense();
		final CSimulation simulation = this.ui.war3MapViewer.simulation;
		final float coefficient = simulation.getGameplayConstants().getDefenseArmor();
		// Positive armor reduces damage; negative armor increases it.
		final float mitigation = defense >= 0 ? ((defense * coefficient) / (1 + (defense * coefficient)))
				: (float) (StrictMath.pow(1f - coefficient, -defense) - 1);
		final StringBuilder b = new StringBuilder(decorated("ARMOR_" + type));
		// The percentage is tinted by the temporary defense bonus, not by the base armor.
		b.append("|n").append(decorated("COLON_DAMAGE_REDUCTION")).append(' ').append(bonusColored(
				Integer.toString(Math.round(mitigation * 100f)), unit.getTotalTemporaryDefenseBonus())).append('%');
		// Buildings get no movement speed line.
		if (!unit.isBuilding()) {
			final Element infoPanel = this.ui.war3MapViewer.miscData.get("InfoPanel");
			final float speed = unit.getSpeed();
			// Thresholds are checked from slow to fast, and the first one the speed is below wins.
			// For example, a speed of 270 with the defaults is not below 175 or 220 but is below
			// 280, so it reads MOVESPEEDAVERAGE.
			final String speedKey = speed < limit(infoPanel, "SpeedVerySlow", 175f) ? "MOVESPEEDVERYSLOW"
					: speed < limit(infoPanel, "SpeedSlow", 220f) ? "MOVESPEEDSLOW"
							: speed < limit(infoPanel, "SpeedAverage", 280f) ? "MOVESPEEDAVERAGE"
									: speed < limit(infoPanel, "SpeedFast", 350f) ? "MOVESPEEDFAST" : "MOVESPEEDVERYFAST";
			b.append("|n").append(decorated("COLON_MOVE_SPEED")).append(' ')
					.append(bonusColored(decorated(speedKey), unit.getSpeedBonus()));
		}
		b.append(upgradeLine(unit, CUpgradeClass.ARMOR));
		// The title joins the armor label with the value text that MeleeUIInfoPanel builds, and
		// the type-specific tip goes into the body slot.
		showTooltip(decorated("COLON_ARMOR") + " " + MeleeUIInfoPanel.defenseText(this.ui.rootFrame, unit), b.toString(),
				decorated("ARMORTIP_" + type), hovered);
	}

	private void loadAttackTip(final CUnit unit, final CUnitAttack attack, final UIFrame hovered) {
		final String type = damageKey(attack.getAttackType());
		final Element infoPanel = this.ui.war3MapViewer.miscData.get("InfoPanel");
		final int range = attack.getRange();
		// Ranges up to the melee limit (128 by default) read as melee; longer ranges show the
		// number.
		final String rangeText = range <= limit(infoPanel, "MeleeRangeMax", 128f) ? decorated("MELEE")
				: Integer.toString(range);
		final float cooldown = attack.getCooldownTime();
		// The checks run from slowest to fastest, so a longer cooldown means a slower word; the
		// move speed keys are reused for attack speed. For example, a cooldown of 1.7 is below 3
		// and 2 but at least 1.5, so it reads MOVESPEEDAVERAGE.
		final String speedKey = cooldown >= limit(infoPanel, "AttackVerySlow", 3f) ? "MOVESPEEDVERYSLOW"
				: cooldown >= limit(infoPanel, "AttackSlow", 2f) ? "MOVESPEEDSLOW"
						: cooldown >= limit(infoPanel, "AttackAverage", 1.5f) ? "MOVESPEEDAVERAGE"
								: cooldown >= limit(infoPanel, "AttackFast", 1f) ? "MOVESPEEDFAST" : "MOVESPEEDVERYFAST";
		final StringBuilder b = new StringBuilder();
		b.append(decorated("DAMAGE_" + type)).append("|n").append(decorated("COLON_RANGE")).append(' ').append(rangeText)
				.append("|n").append(decorated("COLON_SPEED")).append(' ')
				.append(bonusColored(decorated(speedKey), unit.getAttackSpeedMultiplier() - 1f))
				.append(upgradeLine(unit, CUpgradeClass.MELEE, CUpgradeClass.RANGED, CUpgradeClass.ARTILLERY));
		showTooltip(decorated("COLON_DAMAGE") + " " + MeleeUIInfoPanel.damageText(attack), b.toString(),
				decorated("DAMAGETIP_" + type), hovered);
	}

	private void loadHeroAttributesTip(final CUnit unit, final UIFrame hovered) {
		final CGameplayConstants gc = this.ui.war3MapViewer.simulation.getGameplayConstants();
		final CPrimaryAttribute primary = unit.getUnitType().getPrimaryAttribute();
		final StringBuilder b = new StringBuilder();
		attribute(b, "COLON_STRENGTH", primary == CPrimaryAttribute.STRENGTH, gc);
		b.append("|n").append(String.format(Locale.ROOT, decorated("BONUS_HITPOINTS"), Math.round(gc.getStrHitPointBonus())))
				.append("|n").append(decorated("BONUS_HPREGEN")).append("|n");
		attribute(b, "COLON_AGILITY", primary == CPrimaryAttribute.AGILITY, gc);
		final float armorPerPoint = gc.getAgiDefenseBonus();
		// Agility gives an armor line only when it grants armor at all. Below one armor per point,
		// the line states the points needed per armor, so 0.3 becomes round(3.33) = 3; at one or
		// more, it states the armor for one point.
		if (armorPerPoint > 0) {
			b.append("|n");
			if (armorPerPoint < 1) {
				b.append(String.format(Locale.ROOT, decorated("BONUS_DEFENSE_FIXED"),
					Math.round(1 / armorPerPoint)));
			}
			else {
				b.append(String.format(Locale.ROOT, decorated("BONUS_DEFENSE"), 1, Math.round(armorPerPoint)));
			}
		}
		b.append("|n").append(decorated("BONUS_ATTACK_SPEED")).append("|n");
		attribute(b, "COLON_INTELLECT", primary == CPrimaryAttribute.INTELLIGENCE, gc);
		b.append("|n").append(String.format(Locale.ROOT, decorated("BONUS_MANA"),
			Math.round(gc.getIntManaBonus()))).append("|n").append(decorated("BONUS_MANAREGEN"));
		// Attribute tips have no info line, and the built text becomes the body.
		showTooltip(decorated("COLON_HERO_ATTRIBUTES"), null, b.toString(), hovered);
	}

	private void loadRankTip(final CUnit unit, final UIFrame hovered) {
		final int rank = casterRank(this.ui.war3MapViewer.simulation, unit);
		// The caster name and spell text are looked up for the current rank; missing values become
		// empty text, so the tip still shows.
		final String name = this.ui.infoPanel.casterField(unit, "Casterupgradename", rank);
		final String spells = this.ui.infoPanel.casterField(unit, "Casterupgradetip", rank);
		showTooltip(decorated("COLON_RANK"),
			decorated("COLON_NAME") + " " + (name == null ? "" : name) + upgradeLine(unit, CUpgradeClass.CASTER),
			spells == null ? "" : decorated("COLON_SPELLS") + "|n" + spells, hovered);
	}

	/**
	 * Returns false when no tip was loaded: no selected unit, a code outside 5 to 10, a missing or
	 * hidden icon, an attack slot the unit doesn't have, or a unit without hero data. The hovered
	 * icon is passed on as the anchor for simple tips.
	 */
	private boolean loadUnitStatTip(final int which) {
		final UIFrame[] icons = { this.ui.attack1Icon, this.ui.attack2Icon, this.ui.armorIcon, this.ui.heroInfoPanel,
			this.ui.rankIcon, this.ui.foodIcon };
		if ((this.ui.selectedUnit == null) || (which < ATTACK_ONE) || (which > FOOD) || (icons[which - 5] == null)
			|| !icons[which - 5].isVisibleOnScreen()) {
			return false;
		}
		final CUnit unit = this.ui.selectedUnit.getSimulationUnit();
		switch (which) {
		case ATTACK_ONE:
		case ATTACK_TWO: {
			final int index = (which == ATTACK_ONE) ? 0 : 1;
			// The second attack icon needs a second current attack; a unit with one attack gets no
			// tip there.
			if (unit.getCurrentAttacks().size() <= index) {
				return false;
			}
			loadAttackTip(unit, unit.getCurrentAttacks().get(index), icons[which - 5]);
			return true;
		}
		case ARMOR:
			loadArmorTip(unit, icons[which - 5]);
			return true;
		case HERO_ATTRIBUTES:
			if (unit.getHeroData() == null) {
				return false;
			}
			loadHeroAttributesTip(unit, icons[which - 5]);
			return true;
		case RANK:
			loadRankTip(unit, icons[which - 5]);
			return true;
		case FOOD:
			// The food value is what the unit type provides, appended directly after the label.
			showTooltip(decorated("COLON_FOOD"), null, decorated("COLON_PROVIDED") + unit.getUnitType().getFoodMade(),
				icons[which - 5]);
			return true;
		default:
			return false;
		}
	}

	private void loadUpkeepTip(final CGameplayConstants gameplay, final CPlayer player) {
		final int[] usage = gameplay.getUpkeepUsage();
		final float[] goldTax = gameplay.getUpkeepGoldTax();
		final float[] lumberTax = gameplay.getUpkeepLumberTax();
		// The rows run up to the player's food cap ceiling, and each row starts one above the
		// previous row's end.
		final int cap = player.getFoodCapCeiling();
		final String[] levels = { "UPKEEP_NONE", "UPKEEP_LOW", "UPKEEP_HIGH" };
		boolean hasLumberTax = false;
		for (final float rate : lumberTax) {
			hasLumberTax |= rate != 0f;
		}
		final StringBuilder tips = new StringBuilder(decorated("RESOURCE_UBERTIP_UPKEEP"));
		// Example with usage {50, 80} and a cap of 100: rows 0–50 NONE, 51–80 LOW and 81–100 HIGH,
		// after which low becomes 101 and the loop ends. With a cap of 40, the first row is 0–40
		// and the loop stops.
		for (int i = 0, low = 0; low <= cap; i++) {
			// Levels past the usage table run up to the food cap.
			final int max = i < usage.length ? Math.min(usage[i], cap) : cap;
			// Levels past the third reuse the HIGH name.
			final String level = decorated(levels[Math.min(i, 2)]);
			// The share shown is what the player keeps, so a 0.3 tax reads 70.
			final int goldShare = Math.round(100f * (1f - tax(goldTax, i)));
			if (hasLumberTax) {
				tips.append(String.format(Locale.ROOT, decorated("RESOURCE_UBERTIP_UPKEEP_INFO_WOOD"), low, max,
					level, goldShare, Math.round(100f * (1f - tax(lumberTax, i)))));
			}
			else {
				tips.append(String.format(Locale.ROOT, decorated("RESOURCE_UBERTIP_UPKEEP_INFO"), low, max, level,
					goldShare));
			}
			low = max + 1;
		}
		// The current level comes from the food in use, not from the cap.
		final int usedLevel = gameplay.getUpkeepLevel(player.getFoodUsed());
		String info = decorated("COLON_GOLD_INCOME_RATE") + " " + Math.round(100f * (1f - tax(goldTax, usedLevel)))
				+ "%";
		// The lumber rate shows only when some level taxes lumber.
		if (hasLumberTax) {
			info += "|n" + decorated("COLON_LUMBER_INCOME_RATE") + " "
					+ Math.round(100f * (1f - tax(lumberTax, usedLevel))) + "%";
		}
		// This call passes no hovered frame, so the tip appears only when enhanced tooltips are
		// on.
		showTooltip(decorated(levels[Math.min(usedLevel, 2)]), info, tips.toString());
	}

	private void markArenaLock(final RenderUnit unit, final UIFrame hpBack, final UIFrame fill, final UIFrame anchor) {
		// Only the arena-locked unit is marked, only when its anchor frame is visible, and only
		// once per pass.
		if ((unit == this.ui.arenaLockedUnit()) && anchor.isVisible() && !this.lockMarked) {
			// The marker is created lazily and added to the world bar layer, so it is clipped and
			// drawn with the bars.
			if (this.lockMarker == null) {
				this.lockMarker = new ArenaLockMarker(worldBarLayer());
				worldBarLayer().add(this.lockMarker);
			}
			this.lockMarker.mark((AbstractRenderableFrame) hpBack, (AbstractRenderableFrame) fill, anchor);
			this.lockMarked = true;
		}
	}

	private boolean newHeroBars() {
		// The option is checked on every call, but the texture check below runs only once and its
		// result is kept.
		if (!GameOptions.get().isNewHeroBars()) {
			return false;
		}
		Boolean available = this.heroBarTextures;
		if (available == null) {
			// Both hero frame textures must load, else the older bars are used.
			available = this.ui.rootFrame.hasSkinField("HeroFrameBackground")
				&& this.ui.rootFrame.hasSkinField("HeroFrameLevelBackground")
				&& this.ui.rootFrame.loadTexture(this.ui.rootFrame.trySkinField("HeroFrameBackground"), false) != null
				&& this.ui.rootFrame.loadTexture(this.ui.rootFrame.trySkinField("HeroFrameLevelBackground"),
					false) != null;
			this.heroBarTextures = available;
		}
		return available;
	}

	/**
	 * True for a hero unit when the new hero bars are unavailable. The call to view.unit also
	 * points the view at the widget.
	 */
	private boolean olderHeroBar(final RenderWidget widget) {
		final UnitFrameView view = this.ui.unitView;
		return (widget instanceof RenderUnit) && view.unit((RenderUnit) widget) && view.isHeroForBar()
				&& !newHeroBars();
	}

	/**
	 * Older hero bars use the viewer's selection circle scale instead of the
	 * unit's own.
	 */
	private float olderHeroBarWidth() {
		// The viewer's selection circle scale is scaled by 1.5 and by the screen width relative to
		// 2560 pixels.
		return this.ui.war3MapViewer.getSelectionCircleScaleFactor() * 1.5f * Gdx.graphics.getWidth() / 2560f;
	}

	/**
	 * Also requires a visible time indicator and a renderable console, because the hit box is
	 * derived from the console's render bounds.
	 */
	private boolean overClock(final float x, final float y) {
		if ((this.ui.timeIndicator == null) || !this.ui.timeIndicator.isVisibleOnScreen()
			|| !(this.ui.consoleUI instanceof AbstractRenderableFrame)) {
			return false;
		}
		final Rectangle bounds = ((AbstractRenderableFrame) this.ui.consoleUI).getRenderBounds();
		final float top = bounds.y + bounds.height;
		final float center = bounds.x + (bounds.width / 2f);
		// The pointer must be within half the clock width of the console's centre line and within
		// the clock height below the console's top edge.
		return Math.abs(x - center) <= GameUI.convertX(this.ui.uiViewport, CLOCK_WIDTH) / 2f
				&& (y <= top) && (y >= top - GameUI.convertY(this.ui.uiViewport, CLOCK_HEIGHT));
	}

	/**
	 * The bar is placed by projecting the widget into the world camera, moving the y to the
	 * model's projected top, and unprojecting into the UI viewport. It uses MeleeUI's static
	 * scratch vectors, so calls must not interleave.
	 */
	private void positionStatusBar(final SimpleStatusBarFrame bar, final RenderWidget widget, final float alpha,
			final float fraction, final float loss, final float fill, final float blue, final float yOffset) {
		bar.setVisible(true);
		MeleeUI.clickLocationTemp.x = widget.getX();
		MeleeUI.clickLocationTemp.y = widget.getY();
		MeleeUI.clickLocationTemp.z = widget.getZ();
		this.ui.war3MapViewer.worldScene.camera.worldToScreen(MeleeUI.screenCoordsVector,
				MeleeUI.clickLocationTemp);
		final boolean olderBar = olderHeroBar(widget);
		// The bar sits at the model's projected top, not its origin.
		MeleeUI.screenCoordsVector.y = screenTop(widget);
		// Textures and colours are set on every call because pooled bars are reused for different
		// widgets.
		bar.getBarFrame().setTexture("SimpleHpBarConsole", this.ui.rootFrame);
		bar.getBorderFrame().setTexture("Textures\\Black32.blp", this.ui.rootFrame);
		bar.getBorderFrame().setColor(0, 0, 0, alpha);
		bar.getBarFrame().setColor(loss, fill, blue, alpha);
		// Converts the screen position into UI viewport coordinates, which the set point below is
		// measured in.
		final Vector2 base = this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		final UnitFrameView view = this.ui.unitView;
		final boolean unit = (widget instanceof RenderUnit) && view.unit((RenderUnit) widget);
		// Buildings get a smaller enlargedness factor than units.
		final float enlargedness = (unit && view.isBuilding()) ? 1.2f : 1.5f;
		final boolean heroBar = unit && view.isHeroForBar() && !olderBar;
		// New hero bars, older hero bars and plain bars size differently;
		// plain bars follow the widget's selection scale.
		bar.setWidth(heroBar ? heroBarWidth()
				: olderBar ? olderHeroBarWidth()
				: widget.getSelectionScale() * enlargedness * Gdx.graphics.getWidth() / 2560f);
		bar.setHeight(16f);
		// Raised above the model top; further for hero frames and for units
		// that also show a mana bar.
		final float offset = (heroBar ? 3 : 0) + 12 + ((unit && view.hasMana()) ? 12 + BAR_GAP : 0);
		// The mana bar passes a yOffset of 16, which puts its centre one bar height below the
		// health bar.
		bar.addSetPoint(new SetPoint(FramePoint.CENTER, this.ui.rootFrame, FramePoint.BOTTOMLEFT, base.x,
				base.y - yOffset + offset));
		bar.setValue(fraction);
		// Resolves the bounds right away so that hideUnderTopHud and markArenaLock can read the
		// render bounds in the same pass.
		bar.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
	}

	private String requirementLines(String tip) {
		// Keep only a leading requirements header; one merely embedded in
		// the description does not count.
		final int end = tip.indexOf("|n|r");
		// Without the header or without a closing |n|r, the simple tip has no body, and
		// showTooltip then hides the body row.
		if ((end < 0) || !tip.startsWith(decorated("REQUIRESTOOLTIP"))) {
			return "";
		}
		// The result ends just before the |n|r marker.
		tip = tip.substring(0, end);
		return tip;
	}

	private float screenTop(final RenderWidget widget) {
		final MdxComplexInstance instance = widget.getInstance();
		final MdxModel model = instance.model;
		final Camera camera = this.ui.war3MapViewer.worldScene.camera;
		// ModelTop supplies posed standing points for the current sequence when it has them;
		// otherwise the bind-pose fallback below is used.
		final float[] standing = ModelTop.standingPoints(model, instance.sequence);
		if (standing != null) {
			// Highest on screen of the posed standing points.
			float top = Float.POSITIVE_INFINITY;
			for (int i = 0; i < standing.length; i += 3) {
				this.topPoint.set(standing[i], standing[i + 1], standing[i + 2]);
				this.topPoint.mul(instance.worldMatrix);
				camera.worldToScreen(this.topScreen, this.topPoint);
				// The smallest screen y is kept as the top, matching the y-down coordinates that
				// uiViewport.unproject takes later.
				top = Math.min(top, this.topScreen.y);
			}
			return top;
		}
		// Otherwise the bind-pose top above the widget's position.
		this.topPoint.set(widget.getX(), widget.getY(), widget.getZ() + (bindTop(instance) * instance.worldScale.z));
		return camera.worldToScreen(this.topScreen, this.topPoint).y;
	}

	private void showTooltip(final String tip, final String infoTip, final String uberTip, final int gold,
							 final int lumber, final int food, final int mana, final UIFrame hovered) {
		final boolean enhanced = GameOptions.get().isEnhancedTooltips();
		// Simple tips need a renderable hovered frame to anchor to, so a null hovered frame shows
		// nothing unless enhanced tooltips are on.
		boolean canShow = enhanced || hovered instanceof AbstractRenderableFrame;
		// No tooltip while a finger drags an item.
		canShow &= !(VirtualCursor.isFingerInput() && (this.ui.draggingItem != null));
		// A missing title or body hides the whole tooltip frame.
		if ((tip == null) || (uberTip == null) || !canShow) {
			this.ui.tooltipFrame.setVisible(false);
			return;
		}
		// Simple tooltips show only the requirements header.
		final String body = enhanced ? uberTip : requirementLines(uberTip);
		// Both the body and the info line wrap at the same width: 0.21 for enhanced tips,
		// SIMPLE_TEXT_WRAP_WIDTH otherwise.
		final float maxWidth = GameUI.convertX(this.ui.uiViewport, enhanced ? 0.21f : SIMPLE_TEXT_WRAP_WIDTH);
		this.tooltipInfoText.setWidth(maxWidth);
		this.tooltipUberTipText.setWidth(maxWidth);
		this.ui.rootFrame.setText(this.tooltipUberTipText, body);
		// Non-zero costs fill the icon row in order.
		int icons = 0;
		// Costs take the slots in the order gold, lumber, food, mana, so a cost of lumber only
		// fills slot 0. Zero costs take no slot.
		if (gold != 0) {
			this.tooltipResourceFrames[icons].setVisible(true);
			this.tooltipResourceIconFrames[icons].setTexture("ToolTipGoldIcon", this.ui.rootFrame);
			this.ui.rootFrame.setText(this.tooltipResourceTextFrames[icons], Integer.toString(gold));
			icons++;
		}
		if (lumber != 0) {
			this.tooltipResourceFrames[icons].setVisible(true);
			this.tooltipResourceIconFrames[icons].setTexture("ToolTipLumberIcon", this.ui.rootFrame);
			this.ui.rootFrame.setText(this.tooltipResourceTextFrames[icons], Integer.toString(lumber));
			icons++;
		}
		if (food != 0) {
			this.tooltipResourceFrames[icons].setVisible(true);
			this.tooltipResourceIconFrames[icons].setTexture("ToolTipSupplyIcon", this.ui.rootFrame);
			this.ui.rootFrame.setText(this.tooltipResourceTextFrames[icons], Integer.toString(food));
			icons++;
		}
		if (mana != 0) {
			this.tooltipResourceFrames[icons].setVisible(true);
			this.tooltipResourceIconFrames[icons].setTexture("ToolTipManaIcon", this.ui.rootFrame);
			this.ui.rootFrame.setText(this.tooltipResourceTextFrames[icons], Integer.toString(mana));
			icons++;
		}
		// Slots left over from an earlier, longer cost row are hidden.
		for (int i = icons; i < this.tooltipResourceFrames.length; i++) {
			this.tooltipResourceFrames[i].setVisible(false);
		}
		// Order: Tip, then the info text (only without cost icons), then Uber.
		final boolean hasInfo = (infoTip != null) && !infoTip.isEmpty() && (icons == 0);
		final boolean hasUber = !body.isEmpty();
		this.ui.rootFrame.setText(this.tooltipInfoText, hasInfo ? infoTip : "");
		this.tooltipInfoText.setVisible(hasInfo);
		this.tooltipUberTipText.setVisible(hasUber);
		// Vertical gaps between the rows shown.
		float y = 0;
		// The gap sum matches the chosen anchor. For example, with costs and a body it is 0.0131 +
		// 0.0050 = 0.0181, the offset of uberTipWithResourcesSetPoint.
		if (hasInfo) {
			this.tooltipUberTipText.addSetPoint(this.uberTipBelowInfoSetPoint);
			y += 0.0050f + (hasUber ? 0.0037f : 0);
		}
		else if (icons != 0) {
			this.tooltipUberTipText.addSetPoint(this.uberTipWithResourcesSetPoint);
			y += 0.0131f + (hasUber ? 0.0050f : 0);
		}
		else {
			this.tooltipUberTipText.addSetPoint(this.uberTipNoResourcesSetPoint);
			y += (hasUber ? 0.0050f : 0);
		}
		// Touch input drops the hotkey markers from the title.
		this.ui.rootFrame.setText(this.tooltipText,
				TouchInputRouter.isActive() ? HOTKEY_MARK.matcher(tip).replaceAll("") : tip);
		final UIFrame frame = this.ui.tooltipFrame;
		// The height adds each shown row's predicted height to the gaps and the top and bottom
		// paddings, all converted to viewport units.
		final float height = this.tooltipText.getPredictedViewportHeight()
			+ (hasInfo ? this.tooltipInfoText.getPredictedViewportHeight() : 0)
			+ (hasUber ? this.tooltipUberTipText.getPredictedViewportHeight() : 0)
			+ GameUI.convertY(this.ui.uiViewport, y + TEXT_TOP + TEXT_BOTTOM);
		frame.setHeight(height);
		// The title's left inset, counted for both sides.
		final float insets = GameUI.convertX(this.ui.uiViewport, TOOLTIP_INSET) * 2;
		// The width follows the measured text plus the insets.
		float targetWidth = this.tooltipText.getPredictedViewportWidth() + insets;
		if (enhanced) {
			// Enhanced tooltips keep at least the fixed tooltip width.
			targetWidth = Math.max(targetWidth, GameUI.convertX(this.ui.uiViewport, 0.2204f));
		}
		else {
			// Simple tips take the widest of the shown rows, each plus the insets.
			if (hasInfo) {
				targetWidth = Math.max(targetWidth, this.tooltipInfoText.getPredictedViewportWidth() + insets);
			}
			if (hasUber) {
				targetWidth = Math.max(targetWidth,
						this.tooltipUberTipText.getPredictedViewportWidth() + insets);
			}
		}
		final AbstractRenderableFrame target = (AbstractRenderableFrame) frame;
		target.setWidth(targetWidth);
		// Anchored bottom-right of the screen.
		target.clearFramePointAssignments();
		// The default placement hangs the frame from the bottom-right of the root. It must be
		// resolved before simple tips read the cost label bounds below.
		target.addAnchor(new AnchorDefinition(FramePoint.BOTTOMRIGHT,
				GameUI.convertX(this.ui.uiViewport, TOOLTIP_RIGHT),
				GameUI.convertY(this.ui.uiViewport, TOOLTIP_BOTTOM)));
		target.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
		// Simple tips widen to fit the cost row, then follow the pointer.
		if (!enhanced) {
			if (icons != 0) {
				// The width is extended so the last cost label, measured from the title's left
				// edge, fits inside the insets.
				final Rectangle lastIcon = this.tooltipResourceTextFrames[icons - 1].getRenderBounds();
				targetWidth = Math.max(targetWidth,
					lastIcon.x + lastIcon.width - this.tooltipText.getRenderBounds().x + insets);
				target.setWidth(targetWidth);
			}
			final Rectangle rootBounds = this.ui.rootFrame.getRenderBounds();
			final Rectangle source = ((AbstractRenderableFrame) hovered).getRenderBounds();
			// Right of the pointer, kept on screen, just above the hovered
			// frame.
			final float x = Math.min(this.pointerX + GameUI.convertX(this.ui.uiViewport, SIMPLE_TIP_RIGHT_OF_POINTER),
					rootBounds.x + rootBounds.width - targetWidth);
			target.clearFramePointAssignments();
			target.addAnchor(new AnchorDefinition(FramePoint.BOTTOMLEFT, x - rootBounds.x,
					source.y + source.height + GameUI.convertY(this.ui.uiViewport, SIMPLE_TIP_OVER_FRAME)
							- rootBounds.y));
			target.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
		}
		this.ui.tooltipFrame.setVisible(true);
	}

	/**
	 * An empty table means no tax; levels past the end reuse the last rate. For example, rates {0,
	 * 0.3, 0.6} at level 5 give 0.6.
	 */
	private static float tax(final float[] rates, final int level) {
		return rates.length == 0 ? 0 : rates[Math.min(level, rates.length - 1)];
	}

	/**
	 * Returns a line beginning with |n for the first class that has upgrade data and a level
	 * entry, or empty text otherwise.
	 */
	private String upgradeLine(final CUnit unit, final CUpgradeClass... upgradeClasses) {
		final CSimulation simulation = this.ui.war3MapViewer.simulation;
		for (final CUpgradeClass upgradeClass : upgradeClasses) {
			final War3ID type = unit.getUnitType().getUpgradeClassToType().get(upgradeClass);
			final CUpgradeType upgrade = type == null ? null : simulation.getUpgradeData().getType(type);
			// Only a class with a known upgrade type and level gives a line.
			if (upgrade != null) {
				final int level = simulation.getPlayer(unit.getPlayerIndex()).getTechtreeUnlocked(type);
				// An unlocked level of 0 or 1 names entry 0, and level 2 names entry 1. The number
				// printed is the unlocked level itself.
				final CUpgradeType.UpgradeLevel pending = upgrade.getLevel(Math.max(level, 1) - 1);
				if (pending != null) {
					return "|n" + decorated("COLON_UPGRADE") + " " + String.format(Locale.ROOT,
							decorated("UPGRADE_TOOLTIP"), pending.getName(), level);
				}
			}
		}
		return "";
	}

	/**
	 * Created on first use by any bar, marker or hero bar.
	 */
	private WorldBarLayer worldBarLayer() {
		if (this.worldBarLayer == null) {
			final GameUI root = this.ui.rootFrame;
			this.worldBarLayer = new WorldBarLayer(root);
			// Inserted below the console so the HUD frames paint over the
			// bars.
			final int console = root.getChildFrames().indexOf(this.ui.consoleUI);
			if (console >= 0) {
				root.add(console, this.worldBarLayer);
			}
			else {
				root.add(this.worldBarLayer);
			}
		}
		return this.worldBarLayer;
	}

	/**
	 * Must run once before any tooltip method, because it creates the frames and anchors that
	 * showTooltip changes.
	 */
	public void createTooltips() {
		// Panel + Tip, toggled with visibility per invocation.
		this.ui.tooltipFrame = this.ui.rootFrame.createFrame("SmashToolTip", this.ui.rootFrame, 0, 0);
		this.ui.tooltipFrame.setWidth(GameUI.convertX(this.ui.uiViewport, TOOLTIP_WIDTH));
		this.tooltipText = (StringFrame) this.ui.rootFrame.getFrameByName("SmashToolTipText", 0);
		// The title is inset from the frame's top-left by TOOLTIP_INSET across and TEXT_TOP down.
		this.tooltipText.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT,
				GameUI.convertX(this.ui.uiViewport, TOOLTIP_INSET),
				GameUI.convertY(this.ui.uiViewport, -TEXT_TOP)));
		this.ui.tooltipFrame.setVisible(false);
		this.ui.hovertipFrame = this.ui.rootFrame.createFrame("SmashHoverTip", this.ui.rootFrame, 0, 0);
		this.ui.hovertipText = (StringFrame) this.ui.rootFrame.getFrameByName("SmashHoverTipText", 0);
		this.ui.hovertipText.setWidth(GameUI.convertX(this.ui.uiViewport, 0.274f));
		this.ui.hovertipText.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT,
				GameUI.convertX(this.ui.uiViewport, 0.006f),
				GameUI.convertY(this.ui.uiViewport, -0.006f)));
		this.ui.hovertipFrame.setVisible(false);
		this.tooltipUberTipText = (StringFrame) this.ui.rootFrame.getFrameByName("SmashUberTipText", 0);
		this.tooltipUberTipText.setWidth(GameUI.convertX(this.ui.uiViewport, TEXT_WRAP_WIDTH));
		this.uberTipNoResourcesSetPoint = new SetPoint(FramePoint.TOPLEFT, this.tooltipText, FramePoint.BOTTOMLEFT, 0,
				GameUI.convertY(this.ui.uiViewport, -0.005f));
		this.uberTipWithResourcesSetPoint = new SetPoint(FramePoint.TOPLEFT, this.tooltipText, FramePoint.BOTTOMLEFT, 0,
				GameUI.convertY(this.ui.uiViewport, -0.0181f));
		// The body starts with the no-resources anchor; showTooltip replaces it on each call.
		this.tooltipUberTipText.addSetPoint(this.uberTipNoResourcesSetPoint);
		this.tooltipInfoText = (StringFrame) this.ui.rootFrame.getFrameByName("SmashToolTipInfoText", 0);
		this.tooltipInfoText.setWidth(GameUI.convertX(this.ui.uiViewport, TEXT_WRAP_WIDTH));
		// The info tip sits under the Tip.
		this.tooltipInfoText.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.tooltipText, FramePoint.BOTTOMLEFT, 0,
				GameUI.convertY(this.ui.uiViewport, -0.005f)));
		this.uberTipBelowInfoSetPoint = new SetPoint(FramePoint.TOPLEFT, this.tooltipInfoText, FramePoint.BOTTOMLEFT, 0,
				GameUI.convertY(this.ui.uiViewport, -0.0037f));
		this.tooltipResourceFrames = new UIFrame[ResourceType.VALUES.length];
		this.tooltipResourceIconFrames = new TextureFrame[ResourceType.VALUES.length];
		this.tooltipResourceTextFrames = new StringFrame[ResourceType.VALUES.length];
		for (int i = 0; i < this.tooltipResourceFrames.length; i++) {
			this.tooltipResourceFrames[i] = this.ui.rootFrame.createFrame("SmashToolTipIconResource", this.ui.tooltipFrame, 0, i);
			this.tooltipResourceIconFrames[i] = (TextureFrame) this.ui.rootFrame.getFrameByName("SmashToolTipIconResourceBackdrop", i);
			this.tooltipResourceTextFrames[i] = (StringFrame) this.ui.rootFrame.getFrameByName("SmashToolTipIconResourceLabel", i);
			// The first cost entry is centred vertically just below the title, and each later
			// entry starts to the right of the previous label.
			if (i == 0) {
				this.tooltipResourceFrames[i].addSetPoint(new SetPoint(FramePoint.LEFT, this.tooltipText, FramePoint.BOTTOMLEFT,
						0, GameUI.convertY(this.ui.uiViewport, -0.0076f)));
			}
			else {
				this.tooltipResourceFrames[i].addSetPoint(new SetPoint(FramePoint.LEFT,
						this.tooltipResourceTextFrames[i - 1], FramePoint.RIGHT,
						GameUI.convertX(this.ui.uiViewport, COST_SPACING), 0));
			}
			((AbstractUIFrame) this.ui.tooltipFrame).add(this.tooltipResourceFrames[i]);
			this.ui.rootFrame.remove(this.tooltipResourceFrames[i]);
		}
	}

	/**
	 * Returns the bar at ui.hpBarFrameIndex, creating it on the world bar layer the first time
	 * that index is reached, then advances the index. The index only grows here.
	 */
	public SimpleStatusBarFrame getHpBar() {
		final SimpleStatusBarFrame bar;
		if (this.ui.hpBarFrameIndex >= this.ui.hpBarFrames.size()) {
			bar = new SimpleStatusBarFrame("SmashHpBar" + this.ui.hpBarFrameIndex, worldBarLayer(), true, true, 3f);
			worldBarLayer().add(bar);
			this.ui.hpBarFrames.add(bar);
		}
		else {
			bar = this.ui.hpBarFrames.get(this.ui.hpBarFrameIndex);
		}
		this.ui.hpBarFrameIndex++;
		return bar;
	}

	/**
	 * Builds the text for the hovered world object, or returns null when there is nothing to show.
	 * For units, the owner's name is tinted by alliance, and creeps, neutral buildings and gold
	 * mines get their name, gold and level.
	 */
	public String getWorldFrameHoverTipText(final CSimulation simulation, final RenderWidget mouseHoverWidget) {
		if (mouseHoverWidget instanceof RenderUnit) {
			final CUnit simulationUnit = ((RenderUnit) mouseHoverWidget).getSimulationUnit();
			final CAbilityHero heroData = simulationUnit.getHeroData();
			String playerColorTag = "";
			final int playerIndex = simulationUnit.getFakePlayerIndex();
			// The slot at maxPlayers − 4 is treated as the creep player and the one at maxPlayers
			// − 1 as neutral; the fake player index is compared, not the real one.
			final boolean creepPlayer = playerIndex == (this.ui.war3MapViewer.getGameData().getMaxPlayers() - 4);
			final boolean neutralPlayer = playerIndex == (this.ui.war3MapViewer.getGameData().getMaxPlayers() - 1);
			// The owner's name is shown only for other players without shared control and below
			// the creep slot.
			if ((playerIndex != this.ui.localPlayer.getId())
					&& !simulation.getPlayer(playerIndex).hasAlliance(this.ui.localPlayer.getId(), CAllianceType.SHARED_CONTROL)
					&& (playerIndex < (this.ui.war3MapViewer.getGameData().getMaxPlayers() - 4))) {
				final CBasePlayer player = simulation.getPlayer(playerIndex);
				final String playerName = player.getName();
				if (playerName != null) {
					// Not passive gives red, passive without shared spells gives yellow, and
					// passive with shared spells gives green. The |r closing the colour is added
					// only before a hero's name.
					if (player.hasAlliance(this.ui.localPlayer.getId(), CAllianceType.PASSIVE)) {
						if (player.hasAlliance(this.ui.localPlayer.getId(), CAllianceType.SHARED_SPELLS)) {
							playerColorTag = "|CFF00FF00"; // green
						}
						else {
							playerColorTag = "|CFFFFFF00"; // yellow
						}
					}
					else {
						playerColorTag = "|CFFFF0000"; // red
					}
					playerColorTag += playerName;
				}
			}
			// Heroes always return their proper name and level, with the owner's name, if any, on
			// the line above.
			if (heroData != null) {
				final String name = heroData.getProperName();
				if (!playerColorTag.isEmpty()) {
					playerColorTag = playerColorTag + "|r|n";
				}
				String description = this.ui.rootFrame.getTemplates().getDecoratedString("LEVEL");
				description = description + " ";
				final int level = heroData.getHeroLevel();
				return playerColorTag + name + "|n" + description + level;
			}
			else {
				// Non-hero units get text only when they are neutral buildings, creeps or gold
				// mines; for other units the method returns the owner's name alone, or null.
				if (((neutralPlayer && simulationUnit.isBuilding()) || creepPlayer
						|| (simulationUnit.getGoldMineData() != null)
						|| (simulationUnit.getOverlayedGoldMineData() != null))) {
					if (!playerColorTag.isEmpty()) {
						playerColorTag = playerColorTag + "|n";
					}
					playerColorTag = playerColorTag + simulationUnit.getName();
					// A unit's own gold mine takes priority over an overlaid one.
					if (simulationUnit.getGoldMineData() != null) {
						String gold = this.ui.rootFrame.getTemplates().getDecoratedString("COLON_GOLD");
						gold = gold + " ";
						final int amount = simulationUnit.getGoldMineData().getGold();
						gold = gold + amount;
						playerColorTag = playerColorTag + "|n" + gold;
					}
					else if (simulationUnit.getOverlayedGoldMineData() != null) {
						String gold = this.ui.rootFrame.getTemplates().getDecoratedString("COLON_GOLD");
						gold = gold + " ";
						final int amount = simulationUnit.getOverlayedGoldMineData().getGold();
						gold = gold + amount;
						playerColorTag = playerColorTag + "|n" + gold;
					}
					final int level = simulationUnit.getUnitType().getLevel();
					// Only creeps with a type level above 0 show a level line.
					if (creepPlayer && (level > 0)) {
						String levelPrefix = this.ui.rootFrame.getTemplates().getDecoratedString("LEVEL");
						levelPrefix = levelPrefix + " ";
						levelPrefix += level;
						playerColorTag = playerColorTag + "|n" + levelPrefix;
					}
				}
			}
			if (!playerColorTag.isEmpty()) {
				return playerColorTag;
			}
		}
		else if (mouseHoverWidget instanceof RenderItem) {
			final ItemUI abilityData = this.ui.war3MapViewer.getAbilityDataUI().getItemUI(((RenderItem) mouseHoverWidget).getSimulationItem().getTypeId());
			final String displayName = ((RenderItem) mouseHoverWidget).getSimulationItem().getNameOverride();
			// An item's name override takes priority over the name from its item UI data.
			if (displayName != null) {
				return displayName;
			}
			return abilityData.getName();
		}
		else if (mouseHoverWidget instanceof RenderDestructable) {
			return ((RenderDestructable) mouseHoverWidget).getSimulationDestructable().getDestType().getName();
		}
		return null;
	}

	/**
	 * Returns true when it hid the bars. When a unit has no mana, callers pass the same frame
	 * twice, so the rectangle is just the health bar.
	 */
	public boolean hideUnderTopHud(final UIFrame hpBackFrame, final UIFrame manaBackFrame) {
		if (!hpBackFrame.isVisible()) {
			return false;
		}
		// Hide both bars when their combined bounds fall under the top HUD.
		final Rectangle hp = ((AbstractRenderableFrame) hpBackFrame).getRenderBounds();
		final Rectangle mana = ((AbstractRenderableFrame) manaBackFrame).getRenderBounds();
		// The rectangle runs from the mana bar's bottom to the health bar's top. For example,
		// health at y 100 with height 16 and mana at y 84 gives y 84 and height 32.
		this.barsTemp.set(hp.x, mana.y, hp.width, (hp.y + hp.height) - mana.y);
		if (this.ui.worldBarUnderTopHud(this.barsTemp)) {
			hpBackFrame.setVisible(false);
			manaBackFrame.setVisible(false);
			return true;
		}
		return false;
	}

	public void hideUnusedHeroBars() {
		// Bars at or past the current index were not used this pass.
		for (int i = this.ui.heroBarIndex; i < this.heroBars.size(); i++) {
			this.heroBars.get(i).frame.setVisible(false);
		}
	}

	/**
	 * Call once at the end of a pass: the marker stays visible only if markArenaLock placed it in
	 * this pass.
	 */
	public void hideUnusedLockMarker() {
		if (!this.lockMarked && (this.lockMarker != null)) {
			this.lockMarker.setVisible(false);
		}
		this.lockMarked = false;
	}

	/**
	 * Frames without a registered pair hide the tooltip. Registered pairs are decorated when
	 * shown, not when stored.
	 */
	public void loadFrameTooltip(final UIFrame hovered) {
		final String[] pair = this.frameTooltips.get(hovered);
		if (pair == null) {
			this.ui.tooltipFrame.setVisible(false);
			return;
		}
		showTooltip(decorated(pair[0]), null, decorated(pair[1]), hovered);
	}

	/**
	 * Returns false when the code gives no tip. Figures come from the player being viewed, not
	 * necessarily the local player.
	 */
	public boolean loadPanelTip(final int which) {
		final CPlayer player = this.ui.war3MapViewer.simulation
			.getPlayer(this.ui.war3MapViewer.getViewingPlayerIndex());
		switch (which) {
		case RESOURCE_GOLD:
			showTooltip(decorated("COLON_GOLD") + " " + player.getGold(), null,
					decorated("RESOURCE_UBERTIP_GOLD"));
			return true;
		case RESOURCE_LUMBER:
			showTooltip(decorated("COLON_LUMBER") + " " + player.getLumber(), null,
					decorated("RESOURCE_UBERTIP_LUMBER"));
			return true;
		case RESOURCE_SUPPLY: {
			// A used/cap pair, red when over the cap; a zero cap shows the
			// used value alone.
			final int cap = player.getFoodCapShown();
			// For example, 52 used with a cap of 50 gives "52/50" with the red prefix, and a cap
			// of 0 gives just "52".
			final String value = (cap == 0) ? Integer.toString(player.getFoodUsed())
					: ((player.getFoodUsed() > cap) ? RED : "") + player.getFoodUsed() + "/" + cap;
			showTooltip(decorated("COLON_FOOD") + " " + value, null, decorated("RESOURCE_UBERTIP_SUPPLY"));
			return true;
		}
		case RESOURCE_UPKEEP: {
			loadUpkeepTip(this.ui.war3MapViewer.simulation.getGameplayConstants(), player);
			return true;
		}
		case TIME_OF_DAY: {
			final CSimulation simulation = this.ui.war3MapViewer.simulation;
			// Game time of day is read as fractional hours. For example, 13.75 becomes 825 minutes
			// and is shown as "13:45"; hours wrap at 24.
			final int minutes = (int) (simulation.getGameTimeOfDay() * 60f);
			final String time = String.format(Locale.ROOT, "%d:%02d", (minutes / 60) % 24, minutes % 60);
			showTooltip(String.format(Locale.ROOT, decorated("TIME_OF_DAY_TOOLTIP"), time), null,
					decorated("TIME_OF_DAY_UBERTIP"));
			return true;
		}
		default:
			// Codes 5 to 10 go to the unit stat tips; any other code is rejected there and returns
			// false.
			return loadUnitStatTip(which);
		}
	}

	/**
	 * Passes the action frame's title, info, body and four costs, with the frame itself as the
	 * anchor for simple tips.
	 */
	public void loadTooltip(final ClickableActionFrame actionFrame) {
		showTooltip(actionFrame.getToolTip(), actionFrame.getInfoTip(), actionFrame.getUberTip(),
				actionFrame.getToolTipGoldCost(), actionFrame.getToolTipLumberCost(), actionFrame.getToolTipFoodCost(),
				actionFrame.getToolTipManaCost(), actionFrame);
	}

	/**
	 * Checks in priority order: the resource row, then the clock, then the stat icons. The stat
	 * icons count only while a unit is selected, and -1 means no slot.
	 */
	public int panelTipAt(final float x, final float y) {
		if ((this.ui.consoleUI == null) || !this.ui.consoleUI.isVisible()) {
			return -1;
		}
		if ((this.ui.resourceBar != null) && this.ui.resourceBar.isVisible()) {
			// Gold, lumber, supply and upkeep share the upper resource row.
			final StringFrame[] resources = { this.ui.resourceBarGoldText, this.ui.resourceBarLumberText,
				this.ui.resourceBarSupplyText, this.ui.resourceBarUpkeepText };
			for (int i = 0; i < resources.length; i++) {
				final Rectangle bounds = resources[i].getRenderBounds();
				// Every resource but upkeep also covers its icon to the left.
				final float iconGap = i == 3 ? 0
						: GameUI.convertX(this.ui.uiViewport, RESOURCE_BAR_ICON_WIDTH);
				// The hit area spans from the icon's left edge to the text's right edge, and from
				// the text's bottom to its top.
				if ((x >= bounds.x - iconGap) && (x <= bounds.x + bounds.width)
						&& (y >= bounds.y) && (y <= bounds.y + bounds.height)) {
					return i;
				}
			}
		}
		if (overClock(x, y)) {
			return TIME_OF_DAY;
		}
		if (this.ui.selectedUnit == null) {
			return -1;
		}
		if (contains(this.ui.attack1Icon, x, y)) {
			return ATTACK_ONE;
		}
		if (contains(this.ui.attack2Icon, x, y)) {
			return ATTACK_TWO;
		}
		if (contains(this.ui.armorIcon, x, y)) {
			return ARMOR;
		}
		if (contains(this.ui.heroInfoPanel, x, y)) {
			return HERO_ATTRIBUTES;
		}
		if (contains(this.ui.rankIcon, x, y)) {
			return RANK;
		}
		if (contains(this.ui.foodIcon, x, y)) {
			return FOOD;
		}
		return -1;
	}

	/**
	 * The call to unitView.widget also points the view at the widget; a widget it rejects gets a
	 * hidden bar.
	 */
	public void positionHealthBar(final SimpleStatusBarFrame bar, final RenderWidget widget, final float alpha) {
		if (!this.ui.unitView.widget(widget)) {
			bar.setVisible(false);
			return;
		}
		// Red when empty, yellow at half, green when full.
		final float hp = this.ui.unitView.lifeRatio();
		// The red and green channels cross at half health: 0.75 gives red 0.5 and green 1, and
		// 0.25 gives red 1 and green 0.5.
		positionStatusBar(bar, widget, alpha, hp, Math.min(1, 2 - (2 * hp)), Math.min(1, 2 * hp), 0f, 0f);
	}

	/**
	 * Takes the next pooled hero bar and advances ui.heroBarIndex even when the bar ends up
	 * hidden, so hideUnusedHeroBars only hides bars past those handed out.
	 */
	public SimpleStatusBarFrame positionHeroBar(final RenderUnit widget) {
		final GameUI root = this.ui.rootFrame;
		if (this.ui.heroBarIndex >= this.heroBars.size()) {
			this.heroBars.add(new HeroBar(this.heroBars.size()));
		}
		final HeroBar bar = this.heroBars.get(this.ui.heroBarIndex++);
		final UnitFrameView view = this.ui.unitView;
		// A widget that isn't a viewed unit hides its bar.
		if (!view.unit(widget)) {
			bar.frame.setVisible(false);
			return bar.health;
		}
		final boolean mana = view.hasMana();
		final int level = view.heroLevel();
		// The level box is square, one bar high per bar shown.
		final float interior = (mana ? 2 : 1) * 16f;
		bar.frame.setVisible(true);
		positionHealthBar(bar.health, widget, 1f);
		bar.mana.setVisible(mana);
		if (mana) {
			positionManaBar(bar.mana, widget, 1f);
		}
		bar.back.setWidth(interior);
		bar.back.setHeight(interior);
		// Re-anchored every pass, left of the health bar.
		bar.back.clearFramePointAssignments();
		bar.back.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, bar.health, FramePoint.TOPLEFT, 0, 0));
		// The frame wraps the level box and the bars with a padding on every
		// side.
		bar.gold.clearFramePointAssignments();
		// The frame texture extends left past the level box and out by HERO_FRAME_PAD on every
		// side. Its bottom edge drops an extra 16 pixels when there is a mana bar, so the frame
		// covers that bar too.
		bar.gold.addSetPoint(new SetPoint(FramePoint.TOPLEFT, bar.health, FramePoint.TOPLEFT, -interior - HERO_FRAME_PAD,
				HERO_FRAME_PAD));
		bar.gold.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, bar.health, FramePoint.BOTTOMRIGHT, HERO_FRAME_PAD,
				-(mana ? 16f : 0f) - HERO_FRAME_PAD));
		bar.text.setText(Integer.toString(level));
		// Resolve the bounds now so the top HUD check sees this position.
		bar.frame.positionBounds(root, this.ui.uiViewport);
		if (this.ui.worldBarUnderTopHud(bar.gold.getRenderBounds())) {
			bar.frame.setVisible(false);
			return bar.health;
		}
		// The frame texture serves as both of the bounds the marker is given, since it encloses
		// the health and mana bars.
		markArenaLock(widget, bar.gold, bar.gold, bar.frame);
		return bar.health;
	}

	/**
	 * A widget the view doesn't accept as a unit gets a hidden bar.
	 */
	public void positionManaBar(final SimpleStatusBarFrame bar, final RenderUnit widget, final float alpha) {
		if (!this.ui.unitView.unit(widget)) {
			bar.setVisible(false);
			return;
		}
		// Older hero bars use a pure blue fill.
		positionStatusBar(bar, widget, alpha, this.ui.unitView.manaRatio(), 0, olderHeroBar(widget) ? 0 : 0.68f, 1,
			16f);
	}

	/**
	 * Returns the health bar used. Composed heroes go to the hero bar pool, and everything else
	 * takes one or two plain bars from the health bar pool.
	 */
	public SimpleStatusBarFrame positionUnitBars(final RenderUnit widget) {
		final UnitFrameView view = this.ui.unitView;
		if (view.unit(widget) && composedHero(view)) {
			return positionHeroBar(widget);
		}
		final SimpleStatusBarFrame healthBar = getHpBar();
		positionHealthBar(healthBar, widget, 1f);
		// Without mana, the mana bar aliases the health bar, so the top HUD check and the marker
		// use the health bar alone.
		SimpleStatusBarFrame manaBar = healthBar;
		if (view.unit(widget) && view.hasMana()) {
			manaBar = getHpBar();
			positionManaBar(manaBar, widget, 1f);
		}
		if (hideUnderTopHud(healthBar, manaBar)) {
			return healthBar;
		}
		markArenaLock(widget, healthBar, manaBar, healthBar);
		return healthBar;
	}

	/**
	 * A later call for the same frame replaces its keys; a null frame is ignored.
	 */
	public void setFrameTooltip(final UIFrame frame, final String name) {
		// Keys are decorated when shown; the body uses the key with an
		// _UBER suffix.
		if (frame != null) {
			this.frameTooltips.put(frame, new String[] { name, name + "_UBER" });
		}
	}

	public void setPointer(final float x) {
		this.pointerX = x;
	}

	/**
	 * With allRenderWidget false, only composed hero bars and the arena-locked unit are drawn.
	 */
	public void showStatusBars(final boolean allRenderWidget) {
		final UnitFrameView view = this.ui.unitView;
		final int width = Gdx.graphics.getWidth();
		final int height = Gdx.graphics.getHeight();
		for (final RenderUnit unit : this.ui.war3MapViewer.units) {
			if (view.unit(unit)) {
				final boolean composed = composedHero(view);
				if (!allRenderWidget && !composed && (unit != this.ui.arenaLockedUnit())) {
					continue;
				}
				// Skip the hovered unit when its bars are shown elsewhere, and
				// units in the drag selection preview.
				if (((unit == this.ui.mouseOverUnit) && (this.ui.mouseOverBarsShown || !composed))
						|| this.ui.dragSelectPreviewUnits.contains(unit)) {
					continue;
				}
				// Dead, invulnerable and unselectable units show no bars.
				if (view.isDead() || view.isInvulnerable() || !view.isSelectableByLocal()) {
					continue;
				}
				// The unit's origin, not its top, is projected for culling, using the window size
				// from Gdx.graphics; units whose origin falls outside the window get no bars.
				MeleeUI.clickLocationTemp.set(unit.getX(), unit.getY(), unit.getZ());
				this.ui.war3MapViewer.worldScene.camera.worldToScreen(MeleeUI.screenCoordsVector,
						MeleeUI.clickLocationTemp);
				if ((MeleeUI.screenCoordsVector.x < 0) || (MeleeUI.screenCoordsVector.x > width)
						|| (MeleeUI.screenCoordsVector.y < 0) || (MeleeUI.screenCoordsVector.y > height)) {
					continue;
				}
				positionUnitBars(unit);
			}
		}
	}

	/**
	 * No costs; the hovered frame still anchors simple tips.
	 */
	private void showTooltip(final String tip, final String infoTip, final String uberTip,
			final UIFrame hovered) {
		showTooltip(tip, infoTip, uberTip, 0, 0, 0, 0, hovered);
	}

	/**
	 * With no hovered frame, the tip shows only when enhanced tooltips are on, because canShow
	 * otherwise needs a renderable anchor.
	 */
	private void showTooltip(final String tip, final String infoTip, final String uberTip) {
		showTooltip(tip, infoTip, uberTip, 0, 0, 0, 0, null);
	}

	/**
	 * Default tooltip width; showTooltip uses the same figure as the minimum width for enhanced
	 * tips.
	 */
	private static final float TOOLTIP_WIDTH = 0.2204f;
	private static final float TEXT_WRAP_WIDTH = 0.21f;
	/**
	 * Offsets of the default bottom-right anchor from the root's corner.
	 */
	private static final float TOOLTIP_RIGHT = 0.0005f;
	private static final float TOOLTIP_BOTTOM = 0.1626f;
	/**
	 * Left inset of the title, also counted on both sides of the measured width.
	 */
	private static final float TOOLTIP_INSET = 0.0058f;

	/** Frame paddings and the resource-icon row. */
	private static final float TEXT_TOP = 0.0059f;
	/**
	 * Bottom padding added to the tooltip height, together with TEXT_TOP.
	 */
	private static final float TEXT_BOTTOM = 0.0027f;
	private static final float COSTS_ROW = 0.0131f;
	private static final float COSTS_BELOW_NAME = 0.0076f;
	private static final float GAP_BELOW_NAME = 0.005f;
	private static final float GAP_BELOW_INFO = 0.0037f;
	private static final float GAP_BELOW_COSTS = 0.0181f;
	/**
	 * Horizontal spacing between one cost label and the next entry.
	 */
	private static final float COST_SPACING = 0.007f;

	/**
	 * Parent frame of the in-world status bars, drawn clipped to the world
	 * area when one is given.
	 */
	private final class WorldBarLayer extends SimpleFrame {
		/**
		 * The clip is in UI coordinates and filled by worldBarClip; scissor is its window-pixel
		 * box. sceneScissor holds the GL scissor box saved before drawing.
		 */
		private final Rectangle clip = new Rectangle();
		private final Rectangle scissor = new Rectangle();
		private final IntBuffer sceneScissor = BufferUtils.newIntBuffer(16);

		public WorldBarLayer(final GameUI rootFrame) {
			super("SmashWorldBars", rootFrame);
		}

		@Override
		public void internalRender(final SpriteBatch batch, final BitmapFont defaultFont, final GlyphLayout layout) {
			// Without a world clip, the bars render unclipped.
			if (!MeleeUITooltips.this.ui.worldBarClip(this.clip)) {
				super.internalRender(batch, defaultFont, layout);
				return;
			}

			// Save the scene's scissor box, to be restored afterwards.
			batch.flush();
			Gdx.gl.glGetIntegerv(GL20.GL_SCISSOR_BOX, this.sceneScissor);
			final Viewport world = MeleeUITooltips.this.ui.uiViewport;
			// Converts the clip rectangle into window pixels through the UI viewport's camera and
			// the batch transform.
			ScissorStack.calculateScissors(world.getCamera(), world.getScreenX(), world.getScreenY(),
				world.getScreenWidth(), world.getScreenHeight(), batch.getTransformMatrix(), this.clip,
				this.scissor);
			// Whole pixels and non-negative sizes, as ScissorStack uses.
			this.scissor.x = Math.round(this.scissor.x);
			this.scissor.y = Math.round(this.scissor.y);
			this.scissor.width = Math.round(this.scissor.width);
			this.scissor.height = Math.round(this.scissor.height);
			float scissorWidth = this.scissor.width;
			float scissorHeight = this.scissor.height;
			// Negative sizes are flipped and the origin moved back. For example, x 500 with width
			// −100 becomes x 400 with width 100.
			if (scissorWidth < 0) {
				scissorWidth = -scissorWidth;
				this.scissor.width = scissorWidth;
				this.scissor.x = this.scissor.x - scissorWidth;
			}
			if (scissorHeight < 0) {
				scissorHeight = -scissorHeight;
				this.scissor.height = scissorHeight;
				this.scissor.y = this.scissor.y - scissorHeight;
			}
			final Rectangle enclosing = ScissorStack.peekScissors();
			if (enclosing == null) {
				// With no enclosing scissor, an empty box restores the scene's box and draws
				// nothing.
				if ((scissorWidth < 1) || (scissorHeight < 1)) {
					Gdx.gl.glScissor(this.sceneScissor.get(0), this.sceneScissor.get(1), this.sceneScissor.get(2),
						this.sceneScissor.get(3));
					return;
				}
				Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
			}
			else {
				// Intersect with the enclosing scissor; nothing is drawn when
				// they don't overlap.
				final float intersectionX = Math.max(enclosing.x, this.scissor.x);
				final float intersectionWidth = Math.min(enclosing.x + enclosing.width,
					this.scissor.x + this.scissor.width) - intersectionX;
				if (intersectionWidth < 1) {
					Gdx.gl.glScissor(this.sceneScissor.get(0), this.sceneScissor.get(1), this.sceneScissor.get(2),
						this.sceneScissor.get(3));
					return;
				}
				final float intersectionY = Math.max(enclosing.y, this.scissor.y);
				final float intersectionHeight = Math.min(enclosing.y + enclosing.height,
					this.scissor.y + this.scissor.height) - intersectionY;
				if (intersectionHeight < 1) {
					Gdx.gl.glScissor(this.sceneScissor.get(0), this.sceneScissor.get(1), this.sceneScissor.get(2),
						this.sceneScissor.get(3));
					return;
				}
				this.scissor.x = intersectionX;
				this.scissor.y = intersectionY;
				this.scissor.width = intersectionWidth;
				this.scissor.height = Math.max(1, intersectionHeight);
			}
			// Pushed so that nested scissor users see this box as the enclosing one.
			ScissorStack.pushScissors(this.scissor);

			super.internalRender(batch, defaultFont, layout);
			// Flush while the clip is still applied.
			batch.flush();
			ScissorStack.popScissors();
			// Restore the scene's scissor box.
			Gdx.gl.glScissor(this.sceneScissor.get(0), this.sceneScissor.get(1), this.sceneScissor.get(2),
				this.sceneScissor.get(3));
		}
	}

	/** A pooled hero bar: frame, level box, health and mana bars and level text. */
	private final class HeroBar {
		final SimpleFrame frame;
		final TextureFrame back;
		final TextureFrame gold;
		final SimpleStatusBarFrame health;
		final SimpleStatusBarFrame mana;
		final SingleStringFrame text;

		public HeroBar(final int index) {
			final GameUI root = MeleeUITooltips.this.ui.rootFrame;
			// Each pooled hero bar gets numbered frame names and hangs off the world bar layer.
			this.frame = new SimpleFrame("SmashHeroBar" + index, worldBarLayer());

			// gold is the outer frame texture, sized around the bars in positionHeroBar, and back
			// is the level box.
			this.gold = new TextureFrame("SmashHeroBarFrame" + index, this.frame, true, null);
			this.gold.setTexture("HeroFrameBackground", root);

			this.back = new TextureFrame("SmashHeroBarLevelBack" + index, this.frame, true, null);
			this.back.setTexture("HeroFrameLevelBackground", root);

			// The health and mana bars are children of the hero frame rather than of the health
			// bar pool, so getHpBar's pool is not used for heroes.
			this.health = new SimpleStatusBarFrame("SmashHeroHp" + index, this.frame, true, true, 3f);
			this.mana = new SimpleStatusBarFrame("SmashHeroMana" + index, this.frame, true, true, 3f);

			// The level font is shared by all hero bars.
			if (MeleeUITooltips.this.levelFont == null) {
				// Generated once, on the first hero bar, and reused by every later one.
				MeleeUITooltips.this.levelFont = root.generateFont(0.011f);
			}

			this.text = new SingleStringFrame("SmashHeroLevelText" + index, this.frame, Color.WHITE,
				TextJustify.CENTER, TextJustify.MIDDLE, MeleeUITooltips.this.levelFont);
			// The level text fills the level box.
			this.text.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.back, FramePoint.TOPLEFT, 0, 0));
			this.text.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, this.back, FramePoint.BOTTOMRIGHT, 0, 0));

			this.frame.add(this.gold);
			this.frame.add(this.back);
			this.frame.add(this.health);
			this.frame.add(this.mana);
			this.frame.add(this.text);
			worldBarLayer().add(this.frame);
		}
	}
}
