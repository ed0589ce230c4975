package com.normerel.zalsalix.launcher;

/**
 * The layout measures of the launcher board in grid units; {@link #px} turns
 * them into pixels. There is a tablet and a narrow layout, each either on a
 * device screen or in a desktop window.
 */
public final class LauncherBoard {
	/** The gap between a radio choice's box and its name. */
	public static final float RADIO_NAME_GAP = 14f;
	/** UI scale limits in percent. */
	public static final int UI_MAX = 150;
	public static final int UI_MIN = 80;
	/** Up to this UI scale the window uses the tablet layout. */
	public static final int UI_TABLET_MAX = 115;

	/**
	 * The tablet layout uses a full top area, and the narrow layout a compact one.
	 */
	public final boolean tablet;
	public final boolean window;
	public final boolean compactTop;
	/** Pixels per grid unit. */
	public final float scale;
	/** The side menu width. */
	public final float railW;
	public final float logoX;
	public final float logoY;
	public final float logoW;
	public final float logoH;
	public final float holderX;
	public final float holderY;
	public final float holderW;
	public final float holderH;
	/** The vertical distance between side menu entries. */
	public final float holderPitch;
	public final float chipX;
	public final float chipY;
	public final float chipH;
	public final float name;
	public final float width;
	public final float height;
	public final float contentY;
	public final float contentX;
	public final float contentW;
	public final float contentH;
	public final float backX;
	public final float backY;
	/** Negative when there is no quit button position. */
	public final float quitY;
	public final float panelW;
	public final float panelH;
	public final float panelFrame;
	public final float title;
	public final float body;
	public final float barInset;
	public final float barH;
	public final float buttonH;
	public final float buttonText;
	public final float backW;
	public final float backH;
	public final float tabH;
	public final float tabGap;
	public final float tabText;
	public final float rowH;
	public final float pageFrame;
	public final float pageInset;
	public final float labelX;
	public final float controlX;
	public final float control;
	public final float small;

