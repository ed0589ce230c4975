/*
 * Adapts CameraNatives to the JassFunction interface, so each camera native can be handed out as
 * its own function object while the logic stays in one class. The byte tag chosen at construction
 * picks one of thirty methods, cameraFunction1 through cameraFunction30, and call() forwards the
 * arguments and both scopes unchanged, returning that method's result. Each tag is one below the
 * number of the method it selects.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CameraNativesFunction implements JassFunction {
  /**
   * Tags 0 through 28 select cameraFunction(tag + 1). Every other value a byte can hold, from 29
   * up to 127 and all negatives down to -128, ends in cameraFunction30, so an out-of-range tag
   * does not throw.
   */
  public final byte classId;

  /**
   * Holds all the state the called methods work on; the wrapper itself keeps nothing but the tag.
   */
  public final CameraNatives instance;

  public CameraNativesFunction(final CameraNatives instance, final byte classId) {
    this.classId = classId;
    this.instance = instance;
  }

  @Override
  public final JassValue call(final List<JassValue> arguments, final GlobalScope globalScope,
      final TriggerExecutionScope triggerScope) {
    // Example: classId 12 matches case 12 and calls cameraFunction13; classId 29 or 100 matches no
    // case and reaches the default.
    switch (this.classId) {
    case 0:
      return this.instance.cameraFunction1(arguments, globalScope, triggerScope);
    case 1:
      return this.instance.cameraFunction2(arguments, globalScope, triggerScope);
    case 2:
      return this.instance.cameraFunction3(arguments, globalScope, triggerScope);
    case 3:
      return this.instance.cameraFunction4(arguments, globalScope, triggerScope);
    case 4:
      return this.instance.cameraFunction5(arguments, globalScope, triggerScope);
    case 5:
      return this.instance.cameraFunction6(arguments, globalScope, triggerScope);
    case 6:
      return this.instance.cameraFunction7(arguments, globalScope, triggerScope);
    case 7:
      return this.instance.cameraFunction8(arguments, globalScope, triggerScope);
    case 8:
      return this.instance.cameraFunction9(arguments, globalScope, triggerScope);
    case 9:
      return this.instance.cameraFunction10(arguments, globalScope, triggerScope);
    case 10:
      return this.instance.cameraFunction11(arguments, globalScope, triggerScope);
    case 11:
      return this.instance.cameraFunction12(arguments, globalScope, triggerScope);
    case 12:
      return this.instance.cameraFunction13(arguments, globalScope, triggerScope);
    case 13:
      return this.instance.cameraFunction14(arguments, globalScope, triggerScope);
    case 14:
      return this.instance.cameraFunction15(arguments, globalScope, triggerScope);
    case 15:
      return this.instance.cameraFunction16(arguments, globalScope, triggerScope);
    case 16:
      return this.instance.cameraFunction17(arguments, globalScope, triggerScope);
    case 17:
      return this.instance.cameraFunction18(arguments, globalScope, triggerScope);
    case 18:
      return this.instance.cameraFunction19(arguments, globalScope, triggerScope);
    case 19:
      return this.instance.cameraFunction20(arguments, globalScope, triggerScope);
    case 20:
      return this.instance.cameraFunction21(arguments, globalScope, triggerScope);
    case 21:
      return this.instance.cameraFunction22(arguments, globalScope, triggerScope);
    case 22:
      return this.instance.cameraFunction23(arguments, globalScope, triggerScope);
    case 23:
      return this.instance.cameraFunction24(arguments, globalScope, triggerScope);
    case 24:
      return this.instance.cameraFunction25(arguments, globalScope, triggerScope);
    case 25:
      return this.instance.cameraFunction26(arguments, globalScope, triggerScope);
    case 26:
      return this.instance.cameraFunction27(arguments, globalScope, triggerScope);
    case 27:
      return this.instance.cameraFunction28(arguments, globalScope, triggerScope);
    case 28:
      return this.instance.cameraFunction29(arguments, globalScope, triggerScope);
    default:
      // Reached by tag 29 and by any tag without a case above.
      return this.instance.cameraFunction30(arguments, globalScope, triggerScope);
    }
  }
}
