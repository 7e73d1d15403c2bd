/*
 * Collects per-window profiling of humanoid rendering work, switched on once by a system property,
 * and returns the results as a nested map report. The static facade forwards each call to a single
 * Collector only while a window is active. It tags each entity call with the window's level
 * generation, so entities from any other level are charged to a shared unknown slot. Callers must
 * bracket work as beginWindow, then paired enter/exit tokens (with framePre/framePost around
 * render intervals), then endWindow. Time, call counts and counters are filed by scope, actor slot
 * and frame bucket.
 */
package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderInstance;
import net.minecraft.world.entity.Entity;

public final class HumanoidWorkAudit {
    public static final String PROPERTY = "bleachcraft.humanoidWorkAudit";
    /**
     * Read once at class initialisation; Boolean.getBoolean is true only when the property's value
     * is "true", ignoring case, so the flag cannot change while the game runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean(PROPERTY);
    /**
     * Null when disabled; every facade method tests ENABLED or active() before touching it, and
     * active() short-circuits on ENABLED, so the null is never dereferenced.
     */
    private static final Collector COLLECTOR = ENABLED ? new Collector(true, System::nanoTime) : null;
    /**
     * Compared by identity in enter and windowLevelMatches; endWindow resets it to null, so no
     * later call can match until the next beginWindow.
     */
    private static Object windowLevel;
    /**
     * Incremented on every beginWindow and handed to the collector as its level, so it starts at 1
     * for the first window and never equals the -1 that enter passes for foreign levels.
     */
    private static long levelGeneration;

    public enum Scope { NPC_EXTRACT, PUPPET_TICK_BATCH, HAIR_SAMPLE, GARMENT_SAMPLE, CLOTH_ADVANCE, CLOTH_SKIN }
    public enum Counter { EARLY_RETURN, PROFILE_MISSING, DISABLED, DISTANCE_SKIPPED, STATE_CREATED, STATE_REUSED, STATE_REPLACED, ZERO_DT, RESET_GAP, RESET_NONFINITE, INTEGRATED, SUBSTEPS, REDUCED, PREPARATION, SKIN_CACHE_HIT, SKIN_CACHE_MISS, STALE_REMOVED, HIDDEN, ARRIVAL_WAITING, MISSING_PUPPET, DISTANCE_CULLED, AVATAR_CREATED, BYPASS_DISSOLVE, BYPASS_QUEST, BYPASS_HURT, BYPASS_ENEMY, PUPPET_VISITED, PUPPET_REMOVED, PUPPET_PAUSED, PUPPET_UPDATED, INITIAL_RESET, FOREIGN_TIME_REJECT, FOREIGN_TIME_RESUME, SLEEP_FOLLOW, RIG_PREPARATION, COLLIDER_PREPARATION, MODEL_VISITED, MODEL_DUPLICATE, SKIN_FRESH_BUILD }
    public enum Resident { HAIR, GARMENT_CLOTH, GARMENT_LIMB, GARMENT_DANGLE, GARMENT_CHAIN, PUPPET }

    private HumanoidWorkAudit() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean active() {
        return ENABLED && COLLECTOR.active;
    }

    public static long skinOrigin() {
        return active() ? COLLECTOR.skinOrigin() : 0L;
    }

    public static long windowGeneration() {
        return active() ? COLLECTOR.windowGeneration() : 0L;
    }

    /**
     * Identity comparison: an equal but distinct level object does not match.
     */
    public static boolean windowLevelMatches(Object level) {
        return active() && windowLevel == level;
    }

    public static void beginWindow(String session, String window, Object level) {
        if (!ENABLED) {
            return;
        }
        windowLevel = level;
        // The pre-increment keeps this counter and the collector's stored level equal for the new
        // window.
        COLLECTOR.begin(session, window, ++levelGeneration);
    }

    public static void register(Entity actor, String role) {
        if (active() && actor != null) {
            COLLECTOR.register(actor.getUUID(), actor.getId(), HumanoidPlayerRenderInstance.Channel.WORLD, 0L, role);
        }
    }