	private LauncherBoard(final boolean tablet, final boolean window, final float width, float height,
			final float scale) {
		this.tablet = tablet;
		this.compactTop = !tablet;
		this.window = window;
		this.scale = scale;

		float holderPitch = 72f;
		float boardWidth;
		float holderY;
		float baseHeight;
		float logoX;
		float contentRightGap;
		float contentY;
		float logoY;
		float backOffset;
		float logoH;
		float contentMaxW;
		float contentX;
		float quitY;
		float holderH;
		float logoW;
		if (tablet) {
			this.railW = 640f;
			this.logoY = 24f;
			this.holderX = 37f;
			this.holderW = 560f;
			this.chipX = 720f;
			this.chipY = 24f;
			this.chipH = 168f;
			this.name = 56f;
			this.panelW = 1600f;
			this.panelH = 620f;
			this.panelFrame = 44f;
			this.title = 56f;
			this.body = 32f;
			this.barInset = 72f;
			this.barH = 72f;
			this.buttonH = 112f;
			this.buttonText = 40f;
			this.backW = 480f;
			this.backH = 128f;
			this.tabH = 104f;
			this.tabGap = 16f;
			this.tabText = 32f;
			this.rowH = 170f;
			this.pageFrame = 40f;
			this.pageInset = 48f;
			this.labelX = 40f;
			this.controlX = 1100f;
			this.control = 64f;
			this.small = 28f;
			boardWidth = 2960f;
			holderY = 296f;
			baseHeight = 1848f;
			logoX = 40f;
			contentRightGap = 40f;
			contentY = 208f;
			logoY = 24f;
			logoW = 560f;
			backOffset = 168f;
			logoH = 250f;
			contentMaxW = 2860f;
			contentX = 720f;
			holderPitch = 156f;
			quitY = 1420f;
			holderH = 146f;
		} else {
			this.railW = 384f;
			logoH = 0f;
			// On a narrow device screen there is no logo: both its width and its height stay 0.
			logoY = window ? 4f : 0f;
			this.logoY = logoY;
			if (window) {
				logoH = 184f;
				logoW = 346f;
			} else {
				logoW = 0f;
			}
			this.holderX = 16f;
			holderY = window ? 192f : 12f;
			this.holderW = 346f;
			if (window) {
				holderH = 70f;
			} else {
				holderPitch = 100f;
				holderH = 96f;
			}
			this.chipX = 416f;
			this.chipY = 6f;
			this.chipH = 114f;
			this.name = 40f;
			this.panelW = 1200f;
			this.panelH = 440f;
			this.panelFrame = 30f;
			this.title = 40f;
			this.body = 28f;
			this.barInset = 44f;
			this.barH = 52f;
			this.buttonH = 96f;
			this.buttonText = 30f;
			this.backW = 280f;
			this.backH = 96f;
			this.tabH = 96f;
			this.tabGap = 8f;
			this.tabText = 22f;
			this.rowH = 96f;
			this.pageFrame = 20f;
			this.pageInset = 16f;
			this.labelX = 16f;
			this.controlX = 560f;
			this.control = 44f;
			this.small = 24f;
			backOffset = 104f;
			baseHeight = 720f;
			contentMaxW = 1500f;
			contentX = 416f;
			quitY = -1f;
			boardWidth = 1600f;
			contentRightGap = 16f;
			contentY = 12f;
			logoX = 16f;
		}

		// The window board takes the window's size; the device board keeps its base
		// height.
		if (window) {
			// A window board is as wide as the window in grid units. A device board always has its
			// base height, and the height argument is ignored.
			boardWidth = width;
		} else {
			height = baseHeight;
		}
		// A tablet window lower than the base height shrinks the logo and the side menu.
		if (window && tablet && height < baseHeight) {
			// The logo shrinks by 0.4 units per unit of missing height, down to at least 150. At
			// height 1600 it is 150.8 high, 337.8 wide, at x 151.1, and the side menu starts at y
			// 196.8.
			logoH = Math.max(150f, 250f - (baseHeight - height) * 0.4f);
			logoW = logoH * 560f / 250f;
			logoX = (560f - logoW) / 2f + 40f;
			holderY = logoY + logoH + 22f;
			// The space left is shared among seven entry pitches. At height 1600 the pitch is
			// 138.2 and each entry 128.2 high. While the pitch is below 156, quitY works out to
			// height - 404, which is 1196 at height 1600.
			holderPitch = Math.min(156f, (height - 258f - holderY - 178f) / 7f);
			holderH = Math.min(146f, holderPitch - 10f);
			quitY = holderPitch * 7f + holderY + 32f;
		}
		// In a narrow window at least 816 high, the quit button sits 24 above the bottom edge with
		// its 96 height. In other narrow boards quitY stays -1, meaning no quit button.
		final float finalQuitY = window && !tablet && height >= 816f ? height - 24f - 96f : quitY;

		this.width = boardWidth;
		this.height = height;
		this.logoX = logoX;
		this.logoW = logoW;
		this.logoH = logoH;
		this.holderY = holderY;
		this.holderH = holderH;
		this.holderPitch = holderPitch;
		this.quitY = finalQuitY;
		this.contentY = contentY;
		if (window) {
			// The content is centred in the room right of the side menu.
			final float contentRoom = this.width - contentX - contentRightGap;
			this.contentW = Math.min(contentRoom, contentMaxW);
			contentX = (contentRoom - this.contentW) / 2f + contentX;
			this.contentX = contentX;
			this.backY = this.height - backOffset;
			// The content ends 40 units (tablet) or 12 units (narrow) above the back button, the
			// same margin that fullExtra() adds.
			this.contentH = this.backY - this.contentY - (tablet ? 40 : 12);
		} else {
			this.contentX = contentX;
			this.contentW = tablet ? 2200f : 1168f;
			this.backY = tablet ? 1680f : 616f;
			this.contentH = tablet ? 1432f : 592f;
		}
		// The back button lines up with the content's left edge after any centring.
		this.backX = contentX;
	}

	public LauncherBoard(final boolean tablet) {
		this(tablet, false, 0f, 0f, 1f);
	}

	/** Grid units to actual pixels. */
	public float px(final float units) {
		return units * this.scale;
	}

