/*
 * Per-level saved data that lists where QA arenas were built, each entry being a theme id and a
 * center. The list is persisted through CODEC under "Arenas". record, forget and load each change
 * or read it, then publish the result to InnerWorldArenaLocator through setServerQa, so lookups
 * match what was saved.
 */
package net.mcreator.bleachcraft.world.inner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Where the QA build put each arena.
 *
 * A theme can be built several times side by side, so every build is a list entry keyed
 * only by the center that was actually used.
 */
public final class InnerWorldQaArenas extends SavedData {

    /**
     * Field order matches the PlacedArena constructor: theme id, then center x, then center z.
     */
    private static final Codec<PlacedArena> ARENA_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("theme").forGetter(PlacedArena::themeId),
            Codec.INT.fieldOf("x").forGetter(PlacedArena::centerX),
            Codec.INT.fieldOf("z").forGetter(PlacedArena::centerZ)
    ).apply(instance, PlacedArena::new));

    /**
     * A save without "Arenas" decodes as an empty list.
     */
    public static final Codec<InnerWorldQaArenas> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ARENA_CODEC.listOf().optionalFieldOf("Arenas", List.of()).forGetter(data -> data.arenas)
    ).apply(instance, InnerWorldQaArenas::new));

    /**
     * Ties the storage id, the empty-data factory and the codec together for the level's data
     * storage.
     */
    public static final SavedDataType<InnerWorldQaArenas> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_qa_arenas"),
            InnerWorldQaArenas::new,
            CODEC
    );

    /**
     * Changed only by record and forget.
     */
    private final List<PlacedArena> arenas = new ArrayList<>();

    public InnerWorldQaArenas() {
    }

    private InnerWorldQaArenas(List<PlacedArena> saved) {
        arenas.addAll(saved);
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the saved list.
     */
    public List<PlacedArena> arenas() {
        return List.copyOf(arenas);
    }

    /**
     * Returns null when nothing was ever saved; it does not create data.
     */
    public static @Nullable InnerWorldQaArenas find(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /**
     * Creates the data if it is absent. Old entries are replaced by center alone, so a new build
     * at (0, 0) removes the old (0, 0) entry whatever its theme, while entries at other centers
     * are kept. Duplicates inside placed itself are not merged. setDirty makes the change persist.
     */
    public static void record(ServerLevel level, List<PlacedArena> placed) {
        InnerWorldQaArenas data = level.getDataStorage().computeIfAbsent(TYPE);
        // A new build at the same center replaces the stale entry.
        data.arenas.removeIf(old -> placed.stream()
                .anyMatch(p -> p.centerX() == old.centerX() && p.centerZ() == old.centerZ()));
        data.arenas.addAll(placed);
        data.setDirty();
        InnerWorldArenaLocator.setServerQa(level.dimension(), data.arenas);
    }

    /**
     * Publishes an empty list even when no saved data exists yet.
     */
    public static void forget(ServerLevel level) {
        InnerWorldQaArenas data = find(level);
        if (data != null) {
            data.arenas.clear();
            data.setDirty();
        }
        InnerWorldArenaLocator.setServerQa(level.dimension(), List.of());
    }

    /** Publish any saved build the moment the level loads. */
    static void load(ServerLevel level) {
        InnerWorldQaArenas data = find(level);
        // A level with no saved data still publishes an empty list for its dimension.
        InnerWorldArenaLocator.setServerQa(level.dimension(), data == null ? List.of() : data.arenas);
    }
}
