package net.mcreator.bleachcraft.client.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * The data-driven description of an item's hanging bones — straps and chains — and the
 * physics settings that move them.
 *
 * <p>One JSON ships per profile under
 * {@code assets/bleachcraft/item_physics/<name>.json}.
 *
 * <h2>File format</h2>
 * <pre>{@code
 * {
 *   "model": "kyoka_suigetsu_handle",
 *   "chains": [{
 *     "name":    "strap",
 *     "frame":   "item",                 // defaults to "item"
 *     "nodes":   [[-4.85, 2.3, -2.3]],   // simulation node positions
 *     "pins":    {"0": "hand_l"},        // keys are the pinned node indices
 *     "links":   [{"from": 0, "to": 1, "bone": "cable_strap_A"}],
 *     "skin":    {"bone": "cable_strap_A", "axis": [0, -1, 0], "slicesAlong": 14},
 *     "floor": true, "leash": false,
 *     "width": 0.1375, "thickness": 0.04, "overlap": 0.7875,
 *     "physics": {
 *       "gravity": 30, "inertia": 0.7, "maxAcceleration": 80,
 *       "turnCarry": 0.85, "maxTurn": 0.35,
 *       "drag": 3.0, "bend": 45, "bendStiffness": 0.75,
 *       "iterations": 16, "substep": 0.004167
 *     }
 *   }]
 * }
 * }</pre>
 *
 * @param model  informational: the model this profile's bones belong to
 * @param chains every chain, in authoring order
 */
public record ItemChainProfile(String model, List<Chain> chains) {

   /**
    * The profile keeps its own unmodifiable copy of the chain list, so edits to the list handed in
    * never reach it; a null list throws here.
    */
   public ItemChainProfile {
      chains = List.copyOf(chains);
   }

   /**
    * Shared across render threads; only successful parses are stored, so a missing or broken file
    * is looked up and parsed again on every call.
    */
   private static final Map<String, ItemChainProfile> LOADED = new ConcurrentHashMap<>();

   /** Parsed profiles by name, cached after the first load. Missing or unreadable profiles yield {@code null}. */
   public static ItemChainProfile bundled(String resloc) {
      ItemChainProfile cached = LOADED.get(resloc);
      if (cached != null) {
         return cached;
      }
      // The name is joined straight into the classpath path, so "false_zangetsu_strap" reads
      // /assets/bleachcraft/item_physics/false_zangetsu_strap.json.
      try (InputStream in = ItemChainProfile.class.getResourceAsStream("/assets/bleachcraft/item_physics/" + resloc + ".json")) {
         if (in == null) {
            return null;
         }
         ItemChainProfile profile = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
         LOADED.put(resloc, profile);
         return profile;
      } catch (Exception corrupt) {
         return null;
      }
   }

   /**
    * "chains" is required; without it the lookup returns null and the loop throws. "model" is
    * optional and falls back to an empty string.
    */
   public static ItemChainProfile parse(JsonObject root) {
      List<Chain> chains = new ArrayList<>();
      for (JsonElement element : root.getAsJsonArray("chains")) {
         chains.add(Chain.parse(element.getAsJsonObject()));
      }
      return new ItemChainProfile(root.has("model") ? root.get("model").getAsString() : "", chains);
   }

   public static final String TENSA_ZANGETSU_CHAIN = "tensa_zangetsu_chain";

   public static final String FALSE_ZANGETSU_STRAP = "false_zangetsu_strap";

   /** Who a bone belongs to: {@code link == -1} marks the chain's <b>skin</b> (bent as a whole). */
   public BoneRole roleOf(String boneName) {
      if (boneName == null) {
         return null;
      }
      // Chains are searched in authoring order and the skin before the links, so a bone name used
      // twice resolves to its first occurrence.
      for (int c = 0; c < chains.size(); c++) {
         Chain chain = chains.get(c);
         if (chain.skin() != null && boneName.equals(chain.skin().bone())) {
            return new BoneRole(c, -1);
         }
         for (int l = 0; l < chain.links().size(); l++) {
            if (boneName.equals(chain.links().get(l).bone())) {
               return new BoneRole(c, l);
            }
         }
      }
      return null;
   }

   /** A bone's resolved place in the profile. */
   public record BoneRole(int chain, int link) {
      public boolean skin() {
         return link < 0;
      }
   }

