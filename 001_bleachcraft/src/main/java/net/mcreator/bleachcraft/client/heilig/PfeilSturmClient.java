/*
 * Turns the server's phase packets for one ability into client-side visuals, sounds and a short
 * input freeze. `accept` is the only entry point, and on first use it registers the tick,
 * render-extract, submit, logout and input listeners. Each packet updates a per-caster `Cast` in
 * `ACTIVE`, queues impact and hit `Burst`s, or plays a throttled hit sound. Each client tick drops
 * casts whose caster is gone or whose timeline has ended, and prunes old bursts. During
 * render-state extraction the live casts and bursts are sampled at fractional game time into
 * frames and arrow batches, which the submit listener then draws. All state is static and tied to
 * one `ClientLevel`, and it is wiped by `clear()` whenever the level changes or disappears, or on
 * logout.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.PfeilSturmMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.PfeilSturmPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side Pfeil des Sturms visuals and sounds, driven by the packets the
 * server sends.
 */
public final class PfeilSturmClient {

    /**
     * Ceiling on tracked casters; when the table is full, new casters are refused instead of
     * evicting a live one.
     */
    static final int MAX_CASTERS = 32;
    /**
     * Cap on queued bursts across all casters; both `spawnImpact` and `admit` check it.
     */
    static final int MAX_BURSTS = 96;
    /**
     * Hit bursts admitted within a single game tick; `admit` enforces it and resets the count on
     * each new tick.
     */
    static final int MAX_BURSTS_PER_TICK = 16;

    /** Most hit sounds allowed within one sliding window. */
    static final int MAX_HIT_SOUNDS = 6;
    /** Length of the hit-sound window in seconds. */
    static final double HIT_SOUND_SECONDS = 0.665;
    /** Base hit volume; randomized per hit. */
    static final float HIT_GAIN = 0.45f;
    /**
     * Pitch is drawn uniformly as 1 ± this spread, so hit pitches land between 0.92 and 1.08.
     */
    static final float HIT_PITCH_SPREAD = 0.08f;
    /**
     * Frames and arrow streaks beyond this many blocks from the camera are skipped; callers
     * compare against the square, 16384.
     */
    static final double RENDER_DISTANCE = 128.0;

    /**
     * Safety ceiling measured from `chargeTick`: `finished` ends any older cast even if no `END`
     * ever arrives, adding 100 ticks of slack to the sequence length.
     */
    static final double HARD_LIMIT_TICKS = PfeilSturmMath.maxSequenceTicks() + 60 + 40;

