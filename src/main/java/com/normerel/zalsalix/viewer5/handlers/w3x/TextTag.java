/*
 * Holds a floating text's state and advances it. Setters change fields at any time. update moves
 * the position by velocity times the elapsed seconds, adds those seconds to the age, and reports
 * when a non-permanent text has reached its lifetime.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * A floating text in the world that scripts and the game show above units and points (bounties,
 * critical strikes, script messages): where it stands and how fast it drifts, its text, color and
 * height, how long it lives and when it starts to fade, unless it is permanent. Its text tag ids
 * come from their own pool of the simulation's handle ids.
 */
public class TextTag {
	private final Vector3 position;
	private final Vector2 velocity;
	private String text;
	private final Color color;
	private float lifetime;
	private float fadeStart;
	private float height;
	private final int handleId;
	private boolean permanent;
	private boolean centeredOnPoint;
	/** The seconds that the text has shown. */
	private float age;
	private boolean visible = true;
	/** A suspended text neither drifts nor ages. */
	private boolean suspended;

	public TextTag(final Vector3 position, final Vector2 velocity, final String text, final Color color,
			final float lifetime, final float fadeStart, final float height, final int handleId) {
		// The position and velocity vectors are kept rather than copied, so update and the setters
		// change the caller's objects too.
		this.position = position;
		this.velocity = velocity;
		this.text = text;
		// The colour is copied, so setColor leaves the caller's Color untouched.
		this.color = new Color(color);
		this.lifetime = lifetime;
		this.fadeStart = fadeStart;
		this.height = height;
		this.handleId = handleId;
	}

	/** A permanent text stays until it is destroyed, whatever its life time. */
	public void setPermanent(final boolean permanent) {
		this.permanent = permanent;
	}

	public void setText(final String text) {
		this.text = text;
	}

	/** The height of its letters, in the world's units of the screen. */
	public void setFontHeight(final float height) {
		this.height = height;
	}

	public void setPosition(final float x, final float y, final float z) {
		this.position.set(x, y, z);
	}

	/** Its colour, as red, green, blue and alpha bytes. */
	public void setColor(final int red, final int green, final int blue, final int alpha) {
		// Each channel is masked to its low byte and scaled to [0, 1]: 255 gives 1.0, 128 gives
		// about 0.502, and 256 wraps to 0.
		this.color.set((red & 0xFF) / 255f, (green & 0xFF) / 255f, (blue & 0xFF) / 255f, (alpha & 0xFF) / 255f);
	}

	/** How far it drifts in a second. */
	public void setVelocity(final float x, final float y) {
		this.velocity.set(x, y);
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public void setSuspended(final boolean suspended) {
		this.suspended = suspended;
	}

	/** The seconds that it has shown already. */
	public void setLifetime(final float age) {
		// Sets the age that update compares with the total set by setLifetimeDuration.
		this.age = age;
	}

	/** The seconds that it shows in all, unless it is permanent. */
	public void setLifetimeDuration(final float lifetime) {
		this.lifetime = lifetime;
	}

	/** The age at which it starts to fade. */
	public void setFadeStart(final float fadeStart) {
		this.fadeStart = fadeStart;
	}

	/** Drifts and ages by the seconds passed; whether its life is over. */
	public boolean update(final float deltaSeconds) {
		if (this.suspended) {
			// A suspended text reports that it is not finished, even when its age is already past
			// its lifetime.
			return false;
		}
		// Movement is in x and y only; update never changes z.
		this.position.add(this.velocity.x * deltaSeconds, this.velocity.y * deltaSeconds, 0);
		this.age += deltaSeconds;
		// Example: with lifetime 2 and steps of 0.5 seconds, the fourth update brings the age to
		// 2.0 and returns true.
		return !this.permanent && (this.age >= this.lifetime);
	}

	/** A text centered on its point rather than starting at it. */
	public void setCenteredOnPoint(final boolean centeredOnPoint) {
		this.centeredOnPoint = centeredOnPoint;
	}
}
