/*
 * Lets one JassFunction type stand for many operations: the byte tag fixed at construction
 * decides, on each call, which static helper receives the captured HandleJassType together with
 * the argument list and both scopes. The helper's JassValue is returned unchanged. Tag 0 lands in
 * ItemNatives, tags 1 to 26 in ConversionNatives, tags 27 and 28 in GroupNatives, and every other
 * byte value in InterfaceNatives. Nothing is kept between calls beyond the two final fields, so
 * each call depends only on its arguments and those fields.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesLambda0 implements JassFunction {
	/**
	 * Routing key compared on every call. As a byte it ranges from -128 to 127, but only 0 through
	 * 28 have a case of their own.
	 */
	public final byte classId;
	/**
	 * Handed as the first argument to whichever helper the tag picks; this class never reads it
	 * for anything else.
	 */
	public final HandleJassType type;

	/**
	 * Takes the type first and the tag second, the reverse of the assignment order below. The two
	 * parameter types differ, so a call site that swaps them fails to compile instead of silently
	 * mixing them up.
	 */
	public ItemNativesLambda0(final HandleJassType cls, final byte b) {
		this.classId = b;
		this.type = cls;
	}

	@Override
	public final JassValue call(final List list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Each case returns at once, so no case falls through. For example, tag 5 matches case 5
		// and returns what that ConversionNatives helper gives back, while tag 29 or -1 matches
		// nothing and drops to default.
		switch (this.classId) {
		case 0: {
			return ItemNatives.$r8$lambda$jaYlviBDdcs16PNQ4gwdTqof7PE(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 1: {
			return ConversionNatives.$r8$lambda$hQNX1UNHbl86jsggJAiG6gBC9B8(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 2: {
			return ConversionNatives.$r8$lambda$AVxxVaHSfMgMsrodriyO49Uq3Ro(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 3: {
			return ConversionNatives.$r8$lambda$5_j9Dri6A1IJSKbnurBWybnqEiY(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 4: {
			return ConversionNatives.$r8$lambda$5xPS4qXAV9gITD28s1nx39KcbkE(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 5: {
			return ConversionNatives.$r8$lambda$Sv5qjexlX_yzp5p6BYx8JBX9_SA(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 6: {
			return ConversionNatives.$r8$lambda$fqo_Iqj9NK3XvFCdysx4zE_A3Rc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 7: {
			return ConversionNatives.$r8$lambda$aXPg_qCcoo50TKXO1J_bbutcCIA(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 8: {
			return ConversionNatives.$r8$lambda$sK4JyBmXNDCpES7iafE91xGXJKc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 9: {
			return ConversionNatives.$r8$lambda$k04U3ALdrDCTaTnnlcuESZFPW1c(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 10: {
			return ConversionNatives.$r8$lambda$ueL9Pd16J9SZT9jgnm_mxUb7h1I(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 11: {
			return ConversionNatives.$r8$lambda$he1_3nMmCUyLR71LvaMjVUOuy8k(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 12: {
			return ConversionNatives.$r8$lambda$Z_Raz_jc1G2mxzy9y6_rOJjcvZw(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 13: {
			return ConversionNatives.$r8$lambda$6dZ9MyB1MxrKbU7rtyxo7cc2XMc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 14: {
			return ConversionNatives.$r8$lambda$XXWGe_1DMchEU_u2KSMVwtahpYk(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 15: {
			return ConversionNatives.$r8$lambda$pj46EuNANj8w4clXFzeW9Sh314c(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 16: {
			return ConversionNatives.$r8$lambda$h7dRTsnIgtd2z0iocRIZtB1Z_6I(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 17: {
			return ConversionNatives.$r8$lambda$0hchMNkE_hbTnfcNzlsJis9AtpE(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 18: {
			return ConversionNatives.$r8$lambda$i2NdLUXQ_pnwL9ZXaNYTWTTXAZQ(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 19: {
			return ConversionNatives.$r8$lambda$XHLcAzMcYBO7JMWZExPG58A3BEA(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 20: {
			return ConversionNatives.$r8$lambda$rizTElHaNKzrFyh88Mu3a8QOCws(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 21: {
			return ConversionNatives.$r8$lambda$aI6YpmgZipIxdMbGea0qR7sJYvc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 22: {
			return ConversionNatives.$r8$lambda$1TyNSSWpGb3skIC2bFMGzA3JFPM(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 23: {
			return ConversionNatives.$r8$lambda$_JneJ5rEFNk3Jen5e9U04sGaHIw(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 24: {
			return ConversionNatives.$r8$lambda$7_yYXdJOub1Fd8UfAqVr3dgNYEE(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 25: {
			return ConversionNatives.$r8$lambda$v3SlE_j3qRfYgmWm0_s7mQrZ9qc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 26: {
			return ConversionNatives.$r8$lambda$n271y7z169jn2gK3NwAMVCFOw5g(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 27: {
			return GroupNatives.$r8$lambda$10mVvVj0xvnBhRr6106n_2ybyfU(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 28: {
			return GroupNatives.$r8$lambda$eNcR4MxqwwGBmtvw7Nzl5aMlkdI(this.type, list, globalScope,
					triggerExecutionScope);
		}
		// Takes every tag outside 0 to 28, so an unlisted value is not rejected here but runs the
		// InterfaceNatives helper.
		default: {
			return InterfaceNatives.$r8$lambda$NvNJVAxK7iM76BX5eWTL0_I245U(this.type, list, globalScope,
					triggerExecutionScope);
		}
		}
	}
}
