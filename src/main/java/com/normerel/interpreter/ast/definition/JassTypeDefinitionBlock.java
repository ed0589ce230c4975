/*
 * Records a type declaration as two names, the new type and its supertype, which the compiler
 * passes to the scope unchanged.
 */
package com.normerel.interpreter.ast.definition;

/**
 * type id extends supertype
 */
public final class JassTypeDefinitionBlock implements JassDefinitionBlock {
	private final String id;
	private final String supertype;

	public JassTypeDefinitionBlock(final String id, final String supertype) {
		this.id = id;
		this.supertype = supertype;
	}

	public String getId() {
		return this.id;
	}

	public String getSupertype() {
		return this.supertype;
	}
}
