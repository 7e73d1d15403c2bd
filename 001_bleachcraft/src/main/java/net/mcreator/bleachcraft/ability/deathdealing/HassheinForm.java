/*
 * Reads and writes the Hasshein-form flag stored in the player's variables, and gives the time
 * from the domain timeline at which the form begins.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Hasshein-form state, kept in the synchronized GiftBallDeluxeActive player variable.
 */
public final class HassheinForm {
    private HassheinForm() {}

    public static boolean isActive(Player player) {
        // A dead player always reports inactive, whatever the stored flag says.
        if (player == null || !player.isAlive()) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && variables.GiftBallDeluxeActive;
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Returns without syncing when the flag already matches.
        if (variables == null || variables.GiftBallDeluxeActive == active) return;
        variables.GiftBallDeluxeActive = active;
        variables.syncPlayerVariables(player);
    }

    public static void qaSet(ServerPlayer player, boolean active) {
        set(player, active);
    }

    /**
     * Cutscene start plus the first outfit value. With default layout values: 1.1 + 1.3 = 2.4 s.
     */
    public static float formsAt() {
        return GiftBereichTimeline.cutsceneStart()
                + DeathdealingLayout.nums("HASSHEIN_CUTSCENE", "form.outfit", 1.3F, 2.9F)[0];
    }
}
