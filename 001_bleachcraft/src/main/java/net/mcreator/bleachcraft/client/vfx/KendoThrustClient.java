/*
 * Plays kendo thrust effects on the client from received payloads. accept records each cast as a
 * Thrust stamped with the fractional game time. Each render extraction advances every thrust's
 * LungeClock, from the caster's live position or from the fixed schedule when the caster is gone,
 * and turns the clocks into streak and pierce render states. Those states are stored on the level
 * render state, and submit draws them. The client tick prunes thrusts that are done or too old.
 * ACTIVE and activeLevel are shared static state, and ensureLevel runs before a thrust is added or
 * kept so that thrusts from another level are dropped.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.network.KendoThrustPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side playback of kendo thrusts: each received thrust gets its own
 * lunge clock, and its streak and pierce models are drawn from that clock.
 *
 * <p>Arrival is one-way: once the caster reaches the end of the path, or the
 * lunge plus a grace period has elapsed, the clock only moves forward with
 * real time. Active thrusts belong to one {@code ClientLevel} and are cleared
 * when the level changes, on logout and on resource reload.
 */
public final class KendoThrustClient {
    /** Blocks travelled at the end of each tick of the lunge. */
    static final double[] SCHEDULE_BLOCKS = {
            0.0, 2.34, 4.50, 6.39, 7.92, 9.0
    };

    /**
     * Length of one game tick in seconds; each schedule step spans one tick.
     */
    static final double TICK_SECONDS = 0.05D;

    /**
     * Five steps follow the zero entry, so 0.05 × 5 = 0.25 seconds.
     */
    static final double LUNGE_SECONDS =
            TICK_SECONDS * (SCHEDULE_BLOCKS.length - 1);

    /** Earliest pierce clock value at the moment of arrival. */
    static final float PIERCE_ARRIVE_SECONDS = (float)LUNGE_SECONDS;

    /** Blade tip offset from the caster's feet: left, up and forward. */
    static final Vec3 TIP_FROM_FEET = new Vec3(-0.068D, 1.0078D, 1.9922D);

    /** Time past the lunge after which arrival is forced. */
    static final double ARRIVAL_GRACE_SECONDS = 0.35D;

