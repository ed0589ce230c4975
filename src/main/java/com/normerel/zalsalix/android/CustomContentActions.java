package com.normerel.zalsalix.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.normerel.zalsalix.launcher.CustomCampaigns;
import com.normerel.zalsalix.launcher.CustomContent;
import com.normerel.zalsalix.launcher.StorageTree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Chooses the custom content folder and imports maps and campaigns into it.
 *
 * <p>The copying runs on a thread of its own; its result is shown on the user interface thread.
 */
final class CustomContentActions {
	/**
	 * Every log line of this class carries this tag.
	 */
	private static final String TAG = "Zalsalix";

	/** The preference that keeps the address of the folder tree the player chose. */
	private static final String KEY_TREE = "customContentTree";

	/** Request codes for the results this class asks the activity for. */
	static final int REQUEST_FOLDER = 7301;
	static final int REQUEST_MAP = 7302;
	static final int REQUEST_STORAGE = 7303;

	private final LauncherActivity activity;

	public CustomContentActions(LauncherActivity activity) {
		this.activity = activity;
	}

	/**
	 * Imports a campaign into the chosen folder, or into the application's own "custom" folder
	 * when none is chosen. Replacing a campaign of the same name is asked first.
	 */
	private void campaignChosen(Uri uri, String name, File chosen) {
		// With no chosen folder, chosen stays null on the way down. That tells the finishing step
		// to record target as the custom folder.
		File target = chosen != null ? chosen : new File(EngineResources.appFolder(activity), "custom");
		if (chosen == null) {
			target.mkdirs();
		}

		if (CustomCampaigns.wouldReplace(target, name)) {
			// Answers pair with the runnables by position: NO runs nothing, YES starts the copy.
			activity.dialogs.showQuestion(getString(R.string.campaign_import_replace_question, name), null,
					new CharSequence[] { activity.customPage.glueLabel("NO", getString(R.string.game_no)),
							activity.customPage.glueLabel("YES", getString(R.string.game_yes)) },
					new Runnable[] { null, () -> copyCampaign(uri, name, chosen, target) });
			return;
		}

		copyCampaign(uri, name, chosen, target);
	}

	/** Each reason is spoken for on its own, because each has something different to say. */
	private static int campaignImportMessage(CustomContent.Problem problem) {
		switch (problem) {
			case NO_INFORMATION:
				return R.string.campaign_import_no_missions;
			case UNREADABLE:
				return R.string.campaign_import_unreadable;
			case NO_FOLDER:
				return R.string.game_import_no_folder;
			case NO_SPACE:
			// Callers turn NO_SPACE into noSpaceText first. Here it shares the generic text with
			// any unlisted reason.
			default:
				return R.string.game_import_failed;
		}
	}

