/*
 * Packs two untyped arguments and a kind byte into one Runnable. When run, it casts both arguments
 * to the types its chosen target expects and calls one of eighteen static helpers across the Jass
 * native classes, covering program loading, order buttons, camera filters, effects, leaderboards,
 * trackables, sound and world values. Whoever builds it must pair each kind with arguments of the
 * matching types. A mismatch shows up only as a ClassCastException when run() executes, not at
 * construction.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.COrderButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass.CAbilityOrderButtonJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CBlendMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandButtonEffect;

import java.util.function.Supplier;

public final class Jass2Runnable0 implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	/**
	 * Its type depends on kind: for example a DataSource for kind 0, the CameraNatives instance
	 * for kinds 3 to 5, or a boolean array for kind 16.
	 */
	public final Object first;
	/**
	 * Its type also depends on kind, such as a JassProgram for kind 0, a String for kinds 4 and
	 * 11, or a float array for kind 15.
	 */
	public final Object second;

	public Jass2Runnable0(Object first, Object second, byte kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		Object second = this.second;
		Object first = this.first;
		switch (kind) {
			case 0 -> Jass2.loadProgram((DataSource) first, (JassProgram) second);
			case 1 -> AbilityBehaviorNatives.updateOrderButtonUI((AbilityDataUI) first, (COrderButton) second);
			case 2 -> AbilityBehaviorNatives.updateJassOrderButtonUI((AbilityDataUI) first, (CAbilityOrderButtonJass) second);
			case 3 -> CameraNatives.applyFilterRectangle((CameraNatives) first, (Rectangle) second);
			case 4 -> CameraNatives.applyFilterTexture((CameraNatives) first, (String) second);
			case 5 -> CameraNatives.applyFilterBlendMode((CameraNatives) first, (CBlendMode) second);
			case 6 -> CampaignNatives.applyEffectChange((ScriptEffect) first, (CampaignNatives.EffectChange) second);
			case 7 -> CampaignNatives.updateLeaderboard((CampaignNatives) first, (CLeaderboard) second);
			case 8 -> DestructableNatives.updateDestructable((DestructableNatives) first, (CDestructable) second);
			// Kinds 9 and 10 pass a raw Supplier, so its element type is not checked at this
			// point.
			case 9 -> EffectNatives.resolvePendingEffect((PendingEffect) first, (Supplier) second);
			case 10 -> EffectNatives.resolvePendingLightning((PendingLightning) first, (Supplier) second);
			case 11 -> InterfaceNativesHandler.applyText((InterfaceNativesHandler) first, (String) second);
			case 12 -> ReforgedMiscNatives.applyCommandButtonEffect((ReforgedMiscNatives) first, (CommandButtonEffect) second);
			case 13 -> ScriptObjectNatives.registerTrackable((ScriptObjectNatives) first, (CTrackable) second);
			case 14 -> SoundVoices.handleSound((SoundVoices) first, (SimSound) second);
			case 15 -> WorldNatives.applyValues((WorldNatives) first, (float[]) second);
			// This is the only kind whose first argument is a plain array rather than a handler or
			// data object; second is the Runnable handed to runAndFlag.
			case 16 -> Jass2.CommonLoad.runAndFlag((boolean[]) first, (Runnable) second);
			// Any kind outside 0 to 16 goes here, so first must be a War3MapViewer and second a
			// file name string.
			default -> ScriptPreload.preloadFile((War3MapViewer) first, (String) second);
		}
	}
}
