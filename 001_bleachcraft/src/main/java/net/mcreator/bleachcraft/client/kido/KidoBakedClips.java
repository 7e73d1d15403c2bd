package net.mcreator.bleachcraft.client.kido;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Bakes each (model, clip) pair once into a flipbook of vertex snapshots taken
 * at {@link #HZ} steps per second.
 *
 * <p>The model is rendered through a {@link BakeRenderer} into a fake
 * {@link VertexConsumer} ({@link Recorder}) that records every emitted vertex
 * position and UV. On the first step a per-model cube table is built from the
 * bone tree: for each cube its vertex range, route, bone name, size and the
 * vertices normalised to the cube box. If any cube's route needs it, an
 * unanimated rest pose is recorded as well and cached per model.
 */
 final class KidoBakedClips {

    /** Snapshot rate in steps per second. */
    static final int HZ = 40;

    /** Wall-clock budget per call for baking; the rest waits for later calls. */
    private static final long BAKE_BUDGET_NANOS = 6_000_000L;

    /**
     * The length is already clamped to at least 0.05 seconds when the request is queued.
     */
    private record Request(String model, String clip, double length) {}

    /** One emitted cube: a contiguous vertex range and its routed bone. */
    record Cube(int first, int count, int route, String bone) {}

    /** The per-model cube table (built in {@link BakeRenderer#submitRenderTasks}). */
    private static final class Table {
        /** Per vertex, normalised to its cube box: xyz*3 in [0,1]. */
        float[] box = new float[256 * 3];
        /**
         * Grows by doubling and holds three floats per cube; finish trims it to the cube count.
         */
        float[] sizeList = new float[32 * 3];
        int vertices;
        final List<Cube> list = new ArrayList<>();
        Cube[] cubes;
        /** Per cube: the cube size (x, y, z) in model units. */
        float[] sizes;
        /** Some cube of this model needs the rest pass. */
        boolean needsRest;

        /**
         * Cubes are added depth-first in bone-tree order, which must match the order the render
         * pass emits vertices, because cube vertex ranges are plain counters.
         */
        void add(GeoBone bone) {
            if (bone instanceof CuboidGeoBone cuboid && cuboid.cubes != null) {
                int route = KidoModels.routeOf(bone);
                if (KidoModels.needsRest(route)) needsRest = true;
                for (GeoCube cube : cuboid.cubes) addCube(cube, route, bone.name());
            }
            if (bone.children() != null) {
                for (GeoBone child : bone.children()) add(child);
            }
        }

        private void addCube(GeoCube cube, int route, String bone) {
            // Box measured from the cube's quads.
            float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, z1 = Float.MAX_VALUE;
            // Negative MAX_VALUE, not Float.MIN_VALUE, because MIN_VALUE is the smallest positive
            // float and would break negative maxima.
            float x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE, z2 = -Float.MAX_VALUE;
            int count = 0;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex v : quad.vertices()) {
                    x1 = Math.min(x1, v.posX()); y1 = Math.min(y1, v.posY()); z1 = Math.min(z1, v.posZ());
                    x2 = Math.max(x2, v.posX()); y2 = Math.max(y2, v.posY()); z2 = Math.max(z2, v.posZ());
                    count++;
                }
            }
            // A cube with no vertices adds no entry, so cube indices stay aligned with sizeList.
            if (count == 0) return;
            int first = vertices;
            // Grows to at least the needed size, so one large cube cannot overflow a single
            // doubling.
            if ((vertices + count) * 3 > box.length) {
                box = Arrays.copyOf(box, Math.max(box.length * 2, (vertices + count) * 3));
            }
            float w = x2 - x1, h = y2 - y1, d = z2 - z1;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex v : quad.vertices()) {
                    int o = vertices++ * 3;
                    // A flat axis, thinner than 1e-6, maps to the middle 0.5 instead of dividing
                    // by near zero.
                    box[o] = w > 1.0e-6f ? (v.posX() - x1) / w : 0.5f;
                    box[o + 1] = h > 1.0e-6f ? (v.posY() - y1) / h : 0.5f;
                    box[o + 2] = d > 1.0e-6f ? (v.posZ() - z1) / d : 0.5f;
                }
            }
            int c = list.size();
            // A single doubling is enough because cubes are added one at a time.
            if ((c + 1) * 3 > sizeList.length) sizeList = Arrays.copyOf(sizeList, sizeList.length * 2);
            sizeList[c * 3] = w;
            sizeList[c * 3 + 1] = h;
            sizeList[c * 3 + 2] = d;
            list.add(new Cube(first, count, route, bone));
        }

        void finish() {
            this.box = Arrays.copyOf(box, vertices * 3);
            this.sizes = Arrays.copyOf(sizeList, list.size() * 3);
            this.cubes = list.toArray(new Cube[0]);
        }
    }

    /**
     * A baked clip: vertex keyframes plus the per-vertex cube table and the
     * optional rest pose.
     */
    record Baked(String model, int vertices, float[] uv, float[] box,
                 float[][] steps, double length,
                 Cube[] cubes, float[] sizes, float[] rest) {
        boolean empty() { return vertices == 0; }

        /** The two flipbook steps straddling {@code seconds} plus their blend weight. */
        void stepAt(double seconds, boolean loop, int[] pair, float[] blend) {
            int n = steps.length;
            // When looping, time wraps to [0, length); for length 1.0 and 2.3 s it becomes about
            // 0.3 s. Otherwise it is clamped.
            double time = loop && length > 0 ? seconds - Math.floor(seconds / length) * length : seconds;
            double f = Math.clamp(time, 0.0, length) * HZ;
            // At 40 Hz, 0.3 s gives f = 12, so steps 12 and 13 with weight 0. At the end both
            // indices stay at the last step and the weight can exceed 0.
            pair[0] = Math.min(n - 1, (int) Math.floor(f));
            pair[1] = Math.min(n - 1, pair[0] + 1);
            blend[0] = (float) (f - pair[0]);
        }
    }

    /** "model#clip" → baked (or fallback) flipbook. */
    private static final Map<String, Baked> BAKED = new LinkedHashMap<>();

    /**
     * Keeps insertion order so clips are baked in the order they were first requested.
     */
    private static final Map<String, Request> PENDING = new LinkedHashMap<>();

    /** "model" → vertex positions of the unanimated rest pose. */
    private static final Map<String, float[]> RESTS = new LinkedHashMap<>();

    private KidoBakedClips() {}

    private static String key(String model, String clip) {
        return model + "#" + clip;
    }

    /** The baked flipbook, or null while pending (the request is queued). */
    static Baked get(String model, String clip, double length) {
        String key = key(model, clip);
        Baked baked = BAKED.get(key);
        // The minimum length of 0.05 s guarantees at least three steps (ceil(0.05*40)+1).
        if (baked == null) PENDING.putIfAbsent(key, new Request(model, clip, Math.max(0.05, length)));
        return baked;
    }

    static boolean hasPending() { return !PENDING.isEmpty(); }

    /**
     * Only pending requests are dropped; baked flipbooks and rest poses remain cached.
     */
    static void clear() { PENDING.clear(); }

    /**
     * Bakes pending clips for at most {@value #BAKE_BUDGET_NANOS} ns (at least
     * one clip); the rest stay pending.
     */
    static void bakePending(SubmitNodeCollector collector, CameraRenderState camera) {
        if (PENDING.isEmpty() || camera == null) return;
        // The map is copied and cleared first, so calls to get during a bake queue into a fresh
        // PENDING and unbaked leftovers are re-added.
        Map<String, Request> requests = new LinkedHashMap<>(PENDING);
        PENDING.clear();
        long started = System.nanoTime();
        boolean baking = false;
        for (Map.Entry<String, Request> e : requests.entrySet()) {
            Request request = e.getValue();
            // The budget is checked only after one clip has been baked, so each call makes
            // progress even if a single clip exceeds six milliseconds.
            if (baking && System.nanoTime() - started > BAKE_BUDGET_NANOS) {
                PENDING.putIfAbsent(e.getKey(), request);
                continue;
            }
            baking = true;
            try {
                BAKED.put(e.getKey(), bake(request, collector, camera));
            } catch (RuntimeException | LinkageError failure) {
                // A failed bake is stored as an empty flipbook so it is not retried.
                BleachcraftMod.LOGGER.warn("Kido VFX: could not bake {} {}: {}", request.model(), request.clip(), failure.toString());
                // new float[1][0] gives stepAt one empty step, so n - 1 stays 0 and indices never
                // go negative.
                BAKED.put(e.getKey(), new Baked(request.model(), 0, new float[0], new float[0], new float[1][0], request.length(), new Cube[0], new float[0], null));
            }
        }
    }

    private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
        GintoModel model = KidoModels.bakeModel(request.model());
        BakeRenderer renderer = new BakeRenderer(model);
        GintoVfxObject object = new GintoVfxObject();
        // One step per 1/40 s plus the end frame: 0.5 s gives ceil(20)+1 = 21 steps, the last at
        // exactly 0.5 s.
        int steps = (int) Math.ceil(request.length() * HZ) + 1;
        float[][] positions = new float[steps][];
        float[] uv = null;
        int vertices = -1;
        for (int s = 0; s < steps; s++) {
            double seconds = Math.min(request.length(), s / (double) HZ);
            // The cube table is built only on the first step; later steps must emit the same
            // vertex count, which the following check enforces.
            Recorder recorder = pose(renderer, object, request.clip(), seconds, collector, camera, vertices < 0);
            if (vertices < 0) {
                vertices = recorder.count;
                uv = Arrays.copyOf(recorder.uv, vertices * 2);
            } else if (recorder.count != vertices) {
                throw new IllegalStateException("clip steps differ in vertex count (" + vertices + " vs " + recorder.count + ")");
            }
            positions[s] = Arrays.copyOf(recorder.xyz, vertices * 3);
        }
        Table table = renderer.table;
        // The table's vertex count must equal the recorded count, because Baked indexes box by the
        // same vertex numbering as the positions.
        if (table == null || table.vertices != vertices) {
            throw new IllegalStateException("the cube table (" + (table == null ? "none" : table.vertices)
                    + " vertices) does not match the bake (" + vertices + ")");
        }
        // The rest pose is rendered with no clip and cached per model; if its
        // vertex count differs, the first clip step stands in for it.
        float[] rest = null;
        if (table.needsRest) {
            rest = RESTS.get(request.model());
            // A cached rest pose is used only if it has the same vertex count, since a model's
            // rest is shared by all its clips.
            if (rest == null || rest.length != vertices * 3) {
                // A fresh renderer is used, so its buildTable and table state do not disturb the
                // table already read for this clip.
                Recorder r = pose(new BakeRenderer(model), new GintoVfxObject(), null, 0, collector, camera, false);
                if (r.count == vertices) {
                    rest = Arrays.copyOf(r.xyz, vertices * 3);
                    RESTS.put(request.model(), rest);
                } else {
                    rest = positions[0];
                }
            }
        }
        // If steps were zero, vertices would stay -1; Math.max keeps the stored count
        // non-negative.
        return new Baked(request.model(), Math.max(0, vertices), uv == null ? new float[0] : uv, table.box,
                positions, request.length(), table.cubes, table.sizes, rest);
    }

    private static Recorder pose(BakeRenderer renderer, GintoVfxObject object, String clip, double seconds,
                                 SubmitNodeCollector collector, CameraRenderState camera, boolean buildTable) {
        // A plain white look is used for the bake; the recorder ignores colour and keeps only
        // positions and UVs.
        GeckoMaterialLayers.Look look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0f, 0f, null);
        GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(clip, seconds, false, null, 0, false,
                camera.pos, null, null, null, look, null, 1.0f, 0xF000F0, 0, null, null);
        Recorder recorder = new Recorder();
        renderer.recorder = recorder;
        renderer.buildTable = buildTable;
        GeoRenderState state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), 0f);
        renderer.performRenderPass(state, new PoseStack(), collector, camera);
        // The recorder is detached so a later pass through this renderer records nothing.
        renderer.recorder = null;
        return recorder;
    }

    /**
     * Records the positions and UVs of every vertex emitted into the fake
     * consumer, growing as needed.
     */
    private static final class Recorder implements VertexConsumer {
        float[] xyz = new float[256 * 3];
        float[] uv = new float[256 * 2];
        int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // xyz and uv always grow together, so uv keeps room for two floats per recorded
            // vertex.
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
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // A UV attaches to the most recently added vertex; a UV sent before any vertex is
            // dropped.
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

    /**
     * A {@link GintoVfxRenderer} that renders every bone into the current
     * {@link Recorder} and, when {@link #buildTable} is set, rebuilds
     * {@link #table} from the model's bone tree. The same instance bakes all
     * steps of a clip, so the table and every step share one vertex layout.
     */
    private static final class BakeRenderer extends GintoVfxRenderer {
        Recorder recorder;
        boolean buildTable;
        Table table;

        BakeRenderer(GintoModel model) {
            super(model, GeckoMaterialLayers.Mode.LIT);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> passInfo, BoneSnapshots snapshots) {
            // Every bone is forced visible so each step emits the full mesh and vertex counts
            // match the table.
            for (GeoBone bone : passInfo.model().boneLookup().get().values()) {
                BoneSnapshot snapshot = snapshots.get(bone);
                if (snapshot == null) continue;
                snapshot.skipRender(false).skipChildrenRender(false);
            }
        }

        @Override
        public void submitRenderTasks(RenderPassInfo<GeoRenderState> passInfo, OrderedSubmitNodeCollector nodeCollector,
                                         RenderType renderType) {
            Recorder out = recorder;
            if (out == null) return;
            if (buildTable) {
                Table t = new Table();
                BakedGeoModel model = passInfo.model();
                for (GeoBone bone : model.topLevelBones()) t.add(bone);
                t.finish();
                table = t;
            }
            // 0xF000F0 is the same packed light value that pose passes in the frame.
            passInfo.renderPosed(() -> passInfo.model().render(passInfo, out, 0xF000F0, OverlayTexture.NO_OVERLAY, -1));
        }
    }
}
