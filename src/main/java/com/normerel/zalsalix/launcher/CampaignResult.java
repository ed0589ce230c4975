/*
 * Works out the campaign result screen: where things go on it, which text and icons it uses, and
 * where its button leads. Layout measures everything in a unit equal to UNIT times the viewport
 * height. ClassicLayout fits a fixed 640-by-420 block into a panel above a button. Map paths are
 * matched against the catalogue after normal() lowercases them and turns '/' into '\', first by
 * full filename and then by bare name. The five-argument continueMission resolves the played
 * mission and then hands off to the index-based overload. shows and goesStraightOn decide whether
 * a result returns to the campaign.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * Pure helpers for the campaign result summary.
 */
public final class CampaignResult {
	/**
	 * Multiplied by the viewport height to give Layout's length unit; at height 1000 one unit is
	 * about 0.92.
	 */
	private static final float UNIT = 0.00092081033f;
	public static final float BANNER_ASPECT = 0.552381f;
	private static final float BANNER_RISE = 40f;
	public static final float CONTENT_WIDTH = 0.41436464f;
	private static final float NAME_FILL = 0.95f;
	private static final float NAME_LINE = 36f;
	public static final int HEADING_GOLD = 0xffffd428;
	public static final int LABEL_GREY = 0xffd8d8d8;
	/**
	 * Each row holds an icon file, a heading key and a label key, and the row index is the one
	 * numbers() takes. Layout.rowY and ClassicLayout.rowY get one entry per row.
	 */
	public static final String[][] ROWS = { { "result-heroes.png", "SCORE_TAB_HEROES", "KILLED" },
			{ "result-units.png", "SCORE_TAB_UNITS", "KILLED" },
			{ "result-structures.png", "SCORE_TAB_STRUCTURES", "RAZED" } };

	/**
	 * Result board geometry scaled to the viewport height, centered on a given x.
	 */
	public static final class Layout {
		public final float h, bannerY, w, x;

		public final float contentX, contentW;
		public final float titleY, titleH, titleSize;
		public final float[] dividerY;
		public final float dividerX, dividerW, dividerH;
		public final float iconX, icon, detailsX, columnW, headingH, headingY, labelY, valueY;
		public final float headingSize, labelSize, valueSize, labelH, valueH;
		public final float[] rowY;
		public final float nameY, nameStep, nameH, nameSize;
		public final float durationY, durationH, durationSize;
		public final float difficultyY, difficultyH, difficultySize;
		/** Difficulty icon centered below the difficulty line. */
		public final float difficultyIconX, difficultyIconY, difficultyIcon;

		/**
		 * nameLines only moves dividerY[1] and everything below it, and values under 1 count as 1.
		 */
		public Layout(float centerX, float viewportWidth, float viewportHeight, int nameLines) {
			float unit = UNIT * viewportHeight;
			h = viewportHeight;
			bannerY = -BANNER_RISE * unit;
			w = BANNER_ASPECT * h;
			// Keeps the banner inside the viewport. At height 1000 the width is about 552.4, so
			// centerX 100 gives 100 - 276.2 = -176.2, which clamps to 0. If the viewport is
			// narrower than the banner, x is also 0.
			x = Math.max(0, Math.min(viewportWidth - w, centerX - w / 2));
			contentW = CONTENT_WIDTH * h;
			contentX = x + (w - contentW) / 2;
			titleSize = 70 * unit;
			titleY = 40 * unit;
			titleH = 76 * unit;
			dividerX = contentX + 20 * unit;
			dividerW = contentW;
			dividerH = 20 * unit;
			// The second divider depends on the name height, so it is filled in further down.
			dividerY = new float[] { titleY + titleH, 0 };
			icon = 100 * unit;
			iconX = contentX + dividerH;
			detailsX = iconX + icon + 10 * unit;
			// Splits the width right of the icon, less one divider height of padding, into two
			// equal value columns.
			columnW = (contentX + dividerW - dividerH - detailsX) / 2;
			headingSize = 24 * unit;
			labelSize = 18 * unit;
			valueSize = 30 * unit;
			headingH = headingSize;
			labelH = labelSize * 1.2f;
			valueH = valueSize * 1.125f;
			// headingY, labelY and valueY are offsets inside one icon-high row, and this line
			// centers the text stack vertically. In units, the stack is 24 + 10 + 21.6 + 33.75 =
			// 89.35 against an icon of 100, so headingY is 5.325 units.
			headingY = (icon - (headingH + 10 * unit + labelH + valueH)) / 2;
			labelY = headingY + headingH + 10 * unit;
			valueY = labelY + labelH;
			rowY = new float[ROWS.length];
			// Rows begin below the title and the first divider, with an extra gap of valueSize.
			float rowTop = titleY + titleH + dividerH + valueSize;
			for (int row = 0; row < rowY.length; row++) {
				rowY[row] = rowTop;
				// Dividers separate rows but do not follow the last one. For three rows starting
				// at t, rowY is t, t+120u and t+240u, and rowTop ends at t+340u.
				rowTop += icon + (row < rowY.length - 1 ? dividerH : 0);
			}
			nameSize = 36 * unit;
			nameY = rowTop + 50 * unit;
			nameH = titleY;
			nameStep = nameSize;
			// Each name line past the first pushes the divider down by nameStep; three lines add
			// 72 units.
			dividerY[1] = nameY + nameH + (Math.max(1, nameLines) - 1) * nameStep + 10 * unit;
			durationSize = headingH;
			durationY = dividerY[1] + dividerH + 10 * unit;
			durationH = 28 * unit;
			difficultySize = labelSize;
			difficultyY = durationY + durationH + dividerH;
			difficultyH = dividerH;
			difficultyIcon = 80 * unit;
			difficultyIconX = contentX + (contentW - difficultyIcon) / 2;
			difficultyIconY = difficultyY + difficultyH + 5 * unit;
		}

