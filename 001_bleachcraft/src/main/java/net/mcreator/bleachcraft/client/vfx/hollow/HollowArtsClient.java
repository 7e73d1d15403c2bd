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
 * Client-side state for Hollow Arts casts: every cast and hit the server sends is kept here and
 * handed to the registered renderers on the cast's own clip clock.
 *
 * The clip time is (world game time - start tick + partialTick) plus the move's fixed offset.
 */
public final class HollowArtsClient {

    public static final int DEFAULT_RGB = 0xFF2A3A;

    /** Casts whose feet are farther than this from the camera are not drawn. */
    static final double VIEW = 160.0;

    private static final Map<HollowArtsMath.Move, List<HollowArtsRenderer>> RENDERERS = new EnumMap<>(HollowArtsMath.Move.class);
    private static final Set<HollowArtsRenderer> BROKEN = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Long, Cast> CASTS = new LinkedHashMap<>();
    private static boolean registered;

    private HollowArtsClient() {
    }

    /** Idempotent. */
    public static void register() {
        // This guard makes repeated calls a no-op. accept() calls register() on every message, so
        // without it listeners and renderers would be added again each time.
        if (registered)
            return;
        registered = true;
        HollowArtsVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(HollowArtsClient::tick);
        // Casts are cleared on logout so a new connection starts with an empty map.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CASTS.clear());
        registerRenderers();
    }

    /** The built-in layers, added through {@link #register}. */
    private static void registerRenderers() {
        // Caster hiding registers before the effect layers.
        HollowArtsCasterHide.register();
        register(HollowArtsMath.Move.SONIDO, new HollowArtsSonidoRenderer());
        register(HollowArtsMath.Move.HIERRO, new HollowArtsHierroRenderer());
        register(HollowArtsMath.Move.CERO, new HollowArtsCeroRenderer());
        register(HollowArtsMath.Move.GRAN_REY, new HollowArtsGranReyRenderer());
        register(new HollowArtsEscalonadoRenderer(),
                HollowArtsMath.Move.ESCALON_1, HollowArtsMath.Move.ESCALON_2, HollowArtsMath.Move.ESCALON_3);
        register(HollowArtsMath.Move.BALA, new HollowArtsBalaRenderer());
        register(HollowArtsMath.Move.OSCURAS, new HollowArtsOscurasRenderer());
        // Smoke layer over every move, only when the system property is set.
        if (Boolean.getBoolean("bleachcraft.hollowArtsSmoke"))
            register(new HollowArtsSmokeRenderer(), HollowArtsMath.Move.values());
    }

    /** Compose a layer into a move. Additive and non-exclusive: order is registration order. */
    public static synchronized void register(HollowArtsMath.Move move, HollowArtsRenderer renderer) {
        if (move == null || renderer == null)
            return;
        RENDERERS.computeIfAbsent(move, m -> new ArrayList<>()).add(renderer);
    }

    public static void register(HollowArtsRenderer renderer, HollowArtsMath.Move... moves) {
        for (HollowArtsMath.Move m : moves)
            register(m, renderer);
    }

    /** The layers registered for a move. */
    public static List<HollowArtsRenderer> renderers(HollowArtsMath.Move move) {
        // Returns the live list in a read-only view, so layers added later show through it.
        return Collections.unmodifiableList(RENDERERS.getOrDefault(move, List.of()));
    }

    // ----- the frame a cast is drawn in --------------------------------------------------------

    /** The frame a cast is drawn in: feet position and yaw. */
    public record Frame(Vec3 feet, float yaw) {

        /** A frame point [x, y, z] to world coordinates. */
        public Vec3 toWorld(double[] p) {
            return HollowArtsMath.toWorld(p, feet, yaw);
        }

        public Vec3 toWorld(double x, double y, double z) {
            return HollowArtsMath.toWorld(x, y, z, feet, yaw);
        }

        public double[] toFrame(Vec3 world) {
            return HollowArtsMath.toFrame(world, feet, yaw);
        }

        public Vec3 dirToWorld(double[] d) {
            return HollowArtsMath.dirToWorld(d[0], d[1], d[2], yaw);
        }

        public double[] dirToFrame(Vec3 d) {
            return HollowArtsMath.dirToFrame(d, yaw);
        }
    }

    /** A hit reported by the server, kept with its clip time. */
    public record Hit(long tick, double labTick, Vec3 target, int targetId, int value) {