    /**
     * Returns 0 when inactive, and exit ignores a 0 token, so callers can always pair enter with
     * exit. An actor on another level is passed -1 as its level generation, which never matches,
     * so its call lands in the unknown slot.
     */
    public static long enter(Scope scope, Entity actor, HumanoidPlayerRenderInstance instance) {
        if (!active()) {
            return 0L;
        }
        if (actor == null) {
            return COLLECTOR.enterUnknown(scope);
        }
        return COLLECTOR.enter(scope, actor.getUUID(), actor.getId(),
                instance == null ? HumanoidPlayerRenderInstance.Channel.WORLD : instance.channel(),
                instance == null ? 0L : instance.discriminator(),
                actor.level() == windowLevel ? levelGeneration : -1L);
    }

    public static long enterBatch(Scope scope) {
        return active() ? COLLECTOR.enterBatch(scope) : 0L;
    }

    public static long enterNested(Scope scope) {
        return active() ? COLLECTOR.enterNested(scope) : 0L;
    }

    public static void exit(long token) {
        if (active()) {
            COLLECTOR.exit(token);
        }
    }

    public static void count(Counter counter) {
        if (active()) {
            COLLECTOR.add(counter, 1L);
        }
    }

    public static void add(Counter counter, long amount) {
        if (active()) {
            COLLECTOR.add(counter, amount);
        }
    }

    public static void resident(Resident resident, int count) {
        if (active()) {
            COLLECTOR.resident(resident, count);
        }
    }

    public static void framePre() {
        if (active()) {
            COLLECTOR.framePre();
        }
    }

    public static void framePost(boolean completed) {
        if (active()) {
            COLLECTOR.framePost(completed);
        }
    }

    /**
     * The finally block clears the window level even if building the report throws, so enter stops
     * matching entities of the old level.
     */
    public static Map<String, Object> endWindow(boolean aborted) {
        if (!active()) {
            return Map.of();
        }
        try {
            return COLLECTOR.end(aborted);
        } finally {
            windowLevel = null;
        }
    }

    static final class Collector {
        /**
         * Each scope has ACTORS columns: slots 0 to 255 for registered actors, 256 for unknown
         * callers and 257 for batches. A flat index is scope ordinal times 258 plus slot; for
         * example HAIR_SAMPLE (ordinal 2) for slot 5 gives 521.
         */
        static final int MAX_ACTORS = 256, UNKNOWN = MAX_ACTORS, BATCH = MAX_ACTORS + 1, ACTORS = MAX_ACTORS + 2,
                MAX_DEPTH = 16, SCOPES = Scope.values().length, COUNTERS = Counter.values().length;
        /**
         * Bucket indices into calls, nanos and counters. PENDING holds work of the frame still in
         * progress until framePost moves it into COMPLETED or PARTIAL. scopeFrames has only the
         * first three rows.
         */
        static final int OUTSIDE = 0, COMPLETED = 1, PARTIAL = 2, PENDING = 3;
        private final boolean enabled; private final LongSupplier clock;
        /**
         * The first index is the bucket. counters is widened by COUNTERS, so its index is the flat
         * scope-actor index times 39 plus the counter ordinal.
         */
        private final long[][] calls, nanos, counters; private final long[][] scopeFrames;
        private final int[] pendingTouched; private final boolean[] pendingSeen;
        private final long[] actorMost, actorLeast, discriminator; private final int[] entityIds, channels;
        private final String[] roles; private final long[] starts, tokens; private final int[] stackScope, stackActor, stackBucket;
        private final long[] residentStart, residentEnd; private final boolean[] residentSeen;
        /**
         * generation forms the high 32 bits of every token and skin origin. serial forms the low
         * 32 bits of tokens. owner is the thread id of the thread that began the window.
         */
        private long generation, serial, owner, level, clockReads, completedFrames, partialFrames, unknownCalls, actorOverflow, scopeOverflow, staleTokens, unbalancedScopes;
        private volatile boolean wrongThread; private volatile boolean active; private boolean frame; private int actorCount, depth, pendingCount;
        private String session, window;

