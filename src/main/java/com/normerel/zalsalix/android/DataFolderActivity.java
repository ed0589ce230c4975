/*
 * Lets the user pick a folder with game data, import a package or download one, and passes a
 * usable folder on to the launcher or engine. onCreate may first show an update prompt; proceed()
 * then reads the stored choice from the preferences or a shared-storage mirror and either calls
 * start() at once or builds the board. refresh() runs check() on a background thread, and a
 * generation counter makes sure only the newest result reaches the fields. show() maps those
 * fields to a Status that sets every button look and the status box. Downloads, RAR installs and
 * package imports each run on their own thread and report through the static ImportJob, which
 * watchImport() polls on the main looper until the job is finished. start() writes zalsalix.ini,
 * stores the folder and opens the next activity.
 */
package com.normerel.zalsalix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normerel.zalsalix.datasources.FolderIndexStore;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.launcher.DataContentCheck;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.DataPackage;
import com.normerel.zalsalix.launcher.LauncherSettingsMirror;
import com.normerel.zalsalix.launcher.StorageTree;
import com.github.junrar.exception.RarException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user choose, import or download the Warcraft III game data and
 * starts the engine with it. The screen is laid out in code on a virtual
 * board that is scaled to the display.
 */
public class DataFolderActivity extends Activity {

	/** Shows this screen even when a data folder is stored. */
	static final String EXTRA_OPEN = "openLauncher";

	/**
	 * Asset that writeIni copies into the engine ini after the data-sources section and before the
	 * kept sections.
	 */
	private static final String INI_TEMPLATE = "zalsalix-template.ini";

	/**
	 * Preference key for the absolute path of the folder last passed to start(); proceed() reads
	 * it to decide whether to start the engine at once.
	 */
	private static final String KEY_DATA_FOLDER = "dataFolder";

	/**
	 * Name of the private preferences file that holds KEY_DATA_FOLDER.
	 */
	private static final String PREFERENCES = "launcher";

	/** The game-data package offered for download. */
	private static final String DATA_PACKAGE_URL = "https://downloads.example/2026-11/www3_1.31.rar";

	/** A scheme and host, such as {@code http://127.0.0.1:8080}, that the package is downloaded from instead. */
	static final String SERVER_PROPERTY = "zalsalix.dataPackageServer";

	/**
	 * Cache file name of the download; while the download runs it is written to the same name with
	 * ".part" added.
	 */
	private static final String DATA_PACKAGE_FILE = "www3_1.31.rar";

	// Download and import progress is polled at this interval.
	private static final long PROGRESS_MILLIS = 250;

	/** Most files walked when counting unreadable ones. */
	private static final int MAX_WALKED_FILES = 200000;

	/** Unreadable file names named in the status. */
	private static final int UNREADABLE_NAMES = 3;

	/**
	 * Log tag used by every message on this screen.
	 */
	private static final String TAG = "Zalsalix";

	/**
	 * Request code of the folder-tree picker; onActivityResult resolves its result with
	 * resolveTree.
	 */
	private static final int REQUEST_FOLDER = 1;

	/**
	 * Request code of the package picker; onActivityResult passes its result to importDocument.
	 */
	private static final int REQUEST_ZIP = 2;

	/**
	 * Request code of the runtime storage permission request, used below API 30 only.
	 */
	private static final int REQUEST_STORAGE = 3;

	// Menu palette.
	private static final int GOLD = Color.rgb(0xe8, 0xc7, 0x6a);
	private static final int BRONZE = Color.rgb(0x73, 0x59, 0x0a);
	private static final int BRONZE_INNER = Color.rgb(0x46, 0x41, 0x2d);
	private static final int TEXT = Color.rgb(0xec, 0xe3, 0xcf);
	private static final int TEXT_DIM = Color.rgb(0xa9, 0xa1, 0x90);
	/**
	 * Text colour that look() gives a disabled button.
	 */
	private static final int DISABLED = Color.rgb(0x5c, 0x5a, 0x52);
	/**
	 * Marks found data, the app folder while it is in use, and the located subfolder in the path
	 * field.
	 */
	private static final int GREEN = Color.rgb(0x8f, 0xd4, 0x9e);
	/**
	 * Status colour of the failure states such as MISSING, GONE and IMPORT_FAILED.
	 */
	private static final int RED = Color.rgb(0xe2, 0x9a, 0x9a);

	/** Only one import runs; static keeps it across activity instances. */
	private static volatile ImportJob importJob;

	/** Resources in the configured game language. */
	private final LanguageResources languageResources = new LanguageResources();

	/**
	 * Posts on the main looper, so each poll of the import job runs where it can update views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One shared Runnable, so removeCallbacks in watchImport and onPause can cancel the exact poll
	 * that is pending.
	 */
	private final Runnable importWatch = this::watchImport;

	/** The folder the data was found in, or the folder that was offered. */
	private File dataFolder;

	/** The folder the user picked; dataFolder may be a subfolder of it. */
	private File chosenFolder;
	/** True when the app folder itself already holds game data. */
	private boolean appHasData;
	/**
	 * Kind of the last checked folder. NONE means no game data was found, and then Continue stays
	 * disabled unless a failed ini write can be retried.
	 */
	private DataFolderCheck.Kind kind = DataFolderCheck.Kind.NONE;
	/**
	 * Result of describe and the checked file name, plus the language or languages, joined with
	 * middle dots; FOUND shows it as the detail.
	 */
	private String description;
	/**
	 * Name that DataFolderCheck.zipName gives for a folder without game data; MISSING shows it
	 * when there is no package.
	 */
	private String zip;
	/** A game-data package lying in the chosen folder, when present. */
	private File packageZip;
	/** Problems found in the content of the game data. */
	private List<DataContentCheck.Problem> contentProblems = Collections.emptyList();
	/**
	 * True when a folder without game data is a directory that cannot be read or listed.
	 */
	private boolean unreadable;
	/**
	 * Count of unreadable files, taken from the cache or from a walk; null when nothing was
	 * counted.
	 */
	private DataFolderCheck.Readability readability;
	/**
	 * Message of the last failed import, download or install. While it is set, show() picks
	 * IMPORT_FAILED before any other state.
	 */
	private String importProblem;
	/** A mirrored data folder waits for storage access. */
	private boolean restoreWaiting;
	/** The configured game language, resolved once. */
	private String gameLanguage;
	/**
	 * Message for a picked tree that cannot be used; show() turns it into PICK_FAILED.
	 */
	private String pickProblem;
	/**
	 * Set when start() cannot write the ini. Continue then reads Retry and calls start() again.
	 */
	private boolean writeFailed;
	/** A storage request was denied. */
	private boolean storageDenied;
	/** Bumped at the start of every background check, so late results are dropped. */
	private int checks;
	/**
	 * Set by buildLayout before any view is made; px(), line() and every text size depend on it.
	 */
	private float scale;

	// Views of the board.
	private TextView folderField;
	private Button chooseButton;
	private Button appFolderButton;
	private Button importButton;
	private Button downloadButton;
	private Button accessButton;
	private Button cancelButton;
	private ProgressBar progressBar;
	private Button continueButton;
	private LinearLayout statusBox;
	private TextView statusIcon;
	private TextView statusText;
	private TextView statusDetail;

	@Override
	public Resources getResources() {
		// Before a base context is attached the ini file cannot be located, so the plain resources
		// are used.
		Resources plain = super.getResources();
		if (getBaseContext() == null) {
			return plain;
		}
		// Resolved once from the engine configuration.
		if (gameLanguage == null) {
			// Set to empty before the read, so a failed read is not tried again on every call and
			// the system language stays in use.
			gameLanguage = "";
			try {
				File ini = SkinCache.iniFile(this);
				if (ini.isFile()) {
					gameLanguage = GameLanguage.configured(AndroidLauncher.loadZalsalixIni(ini));
				}
			} catch (IOException | RuntimeException e) {
				// an unreadable configuration keeps the system language
			}
		}
		// Every resource lookup on this screen, getString included, goes through this holder with
		// the language found above.
		return languageResources.get(this, plain, gameLanguage);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When GlesSupport.refuse returns true, creation stops here and no board is built.
		if (GlesSupport.refuse(this)) {
			return;
		}
		// When showRunningGame returns true, this screen closes without building anything.
		if (AndroidLauncher.showRunningGame(this)) {
			finish();
			return;
		}
		// The screen counts as asked for when EXTRA_OPEN is set or a map comes in as "loadfile";
		// either one skips the update prompt.
		boolean explicitRequest = getIntent().getBooleanExtra(EXTRA_OPEN, false)
			|| getIntent().hasExtra("loadfile");
		// A pending update is offered first unless this screen was asked for directly.
		if (!explicitRequest && UpdatePrompt.pending(this)) {
			// proceed becomes the prompt's callback. The prompt is kept so that onResume, onPause
			// and onDestroy can pass their events on to it.
			updatePrompt = new UpdatePrompt(this, this::proceed);
			updatePrompt.show();
			return;
		}
		proceed();
	}

	/**
	 * Null unless an update was offered.
	 */
	private UpdatePrompt updatePrompt;

