package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.util.Log;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes an object graph as a header followed by bodies.
 * <p>
 * The header holds the object count, then each class with its fields, each
 * named by declaring class, field name and type, then one table entry per
 * object. A scalar value is stored in its entry; any other object holds its
 * kind there and its contents in a body. References are ids into the table,
 * counted from 1, so 0 means no object.
 * <p>
 * When read, saved classes and fields are matched to this engine's by name, so
 * a save stays readable after fields are added, renamed or moved. Renamed
 * classes and fields map through the former-name tables and
 * {@link SavedFormerly}; added fields get their {@link SavedDefault}.
 */
public final class SavedObjectGraph {

	private static final String COMMON_ENVIRONMENT = "com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$";

	// The kinds are stored in the table, so their values must not change.
	private static final byte KIND_OBJECT = 0;
	/**
	 * The length goes in the table, the elements in the body.
	 */
	private static final byte KIND_ARRAY = 1;
	private static final byte KIND_STRING = 2;
	private static final byte KIND_BOX = 3;
	private static final byte KIND_ENUM = 4;
	/**
	 * A Class object, stored by name, with no body.
	 */
	private static final byte KIND_CLASS = 5;
	/**
	 * Stored by a name the Rules resolve; the body says whether fields follow.
	 */
	private static final byte KIND_EXTERNAL = 6;
	/**
	 * Rebuilt as an ArrayList, LinkedList or ArrayDeque, in saved order.
	 */
	private static final byte KIND_LIST = 7;
	// A HashSet, LinkedHashSet, TreeSet or a Collections wrapper set.
	private static final byte KIND_HASH_COLLECTION = 8;
	// A HashMap, LinkedHashMap, TreeMap, LinkedTreeMap, IdentityHashMap or a
	// Collections wrapper map. The stored class picks which one is built.
	private static final byte KIND_MAP = 9;
	/**
	 * The table holds the enum class, or the whole map serialized when it is empty.
	 */
	private static final byte KIND_ENUM_MAP = 10;
	/**
	 * The table holds the enum class, or the whole set serialized when it is empty.
	 */
	private static final byte KIND_ENUM_SET = 11;
	/**
	 * A JDK object with no other form, Java-serialized into the table; it has no body.
	 */
	private static final byte KIND_SERIALIZED = 12;
	// Stored in the table whole, with its order, position and limit.
	private static final byte KIND_BYTE_BUFFER = 13;

	/** The reference returned for an object left out of the save. */
	private static final int DROPPED = -1;

	/**
	 * The first format whose class names map through
	 * {@link #FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT}.
	 */
	private static final int FORMAT_TIMER_EVENT_NAMED = 4;

	private static final int NEWEST_FORMAT = Integer.MAX_VALUE;

	// Limits on counts read from a save, so a corrupt one fails instead of
	// exhausting the reader.
	private static final int MAX_OBJECTS = 64 * 1024 * 1024;
	private static final int MAX_CLASSES = 1024 * 1024;
	private static final int MAX_FIELDS = 64 * 1024;
	/**
	 * Also bounds collection and map counts and byte buffer lengths.
	 */
	private static final int MAX_ARRAY = 64 * 1024 * 1024;

	/**
	 * Byte strings longer than this are read in steps of this size.
	 */
	private static final int READ_CHUNK = 1024 * 1024;

	private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
	private static final Map<Class<?>, FieldPlan> FIELD_PLANS = new ConcurrentHashMap<>();
	// Whether a class holds nothing a save can store.
	private static final Map<Class<?>, Boolean> UNSTORABLE_CLASSES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Boolean> LIST_TYPES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Boolean> HASH_COLLECTIONS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Boolean> MAP_TYPES = new ConcurrentHashMap<>();

	// The object count of the last save written, which sizes the next writer's ids.
	private static int lastObjectCount = 64 * 1024;

	/** The integral array types, which a saved field may convert between. */
	private static final Map<String, Class<?>> INTEGRAL_ARRAYS = new HashMap<>();

	/** The primitive types a saved field can hold. */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

	/** Classes renamed since older saves, by their former names. */
	private static final Map<String, String> FORMER_CLASS_NAMES = new HashMap<>();

	/** Fields renamed since older saves, keyed by their current class and name. */
	private static final Map<String, String[]> FORMER_FIELD_NAMES = new HashMap<>();

	// Anonymous classes whose numbers differ in saves before and since
	// FORMAT_TIMER_EVENT_NAMED.
	private static final Map<String, String> FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT = new HashMap<>();
	private static final Map<String, String> FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT = new HashMap<>();

	private static final Pattern ANONYMOUS_NAME = Pattern.compile(".*\\$\\d+(\\$.*)?");

	static {
		for (final Class<?> type : new Class<?>[] { int[].class, long[].class, short[].class, byte[].class,
				char[].class }) {
			// Keyed by JVM name, such as "[I" for int[].
			SavedObjectGraph.INTEGRAL_ARRAYS.put(type.getName(), type);
		}
		for (final Class<?> t : new Class<?>[] { int.class, float.class, boolean.class, long.class, double.class,
				short.class, byte.class, char.class }) {
			// Keyed by name, such as "int", so a field key's type part can be told apart from a
			// class name.
			SavedObjectGraph.PRIMITIVES.put(t.getName(), t);
		}
	}

