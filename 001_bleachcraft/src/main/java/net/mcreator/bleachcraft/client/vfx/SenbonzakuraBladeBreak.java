package net.mcreator.bleachcraft.client.vfx;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state for the Senbonzakura blade-break phase: per-entity break
 * start ticks, the last measured blade line, and which entities currently hold
 * their blade out.
 *
 * {@link #glow} / {@link #left} turn a break age from {@link #age} into the
 * glow ramp and the fraction of the band swarm still to appear.
 */
public final class SenbonzakuraBladeBreak {

    private SenbonzakuraBladeBreak() {}

    /** Break timeline: glow ramp start, shatter start, band count. */
    public static final int GLOW_FROM = 1;
    public static final int BREAK = 6;
    public static final int BANDS = 7;

    public static final int GLOW_RGB = 0xFFD1E6;

    /** Ticks past the end of the bands before {@link #age} prunes a start entry. */
    private static final int KEEP = 60;
    /** A measured line older than this many ticks counts as stale. */
    private static final int MEASURE_FRESH = 3;

    /** entity id -> game tick the break timer started. */
    private static final Map<Integer, Long> STARTS = new ConcurrentHashMap<>();
    /** entity id -> last measured blade line (world space). */
    private static final Map<Integer, Line> LINES = new ConcurrentHashMap<>();
    /** Entity ids whose blade is currently marked as held out. */
    private static final Set<Integer> TRACKED = ConcurrentHashMap.newKeySet();

    private record Line(Vec3 base, Vec3 tip, long tick) {
    }

    /** Starts the break timer for an entity. */
    public static void start(int entityId, long gameTime) {
        STARTS.put(entityId, gameTime);
        // New break cycle: a line buffered during the previous blade must not
        // count as fresh for this one.
        LINES.remove(entityId);
    }

    /**
     * Elapsed break ticks for the entity, or -1 when not in a break phase.
     * Negative ages and ages past the break are rejected; expired start
     * entries are pruned.
     */
    public static double age(int entityId, double now) {
        Long start = STARTS.get(entityId);
        if (start == null) return -1;
        double t = now - start;
        // A start entry is valid from tick 0 to BREAK + BANDS + KEEP (6 + 7 + 60 = 73); a start in
        // the future returns -1 but is kept, only an expired one is pruned.
        if (t < 0 || t > BREAK + BANDS + KEEP) {
            if (t > BREAK + BANDS + KEEP) {
                STARTS.remove(entityId);
                // Drop the line too unless the blade is still tracked.
                if (!TRACKED.contains(entityId)) LINES.remove(entityId);
            }
            return -1;
        }
        return t;
    }

    /** 0 before GLOW_FROM, then climbs to 1 over 5 ticks. */
    public static double glow(double t) {
        if (t < GLOW_FROM) return 0;
        // At t = 3.5 this gives (3.5 - 1) / 5 = 0.5; the ramp is full from t = 6, the same tick
        // the shatter starts.
        return Math.min(1, (t - GLOW_FROM) / Math.max(1, 5));
    }

    /** Fraction (1 → 0) of the sequential band swarm still to appear at age t. */
    public static double left(double t) {
        if (t < BREAK) return 1;
        // The shatter shows one band per tick from BREAK on; at t = 8.5 the band is 2, so 1 - 3/7
        // ≈ 0.571 of the swarm is still to appear, and from t = 12 on the result is 0.
        int band = (int) Math.floor(t - BREAK);
        return Math.max(0, 1 - (band + 1) / (double) BANDS);
    }

    /** Stores the blade line for an entity that is breaking or tracked. */
    public static void measure(int entityId, Vec3 base, Vec3 tip) {
        // Lines are buffered only while a break timer runs or the blade is tracked, so a stray
        // measure cannot leave an entry nobody removes.
        if ((!STARTS.containsKey(entityId) && !TRACKED.contains(entityId)) || base == null || tip == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level the line is stamped tick 0, which reads as stale once a level with a
        // later game time exists.
        LINES.put(entityId, new Line(base, tip, level == null ? 0L : level.getGameTime()));
    }

    /** The freshly buffered blade line rebased into the anchor's frame, or null when stale/absent. */
    static SenbonzakuraPetalMotion.Blade bladeIn(SenbonzakuraPetalParticle.Frame frame, int entityId) {
        Line l = LINES.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        // A line is fresh for MEASURE_FRESH (3) ticks after it was measured; measured at 100, it
        // is still used at 103 and dropped at 104.
        if (l == null || mc.level == null || mc.level.getGameTime() - l.tick() > MEASURE_FRESH) return null;
        return new SenbonzakuraPetalMotion.Blade(frame.toLocal(l.base()), frame.toLocal(l.tip()), 0);
    }

    /** Marks or unmarks an entity's blade as held out. */
    public static void track(int entityId, boolean on) {
        if (on) {
            TRACKED.add(entityId);
            return;
        }
        // The line is kept while a break phase still holds a start entry; age drops it once that
        // entry expires.
        if (TRACKED.remove(entityId) && !STARTS.containsKey(entityId)) {
            // No break phase needs the line any more: drop it.
            LINES.remove(entityId);
        }
    }

    /** Whether the entity's blade is currently marked as held out. */
    public static boolean tracked(int entityId) {
        return TRACKED.contains(entityId);
    }

    /**
     * The buffered blade line in world space (base then tip written into
     * {@code out}), with the same freshness window as {@link #bladeIn}.
     */
    static boolean lineInWorld(int entityId, double[] out) {
        Line l = LINES.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        // Same freshness rule as bladeIn, so both views agree on whether a line exists; out must
        // hold at least six values.
        if (l == null || mc.level == null || mc.level.getGameTime() - l.tick() > MEASURE_FRESH) return false;
        out[0] = l.base().x;
        out[1] = l.base().y;
        out[2] = l.base().z;
        out[3] = l.tip().x;
        out[4] = l.tip().y;
        out[5] = l.tip().z;
        return true;
    }

    /** Drops every timer, buffered line and tracked id. */
    public static void clear() {
        STARTS.clear();
        LINES.clear();
        TRACKED.clear();
    }
}
