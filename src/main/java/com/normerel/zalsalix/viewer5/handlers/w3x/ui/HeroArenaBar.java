/*
 * Lays out and draws two rows of hero slots, allies to the left of a central gap and enemies to
 * the right, and maps cursor positions back onto those slots. Every public method first calls
 * measure, which rebuilds the layout fields from the roster counts, the HUD frame bounds, the top
 * bar's bottom and the display density; the drawing and hit-test helpers then read only those
 * fields. render scales the font to the icon size, draws the ally wing, then the enemy wing, then
 * an optional tooltip, and restores font and batch state in a finally block. Scratch objects and
 * string caches are shared across all calls rather than allocated per frame.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Draws the ally and enemy hero wings on either side of the clock, with life bars,
 * levels, skill points and revival timers, and hit-tests them against the cursor.
 *
 * All input arrives through {@link HeroArenaRoster}.
 */
final class HeroArenaBar implements Disposable {
	/**
	 * Layout sizes are viewport fractions; wide and high convert them into UI units along the
	 * horizontal and vertical axes.
	 */
	private static final float PAD = 0.003F;
	private static final float GAP = 0.003F;
	private static final float BELOW_TOP_BAR = 0.014F;
	private static final float ICON = 0.036F;
	private static final float LIFE_HEIGHT = 0.004F;
	private static final float MIN_ICON = 0.022F;
	private static final float MIN_ICON_MM = 7F;
	private static final float BELOW_BAR_FRAME = 0.003F;
	private static final float CLOCK_HALF = 0.036F;

	private static final Color PANEL = new Color(0.04F, 0.07F, 0.04F, 0.62F);
	/**
	 * Used for the tooltip outline, the skill-point badge and the pulsing revival timer.
	 */
	private static final Color GOLD = new Color(1F, 0.83F, 0.07F, 1F);
	/**
	 * Tints enemy icons that are alive but not currently visible.
	 */
	private static final Color DIM = new Color(0.62F, 0.62F, 0.66F, 1F);
	/**
	 * Margin subtracted from the space beside the clock before slots are sized.
	 */
	private static final float EDGE = 0.010F;

	/** Offset of enemy slot indices from ally slot indices. */
	static final int SIDE_STRIDE = 12;

	/** Time strings are cached for 0:00 up to 59:59; longer times are clamped. */
	private static final int TIME_CACHE = 60 * 60;
	/**
	 * Levels and skill points above 50 are shown as 50; the arrays hold 51 entries so index 50 is
	 * valid.
	 */
	private static final int LEVEL_CACHE = 50;
	private static final int POINTS_CACHE = 50;

	private final Viewport uiViewport;
	private final BitmapFont font;
	private final Texts texts;
	private final BooleanSupplier packageInterface;
	private final DoubleSupplier topBarBottom;
	private final Texture white;
	private final Texture unseen;

	/**
	 * Scratch objects are reused by every draw and hit test, so each call overwrites what the
	 * previous one left in them.
	 */
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final Vector2 temp = new Vector2();
	/**
	 * Filled by HudScreen.bounds; indices 0 and 1 are averaged for the centre and subtracted for
	 * the frame width, and index 4 gives the fixed top.
	 */
	private final float[] screen = new float[5];
	private final Color color = new Color();

	private final String[] timeTexts = new String[TIME_CACHE];
	/** Time strings for approximate revivals, prefixed with "~". */
	private final String[] approximateTexts = new String[TIME_CACHE];
	private final String[] pointTexts = new String[LEVEL_CACHE + 1];
	private final String[] levelTexts = new String[LEVEL_CACHE + 1];

	/**
	 * Layout state written by measure and read by every helper; it matches the roster passed to
	 * the most recent public call.
	 */
	private float icon;
	private float wingHeight;
	private float centerX;
	private float topY;
	private float allyLeft;
	private float enemyLeft;
	private int allyCount;
	private int enemyCount;

