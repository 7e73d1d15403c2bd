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
 * Which slot of each inner world's row every player holds.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldSlots {

    /** One claim: the world, the slot in that row, and whether the row is in common. */
    private record Held(String themeId, int slot, boolean shared) {}

    /**
     * Concurrent so that release and slotOf, which are not synchronized, can run alongside claim.
     * Claim itself is synchronized, so two owners cannot pick the same free slot.
     */
    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    private InnerWorldSlots() {
    }

    /**
     * Claims a slot of the named world for {@code owner} and returns the arena placed there.
     *
     * <p>Under {@link InnerWorldInstancing#shared() shared instancing} everyone gets slot 0.
     * Otherwise an owner keeps their existing private slot for the same world, or gets the lowest
     * free one. Returns {@code null} for an unknown world, a null owner, or when all slots are
     * taken.</p>
     */
    public static synchronized @Nullable PlacedArena claim(UUID owner, String themeId) {
        InnerWorldTheme base = InnerWorldThemeCatalog.byId(themeId);
        if (owner == null || base == null) {
            return null;
        }

        if (InnerWorldInstancing.shared()) {
            // Replaces any earlier claim. A shared claim still marks slot 0 taken for later
            // private claims of the same world.
            HELD.put(owner, new Held(themeId, 0, true));
            return arena(base, 0);
        }

        Held mine = HELD.get(owner);
        // A shared claim is never reused here, so an owner moving from shared to private
        // instancing gets a fresh slot.
        if (mine != null && mine.themeId().equals(themeId) && !mine.shared()) {
            return arena(base, mine.slot());
        }

        // Drop any previous claim before looking for a free slot.
        HELD.remove(owner);

        // The owner's own earlier slot already counts as free. Example: with slots 0 and 2 held
        // for this world, the owner gets slot 1.
        boolean[] taken = new boolean[InnerWorldThemeCatalog.MAX_SLOTS];
        for (Held held : HELD.values()) {
            if (held.themeId().equals(themeId)) {
                taken[held.slot()] = true;
            }
        }
        for (int n = 0; n < taken.length; n++) {
            if (!taken[n]) {
                HELD.put(owner, new Held(themeId, n, false));
                return arena(base, n);
            }
        }

        // The owner's previous claim was already dropped above, so they now hold none.
        BleachcraftMod.LOGGER.warn("Inner world {}: all {} slots are taken", themeId, taken.length);
        return null;
    }

    /** Hands {@code owner}'s claim back, so the slot may be claimed again. */
    public static void release(UUID owner) {
        if (owner != null) {
            HELD.remove(owner);
        }
    }

    /**
     * The slot {@code owner} holds, or {@code -1} if they hold none.
     */
    public static int slotOf(UUID owner) {
        Held held = owner == null ? null : HELD.get(owner);
        return held == null ? -1 : held.slot();
    }

    /** The arena placed at the given slot of {@code base}'s row. */
    private static PlacedArena arena(InnerWorldTheme base, int slot) {
        InnerWorldTheme theme = InnerWorldThemeCatalog.slot(base, slot);
        return new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Claims live only in memory, so the next server starts with every slot free.
        HELD.clear();
    }
}
