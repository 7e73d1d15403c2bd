/*
 * Decides whether a player currently holds the Underbelly kit. The stored race must be quincy
 * after trimming, compared case-insensitively, and the Schrift flag must be set. The current
 * schrift, trimmed and upper-cased, must then equal LETTER.
 */
package net.mcreator.bleachcraft.ability.underbelly;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.world.entity.player.Player;

/** Eligibility checks for the Underbelly kit. */
public final class UnderbellyUtils {
    public static final String LETTER = "U";

    private UnderbellyUtils() {
    }

    public static boolean hasUnderbelly(Player player) {
        // A null player is rejected before its variables are fetched.
        return player != null && hasUnderbelly(BleachcraftModVariables.get(player));
    }

    public static boolean hasUnderbelly(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null || variables.Race == null || !variables.Race.trim().equalsIgnoreCase("quincy"))
            return false;
        if (!variables.Schrift)
            return false;
        // A null schrift becomes the empty string, which never equals LETTER.
        String schrift = variables.CurrentSchrift == null ? ""
                : variables.CurrentSchrift.trim().toUpperCase(Locale.ROOT);
        return LETTER.equals(schrift);
    }
}
