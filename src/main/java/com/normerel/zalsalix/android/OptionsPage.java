/*
 * Builds the launcher's options page. Every paint lays out a tab strip and a scrolling column of
 * rows inside a frame, then fills the column with the chosen tab's rows. A choice that changes
 * other rows repaints the page by calling showOptions again. Most settings go through an
 * EngineSettings made for that paint, and live ones are also pushed to an installed
 * TouchInputRouter when one exists. Worker threads compose and copy the problem report and count
 * unreadable data files, then hand their results back with runOnUiThread. Before repainting, the
 * callbacks check the activity's generation and shown values and optionsTab, so a page the player
 * has left is not redrawn.
 */
package com.normerel.zalsalix.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.input.touch.CapturedMouse;
import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.TouchHudEditor;
import com.normerel.zalsalix.input.touch.TouchHudGeometry;
import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.lan.LanSessions;
import com.normerel.zalsalix.launcher.ControlTips;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.LauncherLanguage;
import com.normerel.zalsalix.launcher.LauncherOptions;
import com.normerel.zalsalix.launcher.ProblemReport;
import com.normerel.zalsalix.launcher.SkinArt;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/**
 * The launcher's options page and its seven tabs.
 */
final class OptionsPage extends LauncherViews {
  /**
   * Tab indices, in the same order as the label array in showOptions, so the index addTabs reports
   * is the one the switch there matches; TAB_GAME_DATA is package-visible, the rest are private.
   */
  private static final int TAB_GRAPHICS = 0;
  private static final int TAB_SOUND = 1;
  private static final int TAB_GAMEPLAY = 2;
  private static final int TAB_TOUCH = 3;
  static final int TAB_GAME_DATA = 4;
  private static final int TAB_ABOUT = 5;
  private static final int TAB_DEBUGGING = 6;

  /**
   * The tab last painted; async callbacks compare it with TAB_DEBUGGING before repainting, and
   * recheck and chooseLanguage set it before leaving for the prep page.
   */
  int optionsTab = TAB_GRAPHICS;

  // The touch buttons editor is not offered for now.
  private static final boolean TOUCH_BUTTONS_EDITOR_OFFERED = false;

  /**
   * One-shot handoff: the catalog callback in unlockRows sets it just before repainting, and the
   * next paint takes and clears it, so null means the entries still have to be loaded.
   */
  private List<com.normerel.zalsalix.launcher.GameCatalog.UnlockEntry> unlockEntries;
  /**
   * True while a readability walk thread runs; compareAndSet in walkReadability lets only one
   * thread start at a time.
   */
  private final AtomicBoolean readabilityWalking = new AtomicBoolean();
  // Read off-thread, so plain volatile fields rather than anything fancier.
  private volatile TextView readabilityRow;
  /**
   * Together with readabilityRow and readabilityFiles, the newest row, folder and files line;
   * every call overwrites them, and the walker rereads them after each pass.
   */
  private volatile File readabilityFolder;
  private volatile String readabilityFiles;
  /**
   * The hotkey rows appended to the controls tab under the mouse and keyboard scheme, built once
   * with this page.
   */
  final HotkeyEditorPage hotkeys;
  /**
   * Set when the report button is tapped and cleared in reportMade, both on the UI thread; while
   * set, makeReport returns at once and the button shows the making label disabled.
   */
  private boolean makingReport;

  public OptionsPage(LauncherActivity activity) {
    super(activity);
    this.hotkeys = new HotkeyEditorPage(activity, this);
  }

  /**
   * Rebuilds the whole page for the given tab, storing it first so the switch below and later
   * async callbacks see the new tab.
   */
  public void showOptions(int tab) {
    this.optionsTab = tab;
    final LauncherBoard board = activity.board;
    FrameLayout page = activity.homePage.shell(LauncherActivity.RAIL_OPTIONS);
    // The body height includes the full extra that content() is given, so the frame below the tabs
    // gets everything from tabsBottom down.
    final float bodyH = board.contentH + board.fullExtra();
    FrameLayout root = content(page, board.fullExtra());
    final int[] tabLabels = {
      R.string.options_graphics, R.string.options_sound, R.string.options_gameplay,
      R.string.options_controls, R.string.options_game_data, R.string.options_about,
      R.string.options_debugging
    };
    // addTabs returns the y where the tabs end, and a tab tap repaints with the tapped index.
    float tabsBottom = addTabs(root, tabLabels, tab, t -> showOptions(t));
    float frameH = bodyH - tabsBottom;
    FrameLayout frame = framed(root, 0, tabsBottom, board.contentW, frameH);

    final ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    final LinearLayout rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // The scroll view is inset by pageFrame on every side of the frame, which is why controlX and
    // the row widths subtract pageFrame.
    place(frame, scroll, board.pageFrame, board.pageFrame,
        board.contentW - board.pageFrame * 2, frameH - board.pageFrame * 2);

    // One EngineSettings per paint, captured by every setting lambda of the tab built below.
    EngineSettings engine = new EngineSettings(activity);
    // Any index without a case, TAB_GRAPHICS included, falls to the graphics rows.
    switch (optionsTab) {
      case TAB_SOUND:
        soundRows(rows, engine);
        break;
      case TAB_GAMEPLAY:
        gameplayRows(rows, engine);
        break;
      case TAB_TOUCH:
        touchRows(rows, engine);
        break;
      case TAB_GAME_DATA:
        gameDataRows(rows);
        break;
      case TAB_ABOUT:
        aboutRows(rows);
        break;
      case TAB_DEBUGGING:
        debuggingRows(rows);
        break;
      default:
        graphicsRows(rows, engine);
        break;
    }
    /* On a tablet, shrink the frame to the rows when every row has a fixed
       height, so a short tab leaves no empty frame below it. */
    if (board.tablet) {
      // A negative child height (MATCH_PARENT is -1, WRAP_CONTENT is -2) turns the sum to -1 for
      // good; heights 80, 80 and -2 give 80, 160, then -1, and the frame keeps its full size.
      int contentH = 0;
      for (int i = 0; i < rows.getChildCount(); i++) {
        int childH = rows.getChildAt(i).getLayoutParams().height;
        contentH = childH < 0 || contentH < 0 ? -1 : contentH + childH;
      }
      if (contentH >= 0) {
        // The frame shrinks to the rows plus both insets but never grows; rows of 400px with 40px
        // of insets in a 900px frame give 440, and the scroll gets 400.
        int total = Math.min(px(frameH), contentH + px(board.pageFrame * 2));
        frame.getLayoutParams().height = total;
        scroll.getLayoutParams().height = total - px(board.pageFrame * 2);
      }
    }
    activity.setPage(page, 1);
  }

