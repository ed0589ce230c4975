/*
 * Runs an on-screen editor for the touch HUD layout that, once opened, takes all touch and mouse
 * input through the input router. Each press is converted into the 0.8 x 0.6 design space and goes
 * either to one of the bar buttons or to a TouchHudEditor, which moves or resizes the element
 * under it. Drags install the edited layout at once and notify the host, so the live HUD follows
 * the finger. begin must run before render or input do anything, and end commits the result
 * (install, save, host callbacks) while dispose drops it. The cached design-space bounds in
 * screen, the scratch vector temp and the pressed-button index tie input, hit testing and drawing
 * together.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.PointerEvent;
import com.normerel.zalsalix.input.touch.TouchHudEditor;
import com.normerel.zalsalix.input.touch.TouchHudGeometry;
import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.launcher.TouchHudLayoutStore;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.BackdropCornerFlags;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

/**
 * The touch HUD layout editor: drag an element to move it, drag its grip to
 * resize it, and use the bar buttons to mirror the layout, reset it or leave the
 * editor.
 */
final class HudLayoutEditor implements TouchInputRouter.Interceptor {
	/**
	 * Corner size of the bordered frame in design units; it is converted to world units only once,
	 * when the frame is first built in begin.
	 */
	private static final float FRAME_CORNER = 0.020f;
	private static final String FRAME_EDGE = "ui/widgets/battlenet/bnet-dialoguebox-border.dds";
	/**
	 * Button width, height and gap are in design units, and placement and hit testing both use
	 * them, so the drawn buttons and their touch areas line up.
	 */
	private static final float BUTTON_WIDTH = 0.150f;
	private static final float BUTTON_HEIGHT = 0.050f;
	private static final float BUTTON_GAP = 0.012f;
	/**
	 * The grip glyph is taken from a region of this cursor sheet, given as
	 * fractions of the sheet's size.
	 */
	private static final String GRAB_SHEET = "ui/cursor/humancursor.dds";
	private static final float GRAB_LEFT = 0.375f;
	private static final float GRAB_TOP = 0.750f;
	private static final float GRAB_WIDTH = 0.125f;
	private static final float GRAB_HEIGHT = 0.250f;
	/**
	 * The three bar buttons, as index: mirror the layout, reset it, or leave the
	 * editor. On a stick-only layout ({@link #stickButtons}) only reset and done
	 * are shown.
	 */
	private static final int MIRROR = 0;
	private static final int RESET = 1;
	private static final int DONE = 2;
	/**
	 * Scratch point that toDesign writes and press and release read right after, so no other call
	 * may come between them.
	 */
	private final Vector2 temp = new Vector2();
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final Host host;
	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final BooleanSupplier packageInterface;
	/**
	 * Filled by HudScreen.bounds: visible left, right and top, then the free band's bottom and
	 * top, all in design units.
	 */
	private final float[] screen = new float[5];
	/**
	 * Centre of the current element's resize grip in design units, as filled by the editor's
	 * handle call.
	 */
	private final float[] handle = new float[2];
	private final String[] labels = new String[3];
	/** Every bar button shown, in order. */
	private final int[] allButtons = { MIRROR, RESET, DONE };
	/** The bar on a stick-only layout: reset, then done, centered like the full bar. */
	private final int[] stickButtons = { RESET, DONE };
	/** The bar actually shown for this edit session. */
	private int[] shown = allButtons;
	/** The stick's usual rectangle on a stick-only layout. */
	private final float[] stickRect = new float[4];

	/**
	 * Indexed by MIRROR, RESET and DONE; all three are built even when only two are shown, so a
	 * button index can be used here directly.
	 */
	private GlueTextButtonFrame[] buttons;
	/**
	 * Stays null if the border texture fails to load, in which case drawElement falls back to
	 * plain outlines.
	 */
	private BackdropFrame frame;
	private Texture white;
	private Texture grab;
	private TouchHudEditor editor;
	/**
	 * World size the buttons were last anchored for; render re-anchors only when the viewport's
	 * world size differs from it.
	 */
	private float placedWidth;
	private float placedHeight;
	private static final Color GOLD = new Color(1.00f, 0.83f, 0.07f, 1.00f);

