/*
 * Walks FDFParser parse trees with a default visitor in which every visit method just visits its
 * node's children. Under the ANTLR AbstractParseTreeVisitor defaults, a node's result is the
 * result of its last child, or null when it has no children. Subclasses override only the node
 * types they handle, and any override that does not call visitChildren stops the walk below that
 * node.
 */
package com.normerel.zalsalix.fdfparser;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type of every visit method; visit(tree) dispatches to the method that matches
 * each context class.
 */
public class FDFBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements FDFVisitor<T> {
	@Override
	public T visitProgram(final FDFParser.ProgramContext ctx) {
		// Root node returned by FDFParser.program(), as produced by FDFParserBuilder.buildProgram.
		return visitChildren(ctx);
	}

	@Override
	public T visitStringListStatement(final FDFParser.StringListStatementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitIncludeStatement(final FDFParser.IncludeStatementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrameStatement(final FDFParser.FrameStatementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAnonymousCompDefinition(final FDFParser.AnonymousCompDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAnonymousCompSubTypeDefinition(final FDFParser.AnonymousCompSubTypeDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * The WithChildren variants still return only the last child's result, so a subclass that
	 * needs every nested definition must override this and collect them itself.
	 */
	@Override
	public T visitAnonymousCompSubTypeDefinitionWithChildren(
			final FDFParser.AnonymousCompSubTypeDefinitionWithChildrenContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCompDefinition(final FDFParser.CompDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCompSubTypeDefinition(final FDFParser.CompSubTypeDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCompSubTypeDefinitionWithChildren(final FDFParser.CompSubTypeDefinitionWithChildrenContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrameDefinition(final FDFParser.FrameDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrameSubTypeDefinition(final FDFParser.FrameSubTypeDefinitionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrameSubTypeDefinitionWithChildren(final FDFParser.FrameSubTypeDefinitionWithChildrenContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrameFrameElement(final FDFParser.FrameFrameElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFloatElement(final FDFParser.FloatElementContext ctx) {
		// Element visits also descend to terminal tokens, for which visitTerminal returns the
		// default null.
		return visitChildren(ctx);
	}

	@Override
	public T visitStringElement(final FDFParser.StringElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitStringPairElement(final FDFParser.StringPairElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitVector2Element(final FDFParser.Vector2ElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFlagElement(final FDFParser.FlagElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitVector4Element(final FDFParser.Vector4ElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitVector4CommaElement(final FDFParser.Vector4CommaElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSetPointElement(final FDFParser.SetPointElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAnchorElement(final FDFParser.AnchorElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFontElement(final FDFParser.FontElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitVector3Element(final FDFParser.Vector3ElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitTextJustifyElement(final FDFParser.TextJustifyElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSimpleFontElement(final FDFParser.SimpleFontElementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMenuItemElement(final FDFParser.MenuItemElementContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Reached from the enclosing element's visitChildren, unless that element's visit is
	 * overridden to skip its children.
	 */
	@Override
	public T visitText_justify(final FDFParser.Text_justifyContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrame_point(final FDFParser.Frame_pointContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitColor(final FDFParser.ColorContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFrame_type_qualifier(final FDFParser.Frame_type_qualifierContext ctx) {
		return visitChildren(ctx);
	}
}
