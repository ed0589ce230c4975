package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.function.Supplier;

/**
 * The seam between the GL/UI thread and the game state it acts on locally.
 * Reads return the live objects and writes run inline.
 */
public final class LocalUiLink {
	/**
	 * Commands for the local GL/UI context, run in issue order.
	 */
	private final RenderCommands commands = new RenderCommands();

	private final ZalsalixUI ui;
	/**
	 * One view shared by every caller of view(). It holds no state and reads the camera on each
	 * call.
	 */
	private final View live = new LiveView();

	/**
	 * Read access to the local player's view: camera, camera bounds and cine
	 * filter state.
	 */
	public interface View {
		float boundsHeight();

		boolean boundsSet();

		float boundsWidth();

		float boundsX();

		float boundsY();

		float cameraField(CCameraField field);

		int cameraType();

		boolean cineFilterDisplayed();

		float eyeX();

		float eyeY();

		float eyeZ();

		boolean fieldControlledByInput(CCameraField field);

		float targetX();

		float targetY();

		float targetZ();
	}

	/** Reads go straight to the UI's camera manager and cine filter. */
	private final class LiveView implements View {
		/**
		 * The camera manager is fetched from the UI on every read and never kept.
		 */
		private GameCameraManager camera() {
			return ui.getCameraManager();
		}

		@Override
		public float boundsHeight() {
			final Rectangle bounds = camera().getCameraBounds();
			// Missing camera bounds read as a zero rectangle. Use boundsSet() to tell that apart
			// from real bounds at the origin.
			return bounds == null ? 0f : bounds.getHeight();
		}

		@Override
		public boolean boundsSet() {
			return camera().getCameraBounds() != null;
		}

		@Override
		public float boundsWidth() {
			final Rectangle bounds = camera().getCameraBounds();
			return bounds == null ? 0f : bounds.getWidth();
		}

		@Override
		public float boundsX() {
			final Rectangle bounds = camera().getCameraBounds();
			return bounds == null ? 0f : bounds.getX();
		}

		@Override
		public float boundsY() {
			final Rectangle bounds = camera().getCameraBounds();
			return bounds == null ? 0f : bounds.getY();
		}

		@Override
		public float cameraField(final CCameraField field) {
			return camera().getField(field);
		}

		@Override
		public int cameraType() {
			return camera().getCameraType();
		}

		@Override
		public boolean cineFilterDisplayed() {
			return ui.getCineFilter().isDisplayed();
		}

		@Override
		public float eyeX() {
			return camera().getEyeX();
		}

		@Override
		public float eyeY() {
			return camera().getEyeY();
		}

		@Override
		public float eyeZ() {
			return camera().getEyeZ();
		}

		@Override
		public boolean fieldControlledByInput(final CCameraField field) {
			return camera().isFieldControlledByInput(field);
		}

		@Override
		public float targetX() {
			// Target reads use the camera manager's noisy target getters, while eye reads use the
			// plain ones.
			return camera().getNoisyTargetX();
		}

		@Override
		public float targetY() {
			return camera().getNoisyTargetY();
		}

		@Override
		public float targetZ() {
			return camera().getNoisyTargetZ();
		}
	}

	private LocalUiLink(final ZalsalixUI ui) {
		this.ui = ui;
	}

	/** A link that runs its commands inline and reads the live objects. */
	public static LocalUiLink direct(final ZalsalixUI ui) {
		return new LocalUiLink(ui);
	}

	/**
	 * Build the link for a UI. Always a direct link; the first argument is not
	 * used.
	 */
	public static LocalUiLink of(final Object viewerOrSim, final ZalsalixUI ui) {
		return new LocalUiLink(ui);
	}

	/**
	 * One instance per link, shared by all its callers.
	 */
	public RenderCommands commands() {
		return this.commands;
	}

	/** The local player's keyboard and mouse, as the UI reads them. */
	public LocalInputView input() {
		// Every link hands out the same input view.
		return LiveInputView.INSTANCE;
	}

	/**
	 * Whether sends are being deferred. Always false.
	 */
	public boolean isQueued() {
		return false;
	}

	/**
	 * Run a read meant for the render side. Runs now and returns its result.
	 */
	public <T> T onRender(final String what, final Supplier<T> read) {
		// The label is not used.
		return read.get();
	}

	/**
	 * The event code is not used. The command runs on the calling thread and has finished when
	 * send returns.
	 */
	public void send(final int event, final Runnable command) {
		command.run();
	}

	/** Moves the local player's camera. Runs inline. */
	public void sendCamera(final Runnable command) {
		command.run();
	}

	/** Moves the local player's camera; the delay is not used, the command runs inline. */
	public void sendCamera(final Runnable command, final float delayDurationSeconds) {
		command.run();
	}

	/** Renders a camera-shake event. Runs inline. */
	public void sendCameraShake(final Runnable command, final boolean disregardCameraFlag) {
		// The flag is not used.
		command.run();
	}

	public View view() {
		return this.live;
	}
}
