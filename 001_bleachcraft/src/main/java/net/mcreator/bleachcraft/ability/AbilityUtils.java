/*
 * Thin static helpers for ability code: a null-safe lookup of the player variables, Reiryoku
 * checks and spending that delegate to AbilityResourceService, and a forced main-hand swing.
 */
package net.mcreator.bleachcraft.ability;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.cooldown.AbilityResourceService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public final class AbilityUtils {
    private AbilityUtils() {
    }

    public static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer sp) {
        return sp == null ? null : BleachcraftModVariables.get(sp);
    }

    public static boolean hasRei(ServerPlayer sp, double cost) {
        return AbilityResourceService.hasRei(sp, cost);
    }

    public static boolean spendRei(ServerPlayer sp, double cost) {
        return AbilityResourceService.spendRei(sp, cost);
    }

    public static void forceSwing(ServerPlayer sp) {
        // Passing true also sends the swing animation to the player's own client.
        if (sp != null) sp.swing(InteractionHand.MAIN_HAND, true);
    }
}
