package com.normerel.zalsalix.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.BuildOrigin;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.PlayerIcons;
import com.normerel.zalsalix.launcher.ProfileProgress;
import com.normerel.zalsalix.launcher.SkinArt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The home page, and the rail shell the other launcher pages are built on.
 */
final class HomePage extends LauncherViews {
  private static final float BADGE_W = 380.0F;
  private static final float NAME_ICON = 0.4F;
  /** The notification dot on the LAN holder. */
  private View lanDot;
  /** The star overlay lit on the LAN holder. */
  private View lanGlow;

  public HomePage(LauncherActivity activity) {
    super(activity);
  }

  /** The build origin notice on the home page. */
  private void addBuildBadge(FrameLayout p) {
    if (!showsBuildBadge()) {
      return;
    }
    String tooltip = ZalsalixApplication.originLabel(activity);
    LauncherBoard b = activity.board;
    TextView badge = text(BuildOrigin.notice(tooltip), b.tablet ? 24 : 18, LauncherKit.GOLD);
    badge.setSingleLine(false);
    badge.setMaxLines(2);
    // A tap opens the project page.
    onTap(badge, false, v -> {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectLink.url())));
      } catch (RuntimeException e) {
        // No browser to take it.
      }
    });
    if (b.tablet) {
      // The tablet notice covers 1694 to 1762. For that reason the footer's version line drops
      // from 1730 to 1766 whenever the notice shows.
      place(p, badge, 48, 1694, 560, 68);
    } else {
      // Right-aligned under the profile chip.
      badge.setGravity(Gravity.END);
      // The notice is BADGE_W wide and ends at the chip's right edge. For example, chipRight 1800
      // gives a left edge of 1420. It sits 6 below the chip.
      float right = b.chipRight();
      float left = right - BADGE_W;
      place(p, badge, left, b.chipY + b.chipH + 6, right - left, 52);
    }
  }

  /**
   * The edition switch icon in a phone's bottom right corner, with the version line beside it.
   * The icon shows the edition a tap switches to.
   */
  private void addEditionIcons(FrameLayout p, boolean roc) {
    LauncherActivity a = activity;
    LauncherBoard b = a.board;
    Bitmap face = a.art.bitmap(SkinArt.editionIcon(roc ? 1 : 0, 0));
    // Without face art, neither the icon nor the version line is added.
    if (face == null) {
      return;
    }
    ImageView icon = new ImageView(activity);
    icon.setScaleType(ImageView.ScaleType.FIT_XY);
    StateListDrawable state = new StateListDrawable();
    Bitmap glow = a.art.bitmap(SkinArt.editionIcon(roc ? 1 : 0, 1));
    if (glow != null) {
      state.addState(new int[] {android.R.attr.state_pressed},
          new android.graphics.drawable.BitmapDrawable(a.getResources(), glow));
    }
    // The pressed face has to be added before this catch-all. A state list takes the first entry
    // that matches, and an empty state set matches every state, so adding it first would hide the
    // pressed face.
    state.addState(new int[0],
        new android.graphics.drawable.BitmapDrawable(a.getResources(), face));
    icon.setImageDrawable(state);
    icon.setContentDescription(roc ? "The Frozen Throne" : "Reign of Chaos");
    onTap(icon, false, v -> {
      // Switching the edition, then rebuilding home, brings in the other scene and logo.
      chooseEdition(roc ? "tft" : "roc");
      showHome();
    });
    // The 96-square icon is inset 16 from the right and 44 from the bottom.
    place(p, icon, b.width - 16 - 96, b.height - 44 - 96, 96, 96);
    TextView version = text(buildLine() + dataVersion(), 20, 0xFF8C8576);
    version.setSingleLine(true);
    // When the line is too long it is cut at the start, so the data version at the end stays
    // visible.
    version.setEllipsize(android.text.TextUtils.TruncateAt.START);
    version.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    version.setTextColor(roc ? 0xFFFFFFFF : 0xFF000000);
    // The version line shares the icon's right inset and starts at height - 40, just below the
    // icon, which ends at height - 44.
    place(p, version, b.width - 16 - 560, b.height - 40, 560, 34);
  }

  /** The data indicators, which open the options, and the music toggle, with the version line below. */
  private void addFooter(FrameLayout p) {
    LinearLayout bar = new LinearLayout(activity);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0x8C000000);
    int pad = px(20);
    int right = px(12);
    bar.setPadding(pad, 0, right, 0);
    // Classic always shows as found; only Reforged is actually checked.
    bar.addView(indicator(getString(R.string.launcher_classic), true));
    bar.addView(new View(activity), new LinearLayout.LayoutParams(px(18), 1));
    bar.addView(indicator(getString(R.string.launcher_reforged), SkinCache.hasReforged(activity)));
    onTap(bar, false, v -> activity.optionsPage.showOptions(4));
    // The stretch pushes the music toggle to the plate's right.
    bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    LinearLayout music = new LinearLayout(activity);
    music.setGravity(Gravity.CENTER_VERTICAL);
    music.addView(text(getString(R.string.launcher_music), 28, 0xFFE6E0D2));
    LauncherKit.CheckDrawable check = new LauncherKit.CheckDrawable(activity.art);
    check.setChecked(activity.preferences.getBoolean("music", true));
    View checkView = new View(activity);
    checkView.setBackground(check);
    LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(px(52), px(52));
    checkLp.leftMargin = px(12);
    music.addView(checkView, checkLp);
    music.setMinimumHeight(px(88));
    onTap(music, false, v -> {
      // The new state is read from the preference, using the same true default as when the
      // checkbox was set up. The preference stays the source of truth, not the drawable.
      boolean on = !activity.preferences.getBoolean("music", true);
      activity.preferences.edit().putBoolean("music", on).apply();
      check.setChecked(on);
      // This runs only after the preference has been written.
      activity.updateMusic();
    });
    bar.addView(music);
    place(p, bar, 24, 1600, 592, 88);
    TextView version = text(buildLine() + dataVersion(), 24, 0xFF8C8576);
    version.setPadding(px(20), 0, 0, 0);
    // A zero radius removes the shadow layer.
    version.setShadowLayer(0, 0, 0, 0);
    // Moved down when the build notice takes the line above.
    place(p, version, 24, showsBuildBadge() ? 1766 : 1730, 592, 48);
  }

  /**
   * One rail holder: the skin's holder frame where there is one, with a glue button inside.
   * The LAN holder also gets a hidden star overlay and notification dot.
   */
  private void addHolder(FrameLayout p, String label, float top, boolean selected, View.OnClickListener tap, boolean lanGlowSlot) {
    LauncherBoard b = activity.board;
    FrameLayout holder = new FrameLayout(activity);
    Bitmap frame = activity.art.bitmap("holder.png");
    // Reforged draws no frame, the same as a missing file.
    boolean drawn = frame != null && !activity.art.reforged();
    if (drawn) {
      ImageView face = new ImageView(activity);
      face.setScaleType(ImageView.ScaleType.FIT_XY);
      face.setImageBitmap(frame);
      holder.addView(face, new FrameLayout.LayoutParams(-1, -1));
    }
    // The button takes 59.4% of the holder height inside a frame and 72% without one. For example,
    // holderH 200 gives 118.8 or 144.
    float btnH = b.holderH * (drawn ? 0.594f : 0.72f);
    // The last argument is always worked from the framed height of 0.594, even when no frame is
    // drawn, so it stays the same with or without a frame. For example, holderH 200 at scale 1
    // gives 200 × 0.594 × 0.52 = 61.776.
    LauncherKit.GlueButton button = new LauncherKit.GlueButton(activity, activity.art, px(btnH), b.holderH * 0.594f * 0.52f * activity.scale);
    button.setText(LauncherKit.glueText(label));
    // The button presses with its holder.
    button.setDuplicateParentStateEnabled(true);
    // Inside the frame's hole, or a slightly larger box without a frame.
    if (drawn) {
      // Both boxes are centred across the holder: 0.0455 + 0.909 + 0.0455 = 1, and 0.04 + 0.92 +
      // 0.04 = 1.
      place(holder, button, b.holderW * 0.0455f, b.holderH * 0.188f, b.holderW * 0.909f, btnH);
    } else {
      place(holder, button, b.holderW * 0.04f, b.holderH * 0.14f, b.holderW * 0.92f, btnH);
    }
    holder.setSelected(selected);
    if (tap != null) {
      holder.setClickable(true);
      onTap(holder, true, tap);
    } else {
      // Without a listener, the holder and its button are both disabled.
      holder.setEnabled(false);
      button.setEnabled(false);
    }
    holder.setContentDescription(LauncherKit.glueText(label).toString());
    place(p, holder, b.holderX, top, b.holderW, b.holderH);
    if (lanGlowSlot) {
      // A tinted bed with two stars over the button, hidden until LAN asks for attention.
      FrameLayout star = new FrameLayout(activity);
      View bed = new View(activity);
      bed.setBackgroundColor(0x3CFFE080);
      star.addView(bed, new FrameLayout.LayoutParams(-1, -1));
      Bitmap mark = glowStar();
      // This is the button's width in either layout, matching the box the star layer is placed in
      // below.
      float staroop = drawn ? b.holderW * 0.909f : b.holderW * 0.92f;
      for (int ring = 0; ring < 2; ring++) {
        ImageView mote = new ImageView(activity);
        mote.setScaleType(ImageView.ScaleType.FIT_XY);
        mote.setImageBitmap(mark);
        mote.setAlpha(ring == 0 ? 0.9f : 0.7f);
        float size = btnH * (ring == 0 ? 1.3f : 0.9f);
        // The first star is centred at 8% of the button width and the second at 88%. With btnH
        // 100, the first star is 130 square and its top is at (100 - 130) / 2 = -15, so it reaches
        // past the button's top and bottom edges.
        float at = staroop * (ring == 0 ? 0.08f : 0.88f);
        place(star, mote, at - size / 2f, (btnH - size) / 2f, size, size);
      }
      star.setVisibility(View.INVISIBLE);
      star.setClickable(false);
      if (drawn) {
        // The star layer takes the same box as the button, so the star positions line up with the
        // button.
        place(holder, star, b.holderW * 0.0455f, b.holderH * 0.188f, b.holderW * 0.909f, btnH);
      } else {
        place(holder, star, b.holderW * 0.04f, b.holderH * 0.14f, b.holderW * 0.92f, btnH);
      }
      View dot = new View(activity);
      GradientDrawable bead = new GradientDrawable();
      bead.setShape(GradientDrawable.OVAL);
      bead.setColor(0xFFFCD312);
      dot.setBackground(bead);
      dot.setVisibility(View.INVISIBLE);
      dot.setClickable(false);
      // Top-right corner of the holder.
      place(holder, dot, b.holderW * 0.93f, b.holderH * 0.1f, 18, 18);
      // Each rail build overwrites these, so setLanAttention always acts on the latest holder.
      lanGlow = star;
      lanDot = dot;
    }
  }

  /**
   * The current profile's chip: portrait, name, level and icon. A profile with unseen
   * achievements gets a moving ring around its portrait.
   */
  private void addProfile(FrameLayout p) {
    LauncherBoard b = activity.board;
    LinearLayout chip = new LinearLayout(activity);
    chip.setOrientation(LinearLayout.HORIZONTAL);
    chip.setGravity(Gravity.CENTER_VERTICAL);
    ImageView frame = new ImageView(activity);
    View portrait = frame;
    frame.setScaleType(ImageView.ScaleType.FIT_XY);
    String current = activity.profiles.current();
    frame.setImageBitmap(activity.profilePage.portraitBitmap(activity.profiles.portrait(current)));
    // With no profile, the name shows the glue label for PLAYER.
    TextView name = text(activity.profiles.any() ? current : glueLabel("PLAYER"), b.name, activity.art.text());
    float groupRight = b.chipRight();
    PlayerIcons.Icon icon = activity.profiles.any() ? PlayerIcons.byKey(activity.profiles.icon(current)) : null;
    Bitmap fill = activity.profilePage.iconArt(icon);
    // The profile's icon where it has art, else the level icon of its tier.
    View badge = !activity.profiles.any() ? null : fill != null ? activity.profilePage.iconTile(fill, b.chipH * NAME_ICON, false, false) : activity.profilePage.levelIcon(Math.max(1, activity.profiles.iconTier(current)), b.chipH * NAME_ICON);
    // The ring is only added for a profile with unseen achievements. The portrait is wrapped so
    // the ring draws over it, and the wrapper takes its place in the chip.
    if (activity.profiles.any() && activity.profiles.unseen(current) > 0) {
      FrameLayout ringed = new FrameLayout(activity);
      ringed.addView(frame, new FrameLayout.LayoutParams(-1, -1));
      ringed.addView(new ProfileViews.AutocastRing(activity), new FrameLayout.LayoutParams(-1, -1));
      portrait = ringed;
    }
    final String profileName = current;
    onTap(chip, false, v -> activity.profilePage.showProfile());
    chip.setContentDescription(profileName);
    if (b.compactTop) {
      // Right-bound: name first, portrait at the right edge.
      name.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      chip.addView(nameBlock(name, badge, profileName, Gravity.END), new LinearLayout.LayoutParams(0, -2, 1));
      LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(px(b.chipH), px(b.chipH));
      pLp.leftMargin = px(18);
      chip.addView(portrait, pLp);
      float left = b.chipX;
      // The compact chip spans from chipX to the group's right edge, and the name block takes
      // whatever the portrait leaves.
      place(p, chip, left, b.chipY, groupRight - left, b.chipH);
      return;
    }
    chip.addView(portrait, new LinearLayout.LayoutParams(px(b.chipH), px(b.chipH)));
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-2, -2);
    nameLp.leftMargin = px(28);
    chip.addView(nameBlock(name, badge, profileName, Gravity.START), nameLp);
    float left = b.chipX;
    // The chip is capped at 1400 wide when not right-bound.
    place(p, chip, left, b.chipY, Math.min(1400, groupRight - left), b.chipH);
  }

  private void chooseEdition(String edition) {
    // The preference, the catalog and the cleared campaigns change together. Callers rebuild the
    // page afterwards, as both edition taps do with showHome.
    activity.preferences.edit().putString("edition", edition).apply();
    activity.catalog.setEdition(edition);
    activity.campaigns = null;
    activity.profilePage.editionChanged();
  }

  private BackdropView editionScene(boolean roc) {
    return activity.sceneBackdrop(
        roc ? "mainmenu" : "mainmenu_tft", sceneStill(), 0,
        roc ? "GlueSpriteLayerBackground_V0" : "GlueSpriteLayerBackground_V1",
        "GlueSpriteLayerBackground", null, roc ? 0 : 1);
  }

  /** The LAN holder's star, from the skin, or drawn when the skin has none. */
  private android.graphics.Bitmap glowStar() {
    android.graphics.Bitmap sheet = activity.art.bitmap("glowstar.png");
    if (sheet != null) {
      return sheet;
    }
    android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(b);
    android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    // The glow is brightest at the centre, fades through the 35% stop and is fully clear at the 32
    // radius.
    fill.setShader(new android.graphics.RadialGradient(32, 32, 32, new int[] {0xE0FFF0C0, 0x50FFE080, 0x00FFE080},
        new float[] {0f, 0.35f, 1f}, android.graphics.Shader.TileMode.CLAMP));
    c.drawCircle(32, 32, 32, fill);
    // The shader is cleared so the flat colour fills the star.
    fill.setShader(null);
    fill.setColor(0xC0FFF8E0);
    // A four-pointed star over the glow.
    android.graphics.Path arms = new android.graphics.Path();
    // The tips touch the four edge midpoints, and the inner corners sit 4 off the centre, which
    // keeps the arms thin.
    arms.moveTo(32, 0);
    arms.lineTo(36, 28);
    arms.lineTo(64, 32);
    arms.lineTo(36, 36);
    arms.lineTo(32, 64);
    arms.lineTo(28, 36);
    arms.lineTo(0, 32);
    arms.lineTo(28, 28);
    arms.close();
    c.drawPath(arms, fill);
    return b;
  }

  private View indicator(String name, boolean present) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(present ? 0xFF6FCF6F : 0xFF55524A);
    View knob = new View(activity);
    knob.setBackground(dot);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(20), px(20));
    lp.rightMargin = px(10);
    row.addView(knob, lp);
    row.addView(text(name, 28, 0xFFE6E0D2));
    // The spoken label says whether the data was found.
    row.setContentDescription(name + ": " + getString(present ? R.string.options_found : R.string.options_missing));
    return row;
  }

  /** The name on top, the level and icon under it, right or left bound. */
  private LinearLayout nameBlock(TextView name, View icon, String player, int align) {
    LauncherBoard b = activity.board;
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(align);
    column.addView(name, new LinearLayout.LayoutParams(-2, -2, 0));
    int level = activity.profiles.any() ? profileLevel(player) : 0;
    // With no level and no icon, the block is only the name.
    if (level <= 0 && icon == null) {
      return column;
    }
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(align | Gravity.CENTER_VERTICAL);
    boolean leftBound = align == Gravity.START;
    // The level text goes before the icon when right-bound and after it when left-bound. Either
    // way the icon ends up next to the portrait, which is to the right in the compact chip and to
    // the left otherwise.
    if (level > 0 && !leftBound) {
      row.addView(text(glueLabel("LEVEL") + " " + level, b.name * 0.58f, activity.art.gold()));
    }
    if (icon != null) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(b.chipH * NAME_ICON), px(b.chipH * NAME_ICON));
      if (leftBound) {
        lp.rightMargin = px(14);
      } else {
        lp.leftMargin = px(14);
      }
      row.addView(icon, lp);
    }
    if (level > 0 && leftBound) {
      row.addView(text(glueLabel("LEVEL") + " " + level, b.name * 0.58f, activity.art.gold()));
    }
    column.addView(row, new LinearLayout.LayoutParams(-2, -2));
    return column;
  }

  /** The skin's page background, dimmed, or a flat fill in its place. */
  private Drawable pageBackground() {
    Bitmap art = activity.art.pageBackground();
    return art != null ? new LauncherKit.CoverDrawable(art, 0.5f, 0x73000000) : new ColorDrawable(0xFF070A18);
  }

  /** A profile's level, read from its progress file, zero when there is none. */
  private int profileLevel(String player) {
    try {
      java.io.File f = new java.io.File(activity.profiles.folder(player), "progress.json");
      if (!f.isFile()) {
        return 0;
      }
      ProfileProgress p = ProfileProgress.fromJson(
          new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), true);
      // A null parse result counts as level 0.
      return p == null ? 0 : p.level.level;
    } catch (IOException | RuntimeException e) {
      return 0;
    }
  }

  /** Whether the build notice shows; the debug build carries none. */
  private boolean showsBuildBadge() {
    String label = ZalsalixApplication.originLabel(activity);
    // An empty label or the debug label hides the notice.
    return !label.isEmpty() && !"build_debug".equals(label);
  }

  /** The version line, with the build origin or the unofficial note. */
  public String buildLine() {
    String origin = ZalsalixApplication.originLabel(activity);
    // A build origin takes priority; the unofficial note appears only when there is no origin.
    if (!origin.isEmpty()) {
      return BuildInfo.current().displayVersion() + " - " + BuildOrigin.text(origin);
    }
    return BuildInfo.current().displayVersion()
        + (BuildInfo.current().isOfficial() ? "" : " - " + getString(R.string.build_unofficial));
  }

  /** The folder of the first data source, unquoted. */
  public String dataFolder() {
    // Quotes are removed wherever they occur, not only at the ends.
    return activity.ini.get("DataSources").getField("Path00").replace("\"", "");
  }

  /** The game data version in parentheses, for the version line. */
  public String dataVersion() {
    java.io.File folder = new java.io.File(dataFolder());
    // An installed game reports its CASC version, a plain folder the version found in it.
    String reported = installedGame()
        ? DataFolderCheck.describe(DataFolderCheck.Kind.CASC, folder).replace("version ", "")
        : DataFolderCheck.folderGameVersion(folder);
    return " (" + (reported.isEmpty() ? getString(R.string.launcher_data_version_unknown) : reported) + ")";
  }

  /** Whether the first data source is an installed CASC game. */
  public boolean installedGame() {
    // The type match ignores case.
    return "CASC".equalsIgnoreCase(activity.ini.get("DataSources").getField("Type00"));
  }

  /** The still drawn under the menu scene. */
  public Drawable sceneStill() {
    // A running animated scene covers it, so plain black does.
    if (activity.animated() && activity.renderer != null) {
      return new ColorDrawable(0xFF000000);
    }
    return pageBackground();
  }

  /** Shows or hides the LAN holder's star and notification dot. */
  public void setLanAttention(boolean glow, boolean dot) {
    // These fields are null until a shell builds a rail with a sixth holder. After that they point
    // at the marks of the most recently built shell, because every shell call replaces them.
    if (lanGlow != null) {
      // Invisible rather than gone, so showing the marks never shifts the layout.
      lanGlow.setVisibility(glow ? View.VISIBLE : View.INVISIBLE);
    }
    if (lanDot != null) {
      lanDot.setVisibility(dot ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * A page's frame: the edition's scene, the rail with its holders and the logo. A negative
   * current index is the home page itself.
   */
  public FrameLayout shell(int current, boolean withBackdrop) {
    // Every shell call replaces the shared art with a fresh one over the cache. All art read below
    // goes through the new one.
    activity.art = new SkinCache.Art(activity.cache);
    LauncherBoard b = activity.board;
    boolean home = current < 0;
    // The edition defaults to tft, and any stored value other than "roc" is treated as tft.
    boolean roc = "roc".equals(activity.preferences.getString("edition", "tft"));
    FrameLayout page = new FrameLayout(activity);
    // Pages other than home dim the scene.
    if (withBackdrop) {
      page.addView(editionScene(roc), new FrameLayout.LayoutParams(-1, -1));
      if (!home) {
        View fire = new View(activity);
        // An alpha of 0x73 is 115 of 255, about 45% black.
        fire.setBackgroundColor(0x73000000);
        page.addView(fire, new FrameLayout.LayoutParams(-1, -1));
      }
    }
    View column = new View(activity);
    Bitmap rail = activity.art.bitmap("rail-background.jpg");
    if (rail != null) {
      column.setBackground(new LauncherKit.CoverDrawable(rail, 0.5f, 0x33000000));
    } else {
      column.setBackground(gradient(false, new int[] {0xDB000000, 0xB3000000}, null));
    }
    // The column stops 6 short of the rail width so the divider fills the last 6.
    place(page, column, 0, 0, b.railW - 6, b.height);
    // The divider at the rail's right edge.
    View divider = new View(activity);
    divider.setBackgroundColor(activity.art.reforged() ? 0xFF6A655C : 0xFF2C2416);
    place(page, divider, b.railW - 6, 0, 6, b.height);
    ImageView logo = new ImageView(activity);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // On home the logo switches the edition; elsewhere it goes back home.
    logo.setImageBitmap(activity.art.bitmap(roc ? "logo-roc.png" : "logo-tft.png"));
    logo.setContentDescription(getString(home ? R.string.launcher_logo_edition : R.string.launcher_logo_home));
    onTap(logo, false, v -> {
      if (home) {
        chooseEdition(roc ? "tft" : "roc");
      }
      showHome();
    });
    if (b.tablet) {
      // On home, a black shade behind the logo that fades out below it.
      View shade = new View(activity);
      shade.setVisibility(home ? View.VISIBLE : View.GONE);
      shade.setBackground(gradient(true, new int[] {0xFF000000, 0xFF000000, 0x00000000}, new float[] {0f, 0.82f, 1f}));
      // The shade runs 30 past the logo's bottom so the fade ends below it.
      place(page, shade, 0, 0, b.railW - 6, b.logoY + b.logoH + 30);
    }
    if (b.logoH > 0) {
      place(page, logo, b.logoX, b.logoY, b.logoW, b.logoH);
    }
    for (int i = 0; i < LauncherActivity.RAIL.length; i++) {
      String label = glue(LauncherActivity.RAIL[i]);
      // Holders are spaced evenly down the rail. For example, holderY 300 with pitch 150 puts
      // holder 2 at 600.
      float top = b.holderY + i * b.holderPitch;
      View.OnClickListener tap;
      boolean selected = i == current;
      if (selected) {
        // The current page's holder goes back home.
        tap = v -> showHome();
      } else {
        final int index = i;
        tap = v -> activity.openEntry(index);
      }
      // The LAN holder carries the LAN attention marks.
      addHolder(page, label, top, selected, tap, i == LauncherActivity.RAIL_LAN);
    }
    // A negative quitY means the board has no quit holder and no footer.
    if (b.quitY >= 0) {
      addHolder(page, glue("KEY_QUIT"), b.quitY, false, v -> activity.dialogs.showExit());
      addFooter(page);
    }
    // On a compact top, only the home page shows the profile chip.
    if (home || !b.compactTop) {
      addProfile(page);
    }
    if (home) {
      addBuildBadge(page);
      if (!b.tablet) {
        addEditionIcons(page, roc);
      }
    }
    return page;
  }

  /** Shows the home page, and the first profile setup when there is no profile yet. */
  public void showHome() {
    FrameLayout home = shell(-1);
    activity.setPage(home, 0);
    // The first-profile setup opens after the home page is set, so it appears over it.
    if (!activity.profiles.any()) {
      activity.profilePage.showFirstProfile();
    }
  }

  /** The installed package's version name, empty when it cannot be read. */
  public String versionName() {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An unreadable package name gives an empty version rather than an error.
      return "";
    }
  }

  public FrameLayout shell(int current) {
    return shell(current, true);
  }

  private void addHolder(FrameLayout page, String label, float top, boolean selected, View.OnClickListener tap) {
    addHolder(page, label, top, selected, tap, false);
  }
}
