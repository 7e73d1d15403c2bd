/*
 * Loads each creature's bundled JSON model on first request, caches it, and draws its triangles as
 * Reiatsu shader geometry. parse turns the rig into bones with pixel pivots, and turns each
 * piece's indexed triangles into flat degenerate-quad arrays tagged with a material class. At draw
 * time submit keeps the pieces whose bone has a transform and groups them by class. It snapshots
 * each bone's transform and hands one deferred node per class to the collector. Each node's
 * callback multiplies the render pose by the snapshot, and emit writes full-bright vertices. rest
 * supplies a BonePose of plain pivot translations.
 */
package net.mcreator.bleachcraft.client.zombie;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * DDBC creature meshes loaded from bundled JSON models and submitted as per-class
 * Reiatsu shader geometry.
 */
public final class DdbcMeshes {

    /** Model pixels -> blocks. */
    public static final float PX = 0.0625F;

    /** The DDBC creatures with a bundled model. */
    public enum Creature {
        /**
         * The second argument picks the shader descriptor: only MUNCHY takes the munchy routing,
         * and the others share the creature one; the first is the JSON base name under the
         * models/ddbc asset folder.
         */
        DEAD_BOY("dead_boy", false),
        MUNCHY("munchy", true),
        BONE_STICK("bone_stick", false),
        BONE_RIB("bone_rib", false),
        BONE_SKULL_BIT("bone_skull_bit", false);

        public final String file;

        private final boolean munchyLook;

        Creature(String file, boolean munchyLook) {
            this.file = file;
            this.munchyLook = munchyLook;
        }

        public ReiatsuShaderDescriptor descriptor() {
            return munchyLook ? ReiatsuReduxRouting.DDBC_MUNCHY : ReiatsuReduxRouting.DDBC_CREATURE;
        }
    }

    /** The material class of a mesh piece, resolved at model load. */
    public enum PieceClass {
        /**
         * The id must equal the cls string in the model JSON, since of throws on anything else and
         * that aborts the whole model load; the mask path is built from the same id.
         */
        BODY("body", 1.00F),
        THIN("thin", 0.95F),
        BALL("ball", 0.80F),
        EYE("eye", 0.60F),
        HOT("hot", 0.30F);

        /** Mesh class string in the baked model. */
        public final String id;

        /** Per-class alpha. */
        public final float alpha;
        /** Mask texture for this class. */
        public final Identifier mask;

        PieceClass(String id, float alpha) {
            this.id = id;
            this.alpha = alpha;
            this.mask = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/ddbc/" + id + ".png");
        }

        /**
         * Linear scan over the five constants; an unmatched id, null included, ends in
         * IllegalArgumentException.
         */
        static PieceClass of(String id) {
            for (PieceClass c : values()) {
                if (c.id.equals(id)) return c;
            }
            throw new IllegalArgumentException("unknown DDBC piece class " + id);
        }
    }

    /** One rig bone with its parent and its pivot in model pixels. */
    public record Bone(String name, String parent, float[] pivotPx) {}

    /** One bone's mesh piece as degenerate quads: positions, normals and uvs per vertex. */
    public record Piece(String bone, PieceClass cls, int triangles,
                        float[] pos, float[] nor, float[] uv) {

        /**
         * After parse every triangle holds four vertices of three floats, so 10 triangles give 120
         * floats and 40 vertices.
         */
        public int vertices() {
            return pos.length / 3;
        }
    }

    /** A parsed DDBC model. */
    public record Model(String name, List<Bone> bones, List<Piece> pieces,
                        List<Piece> flippedHead, int triangles) {

        /**
         * Returns the first bone with that name, or null if none matches.
         */
        public Bone bone(String name) {
            for (Bone b : bones) {
                if (b.name().equals(name)) return b;
            }
            return null;
        }
    }

    /** One frame's transforms keyed by bone name. */
    @FunctionalInterface
    public interface BonePose {
        /**
         * May return null; submit leaves out every piece whose bone yields null.
         */
        Matrix4f transform(String bone);
    }

