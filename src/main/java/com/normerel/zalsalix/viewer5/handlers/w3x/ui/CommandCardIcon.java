/*
 * Draws one command card or inventory button and turns clicks into orders for a
 * CommandCardCommandListener. After construction, set() must hand over the frames the button
 * draws. clear() and setCommandButtonData() then switch the button between empty and filled. The
 * filled flag gates drawing, hit testing and usability, so an empty button takes no clicks and
 * shows nothing. A click is routed by priority in onClick: a right click gives the right-click
 * order, even on a disabled button. Otherwise a usable menu button opens its submenu, and any
 * other usable button gives its order, queued while shift is held.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableActionFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.CommandCardCommandListener;

/**
 * A button of the command card (or of the inventory): the icon of an order of an ability, with its
 * active and autocast marks, its cooldown and a number. A click goes to its listener as the
 * button's ability and order; a menu button opens its submenu instead, and a right click on a
 * button with a right-click order (an autocast switch, an inventory slot's move) gives that order,
 * also where the button is not usable.
 */
public class CommandCardIcon extends AbstractUIFrame implements ClickableActionFrame {
	/** The hotkey of a button taken by the Escape key, as the data writes it. */
	public static final char ESCAPE_HOTKEY = 27;
	/**
	 * Only compared with orderId in isCancelOrderButton, so the Escape key can find the card's
	 * cancel button.
	 */
	private static final int ORDER_CANCEL = 851976;

	private final CommandCardCommandListener listener;
	private TextureFrame iconFrame;
	private UIFrame activeHighlightFrame;
	private SpriteFrame cooldownFrame;
	private UIFrame autocastFrame;
	private UIFrame numberOverlayFrame;
	private StringFrame numberText;

	/**
	 * False until setCommandButtonData runs, and false again after clear(). An unfilled button
	 * draws nothing, hit-tests as nothing and is never usable.
	 */
	private boolean filled;
	private int abilityHandleId;
	private int orderId;
	/**
	 * Non-zero means a right click gives this order, and onClick does not check the disabled flag
	 * for it.
	 */
	private int autoCastOrderId;
	private boolean menuButton;
	private boolean disabled;
	private String toolTip;
	private String uberTip;
	private char hotkey;
	private int goldCost;
	private int lumberCost;
	private int foodCost;
	private int manaCost;

	public CommandCardIcon(final String name, final UIFrame parent, final CommandCardCommandListener listener) {
		super(name, parent);
		this.listener = listener;
	}

	/**
	 * The frames the button draws; any but the icon may be null.
	 */
	public void set(final TextureFrame iconFrame, final UIFrame activeHighlightFrame, final SpriteFrame cooldownFrame,
			final UIFrame autocastFrame, final UIFrame numberOverlayFrame, final StringFrame numberText) {
		this.iconFrame = iconFrame;
		this.activeHighlightFrame = activeHighlightFrame;
		this.cooldownFrame = cooldownFrame;
		this.autocastFrame = autocastFrame;
		this.numberOverlayFrame = numberOverlayFrame;
		this.numberText = numberText;
	}

	/**
	 * Empties the button: it shows nothing and takes no clicks.
	 */
	public void clear() {
		this.filled = false;
		this.abilityHandleId = 0;
		this.orderId = 0;
		this.autoCastOrderId = 0;
		this.menuButton = false;
		this.disabled = false;
		this.toolTip = null;
		this.uberTip = null;
		this.hotkey = MeleeUIInput.NO_LETTER;
		this.goldCost = 0;
		this.lumberCost = 0;
		this.foodCost = 0;
		this.manaCost = 0;
		// The icon frame is dereferenced with no null check here and in setCommandButtonData, so
		// set() must run before either of them.
		this.iconFrame.setTexture((Texture) null);
		// The optional frames are hidden one by one, skipping any that set() received as null.
		for (final UIFrame frame : new UIFrame[] { this.activeHighlightFrame, this.cooldownFrame, this.autocastFrame,
				this.numberOverlayFrame, this.numberText }) {
			if (frame != null) {
				frame.setVisible(false);
			}
		}
	}

	/**
	 * Fills the button.
	 *
	 * @param texture           the icon, its disabled form for a disabled button
	 * @param abilityHandleId   the ability clicked (0 for an order of no ability)
	 * @param orderId           the order given on a click, or the submenu opened by a menu button
	 * @param autoCastOrderId   the order a right click gives (0 for none), also on a disabled button
	 * @param active            whether the button's order is the one the unit carries out
	 * @param autoCastActive    whether the autocast is on
	 * @param menuButton        whether the button opens a submenu
	 * @param cooldownRemaining the seconds of cooldown left, of cooldownMax
	 * @param number            the number shown over the button, or -1 for none
	 */
	public void setCommandButtonData(final Texture texture, final int abilityHandleId, final int orderId,
			final int autoCastOrderId, final boolean active, final boolean autoCastActive, final boolean menuButton,
			final String toolTip, final String uberTip, final char hotkey, final int goldCost, final int lumberCost,
			final int foodCost, final int manaCost, final boolean disabled, final float cooldownRemaining,
			final float cooldownMax, final int number) {
		this.filled = true;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.autoCastOrderId = autoCastOrderId;
		this.menuButton = menuButton;
		this.disabled = disabled;
		this.toolTip = toolTip;
		this.uberTip = uberTip;
		this.hotkey = hotkey;
		this.goldCost = goldCost;
		this.lumberCost = lumberCost;
		this.foodCost = foodCost;
		this.manaCost = manaCost;
		this.iconFrame.setTexture(texture);
		if (this.activeHighlightFrame != null) {
			this.activeHighlightFrame.setVisible(active);
		}
		if (this.autocastFrame != null) {
			this.autocastFrame.setVisible(autoCastActive);
		}
		if (this.cooldownFrame != null) {
			// Both values must be positive, so a zero maximum never reaches the division below and
			// simply hides the cooldown.
			final boolean coolingDown = (cooldownRemaining > 0) && (cooldownMax > 0);
			this.cooldownFrame.setVisible(coolingDown);
			if (coolingDown) {
				// The sprite is stepped by the share of the cooldown already spent. With 3 of 12
				// seconds left, 1 - 3/12 = 0.75.
				this.cooldownFrame.setFrameByRatio(1 - (cooldownRemaining / cooldownMax));
			}
		}
		if (this.numberOverlayFrame != null) {
			this.numberOverlayFrame.setVisible(number >= 0);
		}
		if (this.numberText != null) {
			this.numberText.setVisible(number >= 0);
			// Any negative number hides both the overlay and the text and empties the text. Zero
			// still shows "0".
			this.numberText.setText(number >= 0 ? Integer.toString(number) : "");
		}
	}