    /**
     * Keys under which extract hands its per-frame render states to submit through the level
     * render state.
     */
    private static final ContextKey<List<GeoRenderState>> STREAK_FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_thrust_streak_frames")
    );

    private static final ContextKey<List<GeoRenderState>> PIERCE_FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_thrust_pierce_frames")
    );

    /**
     * Live thrusts, at most MAX_ACTIVE; accept removes an entity's earlier thrust first, so each
     * entity ID appears at most once.
     */
    private static final List<Thrust> ACTIVE = new ArrayList<>();

    private static final int MAX_ACTIVE = 16;

    /**
     * One shared renderer per part; each Thrust carries its own animatables for them.
     */
    private static final KendoThrustRenderer STREAKS =
            new KendoThrustRenderer(KendoThrustRenderer.Part.STREAKS);

    private static final KendoThrustRenderer PIERCE =
            new KendoThrustRenderer(KendoThrustRenderer.Part.PIERCE);

    /** The only level whose game time and entity IDs the active thrusts refer to. */
    private static ClientLevel activeLevel;

    /**
     * Guards register so that repeated calls do not add the listeners twice.
     */
    private static boolean registered;

    private KendoThrustClient() {
    }

    /**
     * The reload listener goes on the mod bus; the tick, render and logout listeners go on the
     * game bus.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(KendoThrustClient::reload);
        NeoForge.EVENT_BUS.addListener(KendoThrustClient::tick);
        NeoForge.EVENT_BUS.addListener(KendoThrustClient::extract);
        NeoForge.EVENT_BUS.addListener(KendoThrustClient::submit);
        NeoForge.EVENT_BUS.addListener(KendoThrustClient::logout);
    }

    /**
     * A re-cast by the same entity restarts its lunge; the number of active
     * thrusts is capped.
     */
    public static void accept(KendoThrustPayload payload) {
        // Nothing is recorded without a level or while paused, because the start time comes from
        // the level's game time.
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || mc.isPaused() || payload == null) return;
        // The level check runs first, so a level switch clears old thrusts before the new one is
        // added.
        ensureLevel(level);
        // Removing before the cap check lets a re-cast replace its old thrust even when the list
        // is full.
        ACTIVE.removeIf(active -> active.entityId == payload.entityId());
        if (ACTIVE.size() >= MAX_ACTIVE) return;

        // The start includes the partial tick so that the elapsed time in extract, which also uses
        // partial ticks, begins near zero.
        final double start = level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ACTIVE.add(new Thrust(
                payload.entityId(), payload.from(), payload.direction(),
                payload.distance(), start
        ));
    }

    /** Blocks travelled after the given seconds, interpolated between ticks. */
    static double progress(double seconds) {
        // Example: 0.12 s gives tick 2 and f 0.4, so 4.50 + (6.39 − 4.50) × 0.4 ≈ 5.26 blocks.
        if (seconds <= 0.0D) return 0.0D;
        // This guard keeps tick + 1 inside the table for the lookup below.
        if (seconds >= LUNGE_SECONDS) {
            return SCHEDULE_BLOCKS[SCHEDULE_BLOCKS.length - 1];
        }

        final int tick = (int)(seconds / TICK_SECONDS);
        final double f = seconds / TICK_SECONDS - tick;
        return SCHEDULE_BLOCKS[tick] + (SCHEDULE_BLOCKS[tick + 1]
                - SCHEDULE_BLOCKS[tick]) * f;
    }

    /** Inverse of {@link #progress}. */
    static double clockAt(double blocks) {
        if (blocks <= 0.0D) return 0.0D;
        // Scans the segments in order; the schedule rises strictly, so b − a is never zero.
        // Example: 5.256 blocks lies in segment 2, giving (2 + 0.756 / 1.89) × 0.05 = 0.12 s.
        for (int tick = 0; tick < SCHEDULE_BLOCKS.length - 1; tick++) {
            final double a = SCHEDULE_BLOCKS[tick];
            final double b = SCHEDULE_BLOCKS[tick + 1];
            if (blocks <= b) {
                return (tick + (blocks - a) / (b - a)) * TICK_SECONDS;
            }
        }
        // Past the last entry, 9.0 blocks, the full lunge time of 0.25 s is returned.
        return LUNGE_SECONDS;
    }

    static Vec3 tip(Vec3 feet, Vec3 forward) {
        // A horizontal vector perpendicular to forward, used as the left axis; for forward (0, 0,
        // 1) it is (1, 0, 0).
        final Vec3 left = new Vec3(forward.z, 0.0D, -forward.x);
        // The x, y and z offsets are applied along left, world up and forward in turn.
        return feet.add(left.scale(TIP_FROM_FEET.x))
                .add(0.0D, TIP_FROM_FEET.y, 0.0D)
                .add(forward.scale(TIP_FROM_FEET.z));
    }

    private static void reload(AddClientReloadListenersEvent event) {
        event.addListener(
                Identifier.fromNamespaceAndPath("bleachcraft", "kendo_thrust"),
                new SimplePreparableReloadListener<Boolean>() {
                    // The prepared value is unused; only the clearing in apply matters.
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        return true;
                    }

                    @Override
                    protected void apply(Boolean prepared, ResourceManager manager,
                                         ProfilerFiller profiler) {
                        // Drop active thrusts when resources are reloaded.
                        clear();
                    }
                }
        );
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, everything is cleared, including activeLevel.
        if (mc.level == null) {
            clear();
            return;
        }
        // The level check runs even while paused, so a level switch is still noticed.
        ensureLevel(mc.level);
        if (mc.isPaused()) return;

        final double now = mc.level.getGameTime();
        // The limit in ticks is (0.25 + 0.35 + 0.50 + 0.5) × 20 = 32: the latest forced arrival,
        // plus the streak length, plus half a second.
        final double limit = (LUNGE_SECONDS + ARRIVAL_GRACE_SECONDS
                + KendoThrustRenderer.Part.STREAKS.seconds + 0.5D) * 20.0D;
        // now is a whole tick while startTick carries a fraction; thrusts marked done by extract
        // are dropped here.
        ACTIVE.removeIf(thrust -> now - thrust.startTick > limit || thrust.done);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared first so that frames from an earlier extraction are never drawn when this one
        // adds none.
        event.getRenderState().setRenderData(STREAK_FRAMES, null);
        event.getRenderState().setRenderData(PIERCE_FRAMES, null);

        final ClientLevel level = event.getLevel();
        // Only thrusts of the level they were recorded in are drawn; the list itself is left alone
        // here.
        if (level != activeLevel || ACTIVE.isEmpty()) return;

        final float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final double now = level.getGameTime() + partial;
        final List<GeoRenderState> streakFrames = new ArrayList<>();
        final List<GeoRenderState> pierceFrames = new ArrayList<>();
        for (Thrust thrust : ACTIVE) {
            // Advancing once per render frame keeps the clocks in step with partial ticks; when
            // the entity ID is absent the caster is null and the schedule is used.
            thrust.advance(level.getEntity(thrust.entityId),
                    (now - thrust.startTick) / 20.0D, partial);

            float streakSeconds = (float)thrust.clock.streaks();
            float pierceSeconds = (float)thrust.clock.pierce();

            // The streak is anchored at the cast origin and culled against the box from the origin
            // to the path end, widened by 2.5 blocks; its mask is the full thrust distance.
            if (KendoThrustRenderer.visible(
                    KendoThrustRenderer.Part.STREAKS, streakSeconds)) {
                final LungeClock clock = thrust.clock;
                final Vec3 to = clock.from.add(
                        clock.direction.scale(clock.distance));
                if (event.getFrustum().isVisible(
                        new AABB(clock.from, to).inflate(2.5D))) {
                    KendoThrustRenderer.Frame frame =
                            new KendoThrustRenderer.Frame(
                                    clock.from, clock.direction, streakSeconds,
                                    clock.distance);
                    // Each thrust has its own animatable, so animation state is not shared between
                    // thrusts that use the same renderer.
                    streakFrames.add(STREAKS.fillRenderState(
                            thrust.streaks, frame,
                            STREAKS.createRenderState(thrust.streaks, frame),
                            0.0F));
                }
            }

            if (KendoThrustRenderer.visible(
                    KendoThrustRenderer.Part.PIERCE, pierceSeconds)) {
                // The pierce sits at the blade tip of the tracked feet and facing; its infinite
                // mask means distance never hides a bone.
                final Vec3 at = tip(thrust.feet, thrust.facing);
                if (event.getFrustum().isVisible(
                        new AABB(at, at).inflate(3.0D))) {
                    KendoThrustRenderer.Frame frame =
                            new KendoThrustRenderer.Frame(at, thrust.facing,
                                    pierceSeconds,
                                    Double.POSITIVE_INFINITY);
                    pierceFrames.add(PIERCE.fillRenderState(
                            thrust.pierce, frame,
                            PIERCE.createRenderState(thrust.pierce, frame),
                            0.0F));
                }
            }

            // A thrust is kept until it has arrived and both clocks have passed their part
            // lengths; tick then removes it.
            thrust.done = thrust.clock.arrived()
                    && streakSeconds >= KendoThrustRenderer.Part.STREAKS.seconds
                    && pierceSeconds >= KendoThrustRenderer.Part.PIERCE.seconds;
        }

        // Immutable copies are stored only when non-empty; otherwise submit finds the null set
        // above.
        if (!streakFrames.isEmpty()) {
            event.getRenderState().setRenderData(
                    STREAK_FRAMES, List.copyOf(streakFrames));
        }
        if (!pierceFrames.isEmpty()) {
            event.getRenderState().setRenderData(
                    PIERCE_FRAMES, List.copyOf(pierceFrames));
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // Draws what extract stored; a key left null means nothing to draw.
        submitAll(event, STREAKS, event.getLevelRenderState().getRenderData(STREAK_FRAMES));
        submitAll(event, PIERCE, event.getLevelRenderState().getRenderData(PIERCE_FRAMES));
    }

    private static void submitAll(
            SubmitCustomGeometryEvent event,
            KendoThrustRenderer renderer,
            List<GeoRenderState> frames
    ) {
        if (frames == null) return;
        for (GeoRenderState frame : frames) {
            renderer.performRenderPass(frame, event.getPoseStack(),
                    event.getSubmitNodeCollector(),
                    event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        // A level change clears every thrust, because their entity IDs and start times belong to
        // the old level.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    private static void clear() {
        ACTIVE.clear();
        // Resetting activeLevel lets the next ensureLevel adopt whatever level is current.
        activeLevel = null;
    }

    /**
     * Per-cast state: the clock, the two animatables, and the caster's last known feet and facing,
     * which the pierce tip follows.
     */
    static final class Thrust {
        final int entityId;
        final double startTick;
        final LungeClock clock;
        final KendoThrustObject streaks = new KendoThrustObject(KendoThrustRenderer.Part.STREAKS);
        final KendoThrustObject pierce = new KendoThrustObject(KendoThrustRenderer.Part.PIERCE);
        /**
         * Set during extraction and read by tick.
         */
        boolean done;
        Vec3 feet;
        Vec3 facing;

        Thrust(int entityId, Vec3 from, Vec3 direction, double distance, double startTick) {
            this.entityId = entityId;
            this.startTick = startTick;
            this.clock = new LungeClock(from, direction, distance);
            this.feet = from;
            this.facing = direction;
        }

        /**
         * Three cases: after arrival only time moves and feet and facing stay frozen; with a live
         * caster, the feet, head yaw and clock follow it; otherwise the clock follows the schedule
         * and the feet are placed that far along the path.
         */
        void advance(Entity caster, double elapsed, float partial) {
            if (clock.arrived()) {
                clock.advance(null, elapsed);
                return;
            }

            if (caster != null && caster.isAlive() && !caster.isRemoved()) {
                feet = caster.getPosition(partial);
                // Living casters use interpolated head yaw; other entities use view yaw.
                final float yaw = caster instanceof LivingEntity living
                        ? Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot)
                        : caster.getViewYRot(partial);
                final double radians = Math.toRadians(yaw);
                // Horizontal unit vector for the yaw; yaw 0 gives (0, 0, 1).
                facing = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
                clock.advance(feet, elapsed);
                return;
            }

            clock.advance(null, elapsed);
            // Without a caster, the feet follow the clock's position along the path.
            feet = clock.from.add(clock.direction.scale(clock.along()));
            facing = clock.direction;
        }
    }

    /** Monotonic streak and pierce clocks for one cast. */
    static final class LungeClock {
        final Vec3 from;
        final Vec3 direction;
        final double distance;
        /**
         * clock is the streak time in seconds and along is the blocks travelled; the arrived
         * fields snapshot clock and elapsed at arrival.
         */
        private double clock;
        private double along;
        private double arrivedClock;
        private double arrivedElapsed;
        private boolean arrived;

        LungeClock(Vec3 from, Vec3 direction, double distance) {
            this.from = from;
            this.direction = direction;
            this.distance = distance;
        }

        /**
         * Before arrival, the clock comes from the distance travelled through clockAt and never
         * decreases. Example: with distance 4.5 and no caster, at 0.1 s progress gives 4.5, the
         * clock becomes 0.1, and 4.5 ≥ 4.45 sets arrival.
         */
        void advance(Vec3 at, double elapsed) {
            if (!arrived) {
                // A live position is projected onto direction and clamped to [0, distance];
                // without one, the scheduled progress is capped at distance.
                along = at != null
                        ? Math.clamp(at.subtract(from).dot(direction), 0.0D, distance)
                        : Math.min(distance, progress(elapsed));
                clock = Math.max(clock, clockAt(along));
                // Arrival comes within 0.05 blocks of the end, or once elapsed passes 0.25 + 0.35
                // = 0.6 s even if the caster stalls.
                if (along >= distance - 0.05D
                        || elapsed > LUNGE_SECONDS + ARRIVAL_GRACE_SECONDS) {
                    arrived = true;
                    arrivedClock = clock;
                    arrivedElapsed = elapsed;
                }
            }

            if (arrived) {
                // After arrival, the clock runs with elapsed time from its arrival value, and the
                // max with zero stops it from falling below that value.
                clock = arrivedClock + Math.max(0.0D, elapsed - arrivedElapsed);
            }
        }

        double streaks() { return clock; }
        double along() { return along; }
        boolean arrived() { return arrived; }
        /**
         * Before arrival this equals the streak clock; on arrival it jumps to at least 0.25 s and
         * then runs with time. Example: arriving at clock 0.10 gives pierce 0.25, and 0.15 s later
         * 0.40, still under PIERCE's 0.45.
         */
        double pierce() {
            return arrived
                    ? Math.max(PIERCE_ARRIVE_SECONDS, arrivedClock)
                    + (clock - arrivedClock)
                    : clock;
        }
    }
}
