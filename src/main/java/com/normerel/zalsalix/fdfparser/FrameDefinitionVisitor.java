package com.normerel.zalsalix.fdfparser;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FontDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameClass;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.datamodel.SetPointDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FloatFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FontFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringPairFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.TextJustifyFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.Vector2FrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.Vector3FrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.Vector4FrameDefinitionField;
import com.normerel.zalsalix.util.Log;

/**
 * Reads parsed FDF files into a template environment. An included file is
 * parsed with the builder and read in place; StringList entries become
 * decorated strings; each named top-level frame becomes a template under its
 * name. A frame that inherits first takes its template's definition (with the
 * template's nested frames under WITHCHILDREN), then its own elements. Visiting
 * a frame returns its definition; everything else returns null. A statement,
 * frame or element that did not parse (the parser builder has reported the
 * syntax error) is left out.
 */
public class FrameDefinitionVisitor extends FDFBaseVisitor<FrameDefinition> {
	private final FrameTemplateEnvironment templates;
	private final FDFParserBuilder parserBuilder;
	/** The frame whose elements are being read */
	private FrameDefinition current;

	public FrameDefinitionVisitor(final FrameTemplateEnvironment templates, final FDFParserBuilder parserBuilder) {
		this.templates = templates;
		this.parserBuilder = parserBuilder;
	}

	@Override
	public FrameDefinition visit(final ParseTree tree) {
		// A program whose end did not parse is still read: each of its statements is checked.
		if (!(tree instanceof FDFParser.ProgramContext) && (tree instanceof ParserRuleContext)
				&& (((ParserRuleContext) tree).exception != null)) {
			return null;
		}
		return super.visit(tree);
	}

	@Override
	public FrameDefinition visitProgram(final FDFParser.ProgramContext ctx) {
		for (final FDFParser.StatementContext statement : ctx.statement()) {
			visit(statement);
		}
		return null;
	}

	@Override
	public FrameDefinition visitIncludeStatement(final FDFParser.IncludeStatementContext ctx) {
		final FDFParser.ProgramContext program = this.parserBuilder
				.buildProgram(text(ctx.STRING_LITERAL().getSymbol()));
		// The builder gives null when the file cannot be read; it has reported that already.
		if (program != null) {
			visit(program);
		}
		return null;
	}

	@Override
	public FrameDefinition visitStringListStatement(final FDFParser.StringListStatementContext ctx) {
		final List<TerminalNode> keys = ctx.ID();
		final List<TerminalNode> values = ctx.STRING_LITERAL();
		for (int i = 0; i < keys.size(); i++) {
			this.templates.setDecoratedString(keys.get(i).getText(), text(values.get(i).getSymbol()));
		}
		return null;
	}

	@Override
	public FrameDefinition visitFrameStatement(final FDFParser.FrameStatementContext ctx) {
		final FrameDefinition definition = visit(ctx.frame());
		if ((definition != null) && (definition.getName() != null)) {
			this.templates.setFrame(definition.getName(), definition);
		}
		return definition;
	}

	@Override
	public FrameDefinition visitFrameDefinition(final FDFParser.FrameDefinitionContext ctx) {
		return define(FrameClass.Frame, text(ctx.frameType), text(ctx.name), null, false, ctx.frameElement());
	}