  private void graphicsRows(LinearLayout rows, EngineSettings engine) {
    // The Reforged choice is enabled only when its skin is found, and otherwise carries the locked
    // label; the selected index comes from the skin cache now in use.
    boolean reforgedFound = SkinCache.hasReforged(activity);
    radioRow(rows, R.string.options_interface,
        new String[] {
          getString(R.string.launcher_classic),
          getString(reforgedFound
            ? R.string.launcher_reforged : R.string.options_reforged_locked)
        },
        new boolean[] { true, reforgedFound }, activity.cache.reforged() ? 1 : 0,
        v -> chooseSkin(v == 1), getString(R.string.options_reforged_locked_note));

    // One choice per GraphicsSet, enabled when that set's graphics are present, with GRAPHICS_SETS
    // giving each set's label pair.
    final GraphicsSet[] sets = GraphicsSet.values();
    String[] choices = new String[sets.length];
    boolean[] inputEnabled = new boolean[sets.length];
    for (int i = 0; i < sets.length; i++) {
      inputEnabled[i] = SkinCache.hasGraphics(activity, sets[i]);
      // The second name of a set is its locked label.
      choices[i] = getString(stringId(LauncherOptions.GRAPHICS_SETS[i][inputEnabled[i] ? 0 : 1]));
    }
    // The saved set comes from the ini name; when that set's graphics are missing, the row shows
    // index 0 selected instead.
    int currentGraphics = GraphicsSet.fromIniName(engine.graphics("Set", "")).ordinal();
    if (!inputEnabled[currentGraphics]) {
      currentGraphics = 0;
    }
    radioRow(rows, R.string.options_ingame_graphics, choices, inputEnabled, currentGraphics,
        v -> {
          engine.setGraphics("Set", sets[v].getIniName());
          // After saving the set, the tab is repainted only when unitShadowMode reads below zero,
          // the -1 fallback included.
          if (engine.number("unitShadowMode", -1) < 0) {
            showOptions(TAB_GRAPHICS);
          }
        }, getString(R.string.options_graphics_locked_note),
        appliesTip(LauncherOptions.Applies.NEXT_GAME));

    String[] sizeLabels = new String[LauncherOptions.TEXTURE_SIZES.length];
    for (int i = 0; i < sizeLabels.length; i++) {
      sizeLabels[i] = getString(stringId(LauncherOptions.TEXTURE_SIZES[i]));
    }
    int texture;
    try {
      // An empty or non-numeric TextureSize falls back to the device's default size.
      texture = Integer.parseInt(engine.graphics("TextureSize", ""));
    } catch (NumberFormatException bad) {
      texture = AndroidLauncher.defaultTextureSize(activity);
    }
    // Sizes above the device's memory cap are greyed out.
    long mb = AndroidLauncher.totalMemoryMb(activity);
    // The cap depends on total memory and on the compression flag read from TextureCompression,
    // with true passed as its fallback.
    int cap = GraphicsSettings.textureCap(mb, GraphicsSettings.compressionWanted(
        engine.graphics("TextureCompression", ""), true));
    boolean[] sizeAffordable = new boolean[sizeLabels.length];
    for (int i = 0; i < sizeLabels.length; i++) {
      // A size is affordable only when limiting it to the cap leaves it unchanged.
      sizeAffordable[i] = GraphicsSettings.limitToCap(GraphicsSettings.TEXTURE_SIZES[i], cap)
          == GraphicsSettings.TEXTURE_SIZES[i];
    }
    // When there is a cap and the saved size exceeds it, the hint names the saved size (0 reads as
    // full) and the cap, above the applies tip; otherwise it is the applies tip alone.
    String hint = cap > 0 && GraphicsSettings.limitToCap(texture, cap) != texture
        ? getString(R.string.options_texture_limited,
            texture == 0 ? getString(R.string.options_texture_full) : Integer.toString(texture),
            cap) + "\n" + appliesTip(LauncherOptions.Applies.NEXT_GAME)
        : appliesTip(LauncherOptions.Applies.NEXT_GAME);
    // A cap of zero or less passes null, enabling every size; the selected choice is the saved
    // size after capping, and a tap saves TEXTURE_SIZES at that index.
    radioRow(rows, R.string.options_texture_size, sizeLabels, cap <= 0 ? null : sizeAffordable,
        LauncherOptions.textureSizeChoice(GraphicsSettings.limitToCap(texture, cap)), v -> engine
            .setGraphics("TextureSize", Integer.toString(GraphicsSettings.TEXTURE_SIZES[v])),
        getString(R.string.options_texture_capped, cap), hint);

    String[] scaleLabels = new String[LauncherOptions.RENDER_SCALES.length];
    for (int i = 0; i < scaleLabels.length; i++) {
      scaleLabels[i] = getString(stringId(LauncherOptions.RENDER_SCALES[i]));
    }
    int scale;
    try {
      // A percent sign and spaces are stripped first, so "75%" reads as 75; anything still
      // unparsable reads as 100.
      scale = Integer.parseInt(engine.graphics("RenderScale", "100").replace("%", "").trim());
    } catch (NumberFormatException bad) {
      scale = 100;
    }
    radioRow(rows, R.string.options_render_scale, scaleLabels, null,
        GraphicsSettings.renderScaleChoice(scale),
        v -> engine.setGraphics("RenderScale",
            Integer.toString(GraphicsSettings.RENDER_SCALES[v])),
        null, appliesTip(LauncherOptions.Applies.LIVE));
    String[] frameCapLabels = new String[LauncherOptions.FRAME_CAP_NAMES.length];
    for (int i = 0; i < frameCapLabels.length; i++) {
      frameCapLabels[i] = getString(stringId(LauncherOptions.FRAME_CAP_NAMES[i]));
    }
    // The saved frameCap, 0 when unset, is mapped to a choice index, and a tap saves the
    // FRAME_CAPS value at that index.
    radioRow(rows, R.string.options_frame_cap, frameCapLabels, null,
        LauncherOptions.frameCapChoice(engine.number("frameCap", 0)),
        v -> engine.setNumber("frameCap", LauncherOptions.FRAME_CAPS[v]),
        null, appliesTip(LauncherOptions.Applies.LIVE));
    // The animated background lives in the launcher's own preferences, not in the engine settings,
    // and is always accepted.
    askedCheckRow(rows, R.string.options_animated,
        activity.preferences.getBoolean("animatedBackground", true),
        v -> {
          activity.preferences.edit().putBoolean("animatedBackground", v).apply();
          return true;
        });
    // The graphics rows described by LauncherOptions come after the launcher's own graphics rows.
    engineRows(rows, engine, LauncherOptions.GRAPHICS);
  }

  private void soundRows(LinearLayout rows, EngineSettings engine) {
    engineRows(rows, engine, LauncherOptions.SOUND);
    // Menu music is a launcher preference; updateMusic applies the change at once.
    askedCheckRow(rows, R.string.options_menu_music,
        activity.preferences.getBoolean("music", true),
        v -> {
          activity.preferences.edit().putBoolean("music", v).apply();
          activity.updateMusic();
          return true;
        });
  }

  private void gameplayRows(LinearLayout rows, EngineSettings engine) {
    engineRows(rows, engine, LauncherOptions.GAMEPLAY);
    // infoRow returns the value text, not the row, so the row is fetched as the column's last
    // child to make it open the profile page.
    infoRow(rows, R.string.options_profile, activity.profiles.current(), false);
    View profileRow = rows.getChildAt(rows.getChildCount() - 1);
    onTap(profileRow, false, v -> activity.profilePage.showProfile());
    profileRow.setContentDescription(getString(R.string.options_profile));
  }

  /** The rows a LauncherOptions list describes: checks, radios and sliders. */
  private void engineRows(LinearLayout rows, EngineSettings engine, List<LauncherOptions.Row> list) {
    // Each described row becomes a check (value 0 or 1), a radio whose choices are string names,
    // or, for any other kind, a slider whose first two choice names are its low and high captions.
    for (LauncherOptions.Row row : list) {
      int label = stringId(row.label);
      // A row without an applies tip gets no i mark.
      String tip = appliesTip(row.applies());
      switch (row.kind) {
        case CHECK:
          askedCheckRow(rows, getString(label), row.value(engine) != 0,
              v -> {
                row.set(engine, v ? 1 : 0);
                return true;
              }, tip);
          break;
        case RADIO: {
          String[] choices = new String[row.choices.size()];
          for (int i = 0; i < choices.length; i++) {
            choices[i] = getString(stringId(row.choices.get(i)));
          }
          radioRow(rows, label, choices, null, row.value(engine), v -> row.set(engine, v), null, tip);
          break;
        }
        default:
          sliderRow(rows, label, row.value(engine), getString(stringId(row.choices.get(0))),
              getString(stringId(row.choices.get(1))), (p, committed) -> {
                if (committed) {
                  // A slider setting is saved only when the drag is committed, not on every move.
                  row.set(engine, p);
                }
              }, null, tip);
          break;
      }
    }
  }

