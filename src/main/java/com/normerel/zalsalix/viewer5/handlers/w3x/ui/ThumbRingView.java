package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.TouchHudLayout;

import java.util.function.BooleanSupplier;

/** The on-screen thumb stick: a ring with a knob that follows a held finger inside it, or, while a hero is
 * pressed, the hero's icon in a pulsing knob with a marker pointing along the hero direction. */
final class ThumbRingView implements Disposable {

	/** The side of the generated ring, disc and triangle textures. */
	private static final int TEXTURE = 128;
	/**
	 * The number of slices in the hero icon's fan; the fan array below is sized from it.
	 */
	private static final int FAN_SEGMENTS = 32;
	/** The hero icon's radius as a fraction of the knob radius. */
	private static final float KNOB_INNER = 0.54F;
	/** The uv radius of the hero texture that the icon fan samples. */
	private static final float ICON_USED = 0.46F;
	/** The ring's alpha while released. */
	private static final float IDLE_ALPHA = 0.35F;
	/** The ring's alpha while held. */
	private static final float HELD_ALPHA = 0.7F;
	/** The smallest stick side, in millimetres. */
	private static final float MIN_MM = 9.0F;
	/** The stick side as a part of the screen height, on phones and on tablets. */
	private static final float PHONE_HEIGHT_PART = 0.18F;
	/**
	 * A screen at least TABLET_MIN_HEIGHT_INCHES tall uses the smaller tablet part.
	 */
	private static final float TABLET_HEIGHT_PART = 0.15F;
	/** The screen height from which the screen counts as a tablet. */
	private static final float TABLET_MIN_HEIGHT_INCHES = 4.0F;
	private static final Color GREEN = new Color(0.45F, 0.62F, 0.25F, 1);
	private static final Color GOLD = new Color(1F, 0.83F, 0.07F, 1);

	private final Viewport uiViewport;
	private final BooleanSupplier packageInterface;

	/** The skin's ring and knob textures, null where the skin has none. They belong to the skin and are
	 * not disposed here. */
	private final Texture ringSkin;
	private final Texture knobSkin;
	/** The generated ring and disc textures. */
	private final Texture ring;
	private final Texture disc;
	/** The facing marker: the skin's, or a generated triangle. */
	private final Texture marker;
	/** Whether the marker was generated here, and so is disposed here. */
	private final boolean markerDrawn;
	/** The marker's turn and size from the skin; zero and one for the generated triangle. */
	private final float markerTurn;
	private final float markerSize;

	/** The stick's center and radius in screen pixels, from the last layout. */
	private float centerX;
	private float centerY;
	private float radius;

	/** Scratch values: the screen bounds, the usual rectangle, the placed rectangle and an unprojected
	 * point. */
	private final float[] screen = new float[5];
	private final float[] usual = new float[4];
	private final float[] placed = new float[4];
	private final Vector2 temp = new Vector2();
	/** The tint, reused instead of allocated per frame. */
	private final Color color = new Color();
	/** The hero icon's fan: four vertices per segment, five floats each (x, y, color, u, v). */
	private final float[] fan = new float[FAN_SEGMENTS * 2 * 2 * 5];

	public ThumbRingView(final Viewport uiViewport, final BooleanSupplier packageInterface, final ArenaSkin skin) {
		this.uiViewport = uiViewport;
		this.packageInterface = packageInterface;
		this.ringSkin = skin.ring;
		this.knobSkin = skin.knob;
		// The ring is a white disc with a transparent hole punched through it.
		final Pixmap ringPixmap = new Pixmap(TEXTURE, TEXTURE, Format.RGBA8888);
		final int mid = TEXTURE / 2;
		ringPixmap.setColor(Color.WHITE);
		ringPixmap.fillCircle(mid, mid, mid - 1);
		// Without Blending.None the transparent fill would blend over the white and leave it,
		// instead of clearing the hole.
		ringPixmap.setBlending(Blending.None);
		ringPixmap.setColor(0, 0, 0, 0);
		// The outer radius is mid - 1 = 63 and the hole's is mid - 7 = 57, so the band is about
		// six pixels wide on a 128 texture.
		ringPixmap.fillCircle(mid, mid, mid - 7);
		this.ring = texture(ringPixmap);
		final Pixmap discPixmap = new Pixmap(TEXTURE, TEXTURE, Format.RGBA8888);
		discPixmap.setColor(Color.WHITE);
		discPixmap.fillCircle(mid, mid, mid - 1);
		this.disc = texture(discPixmap);
		// The skin's marker when it has one, the generated triangle otherwise.
		this.marker = skin.marker != null ? skin.marker : triangle();
		// Only a generated marker is disposed, so a skin's marker is never disposed here.
		this.markerDrawn = skin.marker == null;
		this.markerTurn = markerDrawn ? 0 : skin.markerTurn;
		this.markerSize = markerDrawn ? 1 : skin.markerSize;
	}

