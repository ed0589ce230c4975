package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.normerel.zalsalix.util.FrameSampler;

import java.util.Locale;

/**
 * The perf option's live overlay: frame time and fps
 * ({@link com.normerel.zalsalix.util.FrameSampler}), thermals and memory via
 * an optional platform {@link Probe}.
 */
public final class PerfIndicator {
	/**
	 * Platform metrics the core cannot read itself. {@code null} where
	 * unavailable.
	 */
	public interface Probe {
		/** Temperature in Celsius, or {@code Float.NaN} if unknown. */
		float temperatureC();

		/** Thermal-status level. */
		int thermalStatus();

		/** Native heap in bytes, or -1 if unknown. */
		long nativeBytes();
	}

	/** Installed by the platform; overlays read it live. */
	private static volatile Probe probe;

	private final FrameSampler sampler = new FrameSampler();
	private final StringBuilder builder = new StringBuilder(96);
	private String text = "";
	/** The perf mode the current {@code text} was built for. */
	private int shownMode = -1;

	public static void installProbe(final Probe newProbe) {
		probe = newProbe;
	}

	/**
	 * Draws the stats at (x, y) and feeds the sampler; a no-op when the option
	 * is off. The text is rebuilt on sampler refreshes and on mode changes.
	 */
	public void draw(final Batch batch, final BitmapFont font, final long frameNanos, final float x, final float y) {
		final int mode = GameOptions.get().getPerfIndicator();
		if (mode == 0) {
			// Resetting means re-enabling starts a fresh sample, and -1 forces a rebuild then.
			sampler.reset();
			shownMode = -1;
			return;
		}
		if (sampler.frame(frameNanos) || mode != shownMode) {
			// With no fps yet, the old text stays and shownMode is not updated, so a mode change
			// is retried next frame.
			if (sampler.fps() > 0f) {
				text = format(mode, sampler, probe, builder);
				shownMode = mode;
			}
		}
		// Empty until the first build; nothing is drawn.
		if (text.isEmpty()) {
			return;
		}
		font.setColor(Color.YELLOW);
		font.draw(batch, text, x, y);
	}

	/**
	 * Formats the overlay text: the fps line always; frame times, temperature
	 * and memory at mode 2 and above.
	 */
	public static String format(final int mode, final FrameSampler sampler, final Probe probe,
			final StringBuilder builder) {
		builder.setLength(0);
		// Locale.ROOT keeps '.' as the decimal mark whatever the device locale.
		builder.append(String.format(Locale.ROOT, "FPS: %.0f", sampler.fps()));
		if (mode >= 2) {
			final Runtime runtime = Runtime.getRuntime();
			// The trailing newline puts temperature and memory on a second line.
			builder.append(String.format(Locale.ROOT, "  Frame: %.1f ms (max %.1f)\n", sampler.averageMs(),
					sampler.worstMs()));
			if (probe != null) {
				final float celsius = probe.temperatureC();
				if (!Float.isNaN(celsius)) {
					builder.append(String.format(Locale.ROOT, "Temp: %.1f C", celsius));
					final int thermal = probe.thermalStatus();
					if (thermal >= 2) {
						builder.append(" (thermal ").append(thermal).append(')');
					}
					builder.append("  ");
				}
			}
			// Subtraction binds before the shift, so used heap in bytes becomes MiB: 3145728 >> 20
			// = 3.
			builder.append("Heap: " + (runtime.totalMemory() - runtime.freeMemory() >> 20) + "/"
					+ (runtime.maxMemory() >> 20) + " MB");
			if (probe != null) {
				final long nativeBytes = probe.nativeBytes();
				if (nativeBytes >= 0) {
					builder.append("  Native: " + (nativeBytes >> 20) + " MB");
				}
			}
		}
		return builder.toString();
	}
}
