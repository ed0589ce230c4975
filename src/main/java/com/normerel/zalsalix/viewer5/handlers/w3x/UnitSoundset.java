/*
 * Builds the six answer entries of one soundset from the acknowledgement table, each row named by
 * the soundset name followed by a fixed suffix, and fetches or reads all of them on request. Rows
 * the table lacks give entries without files, so no field is ever null and callers may play any of
 * them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;

/**
 * The responses of a unit type, by its soundset name in the unit acknowledgement sounds: what it
 * says when selected, when clicked too often, when ordered, when ordered to attack, when ready and
 * its war cry.
 */
public class UnitSoundset {
	public final UnitSound what;
	public final UnitSound pissed;
	public final UnitSound yes;
	public final UnitSound yesAttack;
	public final UnitSound ready;
	public final UnitSound warcry;

	public UnitSoundset(final DataSource dataSource, final DataTable unitAckSounds, final String soundName) {
		// For the soundset name Knight the rows looked up are KnightWhat, KnightPissed, KnightYes,
		// KnightYesAttack, KnightReady and KnightWarcry.
		this.what = UnitSound.create(dataSource, unitAckSounds, soundName, "What");
		this.pissed = UnitSound.create(dataSource, unitAckSounds, soundName, "Pissed");
		this.yes = UnitSound.create(dataSource, unitAckSounds, soundName, "Yes");
		this.yesAttack = UnitSound.create(dataSource, unitAckSounds, soundName, "YesAttack");
		this.ready = UnitSound.create(dataSource, unitAckSounds, soundName, "Ready");
		this.warcry = UnitSound.create(dataSource, unitAckSounds, soundName, "Warcry");
	}

	/** Fetches the files of every response ahead of their first play. */
	public void prefetch() {
		for (final UnitSound sound : all()) {
			sound.prefetch();
		}
	}

	/** Reads every response's sounds now. */
	public void preload() {
		for (final UnitSound sound : all()) {
			sound.preload();
		}
	}

	private UnitSound[] all() {
		// A new array on each call, in a fixed order; it only groups the fields for the two loops
		// above.
		return new UnitSound[] { this.what, this.pissed, this.yes, this.yesAttack, this.ready, this.warcry };
	}
}