  private void touchRows(LinearLayout rows, final EngineSettings engine) {
    // The scheme decides which rows follow: sensitivity or touch layout and box hold, the magnet
    // tap row only under touch, and the hotkeys only under mouse and keyboard; an unset scheme
    // counts as TOUCH.
    final boolean mouseKeyboard = engine.controlScheme(ControlScheme.TOUCH)
        == ControlScheme.MOUSE_KEYBOARD;
    // Each scheme's tip, shown on a long press of its choice; the touch layout
    // choice below keeps them current.
    final ControlScheme[] schemes = ControlScheme.values();
    // The tips are indexed by scheme ordinal, and radioRow reads this same array at long-press
    // time, so the rewrite in the layout choice shows without a repaint.
    final String[] schemeChoices = new String[schemes.length];
    for (ControlScheme s : schemes) {
      schemeChoices[s.ordinal()] = ControlTips.tip(s, engine.touchLayout(), this::stringNamed);
    }
    // The two labels are matched to the schemes by position, so choice v saves schemes[v].
    radioRow(rows, R.string.options_control_scheme,
        new String[] {
          getString(R.string.options_scheme_mouse),
          getString(R.string.options_scheme_touch)
        }, null, engine.controlScheme(ControlScheme.TOUCH).ordinal(),
        v -> {
          // The scheme is saved, pushed to a running game's router, reported to the LAN sessions
          // and then the tab is repainted, in that order.
          engine.setControlScheme(schemes[v]);
          // A running game follows the change at once.
          TouchInputRouter router = TouchInputRouter.installedRouter();
          if (router != null) {
            router.setScheme(schemes[v]);
          }
          LanSessions.onControlSchemeChanged(schemes[v]);
          showOptions(TAB_TOUCH); // refresh the rows under the new scheme
        }, null, null, schemeChoices);
    holdTip(rows, R.string.options_control_scheme,
        getString(R.string.options_control_scheme_tip));
    if (mouseKeyboard) {
      // Labels run from "1" to SENSITIVITY_STEPS, and a saved step is the index plus one, so
      // choice 0 is step 1.
      String[] labels = new String[CapturedMouse.SENSITIVITY_STEPS];
      for (int step = 0; step < labels.length; step++) {
        labels[step] = Integer.toString(step + 1);
      }
      radioRow(rows, R.string.options_mouse_sensitivity, labels, null,
          CapturedMouse.parseSensitivityStep(engine.touch("MouseSensitivity", "")) - 1,
          v -> {
            int step = v + 1;
            engine.setTouch("MouseSensitivity", Integer.toString(step));
            CapturedMouse.setSensitivityStep(step);
          });
      holdTip(rows, R.string.options_mouse_sensitivity,
          getString(R.string.options_mouse_sensitivity_tip));
    } else {
      // The selectable layouts depend on the experimental controls flag, which the debugging tab
      // toggles.
      final TouchLayout[] selectable = TouchLayout.selectable(engine.experimentalControls());
      String[] layoutLabels = layoutTexts(selectable, "");
      String[] layoutTips = layoutTexts(selectable, "_tip");
      radioRow(rows, R.string.options_touch_layout, layoutLabels, null,
          TouchLayout.indexOf(selectable, engine.touchLayout()),
          v -> {
            TouchLayout chosen = selectable[v];
            engine.setTouchLayout(chosen);
            // Keep the schemes' tips in step with the new layout.
            for (ControlScheme s : ControlScheme.values()) {
              schemeChoices[s.ordinal()] = ControlTips.tip(s, chosen, this::stringNamed);
            }
            // Re-layout the live HUD, if a game is running.
            TouchInputRouter router = TouchInputRouter.installedRouter();
            if (router != null) {
              router.setTouchLayout(chosen);
            }
          }, null, null, layoutTips);
      holdTip(rows, R.string.options_touch_layout,
          getString(R.string.options_touch_layout_tip));
      int[] holdSteps = ControlTips.boxHoldSteps();
      // The saved hold time is mapped to an index into the fixed steps, and the slider position
      // spreads those indices over 0 to 100; with five steps, index 2 sits at 50.
      int holdStep = ControlTips.boxHoldIndex(engine.boxHoldMs());
      final TextView holdRead = text(getString(R.string.options_ms, holdSteps[holdStep]),
          activity.board.small, activity.art.text());
      sliderRow(rows, R.string.options_box_hold,
          Math.round(holdStep * 100f / (holdSteps.length - 1)), null, null,
          (p, committed) -> {
            // The position is mapped back to the nearest step; with five steps, 63 gives
            // round(2.52), which is index 3. The read-out follows the drag, and the value is saved
            // and pushed to the router only on release.
            int index = Math.round(p * (holdSteps.length - 1) / 100f);
            holdRead.setText(getString(R.string.options_ms, holdSteps[index]));
            if (committed) {
              engine.setTouch("BoxHoldMs", Integer.toString(holdSteps[index]));
              TouchInputRouter router = TouchInputRouter.installedRouter();
              if (router != null) router.setBoxHoldMs(holdSteps[index]);
            }
          }, holdRead);
      holdTip(rows, R.string.options_box_hold,
          getString(R.string.options_box_hold_tip));
    }
    // Arguments after the key are the default, the low end and the high end of the slider.
    touchRow(rows, R.string.options_tap_slop, engine,
        "TapSlopDp", 10, 4, 24, R.string.options_dp);
    holdTip(rows, R.string.options_tap_slop, getString(R.string.options_tap_slop_tip));
    touchRow(rows, R.string.options_long_press, engine,
        "LongPressMs", 300, 200, 800, R.string.options_ms);
    holdTip(rows, R.string.options_long_press, getString(R.string.options_long_press_tip));
    final String palm = engine.touch("PalmRejection", "");
    // Palm rejection shows checked unless the stored value is "Off" in any case, so an empty value
    // counts as on; saving writes "Auto" or "Off".
    askedCheckRow(rows, R.string.options_palm_on, !"Off".equalsIgnoreCase(palm),
        v -> {
          engine.setTouch("PalmRejection", v ? "Auto" : "Off");
          return true;
        });
    holdTip(rows, R.string.options_palm_on, getString(R.string.options_palm_on_tip));
    touchRow(rows, R.string.options_palm, engine,
        "PalmTouchMajorDp", 96, 20, 400, R.string.options_dp);
    holdTip(rows, R.string.options_palm, getString(R.string.options_palm_tip));
    touchRow(rows, R.string.options_tap_reach, engine,
        "GhostTapRadiusDp", 48, 16, 96, R.string.options_dp);
    holdTip(rows, R.string.options_tap_reach, getString(R.string.options_tap_reach_tip));
    if (!mouseKeyboard) {
      touchRow(rows, R.string.options_magnet_tap, engine,
          "MagnetTapDp", 20, 0, 48, R.string.options_dp);
      holdTip(rows, R.string.options_magnet_tap,
          getString(R.string.options_magnet_tap_tip));
    }
    hudScaleRow(rows, engine);
    holdTip(rows, R.string.options_hud_scale, getString(R.string.options_hud_scale_tip));
    final String pen = engine.touch("PenFingerPolicy", "");
    // Pen fingers show checked only for a stored "Allow", so an empty value counts as off; saving
    // writes "Allow" or "Ignore".
    askedCheckRow(rows, R.string.options_pen_fingers, "Allow".equalsIgnoreCase(pen),
        v -> {
          engine.setTouch("PenFingerPolicy", v ? "Allow" : "Ignore");
          return true;
        });
    holdTip(rows, R.string.options_pen_fingers,
        getString(R.string.options_pen_fingers_tip));
    if (TOUCH_BUTTONS_EDITOR_OFFERED) {
      touchButtonsRow(rows, engine);
    }
    if (mouseKeyboard) {
      // Mouse and keyboard: the hotkey bindings follow.
      hotkeys.addTo(rows);
    }
  }

  /** A touch setting as a slider between low and high, saved when released. */
  private void touchRow(LinearLayout rows, int label, EngineSettings engine,
      String key, int dflt, int low, int high, int format) {
    int value;
    try {
      // Parsed as a float and rounded, so "10.6" reads as 11; an unparsable value falls back to
      // the default, and the result is clamped to low..high.
      value = Math.round(Float.parseFloat(engine.touch(key, Integer.toString(dflt))));
    } catch (NumberFormatException e) {
      value = dflt;
    }
    value = Math.max(low, Math.min(high, value));
    final TextView read = text(getString(format, value),
        activity.board.small, activity.art.text());
    // The slider position is the value's share of the range; tap slop 10 in 4..24 sits at
    // (10-4)*100/20 = 30, and 30 maps back to 4 + round(30*20/100) = 10.
    sliderRow(rows, label, Math.round((value - low) * 100f / (high - low)), null, null,
        (p, committed) -> {
          int v = low + Math.round(p * (high - low) / 100f);
          read.setText(getString(format, v));
          if (committed) {
            engine.setTouch(key, Integer.toString(v));
          }
        }, read);
  }

  /**
   * The HUD scale, from 100% to 150%.
   */
  private void hudScaleRow(LinearLayout rows, final EngineSettings engine) {
    int percent = engine.hudScalePercent();
    final TextView read = text(getString(R.string.options_percent, percent),
        activity.board.small, activity.art.text());
    // Steps of 5.
    sliderRow(rows, R.string.options_hud_scale,
        Math.round((percent - 100) * 100f / 50f), null, null, (p, committed) -> {
          // The position is snapped to 11 values from 100 to 150; position 47 gives round(4.7) =
          // 5, so 125, and 125 starts the slider at (125-100)*2 = 50.
          int value = 100 + Math.round(p * 10 / 100f) * 5;
          read.setText(getString(R.string.options_percent, value));
          if (committed) {
            engine.setHudScalePercent(value);
            TouchInputRouter router = TouchInputRouter.installedRouter();
            if (router != null) {
              // A running game's HUD gets the scale as a fraction, 125% as 1.25.
              router.setHudScale(value / 100f);
            }
          }
        }, read);
  }

