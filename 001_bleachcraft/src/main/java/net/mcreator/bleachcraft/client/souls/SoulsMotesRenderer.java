package net.mcreator.bleachcraft.client.souls;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The souls mote.
 *
 * <p>A small spinning cube that floats up to a hover height above the ground below it, bobs while idle,
 * and carries orbiting satellite cubes. While homing to the player it leaves a short trail of ghost cubes
 * and shrinks as it gets close. The boss remnant (REMNANT) stays at its spawn height, turns slowly,
 * always has six satellites and adds a vertical column of light.
 *
 * <p>Motes are only drawn for their owner. The cores and glows go through the vanilla emissive and
 * additive paths; when the Reiatsu shader is active the cores and column segments are also submitted
 * through {@link ReiatsuSubmissions}, otherwise the remnant column is drawn with the vanilla path.
 */
public final class SoulsMotesRenderer extends EntityRenderer<SoulsPickupEntity, SoulsMotesRenderer.State> {

    /** The texture: a white cube, tinted per vertex. */
    static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/souls_cube.png");

    /** The mote core: translucent + emissive. */
    private static final RenderType CORE = RenderTypes.entityTranslucentEmissive(WHITE);

    /** Additive glow halo. */
    static RenderType glow() {
        return VfxGlowMaterials.additive(WHITE);
    }

    /** Submission order of the cores; glows follow at +1 and the Reiatsu pass at +2. */
    private static final int ORDER = 36;

    /** Per-entity track (trail + floating), kept on the client only. */
    static final class Track {
        final Vec3 spawn;
        final double hoverY;
        final double phase;
        /**
         * A value of -1 means not homing. Otherwise it holds the age in ticks at which homing
         * started.
         */
        double homingSince = -1.0;
        Vec3 last;
        /** History of world positions for the comet trail, newest first. */
        final java.util.ArrayDeque<double[]> path = new java.util.ArrayDeque<>();

        Track(Vec3 spawn, double hoverY, double phase) {
            this.spawn = spawn;
            this.hoverY = hoverY;
            this.phase = phase;
            this.last = spawn;
        }

        /** Record the position at time t (samples at least 0.01 s apart; short memory). */
        void record(double t, Vec3 pos) {
            double[] head = path.peekFirst();
            // At most one sample is kept per 0.01 s, so with 64 samples the history covers at
            // least 0.64 s.
            if (head == null || t - head[0] >= 0.01) {
                path.addFirst(new double[]{t, pos.x, pos.y, pos.z});
            }
            while (path.size() > 64) path.removeLast(); // keep at most 64 samples
        }

        /** Position t seconds ago (or the oldest known, if there is none so old). */
        Vec3 at(double now, double ago) {
            double target = now - ago;
            double[] newer = null;
            for (double[] p : path) {
                if (p[0] <= target) {
                    if (newer == null) return new Vec3(p[1], p[2], p[3]);
                    // k is where the target falls between the older sample p and the newer one.
                    // For example, p at 1.00, newer at 1.02 and target 1.01 gives k = 0.5. The
                    // 1e-6 floor prevents division by zero when timestamps are equal.
                    double k = (target - p[0]) / Math.max(1e-6, newer[0] - p[0]);
                    return new Vec3(p[1] + (newer[1] - p[1]) * k, p[2] + (newer[2] - p[2]) * k,
                            p[3] + (newer[3] - p[3]) * k);
                }
                newer = p;
            }
            // If every sample is newer than the target, this returns the oldest sample. If the
            // history is empty, it returns last.
            return newer == null ? last : new Vec3(newer[1], newer[2], newer[3]);
        }
    }

    /** Tracks per mote; weak keys, so a track goes away with its entity. */
    private static final Map<SoulsPickupEntity, Track> TRACKS = new WeakHashMap<>();

    private static ReiatsuMaterialState material;