        Collector(boolean enabled, LongSupplier clock) {
            this.enabled = enabled; this.clock = clock;
            // When disabled every array stays null, and allowed() returns false first, so no
            // method reaches them.
            calls = enabled ? new long[4][SCOPES * ACTORS] : null; nanos = enabled ? new long[4][SCOPES * ACTORS] : null;
            counters = enabled ? new long[4][SCOPES * ACTORS * COUNTERS] : null; scopeFrames = enabled ? new long[3][SCOPES * ACTORS] : null;
            pendingTouched = enabled ? new int[SCOPES * ACTORS] : null; pendingSeen = enabled ? new boolean[SCOPES * ACTORS] : null;
            actorMost = enabled ? new long[MAX_ACTORS] : null; actorLeast = enabled ? new long[MAX_ACTORS] : null;
            discriminator = enabled ? new long[MAX_ACTORS] : null; entityIds = enabled ? new int[MAX_ACTORS] : null;
            channels = enabled ? new int[MAX_ACTORS] : null; roles = enabled ? new String[MAX_ACTORS] : null;
            starts = enabled ? new long[MAX_DEPTH] : null; tokens = enabled ? new long[MAX_DEPTH] : null;
            stackScope = enabled ? new int[MAX_DEPTH] : null; stackActor = enabled ? new int[MAX_DEPTH] : null; stackBucket = enabled ? new int[MAX_DEPTH] : null;
            residentStart = enabled ? new long[Resident.values().length] : null; residentEnd = enabled ? new long[Resident.values().length] : null;
            residentSeen = enabled ? new boolean[Resident.values().length] : null;
        }

        void begin(String session, String window, long levelGeneration) {
            if (!enabled) return;
            // Bumping generation makes tokens from earlier windows fail exit's generation check.
            generation++; this.session = session; this.window = window; level = levelGeneration; owner = Thread.currentThread().threadId();
            for (int i = 0; i < 4; i++) { Arrays.fill(calls[i], 0L); Arrays.fill(nanos[i], 0L); Arrays.fill(counters[i], 0L); }
            for (int i = 0; i < 3; i++) Arrays.fill(scopeFrames[i], 0L); Arrays.fill(pendingSeen, false); pendingCount = 0;
            Arrays.fill(roles, null); Arrays.fill(residentSeen, false); Arrays.fill(residentStart, 0L); Arrays.fill(residentEnd, 0L);
            // Actor identity arrays are not cleared because actorCount 0 hides old entries from
            // find and from the report.
            depth = actorCount = 0; partialFrames = completedFrames = clockReads = serial = unbalancedScopes = staleTokens = scopeOverflow = actorOverflow = unknownCalls = 0;
            frame = wrongThread = false; active = true;
        }

        // Only the thread that began the window may record; other threads are flagged.
        private boolean allowed() {
            if (!enabled || !active) {
                return false;
            }
            if (Thread.currentThread().threadId() != owner) {
                wrongThread = true;
                return false;
            }
            return true;
        }

        private long now() {
            clockReads++;
            return clock.getAsLong();
        }

        long windowGeneration() {
            return allowed() ? generation : 0L;
        }

        // Non-zero only inside a clean CLOTH_SKIN scope of a known actor.
        long skinOrigin() {
            // Any earlier overflow or stale token means the stack may not reflect the real
            // nesting, so no origin is handed out.
            if (!allowed() || depth == 0 || scopeOverflow != 0L || staleTokens != 0L
                    || stackScope[depth - 1] != Scope.CLOTH_SKIN.ordinal()) {
                return 0L;
            }
            int actor = stackActor[depth - 1];
            // Unknown (256) and batch (257) slots are never below actorCount, so they yield 0. For
            // example generation 2 and slot 0 give 0x2_00000001, which is never 0 because slot 0
            // is stored as 1.
            return actor >= 0 && actor < actorCount ? (generation << 32) | (actor + 1L) : 0L;
        }

