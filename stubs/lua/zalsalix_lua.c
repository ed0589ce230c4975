/*
 * Stand-in for the native Lua library that com.normerel.zalsalix.lua.LuaNative loads: a small JNI shim
 * over Debian's Lua 5.4 (liblua5.4-dev) that implements the native methods of
 * com.normerel.zalsalix.lua.LuaState. The Maven build compiles it into target/lua, and the tests point
 * zalsalix.lua.native at it.
 *
 * A state is a Bridge: its Lua state, the LuaState that owns it (for the hooks: dispatch, printHook,
 * randomHook, setPending), its memory use and limit, its operation budget and its clock. Every thread
 * of the state finds the Bridge in its extra space. Calls that allocate run in protected mode, so that
 * running out of memory is reported to Java and never unwinds through Java frames.
 *
 * Persist and unpersist write and read back nil, booleans, numbers, strings, light userdata, tables
 * (with their metatables), Lua functions (their code as lua_dump writes it, and their upvalues, shared
 * ones included) and the values of the permanents table, by their names. Threads (coroutines), full
 * userdata and C functions that are not permanents cannot be carried: persist fails on them.
 */
#include <jni.h>
#include <lauxlib.h>
#include <lua.h>
#include <lualib.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct Bridge {
	lua_State *L;
	jobject owner;
	size_t used;
	size_t limit;
	long long operations;
	long long operationLimit;
	int random;
	lua_Integer now;
	int zone;
	double clock;
	char *error;
	size_t errorLength;
} Bridge;

/* A byte string handed to a protected call. */
typedef struct Chunk {
	const char *bytes;
	size_t length;
} Chunk;

/* The stream of persist and unpersist. */
typedef struct Stream {
	unsigned char *bytes;
	size_t length;
	size_t capacity;
	size_t position;
	lua_Integer count;
	int depth;
} Stream;

enum { TAG_NIL, TAG_FALSE, TAG_TRUE, TAG_INTEGER, TAG_FLOAT, TAG_STRING, TAG_LIGHT, TAG_REFERENCE, TAG_PERMANENT,
	TAG_TABLE, TAG_FUNCTION };

/* Resume status when the stack has no room, as LuaState reads it. */
#define STATUS_NO_ROOM 100
/* Operations counted between two calls of the budget hook. */
#define OPERATION_STEP 1000
/* Deepest nesting of persisted values. */
#define MAX_DEPTH 180
/* Stack slots of persist and unpersist: value, permanents, stream, then the seen or read objects. */
#define OBJECTS 4
#define UPVALUES 5
#define NAMES 5

static JavaVM *vm;
static jmethodID dispatchMethod, printHookMethod, randomHookMethod, setPendingMethod, toStringMethod;
static const char noMemoryKey = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
	(void) reserved;
	vm = javaVm;
	return JNI_VERSION_1_6;
}

static JNIEnv *environment(void) {
	JNIEnv *env = NULL;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	return env;
}

static Bridge *bridgeOf(lua_State *L) {
	return *(Bridge **) lua_getextraspace(L);
}

static lua_State *threadOf(jlong handle) {
	return (lua_State *) (intptr_t) handle;
}

static Bridge *stateOf(jlong handle) {
	return (Bridge *) (intptr_t) handle;
}

static jbyteArray bytesOf(JNIEnv *env, const char *bytes, size_t length) {
	const jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
	if (array != NULL) {
		(*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) bytes);
	}
	return array;
}

/* A copy of a Java byte array, with a terminating zero; free it after use. */
static char *copyOf(JNIEnv *env, jbyteArray array, size_t *length) {
	const jsize size = (*env)->GetArrayLength(env, array);
	char *copy = malloc((size_t) size + 1);
	if (copy != NULL) {
		(*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *) copy);
		copy[size] = 0;
	}
	*length = (size_t) size;
	return copy;
}

/* The allocator of a state: counts its bytes and refuses to grow past the limit (0 for none). */
static void *allocate(void *data, void *block, size_t oldSize, size_t newSize) {
	Bridge *bridge = data;
	if (block == NULL) {
		oldSize = 0;
	}
	if (newSize == 0) {
		free(block);
		bridge->used -= oldSize;
		return NULL;
	}
	if (bridge->limit != 0 && newSize > oldSize && bridge->used - oldSize + newSize > bridge->limit) {
		return NULL;
	}
	void *grown = realloc(block, newSize);
	if (grown != NULL) {
		bridge->used = bridge->used - oldSize + newSize;
	}
	return grown;
}

/* Raises the error that stands for exhausted memory, kept since the state was made. */
static int noMemory(lua_State *L) {
	lua_rawgetp(L, LUA_REGISTRYINDEX, &noMemoryKey);
	return lua_error(L);
}

/*
 * After a call into Java: a Java exception becomes the pending error of the LuaState, and its text
 * is pushed as the message of a Lua error. Returns whether there was one.
 */
static int javaFailed(lua_State *L, JNIEnv *env) {
	const jthrowable thrown = (*env)->ExceptionOccurred(env);
	if (thrown == NULL) {
		return 0;
	}
	(*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, bridgeOf(L)->owner, setPendingMethod, thrown);
	const jstring text = (*env)->CallObjectMethod(env, thrown, toStringMethod);
	(*env)->ExceptionClear(env);
	const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
	lua_pushstring(L, chars == NULL ? "Java error" : chars);
	if (chars != NULL) {
		(*env)->ReleaseStringUTFChars(env, text, chars);
	}
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, thrown);
	return 1;
}

/*
 * Runs a C function in protected mode with the count values on top as its arguments, leaving its
 * results. On an error nothing of the arguments is left, the message is on top, and the status is
 * returned.
 */
static int protect(lua_State *L, lua_CFunction function, int count, int results) {
	lua_pushcfunction(L, function);
	lua_insert(L, -count - 1);
	return lua_pcall(L, count, results, 0);
}

/* Like protect, for calls whose failure Java takes as exhausted memory: the message is dropped. */
static int protectedOk(lua_State *L, lua_CFunction function, int count, int results) {
	if (protect(L, function, count, results) != LUA_OK) {
		lua_pop(L, 1);
		return 0;
	}
	return 1;
}