	/**
	 * Id of the one touch pointer being followed, or -1 when none is down; further fingers are
	 * ignored until it lifts.
	 */
	private int pointer = -1;
	/**
	 * Index of the bar button under the current press, or -1 when the press went to the editor;
	 * while it is set, drags are ignored.
	 */
	private int pressedButton = -1;

	public HudLayoutEditor(final GameUI rootFrame, final Viewport uiViewport,
						   final BooleanSupplier packageInterface, final Host host) {
		this.packageInterface = packageInterface;
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.host = host;
		labels[MIRROR] = rootFrame.smashString("SMASH_HUD_MIRROR", "Mirror");
		labels[RESET] = rootFrame.smashString("SMASH_HUD_RESET", "Reset");
		labels[DONE] = rootFrame.smashString("SMASH_HUD_DONE", "Done");
	}

	/** @return whether the editor is open, swallowing all other input. */
	public boolean isActive() {
		return this.editor != null;
	}

	/** Opens the editor over the screen, starting from the installed layout. */
	public void begin() {
		// A second begin while open is ignored, so the edit session and its starting layout are
		// kept.
		if (this.editor != null) {
			return;
		}
		HudScreen.bounds(this.uiViewport, this.packageInterface.getAsBoolean(),
			this.screen);
		// The editor starts from the installed layout and is given the design-space screen bounds
		// to work within.
		this.editor = new TouchHudEditor(TouchHudLayout.installed(),
			this.screen[0], this.screen[1],
			this.screen[2], this.screen[3],
			this.screen[4]);
		// On a stick-only layout only the stick is editable.
		final boolean stick = this.host.stickOnly();
		// The bar choice also moves the buttons, since buttonX and buttonY depend on which array
		// is shown.
		this.shown = stick ? stickButtons : allButtons;
		if (stick) {
			// The host fills stickRect from the current screen bounds, and that rectangle becomes
			// the stick's usual rectangle, which drawElement and the editor use as the reference
			// size.
			this.host.stickUsual(this.screen, this.stickRect);
			this.editor.setUsual(TouchHudLayout.Element.STICK, this.stickRect[0],
				this.stickRect[1], this.stickRect[2], this.stickRect[3]);
			this.editor.restrictTo(TouchHudLayout.Element.STICK);
		}
		else {
			this.editor.restrictTo(TouchHudLayout.Element.GROUPS,
				TouchHudLayout.Element.SHIFT, TouchHudLayout.Element.IDLE,
				TouchHudLayout.Element.HEROES);
		}
		// Created once and reused across sessions until dispose frees it; begin rebuilds it after
		// a dispose.
		if (this.white == null) {
			// A 1x1 white texture for fills and outlines.
			final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor(Color.WHITE);
			pixmap.fill();
			this.white = new Texture(pixmap);
			pixmap.dispose();
		}
		// The border frame and grip sheet are loaded together, once; if either texture is null the
		// drawing code uses white fills and outlines instead.
		if (this.frame == null) {
			final Texture edge = this.rootFrame.loadTexture(FRAME_EDGE, false);
			if (edge != null) {
				this.frame = new BackdropFrame("SmashHudEditorFrame", this.rootFrame,
					false, false, null,
					EnumSet.allOf(BackdropCornerFlags.class),
					GameUI.convertX(this.uiViewport, FRAME_CORNER), 0f,
					new Vector4Definition(0f, 0f, 0f, 0f), edge, false);
			}
			this.grab = this.rootFrame.loadTexture(GRAB_SHEET, false);
		}
		// The three buttons share one parent frame and are made a single time; later sessions
		// reuse them and only re-anchor them.
		if (this.buttons == null) {
			this.buttons = new GlueTextButtonFrame[3];
			final SimpleFrame floating = new SimpleFrame("SmashHudEditorBar",
				this.rootFrame);
			for (int i = 0; i < this.buttons.length; i++) {
				this.buttons[i] = MenuButtons.make(this.rootFrame,
					"SmashHudEditorButton" + i, this.labels[i], floating,
					BUTTON_WIDTH, BUTTON_HEIGHT, true);
			}
		}
		// Zeroing the cached width forces placeButtons to anchor again on the next render, which
		// is needed because the shown bar may differ from the last session.
		this.placedWidth = 0f;
		this.pointer = -1;
		this.pressedButton = -1;
		// From here on the router hands every pointer event to this object until intercept is
		// called with null.
		TouchInputRouter.intercept(this);
	}

