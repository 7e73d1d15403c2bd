package net.mcreator.bleachcraft.registry;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Fixed audible ranges for BleachCraft sound events, read once from sounds.json.
 *
 * An event whose largest "attenuation_distance" exceeds vanilla's default
 * distance (16) gets {@link #RANGE_PER_DISTANCE} times that distance; every
 * other event keeps vanilla's range.
 */
public final class BleachSoundRanges {
    /** Multiplier over each event's largest "attenuation_distance". */
    public static final float RANGE_PER_DISTANCE = 2f;

    /** Vanilla's default sound attenuation distance in blocks (unstretched sounds). */
    private static final float VANILLA_DISTANCE = 16f;

    /** Sound event name to audible-range blocks, read from sounds.json at load. */
    private static final Map<String, Float> RANGES = load();

    private BleachSoundRanges() {
    }

    /** The stretched range for a sound event, or {@code null} when none of its
     *  sounds sets an attenuation_distance above vanilla's 16. */
    public static Float fixedRange(String event) {
        return RANGES.get(event);
    }

    /**
     * Runs once, during static initialisation of RANGES. Whatever it returns is the whole table
     * for the rest of the run. An empty map means every sound keeps vanilla's range.
     */
    private static Map<String, Float> load() {
        Map<String, Float> out = new HashMap<>();
        try (InputStream in = BleachSoundRanges.class.getResourceAsStream("/assets/bleachcraft/sounds.json")) {
            if (in == null) {
                BleachcraftMod.LOGGER.warn("sounds.json not found: BleachCraft sounds keep vanilla's "
                        + (int) VANILLA_DISTANCE + "-block range");
                return out;
            }
            var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var event : root.entrySet()) {
                // Entries that are not objects, or have no "sounds" array, are skipped rather than
                // treated as errors.
                if (!event.getValue().isJsonObject() || !event.getValue().getAsJsonObject().has("sounds")) {
                    continue;
                }
                // Largest attenuation_distance across the event's sounds.
                float distance = 0f;
                // Example: sounds with distances 24 and 40 give distance 40, so the stored range
                // is 80. If no sound sets the field, distance stays 0, the check below fails, and
                // no entry is stored.
                for (var sound : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    if (sound.isJsonObject() && sound.getAsJsonObject().has("attenuation_distance")) {
                        distance = Math.max(distance, sound.getAsJsonObject().get("attenuation_distance").getAsFloat());
                    }
                }
                // This check is strictly greater-than, so an event whose largest distance is
                // exactly 16 gets no entry and keeps vanilla behaviour.
                if (distance > VANILLA_DISTANCE) {
                    out.put(event.getKey(), distance * RANGE_PER_DISTANCE);
                }
            }
        } catch (Exception failure) {
            // Fail safe: a broken resource must not take the mod down — sounds
            // just keep vanilla's range.
            BleachcraftMod.LOGGER.warn("sounds.json unreadable, BleachCraft sounds keep vanilla's range: {}",
                    failure.toString());
        }
        return out;
    }
}
