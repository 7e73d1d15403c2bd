package net.mcreator.bleachcraft.world.inner.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named sets of tree presets, loaded from JSON resources on the classpath. Each preset decodes
 * to a {@link Tree}: a palette of block names and states plus its block data.
 */
public final class ArenaTrees {
  /** The forest tree set. */
  public static final String FOREST = "forest";
  /** The swamp tree set. */
  public static final String SWAMP = "swamp";

  /**
   * One preset. {@code names} and {@code states} are its palette ({@code states} entries may be
   * {@code null}); {@code blocks} is the preset's integer block data.
   */
  public record Tree(String id, int h, int r, String[] names, String[] states, int[] blocks) { }

  private static final Map<String, List<Tree>> SETS = new ConcurrentHashMap<>();

  private ArenaTrees() { }

  /** @return the named set's trees, loaded once and cached. */
  public static List<Tree> set(String name) {
    // Loading runs inside computeIfAbsent, so a failed load throws to the caller and nothing is
    // cached, which means the next call retries.
    return SETS.computeIfAbsent(name, ArenaTrees::load);
  }

  /**
   * Loads one set from the classpath. A missing or unreadable set throws.
   */
  private static List<Tree> load(String name) {
    String path = "/data/bleachcraft/inner_world/trees/" + name + ".json";
    try (InputStream in = ArenaTrees.class.getResourceAsStream(path)) {
      if (in == null) throw new IllegalStateException("missing tree set " + path);
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        return parse(JsonParser.parseReader(reader).getAsJsonArray());
      }
    } catch (IOException failure) {
      throw new IllegalStateException("could not read tree set " + path, failure);
    }
  }

  /** Decodes a JSON array into trees. */
  static List<Tree> parse(JsonArray array) {
    List<Tree> out = new ArrayList<>(array.size());
    for (JsonElement element : array) {
      JsonObject o = element.getAsJsonObject();
      JsonArray pal = o.getAsJsonArray("pal");
      String[] names = new String[pal.size()];
      String[] states = new String[pal.size()];
      for (int i = 0; i < pal.size(); i++) {
        JsonArray p = pal.get(i).getAsJsonArray();
        names[i] = p.get(0).getAsString();
        // A palette entry of one element, or one whose second element is JSON null, has no state
        // string.
        states[i] = p.size() > 1 && !p.get(1).isJsonNull() ? p.get(1).getAsString() : null;
      }
      JsonArray b = o.getAsJsonArray("b");
      int[] blocks = new int[b.size()];
      for (int i = 0; i < blocks.length; i++) blocks[i] = b.get(i).getAsInt();
      // The fields id, h and r are required, and a missing one makes Gson throw.
      out.add(new Tree(o.get("id").getAsString(), o.get("h").getAsInt(), o.get("r").getAsInt(), names, states, blocks));
    }
    return Collections.unmodifiableList(out);
  }

  /** Compass order, so a quarter turn is one step along it. */
  private static final String[] TURN = { "north", "east", "south", "west" };

  /**
   * @param state a {@code key=value,...} block-state string, or {@code null}
   * @param turn  quarter turns
   * @return the state turned: {@code axis=x}/{@code axis=z} swap on an odd turn, {@code facing} and
   *         {@code horizontal_facing} values step along the {@link #TURN compass}, keys that are
   *         compass words are renamed likewise, and everything else passes through
   */
  static String rotateState(String state, int turn) {
    if (turn == 0 || state == null || state.isEmpty()) return state;
    String[] parts = state.split(",");
    StringBuilder out = new StringBuilder();
    for (String part : parts) {
      int eq = part.indexOf('=');
      String k = eq < 0 ? part : part.substring(0, eq);
      String v = eq < 0 ? "" : part.substring(eq + 1);
      // An axis value swaps only on odd turns, since two quarter turns leave an x or z axis
      // unchanged. An axis of y is kept as is.
      if (k.equals("axis") && (turn & 1) == 1 && (v.equals("x") || v.equals("z"))) {
        v = v.equals("x") ? "z" : "x";
      } else if (k.equals("facing") || k.equals("horizontal_facing")) {
        v = turnDirection(v, turn);
      } else {
        int dir = indexOf(k);
        // This handles keys such as the connection flags on fences and walls, where north=true
        // after one turn becomes east=true.
        if (dir >= 0) k = TURN[(dir + turn) & 3];
      }
      if (out.length() > 0) out.append(',');
      out.append(k);
      // A part that had no '=' is written back as a bare key.
      if (eq >= 0) out.append('=').append(v);
    }
    return out.toString();
  }

  private static String turnDirection(String v, int turn) {
    int dir = indexOf(v);
    // The & 3 wraps around the compass and also keeps negative turns in range. For example, west
    // (3) with turn 1 gives north, and north with turn -1 gives west (3).
    return dir < 0 ? v : TURN[(dir + turn) & 3];
  }

  private static int indexOf(String name) {
    for (int i = 0; i < TURN.length; i++) if (TURN[i].equals(name)) return i;
    return -1;
  }
}
