/*
 * Keeps a player's stored stat fields within their ranges and keeps the derived fields in step
 * with them. Every entry point that writes stats (setStat, raiseStatBy, the level hooks) ends by
 * running normalizeAllocatedStats, which clamps each allocated stat, turns NaN or infinite values
 * into safe ones and recomputes KendoStat and KidoStat from Zanjutsu and Kido. The player-aware
 * paths also clamp current reiryoku to the gear-inclusive maximum, then sync the variables to the
 * client and re-apply max HP after a reiryoku change. Caps and unit conversions come from
 * StatCaps, and all state lives in the shared PlayerVariables object.
 */
package net.mcreator.bleachcraft.stats;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.RaceDefense;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BleachStatService {

    public static final double BASE_REIRYOKU = StatCaps.Capped.REIRYOKU.base();
    public static final double MAX_BASE_REIRYOKU = StatCaps.Capped.REIRYOKU.hard();
    /**
     * Room above the base reiryoku, i.e. how much can be allocated on top of it.
     */
    public static final double MAX_REIRYOKU_ALLOCATION = MAX_BASE_REIRYOKU - BASE_REIRYOKU;

    /** Hard caps on the allocated stats. */
    public static final double MAX_DEFENSE_ALLOCATION = StatCaps.Capped.DEFENSE.hard();
    public static final double MAX_KIDO_ALLOCATION = StatCaps.Capped.KIDO.hard();
    public static final double MAX_ZANJUTSU_ALLOCATION = StatCaps.Capped.ZANJUTSU.hard();
    /**
     * Ceiling for Speed earned from Shunpo; a clan's flat speed bonus may raise the stored value
     * above it.
     */
    public static final double MAX_SPEED_POINTS = 20.0;

    public static final double SHUNPO_SPEED_PER_USE = 0.25;
    /**
     * At the full 20 points this gives a multiplier of 1.10.
     */
    public static final double SHUNPO_SPEED_BONUS_PER_POINT = 0.005; // 0.5% per Speed point.

    public static final double MAX_REIKAKU = 50.0;
    public static final int REIKAKU_ADJUCHA_GATE = 26;
    public static final int REIKAKU_VASTO_GATE = 40;

    private BleachStatService() {
    }

    public enum Stat {
        REIRYOKU("reiryoku", "Reiryoku"),
        CURRENT_REIRYOKU("currentreiryoku", "Current Reiryoku"),
        DEFENSE("defense", "Defense"),
        ZANJUTSU("zanjutsu", "Zanjutsu"),
        SPEED("speed", "Speed"),
        KIDO("kido", "Kido"),
        KENDO_STAT("kendostat", "Kendo Stat"),
        KIDO_STAT("kidostat", "Kido Stat"),
        SPIRITUAL_PRESSURE("spiritualpressure", "Spiritual Pressure"),
        REIKAKU("reikaku", "Reikaku");

        private final String id;
        private final String displayName;

        Stat(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        public static Stat from(String raw) {
            if (raw == null)
                return null;
            // Trims, lowercases with Locale.ROOT and strips underscores and hyphens, so
            // "Spiritual-Pressure" or "KENDO_STAT" match the ids "spiritualpressure" and
            // "kendostat"; unknown or null input yields null.
            String key = raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
            for (Stat stat : values()) {
                if (stat.id.equals(key))
                    return stat;
            }
            return null;
        }
    }

    public static void normalize(ServerPlayer player) {
        if (player == null)
            return;

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Sync and HP re-application happen only when normalization actually changed something, so
        // an already valid player costs no packet.
        if (normalizeForPlayer(player, variables)) {
            variables.syncPlayerVariables(player);
            // Re-apply max HP from the normalized reiryoku.
            ReiHealthHandler.applyHpFromRei(player, false);
        }
    }

    /**
     * Sanitize stat storage that has no player context. Without a player the gear bonus to maximum
     * reiryoku is unknown, so current reiryoku is clamped to the base maximum only.
     */
    public static boolean normalize(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return false;
        boolean changed = normalizeAllocatedStats(variables);
        // Runs after the allocated stats are normalized, so MaxReiryoku has already been clamped
        // into its base range before it is used as the ceiling here.
        changed |= clampCurrentReiryoku(variables, variables.MaxReiryoku);
        return changed;
    }

    private static boolean normalizeForPlayer(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
        if (player == null || variables == null)
            return false;

        boolean changed = normalizeAllocatedStats(variables);
        // Unlike the player-less overload, the ceiling includes gear, so current reiryoku above
        // the base maximum survives when gear supports it.
        changed |= clampCurrentReiryoku(variables, GearStatBonusService.getEffectiveMaxReiryoku(player, variables));
        return changed;
    }

    private static boolean normalizeAllocatedStats(BleachcraftModVariables.PlayerVariables variables) {
        boolean changed = false;
        double oldMax = variables.MaxReiryoku;
        // A NaN or infinite maximum becomes 0 through safe and is then lifted to the base
        // reiryoku.
        variables.MaxReiryoku = clamp(safe(variables.MaxReiryoku), BASE_REIRYOKU, MAX_BASE_REIRYOKU);
        if (variables.MaxReiryoku != oldMax)
            changed = true;

        // clamp maps NaN to the low bound, so a NaN Defense becomes 0; because NaN != 0 is true,
        // the change is also reported.
        double value = clamp(variables.Defense, 0.0, MAX_DEFENSE_ALLOCATION);
        if (variables.Defense != value) {
            variables.Defense = value;
            changed = true;
        }

        value = clamp(variables.Zanjutsu, 0.0, maxZanjutsu(variables));
        if (variables.Zanjutsu != value) {
            variables.Zanjutsu = value;
            changed = true;
        }

        value = clamp(variables.Kido, 0.0, maxKido(variables));
        if (variables.Kido != value) {
            variables.Kido = value;
            changed = true;
        }

        // The ceiling adds the clan's flat speed only when it is positive; a negative clan value
        // never lowers it below 20.
        value = clamp(variables.Speed, 0.0, MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
        if (variables.Speed != value) {
            variables.Speed = value;
            changed = true;
        }

        // Spiritual pressure has a floor of zero but no upper cap.
        value = Math.max(0.0, safe(variables.SpiritualPressure));
        if (variables.SpiritualPressure != value) {
            variables.SpiritualPressure = value;
            changed = true;
        }

        value = clamp(safe(variables.Reikaku), 0.0, MAX_REIKAKU);
        if (variables.Reikaku != value) {
            variables.Reikaku = value;
            changed = true;
        }

        // Soul points are only kept non-negative and finite here; there is no upper cap.
        value = Math.max(0.0, safe(variables.SoulPoints));
        if (variables.SoulPoints != value) {
            variables.SoulPoints = value;
            changed = true;
        }
        // Derived skill stats are recomputed last so they reflect the already clamped Zanjutsu and
        // Kido.
        changed |= syncDerivedSkillStats(variables);
        return changed;
    }

    /** Clamp current reiryoku into [0, effective max]; returns whether it changed. */
    static boolean clampCurrentReiryoku(BleachcraftModVariables.PlayerVariables variables,
            double effectiveMaxReiryoku) {
        if (variables == null)
            return false;
        double oldCurrent = variables.CurrentReiryoku;
        // A negative, NaN or infinite ceiling counts as 0, which forces current reiryoku to 0; a
        // NaN current value also becomes 0 and is reported as changed.
        variables.CurrentReiryoku = clamp(safe(oldCurrent), 0.0, Math.max(0.0, safe(effectiveMaxReiryoku)));
        return variables.CurrentReiryoku != oldCurrent;
    }

    public static boolean syncDerivedSkillStats(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return false;
        boolean changed = false;
        // The displayed stats are the capped output of the stored value times 5; skillStatToStored
        // divides by the same 5.
        double kendoStat = StatCaps.output(StatCaps.Capped.ZANJUTSU, safe(variables.Zanjutsu)) * 5.0;
        double kidoStat = StatCaps.output(StatCaps.Capped.KIDO, safe(variables.Kido)) * 5.0;
        if (variables.KendoStat != kendoStat) {
            variables.KendoStat = kendoStat;
            changed = true;
        }
        if (variables.KidoStat != kidoStat) {
            variables.KidoStat = kidoStat;
            changed = true;
        }
        return changed;
    }

    public static void setStat(ServerPlayer player, Stat stat, double value) {
        if (player == null || stat == null)
            return;

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null)
            return;
        switch (stat) {
            case REIRYOKU -> variables.MaxReiryoku = clamp(value, BASE_REIRYOKU, MAX_BASE_REIRYOKU);
            // Stored raw here; the normalizeForPlayer call below clamps it into [0, gear-inclusive
            // max].
            case CURRENT_REIRYOKU -> variables.CurrentReiryoku = value;
            case DEFENSE -> variables.Defense = clamp(value, 0.0, MAX_DEFENSE_ALLOCATION);
            case ZANJUTSU -> variables.Zanjutsu = clamp(value, 0.0, maxZanjutsu(variables));
            case SPEED -> variables.Speed = clamp(value, 0.0,
                    MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
            case KIDO -> variables.Kido = clamp(value, 0.0, maxKido(variables));
            // KENDO_STAT and KIDO_STAT write the underlying stored stat; the displayed value is
            // then recomputed from it during normalization.
            case KENDO_STAT -> variables.Zanjutsu = clamp(skillStatToStored(StatCaps.Capped.ZANJUTSU, value), 0.0, maxZanjutsu(variables));
            case KIDO_STAT -> variables.Kido = clamp(skillStatToStored(StatCaps.Capped.KIDO, value), 0.0, maxKido(variables));
            case SPIRITUAL_PRESSURE -> variables.SpiritualPressure = Math.max(0.0, value);
            case REIKAKU -> variables.Reikaku = clamp(value, 0.0, MAX_REIKAKU);
        }
        // Normalization and the client sync run on every call, whether or not the value actually
        // changed.
        normalizeForPlayer(player, variables);
        variables.syncPlayerVariables(player);
        if (stat == Stat.REIRYOKU || stat == Stat.CURRENT_REIRYOKU) {
            // A direct reiryoku change must re-apply max HP.
            ReiHealthHandler.applyHpFromRei(player, false);
        }
    }

    /**
     * How much one level raises a capped stat, given its current cap total;
     * zero for stats without a cap.
     */
    public static double levelGain(Player player, BleachcraftModVariables.PlayerVariables v, Stat stat) {
        // Zero for stats without a cap (Speed, Reikaku and the rest), since capped returns null
        // for them.
        StatCaps.Capped capped = capped(stat);
        if (v == null || capped == null)
            return 0.0;
        // The gain shrinks or grows with the cap total, which includes gear when a player is
        // given.
        return StatCaps.gain(capped, levelCapTotal(player, v, stat));
    }

    /** Stored-unit total, including gear when a player is given, that drives the level gain. */
    public static double levelCapTotal(Player player, BleachcraftModVariables.PlayerVariables v, Stat stat) {
        if (v == null || stat == null)
            return 0.0;
        return switch (stat) {
            // Reiryoku uses the stored maximum plus the gear reiryoku bonus; Defense is totalled
            // by RaceDefense instead.
            case REIRYOKU -> safe(v.MaxReiryoku) + (player == null
                    ? 0.0 : GearStatBonusService.getBonus(player, v).rei());
            case DEFENSE -> RaceDefense.getLevelCapTotalPct(player, v);
            case ZANJUTSU -> safe(v.Zanjutsu) + (player == null ? 0.0
                            : GearStatBonusService.gearZanjutsu(player, v));
            case KIDO -> safe(v.Kido) + (player == null ? 0.0 : GearStatBonusService.gearKido(player, v));
            default -> 0.0;
        };
    }

    public static StatCaps.Capped capped(Stat stat) {
        if (stat == null)
            return null;
        return switch (stat) {
            case REIRYOKU -> StatCaps.Capped.REIRYOKU;
            case DEFENSE -> StatCaps.Capped.DEFENSE;
            case ZANJUTSU -> StatCaps.Capped.ZANJUTSU;
            case KIDO -> StatCaps.Capped.KIDO;
            default -> null;
        };
    }

    public static double roomFor(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, Stat stat) {
        // Reports the same value as levelGain: the size of one level's increase.
        return levelGain(player, variables, stat);
    }

    /**
     * Raise a capped stat by up to {@code amount}, stopping at its hard cap.
     * Returns the amount actually added.
     */
    public static double raiseStatBy(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, Stat stat,
            double amount) {
        // The !(amount > 0.0) test also rejects NaN amounts.
        if (variables == null || stat == null || !(amount > 0.0))
            return 0.0;
        double delta;
        switch (stat) {
            case REIRYOKU -> {
                double before = variables.MaxReiryoku;
                // The sum is capped at the hard maximum before rounding, so delta can be smaller
                // than amount.
                variables.MaxReiryoku = StatCaps.round(Math.min(MAX_BASE_REIRYOKU, variables.MaxReiryoku + amount));
                delta = variables.MaxReiryoku - before;
                // Current reiryoku rises by the same delta, capped at the effective maximum: max
                // 100 to 110 with current 90 gives current 100.
                variables.CurrentReiryoku = Math.min(
                        player == null ? variables.MaxReiryoku : GearStatBonusService.getEffectiveMaxReiryoku(player, variables),
                        variables.CurrentReiryoku + Math.max(0.0, delta));
            }
            case DEFENSE -> {
                double before = variables.Defense;
                variables.Defense = StatCaps.round(Math.min(MAX_DEFENSE_ALLOCATION, variables.Defense + amount));
                delta = variables.Defense - before;
            }
            case ZANJUTSU -> {
                double before = variables.Zanjutsu;
                variables.Zanjutsu = StatCaps.round(Math.min(maxZanjutsu(variables), variables.Zanjutsu + amount));
                delta = variables.Zanjutsu - before;
            }
            case KIDO -> {
                double before = variables.Kido;
                variables.Kido = StatCaps.round(Math.min(maxKido(variables), variables.Kido + amount));
                delta = variables.Kido - before;
            }
            default -> {
                return 0.0; // only capped stats can be raised here
            }
        }
        // Follow-up runs only when something was added; without a player only the derived stats
        // are refreshed, and this method never syncs to the client itself.
        if (delta > 0.0) {
            if (player != null) {
                normalizeForPlayer(player, variables);
                if (stat == Stat.REIRYOKU)
                    ReiHealthHandler.applyHpFromRei(player, false);
            } else {
                syncDerivedSkillStats(variables);
            }
        }
        // Never reports a negative amount, even if rounding produced a smaller value than before.
        return Math.max(0.0, delta);
    }

    /**
     * Derive Reikaku from the level: one point per level above the first.
     */
    public static void onLevelSet(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return;
        // Overwrites rather than adds: level 5.7 floors to 5 and gives Reikaku 4; level 0 gives 0
        // after clamping, and any level of 51 or more gives the cap of 50.
        variables.Reikaku = clamp(Math.floor(variables.Level) - 1.0, 0.0, MAX_REIKAKU);
        normalizeAllocatedStats(variables);
    }

    public static void onLevelGained(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return;
        // Adds one point per level gained, saturating at 50; neither level hook syncs to the
        // client.
        variables.Reikaku = clamp(variables.Reikaku + 1.0, 0.0, MAX_REIKAKU);
        normalizeAllocatedStats(variables);
    }

    public static void recordShunpoUse(ServerPlayer player) {
        if (player == null)
            return;

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null)
            return;
        // Speed at or past the cap keeps any clan bonus above it, up to the clan-aware limit,
        // and the use is not counted.
        if (variables.Speed >= MAX_SPEED_POINTS) {
            variables.Speed = clamp(variables.Speed, 0.0,
                    MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
            variables.syncPlayerVariables(player);
            return;
        }
        // Each counted use adds 0.25, so reaching 20 from 0 takes 80 uses, and 19.9 becomes 20
        // rather than 20.15.
        variables.ShunpoUses += 1.0;
        variables.Speed = Math.min(MAX_SPEED_POINTS, variables.Speed + SHUNPO_SPEED_PER_USE);
        variables.syncPlayerVariables(player);
    }

    public static double getShunpoSpeedMultiplier(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null)
            return 1.0;
        // The multiplier ignores any clan speed above 20, so it never exceeds 1.10.
        double speed = clamp(safe(variables.Speed), 0.0, MAX_SPEED_POINTS);
        return 1.0 + speed * SHUNPO_SPEED_BONUS_PER_POINT;
    }

    /**
     * Returns the fixed hard cap; the variables argument does not affect the result.
     */
    public static double maxZanjutsu(BleachcraftModVariables.PlayerVariables variables) {
        return MAX_ZANJUTSU_ALLOCATION;
    }

    public static double maxKido(BleachcraftModVariables.PlayerVariables variables) {
        return MAX_KIDO_ALLOCATION;
    }

    public static double getExternalReiryokuBonus(BleachcraftModVariables.PlayerVariables variables) {
        return 0.0;
    }

    /** Convert a displayed skill stat back into stored units. */
    static double skillStatToStored(StatCaps.Capped stat, double skillStat) {
        // Divides out the display factor of 5 and scales by legacyToStored, e.g. a Kendo Stat of
        // 50 becomes 10 times that ratio.
        return safe(skillStat) / 5.0 * stat.legacyToStored();
    }

    public static String format(double value) {
        // Values within 1e-6 of a whole number print without decimals (3.0000004 gives "3");
        // others print with two decimals, e.g. 1.5 gives "1.50".
        if (Math.abs(value - Math.rint(value)) < 1.0E-6)
            return String.valueOf((long) Math.rint(value));
        return String.format(Locale.ROOT, "%.2f", value);
    }

    public static double clamp(double value, double low, double high) {
        // Both NaN and either infinity map to the low bound, so positive infinity ends up at the
        // floor, not the ceiling.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return low;
        return value < low ? low : Math.min(value, high);
    }

    private static double safe(double value) {
        // Non-finite values become 0 so they cannot spread through later arithmetic.
        return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value;
    }

}
