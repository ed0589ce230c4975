/*
 * Implements four CampaignNatives callback interfaces on one class, and each method switches on
 * the same construction-time byte to pick a static body. run applies a body to an ubersplat render
 * component, set applies arguments to a RenderSpellEffect, prepare builds an EffectChange from
 * arguments, and read turns arguments into a Consumer of CSound to be applied later. The explicit
 * cases do not overlap: 1 to 4 for run, 6, 7 and 9 to 19 for set, 8 for prepare, and 0 and 22 to
 * 28 for read. An instance built for one interface therefore still answers the other three, but
 * only through their default bodies.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

import java.util.List;
import java.util.function.Consumer;

// Forwards each interface call to one of CampaignNatives' lambda bodies, chosen by classId
public final class CampaignNativesMultiDispatcher implements CampaignNatives.UbersplatAction,
	CampaignNatives.EffectSetter, CampaignNatives.EffectChangePreparer, CampaignNatives.SoundChange {
	/**
	 * One selector serves all four methods. A value listed in one switch acts as the default in
	 * the other three; for example, classId 8 gets its own body in prepare but the default bodies
	 * in run, set and read.
	 */
	public final byte classId;

	public CampaignNativesMultiDispatcher(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Returns nothing; the chosen body acts on the given ubersplat component using the arguments.
	 * Values 1 to 4 have their own bodies, and 0, 5 and above, or negative values all fall to the
	 * default.
	 */
	@Override
	public final void run(final SimulationRenderComponentUbersplat simulationRenderComponentUbersplat,
			final List<JassValue> jassArguments) {
		switch (this.classId) {
		case 1:
			CampaignNatives.$r8$lambda$_PtCLIQBUyxAIJOmoWudTdL49HQ(simulationRenderComponentUbersplat, jassArguments);
			break;
		case 2:
			CampaignNatives.$r8$lambda$tg2rbnNS0k4LwzAd7o7xYj2_uL4(simulationRenderComponentUbersplat, jassArguments);
			break;
		case 3:
			CampaignNatives.$r8$lambda$ggRKTdfE_wAgGXl8DHlrTYxMhY0(simulationRenderComponentUbersplat, jassArguments);
			break;
		case 4:
			CampaignNatives.$r8$lambda$KNK7_XE7_mQia8_jEOa7vXLrBRQ(simulationRenderComponentUbersplat, jassArguments);
			break;
		default:
			CampaignNatives.$r8$lambda$B451R3Rw_6XvFHBURPZpWWcRFtM(simulationRenderComponentUbersplat, jassArguments);
			break;
		}
	}

	/**
	 * Case 8 is absent from this switch, so classId 8, like any unlisted value, lands on the
	 * default body here.
	 */
	@Override
	public final void set(final RenderSpellEffect renderSpellEffect, final List<JassValue> jassArguments) {
		switch (this.classId) {
		case 6:
			CampaignNatives.$r8$lambda$BTv4NQJWnJqN4KUyOsez9ZBEQAU(renderSpellEffect, jassArguments);
			break;
		case 7:
			CampaignNatives.$r8$lambda$2RLSj73d8y7K_N7gglBdWRQ6yOI(renderSpellEffect, jassArguments);
			break;
		case 9:
			CampaignNatives.$r8$lambda$ZberjR_EtNLOXPCu_SKabwLVRjc(renderSpellEffect, jassArguments);
			break;
		case 10:
			CampaignNatives.$r8$lambda$iEtbaGlyErWvRDlhitcW_UDX9sY(renderSpellEffect, jassArguments);
			break;
		case 11:
			CampaignNatives.$r8$lambda$gpxoZPUlnDblAI1L9DmJIVjuozs(renderSpellEffect, jassArguments);
			break;
		case 12:
			CampaignNatives.$r8$lambda$TQ2tmIBp8yE9q5rofFFkuz3ZSJA(renderSpellEffect, jassArguments);
			break;
		case 13:
			CampaignNatives.$r8$lambda$_83lJYdMCMr_Y67v2kvkCz1YVXU(renderSpellEffect, jassArguments);
			break;
		case 14:
			CampaignNatives.$r8$lambda$KKIaQ_INdnVcaKF57_X9N_cJPAM(renderSpellEffect, jassArguments);
			break;
		case 15:
			CampaignNatives.$r8$lambda$d8xZHIDlqLW2bC91wnFlDSdsybU(renderSpellEffect, jassArguments);
			break;
		case 16:
			CampaignNatives.$r8$lambda$p5vjciiSDBvbRFanlxhmrZmAHwc(renderSpellEffect, jassArguments);
			break;
		case 17:
			CampaignNatives.$r8$lambda$eGITndvQg2ziYCvkWI29mSbeu9g(renderSpellEffect, jassArguments);
			break;
		case 18:
			CampaignNatives.$r8$lambda$HNseVGMLimBW365jc1veXNnV3sk(renderSpellEffect, jassArguments);
			break;
		case 19:
			CampaignNatives.$r8$lambda$ogvCnnxnrqjyXIVgsO5_mm4Kbz4(renderSpellEffect, jassArguments);
			break;
		default:
			CampaignNatives.$r8$lambda$vChZh4OiVrhvrFOZCpQg4CjY_d8(renderSpellEffect, jassArguments);
			break;
		}
	}

	/**
	 * Only two outcomes exist: classId 8 yields one EffectChange, and every other value yields the
	 * other.
	 */
	@Override
	public final CampaignNatives.EffectChange prepare(final List<JassValue> jassArguments) {
		switch (this.classId) {
		case 8:
			return CampaignNatives.$r8$lambda$za0_fn59mSRAhPKZyCyHxrLSzuw(jassArguments);
		default:
			return CampaignNatives.$r8$lambda$yM5NQ5qcm4iMBugAAaol1mvGnUM(jassArguments);
		}
	}

	/**
	 * Returns a Consumer instead of acting at once, so which CSound it is applied to, and when, is
	 * decided by the caller. For example, classId 22 returns the case-22 consumer, while classId 5
	 * returns the default one.
	 */
	@Override
	public final Consumer<CSound> read(final List<JassValue> jassArguments) {
		switch (this.classId) {
		case 0:
			return CampaignNatives.$r8$lambda$s80d1wgvFJjGEqg_frJoSbdX6Aw(jassArguments);
		case 22:
			return CampaignNatives.$r8$lambda$oPHLuwKGHUYqHua0us9K6HqdMJc(jassArguments);
		case 23:
			return CampaignNatives.$r8$lambda$mVZBiqZkvmUNb5dCEQczjhj2nnQ(jassArguments);
		case 24:
			return CampaignNatives.$r8$lambda$OeASKpGjiXoLqALt8_UC8EycYqw(jassArguments);
		case 25:
			return CampaignNatives.$r8$lambda$6608vM1ANPyTEAfPP8jmZb9BBfE(jassArguments);
		case 26:
			return CampaignNatives.$r8$lambda$6pwHwxvJ6KjJWCvSbhpTK9sR1_g(jassArguments);
		case 27:
			return CampaignNatives.$r8$lambda$GalYPhbGiRhIAgGSNFaxfdoMF_I(jassArguments);
		case 28:
			return CampaignNatives.$r8$lambda$_C5_qj0lKl4jGy6vYiJIb_F8408(jassArguments);
		default:
			return CampaignNatives.$r8$lambda$AiMljTiXRt_6phpa5hDEvCJBnvo(jassArguments);
		}
	}
}
