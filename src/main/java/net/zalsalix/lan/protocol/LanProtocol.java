package net.zalsalix.lan.protocol;

/**
 * Zalsalix LAN game protocol, version 2: constants only. Wire layouts live in
 * {@link LanMessage} implementations.
 *
 * <p>
 * Transport: UDP for discovery, plus TCP connections carrying
 * {@code [u32 body length][u8 type][body]} frames.
 * </p>
 */
public final class LanProtocol {

	/** 'W3AL' in ASCII. */
	public static final int MAGIC = 0x5733414C;
	/** Wire protocol version. */
	public static final int PROTOCOL_VERSION = 2;

	/** Default TCP + UDP port. */
	public static final int DEFAULT_PORT = 6112;
	/** Number of ports tried when binding. */
	public static final int PORT_TRIES = 8;

	/** {@code [u32 body length][u8 type]} size, bytes. */
	public static final int FRAME_HEADER = 5;
	/** Largest frame body. */
	public static final int MAX_FRAME_BODY = 65536;
	/** UDP datagram payload cap. */
	public static final int MAX_DATAGRAM = 1200;

	// ---- limits (shared so both ends reject consistently) -------------------

	/** Raw/packed command bytes per relay block before splitting. */
	public static final int MAX_BLOCK_RAW = 1_048_576;
	/**
	 * 60,000 stays below MAX_FRAME_BODY (65,536), leaving 5,536 bytes of a frame body for
	 * everything else.
	 */
	public static final int MAX_BLOCK_PACKED = 60_000;
	/** Turns per relay block before splitting. */
	public static final int MAX_BLOCK_TURNS = 1024;
	/** Commands accepted per participant per turn. */
	public static final int MAX_COMMANDS_PER_TURN = 64;
	/** Raw command bytes accepted per participant per turn. */
	public static final int MAX_COMMAND_BYTES_PER_TURN = 8192;
	/** Largest single compacted command payload admitted by the parser. */
	public static final int MAX_COMMAND_BYTES = 2048;
	/**
	 * 49,152 bytes (48 KiB), below MAX_FRAME_BODY.
	 */
	public static final int MAX_TURN_BODY = 49152;
	/**
	 * 16 MiB, that is 16,777,216 bytes.
	 */
	public static final int MAX_OUT_QUEUE_BYTES = 16 * 1024 * 1024;
	public static final int MAX_CONNECTIONS = 32;

	// ---- sizes ----------------------------------------------------------------

	public static final int TOKEN_BYTES = 16;
	/**
	 * Length of a SHA-256 digest; used for map hashes and token hashes.
	 */
	public static final int SHA256_BYTES = 32;
	/**
	 * Maximum lengths passed to the string writers and name readers for player and game names.
	 */
	public static final int MAX_PLAYER_NAME = 15;
	public static final int MAX_GAME_NAME = 31;
	public static final int MAX_CHAT = 255;
	/**
	 * 16,384 bytes, a quarter of MAX_FRAME_BODY.
	 */
	public static final int MAX_MAP_CHUNK = 16384;
	/** Portrait model path bound. */
	public static final int MAX_PORTRAIT = 64;
	public static final int MAX_HEADER_EXTRA = 1024;

	/**
	 * Slot indices on the wire run 0..MAX_SLOTS-1, that is 0..23.
	 */
	public static final int MAX_SLOTS = 24;
	public static final int MAX_PARTICIPANTS = 24;
	public static final int WATCHER_SLOT_BASE = 32;

	/**
	 * These 0xFD..0xFF markers fit the u8 fields they travel in and lie above slot indices 0..23.
	 */
	public static final int NO_PARTICIPANT = 0xFF;
	public static final int NO_SLOT = 0xFF;
	public static final int REQUEST_REFEREE = 0xFD;
	public static final int REQUEST_OBSERVER = 0xFE;

	// ---- UDP datagram tags ---------------------------------------------------

	public static final int UDP_SEARCH = 1;
	public static final int UDP_GAME_INFO = 2;
	public static final int UDP_GAME_GONE = 3;
	public static final int UDP_GAME_PORTRAIT = 4;

	// ---- TCP frame types -----------------------------------------------------

	// connection / membership
	public static final int HELLO = 1;
	public static final int WELCOME = 2;
	public static final int REJECT = 3;
	public static final int PING = 4;
	public static final int PONG = 5;

	// lobby
	public static final int SLOT_REQUEST = 12;
	public static final int HOST_SLOT = 13;
	public static final int HOST_OPTIONS = 14;
	public static final int READY = 15;
	public static final int CHAT = 16;
	public static final int MAP_REQUEST = 17;
	public static final int MAP_CHUNK = 18;
	public static final int MAP_STATUS = 19;

	// transitions
	public static final int START_REQUEST = 20;
	public static final int COUNTDOWN = 21;
	public static final int COUNTDOWN_CANCEL = 22;
	public static final int START = 23;
	public static final int LOAD_PROGRESS = 24;
	public static final int LOADED = 25;
	public static final int GO = 26;
	public static final int LEAVE = 27;
	public static final int KICKED = 28;
	public static final int HOST_SETUP = 29;

	// authoritative lobby state
	public static final int LOBBY_STATE = 11;
	public static final int PLAYER_STATE = 10;

