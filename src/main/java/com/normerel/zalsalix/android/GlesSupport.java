package com.normerel.zalsalix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidApplication;

/**
 * The OpenGL ES 3.0 check: refuses or redirects when the device reports an
 * older version.
 */
final class GlesSupport {
	/**
	 * Packed as (major << 16) | minor, so 3 << 16 = 0x30000 means 3.0.
	 */
	private static final int ES_3_0 = 0x30000;

	private GlesSupport() {
	}

	/**
	 * Whether the device reports OpenGL ES 3.0 or later. An unreadable report
	 * counts as supported.
	 */
	static boolean supported(final Context context) {
		final int reported = version(context);
		// A report of 0 means the version could not be read, and such devices are let through.
		return reported == 0 || reported >= ES_3_0;
	}

	/** The platform report, `(major << 16) | minor`, or 0 when unavailable. */
	private static int version(final Context context) {
		final ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return manager == null ? 0 : manager.getDeviceConfigurationInfo().reqGlEsVersion;
	}

	/**
	 * Shows a dialog that closes the activity when the device is unsupported;
	 * false means the device is supported.
	 */
	static boolean refuse(final Activity activity) {
		if (supported(activity)) {
			return false;
		}
		final int reported = version(activity);
		// Unpacks the version for the message; 0x20000 prints as "2.0".
		final String dotted = (reported >>> 16) + "." + (reported & 0xFFFF);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.gles3_title)
				.setMessage(activity.getString(R.string.gles3_required, dotted))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
				.show();
		return true;
	}

	/**
	 * Sends an unsupported device to the data folder screen and finishes the
	 * activity; false means the device is supported.
	 */
	static boolean redirect(final Activity activity) {
		if (supported(activity)) {
			return false;
		}
		if (activity instanceof AndroidApplication) {
			AndroidLauncher.skipKeyboardHeightClose((AndroidApplication) activity);
		}
		activity.startActivity(new Intent(activity, DataFolderActivity.class));
		// Finishing after the start keeps Back from returning to the unsupported activity.
		activity.finish();
		return true;
	}
}
