/*
 * One Consumer class that stands for several callbacks: the byte kind fixed at construction picks
 * which action accept runs on the stored target, and the incoming argument is cast to the type
 * that action expects.
 */
package com.normerel.zalsalix.android;

import android.os.Handler;
import android.widget.TextView;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.launcher.SetupWindow;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer
{
	private final byte kind;
	private final Object target;

	public DispatchConsumer(final Object target, final byte kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void accept(final Object argument) {
		final byte arg0 = this.kind;
		final Object arg1 = this.target;
		// Kinds 0 to 3 are matched exactly; every other value reaches the default branch, which
		// casts the target to DataFolderActivity and the argument to SetupWindow.Act.
		switch (arg0) {
		// The target is a Handler, so the argument Runnable is queued on its thread rather than
		// run here.
		case 0 -> {
			((Handler) arg1).post(((Runnable) argument));
		}
		case 1 -> {
			OptionsPage.$r8$lambda$ECFsP1MN8ksjGsZweeerhSjsF_4(((TextView) arg1),
					((Integer) argument));
		}
		case 2 -> {
			ProfileToasts.$r8$lambda$LnhSrYZEwVpLzj_fKK_ficHTeFs(((ProfileToasts) arg1),
					((com.normerel.zalsalix.launcher.GameCatalog.Campaigns) argument));
		}
		case 3 -> {
			AndroidLauncher.$r8$lambda$a9pcDF6v085Fw7bVwozcYPeiwZ4((FileHandle) arg1,
					((MenuUI) argument));
		}
		default -> {
			DataFolderActivity.$r8$lambda$zLd2tKmGjg8WCuGHjNato4NNJ1I(((DataFolderActivity) arg1),
					((SetupWindow.Act) argument));
		}
		}
	}
}