	/**
	 * The UI scale in percent for a screen height, rounded to 5 percent.
	 */
	public static int autoScale(final int screenHeight) {
		// The result stays between 100 and 150. Example: height 1080 gives 75, raised to 100;
		// height 600 gives 135.
		return Math.min(UI_MAX, Math.max(100, Math.round(810f / screenHeight * 100f / 5f) * 5));
	}

	/**
	 * The board for a device screen; screens less elongated than 1.9 get the
	 * tablet layout.
	 */
	public static LauncherBoard device(final float screenWidth, final float screenHeight) {
		final float longSide = Math.max(screenWidth, screenHeight);
		final float shortSide = Math.min(screenWidth, screenHeight);
		// Example: 2400x1080 has a ratio of 2.22 and gets the narrow layout; 2048x1536 has 1.33
		// and gets the tablet layout.
		final boolean tablet = longSide / shortSide < 1.9f;
		final LauncherBoard base = new LauncherBoard(tablet, false, 0f, 0f, 1f);
		// The first board is built only to read the base size. The scale then fits the whole base
		// board on screen; a narrow board on 2400x1080 gets 1.5.
		return new LauncherBoard(tablet, false, 0f, 0f,
				Math.min(longSide / base.width, shortSide / base.height));
	}

	/**
	 * The board for a desktop window at the given UI scale in percent.
	 */
	public static LauncherBoard window(final int windowWidth, final int windowHeight, final int uiScale) {
		final float uiFactor = uiScale / 100f;
		final boolean tablet = uiScale <= UI_TABLET_MAX;
		// Example: a 1920x1080 window at 120 percent is narrow, and the scale is min(1.067, 1.5,
		// 1.2) = 1.067. At 100 percent it is tablet with scale 0.584, so the board is about 3285
		// by 1848 units.
		final float scale = tablet ? Math.min(windowWidth / 2960f, windowHeight / 1848f) * uiFactor
				: Math.min(Math.min(windowHeight * 146 * uiFactor / 177408f, windowHeight / 720f),
						windowWidth / 1600f);
		return new LauncherBoard(tablet, true, windowWidth / scale, windowHeight / scale, scale);
	}

	/**
	 * The x and width of an action button: slot 0 is the back button, slot 1 the
	 * one before the last, any other the last one at the content's right edge.
	 */
	public float[] actionSlot(final int slot) {
		// In the tablet layout there is a gap of 40 units between slot 1 and the last slot; in the
		// narrow layout the gap is 24.
		final float contentRight = contentX + contentW;
		if (slot == 0) {
			return new float[] { backX, backW };
		}
		if (slot == 1) {
			if (tablet) {
				return new float[] { contentRight - 1040f, 480f };
			}
			return new float[] { contentRight - 704f, 320f };
		}
		if (tablet) {
			return new float[] { contentRight - 520f, 520f };
		}
		return new float[] { contentRight - 360f, 360f };
	}

	public float campaignListX() {
		return contentW - (tablet ? 964 : 636);
	}

	public float chipRight() {
		return width - (tablet ? 40f : 6f);
	}

	public float fullExtra() {
		return backH + (tablet ? 40 : 12);
	}

	/**
	 * Empty space between radio choices.
	 */
	private float choiceGap() {
		return tablet ? 24f : 16f;
	}

	public static final class RadioPlaces {
		/** Left edge and width of each radio choice. */
		public final float[] x;
		public final float[] w;
		/** The name is placed on its own line above the choices. */
		public final boolean ownLine;
		public final float labelH;
		/** The offset of the choices below the name; 0 on a single line. */
		public final float choicesY;
		/** The height of the whole control. */
		public final float height;

		public RadioPlaces(final float[] x, final float[] w, final boolean ownLine, final float labelLineH,
				final float singleRowH) {
			this.x = x;
			this.w = w;
			this.ownLine = ownLine;
			this.labelH = ownLine ? labelLineH : singleRowH;
			this.choicesY = ownLine ? labelLineH : 0f;
			this.height = ownLine ? labelLineH + singleRowH : singleRowH;
		}
	}