		/**
		 * Lays out the board for a one-line name.
		 */
		public Layout(float centerX, float viewportWidth, float viewportHeight) {
			this(centerX, viewportWidth, viewportHeight, 1);
		}
	}

	/**
	 * Classic campaign-board geometry: one fixed block scaled into the panel.
	 */
	public static final class ClassicLayout {
		private static final float BLOCK = 640f;
		private static final float NARROWEST = 420f;
		public final float x, y, w, h;
		public final float contentX, contentW;
		public final float titleY, titleH, titleSize;
		public final float[] lineY;
		public final float headingW, columnW, headingSize, rowH;
		public final float buttonX, buttonY, buttonW, buttonH;
		public final float[] columnX;
		public final float[] rowY;
		public final float lineH;
		public final float labelY, labelH, labelSize;
		public final float valueY, valueH, valueSize;
		public final float nameY, nameH, nameSize;
		public final float durationY, durationH, durationSize;
		public final float difficultyY, difficultyH, difficultySize;

		public ClassicLayout(float x, float y, float w, float h, float inset, float buttonHeight) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			// The panel edge gets the inset plus a further three quarters of it. An inset of 20
			// gives a margin of 15 and an effective inset of 35.
			float margin = inset * 0.75f;
			inset += margin;
			contentX = x + inset;
			contentW = w - inset * 2;
			this.buttonH = buttonHeight;
			// Makes the button at least 60% of the content width or 3.5 times its height,
			// whichever is larger, but never wider than the content.
			buttonW = Math.min(contentW, Math.max(contentW * 0.6f, buttonHeight * 3.5f));
			buttonX = contentX + (contentW - buttonW) / 2;
			buttonY = y + h - inset - buttonHeight;
			float top = y + inset;
			// Takes the height between the content top and the button, less one margin. The scale
			// is the smaller of block/640 and contentW/420, floored at 0, so a block of 640 with
			// 210 of width gives a scale of 0.5.
			float block = buttonY - margin - top;
			// The block keeps its proportions and is centered vertically in the space above the button.
			float scale = Math.max(0, Math.min(block / BLOCK, contentW / NARROWEST));
			titleSize = 60 * scale;
			titleY = top + (block - BLOCK * scale) / 2;
			titleH = 72 * scale;
			// Keeps the rules at least one pixel thick at small scales.
			lineH = Math.max(1, 2 * scale);
			lineY = new float[] { titleY + 84 * scale, 0 };
			rowH = 96 * scale;
			rowY = new float[ROWS.length];
			for (int row = 0; row < rowY.length; row++)
				rowY[row] = titleY + (110 + 112 * row) * scale;
			headingW = contentW * 0.42f;
			headingSize = 30 * scale;
			columnW = (contentW - headingW) / 2;
			columnX = new float[] { contentX + headingW, contentX + headingW + columnW };
			// labelY and valueY are offsets from the top of a row.
			labelY = 12 * scale;
			labelH = 26 * scale;
			labelSize = 22 * scale;
			valueY = 40 * scale;
			valueH = 42 * scale;
			valueSize = 36 * scale;
			nameY = titleY + 460 * scale;
			nameH = 44 * scale;
			nameSize = 34 * scale;
			lineY[1] = titleY + 520 * scale;
			durationY = titleY + 540 * scale;
			durationH = nameSize;
			durationSize = 28 * scale;
			difficultyY = titleY + 586 * scale;
			difficultyH = durationSize;
			difficultySize = labelSize;
		}
	}

	private CampaignResult() {
	}

	/**
	 * The result banner for a campaign prefix, case-insensitive. Unknown prefixes
	 * get the random banner.
	 */
	public static String banner(String prefix) {
		// A null prefix becomes empty and falls to the random banner.
		String letters = prefix == null ? "" : prefix.toLowerCase(java.util.Locale.ROOT);
		return switch (letters) {
		case "orc", "orcex", "tutorial" -> "result-banner-horde.png";
		case "undead", "undeadex" -> "result-banner-undead.png";
		case "nightelf", "nightelfex" -> "result-banner-nightelf.png";
		case "human", "humanex", "humanre" -> "result-banner-human.png";
		case "undeadre" -> "result-banner-fk.png";
		default -> "result-banner-random.png";
		};
	}

	/** Bottom-button label: a win continues, anything else restarts. */
	public static String buttonLabel(GameResult result) {
		// Only the exact lowercase "victory" continues.
		return "victory".equals(result.result) ? "CONTINUE" : "RESTART";
	}

	/** Source catalogue entry for a completed map path, or null when none or several match. */
	public static CampaignCatalog.Entry campaignOfMap(CampaignCatalog catalog, String mapPath) {
		// A campaign matches when any of its missions has this map file in either variant.
		// Returning null on a second match means an ambiguous path never picks a campaign.
		if (catalog == null || mapPath == null || mapPath.isEmpty()) return null;
		String wanted = normal(mapPath);
		CampaignCatalog.Entry found = null;
		for (CampaignCatalog.Entry entry : catalog.getEntries()) {
			boolean matches = false;
			int missions = entry.getMissions(true).size();
			for (int mission = 0; mission < missions && !matches; mission++) {
				for (boolean extended : new boolean[] { false, true }) {
					String file = catalog.missionMapFilename(entry, mission, extended);
					matches |= file != null && normal(file).equals(wanted);
				}
			}
			if (matches) {
				if (found != null) return null;
				found = entry;
			}
		}
		return found;
	}

	/**
	 * The chapter-list icon for a mission: open when not yet won, otherwise the icon
	 * of the difficulty it was won on.
	 */
	public static String chapterIcon(boolean won, int difficulty) {
		if (!won)
			return "chapter-open.png";
		// Difficulties 2 and 3 share the hard icon. Any other value, including a negative one,
		// shows the plain won icon.
		return switch (difficulty) {
		case 0 -> "difficulty-easy.png";
		case 1 -> "difficulty-normal.png";
		case 2, 3 -> "difficulty-hard.png";
		default -> "chapter-won.png";
		};
	}

	/**
	 * Where the CONTINUE button leads.
	 *
	 * @return the next mission index to enter, or -1 to return to the chapter list.
	 */
	public static int continueMission(CampaignCatalog catalog, CampaignCatalog.Entry campaign,
			CCampaignProgress.Snapshot progress, GameResult result, boolean japanese) {
		boolean won = "victory".equals(result.result);
		// A won custom campaign mission may name its next level itself.
		if (campaign.isCustom() && won && result.nextLevel != null) {
			// If the named level is not in this campaign, the usual rules below apply.
			int next = playedMission(catalog, campaign, result.nextLevel);
			if (next >= 0) return next;
		}
		return continueMission(campaign, campaign.progress(progress),
				playedMission(catalog, campaign, result.map), won, japanese);
	}

	/** Maps a settled save difficulty to its icon and word. */
	public static String[] difficulty(String difficulty) {
		// Matching is exact and case-sensitive, and "insane" is shown as HARD.
		return switch (difficulty == null ? "" : difficulty) {
		case "easy" -> new String[] { "difficulty-easy.png", "EASY" };
		case "normal" -> new String[] { "difficulty-normal.png", "NORMAL" };
		case "hard", "insane" -> new String[] { "difficulty-hard.png", "HARD" };
		default -> null;
		};
	}

	/** A won campaign mission that goes straight on to the next one. */
	public static boolean goesStraightOn(GameResult result) {
		// Unlike shows(), this needs no score, only a victory with straightOn set.
		return result != null && "campaign".equals(result.source) && !result.failed()
				&& "victory".equals(result.result) && result.straightOn;
	}

	/** Whether this result leads back to the campaign. */
	public static boolean returnsToCampaign(GameResult result) {
		return shows(result) || goesStraightOn(result);
	}

	/** Exactly the end-of-mission outcomes displayed for campaign maps. */
	public static boolean shows(GameResult result) {
		// Both a victory and a loss count, but a failed run or a missing score never shows.
		return result != null && "campaign".equals(result.source) && !result.failed()
				&& result.score != null && ("victory".equals(result.result) || result.lost());
	}

	public static String title(GameResult result) {
		return "victory".equals(result.result) ? "VICTORY" : "DEFEAT";
	}

	/** The two values of a score row: heroes, units or structures. */
	public static int[] numbers(GameResult.Score score, int row) {
		// Row 2 and any other index fall to structures.
		return switch (row) {
		case 0 -> new int[] { score.heroScore, score.heroesKilled };
		case 1 -> new int[] { score.unitScore, score.unitsKilled };
		default -> new int[] { score.structuresBuilt, score.structuresRazed };
		};
	}

	/**
	 * Gives the index of the mission this map belongs to, or -1. The first pass compares full
	 * normalized paths for both variants. The second compares only the file name without folder or
	 * extension, so "a\b\x.w3m" matches as "x".
	 */
	public static int playedMission(CampaignCatalog catalog, CampaignCatalog.Entry campaign, String map) {
		if (map == null || map.isEmpty()) return -1;
		String wanted = normal(map);
		List<CampaignMission> missions = campaign.getMissions(true);
		for (int mission = 0; mission < missions.size(); mission++)
			for (boolean extended : new boolean[] { false, true }) {
				String file = catalog.missionMapFilename(campaign, mission, extended);
				if (file != null && normal(file).equals(wanted)) return mission;
			}
		String name = name(wanted);
		for (int mission = 0; mission < missions.size(); mission++) {
			String file = missions.get(mission).getMapFilename();
			if (file != null && name(normal(file)).equals(name)) return mission;
		}
		return -1;
	}

	/** Next mission index to enter, or -1 for chapter-list return. */
	public static int continueMission(CampaignCatalog.Entry campaign, CCampaignProgress.Snapshot progress, int played,
			boolean won, boolean japanese) {
		// Uses the japanese flag to choose the mission list that bounds the next index.
		int count = campaign.getMissions(japanese).size();
		if (played < 0)
			return CampaignChoice.furthestMission(campaign, progress, japanese);
		// A loss replays the same mission, and a win moves to the next. Going past the last
		// mission or into one that is not open returns -1.
		int next = won ? played + 1 : played;
		return next < count && CampaignCatalog.isMissionOpen(campaign, next, progress) ? next : -1;
	}

	/**
	 * Greedily forms lines for the graphical name slot, measured with the
	 * renderer's string-width function.
	 */
	public static List<String> nameLines(String text, ToDoubleFunction<String> width, float contentWidth) {
		List<String> lines = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		// Splits on runs of whitespace. Blank text gives one empty token, which is skipped, so the
		// list comes back empty.
		for (String word : text.trim().split("\\s+")) {
			if (word.isEmpty())
				continue;
			String candidate = current.length() == 0 ? word : current + " " + word;
			// A lone overlong word stays intact on its own line.
			if (current.length() > 0 && width.applyAsDouble(candidate) > NAME_FILL * contentWidth) {
				lines.add(current.toString());
				current.setLength(0);
				current.append(word);
			} else {
				current.setLength(0);
				current.append(candidate);
			}
		}
		if (current.length() > 0)
			lines.add(current.toString());
		return lines;
	}

	/**
	 * Lowercases with the root locale so matching does not change with the device language, and
	 * unifies both kinds of slash.
	 */
	private static String normal(String path) {
		return path.replace('/', '\\').toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * The lastIndexOf result plus one is 0 when there is no backslash, so the whole string is
	 * kept. An extension is stripped only after the first character, so ".w3m" stays as it is.
	 */
	private static String name(String normal) {
		int start = normal.lastIndexOf('\\') + 1;
		String file = normal.substring(start);
		int extension = file.lastIndexOf('.');
		return extension > 0 ? file.substring(0, extension) : file;
	}
}
