package net.mcreator.bleachcraft.combat.mode;

import net.mcreator.bleachcraft.BleachcraftModVariables;

/**
 * Mode visibility is based on unlocked combat progression, not the internal reservoir value.
 */
public final class ModeUnlocks {
    public static final String LETZT_STIL = "letzt_stil";

    private ModeUnlocks() {}

    public static boolean hasMode(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null) return false;
        return variables.ModeUnlocked
                || variables.VizardUnlocked
                || variables.Resurreccion
                || csvHas(variables.QuincyKendoUnlocked, LETZT_STIL)
                || csvHas(variables.QuincyKidoUnlocked, LETZT_STIL);
    }

    /**
     * Returns the mode meter, clamped at zero, only for players who have a mode unlocked.
     */
    public static double shownMeter(BleachcraftModVariables.PlayerVariables variables) {
        // A negative meter shows as 0, and players without an unlocked mode always see 0.
        return variables != null && hasMode(variables) ? Math.max(0.0, variables.ModeMeter) : 0.0;
    }

    static boolean csvHas(String csv, String wanted) {
        if (csv == null || csv.isEmpty()) return false;
        // Quotes and brackets are stripped, so both a,b and ["a","b"] forms match. Tokens split on
        // comma or semicolon and are compared case-insensitively after trimming.
        for (String token : csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
            if (wanted.equalsIgnoreCase(token.trim())) return true;
        }
        return false;
    }
}