	public HeroArenaBar(final Viewport uiViewport, final BooleanSupplier packageInterface,
			final DoubleSupplier topBarBottom, final BitmapFont font, final Texts texts, ArenaSkin skin) {
		this.topBarBottom = topBarBottom;
		this.unseen = skin.unseen;
		this.uiViewport = uiViewport;
		this.packageInterface = packageInterface;
		this.font = font;
		this.texts = texts;
		// A 1x1 white texture tinted through the batch colour draws every filled rectangle and
		// outline strip; the texture is released in dispose.
		final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		this.white = new Texture(pixmap);
		pixmap.dispose();
	}

	/**
	 * The font draws downward from y, so adding half of height plus text height centres it; a
	 * 40-tall box with 10-tall text gives a top at y+25 and a midpoint at y+20.
	 */
	private void drawCentered(final SpriteBatch batch, final String text, final Color tint, final float x,
			final float y, final float width, final float height) {
		this.glyphLayout.setText(this.font, text);
		drawShadowed(batch, text, x + ((width - this.glyphLayout.width) / 2F),
				y + ((height + this.glyphLayout.height) / 2F), tint);
	}

	/**
	 * Leaves the font colour set to tint; render resets it afterwards.
	 */
	private void drawShadowed(final SpriteBatch batch, final String text, final float x, final float y,
			final Color tint) {
		// Four black copies offset diagonally form an outline behind the tinted text.
		this.font.setColor(Color.BLACK);
		this.font.draw(batch, text, x + 1F, y - 1F);
		this.font.draw(batch, text, x - 1F, y - 1F);
		this.font.draw(batch, text, x + 1F, y + 1F);
		this.font.draw(batch, text, x - 1F, y + 1F);
		this.font.setColor(tint);
		this.font.draw(batch, text, x, y);
	}

	private void fill(final SpriteBatch batch, final Color tint, final float x, final float y, final float width,
			final float height) {
		// The batch colour is reset to white afterwards so later textures draw untinted.
		batch.setColor(tint);
		batch.draw(this.white, x, y, width, height);
		batch.setColor(Color.WHITE);
	}

	private float high(final float fraction) {
		return GameUI.convertY(this.uiViewport, fraction);
	}

	/**
	 * Clamps before caching, so 73 shows as "50" and negatives as "0"; each string is built once
	 * and reused.
	 */
	private String levelText(final int level) {
		final int clamped = Math.max(0, Math.min(LEVEL_CACHE, level));
		if (this.levelTexts[clamped] == null) {
			this.levelTexts[clamped] = Integer.toString(clamped);
		}
		return this.levelTexts[clamped];
	}

	/**
	 * Order matters: the counts feed the icon size, the icon feeds wingHeight, and wingWidth for
	 * allyLeft needs both.
	 */
	private void measure(final HeroArenaRoster roster) {
		HudScreen.bounds(this.uiViewport, this.packageInterface.getAsBoolean(), this.screen);
		this.allyCount = roster.allyCount();
		this.enemyCount = roster.enemyCount();
		this.centerX = wide((this.screen[0] + this.screen[1]) / 2F);
		this.topY = topEdge(high(this.screen[4]) - high(BELOW_TOP_BAR), (float) this.topBarBottom.getAsDouble(),
				high(BELOW_BAR_FRAME));
		// The icons shrink so the fuller wing fits beside the clock, but never below MIN_ICON.
		final float room = wide((this.screen[1] - this.screen[0]) / 2F - CLOCK_HALF - EDGE);
		// At least one slot is assumed so an empty roster does not divide by zero.
		final float slots = Math.max(1, Math.max(this.allyCount, this.enemyCount));
		// With few heroes the ICON cap applies; with many, each slot gets room divided by the
		// fuller wing's count less a pad, floored at MIN_ICON.
		final float baseline = Math.max(Math.min(wide(ICON), room / slots - wide(PAD)), wide(MIN_ICON));
		// On dense displays they may grow toward a physical size of MIN_ICON_MM millimetres,
		// up to a fixed ceiling.
		final float pixelScale = this.uiViewport.getWorldHeight() / Math.max(1, this.uiViewport.getScreenHeight());
		// PPI times world units per pixel turns a physical length into UI units; the result can
		// only raise the icon above baseline, and only up to the ceiling.
		final float physical = Gdx.graphics.getPpiY() * 0.27559057F * pixelScale;
		final float ceiling = wide(0.045F);
		this.icon = Math.max(baseline, Math.min(physical, ceiling));
		final float lifeHeight = high(LIFE_HEIGHT);
		// Stacked from the bottom: a pad, the life bar, a pad, the icon, and a top pad, so slotY
		// plus icon lands at topY minus one pad.
		this.wingHeight = high(PAD) * 2F + (this.icon + lifeHeight) + high(PAD);
		final float half = wide(CLOCK_HALF);
		// The ally wing ends where the clock gap starts and the enemy wing begins where it ends,
		// so the two mirror around centerX.
		this.allyLeft = this.centerX - half - wingWidth(this.allyCount);
		this.enemyLeft = this.centerX + half;
	}

