/*
 * Builds the launcher's LAN pages: a join page listing games the LAN model has found, a host page
 * with a map list, map summary and game settings, and dialogs for changing the map and joining by
 * IP address. showLan sends the player to the lobby, the host page or the join page, depending on
 * the model's state. onTick rebuilds the game list when the model's version number changes and
 * passes on any model error. The map list loads lazily through the catalog, and callbacks compare
 * activity.generation to drop results for a page that has since been replaced. Host settings live
 * in fields, so they survive page rebuilds until finishCreate copies them into CreateSettings.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.android.LauncherKit.GlueButton;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.GameCatalog.LanMap;
import com.normerel.zalsalix.launcher.GameCatalog.MapDetails;
import com.normerel.zalsalix.launcher.GameCatalog.MapEntry;
import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.LaunchGuard;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.LauncherText;
import com.normerel.zalsalix.launcher.MapSections;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel.CreateSettings;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel.GameRow;
import com.normerel.zalsalix.launcher.lan.LanPortraitId;
import com.normerel.zalsalix.launcher.lan.LanText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalsalix.lan.protocol.LanData.GameInfo;

final class LanPage extends LauncherViews {
	/**
	 * Height of the phone summary strip. fillMapSummary sizes the minimap as this minus both page
	 * insets, and phoneButtonsW reserves that square plus 12 for the create button; with an inset
	 * of 10 both come to 100.
	 */
	private static final float PHONE_MAP_H = 120;
	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	/** The map list, or null until the catalog has delivered it. */
	private List<MapEntry> maps;

	/**
	 * Details of the map picked on the host page. They are null while a lookup is pending, so
	 * create() does nothing until applyMapDetails stores them.
	 */
	private MapDetails mapDetails;
	/**
	 * Set while a catalog lanMap request for create or change-map is outstanding. Both entry
	 * points return early while it is set, and both finish methods clear it.
	 */
	private boolean creating;

	/**
	 * Right-hand panel, rebuilt by fillSummary on the join page and by summaryFrame on the host
	 * page.
	 */
	private FrameLayout summary;
	/**
	 * Inner frame of the host summary that fillMapSummary clears and refills. It only exists after
	 * summaryFrame has run.
	 */
	private FrameLayout summaryInfo;
	/**
	 * Null when the join page was built without a network, which keeps fillGames from being called
	 * by onTick.
	 */
	private LinearLayout gameRows;
	/**
	 * On tablets this is the top action; on phones it is the square button made in summaryFrame.
	 * loadMapDetails dereferences it, so it must exist before details are requested.
	 */
	private GlueButton createButton;
	private GlueButton joinButton;

	/**
	 * Id of the chosen game row. chosen() falls back to the first row when no row has this id.
	 */
	private long selected;
	/**
	 * Model version the game list was last built from. -1 means no list has been built for the
	 * current join page.
	 */
	private int shownVersion = -1;
	/**
	 * Dropdown indices and the four advanced flags, copied in this order by finishCreate: lock
	 * teams, teams together, full shared control, random races.
	 */
	private int speed = 2;
	private int observers = 0;
	private final boolean[] options = {true, true, false, false};

	/** Empty until the settings panel fills in the profile's default name. */
	private String gameName = "";

	public LanPage(final LauncherActivity activity) {
		super(activity);
	}

	/**
	 * Always asks for the LAN checksum and for notifications, and tells the model the page is
	 * visible. It then routes by state: an active session goes to the lobby, create mode to the
	 * host page, and anything else to the join page.
	 */
	public void showLan() {
		final LanLauncherModel model = activity.lan();
		activity.askLanChecksum();
		askNotificationsOnce();
		model.pageShown();
		if (model.inSession()) {
			activity.lobbyPage.showLobby();
		}
		else if (model.mode() == LanLauncherModel.Mode.CREATE) {
			showCreate();
		}
		else {
			showJoin();
		}
	}

	/**
	 * The flag is static, so every LanPage instance shares it and the permission request is made
	 * only once while the class stays loaded.
	 */
	private void askNotificationsOnce() {
		if (notificationsAsked) return;
		notificationsAsked = true;
		LanSessionService.requestNotificationPermission(activity, NOTIFICATION_REQUEST);
	}

	/**
	 * Lays out the join page. On a tablet the tabs run across the top and the list sits below
	 * them. On a phone the list spans the full height on the left, with the tabs and summary to
	 * its right.
	 */
	public void showJoin() {
		activity.lobbyPage.hide();
		final LanLauncherModel model = activity.lan();
		model.showJoin();
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final FrameLayout screen = activity.homePage.shell(LauncherActivity.RAIL_LAN);
		final FrameLayout c = content(screen, board.fullExtra());
		final float gap = tab ? 36 : 10;
		final float listW = listW();
		// Example: on a tablet with contentH 1000 and no extra space, tabsHeight is 120, so the
		// list and summary panels are 880 high.
		final float panelH = board.contentH + board.fullExtra() - (tab ? tabsHeight() : 0);
		final FrameLayout list = framed(c, 0, tab ? tabsHeight() : 0, listW, panelH);
		tabs(c, false, tab ? 0 : listW + gap, 0,
			board.contentW - listW - gap);
		final float m = board.pageInset;
		final boolean networkAvailable = model.networkAvailable();
		// Cleared first so that, without a network, onTick and fillGames never touch a list from
		// an earlier page.
		gameRows = null;
		if (!networkAvailable) {
			final TextView warn = text(LanText.noWifi(),
				tab ? 44 : 26, activity.art.gold());
			place(list, warn, m + 10, m, listW - 2 * m, -1);
			place(list, lines(LanText.noWifiHelp(),
				tab ? 28 : 17, activity.art.text2(), 4),
				m + 10, m + (tab ? 90 : 60), listW - 2 * m - 20, -1);
		}
		else {
			gameRows = scrollList(list, m, m, listW - 2 * m, panelH - 2 * m);
		}
		summary = new FrameLayout(activity);
		// On a phone the summary fills the space under the tab row, so its top is contentH minus
		// this height.
		final float detailH = tab ? panelH : board.contentH - tabsHeight();
		place(c, summary, listW + gap,
			tab ? tabsHeight() : board.contentH - detailH,
			board.contentW - listW - gap, detailH);
		// Tablets place the button at the top right of the content; phones use the shell's action
		// slot 2.
		joinButton = tab
			? topAction(c, LauncherText.get("lan_join_game"), v -> joinSelected())
			: action(screen, 2, LauncherText.get("lan_join_game"), v -> joinSelected());
		// Stays disabled until fillGames finds a joinable row.
		joinButton.setEnabled(false);
		shownVersion = -1;
		activity.setPage(screen, 9);
		if (networkAvailable) fillGames();
	}

	/**
	 * Clears the list and rebuilds one row per model game, then adds a status note and updates the
	 * summary and the join button. Recording the version first lets onTick skip rebuilds until the
	 * model changes.
	 */
	private void fillGames() {
		final LanLauncherModel model = activity.lan();
		shownVersion = model.version();
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float w = listW() - board.pageInset * 2;
		final float rowH = tab ? 150 : 96;
		gameRows.removeAllViews();
		final GameRow row = chosen();
		// Writes the fallback row back so the first game stays selected after later refreshes,
		// even if other games appear above it.
		if (row != null) selected = row.id();
		// Each tap closure shares this list to unmark the other rows; the list is complete before
		// any tap can arrive.
		final List<View> views = new ArrayList<>();
		for (final GameRow g : model.games()) {
			final View view = gameRow(g, w, rowH);
			markRow(view, g == row);
			onTap(view, false, (tapped) -> selectGameRow(g, views, tapped));
			views.add(view);
			gameRows.addView(view, new LinearLayout.LayoutParams(MATCH, px(rowH)));
		}
		// A browse error takes precedence over the searching note. When games exist and there is
		// no error, no note row is added.
		final String message;
		if (model.browseError() != null) {
			message = model.browseError();
		}
		else if (model.games().isEmpty()) {
			message = LanText.searching();
		}
		else {
			message = "";
		}
		if (!message.isEmpty()) {
			final TextView note = text(message, tab ? 26 : 15, activity.art.text2());
			note.setPadding(px(12), px(12), 0, 0);
			gameRows.addView(note, new LinearLayout.LayoutParams(MATCH, WRAP));
		}
		fillSummary(row);
		// Join needs a joinable row and no connection already in progress; the label switches to
		// rejoin for rows flagged that way.
		joinButton.setEnabled(row != null && row.joinable() && !model.isConnecting());
		joinButton.setText(row != null && row.rejoin ? LauncherText.get("lan_rejoin")
			: LauncherText.get("lan_join_game"));
	}

	/**
	 * Updates the marks, summary and button without rebuilding the list; rows are matched by view
	 * identity, not by id.
	 */
	private void selectGameRow(final GameRow row, final List<View> views, final View tapped) {
		selected = row.id();
		for (int i = 0; i < views.size(); i++) markRow(views.get(i), views.get(i) == tapped);
		fillSummary(row);
		joinButton.setEnabled(row.joinable());
		joinButton.setText(row.rejoin ? LauncherText.get("lan_rejoin") : LauncherText.get("lan_join_game"));
	}

	/**
	 * Resolves the row again at click time, so a list refreshed since the tap is respected.
	 */
	private void joinSelected() {
		final GameRow row = chosen();
		if (row != null && row.joinable()) activity.lan().join(row);
	}

	/** Join / Host / By-IP tabs; the first two mark the page that is shown. */
	private void tabs(final FrameLayout c, final boolean create, final float x, final float y, final float w) {
		// Tablet tabs are a fixed 380 wide with gaps of 16, and the w argument is unused. Phone
		// tabs split w into thirds around two gaps of 8, so w = 600 gives tabs about 194.7 wide.
		// All three are disabled without a network, and the third tab is never marked.
		final boolean tab = activity.board.tablet;
		float gap = 16;
		final float tabW;
		if (tab) {
			tabW = 380;
		}
		else {
			tabW = (w - 16) / 3;
			gap = 8;
		}
		final boolean networkAvailable = activity.lan().networkAvailable();
		final String[] labels = {LauncherText.get("lan_tab_join"), LauncherText.get("lan_tab_host"),
			LauncherText.get("lan_tab_ip")};
		for (int i = 0; i < 3; i++) {
			final int index = i;
			final View button = button(labels[i], 96, tab ? 32 : 22, v -> openTab(index));
			button.setSelected(i < 2 && i == (create ? 1 : 0));
			button.setEnabled(networkAvailable);
			place(c, button, (tabW + gap) * i + x, y, tabW, 96);
		}
	}

	/**
	 * Index 0 opens the join page, 1 the host page, and any other index the IP dialog.
	 */
	private void openTab(final int index) {
		if (index == 0) {
			showJoin();
		}
		else if (index == 1) {
			showCreate();
		}
		else {
			showIpDialog();
		}
	}

	/**
	 * Tab buttons are 96 high plus a margin, giving 120 on tablets and 104 on phones.
	 */
	private float tabsHeight() { return (activity.board.tablet ? 24 : 8) + 96; }

	/**
	 * A 520-wide, 96-high button flush with the right edge of the content at its top.
	 */
	private GlueButton topAction(final FrameLayout c, final CharSequence label, final View.OnClickListener listener) {
		return action(c, 2, activity.board.contentW - 520, 0, 520, 96, label, listener);
	}

	/**
	 * Colour of the error line in the IP dialog.
	 */
	private static final int RED = 0xFFFF6060;

	/**
	 * Static, so it is shared by all instances; see askNotificationsOnce.
	 */
	private static boolean notificationsAsked;
	private static final int NOTIFICATION_REQUEST = 6112;

	private float listW() { return activity.board.tablet ? 660 : 420; }

	/**
	 * The icon is 86% of the row height but at most 84. A tablet row of 100 gives 84 and a badge
	 * of about 68.9; a phone row of 72 gives 61.9 and a badge of about 50.8. The player count is
	 * drawn at half the badge size.
	 */
	private View mapRow(final MapEntry m, final float h) {
		final LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(6), 0, px(8), 0);
		final float icon = Math.min(h * 0.86f, 84);
		final float badgeSize = 0.82f * icon;
		// The file-type badge with the slot count over it.
		final FrameLayout badge = new FrameLayout(activity);
		badge.addView(image(m.melee ? "icon-file-melee.png" : "icon-file-ums.png",
			ImageView.ScaleType.FIT_CENTER), new FrameLayout.LayoutParams(MATCH, MATCH));
		final TextView count = text(Integer.toString(m.players),
			badgeSize * 0.5f, activity.art.gold());
		count.setGravity(Gravity.CENTER);
		badge.addView(count, new FrameLayout.LayoutParams(MATCH, MATCH));
		row.addView(badge, new LinearLayout.LayoutParams(px(badgeSize), px(badgeSize)));
		final CharSequence name = LauncherKit.glueText(m.label);
		final TextView title = text(name, icon * 0.56f, activity.art.text());
		final LinearLayout.LayoutParams title1 = new LinearLayout.LayoutParams(0, WRAP, 1);
		title1.leftMargin = px(18);
		row.addView(title, title1);
		row.setContentDescription(name);
		return row;
	}

	/**
	 * Uses the same sections as the host map list, but a tap only records changeChosen and enables
	 * OK; nothing is written to preferences. Heading rows are 60% of the row height.
	 */
	private void fillChangeList(final LinearLayout rows,
		final GlueButton ok, final float rowH) {
		rows.removeAllViews();
		final List<View> views = new ArrayList<>();
		for (final MapSections.Line line : MapSections.lines(maps, Collections.emptyList())) {
			if (line.heading != null) {
				rows.addView(headingRow(line.heading, rowH),
					new LinearLayout.LayoutParams(MATCH, px(rowH * 0.6f)));
				continue;
			}
			final MapEntry map = line.map; if (map == null) continue;
			final View row = mapRow(map, rowH);
			onTap(row, false, (tapped) -> {
				for (final View v : views) markRow(v, v == tapped);
				changeChosen = map.path;
				ok.setEnabled(true);
			});
			// showChangeMapDialog clears changeChosen before calling this, so no row starts
			// marked.
			markRow(row, map.path.equals(changeChosen));
			views.add(row);
			rows.addView(row, new LinearLayout.LayoutParams(MATCH, px(rowH)));
		}
	}

	/** Path of the map picked in the change-map dialog. */
	private String changeChosen;
	/**
	 * Set by the first edit of the name field, after which settings() stops putting the profile
	 * default back.
	 */
	private boolean nameEdited;

	/**
	 * Linear scan that returns the row whose id matches selected, otherwise the first row, or null
	 * when the model lists no games.
	 */
	private GameRow chosen() {
		final List<GameRow> games = activity.lan().games();
		GameRow first = null;
		for (final GameRow g : games) {
			if (g.id() == selected) return g;
			if (first == null) first = g;
		}
		return first;
	}

	/**
	 * Clears the summary and redraws its frame, leaving it empty when no row is chosen. A LAN row
	 * has no minimap or description, so only the host's reported facts and options are shown.
	 */
	private void fillSummary(final GameRow row) {
		summary.removeAllViews();
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float m = board.pageInset;
		// The space right of the list; the list-to-summary gap (36 or 10) is taken off next.
		final float listW = board.contentW - listW();
		final float w = listW - (tab ? 36 : 10), h = tab
				? board.contentH + board.fullExtra() - tabsHeight() : board.contentH - tabsHeight();
		final FrameLayout c = framed(summary, 0, 0, w, h);
		if (row == null) return;
		final ImageView mini = new ImageView(activity);
		mini.setScaleType(ImageView.ScaleType.FIT_XY);
		mini.setBackground(minimapFrame(tab ? 8 : 4));
		// A LAN row carries no minimap, so the placeholder is shown.
		mini.setImageBitmap(activity.art.bitmap("minimap-unknown.png"));
		final float mh = tab ? 440 : 150;
		place(c, mini, m + (tab ? 8 : 2), m + (tab ? 8 : 2), mh, mh);
		final float tx = m + (tab ? 8 : 2) + mh + (tab ? 36 : 14);
		final float fw = w - tx - m;
		place(c, text(LauncherKit.glueText(row.mapLabel),
			tab ? 40 : 22, activity.art.text()), tx, m, fw, -1);
		final float amt = tab ? 32 : 17;
		final GameInfo f = row.found.info;
		// The map size is shown only when both dimensions are positive. It sits last in facts, so
		// the loop bound of 3 drops just that line.
		final boolean map = f.mapWidth > 0 && f.mapHeight > 0;
		final String[][] facts = {{ LauncherText.get("lan_host"), f.hostName},
				{ LauncherText.get("lan_players"), f.players + " / " + f.maxPlayers},
				{ LauncherText.get("lan_game_speed_colon"), LanText.speed(f.speed)},
				{ LanText.mapSize(), map ? f.mapWidth + " x " + f.mapHeight : ""}};
		for (int i = 0; i < (map ? 4 : 3); i++)
			fact(c, facts[i][0], facts[i][1], tx,
				m + (tab ? 66 : 34) + i * amt * 1.5f, fw, amt);
		// Starts the observer and option lines under the minimap.
		final float below = (tab ? mh + m + 56 : mh + m + 4) + m;
		final float ox = m + (tab ? 12 : 6);
		final float ow = w - 2 * m;
		fact(c, LanText.observersLabel(), LanText.observers(f.observers), ox, below, ow - (tab ? 24 : 12), amt);
		place(c, text(LanText.advancedOptions(), amt, activity.art.gold()),
			ox, below + amt * 1.6f, ow, -1);
		place(c, lines(LanText.advanced(
			f.lockTeams, f.teamsTogether, f.fullSharedControl, f.randomRaces),
			amt, activity.art.text(), 4), ox, below + amt * 3.1f, ow - 24, -1);
	}

	/**
	 * Builds one list row: a portrait or colour swatch, the game name, an info line, and an
	 * optional tag that is gold for rejoin or host-supplied maps. Games from another version show
	 * a half-transparent swatch and a secondary-colour name.
	 */
	private View gameRow(final GameRow row, final float w, final float rowH) {
		final boolean tab = activity.board.tablet;
		final LinearLayout q = new LinearLayout(activity);
		q.setGravity(Gravity.CENTER_VERTICAL);
		q.setPadding(px(12), 0, px(8), 0);
		final float h = rowH * 0.74f;
		final int[] colors = CustomGame.PLAYER_COLORS;
		final View swatch = portraitSquare(activity, row.portraitFile, row.portrait,
			colors[(int) Math.floorMod(row.id(), (long) colors.length)],
			row.found.info.hostName, h);
		swatch.setAlpha(row.otherVersion ? 0.5f : 1);
		q.addView(swatch, new LinearLayout.LayoutParams(px(h), px(h)));
		final LinearLayout col = new LinearLayout(activity);
		col.setOrientation(LinearLayout.VERTICAL);
		col.addView(text(LauncherKit.glueText(row.name),
			rowH * 0.24f, row.otherVersion ? activity.art.text2() : activity.art.text()));
		col.addView(text(row.line, rowH * 0.19f, activity.art.text2()));
		if (!row.tag.isEmpty())
			col.addView(text(row.tag, rowH * 0.17f,
				row.rejoin || row.mapFromHost ? activity.art.gold() : activity.art.text2()));
		final LinearLayout.LayoutParams wrap1 = new LinearLayout.LayoutParams(0, WRAP, 1);
		wrap1.leftMargin = px(tab ? 22 : 10);
		q.addView(col, wrap1);
		// The spoken description joins the plain name, the info line and the tag, if any.
		q.setContentDescription(GlueText.plain(row.name)
			+ ", " + row.line + (row.tag.isEmpty() ? "" : ", " + row.tag));
		return q;
	}

	/**
	 * A solid square showing the uppercase first character of name, or nothing when the name is
	 * null or empty. The text size in pixels is half the scaled size. The typeface falls back to
	 * null when no art is loaded.
	 */
	public static View colorSquare(final LauncherActivity activity, final int color, final String name,
		final float size) {
		final FrameLayout square = new FrameLayout(activity);
		square.setBackgroundColor(color);
		final TextView letter = new TextView(activity);
		letter.setText(name != null && !name.isEmpty() ? name.substring(0, 1).toUpperCase() : "");
		letter.setGravity(Gravity.CENTER);
		letter.setTextColor(Color.WHITE);
		letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * activity.scale * 0.5f);
		final SkinCache.Art art = activity.art;
		letter.setTypeface(art != null ? art.font() : null);
		square.addView(letter, new FrameLayout.LayoutParams(MATCH, MATCH));
		return square;
	}

	public static View computerPortrait(final LauncherActivity activity, final int color, final float size) {
		final Bitmap art = activity.art.has("portrait-random.png")
			? activity.art.bitmap("portrait-random.png") : null;
		// Without the random portrait image, the computer slot shows a letter square with "C"
		// instead.
		if (art == null) return colorSquare(activity, color, "C", size);
		// Crops 3/64 of the picture off every edge.
		final int cropX = Math.round(art.getWidth() * 0.046875f);
		// Example: a 128-pixel-wide picture loses 6 pixels per side, leaving 116.
		final int cropY = Math.round(art.getHeight() * 0.046875f);
		final Bitmap inner = Bitmap.createBitmap(art, cropX, cropY, art.getWidth() - (cropX << 1),
			art.getHeight() - (cropY << 1));
		final FrameLayout square = new FrameLayout(activity);
		square.setBackgroundColor(color);
		final ImageView picture = new ImageView(activity);
		picture.setScaleType(ImageView.ScaleType.FIT_XY);
		picture.setImageBitmap(inner);
		// The inset is 5% of the scaled size and at least 2 pixels; size 60 at scale 1 gives 3.
		final int margin = Math.max(2, Math.round(size * activity.scale * 0.05f));
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH, MATCH);
		params.setMargins(margin, margin, margin, margin);
		square.addView(picture, params);
		return square;
	}

	/**
	 * LanPortraitId.pick chooses a file, using art::has to test which files exist. When it yields
	 * no file or no bitmap loads, a letter square in the row colour is shown instead.
	 */
	public static View portraitSquare(final LauncherActivity activity, final String portraitFile,
		final int portrait, final int color, final String name, final float size) {
		final SkinCache.Art art = activity.art;
		final String file = LanPortraitId.pick(portraitFile, portrait, art::has);
		final Bitmap bitmap = file == null ? null : activity.art.bitmap(file);
		if (bitmap == null) return colorSquare(activity, color, name, size);
		final FrameLayout square = new FrameLayout(activity);
		square.setBackgroundColor(color);
		final ImageView picture = new ImageView(activity);
		picture.setScaleType(ImageView.ScaleType.FIT_XY);
		picture.setImageBitmap(bitmap);
		final int margin = Math.max(2, Math.round(size * activity.scale * 0.05f));
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH, MATCH);
		params.setMargins(margin, margin, margin, margin);
		square.addView(picture, params);
		return square;
	}

	/**
	 * If the map list is not loaded, shows a loading page, asks the catalog for it and returns;
	 * showCreateWhenLoaded calls this again with maps set. Otherwise it builds the map list, the
	 * summary and the settings panel, and restores the map saved in preferences.
	 */
	public void showCreate() {
		activity.lobbyPage.hide();
		activity.lan().showCreate();
		if (maps == null) {
			// The returned value is checked later against activity.generation to spot a page that
			// was replaced while loading.
			final int pip = loadingPage(5, 9);
			activity.catalog.maps(loaded -> showCreateWhenLoaded(pip, loaded));
			return;
		}
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final FrameLayout screen = activity.homePage.shell(LauncherActivity.RAIL_LAN);
		final FrameLayout col = content(screen, board.fullExtra());
		final float gap = tab ? 36 : 10, listW = listW();
		final float panelY = tab ? tabsHeight() : 0;
		final float panelH = board.contentH + board.fullExtra() - panelY;
		if (tab) {
			// The width argument 0 is unused because tablet tabs have a fixed width.
			tabs(col, true, 0, 0, 0);
			// The tablet create button is made here, before any map lookup can reach
			// loadMapDetails.
			createButton = topAction(col, LauncherText.get("lan_create_game"), v -> create());
			createButton.setEnabled(false);
		}
		else
			tabs(col, true, listW + gap, 0, board.contentW - listW - gap);
		float panelAt = panelY, panelW = listW;
		final float pad = board.pageInset, inner = tab ? 100 : 72;
		final FrameLayout list = framed(col, 0, panelAt, panelW, panelH);
		final LinearLayout gridCol = scrollList(list, pad, pad, panelW - 2 * pad, panelH - 2 * pad);
		// Resolves the saved customMap path against the loaded list; it is null when nothing
		// usable was saved.
		final String current = CampaignChoice.chosenMap(
			activity.preferences.getString("customMap", null), maps);
		final List<View> views = new ArrayList<>();
		View chosenView = null;
		for (final MapSections.Line line : MapSections.lines(maps, Collections.emptyList())) {
			if (line.heading != null) {
				gridCol.addView(headingRow(line.heading, inner),
					new LinearLayout.LayoutParams(MATCH, px(inner * 0.6f)));
				continue;
			}
			final MapEntry map = line.map; if (map == null) continue;
			final View h = mapRow(map, inner);
			onTap(h, false, (tapped) -> {
				selectMap(views, map, tapped);
			});
			markRow(h, map.path.equals(current));
			if (map.path.equals(current)) chosenView = h;
			views.add(h);
			gridCol.addView(h, new LinearLayout.LayoutParams(MATCH, px(inner)));
		}
		// Reveal only once the grid is whole.
		if (chosenView != null) reveal(chosenView);
		final float sx = listW + gap, sw = board.contentW - sx;
		final float sh;
		if (tab) {
			summary = new FrameLayout(activity);
			// Tablet summary height: the 440 minimap, both insets and 24 spare.
			sh = 440 + pad * 2f + 24;
			place(col, summary, sx, panelY, sw, sh);
			settings(col, sx, panelY + sh + gap, sw, board.contentH + board.fullExtra() - tabsHeight() - sh - gap);
		}
		else {
			// Phone summary height equals PHONE_MAP_H, which summaryFrame and fillMapSummary size
			// from.
			place(col, summary = new FrameLayout(activity), sx, tabsHeight(), sw, 120);
			sh = 120;
			settings(col, sx, tabsHeight() + sh + gap,
				 sw, board.contentH + board.fullExtra() - tabsHeight() - sh - gap);
		}
		// Must run before loadMapDetails, because it creates summaryInfo and the phone create
		// button.
		summaryFrame(sw, sh);
		// Cleared so create() stays inert until the details for current arrive.
		mapDetails = null;
		activity.setPage(screen, 9);
		if (current != null) loadMapDetails(current);
	}

	/**
	 * Drops a result that belongs to a replaced page. A null list shows the unreadable page
	 * instead of rebuilding.
	 */
	private void showCreateWhenLoaded(final int generation, final List<MapEntry> loaded) {
		if (generation != activity.generation) return;
		if (loaded == null) {
			unreadable();
			return;
		}
		maps = loaded;
		showCreate();
	}

	/**
	 * Saves the path as customMap so the next showCreate preselects it, then fetches its details.
	 */
	private void selectMap(final List<View> views, final MapEntry map, final View chosen) {
		for (final View h : views) markRow(h, h == chosen);
		activity.preferences.edit().putString("customMap", map.path).apply();
		loadMapDetails(map.path);
	}

	/**
	 * Disables create until details arrive and records the generation so a reply for a replaced
	 * page is ignored.
	 */
	private void loadMapDetails(final String path) {
		mapDetails = null;
		createButton.setEnabled(false);
		final int generation = activity.generation;
		activity.catalog.mapDetails(path, details -> applyMapDetails(generation, details));
	}

	/**
	 * Null or stale results are ignored, which leaves the create button disabled. On success it
	 * enables only when no request is in flight and the network is up.
	 */
	private void applyMapDetails(final int generation, final MapDetails details) {
		if (generation == activity.generation && details != null) {
			mapDetails = details;
			fillMapSummary(details);
			createButton.setEnabled(!creating && activity.lan().networkAvailable());
		}
	}

	/**
	 * Builds the settings panel from the stored fields, so values chosen earlier reappear when the
	 * host page is rebuilt. The tablet layout stretches vertically by s = (h - 2m) / 600, clamped
	 * to 1..1.5; h = 820 with m = 10 gives about 1.33.
	 */
	private void settings(final FrameLayout c, final float x, final float y, final float w, final float h) {
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float m = board.pageInset;
		final FrameLayout panel = framed(c, x, y, w, h);
		final String me = GameCatalog.currentProfile(activity);
		// The profile's default name stays until the player types one.
		if (!nameEdited && gameName.isEmpty()) gameName = LanText.defaultGameName(me);
		final EditText nf = nameField(tab ? 28 : 20);
		nf.setHint(LanText.defaultGameName(me));
		// Text is set before the listener is attached, so restoring the name does not count as an
		// edit.
		nf.setText(gameName);
		// Game names are capped at 31 characters.
		nf.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31)});
		afterTextChanged(nf, () -> setGameName(nf));
		final String[] speeds = LanText.speeds();
		final String[] obs = LanText.observerModes();
		if (tab) {
			final float s = Math.min(1.5f, Math.max(1, (h - 2 * m) / 600));
			final float lx = m + 8, nx = m + 330, aw = w - 2 * m;
			place(panel, text(LauncherText.get("lan_game_settings"), 30,
				activity.art.gold()), lx, m - 4, 600, -1);
			place(panel, text(LauncherText.get("lan_game_name"), 28, activity.art.text()),
				lx, m + 66 * s, 300, -1);
			place(panel, nf, nx, m + 48 * s, aw - 340, 80);
			place(panel, text(LauncherText.get("lan_game_speed"), 28, activity.art.text()),
				lx, m + 166 * s, 300, -1);
			place(panel, dropdown(speeds, speed, true, 80, 28,
				this::setSpeed), nx, m + 146 * s, 420, 80);
			place(panel, text(LauncherText.get("lan_observers"), 28, activity.art.text()),
				lx, m + 258 * s, 300, -1);
			place(panel, dropdown(obs, observers, true, 80, 28,
				this::setObservers), nx, m + 238 * s, 420, 80);
			place(panel, text(glueLabel("ADVANCED_OPTIONS"), 28,
				activity.art.gold()), lx, m + 340 * s, 600, -1);
			final String[] optionLabels = {LauncherText.get("lan_option_lock_teams"),
				LauncherText.get("lan_option_teams_together"),
				LauncherText.get("lan_option_full_shared_control"),
				LauncherText.get("lan_option_random_races")};
			// Options form two columns: i % 2 picks the column and i / 2 the row.
			final float step = 66, colW = (aw - 16) / 2;
			final float o1 = m + 392 * s;
			for (int i = 0; i < optionLabels.length; i++) {
				final int index = i;
				place(panel, checkLine(optionLabels[i], options[i], step, 26,
					value -> setOption(index, value)), lx + (i % 2) * colW,
					o1 + (i / 2) * 66 * s, colW - 10, step);
			}
		} else {
			final float lx = m + 6, nx = m + 150, aw = w - 2 * m;
			place(panel, text(LauncherText.get("lan_game_name"), 18, activity.art.gold()), lx, m + 4, 140, -1);
			place(panel, nf, nx, m - 8, aw - 160, 56);
			place(panel, text(LauncherText.get("lan_speed"), 18, activity.art.gold()), lx, m + 72, 140, -1);
			place(panel, dropdown(speeds, speed, true, 56, 20, this::setSpeed), nx, m + 54, 200, 56);
			place(panel, text(LauncherText.get("lan_observers"), 18, activity.art.gold()), m + 372, m + 72, 110, -1);
			place(panel, dropdown(obs, observers, true, 56, 20, this::setObservers), m + 480, m + 54, aw - 490, 56);
			place(panel, text(glueLabel("ADVANCED_OPTIONS"), 20, activity.art.gold()), lx, m + 130, 600, -1);
			final String[] optionLabels = {LauncherText.get("lan_option_lock_teams"),
				LauncherText.get("lan_option_teams_together"),
				LauncherText.get("lan_option_full_shared_control"),
				LauncherText.get("lan_option_random_races")};
			final int step = 60;
			final float optionColW = (aw - 12) / 2;
			for (int i = 0; i < optionLabels.length; i++) {
				final int index = i;
				place(panel, checkLine(optionLabels[i], options[i], 56, 20,
						value -> setOption(index, value)), lx + (i % 2) * optionColW,
					m + 168 + (i / 2) * step, optionColW - 10, 56);
			}
		}
	}

	/**
	 * Fills summaryInfo for the chosen map, using the catalog's minimap or the placeholder. A
	 * phone gets a compact strip with the name and a single fact line; a tablet gets three facts
	 * and a description below them.
	 */
	private void fillMapSummary(final MapDetails d) {
		summaryInfo.removeAllViews();
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float m = board.pageInset;
		final float w = board.contentW - listW() - (tab ? 36 : 10);
		final float mh = tab ? 440 : 150;
		final FrameLayout c = summaryInfo;
		final ImageView mini = new ImageView(activity);
		mini.setScaleType(ImageView.ScaleType.FIT_XY);
		mini.setBackground(minimapFrame(tab ? 8 : 4));
		mini.setImageBitmap(d.minimap != null ? GameCatalog.bitmap(d.minimap)
			: activity.art.bitmap("minimap-unknown.png"));
		if (!tab) {
			// Phone: the minimap on the left, name and one fact line beside it.
			final float mh2 = PHONE_MAP_H - 2 * m;
			place(c, mini, m, m, mh2, mh2);
			// The text width stops short of the square create button at the right, plus a 12 gap.
			final float tx = m + mh2 + 14, fw = w - m - phoneButtonsW() - 12 - tx;
			place(c, fitWidth(text(LauncherKit.glueText(d.name), 28, activity.art.text()), 0.6f),
				tx, m - 2, fw, -1);
			place(c, fitWidth(text(LauncherKit.glueText(d.suggested) + " \u00b7 " + d.size + " \u00b7 "
				+ d.tileset, 20, activity.art.text()), 0.6f), tx, m + 44, fw, -1);
			return;
		}
		final float mx = m + 8;
		place(c, mini, mx, mx, mh, mh);
		final float mapBottom = mx + mh;
		final float tx = mapBottom + 36;
		final float fw = w - m - tx;
		place(c, text(LauncherKit.glueText(d.name), 40, activity.art.text()),
			tx, m, fw, -1);
		// Facts sit at m+66, m+111 and m+156. The description starts 36 below the third slot and
		// runs to the minimap bottom, about 211 high.
		float y = m;
		for (final String[] s : new String[][] {
			{LauncherText.get("lan_players"), LauncherKit.glueText(d.suggested).toString() },
			{LanText.mapSize(), d.size },
			{LauncherText.get("lan_tileset"), d.tileset} })
		{ fact(c, s[0], s[1], tx, y + 66, fw, 30); y += 45; }
		final float dy = m + 66 + 135 + 36;
		place(c, lines(LauncherKit.glueText(d.description),
			28, activity.art.text2(), 6), tx, dy, fw, mapBottom - dy);
	}

	/**
	 * Width reserved for the phone create button, which is PHONE_MAP_H minus both insets, plus 12.
	 */
	private float phoneButtonsW() { return PHONE_MAP_H - 2 * activity.board.pageInset + 12; }

	/**
	 * Both the frame and summaryInfo fill the whole summary area. On a phone it adds a square
	 * create button of side h - 2m at the right; h = 120 with m = 10 gives 100.
	 */
	private void summaryFrame(final float w, final float h) {
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float m = board.pageInset;
		final FrameLayout panel = framed(summary, 0, 0, w, h);
		place(panel, summaryInfo = new FrameLayout(activity), 0, 0, w, h);
		if (tab) return;
		// On a phone the create action is a square button inside the summary.
		final float bw = h - 2 * m;
		createButton = button("", bw, 22, v -> create());
		createButton.setTone(2);
		createButton.setGlyph(2);
		createButton.setMain(true);
		createButton.setEnabled(false);
		createButton.setContentDescription(LauncherText.get("lan_create_game"));
		place(panel, createButton, w - m - bw, m, bw, bw);
	}

	private void setGameName(final EditText nf) {
		gameName = nf.getText().toString(); nameEdited = true;
	}

	private void setSpeed(int value) { speed = value; }

	private void setObservers(int value) { observers = value; }

	/**
	 * The Boolean is unboxed into the options array.
	 */
	private void setOption(int index, Boolean value) { this.options[index] = value; }

	private void leaveLobby(final Runnable andThen) { activity.lobbyPage.leave(andThen); }

	/**
	 * Loads the map list first if needed; applyChangeMaps calls this again afterwards. The dialog
	 * is capped by the board size, and nothing is shown if dialogBox returns null.
	 */
	public void showChangeMapDialog() {
		if (maps == null) {
			activity.catalog.maps(loaded -> applyChangeMaps(loaded));
			return;
		}
		final LauncherBoard board = activity.board;
		final boolean tab = board.tablet;
		final float w = Math.min(board.width - 80, tab ? 1500 : 1100);
		final float h = Math.min(board.height - 60, tab ? 1100 : 700);
		final FrameLayout area = activity.dialogs.dialogBox(w, h);
		if (area == null) return;
		final float mx = tab ? 60 : 36;
		place(area, text(LanText.changeMapTitle(), tab ? 52 : 30, activity.art.gold()),
			mx, tab ? 40 : 20, w, -1);
		final float top = tab ? 120 : 70;
		final float foot = tab ? 128 : 96;
		final LinearLayout rows = scrollList(area, mx, top,
			w - 2 * mx, h - top - foot - (tab ? 80 : 50));
		// Nothing is picked when the dialog opens, so OK stays disabled until a row is tapped.
		changeChosen = null;
		final GlueButton ok = button(glueLabel("OK", getString(R.string.game_ok)),
			foot, tab ? 36 : 26, v -> changeMapTo(changeChosen));
		ok.setEnabled(false);
		final float rowH = tab ? 100 : 72;
		fillChangeList(rows, ok, rowH);
		final GlueButton cancel = button(glueLabel("CANCEL"), foot, tab ? 36 : 26,
			v -> activity.dialogs.closeDialog());
		place(area, cancel, mx, h - foot - (tab ? 40 : 26), tab ? 420 : 300, foot);
		place(area, ok, w - mx - (tab ? 420 : 300), h - foot - (tab ? 40 : 26),
			tab ? 420 : 300, foot);
	}

	/**
	 * A null list leaves the dialog unopened without a message.
	 */
	private void applyChangeMaps(final List<MapEntry> loaded) {
		if (loaded != null) {
			maps = loaded;
			showChangeMapDialog();
		}
	}

	/**
	 * Does nothing without a pick or while another map request is running. The dialog is closed
	 * before the catalog resolves the map.
	 */
	private void changeMapTo(final String path) {
		if (path == null || creating) return;
		creating = true;
		activity.dialogs.closeDialog();
		activity.catalog.lanMap(path, LauncherActivity.lanIndex(activity),
			map -> finishMapChange(map));
	}

	/**
	 * A map that cannot be shared shows the catalog's reason. Otherwise only the map fields go to
	 * the model, and any note it returns is shown.
	 */
	private void finishMapChange(final LanMap map) {
		creating = false;
		final String problem = LanMap.notShared(map);
		if (problem != null) {
			activity.dialogs.showMessage(LanText.changeMap(), problem); return;
		}
		final CreateSettings s = new CreateSettings();
		s.mapFile = map.file; s.map = map.info;
		s.maxSlots = map.playerSlots; s.playerMask = map.playerMask;
		s.syncWarning = map.usesSync;
		s.issue = map.issue;
		final String note = activity.lan().changeMap(s);
		if (note != null) activity.dialogs.showMessage(LanText.changeMap(), note);
	}

	/** No map selected means there is no game to create. */
	private void create() {
		// The button is disabled and the flag set before the request, so repeated taps start only
		// one lookup.
		final MapDetails d = mapDetails;
		if (d == null || creating) return;
		creating = true;
		createButton.setEnabled(false);
		final LanLauncherModel model = activity.lan();
		activity.catalog.lanMap(d.path, LauncherActivity.lanIndex(activity),
			map -> finishCreate(model, map));
	}

	/**
	 * Clears the flag, stops on a map that cannot be shared, and otherwise merges the resolved map
	 * with the page's name, speed, observer and option fields before asking the model to create
	 * the game.
	 */
	private void finishCreate(final LanLauncherModel model, final LanMap map) {
		creating = false;
		final String problem = LanMap.notShared(map);
		if (problem != null) {
			activity.dialogs.showMessage(LauncherText.get("lan_create_game"), problem); return;
		}
		final CreateSettings s = new CreateSettings();
		s.mapFile = map.file; s.map = map.info;
		s.maxSlots = map.playerSlots; s.playerMask = map.playerMask;
		s.syncWarning = map.usesSync; s.issue = map.issue;
		s.gameName = gameName; s.speed = speed; s.observers = observers;
		s.lockTeams = options[0]; s.teamsTogether = options[1];
		s.fullSharedControl = options[2]; s.randomRaces = options[3];
		final String note = model.create(s);
		if (note != null) activity.dialogs.showMessage(LauncherText.get("lan_create_game"), note);
	}

	/** Polls the IP join every 150 ms until it connects, fails, or the dialog is gone. */
	private void watchIp(final View problem, final TextView message, final GlueButton button) {
		// Each tick checks, in order: whether the dialog view is still attached, whether the
		// connection succeeded, and whether it failed.
		final LanLauncherModel model = activity.lan();
		problem.postDelayed(new Runnable() {
			@Override public void run() {
				// A detached view means the dialog was closed, which ends polling.
				if (problem.getParent() == null) return;
				if (model.inSession() && !model.isConnecting()) {
					activity.dialogs.closeDialog();
					return;
				}
				final String error = model.ipError();
				// On failure the error is shown and Connect is re-enabled so the player can retry.
				if (!model.inSession() && error != null) {
					message.setText(error);
					button.setEnabled(true);
					return;
				}
				problem.postDelayed(this, 150);
			}
		}, 150);
	}

	/**
	 * Builds the join-by-IP dialog. Connect passes the typed text to the model and reads ipError
	 * at once, so errors found during that call show without polling. If there is no error, the
	 * button is disabled and watchIp takes over.
	 */
	public void showIpDialog() {
		final LanLauncherModel model = activity.lan();
		final boolean tab = activity.board.tablet;
		final float w = tab ? 1400 : 1080;
		final float h = tab ? 900 : 404;
		final FrameLayout area = activity.dialogs.dialogBox(w, h);
		if (area == null) return;
		final float mx = tab ? 80 : 40;
		final float aw = w - 2 * mx;
		final TextView title = text(LanText.joinByIp(), tab ? 52 : 30, activity.art.gold());
		title.setGravity(Gravity.CENTER);
		place(area, title, 0, tab ? 40 : 14, w, -1);
		place(area, text(LanText.joinByIpHint(), tab ? 30 : 19, activity.art.text2()),
				mx, tab ? 140 : 66, aw, -1);
		final EditText input = nameField(tab ? 40 : 26);
		input.setHint("192.168.1.40");
		// Uses a phone-style keypad; input is capped at 21 characters.
		input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(21) });
		place(area, input, mx, tab ? 200 : 100, aw, tab ? 120 : 90);
		final TextView warn = text("", tab ? 30 : 19, RED);
		place(area, warn, mx, tab ? 344 : 200, aw, -1);
		place(area, text(LanText.joinByIpPort(), tab ? 26 : 17, activity.art.text2()), mx,
			tab ? 400 : 236, aw, -1);
		// Places the buttons above the bottom margin: y = 704 on tablets and 280 on phones.
		final float ly = h - (tab ? 28 : 14) - (tab ? 128 : 96) - (tab ? 40 : 14);
		place(area, button(glueLabel("CANCEL"), tab ? 128 : 96, tab ? 36 : 26,
			v -> activity.dialogs.closeDialog()), mx, ly, tab ? 420 : 300, tab ? 128 : 96);
		final GlueButton connect = button(LauncherText.get("lan_connect"),
				tab ? 128 : 96, tab ? 36 : 26, null);
		connect.setTone(2);
		connect.setOnClickListener((view) -> {
			model.joinByIp(input.getText().toString());
			final String err = model.ipError();
			warn.setText(err != null ? err : "");
			if (err == null) { connect.setEnabled(false); watchIp(area, warn, connect); }
		});
		place(area, connect, w - mx - (tab ? 420 : 300), ly, tab ? 420 : 300, tab ? 128 : 96);
		doneTaps(input, connect);
		activity.dialogs.typeInDialog(input);
		activity.dialogs.showKeyboard(input);
	}

	/**
	 * Switches to the lobby as soon as a session has one. Otherwise it rebuilds the join list only
	 * when the version changed, join mode is active, and a list exists. Errors are taken from the
	 * model and shown under a "LAN" title.
	 */
	public void onTick() {
		final LanLauncherModel model = activity.lan();
		if (model.inSession() && model.lobby() != null) {
			activity.lobbyPage.showLobby();return;
		}
		if (shownVersion != model.version() && model.mode() == LanLauncherModel.Mode.JOIN
			&& gameRows != null) fillGames();
		final String error = model.takeError();
		if (error != null) activity.dialogs.showMessage("LAN",error);
	}

	/**
	 * Without a LAN session, only a not-started message is shown. Otherwise the player picks
	 * Cancel (no action), Leave lobby (leaves, then runs ready), or Back to lobby (through
	 * showLan).
	 */
	public void showBlocked(final LaunchGuard.Blocked blocked, final Runnable ready) {
		if (blocked.lanSession == null) {
			activity.dialogs.showMessage(getString(R.string.game_not_started), "");
			return;
		}
		final boolean hosting = blocked.hosting();
		activity.dialogs.showQuestion( LanText.blockTitle()
			, LanText.blockText(hosting), new CharSequence[] { glueLabel( "CANCEL")
			, LauncherText.get("lan_leave_lobby"), LauncherText.get( "lan_back_to_lobby")}
			, new Runnable[] { null, () -> leaveLobby(ready), this::showLan });
	}

	/** True once the list is known and holds the file; unknown counts as true. */
	public boolean hasMapNamed(final String bare) {
		// Backslashes are turned into slashes and only the final name is compared, ignoring case;
		// "maps\Foo.scx" matches "foo.scx".
		if (maps == null) return true;
		for (final MapEntry m : maps) {
			final String p = m.path.replace('\\', '/');
			if (p.substring(p.lastIndexOf('/') + 1).equalsIgnoreCase(bare)) return true;
		}
		return false;
	}

}