  private void touchButtonsRow(LinearLayout rows, final EngineSettings engine) {
    final LauncherBoard board = activity.board;
    FrameLayout row = labelledRow(rows, R.string.options_touch_buttons);
    // The button is centred vertically in the row and sized for tablet or phone.
    float buttonH = board.tablet ? 96 : 72;
    place(row, button(getString(R.string.options_touch_buttons_edit),
        buttonH, board.tablet ? 34 : 24, v -> showTouchButtonsEditor(engine)), controlX(0),
        (board.rowH - buttonH) / 2f, board.tablet ? 420 : 280, buttonH);
  }

  /**
   * The drag editor for the on-screen touch buttons, with Mirror, Reset and
   * Done below it.
   */
  private void showTouchButtonsEditor(final EngineSettings engine) {
    final LauncherBoard board = activity.board;
    // The dialog leaves a margin around the board, and dialogBox may answer null, in which case
    // nothing is shown.
    float w = board.width - (board.tablet ? 160 : 60);
    float h = board.height - (board.tablet ? 120 : 40);
    FrameLayout box = activity.dialogs.dialogBox(w, h);
    if (box == null) {
      return;
    }
    float buttonGap = board.tablet ? 28 : 18;
    float buttonH = board.tablet ? 104 : 76;
    float inset = board.tablet ? 56 : 36;
    float aspect = board.width / board.height;
    // TouchHudGeometry.visible fills five values from the screen aspect and the HUD scale, and the
    // editor receives them as its bounds, in the same order.
    float[] hudRect = new float[5];
    float scale = engine.hudScalePercent() / 100f;
    TouchHudGeometry.visible(aspect, scale, hudRect);
    TouchHudEditor editor = new TouchHudEditor(engine.touchHudLayout(),
        hudRect[0], hudRect[1], hudRect[2], hudRect[3], hudRect[4]);
    // Only these elements can be moved here.
    editor.restrictTo(
        TouchHudLayout.Element.GROUPS,
        TouchHudLayout.Element.SHIFT,
        TouchHudLayout.Element.IDLE,
        TouchHudLayout.Element.HEROES);

    // The view saves each edit through engine::setTouchHudLayout.
    TouchLayoutView view = new TouchLayoutView(activity, editor, hudRect, activity.art.gold(),
        activity.art.text(), engine::setTouchHudLayout);
    place(box, view, inset, inset, w - inset * 2, h - inset * 2 - buttonH - buttonGap);

    // Three equal buttons, centred, each at most the cap wide.
    float available = w - inset * 2 - buttonGap * 2;
    float cap = board.tablet ? 460 : 320;
    // The width left between the insets and the two gaps is split in three and capped; on a
    // 1220-wide phone dialog, (1220-72-36)/3 is about 370, capped to 320, so the buttons span 996
    // and start at x 112.
    float buttonW = Math.min(cap, available / 3f);
    float footerY = h - inset - buttonH;
    float innerW = buttonW * 3 + buttonGap * 2;
    float rowX = (w - innerW) / 2f;
    place(box, button(getString(R.string.options_touch_mirror),
        buttonH, board.tablet ? 36 : 26, v -> view.mirror()), rowX, footerY, buttonW, buttonH);
    place(box, button(getString(R.string.options_touch_reset),
        buttonH, board.tablet ? 36 : 26, v -> view.reset()), rowX + buttonW + buttonGap, footerY, buttonW, buttonH);
    place(box, button(getString(R.string.options_touch_done),
        buttonH, board.tablet ? 36 : 26, v -> activity.dialogs.closeDialog()),
        rowX + (buttonW + buttonGap) * 2, footerY, buttonW, buttonH);
  }

  private void debuggingRows(LinearLayout rows) {
    final LauncherActivity a = activity;
    final LauncherBoard board = a.board;
    // Whether session logs are on also decides whether the report button is enabled below.
    final boolean on = AndroidSessionLog.enabled(a);
    // Turning session logs off is immediate; turning them on asks first.
    askedCheckRow(rows, getString(R.string.options_session_logs), on,
        v -> {
          // The predicate always answers false, so the box never flips itself; its mark changes
          // only through the repaint after setEnabled, and cancelling the question repaints with
          // logs still off.
          if (!v) {
            AndroidSessionLog.setEnabled(a, false);
            showOptions(TAB_DEBUGGING);
            return false;
          }
          a.dialogs.showQuestion(getString(R.string.session_logs_title),
              getString(R.string.session_logs_line),
              new CharSequence[] {
                glueLabel("CANCEL", getString(R.string.crash_logs_cancel)),
                getString(R.string.crash_logs_turn_on)
              },
              new Runnable[] {
                () -> showOptions(TAB_DEBUGGING),
                () -> {
                  AndroidSessionLog.setEnabled(a, true);
                  showOptions(TAB_DEBUGGING);
                }
              }, null, 12, true);
          return false;
        }, getString(R.string.options_session_logs_tip));
    EngineSettings engine = new EngineSettings(a);
    // Toggling experimental controls changes which layouts are selectable, so a running HUD is
    // routed again with the saved layout.
    checkRow(rows, R.string.options_experimental_controls,
        engine.experimentalControls(), v -> {
          engine.setExperimentalControls(v);
          // Re-route a live HUD in place, as a layout change does.
          TouchInputRouter router = TouchInputRouter.installedRouter();
          if (router != null) {
            router.setTouchLayout(engine.touchLayout());
          }
        });
    holdTip(rows, R.string.options_experimental_controls,
        getString(R.string.options_experimental_controls_tip));
    // The problem report, composed in the background, with the count of
    // marked moments beside its button.
    FrameLayout report = labelledRow(rows, R.string.options_report);
    // The report tip names where the report is written.
    tipMark(report, getString(R.string.options_report),
        board.rowH, getString(R.string.options_report_tip,
            CrashLogs.reportLocation(activity)));
    float buttonW = board.tablet ? 300 : 200;
    float buttonH = board.tablet ? 80 : 64;
    View makeButton = button(
        getString(makingReport ? R.string.options_report_making : R.string.options_report_make),
        buttonH, board.tablet ? 32 : 24, v -> makeReport());
    // The button is enabled only while session logs are on and no report is being made, and its
    // label switches to the making text meanwhile.
    makeButton.setEnabled(on && !makingReport);
    place(report, makeButton, controlX(0), (board.rowH - buttonH) / 2f, buttonW, buttonH);
    TextView marked = text("", board.body, activity.art.text());
    marked.setGravity(Gravity.CENTER_VERTICAL);
    place(report, marked, controlX(buttonW + (board.tablet ? 24 : 16)), 0,
        board.tablet ? 200 : 140, board.rowH);
    // The count beside the button stays empty until the catalog answers.
    showMarkedMoments(marked);

    FrameLayout purge = labelledRow(rows, R.string.options_delete_imported);
    float purgeW = board.tablet ? 300 : 200;
    float purgeH = board.tablet ? 80 : 64;
    place(purge, button(getString(R.string.options_delete_imported_button),
        purgeH, board.tablet ? 32 : 24, v -> a.customContent.askDeleteImported()),
        controlX(0), (board.rowH - purgeH) / 2f, purgeW, purgeH);
    // The campaign unlock rows come last on this tab.
    unlockRows(rows);
  }

  private void unlockRows(final LinearLayout rows) {
    final LauncherBoard board = activity.board;
    FrameLayout header = row(rows);
    TextView title = text(getString(R.string.options_unlock_campaigns),
        board.body, activity.art.text2());
    title.setGravity(Gravity.CENTER_VERTICAL);
    place(header, title, board.labelX, 0,
        board.contentW - board.pageFrame * 2 - board.labelX * 2, board.rowH);
    tipMark(header, getString(R.string.options_unlock_campaigns), board.rowH,
        getString(R.string.options_unlock_note));
    // The catalog's answer is used only if activity.generation then equals this value, one more
    // than it is now.
    final int generation = activity.generation + 1;
    // One-shot handoff from the load below, which repaints this tab.
    final List<com.normerel.zalsalix.launcher.GameCatalog.UnlockEntry> list = unlockEntries;
    unlockEntries = null;
    // A null list shows the none text too, while the load is still running.
    if (list == null || list.isEmpty()) {
      TextView none = text(getString(R.string.options_unlock_none),
          board.body, 0xFF808080);
      none.setGravity(Gravity.CENTER_VERTICAL);
      place(header, none, controlX(0), 0, board.contentW - board.controlX - board.pageFrame - 24,
          board.rowH);
    }
    if (list == null) {
      // The result is dropped when it is null, the generation moved on, the page is not the one
      // shown or another tab is open; otherwise it is handed over and the tab is repainted.
      activity.catalog.unlockEntries(entries -> {
        if (entries == null || generation != activity.generation
            || activity.shown != 1 || optionsTab != TAB_DEBUGGING) {
          return;
        }
        unlockEntries = entries;
        showOptions(TAB_DEBUGGING);
      });
      return;
    }
    for (final com.normerel.zalsalix.launcher.GameCatalog.UnlockEntry entry : list) {
      // The predicate always answers false, so each mark changes only through the repaint that
      // setUnlocked requests.
      askedCheckRow(rows, glueLabel(entry.name, entry.name).toString(), entry.unlocked, v -> {
        // Turning an entry on asks once.
        if (v && !activity.preferences.getBoolean("campaignUnlockAsked", false)) {
          activity.dialogs.showQuestion(getString(R.string.unlock_title),
              getString(R.string.unlock_line),
              new CharSequence[] {
                glueLabel("CANCEL", getString(R.string.unlock_cancel)),
                getString(R.string.unlock_turn_on)
              },
              new Runnable[] {
                () -> showOptions(TAB_DEBUGGING),
                () -> {
                  activity.preferences.edit().putBoolean("campaignUnlockAsked", true).apply();
                  setUnlocked(entry, true);
                }
              }, null, 12, true);
          return false;
        }
        setUnlocked(entry, v);
        return false;
      });
    }
  }

