/*
 * Registers the JASS natives that create, query, change and enumerate destructables, each as a
 * lambda or static method that reads its arguments by position and works on the simulation's
 * CDestructable objects. Visual changes (player color, animation, life-restored notice) are not
 * applied inside the native: the native captures the values it needs and passes a task to
 * render.post, and that task then looks up the render peer. Creation natives wrap the new
 * destructable in a handle of the "destructable" type fetched once in register. Most getters
 * answer 0 for a null or filtered-out handle rather than failing.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;

import java.util.List;

/**
 * JASS natives for destructables.
 */
final class DestructableNatives extends CommonNatives {
	/**
	 * Field initializers run after super(environment) returns, so this reads the war3MapViewer the
	 * superclass constructor has set; each render.post call below goes through this one object.
	 */
	private final RenderSide render = RenderSide.of(this.war3MapViewer);

	public DestructableNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	/**
	 * Does nothing unless there is a destructable and the value is a CPlayerColor, so a null or
	 * other color handle is ignored. The enum ordinal is computed now and only the int is captured
	 * by the posted task.
	 */
	private void applyColor(final CDestructable destructable, final Object colorValue) {
		if ((destructable != null) && (colorValue instanceof CPlayerColor)) {
			final int colorIndex = ((CPlayerColor) colorValue).ordinal();
			render.post(0, () -> applyColorIndex(destructable, colorIndex));
		}
	}

	/**
	 * Runs from the posted task; a destructable with no render peer is skipped silently.
	 */
	private void applyColorIndex(final CDestructable destructable, final int colorIndex) {
		final RenderDoodad renderPeer = this.war3MapViewer.getRenderPeer(destructable);
		if (renderPeer != null) {
			renderPeer.setPlayerColor(colorIndex);
		}
	}

