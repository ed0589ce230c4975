/*
 * Runs real LAN lobbies between processes. The test's own JVM hosts, and the other players run as
 * child JVMs started on this class's main or on LobbyPlayer with the host's port. Each child
 * prints a SHOWN line, which the test then looks for in that child's output file. Each Device
 * plays one launcher's environment and queues UI work on its own queue; until() drains that queue
 * and steps the model, so a model advances only while until() runs. The second test has the host
 * leave and checks who takes the lobby over.
 */
package com.normerel.zalsalix.launcher.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel.Mode;

import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.transport.LanNetwork;
import net.zalsalix.lan.transport.LanTransportTest.LoopbackNetwork;

public class LanLauncherModelTest {
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/** One device's launcher: its model, and a UI thread that {@link #until} pumps. */
	static final class Device implements LanLauncherModel.Env {
		/**
		 * UI tasks posted by the model through ui() wait here until until() runs them on the
		 * calling thread.
		 */
		final LinkedBlockingQueue<Runnable> ui = new LinkedBlockingQueue<>();
		/**
		 * The model is built with this Device as its Env before name and maps are assigned, so
		 * playerName or mapIndex called from its constructor would give null.
		 */
		final LanLauncherModel model = new LanLauncherModel(this);
		final String name;
		final LanMapIndex maps;

		Device(final String name, final File downloads) {
			this.name = name;
			// Each device gets its own LanMapIndex over its own downloads folder.
			this.maps = new LanMapIndex(null, downloads);
		}

		/**
		 * Loops until the predicate holds and fails after 60 seconds. Each pass runs at most one
		 * queued UI task, waiting up to 20 ms for one, then calls update(0.02f), matching that
		 * wait.
		 */
		void until(final Predicate<LanLauncherModel> wanted) throws InterruptedException {
			final long end = System.currentTimeMillis() + 60000;
			while (!wanted.test(this.model)) {
				assertTrue(this.name + " waited in vain", System.currentTimeMillis() < end);
				final Runnable work = this.ui.poll(20, TimeUnit.MILLISECONDS);
				if (work != null) {
					work.run();
				}
				this.model.update(0.02f);
			}
		}

		@Override
		public String engineVersion() {
			return "1.0";
		}

		@Override
		public String buildCommit() {
			return "test";
		}

		@Override
		public boolean official() {
			return false;
		}

		@Override
		public long dataChecksum() {
			return 0;
		}

		@Override
		public String playerName() {
			return this.name;
		}

		@Override
		public String portrait() {
			return null;
		}

		@Override
		public int controlScheme() {
			return 0;
		}

		@Override
		public RejoinStore rejoinStore() {
			return null;
		}

		@Override
		public LanNetwork network() {
			// Each call returns a new LoopbackNetwork.
			return new LoopbackNetwork();
		}

		@Override
		public LanMapIndex mapIndex() {
			return this.maps;
		}

		@Override
		public boolean hasMapNamed(final String map) {
			return false;
		}

		@Override
		public void launch(final LaunchRequest request) {
		}

		@Override
		public Executor ui() {
			// Posting to this executor only enqueues the task; it runs when until() next polls.
			return this.ui::add;
		}

		@Override
		public boolean hostMigration() {
			return false;
		}
	}

	/**
	 * True once the chat holds a line from exactly that sender with exactly that text, system
	 * lines included.
	 */
	private static boolean heard(final LanLauncherModel model, final String from, final String text) {
		return model.chat().stream().anyMatch(l -> from.equals(l.from) && text.equals(l.text));
	}

	/** The lobby rows as slot:name, marked +you and +host, then the players' chat lines. */
	private static String shown(final LanLauncherModel model) {
		final List<String> out = new ArrayList<>();
		for (final LanLobbyView.Row row : model.lobby().rows) {
			out.add(row.slot + ":" + row.name + (row.you ? "+you" : "") + (row.host ? "+host" : ""));
		}
		for (final LanLauncherModel.ChatLine line : model.chat()) {
			if (!line.system) {
				out.add(line.from + ">" + line.text);
			}
		}
		return String.join(" ", out);
	}

