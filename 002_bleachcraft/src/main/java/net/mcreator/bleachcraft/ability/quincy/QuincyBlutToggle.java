/*
 * Handles Blut Vene hits for players whose race variable, trimmed and lowercased, is "quincy".
 * Each hit with positive final damage notifies the quest service, lowers current reiryoku by a
 * fixed amount without going below zero, syncs the variables to the player and plays the hit cue.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side handling of Blut Vene hits for Quincy players.
 */
public final class QuincyBlutToggle {
    public static final double VENE_DRAIN_PER_HIT = 1.0;

    private QuincyBlutToggle() {}

    /** Drains reiryoku and plays the hit cue for one successful Blut Vene hit. */
    public static void onBlutVeneHit(ServerPlayer player, DamageSource source, float finalDamage) {
        BleachcraftModVariables.PlayerVariables vars = variablesIfQuincy(player);
        // Writing the test as !(finalDamage > 0) also rejects NaN, along with zero and negative
        // damage.
        if (vars == null || !(finalDamage > 0.0F)) return;

        QuestService.onBlutVene(player);
        // Example: reiryoku of 0.4 minus 1.0 is clamped to 0.0 instead of going negative.
        vars.CurrentReiryoku = Math.max(0.0, vars.CurrentReiryoku - VENE_DRAIN_PER_HIT);
        vars.syncPlayerVariables(player);
        // Uses the same race test that variablesIfQuincy already passed for these variables.
        if (isBlutVeneUnlocked(vars)) BlutVeneHitCue.onHit(player, source, finalDamage);
    }

    /** True for Quincy players. */
    public static boolean isVeneActive(Player player) {
        BleachcraftModVariables.PlayerVariables vars = player == null
                ? null : BleachcraftModVariables.get(player);
        return isQuincyVars(vars);
    }

    public static boolean isBlutVeneUnlocked(BleachcraftModVariables.PlayerVariables vars) {
        return isQuincyVars(vars);
    }

    private static BleachcraftModVariables.PlayerVariables variablesIfQuincy(ServerPlayer player) {
        if (player == null) return null;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return isQuincyVars(vars) ? vars : null;
    }

    private static boolean isQuincyVars(BleachcraftModVariables.PlayerVariables vars) {
        return vars != null && "quincy".equals(normalize(vars.Race));
    }

    /**
     * Removes quotes and brackets, splits on commas or semicolons and compares trimmed, lowercased
     * parts; for example "[\"A\", b]" contains " B ", and an empty wanted value is never found.
     */
    private static boolean containsCsv(String csv, String wanted) {
        String needle = normalize(wanted);
        if (needle.isEmpty() || csv == null) return false;
        String cleaned = csv.replace("\"", "").replace("[", "").replace("]", "");
        for (String part : cleaned.split("[,;]")) {
            if (needle.equals(normalize(part))) return true;
        }
        return false;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