	/**
	 * Writes the center and radius in screen pixels into box[0..2], so box needs at least three
	 * entries. Values are zero until layout has run.
	 */
	public void box(final float[] box) {
		box[0] = centerX;
		box[1] = centerY;
		box[2] = radius;
	}

	@Override
	public void dispose() {
		ring.dispose();
		disc.dispose();
		if (markerDrawn) {
			marker.dispose();
		}
	}

	/** The stick's usual rectangle in UI units: a square sized from the screen height and at least
	 * {@link #MIN_MM} across, near the left edge of the screen bounds. */
	public void usualRect(final float remap, final float[] screen, final float[] out) {
		final float screenSide = uiViewport.getScreenHeight();
		// A platform reporting zero ppi would otherwise divide by zero.
		final float ppi = Math.max(1, Gdx.graphics.getPpiY());
		final float touch = Math.max(
				(screenSide / ppi >= TABLET_MIN_HEIGHT_INCHES ? TABLET_HEIGHT_PART : PHONE_HEIGHT_PART) * screenSide
						* remap,
				ppi * (MIN_MM / 25.4F));
		// Turns pixels into UI units. E.g. height 1080 px at 400 ppi is 2.7 in, a phone: 0.18 *
		// 1080 = 194.4 px (remap 1), above the 141.7 px minimum; with screen[2] = 0.6 the side is
		// 194.4 / 1800 = 0.108.
		final float side = touch / (screenSide / screen[2]);
		out[0] = screen[0] + 0.05F;
		// A fixed top offset, since UI y runs from the top.
		out[1] = 0.215F;
		out[2] = side;
		out[3] = side;
	}

	/** Places the stick through the effective {@link TouchHudLayout} and stores its center and radius in
	 * screen pixels. */
	public void layout(final float remap) {
		final float[] screenBounds = this.screen;
		HudScreen.bounds(uiViewport, packageInterface.getAsBoolean(), screenBounds);
		final float[] rect = usual;
		usualRect(remap, screenBounds, rect);
		TouchHudLayout.effective().place(TouchHudLayout.Element.STICK, rect, screenBounds[0], screenBounds[1],
				screenBounds[3], screenBounds[4], placed);
		final float[] placedRect = placed;
		final float pixelsPerWorldUnit = uiViewport.getScreenHeight() / screen[2];
		// The placed rectangle's side is the diameter, so half of it in pixels is the radius.
		radius = placedRect[2] * pixelsPerWorldUnit / 2;
		// The placed x is relative to the screen's left bound screen[0], which is taken off before
		// converting to pixels.
		centerX = (placedRect[2] / 2 + placedRect[0] - screen[0]) * pixelsPerWorldUnit + uiViewport.getScreenX();
		// Screen y runs from the bottom edge, UI y from the top.
		centerY = uiViewport.getScreenY() + (screen[2] - (placedRect[1] + placedRect[3] / 2)) * pixelsPerWorldUnit;
	}