	/** Closes the editor without saving and frees the fill texture. */
	public void dispose() {
		// Drops the session without installing or saving the edited layout and releases the
		// router; the frame, grip and buttons are kept.
		if (this.editor != null) {
			this.editor = null;
			TouchInputRouter.intercept(null);
		}
		if (this.white != null) {
			this.white.dispose();
			this.white = null;
		}
	}

	/** Commits the layout: installs it, saves it and tells the host. */
	public void end() {
		if (this.editor == null) {
			return;
		}
		// The layout is copied, then the editor is cleared and the router released before the host
		// is called, so callbacks see the editor as closed.
		final TouchHudLayout result = this.editor.layout().copy();
		this.editor = null;
		TouchInputRouter.intercept(null);
		TouchHudLayout.install(result);
		// Saving happens only when a store is registered; the install and host callbacks run
		// either way.
		final TouchHudLayoutStore store = TouchHudLayoutStore.Holder.get();
		if (store != null) {
			store.save(result);
		}
		this.host.layoutChanged();
		this.host.closed();
	}

	public boolean mouse(final int action, final int screenX, final int screenY) {
		if (this.editor == null) {
			return false;
		}
		// Action 0 is a press, 1 a release and any other value a drag; the mouse path follows no
		// pointer id.
		if (action == 0) {
			press(screenX, screenY);
		}
		else if (action == 1) {
			release(screenX, screenY, true);
		}
		else {
			drag(screenX, screenY);
		}
		return true;
	}

	@Override
	public boolean pointer(final PointerEvent event) {
		if (this.editor == null) {
			return false;
		}
		switch (event.action) {
			case DOWN:
				// Only the first finger down starts an interaction; a second finger's events are
				// still swallowed by the return below.
				if (this.pointer == -1) {
					this.pointer = event.pointerId;
					press(Math.round(event.x), Math.round(event.y));
				}
				break;
			case MOVE:
				if (event.pointerId == this.pointer) {
					drag(Math.round(event.x), Math.round(event.y));
				}
				break;
			case UP:
				if (event.pointerId == this.pointer) {
					this.pointer = -1;
					release(Math.round(event.x), Math.round(event.y), true);
				}
				break;
			// A cancel ends the press like an up but with commit false, so no bar button fires.
			case CANCEL:
				if (event.pointerId == this.pointer) {
					this.pointer = -1;
					release(Math.round(event.x), Math.round(event.y), false);
				}
				break;
			default:
				break;
		}
		// While open, every pointer event is consumed, including ones from other fingers.
		return true;
	}

	public boolean back() {
		if (this.editor == null) {
			return false;
		}
		// Going back commits the layout through end rather than discarding it.
		end();
		return true;
	}

