/*
 * Tracks every caster's Licht Regen on the client, keyed by entity id, and draws its sigil, arrow
 * streaks and impact bursts. accept() turns each payload phase into changes on a per-caster Cast
 * (created on demand, up to MAX_CASTERS), the level-wide burst list and the caster's facing hold,
 * and registers the event listeners on first use. On each client tick, casts and bursts expire and
 * steering holds are refreshed. On each frame, extract() builds render states into the level
 * render state under FRAMES, and submit() draws them. All state is static and is wiped when the
 * client level changes, on logout, or while no level is loaded.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.LichtRegenMath;
import net.mcreator.bleachcraft.ability.quincy.LichtSchildRushMath;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.LichtRegenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side state for every player's Licht Regen. Casters are tracked by entity id; each
 * [LichtRegenPayload] phase updates the caster's sigil, arrows, facing hold and impact bursts,
 * which are then extracted and submitted through the level render-state events.
 */
public final class LichtRegenClient {
    /**
     * Public asset ids in the bleachcraft namespace for the sigil and burst models and textures,
     * built through id().
     */
    public static final Identifier SIGIL = id("licht_regen_sigil");
    public static final Identifier SIGIL_TEXTURE = id("textures/vfx/licht_regen_sigil.png");
    public static final Identifier BURST = id("licht_regen_burst");
    public static final Identifier BURST_TEXTURE = id("textures/vfx/licht_regen_burst.png");

    /** Concurrent casters the client tracks; further casters are ignored until one finishes. */
    static final int MAX_CASTERS = 32;
    /** Live bursts across the whole level. */
    static final int MAX_BURSTS = 96;
    /** Bursts admitted per game tick. */
    static final int MAX_BURSTS_PER_TICK = 16;
    /** Burst sounds allowed within one [BURST_SOUND_SECONDS] window. */
    static final int MAX_BURST_SOUNDS = 6;
    /** Length of the window over which burst sounds are counted. */
    static final double BURST_SOUND_SECONDS = 1.23;
    /** Random pitch deviation applied to each burst sound. */
    static final float BURST_PITCH_SPREAD = 0.08f;
    /** Volume factor for bursts that hit an entity. */
    static final float BURST_ENTITY_GAIN = 0.6f;

    /** Distance past which sigils, bursts and arrows are not rendered. */
    static final double RENDER_DISTANCE = 128.0;
    static final int FACING_SLACK_TICKS = 6;
    /** Per-tick horizontal step below which a remote caster's movement does not update the held yaw. */
    static final double MIN_HEADING_STEP = 0.05;
    /** Age after which a cast is dropped regardless of its timeline. */
    static final double HARD_LIMIT_TICKS = 20.0 * 11.0;

    /**
     * Key under which extract() stores this frame's render data on the level render state so that
     * submit() can read it back.
     */
    private static final ContextKey<Frames> FRAMES = new ContextKey<>(id("licht_regen_frames"));
    /** Per caster, capped at [#MAX_CASTERS]. */
    private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
    /** Global, hard-capped. */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /** Game-tick stamps of recent burst sounds. */
    private static final ArrayDeque<Long> BURST_SOUND_TICKS = new ArrayDeque<>();
    /**
     * Shared source for the random gain and pitch of burst sounds.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Renderers are created lazily by sigilRenderer() and burstRenderer() and then reused for
     * every frame.
     */
    private static LichtRegenSigilRenderer sigilRenderer;
    private static LichtRegenBurstRenderer burstRenderer;
    /**
     * Level whose casts and bursts are held; ensureLevel() clears everything when a different
     * level appears.
     */
    private static ClientLevel activeLevel;
    /** Burst-admission budget for the current game tick ([#MAX_BURSTS_PER_TICK]). */
    private static long admissionTick = Long.MIN_VALUE;
    /**
     * Number of bursts admitted so far during admissionTick.
     */
    private static int admitted;
    /**
     * Ensures the four listeners are added to the event bus only once per session of this class.
     */
    private static boolean registered;

    /**
     * Static-only holder; never instantiated.
     */
    private LichtRegenClient() {
    }