	/**
	 * Draws four strips of thickness line inside the rectangle rather than an unfilled shape.
	 */
	private void outline(final SpriteBatch batch, final Color tint, final float x, final float y, final float width,
			final float height, final float line) {
		batch.setColor(tint);
		batch.draw(this.white, x, y, width, line);
		batch.draw(this.white, x, y + height - line, width, line);
		batch.draw(this.white, x, y, line, height);
		batch.draw(this.white, x + width - line, y, line, height);
		batch.setColor(Color.WHITE);
	}

	private String pointsText(final int points) {
		final int clamped = Math.max(0, Math.min(POINTS_CACHE, points));
		if (this.pointTexts[clamped] == null) {
			this.pointTexts[clamped] = "+" + clamped;
		}
		return this.pointTexts[clamped];
	}

	private void renderLife(final SpriteBatch batch, final HeroArenaRoster.Slot slot, final float x, final float y,
			final float size) {
		// A dark backing spans the full width so the lost fraction stays visible.
		final float height = high(LIFE_HEIGHT);
		this.color.set(0F, 0F, 0F, 0.7F);
		fill(batch, this.color, x, y, size, height);
		final float fraction = slot.life;
		// Above 0.5 the bar is green, from above 0.25 up to 0.5 yellow (red 0.95, green 0.85), and
		// 0.25 or below red; 0.4 therefore draws yellow.
		this.color.set(fraction > 0.5F ? 0.2F : 0.95F, fraction > 0.25F ? 0.85F : 0.2F, 0.15F, 1F);
		fill(batch, this.color, x, y, size * fraction, height);
	}

	private void renderRevival(final SpriteBatch batch, final HeroArenaRoster.Slot slot, final float x, final float y,
			final float size, final long nowMillis) {
		// -1 means the hero will not revive.
		if (slot.reviveSeconds == -1) {
			drawCentered(batch, "x", Color.LIGHT_GRAY, x, y, size, size);
			return;
		}
		final Color tint;
		// Under five seconds, Color.mul scales all four channels including alpha by 0.65 to 1.0,
		// following the absolute sine of time over 160 ms, so the gold pulses about every half
		// second.
		if (slot.reviveSeconds < 5) {
			this.color.set(GOLD);
			this.color.mul((float) Math.abs(Math.sin(nowMillis / 160D)) * 0.35F + 0.65F);
			tint = this.color;
		} else {
			tint = Color.WHITE;
		}
		drawCentered(batch, timeText(slot.reviveSeconds, slot.approximate), tint, x, y, size, size);
	}

