/*
 * Reads and writes string-to-integer maps and string sets through ValueInput and ValueOutput using
 * two codecs. Both directions drop null or blank keys and turn null or negative numbers into zero.
 * The read methods clear the target first, so a missing key leaves it empty rather than keeping
 * old entries.
 */
package net.mcreator.bleachcraft.data;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Small codecs for the compound/list values exposed by ValueInput/Output. */
public final class ValueIoCodecs {
    /**
     * Decoding copies into a LinkedHashMap so the result can be changed by callers; encoding
     * passes the map through unchanged.
     */
    public static final Codec<Map<String, Integer>> STRING_INT_MAP = Codec.unboundedMap(
            Codec.STRING, Codec.INT).xmap(LinkedHashMap::new, map -> map);

    /**
     * Stored as a list; decoding into a LinkedHashSet drops duplicates and keeps first-seen order.
     */
    public static final Codec<Set<String>> STRING_SET = Codec.STRING.listOf()
            .xmap(LinkedHashSet::new, ArrayList::new);

    private ValueIoCodecs() {}

    /**
     * For example, stored {"a": -3, " ": 5} reads back as {"a": 0}.
     */
    public static void readIntMap(ValueInput input, String key, Map<String, Integer> target) {
        target.clear();
        input.read(key, STRING_INT_MAP).ifPresent(values -> values.forEach((id, value) -> {
            if (isValidId(id)) target.put(id, Math.max(0, value == null ? 0 : value)); }));
    }

    public static void writeIntMap(ValueOutput output, String key, Map<String, Integer> values) {
        Map<String, Integer> sanitized = new LinkedHashMap<>();
        values.forEach((id, value) -> {
            if (isValidId(id)) sanitized.put(id, Math.max(0, value == null ? 0 : value)); });
        output.store(key, STRING_INT_MAP, sanitized);
    }

    public static void readStringSet(ValueInput input, String key, Set<String> target) {
        target.clear();
        input.read(key, STRING_SET).ifPresent(values -> values.forEach(value -> {
            if (isValidId(value)) target.add(value); }));
    }

    public static void writeStringSet(ValueOutput output, String key, Set<String> values) {
        Set<String> sanitized = new LinkedHashSet<>();
        values.forEach(value -> {
            if (isValidId(value)) sanitized.add(value); });
        output.store(key, STRING_SET, sanitized);
    }

    /**
     * Whitespace-only ids are rejected, but valid ids are kept untrimmed.
     */
    private static boolean isValidId(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
