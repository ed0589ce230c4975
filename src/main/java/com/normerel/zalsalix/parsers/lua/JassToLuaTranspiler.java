/*
 * Converts JASS source text into one Lua chunk in three stages. lex produces line-tagged tokens,
 * including explicit NEWLINE tokens. Parser turns those tokens into a Unit holding globals, native
 * signatures and function bodies. The instance methods then write Lua into a single StringBuilder.
 * transpile fills the shared signature and global-type maps from every unit before anything is
 * written, so calls and names resolve regardless of declaration order. Each expression comes back
 * as a Typed pair of Lua code and JASS type, and that type decides the coercions and which
 * arithmetic helper is emitted.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.util.JassNumbers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translates JASS scripts (common.j, Blizzard.j and an optional map script)
 * to Lua.
 *
 * <p>
 * Usage: {@code JassToLuaTranspiler <common.j> <blizzard.j> <script.j> <out.lua>}
 * </p>
 */
public final class JassToLuaTranspiler {
	/**
	 * The first prelude line takes eight runtime helpers from the chunk's varargs, so whoever
	 * loads the output must pass them in this order. __idiv corrects Lua's flooring // so results
	 * truncate toward zero: -7 // 2 is -4, and -4 * 2 ~= -7, so the result becomes -3. __i32 wraps
	 * to signed 32 bits: 2147483647 + 1 gives 2147483648, adding 0x80000000 gives 4294967296,
	 * masking gives 0, and subtracting 0x80000000 gives -2147483648.
	 */
	private static final String PRELUDE = String.join("\n",
			"local __ra, __rs, __rm, __rd, __req, __i2r, __href, __hkeep = ...",
			"local function __idiv(a, b)",
			"  local q = a // b",
			"  if q < 0 and q * b ~= a then q = q + 1 end",
			"  return q",
			"end",
			"local function __i32(x)",
			"  return ((x + 0x80000000) & 0xFFFFFFFF) - 0x80000000",
			"end",
			"");

	/** Lua keywords that cannot be used as a bare name. */
	private static final Set<String> LUA_WORDS = new HashSet<>(Arrays.asList("break", "do", "end", "for", "goto", "in",
			"nil", "repeat", "until", "while"));

	/**
	 * Reports whether the bytes already begin with the opening of PRELUDE, meaning they look like
	 * transpile output rather than JASS source.
	 */
	public static boolean isWritten(final byte[] common) {
		final byte[] prelude = "local __ra, __rs, __rm, __rd, __req, __i2r".getBytes(StandardCharsets.UTF_8);
		// An array shorter than the prefix answers false before anything is copied.
		return common.length >= prelude.length
				&& Arrays.equals(Arrays.copyOf(common, prelude.length), prelude);
	}

	/**
	 * With no script, Blizzard.j's own functions and globals are the ones written.
	 */
	public static String transpile(final String commonJ, final String blizzardJ) {
		return transpile(commonJ, blizzardJ, null);
	}

	public static String transpile(final String commonJ, final String blizzardJ, final String scriptJ) {
		final Unit common = new Parser(lex(commonJ)).parseFile();
		final Unit blizzard = new Parser(lex(blizzardJ)).parseFile();
		// A null script is not parsed, and the single-unit path below is taken.
		final Unit custom = scriptJ == null ? null : new Parser(lex(scriptJ)).parseFile();

		final JassToLuaTranspiler transpiler = new JassToLuaTranspiler();
		// common.j contributes only native signatures and global types; its functions are neither
		// registered nor written.
		for (final Function function : common.natives) {
			transpiler.signatures.put(function.name, function);
		}
		for (final GlobalVariable variable : common.globals) {
			transpiler.globalTypes.put(variable.id, variable.type);
			transpiler.globalArrays.put(variable.id, variable.array);
		}
		// Only the script is written when one is given; otherwise Blizzard.j
		// itself is written, and its handle globals are only set where still nil.
		final Unit blizzardFunctions = custom == null ? blizzard : custom;
		// Later units overwrite earlier map entries of the same name, so a script declaration
		// replaces a Blizzard.j one.
		for (final Unit unit : custom == null ? new Unit[] { blizzard } : new Unit[] { blizzard, custom }) {
			for (final Function nativeFunction : unit.natives) {
				transpiler.signatures.put(nativeFunction.name, nativeFunction);
			}
			for (final Function function : unit.functions) {
				transpiler.signatures.put(function.name, function);
			}
			for (final GlobalVariable variable : unit.globals) {
				transpiler.globalTypes.put(variable.id, variable.type);
				transpiler.globalArrays.put(variable.id, variable.array);
			}
		}

		// The prelude comes first so its local helpers are in scope for every function emitted
		// after it.
		transpiler.out.append(PRELUDE);
		for (final Function function : blizzardFunctions.functions) {
			transpiler.writeFunction(function);
		}
		// Set after the functions are written because only writeGlobal reads it.
		transpiler.writesBlizzard = custom == null;
		// Globals are emitted after every function definition.
		for (final GlobalVariable variable : blizzardFunctions.globals) {
			transpiler.writeGlobal(variable);
		}
		return transpiler.out.toString();
	}