  /**
   * Collect the problem report off the UI thread, then have the catalog
   * write it.
   */
  private void makeReport() {
    // A second tap while a report is in progress does nothing.
    if (makingReport) {
      return;
    }
    makingReport = true;
    // The repaint shows the disabled making button before any work starts.
    showOptions(TAB_DEBUGGING);
    new Thread(() -> {
      ProblemReport.Request request;
      try {
        // Reading the logs runs on a worker thread; a RuntimeException there ends as a failed
        // report on the UI thread.
        request = CrashLogs.reportRequest(activity);
      } catch (RuntimeException unreadable) {
        activity.runOnUiThread(() -> reportMade(null, null));
        return;
      }
      // The catalog call itself is made back on the UI thread, with the private folder and the
      // device's time zone, and reports to reportWritten.
      activity.runOnUiThread(() -> activity.catalog.problemReport(
          request, CrashLogs.privateFolder(activity), ZoneId.systemDefault(),
          this::reportWritten));
    }, "problem-report").start();
  }

  /** The report is written: copy it so the player can find it, then say so. */
  private void reportWritten(ProblemReport.Result result) {
    // A null result from the catalog ends as a failed report.
    if (result == null) {
      reportMade(null, null);
      return;
    }
    new Thread(() -> {
      String published;
      try {
        // Copying runs on its own thread; an IOException or RuntimeException is logged and leaves
        // published null, which reportMade reports as not copied.
        published = CrashLogs.publish(activity, result.file);
      } catch (IOException | RuntimeException copied) {
        Log.e("Zalsalix", "Unable to copy the report for the player", copied);
        published = null;
      }
      final String result_ = published;
      activity.runOnUiThread(() -> reportMade(result, result_));
    }, "problem-report-copy").start();
  }

  private void reportMade(ProblemReport.Result result, String published) {
    // The flag is cleared before repainting, so the button comes back enabled, but the repaint
    // happens only while the page is shown on the debugging tab.
    makingReport = false;
    if (activity.shown == 1 && optionsTab == TAB_DEBUGGING) {
      showOptions(TAB_DEBUGGING);
    }
    if (result == null) {
      activity.dialogs.showMessage(getString(R.string.options_report),
          getString(R.string.options_report_failed));
      return;
    }
    // Size in MiB to one decimal, with Locale.ROOT so the decimal point is always a dot; 3670016
    // bytes shows as "3.5 MB".
    String size = String.format(Locale.ROOT, "%.1f MB",
        Double.valueOf(result.size / (1024d * 1024d)));
    // Without a copy, name where the written report stays.
    String where = published != null ? getString(R.string.options_report_done,
        published, size) : getString(R.string.options_report_not_copied,
        CrashLogs.reportLocation(activity));
    // Anything left out of the report is listed on an extra line, joined with "; ".
    if (!result.leftOut.isEmpty()) {
      where += "\n" + getString(R.string.options_report_left_out,
          String.join("; ", result.leftOut));
    }
    final String finalWhere = where;
    // OK, copy the issue text, or share the report file.
    activity.dialogs.showQuestion(getString(R.string.options_report),
        finalWhere,
        new CharSequence[] {
          glueLabel("OK", getString(R.string.options_report_ok)),
          getString(R.string.options_report_copy),
          getString(R.string.options_report_share)
        },
        new Runnable[] {
          () -> {
          },
          () -> {
            ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service, nothing is copied and no toast appears.
            if (clipboard != null) {
              clipboard.setPrimaryClip(ClipData
                  .newPlainText("Zalsalix bug report", result.issueText));
              Toast.makeText(activity,
                  R.string.options_report_copied, Toast.LENGTH_SHORT).show();
            }
          },
          () -> {
            try {
              CrashLogs.share(activity, result.file, "Zalsalix bug report");
            } catch (RuntimeException failed) {
              activity.dialogs.showMessage(getString(R.string.options_report),
                  getString(R.string.options_report_failed));
            }
          }
        }, null, 12, true);
  }

  /**
   * Set a campaign's unlock flag, drop the loaded campaigns and repaint this
   * tab if it is still the one shown.
   */
  private void setUnlocked(com.normerel.zalsalix.launcher.GameCatalog.UnlockEntry entry, boolean unlocked) {
    final LauncherActivity a = activity;
    // The generation is captured at the call, so a page repainted or left since then is not
    // repainted when the catalog answers.
    final int generation = a.generation;
    a.catalog.setCampaignUnlocked(entry.section, unlocked, ok -> {
      // The loaded campaigns are dropped whatever the outcome, so they are read again with the new
      // flag.
      a.campaigns = null;
      if (generation == a.generation && a.shown == 1) {
        showOptions(TAB_DEBUGGING);
      }
    });
  }

  /** The about tab: this launcher and the project it stands on. */
  private void aboutRows(LinearLayout rows) {
    // The launcher row shows the build line from the home page.
    infoRow(rows, R.string.options_launcher, activity.homePage.buildLine(), false);
    launcherLanguageRow(rows);
    infoRow(rows, R.string.options_engine, getString(R.string.options_engine_value),
        false);
    infoRow(rows, R.string.options_license, getString(R.string.options_license_value),
        false);
    infoRow(rows, R.string.options_source_code, ProjectLink.shortUrl(), false);
    final View sourceRow = rows.getChildAt(rows.getChildCount() - 1);
    sourceRow.setContentDescription(getString(R.string.options_source_code));
    // Tapping opens the project page.
    onTap(sourceRow, false, v -> {
      try {
        activity.startActivity(new Intent(
            Intent.ACTION_VIEW, Uri.parse(ProjectLink.url())));
      } catch (RuntimeException noBrowser) {
        // Nothing can open it: leave it.
      }
    });
    infoRow(rows, R.string.options_art, getString(R.string.options_art_value), false);
    // The update check is a launcher preference, on unless turned off.
    askedCheckRow(rows, R.string.options_check_updates,
        activity.preferences.getBoolean("updateCheck", true),
        v -> {
          activity.preferences.edit().putBoolean("updateCheck", v).apply();
          return true;
        });
    String skipped = activity.preferences.getString("updateSkipped", "");
    // The skipped update row appears only when a build was skipped.
    if (!skipped.isEmpty()) {
      infoRow(rows, R.string.options_skipped_update,
          getString(R.string.options_skipped_update_value, skipped), false);
      final View skippedRow = rows.getChildAt(rows.getChildCount() - 1);
      // Tapping forgets the skipped build.
      onTap(skippedRow, false, v -> {
        activity.preferences.edit().remove("updateSkipped").apply();
        showOptions(TAB_ABOUT);
      });
      skippedRow.setContentDescription(getString(R.string.options_skipped_update));
    }
  }