	/** Draws the ring, then either the hero icon with its marker, or the knob, which follows a held finger
	 * up to 0.7 of the ring's radius. */
	public void render(final SpriteBatch batch, final boolean held, final float touchX, final float touchY,
			final Texture heroTexture, final boolean heroPressed, final float heroDirX, final float heroDirY,
			final long millis) {
		temp.set(centerX, centerY);
		uiViewport.unproject(temp);
		final float cx = temp.x;
		final float cy = temp.y;
		// World units per screen pixel, for turning the pixel radius back into world units; the
		// floor of 1 guards a zero-height viewport.
		final float scale = uiViewport.getWorldHeight() / Math.max(1, uiViewport.getScreenHeight());
		final float pixelRadius = radius * scale;
		final float alpha = held ? HELD_ALPHA : IDLE_ALPHA;
		final Color tint = color;
		tint.set(ringSkin != null ? Color.WHITE : GREEN);
		// mul scales every channel, alpha included, so the fallback green also darkens as it
		// fades.
		tint.mul(alpha);
		batch.setColor(tint);
		final Texture ringTexture = ringSkin != null ? ringSkin : ring;
		batch.draw(ringTexture, cx - pixelRadius, cy - pixelRadius, pixelRadius * 2, pixelRadius * 2);
		if (heroPressed && heroTexture != null) {
			renderHero(batch, heroTexture, cx, cy, pixelRadius, heroDirX, heroDirY, millis);
		}
		else {
			float markerCx = cx;
			float markerCy = cy;
			if (held) {
				temp.set(touchX, touchY);
				uiViewport.unproject(temp);
				final float dx = temp.x - cx;
				final float dy = temp.y - cy;
				final float distance = (float) Math.sqrt(dy * dy + dx * dx);
				final float reach = pixelRadius * 0.7F;
				// Pulls a finger beyond reach back onto the reach circle. E.g. radius 100, finger
				// 140 away: clamp = 70 / 140 = 0.5. The distance check keeps a zero distance from
				// dividing.
				final float clamp = distance > reach && distance > 0 ? reach / distance : 1;
				markerCx = dx * clamp + cx;
				markerCy = dy * clamp + cy;
			}
			final float knob = pixelRadius * 0.4F;
			tint.set(knobSkin != null ? Color.WHITE : GREEN);
			// The knob stays 0.1 more opaque than the ring: 0.45 idle, 0.8 held.
			tint.mul(alpha + 0.1F);
			batch.setColor(tint);
			final Texture knobTexture = knobSkin != null ? knobSkin : disc;
			batch.draw(knobTexture, markerCx - knob, markerCy - knob, knob * 2, knob * 2);
		}
		// Resets the batch colour so later draws are not tinted.
		batch.setColor(Color.WHITE);
	}

	/** Draws the pulsing hero knob, the hero texture in a fan inside it, and a marker outside the ring
	 * pointing along the hero direction. */
	private void renderHero(final SpriteBatch batch, final Texture hero, final float cx, final float cy,
			final float radius, final float heroDirX, final float heroDirY, final long millis) {
		// Swings between 0.6 and 1.0 with a period of 2π * 260, about 1634 ms.
		final float hoverPulse = 0.8F + 0.2F * (float) Math.sin(millis / 260.0);
		final float knob = radius * 0.4F;
		final float opening = knob * KNOB_INNER;
		final Color tint = color;
		tint.set(knobSkin != null ? Color.WHITE : GOLD);
		tint.mul(hoverPulse);
		batch.setColor(tint);
		// The fallback uses the ring, not the disc, so the hero icon drawn next shows through its
		// hole.
		final Texture knobTexture = knobSkin != null ? knobSkin : ring;
		batch.draw(knobTexture, cx - knob, cy - knob, knob * 2, knob * 2);
		batch.setColor(Color.WHITE);
		fillFan(fan, cx, cy, opening, Color.WHITE.toFloatBits(), ICON_USED);
		batch.draw(hero, fan, 0, fan.length);
		// The direction's angle in degrees, shared by the marker's position and rotation.
		final float angle = (float) Math.toDegrees(Math.atan2(heroDirY, heroDirX));
		// At 1.3 times the radius the marker sits outside the ring.
		final float fixedMarkerRadius = radius * 1.3F;
		final float markerRadius = radius * 0.2F;
		final float markerCx = cx + (float) Math.cos(Math.toRadians(angle)) * fixedMarkerRadius;
		final float markerCy = cy + (float) Math.sin(Math.toRadians(angle)) * fixedMarkerRadius;
		// The generated triangle is tinted gold; a skin marker keeps its own colours.
		tint.set(markerDrawn ? GOLD : Color.WHITE);
		tint.mul(hoverPulse);
		batch.setColor(tint);
		// The marker's larger side fits the marker box, keeping its aspect ratio.
		final float extent = Math.max(marker.getWidth(), marker.getHeight());
		// E.g. a 128 by 64 marker with markerRadius 10 and size 1 is drawn 20 by 10.
		final float markerWidth = markerSize * markerRadius * 2 * marker.getWidth() / extent;
		final float markerHeight = markerRadius * 2 * markerSize * marker.getHeight() / extent;
		// The origin is the marker's center, so it rotates in place.
		batch.draw(marker, markerCx - markerWidth / 2, markerCy - markerHeight / 2, markerWidth / 2, markerHeight / 2,
				markerWidth, markerHeight, 1, 1, angle + markerTurn, 0, 0, marker.getWidth(), marker.getHeight(), false,
				false);
	}