	/** The guest device, in a process of its own: LanSessions holds one session a process. */
	public static void main(final String[] args) throws Exception {
		// args[0] is the host's port and args[1] the downloads folder.
		final Device guest = new Device("Guest", new File(args[1]));
		guest.model.joinByIp("127.0.0.1:" + args[0]);
		// Two humans in the lobby means this guest is seated beside the host.
		guest.until(m -> m.mode() == Mode.LOBBY && m.lobby() != null && m.lobby().humans == 2);
		guest.model.sendChat("hello host");
		guest.until(m -> heard(m, "Host", "hello guest"));
		// The test looks for this exact line in the process output. System.exit ends the JVM even
		// while session threads are still alive.
		System.out.println("SHOWN " + shown(guest.model));
		System.exit(0);
	}

	/**
	 * A player of a lobby whose host will leave, in a process of its own: args are the host's port, a
	 * downloads folder, the name, the slot to move to (or -1), the name of the player expected to
	 * take over, and the other player's name.
	 */
	public static final class LobbyPlayer {
		public static void main(final String[] args) throws Exception {
			final Device me = new Device(args[2], new File(args[1]));
			me.model.joinByIp("127.0.0.1:" + args[0]);
			// Waits for all three humans and a ready map before moving or readying.
			me.until(m -> m.mode() == Mode.LOBBY && m.lobby() != null && m.lobby().humans == 3 && m.mapReady());
			final int slot = Integer.parseInt(args[3]);
			if (slot >= 0) {
				me.model.takeSlot(slot);
			}
			me.model.setReady(true);
			// After the host leaves, waits for four things: two humans remain, this client's host
			// id is the lobby owner, the owner's name is args[4], and exactly two rows are
			// players.
			me.until(m -> m.lobby() != null && m.lobby().humans == 2 && m.session().client().hostId == m.lobby().ownerId
					&& args[4].equals(m.lobby().nameOf(m.lobby().ownerId))
					&& m.lobby().rows.stream().filter(r -> r.kind == LanLobbyView.PLAYER).count() == 2);
			me.model.sendChat("still here " + args[2]);
			// Each player waits to hear both players' lines; the one now hosting also waits until
			// its announcement lists two players.
			me.until(m -> heard(m, args[5], "still here " + args[5]) && heard(m, args[2], "still here " + args[2])
					&& (!m.isHosting() || announcedPlayers(m) == 2));
			final LanData.GameInfo announced = me.model.isHosting() ? me.model.session().host().discovery.announced : null;
			// The regex cuts from the first " still here" chat line to the end, so the printed
			// line holds only the rows. The new host appends its announced name and player count.
			System.out.println("SHOWN " + shown(me.model).replaceAll(" \\S+>still here.*", "") + (announced == null ? ""
					: " ANNOUNCED " + announced.hostName + " " + announced.players));
			Thread.sleep(1500);
			System.exit(0);
		}
	}

	/**
	 * Gives -1 when the host has no discovery or nothing has been announced yet, so the wait that
	 * uses it keeps looping.
	 */
	private static int announcedPlayers(final LanLauncherModel model) {
		final LanData.GameInfo announced = model.session().host().discovery == null ? null
				: model.session().host().discovery.announced;
		return announced == null ? -1 : announced.players;
	}

	/**
	 * Starts LobbyPlayer in a child JVM on the same class path, passing the host port and a fresh
	 * downloads folder before the given args. Output and errors both go to out.
	 */
	private Process lobbyPlayer(final int port, final File out, final String... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LobbyPlayer.class.getName(), String.valueOf(port),
				this.temp.newFolder().getPath()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
	}