	@Override
	public FrameDefinition visitFrameSubTypeDefinition(final FDFParser.FrameSubTypeDefinitionContext ctx) {
		return define(FrameClass.Frame, text(ctx.frameType), text(ctx.name), text(ctx.templateName), false,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitFrameSubTypeDefinitionWithChildren(
			final FDFParser.FrameSubTypeDefinitionWithChildrenContext ctx) {
		return define(FrameClass.Frame, text(ctx.frameType), text(ctx.name), text(ctx.templateName), true,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitCompDefinition(final FDFParser.CompDefinitionContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, text(ctx.name), null, false, ctx.frameElement());
	}

	@Override
	public FrameDefinition visitCompSubTypeDefinition(final FDFParser.CompSubTypeDefinitionContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, text(ctx.name), text(ctx.templateName), false,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitCompSubTypeDefinitionWithChildren(
			final FDFParser.CompSubTypeDefinitionWithChildrenContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, text(ctx.name), text(ctx.templateName), true,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitAnonymousCompDefinition(final FDFParser.AnonymousCompDefinitionContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, null, null, false, ctx.frameElement());
	}

	@Override
	public FrameDefinition visitAnonymousCompSubTypeDefinition(
			final FDFParser.AnonymousCompSubTypeDefinitionContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, null, text(ctx.templateName), false,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitAnonymousCompSubTypeDefinitionWithChildren(
			final FDFParser.AnonymousCompSubTypeDefinitionWithChildrenContext ctx) {
		return define(frameClass(ctx.frame_type_qualifier()), null, null, text(ctx.templateName), true,
				ctx.frameElement());
	}

	@Override
	public FrameDefinition visitFrameFrameElement(final FDFParser.FrameFrameElementContext ctx) {
		final FrameDefinition innerFrame = visit(ctx.frame());
		if (innerFrame != null) {
			this.current.add(innerFrame);
		}
		return null;
	}

	@Override
	public FrameDefinition visitFloatElement(final FDFParser.FloatElementContext ctx) {
		this.current.set(ctx.ID().getText(), new FloatFrameDefinitionField(number(ctx.FLOAT())));
		return null;
	}

	@Override
	public FrameDefinition visitStringElement(final FDFParser.StringElementContext ctx) {
		this.current.set(ctx.ID().getText(), new StringFrameDefinitionField(text(ctx.STRING_LITERAL().getSymbol())));
		return null;
	}

	@Override
	public FrameDefinition visitStringPairElement(final FDFParser.StringPairElementContext ctx) {
		this.current.set(ctx.ID().getText(),
				new StringPairFrameDefinitionField(text(ctx.first), text(ctx.second)));
		return null;
	}

	@Override
	public FrameDefinition visitVector2Element(final FDFParser.Vector2ElementContext ctx) {
		this.current.set(ctx.ID().getText(),
				new Vector2FrameDefinitionField(new Vector2(number(ctx.FLOAT(0)), number(ctx.FLOAT(1)))));
		return null;
	}

	@Override
	public FrameDefinition visitFlagElement(final FDFParser.FlagElementContext ctx) {
		this.current.addFlag(ctx.ID().getText());
		return null;
	}

	@Override
	public FrameDefinition visitVector4Element(final FDFParser.Vector4ElementContext ctx) {
		this.current.set(ctx.ID().getText(), new Vector4FrameDefinitionField(vector4(ctx.color().FLOAT())));
		return null;
	}

	@Override
	public FrameDefinition visitVector4CommaElement(final FDFParser.Vector4CommaElementContext ctx) {
		this.current.set(ctx.ID().getText(), new Vector4FrameDefinitionField(vector4(ctx.FLOAT())));
		return null;
	}

	@Override
	public FrameDefinition visitSetPointElement(final FDFParser.SetPointElementContext ctx) {
		this.current.add(new SetPointDefinition(FramePoint.valueOf(ctx.myPoint.getText()), text(ctx.other),
				FramePoint.valueOf(ctx.otherPoint.getText()), number(ctx.x), number(ctx.y)));
		return null;
	}

	@Override
	public FrameDefinition visitAnchorElement(final FDFParser.AnchorElementContext ctx) {
		this.current.add(
				new AnchorDefinition(FramePoint.valueOf(ctx.frame_point().getText()), number(ctx.x), number(ctx.y)));
		return null;
	}

	@Override
	public FrameDefinition visitFontElement(final FDFParser.FontElementContext ctx) {
		this.current.set(ctx.ID().getText(), new FontFrameDefinitionField(
				new FontDefinition(text(ctx.font), number(ctx.FLOAT()), text(ctx.extra))));
		return null;
	}

	@Override
	public FrameDefinition visitVector3Element(final FDFParser.Vector3ElementContext ctx) {
		this.current.set(ctx.ID().getText(), new Vector3FrameDefinitionField(
				new Vector3(number(ctx.FLOAT(0)), number(ctx.FLOAT(1)), number(ctx.FLOAT(2)))));
		return null;
	}

	@Override
	public FrameDefinition visitTextJustifyElement(final FDFParser.TextJustifyElementContext ctx) {
		// JUSTIFYLEFT names TextJustify.LEFT.
		this.current.set(ctx.ID().getText(), new TextJustifyFrameDefinitionField(
				TextJustify.valueOf(ctx.text_justify().getText().substring("JUSTIFY".length()))));
		return null;
	}

	@Override
	public FrameDefinition visitSimpleFontElement(final FDFParser.SimpleFontElementContext ctx) {
		// A simple font has no flags.
		this.current.set(ctx.ID().getText(),
				new FontFrameDefinitionField(new FontDefinition(text(ctx.font), number(ctx.FLOAT()), null)));
		return null;
	}

	@Override
	public FrameDefinition visitMenuItemElement(final FDFParser.MenuItemElementContext ctx) {
		this.current.add(new MenuItem(text(ctx.text), (int) number(ctx.FLOAT())));
		return null;
	}

	/**
	 * Makes the definition, takes what it inherits and reads its elements into
	 * it. An unknown template is reported and the frame gets only its own
	 * elements.
	 */
	private FrameDefinition define(final FrameClass frameClass, final String frameType, final String name,
			final String templateName, final boolean withChildren,
			final List<FDFParser.FrameElementContext> elements) {
		final FrameDefinition definition = new FrameDefinition(frameClass, frameType, name);
		if (templateName != null) {
			final FrameDefinition template = this.templates.getFrame(templateName);
			if (template == null) {
				Log.warn("FDF frame " + name + " inherits unknown template " + templateName);
			}
			else {
				definition.inheritFrom(template, withChildren);
			}
		}
		// Nested frames are read inside this one, so the outer frame is taken up again after.
		final FrameDefinition outer = this.current;
		this.current = definition;
		for (final FDFParser.FrameElementContext element : elements) {
			visit(element);
		}
		this.current = outer;
		return definition;
	}

	private static FrameClass frameClass(final FDFParser.Frame_type_qualifierContext qualifier) {
		return FrameClass.valueOf(qualifier.getText());
	}

	private static Vector4Definition vector4(final List<TerminalNode> numbers) {
		return new Vector4Definition(number(numbers.get(0)), number(numbers.get(1)), number(numbers.get(2)),
				number(numbers.get(3)));
	}

	private static float number(final TerminalNode node) {
		return number(node.getSymbol());
	}

	private static float number(final Token token) {
		return Float.parseFloat(token.getText());
	}

	/** The text of a string token, without its quotes */
	private static String text(final Token token) {
		final String quoted = token.getText();
		return quoted.substring(1, quoted.length() - 1);
	}
}
