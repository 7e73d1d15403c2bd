package net.mcreator.bleachcraft.world.tutorial;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Which tutorial island slot each player holds, persisted with the world.
 */
public final class TutorialSlots extends SavedData {

    public static final Codec<TutorialSlots> CODEC = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC, Codec.INT).fieldOf("slots")
            .xmap(TutorialSlots::new, data -> data.slots).codec();
    public static final SavedDataType<TutorialSlots> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_island_slots"),
            () -> new TutorialSlots(Map.of()), CODEC);

    private final Map<UUID, Integer> slots = new HashMap<>();

    /**
     * Loads saved slots, dropping any that are negative, out of range or already taken.
     */
    private TutorialSlots(Map<UUID, Integer> saved) {
        Set<Integer> taken = new HashSet<>();
        for (Map.Entry<UUID, Integer> entry : saved.entrySet()) {
            int slot = entry.getValue();
            // Keeps the first holder of a duplicated slot in map iteration order; others lose
            // their slot and claim again later.
            if (slot >= 0 && slot < 1024 && taken.add(slot)) {
                slots.put(entry.getKey(), slot);
            }
        }
    }

    /**
     * Out of the 0..1023 range, so it doubles as "not yet chosen" in claim.
     */
    private static final int ON_ISLAND = -1; // never a slot anyone could legitimately hold

    public static TutorialSlots get(MinecraftServer server) {
        // Always stored on the overworld, so there is one table for the whole server.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public OptionalInt find(UUID player) {
        Integer slot = slots.get(player);
        return slot == null ? OptionalInt.empty() : OptionalInt.of(slot);
    }

    /**
     * The player's slot, claiming one if they have none: {@code standingAt} if it is in range and
     * free, otherwise the lowest free slot.
     */
    public int claim(UUID player, int standingAt) {
        Integer held = slots.get(player);
        if (held != null) {
            return held;
        }
        Set<Integer> taken = new HashSet<>(slots.values());
        int slot = (standingAt >= 0 && standingAt < 1024
                && !taken.contains(standingAt))
                ? standingAt : ON_ISLAND;
        // The loop stops as soon as slot changes, so the lowest free index wins.
        for (int candidate = 0; slot == ON_ISLAND && candidate < 1024; candidate++) {
            if (!taken.contains(candidate)) {
                slot = candidate;
            }
        }
        if (slot == ON_ISLAND) {
            // Every slot is taken.
            throw new IllegalStateException("EVERY COPY OF TUTORIAL ISLAND IS IN USE.");
        }
        slots.put(player, slot);
        // Marks the data for saving; release marks it only when something was removed.
        setDirty();
        return slot;
    }

    /** The player holding a slot, or null if nobody does. */
    public @org.jspecify.annotations.Nullable UUID holder(int slot) {
        for (Map.Entry<UUID, Integer> entry : slots.entrySet()) {
            // Unboxes the value for the compare, so this is a numeric match, not an identity
            // check.
            if (entry.getValue() == slot) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Frees the player's slot, if they hold one. */
    public void release(UUID player) {
        if (slots.remove(player) != null) {
            setDirty();
        }
    }
}
