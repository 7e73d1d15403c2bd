package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsBeats;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.network.HollowArtsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Hollow Arts: tracks the casts sent by the server and hands each one, every frame,
 * to the renderers registered for its move.
 */
public final class HollowArtsClient {

    /** Default effect colour. */
    public static final int DEFAULT_RGB = 0xFF2A3A;

    /** No cast is drawn further than this from the camera. */
    static final double VIEW = 160.0;

    /**
     * Renderers per move, kept in registration order. Several may share one move.
     */
    private static final Map<HollowArtsMath.Move, List<HollowArtsRenderer>> RENDERERS = new EnumMap<>(HollowArtsMath.Move.class);
    /**
     * Keyed by identity. A renderer that failed once stays off for the session on every move it is
     * registered for, such as the one shared by the three Escalon moves.
     */
    private static final Set<HollowArtsRenderer> BROKEN = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Insertion-ordered. A re-put under an existing key keeps its original slot, so casts are
     * drawn, and found by find, in start order.
     */
    private static final Map<Long, Cast> CASTS = new LinkedHashMap<>();
    private static boolean registered;

    private HollowArtsClient() {}

    public static void register() {
        // Guarded so that accept can call this on every payload without listeners or renderers
        // being added twice.
        if (registered) return;
        registered = true;
        HollowArtsVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(HollowArtsClient::tick);
        // Casts from the old world must not survive into the next connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CASTS.clear());
        registerRenderers();
    }

    /** Registers the built-in renderers. */
    private static void registerRenderers() {
        HollowArtsCasterHide.register();
        register(HollowArtsMath.Move.SONIDO, new HollowArtsSonidoRenderer());
        register(HollowArtsMath.Move.HIERRO, new HollowArtsHierroRenderer());
        register(HollowArtsMath.Move.CERO, new HollowArtsCeroRenderer());
        register(HollowArtsMath.Move.GRAN_REY, new HollowArtsGranReyRenderer());
        register(new HollowArtsEscalonadoRenderer(),
                 HollowArtsMath.Move.ESCALON_1,
                 HollowArtsMath.Move.ESCALON_2,
                 HollowArtsMath.Move.ESCALON_3);
        register(HollowArtsMath.Move.BALA, new HollowArtsBalaRenderer());
        register(HollowArtsMath.Move.OSCURAS, new HollowArtsOscurasRenderer());

        // Audit only, off by default. Enable with -Dbleachcraft.hollowArtsSmoke=true.
        if (Boolean.getBoolean("bleachcraft.hollowArtsSmoke")) {
            // The same smoke renderer instance is added to every move.
            register(new HollowArtsSmokeRenderer(), HollowArtsMath.Move.values());
        }
    }

    /** Register a renderer for a move. Several renderers may share a move. */
    public static synchronized void register(HollowArtsMath.Move move, HollowArtsRenderer renderer) {
        // Null moves or renderers are ignored without error.
        if (move == null || renderer == null) return;
        RENDERERS.computeIfAbsent(move, m -> new ArrayList<>()).add(renderer);
    }

    public static void register(HollowArtsRenderer renderer, HollowArtsMath.Move... moves) {
        for (HollowArtsMath.Move m : moves) register(m, renderer);
    }

    public static List<HollowArtsRenderer> renderers(HollowArtsMath.Move move) {
        // A read-only view of the live list, so later registrations for the move show through. A
        // move with none gives an empty list.
        return Collections.unmodifiableList(RENDERERS.getOrDefault(move, List.of()));
    }

    /** The caster's frame as a value object, so a renderer never juggles loose doubles. */
    public record Frame(Vec3 feet, float yaw) {

        public Vec3 toWorld(double[] p) { return HollowArtsMath.toWorld(p, feet, yaw); }

        public Vec3 toWorld(double x, double y, double z) { return HollowArtsMath.toWorld(x, y, z, feet, yaw); }

        public double[] toFrame(Vec3 world) { return HollowArtsMath.toFrame(world, feet, yaw); }

        public Vec3 dirToWorld(double[] d) { return HollowArtsMath.dirToWorld(d[0], d[1], d[2], yaw); }

        public double[] dirToFrame(Vec3 d) { return HollowArtsMath.dirToFrame(d, yaw); }
    }

    /** A settled impact, in both the server clock and the move's lab clock. */
    public record Hit(long tick, double labTick, Vec3 target, int targetId, int value) {

