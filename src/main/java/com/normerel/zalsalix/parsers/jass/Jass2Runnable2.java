/*
 * Defers a three-argument static call as a Runnable, storing the arguments untyped and casting
 * them back in run() according to the kind byte. The kind selects one of eight helpers for program
 * file loading, order button lookup, destructable strings, unit and item abilities, sound and
 * world strings. Both constructors fill the same fields, but the typed one puts the destructable
 * in third and the text in second, matching how kinds 2 and 3 read them.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.COrderButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;

import java.util.function.Consumer;

public final class Jass2Runnable2 implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	public final Object first;
	/**
	 * Declared before second, unlike the constructor parameter order, so fields must always be
	 * read and written by name.
	 */
	public final Object third;
	public final Object second;

	/**
	 * Typed form for the destructable string helpers.
	 */
	public Jass2Runnable2(Object first, CDestructable destructable, String text, byte kind) {
		this.kind = kind;
		this.first = first;
		this.third = destructable;
		this.second = text;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		Object third = this.third;
		Object second = this.second;
		Object first = this.first;
		switch (kind) {
			case 0 -> Jass2.loadProgramFile((DataSource) first, (String) second, (JassProgram) third);
			// Kind 1 expects its Consumer in third, while kind 6 expects it in second, so the
			// position of each type varies with kind.
			case 1 -> AbilityBehaviorNatives.lookupOrderButtonUI((AbilityDataUI) first, (COrderButton) second, (Consumer) third);
			case 2 -> CampaignNatives.applyDestructableString((CampaignNatives) first, (CDestructable) third, (String) second);
			case 3 -> DestructableNatives.applyDestructableString((DestructableNatives) first, (CDestructable) third, (String) second);
			case 4 -> ReforgedMiscNatives.applyUnitAbility((ReforgedMiscNatives) first, (CUnit) second, (War3ID) third);
			case 5 -> ReforgedMiscNatives.applyItemAbility((ReforgedMiscNatives) first, (CItem) second, (War3ID) third);
			case 6 -> SoundVoices.acceptSound((SoundVoices) first, (Consumer) second, (SimSound) third);
			// Any kind not listed reaches applyStrings, which needs both second and third to be
			// strings.
			default -> WorldNatives.applyStrings((WorldNatives) first, (String) second, (String) third);
		}
	}

	/**
	 * General form usable by every kind; each argument lands in the field of the same name.
	 */
	public Jass2Runnable2(Object first, Object second, Object third, byte kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
