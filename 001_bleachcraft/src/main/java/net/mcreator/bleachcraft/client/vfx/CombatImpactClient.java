/*
 * Plays combat impacts on the client. Impacts come from server payloads (accept), locally styled
 * impacts (puff) and precomputed dust plumes (plume). Impacts go into one of two bounded
 * oldest-first lanes (implicit and styled) and plumes into a third list. Each client tick expires
 * old entries and advances dust emission and fragment physics by the whole ticks elapsed since
 * each birth tick. Each frame, extract turns fragments into interpolated render data under a
 * context key, submit hands that data to the debris renderer, and camera adds shake from every
 * impact. All state is static and bound to one ClientLevel; ensureLevel wipes it whenever the
 * level changes or the player logs out.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.ImpactDynamics;
import net.mcreator.bleachcraft.network.CombatImpactPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of combat impacts.
 *
 * Two systems run here:
 * <ul>
 *   <li><b>Dust</b> — terrain-coloured particle puffs ring-emitted outward from
 *       the impact centre.</li>
 *   <li><b>Fragments</b> — each sampled block is rendered as a shrunken,
 *       textured chunk (via {@link ImpactDebrisRenderer}) and ballistically
 *       simulated with {@code ClipContext}-based world collision; a fragment
 *       settles where it first hits the ground.</li>
 * </ul>
 *
 * Simulation runs per whole tick counted from the payload's server tick, so
 * ticks that elapsed before an impact arrived are caught up on.
 * Particle counts respect the vanilla particle setting.
 */
public final class CombatImpactClient {

    /**
     * Read-only summary produced by latest(); age is game ticks since the payload's server tick,
     * so it can be slightly negative when the client clock trails the server.
     */
    public record View(net.minecraft.world.phys.Vec3 origin, float age,
                       int fragments, int dustParticles) {}

    /** Snapshot of the freshest active impact. */
    public static java.util.Optional<View> latest() {
        // Only the implicit lane is consulted here, and nothing is reported until a level has been
        // bound by ensureLevel.
        if (activeLevel == null || ACTIVE.isEmpty()) return java.util.Optional.empty();
        // Lanes append new impacts at the tail and evict from the head, so the last element is the
        // newest.
        Impact last = ACTIVE.getLast();
        // Dust lists in an Impact are never pruned, so dead particles are filtered out and only
        // live ones are counted.
        return java.util.Optional.of(new View(last.payload.origin(),
                activeLevel.getGameTime() - last.payload.serverTick(),
                last.fragments.size(),
                (int) last.dust.stream().filter(p -> p.isAlive()).count()));
    }

    private CombatImpactClient() {}

