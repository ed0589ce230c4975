package com.normerel.zalsalix.launcher;

/**
 * Places backdrop scenes on a launcher board. Pure layout math with no GL; everything returned is
 * in board units.
 */
public final class ScenePlacement {
	/** Where a campaign subject lands, as a fraction of the region width. */
	public static final float CAMPAIGN_TARGET = 0.50f;

	private static final float LIST_CLEARANCE = 0.10f; // fraction of the height kept between the subject and the bound

	private static final float RAIL_CLEARANCE = 0.04f; // fraction of the height kept between the stack and the region's left edge

	/** The placed frame, in board units. */
	public final float x;
	public final float y;
	public final float w;
	public final float h;

	private ScenePlacement(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** Shared campaign geometry. */
	private static float[] campaign(float anchor, float baseline) {
		return new float[] { anchor, baseline, CAMPAIGN_TARGET, 1.5f, 0f };
	}

	/**
	 * Place a scene on a board. Campaign scenes stay left of the campaign list; others use the
	 * board's full width.
	 */
	public static ScenePlacement onBoard(String slot, LauncherBoard board, float boardAspect) {
		// Exact float match on a target of 0.5. The mainmenu_tft slots and the default geometry
		// also match, so they are bounded by the campaign list as well.
		boolean forList = subject(slot)[2] == CAMPAIGN_TARGET;
		return place(slot, board.railW, board.width, board.height, boardAspect,
			forList ? board.contentX + board.campaignListX() : board.width);
	}

	/**
	 * Place a scene's frame in the region from {@code originX} to {@code width}. The frame aspect is
	 * held exact and the frame size varies instead.
	 *
	 * @param boundX the x the subject must stay left of; {@code width} when nothing overlaps the
	 *               region
	 */
	public static ScenePlacement place(String slot, float originX, float width, float height,
		float boardAspect, float boundX) {
		float[] c = subject(slot);
		// At least 1, so a zero or inverted region never divides by zero below.
		float regionW = Math.max(1, width - originX);
		float anchor = c[0];
		float inkX = c[2] * regionW + originX;                 // where the subject should land

		if (boundX < width) {
			// Keep the subject clear of the bound, but no further left than a sixth of the region
			inkX = Math.max(regionW / 6 + originX, Math.min(inkX, boundX - LIST_CLEARANCE * height));
		}

		float baseW = Math.max(regionW, height * boardAspect); // the frame's base width
		// Grow the frame until the subject can sit at inkX with the frame covering the region
		float fitW = anchor > 0 ? Math.max(baseW, (inkX - originX) / anchor) : baseW;
		// Also wide enough that the part right of the subject reaches the region's right edge. The
		// scale cap wins over both widths.
		float w = Math.min(anchor < 1 ? Math.max(fitW, (originX + regionW - inkX) / (1 - anchor)) : fitW,
			baseW * c[3]); // capped at the scene's scale limit

		// Scenes with a stack keep it clear of the region's left edge
		float stackX = c[4] > 0
			? Math.max(inkX, (anchor - c[4]) * w + (RAIL_CLEARANCE * height + originX))
			: inkX;

		float h = w / boardAspect;
		// The frame always covers the region's right edge and never starts right of its left edge
		float frameLeft = Math.max(regionW + originX - w, Math.min(originX, stackX - anchor * w));
		// c[1] picks where the frame's vertical overflow goes: 0 puts its top at 0, and 1 puts its
		// bottom at the board's height.
		float y = (height - h) * c[1];
		return new ScenePlacement(frameLeft, y, w, h);
	}

	/** First x (board units) that any part of the stack occupies. */
	public float leftEndX(String slot) {
		return x + subject(slot)[4] * w;
	}

	/** Where the subject lands, in board units. */
	public float subjectX(String slot) {
		float[] c = subject(slot);
		return x + c[0] * w;
	}

	/**
	 * Scene UVs and board coordinates for the part of the frame inside a region, or null when the
	 * region takes none of it.
	 *
	 * @return UV corners {@code [u0, v0, u1, v1]}, then {@code [x, y, w, h]} in the same base as the region
	 */
	public float[][] visible(float regionX, float regionY, float regionW, float regionH) {
		float x0 = Math.max(regionX, x);
		float y0 = Math.max(regionY, y);
		float x1 = Math.min(regionX + regionW, x + w);
		float y1 = Math.min(regionY + regionH, y + h);
		// Empty or edge-only overlap counts as nothing visible.
		if (x1 <= x0 || y1 <= y0) {
			return null;
		}
		return new float[][] {
			{ (x0 - x) / w, (y0 - y) / h, (x1 - x) / w, (y1 - y) / h },
			{ x0, y0, x1 - x0, y1 - y0 } };
	}

	/** Place a scene in a region nothing overlaps. */
	public static ScenePlacement place(String slot, float originX, float width, float height,
		float boardAspect) {
		return place(slot, originX, width, height, boardAspect, width);
	}

	/** {subject x, baseline, target, scale cap, stack reach} as fractions. */
	public static float[] subject(String slot) {
		switch (slot) {
			case "roc_nightelf":
				return campaign(0.31f, 0.06f);
			case "roc_undead_sd":
				return campaign(0.33f, 0.22f);
			case "tft_nightelf":
				return campaign(0.25f, 0.05f);
			case "roc_human_sd":
				return campaign(0.33f, 0.45f);
			case "mainmenu_sd":
				return new float[] { 0.155f, 0.25f, 0.16666667f, 1f, RAIL_CLEARANCE };
			case "roc_orc_sd":
				return campaign(0.32f, 0.15f);
			case "tft_human_sd":
				return campaign(0.255f, 0.26f);
			case "tft_orc":
				return campaign(0.28f, 0.10f);
			case "roc_undead":
				return campaign(0.30f, 0.08f);
			case "roc_prologue_sd":
				return campaign(0.31f, 0.13f);
			case "roc_nightelf_sd":
				return campaign(0.31f, 0.05f);
			case "mainmenu":
				return new float[] { 0.195f, 0.22f, 0.16666667f, 1f, 0.05f };
			case "tft_undead_sd":
				return campaign(0.24f, 0.24f);
			case "roc_human":
				return campaign(0.355f, 0.18f);
			case "tft_human":
				return campaign(0.24f, 0.08f);
			case "tft_orc_sd":
				return campaign(0.15f, 0.27f);
			case "roc_prologue":
				return campaign(0.30f, 0.60f);
			case "tft_undead":
				return campaign(0.23f, 0.02f);
			case "roc_orc":
				return campaign(0.33f, 0.04f);
			case "tft_nightelf_sd":
				return campaign(0.35f, 0.12f);
			case "mainmenu_tft_sd":
				return new float[] { 0.39f, 0.10f, CAMPAIGN_TARGET, 1f, 0f };
			case "mainmenu_tft":
				return new float[] { 0.37f, 0.10f, CAMPAIGN_TARGET, 1f, 0f };
			default:
				// The 0.5 target here also equals CAMPAIGN_TARGET, so onBoard treats unknown slots
				// as campaign scenes.
				return new float[] { 0.5f, 0.30f, 0.5f, 1f, 0f };
		}
	}
}
