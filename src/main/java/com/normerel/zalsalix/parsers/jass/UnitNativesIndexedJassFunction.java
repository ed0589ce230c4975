/*
 * Adapts UnitNatives helpers to the interpreter's JassFunction interface, so many natives can
 * share one class and differ only by a byte. Each instance keeps the UnitNatives object it was
 * built with and a fixed selector. call() forwards the interpreter's argument list and both scopes
 * unchanged to the chosen static helper and returns that helper's JassValue as its own result.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class UnitNativesIndexedJassFunction implements JassFunction {
	/**
	 * Fixed at construction, this picks the helper in call(). Values 0 to 24 have their own case
	 * and every other byte goes to the default.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to every helper, so all calls through one instance act on the
	 * same UnitNatives object.
	 */
	public final UnitNatives natives;

	public UnitNativesIndexedJassFunction(UnitNatives natives, byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public final JassValue call(List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		byte classId = this.classId;
		UnitNatives natives = this.natives;
		// Two instances with the same natives but different classId behave as different natives;
		// for example, classId 3 sends calls to the fourth helper listed below.
		switch (classId) {
		case 0:
			return UnitNatives.$r8$lambda$_AQcBp_rf1j2bQEh6dPN_3e48Gs(natives, args, globalScope, triggerScope);
		case 1:
			return UnitNatives.$r8$lambda$b7ORwI55EMo9DOijR5kgHBESeJM(natives, args, globalScope, triggerScope);
		case 2:
			return UnitNatives.$r8$lambda$8fAmGVS1yDMT6QsscURZToYgyp0(natives, args, globalScope, triggerScope);
		case 3:
			return UnitNatives.$r8$lambda$kSgDImAKRN7mDP54Z_yRbqzQ7C8(natives, args, globalScope, triggerScope);
		case 4:
			return UnitNatives.$r8$lambda$RjVg6ARQb7fNUSZxBnemQtfPI_0(natives, args, globalScope, triggerScope);
		case 5:
			return UnitNatives.$r8$lambda$DvCB_22tNDBA9NxDte7zcn49qFo(natives, args, globalScope, triggerScope);
		case 6:
			return UnitNatives.$r8$lambda$VjzN6u3827z_5Hx1zXuMeNckTkU(natives, args, globalScope, triggerScope);
		case 7:
			return UnitNatives.$r8$lambda$sg3uudWhKAkf_bUPMa5UICxKEvk(natives, args, globalScope, triggerScope);
		case 8:
			return UnitNatives.$r8$lambda$wdvI_bmIQC1PCohvX3LwZJuw_sY(natives, args, globalScope, triggerScope);
		case 9:
			return UnitNatives.$r8$lambda$mRWUu1HpWrdF2ZgqVQyQUEb3IJk(natives, args, globalScope, triggerScope);
		case 10:
			return UnitNatives.$r8$lambda$SRB4sIqdUzbv8uXHXxqNlILPlsU(natives, args, globalScope, triggerScope);
		case 11:
			return UnitNatives.$r8$lambda$QTGmN5U44fU0zT5yUA6dmOufPnk(natives, args, globalScope, triggerScope);
		case 12:
			return UnitNatives.$r8$lambda$gRM8JO1QtQpHGCpWG8ZoPOq2_xc(natives, args, globalScope, triggerScope);
		case 13:
			return UnitNatives.$r8$lambda$1tFZIalsNodhXYCo3WznCb41yG0(natives, args, globalScope, triggerScope);
		case 14:
			return UnitNatives.$r8$lambda$yK6t_ZUAaO_Php3JUUwhQim88_s(natives, args, globalScope, triggerScope);
		case 15:
			return UnitNatives.$r8$lambda$RfqBQQQLBHE6GwvNqOdX8ERIUbY(natives, args, globalScope, triggerScope);
		case 16:
			return UnitNatives.$r8$lambda$wdOtDPUOWJSB53TrMUkSJQi2Ecg(natives, args, globalScope, triggerScope);
		case 17:
			return UnitNatives.$r8$lambda$rMjkhvFGYN_tAzvsH3KWj11g4M0(natives, args, globalScope, triggerScope);
		case 18:
			return UnitNatives.$r8$lambda$CJ3Eo_L7kdFDeZtOizeebmdiZvo(natives, args, globalScope, triggerScope);
		case 19:
			return UnitNatives.$r8$lambda$kLDavmrUF3_z7LtenCXgBALoJkg(natives, args, globalScope, triggerScope);
		case 20:
			return UnitNatives.$r8$lambda$6TSRV8aDFMQcZoUAsJ8drm_c6iE(natives, args, globalScope, triggerScope);
		case 21:
			return UnitNatives.$r8$lambda$NRCAXyd4Wr3mEaMUgpiorj1TUbg(natives, args, globalScope, triggerScope);
		case 22:
			return UnitNatives.$r8$lambda$2DSEXFJNinJ_hnE3E2REIf_TrXQ(natives, args, globalScope, triggerScope);
		case 23:
			return UnitNatives.$r8$lambda$w9kpRCoonjJYa5f9IO5Q45PRtmo(natives, args, globalScope, triggerScope);
		case 24:
			return UnitNatives.$r8$lambda$ddxvJ4_QWiR2ExwbPru5hfK17Sc(natives, args, globalScope, triggerScope);
		// Reached for 25 and above and for negative bytes, e.g. 25, 100 or -1, so an out-of-range
		// selector still runs this last helper rather than failing.
		default:
			return UnitNatives.$r8$lambda$sMNQAZKDItfqTYks5gghyFUQmbE(natives, args, globalScope, triggerScope);
		}
	}
}
