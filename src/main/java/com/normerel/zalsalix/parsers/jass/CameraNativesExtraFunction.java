/*
 * Exposes CameraNatives operations as a JassFunction, choosing one of eight methods,
 * cameraFunction31 through cameraFunction38, by a byte tag fixed at construction. Each call passes
 * the argument list and both scopes through unchanged and returns whatever the chosen method
 * returns.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CameraNativesExtraFunction implements JassFunction {
  /**
   * Tags 0 through 6 map to cameraFunction31 through cameraFunction37; every other byte value,
   * including negatives, reaches cameraFunction38.
   */
  public final byte classId;

  public final CameraNatives instance;

  public CameraNativesExtraFunction(final CameraNatives instance, final byte classId) {
    this.classId = classId;
    this.instance = instance;

  }

  @Override
  public final JassValue call(final List<JassValue> arguments, final GlobalScope globalScope,
      final TriggerExecutionScope triggerScope) {
    // Example: classId 3 matches case 3 and calls cameraFunction34; classId 9 matches no case and
    // falls to the default.
    switch (this.classId) {
    case 0:
      return this.instance.cameraFunction31(arguments, globalScope, triggerScope);
    case 1:
      return this.instance.cameraFunction32(arguments, globalScope, triggerScope);
    case 2:
      return this.instance.cameraFunction33(arguments, globalScope, triggerScope);
    case 3:
      return this.instance.cameraFunction34(arguments, globalScope, triggerScope);
    case 4:
      return this.instance.cameraFunction35(arguments, globalScope, triggerScope);
    case 5:
      return this.instance.cameraFunction36(arguments, globalScope, triggerScope);
    case 6:
      return this.instance.cameraFunction37(arguments, globalScope, triggerScope);
    default:
      return this.instance.cameraFunction38(arguments, globalScope, triggerScope);
    }
  }
}