	/** Draws the dimming, the draggable boxes, and the bar buttons, on top. */
	public void render(final SpriteBatch batch, final BitmapFont font) {
		if (this.editor == null) {
			return;
		}
		// Dim the whole screen.
		final float stripWidth = GameUI.convertX(this.uiViewport,
			this.screen[1] - this.screen[0]);
		// A black strip at alpha 0.45 spans the visible design width from x = screen[0] and runs
		// from y = 0 up to the visible top screen[2].
		fill(batch, GameUI.convertX(this.uiViewport, this.screen[0]), 0f,
			stripWidth, GameUI.convertY(this.uiViewport, this.screen[2]), 0f, 0f, 0f,
			0.45f);
		final TouchHudLayout.Element selected = this.editor.selected();
		for (final TouchHudLayout.Element element : TouchHudLayout.Element.values()) {
			if (this.editor.isEditable(element)) {
				drawElement(batch, font, element, element == selected);
			}
		}
		// Buttons are placed on each render, but placeButtons returns early unless the viewport
		// size changed.
		placeButtons();
		for (final int index : this.shown) {
			final AbstractRenderableFrame button = this.buttons[index];
			if (button != null) {
				button.render(batch, font, this.glyphLayout);
			}
		}
		// fill, outline and drawCentered leave their colours set, so both tints are reset to white
		// for later drawing.
		batch.setColor(1.00f, 1.00f, 1.00f, 1.00f);
		font.setColor(Color.WHITE);
	}

