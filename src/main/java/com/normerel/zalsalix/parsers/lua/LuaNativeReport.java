package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.function.NativeJassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.lua.LuaState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the natives a script declares with the natives Lua can call and the
 * natives the engine has implemented.
 *
 * <p>{@link GlobalScope} knows what code the engine executes for each native id; the
 * Lua state says whether Lua can call a global with that name.</p>
 */
public final class LuaNativeReport {

	/**
	 * Matches lines whose first non-blank word is "native", optionally after "constant", and
	 * captures the name: "constant native GetUnitX takes unit u returns real" gives "GetUnitX".
	 * MULTILINE makes ^ match at each line, so a line beginning with "//" never matches.
	 */
	private static final Pattern DECLARATION = Pattern.compile("^\\s*(?:constant\\s+)?native\\s+(\\w+)",
			Pattern.MULTILINE);

	private final List<String> declared;
	private final List<String> callable = new ArrayList<>();
	private final List<String> withoutCode = new ArrayList<>();
	private final List<String> notInProgram = new ArrayList<>();
	private final List<String> hidden = new ArrayList<>();
	private final List<String> undeclared;

	private LuaNativeReport(final List<String> declared, final Collection<String> engineNatives) {
		this.declared = declared;
		this.undeclared = new ArrayList<>(engineNatives);
		this.undeclared.removeAll(new LinkedHashSet<>(declared));
	}

	private static void append(final StringBuilder description, final String label, final List<String> names) {
		// Empty groups add no line at all.
		if (!names.isEmpty()) {
			description.append('\n').append(label).append(": ").append(String.join(" ", names));
		}
	}

	/**
	 * Sorts every native the source declares into callable, without engine code, not in
	 * program or hidden.
	 */
	public static LuaNativeReport compute(final String source, final LuaEnvironment environment,
			final Collection<String> engineNatives) {
		final LuaNativeReport report = new LuaNativeReport(declaredNatives(source), engineNatives);
		final GlobalScope scope = environment.getGlobalScope();
		final LuaState lua = environment.lua();
		// Each declared name is put in exactly one group. Lua callability is tested first, so a
		// name Lua can call counts as callable whatever the engine has for it.
		for (final String name : report.declared) {
			// A name without a native id gets a null implementation and so lands in "not in
			// program".
			final Integer id = scope.getNativeIds().get(name);
			final NativeJassFunction implementation = id == null ? null : scope.getNativeById(id);
			if (isLuaFunction(lua, name)) {
				report.callable.add(name);
			}
			else if (implementation == null) {
				report.notInProgram.add(name);
			}
			else if (implementation.getImplementation() == null) {
				report.withoutCode.add(name);
			}
			else {
				report.hidden.add(name);
			}
		}
		return report;
	}

	/**
	 * The names of the natives the source declares, in order and without duplicates.
	 */
	public static List<String> declaredNatives(final String source) {
		// The LinkedHashSet keeps the order of first declaration and drops names declared again.
		final Set<String> names = new LinkedHashSet<>();
		final Matcher matcher = DECLARATION.matcher(source);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return new ArrayList<>(names);
	}

	/**
	 * Whether the named Lua global is a function.
	 */
	private static boolean isLuaFunction(final LuaState lua, final String name) {
		// getGlobal pushes the value, nil for an unknown name, so pop runs in finally to keep the
		// Lua stack balanced even if type throws.
		lua.getGlobal(name);
		try {
			// 6 is Lua's type tag for functions
			return lua.type(-1) == 6;
		}
		finally {
			lua.pop(1);
		}
	}

	/**
	 * Returns the summary followed by the names in each group.
	 */
	public String detail() {
		// Output is the summary line, then one line per non-empty group with space-separated
		// names. Callable and declared names are only counted, never listed.
		final StringBuilder description = new StringBuilder(summary());
		append(description, "without engine code", this.withoutCode);
		append(description, "not in program", this.notInProgram);
		append(description, "hidden", this.hidden);
		append(description, "undeclared", this.undeclared);
		return description.toString();
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getCallable() {
		return Collections.unmodifiableList(this.callable);
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getDeclared() {
		return Collections.unmodifiableList(this.declared);
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getHidden() {
		return Collections.unmodifiableList(this.hidden);
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getNotInProgram() {
		return Collections.unmodifiableList(this.notInProgram);
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getUndeclared() {
		return Collections.unmodifiableList(this.undeclared);
	}

	/**
	 * Returns the requested collection.
	 */
	public List<String> getWithoutCode() {
		return Collections.unmodifiableList(this.withoutCode);
	}

	/**
	 * Returns a one-line count of each group.
	 */
	public String summary() {
		final int declaredCount = this.declared.size();
		final int callableCount = this.callable.size();
		final int withoutCodeCount = this.withoutCode.size();
		final int notInProgramCount = this.notInProgram.size();
		final int hiddenCount = this.hidden.size();
		final int undeclaredCount = this.undeclared.size();
		return "Lua natives: " + declaredCount + " declared, " + callableCount
				+ " callable, "
				+ withoutCodeCount + " without engine code, " + notInProgramCount
				+ " not in program, "
				+ hiddenCount + " hidden, " + undeclaredCount + " engine natives undeclared";
	}

}
