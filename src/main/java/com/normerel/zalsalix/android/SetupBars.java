/*
 * Builds the setup window's progress rows out of plain Android views. A Row stacks a text line
 * over a strip that holds a Bar and a CheckMark. The static size helpers derive every dimension
 * from a big or small layout choice. Row.set passes a step's percentage, fraction and done state
 * to these children. Bar.set stores the fraction and invalidates the view, so the next onDraw
 * repaints the fill.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.SetupWindow;

/**
 * The setup window's progress rows, drawn on an Android {@link Canvas}: a label and percentage above a bar, with a
 * checkmark beside the bar once the step is done.
 */
final class SetupBars {
	/**
	 * Opaque ARGB colour used to stroke the checkmark.
	 */
	static final int CHECK_GREEN = 0xFF3CCB5A;
	private SetupBars() {
	}

	/** The height of a bar at the given scale. */
	public static float barHeight(boolean big) {
		// For example, big gives 114 * 0.34 = 38.76 and small gives 96 * 0.34 = 32.64.
		return (big ? 114 : 96) * 0.34f;
	}

	private static TextView label(Context c, CharSequence text, float size, int color, Typeface face) {
		TextView v = new TextView(c);
		v.setText(text);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		v.setTextColor(color);
		v.setTypeface(face);
		// Without font padding the view's height follows the glyph metrics, with no extra space
		// above or below, so text lines pack closely.
		v.setIncludeFontPadding(false);
		return v;
	}

	/** The height one of the setup window's rows takes. */
	public static float rowHeight(boolean big) {
		// Small layout: 23 * 1.7 + 32.64 + 28 * 0.2 = 39.1 + 32.64 + 5.6 = 77.34. Big layout: 52.7
		// + 38.76 + 8 = 99.46.
		return smallSize(big) * 1.7f + barHeight(big) + unit(big) * 0.2f;
	}

	public static float smallSize(boolean big) {
		return big ? 31 : 23;
	}

	public static float unit(boolean big) {
		return big ? 40 : 28;
	}