  private void gameDataRows(LinearLayout rows) {
    // An installed game is read as CASC, anything else as a plain folder, and the same choice
    // picks the DataFolderCheck kind below.
    boolean installed = activity.homePage.installedGame();
    infoRow(rows, R.string.options_source, getString(
        installed ? R.string.options_source_casc : R.string.options_source_folder), false);
    // A long path is ellipsised at its start.
    infoRow(rows, R.string.options_folder, activity.homePage.dataFolder(), true);
    String version = activity.homePage.dataVersion();
    // Outer spaces and parentheses are stripped, so " (1.2.3) " shows as "1.2.3"; an empty version
    // shows the unknown text.
    infoRow(rows, R.string.options_version,
        version.isEmpty() ? getString(R.string.options_version_unknown)
            : version.trim().replace("(", "").replace(")", ""), false);
    DataFolderCheck.Kind kind = installed
        ? DataFolderCheck.Kind.CASC : DataFolderCheck.Kind.FOLDER;
    File folder = new File(activity.homePage.dataFolder());
    String locale = DataFolderCheck.locale(kind, folder);
    List<String> locales = DataFolderCheck.locales(kind, folder);
    // Only with two or more locales is there a choice; otherwise the detected locale is shown, or
    // the not stated text when it is empty.
    if (locales.size() > 1) {
      // More than one language installed: offer the choice.
      String[] choices = new String[locales.size()];
      for (int i = 0; i < choices.length; i++) {
        choices[i] = GameLanguage.displayName(locales.get(i));
      }
      EngineSettings engine = new EngineSettings(activity);
      // The saved language wins over the detected locale; a value not in the list gives indexOf
      // -1, clamped to the first choice.
      String current = engine.language().isEmpty() ? locale : engine.language();
      radioRow(rows, R.string.options_language, choices, null,
          Math.max(0, locales.indexOf(current)), i -> chooseLanguage(engine, locales.get(i)),
          null, getString(R.string.options_language_note));
    } else {
      infoRow(rows, R.string.options_locale,
          locale.isEmpty() ? getString(R.string.options_not_stated) : locale, false,
          getString(R.string.options_locale_note));
    }
    // File, readability and packer rows are shown only for a plain folder.
    if (!installed) {
      String files = DataFolderCheck.describe(kind, folder);
      final TextView filesRow = infoRow(rows, R.string.options_files, files, false);
      // A folder already checked needs no walk; otherwise the unreadable
      // count is filled in when the walk finishes.
      DataFolderCheck.Readability count = DataFolderCheck.lastReadability(folder);
      // A count already known for this folder is used at once; otherwise the row shows the bare
      // files line until the walk fills it in.
      if (count != null) {
        filesRow.setText(filesText(files, count));
      } else {
        walkReadability(filesRow, folder, files);
      }
      String packer = DataFolderCheck.packerTool(folder);
      infoRow(rows, R.string.options_packer,
          packer.isEmpty() ? getString(R.string.options_not_stated) : packer, false);
    }

    boolean reforged = SkinCache.hasReforged(activity);
    boolean hd = SkinCache.hasGraphics(activity, GraphicsSet.REFORGED);
    boolean de = SkinCache.hasGraphics(activity, GraphicsSet.DE);
    infoRow(rows, R.string.options_reforged_ui,
        getString(reforged ? R.string.options_found : R.string.options_missing), false);
    infoRow(rows, R.string.options_hd_graphics,
        getString(hd ? R.string.options_found : R.string.options_missing_classic), false);
    infoRow(rows, R.string.options_de_graphics,
        getString(de ? R.string.options_found : R.string.options_missing_classic), false);
    // Recordings are shown as a count out of the number of scenes, or the missing text when there
    // are none.
    int recordings = activity.art.recordings();
    infoRow(rows, R.string.options_backgrounds, recordings == 0
        ? getString(R.string.options_backgrounds_missing)
        : getString(R.string.options_backgrounds_count,
            recordings, SkinArt.SCENES.length), false);

    final LauncherBoard board = activity.board;
    FrameLayout buttons = row(rows);
    float buttonW = board.tablet ? 480 : 300;
    float buttonH = board.tablet ? 112 : 80;
    // Change opens game data selection; Recheck, beside it, forgets the check and prepares the
    // data again.
    place(buttons, button(getString(R.string.options_change), buttonH,
        board.tablet ? 36 : 26, v -> activity.openGameData()), board.labelX,
        (board.rowH - buttonH) / 2f, buttonW, buttonH);
    place(buttons, button(getString(R.string.options_recheck), buttonH,
        board.tablet ? 36 : 26, v -> recheck()), board.labelX + buttonW + (board.tablet ? 32 : 24),
        (board.rowH - buttonH) / 2f, buttonW, buttonH);
    customContentRows(rows, buttonW, buttonH);
    profileStorageRows(rows);
  }

  /** Where the saved games live, and the switch between the two places. */
  private void profileStorageRows(LinearLayout rows) {
    boolean wanted = ProfileStorageAndroid.wanted(activity);
    // The switch only records the wish and repaints; the place actually used is reported by
    // ProfileStorageAndroid.active.
    checkRow(rows, R.string.options_profiles_shared, wanted, v -> {
      ProfileStorageAndroid.setWanted(activity, v);
      showOptions(TAB_GAME_DATA);
    });
    String state = ProfileStorageAndroid.state();
    File active = ProfileStorageAndroid.active();
    // Shared storage failed: a restart would not change where the games live.
    boolean misreported = "noaccess".equals(state) || "unwritable".equals(state)
        || "failed".equals(state);
    // The shown text is the active path when there is one, otherwise a message for the failure
    // state, otherwise the private-storage text.
    String shown = active != null ? active.getAbsolutePath()
        : "noaccess".equals(state) ? getString(R.string.options_profiles_noaccess)
        : "unwritable".equals(state) ? getString(R.string.options_profiles_unwritable)
        : "failed".equals(state) ? getString(R.string.options_profiles_failed)
        : getString(R.string.options_profiles_private);
    TextView where = infoRow(rows, R.string.options_profiles_where,
        (wanted != (active != null)) && !misreported
            ? getString(R.string.options_profiles_restart, shown) : shown,
        active != null);
    // Only for the no-access state on API 30 and up does tapping the row open the all-files access
    // settings for this package.
    if ("noaccess".equals(state) && Build.VERSION.SDK_INT >= 30) {
      View row = rows.getChildAt(rows.getChildCount() - 1);
      // Tapping opens the system page that grants all-files access.
      onTap(row, false, v -> activity.startActivity(new Intent(
          Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
          Uri.parse("package:" + activity.getPackageName()))));
      row.setContentDescription(where.getText());
    }
  }

  /** Forget the folder check and prepare the data again, back to Game Data. */
  private void recheck() {
    // Forgetting the folder check and invalidating the cache force the prep page to redo both.
    DataFolderCheck.forget(new File(activity.homePage.dataFolder()));
    activity.cache.invalidate();
    // afterPrep is set to 1 and optionsTab to Game Data before showPrep, as chooseLanguage and
    // chooseSkin also do before the prep page.
    activity.afterPrep = 1;
    optionsTab = TAB_GAME_DATA;
    activity.prepPage.showPrep();
  }

  /**
   * Switch the game data language and come back to Game Data, preparing the
   * skin cache first when it is no longer current.
   */
  private void chooseLanguage(EngineSettings settings, String locale) {
    // Choosing the saved language again does nothing.
    if (locale.equals(settings.language())) {
      return;
    }
    settings.setLanguage(locale);
    // The content is reloaded and the skin cache rebuilt for the new language; a cache that is
    // already current lets the tab repaint at once without the prep page.
    activity.reloadContent();
    // The same skin as before, for the new language.
    activity.cache = SkinCache.forConfiguration(activity, activity.ini,
        activity.cache.reforged() ? "reforged" : "classic");
    optionsTab = TAB_GAME_DATA;
    if (activity.cache.isCurrent()) {
      showOptions(TAB_GAME_DATA);
      return;
    }
    activity.afterPrep = 1;
    activity.prepPage.showPrep();
  }

  /** The custom content folder: choose one, or clear it. */
  private void customContentRows(LinearLayout rows, float buttonW, float buttonH) {
    LauncherBoard board = activity.board;
    File picked = activity.customContent.folder();
    infoRow(rows, R.string.options_custom_folder,
        picked == null ? getString(R.string.options_custom_none)
            : picked.getAbsolutePath(), picked != null);
    FrameLayout buttons = row(rows);
    // The choose button is 1.6 times the given width, 480 on a phone where buttonW is 300.
    float wideButton = buttonW * 1.6f;
    place(buttons, button(getString(R.string.options_custom_choose), buttonH,
        board.tablet ? 32 : 22, v -> activity.customContent.chooseFolder()),
        board.labelX, (board.rowH - buttonH) / 2f, wideButton, buttonH);
    // Clear is offered only once a folder has been picked, placed after the choose button and a
    // gap.
    if (picked != null) {
      place(buttons, button(getString(R.string.options_custom_clear), buttonH,
          board.tablet ? 36 : 26, v -> activity.customContent.clear()), board.labelX + wideButton
              + (board.tablet ? 32 : 24), (board.rowH - buttonH) / 2f, buttonW, buttonH);
    }
  }

