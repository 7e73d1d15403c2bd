package net.mcreator.bleachcraft;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The program, started once per test run as its server start starts it: the loader's
 * {@code FMLLoader server} on the mods of the class path (the main mod and 004, which it requires)
 * in a temporary game folder. Tests type console lines as the player Dev does and read what the
 * console prints while the line runs: what Dev is sent ("[chat] ...", "[to Dev] payload ...").
 */
public final class ServerHost {
	private static final long TIMEOUT_SECONDS = 120;
	private static ServerHost host;

	private final Console console = new Console();
	private int actions;
	private Path gameDir;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private ServerHost() {
	}

	/** The running program; the first call starts it and waits until Dev has joined and the server ticks. */
	public static synchronized ServerHost get() {
		if (host == null) {
			ServerHost started = new ServerHost();
			started.start();
			host = started;
		}
		return host;
	}

	private void start() {
		try {
			gameDir = Files.createTempDirectory("bleachcraft-server");
			PrintStream out = System.out;
			System.setOut(new PrintStream(new Tee(out, printed), true, StandardCharsets.UTF_8));
			System.setIn(console);
			Thread loader = new Thread(() -> {
				try {
					FMLLoader.main(new String[] { "server", "--gameDir", gameDir().toString() });
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}, "Server start");
			loader.setDaemon(true);
			loader.start();
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
			while (ServerLifecycleHooks.getCurrentServer() == null
					|| ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().isEmpty()) {
				if (!loader.isAlive() || System.nanoTime() > deadline)
					throw new IllegalStateException("The server start did not log Dev in:\n" + printedSince(0));
				Thread.sleep(50);
			}
			createCharacter();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Dev answers the character screen at his first join as his client does: no tutorial, a Shinigami named Dev. */
	private void createCharacter() {
		createCharacter("Dev", "Shinigami");
	}

	/** The named player's client answers his character screen: no tutorial, the given race, his own name. */
	private void createCharacter(String name, String race) {
		actions = 0; // each player's screen session counts its actions from 1
		answer(name, CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE, CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, "no");
		answer(name, CharacterFlowSnapshotPayload.Stage.RACE, CharacterFlowActionPayload.Action.SELECT_RACE, race);
		answer(name, CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION, CharacterFlowActionPayload.Action.FINISH_CREATION, name);
		awaitTicks(() -> !CharacterFlowService.isHeld(player(name).getUUID()), name + " is still held by the character screen");
		// A new character's banked Soul Points turn into souls on one of his first ticks: he plays once that has run.
		awaitTicks(() -> BleachcraftModVariables.get(player(name)).SoulPoints <= 0.0, "the banked Soul Points were not converted");
	}

	private void answer(String name, CharacterFlowSnapshotPayload.Stage stage, CharacterFlowActionPayload.Action action, String value) {
		awaitTicks(() -> snapshot(name) != null && snapshot(name).stage() == stage, "The character screen did not reach " + stage);
		CharacterFlowSnapshotPayload shown = snapshot(name);
		NetworkRegistry.receiveFromClient(player(name), new CharacterFlowActionPayload(shown.sessionNonce(), ++actions, action,
				shown.activeSlot(), value, 0L));
	}

	private CharacterFlowSnapshotPayload snapshot(String name) {
		return NetworkRegistry.lastSent(player(name), CharacterFlowSnapshotPayload.TYPE);
	}

	/**
	 * Another player logs in, as the stand-in server logs Dev in (not the owner: permission level 0), and his client
	 * creates his character of the given race; returns him once he plays.
	 */
	public synchronized ServerPlayer join(String name, String race) {
		logIn(name);
		createCharacter(name, race);
		return player(name);
	}

	/** Another player logs in, as the stand-in server logs Dev in (not the owner: permission level 0), and makes no character yet. */
	public void logIn(String name) {
		onServer(() -> {
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
			ServerPlayer player = new ServerPlayer(server(), overworld(), profile, ClientInformation.createDefault());
			server().getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
					CommonListenerCookie.createInitial(profile, false));
		});
	}

	/** The named player as the server holds him now, or null when he is not online. */
	public ServerPlayer player(String name) {
		return server().getPlayerList().getPlayerByName(name);
	}

	/** Waits tick by tick until the condition holds. */
	public void awaitTicks(BooleanSupplier condition, String failure) {
		for (int tick = 0; !onServer(condition::getAsBoolean); tick++) {
			if (tick > 400)
				throw new IllegalStateException(failure + ":\n" + printedSince(0));
			ticks(1);
		}
	}

	public MinecraftServer server() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			throw new IllegalStateException("The server has stopped:\n" + printedSince(0));
		return server;
	}

	/** The game folder the program runs in: config/, world/. */
	public Path gameDir() {
		return gameDir;
	}

	public ServerLevel overworld() {
		return server().overworld();
	}

	/** Dev as the server holds him now (a respawn makes a new player). */
	public ServerPlayer dev() {
		return player("Dev");
	}

	/** Runs the work on the server thread at the start of the next tick, and returns its result. */
	public <T> T onServer(Supplier<T> work) {
		try {
			return server().submit(work).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}

	public void onServer(Runnable work) {
		onServer(() -> {
			work.run();
			return null;
		});
	}

	/** Waits until the server has run this many more ticks. */
	public void ticks(int count) {
		int target = server().getTickCount() + count;
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		while (server().getTickCount() < target) {
			if (System.nanoTime() > deadline)
				throw new IllegalStateException("The server stopped ticking");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Types a line at the console as Dev ("/..." a command, else chat) and returns what was printed while it ran. */
	public synchronized List<String> type(String line) {
		int from = printedLength();
		console.type(line);
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		while (console.available() > 0 && System.nanoTime() < deadline)
			Thread.onSpinWait();
		ticks(3);
		return printedSince(from).lines().toList();
	}

	/** Runs the line as the player types it and returns what was printed while it ran, as {@link #type} does. */
	public synchronized List<String> typeAs(ServerPlayer player, String line) {
		int from = printedLength();
		onServer(() -> server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
		ticks(3);
		return printedSince(from).lines().toList();
	}

	/** What Dev was sent since the given point of the console output: the "[chat] ..." lines' text. */
	public static List<String> chat(List<String> printed) {
		return printed.stream().filter(line -> line.startsWith("[chat] ")).map(line -> line.substring(7)).toList();
	}

	public int printedLength() {
		synchronized (printed) {
			return printed.size();
		}
	}

	public String printedSince(int from) {
		synchronized (printed) {
			byte[] all = printed.toByteArray();
			return new String(all, from, all.length - from, StandardCharsets.UTF_8);
		}
	}

	/** Standard input of the program: the lines the tests type. */
	private static final class Console extends InputStream {
		private final BlockingQueue<Byte> bytes = new LinkedBlockingQueue<>();

		void type(String line) {
			for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8))
				bytes.add(b);
		}

		@Override
		public int read() {
			try {
				return bytes.take() & 0xFF;
			} catch (InterruptedException e) {
				return -1;
			}
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			if (length == 0)
				return 0;
			int first = read();
			if (first < 0)
				return -1;
			buffer[offset] = (byte) first;
			int count = 1;
			for (Byte next; count < length && (next = bytes.poll()) != null; count++)
				buffer[offset + count] = next;
			return count;
		}

		@Override
		public int available() {
			return bytes.size();
		}
	}
}
