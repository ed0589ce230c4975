/*
 * Builds and runs a modal options dialog from frame definitions. The first show() inflates
 * "EscMenuOptionsPanel" into the holder, wires its buttons and inserts extra rows by inflating
 * templates below existing frames. Choosing Gameplay, Video or Sound hides the category list,
 * shows that panel and runs its read method, which copies GameOptions into the widgets; the
 * matching write method is kept as activeWrite. Accept runs that write, then saves and applies the
 * options and returns to the list, while Cancel returns without writing. Popup choices are held as
 * menu indices until a write method turns them into option values, and keyDown and pressed let the
 * owner route Escape, Enter and clicks while the dialog is open.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.launcher.CustomFolderChooser;
import com.normerel.zalsalix.launcher.LauncherOptions;
import com.normerel.zalsalix.launcher.RenderScaleStore;
import com.normerel.zalsalix.launcher.TouchHudLayoutStore;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameClass;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.datamodel.SetPointDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FloatFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The in-game options dialog: gameplay, video and sound panels backed by
 * GameOptions, written back on Accept.
 */
final class GameOptionsDialog {
    /**
     * Sizes in UI units, turned into viewport units by GameUI.convertX and convertY; PANEL_HEIGHT
     * is the base height that fit() grows for the touch rows.
     */
    private static final float PANEL_WIDTH = 0.288f;
    private static final float PANEL_HEIGHT = 0.384f;
    /** Extra panel height for the touch control rows. */
    private static final float TOUCH_ROWS_HEIGHT = 0.07f;

    /** Extra panel height for the multiboard row. */
    private static final float ARENA_ROW_HEIGHT = 0.032f;

    /**
     * Callbacks from the dialog to its owner. The default methods return false, so a host that
     * does not override them gets neither the custom folder row nor the touch rows.
     */
    interface Host {
        /** Called after options were written or a touch setting changed. */
        void applied();

        /** Called when the dialog is closed. */
        void closed();

        /**
         * True is needed but not enough: addTouchLayoutRow also requires active touch input, a
         * NewHeroBarsCheckBox whose parent is an AbstractUIFrame, and the EscMenuButtonTemplate.
         */
        default boolean offersTouchLayoutEditor() {
            return false;
        }

        /** The user chose the layout editor; the dialog is already closed. */
        default void touchLayoutEditorRequested() {
        }

        /**
         * True is needed but not enough: addCustomFolderRow also requires a registered
         * CustomFolderChooser, the NewHeroBarsCheckBox anchor and both the button and label
         * templates.
         */
        default boolean offersCustomFolder() {
            return false;
        }

        /** Called with the folder the user picked. */
        default void customFolderChosen(File folder) {
        }
    }

    /**
     * Every frame(name) lookup, template inflation, text change and localized string goes through
     * this root.
     */
    private final GameUI rootFrame;
    private final Viewport uiViewport;
    /**
     * Parent of the inflated panel and, once create() has run, of every registered popup's menu
     * frame.
     */
    private final SimpleFrame holder;
    /**
     * Made visible by show() and refitted together with the holder in fit().
     */
    private final UIFrame backdrop;
    private final Host host;
    /**
     * When true, the mouse scroll slider and its disable box are enabled even without touch input.
     */
    private final boolean catchCursor;
    /**
     * When false, the music box and volume slider are disabled but still read and written.
     */
    private final boolean enableMusic;

    /**
     * Filled by setUpPopup only with popups the skin has. closePopups, pressed and the reparenting
     * loop in create() all walk this list.
     */
    private final List<PopupMenuFrame> popups = new ArrayList<PopupMenuFrame>();
    /**
     * True from show() until close(); pressed() ignores clicks while it is false.
     */
    private boolean showing;
    /**
     * Null until the first show(); show() calls create() only while it is null, so the frames are
     * built once.
     */
    private UIFrame panel;
    private UIFrame optionsPanel;
    private UIFrame gameplayPanel;
    private UIFrame bottomPanel;
    /**
     * Either optionsPanel (the category list) or one of the three category panels. keyDown uses it
     * to choose between closing and going back, and fit() adds touch row height only for the
     * gameplay panel.
     */
    private UIFrame activePanel;

    /**
     * The write method of the shown category panel, set by showPanel and cleared to null by
     * showOptionsPanel; accept() runs it.
     */
    private Runnable activeWrite;

    private ScrollBarFrame mouseScroll;
    private ScrollBarFrame keyScroll;
    private CheckBoxFrame mouseScrollDisable;
    private CheckBoxFrame tooltips;
    private CheckBoxFrame healthBars;
    private CheckBoxFrame formationToggle;
    private CheckBoxFrame cinematicPortraits;
    private CheckBoxFrame newHeroBars;
    /** The button that opens the touch layout editor; null when absent. */
    private GlueTextButtonFrame editorButton;
    /**
     * Set only after the touch scheme button was created; fit() adds TOUCH_ROWS_HEIGHT only when
     * this is true.
     */
    private boolean touchRows;
    private GlueTextButtonFrame schemeButton;

    private CheckBoxFrame sound;
    private ScrollBarFrame soundVolume;
    private CheckBoxFrame music;
    private ScrollBarFrame musicVolume;
    private CheckBoxFrame ambient;
    private CheckBoxFrame movement;
    private CheckBoxFrame unit;
    private CheckBoxFrame subtitles;

    private ScrollBarFrame gamma;
    private CheckBoxFrame vSync;
    /**
     * These popups reuse menus from other rows. Each is null when the skin lacks the menu, and the
     * read and write methods then skip it.
     */
    private PopupMenuFrame perfIndicatorMenu;
    private PopupMenuFrame renderScaleMenu;
    private PopupMenuFrame frameCapMenu;
    /**
     * Menu indices, not option values: set by popup clicks or the read methods. writeVideo
     * translates them: unitShadows 0 means off, renderScale indexes RENDER_SCALES, frameCap
     * indexes FRAME_CAPS, and perfIndicator and particles are stored as they are.
     */
    private int particles;
    private int unitShadows;
    private int perfIndicator;
    private int renderScale;
    private int frameCap;