/* Text of a number as tostring gives it, written without touching the stack. */
static size_t numberText(lua_State *L, int index, char *buffer, size_t size) {
	if (lua_isinteger(L, index)) {
		return (size_t) snprintf(buffer, size, LUA_INTEGER_FMT, (LUAI_UACINT) lua_tointeger(L, index));
	}
	size_t length = (size_t) snprintf(buffer, size, LUA_NUMBER_FMT, (LUAI_UACNUMBER) lua_tonumber(L, index));
	if (buffer[strspn(buffer, "-0123456789")] == 0 && length + 2 < size) {
		buffer[length++] = '.';
		buffer[length++] = '0';
		buffer[length] = 0;
	}
	return length;
}

/* The text of an error object, as a Java byte array. */
static jbyteArray messageOf(JNIEnv *env, lua_State *L, int index) {
	char buffer[64];
	size_t length;
	const char *text;
	if (lua_type(L, index) == LUA_TSTRING) {
		text = lua_tolstring(L, index, &length);
	} else if (lua_type(L, index) == LUA_TNUMBER) {
		length = numberText(L, index, buffer, sizeof buffer);
		text = buffer;
	} else {
		length = (size_t) snprintf(buffer, sizeof buffer, "(error object is a %s value)",
				luaL_typename(L, index));
		text = buffer;
	}
	return bytesOf(env, text, length);
}

static void keepError(Bridge *bridge, const char *text, size_t length) {
	free(bridge->error);
	bridge->error = malloc(length + 1);
	if (bridge->error != NULL) {
		memcpy(bridge->error, text, length);
	}
	bridge->errorLength = bridge->error == NULL ? 0 : length;
}

/* -- Functions of the state ---------------------------------------------------------------------- */

/* A Java function: its id is the upvalue; dispatch gives a result count, -1 for an error, or a yield. */
static int callJava(lua_State *L) {
	JNIEnv *env = environment();
	const jint result = (*env)->CallIntMethod(env, bridgeOf(L)->owner, dispatchMethod,
			(jint) lua_tointeger(L, lua_upvalueindex(1)), (jlong) (intptr_t) L);
	if (javaFailed(L, env)) {
		return lua_error(L);
	}
	if (result >= 0) {
		return result;
	}
	if (result == -1) {
		return lua_error(L);
	}
	if (result == INT_MIN) {
		return noMemory(L);
	}
	return lua_yield(L, -2 - result);
}

/* print writes its line through the LuaState's print hook. */
static int print(lua_State *L) {
	const int count = lua_gettop(L);
	luaL_Buffer buffer;
	luaL_buffinit(L, &buffer);
	for (int i = 1; i <= count; i++) {
		if (i > 1) {
			luaL_addchar(&buffer, '\t');
		}
		luaL_tolstring(L, i, NULL);
		luaL_addvalue(&buffer);
	}
	luaL_addchar(&buffer, '\n');
	luaL_pushresult(&buffer);
	size_t length;
	const char *text = lua_tolstring(L, -1, &length);
	JNIEnv *env = environment();
	const jbyteArray line = bytesOf(env, text, length);
	if (line != NULL) {
		(*env)->CallVoidMethod(env, bridgeOf(L)->owner, printHookMethod, line);
		(*env)->DeleteLocalRef(env, line);
	}
	if (javaFailed(L, env)) {
		return lua_error(L);
	}
	return 0;
}

static lua_Unsigned nextRandom(lua_State *L) {
	JNIEnv *env = environment();
	const jlong value = (*env)->CallLongMethod(env, bridgeOf(L)->owner, randomHookMethod);
	if (javaFailed(L, env)) {
		lua_error(L);
	}
	return (lua_Unsigned) value;
}

/* A random value in [0, n], from whole draws of the source: the draw's bits above n are masked. */
static lua_Unsigned project(lua_State *L, lua_Unsigned value, lua_Unsigned n) {
	lua_Unsigned mask = n;
	for (int shift = 1; shift < 64; shift <<= 1) {
		mask |= mask >> shift;
	}
	while ((value &= mask) > n) {
		value = nextRandom(L);
	}
	return value;
}

/* math.random over the LuaState's random source while its hook is on, else Lua's own. */
static int luaRandom(lua_State *L) {
	if (!bridgeOf(L)->random) {
		lua_pushvalue(L, lua_upvalueindex(1));
		lua_insert(L, 1);
		lua_call(L, lua_gettop(L) - 1, LUA_MULTRET);
		return lua_gettop(L);
	}
	lua_Integer low;
	lua_Integer up;
	switch (lua_gettop(L)) {
	case 0:
		lua_pushnumber(L, (lua_Number) (nextRandom(L) >> 11) * (0.5 / ((lua_Unsigned) 1 << 52)));
		return 1;
	case 1:
		low = 1;
		up = luaL_checkinteger(L, 1);
		if (up == 0) {
			lua_pushinteger(L, (lua_Integer) nextRandom(L));
			return 1;
		}
		break;
	case 2:
		low = luaL_checkinteger(L, 1);
		up = luaL_checkinteger(L, 2);
		break;
	default:
		return luaL_error(L, "wrong number of arguments");
	}
	luaL_argcheck(L, low <= up, 1, "interval is empty");
	lua_pushinteger(L, (lua_Integer) (project(L, nextRandom(L), (lua_Unsigned) up - (lua_Unsigned) low)
			+ (lua_Unsigned) low));
	return 1;
}

/* os.time() is the game's wall clock; with a table it is Lua's own. */
static int luaTime(lua_State *L) {
	if (lua_isnoneornil(L, 1)) {
		lua_pushinteger(L, bridgeOf(L)->now);
		return 1;
	}
	lua_pushvalue(L, lua_upvalueindex(1));
	lua_insert(L, 1);
	lua_call(L, lua_gettop(L) - 1, 1);
	return 1;
}

/* os.clock() is the game's time in seconds. */
static int luaClock(lua_State *L) {
	lua_pushnumber(L, bridgeOf(L)->clock);
	return 1;
}

