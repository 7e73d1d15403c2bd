/*
 * Turns server cues for the Blut Vene Anhaben ability into client state and per-frame render work.
 * accept() creates or updates a Cast per caster entity id, and queues one-shot Burst effects for
 * each payload phase. Its first call registers the tick, extract, submit, logout and input
 * listeners on the NeoForge bus. Each client tick expires casts and bursts and starts the ambient
 * loop. Extract builds dome, mob-shell and VFX submissions into the level render state under
 * FRAMES, and submit reads them back and sends geometry down the shader or fallback path chosen by
 * reiatsu(). All state belongs to activeLevel; a level change or logout clears it, and the local
 * caster's movement and interaction input is suppressed for SECONDS_CAST after its cast tick.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.BlutVeneAnhabenMath;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneClient;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneLook;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneMobShell;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneResources;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneAnhabenLiquidMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneAnhabenSheenMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side Blut Vene Anhaben: tracks casts from the server payload and renders the dome,
 * the pour and ground liquid, burst VFX and vein shells over struck mobs. The local caster
 * is rooted for the first second of the cast.
 */
public final class BlutVeneAnhabenClient {
    /**
     * Mask texture bound by the dome, sheen and liquid render nodes, and by the dome when drawn
     * without the shader.
     */
    public static final Identifier MASK = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/vfx/blut_vene_anhaben_dome_mask.png");

    /**
     * accept() ignores cues for a new caster once this many casts are held, while cues for casts
     * already held still apply.
     */
    private static final int MAX_CASTS = 16;
    /**
     * addBurst evicts the oldest burst when the list is this full.
     */
    private static final int MAX_BURSTS = 64;
    /**
     * Compared as a square in extract, so anything beyond 128 blocks (16384 squared) from the
     * camera is skipped.
     */
    private static final double RENDER_DISTANCE = 128.0;
    /**
     * Length of the rooting window and of dome mode 0; the ambient loop also starts here.
     */
    private static final double SECONDS_CAST = 1.0;
    /**
     * Dome mode 1 (forming) runs from SECONDS_CAST up to this, then mode 2 (formed) takes over.
     */
    private static final double SECONDS_FORMED = 1.5;
    /**
     * Radius in blocks of the ground quads; groundQuads rounds it up to a loop reach of 8 columns
     * each way.
     */
    private static final double GROUND_REACH = 7.6;

    /**
     * Delay added to the visual timeline of a timely CAST, so visuals start after the cast pose
     * transition plus half a tick.
     */
    public static final double POSE_LAG_TICKS =
            HumanoidWeaponAnimations.transitionTicks("heilig_blut_vene_anhaben_cast", false) + 0.5;