        int register(UUID uuid, int id, HumanoidPlayerRenderInstance.Channel channel, long preview, String role) {
            if (!allowed()) {
                return UNKNOWN;
            }
            // Identity is the whole tuple of UUID, entity id, channel and preview value, so the
            // same entity through another channel takes a separate slot.
            int existing = find(uuid, id, channel, preview);
            if (existing >= 0) {
                return existing;
            }
            // At 256 actors new identities fall into the unknown slot and are tallied as overflow;
            // existing actors still resolve through find.
            if (actorCount == MAX_ACTORS) {
                actorOverflow++;
                return UNKNOWN;
            }
            int slot = actorCount++;
            actorMost[slot] = uuid.getMostSignificantBits();
            actorLeast[slot] = uuid.getLeastSignificantBits();
            entityIds[slot] = id;
            channels[slot] = channel.ordinal();
            discriminator[slot] = preview;
            roles[slot] = role;
            return slot;
        }

        /**
         * A linear scan over at most 256 slots, returning the first full match or -1.
         */
        private int find(UUID uuid, int id, HumanoidPlayerRenderInstance.Channel channel, long preview) {
            for (int i = 0; i < actorCount; i++) {
                if (actorMost[i] == uuid.getMostSignificantBits() && actorLeast[i] == uuid.getLeastSignificantBits()
                        && entityIds[i] == id && channels[i] == channel.ordinal()
                        && discriminator[i] == preview) {
                    return i;
                }
            }
            return -1;
        }

        long enter(Scope scope, UUID uuid, int id, HumanoidPlayerRenderInstance.Channel channel,
                long preview, long actorLevel) {
            if (!allowed()) {
                return 0L;
            }
            int actor = actorLevel == level ? find(uuid, id, channel, preview) : -1;
            if (actor < 0 && actorLevel == level) {
                // A registered entity seen through another channel or preview gets its own slot
                // with the role it was registered under.
                for (int i = 0; i < actorCount; i++) {
                    if (actorMost[i] == uuid.getMostSignificantBits()
                            && actorLeast[i] == uuid.getLeastSignificantBits()
                            && entityIds[i] == id) {
                        actor = register(uuid, id, channel, preview, roles[i]);
                        break;
                    }
                }
            }
            // register returns UNKNOWN on overflow or on a wrong thread, so that case is folded
            // into the unknown tally as well.
            if (actor < 0 || actor == UNKNOWN) {
                actor = UNKNOWN;
                unknownCalls++;
            }
            return push(scope, actor);
        }

        long enterUnknown(Scope scope) {
            if (!allowed()) {
                return 0L;
            }
            unknownCalls++;
            return push(scope, UNKNOWN);
        }

        long enterBatch(Scope scope) {
            return allowed() ? push(scope, BATCH) : 0L;
        }

        long enterNested(Scope scope) {
            if (!allowed()) {
                return 0L;
            }
            // Without an enclosing scope the call is attributed to the unknown slot.
            if (depth == 0) {
                unknownCalls++;
                return push(scope, UNKNOWN);
            }
            // The nested scope is charged to the enclosing scope's actor, so a CLOTH_SKIN nested
            // under a known actor still yields a skin origin.
            return push(scope, stackActor[depth - 1]);
        }

        private long push(Scope scope, int actor) {
            // When the stack is full the call is only tallied; the returned 0 makes the matching
            // exit a no-op.
            if (depth == MAX_DEPTH) {
                scopeOverflow++;
                return 0L;
            }
            int slot = depth++;
            stackScope[slot] = scope.ordinal();
            stackActor[slot] = actor;
            // Scopes opened inside a render interval wait in PENDING until the interval ends.
            // PUPPET_TICK_BATCH always counts as outside, even during a frame.
            stackBucket[slot] = frame && scope != Scope.PUPPET_TICK_BATCH ? PENDING : OUTSIDE;
            // For example generation 3 and the seventh push give 0x3_00000007. The nonzero
            // generation keeps every live token distinct from the 0 returned for ignored calls.
            long token = (generation << 32) | (++serial & 0xffff_ffffL);
            tokens[slot] = token; starts[slot] = now();
            int index = scope.ordinal() * ACTORS + actor;
            calls[stackBucket[slot]][index]++;
            // Each index is listed once per frame, so framePost walks only the touched cells and
            // pendingTouched, sized to every cell, cannot overflow.
            if (stackBucket[slot] == PENDING && !pendingSeen[index]) {
                pendingSeen[index] = true;
                pendingTouched[pendingCount++] = index;
            }
            return token;
        }