	/**
	 * One entry of the setup window's list: the step's label and percentage, and below them the bar that measures it
	 * and a checkmark once it is done.
	 */
	static final class Row extends LinearLayout {
		private final TextView percent;
		private final Bar bar;
		private final CheckMark check;
		public Row(Context c, SkinCache.Art art, SetupWindow.Step step, int labelColor, int valueColor, Typeface face, float small, int barHeight, int gap) {
			super(c);
			setOrientation(VERTICAL);
			LinearLayout line = new LinearLayout(c);
			TextView l = label(c, step.label, small, labelColor, face);
			l.setSingleLine(true);
			l.setEllipsize(TextUtils.TruncateAt.END);
			percent = label(c, step.percent, small, valueColor, face);
			percent.setGravity(Gravity.END);
			// Zero width with weight 1 gives the label only the space the percentage leaves, so a
			// long label is cut off with an ellipsis instead of pushing the percentage out.
			line.addView(l, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			line.addView(percent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			LinearLayout bars = new LinearLayout(c);
			bars.setGravity(Gravity.CENTER_VERTICAL);
			bar = new Bar(c, art, barHeight);
			// The same weighting lets the bar fill whatever width the checkmark and its margin
			// leave.
			bars.addView(bar, new LayoutParams(0, barHeight, 1));
			check = new CheckMark(c);
			// The checkmark box is square at 1.5 times the bar height, so a bar height of 33 gives
			// 49.5, which rounds to 50.
			int checkWidth = Math.round(barHeight * 1.5f);
			LayoutParams checkLp = new LayoutParams(checkWidth, Math.round(barHeight * 1.5f));
			checkLp.leftMargin = Math.round(gap * 0.3f);
			bars.addView(check, checkLp);
			LayoutParams barsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			barsLp.topMargin = Math.round(gap * 0.1f);
			addView(bars, barsLp);
			set(step);
		}

		public void set(SetupWindow.Step step) {
			percent.setText(step.percent);
			bar.set(step.fraction);
			// INVISIBLE keeps the checkmark's space reserved, so the bar's width does not jump
			// when a step finishes.
			check.setVisibility(step.done() ? VISIBLE : INVISIBLE);
		}
	}

	private static final class CheckMark extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public CheckMark(Context c) {
			super(c);
			paint.setColor(CHECK_GREEN);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
		@Override
		public void onDraw(Canvas canvas) {
			// Drawing within the smaller side keeps the mark square even when the view is not.
			float w = Math.min(getWidth(), getHeight());
			// The stroke is never thinner than 3 px. A 50 px side gives 8.
			paint.setStrokeWidth(Math.max(3, w * 0.16f));
			float x1 = w * 0.12f, y1 = w * 0.55f;
			float x2 = w * 0.40f, y2 = w * 0.82f;
			float x3 = w * 0.92f, y3 = w * 0.20f;
			canvas.drawLine(x1, y1, x2, y2, paint);
			canvas.drawLine(x2, y2, x3, y3, paint);
		}
	}

	/**
	 * The bar itself: the skin's slider art, or plain colours without it, around a fill painted with a gradient. The
	 * fill is inset from the bar's edges.
	 */
	private static final class Bar extends View {
		private final LauncherKit.FrameDrawable track;
		private final LauncherKit.FrameDrawable rim;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final SkinCache.Art art;
		private double fraction;
		public Bar(Context c, SkinCache.Art art, float edge) {
			super(c);
			this.art = art;
			// Skin art is used only when art exists and is not reforged. Reforged art and missing
			// art both fall back to plain colours, each with its own shades.
			boolean custom = art != null && !art.reforged();
			track = custom ? new LauncherKit.FrameDrawable(art.bitmap("slider-border.9.png"), edge * 0.35f)
					.tiled(art.bitmap("slider-background.png"), 16) : null;
			rim = custom ? new LauncherKit.FrameDrawable(art.bitmap("slider-border.9.png"), edge * 0.35f) : null;
		}
		@Override
		public void onDraw(Canvas canvas) {
			float w = getWidth(), h = getHeight();
			boolean reforged = art != null && art.reforged();
			// With skin art the fill sits inside the border, at 14% of the height (a 33 px bar
			// gives 4.62). Without it the inset is a fixed 2 px.
			float inset = track != null ? h * 0.14f : 2;
			if (track != null) {
				track.setBounds(0, 0, (int) w, (int) h);
				track.draw(canvas);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(art == null ? 0xFF18181F : 0xFF0A0908);
				canvas.drawRect(0, 0, w, h, paint);
			}
			int hi = art == null ? 0xFF2A45BF : reforged ? 0xFF5AA0F0 : 0xFF3A3AE0;
			int lo = art == null ? 0xFF131D70 : reforged ? 0xFF1D4F9E : 0xFF12128A;
			// The fraction is clamped to 0..1 before scaling. A 200 px bar with a 2 px inset at
			// 0.5 fills 98 px.
			float fillW = (float) (Math.max(0, Math.min(1, fraction)) * (w - 2 * inset));
			if (fillW > 0) {
				// The vertical gradient runs from the lighter colour at the top inset to the
				// darker one at the bottom inset.
				paint.setShader(new LinearGradient(0, inset, 0, h - inset, hi, lo, Shader.TileMode.CLAMP));
				canvas.drawRect(inset, inset, inset + fillW, h - inset, paint);
				// Clearing the shader makes the later outline stroke use its plain colour.
				paint.setShader(null);
			}
			// The rim is painted after the fill so the border covers the fill's edges.
			if (rim != null) {
				rim.setBounds(0, 0, (int) w, (int) h);
				rim.draw(canvas);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(art == null ? 0xFF3A3430 : 0xFF3A3631);
				canvas.drawRect(1, 1, w - 1, h - 1, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
		public void set(double f) {
			fraction = f;
			// invalidate asks for a redraw, which is how a new fraction reaches the screen.
			invalidate();
		}
	}
}
