package com.normerel.interpreter.ast.definition;

/**
 * A top-level part of a script: a type, globals block, native or function.
 */
public interface JassDefinitionBlock {
}
