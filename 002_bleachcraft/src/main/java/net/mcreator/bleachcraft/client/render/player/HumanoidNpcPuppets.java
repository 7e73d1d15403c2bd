package net.mcreator.bleachcraft.client.render.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side registry of NPC puppet players, keyed by the host entity's id so a despawn can find
 * what to release (and so a puppet is never unregistered because a *different* puppet reused the id).
 */
public final class HumanoidNpcPuppets {

    /**
     * host-entity-id → puppet.
     */
    private static final Map<Integer, AbstractClientPlayer> PUPPETS =
            new HashMap<>();

    private HumanoidNpcPuppets() {
    }

    public static void register(int hostEntityId, AbstractClientPlayer puppet) {
        // Keyed by entity id; registering an id again replaces the previous puppet
        if (puppet != null) {
            // A null puppet is ignored. The look, silhouette, ink and alpha entries are keyed by
            // id, so on replacement they carry over to the new puppet.
            PUPPETS.put(hostEntityId, puppet);
        }
    }

    /**
     * Releases the puppet for a host id, but only if {@code puppet} is the one registered for it.
     */
    public static void unregister(int hostEntityId, AbstractClientPlayer puppet) {
        // The two-argument remove only acts while this exact puppet is still mapped. A late
        // unregister from a replaced puppet therefore leaves the newer one and its flags intact.
        if (PUPPETS.remove(hostEntityId, puppet)) {
            LOOKS.remove(hostEntityId);
            SILHOUETTES.remove(hostEntityId);
            INK_WEAR.remove(hostEntityId);
        }
    }

    /**
     * This empties every per-host table together with the registry.
     */
    public static void clear() {
        PUPPETS.clear();
        FIGURE_ALPHA.clear();
        LOOKS.clear();
        SILHOUETTES.clear();
        INK_WEAR.clear();
    }

    /**
     * Hosts whose figure is drawn as a dark silhouette (see {@link #setSilhouette}).
     * Cleared alongside {@link #PUPPETS}.
     */
    private static final Set<Integer> SILHOUETTES = new HashSet<>();

    /**
     * Host ids whose body is currently worn as a walking ink shadow.
     * Cleared with the puppet registry like the others, so a despawn can never strand the flag.
     */
    private static final Set<Integer> INK_WEAR = new HashSet<>();

    /**
     * Marks or clears a host id's body as worn as an ink shadow.
     */
    public static void setInkWear(int hostEntityId, boolean ink) {
        // Any id is accepted, even one with no puppet yet. The flag only takes effect through
        // isInkWear once the matching instance is registered.
        if (ink) {
            INK_WEAR.add(hostEntityId);
        } else {
            INK_WEAR.remove(hostEntityId);
        }
    }

    /**
     * Whether {@code player} is a registered puppet whose body is currently worn as a walking ink shadow.
     */
    public static boolean isInkWear(@Nullable AbstractClientPlayer player) {
        // The isEmpty test skips both lookups in the common case. The identity check keeps a real
        // player that shares the id unaffected.
        return player != null && !INK_WEAR.isEmpty()
                && INK_WEAR.contains(player.getId())
                && PUPPETS.get(player.getId()) == player;
    }

    /**
     * Whether {@code player}'s figure is currently held as a dark silhouette. Guarded identically to
     * {@link #figureAlpha}: the flag only applies to a registered puppet standing for the host, so a
     * same-id real player is never flattened, and the empty case costs one check.
     */
    public static boolean isSilhouette(@Nullable AbstractClientPlayer player) {
        return player != null && !SILHOUETTES.isEmpty() && SILHOUETTES.contains(player.getId())
                && PUPPETS.get(player.getId()) == player;
    }

    /**
     * Marks or clears the dark-silhouette presentation for a host id.
     */
    public static void setSilhouette(int hostEntityId, boolean silhouette) {
        if (silhouette) {
            SILHOUETTES.add(hostEntityId);
        } else {
            SILHOUETTES.remove(hostEntityId);
        }
    }

    /**
     * Host ids whose puppet is held on a look, each with its last-held snapshot.
     * Cleared with the puppet registry so a despawn can never strand a look.
     */
    private static final Map<Integer, HumanoidPlayerRenderSnapshot> LOOKS = new HashMap<>();

