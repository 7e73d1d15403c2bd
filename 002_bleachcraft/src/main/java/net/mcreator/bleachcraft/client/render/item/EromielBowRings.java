package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.render.player.EromielBowDissolve;
import net.mcreator.bleachcraft.client.render.player.EromielBowFloat;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vollstandig.UnderbellyRings;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutscene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Eromiel bow's rings, end bursts and the bowstring around the
 * model's "rings" anchor bone. Without the reiatsu shader it falls back to a
 * flat translucent pass; while dissolving it draws through the deathdealing
 * material instead of the regular one.
 */
public final class EromielBowRings {

    /** Model units per render unit. */
    static final float UNIT = 12.0F;

    /** Name of the anchor bone whose children are the ring and end pieces. */
    static final String ANCHOR = "rings";

    /** Ring parameters shared by the torus and burst meshes. */
    static final VollstandigCutscene.Rings U_RING = new VollstandigCutscene.Rings(
            0.36, 0.145, 0.55, 0.68, 40, 96, 0.46,
            new double[][]
            {
                {0, 0.86},
                {46.0, 0.68},
                {140, 0.22},
                {220.0, 0.22},
                {314.0, 0.68},
            },
            0.3, 0.2, 0.3, 0.07,
            UNIT, new double[3], 0, 0, 0, 0);

    /**
     * Segment counts handed to UnderbellyRings.torus.
     */
    static final int RADIAL = 12;
    static final int TUBULAR = 40;

    /** Amber colour used when the reiatsu shader is not active. */
    static final int FALLBACK_ARGB = 0xffffbf33;

    /** Plain white texture bound for every pass. */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/white.png");

    /** Torus and both burst meshes, built lazily on first use. */
    private static volatile float[][][] meshes;

    static final float STRING_WIDTH = 0.030f;
    /** Render units from center to each string tip. */
    static final float TIP = 2.000f;
    static final float NOCK_REST = 0.200f;
    /** Scale applied to the rest coordinates handed to the deathdealing material. */
    static final float FRONT_SCALE = 0.8f;
    /** Reach of the dissolve front; negated while burning. */
    static final float FRONT_REACH = 1.78f;
    /** Material mode passed to the deathdealing galaxy look. */
    private static final int MODE_TINTED = 6;

    /** A ring or end piece, offset from the anchor pivot in blocks. */
    record Piece(boolean ring, int sign, float x, float y, float z)
    {}

    /**
     * What one drawn bow shows. {@code holderId} is the entity id of the
     * carrying entity, or -1 when there is none.
     *
     * @param amount 0..1 — how far the string has been pulled.
     */
    public record View(boolean strings, boolean firstPerson, float amount, int holderId)
    {
        /**
         * Draws no string and has no holder.
         */
        public static final View NONE = new View(false, false, 0, -1);

        public View(boolean strings, boolean firstPerson, float amount)
        {
            // With no holder id the bow always renders solid.
            this(strings, firstPerson, amount, -1);
        }
    }

    /** Fallback reiatsu colour when no holder entity is found. */
    private static final float[] AMBER = {1, 0.75f, 0.2f};

    private static final float[] WHITE_RGB = {1, 1, 1};
    private static final float[] ORIGIN = {0, 0, 0};
    /** First-person placement in view space. */
    static final Vector3f FIRST_PERSON = new Vector3f(0.0F, -0.42F, -1.05F);
    static final float FIRST_PERSON_SCALE = 0.29999998F;

    private EromielBowRings()
    {
    }

    /** The pulled nock's distance along z, in render units. */
    static float nock(float amount)
    {
        // Pixels to render units: nockPx / 0.87 / 12, so a nockPx of 10.44 gives 1.0. The floating
        // nock in submit uses the same divisor (0.87 × 12 = 10.44).
        return EromielBowFloat.nockPx(amount) / 0.87F / UNIT;
    }

    /** Both string halves running from the tips to the nock for the given pull. */
    static float[][] strings(float amount)
    {
        return stringsTo(nock(amount), 0, 0);
    }

    /**
     * Both string halves running from the tips to an arbitrary nock point,
     * as concatenated position and normal arrays.
     */
    static float[][] stringsTo(float z, float up, float side)
    {
        float[][] left = strip(new float[] {-TIP, 0, 0}, new float[] {side, up, z});
        float[][] right = strip(new float[] {TIP, 0, 0}, new float[] {side, up, z});
        // Each half holds 48 floats, so the joined arrays hold 96. The left half comes first.
        int n = left[0].length;
        float[] pos = new float[n * 2];
        float[] nor = new float[n * 2];
        System.arraycopy(left[0], 0, pos, 0, n);
        System.arraycopy(right[0], 0, pos, n, n);
        System.arraycopy(left[1], 0, nor, 0, n);
        System.arraycopy(right[1], 0, nor, n, n);
        return new float[][] {pos, nor};
    }

