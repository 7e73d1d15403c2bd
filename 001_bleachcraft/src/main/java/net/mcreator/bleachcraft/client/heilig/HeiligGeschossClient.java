/*
 * Tracks Heilig Geschoss casts on the client from server payloads and draws four orbs for each
 * caster. accept registers the event listeners on first use, converts each payload's game time to
 * a cue tick and updates a Caster in the shared ACTIVE map by phase, while the client tick drops
 * casters that are finished or gone. Each frame, extract samples every orb's timeline and places
 * the orb: resting in orbit, arcing in flight or held at its impact. It then culls by distance and
 * frustum and stores GeckoLib render states, which submit draws. The map is wiped on a level
 * change and on logout, and a caster's own SUMMON freezes local input for 20 ticks.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HeiligGeschossPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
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

import org.joml.Quaternionf;

/**
 * Client side of Heilig Geschoss: tracks casters from the server's payloads and renders the four
 * orbs of each cast.
 */
public final class HeiligGeschossClient
{
    public static final Identifier TEXTURE = id("textures/vfx/heilig_geschoss_orb.png");
    public static final Identifier GEOMETRY = id("heilig_geschoss_orb");
    public static final Identifier ANIMATION = id("heilig_geschoss_orb");

    /**
     * Enforced by put, which refuses new caster ids once this many are tracked.
     */
    static final int MAX_CASTERS = 64;
    /** Last-resort sweep for a caster whose CLEAR never arrived. */
    static final double HARD_LIMIT_SECONDS = 28.0;
    /**
     * Distances in blocks, compared squared against the camera distance in extract.
     */
    static final double RENDER_DISTANCE = 96.0;
    static final double LIGHT_DISTANCE = 48.0;
    static final double SPARKLE_DISTANCE = 32.0;
    /** Cap on the number of orbs that emit light in one frame. */
    static final int MAX_LIGHTS_PER_FRAME = 32;
    /** Where the four orbs aim, as a fraction of the target's bounding-box height above its feet. */
    static final double AIM_HEIGHT = 0.55;

    /**
     * Carries the frames built in extract over to submit; extract resets it to null each time so
     * older frames are not drawn again.
     */
    private static final ContextKey<List<GeoRenderState>> FRAMES =
            new ContextKey<>(id("heilig_geschoss_frames"));
    /**
     * Keyed by caster entity id and shared by accept, tick, extract and clear.
     */
    private static final Map<Integer, Caster> ACTIVE = new HashMap<>();

    /**
     * Created lazily by renderer() and kept across level changes.
     */
    private static HeiligGeschossOrbRenderer renderer;
    /**
     * The level ACTIVE belongs to; seeing a different level clears the map.
     */
    private static ClientLevel activeLevel;
    /**
     * Guards ensureRegistered so each listener is added only once.
     */
    private static boolean registered;
    /** Game tick until which the local player's movement and interaction are frozen. */
    private static long localStunUntil = Long.MIN_VALUE;

    private HeiligGeschossClient()
    {
    }

    private static Identifier id(String path)
    {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    public static void accept(HeiligGeschossPayload packet)
    {
        // Registration runs before the level check, so the listeners exist even when the first
        // packet is dropped.
        ensureRegistered();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || packet == null)
        {
            return;
        }
        ensureLevel(level);

        // The packet's game time is converted to a local tick by HeiligGeschossTimeline.cueTick,
        // and every phase uses that tick.
        long tick = HeiligGeschossTimeline.cueTick(packet.gameTime(), level.getGameTime());
        int casterId = packet.casterId();
        // Looked up before the switch and may be null; only LAUNCH and IMPACT create a missing
        // caster.
        Caster caster = ACTIVE.get(casterId);
        switch (packet.phase())
        {
            case SUMMON ->
            {
                // Replace, not add: a recast must not be able to grow the map beyond the cap.
                put(casterId, new Caster(level, casterId, tick, packet.point()));
                // Freeze the local player for a second when they are the caster.
                LocalPlayer self = Minecraft.getInstance().player;
                if (self != null && self.getId() == casterId)
                {
                    // The freeze lasts 20 ticks from the cue tick, so a cue at tick 1000 freezes
                    // input while game time is below 1020.
                    localStunUntil = tick + 20L;
                }
            }
            // CLEAR drops the caster at once, without playing a fade.
            case CLEAR -> ACTIVE.remove(casterId);
            case LAUNCH -> orOrbiting(level, casterId, caster, tick, packet.point())
                    .launch(packet, tick);
            case IMPACT -> orOrbiting(level, casterId, caster, tick, packet.point())
                    .impact(packet.orb(), tick, packet.point());
            case FADE ->
            {
                // A FADE for a caster that is not tracked is ignored.
                if (caster != null)
                {
                    caster.fade(tick);
                }
            }
            default ->
            {
            }
        }
    }

