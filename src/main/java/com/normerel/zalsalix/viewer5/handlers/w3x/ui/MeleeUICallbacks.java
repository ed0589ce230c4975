/*
 * Adapts one MeleeUI to the hero arena icon, console-top and replay chat callback interfaces by
 * forwarding each call to that UI, so one object can be registered for all three.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayPlayback;

public final class MeleeUICallbacks implements HeroArenaBar.Icons, ControlGroupBar.ConsoleTop, ReplayPlayback.ChatListener {
    public final MeleeUI ui;

    public MeleeUICallbacks(MeleeUI ui) {
        this.ui = ui;
    }

    @Override
    public final float over(float x, float y) {
        return ui.consoleRightTop(x, y);
    }

    @Override
    public final Texture icon(Object showMesh, boolean animationTime) {
        // The held UI is passed as the first argument to a static MeleeUI helper along with both
        // parameters unchanged, and its texture is returned as is.
        return MeleeUI.$r8$lambda$vKowpfFn3wKlvgJ_e_Kp5KTSGPA(this.ui, showMesh, animationTime);
    }

    @Override
    public final void chat(int keysPressed, int btnId, int collisionShapeId, String payload) {
        MeleeUI.$r8$lambda$Wf867pLf65j1aX5dyh6oyfzQw5s(this.ui, keysPressed, btnId, collisionShapeId, payload);
    }
}
