/*
 * Starts the game client once per JVM on a background thread, with System.out copied into a buffer
 * that tests read. The start is complete when Dev's join line is printed. play() then answers the
 * character screens from the snapshots the server sent him. onClient and onServer hand work to the
 * client thread or the server thread and wait for it. ticks and await poll with a timeout, fail if
 * the start thread has died, and include all printed output in the failure.
 */
package net.mcreator.bleachcraft.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.Tee;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.loading.ClientConsole;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The program, started once per test JVM as its client start starts it: the loader's
 * {@code FMLLoader client --quickPlaySingleplayer Test} on the mods of the class path, in a temporary game folder, so
 * that the world opens on the integrated server and Dev joins it on both sides. Menus are set to reduced motion, so
 * they take keys at once. Tests type the console's lines as the player does, run work on the client thread, and read
 * what the start printed.
 */
public final class ClientHost {
	/**
	 * The limit for each wait on one piece of thread work, and for each await loop.
	 */
	private static final long TIMEOUT_SECONDS = 120;
	/**
	 * Set only by the synchronized get(), so every caller shares one started client.
	 */
	private static ClientHost host;

	/**
	 * Filled by the Tee installed on System.out. Reads lock this same object.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * await fails at once when this thread is no longer alive.
	 */
	private Thread start;

	private ClientHost() {
	}

	/** The started client, Dev playing in the world; the first call runs the client start. */
	public static synchronized ClientHost get() {
		if (host == null) {
			// host is assigned only after start() returns, so a start that throws leaves it null
			// and the next call starts again.
			ClientHost started = new ClientHost();
			started.start();
			host = started;
		}
		return host;
	}

