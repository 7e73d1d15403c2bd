/*
 * Decides whether a player's stored variables make them a Resurreccion Tigre, from the
 * Resurreccion flag, Race and CurrentResurreccion. The ServerPlayer overload fetches the variables
 * and defers to the variables check. normalize puts raw strings into one comparable form.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tigre Arrancar eligibility and shared helpers.
 *
 * <p>A player counts as Tigre with "arrancar" or "hollow" as the base race,
 * {@code Resurreccion} active, and Tigre as the current resurreccion.
 */
public final class TigreUtils {

    private TigreUtils() {}

    /** Whether this player is a Resurreccion Tigre: base race arrancar/hollow + Tigre resurreccion. */
    public static boolean hasTigre(BleachcraftModVariables.PlayerVariables variables) {
        // The cheap flag check runs first; null variables count as not Tigre.
        if (variables == null || !variables.Resurreccion) return false;
        String race = normalize(variables.Race);
        // This is a substring match, so a race such as "Hollow Arrancar" also qualifies.
        if (!race.contains("arrancar") && !race.contains("hollow")) return false;
        return isTigre(variables.CurrentResurreccion);
    }

    public static boolean hasTigre(ServerPlayer player) {
        return player != null && hasTigre(BleachcraftModVariables.get(player));
    }

    public static boolean isTigre(String raw) {
        return "tigre".equals(normalize(raw));
    }

    /**
     * Example: "  \"Tigre\" " trims and lower-cases to "\"tigre\"" and unquotes to "tigre".
     * "Sabre-Tooth Cat" becomes "sabre_tooth_cat". The length check keeps a lone '"' as it is
     * instead of unquoting it.
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
            out = out.substring(1, out.length() - 1);
        }
        return out.replace('-', '_').replace(' ', '_');
    }
}
