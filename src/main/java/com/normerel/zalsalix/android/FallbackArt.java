/*
 * Draws 192-pixel ARGB bitmaps in code: hexagon rank badges coloured by tier, and a dark square
 * with a diamond outline. The method of turns a rank-art file name into a tier and hands it to
 * badge, which stacks hexagons built by hexagon.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.normerel.zalsalix.launcher.SkinArt;

/**
 * Drawn stand-ins for the rank badges and for images that could not be loaded.
 */
final class FallbackArt
{
	/** Width and height of the drawn bitmaps. */
	private static final int SIZE = 192;

	/**
	 * Gradient end colours per tier, paired by index with TIER_LIGHT; both arrays need the same
	 * length, since badge clamps against TIER_LIGHT alone.
	 */
	private static final int[] TIER_DARK =
			new int[] { 0xFF4A4A4A, 0xFF8A5222, 0xFF8C98A6, 0xFFB07818, 0xFF2E9C94, 0xFF2A58B8, 0xFF7E36B8,
					0xFFB02E2E };

	private static final int[] TIER_LIGHT =
			new int[] { 0xFF8A8A8A, 0xFFE0A070, 0xFFE4EAF0, 0xFFFFE08A, 0xFF9EF0E4, 0xFF8CB8FF, 0xFFD9A0FF,
					0xFFFF9A8A };

	/**
	 * A hexagon badge with the tier's numeral, or a bar for tier 0. The tier is clamped to the
	 * known colours.
	 */
	public static Bitmap badge(int tier, boolean muted) {
		// Clamps into 0..7: tier -3 draws the tier-0 bar, and tier 12 draws index 7 with the
		// numeral 7.
		int index = Math.max(0, Math.min(tier, TIER_LIGHT.length - 1));
		int light = TIER_LIGHT[index];
		int dark = TIER_DARK[index];
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float mid = SIZE / 2f;

		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new LinearGradient(0, 0, 0, SIZE, light, dark, Shader.TileMode.CLAMP));
		// Outer gradient hexagon at radius 0.47 of SIZE, then a dark fill at 0.37 and a light
		// outline at 0.31, leaving a gradient rim visible between 0.37 and 0.47.
		canvas.drawPath(hexagon(mid, mid, SIZE * 0.47f), paint);

		paint.setShader(null);
		paint.setColor(0xF00C0C12);
		canvas.drawPath(hexagon(mid, mid, SIZE * 0.37f), paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(SIZE * 0.025f);
		paint.setColor(light);
		canvas.drawPath(hexagon(mid, mid, SIZE * 0.31f), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(light);
		if (index == 0) {
			canvas.drawRect(SIZE * 0.38f, SIZE * 0.48f, SIZE * 0.62f, SIZE * 0.52f, paint);
		}
		else {
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(SIZE * 0.40f);
			canvas.drawText(Integer.toString(index), mid, mid + SIZE * 0.14f, paint);
		}

		return bitmap;
	}

	private static Path hexagon(float centerX, float centerY, float length) {
		Path path = new Path();
		for (int i = 0; i < 6; i++) {
			// Starting at -90 degrees puts the first vertex straight above the centre, so the
			// hexagon stands point-up; length is the centre-to-vertex radius.
			double angle = Math.toRadians(-90 + i * 60);
			float x = centerX + (float) (length * Math.cos(angle));
			float y = centerY + (float) (length * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			}
			else {
				path.lineTo(x, y);
			}
		}
		path.close();
		return path;
	}

	/** The drawn stand-in for {@code name}, or null when {@code name} is not rank art. */
	public static Bitmap of(String name, boolean muted) {
		// The prefix is SkinArt's tier-0 name with its "0.png" tail removed, so matching follows
		// SkinArt's naming.
		String prefix = SkinArt.badge(0).replace("0.png", "");
		if (!name.startsWith(prefix) || !name.endsWith(".png")) {
			return null;
		}
		try {
			// A non-numeric middle returns null, while a negative or large number still draws,
			// clamped by badge.
			int tier = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
			return badge(tier, muted);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** A dark square with a diamond outlined in the given colour. */
	public static Bitmap placeholder(int color) {
		Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Light at the centre, dark toward the edges; the corners sit about 136 pixels out, inside
		// the radius of 144.
		paint.setShader(new RadialGradient(96, 96, 144, 0xFF2A2830, 0xFF0C0C12, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, 192, 192, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(192 * 0.03f);
		// Keeps the colour's RGB and forces alpha to 0xA0, so the outline is partly transparent
		// whatever alpha the caller passed.
		paint.setColor(0xA0000000 | color & 0x00FFFFFF);
		Path diamond = new Path();
		diamond.moveTo(192 * 0.5f, 192 * 0.22f);
		diamond.lineTo(192 * 0.78f, 192 * 0.5f);
		diamond.lineTo(192 * 0.5f, 192 * 0.78f);
		diamond.lineTo(192 * 0.22f, 192 * 0.5f);
		diamond.close();
		canvas.drawPath(diamond, paint);
		return bitmap;
	}

	private FallbackArt() {
	}
}