    /**
     * Only stores its arguments; no frame is looked up or created until show().
     */
    public GameOptionsDialog(final GameUI rootFrame, final Viewport uiViewport, final SimpleFrame holder,
            final UIFrame backdrop, final Host host, final boolean catchCursor, final boolean enableMusic) {
        this.rootFrame = rootFrame;
        this.uiViewport = uiViewport;
        this.holder = holder;
        this.backdrop = backdrop;
        this.host = host;
        this.catchCursor = catchCursor;
        this.enableMusic = enableMusic;
    }

    /** The frame the dialog's panel and popups are parented to. */
    public SimpleFrame getHolder() {
        return this.holder;
    }

    public boolean isShowing() {
        return this.showing;
    }

    /**
     * Looks the frame up under index 0. Most helpers below accept a null result, so rows a skin
     * lacks are skipped.
     */
    private UIFrame frame(final String name) {
        return this.rootFrame.getFrameByName(name, 0);
    }

    /**
     * The named frame is cast without a null check, so it must exist and be a GlueTextButtonFrame.
     */
    private void button(final String name, final Runnable onClick) {
        ((GlueTextButtonFrame) frame(name)).setOnClick(onClick);
    }

    /**
     * Names that do not resolve are skipped, so one call can hide rows some skins leave out.
     */
    private void hide(final String... names) {
        for (final String name : names) {
            final UIFrame uiFrame = frame(name);
            if (uiFrame != null) {
                uiFrame.setVisible(false);
            }
        }
    }

    /**
     * The enable and check helpers do nothing for a null widget, which is how rows absent from the
     * skin are tolerated.
     */
    private static void enable(final ScrollBarFrame slider, final boolean value) {
        if (slider != null) {
            slider.setEnabled(value);
        }
    }

    private static void enable(final CheckBoxFrame checkBox, final boolean value) {
        if (checkBox != null) {
            checkBox.setEnabled(value);
        }
    }

    private static void check(final CheckBoxFrame checkBox, final boolean value) {
        if (checkBox != null) {
            checkBox.setChecked(value);
        }
    }

    /**
     * value and checked return the fallback for a missing widget; the write methods pass the
     * current option as fallback, so a missing row leaves that option as it was.
     */
    private static int value(final ScrollBarFrame slider, final int fallback) {
        return slider != null ? slider.getValue() : fallback;
    }

    private static boolean checked(final CheckBoxFrame checkbox, final boolean fallback) {
        return checkbox != null ? checkbox.isChecked() : fallback;
    }

    /**
     * Walks up the parent chain from maybeChild and returns true when maybeParent is the frame
     * itself or one of its ancestors; a null start or reaching the root gives false.
     */
    private static boolean isSelfOrDescendant(UIFrame maybeChild, UIFrame maybeParent) {
        while (maybeChild != null) {
            if (maybeChild == maybeParent) {
                return true;
            }
            maybeChild = maybeChild.getParent();
        }
        return false;
    }

    /**
     * Relabels an existing popup line and fills its menu with new items.
     *
     * @return the popup; null when the skin lacks it
     */
    private PopupMenuFrame reuseLine(final String menu, final String label, final String caption,
            final List<String> rungs, final IndexListener index) {
        // The popup's menu must be a MenuFrame, because its items are replaced through
        // MenuFrame.setItems.
        final PopupMenuFrame popupMenu = (PopupMenuFrame) frame(menu);
        if (popupMenu == null || !(popupMenu.getPopupMenuFrame() instanceof MenuFrame)) {
            return null;
        }
        // The caption is set only when the label is a StringFrame; the menu gets its new items
        // either way.
        final UIFrame line = frame(label);
        if (line instanceof StringFrame) {
            this.rootFrame.setText((StringFrame) line, caption);
        }
        final List<MenuItem> items = new ArrayList<MenuItem>();
        for (final String rung : rungs) {
            // Item order fixes the index handed to the listener, so the rungs must line up with
            // the array that index is later used on.
            items.add(new MenuItem(rung, -2));
        }
        ((MenuFrame) popupMenu.getPopupMenuFrame()).setItems(this.uiViewport, items);
        // Looks the popup up again by name and adds it to popups, so it can also be closed by
        // Escape and outside clicks.
        setUpPopup(menu, index);
        return popupMenu;
    }

    /**
     * Binds a popup menu to an index callback and registers it so it can be
     * closed by keys and outside clicks.
     */
    private void setUpPopup(final String menu, final IndexListener onIndex) {
        final PopupMenuFrame popupMenu = (PopupMenuFrame) frame(menu);
        if (popupMenu == null) {
            return;
        }
        this.popups.add(popupMenu);
        // The callback stores the index first and the title is then set to the chosen item's text;
        // nothing reaches GameOptions until accept().
        popupMenu.setMenuClickListener((clicked, index) -> {
            onIndex.selected(index);
            showPopupValue(popupMenu, index);
        });
    }

    /**
     * Expects the popup title to be a GlueTextButtonFrame whose button text is a StringFrame.
     */
    private void setPopupTitle(final PopupMenuFrame popupMenu, final String text) {
        this.rootFrame.setText((StringFrame) ((GlueTextButtonFrame) popupMenu.getPopupTitleFrame())
                .getButtonText(), text);
    }

    /**
     * Shows the text of the item at index as the popup title. It is used both after a click and by
     * readVideo, so the index must lie within the menu's items.
     */
    private void showPopupValue(final PopupMenuFrame popupMenu, final int index) {
        if (popupMenu == null) {
            return;
        }
        setPopupTitle(popupMenu, ((MenuFrame) popupMenu.getPopupMenuFrame()).getMenuItem(index).getText());
    }

