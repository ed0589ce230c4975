/*
 * Defers one of three calls that take a string array plus two more values: renaming on a MeleeUI,
 * or a minimap button or menu action. Two constructors fill the same five fields; the
 * four-argument one fixes classId at 0 with an id list and id array, and the five-argument one
 * takes the kind and an IntSupplier.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;

import java.util.ArrayList;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * Shared runnable for several callbacks that take a string array; classId
 * selects which one runs.
 */
public final class MeleeUIStringsTask implements Runnable {

	public final byte classId;
	public final Object owner;
	public final String[] strings;
	/**
	 * Holds the ArrayList for kind 0 and the IntSupplier of values for every other kind.
	 */
	public final Object second;
	/**
	 * The int array for kind 0, a SimpleButtonFrame for kind 1, and a MinimapMenuInputListener
	 * otherwise.
	 */
	public final Object third;

	public MeleeUIStringsTask(final MeleeUI ui, final String[] names, final ArrayList idMap, final int[] ids) {
		this.classId = 0;
		this.owner = ui;
		this.strings = names;
		this.second = idMap;
		this.third = ids;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final Object effectiveThird = this.third;
		final String[] effectiveStrings = this.strings;
		final Object effectiveSecond = this.second;
		final Object effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = (MeleeUI) effectiveOwner;
			final ArrayList idMap = (ArrayList) effectiveSecond;
			final int[] ids = (int[]) effectiveThird;
			ui.updateNames(effectiveStrings, idMap, ids);
			break;
		}
		case 1: {
			final MeleeUIMinimapPanel target = (MeleeUIMinimapPanel) effectiveOwner;
			final IntSupplier values = (IntSupplier) effectiveSecond;
			final String[] valueNames = effectiveStrings;
			final SimpleButtonFrame button = (SimpleButtonFrame) effectiveThird;
			MeleeUIMinimapPanel.handleMinimapButton(target, values, valueNames, button);
			break;
		}
		// Kind 2 and any other unlisted value expect owner to be an IntConsumer.
		default: {
			final IntConsumer listener = (IntConsumer) effectiveOwner;
			final IntSupplier values = (IntSupplier) effectiveSecond;
			final String[] valueNames = effectiveStrings;
			final MinimapMenuInputListener operation = (MinimapMenuInputListener) effectiveThird;
			MeleeUIMinimapPanel.handleMinimapMenu(listener, values, valueNames, operation);
			break;
		}
		}
	}

	/**
	 * Stores values in second, so it suits kinds 1 and up, whose cases read second as an
	 * IntSupplier.
	 */
	public MeleeUIStringsTask(final Object owner, final IntSupplier values, final String[] names, final Object third,
			final byte kind) {
		this.classId = kind;
		this.owner = owner;
		this.second = values;
		this.strings = names;
		this.third = third;
	}

}