  /** The files line, with the unreadable count added when there are any. */
  private String filesText(String files, DataFolderCheck.Readability count) {
    // An unreadable count of zero leaves the files line as it is.
    return count.unreadable == 0 ? files
        : getString(R.string.options_files_unreadable, files, count.unreadable);
  }

  /**
   * Fill in a classic folder's unreadable count off the UI thread, for the row
   * still showing THIS folder. Only one walk runs at a time; it walks again
   * when the folder changed while it ran.
   */
  private void walkReadability(TextView filesRow, File folder, String files) {
    // These are written on every call, even when a walk is running, so that walk picks up the
    // newest row, folder and files line.
    readabilityRow = filesRow;
    readabilityFolder = folder;
    readabilityFiles = files;
    // When a walk already runs, this call only leaves the new target for it.
    if (!readabilityWalking.compareAndSet(false, true)) {
      return;
    }
    new Thread(() -> {
      try {
        while (true) {
          // Each pass walks a snapshot of the newest folder, and its result is posted only if that
          // folder is still the newest when the UI thread runs.
          File target = readabilityFolder;
          // A failed walk leaves the bare files line.
          DataFolderCheck.Readability count = null;
          try {
            count = DataFolderCheck.readability(target, Integer.MAX_VALUE, 0);
          } catch (RuntimeException notReadable) {
            // Leave the row as it stands.
          }
          final DataFolderCheck.Readability result = count;
          activity.runOnUiThread(() -> {
            if (target.equals(readabilityFolder)) {
              readabilityRow.setText(
                  result != null ? filesText(readabilityFiles, result) : readabilityFiles);
            }
          });
          // The thread ends when no newer folder arrived during the pass; otherwise it loops and
          // walks the new one.
          if (target.equals(readabilityFolder)) {
            return;
          }
          // The folder changed while this walk ran: walk the new one.
        }
      } finally {
        // The flag is cleared however the loop ends, so a later call can start a walk.
        readabilityWalking.set(false);
      }
    }, "DataFolderReadability").start();
  }

  // ---- local helpers over LauncherViews ----

  private float controlX(float offset) {
    LauncherBoard board = activity.board;
    // Rows sit inside the pageFrame inset, so the page-level controlX is shifted back by it;
    // controlX 600 with pageFrame 20 gives 580.
    return board.controlX - board.pageFrame + offset;
  }

