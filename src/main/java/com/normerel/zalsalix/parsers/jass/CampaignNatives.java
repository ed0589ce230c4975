package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import java.util.List;
import java.util.function.Consumer;

// Static dispatch helpers that forward to the lambda bodies of the native registrations.
final class CampaignNatives {
	/**
	 * Each helper's numeric suffix matches the suffix of the method it calls. Many helpers share a
	 * category name and differ only by that number, so keep the two names paired when renaming.
	 * Helpers that take a CampaignNatives first use it as the receiver, and a null receiver throws
	 * NullPointerException before any body runs. The JassValue result is returned unchanged, with
	 * no wrapping or null check.
	 */
	public static JassValue dispatchRegisterWorld141(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerWorld$141(arguments, globalScope, triggerScope);
	}

	/**
	 * The terrain deformation object is passed ahead of the usual three arguments. This is the
	 * same order used by dispatchRegisterTerrainDeformations175.
	 */
	public static JassValue dispatchRegisterTerrainDeformations174(final CampaignNatives natives, final CTerrainDeformations campaignTerrainDeformations, final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerTerrainDeformations$174(campaignTerrainDeformations, arguments, globalScope, triggerScope);
	}

	/**
	 * The leaderboard comes before the script arguments. Nothing is returned, so any effect shows
	 * only through the leaderboard or the native instance.
	 */
	public static void dispatchRegisterLeaderboards302(final CampaignNatives natives, final CLeaderboard leaderboard, final List<JassValue> arguments) {
		natives._lambda$registerLeaderboards$302(leaderboard, arguments);
	}

	/**
	 * No receiver is needed here. The params and the played sound pass straight through without
	 * any null check in this helper.
	 */
	public static void dispatchRegisterSounds61(final SoundLabelParams params, final CSound playedSound) {
		_lambda$registerSounds$61(params, playedSound);
	}

	public static JassValue dispatchRegisterCampaign49(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$49(arguments, globalScope, triggerScope);
	}

