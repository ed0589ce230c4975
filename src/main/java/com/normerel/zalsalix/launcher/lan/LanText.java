/*
 * Supplies the localized text for the multiplayer dialogs: most methods pass a fixed key, plus any
 * arguments, to LauncherText.get through lookup. A few do more work first. They clamp indexes into
 * label arrays, join the chosen options into a list, round transfer progress, or map numeric
 * failure and reject codes to keys. Label arrays are rebuilt on each call, so results follow
 * whatever source was last given to use().
 */
package com.normerel.zalsalix.launcher.lan;

import com.normerel.zalsalix.launcher.LauncherStrings;
import com.normerel.zalsalix.launcher.LauncherText;
import com.normerel.zalsalix.launcher.MapIssue;

/**
 * All of the multiplayer dialogs' user-visible strings, looked up through {@link LauncherText}.
 */
public final class LanText {
	private LanText() {
	}

	/** The label of an observer mode, clamped to the known modes. */
	public static String observers(final int mode) {
		// Out-of-range modes are clamped rather than rejected: -1 yields index 0 and 5 yields
		// index 2, so any int is accepted.
		return observerModes()[Math.max(0, Math.min(2, mode))];
	}

	/** The observer modes' labels, by index. */
	public static String[] observerModes() {
		// The order is the contract: index 0, 1 and 2 are the mode numbers that observers()
		// indexes by.
		return new String[] { lookup("lan_observers_none"), lookup("lan_observers_observers"),
				lookup("lan_observers_referees") };
	}

	public static String observersLabel() {
		return lookup("lan_observers_label");
	}

	/** The label of a game speed, clamped to the known speeds. */
	public static String speed(final int speed) {
		// Same clamping as observers(): speed 7 gives index 4, the last label, and a negative
		// speed gives index 0.
		return speeds()[Math.max(0, Math.min(4, speed))];
	}

	public static String[] speeds() {
		return new String[] { lookup("lan_speed_slow"), lookup("lan_speed_normal"), lookup("lan_speed_fast"),
				lookup("lan_speed_faster"), lookup("lan_speed_fastest") };
	}

	/** The label of a computer player, with its level clamped to the known levels. */
	public static String computer(final int level) {
		// The level's own label is looked up first and then passed as the argument of the
		// "lan_computer" pattern; level 9 clamps to index 2.
		return lookup("lan_computer", computerLevels()[Math.max(0, Math.min(2, level))]);
	}

	public static String[] computerLevels() {
		return new String[] { lookup("lan_level_easy"), lookup("lan_level_normal"), lookup("lan_level_insane") };
	}

	public static String newHost(final String player, final String key) {
		return lookup("lan_new_host", player, key);
	}

	public static String controlSchemeNow(final String scheme, final boolean keyboardMouse) {
		// Only the key depends on the flag; the scheme name is the argument of whichever pattern
		// is chosen.
		return lookup(keyboardMouse ? "lan_control_kbm" : "lan_control_touch", scheme);
	}

	public static String kbmTooltip() {
		return lookup("lan_kbm_tooltip");
	}

