/*
 * Renders animation clips once, ahead of time, into arrays of vertex positions sampled HZ times
 * per second, so later frames can draw a blended mesh without posing the model again. A caller
 * asks through get, which returns null and queues the source and clip under the key "source#clip"
 * until bakePending runs with a camera. bakePending renders each queued clip step by step through
 * BakeRenderer, whose Model supplies the Source's assets and whose submitRenderTasks routes
 * geometry into a Recorder instead of submitting it. The static BAKED and PENDING maps are the
 * shared state, and clear empties both. Baked then turns the stored arrays back into a mesh, a
 * mount-bone matrix or an x extent for any time.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.PlayerRootTranslation;
import net.mcreator.bleachcraft.client.render.player.ZanpakutoCurveCompatibility;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Bakes GeckoLib clips into CPU-side vertex positions sampled on a fixed timeline, so they
 * can be read back at any time without rendering the model again. Clips are requested via
 * {@link #get} and baked later by {@link #bakePending}.
 */
public final class DeathdealingBakedClips {
    private DeathdealingBakedClips() {
    }

    /**
     * Every constant below uses this namespace, and several pass the same path for both model and
     * animation.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * Finished bakes keyed by Source key, "#" and clip name; a failed bake is stored here too as
     * an empty clip, so the key is not baked again until clear.
     */
    private static final Map<String, Baked> BAKED = new LinkedHashMap<>();
    /**
     * Waiting requests in first-request order, which is also the order bakePending renders them
     * in.
     */
    private static final Map<String, Request> PENDING = new LinkedHashMap<>();
    /**
     * Samples per second of clip time.
     */
    static final int HZ = 40;

    /**
     * Which rig, texture and animation to bake, which bones to keep, and an optional bone
     * whose pose is recorded at every sample.
     */
    public record Source(String key, Identifier geo, Identifier texture, Identifier animation,
                         Predicate<GeoBone> bones, String mount) {

        /**
         * Without a mount bone, bake allocates no mount matrices and Baked.mount returns null.
         */
        public Source(String key, Identifier geo, Identifier texture, Identifier animation,
                      Predicate<GeoBone> bones) {
            this(key, geo, texture, animation, bones, null);
        }
    }

