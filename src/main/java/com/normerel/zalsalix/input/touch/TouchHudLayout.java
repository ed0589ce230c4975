package com.normerel.zalsalix.input.touch;

import java.util.Arrays;
import java.util.Locale;

/**
 * Where the touch HUD's movable elements sit: an offset and a scale for each,
 * and whether the mirrorable ones are flipped for the left hand.
 *
 * <p>A copy is installed through {@link #install(TouchHudLayout)}, and it is
 * the copy that answers {@link #effective()} while touch input is active;
 * otherwise the untouched layout answers.</p>
 *
 * <p>Each offset axis is clamped to ±1 when set, and each scale to its
 * element's own range.</p>
 */
public final class TouchHudLayout {

    /**
     * What may be moved, which side it is anchored to, whether it mirrors, and
     * how far scaling can take it.
     */
    public enum Element {
        /** The unit-group slots. */
        GROUPS('G', true, true, true, true, 0.6f, 1.6f),
        /** The shift button. */
        SHIFT('S', false, false, false, true, 0.6f, 1.6f),
        /** The idle-worker button. */
        IDLE('I', false, false, false, true, 0.6f, 1.6f),
        /** The hero buttons. */
        HEROES('H', false, true, true, true, 0.6f, 1.6f),
        /** The stick. */
        STICK('T', false, false, false, false, 1.0f, 2.2f);

        /** Whether the element follows the right edge of its natural box. */
        public final boolean anchorRight;
        /** Whether the element follows the top edge of its natural box. */
        public final boolean anchorTop;
        public final boolean bySpan;
        /**
         * The one-letter tag written by toIni and read by parse. Keys must stay distinct, since
         * of() returns the first match.
         */
        public final char key;
        /** Whether the element is flipped when the layout is mirrored for left-handers. */
        public final boolean mirrors;
        /** Scale range, as multiples of the element's own rectangle. */
        public final float minScale;
        public final float maxScale;

        /**
         * Arguments follow the columns of the constants above: key, anchorRight, anchorTop,
         * bySpan, mirrors, minScale, maxScale.
         */
        private Element(final char key, final boolean anchorRight, final boolean anchorTop, final boolean bySpan,
                        final boolean mirrors, final float minScale, final float maxScale) {
            this.key = key;
            this.anchorRight = anchorRight;
            this.bySpan = bySpan;
            this.anchorTop = anchorTop;
            this.mirrors = mirrors;
            this.minScale = minScale;
            this.maxScale = maxScale;
        }

        /**
         * Returns null for an unknown key, which parse takes as a cue to skip the entry.
         */
        public static Element of(final char key) {
            for (final Element e : values()) {
                if (e.key == key) {
                    return e;
                }
            }
            return null;
        }
    }

    private static final float MAX_OFFSET = 1f;

    /**
     * These are the same bounds as the Element table. set() clamps with each element's own fields,
     * so changing these alone moves no clamp.
     */
    public static final float MAX_SCALE = 1.6f;
    public static final float MIN_SCALE = 0.6f;
    public static final float STICK_MAX_SCALE = 2.2f;

    /** The layout nobody has moved. */
    private static final TouchHudLayout USUAL = new TouchHudLayout();

    /** The layout answering {@link #effective()} while touch input is active. */
    private static volatile TouchHudLayout installed = USUAL;

    /**
     * The layout that is in force right now: the installed one while touch
     * input is active, the untouched one otherwise.
     */
    public static TouchHudLayout effective() {
        return TouchInputRouter.isActive() ? installed : USUAL;
    }

    /**
     * @return {@code value}, or {@code fallback} when it is NaN or infinite.
     *
     * <p>NaN compares false against everything, so it slips through a
     * {@code min}/{@code max} clamp untouched — and once stored it stays there,
     * because every later comparison against it is false too.</p>
     */
    private static float finite(final float value, final float fallback) {
        return (Float.isNaN(value) || Float.isInfinite(value)) ? fallback : value;
    }

    /**
     * Installs a copy of {@code layout}, so later edits to the instance handed
     * in do not reach the HUD.
     *
     * @param layout the layout to install
     */
    public static void install(final TouchHudLayout layout) {
        // A null layout throws here and leaves the previous one installed.
        installed = layout.copy();
    }

    /** A copy of the installed layout. */
    public static TouchHudLayout installed() {
        // Callers get a copy, so they can edit it and reinstall without touching the one in force.
        return installed.copy();
    }

    /** A neutral scale for every element. */
    private static float[] newScales() {
        final float[] scales = new float[Element.values().length];
        Arrays.fill(scales, 1f);
        return scales;
    }

