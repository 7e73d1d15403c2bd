/*
 * Starts one dedicated server for the whole test run and gives the tests ways to act on it.
 * server() launches the loader on a daemon thread with a temporary game folder, then polls until a
 * player is online. Every other helper goes through server(), so whichever test calls first pays
 * the start-up wait. Work that touches the level goes through onServer, which queues it on the
 * server thread and rethrows its failure in the test thread. ticks waits from outside for the
 * world to advance. The player helpers either log a player in fully or build an unconnected
 * creative one, and use and place drive the game's own right-click path.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 004 started once per test run as the program starts it alone: the loader's server start
 * ({@code FMLLoader server}) with the standalone opt-out, as the main mod is not on the class path,
 * in a temporary game folder. The loader constructs the mod, fires the registry and payload events,
 * and runs the server with Dev logged in; tests act on the server thread.
 */
public final class BlocksHost {
	/**
	 * Bounds every wait here: the start-up poll, each onServer result and the tick wait.
	 */
	private static final long TIMEOUT_SECONDS = 120;
	/**
	 * Guarded by the synchronized server() and set before the start is tried, so a failed start is
	 * never retried; later calls then fail on the null server instead.
	 */
	private static boolean started;

	private BlocksHost() {
	}

	/** The running server; the first call starts the program and waits until Dev has joined. */
	public static synchronized MinecraftServer server() {
		if (!started) {
			started = true;
			try {
				// Set before the loader thread starts, so it is already in place for anything that
				// reads it during the start.
				System.setProperty("bleachcraft_blocks.standalone", "true");
				String gameDir = Files.createTempDirectory("bleachcraft_blocks").toString();
				// The console never ends (the end of input would stop the server); tests act on the server thread.
				System.setIn(new InputStream() {
					@Override
					public int read() throws java.io.IOException {
						try {
							// Sleeping forever keeps the read blocked; only an interrupt ends it,
							// and then -1 reports end of input.
							Thread.sleep(Long.MAX_VALUE);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						return -1;
					}
				});
				// The loader's main blocks for as long as the server runs, so it gets its own
				// thread; a failure there shows only as the thread dying, which the poll below
				// checks.
				Thread loader = new Thread(() -> {
					try {
						FMLLoader.main(new String[] { "server", "--gameDir", gameDir });
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}, "Server start");
				// Daemon, so a server that is still running does not keep the JVM alive after the
				// tests end.
				loader.setDaemon(true);
				loader.start();
				long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
				// Polls every 50 ms until a server exists and its player list is non-empty; a dead
				// loader thread or a passed 120 s deadline ends the wait with an exception.
				while (ServerLifecycleHooks.getCurrentServer() == null
						|| ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().isEmpty()) {
					if (!loader.isAlive() || System.nanoTime() > deadline)
						throw new IllegalStateException("The server start did not log Dev in");
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// IO errors, interruption and the poll's own failure all leave as one unchecked
				// type.
				throw new IllegalStateException(e);
			}
		}
		// Read again on every call rather than cached, so a server that has stopped gives a clear
		// error.
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			throw new IllegalStateException("The server has stopped");
		return server;
	}

	/** Runs the work on the server thread at the start of the next tick, and returns its result. */
	public static <T> T onServer(Supplier<T> work) {
		try {
			// submit queues the supplier as a task on the server's executor, and get blocks the
			// test thread up to 120 s for its result.
			return server().submit(work).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// A failed assertion on the server thread fails the test as it is.
			if (e.getCause() instanceof Error error)
				throw error;
			// Runtime exceptions pass through unchanged; checked ones are wrapped.
			throw e.getCause() instanceof RuntimeException failure ? failure : new IllegalStateException(e.getCause());
		} catch (Exception e) {
			// A timeout or an interruption while waiting lands here.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Wraps the work as a supplier that returns null, so it shares the same queuing and error
	 * handling.
	 */
	public static void onServer(Runnable work) {
		onServer(() -> {
			work.run();
			return null;
		});
	}

	/** Waits until the server has run this many more ticks. */
	public static void ticks(int count) {
		// The target is counted from the tick count now: count 2 read at tick 500 waits until tick
		// 502.
		int target = server().getTickCount() + count;
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		// Polls every 10 ms on the calling thread; called from inside onServer work it would block
		// the very thread whose ticks it waits for, and so time out.
		while (server().getTickCount() < target) {
			if (System.nanoTime() > deadline)
				throw new IllegalStateException("The server stopped ticking");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Interruption ends the wait early without an error, keeping the interrupt flag
				// set.
				return;
			}
		}
	}

	public static ServerLevel level() {
		return server().overworld();
	}

	/** The player the server start logs in: the owner, who types the console's lines. */
	public static ServerPlayer dev() {
		// Returns null if no player of that name is online.
		return server().getPlayerList().getPlayerByName("Dev");
	}

	/** Another player logs in, as the server start logs Dev in, and stands at {@code at}. Call on the server thread. */
	public static ServerPlayer join(String name, Vec3 at) {
		// The UUID is derived from the name's bytes, so the same name always gets the same id.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server(), level(), profile, ClientInformation.createDefault());
		// Goes through the player list's join path, so the player is listed like any joined
		// player; the tests that use it remove it in a finally block.
		server().getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
				CommonListenerCookie.createInitial(profile, false));
		// Set after joining, so it replaces wherever the join placed the player.
		player.setPos(at);
		return player;
	}

	/** A creative player standing in the level, not logged in. */
	public static ServerPlayer player(Vec3 at) {
		ServerLevel level = level();
		// Random UUID on each call with the fixed name "Builder"; never added to the player list,
		// so there is no join or leave and nothing to remove.
		ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Builder"),
				ClientInformation.createDefault());
		// Creative building: placing does not use up the held stack, and breaking is instant.
		player.getAbilities().instabuild = true;
		player.setPos(at);
		return player;
	}

	public static Block block(String id) {
		return BuiltInRegistries.BLOCK.getValue(FurnitureBlockFactory.id(id));
	}

	/** The player right-clicks the block at {@code pos} on its {@code face}, at {@code at}, with what the main hand holds. */
	public static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face, Vec3 at) {
		// Goes through the player's game-mode handler, the path a client's click takes on the
		// server, so both the block's use and item placement run.
		return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(at, face, pos, false));
	}

	/** Places the item of {@code id} on top of the block below {@code at}, as a right click does. */
	public static InteractionResult place(ServerPlayer player, String id, BlockPos at) {
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block(id).asItem()));
		// Clicks the middle of the top face of the block below at (its centre plus 0.5 up), so the
		// new block lands at at.
		return use(player, at.below(), Direction.UP, Vec3.atCenterOf(at.below()).add(0, 0.5, 0));
	}
}
