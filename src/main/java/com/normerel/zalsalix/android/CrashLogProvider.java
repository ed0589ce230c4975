package com.normerel.zalsalix.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.normerel.zalsalix.launcher.CrashReport;
import com.normerel.zalsalix.launcher.ProblemReport;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves crash logs and problem reports from the app's private storage, read
 * only, through {@code content://} addresses, so that other apps can be given
 * them.
 */
public final class CrashLogProvider extends ContentProvider {
	/**
	 * The address of one crash log or report.
	 */
	public static Uri uri(final Context context, final String name) {
		// Content addresses resolve by authority, so this one reaches the provider only if it is
		// registered under the package name plus ".crashlogs".
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(context.getPackageName() + ".crashlogs").appendPath(name).build();
	}

	/**
	 * The MIME type of one file: a report is a zip, anything else plain text.
	 */
	public static String type(final String name) {
		return ProblemReport.isReport(name) ? "application/zip" : "text/plain";
	}

	@Override
	public boolean onCreate() {
		// Nothing is set up here; the folder is resolved again on every request.
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		return type(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(final Uri uri, String[] columns, final String selection, final String[] arguments,
			final String order) {
		try {
			final File crashLog = fileOf(uri);
			if (columns == null) {
				columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			}
			final Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Every requested column other than SIZE gets the file name, so DISPLAY_NAME and
				// any unknown column hold the name.
				values[i] = OpenableColumns.SIZE.equals(columns[i]) ? crashLog.length() : crashLog.getName();
			}
			final MatrixCursor cursor = new MatrixCursor(columns, 1);
			cursor.addRow(values);
			return cursor;
		}
		catch (final FileNotFoundException e) {
			// An unknown name or a file that does not exist gives no cursor rather than an
			// exception.
			return null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// Only the exact mode "r" is accepted; "w", "rw", "rwt" and the like are refused.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("read only");
		}
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] arguments) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] arguments) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the names which a crash log or a report may have are served, and
	 * only if such a file exists in the private folder.
	 */
	private File fileOf(final Uri uri) throws FileNotFoundException {
		final String name = uri.getLastPathSegment();
		// Only names matching one of the two patterns are served. Any other name is refused before
		// the folder is looked at.
		if (!CrashReport.isShareable(name) && !ProblemReport.isReport(name)) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		final File log = new File(CrashLogs.privateFolder(getContext()), name);
		if (!log.isFile()) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return log;
	}
}
