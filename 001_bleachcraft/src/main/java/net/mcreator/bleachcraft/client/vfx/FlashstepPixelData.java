/*
 * Reads one geometry model and one animation file into immutable bones of flat textured quads,
 * plus three named clips that hold position, rotation and scale keyframe tracks for each bone.
 * load(ResourceManager) opens both resources and passes the readers to load(Reader, Reader). That
 * method checks the model metadata and the total bone and card counts, then builds a channel set
 * in each clip for every bone that has cubes. Callers then fetch a clip by name with clip() and
 * sample its tracks at a time to pose the cards of bones().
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Parsed Flashstep geometry cards and their animation clips, read from the Blockbench geometry and
 * animation JSON resources.
 */
final class FlashstepPixelData {
    static final String DEPARTURE = "flashstep_departure";
    static final String WAKE = "flashstep_wake";
    static final String ARRIVAL = "flashstep_arrival";
    /**
     * Card corners and animated positions are in model pixels. The renderer divides by this to get
     * block units.
     */
    static final float MODEL_UNITS_PER_BLOCK = 16.0F;

    private final List<Bone> bones;
    private final Map<String, Clip> clips;

    private FlashstepPixelData(List<Bone> bones, Map<String, Clip> clips) {
        // Map.copyOf drops the LinkedHashMap order. That does no harm, because clips are only
        // looked up by name.
        this.bones = List.copyOf(bones);
        this.clips = Map.copyOf(clips);
    }

    static FlashstepPixelData load(ResourceManager resources) throws IOException {
        // Try-with-resources closes the geometry reader even if opening the animation resource
        // throws.
        try (Reader geometry = resources.getResourceOrThrow(FlashstepPixelClient.GEOMETRY).openAsReader();
                Reader animation = resources.getResourceOrThrow(FlashstepPixelClient.ANIMATION).openAsReader()) {
            return load(geometry, animation);
        }
    }