/* os.date: local time is the game's wall clock shifted by its zone's offset. */
static int luaDate(lua_State *L) {
	Bridge *bridge = bridgeOf(L);
	const char *format = luaL_optstring(L, 1, "%c");
	const lua_Integer when = luaL_opt(L, luaL_checkinteger, 2, bridge->now);
	lua_pushvalue(L, lua_upvalueindex(1));
	if (*format == '!') {
		lua_pushstring(L, format);
		lua_pushinteger(L, when);
	} else {
		lua_pushfstring(L, "!%s", format);
		lua_pushinteger(L, when + bridge->zone);
	}
	lua_call(L, 2, 1);
	return 1;
}

/* The operation budget: counts operations since the outermost call and stops past the limit. */
static void countOperations(lua_State *L, lua_Debug *debug) {
	(void) debug;
	Bridge *bridge = bridgeOf(L);
	bridge->operations += OPERATION_STEP;
	if (bridge->operationLimit > 0 && bridge->operations > bridge->operationLimit) {
		luaL_error(L, "operation limit exceeded");
	}
}

static void replace(lua_State *L, const char *library, const char *name, lua_CFunction function) {
	lua_getglobal(L, library);
	lua_getfield(L, -1, name);
	lua_pushcclosure(L, function, 1);
	lua_setfield(L, -2, name);
	lua_pop(L, 1);
}

static int openLibraries(lua_State *L) {
	static const luaL_Reg libraries[] = { { LUA_GNAME, luaopen_base }, { LUA_COLIBNAME, luaopen_coroutine },
			{ LUA_TABLIBNAME, luaopen_table }, { LUA_STRLIBNAME, luaopen_string },
			{ LUA_MATHLIBNAME, luaopen_math }, { LUA_UTF8LIBNAME, luaopen_utf8 }, { LUA_OSLIBNAME, luaopen_os },
			{ LUA_DBLIBNAME, luaopen_debug }, { NULL, NULL } };
	for (const luaL_Reg *library = libraries; library->name != NULL; library++) {
		luaL_requiref(L, library->name, library->func, 1);
		lua_pop(L, 1);
	}
	lua_pushliteral(L, "not enough memory");
	lua_rawsetp(L, LUA_REGISTRYINDEX, &noMemoryKey);
	lua_register(L, "print", print);
	replace(L, LUA_MATHLIBNAME, "random", luaRandom);
	replace(L, LUA_OSLIBNAME, "time", luaTime);
	replace(L, LUA_OSLIBNAME, "clock", luaClock);
	replace(L, LUA_OSLIBNAME, "date", luaDate);
	return 0;
}

/* -- Protected pieces of the stack calls --------------------------------------------------------- */

static int pushChunk(lua_State *L) {
	const Chunk *chunk = lua_touserdata(L, 1);
	lua_pushlstring(L, chunk->bytes, chunk->length);
	return 1;
}

static int newTable(lua_State *L) {
	lua_newtable(L);
	return 1;
}

static int newThread(lua_State *L) {
	lua_newthread(L);
	return 1;
}

static int newReference(lua_State *L) {
	lua_pushinteger(L, luaL_ref(L, LUA_REGISTRYINDEX));
	return 1;
}

static int pushClosure(lua_State *L) {
	lua_pushcclosure(L, callJava, 1);
	return 1;
}

/* table, value, key: sets the field raw. */
static int rawSetField(lua_State *L) {
	const Chunk *key = lua_touserdata(L, 3);
	lua_settop(L, 2);
	lua_pushlstring(L, key->bytes, key->length);
	lua_insert(L, 2);
	lua_rawset(L, 1);
	return 0;
}

/* table, key: gets the field raw. */
static int rawGetField(lua_State *L) {
	const Chunk *key = lua_touserdata(L, 2);
	lua_settop(L, 1);
	lua_pushlstring(L, key->bytes, key->length);
	lua_rawget(L, 1);
	return 1;
}

/* table, value, index */
static int rawSetI(lua_State *L) {
	const lua_Integer index = lua_tointeger(L, 3);
	lua_settop(L, 2);
	lua_rawseti(L, 1, index);
	return 0;
}

/* table, key, value */
static int rawSet(lua_State *L) {
	lua_rawset(L, 1);
	return 0;
}

/* value, name */
static int setGlobal(lua_State *L) {
	const Chunk *name = lua_touserdata(L, 2);
	lua_pushglobaltable(L);
	lua_pushlstring(L, name->bytes, name->length);
	lua_pushvalue(L, 1);
	lua_settable(L, -3);
	return 0;
}

/* name */
static int getGlobal(lua_State *L) {
	const Chunk *name = lua_touserdata(L, 1);
	lua_pushglobaltable(L);
	lua_pushlstring(L, name->bytes, name->length);
	lua_gettable(L, -2);
	return 1;
}

static int display(lua_State *L) {
	luaL_tolstring(L, 1, NULL);
	return 1;
}

/* The place of the Lua code that called the running Java function (level 2 from here). */
static int where(lua_State *L) {
	luaL_where(L, 2);
	return 1;
}

/* -- Persistence ----------------------------------------------------------------------------------- */

static void put(lua_State *L, Stream *stream, const void *bytes, size_t length) {
	if (stream->length + length > stream->capacity) {
		size_t capacity = stream->capacity < 256 ? 256 : stream->capacity;
		while (stream->length + length > capacity) {
			capacity *= 2;
		}
		unsigned char *grown = realloc(stream->bytes, capacity);
		if (grown == NULL) {
			noMemory(L);
		}
		stream->bytes = grown;
		stream->capacity = capacity;
	}
	memcpy(stream->bytes + stream->length, bytes, length);
	stream->length += length;
}

static void putByte(lua_State *L, Stream *stream, int value) {
	const unsigned char byte = (unsigned char) value;
	put(L, stream, &byte, 1);
}

/* Eight bytes, least significant first, the same on every machine. */
static void putLong(lua_State *L, Stream *stream, uint64_t value) {
	unsigned char bytes[8];
	for (int i = 0; i < 8; i++) {
		bytes[i] = (unsigned char) (value >> (8 * i));
	}
	put(L, stream, bytes, 8);
}

