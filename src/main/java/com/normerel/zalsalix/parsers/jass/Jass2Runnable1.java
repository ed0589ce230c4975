/*
 * Carries six untyped arguments and a kind byte so a six-argument call can be deferred as a
 * Runnable. run() casts the arguments to the target's parameter types and either starts a Jass
 * program or applies a color through WorldNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

public final class Jass2Runnable1 implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;
	public final Object fifth;
	public final Object sixth;

	public Jass2Runnable1(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, byte kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		Object sixth = this.sixth;
		Object fifth = this.fifth;
		Object fourth = this.fourth;
		Object third = this.third;
		Object second = this.second;
		Object first = this.first;
		// Kind 0 starts the program. Every other kind applies a color, which needs third to fifth
		// boxed as Double and sixth as Integer, so passing a Float there throws
		// ClassCastException.
		switch (kind) {
			case 0 -> Jass2.startProgram((JassProgram) first, (DataSource) second, (Viewport) third, (Scene) fourth, (War3MapViewer) fifth, (ZalsalixUI) sixth);
			default -> WorldNatives.applyColor((WorldNatives) first, (Color) second, (Double) third, (Double) fourth, (Double) fifth, (Integer) sixth);
		}
	}
}