    /**
     * @param whole a {@code Mirror:} flag and {@code Key:x,y,scale} entries, separated by whitespace; unknown keys
     *              and unreadable numbers are skipped
     */
    public static TouchHudLayout parse(final String whole) {
        final TouchHudLayout layout = new TouchHudLayout();
        if (whole == null) {
            return layout;
        }
        for (final String entry : whole.trim().split("\\s+")) {
            // Only entries with a one-letter key before the colon, or the mirror flag, go further.
            // An empty input splits to one empty entry and is skipped.
            if (entry.indexOf(':') != 1 && !entry.startsWith("Mirror:")) {
                continue;
            }
            try {
                if (entry.startsWith("Mirror:")) {
                    // Anything but "1" means unmirrored. The flag is set directly rather than
                    // through setMirrored, so the offsets that follow are stored exactly as toIni
                    // wrote them, with no sign flip.
                    layout.mirror = "1".equals(entry.substring(7));
                    continue;
                }
                final Element element = Element.of(entry.charAt(0));
                final String[] xy = entry.substring(2).split(",");
                // There must be exactly three fields. split drops trailing empties, so "G:1,2,"
                // counts as two and is skipped.
                if (element != null && xy.length == 3) {
                    // parseFloat accepts "NaN" and "Infinity", and set() would keep a NaN, so
                    // non-finite fields fall back to the neutral 0 offset or 1 scale.
                    layout.set(element, finite(Float.parseFloat(xy[0]), 0f), finite(Float.parseFloat(xy[1]), 0f),
                            finite(Float.parseFloat(xy[2]), 1f));
                }
            } catch (final NumberFormatException ignore) {
                // A corrupt field gives up on itself, not on the layout.
            }
        }
        return layout;
    }

    /**
     * Indexed by Element.ordinal(). The stored text goes by key, so reordering the constants does
     * not disturb saved layouts.
     */
    private final float[] offsetX;

    private final float[] offsetY;

    private final float[] scale;

    private boolean mirror;


    public TouchHudLayout() {
        offsetX = new float[Element.values().length];
        offsetY = new float[Element.values().length];
        scale = newScales();
    }

    /**
     * The x of the edge the element follows, mirrored across the area when the
     * element is mirrored.
     *
     * @param natural the element's natural box: x, y, width, height
     * @param left the area's left edge
     * @param right the area's right edge
     */
    public float anchorX(final Element element, final float[] natural, final float left, final float right) {
        final float body = element.anchorRight ? natural[0] + natural[2] : natural[0];
        // Reflects across the area's midline: with left 0 and right 1000, an edge at 100 lands at
        // 900.
        return isMirrored(element) ? left + right - body : body;
    }

    /**
     * Pulls the element's offsets back so its scaled box stays inside the area.
     */
    public void constrain(final Element element, final float[] natural, float areaLeft, float areaRight,
            final float areaTop, final float areaBottom) {
        final float w = natural[2] * scale[element.ordinal()];
        final float h = natural[3] * scale[element.ordinal()];

        // A right-anchored box extends leftward from its anchor. Mirroring turns that around, so
        // the two cancel when both hold.
        final boolean flipped = element.anchorRight ^ isMirrored(element);
        final float anchor = anchorX(element, natural, areaLeft, areaRight) - (flipped ? w : 0);
        // With anchorTop, the edge at natural[1]+natural[3] stays put: y 50, height 40 and scale
        // 1.5 give h 60 and top 30.
        final float top = (element.anchorTop ? natural[1] + natural[3] : natural[1]) - (element.anchorTop ? h : 0);

        // The offsets that put the box against each edge of the area; the x bounds may arrive in either order.
        final float leastX = areaLeft - anchor;
        // When the box is wider than the area, mostX falls below leastX. The min/max pair below
        // still yields a value between them.
        final float mostX = areaRight - w - anchor;
        final float leastY = areaTop - top;
        final float mostY = areaBottom - h - top;
        final int k = element.ordinal();
        offsetX[k] = Math.max(Math.min(leastX, mostX), Math.min(Math.max(leastX, mostX), offsetX[k]));
        // The y bounds are not reordered: a box taller than the area ends at mostY, since the min
        // is applied last.
        offsetY[k] = Math.min(mostY, Math.max(leastY, offsetY[k]));
    }

    /** A deep copy. */
    public TouchHudLayout copy() {
        final TouchHudLayout copy = new TouchHudLayout();
        copy.mirror = mirror;
        System.arraycopy(offsetX, 0, copy.offsetX, 0, offsetX.length);
        System.arraycopy(offsetY, 0, copy.offsetY, 0, offsetY.length);
        System.arraycopy(scale, 0, copy.scale, 0, scale.length);
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        // Compared through the printed text, so values that print the same at four decimals (three
        // for scale) count as equal. hashCode uses the same text to stay consistent.
        return other instanceof TouchHudLayout && ((TouchHudLayout) other).toIni().equals(toIni());
    }

    @Override
    public int hashCode() {
        return toIni().hashCode();
    }

    /** Whether the element is drawn mirrored. */
    public boolean isMirrored(final Element element) {
        return mirror && element.mirrors;
    }

