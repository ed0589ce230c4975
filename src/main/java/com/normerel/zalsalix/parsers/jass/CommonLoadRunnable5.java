/*
 * Wraps a Jass2.CommonLoad in a Runnable whose kind byte, set once in the constructor, picks one
 * of three static CommonLoad steps to run.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CommonLoadRunnable5 implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	public final Jass2.CommonLoad load;

	public CommonLoadRunnable5(Jass2.CommonLoad load, byte kind) {
		this.kind = kind;
		this.load = load;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		Jass2.CommonLoad load = this.load;
		switch (kind) {
			case 0 -> Jass2.CommonLoad.runFirstStep(load);
			case 1 -> Jass2.CommonLoad.runSecondStep(load);
			// Every kind besides 0 and 1 runs the third step.
			default -> Jass2.CommonLoad.runThirdStep(load);
		}
	}
}
