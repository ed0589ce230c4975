/*
 * Parses one script from a Reader. scanAndParse reads it whole, and scan turns it into tokens that
 * end with a NEWLINE and an EOF. block, statements, statement and the expression methods then
 * consume those tokens through position, each leaving it on the first token it did not use.
 * Keywords are plain IDENT tokens matched by text, so any method can test for one with is or
 * accept and consume nothing on a miss. Errors are unchecked JassExceptions carrying file and
 * line, and each scanAndParse resets file, tokens and position.
 */
package net.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.debug.DebuggingJassStatement;
import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.definition.JassDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassFunctionDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassGlobalsDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassNativeDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassParameterDefinition;
import com.normerel.interpreter.ast.definition.JassTypeDefinitionBlock;
import com.normerel.interpreter.ast.expression.ArithmeticJassExpression;
import com.normerel.interpreter.ast.expression.ArithmeticSign;
import com.normerel.interpreter.ast.expression.ArrayRefJassExpression;
import com.normerel.interpreter.ast.expression.FunctionCallJassExpression;
import com.normerel.interpreter.ast.expression.FunctionReferenceJassExpression;
import com.normerel.interpreter.ast.expression.JassExpression;
import com.normerel.interpreter.ast.expression.LiteralJassExpression;
import com.normerel.interpreter.ast.expression.NegateJassExpression;
import com.normerel.interpreter.ast.expression.NotJassExpression;
import com.normerel.interpreter.ast.expression.ReferenceJassExpression;
import com.normerel.interpreter.ast.statement.JassArrayedAssignmentStatement;
import com.normerel.interpreter.ast.statement.JassCallStatement;
import com.normerel.interpreter.ast.statement.JassExitWhenStatement;
import com.normerel.interpreter.ast.statement.JassGlobalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassGlobalStatement;
import com.normerel.interpreter.ast.statement.JassIfElseIfStatement;
import com.normerel.interpreter.ast.statement.JassIfElseStatement;
import com.normerel.interpreter.ast.statement.JassIfStatement;
import com.normerel.interpreter.ast.statement.JassLocalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassLoopStatement;
import com.normerel.interpreter.ast.statement.JassReturnStatement;
import com.normerel.interpreter.ast.statement.JassSetStatement;
import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.type.ArrayJassTypeToken;
import com.normerel.interpreter.ast.type.JassTypeToken;
import com.normerel.interpreter.ast.type.NothingJassTypeToken;
import com.normerel.interpreter.ast.type.PrimitiveJassTypeToken;
import com.normerel.interpreter.ast.util.JassNumbers;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JASS script into definition blocks: a hand-written scanner and recursive-descent
 * parser. The blocks reach the program only when the whole script parsed, so a script with a
 * syntax error adds nothing; the error names the file and line.
 */
public final class SmashJassParser {
	/**
	 * OP covers operators, brackets and the comma; words such as if or endif are IDENT.
	 */
	private enum Kind {
		IDENT, INT, REAL, STRING, RAWCODE, OP, NEWLINE, EOF
	}

	private static final class Token {
		private final Kind kind;
		private final String text;
		/**
		 * The line the token starts on; a string spanning lines keeps its first line.
		 */
		private final int line;

		private Token(final Kind kind, final String text, final int line) {
			this.kind = kind;
			this.text = text;
			this.line = line;
		}
	}

	private final Reader reader;
	private String file;
	private List<Token> tokens;
	private int position;

	public SmashJassParser(final Reader reader) {
		this.reader = reader;
	}

	public void scanAndParse(final String file, final JassProgram program) throws IOException {
		this.file = file;
		final StringBuilder source = new StringBuilder();
		final char[] buffer = new char[8192];
		int read;
		// Reads everything before scanning, so line numbers count through the whole text.
		while ((read = this.reader.read(buffer)) != -1) {
			source.append(buffer, 0, read);
		}
		this.tokens = scan(source.toString());
		this.position = 0;
		final List<JassDefinitionBlock> blocks = new ArrayList<>();
		while (true) {
			skipNewlines();
			if (peek().kind == Kind.EOF) {
				break;
			}
			blocks.add(block());
		}
		// Reached only when every block parsed, so an exception leaves program unchanged.
		program.addAll(blocks);
	}

	// ---- scanner -----------------------------------------------------------

