/*
 * Drives the single-player profile screen on MenuUI's root frame. create() looks up the panel's
 * frames, builds a list box filled from PlayerProfileManager, and wires the edit box and the add,
 * delete and select buttons to the private handlers. Those handlers change the manager first and
 * then mirror the change in the list, relying on list row i matching profile i in the manager.
 * open() plays the birth animation and moves MenuUI into the profile state, and updateMenuState
 * then shows the panel. createNameText must run before any profile switch, because
 * setCurrentProfile writes into the label it looks up.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * The single-player profile screen: create, select and delete player profiles.
 */
final class MenuProfiles {

	private final MenuUI menu;
	private final PlayerProfileManager profileManager;

	private UIFrame profilePanel;
	private EditBoxFrame newProfileEditBox;
	private GlueTextButtonFrame addProfileButton;
	private GlueTextButtonFrame deleteProfileButton;
	private GlueTextButtonFrame selectProfileButton;
	private StringFrame profileNameText;

	public MenuProfiles(final MenuUI menu, final PlayerProfileManager profileManager) {
		this.menu = menu;
		this.profileManager = profileManager;
	}

	/**
	 * Disables Add while the typed name already exists. An empty name still leaves the button
	 * enabled, but addProfile ignores it.
	 */
	private void updateAddButtonState() {
		addProfileButton.setEnabled(!this.profileManager.hasProfile(this.newProfileEditBox.getText()));
	}

	/**
	 * Adds the profile to the manager, appends a list row, then disables Add because the typed
	 * name now exists. The edit box text is left unchanged.
	 */
	private void addProfile(final ListBoxFrame profileList) {
		final String name = this.newProfileEditBox.getText();
		if (!name.isEmpty() && !this.profileManager.hasProfile(name)) {
			this.profileManager.addProfile(name);
			profileList.addItem(name, menu.rootFrame, menu.uiViewport);
			this.addProfileButton.setEnabled(false);
		}
	}

	/**
	 * Deletes the selected profile. If it was the current profile, the first remaining profile
	 * becomes current. For example, with profiles A, B and C and B current, deleting index 1 makes
	 * A current and updates the name label.
	 */
	private void deleteProfile(final ListBoxFrame profileList) {
		final int selectedIndex = profileList.getSelectedIndex();
		// the last remaining profile cannot be deleted
		if ((selectedIndex >= 0) && (selectedIndex < this.profileManager.getProfiles().size())
				&& (this.profileManager.getProfiles().size() > 1)) {
			final PlayerProfile selectedProfile = this.profileManager.getProfiles().get(selectedIndex);
			final boolean deletedCurrent = selectedProfile.getName()
					.equals(this.profileManager.getCurrentProfile());
			this.profileManager.removeProfile(selectedProfile);
			profileList.removeItem(selectedIndex, menu.rootFrame, menu.uiViewport);
			if (deletedCurrent) {
				setCurrentProfile(this.profileManager.getProfiles().get(0).getName());
			}
		}
	}

	/**
	 * Makes the selected profile current and leaves the screen. It plays the realm selection death
	 * animation, hides the panel and switches MenuUI to the single-player state with its buttons
	 * disabled. Nothing happens when no row is selected, that is, when the index is below zero.
	 */
	private void selectProfile(final ListBoxFrame profileList) {
		final int selectedIndex = profileList.getSelectedIndex();
		if ((selectedIndex >= 0) && (selectedIndex < this.profileManager.getProfiles().size())) {
			setCurrentProfile(this.profileManager.getProfiles().get(selectedIndex).getName());
			this.menu.glueSpriteLayerTopLeft.setSequence("RealmSelection Death");
			this.profilePanel.setVisible(false);
			this.menu.menuState = MenuUI.MenuState.SINGLE_PLAYER;
			this.menu.setSinglePlayerButtonsEnabled(false);
		}
	}

	/**
	 * Select and Delete are usable only while the list reports a selected name; the index is not
	 * consulted.
	 */
	private void updateProfileButtons(final int selectedIndex, final String selectedName) {
		final boolean enabled = selectedName != null;
		this.selectProfileButton.setEnabled(enabled);
		this.deleteProfileButton.setEnabled(enabled);
	}

