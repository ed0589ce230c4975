package com.normerel.zalsalix.android;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normerel.zalsalix.launcher.DataContentCheck;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.SetupWindow;
import com.normerel.zalsalix.units.DataTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

/** The page that prepares the launcher art from the game data. */
final class PrepPage extends LauncherViews {
  /** How long the black veil fades in and out, in milliseconds. */
  private static final long FADE_MILLIS = 250L;

  /** The message under the steps ({@link #prepRow}). */
  private TextView prepDetail;

  private View prepImport;
  private View prepOther;
  private View prepRetry;
  private View prepButtons;
  private float prepInner;
  private float prepButtonW;
  private SetupBars.Row prepRow;

  /** The steps finished so far; kept across rebuilds of the page. */
  int prepDone;

  /** The steps needed to finish. */
  int prepTotal;

  /** Whether the art font was ready when the page was last built. */
  private boolean prepDrawnWithArt;

  /** Whether the bar frames were drawn when the page was last built. */
  private boolean prepBarDrawnWithArt;

  public PrepPage(final LauncherActivity activity) {
    super(activity);
  }

  /** Whether the bar art can be drawn: a reforged cache, or the slider border already exists. */
  private boolean barArtReady() {
    return this.activity.cache.reforged()
        || this.activity.cache.file("slider-border.9.png").isFile();
  }