static void putText(lua_State *L, Stream *stream, int index) {
	size_t length;
	const char *text = lua_tolstring(L, index, &length);
	putLong(L, stream, length);
	put(L, stream, text, length);
}

static int dumpWriter(lua_State *L, const void *bytes, size_t length, void *stream) {
	put(L, stream, bytes, length);
	return 0;
}

static void persistValue(lua_State *L, Stream *stream, int index);

/*
 * A Lua function: its dumped code, then each upvalue, either as a value or as the reference and
 * upvalue of the function that shares it and came first.
 */
static void persistFunction(lua_State *L, Stream *stream, int index, lua_Integer reference) {
	lua_Debug debug;
	lua_pushvalue(L, index);
	lua_getinfo(L, ">u", &debug);
	putByte(L, stream, TAG_FUNCTION);
	const size_t lengthAt = stream->length;
	putLong(L, stream, 0);
	lua_pushvalue(L, index);
	lua_dump(L, dumpWriter, stream, 0);
	lua_pop(L, 1);
	const uint64_t length = stream->length - lengthAt - 8;
	for (int i = 0; i < 8; i++) {
		stream->bytes[lengthAt + i] = (unsigned char) (length >> (8 * i));
	}
	putByte(L, stream, debug.nups);
	for (int n = 1; n <= debug.nups; n++) {
		lua_pushlightuserdata(L, lua_upvalueid(L, index, n));
		if (lua_rawget(L, UPVALUES) == LUA_TNIL) {
			lua_pushlightuserdata(L, lua_upvalueid(L, index, n));
			lua_pushinteger(L, reference * 256 + n);
			lua_rawset(L, UPVALUES);
		}
		lua_pop(L, 1);
	}
	for (int n = 1; n <= debug.nups; n++) {
		lua_pushlightuserdata(L, lua_upvalueid(L, index, n));
		lua_rawget(L, UPVALUES);
		const lua_Integer owner = lua_tointeger(L, -1);
		lua_pop(L, 1);
		if (owner == reference * 256 + n) {
			putByte(L, stream, 0);
			lua_getupvalue(L, index, n);
			persistValue(L, stream, -1);
			lua_pop(L, 1);
		} else {
			putByte(L, stream, 1);
			putLong(L, stream, (uint64_t) (owner / 256));
			putByte(L, stream, (int) (owner % 256));
		}
	}
}

static void persistValue(lua_State *L, Stream *stream, int index) {
	index = lua_absindex(L, index);
	luaL_checkstack(L, 6, "values nested too deeply");
	const int type = lua_type(L, index);
	switch (type) {
	case LUA_TNIL:
		putByte(L, stream, TAG_NIL);
		return;
	case LUA_TBOOLEAN:
		putByte(L, stream, lua_toboolean(L, index) ? TAG_TRUE : TAG_FALSE);
		return;
	case LUA_TNUMBER:
		if (lua_isinteger(L, index)) {
			putByte(L, stream, TAG_INTEGER);
			putLong(L, stream, (uint64_t) lua_tointeger(L, index));
		} else {
			const double number = lua_tonumber(L, index);
			uint64_t bits;
			memcpy(&bits, &number, 8);
			putByte(L, stream, TAG_FLOAT);
			putLong(L, stream, bits);
		}
		return;
	case LUA_TSTRING:
		putByte(L, stream, TAG_STRING);
		putText(L, stream, index);
		return;
	case LUA_TLIGHTUSERDATA:
		putByte(L, stream, TAG_LIGHT);
		putLong(L, stream, (uint64_t) (uintptr_t) lua_touserdata(L, index));
		return;
	default:
		break;
	}
	lua_pushvalue(L, index);
	if (lua_rawget(L, OBJECTS) != LUA_TNIL) {
		putByte(L, stream, TAG_REFERENCE);
		putLong(L, stream, (uint64_t) lua_tointeger(L, -1));
		lua_pop(L, 1);
		return;
	}
	lua_pop(L, 1);
	if (lua_istable(L, 2)) {
		lua_pushvalue(L, index);
		if (lua_rawget(L, 2) == LUA_TSTRING) {
			putByte(L, stream, TAG_PERMANENT);
			putText(L, stream, -1);
			lua_pop(L, 1);
			return;
		}
		lua_pop(L, 1);
	}
	if (type == LUA_TTHREAD) {
		luaL_error(L, "cannot persist a thread (coroutine)");
	}
	if (type == LUA_TUSERDATA) {
		luaL_error(L, "cannot persist a full userdata");
	}
	if (type == LUA_TFUNCTION && lua_iscfunction(L, index)) {
		luaL_error(L, "cannot persist a C function that is not a permanent");
	}
	if (++stream->depth > MAX_DEPTH) {
		luaL_error(L, "values nested too deeply");
	}
	const lua_Integer reference = ++stream->count;
	lua_pushvalue(L, index);
	lua_pushinteger(L, reference);
	lua_rawset(L, OBJECTS);
	if (type == LUA_TFUNCTION) {
		persistFunction(L, stream, index, reference);
	} else {
		putByte(L, stream, TAG_TABLE);
		if (lua_getmetatable(L, index)) {
			persistValue(L, stream, -1);
			lua_pop(L, 1);
		} else {
			putByte(L, stream, TAG_NIL);
		}
		lua_pushnil(L);
		while (lua_next(L, index)) {
			persistValue(L, stream, -2);
			persistValue(L, stream, -1);
			lua_pop(L, 1);
		}
		putByte(L, stream, TAG_NIL);
	}
	stream->depth--;
}

/* value, permanents (value to name) or nil, stream */
static int persistAll(lua_State *L) {
	Stream *stream = lua_touserdata(L, 3);
	lua_newtable(L);
	lua_newtable(L);
	persistValue(L, stream, 1);
	return 0;
}

static const unsigned char *take(lua_State *L, Stream *stream, size_t length) {
	if (length > stream->length - stream->position) {
		luaL_error(L, "the persisted data is damaged");
	}
	const unsigned char *bytes = stream->bytes + stream->position;
	stream->position += length;
	return bytes;
}

