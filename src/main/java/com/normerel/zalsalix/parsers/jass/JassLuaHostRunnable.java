/*
 * Defers a call that takes two objects and one float as a Runnable, keeping the float unboxed in
 * value. Kind 0 shows timed text on the UI. Kinds 1 to 4 apply the float to a camera setup,
 * destructable, sound volume group or item through the matching natives object.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

public final class JassLuaHostRunnable implements Runnable {
	// selects which callback run() dispatches to
	public final byte kind;
	public final Object first;
	public final float value;
	public final Object second;

	/**
	 * Shortcut for kind 0 that stores the UI, the display duration and the message.
	 */
	public JassLuaHostRunnable(ZalsalixUI ui, float duration, String message) {
		this.kind = 0;
		this.first = ui;
		this.value = duration;
		this.second = message;
	}

	@Override
	public final void run() {
		byte kind = this.kind;
		float value = this.value;
		Object second = this.second;
		Object first = this.first;
		switch (kind) {
			case 0 -> JassLuaHost.displayText((ZalsalixUI) first, value, (String) second);
			case 1 -> CameraNatives.applyCameraSetupValue((CameraNatives) first, (CustomCameraSetup) second, value);
			case 2 -> CampaignNatives.applyDestructableFloat((CampaignNatives) first, (CDestructable) second, value);
			case 3 -> CampaignNatives.setVolumeGroupVolume((CampaignNatives) first, (CSoundVolumeGroup) second, value);
			// Any kind above 3 or below 0 reaches the item float setter.
			default -> ObjectFieldNatives.applyItemFloat((ObjectFieldNatives) first, (CItem) second, value);
		}
	}

	/**
	 * General form; the caller must pair kind with first and second of the types its case casts
	 * them to.
	 */
	public JassLuaHostRunnable(Object first, Object second, float value, byte kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.value = value;
	}
}
