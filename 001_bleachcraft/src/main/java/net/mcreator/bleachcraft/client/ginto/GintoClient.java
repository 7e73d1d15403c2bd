/*
 * Client-side table and driver for Ginto spell visuals, sounds and camera effects. Network cues
 * enter through accept, which keys each cast by spell and caster and then starts, corrects or
 * clears a CastView built by a per-spell Cast class. Each unpaused client tick retires finished
 * views and ticks the rest. Render-state extraction has every view add Submissions through a Sink
 * into the frame's render data, which the custom-geometry submit event then draws. The active
 * table, renderer cache, active level and local freeze deadline are static; a level change, logout
 * or missing level clears casts, and event listeners are added lazily on the first cue.
 */
package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client end of every Ginto cast: owns the active cast table, drives each
 * {@link CastView} and snapshots what the renderers need into the frame.
 * <p>
 * One renderer per (model, reiatsu-mode) is reused across every cast and
 * every object that model shows. All per-object state is captured in the
 * {@link Submission} at extraction time.
 */
public final class GintoClient {
    /** Safety ceiling on concurrent visual casts. */
    static final int MAX_CASTS = 32;

    /** Frames farther than this from the camera are skipped. */
    static final double RENDER_DISTANCE = 160.0;

    /**
     * Render-data key under which extract stores an immutable copy of the frame's submissions and
     * submit reads them back; it is reset to null each frame, so a null value means nothing to
     * draw.
     */
    private static final ContextKey<List<Object>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "ginto_frames"));
    /**
     * Identity of a cast: at most one live view per spell per caster entity id, so a new START for
     * the same pair replaces the old view.
     */
    record Key(GintoCuePayload.Spell spell, int casterId) {
    }

    /**
     * Insertion order is kept, so ticking, extraction, shake summing and prop collection all visit
     * casts in the order they started.
     */
    private static final Map<Key, CastView> ACTIVE = new LinkedHashMap<>();

    /**
     * Renderers keyed by "modelName#layerName" and filled by renderer(); clear() leaves this map
     * alone, so renderers persist across levels and logouts.
     */
    private static final Map<String, GintoVfxRenderer> RENDERERS = new HashMap<>();
    /**
     * Level the ACTIVE casts belong to. ensureLevel swaps it and wipes the table when the client
     * level changes, and lookups against any other level find nothing.
     */
    private static ClientLevel activeLevel;
    /**
     * Set on the first ensureRegistered call so the listeners are added to the event bus only
     * once.
     */
    private static boolean registered;

    /** A live cast on the client. */
    interface CastView {
        /**
         * Entity id of the caster; extractProps compares it against a player's id to pick that
         * player's props.
         */
        int casterId();

        /**
         * Game tick the cast started on. Correction and CLEAR cues carrying another startTick are
         * ignored, so a late cue from an earlier cast of the same spell and caster cannot touch
         * the current one.
         */
        long startTick();

        /** Apply a correction/end cue for this cast. */
        void cue(ClientLevel level, GintoCuePayload payload);

        /**
         * Polled each unpaused client tick with the whole-tick game time; true makes the tick loop
         * call stop and drop the view.
         */
        boolean finished(double now);

        /**
         * Called each unpaused tick, only for views that did not report finished on that tick.
         */
        void tick(Minecraft mc, ClientLevel level, double now);

        /**
         * Called during render-state extraction with fractional time (game time plus partial
         * tick); the view adds its frames through sink.
         */
        void extract(Sink sink, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera);

        /**
         * Append this cast's attached props for {@code player}. Default: the
         * cast carries no props.
         */
        default void props(GintoProps.Builder out, AbstractClientPlayer player, double now, float partial) {
        }

        /**
         * This cast's camera-shake intensity at {@code now} from {@code eye}
         * (0 = none).
         */
        default double shake(double now, Vec3 eye) {
            return 0;
        }

        /**
         * Called whenever the view leaves the table: replaced by a new START, removed by a
         * matching CLEAR, finished in tick, or wiped by clear().
         */
        void stop(Minecraft mc);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private GintoClient() {
    }

    /**
     * START stops and replaces any view with the same key. Other phases are applied only when the
     * stored view's startTick matches the payload's: CLEAR removes and stops it, and anything else
     * goes to cue().
     */
    public static void accept(GintoCuePayload payload) {
        // Listeners are registered before the null checks, so even a cue that is dropped wires up
        // the event handlers.
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null)
            return;
        // A cue that arrives in a new level first stops and drops every cast from the old one.
        ensureLevel(level);
        Key key = new Key(payload.spell(), payload.casterId());
        if (payload.phase() == GintoCuePayload.Phase.START) {
            CastView old = ACTIVE.remove(key);
            if (old != null)
                old.stop(mc);
            // The cap is checked after the old view is removed, so restarting an existing cast at
            // the limit still fits. With 32 live casts, a restart drops the count to 31 and the
            // new view is stored, but a new 33rd key is dropped silently.
            if (ACTIVE.size() >= MAX_CASTS)
                return;
            CastView view = create(level, payload);
            if (view != null)
                ACTIVE.put(key, view);
            return;
        }
        // Any phase other than START or CLEAR is treated as a correction cue for the live view.
        CastView view = ACTIVE.get(key);
        if (payload.phase() == GintoCuePayload.Phase.CLEAR) {
            if (view != null && view.startTick() == payload.startTick()) {
                ACTIVE.remove(key);
                view.stop(mc);
            }
            return;
        }
        if (view != null && view.startTick() == payload.startTick())
            view.cue(level, payload);
    }

    /**
     * One Cast class per spell. The switch expression covers the enum with no default, so adding a
     * spell constant without a case here fails to compile.
     */
    private static CastView create(ClientLevel level, GintoCuePayload payload) {
        return switch (payload.spell()) {
            case HEIZEN -> new GintoHeizenClient.Cast(level, payload);
            case GRITZ -> new GintoGritzClient.Cast(level, payload);
            case GELDSCHRANK -> new GintoGeldschrankClient.Cast(level, payload);
            case SEELE_SCHNEIDER -> new GintoSeeleSchneiderClient.Cast(level, payload);
            case SPRENGER -> new GintoSprengerClient.Cast(level, payload);
            case WOLKE -> new GintoWolkeClient.Cast(level, payload);
            case RANSOTENGAI -> new GintoRansotengaiClient.Cast(level, payload);
            case LETZT_STIL -> new GintoLetztStilClient.Cast(level, payload);
        };
    }

    /**
     * Lookup for per-spell code: null when the level is missing or is not the one the table
     * belongs to, or when no view exists for the pair.
     */
    static CastView active(GintoCuePayload.Spell spell, int casterId, Level level) {
        if (level == null || level != activeLevel || ACTIVE.isEmpty())
            return null;
        return ACTIVE.get(new Key(spell, casterId));
    }

    /** Every active cast of a spell, across all casters. */
    static List<CastView> all(GintoCuePayload.Spell spell) {
        // Returns an immutable empty list when nothing is active; otherwise a fresh list in start
        // order.
        if (ACTIVE.isEmpty())
            return List.of();
        List<CastView> out = new ArrayList<>();
        for (Map.Entry<Key, CastView> e : ACTIVE.entrySet()) {
            if (e.getKey().spell() == spell)
                out.add(e.getValue());
        }
        return out;
    }

    /** Seconds of cast time elapsed since {@code startTick}. */
    static double seconds(long startTick, double now) {
        // Converts ticks to seconds at 20 ticks per second. For example, start 100 and now 130.5
        // give 1.525 s; the result is negative when now precedes the start.
        return (now - startTick) / 20.0;
    }

    /**
     * Material look tinted from the caster's reiatsu colour, or a default
     * cyan when the caster isn't a living entity.
     */
    static GeckoMaterialLayers.Look look(ClientLevel level, int casterId) {
        // An id that does not resolve to a loaded entity, or resolves to a non-living one, falls
        // through to the default look.
        Entity caster = level.getEntity(casterId);
        if (caster instanceof LivingEntity living) {
            AppearanceVariables appearance = AppearanceVariables.get(living);
            // The mask keeps only the RGB bits of the primary colour, so 0x80FF4400 becomes
            // 0xFF4400. Tint, glow and glass glow are fixed.
            return new GeckoMaterialLayers.Look(
                    appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF,
                    0x00FFFFFF, 1f, 0.35f, ReiatsuProfileSnapshot.capture(appearance));
        }
        // Same tint, glow and glass glow as the living case; only the palette and a profile
        // captured from null differ.
        return new GeckoMaterialLayers.Look(0x00BFFF, 0x00FFFFFF, 1f, 0.35f, ReiatsuProfileSnapshot.capture(null));
    }

    /**
     * Copy of look with tint and glow replaced; palette, glass glow and reiatsu profile carry
     * over.
     */
    static GeckoMaterialLayers.Look lit(GeckoMaterialLayers.Look look, int tint, float glow) {
        return new GeckoMaterialLayers.Look(look.palette(), tint, glow, look.glassGlow(), look.profile());
    }

    /**
     * Packs block and sky brightness at the block containing the point into the packed light value
     * the renderers take.
     */
    static int worldLight(ClientLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return LightCoordsUtil.pack(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    // -------------------------------------------------------------------
    // The local caster's freeze.
    private static long casterFreezeUntil = Long.MIN_VALUE;

    /**
     * Holds the local player still until {@code untilTick} when they are the
     * caster.
     */
    static void freezeLocal(int casterId, long untilTick) {
        // Only acts when the local player is the caster. Math.max keeps the later deadline, so a
        // freeze until 200 followed by one until 150 still holds until 200.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == casterId)
            casterFreezeUntil = Math.max(casterFreezeUntil, untilTick);
    }

    /** A cast ending lets the caster move early. */
    static void unfreezeLocal(int casterId) {
        // Resetting to MIN_VALUE makes localFrozen false at any game time, however many freezes
        // were stacked.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == casterId)
            casterFreezeUntil = Long.MIN_VALUE;
    }

    // -------------------------------------------------------------------
    // Pin the caster's facing through the shared AbilityFacingHold.
    static void holdFacing(int casterId, float yaw, long untilTick) {
        // Pitch is held at 0; only yaw comes from the caller.
        AbilityFacingHold.hold(casterId, yaw, 0f, untilTick);
    }

    /**
     * Keeps the caster facing along the camera until {@code untilTick}.
     */
    static void trackFacing(int casterId, long untilTick) {
        AbilityFacingHold.track(casterId, untilTick);
    }

    static void releaseFacing(int casterId) {
        AbilityFacingHold.release(casterId);
    }

    /**
     * Releases only holds that are still running: each is released when now is before its end
     * tick. With no level, now is Long.MAX_VALUE, so neither fires. Example: now 500, facingUntil
     * 520 and freezeUntil 480 release facing and leave the already-expired freeze alone.
     */
    static void releaseOwn(int casterId, long facingUntil, long freezeUntil) {
        Minecraft mc = Minecraft.getInstance();
        long now = (mc.level == null ? Long.MAX_VALUE : mc.level.getGameTime());
        if (now < facingUntil)
            AbilityFacingHold.release(casterId);
        if (now < freezeUntil)
            unfreezeLocal(casterId);
    }


    // -------------------------------------------------------------------
    // Cue scheduling + one-shot sounds for attached-prop views.
    /**
     * Fires once when the cast timeline reaches {@code at} (within a short
     * window, so a late join doesn't spray old sounds).
     */
    static boolean due(Set<String> played, String key, double at, double s) {
        // The key is recorded even when the cue is late, so a cue first seen more than half a
        // second past its time is consumed silently and never fires. With at = 2.0, a first check
        // at s = 2.1 returns true; a first check at s = 3.0 returns false and records the key.
        if (s < at || played.contains(key))
            return false;
        played.add(key);
        return s - at < 0.5;
    }

    static SoundInstance play(DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at, float volume) {
        return play(sound, at, volume, 1f);
    }

    static SoundInstance play(DeferredHolder<SoundEvent, SoundEvent> sound,
                              Vec3 at, float volume, float pitch) {
        // Returns null for an unbound holder or missing position; stop() accepts that null.
        if (sound == null || !sound.isBound() || at == null)
            return null;
        // One-shot instance in the PLAYERS category at a fixed world point with linear
        // attenuation, no delay and non-relative coordinates.
        SimpleSoundInstance instance = new SimpleSoundInstance(
                sound.value().location(), SoundSource.PLAYERS, volume, pitch,
                RandomSource.create(), false, 0,
                SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    static Loop loop(DeferredHolder<SoundEvent, SoundEvent> sound,
                     Supplier<Vec3> where, DoubleSupplier clock,
                     double from, double to, float volume, BooleanSupplier alive) {
        // Constant gain of 1, so only the fades shape the volume.
        return loop(sound, where, clock, from, to, volume, () -> 1.0, alive);
    }

    static Loop loop(DeferredHolder<SoundEvent, SoundEvent> sound,
                     Supplier<Vec3> where, DoubleSupplier clock,
                     double from, double to, float volume, DoubleSupplier gain,
                     BooleanSupplier alive) {
        // Positioned at where, not at the listener.
        return loop(sound, where, clock, from, to, volume, gain, alive, false);
    }

    static Loop loop(DeferredHolder<SoundEvent, SoundEvent> sound,
                     Supplier<Vec3> where, DoubleSupplier clock,
                     double from, double to, float volume, DoubleSupplier gain,
                     BooleanSupplier alive, boolean atListener) {
        if (sound == null || !sound.isBound())
            return null;
        // The Loop constructor calls where.get() at once for its starting position, so where must
        // yield a point even when atListener is set.
        Loop loop = new Loop(sound.value(), where, clock, from, to, volume, gain, alive);
        // Applied after construction, so it overrides that starting position.
        if (atListener)
            loop.attachToListener();
        Minecraft.getInstance().getSoundManager().play(loop);
        return loop;
    }

    static void stop(Minecraft mc, SoundInstance sound) {
        // Tolerates a null sound, which play and loop return when they cannot play.
        if (sound != null && mc != null)
            mc.getSoundManager().stop(sound);
    }

    /**
     * Shared impact shudder: a linearly decaying thump starting at
     * {@code at} over {@code length} seconds.
     */
    static double kick(double s, double at, double amplitude, double length) {
        // With amplitude 1, at 2.0 and length 0.5: s = 2.25 gives 0.5, while s = 1.9 or s = 2.5
        // gives 0.
        double age = s - at;
        return age >= 0 && age < length ? amplitude * (1 - age / length) : 0;
    }

    /**
     * A looping sound that keeps time with a cast clock: it fades in over a
     * quarter second after {@code from}, fades out before {@code to}, is
     * scaled by {@code gain}, and stops when the level changes, {@code alive}
     * turns false or the clock reaches {@code to}. The volume is re-read
     * every tick.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        private final Supplier<Vec3> where;
        private final DoubleSupplier clock;
        private final double from;
        private final double to;
        /**
         * Base volume before fades and gain are applied.
         */
        private final float level;
        private final DoubleSupplier gain;
        private final BooleanSupplier alive;

        Loop(SoundEvent sound, Supplier<Vec3> where, DoubleSupplier clock,
             double from, double to, float level, DoubleSupplier gain,
             BooleanSupplier alive) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.where = where;
            this.clock = clock;
            this.from = from;
            this.to = to;
            this.level = level;
            this.gain = gain;
            this.alive = alive;
            // Starts near silent at 0.01 so the first tick can fade it in; canStartSilent lets the
            // engine start it at that volume.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = 1f;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            Vec3 p = where.get();
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        /**
         * Plays the sound at the listener with no distance attenuation
         * instead of following {@code where}.
         */
        void attachToListener() {
            // Relative coordinates are offsets from the listener, so zeros place the sound on the
            // listener.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = this.y = this.z = 0;
        }

        @Override
        public void tick() {
            ClientLevel current = Minecraft.getInstance().level;
            // Also stops after clear(), because clear() sets activeLevel to null, which no live
            // level matches.
            if (current == null || current != activeLevel || !alive.getAsBoolean()) {
                stop();
                return;
            }
            double s = clock.getAsDouble();
            // A relative sound is positioned by the sound engine itself.
            Vec3 p = relative ? null : where.get();
            if (p != null) {
                this.x = p.x;
                this.y = p.y;
                this.z = p.z;
            }
            // in ramps 0 to 1 over the 0.25 s after from, and out ramps 1 to 0 over the 0.25 s
            // before to. With from 1, to 3 and s 1.1, in is 0.4 and out is 1, so volume is level ×
            // 0.4 × gain. The 0.001 floor keeps it from reaching zero while it plays.
            double in = Math.clamp((s - from) / 0.25, 0, 1);
            double out = Math.clamp((to - s) / 0.25, 0, 1);
            volume = (float) Math.max(
                    0.001, level * in * out * Math.clamp(gain.getAsDouble(), 0, 1));
            // Volume is still written on the final tick before the stop.
            if (s >= to)
                stop();
        }

        @Override
        public boolean canStartSilent() {
            // Required because the loop begins at 0.01 volume.
            return true;
        }
    }

    /**
     * One render submission: the shared renderer, the object and a per-object
     * state captured at extraction.
     */
    record Submission(String bone, GintoVfxRenderer renderer, GintoVfxObject object, GeoRenderState state) {
    }

    /**
     * Collects the current frame's submissions for the custom-geometry submit event.
     */
    static final class Sink {
        /**
         * The list created by extract; submissions are appended in the order views add them.
         */
        final List<Object> out;
        final Frustum frustum;
        final Vec3 camera;
        final float partial;

        Sink(List<Object> out, Frustum frustum, Vec3 camera, float partial) {
            this.out = out;
            this.frustum = frustum;
            this.camera = camera;
            this.partial = partial;
        }

        /**
         * Without a frustum, every box counts as visible.
         */
        boolean visible(AABB box) {
            return frustum == null || frustum.isVisible(box);
        }

        void add(GintoVfxObject object, GintoModel model, String clip, double seconds, boolean loop,
                 Vec3 position, Quaternionf rotation, Vector3f scale, GeckoMaterialLayers.Look look, GeckoMaterialLayers.Mode reiatsuAs,
                 int light) {
            // Rejects null, NaN or infinite positions and a missing clip. Distance is compared
            // squared: 160² = 25600, so a point 170 blocks away (28900) is skipped.
            if (position == null || !position.isFinite() || clip == null)
                return;
            double distanceSq = position.distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE)
                return;
            // Negative clip time is clamped to 0, so a frame scheduled before its start shows the
            // clip's first pose.
            add(object, model,
                    GintoVfxRenderer.Frame.world(clip, Math.max(0.0, seconds), loop, position, rotation, scale,
                            look, reiatsuAs, light, distanceSq));
        }

        /**
         * Adds a ready-made frame, subject to the same validity and range
         * checks.
         */
        void add(GintoVfxObject object, GintoModel model, GintoVfxRenderer.Frame frame) {
            // Uses the distance stored in the frame instead of measuring from the camera, so a
            // frame built with distance 0 always passes the range check.
            if (frame == null || frame.position() == null || !frame.position().isFinite()
                    || frame.clip() == null)
                return;
            if (frame.distanceSq() > RENDER_DISTANCE * RENDER_DISTANCE)
                return;
            submit(null, object, model, frame, null);
        }

        /**
         * Same checks as the first overload, but only layers whose effective mode is in only are
         * submitted.
         */
        void add(GintoVfxObject object, GintoModel model, String clip, double seconds, boolean loop,
                 Vec3 position, Quaternionf rotation, Vector3f scale, GeckoMaterialLayers.Look look,
                 GeckoMaterialLayers.Mode reiatsuAs, int light, Set<GeckoMaterialLayers.Mode> only) {
            if (position == null || !position.isFinite() || clip == null)
                return;
            double distanceSq = position.distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE)
                return;
            submit(null, object, model,
                    GintoVfxRenderer.Frame.world(clip, Math.max(0.0, seconds), loop, position, rotation, scale,
                            look, reiatsuAs, light, distanceSq),
                    only);
        }

        /**
         * One submission per material layer of the model, each mapped through effective() with the
         * frame's reiatsu mode. A (renderer, object) pair already in this frame's list is skipped,
         * so an object added twice in one frame is drawn once, and the first add wins. The
         * duplicate check scans the whole list for every layer.
         */
        private void submit(String bone, GintoVfxObject object, GintoModel model, GintoVfxRenderer.Frame frame, Set<GeckoMaterialLayers.Mode> only) {
            for (GeckoMaterialLayers.Mode base : model.layers()) {
                GeckoMaterialLayers.Mode layer = GintoVfxRenderer.effective(base, frame.reiatsuAs());
                if (only != null && !only.contains(layer))
                    continue;
                GintoVfxRenderer renderer = renderer(model, layer);
                boolean duplicate = false;
                for (Object o : out) {
                    if (o instanceof Submission s && s.renderer == renderer && s.object == object)
                        duplicate = true;
                }
                if (duplicate)
                    continue;
                // The render state is created and then filled with the partial tick right here,
                // during extraction.
                GeoRenderState state = renderer.fillRenderState(
                        object, frame, renderer.createRenderState(object, frame), partial);
                // Every call in this class passes a null bone, which is the case the submit
                // handler draws.
                out.add(new Submission(bone, renderer, object, state));
            }
        }
    }

    static GintoVfxRenderer renderer(GintoModel model, GeckoMaterialLayers.Mode layer) {
        // One renderer per model name and layer; two models with the same name share one renderer
        // per layer.
        return RENDERERS.computeIfAbsent(model.name() + "#" + layer.name(),
                key -> new GintoVfxRenderer(model, layer));
    }

    /**
     * Collects the attached props of every active cast by {@code player}, or
     * null when nothing is active for that player's level.
     */
    static GintoProps.Batch extractProps(AbstractClientPlayer player, float partial) {
        // Returns null rather than an empty batch when there are no casts, no player, or the
        // player is in another level.
        if (ACTIVE.isEmpty() || player == null || player.level() != activeLevel)
            return null;
        GintoProps.Builder out = new GintoProps.Builder();
        // Fractional time, so props move smoothly between ticks.
        double now = player.level().getGameTime() + partial;
        for (CastView view : ACTIVE.values()) {
            if (view.casterId() == player.getId())
                view.props(out, player, now, partial);
        }
        return out.build(partial);
    }

    /**
     * A {@link GintoVfxRenderer.Frame} whose position is derived from a mount
     * rather than an absolute point.
     */
    static GintoVfxRenderer.Frame held(String clip, double seconds, boolean loop,
                                       GintoVfxRenderer.Mount mount, GeckoMaterialLayers.Look look,
                                       GeckoMaterialLayers.Mode reiatsuAs, int light) {
        // A null clip gives a null frame. The frame is built with distance 0, and its position
        // comes from the mount.
        return clip == null ? null
                : GintoVfxRenderer.Frame.mounted(clip, Math.max(0.0, seconds), loop, mount, null,
                look, reiatsuAs, light, 0);
    }

    /**
     * The Seele Schneider in the hand, on cast clock {@code s}: the hilt shows
     * from {@code grab} until {@code hiltUntil}, the blade from
     * {@code ignite}. Both play a quarter-second ignite clip, then loop their
     * hold clip; from {@code dissolveAt} (NaN for never) the blade plays its
     * dissolve clip for 0.4 s and is then gone.
     */
    static void seeleInHand(GintoProps.Builder out, String bone, GintoVfxObject hilt, GintoVfxObject blade,
                            GintoModel bladeModel, double s, double grab, double ignite, double dissolveAt,
                            double hiltUntil, GintoVfxRenderer.Mount mount, GeckoMaterialLayers.Look look,
                            GeckoMaterialLayers.Mode reiatsuAs, int light) {
        // Before grab, neither hilt nor blade is drawn.
        if (s < grab)
            return;
        // The ignite window is 0.25 s from ignite. hold wraps the looping clip's time every 0.2 s,
        // so s = 1.37 gives 0.17.
        boolean igniting = s >= ignite && s < ignite + 0.25;
        double hold = s % 0.2;
        if (s < hiltUntil) {
            // Inside the ignite window the hilt plays the ignite clip once from s − ignite;
            // otherwise it loops the hold clip.
            GintoVfxRenderer.Frame hiltFrame = held(
                    igniting ? "seele_schneider_hilt_ignite" : "seele_schneider_hilt_hold",
                    igniting ? s - ignite : hold, !igniting, mount, look, reiatsuAs, light);
            // The lambda returns the frame computed here, whatever context it is given.
            out.prop(bone, GintoKit.HILT, hilt, context -> hiltFrame);
        }
        // The hilt can show alone between grab and ignite.
        if (s < ignite)
            return;
        GintoVfxRenderer.Frame bladeFrame;
        // NaN makes the comparison fail, so the blade never dissolves. Once past dissolveAt + 0.4
        // the blade is gone, while the hilt still shows if s < hiltUntil.
        if (!Double.isNaN(dissolveAt) && s >= dissolveAt) {
            if (s >= dissolveAt + 0.4)
                return;
            bladeFrame = held("seele_schneider_blade_dissolve", s - dissolveAt, false,
                    mount, look, reiatsuAs, light);
        } else {
            // A dissolve that starts inside the ignite window takes priority, because the dissolve
            // branch is checked first.
            bladeFrame = held(
                    igniting ? "seele_schneider_blade_ignite" : "seele_schneider_blade_hold",
                    igniting ? s - ignite : hold, !igniting, mount, look, reiatsuAs, light);
        }
        out.prop(bone, bladeModel, blade, context -> bladeFrame);
    }

    // -------------------------------------------------------------------
    // Wiring.
    private static void ensureRegistered() {
        // Called from accept, so nothing is listened to until the first cue arrives.
        if (registered)
            return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(GintoClient::tick);
        NeoForge.EVENT_BUS.addListener(GintoClient::extract);
        NeoForge.EVENT_BUS.addListener(GintoClient::submit);
        NeoForge.EVENT_BUS.addListener(GintoClient::camera);
        NeoForge.EVENT_BUS.addListener(GintoClient::logout);
        // Both freeze handlers run at HIGHEST priority, ahead of normal-priority listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GintoClient::freezeMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GintoClient::freezeInteraction);
    }

    private static boolean localFrozen() {
        Minecraft mc = Minecraft.getInstance();
        // A dead player is never frozen; the freeze ends once game time reaches casterFreezeUntil.
        return mc.player != null && mc.level != null && mc.player.isAlive()
                && mc.level.getGameTime() < casterFreezeUntil;
    }

    /**
     * Clears the local player's movement input while frozen. HIGHEST
     * priority runs it ahead of other input handlers.
     */
    private static void freezeMovement(MovementInputUpdateEvent event) {
        if (!localFrozen())
            return;
        // Clears the key states, then zeroes the movement vector, so both pressed keys and derived
        // motion are suppressed.
        event.getInput().keyPresses = Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    /**
     * Cancels interaction key presses, without a hand swing, while frozen
     * and no screen is open.
     */
    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!localFrozen())
            return;
        // While a screen is open, the key press passes through untouched.
        if (Minecraft.getInstance().gui.screen() != null)
            return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level, every cast is stopped and the freeze is cleared.
            clear();
            return;
        }
        ensureLevel(mc.level);
        // While paused, no view is ticked or retired.
        if (mc.isPaused())
            return;
        double now = mc.level.getGameTime();
        // Iterator removal lets finished views be dropped during the walk without a
        // concurrent-modification failure.
        Iterator<Map.Entry<Key, CastView>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            CastView view = it.next().getValue();
            if (view.finished(now)) {
                // The view is stopped before it leaves the table.
                view.stop(mc);
                it.remove();
                continue;
            }
            view.tick(mc, mc.level, now);
        }
    }

    /**
     * Every live cast's impact shudder at the camera, summed, scaled by the
     * impact-shake config and clamped. Tech-agnostic — it just reads each
     * cast's {@code shake}.
     */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != activeLevel || mc.isPaused() || ACTIVE.isEmpty())
            return;
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        // A strength of zero or less turns camera shake off entirely.
        if (strength <= 0)
            return;
        // Fractional time so the shake moves smoothly between ticks.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().position();
        double amplitude = 0;
        for (CastView view : ACTIVE.values())
            amplitude += view.shake(now, eye);
        // Tiny summed amplitudes are ignored, so the camera angles are left unchanged.
        if (amplitude <= 0.0001)
            return;
        // Amplitude 0.05 at strength 1 gives 0.6°, and 0.5 would give 6°, capped at 3°. The three
        // sines run at different rates so pitch, yaw and roll don't move in step; roll gets 40% of
        // the swing.
        double w = now * 4.5;
        double degrees = Math.min(3.0, amplitude * 12.0 * strength);
        event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
        event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
        event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Reset every frame first, so submissions from an earlier frame are never drawn once no
        // casts remain.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
            return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Object> out = new ArrayList<>();
        Sink sink = new Sink(out, event.getFrustum(), camera, partial);
        for (CastView view : ACTIVE.values())
            view.extract(sink, event, now, partial, camera);
        // An immutable copy is stored only when something was added; an empty frame leaves the key
        // null.
        if (!out.isEmpty())
            event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // Null means extraction stored nothing this frame.
        List<Object> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null)
            return;
        CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        for (Object frame : frames) {
            // Only world-placed submissions (null bone) are drawn here; bone-attached ones are
            // skipped.
            if (frame instanceof Submission s && s.bone() == null)
                s.renderer().performRenderPass(s.state(), pose, collector, cameraState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out stops every cast and drops the level and freeze.
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        // Compared by identity, so a new ClientLevel object counts as a new level even for the
        // same dimension.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Stops every view, empties the table and resets the level and freeze; the renderer cache is
     * kept. Called from tick with no level, from logout and from ensureLevel.
     */
    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        for (CastView view : ACTIVE.values())
            view.stop(mc);
        ACTIVE.clear();
        activeLevel = null;
        casterFreezeUntil = Long.MIN_VALUE;
    }
}
