/*
 * Counts garment GPU events and capture refusals inside an explicitly opened measurement window,
 * and turns two boundary snapshots into a map-based delta report. One static Counters instance
 * receives count, captured and refused. These only add while counting is enabled and a window is
 * open. beginWindow and endWindow bracket the window. window(before, after) checks that both
 * snapshots share owner and epoch, that counting was on, and that no total fell before it reports
 * differences.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GarmentGpuQaMetrics {
    // Counting is enabled only when both a fight performance audit and its session are configured.
    private static final Counters COUNTERS = new Counters(
            !System.getProperty("bleachcraft.fightPerfAudit", "").isBlank()
                    && !System.getProperty("bleachcraft.fightPerfSession", "").isBlank(),
            Boolean.getBoolean("bleachcraft.garmentGpu"));

    enum Event {
        CAPTURE_ATTEMPTS, CAPTURED_SEGMENTS, CAPTURED_VERTICES, WHOLE_DRAW_CANDIDATES,
        BACKEND_ATTEMPTS, ACCEPTED_SUBMISSIONS, PREPARATION_CPU_FALLBACKS,
        LATE_CPU_FALLBACKS, EXECUTE_INFO_RETURNS
    }

    private GarmentGpuQaMetrics() {
    }

    static void count(Event event) {
        COUNTERS.add(event, 1);
    }

    /**
     * One capture adds one segment and its vertex count, so captures of 300 and 120 vertices add 2
     * segments and 420 vertices.
     */
    static void captured(int vertices) {
        COUNTERS.add(Event.CAPTURED_SEGMENTS, 1);
        COUNTERS.add(Event.CAPTURED_VERTICES, vertices);
    }

    static void refused(GarmentGpuProof.AdmissionRefusal reason) {
        COUNTERS.refused(reason);
    }

    public static Snapshot beginWindow() {
        return COUNTERS.begin();
    }

    public static Snapshot endWindow() {
        return COUNTERS.end();
    }

    /**
     * Arrays are cloned on construction and again on access, so a snapshot keeps the totals of its
     * moment while the live counters keep growing.
     */
    public record Snapshot(Object owner, long epoch, boolean enabled, boolean policyEnabled,
                           long[] events, long[] refusals) {
        public Snapshot {
            events = events.clone();
            refusals = refusals.clone();
        }

        public long[] events() {
            return events.clone();
        }

        public long[] refusals() {
            return refusals.clone();
        }
    }

    static final class Counters {
        private final Object owner = new Object();
        private final boolean enabled;
        private final boolean policyEnabled;
        /**
         * Indexed by enum ordinal and never reset, so these are lifetime totals and only window
         * differences carry meaning.
         */
        private final long[] events = new long[Event.values().length];
        private final long[] refusals = new long[GarmentGpuProof.AdmissionRefusal.values().length];
        private long epoch;
        private boolean active;

        Counters(boolean enabled, boolean policyEnabled) {
            this.enabled = enabled;
            this.policyEnabled = policyEnabled;
        }

        Snapshot begin() {
            // Nested windows are rejected, and each begin advances the epoch so that snapshots
            // from different windows cannot pair up.
            if (active) throw new IllegalStateException("Garment QA window already active");
            epoch++;
            active = true;
            return snapshot();
        }

        Snapshot end() {
            // Ending with no open window returns null, which window() reports as an invalid delta.
            if (!active) return null;
            active = false;
            return snapshot();
        }

        void add(Event event, long amount) {
            // Events arriving outside a window are dropped, not held for later.
            if (enabled && active) events[event.ordinal()] += amount;
        }

        void refused(GarmentGpuProof.AdmissionRefusal reason) {
            if (enabled && active) refusals[reason.ordinal()]++;
        }

        private Snapshot snapshot() {
            return new Snapshot(owner, epoch, enabled, policyEnabled, events, refusals);
        }
    }

    public static Map<String, Object> window(Snapshot before, Snapshot after) {
        // An epoch of zero is rejected because begin never produces one. Owner identity ties both
        // snapshots to this single counter instance.
        boolean valid = before != null && after != null && before.owner != null
                && before.owner == after.owner && before.epoch > 0 && before.epoch == after.epoch
                && before.enabled && after.enabled && before.policyEnabled == after.policyEnabled
                && monotonic(before.events, after.events, Event.values().length)
                && monotonic(before.refusals, after.refusals,
                GarmentGpuProof.AdmissionRefusal.values().length);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("schema", "garment-gpu-qa-counts-1");
        // The enabled flags come from the later snapshot alone and are reported even for an
        // invalid delta; policy_enabled is null when that snapshot is missing.
        out.put("metrics_enabled", after != null && after.enabled);
        out.put("policy_enabled", after == null ? null : after.policyEnabled);
        out.put("window_delta_valid", valid);
        Map<String, Object> events = new LinkedHashMap<>();
        Map<String, Object> refusals = new LinkedHashMap<>();
        for (Event event : Event.values()) {
            // Each count is after minus before, or null when the window is invalid; for example,
            // 17 then 42 capture attempts reports 25.
            events.put(event.name(), valid ? after.events[event.ordinal()]
                    - before.events[event.ordinal()] : null);
        }
        for (GarmentGpuProof.AdmissionRefusal reason
                : GarmentGpuProof.AdmissionRefusal.values()) {
            refusals.put(reason.name(), valid ? after.refusals[reason.ordinal()]
                    - before.refusals[reason.ordinal()] : null);
        }
        out.put("counts", events);
        out.put("capture_refusal_events", refusals);
        out.put("scope", "Existing plain garment GPU staging route across all actors/passes "
                + "in the measurement window. CAPTURE_ATTEMPTS passes the enabled/plain/garment/"
                + "switching-consumer guard; CAPTURED_SEGMENTS/VERTICES completes capture; "
                + "WHOLE_DRAW_CANDIDATES has captured GPU geometry at upload; BACKEND_ATTEMPTS "
                + "calls tryPrepare; ACCEPTED_SUBMISSIONS returns its non-null output after "
                + "producer dispatch and GL error check; PREPARATION_CPU_FALLBACKS lacks "
                + "output; LATE_CPU_FALLBACKS loses output before execute; EXECUTE_INFO_RETURNS "
                + "hands GPU buffers to the original caller. Refusals count existing enum "
                + "refusal events, not unique draws or actors. Backend preparation refusals "
                + "are aggregate only.");
        out.put("limits", "Accepted submission is CPU-observed command publication, not GPU "
                + "completion or successful native draw. Partial producer commands before a "
                + "refused preparation are not accepted submissions. No full-frame/CPU-only "
                + "garment coverage, unique actors, driver timing or visual proof. Zero with "
                + "policy disabled is expected and does not prove garment presence. Missing "
                + "field/schema means unavailable, never zero. Lifetime totals survive reload; "
                + "changed owner/window epoch, decreasing/overflowed totals or disabled "
                + "instrumentation invalidate deltas. Primitive counter overhead is included "
                + "and uncalibrated; boundary snapshots allocate outside timing.");
        return out;
    }

    /**
     * Fails on a length mismatch, a negative earlier total or any total that went down, so one
     * wrapped or reset counter invalidates the whole window.
     */
    private static boolean monotonic(long[] before, long[] after, int length) {
        if (before.length != length || after.length != length) return false;
        for (int i = 0; i < length; i++) {
            if (before[i] < 0 || after[i] < before[i]) return false;
        }
        return true;
    }
}
