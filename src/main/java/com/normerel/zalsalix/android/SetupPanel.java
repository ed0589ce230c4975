package com.normerel.zalsalix.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.SetupWindow;
import com.normerel.zalsalix.launcher.SkinArt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The setup window on Android, drawn as an overlay panel.
 *
 * <p>With skin art the panel is drawn from the equipped skin (see {@link #skinned}); without
 * it the same screen is drawn in a plain palette (see {@link #plain}).
 *
 * <p>{@link #view} is attached by the host once and shown/hidden on demand; a window with an
 * unchanged {@link #signature} only refreshes the live widgets instead of rebuilding them.
 */
final class SetupPanel {
    /** Plain-style fallback colors. */
    private static final int PLAIN_BACKGROUND = 0xFF0A0C16;
    private static final int PLAIN_TITLE = 0xFFF5C518;
    private static final int PLAIN_GREY = 0xFFBDB6A6;

    private final DataFolderActivity activity;
    private final boolean tablet;
    private final float boardWidth;
    private final Consumer<SetupWindow.Act> actions;
    /** The panel view for the host to attach to its content frame. */
    final FrameLayout view;
    /** Identity of the drawn window (see {@link #signature}); panels only rebuild when it changes. */
    private String shown = "";
    /** Live row views of the current draw, refreshed in place while the signature holds. */
    private final List<SetupBars.Row> rows = new ArrayList<>();
    /** The corner notes of the current draw, refreshed in place like the rows. */
    private TextView noteLeft, noteRight;

    public SetupPanel(final DataFolderActivity activity, final boolean tablet, final float boardWidth,
                      final Consumer<SetupWindow.Act> actions) {
        this.activity = activity;
        this.tablet = tablet;
        this.boardWidth = boardWidth;
        this.actions = actions;
        // Hidden until the first show().
        this.view = new FrameLayout(activity);
        this.view.setClickable(true); // swallow touches behind the panel
        this.view.setVisibility(View.GONE);
    }

    /** Lays out the one corner-notes line shared by the plain and skinned palettes. */
    private void addNotes(final LinearLayout card, final SetupWindow window, final int color, final Typeface typeface,
            final float gapBefore, final int width) {
        // With both notes empty no row is added and noteLeft/noteRight stay null; show() checks
        // for that before refreshing.
        if (window.noteLeft.isEmpty() && window.noteRight.isEmpty()) {
            return;
        }
        final LinearLayout row = new LinearLayout(this.activity);
        final TextView left = label(window.noteLeft, smallSize(), color, typeface);
        final TextView right = label(window.noteRight, smallSize(), color, typeface);
        right.setGravity(Gravity.END);
        // Kept so show() can update the texts without rebuilding.
        this.noteLeft = left;
        this.noteRight = right;
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(gapBefore);
        card.addView(row, lp);
    }

    /** Lays out the tracked step rows shared by the plain and skinned palettes. */
    private void addSteps(final LinearLayout card, final SetupWindow window, final SkinCache.Art art,
            final int nameColor, final int statusColor, final Typeface typeface,
            final float gapBefore, final int width) {
        // Rows are kept in step order; show() matches them to steps by index.
        for (final SetupWindow.Step step : window.steps()) {
            final SetupBars.Row row = new SetupBars.Row(this.activity, art, step, nameColor, statusColor, typeface,
                this.activity.scale() * smallSize(), px(barH()), px(unit()));
            // The same list show() refreshes in place.
            this.rows.add(row);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = px(gapBefore);
            card.addView(row, lp);
        }
    }

    /** Progress bar height. */
    private float barH() {
        // Worked example: 96 * 0.34 = 32.64 on phones, 114 * 0.34 = 38.76 on tablets.
        return this.buttonH() * 0.34f;
    }

    /** Setup button height. */
    private float buttonH() {
        return this.tablet ? 114f : 96f;
    }

    /** One setup button's layout params: the right inset separates it from the next. */
    private LinearLayout.LayoutParams buttonParams(final float gap, final float right) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, px(this.buttonH()));
        lp.leftMargin = px(gap);
        lp.rightMargin = px(right);
        return lp;
    }

    /** Card width: most of the board, capped. */
    private float dialogW() {
        // Worked example: a 1000 board gives 940; a 2000 board on a phone gives 1200, the cap.
        final float widthCap = this.tablet ? 1760f : 1200f;
        return Math.min(this.boardWidth * 0.94f, widthCap);
    }

    /** One skinned setup button, with the click sound. */
    private View glue(final SetupWindow.Button button, final SkinCache.Art art) {
        final LauncherKit.GlueButton view = new LauncherKit.GlueButton(this.activity, art,
            px(this.buttonH()), px(this.textSize()));
        view.setText(button.label);
        view.setMinWidth(px(this.buttonH() * 3f));
        view.setPadding(px(this.buttonH() * 0.45f), 0, px(this.buttonH() * 0.45f), 0);
        view.setOnClickListener(v -> {
            // Read once into a local so the null check and the call use the same value.
            final LauncherKit.Clicks clicks = LauncherKit.clicks;
            if (clicks != null) {
                clicks.play(false);
            }
            this.actions.accept(button.act);
        });
        // Tooltips are set only for buttons that have a tip.
        if (button.tip != null) {
            view.setTooltipText(button.tip);
        }
        return view;
    }

    private float iconSize() {
        return this.tablet ? 150f : 100f;
    }

    /** A text view in the given size, color and font. */
    private TextView label(final CharSequence text, final float dp, final int argb, final Typeface typeface) {
        final TextView view = new TextView(this.activity);
        view.setText(text);
        // Sizes go through the host scale in pixels, so text follows the app's UI scale rather
        // than the system font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.scale() * dp);
        view.setTextColor(argb);
        view.setTypeface(typeface);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * A setup "button" drawn as bare underlined text, brighter while pressed, hovered or
     * focused.
     */
    private View link(final SetupWindow.Button button, final int color, final Typeface typeface, final boolean click) {
        final TextView view = this.label(button.label, this.textSize(), color, typeface);
        // Each channel moves two fifths of the way towards white.
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        final int hover = Color.rgb(Math.min(255, red + (255 - red) * 2 / 5),
            Math.min(255, green + (255 - green) * 2 / 5),
            Math.min(255, blue + (255 - blue) * 2 / 5));
        // The first matching state set wins, so the empty set has to come last as the default.
        final ColorStateList states = new ColorStateList(
            new int[][] { {android.R.attr.state_pressed}, {android.R.attr.state_hovered},
                {android.R.attr.state_focused}, {} },
            new int[] { hover, hover, hover, color });
        view.setTextColor(states);
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(px(this.unit() * 0.4f), 0, px(this.unit() * 0.2f), 0);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            // The plain palette passes false, so its links play no click sound; skinned links pass
            // true.
            if (click) {
                final LauncherKit.Clicks clicks = LauncherKit.clicks;
                if (clicks != null) {
                    clicks.play(false);
                }
            }
            this.actions.accept(button.act);
        });
        return view;
    }

    private LinearLayout.LayoutParams linkParams(final float gap) {
        // At least a 48dp touch target.
        final int height = Math.max(this.px(this.buttonH()),
            Math.round(this.activity.getResources().getDisplayMetrics().density * 48f));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, height);
        lp.leftMargin = this.px(gap);
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    private float titleSize() {
        return this.tablet ? 52f : 38f;
    }

    /**
     * The plain palette's setup screen: a centered scrollable column with the app icon, the
     * title, the game line, the step rows, the message lines, the notes and plain buttons.
     */
    private void plain(final SetupWindow window) {
        this.view.setBackgroundColor(PLAIN_BACKGROUND);
        final float gap = this.unit() * 0.7f;
        // The whole column scrolls.
        final LinearLayout column = new LinearLayout(this.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        final ScrollView scroll = new ScrollView(this.activity);
        // Together with the CENTER gravity on the full-height wrapper, this centers a short column
        // vertically and lets a tall one scroll.
        scroll.setFillViewport(true);
        final LinearLayout full = new LinearLayout(this.activity);
        full.setOrientation(LinearLayout.VERTICAL);
        full.setGravity(Gravity.CENTER);
        full.addView(column, new LinearLayout.LayoutParams(this.px(this.dialogW()), ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(full, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.view.addView(scroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The app icon on top.
        final ImageView icon = new ImageView(this.activity);
        icon.setImageResource(R.mipmap.ic_launcher);
        // Worked example: 330 * 0.75 = 247.5 on tablets, 148 * 0.75 = 111 on phones.
        final float iconSize = (this.tablet ? 330 : 148) * 0.75f;
        column.addView(icon, new LinearLayout.LayoutParams(this.px(iconSize), this.px(iconSize)));
        // Big centered title with a drop shadow.
        final TextView title = this.label(window.title, this.titleSize() * 0.8f, PLAIN_TITLE, Typeface.SANS_SERIF);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(1f, 1f, 1f, 0xFF000000);
        column.addView(title, this.wide(gap));
        // The game line, centered under the title.
        if (!window.game.isEmpty()) {
            final TextView marquee = this.label(window.game, textSize(), 0xFFFFFFFF, Typeface.SANS_SERIF);
            marquee.setGravity(Gravity.CENTER);
            column.addView(marquee, this.wide(0.5f * gap));
        }
        final int width = this.px(this.dialogW() * 0.72f);
        addSteps(column, window, null, 0xFFFFFFFF, PLAIN_GREY, Typeface.SANS_SERIF, gap, width);
        for (final SetupWindow.Line line : window.lines()) {
            // DETAIL lines are grey and STATUS lines gold; every other row is white.
            final int color = line.row == SetupWindow.Row.DETAIL ? PLAIN_GREY
                : (line.row == SetupWindow.Row.STATUS ? PLAIN_TITLE : 0xFFFFFFFF);
            final TextView text = this.label(line.text, textSize(), color, Typeface.SANS_SERIF);
            text.setGravity(Gravity.CENTER);
            column.addView(text, this.wide(gap));
        }
        addNotes(column, window, PLAIN_GREY, Typeface.SANS_SERIF, gap * 0.4f, width);
        // The button row: the left buttons first, then the right ones.
        if (window.buttons().isEmpty()) {
            return;
        }
        final LinearLayout row = new LinearLayout(this.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final float space = this.unit() * 0.6f;
        // Left buttons first, then right ones, each group in window order.
        final java.util.ArrayList<SetupWindow.Button> ordered = new java.util.ArrayList<>();
        for (final SetupWindow.Button button : window.buttons()) {
            if (!button.right) {
                ordered.add(button);
            }
        }
        for (final SetupWindow.Button button : window.buttons()) {
            if (button.right) {
                ordered.add(button);
            }
        }
        // Only the first button goes without a left margin, whichever group it comes from.
        boolean firstButton = true;
        for (final SetupWindow.Button button : ordered) {
            if (button.link) {
                row.addView(this.link(button, PLAIN_TITLE, Typeface.SANS_SERIF, false),
                    this.linkParams(firstButton ? 0f : space));
                firstButton = false;
                continue;
            }
            final Button view = new Button(this.activity);
            view.setAllCaps(false);
            view.setText(button.label);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.scale() * textSize());
            view.setTextColor(PLAIN_TITLE);
            view.setTypeface(Typeface.SANS_SERIF);
            // Removes the default press animation of the platform button, so the flat drawables
            // below stay flat.
            view.setStateListAnimator(null);
            view.setMinWidth(this.px(this.buttonH() * 3f));
            // TextView and View keep separate minimum widths, so both are set to the 3 × height
            // floor.
            view.setMinimumWidth(this.px(this.buttonH() * 3f));
            view.setPadding(this.px(this.buttonH() * 0.45f), 0, this.px(this.buttonH() * 0.45f), 0);
            if (button.primary) {
                final GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { 0xFF2A45BF, 0xFF131D70 });
                // The stroke never drops below one pixel at small scales.
                fill.setStroke(Math.max(1, this.px(3f)), 0xFF9AA8F0);
                view.setBackground(fill);
            } else {
                final GradientDrawable fill = new GradientDrawable();
                fill.setColor(0xFF18181F);
                fill.setStroke(Math.max(1, this.px(3f)), 0xFF6A5A40);
                view.setBackground(fill);
            }
            // Plain buttons play no click sound.
            view.setOnClickListener(v -> this.actions.accept(button.act));
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, this.px(this.buttonH()));
            if (!firstButton) {
                lp.leftMargin = this.px(space);
            }
            row.addView(view, lp);
            firstButton = false;
        }
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = this.px(gap);
        column.addView(row, rowParams);
    }

    /** Base spacing unit. */
    private float unit() {
        return this.tablet ? 40f : 28f;
    }

    /** Converts a size to pixels at the host's current UI scale. */
    private int px(final float dp) {
        return this.activity.px(dp);
    }

    /**
     * The labels and structure of one draw: when it matches the shown window, the
     * existing widgets are refreshed in place instead of rebuilt.
     */
    private static String signature(final SetupWindow window, final SkinCache.Art art) {
        // Built from the fields that decide which widgets exist and what they say. Step states and
        // note texts are left out, so changing only those refreshes in place.
        final StringBuilder sig = new StringBuilder(window.title).append('|').append(window.icon).append('|');
        // Switching between plain, classic and reforged art changes the signature and forces a
        // rebuild.
        sig.append(art == null ? "plain" : (art.reforged() ? "reforged" : "classic")).append('|');
        // Only whether each note is empty goes in, since the note row exists only when one of them
        // is non-empty.
        sig.append(window.game).append('|').append(window.noteLeft.isEmpty()).append(window.noteRight.isEmpty());
        for (final SetupWindow.Step step : window.steps()) {
            sig.append('|').append(step.label);
        }
        for (final SetupWindow.Line line : window.lines()) {
            sig.append('|').append(line.row).append(line.text);
        }
        for (final SetupWindow.Button button : window.buttons()) {
            sig.append('|').append(button.act).append(button.label);
        }
        return sig.toString();
    }

    /**
     * The skinned setup dialog: the full-screen background with a scrim, a centered
     * scrollable column holding the game logo, and a framed dialog card
     * [icon · gold title · tracked step rows · message lines · buttons].
     */
    private void skinned(final SetupWindow window, final SkinCache.Art art) {
        final boolean reforged = art.reforged();
        final Typeface uiFont = art.font();
        final Bitmap fullBleed = art.bitmap(SkinArt.setupBackground(reforged));
        // Falls back to the generic background when the skin has no dedicated setup background.
        final Bitmap background = fullBleed != null ? fullBleed : art.bitmap("background.jpg");
        final ImageView bg = new ImageView(this.activity);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setImageBitmap(background);
        this.view.setBackgroundColor(0xFF000000);
        this.view.addView(bg, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View scrim = new View(this.activity);
        // A translucent black layer over the background keeps the card readable.
        scrim.setBackgroundColor(0x6B000000);
        this.view.addView(scrim, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The column: logo (classic) above the card, centered.
        final LinearLayout column = new LinearLayout(this.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        final ScrollView scroll = new ScrollView(this.activity);
        scroll.setFillViewport(true);
        scroll.addView(column, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.view.addView(scroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The logo appears only on classic art, and only if the skin supplies it.
        final Bitmap logo = reforged ? null : art.bitmap("logo-tft.png");
        if (logo != null) {
            final ImageView view = new ImageView(this.activity);
            view.setImageBitmap(logo);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A 2:1 box, e.g. 296 × 148 on phones, with the image fitted inside.
            column.addView(view, new LinearLayout.LayoutParams(this.px((this.tablet ? 330 : 148) * 2), this.px(this.tablet ? 330 : 148)));
        }
        // The dialog card: the frame ring plus padding; the card grows to its content.
        final float pad = this.tablet ? 48f : 32f;
        final float unit = this.unit();
        final LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(new LauncherKit.FrameDrawable(art.bitmap("dialog-border.9.png"), this.px(pad))
            .tiled(art.bitmap("dialog-background.png"), this.px(this.tablet ? 256f : 128f))
            .fillInset(this.px(pad * 0.4f))
            .fallback(0xEB03040A)
            .line(art.line()));
        // Worked example on phones: 32 + 28 = 60 horizontally and 28 * 0.4 + 32 = 43.2 vertically,
        // outside the frame ring.
        card.setPadding(this.px(pad + unit), this.px(unit * 0.4f + pad), this.px(pad + unit), this.px(unit * 0.4f + pad));
        card.setClickable(true); // swallow touches on the card
        // Icon: the app icon for stepped operations, the question mark for other
        // confirmations.
        if (stepped(window) || window.icon) {
            final ImageView iconView = new ImageView(this.activity);
            if (stepped(window)) {
                iconView.setImageResource(R.mipmap.ic_launcher);
            } else {
                iconView.setImageBitmap(art.bitmap("dialog-question.png"));
            }
            final float size = stepped(window) ? this.iconSize() : (this.tablet ? 130f : 90f);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.px(size), this.px(size));
            params.rightMargin = this.px(unit);
            card.addView(iconView, params);
        }
        // The text stack: title, tracked rows, message lines, buttons.
        final LinearLayout stack = new LinearLayout(this.activity);
        stack.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the stack take all the width left of the icon.
        card.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView title = this.label(window.title, this.titleSize(), art.gold(), uiFont);
        title.setShadowLayer(1f, 1f, 1f, 0xFF000000);
        stack.addView(title, stacked(0f));
        // The game line, above the steps.
        if (!window.game.isEmpty()) {
            final TextView marquee = this.label(window.game, this.textSize(), art.text(), uiFont);
            marquee.setSingleLine(true);
            marquee.setEllipsize(TextUtils.TruncateAt.END);
            marquee.setShadowLayer(1f, 1f, 1f, 0xFF000000);
            stack.addView(marquee, stacked(0.45f * unit));
        }
        final float gap = 0.45f * unit;
        // The tracked step rows: "Label      status".
        addSteps(stack, window, art, art.text(), art.text2(), uiFont, gap, ViewGroup.LayoutParams.MATCH_PARENT);
        for (final SetupWindow.Line line : window.lines()) {
            final TextView text;
            switch (line.row) {
                case NAME:
                    text = this.label(line.text, this.textSize(), art.text(), uiFont);
                    // Name and detail lines stay on one line and are cut with an ellipsis; status
                    // lines wrap.
                    text.setSingleLine(true);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    break;
                case DETAIL:
                    text = this.label(line.text, this.smallSize(), art.text2(), uiFont);
                    text.setSingleLine(true);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    break;
                case STATUS:
                    text = this.label(line.text, this.smallSize(), art.gold(), uiFont);
                    break;
                default:
                    text = this.label(line.text, this.textSize(), art.text(), uiFont);
                    break;
            }
            text.setShadowLayer(1f, 1f, 1f, 0xFF000000);
            stack.addView(text, stacked(gap));
        }
        addNotes(stack, window, art.text2(), uiFont, gap, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!window.buttons().isEmpty()) {
            final LinearLayout buttons = new LinearLayout(this.activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            final float space = unit * 0.5f;
            // Normal buttons on the left, right buttons after a spacer at the right edge.
            for (final SetupWindow.Button button : window.buttons()) {
                if (!button.right) {
                    // Left buttons carry their gap on the right, so the last one also keeps a gap
                    // before the spacer.
                    buttons.addView(this.glue(button, art), this.buttonParams(0f, space));
                }
            }
            // The weighted spacer pushes the right-hand buttons to the card's right edge.
            buttons.addView(new View(this.activity), new LinearLayout.LayoutParams(0, 1, 1f));
            boolean firstRight = true;
            for (final SetupWindow.Button button : window.buttons()) {
                if (!button.right) {
                    continue;
                }
                // Link buttons are bare underlined gold text, the rest skinned buttons.
                buttons.addView(button.link ? this.link(button, art.gold(), uiFont, true)
                        : this.glue(button, art),
                    button.link ? this.linkParams(firstRight ? 0f : space) : this.buttonParams(firstRight ? 0f : space, 0f));
                firstRight = false;
            }
            stack.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                {
                    // An instance initializer on an anonymous subclass sets the margin at
                    // construction.
                    topMargin = SetupPanel.this.px(gap * 1.6f);
                }
            });
        }
        column.addView(card, new LinearLayout.LayoutParams(
                this.px(this.dialogW()), ViewGroup.LayoutParams.WRAP_CONTENT) {
            {
                topMargin = SetupPanel.this.px(unit);
            }
        });
    }

    private float smallSize() {
        return this.tablet ? 31f : 23f;
    }

    private LinearLayout.LayoutParams stacked(final float gapDp) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = this.px(gapDp);
        return lp;
    }

    private LinearLayout.LayoutParams wide(final float gapDp) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = this.px(gapDp);
        return lp;
    }

    /** Whether the window tracks steps or a game, which shows the app icon next to the title. */
    private static boolean stepped(final SetupWindow window) {
        // A non-empty game line counts as stepped even with no steps.
        return !window.steps().isEmpty() || !window.game.isEmpty();
    }

    public void hide() {
        // Forgetting the signature makes the next show rebuild even for an identical window.
        this.shown = "";
        this.view.setVisibility(View.GONE);
    }

    /**
     * Shows the window. A signature-identical window only refreshes the live rows and
     * notes; anything else rebuilds from scratch.
     */
    public void show(final SetupWindow window, final SkinCache.Art art) {
        final String signature = signature(window, art);
        // Refreshing in place needs both a matching signature and a visible panel, so a hidden
        // panel always rebuilds. Step labels, line texts and button labels are part of the
        // signature, so only step states and note texts can change on this path.
        if (signature.equals(this.shown) && this.view.getVisibility() == View.VISIBLE) {
            // Rows were added in step order, and equal signatures mean equal step counts; the
            // bound on both sizes keeps the index inside either list anyway.
            for (int i = 0; i < this.rows.size() && i < window.steps().size(); i++) {
                this.rows.get(i).set(window.steps().get(i));
            }
            // The note views exist only when a note was non-empty at build time. The signature
            // records each note's emptiness, so a note turning empty or non-empty rebuilds instead
            // of landing here.
            if (this.noteLeft != null) {
                this.noteLeft.setText(window.noteLeft);
            }
            if (this.noteRight != null) {
                this.noteRight.setText(window.noteRight);
            }
            return;
        }
        // Clear the old references before building, because addSteps and addNotes fill them again;
        // anything left over would point at views that removeAllViews has just detached.
        this.shown = signature;
        this.rows.clear();
        this.noteLeft = this.noteRight = null;
        this.view.removeAllViews();
        if (art == null) {
            this.plain(window);
        } else {
            this.skinned(window, art);
        }
        this.view.setVisibility(View.VISIBLE);
    }

    private float textSize() {
        return this.tablet ? 37f : 27f;
    }

}
