/*
 * Handle whose savable fields are kept in a State object. The handle id is read from that state,
 * and Integer.MIN_VALUE stands both for no state and for a state never given an id. State.copy
 * duplicates every field into a new State, so changing the copy's fields leaves the source
 * unchanged.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedDefault;

public interface SimulationRenderComponentUbersplat extends CHandle {
    @Override
    default int getHandleId() {
        final State state = getState();
        return state == null ? Integer.MIN_VALUE : state.handleId;
    }

    void destroy();

    void finish();

    State getState();

    void reset();

    void setRender(boolean render);

    void setRenderAlways(boolean renderAlways);

    void show(boolean shown);

    final class State {
        public String name;
        public float x;
        public float y;
        public int red;
        public int green;
        public int blue;
        public int alpha;
        public boolean forcePaused;
        public boolean noBirthTime;
        /**
         * shown and render default to true, unlike the other booleans, so a new State starts shown
         * and rendered.
         */
        public boolean shown = true;
        public boolean render = true;
        public boolean renderAlways;
        public boolean finished;
        public boolean destroyed;
        public float age;
        public float finishedAge;
        /**
         * SavedDefault records the non-zero defaults of handleId and imageId as strings that match
         * their initializers.
         */
        @SavedDefault("-2147483648")
        public int handleId = Integer.MIN_VALUE;
        @SavedDefault("-1")
        public int imageId = -1;

        public State copy() {
            final State copy = new State();
            copy.name = this.name;
            copy.x = this.x;
            copy.y = this.y;
            copy.red = this.red;
            copy.green = this.green;
            copy.blue = this.blue;
            copy.alpha = this.alpha;
            copy.forcePaused = this.forcePaused;
            copy.noBirthTime = this.noBirthTime;
            copy.shown = this.shown;
            copy.render = this.render;
            copy.renderAlways = this.renderAlways;
            copy.finished = this.finished;
            copy.destroyed = this.destroyed;
            copy.age = this.age;
            copy.finishedAge = this.finishedAge;
            copy.handleId = this.handleId;
            copy.imageId = this.imageId;
            return copy;
        }
    }
}
