/*
 * Decides which remote players get their full set of garments simulated: at most eight admitted
 * and thirty-two tracked. Each update ranks visible candidates by distance, credits eligible and
 * admitted time, and demotes players who left view or kept a fault. Then, at most once per 250 ms
 * of unpaused time, it turns cumulative per-engine counter samples into a delta bucket and sums
 * the buckets from the last second. From that sum it derives a pump ceiling and fault, pressure
 * and capacity signals. Those signals drive at most one admission change per evaluation: demote
 * the farthest admitted player, admit the nearest drained waiting one, or advance a nearer-player
 * swap.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Observable full-player remote admission and closed-loop promotion/demotion. */
public final class ClothRemoteAdmission {

    /**
     * These are measured in active (unpaused) nanoseconds: the evaluation period, the
     * continuous-health time before a non-cold promotion, and the wait after a demotion before
     * re-admission or eviction.
     */
    static final long BUCKET_NANOS = 250_000_000L;
    static final long PROMOTION_NANOS = 5_000_000_000L;
    static final long COOLDOWN_NANOS = 10_000_000_000L;

    /**
     * Only entries with garments above zero and a finite distance inside the configured radius are
     * kept; the five-argument form uses an empty appearance, which matches a new Player's default
     * and so never counts as a change.
     */
    public record Candidate(UUID player, double distance, int garments, boolean drained, boolean faulted,
            String appearance) {
        public Candidate(UUID player, double distance, int garments, boolean drained,
                boolean faulted) {
            this(player, distance, garments, drained, faulted, "");
        }
    }

    /** Cumulative per-engine counters; deltas between consecutive samples feed the buckets. */
    public record Sample(String key, UUID player, boolean remote, long generation, long activeNanos,
            long submitted, long completed, long accepted, long rejected, long dropped,
            long workNanos, long dispatchDelayNanos, int owedSteps, long sourceAgeNanos,
            boolean faulted) {}

    /**
     * Read-only view of one tracked player plus global counts; the nanosecond totals and the
     * cooldown remainder are in active time.
     */
    public record Decision(boolean eligible, boolean admitted, boolean faulted, String reason,
            int rank, int eligiblePlayers, int admittedPlayers, long transitions,
            long eligibleNanos, long admittedNanos, long cooldownRemainingNanos,
            double pumpCeiling) {}

    /**
     * Insertion-ordered, so ties in the distance sort of waiting players fall back to
     * first-tracked order.
     */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    /**
     * Last sample per engine key, used as the baseline for the next delta; keys absent from an
     * evaluation are dropped.
     */
    private final Map<String, Sample> previous = new HashMap<>();
    /**
     * Ring of four evaluation windows; only those stamped within the last second of active time
     * are summed.
     */
    private final Bucket[] buckets = {new Bucket(), new Bucket(), new Bucket(), new Bucket()};
    /**
     * wall is the last caller clock value, -1 until the first update; active sums unpaused elapsed
     * time and is the clock every timer here uses.
     */
    private long wall = -1L;
    private long active;
    /**
     * evaluated is the active time of the last evaluation, -1 before the first; healthySince marks
     * the start of the current healthy streak, -1 when broken.
     */
    private long evaluated = -1L;
    private long healthySince = -1L;
    private int bucketIndex;
    /**
     * Consecutive evaluations with pressure or capacity trouble; two in a row force a demotion.
     */
    private int badWindows;
    /**
     * Estimated jobs per second the pump can complete, capped at 500 and recomputed each
     * evaluation.
     */
    private double pumpCeiling = 500.0;
    /**
     * Nearest waiting player asking to displace the farthest admitted one, and the active time it
     * started asking.
     */
    private UUID contender;
    private long contenderSince;

