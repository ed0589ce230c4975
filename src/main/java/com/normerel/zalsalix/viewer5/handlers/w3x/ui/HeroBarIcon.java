package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.frames.SingleStringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.MultiSelectionIconListener;

import java.util.Locale;

/**
 * A hero bar icon, with an overlay showing unspent skill points and an optional
 * glow.
 */
final class HeroBarIcon extends MultiSelectionIcon {
	private TextureFrame pointsOverlay;
	private SingleStringFrame pointsText;
	private SpriteFrame pointsGlow;
	private CUnit tipHero;
	private int tipLevel;
	/**
	 * -1 makes the first setSkillPoints call with any other count apply visibility and text.
	 */
	private int shownPoints = -1;

	public HeroBarIcon(final String name, final UIFrame parent, final MultiSelectionIconListener listener,
			final int index) {
		super(name, parent, listener, index);
	}

	public SpriteFrame getPointsGlow() {
		return this.pointsGlow;
	}

	public UIFrame getPointsOverlay() {
		return this.pointsOverlay;
	}

	@Override
	public void innerPositionBounds(final GameUI rootFrame, final Viewport viewport) {
		super.innerPositionBounds(rootFrame, viewport);
		// pointsText is set together with pointsOverlay in setSkillPointFrames, so one check
		// covers both.
		if (this.pointsOverlay != null) {
			this.pointsOverlay.positionBounds(rootFrame, viewport);
			this.pointsText.positionBounds(rootFrame, viewport);
		}
		if (this.pointsGlow != null) {
			this.pointsGlow.positionBounds(rootFrame, viewport);
		}
	}

	@Override
	public void internalRender(final SpriteBatch batch, final BitmapFont font, final GlyphLayout layout) {
		super.internalRender(batch, font, layout);
		if (this.pointsOverlay != null) {
			this.pointsOverlay.render(batch, font, layout);
			this.pointsText.render(batch, font, layout);
		}
	}

	/**
	 * Shows the count through the skill point overlay, never with the glow.
	 */
	public void setCount(final int count) {
		setSkillPoints(count, false);
	}

	public void setHero(final int index, final CUnit hero, final FrameTemplateEnvironment environment) {
		// Refresh the tooltips only when the hero or its level changed.
		final CAbilityHero heroAbility = hero.getHeroData();
		final int level = heroAbility.getHeroLevel();
		if (hero == this.tipHero && level == this.tipLevel)
		{
			return;
		}
		this.tipHero = hero;
		this.tipLevel = level;
		final String heroNameString = heroAbility.getProperName();
		// The first three icons show their F1..F3 hotkey.
		final String tipWithHotKey = index < 3 ? (heroNameString + " (|cfffed312F" + (index + 1) + "|r)") : heroNameString;
		setToolTip(tipWithHotKey);
		// The level string uses %u, which String.format does not know.
		setInfoTip(String.format(Locale.ROOT, environment.getDecoratedString("INFOPANEL_LEVEL").replace("%u", "%d"),
			level));
		setUberTip("");
	}

	public void setSkillPointFrames(final TextureFrame pointsOverlay, final SingleStringFrame pointsText,
			final SpriteFrame pointsGlow) {
		this.pointsOverlay = pointsOverlay;
		this.pointsText = pointsText;
		this.pointsGlow = pointsGlow;
	}

	/**
	 * @param count  the unspent skill points to show; none are shown when zero or less.
	 * @param urgent whether the glow should be lit while points are shown and the
	 *               icon is visible.
	 */
	public void setSkillPoints(final int count, final boolean urgent) {
		final boolean showPoints = count > 0;
		// setSkillPointFrames must have run first; the overlay and text are used unchecked, only
		// the glow may be null.
		if (count != this.shownPoints) {
			this.shownPoints = count;
			this.pointsOverlay.setVisible(showPoints);
			this.pointsText.setVisible(showPoints);
			if (showPoints) {
				this.pointsText.setText(Integer.toString(count));
			}
		}

		// Checked on every call, because urgency and icon visibility change without the count
		// changing.
		final boolean showGlow = showPoints && urgent && isVisible();
		if (this.pointsGlow != null && this.pointsGlow.isVisible() != showGlow) {
			this.pointsGlow.setVisible(showGlow);
		}

	}

	/**
	 * The glow is hidden together with the icon.
	 */
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// Showing the icon again does not relight the glow; the next setSkillPoints call does.
		if (!visible && this.pointsGlow != null && this.pointsGlow.isVisible()) {
			this.pointsGlow.setVisible(false);
		}
	}
}
