/*
 * Plays Visionary ability casts on the client from server cue payloads: accept routes each cue to
 * starting, re-anchoring or cancelling a timeline playback, adding rips, camera shakes or cutscene
 * hooks, or showing a refusal message. Each playback is a Cast in the shared CASTS list that fires
 * its timeline events in order, turning them into Gecko VFX instances, aiming racks, smoke
 * emitters, clone bomb mounts and space passes. The client tick advances every cast and prunes
 * what has expired. Level render extraction then packs the visible render states, rack instances
 * and rips into a Frame stored under FRAME, which the custom geometry and after-level hooks later
 * draw. Movement and interaction listeners consult localLock to hold the local caster while a cast
 * lasts, and all state is static, tied to one active ClientLevel and cleared on a level change or
 * logout.
 */
package net.mcreator.bleachcraft.client.visionary;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.visionary.VisionaryTimelines;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationClientState;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of Visionary casts: plays timelines from server cues,
 * drives their Gecko VFX, racks and smoke emitters, handles rips,
 * camera shake and cutscene cues, and locks the local caster's
 * movement while a cast holds them.
 */
public final class VisionaryClient {
    /** Render cull distance for racks, far effects and rips. */
    static final double RENDER_DISTANCE = 192.0;
    /** Cast cap. */
    static final int MAX_CASTS = 48;
    /** Cap on live VFX instances across all casts. */
    static final int MAX_INSTANCES = 192;
    /** Particle puffs one cast may emit per tick. */
    static final int MAX_PUFFS_PER_TICK = 96;
    /**
     * Emitters whose source lies farther than this from the camera emit nothing; emit compares
     * squared distances, so the limit is 112 * 112 = 12544.
     */
    static final double EMIT_DISTANCE = 112.0;
    /**
     * Slot in the level render state for this frame's Frame: extract clears it and may refill it,
     * then submit and afterSpace read it back.
     */
    private static final ContextKey<Frame> FRAME = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "visionary_frame"));
    /**
     * Kept oldest first: start evicts from the head at MAX_CASTS, localLock lets the last match
     * win, and bombClip scans from the end, so newer casts take priority.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Shared source for smoke puff jitter, puff lifetimes and the missile impact scatter.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Per timeline key cache of Cast.laterOf results, filled by the first cast of each key;
     * clear() does not empty it.
     */
    private static final Map<String, Set<VisionaryTimelines.Event>> LATER = new ConcurrentHashMap<>();

    /**
     * Static holder; never instantiated.
     */
    private VisionaryClient() {
    }

    /**
     * Caster clip lengths in seconds, used to work out how long a cast
     * holds the caster.
     */
    private static final Map<String, Double> CASTER_CLIPS = Map.ofEntries(
            Map.entry("visionary_c", 0.9),
            Map.entry("visionary_c_enhanced", 1.1),
            Map.entry("visionary_c_limitless", 2.2),
            Map.entry("visionary_x_windup", 1.0),
            Map.entry("visionary_x_fire", 1.0),
            Map.entry("visionary_x_end", 0.6),
            Map.entry("visionary_z", 1.1),
            Map.entry("visionary_z_enhanced", 1.2),
            Map.entry("visionary_z_limitless", 2.4),
            Map.entry("visionary_g_rush", 0.5),
            Map.entry("visionary_g_hit", 0.6),
            Map.entry("visionary_g_snap", 0.5),
            Map.entry("visionary_g_pocket", 1.6),
            Map.entry("visionary_r", 2.6),
            Map.entry("visionary_r_limitless", 1.0),
            Map.entry("visionary_limitless_player", 11.3));

    public static void register(IEventBus modBus) {
        // Uses NeoForge's global game bus for the game-side listeners.
        register(modBus, NeoForge.EVENT_BUS);
    }

    /** Registers on the given game bus, falling back to NeoForge's. */
    public static void register(IEventBus modBus, IEventBus forgeBus) {
        // Registration happens once per run; later calls return at once, even when given other
        // buses.
        if (registered)
            return;
        registered = true;
        IEventBus game = forgeBus != null ? forgeBus : NeoForge.EVENT_BUS;
        if (modBus != null) {
            // The smoke particle provider and clone renderer are only hooked when a mod bus is
            // supplied; the game-bus listeners below are always added.
            modBus.addListener((RegisterParticleProvidersEvent e) -> VisionarySmokeParticle.register(e));
            // Renderer for the Visionary clone entity.
            modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(
                    BleachEntities.VISIONARY_CLONE.get(), VisionaryCloneRenderer::new));
        }
        game.addListener(VisionaryClient::tick);
        game.addListener(VisionaryClient::extract);
        game.addListener(VisionaryClient::submit);
        // After-level rip drawing is handed to the space pass through a stored callback rather
        // than added as a bus listener here.
        VisionarySpacePass.afterSpace(AFTER_SPACE);
        game.addListener(VisionaryClient::camera);
        game.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
        // LOWEST priority makes this the last movement listener, so other handlers cannot restore
        // input after it has been cleared.
        game.addListener(EventPriority.LOWEST, VisionaryClient::movement);
        // HIGHEST priority cancels locked interaction presses before other listeners see them.
        game.addListener(EventPriority.HIGHEST, VisionaryClient::interaction);
    }

    /** Server cue dispatch. */
    public static void accept(VisionaryCuePayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || p == null)
            return;
        // Switching level first clears every cast from the old level, so a cue never lands among
        // stale state.
        ensureLevel(level);
        // A cue concerns the local player only when its caster id matches the local player's
        // entity id; this gates the standstill at cast start and the refusal feedback.
        boolean local = mc.player != null && mc.player.getId() == p.casterId();
        switch (p.kind()) {
            case CAST -> start(level, p.cast(), p.casterId(), p.startTick(), p.feet(), p.yaw(),
                    p.targetId(), p.targetFeet(), local);
            // CANCEL leaves cutscene passes running; only CUTSCENE_STOP ends those.
            case CANCEL -> cancel(p.casterId());
            // Rips and bursts are stamped with the partial-tick game time, so they begin at the
            // current render instant rather than on a whole tick.
            case RIP -> VisionaryRipBatch.add(level, p.points(), p.values(), p.feet(),
                    level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            case BURST -> VisionaryRipBatch.burst(level, p.points(), p.values(), p.feet(),
                    level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            // Value 0 is the radius (default 16), value 1 the lifetime in ticks (default 8, at
            // least 1 so the age fraction in camera never divides by zero), value 2 the intensity
            // (default 0.8).
            case SHAKE -> SHAKES.add(new Shake(p.feet(), level.getGameTime(),
                    p.value(0, 16.0f), Math.max(1f, p.value(1, 8.0f)), p.value(2, 0.8f)));
            case CUTSCENE_START -> {
                // Value 1 above 0.5 asks for the watch call, which runs before the duplicate check
                // below; value 2 is rounded to an int for it, and a failure is only logged.
                if (p.value(1, 0f) > 0.5f) {
                    try {
                        VisionaryCutsceneClient.watch(p.casterId(), p.feet(), p.yaw(),
                                p.startTick(), p.targetFeet(), Math.round(p.value(2, 0f)));
                    } catch (final RuntimeException | LinkageError failure) {
                        BleachcraftMod.LOGGER
                                .warn("Visionary cutscene watch failed", failure);
                    }
                }
                // Skip if this cutscene pass is already playing.
                for (final Cast c : CASTS)
                    if (c.cutscene && c.casterId == p.casterId() && c.startTick == p.startTick())
                        return;
                // Only a pass not yet in CASTS reaches here, so the cutscene client starts and the
                // "cutscene" timeline plays once per caster and start tick.
                try {
                    VisionaryCutsceneClient.start(p.casterId(), p.feet(), p.yaw(),
                            p.startTick(), p.targetFeet());
                } catch (final RuntimeException | LinkageError failure) {
                    BleachcraftMod.LOGGER
                            .warn("Visionary cutscene start failed", failure);
                }
                playCast("cutscene", p.startTick(), p.casterId(), p.feet(), p.yaw(),
                        p.targetFeet());
            }
            case CUTSCENE_STOP -> {
                try {
                    VisionaryCutsceneClient.stop(p.casterId());
                } catch (final RuntimeException | LinkageError failure) {
                    BleachcraftMod.LOGGER
                            .warn("Visionary cutscene stop failed", failure);
                }
                // Passes within their final 20 ticks survive the stop: with a 300 tick timeline, a
                // pass aged 285 ticks is kept (285 >= 280) while one aged 200 is stopped and
                // removed.
                long now = level.getGameTime();
                CASTS.removeIf(c -> {
                    if (!c.cutscene || c.casterId != p.casterId())
                        return false;
                    // A pass in its last second is left to finish on its own.
                    if (now - c.startTick >= c.timeline.length() - 20)
                        return false;
                    c.stop();
                    return true;
                });
            }
            case REFUSED -> {
                // A refusal counts as limitless when the cast key contains "limitless" in any
                // letter case, or when the payload carries any values at all.
                final boolean limitless = p.cast().toLowerCase(Locale.ROOT)
                        .contains("limitless") || !p.values().isEmpty();
                if (local) {
                    try {
                        // Errors from the HUD state are swallowed so the message below still
                        // shows.
                        VisionaryImaginationClientState.markRefused(limitless);
                    } catch (final RuntimeException | LinkageError ignored) {
                    }
                }
                // Only limitless refusals show a message to the local player.
                if (local && limitless) {
                    // Value 0 is the current meter and value 1 the amount needed (default 500);
                    // e.g. 320 / 500 shows the needs-a-full-meter text, while 500 / 500 shows the
                    // locked text instead.
                    final int meter = Math.round(p.value(0, 0f));
                    final int needed = Math.round(p.value(1, 500f));
                    mc.gui.hud.setOverlayMessage(Component.literal(meter >= needed
                            ? "Limitless Imagination is locked."
                            : "Limitless Imagination needs a full mode meter ("
                                    + meter + " / " + needed + ")."), false);
                }
            }
            // Any other cue kind is ignored.
            default -> { }
        }
    }

    /** Plays a timeline locally with no target. */
    public static void playCast(String key, long startTick, int casterId, Vec3 feet, float yaw) {
        // With no separate impact point, the caster's feet double as the target position.
        playCast(key, startTick, casterId, feet, yaw, feet);
    }

    /** Plays a timeline locally, with the impact point as the target position. */
    public static void playCast(String key, long startTick, int casterId, Vec3 feet, float yaw, Vec3 impact) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level the call does nothing.
        if (level == null)
            return;
        ensureLevel(level);
        // Local playback has no target entity (id -1) and is never treated as the local caster's
        // own cast, so it never zeroes the player's velocity; a null impact falls back to the
        // feet.
        start(level, key, casterId, startTick, feet, yaw, -1, impact == null ? feet : impact, false);
    }

    private static void start(ClientLevel level, String key, int casterId, long startTick, Vec3 feet, float yaw,
                              int targetId, Vec3 targetFeet, boolean local) {
        // Unknown timeline keys and cues with no position are dropped.
        VisionaryTimelines.Cast timeline = VisionaryTimelines.get(key);
        if (timeline == null || feet == null)
            return;
        Vec3 tf = targetFeet == null ? feet : targetFeet;
        // A repeat cue for a still-running cast re-anchors it instead
        // of starting over.
        if (!"cutscene".equals(key)) {
            // Newest first, the first cast with this caster and key but another start tick, still
            // within its timeline length, is moved onto the new start instead of restarted; e.g. a
            // 60 tick timeline started at tick 100 is re-anchored at tick 150 but not at 170.
            // Cutscene passes never re-anchor.
            for (int i = CASTS.size() - 1; i >= 0; i--) {
                Cast c = CASTS.get(i);
                if (c.casterId != casterId || !c.timeline.key().equals(key)
                        || c.startTick == startTick)
                    continue;
                if (level.getGameTime() - c.startTick > c.timeline.length())
                    continue;
                c.reanchor(level, startTick, feet, yaw, targetId, tf);
                // The facing hold is re-pinned to the re-anchored lockUntil, and advance then
                // fires whatever events the new start has already reached.
                AbilityFacingHold.hold(casterId, yaw, 0f, c.lockUntil);
                c.advance(level, level.getGameTime(), true);
                return;
            }
        }
        // A cue with the same caster, key and start tick replaces the existing cast outright: it
        // is stopped, releasing its facing hold, and rebuilt below.
        CASTS.removeIf(c -> {
            if (c.casterId != casterId || c.startTick != startTick || !c.timeline.key().equals(key))
                return false;
            c.stop();
            return true;
        });
        // At the cap the oldest casts are stopped and dropped until there is room, so with 48
        // running one is evicted before the new one is added.
        while (CASTS.size() >= MAX_CASTS) {
            CASTS.removeFirst().stop();
        }
        Cast cast = new Cast(level, timeline, casterId, startTick, feet, yaw, targetId, tf);
        CASTS.add(cast);
        if (!cast.cutscene) {
            // Pin the caster's facing for the cast's hold.
            AbilityFacingHold.hold(casterId, yaw, 0f, cast.lockUntil);
            // Only the local caster of a ROOT cast is stopped here; downward motion is kept, so a
            // falling player keeps falling.
            if (local && cast.lockMode == Lock.ROOT && Minecraft.getInstance().player != null) {
                // Root-locked casts start from a standstill.
                LocalPlayer player = Minecraft.getInstance().player;
                player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
            }
        }
        // Catch-up pass: fires every event whose tick has already passed, for cues that arrive
        // late; in this mode stale bursts and impact frames are skipped.
        cast.advance(level, level.getGameTime(), true);
    }

    /**
     * Ends the non-cutscene casts of one caster together with every space pass they began.
     */
    private static void cancel(int casterId) {
        CASTS.removeIf(c -> {
            if (c.casterId != casterId || c.cutscene)
                return false;
            c.stop();
            for (int id : c.spaces)
                endSpace(id);
            return true;
        });
    }

    /** Resolves a clone to its owner, and any entity through the NPC puppet table. */
    static Entity ownerOf(Entity entity) {
        // A clone resolves to its owner by the stored owner id through the NPC puppet table,
        // falling back to the clone itself; other entities go through the table under their own
        // id, and null stays null.
        if (entity instanceof VisionaryCloneEntity clone && entity.level() != null) {
            Entity owner = HumanoidNpcPuppets.resolve(entity.level().getEntity(clone.ownerEntityId()),
                    clone.ownerEntityId());
            return owner != null ? owner : entity;
        }
        return entity == null ? null : HumanoidNpcPuppets.resolve(entity, entity.getId());
    }

    /** Packed block and sky light at a position. */
    static int worldLight(ClientLevel level, Vec3 at) {
        // Samples block and sky brightness at the block containing the point, so effects take the
        // light of where they are drawn.
        BlockPos pos = BlockPos.containing(at);
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /**
     * A clone bomb's clip name, its time in seconds into that clip, and whether it loops.
     */
    record MountClip(String clip, double seconds, boolean loop) {
    }

    /** A clone's independently looping current clip at {@code now}. */
    static MountClip bombClip(int ownerId, int index, double now) {
        // The newest cast of the owner holding a mount at this index wins; ticks since the mount
        // started are clamped at zero and turned into seconds, e.g. now 130 and start 100 give 1.5
        // seconds before the clip's own looping or holding applies. Returns null when no cast has
        // that mount.
        for (int i = CASTS.size() - 1; i >= 0; i--) {
            Cast c = CASTS.get(i);
            if (c.casterId != ownerId)
                continue;
            Mount mount = c.mounts.get(index);
            if (mount == null)
                continue;
            VisionaryModels.Clip clip = VisionaryModels.clip(mount.clip);
            return new MountClip(mount.clip, VisionaryModels.clipTime(
                    clip, Math.max(0, now - mount.start) / 20.0), clip.loop());
        }
        return null;
    }

    /** How a cast holds the local caster. */
    enum Lock {
        /**
         * Cutscenes get NONE; timeline keys starting "G_", except "G_limitless", get KEYS, which
         * only clears input; every other cast gets ROOT, which also stops horizontal and upward
         * motion.
         */
        NONE, ROOT, KEYS
    }

    /** Clip a clone bomb mount is playing and when it started. */
    private record Mount(String clip, double start) {
    }

    /**
     * start is the absolute game tick, radius the fall-off distance in blocks, ticks the lifetime,
     * and intensity the peak strength before camera scaling.
     */
    private record Shake(Vec3 at, double start, double radius, double ticks, double intensity) {
    }

    /** A rack: placed at an event position and aimed at the target. */
    private static final class Rack {
        /**
         * The rack event last handled, kept so re-anchoring can re-resolve its position.
         */
        VisionaryTimelines.Event event;
        /**
         * Per-frame aim including pitch, rebuilt by aim each extraction and drawn in preference to
         * rotation.
         */
        Quaternionf live;

        double reach;

        Vec3 at;
        /**
         * Yaw-only facing set when the rack event is handled.
         */
        Quaternionf rotation;
        float scale;
        /**
         * False once an "out" state arrives; the rack then shrinks over 5 ticks and is removed
         * more than 6 ticks later.
         */
        boolean in;
        /**
         * Absolute tick of the last rack event, the zero point of the grow or shrink animation.
         */
        double start;
    }

    /** One `emit` emitter. */
    private static final class Emitter {
        VisionaryTimelines.Event event;
        /**
         * Start and stop are absolute ticks; stop is positive infinity unless the event gives
         * "until".
         */
        double start;
        double stop;
        /**
         * Resolved source position; may be null, in which case a rack follow can supply one.
         */
        Vec3 at;
    }

    /**
     * One live VFX instance, keyed by its event id in Cast.insts and updated in place when a later
     * vfx event reuses that id with the same model.
     */
    private static final class Inst {
        /**
         * Kept per instance and handed to the renderer on every frame, so the Gecko state follows
         * one object across frames.
         */
        final GintoVfxObject object = new GintoVfxObject();
        VisionaryTimelines.Event event;
        VisionaryModels.Vfx model;
        String clip;
        /**
         * Clip length in seconds; start is the absolute tick the event fired.
         */
        double length;
        boolean loop;
        double start;
        /**
         * True when a later vfx event reuses this id, which keeps the instance alive past its clip
         * length until that event takes it over.
         */
        boolean later;
        // Resolved placement, re-resolved when the cast is re-anchored.
        Vec3 base;
        Quaternionf rotation;
        Vector3f scale;
        /**
         * Selects the part set with the extra and, for the gunfire model, whether the "fire_extra"
         * bone is drawn.
         */
        boolean extra;
        String follow;
        String face;
        boolean explicitPitch;
        /**
         * Position of the followed entity when the instance was placed; place adds the entity's
         * movement since then to base.
         */
        Vec3 followRef;
        /**
         * Set only for R_limitless mixed-anchor effects with a target, which follow the target
         * without a follow field.
         */
        boolean followTarget;
        // Missile-track integrator: absolute position + velocity.
        boolean missile;
        Vec3 mPrev;
        Vec3 mPos;
        Vec3 mVel;
        /**
         * Integration steps taken; steering begins at step 20 and snapping onto the aim point is
         * allowed from step 4.
         */
        int mAge;
        /**
         * Set once the missile has snapped onto its aim point, after which it no longer moves.
         */
        boolean mDone;
        Vec3 glideGoal;
        /**
         * Ticks the glide takes from base to glideGoal, at least 2.
         */
        double glideTicks;
    }

    /**
     * One playback of a timeline for one caster, with its own event cursor and its live instances,
     * racks, emitters, mounts and spaces.
     */
    private static final class Cast {
        final VisionaryTimelines.Cast timeline;
        final int casterId;
        /**
         * Not final because a repeat cue can move the cast onto a new start.
         */
        long startTick;
        // Cast origin and facing.
        Vec3 feet;
        float yaw;
        int targetId;
        Vec3 targetFeet;
        /**
         * True for every non-cutscene cast, and for cutscene passes only when a target id is
         * given.
         */
        boolean hasTarget;

        final boolean cutscene;

        /**
         * Absolute tick until which the caster is held; re-anchoring can extend it but never
         * shortens it.
         */
        long lockUntil;
        final Lock lockMode;
        /**
         * Shared with every cast of the same timeline through LATER.
         */
        final Set<VisionaryTimelines.Event> later;
        /**
         * Insertion order decides the order in which instances are submitted by extract.
         */
        final Map<String, Inst> insts = new LinkedHashMap<>();
        final Map<String, Rack> racks = new HashMap<>();
        final Map<String, Emitter> emitters = new LinkedHashMap<>();
        // Clone bomb mounts by index, and the vfx id that owns each.
        final Map<Integer, Mount> mounts = new HashMap<>();
        /**
         * Lets a remove event find and drop the mount its vfx id created.
         */
        final Map<String, Integer> mountIds = new HashMap<>();
        /**
         * Space pass ids begun by this cast, ended when the cast is cancelled.
         */
        final List<Integer> spaces = new ArrayList<>();
        /**
         * Index of the next unfired event; advance stops at the first event past the elapsed tick,
         * so events must be in ascending tick order.
         */
        int next;
        /**
         * Cutscene-only height offset and horizontal shift that frame applies to far points.
         */
        double drop;
        Vec3 shift = Vec3.ZERO;

        /** Maps a cast-local point into the world through the hit's drop and fixed impact shift. */
        Vec3 frame(Vec3 local) {
            // Points stay unmoved when there is no drop and no shift, or when local z is above
            // -30; otherwise they get the full horizontal shift plus a drop faded by height, e.g.
            // drop 100 at local y 280 adds 100 * (1 - 280 / 560) = 50, and at y 560 or above adds
            // nothing.
            Vec3 world = VisionaryTimelines.toWorld(feet, yaw, local);
            if (drop == 0 && shift == Vec3.ZERO || local.z > -30)
                return world;
            return world.add(shift.x, drop * Math.clamp(1 - local.y / 560, 0, 1), shift.z);
        }

        Cast(ClientLevel level, VisionaryTimelines.Cast timeline, int casterId, long startTick, Vec3 feet, float yaw,
             int targetId, Vec3 targetFeet) {
            this.timeline = timeline;
            this.casterId = casterId;
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.targetId = targetId;
            this.targetFeet = targetFeet;
            hasTarget = !"cutscene".equals(timeline.key()) || targetId >= 0;
            cutscene = "cutscene".equals(timeline.key());
            // Cutscenes carry the height difference to the impact point.
            drop = cutscene && targetFeet != null ? Math.clamp(targetFeet.y - feet.y, -512, 512) : 0;
            // Non-cutscene casts keep Vec3.ZERO, which frame reads as no shift.
            shift = cutscene ? VisionaryTimelines.cutsceneImpactShift(feet, yaw, targetFeet) : Vec3.ZERO;
            // computeIfAbsent runs laterOf only for the first cast of each key.
            this.later = LATER.computeIfAbsent(timeline.key(), k -> laterOf(timeline));
            // The hold lasts until the caster's last clip ends, capped
            // at the timeline length.
            double span = 0;
            // Example: a caster clip "visionary_c" at tick 10 lasts 0.9 * 20 = 18 ticks, giving
            // span 28, so lockUntil becomes startTick + ceil(min(28, length)); clip names missing
            // from CASTER_CLIPS add nothing past their start tick.
            for (VisionaryTimelines.Event e : timeline.events())
                if ("clip".equals(e.type()) && "caster".equals(e.str("who", "")))
                    span = Math.max(span, e.tick() + CASTER_CLIPS.getOrDefault(
                            e.str("clip", ""), 0.0) * 20.0);
            // ceil rounds a fractional clip end up to the next whole tick.
            lockUntil = startTick + (long) Math.ceil(Math.min(span, timeline.length()));
            // G casts lock keys only (except G_limitless); other casts
            // root the caster; cutscenes lock nothing.
            lockMode = cutscene ? Lock.NONE : timeline.key().startsWith("G_")
                    && !timeline.key().equals("G_limitless") ? Lock.KEYS : Lock.ROOT;
        }

        /**
         * Events followed by another `vfx` event for the same id; their
         * instances stay alive until replaced.
         */
        private static Set<VisionaryTimelines.Event> laterOf(VisionaryTimelines.Cast timeline) {
            // Identity set, since vfx later looks up the very same event objects with contains.
            Set<VisionaryTimelines.Event> out = Collections.newSetFromMap(new IdentityHashMap<>());
            Map<String, VisionaryTimelines.Event> last = new HashMap<>();
            for (VisionaryTimelines.Event e : timeline.events()) {
                if (!"vfx".equals(e.type()) && !"remove".equals(e.type()))
                    continue;
                String id = e.str("id", "");
                VisionaryTimelines.Event prev = last.get(id);
                // An event is marked only when the next vfx or remove for its id is a vfx at an
                // equal or later tick; vfx A then vfx B for one id marks A, but vfx A, remove, vfx
                // B marks the remove, so A still expires on its clip length.
                if (prev != null && "vfx".equals(e.type()) && e.tick() >= prev.tick())
                    out.add(prev);
                last.put(id, e);
            }
            return out;
        }

        double age(double now) {
            return now - startTick;
        }

        /** Moves a running cast onto a new start, position and target. */
        void reanchor(ClientLevel level, long newStart, Vec3 newFeet, float newYaw, int newTarget, Vec3 newTargetFeet) {
            // A later start extends lockUntil by the same amount, e.g. 5 ticks later adds 5; an
            // earlier start leaves it unchanged.
            long shift = newStart - startTick;
            startTick = newStart;
            feet = newFeet;
            yaw = newYaw;
            targetId = newTarget;
            targetFeet = newTargetFeet;
            lockUntil = Math.max(lockUntil, lockUntil + shift);
            // Events before the elapsed tick of the new start are skipped rather than replayed,
            // and next only moves forward, so nothing already fired fires again.
            int elapsed = (int) Math.floor(age(level.getGameTime()));
            List<VisionaryTimelines.Event> events = timeline.events();
            int seek = 0;
            while (seek < events.size() && events.get(seek).tick() < elapsed)
                seek++;
            next = Math.max(next, seek);
            // Re-resolve live instances, racks and emitters against the
            // new frame; tracked, missile, gliding and rack-following
            // instances keep their paths.
            for (Inst inst : insts.values()) {
                if (inst.missile || inst.glideGoal != null)
                    continue;
                String follow = inst.follow;
                if (follow != null && follow.startsWith("track:") && !follow.equals("track:cube")
                        || follow != null && follow.startsWith("rack_"))
                    continue;
                // A position that no longer resolves keeps the old base.
                Vec3 base = resolve(level, inst.event, "pos");
                if (base != null)
                    inst.base = base;
                // Rotation is rebuilt from the new cast yaw with the event's own yaw and pitch.
                inst.rotation = frameRotation(inst.event.num("yaw", 0), inst.event.num("pitch", 0));
                // The follow reference is reset to the entity's current position, so the offset
                // added by place starts again from zero.
                if ("target".equals(follow) || "track:cube".equals(follow) || inst.followTarget)
                    inst.followRef = targetNow(level, 0);
                else if ("caster".equals(follow))
                    inst.followRef = casterNow(level, 0);
            }
            // Racks and emitters only take a new position when it resolves; their rotation and
            // timing are kept.
            for (Rack rack : racks.values()) {
                if (rack.event == null)
                    continue;
                Vec3 at = resolve(level, rack.event, "pos");
                if (at != null)
                    rack.at = at;
            }
            for (Emitter emitter : emitters.values()) {
                Vec3 at = resolve(level, emitter.event, "pos");
                if (at != null)
                    emitter.at = at;
            }
        }

        boolean finished(double now) {
            // A cast ends 70 ticks after its timeline and only when nothing is left drawing or
            // emitting; e.g. length 100 started at tick 0 can go at tick 171 at the earliest,
            // while looping or later-marked instances keep it alive as long as they remain.
            return age(now) > timeline.length() + 70 && insts.isEmpty() && emitters.isEmpty() && racks.isEmpty();
        }

        /**
         * Releases the facing hold taken at start; cutscene passes never took one.
         */
        void stop() {
            if (!cutscene)
                AbilityFacingHold.release(casterId);
        }

        Entity caster(ClientLevel level) {
            return level.getEntity(casterId);
        }

        Entity target(ClientLevel level) {
            return targetId >= 0 ? level.getEntity(targetId) : null;
        }

        /** Live target position, falling back to the cast-time feet. */
        Vec3 targetNow(ClientLevel level, float partial) {
            Entity t = target(level);
            // A missing or removed target falls back to the position recorded with the cue.
            return t != null && !t.isRemoved() ? t.getPosition(partial) : targetFeet;
        }

        Vec3 casterNow(ClientLevel level, float partial) {
            Entity c = caster(level);
            // Same fallback for the caster, using the cast origin.
            return c != null && !c.isRemoved() ? c.getPosition(partial) : feet;
        }

        /** Resolves an event position against the cast frame or the target's position. */
        Vec3 resolve(ClientLevel level, VisionaryTimelines.Event e, String field) {
            // A missing field gives null, which callers treat as no position.
            Vec3 local = e.vec(field);
            if (local == null)
                return null;
            String anchor = e.anchor(field);
            // "target" places the local offset around the live target, turned by the cast yaw.
            if ("target".equals(anchor))
                return VisionaryTimelines
                        .targetToWorld(targetNow(level, 0), yaw, local);
            // "mixed" uses the separate field + "_target" offset around the target when the cast
            // has one; without that offset or a target it falls back to the cast frame.
            if ("mixed".equals(anchor) && hasTarget) {
                Vec3 offset = e.vec(field + "_target");
                if (offset != null)
                    return VisionaryTimelines
                            .targetToWorld(targetNow(level, 0), yaw, offset);
            }
            return frame(local);
        }

        Quaternionf frameRotation(double labYaw, double labPitch) {
            // The Y turn is PI minus the cast yaw plus the event yaw, then the event pitch about
            // X, all given in degrees; e.g. cast yaw 90 and event yaw 0 give PI - PI / 2 = PI / 2.
            return new Quaternionf()
                    .rotateY((float) (Math.PI - Math.toRadians(yaw) + Math.toRadians(labYaw)))
                    .rotateX((float) Math.toRadians(labPitch));
        }

        void advance(ClientLevel level, double now, boolean catchUp) {
            List<VisionaryTimelines.Event> events = timeline.events();
            // Whole ticks since start; a late cue can fire several events in one call.
            int elapsed = (int) Math.floor(age(now));
            while (next < events.size() && events.get(next).tick() <= elapsed) {
                // The cursor moves before handling, so an event that throws is logged at debug
                // level and skipped rather than retried.
                VisionaryTimelines.Event e = events.get(next++);
                try {
                    handle(level, e, now, catchUp);
                } catch (RuntimeException failure) {
                    BleachcraftMod.LOGGER
                            .debug("Visionary event {} at {} failed", e.type(), e.tick(), failure);
                }
            }
        }

        private void handle(ClientLevel level, VisionaryTimelines.Event e, double now, boolean catchUp) {
            // Event ticks are relative to the cast start; at is the absolute tick.
            double at = startTick + e.tick();
            switch (e.type()) {
                case "vfx" -> vfx(level, e, at);
                case "remove" -> {
                    String id = e.str("id", "");
                    // Removing an id also frees the clone bomb mount it created, so bombClip stops
                    // returning it.
                    Integer mount = mountIds.remove(id);
                    if (mount != null)
                        mounts.remove(mount);
                    Inst gone = insts.remove(id);
                    // A missile removed on time leaves its shell impact;
                    // stale catch-up removals do not.
                    if (gone != null && gone.missile && now - at <= 3)
                        missileImpact(level, gone, at);
                }
                case "rack" -> {
                    String id = e.str("id", "");
                    // Any state other than "out", including none, means the rack is in.
                    boolean in = !"out".equals(e.str("state", "in"));
                    Rack rack = racks.get(id);
                    if (rack == null) {
                        // An "out" for a rack that never came in is ignored.
                        if (!in)
                            return;
                        rack = new Rack();
                        racks.put(id, rack);
                    }
                    rack.event = e;
                    rack.at = resolve(level, e, "pos");
                    // A rack whose position cannot be resolved is dropped.
                    if (rack.at == null) {
                        racks.remove(id);
                        return;
                    }
                    if (hasTarget) {
                        // The rack yaws toward a point 1 block above the target when that point is
                        // more than 0.01 blocks away horizontally (squared 1.0E-4); otherwise, or
                        // without a target, it uses the event yaw in the cast frame.
                        Vec3 aim = targetNow(level, 0).add(0, 1, 0).subtract(rack.at);
                        rack.rotation = aim.horizontalDistanceSqr() > 1.0E-4
                                ? new Quaternionf().rotateY((float) Math.atan2(-aim.x, -aim.z))
                                : frameRotation(e.num("yaw", 0), 0);
                    } else {
                        rack.rotation = frameRotation(e.num("yaw", 0), 0);
                    }
                    // Scale defaults to 1, and every rack event restarts the grow or shrink
                    // animation from at.
                    rack.scale = (float) e.num("scale", 1);
                    rack.in = in;
                    rack.start = at;
                }
                case "emit" -> {
                    // Emitters with the "mpuff_" id prefix are ignored.
                    if (e.str("id", "").startsWith("mpuff_")) {
                        return;
                    }
                    Emitter em = new Emitter();
                    em.event = e;
                    em.start = at;
                    // "until" is relative to the cast start, e.g. start 1000 and until 40 stop
                    // emission at tick 1040.
                    em.stop = e.has("until") ? startTick + e.num("until", e.tick()) : Double.POSITIVE_INFINITY;
                    em.at = resolve(level, e, "pos");
                    // Ids default to "emit" plus the tick; reusing an id replaces the earlier
                    // emitter.
                    emitters.put(e.str("id", "emit" + e.tick()), em);
                }
                case "emit_stop" -> emitters.remove(e.str("id", ""));
                case "burst" -> {
                    // During catch-up, bursts more than 3 ticks late are skipped so a late cue
                    // does not replay old explosions.
                    if (catchUp && now - at > 3)
                        return;
                    Vec3 pos = resolve(level, e, "pos");
                    if (pos == null)
                        return;
                    int palette = VisionaryModels.palette(level, casterId);
                    // Without "count" the bridge's default burst is used; with it, count defaults
                    // to 10 and sparkles to 0.
                    double size = e.num("size", 2);
                    if (e.has("count"))
                        ExplodeParticleBridge.burst(level, pos, size,
                                (int) e.num("count", 10), (int) e.num("sparkles", 0), palette);
                    else
                        ExplodeParticleBridge.burst(level, pos, size, palette);
                }
                case "impact_frame" -> {
                    // During catch-up, impact frames more than 1 tick late are dropped.
                    if (catchUp && now - at > 1)
                        return;
                    Vec3 pos = resolve(level, e, "pos");
                    if (pos == null)
                        return;
                    try {
                        // Radius defaults to 900 and blast to radius / 6, e.g. 900 gives 150;
                        // frames default to 6.
                        ExplodeImpactFrameClient.trigger(
                                pos,
                                (float) e.num("radius", 900),
                                (int) e.num("frames", 6),
                                e.bool("alternate", true),
                                (float) e.num("blast", e.num("radius", 900) / 6.0),
                                1.0f, -1L,
                                VisionaryModels.palette(level, casterId), 0.33f);
                    } catch (RuntimeException | LinkageError failure) {
                        BleachcraftMod.LOGGER
                                .warn("Visionary impact frame failed", failure);
                    }
                }
                case "space" -> {
                    Vec3 centre = resolve(level, e, "pos");
                    Vec3 radii = e.vec("radii");
                    if (centre == null)
                        return;
                    // Ids come from a counter shared by all casts that starts at 1 and is not
                    // reset by clear, so each space pass gets a distinct id.
                    int id = spaceIds++;
                    spaces.add(id);
                    try {
                        // Defaults are radii 14, 11, 14, open 12 ticks, life 200 ticks and close
                        // 14 ticks; a failure is logged and the id stays listed in spaces.
                        VisionarySpacePass.begin(id, centre,
                                radii != null ? radii : new Vec3(14, 11, 14),
                                (long) at,
                                (int) e.num("open", 12), (int) e.num("life", 200),
                                (int) e.num("close", 14));
                    } catch (RuntimeException | LinkageError failure) {
                        BleachcraftMod.LOGGER
                                .warn("Visionary space pass failed to begin", failure);
                    }
                }
                default -> {
                }
            }
        }

        private void vfx(ClientLevel level, VisionaryTimelines.Event e, double at) {
            // Ids default to "vfx" plus the tick, so unnamed events at different ticks never share
            // an instance.
            String id = e.str("id", "vfx" + e.tick());
            // Blast-ring instances are not drawn.
            if (id.startsWith("mblast_"))
                return;
            String mount = e.str("mount", null);
            if (mount != null) {
                // The mount value is split on ":" and its second part is the clone index, so a
                // value whose second part is 2 drives clone 2; a non-numeric index is ignored, and
                // either way no instance is made.
                String[] parts = mount.split(":");
                if (parts.length >= 2) {
                    try {
                        int index = Integer.parseInt(parts[1]);
                        mounts.put(index, new Mount(e.str("clip", "visionary_clone_bomb_idle"), at));
                        mountIds.put(id, index);
                    } catch (NumberFormatException ignored) {
                    }
                }
                return; // Mount events drive clone bombs, not a vfx instance.
            }
            // Unknown or missing models create nothing.
            VisionaryModels.Vfx model = VisionaryModels.get(e.str("model", null));
            if (model == null)
                return;
            String follow = e.str("follow", null);
            // Clone tracks are not drawn as vfx.
            if (follow != null && follow.startsWith("track:clone"))
                return;
            Inst inst = insts.get(id);
            // A new Inst is made when the id is new or its model changed; only a new id is refused
            // at MAX_INSTANCES, so a model swap still goes ahead at the cap.
            if (inst == null || inst.model != model) {
                if (inst == null && totalInstances() >= MAX_INSTANCES)
                    return;
                inst = new Inst();
                insts.put(id, inst);
            }
            // Everything below is reassigned on each event, so a reused instance takes the new
            // event's clip, timing and placement.
            inst.event = e;
            inst.model = model;
            inst.clip = e.str("clip", null);
            VisionaryModels.Clip clip = VisionaryModels.clip(inst.clip);
            inst.length = clip.length();
            inst.loop = clip.loop();
            inst.start = at;
            // later depends on this exact event object, so each reuse recomputes it.
            inst.later = later.contains(e);
            // Prebake glowing parts for the batched glow pass.
            for (VisionaryModels.Part part : model.parts()) {
                // Glowing parts of both part sets are prebaked at the clip's held length, so the
                // batched glow pass can draw them whichever extra setting is active.
                if (part.glows())
                    ExplodeParticleBridge.prebake(part.model(), inst.clip,
                            VisionaryModels.holdLength(clip));
            }
            // Also the parts used when the extra is off.
            for (VisionaryModels.Part part : model.partsNoExtra()) {
                if (part.glows())
                    ExplodeParticleBridge.prebake(part.model(), inst.clip,
                            VisionaryModels.holdLength(clip));
            }
            inst.follow = follow;
            inst.face = e.str("face", null);
            inst.explicitPitch = e.has("pitch");
            JsonElement extra = e.json().get("extra");
            // The extra applies only when "extra" is a JSON primitive that reads as true.
            inst.extra = extra != null && extra.isJsonPrimitive() && extra.getAsBoolean();
            Vec3 s = e.scale();
            inst.scale = new Vector3f((float) s.x, (float) s.y, (float) s.z);
            inst.base = resolve(level, e, "pos");
            // Without a resolvable position the instance sits at the caster's cast-time feet.
            if (inst.base == null)
                inst.base = feet;
            inst.rotation = frameRotation(e.num("yaw", 0), e.num("pitch", 0));
            // Missile, glide and target-follow state is reset because the instance may be reused
            // from an earlier event.
            inst.missile = false;
            inst.glideGoal = null;
            inst.followTarget = false;
            if (follow == null) {
                // Mixed-anchor R_limitless effects follow the target.
                if ("mixed".equals(e.anchor("pos"))
                        && timeline.key().equals("R_limitless") && targetId >= 0) {
                    inst.followTarget = true;
                    inst.followRef = targetNow(level, 0);
                }
                // Instances without a follow stay fixed at base.
                return;
            }
            if (follow.equals("target") || follow.equals("track:cube")) {
                // Entity follows record where the entity is now; place then moves the instance by
                // however far it has moved since.
                inst.followRef = targetNow(level, 0);
            } else if (follow.equals("caster")) {
                inst.followRef = casterNow(level, 0);
            } else if (follow.startsWith("rack_")) {
                Rack rack = racks.get(follow);
                if (rack != null) {
                    // Born where the rack is, pointing where it points.
                    inst.base = rack.at;
                    // The rack rotation is copied, so later rack events do not alter it; rotation
                    // still prefers the rack's live aim when drawing.
                    inst.rotation = new Quaternionf(rack.rotation);
                }
            } else if (follow.startsWith("track:")) {
                String track = follow.substring(6);
                // If the timeline holds captured samples for this track at the event tick, place
                // reads them directly and no missile or glide is set up.
                if (timeline.track(track, Math.max(0, e.tick())) != null)
                    return; // captured tracks are placed from the timeline
                if (track.startsWith("missile")) {
                    inst.missile = true;
                    // Launch side is the sign of the local x position, with zero or no position
                    // counting as 1; initial velocity is 0.12 sideways, 0.42 up and 0.18 along
                    // local z, turned into the world by the cast yaw.
                    double side = Math.signum(e.vec("pos") != null ? e.vec("pos").x : 1);
                    if (side == 0) side = 1;
                    inst.mPos = inst.base;
                    inst.mPrev = inst.base;
                    inst.mVel = VisionaryTimelines
                            .toWorld(Vec3.ZERO, yaw, new Vec3(side * 0.12, 0.42, 0.18));
                    inst.mAge = 0;
                    inst.mDone = false;
                    // A missile born late is stepped once per missed tick, at most 80 times, so it
                    // starts where it would already be.
                    int gone = (int) Math.max(0, Math.floor(level.getGameTime() - at));
                    for (int k = 0; k < gone && k < 80; k++)
                        stepMissile(level, inst);
                } else {
                    // Glide to the next space centre, or to the target.
                    inst.glideGoal = glideGoal(level, e);
                    // The glide runs until the next remove of the track name, e.g. event tick 20
                    // and remove at 35 give 15 ticks; with no such remove it lasts 10, and never
                    // fewer than 2.
                    inst.glideTicks = Math.max(2, removeTick(track, e.tick()) - e.tick());
                }
            }
        }

        /**
         * Counts live instances in every cast, for the global MAX_INSTANCES cap.
         */
        private static int totalInstances() {
            int n = 0;
            for (Cast c : CASTS)
                n += c.insts.size();
            return n;
        }

        private int removeTick(String id, int from) {
            for (VisionaryTimelines.Event e : timeline.events())
                if (e.tick() > from && "remove".equals(e.type()) && id.equals(e.str("id", "")))
                    return e.tick();
            return from + 10;
        }

        /** First space centre at or after the event, else just above the target. */
        private Vec3 glideGoal(ClientLevel level, VisionaryTimelines.Event from) {
            // Scans the whole timeline and returns the first space event at or after this tick
            // whose position resolves.
            for (VisionaryTimelines.Event e : timeline.events())
                if (e.tick() >= from.tick() && "space".equals(e.type())) {
                    Vec3 c = resolve(level, e, "pos");
                    if (c != null)
                        return c;
                }
            return targetNow(level, 0).add(0, 1.2, 0);
        }

        void stepMissile(ClientLevel level, Inst m) {
            // mPrev advances even after the snap, so interpolation in place settles on the final
            // position.
            m.mPrev = m.mPos;
            if (m.mDone)
                return;
            Vec3 aim = targetNow(level, 0).add(0, 1, 0);
            // For the first 20 steps velocity shrinks by 6% sideways and 7% vertically per step;
            // after that it blends 35% per step toward 1.26 blocks per tick aimed at 1 block above
            // the target.
            if (m.mAge >= 20) {
                Vec3 want = aim.subtract(m.mPos);
                want = want.lengthSqr() > 1.0E-9 ? want.normalize().scale(1.26) : Vec3.ZERO;
                // Steer towards the target.
                m.mVel = m.mVel.lerp(want, 0.35);
            } else {
                // Slow down while rising.
                m.mVel = new Vec3(m.mVel.x * 0.94, m.mVel.y * 0.93, m.mVel.z * 0.94);
            }
            m.mPos = m.mPos.add(m.mVel);
            // Snap to the target once close.
            if (m.mAge >= 4 && m.mPos.distanceTo(aim) < 0.8) {
                m.mPos = aim;
                m.mDone = true;
            }
            m.mAge++;
        }

        /** Shell impact: a small floor-hugging detonation + smoke. */
        private void missileImpact(ClientLevel level, Inst missile, double at) {
            // Uses the missile's last integrated position; a missing blast model or a full
            // instance cap skips the whole impact, smoke included.
            Vec3 pos = missile.mPos;
            VisionaryModels.Vfx blast = VisionaryModels.get("visionary_blast");
            if (pos == null || blast == null || totalInstances() >= MAX_INSTANCES)
                return;
            Inst inst = new Inst();
            inst.event = missile.event;
            inst.model = blast;
            inst.clip = "visionary_blast_small";
            VisionaryModels.Clip clip = VisionaryModels.clip(inst.clip);
            inst.length = clip.length();
            inst.loop = false;
            inst.start = at;
            // Placed 1 block below the missile but never below the target's feet.
            inst.base = new Vec3(pos.x, Math.max(pos.y - 1.0, targetNow(level, 0).y), pos.z);
            inst.rotation = frameRotation(0, 0);
            inst.scale = new Vector3f(1, 1, 1);
            // Keyed by the instance's identity hash so each impact gets its own entry.
            insts.put("impact_" + System.identityHashCode(inst), inst);
            ParticleEngine engine = Minecraft.getInstance().particleEngine;
            // Up to 14 smoke puffs spread over 0.8 by 0.6 by 0.8 blocks, each living 24 to 40
            // ticks.
            for (int k = 0; k < 14; k++) {
                Vec3 p = pos.add((RANDOM.nextDouble() - 0.5) * 0.8,
                        (RANDOM.nextDouble() - 0.5) * 0.6,
                        (RANDOM.nextDouble() - 0.5) * 0.8);
                VisionarySmokeParticle puff = VisionarySmokeParticle.create(
                        level, p, 24 + RANDOM.nextInt(17), 0.8, 2.4, 0.04, 0.02);
                if (puff == null)
                    break; // smoke particle limit reached
                engine.add(puff);
            }
        }

        /**
         * Returns the position and a direction (null when there is none), or null when a captured
         * track has no sample; checks run in order, so follow-target and follow modes are served
         * before missile, glide or track logic.
         */
        Vec3[] place(ClientLevel level, Inst inst, double now, float partial) {
            String f = inst.follow;
            // R_limitless target followers move by the target's offset since placement, e.g. a
            // target now 2 blocks east of followRef shifts the effect 2 blocks east.
            if (inst.followTarget)
                return new Vec3[]{inst.base.add(targetNow(level, partial).subtract(inst.followRef)), null};
            if (f == null || f.startsWith("rack_")) // rack rotation comes from the rack itself
                return new Vec3[]{inst.base, null};
            if (f.equals("target") || f.equals("track:cube"))
                return new Vec3[]{inst.base.add(targetNow(level, partial).subtract(inst.followRef)), null};
            if (f.equals("caster"))
                return new Vec3[]{inst.base.add(casterNow(level, partial).subtract(inst.followRef)), null};
            if (f.equals("caster_hands")) {
                // caster_hands is placed each frame from the caster's live position and the cast
                // yaw, with a default offset of 0.1, 1.2, -0.5 when the event has none.
                Vec3 local = inst.event.vec("pos");
                return new Vec3[]{VisionaryTimelines
                        .toWorld(casterNow(level, partial), yaw,
                                local != null ? local : new Vec3(0.1, 1.2, -0.5)), null};
            }
            if (inst.missile) {
                // Interpolates between the last two integration steps by the partial tick and
                // reports velocity as the direction once it is non-zero.
                Vec3 p = inst.mPrev.lerp(inst.mPos, partial);
                return new Vec3[]{p, inst.mVel.lengthSqr() > 1.0E-8 ? inst.mVel : null};
            }
            if (inst.glideGoal != null) {
                // Smoothstep over glideTicks: a quarter of the time covers 0.25 * 0.25 * 2.5 =
                // 0.15625 of the distance and half the time covers 0.5; the direction is the whole
                // base-to-goal vector.
                double u = Math.clamp((now - inst.start) / inst.glideTicks, 0, 1);
                double k = u * u * (3 - 2 * u);
                return new Vec3[]{inst.base.lerp(inst.glideGoal, k), inst.glideGoal.subtract(inst.base)};
            }
            if (f.startsWith("track:")) {
                String id = f.substring(6);
                // Interpolate the captured track and map it through the
                // cast frame.
                double t = Math.max(0, now - startTick);
                // Example: 12.4 ticks into the cast, samples 12 and 13 are blended 40% toward 13;
                // the last sample is held when the next one is missing.
                int t0 = (int) Math.floor(t);
                Vec3 a = timeline.track(id, t0);
                Vec3 b = timeline.track(id, t0 + 1);
                if (a == null)
                    return null;
                if (b == null)
                    b = a;
                Vec3 local = a.lerp(b, t - t0);
                Vec3 world = frame(local);
                // The direction is taken between the two mapped samples in world space, so the
                // frame's shift and drop are included.
                Vec3 dir = frame(b).subtract(frame(a));
                return new Vec3[]{world, dir.lengthSqr() > 1.0E-8 ? dir : null};
            }
            // Remaining follow values fall back to the fixed base.
            return new Vec3[]{inst.base, null};
        }

        void tick(ClientLevel level, double now, Vec3 camera) {
            // Events fire first, so instances created this tick are stepped, pruned and emitted
            // from in the same pass.
            advance(level, now, false);
            // Missiles step every tick in world space.
            for (Inst inst : insts.values())
                if (inst.missile)
                    stepMissile(level, inst);
            // Non-looping instances not marked later expire once their clip has played through,
            // e.g. a 1.5 second clip after 30 ticks.
            insts.values().removeIf(
                    inst -> !inst.loop && !inst.later && (now - inst.start) / 20.0 >= inst.length);
            // Retracted racks go more than 6 ticks after their out event, just past the 5-tick
            // shrink.
            racks.values().removeIf(rack -> !rack.in && now - rack.start > 6);
            emit(level, now, camera);
            // Emitters are pruned after emitting, and emit itself skips any emitter at or past its
            // stop tick.
            emitters.values().removeIf(em -> now >= em.stop);
        }

        private void emit(ClientLevel level, double now, Vec3 camera) {
            if (emitters.isEmpty())
                return;
            ParticleEngine engine = Minecraft.getInstance().particleEngine;
            // Up to 96 puffs per tick are shared by all emitters of this cast; once spent, the
            // remaining emitters emit nothing this tick.
            int budget = MAX_PUFFS_PER_TICK;
            for (Emitter em : emitters.values()) {
                if (now < em.start || now >= em.stop)
                    continue;
                VisionaryTimelines.Event e = em.event;
                Vec3 src = em.at;
                String f = e.str("follow", null);
                if (f != null && f.startsWith("track:")) {
                    // Track followers emit from the live instance whose id is the track name,
                    // placed at full partial; they pause while that instance is missing.
                    Inst inst = insts.get(f.substring(6));
                    if (inst == null)
                        continue;
                    Vec3[] pl = place(level, inst, now, 1.0f);
                    if (pl == null)
                        continue;
                    src = pl[0];
                    double back = e.num("offset_back", 0);
                    // offset_back moves the source that many blocks back along the instance's
                    // travel direction.
                    if (back > 0 && pl[1] != null)
                        src = src.subtract(pl[1].normalize().scale(back));
                } else if (f != null && f.startsWith("rack_")) {
                    Rack r = racks.get(f);
                    // A rack follower only uses the rack position when the emitter has none of its
                    // own.
                    if (src == null && r != null)
                        src = r.at;
                }
                if (src == null || src.distanceToSqr(camera) > EMIT_DISTANCE * EMIT_DISTANCE)
                    continue;
                Vec3 spread = e.vec("spread");
                // Ranges default to life 20 to 30 ticks and size 0.5 to 1.5 unless the event gives
                // a two-element array.
                double[] life = range(e, "life", 20, 30);
                double[] size = range(e, "size", 0.5, 1.5);
                // per_tick is rounded to a whole puff count.
                int per = (int) Math.round(e.num("per_tick", 1));
                for (int k = 0; k < per && budget > 0; k++, budget--) {
                    Vec3 p = spread == null ? src : src.add(
                            (RANDOM.nextDouble() - 0.5) * spread.x,
                            (RANDOM.nextDouble() - 0.5) * spread.y,
                            (RANDOM.nextDouble() - 0.5) * spread.z);
                    // Lifetime is drawn uniformly from the range and rounded, e.g. 20 to 30 with a
                    // draw of 0.5 gives 25.
                    int l = (int) Math.round(life[0] + RANDOM.nextDouble() * (life[1] - life[0]));
                    VisionarySmokeParticle puff = VisionarySmokeParticle.create(level, p, l, size[0], size[1],
                            e.num("rise", 0), e.num("drift", 0.02));
                    // Returning here stops every remaining emitter of this cast for the tick, not
                    // just this one.
                    if (puff == null)
                        return; // smoke particle limit reached
                    engine.add(puff);
                }
            }
        }

        /**
         * Falls back to the defaults unless the value is an array of at least two numbers.
         */
        private static double[] range(VisionaryTimelines.Event e, String key, double a, double b) {
            JsonElement v = e.json().get(key);
            if (v != null && v.isJsonArray()) {
                JsonArray arr = v.getAsJsonArray();
                if (arr.size() >= 2)
                    return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble()};
            }
            return new double[]{a, b};
        }

        /**
         * Runs on each render extraction with a fractional now; appends render states to out and
         * rack instances to rackOut without drawing anything.
         */
        void extract(ClientLevel level, double now, float partial, Vec3 camera, Frustum frustum,
                     List<Submission> out, List<VisionaryRack.Instance> rackOut) {
            int palette = VisionaryModels.palette(level, casterId);
            // Fetched lazily, only once some instance is actually going to be drawn.
            ReiatsuProfileSnapshot profile = null;
            // Racks are aimed first so rack-following instances read this frame's aim.
            for (Rack r : racks.values())
                aim(level, r, partial);
            boolean batch = ExplodeParticleBridge.batchEnabled();
            for (Inst inst : insts.values()) {
                double raw = (now - inst.start) / 20.0;
                // Instances before their start, or past the end of a non-looping, non-later clip,
                // are skipped.
                if (raw < 0 || !inst.loop && !inst.later && raw >= inst.length)
                    continue;
                // Rebuilt from the stored length and loop flag so clipTime can apply looping or
                // holding.
                VisionaryModels.Clip clipInfo = new VisionaryModels.Clip(inst.length, inst.loop);
                double seconds = VisionaryModels
                        .clipTime(clipInfo, raw);
                // Glow bakes use the clip's held length.
                double bakeLength = VisionaryModels
                        .holdLength(clipInfo);
                Vec3[] pl = place(level, inst, now, partial);
                if (pl == null || pl[0] == null)
                    continue;
                Vec3 pos = pl[0];
                // The largest absolute scale axis stands for the effect's size.
                float big = Math.max(Math.abs(inst.scale.x), Math.max(Math.abs(inst.scale.y), Math.abs(inst.scale.z)));
                double distanceSq = pos.distanceToSqr(camera);
                // Small effects are culled by distance outside cutscenes.
                if (big < 3 && !cutscene && distanceSq > RENDER_DISTANCE * RENDER_DISTANCE)
                    continue;
                // Large effects get a wider frustum margin.
                double reach = big >= 3 ? 24 * big + 4 : 8 * big + 4;
                // The frustum margin grows with size, e.g. scale 2 gives 8 * 2 + 4 = 20 blocks and
                // scale 4 gives 24 * 4 + 4 = 100.
                if (frustum != null && !frustum.isVisible(new AABB(pos, pos).inflate(reach)))
                    continue;
                // Rotation is chosen from the placed position and direction by the precedence in
                // rotation.
                Quaternionf rot = rotation(level, inst, pos, pl[1], partial);
                if (profile == null)
                    profile = VisionaryModels.profile(level, casterId);
                int light = worldLight(level, pos);
                // The gunfire model hides its "fire_extra" bone when the instance has no extra.
                Consumer<BoneSnapshots> adjust =
                        "visionary_gunfire".equals(inst.model.name()) && !inst.extra ? HIDE_EXTRA : null;
                Vector3f scale = inst.scale;
                // One frame per part, with the part's tint turned into a look through the caster's
                // palette and profile.
                for (VisionaryModels.Part part : inst.model.parts(inst.extra)) {
                    GeckoMaterialLayers.Look look = VisionaryModels.look(part.tint(), palette, profile);
                    GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(
                            inst.clip, Math.max(0.0, seconds), inst.loop, null, 0.0, false,
                            pos, rot, scale, null, look, null, 1.0f, light, distanceSq, null, adjust);
                    // Each material layer of a part becomes its own submission, all sharing the
                    // instance's GintoVfxObject.
                    for (GeckoMaterialLayers.Mode layer : part.model().layers()) {
                        // Glowing lit layers go through the batched glow
                        // pass when it accepts them; otherwise they are
                        // submitted normally.
                        if (batch && layer == GeckoMaterialLayers.Mode.LIT && part.glows()
                                && ExplodeParticleBridge.drawGlowing(part.model(), inst.clip, bakeLength, inst.loop, seconds,
                                        pos, rot, scale, part.batchRgb(palette), part.batchGlow(), part.batchMode())) {
                            continue;
                        }
                        GintoVfxRenderer renderer = VisionaryModels.renderer(part.model(), layer);
                        // The render state is created and filled now, during extraction; submit
                        // only replays it.
                        out.add(new Submission(renderer,
                                renderer.fillRenderState(inst.object, frame,
                                        renderer.createRenderState(inst.object, frame), partial)));
                    }
                }
            }
            for (Rack r : racks.values()) {
                double age = now - r.start;
                // Rack scale factor: coming in, it grows by smoothstep over 4 ticks with an
                // overshoot reaching 1.12 at age 4 and settling to 1 by age 8; going out, it
                // shrinks by smoothstep over 5 ticks.
                double k = r.in ? smooth(age / 4) * (1 + 0.12 * Math.sin(Math.min(1, age / 8) * Math.PI))
                        : 1 - smooth(age / 5);
                // Nearly invisible racks are skipped.
                if (k <= 0.001)
                    continue;
                // Racks use the same cull distance with a fixed 3-block frustum margin.
                if (r.at.distanceToSqr(camera) > VisionaryClient.RENDER_DISTANCE * VisionaryClient.RENDER_DISTANCE
                        || frustum != null && !frustum.isVisible(new AABB(r.at, r.at).inflate(3)))
                    continue;
                // Scale is multiplied by the animation factor; the live aim is used when aim
                // produced one.
                rackOut.add(new VisionaryRack.Instance(r.at, r.live != null ? r.live : r.rotation,
                        (float) (r.scale * k), worldLight(level, r.at)));
            }
        }

        private void aim(ClientLevel level, Rack rack, float partial) {
            // Reset each frame to the base rotation before trying to aim.
            rack.live = rack.rotation;
            rack.reach = 0;
            // Without a target the base rotation stays.
            if (rack.at == null || !hasTarget && targetId < 0)
                return;
            Vec3 d = targetNow(level, partial).add(0, 1, 0).subtract(rack.at);
            double h = Math.sqrt(d.x * d.x + d.z * d.z);
            if (h < 0.3)
                return; // too close horizontally to aim; keep the base rotation
            // Yaw from the horizontal offset and pitch from height over horizontal distance, aimed
            // at 1 block above the target.
            rack.live = new Quaternionf()
                    .rotateY((float) Math.atan2(-d.x, -d.z))
                    .rotateX((float) Math.atan2(d.y, h));
            rack.reach = d.length();
        }

        /**
         * Precedence: face "target", then face "velocity", then a rack follow's live aim, then the
         * travel direction for unpitched free, track or missile instances, and finally the stored
         * rotation.
         */
        private Quaternionf rotation(ClientLevel level, Inst inst, Vec3 pos, Vec3 dir, float partial) {
            // Facing the target is yaw only and needs more than 0.001 blocks of horizontal offset;
            // otherwise the later rules apply.
            if ("target".equals(inst.face)) {
                Vec3 d = targetNow(level, partial).subtract(pos);
                if (d.horizontalDistanceSqr() > 1.0E-6)
                    return new Quaternionf().rotateY((float) Math.atan2(-d.x, -d.z));
            }
            // Velocity-facing effects point along their direction.
            if ("velocity".equals(inst.face) && dir != null)
                return orient(dir);
            // Rack-following effects take the rack's live aim.
            if (inst.follow != null && inst.follow.startsWith("rack_")) {
                Rack rack = racks.get(inst.follow);
                if (rack != null && rack.live != null)
                    return rack.live;
            }
            // Effects without an explicit pitch face their travel direction.
            if (!inst.explicitPitch && dir != null && (inst.follow == null
                    || inst.follow.startsWith("track:") || inst.missile))
                return orient(dir);
            return inst.rotation;
        }
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, and 0.5 at 0.5.
     */
    private static double smooth(double u) {
        double x = Math.clamp(u, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Same yaw and pitch convention as rack aiming; a straight up or down direction gives a pitch
     * of plus or minus 90 degrees.
     */
    static Quaternionf orient(Vec3 dir) {
        double h = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        return new Quaternionf()
                .rotateY((float) Math.atan2(-dir.x, -dir.z))
                .rotateX((float) Math.atan2(dir.y, h));
    }

    /**
     * Failures from the space pass are ignored so a cancel still ends the remaining spaces.
     */
    private static void endSpace(int id) {
        try {
            VisionarySpacePass.end(id);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * A renderer paired with the render state filled for it during extraction.
     */
    record Submission(GintoVfxRenderer renderer, GeoRenderState state) {
    }

    /**
     * Everything drawn this frame: Gecko layer submissions, rack instances and the rip batch,
     * which may be null.
     */
    private record Frame(List<Submission> layers, List<VisionaryRack.Instance> racks, VisionaryRipBatch.Frame rips) {
    }

    // ------------------------------------------------------------------
    // Client-only lifecycle plumbing
    // ------------------------------------------------------------------

    private static boolean registered;
    /**
     * The level the static state belongs to, compared by identity.
     */
    private static ClientLevel activeLevel;
    private static int spaceIds = 1;
    /**
     * Skips the "fire_extra" bone and its children when the model has one.
     */
    private static final Consumer<BoneSnapshots> HIDE_EXTRA =
            s -> s.ifPresent("fire_extra", b -> b.skipRender(true).skipChildrenRender(true));
    private static final List<Shake> SHAKES = new ArrayList<>();
    /**
     * A single method reference held for the space pass's after-level hook.
     */
    private static final Consumer<RenderLevelStageEvent.AfterLevel> AFTER_SPACE = VisionaryClient::afterSpace;

    private static void ensureLevel(ClientLevel level) {
        // Any different level, including the first one seen, clears state before becoming active.
        if (level != activeLevel)
            clear();
        activeLevel = level;
    }

    /**
     * Stops each cast to release facing holds, then empties casts, shakes, rips, clone puppets,
     * the smoke count and racks.
     */
    private static void clear() {
        for (Cast c : CASTS)
            c.stop();
        CASTS.clear();
        SHAKES.clear();
        VisionaryRipBatch.clear();
        VisionaryClonePuppet.clearAll();
        VisionarySmokeParticle.resetCount();
        VisionaryRack.reset();
        activeLevel = null;
    }

    /** Active cast that pins the local player's movement this tick, if any. */
    private static Cast localLock() {
        Minecraft mc = Minecraft.getInstance();
        // No player, no level or no casts means no lock.
        if (mc.player == null || mc.level == null || CASTS.isEmpty())
            return null;
        // Casts that haven't started yet don't lock.
        long now = mc.level.getGameTime();
        // A cast locks only while the current tick lies in [startTick, lockUntil).
        Cast found = null;
        for (Cast c : CASTS)
            if (c.casterId == mc.player.getId()
                    && c.lockMode != Lock.NONE && now < c.lockUntil && now >= c.startTick)
                found = c; // the latest matching cast wins
        return found;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, any leftover state is cleared once.
        if (mc.level == null) {
            if (activeLevel != null)
                clear();
            return;
        }
        ensureLevel(mc.level);
        // Clone puppets tick even while paused; casts, shakes and rips do not.
        VisionaryClonePuppet.tickAll();
        if (mc.isPaused())
            return;
        double now = mc.level.getGameTime();
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // An iterator lets finished casts be dropped mid-loop right after stop releases their
        // facing.
        Iterator<Cast> it = CASTS.iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            c.tick(mc.level, now, camera);
            if (c.finished(now)) {
                c.stop();
                it.remove();
            }
        }
        // Shakes drop once older than their lifetime.
        SHAKES.removeIf(s -> now - s.start > s.ticks);
        VisionaryRipBatch.tick(mc.level, now);
    }

    /**
     * Clears the local caster's movement input while a cast locks them.
     * Runs at the end of input collection so the zeroing wins.
     */
    private static void movement(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer))
            return;
        LocalPlayer player = (LocalPlayer) event.getEntity();
        Cast c = localLock();
        if (c == null)
            return;
        // Dead players are left alone.
        if (!player.isAlive())
            return;
        ClientInput input = event.getInput();
        if (input != null) {
            // Both the key state and the move vector are cleared, so neither reports movement this
            // tick.
            input.keyPresses = Input.EMPTY;
            LichtSchildRushClient.zeroMoveVector(input);
        }
        // Root locks also stop horizontal and upward velocity; key locks leave momentum untouched.
        if (c.lockMode == Lock.ROOT) {
            Vec3 m = player.getDeltaMovement();
            // Stop horizontal motion and any rise; falling continues.
            player.setDeltaMovement(0, Math.min(0, m.y), 0);
        }
    }

    /** Cancels interaction key presses while the local caster is locked and no screen is open. */
    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (localLock() == null)
            return;
        // Presses go through while a screen is open.
        if (Minecraft.getInstance().gui.screen() != null)
            return;
        // Cancelled with no hand swing, so the press does nothing visible.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * Adds camera shake from nearby shakes, fading with age and
     * distance and scaled by the impact shake config.
     */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Only shakes of the active level apply, and none while paused.
        if (mc.level == null || mc.level != activeLevel || mc.isPaused() || SHAKES.isEmpty())
            return;
        // A configured strength of 0 or less turns shaking off.
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        if (strength <= 0)
            return;
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().position();
        double amplitude = 0;
        for (Shake s : SHAKES) {
            double age = now - s.start;
            if (age < 0 || age > s.ticks)
                continue;
            // Example: radius 16 and distance 8 give fall 0.5; age 4 of 8 ticks gives 0.5;
            // intensity 0.8 then adds 0.2 to amplitude, which at strength 1 becomes 0.6 degrees.
            double fall = Math.clamp(1 - eye.distanceTo(s.at) / Math.max(1, s.radius), 0, 1);
            amplitude += s.intensity * (1 - age / s.ticks) * fall;
        }
        if (amplitude <= 1.0E-4)
            return;
        double w = now * 4.5;
        // Capped at 3 degrees however many shakes overlap.
        double degrees = Math.min(3.0, amplitude * 3.0 * strength);
        // Three sines with different rates and phases wobble pitch, yaw and roll, with roll at 40%
        // strength.
        event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1) * degrees));
        event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
        event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2) * degrees * 0.4));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared first so a frame with nothing to draw never reuses an older Frame.
        event.getRenderState().setRenderData(FRAME, null);
        // Nothing to do for another level, or when there are neither casts nor rips.
        if (event.getLevel() != activeLevel || CASTS.isEmpty() && VisionaryRipBatch.isEmpty())
            return;
        ClientLevel level = event.getLevel();
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // A fractional now lets instances and missiles interpolate between ticks.
        double now = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Submission> layers = new ArrayList<>();
        List<VisionaryRack.Instance> racks = new ArrayList<>();
        for (Cast c : CASTS)
            c.extract(level, now, partial, camera, event.getFrustum(), layers, racks);
        // Rips are culled by distance here and drawn after the level.
        VisionaryRipBatch.Frame rips = VisionaryRipBatch.extract(
                now, camera, VisionaryClient.RENDER_DISTANCE);
        // Stored only when something is drawable; the copies fix the lists for this frame.
        if (!layers.isEmpty() || !racks.isEmpty() || rips != null)
            event.getRenderState().setRenderData(FRAME, new Frame(List.copyOf(layers), List.copyOf(racks), rips));
    }

    private static void afterSpace(RenderLevelStageEvent.AfterLevel event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        // Rips draw only when this frame produced some.
        if (frame == null || frame.rips() == null)
            return;
        // The rips' own additive pass is skipped while the space pass's
        // pack is active.
        VisionaryRipBatch.draw(event, frame.rips(), !VisionarySpacePass.packActive());
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null)
            return;
        CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
        // Each stored state is rendered with this frame's camera render state.
        for (Submission s : frame.layers())
            s.renderer().performRenderPass(s.state(), event.getPoseStack(),
                    event.getSubmitNodeCollector(), cameraState);
        // Racks are submitted in one batch after the Gecko layers.
        if (!frame.racks().isEmpty())
            VisionaryRack.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                    cameraState.pos, frame.racks());
    }
}