	private void placeButtons() {
		// Re-anchoring runs only when the world size changed since the last placement, or after
		// begin zeroed placedWidth.
		if (this.placedWidth == this.uiViewport.getWorldWidth()
			&& this.placedHeight == this.uiViewport.getWorldHeight()) {
			return;
		}
		this.placedWidth = this.uiViewport.getWorldWidth();
		this.placedHeight = this.uiViewport.getWorldHeight();
		for (int i = 0; i < this.shown.length; i++) {
			final int index = this.shown[i];
			final AbstractRenderableFrame button = this.buttons[index];
			if (button != null) {
				button.clearFramePointAssignments();
				// Each button is pinned by its bottom-left corner to the root frame's bottom-left
				// at the design position of its slot i, converted to world units.
				button.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.rootFrame,
					FramePoint.BOTTOMLEFT, GameUI.convertX(this.uiViewport, buttonX(i)),
					GameUI.convertY(this.uiViewport, buttonY())));
				button.positionBounds(this.rootFrame, this.uiViewport);
			}
		}
	}

	private float buttonY() {
		// The stick-only bar sits 0.036 above the free band's bottom; the full bar sits one button
		// height plus a gap below the visible top, for example 0.6 - 0.05 - 0.012 = 0.538.
		return this.shown == this.stickButtons
			? this.screen[3] + 0.036f
			: this.screen[2]
				- BUTTON_HEIGHT - BUTTON_GAP;
	}

	private float buttonX(final int index) {
		final int count = this.shown.length;
		// Centres the row on x = 0.4. With three buttons the row is 2 * 0.012 + 3 * 0.15 = 0.474
		// wide, so the slots start at 0.163, 0.325 and 0.487; with two buttons they start at 0.244
		// and 0.406.
		return 0.4f
			- ((count - 1) * BUTTON_GAP + count * BUTTON_WIDTH) / 2f
			+ index * (BUTTON_WIDTH + BUTTON_GAP);
	}

	private void press(final int x, final int y) {
		toDesign(x, y);
		// buttonAt gives the button's constant, not its slot, so the value indexes buttons
		// directly.
		this.pressedButton = buttonAt(this.temp.x, this.temp.y);
		if (this.pressedButton >= 0 && this.buttons[this.pressedButton] != null) {
			this.buttons[this.pressedButton].mouseDown(this.rootFrame, this.uiViewport);
		}
		// A press on a button never reaches the editor, so a button tap cannot also select or move
		// an element.
		if (this.pressedButton < 0) {
			this.editor.press(this.temp.x, this.temp.y);
		}
	}

	private void drag(final int x, final int y) {
		// Moves are ignored while a button is held or when the editor's press did not start a
		// drag.
		if (this.pressedButton >= 0 || !this.editor.isDragging()) {
			return;
		}
		toDesign(x, y);
		this.editor.drag(this.temp.x, this.temp.y);
		// Applied live while dragging.
		TouchHudLayout.install(this.editor.layout());
		this.host.layoutChanged();
	}

	private void release(final int x, final int y, final boolean commit) {
		// The pressed index is read and cleared before anything else, so a later drag or release
		// cannot act on it again.
		final int pressed = this.pressedButton;
		this.pressedButton = -1;
		if (pressed >= 0 && this.buttons[pressed] != null) {
			this.buttons[pressed].mouseUp(this.rootFrame, this.uiViewport);
		}
		// The editor is released on every release, whether or not the press began on a button.
		this.editor.release();
		if (commit && pressed >= 0) {
			toDesign(x, y);
			// A button acts only if the finger lifts over the same button it went down on; sliding
			// off before lifting cancels it.
			if (buttonAt(this.temp.x, this.temp.y) == pressed) {
				switch (pressed) {
					case MIRROR:
						this.editor.mirror();
						break;
					case RESET:
						this.editor.reset();
						break;
					// DONE reaches here and returns straight after end, because end has set the
					// editor to null and the install below would then fail.
					default:
						end();
						return;
				}
				// Publish the rewritten layout at once.
				TouchHudLayout.install(this.editor.layout());
				this.host.layoutChanged();
			}
		}
	}

	private int buttonAt(final float x, final float y) {
		// A point is first rejected unless it lies within the bar's height, then each shown slot
		// is tested left to right with edges inclusive.
		if (y < buttonY() || y > buttonY() + BUTTON_HEIGHT) {
			return -1;
		}
		for (int i = 0; i < this.shown.length; i++) {
			if (x >= buttonX(i) && x <= buttonX(i) + BUTTON_WIDTH) {
				return this.shown[i];
			}
		}
		return -1;
	}

	private void toDesign(final int x, final int y) {
		this.temp.set(x, y);
		this.uiViewport.unproject(this.temp);
		// Scale world units to the 0.8 x 0.6 design space.
		final ExtendViewport viewport = (ExtendViewport) this.uiViewport;
		this.temp.x = this.temp.x / viewport.getMinWorldWidth() * 0.8f;
		this.temp.y = this.temp.y / viewport.getMinWorldHeight() * 0.6f;
	}

	private void drawElement(final SpriteBatch batch, final BitmapFont font,
							 final TouchHudLayout.Element element, final boolean selected) {
		final float[] rect = this.editor.rect(element);
		final float left = GameUI.convertX(this.uiViewport, rect[0]);
		final float bottom= GameUI.convertY(this.uiViewport, rect[1]);
		final float right = GameUI.convertX(this.uiViewport, rect[2]);
		final float top = GameUI.convertY(this.uiViewport, rect[3]);
		final Color color = selected ? GOLD : Color.WHITE;
		// Every element but the stick gets a translucent fill, stronger when selected.
		if (element != TouchHudLayout.Element.STICK) {
			fill(batch, left, bottom, right, top, color.r, color.g, color.b,
				selected ? 0.22f : 0.12f);
		}
		if (this.frame != null) {
			this.frame.setBounds(left, bottom, right, top);
			batch.setColor(1.00f, 1.00f, 1.00f, selected ? 1.00f : 0.70f);
			this.frame.render(batch, font, this.glyphLayout);
			batch.setColor(1.00f, 1.00f, 1.00f, 1.00f);
		}
		else {
			outline(batch, left, bottom, right, top, color);
		}
		switch (element) {
			case STICK:
				drawCentered(batch, font,
					this.rootFrame.smashString("SMASH_HUD_STICK", "Stick"), color, left,
					bottom, right, top);
				break;
			case HEROES: {
				// Square hero slots stacked down from the top, spaced in proportion
				// to the element's height.
				final float slotHeight = top / 0.374f * 0.056f;
				final int slots = 7;
				for (int i = 0; i < slots; i++) {
					outline(batch, left, bottom + top - i * slotHeight - right,
						right, right, color);
				}
				break;
			}
			case GROUPS: {
				// A column of group buttons along the right edge, with the gap
				// scaled to the element's current height.
				final float gap = rect[3] / this.editor.usual(element)[3]
					* 0.004f;
				final float pixel = TouchHudGeometry.groupRowSize(rect[2], rect[3], gap,
					11);
				for (int i = 0; i < 11; i++) {
					final float row = bottom + top
						- GameUI.convertY(this.uiViewport, i * (pixel + gap));
					outline(batch, left + right - GameUI.convertX(this.uiViewport, pixel),
						row - GameUI.convertY(this.uiViewport, pixel),
						GameUI.convertX(this.uiViewport, pixel),
						GameUI.convertY(this.uiViewport, pixel), color);
				}
				break;
			}
			case SHIFT:
				drawCentered(batch, font, "Shift", color, left, bottom, right, top);
				break;
			default:
				drawCentered(batch, font,
					this.rootFrame.smashString("SMASH_HUD_IDLE", "Idle"), color, left,
					bottom, right, top);
				break;
		}
		// The grip is centred on the handle point and is square in world units, since both sides
		// use the x conversion of 0.034.
		this.editor.handle(element, this.handle);
		final float gripSize = GameUI.convertX(this.uiViewport, 0.034f);
		final float gripLeft = GameUI.convertX(this.uiViewport, this.handle[0]) - gripSize / 2f;
		final float gripBottom = GameUI.convertY(this.uiViewport, this.handle[1]) - gripSize / 2f;
		if (this.grab != null) {
			final int texWidth = this.grab.getWidth();
			final int texHeight = this.grab.getHeight();
			// The source region scales with the sheet: on a 512 x 256 sheet it starts at (192,
			// 192) and is 64 x 64 pixels.
			batch.draw(this.grab, gripLeft, gripBottom, gripSize, gripSize,
				Math.round(GRAB_LEFT * texWidth), Math.round(GRAB_TOP * texHeight),
				Math.round(GRAB_WIDTH * texWidth), Math.round(GRAB_HEIGHT * texHeight),
				false, false);
		}
		else {
			fill(batch, gripLeft, gripBottom, gripSize, gripSize, color.r, color.g,
				color.b, 0.90f);
			outline(batch, gripLeft, gripBottom, gripSize, gripSize, Color.BLACK);
		}
	}

	/**
	 * Despite their names, the third and fourth arguments are a width and height, as batch.draw
	 * takes them.
	 */
	private void fill(final SpriteBatch batch, final float left, final float bottom,
					  final float right, final float top, final float r, final float g,
					  final float b, final float a) {
		batch.setColor(r, g, b, a);
		batch.draw(this.white, left, bottom, right, top);
		batch.setColor(1.00f, 1.00f, 1.00f, 1.00f);
	}

	private void outline(final SpriteBatch batch, final float left, final float bottom,
						 final float right, final float top, final Color color) {
		// Border thickness is 0.002 design units in world terms, but never thinner than 1.5 world
		// units, and all four strips are drawn inside the rectangle.
		final float t = Math.max(1.5f, GameUI.convertY(this.uiViewport, 0.002f));
		batch.setColor(color.r, color.g, color.b, 1.00f);
		batch.draw(this.white, left, bottom, right, t);
		batch.draw(this.white, left, bottom + top - t, right, t);
		batch.draw(this.white, left, bottom, t, top);
		batch.draw(this.white, left + right - t, bottom, t, top);
		batch.setColor(1.00f, 1.00f, 1.00f, 1.00f);
	}

	private void drawCentered(final SpriteBatch batch, final BitmapFont font,
							  final String text, final Color color, final float left,
							  final float bottom, final float right, final float top) {
		font.setColor(color);
		this.glyphLayout.setText(font, text);
		// The text is centred horizontally in the box, and the y position adds half the glyph
		// height because font.draw places text from its top.
		font.draw(batch, text, left + (right - this.glyphLayout.width) / 2f,
			bottom + (top + this.glyphLayout.height) / 2f);
	}

	interface Host {
		/** The layout changed; push it to the interface. */
		void layoutChanged();

		/** The layout editor is no longer on screen. */
		void closed();

		/** @return whether only the stick may be edited. */
		default boolean stickOnly() {
			return false;
		}

		/** Fills {@code out} with the stick's usual rectangle for the given screen bounds. */
		default void stickUsual(final float[] screen, final float[] out) {
		}
	}
}
