package net.zalsalix.lan.client;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.host.LanHost$Config;
import net.zalsalix.lan.maps.LanMapIndex;

public final class LanClient$Config {
	/** Asked before this client promotes itself to host. */
	public BooleanSupplier canHost;
	public int controlScheme;
	public long dataChecksum;
	/** Where listener callbacks run; null runs them directly on the loop thread. */
	public Executor events;
	/** Makes this client able to take over as host; null disables migration. */
	public LanHost$Config hostTemplate;
	public LanMapIndex mapIndex;
	public boolean officialBuild;
	/** How long to keep reconnecting to a lost host; 0 disables reconnecting. */
	public short reconnectMs;
	public RejoinKey rejoinKey;
	public String engineVersion = "";
	public String buildCommit = "";
	public String playerName = "Player";
	public String portrait = "";
	public byte wantedRole = 0;
	/**
	 * When false, TurnDone is not sent when a turn arrives.
	 */
	public boolean autoAck = true;
	/**
	 * When false, catch-up does not finish on its own when the last replayed turn arrives; it
	 * waits for a finishCatchUp call.
	 */
	public boolean autoCaughtUp = true;
}
