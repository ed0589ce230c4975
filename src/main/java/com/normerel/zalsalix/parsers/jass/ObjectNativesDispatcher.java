/*
 * Routes one JassFunction call to one of eight static helpers, picked by the byte classId fixed at
 * construction. The single target field is cast to whatever type the chosen helper takes, so
 * classId and target must be built as a matched pair. A non-null target of another type throws
 * ClassCastException only when call runs, not at construction. The argument list and both scopes
 * are handed on unchanged, and the helper's JassValue is returned directly.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public final class ObjectNativesDispatcher implements JassFunction {
	/**
	 * Cases 0 through 6 each name one helper; every other byte value, negatives included since
	 * byte is signed, reaches the default.
	 */
	public final byte classId;
	/**
	 * Declared as Object because its real type varies with classId, for example a
	 * HandleIdAllocator for 6 or a JassAIEnvironment for the default.
	 */
	public final Object target;

	public ObjectNativesDispatcher(final Object target, final byte classId) {
		this.classId = classId;
		this.target = target;
	}

	@Override
	public final JassValue call(final List arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final byte classId = this.classId;
		final Object target = this.target;
		switch (classId) {
			case 0: {
				return OrderNatives.$r8$lambda$iIIix_qhilOwMolQ9YvZf8iaciE((OrderNativesDispatcher) target, arguments,
						globalScope, triggerScope);
			}
			case 1: {
				return CampaignNatives.$r8$lambda$VgFUww2i6eZmmdK2CDmx4iKJVwU((ToDoubleFunction) target, arguments,
						globalScope, triggerScope);
			}
			case 2: {
				return CampaignNatives.$r8$lambda$KkRUjwdy0C1lDNb2A9gpoqcqkuU((CampaignNatives.CacheFlush) target,
						arguments, globalScope, triggerScope);
			}
			case 3: {
				return CampaignNatives.$r8$lambda$MVxR_WByYQ2Rh8I3o2J5a0yNsx4((CampaignNatives.UbersplatAction) target,
						arguments, globalScope, triggerScope);
			}
			case 4: {
				return JassAIEnvironment.$r8$lambda$p0VP6kX7EcWewqNN8p33EjUNnUs((JassAIEnvironment.BooleanSetter) target,
						arguments, globalScope, triggerScope);
			}
			case 5: {
				return QuestNatives.$r8$lambda$6aqVAFw08G8Z3to9ZduJCiHeDWo((Predicate) target, arguments, globalScope,
						triggerScope);
			}
			case 6: {
				return TriggerNatives.$r8$lambda$KRGiDDNvUPMlloJyBoVkzi76ZgQ((HandleIdAllocator) target, arguments,
						globalScope, triggerScope);
			}
			// With classId 9 or -1, control lands here, so target must then be a
			// JassAIEnvironment.
			default: {
				return JassAIEnvironment.$r8$lambda$Y02jIcyoZlcO7DZ2XbCqKq30fp4((JassAIEnvironment) target, arguments,
						globalScope, triggerScope);
			}
		}
	}
}
