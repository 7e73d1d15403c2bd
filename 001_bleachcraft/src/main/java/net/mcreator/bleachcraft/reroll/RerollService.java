/*
 * Runs clan and element rerolls for a server-side player and records the latest outcome in the
 * player's persistent NBT. A clan reroll hands the work to ClanSystem and is recorded at once. An
 * element reroll is split in two. rollElement checks the race gate, draws from the pool config
 * with a fresh seed and returns an Outcome without changing the player. applyOutcome then checks
 * the gate again, writes the element into the player variables for that race, syncs them and
 * records the outcome. rerollElement runs both steps, and pendingOutcome rebuilds an Outcome from
 * stored values so it can be applied later.
 */
package net.mcreator.bleachcraft.reroll;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class RerollService {
    /**
     * Default reel length in ticks stored with each outcome; Outcome raises any value below 20 to
     * 20.
     */
    private static final int DEFAULT_REEL_DURATION_TICKS = 86;

    /**
     * Keys in the player's persistent data. Only the latest outcome is kept, and each record
     * overwrites the last.
     */
    private static final String NBT_LAST_TX = "bc_reroll_last_tx";
    private static final String NBT_LAST_TYPE = "bc_reroll_last_type";
    private static final String NBT_LAST_RACE = "bc_reroll_last_race";
    private static final String NBT_LAST_RESULT = "bc_reroll_last_result";
    private static final String NBT_LAST_RARITY = "bc_reroll_last_rarity";
    private static final String NBT_LAST_SEED = "bc_reroll_last_seed";
    private static final String NBT_LAST_DURATION = "bc_reroll_last_duration";
    private static final String NBT_UNVIEWED = "bc_reroll_unviewed";

    private RerollService() {
    }

    public static Result rerollClan(ServerPlayer player) {
        // Client-side players are rejected, so variables are only changed on the server.
        if (player == null || player.level().isClientSide()) return Result.fail("Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = vars(player);
        if (variables == null) return Result.fail("Failed to access player variables.");
        String race = normalizeRace(variables);
        ClanSystem.rerollClanSilent(player);
        // Variables are fetched again after ClanSystem has changed the clan, so the new Clan value
        // is read.
        variables = vars(player);
        if (variables == null) return Result.fail("Failed to refresh player variables.");
        String clan = safe(variables.Clan);
        // The clan's rarity name goes through fromAny, so an unknown or null name becomes COMMON.
        RerollRarity rarity = RerollRarity.fromAny(ClanSystem.getClanRarityName(clan));
        // The seed isn't used to pick the clan here; it is only stored with the outcome.
        Outcome outcome = new Outcome(UUID.randomUUID(), "clan", race, clan, rarity, ThreadLocalRandom.current().nextLong(), DEFAULT_REEL_DURATION_TICKS);
        recordOutcome(player, outcome);
        return Result.ok(outcome, "Clan rerolled: " + clan + " (" + rarity.id() + ").");
    }

    /**
     * On success the result keeps the roll's outcome and message; on failure it is the failure
     * from whichever step failed.
     */
    public static Result rerollElement(ServerPlayer player) {
        Result roll = rollElement(player);
        if (!roll.ok() || roll.outcome() == null) return roll;
        Result applied = applyOutcome(player, roll.outcome());
        return applied.ok() ? Result.ok(roll.outcome(), roll.message()) : applied;
    }

    /**
     * Nothing on the player changes here, not even the recorded outcome.
     */
    public static Result rollElement(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return Result.fail("Invalid player.");
        String gate = elementGate(player);
        if (gate != null) return Result.fail(gate);
        String poolRace = poolRace(normalizeRace(vars(player)));
        // The seed is stored in the Outcome, so new Random(seed) against an unchanged pool repeats
        // the same draw.
        long seed = ThreadLocalRandom.current().nextLong();
        RerollElementPoolConfig.Pick pick = RerollElementPoolConfig.pick(poolRace, new Random(seed));
        if (pick == null) return Result.fail("No element pool configured for race: " + poolRace + ".");
        // A null rarity on the pick is treated as COMMON.
        RerollRarity rarity = pick.rarity == null ? RerollRarity.COMMON : pick.rarity;
        Outcome outcome = new Outcome(UUID.randomUUID(), "element", poolRace, safe(pick.id), rarity, seed, DEFAULT_REEL_DURATION_TICKS);
        return Result.ok(outcome, "Element rerolled: " + outcome.resultId + " (" + rarity.id() + ").");
    }

    /**
     * Returns null when the player may reroll, otherwise the message to show. A hollow is checked
     * like an arrancar.
     */
    public static String elementGate(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = vars(player);
        if (variables == null) return "Failed to access player variables.";
        String race = normalizeRace(variables);
        boolean arrancarLike = "arrancar".equals(race) || "hollow".equals(race);
        if (!"shinigami".equals(race) && !"quincy".equals(race) && !arrancarLike) {
            return "Element reroll is currently only available for Shinigami, Quincy, and Arrancar.";
        }
        if ("shinigami".equals(race) && !variables.Shikai) return "Awaken your Shikai (level 35) before rerolling elements.";
        if ("quincy".equals(race) && !variables.Schrift) return "Receive your Schrift (level 30) before rerolling elements.";
        // Passes when ArrancarStage is at least 1 or Resurreccion is unlocked; fails only when
        // both are missing.
        if (arrancarLike && !(variables.ArrancarStage >= 1.0) && !variables.Resurreccion) {
            return "You must be an Arrancar with Resurreccion unlocked before rerolling resurreccion elements.";
        }
        return null;
    }

    /**
     * The outcome is recorded only after the element was applied, so a failed apply leaves the
     * last record unchanged.
     */
    public static Result applyOutcome(ServerPlayer player, Outcome outcome) {
        if (outcome == null) return Result.fail("There is no roll to apply.");
        Result applied = applyElement(player, outcome.resultId());
        if (!applied.ok()) return applied;
        recordOutcome(player, outcome);
        return Result.ok(outcome, applied.message());
    }

    /**
     * Gets a new transaction id and the player's current pool race; the rarity text goes through
     * fromAny.
     */
    public static Outcome pendingOutcome(ServerPlayer player, String elementId, String rarity, long seed) {
        return new Outcome(UUID.randomUUID(), "element", poolRace(normalizeRace(vars(player))), elementId, RerollRarity.fromAny(rarity), seed, DEFAULT_REEL_DURATION_TICKS);
    }

    public static Result applyElement(ServerPlayer player, String elementId) {
        if (player == null || player.level().isClientSide()) return Result.fail("Invalid player.");
        String gate = elementGate(player);
        if (gate != null) return Result.fail(gate);
        // Checked after the gate, so a gated player with a blank id gets the gate message first.
        if (safe(elementId).trim().isEmpty()) return Result.fail("There is no element to take.");
        String race = normalizeRace(vars(player));
        // Ability state is reset first, and the variables are then fetched fresh so the writes
        // below land on the state after that reset.
        AbilityStateResetService.prepareForPowerIdentityChange(player);
        BleachcraftModVariables.PlayerVariables variables = vars(player);
        if (variables == null) return Result.fail("Failed to refresh player variables.");
        // Only shinigami, quincy, arrancar and hollow pass the gate, so the else branch covers
        // arrancar and hollow. It sets the race to Arrancar and raises ArrancarStage to at least
        // 1.
        if ("shinigami".equals(race)) {
            variables.CurrentShikai = normalizeElementId(elementId);
        } else if ("quincy".equals(race)) {
            variables.Schrift = true;
            // Quincy elements are stored as a single capital letter.
            variables.CurrentSchrift = toSchriftLetter(elementId);
        } else {
            RaceHungerService.setRace(player, "Arrancar");
            variables.CurrentResurreccion = normalizeElementId(elementId);
            variables.Resurreccion = true;
            if (variables.ArrancarStage < 1.0) variables.ArrancarStage = 1.0;
        }
        // Every branch ends in this one sync of the changes made above.
        variables.syncPlayerVariables(player);
        // No outcome is attached here; applyOutcome attaches its own.
        return Result.ok(null, "Element set: " + safe(elementId) + ".");
    }

    /**
     * Hollow and arrancar share the arrancar pool; other races pass through unchanged.
     */
    private static String poolRace(String race) {
        return "arrancar".equals(race) || "hollow".equals(race) ? "arrancar" : race;
    }

    public static String describeLast(ServerPlayer player) {
        if (player == null) return "No reroll outcome has been recorded yet.";
        CompoundTag nbt = player.getPersistentData();
        String tx = safe(nbt.getStringOr(NBT_LAST_TX, ""));
        // A missing transaction id means nothing has been recorded yet.
        if (tx.isEmpty()) return "No reroll outcome has been recorded yet.";
        return "Last reroll -> type=" + safe(nbt.getStringOr(NBT_LAST_TYPE, ""))
                + ", race=" + safe(nbt.getStringOr(NBT_LAST_RACE, ""))
                + ", result=" + safe(nbt.getStringOr(NBT_LAST_RESULT, ""))
                + ", rarity=" + safe(nbt.getStringOr(NBT_LAST_RARITY, ""))
                + ", tx=" + tx
                + ", unviewed=" + nbt.getBooleanOr(NBT_UNVIEWED, false);
    }

    private static void recordOutcome(ServerPlayer player, Outcome outcome) {
        CompoundTag nbt = player.getPersistentData();
        nbt.putString(NBT_LAST_TX, outcome.txId.toString());
        nbt.putString(NBT_LAST_TYPE, outcome.type);
        nbt.putString(NBT_LAST_RACE, outcome.race);
        nbt.putString(NBT_LAST_RESULT, outcome.resultId);
        nbt.putString(NBT_LAST_RARITY, outcome.rarity.id());
        nbt.putLong(NBT_LAST_SEED, outcome.seed);
        nbt.putInt(NBT_LAST_DURATION, outcome.durationTicks);
        // The unviewed flag is reset to false on every record.
        nbt.putBoolean(NBT_UNVIEWED, false);
    }

    private static String normalizeRace(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null) return "";
        String raw = safe(variables.Race).trim().toLowerCase(Locale.ROOT);
        // Race text containing "vizard" is treated as shinigami before RaceStateResolver sees it.
        if (raw.contains("vizard")) return "shinigami";
        return RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage);
    }

    private static String normalizeElementId(String raw) {
        String value = safe(raw).trim().toLowerCase(Locale.ROOT);
        // Example: " \"Los-Lobos\" " is trimmed and lowercased to "\"los-lobos\"", stripped of its
        // quotes to "los-lobos", and then becomes "los_lobos".
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) value = value.substring(1, value.length() - 1);
        return value.replace('-', '_').replace(' ', '_');
    }

    private static String toSchriftLetter(String elementId) {
        // Quotes are removed anywhere in the id. A single letter is upper-cased as it is, the
        // three default quincy ids map to fixed letters, and any other id uses its first character
        // upper-cased, e.g. "Gamma" gives "G".
        String raw = safe(elementId).replace("\"", "").trim();
        if (raw.isEmpty()) return "";
        if (raw.length() == 1 && Character.isLetter(raw.charAt(0))) return raw.toUpperCase(Locale.ROOT);
        String id = raw.toLowerCase(Locale.ROOT);
        if ("visionary".equals(id)) return "V";
        if ("deathdealing".equals(id)) return "D";
        if ("explode".equals(id)) return "E";
        return raw.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * fail always carries a null outcome; ok may carry null too, as applyElement does.
     */
    public record Result(boolean ok, String message, Outcome outcome) {
        public static Result ok(Outcome outcome, String message) {
            return new Result(true, message, outcome);
        }

        public static Result fail(String message) {
            return new Result(false, message, null);
        }
    }

    /**
     * The compact constructor turns a null race or resultId into an empty string and a null rarity
     * into COMMON, and raises durationTicks to at least 20 (5 becomes 20). txId and type are left
     * unchecked.
     */
    public record Outcome(UUID txId, String type, String race, String resultId, RerollRarity rarity, long seed, int durationTicks) {
        public Outcome {
            race = safe(race);
            resultId = safe(resultId);
            rarity = rarity == null ? RerollRarity.COMMON : rarity;
            durationTicks = Math.max(20, durationTicks);
        }
    }
}
