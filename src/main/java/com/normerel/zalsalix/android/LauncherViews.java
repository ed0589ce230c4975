package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.SmallCaps;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * Builds the views that make up the launcher's pages, placed in skin
 * coordinates and dressed in the skin's art.
 */
abstract class LauncherViews {
    /** Text colour for errors. */
    static final int ERROR = 0xFFE0564E;
    /** Layout size that matches the parent. */
    static final int MATCH = -1;
    /** How long a hint stays up before hiding itself. */
    private static final long HINT_MILLIS = 6000;
    /** Extra time a hint stays up for each letter of it. */
    private static final long HINT_MILLIS_PER_LETTER = 90;
    /**
     * Upper bound on how long a hint stays up. At 90 ms a letter, the cap is reached at 156
     * letters; a 50-letter hint stays up 10500 ms.
     */
    private static final long HINT_MAX_MILLIS = 20000;

    final LauncherActivity activity;
    /** The open hint, if any. Opening one takes the last one down. */
    private TextView hint;

    public LauncherViews(LauncherActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the check whenever the text of the field changes.
     */
    public static void afterTextChanged(EditText field, final Runnable check) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                check.run();
            }
        });
    }

    private void closeOnTap(TextView hint) {
        hint.setClickable(true);
        hint.setOnClickListener(v -> hideHint());
    }

    public static void doneTaps(EditText field, final View button) {
        field.setOnEditorActionListener((v, actionId, event) -> {
            // Done clicks the button only while it is enabled. Returning false leaves the action
            // unconsumed, so the editor's own handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) button.performClick();
            return false;
        });
    }

    /**
     * A linear gradient, vertical or horizontal, stretched to the drawable's
     * bounds.
     */
    public static Drawable gradient(final boolean vertical, final int[] colors, final float[] stops) {
        ShapeDrawable gradient = new PaintDrawable();
        gradient.setShape(new RectShape());
        gradient.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The shader is rebuilt for each new size. When stops is given, it must be as long
                // as colors.
                return new LinearGradient(0, 0, vertical ? 0 : width, vertical ? height : 0, colors, stops, Shader.TileMode.CLAMP);
            }
        });
        return gradient;
    }

    private static void selectTab(IntConsumer action, int tab, View view) {
        action.accept(tab);
    }

    /** Flips the mark and reports the new state. */
    private static void toggleCheck(boolean[] checked, LauncherKit.CheckDrawable box, Consumer<Boolean> onChange, View view) {
        // Flips and stores the state in one step, so the box and the reported value always agree.
        box.setChecked(checked[0] = !checked[0]);
        onChange.accept(checked[0]);
    }

    private static void playAndClick(boolean cancel, View.OnClickListener action, View tapped) {
        LauncherKit.Clicks clicks = LauncherKit.clicks;
        // With no click player set, no sound plays but the action still runs.
        if (clicks != null) clicks.play(cancel);
        action.onClick(tapped);
    }

    /**
     * Scrolls the view to the middle of its scroller if it is not fully in
     * sight.
     */
    private static void scrollIntoView(View focused) {
        // The row, then its list, then the scroller that holds the list.
        ScrollView scrollor = (ScrollView) focused.getParent().getParent();
        int viewport = scrollor.getHeight();
        int top = focused.getTop();
        int bottom = focused.getBottom();
        // A view already fully in sight is left where it is.
        if (top < scrollor.getScrollY() || bottom > scrollor.getScrollY() + viewport) {
            // Centres the view in the viewport and never scrolls above 0. Example: viewport 600,
            // top 900, height 100 scrolls to 900 - 250 = 650.
            scrollor.scrollTo(0, Math.max(0, top - (viewport - focused.getHeight()) / 2));
        }
    }

    private static void scrollHintIntoView(TextView hint, ScrollView scrollor) {
        int bottom = hint.getBottom();
        // The hint's bottom is in the list's coordinates. These match the scroll offset because
        // the list is the scroller's direct child. The scroll goes just far enough to bring that
        // bottom to the viewport's bottom.
        if (bottom > scrollor.getScrollY() + scrollor.getHeight()) scrollor.smoothScrollTo(0, bottom - scrollor.getHeight());
    }

    /**
     * Sets a click listener that plays the launcher's click sound first.
     */
    public static void onTap(View view, boolean cancel, View.OnClickListener action) {
        view.setOnClickListener(v -> playAndClick(cancel, action, v));
    }

    /**
     * Once laid out, scrolls the view into sight within its list.
     */
    public static void reveal(View page) {
        page.post(() -> scrollIntoView(page));
    }

    /**
     * Shows the hint as a row beneath the given view in the scrolling list
     * that holds it. Returns false when the view is not in such a list.
     */
    private boolean showHintInList(View field, String message) {
        // Climbs to the child of the list that sits directly in a scroller.
        while (field.getParent() instanceof View
                && !(field.getParent() instanceof LinearLayout && field.getParent().getParent() instanceof ScrollView)) {
            field = (View) field.getParent();
        }
        // The climb also stops at the top of the tree. This check tells that stop apart from
        // finding a list in a scroller.
        if (!(field.getParent() instanceof LinearLayout) || !(field.getParent().getParent() instanceof ScrollView)) return false;
        LinearLayout row = (LinearLayout) field.getParent();
        ScrollView scrollor = (ScrollView) row.getParent();
        final LauncherBoard board = activity.board;
        int pad = px(board.tablet ? 8 : 6);
        TextView hint = text(message, board.small, 0xFFFFFFFF);
        hint.setSingleLine(false);
        hint.setEllipsize(null);
        hint.setBackground(panelFrame(board.tablet ? 8 : 6, 0xFF080810));
        hint.setPadding(pad + px(12), pad + px(8), pad + px(12), pad + px(8));
        LinearLayout.LayoutParams laid = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, -2);
        int side = px(board.tablet ? 12 : 8);
        laid.setMargins(side, 0, side, side);
        closeOnTap(hint);
        // Inserted right after the field's child of the list, so the hint sits under it and
        // scrolls with the list.
        row.addView(hint, row.indexOfChild(field) + 1, laid);
        this.hint = hint;
        // Scrolled to once laid out, when the hint's bottom is known.
        scrollor.post(() -> scrollHintIntoView(hint, scrollor));
        // Same timing as a floating hint: 6000 ms plus 90 ms a letter, at most 20000 ms.
        hint.postDelayed(this::hideHint, Math.min(HINT_MAX_MILLIS, HINT_MILLIS + HINT_MILLIS_PER_LETTER * message.length()));
        return true;
    }

    /**
     * Rebuilds the text from its small-caps runs, drawing the small ones at
     * 80% size.
     */
    public static CharSequence smallCaps(CharSequence text) {
        StringBuilder joined = new StringBuilder();
        List<SmallCaps.Run> runs = SmallCaps.runs(text.toString());
        // The first pass joins the runs so the spannable string exists. The second pass places
        // spans at each run's offset in the same order.
        for (SmallCaps.Run run : runs) joined.append(run.text);
        final CharSequence string = new SpannableString(joined);
        int start = 0;
        for (SmallCaps.Run run : runs) {
            // start advances past every run, small or not, so later spans stay aligned.
            if (run.small) ((Spannable) string).setSpan(new RelativeSizeSpan(0.8f), start, start + run.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start += run.text.length();
        }
        return string;
    }

    /**
     * An action button placed at the given spot; kind 2 is the main one.
     */
    public LauncherKit.GlueButton action(FrameLayout parent, int kind, float x, float y, float width, float height, CharSequence label, View.OnClickListener action) {
        final LauncherBoard board = activity.board;
        // The largest text size; longer labels shrink from it.
        float maxText = board.tablet ? 36 : 30;
        LauncherKit.GlueButton button = button(label, height, maxText, action);
        // Reforged art has wider borders to keep clear of.
        int inset = px(activity.art.reforged() ? Math.max(8, 0.30f * board.backH) : Math.max(4, 0.22f * board.backH));
        button.setPadding(inset, 0, inset, 0);
        button.setHorizontallyScrolling(false);
        // Autosizes down to 60% of the full size.
        int faceTop = Math.round(maxText * activity.scale);
        // Example: maxText 30 at scale 2 gives 60 px, autosizing down to 36 px in 1 px steps.
        // Math.max keeps the minimum at 1 px or more.
        button.setAutoSizeTextTypeUniformWithConfiguration(Math.max(1, Math.round(faceTop * 0.6f)), faceTop, 1, TypedValue.COMPLEX_UNIT_PX);
        button.setMain(kind == 2);
        if (kind == 2) button.setTone(2);
        place(parent, button, x, y, width, height);
        return button;
    }

    /**
     * A row of tab buttons, at least six slots wide, with the selected one
     * marked. Returns the height the row takes.
     */
    public float addTabs(FrameLayout parent, int[] labels, int selected, IntConsumer choose) {
        final LauncherBoard board = activity.board;
        // Example: contentW 1200, tabGap 12 and three labels use six slots: (1200 - 60) / 6 = 190
        // each. The three tabs fill the left half.
        int perRow = Math.max(6, labels.length);
        float tabWidth = (board.contentW - (perRow - 1) * board.tabGap) / perRow;
        for (int i = 0; i < labels.length; i++) {
            final int tab = i;
            View holder = button(getString(labels[i]), board.tabH, board.tabText, v -> selectTab(choose, tab, v));
            holder.setSelected(i == selected);
            place(parent, holder, i * (tabWidth + board.tabGap), 0, tabWidth, board.tabH);
        }
        // The extra is the gap kept under the row: 40 on tablets, 14 otherwise.
        return board.tabH + (board.tablet ? 40 : 14);
    }

    /**
     * Like {@link #text}, in the skin's bold font.
     */
    public TextView boldText(CharSequence value, float size, int color) {
        TextView text = text(value, size, color);
        // With no art loaded, the default typeface is used.
        text.setTypeface(activity.art != null ? activity.art.fontBold() : null);
        return text;
    }

    /**
     * A skin button with the given label and click action.
     */
    public LauncherKit.GlueButton button(CharSequence label, float width, float height, View.OnClickListener action) {
        LauncherKit.GlueButton button = new LauncherKit.GlueButton(activity, activity.art, px(width), height * activity.scale);
        button.setText(label);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * A check box followed by its label; tapping the line toggles the box and
     * reports the new state.
     */
    public View checkLine(CharSequence label, boolean mark, float size, float font, Consumer<Boolean> changed) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        final LauncherKit.CheckDrawable box = new LauncherKit.CheckDrawable(activity.art);
        box.setChecked(mark);
        View check = new View(activity);
        check.setBackground(box);
        // The box is 60% of the line size, but never larger than the board's control size.
        float boxSize = Math.min(size * 0.6f, activity.board.control);
        line.addView(check, new LinearLayout.LayoutParams(px(boxSize), px(boxSize)));
        TextView ruled = text(label, font, activity.art.text());
        LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(0, -2, 1);
        spaced.leftMargin = px(activity.board.tablet ? 18 : 12);
        line.addView(ruled, spaced);
        // A one-element array holds the state that the tap lambda flips. It starts at mark.
        final boolean[] checked = {mark};
        onTap(line, false, v -> toggleCheck(checked, box, changed, v));
        line.setContentDescription(label.toString());
        return line;
    }

    /**
     * The content area of a page, extended at the bottom by the given height.
     */
    public FrameLayout content(FrameLayout parent, float fromBottom) {
        final LauncherBoard board = activity.board;
        FrameLayout content = new FrameLayout(activity);
        place(parent, content, board.contentX, board.contentY, board.contentW, board.contentH + fromBottom);
        return content;
    }

    /**
     * A dropdown showing the chosen entry, or its colour swatch when colours
     * are given. Tapping it opens the choices.
     */
    public View dropdown(final String[] labels, int selected, final boolean enabled, final float height, final float size, final IntConsumer choose, final int[] swatches, final Supplier<boolean[]> grey, final boolean raggedRight) {
        final FrameLayout button = new FrameLayout(activity);
        button.setBackground(LauncherKit.GlueButton.backdrop(activity.art, px(height), 0));
        // Room kept clear of the button's frame, and the arrow's size.
        float frame = Math.max(4, 0.22f * height), arrow = Math.min(height, 72), reach = 0.42f * arrow;
        if (activity.art.reforged()) frame = Math.max(8, 0.30f * height);
        // For height 50 on Reforged: facePad 19 and wordWell max(19, 40) = 40, keeping the text
        // clear of the arrow.
        float facePad = frame + 4, wordWell = Math.max(facePad, 0.8f * arrow);
        // selected must index labels, and also swatches when swatches are given.
        TextView word = text(LauncherKit.glueText(labels[selected]), size, enabled ? LauncherKit.GlueButton.restText(activity.art) : 0xFF808080);
        word.setGravity(Gravity.CENTER_VERTICAL);
        word.setHorizontallyScrolling(false);
        if (raggedRight) {
            word.setSingleLine(true);
            word.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // Autosizes down to 55% of the full size.
            int faceTop = Math.round(size * activity.scale);
            word.setAutoSizeTextTypeUniformWithConfiguration(Math.max(1, Math.round(faceTop * 0.55f)), faceTop, 1, TypedValue.COMPLEX_UNIT_PX);
        }
        FrameLayout.LayoutParams gap = new FrameLayout.LayoutParams(MATCH, MATCH);
        gap.leftMargin = px(facePad);
        gap.rightMargin = px(wordWell);
        button.addView(word, gap);
        // A swatch in the box and no words there: the colour is the word.
        final View dot = swatches != null ? new View(activity) : null;
        if (dot != null) {
            word.setVisibility(View.GONE);
            dot.setBackgroundColor(swatches[selected]);
            dot.setAlpha(enabled ? 1f : 0.5f);
            // The swatch fills the height less a frame-sized border on each side, and is at least
            // 8. For height 50 and frame 11: 50 - 2 × 7.7 = 34.6.
            int dotSize = px(Math.max(8, height - Math.max(6, frame * 0.7f) * 2));
            button.addView(dot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER));
        } else {
            // Reforged skins use their chevron when they have one; otherwise
            // the pulldown arrow.
            boolean shipped = activity.art.reforged() && activity.art.has("chevron-down.png");
            View arrowMark = image(shipped ? (!enabled && activity.art.has("chevron-down-disabled.png") ? "chevron-down-disabled.png" : "chevron-down.png") : "pulldown-arrow.png", ImageView.ScaleType.FIT_CENTER);
            // The pulldown arrow is dimmed when disabled.
            arrowMark.setAlpha(enabled || shipped ? 1f : 0.4f);
            FrameLayout.LayoutParams turn = new FrameLayout.LayoutParams(px(reach), px(reach), Gravity.END | Gravity.CENTER_VERTICAL);
            // Sets the arrow's right edge so its centre lands near three quarters of the arrow
            // size from the edge. For arrow 50 and reach 21, that is 16.5.
            turn.rightMargin = px(arrow * 0.75f - reach);
            button.addView(arrowMark, turn);
        }
        button.setEnabled(enabled);
        button.setContentDescription(LauncherKit.glueText(labels[selected]).toString());
        button.setTooltipText(LauncherKit.glueText(labels[selected]));
        // A disabled dropdown, or one with no chooser, only shows its entry and gets no tap
        // action.
        if (!enabled || choose == null) {
            return button;
        }
        // A one-element array lets the choice callback update it, so the list reopens at the last
        // pick.
        final int[] chosen = {selected};
        final FrameLayout holder = button;
        final View mark = dot;
        onTap(holder, false, v -> {
            // The greyed entries are read on each tap, so they reflect the state at the moment the
            // list opens.
            activity.dialogs.showChoices(holder, labels, chosen[0], size, swatches, grey == null ? null : grey.get(), choice -> {
                chosen[0] = choice;
                word.setText(LauncherKit.glueText(labels[choice]));
                if (mark != null) mark.setBackgroundColor(swatches[choice]);
                holder.setContentDescription(LauncherKit.glueText(labels[choice]).toString());
                holder.setTooltipText(LauncherKit.glueText(labels[choice]));
                choose.accept(choice);
            });
        });
        return button;
    }

    /**
     * A small edit button: the skin's pencil icon, or a drawn glyph when the
     * skin has none.
     */
    public LauncherKit.GlueButton editButton(float size, CharSequence label, View.OnClickListener action) {
        LauncherKit.GlueButton edit = button("", size, 20, action);
        if (activity.art.reforged()) edit.setTone(3);
        if (activity.art.has("icon-edit.png")) edit.setIcon(activity.art.bitmap("icon-edit.png"));
        else edit.setGlyph(3);
        edit.setContentDescription(label);
        return edit;
    }

    /**
     * The frame behind an edit field.
     */
    public Drawable editFrame(float fontSize) {
        final LauncherKit.FrameDrawable border = new LauncherKit.FrameDrawable(activity.art.bitmap("edit-border.9.png"), px(fontSize));
        LauncherKit.FrameDrawable drawn = border.tiled(activity.art.bitmap("edit-background.png"), px(activity.board.tablet ? 110 : 60));
        drawn = drawn.fillInset(px(fontSize * 0.40f));
        drawn = drawn.fallback(0xCC05060C);
        drawn = drawn.line(activity.art.line());
        // Reforged skins get the centred form of the frame.
        return activity.art.reforged() ? drawn.centre() : drawn;
    }

    /**
     * A caption and its value on one line, the value right-aligned. Returns
     * the value's view.
     */
    public TextView fact(FrameLayout page, String caption, String figure, float x, float y, float boxWidth, float fontSize) {
        // The value's box runs from 30% to the right edge and overlaps the caption's 64%. Right
        // alignment keeps short values clear of the caption.
        final float SPLIT = 0.64f;
        TextView name = text(LauncherKit.glueText(caption), fontSize, activity.art.gold());
        place(page, name, x, y, boxWidth * SPLIT, -1);
        TextView value = text(figure, fontSize, activity.art.text());
        value.setGravity(Gravity.END);
        value.setPadding(0, 0, px(8), 0);
        place(page, value, x + boxWidth * 0.3f, y, boxWidth * 0.7f, -1);
        return value;
    }

    /** Shrinks the text on each layout so it fits the view's width, down to floor times its original size. */
    public TextView fitWidth(final TextView view, final float floor) {
        final float preferred = view.getTextSize();
        view.addOnLayoutChangeListener(((view1, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom) -> {
            int available = r - l - view.getPaddingLeft() - view.getPaddingRight();
            CharSequence words = view.getText();
            // With no width yet or no text, the size is left as it is.
            if (available <= 0 || words.length() == 0) {
                return;
            }
            // A copy of the paint, so measuring at the preferred size does not change the view's
            // own paint.
            Paint gauge = new TextPaint(view.getPaint());
            gauge.setTextSize(preferred);
            float drawn = gauge.measureText(words, 0, words.length());
            // Text is always measured at the preferred size, so it grows back when room returns.
            // Example: preferred 40, measured 500, available 400 gives 32; with floor 0.7 it goes
            // no lower than 28.
            float size = drawn <= available ? preferred : Math.max(floor * preferred, preferred * available / drawn);
            // Changes under half a pixel are skipped, so that setting the size, which lays the
            // view out again, does not keep re-triggering this listener.
            if (Math.abs(size - view.getTextSize()) > 0.5f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }));
        return view;
    }

    /** Frame layout params at skin coordinates. */
    public FrameLayout.LayoutParams frameParams(float x, float y, float w, float h) {
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(px(w), px(h));
        place.leftMargin = px(x);
        place.topMargin = px(y);
        return place;
    }

    /** A framed panel placed on the page. */
    public FrameLayout framed(FrameLayout page, float x, float y, float w, float h) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(panelFrame(activity.board.pageFrame, activity.art.reforged() ? 0xDB0E0C0A : 0xC7000000));
        place(page, frame, x, y, w, h);
        return frame;
    }

    public String getString(int key) {
        return activity.getString(key);
    }

    /** The text the skin gives for the key, or the English fallback. */
    public String glue(String key, String english) {
        return GlueText.shown(key, activity.art.string(key, null), english);
    }

    public CharSequence glueLabel(String key, String english) {
        return LauncherKit.glueText(glue(key, english));
    }

    /** The skin's text for one column of each row. */
    public String[] glueList(String[][] rows, int column) {
        String[] path = new String[rows.length];
        for (int i = 0; i < path.length; i++) {
            path[i] = glue(rows[i][column]);
        }
        return path;
    }

    /** A section heading row in the skin's gold. */
    public View headingRow(String label, float size) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(px(6), 0, px(8), 0);
        // Example: size 100 gives min(86, 84) × 0.46 = 38.64. The text may shrink to 70% of that
        // to fit.
        TextView word = fitWidth(text(label, Math.min(0.86f * size, 84) * 0.46f, activity.art.gold()), 0.7f);
        LinearLayout.LayoutParams through = new LinearLayout.LayoutParams(0, -2, 1);
        through.leftMargin = px(18);
        bar.addView(word, through);
        bar.setContentDescription(label);
        return bar;
    }

    /**
     * Closes the hint that is open, taking it out of the tree.
     */
    public void hideHint() {
        if (hint != null) {
            // Safe to call with no hint open. Clears either a list row or a floating hint,
            // whichever parent holds it.
            if (hint.getParent() instanceof ViewGroup) ((ViewGroup) hint.getParent()).removeView(hint);
            hint = null;
        }
    }

    /**
     * An image from the skin with the given scale type.
     */
    public ImageView image(String file, ImageView.ScaleType scale) {
        ImageView view = new ImageView(activity);
        view.setScaleType(scale);
        view.setImageBitmap(activity.art.bitmap(file));
        return view;
    }

    /**
     * The localized text of an issue, looked up by its tag or message key,
     * else its English text.
     */
    public String issueText(MapIssue issue, boolean status) {
        String glue = status ? (issue.tag) : (issue.message);
        // getIdentifier returns 0 when no string has that name, and the English text is used then.
        int id = activity.getResources().getIdentifier(glue, "string", activity.getPackageName());
        return id != 0 ? activity.getString(id) : issue.english;
    }

    /**
     * Text over several lines, up to the given count.
     */
    public TextView lines(CharSequence value, float size, int color, int maxLines) {
        TextView text = text(value, size, color);
        text.setSingleLine(false);
        text.setMaxLines(maxLines);
        text.setLineSpacing(0, 1.15f);
        return text;
    }

    /**
     * Shows a page saying the list is loading. Returns the activity's page
     * generation.
     */
    public int loadingPage(int generation, int tab) {
        FrameLayout page = activity.homePage.shell(generation);
        FrameLayout content = content(page, 0);
        activity.pageNote = text(getString(R.string.game_loading_list), activity.board.body, activity.art.text2());
        place(content, activity.pageNote, 0, 0, activity.board.contentW, -1);
        activity.setPage(page, tab);
        // The note is kept on the activity so unreadable() can turn it into an error later.
        return activity.generation;
    }

    /** Highlights a row with the skin's highlight image, or clears it. */
    public void markRow(View row, boolean selected) {
        if (!selected) {
            row.setBackground(null);
            return;
        }
        Bitmap line = activity.art.bitmap("row-highlight.png");
        // Without the skin's highlight image, a translucent gold fill is used instead.
        row.setBackground(line != null ? new BitmapDrawable(activity.getResources(), line) : new ColorDrawable(0x40FCD312));
    }

    /** A black square with a grey border for the minimap. */
    public Drawable minimapFrame(float inset) {
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xFF000000);
        frame.setStroke(Math.max(1, px(3)), 0xFF555555);
        return frame;
    }

    /** The field a player name is typed into. */
    public EditText nameField(float size) {
        EditText field = new EditText(activity);
        field.setBackground(editFrame(activity.board.tablet ? 14 : 8));
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * activity.scale);
        field.setTextColor(activity.art.text());
        field.setHintTextColor(0xFF808080);
        field.setHint(glue("NAME", getString(R.string.profile_name)));
        field.setTypeface(activity.art.font());
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // NO_EXTRACT_UI keeps the keyboard from taking over the screen with a full-screen editor.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Names are at most 15 characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        int pad = px(activity.board.tablet ? 24 : 14);
        field.setPadding(pad, 0, pad, 0);
        field.setGravity(Gravity.CENTER_VERTICAL);
        return field;
    }

    /**
     * The skin's panel border, filled with the given colour.
     */
    public Drawable panelFrame(float size, int shade) {
        LauncherKit.FrameDrawable panel = new LauncherKit.FrameDrawable(activity.art.bitmap("panel-border.9.png"), px(size));
        panel = panel.filled(shade);
        panel = panel.fillInset(px(size * 0.35f));
        panel = panel.fallback(0xEB03040A);
        return panel.line(activity.art.line());
    }

    /** Places an existing view in a parent at skin coordinates. */
    public void place(FrameLayout parent, View view, float x, float y, float w, float h) {
        // A negative width or height wraps the content.
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(w < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : px(w), h < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : px(h));
        place.leftMargin = px(x);
        place.topMargin = px(y);
        parent.addView(view, place);
    }

    /**
     * Skin units in pixels.
     */
    public int px(float value) {
        return activity.px(value);
    }

    public LauncherKit.GlueButton rowDelete(float size, CharSequence label, View.OnClickListener action) {
        LauncherKit.GlueButton button = button("", size, 20, action);
        button.setTone(1);
        button.setGlyph(1);
        button.setContentDescription(label);
        return button;
    }

    /**
     * A vertical list in a scroller placed at skin coordinates. Returns the
     * list to add rows to.
     */
    public LinearLayout scrollList(FrameLayout parent, float x, float y, float w, float h) {
        ScrollView scroller = new ScrollView(activity);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setVerticalScrollBarEnabled(true);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The list wraps its height, so it can grow taller than the scroller and be scrolled.
        scroller.addView(list, new FrameLayout.LayoutParams(-1, -2));
        place(parent, scroller, x, y, w, h);
        return list;
    }

    /**
     * The magnifier a search box wears.
     */
    public View searchMark() {
        // The skin's own icon on Reforged skins that have one, else a drawn one.
        if (activity.art.reforged() && activity.art.has("icon-search.png")) {
            return image("icon-search.png", ImageView.ScaleType.FIT_CENTER);
        }
        return new LauncherKit.SearchMark(activity, activity.art.text2());
    }

    /**
     * Opens a hint next to the view it is about: inside its scrolling list
     * when it has one, otherwise floating over the page below or above the
     * view. The hint closes when tapped or after a while.
     */
    public void showHint(View anchor, String message) {
        // Only one hint is open at a time. The old one comes down before either way of showing the
        // new one.
        hideHint();
        final LauncherBoard board = activity.board;
        // A view inside a scrolling list gets its hint as a row in that list, and nothing below
        // runs.
        if (showHintInList(anchor, message)) return;
        int[] atScreen = new int[2];
        anchor.getLocationInWindow(atScreen);
        int[] root = new int[2];
        activity.root.getLocationInWindow(root);
        // Kept within the nearest scroller around the view, else the whole page.
        View region = anchor;
        while (region != null && !(region instanceof ScrollView) && region.getParent() instanceof View) {
            region = (View) region.getParent();
        }
        int[] inList = new int[2];
        region.getLocationInWindow(inList);
        // These offsets are taken relative to the activity's root, which the floating hint is
        // added to, so they can be used directly as its margins.
        int left = inList[0] - root[0];
        int top = inList[1] - root[1];
        // Outside any scroller, the region is the whole board and its offset is that of the
        // topmost view reached.
        int listW = region instanceof ScrollView ? region.getWidth() : px(board.width);
        int listH = region instanceof ScrollView ? region.getHeight() : px(board.height);
        int pad = px(board.tablet ? 8 : 6);
        TextView hint = text(message, board.small, 0xFFFFFFFF);
        hint.setSingleLine(false);
        hint.setEllipsize(null);
        hint.setBackground(panelFrame(board.tablet ? 8 : 6, 0xFF080810));
        hint.setPadding(pad + px(12), pad + px(8), pad + px(12), pad + px(8));
        // The width limit is 92% of the region, but no less than 160 skin units and no more than
        // 700 (900 on tablets).
        int widest = Math.min(px(board.tablet ? 900 : 700), Math.max(px(160), (int) (listW * 0.92f)));
        hint.setMaxWidth(widest);
        // A height spec of 0 means UNSPECIFIED, so the hint takes as many lines as it needs. Only
        // its width is capped, at widest.
        hint.measure(View.MeasureSpec.makeMeasureSpec(widest, View.MeasureSpec.AT_MOST), 0);
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(hint.getMeasuredWidth(), hint.getMeasuredHeight());
        // The hint starts 8 px left of the view. It is pulled left so its right edge stays inside
        // the region, and it never goes left of the region. Example: region at 0 and 1000 px wide,
        // hint 400 px wide, view at 800 gives min(792, 600) = 600.
        place.leftMargin = Math.max(left, Math.min(atScreen[0] - root[0] - px(8), left + listW - hint.getMeasuredWidth()));
        // Below the view if it fits in the region, else above it, else below
        // it within the page, else as high as it goes.
        int below = atScreen[1] - root[1] + anchor.getHeight() + px(6);
        // This can be negative when the view is near the top. The last case below clamps it to 0.
        int above = atScreen[1] - root[1] - px(6) - hint.getMeasuredHeight();
        if (below + hint.getMeasuredHeight() <= top + listH) place.topMargin = below;
        else if (above >= top) place.topMargin = above;
        else if (below + hint.getMeasuredHeight() <= px(board.height)) place.topMargin = below;
        else place.topMargin = Math.max(0, above);
        closeOnTap(hint);
        hint.setTag("launcher-hint");
        activity.root.addView(hint, place);
        this.hint = hint;
        // Stays up longer for longer text, up to a cap.
        hint.postDelayed(this::hideHint, Math.min(HINT_MAX_MILLIS, HINT_MILLIS + HINT_MILLIS_PER_LETTER * message.length()));
    }

    /**
     * The app's string resource of the given name, or null when there is
     * none.
     */
    public String stringNamed(String key) {
        int found = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        // getIdentifier returns 0 when no string has that name. That case is logged and gives
        // null.
        if (found != 0) return activity.getString(found);
        java.util.logging.Logger.getGlobal().warning("No launcher text " + key);
        return null;
    }

    public TextView text(CharSequence value, float size, int color) {
        TextView label = new TextView(activity);
        label.setText(value);
        // Sizes are in skin units and are scaled into pixels by activity.scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * activity.scale);
        label.setTextColor(color);
        label.setTypeface(activity.art != null ? (activity.art.font()) : null);
        // Without the font's extra top and bottom padding.
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // A slight drop shadow.
        label.setShadowLayer(1, size * activity.scale * 0.07f, size * activity.scale * 0.07f, 0xFF000000);
        return label;
    }

    /** Turns the page note into an error saying the list could not be read. */
    public void unreadable() {
        // Does nothing when no loading note is showing.
        if (activity.pageNote != null) {
            activity.pageNote.setTextColor(ERROR);
            activity.pageNote.setText(R.string.game_unreadable);
        }
    }

    /**
     * A string resource with its arguments filled in.
     */
    public String getString(int key, Object... parts) {
        return activity.getString(key, parts);
    }

    /**
     * The skin's text for the key, as a label.
     */
    public CharSequence glueLabel(String glue) {
        return LauncherKit.glueText(glue(glue));
    }

    /** The skin's text for the key, falling back to the activity's default. */
    public String glue(String key) {
        return glue(key, activity.glueFallback(key));
    }

    /** An action button on the page's action row. */
    public LauncherKit.GlueButton action(FrameLayout parent, int kind, float x, float width, CharSequence label, View.OnClickListener tap) {
        LauncherBoard board = activity.board;
        return action(parent, kind, x, board.backY, width, board.backH, label, tap);
    }

    /** An action button in the board's slot for its kind. */
    public LauncherKit.GlueButton action(FrameLayout parent, int kind, CharSequence label, View.OnClickListener tap) {
        // slot[0] is the button's x and slot[1] its width, on the action row.
        float[] slot = activity.board.actionSlot(kind);
        return action(parent, kind, slot[0], slot[1], label, tap);
    }

    public View dropdown(final String[] entries, int selected, boolean enabled, float height, float size, final IntConsumer chosen, final int[] colors) {
        // No greyed entries.
        return dropdown(entries, selected, enabled, height, size, chosen, colors, null);
    }

    public View dropdown(final String[] entries, int selected, boolean enabled, float height, float size, final IntConsumer chosen, final int[] colors, final Supplier<boolean[]> greyed) {
        // Labels autosize rather than ending in an ellipsis.
        return dropdown(entries, selected, enabled, height, size, chosen, colors, greyed, false);
    }

    public View dropdown(final String[] entries, int selected, boolean enabled, float height, float size, final IntConsumer chosen) {
        // A text dropdown with no colour swatches.
        return dropdown(entries, selected, enabled, height, size, chosen, null);
    }
}