  /** Draws the preparing page with whatever art the cache has so far. */
  private void buildPrep() {
    this.activity.art = new SkinCache.Art(this.activity.cache);
    // Records what art the page was built with, so showStep can rebuild once the font or bar art
    // appears.
    this.prepDrawnWithArt = this.activity.art.has("frizqt.ttf");
    this.prepBarDrawnWithArt = barArtReady();
    final LauncherBoard metrics = this.activity.board;

    final FrameLayout page = new FrameLayout(this.activity);
    final Bitmap background = this.activity.art.pageBackground();
    if (background != null) {
      page.setBackground(new LauncherKit.CoverDrawable(background, 0.5f, 0x59000000));
    } else {
      final GradientDrawable backdrop = new GradientDrawable();
      backdrop.setGradientType(GradientDrawable.RADIAL_GRADIENT);
      backdrop.setColors(new int[] {0xFF121A3A, 0xFF070A18, 0xFF030409});
      backdrop.setGradientRadius(px(metrics.width) * 0.75F);
      backdrop.setGradientCenter(0.5F, 0.3F);
      page.setBackground(backdrop);
    }

    // Panel geometry: the header, three step rows, the detail text and the button row.
    final float x = (metrics.width - metrics.panelW) / 2;
    final boolean tablet = metrics.tablet;
    final float iconSize = tablet ? 90f : 80f;
    final float barHeight = tablet ? 40f : 24f;
    final float barWidth = tablet ? 110f : 76f;
    final float buttonGap = tablet ? 24 : 14;
    final float barGap = SetupBars.unit(tablet) * 0.45f;
    // On a phone this is 24 + 76 + 14 = 114, the space taken by the logo and title above the rows.
    final float statusHeight = barHeight + barWidth + buttonGap;
    final float rowHeight = statusHeight + 3 * SetupBars.rowHeight(tablet) + 4 * barGap;
    // Leaves room for three lines of detail text at 0.85 of body size with 1.25 line spacing.
    final float detailBody = metrics.body * 0.85f * 1.25f * 3;
    final float minH = metrics.panelH + iconSize;
    final float windowH = rowHeight + detailBody + metrics.buttonH;
    // The panel is never shorter than the base panel plus the icon size. It grows when the frame,
    // rows, detail text and buttons need more.
    final float panelH = Math.max(minH, 2 * metrics.panelFrame + windowH + (tablet ? 16 : 8));
    final float y = (metrics.height - panelH) / 2;
    final FrameLayout panel = new FrameLayout(this.activity);
    panel.setBackground(panelFrame(metrics.panelFrame, 0xCC000000));
    place(page, panel, x, y, metrics.panelW, panelH);

    final ImageView logo = new ImageView(this.activity);
    logo.setImageResource(R.mipmap.ic_launcher);
    place(panel, logo, metrics.barInset, barHeight, barWidth, barWidth);

    final float titleLeft = barWidth + metrics.barInset + (tablet ? 28 : 18);
    place(panel,
        text(this.getString(R.string.setup_title), metrics.title, this.activity.art.gold()),
        titleLeft, barHeight + (barWidth - metrics.title * 1.3f) / 2,
        metrics.panelW - titleLeft - metrics.barInset, -1);

    final float innerW = metrics.panelW - 2 * metrics.barInset;
    final LinearLayout rows = new LinearLayout(this.activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    // The first two steps are already done when this page shows. Only the art step starts at 0.
    final SetupWindow.Step[] flow = new SetupWindow.Step[] {
        this.step(this.getString(R.string.setup_step_looking), 1),
        this.step(this.getString(R.string.setup_step_check), 1),
        this.step(this.getString(R.string.setup_step_art), 0)};
    for (int index = 0; index < flow.length; index ++) {
      // Each pass overwrites the field, so it ends up holding the last row, the art step, which is
      // the only row that showStep updates.
      this.prepRow = new SetupBars.Row(this.activity, this.activity.art, flow[index],
          this.activity.art.text(), this.activity.art.text2(), this.activity.art.font(),
          SetupBars.smallSize(tablet) * this.activity.scale, this.px(SetupBars.barHeight(tablet)),
          this.px(SetupBars.unit(tablet)));
      final LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      // The first row has no top margin. Each later row is spaced by barGap.
      lp.topMargin = index == 0 ? 0 : this.px(barGap);
      rows.addView(this.prepRow, lp);
    }
    this.prepDetail = text("", metrics.body * 0.85f, this.activity.art.text2());
    final LinearLayout.LayoutParams detailLp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    detailLp.topMargin = this.px(barGap * 1.5f);
    rows.addView(this.prepDetail, detailLp);
    place(panel, rows, metrics.barInset, statusHeight, innerW, -1);

    // The buttons shown when the preparation fails.
    final FrameLayout row = new FrameLayout(this.activity);
    this.prepInner = innerW;
    // Two equal buttons with a gap of 32 (tablet) or 24 between them.
    this.prepButtonW = (innerW - (tablet ? 32 : 24)) / 2;
    this.prepOther = this.button(this.getString(R.string.launcher_other_source), metrics.buttonH,
        metrics.buttonText, v -> this.activity.openGameData());
    place(row, this.prepOther, 0, 0, this.prepButtonW, metrics.buttonH);
    this.prepRetry = this.button(this.getString(R.string.data_folder_retry), metrics.buttonH,
        metrics.buttonText, v -> this.startPrep());
    place(row, this.prepRetry, innerW - this.prepButtonW, 0, this.prepButtonW, metrics.buttonH);
    this.prepImport = this.button(this.getString(R.string.data_folder_import_file),
        metrics.buttonH, metrics.buttonText, v -> this.activity.openGameData());
    // Placed exactly over Retry. It stays hidden until a missing-file failure.
    place(row, this.prepImport, innerW - this.prepButtonW, 0, this.prepButtonW, metrics.buttonH);
    this.prepImport.setVisibility(View.GONE);
    row.setVisibility(View.GONE);
    place(panel, row, metrics.barInset,
        panelH - metrics.panelFrame - metrics.buttonH - (tablet ? 8 : 4), innerW, metrics.buttonH);
    this.prepButtons = row;
    this.activity.setPage(page, -1);
    // Restores the progress kept in prepDone and prepTotal, so a rebuild partway through does not
    // reset the art bar to zero.
    this.showStep(this.prepDone, this.prepTotal, null);
  }

  /** Names the missing required file of a folder source; null when the source is none or whole. */
  private static String lackingFile(final DataTable ini) {
    // Only a folder source is checked here, and only the first source (Type00).
    if (!"Folder".equalsIgnoreCase(ini.get("DataSources").getField("Type00"))) {
      return null;
    }
    final File path = new File(sourcePath(ini));
    final String missing = DataContentCheck.missingRequiredFile(DataFolderCheck.detect(path), path);
    // The reported name uses backslashes. Converting them makes a path that File can join on any
    // platform.
    return missing == null ? null : new File(path, missing.replace('\\', '/')).getPath();
  }

  /** Offers the way out the failure allows; the error text is raw, long-pressed to copy. */
  private void prepFailed(final Throwable failure) {
    boolean missing = false;
    // Walks the cause chain and stops at the first missing-file exception at any depth.
    for (Throwable instance = failure; instance != null && !missing;
        instance = instance.getCause()) {
      missing = instance instanceof NoSuchFileException || instance instanceof FileNotFoundException;
    }
    // Some exceptions carry no message, so the class name stands in for it.
    final String cause = failure.getMessage() != null
        ? failure.getMessage()
        : failure.getClass().getSimpleName();
    final String message = missing
        ? this.getString(R.string.launcher_source_missing, cause)
        : this.getString(R.string.launcher_failed, cause);
    this.prepDetail.setTextColor(LauncherViews.ERROR);
    this.prepDetail.setSingleLine(false);
    this.prepDetail.setEllipsize(null);
    this.prepDetail.setMaxLines(6);
    this.prepDetail.setText(message);
    this.prepDetail.setOnLongClickListener(v -> {
      final ClipboardManager clipboard = (ClipboardManager) this.activity
          .getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", message));
        Toast.makeText(this.activity, R.string.launcher_copied, Toast.LENGTH_SHORT).show();
      }
      return true;
    });
    // Retry and Import sit on the same spot, and exactly one of them is shown. A missing file
    // offers an import instead of a retry.
    this.prepRetry.setVisibility(missing ? View.GONE : View.VISIBLE);
    this.prepImport.setVisibility(missing ? View.VISIBLE : View.GONE);
    this.prepButtons.setVisibility(View.VISIBLE);
  }