	private void renderSlot(final SpriteBatch batch, final HeroArenaRoster.Slot slot, final Icons icons, final float x,
			final float y, final long nowMillis) {
		final float size = this.icon;
		// Icons are only looked up for known heroes with a unit; a null result falls through to
		// the grey square.
		final Texture icon = slot.known && slot.unit != null ? icons.icon(slot.unit, slot.dead) : null;
		if (icon != null) {
			batch.setColor(slot.enemy && !slot.visibleNow && !slot.dead ? DIM : Color.WHITE);
			batch.draw(icon, x, y, size, size);
		} else if (!slot.known && this.unseen != null) {
			batch.setColor(Color.WHITE);
			batch.draw(this.unseen, x, y, size, size);
		} else {
			this.color.set(0.12F, 0.12F, 0.14F, 0.9F);
			fill(batch, this.color, x, y, size, size);
			if (!slot.known) {
				drawCentered(batch, "?", Color.LIGHT_GRAY, x, y, size, size);
			}
		}
		// Dead heroes get a darkening overlay plus a timer or "x"; live enemies out of sight get
		// only the overlay.
		if (slot.dead) {
			this.color.set(0F, 0F, 0F, 0.35F);
			fill(batch, this.color, x, y, size, size);
			renderRevival(batch, slot, x, y, size, nowMillis);
		} else if (slot.known && slot.enemy && !slot.visibleNow) {
			this.color.set(0F, 0F, 0F, 0.35F);
			fill(batch, this.color, x, y, size, size);
		}
		// Life, level and skill points are drawn only for known, living heroes that are allies or
		// currently visible enemies.
		if (!slot.known || slot.dead || slot.enemy && !slot.visibleNow) {
			return;
		}
		renderLife(batch, slot, x, y - high(LIFE_HEIGHT) - high(PAD / 3F), size);
		if (slot.level > 0) {
			drawShadowed(batch, levelText(slot.level), x + size * 0.08F, y + size * 0.34F, Color.WHITE);
		}
		// Skill points appear only on the player's own heroes.
		if (slot.mine && slot.skillPoints > 0) {
			drawShadowed(batch, pointsText(slot.skillPoints), x + size * 0.52F, y + size * 0.34F, GOLD);
		}
	}

	private void renderTip(final SpriteBatch batch, final HeroArenaRoster roster, final int selected,
			final long nowMillis) {
		// Decodes the combined index, so 14 means enemy slot 2; an index beyond the current count
		// draws nothing.
		final boolean enemy = selected >= SIDE_STRIDE;
		final int index = selected % SIDE_STRIDE;
		if (index >= (enemy ? this.enemyCount : this.allyCount)) {
			return;
		}
		final HeroArenaRoster.Slot slot = enemy ? roster.enemy(index) : roster.ally(index);
		final String hero = slot.known && slot.heroName != null ? slot.heroName : this.texts.unknownHero();
		final String who = slot.known && slot.playerName != null
				? hero + " - " + slot.playerName + ", " + this.texts.levelOf(slot.level)
				: hero;
		// The second line exists only for dead heroes: a fixed text when revival is -1, otherwise
		// the formatted countdown.
		final String dead = !slot.dead ? null
				: slot.reviveSeconds == -1 ? this.texts.dead()
						: this.texts.backIn(timeText(slot.reviveSeconds, slot.approximate));
		this.glyphLayout.setText(this.font, who == null ? "" : who);
		float textWidth = this.glyphLayout.width;
		float textHeight = this.glyphLayout.height;
		if (dead != null) {
			this.glyphLayout.setText(this.font, dead);
			textWidth = Math.max(textWidth, this.glyphLayout.width);
			// The gap between the two lines is a quarter of the icon size.
			textHeight += this.icon * 0.25F + this.glyphLayout.height;
		}
		final float pad = this.icon * 0.2F;
		final float boxWidth = textWidth + pad * 2F;
		final float boxHeight = textHeight + pad * 2F;
		// Centred under the slot, then clamped to the horizontal extent of the HUD frame.
		final float anchored = slotX(enemy, index) + this.icon / 2F - boxWidth / 2F;
		final float betweenWings = this.centerX + wide(this.screen[1] - this.screen[0]) / 2F - boxWidth;
		final float spread = this.centerX - wide(this.screen[1] - this.screen[0]) / 2F;
		final float fitted = Math.max(spread, Math.min(anchored, betweenWings));
		// The box hangs below the wing, separated by one life-bar height.
		final float boxY = this.topY - this.wingHeight - boxHeight - high(LIFE_HEIGHT);
		this.color.set(0.02F, 0.03F, 0.02F, 0.92F);
		fill(batch, this.color, fitted, boxY, boxWidth, boxHeight);
		outline(batch, GOLD, fitted, boxY, boxWidth, boxHeight, 1F);
		final float textTop = boxY + boxHeight - pad;
		this.font.setColor(Color.WHITE);
		this.font.draw(batch, who == null ? "" : who, fitted + pad, textTop);
		if (dead != null) {
			// glyphLayout last held the second line, so the first line is measured again to place
			// the second beneath it.
			this.glyphLayout.setText(this.font, who == null ? "" : who);
			this.font.setColor(GOLD);
			this.font.draw(batch, dead, fitted + pad, textTop - (this.glyphLayout.height + this.icon * 0.25F));
		}
	}

