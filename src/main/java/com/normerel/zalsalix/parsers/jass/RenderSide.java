package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.util.function.Supplier;

/**
 * The render-side capabilities a registration-phase native may use. This
 * implementation runs every body directly on the calling thread.
 */
final class RenderSide {
	/** Phase namespaces accepted by {@link #post}. */
	static final int WORLD = 0;
	static final int TEXT = 1;

	private RenderSide() {
	}

	public static RenderSide of(final War3MapViewer viewer) {
		return new RenderSide();
	}

	/** Serves a value-returning request by evaluating {@code body} directly. */
	public <T> T call(final String command, final Supplier<T> body) {
		// The command name does not change anything here, and the body is evaluated on the calling
		// thread.
		return body.get();
	}

	public void post(final int phase, final Runnable body) {
		// The phase is not consulted, so WORLD and TEXT bodies both run immediately in call order.
		body.run();
	}

	public void run(final String command, final Runnable body) {
		body.run();
	}

	/** Returns {@code fn} unchanged. */
	public JassFunction wholly(final String text, final JassFunction fn) {
		return fn;
	}
}
