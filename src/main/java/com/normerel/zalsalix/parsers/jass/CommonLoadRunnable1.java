/*
 * Binds a Jass2.CommonLoad and a name into a Runnable whose kind byte, fixed at construction,
 * chooses which of four static CommonLoad steps run() calls with that pair.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CommonLoadRunnable1 implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	public final Jass2.CommonLoad load;
	public final String name;

	public CommonLoadRunnable1(Jass2.CommonLoad load, String name, byte kind) {
		this.kind = kind;
		this.load = load;
		this.name = name;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		String name = this.name;
		Jass2.CommonLoad load = this.load;
		switch (kind) {
			case 0 -> Jass2.CommonLoad.runFirstNamedStep(load, name);
			case 1 -> Jass2.CommonLoad.runSecondNamedStep(load, name);
			case 2 -> Jass2.CommonLoad.runThirdNamedStep(load, name);
			// Any kind other than 0, 1 or 2, negative values included, falls through to the fourth
			// step.
			default -> Jass2.CommonLoad.runFourthNamedStep(load, name);
		}
	}
}
