/*
 * Darkens or brightens the whole back buffer from the gamma option by drawing one tinted white
 * quad over it with a matching blend mode, then restores the batch colour and the usual alpha
 * blending. A 1x1 white texture is created lazily and rebuilt whenever the application object or
 * the graphics context generation changes. disposeLost drops that texture. The fixed projection
 * maps the unit square onto the full viewport.
 */
package com.normerel.zalsalix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.normerel.zalsalix.util.GraphicsContext;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.GameOptions;

/**
 * Full-screen gamma/brightness overlay applied after all other rendering,
 * using GL blend functions:
 * - 50 = neutral (no overlay drawn)
 * - <50 = multiply the screen down, by up to 50% at 0
 * - >50 = add a multiple of the screen to itself, up to 35% at 100
 */
final class GammaOverlay {

    private static final float MAX_DARKEN = 0.50f;
    private static final float MAX_BRIGHTEN = 0.35f;

    private static Texture white;
    private static Object whiteContext;
    private static int whiteGeneration;
    private static final Matrix4 PROJECTION = new Matrix4();

    static {
        // The unit square covers the whole viewport, so a 1x1 draw fills the screen.
        PROJECTION.setToOrtho2D(0, 0, 1, 1);
    }

    private GammaOverlay() {
    }

    public static void disposeLost() {
        final Texture lost = white;
        // The fields are cleared before disposal, so the next render builds a new texture.
        white = null;
        whiteContext = null;
        if (lost != null) {
            lost.dispose();
        }
    }

    public static void render(final SpriteBatch batch) {
        final int value = GameOptions.get().getGamma();
        // At the neutral value nothing is drawn and the batch state is left unchanged.
        if (value == 50) {
            return;
        }

        if (white == null || whiteContext != Gdx.app || whiteGeneration != GraphicsContext.generation()) {
            whiteContext = Gdx.app;
            whiteGeneration = GraphicsContext.generation();
            final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            white = new Texture(pixmap);
            pixmap.dispose();
        }

        // Maps gamma 0..100 onto -1..1; 80 gives 0.6.
        final float norm = (value - 50) / 50f;
        final float tint;
        if (norm > 0) {
            tint = norm * MAX_BRIGHTEN;
            // The result is dst*tint + dst, that is dst*(1+tint); gamma 80 gives a tint of 0.21,
            // and gamma 100 gives 1.35 times the screen.
            batch.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_ONE);
        } else {
            tint = 1.0f + (norm * MAX_DARKEN);
            // The result is dst*tint; gamma 20 gives 1 - 0.6*0.5 = 0.7, and gamma 0 gives 0.5.
            batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_SRC_COLOR);
        }

        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        // Covers the full back buffer whatever viewport was set earlier.
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        batch.setProjectionMatrix(PROJECTION);
        batch.setColor(tint, tint, tint, 1.0f);
        batch.begin();
        batch.enableBlending();
        batch.draw(white, 0.0f, 0.0f, 1.0f, 1.0f);
        batch.end();
        // Restores the white colour and standard alpha blending for the rest of the batch users.
        batch.setColor(Color.WHITE);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
}