    /**
     * A disabled popup is greyed out with a fixed caption instead of a value, and it is never
     * added to popups.
     */
    private void disablePopup(final String menu, final String caption) {
        final PopupMenuFrame popupMenu = (PopupMenuFrame) frame(menu);
        if (popupMenu == null) {
            return;
        }
        popupMenu.setEnabled(false);
        ((GlueTextButtonFrame) popupMenu.getPopupTitleFrame()).setEnabled(false);
        setPopupTitle(popupMenu, caption);
    }

    private void setSlider(final ScrollBarFrame slider, final int value) {
        if (slider != null) {
            slider.setValue(this.rootFrame, this.uiViewport, value);
        }
    }

    /**
     * Greys out and unchecks a row the dialog does not support; a missing check box is skipped by
     * the helpers.
     */
    private void disableCheckBox(final String name) {
        final CheckBoxFrame checkBox = (CheckBoxFrame) frame(name);
        enable(checkBox, false);
        check(checkBox, false);
    }

    /**
     * Receives the index of the menu item the user clicked.
     */
    interface IndexListener {
        void selected(int index);
    }

    /** Sizes the options panel for the rows it shows and refits the dialog. */
    private void fit() {
        // Extra height in UI units. For example, on the gameplay panel with touch rows and the
        // HERO_ARENA layout it is 0.07 + 0.032, so the panel becomes 0.384 + 0.102 = 0.486 before
        // conversion; on every other panel it stays 0.384.
        float extraRows = 0;

        if (this.activePanel == this.gameplayPanel) {
            if (this.touchRows) {
                extraRows = TOUCH_ROWS_HEIGHT;
            }

            // The multiboard height is added only on top of the touch rows, since that button
            // exists only when they were created.
            if (extraRows > 0 && this.multiboardButton != null) {
                // the multiboard row only shows for layouts that offer it
                if (offersMultiboardChoice(TouchInputRouter.installedRouter()
                        .touchLayout())) {
                    extraRows += ARENA_ROW_HEIGHT;
                }
            }
        }

        this.optionsPanel.setHeight(GameUI.convertY(this.uiViewport, PANEL_HEIGHT + extraRows));
        // Refits the holder and backdrop around the resized panel.
        SavedGameDialog.fit(this.holder, this.backdrop, this.optionsPanel, this.rootFrame, this.uiViewport);
    }

    private void create() {
        // Inflates the whole menu panel under the holder; the name lookups below then find its
        // children.
        this.panel = this.rootFrame.createFrame("EscMenuOptionsPanel", this.holder, 0, 0);
        this.holder.add(this.panel);

        // The category list gets a fixed size here, and fit() later changes only its height.
        this.optionsPanel = frame("OptionsPanel");
        this.optionsPanel.setWidth(GameUI.convertX(this.uiViewport, PANEL_WIDTH));
        this.optionsPanel.setHeight(GameUI.convertY(this.uiViewport, PANEL_HEIGHT));
        this.bottomPanel = frame("BottomButtonPanel");
        this.gameplayPanel = frame("GameplayPanel");
        final UIFrame videoPanel = frame("VideoPanel");
        final UIFrame soundPanel = frame("SoundPanel");
        // Every panel starts hidden, so only the category list shows until a category button is
        // clicked.
        frame("NetworkPanel").setVisible(false);
        this.gameplayPanel.setVisible(false);
        videoPanel.setVisible(false);
        soundPanel.setVisible(false);
        this.bottomPanel.setVisible(false);

        // Each category button passes its panel's read and write pair to showPanel, which keeps
        // the write method for accept().
        button("GameplayButton", () -> showPanel(this.gameplayPanel, this::readGameplay, this::writeGameplay));
        button("VideoButton", () -> showPanel(videoPanel, this::readVideo, this::writeVideo));
        button("SoundButton", () -> showPanel(soundPanel, this::readSound, this::writeSound));
        ((GlueTextButtonFrame) frame("NetworkButton")).setEnabled(false);

        // Previous closes the whole dialog, OK accepts, and Cancel goes back to the list without
        // writing anything.
        button("OptionsPreviousButton", this::close);
        button("OptionsOKButton", this::accept);
        button("OptionsCancelButton", this::showOptionsPanel);

        // These must run before the loop below, because they register the popups that the loop
        // moves into the holder.
        createGameplayControls();
        createVideoControls();
        createSoundControls();

        // move the popup menus into the holder so they draw with the dialog
        for (final PopupMenuFrame popupMenu : this.popups) {
            // Each menu frame is detached from the root and added to the holder; this runs once,
            // after all three create methods.
            this.rootFrame.remove(popupMenu.getPopupMenuFrame());
            this.holder.add(popupMenu.getPopupMenuFrame());
        }
    }

    private void createGameplayControls() {
        // The game speed slider stays disabled and is never read or written.
        enable((ScrollBarFrame) frame("GameSpeedSlider"), false);

        this.mouseScroll = (ScrollBarFrame) frame("MouseScrollSlider");
        this.keyScroll = (ScrollBarFrame) frame("KeyScrollSlider");
        this.mouseScrollDisable = (CheckBoxFrame) frame("MouseScrollDisable");
        this.tooltips = (CheckBoxFrame) frame("TooltipsCheckBox");
        this.healthBars = (CheckBoxFrame) frame("HealthBarsCheckBox");
        // Mouse scrolling rows are enabled only when the cursor is caught or touch input is
        // active.
        enable(this.mouseScroll, this.catchCursor || TouchInputRouter.isActive());
        enable(this.mouseScrollDisable, this.catchCursor || TouchInputRouter.isActive());
        // with touch input, keyboard scrolling needs a hardware keyboard
        enable(this.keyScroll, !TouchInputRouter.isActive()
                || Gdx.input.isPeripheralAvailable(Input.Peripheral.HardwareKeyboard));
        // The subgroup box is greyed out and unchecked.
        disableCheckBox("SubgroupCheckBox");
        this.formationToggle = (CheckBoxFrame) frame("FormationToggleCheckBox");
        hide("CustomKeysLabel", "CustomKeysValue", "DifficultyLabel", "DifficultyValue");

        // The new boxes form a chain: portraits under HealthBarsCheckBox and new hero bars under
        // portraits. Either can be null when a template is missing, and read and write then skip
        // it.
        this.cinematicPortraits = addCheckBox("CinematicPortraitsCheckBox", "HealthBarsCheckBox",
                "OPTIONS_SHOW_CINE_PORTRAITS", this.rootFrame.smashString(
                        "SMASH_SHOW_CINE_PORTRAITS", "Show Portraits in Cinematics"));
        this.newHeroBars = addCheckBox("NewHeroBarsCheckBox", "CinematicPortraitsCheckBox",
                "OPTIONS_NEW_HERO_BARS", this.rootFrame.smashString("SMASH_NEW_HERO_BARS", "New hero bars"));
        // Both rows look up NewHeroBarsCheckBox as their anchor, so they must run after that box
        // was inflated.
        addCustomFolderRow();
        addTouchLayoutRow();
    }

