/*
 * Loads the female player geometry JSON once, finds its single bipedBody bone, and turns each cube
 * with positive size into an X-mirrored box in block units, shrunk inward by a fixed clearance and
 * carrying its rotation about the cube's pivot. capture multiplies a caller-supplied body delta by
 * each cube's transform to build ClothPose.BodyBox values for the current pose. The parsed list is
 * cached in a volatile field behind double-checked locking. A read or parse failure caches an
 * empty list, so capture returns nothing until clearCache runs and the next capture rereads the
 * resource.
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
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Derives pose-specific collision boxes from the cubes of the female player model's bipedBody bone.
 */
public final class FemaleClothBodyBoxes {
    private static final String RESOURCE = "/assets/bleachcraft/geo/playermodel_female.geo.json";
    private static final float UNITS_PER_BLOCK = 16.0F;
    /**
     * In model units, this equals 0.003 blocks.
     */
    private static final float INWARD_CLEARANCE = 0.048F;
    private static volatile List<Definition> cached;

    private FemaleClothBodyBoxes() {
    }

    public static List<ClothPose.BodyBox> capture(Matrix4fc bipedBodyDelta) {
        List<Definition> definitions = definitions();
        if(definitions.isEmpty()) return List.of();
        List<ClothPose.BodyBox> result = new ArrayList<>(definitions.size());
        for(Definition definition : definitions)
            result.add(new ClothPose.BodyBox(definition.minX, definition.minY, definition.minZ,
                    definition.maxX, definition.maxY, definition.maxZ,
                    new Matrix4f(bipedBodyDelta).mul(definition.cubeToBody)));
        return List.copyOf(result);
    }

    public static void clearCache() {
        // The next capture rereads and reparses the resource.
        cached = null;
    }

    private static List<Definition> definitions() {
        List<Definition> result = cached;
        if(result != null) return result;
        // The second read inside the lock stops two threads from both parsing the resource.
        synchronized(FemaleClothBodyBoxes.class) {
            result = cached;
            if(result == null) {
                // Failures are cached as an empty list and are not retried until clearCache is
                // called.
                try { result = readDefinitions(); } catch(IOException | RuntimeException exception) { result = List.of(); }
                cached = result;
            }
        }
        return result;
    }

    private static List<Definition> readDefinitions() throws IOException {
        InputStream stream = FemaleClothBodyBoxes.class.getResourceAsStream(RESOURCE);
        if(stream == null) throw new IOException("Missing female player geometry " + RESOURCE);
        JsonObject root;
        try(InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if(geometries == null || geometries.size() != 1)
            throw new IOException("Female player geometry must contain exactly one model");
        JsonObject body = null;
        for(JsonElement element : geometries.get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            // A bone without a name field throws a RuntimeException, which definitions turns into
            // an empty list.
            if("bipedBody".equals(bone.get("name").getAsString())) {
                if(body != null) throw new IOException("Duplicate bipedBody bone");
                body = bone;
            }
        }
        if(body == null) throw new IOException("Female player geometry has no bipedBody bone");

        float boneInflate = number(body, "inflate", 0.0F);
        List<Definition> definitions = new ArrayList<>();
        for(JsonElement element : body.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            float[] origin = vector(cube, "origin", 0.0F, 0.0F, 0.0F);
            float[] size = vector(cube, "size", 0.0F, 0.0F, 0.0F);
            // Cubes with a non-positive dimension are skipped.
            if(size[0] <= 0.0F || size[1] <= 0.0F || size[2] <= 0.0F) continue;
            float inflate = number(cube, "inflate", boneInflate);
            // Shrink each inflated cube inward by a fixed clearance (model units); X is mirrored.
            float minX = -origin[0] - size[0] - inflate + INWARD_CLEARANCE;
            float maxX = -origin[0] + inflate - INWARD_CLEARANCE;
            float minY = origin[1] - inflate + INWARD_CLEARANCE;
            float maxY = origin[1] + size[1] + inflate - INWARD_CLEARANCE;
            float minZ = origin[2] - inflate + INWARD_CLEARANCE;
            float maxZ = origin[2] + size[2] + inflate - INWARD_CLEARANCE;
            // A clearance larger than the inflated half-size would invert the bounds, so such
            // cubes are dropped.
            if(!(minX < maxX && minY < maxY && minZ < maxZ)) continue;

            float[] pivot = vector(cube, "pivot", 0.0F, 0.0F, 0.0F);
            float[] rotation = vector(cube, "rotation", 0.0F, 0.0F, 0.0F);
            // Pivot X is negated to match the mirrored bounds, and all components are converted to
            // blocks.
            float pivotX = -pivot[0] / UNITS_PER_BLOCK;
            float pivotY = pivot[1] / UNITS_PER_BLOCK;
            float pivotZ = pivot[2] / UNITS_PER_BLOCK;
            // Because JOML post-multiplies, a point is shifted by −pivot, rotated about X, then Y,
            // then Z, and shifted back; the X and Y angles are negated to match the mirroring.
            Matrix4f cubeToBody = new Matrix4f()
                    .translate(pivotX, pivotY, pivotZ)
                    .rotateZ((float) Math.toRadians(rotation[2]))
                    .rotateY((float) Math.toRadians(-rotation[1]))
                    .rotateX((float) Math.toRadians(-rotation[0]))
                    .translate(-pivotX, -pivotY, -pivotZ);
            definitions.add(new Definition(minX / UNITS_PER_BLOCK, minY / UNITS_PER_BLOCK,
                    minZ / UNITS_PER_BLOCK, maxX / UNITS_PER_BLOCK, maxY / UNITS_PER_BLOCK,
                    maxZ / UNITS_PER_BLOCK, cubeToBody));
        }
        // Throwing here means a bone with no usable cubes also ends up cached as an empty list.
        if(definitions.isEmpty()) throw new IOException("Female bipedBody has no collider cubes");
        return List.copyOf(definitions);
    }

    private static float number(JsonObject object, String field, float defaultValue) {
        // A missing field falls back to the default, while a non-finite value throws.
        float result = object.has(field) ? object.get(field).getAsFloat() : defaultValue;
        if(!Float.isFinite(result)) throw new IllegalArgumentException("Invalid number " + field);
        return result;
    }

    private static float[] vector(JsonObject object, String field, float dx, float dy, float dz) {
        // A missing field yields the defaults, while an array without exactly three finite numbers
        // throws.
        if(!object.has(field)) return new float[]{dx, dy, dz};
        JsonArray array = object.getAsJsonArray(field);
        if(array.size() != 3) throw new IllegalArgumentException("Invalid vector " + field);
        float[] result = {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
        for(float value : result) if(!Float.isFinite(value)) throw new IllegalArgumentException("Invalid vector " + field);
        return result;
    }

    private record Definition(float minX, float minY, float minZ, float maxX, float maxY,
                              float maxZ, Matrix4fc cubeToBody) {
    }
}
