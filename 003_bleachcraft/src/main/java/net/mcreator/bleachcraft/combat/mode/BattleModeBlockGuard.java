/*
 * Stops a player who is in battle mode from left-clicking blocks by cancelling the block
 * left-click event, and gives other code a null-tolerant check of that player's battle-mode flag.
 */
package net.mcreator.bleachcraft.combat.mode;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BattleModeBlockGuard {
    private BattleModeBlockGuard() {
    }

    public static boolean inBattleMode(Player player) {
        BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
        return vars != null && vars.BattleMode;
    }

    /**
     * HIGHEST priority makes the cancel happen before lower-priority listeners see the event; a
     * null player or missing variables count as not in battle mode.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (inBattleMode(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
