/*
 * Lets one AbilityConstructor type stand for any of thirty static factories in CAbilityData,
 * selected by a byte fixed at construction. Each call to create switches on that byte and forwards
 * the handle id and alias exactly as received. It returns the chosen factory's result without
 * changing it. The instance keeps no state besides the final byte, so repeated calls always reach
 * the same factory.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;

public final class CAbilityData$$ExternalSyntheticLambda12 implements CAbilityTypeDefinitionSpellBase.AbilityConstructor {
	// Selects which ability factory in CAbilityData this instance delegates to
	public final byte classId;

	/**
	 * The value is stored without validation. Bytes outside 0 to 28, including negatives, are not
	 * rejected; create quietly sends them to the default factory.
	 */
	public CAbilityData$$ExternalSyntheticLambda12(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Both parameters pass straight through, so null or odd inputs are dealt with only by
	 * whichever CAbilityData method the switch selects.
	 */
	@Override
	public final CAbilitySpell create(final int handleId, final War3ID alias) {
		// Each case from 0 to 28 calls its own distinct method. For example, classId 12 sends
		// handleId and alias to the case-12 method and returns whatever it produces.
		switch (this.classId) {
		case 0:
			return CAbilityData.$r8$lambda$2d8OfTxdJxhigDpOn6Qj57EGbCE(handleId, alias);
		case 1:
			return CAbilityData.$r8$lambda$u6yHND2B_7O0GlRZUt08OwPjQjg(handleId, alias);
		case 2:
			return CAbilityData.$r8$lambda$0BdZNX75ORrMhAoj4qxN5b2qPug(handleId, alias);
		case 3:
			return CAbilityData.$r8$lambda$WDDrOpvHGnik12dYHAoFYII1peg(handleId, alias);
		case 4:
			return CAbilityData.$r8$lambda$km_wecOmEn3_NFFEXB5Mm8yOELk(handleId, alias);
		case 5:
			return CAbilityData.$r8$lambda$MgtopgvZ_WN3xJdlLiA3q9anWUY(handleId, alias);
		case 6:
			return CAbilityData.$r8$lambda$xlUzcs0b6uoYD8aEg1rog4Mk9ek(handleId, alias);
		case 7:
			return CAbilityData.$r8$lambda$h3OkP_zW7EDeHiamQzm9t8AyOD0(handleId, alias);
		case 8:
			return CAbilityData.$r8$lambda$PdkIBIpZhq3__Nb8UtoNyuMZWhg(handleId, alias);
		case 9:
			return CAbilityData.$r8$lambda$Ev57esRWVQ2zEL8gbjau73cPAek(handleId, alias);
		case 10:
			return CAbilityData.$r8$lambda$4dXRR2uvwIEXLy7RY1rT4p0SSpY(handleId, alias);
		case 11:
			return CAbilityData.$r8$lambda$kZEsITWCsfbOGtOnuMGgtnmGweA(handleId, alias);
		case 12:
			return CAbilityData.$r8$lambda$QGCiSsV1ARXfef_juyxEKI5caWc(handleId, alias);
		case 13:
			return CAbilityData.$r8$lambda$Rm05WzaN_UFWQpxOBHz8xp4hYIc(handleId, alias);
		case 14:
			return CAbilityData.$r8$lambda$NvF40TDoqrduVKnTAWPCBX7jIAw(handleId, alias);
		case 15:
			return CAbilityData.$r8$lambda$Fm309nSzTRP6g9bSDhHdOAOAArE(handleId, alias);
		case 16:
			return CAbilityData.$r8$lambda$TX0diUbsXZKi6D_kojyxL9YBAa8(handleId, alias);
		case 17:
			return CAbilityData.$r8$lambda$Irk0cDPsFxpI87fEoIaLVsBy6jU(handleId, alias);
		case 18:
			return CAbilityData.$r8$lambda$WcS18qIQuYEOM8SZAtWbawXJ0Jg(handleId, alias);
		case 19:
			return CAbilityData.$r8$lambda$46A7rI0HxgmiLGoD6qDpzXu_PBU(handleId, alias);
		case 20:
			return CAbilityData.$r8$lambda$7Gox_ASuh946uzOTAS1b9w_rZVY(handleId, alias);
		case 21:
			return CAbilityData.$r8$lambda$RVayKaE__NvrQoofKC8NiPgRoHk(handleId, alias);
		case 22:
			return CAbilityData.$r8$lambda$JtpYA3flvivGKtZqeW6V7h5dh4I(handleId, alias);
		case 23:
			return CAbilityData.$r8$lambda$3C6Wr_jf_LaTNWu2ccDhbjPor2I(handleId, alias);
		case 24:
			return CAbilityData.$r8$lambda$BKDkp1slJfMQ5khqdCqb2rRy3lg(handleId, alias);
		case 25:
			return CAbilityData.$r8$lambda$Fj5nqY7LZu3PsfYxj_Y5v_n5Hpk(handleId, alias);
		case 26:
			return CAbilityData.$r8$lambda$UVaEcroqWqe9zGRY2AW_Vo_wsYw(handleId, alias);
		case 27:
			return CAbilityData.$r8$lambda$nD87hjTkJs91HnvstolnVu02djs(handleId, alias);
		case 28:
			return CAbilityData.$r8$lambda$_3zSP5H1Zflqgk8XwZ15J6B4Lxw(handleId, alias);
		// Any value not listed above ends up here, namely 29 to 127 and -128 to -1. A mistaken
		// classId silently yields this factory's spell rather than failing.
		default:
			return CAbilityData.$r8$lambda$4ujZSD5Jy1_yKUGFh4PMM76ZSkc(handleId, alias);
		}
	}
}
