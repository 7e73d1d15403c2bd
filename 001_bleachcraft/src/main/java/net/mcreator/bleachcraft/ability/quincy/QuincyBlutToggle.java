/*
 * Handles damaging hits by a Quincy player. It returns early unless the player's race normalizes
 * to "quincy" and the amount is positive. Otherwise it notifies the quest service, drains Reiryoku
 * (floored at zero) and syncs the variables. The hit cue plays only when the unlocked kendo list,
 * split on commas or semicolons, names blut_vene or blut_arterie. Race and list tokens are
 * compared trimmed and lower-cased.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Quincy Blut Vene: drains 3 Reiryoku per damaging hit and plays its hit cue once unlocked.
 */
public final class QuincyBlutToggle {
    public static final double VENE_DRAIN_PER_HIT = 3.0;

    private QuincyBlutToggle() {
    }

    /** Blut Vene: 3 Reiryoku drain per dealt hit. */
    public static void onBlutVeneHit(final ServerPlayer player, final DamageSource source,
            final float amount) {
        final var vars = variablesIfQuincy(player);
        // The negated comparison also rejects NaN as well as zero and negative amounts, so none of
        // them drain Reiryoku or reach the quest hook.
        if (vars == null || !(amount > 0.0F)) {
            return;
        }

        QuestService.onBlutVene(player);
        // With 2.0 Reiryoku left, 2.0 - 3.0 is floored to 0.0 instead of becoming -1.0.
        vars.CurrentReiryoku = Math.max(0.0, vars.CurrentReiryoku - VENE_DRAIN_PER_HIT);
        vars.syncPlayerVariables(player);

        if (isBlutVeneUnlocked(vars)) {
            BlutVeneHitCue.onHit(player, source, amount);
        }
    }

    /**
     * Checks only the race, not the unlocked list, so any Quincy counts as active; a null player
     * gives false.
     */
    public static boolean isVeneActive(final Player player) {
        final var vars = player == null ? null : BleachcraftModVariables.get(player);
        return isQuincyVars(vars);
    }

    /** True for a Quincy whose unlocked kendo list holds blut_vene or blut_arterie. */
    public static boolean isBlutVeneUnlocked(final PlayerVariables vars) {
        return isQuincyVars(vars)
                && (containsCsv(vars.QuincyKendoUnlocked, "blut_vene")
                        || containsCsv(vars.QuincyKendoUnlocked, "blut_arterie"));
    }

    private static PlayerVariables variablesIfQuincy(final ServerPlayer player) {
        if (player == null) {
            return null;
        }

        final PlayerVariables vars = BleachcraftModVariables.get(player);
        return isQuincyVars(vars) ? vars : null;
    }

    private static boolean isQuincyVars(final PlayerVariables vars) {
        return vars != null && "quincy".equals(normalize(vars.Race));
    }

    private static boolean containsCsv(final String csv, final String wanted) {
        final var needle = normalize(wanted);
        if (needle.isEmpty() || csv == null) {
            return false;
        }

        // Quotes and brackets are stripped before splitting, so a stored list like ["blut_vene",
        // "x"] still yields a token equal to blut_vene.
        for (var token : csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
            if (needle.equals(normalize(token))) {
                return true;
            }
        }

        return false;
    }

    private static String normalize(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

}