	/**
	 * The chosen advanced options as a comma-separated list, or the "none" text when none is chosen.
	 */
	public static String advanced(final boolean lockTeams, final boolean teamsTogether, final boolean fullSharedControl,
			final boolean randomRaces) {
		final StringBuilder list = new StringBuilder();
		// chosen and names are parallel arrays, so their lengths and order must match, and the
		// order here is the order of the output.
		final boolean[] chosen = { lockTeams, teamsTogether, fullSharedControl, randomRaces };
		final String[] names = { "lan_option_lock_teams", "lan_option_teams_together", "lan_option_full_shared_control",
				"lan_option_random_races" };
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i]) {
				// The separator is written only before the second and later entries, so lockTeams
				// plus randomRaces gives "<lock teams>, <random races>" with no leading comma.
				list.append(list.length() == 0 ? "" : ", ").append(lookup(names[i]));
			}
		}
		// With no flag set, nothing was appended, and the single "none" text replaces the empty
		// list.
		if (list.length() == 0) {
			return lookup("lan_advanced_none");
		}
		return list.toString();
	}

	public static String advanced(final net.zalsalix.lan.protocol.LanData.Options options) {
		// Unpacks the protocol's option fields in the same order as the overload above; options
		// must not be null.
		return advanced(options.lockTeams, options.teamsTogether, options.fullSharedControl, options.randomRaces);
	}

	public static String advancedOptions() {
		return lookup("lan_advanced_options");
	}

	/** The version, followed by the variant in parentheses when there is one. */
	public static String buildLabel(final String version, final String variant) {
		// Not looked up: "1.2" with "beta" gives "1.2 (beta)", and a null or empty variant returns
		// the version as it is.
		return variant == null || variant.isEmpty() ? version : version + " (" + variant + ")";
	}

	public static String rejoining(final int seconds, final String address) {
		return lookup("lan_rejoining", seconds, address);
	}

	public static String countdown(final int seconds) {
		return lookup("lan_countdown", seconds);
	}

	public static String countdownCancelled() {
		return lookup("lan_countdown_cancelled");
	}

	/**
	 * The game name offered by default, built from the player's name (or a generic one), cut to 31 characters.
	 */
	public static String defaultGameName(final String player) {
		// A null or blank name falls back to the generic player text; otherwise surrounding spaces
		// are trimmed before formatting.
		final String who = player == null || player.trim().isEmpty()
				? lookup("lan_default_player") : player.trim();
		final String name = lookup("lan_default_game_name", who);
		// The 31-character cut applies to the whole formatted name, not just the player part: a
		// 40-character result keeps its first 31 characters.
		return name.length() <= 31 ? name : name.substring(0, 31);
	}

	public static String hostNotFoundTip() {
		return lookup("lan_host_not_found_tip");
	}

	public static String joinByIp() {
		return lookup("lan_join_by_ip");
	}

	public static String joinByIpHint() {
		return lookup("lan_join_by_ip_hint");
	}

	public static String joinByIpPort() {
		return lookup("lan_join_by_ip_port");
	}

	public static String cannotSync() {
		return lookup("lan_cannot_sync");
	}

	public static String mapReceived() {
		return lookup("lan_map_received");
	}

	public static String changeMap() {
		return lookup("lan_change_map");
	}

	public static String changeMapTitle() {
		return lookup("lan_change_map_title");
	}

	public static String mapChangeFailed() {
		return lookup("lan_map_change_failed");
	}

	public static String mapSize() {
		return lookup("lan_map_size");
	}

	public static String mapFailedTitle() {
		return lookup("lan_map_failed_title");
	}

	/** The transfer's progress, as a rounded percentage and in megabytes. */
	public static String mapProgress(final long receivedBytes, final int totalBytes) {
		// Adding half the total before dividing rounds to the nearest percent. Received 1 of 3
		// gives (100 + 1) / 3 = 33, and 2 of 3 gives (200 + 1) / 3 = 67. Received bytes beyond the
		// total cap at 100, and a zero or negative total gives 0 without dividing.
		final int percent = totalBytes <= 0 ? 0
				: (int) Math.min(100, (receivedBytes * 100 + totalBytes / 2) / totalBytes);
		// The pattern takes four arguments in this order: the "from host" label, the percent, then
		// received and total megabytes.
		return lookup("lan_map_progress", mapFromHost(), percent, megabytes(receivedBytes),
				megabytes(totalBytes));
	}

	public static String mapFromHost() {
		return lookup("lan_map_from_host");
	}

	/** The Java {@code Formatter} is locale-sensitive; the root locale keeps the decimal point a dot. */
	private static String megabytes(final long bytes) {
		// Divides by 1048576, the bytes in a mebibyte, and keeps one decimal: 1572864 bytes gives
		// "1.5".
		return String.format(java.util.Locale.ROOT, "%.1f", bytes / 1048576f);
	}

	public static String downloading() {
		return lookup("lan_downloading");
	}

	public static String sending(final int percent) {
		return lookup("lan_sending", percent);
	}

	/** Transfer failure codes: 1 and 2 a bad header, 3 and 4 a hash mismatch, 6 a timeout. */
	public static String mapFailed(final int reason) {
		// Code 5, 0 and any other value not listed fall to the generic failure text.
		switch (reason) {
			case 1:
			case 2:
				return lookup("lan_map_failed_header");
			case 3:
			case 4:
				return lookup("lan_map_failed_hash");
			case 6:
				return lookup("lan_map_failed_timeout");
			default:
				return lookup("lan_map_failed_other");
		}
	}

	/** A map we do have, but cannot play on. */
	public static String mapIssueTitle() {
		return lookup("lan_map_unplayable_title");
	}

	public static String mapIssue(final MapIssue issue) {
		// The issue's message is itself a text key; an issue without one gives an empty string
		// instead of a lookup, and issue must not be null.
		return issue.message == null ? "" : lookup(issue.message);
	}

	public static String leaveTitle() {
		return lookup("lan_leave_title");
	}

	/** Without a successor, leaving closes the game; otherwise it is handed over to them. */
	public static String leaveConfirm(final String successor) {
		// Only null means there is no successor; an empty name still takes the hand-over text.
		if (successor == null) {
			return lookup("lan_leave_closes");
		}
		return lookup("lan_leave_hands_over", successor);
	}

	public static String outOfSync(final int turns) {
		return lookup("lan_out_of_sync", turns);
	}

	public static String syncWarning() {
		return lookup("lan_sync_warning");
	}

	public static String missedTurns() {
		return lookup("lan_missed_turns");
	}

	public static String left(final String player) {
		return lookup("lan_left", player);
	}

	public static String lostHost() {
		return lookup("lan_lost_host");
	}

	public static String kicked() {
		return lookup("lan_reject_kicked");
	}

	public static String noWifi() {
		return lookup("lan_no_wifi");
	}

	public static String noWifiHelp() {
		return lookup("lan_no_wifi_help");
	}

	public static String badAddress() {
		return lookup("lan_bad_address");
	}

	public static String blockTitle() {
		return lookup("lan_block_title");
	}

	public static String blockText(final boolean hosting) {
		if (hosting) {
			return lookup("lan_block_hosting");
		}
		return lookup("lan_block_in_lobby");
	}

	public static String yes() {
		return lookup("lan_yes");
	}

	public static String no() {
		return lookup("lan_no");
	}

	public static String reject(final net.zalsalix.lan.protocol.LanMessages.Reject reject) {
		// Reasons 1 to 6 each map to a fixed key, and reason 1 names the host's version when the
		// message carries a non-empty one.
		switch (reject.reason) {
			case 1:
				if (reject.hostVersion != null && !reject.hostVersion.isEmpty()) {
					return lookup("lan_reject_version_host", reject.hostVersion);
				}
				return lookup("lan_reject_version");
			case 2:
				return lookup("lan_reject_data");
			case 3:
				return lookup("lan_reject_full");
			case 4:
				return lookup("lan_reject_started");
			case 5:
				return lookup("lan_reject_kicked");
			case 6:
				return lookup("lan_reject_bad_name");
			default:
				// Any other reason shows the message's own text verbatim, or the generic text when
				// that is null or empty.
				return reject.text == null || reject.text.isEmpty() ? lookup("lan_reject_other")
						: reject.text;
		}
	}

	public static String lobbyTitle(final String gameName, final String slot) {
		return lookup("lan_lobby_title", gameName, slot);
	}

	public static String gameLine(final String gameName, final int playerCount, final int maxPlayers) {
		return lookup("lan_game_line", gameName, playerCount, maxPlayers);
	}

	public static String searchFailed() {
		return lookup("lan_search_failed");
	}

	public static String createFailed(final String detail) {
		return lookup("lan_create_failed", detail);
	}

	public static String leaveFirst() {
		return lookup("lan_leave_first");
	}

	public static String connectFailed() {
		return lookup("lan_connect_failed");
	}

	/** The label of a role, clamped to the known roles; a player has none. */
	public static String role(final int role) {
		// Index 0 is the empty string, so role 0, and any negative role after clamping, shows no
		// label.
		return new String[] { "", lookup("lan_role_observer"), lookup("lan_role_referee") }[Math.max(0,
				Math.min(2, role))];
	}

	public static String slotOpen() {
		return lookup("lan_slot_open");
	}

	public static String slotClosed() {
		return lookup("lan_slot_closed");
	}

	public static String waitingForPlayers() {
		return lookup("lan_waiting_for_players");
	}

	public static String readyCount(final int ready, final int total) {
		return lookup("lan_ready_count", ready, total);
	}

	public static String joined(final String player) {
		return lookup("lan_joined", player);
	}

	public static String launchFailed() {
		return lookup("lan_launch_failed");
	}

	public static String loadState(final int percent) {
		// At 100 or more the ready text replaces the percentage, so 100 is never shown as a
		// number.
		if (percent >= 100) {
			return lookup("lan_load_ready");
		}
		return lookup("lan_load_percent", percent);
	}

	public static String searching() {
		return lookup("lan_searching");
	}

	/** The tag shown beside a game; an incompatible version takes precedence over the others. */
	public static String tag(final boolean rejoin, final boolean fromHost, final boolean incompatible,
			final String hostVersion) {
		// After incompatibility, rejoin is checked before the map-from-host flag; with no flag set
		// the tag is empty.
		if (incompatible) {
			if (hostVersion != null && !hostVersion.isEmpty()) {
				return lookup("lan_tag_other_version_host", hostVersion);
			}
			return lookup("lan_tag_other_version");
		}
		if (rejoin) {
			return lookup("lan_tag_rejoin");
		}
		if (fromHost) {
			return lookup("lan_tag_map_from_host");
		}
		return "";
	}

	public static void use(final LauncherStrings strings) {
		// Forwards to LauncherText, whose get serves every lookup in this class.
		LauncherText.use(strings);
	}

	public static void use(final LauncherText.Source source) {
		LauncherText.use(source);
	}

	private static String lookup(final String key, final Object... args) {
		// Every key and argument list passes through here; a call with no arguments sends an empty
		// varargs array.
		return LauncherText.get(key, args);
	}
}