    /**
     * A text button built from the dialog's template, anchored below the given
     * frame in that frame's parent.
     */
    private GlueTextButtonFrame textButton(final String name, final String text, final UIFrame below) {
        // Returns null when the anchor's parent is not an AbstractUIFrame or MenuButtons.make
        // returns null. Otherwise the 0.20 by 0.028 button is placed 0.004 below the anchor and
        // added to that parent.
        if (!(below.getParent() instanceof AbstractUIFrame)) {
            return null;
        }
        final AbstractUIFrame optionsPanel = (AbstractUIFrame) below.getParent();
        final GlueTextButtonFrame button = MenuButtons.make(this.rootFrame, name, text, optionsPanel,
                0.20f, 0.028f);
        if (button == null) {
            return null;
        }
        button.addSetPoint(new SetPoint(FramePoint.TOPLEFT, below, FramePoint.BOTTOMLEFT,
                0, GameUI.convertY(this.uiViewport, -0.004f)));
        optionsPanel.add(button);
        return button;
    }

    /** A uniquely named text button for the touch rows. */
    private GlueTextButtonFrame touchButton(final UIFrame below, final String text, final String trigger) {
        // The counter gives each button its own name: the first call makes SmashOptionsButton0,
        // the next SmashOptionsButton1. A null text becomes an empty label.
        return textButton("SmashOptionsButton" + this.optionButtons++, text == null ? "" : text, below);
    }

    private void addTouchLayoutRow() {
        final UIFrame anchor = frame("NewHeroBarsCheckBox");
        // All touch rows are skipped unless the host offers the editor, touch input is active, and
        // the anchor and button template exist.
        if (!host.offersTouchLayoutEditor() || !TouchInputRouter.isActive()
                || anchor == null || !(anchor.getParent() instanceof AbstractUIFrame)
                || this.rootFrame.getTemplates().getFrame("EscMenuButtonTemplate") == null) {
            return;
        }
        // The input scheme button first; the editor and multiboard rows follow
        // below it.
        final GlueTextButtonFrame scheme = touchButton(anchor, null, "");
        if (scheme == null) {
            return;
        }
        // touchRows is set only once the scheme button exists, so fit() never reserves height for
        // rows that failed.
        this.touchRows = true;
        this.schemeButton = scheme;
        // When this first runs, neither the editor button nor the multiboard button exists yet and
        // the active panel is not gameplay, so it only sets the scheme label.
        showTouchScheme(scheme);
        scheme.setOnClick(() -> cycleTouchLayout(scheme));
        // The editor button sits under the scheme button. Its click closes the dialog before
        // telling the host, as Host.touchLayoutEditorRequested expects.
        final GlueTextButtonFrame stick = touchButton(scheme, this.rootFrame
                .smashString("SMASH_TOUCH_STICK", "Hero Stick..."), null);
        this.editorButton = stick;
        if (stick != null) {
            stick.setOnClick(() -> {
                close();
                host.touchLayoutEditorRequested();
            });
        }
        // toggles whether the arena multiboard is shown
        final GlueTextButtonFrame multiboard = touchButton(stick != null ? stick : scheme, "", null);
        this.multiboardButton = multiboard;
        if (multiboard != null) {
            multiboard.setOnClick(() -> {
                // Flips the stored multiboard flag and saves it right away, outside Accept.
                // Without a store nothing is saved, but the label is still refreshed and the host
                // is still notified.
                final TouchHudLayoutStore store = TouchHudLayoutStore.Holder.get();
                if (store != null) {
                    store.saveArenaMultiboard(!store.arenaMultiboard());
                }
                showMultiboardChoice();
                host.applied();
            });
        }
    }

    /**
     * Only the HERO_ARENA layout offers the layout editor or the multiboard choice; for other
     * layouts those buttons are hidden.
     */
    public static boolean offersLayoutEditor(final TouchLayout layout) {
        return layout == TouchLayout.HERO_ARENA;
    }

    public static boolean offersMultiboardChoice(final TouchLayout layout) {
        return layout == TouchLayout.HERO_ARENA;
    }

    /**
     * Shows or hides the editor and multiboard buttons for the installed router's layout and
     * refits the gameplay panel. The scheme label is built from the key SMASH_LAYOUT_ plus the
     * layout's upper-cased textKey, with the layout's English name as fallback.
     */
    private void showTouchScheme(final GlueTextButtonFrame scheme) {
        final TouchLayout layout = TouchInputRouter.installedRouter().touchLayout();
        if (this.editorButton != null) {
            this.editorButton.setVisible(offersLayoutEditor(layout));
        }
        showMultiboardChoice();
        // rows may appear or vanish with the layout, so the panel is resized
        if (this.activePanel == this.gameplayPanel) {
            fit();
        }
        if (scheme.getButtonText() instanceof StringFrame) {
            this.rootFrame.setText((StringFrame) scheme.getButtonText(),
                    this.rootFrame.smashString("SMASH_TOUCH_CONTROLS", "Touch controls:")
                            + " " + this.rootFrame.smashString("SMASH_LAYOUT_"
                                    + layout.textKey.toUpperCase(Locale.ROOT), layout.englishName));
        }
    }

