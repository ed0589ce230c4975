package com.normerel.interpreter.ast.statement;

/**
 * A statement of a function body or of a globals block.
 */
public interface JassStatement {
}
