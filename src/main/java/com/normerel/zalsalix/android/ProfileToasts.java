/*
 * Shows the current profile's pending progress entries as toasts that slide down from the top of
 * the launcher root, one at a time. poke starts a pass only when art is set, activity.shown is not
 * -1, campaigns are known and no return delta is busy, and it asks for whichever of those last two
 * is missing first. It then loads ProfileData on a background thread and hands it to
 * onPendingLoaded on the UI thread. next takes one entry off the pending list, saves the list and
 * shows a strip; when that strip leaves, finishLeave calls next again until the list is empty. The
 * running and dirty flags gate passes, and the strip field marks the live toast so that callbacks
 * from removed toasts do nothing.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.AchievementDefs;
import com.normerel.zalsalix.launcher.GameCatalog;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProfileGame;
import com.normerel.zalsalix.launcher.ProfileProgress;
import com.normerel.zalsalix.launcher.ProgressDelta;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.io.File;

/**
 * Toasts sliding in at the top for earned achievements, level-ups and
 * rank-ups. Visuals live in ProfileViews. Cascades: each toast shows the
 * next pending one after it leaves; markDirty lets the next poke run a
 * new pass.
 */
final class ProfileToasts extends ProfileViews {
	/** Most entries shown per pass; the rest collapse into the overflow summary. */
	private static final int MAX_SHOWN = 3;
	/**
	 * How long a toast stays fully visible, and also the delay used to re-arm the hide after a
	 * drag is released or cancelled.
	 */
	private static final long HOLD_MILLIS = 3000L;
	private static final long SLIDE_MILLIS = 250L;

	/**
	 * This flag and waitingForGame stop poke from sending a second request while one is still
	 * outstanding.
	 */
	private boolean loadingCampaigns;
	private boolean waitingForGame;
	/**
	 * Set by markDirty and dismiss, and cleared when a pass starts.
	 */
	private boolean dirty = true;
	private boolean running;
	/**
	 * The toast now on screen; leave and finishLeave compare against it, so callbacks for a toast
	 * that has been replaced or dismissed are ignored.
	 */
	private View strip;
	/**
	 * Strips shown in this pass; onPendingLoaded resets it to zero.
	 */
	private int shown;
	private final ProfileAchievementsPage achievementPage;

	public ProfileToasts(final LauncherActivity activity) {
		super(activity);
		achievementPage = new ProfileAchievementsPage(activity);
	}

	private void onCampaignsLoaded(final GameCatalog.Campaigns campaigns) {
		loadingCampaigns = false;
		// A null result leaves loadingCampaigns false, so a later poke requests the campaigns
		// again.
		if (campaigns == null) {
			return;
		}
		if (activity.campaigns == null) {
			activity.campaigns = campaigns;
		}
		poke();
	}

	private void onGameWaitDone() {
		waitingForGame = false;
		poke();
	}

	/**
	 * Runs on the profile-toasts thread; only the loaded result is passed back to the UI thread.
	 */
	private void loadProfile(final String name) {
		final ProfileData data = ProfileData.load(activity.profiles, name, activity.campaigns,
				activity.catalog.achievementDefs());
		activity.runOnUiThread(() -> onPendingLoaded(data));
	}

	/** Flag the toast pass to run when it gets its turn. */
	public void markDirty() {
		this.dirty = true;
	}

	private void onPendingLoaded(final ProfileData data) {
		// Nothing to show: running is cleared but dirty stays false, so no new pass starts until
		// markDirty or dismiss.
		if (data.progress.pending.isEmpty()) {
			running = false;
			return;
		}
		shown = 0;
		achievementPage.bind(data);
		next(data);
	}

	private void next(final ProfileData data) {
		final ProfileProgress p = data.progress;

		// Skip entries that don't parse; what's left is this turn's work.
		ProgressDelta.Toast toast = null;
		// Unparsable entries are dropped from the front. Once MAX_SHOWN strips have been shown the
		// loop stops without parsing anything.
		while (!p.pending.isEmpty() && shown < MAX_SHOWN) {
			toast = ProgressDelta.Toast.parse(p.pending.get(0));
			if (toast != null) {
				break;
			}
			p.pending.remove(0);
		}

		// More work than we want on screen: say how much instead and drop the rest.
		final boolean overflow = !p.pending.isEmpty() && shown >= MAX_SHOWN;
		if (!p.pending.isEmpty() && (overflow || toast != null)) {
			final int more;
			if (overflow) {
				more = p.pending.size();
				p.pending.clear();
			} else {
				p.pending.remove(0);
				more = p.pending.size();
			}
			// The shortened list is written before the strip appears, so an entry shown here is
			// gone from the next load.
			save(data);
			shown++;
			show(data, overflow ? null : toast, more, overflow);
		} else {
			// Saving here also keeps the unparsable entries that were dropped.
			save(data);
			running = false;
		}
	}