static int takeByte(lua_State *L, Stream *stream) {
	return *take(L, stream, 1);
}

static uint64_t takeLong(lua_State *L, Stream *stream) {
	const unsigned char *bytes = take(L, stream, 8);
	uint64_t value = 0;
	for (int i = 0; i < 8; i++) {
		value |= (uint64_t) bytes[i] << (8 * i);
	}
	return value;
}

static void takeText(lua_State *L, Stream *stream) {
	const size_t length = (size_t) takeLong(L, stream);
	lua_pushlstring(L, (const char *) take(L, stream, length), length);
}

static const char *chunkReader(lua_State *L, void *data, size_t *length) {
	(void) L;
	Chunk *chunk = data;
	*length = chunk->length;
	chunk->length = 0;
	return chunk->bytes;
}

static void unpersistValue(lua_State *L, Stream *stream);

static void unpersistFunction(lua_State *L, Stream *stream) {
	const size_t length = (size_t) takeLong(L, stream);
	Chunk code = { (const char *) take(L, stream, length), length };
	if (lua_load(L, chunkReader, &code, "=persisted", "b") != LUA_OK) {
		lua_error(L);
	}
	const int function = lua_gettop(L);
	lua_pushvalue(L, function);
	lua_rawseti(L, OBJECTS, ++stream->count);
	const int count = takeByte(L, stream);
	for (int n = 1; n <= count; n++) {
		if (takeByte(L, stream) == 0) {
			unpersistValue(L, stream);
			if (lua_setupvalue(L, function, n) == NULL) {
				luaL_error(L, "the persisted data is damaged");
			}
			continue;
		}
		const lua_Integer owner = (lua_Integer) takeLong(L, stream);
		const int upvalue = takeByte(L, stream);
		if (lua_rawgeti(L, OBJECTS, owner) != LUA_TFUNCTION || lua_iscfunction(L, -1)
				|| lua_upvalueid(L, -1, upvalue) == NULL || lua_upvalueid(L, function, n) == NULL) {
			luaL_error(L, "the persisted data is damaged");
		}
		lua_upvaluejoin(L, function, n, -1, upvalue);
		lua_pop(L, 1);
	}
}

static void unpersistValue(lua_State *L, Stream *stream) {
	luaL_checkstack(L, 6, "values nested too deeply");
	const int tag = takeByte(L, stream);
	switch (tag) {
	case TAG_NIL:
		lua_pushnil(L);
		return;
	case TAG_FALSE:
	case TAG_TRUE:
		lua_pushboolean(L, tag == TAG_TRUE);
		return;
	case TAG_INTEGER:
		lua_pushinteger(L, (lua_Integer) takeLong(L, stream));
		return;
	case TAG_FLOAT: {
		const uint64_t bits = takeLong(L, stream);
		double number;
		memcpy(&number, &bits, 8);
		lua_pushnumber(L, number);
		return;
	}
	case TAG_STRING:
		takeText(L, stream);
		return;
	case TAG_LIGHT:
		lua_pushlightuserdata(L, (void *) (uintptr_t) takeLong(L, stream));
		return;
	case TAG_REFERENCE:
		if (lua_rawgeti(L, OBJECTS, (lua_Integer) takeLong(L, stream)) == LUA_TNIL) {
			luaL_error(L, "the persisted data is damaged");
		}
		return;
	case TAG_PERMANENT:
		takeText(L, stream);
		if (lua_rawget(L, NAMES) == LUA_TNIL) {
			luaL_error(L, "no permanent of that name");
		}
		return;
	case TAG_FUNCTION:
	case TAG_TABLE:
		break;
	default:
		luaL_error(L, "the persisted data is damaged");
	}
	if (++stream->depth > MAX_DEPTH) {
		luaL_error(L, "values nested too deeply");
	}
	if (tag == TAG_FUNCTION) {
		unpersistFunction(L, stream);
	} else {
		lua_newtable(L);
		const int table = lua_gettop(L);
		lua_pushvalue(L, table);
		lua_rawseti(L, OBJECTS, ++stream->count);
		unpersistValue(L, stream);
		if (lua_istable(L, -1)) {
			lua_setmetatable(L, table);
		} else {
			lua_pop(L, 1);
		}
		for (;;) {
			unpersistValue(L, stream);
			if (lua_isnil(L, -1)) {
				lua_pop(L, 1);
				break;
			}
			unpersistValue(L, stream);
			lua_rawset(L, table);
		}
	}
	stream->depth--;
}

/* permanents (value to name) or nil, unused, stream: the objects read, then the permanents by name */
static int unpersistAll(lua_State *L) {
	Stream *stream = lua_touserdata(L, 3);
	lua_newtable(L);
	lua_newtable(L);
	if (lua_istable(L, 1)) {
		lua_pushnil(L);
		while (lua_next(L, 1)) {
			lua_pushvalue(L, -2);
			lua_rawset(L, NAMES);
		}
	}
	unpersistValue(L, stream);
	if (stream->position != stream->length) {
		luaL_error(L, "the persisted data is damaged");
	}
	return 1;
}

/* -- The native methods of LuaState ---------------------------------------------------------------- */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_normerel_zalsalix_lua_LuaState_##name

NATIVE(jlong, nNew)(JNIEnv *env, jclass type, jobject owner, jlong maxMemory) {
	(void) type;
	const jclass ownerClass = (*env)->GetObjectClass(env, owner);
	dispatchMethod = (*env)->GetMethodID(env, ownerClass, "dispatch", "(IJ)I");
	printHookMethod = (*env)->GetMethodID(env, ownerClass, "printHook", "([B)V");
	randomHookMethod = (*env)->GetMethodID(env, ownerClass, "randomHook", "()J");
	setPendingMethod = (*env)->GetMethodID(env, ownerClass, "setPending", "(Ljava/lang/Throwable;)V");
	const jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	toStringMethod = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
	if ((*env)->ExceptionCheck(env)) {
		return 0;
	}
	Bridge *bridge = calloc(1, sizeof *bridge);
	if (bridge == NULL) {
		return 0;
	}
	bridge->limit = maxMemory > 0 ? (size_t) maxMemory : 0;
	lua_State *L = lua_newstate(allocate, bridge);
	if (L == NULL) {
		free(bridge);
		return 0;
	}
	bridge->L = L;
	*(Bridge **) lua_getextraspace(L) = bridge;
	bridge->owner = (*env)->NewGlobalRef(env, owner);
	if (!protectedOk(L, openLibraries, 0, 0)) {
		lua_close(L);
		(*env)->DeleteGlobalRef(env, bridge->owner);
		free(bridge);
		return 0;
	}
	return (jlong) (intptr_t) bridge;
}