	/** Points both folder checks at the private app cache. */
	static void useFolderCache(Context context) {
		// Must run before any DataFolderCheck or FolderIndexStore call; both caches live in the
		// private files directory.
		DataFolderCheck.useCache(new File(context.getFilesDir(), "folder-check.txt"));
		FolderIndexStore.use(new File(context.getFilesDir(), "folder-index"));
	}

	/** The folder-picker part, once any update prompt has resolved. */
	private void proceed() {
		useFolderCache(this);
		// When ProfileStorageAndroid recorded "noaccess" but access is now granted, it is set up
		// again.
		if ("noaccess".equals(ProfileStorageAndroid.state()) && !lacksStorageAccess()) {
			ProfileStorageAndroid.init(this);
		}
		File appData = appDataFolder();
		// Cleared on every run, because onResume calls proceed again after the grant and
		// restoredDataFolder sets it anew.
		restoreWaiting = false;
		String stored = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(KEY_DATA_FOLDER, null);
		// A previous installation may have mirrored its choice to shared storage.
		if (stored == null) {
			stored = restoredDataFolder();
		}
		// For example, a stored "/storage/emulated/0/Games" gives that folder; with nothing stored
		// the app data folder is tried and kept only if it holds data.
		dataFolder = stored != null ? new File(stored) : appData;
		// Nothing stored and no data in the app folder: nothing is chosen yet.
		if (stored == null && DataFolderCheck.detect(appData) == DataFolderCheck.Kind.NONE) {
			dataFolder = null;
		}
		// Picked folder and data folder start out equal; check() may later move dataFolder to a
		// subfolder.
		chosenFolder = dataFolder;
		appHasData = DataFolderCheck.detect(appData) != DataFolderCheck.Kind.NONE;
		// Only EXTRA_OPEN holds the board open; a "loadfile" intent alone still starts the engine
		// at once.
		boolean forced = getIntent().getBooleanExtra(EXTRA_OPEN, false);
		// A stored choice with game data starts the engine at once.
		if (!forced && importJob == null && dataFolder != null && stored != null) {
			// Only a stored choice can start at once, and never while an import runs, because the
			// static job outlives this activity instance.
			kind = DataFolderCheck.detect(dataFolder);
			if (kind != DataFolderCheck.Kind.NONE) {
				// start() returns false only after the ini write fails. writeFailed is then set
				// and the board below is built so Retry can show.
				if (start()) {
					return;
				}
				// writing the engine settings failed and is retryable
			}
		}
		// The board has to exist before refresh, because show() writes into its views.
		setContentView(buildLayout());
		refresh();
		// First run with nothing stored and no app data: start the download.
		if (!forced && stored == null && !DATA_PACKAGE_URL.isEmpty()
				&& DataFolderCheck.detect(appDataFolder()) == DataFolderCheck.Kind.NONE) {
			// startDownload returns at once if another job is already running.
			startDownload();
		}
	}

	/**
	 * The data folder a previous installation mirrored to shared storage, or
	 * null while it cannot be read.
	 */
	private String restoredDataFolder() {
		// The mirror's location is worked out first, so its existence can be noted even without
		// storage access.
		File mirror = LauncherSettingsMirror.file(android.os.Environment.getExternalStorageDirectory());
		if (lacksStorageAccess()) {
			// Remember that a mirror waits behind the storage grant.
			restoreWaiting = mirror.exists();
			return null;
		}
		// Whatever readDataFolder returns becomes the stored choice in proceed().
		return LauncherSettingsMirror.readDataFolder(mirror);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When closeInstalling() returns true, the rest of resume is skipped.
		if (updatePrompt != null && updatePrompt.closeInstalling()) {
			return;
		}
		// Checked on every resume, because the storage grant may change in the system settings
		// while this screen is away.
		ProfileStorageAndroid.recheck(this);
		// Returning with the storage grant restores the mirrored folder.
		if (restoreWaiting && importJob == null && !lacksStorageAccess()) {
			proceed();
			return;
		}
		if (folderField == null) {
			// Still inside the update prompt; proceed() builds the board after
			// it closes.
			return;
		}
		// A running job goes back to being polled. Otherwise the folder is checked again, because
		// files or grants may have changed while paused.
		if (importJob != null) {
			watchImport();
		} else {
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updatePrompt != null) {
			// The prompt is detached so it no longer refers to this destroyed activity.
			updatePrompt.detach();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (updatePrompt != null) {
			updatePrompt.leaving();
		}
		// Stops polling while paused; the worker threads keep running, and onResume starts polling
		// again through watchImport.
		handler.removeCallbacks(importWatch);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The bars are hidden again whenever focus returns, but only once the board exists.
		if (hasFocus && folderField != null) {
			hideSystemBars();
		}
	}

	private void hideSystemBars() {
		getWindow().getDecorView()
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	// All geometry is in virtual units of one fixed-size board and scaled to the
	// window, so width and height are proportional: no surface distorts.

	int px(float virtualPx) {
		// For example, a 2400x1080 display uses the 1600x720 board, scale is min(1.5, 1.5) = 1.5,
		// and px(96) gives 144.
		return Math.round(scale * virtualPx);
	}

	/** Window pixels per virtual unit of the board. */
	float scale() {
		return scale;
	}

	/** A scaled line width of at least one pixel. */
	private int line(float widthAt1600) {
		// At scale 0.3, px(1) rounds to 0, so a one-unit line would vanish; the floor of 1 keeps
		// every border visible.
		return Math.max(1, px(widthAt1600));
	}

	/** A flat fill with a border. */
	private static GradientDrawable box(int color, int stroke, int strokeWidth) {
		// Square corners; the stroke is drawn inside the bounds at the given pixel width.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setStroke(strokeWidth, stroke);
		return drawable;
	}

	private TextView text(String value, float sizeAt1600, int color, Typeface style) {
		TextView view = new TextView(this);
		view.setText(value);
		// Raw pixel units ignore the user's font scale, so text keeps its proportions to the
		// board.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * sizeAt1600);
		view.setTextColor(color);
		view.setTypeface(style);
		// Font padding is dropped so the text sits inside its box by board units alone.
		view.setIncludeFontPadding(false);
		return view;
	}

	private Button button(float textSizeAt1600, View.OnClickListener clicked) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * textSizeAt1600);
		button.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		button.setLetterSpacing(0.04f);
		// No elevation animation on press.
		button.setStateListAnimator(null);
		// With no padding, the board size alone sets the space for the label.
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(clicked);
		return button;
	}

	/** The blue gradient of the next step: top 14,23,9a to bottom 0,0,39. */
	private static final int BLUE_TOP = Color.rgb(0x14, 0x23, 0x9a);

	private static final int BLUE_BOTTOM = Color.rgb(0x00, 0x00, 0x39);

	/**
	 * The same value serves as the status-box border for waiting, checking and importing.
	 */
	private static final int BLUE_BORDER = Color.rgb(0x2b, 0x3f, 0xbf);

	/** No press or focus state: the colors of one state are painted there. */
	private enum Look {
		/**
		 * NEXT marks the suggested next step; only NEXT and NORMAL leave a button enabled.
		 */
		NEXT, NORMAL, DISABLED, IN_USE
	}