	/** The icon shown, null for none. */
	public Texture getTexture() {
		return this.iconFrame.getTexture();
	}

	public char getHotkey() {
		return this.hotkey;
	}

	public int getAbilityHandleId() {
		return this.abilityHandleId;
	}

	/** The order that a right click gives to switch the autocast, 0 for none. */
	public int getAutoCastOrderId() {
		return this.autoCastOrderId;
	}

	public int getOrderId() {
		return this.orderId;
	}

	/** Whether the button is the cancel order of the card, taken by the Escape key. */
	public boolean isCancelOrderButton() {
		// A menu button's orderId names a submenu, so it is excluded even when it equals the
		// cancel order. An empty button never counts.
		return this.filled && !this.menuButton && (this.orderId == ORDER_CANCEL);
	}

	/** Whether a click on the button does something now. */
	public boolean isUsable() {
		return this.filled && this.visible && !this.disabled;
	}

	/**
	 * Whether a key is a button's hotkey: its letter in either case, or the Escape key for a button
	 * whose hotkey is Escape.
	 */
	public static boolean hotkeyMatches(final char hotkey, final char letter, final int keycode) {
		// An Escape hotkey matches by keycode alone, whatever letter was typed.
		if (hotkey == ESCAPE_HOTKEY) {
			return keycode == Keys.ESCAPE;
		}
		// Both sides are compared upper-cased, so hotkey 'a' and letter 'A' match. NO_LETTER on
		// either side never matches, so keys with no letter never fire letterless buttons.
		return (hotkey != MeleeUIInput.NO_LETTER) && (letter != MeleeUIInput.NO_LETTER)
				&& (Character.toUpperCase(hotkey) == Character.toUpperCase(letter));
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// The child frames are laid out first, then the button itself through super.
		for (final UIFrame frame : parts()) {
			if (frame != null) {
				frame.positionBounds(gameUI, viewport);
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		// An empty button draws none of its parts, even parts that were left visible.
		if (!this.filled) {
			return;
		}
		// Parts are drawn in parts() order, so the icon lies under the highlight, the cooldown,
		// the autocast mark and the number.
		for (final UIFrame frame : parts()) {
			if ((frame != null) && frame.isVisible()) {
				frame.render(batch, baseFont, glyphLayout);
			}
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}

	private UIFrame[] parts() {
		return new UIFrame[] { this.iconFrame, this.activeHighlightFrame, this.cooldownFrame, this.autocastFrame,
				this.numberOverlayFrame, this.numberText };
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// Press and release both report this button only when the hit test passes. This is what
		// lets the click reach onClick.
		return getFrameChildUnderMouse(screenX, screenY);
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return getFrameChildUnderMouse(screenX, screenY);
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		// Empty buttons, hidden buttons and buttons hidden by the script return null, so the
		// pointer falls through to whatever lies beneath.
		return this.filled && this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public void onClick(final int button) {
		// Checked first and without isUsable, so the right-click order goes out even on a disabled
		// button. It is never queued.
		if ((button == Buttons.RIGHT) && (this.autoCastOrderId != 0) && this.filled && this.visible) {
			this.listener.onClick(this.abilityHandleId, this.autoCastOrderId, false);
		}
		else if (isUsable() && this.menuButton) {
			this.listener.openMenu(this.orderId);
		}
		else if (isUsable()) {
			// The shift state is passed on as the queue flag of the order.
			this.listener.onClick(this.abilityHandleId, this.orderId, MeleeUIInput.isShiftDown());
		}
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseDragged(final GameUI rootFrame, final Viewport viewport, final float x, final float y) {
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}

	@Override
	public String getToolTip() {
		return this.toolTip;
	}

	@Override
	public String getInfoTip() {
		// Command buttons have no info tip. Only the tool tip, the uber tip and the costs feed the
		// tooltip.
		return null;
	}

	@Override
	public String getUberTip() {
		return this.uberTip;
	}

	@Override
	public int getToolTipGoldCost() {
		return this.goldCost;
	}

	@Override
	public int getToolTipLumberCost() {
		return this.lumberCost;
	}

	@Override
	public int getToolTipFoodCost() {
		return this.foodCost;
	}

	@Override
	public int getToolTipManaCost() {
		return this.manaCost;
	}
}