NATIVE(void, nClose)(JNIEnv *env, jclass type, jlong state) {
	(void) type;
	Bridge *bridge = stateOf(state);
	lua_close(bridge->L);
	(*env)->DeleteGlobalRef(env, bridge->owner);
	free(bridge->error);
	free(bridge);
}

NATIVE(jlong, nMain)(JNIEnv *env, jclass type, jlong state) {
	(void) env, (void) type;
	return (jlong) (intptr_t) stateOf(state)->L;
}

NATIVE(jlong, nMemoryUsed)(JNIEnv *env, jclass type, jlong state) {
	(void) env, (void) type;
	return (jlong) stateOf(state)->used;
}

NATIVE(void, nSetMemoryLimit)(JNIEnv *env, jclass type, jlong state, jlong limit) {
	(void) env, (void) type;
	stateOf(state)->limit = limit > 0 ? (size_t) limit : 0;
}

NATIVE(void, nSetOperationLimit)(JNIEnv *env, jclass type, jlong state, jlong limit) {
	(void) env, (void) type;
	Bridge *bridge = stateOf(state);
	bridge->operationLimit = limit;
	lua_sethook(bridge->L, countOperations, limit > 0 ? LUA_MASKCOUNT : 0, OPERATION_STEP);
}

NATIVE(void, nSetRandomHook)(JNIEnv *env, jclass type, jlong state, jboolean enabled) {
	(void) env, (void) type;
	stateOf(state)->random = enabled;
}

/* The game's wall clock in seconds, its zone's offset from UTC in seconds, and the game's time. */
NATIVE(void, nSetTime)(JNIEnv *env, jclass type, jlong state, jlong now, jint zone, jdouble clock) {
	(void) env, (void) type;
	Bridge *bridge = stateOf(state);
	bridge->now = now;
	bridge->zone = zone;
	bridge->clock = clock;
}

NATIVE(jbyteArray, nTakeError)(JNIEnv *env, jclass type, jlong state) {
	(void) type;
	Bridge *bridge = stateOf(state);
	const jbyteArray message = bytesOf(env, bridge->error == NULL ? "" : bridge->error, bridge->errorLength);
	free(bridge->error);
	bridge->error = NULL;
	bridge->errorLength = 0;
	return message;
}

NATIVE(jbyteArray, nCall)(JNIEnv *env, jclass type, jlong state, jlong thread, jint argCount, jint resultCount,
		jboolean outermost) {
	(void) type;
	lua_State *L = threadOf(thread);
	if (outermost) {
		stateOf(state)->operations = 0;
	}
	if (lua_pcall(L, argCount, resultCount, 0) == LUA_OK) {
		return NULL;
	}
	const jbyteArray message = messageOf(env, L, -1);
	lua_pop(L, 1);
	return message;
}

NATIVE(jlong, nResume)(JNIEnv *env, jclass type, jlong state, jlong thread, jlong coroutine, jint argCount,
		jboolean outermost) {
	(void) env, (void) type;
	lua_State *L = threadOf(thread);
	lua_State *co = threadOf(coroutine);
	if (outermost) {
		stateOf(state)->operations = 0;
	}
	if (!lua_checkstack(co, argCount + 1)) {
		lua_pop(L, argCount);
		return STATUS_NO_ROOM;
	}
	lua_xmove(L, co, argCount);
	int results = 0;
	const int status = lua_resume(co, L, argCount, &results);
	if (status != LUA_OK && status != LUA_YIELD) {
		return status;
	}
	if (!lua_checkstack(L, results + 1)) {
		lua_pop(co, results);
		return STATUS_NO_ROOM;
	}
	lua_xmove(co, L, results);
	return ((jlong) results << 8) | (status == LUA_YIELD ? 1 : 0);
}

NATIVE(jbyteArray, nCoroutineError)(JNIEnv *env, jclass type, jlong thread, jlong coroutine) {
	(void) type, (void) thread;
	lua_State *co = threadOf(coroutine);
	const jbyteArray message = messageOf(env, co, -1);
	lua_pop(co, 1);
	return message;
}

NATIVE(jboolean, nNewCoroutine)(JNIEnv *env, jclass type, jlong state, jlong thread, jlongArray result) {
	(void) state, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_isfunction(L, -1) || !lua_checkstack(L, 3) || !protectedOk(L, newThread, 0, 1)) {
		return JNI_FALSE;
	}
	lua_State *co = lua_tothread(L, -1);
	if (!protectedOk(L, newReference, 1, 1)) {
		return JNI_FALSE;
	}
	const jlong slots[2] = { (jlong) (intptr_t) co, (jlong) lua_tointeger(L, -1) };
	lua_pop(L, 1);
	lua_xmove(L, co, 1);
	(*env)->SetLongArrayRegion(env, result, 0, 2, slots);
	return JNI_TRUE;
}

NATIVE(jboolean, nToCoroutine)(JNIEnv *env, jclass type, jlong state, jlong thread, jint index, jlongArray result) {
	(void) state, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_isthread(L, index) || !lua_checkstack(L, 3)) {
		return JNI_FALSE;
	}
	lua_State *co = lua_tothread(L, index);
	lua_pushvalue(L, index);
	if (!protectedOk(L, newReference, 1, 1)) {
		return JNI_FALSE;
	}
	const jlong slots[2] = { (jlong) (intptr_t) co, (jlong) lua_tointeger(L, -1) };
	lua_pop(L, 1);
	(*env)->SetLongArrayRegion(env, result, 0, 2, slots);
	return JNI_TRUE;
}