	private void save(final ProfileData data) {
		data.progress.write(new File(activity.profiles.folder(data.name), "progress.json"));
	}

	/** Build and animate one toast. Drag up to dismiss, tap to open its profile tab. */
	private void show(final ProfileData data, final ProgressDelta.Toast toast, final int more,
			final boolean allAchievements) {
		final LauncherBoard board = activity.board;
		final boolean rf = activity.art.reforged();
		final float stripW = d(1000, 560);
		final float stripH = d(150, 84);
		final float startX = (board.width - stripW) / 2f;
		final float top = d(12, 8);

		final FrameLayout strip = new FrameLayout(activity);
		strip.setBackground(panelFrame(d(10, 6), rf ? 0xF20C0C10 : 0xFF080810));
		if (!rf) {
			// Classic art gets an inner line frame.
			final float gap = d(10, 6) * 0.9f;
			final View card = lineFrame(true, Math.max(2, px(stripH * 0.03f)), 1f);
			place(strip, card, gap, gap, stripW - gap * 2f, stripH - gap * 2f);
		}

		// Text starts after a 0.16h icon margin, the icon and a 0.18h gap; for a strip height of
		// 150 that is 24 + 105 + 27 = 156.
		final float icon = stripH * 0.7f;
		final float textX = stripH * 0.18f + (stripH * 0.16f + icon);
		final float chipW = more > 0 ? stripH * 0.8f : 0f;
		final float textW = stripW - textX - chipW - stripH * 0.3f;
		final View tile;
		final CharSequence big;
		final CharSequence small;
		final int section;
		if (allAchievements) {
			tile = playerIcon(data, icon);
			big = rf ? glueLabel("TOAST_REWARD_UNLOCKED", getString(R.string.profile_reward_unlocked)) : getString(R.string.profile_achievement_unlocked);
			small = getString(R.string.profile_tab_achievements);
			section = 3;
		} else {
			// Kind 2 is handled as an achievement, 1 as a level-up and any other kind as a
			// rank-up. Each case picks the profile tab that a tap opens.
			switch (toast.kind) {
			case 2 -> {
				final AchievementDefs defs = data.achievements;
				final AchievementDefs.Def def = defs == null ? null : defs.get(toast.value);
				Bitmap art = null;
				if (def != null) {
					art = achievementPage.noticeArt(def);
				}
				// The last flag is true when the achievement's difficulties include "hard" but not
				// "any".
				tile = iconTile(art, icon, false,
						def != null && def.difficulties.contains("hard") && !def.difficulties.contains("any"));
				big = rf ? glueLabel("TOAST_REWARD_UNLOCKED", getString(R.string.profile_reward_unlocked)) : getString(R.string.profile_achievement_unlocked);
				small = def == null ? "" : achievementPage.noticeName(def);
				section = 3;
			}
			case 1 -> {
				tile = playerIcon(data, icon);
				big = getString(R.string.profile_level_up);
				small = getString(R.string.profile_level_n, toast.value);
				section = 0;
			}
			default -> {
				tile = badge(toast.value, icon, false);
				big = glueLabel("RANK_UP_TITLE", getString(R.string.profile_rank_up));
				final CampaignCatalog.Entry entry = activity.campaigns.catalog
						.entryOfSection(ProfileGame.sectionOf(toast.campaign));
				final CharSequence campaign = entry == null ? "" : glueLabel(entry.getData().getName(), entry.getData().getName());
				small = tierName(toast.value) + (campaign.length() > 0 ? " · " + campaign : "");
				section = 1;
			}
			}
		}
		place(strip, tile, stripH * 0.16f, (stripH - icon) / 2f, icon, icon);

		place(strip, text(big, stripH * 0.19f, activity.art.gold()), textX, stripH * 0.17f, textW, stripH * 0.26f);
		final TextView name = text(small, stripH * 0.29f, Color.WHITE);
		fitWidth(name, 0.6f);
		place(strip, name, textX, stripH * 0.44f, textW, stripH * 0.4f);

		if (more > 0) {
			final TextView chip = chip("+" + more, stripH * 0.2f, true);
			place(strip, chip, stripW - chipW - stripH * 0.16f, (stripH - stripH * 0.36f) / 2f, chipW, stripH * 0.36f);
		}

		// An offset that puts the strip fully above the screen: its height plus its top margin.
		final float exitY = -px(stripH + top);
		// One-element arrays let the touch listener and the hide runnable share mutable state.
		final float[] grabY = new float[1];
		final boolean[] dragged = new boolean[1];
		final Runnable[] hide = new Runnable[1];
		strip.setOnTouchListener((view, event) -> {
			switch (event.getActionMasked()) {
			// Touching cancels the slide and the pending hide, so the toast stays while it is
			// held.
			case MotionEvent.ACTION_DOWN -> {
				grabY[0] = event.getRawY();
				dragged[0] = false;
				strip.animate().cancel();
				strip.removeCallbacks(hide[0]);
				return true;
			}
			case MotionEvent.ACTION_MOVE -> {
				final float dy = event.getRawY() - grabY[0];
				// A move over 12% of the strip height counts as a drag; any smaller movement makes
				// the release a tap.
				if (Math.abs(dy) > px(stripH * 0.12f)) {
					dragged[0] = true;
				}
				// Clamped to zero so the strip can only be pulled upward.
				strip.setTranslationY(Math.min(0f, dy));
				return true;
			}
			case MotionEvent.ACTION_UP -> {
				// Dragged up past 30% of the strip height, the toast leaves and the cascade
				// continues. A shorter drag snaps it back and restarts the hold.
				if (dragged[0] && strip.getTranslationY() < -px(stripH * 0.3f)) {
					leave(strip, data, exitY);
				} else if (dragged[0]) {
					strip.animate().translationY(0f).setDuration(SLIDE_MILLIS).start();
					strip.postDelayed(hide[0], HOLD_MILLIS);
				} else {
					final LauncherKit.Clicks clicks = LauncherKit.clicks;
					if (clicks != null) {
						clicks.play(false);
					}
					// A tap ends the whole pass; the entries still pending were already saved and
					// are picked up by the next poke.
					dismiss();
					activity.profilePage.showTab(section);
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL -> {
				strip.animate().translationY(0f).setDuration(SLIDE_MILLIS).start();
				strip.postDelayed(hide[0], HOLD_MILLIS);
				return true;
			}
			default -> {
			}
			}
			return true;
		});

		this.strip = strip;
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(stripW), px(stripH));
		params.leftMargin = px(startX);
		params.topMargin = px(top);
		strip.setTranslationY(exitY);
		// Set before the slide-in starts, so scheduleHide and the touch listener post this
		// runnable and not null.
		hide[0] = () -> leave(strip, data, exitY);
		activity.root.addView(strip, params);
		// The hold timer starts only after the slide-in has finished.
		strip.animate().translationY(0f).setDuration(SLIDE_MILLIS).withEndAction(() -> scheduleHide(strip, hide));
	}

	private static void scheduleHide(final FrameLayout strip, final Runnable[] hide) {
		strip.postDelayed(hide[0], HOLD_MILLIS);
	}

	private void leave(final View view, final ProfileData data, final float exitY) {
		// Ignore a strip that has already been replaced or dismissed.
		if (this.strip != view) {
			return;
		}
		view.animate().translationY(exitY).setDuration(SLIDE_MILLIS).withEndAction(() -> finishLeave(view, data));
	}

	private void finishLeave(final View view, final ProfileData data) {
		if (strip == view) {
			activity.root.removeView(view);
			strip = null;
			// Cascade: showing the next entry reuses the same data and the same shown count.
			next(data);
		}
	}

	private void dismiss() {
		final View view = strip;
		// Cleared first so that any pending leave or finishLeave for this view finds a mismatch
		// and does nothing.
		strip = null;
		if (view != null) {
			view.animate().cancel();
			((ViewGroup) view.getParent()).removeView(view);
		}
		running = false;
		dirty = true;
	}

	/**
	 * Advance the pass: loads the current profile's pending toasts once the
	 * campaigns are known and no return delta is in progress.
	 */
	public void poke() {
		// A pass is already running, or nothing has asked for one, or the activity is not ready.
		if (running || !dirty || activity.art == null || activity.shown == -1) {
			return;
		}
		if (activity.campaigns == null) {
			if (!loadingCampaigns) {
				loadingCampaigns = true;
				// Returns now; onCampaignsLoaded calls poke again once the catalog answers.
				activity.catalog.campaigns(this::onCampaignsLoaded);
			}
			return;
		}
		if (activity.returnDeltaBusy()) {
			if (!waitingForGame) {
				waitingForGame = true;
				// Waits for the return delta to finish, then onGameWaitDone calls poke again.
				activity.returnDeltaThen(this::onGameWaitDone);
			}
			return;
		}
		final String name = activity.profiles.current();
		if (name == null || name.isEmpty()) {
			return;
		}
		// dirty is cleared before loading, so a markDirty call during this pass makes a later poke
		// run another one.
		dirty = false;
		running = true;
		new Thread(() -> loadProfile(name), "profile-toasts").start();
	}
}
