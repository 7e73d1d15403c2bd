package net.mcreator.bleachcraft.story.quest;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.story.arcs.TickProbe;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Ticket preloading so a site's ground is already loaded when players arrive.
 *
 *   site ticket    = 600 ticks, radius 4, i.e. the 9 by 9 chunk square around the destination
 *   arrival ticket = 300 ticks, radius 2 around an arrival point
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SitePreload {
	/** How long a site ticket holds, in ticks. */
	static final int HOLD = 600;

	/** How often the load is checked, in ticks. */
	static final int POLL = 2;

	/** The longest wait before going anyway, in ticks. */
	static final int MAX_WAIT = 160;

	/** The 9 by 9 chunk square around the destination. */
	public static final int RADIUS = 4;

	/**
	 * At 600 ticks the site ticket outlasts the longest wait of 160 ticks by 440, so the ground
	 * stays held after the player goes.
	 */
	private static final TicketType SITE = new TicketType(HOLD, 2);

	/** How long arrival ground is held, in ticks. */
	static final int ARRIVAL_HOLD = 300;

	/** The chunk radius held around an arrival point. */
	public static final int ARRIVAL_RADIUS = 2;

	/**
	 * Radius 2 holds the 5 by 5 chunk square.
	 */
	private static final TicketType ARRIVAL = new TicketType(ARRIVAL_HOLD, 2);

	private SitePreload() {
	}

	@SubscribeEvent
	public static void registerTicket(RegisterEvent event) {
		event.register(Registries.TICKET_TYPE, helper -> helper.register(
				Identifier.fromNamespaceAndPath("bleachcraft", "site_preload"), SITE));
		event.register(Registries.TICKET_TYPE, helper -> helper.register(
				Identifier.fromNamespaceAndPath("bleachcraft", "arrival_preload"), ARRIVAL));
	}

	/**
	 * Hold the chunks around an arrival point; the future completes once they are loaded, or
	 * at once if nothing can be held.
	 */
	public static CompletableFuture<?> warm(@Nullable ServerLevel level, @Nullable BlockPos centre) {
		if (level == null || centre == null)
			return CompletableFuture.completedFuture(null);
		try {
			return level.getChunkSource().addTicketAndLoadWithRadius(ARRIVAL,
					new ChunkPos(centre.getX() >> 4, centre.getZ() >> 4), ARRIVAL_RADIUS);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Arrival preload at {} failed", centre.toShortString(), failure);
			return CompletableFuture.completedFuture(null);
		}
	}

	/** Hold and load one chunk on the arrival ticket. */
	public static CompletableFuture<?> warmChunk(ServerLevel level, int chunkX, int chunkZ) {
		try {
			// Radius 0 holds only the chunk itself.
			return level.getChunkSource().addTicketAndLoadWithRadius(ARRIVAL, new ChunkPos(chunkX, chunkZ), 0);
		} catch (RuntimeException failure) {
			return CompletableFuture.completedFuture(null);
		}
	}

	/**
	 * Act once the ground around centre is loaded, but not before {@code minTicks} have
	 * passed; the load is waited on for at most {@link #MAX_WAIT} ticks.
	 */
	public static void afterLoaded(ServerPlayer player, ServerLevel level, BlockPos centre, int minTicks, java.util.function.Consumer<ServerPlayer> then) {
		CompletableFuture<?> loading = warm(level, centre);
		UUID id = player.getUUID();
		// Timing and scheduling run on the player's current level, which need not be the level
		// being loaded.
		ServerLevel here = player.level();
		long earliest = here.getGameTime() + Math.max(0, minTicks);
		long started = here.getGameTime();
		// A negative minTicks counts as zero, and the first check comes one tick later at the
		// soonest.
		KendoScheduler.runLater(here, Math.max(1, minTicks), () -> waitFor(here, id, loading, started, earliest, then));
	}

	private static void waitFor(ServerLevel level, UUID id, CompletableFuture<?> loading, long started, long earliest, java.util.function.Consumer<ServerPlayer> then) {
		// If the player has left, the wait ends and then never runs.
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
		if (player == null)
			return;
		// Waits for earliest, then for the load, giving up on the load MAX_WAIT ticks after the
		// start. A minTicks of 200 acts at tick 200 whatever the load; a minTicks of 20 acts
		// between ticks 20 and 160.
		if (level.getGameTime() < earliest || (!loading.isDone() && level.getGameTime() - started < MAX_WAIT)) {
			KendoScheduler.runLater(level, POLL, () -> waitFor(level, id, loading, started, earliest, then));
			return;
		}
		then.accept(player);
	}

	/**
	 * Hold the square around a destination, then go.
	 *
	 * Continues immediately if the request itself cannot be made.
	 */
	public static void then(ServerPlayer player, ServerLevel level, BlockPos centre, Consumer<ServerPlayer> then) {
		CompletableFuture<?> loading;
		try {
			loading = level.getChunkSource().addTicketAndLoadWithRadius(SITE,
					new ChunkPos(centre.getX() >> 4, centre.getZ() >> 4), RADIUS);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Site preload at {} failed; going at once", centre.toShortString(), failure);
			// On failure, then runs at once, inside this call.
			then.accept(player);
			return;
		}
		UUID id = player.getUUID();
		long started = level.getGameTime();
		// The first check comes POLL ticks later, even if the load is already done.
		poll(level, id, loading, started, then);
	}

	private static void poll(ServerLevel level, UUID id, CompletableFuture<?> loading, long started,
			Consumer<ServerPlayer> then) {
		KendoScheduler.runLater(level, POLL, () -> {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
			if (player == null)
				return;
			// Checks come every 2 ticks, so there are at most 80 before going anyway.
			if (loading.isDone() || level.getGameTime() - started >= MAX_WAIT) {
				if (TickProbe.ENABLED) {
					BleachcraftMod.LOGGER.info("[tick-probe] site preload ready after {} ticks", level.getGameTime() - started);
				}
				then.accept(player);
				return;
			}
			poll(level, id, loading, started, then);
		});
	}
}