	private void look(Button button, Look look) {
		// IN_USE and DISABLED both disable the button, so a click can only come from NEXT or
		// NORMAL.
		button.setEnabled(look == Look.NEXT || look == Look.NORMAL);
		switch (look) {
		case NEXT:
			// Every call builds a new drawable, so buttons never share background state.
			GradientDrawable blue = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { BLUE_TOP, BLUE_BOTTOM });
			blue.setStroke(line(3), BLUE_BORDER);
			button.setBackground(blue);
			button.setTextColor(GOLD);
			return;
		case IN_USE:
			button.setBackground(box(Color.rgb(0x10, 0x24, 0x16), Color.rgb(0x2f, 0x5a, 0x3a), line(3)));
			button.setTextColor(GREEN);
			return;
		case DISABLED:
			button.setBackground(box(Color.rgb(0x0a, 0x0b, 0x10), Color.rgb(0x2c, 0x2b, 0x27), line(3)));
			button.setTextColor(DISABLED);
			return;
		case NORMAL:
			button.setBackground(box(Color.rgb(0x05, 0x06, 0x0c), BRONZE, line(3)));
			button.setTextColor(GOLD);
			return;
		}
	}

	private void place(FrameLayout parent, View view, float left, float top, float width, float height) {
		// A negative width or height means wrap content; any other value is board units. For
		// example, width -1 with height 80 at scale 1.5 gives WRAP_CONTENT x 120.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
				: px(width), height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : px(height));
		params.leftMargin = px(left);
		params.topMargin = px(top);
		parent.addView(view, params);
	}

	private View buildLayout() {
		if (Build.VERSION.SDK_INT >= 28) {
			// Draw under a notch: the panel centres itself in what is left.
			getWindow().getAttributes().layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		// Bars are hidden before layout, so the panel is centred on the full display.
		hideSystemBars();

		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the bars and any cutout area, which matches the full-screen window.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Taking max and min makes the board choice the same in both orientations; a 1080x2400
		// portrait reading counts as 2400x1080.
		float screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		float screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Screens narrower than 1.9:1 use the tablet board.
		final Board board = new Board(screenWidth / screenHeight < 1.9f);
		// For example, a 2000x1200 tablet has ratio 1.67, so Board(true) gives 2960x1848. Scale is
		// min(0.676, 0.649) = 0.649, so the height sets the scale and the board has space left at
		// the sides.
		scale = Math.min(screenWidth / board.width, screenHeight / board.height);

		FrameLayout root = new FrameLayout(this);
		GradientDrawable background = new GradientDrawable();
		background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		background.setColors(new int[] { 0xff121a3a, 0xff070a18, 0xff030409 });
		// The radius is in screen pixels, not board units, so the background fills the whole
		// display.
		background.setGradientRadius(screenWidth * 0.75f);
		background.setGradientCenter(0.5f, 0.30f);
		root.setBackground(background);

		final FrameLayout panel = new FrameLayout(this);
		// Dark translucent fill with a bronze border and an inset inner line.
		LayerDrawable frame = new LayerDrawable(new Drawable[] {
			box(Color.argb(0xEB, 0x03, 0x04, 0x0a), BRONZE, line(4)),
			box(Color.TRANSPARENT, BRONZE_INNER, line(2)) });
		// The inner line sits ten units inside the outer border.
		frame.setLayerInset(1, px(10), px(10), px(10), px(10));
		panel.setBackground(frame);
		// The panel is centred in the root; all content below is placed by margins from the
		// panel's top-left corner.
		root.addView(panel, new FrameLayout.LayoutParams(px(board.panelW), px(board.panelH), Gravity.CENTER));

		// With the phone board, content starts 40 units in and is 1568 - 80 = 1488 units wide.
		float left = board.inner;
		float width = board.panelW - 2 * board.inner;

		// Heading row: the launcher icon next to the title.
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.mipmap.ic_launcher);
		place(panel, logo, left, board.logoY, board.logo, board.logo);
		float headingLeft = left + board.logo + board.titleGap;
		TextView title = text(getString(R.string.data_folder_title), board.title, GOLD, Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		title.setLetterSpacing(0.06f);
		title.setGravity(Gravity.CENTER_VERTICAL);
		// The title takes the rest of the row and is as tall as the logo, so the two stay centred
		// on one line.
		place(panel, title, headingLeft, board.logoY, width - board.logo - board.titleGap, board.logo);

		// The chosen folder, with the located subfolder appended in green.
		folderField = text("", board.path, TEXT, Typeface.MONOSPACE);
		folderField.setSingleLine(true);
		// Cut at the start, so the end of a long path, where the located subfolder is, stays
		// visible.
		folderField.setEllipsize(TextUtils.TruncateAt.START);
		folderField.setGravity(Gravity.CENTER_VERTICAL);
		folderField.setPadding(px(board.gap), 0, px(board.gap), 0);
		folderField.setBackground(box(Color.rgb(0x0d, 0x10, 0x16), Color.rgb(0x2e, 0x36, 0x44), line(2)));
		folderField.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
		folderField.setCompoundDrawablePadding(px(board.gap / 2));
		place(panel, folderField, left, board.fieldY, width, board.fieldH);

		// Choose a folder, or use the app folder, side by side.
		chooseButton = button(board.buttonText, v -> chooseFolder());
		place(panel, chooseButton, left, board.halfY, board.half, board.buttonH);

		// Switches to the app data folder without a picker and clears earlier errors; refresh then
		// checks it.
		appFolderButton = button(board.buttonText, v -> {
			dataFolder = appDataFolder();
			chosenFolder = dataFolder;
			writeFailed = false;
			importProblem = pickProblem = null;
			refresh();
		});
		// The two halves fill the row exactly: 732 + 24 + 732 = 1488 on phones and 808 + 32 + 808
		// = 1648 on the other board.
		place(panel, appFolderButton, left + board.half + board.gap, board.halfY, board.half, board.buttonH);

		// Status box: icon, situation and detail, with the storage access and
		// import cancel actions beside them.
		statusBox = new LinearLayout(this);
		statusBox.setOrientation(LinearLayout.HORIZONTAL);
		statusBox.setGravity(Gravity.CENTER_VERTICAL);
		statusBox.setPadding(px(board.statusPad), 0, px(board.gap), 0);
		statusIcon = text("", board.icon * 0.7f, TEXT_DIM, Typeface.DEFAULT_BOLD);
		statusIcon.setGravity(Gravity.CENTER);
		// The icon glyph is drawn in a square cell, its font at 70 percent of the cell's side.
		statusBox.addView(statusIcon, new LinearLayout.LayoutParams(px(board.icon), px(board.icon)));
		LinearLayout lines = new LinearLayout(this);
		lines.setOrientation(LinearLayout.VERTICAL);
		lines.setPadding(px(board.iconGap), 0, px(board.gap), 0);
		statusText = text("", board.statusTitle, TEXT, Typeface.create(Typeface.SERIF, Typeface.BOLD));
		lines.addView(statusText);
		statusDetail = text("", board.statusDetail, TEXT_DIM, Typeface.SANS_SERIF);
		// Long details stop after two lines with an ellipsis, so the box keeps its fixed height.
		statusDetail.setMaxLines(2);
		statusDetail.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailParams.topMargin = px(board.statusDetail / 2);
		lines.addView(statusDetail, detailParams);
		// Shown only while an import runs.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The bar counts in permille, the unit showImport computes.
		progressBar.setMax(1000);
		progressBar.setProgressTintList(ColorStateList.valueOf(GOLD));
		progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(BRONZE_INNER));
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.topMargin = px(board.statusDetail / 2);
		lines.addView(progressBar, barParams);
		// Weight 1 lets the text column take whatever width the access and cancel buttons leave.
		statusBox.addView(lines, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		accessButton = button(board.buttonText, v -> requestAllFilesAccess());
		accessButton.setText(R.string.data_folder_allow);
		statusBox.addView(accessButton, new LinearLayout.LayoutParams(px(board.action), px(board.buttonH)));
		cancelButton = button(board.buttonText, v -> {
			ImportJob job = importJob;
			if (job != null) {
				// The workers check this flag between steps; the download loop also checks it
				// after every read.
				job.cancelled = true;
				// Wakes a blocked socket read; the download worker turns the
				// resulting IOException into a cancellation.
				if (job.connection != null) {
					job.connection.disconnect();
				}
				// Polling at once shows the cancelling text and disables this button without
				// waiting for the next poll.
				watchImport();
			}
		});
		cancelButton.setText(R.string.data_folder_import_cancel);
		statusBox.addView(cancelButton, new LinearLayout.LayoutParams(px(board.action), px(board.buttonH)));
		place(panel, statusBox, left, board.statusY, width, board.statusH);

		// Bottom row: import and download on the left, continue on the right.
		continueButton = button(board.buttonText * 1.12f, v -> {
			// After a failed ini write, Continue retries start(). With no game data it does
			// nothing; otherwise it starts the engine.
			if (isFinishing()) {
				return;
			}
			if (writeFailed) {
				writeFailed = false;
				start();
			} else if (kind == DataFolderCheck.Kind.NONE) {
				return;
			} else {
				start();
			}
		});
		continueButton.setLetterSpacing(0.12f);
		// Aligned to the right edge of the content area.
		place(panel, continueButton, left + width - board.action, board.bottomY, board.action, board.buttonH);

		// A package found in the chosen folder is imported directly; otherwise
		// the user picks one.
		importButton = button(board.buttonText, v -> {
			importProblem = null;
			// The package file is checked again at click time; if it is gone, the picker opens
			// instead.
			if (packageZip != null && packageZip.canRead()) {
				final File source = packageZip;
				// The lambda opens the file only later, on the import worker.
				startImport(source.getName(), () -> DataPackage.open(source));
			} else {
				chooseZip();
			}
		});
		importButton.setText(R.string.data_folder_import);
		place(panel, importButton, left, board.bottomY, board.action, board.buttonH);
		downloadButton = button(board.buttonText, v -> startDownload());
		downloadButton.setText(R.string.data_folder_download);
		// Download fills the space between import and continue; on phones that is 1488 - 840 - 48
		// = 600 units.
		place(panel, downloadButton, left + board.action + board.gap, board.bottomY,
				width - 2 * board.action - 2 * board.gap, board.buttonH);

		return root;
	}

	private void refresh() {
		// Each call takes a new generation. If two folders are picked quickly, checks go to 5 and
		// then 6, and the result tagged 5 is dropped.
		final int generation = ++checks;
		final File wanted = dataFolder;
		// Without storage access only folders inside the app folder can be searched; other folders
		// skip the checking state and the search.
		final boolean reachable = wanted != null && wanted.isDirectory()
			&& (!lacksStorageAccess() || isInAppFolder(wanted));
		// Only a folder that can be searched shows the checking state.
		if (reachable) {
			show(Status.CHECKING);
		}
		final boolean locate = reachable;
		// Finding and counting may walk large trees, so they run off the main thread.
		new Thread(() -> {
			try {
				check(generation, wanted, locate);
			} catch (RuntimeException exception) {
				Log.e(TAG, "Checking " + wanted + " failed", exception);
				runOnUiThread(() -> {
					if (generation == checks && !isFinishing()) {
						show(null);
					}
				});
			}
		}, "DataFolderCheck").start();
	}

	/** Resolves where the game data really is and what the folder holds. */
	private void check(final int generation, final File wanted, boolean locate) {
		File found = wanted;
		// When locate is false, the folder is judged as it is, without searching below it.
		if (locate) {
			// Look for the game data below the chosen folder.
			File deep = DataFolderCheck.locate(wanted);
			if (deep != null) {
				found = deep;
			}
		}
		final DataFolderCheck.Kind foundKind =
			found == null ? DataFolderCheck.Kind.NONE : DataFolderCheck.detect(found);
		final boolean appUsable =
			DataFolderCheck.detect(appDataFolder()) != DataFolderCheck.Kind.NONE;
		// A zip name and packages are looked for only where no game data was found.
		final String zipName = foundKind == DataFolderCheck.Kind.NONE
			? DataFolderCheck.zipName(found) : null;
		// Packages lying in a folder without game data.
		final java.util.List<File> packages =
			zipName != null ? DataPackage.packagesIn(found) : null;
		// Only a folder without game data is tested for being unreadable.
		final boolean blocked = foundKind == DataFolderCheck.Kind.NONE && isUnreadable(found);
		// A cached count is reused; otherwise unreadable files are counted where
		// the folder can be read.
		final DataFolderCheck.Readability reading = found == null ? null : DataFolderCheck.current(found);
		// A cached count comes first. Otherwise nothing is counted for a null, non-directory or
		// blocked folder, or outside the app folder without access; else up to MAX_WALKED_FILES
		// are walked and up to UNREADABLE_NAMES names are kept.
		final DataFolderCheck.Readability counted = reading != null ? reading
			: found == null || !found.isDirectory() || blocked ? null
			: lacksStorageAccess() && !isInAppFolder(found) ? null : DataFolderCheck.readability(found,
				MAX_WALKED_FILES, UNREADABLE_NAMES);
		List<DataContentCheck.Problem> contentChecks = foundKind == DataFolderCheck.Kind.NONE
			? Collections.emptyList() : DataContentCheck.check(foundKind, found);
		String details = null;
		if (foundKind != DataFolderCheck.Kind.NONE) {
			details = DataFolderCheck.describe(foundKind, found) + " \u00b7 "
				+ DataFolderCheck.checkedFile(foundKind);
			String single = DataFolderCheck.locale(foundKind, found);
			java.util.List<String> all = DataFolderCheck.locales(foundKind, found);
			// Two or more locales are listed by display name, as in "A, B"; a single locale is
			// added as returned, and an empty one adds nothing.
			if (all.size() > 1) {
				StringBuilder names = new StringBuilder();
				for (String code : all) {
					names.append(names.length() == 0 ? "" : ", ")
						.append(GameLanguage.displayName(code));
				}
				details += " \u00b7 " + names;
			} else if (!single.isEmpty()) {
				details += " \u00b7 " + single;
			}
		}
		// Final copies for the lambda, because found and details change above.
		final File result = found;
		final String stamp = details;
		final String archive = zipName;
		final boolean appStored = appUsable;
		final DataFolderCheck.Kind classification = foundKind;
		final java.util.List<File> archives = packages;
		final boolean noAccess = blocked;
		final DataFolderCheck.Readability readCount = counted;
		final List<DataContentCheck.Problem> problems = contentChecks;
		// All fields are set together on the UI thread, so show() always sees one check's results.
		runOnUiThread(() -> {
			// Late result of a folder the user already changed again.
			if (generation != checks || isFinishing()) {
				return;
			}
			dataFolder = result;
			kind = classification;
			appHasData = appStored;
			zip = archive;
			// Only the first package found is offered for direct import.
			packageZip = archives != null && !archives.isEmpty() ? archives.get(0) : null;
			unreadable = noAccess;
			readability = readCount;
			description = stamp;
			contentProblems = problems;
			show(null);
		});
	}

	/** The text of a content problem, looked up by its string resource name. */
	private String problemText(DataContentCheck.Problem problem) {
		// The message field is the name of a string resource in this app's package.
		return getString(getResources().getIdentifier(problem.message, "string", getPackageName()));
	}

	private String incompleteMore() {
		StringBuilder more = new StringBuilder();
		// The first problem becomes the status title, so the list starts at index 1. For problems
		// A, B and C this returns " · B · C".
		for (int i = 1; i < contentProblems.size(); i++) {
			more.append(" \u00b7 ").append(problemText(contentProblems.get(i)));
		}
		return more.toString();
	}

	private void show(Status status) {
		final ImportJob job = importJob;
		// A running job overrides any requested status, CHECKING included.
		if (job != null) {
			status = Status.IMPORTING;
		} else if (status == null) {
			if (importProblem != null) {
				status = Status.IMPORT_FAILED;
			} else if (pickProblem != null) {
				status = Status.PICK_FAILED;
			} else if (dataFolder == null) {
				status = restoreWaiting ? Status.RESTORE_ACCESS : Status.WAITING;
			} else if (writeFailed) {
				status = Status.WRITE_FAILED;
			} else if (kind != DataFolderCheck.Kind.NONE) {
				// Found data splits three ways, and unreadable files take priority over content
				// problems.
				status = hasUnreadableFiles() ? Status.FOUND_UNREADABLE
					: contentProblems.isEmpty() ? Status.FOUND : Status.FOUND_INCOMPLETE;
			} else if (lacksStorageAccess() && !isInAppFolder(dataFolder)) {
				// Without the grant the negative result above cannot be trusted;
				// it may only mean "not visible".
				status = Status.NEEDS_ACCESS;
			} else if (!dataFolder.exists()) {
				// Existence is tested only once access is known, so a missing folder is not
				// confused with one that cannot be seen.
				status = Status.GONE;
			} else if (unreadable || hasUnreadableFiles()) {
				status = Status.UNREADABLE;
			} else {
				status = Status.MISSING;
			}
		}
		// The path field is updated for every status, before the buttons.
		showFolder();

		final boolean found = status == Status.FOUND || status == Status.FOUND_UNREADABLE
			|| status == Status.FOUND_INCOMPLETE;
		final boolean importing = status == Status.IMPORTING;
		final boolean inAppFolder = found && isInAppFolder(dataFolder);
		// A package lying in the chosen folder makes import the next step, whatever else the
		// status is.
		final boolean packagePresent = packageZip != null;
		// Import is the next step when a package lies there or the data is unusable.
		final boolean importNext = packagePresent || status == Status.UNREADABLE
			|| status == Status.FOUND_UNREADABLE
			|| status == Status.FOUND_INCOMPLETE
			|| status == Status.IMPORT_FAILED;
		chooseButton.setText(dataFolder == null ? R.string.data_folder_choose : R.string.data_folder_change);
		// Choose becomes the highlighted step only when nothing usable is found and no import is
		// suggested.
		look(chooseButton, importing ? Look.DISABLED
			: !importNext && (status == Status.WAITING || status == Status.MISSING
				|| status == Status.GONE) ? Look.NEXT : Look.NORMAL);
		appFolderButton.setText(inAppFolder ? R.string.data_folder_app_in_use
			: appHasData ? R.string.data_folder_use_app : R.string.data_folder_use_app_empty);
		// The app-folder button is disabled when the app folder holds no data, unless its data is
		// in use.
		look(appFolderButton, importing ? Look.DISABLED
			: inAppFolder ? Look.IN_USE : appHasData ? Look.NORMAL : Look.DISABLED);
		// The access button shows only when a folder or a mirror waits behind the storage grant.
		accessButton.setVisibility(status == Status.NEEDS_ACCESS
			|| status == Status.RESTORE_ACCESS ? View.VISIBLE : View.GONE);
		look(accessButton, Look.NEXT);
		cancelButton.setVisibility(importing ? View.VISIBLE : View.GONE);
		// Once cancelled, the button is disabled, so a second click does nothing new.
		look(cancelButton, job != null && job.cancelled ? Look.DISABLED : Look.NORMAL);
		progressBar.setVisibility(importing ? View.VISIBLE : View.GONE);
		look(importButton, importing ? Look.DISABLED
			: importNext ? Look.NEXT : Look.NORMAL);
		look(downloadButton, importing ? Look.DISABLED : Look.NORMAL);
		continueButton.setText(status == Status.WRITE_FAILED ? R.string.data_folder_retry
			: R.string.data_folder_continue);
		// Continue is enabled for found data, for a failed import while the earlier data is still
		// known, and for a retry after a failed write. It is highlighted unless import is
		// suggested.
		look(continueButton, found || (status == Status.IMPORT_FAILED && kind != DataFolderCheck.Kind.NONE)
			|| status == Status.WRITE_FAILED
			? (importNext ? Look.NORMAL : Look.NEXT) : Look.DISABLED);

		int warnFill = Color.rgb(0x2a, 0x20, 0x12), warnStroke = Color.rgb(0x6a, 0x54, 0x26);
		int redFill = Color.rgb(0x2a, 0x14, 0x14), redStroke = Color.rgb(0x6a, 0x2e, 0x2e);
		switch (status) {
		case RESTORE_ACCESS:
			// Below API 30 the runtime-permission wording is used; from API 30 the
			// all-files-access wording.
			showStatus("!", GOLD, warnFill, warnStroke,
				getString(Build.VERSION.SDK_INT < 30 ? R.string.data_folder_needs_storage
					: R.string.data_folder_needs_access),
				getString(R.string.data_folder_restore_detail));
			break;
		case WAITING:
			showStatus("\u25cb", TEXT_DIM, Color.rgb(0x0b, 0x12, 0x30), Color.rgb(0x2b, 0x3f, 0xbf),
				getString(R.string.data_folder_waiting), getString(R.string.data_folder_waiting_detail));
			break;
		case CHECKING:
			showStatus("\u21bb", TEXT_DIM, Color.rgb(0x0b, 0x12, 0x30), Color.rgb(0x2b, 0x3f, 0xbf),
				getString(R.string.data_folder_checking), getString(R.string.data_folder_checking_detail));
			break;
		case FOUND:
			showStatus("\u2713", GREEN, Color.rgb(0x10, 0x22, 0x16), Color.rgb(0x2f, 0x5a, 0x3a),
				getString(kind == DataFolderCheck.Kind.CASC ? R.string.data_folder_casc
					: R.string.data_folder_extracted), description);
			break;
		case FOUND_UNREADABLE:
			showStatus("!", GOLD, warnFill, warnStroke,
				getString(R.string.data_folder_found_unreadable, readability.unreadable),
				getString(R.string.data_folder_found_unreadable_detail, description, readability.firstNames()));
			break;
		case FOUND_INCOMPLETE:
			// FOUND_INCOMPLETE is only chosen for a non-empty list, so index 0 exists.
			DataContentCheck.Problem first = contentProblems.get(0);
			showStatus("!", GOLD, warnFill, warnStroke, problemText(first),
				getString(first == DataContentCheck.Problem.UNSUPPORTED_VERSION
					? R.string.data_folder_old_version_detail : R.string.data_folder_incomplete_detail,
					description + incompleteMore()));
			break;
		case MISSING:
			// The detail names a found package first, then the zip name, and otherwise falls back
			// to the general text.
			showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_missing),
				packageZip != null ? getString(R.string.data_folder_zip_package, packageZip.getName())
					: zip != null ? getString(R.string.data_folder_zip, zip)
					: getString(R.string.data_folder_missing_detail));
			break;
		case NEEDS_ACCESS:
			if (Build.VERSION.SDK_INT < 30) {
				showStatus("!", GOLD, warnFill, warnStroke,
					getString(R.string.data_folder_needs_storage),
					getString(storageDenied ? R.string.data_folder_storage_denied
						: R.string.data_folder_needs_storage_detail));
			} else {
				showStatus("!", GOLD, warnFill, warnStroke,
					getString(R.string.data_folder_needs_access),
					getString(R.string.data_folder_needs_access_detail));
			}
			break;
		case GONE:
			showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_gone),
				getString(R.string.data_folder_gone_detail));
			break;
		case UNREADABLE:
			// A count of unreadable files takes priority over the plain unreadable flag; partial
			// selects the wording for a count that may go higher.
			if (hasUnreadableFiles()) {
				showStatus("\u2717", RED, redFill, redStroke,
					getString(readability.partial ? R.string.data_folder_unreadable_files_more
						: R.string.data_folder_unreadable_files, readability.unreadable),
					getString(R.string.data_folder_unreadable_files_detail, readability.firstNames()));
			} else {
				showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_unreadable),
					getString(R.string.data_folder_unreadable_detail));
			}
			break;
		case WRITE_FAILED:
			showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_write_failed),
				getString(R.string.data_folder_write_failed_detail));
			break;
		case IMPORTING:
			showImport(job);
			break;
		case IMPORT_FAILED:
			showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_import_failed), importProblem);
			break;
		case PICK_FAILED:
			showStatus("\u2717", RED, redFill, redStroke, getString(R.string.data_folder_pick_failed), pickProblem);
			break;
		}
	}
	/**
	 * Screen states; show() picks one, and it drives every button look and the status box.
	 */
	private enum Status {
		WAITING, RESTORE_ACCESS, CHECKING, FOUND, FOUND_UNREADABLE, FOUND_INCOMPLETE, MISSING,
		NEEDS_ACCESS, GONE, UNREADABLE, WRITE_FAILED, IMPORTING, IMPORT_FAILED, PICK_FAILED
	}

	/** Whether the count found unreadable files. */
	private boolean hasUnreadableFiles() {
		// A count of zero and a missing count both mean false.
		return readability != null && readability.unreadable > 0;
	}

	private void showImport(ImportJob job) {
		String progress;
		int permille;
		// While cancelling, the bar keeps its last position.
		if (job.cancelled) {
			progress = getString(R.string.data_folder_import_cancelling);
			permille = progressBar.getProgress();
		} else if (job.downloading) {
			if (job.totalBytes > 0) {
				// For example, 150 MB of 600 MB gives 250 permille, shown as 25 percent. min caps
				// the value at 1000 if more bytes arrive than were announced.
				permille = (int) Math.min(1000, job.bytes * 1000 / job.totalBytes);
				progress = getString(R.string.data_folder_downloading_detail, permille / 10,
						Formatter.formatShortFileSize(this, job.bytes),
						Formatter.formatShortFileSize(this, job.totalBytes));
			} else {
				// Without a known length the wait text shows and the bar stays empty.
				permille = 0;
				progress = getString(R.string.data_folder_downloading_wait);
			}
		} else if (job.installing && !job.opened) {
			// Install jobs set opened when their worker starts, so this text shows only until
			// then.
			progress = getString(R.string.data_folder_installing_wait);
			permille = 0;
		} else if (!job.opened) {
			progress = getString(R.string.data_folder_importing_open);
			permille = 0;
		} else if (job.totalFiles > 0 && job.files >= job.totalFiles) {
			progress = getString(R.string.data_folder_importing_check);
			permille = 1000;
		} else {
			// With a total of zero bytes, the bar shows 0.
			permille = job.totalBytes > 0 ? (int) (job.bytes * 1000L / job.totalBytes) : 0;
			progress = getString(R.string.data_folder_importing_detail, permille / 10,
				Formatter.formatShortFileSize(this, job.bytes),
				Formatter.formatShortFileSize(this, job.totalBytes), job.files, job.totalFiles);
		}
		progressBar.setProgress(permille);
		// The title follows the job type; the package summary, once known, goes above the progress
		// line.
		showStatus("\u21bb", GOLD, Color.rgb(0x0b, 0x12, 0x30), Color.rgb(0x2b, 0x3f, 0xbf),
			getString(job.downloading ? R.string.data_folder_downloading
					: job.installing ? R.string.data_folder_installing
					: R.string.data_folder_importing),
			job.summary != null ? job.summary + "\n" + progress : progress);
	}

	/** Downloads the game-data package into the private app cache. */
	private void startDownload() {
		// Only one job runs at a time; a second request is ignored.
		if (importJob != null) {
			return;
		}
		final ImportJob job = new ImportJob(DATA_PACKAGE_FILE);
		job.downloading = true;
		// Set before the thread starts, so any other start request made in between sees the job
		// and returns.
		importJob = job;
		// The worker holds the application context, not this activity, because it may outlive the
		// activity.
		final Context app = getApplicationContext();

		new Thread(() -> {
			// Bytes go to a ".part" file first, so a partial file never has the package's name.
			File part = new File(app.getCacheDir(), DATA_PACKAGE_FILE + ".part");
			File target = new File(app.getCacheDir(), DATA_PACKAGE_FILE);
			try {
				URL source = new URL(DATA_PACKAGE_URL);
				if (!"https".equalsIgnoreCase(source.getProtocol())) {
					// The package is fixed by this application; no redirect is
					// allowed to downgrade its transport.
					throw new IOException("The fixed package URL must use HTTPS");
				}
				// The server setting keeps the address's path and replaces its scheme and host.
				String server = System.getProperty(SERVER_PROPERTY);
				URL address = server == null || server.isEmpty() ? source : new URL(server + source.getFile());
				// Kept in the job so the cancel button can disconnect it from the UI thread.
				job.connection = (HttpURLConnection) address.openConnection();
				// Connecting and each read give up after thirty seconds.
				job.connection.setConnectTimeout(30000);
				job.connection.setReadTimeout(30000);
				job.connection.setInstanceFollowRedirects(true);
				job.connection.setRequestProperty("User-Agent", "Zalsalix-Android");
				// The response code is read first; this connects and follows any redirects.
				int answer = job.connection.getResponseCode();
				// getURL gives the address after redirects, and its scheme has to match the
				// requested one.
				if (!address.getProtocol().equalsIgnoreCase(job.connection.getURL().getProtocol())) {
					throw new IOException("The download redirected away from HTTPS");
				}
				if (answer < 200 || answer >= 300) {
					throw new IOException("HTTP " + answer);
				}
				// -1 when the server gives no length; showImport then shows the wait text.
				long total = job.connection.getContentLengthLong();
				job.update(0, total, 0, 0);
				try (InputStream in = job.connection.getInputStream();
						OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[65536];
					long done = 0;
					int read;
					// Cancellation is checked after each read returns.
					while ((read = in.read(buffer)) != -1) {
						if (job.cancelled) {
							throw new IOException("Download cancelled");
						}
						out.write(buffer, 0, read);
						// Only bytes are reported; the file counts stay zero while downloading.
						job.update(done += read, total, 0, 0);
					}
				}
				// A cancellation after the last read must not promote the
				// partial file to a package.
				if (job.cancelled) {
					throw new IOException("Download cancelled");
				}
				// An older cached package is replaced.
				if (target.exists() && !target.delete()) {
					throw new IOException("Could not replace cached package");
				}
				// The file is renamed within the cache directory only after the stream is closed.
				if (!part.renameTo(target)) {
					throw new IOException("Could not finish downloaded package");
				}
				// Set last, so watchImport installs only a complete file.
				job.downloaded = target;
			} catch (IOException failed) {
				// A disconnect from the cancel button surfaces here as an IOException; the flag
				// makes it count as a cancellation.
				if (job.cancelled) {
					// A cancellation is not an error.
					job.failure = new DataPackage.ImportException(DataPackage.Problem.CANCELLED, "", failed);
				} else {
					Log.w(TAG, "Game data download failed", failed);
					job.failure = new DataPackage.ImportException(DataPackage.Problem.IO,
							"Download failed: " + failed.getMessage(), failed);
				}
			} finally {
				// Runs on every outcome. finished is written last, and it is volatile, so once
				// watchImport reads it, it also sees downloaded or failure.
				if (job.connection != null) {
					job.connection.disconnect();
				}
				// Whatever is left of the partial file goes.
				part.delete();
				// Once the rename has succeeded, the ".part" file is already gone, so this only
				// removes leftovers.
				job.finished = true;
			}
		}, "DataDownload").start();
		watchImport();
	}

	/** Installs the downloaded RAR into the app folder. */
	private void startRarInstall(final File rarFile) {
		if (importJob != null) {
			return;
		}
		final ImportJob job = new ImportJob(rarFile.getName());
		job.installing = true;
		// The downloaded RAR is deleted in the finally block whether the install succeeds, fails
		// or is cancelled.
		job.deleteWhenDone = rarFile;
		importJob = job;
		final Context app = getApplicationContext();
		new Thread(() -> {
			try {
				try {
					// Set before installRar begins, so the progress lines show bytes and files
					// instead of the wait text.
					job.opened = true;
					// The folder installRar returns becomes the new data folder in watchImport.
					job.target = DownloadedGameInstaller.installRar(rarFile, EngineResources.appFolder(app),
							new DownloadedGameInstaller.Progress() {
						@Override
						public void update(long done, long total, int files, int countedFiles) {
							// Installer progress goes straight into the job that the UI polls.
							job.update(done, total, files, countedFiles);
						}

						@Override
						public boolean cancelled() {
							// The installer asks this between steps and stops when it returns
							// true.
							return job.cancelled;
						}
					});
				} catch (IOException | RarException | RuntimeException failed) {
					// Failures after a cancel count as a cancellation; any other failure counts as
					// IO, and watchImport turns IO into the install-failed text.
					if (job.cancelled) {
						job.failure = new DataPackage.ImportException(DataPackage.Problem.CANCELLED, "", failed);
					} else {
						Log.e(TAG, "Downloaded game data could not be installed", failed);
						job.failure = new DataPackage
								.ImportException(DataPackage.Problem.IO, failed.getMessage(), failed);
					}
				}
			} finally {
				if (job.deleteWhenDone != null) {
					job.deleteWhenDone.delete();
				}
				job.finished = true;
			}
		}, "DataInstall").start();
		watchImport();
	}

	private void chooseZip() {
		Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		// The broad type lets any file be picked, while the MIME list steers the picker toward zip
		// and generic binary files.
		pick.setType("*/*");
		pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
			"application/zip", "application/x-zip-compressed", "application/octet-stream" });
		startActivityForResult(pick, REQUEST_ZIP);
	}

	/** The document's display name, or else the last segment of its URI. */
	private String displayName(Uri uri) {
		// The provider is asked only for the display name; it may return null or throw.
		try (Cursor cursor = getContentResolver().query(uri, new String[] {
				OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (RuntimeException nameUnknown) {
			Log.w(TAG, "No name for " + uri, nameUnknown);
		}
		// Fallback when no name can be read.
		return uri.getLastPathSegment();
	}

	/** Imports a package picked through the document picker. */
	private void importDocument(final Uri uri) {
		// The name is looked up on the UI thread; the descriptor is opened later, on the worker.
		final String name = displayName(uri);
		final Context app = getApplicationContext();
		startImport(name, () -> {
			ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "r");
			if (descriptor == null) {
				throw new DataPackage.ImportException(DataPackage.Problem.IO, name);
			}
			// A document without a known size cannot be seeked.
			if (descriptor.getStatSize() < 0) {
				// The descriptor is closed before throwing, so nothing stays open.
				descriptor.close();
				// UnseekableException later gets its own message in problemText.
				throw new UnseekableException();
			}
			// The stream closes the descriptor when it is closed; the channel comes from a file
			// input stream.
			FileChannel channel = new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
			return DataPackage.open(channel);
		});
	}

	/** Opens the package to import. */
	private interface PackageSource {
		/**
		 * Called on the import worker; the package it returns is closed by the worker's
		 * try-with-resources.
		 */
		DataPackage open() throws IOException;
	}

	private void startImport(String name, PackageSource source) {
		// No file is deleted once this import ends.
		startImport(name, source, null);
	}

	private void startImport(final String name, final PackageSource source,
			final File deleteWhenDone) {
		if (importJob != null) {
			return;
		}
		final ImportJob job = new ImportJob(name);
		job.deleteWhenDone = deleteWhenDone;
		importJob = job;
		// Packages go into the app folder, except additions to classic data,
		// which go into the current extracted folder.
		final File appData = appDataFolder();
		// kind and dataFolder are read here on the UI thread, so changes after the thread starts
		// do not affect the target.
		final File currentData = kind == DataFolderCheck.Kind.FOLDER
				|| kind == DataFolderCheck.Kind.LOCAL_FILES ? dataFolder : null;
		final Context app = getApplicationContext();
		new Thread(() -> {
			try (DataPackage dataPackage = source.open()) {
				// The summary names the language, else the graphics set, else the game version,
				// with "?" when the version is empty.
				job.summary = !dataPackage.language.isEmpty()
					? app.getString(R.string.data_folder_import_language, name,
							GameLanguage.displayName(dataPackage.language),
							dataPackage.fileCount(), Formatter.formatShortFileSize(app, dataPackage.totalBytes))
					: dataPackage.graphicsSet != null
					? app.getString(R.string.data_folder_import_set, name, dataPackage.setName(),
							dataPackage.fileCount(), Formatter.formatShortFileSize(app, dataPackage.totalBytes))
					: app.getString(R.string.data_folder_import_package, name,
							dataPackage.gameVersion.isEmpty() ? "?" : dataPackage.gameVersion,
							dataPackage.fileCount(), Formatter.formatShortFileSize(app, dataPackage.totalBytes));
				// Additions to classic data go into the current extracted folder when there is
				// one; everything else goes into the app data folder.
				File target = dataPackage.addsToClassic() && currentData != null
						? currentData : appData;
				job.target = target;
				// The totals are known before copying starts, so the bar can show progress right
				// away.
				job.update(0, dataPackage.totalBytes, 0, dataPackage.fileCount());
				// Leftovers of an earlier import are freed, so they count as free space.
				long free = DataPackage.freeBytesFor(target);
				// For example, 3 GB free plus 1 GB in "data.importing" and "data.old" gives 4 GB,
				// which is then compared with the needed bytes.
				long recovery = treeBytes(new File(target.getParentFile(), target.getName() + ".importing"))
					+ treeBytes(new File(target.getParentFile(), target.getName() + ".old"));
				if (free + recovery < dataPackage.neededBytes()) {
					// The message holds "available / needed" in bytes; problemText splits it apart
					// again.
					throw new DataPackage.ImportException(DataPackage.Problem.NO_SPACE,
							(free + recovery) + " / " + dataPackage.neededBytes());
				}
				// Set only after the space check passes, so the progress lines switch from the
				// opening text to counts.
				job.opened = true;
				dataPackage.importInto(target, job, () -> job.cancelled);
				Log.i(TAG, "Game data imported from " + name + ": " + dataPackage.fileCount()
					+ " files");
			} catch (DataPackage.ImportException rejected) {
				// The catches are ordered: ImportException and UnseekableException are caught
				// before the broad IOException branch.
				Log.w(TAG, "Game data import from " + name + " stopped", rejected);
				job.failure = rejected;
			} catch (UnseekableException sealed) {
				job.failure = new DataPackage.ImportException(DataPackage.Problem.IO, "", sealed);
			} catch (IOException | RuntimeException failed) {
				Log.w(TAG, "Game data import from " + name + " failed", failed);
				// Any other failure while opening or copying is reported as not a zip.
				job.failure = new DataPackage.ImportException(DataPackage.Problem.NOT_ZIP, "", failed);
			} finally {
				// The package file is not needed once the import ends.
				if (job.deleteWhenDone != null) {
					job.deleteWhenDone.delete();
				}
				// Written last, after target or failure, so watchImport sees the outcome together
				// with the flag.
				job.finished = true;
			}
		}, "DataImport").start();
		watchImport();
	}

	/** The total size of the files in a file or folder tree. */
	private static long treeBytes(File file) {
		// A missing path is neither a file nor listable, so it counts as 0 bytes.
		if (file.isFile()) {
			return file.length();
		}
		File[] children = file.listFiles();
		long bytes = 0;
		if (children != null) {
			for (File child : children) {
				bytes += treeBytes(child);
			}
		}
		return bytes;
	}

	/**
	 * Marks a picked document without a known size, so IO failures can be told apart.
	 */
	private static final class UnseekableException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	/** Live status of one import, written by the worker, read by the UI. */
	private static final class ImportJob implements DataPackage.Progress {
		/**
		 * Package or file name used in the messages.
		 */
		final String name;
		volatile long bytes;
		volatile long totalBytes;
		volatile int files;
		volatile int totalFiles;
		volatile String summary;
		/**
		 * Folder the data went into; watchImport uses it as the new data folder.
		 */
		volatile File target;
		/** The download has completed and must now be installed. */
		volatile File downloaded;
		/** An RAR package is being installed from app-private storage. */
		volatile boolean installing;
		/** A file deleted once the job ends. */
		volatile File deleteWhenDone;
		/** The package has been opened. */
		volatile boolean opened;
		/** The active connection (download only), closed to cancel it from the UI. */
		volatile HttpURLConnection connection;
		/** The job downloads the package. */
		volatile boolean downloading;
		/**
		 * Set from the UI thread; the workers poll it.
		 */
		volatile boolean cancelled;
		/**
		 * Set in every worker's finally block; watchImport keeps polling until it is true.
		 */
		volatile boolean finished;
		/**
		 * Null after success; otherwise it decides the message and whether the folder changes.
		 */
		volatile DataPackage.ImportException failure;

		ImportJob(final String name) {
			this.name = name;
		}

		@Override
		public void update(final long bytes, final long totalBytes, final int files,
				final int totalFiles) {
			// Each field is volatile, so the UI reads the latest value of each one on every poll.
			this.bytes = bytes;
			this.totalBytes = totalBytes;
			this.files = files;
			this.totalFiles = totalFiles;
		}
	}

	private void watchImport() {
		// Removed first, so a direct call and a pending poll never both run on.
		handler.removeCallbacks(importWatch);
		final ImportJob job = importJob;
		// Without the board there is nothing to update; onResume starts polling again later.
		if (job == null || folderField == null) {
			return;
		}
		if (!job.finished) {
			// A package can take minutes and a screen lock must not stop it
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// show() and the next poll repeat every PROGRESS_MILLIS until the worker sets
			// finished.
			show(Status.IMPORTING);
			handler.postDelayed(importWatch, PROGRESS_MILLIS);
			return;
		}
		// Cleared before any follow-up, so startRarInstall can start its own job.
		importJob = null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A finished download goes on to installation.
		if (job.downloaded != null) {
			// The install's job takes over the polling and the progress display.
			startRarInstall(job.downloaded);
			return;
		}
		// IO failures of downloads and installs get their own texts; everything else goes through
		// problemText with the job's name.
		importProblem = job.failure == null ? null
			: job.downloading && job.failure.problem == DataPackage.Problem.IO
				? getString(R.string.data_folder_download_failed, job.failure.file)
				: job.installing && job.failure.problem == DataPackage.Problem.IO
					? getString(R.string.data_folder_install_failed, job.failure.file)
					: problemText(job.name, job.failure);
		if (job.failure == null) {
			// A job without a target, such as an import without one, falls back to the app data
			// folder.
			dataFolder = job.target != null ? job.target : appDataFolder();
			chosenFolder = dataFolder;
			writeFailed = false;
			// The imported folder is checked like any other; a usable
			// installation starts the engine at once.
			kind = DataFolderCheck.detect(dataFolder);
			// Only a successful install can start the engine at once; imports and failures return
			// to the board through refresh.
			if (job.installing && kind != DataFolderCheck.Kind.NONE && start()) {
				return;
			}
		}
		refresh();
	}

	private String problemText(String name, DataPackage.ImportException failure) {
		switch (failure.problem) {
		case NO_MARKER:
			return getString(R.string.data_folder_import_no_marker, name);
		case INCOMPLETE:
			return getString(R.string.data_folder_import_incomplete, name, failure.file);
		case UNSAFE_PATH:
			return getString(R.string.data_folder_import_unsafe, name, failure.file);
		case UNSUPPORTED:
			return getString(R.string.data_folder_import_unsupported, name, failure.file);
		case NO_SPACE: {
			// carries "available / needed" bytes
			String[] sizes = failure.file.split(" / ");
			// For example, "123 / 456" reports 456 bytes needed as the first value and 123
			// available as the second.
			if (sizes.length == 2) {
				return getString(R.string.data_folder_import_no_space,
					Formatter.formatShortFileSize(this, Long.parseLong(sizes[1])),
					Formatter.formatShortFileSize(this, Long.parseLong(sizes[0])));
			}
			// Without two parts, the raw text is shown as an IO message.
			return getString(R.string.data_folder_import_io, name, failure.file);
		}
		case DAMAGED:
			return getString(R.string.data_folder_import_damaged, name, failure.file);
		case NO_GAME_DATA:
			return getString(R.string.data_folder_import_no_game_data, name);
		case NO_CLASSIC:
			return getString(R.string.data_folder_import_no_classic, name, failure.file);
		case NO_CLASSIC_LANGUAGE:
			return getString(R.string.data_folder_import_no_classic_language, name,
				GameLanguage.displayName(failure.file));
		case NOT_WRITABLE:
			return getString(R.string.data_folder_import_not_writable, name);
		case CANCELLED:
			return getString(R.string.data_folder_import_cancelled);
		case IO:
			// An unseekable document gets its own explanation.
			if (failure.getCause() instanceof UnseekableException) {
				// Documents without a known size get an explanation of their own.
				return getString(R.string.data_folder_import_unseekable, name);
			}
			return getString(R.string.data_folder_import_io, name,
				!failure.file.isEmpty() ? failure.file : name);
		// Also covers NOT_ZIP and any other problem not listed.
		default:
			return getString(R.string.data_folder_import_not_zip, name);
		}
	}

	private void showStatus(String icon, int color, int fill, int stroke, String title, String detail) {
		// The border width goes through line(), so it stays at least one pixel.
		statusBox.setBackground(box(fill, stroke, line(2)));
		statusIcon.setText(icon);
		statusIcon.setTextColor(color);
		statusText.setText(title);
		statusText.setTextColor(color);
		statusDetail.setText(detail);
	}

	private void showFolder() {
		// No folder shows the placeholder text in the dim colour.
		if (dataFolder == null) {
			folderField.setText(R.string.data_folder_none);
			folderField.setTextColor(TEXT_DIM);
			return;
		}
		folderField.setTextColor(TEXT);
		File chosen = chosenFolder != null ? chosenFolder : dataFolder;
		String chosenPath = chosen.getAbsolutePath();
		String foundPath = dataFolder.getAbsolutePath();
		// The separator keeps "/a/dat" from counting as a parent of "/a/data". For example, a
		// chosen "/sdcard/Games" with data in "/sdcard/Games/W/data" shows "... / Games › W ›
		// data", with the added part in green.
		if (!foundPath.startsWith(chosenPath + File.separator)) {
			folderField.setText(displayPath(dataFolder));
			return;
		}
		// The located subfolder follows the chosen folder in green.
		SpannableStringBuilder shown = new SpannableStringBuilder(displayPath(chosen));
		int start = shown.length();
		shown.append(" \u203a ").append(foundPath.substring(chosenPath.length() + 1).replace("/", " \u203a "));
		shown.setSpan(new ForegroundColorSpan(GREEN), start, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		folderField.setText(shown);
	}

	/** The path with well-known storage roots replaced by readable names. */
	private String displayPath(File folder) {
		String path = folder.getAbsolutePath();
		String appFolder = EngineResources.appFolder(this).getAbsolutePath();
		// For example, a path ending in "/data" inside the app folder shows as "App folder /
		// data".
		if (path.startsWith(appFolder)) {
			return "App folder" + path.substring(appFolder.length()).replace("/", " / ");
		}
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.startsWith(primary)) {
			String rest = path.substring(primary.length()).replace("/", " / ");
			return "Internal storage" + rest;
		}
		// With a limit of 4, "/storage/ABCD-1234/Games" splits into "", "storage", "ABCD-1234" and
		// "Games", which shows as "SD card / Games"; shorter paths are returned unchanged.
		String[] volume = path.split("/", 4);
		if (volume.length == 4 && volume[1].equals("storage")) {
			return "SD card" + ("/" + volume[3]).replace("/", " / ");
		}
		return path;
	}

	static boolean isUnreadable(File folder) {
		// A null value or a non-directory is never unreadable; a folder counts as unreadable when
		// it cannot be read or listed.
		return folder != null && folder.isDirectory() && (!folder.canRead() || folder.list() == null);
	}

	private File appDataFolder() {
		// The folder the app folder button uses and imports write into by default.
		return new File(EngineResources.appFolder(this), "data");
	}

	private boolean isInAppFolder(File folder) {
		String appFolder = EngineResources.appFolder(this).getAbsolutePath();
		String path = folder.getAbsolutePath();
		// The folder itself and anything below it count; the separator keeps a sibling with a
		// longer name from matching.
		return path.equals(appFolder) || path.startsWith(appFolder + File.separator);
	}

	private boolean lacksStorageAccess() {
		// From API 30 all-files access is what counts; below it, the read-storage permission.
		if (Build.VERSION.SDK_INT >= 30) {
			return !Environment.isExternalStorageManager();
		}
		return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	private void requestAllFilesAccess() {
		if (Build.VERSION.SDK_INT >= 30) {
			// From API 30 the system settings page for all-files access opens; onResume checks the
			// result.
			startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())));
			return;
		}
		// After a permanent denial only the app settings can grant access.
		if (storageDenied && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName())));
			return;
		}
		// Write is asked for together with read; the answer comes back in
		// onRequestPermissionsResult.
		requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_STORAGE) {
			return;
		}
		// Denial is read from the real state after the dialog, not from grantResults.
		storageDenied = lacksStorageAccess();
		ProfileStorageAndroid.recheck(this);
		if (folderField != null) {
			refresh();
		}
	}

	private void chooseFolder() {
		Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// Both extras ask the picker to show device storage roots.
		pick.putExtra("android.content.extra.SHOW_ADVANCED", true);
		pick.putExtra("android.provider.extra.SHOW_ADVANCED", true);
		startActivityForResult(pick, REQUEST_FOLDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or one with an empty result changes nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == REQUEST_ZIP) {
			importDocument(data.getData());
			return;
		}
		if (requestCode != REQUEST_FOLDER) {
			return;
		}
		StorageTree.Result result = resolveTree(data.getData());
		// Without storage access a folder outside the app cannot be seen yet,
		// so it is taken as picked.
		if (result.ok() && (lacksStorageAccess() && !isInAppFolder(result.folder) || result.folder.isDirectory())) {
			// Without access, a folder outside the app folder is taken as picked even if it cannot
			// be seen yet; any other folder has to be a directory.
			File folder = result.folder;
			dataFolder = folder;
			chosenFolder = folder;
			writeFailed = false;
			importProblem = null;
			pickProblem = null;
			storageDenied = false;
			refresh();
			// Below API 30 the permission request follows the pick at once.
			if (Build.VERSION.SDK_INT < 30 && lacksStorageAccess() && !isInAppFolder(folder)) {
				requestAllFilesAccess();
			}
			return;
		}
		// A tree that resolves but is not a directory is reported as INVALID.
		StorageTree.Problem problem = result.ok() ? StorageTree.Problem.INVALID : result.problem;
		Log.w(TAG, "Folder not usable: " + data.getData() + " " + problem);
		pickProblem = treeProblemText(this, problem);
		importProblem = null;
		show(null);
	}

	/** Maps a picked document tree to a file system folder. */
	static StorageTree.Result resolveTree(Uri treeUri) {
		String documentId = null;
		try {
			// Stays null for a URI that is not a tree; StorageTree.resolve then gets null as its
			// document id.
			documentId = DocumentsContract.getTreeDocumentId(treeUri);
		} catch (IllegalArgumentException notTree) {
			Log.w(TAG, "Not a tree: " + treeUri, notTree);
		}
		return StorageTree.resolve(treeUri.getAuthority(), documentId, Environment.getExternalStorageDirectory(),
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
	}

	static File folderOfTree(Uri treeUri) {
		// Only the folder of the result; the problem is dropped.
		return resolveTree(treeUri).folder;
	}

	static String treeProblemText(Context context, StorageTree.Problem problem) {
		switch (problem) {
		case UNKNOWN_PROVIDER:
			return context.getString(R.string.data_folder_pick_provider);
		case NO_PATH:
			return context.getString(R.string.data_folder_pick_no_path);
		// INVALID and any other problem share this text.
		default:
			return context.getString(R.string.data_folder_pick_invalid);
		}
	}

	/** Writes the engine configuration, stores the choice and moves on. */
	private boolean start() {
		File appFolder = EngineResources.appFolder(this);
		try {
			// Engine resources are brought up to date before the ini that points to them is
			// written.
			EngineResources.ensureCurrent(this);
			new File(appFolder, "engine").mkdirs();
			// The data-sources section depends on kind, so kind must match dataFolder at this
			// point.
			writeIni(new File(appFolder, "zalsalix.ini"),
				DataFolderCheck.dataSourcesSection(kind, dataFolder, EngineResources.folder(this),
					new File(appFolder, "engine")));
		} catch (IOException e) {
			Log.e(TAG, "Unable to write the engine configuration", e);
			writeFailed = true;
			if (folderField != null) {
				// Refresh only once the board exists; during proceed() the board is built right
				// after this.
				refresh();
			}
			return false;
		}
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		editor.putString(KEY_DATA_FOLDER, dataFolder.getAbsolutePath());
		// apply writes in the background; the value is already visible to later reads in this
		// process.
		editor.apply();
		mirrorDataFolder();
		ProfileStorageAndroid.recheck(this);
		Bundle extras = getIntent().getExtras();
		// A map to load goes straight to the game.
		boolean map = extras != null && extras.containsKey("loadfile");
		// A map to load goes to AndroidLauncher; anything else goes to LauncherActivity.
		Intent intent = new Intent(this, map ? AndroidLauncher.class : LauncherActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
			// EXTRA_OPEN is removed so the next screens do not see it; all other extras are passed
			// on.
			intent.removeExtra(EXTRA_OPEN);
		}
		startActivity(intent);
		// Finished so that Back does not return to this screen.
		finish();
		return true;
	}

	/** Mirrors a data folder outside the app to shared storage, when wanted. */
	private void mirrorDataFolder() {
		// Only when profile storage is wanted, access is granted and the folder lies outside the
		// app folder.
		if (ProfileStorageAndroid.wanted(this) && !lacksStorageAccess() && !isInAppFolder(dataFolder)) {
			LauncherSettingsMirror.writeDataFolder(LauncherSettingsMirror.file(Environment.getExternalStorageDirectory()),
				dataFolder.getAbsolutePath());
		}
	}

	/** Writes the data sources, the template and the kept own sections, then replaces the ini. */
	private void writeIni(File iniFile, String dataSources) throws IOException {
		// The kept sections are read before the new file is written, so they come from the old
		// ini.
		String kept = EngineSettings.ownSections(iniFile);
		File temp = new File(iniFile.getPath() + ".tmp");
		try (InputStream template = getAssets().open(INI_TEMPLATE);
				OutputStream out = new FileOutputStream(temp)) {
			// Layout: data sources, a newline, the template, then the kept sections after a
			// newline.
			out.write(dataSources.getBytes(StandardCharsets.UTF_8));
			out.write('\n');
			byte[] buffer = new byte[4096];
			int read;
			while ((read = template.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			if (!kept.isEmpty()) {
				out.write(("\n" + kept).getBytes(StandardCharsets.UTF_8));
			}
		}
		// The old ini is replaced only by a complete temporary file; on failure the temporary file
		// is deleted and the old ini is left as it was.
		if (!temp.renameTo(iniFile)) {
			temp.delete();
			throw new IOException("Unable to replace " + iniFile);
		}
	}

	/** Sizes of the virtual board, in its own units. */
	private static final class Board {
		final float width;
		final float height;
		final float panelW;
		final float panelH;
		final float inner;
		final float logo;
		final float logoY;
		final float titleGap;
		final float title;
		final float fieldY;
		final float fieldH;
		final float path;
		final float halfY;
		final float buttonH;
		final float half;
		final float gap;
		final float buttonText;
		final float statusY;
		final float statusH;
		final float statusPad;
		final float icon;
		final float iconGap;
		final float statusTitle;
		final float statusDetail;
		final float action;
		final float bottomY;

		/**
		 * true selects the 2960x1848 board, ratio about 1.6; false selects the 1600x720 board,
		 * ratio about 2.2.
		 */
		Board(boolean wide) {
			if (wide) {
				this.width = 2960;
				this.height = 1848;
				// about 62% of the board width
				this.panelW = 1840;
				this.panelH = 1120;
				this.inner = 96;
				this.logo = 120;
				this.logoY = 64;
				this.titleGap = 40;
				this.title = 60;
				// Rows run top to bottom: the field ends at 360, the half buttons at 504, the
				// status box at 776 and the bottom row at 1056, inside a panel 1120 high.
				this.fieldY = 256;
				this.fieldH = 104;
				this.path = 34;
				this.halfY = 392;
				this.buttonH = 112;
				this.half = 808;
				this.gap = 32;
				this.buttonText = 36;
				this.statusY = 544;
				this.statusH = 232;
				this.statusPad = 38;
				this.icon = 88;
				this.iconGap = 36;
				this.statusTitle = 40;
				this.statusDetail = 28;
				this.action = 560;
				this.bottomY = 944;
			} else {
				this.width = 1600;
				this.height = 720;
				// nearly full-width panel on phones
				this.panelW = 1568;
				this.panelH = 688;
				this.inner = 40;
				this.logo = 64;
				this.logoY = 28;
				this.titleGap = 24;
				this.title = 40;
				// Rows on this board: the field ends at 220, the half buttons at 332, the status
				// box at 504 and the bottom row at 664, inside a panel 688 high.
				this.fieldY = 140;
				this.fieldH = 80;
				this.path = 24;
				this.halfY = 236;
				this.buttonH = 96;
				this.half = 732;
				this.gap = 24;
				this.buttonText = 28;
				this.statusY = 348;
				this.statusH = 156;
				this.statusPad = 22;
				this.icon = 60;
				this.iconGap = 20;
				this.statusTitle = 28;
				this.statusDetail = 19;
				this.action = 420;
				this.bottomY = 568;
			}
		}
	}
}
