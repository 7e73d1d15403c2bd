package net.mcreator.bleachcraft.client.arrancar;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.item.TiburonResWeaponItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client side of the "released weapon form". A game-time window per player
 * during which the held Tiburon weapon is re-rendered through the deathdealing
 * galaxy shader, driven by a progress dial. UUID-keyed; stale windows are
 * reaped when read. Cosmetic only.
 */
public final class ReleasedWeaponForm {

    /** Galaxy shader mode used for the form. */
    private static final int MODE_TINTED = 6;
    /** Scale applied to the along/across coordinates carried in the overlay slots. */
    private static final float FRONT_SCALE = 1.6f;
    /** Last value of material slot 2. */
    private static final float REACH = 1.78f;
    private static final float GLOW = 1.0f;
    /** Galaxy origin. */
    private static final float[] ORIGIN = {0.0f, 0.0f, 0.0f};
    /** Untinted colour. */
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    /** One window: starts at {@code start} (client game-time) and runs for
     *  {@code length} ticks. */
    private record Form(double start, double length) {}

    private static final Map<UUID, Form> FORMS = new ConcurrentHashMap<>();

    private ReleasedWeaponForm() {
    }

    public static void start(UUID holder, double startGameTime, double lengthTicks) {
        // Written as !(x > 0) so NaN lengths are rejected as well as zero and negative ones.
        if (holder == null || !(lengthTicks > 0.0)) {
            return;
        }
        FORMS.put(holder, new Form(startGameTime, lengthTicks));
    }

    public static void clear(UUID holder) {
        if (holder != null) {
            FORMS.remove(holder);
        }
    }

    /**
     * The form's progress for {@code holder} at {@code gameTime}: -1 when no
     * window is running, otherwise the elapsed fraction clamped to 0..1. A
     * window that has ended, or that starts implausibly far in the future, is
     * removed in place.
     */
    static float front(UUID holder, double gameTime) {
        Form f = holder == null ? null : FORMS.get(holder);
        if (f == null) {
            return -1f;
        }
        // Windows starting over 400 ticks ahead are dropped along with expired ones, for example
        // if the game clock jumps back. The two-argument remove leaves alone a newer window put in
        // since the read.
        if (gameTime >= f.start + f.length || f.start - gameTime > 400.0) {
            FORMS.remove(holder, f);
            return -1f;
        }
        // Example: start 100, length 40, time 110 gives 0.25. Times before start clamp to 0.
        return (float) Math.clamp((gameTime - f.start) / f.length, 0.0, 1.0);
    }

    /** Only Tiburon weapons take the released form. */
    private static boolean forms(ItemStack stack) {
        return stack != null && stack.getItem() instanceof TiburonResWeaponItem;
    }

