/*
 * Builds the LAN lobby screen and keeps it in step with the LAN model. The left column holds the
 * seat roster and the watcher section; the right column holds a facts card (minimap, map name,
 * game options) above the chat log and its input field. showLobby lays out the fixed frame, resets
 * the drawn version and chat count, then calls refresh. onTick polls the model, redrawing through
 * refresh when the model's version or host-tip state differs from what is drawn. Taps and dropdown
 * picks only call methods on LanLauncherModel or LanLobbyView; the model's next version then
 * changes what refresh draws.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.LauncherText;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel;
import com.normerel.zalsalix.launcher.lan.LanLobbyView;
import com.normerel.zalsalix.launcher.lan.LanText;

import java.io.File;
import java.util.List;

/**
 * The lobby - left roster, right minimap/facts and chat.
 */
final class LobbyPage extends LauncherViews {
	/**
	 * How long a keyboard-and-mouse tooltip stays up before showTooltip's delayed hideTooltip
	 * removes it.
	 */
	private static final long TOOLTIP_MILLIS = 2000;
	private static final int YELLOW = Color.rgb(255, 210, 74);

	/**
	 * Model version last drawn. onTick redraws whenever model.version() differs from it, and
	 * showLobby sets it back to -1 before its own refresh.
	 */
	private int shownVersion = -1;
	/**
	 * Number of chat log entries already turned into views in chatLines; fillChat appends only
	 * entries from this index onward.
	 */
	private int shownChat;
	private LinearLayout slotRows;
	private FrameLayout facts;
	private TextView title;
	private TextView syncNote;
	private TextView hostTip;
	private LauncherKit.GlueButton primary;
	private LauncherKit.GlueButton secondary;
	private LinearLayout chatLines;
	private ScrollView chatScroll;
	private EditText chatField;
	/**
	 * Decoded minimap for minimapPath. It stays null when the catalog had no details or no minimap
	 * for that map.
	 */
	private Bitmap minimapBitmap;
	private String minimapPath;
	/**
	 * Path of the latest minimap request; a catalog callback whose path no longer matches this is
	 * dropped.
	 */
	private String minimapAsked;

	/**
	 * The single tooltip view currently attached to activity.root, or null when none is showing.
	 */
	private TextView tooltip;
	/**
	 * Set by showLobby and cleared by hide; the minimap callback only redraws the page while this
	 * is true.
	 */
	private boolean shown;

	LobbyPage(LauncherActivity activity) {
		super(activity);
	}

	boolean isShown() {
		return this.shown;
	}

	void hide() {
		this.shown = false;
	}

