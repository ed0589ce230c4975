/*
 * Gathers thirty ability factories from CAbilityData behind the one AbilityConstructor interface.
 * The byte given to the constructor chooses the target. Each create call switches on that byte and
 * passes the handle id and alias, unchanged, to the chosen static method of CAbilityData, then
 * returns what that method gives back. The byte is final and is the only state, so an instance
 * always uses the same target.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;

public final class CAbilityData$$ExternalSyntheticLambda1 implements CAbilityTypeDefinitionSpellBase.AbilityConstructor {
	// Selects which ability factory in CAbilityData this instance delegates to
	public final byte classId;

	/**
	 * Any byte is accepted here without a range check. create sends values outside 0 to 28,
	 * negatives included, to the default branch rather than rejecting them.
	 */
	public CAbilityData$$ExternalSyntheticLambda1(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Neither argument is checked before it is forwarded, so the selected factory alone decides
	 * how a null alias or an unusual handle id is handled.
	 */
	@Override
	public final CAbilitySpell create(final int handleId, final War3ID alias) {
		// Cases 0 to 28 each call a different factory. For example, an instance built with 3 sends
		// the same handle id and alias to the case-3 method and returns its result directly.
		switch (this.classId) {
		case 0:
			return CAbilityData.$r8$lambda$Xc5514L_LydIvSEgOrx3cUB2_60(handleId, alias);
		case 1:
			return CAbilityData.$r8$lambda$4X3EMmahpdmFCmMu_7XVxqeeSwM(handleId, alias);
		case 2:
			return CAbilityData.$r8$lambda$vHU4u1RB2Xb0QrW_Fw5abCwen9g(handleId, alias);
		case 3:
			return CAbilityData.$r8$lambda$t16fbQ319XWZsBBkskxAGul7ac0(handleId, alias);
		case 4:
			return CAbilityData.$r8$lambda$S1PoCJxFd0TCTVFFGM2vXMbTHww(handleId, alias);
		case 5:
			return CAbilityData.$r8$lambda$YxMbO7JjgXdd9mDJ3LoILLmKBlk(handleId, alias);
		case 6:
			return CAbilityData.$r8$lambda$p3ErDhErnvdozz_dEPZcvHXZZeg(handleId, alias);
		case 7:
			return CAbilityData.$r8$lambda$UqTtWcCRw3UT8eiNLWk7wr7ZKus(handleId, alias);
		case 8:
			return CAbilityData.$r8$lambda$Qmm41Notjm7YqUiyc5ztSHHSsL0(handleId, alias);
		case 9:
			return CAbilityData.$r8$lambda$k8js_gisLEZx3bjXbwcOKuKw_r8(handleId, alias);
		case 10:
			return CAbilityData.$r8$lambda$_gYWSQ9G7pN_sRrrg60Nymektpk(handleId, alias);
		case 11:
			return CAbilityData.$r8$lambda$_OK9bk4il2BsRT4YqiNp5lm4kYo(handleId, alias);
		case 12:
			return CAbilityData.$r8$lambda$2BmjaL8E1fg4mrTppWY3cTlCVKc(handleId, alias);
		case 13:
			return CAbilityData.$r8$lambda$jex5yEvfoa2U6xuK7o6qveBWAtI(handleId, alias);
		case 14:
			return CAbilityData.$r8$lambda$U5GcP8rn2IC2zftPmNehsrAuX2Y(handleId, alias);
		case 15:
			return CAbilityData.$r8$lambda$mhRHz2NmzTq8J0RqnjAaeP4DTrQ(handleId, alias);
		case 16:
			return CAbilityData.$r8$lambda$P1VrKiH9uOHsHpVrftip4BT0pGk(handleId, alias);
		case 17:
			return CAbilityData.$r8$lambda$zVdMdoWfiEGF0b9W4rI2P3VRPZo(handleId, alias);
		case 18:
			return CAbilityData.$r8$lambda$yO2E51m_PVfvZ9Sq2FDEzOoSqeE(handleId, alias);
		case 19:
			return CAbilityData.$r8$lambda$KLHzIWBRxi16LuQw7osbf_PxpLU(handleId, alias);
		case 20:
			return CAbilityData.$r8$lambda$9S12bnEbjAsZm3MIyZOzXUlvikE(handleId, alias);
		case 21:
			return CAbilityData.$r8$lambda$foSzUVdl1kmIoEEV_bi_BhOI3Gs(handleId, alias);
		case 22:
			return CAbilityData.$r8$lambda$HFrelv2hmWP2VWvSzDik5N8VK4c(handleId, alias);
		case 23:
			return CAbilityData.$r8$lambda$Uewa9qKzhDdUAjg3WpVlh7Z9RKY(handleId, alias);
		case 24:
			return CAbilityData.$r8$lambda$x3dIOdWkKHuzBpwDUFlawZsfvc8(handleId, alias);
		case 25:
			return CAbilityData.$r8$lambda$z5e95osHvoYVFMqbGjL2S36ZVLM(handleId, alias);
		case 26:
			return CAbilityData.$r8$lambda$le4ka6w3SyjJiGeYMMKtOgz5Ll0(handleId, alias);
		case 27:
			return CAbilityData.$r8$lambda$rbV1sUR7b9tG4lRqZAbK5qDy8GI(handleId, alias);
		case 28:
			return CAbilityData.$r8$lambda$cp_RfAp8_1m83uJm_xN6q497gkQ(handleId, alias);
		// Every other byte lands here, which covers 29 through 127 and -128 through -1. A wrong
		// classId therefore produces this factory's ability instead of raising an error.
		default:
			return CAbilityData.$r8$lambda$AK0OnuNbETYU9yAXhBHDo0WzP_U(handleId, alias);
		}
	}
}