    /**
     * Wraps the collector so that, while a form window runs for {@code owner},
     * hand-held {@code submitItem} batches of the weapon are re-emitted as a
     * special {@link ReiatsuSubmitNode}; every other call is forwarded
     * unchanged.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector real, LivingEntity owner,
                                           ItemStack stack, PoseStack.Pose handPose) {
        // Falls back to the plain collector when the shader is off or a colour output override is
        // set.
        if (owner == null || !forms(stack)
                || !ReiatsuShaderClient.isActive() || RenderSystem.outputColorTextureOverride != null) {
            return real;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return real;
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Partial tick makes progress smooth between ticks; the same clock is used that front
        // compares against.
        float front = front(owner.getUUID(), mc.level.getGameTime() + partial);
        if (front < 0.0f) {
            return real;
        }
        // Snapshot the hand pose; the proxy is invoked later.
        Matrix4f handPose2 = new Matrix4f(handPose.pose());
        float[] reiatsu = DeathdealingLook.reiatsu(owner);
        double nodeDistanceSq = (mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null
                && mc.gameRenderer.mainCamera().isInitialized())
                ? owner.position()
                    .distanceToSqr(mc.gameRenderer.mainCamera().position())
                : 0.0;
        // seconds within the day, for the shader animation
        float time = (mc.level.getGameTime() % 24000L + partial) / 20.0f;
        return (SubmitNodeCollector) Proxy.newProxyInstance(
                SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class},
                (Object p, Method method, Object[] args) -> {
                    // Matches by name and argument count; any other submitItem overload or a
                    // changed signature falls through to forwarding.
                    if (method.getName().equals("submitItem") && args != null && args.length == 8) {
                        @SuppressWarnings("unchecked")
                        List<BakedQuad> quads = (List<BakedQuad>) args[6];
                        if (submit(real, (PoseStack) args[0], (ItemDisplayContext) args[1],
                                (int) args[2], quads, handPose2, front, reiatsu, nodeDistanceSq, time)) {
                            return null; // intercepted: the special node stands in for this baked batch
                        }
                    }
                    return invoke(method, real, args);
                });
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception so callers see it unwrapped, as if real had been
            // called directly.
            throw e.getCause();
        }
    }

    /** Re-emit a held weapon's quads as a {@link ReiatsuSubmitNode}. Returns
     *  true if the node was submitted, false to leave the quads to the vanilla
     *  path (GUI, not a held item, or no geometry). */
    private static boolean submit(SubmitNodeCollector real, PoseStack poseStack, ItemDisplayContext context,
                                  int light, List<BakedQuad> quads, Matrix4f handPose,
                                  float front, float[] reiatsu, double distanceSq, float time) {
        if (quads.isEmpty() || !hand(context)) {
            return false;
        }
        ReiatsuRenderContext ctx = ReiatsuRenderContext.forItemPass(context, false);
        if (ctx == ReiatsuRenderContext.GUI) {
            return false; // never re-skin an inventory icon
        }
        // Assumes every quad in the batch shares the first quad's atlas.
        Identifier atlas = quads.getFirst().materialInfo().sprite().atlasLocation();

        Matrix4f item = new Matrix4f(poseStack.last().pose());
        // Where the hand sits in the item's own frame, so the end nearest the
        // hand can be found whatever space the quads are in.
        Vector3f handAt = new Matrix4f(item).invert().mul(handPose)
                .transformPosition(0.0f, 0.0f, 0.0f, new Vector3f());
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (BakedQuad q : quads) {
            for (int c = 0; c < 4; c++) {
                Vector3fc p = q.position(c);
                for (int a = 0; a < 3; a++) {
                    min[a] = Math.min(min[a], p.get(a));
                    max[a] = Math.max(max[a], p.get(a)); // read-only: never mutate a BakedQuad
                }
            }
        }
        // On a tie the lower axis wins, since only a strictly longer axis replaces it.
        int ax = 0; // longest axis of the model's bounds
        for (int a = 1; a < 3; a++) {
            if ((max[a] - min[a]) > (max[ax] - min[ax])) {
                ax = a;
            }
        }
        int cx = (ax + 1) % 3; // the next axis, used for the across coordinate
        // Floor of 0.0001 avoids dividing by zero on a flat model.
        float length = Math.max(0.0001f, max[ax] - min[ax]);

        // Orient along the longest axis so that 0 is the end nearest the hand.
        boolean gripPlus = Math.abs(handAt.get(ax) - min[ax]) <= Math.abs(handAt.get(ax) - max[ax]);
        float gripD = gripPlus ? min[ax] : max[ax];
        float dDir = gripPlus ? 1.0f : -1.0f;

        float cy = (min[cx] + max[cx]) * 0.5f;
        int litColour = lit(light);
        // Captured copy of ax for the lambda, which needs an effectively final value.
        int depthAxis = ax;
        BiConsumer<PoseStack.Pose, VertexConsumer> geometry = (pose, buf) -> {
            Matrix4f m = pose.pose();
            Vector3f v = new Vector3f();
            Vector3f n = new Vector3f();
            for (BakedQuad q : quads) {
                Vector3fc normal = q.direction().getUnitVec3f();
                for (int c = 0; c < 4; c++) {
                    Vector3fc p = q.position(c);
                    // 0 = hand end -> 1 = far end, along the longest axis
                    float depth = Math.clamp((p.get(depthAxis) - gripD) * dDir / length, -1.0f, 1.05f);
                    // offset across the model from its centre
                    float boost = Math.clamp((p.get(cx) - cy) / length, -0.5f, 0.5f);
                    m.transformPosition(p.x(), p.y(), p.z(), v);
                    pose.transformNormal(normal.x(), normal.y(), normal.z(), n);
                    // Real quad UVs keep the item's own texels; the along/across
                    // coordinates ride the overlay slots as shader input.
                    long uv = q.packedUV(c);
                    buf.addVertex(v.x, v.y, v.z, litColour,
                            UVPair.unpackU(uv), UVPair.unpackV(uv),
                            DeathdealingRender.restOverlay(depth * FRONT_SCALE, boost * FRONT_SCALE),
                            DeathdealingRender.restLight(0.0f), n.x, n.y, n.z);
                }
            }
        };

        // The progress dial drives the galaxy material; scene depth is written
        // only in the world context.
        float form = Math.clamp(front, 0.0f, 0.999f);
        DeathdealingMaterial material = DeathdealingLook.galaxy(geometry, atlas, MODE_TINTED, time,
                        GLOW, form, 0.0f, 0.0f, 0.0f, 0.0f, ORIGIN, 1.0f, false, reiatsu, WHITE, 0.0f)
                .set(2, 0.0f, 0.0f, 0.0f, REACH)
                .rgb(3, reiatsu, 0.0f)
                .writesSceneDepth(ctx == ReiatsuRenderContext.WORLD)
                .bridgeDepthPrepass(true)
                .build();
        real.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(poseStack.last(), atlas, DeathdealingRender.state(reiatsu),
                        ctx, material, distanceSq, "released_weapon_form|" + atlas + "|" + ctx));
        return true;
    }

    /** The hand-held display contexts. */
    private static boolean hand(ItemDisplayContext c) {
        return c == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || c == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || c == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || c == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    }

    /** Opaque greyscale tint from the packed light (the brighter of block and
     *  sky light). */
    private static int lit(int packedLight) {
        // Block light is bits 4-7 and sky light bits 20-23. Example: block 15 gives c = 255; both
        // 0 give c = round(76.5) = 77.
        int block = (packedLight & 0xFFFF) >> 4 & 0xF;
        int sky = packedLight >>> 20 & 0xF;
        int c = Math.round(255.0f * (0.3f + 0.7f * Math.max(block, sky) / 15.0f));
        // Alpha is forced opaque and the same level goes into R, G and B, giving grey.
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    public static void clearAll() {
        FORMS.clear();
    }
}