	private void renderWing(final SpriteBatch batch, final HeroArenaRoster roster, final boolean enemy,
			final Icons icons, final long nowMillis) {
		final int count = enemy ? this.enemyCount : this.allyCount;
		if (count == 0) {
			return;
		}
		// Every slot in a wing shares the same bottom edge.
		final float y = slotY();
		for (int index = 0; index < count; index++) {
			renderSlot(batch, enemy ? roster.enemy(index) : roster.ally(index), icons, slotX(enemy, index), y,
					nowMillis);
		}
	}

	private float slotX(final boolean enemy, final int index) {
		final float left = (enemy ? this.enemyLeft : this.allyLeft) + wide(PAD);
		// Each wing starts with one pad, then repeats icon plus pad, so index 2 sits at the wing's
		// left edge plus three pads and two icons.
		return left + (this.icon + wide(PAD)) * index;
	}

	private float slotY() {
		return this.topY - this.wingHeight + high(PAD) + high(LIFE_HEIGHT) + high(PAD);
	}

	/**
	 * Clamps to 0..3599, so 75 seconds gives "1:15", an approximate 65 gives "~1:05" and 4000
	 * gives "59:59"; separate caches keep the two formats apart.
	 */
	private String timeText(final int seconds, final boolean approximate) {
		final int clamped = Math.max(0, Math.min(TIME_CACHE - 1, seconds));
		final String[] cache = approximate ? this.approximateTexts : this.timeTexts;
		if (cache[clamped] == null) {
			final int minutes = clamped / 60;
			final int rest = clamped % 60;
			cache[clamped] = (approximate ? "~" : "") + minutes + ":" + (rest < 10 ? "0" : "") + rest;
		}
		return cache[clamped];
	}

	/**
	 * The fixed top, lowered to sit a margin below the top bar when the bar's bottom is
	 * known (not NaN).
	 */
	public static float topEdge(final float fixedTop, final float barBottom, final float margin) {
		// With a fixed top of 0.9, a bar bottom of 0.85 and a margin of 0.01, the result is 0.84.
		return Float.isNaN(barBottom) ? fixedTop : Math.min(fixedTop, barBottom - margin);
	}

	private float wide(final float fraction) {
		return GameUI.convertX(this.uiViewport, fraction);
	}

	private float wingWidth(final int count) {
		// A wing of zero slots still has two pads of width, which is why contains checks the
		// counts first.
		return wide(PAD) * 2F + (this.icon + wide(PAD)) * count;
	}

	/** The bottom edge of the bar. */
	public float bottom(final HeroArenaRoster roster) {
		// Measuring first keeps the value in step with the current roster and viewport.
		measure(roster);
		return this.topY - this.wingHeight;
	}

