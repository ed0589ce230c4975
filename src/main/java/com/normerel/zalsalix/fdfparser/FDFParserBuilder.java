/*
 * Turns source text into an FDFParser and its program parse tree.
 */
package com.normerel.zalsalix.fdfparser;

public interface FDFParserBuilder {
	default FDFParser.ProgramContext buildProgram(final String source) {
		return this.build(source).program();
	}

	FDFParser build(String source);
}