   /**
    * One hanging bone chain.
    *
    * @param frame   the frame the {@code nodes} are authored in (defaults to {@code item})
    * @param pins    the node indices listed under {@code pins}, in ascending order
    * @param physics the chain's settings (see {@link Physics})
    */
   public record Chain(String name, String frame, List<Vector3d> nodes, int[] pins, List<Link> links, Skin skin,
                       boolean floor, boolean leash, double width, double thickness, double overlap, Physics physics) {
      /**
       * Each node vector is copied and the pin array cloned, so callers that later mutate their
       * inputs cannot move a stored chain.
       */
      public Chain {
         nodes = nodes.stream().map(Vector3d::new).toList();
         pins = pins.clone();
         links = List.copyOf(links);
      }

      static Chain parse(JsonObject object) {
         List<Vector3d> nodes = new ArrayList<>();
         for (JsonElement node : object.getAsJsonArray("nodes")) {
            nodes.add(vector(node.getAsJsonArray()));
         }
         // A TreeMap sorts the pin indices, so {"3": ..., "0": ...} becomes pins [0, 3]; the bone
         // names stored as values are dropped.
         TreeMap<Integer, String> pins = new TreeMap<>();
         if (object.has("pins")) {
            object.getAsJsonObject("pins").entrySet().forEach(e -> pins.put(Integer.parseInt(e.getKey()), e.getValue().getAsString()));
         }
         List<Link> links = new ArrayList<>();
         for (JsonElement link : object.getAsJsonArray("links")) {
            JsonObject o = link.getAsJsonObject();
            // "from" and "to" are required and not range-checked against the node count; "bone"
            // may be absent, giving a link no bone follows.
            links.add(new Link(o.get("from").getAsInt(), o.get("to").getAsInt(), o.has("bone") ? o.get("bone").getAsString() : null));
         }
         Skin skin = null;
         if (object.has("skin")) {
            JsonObject s = object.getAsJsonObject("skin");
            // Without "axis" the skin hangs straight down (0, -1, 0); without "slicesAlong" it
            // uses 16 slices per block.
            skin = new Skin(s.get("bone").getAsString(), s.has("axis") ? vector(s.getAsJsonArray("axis")) : new Vector3d(0, -1, 0),
               s.has("slicesAlong") ? s.get("slicesAlong").getAsInt() : 16);
         }
         return new Chain(object.has("name") ? object.get("name").getAsString() : "",
            object.has("frame") ? object.get("frame").getAsString() : "item",
            nodes, pins.keySet().stream().mapToInt(Integer::intValue).toArray(), links, skin,
            !object.has("floor") || object.get("floor").getAsBoolean(),
            object.has("leash") && object.get("leash").getAsBoolean(),
            number(object, "width", 0), number(object, "thickness", 0), number(object, "overlap", 0),
            Physics.parse(object.getAsJsonObject("physics")));
      }
   }

   /**
    * A strut between two nodes of the same chain, carrying the name of the model bone that
    * follows it (or {@code null} when no bone does).
    */
   public record Link(int from, int to, String bone) {
   }

   /**
    * A mesh bone bent along a whole chain: {@code axis} is its normalized rest direction and
    * {@code slicesAlong} sets how finely its quads are subdivided per block of length.
    */
   public record Skin(String bone, Vector3d axis, int slicesAlong) {
      public Skin {
         // A zero-length axis normalizes to NaN components, which would poison every along-axis
         // distance computed from it.
         axis = new Vector3d(axis).normalize();
      }
   }

   /**
    * The chain's tuning values in one place, so they can be adjusted without touching code.
    * Missing keys fall back to their defaults.
    */
   public record Physics(double gravity, double inertia, double maxAcceleration, double turnCarry, double maxTurn,
                         double drag, double bend, double bendStiffness, int iterations, double substep) {
      static Physics parse(JsonObject o) {
         // A chain without a "physics" object gets every default, including bend 0 and
         // bendStiffness 0, unlike the example in the class comment.
         if (o == null) {
            o = new JsonObject();
         }
         return new Physics(number(o, "gravity", 30), number(o, "inertia", 0.7), number(o, "maxAcceleration", 80),
            number(o, "turnCarry", 0.85), number(o, "maxTurn", 0.35), number(o, "drag", 3.0),
            number(o, "bend", 0), number(o, "bendStiffness", 0.0), (int)number(o, "iterations", 16), number(o, "substep", 1 / 240.0));
      }
   }

   private static Vector3d vector(JsonArray a) {
      // Only the first three entries are read; shorter arrays throw and extra entries are ignored.
      return new Vector3d(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
   }

   private static double number(JsonObject o, String key, double fallback) {
      return o.has(key) ? o.get(key).getAsDouble() : fallback;
   }
}