    /**
     * Written only through the synchronized model method.
     */
    private static final Map<Creature, Model> MODELS = new EnumMap<>(Creature.class);

    private DdbcMeshes() {
    }

    /**
     * Synchronized so two first calls cannot both load or write the EnumMap at once; if load
     * throws, nothing is cached and the next call tries again.
     */
    public static synchronized Model model(Creature creature) {
        return MODELS.computeIfAbsent(creature, DdbcMeshes::load);
    }

    private static Model load(Creature creature) {
        String path = "/assets/bleachcraft/models/ddbc/" + creature.file + ".json";
        // The path is absolute on the classpath; a missing resource and an IOException both
        // surface as IllegalStateException.
        try (InputStream in = DdbcMeshes.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing " + path);
            return parse(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /**
     * Each rig entry needs name and pivot; an absent parent and a JSON null parent both become
     * null. flippedHead is optional and defaults to an empty list, and the triangle total is read
     * as stored rather than counted.
     */
    static Model parse(JsonObject root) {
        List<Bone> bones = new ArrayList<>();
        for (var e : root.getAsJsonArray("rig")) {
            JsonObject b = e.getAsJsonObject();
            JsonElement parent = b.get("parent");
            bones.add(new Bone(b.get("name").getAsString(),
                    parent == null || parent.isJsonNull() ? null : parent.getAsString(),
                    floats(b.getAsJsonArray("pivot"))));
        }
        List<Piece> pieces = pieces(root.getAsJsonArray("pieces"));
        List<Piece> flipped = root.has("flippedHead")
                ? pieces(root.getAsJsonArray("flippedHead")) : List.of();
        return new Model(root.get("name").getAsString(), List.copyOf(bones),
                pieces, flipped, root.get("triangles").getAsInt());
    }

    private static List<Piece> pieces(JsonArray array) {
        List<Piece> out = new ArrayList<>();
        for (var e : array) {
            JsonObject p = e.getAsJsonObject();
            float[] pos = floats(p.getAsJsonArray("positions"));
            float[] nor = floats(p.getAsJsonArray("normals"));
            float[] uv = floats(p.getAsJsonArray("uvs"));
            JsonArray index = p.getAsJsonArray("indices");
            // Integer division drops any trailing indices beyond a multiple of three.
            int triangles = index.size() / 3;
            // every triangle becomes a degenerate quad (third vertex repeated)
            float[] qp = new float[triangles * 4 * 3];
            float[] qn = new float[triangles * 4 * 3];
            float[] qu = new float[triangles * 4 * 2];
            for (int t = 0; t < triangles; t++) {
                for (int k = 0; k < 4; k++) {
                    // Math.min(k, 2) maps corners 0,1,2,3 to triangle slots 0,1,2,2, so indices
                    // (5,7,9) become quad vertices 5,7,9,9, each copying three position, three
                    // normal and two uv floats.
                    int v = index.get(t * 3 + Math.min(k, 2)).getAsInt();
                    int q = t * 4 + k;
                    System.arraycopy(pos, v * 3, qp, q * 3, 3);
                    System.arraycopy(nor, v * 3, qn, q * 3, 3);
                    System.arraycopy(uv, v * 2, qu, q * 2, 2);
                }
            }
            out.add(new Piece(p.get("bone").getAsString(),
                    PieceClass.of(p.get("cls").getAsString()), triangles, qp, qn, qu));
        }
        return List.copyOf(out);
    }

    private static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    /** The rest-pose transforms: a translation to each bone's pivot. */
    public static BonePose rest(Model model) {
        // Pivots are scaled from pixels to blocks, so a pivot of (0, 24, 0) becomes a translation
        // of (0, 1.5, 0).
        Map<String, Matrix4f> at = new LinkedHashMap<>();
        for (Bone b : model.bones()) {
            at.put(b.name(), new Matrix4f().translation(
                    b.pivotPx()[0] * PX, b.pivotPx()[1] * PX, b.pivotPx()[2] * PX));
        }
        // Lookup goes straight to the map, so a bone not in the rig gets null.
        return at::get;
    }

    /**
     * A model's pieces; with {@code flipSkull} the "head" pieces are replaced by the
     * flipped-head set when the model has one.
     */
    public static List<Piece> pieces(Model model, boolean flipSkull) {
        // Without a flip, or when the model has no flipped set, the model's own list is returned
        // unchanged.
        if (!flipSkull || model.flippedHead().isEmpty()) return model.pieces();
        List<Piece> out = new ArrayList<>();
        // Only pieces bound to the bone named "head" are dropped; the flipped set is appended
        // after the rest, whatever bones it names.
        for (Piece p : model.pieces()) if (!p.bone().equals("head")) out.add(p);
        out.addAll(model.flippedHead());
        return out;
    }

    /**
     * Submits the creature's pieces, one node per piece class, skipping pieces whose
     * bone has no transform.
     */
    public static void submit(Creature creature, PoseStack.Pose pose, BonePose bones,
                              boolean flipSkull, ReiatsuProfileSnapshot profile, int color,
                              float alpha, SubmitNodeCollector tasks, int order, double distanceSq) {
        // nothing is drawn without the shader or when fully transparent
        if (!ReiatsuShaderClient.isActive() || alpha <= 0F) return;
        Model model = model(creature);
        Map<PieceClass, List<Piece>> byClass = new EnumMap<>(PieceClass.class);
        for (Piece p : pieces(model, flipSkull)) {
            Matrix4f t = bones.transform(p.bone());
            if (t == null) continue;
            byClass.computeIfAbsent(p.cls(), k -> new ArrayList<>()).add(p);
        }
        // Nothing is submitted when no piece's bone has a transform.
        if (byClass.isEmpty()) return;
        // one material for the whole body
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                creature.descriptor(), profile, color);
        // An output colour texture override marks a GUI render; otherwise the world context is
        // used.
        ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null
                ? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
        // Alpha is clamped to 1 and scaled to a byte over white RGB, so 0.5 gives round(127.5) =
        // 128, i.e. 0x80FFFFFF; colour itself comes from the material.
        int argb = Math.round(Math.min(1F, alpha) * 255F) << 24 | 0xFFFFFF;
        // copy each bone's transform once; the deferred draws use these copies
        Map<String, Matrix4f> frozen = new LinkedHashMap<>();
        for (List<Piece> list : byClass.values()) {
            for (Piece p : list) frozen.computeIfAbsent(p.bone(), b -> new Matrix4f(bones.transform(b)));
        }
        for (Map.Entry<PieceClass, List<Piece>> e : byClass.entrySet()) {
            List<Piece> list = e.getValue();
            tasks.order(order).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(pose, e.getKey().mask, material, context,
                    (state, buffer) -> {
                        for (Piece piece : list) {
                            // The pose the node receives is combined with the frozen bone matrix,
                            // and the normal matrix is derived from that product so it follows any
                            // scaling.
                            Matrix4f m = new Matrix4f(state.pose()).mul(frozen.get(piece.bone()));
                            emit(buffer, m, m.normal(new Matrix3f()), piece, argb);
                        }
                    }, distanceSq, "ddbc_" + creature.file + "_" + e.getKey().id,
                    ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
                    ReiatsuLightAnchor.none()));
        }
    }

    /** Emits one piece's quads at full brightness with the given colour. */
    static void emit(VertexConsumer buffer, Matrix4f m, Matrix3f n, Piece piece, int argb) {
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        float[] pos = piece.pos();
        float[] nor = piece.nor();
        float[] uv = piece.uv();
        // i walks positions and normals three floats at a time while j walks uvs two at a time, in
        // step per vertex.
        for (int i = 0, j = 0; i < pos.length; i += 3, j += 2) {
            m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
            n.transform(nor[i], nor[i + 1], nor[i + 2], q);
            // renormalize unless the normal collapsed
            if (q.lengthSquared() > 1.0e-12F) q.normalize();
            // 15728880 is the packed value for full block and sky light, and no overlay tint is
            // applied.
            buffer.addVertex(p.x, p.y, p.z).setColor(argb)
                    .setUv(uv[j], uv[j + 1]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(q.x, q.y, q.z);
        }
    }
}