        void exit(long token) {
            if (token == 0L || !allowed()) {
                return;
            }
            // Exits must be strictly last-in first-out. A token that is not on top, or that
            // belongs to a scope already closed by closeOpen, is counted stale and leaves the
            // stack unchanged.
            if (token >>> 32 != generation || depth == 0 || tokens[depth - 1] != token) {
                staleTokens++;
                return;
            }
            int slot = --depth;
            // Elapsed time is clamped at zero in case the clock goes backwards. Nested scopes each
            // add their full span, so totals overlap.
            nanos[stackBucket[slot]][stackScope[slot] * ACTORS + stackActor[slot]] +=
                    Math.max(0L, now() - starts[slot]);
        }

        void add(Counter counter, long amount) {
            // Counts arriving with no open scope are dropped rather than charged anywhere.
            if (!allowed() || depth == 0) {
                return;
            }
            int slot = depth - 1;
            // For example ZERO_DT (ordinal 7) in HAIR_SAMPLE for slot 5 lands at 521 * 39 + 7 =
            // 20326.
            counters[stackBucket[slot]][(stackScope[slot] * ACTORS + stackActor[slot]) * COUNTERS
                    + counter.ordinal()] += amount;
        }

        void resident(Resident kind, int count) {
            if (!allowed()) {
                return;
            }
            int i = kind.ordinal();
            // Only the first report of the window is kept as the start value; every report
            // overwrites the end value.
            if (!residentSeen[i]) {
                residentStart[i] = count; residentSeen[i] = true;
            }
            residentEnd[i] = count;
        }

        void framePre() {
            if (!allowed()) return;
            // A frame left without framePost is closed as partial first, so its pending work is
            // not merged into the new frame.
            if (frame) framePost(false);
            // Scopes still open at frame start are force-closed and counted as unbalanced, so no
            // scope spans a frame boundary.
            if (depth > 0) closeOpen();
            frame = true;
        }

        void framePost(boolean completed) {
            if (!allowed() || !frame) return;
            // Force-closing open scopes downgrades the frame to partial even if the caller
            // reported it completed.
            if (depth > 0) { closeOpen(); completed = false; }
            int target = completed ? COMPLETED : PARTIAL;
            for (int p = 0; p < pendingCount; p++) {
                int i = pendingTouched[p];
                calls[target][i] += calls[PENDING][i]; calls[PENDING][i] = 0L;
                nanos[target][i] += nanos[PENDING][i]; nanos[PENDING][i] = 0L;
                // Counts frames in which this cell had at least one call, giving the per-frame
                // denominator for the report.
                scopeFrames[target][i]++;
                for (int c = 0; c < COUNTERS; c++) {
                    // Each counter cell is moved and its PENDING value reset to zero, so the next
                    // frame starts from zero.
                    int j = i * COUNTERS + c; counters[target][j] += counters[PENDING][j]; counters[PENDING][j] = 0L;
                }
                pendingSeen[i] = false;
            }
            pendingCount = 0;
            if (completed) completedFrames++; else partialFrames++;
            frame = false;
        }

        private void closeOpen() {
            // All open scopes share one clock read as their end time, and each adds to the
            // unbalanced count.
            long end = now(); unbalancedScopes += depth;
            while (depth > 0) {
                int slot = --depth;
                nanos[stackBucket[slot]][stackScope[slot] * ACTORS + stackActor[slot]] +=
                        Math.max(0L, end - starts[slot]);
            }
        }

