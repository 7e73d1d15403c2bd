/*
 * Decides from a player's stored variables whether the Murcielago resurrección applies and whether
 * its released appearance should show. Both checks compare the current resurrección string after
 * normalize, so quoted, mixed-case, spaced or hyphenated spellings all match the same id.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public final class MurcielagoUtils {
    public static final String ELEMENT_ID = "murcielago";
    public static final String OUTFIT = "res_ulquiorra";

    private MurcielagoUtils() {
    }

    public static boolean hasMurcielago(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || !vars.Resurreccion) return false;
        String race = normalize(vars.Race);
        // Race is matched by substring, so any race value containing either word passes.
        if (!race.contains("arrancar") && !race.contains("hollow")) return false;
        return isMurcielago(vars.CurrentResurreccion);
    }

    public static boolean hasMurcielago(ServerPlayer player) {
        return player != null && hasMurcielago(BleachcraftModVariables.get(player));
    }

    public static boolean releasedLook(BleachcraftModVariables.PlayerVariables vars) {
        return vars != null && isMurcielago(vars.CurrentResurreccion)
                && (vars.MurcielagoActive || vars.MurcielagoTransformVisuals);
    }

    public static boolean isMurcielago(String raw) {
        return ELEMENT_ID.equals(normalize(raw));
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        // Only one pair of surrounding quotes is removed, for example "\"Murcielago\"" becomes
        // murcielago; the length check keeps a lone quote character from being stripped to
        // nothing.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) out = out.substring(1, out.length() - 1);
        return out.replace('-', '_').replace(' ', '_');
    }
}
