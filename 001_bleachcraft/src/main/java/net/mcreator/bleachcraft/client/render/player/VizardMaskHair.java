/*
 * Lazily reads one classpath JSON into two immutable tables: the Vizard clip parts for each mask
 * model, each with a point used to order it, and the headwear scales. cut fetches a player's
 * current mask cut, and shapes keeps only the parts that survive it. key turns the cut into a
 * string. The synchronized accessors serialize the one-time load. If the load fails, whatever was
 * parsed before the failure is kept and no retry happens.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.vizard.VizardMaskVfxClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** Client side of Vizard mask hair clipping: loads each mask's clip boxes and picks the ones
 *  still present at the current cut. */
final class VizardMaskHair {
    /**
     * Classpath resource path, read through getResourceAsStream.
     */
    private static final String FILE = "/assets/bleachcraft/hair_physics/vizard_mask_headwear.json";
    /** A clip shape and the point used to order it against the cut. */
    private record Part(HairClip.Shape shape, float x, float y, float z) {}
    /**
     * Stays null until load() runs; null is what marks the tables as not loaded.
     */
    private static Map<Integer, List<Part>> parts;
    private static Map<String, HairPhysics.Headwear> scales;

    private VizardMaskHair() {}

    /** The wearer's current mask cut, or {@code null} if there is none. */
    static float[] cut(int playerId) {
        // Resolves the id through HumanoidNpcPuppets and gives null when there is no client level
        // or the result is not a Player.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && HumanoidNpcPuppets.resolve(level.getEntity(playerId), playerId)
                instanceof Player player) return VizardMaskVfxClient.hairCut(player);
        return null;
    }

    static String key(float[] cut) {
        return cut == null ? "" : "vizard" + (int) cut[0] + "@" + cut[1] + "|";
    }

    /**
     * Needs a non-null cut: [0] picks the model, [1] is the threshold, and [2] and [3] go to
     * orderAt.
     */
    static synchronized List<HairClip.Shape> shapes(float[] cut) {
        load();
        List<Part> all = parts.get((int) cut[0]);
        // A model with no clip entries keeps nothing.
        if (all == null) return List.of();
        List<HairClip.Shape> kept = new ArrayList<>();
        for (Part part : all) {
            // A part survives if its order lies at or beyond the cut (cut 0 or less keeps the mask whole).
            if (cut[1] > 0.0005f && VizardMaskVfxClient.orderAt(
                    -part.x(), part.y(), part.z(), (int) cut[2], cut[3]) < cut[1]) continue;
            kept.add(part.shape());
        }
        return kept;
    }

    static synchronized HairPhysics.Headwear scales(int maskModel) {
        load();
        // Keyed by name, e.g. model 3 looks up "vizard_mask3"; null if absent.
        return scales.get("vizard_mask" + maskModel);
    }

    private static void load() {
        // Runs once: after the first call both maps are set, even if they are empty.
        if (parts != null) return;
        Map<Integer, List<Part>> table = new HashMap<>();
        Map<String, HairPhysics.Headwear> scaleTable = new HashMap<>();
        try (var stream = VizardMaskHair.class.getResourceAsStream(FILE)) {
            if (stream != null) try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                scaleTable.putAll(HairPhysics.parseHeadwear(json));
                for (var entry : json.getAsJsonObject("headwear").entrySet()) {
                    if (!entry.getKey().startsWith("vizard_mask") || !entry.getValue().isJsonObject()) continue;
                    // The name suffix must be an integer; a non-numeric one throws, and the catch
                    // stops parsing there.
                    int model = Integer.parseInt(entry.getKey().substring("vizard_mask".length()));
                    var head = entry.getValue().getAsJsonObject();
                    if (!head.has("clip")) continue;
                    List<Part> list = new ArrayList<>();
                    for (var element : head.getAsJsonArray("clip")) {
                        // A one-element array lets HairClip's parser read a single box.
                        var one = new JsonArray();
                        one.add(element);
                        HairClip.Shape shape = HairClip.parse(one).get(0);
                        var box = element.getAsJsonObject();
                        // An explicit "part" point wins; otherwise the box centre is used, e.g.
                        // origin (-2, 0, -1) with size (4, 2, 2) gives (0, 1, 0).
                        var part = box.has("part") ? box.getAsJsonArray("part") : null;
                        float px, py, pz;
                        if (part != null) {
                            px = part.get(0).getAsFloat();
                            py = part.get(1).getAsFloat();
                            pz = part.get(2).getAsFloat();
                        } else {
                            var origin = box.getAsJsonArray("origin");
                            var size = box.getAsJsonArray("size");
                            px = origin.get(0).getAsFloat() + size.get(0).getAsFloat() / 2f;
                            py = origin.get(1).getAsFloat() + size.get(1).getAsFloat() / 2f;
                            pz = origin.get(2).getAsFloat() + size.get(2).getAsFloat() / 2f;
                        }
                        list.add(new Part(shape, px, py, pz));
                    }
                    table.put(model, List.copyOf(list));
                }
            }
        } catch (Exception e) {
            // A missing resource just yields empty tables; a parse error logs a warning and keeps
            // the entries parsed so far.
            BleachcraftMod.LOGGER.warn("Ignoring Vizard mask hair boxes: {}", e.toString());
        }
        parts = Map.copyOf(table);
        scales = Map.copyOf(scaleTable);
    }
}