    /**
     * Null unless the touch rows were created; showMultiboardChoice returns early then.
     */
    private GlueTextButtonFrame multiboardButton;

    private void showMultiboardChoice() {
        if (this.multiboardButton == null) {
            return;
        }
        final TouchHudLayoutStore store = TouchHudLayoutStore.Holder.get();
        // With no store, the multiboard counts as hidden.
        final boolean shown = store != null && store.arenaMultiboard();
        this.multiboardButton.setVisible(offersMultiboardChoice(
                TouchInputRouter.installedRouter().touchLayout()));
        if (this.multiboardButton.getButtonText() instanceof StringFrame) {
            this.rootFrame.setText((StringFrame) this.multiboardButton.getButtonText(),
                    this.rootFrame.smashString("SMASH_TOUCH_MULTIBOARD", "Multiboard:")
                            + " " + this.rootFrame.smashString(shown ? "SMASH_TOUCH_SHOWN"
                                    : "SMASH_TOUCH_HIDDEN", shown ? "Shown" : "Hidden"));
        }
    }

    /**
     * Counter behind the unique touch button names; it only grows.
     */
    private int optionButtons;

    /**
     * A null folder shows the localized "None chosen" text; otherwise the label shows the folder's
     * path.
     */
    private String customFolderText(final File folder) {
        return folder == null
                ? this.rootFrame.smashString("SMASH_NONE_CHOSEN", "None chosen")
                : folder.getPath();
    }

    private void addCustomFolderRow() {
        // The row is skipped without a registered chooser, the host's offer, the anchor or either
        // template.
        final CustomFolderChooser chooser = CustomFolderChooser.Holder.get();
        final UIFrame anchor = frame("NewHeroBarsCheckBox");
        if (chooser == null || !host.offersCustomFolder() || anchor == null
                || !(anchor.getParent() instanceof AbstractUIFrame)
                || this.rootFrame.getTemplates().getFrame("EscMenuButtonTemplate") == null
                || this.rootFrame.getTemplates().getFrame("EscMenuLabelTextTemplate") == null) {
            return;
        }
        final GlueTextButtonFrame button = textButton("SmashCustomFolderButton",
                this.rootFrame.smashString("SMASH_CUSTOM_CONTENT_FOLDER", "Custom Content Folder..."),
                anchor);
        if (button == null) {
            return;
        }
        // The value label inherits the label template, is 0.26 wide and is anchored by name under
        // the button; its first text comes from chooser.current().
        final FrameDefinition definition = new FrameDefinition(FrameClass.Frame, "TEXT", "CustomFolderValue");
        definition.inheritFrom(this.rootFrame.getTemplates().getFrame("EscMenuLabelTextTemplate"), false);
        definition.set("Width", new FloatFrameDefinitionField(0.26f));
        definition.set("Height", new FloatFrameDefinitionField(0.020f));
        definition.set("Text", new StringFrameDefinitionField(customFolderText(chooser.current())));
        definition.add(new SetPointDefinition(FramePoint.TOPLEFT, button.getName(),
                FramePoint.BOTTOMLEFT, 0, 0));
        final UIFrame valueLabel = this.rootFrame.inflate(definition, (AbstractUIFrame) anchor.getParent(), null,
                definition.has("DecorateFileNames"));
        ((AbstractUIFrame) anchor.getParent()).add(valueLabel);
        // Each click opens the chooser again with the same value label.
        button.setOnClick(() -> bindCustomFolderChooser(chooser, valueLabel));
    }

    private void bindCustomFolderChooser(final CustomFolderChooser chooser, final UIFrame valueLabel) {
        // A null folder leaves the host and the label unchanged; a chosen folder goes to the host
        // and then to the label.
        chooser.choose(folder -> {
            if (folder != null) {
                host.customFolderChosen(folder);
                if (valueLabel instanceof StringFrame) {
                    this.rootFrame.setText((StringFrame) valueLabel, customFolderText(folder));
                }
            }
        });
    }

    /**
     * Moves to the next selectable layout and wraps around: with three choices and the current
     * layout at index 2, (2 + 1) % 3 = 0 picks the first. Experimental controls from the store
     * widen the list.
     */
    private void cycleTouchLayout(final GlueTextButtonFrame scheme) {
        final TouchHudLayoutStore store = TouchHudLayoutStore.Holder.get();
        final TouchLayout[] choices = TouchLayout
                .selectable(store != null && store.experimentalControls());
        final TouchInputRouter router = TouchInputRouter.installedRouter();
        final TouchLayout next = choices[
                (TouchLayout.indexOf(choices, router.touchLayout()) + 1) % choices.length];
        // The new layout goes to the router and to the store right away, outside Accept, and the
        // label and rows are refreshed after that.
        if (router != null) {
            router.setTouchLayout(next);
        }
        if (store != null) {
            store.saveTouchLayout(next);
        }
        showTouchScheme(scheme);
    }