        Map<String, Object> end(boolean aborted) {
            if (!allowed()) return Map.of();
            // The open depth is captured before closing, so the report shows how many scopes were
            // still open when the window ended.
            int openAtEnd = depth; if (frame) framePost(false);
            if (depth > 0) closeOpen();
            // Clearing active makes active() false for the facade, so later calls do nothing until
            // the next beginWindow.
            active = false;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("schema", "bleachcraft-humanoid-work-v2"); result.put("enabled", true);
            result.put("auditSession", session); result.put("window", window); result.put("generation", generation); result.put("levelGeneration", level);
            result.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
            result.put("timer", "inclusive_elapsed_nanos_not_cpu_nested_scopes_overlap");
            result.put("frameAttribution", "render_interval_only; extraction_not_attributed");
            result.put("frameBoundary", "RenderFrameEvent.Pre_to_Post_render_interval_only");
            result.put("outsideAccounting", "client_ticks_and_gameRenderer.extract_precede_Pre; outside scopes have calls/window totals, no completed-frame denominator");
            result.put("unmeasuredCounters", List.of("SKIN_CACHE_HIT", "SKIN_CACHE_MISS", "PREPARATION", "STALE_REMOVED"));
            result.put("config", Map.of("property", PROPERTY, "actorLimit", MAX_ACTORS, "stackLimit", MAX_DEPTH));
            List<Map<String, Object>> actors = new ArrayList<>();
            for (int i = 0; i < actorCount; i++) actors.add(Map.of("slot", i, "uuid", new UUID(actorMost[i], actorLeast[i]).toString(), "entityId", entityIds[i], "channel", HumanoidPlayerRenderInstance.Channel.values()[channels[i]].name(), "discriminator", discriminator[i], "role", roles[i], "levelGeneration", level));
            result.put("actors", actors); result.put("unknownActorSlot", UNKNOWN); result.put("batchSlot", BATCH);
            List<Map<String, Object>> scopes = new ArrayList<>(); String[] buckets = {"outsideRenderInterval", "completedRenderIntervals", "partialRenderIntervals"};
            for (Scope scope : Scope.values()) {
                List<Map<String, Object>> values = new ArrayList<>();
                for (int b = 0; b < 3; b++) for (int actor = 0; actor < ACTORS; actor++) {
                    int i = scope.ordinal() * ACTORS + actor;
                    // Cells with no calls are omitted; the PENDING bucket is never reported
                    // because framePost has already emptied it.
                    if (calls[b][i] == 0L) continue;
                    Map<String, Long> counts = new LinkedHashMap<>();
                    for (Counter counter : Counter.values()) {
                        long count = counters[b][i * COUNTERS + counter.ordinal()];
                        if (count != 0L) counts.put(counter.name(), count);
                    }
                    Map<String, Object> sample = new LinkedHashMap<>(); sample.put("actorSlot", actor); sample.put("bucket", buckets[b]); sample.put("calls", calls[b][i]); sample.put("nanos", nanos[b][i]);
                    // Outside work has no frame count, so framesWithCalls appears only for the
                    // completed and partial buckets.
                    if (b != OUTSIDE) sample.put("framesWithCalls", scopeFrames[b][i]);
                    sample.put("counters", counts); values.add(sample);
                }
                scopes.add(Map.of("scope", scope.name(), "samples", values));
            }
            result.put("scopes", scopes); List<Map<String, Object>> residents = new ArrayList<>();
            for (Resident kind : Resident.values()) if (residentSeen[kind.ordinal()]) residents.add(Map.of("kind", kind.name(), "firstObserved", residentStart[kind.ordinal()], "lastObserved", residentEnd[kind.ordinal()]));
            result.put("residents", residents); result.put("residentSemantics", "first_and_last_observed_in_window_not_unobserved_cache_inventory");
            result.put("completedRenderIntervals", completedFrames); result.put("partialRenderIntervals", partialFrames); result.put("clockReads", clockReads); result.put("unknownCalls", unknownCalls); result.put("actorOverflow", actorOverflow); result.put("scopeOverflow", scopeOverflow); result.put("wrongThread", wrongThread); result.put("staleTokens", staleTokens); result.put("openScopesAtEnd", openAtEnd); result.put("unbalancedScopes", unbalancedScopes); result.put("aborted", aborted);
            // The window counts as complete only if it was not aborted and every anomaly tally,
            // partial frames included, stayed at zero.
            result.put("complete", !aborted && partialFrames == 0L && unknownCalls == 0L && actorOverflow == 0L && scopeOverflow == 0L && !wrongThread && staleTokens == 0L && unbalancedScopes == 0L);
            return result;
        }
    }
}
