/*
 * Builds the launcher's hand-drawn widgets and backdrops from skin art, drawing plain shapes
 * wherever a skin bitmap comes back null. SkinCache.Art supplies bitmaps, colours, the font and
 * the reforged flag, and that flag decides which art sets a widget asks for. FrameDrawable is set
 * up by chained calls before it is drawn, and it serves as the frame for Slider's groove and for
 * every GlueButton state. drawSearch is shared by SearchMark and GlueButton's search glyph. The
 * static clicks field is read by every GlueButton when it is clicked, and glueText turns GlueText
 * markup runs into coloured spans.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.SkinArt;

/**
 * The drawn parts of the launcher's surface: hand-drawn marks, skinned
 * buttons, sliders, check and radio boxes, and the frames behind them.
 */
final class LauncherKit
{
	/** Plays a button's click sound; main buttons may sound different. */
	interface Clicks
	{
		/**
		 * main is the flag the pressed GlueButton was given through setMain.
		 */
		void play(boolean main);
	}

	/** The default skin's palette. */
	static final int GOLD = SkinArt.Palette.of(false).gold;
	static final int TEXT = SkinArt.Palette.of(false).text;
	static final int TEXT2 = SkinArt.Palette.of(false).text2;
	/**
	 * BRONZE is the palette's line colour. It is FrameDrawable's default outline and the stroke of
	 * disc and Pictogram; all four constants are read once, from the non-reforged palette.
	 */
	static final int BRONZE = SkinArt.Palette.of(false).line;

	/**
	 * OFF outlines a disabled drawn radio circle; DISABLED colours its dot and a disabled
	 * GlueButton's text and glyph.
	 */
	static final int OFF = 0xFF55524A;
	static final int CAPTION = 0xFF8C8576;
	static final int OK = 0xFF6FCF6F;
	static final int DISABLED = 0xFF808080;

	/** The click sound every {@link GlueButton} plays when pressed, if set. */
	static Clicks clicks;

	private LauncherKit() {}