NATIVE(void, nPushCoroutine)(JNIEnv *env, jclass type, jlong thread, jint ref) {
	(void) env, (void) type;
	lua_rawgeti(threadOf(thread), LUA_REGISTRYINDEX, ref);
}

NATIVE(void, nReleaseCoroutine)(JNIEnv *env, jclass type, jlong thread, jint ref) {
	(void) env, (void) type;
	luaL_unref(threadOf(thread), LUA_REGISTRYINDEX, ref);
}

NATIVE(jbyteArray, nLoad)(JNIEnv *env, jclass type, jlong thread, jbyteArray code, jbyteArray name) {
	(void) type;
	lua_State *L = threadOf(thread);
	size_t codeLength;
	size_t nameLength;
	char *source = copyOf(env, code, &codeLength);
	char *chunkName = copyOf(env, name, &nameLength);
	int status = LUA_ERRMEM;
	if (source != NULL && chunkName != NULL && lua_checkstack(L, 1)) {
		status = luaL_loadbufferx(L, source, codeLength, chunkName, NULL);
	} else {
		lua_rawgetp(L, LUA_REGISTRYINDEX, &noMemoryKey);
	}
	free(source);
	free(chunkName);
	if (status == LUA_OK) {
		return NULL;
	}
	const jbyteArray message = messageOf(env, L, -1);
	lua_pop(L, 1);
	return message;
}

NATIVE(jbyteArray, nPersist)(JNIEnv *env, jclass type, jlong state, jlong thread, jint index, jint flags) {
	(void) type;
	Bridge *bridge = stateOf(state);
	lua_State *L = threadOf(thread);
	Stream stream = { 0 };
	const int value = lua_absindex(L, index);
	const int permanents = flags == 0 ? 0 : lua_absindex(L, flags);
	if (!lua_checkstack(L, 5)) {
		keepError(bridge, "stack overflow", 14);
		return NULL;
	}
	lua_pushvalue(L, value);
	if (permanents != 0) {
		lua_pushvalue(L, permanents);
	} else {
		lua_pushnil(L);
	}
	lua_pushlightuserdata(L, &stream);
	jbyteArray data = NULL;
	if (protect(L, persistAll, 3, 0) != LUA_OK) {
		size_t length;
		const char *text = lua_tolstring(L, -1, &length);
		keepError(bridge, text == NULL ? "cannot persist" : text, text == NULL ? 14 : length);
		lua_pop(L, 1);
	} else {
		data = bytesOf(env, (const char *) stream.bytes, stream.length);
	}
	free(stream.bytes);
	return data;
}

NATIVE(jboolean, nUnpersist)(JNIEnv *env, jclass type, jlong state, jlong thread, jbyteArray data, jint flags) {
	(void) type;
	Bridge *bridge = stateOf(state);
	lua_State *L = threadOf(thread);
	Stream stream = { 0 };
	stream.bytes = (unsigned char *) copyOf(env, data, &stream.length);
	if (stream.bytes == NULL || !lua_checkstack(L, 5)) {
		free(stream.bytes);
		keepError(bridge, "not enough memory", 17);
		return JNI_FALSE;
	}
	if (flags != 0) {
		lua_pushvalue(L, flags);
	} else {
		lua_pushnil(L);
	}
	lua_pushnil(L);
	lua_pushlightuserdata(L, &stream);
	const int status = protect(L, unpersistAll, 3, 1);
	free(stream.bytes);
	if (status != LUA_OK) {
		size_t length;
		const char *text = lua_tolstring(L, -1, &length);
		keepError(bridge, text == NULL ? "cannot unpersist" : text, text == NULL ? 16 : length);
		lua_pop(L, 1);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

NATIVE(jboolean, nCheckStack)(JNIEnv *env, jclass type, jlong thread, jint size) {
	(void) env, (void) type;
	return lua_checkstack(threadOf(thread), size) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, nCollect)(JNIEnv *env, jclass type, jlong thread) {
	(void) env, (void) type;
	lua_gc(threadOf(thread), LUA_GCCOLLECT);
}

NATIVE(jint, nGetTop)(JNIEnv *env, jclass type, jlong thread) {
	(void) env, (void) type;
	return lua_gettop(threadOf(thread));
}

NATIVE(void, nSetTop)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	lua_settop(threadOf(thread), index);
}

NATIVE(void, nRemove)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	lua_remove(threadOf(thread), index);
}

NATIVE(void, nPushValue)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	lua_pushvalue(threadOf(thread), index);
}

NATIVE(void, nPushNil)(JNIEnv *env, jclass type, jlong thread) {
	(void) env, (void) type;
	lua_pushnil(threadOf(thread));
}

NATIVE(void, nPushBoolean)(JNIEnv *env, jclass type, jlong thread, jboolean value) {
	(void) env, (void) type;
	lua_pushboolean(threadOf(thread), value);
}

NATIVE(void, nPushInteger)(JNIEnv *env, jclass type, jlong thread, jlong value) {
	(void) env, (void) type;
	lua_pushinteger(threadOf(thread), (lua_Integer) value);
}

NATIVE(void, nPushNumber)(JNIEnv *env, jclass type, jlong thread, jdouble value) {
	(void) env, (void) type;
	lua_pushnumber(threadOf(thread), value);
}

NATIVE(void, nPushLightUserdata)(JNIEnv *env, jclass type, jlong thread, jlong pointer) {
	(void) env, (void) type;
	lua_pushlightuserdata(threadOf(thread), (void *) (intptr_t) pointer);
}