        public double[] inFrame(Frame f) { return HollowArtsPayload.finite(target) ? f.toFrame(target) : null; }
    }

    /** One aim update, for the moves which steer throughout. */
    public record Aim(double labTick, Frame frame, Vec3 target, int targetId) {

        public double[] targetInFrame() {
            return HollowArtsPayload.finite(target) ? frame.toFrame(target) : null;
        }
    }

    /**
     * One cast. The renderers read it and own nothing between ticks.
     *
     * <p>A renderer must read {@link #frame()} rather than caching one: it follows the caster for
     * aiming moves.</p>
     */
    public static final class Cast {

        public final int casterId;
        public final int castId;
        public final HollowArtsMath.Move move;
        /** Server game time the cast started. */
        public final long tick;
        /** Where the cast was made. */
        public final Vec3 feet;
        public final float yaw;
        /** Where the target stood when sent. It may be stale by the time the effect is seen. */
        public final Vec3 target;
        public final int targetId;
        public final int value;
        public final int rgb;
        /** The caster's frame, re-pointed every frame while the cast is aiming. */
        private Frame frame;
        private final boolean aiming;
        private final List<Hit> hits = new ArrayList<>();
        private final List<Aim> aims = new ArrayList<>();
        private long endTick = Long.MIN_VALUE;

        Cast(HollowArtsPayload p) {
            casterId = p.casterId();
            castId = p.castId();
            move = HollowArtsMath.Move.of(p.move());
            tick = p.tick();
            feet = p.feet();
            yaw = p.yaw();
            target = p.target();
            targetId = p.targetId();
            value = p.value();
            rgb = p.rgb();
            frame = new Frame(feet, yaw);
            // Fixed at creation. Only moves with a non-negative aim-fire beat follow the caster.
            aiming = HollowArtsBeats.aimFire(move) >= 0;
        }

        /** A copy of a cast re-pointed at the payload's position, facing and target. */
        Cast(Cast c, HollowArtsPayload p) {
            casterId = c.casterId;
            castId = c.castId;
            move = c.move;
            tick = c.tick;
            feet = p.feet();
            yaw = p.yaw();
            target = p.target();
            targetId = p.targetId();
            value = c.value;
            rgb = c.rgb;
            frame = new Frame(feet, yaw);
            aiming = false; // A re-pointed cast no longer follows the caster.
            // Hits and the end carry over into the copy, but recorded aims do not.
            hits.addAll(c.hits);
            endTick = c.endTick;
        }

        /** The latest aim within half a tick of the given lab time, or null. */
        public Aim aimOn(double labTick) {
            for (int i = aims.size() - 1; i >= 0; i--) {
                // Searches newest first. The match is strictly within 0.5, so an aim exactly half
                // a tick away is not returned.
                if (Math.abs(aims.get(i).labTick() - labTick) < 0.5) return aims.get(i);
            }
            return null;
        }

        /** Re-point the frame at the caster as drawn this frame, while aiming and not yet ended. */
        void follow(float partial) {
            if (!aiming || ended()) return;
            Entity e = caster();
            if (e instanceof LivingEntity living) {
                // Uses the interpolated head yaw, not the body yaw, for the facing.
                frame = new Frame(living.getPosition(partial),
                        Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot));
            }
        }

        /** The caster's frame. Read it each frame; never hold a copy. */
        public Frame frame() { return frame; }