	/**
	 * Exactly four paths are required, otherwise the process exits with status 2. The script is
	 * always passed, so this entry point always takes the script form of transpile.
	 */
	public static void main(final String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: JassToLuaTranspiler <common.j> <blizzard.j> <script.j> <out.lua>");
			System.exit(2);
		}
		final String commonJ = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		final String blizzardJ = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		final String scriptJ = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
		Files.write(Paths.get(args[3]), transpile(commonJ, blizzardJ, scriptJ).getBytes(StandardCharsets.UTF_8));
	}

	// =========================================================================
	// Functions
	// =========================================================================

	private final Map<String, Function> signatures = new HashMap<>();
	/**
	 * Maps each global to its JASS type; for an array this is the element type, which is also the
	 * type an Index expression receives.
	 */
	private final Map<String, String> globalTypes = new HashMap<>();
	private final Map<String, Boolean> globalArrays = new HashMap<>();
	// Translation state. Functions are translated one at a time and locals
	// do not carry over between them.
	private Function currentFunction;
	/**
	 * Holds the parameters and locals of the function being written. typeOfVariable consults it
	 * before the globals.
	 */
	private Map<String, String> localTypes = new HashMap<>();
	private Map<String, Boolean> localArrays = new HashMap<>();
	/**
	 * Holds the Lua-escaped names of non-array handle locals, which is the argument list that
	 * keepLocals emits.
	 */
	private List<String> handleLocals = new ArrayList<>();
	/**
	 * Holds raw JASS parameter names; assignments to these names skip the __href tracking in
	 * writeStatement.
	 */
	private final Set<String> parameterNames = new HashSet<>();
	private final StringBuilder out = new StringBuilder();
	/**
	 * Set while writing Blizzard.j itself (no script); its handle globals are
	 * then only set where they are still nil.
	 */
	private boolean writesBlizzard;

	private JassToLuaTranspiler() {
	}

	/**
	 * Emits one Lua global function. Parameters become Lua parameters and are typed as locals, so
	 * Name lookups find them before any global of the same name.
	 */
	private void writeFunction(final Function function) {
		this.currentFunction = function;
		this.localTypes = new HashMap<>();
		this.localArrays = new HashMap<>();
		this.out.append("function ").append(lua(function.name)).append('(');
		for (int i = 0; i < function.parameterNames.size(); i++) {
			if (i > 0) {
				this.out.append(", ");
			}
			final String parameter = function.parameterNames.get(i);
			this.out.append(lua(parameter));
			this.localTypes.put(parameter, function.parameterTypes.get(i));
			this.localArrays.put(parameter, Boolean.FALSE);
		}
		this.out.append(")\n");
		this.parameterNames.clear();
		this.parameterNames.addAll(function.parameterNames);
		// Non-array handle locals are handed to __hkeep before the function returns.
		this.handleLocals = new ArrayList<>();
		// Only top-level statements are scanned, which is where Local statements sit. The scan
		// runs before the body is written so that a Return nested inside an if or a loop already
		// knows which locals to keep.
		for (final Statement statement : function.body) {
			if (statement instanceof Local) {
				final Local local = (Local) statement;
				if (!local.array && isHandleType(local.type)) {
					this.handleLocals.add(lua(local.id));
				}
			}
		}
		writeBlock(function.body, 1);
		// This trailing keep covers control falling off the end of the function without reaching a
		// return.
		if (!this.handleLocals.isEmpty()) {
			this.out.append("  ").append(keepLocals()).append('\n');
		}
		this.out.append("end\n");
	}

	private String keepLocals() {
		return "__hkeep(" + String.join(", ", this.handleLocals) + ")";
	}

	/**
	 * Writes one global assignment. Arrays ignore any parsed initializer and get their default
	 * container.
	 */
	private void writeGlobal(final GlobalVariable variable) {
		String initial;
		if ((variable.init == null) || variable.array) {
			initial = defaultValue(variable.type, variable.array);
		} else {
			// Clearing the function state makes names in the initializer resolve to globals.
			// Without it, typeOfVariable would still see the locals of the last function written.
			this.currentFunction = null;
			this.localTypes = new HashMap<>();
			this.localArrays = new HashMap<>();
			initial = coerce(expression(variable.init), variable.type);
		}
		final String name = lua(variable.id);
		if (this.writesBlizzard && !variable.array && !"nil".equals(initial) && isHandleType(variable.type)) {
			// Keeps a handle the global already holds.
			this.out.append("if ").append(name).append(" == nil then ").append(name).append(" = ")
					.append(initial).append(" end\n");
		} else {
			this.out.append(name).append(" = ").append(initial).append('\n');
		}
	}

	/**
	 * One indent is written here for a statement's first line; multi-line statements indent their
	 * later lines themselves.
	 */
	private void writeStatement(final Statement statement, final int indent) {
		indent(indent);
		if (statement instanceof Local) {
			final Local local = (Local) statement;
			// The local's type is registered before its initializer is translated.
			this.localTypes.put(local.id, local.type);
			this.localArrays.put(local.id, local.array);
			final String initial = (local.init == null) || local.array ? defaultValue(local.type, local.array)
					: coerce(expression(local.init), local.type);
			this.out.append("local ").append(lua(local.id)).append(" = ").append(initial);
			// A handle local gets a companion flag named from the escaped name. For example, a
			// unit local u with no initializer becomes "local u = nil local __c_u = false".
			if (!local.array && isHandleType(local.type)) {
				// Tracks whether the local has been set yet.
				this.out.append(" local __c_").append(lua(local.id)).append(" = false");
			}
			this.out.append('\n');
		} else if (statement instanceof Set_) {
			final Set_ set = (Set_) statement;
			final String type = typeOfVariable(set.id);
			final String name = lua(set.id);
			final boolean isLocal = this.localTypes.containsKey(set.id);
			// Non-handle values and parameters are assigned plainly. Every other handle store
			// first calls __href with the old and the new value.
			if (!isHandleType(type) || this.parameterNames.contains(set.id)) {
				this.out.append(name);
				if (set.index != null) {
					this.out.append('[').append(expression(set.index).code).append(']');
				}
				this.out.append(" = ").append(coerce(expression(set.value), type)).append('\n');
			} else {
				final String value = coerce(expression(set.value), type);
				if (set.index != null) {
					// The index is evaluated once into __i, which then serves both for reading the
					// old element and for storing. Wrapping in do ... end keeps __i and __n out of
					// the enclosing scope.
					this.out.append("do local __i, __n = ").append(expression(set.index).code)
							.append(", ").append(value)
							.append(" __href(").append(name).append("[__i], __n) ")
							.append(name).append("[__i] = __n end\n");
				} else if (isLocal) {
					// For a local, the old value passed is the current value only once the flag is
					// true. Before the first set it passes nil, whatever the initializer stored,
					// and the set then raises the flag.
					this.out.append("do local __n = ").append(value)
							.append(" __href(__c_").append(name)
							.append(" and ").append(name).append(" or nil, __n)")
							.append(" __c_").append(name).append(" = true ")
							.append(name).append(" = __n end\n");
				} else {
					this.out.append("do local __n = ").append(value)
							.append(" __href(").append(name).append(", __n) ")
							.append(name).append(" = __n end\n");
				}
			}
		} else if (statement instanceof CallStatement) {
			this.out.append(call(((CallStatement) statement).call).code).append('\n');
		} else if (statement instanceof If) {
			final If ifStatement = (If) statement;
			// conditions and branches are parallel lists. Index 0 opens with "if" and every later
			// index becomes "elseif".
			for (int i = 0; i < ifStatement.conditions.size(); i++) {
				if (i > 0) {
					indent(indent);
				}
				this.out.append(i == 0 ? "if " : "elseif ").append(expression(ifStatement.conditions.get(i)).code)
						.append(" then\n");
				writeBlock(ifStatement.branches.get(i), indent + 1);
			}
			if (ifStatement.otherwise != null) {
				indent(indent);
				this.out.append("else\n");
				writeBlock(ifStatement.otherwise, indent + 1);
			}
			indent(indent);
			this.out.append("end\n");
		} else if (statement instanceof Loop) {
			// Every JASS loop becomes "while true", so a break always leaves the Lua loop matching
			// the innermost JASS loop.
			this.out.append("while true do\n");
			writeBlock(((Loop) statement).body, indent + 1);
			indent(indent);
			this.out.append("end\n");
		} else if (statement instanceof ExitWhen) {
			this.out.append("if ").append(expression(((ExitWhen) statement).condition).code).append(" then break end\n");
		} else if (statement instanceof Return) {
			// Each form is wrapped in do ... end because Lua accepts return only as the last
			// statement of a block, and more statements, such as the trailing __hkeep, may follow
			// it here.
			final Return ret = (Return) statement;
			// The value is computed before the locals are kept.
			final String keep = this.handleLocals.isEmpty() ? "" : keepLocals() + " ";
			if (ret.value == null) {
				this.out.append("do ").append(keep).append("return end\n");
			} else if (keep.isEmpty()) {
				// With no handle locals to keep, the value is returned directly after coercion to
				// the declared return type, for example an integer expression in a function
				// returning real.
				this.out.append("do return ").append(coerce(expression(ret.value), this.currentFunction.returnType))
						.append(" end\n");
			} else {
				this.out.append("do local __r = ").append(coerce(expression(ret.value), this.currentFunction.returnType))
						.append(' ').append(keep).append("return __r end\n");
			}
		}
	}

	private void writeBlock(final List<Statement> statements, final int indent) {
		for (final Statement statement : statements) {
			writeStatement(statement, indent);
		}
	}

	private void indent(final int depth) {
		for (int i = 0; i < depth; i++) {
			this.out.append("  ");
		}
	}

	// =========================================================================
	// Expressions
	// =========================================================================

	private Typed call(final Call call) {
		// Undeclared names throw. Each argument is coerced to the parameter type at its position;
		// arguments past the declared count get an empty wanted type and pass through unchanged.
		// The result carries the declared return type, which is "nothing" for a function that
		// returns nothing.
		final Function function = this.signatures.get(call.id);
		if (function == null) {
			throw new TranspileException("the function " + call.id + " is not declared");
		}
		final StringBuilder builder = new StringBuilder(lua(call.id));
		builder.append('(');
		for (int i = 0; i < call.arguments.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			final String wanted = i < function.parameterTypes.size() ? function.parameterTypes.get(i) : "";
			builder.append(coerce(expression(call.arguments.get(i)), wanted));
		}
		builder.append(')');
		return new Typed(builder.toString(), function.returnType);
	}

	private Typed expression(final Expression expression) {
		if (expression instanceof Literal) {
			final Literal literal = (Literal) expression;
			switch (literal.kind) {
				case INT:
					return new Typed(integerLiteral(literal.text), "integer");
				case REAL: {
					String text = literal.text;
					// Pads bare dots so JassNumbers.parseLiteral sees complete digits: ".5"
					// becomes "0.5" and "3." becomes "3.0".
					if (text.startsWith(".")) {
						text = "0" + text;
					}
					if (text.endsWith(".")) {
						text = text + "0";
					}
					final String code = realLiteral(JassNumbers.parseLiteral(text));
					// A negative rendering is parenthesized so it stays a single operand inside a
					// larger expression.
					return new Typed(code.startsWith("-") ? "(" + code + ")" : code, "real");
				}
				case STRING:
					return new Typed(quote(literal.text), "string");
				default:
					// RAWCODE literals become their packed integer value in decimal.
					return new Typed(Long.toString(rawcode(literal.text)), "integer");
			}
		}
		if (expression instanceof Word) {
			final String text = ((Word) expression).text;
			// null becomes nil typed "null"; true and false are already valid Lua and pass through
			// unchanged.
			if ("null".equals(text)) {
				return new Typed("nil", "null");
			}
			return new Typed(text, "boolean");
		}
		if (expression instanceof Name) {
			final String id = ((Name) expression).id;
			return new Typed(lua(id), typeOfVariable(id));
		}
		if (expression instanceof Index) {
			final Index index = (Index) expression;
			// The index is translated recursively, and the result takes the array's element type.
			return new Typed(lua(index.id) + "[" + expression(index.index).code + "]", typeOfVariable(index.id));
		}
		if (expression instanceof Call) {
			return call((Call) expression);
		}
		if (expression instanceof FunctionRef) {
			return new Typed(lua(((FunctionRef) expression).id), "code");
		}
		if (expression instanceof Unary) {
			final Unary unary = (Unary) expression;
			final Typed operand = expression(unary.operand);
			if (unary.op.equals("not")) {
				return new Typed("(not " + operand.code + ")", "boolean");
			}
			// Unary minus keeps the operand's type, so -x stays integer or real.
			return new Typed("(- " + operand.code + ")", operand.type);
		}
		final Binary binary = (Binary) expression;
		// Both operands are translated before the operator is examined, and their types choose the
		// rendering.
		final Typed left = expression(binary.left);
		final Typed right = expression(binary.right);
		switch (binary.op) {
			case "*":
				return arithmetic("__rm", "*", left, right);
			case "+":
				if (!"string".equals(left.type) && !"string".equals(right.type)) {
					return arithmetic("__ra", "+", left, right);
				}
				// If either side is a string the + becomes concatenation, with each non-literal
				// side guarded against nil.
				return new Typed("(" + nonNull(left) + " .. " + nonNull(right) + ")", "string");
			case "-":
				return arithmetic("__rs", "-", left, right);
			case "/":
				// Integer over integer uses __idiv, which truncates. Any other mix converts both
				// sides to real and calls __rd.
				if ("integer".equals(left.type) && "integer".equals(right.type)) {
					return new Typed("__idiv(" + left.code + ", " + right.code + ")", "integer");
				}
				return new Typed("__rd(" + coerce(left, "real") + ", " + coerce(right, "real") + ")", "real");
			case "<":
			case ">":
			case "<=":
			case ">=":
				// Ordering comparisons are emitted unchanged; != becomes Lua's ~=.
				return new Typed("(" + left.code + " " + binary.op + " " + right.code + ")", "boolean");
			case "!=":
				return new Typed("(" + left.code + " ~= " + right.code + ")", "boolean");
			case "==":
				// When two numbers meet and at least one is real, both are made real and compared
				// with __req. For example, integer i == real r becomes __req(__i2r(i), r). All
				// other equality tests use plain ==.
				if (isNumber(left.type) && isNumber(right.type)
						&& ("real".equals(left.type) || "real".equals(right.type))) {
					return new Typed("__req(" + coerce(left, "real") + ", " + coerce(right, "real") + ")", "boolean");
				}
				return new Typed("(" + left.code + " == " + right.code + ")", "boolean");
			case "or":
			case "and":
				return new Typed("(" + left.code + " " + binary.op + " " + right.code + ")", "boolean");
			default:
				throw new TranspileException("unknown operator " + binary.op);
		}
	}

	/**
	 * Integer arithmetic wraps to 32 bits; arithmetic involving a real goes
	 * through the given helper.
	 */
	private static Typed arithmetic(final String helper, final String op, final Typed left, final Typed right) {
		// Two integers wrap through __i32. For example, 2147483647 * 2 emits __i32(2147483647 *
		// 2), which evaluates to -2.
		if ("integer".equals(left.type) && "integer".equals(right.type)) {
			return new Typed("__i32(" + left.code + " " + op + " " + right.code + ")", "integer");
		}
		// A mixed integer/real pair has its integer side converted to real, and the pair goes to
		// the named helper.
		if (isNumber(left.type) && isNumber(right.type)) {
			return new Typed(helper + "(" + coerce(left, "real") + ", " + coerce(right, "real") + ")", "real");
		}
		// Non-numeric operands get the bare operator and take the left side's type.
		return new Typed("(" + left.code + " " + op + " " + right.code + ")", left.type);
	}

	/**
	 * Locals shadow globals of the same name. A name found in neither map throws
	 * TranspileException.
	 */
	private String typeOfVariable(final String id) {
		final String localType = this.localTypes.get(id);
		if (localType != null) {
			return localType;
		}
		final String globalType = this.globalTypes.get(id);
		if (globalType == null) {
			throw new TranspileException("the variable " + id + " is not declared");
		}
		return globalType;
	}

	/**
	 * A listed reserved word gets an underscore appended, for example "end" becomes "end_". The
	 * same mapping is applied at declarations and at uses, so the names match.
	 */
	private static String lua(final String name) {
		return LUA_WORDS.contains(name) ? name + "_" : name;
	}

	/** A null JASS string concatenates as the empty string. */
	private static String nonNull(final Typed value) {
		// A quoted literal can never be nil, so it needs no "or" guard.
		if (value.code.startsWith("\"")) {
			return value.code;
		}
		return "(" + value.code + " or \"\")";
	}

	/**
	 * Re-escapes tab, newline, carriage return, double quote and backslash, which the lexer
	 * decoded or which would end a Lua string. All other characters are copied unchanged.
	 */
	private static String quote(final String text) {
		final StringBuilder builder = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '\t':
					builder.append("\\t");
					break;
				case '\n':
					builder.append("\\n");
					break;
				case '\r':
					builder.append("\\r");
					break;
				case '"':
					builder.append("\\\"");
					break;
				case '\\':
					builder.append("\\\\");
					break;
				default:
					builder.append(c);
					break;
			}
		}
		return builder.append('"').toString();
	}

	/**
	 * A single character is its own code. Longer text packs each character's low byte in
	 * big-endian order: 'ab' gives 0x61 << 8 | 0x62 = 24930. The int cast keeps the low 32 bits,
	 * so four characters whose first byte is 0x80 or above give a negative value.
	 */
	private static long rawcode(final String text) {
		if (text.length() == 1) {
			return text.charAt(0);
		}
		long value = 0L;
		for (int i = 0; i < text.length(); i++) {
			value = value << 8 | text.charAt(i) & 0xff;
		}
		return (int) value;
	}

	private static String integerCode(final int value) {
		// Integer.MIN_VALUE is emitted as a subtraction, so the output never contains the literal
		// 2147483648.
		if (value == Integer.MIN_VALUE) {
			return "(-2147483647 - 1)";
		}
		return Integer.toString(value);
	}

	// =========================================================================
	// Lexer
	// =========================================================================

	private static List<Token> lex(final String source) {
		// Produces tokens tagged with their line. Line breaks are kept as NEWLINE tokens because
		// the parser ends JASS statements at line ends.
		final List<Token> tokens = new ArrayList<>();
		final int length = source.length();
		int line = 1;
		int i = 0;
		while (i < length) {
			final char c = source.charAt(i);
			if (c == '\n') {
				tokens.add(new Token(Kind.NEWLINE, "\n", line));
				line++;
				i++;
				continue;
			}
			// A byte-order mark is skipped like ordinary whitespace.
			if ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\ufeff')) {
				i++;
				continue;
			}
			// A "//" comment stops just before the newline, so the line's NEWLINE token is still
			// produced.
			if ((c == '/') && ((i + 1) < length) && (source.charAt(i + 1) == '/')) {
				while ((i < length) && (source.charAt(i) != '\n')) {
					i++;
				}
				continue;
			}
			int end;
			if (Character.isLetter(c) || (c == '_')) {
				end = i;
				while ((end < length) && (Character.isLetterOrDigit(source.charAt(end)) || (source.charAt(end) == '_'))) {
					end++;
				}
				tokens.add(new Token(Kind.IDENT, source.substring(i, end), line));
			} else if (Character.isDigit(c)
					|| ((c == '.') && ((i + 1) < length) && Character.isDigit(source.charAt(i + 1)))
					|| ((c == '$') && ((i + 1) < length) && (Character.digit(source.charAt(i + 1), 16) >= 0))) {
				// A "$" hex number is rewritten with a "0x" prefix, so integerLiteral handles one
				// form only: "$1F" becomes "0x1F".
				if (c == '$') {
					i++;
					end = i;
					while ((end < length) && (Character.digit(source.charAt(end), 16) >= 0)) {
						end++;
					}
					tokens.add(new Token(Kind.INT, "0x" + source.substring(i, end), line));
				} else if ((c == '0') && ((i + 1) < length)
						&& ((source.charAt(i + 1) == 'x') || (source.charAt(i + 1) == 'X'))) {
					end = i + 2;
					while ((end < length) && (Character.digit(source.charAt(end), 16) >= 0)) {
						end++;
					}
					tokens.add(new Token(Kind.INT, source.substring(i, end), line));
				} else {
					// Consumes digits and dots together; any dot makes the token REAL. For
					// example, "1.5" is REAL, while "010" stays INT and is later read as octal.
					boolean real = false;
					end = i;
					while ((end < length) && (Character.isDigit(source.charAt(end)) || (source.charAt(end) == '.'))) {
						real |= source.charAt(end) == '.';
						end++;
					}
					tokens.add(new Token(real ? Kind.REAL : Kind.INT, source.substring(i, end), line));
				}
			} else if (c == '"') {
				final StringBuilder builder = new StringBuilder();
				i++;
				while ((i < length) && (source.charAt(i) != '"')) {
					final char d = source.charAt(i);
					// \n, \r and \t are decoded. Any other escaped character is kept alone, so \"
					// yields a quote and \\ a single backslash.
					if ((d == '\\') && ((i + 1) < length)) {
						final char escaped = source.charAt(i + 1);
						if (escaped == 'n') {
							builder.append('\n');
						} else if (escaped == 'r') {
							builder.append('\r');
						} else if (escaped == 't') {
							builder.append('\t');
						} else {
							builder.append(escaped);
						}
						i++;
					} else {
						if (d == '\n') {
							// The line counter advances inside multi-line strings, so the token
							// carries the line of its closing quote.
							line++;
						}
						builder.append(d);
					}
					i++;
				}
				// Steps past the closing quote. An unterminated string runs to the end of the
				// source.
				i++;
				tokens.add(new Token(Kind.STRING, builder.toString(), line));
				continue;
			} else if (c == '\'') {
				// Rawcode text between single quotes is taken raw, with no escape handling.
				i++;
				end = i;
				while ((end < length) && (source.charAt(end) != '\'')) {
					end++;
				}
				tokens.add(new Token(Kind.RAWCODE, source.substring(i, end), line));
				// Skips the closing quote before i takes end.
				end++;
			} else {
				// Two-character operators are tried first so that "<=" is not split into "<" and
				// "=".
				final String pair = (i + 1) < length ? source.substring(i, i + 2) : "";
				if (pair.equals("==") || pair.equals("!=") || pair.equals("<=") || pair.equals(">=")) {
					tokens.add(new Token(Kind.OP, pair, line));
					i += 2;
				} else {
					tokens.add(new Token(Kind.OP, String.valueOf(c), line));
					i++;
				}
				continue;
			}
			i = end;
		}
		// The final NEWLINE ends a last line that has no newline, so endOfLine succeeds. EOF lets
		// the parser's loops stop before running past the list.
		tokens.add(new Token(Kind.NEWLINE, "\n", line));
		tokens.add(new Token(Kind.EOF, "", line));
		return tokens;
	}

	/**
	 * A global declaration; init is null when there is no "=" part, and for arrays type is the
	 * element type.
	 */
	private static final class GlobalVariable {
		final String type;
		final String id;
		final boolean array;
		final Expression init;

		GlobalVariable(final String type, final String id, final boolean array, final Expression init) {
			this.type = type;
			this.id = id;
			this.array = array;
			this.init = init;
		}
	}

	// =========================================================================
	// AST
	// =========================================================================

	private static final class Function {
		/**
		 * parameterTypes and parameterNames are parallel lists matched by index. body stays empty
		 * for natives.
		 */
		final String name;
		final List<String> parameterTypes = new ArrayList<>();
		final List<String> parameterNames = new ArrayList<>();
		/**
		 * This default is always overwritten by parseSignature.
		 */
		String returnType = "nothing";
		final List<Statement> body = new ArrayList<>();

		Function(final String name) {
			this.name = name;
		}
	}

	/**
	 * The parsed contents of one source file; a native has only a signature.
	 */
	private static final class Unit {
		final List<Function> functions = new ArrayList<>();
		final List<GlobalVariable> globals = new ArrayList<>();
		final List<Function> natives = new ArrayList<>();
	}

	/**
	 * Lua code paired with the JASS type name it evaluates to. The pseudo-type "null" marks the
	 * null literal.
	 */
	private static final class Typed {
		final String code;
		final String type;

		Typed(final String code, final String type) {
			this.code = code;
			this.type = type;
		}
	}

	private abstract static class Statement {
	}

	private static final class Local extends Statement {
		final String type;
		final String id;
		final boolean array;
		final Expression init;

		Local(final String type, final String id, final boolean array, final Expression init) {
			this.type = type;
			this.id = id;
			this.array = array;
			this.init = init;
		}
	}

	/**
	 * index is null when a plain variable rather than an array element is assigned.
	 */
	private static final class Set_ extends Statement {
		final String id;
		final Expression index;
		final Expression value;

		Set_(final String id, final Expression index, final Expression value) {
			this.id = id;
			this.index = index;
			this.value = value;
		}
	}

	private static final class CallStatement extends Statement {
		final Call call;

		CallStatement(final Call call) {
			this.call = call;
		}
	}

	/**
	 * otherwise stays null when there is no else branch.
	 */
	private static final class If extends Statement {
		final List<Expression> conditions = new ArrayList<>();
		final List<List<Statement>> branches = new ArrayList<>();
		List<Statement> otherwise;
	}

	private static final class Loop extends Statement {
		final List<Statement> body;

		Loop(final List<Statement> body) {
			this.body = body;
		}
	}

	private static final class ExitWhen extends Statement {
		final Expression condition;

		ExitWhen(final Expression condition) {
			this.condition = condition;
		}
	}

	/**
	 * value is null for a bare return.
	 */
	private static final class Return extends Statement {
		final Expression value;

		Return(final Expression value) {
			this.value = value;
		}
	}

	private abstract static class Expression {
	}

	/**
	 * kind is INT, REAL, STRING or RAWCODE. STRING text is already unescaped, and INT text may
	 * carry a "0x" prefix.
	 */
	private static final class Literal extends Expression {
		final Kind kind;
		final String text;

		Literal(final Kind kind, final String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private static final class Word extends Expression {
		final String text;

		Word(final String text) {
			this.text = text;
		}
	}

	private static final class Name extends Expression {
		final String id;

		Name(final String id) {
			this.id = id;
		}
	}

	private static final class Index extends Expression {
		final String id;
		final Expression index;

		Index(final String id, final Expression index) {
			this.id = id;
			this.index = index;
		}
	}

	private static final class Call extends Expression {
		final String id;
		final List<Expression> arguments;

		Call(final String id, final List<Expression> arguments) {
			this.id = id;
			this.arguments = arguments;
		}
	}

	private static final class FunctionRef extends Expression {
		final String id;

		FunctionRef(final String id) {
			this.id = id;
		}
	}

	private static final class Unary extends Expression {
		final String op;
		final Expression operand;

		Unary(final String op, final Expression operand) {
			this.op = op;
			this.operand = operand;
		}
	}

	private static final class Binary extends Expression {
		final String op;
		final Expression left;
		final Expression right;

		Binary(final String op, final Expression left, final Expression right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}
	}

	/**
	 * Unchecked. Parser errors carry a line number; undeclared functions or variables and unknown
	 * operators are reported by name.
	 */
	public static final class TranspileException extends RuntimeException {
		public TranspileException(final String message) {
			super(message);
		}
	}

	private static String realLiteral(final double value) {
		// Whole values below 1e15 in magnitude print as digits plus ".0", for example -2.0 gives
		// "-2.0"; -0.0 compares equal to 0 and gives "0.0". Other values use Java's hexadecimal
		// form, for example 0.5 gives "0x1.0p-1", which Lua reads as a hexadecimal float with the
		// same bits.
		if ((value == Math.rint(value)) && (Math.abs(value) < 1e15)) {
			return (value == 0 ? 0 : (long) value) + ".0";
		}
		return Double.toHexString(value);
	}

	private static boolean isNumber(final String type) {
		return "integer".equals(type) || "real".equals(type);
	}

	/**
	 * Any type name other than these five is treated as a handle.
	 */
	private static boolean isHandleType(final String type) {
		switch (type) {
			case "code":
			case "integer":
			case "real":
			case "string":
			case "boolean":
				return false;
			default:
				return true;
		}
	}

	/**
	 * An integer passed where a real is wanted is converted; everything else is
	 * passed as it is.
	 */
	private static String coerce(final Typed value, final String wanted) {
		if ("real".equals(wanted) && "integer".equals(value.type)) {
			return asReal(value);
		}
		return value.code;
	}

	/** Integer literals are converted here; other integers through {@code __i2r}. */
	private static String asReal(final Typed value) {
		// Plain decimal integer text is folded to a real literal at translation time. Anything
		// else, including "(-2147483647 - 1)", converts at run time through __i2r.
		if (value.code.matches("-?[0-9]+")) {
			return realLiteral(JassNumbers.fromInt((int) Long.parseLong(value.code)));
		}
		return "__i2r(" + value.code + ")";
	}

	private static String resultType(final Typed left, final Typed right) {
		return isNumber(left.type) && isNumber(right.type)
				? ("integer".equals(left.type) && "integer".equals(right.type) ? "integer" : "real")
				: left.type;
	}

	/**
	 * An array whose element default is nil starts as "{}". Other arrays pass the element default
	 * to __jarray, for example an integer array becomes "__jarray(0)".
	 */
	private static String defaultValue(final String type, final boolean array) {
		if (array) {
			final String fill = defaultValue(type, false);
			return "nil".equals(fill) ? "{}" : "__jarray(" + fill + ")";
		}
		switch (type) {
			case "integer":
				return "0";
			case "real":
				return "0.0";
			case "boolean":
				return "false";
			default:
				// string, code and every handle type.
				return "nil";
		}
	}

	/** Hexadecimal, octal (leading 0) or decimal, wrapped to 32 bits. */
	private static String integerLiteral(final String text) {
		// Hex is parsed as a long and cast, so "0xFFFFFFFF" gives 4294967295 and then -1.
		if (text.startsWith("0x") || text.startsWith("0X")) {
			return integerCode((int) Long.parseLong(text.substring(2), 16));
		}
		// A leading zero on text longer than one character means octal: "010" gives 8, while "0"
		// alone is decimal.
		if ((text.length() > 1) && text.startsWith("0")) {
			return integerCode((int) Long.parseLong(text, 8));
		}
		// BigInteger parses decimal text of any length, and intValue keeps the low 32 bits, so
		// "4294967297" gives 1.
		return integerCode(new BigInteger(text).intValue());
	}

	private static final class Token {
		final Kind kind;
		final String text;
		final int line;

		Token(final Kind kind, final String text, final int line) {
			this.kind = kind;
			this.text = text;
			this.line = line;
		}

		@Override
		public String toString() {
			// Used in parse error messages, for example "IDENT(foo)@12".
			return this.kind + "(" + text + ")@" + line;
		}
	}

	private enum Kind {
		IDENT, INT, REAL, STRING, RAWCODE, OP, NEWLINE, EOF
	}

	// =========================================================================
	// Parser
	// =========================================================================

	private static final class Parser {
		private final List<Token> tokens;
		/**
		 * Index of the next unconsumed token.
		 */
		private int position;

		Parser(final List<Token> tokens) {
			this.tokens = tokens;
		}

		/**
		 * Reads top-level declarations until EOF. Type lines are skipped whole, so declared types
		 * are never recorded.
		 */
		Unit parseFile() {
			final Unit unit = new Unit();
			skipNewlines();
			while (peek().kind != Kind.EOF) {
				if (isWord("type")) {
					skipLine();
					continue;
				}
				if (isWord("globals")) {
					skipLine();
					parseGlobals(unit);
					continue;
				}
				// A leading "constant" is dropped, so constant natives and functions parse like
				// plain ones.
				if (isWord("native") || (isWord("constant") && isWordAt(1, "native"))) {
					if (isWord("constant")) {
						next();
					}
					next();
					final Function nativeFunction = parseSignature();
					unit.natives.add(nativeFunction);
					endOfLine();
					continue;
				}
				if (isWord("function") || (isWord("constant") && isWordAt(1, "function"))) {
					if (isWord("constant")) {
						next();
					}
					next();
					final Function function = parseSignature();
					endOfLine();
					parseBlock(function.body, "endfunction");
					expectWord("endfunction");
					endOfLine();
					unit.functions.add(function);
					continue;
				}
				throw error("unexpected text at the top of the file");
			}
			return unit;
		}

		/**
		 * Reads declarations until "endglobals". A "constant" prefix is dropped, so constants
		 * become ordinary globals.
		 */
		private void parseGlobals(final Unit unit) {
			skipNewlines();
			while (!isWord("endglobals")) {
				if (isWord("constant")) {
					next();
				}
				final String type = ident();
				boolean array = false;
				if (isWord("array")) {
					next();
					array = true;
				}
				final String id = ident();
				Expression init = null;
				if (isOp("=")) {
					next();
					init = parseExpression();
				}
				endOfLine();
				unit.globals.add(new GlobalVariable(type, id, array, init));
			}
			// Consumes "endglobals".
			next();
			endOfLine();
		}

		/**
		 * Reads the name, then "takes nothing" or comma-separated type/name pairs, then "returns"
		 * and a type.
		 */
		private Function parseSignature() {
			final Function function = new Function(ident());
			expectWord("takes");
			if (isWord("nothing")) {
				next();
			} else {
				for (;;) {
					function.parameterTypes.add(ident());
					function.parameterNames.add(ident());
					if (isOp(",")) {
						next();
						continue;
					}
					break;
				}
			}
			expectWord("returns");
			function.returnType = ident();
			return function;
		}

		Expression parseExpression() {
			return parseOr();
		}

		/**
		 * Stops at any end word without consuming it, leaving the caller to expect it. A nested
		 * block's end word is never seen here, because parseStatement consumes nested blocks
		 * completely. Null statements from debug lines are dropped.
		 */
		private void parseBlock(final List<Statement> body, final String... endWords) {
			skipNewlines();
			for (;;) {
				for (final String endWord : endWords) {
					if (isWord(endWord)) {
						return;
					}
				}
				if (peek().kind == Kind.EOF) {
					throw error("the block does not end");
				}
				final Statement statement = parseStatement();
				if (statement != null) {
					body.add(statement);
				}
			}
		}

		private Statement parseStatement() {
			// A whole debug line is discarded, including the statement after "debug".
			if (isWord("debug")) {
				skipLine();
				return null;
			}
			if (isWord("local")) {
				next();
				final String type = ident();
				boolean array = false;
				if (isWord("array")) {
					next();
					array = true;
				}
				final String id = ident();
				Expression init = null;
				if (isOp("=")) {
					next();
					init = parseExpression();
				}
				endOfLine();
				return new Local(type, id, array, init);
			}
			if (isWord("set")) {
				next();
				final String id = ident();
				Expression index = null;
				if (isOp("[")) {
					next();
					index = parseExpression();
					expectOp("]");
				}
				expectOp("=");
				final Expression value = parseExpression();
				endOfLine();
				return new Set_(id, index, value);
			}
			if (isWord("call")) {
				next();
				final String name = ident();
				// parseArguments consumes the closing parenthesis.
				expectOp("(");
				final List<Expression> arguments = parseArguments();
				endOfLine();
				return new CallStatement(new Call(name, arguments));
			}
			if (isWord("if")) {
				next();
				final If ifStatement = new If();
				ifStatement.conditions.add(parseExpression());
				expectWord("then");
				endOfLine();
				final List<Statement> first = new ArrayList<>();
				// Each branch body ends at the next elseif, else or endif.
				parseBlock(first, "elseif", "else", "endif");
				ifStatement.branches.add(first);
				for (;;) {
					if (isWord("elseif")) {
						next();
						ifStatement.conditions.add(parseExpression());
						expectWord("then");
						endOfLine();
						final List<Statement> branch = new ArrayList<>();
						parseBlock(branch, "elseif", "else", "endif");
						ifStatement.branches.add(branch);
					} else if (isWord("else")) {
						next();
						endOfLine();
						ifStatement.otherwise = new ArrayList<>();
						parseBlock(ifStatement.otherwise, "endif");
						break;
					} else {
						break;
					}
				}
				expectWord("endif");
				endOfLine();
				return ifStatement;
			}
			if (isWord("loop")) {
				next();
				endOfLine();
				final List<Statement> body = new ArrayList<>();
				parseBlock(body, "endloop");
				expectWord("endloop");
				endOfLine();
				return new Loop(body);
			}
			if (isWord("exitwhen")) {
				next();
				final Expression condition = parseExpression();
				endOfLine();
				return new ExitWhen(condition);
			}
			if (isWord("return")) {
				next();
				Expression value = null;
				// A value is parsed only when tokens remain on the line.
				if ((peek().kind != Kind.NEWLINE) && (peek().kind != Kind.EOF)) {
					value = parseExpression();
				}
				endOfLine();
				return new Return(value);
			}
			throw error("unknown statement");
		}

		/**
		 * Precedence from lowest to highest: or, and, not, comparisons, + and -, * and /, unary
		 * signs, primaries. Each binary loop is left-associative, so a - b - c parses as (a - b) -
		 * c.
		 */
		private Expression parseOr() {
			Expression left = parseAnd();
			while (isWord("or")) {
				next();
				left = new Binary("or", left, parseAnd());
			}
			return left;
		}

		private Expression parseAnd() {
			Expression left = parseNot();
			while (isWord("and")) {
				next();
				left = new Binary("and", left, parseNot());
			}
			return left;
		}

		/**
		 * not binds looser than comparisons: "not a == b" parses as not (a == b).
		 */
		private Expression parseNot() {
			if (isWord("not")) {
				next();
				return new Unary("not", parseNot());
			}
			return parseComparison();
		}

		private Expression parseComparison() {
			Expression left = parseSum();
			while (isOp("==") || isOp("!=") || isOp("<") || isOp(">") || isOp("<=") || isOp(">=")) {
				final String op = next().text;
				left = new Binary(op, left, parseSum());
			}
			return left;
		}

		private Expression parseSum() {
			Expression left = parseProduct();
			while (isOp("+") || isOp("-")) {
				final String op = next().text;
				left = new Binary(op, left, parseProduct());
			}
			return left;
		}

		private Expression parseProduct() {
			Expression left = parseUnary();
			while (isOp("*") || isOp("/")) {
				final String op = next().text;
				left = new Binary(op, left, parseUnary());
			}
			return left;
		}

		private Expression parseUnary() {
			if (isOp("-")) {
				next();
				return new Unary("-", parseUnary());
			}
			// Unary plus leaves no node.
			if (isOp("+")) {
				next();
				return parseUnary();
			}
			return parsePrimary();
		}

		private Expression parsePrimary() {
			final Token token = peek();
			switch (token.kind) {
				case INT:
				case REAL:
				case STRING:
				case RAWCODE:
					next();
					return new Literal(token.kind, token.text);
				case IDENT:
					next();
					if ("true".equals(token.text) || "false".equals(token.text) || "null".equals(token.text)) {
						return new Word(token.text);
					}
					// After the "function" keyword comes the referenced function's name.
					if ("function".equals(token.text)) {
						return new FunctionRef(ident());
					}
					if (isOp("(")) {
						next();
						return new Call(token.text, parseArguments());
					}
					if (isOp("[")) {
						next();
						final Expression index = parseExpression();
						expectOp("]");
						return new Index(token.text, index);
					}
					return new Name(token.text);
				case OP:
					// Parentheses leave no node. Grouping still survives in Lua because expression
					// encloses every binary result in parentheses or a helper call.
					if (token.text.equals("(")) {
						next();
						final Expression inner = parseExpression();
						expectOp(")");
						return inner;
					}
					throw error("unexpected operator");
				default:
					throw error("expected an expression");
			}
		}

		/**
		 * Expects the opening parenthesis already consumed, and consumes the closing one itself.
		 */
		private List<Expression> parseArguments() {
			final List<Expression> arguments = new ArrayList<>();
			if (isOp(")")) {
				next();
				return arguments;
			}
			for (;;) {
				arguments.add(parseExpression());
				if (isOp(",")) {
					next();
					continue;
				}
				break;
			}
			expectOp(")");
			return arguments;
		}

		private boolean isWord(final String text) {
			final Token token = peek();
			return (token.kind == Kind.IDENT) && token.text.equals(text);
		}

		private boolean isWordAt(final int ahead, final String text) {
			final Token token = this.tokens.get(this.position + ahead);
			return (token.kind == Kind.IDENT) && token.text.equals(text);
		}

		private boolean isOp(final String text) {
			final Token token = peek();
			return (token.kind == Kind.OP) && token.text.equals(text);
		}

		private void expectOp(final String text) {
			if (!isOp(text)) {
				throw error("expected " + text);
			}
			next();
		}

		private void expectWord(final String text) {
			if (!isWord(text)) {
				throw error("expected " + text);
			}
			next();
		}

		private String ident() {
			if (peek().kind != Kind.IDENT) {
				throw error("expected a name");
			}
			return next().text;
		}

		/**
		 * EOF also counts as a line end, and any following blank lines are skipped.
		 */
		private void endOfLine() {
			if ((peek().kind == Kind.NEWLINE) || (peek().kind == Kind.EOF)) {
				skipNewlines();
			} else {
				throw error("expected the end of the line");
			}
		}

		/**
		 * Reports the line and text of the token currently under the cursor.
		 */
		private TranspileException error(final String message) {
			return new TranspileException("line " + peek().line + ": " + message + " (at " + peek() + ")");
		}

		private Token peek() {
			return this.tokens.get(this.position);
		}

		private void skipLine() {
			while ((peek().kind != Kind.NEWLINE) && (peek().kind != Kind.EOF)) {
				next();
			}
			skipNewlines();
		}

		private void skipNewlines() {
			while (peek().kind == Kind.NEWLINE) {
				next();
			}
		}

		private Token next() {
			return this.tokens.get(this.position++);
		}
	}
}