        public double[] inFrame(Frame f) {
            // Returns null when the target is not finite.
            return HollowArtsPayload.finite(target) ? f.toFrame(target) : null;
        }
    }

    /** One aimed firing: the frame of the received message, on the clip clock. */
    public record Aim(double labTick, Frame frame, Vec3 target, int targetId) {

        public double[] targetInFrame() {
            return HollowArtsPayload.finite(target) ? frame.toFrame(target) : null;
        }
    }

    /** The live scene of one cast as the client holds it. */
    public static final class Cast {

        public final int casterId;
        public final int castId;
        public final HollowArtsMath.Move move;
        /** World game-time of the cast's initiating message. */
        public final long tick;
        public final Vec3 feet;
        public final float yaw;
        public final Vec3 target;
        public final int targetId;
        public final int value;
        public final int rgb;
        /** The frame the cast is drawn in; follows the caster while aiming. */
        private Frame frame;
        /** Moves with an aim window follow the caster's head until the cast ends. */
        private final boolean aiming;
        private final List<Hit> hits = new ArrayList<>();
        /** Aimed firings received for this cast, in arrival order. */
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
            aiming = HollowArtsBeats.aimFire(move) >= 0;
        }

        /** Re-anchors a cast at a new frame, keeping its identity, hits and end. */
        Cast(Cast first, HollowArtsPayload p) {
            casterId = first.casterId;
            castId = first.castId;
            move = first.move;
            tick = first.tick;
            feet = p.feet();
            yaw = p.yaw();
            target = p.target();
            targetId = p.targetId();
            value = first.value;
            rgb = first.rgb;
            frame = new Frame(feet, yaw);
            // Forcing aiming off here keeps follow() from dragging the new frame back onto the
            // caster's head.
            aiming = false; // a re-anchored cast stays locked to its frame
            hits.addAll(first.hits);
            endTick = first.endTick;
        }

        /** The aimed firing at {@code labTick} (±0.5), or null. */
        public Aim aimOn(double labTick) {
            // The search goes newest first, so when two firings lie within half a tick, the later
            // arrival wins.
            for (int i = aims.size() - 1; i >= 0; i--)
                if (Math.abs(aims.get(i).labTick() - labTick) < 0.5)
                    return aims.get(i);
            return null;
        }

        /** While aiming and not ended, moves the frame to the caster's live position and head yaw. */
        void follow(float partialTick) {
            // Following stops once the cast ends or the caster is not a loaded living entity. The
            // frame then stays at its last followed position.
            if (!aiming || ended() || !(caster() instanceof LivingEntity e))
                return;
            frame = new Frame(e.getPosition(partialTick), Mth.rotLerp(partialTick, e.yHeadRotO, e.yHeadRot));
        }

        public Frame frame() {
            return frame;
        }

        /** The clip clock now. */
        public double labTick(float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            // With no level, the clock reads exactly the offset, the earliest time at which
            // frame() draws.
            if (mc.level == null)
                return move.labOffset;
            // Worked example: with a start tick of 100, a game time of 130, a partialTick of 0.5
            // and an offset of 4, the clip time is 34.5.
            return mc.level.getGameTime() - tick + partialTick + move.labOffset;
        }

        public double labTickOf(long serverTick) {
            return serverTick - tick + move.labOffset;
        }

        public boolean hasTarget() {
            return HollowArtsPayload.finite(target);
        }

        public double[] targetInFrame() {
            return hasTarget() ? frame.toFrame(target) : null;
        }

        public List<Hit> hits() {
            return Collections.unmodifiableList(hits);
        }

        /** The latest hit carrying {@code value}, or null. */
        public Hit hit(int value) {
            for (int i = hits.size() - 1; i >= 0; i--)
                if (hits.get(i).value() == value)
                    return hits.get(i);
            return null;
        }

        /** An end message has arrived for this cast. */
        public boolean ended() {
            return endTick != Long.MIN_VALUE;
        }

        /** The end tick on the clip clock (NaN while open). */
        public double endLab() {
            return ended() ? labTickOf(endTick) : Double.NaN;
        }