    /**
     * Half-width of the square string tube.
     */
    private static final float RING_HALF = 0.015f;

    /**
     * A rectangular tube from one {@code [x,y,z]} to another: four quads with
     * one flat normal per side.
     */
    private static float[][] strip(float[] a, float[] b)
    {
        // The two points must differ. A zero-length segment has no direction to normalize.
        org.joml.Vector3f d = new org.joml.Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]).normalize();
        org.joml.Vector3f u = new org.joml.Vector3f(0, 1, 0).cross(d, new org.joml.Vector3f());
        // A segment parallel to world up makes the cross product vanish, so the x axis is used as
        // the side vector instead.
        if (u.lengthSquared() < 1e-6f) u.set(1, 0, 0);
        u.normalize().mul(RING_HALF);
        // Both side vectors are RING_HALF long, giving a square cross-section 2 × 0.015 = 0.03
        // across.
        org.joml.Vector3f v = d.cross(u, new org.joml.Vector3f()).normalize().mul(RING_HALF);
        org.joml.Vector3f[] side = {
                new org.joml.Vector3f(u).add(v), new org.joml.Vector3f(u).sub(v),
                new org.joml.Vector3f(u).negate().sub(v), new org.joml.Vector3f(u).negate().add(v)
        };
        // Four faces × four corners × three floats = 48 per half.
        float[] pos = new float[4 * 12];
        float[] nor = new float[pos.length];
        int o = 0;
        for (int i = 0; i < 4; i++)
        {
            org.joml.Vector3f p = side[i];
            org.joml.Vector3f q = side[(i + 1) % 4];
            // Each face normal points outward through the middle of the face's two edge corners.
            org.joml.Vector3f n = new org.joml.Vector3f(p).add(q).normalize();
            // Corners run a-p, b-p, b-q, a-q, so every face is one quad with a consistent winding.
            float[][] corners = {
                    {a[0] + p.x, a[1] + p.y, a[2] + p.z}, {b[0] + p.x, b[1] + p.y, b[2] + p.z},
                    {b[0] + q.x, b[1] + q.y, b[2] + q.z}, {a[0] + q.x, a[1] + q.y, a[2] + q.z}
            };
            for (float[] c : corners)
            {
                pos[o] = c[0];
                pos[o + 1] = c[1];
                pos[o + 2] = c[2];
                nor[o] = n.x;
                nor[o + 1] = n.y;
                nor[o + 2] = n.z;
                o += 3;
            }
        }
        return new float[][] {pos, nor};
    }

    /**
     * The anchor's ring_ and end_ children, with pivots relative to the
     * anchor's pivot converted from pixels to blocks.
     */
    static List<Piece> pieces(GeoBone anchor)
    {
        List<Piece> out = new ArrayList<>();
        for (GeoBone child : anchor.children())
        {
            // A child must start with ring_ or end_. Any other child is ignored.
            boolean ring = child.name().startsWith("ring_");
            if (!ring && !child.name().startsWith("end_")) continue;
            // Bone pivots are in pixels, 16 to a block.
            float dx = (child.pivotX() - anchor.pivotX()) / 16f;
            out.add(new Piece(
                    ring,
                    dx < 0 ? -1 : 1,
                    dx,
                    (child.pivotY() - anchor.pivotY()) / 16f,
                    (child.pivotZ() - anchor.pivotZ()) / 16f));
        }
        return out;
    }

    private static float[][][] meshes()
    {
        // The field is read once into a local so the null check and the return see the same array.
        // Without a lock two threads may both build the meshes, and the volatile write publishes a
        // fully built array either way.
        float[][][] m = meshes;
        if (m == null)
            meshes = m = new float[][][] {
                    UnderbellyRings.torus(U_RING.r(), U_RING.tube(), U_RING.flat(), RADIAL, TUBULAR),
                    UnderbellyRings.burst(U_RING, 1),
                    UnderbellyRings.burst(U_RING, -1)
            };
        return m;
    }

    /**
     * Submits the rings and, if shown, the string for one bow, choosing the
     * fallback, dissolve or regular material pass.
     */
    static void submit(GeoBone anchor,
                       PoseStack stack,
                       SubmitNodeCollector tasks,
                       ReiatsuProfileSnapshot profile,
                       ReiatsuRenderContext context,
                       double distanceSq,
                       ReiatsuLightAnchor light,
                       View view)
    {
        List<Piece> pieces = pieces(anchor);
        // With no ring or end children nothing is drawn, not even the string.
        if (pieces.isEmpty()) return;

        var dissolve = dissolveFrame(view, context);
        // This returns before the pose push, so a hidden bow touches neither the stack nor the
        // collector.
        if (dissolve.phase() == EromielBowDissolve.Phase.HIDDEN) return;

        float[][][] mesh = meshes();
        // Outside first person the string follows the floating arrow's nock when there is one.
        float[] drawn = view.firstPerson() ? null : EromielBowFloat.currentNock();
        // Equals 0.87 × UNIT, the conversion nock() applies, so a floating nock and a pulled nock
        // land in the same units.
        float px = 10.440001F;
        float[][] strings = !view.strings() ? null :
                drawn != null ? stringsTo(drawn[0] / px, drawn[1] / px, drawn[2] / px) :
                        strings(view.amount());
        stack.pushPose();
        try
        {
            if (view.firstPerson())
            {
                // The model-view is inverted so the rings are placed directly in view space, 1.05
                // ahead and 0.42 below the eye, whatever the incoming pose was.
                Matrix4f placed = new Matrix4f(RenderSystem.getModelViewStack())
                        .invert()
                        .translate(FIRST_PERSON)
                        .scale(FIRST_PERSON_SCALE);
                stack.last().pose().set(placed);
                // The normal matrix is rebuilt from the replaced pose so lighting follows the new
                // placement.
                stack.last().normal().set(placed.normal(new Matrix3f()));
            }
            if (!ReiatsuShaderClient.isActive())
            {
                // Fallback colour with the dissolve opacity as alpha.
                int alpha = Math.round(255.0f * dissolve.opacity());
                // Only the RGB of FALLBACK_ARGB is kept. Its own alpha byte is replaced.
                int argb = (alpha << 24) | (FALLBACK_ARGB & 0x00ffffff);
                tasks.submitCustomGeometry(
                        stack,
                        RenderTypes.entityTranslucent(WHITE),
                        (pose, buffer) -> emit(pose, buffer, pieces, mesh, strings, argb));
                // The finally block still pops the pose on this early return.
                return;
            }
            // Any phase other than SOLID goes through the dissolve front, because HIDDEN has
            // already returned.
            if (dissolve.phase() != EromielBowDissolve.Phase.SOLID)
            {
                submitFront(stack, tasks, context, distanceSq, view, dissolve, pieces, mesh, strings);
                return;
            }
            ReiatsuMaterialState material =
                    ReiatsuMaterialState.resolve(
                            ReiatsuReduxRouting.UNDERBELLY_BOW,
                            profile,
                            0xffbf33);
            tasks.submitSpecial(
                    ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(
                            stack.last().copy(),
                            WHITE,
                            material,
                            context,
                            (pose, buffer) -> emit(pose, buffer, pieces, mesh, strings, 0xffffffff),
                            distanceSq,
                            "eromiel_bow|" + context,
                            ReiatsuSparkleEmitter.none(),
                            ReiatsuLightSource.origin(),
                            light));
        } finally
        {
            stack.popPose();
        }
    }

    /**
     * Dissolve state for this bow at the current partial game time. It is SOLID whenever it cannot
     * be looked up.
     */
    static EromielBowDissolve.Frame dissolveFrame(View view, ReiatsuRenderContext context)
    {
        // A bow with no holder, or one drawn in the GUI, never dissolves.
        if (view.holderId() < 0 || context == ReiatsuRenderContext.GUI) return EromielBowDissolve.Frame.SOLID;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return EromielBowDissolve.Frame.SOLID;
        // The partial tick keeps the dissolve smooth between game ticks.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return EromielBowDissolve.frame(view.holderId(), now);
    }

    private static void submitFront(PoseStack stack,
                                    SubmitNodeCollector tasks,
                                    ReiatsuRenderContext context,
                                    double distanceSq,
                                    View view,
                                    EromielBowDissolve.Frame dissolve,
                                    List<Piece> pieces,
                                    float[][][] mesh,
                                    float[][] strings)
    {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or a holder entity, the fixed amber colour is used.
        Entity holder = mc.level == null ? null : mc.level.getEntity(view.holderId());
        float[] rgb = holder == null ? AMBER : DeathdealingLook.reiatsu(holder);
        // Wrapping to one 24000-tick day keeps the float small. The clock runs 0..1200 seconds and
        // then restarts.
        float time = mc.level == null ? 0.0f : ((mc.level.getGameTime() % 24_000L) / 20.0f);
        boolean burn = dissolve.phase() == EromielBowDissolve.Phase.BURN;
        // The front is kept just below 1.
        float form = Math.clamp(dissolve.front(), 0.0f, 0.999f);
        DeathdealingMaterial material =
                DeathdealingLook.galaxy(
                                (pose, buffer) -> emitRest(pose, buffer, pieces, mesh, strings),
                                WHITE,
                                MODE_TINTED,
                                time,
                                1.0f,
                                form,
                                0,
                                0,
                                0,
                                0,
                                ORIGIN,
                                1.0f,
                                false,
                                rgb,
                                WHITE_RGB,
                                0.0f)
                        .set(2, 0.0f, 0.0f, 0.0f, burn ? -FRONT_REACH : FRONT_REACH)
                        .rgb(3, rgb, 0)
                        .writesSceneDepth(context == ReiatsuRenderContext.WORLD)
                        .bridgeDepthPrepass(true)
                        .build();
        tasks.submitSpecial(
                ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(
                        stack.last().copy(),
                        WHITE,
                        DeathdealingRender.state(rgb),
                        context,
                        material,
                        distanceSq,
                        "eromiel_bow_dissolve|" + (burn ? "burn" : "form") + "|" + context));
    }

    /**
     * Draws the same geometry as emit, but encodes each vertex's rest position for the
     * deathdealing material.
     */
    private static void emitRest(PoseStack.Pose pose,
                                 VertexConsumer buffer,
                                 List<Piece> pieces,
                                 float[][][] mesh,
                                 float[][] strings)
    {
        for (Piece piece : pieces)
        {
            Matrix4f m = new Matrix4f(pose.pose())
                    .translate(piece.x(), piece.y(), piece.z())
                    .scale(0.75F);
            float[][] g = piece.ring() ? mesh[0] : piece.sign() > 0 ? mesh[1] : mesh[2];
            // Piece offset in the mesh's unscaled units (inverse of the 0.75 scale).
            float k = 1.3333334F;
            emitRest(buffer, m, g[0], g[1], piece.x() * k, piece.y() * k, piece.z() * k);
        }
        if (strings != null)
            emitRest(buffer, new Matrix4f(pose.pose()).scale(0.75F), strings[0], strings[1], 0.0f, 0.0f, 0.0f);
    }

    /** Emits vertices whose overlay and light carry the rest position for the deathdealing material. */
    private static void emitRest(VertexConsumer buffer,
                                 Matrix4f m,
                                 float[] pos,
                                 float[] nor,
                                 float ox,
                                 float oy,
                                 float oz)
    {
        Matrix3f n = m.normal(new Matrix3f());
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        for (int i = 0; i < pos.length; i += 3)
        {
            m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
            n.transform(nor[i], nor[i + 1], nor[i + 2], q);
            // Near-zero normals are left as they are instead of being normalized.
            if (q.lengthSquared() > 1e-12f) q.normalize();
            buffer.addVertex(
                    p.x,
                    p.y,
                    p.z,
                    0xffffffff,
                    0.0f,
                    0.0f,
                    DeathdealingRender.restOverlay((ox + pos[i]) * FRONT_SCALE, (oy + pos[i + 1]) * FRONT_SCALE),
                    DeathdealingRender.restLight((oz + pos[i + 2]) * FRONT_SCALE),
                    q.x,
                    q.y,
                    q.z);
        }
    }

    /**
     * Draws every piece and the string with one ARGB colour. This is used by both the fallback
     * pass and the regular material pass.
     */
    private static void emit(PoseStack.Pose pose,
                             VertexConsumer buffer,
                             List<Piece> pieces,
                             float[][][] mesh,
                             float[][] strings,
                             int argb)
    {
        for (Piece piece : pieces)
        {
            // Move to the piece's pivot, then apply the shared render scale.
            Matrix4f m = new Matrix4f(pose.pose())
                    .translate(piece.x(), piece.y(), piece.z())
                    .scale(0.75F);
            Matrix3f n = m.normal(new Matrix3f());
            // Rings use the torus; end pieces use the burst facing their side.
            float[][] g = piece.ring() ? mesh[0] : piece.sign() > 0 ? mesh[1] : mesh[2];
            // Rings use the torus, end pieces on the +x side use mesh[1], and those on the -x side
            // use mesh[2].
            UnderbellyRings.emit(buffer, m, n, g[0], g[1], argb);
        }
        // The string is drawn from the anchor's origin without a piece offset.
        if (strings != null)
        {
            Matrix4f m = new Matrix4f(pose.pose()).scale(0.75F);
            UnderbellyRings.emit(buffer, m, m.normal(new Matrix3f()), strings[0], strings[1], argb);
        }
    }
}
