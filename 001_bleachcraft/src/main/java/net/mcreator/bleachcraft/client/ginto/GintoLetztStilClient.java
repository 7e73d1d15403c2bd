/*
 * Drives the client side of Letzt Stil from server cue payloads: each cast becomes a Cast that
 * GintoClient looks up by spell and caster and calls to ingest cues, tick, extract render frames,
 * shake the camera, add props and stop. Cues fill the Cast's clock fields (recastAt, releaseAt,
 * detD, endAt), and every visual, sound and HUD read derives its timing from those fields and the
 * cast-relative seconds. Ground faces are harvested lazily around the feet, then fed into the mote
 * list that poses the swarm models' bones and into the crumble particles. The whiteout GUI layer
 * and the HUD and wing readers are static entry points that look the live Cast up rather than
 * holding state.
 */
package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStilMath;
import net.mcreator.bleachcraft.client.movement.FlashstepBlitzPresentation;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.vfx.CombatImpactClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Letzt Stil's client half: the worn glove and its rip, the eruption, the
 * absorbed block swarm, the draw and release, the comet, trail, impact and
 * trenches, the shared-cue sounds, and the whiteout.
 */
public final class GintoLetztStilClient {

    /**
     * Glove model: reiatsu material by default, with bones matching "*_solid" drawn solid; the
     * final set lists every mode this model may use.
     */
    public static final GintoModel GLOVE = GintoModel.of("letzt_stil_glove", null,
            GeckoMaterialLayers.Mode.REIATSU, Map.of("*_solid", GeckoMaterialLayers.Mode.SOLID),
            Set.of(GeckoMaterialLayers.Mode.REIATSU, GeckoMaterialLayers.Mode.SOLID));
    public static final GintoModel ERUPTION = GintoModel.of("letzt_stil_eruption", null,
            GeckoMaterialLayers.Mode.REIATSU, Map.of(),
            Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel END = GintoModel.of("letzt_stil_end", null,
            GeckoMaterialLayers.Mode.REIATSU, Map.of("*_solid", GeckoMaterialLayers.Mode.SOLID),
            Set.of(GeckoMaterialLayers.Mode.REIATSU, GeckoMaterialLayers.Mode.SOLID));
    public static final GintoModel SWARM = GintoModel.of("letzt_stil_swarm", null,
            GeckoMaterialLayers.Mode.REIATSU, Map.of(),
            Set.of(GeckoMaterialLayers.Mode.REIATSU));
    /**
     * The arrow-phase models (draw, flash, comet, trail, impact, trench) all use the HOT material
     * only, while the glove, eruption, end and swarm use reiatsu.
     */
    public static final GintoModel DRAW = GintoModel.of("letzt_stil_draw", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));
    public static final GintoModel FLASH = GintoModel.of("letzt_stil_flash", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));
    public static final GintoModel COMET = GintoModel.of("letzt_stil_comet", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));
    public static final GintoModel TRAIL = GintoModel.of("letzt_stil_trail", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));
    public static final GintoModel IMPACT = GintoModel.of("letzt_stil_impact", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));
    public static final GintoModel TRENCH = GintoModel.of("letzt_stil_trench", null,
            GeckoMaterialLayers.Mode.HOT, Map.of(), Set.of(GeckoMaterialLayers.Mode.HOT));

    /**
     * Every model this class draws, in one list, so callers can handle them all together.
     */
    public static final List<GintoModel> MODELS = List.of(GLOVE, ERUPTION, END, SWARM, DRAW, FLASH,
            COMET, TRAIL, IMPACT, TRENCH);

    // Sound lead times (seconds before the matching visual beat).
    static final double RIP_HIT = 0.3;
    /**
     * Each lead time matches a literal in Cast.tick: the rip sound is due at 0.55 − 0.3 (written
     * 0.25000000000000006), the eruption at 0.65 − 0.12 = 0.53, the charge at release − 1.8 (which
     * equals recastAt), the fire at release − 0.06 and the impact at arrive − 0.05.
     */
    static final double ERUPT_HIT = 0.12;
    static final double CHARGE_HIT = 1.8;
    static final double FIRE_HIT = 0.06;
    static final double IMPACT_HIT = 0.05;
    /** The palm the glove is ripped from, in model pixels relative to the caster. */
    static final double[] RIP_PALM_PX = {9.9911, 15.397, 4.8443};
    /**
     * A distance of 2.0 blocks, the same as the caster-moved threshold that Cast.faces checks
     * before rescanning the trickle set.
     */
    static final double TRICKLE_RESCAN = 2.0;

    /** The fixed blue look of the absorbed block swarm. */
    static GeckoMaterialLayers.Look blueLook() {
        // The swarm always uses this colour with a white secondary, whatever the caster's palette;
        // the parity colour is derived from the same blue.
        int blue = 0x4FA8FF;
        return new GeckoMaterialLayers.Look(blue, 0xFFFFFF, 1.0f, 0.35f,
                ReiatsuProfileSnapshot.parityColor(blue));
    }

    /**
     * Key under which the whiteout overlay is registered in the GUI layer stack.
     */
    private static final Identifier WHITEOUT_LAYER = Identifier.fromNamespaceAndPath(
            "bleachcraft", "letzt_stil_whiteout");

    private GintoLetztStilClient() {}

    /**
     * Must be called with the mod event bus so the whiteout layer gets registered; nothing else
     * here hooks the bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(GintoLetztStilClient::onRegisterGuiLayers);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Placed above vanilla camera overlays, so the flash covers them.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                WHITEOUT_LAYER, GintoLetztStilClient::renderWhiteout);
    }

    // ===== WING READ =====================================================

    /** Live wing state; {@link #visible()} is the model's fade curve. */
    public record Wing(double seconds, double endAt, double recastAt, int palette) {
        /**
         * Returns whatever GintoLetztStilMath.wingVisible gives for the current seconds and end
         * time; wing() treats a null result as "no wing".
         */
        public double[] visible() {
            return GintoLetztStilMath.wingVisible(seconds, endAt);
        }
    }

    /** The player's live Letzt wing, or null when none is showing. */
    public static Wing wing(Level level, int playerId, float partial) {
        // Non-client levels never hold casts here, so server-side callers always get null.
        if (!(level instanceof ClientLevel)) return null;
        Object found = GintoClient.active(GintoCuePayload.Spell.LETZT_STIL, playerId, level);
        if (found instanceof Cast cast) {
            double s = cast.seconds(level.getGameTime() + partial);
            // A cast that exists but whose wing curve is null (before it appears or after its
            // fade) reports no wing.
            if (GintoLetztStilMath.wingVisible(s, cast.endAt) == null) return null;
            return new Wing(s, cast.endAt, cast.recastAt, cast.look.palette());
        }
        return null;
    }

    // ===== HUD MODEL — live seconds + the arrow label. ===================

    public record Hud(double remaining, String arrow) {}

    /** null when Letzt is not live. */
    public static Hud hud(Level level, int playerId, float partial) {
        // The HUD shows nothing before 0.65 s (the eruption start) or once the cast has ended.
        Object found = GintoClient.active(GintoCuePayload.Spell.LETZT_STIL, playerId, level);
        if (found instanceof Cast cast) {
            double s = cast.seconds(level.getGameTime() + partial);
            if (s < 0.65 || s >= cast.endAt) return null;
            String arrow;
            // Label rules: no recast yet and the server's arrowUsed flag off gives READY; a recast
            // within its 1.8 s draw gives CHARGING; anything else gives USED. Example: recastAt
            // 10.0 gives CHARGING at s 11.0 and USED at s 12.0.
            if (Double.isNaN(cast.recastAt) && !cast.arrowUsed) {
                arrow = "READY";
            } else if (!Double.isNaN(cast.recastAt)
                    && s < cast.recastAt + 1.8) {
                arrow = "CHARGING";
            } else {
                arrow = "USED";
            }
            // Remaining time is clamped at zero, though the s >= endAt check already returned null
            // for that case.
            return new Hud(Math.max(0.0, cast.endAt - s), arrow);
        }
        return null;
    }

    // ===== WHITEOUT — the screen flash of the re-cast arrow. =============

    /** Peak whiteout across every live Letzt cast. */
    static double whiteout(Minecraft mc, float partial) {
        // No level or player (menus, loading) means no flash.
        if (mc.level == null || mc.player == null) return 0.0;
        var eye = mc.gameRenderer.mainCamera().position();
        double now = mc.level.getGameTime() + partial;
        double peak = 0.0;
        // Takes the maximum, not the sum, so overlapping casts never brighten past the strongest
        // single flash.
        for (var view : GintoClient.all(GintoCuePayload.Spell.LETZT_STIL)) {
            // Only casts that have seen a recast and know their grip point can flash; whiteoutAt
            // gets the eye's distance to the grip and whether the viewer is the caster.
            if (view instanceof Cast cast && !Double.isNaN(cast.recastAt) && cast.grip != null) {
                double s = cast.seconds(now);
                peak = Math.max(peak, GintoLetztStilMath.whiteoutAt(s, cast.recastAt,
                        eye.distanceTo(cast.grip), cast.casterId == mc.player.getId()));
            }
        }
        return peak;
    }

    private static void renderWhiteout(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // A zero-width GUI has nothing to fill.
        if (mc.level == null || mc.player == null || graphics.guiWidth() <= 0) return;
        // Vanilla's "Hide Lightning Flashes" accessibility option turns this off.
        if (mc.options.hideLightningFlash().get()) return;
        // A null delta falls back to partial tick 0; the player's screen-effect scale slider
        // multiplies the flash, so 0 disables it.
        double w = whiteout(mc, delta == null ? 0.0f : delta.getGameTimeDeltaPartialTick(false))
                * mc.options.screenEffectScale().get();
        // Below 0.002 the alpha would round to 0 anyway (0.002 × 255 ≈ 0.5), so the fill is
        // skipped.
        if (w <= 0.002) return;
        // Builds an ARGB white with the flash as alpha; for example w = 0.5 gives alpha 128,
        // colour 0x80FFFFFF.
        int alpha = (int) Math.round(Math.clamp(w, 0.0, 1.0) * 255.0);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | 0xFFFFFF);
    }

    // ===== SURFACES & MATH SHARED WITH THE KIT ===========================

    /** Downward probe for the first collision surface under (x, z), starting
     * at fromY and going down depth blocks. Returns the surface Y or NaN. */
    static double groundAt(Level level, double x, double z, double fromY, double depth) {
        // One mutable position is reused for every probed cell to avoid allocating per step.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both bounds are floored and inclusive; for fromY 64.7 and depth 3.5 the loop checks y
        // 64, 63, 62 and 61.
        for (int y = (int) Math.floor(fromY); y >= (int) Math.floor(fromY - depth); y--) {
            pos.set((int) Math.floor(x), y, (int) Math.floor(z));
            // An unloaded column gives NaN rather than a false surface, so callers fall back to
            // the raw point.
            if (!level.hasChunkAt(pos)) return Double.NaN;
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            // The surface is the top of the collision shape, so slabs and similar partial blocks
            // give a fractional height such as y + 0.5.
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    static double smooth(double u) {
        // Thin delegate so the Cast code can call smooth unqualified.
        return GintoLetztStilMath.smooth(u);
    }

    /** Rotation taking +Y onto n. */
    static Quaternionf yOnto(Vec3 n) {
        // Used to orient models authored along +Y onto an arbitrary direction.
        return new Quaternionf().rotationTo(0.0f, 1.0f, 0.0f, (float) n.x, (float) n.y, (float) n.z);
    }

    /** Pitch and yaw frame pointing along the aim. */
    static Quaternionf aimFrame(Vec3 aim) {
        // The y component is clamped to [-1, 1] before asin, because a normalised vector can drift
        // just past the range and asin would then return NaN.
        double pitch = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, aim.y))));
        // Yaw comes from the flattened aim, pitch from its vertical part, and roll is always zero.
        return GintoKit.euler(pitch, GintoKitMath.faceYawBb(new Vec3(aim.x, 0.0, aim.z)), 0.0);
    }

    /** True when the local player is the caster and in first person. */
    static boolean localFirstPerson(int casterId) {
        Minecraft mc = Minecraft.getInstance();
        // Third-person views of the own caster return false, so they still get the full effects.
        return mc.player != null && mc.player.getId() == casterId && mc.options.getCameraType().isFirstPerson();
    }

    // ===== ACTIVE-CAST STATE ==============================================

    static final class Cast implements GintoClient.CastView {
        /**
         * The fields from here to look come from the START payload and never change for the cast's
         * life.
         */
        final int casterId;
        final long startTick;
        final int seed;
        final Vec3 feet;
        final float yaw;
        final Quaternionf casterYaw;
        final GeckoMaterialLayers.Look look;
        /**
         * Built once per cast from blueLook, so the swarm ignores the caster's palette.
         */
        final GeckoMaterialLayers.Look blue = blueLook();
        final boolean arrowUsed;
        final boolean tearing;

        /** Pulsed source cells with the cast time they were pulled at. */
        private record BlockSource(int index, Vec3 at, double t) {}
        /**
         * Insertion order doubles as each source's index, which later seeds its cubes.
         */
        final List<BlockSource> blocks = new ArrayList<>();

        // Arrow (live from the recast until the impact clears).
        double range = 48.0;
        /**
         * NaN until a HIT cue arrives; while NaN, the flight timing and trench checks use range or
         * the live head instead.
         */
        double detD = Double.NaN; // detonation distance from the HIT cue
        Vec3 grip;
        Vec3 aim;       // unit aim axis
        Quaternionf aimFrame;
        Quaternionf aimYaw;
        /**
         * NaN means no recast seen; most arrow logic, the HUD label and the whiteout all test this
         * first.
         */
        double recastAt = Double.NaN;
        double releaseAt = Double.NaN;
        Vec3 lineEnd;
        Vec3 impactAt;    // plain hit → plume at the surface under it
        final List<Vec3> bursts = new ArrayList<>();
        final List<Double> burstDistances = new ArrayList<>();
        boolean plumed;
        /**
         * Default end time used until an END cue or caster loss lowers it; END can only move it
         * earlier.
         */
        double endAt = 300.65;
        Vec3 endFeet;
        float endYaw;
        /**
         * Set from the END cue's targetId, and false when the caster vanished before any end cue.
         */
        boolean endClip = true;
        /**
         * Game ticks until which the caster's facing is held; stop() hands this and freezeUntil
         * back to GintoClient.releaseOwn.
         */
        long facingUntil;
        /**
         * Long.MIN_VALUE means no freeze was ever applied, such as when the cast is joined after
         * its windup.
         */
        long freezeUntil = Long.MIN_VALUE;

        /**
         * Null until the first successful harvest; the particle and mote code return early while
         * it is null.
         */
        List<GintoLetztStilMath.Face> burst; // this cast's burst faces
        List<GintoLetztStilMath.Face> rest = List.of(); // rescanned trickle set
        Vec3 restCentre; // where the trickle set was last harvested
        /**
         * Keys of one-shot events already fired: sound names, loop names and "p" + face index for
         * burst particles.
         */
        final Set<String> played = new HashSet<>();
        /**
         * Consecutive ticks in which the caster entity was absent; reset to 0 whenever it is
         * found.
         */
        int missing;
        SoundInstance wingLoop;
        SoundInstance absorbLoop;
        /**
         * Trickle slots below this value have already had their particles spawned.
         */
        int nextParticleFace; // next trickle slot to spawn particles for

        Cast(ClientLevel level, GintoCuePayload payload) {
            casterId = payload.casterId();
            startTick = payload.startTick();
            // The payload's first value is a float that is rounded into the seed used for face
            // picking, plumes and cube hashes.
            seed = Math.round(payload.value(0, 0.0f));
            // Flag values are sent as floats, so any value above 0.5 counts as true.
            arrowUsed = payload.value(1, 0.0f) > 0.5f;
            feet = payload.anchor();
            yaw = payload.yaw();
            casterYaw = GintoKit.yaw(GintoKitMath.faceYawBb(GintoKitMath.lookFlat(yaw)));
            look = GintoClient.look(level, casterId);
            tearing = payload.value(2, 0.0f) > 0.5f;
            // Fills the swarm pool; field initialisers run before the constructor body, so swarms
            // already exists here even though it is declared further down.
            for (int i = 0; i < swarms.length; i++) swarms[i] = new GintoVfxObject();
            // Hold facing and freeze the caster through the windup, unless
            // the cast is joined after it.
            double s = seconds(level.getGameTime());
            if (s < 1.4) {
                // Facing is held until 1.4 s and movement frozen until 1.1 s, both counted from
                // the cast start rather than from now.
                facingUntil = startTick + GintoKitMath.ticks(1.4);
                freezeUntil = startTick + GintoKitMath.ticks(1.1);
                GintoClient.holdFacing(casterId, yaw, facingUntil);
                GintoClient.freezeLocal(casterId, freezeUntil);
            }
        }

        @Override public int casterId() { return casterId; }
        @Override public long startTick() { return startTick; }

        /**
         * All cast timings are seconds relative to startTick; a fractional now carries the partial
         * tick.
         */
        double seconds(double now) { return GintoClient.seconds(startTick, now); }

        // ===== cue ingest ===============================================

        /** The arrival time of the arrow head at the detonation distance
         * (or the full range), NaN before release. */
        double arriveAt() {
            // The flight stops at the HIT distance when known, otherwise at the full range.
            double stop = Double.isNaN(detD) ? range : detD;
            // The head starts 1.2 blocks out from the grip and travels at 120 blocks per second;
            // for a detonation at 48 blocks the arrival is releaseAt + 46.8 / 120 = releaseAt +
            // 0.39 s.
            return Double.isNaN(releaseAt) ? Double.NaN
                    : releaseAt + Math.max(0.0, stop - 1.2)
                            / 120.0;
        }

        @Override
        public void cue(ClientLevel level, GintoCuePayload payload) {
            // Each phase writes a different group of clock fields; any phase not listed is
            // ignored.
            switch (payload.phase()) {
                case STRIKE -> strike(payload);
                case BLAST -> blast(level, payload);
                case HIT -> {
                    // If the HIT payload has no first value, 48.0 is used, the same as the default
                    // range.
                    detD = payload.value(0, 48.0f);
                    Vec3 p = payload.point();
                    // The surface for the plume: ground probe from half a block up.
                    double ground = groundAt(level, p.x, p.z, p.y + 0.5, 3.5);
                    // If no surface lies within the probe, the plume sits at the raw hit point.
                    impactAt = Double.isNaN(ground) ? p : new Vec3(p.x, ground, p.z);
                }
                case PULSE -> {
                    // Every point in one pulse shares the pulse's arrival time, so they launch
                    // together.
                    double t = GintoClient.seconds(startTick, payload.gameTime());
                    for (Vec3 p : payload.points()) {
                        // Pulsed sources stop being recorded at 2048; later points are dropped
                        // silently.
                        if (blocks.size() < 2048) {
                            blocks.add(new BlockSource(blocks.size(), p, t));
                        }
                    }
                }
                case END -> {
                    // The end can only move earlier, and never before 0.65 s, so the eruption
                    // always has a chance to begin.
                    endAt = Math.min(endAt, Math.max(0.65, GintoClient.seconds(startTick, payload.gameTime())));
                    // Only targetId 1 sets endClip; any other value turns it off.
                    endClip = payload.targetId() == 1;
                    endFeet = payload.anchor();
                    endYaw = payload.yaw();
                }
                default -> { }
            }
        }

        void strike(GintoCuePayload payload) {
            // Applies only to the second and later strikes; the first just fills in the fields
            // below.
            if (!Double.isNaN(recastAt)) {
                // A new strike replaces the previous arrow wholesale.
                releaseAt = Double.NaN;
                detD = Double.NaN;
                impactAt = null;
                lineEnd = null;
                plumed = false;
                range = 48.0;
                bursts.clear();
                burstDistances.clear();
                trenches.clear();
                // Removing these keys lets the charge, fire and impact sounds play again for the
                // new arrow.
                played.removeAll(List.of("charge", "fire", "impact"));
            }
            recastAt = GintoClient.seconds(startTick, payload.gameTime());
            grip = payload.point();
            // When the payload has no second point, the tip falls back to one block ahead along
            // the payload's flat yaw.
            Vec3 tip = payload.pointAt(1, grip.add(GintoKitMath.lookFlat(payload.yaw())));
            setAim(tip.subtract(grip));
            long until = payload.gameTime() + GintoKitMath.ticks(2.3);
            // Facing is extended, never shortened, while the freeze is replaced outright with 2.05
            // s from this strike.
            facingUntil = Math.max(facingUntil, until);
            freezeUntil = payload.gameTime()
                    + GintoKitMath.ticks(2.05);
            GintoClient.holdFacing(casterId, payload.yaw(), until);
            GintoClient.freezeLocal(casterId, freezeUntil);
        }

        void setAim(Vec3 d) {
            // A near-zero direction falls back to +Z so normalize never divides by zero.
            aim = d.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : d.normalize();
            aimFrame = GintoLetztStilClient.aimFrame(aim);
            // flat bearing for the impact/trench frames
            aimYaw = GintoKit.yaw(GintoKitMath.faceYawBb(
                    new Vec3(aim.x, 0.0, aim.z).lengthSqr() < 1.0e-9
                            ? GintoKitMath.lookFlat(yaw) : new Vec3(aim.x, 0.0, aim.z)));
        }

        void blast(ClientLevel level, GintoCuePayload payload) {
            releaseAt = GintoClient.seconds(startTick, payload.gameTime());
            // Point 0 is the grip and point 1 the end of the aim segment, each falling back to the
            // anchor and main point.
            Vec3 g = payload.pointAt(0, payload.anchor());
            lineEnd = payload.pointAt(1, payload.point());
            if (Double.isNaN(recastAt)) {
                // No STRIKE seen (late join): the BLAST payload carries the
                // grip and the aim segment, so the arrow can be drawn at once.
                recastAt = releaseAt - 1.8;
                grip = g;
                setAim(lineEnd.subtract(g));
            }
            // Value 0 is the range; the burst distances follow from value 1.
            range = payload.value(0, 48.0f);
            bursts.clear();
            burstDistances.clear();
            // Points from index 2 onward are burst points, paired with value i − 1: point 2 with
            // value 1, point 3 with value 2, and so on. Each also gets its own trench object.
            for (int i = 2; i < payload.points().size(); i++) {
                bursts.add(payload.points().get(i));
                burstDistances.add((double) payload.value(i - 1, 0.0f));
                trenches.add(new GintoVfxObject());
            }
        }

        // ===== cast life ================================================

        @Override
        public boolean finished(double now) {
            double s = seconds(now);
            // A clock more than 40 s negative means startTick lies far in the future, and the cast
            // is dropped as finished.
            if (s < -40.0) return true;
            // The cast lasts until 2.1 s past its end (the 1.8 s ending clip plus 0.3). With the
            // default endAt of 300.65 that is 302.95.
            double last = endAt + 1.8 + 0.3;
            if (!Double.isNaN(releaseAt)) {
                // A fired arrow keeps the cast alive until its smoke has cleared, if that is
                // later.
                last = Math.max(last, arriveAt() + GintoLetztStilMath.smokeClear());
            }
            // A further 0.2 s of grace lets the last frames and sounds run out.
            return s > last + 0.2;
        }

        Entity caster(ClientLevel level) { return level.getEntity(casterId); }

        /** The audio emitter: the caster's live position, or the cast feet. */
        Vec3 heard(ClientLevel level) {
            // An unloaded caster falls back to the cast feet, so the loops keep a fixed emitter.
            Entity e = caster(level);
            if (e == null) return feet;
            // Adds FlashstepBlitzPresentation's offset so the sound follows the position where the
            // caster is drawn.
            return e.position().add(FlashstepBlitzPresentation.offset(e, 1.0f));
        }

        Vec3 casterAt(ClientLevel level, float partial) {
            Entity e = caster(level);
            // Interpolated caster position, or the fixed cast feet when the entity is unloaded.
            return e != null ? e.getPosition(partial) : feet;
        }

        Vec3 shoulder(ClientLevel level, float partial) {
            Entity e = caster(level);
            Vec3 at = e != null ? e.getPosition(partial) : feet;
            double bodyYaw = e instanceof LivingEntity living
                    ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot) : yaw;
            // The shoulder offset, in model pixels, is turned −30° about Y before being scaled to
            // blocks.
            double[] p = GintoLetztStilMath.rotY(GintoLetztStilMath.SHOULDER_R, -30.0);
            // Pixel-to-block factor equal to 0.9375 / 16, the same scale the ripped glove model is
            // drawn at.
            double px = 0.05859375;
            return GintoKitMath.casterPoint(at, bodyYaw, p[0] * px,
                    GintoLetztStilMath.SHOULDER_R[1] * px, p[2] * px);
        }

        @Override
        public void tick(Minecraft mc, ClientLevel level, double now) {
            double s = seconds(now);
            // The counter goes up only on ticks where the caster is absent, so a single reload
            // does not end the cast.
            missing = caster(level) == null ? missing + 1 : 0;
            // After 41 straight ticks without the caster, the end is pulled to now (at least 0.65
            // s) so the ending plays where the caster was last known.
            if (missing > 40 && s < endAt) {
                endAt = Math.max(0.65, s);
                endClip = false; // caster gone before their own end cue
            }
            // Harvests or rescans faces before anything below reads burst or rest.
            faces(level);
            Vec3 at = casterAt(level, 0.0f).add(0.0, 1.2, 0.0);
            if (GintoClient.due(played, "rip", 0.25000000000000006, s)) {
                GintoClient.play(BleachSounds.GINTO_LETZT_STIL_RIP, at, 1.0f);
            }
            if (GintoClient.due(played, "erupt", 0.53, s)) {
                GintoClient.play(BleachSounds.GINTO_LETZT_STIL_ERUPT, at, 1.2f);
            }
            boolean own = mc.player != null && mc.player.getId() == casterId;
            // The wing loop starts once at 0.7 s and is given a keep-alive test that stays true
            // until 0.6 s past the end, so it can outlast the cast briefly.
            if (s >= 0.7 && s < endAt
                    && !played.contains("wing_loop")) {
                played.add("wing_loop");
                wingLoop = GintoClient.loop(BleachSounds.GINTO_LETZT_STIL_WING_LOOP,
                        () -> heard(level).add(0.0, 1.4, 0.0),
                        () -> seconds(level.getGameTime()), 0.7, 1.0e9, 0.6f,
                        () -> 1.0, () -> seconds(level.getGameTime()) < endAt + 0.6,
                        own);
            }
            // The absorb loop: full volume through the burst, then eases down.
            if (s >= 0.6 && s < endAt && !played.contains("absorb_loop")) {
                played.add("absorb_loop");
                // The burst phase runs to 3.1 s; after that the volume is 0.55 + 0.45 × (1 −
                // smooth(u)) with u = (t − 3.1) / 0.8, so the easing spans 3.1 s to 3.9 s.
                double burstEnd = 3.1;
                absorbLoop = GintoClient.loop(BleachSounds.GINTO_LETZT_STIL_ABSORB_LOOP,
                        () -> heard(level).add(0.0, 1.2, 0.0),
                        () -> seconds(level.getGameTime()), 0.6, 1.0e9, 0.7f,
                        () -> {
                            double t = seconds(level.getGameTime());
                            return t < burstEnd
                                    ? 1.0 : 0.55 + 0.45 * (1.0 - smooth((t - burstEnd) / 0.8));
                        },
                        () -> seconds(level.getGameTime()) < endAt, own);
            }
            if (!Double.isNaN(recastAt)) {
                // The release is fixed at 1.8 s after the recast, so the charge sound is due at
                // the recast itself.
                double release = recastAt + 1.8;
                // Without a grip, the arrow sounds fall back to the caster's chest position.
                Vec3 g = grip != null ? grip : at;
                if (GintoClient.due(played, "charge", release - 1.8, s)) {
                    GintoClient.play(BleachSounds.GINTO_LETZT_STIL_CHARGE, g, 1.2f);
                }
                if (GintoClient.due(played, "fire", release - 0.06, s)) {
                    GintoClient.play(BleachSounds.GINTO_LETZT_STIL_FIRE, g, 2.0f);
                }
            }
            // Impact timing needs both a release and a HIT point; a BLAST without a HIT never
            // plumes or plays the impact sound.
            if (!Double.isNaN(releaseAt) && impactAt != null) {
                // The impact sound and the plume both fire from the arrival clock.
                double arrive = arriveAt();
                if (GintoClient.due(played, "impact", arrive - 0.05, s)) {
                    GintoClient.play(BleachSounds.GINTO_LETZT_STIL_IMPACT, impactAt, 3.0f);
                }
                // plumed makes the plume fire once, even if ticks skip past the exact arrival.
                if (!plumed && s >= arrive) {
                    plumed = true;
                    plume(level, arrive);
                }
            }
            if (GintoClient.due(played, "end", endAt, s)) {
                GintoClient.play(BleachSounds.GINTO_LETZT_STIL_END, at, 1.0f);
            }
            // Runs every tick; it skips faces already handled through played and nextParticleFace.
            dissolveParticles(level, s);
        }

        /** The impact smoke plume, fired from the arrival in {@link #tick}. */
        void plume(ClientLevel level, double arrive) {
            List<CombatImpactClient.PlumePuff> puffs = new ArrayList<>();
            // The puffs are derived from the seed, so every client computes the same plume for a
            // cast.
            for (var p : GintoLetztStilMath.plumePuffs(seed)) {
                puffs.add(new CombatImpactClient.PlumePuff(p.birth(), p.x(), p.y(), p.z(),
                        p.vx(), p.vy(), p.vz(), p.life(), (float) p.size(),
                        (float) p.alpha(), (float) p.spin(), (float) p.dragY()));
            }
            // Smoke tint: mixed from the map colours of the surface around the impact.
            List<Integer> colors = new ArrayList<>();
            // Samples half a block below the impact, on a 3×3 grid spaced 2 blocks apart, which
            // gives up to 9 colours and skips air and unloaded chunks.
            BlockPos c = BlockPos.containing(impactAt.add(0.0, -0.5, 0.0));
            for (int dx = -2; dx <= 2; dx += 2) {
                for (int dz = -2; dz <= 2; dz += 2) {
                    BlockPos p = c.offset(dx, 0, dz);
                    if (!level.hasChunkAt(p)) continue;
                    BlockState state = level.getBlockState(p);
                    if (state.isAir()) continue;
                    int col = state.getMapColor(level, p).col;
                    // A map colour of 0 is replaced with a fixed earthy grey so it does not pull
                    // the tint toward black.
                    colors.add(col == 0 ? 0x9C927F : col);
                }
            }
            int tint = GintoLetztStilMath.stapleTint(
                    colors.stream().mapToInt(Integer::intValue).toArray());
            // The surface tint is blended with near-white at weight 0.65 through mixColor.
            int color = GintoLetztStilMath.mixColor(tint, 0xF2F2EE, 0.65);
            // The plume's start tick is the arrival converted back to game ticks at 20 per second
            // and added to startTick.
            CombatImpactClient.plume(impactAt, startTick + Math.round(arrive * 20.0), puffs, color);
        }

        // ===== block crumble particles ==================================

        /** Spawns vanilla BLOCK crumble particles on each burst face as it
         * fires, and on the trickle's schedule. */
        void dissolveParticles(ClientLevel level, double s) {
            if (burst == null) return;
            List<double[]> due = new ArrayList<>(); // {face index, kind} 0=burst 1=trickle
            for (int i = 0; i < burst.size(); i++) {
                // Each burst face has a fixed fire time; its particles spawn in the 0.1 s window
                // after it, once, keyed "p" + i.
                double tf = GintoLetztStilMath.burstTime(i);
                if (s >= tf && s < tf + 0.05 + 0.05
                        && !played.contains("p" + i)) {
                    played.add("p" + i);
                    due.add(new double[] {i, 0});
                }
            }
            // The trickle starts at 3.2 s at six slots per second; s = 4.0 gives slot floor(0.8 ×
            // 6) = 4.
            if (s >= 3.2 && s < endAt) {
                int j = (int) Math.floor((s - 3.2) * 6.0);
                // Only the newest slot is added, so if several slots pass in one tick only the
                // latest gets particles.
                if (j >= nextParticleFace) {
                    nextParticleFace = j + 1;
                    due.add(new double[] {j, 1});
                }
            }
            for (double[] d : due) {
                // Entries of kind 0 index burst; entries of kind 1 are trickle slots resolved
                // through trickleFace, which can return null.
                GintoLetztStilMath.Face face = d[1] == 0 ? burst.get((int) d[0]) : trickleFace((int) d[0]);
                if (face == null) continue;
                BlockPos pos = new BlockPos(face.x(), face.y(), face.z());
                BlockState state = level.getBlockState(pos);
                // A face whose block is already air has nothing to crumble, so it is skipped.
                if (state.isAir()) continue;
                Vec3 c = face.centre();
                for (int k = 0; k < 4; k++) {
                    // Four particles per face with hashed offsets of up to ±0.3 blocks; the hash
                    // is fixed per face, so the pattern is the same every time.
                    double jx = GintoLetztStilMath.hash01(face.x() + k, face.z(), 717) - 0.5;
                    double jz = GintoLetztStilMath.hash01(face.z() + k, face.y(), 719) - 0.5;
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            c.x + jx * 0.6, c.y + 0.05, c.z + jz * 0.6,
                            face.face().nx * 0.05, 0.08, face.face().nz * 0.05);
                }
            }
        }

        @Override
        public double shake(double now, Vec3 eye) {
            // Shake exists only once the arrow has been released and has a grip.
            if (Double.isNaN(releaseAt) || grip == null) return 0.0;
            double s = seconds(now);
            double d = eye.distanceTo(grip);
            if (d > 32.0) return 0.0;
            // Falls off linearly to zero at 32 blocks; at 16 blocks the kick is halved.
            return GintoClient.kick(s, releaseAt, 0.08, 0.35) * (1.0 - d / 32.0);
        }

        // ===== the props: the glove on the right hand ===================

        @Override
        public void props(GintoProps.Builder out, AbstractClientPlayer player, double now, float partial) {
            double s = seconds(now);
            // The worn glove shows only from 0 s up to the 0.55 s rip; the extract path draws the
            // rip after that.
            if (s < 0.0 || s >= 0.55) return;
            int light = GintoClient.worldLight((ClientLevel) player.level(),
                    player.position().add(0.0, 1.0, 0.0));
            GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(
                    "letzt_stil_glove_form", Math.min(s, 0.55),
                    false, null, 0, false, null, null, null,
                    new GintoVfxRenderer.Mount(new Vector3f(), null, 1.0f),
                    look, null, 1.0f, light, 0.0, "glove_worn", null);
            // Attached to the right-hand item slot and reuses the same gloveWorn object each
            // frame.
            out.prop("rightItem", GLOVE, gloveWorn, ctx -> frame);
        }
        /**
         * One render object per effect per cast, reused across frames; the trench list grows with
         * the bursts.
         */
        final GintoVfxObject gloveWorn = new GintoVfxObject();
        final GintoVfxObject gloveRip = new GintoVfxObject();
        final GintoVfxObject eruption = new GintoVfxObject();
        final GintoVfxObject ending = new GintoVfxObject();
        final GintoVfxObject draw = new GintoVfxObject();
        final GintoVfxObject flash = new GintoVfxObject();
        final GintoVfxObject comet = new GintoVfxObject();
        final GintoVfxObject trail = new GintoVfxObject();
        final GintoVfxObject impact = new GintoVfxObject();
        final GintoVfxObject[] swarms = new GintoVfxObject[8];
        final List<GintoVfxObject> trenches = new ArrayList<>();

        @Override
        public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event, double now, float partial,
                Vec3 camera) {
            double s = seconds(now);
            ClientLevel level = event.getLevel();
            // Full-bright packed light, so effects ignore world light.
            int full = 0xF000F0;
            boolean ownFp = localFirstPerson(casterId);
            // The glove ripped from the palm.
            double rip = s - 0.55;
            // The rip plays for 0.9 s from 0.55 s, at a palm point fixed from the cast's start
            // feet and yaw, so it stays behind if the caster moves.
            if (rip >= 0.0 && rip < 0.9) {
                double px = 0.05859375;
                Vec3 palm = GintoKitMath.casterPoint(feet, yaw, RIP_PALM_PX[0] * px,
                        RIP_PALM_PX[1] * px, RIP_PALM_PX[2] * px);
                float k = 0.9375f;
                out.add(gloveRip, GLOVE, frame("letzt_stil_glove_rip", rip, false, palm, casterYaw,
                        new Vector3f(k, k, k), look, 1.0f, GintoClient.worldLight(level, palm), camera,
                        "glove_rip", null));
            }
            // The eruption; in the caster's own first person its core and
            // flash are hidden and the rest drawn as glass.
            double e = s - 0.65;
            // The 1.8 s eruption is culled unless a box 4 blocks wide and 8 tall around the feet
            // is in view.
            if (e >= 0.0 && e < 1.8 && out.visible(new AABB(feet, feet).inflate(4.0, 8.0, 4.0))) {
                Vec3 at = feet.add(0.0, 0.01, 0.0);
                GintoVfxRenderer.Frame f = frame("letzt_stil_eruption", e, false, at, casterYaw, null, look,
                        ownFp ? 0.12f : 1.0f, full, camera, null, ownFp ? (snapshots -> {
                            snapshots.ifPresent("erupt_core", b -> b.skipRender(true).skipChildrenRender(true));
                            snapshots.ifPresent("erupt_flash", b -> b.skipRender(true).skipChildrenRender(true));
                        }) : null);
                if (ownFp) {
                    // The frame is rebuilt with the GLASS material mode override; every other
                    // field is copied from f.
                    f = new GintoVfxRenderer.Frame(f.clip(), f.seconds(), f.loop(), null, 0.0, false, f.position(),
                            f.rotation(), f.scale(), null, f.look(), GeckoMaterialLayers.Mode.GLASS, f.alpha(),
                            f.light(), f.distanceSq(), null, f.adjust());
                }
                out.add(eruption, ERUPTION, f);
            }
            // The swarm and arrow each manage their own windows and return early when idle.
            swarm(out, level, s, partial, ownFp, camera);
            arrow(out, level, s, camera, ownFp);
            // The ending, at the end cue's position when one arrived.
            double a = s - endAt;
            if (a >= 0.0 && a < 1.8) {
                // Without an END cue position, the ending follows the caster's live position and
                // the cast's start yaw.
                Vec3 at = endFeet != null ? endFeet : casterAt(level, partial);
                Quaternionf q = endFeet != null ? GintoKit.yaw(GintoKitMath.faceYawBb(GintoKitMath.lookFlat(endYaw)))
                        : casterYaw;
                out.add(ending, END, frame("letzt_stil_end", a, false, at, q, null, look, 1.0f,
                        GintoClient.worldLight(level, at.add(0.0, 1.0, 0.0)), camera, null, null));
            }
        }

        static GintoVfxRenderer.Frame frame(String clip, double seconds, boolean loop, Vec3 position,
                Quaternionf rotation, Vector3f scale, GeckoMaterialLayers.Look look, float alpha, int light,
                Vec3 camera, String group, Consumer<BoneSnapshots> adjust) {
            // Negative seconds are clamped to 0 so a clip asked for before its start shows its
            // first pose; the squared distance to the camera goes into the frame.
            return new GintoVfxRenderer.Frame(clip, Math.max(0.0, seconds), loop, null, 0.0, false, position, rotation,
                    scale, null, look, null, alpha, light, position.distanceToSqr(camera), group, adjust);
        }

        // ===== GROUND SEARCH ============================================
        // The burst set is harvested on first need; the trickle set is
        // rescanned at most once a second while the caster has moved more
        // than 2 blocks from where it was last harvested.

        /** The trickle face for slot {@code j}, assigned on first use from
         * the current {@link #rest}; assigned slots keep their face. */
        GintoLetztStilMath.Face trickleFace(int j) {
            // Slots keep the face they were first given, so a rescan of rest only affects slots
            // that have not been assigned yet.
            GintoLetztStilMath.Face face = trickleAssigned.get(j);
            if (face == null && !rest.isEmpty()) {
                // New slots wrap around the current rest list; with 400 faces, slot 401 gets face
                // 1.
                face = rest.get(j % rest.size());
                trickleAssigned.put(j, face);
                // Only the last 17 slots are kept: assigning slot 20 drops keys below 4. The mote
                // code looks back 12 slots, so kept slots cover it.
                trickleAssigned.keySet().removeIf(k -> k < j - 16);
            }
            return face;
        }

        private final Map<Integer, GintoLetztStilMath.Face> trickleAssigned = new HashMap<>();
        /**
         * Starting at Long.MIN_VALUE / 2 makes the first check pass at once, while keeping now −
         * lastScan from overflowing the way Long.MIN_VALUE would.
         */
        private long lastScan = Long.MIN_VALUE / 2; // {@link #faces}'s rescan throttle

        void faces(ClientLevel level) {
            if (burst == null) { // first sighting: harvest + pick
                BlockPos f = BlockPos.containing(feet);
                // Waits until the feet chunk is loaded; burst stays null and the harvest is tried
                // again next tick.
                if (!level.hasChunkAt(f)) return;
                List<GintoLetztStilMath.Face> cands = GintoLetztStilMath.candidates(f.getX(), f.getY(), f.getZ(),
                        (x, y, z) -> GintoLetztStil.solid(level, new BlockPos(x, y, z)));
                // 160 burst faces are picked with the cast seed, then up to 400 trickle faces from
                // the candidates left over, with a fixed seed of 7.
                burst = GintoLetztStilMath.pickFaces(cands, 160, seed, feet);
                Set<GintoLetztStilMath.Face> used = new HashSet<>(burst);
                List<GintoLetztStilMath.Face> others = new ArrayList<>();
                for (var c : cands) if (!used.contains(c)) others.add(c);
                rest = GintoLetztStilMath.pickFaces(others, 400, 7, feet);
                restCentre = feet;
            }
            Entity e = caster(level);
            long now = level.getGameTime();
            // Rescans need a live caster, at least 20 game ticks since the last scan, a cast still
            // running and more than 2 blocks of movement from the last harvest centre.
            if (e != null && restCentre != null
                    && now - lastScan >= 20L
                    && seconds(now) < endAt
                    && e.position().distanceTo(restCentre) > 2.0) {
                lastScan = now;
                BlockPos f = e.blockPosition();
                Vec3 at = e.position();
                List<GintoLetztStilMath.Face> cands = GintoLetztStilMath.candidates(f.getX(), f.getY(), f.getZ(),
                        (x, y, z) -> GintoLetztStil.solid(level, new BlockPos(x, y, z)));
                // The rescan seed 7 + seed differs from the first pick's 7, and the rescan may
                // reuse faces that were in the burst.
                rest = GintoLetztStilMath.pickFaces(cands, 400, 7 + seed, at);
                restCentre = at;
            }
        }

        // ===== emitters & arrow frames ===================================

        private record Mote(Vec3 at, double[] axis, double angle, float scale) {}

        /** The absorbed cubes flying to the shoulder: pulsed blocks, burst
         * faces and the trickle, capped at 512. In the caster's own first
         * person cubes shrink near the eye (MOTE_EYE_FADE). */
        List<Mote> motes(ClientLevel level, double s, float partial, boolean ownFp, Vec3 camera) {
            List<Mote> out = new ArrayList<>();
            if (burst == null) return out;
            Vec3 target = shoulder(level, partial);
            // 512 equals the 8 swarm pools times 64 mote bones each, so every mote has a bone to
            // land on.
            int cap = 512;
            for (BlockSource b : blocks) {
                if (out.size() >= cap) break;
                double t0 = b.t();
                // Each source is considered for 2 s after its time; addCubes then applies each
                // cube's own flight window.
                if (s < t0 || s > t0 + 2.0) continue;
                addCubes(out, 'k', b.index(), b.t(), b.at(), null, target, s, ownFp, camera, cap);
            }
            for (int i = 0; i < burst.size() && out.size() < cap; i++) {
                double tf = GintoLetztStilMath.burstTime(i);
                if (s < tf || s > tf + 2.0) continue;
                addCubes(out, 'b', i, tf, null, burst.get(i), target, s, ownFp, camera, cap);
            }
            if (s >= 3.2) {
                int j1 = (int) Math.floor((s - 3.2) * 6.0);
                // Looks back over the last 13 trickle slots, those still in flight, and skips
                // slots timed at or after the end or not yet launched.
                for (int j = Math.max(0, j1 - 12); j <= j1 && out.size() < cap; j++) {
                    double tf = GintoLetztStilMath.trickleTime(j);
                    GintoLetztStilMath.Face f = trickleFace(j);
                    if (f == null || tf >= endAt || s < tf) continue;
                    addCubes(out, 't', j, tf, null, f, target, s, ownFp, camera, cap);
                }
            }
            return out;
        }

        /** Appends one source's cubes that are in flight at {@code s}. */
        void addCubes(List<Mote> out, char kind, int i, double tf, Vec3 at,
                GintoLetztStilMath.Face face, Vec3 target, double s, boolean ownFp, Vec3 camera, int cap) {
            // The cube count depends on the source kind ('k' for pulsed blocks, 'b' for burst, 't'
            // for trickle), and the cap is checked per cube so the list never passes 512.
            for (int m = 0; m < GintoLetztStilMath.cubesOf(kind) && out.size() < cap; m++) {
                int seed = GintoLetztStilMath.cubeSeed(kind, i, m);
                double t0 = GintoLetztStilMath.cubeLaunch(tf, m);
                // Each cube's flight length comes from its seed, so cubes from one source arrive
                // at different times.
                double t1 = t0 + GintoLetztStilMath.moteFlight(seed);
                if (s < t0 || s >= t1) continue;
                // u runs from 0 at launch toward 1 at arrival; the window check above keeps it
                // below 1.
                double u = (s - t0) / (t1 - t0);
                // Pulsed sources start at their recorded point; face sources start at a seeded
                // point on the face.
                Vec3 p0 = at != null ? at : GintoLetztStilMath.moteStart(face, seed);
                Vec3 p = GintoLetztStilMath.absorbPoint(p0, target, u, seed);
                // Divided by the model's 4px cube.
                double scale = GintoLetztStilMath.cubeSize(kind, seed) / 4.0
                        * GintoLetztStilMath.cubeScale(u);
                if (ownFp) {
                    // Fade by distance from the eye.
                    double d = p.distanceTo(camera);
                    // smooth maps distances between the two MOTE_EYE_FADE bounds onto the scale
                    // factor, so cubes near the camera shrink.
                    scale *= smooth((d - GintoLetztStilMath.MOTE_EYE_FADE[0])
                            / (GintoLetztStilMath.MOTE_EYE_FADE[1] - GintoLetztStilMath.MOTE_EYE_FADE[0]));
                }
                GintoLetztStilMath.Spin spin = GintoLetztStilMath.cubeSpin(seed);
                // The angle is rate × 2π × elapsed seconds, which makes rate turns per second.
                out.add(new Mote(p, spin.axis(),
                        spin.rate() * 2.0 * Math.PI * (s - t0),
                        (float) scale));
            }
        }

        void swarm(GintoClient.Sink out, ClientLevel level, double s, float partial, boolean ownFp, Vec3 camera) {
            List<Mote> motes = motes(level, s, partial, ownFp, camera);
            if (motes.isEmpty()) return;
            Vec3 origin = shoulder(level, partial);
            // The pulse clip loops every 0.4 s, and all pools share that phase.
            double pulse = s % 0.4;
            // Motes are split into blocks of 64, one per pool object; pools beyond the motes
            // present are not drawn this frame.
            for (int pool = 0; pool * 64 < motes.size() && pool < swarms.length; pool++) {
                int from = pool * 64;
                List<Mote> mine = motes.subList(from, Math.min(motes.size(), from + 64));
                out.add(swarms[pool], SWARM, frame("letzt_stil_swarm_pulse", pulse, true,
                        origin, null, null, blue, 1.0f, 0xF000F0, camera, null,
                        snapshots -> pose(snapshots, mine, origin)));
            }
        }

        /** Positions every visible mote bone and hides the rest. */
        static void pose(BoneSnapshots snapshots, List<Mote> motes, Vec3 origin) {
            var euler = new Vector3f();
            for (int k = 0; k < 64; k++) {
                Optional<BoneSnapshot> found = snapshots.get("mote_" + k);
                if (found.isEmpty()) continue;
                BoneSnapshot bone = found.get();
                // Bones without a mote, and motes scaled below 0.001, are hidden along with their
                // children.
                if (k >= motes.size() || motes.get(k).scale() < 0.001f) {
                    bone.skipRender(true).skipChildrenRender(true);
                    continue;
                }
                Mote m = motes.get(k);
                Vec3 d = m.at().subtract(origin);
                // Offsets are converted from blocks to model pixels (×16) with x negated to match
                // the model's axis direction.
                bone.setTranslation((float) (-d.x * 16.0), (float) (d.y * 16.0), (float) (d.z * 16.0));
                // The axis-angle spin is converted to ZYX Euler angles because the bone snapshot
                // takes Euler rotation.
                new Quaternionf().rotationAxis((float) m.angle(),
                        (float) m.axis()[0], (float) m.axis()[1], (float) m.axis()[2]).getEulerAnglesZYX(euler);
                bone.setRotation(euler.x, euler.y, euler.z);
                bone.setScale(m.scale(), m.scale(), m.scale());
                bone.skipRender(false).skipChildrenRender(false);
            }
        }

        void arrow(GintoClient.Sink out, ClientLevel level, double s, Vec3 camera, boolean ownFp) {
            // Draws nothing until a recast with a grip and an aim exists.
            if (Double.isNaN(recastAt) || grip == null || aim == null) return;
            int full = 0xF000F0;
            double release = recastAt + 1.8;
            // The draw shows from the recast until 0.5 s past the release: the charge clip counts
            // from the recast, and the release clip from the release.
            if (s >= recastAt && s < release + 0.5) {
                boolean charging = s < release;
                float alpha = ownFp ? 0.35f : 1.0f;
                out.add(draw, DRAW, frame(charging ? "letzt_stil_draw_charge" : "letzt_stil_draw_release",
                        charging ? s - recastAt : s - release, false, grip, aimFrame, null, look, alpha, full,
                        camera, null, ownFp ? GintoLetztStilClient::clearOwnView : null));
            }
            // Everything below needs the release time.
            if (Double.isNaN(releaseAt)) return; // drawn, not fired yet
            double f = s - releaseAt;
            float k5 = 5.0f;
            float k3 = 3.0f;
            // The muzzle flash lasts 0.6 s at five times scale.
            if (f >= 0.0 && f < 0.6) {
                out.add(flash, FLASH, frame("letzt_stil_flash", f, false, grip,
                        aimFrame, new Vector3f(k5, k5, k5), look, ownFp ? 0.35f : 1.0f, full, camera,
                        null, null));
            }
            double arrive = arriveAt();
            // Head distance along the aim, from a clock origin equal to the recast (releaseAt −
            // 1.8) and capped by the detonation distance or the range.
            double head = GintoLetztStilMath.arrowHeadDistance(releaseAt - 1.8,
                    s, Double.isNaN(detD) ? range : detD);
            Quaternionf along = GintoKit.yAlong(aim);
            // The comet rides the head until the arrival, looping a 0.2 s clip.
            if (f >= 0.0 && s < arrive) {
                Vec3 tip = grip.add(aim.scale(head));
                out.add(comet, COMET, frame("letzt_stil_comet_flight", f % 0.2, true,
                        tip, along, new Vector3f(k5, k5, k5), look, 1.0f, full, camera, null, null));
            }
            // The trail lasts 1 s past the arrival, fading on its own clip clock that stays at 0
            // before the arrival.
            if (f >= 0.0 && s < arrive + 1.0 && !Double.isNaN(head)) {
                // The trail runs from 1.2 blocks past the grip to the head.
                double length = head - 1.2;
                // Shorter than 0.05 blocks, the y-scaled trail would be degenerate, so it is
                // skipped.
                if (length > 0.05) {
                    Vec3 muzzle = grip.add(aim.scale(1.2));
                    out.add(trail, TRAIL, frame("letzt_stil_trail_fade",
                            s < arrive ? 0.0 : s - arrive, false, muzzle, along,
                            new Vector3f(k5, (float) length, k5), look, 1.0f, full, camera, null, null));
                }
            }
            // The impact clip lasts 1.5 s from the arrival and is culled against a large box
            // around the hit point.
            if (impactAt != null && s >= arrive && s < arrive + 1.5
                    && out.visible(new AABB(impactAt, impactAt).inflate(24, 30, 24))) {
                out.add(impact, IMPACT, frame("letzt_stil_impact", s - arrive,
                        false, impactAt.add(0.0, 0.02, 0.0), aimYaw,
                        new Vector3f(k3, k3, k3), look, 1.0f, full, camera, null, null));
            }
            // A trench at each burst point once the head has passed it.
            for (int j = 0; j < bursts.size(); j++) {
                // A burst is skipped if it lies beyond the detonation distance, or beyond the live
                // head while no HIT has arrived.
                if (burstDistances.get(j) > (Double.isNaN(detD) ? head : detD) + 1.0e-6) continue;
                // Same timing as the arrival: a burst 25.2 blocks out is passed (25.2 − 1.2) / 120
                // = 0.2 s after the release, and its trench then shows for 1.2 s.
                double pass = releaseAt + Math.max(0.0, burstDistances.get(j) - 1.2)
                        / 120.0;
                if (s < pass || s >= pass + 1.2) continue;
                Vec3 p = bursts.get(j);
                // Trenches are culled individually against a 3-block box.
                if (!out.visible(new AABB(p, p).inflate(3.0))) continue;
                out.add(trenches.get(j), TRENCH, frame("letzt_stil_trench", s - pass,
                        false, p.add(0.0, 0.02, 0.0), aimYaw, null, look, 1.0f, full, camera, null, null));
            }
        }

        @Override
        public void stop(Minecraft mc) {
            // Both loops are stopped and cleared, and the held facing and freeze are handed back
            // with the tick limits this cast set.
            GintoClient.stop(mc, wingLoop);
            GintoClient.stop(mc, absorbLoop);
            wingLoop = null;
            absorbLoop = null;
            GintoClient.releaseOwn(casterId, facingUntil, freezeUntil);
        }
    }

    /** Hides the draw strings and pulses, and the last present segment of
     * each draw line, for the caster's own first-person view. */
    static void clearOwnView(BoneSnapshots snapshots) {
        snapshots.ifPresent("draw_strings", b -> b.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("draw_pulses", b -> b.skipRender(true).skipChildrenRender(true));
        // For each of 14 draw lines, segments are searched from 7 down to 0 and only the highest
        // one found is hidden; lines with no segments are left alone.
        for (int i = 0; i < 14; i++) {
            for (int j = 7; j >= 0; j--) {
                Optional<BoneSnapshot> seg = snapshots.get("draw_line_" + i + "_seg_" + j);
                if (seg.isPresent()) {
                    seg.get().skipRender(true).skipChildrenRender(true);
                    break;
                }
            }
        }
    }

}
