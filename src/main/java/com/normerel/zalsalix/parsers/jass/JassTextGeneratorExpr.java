/*
 * Expression hook returning JASS text; its default throws RuntimeException, so implementers must
 * override it.
 */
package com.normerel.zalsalix.parsers.jass;

public interface JassTextGeneratorExpr {
	default String generateJassEquivalent(JassTextGenerator jassTextGenerator) {
		throw new RuntimeException();
	}
}
