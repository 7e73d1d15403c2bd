package net.mcreator.bleachcraft.story.quest;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Which players may receive whose orders. Classification belongs to the
 * faction layer, so it is injected: one gate is registered per faction instead
 * of this class knowing what it is looking at.
 *
 * <p>Gates are evaluated in the faction enum's declaration order and the first
 * match decides.
 */
public final class OrderGates {
    /**
     * An EnumMap iterates in enum declaration order, which is what makes "first match wins" in
     * receiving() deterministic.
     */
    private static final Map<FactionIdentity.Faction, Predicate<ServerPlayer>> GATES =
            new EnumMap<>(FactionIdentity.Faction.class);

    private OrderGates() {
    }

    /** Registers the gate for a faction, replacing any earlier one; null arguments are ignored. */
    public static synchronized void register(FactionIdentity.Faction faction, Predicate<ServerPlayer> receives) {
        if (faction == null || receives == null) {
            return;
        }
        GATES.put(faction, receives);
    }

    /** The faction allowed to receive orders, or null when nobody can be served yet. */
    public static synchronized FactionIdentity.@Nullable Faction receiving(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // If several gates accept the player, the earliest faction in declaration order is the one
        // reported.
        for (Map.Entry<FactionIdentity.Faction, Predicate<ServerPlayer>> gate : GATES.entrySet()) {
            if (gate.getValue().test(player)) {
                return gate.getKey();
            }
        }
        return null;
    }

    /** Whether this specific order may be dealt to this specific player. */
    public static synchronized boolean receives(ServerPlayer player, FactionIdentity.Faction order) {
        // A faction with no registered gate never receives orders.
        Predicate<ServerPlayer> gate = order == null ? null : GATES.get(order);
        return player != null && gate != null && gate.test(player);
    }
}