    /**
     * extract stores each frame's fragment data in the level render state under this key, and
     * submit reads it back from there.
     */
    private static final ContextKey<List<ImpactDebrisRenderer.Frame>> FRAMES =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "impact_frames"));

    /** Implicit-profile debris: capped hard. */
    private static final List<Impact> ACTIVE = new ArrayList<>();
    /**
     * When this lane is full, start evicts the oldest impact and removes its dust before adding
     * the new one.
     */
    private static final int MAX_ACTIVE = 4;
    /** Styled impacts get their own, larger lane. */
    private static final List<Impact> STYLED = new ArrayList<>();
    /**
     * Same eviction rule as the implicit lane, with a larger cap; only profile 1 payloads land
     * here.
     */
    private static final int MAX_STYLED = 24;


    /**
     * Plumes are capped at MAX_PLUMES in the same way: plume() drops the oldest one and its
     * particles first.
     */
    private static final List<Plume> PLUMES = new ArrayList<>();
    private static final int MAX_PLUMES = 4;

    /** Sequence numbers for impacts created on the client. */
    private static long localSequence = Long.MIN_VALUE;
    /** Seen source+sequence keys with the tick they were first received;
     *  duplicates are dropped. Cleared with the world. */
    private static final java.util.Map<String, Long> SEEN = new java.util.HashMap<>();
    /** World scope: combat state never crosses a level or dimension seam. */
    private static net.minecraft.client.multiplayer.ClientLevel activeLevel;
    /**
     * Guards register so that calling it twice cannot attach duplicate listeners.
     */
    private static boolean registered;

    /**
     * The dust particle provider goes on the mod bus; tick, frame, camera and logout hooks go on
     * the game bus.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(ImpactDustParticle::register);
        NeoForge.EVENT_BUS.addListener(CombatImpactClient::tick);
        NeoForge.EVENT_BUS.addListener(CombatImpactClient::extract);
        NeoForge.EVENT_BUS.addListener(CombatImpactClient::submit);
        NeoForge.EVENT_BUS.addListener(CombatImpactClient::camera);
        NeoForge.EVENT_BUS.addListener(CombatImpactClient::logout);
    }

    /**
     * A payload must be within 96 blocks of the player and aged from -5 up to 39 ticks. For
     * example, at game time 1000, serverTick 970 gives age 30 and plays, while serverTick 950
     * gives age 50 and is dropped. The 40-tick bound matches the debris lifetime used by tick and
     * extract.
     */
    public static void accept(CombatImpactPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // This runs before the checks, so a level change clears the previous world's effects even
        // when this payload is rejected.
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null
                || mc.player.position().distanceToSqr(payload.origin()) > 96.0 * 96.0) return;
        long age = mc.level.getGameTime() - payload.serverTick();
        if (age >= 40 || age < -5) return; // stale-safe and impossibly-future-safe
        // Client-side de-duplication: the same source and sequence plays once.
        String key = payload.source() + ":" + payload.sequence();
        // putIfAbsent returns the earlier tick for a repeat key, so a duplicate is dropped. A key
        // is pruned only 80 ticks after its server tick, and by then the same payload would be at
        // least 40 ticks old and refused anyway.
        if (SEEN.putIfAbsent(key, payload.serverTick()) != null) return;
        start(payload, mc, age);
    }

    /**
     * Plays a styled impact locally at {@code origin}, born at {@code birthTick}.
     */
    public static void puff(net.minecraft.world.phys.Vec3 origin, long birthTick, long seed,
                            CombatImpactPayload.Style style) {
        // Local counterpart of accept: it builds a payload itself and skips the SEEN
        // de-duplication.
        Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null || origin == null || !origin.isFinite()
                || mc.player.position().distanceToSqr(origin) > 96.0 * 96.0) return;
        long age = mc.level.getGameTime() - birthTick;
        // The upper age bound here is the style's own life rather than the fixed 40 ticks used in
        // accept.
        if (age >= style.life() || age < -5) return;
        // Each local impact gets its own sequence number.
        CombatImpactPayload payload = new CombatImpactPayload(
                mc.player.getUUID(), localSequence++, birthTick, origin, 1,
                seed, java.util.List.of(), style);
        start(payload, mc, age);
    }

    /** One puff of a precomputed dust plume. */
    public record PlumePuff(int birth, double x, double y, double z, double vx, double vy,
                            double vz, int life, float size, float alpha, float spin, float dragY) {}

    /**
     * Plays a whole precomputed dust plume around {@code origin}, emitting each
     * puff when its birth tick is reached.
     */
    public static void plume(net.minecraft.world.phys.Vec3 origin, long birthTick,
                             List<PlumePuff> puffs, int color) {
        Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null || origin == null || !origin.isFinite()
                || puffs == null || puffs.isEmpty()
                || mc.player.position().distanceToSqr(origin) > 96.0 * 96.0) return;
        // last is the latest tick offset at which any puff is still alive; for example, puffs
        // (birth 0, life 20) and (birth 10, life 25) give last 35.
        int last = 0;
        for (PlumePuff p : puffs) last = Math.max(last, p.birth() + p.life());
        // The whole plume has already ended by the time it arrived, so nothing is created.
        if (mc.level.getGameTime() - birthTick >= last) return;
        if (PLUMES.size() >= MAX_PLUMES) PLUMES.removeFirst().clearDust();
        // keep is how many of every 16 consecutive puffs Plume.advance lets through for the
        // current particle setting.
        int keep = switch (mc.options.particles().get()) {
            case ALL -> 16; case DECREASED -> 8; case MINIMAL -> 3;
        };
        // The constructor re-sorts the copied puffs by birth tick.
        Plume plume = new Plume(origin, birthTick, List.copyOf(puffs), color, keep, last);
        // Puffs already due are emitted immediately, each starting partway through its life; later
        // puffs wait for tick.
        plume.advance(mc.level, mc.level.getGameTime()); // emit up to "now" only
        PLUMES.add(plume);
    }

    /**
     * One precomputed plume: puffs sorted by birth, emitted incrementally as ticks pass.
     */
    private static final class Plume {
        final net.minecraft.world.phys.Vec3 origin;
        final long birthTick;
        final List<PlumePuff> puffs;
        final int color;
        final int keep;
        final int last;
        final List<ImpactDustParticle> dust = new ArrayList<>();
        /**
         * Index into the sorted puffs; everything below it has already been emitted or skipped.
         */
        int next;

        /**
         * Sorting by birth lets advance stop at the first puff that is not yet due.
         */
        Plume(net.minecraft.world.phys.Vec3 o, long b, List<PlumePuff> p, int c, int k, int l) {
            this.origin = o; this.birthTick = b; this.puffs = p.stream()
                    .sorted(java.util.Comparator.comparingInt(PlumePuff::birth)).toList();
            this.color = c; this.keep = k; this.last = l;
        }

        /** Emits every not-yet-emitted puff whose birth <= now's age. */
        void advance(net.minecraft.client.multiplayer.ClientLevel level, long now) {
            // Age is relative to the plume's own birth tick, matching each puff's birth offset.
            int age = (int) (now - birthTick);
            while (next < puffs.size() && puffs.get(next).birth() <= age) {
                int index = next++;
                PlumePuff p = puffs.get(index);
                // Because 7 is coprime with 16, index*7 % 16 visits every value 0..15 once per 16
                // indices. Exactly keep puffs per block of 16 pass, spread out: with keep 3,
                // indices 0, 7 and 14 map to 0, 1 and 2.
                if (index * 7 % 16 >= keep) continue; // keep only the setting's share of buckets
                // own is how long the puff has already lived; a puff reached after its life has
                // ended is skipped.
                int own = age - p.birth();
                if (own >= p.life()) continue;
                // The absolute birth tick and the elapsed own age let the particle resume mid-life
                // instead of restarting.
                ImpactDustParticle particle = ImpactDustParticle.create(level,
                        origin.add(p.x(), p.y(), p.z()), new net.minecraft.world.phys.Vec3(p.vx(), p.vy(), p.vz()),
                        birthTick + p.birth(), p.life(), p.size(), p.alpha(), p.spin(), color, own, p.dragY());
                if (particle != null && particle.isAlive()) {
                    dust.add(particle);
                    Minecraft.getInstance().particleEngine.add(particle);
                }
            }
            // Pruning dead particles keeps the list bounded, so clearDust only touches live ones.
            dust.removeIf(d -> !d.isAlive());
        }

        /**
         * The plume is finished once its age reaches the last puff's end offset.
         */
        boolean done(long now) { return now - birthTick >= last; }

        /**
         * Removes this plume's particles from the particle engine, so evicted or expired plumes
         * leave nothing behind.
         */
        void clearDust() { dust.forEach(Particle::remove); dust.clear(); }
    }

    /**
     * Shared entry for accepted and local impacts: choose a lane, make room, build the impact and
     * catch it up to its current age.
     */
    private static void start(CombatImpactPayload payload, Minecraft mc, long age) {
        // Styled impacts get a separate, larger lane so they and implicit
        // impacts never evict one another.
        boolean styled = payload.profile() == 1;
        List<Impact> lane = styled ? STYLED : ACTIVE;
        // Oldest-first eviction; the evicted impact's particles are removed so they do not outlive
        // their owner.
        if (lane.size() >= (styled ? MAX_STYLED : MAX_ACTIVE)) lane.removeFirst().clearDust();
        // Base particle budget per impact; it scales both the fragment count and the dust per
        // ring.
        int count = switch (mc.options.particles().get()) {
            case ALL -> 32;
            case DECREASED -> 16;
            case MINIMAL -> 6;
        };
        Impact impact = new Impact(payload, count, mc);
        // Catch up on ticks that already elapsed.
        impact.advance(mc.level, (int) Math.max(0, age));
        lane.add(impact);
    }

    /** Drops every in-flight effect when the player's world changes. */
    private static void ensureLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        if (level == activeLevel) return;
        ACTIVE.forEach(Impact::clearDust); ACTIVE.clear();
        STYLED.forEach(Impact::clearDust); STYLED.clear();
        PLUMES.forEach(Plume::clearDust); PLUMES.clear();
        SEEN.clear();
        activeLevel = level;
    }

    private static void logout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        ensureLevel(null);
    }

    /**
     * Order matters: rebind the level, skip while paused, expire impacts, prune keys, then advance
     * whatever survives.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        ACTIVE.removeIf(impact -> {
            // Every impact, styled or not, is removed 40 ticks after its server tick, matching the
            // cap on fragment simulation.
            if (now - impact.payload.serverTick() < 40) return false;
            impact.clearDust(); // expired: don't orphan its in-flight particles
            return true;
        });
        STYLED.removeIf(impact -> {
            if (now - impact.payload.serverTick() < 40) return false;
            impact.clearDust();
            return true;
        });
        // Keys are kept 80 ticks, twice the accept window, so a late duplicate is still
        // recognised.
        SEEN.values().removeIf(t -> now - t > 80);
        for (Impact impact : ACTIVE) {
            // The age is clamped at zero for impacts born slightly in the future; advance itself
            // stops the physics at tick 40.
            impact.advance(mc.level, (int) Math.max(0, now - impact.payload.serverTick()));
        }
        for (Impact impact : STYLED) {
            impact.advance(mc.level, (int) Math.max(0, now - impact.payload.serverTick()));
        }
        PLUMES.removeIf(plume -> {
            if (!plume.done(now)) return false;
            plume.clearDust();
            return true;
        });
        // Plumes are advanced by absolute game time because Plume.advance computes its own age.
        for (Plume plume : PLUMES) plume.advance(mc.level, now);
    }

    /**
     * Adds a summed, clamped rotary offset to the camera from every impact that has shake, using
     * partial-tick time for smooth motion.
     */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips when the frame's level is not the bound one, so a world switch cannot shake the
        // camera with stale impacts.
        if (mc.level != activeLevel || mc.level == null || mc.isPaused()) return;
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double pitch = 0;
        double yaw = 0;
        double roll = 0;
        for (Impact impact : all()) {
            if (impact.style.shake() <= 0) continue; // styles without shake
            double age = now - impact.payload.serverTick();
            // Scaled by the configured shake strength and the style's shake.
            double envelope = ImpactDynamics.shakeEnvelope(age,
                    event.getCamera().position().distanceTo(impact.payload.origin()),
                    CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get())
                    * impact.style.shake();
            // Deterministic phases (seed-derived) avoid random() noise and pair
            // the axes, producing a rotary shock rather than jitter.
            double phase = (impact.payload.seed() & 0xFF) * 0.1;
            // Pitch and yaw swing up to 2.5 times the envelope at different frequencies, and roll
            // up to 1 times the envelope.
            pitch += Math.cos(age * 1.8 + phase) * 2.5 * envelope;
            yaw += Math.sin(age * 2.1 + phase) * 2.5 * envelope;
            roll += Math.sin(age * 1.5 + phase) * envelope;
        }
        // The summed offsets are clamped to ±2.5 on pitch and yaw and ±1 on roll, so stacked
        // impacts cannot exceed one impact's peak.
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -2.5, 2.5));
        event.setYaw(event.getYaw() + (float) Math.clamp(yaw, -2.5, 2.5));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll, -1.0, 1.0));
    }

    /**
     * Frame extraction: resets the render data, then interpolates and lights
     * the fragments of each visible impact and stores them as render data.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        // Clearing first means that when this returns early, submit sees null and does not draw
        // the previous frame's debris.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel) return; // wrong dimension's debris
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        java.util.ArrayList<ImpactDebrisRenderer.Frame> frames = new java.util.ArrayList<>();
        for (Impact impact : all()) {
            if (impact.fragments.isEmpty()) continue;
            float age = (float) (now - impact.payload.serverTick());
            // Debris is drawn only during its 40-tick life, the same window tick uses for expiry.
            if (age < 0 || age >= 40) continue; // outside the debris lifetime
            // A zero-size box at the origin grown by 25 blocks on each side approximates the
            // debris spread for frustum culling.
            if (!event.getFrustum().isVisible(
                    new net.minecraft.world.phys.AABB(impact.payload.origin(), impact.payload.origin()).inflate(25.0))) {
                continue;
            }
            java.util.List<ImpactDebrisRenderer.Chunk> chunks = new java.util.ArrayList<>();
            for (Fragment fragment : impact.fragments) {
                // The position is interpolated between the last two simulated ticks. Rotation
                // grows linearly as spin times age, and the whole impact fades by
                // ImpactDynamics.fade(age).
                chunks.add(new ImpactDebrisRenderer.Chunk(
                        fragment.previous.lerp(fragment.position, partial),
                        fragment.size, fragment.spin * age, fragment.u0, fragment.u1,
                        fragment.v0, fragment.v1, fragment.color,
                        ImpactDynamics.fade(age)));
            }
            // Light is sampled once per impact, two blocks above the origin, and shared by all its
            // fragments.
            net.minecraft.core.BlockPos lightPos = net.minecraft.core.BlockPos.containing(
                    impact.payload.origin().add(0.0, 2.0, 0.0));
            int light = net.minecraft.util.LightCoordsUtil.pack(
                    event.getLevel().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, lightPos),
                    event.getLevel().getBrightness(net.minecraft.world.level.LightLayer.SKY, lightPos));
            frames.add(new ImpactDebrisRenderer.Frame(light, java.util.List.copyOf(chunks)));
        }
        if (!frames.isEmpty()) {
            // Render data is set only when some impact produced frames; otherwise it stays null
            // from the reset above.
            event.getRenderState().setRenderData(FRAMES, java.util.List.copyOf(frames));
        }
    }

    /**
     * With no styled impacts, the live ACTIVE list is returned without copying; callers only read
     * it.
     */
    private static java.util.List<Impact> all() {
        if (STYLED.isEmpty()) return ACTIVE;
        java.util.List<Impact> merged = new java.util.ArrayList<>(ACTIVE);
        merged.addAll(STYLED);
        return merged;
    }

    /**
     * Draws each frame's chunks relative to the camera position, reading only what extract stored
     * for this frame.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        java.util.List<ImpactDebrisRenderer.Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        net.minecraft.world.phys.Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (ImpactDebrisRenderer.Frame frame : frames) {
            ImpactDebrisRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(), camera, frame);
        }
    }

    /**
     * One live impact: fragments fixed at construction, dust rings emitted over time, and physics
     * stepped once per tick up to 40.
     */
    private static final class Impact {
        final CombatImpactPayload payload;
        final net.mcreator.bleachcraft.network.CombatImpactPayload.Style style;
        final List<Fragment> fragments = new ArrayList<>();
        final int count;
        final int dustColor;
        final List<ImpactDustParticle> dust = new ArrayList<>();
        /**
         * Physics ticks already run, from 0 to 40; advance never repeats a tick.
         */
        int simulated;
        /**
         * Index of the next dust ring to emit; rings are due every 4 ticks.
         */
        int nextDustBatch;

        Impact(CombatImpactPayload impactPayload, int count, Minecraft mc) {
            this.payload = impactPayload;
            this.style = impactPayload.style();
            this.count = count;
            // Seeding from the payload keeps fragment throws the same wherever the same payload is
            // played.
            Random random = new Random(impactPayload.seed());
            long r = 0;
            long g = 0;
            long b = 0;
            for (CombatImpactPayload.Sample sample : impactPayload.samples()) {
                // Per-channel sums of the sampled RGB colours, averaged below.
                r += sample.color() >> 16 & 255;
                g += sample.color() >> 8 & 255;
                b += sample.color() & 255;
            }
            // Using at least 1 avoids dividing by zero when there are no samples.
            int n = Math.max(1, impactPayload.samples().size());
            // Dust is desaturated toward the samples' luminance.
            double avg = 0.2126 * r / n + 0.7152 * g / n + 0.0722 * b / n;
            // With no samples, a fixed fallback colour is used instead.
            int sampledDust = impactPayload.samples().isEmpty() ? 0x9C927F
                    : (int) (r / n * 0.3 + avg * 0.7) << 16
                    | (int) (g / n * 0.3 + avg * 0.7) << 8
                    | (int) (b / n * 0.3 + avg * 0.7);
            // Styled profiles recolour the dust; fragments keep the terrain's
            // own colour.
            this.dustColor = style.tint() < 0 ? sampledDust
                    : mix(sampledDust, style.tint(), style.tintMix());
            // A debris factor of exactly 1 keeps the plain counts; other factors scale and round
            // them. For example, count 32 with debris 0.5 gives 32 fragments, 16 of them big.
            int fragmentCount = style.debris() == 1f
                    ? count * 2 : Math.round(count * 2 * style.debris());
            int bigCount = style.debris() == 1f ? count : Math.round(count * style.debris());
            // No samples means no fragments; with samples, fragments cycle through them by index
            // modulo their number.
            for (int k = 0; k < fragmentCount && !impactPayload.samples().isEmpty(); k++) {
                var sample = impactPayload.samples()
                        .get(k % impactPayload.samples().size());
                // The block's particle texture supplies the UV rectangle each chunk is drawn with.
                BlockState state = Block.stateById(sample.state());
                var sprite = mc.getModelManager().getBlockStateModelSet()
                        .getParticleMaterial(state).sprite();
                // The throw direction is horizontal, away from the origin. A sample directly above
                // or below the origin normalizes to a zero vector, so a random angle is used
                // instead.
                Vec3 outward = sample.position().subtract(impactPayload.origin())
                        .multiply(1, 0, 1).normalize();
                if (outward.lengthSqr() < 0.01) {
                    double theta = random.nextDouble() * Math.PI * 2.0;
                    outward = new Vec3(Math.cos(theta), 0, Math.sin(theta));
                }
                // Random outward throw with an upward kick.
                Vec3 velocity = outward.scale(0.25 + random.nextDouble() * 0.45)
                        .add(0, 0.35 + random.nextDouble() * 0.5, 0);
                // The first bigCount fragments are large; the rest are small.
                boolean big = k < bigCount;
                float size = big
                        ? 0.30f + random.nextFloat() * 0.9f   // jagged slabs
                        : 0.08f + random.nextFloat() * 0.14f; // pebbles filling the gaps
                // White means untinted; blocks with a tint source get their biome colour at the
                // sample position.
                int biomeColor = 0xFFFFFF;
                BlockTintSource tint = mc.getBlockColors().getTintSource(state, 0);
                if (tint != null) {
                    biomeColor = tint.colorAsTerrainParticle(state, mc.level, net.minecraft.core.BlockPos.containing(sample.position()));
                }
                // Fragments start 0.65 blocks above their sample, with a spin rate of 0.04 to 0.19
                // per tick.
                fragments.add(new Fragment(
                        sample.position().add(0.0, 0.65, 0.0), velocity, size,
                        0.04f + random.nextFloat() * 0.15f,
                        sprite.getU0(), sprite.getU1(), sprite.getV0(), sprite.getV1(), biomeColor));
            }
        }

        /**
         * Ground-level dust rings, one batch every 4 ticks. Each ring's
         * randomness derives from the payload seed and the ring index, so
         * catching up reproduces exactly the batches missed. Particles are
         * created with their absolute birth tick so each animates its true
         * remaining life instead of restarting.
         */
        private void emitDust(ClientLevel level, int age) {
            // Dust per ring follows the same exact-1 rule as the debris counts, with at least one
            // puff per ring.
            int perRing = style.puffScale() == 1f
                    ? count * 2 : Math.max(1, Math.round(count * 2 * style.puffScale()));
            // Ring r is due once age reaches 4*r, so a large age catches up several rings in one
            // call.
            while (nextDustBatch < style.rings() && age >= nextDustBatch * 4) {
                int ring = nextDustBatch++;
                int ringTick = ring * 4;
                // Rings that would start after the style's life are skipped, but the counter still
                // moves on.
                if (ringTick >= style.life()) continue;
                // The seed mixes the payload seed with the ring index, so re-emitting a missed
                // ring gives the same puffs.
                Random random = new Random(payload.seed() ^ (ring + 1L) * 0x9E3779B97F4A7C15L);
                for (int i = 0; i < perRing; i++) {
                    double theta = random.nextDouble() * Math.PI * 2.0;
                    // Ring r spreads its puffs between r and r+1 ring spacings from the origin.
                    double radius = ring * style.ringSpacing()
                            + random.nextDouble() * style.ringSpacing();
                    // Outward speed falls per ring: 0.55–0.85 for ring 0, 0.35–0.60 for ring 1,
                    // 0.15–0.35 after that, each scaled by the style's speed.
                    double outward = (ring == 0 ? 0.55 + random.nextDouble() * 0.3
                            : ring == 1 ? 0.35 + random.nextDouble() * 0.25
                            : 0.15 + random.nextDouble() * 0.2) * style.speed();
                    Vec3 position = payload.origin().add(
                            Math.cos(theta) * radius,
                            0.2 + random.nextDouble() * style.height(),
                            Math.sin(theta) * radius);
                    var velocity = new net.minecraft.world.phys.Vec3(
                            Math.cos(theta) * outward,
                            (0.02 + ring * 0.025 + random.nextDouble() * 0.06) * style.rise(),
                            Math.sin(theta) * outward);
                    // Every ring shares the same end tick, since life is style.life minus
                    // ringTick; for example, life 30 and ring 2 give birth at +8 with life 22. age
                    // - ringTick is how far the puff has already lived.
                    ImpactDustParticle particle = ImpactDustParticle.create(level, position, velocity,
                            payload.serverTick() + ringTick, style.life() - ringTick,
                            (0.3f + random.nextFloat() * 0.35f) * style.size(),
                            Math.min(1.0f, (0.35f + random.nextFloat() * 0.2f) * style.alpha()),
                            (random.nextFloat() - 0.5f) * 0.04f, dustColor, age - ringTick);
                    if (particle != null && particle.isAlive()) {
                        dust.add(particle);
                        Minecraft.getInstance().particleEngine.add(particle);
                    }
                }
            }
        }

        void clearDust() {
            dust.forEach(Particle::remove);
            dust.clear();
        }

        /**
         * Linear blend per RGB channel: t 0 gives a, t 1 gives b. mix(0x000000, 0xFFFFFF, 0.5f)
         * gives 0x808080, and any alpha bits are dropped.
         */
        static int mix(int a, int b, float t) {
            int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
            int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
            int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
            return r << 16 | g << 8 | bl;
        }

        /** Simulates up to tick {@code age}, at most 40 (each tick exactly once). */
        void advance(ClientLevel level, int age) {
            emitDust(level, age);
            while (simulated < Math.min(40, age)) {
                for (Fragment fragment : fragments) {
                    // previous is updated even for settled fragments, so their interpolation shows
                    // no motion.
                    fragment.previous = fragment.position;
                    if (fragment.settled) continue;
                    Vec3 next = fragment.position.add(fragment.velocity);
                    // A target in an unloaded chunk cannot be collision-tested, so the fragment
                    // freezes in place.
                    if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(next))) {
                        fragment.settled = true; // unloaded ground: rest here
                        continue;
                    }
                    // Collision uses block collider shapes and ignores fluids, so fragments pass
                    // through water.
                    var hit = level.clip(new net.minecraft.world.level.ClipContext(
                            fragment.position, next,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE,
                            Minecraft.getInstance().player));
                    if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                        // The hit point is nudged 0.03 blocks along the struck face's normal so
                        // the chunk rests just outside the surface.
                        fragment.position = hit.getLocation()
                                .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(
                                        hit.getDirection().getUnitVec3i()).scale(0.03));
                        fragment.settled = true; // no bounce
                    } else {
                        fragment.position = next;
                        // Free flight keeps 97% of the velocity each tick and loses 0.055 blocks
                        // per tick vertically to gravity.
                        fragment.velocity = fragment.velocity.scale(0.97).add(0, -0.055, 0);
                    }
                }
                // Counts each whole tick once, so repeated calls with the same age do nothing.
                simulated++;
            }
        }
    }

    /** Simulated state of one debris fragment. */
    private static final class Fragment {
        Vec3 position;
        /**
         * Position before the last simulated tick; extract interpolates from it toward position.
         */
        Vec3 previous;
        Vec3 velocity;
        /**
         * Once set, the fragment stops moving for the rest of the impact.
         */
        boolean settled;
        final float size;
        final float spin;
        final float u0;
        final float u1;
        final float v0;
        final float v1;
        final int color;

        Fragment(Vec3 position, Vec3 velocity, float size, float spin,
                 float u0, float u1, float v0, float v1, int color) {
            this.position = position;
            this.previous = position;
            this.velocity = velocity;
            this.size = size;
            this.spin = spin;
            this.u0 = u0;
            this.u1 = u1;
            this.v0 = v0;
            this.v1 = v1;
            this.color = color;
        }
    }
}