	/**
	 * Keeps the manager and the on-screen name label in step. profileNameText must already have
	 * been set by createNameText.
	 */
	private void setCurrentProfile(final String profileName) {
		this.profileManager.setCurrentProfile(profileName);
		this.menu.rootFrame.setText(this.profileNameText, profileName);
	}

	/**
	 * Must run before the other methods, since it assigns every frame field. The casts assume the
	 * loaded layout defines these names with these frame types. Select and Delete start disabled
	 * until the list reports a selection.
	 */
	public void create() {
		this.profilePanel = this.menu.rootFrame.getFrameByName("ProfilePanel", 0);
		this.profilePanel.setVisible(false);
		this.newProfileEditBox = (EditBoxFrame) this.menu.rootFrame.getFrameByName("NewProfileEditBox", 0);
		this.newProfileEditBox.setOnChange(() -> updateAddButtonState());
		final StringFrame profileListTemplate = (StringFrame) this.menu.rootFrame
				.getFrameByName("ProfileListText", 0);
		final SimpleFrame profileListContainer = (SimpleFrame) this.menu.rootFrame
				.getFrameByName("ProfileListContainer", 0);
		final ListBoxFrame profileList = (ListBoxFrame) this.menu.rootFrame.createFrameByType("LISTBOX",
				"ListBoxWar3", profileListContainer, "WITHCHILDREN", 0);
		profileList.setSetAllPoints(true);
		profileList.setFrameFont(profileListTemplate.getFrameFont());
		for (final PlayerProfile profile : this.profileManager.getProfiles()) {
			profileList.addItem(profile.getName(), menu.rootFrame, menu.uiViewport);
		}
		profileListContainer.add(profileList);
		this.addProfileButton = (GlueTextButtonFrame) this.menu.rootFrame.getFrameByName("AddProfileButton", 0);
		this.deleteProfileButton = (GlueTextButtonFrame) this.menu.rootFrame.getFrameByName("DeleteProfileButton",
				0);
		this.selectProfileButton = (GlueTextButtonFrame) this.menu.rootFrame.getFrameByName("SelectProfileButton",
				0);
		this.selectProfileButton.setEnabled(false);
		this.deleteProfileButton.setEnabled(false);
		this.addProfileButton.setOnClick(() -> addProfile(profileList));
		this.deleteProfileButton.setOnClick(() -> deleteProfile(profileList));
		this.selectProfileButton.setOnClick(() -> selectProfile(profileList));
		profileList.setSelectionListener((selectedIndex, selectedName) -> updateProfileButtons(selectedIndex,
				selectedName));
	}

	public void createNameText() {
		this.profileNameText = (StringFrame) this.menu.rootFrame.getFrameByName("ProfileNameText", 0);
		this.menu.rootFrame.setText(this.profileNameText, this.profileManager.getCurrentProfile());
	}

	public void hidePanel() {
		this.profilePanel.setVisible(false);
	}

	public void open() {
		this.menu.glueSpriteLayerTopLeft.setSequence("RealmSelection Birth");
		this.menu.setSinglePlayerButtonsEnabled(false);
		this.menu.menuState = MenuUI.MenuState.SINGLE_PLAYER_PROFILE;
	}

	/**
	 * Shows the profile panel when entering the profile state; returns false when
	 * the target state does not belong to the profile screen.
	 */
	public boolean updateMenuState(final MenuUI.MenuState targetState) {
		if (targetState != MenuUI.MenuState.SINGLE_PLAYER_PROFILE) {
			return false;
		}
		this.profilePanel.setVisible(true);
		this.menu.setSinglePlayerButtonsEnabled(true);
		this.menu.glueSpriteLayerTopLeft.setSequence("RealmSelection Stand");
		// Focus goes to the new-name box only when it exists and accepts focus, so typing a name
		// works immediately.
		if ((this.newProfileEditBox != null) && this.newProfileEditBox.isFocusable()) {
			this.menu.setFocusFrame(this.newProfileEditBox);
		}
		return true;
	}

	/**
	 * Switches to the named profile, creating it in the manager first when it is missing. Null or
	 * empty names are ignored.
	 */
	public void useProfile(final String name) {
		if ((name != null) && !name.isEmpty()) {
			if (!this.profileManager.hasProfile(name)) {
				this.profileManager.addProfile(name);
			}
			setCurrentProfile(name);
		}
	}
}
