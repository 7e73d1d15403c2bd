package net.mcreator.bleachcraft.story.quest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.command.tools.BiomeLocateSearch;
import net.mcreator.bleachcraft.command.tools.BiomeLocateWorkQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Finds the nearest target biome for quest objectives. The search runs a step
 * at a time off the server tick, one queued search per player, and a found
 * column is resolved to its surface height when its chunk is loaded.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestBiomes {

    private QuestBiomes() {}

    /** A finished search is reused only this close to where it started. */
    static final double REFIND = 256.0D;

    /**
     * searching marks a search still queued; at then holds the previous answer for the same biome
     * and dimension, or null.
     */
    private record Found(String biome, ResourceKey<Level> dimension, BlockPos from, @Nullable BlockPos at, boolean searching) {
        boolean same(String otherBiome, ResourceKey<Level> otherDimension) {
            return biome.equals(otherBiome) && dimension.equals(otherDimension);
        }
    }

    private static final BiomeLocateWorkQueue<UUID> WORK = new BiomeLocateWorkQueue<>();
    private static final Map<UUID, Found> FOUND = new ConcurrentHashMap<>();

    /** Whether the player is standing inside the target biome. */
    public static boolean inside(ServerPlayer player, String biomeId) {
        ResourceKey<Biome> key = key(biomeId);
        return key != null && player.level().getBiome(player.blockPosition()).is(key);
    }

    /**
     * The biome's nearest known column, or {@code null} when none is known.
     * While a new search runs, the last answer for the same biome and
     * dimension is returned.
     */
    public static @Nullable BlockPos nearest(ServerPlayer player, ServerLevel level, String biomeId) {
        ResourceKey<Biome> key = key(biomeId);
        if (key == null) return null;
        UUID me = player.getUUID();
        Found found = FOUND.get(me);
        boolean here = found != null && found.same(biomeId, level.dimension());
        // A running search is never restarted, however far the player has moved; a finished one is
        // reused until the player is 256 blocks or more from where it began.
        if (here && (found.searching() || found.from().closerThan(player.blockPosition(), REFIND))) {
            return found.at();
        }

        // Keep the old answer visible while the new search runs, so a marker does not blank out
        // between searches.
        BlockPos shown = here ? found.at() : null;
        net.minecraft.world.level.biome.BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        // Only biomes this dimension's source can produce are tested, so a missing biome is known
        // at once instead of after a full search.
        Set<Holder<Biome>> candidates = biomes.possibleBiomes().stream()
                .filter(holder -> holder.is(key))
                .collect(Collectors.toUnmodifiableSet());
        BlockPos from = player.blockPosition().immutable();
        if (candidates.isEmpty()) {
            // The biome cannot generate in this dimension: record that right away.
            FOUND.put(me, new Found(biomeId, level.dimension(), from, null, false));
            return null;
        }
        RandomState random = level.getChunkSource().randomState();
        // The test samples the noise biome at quart resolution (block coordinates divided by 4),
        // so no chunk has to load while searching.
        BiomeLocateSearch search = new BiomeLocateSearch(from, level.getMinY(), level.getMaxY(),
                (x, y, z) -> candidates.contains(biomes.getNoiseBiome(
                        net.minecraft.core.QuartPos.fromBlock(x),
                        net.minecraft.core.QuartPos.fromBlock(y),
                        net.minecraft.core.QuartPos.fromBlock(z), random.sampler())));
        Found started = new Found(biomeId, level.dimension(), from, shown, true);
        // When the queue refuses the job, nothing is recorded and the old answer stands; the next
        // call tries again.
        if (!WORK.submit(me, () -> step(me, started, search, level))) return shown;
        // Recorded only after a successful submit, since step compares its record by identity
        // against this entry.
        FOUND.put(me, started);
        return shown;
    }

    private static boolean step(UUID player, Found started, BiomeLocateSearch search, ServerLevel level) {
        // Identity, not equality: a newer search or forget() replaces the entry, and this stale
        // job then stops itself.
        if (FOUND.get(player) != started) return false;
        try {
            // True means more work remains and the job stays queued; a thrown search ends as if it
            // found nothing.
            if (search.step()) return true;
        } catch (RuntimeException e) {
            BleachcraftMod.LOGGER.warn("Quest biome search for {} failed in {}", started.biome(), level.dimension().identifier(), e);
        }
        BlockPos at = search.result() == null ? null : surface(level, search.result());
        // Conditional replace, so a result never overwrites a search started after this one.
        FOUND.replace(player, started, new Found(started.biome(), started.dimension(), started.from(), at, false));
        return false;
    }

    /** The surface of a found column, or the column itself when its chunk is not loaded. */
    private static BlockPos surface(ServerLevel level, BlockPos candidate) {
        // Reading the heightmap of an unloaded chunk is avoided; the column from the search is
        // returned as it is.
        if (!level.hasChunkAt(candidate)) return candidate.immutable();
        return new BlockPos(candidate.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate.getX(), candidate.getZ()),
                candidate.getZ());
    }

    private static @Nullable ResourceKey<Biome> key(String biomeId) {
        // Null, empty or unparsable ids give no key, so inside() is false and nearest() returns
        // null.
        net.minecraft.resources.Identifier id = (biomeId == null || biomeId.isEmpty()) ? null
                : net.minecraft.resources.Identifier.tryParse(biomeId);
        return id == null ? null : ResourceKey.create(Registries.BIOME, id);
    }

    public static void forget(UUID player) {
        FOUND.remove(player);
        WORK.cancel(player);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the queue tick on the common idle tick.
        if (WORK.size() > 0) WORK.tick();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    /** Drops cached answers and drains queued searches so none carry into the next server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Cleared first so each drained job sees its record gone and ends on its next step.
        FOUND.clear();
        while (WORK.size() > 0) WORK.tick();
    }
}
