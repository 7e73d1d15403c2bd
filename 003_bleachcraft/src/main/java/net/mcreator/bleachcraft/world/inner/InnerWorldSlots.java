package net.mcreator.bleachcraft.world.inner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jspecify.annotations.Nullable;

/**
 * Per-owner placement-slot assignment for Inner Worlds.
 *
 * <p>Every theme's layout has the same coordinates, so two simultaneous worlds of the same theme
 * would build on top of each other. A slot moves one layout along Z
 * ({@link InnerWorldThemeCatalog#slot}); slot 0 is the master layout itself. A slot is claimed
 * per owner, kept on re-entry into the same theme, and released when the owner lets it go.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldSlots {

    /** The theme and slot an owner holds. */
    private record Held(String themeId, int slot) {
    }

    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    private InnerWorldSlots() {
    }

    /**
     * The arena of this owner's world: the slot already held for this theme, or the lowest free
     * slot. Null on unknown theme, null owner, or when every slot of the theme is taken.
     */
    @Nullable
    public static synchronized PlacedArena claim(UUID owner, String themeId) {
        InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
        if (owner == null || theme == null)
            return null;
        Held held = HELD.get(owner);
        // Re-entry into the same theme keeps the slot, so the owner returns to the same built
        // layout.
        if (held != null && held.themeId().equals(themeId))
            return arena(theme, held.slot());
        // Drops any slot held for a different theme before scanning, so switching themes frees the
        // old slot and the owner is not counted as taking one.
        HELD.remove(owner);
        boolean[] taken = new boolean[InnerWorldThemeCatalog.MAX_SLOTS];
        for (Held h : HELD.values())
            if (h.themeId().equals(themeId))
                taken[h.slot()] = true;
        for (int s = 0; s < taken.length; s++) { /* lowest free slot */
            if (!taken[s]) {
                HELD.put(owner, new Held(themeId, s));
                return arena(theme, s);
            }
        }
        // Reached only when all MAX_SLOTS slots of this theme are held by other owners.
        BleachcraftMod.LOGGER.warn("Inner world {}: all {} slots are taken", themeId, taken.length);
        return null;
    }

    /** Frees the owner's slot so it may be handed out again. */
    public static void release(UUID owner) {
        // Not synchronized; a concurrent claim may still have counted this slot as taken and
        // simply picks another.
        if (owner != null)
            HELD.remove(owner);
    }

    /** The slot an owner currently holds (0 = master layout), or -1 if none. */
    public static int slotOf(UUID owner) {
        Held held = owner == null ? null : HELD.get(owner);
        return held == null ? -1 : held.slot();
    }

    /** The arena at the island centre of the theme relocated to the given slot. */
    private static PlacedArena arena(InnerWorldTheme theme, int slot) {
        InnerWorldTheme at = InnerWorldThemeCatalog.slot(theme, slot);
        return new PlacedArena(at.id(), at.islandCenterX(), at.islandCenterZ());
    }

    /** Assignments do not survive a server restart. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Slot choice is tied to this process, so the next start hands out slots from 0 again.
        HELD.clear();
    }
}
