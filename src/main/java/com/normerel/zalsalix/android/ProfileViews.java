/*
 * Builds the small drawn and bitmap-backed pieces that profile screens place onto their panes:
 * rank badges, portrait and icon tiles, progress bars, result marks, section headers, row
 * backgrounds and an animated dot ring. Nearly every builder asks the activity's art cache whether
 * the reforged style is on and whether a named bitmap exists, and falls back to a drawn substitute
 * (gradient, stroke or placeholder) when art is missing. Builders compose one another: badge and
 * iconTile start from framedPicture and then reach its children by index, and rowBack calls gold
 * for highlighted rows. Static helpers format numbers with Locale.ROOT and build the grey filters
 * the tiles reuse.
 */
package com.normerel.zalsalix.android;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CampaignMastery;
import com.normerel.zalsalix.launcher.PlayerIcons;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProfileLogic;
import com.normerel.zalsalix.launcher.SkinArt;

/**
 * The small drawn parts shared by the profile surfaces (bars, the autocast ring, the result marks, the portrait
 * frame), plus the grey/format helpers every surface needs.
 */
abstract class ProfileViews extends LauncherViews {

	public ProfileViews(final LauncherActivity activity) {
		super(activity);
	}

	/**
	 * A desaturating filter scaled to {@code lightness}.
	 */
	public static ColorFilter grey(final float lightness) {
		// Desaturation comes first and the brightness scale is post-concatenated, so each channel
		// becomes the grey luminance times lightness while alpha keeps scale 1; at 0.55 pure white
		// becomes about 140/255 on every channel.
		final ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0f);
		final ColorMatrix bright = new ColorMatrix();
		bright.setScale(lightness, lightness, lightness, 1f);
		matrix.postConcat(bright);
		return new ColorMatrixColorFilter(matrix);
	}

	/**
	 * Whole numbers without decimals; otherwise two decimals with one trailing zero dropped.
	 */
	public static String number(final double value) {
		// Values within 1e-9 of an integer print as that integer, so 3.0000000001 gives "3";
		// Math.round returns a long, so large values keep all their digits.
		if (Math.abs(value - Math.rint(value)) < 1e-9) {
			return Long.toString(Math.round(value));
		}
		// Locale.ROOT keeps '.' as the separator on any device. Only one trailing zero is removed:
		// 2.5 gives "2.50" then "2.5", and 2.999999 misses the integer test, formats to "3.00" and
		// comes back as "3.0".
		final String text = String.format(java.util.Locale.ROOT, "%.2f", value);
		return text.endsWith("0") ? text.substring(0, text.length() - 1) : text;
	}

	/**
	 * A rating always carries both decimals.
	 */
	public static String rating(final double value) {
		// 4 gives "4.00" and 1.236 gives "1.24", always with a '.' separator.
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}

	/**
	 * Progress through rank {@code tier}, between its acquisition point and the next rank's.
	 */
	public static float tierProgress(final double rating, final int tier) {
		// Tier 7 and above count as full, so threshold(tier + 1) is never asked for a tier past 7.
		if (tier >= 7) {
			return 1f;
		}
		final double floor = CampaignMastery.threshold(tier);
		final double ceiling = CampaignMastery.threshold(tier + 1);
		// Linear between the two thresholds and clamped to 0..1: with a floor of 10 and a ceiling
		// of 20, a rating of 15 gives 0.5, 8 gives 0 and 25 gives 1.
		return (float) Math.max(0, Math.min(1, (rating - floor) / (ceiling - floor)));
	}

	/**
	 * The rank badge. {@code dimmed} greys it; an unranked player's badge is greyed too.
	 */
	public final View badge(final int tier, final float sizeDp, final boolean dimmed) {
		// The tier is clamped to 0..7 before picking art, so out-of-range tiers reuse the nearest
		// badge.
		final Bitmap art = this.activity.art.bitmap(SkinArt.badge(Math.max(0, Math.min(tier, 7))));
		// In the reforged style the badge is a bare FIT_CENTER image; only dimmed greys it and
		// sizeDp plays no part.
		if (this.activity.art.reforged()) {
			final ImageView rank = new ImageView(this.activity);
			rank.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rank.setImageBitmap(art);
			if (dimmed) {
				rank.setColorFilter(grey(0.55f));
			}
			return rank;
		}
		// framedPicture puts the picture at child 0 and its frame at child 1, so the grey filter
		// below lands on the picture and not on the frame.
		final FrameLayout framed = framedPicture(art, sizeDp);
		if (tier <= 0 || dimmed) {
			final ImageView rank = (ImageView) framed.getChildAt(0);
			// An unranked badge uses the lighter 0.6 even when dimmed; a dimmed ranked badge uses
			// 0.55.
			rank.setColorFilter(grey(tier <= 0 ? 0.6f : 0.55f));
		}
		// Tiers 3 and 4 get a silver line frame, 5 and up a gold one; it is 5% of the size (at
		// least 2 px), half alpha when dimmed, and is added last so it draws over the portrait
		// frame.
		if (tier >= 3) {
			final boolean top = tier >= 5;
			framed.addView(lineFrame(top, Math.max(2, px(sizeDp * 0.05f)), dimmed ? 0.5f : 1f),
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		return framed;
	}

	/**
	 * A progress bar: track, a progress fill and the frame.
	 */
	public final BarView bar(final float fraction) {
		// A gain of 0 makes drawGain return at once, so this bar has no gain segment.
		return new BarView(this.activity, this.activity.art, fraction, 0f);
	}

	public final Bitmap buttonArt(final String button) {
		// Null when the skin lacks the button's file, so callers must handle a missing picture.
		return this.activity.art.has(SkinArt.buttonFile(button)) ? this.activity.art.bitmap(SkinArt.buttonFile(button)) : null;
	}

	public final TextView chip(final CharSequence text, final float sizeDp, final boolean cool) {
		// cool picks the gold text colour, otherwise text2; the side padding is 0.4 of the text
		// size and the frame corner 0.42.
		final TextView chip = text(text, sizeDp, cool ? this.activity.art.gold() : this.activity.art.text2());
		chip.setGravity(Gravity.CENTER);
		chip.setPadding(px(sizeDp * 0.4f), 0, px(sizeDp * 0.4f), 0);
		// The same dark translucent colour is passed both as fill and as fallback, with the fill
		// inset 0.18 of the text size.
		chip.setBackground(new LauncherKit.FrameDrawable(this.activity.art.bitmap("profile-chip-frame.9.png"), px(sizeDp * 0.42f))
				.filled(0xF00A0A0E).fillInset(px(sizeDp * 0.18f)).fallback(0xF00A0A0E).line(this.activity.art.line()));
		return chip;
	}

	// ── Shared view builders ──
	public final float d(final float tablet, final float phone) {
		// Returns the first value on tablet boards and the second on phones, so callers pass both
		// sizes for one layout.
		return this.activity.board.tablet ? tablet : phone;
	}

	/**
	 * Pins a spacer at {@code content} so the pane's scroll range reaches it.
	 */
	public final void endAt(final FrameLayout pane, final float content) {
		// A 1-by-1 empty view at (0, content); the content frame from scrolled wraps its children,
		// so this spacer stretches its height and with it the scroll range.
		place(pane, new View(this.activity), 0, content, 1f, 1f);
	}

	public final FrameLayout framedPicture(final Bitmap picture, final float sizeDp) {
		final FrameLayout framed = new FrameLayout(this.activity);
		// Reforged frames are heavier, so the picture sits further in.
		final boolean reforged = this.activity.art.reforged();
		// At 100 px a classic tile has a 5 px inset and a 90 px picture; a reforged one has a 7 px
		// inset and an 86 px picture, centred.
		final int inset = px(sizeDp * (reforged ? 0.07f : 0.05f));
		final ImageView img = new ImageView(this.activity);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		// Without art a placeholder stands in.
		if (picture != null) {
			img.setImageBitmap(picture);
		} else {
			img.setImageBitmap(FallbackArt.placeholder(this.activity.art.line()));
		}
		final FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(px(sizeDp) - 2 * inset, px(sizeDp) - 2 * inset);
		imgLp.gravity = Gravity.CENTER;
		// Adding the picture before the frame fixes child 0 as the picture and child 1 as the
		// frame, which badge and iconTile index into, and makes the frame draw on top.
		framed.addView(img, imgLp);
		// Reforged uses its portrait frame; otherwise, or when it is missing, the panel border.
		final Bitmap frame = reforged ? this.activity.art.bitmap("profile-portrait-frame.png") : null;
		final View rule;
		if (frame != null) {
			final ImageView framePicture = new ImageView(this.activity);
			framePicture.setScaleType(ImageView.ScaleType.FIT_XY);
			framePicture.setImageBitmap(frame);
			rule = framePicture;
		} else {
			rule = new View(this.activity);
			rule.setBackground(new LauncherKit.FrameDrawable(this.activity.art.bitmap("panel-border.9.png"), px(sizeDp * 0.1f))
					.fallback(0).line(this.activity.art.line()));
		}
		framed.addView(rule, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return framed;
	}

	public final void gold(final FrameLayout pane, final float x, final float y, final float width, final float height) {
		// A highlight over a row: reforged stretches the gold row art; classic, or reforged
		// without it, uses a faint gold fill with a gold line frame 6% of the shorter side thick
		// (at least 2 px).
		final Bitmap bar = this.activity.art.reforged() ? this.activity.art.bitmap("profile-row-gold.png") : null;
		final View line;
		if (bar != null) {
			line = new ImageView(this.activity);
			((ImageView) line).setScaleType(ImageView.ScaleType.FIT_XY);
			((ImageView) line).setImageBitmap(bar);
		} else {
			line = new android.widget.FrameLayout(this.activity);
			line.setBackgroundColor(0x22E6B94A);
			((android.widget.FrameLayout) line).addView(lineFrame(true, Math.max(2, px(Math.min(height, width) * 0.06f)), 1f),
					new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
							android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
		}
		place(pane, line, x, y, width, height);
	}

	/**
	 * A hint raised by a long press on {@code view}.
	 */
	public final void hint(final View view, final CharSequence text) {
		// Returning true consumes the long press so no click fires on release; the text is turned
		// into a String only when the hint is shown.
		view.setOnLongClickListener((button) -> {
			showHint(button, text.toString());
			return true;
		});
	}

	/**
	 * The art behind an icon, or null when it has none.
	 */
	public final Bitmap iconArt(final PlayerIcons.Icon icon) {
		// ProfileLogic chooses the file from the icon, the style and the cache's has check; a null
		// name means no art.
		final String file = ProfileLogic.iconFile(icon, this.activity.art.reforged(), this.activity.art::has);
		return file != null ? this.activity.art.bitmap(file) : null;
	}

	public final FrameLayout iconTile(final Bitmap icon, final float sizeDp, final boolean locked, final boolean equipped) {
		final FrameLayout square = framedPicture(icon, sizeDp);
		final ImageView picture = (ImageView) square.getChildAt(0);
		// Locked tiles grey only the picture (child 0), at 0.45 lightness, darker than a dimmed
		// badge.
		if (locked) {
			picture.setColorFilter(grey(0.45f));
		}
		// Reforged tints its frame warm when equipped and darker when locked; classic adds a
		// gold line when equipped.
		final View frameChild = square.getChildAt(1);
		if (this.activity.art.reforged()) {
			if (frameChild instanceof ImageView) {
				final float warm = equipped ? 1.25f : 1f;
				// Per-channel scale: equipped gives red 1.25, green 0.95, blue 0.35 for a warm
				// tint, otherwise identity; a locked tile then post-concatenates 0.7, so an
				// equipped locked frame's red becomes 1.25 × 0.7 = 0.875.
				final ColorMatrix recolour = new ColorMatrix(new float[] {
						warm, 0, 0, 0, 0, 0, equipped ? 0.95f : 1f, 0, 0, 0, 0, 0, equipped ? 0.35f : 1f, 0, 0, 0, 0, 0, 1, 0
				});
				if (locked) {
					final ColorMatrix dim = new ColorMatrix();
					dim.setScale(0.7f, 0.7f, 0.7f, 1f);
					recolour.postConcat(dim);
				}
				((ImageView) frameChild).setColorFilter(new android.graphics.ColorMatrixColorFilter(recolour));
			}
		} else if (equipped) {
			final boolean top = true;
			square.addView(lineFrame(top, Math.max(2, px(sizeDp * 0.05f)), locked ? 0.55f : 1f),
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		return square;
	}

	public final TextView label(final FrameLayout pane, final CharSequence text, final float sizeDp, final int colour, final float x,
			final float centreY, final float width, final int alignment) {
		final TextView view = text(text, sizeDp, colour);
		view.setGravity(alignment | Gravity.CENTER_VERTICAL);
		// The label box is 1.5 times the text size, centred on centreY: size 20 at centreY 100
		// spans y 85 to 115, with the requested horizontal alignment and vertical centring.
		place(pane, view, x, centreY - sizeDp * 1.5f / 2f, width, sizeDp * 1.5f);
		return view;
	}

	/**
	 * The level portrait used when no icon art is found.
	 */
	public final View levelIcon(final int level, final float size) {
		final int[] portraits = LEVEL_PORTRAITS;
		// The level is clamped to 1..5, the length of LEVEL_PORTRAITS, so level 0 or less shows
		// the first portrait and any level above 5 the last.
		final int index = Math.max(1, Math.min(level, portraits.length));
		// Reforged reads the portrait id at index − 1; classic uses the rank badge of the same
		// index, so levels map to badges 1 to 5.
		final Bitmap portrait = this.activity.art.reforged() ? this.activity.art.bitmap(SkinArt.portraitFile(portraits[index - 1]))
				: this.activity.art.bitmap(SkinArt.badge(index));
		return framedPicture(portrait, size);
	}

	public final View lineFrame(final boolean gold, final int width, final float alpha) {
		// gold chooses the gold line bitmap, otherwise the silver one; LineFrame draws nothing if
		// that bitmap is missing.
		return new LineFrame(this.activity, this.activity.art
				.bitmap(gold ? "profile-gold-line.png" : "profile-silver-line.png"), width, alpha);
	}

	/**
	 * The tooltip for the tier after {@code leaguesWon}.
	 */
	public final String nextTierTip(final int leaguesWon) {
		// The tip is the next tier's name, then its rating threshold in two decimals, then notes:
		// tier 5 adds one, tiers 6 and 7 another, and tier 7 a third. With leaguesWon 6 the tip
		// has four lines; with 4 it has three.
		final StringBuilder tip = new StringBuilder(tierName(leaguesWon + 1).toString()).append('\n');
		tip.append(getString(R.string.profile_tip_rating, rating(CampaignMastery.threshold(leaguesWon + 1))));
		if (leaguesWon + 1 == 5) {
			tip.append('\n').append(getString(R.string.profile_tip_all_won));
		} else if (leaguesWon + 1 >= 6) {
			tip.append('\n').append(getString(R.string.profile_tip_hard_won));
		}
		if (leaguesWon + 1 == 7) {
			tip.append('\n').append(getString(R.string.profile_tip_hard_average, 120L));
		}
		return tip.toString();
	}

	public final ImageView picture(final String file, final ImageView.ScaleType scale) {
		final ImageView image = image(file, scale);
		// MATCH_PARENT parameters let the picture fill whatever parent it is added to.
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return image;
	}

	public final View playerIcon(final ProfileData profile, final float size) {
		final Bitmap chosen = iconArt(profile.chosenIcon());
		// The chosen icon's art is shown as an unlocked, unequipped tile; without art the level
		// portrait for the profile's icon tier stands in.
		return chosen != null ? iconTile(chosen, size, false, false) : levelIcon(profile.iconTier(), size);
	}

	/**
	 * A result mark: the reforged ready art when present, otherwise a drawn {@link ResultMark}. Anything but a
	 * victory, defeat or quit counts as neutral.
	 */
	public final View resultMark(final String result, final float sizeDp) {
		final boolean victory = "victory".equals(result);
		final boolean defeat = "defeat".equals(result);
		// equals is called on the literals, so a null result counts as neutral; "quit" is neither
		// a win, a defeat nor neutral.
		final boolean neutral = !victory && !defeat && !"quit".equals(result);
		// Victory and neutral use the yes art, defeat and quit the no art.
		final String file = victory || neutral ? "ready-yes.png" : "ready-no.png";
		if (this.activity.art.reforged() && this.activity.art.has(file)) {
			final ImageView mark = new ImageView(this.activity);
			mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mark.setImageBitmap(this.activity.art.bitmap(file));
			// Only victory and defeat keep full colour; quit and neutral marks are greyed at 0.7.
			if (!victory && !defeat) {
				mark.setColorFilter(grey(0.7f));
			}
			return mark;
		}
		// Quit becomes NONE, which the drawn mark renders as a cross; neutral is passed separately
		// and turns into a dash inside ResultMark.
		final int kind = victory ? ResultMark.VICTORY : defeat ? ResultMark.DEFEAT : ResultMark.NONE;
		return new ResultMark(this.activity, kind, neutral);
	}

	public final void ring(final FrameLayout pane, final float x, final float y, final float width, final float height) {
		// The ring covers the given box and takes no clicks, so views under it still receive
		// touches.
		place(pane, new AutocastRing(this.activity), x, y, width, height);
	}

	/**
	 * A row's back art, or a flat colour without it; {@code highlighted} lays the gold row over it.
	 */
	public final void rowBack(final FrameLayout pane, final float x, final float y, final float width, final float height,
			final boolean highlighted) {
		final ImageView back = new ImageView(this.activity);
		back.setScaleType(ImageView.ScaleType.FIT_XY);
		back.setImageBitmap(this.activity.art.bitmap("profile-row-back.png"));
		if (back.getDrawable() == null) {
			back.setBackgroundColor(0x66201E1A);
		}
		// The back goes in before the gold overlay so the highlight draws over it.
		place(pane, back, x, y, width, height);
		if (highlighted) {
			gold(pane, x, y, width, height);
		}
	}

	public final ProfileViews.BarView bar(final float fraction, final float gainTo) {
		return new BarView(this.activity, this.activity.art, fraction, gainTo);
	}

	/**
	 * A vertical scroll pane inset by the page inset; returns its content frame.
	 */
	public final FrameLayout scrolled(final FrameLayout canvas, final float width, final float height) {
		// Same as the four-argument form with no extra top offset.
		return scrolled(canvas, width, height, 0f);
	}

	/**
	 * {@link #scrolled} with the viewport starting {@code top} below the inset.
	 */
	public final FrameLayout scrolled(final FrameLayout canvas, final float width, final float height, final float top) {
		// The pane fills the canvas less the page inset on each side, its top pushed down by top:
		// with inset 10 and top 30 it sits at (10, 40) and measures width − 20 by height − 50.
		final float inset = this.activity.board.pageInset;
		final android.widget.ScrollView pane = new android.widget.ScrollView(this.activity);
		// Overscroll effects are turned off, so the pane stops flat at both ends.
		pane.setOverScrollMode(View.OVER_SCROLL_NEVER);
		final FrameLayout content = new FrameLayout(this.activity);
		// The content is as wide as the pane and as tall as its children, which is why endAt is
		// needed to set the scroll range.
		pane.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		place(canvas, pane, inset, inset + top, width - 2 * inset, height - 2 * inset - top);
		// Callers place rows into this content frame, not into the ScrollView, which holds exactly
		// this one child.
		return content;
	}

	/**
	 * A section header: the strip art (or a drawn strip), an optional reforged ornament and the gold title.
	 */
	public final void sectionHeader(final FrameLayout canvas, final CharSequence title, final float x, final float y, final float width,
			final float height, final float sizeDp) {
		final ImageView strip = new ImageView(this.activity);
		strip.setScaleType(ImageView.ScaleType.FIT_XY);
		final Bitmap art = this.activity.art.bitmap("profile-section-header.png");
		// Without the art a drawn strip stands in.
		if (art != null) {
			strip.setImageBitmap(art);
		} else {
			// The drawn strip is a fading dark band with a gold-to-line rule along its bottom
			// edge.
			strip.setImageDrawable(new HeaderStrip(this.activity.art.line(), this.activity.art.gold()));
		}
		place(canvas, strip, x, y, width, height);
		// Reforged adds an ornament, and the title moves clear of it.
		float labelX = x + height * 0.5f;
		final Bitmap ornament = this.activity.art.reforged() ? this.activity.art.bitmap("header-ornament.png") : null;
		if (ornament != null) {
			final ImageView mark = new ImageView(this.activity);
			mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mark.setImageBitmap(ornament);
			place(canvas, mark, x + height * 0.2f, y + height * 0.2f, height * 2.1f, height * 0.6f);
			labelX = x + height * 2.4f;
		}
		label(canvas, title, sizeDp, this.activity.art.gold(), labelX, y + height / 2f, width - (labelX - x), Gravity.START);
	}

	public final CharSequence tierName(final int leaguesWon) {
		// 0 or below is unranked; 1 to 7 map to TIER_KEYS at index − 1, and anything higher is
		// clamped to the last key.
		final String identity = leaguesWon <= 0 ? "UNRANKED" : TIER_KEYS[Math.min(leaguesWon, TIER_KEYS.length) - 1];
		return glueLabel(identity).toString();
	}

	// A progress bar with an optional gain segment, drawn in the classic or reforged style.
	static final class BarView extends View {
		/**
		 * The line colour used for the drawn outline when no frame art exists.
		 */
		private final int line;

		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

		/**
		 * Any of these may be null; each drawing step either has a drawn fallback or skips.
		 */
		private final Bitmap back, fill, cap, frame;
		private final boolean reforged;

		private final float fraction, gain;

		public BarView(final LauncherActivity activity, final SkinCache.Art art, final float fraction, final float gainTo) {
			super(activity);
			this.back = art.bitmap("profile-bar-back.png");
			this.fill = art.bitmap("profile-bar-fill.png");
			this.cap = art.bitmap("profile-bar-cap.png");
			this.frame = art.bitmap("profile-bar-frame.png");
			this.reforged = art.reforged();
			this.line = art.line();
			// fraction is clamped to 0..1 and gain to what remains, so fraction + gain never
			// exceeds 1: fraction 0.8 with gainTo 0.5 gives gain 0.2, and a negative gainTo gives
			// 0.
			this.fraction = Math.max(0f, Math.min(1f, fraction));
			this.gain = Math.max(0f, Math.min(1f - this.fraction, gainTo));
		}

		private void drawClassic(final Canvas canvas, final float width, final float height) {
			// Classic geometry is in units of height / 41: at 41 px high and 300 wide the inner
			// track runs from (25, 7) to (277, 34).
			final float inset = 7f * height / 41f;
			final RectF inner = new RectF(25f * height / 41f, inset, width - (23f * height / 41f), height - inset);
			this.paint.setColor(0xFF04040A);
			canvas.drawRect(inner, this.paint);
			if (this.fill != null && this.fraction > 0f) {
				canvas.save();
				// The fill art is stretched across the whole track and clipped to the fraction, so
				// it is revealed rather than squeezed.
				canvas.clipRect(inner.left, inner.top, inner.left + inner.width() * this.fraction, inner.bottom);
				canvas.drawBitmap(this.fill, null, inner, this.paint);
				canvas.restore();
			}
			// The blue gradient stands in only when the fill art is missing.
			if (this.fill == null && this.fraction > 0f) {
				this.paint.setShader(new LinearGradient(0, inner.top, 0, inner.bottom, 0xFF4090F0, 0xFF1040A0, Shader.TileMode.CLAMP));
				canvas.drawRect(inner.left, inner.top, inner.left + inner.width() * this.fraction, inner.bottom, this.paint);
				this.paint.setShader(null);
			}
			// The gain is drawn after the fill and before the frame, so the frame's edges lie over
			// it.
			drawGain(canvas, inner.left, inner.top, inner.right, inner.bottom);
			if (this.frame != null) {
				// Source coordinates assume a 256-wide frame bitmap and are scaled to its real
				// width: a 512-wide frame gives scale 2, a source of (16, 22)–(496, 104) and a 60
				// px slice.
				final float scale = this.frame.getWidth() / 256f;
				final Rect source = new Rect(Math.round(8 * scale), Math.round(11 * scale), Math.round(248 * scale), Math.round(52 * scale));
				final int slice = Math.round(30 * scale);
				final float capWide = 30f * height / 41f;
				// Three slices: the two caps are drawn at a fixed width of 30/41 of the height and
				// only the middle stretches, so the ends keep their shape on long bars.
				canvas.drawBitmap(this.frame, new Rect(source.left, source.top, source.left + slice, source.bottom),
						new RectF(0, 0, capWide, height), this.paint);
				canvas.drawBitmap(this.frame, new Rect(source.left + slice, source.top, source.right - slice, source.bottom),
						new RectF(capWide, 0, width - capWide, height), this.paint);
				canvas.drawBitmap(this.frame, new Rect(source.right - slice, source.top, source.right, source.bottom),
						new RectF(width - capWide, 0, width, height), this.paint);
			}
		}

		private void drawGain(final Canvas canvas, final float left, final float top, final float right, final float bottom) {
			if (this.gain <= 0f) {
				return;
			}
			// Across a track from 0 to 200 with fraction 0.5 and gain 0.1, the green segment runs
			// from 100 to 120; it is at least 1 px wide.
			final float track = right - left;
			final float from = left + track * this.fraction;
			final float to = left + track * (this.fraction + this.gain);
			this.paint.setShader(new LinearGradient(0, top, 0, bottom, 0xFFB4F28C, 0xFF2EA83A, Shader.TileMode.CLAMP));
			canvas.drawRect(from, top, Math.max(from + 1f, to), bottom, this.paint);
			this.paint.setShader(null);
		}

		private void drawReforged(final Canvas canvas, final float width, final float height) {
			final RectF whole = new RectF(0, 0, width, height);
			// Track: the back art, or a dark rounded field.
			if (this.back != null) {
				canvas.drawBitmap(this.back, null, whole, this.paint);
			} else {
				this.paint.setColor(0xE0040408);
				canvas.drawRoundRect(whole, height * 0.3f, height * 0.3f, this.paint);
			}
			// Fill width in pixels; 0 skips both fill branches.
			final float filled = width * this.fraction;
			// Fill: the fill art clipped to the fraction, or a gradient without it.
			if (this.fill == null && filled > 0f) {
				this.paint.setShader(new LinearGradient(0, 0, 0, height, 0xFFFFC850, 0xFFC07810, Shader.TileMode.CLAMP));
				// The fallback gradient sits in the middle 76% of the height and is at least 1 px
				// wide.
				canvas.drawRect(0, height * 0.12f, Math.max(1f, filled), height * 0.88f, this.paint);
				this.paint.setShader(null);
			}
			if (this.fill != null && filled > 0f) {
				canvas.save();
				canvas.clipRect(0, 0, Math.max(1f, filled), height);
				canvas.drawBitmap(this.fill, null, whole, this.paint);
				canvas.restore();
				// The cap rides the fill's leading edge, but not at either end.
				if (this.cap != null && this.fraction > 0.02f && this.fraction < 0.99f) {
					final float capWide = Math.max(4f, height * 1.6f);
					canvas.drawBitmap(this.cap, null, new RectF(Math.max(0f, filled - capWide), height * 0.12f, filled, height * 0.88f),
						this.paint);
				}
			}
			// The gain spans the middle 60% of the height across the full width.
			drawGain(canvas, 0, height * 0.2f, width, height * 0.8f);
			// Frame: the frame art, or a stroked outline in the line colour.
			if (this.frame != null) {
				canvas.drawBitmap(this.frame, null, whole, this.paint);
			} else {
				this.paint.setStyle(Paint.Style.STROKE);
				// The stroke is at least 2 px, and the rectangle is inset 4% of the height so the
				// outline stays inside the view.
				this.paint.setStrokeWidth(Math.max(2f, height * 0.08f));
				this.paint.setColor(this.line);
				final RectF rule = new RectF(height * 0.04f, height * 0.04f, width - height * 0.04f, height - height * 0.04f);
				canvas.drawRoundRect(rule, height * 0.3f, height * 0.3f, this.paint);
				// The shared paint is set back to FILL so the next onDraw fills the track instead
				// of stroking it.
				this.paint.setStyle(Paint.Style.FILL);
			}
		}

		@Override
		public void onDraw(final Canvas canvas) {
			final float width = getWidth(), height = getHeight();
			if (this.reforged) {
				// The style is fixed at construction, so a bar made under one style keeps drawing
				// in it.
				drawReforged(canvas, width, height);
			} else {
				drawClassic(canvas, width, height);
			}
		}
	}

	/**
	 * A frame of four strips cut from a line bitmap.
	 */
	static final class LineFrame extends View {
		private final Rect source = new Rect();
		private final RectF target = new RectF();
		private final Bitmap line;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final int thickness;

		public LineFrame(final LauncherActivity activity, final Bitmap line, final int thickness, final float alpha) {
			super(activity);
			this.line = line;
			this.thickness = thickness;
			// Alpha 0..1 maps to 0..255: 0.55 becomes 140.
			this.paint.setAlpha(Math.round(alpha * 255f));
			setClickable(false);
			if (line != null) {
				// The strip is cut assuming a 256-wide bitmap: a 512-wide line gives a source of
				// (40, 24)–(360, 34). With no bitmap the source stays empty and onDraw returns
				// early.
				final float scale = line.getWidth() / 256f;
				this.source.set(Math.round(20 * scale), Math.round(12 * scale), Math.round(180 * scale),
						Math.round(17 * scale));
			}
		}

		@Override
		public void onDraw(final Canvas canvas) {
			if (this.line == null) {
				return;
			}
			final float width = getWidth(), height = getHeight();
			// Top and bottom edges reuse one target rectangle, each strip thickness pixels tall
			// across the full width.
			this.target.set(0, 0, width, this.thickness);
			canvas.drawBitmap(this.line, this.source, this.target, this.paint);
			this.target.set(0, height - this.thickness, width, height);
			canvas.drawBitmap(this.line, this.source, this.target, this.paint);
			// The side strips are laid out as horizontal strips height long; rotating 90° maps (x,
			// y) to (−y, x), putting the strip at x −thickness..0, so translating by thickness
			// first lands it on the left edge.
			this.target.set(0, 0, height, this.thickness);
			canvas.save();
			canvas.translate(this.thickness, 0);
			canvas.rotate(90f);
			canvas.drawBitmap(this.line, this.source, this.target, this.paint);
			canvas.restore();
			canvas.save();
			// Translating by the full width puts the second rotated strip at width −
			// thickness..width, the right edge.
			canvas.translate(width, 0);
			canvas.rotate(90f);
			canvas.drawBitmap(this.line, this.source, this.target, this.paint);
			canvas.restore();
		}
	}

	/**
	 * A ring of shimmering dots chasing round the view's edge. Animates only while attached and while animators
	 * are enabled.
	 */
	static final class AutocastRing extends View {
		/**
		 * Gap between dots as a multiple of the dot size.
		 */
		private static final float SPACING = 6f;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private ValueAnimator animator;
		private float phase;

		public AutocastRing(final LauncherActivity activity) {
			super(activity);
			setClickable(false);
			setFocusable(false);
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// With animators disabled no animator is made, phase stays 0 and the ring is drawn
			// once, still.
			if (ValueAnimator.areAnimatorsEnabled()) {
				this.animator = ValueAnimator.ofFloat(0f, 1f);
				this.animator.setDuration(3600L);
				this.animator.setRepeatCount(ValueAnimator.INFINITE);
				this.animator.setInterpolator(new LinearInterpolator());
				// Each frame stores a phase from 0 to 1 over 3.6 s, linear and repeating, and
				// invalidates so onDraw moves the dots.
				this.animator.addUpdateListener((done) -> {
					this.phase = (Float) done.getAnimatedValue();
					invalidate();
				});
				this.animator.start();
			}
		}

		@Override
		public void onDetachedFromWindow() {
			if (this.animator != null) {
				// Cancelling stops the updates from invalidating a detached view; a later attach
				// builds a fresh animator.
				this.animator.cancel();
				this.animator = null;
			}
			super.onDetachedFromWindow();
		}

		@Override
		public void onDraw(final Canvas canvas) {
			final float width = getWidth(), height = getHeight();
			// The dot size is capped at 2.4 dp and at 2% of the shorter side, with a floor of 1.2
			// px.
			final float dot = Math.max(1.2f, Math.min(2.4f * getResources().getDisplayMetrics().density, Math.min(width, height) * 0.02f));
			final float inset = dot * 2f;
			// The dots travel a rectangle inset by one dot size on each side: top is the length of
			// a horizontal edge, side of a vertical one, each at least 1.
			final float top = Math.max(1f, width - inset), side = Math.max(1f, height - inset);
			final float perimeter = (top + side) * 2f;
			// At 200×100 with dot 2: top 196, side 96, perimeter 584, one dot per 12 px gives 48
			// dots; never fewer than 8.
			final int dots = Math.max(8, (int) (perimeter / (dot * SPACING)));
			for (int i = 0; i < dots; i++) {
				// Dots are spaced evenly and all shifted by phase, wrapping at 1, so one animation
				// cycle carries each dot once around.
				final float distance = (((float) i / dots) + this.phase) % 1f * perimeter;
				final float x, y;
				// The distance is walked clockwise: top edge left to right, right edge down,
				// bottom edge right to left, then left edge up.
				if (distance < top) {
					x = dot + distance;
					y = dot;
				} else if (distance - top < side) {
					x = top + dot;
					y = dot + (distance - top);
				} else if (distance - top - side < top) {
					x = top + dot - (distance - top - side);
					y = side + dot;
				} else {
					x = dot;
					y = side + dot - (distance - top - side - top);
				}
				// Glow swings between 0 and 1, three full sine periods per cycle, and the 0.9
				// offset per dot keeps neighbours pulsing out of step.
				final float glow = 0.5f + 0.5f * (float) Math.sin((this.phase * 6f + i * 0.9f) * Math.PI);
				final float radius = dot * (0.55f + 0.45f * glow);
				this.paint.setColor(Color.argb(40 + (int) (50 * glow), 255, 208, 80));
				// A faint halo 1.7 times the radius goes down first, then a brighter core of 0.55
				// to 1 dot size.
				canvas.drawCircle(x, y, radius * 1.7f, this.paint);
				this.paint.setColor(Color.argb(150 + (int) (105 * glow), 255, 244, 192));
				canvas.drawCircle(x, y, radius, this.paint);
			}
		}
	}

	/**
	 * The fallback header: a dark band fading to transparent left to right, with a rule along the
	 * bottom that shades from gold to the line colour.
	 */
	private static final class HeaderStrip extends android.graphics.drawable.Drawable {
		private final int line, gold;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public HeaderStrip(final int line, final int gold) {
			this.line = line;
			this.gold = gold;
		}

		@Override
		public void draw(final Canvas canvas) {
			final android.graphics.Rect bounds = getBounds();
			this.paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0, 0x70302C24, 0x00302C24,
					Shader.TileMode.CLAMP));
			canvas.drawRect(bounds, this.paint);
			this.paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0, this.gold, this.line, Shader.TileMode.CLAMP));
			// The rule is 6% of the bounds' height, at least 2 px.
			canvas.drawRect(bounds.left, bounds.bottom - Math.max(2f, bounds.height() * 0.06f), bounds.right,
					bounds.bottom, this.paint);
			this.paint.setShader(null);
		}

		@Override
		public int getOpacity() {
			// Translucent, since the band fades to fully transparent.
			return android.graphics.PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(final int alpha) {
		}

		@Override
		public void setColorFilter(final android.graphics.ColorFilter filter) {
		}
	}

	/**
	 * A drawn result mark: a green check for a victory, a cross otherwise, a dash for a neutral result, or an empty
	 * box.
	 */
	static final class ResultMark extends View {
		/**
		 * The kinds that choose which glyph onDraw draws; NONE and DEFEAT both get the cross.
		 */
		private static final int NONE = 0, VICTORY = 1, DEFEAT = 2, NEUTRAL = 3, EMPTY = 4;

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final int kind;
		private final int color;

		public ResultMark(final LauncherActivity activity, final int kind, final boolean neutral) {
			super(activity);
			// neutral overrides the kind, but the colour comes from the passed kind: victory
			// green, defeat red, anything else grey.
			this.kind = neutral ? NEUTRAL : kind;
			this.color = kind == VICTORY ? 0xFF3EC83E : kind == DEFEAT ? 0xFFE02A2A : 0xFF9A9A9A;
		}

		/**
		 * The box outline, nothing inside it.
		 */
		public static ResultMark empty(final LauncherActivity activity) {
			// EMPTY has the grey colour, and onDraw returns after the box.
			return new ResultMark(activity, EMPTY, false);
		}

		@Override
		public void onDraw(final Canvas canvas) {
			final float width = getWidth(), height = getHeight();
			// The box stroke is 6% of the shorter side, at least 2 px.
			final float stroke = Math.max(2f, Math.min(width, height) * 0.06f);
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(0x9908080C);
			// The dark fill is inset by a full stroke and the outline is centred half a stroke in,
			// so both stay inside the view.
			canvas.drawRect(stroke, stroke, width - stroke, height - stroke, this.paint);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(stroke);
			this.paint.setColor(this.color);
			canvas.drawRect(stroke / 2f, stroke / 2f, width - stroke / 2f, height - stroke / 2f, this.paint);
			// Glyphs use a stroke 1.6 times the box stroke with round caps and joins.
			this.paint.setStrokeWidth(stroke * 1.6f);
			this.paint.setStrokeCap(Paint.Cap.ROUND);
			this.paint.setStrokeJoin(Paint.Join.ROUND);
			if (this.kind == EMPTY) {
				return;
			}
			if (this.kind == VICTORY) {
				final Path check = new Path();
				check.moveTo(width * 0.24f, height * 0.54f);
				check.lineTo(width * 0.43f, height * 0.72f);
				check.lineTo(width * 0.76f, height * 0.30f);
				canvas.drawPath(check, this.paint);
			} else if (this.kind == NEUTRAL) {
				canvas.drawLine(width * 0.28f, height * 0.5f, width * 0.72f, height * 0.5f, this.paint);
			} else {
				// Any kind other than VICTORY, NEUTRAL or EMPTY draws this cross.
				canvas.drawLine(width * 0.3f, height * 0.3f, width * 0.7f, height * 0.7f, this.paint);
				canvas.drawLine(width * 0.7f, height * 0.3f, width * 0.3f, height * 0.7f, this.paint);
			}
		}
	}

	/**
	 * A green upward triangle.
	 */
	static final class RaisedMark extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Path path = new Path();

		public RaisedMark(final LauncherActivity activity) {
			super(activity);
			this.paint.setColor(ProfileViews.GREEN);
		}

		@Override
		public void onDraw(final Canvas canvas) {
			final float width = getWidth(), height = getHeight();
			// The path is rebuilt on each draw so it fits the current size: apex at top centre,
			// base along the bottom edge.
			this.path.reset();
			this.path.moveTo(width / 2f, 0);
			this.path.lineTo(width, height);
			this.path.lineTo(0, height);
			this.path.close();
			canvas.drawPath(this.path, this.paint);
		}
	}

	/**
	 * Horizontal gravity aliases that callers pass to label as alignment.
	 */
	static final int CENTRE = Gravity.CENTER_HORIZONTAL;
	static final int LEFT = Gravity.START;
	static final int RIGHT = Gravity.END;
	/**
	 * Seven rank keys; tierName reads the key for tier n at index n − 1.
	 */
	private static final String[] TIER_KEYS = {
			"RANK_COMBATANT", "RANK_CHALLENGER", "RANK_RIVAL", "RANK_DUELIST", "RANK_ELITE", "RANK_GLADIATOR",
			"RANK_CHAMPION"
	};
	static final int GREEN = Color.rgb(0x5C, 0xD6, 0x5C);
	/**
	 * Portrait ids for levels 1 to 5, read by levelIcon only in the reforged style.
	 */
	private static final int[] LEVEL_PORTRAITS = {
			84, 85, 86, 87, 109
	};
}