    public void update(long now, boolean paused, List<Candidate> input, List<Sample> samples,
            int highPriorityGarments, int configuredLimit, double configuredDistance) {
        // A clock that steps backwards counts as zero elapsed; paused calls still refresh
        // visibility and demotions but advance no timers.
        long elapsed = wall < 0L ? 0L : Math.max(0L, now - wall);
        wall = now;
        if (!paused) active += elapsed;
        // A limit of zero demotes every admitted player and blocks promotion.
        int limit = Math.max(0, Math.min(8, configuredLimit));
        double distance = Math.max(0.0, Math.min(32.0, configuredDistance));
        // Nearest first, with ties broken by UUID text so ranking is deterministic, capped at 32.
        List<Candidate> candidates = input.stream()
                .filter(cand -> cand.garments() > 0 && Double.isFinite(cand.distance())
                        && cand.distance() >= 0.0 && cand.distance() <= distance)
                .sorted(java.util.Comparator.comparingDouble(Candidate::distance)
                        .thenComparing(cand -> cand.player().toString()))
                .limit(32L).toList();
        // Once the table is full, evict unseen, drained, non-admitted players that have been gone long enough.
        Set<UUID> visible = candidates.stream().map(Candidate::player).collect(Collectors.toSet());
        players.entrySet().removeIf(e -> players.size() >= 32
                && !visible.contains(e.getKey()) && !e.getValue().admitted && e.getValue().drained
                && active - e.getValue().lastSeen > COOLDOWN_NANOS);
        // Time is credited for the eligibility set by the previous update, before eligibility is
        // recomputed below.
        for (Player player : players.values()) {
            if (!paused && player.eligible) {
                player.eligibleNanos += elapsed;
                if (player.admitted) player.admittedNanos += elapsed;
            }
            player.eligible = false;
        }
        int rank = 0;
        for (Candidate candidate : candidates) {
            Player player = players.get(candidate.player());
            // Candidates beyond the 32-entry table are ignored and take no rank.
            if (player == null && players.size() < 32) {
                player = new Player();
                players.put(candidate.player(), player);
            }
            if (player == null) continue;
            if (!Objects.equals(player.appearance, candidate.appearance())) {
                // A changed appearance clears a retained fault and re-queues the player.
                player.faulted = false;
                player.appearance = candidate.appearance();
                player.reason = "waiting for whole-player capacity";
            }
            player.eligible = true;
            // Rank is 1-based over candidates actually tracked this update.
            player.rank = ++rank;
            player.distance = candidate.distance();
            player.garments = candidate.garments();
            player.drained = candidate.drained();
            // Faults are sticky; only an appearance change or retry clears them.
            player.faulted |= candidate.faulted();
            player.lastSeen = active;
        }
        // These demotions run on every call, paused or not, and each sets a ten-second cooldown.
        for (Player player : players.values()) {
            if (player.admitted && (!player.eligible || limit == 0)) demote(player, "outside configured visibility budget");
            if (player.admitted && player.faulted) demote(player, "garment fault retained");
        }
        // Evaluation runs on the first unpaused call, then only after 250 ms more of active time;
        // interval is zero on that first one.
        if (paused || (evaluated >= 0L && active - evaluated < BUCKET_NANOS)) return;
        long interval = evaluated < 0L ? 0L : active - evaluated;
        evaluated = active;
        bucketIndex = (bucketIndex + 1) % buckets.length;
        Bucket bucket = buckets[bucketIndex]; bucket.clear(); bucket.at = active; bucket.interval = interval;
        Set<String> seen = new HashSet<>();
        // At most 128 engines are read, and each sample replaces its predecessor so the next delta
        // starts from it.
        for (Sample sample : samples.stream().limit(128L).toList()) {
            seen.add(sample.key()); Sample old = previous.put(sample.key(), sample);
            bucket.fault |= sample.faulted(); bucket.debt = Math.max(bucket.debt, sample.owedSteps());
            // Local engines owing two or more steps, or serving sources older than 50 ms, make the
            // window urgent, which forces an immediate demotion.
            if (!sample.remote() && (sample.owedSteps() >= 2
                    || sample.accepted() > 0L && sample.sourceAgeNanos() > 50_000_000L)) {
                bucket.urgent = true;
            }
            // A new engine or a changed generation has no usable baseline, so the window is marked
            // incomplete and no deltas are taken.
            if (old == null || old.generation() != sample.generation()) {
                bucket.incomplete = true; continue;
            }
            long time = delta(sample.activeNanos(), old.activeNanos());
            long delivered = delta(sample.completed(), old.completed());
            long accepted = delta(sample.accepted(), old.accepted());
            long submitted = delta(sample.submitted(), old.submitted());
            bucket.sampleTime += time; bucket.completed += delivered; bucket.accepted += accepted; bucket.submitted += submitted;
            bucket.work += delta(sample.workNanos(), old.workNanos());
            bucket.delay += delta(sample.dispatchDelayNanos(), old.dispatchDelayNanos());
            bucket.dropped += delta(sample.dropped(), old.dropped());
            bucket.rejected += delta(sample.rejected(), old.rejected());
            if (!sample.remote() && sample.dropped() > old.dropped()) bucket.urgent = true;
            // Expected completions at 60 Hz: over 250 ms, time*60/1e9 is 15, so 13 delivered (13+1
            // < 15) marks late while 14 does not; the same test on accepted marks incomplete.
            if (time > 0L && delivered + 1L < time * 60.0 / 1e9) bucket.late = true;
            if (time > 0L && accepted + 1L < time * 60.0 / 1e9) bucket.incomplete = true;
            if (sample.accepted() > 0L && sample.sourceAgeNanos() > 50_000_000L) {
                bucket.stale = true;
            }
        }
        // Engines not reported this time lose their baseline and count as new next time.
        previous.keySet().retainAll(seen);
        Bucket total = new Bucket();
        // Early on, never-used buckets stamped zero also pass this test but add nothing.
        for (Bucket value : buckets) if (active - value.at < 1_000_000_000L) total.add(value);
        // Average work per completed job; e.g. 2 ms per job gives a ceiling of 1e9/(2e6+2e6) = 250
        // jobs per second, and no completions give the 500 cap.
        double perJob = total.completed == 0L ? 0.0 : (double)total.work / total.completed;
        pumpCeiling = Math.min(500.0, 1e9 / (2e6 + perJob));
        // A fault blocks all promotion; pressure breaks health and counts as a bad window,
        // including an average dispatch delay over 8 ms per submission.
        boolean fault = total.fault || total.rejected > 0L;
        boolean pressure = total.late || total.dropped > 0L || total.debt > 1 || total.stale
                || total.submitted > 0L && total.delay / total.submitted > 8_000_000L;
        int remoteGarments = players.values().stream().filter(value -> value.admitted)
                .mapToInt(value -> value.garments).sum();
        // Capacity trouble means the admitted garments no longer fit the ceiling, or the limit was
        // lowered below the admitted count.
        boolean capacity = !fits(highPriorityGarments, remoteGarments, pumpCeiling)
                || admittedCount() > limit;
        badWindows = pressure || capacity ? badWindows + 1 : 0;
        // Only the single farthest admitted player is demoted here, and the health reset makes any
        // non-cold promotion wait a full streak again.
        if (total.urgent || capacity || badWindows >= 2) {
            Player farthest = farthest();
            if (farthest != null) demote(farthest, capacity
                    ? "nominal dispatch/work capacity" : "observed scheduling pressure");
            healthySince = -1L; badWindows = 0; return;
        }
        // Health also needs complete data and some measured engine time.
        boolean healthy = !fault && !pressure && !total.incomplete && total.sampleTime > 0L;
        if (!healthy) healthySince = -1L; else if (healthySince < 0L) healthySince = active;
        // Ready to admit: seen this update, not admitted, no retained fault, reported drained and
        // past cooldown; nearest first.
        List<Map.Entry<UUID, Player>> waiting = players.entrySet().stream()
                .filter(e -> e.getValue().eligible && !e.getValue().admitted
                        && !e.getValue().faulted && e.getValue().drained && active >= e.getValue().cooldown)
                .sorted(java.util.Comparator.comparingDouble(e -> e.getValue().distance)).toList();
        if (waiting.isEmpty() || limit == 0 || fault) return;
        Map.Entry<UUID, Player> next = waiting.getFirst(); Player candidate = next.getValue();
        // With nothing admitted, a player may enter without the five-second health streak, though
        // the fit check still applies.
        boolean cold = admittedCount() == 0;
        if (admittedCount() < limit
                && (cold || healthySince >= 0L && active - healthySince >= PROMOTION_NANOS)
                && fits(highPriorityGarments, remoteGarments + candidate.garments, pumpCeiling)) {
            // One admission per evaluation; clearing healthySince makes the next one wait another
            // full streak.
            candidate.admitted = true; candidate.transitions++; candidate.reason = "admitted at 60 Hz";
            healthySince = -1L; contender = null; return;
        }
        Player farthest = farthest();
        // A swap is considered only when the nearest waiting player is at least 2 units closer
        // than the farthest admitted one; e.g. 6.0 against 9.0 qualifies, 7.5 against 9.0 does
        // not.
        if (farthest == null || candidate.distance + 2.0
                > farthest.distance) { contender = null; return; }
        // The same contender must stay first for 2 s of active time before the farthest is
        // demoted; the contender itself is admitted only by a later evaluation through the
        // promotion branch.
        if (!next.getKey().equals(contender)) {
            contender = next.getKey(); contenderSince = active;
        } else if (active - contenderSince >= 2_000_000_000L) {
            demote(farthest, "nearer visible player priority"); contender = null; healthySince = -1L;
        }
    }

