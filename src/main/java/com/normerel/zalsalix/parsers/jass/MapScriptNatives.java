package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.definition.JassDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassNativeDefinitionBlock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the native declarations of a map script against the natives already declared and the natives available.
 */
final class MapScriptNatives {

    /*
     * Matches both `native Name` and `constant native Name` at the start of a line; group 1 is the native's name.
     */
    private static final Pattern NATIVE_DECLARATION = Pattern.compile("(?m)^\\s*(?:constant\\s+)?native\\s+(\\w+)");

    private MapScriptNatives() {
    }

    /**
     * The names `source` declares as natives, whether or not the script ever calls one of them.
     */
    public static Set<String> declaredIn(final String source) {
        final Set<String> names = new HashSet<>();
        final Matcher match = NATIVE_DECLARATION.matcher(source);
        // A name declared more than once appears once; a source with no declarations yields an
        // empty set.
        while (match.find()) {
            names.add(match.group(1));
        }
        return names;
    }

    /**
     * Returns the reason to reject the incoming definitions, or null if there is none: a native in `incoming` that is
     * already declared in `declared`, or one that is neither in `known` nor provided by the platform.
     */
    public static String refusal(final List<JassDefinitionBlock> declared, final List<JassDefinitionBlock> incoming,
                                 final Set<String> known) {
        // Only native blocks count, so a non-native definition sharing a name is never a conflict.
        final Set<String> declaredHere = new HashSet<>();
        for (final JassDefinitionBlock definition : declared) {
            if (definition instanceof JassNativeDefinitionBlock) {
                declaredHere.add(((JassNativeDefinitionBlock) definition).getName());
            }
        }
        // Stops at the first offending native in incoming order, so only one reason is ever
        // returned; empty or native-free input yields null.
        for (final JassDefinitionBlock definition : incoming) {
            if (!(definition instanceof JassNativeDefinitionBlock)) {
                continue;
            }
            final String name = ((JassNativeDefinitionBlock) definition).getName();
            // The duplicate check runs before the existence check, so a native that is both
            // repeated and unknown is reported as declared twice.
            if (declaredHere.contains(name)) {
                return "Native " + name + " is declared twice";
            }
            if (!known.contains(name) && !PlatformNatives.provides(name)) {
                return "Native " + name + " does not exist";
            }
        }
        return null;
    }
}