	private void start() {
		PrintStream out = System.out;
		// System.out is replaced before the loader runs, so everything the start prints is
		// recorded. Autoflush is on.
		System.setOut(new PrintStream(new Tee(out, printed), true, StandardCharsets.UTF_8));
		try {
			// A console no one types at: the tests type its lines themselves.
			System.setIn(new PipedInputStream(new PipedOutputStream()));
			// Each start gets a fresh temporary game folder, so no saved world carries over.
			String gameDir = Files.createTempDirectory("bleachcraft-client").toString();
			start = new Thread(() -> {
				try {
					FMLLoader.main(new String[] { "client", "--gameDir", gameDir, "--quickPlaySingleplayer", "Test" });
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}, "Client start");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// As a daemon, the start thread does not keep the JVM alive once the tests end.
		start.setDaemon(true);
		start.start();
		// The client's classes are touched only once the start has made them (with the mods' mixins applied).
		await(() -> printed().contains("[client] Dev joined "), "the world did not open");
		// The option is set on the client thread, where the client's options are handled.
		onClient(() -> Minecraft.getInstance().options.panoramaSpeed().set(0.0));
		play();
	}

	/**
	 * Dev's client answers the character screens of a world he has joined, as its screens would: in a world that
	 * keeps his character, the slot screen picks it; in a new one, he makes it: no tutorial, a Shinigami named Dev,
	 * who takes the reward a new character is offered. He then plays with no screen open.
	 */
	public void play() {
		// The wait ends at either of two stages: a new world's tutorial choice, or a slot selector
		// holding at least one completed character.
		await(() -> snapshot() != null && (snapshot().stage() == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE
				|| snapshot().stage() == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR
						&& snapshot().slots().stream().anyMatch(CharacterFlowSnapshotPayload.SlotSummary::creationComplete)),
				"the character screen did not ask for a character");
		CharacterFlowSnapshotPayload shown = snapshot();
		if (shown.stage() == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR) {
			// The first completed slot is picked. Sequence 1 is the session's first action.
			int slot = shown.slots().stream().filter(CharacterFlowSnapshotPayload.SlotSummary::creationComplete).findFirst().orElseThrow().slotIndex();
			onClient(() -> ClientPacketDistributor.sendToServer(new CharacterFlowActionPayload(shown.sessionNonce(), 1,
					CharacterFlowActionPayload.Action.SELECT, slot, "", 0L)));
			// isHeld turning false means the server has released Dev into the world.
			await(() -> onServer(() -> !CharacterFlowService.isHeld(serverDev().getUUID())), "Dev was not let into the world");
			ticks(5);
			// The screen is closed so Dev plays with none open.
			onClient(() -> Minecraft.getInstance().gui.setScreen(null));
			return;
		}
		// The counter sits in an array so answer() can raise it inside lambdas, giving sequences
		// 1, 2 and 3 in order.
		int[] actions = { 0 };
		answer(actions, CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE, CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, "no");
		answer(actions, CharacterFlowSnapshotPayload.Stage.RACE, CharacterFlowActionPayload.Action.SELECT_RACE, "Shinigami");
		answer(actions, CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION, CharacterFlowActionPayload.Action.FINISH_CREATION, "Dev");
		// Besides the release, the wait also needs SoulPoints at or below 0.0 before the reward is
		// looked for.
		await(() -> onServer(() -> !CharacterFlowService.isHeld(serverDev().getUUID())
				&& BleachcraftModVariables.get(serverDev()).SoulPoints <= 0.0), "Dev was not let into the world");
		// The reward is offered in a dialogue over the world: he reads it and takes it with Enter.
		await(() -> onClient(() -> Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen), "no reward was offered");
		// Enter is pressed at most 20 times, stopping once the dialogue screen has gone.
		for (int press = 0; press < 20 && onClient(() -> Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen); press++)
			type("key enter");
		await(() -> onServer(() -> StoryState.of(serverDev()).flag("creation_reward.claimed")), "the reward was not taken");
	}

	private void answer(int[] actions, CharacterFlowSnapshotPayload.Stage stage, CharacterFlowActionPayload.Action action, String value) {
		await(() -> snapshot() != null && snapshot().stage() == stage, "the character screen did not reach " + stage);
		CharacterFlowSnapshotPayload shown = snapshot();
		// ++actions[0] raises the sequence before sending. The server accepts only the next number
		// of the current nonce, so a skipped stage would break every later action.
		onClient(() -> ClientPacketDistributor.sendToServer(new CharacterFlowActionPayload(shown.sessionNonce(), ++actions[0], action,
				shown.activeSlot(), value, 0L)));
	}

	private CharacterFlowSnapshotPayload snapshot() {
		// Read on the server thread: the snapshot last sent to Dev, or null before any was sent.
		return onServer(() -> NetworkRegistry.lastSent(serverDev(), CharacterFlowSnapshotPayload.TYPE));
	}

	/** Types a line at the client's console, as the player does, and waits until it has had a few ticks to take effect. */
	public List<String> type(String line) {
		// Returns only the lines printed between typing the line and three ticks later.
		int from = printed().length();
		ClientConsole.type(line);
		ticks(3);
		return printed().substring(from).lines().toList();
	}

	/** Dev as the client holds him now. */
	public LocalPlayer dev() {
		return onClient(() -> Minecraft.getInstance().player);
	}

	/** Dev as the integrated server holds him now; call on the server thread. */
	public ServerPlayer serverDev() {
		// The server player is looked up by the name "Dev" on each call.
		return server().getPlayerList().getPlayerByName("Dev");
	}

	public MinecraftServer server() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// When no server is running, the error carries all output printed so far.
		if (server == null)
			throw new IllegalStateException("The integrated server is not running:\n" + printed());
		return server;
	}

	/** Runs the work on the client thread and returns its result. */
	public <T> T onClient(Supplier<T> work) {
		// The Minecraft instance serves as the executor, so the work runs on the client thread
		// while the caller waits up to the timeout.
		return join(CompletableFuture.supplyAsync(work, Minecraft.getInstance()));
	}

	public void onClient(Runnable work) {
		onClient(() -> {
			work.run();
			return null;
		});
	}

	/** Runs the work on the server thread at the start of its next tick and returns its result. */
	public <T> T onServer(Supplier<T> work) {
		return join(server().submit(work));
	}

	public void onServer(Runnable work) {
		onServer(() -> {
			work.run();
			return null;
		});
	}

	/**
	 * Errors such as AssertionError are rethrown as they are, so test failures keep their type.
	 * Runtime exceptions are unwrapped, and everything else is wrapped, including timeouts and
	 * interrupts.
	 */
	private static <T> T join(CompletableFuture<T> result) {
		try {
			return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			if (e.getCause() instanceof Error error)
				throw error;
			throw e.getCause() instanceof RuntimeException failure ? failure : new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until the integrated server has run this many more ticks (as long, with no world open or while the game is
	 * paused, when the server holds its ticks), and the client has handled what they sent.
	 */
	public void ticks(int count) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// 50 ms per tick: 20 ticks give a one-second deadline. It matters only while paused, or
		// when no server exists and the thread just sleeps.
		long end = System.nanoTime() + count * 50_000_000L;
		if (server == null) {
			try {
				Thread.sleep(count * 50L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			// The wait ends when the tick count reaches target, or the server has stopped, or the
			// game is paused and the deadline has passed.
			int target = server.getTickCount() + count;
			await(() -> server.getTickCount() >= target || server.isStopped() || Minecraft.getInstance().isPaused() && System.nanoTime() >= end,
					"the integrated server stopped ticking");
		}
		// An empty task on the client thread returns only after the tasks queued before it, so the
		// client has handled what those ticks sent.
		onClient(() -> { });
	}

	/** Waits tick by tick until the condition holds. */
	public void await(BooleanSupplier condition, String failure) {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		while (!condition.getAsBoolean()) {
			// A dead start thread fails the wait at once instead of waiting out the deadline.
			if (!start.isAlive() || System.nanoTime() > deadline)
				throw new IllegalStateException(failure + ":\n" + printed());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	/** What the client start printed under one registration event: one "modid: what" line each. */
	public List<String> registered(String event) {
		// in turns on at a header of the form "[client] <event>: " and off at any other unindented
		// line. Indented lines are kept while it is on.
		List<String> lines = new ArrayList<>();
		boolean in = false;
		for (String line : printed().lines().toList()) {
			if (line.startsWith("[client] ") && !line.startsWith("[client]   "))
				in = line.startsWith("[client] " + event + ": ");
			else if (in && line.startsWith("[client]   "))
				lines.add(line.substring(11));
		}
		return lines;
	}

	/** All the client start has printed so far. */
	public String printed() {
		// The lock matches Tee's, so the copy never catches a write halfway.
		synchronized (printed) {
			return printed.toString(StandardCharsets.UTF_8);
		}
	}
}
