/*
 * Bakes zombie animation clips into per-step vertex positions so clips can be replayed later
 * without re-posing the model. Callers ask for a clip through get or prefetch, which queue a
 * Request in PENDING. bakePending drains that queue within a time budget. For each clip it poses a
 * BakeRenderer at every step, and a Recorder captures the submitted vertices instead of drawing
 * them. On the first step the renderer also builds the cube Table from the model's bones. Results
 * land in BAKED under the same key, and failures are stored as empty clips.
 */
package net.mcreator.bleachcraft.client.zombie;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Bakes zombie model clips into per-step vertex positions sampled at {@link #HZ} steps per second,
 * together with a cube table that records, for every cube, its vertex range, route and bone, and
 * each vertex's normalised position inside its cube's bounding box.
 */
final class ZombieBakedClips {

    /**
     * Steps per second; a one-second clip gets ceil(1 * 40) + 1 = 41 steps, the last sampled
     * exactly at the clip's end.
     */
    static final int HZ = 40;
    /**
     * About 6 ms per bakePending call; the budget is checked only after the first clip, so each
     * call bakes at least one.
     */
    private static final long BAKE_BUDGET_NANOS = 6_000_000L;

    /**
     * first is the cube's starting index in the per-vertex arrays, count its vertex number, route
     * is -1 when no bone up the chain has one, bone is the owning bone's name.
     */
    record Cube(int first, int count, int route, String bone) {}

    /** One clip's vertex positions per step at {@link #HZ} Hz, with uvs and the cube table. */
    record Baked(
            String model,
            int vertices,
            float[] uv,
            float[] box,
            float[][] steps,
            double length,
            Cube[] cubes,
            int routes) {

        /**
         * Derives routes from the cube table, so callers only supply the cubes.
         */
        Baked(String model, int vertices, float[] uv, float[] box, float[][] steps, double length,
                Cube[] cubes) {
            this(model, vertices, uv, box, steps, length, cubes, routeCount(cubes));
        }

        /**
         * Failed bakes are committed with zero vertices, so this marks them.
         */
        boolean empty() {
            return vertices == 0;
        }

        /** Steps bracketing {@code seconds} plus the blend between them, wrapping when looping. */
        void stepAt(double seconds, boolean loop, int[] pair, float[] blend) {
            // Writes into the caller's arrays to avoid allocation. Example: length 1.0, looping,
            // seconds 2.3125 wraps to 0.3125, f = 12.5, pair = 12 and 13, blend 0.5. Without
            // looping, time is clamped to [0, length]. The clamp to n - 1 keeps both indices in
            // range, since n - 1 = ceil(length * HZ) is never below f.
            int n = steps.length;
            double t = loop && length > 0 ? seconds - Math.floor(seconds / length) * length : seconds;
            double f = Math.clamp(t, 0, length) * HZ;
            pair[0] = Math.min(n - 1, (int) Math.floor(f));
            pair[1] = Math.min(n - 1, pair[0] + 1);
            blend[0] = (float) (f - pair[0]);
        }
    }

    /**
     * length is already floored at 0.05 s when built, giving at least ceil(0.05 * 40) + 1 = 3
     * steps.
     */
    private record Request(ZombieVfxBatch.PixelKit kit, String model, String clip, double length) {}

    /** Number of distinct routes (0 to 63) used by the cubes. */
    static int routeCount(Cube[] cubes) {
        // Routes are collected as bits of a long, so repeated routes count once and routes outside
        // 0 to 63, such as -1, are not counted.
        long routes = 0;
        for (Cube cube : cubes) {
            if (cube.route() >= 0 && cube.route() < Long.SIZE) routes |= 1L << cube.route();
        }
        return Long.bitCount(routes);
    }

    private ZombieBakedClips() {}

    /**
     * One string keys BAKED and PENDING alike, so a clip is baked once per kit, model and clip
     * name.
     */
    private static String key(ZombieVfxBatch.PixelKit kit, String model, String clip) {
        return kit.id() + ":" + model + "#" + clip;
    }

    /**
     * clear() empties only the pending queue; finished bakes, including empty failures, stay here.
     */
    private static final Map<String, Baked> BAKED = new LinkedHashMap<>();
    private static final Map<String, Request> PENDING = new LinkedHashMap<>();
    /**
     * Variant models for kits other than the default, built once per kit id and model.
     */
    private static final Map<String, GintoModel> BAKE_MODELS = new LinkedHashMap<>();

    static Baked get(String model, String clip) {
        return get(ZombieModels.KIT, model, clip);
    }

    /** Baked table for one clip, {@code null} while the bake is pending. */
    static Baked get(ZombieVfxBatch.PixelKit kit, String model, String clip) {
        String key = key(kit, model, clip);
        // A miss queues a request; putIfAbsent keeps repeated calls from duplicating it, and the
        // caller gets null until bakePending has run.
        Baked baked = BAKED.get(key);
        if (baked == null) {
            PENDING.putIfAbsent(key, new Request(kit, model, clip, Math.max(0.05, kit.length(model, clip))));
        }
        return baked;
    }

    /** Queue every clip of the zombie models for baking. */
    static void prefetch() {
        prefetch(ZombieModels.KIT, ZombieModels.CLIPS);
    }

    /** Queue every clip in {@code clips} for baking with this kit. */
    static void prefetch(ZombieVfxBatch.PixelKit kit, Map<String, ? extends Map<String, Double>> clips) {
        for (var entry : clips.entrySet()) {
            for (String clip : entry.getValue().keySet()) get(kit, entry.getKey(), clip);
        }
    }

    static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    static void clear() {
        PENDING.clear();
    }

    /** Bakes pending clips within a time budget per call; the rest stay pending. */
    static void bakePending(SubmitNodeCollector collector, CameraRenderState camera) {
        // Baking needs the camera, since each pose passes camera.pos into the frame.
        if (PENDING.isEmpty() || camera == null) return;
        // Works on a copy and empties PENDING, so requests queued during this pass, or left over
        // by the budget, go into a fresh queue for the next call.
        Map<String, Request> todo = new LinkedHashMap<>(PENDING);
        PENDING.clear();
        long start = System.nanoTime();
        boolean spent = false;
        for (var entry : todo.entrySet()) {
            Request request = entry.getValue();
            // Once the budget is spent, each remaining request is put back rather than dropped.
            if (spent && System.nanoTime() - start > BAKE_BUDGET_NANOS) {
                PENDING.putIfAbsent(entry.getKey(), request);
                continue;
            }
            spent = true;
            try {
                BAKED.put(entry.getKey(), bake(request, collector, camera));
            } catch (RuntimeException | LinkageError exc) {
                // LinkageError is caught as well as runtime errors, so a clip that cannot be posed
                // still gets an empty entry.
                BleachcraftMod.LOGGER.warn("Zombie VFX: could not bake {} {}: {}", request.model(),
                        request.clip(), exc.toString());
                // Committed empty so the clip is not queued again.
                BAKED.put(entry.getKey(), new Baked(request.model(), 0, new float[0], new float[0],
                        new float[1][0], request.length(), new Cube[0], 0));
            }
        }
    }

    private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
        ZombieVfxBatch.PixelKit kit = request.kit();
        // The default kit uses its own bake model; other kits get a LIT variant built from the
        // kit's geometry and bake texture.
        GintoModel model = kit == ZombieModels.KIT
                ? ZombieModels.bakeModel(request.model())
                : BAKE_MODELS.computeIfAbsent(kit.id() + "~" + request.model(),
                        name -> GintoModel.variant(kit.id() + "_bake~" + request.model(),
                                kit.geo(request.model()), kit.bakeTexture(request.model()), null,
                                GeckoMaterialLayers.Mode.LIT, Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT)));
        BakeRenderer renderer = new BakeRenderer(model, kit);
        GintoVfxObject object = new GintoVfxObject();
        // Steps cover both ends of the clip, hence the + 1.
        int steps = (int) Math.ceil(request.length() * HZ) + 1;
        float[][] xyz = new float[steps][];
        float[] uv = null;
        int vertices = -1;
        for (int s = 0; s < steps; s++) {
            // Clamps the last step to the clip's length when length * HZ is not whole.
            double seconds = Math.min(request.length(), s / (double) HZ);
            // Only the first pose builds the cube table, since vertices is still -1 then.
            var recorder = pose(renderer, object, request.clip(), seconds, collector, camera, vertices < 0);
            if (vertices < 0) {
                // The first step fixes the vertex count and uvs; uvs are not recorded again. Any
                // later step with a different count throws, and bakePending turns that into an
                // empty clip.
                vertices = recorder.count;
                uv = Arrays.copyOf(recorder.uv, vertices * 2);
            } else if (recorder.count != vertices) {
                throw new IllegalStateException("clip steps differ in vertex count (" + vertices + " vs " + recorder.count + ")");
            }
            xyz[s] = Arrays.copyOf(recorder.xyz, vertices * 3);
        }
        var table = renderer.table;
        // The table's normalised boxes must line up one for one with the recorded positions, so a
        // count mismatch fails the bake.
        if (table == null || table.vertices != vertices) {
            throw new IllegalStateException("the cube table (" + (table == null ? "none" : table.vertices)
                    + " vertices) does not match the bake (" + vertices + ")");
        }
        return new Baked(request.model(), Math.max(0, vertices), uv == null ? new float[0] : uv,
                table.box, xyz, request.length(), table.cubes);
    }

    private static Recorder pose(BakeRenderer renderer, GintoVfxObject object, String clip,
            double seconds, SubmitNodeCollector collector, CameraRenderState camera, boolean index) {
        // Neutral white look, full-bright light and no overlay, so the pose does not depend on
        // world lighting.
        var look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0f, 0f, null);
        // 15728880: full-bright packed light
        var frame = new GintoVfxRenderer.Frame(clip, seconds, false, null, 0, false, camera.pos,
                null, null, null, look, null, 1f, 15728880, 0, null, null);
        var recorder = new Recorder();
        // The recorder is attached only for this pass and detached afterwards; submitRenderTasks
        // ignores passes with no recorder.
        renderer.recorder = recorder;
        renderer.buildTable = index;
        // Creates, fills and performs one render pass, which poses the model at the requested
        // second and sends its vertices into the recorder.
        var state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), 0f);
        renderer.performRenderPass(state, new PoseStack(), collector, camera);
        renderer.recorder = null;
        return recorder;
    }

    /**
     * Cube table built from the model's bones: per cube its vertex range, route and bone name, and
     * per vertex its position normalised to the cube's bounding box.
     */
    private static final class Table {
        final ZombieVfxBatch.PixelKit kit;
        final List<Cube> list = new ArrayList<>();
        /**
         * Three floats per vertex, starting with room for 256 vertices; finish trims it to size.
         */
        float[] box = new float[768];
        int vertices;
        Cube[] cubes;

        Table(ZombieVfxBatch.PixelKit kit) {
            this.kit = kit;
        }

        void add(GeoBone bone) {
            // Walks depth-first, taking each bone's cubes before its children's; this order sets
            // the cubes' first indices.
            if (bone instanceof CuboidGeoBone authored && authored.cubes != null) {
                // The default kit has its own route lookup; other kits use the memoised parent
                // search below.
                int route = kit == ZombieModels.KIT ? ZombieModels.routeOf(bone) : routeOf(kit, bone);
                for (GeoCube cube : authored.cubes) addCube(cube, route, bone.name());
            }
            GeoBone[] children = bone.children();
            if (children != null) for (GeoBone child : children) add(child);
        }

        private void addCube(GeoCube cube, int route, String bone) {
            // First pass finds the cube's bounding box; the second maps each vertex into it.
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
            float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
            int count = 0;
            for (var quad : cube.quads()) {
                if (quad == null) continue;
                for (var vertex : quad.vertices()) {
                    x0 = Math.min(x0, vertex.posX());
                    y0 = Math.min(y0, vertex.posY());
                    z0 = Math.min(z0, vertex.posZ());
                    x1 = Math.max(x1, vertex.posX());
                    y1 = Math.max(y1, vertex.posY());
                    z1 = Math.max(z1, vertex.posZ());
                    count++;
                }
            }
            // Cubes with no vertices get no table entry and take no index range.
            if (count == 0) return;
            int first = vertices;
            // Grows by at least doubling, or to the exact need if that is larger.
            if ((vertices + count) * 3 > box.length) {
                box = Arrays.copyOf(box, Math.max(box.length * 2, (vertices + count) * 3));
            }
            float sx = x1 - x0, sy = y1 - y0, sz = z1 - z0;
            for (var quad : cube.quads()) {
                if (quad == null) continue;
                for (var v : quad.vertices()) {
                    int o = vertices++ * 3;
                    // Each axis maps to 0 to 1, e.g. x from 2 to 6 puts a vertex at 3 to 0.25; an
                    // axis flatter than 1e-6 maps to 0.5.
                    box[o] = sx > 1e-6f ? (v.posX() - x0) / sx : 0.5f;
                    box[o + 1] = sy > 1e-6f ? (v.posY() - y0) / sy : 0.5f;
                    box[o + 2] = sz > 1e-6f ? (v.posZ() - z0) / sz : 0.5f;
                }
            }
            list.add(new Cube(first, count, route, bone));
        }

        /**
         * Must run before the table is read; it sets cubes and trims box to exactly three floats
         * per vertex.
         */
        void finish() {
            box = Arrays.copyOf(box, vertices * 3);
            cubes = list.toArray(new Cube[0]);
        }
    }

    /** Routes per kit and bone name, memoised; a bone takes the first route found up its parents. */
    private static final Map<String, Integer> ROUTES = new HashMap<>();

    /**
     * Memoised by kit id and bone name, so bones of one kit that share a name share the first
     * route found.
     */
    private static int routeOf(ZombieVfxBatch.PixelKit kit, GeoBone bone) {
        return ROUTES.computeIfAbsent(kit.id() + ":" + bone.name(), name -> {
            for (GeoBone b = bone; b != null; b = b.parent()) {
                int route = kit.ownRoute(b.name());
                if (route >= 0) return route;
            }
            return -1;
        });
    }

    private static final class BakeRenderer extends GintoVfxRenderer {
        final ZombieVfxBatch.PixelKit kit;
        Recorder recorder;
        boolean buildTable;
        Table table;

        BakeRenderer(GintoModel model, ZombieVfxBatch.PixelKit kit) {
            super(model, GeckoMaterialLayers.Mode.LIT);
            this.kit = kit;
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass,
                BoneSnapshots snapshots) {
            // Clears skip flags on every bone so the same vertices are submitted at each step.
            for (GeoBone bone : pass.model().boneLookup().get().values()) {
                BoneSnapshot snapshot = snapshots.get(bone);
                if (snapshot == null) continue;
                snapshot.skipRender(false).skipChildrenRender(false);
            }
        }

        @Override
        public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
                OrderedSubmitNodeCollector collector, RenderType type) {
            var out = recorder;
            if (out == null) return;
            // Only the pass flagged by pose builds the table, from the model's top-level bones
            // down.
            if (buildTable) {
                var t = new Table(kit);
                BakedGeoModel model = pass.model();
                for (GeoBone bone : model.topLevelBones()) t.add(bone);
                t.finish();
                table = t;
            }
            // Renders the posed model straight into the Recorder with full-bright light, no
            // overlay and a colour of -1.
            pass.renderPosed(() -> pass.model().render(pass, out,
                    15728880, OverlayTexture.NO_OVERLAY, -1));
        }
    }

    private static final class Recorder implements VertexConsumer {
        /**
         * Both arrays start with room for 256 vertices and double together, so uv capacity stays
         * in step with xyz.
         */
        float[] xyz = new float[768];
        float[] uv = new float[512];
        int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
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

        /**
         * Colour, second uv pair, light, normals and line width are discarded; only positions and
         * the first uv pair are kept.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int abgr) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Uvs are written to the most recent vertex; a call before any vertex is ignored.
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
}
