package net.mcreator.bleachcraft.block.furniture.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.furniture.RoofPeakBlock;
import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Picks the part models for a roof block state from the block's roof_parts multipart file.
 *
 * Each part matches the state's real properties exactly, each with a single value. The open
 * edges and the soffit are derived from the neighbours; a part may allow several values for
 * them, or leave them out to match anything.
 */
public final class RoofParts {

    /** derived keys a part tests, each with its allowed values; a missing key matches anything */
    private record Part(Map<String, Set<String>> virtual, Identifier model) {
    }

    /**
     * Keys in this set are worked out from the neighbours when drawing. Any other "when" key is
     * taken as a real property and may have only one value.
     */
    private static final Set<String> VIRTUAL = Set.of("north", "east", "south", "west", "soffit");

    /** block -> key of its real properties -> its candidate parts, in file order */
    private static volatile Map<Block, Map<String, List<Part>>> index = Map.of();
    private static final Map<BlockState, String> KEYS = new ConcurrentHashMap<>();

    private RoofParts() {
    }

    /** builds the index and reports every part model */
    public static Set<Identifier> load() {
        Map<Block, Map<String, List<Part>>> next = new HashMap<>();
        Set<Identifier> models = new LinkedHashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof RoofTileBlock || block instanceof RoofPeakBlock))
                continue;
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            try (InputStream in = RoofParts.class.getResourceAsStream(
                    "/assets/" + id.getNamespace() + "/roof_parts/" + id.getPath() + ".json")) {
                // Every roof block must have a parts file; one missing file stops the whole load.
                if (in == null)
                    throw new IllegalStateException("no roof_parts for " + id);
                Map<String, List<Part>> byBase = new HashMap<>();
                for (JsonElement element : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("multipart")) {
                    JsonObject part = element.getAsJsonObject();
                    Identifier model = Identifier
                            .parse(part.getAsJsonObject("apply").get("model").getAsString());
                    Map<String, String> real = new TreeMap<>();
                    Map<String, Set<String>> virtual = new HashMap<>();
                    for (var when : part.getAsJsonObject("when").entrySet()) {
                        String value = when.getValue().getAsString();
                        if (VIRTUAL.contains(when.getKey()))
                            virtual.put(when.getKey(),
                                    Set.of(value.split("\\|")));
                        else if (!value.contains("|"))
                            real.put(when.getKey(), value);
                        else
                            throw new IllegalStateException(id + ": a part's real key must have one value: " + when);
                    }
                    // The key string comes from TreeMap.toString, so the file's key order does not
                    // matter. It must be built the same way as key() to match.
                    byBase.computeIfAbsent(real.toString(), k -> new ArrayList<>())
                            .add(new Part(Map.copyOf(virtual), model));
                    models.add(model);
                }
                next.put(block, byBase);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        index = next; // one volatile write
        KEYS.clear();
        return models;
    }

    /** the state's properties except CUSTOM, sorted by name, as the index key */
    private static String key(BlockState state) {
        // Property names are sorted here just as in load. A part that names CUSTOM's property can
        // never match, because CUSTOM is left out of this key.
        return KEYS.computeIfAbsent(state, s -> {
            Map<String, String> props = new TreeMap<>();
            for (Property<?> p : s.getProperties())
                if (p != RoofTileBlock.CUSTOM)
                    props.put(p.getName(), name(s, p));
            return props.toString();
        });
    }

    /**
     * This lets getName take the property's own value type.
     */
    private static <T extends Comparable<T>> String name(BlockState s, Property<T> p) {
        return p.getName(s.getValue(p));
    }

    /** the part models this state uses at pos -- empty when its real properties have no parts */
    public static List<Identifier> parts(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        Map<String, List<Part>> byBase = index.get(state.getBlock());
        if (byBase == null)
            return List.of();
        List<Part> candidates = byBase.get(key(state));
        if (candidates == null || candidates.isEmpty())
            return List.of();

        Map<String, String> derived = new HashMap<>(8);
        for (Direction side : RoofTileBlock.SIDES)
            derived.put(side.getSerializedName(), String.valueOf(RoofTileBlock.open(state, level, pos, side)));
        derived.put("soffit", String.valueOf(RoofTileBlock.soffit(state, level, pos)));

        List<Identifier> out = new ArrayList<>(candidates.size());
        nextPart:
        for (Part part : candidates) {
            for (var c : part.virtual().entrySet())
                if (!c.getValue().contains(derived.get(c.getKey())))
                    continue nextPart;
            out.add(part.model());
        }
        return out;
    }
}