    /**
     * Each remote garment costs 60 jobs per second and each high-priority garment half that,
     * within 80% of the ceiling; e.g. 4 high and 3 remote need 60*(2+3) = 300, which fits a 500
     * ceiling (limit 400) but not 250 (limit 200). Negative counts count as zero.
     */
    static boolean fits(int highGarments, int remoteGarments, double pumpCeiling) {
        return 60.0 * (Math.max(0, highGarments) / 2.0
                + Math.max(0, remoteGarments)) <= 0.8 * Math.min(500.0, pumpCeiling);
    }

    /**
     * Unknown ids get a not-observed decision with rank -1; a retained fault overrides the stored
     * reason text.
     */
    public Decision decision(UUID id) {
        Player player = players.get(id);
        int eligible = (int)players.values().stream().filter(v -> v.eligible).count();
        return player == null ? new Decision(false, false, false,
                "not observed in bounded visible candidate set", -1, eligible,
                admittedCount(), 0L, 0L, 0L, 0L, pumpCeiling) : new Decision(player.eligible,
                player.admitted, player.faulted, player.faulted
                ? "garment fault retained" : player.reason, player.rank, eligible, admittedCount(),
                player.transitions, player.eligibleNanos, player.admittedNanos,
                Math.max(0L, player.cooldown - active), pumpCeiling);
    }