	static {
		// Anonymous and test classes that have since been named or moved. A save holding
		// "CSimulation$1" reads it as CSimulation$FogUpdateTimer.
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$7",
				"com.normerel.zalsalix.parsers.jass.TriggerNatives$TimerEventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put("com.normerel.zalsalix.util.SubscriberSetNotifier$1",
				"com.normerel.zalsalix.util.SubscriberSetNotifier$SubscriberSet");
		SavedObjectGraph.FORMER_CLASS_NAMES.put("com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer$1",
				"com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer$IdleFogTimer");
		SavedObjectGraph.FORMER_CLASS_NAMES.put("com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer$2",
				"com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer$FogGpuUpdateTimer");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation$1",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation$FogUpdateTimer");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation$2",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation$TimeOfDayEventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.test.CAbilityChannelTest",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.CAbilityChannel");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.test.CBehaviorChannelTest",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.channel.CBehaviorChannel");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.test.CAbilityCarrionSwarmDummy",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.dreadlord.CAbilityCarrionSwarmDummy");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.test.CBehaviorCarrionSwarmDummy",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.undead.dreadlord.CBehaviorCarrionSwarmDummy");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion$1",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion$EnterRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion$2",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion$LeaveRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog$1",
				"com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog$EventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton$1",
				"com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton$EventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$1",
				"com.normerel.interpreter.ast.scope.GlobalScope$ScriptVariableRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$2",
				"com.normerel.interpreter.ast.scope.GlobalScope$GlobalVariableRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES.put(
				"com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent$1",
				"com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent$DoNothing");
		SavedObjectGraph.FORMER_CLASS_NAMES.put("com.normerel.interpreter.ast.value.CodeJassValue",
				"com.normerel.interpreter.ast.value.InstructionCodeJassValue");

		// The captured variables of the formerly anonymous registrations.
		SavedObjectGraph.FORMER_FIELD_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$ScriptVariableRegistration#named",
				new String[] { "val$named" });
		SavedObjectGraph.FORMER_FIELD_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$ScriptVariableRegistration#variableEvent",
				new String[] { "val$variableEvent" });
		SavedObjectGraph.FORMER_FIELD_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$GlobalVariableRegistration#assignableGlobal",
				new String[] { "val$assignableGlobal" });
		SavedObjectGraph.FORMER_FIELD_NAMES.put(
				"com.normerel.interpreter.ast.scope.GlobalScope$GlobalVariableRegistration#variableEvent",
				new String[] { "val$variableEvent" });

		SavedObjectGraph.FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$8",
				"com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerExpireTriggerEvent");
		SavedObjectGraph.FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$9",
				"com.normerel.zalsalix.parsers.jass.PlayerNatives$ObserverTimer");
		SavedObjectGraph.FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$14",
				"com.normerel.zalsalix.parsers.jass.TriggerNatives$TickEventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$15",
				"com.normerel.zalsalix.parsers.jass.TriggerNatives$UnitTickEventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$8",
				"com.normerel.zalsalix.parsers.jass.PlayerNatives$ObserverTimer");
		SavedObjectGraph.FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$13",
				"com.normerel.zalsalix.parsers.jass.TriggerNatives$TickEventRegistration");
		SavedObjectGraph.FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT.put(
				"com.normerel.zalsalix.parsers.jass.Jass2$CommonEnvironment$14",
				"com.normerel.zalsalix.parsers.jass.TriggerNatives$UnitTickEventRegistration");
	}

	private SavedObjectGraph() {
	}

	/**
	 * Negative counts and counts above max, such as -1 or a corrupt two billion, fail before
	 * anything is allocated from them.
	 */
	private static int boundedCount(final int count, final int max) {
		if (count < 0 || count > max) {
			throw new IllegalStateException("A saved count of " + count + " is out of range");
		}
		return count;
	}

	/** Boxes an integral value as the given primitive type. */
	private static Object boxed(final Class<?> type, final long value) {
		// The value is narrowed without a check; the callers here check it with fits first.
		if (type == long.class) {
			return Long.valueOf(value);
		}
		if (type == int.class) {
			return Integer.valueOf((int) value);
		}
		if (type == short.class) {
			return Short.valueOf((short) value);
		}
		if (type == byte.class) {
			return Byte.valueOf((byte) value);
		}
		return Character.valueOf((char) value);
	}

	/** Whether an integral value fits the given primitive type. */
	private static boolean fits(final Class<?> type, final long value) {
		// Whether narrowing keeps the value: 300 fits a short but not a byte, and -1 fits a byte
		// but not a char, whose range is 0 to 65535.
		return type == long.class || (type == int.class && value == (int) value)
				|| (type == short.class && value == (short) value) || (type == byte.class && value == (byte) value)
				|| (type == char.class && value == (char) value);
	}

	/**
	 * Checks that a save's classes still match this engine's, without building any
	 * object.
	 */
	public static void checkClassesMatch(final byte[] header) throws IOException {
		// Integer.MAX_VALUE reads names as the newest format.
		checkClassesMatch(header, Integer.MAX_VALUE);
	}

	/** Checks a class table saved in {@code format} against this engine's classes. */
	public static void checkClassesMatch(final byte[] header, final int format) throws IOException {
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
		in.readInt(); // The object count is not needed for this.
		final int classCount = in.readInt();
		for (int i = 0; i < classCount; i++) {
			final String name = in.readUTF();
			final int fieldCount = boundedCount(in.readInt(), MAX_FIELDS);
			final String[] keys = new String[fieldCount];
			for (int f = 0; f < fieldCount; f++) {
				keys[f] = in.readUTF();
			}
			// Resolving the fields loads each class and fails when a class or field no longer
			// matches.
			newClassInfo(name, keys, format).fields();
		}
	}

	/** Reads a class entry's name and field keys as the save's format named them. */
	private static ClassInfo newClassInfo(final String name, final String[] keys, final int format) {
		for (int i = 0; i < keys.length; i++) {
			// A key is declaring class, '#', name, '#', type, and only the class part is mapped. A
			// key that starts with '#' is left as it is.
			final int separator = keys[i].indexOf('#');
			if (separator > 0) {
				keys[i] = classNameInFormat(keys[i].substring(0, separator), format) + keys[i].substring(separator);
			}
		}
		return new ClassInfo(classNameInFormat(name, format), keys);
	}

	/**
	 * A saved class and its field keys, matched to this engine's class and fields
	 * when first needed.
	 * <p>
	 * A saved field is found by its declaring class and name, under a former name,
	 * in a superclass it moved up to, or in a {@link SavedComponent} that now holds
	 * it. One no longer found is still read, to move past its value.
	 */
	static final class ClassInfo {
		private final String name;
		private final String[] fieldKeys;
		private Class<?> type;
		private Field[] fields;
		/**
		 * How each saved value is read, kept even for fields that are gone.
		 */
		private Class<?>[] storedTypes;
		/** The component holding each field, null where the object itself does. */
		private Field[] components;
		/**
		 * Fields of this class that the save did not hold.
		 */
		private Field[] addedFields;
		private Set<String> addedFieldNames;
		/**
		 * So the warning is logged once per class in each read.
		 */
		private boolean addedFieldsReported;

		private ClassInfo(final String name, final String[] fieldKeys) {
			this.name = name;
			this.fieldKeys = fieldKeys;
		}

		/**
		 * Resolving the fields first is what fills addedFieldNames.
		 */
		private Set<String> addedFieldNames() throws IOException {
			fields();
			return this.addedFieldNames;
		}

		/**
		 * Gives an object's fields that the save did not hold the defaults
		 * {@link SavedDefault} gives them.
		 */
		private void applyAddedFieldDefaults(final Object object) throws IOException {
			if (this.addedFieldNames().isEmpty()) {
				return;
			}
			if (!this.addedFieldsReported) {
				this.addedFieldsReported = true;
				Log.warn("Saved game: " + this.name + " gets defaults for " + this.addedFieldNames);
			}
			try {
				for (final Field field : this.addedFields) {
					final Object value = SavedObjectGraph.defaultValue(field);
					// A field with no default keeps its allocated state, zero or null for an
					// object built without a constructor.
					if (value != null) {
						field.set(object, value);
					}
				}
			}
			catch (IllegalAccessException | IllegalArgumentException e) {
				throw new IOException("Defaults for " + this.name, e);
			}
		}

		private Field[] fields() throws IOException {
			// Resolved once, on first use, and reused for every object of the class.
			Field[] resolved = this.fields;
			if (resolved == null) {
				final Class<?> type = this.type();
				final LinkedHashMap<String, Field> byKey = new LinkedHashMap<>();
				// Each field under the names it had before, from SavedFormerly or
				// FORMER_FIELD_NAMES.
				final Map<String, Field> formerlyKeys = new HashMap<>();
				for (final Field field : SavedObjectGraph.fieldsOf(type)) {
					final String className = field.getDeclaringClass().getName();
					byKey.put(className + '#' + field.getName(), field);
					final SavedFormerly renamed = field.getAnnotation(SavedFormerly.class);
					final String[] formerNames;
					if (renamed != null) {
						formerNames = renamed.value();
					}
					else {
						formerNames = SavedObjectGraph.FORMER_FIELD_NAMES.get(className + '#' + field.getName());
					}
					if (formerNames != null) {
						for (final String old : formerNames) {
							formerlyKeys.put(className + '#' + old, field);
						}
					}
				}
				resolved = new Field[this.fieldKeys.length];
				final Class<?>[] storedTypes = new Class<?>[this.fieldKeys.length];
				final Field[] components = new Field[this.fieldKeys.length];
				// The fields filled through a component, each at most once.
				final Set<Field> filledViaHolders = new HashSet<>();
				boolean droppedSuper = false;
				for (int i = 0; i < this.fieldKeys.length; i++) {
					// A limit of 3 keeps the type name whole, as in "a.B#count#int".
					final String[] parts = this.fieldKeys[i].split("#", 3);
					if (parts.length != 3) {
						throw new IllegalStateException("Bad field key " + this.fieldKeys[i]);
					}
					// Former names of the declaring class are mapped before the lookup.
					final String key = SavedObjectGraph.currentClassName(parts[0]) + '#' + parts[1];
					// Each match is removed, so what is left in byKey at the end is what the save
					// did not hold.
					Field field = byKey.remove(key);
					if (field == null) {
						// Under a name the field had before.
						field = formerlyKeys.get(key);
						if (field == null) {
							// Moved up into a superclass of the class that declared it.
							field = SavedObjectGraph.movedUp(type, SavedObjectGraph.currentClassName(parts[0]), parts[1],
									byKey);
						}
						if (field == null) {
							// Moved into a component, which must be marked SavedComponent and
							// declared by the saved owner.
							final Field holder = SavedObjectGraph.componentHolding(type,
									SavedObjectGraph.currentClassName(parts[0]), parts[1]);
							components[i] = holder;
							if (holder != null) {
								field = SavedObjectGraph.fieldNamed(holder.getType(), parts[1]);
								// Two saved keys reaching one component field would read two
								// values into it.
								if (!filledViaHolders.add(field)) {
									throw new IOException("Two saved fields fill " + field);
								}
							}
						}
						else if (byKey.remove(field.getDeclaringClass().getName() + '#' + field.getName()) == null) {
							// The field's current key was saved as well: two values for one field.
							throw new IOException("Two saved fields fill " + field);
						}
					}
					final Class<?> saved = SavedObjectGraph.PRIMITIVES.get(parts[2]);
					if (field == null) {
						// Gone: the value is still read, to move past it.
						droppedSuper |= !SavedObjectGraph.declaredAbove(type,
								SavedObjectGraph.currentClassName(parts[0]));
						// Object.class stands for a 4-byte reference, which is how every
						// non-primitive value is stored.
						storedTypes[i] = saved == null ? Object.class : saved;
						continue;
					}
					// Fails now, before any object is read, when the field's type changed in a way
					// the save cannot fill.
					SavedObjectGraph.checkTypeFits(field, parts[2], saved);
					resolved[i] = field;
					// For a primitive, the saved type decides what is read; for a reference, the
					// field's own type is kept.
					storedTypes[i] = saved == null ? field.getType() : saved;
				}
				if (type.isArray() || type.isEnum()) {
					// Arrays and enums are saved without fields, so none of their fields counts as
					// added.
					byKey.clear();
				}
				// An anonymous class is matched by its synthetic name, so one that lost or
				// gained fields of its own cannot be read.
				if (SavedObjectGraph.isAnonymous(type)
						&& (droppedSuper || SavedObjectGraph.declaresAny(type, byKey.values()))) {
					throw new IllegalStateException("The anonymous class " + this.name + " changed since the save");
				}
				// What this class holds that the save knows nothing of.
				this.addedFields = byKey.values().toArray(new Field[0]);
				this.addedFieldNames = new HashSet<>();
				for (final Field field : this.addedFields) {
					this.addedFieldNames.add(field.getName());
					// Fails now if a default cannot be made for it.
					SavedObjectGraph.defaultValue(field);
				}
				this.storedTypes = storedTypes;
				this.components = components;
				this.fields = resolved;
			}
			return resolved;
		}

		private Class<?>[] storedTypes() throws IOException {
			this.fields();
			return this.storedTypes;
		}

		private Class<?> type() throws IOException {
			if (this.type == null) {
				this.type = SavedObjectGraph.classForName(this.name);
			}
			return this.type;
		}
	}

	private static boolean isIntegral(final Class<?> primitive) {
		return primitive == int.class || primitive == long.class || primitive == short.class
				|| primitive == byte.class || primitive == char.class;
	}

	/**
	 * Checks a field against the type it was saved as. An integral value or array
	 * may go to another integral type, and an object to a field that can hold the
	 * saved class; anything else does not load.
	 */
	private static void checkTypeFits(final Field field, final String savedName, final Class<?> primitive)
			throws IOException {
		final Class<?> now = field.getType();
		if (now.getName().equals(savedName)) {
			return;
		}
		// An integral array may go to any integral array type, and an integral primitive to any
		// integral primitive. Float, double and boolean must match exactly.
		if (SavedObjectGraph.INTEGRAL_ARRAYS.containsKey(savedName)
				? SavedObjectGraph.INTEGRAL_ARRAYS.containsValue(now)
				: (SavedObjectGraph.isIntegral(primitive) && SavedObjectGraph.isIntegral(now))) {
			return;
		}
		// A reference is accepted when the saved class, under its current name, can be assigned to
		// the field.
		if (primitive == null && !now.isPrimitive()) {
			final Class<?> savedClass;
			try {
				final String saved = SavedObjectGraph.currentClassName(savedName);
				SavedClassNames.require(saved);
				// The class is loaded without being initialized.
				savedClass = Class.forName(saved, false, SavedObjectGraph.class.getClassLoader());
			}
			catch (final ClassNotFoundException e) {
				throw new IOException("The saved type " + savedName + " of " + field + " is gone", e);
			}
			if (now.isAssignableFrom(savedClass)) {
				return;
			}
		}
		throw new IOException(field + " was saved as " + savedName);
	}

	private static Class<?> classForName(final String name) throws IOException {
		final String current = SavedObjectGraph.currentClassName(name);
		SavedClassNames.require(current);
		try {
			return Class.forName(current, false, SavedObjectGraph.class.getClassLoader());
		}
		catch (ClassNotFoundException e) {
			throw new IOException("This engine has no class " + name, e);
		}
	}

	/** Maps a class name as a save of the given format wrote it to its later name. */
	public static String classNameInFormat(final String name, final int format) {
		// Formats 3 and older read the before table, 4 and newer the since one.
		// "Jass2$CommonEnvironment$8" is CTimerExpireTriggerEvent in a format 3 save and
		// PlayerNatives$ObserverTimer in a format 4 one.
		final Map<String, String> table = format < SavedObjectGraph.FORMAT_TIMER_EVENT_NAMED
				? SavedObjectGraph.FORMER_CLASS_NAMES_BEFORE_NAMED_TIMER_EVENT
				: SavedObjectGraph.FORMER_CLASS_NAMES_SINCE_NAMED_TIMER_EVENT;
		final String renamed = table.get(name);
		return renamed != null ? renamed : name;
	}

	private static String currentClassName(final String name) {
		// Applied whatever the format, after classNameInFormat.
		final String renamed = SavedObjectGraph.FORMER_CLASS_NAMES.get(name);
		return renamed != null ? renamed : name;
	}

	/** The {@link SavedComponent} field of a class whose type now holds a saved field. */
	private static Field componentHolding(final Class<?> type, final String owner, final String name) {
		for (final Field field : fieldsOf(type)) {
			if (field.getAnnotation(SavedComponent.class) != null
					&& field.getDeclaringClass().getName().equals(owner)
					&& fieldNamed(field.getType(), name) != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Copies an integral array into a new one of another integral type, or returns
	 * null when a value does not fit.
	 */
	public static Object convertIntegralArray(final Object array, final Class<?> arrayType) {
		final Class<?> component = arrayType.getComponentType();
		final int length = Array.getLength(array);
		final Object converted = Array.newInstance(component, length);
		for (int i = 0; i < length; i++) {
			final Object element = Array.get(array, i);
			final long value;
			// A Character is not a Number, so it is read on its own.
			if (element instanceof Character) {
				value = ((Character) element).charValue();
			}
			else {
				value = ((Number) element).longValue();
			}
			// One element out of range fails the whole array: a long[] holding 300 cannot become a
			// byte[].
			if (!fits(component, value)) {
				return null;
			}
			Array.set(converted, i, boxed(component, value));
		}
		return converted;
	}

	/** Whether a class named {@code owner} is a superclass of {@code type}. */
	private static boolean declaredAbove(final Class<?> type, final String owner) {
		// The search starts above type, so a field saved as declared by type itself does not
		// count.
		for (Class<?> above = type.getSuperclass(); above != null; above = above.getSuperclass()) {
			if (above.getName().equals(owner)) {
				return true;
			}
		}
		return false;
	}

	private static boolean declaresAny(final Class<?> type, final Collection<Field> fields) {
		for (final Field field : fields) {
			if (field.getDeclaringClass() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The value a field the save did not hold gets: its {@link SavedDefault}, an
	 * empty container for a final collection or map, or null.
	 */
	private static Object defaultValue(final Field field) throws IOException {
		final Class<?> type = field.getType();
		final SavedDefault annotation = field.getAnnotation(SavedDefault.class);
		if (annotation != null) {
			return parseDefault(field, type, annotation.value());
		}
		// A final collection or map with no SavedDefault gets a new empty one rather than null.
		if (Modifier.isFinal(field.getModifiers())
				&& (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))) {
			return emptyContainer(field, type);
		}
		return null;
	}

	private static Object emptyContainer(final Field field, final Class<?> type) throws IOException {
		// A concrete class is made through its no-argument constructor.
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				final Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			}
			catch (final ReflectiveOperationException e) {
				throw new IOException("No empty " + type.getName() + " for " + field + "; implement SavedAddedFields",
						e);
			}
		}
		// For an interface or abstract type, the first class it can hold wins. A Collection or
		// List gets an ArrayList, a Set a HashSet, a Queue or Deque an ArrayDeque, a Map a
		// HashMap, a SortedSet a TreeSet and a SortedMap a TreeMap.
		if (type.isAssignableFrom(ArrayList.class)) {
			return new ArrayList<>();
		}
		if (type.isAssignableFrom(HashSet.class)) {
			return new HashSet<>();
		}
		if (type.isAssignableFrom(ArrayDeque.class)) {
			return new ArrayDeque<>();
		}
		if (type.isAssignableFrom(HashMap.class)) {
			return new HashMap<>();
		}
		if (type.isAssignableFrom(TreeSet.class)) {
			return new TreeSet<>();
		}
		if (type.isAssignableFrom(TreeMap.class)) {
			return new TreeMap<>();
		}
		throw new IOException("No empty " + type.getName() + " for " + field + "; implement SavedAddedFields");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object parseDefault(final Field field, final Class<?> type, final String value)
			throws IOException {
		try {
			// A parse failure, such as "abc" for an int, throws IllegalArgumentException and
			// becomes an IOException naming the field.
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value);
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(value);
			}
			if (type == boolean.class || type == Boolean.class) {
				return Boolean.valueOf(value);
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(value);
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(value);
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(value);
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(value);
			}
			// A char default must be exactly one character; any other length falls through to the
			// error below.
			if ((type == char.class || type == Character.class) && value.length() == 1) {
				return value.charAt(0);
			}
			if (type == String.class) {
				return value;
			}
			if (type.isEnum()) {
				return Enum.valueOf((Class) type, value);
			}
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("Bad SavedDefault \"" + value + "\" on " + field, e);
		}
		throw new IOException("SavedDefault does not fit " + field);
	}

	/** A field's key in the class table: declaring class, name and type. */
	private static String fieldKey(final Field field) {
		// For example "a.B#count#int". The reader splits it on '#' into these three parts.
		return field.getDeclaringClass().getName() + "#" + field.getName() + "#" + field.getType().getName();
	}

	private static Field fieldNamed(final Class<?> type, final String name) {
		for (final Field field : fieldsOf(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The saved fields of a class and its superclasses up to the JDK's: all but the
	 * static and {@link SavedTransient} ones, made accessible.
	 */
	public static List<Field> fieldsOf(final Class<?> type) {
		// Cached per class. Subclass fields come first, and this order is the order fields are
		// written and keyed.
		List<Field> fields = FIELDS.get(type);
		if (fields == null) {
			fields = new ArrayList<>();
			for (Class<?> declaring = type; declaring != null
					&& !declaring.getName().startsWith("java."); declaring = declaring.getSuperclass()) {
				for (final Field field : declaring.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && field.getAnnotation(SavedTransient.class) == null) {
						field.setAccessible(true);
						fields.add(field);
					}
				}
			}
			FIELDS.put(type, fields);
		}
		return fields;
	}

	private static boolean isAnonymous(final Class<?> type) {
		// Matches a name with a '$' and digits segment: "a.B$1" and "a.B$1$C" match, "a.B$C" does
		// not.
		return ANONYMOUS_NAME.matcher(type.getName()).matches();
	}

	private static boolean isHashCollection(final Class<?> type) {
		Boolean known = HASH_COLLECTIONS.get(type);
		if (known == null) {
			known = isHashCollectionByName(type);
			HASH_COLLECTIONS.put(type, known);
		}
		return known;
	}

	private static boolean isHashCollectionByName(final Class<?> type) {
		return type == HashSet.class || type == LinkedHashSet.class || type == TreeSet.class
				|| (type.getName().startsWith("java.util.Collections$") && Set.class.isAssignableFrom(type));
	}

	private static boolean isListType(final Class<?> type) {
		Boolean known = LIST_TYPES.get(type);
		if (known == null) {
			known = isListTypeByName(type);
			LIST_TYPES.put(type, known);
		}
		return known;
	}

	private static boolean isListTypeByName(final Class<?> type) {
		return type == ArrayList.class || type == LinkedList.class || type == ArrayDeque.class
				|| (type.getName().startsWith("java.util.Collections$") && Collection.class.isAssignableFrom(type)
						&& !Set.class.isAssignableFrom(type))
				|| type.getName().equals("java.util.Arrays$ArrayList")
				|| type.getName().startsWith("java.util.ImmutableCollections$List");
	}

	private static boolean isMapType(final Class<?> type) {
		Boolean known = MAP_TYPES.get(type);
		if (known == null) {
			known = isMapTypeByName(type);
			MAP_TYPES.put(type, known);
		}
		return known;
	}

	private static boolean isMapTypeByName(final Class<?> type) {
		return type == HashMap.class || type == LinkedHashMap.class || type == TreeMap.class
				|| type == LinkedTreeMap.class || type == IdentityHashMap.class
				|| (type.getName().startsWith("java.util.Collections$") && Map.class.isAssignableFrom(type));
	}

	private static Object javaDeserialize(final byte[] bytes) throws IOException {
		try (ObjectInputStream in = new SavedClassNames.Stream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
		catch (final ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private static byte[] javaSerialize(final Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** The list class a saved list is rebuilt as. */
	private static String listName(final Class<?> type) {
		// LinkedList and ArrayDeque keep their class. Every other list is read back as a
		// modifiable ArrayList.
		if (type != LinkedList.class && type != ArrayDeque.class) {
			return ArrayList.class.getName();
		}
		return type.getName();
	}

	/** The map class a saved map is rebuilt as. */
	private static String mapName(final Class<?> type) {
		// These four keep their class; every other map, wrappers included, is read back as a
		// HashMap.
		if (type != LinkedHashMap.class && type != TreeMap.class && type != LinkedTreeMap.class
				&& type != IdentityHashMap.class) {
			return HashMap.class.getName();
		}
		return type.getName();
	}

	/**
	 * A field of the given name in a superclass of {@code owner}, for a field saved
	 * as declared by {@code owner} that has since moved up.
	 */
	private static Field movedUp(final Class<?> type, final String owner, final String name,
			final Map<String, Field> byKey) {
		boolean above = false;
		// The search looks only above owner, since a field saved as declared by owner can only
		// have moved into one of owner's superclasses.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			if (above) {
				// Looked up in byKey, so a field already matched to another saved key is not taken
				// twice.
				final Field field = byKey.get(current.getName() + "#" + name);
				if (field != null) {
					return field;
				}
			}
			else if (current.getName().equals(owner)) {
				above = true;
			}
		}
		return null;
	}

	private static FieldPlan planOf(final Class<?> type) {
		FieldPlan plan = FIELD_PLANS.get(type);
		if (plan == null) {
			plan = new FieldPlan(fieldsOf(type));
			FIELD_PLANS.put(type, plan);
		}
		return plan;
	}

	/** Reads a length-prefixed byte array. */
	private static byte[] readBytes(final DataInputStream in) throws IOException {
		// The largest length accepted is Integer.MAX_VALUE - 8; larger values and negatives fail
		// at once.
		return readBytes(in, boundedCount(in.readInt(), Integer.MAX_VALUE - 8));
	}

	/** Reads bytes in chunks, so a lying length fails only as the bytes run out. */
	private static byte[] readBytes(final DataInputStream in, int length) throws IOException {
		if (length <= READ_CHUNK) {
			final byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		}
		// A long length grows the output a chunk at a time, so a corrupt length of 2 GB with
		// little data behind it fails at the end of the stream instead of reserving 2 GB first.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK);
		final byte[] chunk = new byte[READ_CHUNK];
		while (length > 0) {
			final int count = Math.min(length, READ_CHUNK);
			in.readFully(chunk, 0, count);
			out.write(chunk, 0, count);
			length -= count;
		}
		return out.toByteArray();
	}

	/** Sets an integral field from a value saved as another integral type. */
	public static void setIntegral(final Field field, final Object object, final long value)
			throws IOException, IllegalAccessException {
		if (!fits(field.getType(), value)) {
			throw new IOException(field + " cannot hold the saved " + value);
		}
		field.set(object, boxed(field.getType(), value));
	}

	private static void writeLongUtf(final DataOutputStream out, final String string, final byte kind)
			throws IOException {
		// The kind byte, then an int length, because writeUTF stops at 65535 bytes. These are
		// standard UTF-8 bytes, not the modified form writeUTF uses.
		out.writeByte(kind);
		final byte[] bytes = string.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** What a save does with objects it does not store as they are. */
	public interface Rules {
		/**
		 * Told of the fields an external object stored in place has that the save did
		 * not hold.
		 */
		default void inPlaceFieldsMissing(final Object object, final Set<String> fieldNames) {
		}

		/** The name an object is saved under instead of its contents, or null. */
		String externalName(Object object);

		/** Whether an object is left out of the save. */
		boolean isDropped(Object object);

		/** Whether an external object's fields are saved along with its name. */
		boolean isInPlace(Object object);

		/** The object to save in place of the given one, or null to save none. */
		Object replace(Object object);

		/** Told of an object left out, and of the class and field that held it. */
		void reportDropped(Class<?> holderClass, String fieldName, Object object);

		/** The object an external name stands for. */
		Object resolveExternal(String name);
	}

	/** A class's fields with their primitive kinds, found once. */
	private static final class FieldPlan {
		final Field[] fields;
		final byte[] kinds;

		public FieldPlan(final List<Field> fields) {
			this.fields = fields.toArray(new Field[0]);
			this.kinds = new byte[this.fields.length];
			for (int i = 0; i < this.fields.length; i++) {
				final Class<?> type = this.fields[i].getType();
				// Kind 0 marks a reference; none of the BOX letters is 0.
				this.kinds[i] = type == int.class ? Writer.BOX_INT
						: type == float.class ? Writer.BOX_FLOAT
								: type == boolean.class ? Writer.BOX_BOOLEAN
										: type == long.class ? Writer.BOX_LONG
												: type == double.class ? Writer.BOX_DOUBLE
														: type == short.class ? Writer.BOX_SHORT
																: type == byte.class ? Writer.BOX_BYTE
																		: type == char.class ? Writer.BOX_CHAR
																				: (byte) 0;
			}
		}
	}

	/**
	 * Writes the objects reachable from a root: their bodies to one output as they
	 * are reached, and their table to the header finished afterwards.
	 */
	public static final class Writer {
		// The tags of boxed values in the table, and the primitive kinds of a plan.
		private static final byte BOX_INT = 'I', BOX_FLOAT = 'F', BOX_BOOLEAN = 'Z', BOX_LONG = 'J',
				BOX_DOUBLE = 'D', BOX_SHORT = 'S', BOX_BYTE = 'B', BOX_CHAR = 'C';
		private final Rules rules;
		/**
		 * The table is kept apart from the header, because the header's class list is known only
		 * at the end.
		 */
		private final Bytes tableBytes = new Bytes(1 << 16);
		private final DataOutputStream table = new DataOutputStream(this.tableBytes);
		private final DataOutput bodies;
		/**
		 * Sized from the previous save's object count.
		 */
		private final IdentityIds ids = new IdentityIds(SavedObjectGraph.lastObjectCount);
		/**
		 * External objects by identity, so their bodies are written in the external form.
		 */
		private final Set<Object> external = Collections.newSetFromMap(new IdentityHashMap<>());
		private final ArrayDeque<Object> queue = new ArrayDeque<>();
		private final Map<Class<?>, Integer> classIds = new HashMap<>();
		/**
		 * Starts at 1, since id 0 means no object.
		 */
		private int nextId = 1;
		private int[] scratch = new int[256];
		// Where the value being written is held, to report a dropped one.
		private Class<?> currentHolder;
		private Field currentField;

		public Writer(final Rules rules, final DataOutput bodies) {
			this.rules = rules;
			this.bodies = bodies;
		}

		private int classId(final Class<?> type) {
			Integer id = this.classIds.get(type);
			if (id == null) {
				// Dense ids from 0, in order of first use.
				id = this.classIds.size();
				this.classIds.put(type, id);
			}
			return id;
		}

		/**
		 * Cached per class. The answer depends only on the class, though the first instance seen
		 * is the one tested.
		 */
		private static boolean isUnstorable(final Object object) {
			final Class<?> type = object.getClass();
			Boolean known = SavedObjectGraph.UNSTORABLE_CLASSES.get(type);
			if (known == null) {
				known = isUnstorableClass(type, object);
				SavedObjectGraph.UNSTORABLE_CLASSES.put(type, known);
			}
			return known;
		}

		// Lambdas and JDK classes this writer has no form for cannot be stored.
		private static boolean isUnstorableClass(final Class<?> type, final Object object) {
			if (type.isArray() || object instanceof String || object instanceof Number || object instanceof Boolean
					|| object instanceof Character || object instanceof Enum<?>) {
				return false;
			}
			// A class object is saved by name.
			if (object instanceof Class<?>) {
				return false;
			}
			final String name = type.getName();
			// Lambda classes are found by their generated names.
			if (name.contains("$$Lambda") || name.contains("ExternalSyntheticLambda")) {
				return true;
			}
			if (!name.startsWith("java.")) {
				// Not a JDK class: stored from its fields.
				return false;
			}
			// The JDK classes this writer stores.
			return !(SavedObjectGraph.isListType(type) || SavedObjectGraph.isHashCollection(type)
					|| SavedObjectGraph.isMapType(type) || object instanceof EnumMap<?, ?>
					|| object instanceof EnumSet<?> || object instanceof ByteBuffer || object instanceof Serializable);
		}

		/**
		 * Only called with the next free index, so one doubling is enough: 256, then 512, then
		 * 1024.
		 */
		private void push(final int index, final int value) {
			if (index == this.scratch.length) {
				this.scratch = Arrays.copyOf(this.scratch, index << 1);
			}
			this.scratch[index] = value;
		}

		/**
		 * The id of an object, giving it a table entry when first reached: 0 for none,
		 * or {@link #DROPPED} when it is left out of the save.
		 */
		private int ref(final Object object) throws IOException {
			if (object == null) {
				return 0;
			}
			// replace runs on every reference before the id lookup, including references to
			// objects already saved.
			final Object replacement = this.rules.replace(object);
			if (replacement == null) {
				return 0;
			}
			final Object kept = replacement;
			// Ids are kept for the replacement, so two objects replaced by the same one share one
			// entry.
			final int reference = this.ids.get(kept);
			if (reference != 0) {
				return reference;
			}
			final String externalName = this.rules.externalName(kept);
			// An external name comes first: a named object is saved by name even when it would
			// otherwise be dropped or unstorable. A dropped object gets no id, so each later
			// reference to it is checked and reported again.
			if (externalName == null && (this.rules.isDropped(kept) || Writer.isUnstorable(kept))) {
				this.rules.reportDropped(this.currentHolder,
						this.currentField == null ? null : this.currentField.getName(), kept);
				return SavedObjectGraph.DROPPED;
			}
			// The table's nth entry must be id n, because the reader numbers entries in the order
			// it reads them. The id is taken and its entry written at once, and writeTableEntry
			// never calls ref, so no other entry can come between.
			final int id = this.nextId++;
			this.ids.put(kept, id);
			this.writeTableEntry(kept, externalName);
			return id;
		}

		/**
		 * Writes an array's contents: primitives by value, everything else as
		 * references, with a dropped element as none.
		 */
		private void writeArrayBody(final Object array, final Class<?> component) throws IOException {
			if (component == int.class) {
				for (final int n : (int[]) array) {
					this.bodies.writeInt(n);
				}
			}
			else if (component == float.class) {
				for (final float n : (float[]) array) {
					this.bodies.writeFloat(n);
				}
			}
			else if (component == boolean.class) {
				for (final boolean b : (boolean[]) array) {
					this.bodies.writeBoolean(b);
				}
			}
			else if (component == byte.class) {
				this.bodies.write((byte[]) array);
			}
			else if (component == short.class) {
				for (final short n : (short[]) array) {
					this.bodies.writeShort(n);
				}
			}
			else if (component == long.class) {
				for (final long n : (long[]) array) {
					this.bodies.writeLong(n);
				}
			}
			else if (component == double.class) {
				for (final double n : (double[]) array) {
					this.bodies.writeDouble(n);
				}
			}
			else if (component == char.class) {
				for (final char n : (char[]) array) {
					this.bodies.writeChar(n);
				}
			}
			else {
				for (final Object element : (Object[]) array) {
					final int ref = this.ref(element);
					// A dropped element becomes null, so the array keeps its length.
					this.bodies.writeInt(ref == SavedObjectGraph.DROPPED ? 0 : ref);
				}
			}
		}

		/** Writes the body of an object taken from the queue. */
		private void writeBody(final Object object) throws IOException {
			final Class<?> type = object.getClass();
			this.currentHolder = type;
			this.currentField = null;
			// The external check comes first, because an external object may be a list, map or
			// array and must still be saved only as its name and any in-place fields.
			if (this.external.contains(object)) {
				this.writeExternalBody(object);
				return;
			}
			if (type.isArray()) {
				this.writeArrayBody(object, type.getComponentType());
				return;
			}
			// Maps are tested before collections. An EnumMap is matched by instanceof because its
			// class is not among the map types.
			if (SavedObjectGraph.isMapType(type) || object instanceof EnumMap) {
				this.writeMapContents((Map<?, ?>) object);
				return;
			}
			if (SavedObjectGraph.isListType(type) || SavedObjectGraph.isHashCollection(type)
					|| object instanceof EnumSet) {
				this.writeCollectionContents((Collection<?>) object);
				return;
			}
			// Fields are written in fieldsOf order, which is also the order of this class's keys
			// in the header, so the reader can follow the saved keys.
			this.writeFields(object, SavedObjectGraph.planOf(type));
			// Other collections and maps store their contents after their fields.
			if (object instanceof Collection<?>) {
				this.writeCollectionContents((Collection<?>) object);
			}
			else if (object instanceof Map<?, ?>) {
				this.writeMapContents((Map<?, ?>) object);
			}
		}

		private void writeCollectionContents(final Collection<?> collection) throws IOException {
			// The ids are gathered first because the count comes before them and is known only
			// once the drops are seen. The shared scratch stays intact across these ref calls,
			// since ref writes only table entries and never a body.
			int count = 0;
			for (final Object element : collection) {
				// A dropped element is left out of the count.
				final int ref = this.ref(element);
				if (ref != SavedObjectGraph.DROPPED) {
					this.push(count++, ref);
				}
			}
			this.bodies.writeInt(count);
			for (int i = 0; i < count; i++) {
				this.bodies.writeInt(this.scratch[i]);
			}
		}

		/**
		 * Writes an enum map or set's entry: its enum class when it has an element to
		 * tell it by, or the whole container serialized.
		 */
		private void writeEmptyAwareEnumEntry(final Object container, final byte discriminator,
				final Class<?> enumType) throws IOException {
			this.table.writeByte(discriminator);
			if (enumType != null) {
				this.table.writeBoolean(true);
				this.table.writeUTF(enumType.getName());
			}
			else {
				this.table.writeBoolean(false);
				final byte[] serialized = SavedObjectGraph.javaSerialize(container);
				this.table.writeInt(serialized.length);
				this.table.write(serialized);
			}
		}

		/** Writes the body of an external object: its fields, if stored in place. */
		private void writeExternalBody(final Object object) throws IOException {
			// The flag comes before the fields, so the reader knows whether to read them.
			// isInPlace must give the same answer here as when the entry was written, because only
			// then was the class added to the header.
			final boolean storeInPlace = this.rules.isInPlace(object);
			this.bodies.writeBoolean(storeInPlace);
			if (storeInPlace) {
				this.writeFields(object, SavedObjectGraph.planOf(object.getClass()));
			}
		}

		// Fields written in plan order: primitives by value, objects by reference.
		private void writeFields(final Object object, final FieldPlan plan) throws IOException {
			final Field[] plannedFields = plan.fields;
			final byte[] plannedKinds = plan.kinds;
			final DataOutput out = this.bodies;
			for (int f = 0; f < plannedFields.length; f++) {
				final Field field = plannedFields[f];
				this.currentField = field;
				try {
					switch (plannedKinds[f]) {
						case BOX_INT:
							out.writeInt(field.getInt(object));
							break;
						case BOX_FLOAT:
							out.writeFloat(field.getFloat(object));
							break;
						case BOX_BOOLEAN:
							out.writeBoolean(field.getBoolean(object));
							break;
						case BOX_LONG:
							out.writeLong(field.getLong(object));
							break;
						case BOX_DOUBLE:
							out.writeDouble(field.getDouble(object));
							break;
						case BOX_SHORT:
							out.writeShort(field.getShort(object));
							break;
						case BOX_BYTE:
							out.writeByte(field.getByte(object));
							break;
						case BOX_CHAR:
							out.writeChar(field.getChar(object));
							break;
						default:
							// A dropped value is written as DROPPED, and the reader skips it, so
							// the field keeps the state it was allocated with.
							out.writeInt(this.ref(field.get(object)));
							break;
					}
				}
				catch (final IllegalAccessException e) {
					throw new IOException(e);
				}
			}
		}

		private void writeMapContents(final Map<?, ?> map) throws IOException {
			// Keys and values alternate in scratch, so count is twice the entries kept: three
			// entries leave count 6, and 3 is written.
			int count = 0;
			for (final Map.Entry<?, ?> entry : map.entrySet()) {
				// An entry with either half dropped is dropped whole.
				final int key = this.ref(entry.getKey());
				final int value = this.ref(entry.getValue());
				if (key != SavedObjectGraph.DROPPED && value != SavedObjectGraph.DROPPED) {
					this.push(count++, key);
					this.push(count++, value);
				}
			}
			this.bodies.writeInt(count / 2);
			for (int i = 0; i < count; i++) {
				this.bodies.writeInt(this.scratch[i]);
			}
		}

		/** Writes one object's table entry, queueing it when it has a body. */
		private void writeTableEntry(final Object object, final String externalName) throws IOException {
			final Class<?> type = object.getClass();
			if (externalName != null) {
				this.external.add(object);
				this.table.writeByte(SavedObjectGraph.KIND_EXTERNAL);
				this.table.writeUTF(externalName);
				// This registers the class so its field keys reach the header. The reader finds
				// them by class name when it reads the in-place fields.
				if (this.rules.isInPlace(object)) {
					this.classId(type);
				}
				// The object is queued even when it is not stored in place, because its body still
				// holds the in-place flag.
				this.queue.addLast(object);
				return;
			}
			// String is tested first, ahead of the collection and serialized kinds.
			if (object instanceof String) {
				SavedObjectGraph.writeLongUtf(this.table, (String) object, SavedObjectGraph.KIND_STRING);
			}
			else if (object instanceof Number) {
				this.table.writeByte(SavedObjectGraph.KIND_BOX);
				if (object instanceof Integer) {
					this.table.writeByte(Writer.BOX_INT);
					this.table.writeInt(((Integer) object).intValue());
				}
				else if (object instanceof Float) {
					this.table.writeByte(Writer.BOX_FLOAT);
					this.table.writeFloat(((Float) object).floatValue());
				}
				else if (object instanceof Double) {
					this.table.writeByte(Writer.BOX_DOUBLE);
					this.table.writeDouble(((Double) object).doubleValue());
				}
				else if (object instanceof Long) {
					this.table.writeByte(Writer.BOX_LONG);
					this.table.writeLong(((Long) object).longValue());
				}
				else if (object instanceof Short) {
					this.table.writeByte(Writer.BOX_SHORT);
					this.table.writeShort(((Short) object).shortValue());
				}
				else if (object instanceof Byte) {
					this.table.writeByte(Writer.BOX_BYTE);
					this.table.writeByte(((Byte) object).byteValue());
				}
				else {
					throw new IOException("Unsupported number " + type);
				}
			}
			else if (object instanceof Boolean) {
				this.table.writeByte(SavedObjectGraph.KIND_BOX);
				this.table.writeByte(Writer.BOX_BOOLEAN);
				this.table.writeBoolean(((Boolean) object).booleanValue());
			}
			else if (object instanceof Character) {
				this.table.writeByte(SavedObjectGraph.KIND_BOX);
				this.table.writeByte(Writer.BOX_CHAR);
				this.table.writeChar(((Character) object).charValue());
			}
			else if (object instanceof Enum<?>) {
				this.table.writeByte(SavedObjectGraph.KIND_ENUM);
				// The declaring class is used, since a constant with a body is an anonymous
				// subclass of its enum.
				this.table.writeInt(this.classId(((Enum<?>) object).getDeclaringClass()));
				this.table.writeUTF(((Enum<?>) object).name());
			}
			else if (object instanceof Class<?>) {
				this.table.writeByte(SavedObjectGraph.KIND_CLASS);
				// Only the name is stored; the reader looks the class up again through the
				// renamed-class table.
				this.table.writeUTF(((Class<?>) object).getName());
			}
			else if (type.isArray()) {
				this.table.writeByte(SavedObjectGraph.KIND_ARRAY);
				// The class id names the array type, whose component type the reader allocates.
				// The length follows, so the array can be made before its body is read.
				this.table.writeInt(this.classId(type));
				this.table.writeInt(Array.getLength(object));
				this.queue.addLast(object);
			}
			else if (SavedObjectGraph.isListType(type)) {
				this.table.writeByte(SavedObjectGraph.KIND_LIST);
				this.table.writeUTF(SavedObjectGraph.listName(type));
				this.queue.addLast(object);
			}
			else if (SavedObjectGraph.isHashCollection(type)) {
				this.table.writeByte(SavedObjectGraph.KIND_HASH_COLLECTION);
				// A Collections wrapper set is rebuilt as a HashSet.
				this.table.writeUTF(
						type.getName().startsWith("java.util.Collections$") ? HashSet.class.getName() : type.getName());
				this.queue.addLast(object);
			}
			else if (SavedObjectGraph.isMapType(type)) {
				this.table.writeByte(SavedObjectGraph.KIND_MAP);
				this.table.writeUTF(SavedObjectGraph.mapName(type));
				this.queue.addLast(object);
			}
			else if (object instanceof EnumMap) {
				final EnumMap<?, ?> enumMap = (EnumMap<?, ?>) object;
				// An empty container has no element to tell its enum class by, so it is
				// Java-serialized whole, which keeps that class.
				this.writeEmptyAwareEnumEntry(object, SavedObjectGraph.KIND_ENUM_MAP,
						enumMap.isEmpty() ? null : enumMap.keySet().iterator().next().getDeclaringClass());
				this.queue.addLast(object);
			}
			else if (object instanceof EnumSet) {
				final EnumSet<?> enumSet = (EnumSet<?>) object;
				this.writeEmptyAwareEnumEntry(object, SavedObjectGraph.KIND_ENUM_SET,
						enumSet.isEmpty() ? null : enumSet.iterator().next().getDeclaringClass());
				this.queue.addLast(object);
			}
			else if (object instanceof ByteBuffer) {
				// A duplicate, so the original's position and limit stay untouched.
				final ByteBuffer buffer = ((ByteBuffer) object).duplicate();
				this.table.writeByte(SavedObjectGraph.KIND_BYTE_BUFFER);
				this.table.writeBoolean(buffer.isDirect());
				this.table.writeBoolean(buffer.order() == ByteOrder.LITTLE_ENDIAN);
				this.table.writeInt(buffer.capacity());
				this.table.writeInt(buffer.position());
				this.table.writeInt(buffer.limit());
				((Buffer) buffer).clear();
				// The Buffer cast above keeps the call linkable on Java 8, whose ByteBuffer has no
				// clear of its own. After clear the whole capacity is copied, whatever the
				// position and limit.
				final byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				this.table.write(bytes);
			}
			else if (type.getName().startsWith("java.") && object instanceof Serializable) {
				this.table.writeByte(SavedObjectGraph.KIND_SERIALIZED);
				final byte[] serialized = SavedObjectGraph.javaSerialize(object);
				this.table.writeInt(serialized.length);
				this.table.write(serialized);
			}
			else {
				// Everything else is rebuilt from its fields, through its class's entry in the
				// header.
				this.table.writeByte(SavedObjectGraph.KIND_OBJECT);
				this.table.writeInt(this.classId(type));
				this.queue.addLast(object);
			}
		}

		/**
		 * Finishes the header and returns its bytes: the object count, then each class
		 * and its fields, then the table.
		 */
		public byte[] finishTable() throws IOException {
			return this.finishTableBytes().toByteArray();
		}

		public Bytes finishTableBytes() throws IOException {
			this.table.flush();
			final Bytes header = new Bytes(1 << 16);
			final DataOutputStream out = new DataOutputStream(header);
			// The count is nextId, one more than the objects, because id 0 stands for none. Three
			// objects write 4, and the reader makes an array of 4 with slot 0 empty.
			out.writeInt(this.nextId);
			out.writeInt(this.classIds.size());
			// Class ids are given densely from 0 in order of first use, so they index this array.
			final Class<?>[] classes = new Class<?>[this.classIds.size()];
			for (final Map.Entry<Class<?>, Integer> entry : this.classIds.entrySet()) {
				classes[entry.getValue()] = entry.getKey();
			}
			for (final Class<?> classType : classes) {
				if (SavedObjectGraph.isAnonymous(classType)) {
					// An anonymous class is saved by its synthetic name, which changes when its
					// enclosing class does.
					Log.warn("Saved game holds the anonymous class " + classType.getName());
				}
				out.writeUTF(classType.getName());
				// Arrays and enums are stored without fields.
				final List<Field> fields = classType.isArray() || classType.isEnum()
						? new ArrayList<>()
						: SavedObjectGraph.fieldsOf(classType);
				out.writeInt(fields.size());
				for (final Field field : fields) {
					out.writeUTF(SavedObjectGraph.fieldKey(field));
				}
			}
			// The class part is flushed into header before the table's chunks are appended after
			// it. take empties the writer's table buffer, so the header can be finished only once.
			out.flush();
			// The table follows the classes, its chunks moved over without a copy.
			header.take(this.tableBytes);
			return header;
		}

		/** The number of objects written. */
		public int objectCount() {
			return this.nextId - 1;
		}

		/**
		 * Writes the objects reachable from {@code root}, each in its turn.
		 */
		public void writeRoot(final Object root) throws IOException {
			this.bodies.writeInt(this.ref(root));
			while (!this.queue.isEmpty()) {
				// Bodies leave the queue in id order, since ids only grow and the queue is first
				// in, first out. The reader reads one body per id in the same order. Kinds with no
				// body, such as strings and boxes, write nothing here, and readBody reads nothing
				// for them.
				this.writeBody(this.queue.removeFirst());
			}
			// Sizes the next writer's identity table so it rarely has to grow.
			SavedObjectGraph.lastObjectCount = this.nextId;
		}
	}

	/**
	 * Reads the objects a {@link Writer} wrote, all at once through
	 * {@link #readRoot}, or in steps through {@link #advance}.
	 * <p>
	 * The table is allocated first, then the bodies are read. Contents of hashed
	 * collections and maps are filled only once every body is read, so their
	 * elements are complete when hashed.
	 */
	public static final class Reader {
		private final Rules rules;
		private final DataInputStream bodies;
		private ClassInfo[] classes;
		private Object[] objects;
		private byte[] kinds;
		private int[] classOfObject;
		// The table, kept open so its entries can be allocated in steps.
		private DataInputStream tableIn;
		private final List<Runnable> deferred = new ArrayList<>();
		private final List<Runnable> addedFieldHooks = new ArrayList<>();
		private int nextAllocated = 1;
		private int nextBody = 1;
		private int rootId;
		private boolean rootRead;
		private boolean finishing;

		private Reader(final Rules rules, final byte[] header, final DataInputStream bodies, final int format,
				final boolean incremental) throws IOException {
			this.rules = rules;
			this.bodies = bodies;
			this.readTable(this.tableIn = new DataInputStream(new ByteArrayInputStream(header)), format);
			if (!incremental) {
				// With no deadline, allocateSome never stops early, so every entry exists before
				// any body is read.
				this.allocateSome(Long.MAX_VALUE);
			}
		}

		/** A reader that does its work in {@link #advance} steps. */
		public static Reader incremental(final Rules rules, final byte[] header, final DataInputStream bodies,
				final int format) throws IOException {
			return new Reader(rules, header, bodies, format, true);
		}

		/**
		 * Allocates table entries until all are or the deadline passes, and returns
		 * whether all are.
		 */
		private boolean allocateSome(final long deadline) throws IOException {
			// Index 0 stays null, as it is the id for no object.
			while (this.nextAllocated < this.objects.length) {
				final int index = this.nextAllocated++;
				final byte kind = this.tableIn.readByte();
				this.kinds[index] = kind;
				this.objects[index] = this.allocate(index, kind, this.tableIn);
				// The clock is read every 32 entries, not for each one. It is checked only after
				// an entry is made, so even a call whose deadline has passed makes entries up to
				// the next multiple of 32.
				if ((index & 31) == 0 && System.nanoTime() >= deadline) {
					return false;
				}
			}
			return true;
		}

		/** Creates an object from its table entry; its body is read later. */
		private Object allocate(final int index, final byte kind, final DataInputStream table) throws IOException {
			try {
				return switch (kind) {
					case SavedObjectGraph.KIND_OBJECT -> {
						final int classId = table.readInt();
						this.classOfObject[index] = classId;
						// The object is made without a constructor, so its fields are zero, false
						// or null until its body is read.
						yield ObjectAllocator.allocate(this.classes[classId].type());
					}
					case SavedObjectGraph.KIND_ARRAY -> {
						final int classId = table.readInt();
						this.classOfObject[index] = classId;
						// The length is bounded by MAX_ARRAY before the array is made.
						yield Array.newInstance(this.classes[classId].type().getComponentType(),
								SavedObjectGraph.boundedCount(table.readInt(), SavedObjectGraph.MAX_ARRAY));
					}
					case SavedObjectGraph.KIND_STRING ->
						new String(SavedObjectGraph.readBytes(table), "UTF-8");
					case SavedObjectGraph.KIND_BOX ->
						Reader.readBox(table);
					case SavedObjectGraph.KIND_ENUM -> {
						final ClassInfo info = this.classes[table.readInt()];
						yield Reader.enumValue(info.type(), table.readUTF());
					}
					case SavedObjectGraph.KIND_CLASS ->
						SavedObjectGraph.classForName(table.readUTF());
					// An external object is looked up by name here, not built. Any in-place fields
					// are read into it later, with the bodies.
					case SavedObjectGraph.KIND_EXTERNAL ->
						this.rules.resolveExternal(table.readUTF());
					case SavedObjectGraph.KIND_LIST, SavedObjectGraph.KIND_HASH_COLLECTION,
							SavedObjectGraph.KIND_MAP ->
						SavedObjectGraph.classForName(table.readUTF()).getDeclaredConstructor().newInstance();
					case SavedObjectGraph.KIND_ENUM_MAP ->
						this.readEnumContainer(table, true);
					case SavedObjectGraph.KIND_ENUM_SET ->
						this.readEnumContainer(table, false);
					case SavedObjectGraph.KIND_SERIALIZED ->
						SavedObjectGraph.javaDeserialize(SavedObjectGraph.readBytes(table));
					case SavedObjectGraph.KIND_BYTE_BUFFER -> {
						final boolean direct = table.readBoolean();
						final boolean littleEndian = table.readBoolean();
						final int length = SavedObjectGraph.boundedCount(table.readInt(), SavedObjectGraph.MAX_ARRAY);
						final int position = table.readInt();
						final int limit = table.readInt();
						// The bytes cover the whole capacity, as the writer copied them after
						// clear.
						final byte[] bytes = SavedObjectGraph.readBytes(table, length);
						final ByteBuffer buffer = direct ? ByteBuffer.allocateDirect(length)
								: ByteBuffer.allocate(length);
						buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						// Limit goes before position below, because a position may not exceed the
						// limit, and the saved position never exceeds the saved limit.
						buffer.put(bytes);
						((Buffer) buffer).limit(limit);
						((Buffer) buffer).position(position);
						yield buffer;
					}
					default ->
						throw new IOException("Unknown object kind " + kind);
				};
			}
			catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}

		private ClassInfo classInfoOf(final Object object) {
			final String name = object.getClass().getName();
			for (final ClassInfo info : this.classes) {
				// Matched by this engine's class name, after former names are mapped.
				if (SavedObjectGraph.currentClassName(info.name).equals(name)) {
					return info;
				}
			}
			throw new IllegalStateException("No fields stored for " + name);
		}

		/**
		 * The component a holder field holds, made with its fields' defaults when
		 * absent.
		 */
		private static Object component(final Object object, final Field holder) throws IOException {
			try {
				Object component = holder.get(object);
				// A missing component is allocated without a constructor and given the defaults
				// its fields declare. It is set into the holder before any field is read into it.
				if (component == null) {
					component = ObjectAllocator.allocate(holder.getType());
					for (final Field field : SavedObjectGraph.fieldsOf(holder.getType())) {
						final Object value = SavedObjectGraph.defaultValue(field);
						if (value != null) {
							field.set(component, value);
						}
					}
					holder.set(object, component);
				}
				return component;
			}
			catch (ReflectiveOperationException | IllegalArgumentException e) {
				throw new IOException("Making " + holder, e);
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private static Object enumValue(final Class<?> type, final String name) {
			return Enum.valueOf((Class) type, name);
		}

		/**
		 * Creates an empty enum map or set of the saved enum class, or deserializes one
		 * saved without it.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private Object readEnumContainer(final DataInputStream table, final boolean map) throws IOException {
			if (table.readBoolean()) {
				final Class enumType = SavedObjectGraph.classForName(table.readUTF());
				if (map) {
					return new EnumMap(enumType);
				}
				return EnumSet.noneOf(enumType);
			}
			return SavedObjectGraph.javaDeserialize(SavedObjectGraph.readBytes(table));
		}

		/** Reads an object's saved fields into the fields they were matched to. */
		private void readFields(final Object object, final ClassInfo info) throws IOException {
			final Field[] fields = info.fields();
			final Class<?>[] types = info.storedTypes();
			// Read after fields(), which is what fills components.
			final Field[] holders = info.components;
			try {
				for (int i = 0; i < fields.length; i++) {
					final Field field = fields[i];
					final Class<?> type = types[i];
					final Field holder = holders[i];
					final Object into = holder == null ? object : Reader.component(object, holder);
					// The stored type, not the field's type, decides how many bytes are read. So a
					// field that is gone or has changed still moves the stream past its value.
					if (type == int.class) {
						final int value = this.bodies.readInt();
						if (field != null) {
							if (field.getType() == int.class) {
								field.setInt(into, value);
							}
							else {
								// A saved int going to a long, short, byte or char field. It fails
								// if the value does not fit, as 70000 would in a short.
								SavedObjectGraph.setIntegral(field, into, value);
							}
						}
					}
					else if (type == float.class) {
						final float value = this.bodies.readFloat();
						if (field != null) {
							field.setFloat(into, value);
						}
					}
					else if (type == boolean.class) {
						final boolean value = this.bodies.readBoolean();
						if (field != null) {
							field.setBoolean(into, value);
						}
					}
					else if (type == long.class) {
						final long value = this.bodies.readLong();
						if (field != null) {
							if (field.getType() == long.class) {
								field.setLong(into, value);
							}
							else {
								SavedObjectGraph.setIntegral(field, into, value);
							}
						}
					}
					else if (type == double.class) {
						final double value = this.bodies.readDouble();
						if (field != null) {
							field.setDouble(into, value);
						}
					}
					else if (type == short.class) {
						final short value = this.bodies.readShort();
						if (field != null) {
							if (field.getType() == short.class) {
								field.setShort(into, value);
							}
							else {
								SavedObjectGraph.setIntegral(field, into, value);
							}
						}
					}
					else if (type == byte.class) {
						final byte value = this.bodies.readByte();
						if (field != null) {
							if (field.getType() == byte.class) {
								field.setByte(into, value);
							}
							else {
								SavedObjectGraph.setIntegral(field, into, value);
							}
						}
					}
					else if (type == char.class) {
						final char value = this.bodies.readChar();
						if (field != null) {
							if (field.getType() == char.class) {
								field.setChar(into, value);
							}
							else {
								SavedObjectGraph.setIntegral(field, into, value);
							}
						}
					}
					else {
						// Every non-primitive value is a 4-byte reference, whatever its saved
						// type.
						final int reference = this.bodies.readInt();
						// A value saved as dropped leaves the field as it was allocated.
						if (reference != SavedObjectGraph.DROPPED && field != null) {
							final Object value = this.objects[reference];
							if (value != null && field.getType().isArray()
									&& field.getType().getComponentType().isPrimitive()
									&& value.getClass() != field.getType()) {
								// An integral array saved as another type is converted once its body is read.
								this.deferred.add(0, () -> Reader.setConvertedArray(field, into, value));
							}
							else {
								field.set(into, value);
							}
						}
					}
				}
			}
			catch (IllegalAccessException | IllegalArgumentException e) {
				throw new IOException("Reading " + info.name, e);
			}
		}

		/** Reads a collection's element ids, adding the elements once all are read. */
		private void readCollectionContents(final Collection<Object> collection) throws IOException {
			// The ids are kept until advance runs the deferred work after every body is read. By
			// then each element's fields are set, so it hashes as it will stay.
			final int count = SavedObjectGraph.boundedCount(this.bodies.readInt(), SavedObjectGraph.MAX_ARRAY);
			final int[] ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = this.bodies.readInt();
			}
			this.deferred.add(() -> {
				for (final int id : ids) {
					collection.add(this.objects[id]);
				}
			});
		}

		/** Reads a map's key and value ids, putting the entries once all are read. */
		private void readMapContents(final Map<Object, Object> map) throws IOException {
			// Doubled for key and value, so the bound of MAX_ARRAY entries allows up to 128M ids.
			final int count = SavedObjectGraph.boundedCount(this.bodies.readInt(), SavedObjectGraph.MAX_ARRAY) << 1;
			final int[] ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = this.bodies.readInt();
			}
			this.deferred.add(() -> {
				for (int i = 0; i < ids.length; i += 2) {
					// An id of 0 for a key or value puts null.
					map.put(this.objects[ids[i]], this.objects[ids[i + 1]]);
				}
			});
		}

		private void readTable(final DataInputStream table, final int format) throws IOException {
			// The saved count includes slot 0.
			final int objectCount = SavedObjectGraph.boundedCount(table.readInt(), SavedObjectGraph.MAX_OBJECTS);
			this.objects = new Object[objectCount];
			this.kinds = new byte[objectCount];
			this.classOfObject = new int[objectCount];
			final int classCount = SavedObjectGraph.boundedCount(table.readInt(), SavedObjectGraph.MAX_CLASSES);
			this.classes = new ClassInfo[classCount];
			for (int i = 0; i < classCount; i++) {
				final String name = table.readUTF();
				final int fieldCount = SavedObjectGraph.boundedCount(table.readInt(), SavedObjectGraph.MAX_FIELDS);
				final String[] keys = new String[fieldCount];
				for (int f = 0; f < fieldCount; f++) {
					keys[f] = table.readUTF();
				}
				// Names are mapped for the save's format here. The match to this engine's fields
				// waits until the class is first used.
				this.classes[i] = SavedObjectGraph.newClassInfo(name, keys, format);
			}
		}

		private static void setConvertedArray(final Field field, final Object into, final Object value) {
			final Object converted = SavedObjectGraph.convertIntegralArray(value, field.getType());
			if (converted == null) {
				throw new IllegalStateException(field + " cannot hold the saved values");
			}
			try {
				field.set(into, converted);
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Reads until the budget is spent, and returns whether everything is read. With
		 * a budget, the deferred contents and hooks run on a later call.
		 */
		public boolean advance(final long budgetNanos) throws IOException {
			// Long.MAX_VALUE means no deadline; adding it to nanoTime would overflow.
			final long deadline = budgetNanos == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + budgetNanos;
			if (!this.allocateSome(deadline)) {
				return false;
			}
			// The root's id is the first int of the bodies, ahead of every body, as writeRoot
			// wrote it.
			if (this.nextBody == 1) {
				this.rootId = this.bodies.readInt();
			}
			while (this.nextBody < this.objects.length) {
				final int index = this.nextBody++;
				this.readBody(index);
				if ((index & 31) == 0 && System.nanoTime() >= deadline) {
					return false;
				}
			}
			// With a budget, the call that finishes the bodies returns false, so the deferred work
			// and hooks start in a new call. That work itself does not stop at the deadline.
			if (!this.finishing) {
				this.finishing = true;
				if (budgetNanos != Long.MAX_VALUE) {
					return false;
				}
			}
			// Deferred contents run first, then the added-field hooks, so a hook sees its
			// collections and maps filled.
			for (final Runnable runnable : this.deferred) {
				runnable.run();
			}
			for (final Runnable runnable : this.addedFieldHooks) {
				runnable.run();
			}
			this.rootRead = true;
			return true;
		}

		/** Reads the body of a table entry. */
		@SuppressWarnings("unchecked")
		private void readBody(final int index) throws IOException {
			final Object object = this.objects[index];
			final byte kind = this.kinds[index];
			if (kind == SavedObjectGraph.KIND_OBJECT) {
				final ClassInfo info = this.classes[this.classOfObject[index]];
				this.readFields(object, info);
				// Collections and maps stored by their fields get no added-field defaults and no
				// hook.
				if (!(object instanceof Collection<?>) && !(object instanceof Map<?, ?>)) {
					info.applyAddedFieldDefaults(object);
					// The hook is queued only when the save lacked some field of the class.
					if (object instanceof SavedAddedFields && !info.addedFieldNames().isEmpty()) {
						// Run once everything is read.
						this.addedFieldHooks
								.add(() -> ((SavedAddedFields) object)
										.initAddedFields(Collections.unmodifiableSet(info.addedFieldNames)));
					}
				}
				if (object instanceof Collection<?>) {
					this.readCollectionContents((Collection<Object>) object);
				}
				else if (object instanceof Map<?, ?>) {
					this.readMapContents((Map<Object, Object>) object);
				}
				return;
			}
			if (kind == SavedObjectGraph.KIND_ARRAY) {
				this.readArrayBody(object, object.getClass().getComponentType());
				return;
			}
			if (kind == SavedObjectGraph.KIND_LIST) {
				final Collection<Object> collection = (Collection<Object>) object;
				final int count = SavedObjectGraph.boundedCount(this.bodies.readInt(), SavedObjectGraph.MAX_ARRAY);
				for (int i = 0; i < count; i++) {
					final int id = this.bodies.readInt();
					// Lists are filled at once, since adding to them hashes nothing. Every element
					// was allocated before any body, though its own fields may not be read yet.
					collection.add(this.objects[id]);
				}
			}
			else if (kind == SavedObjectGraph.KIND_HASH_COLLECTION || kind == SavedObjectGraph.KIND_ENUM_SET) {
				this.readCollectionContents((Collection<Object>) object);
			}
			else if (kind == SavedObjectGraph.KIND_MAP || kind == SavedObjectGraph.KIND_ENUM_MAP) {
				this.readMapContents((Map<Object, Object>) object);
			}
			else if (kind == SavedObjectGraph.KIND_EXTERNAL) {
				// This is the flag the writer put before any in-place fields.
				if (this.bodies.readBoolean()) {
					// Stored in place: its fields, then the ones the save did not hold.
					final ClassInfo info = this.classInfoOf(object);
					this.readFields(object, info);
					if (!info.addedFieldNames().isEmpty()) {
						// The Rules are told at once; the object's own hook runs only after
						// everything is read.
						this.rules.inPlaceFieldsMissing(object, Collections.unmodifiableSet(info.addedFieldNames));
						if (object instanceof SavedAddedFields) {
							final SavedAddedFields hook = (SavedAddedFields) object;
							this.addedFieldHooks
									.add(() -> hook.initAddedFields(Collections.unmodifiableSet(info.addedFieldNames)));
						}
					}
				}
			}
		}

		/** Reads a boxed value, by its tag. */
		private static Object readBox(final DataInputStream table) throws IOException {
			final byte tag = table.readByte();
			return switch (tag) {
				case Writer.BOX_INT -> table.readInt();
				case Writer.BOX_FLOAT -> table.readFloat();
				case Writer.BOX_BOOLEAN -> table.readBoolean();
				case Writer.BOX_LONG -> table.readLong();
				case Writer.BOX_DOUBLE -> table.readDouble();
				case Writer.BOX_SHORT -> table.readShort();
				case Writer.BOX_BYTE -> table.readByte();
				case Writer.BOX_CHAR -> table.readChar();
				default -> throw new IllegalStateException("Unknown box " + tag);
			};
		}

		private void readArrayBody(final Object array, final Class<?> component) throws IOException {
			if (component == int.class) {
				for (int i = 0; i < ((int[]) array).length; i++) {
					((int[]) array)[i] = this.bodies.readInt();
				}
			}
			else if (component == float.class) {
				for (int i = 0; i < ((float[]) array).length; i++) {
					((float[]) array)[i] = this.bodies.readFloat();
				}
			}
			else if (component == boolean.class) {
				for (int i = 0; i < ((boolean[]) array).length; i++) {
					((boolean[]) array)[i] = this.bodies.readBoolean();
				}
			}
			else if (component == byte.class) {
				// A byte array is read whole, as the writer wrote it whole.
				this.bodies.readFully((byte[]) array);
			}
			else if (component == short.class) {
				for (int i = 0; i < ((short[]) array).length; i++) {
					((short[]) array)[i] = this.bodies.readShort();
				}
			}
			else if (component == long.class) {
				for (int i = 0; i < ((long[]) array).length; i++) {
					((long[]) array)[i] = this.bodies.readLong();
				}
			}
			else if (component == double.class) {
				for (int i = 0; i < ((double[]) array).length; i++) {
					((double[]) array)[i] = this.bodies.readDouble();
				}
			}
			else if (component == char.class) {
				for (int i = 0; i < ((char[]) array).length; i++) {
					((char[]) array)[i] = this.bodies.readChar();
				}
			}
			else {
				// Elements refer to ids that are already allocated; 0 gives null.
				for (int i = 0; i < ((Object[]) array).length; i++) {
					((Object[]) array)[i] = this.objects[this.bodies.readInt()];
				}
			}
		}

		/** The objects of a kind, in table order. */
		public <T> List<T> objectsOf(final Class<T> type) {
			final List<T> found = new ArrayList<>();
			for (int i = 1; i < this.objects.length; i++) {
				// Only objects built from their fields are listed; external objects of the type
				// are left out.
				if (this.kinds[i] == SavedObjectGraph.KIND_OBJECT && type.isInstance(this.objects[i])) {
					found.add(type.cast(this.objects[i]));
				}
			}
			return found;
		}

		/** Reads everything and returns the root. */
		public Object readRoot() throws IOException {
			while (!this.advance(Long.MAX_VALUE)) {
			}
			return this.root();
		}

		public Object root() {
			if (!this.rootRead) {
				throw new IllegalStateException("The objects are not read");
			}
			return this.objects[this.rootId];
		}

		public Reader(final Rules rules, final byte[] header, final DataInputStream bodies, final int format)
				throws IOException {
			this(rules, header, bodies, format, false);
		}

		public Reader(final Rules rules, final byte[] header, final DataInputStream bodies) throws IOException {
			// Integer.MAX_VALUE reads class names as the newest format does.
			this(rules, header, bodies, Integer.MAX_VALUE);
		}
	}

	/**
	 * Creates objects without running their constructors, except collections and
	 * maps, which need their internal state.
	 */
	private static final class ObjectAllocator {
		private static final Object UNSAFE;
		private static final Method ALLOCATE;

		static {
			try {
				// Unsafe is reached by reflection. If it cannot be, this class fails to
				// initialize, and every allocation of a plain object fails with it.
				final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
				final Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
				theUnsafe.setAccessible(true);
				UNSAFE = theUnsafe.get(null);
				ALLOCATE = unsafeClass.getMethod("allocateInstance", Class.class);
			}
			catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private static Object allocate(final Class<?> type)
				throws IllegalAccessException, InstantiationException, InvocationTargetException {
			// Collections and maps run a constructor, because their internal state, such as a hash
			// table, must exist before elements are added.
			if (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
				return ObjectAllocator.construct(type);
			}
			// No constructor runs, so fields are zero, false or null, including final fields a
			// constructor would have set.
			return ObjectAllocator.ALLOCATE.invoke(ObjectAllocator.UNSAFE, type);
		}

		/** Runs a class's first constructor with zero or null arguments. */
		private static Object construct(final Class<?> type)
				throws IllegalAccessException, InstantiationException, InvocationTargetException {
			// The first declared constructor is used, whatever its parameters.
			final Constructor<?> constructor = type.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			final Class<?>[] types = constructor.getParameterTypes();
			final Object[] arguments = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				if (types[i].isPrimitive()) {
					// A one-element primitive array gives the type's zero, boxed; reference
					// parameters stay null.
					arguments[i] = Array.get(Array.newInstance(types[i], 1), 0);
				}
			}
			return constructor.newInstance(arguments);
		}
	}

	/**
	 * An open-addressing map from objects by identity to their ids, where 0 means
	 * absent.
	 */
	private static final class IdentityIds {
		private Object[] keys;
		private int[] values;
		private int mask;
		private int size;

		public IdentityIds(final int expected) {
			// The capacity is at least 1024 and at least twice the expected count. It is a power
			// of two so the mask can take the remainder: 64K expected gives 128K slots.
			int capacity = 1 << 10;
			while (capacity < (expected << 1)) {
				capacity <<= 1;
			}
			this.keys = new Object[capacity];
			this.values = new int[capacity];
			this.mask = capacity - 1;
		}

		private void grow() {
			final Object[] oldKeys = this.keys;
			final int[] oldValues = this.values;
			this.keys = new Object[oldKeys.length << 1];
			this.values = new int[oldKeys.length << 1];
			this.mask = this.keys.length - 1;
			// Every entry is placed again, since its slot depends on the mask.
			for (int i = 0; i < oldKeys.length; i++) {
				if (oldKeys[i] != null) {
					this.insert(oldKeys[i], oldValues[i]);
				}
			}
		}

		private void insert(final Object key, final int value) {
			int slot = IdentityIds.spread(key) & this.mask;
			while (this.keys[slot] != null) {
				slot = (slot + 1) & this.mask;
			}
			this.keys[slot] = key;
			this.values[slot] = value;
		}

		private static int spread(final Object key) {
			final int hash = System.identityHashCode(key);
			// Folds the high bits into the low ones, which are the bits the mask keeps.
			return hash ^ (hash >>> 15);
		}

		public int get(final Object key) {
			int slot = IdentityIds.spread(key) & this.mask;
			// Linear probing. The table is never more than half full, so a free slot always ends
			// the search.
			while (true) {
				if (this.keys[slot] == key) {
					return this.values[slot];
				}
				if (this.keys[slot] == null) {
					return 0;
				}
				slot = (slot + 1) & this.mask;
			}
		}

		public void put(final Object key, final int value) {
			// Grows once more than half the slots would be used: with 1024 slots, the 513th put
			// doubles it to 2048. Nothing checks for a key already present; ref puts only after
			// get returned 0.
			if ((++this.size) << 1 > this.keys.length) {
				this.grow();
			}
			this.insert(key, value);
		}
	}

	/** A {@link DataOutput} writing straight into a {@link Bytes}. */
	public static final class BytesData implements DataOutput, Closeable {
		private final Bytes target;

		public BytesData(final Bytes target) {
			this.target = target;
		}

		/**
		 * Closing does nothing; the target stays usable.
		 */
		@Override
		public void close() {
		}

		@Override
		public void write(final byte[] bytes) {
			this.target.write(bytes, 0, bytes.length);
		}

		@Override
		public void writeBoolean(final boolean value) {
			this.target.put1(value ? 1 : 0);
		}

		@Override
		public void writeByte(final int value) {
			this.target.put1(value);
		}

		@Override
		public void writeBytes(final String string) {
			// Only the low byte of each char is kept, as DataOutput defines for writeBytes.
			for (int i = 0; i < string.length(); i++) {
				this.target.put1(string.charAt(i));
			}
		}

		@Override
		public void writeChar(final int value) {
			this.target.put2(value);
		}

		@Override
		public void writeChars(final String string) {
			for (int i = 0; i < string.length(); i++) {
				this.target.put2(string.charAt(i));
			}
		}

		@Override
		public void writeDouble(final double value) {
			this.writeLong(Double.doubleToLongBits(value));
		}

		@Override
		public void writeFloat(final float value) {
			this.target.put4(Float.floatToIntBits(value));
		}

		@Override
		public void writeInt(final int value) {
			this.target.put4(value);
		}

		@Override
		public void writeLong(final long value) {
			// The high half goes first, big-endian as DataOutput requires.
			this.target.put4((int) (value >>> 32));
			this.target.put4((int) value);
		}

		@Override
		public void writeShort(final int value) {
			this.target.put2(value);
		}

		@Override
		public void writeUTF(final String string) throws IOException {
			// Encoded as DataOutputStream does, then copied in.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(string);
			this.target.write(bytes.toByteArray(), 0, bytes.size());
		}

		@Override
		public void write(final int value) {
			this.target.put1(value);
		}

		@Override
		public void write(final byte[] bytes, final int offset, final int length) {
			this.target.write(bytes, offset, length);
		}
	}

	/**
	 * A byte output stream that keeps its bytes in chunks instead of copying them
	 * as it grows, or hands each full chunk to a {@link Sink}.
	 */
	public static final class Bytes extends ByteArrayOutputStream {
		private static final int MAX_CHUNK = 1 << 20;

		private byte[][] chunks = new byte[8][];
		private int[] used = new int[8];
		private int chunkCount;
		private byte[] current;
		private int position;
		private int total;
		private int nextSize;
		private Sink sink;

		public Bytes(final int firstChunk) {
			super(1);
			// The first chunk is between 16 bytes and MAX_CHUNK, so 1 << 16 asks for 64 KB.
			this.nextSize = Math.max(16, Math.min(firstChunk, Bytes.MAX_CHUNK));
		}

		private void grow(final int bytes) {
			if (this.current == null || (this.position + bytes) > this.current.length) {
				if (this.sink != null) {
					try {
						// In streaming mode the filled chunk goes to the sink, and the chunk it
						// returns is filled next. The chunk list stays empty, so only the sink
						// sees the content.
						this.current = this.sink.next(this.current, this.position);
					}
					catch (final IOException e) {
						throw new UncheckedIOException(e);
					}
					this.position = 0;
					return;
				}
				if (this.current != null) {
					// Records how much of the chunk being left was used; the last chunk's length
					// is position instead.
					this.used[this.chunkCount - 1] = this.position;
				}
				if (this.chunkCount == this.chunks.length) {
					this.chunks = Arrays.copyOf(this.chunks, this.chunkCount << 1);
					this.used = Arrays.copyOf(this.used, this.chunkCount << 1);
				}
				// Each chunk twice the last, up to MAX_CHUNK.
				this.current = new byte[Math.max(this.nextSize, bytes)];
				this.nextSize = Math.min(this.nextSize << 1, Bytes.MAX_CHUNK);
				this.chunks[this.chunkCount++] = this.current;
				this.position = 0;
			}
		}

		public void finishStream() {
			// Hands over the partly filled last chunk. current becomes null, so a second call
			// hands over nothing.
			if (this.sink != null && this.current != null) {
				this.sink.last(this.current, this.position);
				this.current = null;
			}
		}

		public void put1(final int value) {
			this.grow(1);
			this.current[this.position++] = (byte) value;
			this.total++;
		}

		public void put2(final int value) {
			this.grow(2);
			this.current[this.position] = (byte) (value >>> 8);
			this.current[this.position + 1] = (byte) value;
			this.position += 2;
			this.total += 2;
		}

		public void put4(final int value) {
			this.grow(4);
			this.current[this.position] = (byte) (value >>> 24);
			this.current[this.position + 1] = (byte) (value >>> 16);
			this.current[this.position + 2] = (byte) (value >>> 8);
			this.current[this.position + 3] = (byte) value;
			this.position += 4;
			this.total += 4;
		}

		@Override
		public void reset() {
			this.chunks = new byte[8][];
			this.used = new int[8];
			this.chunkCount = 0;
			this.current = null;
			this.position = 0;
			this.total = 0;
		}

		@Override
		public int size() {
			return this.total;
		}

		public void streamTo(final Sink sink) {
			// The sink gets only what is written from now on, so nothing may be buffered before.
			if (this.total != 0) {
				throw new IllegalStateException("Streaming starts with an empty buffer");
			}
			this.sink = sink;
		}

		/** Moves the other's chunks after this one's, without copying, and empties it. */
		public void take(final Bytes other) {
			// The used lengths of both last chunks are recorded first, because after this the
			// chunks are read by used alone.
			if (this.current != null) {
				this.used[this.chunkCount - 1] = this.position;
			}
			if (other.current != null) {
				other.used[other.chunkCount - 1] = other.position;
			}
			for (int i = 0; i < other.chunkCount; i++) {
				if (this.chunkCount == this.chunks.length) {
					this.chunks = Arrays.copyOf(this.chunks, this.chunkCount << 1);
					this.used = Arrays.copyOf(this.used, this.chunkCount << 1);
				}
				this.chunks[this.chunkCount] = other.chunks[i];
				this.used[this.chunkCount] = other.used[i];
				this.chunkCount++;
			}
			this.total += other.total;
			this.current = null;
			// current is null, so the next write starts a fresh chunk instead of writing into one
			// taken from the other. position is the last chunk's used length, so toByteArray and
			// writeTo read it right.
			this.position = this.chunkCount == 0 ? 0 : this.used[this.chunkCount - 1];
			// The other is emptied, as its chunks now belong to this one.
			other.reset();
		}

		@Override
		public byte[] toByteArray() {
			final byte[] all = new byte[this.total];
			int at = 0;
			for (int i = 0; i < this.chunkCount; i++) {
				final int length = i == this.chunkCount - 1 ? this.position : this.used[i];
				System.arraycopy(this.chunks[i], 0, all, at, length);
				at += length;
			}
			return all;
		}

		@Override
		public String toString() {
			// ISO-8859-1 maps each byte to one char, so no byte is lost.
			return new String(this.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		@Override
		public void write(final byte[] bytes, final int offset, final int length) {
			for (int written = 0; written < length;) {
				if (this.current == null || this.position == this.current.length) {
					// grow(1) only starts a new chunk; the copy below fills as much as fits and
					// loops for the rest.
					this.grow(1);
				}
				final int copied = Math.min(length - written, this.current.length - this.position);
				System.arraycopy(bytes, offset + written, this.current, this.position, copied);
				this.position += copied;
				written += copied;
			}
			// The total grows once, by the whole length, after the copy.
			this.total += length;
		}

		@Override
		public void write(final int value) {
			this.put1(value);
		}

		@Override
		public void writeTo(final OutputStream out) throws IOException {
			for (int i = 0; i < this.chunkCount; i++) {
				out.write(this.chunks[i], 0, (i == this.chunkCount - 1) ? this.position : this.used[i]);
			}
		}

		/** Writes the content out, letting go of each chunk once written. */
		public void writeToAndRelease(final OutputStream out) throws IOException {
			for (int i = 0; i < this.chunkCount; i++) {
				out.write(this.chunks[i], 0, (i == this.chunkCount - 1) ? this.position : this.used[i]);
				// Each chunk is let go once written, so the content is not held twice.
				this.chunks[i] = null;
			}
			this.reset();
		}

		/**
		 * Receives the content as it fills, in chunks; {@link #finishStream} hands over
		 * the last one.
		 */
		public interface Sink {
			/** Takes the last chunk's first {@code used} bytes. */
			void last(byte[] filled, int used);

			/**
			 * Takes a filled chunk's first {@code used} bytes, {@code null} on the first
			 * call, and returns the next chunk to fill.
			 */
			byte[] next(byte[] filled, int used) throws IOException;
		}
	}

	/**
	 * Compresses bytes as they arrive, on its own thread, so the writer keeps
	 * writing while the previous chunk compresses. Chunks rotate between the two
	 * threads.
	 */
	public static final class GzipPipe implements Bytes.Sink {
		private static final int CHUNK = 1 << 18;
		/**
		 * At most 5 chunks of 256 KB, 1.25 MB in all, are in flight between the two threads.
		 */
		private static final int CHUNKS = 5;
		/**
		 * The end marker, told apart by identity.
		 */
		private static final Chunk END = new Chunk(null, 0);
		private final BlockingQueue<Chunk> full = new LinkedBlockingQueue<>();
		private final BlockingQueue<byte[]> free = new LinkedBlockingQueue<>();
		private final Bytes compressed = new Bytes(1 << 16);
		private final Thread worker;
		/**
		 * Set by the worker and read by the writing thread.
		 */
		private volatile Throwable failure;
		private int created;
		private boolean over;

		public GzipPipe() {
			this.worker = new Thread(this::compress, "Save compression");
			// A daemon thread, so a pipe that is never finished does not keep the JVM running.
			this.worker.setDaemon(true);
			this.worker.start();
		}

		private void check() throws IOException {
			final Throwable failure = this.failure;
			if (failure != null) {
				throw new IOException("Compressing the save failed", failure);
			}
		}

		private void compress() {
			// Closing the gzip stream when the worker returns writes the gzip trailer into
			// compressed.
			try (GZIPOutputStream gzip = new GZIPOutputStream(this.compressed, 1 << 16)) {
				while (true) {
					final Chunk chunk = this.full.take();
					if (chunk == GzipPipe.END) {
						return;
					}
					gzip.write(chunk.data, 0, chunk.length);
					// A chunk goes back for reuse only after gzip has taken its bytes.
					this.free.add(chunk.data);
				}
			}
			catch (final Throwable e) {
				// Any failure, including the interrupt that abort sends, is kept for the writing
				// thread to find.
				this.failure = e;
			}
		}

		/** Stops the pipe before it has finished, for an output that has failed. */
		public void abort() {
			if (!this.over) {
				// The interrupt ends the worker's wait; a finished pipe is left alone.
				this.worker.interrupt();
			}
		}

		public Bytes finish() throws IOException {
			this.full.add(GzipPipe.END);
			try {
				// After join, the worker's writes to compressed are visible to this thread.
				this.worker.join();
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while saving", e);
			}
			this.check();
			this.over = true;
			return this.compressed;
		}

		@Override
		public void last(final byte[] filled, final int used) {
			this.full.add(new Chunk(filled, used));
		}

		@Override
		public byte[] next(final byte[] filled, final int used) throws IOException {
			// null on the first call, when no chunk has been filled yet.
			if (filled != null) {
				this.full.add(new Chunk(filled, used));
			}
			byte[] reused = this.free.poll();
			if (reused != null) {
				return reused;
			}
			// New chunks are made only up to CHUNKS; after that they are reused.
			if (this.created < GzipPipe.CHUNKS) {
				this.created++;
				return new byte[GzipPipe.CHUNK];
			}
			try {
				while (true) {
					// Waits in 50 ms slices and checks the worker each time, so a failed
					// compression ends the save instead of blocking it.
					reused = this.free.poll(50, TimeUnit.MILLISECONDS);
					if (reused != null) {
						return reused;
					}
					this.check();
				}
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while saving", e);
			}
		}

		private static final class Chunk {
			private final byte[] data;
			private final int length;

			private Chunk(final byte[] data, final int length) {
				this.data = data;
				this.length = length;
			}
		}
	}
}
