/*
 * Statement hook taking a tab depth and returning nothing; its default throws RuntimeException
 * unless overridden.
 */
package com.normerel.zalsalix.parsers.jass;

public interface JassTextGeneratorStmt {
	default void generateJassEquivalent(final int tabDepth, JassTextGenerator jassTextGenerator) {
		throw new RuntimeException();
	}
}
