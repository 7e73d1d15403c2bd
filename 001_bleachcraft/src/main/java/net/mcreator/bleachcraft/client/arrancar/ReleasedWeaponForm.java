/*
 * start and clear keep one time window per holder, and front turns it into a 0..1 progress value,
 * dropping windows that are finished or too far ahead. wrap reads that value at the interpolated
 * game time and, while it is active, returns a dynamic proxy around the collector. The proxy sends
 * eight-argument submitItem calls to submit and forwards every other call to the real collector by
 * reflection. submit measures the quads' bounding box, picks the longest axis and the end nearest
 * the hand, and writes each vertex's along and across position into the overlay channel of a
 * galaxy material.
 */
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

/** Re-forms a released held weapon: while a form window is active for the holder, the item's
 * hand-slot submission is captured through a {@link SubmitNodeCollector} proxy and re-emitted as a
 * galaxy material whose front advances along the item's longest axis, starting from the end nearest
 * the hand. All other submissions pass through untouched. */
public final class ReleasedWeaponForm {
    /** Galaxy material mode used for the re-formed item. */
    private static final int MODE_TINTED = 6;
    /**
     * Scale applied to the along and across values before they are written through restOverlay.
     */
    private static final float FRONT_SCALE = 1.6F;
    /**
     * Written into material slot 2 by set(2, ...).
     */
    private static final float REACH = 1.78F;
    private static final float GLOW = 1.0F;
    private static final float[] ORIGIN = {0.0F, 0.0F, 0.0F};
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    private record Form(double start, double length) {
    }

    /**
     * Concurrent map; front removes by key and value, so a window replaced between the read and
     * the removal survives.
     */
    private static final Map<UUID, Form> FORMS = new ConcurrentHashMap<>();

    private ReleasedWeaponForm() {
    }

    /** Arm the weapon re-form ({@code lengthTicks} wide) from {@code startGameTime}, replacing any
     * previous window for the holder. */
    public static void start(UUID holder, double startGameTime, double lengthTicks) {
        // A null holder or a non-positive length is ignored, so front never divides by zero.
        if (holder == null || lengthTicks <= 0.0) {
            return;
        }
        FORMS.put(holder, new Form(startGameTime, lengthTicks));
    }

    public static void clear(UUID holder) {
        if (holder != null) {
            FORMS.remove(holder);
        }
    }

    /** The 0..1 form front at {@code gameTime}, or {@code -1} when no window is active. A finished
     * or far-future window is dropped, but only if it is still the one that was read. */
    static float front(UUID holder, double gameTime) {
        Form f = holder == null ? null : FORMS.get(holder);
        if (f == null) {
            return -1.0F;
        }
        // Example: start 100 and length 20 is dropped from time 120 on; start 500 read at time 0
        // is dropped because it is more than 400 ticks ahead.
        if (gameTime >= f.start + f.length || f.start - gameTime > 400.0) {
            FORMS.remove(holder, f);
            return -1.0F;
        }
        // Example: start 100, length 20, time 105 gives 0.25; times before the start but within
        // 400 ticks clamp to 0.
        return (float) Math.clamp((gameTime - f.start) / f.length, 0.0, 1.0);
    }

    private static boolean forms(ItemStack stack) {
        return stack != null && stack.getItem() instanceof TiburonResWeaponItem;
    }