    /**
     * Adds a labelled check box below an existing frame of the gameplay panel.
     *
     * @return the check box; null when the anchor or templates are missing
     */
    private CheckBoxFrame addCheckBox(final String checkBoxName, final String insertBelowName,
            final String labelKey, final String englishText) {
        // Nothing is inflated unless the anchor has an AbstractUIFrame parent and both templates
        // exist.
        final UIFrame insertBelow = frame(insertBelowName);
        final FrameDefinition checkTemplate = this.rootFrame.getTemplates().getFrame("EscMenuCheckBoxTemplate");
        final FrameDefinition labelTemplate = this.rootFrame.getTemplates().getFrame("EscMenuLabelTextTemplate");
        if (insertBelow == null || !(insertBelow.getParent() instanceof AbstractUIFrame)
                || checkTemplate == null || labelTemplate == null) {
            return null;
        }
        final AbstractUIFrame optionsPanel = (AbstractUIFrame) insertBelow.getParent();

        final FrameDefinition checkDefinition = new FrameDefinition(FrameClass.Frame, "GLUECHECKBOX", checkBoxName);
        checkDefinition.inheritFrom(checkTemplate, true);
        // Anchored by the anchor's name, so the new box sits directly below that frame.
        checkDefinition.add(new SetPointDefinition(FramePoint.TOPLEFT, insertBelowName,
                FramePoint.BOTTOMLEFT, 0, 0));

        final UIFrame checkBox = this.rootFrame.inflate(checkDefinition, optionsPanel, null,
                checkDefinition.has("DecorateFileNames"));
        optionsPanel.add(checkBox);

        // fall back to the English text when the key has no translation
        final String translatedText = this.rootFrame.getTemplates().getDecoratedString(labelKey);
        // The label is named after the box plus "Label", is 0.195 by 0.024 and sits 0.003 to the
        // right of the box.
        final FrameDefinition labelDefinition = new FrameDefinition(FrameClass.Frame, "TEXT", checkBoxName + "Label");
        labelDefinition.inheritFrom(labelTemplate, false);
        labelDefinition.set("Width", new FloatFrameDefinitionField(0.195f));
        labelDefinition.set("Height", new FloatFrameDefinitionField(0.024f));
        labelDefinition.set("Text", new StringFrameDefinitionField(
                labelKey.equals(translatedText) ? englishText : translatedText));
        labelDefinition.add(new SetPointDefinition(FramePoint.LEFT, checkBoxName, FramePoint.RIGHT, 0.003f, 0));
        optionsPanel.add(this.rootFrame.inflate(labelDefinition, optionsPanel, null,
                labelDefinition.has("DecorateFileNames")));

        // Returns null when the inflated frame is not a CheckBoxFrame, even though it was still
        // added to the panel.
        if (checkBox instanceof CheckBoxFrame) {
            return (CheckBoxFrame) checkBox;
        }
        return null;
    }

    private void createSoundControls() {
        this.sound = (CheckBoxFrame) frame("SoundCheckBox");
        this.soundVolume = (ScrollBarFrame) frame("SoundVolumeSlider");
        this.music = (CheckBoxFrame) frame("MusicCheckBox");
        this.musicVolume = (ScrollBarFrame) frame("MusicVolumeSlider");
        this.ambient = (CheckBoxFrame) frame("AmbientCheckBox");
        this.movement = (CheckBoxFrame) frame("MovementCheckBox");
        this.unit = (CheckBoxFrame) frame("UnitCheckBox");
        this.subtitles = (CheckBoxFrame) frame("SubtitlesCheckBox");

        // The music rows are greyed out rather than hidden when music is off for this dialog.
        enable(this.music, this.enableMusic);
        enable(this.musicVolume, this.enableMusic);
        // The environment and positional sound boxes are greyed out and unchecked; the provider
        // row is hidden.
        disableCheckBox("EnviroCheckBox");
        disableCheckBox("PositionalCheckBox");
        hide("ProviderLabel", "ProviderValue");
    }

    private void createVideoControls() {
        this.gamma = (ScrollBarFrame) frame("GammaSlider");
        this.vSync = (CheckBoxFrame) frame("VSyncCheckBox");
        if (GameOptions.isVSyncAdjustable()) {
            enable(this.vSync, true);
        } else {
            // Clearing the field makes readVideo skip the box and writeVideo keep the stored vsync
            // value through its fallback.
            this.vSync = null;
            hide("VSyncLabel", "VSyncCheckBox", "WindowModeLabel", "EscOptionsWindowModeMenu");
            // Without the vsync and window mode rows, Resolution moves under
            // Gamma and Particles under Resolution.
            final UIFrame particlesLabel = frame("ParticlesLabel");
            final UIFrame gammaLabel = frame("GammaLabel");
            final UIFrame resolutionLabel = frame("ResolutionLabel");
            // Particles goes under Resolution when Resolution could be moved, otherwise straight
            // under Gamma; each row gets a 0.03 gap.
            UIFrame anchor = gammaLabel;
            if (resolutionLabel != null && gammaLabel != null) {
                resolutionLabel.addSetPoint(new SetPoint(FramePoint.TOPLEFT, gammaLabel,
                        FramePoint.BOTTOMLEFT, 0, GameUI.convertY(this.uiViewport, -0.03f)));
                anchor = resolutionLabel;
            }
            if (particlesLabel != null && anchor != null) {
                particlesLabel.addSetPoint(new SetPoint(FramePoint.TOPLEFT, anchor,
                        FramePoint.BOTTOMLEFT, 0, GameUI.convertY(this.uiViewport, -0.03f)));
            }
        }

        // Both menus store the clicked index directly; writeVideo turns the shadows index into a
        // boolean.
        setUpPopup("EscOptionsParticlesMenu", index -> this.particles = index);
        setUpPopup("EscOptionsShadowsMenu", index -> this.unitShadows = index);
        // The window mode menu stays visible but read-only, with the current fullscreen or
        // windowed text as its caption.
        if (GameOptions.isVSyncAdjustable()) {
            disablePopup("EscOptionsWindowModeMenu", this.rootFrame.getTemplates().getDecoratedString(
                    Gdx.graphics.isFullscreen() ? "WINDOW_MODE_FULLSCREEN" : "WINDOW_MODE_WINDOWED"));
        }
        final List<String> percentRungs = new java.util.ArrayList<String>();
        // One rung per RENDER_SCALES entry, each shown as that percent followed by "%", so menu
        // index i matches RENDER_SCALES[i].
        for (final int percent : GraphicsSettings.RENDER_SCALES) {
            percentRungs.add(percent + "%");
        }
        // the lights menu is reused for the render scale
        if (RenderScaleStore.Holder.get() != null) {
            // The lights menu becomes the render scale menu only when a RenderScaleStore exists;
            // otherwise it is disabled with an empty caption and renderScaleMenu stays null.
            this.renderScaleMenu = reuseLine("EscOptionsLightsMenu", "LightsLabel",
                    this.rootFrame.smashString("SMASH_RENDER_SCALE", "Render scale:"),
                    percentRungs, index -> this.renderScale = index);
        } else {
            disablePopup("EscOptionsLightsMenu", "");
        }
        // the occlusion menu is reused for the frame rate limit
        final List<String> frameCapRungs = new java.util.ArrayList<String>();
        for (final int frameCap : LauncherOptions.FRAME_CAPS) {
            // A cap of 0 is labeled as no limit; other caps show as a number followed by FPS, in
            // FRAME_CAPS order.
            frameCapRungs.add(frameCap == 0
                    ? this.rootFrame.smashString("SMASH_NO_LIMIT", "No limit")
                    : frameCap + " FPS");
        }
        this.frameCapMenu = reuseLine("EscOptionsOcclusionMenu", "OcclusionLabel",
                this.rootFrame.smashString("SMASH_FRAME_RATE_LIMIT", "Frame rate limit:"),
                frameCapRungs, index -> this.frameCap = index);
        // the resolution menu is reused for the performance display
        this.perfIndicatorMenu = reuseLine("EscOptionsResolutionMenu", "ResolutionLabel",
                this.rootFrame.smashString("SMASH_PERF_INDICATOR", "Performance display:"),
                Arrays.asList(this.rootFrame.smashString("SMASH_PERF_OFF", "Off"), "FPS",
                        this.rootFrame.smashString("SMASH_PERF_FULL", "Full")),
                index -> this.perfIndicator = index);
        // Rows the dialog does not support are hidden; names the skin lacks are skipped.
        hide("ModelDetailLabel", "ModelDetailValue",
                "AnimQualityLabel", "AnimQualityValue",
                "TextureQualityLabel", "TextureQualityValue",
                "ResolutionValue",
                "SpellFilterLabel", "SpellFilterValue", "SpellDetailLabel", "SpellDetailValue",
                "GammaValue");
    }