    /**
     * Walks from the bone up its parent chain, so a bone nested anywhere inside a group named e.g.
     * lit_core passes for prefix lit_ even when its own name does not match.
     */
    private static boolean under(GeoBone bone, String prefix) {
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps every bone; the geometry and the animation share one identifier.
     */
    public static final Source STEP = new Source("hiren_step",
            id("deathdealing_hirenkyaku_step"),
            id("textures/vfx/deathdealing_hirenkyaku_step.png"),
            id("deathdealing_hirenkyaku_step"), b -> true);

    public static final Source LINK = new Source("hiren_link",
            id("deathdealing_hirenkyaku_link"),
            id("textures/vfx/deathdealing_hirenkyaku_link.png"),
            id("deathdealing_hirenkyaku_link"), b -> true);

    /** Only the bones under a {@code lit_} group of the ring. */
    public static final Source RING_LIT = new Source("ring_lit",
            id("deathdealing_gift_ring"),
            id("textures/vfx/deathdealing_gift_ring.png"),
            id("deathdealing_gift_ring"), b -> DeathdealingBakedClips.under(b, "lit_"));

    /** Only the bones under a {@code glow_} group of the ring. */
    public static final Source RING_GLOW = new Source("ring_glow",
            id("deathdealing_gift_ring"),
            id("textures/vfx/deathdealing_gift_ring.png"),
            id("deathdealing_gift_ring"), b -> DeathdealingBakedClips.under(b, "glow_"));

    /** The player body without its headwear layer. */
    public static final Source BODY = new Source("body",
            HumanoidPlayerAssetCatalog.bodyRuntimeModel(false),
            HumanoidPlayerAssetCatalog.bodyTexture(false, false),
            id("player_deathdealing"),
            b -> !under(b, "bipedHeadwear"));

    /** The player body driven by the pantera animations. */
    public static final Source PANTERA_BODY = new Source("pantera_body",
            HumanoidPlayerAssetCatalog.bodyRuntimeModel(false),
            HumanoidPlayerAssetCatalog.bodyTexture(false, false),
            id("player_pantera"),
            b -> !under(b, "bipedHeadwear"));

    /** The player body driven by the arrancar kendo animations, recording the right item bone. */
    public static final Source ARRANCAR_KENDO_BODY = new Source("arrancar_kendo_body",
            HumanoidPlayerAssetCatalog.bodyRuntimeModel(false),
            HumanoidPlayerAssetCatalog.bodyTexture(false, false),
            id("player_arrancar_kendo"),
            b -> !under(b, "bipedHeadwear"),
            "rightItem");

    /** Baked vertex positions per sample, plus the mount bone's matrix per sample when the
        source names one (otherwise null). */
    public record Baked(int vertices, float[] uv, float[][] steps, double length, float[][] mounts) {

        /**
         * Shorter form for clips with no mount bone; mounts stays null.
         */
        public Baked(int vertices, float[] uv, float[][] steps, double length) {
            this(vertices, uv, steps, length, null);
        }

        /** The mount bone's pose at the given time, blended between samples, or null when none was baked. */
        public Matrix4f mount(double seconds) {
            // Null when the source named no mount bone, so callers must handle a missing pose.
            if (mounts == null || mounts.length == 0) {
                return null;
            }
            // The same clamped time-to-index mapping as sample, without looping; e.g. 0.0375 s
            // gives f = 1.5, so mounts[1] and mounts[2] are mixed half and half.
            double f = Math.clamp(seconds, 0.0, length) * HZ;
            int i0 = Math.min(mounts.length - 1, (int) Math.floor(f));
            int i1 = Math.min(mounts.length - 1, i0 + 1);
            float t = (float) (f - i0);
            float[] a = mounts[i0];
            float[] b = mounts[i1];
            float[] out = new float[16];
            for (int i = 0; i < 16; i++) {
                // Matrices are blended entry by entry, not by separating rotation from
                // translation.
                out[i] = a[i] + (b[i] - a[i]) * t;
            }
            return new Matrix4f().set(out);
        }

        /** The baked geometry at the given time, linearly blended between neighbouring samples. */
        public DeathdealingDraw.Mesh sample(double seconds, boolean loop) {
            // A failed bake has zero vertices, so callers get null instead of an empty mesh.
            if (vertices == 0) {
                return null;
            }
            int n = steps.length;
            // Looping wraps time into [0, length) with floor, so negative times wrap as well; e.g.
            // length 2 and seconds 5 give 1. A zero length skips wrapping and the clamp below pins
            // time to 0.
            double time = loop && length > 0.0 ? seconds - Math.floor(seconds / length) * length : seconds;
            double f = Math.clamp(time, 0.0, length) * HZ;
            // Capping both indices at the last sample keeps the end of the clip inside the array;
            // mid-clip, e.g. time 0.0375 gives i0 = 1, i1 = 2 and t = 0.5.
            int i0 = Math.min(n - 1, (int) Math.floor(f));
            int i1 = Math.min(n - 1, i0 + 1);
            float t = (float) (f - i0);
            float[] a = steps[i0];
            float[] b = steps[i1];
            // bake rejects steps with differing vertex counts, so both samples hold vertices * 3
            // floats and each index names the same coordinate in each.
            float[] out = new float[vertices * 3];
            for (int i = 0; i < out.length; i++) {
                out[i] = a[i] + (b[i] - a[i]) * t;
            }
            // UVs are not blended; they come from the first baked step and are shared by all
            // samples.
            return DeathdealingDraw.Mesh.fromQuads(out, uv, vertices);
        }

        /** {minX, maxX} of the last sample, or {0, 1} when there is no geometry. */
        public float[] xRange() {
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            // A failed bake still holds one empty step, so it passes this check and is caught by
            // the vertex count at the return instead.
            if (steps.length == 0) {
                return new float[]{0f, 1f};
            }
            float[] s = steps[steps.length - 1];
            for (int v = 0; v < vertices; v++) {
                // Reads only the x coordinate of each vertex in the final sample.
                lo = Math.min(lo, s[v * 3]);
                hi = Math.max(hi, s[v * 3]);
            }
            return vertices == 0 ? new float[]{0f, 1f} : new float[]{lo, hi};
        }
    }

    /**
     * length is carried to bake, where it fixes how many samples are rendered.
     */
    private record Request(Source source, String clip, double length) {
    }

    /** Returns the baked clip, or null and queues it for baking when it has not been baked yet. */
    public static Baked get(Source source, String clip, double length) {
        // The key leaves out length, so requests for one clip with different lengths share a bake
        // and the first queued length wins.
        String key = source.key() + "#" + clip;
        Baked baked = BAKED.get(key);
        if (baked == null) {
            PENDING.putIfAbsent(key, new Request(source, clip, length));
        }
        return baked;
    }

    public static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /** Bakes every queued request; a failed bake is stored as an empty clip so it is not retried. */
    public static void bakePending(SubmitNodeCollector collector, CameraRenderState camera) {
        // Without a camera nothing is rendered and the queue is kept for a later call.
        if (PENDING.isEmpty() || camera == null) {
            return;
        }
        // Copying then clearing means any request queued while these render waits for the next
        // call instead of changing the map being iterated.
        Map<String, Request> requests = new LinkedHashMap<>(PENDING);
        PENDING.clear();
        for (Map.Entry<String, Request> e : requests.entrySet()) {
            Request request = e.getValue();
            try {
                Baked baked = bake(request, collector, camera);
                BAKED.put(e.getKey(), baked);
            } catch (RuntimeException | LinkageError failure) {
                BleachcraftMod.LOGGER.warn("Deathdealing VFX: could not bake {} {}: {}",
                        request.source().key(), request.clip(), failure.toString());
                // One empty step is kept so steps[0] exists; sample returns null on its vertex
                // check and xRange returns {0, 1}.
                BAKED.put(e.getKey(), new Baked(0, new float[0], new float[1][0], request.length()));
            }
        }
    }

    /**
     * Drops queued and finished bakes alike, so every clip is rendered again on its next request.
     */
    public static void clear() {
        PENDING.clear();
        BAKED.clear();
    }

    private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
        BakeRenderer renderer = new BakeRenderer(request.source());
        GintoVfxObject object = new GintoVfxObject();
        // One sample every 1/HZ seconds plus the end point; e.g. length 0.5 gives ceil(20) + 1 =
        // 21 samples at 0, 0.025, ... 0.5. When length is not a multiple of 1/HZ, the min below
        // clamps the last sample's time to length.
        int steps = (int) Math.ceil(request.length() * HZ) + 1;
        float[][] positions = new float[steps][];
        // Mount matrices are only allocated when the source names a mount bone.
        float[][] mounts = request.source().mount() == null ? null : new float[steps][];
        float[] uv = null;
        int vertices = -1;
        GeckoMaterialLayers.Look look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0f, 0f, null);
        for (int s = 0; s < steps; s++) {
            double seconds = Math.min(request.length(), s / (double) HZ);
            GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(request.clip(), seconds, false, null,
                    0.0, false, camera.pos, null, null, null, look,
                    null, 1f, 0xF000F0, 0.0, null, null);
            // A fresh Recorder per step is attached for the pass and detached afterwards, so
            // submitRenderTasks writes nothing when no bake is running.
            Recorder recorder = new Recorder();
            renderer.recorder = recorder;
            GeoRenderState state = renderer.fillRenderState(object, frame,
                    renderer.createRenderState(object, frame), 0.0f);
            renderer.performRenderPass(state, new PoseStack(), collector, camera);
            renderer.recorder = null;
            // The first step fixes the vertex count and the UVs for the whole clip.
            if (vertices < 0) {
                vertices = recorder.count;
                // The Recorder's buffers may have grown past the vertex count, so only the used
                // part is copied.
                uv = Arrays.copyOf(recorder.uv, vertices * 2);
            } else if (recorder.count != vertices) {
                // every step must emit the same vertices in the same order to be blendable
                throw new IllegalStateException("clip steps differ in vertex count (" + vertices + " vs " + recorder.count + ")");
            }
            positions[s] = Arrays.copyOf(recorder.xyz, vertices * 3);
            if (mounts != null) {
                // When the mount bone was not found this step, an identity matrix is stored so
                // every sample still holds 16 floats.
                mounts[s] = recorder.mount == null ? new Matrix4f().get(new float[16]) : recorder.mount.get(new float[16]);
            }
        }
        // vertices is still -1 only when no step ran, which becomes 0.
        return new Baked(Math.max(0, vertices), uv == null ? new float[0] : uv, positions, request.length(), mounts);
    }

    /**
     * Keeps each vertex's position and its first UV and drops colour, light, overlay and normal
     * data.
     */
    private static final class Recorder implements VertexConsumer {
        float[] xyz = new float[256 * 3];
        float[] uv = new float[256 * 2];
        int count;
        /** The mount bone's transform for the current step ({@link Source#mount}), set by the renderer. */
        Matrix4f mount;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Both arrays double together; uv is always two-thirds the length of xyz, so checking
            // xyz covers both. E.g. the 257th vertex grows capacity from 256 to 512 vertices.
            if (count * 3 + 3 > xyz.length) {
                xyz = Arrays.copyOf(xyz, xyz.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
            }
            xyz[count * 3] = x;
            xyz[count * 3 + 1] = y;
            xyz[count * 3 + 2] = z;
            count++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int colour) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UVs attach to the most recently added vertex; a call before any vertex is ignored.
            if (count > 0) {
                uv[(count - 1) * 2] = u;
                uv[(count - 1) * 2 + 1] = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }

    private static final class BakeRenderer extends GeoObjectRenderer<GintoVfxObject, GintoVfxRenderer.Frame, GeoRenderState> {
        private final Source source;
        Recorder recorder;

        BakeRenderer(Source source) {
            super(new Model(source));
            this.source = source;
        }

        @Override
        public void addRenderData(GintoVfxObject object, GintoVfxRenderer.Frame frame, GeoRenderState state, float partial) {
            state.addGeckolibData(GintoVfxRenderer.FRAME, frame);
            // Animation time is given in ticks, 20 per second, so 0.5 s of clip time becomes tick
            // 10.
            state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
            state.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
        }

        public RenderType getRenderType(GeoRenderState state,
                                        Identifier texture) {
            return RenderTypes.entityCutout(texture);
        }

        public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        }

        public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
            // Hides each bone whose own test fails but keeps its children rendering, so every bone
            // is judged alone; under lets a predicate keep or drop a whole group through its
            // ancestors.
            for (GeoBone bone : pass.model().boneLookup().get().values()) {
                BoneSnapshot snapshot = snapshots.get(bone);
                // Bones with no snapshot keep their default render flags.
                if (snapshot == null) {
                    continue;
                }
                snapshot.skipRender(!source.bones().test(bone)).skipChildrenRender(false);
            }
        }

        @Override
        public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector,
                                      RenderType type) {
            Recorder out = recorder;
            // Only bake attaches a recorder; outside a bake this renderer submits nothing.
            if (out == null) {
                return;
            }
            pass.renderPosed(() -> {
                // Copy the pose before rendering so the mount bone's transform can be applied to it afterwards.
                PoseStack mount = new PoseStack();
                mount.last().set(pass.poseStack().last());
                // Writes into the Recorder instead of a GPU buffer; the light, overlay and colour
                // arguments are ignored there.
                pass.model().render(pass, out, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
                if (source.mount() != null) {
                    // If the named bone is absent, out.mount stays null and bake stores an
                    // identity matrix for the step.
                    pass.model().getBone(source.mount()).ifPresent(bone -> {
                        RenderUtil.transformToBone(mount, bone);
                        out.mount = new Matrix4f(mount.last().pose());
                    });
                }
            });
        }
    }

    /**
     * Feeds the GeckoLib renderer the Source's model, texture and animation identifiers.
     */
    private static final class Model extends GeoModel<GintoVfxObject> {
        private final Source source;

        Model(Source source) {
            this.source = source;
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return source.geo();
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return source.texture();
        }

        @Override
        public Identifier getAnimationResource(GintoVfxObject object) {
            return source.animation();
        }

        @Override
        public Animation getBakedAnimation(GintoVfxObject animatable, String name) {
            // Compares by identity with the three body constants, so only those instances take the
            // player path; an equal Source built elsewhere uses the default lookup.
            if (source != BODY && source != PANTERA_BODY && source != ARRANCAR_KENDO_BODY) {
                return super.getBakedAnimation(animatable, name);
            }
            // The player clip is looked up directly, passed through correctCatmull and then
            // wrapped by withNeutralFallback before it is used.
            return PlayerRootTranslation.withNeutralFallback(
                    ZanpakutoCurveCompatibility.correctCatmull(
                    GeckoLibResources.getBakedAnimations().getAnimation(source.animation(), new Identifier[0], name)));
        }
    }
}