    /** Wrap the collector for one item render when the holder has an active form window, or hand
     * back the collector untouched. */
    public static SubmitNodeCollector wrap(SubmitNodeCollector real, LivingEntity owner, ItemStack stack,
            PoseStack.Pose hand) {
        // Passes through for non-matching items, when the reiatsu shader is inactive, or while a
        // colour texture override is set.
        if (owner == null || !forms(stack) || !ReiatsuShaderClient.isActive()
                || RenderSystem.outputColorTextureOverride != null) {
            return real;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return real;
        }
        // Adding the partial tick lets the front advance smoothly between game ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float front = front(owner.getUUID(), mc.level.getGameTime() + partial);
        if (front < 0.0F) {
            return real;
        }
        // The hand pose is copied now because submit runs later, inside the proxy call.
        Matrix4f handPose = new Matrix4f(hand.pose());
        float[] reiatsu = DeathdealingLook.reiatsu(owner);
        // The distance falls back to 0 when the camera is missing or not initialised; it is handed
        // on to the submit node.
        double distanceSq = mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null
                && mc.gameRenderer.mainCamera().isInitialized()
                ? owner.position().distanceToSqr(mc.gameRenderer.mainCamera().position()) : 0.0;
        // Game time wraps every 24000 ticks and is divided by 20 to give seconds, so time stays
        // within 0 to 1200.
        float time = (mc.level.getGameTime() % 24_000L + partial) / 20.0F;
        return (SubmitNodeCollector) Proxy.newProxyInstance(SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class}, (proxy, method, args) -> {
                    // Argument slots 0, 1, 2 and 6 are read as pose stack, display context, packed
                    // light and quads. When submit returns false, the call falls through to the
                    // real collector.
                    if (method.getName().equals("submitItem") && args != null && args.length == 8) {
                        @SuppressWarnings("unchecked")
                        List<BakedQuad> quads = (List<BakedQuad>) args[6];
                        if (submit(real, (PoseStack) args[0], (ItemDisplayContext) args[1], (Integer) args[2],
                                quads, handPose, front, reiatsu, distanceSq, time)) {
                            return null;
                        }
                    }
                    return invoke(method, real, args);
                });
    }

    /**
     * Unwraps InvocationTargetException so callers see the collector's own exception.
     */
    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static boolean submit(SubmitNodeCollector real, PoseStack poseStack, ItemDisplayContext display,
            int light, List<BakedQuad> quads, Matrix4f handPose, float front, float[] reiatsu,
            double distanceSq, float time) {
        // Returning false makes the proxy forward the call unchanged.
        if (quads.isEmpty() || !hand(display)) {
            return false;
        }
        ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(display, false);
        if (context == ReiatsuRenderContext.GUI) {
            return false;
        }
        // The first quad's atlas is used for the whole item.
        Identifier atlas = quads.getFirst().materialInfo().sprite().atlasLocation();
        Matrix4f item = new Matrix4f(poseStack.last().pose());
        // Puts the hand origin into item-local space by applying the inverse of the item pose to
        // the hand pose.
        Vector3f handAt = new Matrix4f(item).invert().mul(handPose)
                .transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        // Axis-aligned bounding box over all four corners of every quad.
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (BakedQuad q : quads) {
            for (int c = 0; c < 4; c++) {
                Vector3fc p = q.position(c);
                for (int k = 0; k < 3; k++) {
                    float x = p.get(k);
                    min[k] = Math.min(min[k], x);
                    max[k] = Math.max(max[k], x);
                }
            }
        }
        // The strict comparison keeps the lower index on ties, so equal x and y extents choose x.
        int axis = 0;
        for (int k = 1; k < 3; k++) {
            if (max[k] - min[k] > max[axis] - min[axis]) {
                axis = k;
            }
        }
        // The next axis in cycle: axis 2 gives side 0.
        int side = (axis + 1) % 3;
        // The floor keeps the divisions below finite for a flat item.
        float length = Math.max(0.0001F, max[axis] - min[axis]);
        // When the hand is equally far from both ends, the min end is used.
        boolean fromMin = Math.abs(handAt.get(axis) - min[axis]) <= Math.abs(handAt.get(axis) - max[axis]);
        float base = fromMin ? min[axis] : max[axis];
        float dir = fromMin ? 1.0F : -1.0F;
        float mid = (min[side] + max[side]) / 2.0F;
        int colour = lit(light);
        int ax = axis;
        int sd = side;
        BiConsumer<PoseStack.Pose, VertexConsumer> geometry = (pose, out) -> {
            Matrix4f m = pose.pose();
            Vector3f p1 = new Vector3f();
            Vector3f n = new Vector3f();
            for (BakedQuad q1 : quads) {
                Vector3fc normal = q1.direction().getUnitVec3f();
                for (int c1 = 0; c1 < 4; c1++) {
                    Vector3fc local = q1.position(c1);
                    // 0 at the hand end and 1 at the far end. Example: base 0, length 1, dir 1,
                    // vertex at 0.5 gives 0.5, then 0.8 after FRONT_SCALE.
                    float along = Math.clamp((local.get(ax) - base) * dir / length, -1.0F, 1.05F);
                    // Offset from the side midpoint, measured in units of the long-axis length.
                    float across = Math.clamp((local.get(sd) - mid) / length, -0.5F, 0.5F);
                    m.transformPosition(local.x(), local.y(), local.z(), p1);
                    pose.transformNormal(normal.x(), normal.y(), normal.z(), n);
                    long uv = q1.packedUV(c1);
                    out.addVertex(p1.x, p1.y, p1.z, colour, UVPair.unpackU(uv), UVPair.unpackV(uv),
                            DeathdealingRender.restOverlay(along * FRONT_SCALE, across * FRONT_SCALE),
                            DeathdealingRender.restLight(0.0F), n.x, n.y, n.z);
                }
            }
        };
        // The front is capped just below 1.
        float form = Math.clamp(front, 0.0F, 0.999F);
        DeathdealingMaterial built = DeathdealingLook
                .galaxy(geometry, atlas, MODE_TINTED, time, GLOW, form, 0.0F, 0.0F, 0.0F, 0.0F,
                        ORIGIN, 1.0F, false, reiatsu, WHITE, 0.0F)
                .set(2, 0.0F, 0.0F, 0.0F, REACH)
                .rgb(3, reiatsu, 0.0F)
                .writesSceneDepth(context == ReiatsuRenderContext.WORLD)
                .bridgeDepthPrepass(true)
                .build();
        // Returning true after this makes the proxy skip the real submitItem.
        real.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(poseStack.last(), atlas, DeathdealingRender.state(reiatsu),
                        context, built, distanceSq,
                        "released_weapon_form|" + atlas + "|" + context));
        return true;
    }

    /** Only first- and third-person hand slots re-form; all other display contexts pass through. */
    private static boolean hand(ItemDisplayContext context) {
        return context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    }

    /** Opaque grey vertex colour from the brighter of block and sky light, with a 30% floor. */
    private static int lit(int packedLight) {
        // Block light comes from bits 4 to 7 and sky light from bits 20 to 23. Example: a maximum
        // of 15 gives 255 and 0 gives 77.
        int block = (packedLight & 0xFFFF) >> 4 & 0xF;
        int sky = packedLight >>> 20 & 0xF;
        int c = Math.round(255.0F * (0.3F + 0.7F * Math.max(block, sky) / 15.0F));
        return 0xFF000000 | c << 16 | c << 8 | c;
    }
}