	/** Whether the screen point lies on either wing of the bar. */
	public boolean contains(final HeroArenaRoster roster, final int screenX, final int screenY) {
		// The full wing height counts, including pads and life bar; the gap over the clock does
		// not.
		measure(roster);
		this.temp.set(screenX, screenY);
		this.uiViewport.unproject(this.temp);
		final float bottom = this.topY - this.wingHeight;
		if (this.temp.y < bottom || this.temp.y > this.topY) {
			return false;
		}
		if (this.allyCount > 0 && this.temp.x >= this.allyLeft && this.temp.x <= this.allyLeft + wingWidth(this.allyCount)) {
			return true;
		}
		return this.enemyCount > 0 && this.temp.x >= this.enemyLeft
				&& this.temp.x <= this.enemyLeft + wingWidth(this.enemyCount);
	}

	@Override
	public void dispose() {
		// The skin's unseen texture is not disposed here.
		this.white.dispose();
	}

	/**
	 * Right edge of the enemy wing, including its trailing pad.
	 */
	public float enemyRight(final HeroArenaRoster roster) {
		measure(roster);
		return this.enemyLeft + wingWidth(this.enemyCount);
	}

	/**
	 * @param selected Slot index (allies from 0, enemies from {@link #SIDE_STRIDE}), or -1
	 *        for no tooltip.
	 */
	public void render(final SpriteBatch batch, final HeroArenaRoster roster, final Icons icons, final long nowMillis,
			final int selected) {
		measure(roster);
		// The font is scaled with the icon size for this pass and restored afterwards.
		final float keptX = this.font.getData().scaleX;
		final float keptY = this.font.getData().scaleY;
		// An icon at its full ICON size leaves the font at its own scale; a smaller icon shrinks
		// text in proportion.
		final float zoom = this.icon / wide(ICON);
		this.font.getData().setScale(keptX * zoom, keptY * zoom);
		try {
			renderWing(batch, roster, false, icons, nowMillis);
			renderWing(batch, roster, true, icons, nowMillis);
			// The tooltip is drawn last so it lies over both wings.
			if (selected >= 0) {
				renderTip(batch, roster, selected, nowMillis);
			}
		} finally {
			this.font.getData().setScale(keptX, keptY);
			this.font.setColor(Color.WHITE);
			batch.setColor(Color.WHITE);
		}
	}

	/** The slot index under the cursor, or -1. */
	public int slotAt(final HeroArenaRoster roster, final int screenX, final int screenY) {
		// Allies are checked before enemies and the result is encoded as side times SIDE_STRIDE
		// plus index, so enemy slot 1 returns 13; the pads between icons return -1.
		measure(roster);
		this.temp.set(screenX, screenY);
		this.uiViewport.unproject(this.temp);
		final float y = slotY();
		// The accepted band runs from one life-bar height below the icon up to its top edge.
		if (this.temp.y < y - high(LIFE_HEIGHT) || this.temp.y > y + this.icon) {
			return -1;
		}
		for (int side = 0; side < 2; side++) {
			final int count = side == 0 ? this.allyCount : this.enemyCount;
			for (int index = 0; index < count; index++) {
				final float left = slotX(side == 1, index);
				if (this.temp.x >= left && this.temp.x <= left + this.icon) {
					return side * SIDE_STRIDE + index;
				}
			}
		}
		return -1;
	}

	/** The top edge of the bar. */
	public float top(final HeroArenaRoster roster) {
		// Measuring first keeps the value in step with the current roster and viewport.
		measure(roster);
		return this.topY;
	}

	/** Resolves a hero unit to its icon texture, or null. */
	interface Icons {
		/**
		 * Receives the slot's unit and dead flag; null makes the slot draw a grey square.
		 */
		Texture icon(Object unit, boolean dead);
	}

	/** Localized strings for the tooltip. */
	interface Texts {
		/**
		 * Receives the countdown already formatted by timeText, including any "~" prefix.
		 */
		String backIn(String time);

		String dead();

		/**
		 * Receives the raw level, not the clamped value shown on the icon.
		 */
		String levelOf(int level);

		String unknownHero();
	}
}