    /**
     * Carries the submission list from extract to submit; extract resets it to null every frame
     * before filling it.
     */
    private static final ContextKey<List<Object>> FRAMES =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "blut_vene_anhaben_frames"));

    /**
     * Casts keyed by caster entity id; insertion order is kept, so extract walks casts in the
     * order they arrived.
     */
    private static final Map<Integer, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * First-in first-out list of one-shot effects; tick drops each one shortly after its Kind
     * duration ends.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * One renderer per Kind, created on first request by renderer().
     */
    private static final EnumMap<BlutVeneAnhabenVfxRenderer.Kind, BlutVeneAnhabenVfxRenderer> RENDERERS =
            new EnumMap<>(BlutVeneAnhabenVfxRenderer.Kind.class);
    /**
     * Built once from BlutVeneAnhabenData on first use by mesh() and then kept.
     */
    private static BlutVeneAnhabenDomeMesh mesh;
    /**
     * Set on the first accept() so the listeners are added only once.
     */
    private static boolean registered;
    /**
     * The level the held casts belong to; tick and extract ignore any other level, and a mismatch
     * in tick clears everything.
     */
    private static ClientLevel activeLevel;

    /**
     * An entity struck by a cast: tick is its cue tick, feet its world position, start and end the
     * tether endpoints in cast-local X/Z, and releaseTick stays infinite until an ERUPT or SPARED
     * cue sets it.
     */
    private static final class Target {
        final int id;
        final double tick;
        final Vec3 feet;
        float[] start;
        float[] end;
        double releaseTick = Double.POSITIVE_INFINITY;

        Target(int id, double tick, Vec3 feet) {
            this.id = id;
            this.tick = tick;
            this.feet = feet;
        }
    }

    /**
     * One caster's cast. castTick is the server cast time clamped to the local clock, and
     * visualTick is the origin of the visual timeline, where seconds s = (tick - visualTick) / 20.
     */
    private static final class Cast {
        final int id;
        final double castTick;
        /**
         * Set by accept() right after construction, either POSE_LAG_TICKS ahead of now or equal to
         * castTick.
         */
        double visualTick;
        final Vec3 anchor;
        final float yaw;
        /**
         * toWorld turns cast-local vectors into world space by a Y rotation of PI minus the yaw;
         * toLocal is its conjugate, which inverts a unit quaternion.
         */
        final Quaternionf toWorld;
        final Quaternionf toLocal;
        /**
         * Each entry is {cueTick, nx, ny, nz}; accept() keeps at most 16 and drops the oldest.
         */
        final List<double[]> hits = new ArrayList<>();
        /**
         * Linked order matters: liquidUniforms packs the last four targets inserted.
         */
        final Map<Integer, Target> targets = new LinkedHashMap<>();
        /**
         * Ground quads computed once at construction, 20 floats each (see groundQuads).
         */
        final List<float[]> ground;
        /** Game tick of the end cue; NaN until the cast ends. */
        double endTick = Double.NaN;
        /**
         * Selects the shatter duration and dome mode 4 over the fade duration and mode 3.
         */
        boolean shatter;
        /** Direction the dome shatters toward. */
        Vec3 shatterDir = new Vec3(0, 1, 0);
        /**
         * Profile and colour keep these defaults unless the caster entity is present and living
         * when the cast is created.
         */
        ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
        int color = 0x00bfff;
        /**
         * Per-channel caster colour: display holds sRGB 0..1 values and linear the same values
         * after srgbToLinear.
         */
        final float[] linear = new float[3];
        final float[] display = new float[3];
        /**
         * Non-null from when tick starts the loop until stopAmbient; tick only starts a loop while
         * this is null.
         */
        AmbientLoop ambient;

        Cast(ClientLevel level, int id, double castTick, Vec3 anchor, float yaw) {
            this.id = id;
            this.castTick = castTick;
            this.anchor = anchor;
            this.yaw = yaw;
            // Example: a yaw of 0 gives a rotation of PI about Y, and a yaw of 180 gives none.
            toWorld = new Quaternionf().rotateY((float) (Math.PI - Math.toRadians(yaw)));
            toLocal = new Quaternionf(toWorld).conjugate();
            if (level.getEntity(id) instanceof LivingEntity living) {
                AppearanceVariables appearance = AppearanceVariables.get(living);
                profile = ReiatsuProfileSnapshot.capture(appearance);
                // The mask drops alpha, so color holds RGB only, like the 0x00bfff default.
                color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0x00ffffff;
            }
            // Shifts 16, 8 and 0 pick red, green and blue; for 0x00bfff this gives display values
            // 0, 191/255 ≈ 0.749 and 1.
            for (int i = 0; i < 3; i++) {
                float c = ((color >>> (16 - i * 8)) & 0xff) / 255f;
                display[i] = c;
                linear[i] = BlutVeneLook.srgbToLinear(c);
            }
            // Must run last, because groundQuads reads anchor and toLocal.
            ground = groundQuads(level);
        }

        /**
         * Seconds from the visual origin to the end cue, or a fixed 11.5 before any END cue; for
         * example, an endTick 200 ticks after visualTick gives 10.
         */
        double endSeconds() { return Double.isNaN(endTick) ? 11.5 : (endTick - visualTick) / 20.0; }

        /**
         * tick() removes the cast once s exceeds this: the maximum lifetime before an END cue, and
         * one second past the end after it.
         */
        double lifeSeconds() {
            return Double.isNaN(endTick) ? BlutVeneAnhabenMath.maxLifetimeTicks() / 20.0 : endSeconds() + 1.0;
        }

        /**
         * Rotates a cast-local point and then offsets it by the anchor.
         */
        Vec3 toWorld(double x, double y, double z) {
            Vector3f v = toWorld.transform(new Vector3f((float) x, (float) y, (float) z));
            return anchor.add(v.x, v.y, v.z);
        }

        /**
         * Rotation only, with no anchor offset, for directions such as the pour normals.
         */
        Vec3 rotate(double x, double y, double z) {
            Vector3f v = toWorld.transform(new Vector3f((float) x, (float) y, (float) z));
            return new Vec3(v.x, v.y, v.z);
        }

        /**
         * Inverse of toWorld: subtracts the anchor, then applies the inverse rotation, and returns
         * {x, y, z}.
         */
        float[] toLocal(Vec3 world) {
            Vector3f v = toLocal.transform(new Vector3f(
                    (float) (world.x - anchor.x), (float) (world.y - anchor.y), (float) (world.z - anchor.z)));
            return new float[] {v.x, v.y, v.z};
        }

        /**
         * Walks hits newest first and fills up to four Hit entries; the age of each is s minus the
         * hit's time on the visual timeline. For example, with s = 3 and a hit 40 ticks after
         * visualTick, the age is 1. Hits later than s are skipped, and unfilled slots stay null.
         */
        BlutVeneAnhabenDomeMesh.Hit[] recentHits(double s) {
            BlutVeneAnhabenDomeMesh.Hit[] out = new BlutVeneAnhabenDomeMesh.Hit[4];
            int n = 0;
            for (int i = hits.size() - 1; i >= 0 && n < out.length; i--) {
                double[] h = hits.get(i);
                double age = s - (h[0] - visualTick) / 20.0;
                if (age < 0) continue;
                out[n++] = new BlutVeneAnhabenDomeMesh.Hit(h[1], h[2], h[3], age);
            }
            return out;
        }

        /**
         * Only targets with both endpoints become tethers; start and release times are seconds on
         * the visual timeline, and an unreleased target stays at positive infinity.
         */
        List<BlutVeneAnhabenFallback.Tether> fallbackTethers() {
            List<BlutVeneAnhabenFallback.Tether> out = new ArrayList<>();
            for (Target t : targets.values())
                if (t.start != null && t.end != null) out.add(new BlutVeneAnhabenFallback.Tether(
                        t.start[0], t.start[1], t.end[0], t.end[1], (t.tick - visualTick) / 20.0,
                        Double.isInfinite(t.releaseTick) ? Double.POSITIVE_INFINITY
                                : (t.releaseTick - visualTick) / 20.0));
            return out;
        }

        /**
         * Packs the last four inserted targets into two 16-float arrays, four floats per slot:
         * tetA holds start x,z and end x,z, and tetB holds the start second, the release second
         * (1e6 while unreleased), a flag of 1 and a zero. With six targets, entries 2..5 fill
         * slots 0..3. A target missing an endpoint leaves its slot all zero, because k still
         * advances.
         */
        BlutVeneAnhabenLiquidMaterial.Uniforms liquidUniforms(BlutVeneAnhabenData d, double s, double endS,
                                                              double endLen, float fieldScale) {
            float[] tetA = new float[16], tetB = new float[16];
            List<Target> list = new ArrayList<>(targets.values());
            int start = Math.max(0, list.size() - 4);
            for (int i = start, k = 0; i < list.size(); i++, k++) {
                Target t = list.get(i);
                if (t.start == null || t.end == null) continue;
                tetA[k * 4] = t.start[0]; tetA[k * 4 + 1] = t.start[1];
                tetA[k * 4 + 2] = t.end[0]; tetA[k * 4 + 3] = t.end[1];
                tetB[k * 4] = (float) ((t.tick - visualTick) / 20.0);
                tetB[k * 4 + 1] = Double.isInfinite(t.releaseTick) ? 1.0e6f
                        : (float) ((t.releaseTick - visualTick) / 20.0);
                tetB[k * 4 + 2] = 1.0f;
            }
            boolean ended = !Double.isNaN(endTick);
            return new BlutVeneAnhabenLiquidMaterial.Uniforms((float) s, (float) endS, (float) endLen,
                    ended, d.contacts, d.spokeA, d.spokeB, d.spokeC,
                    tetA, tetB, linear, 1.0f, display, fieldScale);
        }

        /**
         * Emits one quad for each block column near the anchor, at the column's surface height.
         * Each corner carries world X/Z for placement and cast-local X/Z for the shader.
         */
        private List<float[]> groundQuads(ClientLevel level) {
            List<float[]> out = new ArrayList<>();
            int ax = (int) Math.floor(anchor.x), az = (int) Math.floor(anchor.z);
            // The 0.01 nudge puts an anchor a hair below a block top, such as 64.995, into the
            // block above (65).
            int ay = (int) Math.floor(anchor.y + 0.01);
            int reach = (int) Math.ceil(GROUND_REACH);
            // The ground counts as grounded only if the anchor's own column has a free surface
            // within 0.35 of anchor y; otherwise every quad lies flat at anchor y.
            Double own = surface(level, ax, ay, az);
            boolean grounded = own != null && !own.isNaN() && Math.abs(own - anchor.y) < 0.35;
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                int bx = ax + dx, bz = az + dz;
                double cx = bx + 0.5 - anchor.x, cz = bz + 0.5 - anchor.z;
                // squared reach, padded past GROUND_REACH by about a block's half-diagonal
                if (cx * cx + cz * cz > 69.05609999999997) continue;
                // When the ground is not grounded, top stays null and falls back to anchor y
                // below.
                Double top = grounded ? surface(level, bx, ay, bz) : null;
                if (top == null) top = anchor.y;
                // NaN marks a column whose surface block has another colliding block on top, so no
                // quad is drawn there.
                if (top.isNaN()) continue;
                // Lifts the quad a hundredth of a block above the surface so it does not sit
                // exactly on the block face.
                float y = (float) (top + 0.01);
                double[][] corners = {{bx, bz}, {bx + 1, bz}, {bx + 1, bz + 1}, {bx, bz + 1}};
                // Five floats per corner: world x, y, world z, local x, local z.
                float[] q = new float[20];
                for (int k = 0; k < 4; k++) {
                    // Local coordinates are taken at anchor height, so only their X and Z are
                    // used.
                    float[] local = toLocal(new Vec3(corners[k][0], anchor.y, corners[k][1]));
                    q[k * 5] = (float) corners[k][0];
                    q[k * 5 + 1] = y;
                    q[k * 5 + 2] = (float) corners[k][1];
                    q[k * 5 + 3] = local[0]; // local X/Z, not world X/Z
                    q[k * 5 + 4] = local[2];
                }
                out.add(q);
            }
            return out;
        }

        /**
         * Scans six blocks, from baseY+2 down to baseY-3, and stops at the first block with a
         * collision shape. It returns that shape's top in world Y, NaN if the block above it also
         * collides, or null if none of the six collide. Example: a half-height slab at y=64 with
         * air above returns 64.5.
         */
        private static Double surface(ClientLevel level, int x, int baseY, int z) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = baseY + 2; y >= baseY - 3; y--) {
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(level, pos);
                if (shape.isEmpty()) continue;
                BlockPos above = pos.above();
                if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) return Double.NaN;
                return y + shape.max(Direction.Axis.Y);
            }
            return null;
        }

        /**
         * Also nulls the field, so a later tick could start a fresh loop while the cast is still
         * before its end.
         */
        void stopAmbient() {
            if (ambient != null) {
                Minecraft.getInstance().getSoundManager().stop(ambient);
                ambient = null;
            }
        }
    }

    /**
     * Looping sound placed one block above the anchor; tick() fades it in and out on the cast's
     * visual timeline.
     */
    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private final Cast cast;

        AmbientLoop(Cast cast) {
            super(BleachSounds.HEILIG_BLUT_VENE_ANHABEN_AMBIENT.get(), SoundSource.PLAYERS, RandomSource.create());
            this.cast = cast;
            looping = true;
            delay = 0;
            // Starts almost silent, and canStartSilent lets the sound manager still start it at
            // this volume.
            volume = 0.01f;
            pitch = 1.0f;
            attenuation = Attenuation.LINEAR;
            x = cast.anchor.x; y = cast.anchor.y + 1.0; z = cast.anchor.z;
        }

        @Override public void tick() {
            ClientLevel level = Minecraft.getInstance().level;
            // The identity check also stops the sound when the cast was removed or replaced by a
            // newer Cast for the same caster.
            if (level == null || level != activeLevel || ACTIVE.get(cast.id) != cast) {
                stop();
                return;
            }
            double s = (level.getGameTime() - cast.visualTick) / 20.0;
            double end = cast.endSeconds();
            // in ramps 0→1 over s 1.0..1.5, and out ramps 1→0 over half a second after the end.
            // Example: at s = 1.25 before the end, in = 0.5 and out = 1, so volume = 0.4.
            double in = Math.clamp((s - 1.0) / 0.5, 0.0, 1.0);
            double out = Math.clamp(1.0 - (s - end) / 0.5, 0.0, 1.0);
            volume = (float) Math.max(0.001, 0.8 * in * out);
            // The loop stops once the fade-out has finished.
            if (s > end + 0.5) stop();
        }

        @Override public boolean canStartSilent() { return true; }
    }

    /**
     * One-shot effect; rotation and scale may be null, and object holds the renderer state for
     * this burst alone.
     */
    private record Burst(BlutVeneAnhabenVfxRenderer.Kind kind, Vec3 position, Quaternionf rotation,
                         Vector3f scale, double tick, int color, ReiatsuProfileSnapshot profile,
                         BlutVeneAnhabenVfxObject object) {}

    private record VfxSubmission(BlutVeneAnhabenVfxRenderer.Kind kind, GeoRenderState state) {}
    /**
     * Everything submit needs for one cast in one frame. Liquid, sheen and their states are drawn
     * only under the shader; fallback and fallbackColours, one colour per vertex, only without it.
     */
    private record DomeSubmission(BlutVeneAnhabenLiquidMaterial liquid, float[] domeVertices, int domeColour,
                                  BlutVeneAnhabenSheenMaterial sheen,
                                  ReiatsuMaterialState liquidState, ReiatsuMaterialState domeState,
                                  ReiatsuMaterialState sheenState, double distanceSq, float[] fallback,
                                  int[] fallbackColours) {}
    /** Vein shell over a struck mob's body, built by {@link BlutVeneMobShell}. */
    private record MobShellSubmission(BlutVeneMaterial material, double distanceSq) {}

    /**
     * Texture for fallback and debug geometry, sampled only at UV (0.5, 0.5).
     */
    private static final Identifier FALLBACK_TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/vfx/blut_vene_anhaben_fallback.png");

    private BlutVeneAnhabenClient() {}

    /**
     * Order matters: register the listeners, reset state on a new level, handle CLEAR, drop a
     * repeated CAST, create the cast if it is new, then apply the phase.
     */
    public static void accept(BlutVeneAnhabenPayload in) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || in == null) return;
        ensureRegistered();
        if (activeLevel != level) { clear(); activeLevel = level; }
        double now = level.getGameTime();
        // Cue times are clamped to the local clock, so a cue stamped ahead of it plays at now.
        double cueTick = Math.min(in.gameTime(), now);
        Cast cast = ACTIVE.get(in.casterId());
        if (in.phase() == BlutVeneAnhabenPayload.Phase.CLEAR) {
            if (cast != null) remove(cast);
            return;
        }
        // A late CAST skips the pose lag, the facing hold past its window and the trace hits.
        boolean lateCast = in.phase() == BlutVeneAnhabenPayload.Phase.CAST
                && LateTrackingClock.isLateCue(in.gameTime(), in.castTime());
        // A CAST whose clamped cast tick matches the held cast is a repeat and changes nothing.
        if (cast != null && in.phase() == BlutVeneAnhabenPayload.Phase.CAST
                && cast.castTick == Math.min(in.castTime(), now)) return;
        if (cast == null) {
            // At the limit, cues of any phase for casters without a held cast are dropped.
            if (ACTIVE.size() >= MAX_CASTS) return;
            cast = new Cast(level, in.casterId(), Math.min(in.castTime(), now), in.anchor(), in.yaw());
            // A timely CAST starts visuals POSE_LAG_TICKS after now; any other phase that creates
            // the cast, or a late CAST, starts them at castTick.
            cast.visualTick = in.phase() == BlutVeneAnhabenPayload.Phase.CAST && !lateCast
                    ? now + POSE_LAG_TICKS : cast.castTick;
            ACTIVE.put(in.casterId(), cast);
        }
        switch (in.phase()) {
            case CAST -> {
                if (lateCast) {
                    // A late cast still gets a facing hold if it is within 22 ticks of castTick;
                    // for castTick 1000 the hold ends at tick 1022.
                    if (now < cast.castTick + 20.0 + 2.0) AbilityFacingHold.hold(
                            cast.id, in.yaw(), 0.0f,
                            (long) Math.ceil(cast.castTick + 20.0 + 2.0));
                    return;
                }
                // A timely cast holds facing at the cue yaw until 22 ticks after castTick.
                AbilityFacingHold.hold(cast.id, in.yaw(), 0.0f, (long) Math.ceil(cast.castTick + 20.0 + 2.0));
                if (level.getEntity(cast.id) instanceof Player) {
                    // Two mirrored trace hits on a player caster, differing only in the sign of
                    // the third argument.
                    BlutVeneClient.addTraceHit(cast.id, 1.0f, 1.0f, 6.0f, 24.0f, 0.0f);
                    BlutVeneClient.addTraceHit(cast.id, 1.0f, 1.0f, -6.0f, 24.0f, 0.0f);
                }
            }
            case HIT -> {
                // A near-zero hit vector falls back to straight up.
                Vec3 n = in.vector().lengthSqr() > 1.0e-6 ? in.vector().normalize() : new Vec3(0, 1, 0);
                cast.hits.add(new double[] {cueTick, n.x, n.y, n.z});
                // Keeps the last 16 hits by dropping the oldest.
                if (cast.hits.size() > 16) cast.hits.remove(0);
                // zAlong points the ripple's +Z along the hit normal.
                addBurst(BlutVeneAnhabenVfxRenderer.Kind.RIPPLE, in.point(), zAlong(n), null, cueTick, cast);
            }
            case TARGET -> {
                // The tether ends at the target's feet in cast-local X/Z, and its start comes from
                // the pour data for that point.
                Target target = new Target(in.targetId(), cueTick, in.point());
                float[] feet = cast.toLocal(in.point());
                target.end = new float[] {feet[0], feet[2]};
                target.start = BlutVeneAnhabenPour.tetherStart(BlutVeneAnhabenData.get(), feet[0], feet[2]);
                cast.targets.put(in.targetId(), target);
                // A living target gets four trace hits: third argument ±2 for each last argument
                // of -2 and 2.
                if (level.getEntity(in.targetId()) instanceof LivingEntity)
                    for (float z : new float[] {-2f, 2f}) {
                        BlutVeneClient.addTraceHit(in.targetId(), 1f, 1f, 2f, .4f, z);
                        BlutVeneClient.addTraceHit(in.targetId(), 1f, 1f, -2f, .4f, z);
                    }
            }
            case ERUPT -> {
                Target target = cast.targets.get(in.targetId());
                // The tether releases five ticks after the eruption cue.
                if (target != null) target.releaseTick = cueTick + 5;
                // The vector carries width in x and height in y, with floors of 0.2 and 0.4.
                // Example: w = 1.4 and h = 2.7 give sh = (0.7 + 0.075) / 0.375 ≈ 2.07 and sv =
                // 1.5; w = 0.6 and h = 1.8 give 1 and 1.
                double w = Math.max(.2, in.vector().x), h = Math.max(.4, in.vector().y);
                float sh = (float) Math.max(1, ((w / 2) + .075) / .375), sv = (float) Math.max(1, h / 1.8);
                addBurst(BlutVeneAnhabenVfxRenderer.Kind.ERUPT, in.point(), null, new Vector3f(sh, sv, sh), cueTick, cast);
                // Blood bursts at half the target height above the eruption point.
                addBurst(BlutVeneAnhabenVfxRenderer.Kind.BLOOD, in.point().add(0, h * .5, 0), null, null, cueTick, cast);
            }
            case SPARED -> {
                Target target = cast.targets.get(in.targetId());
                // A spared target releases its tether at the cue itself.
                if (target != null) target.releaseTick = cueTick;
            }
            case END -> {
                // value 1 selects a shatter end; a near-zero vector falls back to shattering
                // upward.
                cast.endTick = cueTick;
                cast.shatter = in.value() == 1;
                Vec3 v = in.vector();
                cast.shatterDir = v.lengthSqr() > 1.0e-6 ? v.normalize() : new Vec3(0, 1, 0);
            }
        }
    }

    /**
     * Evicts the oldest burst when full; the colour and profile are taken from the cast at the
     * time of the cue.
     */
    private static void addBurst(BlutVeneAnhabenVfxRenderer.Kind kind, Vec3 point, Quaternionf rotation,
                                 Vector3f scale, double tick, Cast cast) {
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.remove(0);
        BURSTS.add(new Burst(kind, point, rotation, scale, tick, cast.color, cast.profile,
                new BlutVeneAnhabenVfxObject()));
    }

    /**
     * freezeCaster runs at LOWEST priority, after other movement-input listeners;
     * freezeInteraction runs at HIGHEST, before others see the key.
     */
    private static void ensureRegistered() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(BlutVeneAnhabenClient::tick);
        NeoForge.EVENT_BUS.addListener(BlutVeneAnhabenClient::extract);
        NeoForge.EVENT_BUS.addListener(BlutVeneAnhabenClient::submit);
        NeoForge.EVENT_BUS.addListener(BlutVeneAnhabenClient::logout);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlutVeneAnhabenClient::freezeCaster);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BlutVeneAnhabenClient::freezeInteraction);
    }

    /**
     * Outside the active level it clears any leftover state. Otherwise it removes casts past their
     * lifetime, releasing their sound and facing hold, and starts the ambient loop between
     * SECONDS_CAST and the end.
     */
    private static void tick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level != activeLevel) {
            if (!ACTIVE.isEmpty() || !BURSTS.isEmpty()) clear();
            return;
        }
        double now = level.getGameTime();
        for (Iterator<Cast> it = ACTIVE.values().iterator(); it.hasNext();) {
            Cast cast = it.next();
            double s = (now - cast.visualTick) / 20.0;
            if (s > cast.lifeSeconds()) {
                cast.stopAmbient();
                AbilityFacingHold.release(cast.id);
                it.remove();
            } else if (cast.ambient == null && s >= SECONDS_CAST && s < cast.endSeconds()) {
                cast.ambient = new AmbientLoop(cast);
                mc.getSoundManager().play(cast.ambient);
            }
        }
        // Bursts are kept 0.05 s past their Kind duration before removal.
        BURSTS.removeIf(b -> (now - b.tick) / 20.0 > b.kind.seconds() + .05);
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut ignored) { clear(); }

    /**
     * Stops every sound and facing hold before emptying; activeLevel is left unchanged.
     */
    private static void clear() {
        for (Cast cast : ACTIVE.values()) {
            cast.stopAmbient();
            AbilityFacingHold.release(cast.id);
        }
        ACTIVE.clear();
        BURSTS.clear();
    }

    /**
     * Same cleanup as clear(), for one cast.
     */
    private static void remove(Cast cast) {
        cast.stopAmbient();
        AbilityFacingHold.release(cast.id);
        ACTIVE.remove(cast.id);
    }

    /**
     * For the rooted local player it empties the key presses, zeroes the move vector and cancels
     * horizontal velocity. Only downward y motion is kept, so falling continues but upward motion
     * is cut.
     */
    private static void freezeCaster(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || !rootedLocally(player)) return;
        ClientInput input = event.getInput();
        if (input != null) {
            input.keyPresses = Input.EMPTY;
            LichtSchildRushClient.zeroMoveVector(input);
        }
        Vec3 motion = player.getDeltaMovement();
        player.setDeltaMovement(0.0, Math.min(motion.y, 0.0), 0.0);
    }

    /**
     * Cancels attack and use keys and their hand swing while rooted, but only when no screen is
     * open.
     */
    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && rootedLocally(player) && Minecraft.getInstance().gui.screen() == null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** True during the first second after the local player's own cast tick. */
    private static boolean rootedLocally(LocalPlayer player) {
        Cast cast = ACTIVE.get(player.getId());
        if (cast == null || player.level() != activeLevel) return false;
        // Uses castTick rather than visualTick, so rooting is not pushed back by the pose lag.
        double s = (player.level().getGameTime() - cast.castTick) / 20.0;
        return s >= 0 && s < SECONDS_CAST;
    }

    /**
     * The reset at the top ensures a frame with nothing to draw never passes an old list to
     * submit.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty() && BURSTS.isEmpty()) return;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Adds the partial tick so the visual times move smoothly between ticks.
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Object> out = new ArrayList<>();
        BlutVeneAnhabenData data = BlutVeneAnhabenData.get();
        for (Cast cast : ACTIVE.values()) {
            double distanceSq = cast.anchor.distanceToSqr(camera);
            // Casts are culled by anchor distance and by a frustum box of the dome radius plus two
            // blocks around the anchor.
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE ||
                    !event.getFrustum().isVisible(new AABB(cast.anchor, cast.anchor)
                            .inflate(data.radius + 2.0))) continue;
            DomeSubmission submission = build(cast, data, (now - cast.visualTick) / 20.0, camera, distanceSq);
            if (submission != null) out.add(submission);
        }
        // Vein shells over struck non-player targets, only while the reiatsu shader is active.
        if (reiatsu()) for (Cast cast : ACTIVE.values())
            for (Target target : cast.targets.values()) {
            // Only living, non-player, non-removed targets present in the level get a shell.
            if (!(event.getLevel().getEntity(target.id) instanceof LivingEntity mob)
                    || mob instanceof Player || mob.isRemoved()) continue;
            BlutVeneClient.Frame veins = BlutVeneClient.frame(target.id, partial);
            // No vein frame for the target means no shell this frame.
            if (veins == null) continue;
            double distanceSq = mob.position().distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE ||
                    !event.getFrustum().isVisible(mob.getBoundingBox().inflate(0.5))) continue;
            BlutVeneMaterial mobShell = BlutVeneMobShell.material(mob, veins, camera, partial);
            if (mobShell != null) out.add(new MobShellSubmission(mobShell, distanceSq));
        }
        for (Burst burst : BURSTS) {
            double seconds = (now - burst.tick) / 20.0;
            // Bursts not yet started or already past their duration are skipped.
            if (seconds < 0 || seconds > burst.kind.seconds()) continue;
            double distanceSq = burst.position.distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE
                    || !event.getFrustum().isVisible(new AABB(burst.position, burst.position).inflate(3.0)))
                continue;
            BlutVeneAnhabenVfxRenderer.Frame frame = new BlutVeneAnhabenVfxRenderer.Frame(
                    burst.kind.name(), burst.kind.clip(), Math.min(seconds, burst.kind.seconds() - .001),
                    burst.position, burst.rotation, burst.scale, burst.color, burst.profile, 1f, distanceSq);
            BlutVeneAnhabenVfxRenderer renderer = renderer(burst.kind);
            // The render state is created and filled here, so submit only runs the pass.
            out.add(new VfxSubmission(burst.kind,
                    renderer.fillRenderState(burst.object, frame,
                            renderer.createRenderState(burst.object, frame), partial)));
        }
        // An immutable copy is stored, and only when there is something to draw.
        if (!out.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
    }

    /**
     * Builds up to three parts for a cast: liquid (ground plus pour), the dome shell, and the
     * fallback triangles. It returns null before the visual start or when none of them has
     * geometry.
     */
    private static DomeSubmission build(Cast cast, BlutVeneAnhabenData data, double s, Vec3 camera, double distanceSq) {
        if (s < 0) return null;
        // After the end cue, the shatter or fade duration sets how long the end animation lasts.
        double endS = cast.endSeconds(), endLen = cast.shatter ? data.shatter : data.fade;
        BlutVeneAnhabenLiquidMaterial liquid = null;
        boolean reiatsu = reiatsu();
        float[] fallback = null; int[] fallbackColours = null;
        // Liquid exists from coat0 until the end animation finishes.
        if (s >= data.coat0 && s < endS + endLen) {
            List<float[]> verts = new ArrayList<>(); List<Integer> colours = new ArrayList<>();
            // Ground vertices are 8 floats: camera-relative position, cast-local X/Z as UV, and an
            // up normal, in opaque black.
            int groundColour = 0xff000000;
            for (float[] q : cast.ground) for (int k = 0; k < 4; k++) {
                int o = k * 5;
                verts.add(new float[] {(float) (q[o] - camera.x), (float) (q[o + 1] - camera.y),
                        (float) (q[o + 2] - camera.z), q[o + 3], q[o + 4], 0f, 1f, 0f});
                colours.add(groundColour);
            }
            // The caster's own first-person view passes a minimum arc to the pour rings.
            if (BlutVeneAnhabenPour.visible(data, s)) {
                Minecraft mc = Minecraft.getInstance();
                boolean ownFirstPerson = mc.player != null && cast.id == mc.player.getId()
                        && mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson();
                // In the caster's own first-person view, the pour rings get coatSplit as a minimum
                // arc.
                double minArc = ownFirstPerson ? data.coatSplit : 0.0;
                for (boolean right : new boolean[] {true, false}) {
                    float[] row = data.pourRow(right, s);
                    // contacts holds right x,z at 0,1 and left x,z at 2,3.
                    float cx = data.contacts[right ? 0 : 2], cz = data.contacts[right ? 1 : 3];
                    BlutVeneAnhabenPour.Ring[] rings = BlutVeneAnhabenPour.rings(data, row, cx, cz, s, minArc);
                    if (rings != null) appendPour(cast, rings, BlutVeneAnhabenPour.head(data, s),
                            data.pourAround, camera, verts, colours);
                }
            }
            // Without the shader, pour vertices (those after the ground ones) and the fallback
            // ground become flat coloured triangles, and verts is cleared so no liquid material is
            // built.
            if (!reiatsu) {
                int groundVertices = cast.ground.size() * 4;
                float[] ground = BlutVeneAnhabenFallback.ground(data, s, endS, endLen,
                        !Double.isNaN(cast.endTick), cast.fallbackTethers());
                int pourVertices = verts.size() - groundVertices;
                int groundCount = ground.length / 4;
                fallback = new float[(pourVertices + groundCount) * 3];
                fallbackColours = new int[pourVertices + groundCount];
                // Copies only the position of each pour vertex, with alpha 0xd0 over the cast
                // colour.
                for (int i = groundVertices, v = 0; i < verts.size(); i++, v++) {
                    System.arraycopy(verts.get(i), 0, fallback, v * 3, 3);
                    fallbackColours[v] = 0xd0000000 | cast.color;
                }
                int v = pourVertices;
                for (int i = 0; i < groundCount; i++, v++) {
                    // Fallback ground comes as four floats per vertex: local x, y, z, then an
                    // alpha of 0..1; for example, 0.5 rounds to 128, or alpha 0x80.
                    Vec3 world = cast.toWorld(ground[i * 4], ground[i * 4 + 1], ground[i * 4 + 2]);
                    fallback[v * 3] = (float) (world.x - camera.x);
                    fallback[v * 3 + 1] = (float) (world.y - camera.y);
                    fallback[v * 3 + 2] = (float) (world.z - camera.z);
                    fallbackColours[v] = Math.clamp(Math.round(ground[i * 4 + 3] * 255f), 0, 255) << 24 | cast.color;
                }
                // No vertices at all means no fallback.
                if (v == 0) fallback = null;
                verts.clear();
            }
            // Reached with vertices only on the shader path, since the fallback path clears verts.
            if (!verts.isEmpty()) {
                float[] flat = new float[verts.size() * 8];
                int[] cols = new int[colours.size()];
                for (int i = 0; i < verts.size(); i++) {
                    System.arraycopy(verts.get(i), 0, flat, i * 8, 8);
                    cols[i] = colours.get(i);
                }
                liquid = new BlutVeneAnhabenLiquidMaterial(flat, cols, cast.liquidUniforms(
                        data, s, endS, endLen, BlutVeneLook.fieldScale(Math.sqrt(distanceSq))));
            }
        }
        float[] domeVertices = null; BlutVeneAnhabenSheenMaterial sheen = null;
        // Modes: 0 nothing before SECONDS_CAST, 1 forming up to SECONDS_FORMED (if not ended), 2
        // formed until the end, then 3 fade or 4 shatter for endLen, then 0. tm is seconds into
        // the current mode; for example, endS = 10 with shatter at s = 10.2 gives mode 4 and tm =
        // 0.2.
        int mode; double tm;
        if (s < SECONDS_CAST) { mode = 0; tm = 0; }
        else if (s < SECONDS_FORMED && s < endS) { mode = 1; tm = s - SECONDS_CAST; }
        else if (s < endS) { mode = 2; tm = s - SECONDS_FORMED; }
        else if (s < endS + endLen) { mode = cast.shatter ? 4 : 3; tm = s - endS; }
        else { mode = 0; tm = 0; }
        if (mode != 0) {
            BlutVeneAnhabenDomeMesh m = mesh();
            BlutVeneAnhabenDomeMesh.Hit[] hits = cast.recentHits(s);
            Vec3 sd = cast.shatterDir;
            // Each triangle is emitted as a quad with its last vertex repeated.
            List<float[]> body = new ArrayList<>(); List<Integer> sheenColours = new ArrayList<>();
            for (int tri = 0; tri < m.triangles; tri++) {
                BlutVeneAnhabenDomeMesh.Out outA = m.displace(tri * 3, mode, tm, hits, sd.x, sd.y, sd.z);
                // A triangle whose first vertex has collapsed below 0.001 scale is skipped whole.
                if (outA.scale() < .001) continue;
                BlutVeneAnhabenDomeMesh.Out outB = m.displace(tri * 3 + 1, mode, tm, hits, sd.x, sd.y, sd.z);
                BlutVeneAnhabenDomeMesh.Out outC = m.displace(tri * 3 + 2, mode, tm, hits, sd.x, sd.y, sd.z);
                BlutVeneAnhabenDomeMesh.Out[] tri3 = {outA, outB, outC, outC};
                int[] idx = {tri * 3, tri * 3 + 1, tri * 3 + 2, tri * 3 + 2};
                float nl = data.radius; // undisplaced sphere normal = rest position / radius
                // Glow is taken from the first vertex for the whole triangle and stored in the red
                // channel of the sheen colour.
                int glow = Math.clamp(Math.round((float) outA.glow() * 255f), 0, 255);
                for (int k = 0; k < 4; k++) {
                    int v = idx[k];
                    float x = (float) (cast.anchor.x + tri3[k].x() - camera.x);
                    float y = (float) (cast.anchor.y + tri3[k].y() - camera.y);
                    float z = (float) (cast.anchor.z + tri3[k].z() - camera.z);
                    float rx = m.position[v * 3] / nl, ry = m.position[v * 3 + 1] / nl, rz = m.position[v * 3 + 2] / nl;
                    // V is flipped to 1 - v.
                    float[] vert = {x, y, z, m.uv[v * 2], 1f - m.uv[v * 2 + 1], rx, ry, rz};
                    body.add(vert);
                    sheenColours.add(0xff000000 | (glow << 16));
                }
            }
            if (!body.isEmpty()) {
                domeVertices = new float[body.size() * 8];
                for (int i = 0; i < body.size(); i++) System.arraycopy(body.get(i), 0, domeVertices, i * 8, 8);
                int[] cols = new int[sheenColours.size()];
                for (int i = 0; i < cols.length; i++) cols[i] = sheenColours.get(i);
                // The sheen shares the dome's vertex array and gets its own per-vertex colours.
                sheen = new BlutVeneAnhabenSheenMaterial(domeVertices, cols, MASK,
                        new BlutVeneAnhabenSheenMaterial.Uniforms((float) s, 1f,
                                data.iridescence, data.fresnel, data.fresnelPower, data.motionGlow,
                                cast.linear, cast.display));
            }
        }
        if (liquid == null && domeVertices == null && fallback == null) return null;
        // The dome colour is the cast colour made opaque; the three material states are resolved
        // anew on each call.
        return new DomeSubmission(liquid, domeVertices, 0xff000000 | cast.color, sheen,
                ReiatsuMaterialState.resolve(ReiatsuShaderDescriptor.blutVeneAnhabenLiquid(), cast.profile, cast.color),
                ReiatsuMaterialState.resolve(ReiatsuShaderDescriptor.blutVeneAnhabenDome(), cast.profile, cast.color),
                ReiatsuMaterialState.resolve(ReiatsuShaderDescriptor.blutVeneAnhabenSheen(), cast.profile, cast.color),
                distanceSq, fallback, fallbackColours);
    }

    /**
     * Mob shells use this one fixed tint, not the caster's colour.
     */
    private static final ReiatsuMaterialState VEIN_STATE = veinState();

    private static ReiatsuMaterialState veinState() {
        int tint = 0x2ecbff;
        // Splits the tint into red, green and blue in 0..1.
        return new ReiatsuMaterialState(ReiatsuShaderDescriptor.blutVene(),
                ReiatsuProfileSnapshot.parityColor(tint),
                ((tint >>> 16) & 0xff) / 255f, ((tint >>> 8) & 0xff) / 255f, (tint & 0xff) / 255f);
    }

    /**
     * Joins each pair of consecutive rings with `around` quads, four vertices each. U is the
     * ring's s, V is j/around, and the normal points from the ring centre to the point, rotated
     * into world space. For example, around = 8 gives 32 vertices per ring pair.
     */
    private static void appendPour(Cast cast, BlutVeneAnhabenPour.Ring[] rings, double head, int around,
                                   Vec3 camera, List<float[]> verts, List<Integer> colours) {
        // Red is full; green carries the pour head.
        int colour = 0xffff0000 | (Math.clamp(Math.round((float) head * 255f), 0, 255) << 8);
        double[][][] points = new double[rings.length][around][];
        for (int i = 0; i < rings.length; i++) for (int j = 0; j < around; j++)
            points[i][j] = rings[i].point(j * Math.PI * 2 / around);
        for (int i = 0; i + 1 < rings.length; i++) for (int j = 0; j < around; j++) {
            // The last segment wraps back to point 0, closing the tube.
            int j1 = (j + 1) % around;
            int[][] corner = {{i, j}, {i + 1, j}, {i + 1, j1}, {i, j1}};
            for (int[] c : corner) {
                double[] p = points[c[0]][c[1]];
                BlutVeneAnhabenPour.Ring ring = rings[c[0]];
                Vec3 world = cast.toWorld(p[0], p[1], p[2]);
                Vec3 normal = cast.rotate(p[0] - ring.centre()[0], p[1] - ring.centre()[1], p[2] - ring.centre()[2]);
                // Floors the length so a point on its ring centre does not divide by zero.
                double nl = Math.max(1e-6, normal.length());
                verts.add(new float[] {(float) (world.x - camera.x), (float) (world.y - camera.y),
                        (float) (world.z - camera.z), (float) ring.s(), (float) c[1] / around,
                        (float) (normal.x / nl), (float) (normal.y / nl), (float) (normal.z / nl)});
                colours.add(colour);
            }
        }
    }

    /**
     * Sends each submission to the collector by its type; FRAMES is null when extract had nothing
     * to draw.
     */
    private static void submit(SubmitCustomGeometryEvent e) {
        List<Object> frames = e.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        CameraRenderState camera = e.getLevelRenderState().cameraRenderState;
        SubmitNodeCollector collector = e.getSubmitNodeCollector();
        PoseStack pose = e.getPoseStack();
        boolean shader = reiatsu();
        for (Object frame : frames) {
            if (frame instanceof VfxSubmission vfx) {
                renderer(vfx.kind).performRenderPass(vfx.state, pose, collector, camera);
            } else if (frame instanceof MobShellSubmission shell) {
                // The debug property draws the shell's raw positions as translucent red geometry
                // on top of the normal submission.
                if (Boolean.getBoolean("bleachcraft.blutVeneMobShellDebug")) {
                    float[] positions = shell.material.debugPositions();
                    collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FALLBACK_TEXTURE),
                            (last, consumer) -> {
                        for (int v = 0; v < positions.length / 3; v++) consumer
                                .addVertex(last, positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2])
                                .setColor(0x80ff2020).setUv(.5f, .5f).setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(15728880).setNormal(0, 1, 0);
                    });
                }
                // Shell submissions exist only when the shader was active at extract, so they
                // always go to the shader phase.
                collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        new ReiatsuSubmitNode(pose.last(), BlutVeneResources.INTERIOR, VEIN_STATE,
                                ReiatsuRenderContext.WORLD, shell.material, shell.distanceSq, "blut_vene"));
            } else if (frame instanceof DomeSubmission d) {
                if (d.fallback != null) {
                    float[] verts = d.fallback; int[] colours = d.fallbackColours;
                    collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FALLBACK_TEXTURE),
                            (p, buffer) -> {
                        // The vertex count comes from the colour array, one colour per vertex.
                        for (int v = 0; v < colours.length; v++) buffer
                                .addVertex(p, verts[v * 3], verts[v * 3 + 1], verts[v * 3 + 2])
                                .setColor(colours[v]).setUv(.5f, .5f).setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(15728880).setNormal(0, 1, 0);
                    });
                }
                if (d.domeVertices != null) {
                    float[] verts = d.domeVertices;
                    // The same geometry callback serves both the shader node and plain translucent
                    // rendering.
                    SubmitNodeCollector.CustomGeometryRenderer geometry = (p, buffer) -> {
                        for (int v = 0; v < verts.length / 8; v++) {
                            int o = v * 8;
                            buffer.addVertex(p, verts[o], verts[o + 1], verts[o + 2])
                                    .setColor(shader ? -1 : d.domeColour).setUv(verts[o + 3], verts[o + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(ReiatsuPackedLight.withoutColor(15728880))
                                    .setNormal(verts[o + 5], verts[o + 6], verts[o + 7]);
                        }
                    };
                    if (shader) collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                            new ReiatsuSubmitNode(pose.last(), MASK, d.domeState,
                                    ReiatsuRenderContext.WORLD, geometry, d.distanceSq,
                                    "blut_vene_anhaben_dome"));
                    else collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(MASK), geometry);
                }
                // Sheen and liquid are drawn only under the shader.
                if (!shader) continue;
                if (d.sheen != null) collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        new ReiatsuSubmitNode(pose.last(), MASK, d.sheenState,
                                ReiatsuRenderContext.WORLD, d.sheen, d.distanceSq,
                                "blut_vene_anhaben_sheen"));
                if (d.liquid != null) collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        new ReiatsuSubmitNode(pose.last(), MASK, d.liquidState,
                                ReiatsuRenderContext.WORLD, d.liquid, d.distanceSq,
                                "blut_vene_anhaben_liquid"));
            }
        }
    }

    /**
     * Creates a renderer for each Kind on first use.
     */
    private static BlutVeneAnhabenVfxRenderer renderer(BlutVeneAnhabenVfxRenderer.Kind kind) {
        return RENDERERS.computeIfAbsent(kind, BlutVeneAnhabenVfxRenderer::new);
    }

    /**
     * Built once from the data current at the first call.
     */
    private static BlutVeneAnhabenDomeMesh mesh() {
        if (mesh == null) mesh = new BlutVeneAnhabenDomeMesh(BlutVeneAnhabenData.get());
        return mesh;
    }

    /**
     * Rotation taking +Z onto the normalised direction.
     */
    static Quaternionf zAlong(Vec3 direction) {
        Vector3f d = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
        return new Quaternionf().rotationTo(new Vector3f(0, 0, 1), d);
    }

    /**
     * Clearing the level reference makes the next tick see a mismatch and drop all held casts and
     * bursts.
     */
    public static void forgetLevel() {
        activeLevel = null;
    }

    /** System property that forces the non-shader fallback rendering. */
    public static final String FORCE_FALLBACK = "bleachcraft.blutVeneAnhabenFallback";

    /**
     * The shader path needs the reiatsu shader to be active and the FORCE_FALLBACK system property
     * to be unset.
     */
    static boolean reiatsu() {
        return ReiatsuShaderClient.isActive() && !Boolean.getBoolean(FORCE_FALLBACK);
    }
}
