/*
 * Loads cloth meshes from JSON resources on the classpath, picks one per garment id and gender
 * through a catalog, and cuts it down to the faces whose anchor a mask admits. resolve drives
 * everything: catalog() lazily reads catalog.json, readMesh parses a render domain plus an
 * optional simulation domain, and filter runs filterDomain on both domains and rewrites every
 * cross-reference through the resulting index remaps. The static caches are touched only from the
 * synchronized public methods, and clearCache empties them so the next call re-reads the assets.
 * Failures are recorded per key and summarized in a diagnostic string instead of being thrown.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Versioned cloth topologies selected by garment item identity.
 *
 * <p>The JSON files are read from the jar's cloth assets; the geometry is filtered by the
 * requested mask and remapped into the masked topology.</p>
 */
public final class ClothProfiles {
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not from this
     * class's package.
     */
    private static final String ROOT = "/assets/bleachcraft/cloth/";
    /**
     * Unfiltered source meshes keyed by mesh name, shared by every asset and mask that uses the
     * same mesh.
     */
    private static final Map<String, ClothProfile> MESHES = new HashMap<>();
    /**
     * Masked results keyed by "assetId/mesh/mask", the same key resolve builds.
     */
    private static final Map<String, ClothProfile> FILTERED = new HashMap<>();
    /**
     * Keys that threw or kept no faces; resolve returns null for them without retrying until
     * clearCache.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Null until the first catalog() call, and null again after clearCache.
     */
    private static Map<String, Selection> selections;
    /**
     * Holds only the most recent failure message; a later failure overwrites an earlier one.
     */
    private static String diagnostic = "cloth profiles ready";

    private ClothProfiles() {}

