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
	private final String text;
	private final Color color;
	private final float lifetime;
	private final float fadeStart;
	private final float height;
	private final int handleId;
	private boolean permanent;
	private boolean centeredOnPoint;

	public TextTag(final Vector3 position, final Vector2 velocity, final String text, final Color color,
			final float lifetime, final float fadeStart, final float height, final int handleId) {
		this.position = position;
		this.velocity = velocity;
		this.text = text;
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

	/** A text centered on its point rather than starting at it. */
	public void setCenteredOnPoint(final boolean centeredOnPoint) {
		this.centeredOnPoint = centeredOnPoint;
	}
}
