/*
 * Forwards a JassFunction call to one of nine static helpers on TriggerNatives, chosen by a byte
 * fixed at construction. Only a HandleJassType is stored, and each helper gets it ahead of the
 * argument list and the global and trigger scopes, with its JassValue returned unchanged.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class TriggerNativesDispatcher85 implements JassFunction {
    /**
     * 0 to 7 each pick a helper; every other byte, negative ones included, goes to the default.
     */
    public final byte classId;
    /**
     * Given as the first argument to every helper; not checked for null.
     */
    public final HandleJassType type;

    public TriggerNativesDispatcher85(HandleJassType handleJassType, byte b) {
        this.classId = b;
        this.type = handleJassType;
    }

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // Shares its constructor shape with TriggerNativesDispatcher15, but the same byte selects
        // a different helper here; byte 0, for example, calls a different TriggerNatives method in
        // each.
        switch (this.classId) {
            case (byte) 0:
                return TriggerNatives.$r8$lambda$FJxgl5LEEkUyjsL9dLygwJ5ZKIo(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 1:
                return TriggerNatives.$r8$lambda$_WSA6cxmsepwuVTEhOBnacL6LJc(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 2:
                return TriggerNatives.$r8$lambda$oQnVgrbo3bZjK1nRb9NzXcO91IM(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 3:
                return TriggerNatives.$r8$lambda$HXKr5_gzo8SOCXXdfT3LJoH2D_c(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 4:
                return TriggerNatives.$r8$lambda$0unSJbsZEac1gPJreasDdWn34iM(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 5:
                return TriggerNatives.$r8$lambda$MppzPXieS103MsHJXPb162_PEP4(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 6:
                return TriggerNatives.$r8$lambda$T4Y6AkFo_0VDYHSdA2o_FQ1HDGo(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 7:
                return TriggerNatives.$r8$lambda$xxjFBzJPWHco6qaVIXCTTsZdcEg(this.type, list, globalScope,
                        triggerExecutionScope);
            // Runs for byte 8 and for any byte outside 0 to 7, such as 12.
            default:
                return TriggerNatives.$r8$lambda$D_sPdVC2hysvy9wjQiJ4ZxhfRTI(this.type, list, globalScope,
                        triggerExecutionScope);
        }
    }
}
