/*
 * Extracts launcher art, fonts, clips and glue text from the game data into a cache folder per
 * graphics mode, and reads them back for the launcher. prepare walks the item list built from
 * SkinArt and has each Item's Maker write its file when it is absent. Only after that loop does it
 * write strings.lang, stamp.files and stamp, and it deletes the pending marker last; isCurrent
 * checks those same files. save, store and write each fill a ".part" file and rename it, so a
 * target name appears only once its content is complete. prepareSetup fills a separate setup
 * folder with the subset named in SETUP_ART, and Art lazily decodes and memoizes bitmaps, fonts
 * and frame geometry from a prepared folder.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CustomContent;
import com.normerel.zalsalix.launcher.FrameGeometry;
import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.LauncherImages;
import com.normerel.zalsalix.launcher.SkinArt;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ArgbImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Launcher art, fonts and glue strings extracted from the game data into a
 * cache folder. A file counts only when it is here and the stamp is current.
 */
final class SkinCache {

	/** The version of the extraction itself. */
	private static final int FORMAT = 14;

	/**
	 * Holds the key while prepare runs; a later prepare with the same key keeps the files already
	 * made instead of wiping the folder.
	 */
	private static final String PENDING = "pending";

	/**
	 * Written last by prepare and prepareSetup; the folder counts as complete only when this
	 * file's content equals key.
	 */
	private static final String STAMP = "stamp";
	/**
	 * Records the language plus STRINGS_RULES that strings.txt was written for; a mismatch makes
	 * prepare delete strings.txt and makes isCurrent return false.
	 */
	private static final String STRINGS_LANGUAGE = "strings.lang";

	/**
	 * Appended to the language in strings.lang, so changing it makes cached strings stale in every
	 * language.
	 */
	private static final String STRINGS_RULES = "|own1";

	private static final String TAG = "Zalsalix";

	/** The art prepared for the setup page. */
	private static final String[] SETUP_ART = {
		"background.jpg",
		"setup-background.jpg",
		"logo-tft.png",
		"dialog-border.9.png",
		"dialog-background.png",
		"button-border.9.png",
		"button-border-down.9.png",
		"button-border-disabled.9.png",
		"button-background.png",
		"button-background-down.png",
		"button-background-disabled.png",
		"slider-border.9.png",
		"slider-background.png",
		"dialog-question.png",
		"frizqt.ttf",
		"blizzardglobal.ttf",
		"master.ttf",
		"master-bold.ttf"
	};

	/**
	 * Built by the factory methods from FORMAT, the art revision, the mode and the data sources
	 * key; a change in any of them makes an existing stamp stale.
	 */
	private final String key;
	private final boolean reforged;
	/**
	 * Taken from the constructor's ini once and never updated; the ini later passed to prepare
	 * does not change it.
	 */
	private final String language;
	private final File folder;
	private final DataTable ini;

	private SkinCache(final File folder, final String key, final boolean reforged, final DataTable ini) {
		this.folder = folder;
		this.key = key;
		this.reforged = reforged;
		this.ini = ini;
		language = GameLanguage.configured(ini);
	}

