/*
 * Reads bow attachment animation JSON lazily from the bleachcraft resources and samples per-bone
 * channels at a time in seconds. Bow clips recognised by StatSheetPoseAnimation are handed to it;
 * other clips come from two cached files. Parsed keyframe tracks are cached by JSON element
 * identity, and clear drops both files, that cache and StatSheetPoseAnimation's state together, so
 * the next call reloads.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.mcreator.bleachcraft.client.render.player.StatSheetPoseAnimation;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Loads bow attachment animation clips and samples their keyframe tracks. */
public final class CharacterSelectionBowAnimation {
    private static JsonObject animations, locomotion;
    /**
     * Keyed by object identity, so entries match only the exact parsed elements held in the cached
     * files; clear drops them together with those files.
     */
    private static final Map<JsonElement, NavigableMap<Double, Vector3f>> TRACKS = new IdentityHashMap<>();
    private CharacterSelectionBowAnimation() {}
    public static boolean isAim(final String clip) {
        return StatSheetPoseAnimation.isBow(clip) || switch (clip) {
            case "bow_aim", "longbow_aim", "spiderweb_aim", "x_bow_aim" -> true;
            default -> false;
        };
    }
    public static String variantPrefix(final String clip) {
        final String pose = StatSheetPoseAnimation.bowPrefix(clip);
        // Without a stat-sheet prefix the last four characters are cut, so "longbow_aim" gives
        // "longbow".
        return pose != null ? pose
            : clip.substring(0, clip.length() - "_aim".length());
    }
    public static JsonObject bones(final String clip) {
        if (StatSheetPoseAnimation.isBow(clip)) return StatSheetPoseAnimation.bowBones(clip);
        // Loaded on first use and kept until clear.
        if (animations == null) animations = load("geckolib/animations/character_selection_attachment.animation.json");
        return animations.getAsJsonObject(clip).getAsJsonObject("bones");
    }
    public static JsonObject locomotionBones(final String clip) {
        if (locomotion == null)
            locomotion = load("geckolib/animations/quincy_bow_variant_locomotion_attachment.animation.json");
        final JsonObject animation = locomotion.getAsJsonObject(clip);
        // Unknown locomotion clips give null rather than throwing.
        return animation == null ? null : animation.getAsJsonObject("bones");
    }
    private static JsonObject load(final String path) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(
            Identifier.fromNamespaceAndPath("bleachcraft", path)).openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
        } catch (final IOException e) {
            // Read failures are rethrown unchecked with the resource path.
            throw new IllegalStateException("Missing bow attachment animations " + path, e);
        }
    }
    public static Vector3f sample(final JsonObject bone, final String channel, final double seconds) {
        // A null bone or absent channel yields the neutral value: 1 for scale, 0 otherwise.
        return sample(bone == null ? null : bone.get(channel), seconds, channel.equals("scale"));
    }
    static Vector3f sample(final JsonElement track, final double seconds, final boolean scale) {
        if (track == null) return new Vector3f(scale ? 1f : 0f);
        // A plain array is a constant value regardless of time.
        if (track.isJsonArray()) return vector(track);
        // Keys are the object's time strings parsed as seconds; the sorted map is built once per
        // track.
        final NavigableMap<Double, Vector3f> keys = TRACKS.computeIfAbsent(track, value -> {
            final NavigableMap<Double, Vector3f> result = new TreeMap<>();
            for (final var entry : value.getAsJsonObject().entrySet())
                result.put(Double.parseDouble(entry.getKey()), vector(entry.getValue()));
            return result;
        });
        if (keys.isEmpty()) return new Vector3f(scale ? 1f : 0f);
        final var floor = keys.floorEntry(seconds);
        final var ceiling = keys.ceilingEntry(seconds);
        // Before the first key or after the last, the end value is held, and an exact key hit
        // returns that key's value. Copies are returned so callers cannot alter cached keys.
        if (floor == null) return new Vector3f(keys.firstEntry().getValue());
        if (ceiling == null) return new Vector3f(keys.lastEntry().getValue());
        if (floor.getKey().equals(ceiling.getKey())) return new Vector3f(floor.getValue());
        final var previousEntry = keys.lowerEntry(floor.getKey());
        final var nextEntry = keys.higherEntry(ceiling.getKey());
        // Catmull-Rom between the surrounding keys, repeating an end key where no outer neighbour
        // exists. With keys at 0.0 and 0.5 and seconds 0.2, t is 0.4; t = 0 gives p1 and t = 1
        // gives p2.
        final Vector3f prev = previousEntry == null ? floor.getValue() : previousEntry.getValue();
        final Vector3f p1 = floor.getValue();
        final Vector3f p2 = ceiling.getValue();
        final Vector3f nx = nextEntry == null ? ceiling.getValue() : nextEntry.getValue();
        final float t = (float)((seconds - floor.getKey()) / (ceiling.getKey() - floor.getKey()));
        return new Vector3f(catmull(prev.x, p1.x, p2.x, nx.x, t), catmull(prev.y, p1.y, p2.y, nx.y, t),
            catmull(prev.z, p1.z, p2.z, nx.z, t));
    }
    private static float catmull(final float p0, final float p1, final float p2, final float p3, final float t) {
        return 0.5f * (2f * p1 + (-p0 + p2) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t * t
            + (-p0 + 3f * p1 - 3f * p2 + p3) * t * t * t);
    }
    private static Vector3f vector(final JsonElement value) {
        if (value.isJsonObject()) {
            final JsonObject object = value.getAsJsonObject();
            // Keyframe objects use their post value when present, else vector.
            return vector(object.has("post") ? object.get("post") : object.get("vector"));
        }
        final JsonArray array = value.getAsJsonArray();
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
    public static void clear() {
        animations = null; locomotion = null; TRACKS.clear(); StatSheetPoseAnimation.clear();
    }
}