    // Reading: pull the current options into the dialog's widgets.

    private void readGameplay() {
        final GameOptions options = GameOptions.get();
        // The layout may have changed since the rows were built, so the scheme label and the row
        // visibility are refreshed on each read.
        if (this.schemeButton != null) {
            showTouchScheme(this.schemeButton);
        }
        // Restores the editor button's label each time the panel is read.
        if (this.editorButton != null && this.editorButton.getButtonText()
                instanceof StringFrame) {
            this.rootFrame.setText((StringFrame) this.editorButton.getButtonText(),
                    this.rootFrame.smashString("SMASH_TOUCH_STICK", "Hero Stick..."));
        }
        setSlider(this.mouseScroll, options.getMouseScroll());
        setSlider(this.keyScroll, options.getKeyboardScroll());
        check(this.mouseScrollDisable, options.isMouseScrollDisabled());
        check(this.tooltips, options.isEnhancedTooltips());
        check(this.healthBars, options.isAlwaysShowStatusBars());
        check(this.formationToggle, options.isFormationToggle());

        check(this.cinematicPortraits, options.isCinematicPortraits());
        check(this.newHeroBars, options.isNewHeroBars());
    }

    private void readSound() {
        final GameOptions options = GameOptions.get();
        check(this.sound, options.isSound());
        setSlider(this.soundVolume, options.getSoundVolume());
        check(this.music, options.isMusic());
        setSlider(this.musicVolume, options.getMusicVolume());
        check(this.ambient, options.isAmbientSounds());
        check(this.movement, options.isMovementSounds());
        check(this.unit, options.isUnitSounds());
        check(this.subtitles, options.isSubtitles());
    }

    private void readVideo() {
        final GameOptions options = GameOptions.get();
        setSlider(this.gamma, options.getGamma());
        check(this.vSync, options.isVSync());
        // Particles is used as a menu index as it is; shadows map to index 1 for on and 0 for off.
        this.particles = options.getParticles();
        this.unitShadows = options.isUnitShadows() ? 1 : 0;
        showPopupValue((PopupMenuFrame) frame("EscOptionsParticlesMenu"), this.particles);
        showPopupValue((PopupMenuFrame) frame("EscOptionsShadowsMenu"), this.unitShadows);
        final RenderScaleStore renderScaleStore = RenderScaleStore.Holder.get();
        if (renderScaleStore != null && this.renderScaleMenu != null) {
            // renderScaleChoice turns the stored percent into an index for the render scale menu.
            this.renderScale = GraphicsSettings.renderScaleChoice(
                    renderScaleStore.percent());
            showPopupValue(this.renderScaleMenu, this.renderScale);
        }
        if (this.frameCapMenu != null) {
            // frameCapChoice turns the stored cap into an index into FRAME_CAPS.
            this.frameCap = LauncherOptions.frameCapChoice(options.getFrameCap());
            showPopupValue(this.frameCapMenu, this.frameCap);
        }
        if (this.perfIndicatorMenu != null) {
            // The stored value is used directly as the menu index.
            this.perfIndicator = options.getPerfIndicator();
            showPopupValue(this.perfIndicatorMenu, this.perfIndicator);
        }
    }

    // Writing: copy the widgets back into the options.

    private void writeGameplay() {
        // The touch rows are not written here; they save as soon as they are clicked.
        final GameOptions options = GameOptions.get();
        options.setMouseScroll(value(this.mouseScroll, options.getMouseScroll()));
        options.setKeyboardScroll(value(this.keyScroll, options.getKeyboardScroll()));
        options.setMouseScrollDisabled(checked(this.mouseScrollDisable, options.isMouseScrollDisabled()));
        options.setEnhancedTooltips(checked(this.tooltips, options.isEnhancedTooltips()));
        options.setAlwaysShowStatusBars(checked(this.healthBars, options.isAlwaysShowStatusBars()));
        options.setFormationToggle(checked(this.formationToggle, options.isFormationToggle()));
        options.setCinematicPortraits(checked(this.cinematicPortraits, options.isCinematicPortraits()));
        options.setNewHeroBars(checked(this.newHeroBars, options.isNewHeroBars()));
    }