	/**
	 * Each run from GlueText.runs is appended in order, and a run whose colour is nonzero gets a
	 * foreground span of that colour after colour() has lifted it. A run with colour 0 keeps the
	 * TextView's own colour. The exclusive flags keep text inserted at a run's edges from taking
	 * its colour.
	 */
	public static CharSequence glueText(final String markup) {
		final SpannableStringBuilder text = new SpannableStringBuilder();
		for (final GlueText.Run run : GlueText.runs(markup)) {
			final int start = text.length();
			text.append(run.text);
			if (run.colour != 0)
				text.setSpan(new ForegroundColorSpan(colour(run.colour)),
					start,
					text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	/**
	 * Lifts a dark markup colour toward white so it stays readable on the dark
	 * panels; bright colours pass through unchanged.
	 */
	private static int colour(final int argb) {
		// The alpha byte is ignored here and in the result.
		final int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;

		// Luma with Rec. 709 weights; under 90 of 255 counts as dark. Example: 0xFF0000FF has luma
		// about 18.4, so each channel moves 60% of the way to 255, giving r = g = 153 and b = 255.
		if (0.2126f * r + 0.7152f * g + 0.0722f * b < 90f)
			return Color.rgb(
					(int) (r + (255 - r) * 0.6f),
					(int) (g + (255 - g) * 0.6f),
					(int) (b + (255 - b) * 0.6f));

		// Rebuilt with full alpha, so any alpha in the markup colour is dropped.
		return Color.rgb(r, g, b);
	}

	/** A magnifying glass centred near (cx, cy), r being its overall size. */
	public static void drawSearch(final Canvas c, final float cx, final float cy, final float r, final Paint ink) {
		// Leaves the paint in stroke style with round caps, so callers that share the paint set
		// the style they need before their next shape.
		ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeCap(Paint.Cap.ROUND);
		// Stroke is 13% of r and never thinner than 2 px.
		ink.setStrokeWidth(Math.max(2f, r * 0.13f));

		final float radius = r * 0.28f;
		// The lens centre sits up and left of (cx, cy), which leaves room for the handle toward
		// the bottom right.
		final float x = cx - r * 0.1f;
		final float y = cy - r * 0.1f;
		c.drawCircle(x, y, radius, ink);
		// 0.7071 is cos 45°, so the handle starts on the lens rim at the lower-right diagonal.
		// Example: r = 100 at (50, 50) gives a lens at (40, 40) of radius 28 and a handle from
		// (59.8, 59.8) to (90, 90).
		final float rim = radius * 0.7071f;
		c.drawLine(x + rim, y + rim, cx + r * 0.4f, cy + r * 0.4f, ink);
	}

	/** A 0–100 slider: a framed groove and a knob, reporting changes to its listener. */
	static final class Slider extends View {
		interface Listener {
			/**
			 * done is true when the gesture ends by lifting or cancelling, and false for values
			 * reported during a drag.
			 */
			void changed(int value, boolean done);
		}

		private Listener listener;
		/**
		 * Kept within 0–100 by setValue.
		 */
		private int value;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Drawable groove;
		private final Bitmap knob;
		private final int knobColor;
		private final float grooveHeight;
		private final float knobSize;

		public Slider(final Context context, final SkinCache.Art art, final float grooveHeight, final float knobSize) {
			super(context);
			// Reforged skins skip both the border and the background bitmaps, so the groove draws
			// as FrameDrawable's fallback: a near-black fill with the skin's line colour as
			// outline. The border band is 30% of the groove height, at least 3 px.
			final Bitmap border = art.reforged() ? null : art.bitmap("slider-border.9.png");
			groove = new FrameDrawable(border, Math.max(3f, grooveHeight * 0.3f))
					.tiled(art.reforged() ? null : art.bitmap("slider-background.png"), grooveHeight)
					.fallback(0xFF0B0A09).line(art.line());
			knob = art.bitmap("knob.png");
			knobColor = art.gold();
			this.grooveHeight = grooveHeight;
			this.knobSize = knobSize;
			setClickable(true);
		}

		private float travel() {
			// How far the knob's left edge can move: value 0 puts it at x = 0, value 100 at width
			// minus knobSize.
			return getWidth() - knobSize;
		}

		@Override
		public void onDraw(final Canvas canvas) {
			// The groove is centred vertically and inset by a quarter knob at each end, so the
			// knob overhangs the groove's ends.
			final float top = (getHeight() - grooveHeight) / 2f;
			groove.setBounds(Math.round(knobSize / 4f), Math.round(top),
					Math.round(getWidth() - knobSize / 4f), Math.round(top + grooveHeight));
			groove.draw(canvas);

			// Example: width 300, knob 40 and value 50 give travel 260, so the knob's left edge is
			// at 130.
			final float left = travel() * value / 100f;
			final RectF place = new RectF(left, (getHeight() - knobSize) / 2f, knobSize + left,
					(getHeight() + knobSize) / 2f);

			if (knob != null) {
				// Narrow knob art keeps its aspect instead of stretching to a square.
				final float aspect = (float) knob.getWidth() / knob.getHeight();
				// The knob is narrowed to its art's aspect. Example: a 40 px square place with
				// 20×40 art (aspect 0.5) is inset by 10 on each side, leaving it 20 wide.
				if (aspect < 0.95f)
					place.inset((place.width() - place.height() * aspect) / 2f, 0f);
				canvas.drawBitmap(knob, null, place, paint);
				return;
			}

			// Without knob art, a bar in the skin's gold covers the middle 40% of the knob's
			// width.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(knobColor);
			canvas.drawRect(place.left + place.width() * 0.3f, place.top, place.right - place.width() * 0.3f,
					place.bottom, paint);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Returning false leaves the event unhandled, so a disabled slider does not consume
			// touches.
			if (!isEnabled())
				return false;

			final int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// Keeps a parent from taking over the drag once it has started here.
				getParent().requestDisallowInterceptTouchEvent(true);
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture reports the current value as final without moving the knob.
				if (listener != null)
					listener.changed(value, true);
				return true;
			} else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE) {
				// Other actions, such as extra pointers, are consumed but do not move the knob.
				return true;
			}

			// The knob's centre follows the finger. x minus half a knob is divided by travel,
			// clamped to 0–1 and scaled to 0–100, and max(1, travel) avoids dividing by zero or a
			// negative when the view is no wider than the knob. Example: width 300, knob 40 and x
			// = 150 give 130 / 260 = 0.5, so 50.
			final int next = Math.round(Math.max(0f,
					Math.min(1f, (event.getX() - knobSize / 2f) / Math.max(1f, travel()))) * 100f);
			final boolean done = action == MotionEvent.ACTION_UP;

			// During a drag the listener hears only changed values, but lifting always reports, so
			// the final value arrives even when it did not change.
			if (next != value || done) {
				setValue(next);
				if (listener != null)
					listener.changed(next, done);
			}
			return true;
		}

		public void setListener(final Listener listener) {
			this.listener = listener;
		}

		public void setValue(final int value) {
			this.value = Math.max(0, Math.min(100, value));
			invalidate();
		}
	}

	/** A radio circle from the skin's art, or drawn where the skin has none. */
	static final class RadioDrawable extends Drawable {
		private boolean checked;
		private boolean enabled = true;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Bitmap background;
		private final Bitmap button;
		private final int line;
		private final int mark;

		public RadioDrawable(final SkinCache.Art art) {
			// Reforged skins never use the radio art and always get the drawn circle.
			background = art.reforged() ? null : art.bitmap("radio.png");
			button = art.reforged() ? null : art.bitmap("radio-button.png");
			line = art.line();
			mark = art.gold();
		}

		@Override
		public void draw(final Canvas canvas) {
			final RectF bounds = new RectF(getBounds());

			// With art, the disabled look comes only from the colour filter set in set(); the
			// drawn circle also switches to OFF and DISABLED on top of that filter.
			if (background != null) {
				canvas.drawBitmap(background, null, bounds, paint);
				if (checked && button != null)
					canvas.drawBitmap(button, null, bounds, paint);
				return;
			}

			// The radius follows the width alone, so the circle fits square bounds.
			final float radius = bounds.width() / 2f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			// A stroke of radius/8 has a half-width of radius/16, so the ring's outer edge meets
			// the bounds unless the 3 px minimum widens it.
			paint.setStrokeWidth(Math.max(3f, radius / 8f));
			paint.setColor(enabled ? line : OFF);
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - radius / 16f, paint);

			if (checked) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(enabled ? mark : DISABLED);
				// The checked dot is 56% of the radius.
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * 0.56f, paint);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/** Disabled art is drawn desaturated and darkened. */
		public void set(final boolean checked, final boolean enabled) {
			this.checked = checked;
			this.enabled = enabled;

			if (enabled) {
				// This clears any filter, including one given through setColorFilter, since both
				// use the same paint.
				paint.setColorFilter(null);
			} else {
				// Saturation 0 turns every colour grey, then the second matrix, applied after it
				// by postConcat, scales R, G and B to 60% and keeps alpha. Example: white becomes
				// (153, 153, 153).
				final ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0f);
				matrix.postConcat(new ColorMatrix(new float[] {
						0.6f, 0f, 0f, 0f, 0f,
						0f, 0.6f, 0f, 0f, 0f,
						0f, 0f, 0.6f, 0f, 0f,
						0f, 0f, 0f, 1f, 0f }));
				paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			}
			invalidateSelf();
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}
	}

	/** A checkbox from {@code checkbox.png} and {@code checkbox-check.png}, or drawn where those are missing. */
	static final class CheckDrawable extends Drawable {
		private boolean checked;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Bitmap background;
		private final Bitmap check;
		private final int line;
		private final int mark;

		public CheckDrawable(final SkinCache.Art art) {
			// Unlike the radio, the checkbox asks for its art whatever the reforged flag says.
			background = art.bitmap("checkbox.png");
			check = art.bitmap("checkbox-check.png");
			line = art.line();
			mark = art.gold();
		}

		@Override
		public void draw(final Canvas canvas) {
			final RectF bounds = new RectF(getBounds());

			// The box and the tick choose independently between art and drawn shapes.
			if (background != null) {
				canvas.drawBitmap(background, null, bounds, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFF05060C);
				canvas.drawRect(bounds, paint);
				paint.setStyle(Paint.Style.STROKE);
				// The stroke is centred on the bounds' edge, so half of it lies outside them.
				paint.setStrokeWidth(Math.max(2f, bounds.width() / 16f));
				paint.setColor(line);
				canvas.drawRect(bounds, paint);
			}

			if (!checked)
				return;

			if (check != null) {
				canvas.drawBitmap(check, null, bounds, paint);
				return;
			}

			// Drawn tick with a stroke of width/9 (at least 3 px). Example: size 90 runs from
			// (19.8, 46.8) down to the corner at (37.8, 66.6) and up to (72, 23.4), offset from
			// the bounds' top-left.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(3f, bounds.width() / 9f));
			paint.setColor(mark);
			final float size = bounds.width();
			final float cornerX = bounds.left + size * 0.42f, cornerY = bounds.top + size * 0.74f;
			canvas.drawLine(bounds.left + size * 0.22f, bounds.top + size * 0.52f, cornerX, cornerY, paint);
			canvas.drawLine(cornerX, cornerY, bounds.left + size * 0.8f, bounds.top + size * 0.26f, paint);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
		}

		public void setChecked(final boolean checked) {
			this.checked = checked;
			invalidateSelf();
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}
	}

	/** A view that only draws the search mark in one colour. */
	static final class SearchMark extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public SearchMark(final Context context, final int colour) {
			super(context);
			paint.setColor(colour);
		}

		@Override
		public void onDraw(final Canvas canvas) {
			// The mark is 90% of the smaller side, centred in the view.
			final float size = Math.min(getWidth(), getHeight());
			LauncherKit.drawSearch(canvas, getWidth() / 2f, getHeight() / 2f, size * 0.9f, paint);
		}
	}

	/** A skinned button whose label or drawn glyph shifts when pressed or selected. */
	static final class GlueButton extends TextView {
		/**
		 * Tones pick the backdrop art in backdrop() and the resting text colour in setTone.
		 */
		static final int TONE_PLAIN = 0;
		static final int TONE_DANGER = 1;
		static final int TONE_CONFIRM = 2;
		static final int TONE_TAB = 3;

		/**
		 * drawGlyph handles NONE, CROSS, SEARCH and PENCIL by name; PLAY and any other value fall
		 * through to the right-pointing triangle.
		 */
		static final int GLYPH_NONE = 0;
		static final int GLYPH_CROSS = 1;
		static final int GLYPH_PLAY = 2;
		static final int GLYPH_PENCIL = 3;
		static final int GLYPH_SEARCH = 4;

		private static final int DANGER_TEXT = 0xFFFF8A7A;

		private final SkinCache.Art art;
		private final float height;
		private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path glyphPath = new Path();
		/**
		 * How far the label and glyph shift while pressed or selected: 3% of the height.
		 */
		private final float push;
		private boolean main;
		/**
		 * Set for the confirm tone only, and it makes the text white even at rest.
		 */
		private boolean white;
		private int tone;
		private int glyph;
		/**
		 * The resting text colour, replaced by setTone.
		 */
		private int gold;
		/** Drawn centred in place of a glyph when set. */
		private Bitmap icon;

		public GlueButton(final Context context, final SkinCache.Art art, final float height, final float textSize) {
			super(context);
			this.art = art;
			this.height = height;
			// The button starts with the plain tone; setTone swaps both the backdrop and the
			// resting colour.
			setBackground(backdrop(art, height, TONE_PLAIN));
			gold = restText(art);
			setGravity(Gravity.CENTER);
			setMaxLines(1);
			setIncludeFontPadding(false);
			setTypeface(art.font());
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			setTextColor(gold);
			setShadowLayer(1f, textSize * 0.06f, textSize * 0.06f, Color.BLACK);
			setPadding(0, 0, 0, 0);
			this.push = height * 0.03f;
		}

		/** The button's state-list backdrop for the given tone. */
		public static Drawable backdrop(final SkinCache.Art art, final float height, final int tone) {
			// Border band: 30% of the height (at least 8 px) for reforged skins, else 22% (at
			// least 4 px). Example: height 50 gives 15 or 11.
			final float border = Math.max(art.reforged() ? 8 : 4, art.reforged() ? height * 0.30f : height * 0.22f);
			final float background = height * 0.60f;

			String name = "button-border.9.png", tile = "button-background.png";
			String pressedName = "button-border-down.9.png";
			final String pressedTile = "button-background-down.png";
			int fallback = 0xFF14239A;

			// Reforged non-plain tones use the red or green frame only if the skin has it, while
			// the fallback colour changes regardless. Confirm and tab both count as green here,
			// and for a reforged tab only that fallback colour is used later, by its selected
			// state.
			if (art.reforged() && tone != TONE_PLAIN) {
				final boolean danger = tone == TONE_DANGER;
				final String colour = danger ? "button-red" : "button-green";
				// The coloured frames are used only where the skin has them.
				if (art.has(colour + ".png")) {
					name = colour + ".png";
					pressedName = colour + "-down.png";
				}
				fallback = danger ? 0xFF8A1E14 : 0xFF3C8A2E;
			} else if (!art.reforged() && tone == TONE_CONFIRM) {
				name = pressedName;
				tile = pressedTile;
				fallback = 0xFF000039;
			}

			// A StateListDrawable uses the first entry whose states match, so disabled is added
			// first and the empty set last as the catch-all.
			final StateListDrawable states = new StateListDrawable();

			// Reforged tabs show the normal art when selected, the pressed art when pressed and
			// the disabled art otherwise, so unselected tabs look dim. Selected is listed before
			// pressed, so pressing a selected tab keeps the selected art.
			if (art.reforged() && tone == TONE_TAB) {
				final FrameDrawable locked = button(art, "button-border-disabled.9.png",
						"button-background-disabled.png", border, background, 0xFF0B0B0D);
				states.addState(new int[] { -android.R.attr.state_enabled }, locked);
				states.addState(new int[] { android.R.attr.state_selected }, button(art, "button-border.9.png",
						"button-background.png", border, background, fallback));
				states.addState(new int[] { android.R.attr.state_pressed }, button(art,
						"button-border-down.9.png", "button-background-down.png", border, background, 0xFF000039));

				states.addState(new int[0], button(art, "button-border-disabled.9.png",
						"button-background-disabled.png", border, background, 0xFF0B0B0D));
				return states;
			}

			states.addState(new int[] { -android.R.attr.state_enabled }, button(art, "button-border-disabled.9.png",
					"button-background-disabled.png", border, background, 0xFF0B0B0D));

			// Pressed and selected share the pressed art.
			for (final int state : new int[] { android.R.attr.state_pressed, android.R.attr.state_selected })
				states.addState(new int[] { state }, button(art, pressedName, pressedTile, border, background, 0xFF000039));

			states.addState(new int[0], button(art, name, tile, border, background, fallback));
			return states;
		}

		private static FrameDrawable button(final SkinCache.Art art, final String name, final String tile,
				final float border, final float background, final int fallback) {
			final FrameDrawable button = new FrameDrawable(art.bitmap(name), border).tiled(art.bitmap(tile), background).fallback(fallback);
			// Reforged frames also draw the grid's centre cell.
			return art.reforged() ? button.centre() : button;
		}

		public static int restText(final SkinCache.Art art) {
			return SkinArt.Palette.of(art.reforged()).buttonText;
		}

		@Override
		public void drawableStateChanged() {
			super.drawableStateChanged();
			// Disabled gives DISABLED; pressed, selected or the white flag give -1, which is
			// opaque white; otherwise the resting colour.
			setTextColor(isEnabled() ? (!isPressed() && !isSelected() && !white ? gold : -1) : DISABLED);
			invalidate();
		}

		private void drawGlyph(final Canvas canvas) {
			final float width = getWidth(), height = getHeight();

			// An icon replaces any glyph, drawn centred at 78% of the smaller side.
			if (icon != null) {
				final float extent = Math.min(width, height) * 0.78f;
				canvas.drawBitmap(icon, null, new RectF((width - extent) / 2, (height - extent) / 2,
						(width + extent) / 2, (height + extent) / 2), glyphPaint);
				return;
			}

			if (glyph == GLYPH_NONE)
				return;

			// Glyphs are sized from 42% of the smaller side, around the view's centre.
			final float size = Math.min(width, height) * 0.42f, cx = width / 2, cy = height / 2;
			// Following the current text colour keeps the glyph in step with the colours set in
			// drawableStateChanged.
			glyphPaint.setColor(getCurrentTextColor());

			if (glyph == GLYPH_CROSS) {
				// On classic skins, an enabled danger button's cross is red instead of the text
				// colour.
				if (tone == TONE_DANGER && !art.reforged() && isEnabled())
					glyphPaint.setColor(0xFFE8221C);

				glyphPaint.setStyle(Paint.Style.STROKE);
				glyphPaint.setStrokeCap(Paint.Cap.ROUND);
				glyphPaint.setStrokeWidth(Math.max(2, size * 0.28f));
				canvas.drawLine(cx - size * 0.5f, cy - size * 0.5f, cx + size * 0.5f, cy + size * 0.5f, glyphPaint);
				canvas.drawLine(cx - size * 0.5f, cy + size * 0.5f, cx + size * 0.5f, cy - size * 0.5f, glyphPaint);
				return;
			}

			if (glyph == GLYPH_SEARCH) {
				// The search mark is drawn a quarter larger than the other glyphs.
				LauncherKit.drawSearch(canvas, cx, cy, size * 1.25f, glyphPaint);
				return;
			}

			glyphPaint.setStyle(Paint.Style.FILL);

			if (glyph == GLYPH_PENCIL) {
				// A shaft and a pointed tip, laid diagonally.
				final float length = size * 1.1f;
				canvas.save();
				canvas.translate(cx, cy);
				canvas.rotate(-45f);
				canvas.drawRoundRect(new RectF(-length * 0.35f, -length * 0.24f, length * 0.95f, length * 0.24f),
						length * 0.08f, length * 0.08f, glyphPaint);
				glyphPath.reset();
				glyphPath.moveTo(-length * 0.45f, -length * 0.24f);
				glyphPath.lineTo(-length * 0.98f, 0);
				glyphPath.lineTo(-length * 0.45f, length * 0.24f);
				glyphPath.close();
				canvas.drawPath(glyphPath, glyphPaint);
				canvas.restore();
				return;
			}

			// The default glyph: a triangle pointing right, from cx − 0.7·arm to cx + arm.
			final float arm = size * 0.62f;
			glyphPath.reset();
			glyphPath.moveTo(cx - arm * 0.7f, cy - arm);
			glyphPath.lineTo(cx + arm, cy);
			glyphPath.lineTo(cx - arm * 0.7f, cy + arm);
			glyphPath.close();
			canvas.drawPath(glyphPath, glyphPaint);
		}

		@Override
		public void onDraw(final Canvas canvas) {
			if (!isPressed() && !isSelected()) {
				super.onDraw(canvas);
				drawGlyph(canvas);
				return;
			}

			// Pressed or selected: the label and glyph shift down and right.
			canvas.save();
			// The shift is 0.7·push across and the full push down, and restore undoes it before
			// the next draw.
			canvas.translate(push * 0.7f, push);
			super.onDraw(canvas);
			drawGlyph(canvas);
			canvas.restore();
		}

		@Override
		public boolean performClick() {
			// The sound plays before super.performClick, so it starts before the click listener
			// runs.
			if (clicks != null)
				clicks.play(main);

			return super.performClick();
		}

		public void setGlyph(final int glyph) {
			this.glyph = glyph;
			invalidate();
		}

		public void setIcon(final Bitmap icon) {
			this.icon = icon;
			invalidate();
		}

		public void setMain(final boolean main) {
			// Only changes which sound clicks.play is asked for.
			this.main = main;
		}

		/**
		 * The tone is stored for the red cross, the backdrop and resting colour are replaced, and
		 * refreshDrawableState runs last so drawableStateChanged recomputes the text colour from
		 * the new values.
		 */
		public void setTone(final int tone) {
			this.tone = tone;
			setBackground(backdrop(art, height, tone));
			gold = tone == TONE_DANGER && !art.reforged() ? DANGER_TEXT : restText(art);
			white = tone == TONE_CONFIRM;
			refreshDrawableState();
		}
	}

	/**
	 * A bitmap laid at an exact rectangle inside the bounds, on black, neither
	 * stretched to the bounds nor cropped.
	 */
	static final class PlacedDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final RectF place;
		private final Bitmap bitmap;

		public PlacedDrawable(final Bitmap bitmap, final RectF place) {
			this.bitmap = bitmap;
			this.place = place;
		}

		@Override
		public void draw(final Canvas canvas) {
			final Rect bounds = getBounds();
			canvas.save();
			// place is measured from the bounds' top-left corner, because the translate comes
			// after the clip; everything outside place stays black.
			canvas.clipRect(bounds);
			canvas.drawColor(Color.BLACK);
			canvas.translate(bounds.left, bounds.top);
			canvas.drawBitmap(bitmap, null, place, paint);
			canvas.restore();
		}

		@Override
		public int getOpacity() {
			// Opaque because the black fill covers the whole bounds.
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}
	}

	/**
	 * A bitmap scaled to cover its bounds the way a CSS {@code background-size:
	 * cover} does, cropped horizontally at the focus and centred vertically.
	 */
	static final class CoverDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Bitmap bitmap;
		/** Where the horizontal crop sits, 0 (left) to 1 (right). */
		private final float focus;
		/** A colour washed over the bitmap; 0 for none. */
		private final int scrim;

		public CoverDrawable(final Bitmap bitmap, final float focus, final int scrim) {
			this.bitmap = bitmap;
			this.focus = focus;
			this.scrim = scrim;
		}

		@Override
		public void draw(final Canvas canvas) {
			final Rect bounds = getBounds();

			if (bitmap == null) {
				// drawColor fills the canvas's current clip, not only the bounds.
				canvas.drawColor(Color.BLACK);
				return;
			}

			// Taking the larger ratio makes the bitmap cover both dimensions. Example: bounds
			// 500×1000 over an 800×800 bitmap give scale 1.25 and a 400×800 source; focus 0.5 puts
			// its left at 200, so the source is (200, 0, 600, 800).
			final float scale = Math.max(bounds.width() / (float) bitmap.getWidth(),
					bounds.height() / (float) bitmap.getHeight());
			final float takeWidth = bounds.width() / scale, takeHeight = bounds.height() / scale;
			final float left = (bitmap.getWidth() - takeWidth) * focus,
					top = (bitmap.getHeight() - takeHeight) / 2;
			final Rect source = new Rect(Math.round(left), Math.round(top),
					Math.round(left + takeWidth), Math.round(top + takeHeight));

			canvas.save();
			canvas.clipRect(bounds);
			canvas.drawBitmap(bitmap, source, bounds, paint);

			// Drawn while the clip is still set, so the scrim covers only the bounds.
			if (scrim != 0)
				canvas.drawColor(scrim);

			canvas.restore();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}
	}

	/**
	 * A frame cut from a 3×3 grid image, its pieces sized to the bounds, over an
	 * optional flat fill and tiled texture; a plain outline stands in where the
	 * frame image is missing.
	 */
	static final class FrameDrawable extends Drawable {
		/**
		 * Cells are cut as squares of width/3 in both directions.
		 */
		private final Bitmap nine;

		private final float border;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Rect source = new Rect();
		private final RectF target = new RectF();
		private Bitmap tile;
		/**
		 * The drawn width of one tile; its height scales by the same factor.
		 */
		private float tileSize;
		private final Paint fill = new Paint();
		private int fillColor;
		/**
		 * Negative means unset, in which case the fill and tile are inset by the border band.
		 */
		private float fillInset = -1;
		private final Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * 0 means no fill behind the fallback outline.
		 */
		private int fallbackFill;
		private int fallbackLine = BRONZE;
		private boolean centre;

		public FrameDrawable(final Bitmap nine, final float border) {
			this.nine = nine;
			this.border = border;
		}

		private void piece(final Canvas canvas, final int column, final int row, final int edge,
				final float left, final float top, final float right, final float bottom) {
			// Skips empty targets, which arise when the band already takes half the bounds and the
			// inner edges meet.
			if (right <= left || bottom <= top)
				return;

			source.set(column * edge, row * edge, (column + 1) * edge, (row + 1) * edge);
			target.set(left, top, right, bottom);
			canvas.drawBitmap(nine, source, target, paint);
		}

		/** Also draws the grid's centre cell, which is skipped otherwise. */
		public FrameDrawable centre() {
			this.centre = true;
			return this;
		}

		@Override
		public void draw(final Canvas canvas) {
			final Rect bounds = getBounds();
			// The band is capped at half the smaller side so opposite borders never overlap.
			// Example: border 20 in 30×100 bounds gives band 15.
			final float band = Math.min(border, Math.min(bounds.width(), bounds.height()) / 2f);
			// An explicit fill inset is still capped at the band.
			final float inset = fillInset >= 0 ? Math.min(fillInset, band) : band;
			final RectF shape = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset,
					bounds.bottom - inset);

			// Layers in order: flat fill, tiled texture, then the fallback outline or the nine
			// pieces on top.
			if (fillColor != 0) {
				fill.setShader(null);
				fill.setColor(fillColor);
				canvas.drawRect(shape, fill);
			}

			if (tile != null) {
				// The shader is scaled so one tile is tileSize wide and shifted so tiling starts
				// at the fill's top-left. Example: a 64 px tile with tileSize 32 gives factor 0.5.
				final BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				final Matrix scale = new Matrix();
				final float factor = tileSize / tile.getWidth();
				scale.setScale(factor, factor);
				scale.postTranslate(shape.left, shape.top);
				shader.setLocalMatrix(scale);
				// Full alpha so the shader draws at its own opacity.
				fill.setColor(0xFFFFFFFF);
				fill.setShader(shader);
				fill.setFilterBitmap(true);
				canvas.drawRect(shape, fill);
			}

			if (nine == null) {
				// This fill is painted after the flat fill and tile, so when set it covers them.
				if (fallbackFill != 0) {
					fallback.setStyle(Paint.Style.FILL);
					fallback.setColor(fallbackFill);
					canvas.drawRect(new RectF(bounds), fallback);
				}

				fallback.setStyle(Paint.Style.STROKE);
				// The outline is band/6 wide (at least 2 px) and inset by band/6.
				fallback.setStrokeWidth(Math.max(2, band / 6f));
				fallback.setColor(fallbackLine);
				final RectF edge = new RectF(bounds);
				edge.inset(band / 6f, band / 6f);
				canvas.drawRect(edge, fallback);
				return;
			}

			final int size = nine.getWidth() / 3;
			final float left = bounds.left, right = bounds.right;
			final float top = bounds.top, bottom = bounds.bottom;
			final float innerLeft = bounds.left + band, innerRight = bounds.right - band;
			final float innerTop = bounds.top + band, innerBottom = bounds.bottom - band;

			// Corners and edges are always drawn; the centre cell only after centre().
			piece(canvas, 0, 0, size, left, top, innerLeft, innerTop);
			piece(canvas, 1, 0, size, innerLeft, top, innerRight, innerTop);
			piece(canvas, 2, 0, size, innerRight, top, right, innerTop);
			piece(canvas, 0, 1, size, left, innerTop, innerLeft, innerBottom);

			if (centre)
				piece(canvas, 1, 1, size, innerLeft, innerTop, innerRight, innerBottom);

			piece(canvas, 2, 1, size, innerRight, innerTop, right, innerBottom);
			piece(canvas, 0, 2, size, left, innerBottom, innerLeft, bottom);
			piece(canvas, 1, 2, size, innerLeft, innerBottom, innerRight, bottom);
			piece(canvas, 2, 2, size, innerRight, innerBottom, right, bottom);
		}

		/** The fill drawn behind the outline when there is no frame image. */
		public FrameDrawable fallback(final int fillColour) {
			this.fallbackFill = fillColour;
			return this;
		}

		/** Insets the fill and tile independently from the frame's border width. */
		public FrameDrawable fillInset(final float inset) {
			this.fillInset = inset;
			return this;
		}

		public FrameDrawable filled(final int colour) {
			this.fillColor = colour;
			return this;
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/** The outline colour used when there is no frame image. */
		public FrameDrawable line(final int colour) {
			this.fallbackLine = colour;
			return this;
		}

		@Override
		public void setAlpha(final int alpha) {
			// Only the frame pieces use this paint; fill, tile and fallback have their own paints
			// and ignore alpha and filters.
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		/** Fills the frame's interior with the texture repeated at the given tile width. */
		public FrameDrawable tiled(final Bitmap texture, final float size) {
			this.tile = texture;
			this.tileSize = size;
			return this;
		}
	}

	/** The round backdrop of a row number. */
	static Drawable disc() {
		// An oval follows its bounds, so the disc is round only in square bounds.
		final android.graphics.drawable.GradientDrawable disc = new android.graphics.drawable.GradientDrawable();
		disc.setShape(android.graphics.drawable.GradientDrawable.OVAL);
		disc.setColor(0xF00A0A0E);
		disc.setStroke(3, BRONZE);
		return disc;
	}

	/** A help pictogram: a framed square with the gesture or thing it stands for in a word. */
	static final class Pictogram extends Drawable {
		enum Kind {
			/**
			 * Each kind's word is the text drawn in the pictogram's middle.
			 */
			COMPUTER("PC"), DOUBLE("2x"), DRAG("drag"), FOLDER("dir"), HOLD("hold"), MINIMAP("map"),
			PINCH("pinch"), SHIFT("shift"), TAP("tap"), TWO("2"), ZIP("zip");

			final String word;

			Kind(final String word) {
				this.word = word;
			}
		}

		private final Kind kind;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Pictogram(final Kind kind, final android.graphics.Typeface typeface) {
			this.kind = kind;
			paint.setTypeface(typeface);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(final Canvas canvas) {
			final RectF bounds = new RectF(getBounds());
			// Proportions come from the smaller side: stroke 1/24 (at least 2 px), inset 1/12,
			// corner radius 1/8.
			final float side = Math.min(bounds.width(), bounds.height());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(2f, side / 24f));
			// Colours come from the default palette constants, not from a skin.
			paint.setColor(BRONZE);
			bounds.inset(side / 12f, side / 12f);
			canvas.drawRoundRect(bounds, side / 8f, side / 8f, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(GOLD);
			// Text is a quarter of the side, with the baseline side/12 below centre to sit the
			// word about centred. Example: side 96 gives 24 px text, baseline 8 px below centre.
			paint.setTextSize(side / 4f);
			canvas.drawText(kind.word, bounds.centerX(), bounds.centerY() + side / 12f, paint);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(final ColorFilter filter) {
			paint.setColorFilter(filter);
		}
	}
}