	/**
	 * Builds a fresh page shell each call, so every view field is replaced and slots, facts and
	 * chat start empty before the closing refresh fills them.
	 */
	void showLobby() {
		this.shown = true;
		final LanLauncherModel model = activity.lan();
		final LauncherBoard b = activity.board;
		final boolean phone = !b.tablet;

		final FrameLayout shell = activity.homePage.shell(4);
		final FrameLayout content = content(shell, 0);
		final float pad = b.pageInset;
		// The slot column takes what the facts/chat column and the gap leave.
		final float gap = phone ? 10f : 36f;
		final float rightW = phone ? 470f : 760f;
		// For example, a tablet board 1920 units wide gives 1920 - 760 - 36 = 1124 for the roster
		// column.
		final float leftW = b.contentW - rightW - gap;
		final FrameLayout leftCol = framed(content, 0, 0, leftW, b.contentH);

		this.title = text("", phone ? 20 : 34, activity.art.text());
		place(leftCol, this.title, pad + 12, pad - 8, leftW - pad * 2 - 24, -1);

		// Tablet only: the Race / Team / Color / Handicap column heads over the grid.
		final float headY = pad + (phone ? 28 : 60);
		if (!phone) {
			// Matches where slotRow's matrix starts inside a roster row placed at pad: 8 inset +
			// 84 portrait + 20 gap + 260 name width = 372, the tablet matrixX.
			final float hpCol = pad + 8 + 84 + 20 + 260;
			// Each step is one column width plus the 12-unit tablet gap used in slotRow: 316+12 =
			// 328 (race), 130+12 = 142 (team), 84+12 = 96 (color).
			final float[] heads = { hpCol, hpCol + 328, hpCol + 328 + 142, hpCol + 328 + 142 + 96 };
			final String[] headText = { glue("RACE"), glue("TEAM"), glue("COLOR"), LauncherText.get("lan_handicap") };
			for (int i = 0; i < headText.length; i++) {
				place(leftCol, text(headText[i], 22, activity.art.text2()), heads[i], headY - 4, 200, -1);
			}
		}
		// The roster list fills the left column below the (optional) head line.
		final float rosterTop = headY + (phone ? 0 : 32);
		// The height subtracts the head line and its 32-unit strip on tablet, so the scroll list
		// ends one pad above the column bottom.
		this.slotRows = scrollList(leftCol, pad, rosterTop, leftW - pad * 2,
				b.contentH - pad * 2 - headY - (phone ? 0 : 32));

		final float rightX = leftW + gap;

		// Facts: the minimap beside the map name and the game options.
		final float mSize = phone ? 130 : 300;
		// On tablet this is pad*2 + 300 + 16; fillFacts recomputes the same height for the card it
		// draws into this frame.
		final float factsH = pad * 2 + mSize + (phone ? 4 : 16);
		this.facts = new FrameLayout(activity);
		final View factsCard = this.facts;
		place(content, factsCard, rightX, 0, rightW, factsH);

		// Chat: a gap below the facts card, the log above the input field.
		final float chatTop = factsH + gap;
		// The chat column takes whatever height remains below the facts card and the gap.
		final float chatH = b.contentH - chatTop;
		final FrameLayout chatCol = framed(content, rightX, chatTop, rightW, chatH);

		final float fieldH = phone ? 56f : 90f;
		this.chatField = nameField(phone ? 15 : 26);
		this.chatField.setHint(LauncherText.get("lan_chat_hint"));
		this.chatField.setInputType(InputType.TYPE_CLASS_TEXT);
		this.chatField.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Chat messages are capped at 120 characters as typed.
		this.chatField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
		// Only the keyboard's send action posts the text and clears the field; returning false for
		// other actions leaves them to the default handling.
		this.chatField.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				model.sendChat(this.chatField.getText().toString());
				this.chatField.setText("");
				return true;
			}
			return false;
		});
		place(chatCol, this.chatField, pad + 4, chatH - pad - fieldH, rightW - pad * 2 - 8, fieldH);
		// Sits just above the input field and starts hidden; refresh shows it when the lobby view
		// reports a sync warning.
		this.syncNote = lines("\u26a0 " + LanText.syncWarning(), phone ? 13 : 24, YELLOW, 3);
		this.syncNote.setBackgroundColor(Color.argb(140, 80, 60, 0));
		this.syncNote.setPadding(px(8), px(4), px(8), px(4));
		this.syncNote.setVisibility(View.GONE);
		place(chatCol, this.syncNote, pad + 6, chatH - pad - fieldH - (phone ? 56 : 100),
				rightW - pad * 2 - 12, -1);
		// Placed at the top of chatBox, above the log; refresh toggles it from
		// model.showHostTip(), and onTick compares that flag with this view's visibility.
		this.hostTip = lines(activity.getString(R.string.lan_host_tip_wifi), (phone ? 15 : 26) * 0.9f,
				activity.art.text2(), 4);
		this.hostTip.setVisibility(View.GONE);
		this.hostTip.setPadding(px(4), 0, px(4), px(phone ? 4 : 10));
		this.chatScroll = new ScrollView(activity);
		this.chatScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.chatLines = new LinearLayout(activity);
		this.chatLines.setOrientation(LinearLayout.VERTICAL);
		this.chatScroll.addView(this.chatLines, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final LinearLayout chatBox = new LinearLayout(activity);
		chatBox.setOrientation(LinearLayout.VERTICAL);
		chatBox.addView(this.hostTip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 lets the log scroll take all chatBox height left after the
		// host tip.
		chatBox.addView(this.chatScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		// The box height leaves room at the bottom for the input field and the sync note (70 units
		// on phone, 120 on tablet).
		place(chatCol, chatBox, pad + 6, pad + (phone ? 4 : 10), rightW - pad * 2 - 12,
				chatH - pad * 2 - fieldH - (phone ? 70 : 120));

		// Three bottom actions in shell slots 0, 1 and 2; refreshButtons later rewrites the
		// labels, enabled state and visibility of the last two.
		action(shell, 0, LauncherText.get("lan_leave"), v -> leave());
		this.secondary = action(shell, 1, LauncherText.get("lan_ready"), v -> readyOrCancel());
		this.primary = action(shell, 2, glue("KEY_START_GAME"), v -> activity.lan().hostPrimary());

		// chatLines was just created empty, so the chat count must restart at 0 for fillChat to
		// add the whole log again.
		this.shownVersion = -1;
		this.shownChat = 0;
		activity.setPage(shell, 9);
		refresh();
	}

	/**
	 * Returns to the LAN page when the session has ended or the model is in JOIN mode. During a
	 * countdown with no version change, only the buttons are redrawn so the seconds label keeps
	 * moving. Map failures and errors are taken from the model and shown as message dialogs
	 * whenever a take call returns non-null.
	 */
	void onTick() {
		final LanLauncherModel model = activity.lan();
		if (!model.inSession() || model.mode() == LanLauncherModel.Mode.JOIN) {
			activity.lanPage.showLan();
			return;
		}
		if (this.shownVersion != model.version() || model.showHostTip() != (this.hostTip.getVisibility() == View.VISIBLE)) {
			refresh();
		} else if (model.mode() == LanLauncherModel.Mode.COUNTDOWN) {
			refreshButtons(model);
		}
		final String failure = model.takeMapFailure();
		if (failure != null) {
			activity.dialogs
					.showMessage(model.mapFailureTitle(), failure);
		}
		final String notice = model.takeError();
		if (notice != null) {
			activity.dialogs.showMessage("LAN", notice);
		}
	}

	/** Host cancels the countdown or changes the map; a player toggles their own ready. */
	private void readyOrCancel() {
		final LanLauncherModel model = activity.lan();
		final LanLobbyView view = model.lobby();
		if (view == null) {
			return;
		}
		if (view.iAmHost) {
			if (model.mode() == LanLauncherModel.Mode.COUNTDOWN) {
				model.cancelStart();
			} else {
				activity.lanPage.showChangeMapDialog();
			}
		} else {
			// A player with no own row (mine null) asks to become ready; otherwise the current
			// ready flag is flipped.
			model.setReady(view.mine == null || !view.mine.ready);
		}
	}

	/**
	 * Leaves at once when the model needs no confirmation; otherwise asks first.
	 */
	void leave() {
		leave(null);
	}

	/** Leaves as {@link #leave()} does, then runs the step that waited for it (null for none). */
	void leave(final Runnable andThen) {
		// A null confirmation text means leaving needs no question: leave, show the join page,
		// then run andThen.
		final LanLauncherModel model = activity.lan();
		final String message = model.leaveConfirmation();
		if (message == null) {
			model.leave();
			activity.lanPage.showJoin();
			if (andThen != null) {
				andThen.run();
			}
			return;
		}
		activity.dialogs.showQuestion(LanText.leaveTitle(), message,
				new CharSequence[] { glueLabel("CANCEL"), LauncherText.get("lan_leave_lobby") },
				new Runnable[] { null, () -> {
					model.leave();
					activity.lanPage.showJoin();
					if (andThen != null) {
						andThen.run();
					}
				} });
	}

	private void refresh() {
		final LanLauncherModel model = activity.lan();
		final LanLobbyView view = model.lobby();
		// The version is recorded even when there is no lobby view, so onTick won't call refresh
		// again until the version changes or the host tip differs.
		this.shownVersion = model.version();
		if (view == null) {
			return;
		}
		this.title.setText(view.title() + "  \u00b7  " + view.readyText());
		fillSlots(view);
		fillFacts(view);
		this.syncNote.setVisibility(view.syncWarning ? View.VISIBLE : View.GONE);
		this.hostTip.setVisibility(model.showHostTip() ? View.VISIBLE : View.GONE);
		fillChat(model);
		refreshButtons(model);
	}

	/**
	 * For the host, the secondary button is Cancel during a countdown and Change map otherwise,
	 * and the primary shows the countdown seconds or follows hostAction: START, NOT_READY or
	 * Ready. The primary is marked selected for NOT_READY and enabled only outside a countdown,
	 * and then only for START or when canReady holds. For a client, the secondary toggles ready
	 * and the primary is hidden.
	 */
	private void refreshButtons(LanLauncherModel model) {
		final LanLobbyView view = model.lobby();
		if (view == null) {
			return;
		}
		final boolean counting = model.mode() == LanLauncherModel.Mode.COUNTDOWN;
		if (view.iAmHost) {
			this.secondary.setText(counting ? glue("CANCEL") : LanText.changeMap());
			this.secondary.setEnabled(true);
			this.secondary.setVisibility(View.VISIBLE);
			this.primary.setVisibility(View.VISIBLE);
			final LanLobbyView.HostAction action = view.hostAction();
			this.primary.setText(counting ? LauncherText.get("lan_starting", model.countdownSeconds())
					: (action == LanLobbyView.HostAction.START ? glue("KEY_START_GAME")
					: (action == LanLobbyView.HostAction.NOT_READY ? LauncherText.get("lan_not_ready") : LauncherText.get("lan_ready"))));
			this.primary.setSelected(action == LanLobbyView.HostAction.NOT_READY);
			this.primary.setEnabled(!counting && (action == LanLobbyView.HostAction.START || model.canReady()));
		} else {
			final boolean readied = view.mine != null && view.mine.ready;
			this.secondary.setVisibility(View.VISIBLE);
			this.secondary.setText(readied ? LauncherText.get("lan_not_ready") : LauncherText.get("lan_ready"));
			this.secondary.setSelected(readied);
			this.secondary.setEnabled(model.canReady());
			this.primary.setVisibility(View.GONE);
		}
	}

	/** The lobby's map preview, fetched once per map through the shared catalog. */
	private Bitmap lobbyMinimap() {
		final File map = activity.lan().lobbyMapFile();
		if (map == null) {
			return null;
		}
		final String path = map.getPath();
		// Cache hit for the current map; the cached bitmap may be null if the catalog had no
		// minimap.
		if (path.equals(this.minimapPath)) {
			return this.minimapBitmap;
		}
		// Only one catalog request per path; repeat calls while it is pending fall through and
		// return null.
		if (!path.equals(this.minimapAsked)) {
			this.minimapAsked = path;
			// The generation is captured so a callback that lands after the activity's generation
			// changed is ignored.
			final int generation = activity.generation;
			activity.catalog.mapDetails(path, details -> {
				if (generation != activity.generation || !path.equals(this.minimapAsked)) {
					return;
				}
				this.minimapPath = path;
				this.minimapBitmap = (details == null || details.minimap == null) ? null
						: GameCatalog.bitmap(details.minimap);
				// The redraw reaches fillFacts, which calls lobbyMinimap again and now hits the
				// cache.
				if (this.shown) {
					refresh();
				}
			});
		}
		// Null while the request is pending, so fillFacts shows the unknown-minimap placeholder.
		return null;
	}

	private void fillChat(LanLauncherModel model) {
		final boolean phone = !activity.board.tablet;
		final List<LanLauncherModel.ChatLine> log = model.chat();
		// A log shorter than what is drawn means it was reset: everything is cleared and rebuilt.
		// For example, shownChat 5 and a log of 3 clear the views, then add entries 0 to 2.
		if (log.size() < this.shownChat) {
			this.chatLines.removeAllViews();
			this.shownChat = 0;
		}
		for (int i = this.shownChat; i < log.size(); i++) {
			final LanLauncherModel.ChatLine line = log.get(i);
			final TextView view;
			if (line.system) {
				view = lines(line.text, phone ? 15 : 26, activity.art.text2(), 3);
			} else {
				final SpannableStringBuilder built = new SpannableStringBuilder();
				// Only the "name: " prefix gets the gold span; SPAN_EXCLUSIVE_EXCLUSIVE keeps the
				// appended message text from taking that color.
				built.append(line.from + ": ", new ForegroundColorSpan(activity.art.gold()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
						.append(line.text);
				view = lines(built, phone ? 15 : 26, activity.art.text(), 3);
			}
			this.chatLines.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The scroll is posted so it runs after the new lines are laid out; without new lines the
		// scroll position is left alone.
		if (this.shownChat != log.size()) {
			this.shownChat = log.size();
			this.chatScroll.post(() -> this.chatScroll.fullScroll(View.FOCUS_DOWN));
		}
	}

	/**
	 * Clears and redraws the whole card on every refresh. rightW and mSize repeat the constants in
	 * showLobby and must stay equal to them for the card to fit its frame.
	 */
	private void fillFacts(LanLobbyView view) {
		this.facts.removeAllViews();
		final LauncherBoard b = activity.board;
		final boolean phone = !b.tablet;
		final float pad = b.pageInset;
		final float rightW = phone ? 470f : 760f;
		final float mSize = phone ? 130f : 300f;
		final FrameLayout factsCard = framed(this.facts, 0, 0, rightW,
				pad * 2 + mSize + (phone ? 4 : 16));

		final ImageView minimap = new ImageView(activity);
		minimap.setScaleType(ImageView.ScaleType.FIT_XY);
		minimap.setBackground(minimapFrame(phone ? 4 : 8));
		final Bitmap preview = lobbyMinimap();
		minimap.setImageBitmap(preview != null ? preview : activity.art.bitmap("minimap-unknown.png"));
		place(factsCard, minimap, pad + (phone ? 2 : 8), pad + (phone ? 2 : 8), mSize, mSize);

		// On tablet the text starts at pad + 8 + 300 + 30 = pad + 338, leaving 760 - 338 - 2*pad
		// for its width.
		final float factX = pad + (phone ? 2 : 8) + mSize + (phone ? 12 : 30);
		final float factW = rightW - factX - pad;
		place(factsCard, text(view.mapLabel(), phone ? 18 : 34, activity.art.text()),
				factX, pad - 4, factW, -1);
		final float fs = phone ? 15f : 28f;
		final String[][] rows = {
				{ LauncherText.get("lan_game_speed_colon"), LanText.speed(view.options.speed) },
				{ LanText.observersLabel(), LanText.observers(view.options.observers) },
				{ LauncherText.get("lan_lock_teams_colon"), view.options.lockTeams ? LanText.yes() : LanText.no() },
				{ LauncherText.get("lan_teams_together_colon"), view.options.teamsTogether ? LanText.yes() : LanText.no() },
		};
		// The shared game options as text: three rows on phone, four on tablet.
		final int rowCount = phone ? 3 : 4;
		for (int i = 0; i < rowCount; i++) {
			// Rows step by 1.55 times the font size: on tablet 28 * 1.55 = 43.4 units, so row 2
			// sits at 56 + pad + 86.8.
			fact(factsCard, rows[i][0], rows[i][1], factX, (phone ? 28 : 56) + pad + i * fs * 1.55f, factW, fs);
		}
	}

	/**
	 * leftW repeats the column split from showLobby, so the rows fit the roster column exactly.
	 */
	private void fillSlots(LanLobbyView view) {
		final LauncherBoard b = activity.board;
		final boolean phone = !b.tablet;
		this.slotRows.removeAllViews();
		final float rowH = phone ? 92f : 104f;
		final float leftW = b.contentW - (phone ? 470 : 760) - (phone ? 10 : 36);
		final float rowW = leftW - b.pageInset * 2;
		for (LanLobbyView.Row row : view.rows) {
			this.slotRows.addView(slotRow(view, row, rowW, rowH),
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowH)));
		}
		// The observer/referee section under the slots: the head, one row per
		// watcher, and the join control for whoever can still watch.
		if (view.watchers.size() > 0 || view.canWatch) {
			final TextView head = text(LauncherText.get("lan_observers_referees_head"), phone ? 17 : 28, activity.art.gold());
			head.setGravity(Gravity.CENTER_VERTICAL);
			head.setPadding(px(12), 0, 0, 0);
			this.slotRows.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowH * 0.6f)));
		}
		for (LanLobbyView.Watcher w : view.watchers) {
			this.slotRows.addView(watcherRow(w, rowH),
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowH)));
		}
		// The join control is added only when canWatch holds and myRole is 0. With the observers
		// option at 2 it offers the referee role and passes true to watch.
		if (view.canWatch && view.myRole == 0) {
			final boolean referees = view.options.observers == 2;
			final TextView watch = text(referees ? LauncherText.get("lan_watch_referee") : LauncherText.get("lan_watch_observer"),
					phone ? 18 : 30, activity.art.text2());
			watch.setGravity(Gravity.CENTER_VERTICAL);
			watch.setPadding(px(12), 0, 0, 0);
			onTap(watch, false, v -> activity.lan().watch(referees));
			this.slotRows.addView(watch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowH)));
		}
	}

	/**
	 * A watcher row: portrait, name (with the kick menu where kickable) and role.
	 */
	private View watcherRow(LanLobbyView.Watcher w, float rowH) {
		final boolean phone = !activity.board.tablet;
		final LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(8), 0, px(8), 0);
		final float pSize = phone ? 66f : 84f;
		final View portrait = LanPage.portraitSquare(activity, w.portraitFile, w.portrait, 0xff777777, w.name, pSize);
		row.addView(portrait, new LinearLayout.LayoutParams(px(pSize), px(pSize)));

		final LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout nameLine = new LinearLayout(activity);
		nameLine.setGravity(Gravity.CENTER_VERTICAL);
		if (w.kickable) {
			// The id is copied out for the dropdown handler.
			final int who = w.participantId;
			final View menu = dropdown(new String[] { w.name, LauncherText.get("lan_kick") },
					0, true, rowH * 0.46f, phone ? 17f : 30f, index -> {
						// Item 0 is the watcher's own name; picking it does nothing.
						if (index == 1) {
							activity.lan().kickWatcher(who);
						}
					});
			nameLine.addView(menu, new LinearLayout.LayoutParams(px(phone ? 220 : 360), px(rowH * 0.46f)));
		} else {
			nameLine.addView(text(w.name + (w.you ? " (you)" : ""), phone ? 19 : 34, activity.art.text()));
		}
		if (w.keyboardAndMouse) {
			// Same mark and tip as the player rows.
			nameLine.addView(kbmMark(phone ? 24f : 36f));
		}
		texts.addView(nameLine);
		// Role 2 gets an extra note on its powers after the role name.
		texts.addView(text(LanText.role(w.role) + (w.role == 2 ? " \u00b7 can pause, chats with all" : ""),
				phone ? 14 : 22, activity.art.gold()));
		final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.leftMargin = px(phone ? 8 : 20);
		row.addView(texts, textParams);
		return row;
	}

	/**
	 * One roster row: portrait, the name or the host's slot menu, and for a filled
	 * seat either the map transfer progress or the Race/Team/Color dropdowns (plus
	 * the handicap on tablet), with the ready check and ping for a human.
	 */
	private View slotRow(LanLobbyView view, LanLobbyView.Row row, float w, float rowH) {
		final LauncherBoard b = activity.board;
		final boolean phone = !b.tablet;
		final FrameLayout cell = new FrameLayout(activity);
		final float pSize = phone ? 66f : 84f;
		final float mGap = phone ? 6f : 12f;
		final float mH = phone ? 72f : 84f;
		// The player matrix columns; the Color column is as wide as a control is tall.
		final float mRace = phone ? 126f : 316f;
		final float mTeam = phone ? 104f : 130f;
		final float mColor = mH;
		final float mHc = phone ? 0f : 180f;
		// Name column starts after portrait, inset and gap: 84 + 8 + 20 = 112 on tablet, 66 + 8 +
		// 8 = 82 on phone, so matrixX is 372 or 218.
		final float nameX = pSize + 8 + (phone ? 8 : 20);
		final float nameW = phone ? 136f : 260f;
		final float matrixX = nameX + nameW;
		// Vertically centers the controls: (104 - 84) / 2 = 10 on tablet and (92 - 72) / 2 = 10 on
		// phone.
		final float cy = (rowH - mH) / 2f;
		final float fs = phone ? 17f : 30f;

		// Row kinds: 0 human, 1 computer, 2 open, 3 closed.
		final boolean filled = row.kind == 0 || row.kind == 1;
		if (filled) {
			// floorMod keeps any color index inside the palette; -1 maps to the last color. A
			// computer seat shows "C" instead of its name.
			place(cell, LanPage.portraitSquare(activity, row.portraitFile, row.portrait,
					CustomGame.PLAYER_COLORS[Math.floorMod(row.color, CustomGame.PLAYER_COLORS.length)],
					row.kind == 1 ? "C" : row.name, pSize), 8, (rowH - pSize) / 2f, pSize, pSize);
		} else {
			final View portrait = new View(activity);
			final GradientDrawable dashed = new GradientDrawable();
			dashed.setStroke(px(3), Color.rgb(74, 64, 48), px(8), px(6));
			portrait.setBackground(dashed);
			place(cell, portrait, 8, (rowH - pSize) / 2f, pSize, pSize);
		}

		final int slot = row.slot;
		if (row.hostMenu) {
			// The host's slot menu: kick for a human; open, closed or a computer level otherwise.
			final boolean human = row.kind == 0;
			final String[] items;
			final int selected;
			if (human) {
				items = new String[] { row.name, LauncherText.get("lan_kick") };
				selected = 0;
			} else {
				items = new String[] { glue("OPEN"), glue("CLOSED"), LanText.computer(0), LanText.computer(1), LanText.computer(2) };
				// Maps the seat to a menu index: open 0, closed 1, computer level L at L + 2.
				selected = row.kind == 2 ? 0
						: (row.kind == 3 ? 1 : row.computerLevel + 2);
			}
			// hostSlot actions: 0 open, 1 close, 2 computer, 3 kick.
			final View slotMenu = dropdown(items, selected, true, mH, fs, index -> {
				final LanLauncherModel model = activity.lan();
				if (human) {
					if (index == 1) {
						model.hostSlot(slot, 3, 0);
					}
				} else if (index == 0) {
					model.hostSlot(slot, 0, 0);
				} else if (index == 1) {
					model.hostSlot(slot, 1, 0);
				} else {
					// Indices 2 to 4 become computer levels 0 to 2.
					model.hostSlot(slot, 2, index - 2);
				}
			});
			place(cell, slotMenu, nameX, cy, nameW - 8, mH);
		} else if (row.kind == 2) {
			// An open seat a client can tap to take.
			final TextView open = text(row.name, fs, activity.art.text2());
			open.setGravity(Gravity.CENTER_VERTICAL);
			onTap(open, false, v -> activity.lan().takeSlot(slot));
			place(cell, open, nameX, cy, nameW - 8, mH);
		} else {
			final LinearLayout nameLine = new LinearLayout(activity);
			nameLine.setGravity(Gravity.CENTER_VERTICAL);
			final TextView nameText = text(row.name, phone ? 19 : 34,
					filled ? activity.art.text() : activity.art.text2());
			nameLine.addView(nameText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The keyboard mark sits after the name.
			if (row.keyboardAndMouse) {
				nameLine.addView(kbmMark(phone ? 24f : 36f));
			}
			place(cell, nameLine, nameX, rowH * 0.06f, nameW - 8, -1);
			// Builds the gold tag under the name from the host and you flags; an empty tag is not
			// placed.
			final String badge = row.host && row.you ? "HOST \u00b7 you" : (row.host ? "HOST" : (row.you ? "you" : ""));
			if (!badge.isEmpty()) {
				place(cell, text(badge, phone ? 14 : 22, activity.art.gold()), nameX, rowH * 0.58f, nameW - 8, -1);
			}
		}

		// Open and closed seats end after the portrait and name, with no matrix.
		if (!filled) {
			return cell;
		}

		// While the map is moving, the matrix space shows the transfer progress instead.
		if (row.mapPercent >= 0) {
			// Spans every matrix column and its gaps: tablet 316+130+84+180 + 36 + 12 = 758; phone
			// 126+104+72+0 + 18 = 320.
			final float total = mRace + mTeam + mColor + mHc + mGap * 3 + (phone ? 0 : mGap);
			final float barH = phone ? 24f : 32f;
			final LanLauncherModel model = activity.lan();
			final TextView label = text(row.mapSending ? LanText.sending(row.mapPercent)
					: model.mapProgressText(),
					phone ? 15 : 26,
					row.mapSending ? activity.art.text2() : activity.art.gold());
			place(cell, label, matrixX, cy, total, -1);
			final FrameLayout bar = new FrameLayout(activity);
			bar.setBackgroundColor(Color.rgb(26, 26, 26));
			final View fill = new View(activity);
			fill.setBackgroundColor(row.mapSending ? Color.rgb(74, 120, 192) : Color.rgb(216, 168, 32));
			// The fill width is the percentage of the full span, at least one pixel; 50% on tablet
			// is 379 units before px scaling.
			bar.addView(fill, new FrameLayout.LayoutParams(Math.max(1, px(row.mapPercent * total / 100f)),
					ViewGroup.LayoutParams.MATCH_PARENT));
			place(cell, bar, matrixX, cy + mH - barH - 2, total, barH);
		} else {
			final String[] raceNames = glueList(CustomGame.RACES, 0);
			// One team choice per roster row, at least 1; team indices beyond that are clamped to
			// the last team.
			final int teamCount = Math.max(1, view.rows.size());
			final String[] teamNames = new String[teamCount];
			for (int i = 0; i < teamCount; i++) {
				teamNames[i] = Integer.toString(i + 1);
			}
			final String[] colorNames = new String[CustomGame.COLOR_NAMES.length];
			for (int i = 0; i < colorNames.length; i++) {
				colorNames[i] = glue(CustomGame.COLOR_NAMES[i][0]);
			}
			final boolean editable = row.editable;
			final View race = dropdown(raceNames, Math.min(row.race, raceNames.length - 1), editable, mH, fs,
					index -> send(row, index, row.team, row.color, row.handicap));
			place(cell, race, matrixX, cy, mRace, mH);
			final View team = dropdown(teamNames, Math.min(row.team, teamNames.length - 1), editable, mH, fs,
					index -> send(row, row.race, index, row.color, row.handicap));
			place(cell, team, matrixX + mRace + mGap, cy, mTeam, mH);
			// Besides the palette swatches, the color menu gets a supplier that reads the current
			// lobby each time it is asked, returning null when the lobby is gone, so taken colors
			// stay current.
			final View color = dropdown(colorNames, Math.floorMod(row.color, CustomGame.PLAYER_COLORS.length), editable, mH, fs,
					index -> send(row, row.race, row.team, index, row.handicap),
					CustomGame.PLAYER_COLORS,
					() -> {
						final LanLobbyView now = activity.lan().lobby();
						return now == null ? null : now.takenColors(row.slot);
					});
			place(cell, color, matrixX + mRace + mTeam + mGap * 2, cy, mColor, mH);
			if (!phone) {
				final String[] handicaps = { "100%", "90%", "80%", "70%", "60%", "50%" };
				// Handicap percent becomes an index in steps of 10, clamped to 0..5: 80 gives 2,
				// 55 gives 45/10 = 4 (shown as 60%), and the handler maps index i back to 100 -
				// 10i.
				final View handicap = dropdown(handicaps, Math.max(0, Math.min(5, (100 - row.handicap) / 10)),
						editable, mH, fs,
						index -> send(row, row.race, row.team, row.color, 100 - index * 10));
				place(cell, handicap, matrixX + mRace + mTeam + mColor + mGap * 3, cy, mHc, mH);
			}
			if (row.kind == 0) {
				// The ready check, and on tablet the ping, after the matrix columns.
				final float tickX = matrixX + mRace + mTeam + mColor + mHc + (phone ? 3 : 4) * mGap + 6;
				final float tickSize = phone ? 30f : 44f;
				final View tick = new View(activity);
				final LauncherKit.CheckDrawable check = new LauncherKit.CheckDrawable(activity.art);
				check.setChecked(row.ready);
				tick.setBackground(check);
				place(cell, tick, tickX, (rowH - tickSize) / 2f, tickSize, tickSize);
				// Ping is shown only on tablet and only for a positive value.
				if (!phone && row.pingMs > 0) {
					place(cell, text(row.pingMs + " ms", 24, activity.art.text2()), tickX + 72,
							(rowH - 30) / 2f, 150, -1);
				}
			}
		}

		return cell;
	}

	/** The slot payload - the contract for the dropdowns' change handlers. */
	private void send(LanLobbyView.Row row, int race, int team, int color, int handicap) {
		final LanLauncherModel model = activity.lan();
		// A pick made after the lobby view has gone is dropped.
		if (model.lobby() != null) {
			model.lobby().choose(model, row, race, team, color, handicap);
		}
	}

	/**
	 * The keyboard-and-mouse mark: the glyph in a box at least 48dp across, with
	 * its tip shown on tap, long press or hover.
	 */
	private View kbmMark(float baseH) {
		// The touch box is at least 48dp, converted to the page's layout units with density
		// divided by activity.scale; a 36-unit mark gets 1.5 * 36 = 54 across unless the 48dp
		// minimum is larger.
		final float target = Math.max(baseH * 1.5f, 48 * activity.getResources().getDisplayMetrics().density / activity.scale);
		final FrameLayout box = new FrameLayout(activity);
		final KbmIcon icon = new KbmIcon(activity);
		box.addView(icon, new FrameLayout.LayoutParams(px(baseH * 1.5f), px(baseH), Gravity.CENTER));
		box.setLayoutParams(new LinearLayout.LayoutParams(px(target),
				px(Math.max(baseH, 48 * activity.getResources().getDisplayMetrics().density / activity.scale))));
		box.setContentDescription(LanText.kbmTooltip());
		onTap(box, false, v -> showTooltip(box));
		box.setOnLongClickListener(v -> {
			showTooltip(box);
			return true;
		});
		box.setOnHoverListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
				// Hovering must last 500 ms, with the box still hovered, before the tip appears.
				v.postDelayed(() -> {
					if (v.isHovered()) {
						showTooltip(v);
					}
				}, 500);
			} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
				hideTooltip();
			}
			// Returning false leaves hover events unconsumed for the rest of the view tree.
			return false;
		});
		return box;
	}

	private void showTooltip(View anchor) {
		// Removes any previous tip first, so at most one is attached to the root.
		hideTooltip();
		final int[] at = new int[2];
		anchor.getLocationInWindow(at);
		final int[] origin = new int[2];
		activity.root.getLocationInWindow(origin);
		final boolean phone = !activity.board.tablet;
		final TextView tip = text(LanText.kbmTooltip(), phone ? 16 : 26, 0xffffffff);
		tip.setBackgroundColor(Color.argb(230, 16, 16, 24));
		tip.setPadding(px(14), px(8), px(14), px(8));
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Positions are taken relative to root, shifted 8 px left and clamped at 0, and placed 8
		// px below the anchor.
		params.leftMargin = Math.max(0, at[0] - origin[0] - px(8));
		params.topMargin = at[1] - origin[1] + anchor.getHeight() + px(8);
		activity.root.addView(tip, params);
		this.tooltip = tip;
		tip.postDelayed(this::hideTooltip, TOOLTIP_MILLIS);
	}

	private void hideTooltip() {
		if (this.tooltip != null) {
			activity.root.removeView(this.tooltip);
			this.tooltip = null;
		}
	}

	/** The keyboard-and-mouse glyph. */
	private static final class KbmIcon extends View {
		private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rect = new RectF();

		KbmIcon(android.content.Context context) {
			super(context);
			final int ink = Color.rgb(0xE8, 0xD9, 0xA8);
			this.line.setColor(ink);
			this.line.setStyle(Paint.Style.STROKE);
			this.fill.setColor(ink);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final float w = getWidth();
			final float h = getHeight();
			// The stroke is 8% of the height but never thinner than 2 pixels.
			this.line.setStrokeWidth(Math.max(2f, h * 0.08f));
			// keyboard body + four key marks + space bar
			this.rect.set(w * 0.02f, h * 0.2f, w * 0.66f, h * 0.82f);
			canvas.drawRoundRect(this.rect, h * 0.08f, h * 0.08f, this.line);
			for (int i = 0; i < 4; i++) {
				// Four keys, each 0.07 of the width wide, spaced 0.13 of the width apart.
				canvas.drawRect(w * 0.1f + i * w * 0.13f, h * 0.34f, w * 0.17f + i * w * 0.13f, h * 0.46f, this.fill);
			}
			canvas.drawRect(w * 0.16f, h * 0.56f, w * 0.52f, h * 0.68f, this.fill);
			// mouse body + divider
			this.rect.set(w * 0.74f, h * 0.16f, w * 0.98f, h * 0.84f);
			canvas.drawRoundRect(this.rect, w * 0.12f, w * 0.12f, this.line);
			canvas.drawLine(w * 0.86f, h * 0.16f, w * 0.86f, h * 0.42f, this.line);
		}
	}
}