	@Test
	public void hostLeavingTheLobbyHandsItToTheFirstSeatedPlayerAndTheOtherRejoins() throws Exception {
		final Device host = new Device("Host", this.temp.newFolder());
		final LanLauncherModel.CreateSettings settings = new LanLauncherModel.CreateSettings();
		// Port 0 lets the system choose; the real port is read back from the host's server.
		settings.port = 0;
		settings.maxSlots = 4;
		settings.mapFile = new File(this.temp.newFolder(), "Small.w3x");
		// The map file is 64 bytes: the first four are 'M', 'P', 'Q' and 0x1A, the rest zero. Its
		// hash and description go into the settings.
		final byte[] map = new byte[64];
		System.arraycopy(new byte[] { 'M', 'P', 'Q', 0x1A }, 0, map, 0, 4);
		Files.write(settings.mapFile.toPath(), map);
		settings.map = MapHash.describe(settings.mapFile, MapHash.compute(settings.mapFile, null));
		// create must give null before the test goes on to the lobby.
		assertNull(host.model.create(settings));
		host.until(m -> m.mode() == Mode.LOBBY && m.lobby() != null);
		final int port = host.model.session().host().server.port();
		final File annOut = this.temp.newFile(), bobOut = this.temp.newFile();
		// Ann joins first (slot 1), then moves to slot 3: Bob, in slot 2, is first in the migration order.
		final Process ann = lobbyPlayer(port, annOut, "Ann", "3", "Bob", "Bob");
		// Bob is started only once Ann has joined, which fixes the join order that the slots
		// depend on.
		host.until(m -> m.lobby().humans == 2);
		final Process bob = lobbyPlayer(port, bobOut, "Bob", "-1", "Bob", "Ann");
		try {
			// Three ready humans and Ann seen in slot 3 mean both players are ready and Ann's move
			// is done before the host leaves.
			host.until(m -> m.lobby().readyHumans == 3 && m.lobby().rows.stream().anyMatch(r -> r.slot == 3 && "Ann".equals(r.name)));
			host.model.leave();
			assertTrue(ann.waitFor(60, TimeUnit.SECONDS));
			assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
		}
		finally {
			ann.destroy();
			bob.destroy();
			// Runs even when a wait fails, after both children are destroyed.
			host.model.pageHidden();
		}
		// Each heard the other's chat line and its own; the new host announces the game with both.
		assertTrue(Files.readAllLines(bobOut.toPath()).toString(), Files.readAllLines(bobOut.toPath()).contains(
				"SHOWN 0:Open 1:Open 2:Bob+you+host 3:Ann ANNOUNCED Bob 2"));
		// Ann's line has no ANNOUNCED part, since only the hosting player prints one. Slots 0 and
		// 1 show Open once the old host and Ann's first seat are empty.
		assertTrue(Files.readAllLines(annOut.toPath()).toString(), Files.readAllLines(annOut.toPath()).contains(
				"SHOWN 0:Open 1:Open 2:Bob+host 3:Ann+you"));
	}

	@Test
	public void oneCreatesASecondJoinsByAddressAndBothShowTheLobbyAndChat() throws Exception {
		final Device host = new Device("Host", this.temp.newFolder());
		final LanLauncherModel.CreateSettings settings = new LanLauncherModel.CreateSettings();
		settings.port = 0;
		settings.mapFile = new File(this.temp.newFolder(), "Small.w3x");
		final byte[] map = new byte[64];
		System.arraycopy(new byte[] { 'M', 'P', 'Q', 0x1A }, 0, map, 0, 4);
		Files.write(settings.mapFile.toPath(), map);
		settings.map = MapHash.describe(settings.mapFile, MapHash.compute(settings.mapFile, null));
		assertNull(host.model.create(settings));
		assertTrue(host.model.isHosting());
		host.until(m -> m.mode() == Mode.LOBBY && m.lobby() != null);
		final File out = this.temp.newFile();
		// The guest runs this class's main in its own JVM, given the host's port and a fresh
		// downloads folder.
		final Process guest = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), LanLauncherModelTest.class.getName(),
				String.valueOf(host.model.session().host().server.port()), this.temp.newFolder().getPath())
						.redirectErrorStream(true).redirectOutput(out).start();
		try {
			host.until(m -> heard(m, "Guest", "hello host"));
			host.model.sendChat("hello guest");
			host.until(m -> heard(m, "Host", "hello guest"));
			// Both chat lines appear in the order sent; the guest's copy must show the same rows
			// and lines with +you on slot 1.
			assertEquals("0:Host+you+host 1:Guest Guest>hello host Host>hello guest", shown(host.model));
			assertTrue(guest.waitFor(60, TimeUnit.SECONDS));
		}
		finally {
			guest.destroy();
			// Leaving in finally frees this process's one session even when a wait fails.
			host.model.leave();
			host.model.pageHidden();
		}
		assertTrue(Files.readAllLines(out.toPath()).contains(
				"SHOWN 0:Host+host 1:Guest+you Guest>hello host Host>hello guest"));
	}
}