	/**
	 * Helpers without a CampaignNatives parameter call a static method, so they need no instance.
	 * The arguments, global scope and trigger scope are forwarded in the same order.
	 */
	public static JassValue dispatchRegisterWorld134(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerWorld$134(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore10(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$10(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterWorld150(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerWorld$150(arguments, globalScope, triggerScope);
	}

	/**
	 * The effect comes before the argument list, the same order EffectSetter.set uses. This helper
	 * returns nothing.
	 */
	public static void dispatchRegisterEffects195(final RenderSpellEffect toAdd,
			final List<JassValue> arguments) {
		_lambda$registerEffects$195(toAdd, arguments);
	}

	public static JassValue dispatchRegisterUnits226(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$226(arguments, globalScope, triggerScope);
	}

	/**
	 * Magnitude, velocity and the flag go through in this order and are not validated here. The
	 * two floats share a type, so swapping them would compile silently.
	 */
	public static void dispatchSetTargetNoise108(final CampaignNatives natives, final float magnitude, final float velocity, final boolean flag) {
		natives._lambda$setTargetNoise$108(magnitude, velocity, flag);
	}

	/**
	 * This helper's parameters run setter, arguments, effect, and they are forwarded in that same
	 * order, not in the effect-then-list order of EffectSetter.set. Reordering them here means
	 * reordering the called method's signature to match.
	 */
	public static void dispatchAddEffectSetter178(final EffectSetter effectSetter, final List<JassValue> arguments, final RenderSpellEffect toAdd) {
		_lambda$addEffectSetter$178(effectSetter, arguments, toAdd);
	}

	public static JassValue dispatchRegisterCampaign58(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$58(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore8(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$8(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign47(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$47(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore12(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$12(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera122(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$122(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterWorld158(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerWorld$158(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterDestructables276(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerDestructables$276(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore23(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$23(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits233(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$233(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign35(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$35(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign53(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerCampaign$53(arguments, globalScope, triggerScope);
	}

	/**
	 * The new life value passes through as given. Nothing here checks it for negatives or for
	 * values above a maximum.
	 */
	public static void dispatchRegisterDestructables275(final CampaignNatives natives, final CDestructable destructable, final float newLife) {
		natives._lambda$registerDestructables$275(destructable, newLife);
	}

	/**
	 * The handle type is chosen by the caller and placed before the argument list. The same order
	 * holds for the other helpers that take a HandleJassType.
	 */
	public static JassValue dispatchRegisterUbersplats163(final CampaignNatives natives, final HandleJassType handleType,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUbersplats$163(handleType, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterDestructables267(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerDestructables$267(arguments, globalScope, triggerScope);
	}

	public static void dispatchRegisterEffects183(final RenderSpellEffect toAdd,
			final List<JassValue> arguments) {
		_lambda$registerEffects$183(toAdd, arguments);
	}

	public static JassValue dispatchRegisterDestructables264(final CampaignNatives natives,
			final HandleJassType handleType, final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerDestructables$264(handleType, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterSounds92(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerSounds$92(arguments, globalScope, triggerScope);
	}

	/**
	 * Only the leaderboard is passed, with no script arguments, so the called method works from
	 * the leaderboard alone.
	 */
	public static void dispatchRegisterLeaderboards280(final CampaignNatives natives, final CLeaderboard leaderboard) {
		natives._lambda$registerLeaderboards$280(leaderboard);
	}

	public static void dispatchRegisterEffects185(final RenderSpellEffect toAdd,
			final List<JassValue> arguments) {
		_lambda$registerEffects$185(toAdd, arguments);
	}

	public static JassValue dispatchRegisterTerrainDeformations175(final CampaignNatives natives, final CTerrainDeformations campaignTerrainDeformations, final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerTerrainDeformations$175(campaignTerrainDeformations, arguments, globalScope, triggerScope);
	}

	/**
	 * The script function is forwarded together with the current call's arguments and scopes. No
	 * CampaignNatives instance is involved.
	 */
	public static JassValue dispatchAddAfterCommands2(final JassFunction jassFunction, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$addAfterCommands$2(jassFunction, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign41(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$41(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits246(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$246(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore13(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$13(arguments, globalScope, triggerScope);
	}

	/**
	 * The int value is forwarded as given. This helper does no range check.
	 */
	public static void dispatchRegisterSounds71(final int value, final CSound playedSound) {
		_lambda$registerSounds$71(value, playedSound);
	}

	public static void dispatchRegisterUbersplats167(final SimulationRenderComponentUbersplat ubersplat,
			final List<JassValue> arguments) {
		_lambda$registerUbersplats$167(ubersplat, arguments);
	}

	public static void dispatchRegisterEffects197(final RenderSpellEffect toAdd,
			final List<JassValue> arguments) {
		_lambda$registerEffects$197(toAdd, arguments);
	}

	/**
	 * The string and the flag are forwarded unchanged, and no value is returned.
	 */
	public static void dispatchRegisterCampaign48(final CampaignNatives natives, final String lower,
			final boolean value) {
		natives._lambda$registerCampaign$48(lower, value);
	}

	public static JassValue dispatchIgnored4(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$ignored$4(arguments, globalScope, triggerScope);
	}

	/**
	 * The destructable and the flag are forwarded unchanged. A null destructable is passed on, not
	 * rejected.
	 */
	public static void dispatchRegisterDestructables271(final CampaignNatives natives, final CDestructable destructable, final boolean value) {
		natives._lambda$registerDestructables$271(destructable, value);
	}

	/**
	 * This helper is static even though it takes a handle type, so it does not need a
	 * CampaignNatives instance.
	 */
	public static JassValue dispatchRegisterUnits242(final HandleJassType handleType,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$242(handleType, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera117(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$117(arguments, globalScope, triggerScope);
	}

	public static void dispatchRegisterEffects196(final RenderSpellEffect toAdd,
			final List<JassValue> arguments) {
		_lambda$registerEffects$196(toAdd, arguments);
	}

	/**
	 * The coordinates keep their x, y, height order, and the sound comes last. Swapping any two
	 * floats would still compile, so the order has to be kept by hand.
	 */
	public static void dispatchRegisterSounds69(final float x, final float y, final float height, final CSound playedSound) {
		_lambda$registerSounds$69(x, y, height, playedSound);
	}

	public static JassValue dispatchRegisterCamera119(final CampaignNatives natives, final HandleJassType handleType,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$119(handleType, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterSounds105(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$105(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits240(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$240(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterMinimapAndIndicators204(final CampaignNatives natives, final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerMinimapAndIndicators$204(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterSounds88(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$88(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera113(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$113(arguments, globalScope, triggerScope);
	}

	/**
	 * The return type is the raw Consumer, so callers get no compile-time check on what the
	 * consumer accepts. The value is handed back exactly as the called method produced it.
	 */
	public static Consumer dispatchRegisterSounds62(final CampaignNatives natives, final List<JassValue> arguments) {
		return natives._lambda$registerSounds$62(arguments);
	}

	public static JassValue dispatchRegisterUnits243(final HandleJassType handleType,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$243(handleType, arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterGameCacheStore9(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerGameCacheStore$9(arguments, globalScope, triggerScope);
	}

	public static void dispatchRegisterLeaderboards298(final CLeaderboard leaderboard,
			final List<JassValue> arguments) {
		_lambda$registerLeaderboards$298(leaderboard, arguments);
	}

	public static JassValue dispatchRegisterGameCacheStore17(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerGameCacheStore$17(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits250(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$250(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign52(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerCampaign$52(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterMinimapAndIndicators206(final CampaignNatives natives, final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerMinimapAndIndicators$206(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterSounds83(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerSounds$83(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign32(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$32(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterLeaderboards295(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return _lambda$registerLeaderboards$295(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits252(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerUnits$252(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera112(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$112(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera126(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$126(arguments, globalScope, triggerScope);
	}

	/**
	 * The four colour channels are forwarded as ints in red, green, blue, alpha order, with no
	 * clamping in this helper. Any range limit must be enforced by the caller or the called
	 * method.
	 */
	public static void dispatchRegisterMinimapAndIndicators207(final CampaignNatives natives, final CWidget widget, final int red, final int green, final int blue, final int alpha) {
		natives._lambda$registerMinimapAndIndicators$207(widget, red, green, blue, alpha);
	}

	public static JassValue dispatchRegisterCamera116(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$116(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterWorld131(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerWorld$131(arguments, globalScope, triggerScope);
	}

	/**
	 * The unit comes before its x and y coordinates, which are passed on without any bounds check.
	 */
	public static void dispatchRegisterCamera127(final CampaignNatives natives, final CUnit unit, final float x, final float y) {
		natives._lambda$registerCamera$127(unit, x, y);
	}

	/**
	 * The result is a raw Consumer, the same as in dispatchRegisterSounds62 and
	 * dispatchRegisterSounds64. It needs no instance, only the argument list.
	 */
	public static Consumer dispatchRegisterSounds66(final List<JassValue> arguments) {
		return _lambda$registerSounds$66(arguments);
	}

	public static JassValue dispatchRegisterSounds96(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$96(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCampaign57(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCampaign$57(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterUnits222(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return _lambda$registerUnits$222(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterSounds87(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerSounds$87(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera114(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$114(arguments, globalScope, triggerScope);
	}

	public static JassValue dispatchRegisterCamera128(final CampaignNatives natives,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return natives._lambda$registerCamera$128(arguments, globalScope, triggerScope);
	}

	public static Consumer dispatchRegisterSounds64(final List<JassValue> arguments) {
		return _lambda$registerSounds$64(arguments);
	}

	/**
	 * Only the int value reaches the instance method. The return type is void, so nothing comes
	 * back to the script from this helper.
	 */
	public static void dispatchRegisterSounds90(final CampaignNatives natives, final int value) {
		natives._lambda$registerSounds$90(value);
	}

	/**
	 * EffectSetter has a single abstract method, so a lambda or method reference taking an effect
	 * and a script argument list can be passed wherever an EffectSetter is expected, such as into
	 * dispatchAddEffectSetter178. The annotation makes the compiler reject a second abstract
	 * method, which would stop those lambdas from compiling.
	 */
	@FunctionalInterface
	interface EffectSetter {
		/**
		 * The effect comes first and the argument list second. Every setter lambda must take its
		 * parameters in this order.
		 */
		void set(final RenderSpellEffect effect, List<JassValue> jassValueList);
	}
}
