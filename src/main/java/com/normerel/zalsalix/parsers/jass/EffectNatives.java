/*
 * Registers the JASS natives that create, query and destroy special effects and lightning, turning
 * script arguments into calls on the map viewer. Effects are created through effectHandle and
 * lightning through scriptLightning. Each checks whether render commands are queued: if not, the
 * object is built at once; if so, the script gets a pending placeholder right away, and the real
 * object is attached later by a command sent through the shared RenderCommands. Later lightning
 * operations go through lightningCall, which runs them directly for null, pending or do-nothing
 * objects and otherwise through commands.call. Effect destruction is likewise sent as commands.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.BuffUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.EffectAttachmentUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;

import java.util.List;
import java.util.function.Supplier;

/**
 * Registers the special effect and lightning natives.
 */
final class EffectNatives extends CommonNatives {

	/**
	 * Java runs field initializers only after super(environment) returns, so the inherited link is
	 * read after the superclass has set it up. Every native that chooses between building now and
	 * deferring to a command uses this one instance.
	 */
	private final RenderCommands commands = link.commands();

	public EffectNatives(Jass2.CommonEnvironment environment) {
		super(environment);
	}

	/**
	 * Resolves an ability's effect path for a given effect type and index. A null type gives "".
	 * LIGHTNING looks the index up in the ability's lightning list as passed. Every other type
	 * clamps the index to at least 0 (-3 becomes 0) before asking for the attachment. A missing
	 * lookup turns into "", so the native never hands a Java null to StringJassValue.of.
	 */
	private String abilityEffect(War3ID abilityId, CEffectType type, int index) {
		if (type == null) {
			return "";
		} else if (type == CEffectType.LIGHTNING) {
			final String lightningEffect = War3MapViewer
					.lightningAt(this.war3MapViewer.getLightningEffectList(abilityId), index);
			return lightningEffect == null ? "" : lightningEffect;
		} else {
			final EffectAttachmentUI effect = this.war3MapViewer.getEffectAttachmentUI(abilityId, type,
					Math.max(0, index));
			return effect == null ? "" : effect.getModelPath();
		}
	}

	/**
	 * A null type counts as non-looped, because only EFFECT_LOOPED sets looped. The ability UI is
	 * checked first; the buff UI is consulted only when no ability UI exists for the id. If
	 * neither exists, the result is "".
	 */
	private String abilitySound(War3ID abilityId, CSoundType type) {
		final boolean looped = (type == CSoundType.EFFECT_LOOPED);
		final AbilityDataUI abilityData = this.war3MapViewer.getAbilityDataUI();
		final AbilityUI abilityUI = abilityData.getUI(abilityId);
		if (abilityUI != null) {
			return looped ? abilityUI.getEffectSoundLooped() : abilityUI.getEffectSound();
		} else {
			final BuffUI buffUI = abilityData.getBuffUI(abilityId);
			if (buffUI != null) {
				return looped ? buffUI.getEffectSoundLooped() : buffUI.getEffectSound();
			}
			return "";
		}
	}

	/**
	 * Immediate mode runs the creator now and replaces a null result with an empty PendingEffect,
	 * so the script still gets a handle wrapping an object. Queued mode registers the pending
	 * handle first and sends the creator as a command. The command later attaches whatever the
	 * creator returns, so the script can use the handle before the effect exists.
	 */
	private HandleJassValue effectHandle(HandleJassType type, Supplier<RenderSpellEffect> creator) {
		if (!this.commands.isQueued()) {
			final RenderSpellEffect effects = creator.get();
			return effects != null ? newHandle(type, effects) : newHandle(type, new PendingEffect());
		} else {
			final PendingEffect pending = new PendingEffect();
			final HandleJassValue value = newHandle(type, pending);

			this.commands.send(() -> pending.attach(creator.get()));
			return value;
		}
	}

	/**
	 * Null-safe, so creators that fail to spawn anything yield null, which effectHandle then
	 * covers with an empty PendingEffect in immediate mode. Non-null effects are passed through
	 * holdUntilDestroyed.
	 */
	private static RenderSpellEffect held(RenderSpellEffect effect) {
		return effect == null ? null : effect.holdUntilDestroyed();
	}