    /** Returns a profile filtered from the cached source mesh, or null when none is available. */
    public static synchronized ClothProfile resolve(String assetId, boolean female, String mask) {
        // An id missing from the catalog returns null without being recorded in FAILED.
        Selection selection = catalog().get(assetId);
        if (selection == null) {
            return null;
        }
        String mesh = female ? selection.female : selection.male;
        // A null mask falls back to the catalog's default mask for that garment.
        String effectiveMask = mask == null ? selection.mask : mask;
        // For example, asset "robe", female mesh "robe_f" and mask "TORSO" give the key
        // "robe/robe_f/TORSO".
        String key = assetId + "/" + mesh + "/" + effectiveMask;
        if (FAILED.contains(key)) {
            return null;
        }
        try {
            ClothProfile result = FILTERED.get(key);
            if (result != null) {
                return result;
            }
            ClothProfile base = MESHES.get(mesh);
            // If readMesh throws, nothing is put into MESHES, so another key using the same mesh
            // reads the file again.
            if (base == null) {
                base = readMesh(mesh);
                MESHES.put(mesh, base);
            }
            // A null result means no face survived the mask; it is marked failed but leaves the
            // diagnostic unchanged.
            result = filter(base, key, effectiveMask);
            if (result != null) {
                FILTERED.put(key, result);
                return result;
            }
            FAILED.add(key);
        } catch (IOException | RuntimeException failure) {
            FAILED.add(key);
            diagnostic = "invalid cloth profile " + assetId + ": "
                + failure.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * Returns an immutable snapshot; the first call may trigger loading the catalog.
     */
    public static synchronized Set<String> coveredIds() {
        return Set.copyOf(catalog().keySet());
    }

    public static synchronized String diagnostic() {
        return diagnostic;
    }

    public static synchronized void clearCache() {
        MESHES.clear();
        FILTERED.clear();
        FAILED.clear();
        selections = null;
        diagnostic = "cloth profiles ready";
    }

    /**
     * If reading fails partway, entries already parsed are kept and selections is still set, so
     * the catalog is not retried until clearCache.
     */
    private static Map<String, Selection> catalog() {
        if (selections == null) {
            Map<String, Selection> result = new LinkedHashMap<>();
            try {
                JsonObject root = read("catalog.json");
                requireSchema(root);
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("wearables")
                    .entrySet()) {
                    JsonObject value = entry.getValue().getAsJsonObject();
                    result.put(entry.getKey(), new Selection(
                        value.get("male").getAsString(),
                        value.get("female").getAsString(),
                        value.get("mask").getAsString()));
                }
            } catch (IOException | RuntimeException failure) {
                diagnostic = "cloth catalog unavailable: "
                    + failure.getClass().getSimpleName();
            }
            selections = Map.copyOf(result);
        }
        return selections;
    }

    /**
     * The name pattern allows only lowercase letters, digits and underscores, so the resource path
     * stays inside the meshes directory.
     */
    private static ClothProfile readMesh(String name) throws IOException {
        if (!name.matches("[a-z0-9_]+")) {
            throw new IOException("Invalid cloth mesh name");
        }
        JsonObject root = read("meshes/" + name + ".json");
        requireSchema(root);
        // The top-level collisionMargin is read once here, and the simulation domain reuses it.
        ClothProfile render = readDomain(root, name, root.get("collisionMargin").getAsFloat());
        // Without a simulation block the plain render profile is returned and filter handles only
        // that domain.
        if (!root.has("simulation")) {
            return render;
        }
        JsonObject data = root.getAsJsonObject("simulation");
        ClothProfile physical = readDomain(data, name + "/simulation",
            render.collisionMargin());
        ArrayList<String> panels = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray("facePanels")) {
            panels.add(item.getAsString());
        }
        ArrayList<ClothProfile.Embedding> embeddings = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray("embeddings")) {
            JsonArray value = item.getAsJsonArray();
            // An embedding is a face index, six floats and a panel name, exactly eight elements.
            if (value.size() != 8) {
                throw new IOException("Invalid cloth embedding");
            }
            embeddings.add(new ClothProfile.Embedding(
                readInt(value, 0),
                readFloat(value, 1), readFloat(value, 2), readFloat(value, 3),
                readFloat(value, 4), readFloat(value, 5), readFloat(value, 6),
                value.get(7).getAsString()));
        }
        ArrayList<Integer> parents = new ArrayList<>();
        ArrayList<ClothProfile.RenderSupport> supports = new ArrayList<>();
        // Parent faces and supports must appear together or not at all.
        if (data.has("renderParentFaces") != data.has("renderSupports")) {
            throw new IOException("Incomplete cloth parent/support metadata");
        }
        if (data.has("renderParentFaces")) {
            for (JsonElement item : data.getAsJsonArray("renderParentFaces")) {
                parents.add(exactInteger(item));
            }
            for (JsonElement item : data.getAsJsonArray("renderSupports")) {
                ArrayList<ClothProfile.SupportWeight> weights = new ArrayList<>();
                for (JsonElement pair : item.getAsJsonArray()) {
                    JsonArray value = pair.getAsJsonArray();
                    if (value.size() != 2) {
                        throw new IOException("Invalid exact cloth support");
                    }
                    weights.add(new ClothProfile.SupportWeight(
                        exactInteger(value.get(0)), exactInteger(value.get(1))));
                }
                supports.add(new ClothProfile.RenderSupport(weights));
            }
            // Parents must align one per render face and supports one per render vertex, since
            // filter indexes them by those positions.
            if (parents.size() != render.faces().size()
                || supports.size() != render.vertices().size()) {
                throw new IOException("Incomplete cloth parent/support metadata");
            }
        }
        return new ClothProfile(name, render.vertices(), render.faces(), render.edges(),
            render.collisionMargin(),
            new ClothProfile.SimulationData(physical, panels, embeddings,
                parents, supports));
    }

    /**
     * Parses vertices, faces and edges of one domain; only the vertex length is checked, so short
     * face or edge arrays fail with an index exception that resolve catches.
     */
    private static ClothProfile readDomain(JsonObject root, String name, float margin)
        throws IOException {
        ArrayList<ClothProfile.Vertex> vertices = new ArrayList<>();
        for (JsonElement item : root.getAsJsonArray("vertices")) {
            JsonArray v = item.getAsJsonArray();
            // Six elements give position, bone, retention and max distance; two more add a
            // secondary bone and its weight, which otherwise default to "" and 0.
            if (v.size() != 6 && v.size() != 8) {
                throw new IOException("Invalid cloth vertex binding");
            }
            vertices.add(new ClothProfile.Vertex(
                readFloat(v, 0), readFloat(v, 1), readFloat(v, 2),
                v.get(3).getAsString(), readFloat(v, 4), readFloat(v, 5),
                v.size() > 6 ? v.get(6).getAsString() : "",
                v.size() > 7 ? readFloat(v, 7) : 0.0F));
        }
        ArrayList<ClothProfile.Face> faces = new ArrayList<>();
        // Each face is four vertex indices, four UV pairs and an anchor name, thirteen elements in
        // all.
        for (JsonElement item : root.getAsJsonArray("faces")) {
            JsonArray v = item.getAsJsonArray();
            faces.add(new ClothProfile.Face(
                readInt(v, 0), readInt(v, 1), readInt(v, 2), readInt(v, 3),
                readFloat(v, 4), readFloat(v, 5), readFloat(v, 6), readFloat(v, 7),
                readFloat(v, 8), readFloat(v, 9), readFloat(v, 10), readFloat(v, 11),
                v.get(12).getAsString()));
        }
        ArrayList<ClothProfile.Edge> edges = new ArrayList<>();
        // Each edge is two vertex indices and a seam flag.
        for (JsonElement item : root.getAsJsonArray("edges")) {
            JsonArray v = item.getAsJsonArray();
            edges.add(new ClothProfile.Edge(readInt(v, 0), readInt(v, 1),
                v.get(2).getAsBoolean()));
        }
        return new ClothProfile(name, vertices, faces, edges, margin);
    }

    /**
     * Masks the render domain and, when present, the simulation domain, then maps embeddings,
     * parent faces and supports from old indices to the new ones.
     */
    private static ClothProfile filter(ClothProfile base, String id, String mask) {
        Filtered render = filterDomain(base, id, mask);
        if (render == null || !base.hasSimulationMesh()) {
            return render == null ? null : render.profile;
        }
        Filtered physical = filterDomain(base.simulationProfile(), id + "/simulation", mask);
        // The simulation domain must keep faces under the same mask, otherwise the masked render
        // mesh would have nothing to embed into.
        if (physical == null) {
            throw new IllegalArgumentException("Missing masked simulation domain");
        }
        ArrayList<String> panels = new ArrayList<>();
        // Panel names stay parallel to the surviving simulation faces, because filterDomain
        // numbers kept faces in their original order.
        for (int index = 0; index < physical.faces.length; index++) {
            if (physical.faces[index] >= 0) {
                panels.add(base.simulationFacePanels().get(index));
            }
        }
        // Pre-filled with nulls so each entry can be set at its new vertex index, which differs
        // from the loop's old index.
        ArrayList<ClothProfile.Embedding> embeddings =
            new ArrayList<>(render.profile.vertices().size());
        for (int index = 0; index < render.profile.vertices().size(); index++) {
            embeddings.add(null);
        }
        for (int index = 0; index < render.vertices.length; index++) {
            if (render.vertices[index] >= 0) {
                ClothProfile.Embedding original = base.embeddings().get(index);
                // original.face() indexes the unmasked simulation faces, so it is translated
                // through the simulation face remap.
                int face = physical.faces[original.face()];
                if (face < 0) {
                    throw new IllegalArgumentException("Masked cloth embedding crosses garment boundary");
                }
                embeddings.set(render.vertices[index], new ClothProfile.Embedding(
                    face, original.aWeight(), original.bWeight(), original.cWeight(),
                    original.tangentOffset(), original.bitangentOffset(),
                    original.normalOffset(), original.panel()));
            }
        }
        ArrayList<Integer> parents = new ArrayList<>();
        ArrayList<ClothProfile.RenderSupport> supports = new ArrayList<>();
        ArrayList<ClothProfile.Vertex> vertices = new ArrayList<>(render.profile.vertices());
        // Without parent and support metadata, both lists stay empty and the authored vertex
        // positions are kept.
        if (!base.renderParentFaces().isEmpty()) {
            for (int i = 0; i < render.profile.faces().size(); i++) {
                parents.add(null);
            }
            for (int i = 0; i < render.profile.vertices().size(); i++) {
                supports.add(null);
            }
            for (int i = 0; i < render.faces.length; i++) {
                if (render.faces[i] < 0) {
                    continue;
                }
                int oldParent = base.renderParentFaces().get(i);
                // A negative parent means no parent and stays -1; only a real parent that was
                // masked away is an error.
                int parent = oldParent < 0 ? -1 : physical.faces[oldParent];
                if (oldParent >= 0 && parent < 0) {
                    throw new IllegalArgumentException("Masked cloth parent crosses garment boundary");
                }
                parents.set(render.faces[i], parent);
            }
            for (int i = 0; i < render.vertices.length; i++) {
                if (render.vertices[i] < 0) {
                    continue;
                }
                ArrayList<ClothProfile.SupportWeight> weights = new ArrayList<>();
                for (ClothProfile.SupportWeight original
                    : base.renderSupports().get(i).weights()) {
                    int vertex = physical.vertices[original.vertex()];
                    if (vertex < 0) {
                        throw new IllegalArgumentException("Masked exact support crosses garment boundary");
                    }
                    weights.add(new ClothProfile.SupportWeight(vertex, original.weight()));
                }
                // Sorting by the remapped coarse vertex index gives every support a fixed order
                // whatever the order in the JSON.
                weights.sort(Comparator.comparingInt(
                    ClothProfile.SupportWeight::vertex));
                supports.set(render.vertices[i], new ClothProfile.RenderSupport(weights));
            }
            // Flat rest positions of the masked simulation vertices, three floats each; vertex 2
            // fills slots 6, 7 and 8.
            float[] coarseRest = new float[physical.profile.vertices().size() * 3];
            for (int i = 0; i < physical.profile.vertices().size(); i++) {
                ClothProfile.Vertex vertex = physical.profile.vertices().get(i);
                coarseRest[i * 3] = vertex.x();
                coarseRest[i * 3 + 1] = vertex.y();
                coarseRest[i * 3 + 2] = vertex.z();
            }
            // A render vertex with support weights gets its rest position rebuilt from the coarse
            // positions while keeping its bone data; one with no weights keeps its authored
            // position.
            for (int i = 0; i < supports.size(); i++) {
                if (!supports.get(i).weights().isEmpty()) {
                    ClothProfile.RenderSupport support = supports.get(i);
                    ClothProfile.Vertex vertex = vertices.get(i);
                    vertices.set(i, new ClothProfile.Vertex(
                        support.coordinate(coarseRest, 0), support.coordinate(coarseRest, 1),
                        support.coordinate(coarseRest, 2), vertex.bone(), vertex.retention(),
                        vertex.maxDistance(), vertex.secondaryBone(),
                        vertex.secondaryWeight()));
                }
            }
        }
        return new ClothProfile(id, vertices, render.profile.faces(),
            render.profile.edges(), base.collisionMargin(),
            new ClothProfile.SimulationData(physical.profile, panels, embeddings, parents,
                supports));
    }

    /**
     * intValueExact throws for fractions or values outside int range, such as 2.5 or 3000000000,
     * while 2.0 passes as 2.
     */
    private static int exactInteger(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsBigDecimal().intValueExact();
        }
        throw new IllegalArgumentException("Cloth metadata requires an integer number");
    }

    /**
     * Returns null when the mask keeps no face, which resolve and filter treat as no profile.
     */
    private static Filtered filterDomain(ClothProfile base, String id, String mask) {
        List<ClothProfile.Face> selected = base.faces().stream()
            .filter(face -> includes(mask, face.anchor())).toList();
        if (selected.isEmpty()) {
            return null;
        }
        // Old-to-new vertex indices, -1 for dropped; new indices follow first use, so if the first
        // kept face uses vertices 7, 3, 8 and 9 they become 0, 1, 2 and 3.
        int[] remap = new int[base.vertices().size()];
        Arrays.fill(remap, -1);
        ArrayList<ClothProfile.Vertex> vertices = new ArrayList<>();
        for (ClothProfile.Face face : selected) {
            for (int index : new int[] {face.a(), face.b(), face.c(), face.d()}) {
                if (remap[index] < 0) {
                    remap[index] = vertices.size();
                    vertices.add(base.vertices().get(index));
                }
            }
        }
        ArrayList<ClothProfile.Face> faces = new ArrayList<>();
        int[] faceRemap = new int[base.faces().size()];
        Arrays.fill(faceRemap, -1);
        // A second pass over all faces records old-to-new face indices, used by filter to move
        // embeddings, panels and parents.
        for (int index = 0; index < base.faces().size(); index++) {
            ClothProfile.Face face = base.faces().get(index);
            if (includes(mask, face.anchor())) {
                faceRemap[index] = faces.size();
                faces.add(new ClothProfile.Face(
                    remap[face.a()], remap[face.b()], remap[face.c()], remap[face.d()],
                    face.au(), face.av(), face.bu(), face.bv(), face.cu(), face.cv(),
                    face.du(), face.dv(), face.anchor()));
            }
        }
        ArrayList<ClothProfile.Edge> edges = new ArrayList<>();
        for (ClothProfile.Edge edge : base.edges()) {
            // An edge survives when both endpoints survive, even if no kept face contains it.
            if (remap[edge.a()] >= 0 && remap[edge.b()] >= 0) {
                edges.add(new ClothProfile.Edge(remap[edge.a()], remap[edge.b()], edge.seam()));
            }
        }
        return new Filtered(new ClothProfile(id, vertices, faces, edges, base.collisionMargin()),
            remap, faceRemap);
    }

    /**
     * Any mask name not listed, and any anchor other than the five named, is excluded, so an
     * unknown mask leaves filterDomain with no faces.
     */
    private static boolean includes(String mask, String anchor) {
        boolean body = "bipedBody".equals(anchor);
        boolean leg = "bipedLeftLeg".equals(anchor) || "bipedRightLeg".equals(anchor);
        boolean arm = "rightNormal".equals(anchor) || "leftNormal".equals(anchor);
        return switch (mask) {
            case "TORSO", "UNIFORM_TORSO" -> body || arm;
            case "TORSO_NO_ARMS" -> body;
            case "TORSO_NO_ARMS_AND_LEGS" -> body || leg;
            case "LEGS" -> leg;
            case "ALL", "TORSO_AND_LEGS" -> body || leg || arm;
            default -> false;
        };
    }

    /**
     * Closing the reader also closes the resource stream; a root that is not a JSON object throws
     * an unchecked exception that callers catch.
     */
    private static JsonObject read(String relative) throws IOException {
        InputStream stream = ClothProfiles.class.getResourceAsStream(ROOT + relative);
        if (stream == null) {
            throw new IOException("Missing cloth asset " + relative);
        }
        try (InputStreamReader reader = new InputStreamReader(stream,
            StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * A schema value that is not numeric throws an unchecked exception instead of this
     * IOException.
     */
    private static void requireSchema(JsonObject root) throws IOException {
        if (!root.has("schema") || root.get("schema").getAsInt() != 1) {
            throw new IOException("Unsupported cloth schema");
        }
    }

    private static int readInt(JsonArray array, int index) {
        return array.get(index).getAsInt();
    }

    private static float readFloat(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    /**
     * The mesh names for each gender and the default mask used when resolve gets a null mask.
     */
    private record Selection(String male, String female, String mask) {}
    /**
     * The masked profile plus its old-to-new vertex and face index arrays, with -1 for dropped
     * entries.
     */
    private record Filtered(ClothProfile profile, int[] vertices, int[] faces) {}
}
