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
 * Loads the chunks around a site or an arrival point before handing the player on, so they do not
 * arrive in a world that is still generating. Waits are bounded by {@link #MAX_WAIT}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SitePreload {

    /** Lifetime of a site ticket, in ticks. */
    static final int HOLD = 600;
    /** Ticks between load checks. */
    static final int POLL = 2;
    /** Longest wait in ticks before going on regardless. */
    static final int MAX_WAIT = 160;

    /** Chunk radius loaded around a site. */
    public static final int RADIUS = 4;

    /**
     * Tickets expire after HOLD ticks, which is well over MAX_WAIT, so they outlast the longest
     * wait.
     */
    private static final TicketType SITE = new TicketType(HOLD, 2);

    /** Lifetime of an arrival ticket, in ticks. */
    static final int ARRIVAL_HOLD = 300;
    /** Chunk radius loaded around an arrival point. */
    public static final int ARRIVAL_RADIUS = 2;

    private static final TicketType ARRIVAL = new TicketType(
        ARRIVAL_HOLD, 2);

    private SitePreload() {}

    @SubscribeEvent
    public static void registerTicket(RegisterEvent event) {
        // Both ticket types must be registered before they are used in addTicketAndLoadWithRadius.
        event.register(Registries.TICKET_TYPE, helper -> helper.register(
            Identifier.fromNamespaceAndPath("bleachcraft", "site_preload"), SITE));
        event.register(Registries.TICKET_TYPE, helper -> helper.register(
            Identifier.fromNamespaceAndPath("bleachcraft", "arrival_preload"), ARRIVAL));
    }

    /**
     * Starts loading the chunks around a point the player is heading to. The future completes when
     * they are loaded, or at once when there is nothing to load or the ticket could not be added.
     */
    public static CompletableFuture<?> warm(
        @Nullable ServerLevel level, @Nullable BlockPos centre) {
        if (level == null || centre == null) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            // A failed ticket does not block the player. The caller gets a future that has already
            // completed.
            return level.getChunkSource().addTicketAndLoadWithRadius(ARRIVAL,
                new ChunkPos(centre.getX() >> 4, centre.getZ() >> 4), ARRIVAL_RADIUS);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Arrival preload at {} failed", centre.toShortString(), failure);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Warms the chunks around {@code centre}, then runs {@code then} with the player once at least
     * {@code minTicks} have passed and the chunks are loaded or the wait has run out. The player is
     * looked up again by UUID, and nothing runs if they have left.
     */
    public static void afterLoaded(ServerPlayer player, ServerLevel level, BlockPos centre,
                                   int minTicks, Consumer<ServerPlayer> then) {
        CompletableFuture<?> loading = warm(level, centre);
        UUID id = player.getUUID();
        // Timing and rescheduling use the player's level at call time, which may differ from the
        // target level.
        ServerLevel here = player.level();
        // Timed in the player's current level.
        long earliest = here.getGameTime() + Math.max(0, minTicks);
        long started = here.getGameTime();
        // At least one tick passes before the first check, even when minTicks is zero.
        KendoScheduler.runLater(here, Math.max(1, minTicks),
            () -> waitFor(here, id, loading, started, earliest, then));
    }

    /** Bounded, like {@link #then}: an unanswered load releases the player once the wait runs out. */
    private static void waitFor(ServerLevel level, UUID id,
                                CompletableFuture<?> loading, long started,
                                long earliest, Consumer<ServerPlayer> then) {
        // The player is looked up again by UUID so that a disconnected or replaced player object
        // is not used.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        if (player == null) return;
        // The minimum delay is always honoured. The load wait stops at MAX_WAIT ticks counted from
        // the start, not from earliest.
        if (level.getGameTime() < earliest
            || (!loading.isDone() && level.getGameTime() - started < MAX_WAIT)) {
            KendoScheduler.runLater(level, POLL, () -> waitFor(level, id, loading, started, earliest, then));
            return;
        }
        then.accept(player);
    }

    /**
     * Loads the chunks around a site, then runs {@code then} with the player; at once if the ticket
     * could not be added.
     */
    public static void then(ServerPlayer player, ServerLevel level, BlockPos centre,
                            Consumer<ServerPlayer> then) {
        CompletableFuture<?> loading;
        try {
            loading = level.getChunkSource().addTicketAndLoadWithRadius(SITE,
                new ChunkPos(centre.getX() >> 4, centre.getZ() >> 4), RADIUS);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Site preload at {} failed; going at once",
                centre.toShortString(), failure);
            // If the ticket fails, the caller's action runs at once on this thread instead of
            // after a delay.
            then.accept(player);
            return;
        }
        UUID id = player.getUUID();
        long started = level.getGameTime();
        poll(level, id, loading, started, then);
    }

    /** Checks every {@link #POLL} ticks until loaded or out of time; stops if the player is gone. */
    private static void poll(ServerLevel level, UUID id,
                             CompletableFuture<?> loading, long started,
                             Consumer<ServerPlayer> then) {
        KendoScheduler.runLater(level, POLL, () -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null) return;
            // Running out of time releases the player even if the load is unfinished. After at
            // most MAX_WAIT ticks, plus one poll interval, then runs.
            if (!loading.isDone() && level.getGameTime() - started < MAX_WAIT) {
                poll(level, id, loading, started, then);
                return;
            }
            if (TickProbe.ENABLED) {
                BleachcraftMod.LOGGER.info("[tick-probe] site preload ready after {} ticks",
                    level.getGameTime() - started);
            }
            then.accept(player);
        });
    }
}