	private void copyCampaign(Uri uri, String name, File chosen, File target) {
		// The size is looked up on the calling thread before the copy starts. It is -1 when
		// unknown.
		final long size = size(uri);

		new Thread(() -> {
			File written = null;
			String message;
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				if (in == null) {
					throw new IOException("No data for " + uri);
				}
				written = CustomCampaigns.importCampaign(target, name, in, size);
				message = getString(R.string.campaign_import_done, written.getName());
			}
			catch (CustomContent.ImportException failure) {
				// NO_SPACE gets its own text with the sizes. Every other reason maps through
				// campaignImportMessage.
				message = failure.problem == CustomContent.Problem.NO_SPACE
						? noSpaceText(name, failure)
						: getString(campaignImportMessage(failure.problem), name);
				Log.w(TAG, "The campaign was not imported: " + name, failure);
			}
			catch (IOException | RuntimeException failure) {
				message = getString(R.string.game_import_failed, name);
				Log.w(TAG, "The campaign could not be copied: " + name, failure);
			}

			final File finished = written;
			final String text = message;
			// The outcome goes back to the interface thread. finishCampaignImport checks there
			// whether the activity is still alive.
			activity.runOnUiThread(() -> finishCampaignImport(finished, chosen, target, text));
		}, "CampaignImport").start();
	}

	/** Copies the map into the target folder on a thread of its own. */
	private void copyMap(Uri uri, String name, File chosen, File target) {
		final long size = size(uri);

		new Thread(() -> {
			// The input stream is closed on every path out.
			boolean copied = false;
			String message;
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				if (in == null) {
					throw new IOException("No data for " + uri);
				}
				message = getString(R.string.game_import_done,
						CustomContent.importMap(target, name, in, size).getName());
				// Reached only once importMap has returned, so a failed import never changes the
				// settings or the chosen map.
				copied = true;
			}
			catch (CustomContent.ImportException failure) {
				// A name the engine refused, or one it could not handle, makes its reason readable
				// here.
				message = failure.problem == CustomContent.Problem.NO_SPACE
						? noSpaceText(name, failure)
						: getString(importMessage(failure.problem), name);
				Log.w(TAG, "The map was not imported: " + name, failure);
			}
			catch (IOException | RuntimeException failure) {
				message = getString(R.string.game_import_failed, name);
				Log.w(TAG, "The map could not be copied: " + name, failure);
			}

			final boolean imported = copied;
			final String text = message;
			// Settings and preferences are written even after the activity is destroyed. Only the
			// views and dialogs are skipped.
			activity.runOnUiThread(() -> {
				// The activity may be gone before the copy has finished; then only the settings
				// are updated.
				boolean closed = activity.isDestroyed();
				if (imported) {
					if (chosen == null) {
						// Only an import into the application's own folder makes that folder the
						// custom folder. This is saved even if the activity has closed.
						new EngineSettings(activity).setCustomFolder(target);
						if (!closed) {
							activity.reloadContent();
						}
					}
					// The imported map becomes the chosen one.
					String mapFile = CustomContent.mapFileName(name);
					// The "Maps\\Custom\\" prefix is what deleteImported checks for, so both must
					// stay the same.
					activity.preferences.edit().putString("customMap", "Maps\\Custom\\" + mapFile)
							.apply();
					if (!closed) {
						activity.customPage.forget();
						activity.customPage.showCustom();
					}
				}
				if (!closed) {
					activity.dialogs.showMessage(getString(R.string.game_import_title), text);
				}
			});
		}, "MapImport").start();
	}

	/** The number of deleted maps is shown in bold red. */
	private CharSequence deletedLine(int count) {
		String text = getString(R.string.game_delete_imported_done, count);
		SpannableStringBuilder line = new SpannableStringBuilder(text);
		String number = Integer.toString(count);
		// The first place the digits occur is styled. If the text has no such digits, the line
		// stays plain.
		int at = text.indexOf(number);
		if (at >= 0) {
			line.setSpan(new ForegroundColorSpan(0xFFFF0000), at, at + number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			line.setSpan(new StyleSpan(Typeface.BOLD), at, at + number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return line;
	}

	private String displayName(Uri uri) {
		try (Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			// A null cursor, an empty result or a null column all fall through to the address.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		}
		catch (RuntimeException ignored) {
			Log.w(TAG, "No name for " + uri, ignored);
		}
		// Without a display name, the last part of the address stands in.
		return uri.getLastPathSegment();
	}

	private String getString(int id, Object... params) {
		return activity.getString(id, params);
	}

	/** Each reason is spoken for on its own. */
	private static int importMessage(CustomContent.Problem problem) {
		switch (problem) {
			case NOT_A_MAP_NAME:
				return R.string.game_import_not_map;
			case NO_INFORMATION:
				return R.string.game_import_no_information;
			case UNREADABLE:
				return R.string.game_import_unreadable;
			case NO_FOLDER:
				return R.string.game_import_no_folder;
			// Callers turn NO_SPACE into noSpaceText first. Here it shares the generic text with
			// any unlisted reason.
			case NO_SPACE:
			default:
				return R.string.game_import_failed;
		}
	}

	/** Whether the folder is the application's own folder or lies inside it. */
	private boolean isInAppFolder(File folder) {
		File app = EngineResources.appFolder(activity);
		String path = folder.getAbsolutePath();
		// The separator is appended so that a sibling such as ".../app2" is not counted as inside
		// ".../app".
		return app != null && (path.equals(app.getAbsolutePath())
				|| path.startsWith(app.getAbsolutePath() + File.separator));
	}

	private boolean lacksStoragePermission() {
		return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Removes every imported map, forgets a chosen map among them, rebuilds the content and says
	 * how many maps went.
	 */
	private void deleteImported() {
		int removed = CustomContent.deleteImportedMaps(folder());
		String chosen = activity.preferences.getString("customMap", null);
		// The prefix matches the one written after a map import, so only a chosen imported map is
		// forgotten.
		if (chosen != null && chosen.startsWith("Maps\\Custom\\")) {
			activity.preferences.edit().remove("customMap").apply();
		}
		activity.reloadContent();
		activity.dialogs.showMessage(deletedLine(removed), null);
	}

	/** Remembers a freshly copied campaign and goes to the page that can play it. */
	private void finishCampaignImport(File written, File chosen, File target, String message) {
		boolean closed = activity.isDestroyed();
		if (written != null) {
			if (chosen == null) {
				new EngineSettings(activity).setCustomFolder(target);
			}
			activity.preferences.edit()
					.putInt("campaign", 1000)
					.putString("customCampaign", written.getName())
					.remove("mission")
					.apply();
			if (!closed) {
				activity.reloadContent();
				activity.showPage(2);
			}
		}
		if (!closed) {
			activity.dialogs.showMessage(getString(R.string.campaign_import_title), message);
		}
	}

	/** Says how much space the import needs, where known, and how much is free. */
	private String noSpaceText(String name, CustomContent.ImportException failure) {
		// A needed size of zero or less counts as unknown, for example when the source reported no
		// size.
		if (failure.needed <= 0) {
			return getString(R.string.game_import_no_space_unknown, name,
					Formatter.formatShortFileSize(activity, failure.free));
		}
		return getString(R.string.game_import_no_space, name,
				Formatter.formatShortFileSize(activity, failure.needed),
				Formatter.formatShortFileSize(activity, failure.free));
	}

	private long size(Uri uri) {
		try (Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { OpenableColumns.SIZE }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				long size = cursor.getLong(0);
				// A negative reported size is treated like a missing one.
				return size >= 0 ? size : -1;
			}
		}
		catch (RuntimeException ignored) {
			Log.w(TAG, "No size for " + uri, ignored);
		}
		// -1 when the size is unknown.
		return -1;
	}

	/**
	 * Takes a folder for the custom content folder, once it can be read and holds the expected
	 * structure.
	 */
	private void use(File folder) {
		// Before Android 11 reading outside the application's own folder needs the runtime storage
		// permission. The folder is saved first, so folder() returns it when storageAnswered runs.
		boolean folderStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && lacksStoragePermission()
				&& !isInAppFolder(folder);
		if (folderStorage) {
			// The folder is remembered so it can be taken once the permission prompt is answered.
			new EngineSettings(activity).setCustomFolder(folder);
			activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
			return;
		}

		// From Android 11 a folder outside the application's own folder needs all-files access.
		// The folder is saved before the settings page opens so it stays the custom folder.
		if (needsAllFilesAccess() && !isInAppFolder(folder)) {
			// Without access to all files the folder can't be read; the system settings page
			// asks for it.
			new EngineSettings(activity).setCustomFolder(folder);
			activity.dialogs.showMessage(getString(R.string.options_custom_choose), getString(R.string.custom_folder_access));
			Intent access = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(access);
			return;
		}

		// The folder must exist, or be made, and hold the expected structure.
		boolean usable = folder.isDirectory() ? CustomContent.ensureStructure(folder)
				: folder.mkdirs() && CustomContent.ensureStructure(folder);
		if (!usable) {
			activity.dialogs.showMessage(getString(R.string.options_custom_choose), getString(R.string.custom_folder_unwritable));
			return;
		}

		new EngineSettings(activity).setCustomFolder(folder);
		activity.reloadContent();
		activity.optionsPage.showOptions(4);
	}

	private static boolean needsAllFilesAccess() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
	}

	/** Asks before deleting the imported maps. */
	public void askDeleteImported() {
		int count = importedCount();
		// With nothing to delete, a message is shown instead of the question.
		if (count == 0) {
			activity.dialogs.showMessage(getString(R.string.game_delete_imported_none), null);
			return;
		}

		activity.dialogs.showQuestion(
				getString(R.string.game_delete_imported_question, count),
				null,
				new CharSequence[] {
						activity.customPage.glueLabel("NO", getString(R.string.game_no)),
						activity.customPage.glueLabel("YES", getString(R.string.game_yes)) },
				new Runnable[] { null, this::deleteImported });
	}

	public void chooseFolder() {
		Intent folder = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The persistable and prefix grants let the tree's access be kept and cover everything
		// under it.
		folder.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		// Asks the picker to show all storage.
		folder.putExtra("android.content.extra.SHOW_ADVANCED", true);
		// Both keys are set, since the picker may read either.
		folder.putExtra("android.provider.extra.SHOW_ADVANCED", true);
		activity.startActivityForResult(folder, REQUEST_FOLDER);
	}

	/** A map comes from wherever the operating system can show documents, not only the machine's own storage. */
	public void chooseMap() {
		Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		document.addCategory(Intent.CATEGORY_OPENABLE);
		document.setType("*/*");
		activity.startActivityForResult(document, REQUEST_MAP);
	}

	/** Forgets the folder, without touching anything the player copied in. */
	public void clear() {
		new EngineSettings(activity).setCustomFolder(null);
		activity.preferences.edit().remove(KEY_TREE).apply();
		activity.reloadContent();
		activity.optionsPage.showOptions(4);
	}

	public File folder() {
		return new EngineSettings(activity).customFolder();
	}

	public void folderChosen(Intent result) {
		Uri tree = result.getData();

		// Only the read and write bits the picker actually granted are asked to persist.
		int granted = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.getContentResolver().takePersistableUriPermission(tree, granted);
			// With this the access is kept across restarts.
			activity.preferences.edit().putString(KEY_TREE, tree.toString()).apply();
		}
		catch (SecurityException | UnsupportedOperationException ignored) {
			Log.w(TAG, "No lasting permission for " + tree, ignored);
		}

		// The tree address must map onto a plain folder of the device storage, or it is refused
		// with its reason.
		StorageTree.Result resolved = DataFolderActivity.resolveTree(tree);
		if (!resolved.ok()) {
			Log.w(TAG, "Not a folder of the device storage: " + tree + " " + resolved.problem);
			activity.dialogs.showMessage(getString(R.string.options_custom_choose),
					DataFolderActivity.treeProblemText(activity, resolved.problem));
			return;
		}

		use(resolved.folder);
	}

	public int importedCount() {
		return CustomContent.importedMaps(folder()).size();
	}

	/** Imports a map or a campaign the player picked. */
	public void mapChosen(Uri uri) {
		final String name = displayName(uri);
		File chosen = folder();

		// The engine tells from the file name whether it is a campaign.
		if (CustomCampaigns.isCampaignName(name)) {
			campaignChosen(uri, name, chosen);
			return;
		}

		// Without a chosen folder, the application's own "custom" folder takes the import.
		File target = chosen != null ? chosen : new File(EngineResources.appFolder(activity), "custom");
		if (chosen == null) {
			target.mkdirs();
		}

		// Replacing a map of the same name is asked first.
		if (CustomContent.wouldReplace(target, name)) {
			// Answers pair with the runnables by position: NO runs nothing, YES starts the copy.
			activity.dialogs.showQuestion(getString(R.string.game_import_replace_question, name), null,
					new CharSequence[] {
							activity.customPage.glueLabel("NO", getString(R.string.game_no)),
							activity.customPage.glueLabel("YES", getString(R.string.game_yes)) },
					new Runnable[] { null, () -> copyMap(uri, name, chosen, target) });
			return;
		}

		copyMap(uri, name, chosen, target);
	}

	/** The permission prompt of {@link #use(File)} came back; the remembered folder is taken if access was granted. */
	public void storageAnswered() {
		File folder = folder();
		// No remembered folder means there is nothing to resume.
		if (folder == null) {
			return;
		}

		if (lacksStoragePermission()) {
			activity.dialogs.showMessage(getString(R.string.options_custom_choose),
					getString(R.string.custom_folder_storage_denied));
			return;
		}

		// With the permission now granted, use goes past the permission request instead of asking
		// again.
		use(folder);
	}
}