    /**
     * Keys under which `extract` hands data to `submit`; both are reset to null at the start of
     * every extraction so stale frames are never redrawn.
     */
    private static final ContextKey<List<Submission>> FRAMES
            = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "pfeil_sturm_frames"));
    private static final ContextKey<List<LichtRegenArrowRenderer.Batch>> ARROWS
            = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "pfeil_sturm_arrows"));

    /**
     * Live casts keyed by caster entity id, holding at most `MAX_CASTERS` entries.
     */
    private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Game ticks of recently played hit sounds, oldest first, forming the sliding window that
     * `playHitSound` trims.
     */
    private static final ArrayDeque<Long> HIT_SOUND_TICKS = new ArrayDeque<>();
    private static final Map<PfeilSturmVfxRenderer.Kind, PfeilSturmVfxRenderer> RENDERERS
            = new EnumMap<>(PfeilSturmVfxRenderer.Kind.class);
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Level the static state belongs to; `ensureLevel` clears everything when a different level
     * shows up.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;
    /**
     * Tick and count used by `admit`; `MIN_VALUE` guarantees the first call starts a fresh count.
     */
    private static long admissionTick = Long.MIN_VALUE;
    private static int admitted;
    /**
     * Deadline until which the local player's input is suppressed, and the caster that set it;
     * `-1` means no freeze.
     */
    private static long targetFreezeUntil = Long.MIN_VALUE;
    private static int targetFreezeCaster = -1;

    private PfeilSturmClient() {}

    /** Handles one Pfeil des Sturms packet from the server. */
    public static void accept(PfeilSturmPayload p) {
        // The motion handler receives every packet before the level and null checks below.
        PfeilSturmMotionClient.accept(p);
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || p == null) return;
        // A packet from a new level wipes the previous level's casts before this one is applied.
        ensureLevel(level);

        long tick = PfeilSturmTimeline.cueTick(p.gameTime(), level.getGameTime());
        int id = p.casterId();
        // The cast is fetched before the switch; `ARROW`, `HIT`, `END` and `CANCEL` only act on an
        // existing cast and never create one.
        Cast cast = ACTIVE.get(id);

        switch (p.phase()) {
            case CHARGE -> {
                // A repeated charge from the same caster silences the old cast's charge sound
                // before the cast is replaced.
                if (cast != null) cast.stopSound(mc);
                Cast created = new Cast(level, id, tick, p.yaw());
                // A full table refuses the new cast rather than evicting a live
                // charge.
                if (ACTIVE.containsKey(id) || ACTIVE.size() < MAX_CASTERS) {
                    // Replaces any earlier cast with this id. The facing track then runs to the
                    // charge tick plus 20 wind-up ticks, 6, the giant arrow's longest flight and 4
                    // more, rounded up.
                    ACTIVE.put(id, created);
                    // Track the caster's facing through wind-up and flight.
                    AbilityFacingHold.track(id,
                            (long) Math.ceil(tick + 20 + 6
                                    + PfeilSturmMath.GIANT_MAX_FLIGHT_TICKS + 4));
                }
            }
            case FIRE -> {
                // Backdate the charge by the 20-tick wind-up if the CHARGE
                // packet was not seen.
                Cast c = orNew(level, id, tick - 20, p.yaw());
                if (c != null) {
                    // `fire` stores the nock and flight direction; the yaw is assigned afterwards
                    // because `hold` below reads `facingYaw`.
                    c.fire(tick, p.point(), p.vector(), mc);
                    c.facingYaw = p.yaw();
                    // The facing hold is renewed from the fire tick to cover the longest giant
                    // flight plus 10 ticks.
                    c.hold(level, tick + 6 + PfeilSturmMath.GIANT_MAX_FLIGHT_TICKS + 4);
                }
            }
            case IMPACT -> {
                Cast c = orNew(level, id, tick - 20, p.yaw());
                // The burst is queued even when `c` is null because the table is full; it then
                // falls back to the default colour and an empty profile.
                spawnImpact(c, p.point(), p.vector(), tick);
                if (c != null) {
                    c.impact(tick, p.point());
                    if (p.flag()) {
                        c.bind(level, p.targetId(), tick);
                    }
                }
                // The frozen party must not drift while bound.
                LocalPlayer self = mc.player;
                // For example, an impact cue at tick 1000 freezes the bound local player until
                // tick 1074 (48 + 6 + 20).
                if (p.flag() && self != null && self.getId() == p.targetId()) {
                    targetFreezeCaster = id;
                    targetFreezeUntil = tick + 48L + 6L + 20L;
                }
            }
            case MISS -> {
                Cast c = orNew(level, id, tick - 20, p.yaw());
                // A miss gets the same impact burst and impact tick as a hit, but never a bind or
                // a freeze.
                spawnImpact(c, p.point(), p.vector(), tick);
                if (c != null) {
                    c.impact(tick, p.point());
                    // Play the dissolve cue at the miss point after a short delay.
                    c.missDissolve = tick + PfeilSturmTimeline.MISS_DISSOLVE_DELAY_TICKS;
                    c.missPoint = p.point();
                }
            }
            case STEP -> {
                // Unlike the other phases, a cast opened here takes the packet tick itself as its
                // charge tick, with no 20-tick backdating.
                Cast c = orNew(level, id, tick, p.yaw());
                if (c != null) c.step(level, p.point(), p.yaw(), p.targetId(), tick, mc);
            }
            case ARROW -> {
                if (cast != null) cast.arrow(p.index(), p.point(), p.vector(), tick);
            }
            case HIT -> {
                if (cast != null) cast.hit(p.index(), p.point(), tick);
                // The hit burst still spawns for an unknown caster, with fallback colour; `admit`
                // may refuse it.
                spawnHit(cast, p.point(), p.vector(), tick);
                // Only damage arrows play the hit sound.
                if (PfeilSturmMath.isDamageArrow(p.index())) {
                    playHitSound(p.point(), p.flag(), tick);
                }
            }
            case END -> {
                // `END` and `CANCEL` differ only in the `cancelled` flag, which changes how long
                // `Cast.end` keeps the facing hold.
                if (cast != null) cast.end(level, tick, false, mc);
                releaseTarget(id);
            }
            case CANCEL -> {
                if (cast != null) cast.end(level, tick, true, mc);
                releaseTarget(id);
            }
            case CLEAR -> {
                // `CLEAR` drops the cast at once with no linger, unlike `END`, which lets
                // `finished` retire it later.
                if (cast != null) {
                    cast.stopSound(mc);
                    cast.releaseHold();
                    ACTIVE.remove(id);
                } else {
                    // With no cast, any facing hold for this id is still released.
                    AbilityFacingHold.release(id);
                }
                releaseTarget(id);
            }
        }
    }

    /** Lazily open a cast from a packet that arrived without its CHARGE. */
    private static Cast orNew(ClientLevel level, int id,
                              long chargeTick, float yaw) {
        // Returns null when the table is full; callers then skip cast work, although bursts can
        // still be queued.
        Cast existing = ACTIVE.get(id);
        if (existing != null) return existing;
        if (ACTIVE.size() >= MAX_CASTERS) return null;
        Cast c = new Cast(level, id, chargeTick, yaw);
        // A cast whose charge was never seen shows neither the charge pose nor the charge sound.
        c.chargeShown = false;
        ACTIVE.put(id, c);
        return c;
    }

    private static void releaseTarget(int casterId) {
        // Only the caster that set the freeze can lift it, so another caster's end leaves it in
        // place.
        if (targetFreezeCaster == casterId) {
            targetFreezeCaster = -1;
            targetFreezeUntil = Long.MIN_VALUE;
        }
    }

    /** Per-tick throttle for hit bursts. */
    private static boolean admit(long tick) {
        // Example: at tick 500 the 17th hit burst is refused, and the count restarts at tick 501.
        // A full `BURSTS` list refuses regardless of the count.
        if (admissionTick != tick) {
            admissionTick = tick;
            admitted = 0;
        }
        if (admitted >= MAX_BURSTS_PER_TICK || BURSTS.size() >= MAX_BURSTS) {
            return false;
        }
        admitted++;
        return true;
    }

    /** Queues the giant arrow's impact burst at the given point. */
    private static void spawnImpact(Cast owner, Vec3 p, Vec3 dir, long tick) {
        // Impacts skip the per-tick throttle but still respect `MAX_BURSTS`; a near-zero direction
        // cannot be normalised, so it is rejected.
        if (p == null || !p.isFinite() || dir == null || dir.lengthSqr() < 1.0e-8
                || BURSTS.size() >= MAX_BURSTS) return;
        Vec3 d = dir.normalize();
        // Back the origin up three blocks along the flight direction.
        Vec3 origin = p.subtract(d.scale(3.0));
        // `yAlong` points the model's local Y axis along the flight. `0xBFFF` is the fallback
        // colour used when no cast exists.
        BURSTS.add(new Burst(PfeilSturmVfxRenderer.Kind.GIANT, PfeilSturmTimeline.GIANT_IMPACT, origin,
                yAlong(d), tick, owner != null ? owner.color : 0xBFFF,
                owner != null ? owner.profile : ReiatsuProfileSnapshot.capture(null),
                new PfeilSturmVfxObject()));
    }

    /** Queues a hit burst oriented along the arrow's direction. */
    private static void spawnHit(Cast owner, Vec3 p, Vec3 dir, long tick) {
        // A zero point counts as missing, in addition to null or non-finite.
        if (p == null || !p.isFinite() || p.lengthSqr() == 0.0 || dir == null || dir.lengthSqr() < 1.0e-8
                || !admit(tick)) return;
        // Hit bursts are oriented by `zAlong`, so their local Z axis follows the arrow.
        BURSTS.add(new Burst(PfeilSturmVfxRenderer.Kind.HIT, PfeilSturmTimeline.HIT, p,
                zAlong(dir.normalize()), tick, owner != null ? owner.color : 0xBFFF,
                owner != null ? owner.profile : ReiatsuProfileSnapshot.capture(null),
                new PfeilSturmVfxObject()));
    }

    /**
     * Plays one randomized hit sound at the hit point, capped to
     * {@link #MAX_HIT_SOUNDS} within a sliding window.
     */
    private static void playHitSound(Vec3 p, boolean entityHit, long tick) {
        if (p == null || !p.isFinite()) return;
        // Sliding window; stale or out-of-order entries are dropped.
        long window = Math.round(HIT_SOUND_SECONDS * 20.0);
        // The window is round(0.665 × 20) = 13 ticks, so at tick 1013 an entry from 1000 is
        // evicted. Entries later than `tick` are evicted too.
        while (!HIT_SOUND_TICKS.isEmpty() && (tick - HIT_SOUND_TICKS.peekFirst() >= window
                || HIT_SOUND_TICKS.peekFirst() > tick)) {
            HIT_SOUND_TICKS.pollFirst();
        }
        // At most 6 sounds in 13 ticks; a refused sound is not recorded, so it does not extend the
        // window.
        if (HIT_SOUND_TICKS.size() >= MAX_HIT_SOUNDS) return;
        HIT_SOUND_TICKS.addLast(tick);
        // Gain ranges over 0.3825–0.45 for entity hits and about 0.27–0.315 for block hits.
        float gain = HIT_GAIN * (0.85f + 0.15f * RANDOM.nextFloat())
                // A block crack is quieter than a body thud in the same slot.
                * (entityHit ? 1.0f : 0.7f);
        float pitch = 1.0f + (RANDOM.nextFloat() * 2.0f - 1.0f) * HIT_PITCH_SPREAD;
        play(BleachSounds.HEILIG_PFEIL_STURM_HIT, p, gain, pitch);
    }

    private static SoundInstance play(
            DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at, float volume, float pitch) {
        // Returns null when the sound is unbound or no position is known; `chargeSound` may
        // therefore stay null.
        if (sound == null || !sound.isBound() || at == null) return null;
        // A non-looping positional sound with no delay and linear distance falloff, built from a
        // fresh random source.
        SimpleSoundInstance instance
                = new SimpleSoundInstance(sound.value().location(),
                SoundSource.PLAYERS, volume, pitch, RandomSource.create(),
                false, 0, SoundInstance.Attenuation.LINEAR,
                at.x, at.y, at.z, false);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /** Rotation taking the local Y axis onto the given direction. */
    static Quaternionf yAlong(Vec3 direction) {
        // Builds an orthonormal basis whose Y column is the direction. X is up × Y, falling back
        // to +X when the direction is nearly vertical and the cross product vanishes. Z is X × Y.
        Vector3f y = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
        Vector3f x = new Vector3f(0f, 1f, 0f).cross(y);
        if (x.lengthSquared() < 1.0e-6f) x.set(1f, 0f, 0f); else x.normalize();
        Vector3f z = new Vector3f(x).cross(y).normalize();
        return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
    }

    /**
     * Same construction with the direction as the Z column: X is up × Z (or +X when vertical) and
     * Y is Z × X.
     */
    static Quaternionf zAlong(Vec3 direction) {
        Vector3f z = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
        Vector3f x = new Vector3f(0f, 1f, 0f).cross(z);
        if (x.lengthSquared() < 1.0e-6f) x.set(1f, 0f, 0f); else x.normalize();
        Vector3f y = new Vector3f(z).cross(x).normalize();
        return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
    }

    static PfeilSturmVfxRenderer renderer(PfeilSturmVfxRenderer.Kind kind) {
        // One renderer per kind, created on first request and reused afterwards.
        return RENDERERS.computeIfAbsent(kind, PfeilSturmVfxRenderer::new);
    }

    private static void ensureRegistered() {
        // The flag keeps repeated packets from adding duplicate listeners.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(PfeilSturmClient::tick);
        NeoForge.EVENT_BUS.addListener(PfeilSturmClient::extract);
        NeoForge.EVENT_BUS.addListener(PfeilSturmClient::submit);
        NeoForge.EVENT_BUS.addListener(PfeilSturmClient::logout);
        // Highest priority so the freeze takes effect before lower-priority listeners see the
        // input.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                PfeilSturmClient::freezeTargetMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                PfeilSturmClient::freezeTargetInteraction);
    }

    /** True while the local player must be still for the server binding. */
    private static boolean localTargetFrozen() {
        Minecraft mc = Minecraft.getInstance();
        // The freeze only holds for a living local player and ends once game time reaches
        // `targetFreezeUntil`.
        return mc.player != null && mc.level != null && mc.player.isAlive()
                && mc.level.getGameTime() < targetFreezeUntil;
    }

    private static void freezeTargetMovement(MovementInputUpdateEvent event) {
        if (!localTargetFrozen()) return;
        // Both the key presses and the movement vector are zeroed so neither drives motion.
        event.getInput().keyPresses = Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    private static void freezeTargetInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Interaction is only blocked with no screen open, so menus stay usable while frozen.
        if (localTargetFrozen() && Minecraft.getInstance().gui.screen() == null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all state is dropped.
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // Freeze simulation while the game is paused.
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        for (Iterator<Map.Entry<Integer, Cast>> it = ACTIVE.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Cast> entry = it.next();
            Cast cast = entry.getValue();
            Entity subject = mc.level.getEntity(entry.getKey());
            // A caster that is missing, not living, dead or removed ends its cast immediately.
            boolean subjectGone = !(subject instanceof LivingEntity living)
                    || !living.isAlive() || living.isRemoved();
            if (subjectGone || cast.finished(now)) {
                cast.stopSound(mc);
                // A normally finished cast keeps its facing hold until the deadline set earlier;
                // only a vanished caster releases it.
                if (subjectGone) cast.releaseHold();
                it.remove();
                continue;
            }
            cast.tickSounds(now, mc);
            // Starts the bind break if the bound target has disappeared.
            cast.tickBind(mc.level);
            // Drop arrows shortly after they hit.
            cast.arrows.values().removeIf(arrow -> !Double.isNaN(arrow.hitTick)
                    && now > arrow.hitTick + 2.0);
        }
        // A burst is dropped when its tick lies over one tick in the future, or when its clip
        // sample is null after it started.
        BURSTS.removeIf(b -> now < b.tick - 1.0
                || PfeilSturmTimeline.burst(b.clip, b.tick, now) == null && now > b.tick);
        // The freeze lapses here even if no `END` or `CLEAR` arrives.
        if (targetFreezeUntil != Long.MIN_VALUE && now >= targetFreezeUntil) {
            targetFreezeUntil = Long.MIN_VALUE;
            targetFreezeCaster = -1;
        }
    }

    // ── submission ──────────────────────────────────────────────────────

    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAMES, null);
        event.getRenderState().setRenderData(ARROWS, null);
        // Nothing is extracted for a level other than `activeLevel`, or when there are no casts or
        // bursts.
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty() && BURSTS.isEmpty()) return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so every sample below is interpolated between ticks.
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Submission> out = new ArrayList<>();
        List<LichtRegenArrowRenderer.Batch> arrows = new ArrayList<>();
        for (Cast c : ACTIVE.values()) {
            c.extractGiant(out, event, now, partial, camera);
            c.extractBind(out, event, now, partial, camera);
            LichtRegenArrowRenderer.Batch arrow = c.arrowBatch(now, camera);
            if (arrow != null) arrows.add(arrow);
        }
        for (Burst b : BURSTS) {
            // Giant impact bursts cull with a 4-block radius and hit bursts with 1.5.
            add(out, event, b.object, b.kind, PfeilSturmTimeline.burst(b.clip, b.tick, now),
                    b.position, b.rotation, null, b.color, b.profile, camera, partial,
                    b.kind == PfeilSturmVfxRenderer.Kind.GIANT ? 4.0 : 1.5);
        }
        // Immutable copies are stored, and only when non-empty, leaving the key null otherwise.
        if (!out.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
        if (!arrows.isEmpty()) event.getRenderState().setRenderData(ARROWS, List.copyOf(arrows));
    }

    private static void add(List<Submission> out, ExtractLevelRenderStateEvent event,
                            PfeilSturmVfxObject object, PfeilSturmVfxRenderer.Kind kind,
                            PfeilSturmTimeline.Sample sample, Vec3 position, Quaternionf rotation,
                            Vector3f scale, int color,
                            ReiatsuProfileSnapshot profile,
                            Vec3 camera, float partial, double radius) {
        // A null sample means the clip is not playing at `now`, so nothing is submitted.
        if (sample == null || position == null || !position.isFinite()) return;
        double distance = position.distanceToSqr(camera);
        // The squared distance serves both the range test and the frame's distance field.
        if (distance > RENDER_DISTANCE * RENDER_DISTANCE
                || !event.getFrustum().isVisible(new AABB(position, position).inflate(radius))) {
            return;
        }
        PfeilSturmVfxRenderer.Frame frame = new PfeilSturmVfxRenderer.Frame(kind.name(), sample.clip().name(), sample.seconds(),
                sample.clip().loop(), position, rotation, scale, color,
                profile == null ? ReiatsuProfileSnapshot.capture(null) : profile,
                1.0f, distance);
        PfeilSturmVfxRenderer renderer = renderer(kind);
        // The render state is created and filled now, during extraction, so `submit` only has to
        // draw it.
        out.add(new Submission(kind, renderer.fillRenderState(object, frame,
                renderer.createRenderState(object, frame), partial)));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        List<LichtRegenArrowRenderer.Batch> arrows = event.getLevelRenderState().getRenderData(ARROWS);
        // Arrow streaks are drawn before the model frames.
        if (arrows != null) {
            for (LichtRegenArrowRenderer.Batch batch : arrows) {
                LichtRegenArrowRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                        camera.pos, batch);
            }
        }
        List<Submission> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        for (Submission submission : frames) {
            renderer(submission.kind).performRenderPass(submission.state, event.getPoseStack(),
                    event.getSubmitNodeCollector(), camera);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        // `clear` sets `activeLevel` to null, so the new level is assigned after wiping.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // Each charge sound is stopped and each facing hold released before the tables are
        // emptied.
        for (Cast cast : ACTIVE.values()) {
            cast.stopSound(mc);
            cast.releaseHold();
        }
        ACTIVE.clear();
        BURSTS.clear();
        HIT_SOUND_TICKS.clear();
        activeLevel = null;
        admissionTick = Long.MIN_VALUE;
        admitted = 0;
        targetFreezeUntil = Long.MIN_VALUE;
        targetFreezeCaster = -1;
    }

    /**
     * A filled render state paired with the kind that picks its renderer in `submit`.
     */
    private record Submission(PfeilSturmVfxRenderer.Kind kind,
                              GeoRenderState state) {}
    /**
     * One queued burst: clip, pose, start tick and colouring, with its own VFX object for
     * animation state.
     */
    private record Burst(PfeilSturmVfxRenderer.Kind kind, PfeilSturmTimeline.Clip clip, Vec3 position,
                         Quaternionf rotation, double tick, int color,
                         ReiatsuProfileSnapshot profile,
                         PfeilSturmVfxObject object) {}

    /** One arrow's straight line from its nock to its end. */
    static final class Arrow {
        final Vec3 from;
        final Vec3 end;
        final double fireTick;
        /** Server hit tick, or NaN while still in flight. */
        double hitTick = Double.NaN;
        /** Impact point reported by the server, if any. */
        Vec3 hitPoint;

        /**
         * `fireTick` is the cue tick of the `ARROW` packet.
         */
        Arrow(Vec3 from, Vec3 end, double fireTick) {
            this.from = from;
            this.end = end;
            this.fireTick = fireTick;
        }

        /** Distance covered along from→end, or NaN to skip drawing. */
        double tipDistance(double now) {
            // `length` uses the server's hit point when known, otherwise the planned end.
            double length = (hitPoint != null ? hitPoint : end).distanceTo(from);
            if (now < fireTick) return Double.NaN;
            if (!Double.isNaN(hitTick) && now >= hitTick + 0.5) return Double.NaN; // settled
            // The tip moves 4 blocks per tick from a 0.525 head start. Example: fired at 100, at
            // 102 it is 8.525 along; a 20-block line caps it at 20. A hit at 103 hides it from
            // 103.5.
            double travelled = (now - fireTick) * 4.0 + 0.525;
            // An arrow that never hit is dropped 12 blocks past its end.
            if (Double.isNaN(hitTick) && travelled > length + 12) return Double.NaN;
            return Math.min(travelled, length);
        }
    }

    /**
     * Per-caster timeline. NaN tick fields mean that phase has not been reached, and most checks
     * branch on `Double.isNaN`.
     */
    private static final class Cast {
        final int id;
        final double chargeTick;
        /**
         * Separate VFX objects keep the giant arrow's and the bind's animation state apart.
         */
        final PfeilSturmVfxObject giant = new PfeilSturmVfxObject();
        final PfeilSturmVfxObject bindObject = new PfeilSturmVfxObject();
        final Map<Integer, Arrow> arrows = new HashMap<>();

        float facingYaw;
        /**
         * Cleared by `orNew` for casts whose charge was never seen.
         */
        boolean chargeShown = true;
        double cancelTick = Double.NaN;
        double fireTick = Double.NaN;
        Vec3 nock;
        Vec3 direction;
        double impactTick = Double.NaN;
        /**
         * Distance from nock to impact, at least 3 blocks; stays NaN if `FIRE` was missed.
         */
        double impactTravel = Double.NaN;
        double missDissolve = Double.NaN;
        Vec3 missPoint;
        int targetId = -1;
        /**
         * Ticks the bind formed and began breaking; the bind sample is driven by these two values.
         */
        double bindForm = Double.NaN;
        double bindBreak = Double.NaN;
        Vec3 bindCentre;
        Vector3f bindScale = new Vector3f(1f, 1f, 1f);
        double endTick = Double.NaN;
        /** The charge sound starts one tick after the charge cue. */
        double chargeSoundTick;
        boolean chargeSoundStarted;
        SoundInstance chargeSound;
        ReiatsuProfileSnapshot profile
                = ReiatsuProfileSnapshot.capture(null);
        int color = 0xBFFF;

        Cast(ClientLevel level, int id, double chargeTick, float yaw) {
            this.id = id;
            this.chargeTick = chargeTick;
            this.facingYaw = yaw;
            // The charge sound is due one tick after `chargeTick`.
            this.chargeSoundTick = chargeTick + 1.0;
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                AppearanceVariables app
                        = AppearanceVariables.get(living);
                profile = ReiatsuProfileSnapshot.capture(app);
                // The mask keeps RGB and drops alpha.
                color = app.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            }
        }

        void hold(ClientLevel level, double untilTick) {
            // Holds the current `facingYaw` with zero pitch until the deadline, rounded up.
            AbilityFacingHold.hold(id, facingYaw,
                    0f, (long) Math.ceil(untilTick));
        }

        void releaseHold() {
            AbilityFacingHold.release(id);
        }

        void fire(long tick, Vec3 point, Vec3 vector, Minecraft mc) {
            fireTick = tick;
            nock = point;
            // A near-zero vector falls back to +Z so later scaling never divides by zero.
            direction = vector.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : vector.normalize();
            // Marked as started so a fire arriving before the charge-sound tick never triggers a
            // late charge sound.
            chargeSoundStarted = true;
        }

        void impact(long tick, Vec3 point) {
            impactTick = tick;
            if (nock != null && point != null && point.isFinite()) {
                // Example: a nock 1 block from the impact point still gives a travel of 3.
                impactTravel = Math.max(3.0, point.distanceTo(nock));
            }
        }

        void bind(ClientLevel level, int target, long tick) {
            targetId = target;
            bindForm = tick;
            Entity entity = level.getEntity(target);
            if (entity != null) {
                AABB box = entity.getBoundingBox();
                // Width uses the larger of the X and Z box sizes, and `scale[0]` is applied to
                // both X and Z.
                double[] scale = PfeilSturmMath.bindScale(Math.max(box.getXsize(), box.getZsize()), box.getYsize());
                bindScale = new Vector3f((float) scale[0], (float) scale[1], (float) scale[0]);
                // The bind sits at half the target's height until `extractBind` refreshes it from
                // the live entity.
                bindCentre = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            }
        }

        void step(ClientLevel level, Vec3 feet, float yaw,
                  int target, long tick, Minecraft mc) {
            facingYaw = yaw;
            // Only the first target reported is kept.
            if (targetId < 0) targetId = target;
            // Each step extends the facing hold 16 ticks past the step cue.
            hold(level, tick + 6 + 6 + 4);
            Entity entity = level.getEntity(id);
            // The local player moves itself; other entities snap to the
            // server's position without interpolation.
            if (entity != null && entity != mc.player && feet != null && feet.isFinite()) {
                // Interpolation is cancelled so the snap is not smoothed. `setOldPosAndRot` makes
                // the previous position equal the new one, so the render does not slide between
                // them.
                if (entity.getInterpolation() != null) entity.getInterpolation().cancel();
                entity.absSnapTo(feet.x, feet.y, feet.z);
                entity.setOldPosAndRot();
            }
        }

        void arrow(int index, Vec3 from, Vec3 end, long tick) {
            if (from == null || end == null || !from.isFinite() || !end.isFinite()) return;
            // Cap the arrows retained per caster.
            int cap = 8 * PfeilSturmMath.ARROWS_PER_STEP;
            if (arrows.size() >= cap && !arrows.containsKey(index)) return;
            arrows.put(index, new Arrow(from, end, tick));
        }

        void hit(int index, Vec3 point, long tick) {
            Arrow arrow = arrows.get(index);
            if (arrow == null) return;
            // A hit never lands before the arrow was fired.
            arrow.hitTick = Math.max(tick, arrow.fireTick);
            // Without a valid point the arrow keeps flying toward its planned end until it
            // settles.
            if (point != null && point.isFinite()) arrow.hitPoint = point;
        }

        void end(ClientLevel level, double tick,
                 boolean cancelled, Minecraft mc) {
            // Only the first `END` or `CANCEL` counts; later ones are ignored.
            if (!Double.isNaN(endTick)) return;
            endTick = tick;
            // Ending before firing sets `cancelTick`, which shrinks the charge pose through
            // `chargeCancelScale` and silences its sound.
            if (Double.isNaN(fireTick)) {
                cancelTick = tick;
                stopSound(mc);
            }
            // An active bind still plays its break instead of vanishing.
            if (!Double.isNaN(bindForm) && Double.isNaN(bindBreak)) {
                // A break is never dated before the bind formed.
                bindBreak = Math.max(tick, bindForm);
            }
            // A cancel during charge releases the facing hold at once.
            if (cancelled && Double.isNaN(fireTick)) releaseHold();
            else hold(level, tick + 6.0 + (cancelled ? 60 : 0));
        }

        void tickSounds(double now, Minecraft mc) {
            // The charge sound starts once: only for shown, uncancelled, unfired casts whose sound
            // tick has arrived.
            if (!chargeSoundStarted && chargeShown && Double.isNaN(cancelTick) && now >= chargeSoundTick) {
                chargeSoundStarted = true;
                Entity entity = mc.level == null ? null : mc.level.getEntity(id);
                // Played 1.4 blocks above the caster's feet; with no caster entity the position is
                // null and nothing plays.
                Vec3 at = entity != null ? entity.position().add(0, 1.4, 0) : null;
                chargeSound = play(BleachSounds.HEILIG_PFEIL_STURM_CHARGE, at, 1.0f, 1.0f);
            }
            // `isFinite` is false for NaN, so the dissolve sound plays exactly once, after which
            // the field is reset.
            if (Double.isFinite(missDissolve) && now >= missDissolve) {
                missDissolve = Double.NaN;
                play(BleachSounds.HEILIG_PFEIL_STURM_DISSOLVE, missPoint, 1.0f, 1.0f);
            }
        }

        void tickBind(ClientLevel level) {
            if (targetId < 0 || Double.isNaN(bindForm)) return;
            Entity entity = level.getEntity(targetId);
            // A vanished target starts the break at the current game time if none was set.
            if ((entity == null || entity.isRemoved()) && Double.isNaN(bindBreak)) {
                bindBreak = level.getGameTime();
            }
        }

        void stopSound(Minecraft mc) {
            if (chargeSound != null && mc != null) mc.getSoundManager().stop(chargeSound);
            // Cleared even when no `Minecraft` is given, so the sound is never stopped twice.
            chargeSound = null;
        }

        /**
         * Example: fired, no bind, arrows settled, no pending dissolve and `endTick` 200 means
         * finished once now exceeds 208. An unfired cast is finished after 203.4.
         */
        boolean finished(double now) {
            if (now - chargeTick > HARD_LIMIT_TICKS) return true;
            if (Double.isNaN(endTick)) return false;
            double after = now - endTick;
            boolean bindGone = Double.isNaN(bindForm)
                    || after > PfeilSturmTimeline.BIND_BREAK.seconds() * 20 + 1.0;
            boolean arrowsGone = arrows.values().stream().allMatch(a -> Double.isNaN(a.tipDistance(now)));
            boolean soundsGone = Double.isNaN(missDissolve);
            double linger = Double.isNaN(fireTick) ? 3.4 : 8.0;
            return bindGone && arrowsGone && soundsGone && after > linger;
        }

        void extractGiant(List<Submission> out,
                          ExtractLevelRenderStateEvent event,
                          double now, float partial, Vec3 camera) {
            // Before firing, the charge pose follows the live caster rather than a stored nock.
            if (Double.isNaN(fireTick)) {
                if (!chargeShown) return;
                double scale = PfeilSturmTimeline.chargeCancelScale(cancelTick, now);
                // A fully shrunk cancelled charge draws nothing.
                if (scale <= 0.0) return;
                Entity entity = event.getLevel().getEntity(id);
                if (entity == null) return;
                Vec3 feet = entity.getPosition(partial);
                double seconds = (now - chargeTick) / 20.0;
                // Charge pose endpoints in rig pixels.
                double[][] pose = PfeilSturmMath.chargeLine(seconds);
                // Head yaw is interpolated for living casters; others fall back to the last packet
                // yaw.
                float yaw = entity instanceof LivingEntity living
                        ? Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot)
                        : facingYaw;
                // Aim the charge line with the caster's pitch.
                float pitch = entity.getXRot(partial);
                Vec3 from = PfeilSturmMath.rigPoint(feet, yaw,
                        PfeilSturmMath.aimedChargePx(pose[0], pitch));
                Vec3 to = PfeilSturmMath.rigPoint(feet, yaw,
                        PfeilSturmMath.aimedChargePx(pose[1], pitch));
                Vec3 diff = to.subtract(from);
                // A degenerate charge line has no direction to orient along.
                if (diff.lengthSqr() < 1.0e-8) return;
                float s = (float) scale;
                PfeilSturmClient.add(out, event, giant, PfeilSturmVfxRenderer.Kind.GIANT,
                        PfeilSturmTimeline.charge(chargeTick, now), from, PfeilSturmClient.yAlong(diff.normalize()),
                        s < 0.999f ? new Vector3f(s, s, s) : null,
                        color, profile, camera, partial, 4.0);
                return;
            }
            if (nock == null || direction == null) return;
            // From the impact tick on, the giant arrow is hidden and its impact burst takes over.
            if (!Double.isNaN(impactTick) && now >= impactTick) return;
            // Without an impact, stop once the giant arrow has flown its full range.
            double travel = PfeilSturmTimeline.tipTravel(fireTick, now, impactTravel);
            // This applies only when no impact was seen: stop after 30 blocks once the longest
            // flight plus 2 ticks has passed.
            if (Double.isNaN(impactTick) && travel >= 30.0
                    && now - fireTick > PfeilSturmMath.GIANT_MAX_FLIGHT_TICKS + 2) return;
            // The origin trails the tip by three blocks.
            Vec3 from = nock.add(direction.scale(travel - 3.0));
            // Example: a tip travel of 10 places the origin 7 blocks along the direction from the
            // nock.
            PfeilSturmClient.add(out, event, giant, PfeilSturmVfxRenderer.Kind.GIANT,
                    PfeilSturmTimeline.flight(fireTick, now), from, PfeilSturmClient.yAlong(direction),
                    null, color, profile, camera, partial, 4.0);
        }

        void extractBind(List<Submission> out,
                         ExtractLevelRenderStateEvent event,
                         double now, float partial, Vec3 camera) {
            // The sample is null when there is no bind or it has finished breaking.
            PfeilSturmTimeline.Sample sample = PfeilSturmTimeline.bind(bindForm, bindBreak, now);
            if (sample == null) return;
            Entity entity = targetId >= 0 ? event.getLevel().getEntity(targetId) : null;
            if (entity != null && !entity.isRemoved()) {
                // Tracks the live target each frame; if the target is gone, the last known centre
                // is kept.
                bindCentre = entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5, 0);
            }
            if (bindCentre == null) return;
            // The cull radius grows with the bind scale, for example 5 blocks for a scale of 2.
            PfeilSturmClient.add(out, event, bindObject, PfeilSturmVfxRenderer.Kind.BIND, sample, bindCentre,
                    null, bindScale, color, profile, camera, partial,
                    2.5 * Math.max(bindScale.x, bindScale.y));
        }

        /** Straight streaks for every visible arrow of this cast. */
        LichtRegenArrowRenderer.Batch arrowBatch(double now, Vec3 camera) {
            // A cast with no stored arrows contributes no batch.
            if (arrows.isEmpty()) return null;
            List<LichtRegenArrowRenderer.Streak> streaks = new ArrayList<>();
            Vec3 anchor = null;
            for (Arrow a : arrows.values()) {
                double distance = a.tipDistance(now);
                if (Double.isNaN(distance)) continue;
                // Streaks run toward the server hit point when known, matching the length in
                // `tipDistance`.
                Vec3 end = a.hitPoint != null ? a.hitPoint : a.end;
                Vec3 segment = end.subtract(a.from);
                if (segment.lengthSqr() < 1.0e-8) continue;
                Vec3 dir = segment.normalize();
                Vec3 tip = a.from.add(dir.scale(distance));
                if (tip.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
                // The first visible tip becomes the anchor, and its squared camera distance is
                // carried in the batch.
                if (anchor == null) anchor = tip;
                streaks.add(new LichtRegenArrowRenderer.Streak(tip, dir));
            }
            if (streaks.isEmpty()) return null;
            return new LichtRegenArrowRenderer.Batch(anchor, List.copyOf(streaks), color, profile,
                    anchor.distanceToSqr(camera));
        }
    }
}
