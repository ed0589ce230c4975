/*
 * Offers thirty CAbilityData factories through a single AbilityConstructor implementation, using a
 * byte set at construction to pick among them. Every create call switches on the byte, forwards
 * the handle id and alias unchanged, and returns the chosen method's result. Since the byte is
 * final and is the only field, the mapping from instance to factory never changes.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;

public final class CAbilityData$$ExternalSyntheticLambda6 implements CAbilityTypeDefinitionSpellBase.AbilityConstructor {
	// Selects which ability factory in CAbilityData this instance delegates to
	public final byte classId;

	/**
	 * The byte is kept as given, with no range check. create sends anything outside 0 to 28,
	 * including negative values, to the default factory.
	 */
	public CAbilityData$$ExternalSyntheticLambda6(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Inputs are forwarded as received, so how a null alias or unusual handle id is treated
	 * depends only on the selected CAbilityData method.
	 */
	@Override
	public final CAbilitySpell create(final int handleId, final War3ID alias) {
		// Each case from 0 to 28 calls a different method. For example, classId 28 sends both
		// arguments to the case-28 method, and the result goes straight back to the caller.
		switch (this.classId) {
		case 0:
			return CAbilityData.$r8$lambda$YTVal43LMHutYmZPV4YfQGcnzeo(handleId, alias);
		case 1:
			return CAbilityData.$r8$lambda$_f_G8DwNXhYBC4RRF_nOsco7v4U(handleId, alias);
		case 2:
			return CAbilityData.$r8$lambda$RkH5B4pgOyGYRQtpdO7Hlaufb6c(handleId, alias);
		case 3:
			return CAbilityData.$r8$lambda$IPtOHBS939eid2TSA8HfvSfiGW8(handleId, alias);
		case 4:
			return CAbilityData.$r8$lambda$azzTzlWedybyn9xywtlb4LG4nyU(handleId, alias);
		case 5:
			return CAbilityData.$r8$lambda$YSo8_CEthgd2i94jsaiW3zn4rjA(handleId, alias);
		case 6:
			return CAbilityData.$r8$lambda$Pfh49WEzPw4ofI2J478ZuoYR96g(handleId, alias);
		case 7:
			return CAbilityData.$r8$lambda$D51GDdBXlL_WyKlFNvMx0fa_TIw(handleId, alias);
		case 8:
			return CAbilityData.$r8$lambda$8iCnLMoisfFZHbaI0v7Si84lgEc(handleId, alias);
		case 9:
			return CAbilityData.$r8$lambda$f7FkmLIRorWxT9aoVqmofAg_2mc(handleId, alias);
		case 10:
			return CAbilityData.$r8$lambda$w24nKC4bNkw7G8T3b7iwfr65Y4M(handleId, alias);
		case 11:
			return CAbilityData.$r8$lambda$ykeEilwksG61kOhPGJSYkx013DY(handleId, alias);
		case 12:
			return CAbilityData.$r8$lambda$4Pm_lACa6BcuiBod7EjEEMQrLnc(handleId, alias);
		case 13:
			return CAbilityData.$r8$lambda$mtiQiMj8rnknM5bREATFUn9_uoY(handleId, alias);
		case 14:
			return CAbilityData.$r8$lambda$FytWq_ypEFWVgKqqUaQ_KTAvHi0(handleId, alias);
		case 15:
			return CAbilityData.$r8$lambda$D6yazfZPGOannruGEJAYw__hJug(handleId, alias);
		case 16:
			return CAbilityData.$r8$lambda$MHkTsQEdPwWgaF8fVSRP0A9PKJ0(handleId, alias);
		case 17:
			return CAbilityData.$r8$lambda$VdfZIUGlYgRsfrBKjKcxTCxiw_g(handleId, alias);
		case 18:
			return CAbilityData.$r8$lambda$zdz7GlfN2C__0w4dfzItlrXhR_o(handleId, alias);
		case 19:
			return CAbilityData.$r8$lambda$ukqbKhrRV3UdBVVFYcU1MqOypj0(handleId, alias);
		case 20:
			return CAbilityData.$r8$lambda$DOjfG1XIWuySJ96k0_VJaJZzx3c(handleId, alias);
		case 21:
			return CAbilityData.$r8$lambda$_9bh8fL1pkl_BmSyMsMjCl_Ok2g(handleId, alias);
		case 22:
			return CAbilityData.$r8$lambda$MXpfW4qQSh2gkpkMpYKjGMkRBos(handleId, alias);
		case 23:
			return CAbilityData.$r8$lambda$TZpz0UYUnZ98Bn5d7q1AnCaMO34(handleId, alias);
		case 24:
			return CAbilityData.$r8$lambda$xbGqgJCI1xJjDD4wISTUF9WVtds(handleId, alias);
		case 25:
			return CAbilityData.$r8$lambda$H6Gy8QECnbCNCewsSuafhoBT1vc(handleId, alias);
		case 26:
			return CAbilityData.$r8$lambda$CLqMc61XV0XUFjrGeKq6qIimMsY(handleId, alias);
		case 27:
			return CAbilityData.$r8$lambda$0Ha7F1hYrO5mnaPBLnxXQYZLAGE(handleId, alias);
		case 28:
			return CAbilityData.$r8$lambda$tleaIP_9CUBxZpWMzvpsvReB6ww(handleId, alias);
		// Handles all unlisted byte values, from 29 to 127 and from -128 to -1. A bad classId
		// therefore returns this factory's spell rather than an error.
		default:
			return CAbilityData.$r8$lambda$5ZigJrDhasf_L4ECgbw0Otht61U(handleId, alias);
		}
	}
}