    /** Whether nothing has been moved, scaled or mirrored. */
    public boolean isUsual() {
        // Every element is listed by hand, so a new Element must be added here too.
        return !mirror && isUsual(Element.GROUPS) && isUsual(Element.SHIFT) && isUsual(Element.IDLE)
                && isUsual(Element.HEROES) && isUsual(Element.STICK);
    }

    /** How far the element has been moved horizontally. */
    public float offsetX(final Element element) {
        return offsetX[element.ordinal()];
    }

    /** How far the element has been moved vertically. */
    public float offsetY(final Element element) {
        return offsetY[element.ordinal()];
    }

    /**
     * Where the element lands: its natural box scaled, mirrored and moved, then
     * kept inside the area, written into {@code box}.
     */
    public void place(final Element element, final float[] natural, final float left, final float right,
            final float top, final float bottom, final float[] box) {
        // Nothing moved: the natural box stands.
        if (isUsual(element)) {
            // The natural box is returned as is, without the clamp into the area below. box needs
            // room for four values.
            System.arraycopy(natural, 0, box, 0, 4);
            return;
        }
        final int k = element.ordinal();
        final float w = natural[2] * scale[k];
        final float h = natural[3] * scale[k];

        // The anchored edges of the natural box, mirrored across the area along with the side they sit on.
        boolean rightSide = element.anchorRight;
        float anchor = rightSide ? natural[0] + natural[2] : natural[0];
        final float origin = element.anchorTop ? natural[1] + natural[3] : natural[1];
        if (isMirrored(element)) {
            // Mirroring moves the anchor across the area and puts the box on the other side of it.
            anchor = left + right - anchor;
            rightSide = !rightSide;
        }

        // For example, right-anchored at x 800 with width 100 and scale 1.2, unmirrored: anchor
        // 900 and w 120, so x is 780 plus the offset.
        float x = (rightSide ? anchor - w : anchor) + offsetX[k];
        float y = (element.anchorTop ? origin - h : origin) + offsetY[k];
        // Kept inside the area.
        x = Math.max(left, Math.min(right - w, x));
        y = Math.min(bottom - h, Math.max(top, y));

        box[0] = x;
        box[1] = y;
        box[2] = w;
        box[3] = h;
    }

    /** Back to the natural layout, unmirrored. */
    public void reset() {
        mirror = false;
        Arrays.fill(offsetX, 0f);
        Arrays.fill(offsetY, 0f);
        Arrays.fill(scale, 1f);
    }

    /** The element's scale, as a multiple of its natural size. */
    public float scale(final Element element) {
        return scale[element.ordinal()];
    }

    /** Sets all three at once, clamped into range. */
    public void set(final Element element, final float x, final float y, final float s) {
        final int k = element.ordinal();
        // Offsets are held to ±1 only here; constrain() may write larger ones. NaN passes through
        // Math.min/max, so inputs must be finite.
        offsetX[k] = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, x));
        offsetY[k] = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, y));
        scale[k] = Math.max(element.minScale, Math.min(element.maxScale, s));
    }

    /**
     * Turns the mirrorable elements over for the left hand; their horizontal
     * offsets change sign with them, so switching back restores what was
     * arranged.
     */
    public void setMirrored(final boolean mirror) {
        // Without this, a repeated call would flip the offsets a second time.
        if (mirror == this.mirror) {
            return;
        }
        this.mirror = mirror;
        for (final Element element : Element.values()) {
            if (element.mirrors) {
                // An offset of 0.2 becomes -0.2, keeping the element the same distance from its
                // mirrored anchor.
                offsetX[element.ordinal()] = -offsetX[element.ordinal()];
            }
        }
    }


    /** A leading {@code Mirror:} flag, then {@code Key:x,y,scale} for every element. */
    public String toIni() {
        final StringBuilder ini = new StringBuilder("Mirror:").append(mirror ? 1 : 0);
        for (final Element element : Element.values()) {
            final int k = element.ordinal();
            ini.append(' ').append(element.key).append(':')
                    .append(String.format(Locale.ROOT, "%.4f,%.4f,%.3f", offsetX[k], offsetY[k], scale[k]));
        }
        return ini.toString();
    }

    /** Whether the layout is mirrored for the left hand. */
    public boolean isMirrored() {
        return mirror;
    }

    /** Resets a single element. */
    public void reset(final Element element) {
        // The mirror flag is left alone.
        final int k = element.ordinal();
        offsetX[k] = 0f;
        offsetY[k] = 0f;
        scale[k] = 1f;
    }

    public boolean isUsual(final Element element) {
        final int k = element.ordinal();
        // Exact compares hold for untouched values and for ones read back from "0.0000" and
        // "1.000". A mirrored element is never usual, even unmoved.
        return offsetX[k] == 0f && offsetY[k] == 0f && scale[k] == 1f && !isMirrored(element);
    }

}
