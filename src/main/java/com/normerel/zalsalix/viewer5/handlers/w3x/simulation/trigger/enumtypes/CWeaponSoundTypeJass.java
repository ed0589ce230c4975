/*
 * A script's integer picks a constant by ordinal, so 0 is WHOKNOWS and 1 is METAL_LIGHT_CHOP.
 * getSoundKey then gives the key that the sound is looked up by in the unit data.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The weapon sounds of the scripts, in their order; each but WHOKNOWS names the sound key that
 * the unit data uses for it.
 */
public enum CWeaponSoundTypeJass {
	/**
	 * Its key is null, so a caller of getSoundKey must handle null before using the result as a
	 * lookup key.
	 */
	WHOKNOWS(null),
	METAL_LIGHT_CHOP("MetalLightChop"),
	METAL_MEDIUM_CHOP("MetalMediumChop"),
	METAL_HEAVY_CHOP("MetalHeavyChop"),
	METAL_LIGHT_SLICE("MetalLightSlice"),
	METAL_MEDIUM_SLICE("MetalMediumSlice"),
	METAL_HEAVY_SLICE("MetalHeavySlice"),
	METAL_MEDIUM_BASH("MetalMediumBash"),
	METAL_HEAVY_BASH("MetalHeavyBash"),
	METAL_MEDIUM_STAB("MetalMediumStab"),
	METAL_HEAVY_STAB("MetalHeavyStab"),
	WOOD_LIGHT_SLICE("WoodLightSlice"),
	WOOD_MEDIUM_SLICE("WoodMediumSlice"),
	WOOD_HEAVY_SLICE("WoodHeavySlice"),
	WOOD_LIGHT_BASH("WoodLightBash"),
	WOOD_MEDIUM_BASH("WoodMediumBash"),
	WOOD_HEAVY_BASH("WoodHeavyBash"),
	WOOD_LIGHT_STAB("WoodLightStab"),
	WOOD_MEDIUM_STAB("WoodMediumStab"),
	CLAW_LIGHT_SLICE("ClawLightSlice"),
	CLAW_MEDIUM_SLICE("ClawMediumSlice"),
	CLAW_HEAVY_SLICE("ClawHeavySlice"),
	AXE_MEDIUM_CHOP("AxeMediumChop"),
	ROCK_HEAVY_BASH("RockHeavyBash");

	private final String soundKey;

	CWeaponSoundTypeJass(final String soundKey) {
		this.soundKey = soundKey;
	}

	public String getSoundKey() {
		return this.soundKey;
	}
}