    /**
     * Records {@code look} as the puppet's currently-held look. Ignored unless {@code puppet} is the
     * registered player for {@code hostEntityId}, so a non-puppet (a real player) can never set one.
     */
    public static void holdLook(int hostEntityId, AbstractClientPlayer puppet, HumanoidPlayerRenderSnapshot look) {
        // A null look is ignored. Otherwise the look is stored only when the registered entry is
        // this same instance.
        if (look != null && PUPPETS.get(hostEntityId) == puppet) {
            LOOKS.put(hostEntityId, look);
        }
    }

    /**
     * The puppet's last-held look, or {@code null} when {@code player} isn't a registered puppet or never
     * held one. The empty case costs a single isEmpty check.
     */
    public static @Nullable HumanoidPlayerRenderSnapshot heldLook(@Nullable AbstractClientPlayer player) {
        if (player == null || LOOKS.isEmpty()) {
            return null;
        }
        HumanoidPlayerRenderSnapshot look = LOOKS.get(player.getId());
        // A look left under an id whose puppet has been replaced is not returned for another
        // instance.
        return look != null && PUPPETS.get(player.getId()) == player ? look : null;
    }

    /**
     * Whether {@code player} is a registered puppet holding a look.
     */
    public static boolean holdsLook(@Nullable AbstractClientPlayer player) {
        return heldLook(player) != null;
    }

    /**
     * Host ids whose puppet figure is currently held translucent, each with its last-received opacity.
     * {@link #figureAlpha} reads it.
     */
    private static final Map<Integer, Float> FIGURE_ALPHA = new HashMap<>();

    /**
     * Sets a host id's puppet figure opacity: 1 (or above) clears the fade, anything lower keeps the
     * figure partially transparent (never below 0).
     */
    public static void setFigureAlpha(int hostEntityId, float alpha) {
        // For example, 1.3 removes the entry, 0.4 stores 0.4, and -0.2 stores 0.0.
        if (alpha >= 1.0F) {
            FIGURE_ALPHA.remove(hostEntityId);
        } else {
            FIGURE_ALPHA.put(hostEntityId, Math.max(0.0F, alpha));
        }
    }

    /**
     * The figure opacity to render {@code player} with — 1 (opaque) for anything that is not a
     * registered puppet with a fade.
     */
    public static float figureAlpha(@Nullable AbstractClientPlayer player) {
        if (player == null || FIGURE_ALPHA.isEmpty()) {
            return 1.0F;
        }
        Float alpha = FIGURE_ALPHA.get(player.getId());
        // The stored opacity applies only to the registered instance. Every other player renders
        // at 1.
        return alpha != null && PUPPETS.get(player.getId()) == player ? alpha : 1.0F;
    }

    public static boolean isPuppet(@Nullable AbstractClientPlayer player) {
        // Identity, not value: only the registered instance counts
        return player != null && PUPPETS.get(player.getId()) == player;
    }

    public static List<AbstractClientPlayer> players() {
        // Only live puppets in the current level
        ClientLevel level = Minecraft.getInstance().level;
        // This builds a new unmodifiable list on each call. Puppets from another level or already
        // removed are skipped but stay registered.
        return PUPPETS.values().stream().filter(p -> p.level() == level && !p.isRemoved()).toList();
    }

    /**
     * The current level's live puppet with the given UUID, if any.
     */
    public static @Nullable AbstractClientPlayer byUuid(@Nullable UUID id) {
        if (id == null || PUPPETS.isEmpty()) {
            return null;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // This is a linear scan; if two live puppets share a UUID, the first one iterated wins.
        for (AbstractClientPlayer puppet : PUPPETS.values()) {
            if (id.equals(puppet.getUUID()) && puppet.level() == level && !puppet.isRemoved()) {
                return puppet;
            }
        }
        return null;
    }

    /**
     * Returns a player entity as is; otherwise the puppet registered for {@code entityId}, falling back
     * to {@code entity}.
     */
    public static @Nullable Entity resolve(@Nullable Entity entity, int entityId) {
        // Player entities pass through even when a puppet is registered for that id. A null entity
        // yields the id's puppet, or null.
        if (entity instanceof AbstractClientPlayer) {
            return entity;
        }
        AbstractClientPlayer puppet = PUPPETS.get(entityId);
        return puppet != null ? puppet : entity;
    }
}