    public SoulsMotesRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F; // no shadow: it floats
    }

    /** Is it mine? Each player only sees their own drops. */
    static boolean ownedByLocalPlayer(SoulsPickupEntity e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer self = mc.player;
        UUID owner = e.owner();
        return self != null && owner != null && owner.equals(self.getUUID());
    }

    /** The last position at which the mote was drawn, or null if it has no track. */
    static Vec3 lastSeen(SoulsPickupEntity e) {
        Track t = TRACKS.get(e);
        return t == null ? null : t.last;
    }

    /** Visible size of the mote. */
    static double size(SoulsPickupEntity e) {
        return e.kind() == SoulsPickupEntity.Kind.REMNANT
                ? SoulsMotesMath.remnantSize(e.amount())
                : SoulsMotesMath.killSize(e.amount());
    }

    @Override
    public boolean shouldRender(SoulsPickupEntity e, Frustum frustum, double camX, double camY, double camZ) {
        if (!ownedByLocalPlayer(e)) return false;
        double distSq = e.distanceToSqr(camX, camY, camZ);
        // Hidden beyond 96 blocks (96 squared = 9216).
        if (distSq > 9216.0) return false;
        // Culling box padded by another 0.5 on all sides.
        return frustum.isVisible(getBoundingBoxForCulling(e).inflate(0.5));
    }

    /** The mote's culling box: bob envelope ±1.5 plus the settle down to the hover floor. */
    @Override
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(SoulsPickupEntity e) {
        net.minecraft.world.phys.AABB box = e.getBoundingBox(), env = box.inflate(1.5);
        // Remnant: the column spans from 1 block below to 7 blocks above the mote.
        return e.kind() == SoulsPickupEntity.Kind.REMNANT
                ? env.expandTowards(0.0, 7.0, 0.0)
                         .expandTowards(0.0, -1.0, 0.0)
                : env.expandTowards(0.0, -4.0, 0.0);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SoulsPickupEntity e, State s, float partialTick) {
        super.extractRenderState(e, s, partialTick);
        s.cores = new java.util.ArrayList<>();
        s.glows = new java.util.ArrayList<>();
        s.columnCore.clear(); s.columnGlow.clear(); s.columnLate.clear();

        // Strangers see nothing.
        if (!ownedByLocalPlayer(e)) return;

        final boolean remnant = e.kind() == SoulsPickupEntity.Kind.REMNANT;
        final double size = size(e);
        // Remnant tracks keep the spawn height as the hover height, so the pickup-only drag stays
        // zero for them. The phase comes from the entity id times 0.618 modulo 1, turned into an
        // angle in [0, 2π), so neighbouring motes bob and spin out of step.
        final double p = e.getPosition(partialTick).x, q = e.getPosition(partialTick).y, r = e.getPosition(partialTick).z;
        // Remnant: stays at the spawn height; pickup: floats to the hover height above the ground.
        Track track = TRACKS.computeIfAbsent(e, en -> new Track(
                new Vec3(p, q, r),
                remnant ? q : SoulsMotesMath.hoverY(q, groundTop(en.level(), new Vec3(p, q, r)), size),
                (en.getId() * 0.618 % 1.0) * Math.PI * 2.0));
        final double age = e.ageTicks(partialTick) / 20.0;
        final boolean homing = e.homing();
        // homingSince holds the age in ticks when homing began, and -1 means not homing. Dropping
        // out of homing resets it, so a later homing run restarts the shrink and unsettle curves
        // from zero.
        if (homing && track.homingSince < 0) track.homingSince = e.ageTicks(partialTick);
        else if (!homing) track.homingSince = -1;
        final double homingAge = homing ? (e.ageTicks(partialTick) - track.homingSince) / 20.0 : 0.0;

        // Drag to the hover floor (pickup only), undone again while homing.
        Vec3 drag = Vec3.ZERO;
        if (!remnant) {
            // The drag only offsets the render position. The entity itself never moves to the
            // hover floor.
            drag = new Vec3(0.0, (track.hoverY - track.spawn.y) * SoulsMotesMath.settle(age), 0.0);
            if (homing) drag = drag.scale(SoulsMotesMath.unsettle(homingAge));
        }
        // Breathing float, paused while homing.
        double bob = homing ? 0 : SoulsMotesMath.bob(age, track.phase);
        drag = drag.add(0, bob, 0);
        // worldPos is the drawn position, drag included. It feeds lastSeen, the trail history and
        // the Reiatsu light position.
        Vec3 worldPos = new Vec3(p, q, r).add(drag);
        track.last = worldPos;
        track.record(age, worldPos); // feeds the comet trail

        // Size pops in; while homing the remnant shrinks to no less than 45%, and every mote shrinks near the player.
        float edge = (float) (SoulsMotesMath.pop(age) * size);
        // Without the 0.45 floor, remnantShrink would take the core down to nothing while the
        // column is still fading.
        if (remnant && homing) edge *= (float) Math.max(0.45, SoulsMotesMath.remnantShrink(homingAge));
        if (homing) {
            net.minecraft.client.player.LocalPlayer self = net.minecraft.client.Minecraft.getInstance().player;
            // Distance is measured to a point 60% of the player's height above their feet, roughly
            // the chest.
            if (self != null) edge *= (float) SoulsMotesMath.homingShrink(worldPos.distanceTo(self.getPosition(partialTick).add(0, self.getBbHeight() * 0.6, 0)));
        }
        float h = edge / 2f;

        // Tumble: remnant = slow, fixed tilt; pickup = faster spin with a wobbling tilt.
        Quaternionf spin = remnant
                ? new Quaternionf().rotateY((float) (age * 1.4 * 0.45)).rotateX((float) Math.toRadians(35)).rotateZ((float) Math.toRadians(45))
                : new Quaternionf().rotateY((float) (age * 1.4 + track.phase)).rotateX((float) Math.toRadians(25 + 10 * Math.sin(age * 1.3)));
        // Cubes are placed relative to the entity origin, so the drag offset becomes their centre.
        // Trail ghosts are converted into the same frame below.
        Vector3f centre = new Vector3f((float) drag.x, (float) drag.y, (float) drag.z);

        // Core + glow.
        addCube(s, centre, h, spin, 1.0f);

        // Satellites orbiting in 3D (remnant: 6; pickup: depending on the amount).
        int n = remnant ? 6 : SoulsMotesMath.satellites(e.amount());
        for (int i = 0; i < n; i++) {
            // Satellites are spaced evenly at 2π/n apart and rotate together over time.
            double ang = age * (remnant ? 0.9 : 2.1) + i * Math.PI * 2 / n + track.phase;
            double rad = edge * (remnant ? 1.25 : 1.15) + 0.12;
            double lift = Math.sin(ang * 1.7 + i) * edge * 0.35; // 3D orbit, not a flat ring
            Vector3f c = new Vector3f(
                    (float) (drag.x + Math.cos(ang) * rad),
                    (float) (drag.y + lift),
                    (float) (drag.z + Math.sin(ang) * rad));
            addCube(s, c, (float) (h * 0.28), new Quaternionf().rotateXYZ((float) ang, (float) ang * 1.3f, 0f), 0.85f);
        }

        // Trail (only while homing): ghosts placed at earlier positions along the path.
        if (homing) {
            for (int i = 1; i <= 6; i++) {
                // Ghosts sit 0.04 s apart, covering 0.24 s in all. at() interpolates between
                // recorded samples, so a ghost stays smooth even when the frame rate is below the
                // sample spacing.
                Vec3 ghost = track.at(age, i * 0.04).subtract(new Vec3(p, q, r));
                float k = (float) SoulsMotesMath.trailScale(i);
                addCube(s, new Vector3f((float) ghost.x, (float) ghost.y, (float) ghost.z),
                        h * k, spin, 1.0f - i * 0.12f);
            }
        }

        // The remnant column of light: turns slowly; while homing it fades out with the mote.
        if (remnant) {
            float fade = homing ? (float) SoulsMotesMath.remnantShrink(homingAge) : 1.0f;
            if (fade > 0) {
                // A thin inner core and a wider glow, plus tapering segments for the Reiatsu pass.
                float Lc = 7f, y0c = -1f;
                Vector3f mid = new Vector3f(0, (Lc + y0c) / 2f, 0);
                // The column runs from y = -1 to 7 relative to the mote, so its centre is at 3
                // with a half-height of 4. This matches the culling box.
                float hc = (Lc - y0c) / 2f;
                float innerH = 0.06f, outerH = 0.275f;
                Quaternionf spinC = new Quaternionf().rotateY((float) (age * 0.3));
                s.columnCore.add(new SoulsCubes.Cube(mid, new Vector3f(innerH, hc, innerH), spinC,
                        SoulsCubes.argb(0.9f * fade, SoulsMotesMath.CORE_RGB), SoulsCubes.argb(0.0f, SoulsMotesMath.CORE_RGB), false));
                s.columnGlow.add(new SoulsCubes.Cube(mid, new Vector3f(outerH, hc, outerH), spinC,
                        SoulsCubes.scaleRgb(0xFF31D4F0, 0.55f * fade), 0xFF000000, false));
                int seg = 8;
                for (int i = 0; i < seg; i++) {
                    float a0 = y0c + (Lc - y0c) * i / seg, a1 = y0c + (Lc - y0c) * (i + 1) / seg;
                    // The segment radius tapers from 0.096 at the bottom (0.12·1.6/2) to 0.018 at
                    // the top (0.12·0.3/2). seg - 1 makes the last segment reach the full taper.
                    float rs = (float) (0.12 * (1.6 - 1.3 * i / (seg - 1)) / 2) * fade;
                    s.columnLate.add(new SoulsCubes.Cube(new Vector3f(0, (a0 + a1) / 2f, 0),
                            new Vector3f(rs, (a1 - a0) / 2f, rs), spinC, 0xFFFFFFFF, -1, false));
                }
            }
        }

        s.lightX = worldPos.x;
        s.lightY = worldPos.y;
        s.lightZ = worldPos.z;
        s.size = size;
    }

    private static void addCube(State s, Vector3f centre, float half, Quaternionf rot, float brightness) {
        // Near-zero cubes are skipped, so a fully shrunk mote adds no cores. submit then draws
        // nothing, including the column.
        if (half <= 0.0001f) return;
        // Pale blue core + blue glow; brightness only dims the glow.
        s.cores.add(SoulsCubes.Cube.of(centre, half, rot, SoulsCubes.argb(1.0f, SoulsMotesMath.CORE_RGB)));
        s.glows.add(SoulsCubes.Cube.of(centre, half * 1.35f, rot, SoulsCubes.scaleRgb(0xFF31D4F0, 0.6f * brightness)));
        s.glows.add(SoulsCubes.Cube.of(centre, half * 1.9f, rot, SoulsCubes.scaleRgb(0xFF31D4F0, 0.16f * brightness)));
    }

    /** Top of the first collision surface at or below the mote, NaN if none within range. */
    static double groundTop(net.minecraft.world.level.Level level, Vec3 at) {
        if (level == null) return Double.NaN;
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // The scan goes from the block containing the mote down to floor(y - 4) - 1. That is about
        // five blocks, matching the -4 expansion of the culling box.
        for (int wy = (int) Math.floor(at.y); wy >= Math.floor(at.y - 4.0) - 1; wy--) {
            pos.set(Math.floor(at.x), wy, Math.floor(at.z));
            net.minecraft.world.phys.shapes.VoxelShape sh = level.getBlockState(pos).getCollisionShape(level, pos);
            if (sh.isEmpty()) continue;
            double top = wy + sh.max(net.minecraft.core.Direction.Axis.Y);
            // A surface above the mote is skipped; this covers a partial block such as a slab the
            // mote sits inside. The scan then keeps looking lower.
            if (top <= at.y + 1e-6) return top;
        }
        return Double.NaN;
    }

    /**
     * The material is built once on first use and then shared by every mote.
     */
    private static ReiatsuMaterialState material() {
        if (material == null) {
            ReiatsuShaderDescriptor d = new ReiatsuShaderDescriptor(
                    ReiatsuShaderDescriptor.ColorSource.ENTITY,
                    ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
                    true, false, true, 1.2f, 0.0f, 4.0f, 0.8f,
                    ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.0f,
                    ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
                    0x7CEFFF, ReiatsuConsumerRole.GENERIC);
            material = ReiatsuMaterialState.resolve(
                    d, ReiatsuProfileSnapshot.parityColor(0x7CEFFF), 0x7CEFFF);
        }
        return material;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Nothing is drawn unless extraction produced a mote (cores == null → not extracted; empty → not owned or too small).
        if (s.cores != null && !s.cores.isEmpty()) {
            // The lists are copied because the geometry callbacks may run after the state is
            // refilled for the next frame.
            List<SoulsCubes.Cube> cores = List.copyOf(s.cores);
            List<SoulsCubes.Cube> glows = List.copyOf(s.glows);
            collector.order(ORDER).submitCustomGeometry(pose, CORE, (last, buf) -> SoulsCubes.write(buf, last, cores));
            collector.order(ORDER + 1).submitCustomGeometry(pose, glow(), (last, buf) -> SoulsCubes.write(buf, last, glows));

            if (ReiatsuShaderClient.isActive()) {
                // Reiatsu pass on the cores + column segments.
                List<SoulsCubes.Cube> late = new java.util.ArrayList<>(cores);
                late.addAll(s.columnLate);
                ReiatsuSubmissions.submitWorld(collector, ORDER + 2, pose, WHITE, material(), s.distanceToCameraSq,
                        "souls_pickup", s.lightX, s.lightY, s.lightZ, "",
                        net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource.origin(),
                        (last, buf) -> SoulsCubes.write(buf, last, late));
            } else if (!s.columnCore.isEmpty()) {
                // Shader off: the remnant column is drawn with the vanilla core and glow.
                List<SoulsCubes.Cube> col = List.copyOf(s.columnCore);
                List<SoulsCubes.Cube> colG = List.copyOf(s.columnGlow);
                collector.order(ORDER).submitCustomGeometry(pose, CORE, (last, buf) -> SoulsCubes.write(buf, last, col));
                collector.order(ORDER + 1).submitCustomGeometry(pose, glow(), (last, buf) -> SoulsCubes.write(buf, last, colG));
            }
        }
        // The superclass submit runs for every state, even when no mote geometry was produced.
        super.submit(s, pose, collector, camera);
    }

    /**
     * Render state: the mote geometry precomputed in the extractor (the submission only writes it out).
     *
     * <p>Every mote fills {@link #cores} and {@link #glows}. The remnant additionally fills
     * {@link #columnCore} and {@link #columnGlow} (drawn when the Reiatsu shader is off) and
     * {@link #columnLate} (drawn with the Reiatsu pass when it is on).
     */
    public static final class State extends EntityRenderState {
        List<SoulsCubes.Cube> cores;  // cores of the mote, satellites and trail
        List<SoulsCubes.Cube> glows;  // glow shells around the cores

        /** Remnant column (core + glow), drawn without the Reiatsu shader. */
        final List<SoulsCubes.Cube> columnCore = new java.util.ArrayList<>();
        final List<SoulsCubes.Cube> columnGlow = new java.util.ArrayList<>();
        /** Remnant column segments for the Reiatsu pass. */
        final List<SoulsCubes.Cube> columnLate = new java.util.ArrayList<>();

        double lightX;
        double lightY;
        double lightZ;
        double size;
    }
}