NATIVE(jboolean, nPushBytes)(JNIEnv *env, jclass type, jlong thread, jbyteArray value) {
	(void) type;
	lua_State *L = threadOf(thread);
	Chunk chunk;
	char *bytes = copyOf(env, value, &chunk.length);
	chunk.bytes = bytes;
	int pushed = 0;
	if (bytes != NULL && lua_checkstack(L, 2)) {
		lua_pushlightuserdata(L, &chunk);
		pushed = protectedOk(L, pushChunk, 1, 1);
	}
	free(bytes);
	return pushed ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nPushFunction)(JNIEnv *env, jclass type, jlong thread, jint id) {
	(void) env, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_checkstack(L, 2)) {
		return JNI_FALSE;
	}
	lua_pushinteger(L, id);
	return protectedOk(L, pushClosure, 1, 1) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nNewTable)(JNIEnv *env, jclass type, jlong thread) {
	(void) env, (void) type;
	lua_State *L = threadOf(thread);
	return lua_checkstack(L, 1) && protectedOk(L, newTable, 0, 1) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nGetGlobal)(JNIEnv *env, jclass type, jlong thread, jbyteArray name) {
	(void) type;
	lua_State *L = threadOf(thread);
	Chunk chunk;
	char *bytes = copyOf(env, name, &chunk.length);
	chunk.bytes = bytes;
	int result = -2;
	if (bytes != NULL && lua_checkstack(L, 4)) {
		lua_pushlightuserdata(L, &chunk);
		if (protectedOk(L, getGlobal, 1, 1)) {
			result = lua_type(L, -1);
		}
	}
	free(bytes);
	return result;
}

NATIVE(jboolean, nSetGlobal)(JNIEnv *env, jclass type, jlong thread, jbyteArray name) {
	(void) type;
	lua_State *L = threadOf(thread);
	Chunk chunk;
	char *bytes = copyOf(env, name, &chunk.length);
	chunk.bytes = bytes;
	int set = 0;
	if (bytes != NULL && lua_checkstack(L, 4)) {
		lua_pushlightuserdata(L, &chunk);
		set = protectedOk(L, setGlobal, 2, 0);
	}
	free(bytes);
	return set ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nRawGetField)(JNIEnv *env, jclass type, jlong thread, jint index, jbyteArray key) {
	(void) type;
	lua_State *L = threadOf(thread);
	Chunk chunk;
	char *bytes = copyOf(env, key, &chunk.length);
	chunk.bytes = bytes;
	int result = -2;
	if (bytes != NULL && lua_checkstack(L, 4)) {
		lua_pushvalue(L, index);
		lua_pushlightuserdata(L, &chunk);
		if (protectedOk(L, rawGetField, 2, 1)) {
			result = lua_type(L, -1);
		}
	}
	free(bytes);
	return result;
}

NATIVE(jboolean, nRawSetField)(JNIEnv *env, jclass type, jlong thread, jint index, jbyteArray key) {
	(void) type;
	lua_State *L = threadOf(thread);
	Chunk chunk;
	char *bytes = copyOf(env, key, &chunk.length);
	chunk.bytes = bytes;
	int set = 0;
	if (bytes != NULL && lua_checkstack(L, 4)) {
		lua_pushvalue(L, index);
		lua_insert(L, -2);
		lua_pushlightuserdata(L, &chunk);
		set = protectedOk(L, rawSetField, 3, 0);
	}
	free(bytes);
	return set ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nRawGetI)(JNIEnv *env, jclass type, jlong thread, jint index, jlong key) {
	(void) env, (void) type;
	return lua_rawgeti(threadOf(thread), index, (lua_Integer) key);
}

NATIVE(jboolean, nRawSetI)(JNIEnv *env, jclass type, jlong thread, jint index, jlong key) {
	(void) env, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_checkstack(L, 4)) {
		return JNI_FALSE;
	}
	lua_pushvalue(L, index);
	lua_insert(L, -2);
	lua_pushinteger(L, (lua_Integer) key);
	return protectedOk(L, rawSetI, 3, 0) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nRawGet)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_rawget(threadOf(thread), index);
}

NATIVE(jboolean, nRawSet)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_checkstack(L, 3)) {
		return JNI_FALSE;
	}
	lua_pushvalue(L, index);
	lua_insert(L, -3);
	return protectedOk(L, rawSet, 3, 0) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jlong, nRawLen)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return (jlong) lua_rawlen(threadOf(thread), index);
}

NATIVE(jint, nType)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_type(threadOf(thread), index);
}

NATIVE(jboolean, nIsInteger)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_isinteger(threadOf(thread), index) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nIsNumber)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_isnumber(threadOf(thread), index) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nToBoolean)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_toboolean(threadOf(thread), index) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jlong, nToInteger)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return (jlong) lua_tointegerx(threadOf(thread), index, NULL);
}

NATIVE(jdouble, nToNumber)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return lua_tonumberx(threadOf(thread), index, NULL);
}

NATIVE(jlong, nToLightUserdata)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) env, (void) type;
	return (jlong) (intptr_t) lua_touserdata(threadOf(thread), index);
}

/* A string's bytes, or a number's text as tostring writes it; null for other values. */
NATIVE(jbyteArray, nToBytes)(JNIEnv *env, jclass type, jlong thread, jint index) {
	(void) type;
	lua_State *L = threadOf(thread);
	if (lua_type(L, index) == LUA_TNUMBER) {
		char buffer[64];
		return bytesOf(env, buffer, numberText(L, index, buffer, sizeof buffer));
	}
	if (lua_type(L, index) != LUA_TSTRING) {
		return NULL;
	}
	size_t length;
	const char *text = lua_tolstring(L, index, &length);
	return bytesOf(env, text, length);
}

/* What tostring gives, __tostring included; the error's text when that fails. */
NATIVE(jbyteArray, nToDisplay)(JNIEnv *env, jclass type, jlong state, jlong thread, jint index) {
	(void) state, (void) type;
	lua_State *L = threadOf(thread);
	if (!lua_checkstack(L, 3)) {
		return bytesOf(env, "?", 1);
	}
	lua_pushvalue(L, index);
	protect(L, display, 1, 1);
	const jbyteArray text = messageOf(env, L, -1);
	lua_pop(L, 1);
	return text;
}

NATIVE(jbyteArray, nWhere)(JNIEnv *env, jclass type, jlong thread) {
	(void) type;
	lua_State *L = threadOf(thread);
	if (!lua_checkstack(L, 2)) {
		return bytesOf(env, "", 0);
	}
	if (protect(L, where, 0, 1) != LUA_OK) {
		lua_pop(L, 1);
		return bytesOf(env, "", 0);
	}
	const jbyteArray text = messageOf(env, L, -1);
	lua_pop(L, 1);
	return text;
}
