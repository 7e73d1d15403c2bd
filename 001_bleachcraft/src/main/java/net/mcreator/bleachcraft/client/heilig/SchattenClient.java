/*
 * Plays the client side of a shadow-step ability from server payloads, with no effect on game
 * logic. accept turns each phase (cast, emerge, stab, rip, kick, end, clear) into per-caster Cast
 * state, timed bursts, facing holds and a freeze of the local stabbed player. Event hooks
 * registered on the first payload or render-hook call then drive the rest: the client tick drops
 * expired state and pins the local caster's yaw, extract samples timelines into render states
 * stored on the level render state, and submit draws them. The static state belongs to one client
 * level and is wiped when the level changes or the player logs out.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.SchattenMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.network.SchattenPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/**
 * Client lifecycle for the visual-only Schatten Schritt presentation.
 *
 * <p>This class owns replicated visuals, render extraction, movement locks, held-item
 * suppression and the short arrival face direction.</p>
 */
public final class SchattenClient {
    /**
     * Caps on tracked casters and live bursts; a payload that would exceed either is dropped, not
     * queued.
     */
    static final int MAX_CASTERS = 32;
    static final int MAX_BURSTS = 64;
    /**
     * Blocks from the camera beyond which portals, bursts and aim are not extracted; add compares
     * squared distances, so the real limit is 9216.
     */
    static final double RENDER_DISTANCE = 96.0;
    /**
     * Ticks after castTick when a Cast is removed regardless of its timelines, so lost END or
     * CLEAR payloads cannot leak state.
     */
    static final double HARD_LIMIT_TICKS = 75.0;