    /**
     * Builds identifiers in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * The motion client receives every payload first, before the level and null checks. Listeners
     * are registered lazily here, so nothing ticks or renders until the first payload arrives.
     */
    public static void accept(LichtRegenPayload payload) {
        LichtRegenMotionClient.accept(payload);
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != null && payload != null) {
            ensureLevel(level);
            long now = level.getGameTime();
            // The payload's game time is mapped onto this client's clock by the timeline.
            long tick = LichtRegenTimeline.cueTick(payload.gameTime(), now);
            int id = payload.entityId();
            // The cast is looked up once before the switch. AIM, LOCK and FADE only touch an
            // existing cast and are ignored without one; the other phases create a cast through
            // orNew() when needed.
            Cast cast = ACTIVE.get(id);
            switch (payload.phase()) {
                // CLEAR and MISS both drop the cast, stop its volley sound and release the facing
                // hold.
                case CLEAR -> remove(id);
                case CAST -> {
                    // A new CAST replaces any earlier cast for this id, so arrows, timeline and
                    // start tick begin fresh. If MAX_CASTERS is already reached, put() declines
                    // and face() works on a Cast that is not kept.
                    remove(id);
                    put(id, new Cast(level, id, tick));
                    face(level, id, tick, payload.vector(), true, 25);
                }
                // RUSH re-arms a steering hold for 22 ticks without resetting the cast's arrows or
                // timeline.
                case RUSH -> face(level, id, tick, payload.vector(), true, 22);
                case CONTACT -> {
                    // A contact burst counts as an entity hit and plays no sound; after it comes a
                    // 10-tick hold that does not follow movement.
                    spawnBurst(level, cast != null ? cast : orNew(level, id, tick), payload.point(),
                            true, tick, false);
                    face(level, id, tick, payload.vector(), false, 10);
                }
                // FLIP holds the yaw opposite to the payload vector for 10 ticks.
                case FLIP -> face(level, id, tick, payload.vector().reverse(), false, 10);
                case VOLLEY -> {
                    // The volley ends the facing hold and starts the sigil timeline.
                    AbilityFacingHold.release(id);
                    Cast owner = orNew(level, id, tick);
                    // Long.MIN_VALUE marks the hold as released, so steerFacing() stops at once
                    // and holdFacing() no longer re-applies it.
                    owner.facingUntil = Long.MIN_VALUE;
                    owner.volley(payload.point(), tick, mc);
                }
                case AIM -> {
                    if (cast != null) cast.aim(payload.point());
                }
                case LOCK -> {
                    if (cast != null) cast.lock(payload.point(), tick);
                }
                // The payload point is the arrow's start and its vector is used as the flight's
                // end point. A repeated index replaces the earlier flight.
                case ARROW -> orNew(level, id, tick).arrow(payload.index(), payload.point(),
                        payload.vector(), tick);
                case HIT -> {
                    // The arrow is marked as hit before the burst is spawned, so its streak
                    // disappears at the hit tick while the burst, with sound, takes over at the
                    // same point.
                    Cast owner = orNew(level, id, tick);
                    owner.hit(payload.index(), payload.point(), tick);
                    spawnBurst(level, owner, payload.point(), payload.entityHit(), tick, true);
                }
                case FADE -> {
                    // FADE hands the end to the timeline and stops the volley sound. The cast
                    // stays tracked until finished() reports true in tick().
                    if (cast != null) cast.fade(tick, mc);
                }
                case MISS -> remove(id);
                default -> {
                }
            }
        }
    }

    /**
     * Returns the tracked cast or a new one. When put() refuses because of the cap, the returned
     * Cast is not stored, and changes made to it are lost after the call.
     */
    private static Cast orNew(ClientLevel level, int id, long tick) {
        Cast cast = ACTIVE.get(id);
        if (cast != null) return cast;
        Cast created = new Cast(level, id, tick);
        put(id, created);
        return created;
    }

    /**
     * New ids are refused once 32 casts are stored, while an id already present may always be
     * replaced. CAST calls remove() first, so recasting a tracked caster always frees its own
     * slot.
     */
    private static void put(int id, Cast cast) {
        if (!ACTIVE.containsKey(id) && ACTIVE.size() >= MAX_CASTERS) return;
        ACTIVE.put(id, cast);
    }

    /**
     * The volley sound is stopped before the cast is dropped. The facing hold is released even
     * when no cast was tracked for the id.
     */
    private static void remove(int id) {
        Cast removed = ACTIVE.remove(id);
        if (removed != null) removed.stopSound(Minecraft.getInstance());
        AbilityFacingHold.release(id);
    }

    /**
     * Hold the caster's facing for [ticks] from [tick]. [heading] sets the yaw when it has a
     * usable horizontal component; otherwise the entity's current yaw is used if none is held yet.
     * [steering] marks holds whose yaw may follow the caster's movement (see [#steerFacing]).
     */
    private static void face(ClientLevel level, int id, long tick, Vec3 heading, boolean steering,
                             int ticks) {
        // Works on an untracked cast too when the cap is full, so the hold can still be applied
        // for that call.
        Cast cast = orNew(level, id, tick);
        // The squared horizontal length must exceed 1e-8 (a length of about 1e-4 blocks); a
        // vertical or zero heading has no usable yaw.
        if (heading != null && heading.isFinite() && heading.horizontalDistanceSqr() > 1.0e-8) {
            cast.facingYaw = LichtSchildRushMath.yawFromHeading(heading);
        } else if (!Float.isFinite(cast.facingYaw) && level.getEntity(id) != null) {
            cast.facingYaw = level.getEntity(id).getYRot();
        }
        cast.steering = steering;
        // The end is measured from the cue tick. For example, a CAST cued at tick 1000 holds
        // through tick 1025, because holdFacing() only stops once game time is strictly later.
        cast.facingUntil = tick + ticks;
        holdFacing(level, id, cast);
    }

    /** Apply the cast's held yaw while the hold is still running and the caster is a living entity. */
    private static void holdFacing(ClientLevel level, int id, Cast cast) {
        // The hold is skipped while no yaw is known, once game time passes facingUntil, or when
        // the id does not resolve to a living entity in this level.
        if (!Float.isFinite(cast.facingYaw)
                || level.getGameTime() > cast.facingUntil
                || !(level.getEntity(id) instanceof LivingEntity)) {
            return;
        }
        // Pitch is passed as zero; the hold carries the end tick so that AbilityFacingHold has the
        // deadline as well.
        AbilityFacingHold.hold(id, cast.facingYaw, 0f, cast.facingUntil);
    }

    /**
     * Update a steering hold from the local motion yaw when available, otherwise from the remote
     * caster's horizontal movement, then re-apply the hold.
     */
    private static void steerFacing(ClientLevel level, int id, Cast cast) {
        // Released holds (Long.MIN_VALUE) and expired holds are left alone.
        if (cast.facingUntil == Long.MIN_VALUE || level.getGameTime() > cast.facingUntil) return;
        if (cast.steering) {
            // A finite yaw from the local motion client takes priority; NaN means it has none for
            // this id.
            float local = LichtRegenMotionClient.heldYaw(id);
            if (Float.isFinite(local)) {
                cast.facingYaw = local;
            } else if (level.getEntity(id) instanceof LivingEntity remote) {
                // The step runs from the previous-tick position (xo, zo) to the current one,
                // ignoring height.
                Vec3 step = new Vec3(remote.getX() - remote.xo, 0, remote.getZ() - remote.zo);
                // Squared lengths are compared against 0.05² = 0.0025, so a step of 0.04 blocks
                // keeps the old yaw, while a step of 0.06 blocks turns it to the movement
                // direction.
                if (step.horizontalDistanceSqr() > MIN_HEADING_STEP * MIN_HEADING_STEP) {
                    cast.facingYaw = LichtSchildRushMath.yawFromHeading(step);
                }
            }
        }
        // Non-steering holds are also re-applied every tick until they expire.
        holdFacing(level, id, cast);
    }

    private static void spawnBurst(ClientLevel level, Cast owner, Vec3 point, boolean entityHit,
                                   long tick, boolean sound) {
        // Invalid points are dropped before they use up burst budget or sound budget.
        if (point == null || !point.isFinite()) return;
        // The per-tick budget resets whenever the cue tick changes. For example, 20 hits cued in
        // one tick admit the first 16 bursts, and the other 4 only try to play their sound.
        if (admissionTick != tick) {
            admissionTick = tick;
            admitted = 0;
        }
        if (admitted < MAX_BURSTS_PER_TICK && BURSTS.size() < MAX_BURSTS) {
            admitted++;
            // The burst takes the owner's colour and profile at spawn time, so it keeps its look
            // after the cast is removed.
            BURSTS.add(new Burst(point, entityHit, tick, owner.color, owner.profile,
                    new LichtRegenBurstObject()));
        }
        // The sound is played even when the burst itself was not admitted.
        if (sound) playBurstSound(level, point, entityHit, tick);
    }

    /**
     * Play one burst impact sound, limited to [#MAX_BURST_SOUNDS] per [#BURST_SOUND_SECONDS]
     * window, with randomised gain and pitch.
     */
    private static void playBurstSound(ClientLevel level, Vec3 point, boolean entityHit, long tick) {
        // The window is round(1.23 × 20) = round(24.6) = 25 ticks.
        long window = Math.round(BURST_SOUND_SECONDS * 20.0);
        // Stamps at least 25 ticks old are dropped, and so are stamps later than the current tick,
        // for example after cue ticks move backwards. What remains lies within tick-24 to tick.
        while (!BURST_SOUND_TICKS.isEmpty()
                && (tick - BURST_SOUND_TICKS.peekFirst() >= window
                || BURST_SOUND_TICKS.peekFirst() > tick)) {
            BURST_SOUND_TICKS.pollFirst();
        }
        // With six stamps already in the window, the sound is skipped and no stamp is added, so
        // skipped sounds do not extend the limit.
        if (BURST_SOUND_TICKS.size() >= MAX_BURST_SOUNDS) return;
        BURST_SOUND_TICKS.addLast(tick);
        // Gain lies in [0.7, 1.0), and an entity hit scales it by 0.6 to [0.42, 0.6).
        float gain = (0.7f + 0.3f * RANDOM.nextFloat()) * (entityHit ? BURST_ENTITY_GAIN : 1.0f);
        // Pitch lies in [0.92, 1.08): a uniform value in [-1, 1) scaled by 0.08.
        float pitch = 1.0f + (RANDOM.nextFloat() * 2.0f - 1.0f) * BURST_PITCH_SPREAD;
        play(BleachSounds.HEILIG_LICHT_REGEN_BURST, point, gain, pitch);
    }

    /**
     * Returns null without playing when the sound holder is not bound. The instance is a one-shot
     * PLAYERS sound at the point, with linear attenuation, no delay, no looping and world-relative
     * placement.
     */
    private static SoundInstance play(DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 point,
                                      float volume, float pitch) {
        if (sound == null || !sound.isBound()) return null;
        SimpleSoundInstance instance = new SimpleSoundInstance(sound.value().location(),
                SoundSource.PLAYERS, volume, pitch, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.LINEAR, point.x, point.y, point.z, false);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /**
     * Package-visible lazy accessor, so the renderer is built only when first needed.
     */
    static LichtRegenSigilRenderer sigilRenderer() {
        if (sigilRenderer == null) sigilRenderer = new LichtRegenSigilRenderer();
        return sigilRenderer;
    }

    /**
     * Same lazy pattern as sigilRenderer(), for the burst renderer.
     */
    static LichtRegenBurstRenderer burstRenderer() {
        if (burstRenderer == null) burstRenderer = new LichtRegenBurstRenderer();
        return burstRenderer;
    }

    private static void ensureRegistered() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(LichtRegenClient::tick);
        NeoForge.EVENT_BUS.addListener(LichtRegenClient::extract);
        NeoForge.EVENT_BUS.addListener(LichtRegenClient::submit);
        NeoForge.EVENT_BUS.addListener(LichtRegenClient::logout);
    }

    /**
     * Runs after each client tick.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, all state is dropped so that nothing survives into the next world.
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // While paused, nothing expires, the aim does not ease, and steering holds are not
        // refreshed.
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, Cast>> casts = ACTIVE.entrySet().iterator();
        while (casts.hasNext()) {
            Map.Entry<Integer, Cast> entry = casts.next();
            Cast cast = entry.getValue();
            // Casts end when the caster is gone or the cast has finished.
            Entity entity = mc.level.getEntity(entry.getKey());
            // A caster counts as gone when its id no longer resolves, is not living, is dead, or
            // is removed.
            boolean gone = !(entity instanceof LivingEntity living)
                    || !living.isAlive() || living.isRemoved();
            // The sound is stopped before removal, and removal goes through the iterator to avoid
            // a ConcurrentModificationException on ACTIVE.
            if (gone || cast.finished(now)) {
                cast.stopSound(mc);
                casts.remove();
                continue;
            }
            cast.tickAim();
            steerFacing(mc.level, entry.getKey(), cast);
        }
        // Bursts cued in the future are dropped, as are those older than their lifetime. For
        // example, with a lifetime of L seconds, a burst at tick 100 goes once now exceeds 100 +
        // 20L.
        BURSTS.removeIf(burst -> now < burst.tick
                || (now - burst.tick) / 20.0 > LichtRegenBurstObject.seconds(burst.entityHit));
    }

    /**
     * Build the sigil, arrow and burst render states for this frame, culled by
     * [#RENDER_DISTANCE] and the frustum.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        // The previous frame's data is cleared first, so an early return leaves submit() with
        // nothing to draw.
        event.getRenderState().setRenderData(FRAMES, null);
        // Render data is built only for the level that the state belongs to.
        if (event.getLevel() != activeLevel || (ACTIVE.isEmpty() && BURSTS.isEmpty())) return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick makes the timeline, arrows and bursts move smoothly between game
        // ticks.
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<GeoRenderState> sigils = new ArrayList<>();
        List<LichtRegenArrowRenderer.Batch> arrows = new ArrayList<>();
        LichtRegenSigilRenderer sigilRenderer = sigilRenderer();
        for (Cast cast : ACTIVE.values()) {
            if (cast.timeline != null) {
                LichtRegenTimeline.Sample sample = cast.timeline.sample(now);
                if (sample != null) {
                    Placement placement = cast.place(event.getLevel(), partial);
                    double distanceSq = placement.centre.distanceToSqr(camera);
                    // Squared distances avoid a square root. The sigil is tested for visibility as
                    // a 5-block cube around its centre.
                    if (distanceSq < RENDER_DISTANCE * RENDER_DISTANCE
                            && event.getFrustum().isVisible(new AABB(placement.centre,
                            placement.centre).inflate(2.5))) {
                        LichtRegenSigilRenderer.Frame frame = new LichtRegenSigilRenderer.Frame(
                                cast.id, sample, placement.centre, placement.rotation, cast.color,
                                cast.profile, distanceSq);
                        // Each cast reuses its own sigil object, while a fresh render state is
                        // created and filled every frame.
                        sigils.add(sigilRenderer.fillRenderState(cast.sigil, frame,
                                sigilRenderer.createRenderState(cast.sigil, frame), partial));
                    }
                }
            }
            // Arrows are collected even when the cast has no timeline or the timeline gives no
            // sample.
            LichtRegenArrowRenderer.Batch batch = cast.arrowBatch(now, camera);
            if (batch != null) arrows.add(batch);
        }
        List<GeoRenderState> bursts = new ArrayList<>();
        LichtRegenBurstRenderer burstRenderer = burstRenderer();
        for (Burst burst : BURSTS) {
            // Burst age in seconds at 20 ticks per second, including the partial tick.
            double seconds = (now - burst.tick) / 20.0;
            if (seconds < 0 || seconds > LichtRegenBurstObject.seconds(burst.entityHit)) continue;
            double distanceSq = burst.position.distanceToSqr(camera);
            // Bursts are culled by distance and by a 3-block cube around their position.
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE
                    || !event.getFrustum().isVisible(new AABB(burst.position, burst.position)
                    .inflate(1.5))) {
                continue;
            }
            LichtRegenBurstRenderer.Frame frame = new LichtRegenBurstRenderer.Frame(burst.position,
                    seconds, burst.entityHit, burst.color, burst.profile, distanceSq);
            bursts.add(burstRenderer.fillRenderState(burst.object, frame,
                    burstRenderer.createRenderState(burst.object, frame), partial));
        }
        // Data is stored only when something is visible, as immutable copies that the render
        // thread may read.
        if (!sigils.isEmpty() || !bursts.isEmpty() || !arrows.isEmpty()) {
            event.getRenderState().setRenderData(FRAMES,
                    new Frames(List.copyOf(sigils), List.copyOf(bursts), List.copyOf(arrows)));
        }
    }

    /**
     * Draws arrows first, then sigils, then bursts, all with the camera state captured for this
     * frame.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        Frames frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
        for (LichtRegenArrowRenderer.Batch batch : frames.arrows) {
            LichtRegenArrowRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                    cameraState.pos, batch);
        }
        for (GeoRenderState state : frames.sigils) {
            sigilRenderer().performRenderPass(state, event.getPoseStack(),
                    event.getSubmitNodeCollector(), cameraState);
        }
        for (GeoRenderState state : frames.bursts) {
            burstRenderer().performRenderPass(state, event.getPoseStack(),
                    event.getSubmitNodeCollector(), cameraState);
        }
    }

    /**
     * Leaving a server wipes casts, bursts and sound stamps; the listeners stay registered.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Compares by identity, so any new ClientLevel instance resets all state.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Volley sounds are stopped before their casts are forgotten. The burst budget is reset so
     * that the next tick starts fresh.
     */
    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        for (Cast cast : ACTIVE.values()) cast.stopSound(mc);
        ACTIVE.clear();
        BURSTS.clear();
        BURST_SOUND_TICKS.clear();
        activeLevel = null;
        admissionTick = Long.MIN_VALUE;
        admitted = 0;
    }

    /** Rotation of the sigil, built from its right, up and normal basis vectors. */
    static Quaternionf sigilRotation(Vec3 normal) {
        // The basis columns are right, up and normal, so the sigil's local X, Y and Z map onto
        // them.
        Vec3 right = LichtRegenMath.sigilRight(normal);
        Vec3 up = LichtRegenMath.sigilUp(normal);
        Matrix3f basis = new Matrix3f(
                new Vector3f((float) right.x, (float) right.y, (float) right.z),
                new Vector3f((float) up.x, (float) up.y, (float) up.z),
                new Vector3f((float) normal.x, (float) normal.y, (float) normal.z));
        // getNormalizedRotation normalises the columns before extracting the quaternion, so a
        // basis that is not unit length still gives a pure rotation.
        return basis.getNormalizedRotation(new Quaternionf());
    }

    /**
     * Immutable per-frame lists passed from extract() to submit().
     */
    private record Frames(List<GeoRenderState> sigils, List<GeoRenderState> bursts,
                          List<LichtRegenArrowRenderer.Batch> arrows) {
    }

    /**
     * World-space centre and orientation of a sigil for one frame.
     */
    private record Placement(Vec3 centre, Quaternionf rotation) {
    }

    /**
     * A single impact, with its tick on this client's cue clock and its own render object.
     */
    private record Burst(Vec3 position, boolean entityHit, long tick, int color,
                         ReiatsuProfileSnapshot profile, LichtRegenBurstObject object) {
    }

    /** One tracked arrow flight. */
    static final class Arrow {
        /**
         * Start of the flight, the point where the tip begins.
         */
        final Vec3 from;
        /**
         * End point of the flight, used while no hit point is known.
         */
        final Vec3 end;
        /**
         * Cue tick at which the arrow was fired.
         */
        final double fireTick;
        /** [Double#NaN] until a HIT keyframe claims this index. */
        double hitTick = Double.NaN;
        /**
         * Null until a HIT arrives with a finite point; once set, it replaces end as the target.
         */
        Vec3 hitPoint;

        Arrow(Vec3 from, Vec3 end, double fireTick) {
            this.from = from;
            this.end = end;
            this.fireTick = fireTick;
        }

        /**
         * Distance of this arrow's tip from [from] towards its hit point or [end], or NaN when it
         * should draw nothing.
         */
        double tipDistance(double now) {
            // The target is the hit point when known, otherwise the end point.
            double length = (hitPoint != null ? hitPoint : end).distanceTo(from);
            // An arrow draws nothing before it is fired.
            if (now < fireTick) return Double.NaN;
            // From the hit tick on, the streak is hidden, because the burst takes over.
            if (!Double.isNaN(hitTick) && now >= hitTick) return Double.NaN;
            // The tip starts 1.05 blocks out and moves 4 blocks per tick. For example, fired at
            // tick 100 with a 20-block flight, it is at 11.05 at tick 102.5 and reaches 20 at
            // about tick 104.74.
            double travelled = (now - fireTick) * 4.0 + 1.05;
            // Without a HIT the flight gives up once it is well past its end point.
            if (Double.isNaN(hitTick) && travelled > length + 12.0) return Double.NaN;
            // The tip rests at its target until a hit hides it, or until travel passes length +
            // 12. For the 20-block example, that gives up about 7.74 ticks after firing.
            return Math.min(travelled, length);
        }
    }

    /**
     * One caster's cast: the sigil timeline, eased aim, last known pose, arrows, volley sound and
     * facing hold.
     */
    private static final class Cast {
        final int id;
        final double startTick;
        /**
         * Reused for every frame of this cast's sigil rendering.
         */
        final LichtRegenSigilObject sigil = new LichtRegenSigilObject();
        /** Keyed by arrow index. */
        final Map<Integer, Arrow> arrows = new HashMap<>();
        /**
         * Null until a VOLLEY or LOCK starts it.
         */
        LichtRegenTimeline timeline;
        /**
         * Latest aim received; shownAim eases towards it each tick.
         */
        Vec3 aim;
        Vec3 shownAim;
        /** [shownAim] BEFORE the last client tick step — the render interpolation's start. */
        Vec3 previousShownAim;
        /**
         * Last known position, yaw and look of the caster, kept so the sigil can still be placed
         * when the entity cannot be resolved.
         */
        Vec3 lastPosition = Vec3.ZERO;
        float lastYaw;
        Vec3 lastLook = new Vec3(0, 0, 1);
        /**
         * Defaults from capture(null) and this colour apply until a living caster supplies its own
         * appearance.
         */
        ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
        int color = 0x00BFFF;
        /**
         * Kept so that FADE, removal or clear() can stop the looped-in volley sound early.
         */
        SoundInstance volleySound;
        /** The held yaw for this cast, or [Float#NaN] before one is known. */
        float facingYaw = Float.NaN;
        /** Whether the held yaw may follow the caster's movement ([CAST] / [RUSH]) — see [#face]. */
        boolean steering;
        /** Game tick until which the facing hold stands. */
        long facingUntil = Long.MIN_VALUE;

        /**
         * Pose is taken from any entity, while appearance and colour come only from living
         * entities. The colour is masked to 24 bits, dropping alpha.
         */
        Cast(ClientLevel level, int id, double startTick) {
            this.id = id;
            this.startTick = startTick;
            Entity entity = level.getEntity(id);
            if (entity != null) {
                lastPosition = entity.position();
                lastYaw = entity.getYRot();
                lastLook = ShoulderAim.look(entity, 1f);
            }
            if (entity instanceof LivingEntity living) {
                AppearanceVariables appearance = AppearanceVariables.get(living);
                profile = ReiatsuProfileSnapshot.capture(appearance);
                color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            }
        }

        /**
         * The timeline is created only by the first VOLLEY, so repeated volleys keep the original
         * start. The sound plays 1.4 blocks above the last known position and is played only while
         * none is held.
         */
        void volley(Vec3 point, long tick, Minecraft mc) {
            if (timeline == null) timeline = new LichtRegenTimeline(tick);
            aim(point);
            if (volleySound == null) {
                volleySound = play(BleachSounds.HEILIG_LICHT_REGEN_VOLLEY, lastPosition.add(0, 1.4, 0),
                        1f, 1f);
            }
        }

        /**
         * The first valid aim snaps both the shown aim and the previous shown aim to it, so the
         * sigil does not ease in from nothing.
         */
        void aim(Vec3 point) {
            if (point == null || !point.isFinite()) return;
            aim = point;
            if (shownAim == null) {
                shownAim = point;
                previousShownAim = point;
            }
        }

        void lock(Vec3 point, long tick) {
            aim(point);
            // A lock without a prior volley starts the timeline 20 ticks back.
            if (timeline == null) timeline = new LichtRegenTimeline(tick - 20);
            // The lock tick is passed on to the timeline, whether it was just created or already
            // running.
            timeline.lock(tick);
        }

        /**
         * Stopping the sound here ends the volley audio as the sigil fades.
         */
        void fade(long tick, Minecraft mc) {
            if (timeline != null) timeline.fade(tick);
            stopSound(mc);
        }

        /**
         * Flights with non-finite endpoints are ignored. At most 256 distinct indices are kept,
         * but an existing index can always be replaced.
         */
        void arrow(int index, Vec3 from, Vec3 end, long tick) {
            if (from == null || end == null || !from.isFinite() || !end.isFinite()) return;
            if (arrows.size() >= 256 && !arrows.containsKey(index)) return;
            arrows.put(index, new Arrow(from, end, tick));
        }

        /**
         * A hit for an index that was never received as ARROW is ignored.
         */
        void hit(int index, Vec3 point, long tick) {
            Arrow arrow = arrows.get(index);
            if (arrow == null) return;
            // A hit never lands before the arrow was fired.
            arrow.hitTick = Math.max(tick, arrow.fireTick);
            // Without a valid point, the arrow keeps its end point as its target.
            if (point != null && point.isFinite()) arrow.hitPoint = point;
        }

        /** Eases the shown aim halfway towards the latest aim each tick and drops finished hit arrows. */
        void tickAim() {
            if (aim == null) return;
            // The pre-step value is kept for interpolation. For example, with the shown aim at 0
            // and the aim at 8, the shown aim goes 4, 6, 7, 7.5 over successive ticks.
            previousShownAim = shownAim == null ? aim : shownAim;
            shownAim = previousShownAim.lerp(aim, 0.5);
            // Hit arrows are removed two game ticks after their hit tick, which lets finished()
            // see an empty map.
            arrows.values().removeIf(arrow ->
                    !Double.isNaN(arrow.hitTick)
                            && Minecraft.getInstance().level != null
                            && Minecraft.getInstance().level.getGameTime() > arrow.hitTick + 2.0);
        }

        boolean finished(double now) {
            // Bounded by the hard age limit even if no FADE arrives.
            if (now - startTick > HARD_LIMIT_TICKS) return true;
            // With no timeline, the cast ends only after 110 ticks and only once no arrows remain.
            if (timeline == null) return now - startTick > 110.0 && arrows.isEmpty();
            // With a timeline, the cast ends only when the timeline is done and no arrow still
            // draws a tip.
            return timeline.finished(now)
                    && arrows.values().stream().allMatch(arrow -> Double.isNaN(arrow.tipDistance(now)));
        }

        /**
         * While the caster exists, the last pose is refreshed from its interpolated position, yaw
         * and look; otherwise the stored pose keeps the sigil where it was last seen.
         */
        Placement place(ClientLevel level, float partial) {
            Entity entity = level.getEntity(id);
            if (entity != null && !entity.isRemoved()) {
                lastPosition = entity.getPosition(partial);
                lastYaw = entity.getViewYRot(partial);
                lastLook = ShoulderAim.look(entity, partial);
            }
            Vec3 hand = LichtRegenMath.bowHand(lastPosition, lastYaw);
            // Null while no aim has arrived yet. previousShownAim is never null while shownAim is
            // set, because aim() sets both together.
            Vec3 shown = shownAim == null ? null
                    : previousShownAim.lerp(shownAim, partial);
            Vec3 normal = LichtRegenMath.sigilNormal(hand, shown, lastLook);
            // The centre and rotation are both derived from the same normal, so the sigil faces
            // where it sits.
            return new Placement(LichtRegenMath.sigilCentre(hand, normal), sigilRotation(normal));
        }

        /**
         * Returns null when no arrow has a visible tip, so extract() adds no batch.
         */
        LichtRegenArrowRenderer.Batch arrowBatch(double now, Vec3 camera) {
            if (arrows.isEmpty()) return null;
            List<LichtRegenArrowRenderer.Streak> streaks = new ArrayList<>();
            Vec3 anchor = null;
            for (Arrow arrow : arrows.values()) {
                double distance = arrow.tipDistance(now);
                if (Double.isNaN(distance)) continue;
                Vec3 target = arrow.hitPoint != null ? arrow.hitPoint : arrow.end;
                Vec3 line = target.subtract(arrow.from);
                // Zero-length flights are skipped because they have no direction to normalise.
                if (line.lengthSqr() < 1.0e-8) continue;
                Vec3 direction = line.normalize();
                Vec3 tip = arrow.from.add(direction.scale(distance));
                // Each tip is culled by distance on its own.
                if (tip.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
                // The anchor is the first visible tip in HashMap order, and the batch's camera
                // distance is measured from it.
                if (anchor == null) anchor = tip;
                streaks.add(new LichtRegenArrowRenderer.Streak(tip, direction));
            }
            if (streaks.isEmpty()) return null;
            return new LichtRegenArrowRenderer.Batch(anchor, List.copyOf(streaks), color, profile,
                    anchor.distanceToSqr(camera));
        }

        /**
         * The reference is cleared even when mc is null, so a later stop call does nothing.
         */
        void stopSound(Minecraft mc) {
            if (volleySound != null && mc != null) mc.getSoundManager().stop(volleySound);
            volleySound = null;
        }
    }
}
