/*
 * Reads a geometry file and an animation clip as JSON and turns sixteen spark bones into immutable
 * keyframe tracks and textured cards. The resource-manager overload opens both resources and
 * passes the readers to the reader overload. That overload pairs each numbered geometry bone with
 * the animated bone of the same name and requires two cards on different axes. It then parses that
 * bone's position, rotation and scale channels. Track.sample evaluates one channel at a given
 * time, with linear or Catmull-Rom interpolation between the keys around it. Malformed or
 * incomplete input ends in an exception, never in partial data.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

final class ParrySparksData {
    static final String CLIP_NAME = "orange_parry_sparks";
    static final int SPARK_COUNT = 16;
    /**
     * Divisor the renderer applies to sampled position and scale to turn model units into blocks.
     */
    static final float MODEL_UNITS_PER_BLOCK = 16f;

    private final float animationLength;
    private final List<Spark> sparks;

    private ParrySparksData(float animationLength, List<Spark> sparks) {
        this.animationLength = animationLength;
        this.sparks = List.copyOf(sparks);
    }

    /**
     * Try-with-resources closes both readers even when parsing throws, and getResourceOrThrow
     * fails at once if either resource is absent.
     */
    static ParrySparksData load(ResourceManager resources) throws IOException {
        try (var geometry = resources.getResourceOrThrow(ParrySparksClient.GEOMETRY).openAsReader();
             var animation = resources.getResourceOrThrow(ParrySparksClient.ANIMATION).openAsReader()) {
            return load(geometry, animation);
        }
    }

    static ParrySparksData load(Reader geometryReader, Reader animationReader) {
        JsonObject geometryRoot = JsonParser.parseReader(geometryReader).getAsJsonObject();
        JsonObject animationRoot = JsonParser.parseReader(animationReader).getAsJsonObject();
        // Only the first entry of the geometry array is read; any further models in the file are
        // ignored.
        JsonArray bones = geometryRoot.getAsJsonArray("minecraft:geometry")
            .get(0).getAsJsonObject()
            .getAsJsonArray("bones");
        JsonObject clip = animationRoot.getAsJsonObject("animations").getAsJsonObject(CLIP_NAME);
        float animationLength = clip.get("animation_length").getAsFloat();
        JsonObject animatedBones = clip.getAsJsonObject("bones");
        var sparks = new ArrayList<Spark>(SPARK_COUNT);
        // Names are zero-padded to two digits, so index 7 becomes "spark_07" and index 16 becomes
        // "spark_16".
        for (int index = 1; index <= SPARK_COUNT; index++) {
            String name = "spark_%02d".formatted(index);
            JsonObject geometryBone = findBone(bones, name);
            JsonObject animationBone = requireObject(animatedBones, name);
            List<Card> cards = parseCards(geometryBone.getAsJsonArray("cubes"));
            // parseCards already rejects cubes that are not zero-thick, so this only has to catch
            // a wrong card count or two cards lying on the same axis.
            if (cards.size() != 2 || cards.get(0).axis() == cards.get(1).axis()) {
                throw new IllegalArgumentException(name + " must contain one intact front card and one intact crossed card");
            }
            sparks.add(new Spark(
                name,
                parseTrack(animationBone, "position"),
                parseTrack(animationBone, "rotation"),
                parseTrack(animationBone, "scale"),
                cards
            ));
        }
        // Runs after the loop: a missing bone was already caught by requireObject, so this rejects
        // only extra animated bones beyond the sixteen names.
        if (animatedBones.size() != SPARK_COUNT) {
            throw new IllegalArgumentException("Expected exactly " + SPARK_COUNT + " animated spark bones, got " + animatedBones.size());
        }
        return new ParrySparksData(animationLength, sparks);
    }

    float animationLength() {
        return animationLength;
    }

    List<Spark> sparks() {
        return sparks;
    }

    /**
     * Linear search; with duplicate names the first match wins, and a bone lacking "name" throws.
     */
    private static JsonObject findBone(JsonArray bones, String name) {
        for (var element : bones) {
            JsonObject bone = element.getAsJsonObject();
            if (name.equals(bone.get("name").getAsString())) {
                return bone;
            }
        }
        throw new IllegalArgumentException("Missing geometry bone " + name);
    }

    /**
     * Gson returns null for an absent member, which is turned here into a message naming it.
     */
    private static JsonObject requireObject(JsonObject parent, String name) {
        JsonObject object = parent.getAsJsonObject(name);
        if (object == null) {
            throw new IllegalArgumentException("Missing object " + name);
        }
        return object;
    }

    private static List<Card> parseCards(JsonArray cubes) {
        var cards = new ArrayList<Card>(2);
        for (var element : cubes) {
            JsonObject cube = element.getAsJsonObject();
            Vec size = parseArrayVector(cube.getAsJsonArray("size"));
            Axis axis;
            float width;
            // A card must be flat in exactly one of x or z, within 1e-6. Size [4, 8, 0] gives
            // FRONT with width 4, and [0, 8, 4] gives CROSS. Both [4, 8, 4] and [0, 8, 0] throw.
            if (Math.abs(size.x()) > 1e-6f && Math.abs(size.z()) <= 1e-6f) {
                axis = Axis.FRONT;
                width = Math.abs(size.x());
            } else if (Math.abs(size.z()) > 1e-6f && Math.abs(size.x()) <= 1e-6f) {
                axis = Axis.CROSS;
                width = Math.abs(size.z());
            } else {
                throw new IllegalArgumentException("Spark cube is not a zero-thickness crossed card");
            }
            JsonObject faces = cube.getAsJsonObject("uv");
            // Only the first face whose value is an object supplies UVs, taken in the JSON
            // object's entry order.
            JsonObject face = faces.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Spark card has no textured face"));
            Vec uv = parseArrayVector2(face.getAsJsonArray("uv"));
            Vec uvSize = parseArrayVector2(face.getAsJsonArray("uv_size"));
            // Sizes are halved and pixel UVs are divided by 64. For example, size [4, 8, 0] with
            // uv [16, 8] and uv_size [8, 8] gives half extents 2 and 4, u 0.25 to 0.375 and v
            // 0.125 to 0.25.
            cards.add(new Card(axis,
                width * .5f, Math.abs(size.y()) * .5f,
                uv.x() / 64f, (uv.x() + uvSize.x()) / 64f,
                uv.y() / 64f, (uv.y() + uvSize.y()) / 64f));
        }
        return List.copyOf(cards);
    }

    /**
     * Each key of the channel object is a time written as a string. Its value is either a vector
     * or an object holding "lerp_mode" and a "post" vector. A key without a mode counts as linear.
     */
    private static Track parseTrack(JsonObject bone, String channel) {
        JsonObject values = requireObject(bone, channel);
        var keys = new ArrayList<Key>(values.size());
        boolean catmullRom = false;
        for (var entry : values.entrySet()) {
            float time = Float.parseFloat(entry.getKey());
            JsonElement value = entry.getValue();
            String interpolation = "linear";
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                interpolation = object.has("lerp_mode") ? object.get("lerp_mode").getAsString() : interpolation;
                value = object.get("post");
            }
            // One catmullrom key is enough to switch the whole track to Catmull-Rom sampling.
            catmullRom |= "catmullrom".equals(interpolation);
            keys.add(new Key(time, parseVector(value)));
        }
        // Sorting lets sample rely on ascending times regardless of the JSON key order. The
        // emptiness check follows so that sample's getFirst and getLast always have a key.
        keys.sort(Comparator.comparingDouble(Key::time));
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Empty animation channel " + channel);
        }
        return new Track(List.copyOf(keys), catmullRom);
    }

    private static Vec parseVector(JsonElement element) {
        if (element.isJsonArray()) {
            return parseArrayVector(element.getAsJsonArray());
        }
        // The string form holds three whitespace-separated numbers, such as " 1 2.5 -3 ".
        String[] components = element.getAsString().trim().split("\\s+");
        if (components.length != 3) {
            throw new IllegalArgumentException("Expected three animation components");
        }
        return new Vec(Float.parseFloat(components[0]), Float.parseFloat(components[1]), Float.parseFloat(components[2]));
    }

    private static Vec parseArrayVector(JsonArray array) {
        if (array.size() != 3) {
            throw new IllegalArgumentException("Expected three vector components");
        }
        return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static Vec parseArrayVector2(JsonArray array) {
        if (array.size() != 2) {
            throw new IllegalArgumentException("Expected two vector components");
        }
        // Two-component UV arrays reuse Vec with z set to 0.
        return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), 0f);
    }

    enum Axis {
        FRONT,
        CROSS
    }

    record Vec(float x, float y, float z) {
        static Vec lerp(Vec from, Vec to, float t) {
            return new Vec(
                from.x + (to.x - from.x) * t,
                from.y + (to.y - from.y) * t,
                from.z + (to.z - from.z) * t
            );
        }

        /**
         * Uniform Catmull-Rom curve through b and c, with a and d shaping the tangents.
         */
        static Vec catmullRom(Vec a, Vec b, Vec c, Vec d, float t) {
            return new Vec(
                catmull(a.x, b.x, c.x, d.x, t),
                catmull(a.y, b.y, c.y, d.y, t),
                catmull(a.z, b.z, c.z, d.z, t)
            );
        }

        /**
         * At t = 0 this gives b, and at t = 1 every term except c cancels, giving c, so segments
         * join without jumps.
         */
        private static float catmull(float a, float b, float c, float d, float t) {
            float t2 = t * t;
            float t3 = t2 * t;
            return .5f * ((2f * b)
                + (-a + c) * t
                + (2f * a - 5f * b + 4f * c - d) * t2
                + (-a + 3f * b - 3f * c + d) * t3);
        }
    }

    record Key(float time, Vec value) {
    }

    record Track(List<Key> keys, boolean catmullRom) {
        Track {
            keys = List.copyOf(keys);
        }

        /**
         * Times before the first key or after the last are clamped to the end values. Otherwise a
         * scan finds the pair of keys around the time. With keys at 0, 0.5 and 1 and time 0.75,
         * index is 1 and progress is 0.5.
         */
        Vec sample(float time) {
            if (time <= keys.getFirst().time()) {
                return keys.getFirst().value();
            }
            if (time >= keys.getLast().time()) {
                return keys.getLast().value();
            }
            int index = 0;
            while (keys.get(index + 1).time() < time) {
                index++;
            }
            Key from = keys.get(index);
            Key to = keys.get(index + 1);
            float progress = (time - from.time()) / (to.time() - from.time());
            if (!catmullRom) {
                return Vec.lerp(from.value(), to.value(), progress);
            }
            // At either end of the track the end key stands in for its missing neighbour, so the
            // first and last segments still have four points.
            Vec before = keys.get(Math.max(0, index - 1)).value();
            Vec after = keys.get(Math.min(keys.size() - 1, index + 2)).value();
            return Vec.catmullRom(before, from.value(), to.value(), after, progress);
        }
    }

    record Card(Axis axis, float halfWidth, float halfHeight, float u0, float u1, float v0, float v1) {
    }

    record Spark(String name, Track position, Track rotation, Track scale, List<Card> cards) {
        Spark {
            cards = List.copyOf(cards);
        }
    }
}