        /** The caster entity, or null once unloaded. */
        public Entity caster() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null ? null : mc.level.getEntity(casterId);
        }

        public Vec3 casterFeet(float partialTick) {
            Entity e = caster();
            return e == null ? feet : e.getPosition(partialTick);
        }

        public Frame liveFrame(float partialTick) {
            return new Frame(casterFeet(partialTick), yaw);
        }

        /** Fist pose at a clip time. */
        public HollowArtsMath.Fist fist(double labTick, boolean right) {
            // The fist clip is sampled without the offset, so clip time equal to the offset maps
            // to clip pose zero.
            return HollowArtsMath.fist(move.clip, labTick - move.labOffset, right);
        }

        /** Fallback length of the move on the clip clock, capped at the end tick once the cast has ended. */
        public double defaultLength() {
            double len = switch (move) {
                case CERO -> 60;
                case BALA -> 36;
                case SONIDO -> 40;
                case GRAN_REY -> 110;
                case OSCURAS -> 183;
                case ESCALON_1, ESCALON_2, ESCALON_3 -> 86;
                // Hierro lasts 80 ticks plus every point of value above 42. For example, a value
                // of 50 gives 88, while values of 42 or less give 80.
                case HIERRO -> 80 + Math.max(0, value - 42);
            };
            // While the cast is open, endLab() is NaN, so the cap is applied only after an end
            // message.
            return ended() ? Math.min(len, endLab()) : len;
        }

        /** The longest length among the move's renderers, or the default when there are none. */
        double length() {
            List<HollowArtsRenderer> list = RENDERERS.get(move);
            if (list == null || list.isEmpty())
                return defaultLength();
            double len = 0;
            for (HollowArtsRenderer r : list)
                try {
                    // A renderer whose length throws falls back to the default length rather than
                    // aborting the expiry check. The result is the maximum over all layers, so the
                    // longest layer decides when the cast expires.
                    len = Math.max(len, r.length(this));
                } catch (RuntimeException ignored) {
                    len = Math.max(len, defaultLength());
                }
            return len;
        }
    }

    private static long key(int casterId, int castId, int move) {
        // Packs caster, cast and move into one map key: casterId fills the high 32 bits, the low
        // 24 bits of castId sit in bits 8 to 31, and the low 8 bits of move sit in bits 0 to 7.
        // For example, casterId 1, castId 2 and move 3 give 0x1_0000_0203. Higher bits of castId
        // or move are dropped, so ids that differ only there share a key.
        return ((long) casterId << 32) ^ ((long) (castId & 0xFF_FFFF) << 8) ^ (move & 0xFF);
    }

    // ----- intake ------------------------------------------------------------------------------

    public static void accept(HollowArtsPayload payload) {
        register();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        long k = key(payload.casterId(), payload.castId(), payload.move());
        int kind = payload.kind();
        // Only the kinds 0, 1 and 2 are counted, matching the three slots of the array. Kind 3 and
        // unknown kinds are not tallied.
        if (kind >= 0 && kind < 3)
            CUES.computeIfAbsent(HollowArtsMath.Move.of(payload.move()), m -> new int[3])[kind]++;
        switch (payload.kind()) {
            case 0 -> {
                Cast c = new Cast(payload);
                // A repeated start message with the same key replaces the cast, discarding its
                // hits, aims and end.
                CASTS.put(k, c);
                // Hold the caster's facing until the move fires (through the whole clip for
                // moves that aim throughout).
                int fire = HollowArtsBeats.aimsThrough(c.move)
                        ? HollowArtsBeats.clipTicks(c.move) : HollowArtsBeats.aimFire(c.move);
                if (fire > 0)
                    AbilityFacingHold.track(c.casterId, c.tick + fire);
            }
            case 1 -> {
                Cast c = CASTS.get(k);
                if (c != null)
                    c.hits.add(new Hit(payload.tick(), c.labTickOf(payload.tick()),
                            payload.target(), payload.targetId(), payload.value()));
            }
            case 2 -> {
                Cast c = CASTS.get(k);
                // Only the first end message counts. A later end message cannot move the end tick.
                if (c != null && !c.ended())
                    c.endTick = payload.tick();
            }
            case 3 -> {
                Cast c = CASTS.get(k);
                // When a cast is missing, for example because it was never started or was already
                // expired, hits, ends and aims for it are ignored.
                if (c != null && HollowArtsBeats.aimsThrough(c.move)) {
                    // Moves that aim throughout record each firing with its own frame, so an
                    // earlier beam's geometry never moves.
                    c.aims.add(new Aim(c.labTickOf(payload.tick()),
                            new Frame(payload.feet(), payload.yaw()), payload.target(), payload.targetId()));
                } else if (c != null) {
                    // A non-aiming re-anchor swaps in a new Cast under the same key. Aims
                    // collected on the old object are not carried over, because the copy
                    // constructor only copies hits and the end tick.
                    CASTS.put(k, new Cast(c, payload));
                }
            }
            default -> {
            }
        }
    }

    // ----- views -------------------------------------------------------------------------------

    public static Collection<Cast> casts() {
        return Collections.unmodifiableCollection(CASTS.values());
    }

    public static Cast find(int casterId, HollowArtsMath.Move move) {
        Cast found = null;
        for (Cast c : CASTS.values())
            if (c.casterId == casterId && c.move == move)
                found = c;
        return found;
    }

    // ----- lifecycle ---------------------------------------------------------------------------

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            CASTS.clear();
            return;
        }
        // A cast is dropped one clip tick after its longest renderer length. Since length() is
        // capped at the end tick once ended, an end message shortens its life. With no level the
        // map is cleared instead, since casts belong to the level they came from.
        CASTS.values().removeIf(c -> c.labTick(0) > c.length() + 1);
    }

    // ----- the draw hook -----------------------------------------------------------------------

    /** Draws every live cast within view; a renderer that throws is switched off. */
    static void frame(HollowArtsDraw draw, float partialTick) {
        if (CASTS.isEmpty())
            return;
        Vec3 camera = draw.camera();
        for (Cast c : CASTS.values()) {
            List<HollowArtsRenderer> list = RENDERERS.get(c.move);
            if (list == null || list.isEmpty())
                continue;
            double t = c.labTick(partialTick);
            // Nothing is drawn before the move's offset on the clip clock. The view test measures
            // from the cast's initial feet, not the followed frame.
            if (t < c.move.labOffset || c.feet.distanceTo(camera) > VIEW)
                continue;
            for (HollowArtsRenderer r : list) {
                if (BROKEN.contains(r))
                    continue;
                try {
                    // Each layer has its own length, so one layer can finish while others on the
                    // same cast keep drawing. A throw from length() also marks the layer broken.
                    if (t > r.length(c))
                        continue;
                    // follow() must run before beginCast so that the draw origin and the frame
                    // passed to render agree. It runs once per layer, but it is cheap and its
                    // result is identical within one frame.
                    c.follow(partialTick); // aim the frame at the live caster, then draw
                    draw.beginCast(c.frame.feet(), c.frame.yaw());
                    r.render(c, t, c.frame, draw);
                    if (AUDIT_COUNTERS)
                        DRAWS.merge(r.getClass().getSimpleName() + "/" + c.move.name().toLowerCase(), 1, Integer::sum);
                } catch (RuntimeException | LinkageError failure) {
                    BROKEN.add(r);
                    FAILURES.add(r.getClass().getSimpleName() + " (" + c.move + " t" + Math.round(t) + "): " + failure);
                    BleachcraftMod.LOGGER.warn("Hollow Arts renderer failure", failure);
                    BleachcraftMod.LOGGER.warn("Hollow Arts renderer {} switched off for this session ({}): {}",
                            r.getClass().getSimpleName(), c.move, failure.toString());
                }
            }
        }
        draw.inWorld();
    }

    // ----- audit -------------------------------------------------------------------------------

    private static final Map<HollowArtsMath.Move, int[]> CUES = new EnumMap<>(HollowArtsMath.Move.class);
    private static final Map<String, Integer> DRAWS = new LinkedHashMap<>();
    /** Off unless the bleachcraft.hollowArtsAudit property is set: the DRAWS counter costs one map write per layer per frame. */
    private static final boolean AUDIT_COUNTERS = !System.getProperty("bleachcraft.hollowArtsAudit", "").isEmpty();
    private static final List<String> FAILURES = new ArrayList<>();

    /** Messages of kinds 0, 1 and 2 received for a move. */
    public static int[] debugCues(HollowArtsMath.Move move) {
        // The array is cloned so callers cannot change the tallies.
        return CUES.getOrDefault(move, new int[3]).clone();
    }

    /** renderer/move -> frames actually drawn. */
    public static Map<String, Integer> debugDraws() {
        return new LinkedHashMap<>(DRAWS);
    }

    public static List<String> debugFailures() {
        return new ArrayList<>(FAILURES);
    }

    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Cast c : CASTS.values())
            casts.append(casts.isEmpty() ? "" : ",").append(c.move.name().toLowerCase()).append('#').append(c.castId);
        return "casts [" + casts + "] renderers " + RENDERERS.values().stream().mapToInt(List::size).sum()
                + " broken " + BROKEN.size() + " batch " + (HollowArtsVfxBatch.enabled() ? "on" : "off");
    }

}