    private void writeSound() {
        final GameOptions options = GameOptions.get();
        options.setSound(checked(this.sound, options.isSound()));
        options.setSoundVolume(value(this.soundVolume, options.getSoundVolume()));
        options.setMusic(checked(this.music, options.isMusic()));
        options.setMusicVolume(value(this.musicVolume, options.getMusicVolume()));
        options.setAmbientSounds(checked(this.ambient, options.isAmbientSounds()));
        options.setMovementSounds(checked(this.movement, options.isMovementSounds()));
        options.setUnitSounds(checked(this.unit, options.isUnitSounds()));
        options.setSubtitles(checked(this.subtitles, options.isSubtitles()));
    }

    private void writeVideo() {
        final GameOptions options = GameOptions.get();
        options.setGamma(value(this.gamma, options.getGamma()));
        options.setVSync(checked(this.vSync, options.isVSync()));
        options.setParticles(this.particles);
        // Index 0 turns shadows off; any other index turns them on.
        options.setUnitShadows(this.unitShadows != 0);
        final RenderScaleStore renderScaleStore = RenderScaleStore.Holder.get();
        if (renderScaleStore != null && this.renderScaleMenu != null) {
            // The store is written only when the chosen rung differs from the rung its stored
            // percent maps to, so a stored value that maps to the same rung stays as it is.
            final int chosenPercent = GraphicsSettings.RENDER_SCALES[this.renderScale];
            if (chosenPercent != GraphicsSettings.RENDER_SCALES[
                    GraphicsSettings.renderScaleChoice(renderScaleStore.percent())]) {
                renderScaleStore.set(chosenPercent);
            }
        }
        if (this.frameCapMenu != null) {
            // Turns the menu index back into the cap value, so index i stores FRAME_CAPS[i].
            options.setFrameCap(LauncherOptions.FRAME_CAPS[this.frameCap]);
        }
        if (this.perfIndicatorMenu != null) {
            options.setPerfIndicator(this.perfIndicator);
        }
    }

    /**
     * Hides the list, shows the panel and the bottom buttons, and fits once before reading so the
     * panel is sized for its new state.
     */
    private void showPanel(final UIFrame panel, final Runnable read, final Runnable write) {
        this.optionsPanel.setVisible(false);
        this.activePanel = panel;
        this.activeWrite = write;
        panel.setVisible(true);
        this.bottomPanel.setVisible(true);
        fit();
        read.run();
        // the read may change which rows are visible
        fit();
    }

    /**
     * Hides every registered menu and returns true if at least one was open, so Escape can close
     * popups before doing anything else.
     */
    private boolean closePopups() {
        boolean closed = false;
        for (final PopupMenuFrame popupMenu : this.popups) {
            closed |= popupMenu.getPopupMenuFrame().isVisible();
            popupMenu.getPopupMenuFrame().setVisible(false);
        }
        return closed;
    }

    /**
     * Clearing activeWrite and making the list active stops Enter from accepting, and any edits
     * not accepted are dropped.
     */
    private void showOptionsPanel() {
        closePopups();
        if (this.activePanel != null) {
            this.activePanel.setVisible(false);
        }
        this.bottomPanel.setVisible(false);
        this.activePanel = this.optionsPanel;
        this.activeWrite = null;
        this.optionsPanel.setVisible(true);
        fit();
    }

    /** Writes the active panel into the options, saves and applies them. */
    private void accept() {
        // The order is write, save, apply, notify the host, then go back to the list.
        final GameOptions options = GameOptions.get();
        this.activeWrite.run();
        options.save();
        options.apply();
        this.host.applied();
        showOptionsPanel();
    }

    /** Hides the dialog and notifies the host. */
    private void close() {
        // Only the panel is hidden here; show() makes the backdrop visible, and this method leaves
        // it as it is.
        this.showing = false;
        this.panel.setVisible(false);
        this.host.closed();
    }

    /**
     * Escape first closes open popups, then goes from a category panel back to the list, or closes
     * the dialog from the list. Enter accepts only while a category panel is shown.
     */
    public boolean keyDown(final int keycode) {
        if (keycode == Input.Keys.ESCAPE) {
            if (closePopups()) {
                return true; // ESC closes an open popup first
            }
            if (this.activePanel == this.optionsPanel) {
                close();
            } else {
                showOptionsPanel();
            }
        } else if (keycode == Input.Keys.ENTER && this.activePanel != this.optionsPanel) {
            accept();
        }
        return true; // every key is consumed while the dialog is open
    }

    /**
     * Target is the frame that was pressed. The menu frames were moved under the holder, so a
     * click counts as inside only when it falls under the popup button or under its menu frame.
     */
    public void pressed(final UIFrame target) {
        if (!this.showing) {
            return;
        }
        // a click outside an open popup closes it
        for (final PopupMenuFrame popupMenu : this.popups) {
            if (popupMenu.getPopupMenuFrame().isVisible() && !isSelfOrDescendant(target, popupMenu)
                    && !isSelfOrDescendant(target, popupMenu.getPopupMenuFrame())) {
                popupMenu.getPopupMenuFrame().setVisible(false);
            }
        }
    }

    /**
     * Frames are built on the first call only; every show starts at the category list, and a
     * panel's widgets are read again each time that panel is opened.
     */
    public void show() {
        if (this.panel == null) {
            create();
        }
        this.showing = true;
        this.panel.setVisible(true);
        this.backdrop.setVisible(true);
        showOptionsPanel();
    }
}