  /** A row of the options list, with a rule above every row but the first. */
  public FrameLayout row(LinearLayout rows) {
    final LauncherBoard board = activity.board;
    FrameLayout row = new FrameLayout(activity);
    // The first row gets no rule; every other row gets a faint white line at least 1px tall at its
    // top.
    if (rows.getChildCount() > 0) {
      View rule = new View(activity);
      rule.setBackgroundColor(0x14FFFFFF);
      row.addView(rule, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, Math.max(1, px(2))));
    }
    // Rows are fixed at rowH, and only radioRow changes that height afterwards; the tablet shrink
    // in showOptions relies on these fixed heights.
    rows.addView(row, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, px(board.rowH)));
    return row;
  }

  /** A row with a gold label on the left. */
  private FrameLayout labelledRow(LinearLayout rows, String label) {
    String caption = label;
    final LauncherBoard board = activity.board;
    FrameLayout labelRow = row(rows);
    TextView labelText = text(caption, board.body, activity.art.gold());
    labelText.setGravity(Gravity.CENTER_VERTICAL);
    // The label ends 16 units before the control column.
    place(labelRow, labelText, board.labelX, 0, board.controlX - board.pageFrame - board.labelX - 16,
        board.rowH);
    return labelRow;
  }

  private FrameLayout labelledRow(LinearLayout rows, int label) {
    return labelledRow(rows, getString(label));
  }

  /** A labelled row showing a value; a path is ellipsised at its start. */
  private TextView infoRow(LinearLayout rows, int label, String value, boolean path, String tip) {
    final LauncherBoard board = activity.board;
    FrameLayout infoRow = labelledRow(rows, label);
    // A null tip adds no i mark.
    tipMark(infoRow, getString(label), board.rowH, tip);
    TextView valueText = text(value, board.body, activity.art.text());
    valueText.setGravity(Gravity.CENTER_VERTICAL);
    // Paths keep their end visible; other values keep their start.
    valueText.setEllipsize(path ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
    place(infoRow, valueText, controlX(0), 0, board.contentW - board.controlX - board.pageFrame - 24,
        board.rowH);
    // The value text is returned, not the row, so callers that need the row take the column's last
    // child.
    return valueText;
  }

  private TextView infoRow(LinearLayout rows, int label, String value, boolean path) {
    return infoRow(rows, label, value, path, null);
  }

  /** Attach a tip to the last row: read with it, shown on a long press. */
  public void holdTip(LinearLayout rows, int label, String tip) {
    // It acts on the last child, so it must run right after the row it describes; setting the
    // long-press listener replaces any that tipMark put on that row.
    final View last = rows.getChildAt(rows.getChildCount() - 1);
    last.setContentDescription(getString(label) + "\n" + tip);
    last.setOnLongClickListener(v -> {
      showHint(last, tip);
      return true;
    });
  }

  /** A small "i" after the label that shows the tip; a long press on the row shows it too. */
  private void tipMark(FrameLayout row, String label, float rowH, String tip) {
    if (tip == null) {
      return;
    }
    final LauncherBoard board = activity.board;
    // The mark is 36% of the row height, or of rowH if smaller.
    float size = Math.min(rowH, board.rowH) * 0.36f;
    // The label is measured in pixels and divided by the activity scale to get board units like
    // the other positions.
    float labelW = text(label, board.body, 0).getPaint().measureText(label) / activity.scale;
    float maxX = Math.max(board.labelX, board.controlX - board.pageFrame - 16) - size - 8;
    final TextView mark = text("i", board.small, activity.art.text2());
    mark.setGravity(Gravity.CENTER);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setStroke(Math.max(1, px(2)), activity.art.text2());
    mark.setBackground(ring);
    mark.setContentDescription(tip);
    onTap(mark, false, v -> showHint(mark, tip));
    // The mark sits 14 after the label but is clamped so it stays left of the control column.
    place(row, mark, Math.min(board.labelX + labelW + 14, maxX), (rowH - size) / 2f, size, size);
    row.setOnLongClickListener(v -> {
      showHint(mark, tip);
      return true;
    });
  }

  /**
   * A labelled slider, with optional low and high captions; a given read-out
   * replaces the high caption.
   */
  private void sliderRow(LinearLayout rows, int label, int value, String low, String high,
      LauncherKit.Slider.Listener listener, TextView read, String tip) {
    final LauncherBoard board = activity.board;
    FrameLayout sliderRow = labelledRow(rows, label);
    tipMark(sliderRow, getString(label), board.rowH, tip);
    // Without a low caption it takes no width, and the slider starts at the control column.
    float lowW = low != null ? (board.tablet ? 90 : 72) : 0;
    float sliderW = board.tablet ? 720 : 380;
    if (low != null) {
      TextView lowText = text(low, board.small, activity.art.text());
      lowText.setGravity(Gravity.CENTER_VERTICAL);
      place(sliderRow, lowText, controlX(0), 0, lowW, board.rowH);
    }
    LauncherKit.Slider slider = new LauncherKit.Slider(activity, activity.art,
        px(board.control * 0.5f), px(board.control));
    // Every caller here passes a position from 0 to 100 and maps it back in its own listener.
    slider.setValue(value);
    slider.setListener(listener);
    slider.setContentDescription(getString(label));
    place(sliderRow, slider, controlX(lowW), 0, sliderW, board.rowH);
    // A given read-out takes the high caption's place, so the listener can update it as the slider
    // moves.
    TextView highText = read != null ? read : text(high, board.small, activity.art.text());
    highText.setGravity(Gravity.CENTER_VERTICAL);
    place(sliderRow, highText, controlX(sliderW + lowW + (board.tablet ? 20 : 12)), 0,
        board.tablet ? 240 : 140, board.rowH);
  }

  private void sliderRow(LinearLayout rows, int label, int value, String low, String high,
      LauncherKit.Slider.Listener listener, TextView read) {
    sliderRow(rows, label, value, low, high, listener, read, null);
  }

  private void sliderRow(LinearLayout rows, int label, int value, String low, String high,
      LauncherKit.Slider.Listener listener) {
    sliderRow(rows, label, value, low, high, listener, null);
  }

  /**
   * A labelled row of radio choices. A disabled choice shows the locked note
   * when tapped; a choice tip shows on a long press.
   */
  public void radioRow(LinearLayout rows, int label, String[] choices, boolean[] enabled,
      int selected, IntConsumer action, String lockedNote, String tip, String[] choiceTips) {
    final LauncherBoard board = activity.board;
    TextView[] texts = new TextView[choices.length];
    float[] widths = new float[choices.length];
    for (int i = 0; i < choices.length; i++) {
      boolean on = enabled == null || enabled[i];
      texts[i] = text(choices[i], board.body, on ? activity.art.text() : 0xFF808080);
      // Choice widths are measured in board units so radioPlaces can decide where each choice goes
      // and whether the label needs its own line.
      widths[i] = texts[i].getPaint().measureText(choices[i]) / activity.scale;
    }
    LauncherBoard.RadioPlaces places = board.radioPlaces(widths,
        board.contentW - board.pageFrame * 2);
    FrameLayout radioRow = row(rows);
    // The row height comes from the placement, not rowH, so a wrapped row grows.
    radioRow.getLayoutParams().height = px(places.height);
    TextView labelText = text(getString(label), board.body, activity.art.gold());
    labelText.setGravity(Gravity.CENTER_VERTICAL);
    place(radioRow, labelText, board.labelX, 0,
        (places.ownLine ? board.contentW - board.pageFrame * 2 : board.controlX - board.pageFrame)
            - board.labelX - 16, places.labelH);
    tipMark(radioRow, getString(label), places.labelH, tip);
    final LauncherKit.RadioDrawable[] dots = new LauncherKit.RadioDrawable[choices.length];
    // The selection lives in a one-element array so every choice's tap handler can read and change
    // it.
    final int[] current = { selected };
    for (int i = 0; i < choices.length; i++) {
      final int index = i;
      boolean on = enabled == null || enabled[i];
      final LinearLayout choice = new LinearLayout(activity);
      choice.setGravity(Gravity.CENTER_VERTICAL);
      dots[i] = new LauncherKit.RadioDrawable(activity.art);
      dots[i].set(i == selected, on);
      View dot = new View(activity);
      dot.setBackground(dots[i]);
      choice.addView(dot, new LinearLayout.LayoutParams(px(board.control), px(board.control)));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
      params.leftMargin = px(14);
      choice.addView(texts[i], params);
      choice.setEnabled(on);
      // A disabled choice with a locked note is enabled again only so a tap or a long press can
      // show the note; it never calls the action.
      if (!on && lockedNote != null) {
        choice.setEnabled(true);
        onTap(choice, false, v -> showHint(choice, lockedNote));
        choice.setOnLongClickListener(v -> {
          showHint(choice, lockedNote);
          return true;
        });
      }
      if (on && choiceTips != null && choiceTips[i] != null) {
        choice.setContentDescription(choices[i] + "\n" + choiceTips[i]);
        // Read at press time, so tips updated after this row was built show.
        choice.setOnLongClickListener(v -> {
          showHint(choice, choiceTips[index]);
          return true;
        });
      }
      // Tapping the selected choice again does nothing; otherwise the dots swap before the action
      // runs.
      if (on) {
        onTap(choice, false, v -> {
          int was = current[0];
          if (was == index) {
            return;
          }
          dots[was].set(false, true);
          current[0] = index;
          dots[index].set(true, true);
          action.accept(index);
        });
      }
      place(radioRow, choice, places.x[i], places.choicesY, places.w[i], board.rowH);
    }
  }

  private void radioRow(LinearLayout rows, int label, String[] choices, boolean[] enabled,
      int selected, IntConsumer action, String lockedNote) {
    // Overloads fill the missing tip, choice tips and locked note with null.
    radioRow(rows, label, choices, enabled, selected, action, lockedNote, null);
  }

  public void radioRow(LinearLayout rows, int label, String[] choices, boolean[] enabled,
      int selected, IntConsumer action, String lockedNote, String tip) {
    radioRow(rows, label, choices, enabled, selected, action, lockedNote, tip, null);
  }

  public void radioRow(LinearLayout rows, int label, String[] choices, boolean[] enabled,
      int selected, IntConsumer action) {
    radioRow(rows, label, choices, enabled, selected, action, null);
  }

  /**
   * The launcher's own language.
   */
  private void launcherLanguageRow(LinearLayout rows) {
    final LauncherBoard board = activity.board;
    String caption = getString(R.string.options_launcher_language);
    FrameLayout language = labelledRow(rows, caption);
    tipMark(language, caption,
        board.rowH, getString(R.string.options_launcher_language_tip));
    float buttonH = board.tablet ? 96 : 72;
    // The dropdown shows the names with the current language selected, and a pick takes the code
    // at the same index.
    place(language, dropdown(LauncherLanguage.names(), LauncherLanguage.index(LauncherLanguage.current()),
        true, buttonH, board.body, i -> chooseLauncherLanguage(LauncherLanguage.codes()[i])),
        controlX(0), (board.rowH - buttonH) / 2f, board.tablet ? 640 : 400, buttonH);
  }

  private void chooseLauncherLanguage(String tag) {
    // The tag is saved before it is applied, and the repaint draws the page in the new language.
    activity.preferences.edit().putString("LauncherLanguage", tag).apply();
    LauncherLanguage.use(tag);
    // Repaint the About tab in the new language.
    showOptions(TAB_ABOUT);
  }

  private void checkRow(LinearLayout rows, int label, boolean value, Consumer<Boolean> action) {
    // A plain check row accepts every press.
    askedCheckRow(rows, label, value, v -> {
      action.accept(v);
      return true;
    });
  }

  private void askedCheckRow(LinearLayout rows, int label, boolean value, Predicate<Boolean> action) {
    askedCheckRow(rows, getString(label), value, action);
  }

  /** A checkbox row: a vetoed press keeps its previous mark. */
  private void askedCheckRow(LinearLayout rows, String label, boolean value,
      Predicate<Boolean> action) {
    // Without a note, no i mark is added.
    askedCheckRow(rows, label, value, action, null);
  }

  private void askedCheckRow(LinearLayout rows, String label, boolean value,
      Predicate<Boolean> action, String note) {
    String captionText = label;
    final LauncherBoard board = activity.board;
    FrameLayout checkRow = labelledRow(rows, captionText);
    final LauncherKit.CheckDrawable box = new LauncherKit.CheckDrawable(activity.art);
    box.setChecked(value);
    View hit = new View(activity);
    hit.setBackground(box);
    place(checkRow, hit, controlX(0), (board.rowH - board.control) / 2f, board.control, board.control);
    // The held value mirrors the drawn mark; the action gets the proposed new value, and only a
    // true answer flips the mark.
    final boolean[] held = { value };
    // The whole row is the tap target, not just the box.
    onTap(checkRow, false, v -> {
      if (action.test(!held[0])) {
        box.setChecked(held[0] = !held[0]);
      }
    });
    checkRow.setContentDescription(captionText);
    tipMark(checkRow, captionText, board.rowH, note);
  }

  private void chooseSkin(boolean wantedReforged) {
    String skin = wantedReforged ? "reforged" : "classic";
    activity.preferences.edit().putString("skin", skin).apply();
    // The chosen skin is saved first; the tab repaints at once when the rebuilt cache is current,
    // otherwise the prep page runs.
    activity.cache = SkinCache.forConfiguration(activity, activity.ini, skin);
    if (activity.cache.isCurrent()) {
      showOptions(TAB_GRAPHICS);
      return;
    }
    activity.afterPrep = 1;
    activity.prepPage.showPrep();
  }

  /** The tip saying when a setting applies, or null. */
  private String appliesTip(LauncherOptions.Applies applies) {
    String tag = applies.tip;
    // The tip is a string resource name; a null name gives no tip.
    return tag == null ? null : getString(stringId(tag));
  }

  public int stringId(String name) {
    // Resolves a string resource by name, which gives 0 when no such string exists.
    return activity.getResources().getIdentifier(name, "string", activity.getPackageName());
  }

  private String[] layoutTexts(final TouchLayout[] selectable, final String suffix) {
    String[] labels = new String[selectable.length];
    for (int i = 0; i < selectable.length; i++) {
      // For a layout with textKey k, the names are "options_layout_k" and "options_layout_k_tip".
      labels[i] = stringNamed("options_layout_" + selectable[i].textKey + suffix);
    }
    return labels;
  }

  /**
   * Show the count of marked moments, in red, once the catalog has it and it
   * is above zero.
   */
  private void showMarkedMoments(final TextView view) {
    activity.catalog.markedMoments(count -> {
      // A null or zero count leaves the text empty; otherwise the count is shown in square
      // brackets using the glue colour codes.
      if (count != null && count > 0) {
        view.setText(LauncherKit.glueText("[|cFFFF3B30" + count + "|r]"));
      }
    });
  }
}