  /** Continues after the preparation: a reforged cache without reforged art falls back to the
   * classic skin, and a chosen reforged skin switches to its cache; a cache that is not current is
   * prepared first. A black veil fades in over the change and fades out again afterwards. */
  private void prepared() {
    // A reforged cache without its "reforged" marker file lacks the reforged art, so the skin
    // preference is dropped and the classic cache is used instead.
    if (this.activity.cache.reforged() && !this.activity.cache.file("reforged").isFile()) {
      this.activity.preferences.edit().remove("skin").apply();
      this.activity.cache =
          SkinCache.forConfiguration(this.activity, this.activity.ini, "classic");
      if (!this.activity.cache.isCurrent()) {
        // The new cache starts from nothing. Without this reset, buildPrep would redraw the
        // previous cache's progress.
        this.prepDone = 0;
        this.prepTotal = 0;
        this.showPrep();
        // showPrep starts a new run, and that run calls prepared() again when it finishes.
        return;
      }
    } else if (!this.activity.cache.reforged()
        && "reforged".equals(this.activity.chosenSkin())) {
      this.activity.cache =
          SkinCache.forConfiguration(this.activity, this.activity.ini, "reforged");
      if (!this.activity.cache.isCurrent()) {
        this.prepDone = 0;
        this.prepTotal = 0;
        this.showPrep();
        return;
      }
    }
    // With animators disabled, the page switches at once and no veil is added.
    if (!ValueAnimator.areAnimatorsEnabled()) {
      this.activity.showAfterPrep();
      return;
    }
    final View veil = new View(this.activity);
    veil.setBackgroundColor(0xFF000000);
    veil.setAlpha(0f);
    // A clickable veil absorbs touches while it covers the screen.
    veil.setClickable(true);
    this.activity.root.addView(veil, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    veil.animate().alpha(1f).setDuration(FADE_MILLIS).withEndAction(() -> {
      this.activity.showAfterPrep();
      // Keeps the veil above any view added by showAfterPrep while it fades out.
      veil.bringToFront();
      veil.animate().alpha(0f).setDuration(FADE_MILLIS)
          .withEndAction(() -> this.activity.root.removeView(veil));
    });
  }

  /** Reports one finished step to the UI, unless the activity is finishing or the cache replaced. */
  private void reportStep(final SkinCache cache, final int done, final int total,
      final String entry) {
    this.activity.runOnUiThread(() -> {
      // Updates from a run whose cache has since been replaced are dropped, so an older
      // preparation cannot move the bar of a newer one.
      if (this.activity.isFinishing() || cache != this.activity.cache) {
        return;
      }
      this.showStep(done, total, entry);
    });
  }

  private void showStep(final int done, final int total, final String entry) {
    this.prepDone = done;
    this.prepTotal = total;
    // The larger of the reported total and the cache's own total is the denominator. For example,
    // done 3 with total 0 and a cache total of 12 shows 0.25. A zero denominator shows 0 rather
    // than dividing, and the result is capped at 1.
    final int shown = Math.max(total, this.activity.cache.total());
    this.prepRow.set(this.step(this.getString(R.string.setup_step_art),
        shown == 0 ? 0 : Math.min(1f, (float) done / shown)));
    if (entry != null) {
      this.prepDetail.setText(entry);
    }
    // Rebuild once the font or the bar art has become available.
    if (!this.prepDrawnWithArt && this.activity.cache.file("frizqt.ttf").isFile()
        || !this.prepBarDrawnWithArt && this.barArtReady()) {
      this.buildPrep();
    }
  }

  /** The data source's configured path, without surrounding quotes. */
  private static String sourcePath(final DataTable ini) {
    final String path = ini.get("DataSources").getField("Path00");
    // The length test keeps a lone quote from being stripped. For example, "C:/Games" in quotes
    // becomes C:/Games, while a single " stays as it is.
    return path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")
        ? path.substring(1, path.length() - 1)
        : path;
  }

  /** The configured path, or, for an incomplete CASC source, the file it is missing. */
  private static String sourceProblem(final DataTable ini) {
    final String path = sourcePath(ini);
    final File source = new File(path);
    // Only a CASC source that is an existing directory is checked for a missing file. Otherwise
    // the plain path is reported.
    final String os = "CASC".equalsIgnoreCase(ini.get("DataSources").getField("Type00"))
        && source.isDirectory() ? DataFolderCheck.missingCascFile(source) : null;
    return os == null ? path : new File(source, os).getPath();
  }

  private void startPrep() {
    this.prepButtons.setVisibility(View.GONE);
    this.prepDetail.setTextColor(this.activity.art.text2());
    this.prepDetail.setText(R.string.launcher_reading);
    // Undoes what prepFailed set: one line, no copy on long press.
    this.prepDetail.setSingleLine(true);
    this.prepDetail.setOnLongClickListener(null);
    this.prepDetail.setLongClickable(false);
    final DataTable ini = this.activity.ini;
    // A source without game data fails at once on the UI thread, and no worker is started.
    if (!DataFolderCheck.hasGameData(ini.get("DataSources"))) {
      this.prepFailed(new NoSuchFileException(sourceProblem(ini)));
      return;
    }
    // Captured here so the worker thread and its callbacks can tell whether this run's cache is
    // still the selected one.
    final SkinCache cache = this.activity.cache; // the selection this run prepares
    final boolean[] cancelled = this.activity.cancelled;
    new Thread(() -> {
      try {
        // A folder source lacking a required file is reported before anything is prepared.
        final String lacking = lackingFile(ini);
        if (lacking != null) {
          throw new NoSuchFileException(lacking);
        }
        cache.prepare(ini, (done, total, entry) -> this.reportStep(cache, done, total, entry),
            cancelled);
        this.activity.runOnUiThread(() -> {
          // A cancelled run never goes on to prepared().
          if (cancelled[0]) {
            return;
          }
          if (!this.activity.isFinishing() && cache == this.activity.cache) {
            this.prepared();
          }
        });
      } catch (IOException | RuntimeException cause) {
        Log.e("Zalsalix", "Unable to prepare the launcher art", cause);
        this.activity.runOnUiThread(() -> {
          if (!this.activity.isFinishing() && cache == this.activity.cache) {
            this.prepFailed(cause);
          }
        });
      }
    }, "LauncherPrep").start();
  }

  /** One step of the preparation list. */
  private SetupWindow.Step step(final String label, final double part) {
    // A throwaway window is built only to obtain a formatted step carrying its percentage label.
    return new SetupWindow("", SetupWindow.Art.INSTALLED)
        .step(label, part, this.getString(R.string.import_percent, (int) Math.round(part * 100)))
        .steps().get(0);
  }

  /** Shows the preparing page and starts the preparation from the selected source. */
  public void showPrep() {
    this.buildPrep();
    this.startPrep();
  }
}
