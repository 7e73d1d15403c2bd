/*
 * Adds /bleachcraft biome locate and cancel, which search for a biome or biome tag without
 * blocking the server tick. locate works out which of the dimension's possible biomes match and
 * answers at once from a per-server cache when the remembered spot still samples as a match.
 * Otherwise it queues a Request whose step advances a BiomeLocateSearch on post-tick events. A new
 * locate, a cancel or logging out cancels the caller's earlier search, and per-server state lives
 * in SERVERS until the server stops.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.datafixers.util.Pair;

import java.time.Duration;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceOrTagArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.LocateCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BiomeLocateCommand {
    /**
     * Caps remembered results per server; State.remember evicts the least recently used entry once
     * a 65th is added.
     */
    private static final int MAX_CACHED_RESULTS = 64;
    /**
     * Keyed by server object identity rather than equals, so each running server instance gets its
     * own queue and cache.
     */
    private static final java.util.Map<MinecraftServer, State> SERVERS =
            new java.util.IdentityHashMap<>();

    private BiomeLocateCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bleachcraft")
                .then(Commands.literal("biome")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("locate")
                                .then(Commands.argument("biome", ResourceOrTagArgument.resourceOrTag(
                                                event.getBuildContext(), Registries.BIOME))
                                        .executes(context -> locate(context.getSource(),
                                                ResourceOrTagArgument.getResourceOrTag(
                                                        context, "biome", Registries.BIOME)))))
                        .then(Commands.literal("cancel")
                                .executes(context -> cancel(context.getSource())))));
    }

    /**
     * Filtering possibleBiomes first means a biome or tag the generator can never produce fails at
     * once instead of searching the whole range; the caller's earlier search is cancelled before
     * the empty check, so even a failed locate stops it.
     */
    private static int locate(CommandSourceStack source, ResourceOrTagArgument.Result<Biome> target) {
        ServerLevel level = source.getLevel();
        BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        Set<Holder<Biome>> candidates = biomes.possibleBiomes().stream()
                .filter(target)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        State state = SERVERS.computeIfAbsent(source.getServer(), ignored -> new State());
        Owner owner = owner(source);
        state.work.cancel(owner);
        if (candidates.isEmpty()) {
            source.sendFailure(Component.literal("That biome is not present in this dimension."));
            return 0;
        }
        RandomState random = level.getChunkSource().randomState();
        BlockPos origin = BlockPos.containing(source.getPosition());
        // Besides dimension, seed and printable target, the key holds the exact origin block and
        // the biome source and random state objects, so a hit needs the same starting block and
        // matching generator objects.
        CacheKey key = new CacheKey(level.dimension(), level.getSeed(), origin,
                target.asPrintable(), biomes, random);
        BlockPos cached = state.cache.get(key);
        // A cached position is reused only if it still samples as one of the candidate biomes.
        if (cached != null && candidates.contains(sample(biomes, random, cached))) {
            LocateCommand.showLocateResult(source, target, origin,
                    Pair.of(cached, sample(biomes, random, cached)),
                    "commands.locate.biome.success", true, Duration.ZERO);
            return 1;
        }
        // A stale entry that no longer samples as a candidate is dropped before the new search
        // starts.
        state.cache.remove(key);
        Request request = new Request(source, target, candidates, key, state);
        // A refusal from submit is reported as a full queue.
        if (!state.work.submit(owner, request::step)) {
            source.sendFailure(Component.literal(
                    "The biome search queue is full. Try again after another search finishes."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Searching for " + target.asPrintable()
                        + " in the background. Use /bleachcraft biome cancel to stop. "
                        + "Coordinates describe the biome, not a safe landing."), false);
        return 1;
    }

    private static int cancel(CommandSourceStack source) {
        State state = SERVERS.get(source.getServer());
        // With no state for this server nothing was ever queued, so cancel reports that no search
        // is running.
        boolean cancelled = state != null && state.work.cancel(owner(source));
        source.sendSuccess(() -> Component.literal(cancelled
                ? "Biome search cancelled." : "No biome search is running."), false);
        return cancelled ? 1 : 0;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        State state = SERVERS.get(event.getServer());
        // Servers that never ran locate have no State and are skipped; otherwise each post-tick
        // advances the queued searches.
        if (state != null) state.work.tick();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = SERVERS.get(player.level().getServer());
            // Builds the same Owner that owner() makes for a player (UUID with empty nonPlayer),
            // so the logged-out player's search is the one cancelled.
            if (state != null) state.work.cancel(new Owner(player.getUUID(), ""));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Dropping the entry discards the queue and cache, so a later server instance starts
        // fresh.
        SERVERS.remove(event.getServer());
    }

    private static Owner owner(CommandSourceStack source) {
        // The console and every other source without a player share the single Owner (null,
        // "console"), so they cancel each other's searches.
        return source.getPlayer() == null ? new Owner(null, "console")
                : new Owner(source.getPlayer().getUUID(), "");
    }

    /**
     * Uses the same quart-cell sampling as the search predicate; block (10, 64, -5) reads cell (2,
     * 16, -2), since QuartPos.fromBlock floors the division by 4.
     */
    private static Holder<Biome> sample(BiomeSource source, RandomState random, BlockPos pos) {
        return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()),
                random.sampler());
    }

    private record Owner(java.util.UUID player, String nonPlayer) {
    }

    private record CacheKey(ResourceKey<Level> dimension, long seed, BlockPos origin,
            String target, BiomeSource biomes, RandomState random) {
    }

    private static final class State {
        final BiomeLocateWorkQueue<Owner> work = new BiomeLocateWorkQueue<>();
        /**
         * The access-order flag makes get move an entry to the end, so the first key in iteration
         * is the least recently used.
         */
        final java.util.LinkedHashMap<CacheKey, BlockPos> cache =
                new java.util.LinkedHashMap<>(16, 0.75F, true);

        void remember(CacheKey key, BlockPos pos) {
            cache.put(key, pos.immutable());
            if (cache.size() > MAX_CACHED_RESULTS) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
    }

    /**
     * Holds one background search: the command source, its level and, for players, the dimension
     * they stood in, plus the start time shown as elapsed time in the result.
     */
    private static final class Request {
        final CommandSourceStack source;
        final ResourceOrTagArgument.Result<Biome> target;
        final CacheKey key;
        final State state;
        final ServerLevel level;
        final ServerPlayer player;
        final ResourceKey<Level> playerDimension;
        final BiomeLocateSearch search;
        final long started = System.nanoTime();

        Request(CommandSourceStack source, ResourceOrTagArgument.Result<Biome> target,
                Set<Holder<Biome>> candidates, CacheKey key, State state) {
            this.source = source;
            this.target = target;
            this.key = key;
            this.state = state;
            level = source.getLevel();
            player = source.getPlayer();
            playerDimension = player == null ? null : player.level().dimension();
            // The predicate samples with the biome source and random state stored in the key, so
            // results agree with what the cache check samples later.
            search = new BiomeLocateSearch(key.origin, level.getMinY(), level.getMaxY(),
                    (x, y, z) -> candidates.contains(key.biomes.getNoiseBiome(
                            QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                            QuartPos.fromBlock(z), key.random.sampler())));
        }

        /**
         * The search ends if the dimension's level object, biome source or random state changes; a
         * player's search also ends if they reconnected as a new object, changed dimension or lost
         * gamemaster permission, while console searches skip those player checks.
         */
        boolean valid() {
            if (source.getServer().getLevel(key.dimension) != level
                    || level.getChunkSource().getGenerator().getBiomeSource() != key.biomes
                    || level.getChunkSource().randomState() != key.random) return false;
            return player == null || (source.getServer().getPlayerList().getPlayer(
                            player.getUUID()) == player
                    && player.level().dimension().equals(playerDimension)
                    && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)
                            .test(player.createCommandSourceStack()));
        }

        /**
         * True means the search wants another step; false means it has ended by being invalid,
         * finding nothing, finding a position or failing, and an invalid request ends without any
         * message.
         */
        boolean step() {
            if (!valid()) return false;
            try {
                if (search.step()) return true;
                if (search.result() == null) {
                    source.sendFailure(Component.literal(
                            "No matching biome found within 6,400 blocks on Minecraft's sampling grid."));
                } else {
                    // Only a found position is cached, so after a not-found result the next locate
                    // searches again.
                    state.remember(key, search.result());
                    LocateCommand.showLocateResult(source, target, key.origin,
                            Pair.of(search.result(), sample(key.biomes, key.random, search.result())),
                            "commands.locate.biome.success", true,
                            Duration.ofNanos(System.nanoTime() - started));
                }
            } catch (RuntimeException error) {
                // A runtime error thrown while stepping is caught here, logged with the dimension
                // and reported to the caller, and the search then ends.
                BleachcraftMod.LOGGER.error("Bounded biome search failed in {}",
                        key.dimension.identifier(), error);
                source.sendFailure(Component.literal(
                        "Biome search failed; see the server log for details."));
            }
            return false;
        }
    }
}
