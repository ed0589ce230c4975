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
import net.zalsalix.lan.transport.LanNetwork;
import net.zalsalix.lan.transport.LanTransportTest.LoopbackNetwork;

public class LanLauncherModelTest {
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/** One device's launcher: its model, and a UI thread that {@link #until} pumps. */
	static final class Device implements LanLauncherModel.Env {
		final LinkedBlockingQueue<Runnable> ui = new LinkedBlockingQueue<>();
		final LanLauncherModel model = new LanLauncherModel(this);
		final String name;
		final LanMapIndex maps;

		Device(final String name, final File downloads) {
			this.name = name;
			this.maps = new LanMapIndex(null, downloads);
		}

		void until(final Predicate<LanLauncherModel> wanted) throws InterruptedException {
			final long end = System.currentTimeMillis() + 8000;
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
			return this.ui::add;
		}

		@Override
		public boolean hostMigration() {
			return false;
		}
	}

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
		final Device guest = new Device("Guest", new File(args[1]));
		guest.model.joinByIp("127.0.0.1:" + args[0]);
		guest.until(m -> m.mode() == Mode.LOBBY && m.lobby() != null && m.lobby().humans == 2);
		guest.model.sendChat("hello host");
		guest.until(m -> heard(m, "Host", "hello guest"));
		System.out.println("SHOWN " + shown(guest.model));
		System.exit(0);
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
		final Process guest = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), LanLauncherModelTest.class.getName(),
				String.valueOf(host.model.session().host().server.port()), this.temp.newFolder().getPath())
						.redirectErrorStream(true).redirectOutput(out).start();
		try {
			host.until(m -> heard(m, "Guest", "hello host"));
			host.model.sendChat("hello guest");
			host.until(m -> heard(m, "Host", "hello guest"));
			assertEquals("0:Host+you+host 1:Guest Guest>hello host Host>hello guest", shown(host.model));
			assertTrue(guest.waitFor(10, TimeUnit.SECONDS));
		}
		finally {
			guest.destroy();
			host.model.leave();
			host.model.pageHidden();
		}
		assertTrue(Files.readAllLines(out.toPath()).contains(
				"SHOWN 0:Host+host 1:Guest+you Guest>hello host Host>hello guest"));
	}
}
