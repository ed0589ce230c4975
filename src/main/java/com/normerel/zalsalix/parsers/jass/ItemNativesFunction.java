/*
 * Adapts an ItemNatives instance to the interpreter's JassFunction interface, with the byte kind
 * deciding which of twelve static ItemNatives methods a call reaches. Each call passes the bound
 * ItemNatives plus the argument list and both scopes straight through and returns that method's
 * JassValue without inspecting it. Because kind is fixed at construction, one instance stands for
 * one native.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesFunction implements JassFunction {
    // selects which ItemNatives native this instance dispatches to
    public final byte kind;
    public final ItemNatives natives;

    /**
     * There is no range check on kind: values outside 0 to 10 are accepted and all route to the
     * fallback at the end of call.
     */
    public ItemNativesFunction(ItemNatives natives, byte kind) {
        this.kind = kind;
        this.natives = natives;
    }

    @Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
        byte kind = this.kind;
        ItemNatives natives = this.natives;
        // Kinds 0 through 10 each select a distinct method; for example kind 3 reaches
        // $r8$lambda$zfVPhVd7kjcqJ4PIpj2BU1ELCU0, while kind 11 or -1 matches no case and falls
        // through.
        switch (kind) {
            case 0: {
                return ItemNatives.$r8$lambda$64XD4q0KaNt3Q0w9qCf6dhlimjw(natives, arguments, globalScope, triggerScope);
            }
            case 1: {
                return ItemNatives.$r8$lambda$P18r6W_tG8_SZmbQVpqXZoPBUEo(natives, arguments, globalScope, triggerScope);
            }
            case 2: {
                return ItemNatives.$r8$lambda$2PJzcwxMdMcvY5d9j0FW5myWbDY(natives, arguments, globalScope, triggerScope);
            }
            case 3: {
                return ItemNatives.$r8$lambda$zfVPhVd7kjcqJ4PIpj2BU1ELCU0(natives, arguments, globalScope, triggerScope);
            }
            case 4: {
                return ItemNatives.$r8$lambda$fCZSDegF1gSpwN0gQD_gBY7q_5w(natives, arguments, globalScope, triggerScope);
            }
            case 5: {
                return ItemNatives.$r8$lambda$YUPEyOyfwxsaXnvtrkM_9BZFkMY(natives, arguments, globalScope, triggerScope);
            }
            case 6: {
                return ItemNatives.$r8$lambda$QsoBlvoEbzEEb_p7p64LangFL68(natives, arguments, globalScope, triggerScope);
            }
            case 7: {
                return ItemNatives.$r8$lambda$XF7fN5ZyybgR4SoZ86BciWDCcIY(natives, arguments, globalScope, triggerScope);
            }
            case 8: {
                return ItemNatives.$r8$lambda$1adQeDKIhXGnLh0iGsg5R2wCT78(natives, arguments, globalScope, triggerScope);
            }
            case 9: {
                return ItemNatives.$r8$lambda$RHIQ69dZJKa9Psi5GJIEARhEksA(natives, arguments, globalScope, triggerScope);
            }
            case 10: {
                return ItemNatives.$r8$lambda$ZaAcBGgb3fM3qesPUOylJRq9ibY(natives, arguments, globalScope, triggerScope);
            }
        }
        // Shared target for every kind not listed above, so it also absorbs unexpected or negative
        // kinds rather than raising an error.
        return ItemNatives.$r8$lambda$rcLD4pHDwIF0rWwLFzfvi7ptAi4(natives, arguments, globalScope, triggerScope);
    }
}
