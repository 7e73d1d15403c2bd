package net.mcreator.bleachcraft.entity.bawa;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Bawa's boss bar: a purple bar titled by name while untamed and fighting, hidden when tamed.
 *
 * The show/hide rule is a pure decision; the audience is the set of players tracking Bawa-Bawa,
 * of which only those alive and within range are shown the bar on each tick.
 */
public final class BawaBossBar {
    public static final String NAME_KEY = "bossbar.bleachcraft.bawa_bawa";
    public static final double RANGE = 64.0;

    private final ServerBossEvent event = new ServerBossEvent(UUID.randomUUID(),
        Component.translatable(NAME_KEY, ""), BossEvent.BossBarColor.PURPLE,
        BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Holds every tracker, whether in range or not; only the ones in range are added to the event
     * each tick.
     */
    private final Set<ServerPlayer> tracking = new HashSet<>();
    private boolean showing;
    private @Nullable Component name;

    /**
     * Whether the bar is visible: never when tamed, while fighting when alive, and unchanged
     * from its previous state once dead.
     */
    public static boolean shows(boolean tamed, boolean alive, boolean fighting, boolean deathAnimating) {
        if (tamed) return false;
        // Once dead, the previous state is passed as deathAnimating, so a bar that was showing
        // stays shown through death.
        return alive ? fighting : deathAnimating;
    }

    public boolean tracks(Player player) {
        return player instanceof ServerPlayer server && tracking.contains(server);
    }

    public void startSeenBy(ServerPlayer player) {
        tracking.add(player);
    }

    public void stopSeenBy(ServerPlayer player) {
        tracking.remove(player);
        event.removePlayer(player);
    }

    /** Recomputes visibility, refreshes the title and progress, and updates nearby trackers. */
    public void tick(LivingEntity bawa, boolean tamed, boolean fighting) {
        showing = shows(tamed, bawa.isAlive(), fighting, showing);
        if (!showing) {
            // The emptiness check avoids a needless clear on every hidden tick.
            if (!event.getPlayers().isEmpty()) event.removeAllPlayers();
            return;
        }
        Component current = Component.translatable(NAME_KEY, bawa.getName());
        // The title is only resent when the name actually changes.
        if (!current.equals(name)) {
            event.setName(current);
            name = current;
        }
        event.setProgress(bawa.isAlive()
            ? Mth.clamp(bawa.getHealth() / bawa.getMaxHealth(), 0.0F, 1.0F) : 0.0F);
        for (ServerPlayer player : tracking) {
            // Squared distance avoids a square root: 64 squared is 4096.
            if (player.isAlive() && player.distanceToSqr(bawa) <= RANGE * RANGE) {
                event.addPlayer(player);
            } else {
                event.removePlayer(player);
            }
        }
    }

    public void close() {
        event.removeAllPlayers();
        tracking.clear();
        showing = false;
    }
}