	/** Projects the offset onto two axes: {@code out[0]} onto (facingX, facingY) and {@code out[1]} onto
	 * (screenX, screenY), which is replaced by (fallbackX, fallbackY) when nearly zero. A zero-length axis
	 * gives zero. */
	public static void screenDirection(final float offsetX, final float offsetY, final float facingX,
			final float facingY, float screenX, float screenY, final float fallbackX, final float fallbackY,
			final float[] out) {
		// A squared length under 0.0001 means a length under 0.01.
		if (screenY * screenY + screenX * screenX < 0.0001F) {
			screenX = fallbackX;
			screenY = fallbackY;
		}
		final float screenLength = (float) Math.sqrt(screenY * screenY + screenX * screenX);
		final float facingLength = (float) Math.sqrt(facingY * facingY + facingX * facingX);
		out[0] = facingLength > 0 ? (facingY * offsetY + facingX * offsetX) / facingLength : 0;
		out[1] = screenLength > 0 ? (offsetY * screenY + offsetX * screenX) / screenLength : 0;
	}

	/** Fills {@code out} with a center-origin fan of position, color and uv vertices, four per segment. The
	 * uv is centered at (0.5, 0.5) and reaches {@code hole} around it, with v running downward. */
	public static void fillFan(final float[] out, final float cx, final float cy, final float radius,
			final float color, final float hole) {
		// Four vertices of five floats per segment; a length not divisible by 20 leaves the tail
		// unwritten.
		final int segments = out.length / (4 * 5);
		int at = 0;
		for (int i = 0; i < segments; i++) {
			final double a0 = (i * 2 * Math.PI) / segments;
			final double a1 = ((i + 1) * 2 * Math.PI) / segments;
			at = vertex(out, at, cx, cy, color, 0.5F, 0.5F);
			at = vertex(out, at, cx + (float) (Math.cos(a0) * radius), cy + (float) (Math.sin(a0) * radius), color,
					0.5F + (float) (Math.cos(a0) * hole), 0.5F - (float) (Math.sin(a0) * hole));
			at = vertex(out, at, cx + (float) (Math.cos(a1) * radius), cy + (float) (Math.sin(a1) * radius), color,
					0.5F + (float) (Math.cos(a1) * hole), 0.5F - (float) (Math.sin(a1) * hole));
			// The batch draws quads, so the last vertex repeats to make a degenerate one.
			at = vertex(out, at, cx + (float) (Math.cos(a1) * radius), cy + (float) (Math.sin(a1) * radius), color,
					0.5F + (float) (Math.cos(a1) * hole), 0.5F - (float) (Math.sin(a1) * hole));
		}
	}

	private static int vertex(final float[] out, int at, final float x, final float y, final float color,
			final float u, final float v) {
		out[at++] = x;
		out[at++] = y;
		out[at++] = color;
		out[at++] = u;
		out[at++] = v;
		return at;
	}

	/** Uploads the pixmap as a linearly filtered texture and disposes the pixmap. */
	private static Texture texture(final Pixmap pixmap) {
		final Texture texture = new Texture(pixmap);
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		pixmap.dispose();
		return texture;
	}

	private static Texture triangle() {
		final Pixmap pixmap = new Pixmap(TEXTURE, TEXTURE, Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		// The tip sits at the right middle, pointing along +x, which is why the generated marker
		// needs a turn of zero.
		pixmap.fillTriangle(TEXTURE - 2, TEXTURE / 2, 2, 2, 2, TEXTURE - 3);
		return texture(pixmap);
	}
}
