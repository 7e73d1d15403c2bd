/*
 * Forces a player's mode release for a trial: it reconciles the shinigami, quincy and hollow
 * progression, fills the mode meter to 500 and syncs it, then, after a delay, releases. The
 * release does nothing while a major mode is active or transforming. If the shikai release for the
 * move succeeds, the awaken press follows SHIKAI_BEAT ticks later; otherwise it follows at once.
 * Each deferred step looks the player up again by UUID and runs only if they are still online and
 * alive.
 */
package net.mcreator.bleachcraft.story.arcs;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.progression.QuincyProgressionService;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TrialAwakening {
    /**
     * Ticks between the awakening and the release when no delay is given.
     */
    public static final int RELEASE_DELAY = 25;
    /**
     * Ticks between a successful shikai release and the awaken press.
     */
    static final int SHIKAI_BEAT = 10;

    private TrialAwakening() {
    }

    public static void awaken(ServerPlayer player) {
        awaken(player, RELEASE_DELAY);
    }

    public static void awaken(ServerPlayer player, int delay) {
        if (player == null)
            return;
        reconcile(player);
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null) {
            vars.ModeMeter = 500.0;
            vars.syncPlayerVariables(player);
        }
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Clamped to at least one tick, so a delay of 0 or less still defers the release (for
        // example, -5 becomes 1).
        KendoScheduler.runLater(server.overworld(), Math.max(1, delay), () -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p.isAlive())
                release(p);
        });
    }

    private static void reconcile(ServerPlayer player) {
        // All three run in one try, so a failure skips the services after the failing one; it is
        // logged and the awakening goes on.
        try {
            ShinigamiProgressionService.reconcile(player);
            QuincyProgressionService.reconcile(player);
            HollowProgressionService.reconcile(player);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Trial awakening: the progression reconcile failed", failure);
        }
    }

    static void release(ServerPlayer player) {
        if (TransformationModeService.isMajorModeActiveOrTransforming(player))
            return;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Refilled only when below 500, so a higher meter is kept as it is.
        if (vars != null && vars.ModeMeter < 500) {
            vars.ModeMeter = 500.0;
            vars.syncPlayerVariables(player);
        }
        if (AwakenServerHandler.releaseShikaiForMove(player)) {
            MinecraftServer server = player.level().getServer();
            UUID id = player.getUUID();
            KendoScheduler.runLater(server.overworld(), SHIKAI_BEAT, () -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && p.isAlive())
                    press(p);
            });
            return;
        }
        press(player);
    }

    private static void press(ServerPlayer player) {
        // Checked again at press time, since a mode may have begun during the shikai beat.
        if (TransformationModeService.isMajorModeActiveOrTransforming(player))
            return;
        AwakenServerHandler.onAwakenPressed(player, true);
        BleachcraftMod.LOGGER.info("Trial awakening: released the mode for {}", player.getGameProfile().name());
    }
}
