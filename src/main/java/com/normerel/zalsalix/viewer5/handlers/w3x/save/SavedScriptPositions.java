package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.instruction.BeginFunctionInstruction;
import com.normerel.interpreter.ast.execution.instruction.JassInstruction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The script positions a saved game remembers, stored relative to the function
 * they point inside, together with a hash of each such function and the types
 * of the globals, so that the positions can be checked and translated when the
 * scripts are compiled again.
 */
final class SavedScriptPositions {
	/**
	 * Per instruction class, its non-static, non-transient fields except
	 * {@code lineNo} and {@code sourceFile}, sorted by name, as used by
	 * {@link Program#hash(int)}.
	 */
	private static final Map<Class<?>, List<Field>> HASHED_FIELDS = new HashMap<>();

	private SavedScriptPositions() {
		// only a namespace of static methods
	}

	/**
	 * Synchronized because HASHED_FIELDS is a plain HashMap shared by all programs.
	 */
	private static synchronized List<Field> hashedFields(final Class<?> instructionClass) {
		List<Field> fields = HASHED_FIELDS.get(instructionClass);
		if (fields == null) {
			fields = new ArrayList<>();
			// Walks up the superclasses so that inherited fields are described too.
			for (Class<?> type = instructionClass; type != null && type != Object.class; type = type.getSuperclass()) {
				for (final Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
						// the file name and the line number only belong to the compilation of the day
						if ("lineNo".equals(field.getName()) || "sourceFile".equals(field.getName())) {
							continue;
						}
						// Made accessible once here so that describe can read private fields.
						field.setAccessible(true);
						fields.add(field);
					}
				}
			}
			// getDeclaredFields has no guaranteed order, so the fields are sorted to keep the
			// description, and with it the hash, stable between runs; the declaring class breaks
			// ties between same-named fields of a class and its superclass.
			Collections.sort(fields, new Comparator<Field>() {
				@Override
				public int compare(final Field a, final Field b) {
					final int byName = a.getName().compareTo(b.getName());
					if (byName != 0) {
						return byName;
					}
					return a.getDeclaringClass().getName().compareTo(b.getDeclaringClass().getName());
				}
			});
			HASHED_FIELDS.put(instructionClass, fields);
		}
		return fields;
	}

	/**
	 * The index of the first scope whose size is greater than the given position,
	 * or {@code -1} if there is none.
	 */
	public static int inlineCodeScope(final List<Integer> scopeSizes, final int instructionPtr) {
		// Picks the first program large enough to hold the position: with sizes {100, 250},
		// position 50 gives 0, 120 gives 1 and 300 gives -1.
		for (int scope = 0; scope < scopeSizes.size(); scope++) {
			if (instructionPtr < scopeSizes.get(scope)) {
				return scope;
			}
		}
		return -1;
	}

	private static boolean isPointer(final String fieldName) {
		// Any field whose name contains "instructionp" in any case, such as instructionPtr, is
		// described as a pointer.
		return fieldName.toLowerCase(Locale.ROOT).contains("instructionp");
	}

	/**
	 * Checks whether the saved functions and global types still fit the current
	 * programs.
	 *
	 * @return {@code null} if the scripts still fit the save, or why not
	 */
	public static String mismatch(final Table saved, final List<Program> programs, final boolean lenient) {
		// Positions are matched by program index, so the counts must agree.
		if (saved.scopes.size() != programs.size()) {
			return "Saved with " + saved.scopes.size() + " script programs, the game has " + programs.size();
		}
		for (int scope = 0; scope < saved.scopes.size(); scope++) {
			// a missing program falls back to the first one, where missing functions are tolerated
			final Program program = programs.get(scope) != null ? programs.get(scope) : programs.get(0);
			// A lenient check tolerates missing functions in every program, not only in the
			// fallback.
			final boolean mergedScope = programs.get(scope) == null || lenient;
			for (final Entry entry : saved.scopes.get(scope).values()) {
				final Integer start = program.segmentOf(entry.key);
				if (start == null) {
					if (!mergedScope) {
						return "The scripts no longer have the function " + entry.key + " (" + entry.source + ")";
					}
				}
				else if (entry.exact && program.hash(start) != entry.hash) {
					// Only a function with a position past its first instruction must be
					// unchanged; one entered only at its start may differ.
					return "The function " + entry.key + " (" + entry.source + ") changed since the game was saved";
				}
			}
			// a global that is still there must still have its saved type
			if (scope < saved.globalTypes.size()) {
				final Map<String, Integer> ids = program.scope.getGlobalIds();
				for (final Map.Entry<String, String> global : saved.globalTypes.get(scope).entrySet()) {
					final Integer id = ids.get(global.getKey());
					if (id == null) {
						// A global that no longer exists is not a mismatch.
						continue;
					}
					final String type = program.scope.getAssignableGlobalById(id).getType().getName();
					if (!type.equals(global.getValue())) {
						return "The global " + global.getKey() + " is now " + type + ", it was " + global.getValue()
								+ " when the game was saved";
					}
				}
			}
		}
		return null;
	}

	/**
	 * The index of the program of the given scope, or {@code -1}.
	 */
	public static int scopeIndex(final List<Program> programs, final GlobalScope scope) {
		for (int i = 0; i < programs.size(); i++) {
			// Compared by identity, not by equals.
			if (programs.get(i).scope == scope) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the private instruction pointer of a {@code code} value by reflection.
	 */
	private static void setCodePointer(final CodeJassValue code, final int instructionPtr) {
		try {
			// Relies on the private field keeping exactly this name; otherwise this throws
			// IllegalStateException.
			final Field field = InstructionCodeJassValue.class.getDeclaredField("userFunctionInstructionPtr");
			field.setAccessible(true);
			field.set(code, instructionPtr);
		}
		catch (final ReflectiveOperationException exc) {
			throw new IllegalStateException(exc);
		}
	}

	/**
	 * A function that a saved position points inside.
	 */
	static final class Entry {
		final String key;
		final String source;
		final int savedStart;
		final int length;
		final long hash;
		/**
		 * Whether some position was saved past the function's first instruction; only
		 * then must the function's hash still match.
		 */
		boolean exact;

		public Entry(final String key, final String source, final int savedStart, final int length, final long hash,
				final boolean exact) {
			this.key = key;
			this.source = source;
			this.savedStart = savedStart;
			this.length = length;
			this.hash = hash;
			this.exact = exact;
		}
	}

	/**
	 * One save's function positions, in a form that can be written alongside it.
	 */
	static final class Table {
		/**
		 * One table per script program, in order.
		 */
		final List<Map<String, Entry>> scopes = new ArrayList<>();
		/**
		 * Per program, the type name of every global by its name.
		 */
		final List<Map<String, String>> globalTypes = new ArrayList<>();

		public Table() {
		}

		public static Table read(final DataInputStream stream, final boolean withGlobalTypes) throws IOException {
			final Table table = new Table();
			final int scopeCount = stream.readInt();
			for (int scope = 0; scope < scopeCount; scope++) {
				final Map<String, Entry> entries = new LinkedHashMap<>();
				final int entryCount = stream.readInt();
				for (int i = 0; i < entryCount; i++) {
					// Java evaluates the arguments left to right, so the reads follow the
					// constructor's parameter order, which is also the order write uses;
					// reordering either side corrupts every later entry.
					final Entry entry = new Entry(stream.readUTF(), stream.readUTF(), stream.readInt(), stream.readInt(),
							stream.readLong(), stream.readBoolean());
					entries.put(entry.key, entry);
				}
				table.scopes.add(entries);
			}
			// Without global types the list stays empty, and mismatch then skips the type check
			// for every program.
			if (withGlobalTypes) {
				final int globalScopeCount = stream.readInt();
				for (int scope = 0; scope < globalScopeCount; scope++) {
					final Map<String, String> globals = new LinkedHashMap<>();
					final int globalCount = stream.readInt();
					for (int i = 0; i < globalCount; i++) {
						globals.put(stream.readUTF(), stream.readUTF());
					}
					table.globalTypes.add(globals);
				}
			}
			return table;
		}

		/**
		 * Remembers the type of every global of every program.
		 */
		public void recordGlobals(final List<GlobalScope> scopes) {
			// Cleared so that a second call replaces the types rather than appending to them.
			globalTypes.clear();
			for (final GlobalScope scope : scopes) {
				final Map<String, String> globals = new LinkedHashMap<>();
				for (final Map.Entry<String, Integer> global : scope.getGlobalIds().entrySet()) {
					globals.put(global.getKey(), scope.getAssignableGlobalById(global.getValue()).getType().getName());
				}
				globalTypes.add(globals);
			}
		}

		public void write(final DataOutputStream stream) throws IOException {
			stream.writeInt(scopes.size());
			for (final Map<String, Entry> entries : scopes) {
				stream.writeInt(entries.size());
				for (final Entry entry : entries.values()) {
					// writeUTF throws UTFDataFormatException for a string over 65535 encoded
					// bytes.
					stream.writeUTF(entry.key);
					stream.writeUTF(entry.source);
					stream.writeInt(entry.savedStart);
					stream.writeInt(entry.length);
					stream.writeLong(entry.hash);
					stream.writeBoolean(entry.exact);
				}
			}
			// Global types are always written, so streams from write must be read with
			// withGlobalTypes set.
			stream.writeInt(globalTypes.size());
			for (final Map<String, String> globals : globalTypes) {
				stream.writeInt(globals.size());
				for (final Map.Entry<String, String> global : globals.entrySet()) {
					stream.writeUTF(global.getKey());
					stream.writeUTF(global.getValue());
				}
			}
		}
	}

	/**
	 * Collects into a {@link Table} the functions that the positions of threads
	 * and code values point inside, visiting each object once.
	 */
	static final class Recorder {
		private final List<Program> programs;
		private final Table table = new Table();
		private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());

		public Recorder(final List<Program> programs) {
			this.programs = programs;
			// One map per program, so table indexes match program indexes.
			for (int i = 0; i < programs.size(); i++) {
				table.scopes.add(new LinkedHashMap<String, Entry>());
			}
		}

		private void add(final int scope, final int segment, final boolean mid) {
			final Program program = programs.get(scope);
			final Map<String, Entry> entries = table.scopes.get(scope);
			Entry entry = entries.get(program.key(segment));
			if (entry == null) {
				entries.put(program.key(segment), new Entry(program.key(segment), program.source(segment),
						program.start(segment), program.length(segment), program.hash(segment), mid));
				return;
			}
			// exact only ever turns on; a later position at the start never clears it.
			if (mid) {
				entry.exact = true;
			}
		}

		// records the function containing a position; a position past its start marks it exact
		private void position(final int scope, final int instructionPtr) {
			if (instructionPtr < 0) {
				return;
			}
			final Program program = programs.get(scope);
			final int segment = program.segmentAt(instructionPtr);
			if (segment >= 0) {
				add(scope, segment, instructionPtr != program.start(segment));
				return;
			}
			// A position before the first function or past the end is treated as broken state.
			throw new IllegalStateException("Script position " + instructionPtr + " is in no function");
		}

		/**
		 * Remembers a user function.
		 */
		public void function(final int scope, final int start, final int instructionPtr) {
			// The start argument is passed on as a segment index; the function counts as entered
			// past its start when instructionPtr is not 0.
			add(scope, start, instructionPtr != 0);
		}

		/**
		 * Remembers the position inside an inlined {@code code} value.
		 */
		public void inlineCode(final CodeJassValue value) {
			if (!seen.add(value)) {
				return;
			}
			final Integer instructionPtr = value.getUserFunctionInstructionPtr();
			// Null or negative pointers are not recorded.
			if (instructionPtr == null || instructionPtr < 0) {
				return;
			}
			final List<Integer> sizes = new ArrayList<>();
			for (final Program program : programs) {
				sizes.add(program.size());
			}
			final int scope = inlineCodeScope(sizes, instructionPtr);
			if (scope >= 0) {
				position(scope, instructionPtr);
			}
		}

		public Table table() {
			return table;
		}

		/**
		 * Remembers where the given thread stands and the return addresses of its calls.
		 */
		public void thread(final JassThread thread) {
			if (!seen.add(thread)) {
				return;
			}
			final int scope = scopeIndex(programs, thread.globalScope);
			// Threads whose scope is in none of the programs are skipped.
			if (scope < 0) {
				return;
			}
			position(scope, thread.instructionPtr);
			// walk up the call stack and remember all return addresses
			JassStackFrame frame = thread.stackFrame;
			while (frame != null) {
				// Stops at the first negative return address; frames beyond it are not visited.
				if (frame.returnAddressInstructionPtr < 0) {
					break;
				}
				position(scope, frame.returnAddressInstructionPtr);
				frame = frame.stackBase;
			}
		}
	}

	/**
	 * One executable program: the flat instruction stream, carved into segments by
	 * its {@link BeginFunctionInstruction}s, one segment per function.
	 */
	static final class Program {
		/**
		 * Hashes cached by a function's first instruction, as {@code {length, hash}}.
		 */
		private static final Map<JassInstruction, long[]> FUNCTION_HASHES = Collections.synchronizedMap(new WeakHashMap<>());

		final GlobalScope scope;
		private final List<JassInstruction> instructions;
		/**
		 * The start of every segment, in ascending order of its instruction pointer, so
		 * that the segment a pointer is inside can be looked up by binary search.
		 */
		private final int[] starts;
		private final String[] keys;
		private final String[] sources;
		/**
		 * Segment indexes by their key.
		 */
		private final Map<String, Integer> segmentByKey = new HashMap<>();
		private final Map<Integer, Long> hashes = new HashMap<>();
		/**
		 * The names of the global and native ids, for describing them by name.
		 */
		private String[] globalNames;
		private String[] nativeNames;

		public Program(final GlobalScope scope) {
			this.scope = scope;
			this.instructions = scope.getInstructions();
			final List<Integer> beginIndexes = new ArrayList<>();
			// functions sharing a name get "#n" appended to keep their keys unique
			final List<String> keyList = new ArrayList<>();
			final List<String> sourceList = new ArrayList<>();
			final Map<String, Integer> seenCount = new HashMap<>();
			for (int i = 0; i < instructions.size(); i++) {
				final JassInstruction instruction = instructions.get(i);
				if (instruction instanceof BeginFunctionInstruction) {
					final BeginFunctionInstruction begin = (BeginFunctionInstruction) instruction;
					String key = begin.getName();
					final Integer seen = seenCount.get(key);
					final int overload = seen == null ? 0 : seen;
					// Same-named functions get keys in order of appearance, foo, foo#1, foo#2, so
					// reordering them swaps their keys.
					seenCount.put(key, overload + 1);
					if (overload != 0) {
						key = key + "#" + overload;
					}
					segmentByKey.put(key, beginIndexes.size());
					beginIndexes.add(i);
					keyList.add(key);
					// A missing source file is kept as an empty string so that write never gets
					// null.
					sourceList.add(begin.getSourceFile() == null ? "" : begin.getSourceFile());
				}
			}
			this.starts = new int[beginIndexes.size()];
			for (int i = 0; i < starts.length; i++) {
				starts[i] = beginIndexes.get(i);
			}
			this.keys = keyList.toArray(new String[0]);
			this.sources = sourceList.toArray(new String[0]);
		}

		private void appendPointer(final StringBuilder into, final int segment, final int instructionPtr) {
			final int target = segmentAt(instructionPtr);
			if (target < 0) {
				into.append(instructionPtr < 0 ? "none" : "outside");
			}
			else if (target == segment) {
				// An offset within the same function: position 57 in a segment starting at 50
				// gives "@7".
				into.append('@').append(instructionPtr - starts[segment]);
			}
			else {
				into.append("->").append(keys[target]).append('@').append(instructionPtr - starts[target]);
			}
		}

		private void describe(final StringBuilder into, final int segment, final JassInstruction instruction) {
			if (instruction == null) {
				into.append("null;");
				return;
			}
			into.append(instruction.getClass().getName());
			for (final Field field : hashedFields(instruction.getClass())) {
				final String name = field.getName();
				into.append('|').append(name).append('=');
				try {
					if (field.getType() == Integer.TYPE) {
						final int number = field.getInt(instruction);
						if (isPointer(name)) {
							// relative to its own function so that it survives the functions moving
							// around it, spelled out when it points into another
							appendPointer(into, segment, number);
						}
						else if ("globalId".equals(name)) {
							// by name, so that a global that only got another id still hashes the same
							into.append(globalName(number));
						}
						else if ("nativeId".equals(name)) {
							into.append(nativeName(number));
						}
						else {
							into.append(number);
						}
						continue;
					}
					describeValue(into, segment, field.get(instruction));
				}
				catch (final IllegalAccessException exc) {
					// the field was made accessible when it was collected
					throw new IllegalStateException(exc);
				}
			}
			into.append(';');
		}

		private void describeValue(final StringBuilder into, final int segment, final Object value) {
			if (value == null) {
				into.append("null");
				return;
			}
			if (value instanceof CodeJassValue) {
				final Integer instructionPtr = ((CodeJassValue) value).getUserFunctionInstructionPtr();
				// InstructionCodeJassValue is written as CodeJassValue, other kinds by their own class
				into.append(value.getClass() == InstructionCodeJassValue.class ? CodeJassValue.class.getName()
						: value.getClass().getName());
				into.append('(');
				appendPointer(into, segment, instructionPtr == null ? -1 : instructionPtr);
				into.append(')');
			}
			else if (value instanceof IntegerJassValue) {
				into.append("i(").append(((IntegerJassValue) value).getValue()).append(')');
			}
			else if (value instanceof RealJassValue) {
				// the exact bits rather than decimal digits
				into.append("r(").append(Double.doubleToLongBits(((RealJassValue) value).getValue())).append(')');
			}
			else if (value instanceof StringJassValue) {
				into.append("s(").append(((StringJassValue) value).getValue()).append(')');
			}
			else if (value instanceof BooleanJassValue) {
				into.append("b(").append(((BooleanJassValue) value).getValue()).append(')');
			}
			else if (value instanceof HandleJassValue) {
				// A handle contributes only its type name, not which object it is.
				into.append("h(").append(((HandleJassValue) value).getType().getName()).append(')');
			}
			else if (value instanceof JassType) {
				into.append("t(").append(((JassType) value).getName()).append(')');
			}
			else if (value instanceof String || value instanceof Integer || value instanceof Boolean || value instanceof Enum<?>) {
				into.append(value);
			}
			else {
				// anything else is described by its class name alone
				into.append(value.getClass().getName());
			}
		}

		private String globalName(final int globalId) {
			if (globalNames == null) {
				globalNames = namesOf(scope.getGlobalIds());
			}
			// An out-of-range id describes as, for example, "7?", so it still affects the hash.
			return globalId >= 0 && globalId < globalNames.length ? globalNames[globalId] : globalId + "?";
		}

		private static String[] namesOf(final Map<String, Integer> ids) {
			int size = 0;
			for (final Integer id : ids.values()) {
				// Sized by the largest id plus one; ids without a name stay null and describe as
				// "null".
				size = Math.max(size, id + 1);
			}
			final String[] names = new String[size];
			for (final Map.Entry<String, Integer> entry : ids.entrySet()) {
				names[entry.getValue()] = entry.getKey();
			}
			return names;
		}

		private String nativeName(final int nativeId) {
			if (nativeNames == null) {
				nativeNames = namesOf(scope.getNativeIds());
			}
			return nativeId >= 0 && nativeId < nativeNames.length ? nativeNames[nativeId] : nativeId + "?";
		}

		/**
		 * The hash of the segment's code, with jump addresses made relative so that code
		 * that only moved still hashes the same.
		 */
		public long hash(final int segment) {
			// Cached per segment within this program.
			final Long existing = hashes.get(segment);
			if (existing != null) {
				return existing;
			}
			// reuse a hash cached for the same first instruction if the length still matches
			final JassInstruction first = instructions.get(starts[segment]);
			final long[] known = FUNCTION_HASHES.get(first);
			if (known != null && known[0] == length(segment)) {
				hashes.put(segment, known[1]);
				return known[1];
			}
			final StringBuilder buffer = new StringBuilder();
			final int end = starts[segment] + length(segment);
			for (int i = starts[segment]; i < end; i++) {
				describe(buffer, segment, instructions.get(i));
			}
			// FNV-1a over the description
			long hash = 0xcbf29ce484222325L;
			for (int i = 0; i < buffer.length(); i++) {
				// Each UTF-16 char is XORed in whole rather than byte by byte; the multiplication
				// wraps modulo 2^64 as 64-bit FNV expects.
				hash ^= buffer.charAt(i);
				hash *= 0x100000001b3L;
			}
			hashes.put(segment, hash);
			FUNCTION_HASHES.put(first, new long[] { length(segment), hash });
			return hash;
		}

		/**
		 * The position of an instruction, if it is in this program.
		 */
		public int indexOf(final JassInstruction instruction) {
			// A BeginFunctionInstruction can only sit at a segment start, so those are checked
			// first.
			if (instruction instanceof BeginFunctionInstruction) {
				for (final int start : starts) {
					if (instructions.get(start) == instruction) {
						return start;
					}
				}
			}
			// Identity comparison, linear in the program size.
			for (int i = 0; i < instructions.size(); i++) {
				if (instructions.get(i) == instruction) {
					return i;
				}
			}
			return -1;
		}

		public JassInstruction instructionAt(final int instructionPtr) {
			return instructions.get(instructionPtr);
		}

		public String key(final int segment) {
			return keys[segment];
		}

		public int length(final int segment) {
			// The last segment runs to the end: starts {3, 10} in 25 instructions give lengths 7
			// and 15.
			return (segment + 1 < starts.length ? starts[segment + 1] : instructions.size()) - starts[segment];
		}

		/**
		 * The segment a position is inside, or {@code -1} for positions outside the
		 * program or before the first function.
		 */
		public int segmentAt(final int instructionPtr) {
			if (instructionPtr < 0 || instructionPtr >= instructions.size() || starts.length == 0
					|| instructionPtr < starts[0]) {
				return -1;
			}
			int index = Arrays.binarySearch(starts, instructionPtr);
			if (index < 0) {
				// A miss returns minus the insertion point minus one, so -index - 2 is the last
				// start below the position; with starts {3, 10, 20} and position 12 the search
				// gives -3 and this yields segment 1. The check against starts[0] above keeps the
				// result from going negative.
				index = -index - 2;
			}
			return index;
		}

		public int segmentCount() {
			return starts.length;
		}

		public Integer segmentOf(final String key) {
			return segmentByKey.get(key);
		}

		public int size() {
			return instructions.size();
		}

		public String source(final int segment) {
			return sources[segment];
		}

		public int start(final int segment) {
			return starts[segment];
		}
	}

	/**
	 * Translates saved positions into the current programs.
	 */
	static final class Mapping {
		/**
		 * Per program, per saved function, ordered by where the function used to start:
		 * {@code {savedStart, length, currentStart}}.
		 */
		private final List<int[][]> ranges = new ArrayList<>();

		/**
		 * Pairs every saved function with the start of the function of the same key in
		 * the current program.
		 */
		public Mapping(final Table saved, final List<Program> programs) {
			for (int scope = 0; scope < saved.scopes.size(); scope++) {
				final List<int[]> entries = new ArrayList<>();
				for (final Entry entry : saved.scopes.get(scope).values()) {
					final Program program = programs.get(scope);
					entries.add(new int[] { entry.savedStart, entry.length,
							program.start(program.segmentOf(entry.key)) });
				}
				// Sorted by saved start so that translate can binary-search; the ranges do not
				// overlap because they come from distinct segments of one program.
				Collections.sort(entries, new Comparator<int[]>() {
					@Override
					public int compare(final int[] a, final int[] b) {
						return Integer.compare(a[0], b[0]);
					}
				});
				ranges.add(entries.toArray(new int[0][]));
			}
		}

		/**
		 * Translates the positions of the given threads, their stack frames and the
		 * given code values, each object once.
		 */
		public void apply(final List<JassThread> threads, final List<CodeJassValue> codes,
				final List<Program> programs, final List<Integer> scopeSizes) {
			// Compared by identity; a thread, frame or code value reached twice must be shifted
			// only once, since translating an already translated position would move it again.
			final Set<Object> mutated = Collections.newSetFromMap(new IdentityHashMap<>());
			for (final JassThread thread : threads) {
				final int scope = scopeIndex(programs, thread.globalScope);
				if (scope < 0 || !mutated.add(thread)) {
					continue;
				}
				thread.instructionPtr = translate(scope, thread.instructionPtr);
				JassStackFrame frame = thread.stackFrame;
				// Stops at the first negative return address, where Recorder.thread also stops, so
				// only positions that were recorded get translated.
				while (frame != null && frame.returnAddressInstructionPtr >= 0) {
					if (mutated.add(frame)) {
						frame.returnAddressInstructionPtr = translate(scope, frame.returnAddressInstructionPtr);
					}
					frame = frame.stackBase;
				}
			}
			for (final CodeJassValue code : codes) {
				final Integer instructionPtr = code.getUserFunctionInstructionPtr();
				if (instructionPtr == null || instructionPtr < 0 || !mutated.add(code)) {
					continue;
				}
				// The pointer is still the saved one here, so its program is picked from the sizes
				// passed in rather than from the current programs.
				final int scope = inlineCodeScope(scopeSizes, instructionPtr);
				if (scope >= 0) {
					setCodePointer(code, translate(scope, instructionPtr));
				}
			}
		}

		public int translate(final int scope, final int instructionPtr) {
			if (instructionPtr < 0) {
				// negative positions are kept as they are
				return instructionPtr;
			}
			final int[][] entries = ranges.get(scope);
			int lower = 0;
			int upper = entries.length - 1;
			while (lower <= upper) {
				final int middle = (lower + upper) >>> 1;
				final int savedStart = entries[middle][0];
				if (instructionPtr < savedStart) {
					upper = middle - 1;
				}
				else if (instructionPtr < savedStart + entries[middle][1]) {
					// Keeps the offset inside the function: the range {50, 20, 80} maps position
					// 57 to 57 - 50 + 80 = 87.
					return instructionPtr - savedStart + entries[middle][2];
				}
				else {
					lower = middle + 1;
				}
			}
			// Every position passed here must lie in a function the Recorder put into the saved
			// table, or restoring stops here.
			throw new IllegalStateException(
					"Script position " + instructionPtr + " of program " + scope + " is in no saved function");
		}
	}
}
