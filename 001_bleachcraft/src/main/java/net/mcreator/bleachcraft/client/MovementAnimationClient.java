/*
 * Keeps a client-side table of movement animation states by entity id, filled from server packets
 * and read through getActiveState. A non-looping entry expires lazily: the lookup that finds it
 * past its duration removes it. Listeners attached by register() empty the table on login and
 * logout, and remove entries for entities leaving a client level and for both players in a respawn
 * clone.
 */
package net.mcreator.bleachcraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class MovementAnimationClient {
    /**
     * Entity ids belong to one connection, which is why the table is emptied on login and logout.
     */
    private static final Map<Integer, Entry> STATES = new ConcurrentHashMap<>();

    private MovementAnimationClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MovementAnimationClient::onClientLogin);
        NeoForge.EVENT_BUS.addListener(MovementAnimationClient::onClientLogout);
        NeoForge.EVENT_BUS.addListener(MovementAnimationClient::onClientClone);
        NeoForge.EVENT_BUS.addListener(MovementAnimationClient::onEntityLeaveLevel);
    }

    public static void handleStatePacket(int entityId, MovementAnimationState state, long startGameTime,
            int durationTicks, boolean loop) {
        // A null or NONE state works as a stop command and removes the entry.
        if (state == null || state == MovementAnimationState.NONE) {
            STATES.remove(entityId);
            return;
        }
        // Duration is clamped to at least 1 tick, so a zero or negative value still shows on its
        // start tick.
        STATES.put(entityId, new Entry(state, startGameTime, Math.max(1, durationTicks), loop));
    }

    public static Entry getActiveState(LivingEntity entity) {
        if (entity == null || entity.level() == null) {
            return null;
        }
        return getActiveState(entity.getId(), entity.level().getGameTime());
    }

    public static Entry getActiveState(int entityId, long gameTime) {
        Entry entry = STATES.get(entityId);
        if (entry == null) {
            return null;
        }
        // Example: start 100, duration 20 is active through game time 119 and removed at 120.
        // Looping entries never expire here and need a NONE packet or a cleanup event to go away.
        if (!entry.loop && gameTime - entry.startGameTime >= entry.durationTicks) {
            STATES.remove(entityId);
            return null;
        }
        return entry;
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    private static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        STATES.clear();
    }

    private static void onClientClone(ClientPlayerNetworkEvent.Clone event) {
        // Both ids are removed because the clone gives the player a new entity.
        STATES.remove(event.getOldPlayer().getId());
        STATES.remove(event.getNewPlayer().getId());
    }

    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            STATES.remove(event.getEntity().getId());
        }
    }

    public static final class Entry {
        public final MovementAnimationState state;
        public final long startGameTime;
        public final int durationTicks;
        public final boolean loop;

        private Entry(MovementAnimationState state, long startGameTime, int durationTicks, boolean loop) {
            this.state = state;
            this.startGameTime = startGameTime;
            this.durationTicks = durationTicks;
            this.loop = loop;
        }
    }
}