	private static byte[] bytes(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[64 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Returns false when the source lacks the name or gives a null stream, and true once the bytes
	 * are stored; try-with-resources closes the stream even when store throws.
	 */
	private static boolean copy(final DataSource source, final String name, final File target) throws IOException {
		if (!source.has(name)) {
			return false;
		}
		try (InputStream in = source.getResourceAsStream(name)) {
			if (in == null) {
				return false;
			}
			store(in, target);
		}
		return true;
	}

	/**
	 * Decodes a picture from the game data into a bitmap.
	 */
	public static android.graphics.Bitmap decode(final DataSource source, final String name) throws IOException {
		return GameCatalog.bitmap(LauncherImages.decode(source, name));
	}

	/**
	 * Deletes a file or folder with everything under it.
	 */
	private static void deleteTree(final File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion; a
		// failed delete is ignored.
		final File[] children = file.listFiles();
		if (children != null) {
			for (final File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/**
	 * A folder per graphics mode.
	 */
	public static SkinCache forConfiguration(final Context context, final DataTable ini, final String graphics) {
		// Returns null when the ini has no DataSources section. If SkinArt.revision gave 26, type
		// would be "1a" and a classic key would start "14|1a|classic", followed by the sources
		// key.
		final Element sources = ini.get("DataSources");
		if (sources == null) {
			return null;
		}
		final boolean reforged = "reforged".equals(graphics);
		final String mode = reforged ? "reforged" : "classic";
		final String type = Integer.toHexString(SkinArt.revision(reforged));
		return new SkinCache(new File(new File(context.getCacheDir(), "skin"), mode),
				FORMAT + "|" + type + "|" + mode + CustomContent.gameSourcesKey(sources), reforged, ini);
	}

	/**
	 * A separate folder for the art of the setup page.
	 */
	public static SkinCache forSetup(final Context context, final DataTable ini, final String graphics) {
		final Element sources = ini.get("DataSources");
		if (sources == null) {
			return null;
		}
		final boolean reforged = "reforged".equals(graphics);
		final String mode = reforged ? "reforged" : "classic";
		final String type = Integer.toHexString(SkinArt.revision(reforged));
		// The "|setup|" part keeps a setup stamp from ever equalling a configuration stamp, and
		// the folder sits under setup-skin rather than skin.
		return new SkinCache(new File(new File(context.getCacheDir(), "setup-skin"), mode),
				FORMAT + "|setup|" + type + "|" + mode + CustomContent.gameSourcesKey(sources), reforged, ini);
	}

	/**
	 * Whether the marker for a graphics set was prepared in either skin folder.
	 * Classic is always available.
	 */
	public static boolean hasGraphics(final Context context, final GraphicsSet mode) {
		// Looks only in the two folders under skin, not setup-skin, and checks for the marker file
		// alone, not for a current stamp; DE maps to graphics-de and every other non-classic set
		// to graphics-hd.
		if (mode == GraphicsSet.CLASSIC) {
			return true;
		}
		final String json = (mode == GraphicsSet.DE) ? "graphics-de" : "graphics-hd";
		final File root = new File(context.getCacheDir(), "skin");
		return new File(new File(root, "classic"), json).isFile()
				|| new File(new File(root, "reforged"), json).isFile();
	}

	public static boolean hasReforged(final Context context) {
		// True when either mode folder holds a file named reforged; like hasGraphics, it ignores
		// whether the stamp is current.
		final File root = new File(context.getCacheDir(), "skin");
		return new File(new File(root, "classic"), "reforged").isFile()
				|| new File(new File(root, "reforged"), "reforged").isFile();
	}

	private static Item image(final SkinArt.Item it, final Shape shape) {
		// Tries the item's path, then its alternative; when neither decodes, the Maker returns
		// false and prepare logs the art as missing. The result is PNG whatever the item's name.
		return new Item(it.name, it.shown, (source, target) -> {
			ArgbImage image = LauncherImages.decode(source, it.path);
			if (image == null && it.alternative != null) {
				image = LauncherImages.decode(source, it.alternative);
			}
			if (image == null) {
				return false;
			}
			switch (shape) {
			case EDGE:
				image = LauncherImages.edgeNine(image);
				break;
			case HOLDER:
				image = LauncherImages.holder(image);
				break;
			default:
				break;
			}
			save(GameCatalog.bitmap(image), target, Bitmap.CompressFormat.PNG);
			return true;
		});
	}

	/** The engine's configuration file. */
	public static File iniFile(final Context context) {
		return new File(EngineResources.appFolder(context), "zalsalix.ini");
	}

	public static void invalidateAll(final Context context) {
		// Clears only the skin tree; the setup-skin folders keep their stamps.
		deleteTree(new File(context.getCacheDir(), "skin"));
	}

	private Item item(final SkinArt.Item it) {
		// Chooses the Maker for each kind; any kind not listed here falls to a raw copy of the
		// item's path.
		switch (it.kind) {
		case PLAIN:
			return image(it, Shape.PLAIN);
		case EDGE:
			return image(it, Shape.EDGE);
		case HOLDER:
			return image(it, Shape.HOLDER);
		case TILES:
			return new Item(it.name, it.shown, (source, target) -> tiles(source, it.path, target));
		case WEB:
			return web(it);
		case STRINGS:
			// Uses the ini captured at construction, not the one passed to prepare.
			return new Item(it.name, it.shown, (source, target) -> strings(ini, source, target));
		case MARK:
			return new Item(it.name, it.shown, (source, target) -> {
				if (!source.has(it.path)) {
					return false;
				}
				// an empty marker file records that the data holds the path
				write(target, "");
				return true;
			});
		case SCENE:
			return new Item(it.name, it.shown, (source, target) -> scene(source, it.path, target));
		case POSTER:
			return new Item(it.name, it.shown, (source, target) -> poster(source, it.path, target));
		case MISSIONS:
			// Ignores the item's path and scans the whole listfile instead.
			return new Item(it.name, it.shown, SkinCache::missionPictures);
		default:
			return new Item(it.name, it.shown, (source, target) -> copy(source, it.path, target));
		}
	}

	private List<Item> items() {
		// Builds a fresh list on each call; total calls it too, so the count it reports is the one
		// prepare's loop uses as long as SkinArt.items gives the same list.
		final List<Item> list = new ArrayList<>();
		for (final SkinArt.Item it : SkinArt.items(reforged)) {
			list.add(item(it));
		}
		return list;
	}

	private static Item web(final SkinArt.Item it) {
		final String name = it.name;
		final String path = it.path;
		final int slice = it.slice;
		final boolean centre = it.centre;
		return new Item(name, it.shown, (source, target) -> {
			if (!source.has(path)) {
				return false;
			}
			final ByteBuffer buffer = source.read(path);
			if (buffer == null) {
				return false;
			}
			// The duplicate is rewound, so the whole content is read while the source buffer's own
			// position stays untouched.
			final ByteBuffer view = buffer.duplicate();
			((Buffer) view).position(0);
			final byte[] bytes = new byte[view.remaining()];
			view.get(bytes);
			// Unsliced pictures are decoded at a halved size until the longer
			// side fits 2048 pixels.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight; the second decodes the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// For an unsliced 5000 by 3000 picture, 5000 exceeds 2048 so the sample becomes 2,
			// 2500 still exceeds it so it becomes 4, and 1250 stops the loop; sliced pictures keep
			// a sample of 1.
			while (slice == 0 && Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
				options.inSampleSize <<= 1;
			}
			Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (decoded == null) {
				return false;
			}
			// Sliced items become a three by three grid of corner-sized cells; the output format
			// follows the item name's suffix.
			final Bitmap drawn = (slice > 0) ? sliced(decoded, slice, centre) : decoded;
			save(drawn, target,
					name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
			return true;
		});
	}

	/**
	 * Saves every mission picture of the listfile as a JPEG beside the target,
	 * and writes an index of saved file and picture path into the target.
	 */
	private static boolean missionPictures(final DataSource source, final File target) throws IOException {
		// A null listfile fails the item; the pictures go into the target's parent folder, which
		// is created here because save does not create folders.
		final Collection<String> names = source.getListfile();
		if (names == null) {
			return false;
		}
		final File folder = target.getParentFile();
		folder.mkdirs();
		final StringBuilder index = new StringBuilder();
		int kept = 0;
		for (final String original : names) {
			// Paths are turned to backslashes before matching and reading, so both separators in
			// the listfile reach the same entry.
			final String name = original.replace('/', '\\');
			final String lower = name.toLowerCase(Locale.ROOT);
			if (!CampaignChoice.missionPicture(lower)) {
				continue;
			}
			final java.nio.ByteBuffer buffer = source.read(name);
			if (buffer == null) {
				continue;
			}
			final java.nio.ByteBuffer view = buffer.duplicate();
			((Buffer) view).position(0);
			final byte[] bytes = new byte[view.remaining()];
			view.get(bytes);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inJustDecodeBounds = false;
			// For a 1024 by 768 picture, 768 / 2 = 384 is at least 256, so the sample becomes 2;
			// 768 / 4 = 192 is below, so the result decodes at 512 by 384.
			options.inSampleSize = 1;
			// halve the decode size while the shorter side stays at 256 or more
			while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize << 1) >= 256) {
				options.inSampleSize <<= 1;
			}
			final Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (image == null) {
				continue;
			}
			// each picture is saved and recycled before the next is decoded
			final String file = String.format(Locale.ROOT, "m%03d.jpg", kept);
			save(image, new File(folder, file), Bitmap.CompressFormat.JPEG);
			image.recycle();
			// Each index line is the saved file, a tab and part of the lowered path;
			// Art.missionPictures splits it back at the first tab.
			index.append(file).append('\t').append(lower.substring(29)).append('\n');
			kept++;
		}
		// With no saved picture, no index is written and the item is reported as absent.
		if (kept == 0) {
			return false;
		}
		write(target, index.toString());
		return true;
	}

	/**
	 * Copies a clip out, saves its first frame as a JPEG and deletes the clip
	 * again.
	 */
	private static boolean poster(final DataSource source, final String name, final File target) throws IOException {
		// setDataSource is given a path here, so the clip is first copied next to the target as
		// name plus ".webm"; the outer finally deletes that copy whether or not a frame was saved.
		final File recording = new File(target.getParentFile(), target.getName() + ".webm");
		try {
			if (!copy(source, name, recording)) {
				return false;
			}
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(recording.getAbsolutePath());
				// A RuntimeException from the retriever is not caught here, so it reaches prepare,
				// which logs it and counts the item as absent.
				final Bitmap frame = retriever.getFrameAtTime(0);
				if (frame == null) {
					return false;
				}
				save(frame, target, Bitmap.CompressFormat.JPEG);
				return true;
			} finally {
				try {
					retriever.release();
				} catch (IOException | RuntimeException ex) {
					Log.w(TAG, "Unable to release the metadata reader", ex);
				}
			}
		} finally {
			recording.delete();
		}
	}

	private static String read(final File file) {
		// A missing or unreadable file gives null, which every caller treats as not matching the
		// key or the language.
		if (!file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (final IOException ex) {
			return null;
		}
	}

	private static void save(final Bitmap bitmap, final File target, final Bitmap.CompressFormat format)
			throws IOException {
		final File part = new File(target.getParentFile(), target.getName() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			// The quality 90 matters only for JPEG; PNG encoding is lossless and ignores it.
			if (!bitmap.compress(format, 90, out)) {
				throw new IOException("Unable to encode " + target.getName());
			}
		}
		if (!part.renameTo(target)) {
			throw new IOException("Unable to store " + target);
		}
	}

	private static boolean scene(final DataSource source, final String name, final File target) throws IOException {
		// The clip is stored under the target name; its still goes beside it as name plus ".jpg".
		if (!copy(source, "webui\\webms\\" + name + ".webm", target)) {
			return false;
		}
		// the first frame is saved as a still beside the clip
		final java.io.File poster = new File(target.getParentFile(), name + ".jpg");
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(target.getAbsolutePath());
			final Bitmap frame = retriever.getFrameAtTime(0);
			// A missing frame or a retriever failure only loses the still; once the clip is
			// copied, the item counts as present.
			if (frame != null) {
				save(frame, poster, Bitmap.CompressFormat.JPEG);
			}
		} catch (final RuntimeException ex) {
			Log.w(TAG, "No poster frame for " + name, ex);
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException ex) {
				Log.w(TAG, "Unable to release the metadata reader", ex);
			}
		}
		return true;
	}

	private static Bitmap sliced(final Bitmap image, final int corner, final boolean center) {
		// The corner is capped at a third of the shorter side. A 300 by 90 picture with corner 40
		// gives c = 30, cuts 0, 30, 270, 300 across and 0, 30, 60, 90 down, and a 90 by 90 result
		// of nine 30 pixel cells.
		final int c = Math.min(corner, Math.min(image.getWidth(), image.getHeight()) / 3);
		final int[] cut = { 0, c, image.getWidth() - c, image.getWidth() };
		final int[] row = { 0, c, image.getHeight() - c, image.getHeight() };
		final Bitmap result = Bitmap.createBitmap(c * 3, c * 3, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				// Without centre, the middle cell is left undrawn.
				if (y == 1 && x == 1 && !center) {
					continue;
				}
				canvas.drawBitmap(image, new Rect(cut[x], row[y], cut[x + 1], row[y + 1]),
						new Rect(x * c, y * c, (x + 1) * c, (y + 1) * c), paint);
			}
		}
		return result;
	}

	private static void store(final InputStream in, final File target) throws IOException {
		// Like save, it expects the target's folder to exist already; prepare creates the folder
		// and its webms subfolder first.
		final File part = new File(target.getParentFile(), target.getName() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			final byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		if (!part.renameTo(target)) {
			throw new IOException("Unable to store " + target);
		}
	}

	private static boolean strings(final DataTable ini, final DataSource source, final File target)
			throws IOException {
		// A null table fails the item. Keys and values are written as they are, one per line, and
		// the Art constructor splits them at newlines and the first tab.
		final java.util.Map<String, String> table = GlueText.read(ini, source);
		if (table == null) {
			return false;
		}
		final StringBuilder builder = new StringBuilder();
		for (final Map.Entry<String, String> entry : table.entrySet()) {
			builder.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
		}
		write(target, builder.toString());
		return true;
	}

	private boolean stringsInLanguage() {
		// A missing strings.lang reads as null and so never matches.
		return (language + STRINGS_RULES).equals(read(file(STRINGS_LANGUAGE)));
	}

	private static boolean tiles(final DataSource source, final String path, final File target) throws IOException {
		final ArgbImage tile = LauncherImages.tiles(source, path);
		if (tile == null) {
			return false;
		}
		// Tiled backgrounds are always saved as JPEG.
		save(GameCatalog.bitmap(tile), target, Bitmap.CompressFormat.JPEG);
		return true;
	}

	private static void write(final File file, final String text) throws IOException {
		// Unlike save and store, this creates the parent folder itself, so text files can go into
		// folders that do not exist yet.
		file.getParentFile().mkdirs();
		final File part = new File(file.getParentFile(), file.getName() + ".part");
		Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
		if (!part.renameTo(file)) {
			throw new IOException("Unable to store " + file);
		}
	}

	public File file(final String name) {
		// Names may hold a subfolder, as in missions/index.txt.
		return new File(folder, name);
	}

	public void invalidate() {
		deleteTree(folder);
	}

	/** Whether the stamp and the strings' language match and every listed file is present. */
	public boolean isCurrent() {
		// Fails first on a stale stamp or language and then on any listed file that is gone. An
		// empty stamp.files splits into one empty name, which is skipped, so a run that kept no
		// files still counts as current.
		if (!key.equals(read(file(STAMP))) || !stringsInLanguage()) {
			return false;
		}
		final String listed = read(file("stamp.files"));
		if (listed == null) {
			return false;
		}
		for (final String name : listed.split("\n")) {
			if (!name.isEmpty() && !file(name).isFile()) {
				return false;
			}
		}
		return true;
	}

	public int portraitCount() {
		return SkinArt.portraitCount(reforged);
	}

	public List<SkinArt.PortraitGroup> portraitGroups() {
		return SkinArt.portraitGroups(reforged);
	}

	/**
	 * Resumable: files already present are kept, so a cancelled or failed run picks up where it
	 * stopped as long as the key is unchanged.
	 */
	public void prepare(final DataTable ini, final Progress progress, final boolean[] cancelled) throws IOException {
		// files of an unfinished or finished preparation with the same key are reused
		final String recorded = read(file(PENDING));
		// The folder is wiped only when neither the pending marker nor the stamp holds this key.
		if (!key.equals(recorded)
				&& !key.equals(read(file(STAMP)))) {
			deleteTree(folder);
		}
		folder.mkdirs();
		new File(folder, "webms").mkdirs();
		// Removing the stamp before any work means an interrupted run never looks current.
		file(STAMP).delete();
		// After a language change the strings file is removed, so the presence check below makes
		// the strings item run again.
		if (!stringsInLanguage()) {
			file("strings.txt").delete();
		}
		write(file(PENDING), key);
		final List<Item> items = items();
		// The first report has zero done and no item name; each later one follows a finished item.
		progress.step(0, items.size(), null);
		final DataSource source = ZalsalixGdxMapScreen.parseDataSources(ini);
		final StringBuilder kept = new StringBuilder();
		try {
			for (int i = 0; i < items.size(); i++) {
				// A cancelled run returns with pending still holding the key and no stamp; the
				// finally still closes the source.
				if (cancelled[0]) {
					return;
				}
				final Item entry = items.get(i);
				// clips are not listed in stamp.files
				final File file = entry.name.startsWith("webms/") ? new File(folder, entry.name) : file(entry.name);
				// An existing file is taken as made and its Maker is skipped.
				boolean present = file.isFile();
				if (!present) {
					try {
						present = entry.maker.make(source, file);
					} catch (final IOException | RuntimeException ex) {
						Log.w(TAG, "Launcher art " + entry.shown + " not prepared", ex);
						present = false;
					}
					if (!present) {
						Log.i(TAG, "Launcher art not in the game data: " + entry.shown);
					}
				}
				// Clips under webms/ are left out of stamp.files, so isCurrent never requires
				// them; Art.recording checks them on use.
				if (present && !entry.name.startsWith("webms/")) {
					kept.append(entry.name).append('\n');
				}
				progress.step(i + 1, items.size(), entry.shown);
			}
		} finally {
			source.close();
		}
		// The stamp is written after the language and the file list, so a stamp only ever sits
		// beside finished records; pending goes last.
		write(file(STRINGS_LANGUAGE), language + STRINGS_RULES);
		write(file("stamp.files"), kept.toString());
		write(file(STAMP), key);
		file(PENDING).delete();
	}

	/** Prepares only the art the setup page needs. */
	public void prepareSetup(final DataTable ini, final String options, final boolean[] cancelled)
			throws IOException {
		// Unlike prepare, this does not resume: a stale stamp wipes the folder and makes every
		// setup item again.
		if (key.equals(read(file(STAMP)))) {
			return;
		}
		deleteTree(folder);
		folder.mkdirs();
		final DataSource source = ZalsalixGdxMapScreen.parseDataSources(ini, options);
		try {
			for (final SkinArt.Item it : SkinArt.items(reforged)) {
				if (cancelled[0]) {
					return;
				}
				// Only items whose name is listed in SETUP_ART are made here.
				if (!Arrays.asList(SETUP_ART).contains(it.name)) {
					continue;
				}
				final Item entry = item(it);
				try {
					// The Maker's result is ignored, so the stamp is written even when some setup
					// art was not in the game data; only cancellation leaves no stamp.
					entry.maker.make(source, file(entry.name));
				} catch (final IOException | RuntimeException ex) {
					Log.w(TAG, "Setup art " + entry.shown + " not prepared", ex);
				}
			}
		} finally {
			source.close();
		}
		write(file(STAMP), key);
	}

	public boolean reforged() {
		return reforged;
	}

	public String sceneName(final String setting) {
		return SkinArt.sceneName(setting, reforged);
	}

	/** Whether the setup art is stamped current. */
	public boolean setupReady() {
		// Checks the stamp alone, not a list of files.
		return key.equals(read(file(STAMP)));
	}

	public int total() {
		return items().size();
	}

	/** The clip of a scene, or its still when still is set. */
	public File scene(final String acquired, final boolean still) {
		// Scene files live in the webms subfolder, the clip with ".webm" and the still with
		// ".jpg".
		return new File(new File(folder, "webms"), acquired + (still ? ".jpg" : ".webm"));
	}

	/** How an image item is converted before it is saved. */
	enum Shape {
		/**
		 * PLAIN saves the decoded picture as it is; EDGE and HOLDER pass it through
		 * LauncherImages.edgeNine or LauncherImages.holder first.
		 */
		PLAIN,
		EDGE,
		HOLDER,
	}

	interface Progress {
		/**
		 * prepare calls this with zero done and a null item before its loop, then with i + 1 and
		 * the item's shown name after each item.
		 */
		void step(final int done, final int of, final String item);
	}

	interface Maker {
		/**
		 * Returns true when the target was written and false when the art is absent; thrown
		 * exceptions are logged by the callers.
		 */
		boolean make(final DataSource source, final File target) throws IOException;
	}

	/**
	 * Read access to the prepared pictures, fonts and strings.
	 */
	static final class Art {
		/**
		 * Results are memoized per instance; bitmaps also stores null values, so containsKey tells
		 * a lookup that failed from one not yet tried.
		 */
		private final SkinCache cache;
		private final Map<String, Bitmap> bitmaps = new HashMap<>();
		private final Map<String, FrameGeometry> geometries = new HashMap<>();
		private final Map<String, String> strings = new HashMap<>();
		private Typeface font;
		private Typeface fontBold;

		/**
		 * Strings are read once here; lines with no tab or a tab at the start are skipped, and a
		 * repeated key keeps its last value.
		 */
		public Art(final SkinCache cache) {
			this.cache = cache;
			final String table = read(cache.file("strings.txt"));
			if (table != null) {
				for (final String line : table.split("\n")) {
					final int tab = line.indexOf('\t');
					if (tab > 0) {
						strings.put(line.substring(0, tab), line.substring(tab + 1));
					}
				}
			}
		}

		/**
		 * Falls back to Typeface.SERIF when the file is missing or fails to load; from API 29 on,
		 * a loaded font gets the global fallback.
		 */
		private Typeface load(final String file) {
			final File font = cache.file(file);
			Typeface typeface = null;
			if (font.isFile()) {
				try {
					typeface = Typeface.createFromFile(font);
				} catch (final RuntimeException ex) {
					Log.w(TAG, "Unable to load " + font, ex);
				}
			}
			if ((typeface != null) && (Build.VERSION.SDK_INT >= 29)) {
				typeface = withGlobalFallback(font, typeface);
			}
			return (typeface != null) ? typeface : Typeface.SERIF;
		}

		/**
		 * Adds blizzardglobal.ttf as a fallback for the characters the font
		 * lacks.
		 */
		private Typeface withGlobalFallback(final File primary, final Typeface base) {
			// CustomFallbackBuilder needs API 29, which load checks. The family is rebuilt from
			// the file, and the base typeface is returned when the global font is missing or
			// building fails.
			final File global = cache.file("blizzardglobal.ttf");
			if (!global.isFile()) {
				return base;
			}
			try {
				final FontFamily family = new FontFamily.Builder(
						new Font.Builder(primary).build()).build();
				return new Typeface.CustomFallbackBuilder(family)
						.addCustomFallback(new FontFamily.Builder(
								new Font.Builder(global).build()).build())
						.setSystemFallback("sans-serif")
						.build();
			} catch (final IOException | RuntimeException ex) {
				Log.w(TAG, "Unable to add " + global, ex);
				return base;
			}
		}

		public Bitmap bitmap(final String file) {
			// Each name is decoded once per Art; a missing file takes FallbackArt's picture for
			// the mode.
			if (!bitmaps.containsKey(file)) {
				final File source = cache.file(file);
				bitmaps.put(file, source.isFile() ? BitmapFactory.decodeFile(source.getAbsolutePath())
						: FallbackArt.of(file, cache.reforged));
			}
			return bitmaps.get(file);
		}

		public Typeface font() {
			if (font == null) {
				// Reforged uses master.ttf when it was prepared; otherwise, and always for
				// classic, frizqt.ttf.
				final String file = (cache.reforged) && has("master.ttf") ? "master.ttf" : "frizqt.ttf";
				font = load(file);
			}
			return font;
		}

		public Typeface fontBold() {
			if (fontBold == null) {
				// Classic, or reforged without master-bold.ttf, shares the regular typeface.
				fontBold = (!cache.reforged || !has("master-bold.ttf")) ? font() : load("master-bold.ttf");
			}
			return fontBold;
		}

		/** The frame geometry of a picture, cached per file.
		 *
		 * @param file which picture. */
		public FrameGeometry geometry(final String file) {
			// FrameGeometry.of is given each pixel's alpha and its brightest colour channel; a
			// null bitmap gives FrameGeometry.WHOLE.
			FrameGeometry frame = geometries.get(file);
			if (frame == null) {
				final Bitmap bitmap = bitmap(file);
				frame = (bitmap == null) ? FrameGeometry.WHOLE
						: FrameGeometry.of((x, y) -> Color.alpha(bitmap.getPixel(x, y)),
								(x, y) -> {
									final int argb = bitmap.getPixel(x, y);
									return Math.max(Color.red(argb),
											Math.max(Color.green(argb), Color.blue(argb)));
								},
								bitmap.getWidth(), bitmap.getHeight());
				geometries.put(file, frame);
			}
			return frame;
		}

		public int gold() {
			return SkinArt.Palette.of(cache.reforged).gold;
		}

		public boolean has(final String file) {
			return cache.file(file).isFile();
		}

		public int line() {
			return SkinArt.Palette.of(cache.reforged).line;
		}

		/** The prepared mission pictures, from the picture's path in the game
		 * data to its file under missions/. */
		public Map<String, String> missionPictures() {
			// The index is read again on each call; the LinkedHashMap keeps the index's line
			// order, and a missing index gives an empty map.
			final Map<String, String> pictures = new LinkedHashMap<>();
			final String index = read(cache.file("missions/index.txt"));
			if (index != null) {
				for (final String line : index.split("\n")) {
					final int tab = line.indexOf('\t');
					if (tab > 0) {
						pictures.put(line.substring(tab + 1), "missions/" + line.substring(0, tab));
					}
				}
			}
			return pictures;
		}

		/** The setup background, or the general background when it is missing. */
		public Bitmap pageBackground() {
			// Falls back to background.jpg only when the setup background decodes to null.
			final Bitmap picture = bitmap(SkinArt.setupBackground(cache.reforged));
			return picture != null ? picture : bitmap("background.jpg");
		}

		/** The still of a scene, or null when there is none. */
		public android.graphics.Bitmap poster(final String setting) {
			// The memo key shares the bitmaps map with bitmap(), and a missing still is stored as
			// null so it is not looked up again.
			final String name = cache.sceneName(setting);
			final String key = "webms/" + name + ".jpg";
			if (!bitmaps.containsKey(key)) {
				final File file = cache.scene(name, true);
				bitmaps.put(key,
						file.isFile() ? android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath()) : null);
			}
			return bitmaps.get(key);
		}

		/** The clip of a scene, or null when it is missing or empty. */
		public File recording(final String setting) {
			// A zero-length clip counts as missing.
			final File recording = cache.scene(cache.sceneName(setting), false);
			return recording.isFile() && (recording.length() > 0) ? recording : null;
		}

		public int recordings() {
			// Counts the entries of SkinArt.SCENES whose clip is present and not empty.
			int count = 0;
			for (final String setting : SkinArt.SCENES) {
				if (recording(setting) != null) {
					count++;
				}
			}
			return count;
		}

		public boolean reforged() {
			return cache.reforged;
		}

		public String sceneName(final String setting) {
			return cache.sceneName(setting);
		}

		public String string(final String key, final String fallback) {
			// The fallback is returned when strings.txt lacked the key or was not prepared.
			final String value = strings.get(key);
			return (value != null) ? value : fallback;
		}

		public int text() {
			return SkinArt.Palette.of(cache.reforged).text;
		}

		public int text2() {
			return SkinArt.Palette.of(cache.reforged).text2;
		}
	}

	/** One piece of art: which file it saves as, the name shown for it, and
	 * how to make it from the game data. */
	private static final class Item {
		/**
		 * Names starting with webms/ are clips: prepare makes them but leaves them out of
		 * stamp.files.
		 */
		final String name;
		final String shown;
		final Maker maker;

		public Item(final String name, final String shown, final Maker maker) {
			this.name = name;
			this.shown = shown;
			this.maker = maker;
		}
	}
}