        /** The move's lab clock now, for sampling clips. */
        public double labTick(float partial) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return move.labOffset;
            // Example: cast tick 100, game time 110, partial 0.5, labOffset 4 gives 10 + 0.5 + 4 =
            // 14.5. Without a level it stays at the cast's start, labOffset.
            return (mc.level.getGameTime() - tick) + partial + move.labOffset;
        }

        /** The lab clock at an arbitrary server tick — for timestamping hits and the end. */
        public double labTickOf(long serverTick) { return (serverTick - tick) + move.labOffset; }

        public boolean hasTarget() { return HollowArtsPayload.finite(target); }

        public double[] targetInFrame() { return hasTarget() ? frame.toFrame(target) : null; }

        /** True for the moves which aim; fixed when the cast is created. */
        public boolean aiming() { return aiming; }

        public List<Hit> hits() { return Collections.unmodifiableList(hits); }

        /** The latest hit carrying a given value, or null. */
        public Hit hit(int value) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                if (hits.get(i).value() == value) return hits.get(i);
            }
            return null;
        }

        public boolean ended() { return endTick != Long.MIN_VALUE; }

        /** The lab time the move ended; NaN while it still runs. */
        public double endLab() { return ended() ? labTickOf(endTick) : Double.NaN; }

        public Entity caster() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null ? null : mc.level.getEntity(casterId);
        }

        public Vec3 casterFeet(float partial) {
            Entity e = caster();
            return e == null ? feet : e.getPosition(partial);
        }

        public Frame liveFrame(float partial) {
            // Live feet but the yaw sent at cast time.
            return new Frame(casterFeet(partial), yaw);
        }

        public HollowArtsMath.Fist fist(double labTick, boolean right) {
            // The clip is sampled in ticks since the cast started, without the lab offset.
            return HollowArtsMath.fist(move.clip, labTick - move.labOffset, right);
        }

        /**
         * How long a renderer keeps drawing this cast: the longest length any of its renderers
         * reports, or {@link #defaultLength} when none is registered or one fails.
         */
        double length() {
            List<HollowArtsRenderer> list = RENDERERS.get(move);
            if (list == null || list.isEmpty()) return defaultLength();
            // Starts at zero, so a renderer reporting a negative length cannot shorten the result
            // below zero.
            double len = 0;
            for (HollowArtsRenderer r : list) {
                try {
                    len = Math.max(len, r.length(this));
                } catch (RuntimeException e) {
                    len = Math.max(len, defaultLength());
                }
            }
            return len;
        }

        /** Fallback drawing length per move, cut at the end once the move has ended. */
        public double defaultLength() {
            double len = switch (move) {
                case CERO -> 60;
                case BALA -> 36;
                case SONIDO -> 40;
                case GRAN_REY -> 110;
                case OSCURAS -> 162;
                case ESCALON_1, ESCALON_2, ESCALON_3 -> 86;
                // Grows with the value past 42.
                case HIERRO -> 80 + Math.max(0, value - 42);
            };
            // Once ended, the length is cut to the end's lab time. HIERRO at value 50 runs 88
            // ticks, or fewer if it ended sooner.
            return ended() ? Math.min(len, endLab()) : len;
        }
    }

    private static long key(int casterId, int castId, int move) {
        // Caster id fills the upper 32 bits, the cast id's low 24 bits sit above the move's low 8
        // bits. Cast ids that differ only above bit 23 share a key.
        return ((long) casterId << 32) ^ ((long) (castId & 0xFFFFFF) << 8) ^ (move & 0xFF);
    }

    /** Apply one payload: 0 starts a cast, 1 records a hit, 2 records the end, 3 aims or re-points. */
    public static void accept(HollowArtsPayload payload) {
        // Payloads may arrive before anything registered the client, so registration happens here
        // lazily.
        register();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long k = key(payload.casterId(), payload.castId(), payload.move());
        // Only kinds 0 to 2 are counted. Aim updates and unknown kinds leave the counters alone.
        if (payload.kind() >= 0 && payload.kind() < 3) {
            CUES.computeIfAbsent(HollowArtsMath.Move.of(payload.move()), m -> new int[3])[payload.kind()]++;
        }
        switch (payload.kind()) {
            case 0 -> {
                Cast c = new Cast(payload);
                // A repeated start for the same key replaces the earlier cast and its hits.
                CASTS.put(k, c);
                // Hold the caster's facing until the move fires, or through the whole clip for the
                // moves which aim throughout.
                int fire = HollowArtsBeats.aimsThrough(c.move) ? HollowArtsBeats.clipTicks(c.move)
                        : HollowArtsBeats.aimFire(c.move);
                // A non-positive tick count means no facing hold.
                if (fire > 0) AbilityFacingHold.track(c.casterId, c.tick + fire);
            }
            case 1 -> {
                // Hits and ends for casts never started on this client are dropped.
                Cast c = CASTS.get(k);
                if (c != null) {
                    c.hits.add(new Hit(payload.tick(), c.labTickOf(payload.tick()), payload.target(), payload.targetId(), payload.value()));
                }
            }
            case 2 -> {
                Cast c = CASTS.get(k);
                // A cast only ever ends once.
                if (c != null && !c.ended()) c.endTick = payload.tick();
            }
            case 3 -> {
                Cast c = CASTS.get(k);
                // Moves that aim throughout collect aim samples. Any other move is replaced by a
                // re-pointed copy that no longer follows the caster.
                if (c != null && HollowArtsBeats.aimsThrough(c.move)) {
                    c.aims.add(new Aim(c.labTickOf(payload.tick()), new Frame(payload.feet(), payload.yaw()),
                            payload.target(), payload.targetId()));
                } else if (c != null) {
                    // Re-point the cast at the caster as they stand now.
                    CASTS.put(k, new Cast(c, payload));
                }
            }
            default -> { }
        }
    }

    public static Collection<Cast> casts() { return Collections.unmodifiableCollection(CASTS.values()); }

    public static Cast find(int casterId, HollowArtsMath.Move move) {
        Cast found = null;
        for (Cast c : CASTS.values()) {
            if (c.casterId == casterId && c.move == move) found = c; // the most recent
        }
        return found;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level drops every cast.
            CASTS.clear();
            return;
        }
        // Drop casts once they are past their drawing length.
        CASTS.values().removeIf(c -> c.labTick(0) > c.length() + 1);
    }

    /** Draws every live cast for this frame. */
    static void frame(HollowArtsDraw draw, float partial) {
        if (CASTS.isEmpty()) return;
        Vec3 camera = draw.camera();
        for (Cast c : CASTS.values()) {
            List<HollowArtsRenderer> list = RENDERERS.get(c.move);
            if (list == null || list.isEmpty()) continue;
            double t = c.labTick(partial);
            // Skips casts whose start tick the client's clock has not reached yet.
            if (t < c.move.labOffset) continue;
            // Skip casts out of view range, measured from where the cast was made.
            if (c.feet.distanceTo(camera) > VIEW) continue;
            for (HollowArtsRenderer r : list) {
                if (BROKEN.contains(r)) continue;
                try {
                    // Each renderer stops at its own length.
                    if (t > r.length(c)) continue;
                    // Re-pointed before beginCast so that the draw and the renderer see this
                    // frame's caster position.
                    c.follow(partial);
                    draw.beginCast(c.frame.feet(), c.frame.yaw());
                    r.render(c, t, c.frame, draw);
                    if (AUDIT_COUNTERS) {
                        DRAWS.merge(r.getClass().getSimpleName() + "/" + c.move.name().toLowerCase(), 1, Integer::sum);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // A failing renderer is switched off for the session and recorded, so the others keep drawing.
                    BROKEN.add(r);
                    FAILURES.add(r.getClass().getSimpleName() + " (" + c.move + " t" + Math.round(t) + "): " + failure);
                    BleachcraftMod.LOGGER.warn("Hollow Arts renderer failure", failure);
                    BleachcraftMod.LOGGER.warn("Hollow Arts renderer {} switched off for this session ({}): {}",
                            r.getClass().getSimpleName(), c.move, failure.toString());
                }
            }
        }
        // Runs once after all casts, including when no renderer drew.
        draw.inWorld();
    }

    // Cues received on this client, counted per move and kind.
    private static final Map<HollowArtsMath.Move, int[]> CUES = new EnumMap<>(HollowArtsMath.Move.class);
    private static final Map<String, Integer> DRAWS = new LinkedHashMap<>();

    public static int[] debugCues(HollowArtsMath.Move move) {
        // A copy, so callers cannot change the counts. A move with no cues gives zeros.
        return CUES.getOrDefault(move, new int[3]).clone();
    }

    /** Whether draws are counted per renderer and move; set by the bleachcraft.hollowArtsAudit property. */
    // Counting costs a string build and a boxed merge per renderer per frame, so it stays behind the audit.
    private static final boolean AUDIT_COUNTERS = !System.getProperty("bleachcraft.hollowArtsAudit", "").isEmpty();

    /**
     * A copy, in first-drawn order.
     */
    public static Map<String, Integer> debugDraws() { return new LinkedHashMap<>(DRAWS); }

    private static final java.util.List<String> FAILURES = new ArrayList<>();

    public static java.util.List<String> debugFailures() { return new ArrayList<>(FAILURES); }

    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Cast c : CASTS.values()) {
            // A comma goes before every entry but the first.
            casts.append(casts.isEmpty() ? "" : ",")
                    .append(c.move.name().toLowerCase())
                    .append('#')
                    .append(c.castId);
        }
        return "casts [" + casts + "] renderers " + RENDERERS.values().stream().mapToInt(java.util.List::size).sum()
                + " broken " + BROKEN.size() + " batch " + (HollowArtsVfxBatch.enabled() ? "on" : "off");
    }
}
