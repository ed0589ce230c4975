package com.normerel.zalsalix.android;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProgressDelta;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The level / experience bar row: player icon, level and gains over the
 * filling {@link #bar}. {@link #add} adds no backing; callers provide
 * their own backdrop. Mastery renders only when gained.
 */
final class ResultGainBar extends ProfileViews {
	private static final int GOLD_TEXT = 0xFFFFD428;

	public ResultGainBar(final LauncherActivity activity) {
		super(activity);
	}

	/** One line of results text with a drop shadow, centred vertically. */
	private TextView labelAt(final FrameLayout parent, final CharSequence value, final float height, final int color,
			final float x, final float y, final float w, final int gravity) {
		final TextView view = label(parent, value, height, color, x, y, w, gravity);
		// The shadow offset is 5% of the label's on-screen height, height times scale.
		final float k = height * activity.scale;
		view.setShadowLayer(3f, k * 0.05f, k * 0.05f, 0xFF000000);
		view.setGravity(gravity | Gravity.CENTER_VERTICAL);
		// End padding of 20% of the height keeps END-aligned text off the right edge.
		view.setPadding(0, 0, px(height * 0.2f), 0);
		return view;
	}

	/**
	 * Build the gain bar inside a row of {@code rowHeight} at
	 * ({@code x}, {@code top}), width {@code w}: returns the views
	 * added so a caller can reveal them step by step.
	 */
	public List<View> add(final FrameLayout parent, final ProgressDelta delta, final ProfileData data, final float x,
			final float top, final float w, final float rowHeight, final String hint) {
		// Views are added in reveal order: avatar, level, xp gain, mastery when gained, bar,
		// progress text.
		final List<View> shown = new ArrayList<>();
		final float portrait = rowHeight * 0.9f;
		final float portraitY = top + (rowHeight - portrait) / 2f;
		final View avatar = playerIcon(data, portrait);
		place(parent, avatar, x, portraitY, portrait, portrait);
		shown.add(avatar);

		final float textX = x + portrait + rowHeight * 0.14f;
		final float textW = w - (textX - x);
		// The floors keep text at least 15 and the bar at least 14 tall on short rows.
		final float small = Math.max(rowHeight * 0.22f, 15f);
		final int gold = activity.art.gold();
		final String level = getString(R.string.profile_level_n, delta.levelAfter);
		final float lineY = top + rowHeight * 0.17f;
		// Columns across textW: level takes 0 to 40%, mastery 38% to 70% less 0.6 small, xp gain
		// 70 to 100%.
		shown.add(labelAt(parent, level, small, gold, textX, lineY, textW * 0.4f, Gravity.START));
		final boolean gained = delta.xpGain > 0;
		shown.add(labelAt(parent, getString(R.string.profile_xp_gain, delta.xpGain), small,
				gained ? GREEN : GOLD_TEXT, textX + textW * 0.7f, lineY, textW * 0.3f, Gravity.END));
		if (delta.masteryGain > 0) {
			shown.add(labelAt(parent, getString(R.string.profile_mastery_gain, delta.masteryGain), small, GOLD_TEXT,
					textX + textW * 0.38f, lineY, textW * 0.32f - small * 0.6f, Gravity.END));
		}

		final float barH = Math.max(rowHeight * 0.24f, 14f);
		final BarView xpBar = bar(delta.barBase(), delta.barGain());
		place(parent, xpBar, textX, top + rowHeight * 0.5f - barH / 2f, textW, barH);
		shown.add(xpBar);
		// Progress towards the next level; at the level cap the max text instead.
		final String progress = delta.neededAfter > 0L
				? getString(R.string.profile_xp_into,
						NumberFormat.getIntegerInstance(Locale.getDefault()).format(delta.intoAfter),
						NumberFormat.getIntegerInstance(Locale.getDefault()).format(delta.neededAfter))
				: getString(R.string.profile_xp_max);
		shown.add(labelAt(parent, progress, small * 0.92f, Color.WHITE, textX, top + rowHeight * 0.84f, textW,
				Gravity.CENTER_HORIZONTAL));
		if (hint != null && !hint.isEmpty()) {
			hint(xpBar, hint);
			// Index 1 is the level label, so the hint covers both the bar and the level.
			hint(shown.get(1), hint);
		}
		return shown;
	}
}
