package net.mcreator.bleachcraft.entity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Purple boss bar for a Menos whose persistent data names a tutorial owner.
 * It is shown while the Menos has a target or was recently hurt, to the owner
 * and the Menos's current player target when they are alive and in range.
 */
final class MenosBossBar {
    /**
     * Persistent-data key holding the owner's UUID as a string; a blank value means no bar.
     */
    static final String OWNER_KEY = "bc_tutorial_owner";

    static final String NAME_KEY = "bossbar.bleachcraft.menos";
    static final double RANGE = 64.0;

    /** How long after being hurt the Menos still counts as fighting without a target. */
    private static final int HIT_MEMORY_TICKS = 30 * 20;

    private final ServerBossEvent event = new ServerBossEvent(
            UUID.randomUUID(),
            Component.translatable(NAME_KEY, ""),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_6);
    private boolean showing;
    private @Nullable Component name;

    static boolean carries(Mob menos) {
        return !menos.getPersistentData().getStringOr(OWNER_KEY, "").isBlank();
    }

    void tick(Mob menos) {
        if (!(menos.level() instanceof ServerLevel level) || !carries(menos)) {
            close();
            return;
        }
        // Fighting means having a target, or having been hurt by a mob within HIT_MEMORY_TICKS
        // (600 ticks).
        boolean fighting = menos.getTarget() != null
                || menos.getLastHurtByMob() != null
                        && menos.tickCount - menos.getLastHurtByMobTimestamp() < HIT_MEMORY_TICKS;
        // Once the Menos dies, the last showing state is kept, so the bar can show 0 progress at
        // death.
        showing = menos.isAlive() ? fighting : showing;
        if (!showing) {
            if (!event.getPlayers().isEmpty())
                event.removeAllPlayers();
            return;
        }
        Component current = Component.translatable(NAME_KEY, menos.getName());
        // The name is resent only when it changes, to avoid a network update every tick.
        if (!current.equals(name)) {
            event.setName(current);
            name = current;
        }
        event.setProgress(menos.isAlive() ? Mth.clamp(menos.getHealth() / menos.getMaxHealth(), 0.0F, 1.0F) : 0.0F);
        // Audience is the owner plus the Menos's current player target.
        Set<ServerPlayer> viewers = new HashSet<>();
        ServerPlayer owner = owner(level, menos);
        if (owner != null)
            viewers.add(owner);
        if (menos.getTarget() instanceof ServerPlayer attacker)
            viewers.add(attacker);
        viewers.removeIf(p -> !p.isAlive() || p.level() != level
                || p.distanceToSqr(menos) > RANGE * RANGE);
        // Iterates over a copy because removePlayer changes the set being read.
        for (ServerPlayer p : Set.copyOf(event.getPlayers()))
            if (!viewers.contains(p))
                event.removePlayer(p);
        for (ServerPlayer p : viewers)
            event.addPlayer(p);
    }

    private static @Nullable ServerPlayer owner(ServerLevel level, Mob menos) {
        try {
            // A blank or malformed owner string makes fromString throw, so the owner is null; an
            // offline player also gives null.
            UUID id = UUID.fromString(menos.getPersistentData().getStringOr(MenosBossBar.OWNER_KEY, ""));
            return level.getServer().getPlayerList().getPlayer(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Safe to call more than once; the bar comes back only when tick sees the Menos fighting
     * again.
     */
    void close() {
        if (!event.getPlayers().isEmpty())
            event.removeAllPlayers();
        showing = false;
    }
}
