/*
 * Works like ItemNativesFunction but also carries a HandleJassType, which each dispatch passes to
 * the chosen ItemNatives method just after the natives instance. The byte kind picks one of ten
 * static methods: 0 through 8 map to their own cases and every other value goes to the final
 * return. Arguments and scopes pass through untouched and the method's JassValue is returned as
 * is, so one instance represents one native bound to one handle type.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesTypedFunction implements JassFunction {
    // selects which ItemNatives native this instance dispatches to
    public final byte kind;
    public final ItemNatives natives;
    public final HandleJassType type;

    /**
     * Neither kind nor handleJassType is validated; the type is stored as given and only used when
     * call forwards it.
     */
    public ItemNativesTypedFunction(ItemNatives natives, HandleJassType handleJassType, byte kind) {
        this.kind = kind;
        this.natives = natives;
        this.type = handleJassType;
    }

    @Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
        byte kind = this.kind;
        HandleJassType type = this.type;
        ItemNatives natives = this.natives;
        // For example kind 8 reaches $r8$lambda$FT_5hG3yXs1E3SzF5lVZQyDtAKk, while kind 9 has no
        // case and takes the fallback below.
        switch (kind) {
            case 0: {
                return ItemNatives.$r8$lambda$q2zg_ncQ4_6pfnfijFzVqq4smxE(natives, type, arguments, globalScope, triggerScope);
            }
            case 1: {
                return ItemNatives.$r8$lambda$8DDY560vxSPBlTt23Godku3_J3U(natives, type, arguments, globalScope, triggerScope);
            }
            case 2: {
                return ItemNatives.$r8$lambda$nmOh_WcgID2_CzyYqf6NSr44rkc(natives, type, arguments, globalScope, triggerScope);
            }
            case 3: {
                return ItemNatives.$r8$lambda$DGj06HNc0hdODKAX7UxW5pm0ugs(natives, type, arguments, globalScope, triggerScope);
            }
            case 4: {
                return ItemNatives.$r8$lambda$zJZrQKZ4hVBc1wRz6ozLzXKHtCk(natives, type, arguments, globalScope, triggerScope);
            }
            case 5: {
                return ItemNatives.$r8$lambda$Z8tQHGtikpOHYYN7DARYXvOkSB0(natives, type, arguments, globalScope, triggerScope);
            }
            case 6: {
                return ItemNatives.$r8$lambda$aTmQ5ETZ77RldDbn_Wg8la0h_xk(natives, type, arguments, globalScope, triggerScope);
            }
            case 7: {
                return ItemNatives.$r8$lambda$36X4r3nney2rNIdicp_ZL2pFVGI(natives, type, arguments, globalScope, triggerScope);
            }
            case 8: {
                return ItemNatives.$r8$lambda$FT_5hG3yXs1E3SzF5lVZQyDtAKk(natives, type, arguments, globalScope, triggerScope);
            }
        }
        // Fallback for kinds outside 0 to 8, including negative bytes.
        return ItemNatives.$r8$lambda$0d30kqM_6OlhfGPCfHZWG8R4DCE(natives, type, arguments, globalScope, triggerScope);
    }
}
