package net.mcreator.bleachcraft.souls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Split mob kill-souls across every player that hurt it, weighted by damage dealt.
 * <p>
 * The model:
 * <ul>
 *   <li>Each damage event on a non-player victim accrues to the resolved source player,
 *       keyed by their player UUID and their <em>active character</em> UUID at hit time.</li>
 *   <li>Each entry tracks its last-hit tick; entries older than {@link #FORGET_TICKS}
 *       are ignored at payout.</li>
 *   <li>On the victim's death, every eligible contributor in {@link #RANGE} gets a share
 *       proportional to damage dealt, with the killer always included.</li>
 * </ul>
 */
public final class SoulsShares {

    /** Minimum fraction of the total every kept contributor receives. */
    public static final double FLOOR = 0.1;

    /** Minimum fraction of the total damage a non-killer contributor must have dealt to be kept. */
    public static final double MIN_CONTRIBUTION = 0.03;

    /** Range a contributor must still be within of the victim at its death to receive a share. */
    public static final double RANGE = 64.0;

    /** Per-(contributor, victim) forget window: 2 minutes. */
    public static final long FORGET_TICKS = 20L * 60L * 2L;

    /**
     * One contributor.  Identity is the player UUID + the active-character UUID
     * captured at hit time.
     */
    public record Contributor(UUID player, @Nullable UUID character) {
        public Contributor {
            Objects.requireNonNull(player, "player");
        }
    }

    /** A single payout slice, generic on the receiver; the math is shared via {@link #split}. */
    public record Share<K>(K key, long souls) {}

    /** Per-victim ledger. */
    private static final Map<LivingEntity, Ledger> LEDGER =
            new WeakHashMap<>();

    private SoulsShares() {}

    // =========================================================================
    // Splitter — pure math, no Minecraft state.
    // =========================================================================

    /**
     * Divide {@code total} among contributors in proportion to damage dealt.
     * <p>
     * Contributors that dealt less than {@code minContribution} of the total damage are
     * dropped, except the killer, who is always kept. Every kept contributor receives at
     * least {@code friendlyFloor} of the total (capped at an equal split); the rest is shared
     * by damage, or evenly when no damage was recorded. Rounding leftovers are handed out by
     * largest remainder so the shares sum to exactly {@code total}.
     *
     * @param killer the killing-blow receiver, or {@code null} if not documented.
     * @param friendlyFloor the minimum fraction per kept contributor (use {@link #FLOOR}).
     * @param minContribution the minimum fraction of total damage to be kept (use {@link #MIN_CONTRIBUTION}).
     */
    public static <K> List<Share<K>> split(long total, Map<K, Double> damage, @Nullable K killer,
            double friendlyFloor, double minContribution) {
        List<Share<K>> out = new ArrayList<>();
        // A non-positive pot yields no shares at all, not zero-valued ones, so callers see an
        // empty list.
        if (total <= 0L) return out;

        // Normalise: drop null keys, clamp negatives and non-finite values to 0.
        java.util.LinkedHashMap<K, Double> clean = new java.util.LinkedHashMap<>();
        if (damage != null) damage.forEach((k, d) -> {
            if (k != null) clean.put(k, d != null && Double.isFinite(d) ? Math.max(0.0, d) : 0.0);
        });
        // The killer is inserted with zero damage when absent so it survives the contribution
        // filter and can still receive the floor share.
        if (killer != null) clean.putIfAbsent(killer, 0.0);

        // Total fight damage, measured before any dropping.
        double totalDamage = clean.values().stream().mapToDouble(Double::doubleValue).sum();

        // Keep a contributor that dealt at least minContribution of the total, or the killer.
        // With no recorded damage everyone is kept.
        List<K> keys = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        clean.forEach((k, d) -> {
            // The threshold is measured against the pre-drop total, so dropping small hitters does
            // not raise the bar for the rest. Example: totals of 97 and 3 with a 0.03 minimum keep
            // both, since 3 >= 0.03 * 100.
            boolean keep = totalDamage <= 0 || (d > 0 && d >= minContribution * totalDamage);
            if (keep || k.equals(killer)) { keys.add(k); weights.add(d); }
        });
        int n = keys.size();
        if (n == 0) return out;

        // Cap the floor at an equal split so the floored shares never exceed the whole.
        double floor = Math.min(Math.max(0.0, friendlyFloor), 1.0 / n);

        double[] share = new double[n];
        boolean[] floored = new boolean[n];
        boolean changed = true;

        // Raise any share below the floor to it and re-split the rest until stable.
        while (changed) {
            changed = false;
            int noFloorCount = 0;
            double noFloorWeightSum = 0;

            for (int i = 0; i < n; i++) {
                if (floored[i]) continue;
                noFloorWeightSum += weights.get(i);
                noFloorCount++;
            }

            // Pro-rata; degenerate (no surviving damage) → even split among survivors.
            double proportional = Math.max(0.0, 1.0 - floored(floored) * floor);
            for (int i = 0; i < n; i++) {
                if (floored[i]) {
                    share[i] = floor;
                    continue;
                }
                share[i] = noFloorWeightSum > 0
                        ? proportional * weights.get(i) / noFloorWeightSum
                        : proportional / noFloorCount;

                // The small tolerance stops a share equal to the floor, give or take rounding,
                // from being floored again and looping.
                if (share[i] < floor - 1.0e-12) {
                    floored[i] = true;
                    changed = true;
                }
            }
        }

        // Largest-remainder distribution so the per-key totals sum to EXACTLY `total`.
        long[] base = new long[n];
        double[] frac = new double[n];
        long assigned = 0L;

        for (int i = 0; i < n; i++) {
            double exact = total * share[i];
            // Example: total 10 with shares 0.55 and 0.45 gives bases 5 and 4 and fractions 0.5
            // and 0.5; one leftover soul goes to the first in sorted order.
            base[i] = Math.min(total, (long) Math.floor(exact));
            frac[i] = exact - base[i];
            assigned += base[i];
        }

        Integer[] index = new Integer[n];
        for (int i = 0; i < n; i++) index[i] = i;
        // Sorting by descending fraction hands leftover souls to those closest to the next whole
        // soul first.
        Arrays.sort(index, (a, b) -> Double.compare(frac[b], frac[a]));
        int cursor = 0;

        // The leftover is below n, since each floor drops under one soul, so a full pass rarely
        // completes; the modulo only guards the cursor.
        while (assigned < total) {
            base[index[cursor]]++;
            assigned++;
            cursor = (cursor + 1) % n;
        }

        for (int i = 0; i < n; i++) {
            // Zero-soul slices are omitted, so with a small total the result can hold fewer
            // entries than kept contributors.
            if (base[i] > 0L) out.add(new Share<>(keys.get(i), base[i]));
        }
        return out;
    }

    /**
     * The count is returned as a double so it multiplies the floor fraction directly.
     */
    private static double floored(boolean[] floored) {
        int count = 0;

        for (boolean value : floored) {
            if (value) count++;
        }

        return count;
    }

    /**
     * Health actually removed by one exchange, clamped to the victim's health
     * before the hit so overkill never inflates a contributor's ledger.
     * <p>
     * {@code healthBefore < 0} means no pre-event snapshot survived, so the raw
     * (un-clamped) health damage is used.
     */
    static double effectiveDamage(float healthDamage, float healthBefore) {
        // NaN and infinite damage are rejected as well as non-positive damage.
        if (healthDamage <= 0 || !Float.isFinite(healthDamage)) return 0.0;
        // A negative snapshot means none was taken; the raw amount is used.
        if (healthBefore < 0) return healthDamage;
        return Math.min(healthDamage, healthBefore);
    }

    // =========================================================================
    // Ledger — accrue damage, drop a split on death.
    // =========================================================================

    /** Snapshot the pre-damage health so the post handler can clamp to effective damage. */
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();

        if (target == null || !(target.level() instanceof ServerLevel)) return;

        // Only non-player victims feed the ledger.
        if (target instanceof ServerPlayer) return;

        // A ledger is only started for a victim hit by a player.
        Ledger existing = LEDGER.get(target);

        // Non-player hits on a victim without a ledger are ignored so mobs never hit by a player
        // gain no entry; once a ledger exists every hit refreshes the snapshot.
        if (existing == null && KillCreditResolver.resolveDirectDamagePlayer(event.getSource(), target) == null) return;
        Ledger ledger = LEDGER.computeIfAbsent(target, t -> new Ledger());
        // The health is read here, before the damage lands, so the post handler can clamp
        // overkill.
        ledger.healthBefore = target.getHealth();
    }

    /** Accrue this hit to the resolved real player, weighted by the health it removed. */
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();

        if (target == null || !(target.level() instanceof ServerLevel level)) return;
        if (target instanceof ServerPlayer) return;

        ServerPlayer sp = KillCreditResolver.resolveDirectDamagePlayer(event.getSource(), target);
        Ledger ledger = LEDGER.get(target);

        // A victim credited to itself is treated as a non-player hit and accrues nothing.
        if (sp == null || sp == target) {
            // Not a player hit: still drop the stale snapshot.
            if (ledger != null) ledger.healthBefore = -1;
            return;
        }

        if (ledger == null) {
            ledger = new Ledger();
            LEDGER.put(target, ledger);
        }

        double measured = effectiveDamage(event.getHealthDamage(), ledger.healthBefore);
        // Consuming the snapshot here means each pre value applies to exactly one post event.
        ledger.healthBefore = -1;
        if (measured <= 0) return;

        // The active character is recorded per hit, so one player on two characters gets two
        // entries.
        Contributor key = new Contributor(sp.getUUID(), Souls.activeCharacterId(sp));
        double[] slot = ledger.dealt.computeIfAbsent(key, k -> new double[]{ 0.0, 0.0 });

        slot[0] += measured;
        // Game time is stored as a double in the slot array; the later cast back to long is exact
        // for any realistic tick count.
        slot[1] = (double) level.getGameTime();
    }

    /**
     * Drop a share of {@code total} to each eligible contributor for {@code victim},
     * aggregated per player. Returns the number of drops spawned.
     */
    public static int payout(LivingEntity victim, @Nullable ServerPlayer killer, long total) {
        // The ledger is removed before the guard checks so it is never left behind, even when
        // nothing is paid.
        Ledger ledger = LEDGER.remove(victim);

        if (victim == null || !(victim.level() instanceof ServerLevel level) || total <= 0L) {
            return 0;
        }

        // Collapse the ledger down to ONE aggregate per player (summed damage)
        // before the shared split runs, skipping stale entries and ineligible players.
        java.util.LinkedHashMap<ServerPlayer, Double> byPlayer = new java.util.LinkedHashMap<>();
        long now = level.getGameTime();

        if (ledger != null) {
            ledger.dealt.forEach((contributor, slot) -> {
                // Contributors who logged out resolve to null and are filtered out by eligible.
                ServerPlayer sp = level.getServer().getPlayerList().getPlayer(contributor.player());

                if (now - (long) slot[1] <= FORGET_TICKS && eligible(sp, contributor, victim)) {
                    // Entries for different characters of the same player are summed here;
                    // eligible keeps only the character still active, so at most one survives per
                    // player.
                    byPlayer.merge(sp, slot[0], Double::sum);
                }
            });
        }

        // The killer keeps the final hit even if their ledger entry aged out.
        ServerPlayer killRecipient = (killer != null && eligible(killer, null, victim)) ? killer : null;

        int drops = 0;

        for (Share<ServerPlayer> share : split(total, byPlayer, killRecipient, FLOOR, MIN_CONTRIBUTION)) {
            // Only drops that Souls.dropKill actually creates are counted.
            if (Souls.dropKill(victim, share.key(), share.souls()) != null) drops++;
        }

        return drops;
    }

    /**
     * Whether any player recently put a real hit on {@code victim} (within
     * {@code withinTicks}).
     */
    public static boolean recentlyDamagedByPlayer(LivingEntity victim, long withinTicks) {
        Ledger ledger = victim == null ? null : LEDGER.get(victim);

        if (ledger == null) return false;

        // The victim's own level clock is used, the same clock that stamped the hits.
        long now = victim.level().getGameTime();

        for (double[] slot : ledger.dealt.values()) {
            if (now - (long) slot[1] <= withinTicks) return true;
        }

        return false;
    }

    /** Per-victim accrual state — contributor → {@code [totalDamage, lastHitTick]} plus the effective-damage snapshot. */
    private static final class Ledger {
        /**
         * The insertion order of contributors feeds split, which breaks equal-remainder ties by
         * order.
         */
        final java.util.LinkedHashMap<Contributor, double[]> dealt = new java.util.LinkedHashMap<>();
        /** Health noted in {@link #onDamagePre}; consumed and reset in {@link #onDamagePost}. {@code < 0} = none. */
        float healthBefore = -1f;
    }

    /** Alive, not spectating, in the victim's level within {@link #RANGE}, and still on the recorded character. */
    private static boolean eligible(@Nullable ServerPlayer player, @Nullable Contributor contributor, LivingEntity victim) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        // Squared distances are compared to avoid a square root; 64 blocks becomes 4096.
        if (player.level() != victim.level() || player.distanceToSqr(victim) > (RANGE * RANGE)) return false;
        // A contributor recorded with a null character matches only a player whose active
        // character is also null.
        return contributor == null || Objects.equals(contributor.character(), Souls.activeCharacterId(player));
    }
}