	// in-game
	public static final int TURN = 45;
	public static final int TURN_DONE = 41;
	public static final int VOTE = 44;

	// voluntary departure
	public static final int REJOIN = 60;
	public static final int CAUGHT_UP = 61;

	// turn-block delivery
	public static final int TURN_BLOCK = 62;

	// host migration
	public static final int HOST_CHANGED = 50;
	public static final int MIGRATE_HELLO = 70;
	public static final int MIGRATE_WELCOME = 71;
	public static final int REDIRECT = 72;
	public static final int TURN_FILL_REQUEST = 73;
	public static final int TURN_FILL = 74;

	// commands, lag and sync
	public static final int CMD = 40;
	public static final int LAG = 46;
	public static final int LAG_END = 47;
	public static final int PRESENCE = 48;
	public static final int CHECKSUM = 42;
	public static final int STATE = 43;
	public static final int DESYNC = 49;
	public static final int GAME_END = 51;
	public static final int RESYNC = 52;

	// ---- enums ---------------------------------------------------------------

	/** REJECT reasons. */
	public static final int REJECT_VERSION = 1;
	public static final int REJECT_DATA = 2;
	public static final int REJECT_FULL = 3;
	public static final int REJECT_STARTED = 4;
	public static final int REJECT_KICKED = 5;
	public static final int REJECT_BAD_NAME = 6;
	public static final int REJECT_NOT_HOST = 7;
	public static final int REJECT_BAD_HELLO = 8;

	/** Participant roles. */
	public static final int ROLE_PLAYER = 0;
	public static final int ROLE_OBSERVER = 1;
	public static final int ROLE_REFEREE = 2;

	// SLOT_REQUEST actions
	public static final int ACTION_OPEN = 0;
	public static final int ACTION_CLOSE = 1;
	public static final int ACTION_COMPUTER = 2;
	public static final int ACTION_KICK = 3;
	public static final int ACTION_KICK_WATCHER = 4;

	// simulation pause state
	public static final int SIM_PAUSED = 2;
	public static final int SIM_RESUMED = 3;

	// slot kinds / occupants
	public static final int SLOT_OPEN = 0;
	public static final int SLOT_CLOSED = 1;
	public static final int SLOT_HUMAN = 2;
	public static final int SLOT_COMPUTER = 3;

	public static final int CHAT_ALL = 0;
	public static final int CHAT_ALLIES = 1;
	public static final int CHAT_OBSERVERS = 2;

	// MAP_STATUS
	public static final int MAP_STATUS_HAVE = 0;
	public static final int MAP_STATUS_DOWNLOADING = 1;
	public static final int MAP_STATUS_FAILED = 2;

	// game states
	public static final int STATE_LOBBY = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_IN_GAME = 2;
	public static final int STATE_ENDED = 3;

	// PRESENCE states
	public static final int PRESENCE_PLAYING = 0;
	public static final int PRESENCE_ABSENT = 1;
	public static final int PRESENCE_REJOINING = 2;
	public static final int PRESENCE_LEFT = 3;

	// control schemes
	public static final int CONTROL_TOUCH = 0;
	public static final int CONTROL_KBM = 1;

	// observer policies
	public static final int OBSERVERS_NONE = 0;
	public static final int OBSERVERS_OBSERVERS = 1;
	public static final int OBSERVERS_REFEREES = 2;

	// lifecycle
	public static final int APP_FOREGROUND = 0;
	public static final int APP_BACKGROUND = 1;

	// LEAVE
	public static final int LEAVE_NORMAL = 0;
	public static final int LEAVE_QUIT = 1;

	// VOTE kinds
	public static final int VOTE_CONTINUE_WITHOUT = 0;
	public static final int VOTE_CLAIM_VICTORY = 1;

	// RESYNC actions
	public static final int RESYNC_DESYNC = 0;
	public static final int RESYNC_TURNS = 1;
	public static final int RESYNC_GIVE_UP = 2;
	public static final int RESYNC_ACK = 3;

	// LAG reasons / severity
	public static final int LAG_LAGGING = 0;
	public static final int LAG_BACKGROUND = 1;
	public static final int LAG_RECONNECTING = 2;
	public static final int LAG_MIGRATING = 3;

	private LanProtocol() {
	}

	/**
	 * Ordering key for host candidates: players first, then referees, then
	 * observers; within a rank by slot, and members without a slot by id after
	 * those with one.
	 *
	 * @param role  the participant's role
	 * @param slot  its actual slot ({@link #NO_SLOT} for watchers)
	 * @param id    the participant id (used to order watchers stably)
	 */
	public static int hostKey(int role, int slot, int id) {
		// Any role other than player or referee ranks as observer. Example: a player in slot 3
		// gives 3; a referee without a slot and id 5 gives 10000 + 1000 + 5 = 11005; an observer
		// with id 7 gives 21007. With u8 slots and ids the slot part never reaches 10000, so rank
		// always dominates. Slotted members (below 255) come before unslotted ones (1000 and up).
		int rank = role == ROLE_PLAYER ? 0 : (role == ROLE_REFEREE ? 1 : 2);
		return rank * 10000 + (slot == NO_SLOT ? 1000 + id : slot);
	}

}
