/*
 * Picks one of thirty static helpers by a byte tag fixed at construction and forwards only the
 * argument list and both scopes, because the class captures no other value. The helper's JassValue
 * is returned as is. Tag 0 and tags 5 to 27 reach ItemNatives, tags 1 to 4 reach InterfaceNatives,
 * and tag 28 plus every other value reaches the nested Jass2.JUIEnvironment.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesLambda11 implements JassFunction {
	/**
	 * The sole field, so any two instances with the same tag behave identically and can be used
	 * interchangeably.
	 */
	public final byte classId;

	/**
	 * Only the tag is stored, since none of the targets takes a captured receiver or type.
	 */
	public ItemNativesLambda11(final byte b) {
		this.classId = b;
	}

	@Override
	public final JassValue call(final List list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The cases are not grouped by target class: tag 0 goes to ItemNatives, tags 1 to 4 jump
		// to InterfaceNatives, and tag 5 returns to ItemNatives. When changing what a tag does,
		// check the target named in that case rather than assuming a contiguous range.
		switch (this.classId) {
		case 0: {
			return ItemNatives.$r8$lambda$j5rIx4oVFmLX4m_UOkis1UVQ_1A(list, globalScope, triggerExecutionScope);
		}
		case 1: {
			return InterfaceNatives.$r8$lambda$bhihs62ppHvr7q9drfpF5DmqAtg(list, globalScope, triggerExecutionScope);
		}
		case 2: {
			return InterfaceNatives.$r8$lambda$r3SsPizbglQtIxQTrCL4GhegTzE(list, globalScope, triggerExecutionScope);
		}
		case 3: {
			return InterfaceNatives.$r8$lambda$XHNJKrOnKl_w4YgI6qonMCwZxq4(list, globalScope, triggerExecutionScope);
		}
		case 4: {
			return InterfaceNatives.$r8$lambda$aIrfvdZ6XELPxYInydeVsUmj6Zo(list, globalScope, triggerExecutionScope);
		}
		case 5: {
			return ItemNatives.$r8$lambda$xQE2dpj0sJreKl74n5iOiNT4SeU(list, globalScope, triggerExecutionScope);
		}
		case 6: {
			return ItemNatives.$r8$lambda$Isrmy0JEzQRD61VwTVjLpsfngSU(list, globalScope, triggerExecutionScope);
		}
		case 7: {
			return ItemNatives.$r8$lambda$I6aRdHM_CqmY_SMcQ_5e7UJfE7o(list, globalScope, triggerExecutionScope);
		}
		case 8: {
			return ItemNatives.$r8$lambda$4VsHEYpB6Tn0ttud052j7CLiPio(list, globalScope, triggerExecutionScope);
		}
		case 9: {
			return ItemNatives.$r8$lambda$AnDDkGoOjs2x1yZBYlUvPl2JOuo(list, globalScope, triggerExecutionScope);
		}
		case 10: {
			return ItemNatives.$r8$lambda$OjYrCF6j0_UmY2Au_qaPeI3pksU(list, globalScope, triggerExecutionScope);
		}
		case 11: {
			return ItemNatives.$r8$lambda$wluAR8TqV0EnW6Hdc31zZPkvHeU(list, globalScope, triggerExecutionScope);
		}
		case 12: {
			return ItemNatives.$r8$lambda$P07EdHWy5ZfRez8u0R8dIP1GNrU(list, globalScope, triggerExecutionScope);
		}
		case 13: {
			return ItemNatives.$r8$lambda$tQR__6NVk_fdjLv5Cs08f1ZVUX8(list, globalScope, triggerExecutionScope);
		}
		case 14: {
			return ItemNatives.$r8$lambda$fHa7L6hZ_Cy_jXaeLeDTrKc0EBc(list, globalScope, triggerExecutionScope);
		}
		case 15: {
			return ItemNatives.$r8$lambda$PjmvGjKhiEdhXFeZczfIl3I3vAU(list, globalScope, triggerExecutionScope);
		}
		case 16: {
			return ItemNatives.$r8$lambda$C0FV_QAMceOHI8OleDF6Ztjv1_o(list, globalScope, triggerExecutionScope);
		}
		case 17: {
			return ItemNatives.$r8$lambda$mZts_IJLRfpoDWiOwNMEe95WPQY(list, globalScope, triggerExecutionScope);
		}
		case 18: {
			return ItemNatives.$r8$lambda$RJXhpGSlDeeW9epz7WaBo1vVyPA(list, globalScope, triggerExecutionScope);
		}
		case 19: {
			return ItemNatives.$r8$lambda$jlGQ0KtBYG8eWJP0ak1CtRy5Bhg(list, globalScope, triggerExecutionScope);
		}
		case 20: {
			return ItemNatives.$r8$lambda$szdoje_jPHDO5iZX00XQv_BasxI(list, globalScope, triggerExecutionScope);
		}
		case 21: {
			return ItemNatives.$r8$lambda$pzt9hSJKnTLvRmSHHmJ_bEOZGcw(list, globalScope, triggerExecutionScope);
		}
		case 22: {
			return ItemNatives.$r8$lambda$2XjnYqCtk9H9BlE0FERotq1wK_c(list, globalScope, triggerExecutionScope);
		}
		case 23: {
			return ItemNatives.$r8$lambda$WgzSqJxl7b3TcoHAI_CvbWa4d0Y(list, globalScope, triggerExecutionScope);
		}
		case 24: {
			return ItemNatives.$r8$lambda$u_DTjfZvkUi0TpAgV4YPCFGzmPY(list, globalScope, triggerExecutionScope);
		}
		case 25: {
			return ItemNatives.$r8$lambda$viKdhuLjZDbUU_rc0f41oVopmLs(list, globalScope, triggerExecutionScope);
		}
		case 26: {
			return ItemNatives.$r8$lambda$e7_EC1_MDKqSTN805xCHDH3KltQ(list, globalScope, triggerExecutionScope);
		}
		case 27: {
			return ItemNatives.$r8$lambda$nRcIuzaWCVfnXVCUWFjDOj5Cm_A(list, globalScope, triggerExecutionScope);
		}
		case 28: {
			return Jass2.JUIEnvironment.$r8$lambda$_njRCta3vA_GYvBro_r9nanMq50(list, globalScope,
					triggerExecutionScope);
		}
		// Also catches negative tags and anything above 28, so this JUIEnvironment helper is the
		// fallback for all unlisted values.
		default: {
			return Jass2.JUIEnvironment.$r8$lambda$AUiJ3ZxMr7SLeBi0BfgIW0ONyAc(list, globalScope,
					triggerExecutionScope);
		}
		}
	}
}
