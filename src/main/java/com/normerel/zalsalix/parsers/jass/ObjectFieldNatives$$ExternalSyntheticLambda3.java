/*
 * Serves as a JassFunction, so it can be used wherever that interface is expected. Its call hands
 * the argument list, the GlobalScope and the TriggerExecutionScope, together with a captured
 * ObjectFieldNatives instance, to one of sixteen static methods of ObjectFieldNatives, and returns
 * their JassValue. The instance and the byte $r8$classId are fixed in the constructor, so each
 * object stays bound to one target and one ObjectFieldNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda3 implements JassFunction {
        /**
         * Passed as the first argument to every target, ahead of the call's own arguments.
         */
        public final /* synthetic */ ObjectFieldNatives f$0;
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda3(ObjectFieldNatives objectFieldNatives, byte b) {
            this.$r8$classId = b;
            this.f$0 = objectFieldNatives;
        }

        /**
         * The raw List and both scopes are passed through untouched: this method reads none of
         * them and checks neither argument count nor element types.
         */
        @Override
        public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
            byte b = this.$r8$classId;
            ObjectFieldNatives objectFieldNatives = this.f$0;
            // Tags 0 through 14 each have a case; tag 15 and any other value, such as 40, go to
            // the default. Unlike the field getters and setters there is no cast here, since every
            // target takes the same parameters.
            switch (b) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$4uoaSTVR_bOU3s0XzKvh9PYI2hY(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$eYXobVRvw4Al70LS_G4lSOI_yz8(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$__VKs4W6rBe5S8N6AMUucgjgstQ(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 3:
                    return ObjectFieldNatives.$r8$lambda$TR1MH19OzyJGMizQu44eUPE662U(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 4:
                    return ObjectFieldNatives.$r8$lambda$LNwaev8EVEdd2Qwgx7PUqpwWSqc(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 5:
                    return ObjectFieldNatives.$r8$lambda$1RJBQtgSP2jwIJEP03DP1ciavo0(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 6:
                    return ObjectFieldNatives.$r8$lambda$uoAJlPtuNGh_0XXy0Ufd9ddv6UM(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 7:
                    return ObjectFieldNatives.$r8$lambda$khCFcZPC0FgmuH3ImMwEIM9pgBM(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 8:
                    return ObjectFieldNatives.$r8$lambda$XXLue5CFBqnBoS1ycGLq5lXDMTo(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 9:
                    return ObjectFieldNatives.$r8$lambda$rFG0vt2oPipLahdo4f7BgLyxeoA(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 10:
                    return ObjectFieldNatives.$r8$lambda$_lgu32ssA5pMT98tcwgOy5jscLw(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 11:
                    return ObjectFieldNatives.$r8$lambda$CAu1QEqfVZIzadmvyb5NwN82FwQ(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 12:
                    return ObjectFieldNatives.$r8$lambda$FxlYiQmIWrSh_07Duw3yYnddaHs(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 13:
                    return ObjectFieldNatives.$r8$lambda$74Q9Sy2zHxVRbAPLtMxndmPhd1Y(objectFieldNatives, list, globalScope, triggerExecutionScope);
                case 14:
                    return ObjectFieldNatives.$r8$lambda$wu9H50D0ny89OISxO0VyhGI_URM(objectFieldNatives, list, globalScope, triggerExecutionScope);
                // Also taken for any tag outside 0 to 14, so an out-of-range tag runs this method
                // rather than failing.
                default:
                    return ObjectFieldNatives.$r8$lambda$ksFbAr14AaYe1mUOcSuom2I_afs(objectFieldNatives, list, globalScope, triggerExecutionScope);
            }
        }
    }