    /** A LAUNCH/IMPACT whose SUMMON never arrived. */
    private static Caster orOrbiting(ClientLevel level, int casterId, Caster caster, long tick,
                                     Vec3 fallback)
    {
        if (caster != null)
        {
            return caster;
        }
        // Synthesise the caster as if its SUMMON arrived a second earlier, so the orbs are already
        // orbiting.
        Caster created = new Caster(level, casterId, tick - 20.0, fallback);
        // When the map is full, put refuses the new entry, but the caster is still returned for
        // this one call.
        put(casterId, created);
        return created;
    }

    private static void put(int casterId, Caster caster)
    {
        // Replacing an existing id is always allowed; only a new id is refused once 64 entries
        // exist.
        if (!ACTIVE.containsKey(casterId) && ACTIVE.size() >= MAX_CASTERS)
        {
            return;
        }
        ACTIVE.put(casterId, caster);
    }

    static HeiligGeschossOrbRenderer renderer()
    {
        if (renderer == null)
        {
            renderer = new HeiligGeschossOrbRenderer();
        }
        return renderer;
    }

    private static void ensureRegistered()
    {
        if (registered)
        {
            return;
        }
        registered = true;
        // Tick, extract, submit and logout listen at default priority, while the two freeze
        // handlers run at HIGHEST so they act before listeners of lower priority.
        NeoForge.EVENT_BUS.addListener(HeiligGeschossClient::tick);
        NeoForge.EVENT_BUS.addListener(HeiligGeschossClient::extract);
        NeoForge.EVENT_BUS.addListener(HeiligGeschossClient::submit);
        NeoForge.EVENT_BUS.addListener(HeiligGeschossClient::logout);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HeiligGeschossClient::freezeMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HeiligGeschossClient::freezeInteraction);
    }

    /** The local player is alive and inside the freeze that started with their own cast. */
    private static boolean localStunned()
    {
        Minecraft mc = Minecraft.getInstance();
        // The stun is compared with the local game time, and a dead local player is never held.
        return mc.player != null && mc.level != null && mc.player.isAlive()
                && mc.level.getGameTime() < localStunUntil;
    }

    private static void freezeMovement(MovementInputUpdateEvent event)
    {
        if (!localStunned())
        {
            return;
        }
        // Empties the key presses for this input update.
        event.getInput().keyPresses = Input.EMPTY;
        // Also clear the movement vector already computed for this input.
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event)
    {
        if (!localStunned())
        {
            return;
        }
        // Block clicks in the world, but leave open screens alone.
        if (Minecraft.getInstance().gui.screen() == null)
        {
            // Suppresses both the hand swing and the interaction itself.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void tick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all casters are dropped and activeLevel is reset.
        if (mc.level == null)
        {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // Nothing expires while the game is paused or while no caster is tracked.
        if (ACTIVE.isEmpty() || mc.isPaused())
        {
            return;
        }

        double now = mc.level.getGameTime();
        // A caster is removed when its orbs are done or past the hard limit, or when its id no
        // longer resolves to a living entity that is alive and present.
        ACTIVE.entrySet().removeIf(entry ->
        {
            if (entry.getValue().finished(now))
            {
                return true;
            }
            // A caster that vanished without sending CLEAR (despawn, untrack, death).
            return !(mc.level.getEntity(entry.getKey()) instanceof LivingEntity caster)
                    || !caster.isAlive() || caster.isRemoved();
        });
    }

    private static void extract(ExtractLevelRenderStateEvent event)
    {
        // Cleared first, so an early return leaves submit with nothing to draw.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
        {
            return;
        }

        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Adds the partial tick for smooth motion: game time 500 with a partial of 0.25 gives
        // 500.25.
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        HeiligGeschossOrbRenderer orbRenderer = renderer();
        List<GeoRenderState> frames = new ArrayList<>();
        int lights = 0;

        for (Caster caster : ACTIVE.values())
        {
            Vec3 center = caster.center(event.getLevel(), partial);
            // A coarse cull at 128 blocks from the caster's center, before the 96-block cull on
            // each orb.
            if (center.distanceToSqr(camera) > 128.0 * 128.0)
            {
                continue;
            }

            for (Orb orb : caster.orbs)
            {
                HeiligGeschossTimeline.Sample sample = orb.timeline.sample(now);
                // When the timeline yields no sample for this time, the orb is skipped.
                if (sample == null)
                {
                    continue;
                }
                Placement placement = caster.place(orb, sample, now, center, event.getLevel(), partial);
                double distanceSq = placement.position.distanceToSqr(camera);
                if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE)
                {
                    continue;
                }
                // A zero-size box at the orb's position is inflated by 0.5, giving a one-block
                // cube for the frustum test.
                if (!event.getFrustum().isVisible(new AABB(placement.position, placement.position)
                        .inflate(0.5)))
                {
                    continue;
                }

                // Light goes to the first 32 orbs within 48 blocks, in map iteration order rather
                // than by distance.
                boolean light = distanceSq < LIGHT_DISTANCE * LIGHT_DISTANCE && lights < MAX_LIGHTS_PER_FRAME;
                if (light)
                {
                    lights++;
                }
                HeiligGeschossOrbRenderer.Frame frame = new HeiligGeschossOrbRenderer.Frame(
                        caster.id, orb.timeline.slot(), sample, placement.position, placement.rotation,
                        placement.trailScale, caster.color, caster.profile,
                        distanceSq, light,
                        distanceSq < SPARKLE_DISTANCE * SPARKLE_DISTANCE);
                GeoRenderState state = orbRenderer.createRenderState(orb.object, frame);
                // Each orb's own object and this frame fill a fresh render state, which is
                // collected for submit.
                frames.add(orbRenderer.fillRenderState(orb.object, frame, state, partial));
            }
        }
        if (!frames.isEmpty())
        {
            // Stored as an immutable copy, and only when at least one orb survived culling.
            event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
        }
    }

    private static void submit(SubmitCustomGeometryEvent event)
    {
        // Null when extract stored nothing this frame.
        List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null)
        {
            return;
        }
        HeiligGeschossOrbRenderer orbRenderer = renderer();
        for (GeoRenderState frame : frames)
        {
            orbRenderer.performRenderPass(frame, event.getPoseStack(), event.getSubmitNodeCollector(),
                    event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        clear();
    }

    private static void ensureLevel(ClientLevel level)
    {
        if (level != activeLevel)
        {
            // Casters from the previous level are discarded before the new level is recorded.
            clear();
            activeLevel = level;
        }
    }

    /**
     * Resets only the caster map and level; the stun deadline and renderer are kept.
     */
    static void clear()
    {
        ACTIVE.clear();
        activeLevel = null;
    }

    /** World placement of one orb. */
    private record Placement(Vec3 position, Quaternionf rotation, float trailScale)
    {
    }

    /** One orb: its own model, its own timeline, and the target it is flying to. */
    private static final class Orb
    {
        final HeiligGeschossTimeline timeline;
        final HeiligGeschossOrbObject object = new HeiligGeschossOrbObject();
        /**
         * -1 until LAUNCH sets the target id.
         */
        int targetId = -1;
        Vec3 start;
        Vec3 lastTarget;
        Quaternionf launchRotation;
        /**
         * Arc height and sideways bend passed to the flight path; apex is derived from distance
         * when the server sends none.
         */
        double apex;
        double side;
        Vec3 impactPoint;
        /** The last placement, reused during IMPACT so the orb keeps its pose. */
        Vec3 lastPosition;
        /**
         * Starts as identity and is overwritten by every call to place.
         */
        Quaternionf lastRotation = new Quaternionf();
        float lastTrail = 1.0F;

        Orb(double summonTick, int slot)
        {
            this.timeline = new HeiligGeschossTimeline(summonTick, slot);
        }
    }

    /** One caster and its four orbs. */
    private static final class Caster
    {
        final int id;
        final double summonTick;
        final float summonYaw;
        /**
         * Always four orbs, in slots 0 to 3; launch indexes this array directly, so its orb index
         * must be in that range.
         */
        final Orb[] orbs = new Orb[4];
        Vec3 lastCenter;
        /**
         * Points along +Z until the caster entity is found.
         */
        Vec3 look = new Vec3(0.0, 0.0, 1.0);
        ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
        /**
         * Default color and profile, used when the caster is not a loaded living entity.
         */
        int color = 0x00BFFF;

        Caster(ClientLevel level, int id, double summonTick, Vec3 fallback)
        {
            this.id = id;
            this.summonTick = summonTick;
            Entity entity = level.getEntity(id);
            // If the entity is not loaded, yaw falls back to 0 and the position to the packet's
            // point.
            this.summonYaw = entity != null ? entity.getYRot() : 0F;
            this.lastCenter = entity != null ? entity.position() : fallback;
            if (entity != null)
            {
                this.look = ShoulderAim.look(entity, 1.0F);
            }
            if (entity instanceof LivingEntity living)
            {
                AppearanceVariables appearance = AppearanceVariables.get(living);
                this.profile = ReiatsuProfileSnapshot.capture(appearance);
                // Masked to 24-bit RGB, dropping any alpha byte.
                this.color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            }
            for (int orb = 0; orb < orbs.length; orb++)
            {
                orbs[orb] = new Orb(summonTick, orb);
            }
        }

        boolean finished(double now)
        {
            // The hard limit is 28 s, that is 560 ticks after summon, whatever state the orbs are
            // in.
            if (now - summonTick > HARD_LIMIT_SECONDS * 20.0)
            {
                return true;
            }
            for (Orb orb : orbs)
            {
                if (!orb.timeline.finished(now))
                {
                    return false;
                }
            }
            return true;
        }

        Vec3 center(ClientLevel level, float partial)
        {
            Entity entity = level.getEntity(id);
            if (entity != null && !entity.isRemoved())
            {
                // Updates the cached center and look; once the entity is gone, the last known
                // values are kept.
                lastCenter = entity.getPosition(partial);
                look = ShoulderAim.look(entity, partial);
            }
            return lastCenter;
        }

        /** Where this orb sits in its resting life at {@code now}. */
        Vec3 resting(Orb orb, double now, Vec3 center)
        {
            int slot = orb.timeline.slot();
            Vec3 orbit = center.add(HeiligGeschossOrbPath.orbitOffset(slot, orb.timeline.orbitSeconds(now),
                    summonYaw));
            // From orbitTick on, the orb sits on its orbit, which turns with orbit time around the
            // summon yaw.
            if (now >= orb.timeline.orbitTick())
            {
                return orbit;
            }
            // Before orbiting, travel from the hand out to the orbit.
            double u = (now - orb.timeline.emitTick())
                    / (HeiligGeschossTimeline.Clip.SUMMON.seconds * 20.0);
            Vec3 hand = center.add(HeiligGeschossOrbPath.handOffset(slot, summonYaw));
            return HeiligGeschossOrbPath.summonTravel(hand, orbit, u);
        }

        void launch(HeiligGeschossPayload packet, long tick)
        {
            Orb orb = orbs[packet.orb()];
            // A flight time of zero or less from the server becomes NaN, which means derive it on
            // the client.
            double seconds = packet.flightSeconds() > 0.0F ? packet.flightSeconds() : Double.NaN;
            ClientLevel level = Minecraft.getInstance().level;
            // Uses the center at partial 0, that is the whole-tick position.
            Vec3 center = level == null ? lastCenter : center(level, 0.0F);
            // A relaunch keeps the first start; otherwise the orb starts from its resting point at
            // the launch tick, never earlier than its emit tick.
            Vec3 start = orb.timeline.launched()
                    ? orb.start
                    : resting(orb, Math.max(tick, orb.timeline.emitTick()), center);
            net.minecraft.world.entity.Entity target = level == null
                    ? null : level.getEntity(packet.targetId());

            if (!Double.isFinite(seconds))
            {
                // With no target, a distance of 8 blocks is assumed.
                double distance = target == null
                        ? 8.0
                        : start.distanceTo(HeiligGeschossClient.aimPoint(target, 1.0F));
                seconds = HeiligGeschossOrbPath.flightSeconds(distance);
            }
            // If the timeline rejects the launch, the orb's flight data stays unchanged.
            if (!orb.timeline.launch(tick, seconds))
            {
                return;
            }
            orb.start = start;
            orb.targetId = packet.targetId();
            orb.apex = packet.apex();
            orb.side = packet.side();
            orb.launchRotation = HeiligGeschossOrbPath.radialFacing(center, start);
            // Without a target the orb flies straight along the caster's look direction.
            double fallback = Math.max(1.0, (orb.timeline.flightSeconds() - 0.22) * 34.0);
            orb.lastTarget = target != null
                    ? HeiligGeschossClient.aimPoint(target, 1.0F)
                    : start.add(look.normalize().scale(fallback));
            if (orb.apex <= 0.0)
            {
                // No apex from the server: derive the arc from the flight distance.
                orb.apex = HeiligGeschossOrbPath.apex(start.distanceTo(orb.lastTarget));
            }
        }

        void impact(int slot, long tick, Vec3 point)
        {
            // floorMod wraps any slot into 0..3, so −1 maps to 3.
            Orb orb = orbs[Math.floorMod(slot, orbs.length)];
            orb.timeline.impact(tick);
            // Pin the blast where the server placed it.
            if (point != null && point.isFinite() && point.lengthSqr() > 0.0)
            {
                // A null, non-finite or zero point is ignored, and placement then falls back to
                // the last position.
                orb.impactPoint = point;
            }
        }

        void fade(long tick)
        {
            for (Orb orb : orbs)
            {
                orb.timeline.fade(tick);
            }
        }

        Placement place(Orb orb, HeiligGeschossTimeline.Sample sample, double now, Vec3 center,
                        ClientLevel level, float partial)
        {
            Vec3 position;
            Quaternionf rotation;
            float trail = 1.0F;
            // FLIGHT re-aims and follows the arc, IMPACT holds its last pose, and every other
            // phase rests on the hand-to-orbit path.
            switch (sample.phase())
            {
                case FLIGHT ->
                {
                    // Re-aim every frame at the tracked target while it exists.
                    if (level.getEntity(orb.targetId) instanceof net.minecraft.world.entity.Entity target
                            && !target.isRemoved())
                    {
                        orb.lastTarget = HeiligGeschossClient.aimPoint(target, partial);
                    }
                    double s = sample.progress();
                    position = HeiligGeschossOrbPath.arcPoint(orb.start, orb.lastTarget, s, orb.apex, orb.side);
                    Vec3 velocity = HeiligGeschossOrbPath.arcVelocity(orb.start, orb.lastTarget, s, orb.apex,
                            orb.side, orb.timeline.flightSeconds());
                    Quaternionf heading = HeiligGeschossOrbPath.facing(velocity);
                    // Blend from the launch facing into the flight heading over the launch clip.
                    double k = Math.clamp(sample.phaseSeconds()
                            / HeiligGeschossTimeline.Clip.LAUNCH.seconds, 0.0, 1.0);
                    double eased = k * k * (3.0 - 2.0 * k);
                    // Slerps from a copy so the stored launch rotation is not changed; with no
                    // launch rotation the heading is used directly.
                    rotation = eased >= 1.0 || orb.launchRotation == null
                            ? heading
                            : new Quaternionf(orb.launchRotation).slerp(heading, (float) eased);
                    trail = (float) HeiligGeschossOrbPath.trailScale(velocity.length());
                }
                case IMPACT ->
                {
                    // The server's impact point wins; otherwise the last placed position is used,
                    // then the resting position.
                    position = orb.impactPoint != null
                            ? orb.impactPoint
                            : orb.lastPosition != null ? orb.lastPosition : resting(orb, now, center);
                    rotation = orb.lastRotation;
                    trail = orb.lastTrail;
                }
                default ->
                {
                    position = resting(orb, now, center);
                    rotation = HeiligGeschossOrbPath.radialFacing(center, position);
                }
            }
            // Stored so the IMPACT phase can hold this pose.
            orb.lastPosition = position;
            orb.lastRotation = rotation;
            orb.lastTrail = trail;
            // The rotation is copied so the renderer cannot change the stored lastRotation.
            return new Placement(position, new Quaternionf(rotation), trail);
        }

    }

    /** The point on the target the orbs aim at. */
    static Vec3 aimPoint(net.minecraft.world.entity.Entity target, float partial)
    {
        // Aims at 55% of the bounding-box height, so a target 1.8 blocks tall is aimed 0.99 blocks
        // above its feet.
        return target.getPosition(partial).add(0.0, target.getBbHeight() * AIM_HEIGHT, 0.0);
    }
}