    static FlashstepPixelData load(Reader geometryReader, Reader animationReader) {
        JsonObject geometryRoot = JsonParser.parseReader(geometryReader).getAsJsonObject();
        JsonObject animationRoot = JsonParser.parseReader(animationReader).getAsJsonObject();
        // Only the first geometry entry is read. Any further entries are ignored.
        JsonObject geometry = geometryRoot.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();

        JsonObject description = geometry.getAsJsonObject("description");
        // The 64x64 texture size checked here is the divisor parseCard uses to turn pixel UVs into
        // 0..1 coordinates.
        if (!"geometry.flashstep_pixel".equals(description.get("identifier").getAsString())
                || description.get("texture_width").getAsInt() != 64
                || description.get("texture_height").getAsInt() != 64) {
            throw new IllegalArgumentException("Unexpected flashstep pixel geometry metadata");
        }

        List<Bone> bones = new ArrayList<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            // A bone without cubes gets no Bone entry, so the clips below need no channels for it.
            if (!bone.has("cubes")) {
                continue;
            }
            String name = bone.get("name").getAsString();
            Vec pivot = bone.has("pivot")
                    ? parseArrayVector(bone.getAsJsonArray("pivot"))
                    : Vec.ZERO;
            List<Card> cards = new ArrayList<>();
            for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                cards.add(parseCard(cube.getAsJsonObject()));
            }
            bones.add(new Bone(name, pivot, List.copyOf(cards)));
        }

        // Only the totals are checked, not how cards are split across bones. For example, 32 bones
        // of two cards plus one bone of one card gives 65, but any layout with the same totals
        // also passes.
        if (bones.size() != 33 || bones.stream().mapToInt(bone -> bone.cards().size()).sum() != 65) {
            throw new IllegalArgumentException("Expected 32 crossed streaks and one shockwave plane");
        }

        JsonObject animations = animationRoot.getAsJsonObject("animations");
        Map<String, Clip> clips = new LinkedHashMap<>();
        // Each clip must name every cube bone, and each of those bones needs position, rotation
        // and scale objects. Otherwise requireObject throws and the whole load fails.
        for (String clipName : List.of(DEPARTURE, WAKE, ARRIVAL)) {
            JsonObject clipObject = requireObject(animations, clipName);
            JsonObject animatedBones = requireObject(clipObject, "bones");
            Map<String, Channels> channels = new LinkedHashMap<>();
            for (Bone bone : bones) {
                JsonObject animatedBone = requireObject(animatedBones, bone.name());
                channels.put(bone.name(), new Channels(
                        parseTrack(animatedBone, "position"),
                        parseTrack(animatedBone, "rotation"),
                        parseTrack(animatedBone, "scale")
                ));
            }
            clips.put(clipName, new Clip(clipObject.get("animation_length").getAsFloat(), Map.copyOf(channels)));
        }

        return new FlashstepPixelData(bones, clips);
    }

    List<Bone> bones() {
        return bones;
    }

    /**
     * An unknown name throws instead of returning null, so callers never get a missing clip.
     */
    Clip clip(String name) {
        Clip clip = clips.get(name);
        if (clip == null) {
            throw new IllegalArgumentException("Unknown flashstep clip " + name);
        }
        return clip;
    }

    /**
     * Each cube must have exactly one axis of size zero, within nearZero's tolerance. Its four
     * corners are listed in the order top-left, top-right, bottom-right, bottom-left, which the
     * renderer pairs with (u0,v0), (u1,v0), (u1,v1), (u0,v1).
     */
    private static Card parseCard(JsonObject cube) {
        Vec origin = parseArrayVector(cube.getAsJsonArray("origin"));
        Vec size = parseArrayVector(cube.getAsJsonArray("size"));
        int flatAxes = (nearZero(size.x()) ? 1 : 0) + (nearZero(size.y()) ? 1 : 0) + (nearZero(size.z()) ? 1 : 0);
        if (flatAxes != 1) {
            throw new IllegalArgumentException("Flashstep cube is not a zero-thickness card");
        }

        float x0 = origin.x();
        float y0 = origin.y();
        float z0 = origin.z();
        float x1 = x0 + size.x();
        float y1 = y0 + size.y();
        float z1 = z0 + size.z();
        Vec[] vertices;
        // Example of a card flat in Z: origin (0,0,0) and size (4,8,0) give corners (0,8,0),
        // (4,8,0), (4,0,0), (0,0,0).
        if (nearZero(size.z())) {
            vertices = new Vec[] {
                    new Vec(x0, y1, z0),
                    new Vec(x1, y1, z0),
                    new Vec(x1, y0, z0),
                    new Vec(x0, y0, z0)
            };
        } else if (nearZero(size.y())) {
            // A card flat in Y lies at height y0 and spans X and Z.
            vertices = new Vec[] {
                    new Vec(x0, y0, z0),
                    new Vec(x1, y0, z0),
                    new Vec(x1, y0, z1),
                    new Vec(x0, y0, z1)
            };
        } else {
            // The remaining case is a card flat in X at x0, spanning Z and Y.
            vertices = new Vec[] {
                    new Vec(x0, y1, z0),
                    new Vec(x0, y1, z1),
                    new Vec(x0, y0, z1),
                    new Vec(x0, y0, z0)
            };
        }

        // Only the first face that is a JSON object is used, taken in the order the file lists the
        // faces. Every other face entry is ignored.
        JsonObject face = cube.getAsJsonObject("uv").entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Flashstep card has no textured face"));
        Vec uv = parseArrayVector2(face.getAsJsonArray("uv"));
        Vec uvSize = parseArrayVector2(face.getAsJsonArray("uv_size"));
        // Example: uv (16,32) with uv_size (8,4) gives u from 0.25 to 0.375 and v from 0.5 to
        // 0.5625.
        return new Card(vertices, uv.x() / 64.0F, (uv.x() + uvSize.x()) / 64.0F,
                uv.y() / 64.0F, (uv.y() + uvSize.y()) / 64.0F);
    }

    /**
     * Keys are keyed by time strings such as "0.25". If any single key asks for catmullrom
     * interpolation, the whole track is sampled as a spline.
     */
    private static Track parseTrack(JsonObject bone, String channel) {
        JsonObject values = requireObject(bone, channel);
        List<Key> keys = new ArrayList<>(values.size());
        boolean catmullRom = false;
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject() && value.getAsJsonObject().has("lerp_mode")) {
                catmullRom |= "catmullrom".equals(value.getAsJsonObject().get("lerp_mode").getAsString());
            }
            keys.add(new Key(Float.parseFloat(entry.getKey()), parseVector(value)));
        }
        // Sorting matters because sample() relies on ascending times, and JSON key order need not
        // be ascending.
        keys.sort(Comparator.comparingDouble(Key::time));
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Empty animation channel " + channel);
        }
        return new Track(List.copyOf(keys), catmullRom);
    }

    /**
     * Accepts a three-element array, an object whose "post" or "vector" member holds the value, or
     * a string of three numbers separated by spaces. Anything else fails with an exception.
     */
    private static Vec parseVector(JsonElement element) {
        if (element.isJsonArray()) {
            return parseArrayVector(element.getAsJsonArray());
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // "post" wins over "vector" when an object has both.
            if (object.has("post")) {
                return parseVector(object.get("post"));
            }
            if (object.has("vector")) {
                return parseVector(object.get("vector"));
            }
        }
        String[] components = element.getAsString().trim().split("\\s+");
        if (components.length != 3) {
            throw new IllegalArgumentException("Expected three animation components");
        }
        return new Vec(Float.parseFloat(components[0]), Float.parseFloat(components[1]), Float.parseFloat(components[2]));
    }

    private static JsonObject requireObject(JsonObject parent, String name) {
        // Gson returns null for an absent member. This turns that into an exception that names the
        // missing object.
        JsonObject object = parent.getAsJsonObject(name);
        if (object == null) {
            throw new IllegalArgumentException("Missing object " + name);
        }
        return object;
    }

    private static Vec parseArrayVector(JsonArray array) {
        if (array.size() != 3) {
            throw new IllegalArgumentException("Expected three vector components");
        }
        return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * Reads a two-component UV pair and sets z to 0.
     */
    private static Vec parseArrayVector2(JsonArray array) {
        if (array.size() != 2) {
            throw new IllegalArgumentException("Expected two vector components");
        }
        return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), 0.0F);
    }

    private static boolean nearZero(float value) {
        return Math.abs(value) <= 1.0E-6F;
    }

    record Bone(String name, Vec pivot, List<Card> cards) {
    }

    record Card(Vec[] vertices, float u0, float u1, float v0, float v1) {
    }

    record Clip(float length, Map<String, Channels> bones) {
    }

    record Channels(Track position, Track rotation, Track scale) {
    }

    record Track(List<Key> keys, boolean catmullRom) {
        /**
         * Times before the first key or after the last are held at the end values. Inside the
         * range, the linear scan stops at the first pair with from.time < time <= to.time, so the
         * divisor below is never zero. Example: keys at 0 and 0.5 with time 0.2 give progress 0.4.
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
            // At the ends of the track, the missing neighbour is replaced by the endpoint key
            // itself.
            Vec before = keys.get(Math.max(0, index - 1)).value();
            Vec after = keys.get(Math.min(keys.size() - 1, index + 2)).value();
            return Vec.catmullRom(before, from.value(), to.value(), after, progress);
        }
    }

    record Key(float time, Vec value) {
    }

    record Vec(float x, float y, float z) {
        static final Vec ZERO = new Vec(0.0F, 0.0F, 0.0F);

        static Vec lerp(Vec from, Vec to, float t) {
            return new Vec(
                    from.x + (to.x - from.x) * t,
                    from.y + (to.y - from.y) * t,
                    from.z + (to.z - from.z) * t
            );
        }

        static Vec catmullRom(Vec a, Vec b, Vec c, Vec d, float t) {
            return new Vec(
                    catmull(a.x, b.x, c.x, d.x, t),
                    catmull(a.y, b.y, c.y, d.y, t),
                    catmull(a.z, b.z, c.z, d.z, t)
            );
        }

        private static float catmull(float a, float b, float c, float d, float t) {
            float t2 = t * t;
            float t3 = t2 * t;
            // This is uniform Catmull-Rom. Substituting shows it returns b at t=0 and c at t=1, so
            // the curve passes through both keys.
            return 0.5F * ((2.0F * b)
                    + (-a + c) * t
                    + (2.0F * a - 5.0F * b + 4.0F * c - d) * t2
                    + (-a + 3.0F * b - 3.0F * c + d) * t3);
        }
    }
}
