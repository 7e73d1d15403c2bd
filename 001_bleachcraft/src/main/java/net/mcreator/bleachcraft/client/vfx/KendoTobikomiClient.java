/*
 * Turns tobikomi network payloads into short-lived client effect marks and draws them through
 * GeckoLib. accept converts each payload into one or more Mark records in a shared list capped at
 * 48, and can also turn the caster for a few ticks through KendoFacingClient. On each level render
 * extraction, every mark's clock is computed and offscreen marks are culled; the rest get a filled
 * render state stored under a per-part context key, which submit then draws. The list and the
 * facing state are cleared together on a level change, a resource reload, logout, or a tick with
 * no level. register must run before any of this happens, and later calls do nothing.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.kendo.KendoFacingClient;
import net.mcreator.bleachcraft.network.KendoTobikomiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class KendoTobikomiClient {
    /**
     * paintClock divides remaining blocks by this, so a full 6-block stroke paints in over 6 / 40
     * = 0.15 seconds of clock.
     */
    static final double STROKE_BLOCKS_PER_SECOND = 40.0;
    /**
     * Seconds over which a stroke with no live caster grows to full reach; also the lowest clock a
     * stroke can jump to on arrival.
     */
    static final double STROKE_ARRIVE = 0.15;
    /**
     * A cut's clock freezes at CUT_HOLD until its breakAt and then resumes from CUT_BREAK, so the
     * 0.20 to 0.22 second span of the animation is never shown.
     */
    static final double CUT_HOLD = 0.20;
    static final double CUT_BREAK = 0.22;
    static final double DASH_SECONDS = 0.15;
    static final double ARRIVAL_GRACE_SECONDS = 0.25;
    /** Watchdog: a cut mark breaks and retracts at the latest this many ticks after it opens. */
    static final double HOLD_TIMEOUT_TICKS = 24.0;
    /**
     * Facing durations in game ticks, added to now when a stroke turns its caster: 9 for a
     * standalone step, 8 for a chain pass, 14 for the last pass.
     */
    static final double STEP_HOLD_TICKS = 9.0;
    static final double PASS_HOLD_TICKS = 8.0;
    static final double BLINK_HOLD_TICKS = 3.0;
    static final double LAST_HOLD_TICKS = 14.0;
    /**
     * Base height of a stroke plus a per-pass step: pass 0 sits at 0.026, pass 2 at 0.038 and a
     * standalone step (pass -1) at 0.02, so overlapping strokes do not z-fight.
     */
    static final double STROKE_LIFT = 0.02;
    static final double STROKE_LAYER = 0.006;

    /**
     * When the list is full, add evicts the oldest mark before appending.
     */
    private static final int MAX_ACTIVE = 48;
    /**
     * One renderer and one render-data key per part, both built in the static block; the keys
     * carry the per-frame state lists from extract to submit.
     */
    private static final Map<KendoTobikomiRenderer.Part, KendoTobikomiRenderer> RENDERERS = new EnumMap<>(KendoTobikomiRenderer.Part.class);
    private static final Map<KendoTobikomiRenderer.Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(KendoTobikomiRenderer.Part.class);
    /**
     * Insertion order is age order, which lets add drop the oldest mark by removing the first
     * entry.
     */
    private static final List<Mark> ACTIVE = new ArrayList<>();
    /**
     * The level the current marks belong to; extract draws nothing for any other level.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;

    static {
        for (KendoTobikomiRenderer.Part part : KendoTobikomiRenderer.Part.values()) {
            RENDERERS.put(part, new KendoTobikomiRenderer(part));
            FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
        }
    }

    private KendoTobikomiClient() {
    }

    /**
     * Hooks the reload listener on the mod bus and the tick, extract, submit and logout handlers
     * on the game bus; the registered flag keeps a second call from adding duplicate listeners.
     */
    public static void register(IEventBus modBus) {
        if (registered)
            return;
        registered = true;
        modBus.addListener(KendoTobikomiClient::reload);
        NeoForge.EVENT_BUS.addListener(KendoTobikomiClient::tick);
        NeoForge.EVENT_BUS.addListener(KendoTobikomiClient::extract);
        NeoForge.EVENT_BUS.addListener(KendoTobikomiClient::submit);
        NeoForge.EVENT_BUS.addListener(KendoTobikomiClient::logout);
    }

    /**
     * Ignores the payload when there is no level; kinds 0 to 3 are handled and any other kind is
     * dropped.
     */
    public static void accept(KendoTobikomiPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null)
            return;
        ensureLevel(level);
        // Timestamps use game time plus the partial tick, the same fractional scale extract uses
        // for now, so a mark's clock starts near zero on its first drawn frame.
        double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int id = payload.entityId();
        switch (payload.kind()) {
            case 0 -> { // stroke
                // Strokes are kept horizontal; a stroke shorter than 0.001 blocks is dropped
                // without turning the caster.
                Vec3 flat = flat(payload.to().subtract(payload.from()));
                double length = flat.length();
                if (length < 0.001)
                    return;
                Vec3 direction = flat.scale(1.0 / length);
                // A chain pass pushes this caster's held cuts to break no earlier than 24 ticks
                // from now, so the cuts stay held while the chain continues.
                if (payload.pass() >= 0)
                    for (Mark mark : ACTIVE)
                        if (mark.entityId == id && mark.part == KendoTobikomiRenderer.Part.CUT)
                            mark.breakAt = Math.max(mark.breakAt,
                                    now + HOLD_TIMEOUT_TICKS);
                // Negative pass: standalone step; pass 2 and up: the last pass; otherwise a chain pass.
                face(id, direction, now, now + (payload.pass() < 0 ? STEP_HOLD_TICKS
                        : payload.pass() >= 2 ? LAST_HOLD_TICKS : PASS_HOLD_TICKS));
                // The stroke is anchored at its landing point and extends backward along
                // direction; from is kept so strokeClock can measure how far the caster has
                // travelled.
                Mark stroke = new Mark(KendoTobikomiRenderer.Part.STROKE, id, payload.to(),
                        direction, now, 1f, false);
                stroke.from = payload.from();
                stroke.length = length;
                // Each stroke of the chain rides its own small height layer.
                stroke.lift = STROKE_LIFT + STROKE_LAYER * (payload.pass() + 1);
                add(stroke);
            }
            case 1 -> { // cut
                // A near-zero cut direction is dropped; pass 1 mirrors the cut model, and size
                // scales both the model and its cull box.
                Vec3 direction = flat(payload.direction());
                if (direction.lengthSqr() < 1.0e-8)
                    return;
                Mark cut = new Mark(KendoTobikomiRenderer.Part.CUT, id, payload.from(),
                        direction.normalize(), now, payload.size(), payload.pass() == 1);
                cut.breakAt = now + HOLD_TIMEOUT_TICKS; // watchdog
                add(cut);
            }
            case 2 -> { // blink
                // Vanish appears at the start point and arrive at the end point; both face the
                // camera, so they carry no direction. The caster is then turned toward the next
                // direction for 3 ticks if one is given.
                add(new Mark(KendoTobikomiRenderer.Part.VANISH, id, payload.from(), Vec3.ZERO,
                        now, 1f, false));
                add(new Mark(KendoTobikomiRenderer.Part.ARRIVE, id, payload.to(), Vec3.ZERO,
                        now, 1f, false));
                Vec3 next = flat(payload.direction());
                if (next.lengthSqr() > 1.0e-8)
                    face(id, next.normalize(), now, now + 3.0);
            }
            case 3 -> { // finale
                // The finale breaks the caster's held cuts immediately.
                for (Mark mark : ACTIVE)
                    if (mark.entityId == id && mark.part == KendoTobikomiRenderer.Part.CUT)
                        mark.breakAt = Math.min(mark.breakAt, now);
                // The finale is placed at the start point and scaled by the payload size.
                add(new Mark(KendoTobikomiRenderer.Part.FINALE, id, payload.from(), Vec3.ZERO,
                        now, payload.size(), false));
            }
            default -> {
            }
        }
    }

    private static void add(Mark mark) {
        if (ACTIVE.size() >= MAX_ACTIVE)
            ACTIVE.removeFirst();
        ACTIVE.add(mark);
    }

    private static void face(int entityId, Vec3 direction, double now, double until) {
        KendoFacingClient.face(entityId, yawOf(direction), now, until);
    }

    /**
     * A null vector becomes zero, which every caller rejects through its own length check.
     */
    static Vec3 flat(Vec3 v) {
        return v == null ? Vec3.ZERO : new Vec3(v.x, 0, v.z);
    }

    /**
     * Yaw in degrees, with +Z at 0: direction (0, 0, 1) gives 0 and (1, 0, 0) gives -90.
     */
    static float yawOf(Vec3 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * The clock of a chain stroke: starts six blocks behind the landing mark and runs at
     * {@link #STROKE_BLOCKS_PER_SECOND}; clamped at zero so a short stroke still draws in.
     */
    static double paintClock(double along, double length) {
        // Example: length 6, along 0 gives 0 s and along 6 gives 0.15 s; length 3, along 0 gives 3
        // / 40 = 0.075 s, so a short stroke starts partway in; length 10, along 2 gives max(0, -2)
        // = 0.
        return Math.max(0.0, KendoTobikomiRenderer.STROKE_BLOCKS - length + along)
                / STROKE_BLOCKS_PER_SECOND;
    }

    /**
     * The clock of a held mark: the settled clock capped at the hold, until the break time is
     * reached — then it continues from the break section.
     */
    static double heldClock(double settled, double hold, double breakSection, double now,
            double breakAt) {
        // A NaN breakAt never breaks. Example: settled 0.5 and hold 0.2 give 0.2 before the break;
        // 10 ticks after breakAt the result is 0.22 + 0.5 = 0.72, past the cut's 0.58 s length, so
        // extract marks it done.
        if (!Double.isNaN(breakAt) && now >= breakAt)
            return breakSection + (now - breakAt) / 20.0;
        return Math.min(settled, hold);
    }

    private static void reload(AddClientReloadListenersEvent event) {
        // The listener prepares nothing; its apply step clears all marks and facing state whenever
        // client resources reload.
        event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_tobikomi"),
                new SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        return true;
                    }

                    @Override
                    protected void apply(Boolean prepared, ResourceManager manager,
                            ProfilerFiller profiler) {
                        KendoTobikomiClient.clear();
                    }
                });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        double now = mc.level.getGameTime();
        // Hard lifetime of 76 ticks (3.8 s) from a mark's start, so a cut whose break keeps being
        // pushed back is still removed. Marks flagged done by extract are also swept here.
        double limit = 76.0;
        ACTIVE.removeIf(mark -> mark.done || now - mark.startTick > limit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Every part's key is reset to null first, so a frame that returns early leaves submit no
        // lists from an earlier frame.
        for (ContextKey<List<GeoRenderState>> key : FRAMES.values())
            event.getRenderState().setRenderData(key, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
            return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        Map<KendoTobikomiRenderer.Part, List<GeoRenderState>> frames = new EnumMap<>(KendoTobikomiRenderer.Part.class);
        for (Mark mark : ACTIVE) {
            // The clock call can advance a stroke's reach and arrival state; a caster that is not
            // found in the level is passed as null, and strokeClock handles that.
            float seconds = (float) mark.clock(event.getLevel().getEntity(mark.entityId), now, partial);
            KendoTobikomiRenderer.Part part = mark.part;
            // Once the clock passes the part's length, the mark is flagged and left for the next
            // tick to remove.
            if (seconds >= part.seconds) {
                mark.done = true;
                continue;
            }

            // The stroke's cull box spans from its lifted landing point back along its direction,
            // up to 6 blocks, inflated by 1.5; every other part uses a cube of half-size 2.5 ×
            // scale around its origin.
            Vec3 origin = mark.part == KendoTobikomiRenderer.Part.STROKE
                    ? mark.origin.add(0, mark.lift, 0) : mark.origin;
            AABB box = mark.part == KendoTobikomiRenderer.Part.STROKE
                    ? new AABB(origin, origin.subtract(mark.direction.scale(Math.min(mark.length, KendoTobikomiRenderer.STROKE_BLOCKS))))
                            .inflate(1.5)
                    : new AABB(origin, origin).inflate(2.5 * mark.scale);
            if (!event.getFrustum().isVisible(box))
                continue;

            // Timing travels in the Frame's seconds, so the render state is filled with a partial
            // tick of 0.
            KendoTobikomiRenderer.Frame frame = new KendoTobikomiRenderer.Frame(origin,
                    mark.direction, seconds, mark.scale, mark.mirror, mark.length, mark.reachedZ);
            KendoTobikomiRenderer renderer = RENDERERS.get(part);
            frames.computeIfAbsent(part, part2 -> new ArrayList<>()).add(renderer.fillRenderState(
                    mark.object, frame, renderer.createRenderState(mark.object, frame), 0));
        }
        // Each part's states are handed over as an unmodifiable copy of the list built in this
        // frame.
        frames.forEach((part, list) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // Parts are drawn in enum order; a part with no list this frame is skipped.
        for (KendoTobikomiRenderer.Part part : KendoTobikomiRenderer.Part.values()) {
            List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES.get(part));
            if (frames == null)
                continue;
            for (GeoRenderState state : frames)
                RENDERERS.get(part).performRenderPass(state, event.getPoseStack(),
                        event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Moving to a different level discards all marks and facing from the old one.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    private static void clear() {
        ACTIVE.clear();
        KendoFacingClient.clear();
        activeLevel = null;
    }

    /**
     * One live effect. Final fields are fixed when accept creates it; breakAt is moved later by
     * accept, and the stroke fields and done are updated during extract. Each mark owns its own
     * animatable object, so each keeps its own animation state.
     */
    static final class Mark {
        final KendoTobikomiRenderer.Part part;
        final int entityId;
        final Vec3 origin;
        final Vec3 direction;
        final double startTick;
        final float scale;
        final boolean mirror;
        final KendoTobikomiObject object;
        /** Game time at which a held mark breaks and retracts; NaN until that is scheduled. */
        double breakAt = Double.NaN;
        /**
         * Set by extract when the clock runs past the part's length; tick removes the mark
         * afterward.
         */
        boolean done;
        // -- STROKE state --
        Vec3 from = Vec3.ZERO;
        double length;
        double lift;
        /** The depth the blade line has reached so far; it only ever grows. */
        double along;
        /**
         * along minus length, so it is at most 0; 0 means the blades have reached the landing
         * point. The renderer reveals strip bones against this value.
         */
        double reachedZ;
        /** Game time at which the stroke arrived; after that its clock runs on game time alone. */
        double arrivedAt = Double.NaN;
        double arrivedClock;

        Mark(KendoTobikomiRenderer.Part part, int entityId, Vec3 origin, Vec3 direction,
                double startTick, float scale, boolean mirror) {
            this.part = part;
            this.entityId = entityId;
            this.origin = origin;
            this.direction = direction;
            this.startTick = startTick;
            this.scale = scale;
            this.mirror = mirror;
            object = new KendoTobikomiObject(part);
        }

        /** The presentation clock: strokes follow their caster, cuts hold until they break,
         *  everything else runs on elapsed time. */
        double clock(Entity caster, double now, float partial) {
            // Seconds since the mark started, at 20 ticks per second.
            double elapsed = (now - startTick) / 20.0;
            return switch (part) {
                case STROKE -> strokeClock(caster, now, elapsed, partial);
                case CUT -> heldClock(elapsed, CUT_HOLD, CUT_BREAK, now, breakAt);
                default -> elapsed;
            };
        }

        /**
         * Once arrived, the clock runs on game time from arrivedClock; before that it is driven by
         * reach.
         */
        private double strokeClock(Entity caster, double now, double elapsed, float partial) {
            if (!Double.isNaN(arrivedAt))
                return arrivedClock + (now - arrivedAt) / 20.0;
            // Reach follows the caster's progress along the stroke; without a live caster it
            // advances on a fixed schedule.
            double reach = caster != null && caster.isAlive() && !caster.isRemoved()
                    ? caster.getPosition(partial).subtract(from).dot(direction)
                    : length * Math.min(1.0, elapsed / KendoTobikomiClient.STROKE_ARRIVE);
            // Clamping into 0..length and taking the max keeps along from shrinking, so a caster
            // stepping back does not retract the blades.
            along = Math.max(along, Math.clamp(reach, 0.0, length));
            reachedZ = along - length;
            // Once the blades reach the end, or the stroke has run long enough, the clock is
            // handed off to game time.
            boolean arrived = along >= length - 0.05 || elapsed > 0.4;
            if (!arrived)
                return paintClock(along, length);
            arrivedAt = now;
            // Taking the max with STROKE_ARRIVE means a stroke that arrives by timeout after
            // little progress still jumps to at least 0.15 s.
            arrivedClock = Math.max(paintClock(along, length), KendoTobikomiClient.STROKE_ARRIVE);
            return arrivedClock;
        }
    }
}
