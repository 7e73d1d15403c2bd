package net.mcreator.bleachcraft.client.render.player;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public final class HumanoidNpcPuppets {
    /**
     * Keyed by host entity id; each host has at most one puppet, and a later register replaces the
     * earlier one.
     */
    private static final Map<Integer, AbstractClientPlayer> PUPPETS = new HashMap<>();

    private HumanoidNpcPuppets() {
    }

    public static void register(int hostEntityId, AbstractClientPlayer puppet) {
        if (puppet != null) PUPPETS.put(hostEntityId, puppet);
    }

    /** Drops the registration only if it is still owned by this puppet. */
    public static void unregister(int hostEntityId, AbstractClientPlayer puppet) {
        // remove(key, value) only succeeds when this exact puppet is still the one registered, so
        // a replaced puppet cannot drop its successor's look.
        if (PUPPETS.remove(hostEntityId, puppet)) LOOKS.remove(hostEntityId);
    }

    public static void clear() {
        PUPPETS.clear();
        FIGURE_ALPHA.clear();
        LOOKS.clear();
    }

    /** The last look recorded for each host's puppet. */
    private static final Map<Integer, HumanoidPlayerRenderSnapshot> LOOKS = new HashMap<>();

    /** Records [look] for a registered puppet; other entities are ignored. */
    public static void holdLook(int hostEntityId, AbstractClientPlayer puppet, HumanoidPlayerRenderSnapshot look) {
        // Compared by identity: a look is only stored for the puppet currently registered to that
        // host.
        if (look != null && PUPPETS.get(hostEntityId) == puppet) LOOKS.put(hostEntityId, look);
    }

    /** The held look, only while this puppet is still the registered one. */
    public static @Nullable HumanoidPlayerRenderSnapshot heldLook(@Nullable AbstractClientPlayer player) {
        if (player == null || LOOKS.isEmpty()) return null;
        var look = LOOKS.get(player.getId());
        // The puppet's own entity id is used as the key, so a look is found only when that id
        // equals the host id it was held under.
        return look != null && PUPPETS.get(player.getId()) == player ? look : null;
    }

    public static boolean holdsLook(@Nullable AbstractClientPlayer player) {
        return heldLook(player) != null;
    }

    /** Whole-figure alpha for a host's puppet, 0..1; no entry means fully opaque. */
    private static final Map<Integer, Float> FIGURE_ALPHA = new HashMap<>();

    public static void setFigureAlpha(int hostEntityId, float alpha) {
        // Opaque values are removed rather than stored, so figureAlpha defaults to 1; negative
        // values clamp to 0.
        if (alpha >= 1.0f) {
            FIGURE_ALPHA.remove(hostEntityId);
        } else {
            FIGURE_ALPHA.put(hostEntityId, Math.max(0.0f, alpha));
        }
    }

    /** The figure's alpha only while this puppet is still the registered one. */
    public static float figureAlpha(@Nullable AbstractClientPlayer player) {
        if (player == null || FIGURE_ALPHA.isEmpty()) return 1.0f;
        Float alpha = FIGURE_ALPHA.get(player.getId());
        // An alpha held for a host whose puppet has been replaced is ignored rather than applied
        // to the new puppet.
        return alpha != null && PUPPETS.get(player.getId()) == player ? alpha : 1.0f;
    }

    public static boolean isPuppet(@Nullable AbstractClientPlayer player) {
        return player != null && PUPPETS.get(player.getId()) == player;
    }

    public static List<AbstractClientPlayer> players() {
        ClientLevel level = Minecraft.getInstance().level;
        // Puppets from another level or already removed stay registered but are left out of the
        // result.
        return PUPPETS.values().stream()
                .filter(player -> player.level() == level && !player.isRemoved())
                .toList();
    }

    public static @Nullable AbstractClientPlayer byUuid(@Nullable UUID id) {
        if (id == null || PUPPETS.isEmpty()) return null;
        ClientLevel level = Minecraft.getInstance().level;
        for (AbstractClientPlayer player : PUPPETS.values()) {
            if (id.equals(player.getUUID()) && player.level() == level && !player.isRemoved()) return player;
        }
        return null;
    }

    /** Maps a host entity to its registered puppet; players and unregistered entities pass through. */
    public static @Nullable Entity resolve(@Nullable Entity entity, int entityId) {
        // Real players are never redirected, even when a puppet is registered under the same id.
        if (entity instanceof AbstractClientPlayer) return entity;
        var puppet = PUPPETS.get(entityId);
        return puppet != null ? puppet : entity;
    }
}
