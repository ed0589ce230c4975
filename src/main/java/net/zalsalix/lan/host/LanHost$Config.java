package net.zalsalix.lan.host;

import com.normerel.zalsalix.lan.LanCommandValidator;

import java.io.File;
import java.security.SecureRandom;
import java.util.function.Supplier;

import net.zalsalix.lan.protocol.LanData$MapInfo;
import net.zalsalix.lan.protocol.LanData$Options;

/** Host configuration with its defaults. */
public final class LanHost$Config {
	public long dataChecksum;
	public String engineVersion = "";
	public String buildCommit = "";
	public LanData$Options options = new LanData$Options();
	public LanData$MapInfo map = new LanData$MapInfo();
	public int playerMask;
	public int maxSlots = 4;
	public int port = 6112;
	public int syncLimit = 10;
	/**
	 * This is the gap between turns. It is at least 100 ms while paused, and during a stall the
	 * next check comes within 20 ms.
	 */
	public int turnIntervalMs = 100;
	public int countdownMs = 5000;
	/** Source of random values for the host. */
	public SecureRandom random = new SecureRandom();
	public File mapFile;
	public Supplier header;
	public boolean syncWarning;
	public LanCommandValidator commandValidator;
}
