/*
 * Turns one byte, chosen when the object is built, into a call to one of thirty static ability
 * factories in CAbilityData. create switches on the byte, hands the handle id and alias through
 * untouched, and returns the factory's result as is. The byte is final and nothing else is stored,
 * so an instance keeps the same target for as long as it exists.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;

public final class CAbilityData$$ExternalSyntheticLambda3 implements CAbilityTypeDefinitionSpellBase.AbilityConstructor {
	// Selects which ability factory in CAbilityData this instance delegates to
	public final byte classId;

	/**
	 * No bounds check is made, so any byte is accepted. Values beyond 0 to 28, negatives included,
	 * reach the default branch of create instead of causing an error.
	 */
	public CAbilityData$$ExternalSyntheticLambda3(final byte classId) {
		this.classId = classId;
	}

	/**
	 * The arguments are not inspected before delegation, so the targeted factory is what decides
	 * the outcome for a null alias or an unexpected handle id.
	 */
	@Override
	public final CAbilitySpell create(final int handleId, final War3ID alias) {
		// Cases 0 through 28 point to twenty-nine separate methods. For example, an instance made
		// with 0 forwards its inputs to the case-0 method and returns that result directly.
		switch (this.classId) {
		case 0:
			return CAbilityData.$r8$lambda$3M5umsLpwhL9aGelSd2x_ns4fzM(handleId, alias);
		case 1:
			return CAbilityData.$r8$lambda$zYtaUy1Rt7cjUhobIUvMDi_g_4M(handleId, alias);
		case 2:
			return CAbilityData.$r8$lambda$2SZubXdq8jwUDo9_dHEoiowkDO4(handleId, alias);
		case 3:
			return CAbilityData.$r8$lambda$vgMfvnVGgH0O6w99Sh6lQycddqI(handleId, alias);
		case 4:
			return CAbilityData.$r8$lambda$_KboJWZi8MHhqCGQP6PvKZ3cG_Y(handleId, alias);
		case 5:
			return CAbilityData.$r8$lambda$E5jdNlABzD5VPMm9Nw64nFR4j2g(handleId, alias);
		case 6:
			return CAbilityData.$r8$lambda$sNUYN_p3Ss_xYh0uqbX6Xs_zcqM(handleId, alias);
		case 7:
			return CAbilityData.$r8$lambda$p2dpTt9jdk51EO3oduj37A87LsA(handleId, alias);
		case 8:
			return CAbilityData.$r8$lambda$w6qRq00EJiRIUT8wxuzRoDHJ2fg(handleId, alias);
		case 9:
			return CAbilityData.$r8$lambda$i_QbvJeMS4UIA5rNcGXPbcE6XJc(handleId, alias);
		case 10:
			return CAbilityData.$r8$lambda$2Ndv5P2jciOENGBAs1nuTXV0ob4(handleId, alias);
		case 11:
			return CAbilityData.$r8$lambda$fDdn7KIt4ua0lAWyIoF5PD3ATns(handleId, alias);
		case 12:
			return CAbilityData.$r8$lambda$F0dW6JIpYkpn1y1_i0uGcGPd0cc(handleId, alias);
		case 13:
			return CAbilityData.$r8$lambda$ZhbncELd0v4qpDLb__DS1Y1BtgA(handleId, alias);
		case 14:
			return CAbilityData.$r8$lambda$oqgs6uAMaHA8MJyCeKm236tn3us(handleId, alias);
		case 15:
			return CAbilityData.$r8$lambda$azbtep2zFcBFk4JvdcjEEYtihGU(handleId, alias);
		case 16:
			return CAbilityData.$r8$lambda$yVhYRDO4DuUNMG_bMa3_VHCU0_E(handleId, alias);
		case 17:
			return CAbilityData.$r8$lambda$kKziy_UsJJZvxGV0kkpp0wLrbDE(handleId, alias);
		case 18:
			return CAbilityData.$r8$lambda$y9OQa_s6pWDxU6zxWFEKVWJ77jo(handleId, alias);
		case 19:
			return CAbilityData.$r8$lambda$f7Nf9hnqzggzvpcW0Vv1KPBjM1M(handleId, alias);
		case 20:
			return CAbilityData.$r8$lambda$4RwdIqq_31h1disV3RcV0lV6rPA(handleId, alias);
		case 21:
			return CAbilityData.$r8$lambda$nb6HzOORDD1RCkIuyaDLQkZkdzY(handleId, alias);
		case 22:
			return CAbilityData.$r8$lambda$PB0xPmw_kX5EoVQnqU7DXLgDx5A(handleId, alias);
		case 23:
			return CAbilityData.$r8$lambda$UmnaLXw1WoMdZyRAr1WxHHEtKfo(handleId, alias);
		case 24:
			return CAbilityData.$r8$lambda$Qh4cVoGYfhZ1q3cphwLxt0qAfrY(handleId, alias);
		case 25:
			return CAbilityData.$r8$lambda$_W_BAGCeSdzrBtZAjC5p5kiXCpE(handleId, alias);
		case 26:
			return CAbilityData.$r8$lambda$vfW8u_W9Xh7XE4Wjqj9szrSAYvk(handleId, alias);
		case 27:
			return CAbilityData.$r8$lambda$cFxJdAaz03Di1fRiFkLSdMnFgtQ(handleId, alias);
		case 28:
			return CAbilityData.$r8$lambda$ee8aj_mhSlGckXnxGh3XQDVlMkE(handleId, alias);
		// Catches every remaining byte, from 29 to 127 and from -128 to -1. An incorrect classId
		// thus builds this factory's spell and raises no error.
		default:
			return CAbilityData.$r8$lambda$3IESUWHlhK1ucBzDSvVvh7_bFYM(handleId, alias);
		}
	}
}