	/**
	 * Wraps the raw integer id as a War3ID and always asks for art index 0 with the default
	 * attachment.
	 */
	private RenderSpellEffect spawnSpellEffectOnUnit(CWidget widget, int id, CEffectType type) {
		return held(this.war3MapViewer.spawnSpellEffectOnUnitEx(widget, new War3ID(id), type, 0));
	}

	private RenderSpellEffect addSpecialEffectTarget(String path, CWidget target, String attachment) {
		return held(this.war3MapViewer.addSpecialEffectTarget(path, target, attachment));
	}

	@Override
	public void register() {
		// Both handle types are looked up once and captured by the native lambdas below.
		final HandleJassType effectHandle = type("effect");
		final HandleJassType lightningHandle = type("lightning");

		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpecialEffectTarget",
				(final List<JassValue> arguments, final GlobalScope globalScope,
						final TriggerExecutionScope triggerState) -> {
					final String modelPath = arguments.get(0).visit(StringJassValueVisitor.getInstance());
					final CWidget target = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
					final String attachmentPointName = arguments.get(2).visit(StringJassValueVisitor.getInstance());
					// Needs a non-null target, a non-empty attachment point, and a target that is
					// not a removed item or destructable. Failing any check returns the type's
					// null value, not a handle wrapping null.
					if (target != null && attachmentPointName != null && !attachmentPointName.isEmpty()
							&& !removedNonUnit(target)) {
						return effectHandle(effectHandle, () -> addSpecialEffectTarget(modelPath, target,
								attachmentPointName));
					}
					return effectHandle.getNullValue();
				});
		// A null location yields the null effect value. The effect is placed at the point's x and
		// y with z fixed at 0.
		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpecialEffectLoc", (arguments, g, t) -> {
			final String modelPath = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			final AbilityPointTarget target = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
			if (target == null) {
				return effectHandle.getNullValue();
			}
			return effectHandle(effectHandle,
					() -> held(this.war3MapViewer.addSpecialEffect(modelPath, target.x, target.y, 0f)));
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpecialEffect", (arguments, g, t) -> {
			final String modelPath = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			// JASS reals arrive as numbers and are narrowed to float, the precision the viewer
			// call takes.
			final float x = (float) arguments.get(1).visit(RealJassValueVisitor.getInstance()).doubleValue();
			final float y = (float) arguments.get(2).visit(RealJassValueVisitor.getInstance()).doubleValue();
			return effectHandle(effectHandle, () -> held(this.war3MapViewer.addSpecialEffect(modelPath, x, y, 0f)));
		});

		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpellEffectById", (arguments, g, t) -> {
			final int spellId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final CEffectType effectType = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
			final double x = arguments.get(2).visit(RealJassValueVisitor.getInstance()).doubleValue();
			final double y = arguments.get(3).visit(RealJassValueVisitor.getInstance()).doubleValue();
			// The art check runs on the calling side before anything is queued, so an ability
			// without art never sends a creation command.
			if (!this.war3MapViewer.hasSpellEffectArt(new War3ID(spellId), effectType, 0)) {
				// no art: hand out a handle without any effect behind it
				return newHandle(effectHandle, null);
			}
			return effectHandle(effectHandle, () -> held(
					this.war3MapViewer.spawnSpellEffectEx((float) x, (float) y, 0f, new War3ID(spellId), effectType, 0)));
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpellEffectTargetById", (arguments, g, t) -> {
			final int spellId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final CEffectType effectType = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
			final CWidget target = arguments.get(2).visit(ObjectJassValueVisitor.getInstance());
			// The attachment point is optional. An empty string returns an empty handle even
			// before the art check. A null value falls through to spawnSpellEffectOnUnit, which
			// uses the default attachment.
			final String attachmentPointName = nullable(arguments, 3, StringJassValueVisitor.getInstance());
			if ((attachmentPointName != null) && attachmentPointName.isEmpty()) {
				return newHandle(effectHandle, null);
			}
			if (!this.war3MapViewer.hasSpellEffectArt(new War3ID(spellId), effectType, 0)) {
				return newHandle(effectHandle, null);
			}
			// A named attachment point goes to the overload that takes it; otherwise the
			// default-attachment helper is used.
			if (attachmentPointName != null) {
				return effectHandle(effectHandle, () -> held(this.war3MapViewer.spawnSpellEffectOnUnitEx(target,
						new War3ID(spellId), effectType, 0, attachmentPointName)));
			}
			return effectHandle(effectHandle, () -> spawnSpellEffectOnUnit(target, spellId, effectType));
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddSpellEffectByIdLoc", (arguments, g, t) -> {
			final int spellId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final CEffectType effectType = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
			final AbilityPointTarget target = arguments.get(2).visit(ObjectJassValueVisitor.getInstance());
			if (target == null) {
				return effectHandle.getNullValue();
			}
			// x and y are copied out of the location now, so a deferred creator uses the
			// coordinates as they were at call time.
			final float x = target.x, y = target.y;
			if (!this.war3MapViewer.hasSpellEffectArt(new War3ID(spellId), effectType, 0)) {
				return newHandle(effectHandle, null);
			}
			return effectHandle(effectHandle, () -> held(
					this.war3MapViewer.spawnSpellEffectEx(x, y, 0f, new War3ID(spellId), effectType, 0)));
		});
		// These three natives ignore their arguments and always return a handle wrapping null,
		// never the null value.
		final String[] stubNatives = { "AddSpellEffect", "AddSpellEffectLoc", "AddSpellEffectTarget", };
		for (final String stubNative : stubNatives) {
			this.jassProgramVisitor.getJassNativeManager().createNative(stubNative,
					(arguments, g, t) -> newHandle(effectHandle, null));
		}

		// The ground heights are read inside the supplier. In queued mode they are therefore
		// sampled when the command runs, not when the script calls the native.
		this.jassProgramVisitor.getJassNativeManager().createNative("AddLightning", (arguments, g, t) -> {
			final String codeName = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			final boolean checkVisibility = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
			final double x1 = arguments.get(2).visit(RealJassValueVisitor.getInstance());
			final double y1 = arguments.get(3).visit(RealJassValueVisitor.getInstance());

			final double x2 = arguments.get(4).visit(RealJassValueVisitor.getInstance());
			final double y2 = arguments.get(5).visit(RealJassValueVisitor.getInstance());
			return scriptLightning(lightningHandle, codeName, () -> {
				final float x1f = (float) x1;
				final float y1f = (float) y1;
				final float z1f = this.war3MapViewer.terrain.getGroundHeight(x1f, y1f);
				final float x2f = (float) x2;
				final float y2f = (float) y2;
				final float z2f = this.war3MapViewer.terrain.getGroundHeight(x2f, y2f);
				return this.war3MapViewer.createLightning(codeName, x1f, y1f, z1f, x2f, y2f, z2f, checkVisibility);
			});
		});
		// Same as AddLightning, but the script supplies both z values and no terrain lookup is
		// made.
		this.jassProgramVisitor.getJassNativeManager().createNative("AddLightningEx", (arguments, g, t) -> {
			final String codeName = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			final boolean checkVisibility = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
			final double x1 = arguments.get(2).visit(RealJassValueVisitor.getInstance());
			final double y1 = arguments.get(3).visit(RealJassValueVisitor.getInstance());
			final double z1 = arguments.get(4).visit(RealJassValueVisitor.getInstance());

			final double x2 = arguments.get(5).visit(RealJassValueVisitor.getInstance());
			final double y2 = arguments.get(6).visit(RealJassValueVisitor.getInstance());
			final double z2 = arguments.get(7).visit(RealJassValueVisitor.getInstance());
			return scriptLightning(lightningHandle, codeName,
					() -> this.war3MapViewer.createLightning(codeName, (float) x1, (float) y1, (float) z1,
							(float) x2, (float) y2, (float) z2, checkVisibility));
		});
		// Returns TRUE only when a live, not-removed lightning was moved. A null argument goes
		// through lightningCall directly and yields FALSE.
		this.jassProgramVisitor.getJassNativeManager().createNative("MoveLightning", (arguments, g, t) -> {
			final SimulationRenderComponentLightningMovable lightningObject = nullable(arguments, 0,
					ObjectJassValueVisitor.getInstance());
			final double x1 = arguments.get(2).visit(RealJassValueVisitor.getInstance());
			final double y1 = arguments.get(3).visit(RealJassValueVisitor.getInstance());

			final double x2 = arguments.get(4).visit(RealJassValueVisitor.getInstance());
			final double y2 = arguments.get(5).visit(RealJassValueVisitor.getInstance());
			return lightningCall(lightningObject, () -> {
				if ((lightningObject != null) && !lightningObject.isRemoved()) {
					lightningObject.move((float) x1, (float) y1, (float) x2, (float) y2);
					return BooleanJassValue.TRUE;
				}
				return BooleanJassValue.FALSE;
			});
		});
		// Same as MoveLightning, with explicit heights for both endpoints.
		this.jassProgramVisitor.getJassNativeManager().createNative("MoveLightningEx", (arguments, g, t) -> {
			final SimulationRenderComponentLightningMovable lightningObject = nullable(arguments, 0,
					ObjectJassValueVisitor.getInstance());
			final double x1 = arguments.get(2).visit(RealJassValueVisitor.getInstance());
			final double y1 = arguments.get(3).visit(RealJassValueVisitor.getInstance());
			final double z1 = arguments.get(4).visit(RealJassValueVisitor.getInstance());

			final double x2 = arguments.get(5).visit(RealJassValueVisitor.getInstance());
			final double y2 = arguments.get(6).visit(RealJassValueVisitor.getInstance());
			final double z2 = arguments.get(7).visit(RealJassValueVisitor.getInstance());
			return lightningCall(lightningObject, () -> {
				if ((lightningObject != null) && !lightningObject.isRemoved()) {
					lightningObject.move((float) x1, (float) y1, (float) z1, (float) x2, (float) y2, (float) z2);
					return BooleanJassValue.TRUE;
				}
				return BooleanJassValue.FALSE;
			});
		});
		// Removes the lightning only once. A second call sees isRemoved and returns FALSE.
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyLightning", (arguments, g, t) -> {
			final SimulationRenderComponentLightning lightningObject = nullable(arguments, 0,
					ObjectJassValueVisitor.getInstance());
			return lightningCall(lightningObject, () -> {
				if ((lightningObject != null) && !lightningObject.isRemoved()) {
					lightningObject.remove();
					return BooleanJassValue.TRUE;
				}
				return BooleanJassValue.FALSE;
			});
		});
		// The green component is named g2 because g is already the lambda's parameter name, and
		// Java forbids redeclaring it in the lambda body.
		this.jassProgramVisitor.getJassNativeManager().createNative("SetLightningColor", (arguments, g, t) -> {
			final SimulationRenderComponentLightningMovable lightningObject = nullable(arguments, 0,
					ObjectJassValueVisitor.getInstance());
			final double r = arguments.get(1).visit(RealJassValueVisitor.getInstance());
			final double g2 = arguments.get(2).visit(RealJassValueVisitor.getInstance());
			final double b = arguments.get(3).visit(RealJassValueVisitor.getInstance());
			final double a = arguments.get(4).visit(RealJassValueVisitor.getInstance());

			return lightningCall(lightningObject, () -> {
				if ((lightningObject != null) && !lightningObject.isRemoved()) {
					lightningObject.setColor((float) r, (float) g2, (float) b, (float) a);
					return BooleanJassValue.TRUE;
				}
				return BooleanJassValue.FALSE;
			});
		});
		// The type argument may be null, which abilityEffect turns into "".
		this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityEffectById", (arguments, g, t) -> {
			final int abilityId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final CEffectType type = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
			final int index = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
			return StringJassValue.of(abilityEffect(new War3ID(abilityId), type, index));
		});
		// Both natives ignore their arguments and always return "".
		this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityEffect",
				(arguments, g, t) -> StringJassValue.of(""));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilitySound",
				(arguments, g, t) -> StringJassValue.of(""));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilitySoundById", (arguments, g, t) -> {
			final int abilityId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final CSoundType type = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
			return StringJassValue.of(abilitySound(new War3ID(abilityId), type));
		});
		// The index selects the component of the array returned by getColor: 0 red, 1 green, 2
		// blue, 3 alpha.
		this.jassProgramVisitor.getJassNativeManager().createNative("GetLightningColorR",
				(arguments, g, t) -> lightningColor(arguments, 0));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetLightningColorG",
				(arguments, g, t) -> lightningColor(arguments, 1));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetLightningColorB",
				(arguments, g, t) -> lightningColor(arguments, 2));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetLightningColorA",
				(arguments, g, t) -> lightningColor(arguments, 3));
		// The kill-when-done flag is set by a sent command, while release runs immediately on the
		// calling side. Null effects are ignored, and the native returns null as its nothing
		// result.
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyEffect", (arguments, g, t) -> {
			final ScriptEffect effect = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (effect != null) {
				this.commands.send(() -> effect.setKillWhenDone(true));
				release(effect);
			}
			return null;
		});
		// Unlike DestroyEffect, this only sends removeWithoutDeath and does not call release.
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzRemoveEffect", (arguments, g, t) -> {
			final ScriptEffect effect = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (effect != null) {
				this.commands.send(effect::removeWithoutDeath);
			}
			return null;
		});
	}

	/**
	 * A null lightning gives 0.0, and a null color array gives 1.0. Otherwise the component is
	 * quantized to a byte. For example, 0.5 becomes (int)127.5 = 127, then 127/255 ≈ 0.498. The &
	 * 0xFF wraps out-of-range values: 1.5 gives 382 & 0xFF = 126, or about 0.494, and -0.1 gives
	 * -25 & 0xFF = 231.
	 */
	private RealJassValue lightningColor(List<JassValue> arguments, int index) {
		final SimulationRenderComponentLightning lightningObject = nullable(arguments, 0,
				ObjectJassValueVisitor.getInstance());
		if (lightningObject == null) {
			return RealJassValue.of(0.0);
		}
		final float[] color = lightningCall(lightningObject, lightningObject::getColor);
		final float colorComponent = color == null ? 1.0f : ((int) (color[index] * 255) & 0xFF) / 255.0f;
		return RealJassValue.of(colorComponent);
	}

	/**
	 * Items count as removed by isRemoved. Destructables count as removed once removed from the
	 * game or already queued for removal. Any other widget returns false here.
	 */
	private static boolean removedNonUnit(CWidget widget) {
		if (widget instanceof CItem) {
			return ((CItem) widget).isRemoved();
		}
		if ((widget instanceof CDestructable)) {
			final CDestructable destructable = (CDestructable) widget;
			return destructable.isRemovedFromGame() || destructable.isRemovalQueued();
		}
		return false;
	}

	/**
	 * An unknown lightning code name produces a handle around null, and nothing is created or
	 * queued. A known name follows the same immediate-or-pending split as effectHandle. Here the
	 * PendingLightning is given the commands so it can route later operations.
	 */
	private HandleJassValue scriptLightning(final HandleJassType lightningHandle, final String codeName,
			Supplier<SimulationRenderComponentLightningMovable> createLightning) {
		if (!this.war3MapViewer.hasLightningType(codeName)) {
			return newLightning(lightningHandle, null);
		} else {
			if (!this.commands.isQueued()) {
				return newLightning(lightningHandle, createLightning.get());
			} else {
				final PendingLightning pending = new PendingLightning(this.commands);
				HandleJassValue value = newLightning(lightningHandle, pending);
				this.commands.send(() -> pending.attach(createLightning.get()));
				return value;
			}
		}
	}

	/**
	 * Runs the callback directly for null, pending or do-nothing lightning, and
	 * otherwise through the render commands.
	 */
	private <T> T lightningCall(SimulationRenderComponentLightning lightning, Supplier<T> callback) {
		// DO_NOTHING is compared by identity against both the base and the movable constant, since
		// a handle may hold either one.
		if (lightning == null || lightning instanceof PendingLightning
				|| lightning == SimulationRenderComponentLightning.DO_NOTHING
				|| lightning == SimulationRenderComponentLightningMovable.DO_NOTHING) {
			return callback.get();
		}

		// The callback's result is returned to the native through commands.call, labelled
		// "lightning".
		return this.commands.call("lightning", callback);
	}
}