	/**
	 * Places the radio choices between railLeft and railRight: on an even grid if
	 * it fits, else spread so the last one ends at the right, else packed side by
	 * side. Returns false when even packed they do not fit.
	 */
	private boolean placeChoices(final float[] choiceW, final float railLeft, final float railRight, final float[] x,
			final float[] w) {
		final int numChoices = choiceW.length;
		// With no choices, true is returned and the output arrays are left untouched.
		if (numChoices == 0) {
			return true;
		}
		// The natural width of a choice is its name plus the box and the 14-unit gap to the name.
		final float choiceChrome = this.control + 14f;
		final float choiceGap = choiceGap();
		float slotW = 0f;
		float railW = 0f;
		for (final float choiceWidth : choiceW) {
			final float naturalW = choiceWidth + choiceChrome;
			slotW = Math.max(slotW, naturalW);
			railW += naturalW + choiceGap;
		}
		final int last = numChoices - 1;
		final float lastW = choiceW[last] + choiceChrome;
		final float minPitch = slotW + choiceGap;
		// More than two choices get a narrower pitch. The pitch is widened to at least the widest
		// choice plus the gap, so neighbours never overlap.
		float gridW = numChoices > 2 ? tablet ? 340f : 190f : tablet ? 440f : 240f;
		gridW = Math.max(gridW, minPitch);
		// Only the last choice's natural width has to fit, not a full grid cell.
		if (railLeft + last * gridW + lastW <= railRight) {
			for (int i = 0; i < numChoices; i++) {
				x[i] = railLeft + i * gridW;
				w[i] = gridW - choiceGap;
			}
			return true;
		}
		float openGap = 0f;
		if (numChoices > 1) {
			// A single choice that misses the grid skips spreading and goes straight to packing.
			openGap = (railRight - railLeft - lastW) / last;
		}
		if (numChoices > 1 && openGap >= minPitch) {
			for (int i = 0; i < numChoices; i++) {
				x[i] = railLeft + i * openGap;
				w[i] = i == last ? lastW : openGap - choiceGap;
			}
			return true;
		}
		float cursor = railLeft;
		final float clampedRight = railRight;
		// railW includes a gap after the last choice, so that gap is subtracted before the fit
		// test.
		if (cursor + railW - choiceGap > clampedRight) {
			return false;
		}
		for (int i = 0; i < numChoices; i++) {
			x[i] = cursor;
			w[i] = choiceW[i] + choiceChrome;
			cursor += w[i] + choiceGap;
		}
		return true;
	}

	/**
	 * Places radio choices on the control line, or on their own line below the
	 * name when they do not fit; as a last resort their widths are shrunk.
	 */
	public RadioPlaces radioPlaces(final float[] choiceW, final float rowRight) {
		final float right = rowRight - (tablet ? 24f : 16f);
		final float[] x = new float[choiceW.length];
		final float[] w = new float[choiceW.length];
		// First try: the choices start on the control line, one page frame left of the controls.
		if (placeChoices(choiceW, this.controlX - this.pageFrame, right, x, w)) {
			return new RadioPlaces(x, w, false, 0f, this.rowH);
		}

		final float labelLineH = this.tablet ? 88f : 56f;
		if (!placeChoices(choiceW, this.labelX, right, x, w)) {
			final float choiceChrome = this.control + 14f;
			final float choiceGap = choiceGap();
			float choiceWSum = 0f;
			for (final float choiceWidth : choiceW) {
				choiceWSum += choiceWidth;
			}
			// The factor scales the name widths to fit the space left after boxes and gaps.
			// Example, narrow layout: three 200-wide names in 700 units give 0.823, so each choice
			// is about 222.7 wide. The factor is clamped at 0, so a choice is never narrower than
			// its box.
			final float freeW = Math.max(0f, (right - this.labelX - choiceW.length * choiceChrome
					- (choiceW.length - 1) * choiceGap) / Math.max(1f, choiceWSum));
			float cursor = this.labelX;
			for (int i = 0; i < choiceW.length; i++) {
				x[i] = cursor;
				w[i] = choiceW[i] * freeW + choiceChrome;
				cursor += w[i] + choiceGap;
			}
		}
		// After the shrinking fallback, the choices still go on their own line below the name.
		return new RadioPlaces(x, w, true, labelLineH, this.rowH);
	}
}