    public Set<UUID> admitted() {
        return players.entrySet().stream().filter(e -> e.getValue().admitted)
                .map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Map.copyOf yields an immutable map with unspecified iteration order, so the insertion order
     * built here is not kept.
     */
    public Map<String, Decision> telemetry() {
        Map<String, Decision> result = new LinkedHashMap<>();
        players.forEach((id, player) -> result.put(id.toString(), decision(id)));
        return Map.copyOf(result);
    }

    /**
     * Resets tracking and clocks so the next update sees zero elapsed time and evaluates at once;
     * the pump ceiling keeps its last value.
     */
    public void clear() {
        players.clear(); previous.clear(); for (Bucket b : buckets) b.clear();
        healthySince = -1L; evaluated = -1L; wall = -1L; active = 0L; contender = null; badWindows = 0;
    }

    /**
     * The next update sets the fault again if the candidate still reports one.
     */
    public void retry(UUID id) {
        Player player = players.get(id);
        if (player != null) { player.faulted = false; player.reason = "waiting for whole-player capacity"; }
    }

    /**
     * Drained state gates both admission and eviction; retiring holds a player out until drained
     * is called.
     */
    public void retiring(UUID id) { Player p = players.get(id); if (p != null) p.drained = false; }
    public void drained(UUID id) { Player p = players.get(id); if (p != null) p.drained = true; }
    int playerCount() { return players.size(); }
    int snapshotCount() { return previous.size(); }
    private int admittedCount() { return (int)players.values().stream().filter(p -> p.admitted).count(); }
    /**
     * Returns null when no player is admitted.
     */
    private Player farthest() { return players.values().stream().filter(p -> p.admitted)
            .max(java.util.Comparator.comparingDouble(p -> p.distance)).orElse(null); }
    /**
     * A no-op for players not admitted, so repeated demotions in one call count one transition.
     */
    private void demote(Player player, String reason) {
        if (!player.admitted) return; player.admitted = false; player.transitions++;
        player.cooldown = active + COOLDOWN_NANOS; player.reason = reason;
    }
    /**
     * A counter that went down yields zero rather than a negative delta.
     */
    private static long delta(long value, long previous) { return Math.max(0L, value - previous); }

    /**
     * eligible means tracked among this update's candidates; cooldown is the active time before
     * which re-admission is blocked.
     */
    private static final class Player {
        boolean eligible, admitted, faulted, drained; int garments, rank; double distance;
        long lastSeen, cooldown, transitions, eligibleNanos, admittedNanos;
        String reason = "waiting for whole-player capacity";
        String appearance = "";
    }

    /**
     * Summed counter deltas, the largest owed-step debt and sticky flags for one window; add
     * merges windows the same way.
     */
    private static final class Bucket {
        long at, interval, sampleTime, completed, accepted, submitted, dropped, rejected, work, delay;
        int debt; boolean fault, urgent, incomplete, late, stale;
        void clear() { at = interval = sampleTime = completed = accepted = submitted = dropped = rejected = work = delay = 0L; debt = 0; fault = urgent = incomplete = late = stale = false; }
        void add(Bucket b) { sampleTime += b.sampleTime; completed += b.completed; accepted += b.accepted; submitted += b.submitted; dropped += b.dropped; rejected += b.rejected; work += b.work; delay += b.delay; debt = Math.max(debt, b.debt); fault |= b.fault; urgent |= b.urgent; incomplete |= b.incomplete; late |= b.late; stale |= b.stale; }
    }
}
