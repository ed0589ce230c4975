/*
 * Holds the state of a placed image: a file path, a fixed size and origin, a mutable position, a
 * numeric type and display flags, plus a handle id that is assigned after construction through
 * setHandleId. getMinX and getMinY subtract the origin from the position to give the lower corner.
 * isDrawn combines four flags, so an image is drawn only when it is not destroyed, shown, rendered
 * and set to render always. destroy only marks the object, which stays readable afterwards.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.interpreter.ast.util.CHandle;

public final class CImage implements CHandle {
    /**
     * handleId starts at this value, so isValid stays false until setHandleId stores another id.
     */
    public static final int INVALID_ID = -1;

    public static final int TYPE_SELECTION = 1;
    public static final int TYPE_INDICATOR = 2;
    public static final int TYPE_OCCLUSION_MASK = 3;
    public static final int TYPE_UBERSPLAT = 4;

    private int handleId = -1;
    private final String file;
    private final float sizeX;
    private final float sizeY;
    private final float originX;
    private final float originY;
    private float x;
    private float y;
    private float z;
    private boolean shown = true;
    private boolean render = true;
    private boolean renderAlways;
    private int color = -1;
    private boolean aboveWater;
    private boolean useWaterAlpha;
    private boolean constantHeight;
    private float height;
    private int imageType;
    private boolean destroyed;

    public CImage(final String file, final float sizeX, final float sizeY, final float x, final float y,
            final float z, final float originX, final float originY, final int imageType) {
        // A null path is stored as empty, so getFile never returns null.
        this.file = file == null ? "" : file;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.x = x;
        this.y = y;
        this.z = z;
        this.originX = originX;
        this.originY = originY;
        // Any type number is accepted here; isKnownType is a separate check.
        this.imageType = imageType;
    }

    /**
     * Accepts 1 through 4 inclusive, so 0 or 5 return false.
     */
    public static boolean isKnownType(final int value) {
        return value >= TYPE_SELECTION && value <= TYPE_UBERSPLAT;
    }

    public void destroy() {
        this.destroyed = true;
    }

    public int getColor() {
        return this.color;
    }

    public String getFile() {
        return this.file;
    }

    @Override
    public int getHandleId() {
        return this.handleId;
    }

    public float getHeight() {
        return this.height;
    }

    public int getImageType() {
        return this.imageType;
    }

    /**
     * With x = 10 and originX = 2 the lower edge is 8; the same rule gives getMinY.
     */
    public float getMinX() {
        return this.x - this.originX;
    }

    public float getMinY() {
        return this.y - this.originY;
    }

    public float getSizeX() {
        return this.sizeX;
    }

    public float getSizeY() {
        return this.sizeY;
    }

    public float getZ() {
        return this.z;
    }

    public boolean isAboveWater() {
        return this.aboveWater;
    }

    public boolean isConstantHeight() {
        return this.constantHeight;
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public boolean isDrawn() {
        // renderAlways starts false, so a new image is not drawn until setRenderAlways(true), even
        // though shown and render start true.
        return !this.destroyed && this.shown && this.render && this.renderAlways;
    }

    public boolean isShown() {
        return this.shown;
    }

    public boolean isValid() {
        return this.handleId != INVALID_ID;
    }

    public void setAboveWater(final boolean aboveWater, final boolean useWaterAlpha) {
        this.aboveWater = aboveWater;
        this.useWaterAlpha = useWaterAlpha;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    /**
     * height is stored even when constantHeight is false.
     */
    public void setConstantHeight(final boolean constantHeight, final float height) {
        this.constantHeight = constantHeight;
        this.height = height;
    }

    public void setHandleId(final int handleId) {
        this.handleId = handleId;
    }

    public void setImageType(final int imageType) {
        this.imageType = imageType;
    }

    public void setPosition(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRender(final boolean render) {
        this.render = render;
    }

    public void setRenderAlways(final boolean renderAlways) {
        this.renderAlways = renderAlways;
    }

    public void setShown(final boolean shown) {
        this.shown = shown;
    }
}