    /**
     * Carries the extracted submissions from extract to submit through the level render state;
     * extract resets it to null each frame.
     */
    private static final ContextKey<List<Submission>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "schatten_frames"));
    /**
     * Active casts keyed by caster entity id; one cast per caster, a new CAST replaces the old
     * one.
     */
    private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * One renderer per kind, created lazily by renderer and reused for every frame.
     */
    private static final Map<SchattenVfxRenderer.Kind, SchattenVfxRenderer> RENDERERS = new EnumMap<>(SchattenVfxRenderer.Kind.class);

    /**
     * The level the stored casts and bursts belong to; ensureLevel clears everything when the
     * client level changes.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;
    /**
     * Absolute game tick until which the local player, as a stab victim, is frozen; Long.MIN_VALUE
     * means no freeze.
     */
    private static long targetFreezeUntil = Long.MIN_VALUE;
    /**
     * Caster whose stab started the target freeze, so only that caster's KICK, END or CLEAR lifts
     * it.
     */
    private static int targetFreezeCaster = -1;

    private SchattenClient() {}

    /**
     * Payload times are mapped to a local cue tick first, so every stored tick and comparison
     * below uses client game time.
     */
    public static void accept(SchattenPayload payload) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null) return;
        ensureLevel(level);

        long tick = SchattenTimeline.cueTick(payload.gameTime(), level.getGameTime());
        int id = payload.casterId();
        Cast cast = ACTIVE.get(id);

        switch (payload.phase()) {
            case CAST -> {
                Cast created = new Cast(level, id, tick, payload.point(), payload.vector(),
                        payload.flag(), payload.targetId());
                // A brand-new caster is refused once 32 are tracked, but replacing an existing
                // caster's cast is always allowed.
                if (!ACTIVE.containsKey(id) && ACTIVE.size() >= MAX_CASTERS) return;
                ACTIVE.put(id, created);
                holdFacing(created);
            }
            case EMERGE -> {
                if (cast == null) {
                    // An EMERGE with no prior CAST gets a synthetic cast backdated 7 ticks, with
                    // origin and destination both at the emerge point.
                    cast = new Cast(level, id, tick - 7L, payload.point(), payload.point(),
                            payload.flag(), payload.targetId());
                    cast.sourceClose = cast.castTick;
                    if (ACTIVE.size() >= MAX_CASTERS) return;
                    ACTIVE.put(id, cast);
                }
                cast.emerge(tick, payload.point(), payload.yaw(), payload.flag());
                holdFacing(cast);
            }
            case STAB -> {
                Cast owner = cast;
                // Entry effects at point face backwards (180° yaw offset); exit effects at vector
                // start 0.4 ticks later facing forward, so the exit burst trails the entry.
                spawnBurst(SchattenVfxRenderer.Kind.BLOOD, SchattenTimeline.BLOOD_ENTRY,
                        payload.point(), payload.yaw(), 10f, 180f, tick, owner);
                spawnBurst(SchattenVfxRenderer.Kind.SPARKS, SchattenTimeline.SPARKS,
                        payload.point(), payload.yaw(), 10f, 180f, tick, owner);
                double exit = tick + 0.4;
                spawnBurst(SchattenVfxRenderer.Kind.BLOOD, SchattenTimeline.BLOOD_EXIT,
                        payload.vector(), payload.yaw(), 10f, 0f, exit, owner);
                spawnBurst(SchattenVfxRenderer.Kind.SPARKS, SchattenTimeline.SPARKS,
                        payload.vector(), payload.yaw(), 10f, 0f, exit, owner);
                LocalPlayer self = mc.player;
                // Only a backstab whose target is the local player freezes input, through tick +
                // 17.
                if (payload.flag() && self != null && self.getId() == payload.targetId()) {
                    targetFreezeCaster = id;
                    targetFreezeUntil = tick + 16L + 1L;
                }
                Entity stabbed = level.getEntity(payload.targetId());
                // Players and humanoid rigs hit by a backstab are held facing the stab yaw until
                // tick + 21; the id is saved so CLEAR can release it.
                if (payload.flag() && (stabbed instanceof Player
                        || stabbed instanceof HumanoidRigEntity)) {
                    AbilityFacingHold.hold(
                            payload.targetId(),
                            payload.yaw(),
                            0f,
                            tick + 13L + 22L - 14L);
                    if (owner != null) owner.heldTarget = payload.targetId();
                }
            }
            case RIP -> {
                spawnBurst(SchattenVfxRenderer.Kind.BLOOD, SchattenTimeline.BLOOD_RIP,
                        payload.point(), payload.yaw(), 20f, 180f, tick, cast);
                spawnBurst(SchattenVfxRenderer.Kind.SPARKS, SchattenTimeline.SPARKS,
                        payload.point(), payload.yaw(), 20f, 180f, tick, cast);
                // The arrow fades no later than 2 ticks after the rip.
                if (cast != null) cast.arrowFade = Math.min(cast.arrowFade, tick + 2.0);
            }
            case KICK -> {
                spawnBurst(SchattenVfxRenderer.Kind.KICK_RING, SchattenTimeline.KICK_RING,
                        payload.point(), payload.yaw(), 0f, 0f, tick, cast);
                // A kick ends the target freeze at once instead of waiting for its 17-tick
                // timeout.
                releaseTarget(id);
            }
            case END -> {
                if (cast != null) cast.end(tick, false);
                AbilityFacingHold.release(id);
                releaseTarget(id);
            }
            case CLEAR -> {
                // CLEAR ends the cast as cancelled, which shortens portals and arrow, and also
                // frees the held stab target that END leaves alone.
                if (cast != null) cast.end(tick, true);
                AbilityFacingHold.release(id);
                if (cast != null && cast.heldTarget >= 0) {
                    AbilityFacingHold.release(cast.heldTarget);
                }
                releaseTarget(id);
            }
        }
    }

    private static void holdFacing(Cast cast) {
        // Holds the caster at emergeYaw one tick past the sequence; e.g. backstab cast at 100 ends
        // at 135, hold runs to 136.
        AbilityFacingHold.hold(cast.id, cast.emergeYaw, 0f,
                (long) Math.ceil(cast.sequenceEnd()) + 1L);
    }

    private static void releaseTarget(int casterId) {
        // Ignores calls from casters other than the one that froze the local player.
        if (targetFreezeCaster != casterId) return;
        targetFreezeCaster = -1;
        targetFreezeUntil = Long.MIN_VALUE;
    }

    public static boolean hidesHeldItems(int entityId) {
        Cast cast = ACTIVE.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        // Casts from a previous level are never consulted, even before ensureLevel has cleared
        // them.
        return cast != null && level != null && level == activeLevel
                && cast.hidesItems(level.getGameTime());
    }

    /**
     * Builds the arrow render state for a backstab caster, or returns null when there is no
     * backstab cast or its arrow timeline is not active.
     */
    public static GeoRenderState extractArrow(Player player, float partialTick) {
        if (player == null || ACTIVE.isEmpty() || player.level() != activeLevel) return null;
        Cast cast = ACTIVE.get(player.getId());
        if (cast == null || !cast.backstab) return null;
        double now = activeLevel.getGameTime() + partialTick;
        // The arrow forms ARROW_FORM_TICK after the cast and fades from arrowFade, which RIP or a
        // cancel can move earlier.
        var sample = SchattenTimeline.arrow(cast.castTick + SchattenTimeline.ARROW_FORM_TICK,
                cast.arrowFade, now);
        if (sample == null) return null;
        // The arrow is anchored at the player's mid-height; distance is taken to the viewer's eye,
        // or 0 with no local player.
        Vec3 anchor = player.getPosition(partialTick).add(0.0, player.getBbHeight() * 0.5, 0.0);
        LocalPlayer viewer = Minecraft.getInstance().player;
        double distanceSq = viewer == null ? 0.0 : anchor.distanceToSqr(viewer.getEyePosition(partialTick));
        var frame = new SchattenVfxRenderer.Frame("arrow_" + player.getId(), sample.clip().name(),
                sample.seconds(), sample.clip().loop(), null, 0.0, null, null, cast.color,
                cast.profile, 1f, distanceSq, null);
        var renderer = renderer(SchattenVfxRenderer.Kind.ARROW);
        return renderer.fillRenderState(cast.arrow, frame,
                renderer.createRenderState(cast.arrow, frame), partialTick);
    }

    public static SchattenVfxRenderer renderer(SchattenVfxRenderer.Kind kind) {
        return RENDERERS.computeIfAbsent(kind, SchattenVfxRenderer::new);
    }

    private static void spawnBurst(SchattenVfxRenderer.Kind kind, SchattenTimeline.Clip clip,
            Vec3 point, float yaw, float bbX, float bbY, double tick, Cast owner) {
        // A null, non-finite or exactly zero point counts as missing and spawns nothing, as does a
        // full burst list.
        if (point == null || !point.isFinite() || point.lengthSqr() == 0.0
                || BURSTS.size() >= MAX_BURSTS) return;
        // Without an owning cast the burst uses the default colour and a default profile, matching
        // a Cast that found no living entity.
        int color = owner != null ? owner.color : 0x00BFFF;
        ReiatsuProfileSnapshot profile = owner != null
                ? owner.profile
                : ReiatsuProfileSnapshot.capture(null);
        BURSTS.add(new Burst(kind, clip, point, facing(yaw, bbX, bbY), tick, color, profile,
                new SchattenVfxObject()));
    }

    /**
     * Builds a burst orientation: yaw in degrees becomes π minus its radians, then bbY is added
     * about Y and bbX tilts about X; e.g. yaw 90, bbY 180 gives a Y turn of π/2 + π.
     */
    static Quaternionf facing(float yaw, float bbX, float bbY) {
        return new Quaternionf()
                .rotateY((float) (Math.PI - Math.toRadians(yaw)))
                .rotateY((float) Math.toRadians(bbY))
                .rotateX((float) Math.toRadians(bbX));
    }

    private static void ensureRegistered() {
        // The flag makes registration happen once no matter how many payloads arrive.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(SchattenClient::tick);
        NeoForge.EVENT_BUS.addListener(SchattenClient::extract);
        NeoForge.EVENT_BUS.addListener(SchattenClient::submit);
        NeoForge.EVENT_BUS.addListener(SchattenClient::logout);
        // Movement and interaction locks run at HIGHEST priority so they act before normal
        // listeners; the turn lock runs at LOWEST so its sensitivity override is the last one set.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SchattenClient::freezeMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SchattenClient::freezeInteraction);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SchattenClient::freezeTurn);
    }

    /** Ensures the client event hooks are registered. */
    public static void ensureRenderHooks() {
        ensureRegistered();
    }

    private static boolean localCasterFrozen() {
        Minecraft mc = Minecraft.getInstance();
        // A dead local player is never held by the caster lock.
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) return false;
        Cast cast = ACTIVE.get(mc.player.getId());
        return cast != null && cast.freezes(mc.level.getGameTime());
    }

    private static boolean localTargetFrozen() {
        Minecraft mc = Minecraft.getInstance();
        // With no freeze, targetFreezeUntil is Long.MIN_VALUE and this comparison is always false.
        return mc.player != null && mc.level != null && mc.player.isAlive()
                && mc.level.getGameTime() < targetFreezeUntil;
    }

    private static void freezeMovement(MovementInputUpdateEvent event) {
        if (!localCasterFrozen() && !localTargetFrozen()) return;
        // Both the key state and the analog move vector are cleared, so neither keys nor the
        // derived movement move the player.
        event.getInput().keyPresses = Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Interactions pass through while any screen is open; otherwise a frozen player's click is
        // cancelled without swinging the hand.
        if (!localCasterFrozen() && !localTargetFrozen()
                || Minecraft.getInstance().gui.screen() != null) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    private static void freezeTurn(CalculatePlayerTurnEvent event) {
        if (localCasterFrozen() || localTargetFrozen()) {
            // With the vanilla sensitivity * 0.6 + 0.2 mouse scaling, -1/3 gives 0, so the mouse
            // cannot turn the view.
            event.setMouseSensitivity(-(1.0 / 3.0));
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No level means the client left the world, so all state is dropped.
        if (mc.level == null) { clear(); return; }
        ensureLevel(mc.level);
        // While paused nothing expires or is re-pinned.
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        for (var iterator = ACTIVE.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            Cast cast = entry.getValue();
            Entity entity = mc.level.getEntity(entry.getKey());
            // A cast whose caster is missing, not a living entity, dead or removed is dropped at
            // once, whatever its timeline says.
            boolean gone = !(entity instanceof LivingEntity living)
                    || !living.isAlive() || living.isRemoved();
            if (gone || cast.finished(now)) {
                iterator.remove();
                continue;
            }
            // Only the local player's yaw is forced; setting yRotO as well stops the view from
            // interpolating away from emergeYaw.
            if (cast.holdsFacing(now) && entity == mc.player) {
                float yaw = cast.emergeYaw;
                entity.setYRot(yaw);
                entity.yRotO = yaw;
            }
        }
        // A burst is removed only when it has no sample and its start tick has passed, so bursts
        // scheduled slightly ahead (the +0.4 exit) survive until they play.
        BURSTS.removeIf(burst -> SchattenTimeline.burst(burst.clip, burst.tick, now) == null
                && now > burst.tick);
        if (targetFreezeUntil != Long.MIN_VALUE && now >= targetFreezeUntil) {
            targetFreezeUntil = Long.MIN_VALUE;
            targetFreezeCaster = -1;
        }
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared first so a frame with nothing to draw does not keep the previous frame's list.
        event.getRenderState().setRenderData(FRAMES, null);
        var aim = SchattenAimClient.view();
        // The aim preview can still be drawn when no cast state belongs to this level.
        if (event.getLevel() != activeLevel && aim == null) return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Submission> out = new ArrayList<>();
        if (event.getLevel() == activeLevel) for (Cast cast : ACTIVE.values()) {
            // The source portal opens at castTick and closes sourceClose ticks later; the
            // destination opens 4 ticks later and closes at destinationClose.
            add(out, event, cast.sourcePortal, SchattenVfxRenderer.Kind.PORTAL, "src_" + cast.id,
                    SchattenTimeline.portal(cast.castTick, cast.castTick + cast.sourceClose, now),
                    SchattenTimeline.spinSeconds(cast.castTick, now), cast.origin, null, cast,
                    camera, partial, 1f, null);
            double open = cast.castTick + 4.0;
            add(out, event, cast.destinationPortal, SchattenVfxRenderer.Kind.PORTAL,
                    "dst_" + cast.id,
                    SchattenTimeline.portal(open, cast.castTick + cast.destinationClose, now),
                    SchattenTimeline.spinSeconds(open, now), cast.destination, null, cast,
                    camera, partial, 1f, null);
        }
        if (event.getLevel() == activeLevel) for (Burst burst : BURSTS) {
            add(out, event, burst.object, burst.kind, "burst",
                    SchattenTimeline.burst(burst.clip, burst.tick, now), 0.0,
                    burst.position, burst.rotation, null, camera, partial, 1f, null,
                    burst.color, burst.profile);
        }
        if (aim != null) {
            var sample = SchattenTimeline.aim(aim.showTick(), aim.hideTick(), now);
            if (sample != null) {
                // A blocked aim is drawn as two layers under one key: a faded one and an opaque one.
                if (aim.kind() == SchattenMath.Kind.BLOCKED) {
                    // Layer 1 is drawn at 0.4 alpha and layer 2 fully opaque, both sharing the aim
                    // object and sample.
                    add(out, event, aim.object(), SchattenVfxRenderer.Kind.AIM, "aim", sample, 0.0,
                            aim.origin(), aim.rotation(), null, camera, partial, 0.4f,
                            new SchattenVfxRenderer.Aim(aim.lengthPx(), aim.kind(), 1));
                    add(out, event, aim.object(), SchattenVfxRenderer.Kind.AIM, "aim", sample, 0.0,
                            aim.origin(), aim.rotation(), null, camera, partial, 1f,
                            new SchattenVfxRenderer.Aim(aim.lengthPx(), aim.kind(), 2));
                } else {
                    add(out, event, aim.object(), SchattenVfxRenderer.Kind.AIM, "aim", sample, 0.0,
                            aim.origin(), aim.rotation(), null, camera, partial, 1f,
                            new SchattenVfxRenderer.Aim(aim.lengthPx(), aim.kind(), 0));
                }
            }
        }
        // An immutable copy is stored, and nothing at all when the list is empty, so submit sees
        // null and returns early.
        if (!out.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
    }

    /**
     * Overload for cast-owned visuals: colour and profile come from the cast, else white and a
     * default profile.
     */
    private static void add(List<Submission> out, ExtractLevelRenderStateEvent event,
            SchattenVfxObject object, SchattenVfxRenderer.Kind kind, String key,
            SchattenTimeline.Sample sample, double loopSeconds, Vec3 position,
            Quaternionf rotation, Cast cast, Vec3 camera, float partial, float alpha,
            SchattenVfxRenderer.Aim aim) {
        add(out, event, object, kind, key, sample, loopSeconds, position, rotation, cast,
                camera, partial, alpha, aim, cast != null ? cast.color : 0xFFFFFF,
                cast != null ? cast.profile : null);
    }

    private static void add(List<Submission> out, ExtractLevelRenderStateEvent event,
            SchattenVfxObject object, SchattenVfxRenderer.Kind kind, String key,
            SchattenTimeline.Sample sample, double loopSeconds, Vec3 position,
            Quaternionf rotation, Cast cast, Vec3 camera, float partial, float alpha,
            SchattenVfxRenderer.Aim aim, int color, ReiatsuProfileSnapshot profile) {
        // A null sample means the clip is not playing at this time; it and positionless visuals
        // are skipped.
        if (sample == null || position == null) return;
        double distanceSq = position.distanceToSqr(camera);
        if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE) return;
        // The aim gets a 16-block visibility box because it reaches far from its origin; other
        // visuals use 2 blocks.
        double inflate = kind == SchattenVfxRenderer.Kind.AIM ? 16.0 : 2.0;
        if (!event.getFrustum().isVisible(new AABB(position, position).inflate(inflate))) return;
        // Only portals get the looping spin clip, played at loopSeconds on top of the open or
        // close clip.
        String loop = kind == SchattenVfxRenderer.Kind.PORTAL
                ? SchattenTimeline.PORTAL_SPIN.name() : null;
        var frame = new SchattenVfxRenderer.Frame(key, sample.clip().name(), sample.seconds(),
                sample.clip().loop(), loop, loopSeconds, position, rotation, color,
                profile == null ? ReiatsuProfileSnapshot.capture(null) : profile, alpha,
                distanceSq, aim);
        var renderer = renderer(kind);
        out.add(new Submission(kind, renderer.fillRenderState(object, frame,
                renderer.createRenderState(object, frame), partial)));
    }

    /**
     * Draws the states built in extract, each through the renderer of its own kind in list order.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        var frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        var camera = event.getLevelRenderState().cameraRenderState;
        for (Submission frame : frames) {
            renderer(frame.kind).performRenderPass(frame.state, event.getPoseStack(),
                    event.getSubmitNodeCollector(), camera);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    /**
     * Switching level drops all casts, bursts and the target freeze before adopting the new level.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level == activeLevel) return;
        clear();
        activeLevel = level;
    }

    /**
     * Resets all shared state; activeLevel becomes null so the next payload or tick re-adopts the
     * current level.
     */
    static void clear() {
        ACTIVE.clear();
        BURSTS.clear();
        activeLevel = null;
        targetFreezeUntil = Long.MIN_VALUE;
        targetFreezeCaster = -1;
    }

    private record Submission(SchattenVfxRenderer.Kind kind, GeoRenderState state) {}
    private record Burst(SchattenVfxRenderer.Kind kind, SchattenTimeline.Clip clip,
            Vec3 position, Quaternionf rotation, double tick, int color,
            ReiatsuProfileSnapshot profile, SchattenVfxObject object) {}

    /** Per-caster portal, arrow and lock state. */
    private static final class Cast {
        /**
         * Caster entity id; also the key in ACTIVE and in facing holds.
         */
        final int id;
        final double castTick;
        final Vec3 origin;
        final SchattenVfxObject sourcePortal = new SchattenVfxObject();
        final SchattenVfxObject destinationPortal = new SchattenVfxObject();
        final SchattenVfxObject arrow = new SchattenVfxObject();
        Vec3 destination;
        boolean backstab;
        int targetId;
        int heldTarget = -1;
        float emergeYaw;
        double emergeTick = Double.NaN;
        double endTick = Double.NaN;
        boolean ended;
        /**
         * Portal close times are ticks relative to castTick, unlike arrowFade, which is an
         * absolute tick starting at castTick + 28.
         */
        double sourceClose = 6.4;
        double destinationClose = 11.0;
        double arrowFade;
        ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
        int color = 0x00BFFF;

        Cast(ClientLevel level, int id, double castTick, Vec3 origin, Vec3 destination,
                boolean backstab, int targetId) {
            this.id = id;
            this.castTick = castTick;
            // Both points are lifted 0.01 above the given position.
            this.origin = origin.add(0.0, 0.01, 0.0);
            this.destination = destination.add(0.0, 0.01, 0.0);
            this.backstab = backstab;
            this.targetId = targetId;
            this.arrowFade = castTick + 28.0;
            Entity entity = level.getEntity(id);
            // emergeYaw starts as the caster's current yaw and is replaced by the payload yaw on
            // emerge.
            if (entity != null) this.emergeYaw = entity.getYRot();
            if (entity instanceof LivingEntity living) {
                var appearance = AppearanceVariables.get(living);
                this.profile = ReiatsuProfileSnapshot.capture(appearance);
                // Only the RGB bits of the primary colour are kept; alpha is masked off.
                this.color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            }
        }

        void emerge(double tick, Vec3 point, float yaw, boolean stillBackstab) {
            emergeTick = tick;
            // Invalid or zero emerge points keep the earlier destination.
            if (point != null && point.isFinite() && point.lengthSqr() > 0.0) {
                destination = point.add(0.0, 0.01, 0.0);
            }
            emergeYaw = yaw;
            // Backstab can only be turned off by the emerge, never turned on.
            if (backstab && !stillBackstab) backstab = false;
        }

        void end(double tick, boolean cancelled) {
            // Only the first END or CLEAR counts; later ones change nothing.
            if (ended) return;
            ended = true;
            endTick = tick;
            if (!cancelled) return;
            // Cancel truncates the visuals: e.g. cast at 100 cancelled at 103 gives sourceClose 3,
            // destinationClose 4 (never before its opening at +4) and arrowFade 103.
            double rel = tick - castTick;
            sourceClose = Math.min(sourceClose, rel);
            destinationClose = Math.min(destinationClose, Math.max(rel, 4.0));
            arrowFade = Math.min(arrowFade, tick);
        }

        double sequenceEnd() {
            // A backstab sequence lasts 35 ticks, any other 11.
            return castTick + (backstab ? 35 : 11);
        }

        boolean freezes(double now) {
            // Movement lock from castTick until 2 ticks after the sequence; e.g. non-backstab at
            // 100 is frozen on [100, 113).
            return !ended && now >= castTick && now < sequenceEnd() + 2.0;
        }

        boolean holdsFacing(double now) {
            // Facing is pinned only for an unended backstab that has already emerged.
            return backstab && !ended && !Double.isNaN(emergeTick)
                    && now < sequenceEnd() + 1.0;
        }

        boolean hidesItems(double now) {
            if (ended || now < castTick) return false;
            // Backstab hides items for the whole sequence; otherwise until emerge, or castTick + 7
            // if no emerge has arrived.
            double until = backstab ? sequenceEnd()
                    : Double.isNaN(emergeTick) ? castTick + 7.0 : emergeTick;
            return now < until;
        }

        boolean finished(double now) {
            // The 75-tick hard limit wins over every other timeline.
            if (now - castTick > HARD_LIMIT_TICKS) return true;
            // PORTAL_CLOSE and ARROW_FADE are in seconds, converted at 20 ticks per second.
            double portalsGone = castTick + Math.max(sourceClose, destinationClose)
                    + SchattenTimeline.PORTAL_CLOSE.seconds() * 20.0;
            double arrowGone = backstab
                    ? arrowFade + SchattenTimeline.ARROW_FADE.seconds() * 20.0 : 0.0;
            double lockGone = ended ? endTick : sequenceEnd() + 2.0;
            // The cast ends 1 tick after the last of portals, arrow and lock; e.g. non-backstab at
            // 100 stays at least past 114 and until its portals finish closing.
            return now > Math.max(Math.max(portalsGone, arrowGone), lockGone) + 1.0;
        }
    }
}
