package com.normerel.zalsalix.parsers.fdf.frames;

import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * A popup menu (FDF type POPUPMENU): a button whose title shows the chosen item and whose click
 * opens or closes its menu; choosing an item shows it in the title, closes the menu and tells the
 * listener.
 */
public class PopupMenuFrame extends GlueButtonFrame {
	private UIFrame popupTitleFrame;
	private UIFrame popupArrowFrame;
	private UIFrame popupMenuFrame;
	private MenuFrame.MenuClickListener menuClickListener;
	private int selectedIndex = -1;

	public PopupMenuFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public UIFrame getPopupTitleFrame() {
		return this.popupTitleFrame;
	}

	/**
	 * Takes the title; a click on a title button opens or closes the menu as a click on the popup
	 * does.
	 */
	public void setPopupTitleFrame(final UIFrame popupTitleFrame) {
		this.popupTitleFrame = popupTitleFrame;
		if (popupTitleFrame instanceof GlueButtonFrame) {
			((GlueButtonFrame) popupTitleFrame).setOnClick(() -> onClick(0));
		}
	}

	public UIFrame getPopupArrowFrame() {
		return this.popupArrowFrame;
	}

	public void setPopupArrowFrame(final UIFrame popupArrowFrame) {
		this.popupArrowFrame = popupArrowFrame;
	}

	public UIFrame getPopupMenuFrame() {
		return this.popupMenuFrame;
	}

	/**
	 * Takes the menu that the button opens; it starts closed.
	 */
	public void setPopupMenuFrame(final UIFrame popupMenuFrame) {
		this.popupMenuFrame = popupMenuFrame;
		if (popupMenuFrame == null) {
			return;
		}
		popupMenuFrame.setVisible(false);
		if (popupMenuFrame instanceof MenuFrame) {
			((MenuFrame) popupMenuFrame).setMenuClickListener((button, menuItemIndex) -> {
				this.selectedIndex = menuItemIndex;
				// The title shows the choice, through the UI at the root of the frames.
				UIFrame root = this;
				while (root.getParent() != null) {
					root = root.getParent();
				}
				if (root instanceof GameUI) {
					setSelectedIndex((GameUI) root, menuItemIndex);
				}
				popupMenuFrame.setVisible(false);
				if (this.menuClickListener != null) {
					this.menuClickListener.onClick(button, menuItemIndex);
				}
			});
		}
	}

	public void setMenuClickListener(final MenuFrame.MenuClickListener menuClickListener) {
		this.menuClickListener = menuClickListener;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Chooses the item without telling the listener, and shows its text in the title.
	 */
	public void setSelectedIndex(final GameUI gameUI, final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if ((this.popupMenuFrame instanceof MenuFrame) && (this.popupTitleFrame instanceof GlueTextButtonFrame)
				&& (((GlueTextButtonFrame) this.popupTitleFrame).getButtonText() instanceof StringFrame)
				&& (selectedIndex >= 0) && (selectedIndex < ((MenuFrame) this.popupMenuFrame).getMenuItems().size())) {
			gameUI.setText((StringFrame) ((GlueTextButtonFrame) this.popupTitleFrame).getButtonText(),
					((MenuFrame) this.popupMenuFrame).getMenuItem(selectedIndex).getText());
		}
	}

	@Override
	public void onClick(final int button) {
		if (isEnabled() && (this.popupMenuFrame != null)) {
			this.popupMenuFrame.setVisible(!this.popupMenuFrame.isVisible());
		}
		super.onClick(button);
	}
}
