/*
 * One Runnable that runs one of three tasks on a stored Context, picked by the byte kind given at
 * construction.
 */
package com.normerel.zalsalix.android;

import android.content.Context;

public final class DispatchRunnable implements Runnable
{
	/** Which of the shared tasks this runs. */
	private final byte kind;
	private final Context context;

	public DispatchRunnable(final Context context, final byte kind) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public final void run() {
		final byte arg0 = this.kind;
		final Context arg1 = this.context;
		// Any kind other than 0 or 1 runs the DataFolderActivity task.
		switch (arg0) {
		case 0 -> {
			ExitLogs.recordQuietly(arg1);
		}
		case 1 -> {
			EngineResources.$r8$lambda$tkQckb7MFR2wqAJU1Hv1IDlhtvo(arg1);
		}
		default -> {
			DataFolderActivity.$r8$lambda$4dC6U3OootkghWlpTlBJrfa_rZY(arg1);
		}
		}
	}
}