	/**
	 * Per-destructable callback for EnumDestructablesInRect: the candidate must fall in the rect's
	 * cells, then pass the filter (a null filter accepts everything), and only then is the
	 * callback code run on a new thread to completion with an enum scope naming this destructable.
	 * Each match therefore finishes its code before the next candidate is tested. The result is
	 * false in every case.
	 */
	private static boolean filterDestructableInRect(final Rectangle enumRect,
			final TriggerBooleanExpression firstFilter, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope, final CodeJassValue codeJassValue,
			final CDestructable destructable) {
		if (rectCellsContain(enumRect, destructable.getX(), destructable.getY())) {
			if ((firstFilter == null)
					|| firstFilter.evaluate(globalScope, CommonTriggerExecutionScope.filterScope(triggerScope, destructable))) {
				globalScope.runThreadUntilCompletion(globalScope.createThread(codeJassValue,
						CommonTriggerExecutionScope.enumScope(triggerScope, destructable)));
			}
		}
		return false;
	}
	/**
	 * Answers 0 when the handle is null or inGame rejects it.
	 */
	private static JassValue getWidgetY(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CWidget widget = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		return RealJassValue.of(widget == null ? 0 : widget.getY());
	}
	/**
	 * The handle is read straight from argument 0 and cast, with no inGame filter; a null handle
	 * returns before argument 1 is read.
	 */
	private static JassValue setDestructableInvulnerable(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CDestructable destructable = (CDestructable) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (destructable == null) {
			return null;
		}
		destructable.setInvulnerable(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
		return null;
	}
	/**
	 * A null or filtered-out handle gives integer 0; otherwise the raw int value of the type's
	 * War3ID.
	 */
	private static JassValue getDestructableTypeId(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CDestructable destructable = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		if (destructable == null) {
			return IntegerJassValue.ZERO;
		}
		return IntegerJassValue.of(destructable.getDestType().getTypeId().getValue());
	}
	/**
	 * Unlike the X/Y/type getters this one skips the inGame filter, so any non-null destructable
	 * handle reports its life.
	 */
	private static JassValue getDestructableLife(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CDestructable destructable = (CDestructable) nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (destructable == null) {
			return RealJassValue.ZERO;
		}
		return RealJassValue.of(destructable.getLife());
	}
	/**
	 * Also no inGame filter; null gives 0.
	 */
	private static JassValue getDestructableMaxLife(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CDestructable destructable = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (destructable == null) {
			return RealJassValue.ZERO;
		}
		return RealJassValue.of(destructable.getMaxLife());
	}
	/**
	 * Same rules as getWidgetY, reading X instead.
	 */
	private static JassValue getWidgetX(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CWidget widget = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		return RealJassValue.of(widget == null ? 0 : widget.getX());
	}

	/**
	 * Called only from the task posted by SetDestructableAnimation, with the already resolved
	 * animation string.
	 */
	private void setDestructableAnimation(final CDestructable destructable, final String animationName) {
		final RenderDestructable renderPeer = this.war3MapViewer.getRenderPeer(destructable);
		if (renderPeer != null) {
			renderPeer.setAnimation(animationName);
		}
	}

	/**
	 * The local named render shadows the field of the same name; a missing peer means nothing is
	 * notified.
	 */
	private void notifyDestructableLifeRestored(final CDestructable destructable) {
		final RenderDestructable render = this.war3MapViewer.getRenderPeer(destructable);
		if (render != null) {
			render.notifyLifeRestored();
		}
	}

	@Override
	public void register() {
		// Every creation native below wraps its result in this one handle type.
		final HandleJassType destructableType = type("destructable");
		
		// Arguments: 0 the rect, 1 an optional boolexpr filter, 2 the code to run. The same rect
		// is used both to ask world collision for candidates and for the cell check inside
		// filterDestructableInRect.
		this.jassProgramVisitor.getJassNativeManager().createNative("EnumDestructablesInRect",
				(arguments, globalScope, triggerScope) -> {
					final Rectangle enumRect = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final TriggerBooleanExpression firstFilter = (TriggerBooleanExpression) nullable(arguments, 1,
							ObjectJassValueVisitor.getInstance());
					final CodeJassValue codeJassValue = nullable(arguments, 2,
							CodeJassValueVisitor.getInstance());
					this.simulation.getWorldCollision()
							.enumDestructablesInRect(enumRect,
									(destructable) -> filterDestructableInRect(enumRect, firstFilter, globalScope,
											triggerScope, codeJassValue, destructable));
					return null;
				});
		// Argument order: object id, x, y, facing, scale, variation; the id is wrapped in a
		// War3ID.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateDestructable",
				(arguments, globalScope, triggerScope) -> {
					final int objectId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final float getX = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getY = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float face = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float currentScale = arguments.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
					final int variation = arguments.get(5).visit(IntegerJassValueVisitor.getInstance());
					final CDestructable destructable = this.simulation.createDestructable(new War3ID(objectId), getX,
							getY, face, currentScale, variation);
					return new HandleJassValue(destructableType, destructable);
				});
		// Same layout as CreateDestructable plus a skin id at index 6.
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzCreateDestructableWithSkin",
				(arguments, globalScope, triggerScope) -> {
					final int objectId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final float getX = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getY = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float face = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float currentScale = arguments.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
					final int variation = arguments.get(5).visit(IntegerJassValueVisitor.getInstance());
					final int skinId = arguments.get(6).visit(IntegerJassValueVisitor.getInstance());

					// Both branches yield skinId: if they differ skinId is taken, and if they are
					// equal objectId is skinId. The destructable is created as the skin's type,
					// e.g. objectId A with skinId B creates type B.
					final int createdObjectID = (skinId != objectId) ? skinId : objectId;
					final CDestructable destructable = this.simulation.createDestructable(new War3ID(createdObjectID), getX,
							getY, face, currentScale, variation);
					return new HandleJassValue(destructableType, destructable);
				});
		// The z value sits at index 3, so facing, scale and variation shift to 4, 5 and 6.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateDestructableZ",
				(arguments, globalScope, triggerScope) -> {
					final int objectId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final float getX = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getY = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getZ = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float face = arguments.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float currentScale = arguments.get(5).visit(RealJassValueVisitor.getInstance()).floatValue();
					final int variation = arguments.get(6).visit(IntegerJassValueVisitor.getInstance());
					final CDestructable destructable = this.simulation.createDestructableZ(new War3ID(objectId), getX,
							getY, getZ, face, currentScale, variation);
					return new HandleJassValue(destructableType, destructable);
				});
		// One shared lambda serves all these names; its argument layout is derived from substrings
		// of each name, so a new name added here must follow the same naming pattern.
		final String[] blizzardDestructableNatives = new String[] {
			"BlzCreateDestructablePitchRoll",
			"BlzCreateDestructableZPitchRoll",
			"BlzCreateDestructableWithSkinPitchRoll",
			"BlzCreateDestructableZWithSkinPitchRoll",
			"BlzCreateDestructableZWithSkin",
			"BlzCreateDestructableWithColor",
			"BlzCreateDestructableZWithColor",
			"BlzCreateDestructableWithSkinColor",
			"BlzCreateDestructableZWithSkinColor",
			"BlzCreateDestructableWithSkinPitchRollColor",
			"BlzCreateDestructableZWithSkinPitchRollColor",
			"BlzCreateDestructablePitchRollWithColor",
			"BlzCreateDestructableZPitchRollWithColor"
			};
		// The four flags are per-iteration locals, so each registered lambda captures the flags of
		// its own name.
		for (final String blizzardDestructableNative : blizzardDestructableNatives) {
			final boolean isZVariant = blizzardDestructableNative.startsWith("BlzCreateDestructableZ");
			final boolean isPitchRoll = blizzardDestructableNative.contains("PitchRoll");
			final boolean isWithSkin = blizzardDestructableNative.contains("WithSkin");
			// Matches both "Color" and "WithColor" spellings in the list.
			final boolean isWithColor = blizzardDestructableNative.contains("Color");
			this.jassProgramVisitor.getJassNativeManager().createNative(blizzardDestructableNative,
				(arguments, globalScope, triggerScope) -> {
					// Layout is id, x, y, [z], facing, [pitch, roll], scale, variation, [skin],
					// [color]. For BlzCreateDestructableZWithSkinPitchRollColor: 0 id, 1 x, 2 y, 3
					// z, 4 facing, 5–6 skipped, 7 scale, 8 variation, 9 skin, 10 color. For
					// BlzCreateDestructableWithColor: 0 id, 1 x, 2 y, 3 facing, 4 scale, 5
					// variation, 6 color.
					int currentArgument = 0;
					final int objectId = arguments.get(currentArgument++).visit(IntegerJassValueVisitor.getInstance());
					final float getX = arguments.get(currentArgument++).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getY = arguments.get(currentArgument++).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float getZ;
					if (isZVariant) {
						getZ = arguments.get(currentArgument++).visit(RealJassValueVisitor.getInstance()).floatValue();
					}
					else {
						// Non-Z variants pass no z to the simulation, so this value is never used.
						getZ = 0.0f;
					}
					final float face = arguments.get(currentArgument++).visit(RealJassValueVisitor.getInstance()).floatValue();
					if (isPitchRoll) {
						// pitch and roll are not applied; skip their arguments
						currentArgument += 2;
					}
					final float currentScale = arguments.get(currentArgument++).visit(RealJassValueVisitor.getInstance()).floatValue();
					final int variation = arguments.get(currentArgument++).visit(IntegerJassValueVisitor.getInstance());
					final int createdObjectID;
					if (isWithSkin) {
						final int skinId = arguments.get(currentArgument++).visit(IntegerJassValueVisitor.getInstance());
						// As in BlzCreateDestructableWithSkin, the result equals skinId.
						createdObjectID = (skinId != objectId) ? skinId : objectId;
					}
					else {
						createdObjectID = objectId;
					}
					final CDestructable destructable;
					if (isZVariant) {
						destructable = this.simulation.createDestructableZ(new War3ID(createdObjectID), getX, getY, getZ,
							face, currentScale, variation);
					}
					else {
						destructable = this.simulation.createDestructable(new War3ID(createdObjectID), getX, getY,
								face, currentScale, variation);
					}
					// The color comes last in the layout, so it is read after creation and applied
					// to the new destructable.
					if (isWithColor) {
						final Object Colour = arguments.get(currentArgument++).visit(ObjectJassValueVisitor.getInstance());
						applyColor(destructable, Colour);
					}
					return new HandleJassValue(destructableType, destructable);
				});
		}
		// inGame filters the handle first; applyColor then ignores a null destructable or a
		// non-player-color value.
		this.jassProgramVisitor.getJassNativeManager().createNative("SetDestructableColor", (arguments, globalScope, triggerScope) -> {
			final CDestructable destructable = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
			final Object colorJassValue = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
			applyColor(destructable, colorJassValue);
			return null;
		});
		// Killing is done by setting life to 0 through the simulation; a null handle does nothing.
		this.jassProgramVisitor.getJassNativeManager().createNative("KillDestructable", (arguments, globalScope, triggerScope) -> {
			final CDestructable destructable = (CDestructable) nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (destructable != null) {
				destructable.setLife(this.simulation, 0);
			}
			return null;
		});
		// Removal is delegated to the simulation; a null handle returns without effect.
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveDestructable", (arguments, globalScope, triggerScope) -> {
			final CDestructable destructable = (CDestructable) nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (destructable == null) {
				return null;
			}
			this.simulation.removeDestructable(destructable);
			return null;
		});
		// X and Y reuse the widget getters, so they return 0 for a null or filtered-out handle.
		this.jassProgramVisitor.getJassNativeManager().createNative("GetDestructableX",
				DestructableNatives::getWidgetX);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetDestructableY",
				DestructableNatives::getWidgetY);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetDestructableInvulnerable",
				DestructableNatives::setDestructableInvulnerable);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetDestructableTypeId",
				DestructableNatives::getDestructableTypeId);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetDestructableLife",
				DestructableNatives::getDestructableLife);
		// Argument 1 is read before the null check; with a null handle the native returns real 0
		// and leaves life alone, otherwise it sets the life and returns null.
		this.jassProgramVisitor.getJassNativeManager().createNative("SetDestructableLife",
				(arguments, globalScope, triggerScope) -> {
					final CDestructable destructable = (CDestructable) nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final float life = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					if (destructable == null) {
						return RealJassValue.ZERO;
					}
					destructable.setLife(this.simulation, life);
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetDestructableMaxLife",
				DestructableNatives::getDestructableMaxLife);
		// The name is passed through gameUI.getDisplayedTrigStr when a game UI exists, otherwise
		// used as given. It is resolved here, before posting, so the render task only applies a
		// finished string.
		this.jassProgramVisitor.getJassNativeManager().createNative("SetDestructableAnimation",
				(arguments, globalScope, triggerScope) -> {
					final CDestructable destructable = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
					final String animationName = nullable(arguments, 1, StringJassValueVisitor.getInstance());
					final String animation = this.gameUI == null ? animationName
							: this.gameUI.getDisplayedTrigStr(animationName);
					if (destructable != null) {
						render.post(0, () -> setDestructableAnimation(destructable, animation));
					}
					return null;
				});
		// Arguments 1 and 2 are read only when the handle passes inGame, and life changes only for
		// a destructable that is dead; a living one is left as it is.
		this.jassProgramVisitor.getJassNativeManager().createNative("DestructableRestoreLife",
				(arguments, globalScope, triggerScope) -> {
					final CDestructable destructable = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
					if (destructable != null) {
						final float life = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
						final boolean reviveHero = arguments.get(2).visit(BooleanJassValueVisitor.getInstance());
						if (destructable.isDead()) {
							final float maxLife = destructable.getMaxLife();
							// A life of 0 restores full life; any other value is clamped to [0.5,
							// maxLife]. With maxLife 100: 0 gives 100, 0.2 gives 0.5, −5 gives
							// 0.5, 250 gives 100, 40 gives 40.
							final float restoredLife = (life == 0) ? maxLife : Math.min(maxLife, Math.max(0.5f, life));
							destructable.setLife(this.simulation, restoredLife);
							// The render peer is notified only when the third argument is false;
							// with true the life is set but no notification is posted.
							if (!reviveHero) {
								render.post(0, () -> notifyDestructableLifeRestored(destructable));
							}
						}
					}
					return null;
				});
	}
}
