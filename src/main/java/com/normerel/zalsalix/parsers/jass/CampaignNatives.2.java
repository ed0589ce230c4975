package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class CampaignNatives {
	// Static entry points through which the generated lambda classes reach the lambda bodies.

	public static JassValue $r8$lambda$oa3IXlvkbDGSQ8T6QzmTYFLMQds(CampaignNatives natives, HandleJassType type,
			List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// Entries whose first parameter is a CampaignNatives forward to an instance body on that
		// object. The others forward to a static body. Arguments pass through unchanged, and the
		// body's result is returned as is.
		return natives._lambda$registerUnits$225(type, args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$ocFR4hFkJ_WON9mh0F6pkw7HTzU(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerLeaderboards$292(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$ogvCnnxnrqjyXIVgsO5_mm4Kbz4(RenderSpellEffect effect, List args) {
		_lambda$registerEffects$187(effect, args);
	}

	public static SoundLabelParams $r8$lambda$olB97b_g_bGy7_3VwmlCKKPkKUg(CampaignNatives natives, String name) {
		return natives._lambda$registerSounds$60(name);
	}

	public static void $r8$lambda$p5vjciiSDBvbRFanlxhmrZmAHwc(RenderSpellEffect effect, List args) {
		_lambda$registerEffects$184(effect, args);
	}

	public static JassValue $r8$lambda$pSPdyT1mFagT7Yduitjamg0a2x8(HandleJassType type, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$241(type, args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$pkZEfpSMxpm_mKKDharNlWvoSA8(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCache$5(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$pu4jO_3okUWBrRxdeSq_pU31WPg(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerDestructables$272(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$q5Wck65xO0MizaCksojzlbhIA9k(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$118(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$qCeJ1VhBC0Z8j1GXMjymd5Jvjpg(CampaignNatives natives, boolean firstFlag,
			boolean secondFlag) {
		natives._lambda$registerWorld$142(firstFlag, secondFlag);
	}

	public static JassValue $r8$lambda$qGnTYnp6kr1MPAU5u9ZuGjCUyes(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerSounds$86(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$qgK0AymvkKHEfDxftcQxHVpGGL4(CLeaderboard leaderboard, List args) {
		_lambda$registerLeaderboards$301(leaderboard, args);
	}

	public static void $r8$lambda$r7d5GTjozGGcQCmXk6zn0HRVDpM(CampaignNatives natives) {
		natives._lambda$registerCampaign$42();
	}

	public static JassValue $r8$lambda$rAxpfro83xE6WyuywdHNBTEm11s(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerMinimapAndIndicators$212(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$rE5_doDmpexJll48_ZlapM5_4A0(CampaignNatives natives, HandleJassType type,
			List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$223(type, args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$rImKqBBpJmp_tjHDorWybOZYrME(CampaignNatives natives, String name,
			JassFunction function, List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// Here the native name travels with the function, which the render entry point below does
		// not do.
		return natives._lambda$addAfterCommands$3(name, function, args, globalScope, triggerScope);
	}

	public static void $r8$lambda$rJSSTH58liozT2JNLZZ7yRVJoNE(CampaignNatives natives) {
		natives._lambda$registerSounds$97();
	}

	public static JassValue $r8$lambda$rXI_wlSWxOrT_CIT3vw29PWN8UM(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerTimerDialogs$309(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$rXff0Bb8iKYSJymI_YSsZqtNG6k(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerMinimapAndIndicators$202(args, globalScope, triggerScope);
	}

	public static Object $r8$lambda$rh3_2LWEgcRlxnl5wzRVupguhaI(CampaignNatives natives, CTimerDialog dialog) {
		return natives._lambda$registerTimerDialogs$307(dialog);
	}

	public static EffectChange $r8$lambda$rjEd9vsaAc0M98CzDrdqqAFT4hM(EffectSetter setter, List args) {
		// Builds the EffectChange for a setter from the arguments of one call.
		return _lambda$addEffectSetter$179(setter, args);
	}

	public static JassValue $r8$lambda$romvEFhWOTO_WVvGbw4s8ZBfY8s(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerCampaign$44(args, globalScope, triggerScope);
	}

	public static Consumer $r8$lambda$s80d1wgvFJjGEqg_frJoSbdX6Aw(List args) {
		return _lambda$registerSounds$82(args);
	}

	public static JassValue $r8$lambda$sE7WAoQs6TlWZmuUw5M09PygQPE(CampaignNatives natives, HandleJassType type,
			List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerLeaderboards$277(type, args, globalScope, triggerScope);
	}

	public static void $r8$lambda$sShy1E3yR6eYb4YhdAiW6LVOSaw(CLeaderboard leaderboard, List args) {
		_lambda$registerLeaderboards$304(leaderboard, args);
	}

	public static JassValue $r8$lambda$sUF8nbcHkZ00FxtYR9ZdATjEQbM(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$257(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$sV3JFMyEjJ2HQXjVuZLJxIeunD8(CampaignNatives natives) {
		natives._lambda$registerLeaderboards$278();
	}

	public static void $r8$lambda$sx6BaUdJg3VL3XV_nX2r5Y_3ie8(float first, float second, float third, CSound sound) {
		_lambda$registerSounds$81(first, second, third, sound);
	}

	public static JassValue $r8$lambda$t_CvG2hlsoiaxwxDilP4T1vYRGs(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerWorld$154(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$tL2Ly_Ljlcskqk3qJlgwhCtsZuo(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$251(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$tZWtRvKRQ15eQVzAWrlDmZJ4BnM(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$20(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$tg2rbnNS0k4LwzAd7o7xYj2_uL4(SimulationRenderComponentUbersplat ubersplat,
			List args) {
		_lambda$registerUbersplats$166(ubersplat, args);
	}

	public static JassValue $r8$lambda$u8Te_l1A5bd4m2W8Btbtl8poLsI(CampaignNatives natives, HandleJassType type,
			CTerrainDeformations deformations, List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		// The deformations object comes from the wrapper, not from the argument list, so it is
		// fixed when the native is built.
		return natives._lambda$registerTerrainDeformations$172(type, deformations, args, globalScope, triggerScope);
	}

	public static void $r8$lambda$uKqAxPuNMmNIoLsCfm4n37pBzXk(CampaignNatives natives, boolean flag) {
		natives._lambda$registerWorld$144(flag);
	}

	public static JassValue $r8$lambda$u_lLL6jnAqTge9MExfduEt8l7lc(BiConsumer consumer, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// The consumer is the per-board action chosen at registration; only the arguments vary per
		// call.
		return _lambda$boardSetter$306(consumer, args, globalScope, triggerScope);
	}

	public static void $r8$lambda$ujcKF5ye36Pw1q9h_lnM_CGp8Y8(CLeaderboard leaderboard, List args) {
		_lambda$registerLeaderboards$290(leaderboard, args);
	}

	public static void $r8$lambda$uurzJZ78MF9fpU432V0O8_mWplI(CampaignNatives natives, CLeaderboard leaderboard,
			List args) {
		natives._lambda$registerLeaderboards$281(leaderboard, args);
	}

	public static void $r8$lambda$vChZh4OiVrhvrFOZCpQg4CjY_d8(RenderSpellEffect effect, List args) {
		_lambda$registerEffects$190(effect, args);
	}

	public static JassValue $r8$lambda$vK4YTe_R7x0sUq0YEfTN1MoUfog(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$238(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$vbx4To0hy72woodH3b9JLZjpBX4(CampaignNatives natives, HandleJassType type,
			List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerLeaderboards$297(type, args, globalScope, triggerScope);
	}

	public static void $r8$lambda$vt87NfFJzvHHkd8RS9PIwsvwjv0(CLeaderboard leaderboard, List args) {
		_lambda$registerLeaderboards$288(leaderboard, args);
	}

	public static JassValue $r8$lambda$w5FGdbPHh1zsIPDP7gPxGQ4INGA(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerSounds$84(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$w7uH6VcvjyiXtY6husBi_sP_WDM(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$235(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$w9NoEcPxkiZv3unFMiPJxpCKjIs(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$260(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$wDxu2gUzGMFxsDQN04k6xKf82LE(CampaignNatives natives, boolean flag, float first,
			float second, CSound sound) {
		natives._lambda$registerSounds$100(flag, first, second, sound);
	}

	public static void $r8$lambda$wIEsrBTOSOsGvIpIN97_K6pIRLo(CampaignNatives natives, float first, float second,
			boolean flag) {
		natives._lambda$setSourceNoise$107(first, second, flag);
	}

	public static JassValue $r8$lambda$wZ2sUkCCYOG5mDf1UVRVFiJidFs(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerDestructables$270(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$wiwK_iLT6UX_RbimmwnuXS8612k(CampaignNatives natives, boolean flag) {
		natives._lambda$registerWorld$157(flag);
	}

	public static void $r8$lambda$wlACOjKjTQtfy9u3m_ztboFZIrk(CampaignNatives natives, CLeaderboard leaderboard,
			List args) {
		natives._lambda$registerLeaderboards$285(leaderboard, args);
	}

	public static JassValue $r8$lambda$x4iKurK85o5379wZ0UtisRziS_M(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$231(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$xecNe23UtyRI01rBbPo5IHyZM8s(CampaignNatives natives, String name,
			Rectangle rectangle, String value) {
		natives._lambda$registerWorld$149(name, rectangle, value);
	}

	public static JassValue $r8$lambda$xkoC7pIOE7cN85Z_jE6iXl6n5Po(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$94(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$xoZsdT0VqQZX_jqL_ijTREAT1JA(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$19(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$yC3ToIeT6L_oYtv5fMaZoAJ__SM(CampaignNatives natives,
			SimulationRenderComponentUbersplat ubersplat, List args) {
		natives._lambda$registerUbersplats$164(ubersplat, args);
	}

	public static EffectChange $r8$lambda$yM5NQ5qcm4iMBugAAaol1mvGnUM(List args) {
		return _lambda$registerEffects$189(args);
	}

	public static JassValue $r8$lambda$yMP_KJL_xfh_FYiiw_z3Q0ykGlU(CampaignNatives natives, HandleJassType type,
			List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerGameCache$6(type, args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$yZ__eubOmtY0g8T36FKduEYx9H0(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerAllyColorFilter$182(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$ykMYB1TpJWiKk9goNl3pQIkWsjg(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$89(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$yn98nDfMyEmiScYlqVAYpDHvP5g(CLeaderboard leaderboard, List args) {
		_lambda$registerLeaderboards$303(leaderboard, args);
	}

	public static JassValue $r8$lambda$yuXean7XC5Cho_a4KwwW4geMRTY(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerMinimapAndIndicators$218(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$z1ruAa4A14WFlsIWHkN6ngnFVS4(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerLeaderboards$296(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$zLonw_8mluI5vI9PHECJjUFOunA(CampaignNatives natives, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$101(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$zLpOUcC0lUx2OwjEGKDAK_8W4sM(CampaignNatives natives, boolean flag) {
		natives._lambda$registerWorld$159(flag);
	}

	public static EffectChange $r8$lambda$za0_fn59mSRAhPKZyCyHxrLSzuw(List args) {
		return _lambda$registerEffects$194(args);
	}

	public static JassValue $r8$lambda$zaRx5iit6IP4twFOIjvYwVe2S5c(JassFunction function, List args,
			GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// The render body receives only the function and the call arguments, with no native name.
		return _lambda$addRender$0(function, args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$zd8dlVnfrp_8l7ypxwam9w5__0c(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerSounds$99(args, globalScope, triggerScope);
	}

	public static JassValue $r8$lambda$zf_k_8sJCg9G_3Uj0Vtn50hWAXs(List args, GlobalScope globalScope,
			TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$11(args, globalScope, triggerScope);
	}

	public static void $r8$lambda$zsV6islb8_lf2wIdzq82jiWRf2Y(ScriptEffect effect, EffectChange change) {
		// The last step of an effect native: the prepared change is applied to one effect.
		_lambda$addEffectChange$176(effect, change);
	}
}