	private List<Token> scan(final String source) {
		final List<Token> list = new ArrayList<>();
		final int length = source.length();
		int line = 1;
		int i = 0;
		while (i < length) {
			final char c = source.charAt(i);
			if (c == '\n') {
				// Line ends are tokens because statements end at them.
				list.add(new Token(Kind.NEWLINE, "\n", line++));
				i++;
			}
			else if ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\ufeff')) {
				// Carriage returns are skipped, so CRLF text gives the same tokens; a byte-order
				// mark is skipped too.
				i++;
			}
			else if ((c == '/') && (i + 1 < length) && (source.charAt(i + 1) == '/')) {
				// The comment runs to the line end, and the newline is left for the next pass, so
				// it still becomes a token.
				while ((i < length) && (source.charAt(i) != '\n')) {
					i++;
				}
			}
			else if (Character.isLetter(c) || (c == '_')) {
				int end = i;
				// After a first letter or underscore, names take letters, digits and underscores.
				while ((end < length) && (Character.isLetterOrDigit(source.charAt(end)) || (source.charAt(end) == '_'))) {
					end++;
				}
				list.add(new Token(Kind.IDENT, source.substring(i, end), line));
				i = end;
			}
			else if (Character.isDigit(c) || ((c == '.') && (i + 1 < length) && Character.isDigit(source.charAt(i + 1)))
					|| (c == '$')) {
				int end = i + 1;
				boolean real = c == '.';
				// $ or 0x starts a hex run. 0x with no digits still gives the INT token 0x, which
				// integer rejects as a bad number.
				if ((c == '$') || ((c == '0') && (end < length) && ((source.charAt(end) | 0x20) == 'x'))) {
					end = c == '$' ? end : end + 1;
					while ((end < length) && (Character.digit(source.charAt(end), 16) >= 0)) {
						end++;
					}
				}
				else {
					// Any dot makes the token REAL, so 3.5 and .5 are REAL and 7 is INT; several
					// dots stay in one token.
					while ((end < length) && (Character.isDigit(source.charAt(end)) || (source.charAt(end) == '.'))) {
						real |= source.charAt(end) == '.';
						end++;
					}
				}
				list.add(new Token(real ? Kind.REAL : Kind.INT, source.substring(i, end), line));
				i = end;
			}
			else if ((c == '"') || (c == '\'')) {
				final StringBuilder text = new StringBuilder();
				final int startLine = line;
				i++;
				while ((i < length) && (source.charAt(i) != c)) {
					char d = source.charAt(i);
					// Escapes work only inside double quotes. \n, \r and \t become their
					// characters, and any other escaped character stands for itself, so \" puts a
					// quote in the string.
					if ((d == '\\') && (c == '"') && (i + 1 < length)) {
						d = source.charAt(++i);
						d = d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d;
					}
					else if (d == '\n') {
						// A raw line break inside quotes is kept and counted, so later tokens keep
						// their true line.
						line++;
					}
					text.append(d);
					i++;
				}
				if (i >= length) {
					throw new JassException(null, this.file + ":" + startLine + ": unterminated "
							+ (c == '"' ? "string" : "rawcode"), null);
				}
				// Steps past the closing quote.
				i++;
				list.add(new Token(c == '"' ? Kind.STRING : Kind.RAWCODE, text.toString(), startLine));
			}
			else {
				final String pair = i + 1 < length ? source.substring(i, i + 2) : "";
				// Two-character operators are tried first, so <= is one token, while <> becomes
				// two tokens, < and >.
				final boolean two = pair.equals("==") || pair.equals("!=") || pair.equals("<=") || pair.equals(">=");
				final String op = two ? pair : String.valueOf(c);
				// Any other character, such as a lone !, is an error.
				if (!two && ("+-*/=<>()[],".indexOf(c) < 0)) {
					throw new JassException(null, this.file + ":" + line + ": unexpected character '" + c + "'", null);
				}
				list.add(new Token(Kind.OP, op, line));
				i += op.length();
			}
		}
		// The final NEWLINE lets the last line end without a line break, and EOF stops every loop.
		list.add(new Token(Kind.NEWLINE, "\n", line));
		list.add(new Token(Kind.EOF, "", line));
		return list;
	}

	// ---- parser ------------------------------------------------------------

	private Token peek() {
		return this.tokens.get(this.position);
	}

	private Token next() {
		final Token token = this.tokens.get(this.position);
		// Never moves past EOF, so peek always has a token to return.
		if (token.kind != Kind.EOF) {
			this.position++;
		}
		return token;
	}

	private boolean is(final String text) {
		final Token token = peek();
		// Only words and operators match, so a string literal "endif" is never taken as a keyword.
		return ((token.kind == Kind.IDENT) || (token.kind == Kind.OP)) && token.text.equals(text);
	}

	private boolean accept(final String text) {
		if (is(text)) {
			// A matched token is never EOF, so this step stays in range.
			this.position++;
			return true;
		}
		return false;
	}

	private JassException error(final String message) {
		final Token token = peek();
		// The message names what sits at the current token, giving for example "expected 'then',
		// found end of line".
		final String found = token.kind == Kind.NEWLINE ? "end of line" : token.kind == Kind.EOF ? "end of file"
				: "'" + token.text + "'";
		return new JassException(null, this.file + ":" + token.line + ": " + message + ", found " + found, null);
	}

	private void expect(final String text) {
		if (!accept(text)) {
			throw error("expected '" + text + "'");
		}
	}

	private String identifier() {
		if (peek().kind != Kind.IDENT) {
			throw error("expected a name");
		}
		return next().text;
	}

	private void endOfLine() {
		if (peek().kind != Kind.NEWLINE) {
			throw error("expected end of line");
		}
		// At least one line end is required, and blank lines after it are skipped as well.
		skipNewlines();
	}

	private void skipNewlines() {
		while (peek().kind == Kind.NEWLINE) {
			this.position++;
		}
	}

	private JassDefinitionBlock block() {
		if (accept("type")) {
			final String id = identifier();
			expect("extends");
			final String supertype = identifier();
			endOfLine();
			return new JassTypeDefinitionBlock(id, supertype);
		}
		if (accept("globals")) {
			endOfLine();
			final List<JassStatement> globals = new ArrayList<>();
			while (!accept("endglobals")) {
				final int line = peek().line;
				final boolean constant = accept("constant");
				final String type = identifier();
				// An array global cannot take =, which then fails as an unexpected token at the
				// line end; a constant must take one.
				final boolean array = accept("array");
				final String name = identifier();
				final JassStatement global;
				if (!array && accept("=")) {
					// Initialized globals always get a primitive type token.
					global = new JassGlobalDefinitionStatement(new PrimitiveJassTypeToken(type), name, expression(), constant);
				}
				else if (constant) {
					throw error("expected '='");
				}
				else {
					global = new JassGlobalStatement(array ? new ArrayJassTypeToken(type) : new PrimitiveJassTypeToken(type),
							name);
				}
				// Each global is wrapped with the line it started on.
				globals.add(new DebuggingJassStatement(this.file, line, global));
				endOfLine();
			}
			endOfLine();
			return new JassGlobalsDefinitionBlock(globals);
		}
		// A constant before native or function is accepted and dropped.
		accept("constant");
		if (accept("native")) {
			final String name = identifier();
			final List<JassParameterDefinition> parameters = parameters();
			final JassTypeToken returnType = returnType();
			endOfLine();
			return new JassNativeDefinitionBlock(name, parameters, returnType);
		}
		if (accept("function")) {
			final String name = identifier();
			final List<JassParameterDefinition> parameters = parameters();
			final JassTypeToken returnType = returnType();
			endOfLine();
			final List<JassStatement> statements = statements();
			expect("endfunction");
			endOfLine();
			return new JassFunctionDefinitionBlock(name, parameters, returnType, statements, this.file);
		}
		throw error("expected type, globals, native or function");
	}

	private List<JassParameterDefinition> parameters() {
		expect("takes");
		final List<JassParameterDefinition> parameters = new ArrayList<>();
		// nothing means no parameters; otherwise comes a comma-separated list of type and name
		// pairs, all typed as primitives.
		if (accept("nothing")) {
			return parameters;
		}
		do {
			final String type = identifier();
			parameters.add(new JassParameterDefinition(new PrimitiveJassTypeToken(type), identifier()));
		}
		while (accept(","));
		return parameters;
	}

	private JassTypeToken returnType() {
		expect("returns");
		return accept("nothing") ? NothingJassTypeToken.INSTANCE : new PrimitiveJassTypeToken(identifier());
	}

	/**
	 * Statements up to a word that ends their block (endfunction, endif, else, elseif, endloop).
	 */
	private List<JassStatement> statements() {
		final List<JassStatement> statements = new ArrayList<>();
		// The closing word is left in place for the caller to expect, so a wrong closer, such as
		// endloop in a function body, fails there and names the word expected.
		while (!is("endfunction") && !is("endif") && !is("else") && !is("elseif") && !is("endloop")) {
			// Gives a clear message when a closer is missing, instead of "expected a statement".
			if (peek().kind == Kind.EOF) {
				throw error("unexpected end of file");
			}
			statements.add(new DebuggingJassStatement(this.file, peek().line, statement()));
		}
		return statements;
	}

	private JassStatement statement() {
		// A leading debug is skipped, and the statement is parsed as usual.
		accept("debug");
		final JassStatement statement;
		if (accept("local")) {
			final String type = identifier();
			final boolean array = accept("array");
			final String name = identifier();
			// Arrays take no initializer, and a plain local without = gets null.
			final JassExpression value = !array && accept("=") ? expression() : null;
			statement = new JassLocalDefinitionStatement(
					array ? new ArrayJassTypeToken(type) : new PrimitiveJassTypeToken(type), name, value);
		}
		else if (accept("set")) {
			final String name = identifier();
			if (accept("[")) {
				final JassExpression index = expression();
				expect("]");
				expect("=");
				statement = new JassArrayedAssignmentStatement(name, index, expression());
			}
			else {
				expect("=");
				statement = new JassSetStatement(name, expression());
			}
		}
		else if (accept("call")) {
			statement = new JassCallStatement(call(identifier()));
		}
		else if (accept("if")) {
			// Returns early because ifStatement reads its own endif and line end.
			return ifStatement();
		}
		else if (accept("loop")) {
			endOfLine();
			final List<JassStatement> body = statements();
			expect("endloop");
			statement = new JassLoopStatement(body);
		}
		else if (accept("exitwhen")) {
			statement = new JassExitWhenStatement(expression());
		}
		else if (accept("return")) {
			// A return with nothing before the line end carries null.
			statement = new JassReturnStatement(peek().kind == Kind.NEWLINE ? null : expression());
		}
		else {
			throw error("expected a statement");
		}
		endOfLine();
		return statement;
	}

	/**
	 * After "if" (or "elseif"): through the matching endif, which an elseif leaves to its outer if.
	 */
	private JassStatement ifStatement() {
		final JassExpression condition = expression();
		expect("then");
		endOfLine();
		final List<JassStatement> thenStatements = statements();
		final JassStatement result;
		if (accept("elseif")) {
			// The line of the first token after elseif, which marks the nested if.
			final int line = peek().line;
			// An elseif parses the rest of the chain as a nested if, and that nested if consumes
			// the one endif, so this level reads no endif of its own.
			return new JassIfElseIfStatement(condition, thenStatements,
					new DebuggingJassStatement(this.file, line, ifStatement()));
		}
		if (accept("else")) {
			endOfLine();
			final List<JassStatement> elseStatements = statements();
			result = new JassIfElseStatement(condition, thenStatements, elseStatements);
		}
		else {
			result = new JassIfStatement(condition, thenStatements);
		}
		expect("endif");
		endOfLine();
		return result;
	}

	private FunctionCallJassExpression call(final String name) {
		expect("(");
		final List<JassExpression> arguments = new ArrayList<>();
		if (!accept(")")) {
			do {
				arguments.add(expression());
			}
			while (accept(","));
			expect(")");
		}
		return new FunctionCallJassExpression(name, arguments);
	}

	private JassExpression expression() {
		// Precedence from loosest to tightest: or, and, not, comparisons, + and -, * and /, then
		// the unary sign; binary operators group to the left. So a or b and c is a or (b and c),
		// and 8 - 2 - 1 is (8 - 2) - 1.
		JassExpression left = and();
		while (accept("or")) {
			left = new ArithmeticJassExpression(left, and(), ArithmeticSign.OR);
		}
		return left;
	}

	private JassExpression and() {
		JassExpression left = not();
		while (accept("and")) {
			left = new ArithmeticJassExpression(left, not(), ArithmeticSign.AND);
		}
		return left;
	}

	private JassExpression not() {
		// not binds looser than comparisons: not a == b negates a == b.
		return accept("not") ? new NotJassExpression(not()) : comparison();
	}

	private JassExpression comparison() {
		JassExpression left = sum();
		while (true) {
			// Comparisons chain to the left, so a < b < c parses as (a < b) < c.
			final ArithmeticSign sign = accept("==") ? ArithmeticSign.EQUALS : accept("!=") ? ArithmeticSign.NOT_EQUALS
					: accept("<=") ? ArithmeticSign.LESS_OR_EQUAL : accept(">=") ? ArithmeticSign.GREATER_OR_EQUAL
							: accept("<") ? ArithmeticSign.LESS : accept(">") ? ArithmeticSign.GREATER : null;
			if (sign == null) {
				return left;
			}
			left = new ArithmeticJassExpression(left, sum(), sign);
		}
	}

	private JassExpression sum() {
		JassExpression left = product();
		while (true) {
			final ArithmeticSign sign = accept("+") ? ArithmeticSign.PLUS : accept("-") ? ArithmeticSign.MINUS : null;
			if (sign == null) {
				return left;
			}
			left = new ArithmeticJassExpression(left, product(), sign);
		}
	}

	private JassExpression product() {
		JassExpression left = unary();
		while (true) {
			final ArithmeticSign sign = accept("*") ? ArithmeticSign.MULTIPLY
					: accept("/") ? ArithmeticSign.DIVIDE : null;
			if (sign == null) {
				return left;
			}
			left = new ArithmeticJassExpression(left, unary(), sign);
		}
	}

	private JassExpression unary() {
		if (accept("-")) {
			// Minus nests, so - - x is a negation of a negation, and a unary plus adds no node.
			return new NegateJassExpression(unary());
		}
		if (accept("+")) {
			return unary();
		}
		return primary();
	}

	private JassExpression primary() {
		final Token token = peek();
		switch (token.kind) {
		case INT:
			next();
			try {
				// integer's NumberFormatException becomes a syntax error that carries the line.
				return new LiteralJassExpression(IntegerJassValue.of(integer(token.text)));
			}
			catch (final NumberFormatException e) {
				throw new JassException(null, this.file + ":" + token.line + ": bad number " + token.text, null);
			}
		case REAL:
			next();
			return new LiteralJassExpression(RealJassValue.of(JassNumbers.parseLiteral(token.text)));
		case STRING:
			next();
			return new LiteralJassExpression(StringJassValue.of(token.text));
		case RAWCODE:
			next();
			int value = 0;
			// Each character adds its low 8 bits, the first character highest, so 'AB' gives
			// 0x4142; past four characters, the earliest ones shift out.
			for (final char c : token.text.toCharArray()) {
				value = (value << 8) | (c & 0xFF);
			}
			return new LiteralJassExpression(IntegerJassValue.of(value));
		default:
			break;
		}
		if (accept("(")) {
			final JassExpression inner = expression();
			expect(")");
			return inner;
		}
		if (accept("true") || accept("false")) {
			// token was read before accept, so its text tells true from false.
			return new LiteralJassExpression(BooleanJassValue.of(token.text.equals("true")));
		}
		if (accept("null")) {
			// null becomes a literal holding a null value.
			return new LiteralJassExpression((JassValue) null);
		}
		if (accept("function")) {
			return new FunctionReferenceJassExpression(identifier());
		}
		final String name = identifier();
		// A name followed by ( is a call; call reads the ( itself.
		if (is("(")) {
			return call(name);
		}
		if (accept("[")) {
			final JassExpression index = expression();
			expect("]");
			return new ArrayRefJassExpression(new ReferenceJassExpression(name), index);
		}
		return new ReferenceJassExpression(name);
	}

	/**
	 * Decimal, hexadecimal (0x or $) or, with a leading 0, octal; too large a number keeps its low
	 * 32 bits.
	 */
	private static int integer(final String text) {
		// The $ and 0x forms go through an unsigned long and keep the low 32 bits, so $FFFFFFFF
		// gives -1.
		if (text.startsWith("$")) {
			return (int) Long.parseUnsignedLong(text.substring(1), 16);
		}
		if (text.startsWith("0x") || text.startsWith("0X")) {
			return (int) Long.parseUnsignedLong(text.substring(2), 16);
		}
		// A lone 0 is decimal; 0777 is octal 511, and 08 throws NumberFormatException.
		if ((text.length() > 1) && text.startsWith("0")) {
			return new java.math.BigInteger(text, 8).intValue();
		}
		// 4294967295 keeps its low 32 bits and gives -1.
		return new java.math.BigInteger(text).intValue();
	}
}
