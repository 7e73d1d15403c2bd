/*
 * Plays data-driven particle effects on the client. play loads an effect definition by id and
 * queues an Emitter, and tick, called once per client tick, advances each queued emitter and drops
 * finished ones. An emitter holds one Layer per entry of the definition's "layers" array, and each
 * layer emits bursts or a steady rate of StudioFxParticle instances at shape-sampled points. Every
 * random choice draws from a per-layer Rng, so the order of draws in spawnPoint and the particle
 * constructor fixes the result for a given seed. Sprite lists are resolved once per particle type
 * per emitter and shared by its particles.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory;
import net.mcreator.bleachcraft.block.furniture.StudioFxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleDescription;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Interprets effect JSON on the client. The server only says "play effect X
 * at a position" - this class loads the effect file, lays out the emitters and
 * spawns particles with their velocity set directly.
 *
 * Every multi-value field ([min,max]) is resolved through a seeded RNG, so one
 * seed on the wire reproduces the whole effect.
 */
public final class StudioFx {
  private StudioFx() {}

  private static final int FULL_BRIGHT = 15728880;

  /**
   * Plain list with no locking: play appends and tick iterates and removes, so both must be called
   * from the same thread.
   */
  private static final List<Emitter> EMITTERS = new ArrayList<>();

  public static void play(StudioFxPayload payload) {
    Minecraft mc = Minecraft.getInstance();
    // Without a level there is nothing to spawn into, so the effect is dropped rather than queued
    // for later.
    if (mc.level == null) return;
    JsonObject def = load(mc, payload.effect());
    // load returns null for a rejected id, a missing file or unparsable JSON; the chat message is
    // sent only when a player exists.
    if (def == null) {
      if (mc.player != null)
        mc.player.sendSystemMessage(Component.literal("Unknown effect " + payload.effect()));
      return;
    }
    EMITTERS.add(new Emitter(mc.level, def, payload.seed(), payload.x(), payload.y(), payload.z()));
  }

  public static void tick(Minecraft mc) {
    // While paused, emitters are kept and resume afterwards; once the level is gone, all of them
    // are discarded.
    if (mc.level == null || mc.isPaused()) {
      if (mc.level == null) EMITTERS.clear();
      return;
    }
    Iterator<Emitter> it = EMITTERS.iterator();
    while (it.hasNext()) {
      Emitter e = it.next();
      // An emitter is removed when the client's current level is a different object from the one
      // it was built in, or when none of its layers is still live.
      if (e.level != mc.level || !e.tick(mc)) it.remove();
    }
  }

  /* ---------------- effect loading ---------------- */

  private static JsonObject load(Minecraft mc, String id) {
    // Only 1 to 48 lowercase letters, digits or underscores are accepted, so the id can't add path
    // separators or dots; "spark_1" maps to fx/spark_1.json.
    if (!id.matches("[a-z0-9_]{1,48}")) return null;
    Optional<Resource> res =
        mc.getResourceManager().getResource(FurnitureBlockFactory.id("fx/" + id + ".json"));
    if (res.isEmpty()) return null;
    try (Reader r = res.get().openAsReader()) {
      return JsonParser.parseReader(r).getAsJsonObject();
    } catch (Exception e) {
      return null;
    }
  }

  private static List<TextureAtlasSprite> sprites(
      Minecraft mc, String type, Map<String, List<TextureAtlasSprite>> cache) {
    // Computed once per type string per cache. "minecraft:glow" reads
    // minecraft:particles/glow.json and maps each listed texture to a sprite in the particle
    // atlas.
    return cache.computeIfAbsent(type, t -> {
      TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
      List<TextureAtlasSprite> out = new ArrayList<>();
      Identifier id = Identifier.tryParse(t);
      if (id != null) {
        Optional<Resource> res =
            mc.getResourceManager().getResource(id.withPath(p -> "particles/" + p + ".json"));
        if (res.isPresent()) {
          try (Reader r = res.get().openAsReader()) {
            for (Identifier tex : ParticleDescription.fromJson(
                JsonParser.parseReader(r).getAsJsonObject()).getTextures())
              out.add(atlas.getSprite(tex));
          } catch (Exception ignored) {
          }
        }
      }
      // An unparsable type, a missing or broken file, or an empty texture list leaves the list
      // empty, so the missing sprite keeps at least one element; the particle constructor relies
      // on that through sprites.get(0).
      if (out.isEmpty()) out.add(atlas.missingSprite());
      return out;
    });
  }

  /* ---------------- seeded values ---------------- */

  static final class Rng {
    private int a;

    Rng(long seed) {
      // Only the low 32 bits of the seed are kept.
      this.a = (int) seed;
    }

    double next() {
      // mulberry32 - small, and good enough for particle noise
      a += 0x6D2B79F5;
      int t = a;
      t = (t ^ (t >>> 15)) * (t | 1);
      t ^= t + (t ^ (t >>> 7)) * (t | 61);
      // Masking to an unsigned 32-bit value and dividing by 2^32 gives a result in [0,1).
      return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
    }

    /** [min,max] or a plain number. */
    double range(JsonElement r) {
      if (r.isJsonArray()) {
        JsonArray a = r.getAsJsonArray();
        double lo = a.get(0).getAsDouble();
        // [2,5] with a draw of 0.5 gives 3.5. The array form consumes one draw and a plain number
        // consumes none, which shifts every later value in the sequence.
        return lo + next() * (a.get(1).getAsDouble() - lo);
      }
      return r.getAsDouble();
    }

    int integer(JsonElement r) {
      if (r.isJsonArray()) {
        JsonArray a = r.getAsJsonArray();
        int lo = a.get(0).getAsInt();
        // Both bounds are inclusive: [2,5] spans 4 values, and a draw of 0.99 gives 2 +
        // floor(3.96) = 5.
        return lo + (int) Math.floor(next() * (a.get(1).getAsInt() - lo + 1));
      }
      return r.getAsInt();
    }
  }

  private static double[] vec(JsonObject o, String key, double x, double y, double z) {
    // A null object or an absent key yields the defaults; a present key must hold an array of at
    // least three numbers.
    if (o == null || !o.has(key)) return new double[] {x, y, z};
    JsonArray a = o.getAsJsonArray(key);
    return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
  }

  /**
   * Expects "#rrggbb": each hex pair is scaled to 0..1, so "#ff8000" gives 1.0, about 0.502, and
   * 0.0.
   */
  private static double[] hex(String s) {
    return new double[] {
      Integer.parseInt(s.substring(1, 3), 16) / 255.0,
      Integer.parseInt(s.substring(3, 5), 16) / 255.0,
      Integer.parseInt(s.substring(5, 7), 16) / 255.0
    };
  }

  private static double[] rgb(JsonElement v) {
    if (v.isJsonPrimitive()) return hex(v.getAsString());
    JsonArray a = v.getAsJsonArray();
    return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
  }

  /** Gradient [[t,colour],...] interpolated over particle age, or a flat colour. */
  private static double[] colour(JsonElement c, double t) {
    if (c.isJsonPrimitive()) return hex(c.getAsString());
    JsonArray a = c.getAsJsonArray();
    // A flat array of numbers is one colour; a gradient is recognised by its first element being
    // an array.
    if (a.isEmpty() || !a.get(0).isJsonArray()) return rgb(c); // [r,g,b]
    JsonArray first = a.get(0).getAsJsonArray();
    // Before the first stop the colour is clamped to that stop, and past the last stop to the last
    // one.
    if (t <= first.get(0).getAsDouble()) return rgb(first.get(1));
    for (int i = 1; i < a.size(); i++) {
      JsonArray p0 = a.get(i - 1).getAsJsonArray();
      JsonArray p1 = a.get(i).getAsJsonArray();
      double t0 = p0.get(0).getAsDouble();
      double t1 = p1.get(0).getAsDouble();
      if (t <= t1) {
        // Stops [[0,"#000000"],[0.5,"#ffffff"]] at t = 0.25 give k = 0.5, a mid grey. When two
        // stops share a time, k = 1 picks the later one.
        double k = (t1 > t0) ? (t - t0) / (t1 - t0) : 1.0;
        double[] v0 = rgb(p0.get(1));
        double[] v1 = rgb(p1.get(1));
        return new double[] {
          v0[0] + (v1[0] - v0[0]) * k, v0[1] + (v1[1] - v0[1]) * k, v0[2] + (v1[2] - v0[2]) * k
        };
      }
    }
    return rgb(a.get(a.size() - 1).getAsJsonArray().get(1));
  }

  /** Sampled curve [[t,value],...], or a plain constant. */
  private static double curve(JsonElement c, double t) {
    if (c.isJsonPrimitive()) return c.getAsDouble();
    JsonArray a = c.getAsJsonArray();
    JsonArray first = a.get(0).getAsJsonArray();
    // Same piecewise-linear lookup as colour, with clamping at both ends: [[0,1],[1,0]] at t = 0.3
    // gives 0.7.
    if (t <= first.get(0).getAsDouble()) return first.get(1).getAsDouble();
    for (int i = 1; i < a.size(); i++) {
      JsonArray p0 = a.get(i - 1).getAsJsonArray();
      JsonArray p1 = a.get(i).getAsJsonArray();
      double t0 = p0.get(0).getAsDouble();
      double t1 = p1.get(0).getAsDouble();
      if (t <= t1) {
        double k = (t1 > t0) ? (t - t0) / (t1 - t0) : 1.0;
        return p0.get(1).getAsDouble() + (p1.get(1).getAsDouble() - p0.get(1).getAsDouble()) * k;
      }
    }
    return a.get(a.size() - 1).getAsJsonArray().get(1).getAsDouble();
  }

  /* ---------------- shape points ---------------- */

  /** Returns {position, direction} of one spawn. */
  private static double[][] spawnPoint(JsonObject em, Rng r) {
    // Every case returns a position relative to the layer origin and a unit direction, which the
    // particle uses for "radial" velocity. The radius defaults to 1.
    String s = em.has("shape") ? em.get("shape").getAsString() : "point";
    double R = em.has("radius") ? em.get("radius").getAsDouble() : 1.0;
    return switch (s) {
      case "sphere" -> {
        double[] d = dir(r);
        // The cube root spreads points uniformly by volume; a linear radius would crowd them
        // toward the centre.
        double k = R * Math.cbrt(r.next());
        yield new double[][] {{d[0] * k, d[1] * k, d[2] * k}, d};
      }
      case "shell" -> {
        double[] d = dir(r);
        yield new double[][] {{d[0] * R, d[1] * R, d[2] * R}, d};
      }
      case "ring", "disc" -> {
        double a = r.next() * Math.PI * 2;
        // A ring uses a fixed radius and one draw; a disc takes the square root of a second draw
        // for uniform area. The direction is horizontal and points outward.
        double k = s.equals("ring") ? R : R * Math.sqrt(r.next());
        double[] d = {Math.cos(a), 0, Math.sin(a)};
        yield new double[][] {{d[0] * k, 0, d[2] * k}, d};
      }
      case "box" -> {
        double[] b = vec(em, "box", 1, 1, 1);
        // The box is centred on the origin with full extents b. Its direction is the normalised
        // position, and n = 0 at the exact centre is replaced by 1 to avoid dividing by zero.
        double[] p = {(r.next() - 0.5) * b[0], (r.next() - 0.5) * b[1], (r.next() - 0.5) * b[2]};
        double n = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        if (n == 0) n = 1;
        yield new double[][] {p, {p[0] / n, p[1] / n, p[2] / n}};
      }
      case "line" -> {
        double[] l = vec(em, "line", 0, 1, 0);
        // Points run from the origin along l with k in [0,1). Every point gets the same direction,
        // l normalised.
        double k = r.next();
        double n = Math.sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]);
        yield new double[][] {
          {l[0] * k, l[1] * k, l[2] * k}, {l[0] / (n == 0 ? 1 : n), l[1] / (n == 0 ? 1 : n), l[2] / (n == 0 ? 1 : n)}
        };
      }
      // "point" and any unrecognised shape spawn at the origin with a random direction.
      default -> new double[][] {{0, 0, 0}, dir(r)};
    };
  }

  private static double[] dir(Rng r) {
    // A uniform u in [-1,1) as the vertical component, plus a uniform azimuth, gives directions
    // spread evenly over the sphere.
    double u = r.next() * 2 - 1;
    double a = r.next() * Math.PI * 2;
    double q = Math.sqrt(1 - u * u);
    return new double[] {q * Math.cos(a), u, q * Math.sin(a)};
  }

  /* ---------------- emitters ---------------- */

  private static final class Emitter {
    final ClientLevel level;
    final List<Layer> layers = new ArrayList<>();
    final Map<String, List<TextureAtlasSprite>> spriteCache = new HashMap<>();

    Emitter(ClientLevel level, JsonObject def, int seed, double x, double y, double z) {
      this.level = level;
      JsonArray ls = def.has("layers") ? def.getAsJsonArray("layers") : new JsonArray();
      for (int i = 0; i < ls.size(); i++)
        layers.add(new Layer(ls.get(i).getAsJsonObject(), seed * 7919L + i, x, y, z));
    }

    boolean tick(Minecraft mc) {
      boolean live = false;
      // Using |= rather than || makes every layer tick on each call, even after an earlier one has
      // reported live.
      for (Layer l : layers) live |= l.tick(mc, this);
      return live;
    }
  }

  private static final class Layer {
    final JsonObject emitter;
    final JsonObject particle;
    final Rng r;
    final double x, y, z;
    int ticks;
    /**
     * Fractional spawns left over from previous ticks.
     */
    double carry;

    Layer(JsonObject spec, long seed, double x, double y, double z) {
      this.emitter = spec.has("emitter") ? spec.getAsJsonObject("emitter") : new JsonObject();
      this.particle = spec.has("particle") ? spec.getAsJsonObject("particle") : new JsonObject();
      this.r = new Rng(seed);
      this.x = x;
      this.y = y;
      this.z = z;
    }

    boolean tick(Minecraft mc, Emitter owner) {
      int delay = emitter.has("delay") ? emitter.get("delay").getAsInt() : 0;
      // t counts ticks since the delay ended and is negative while the delay runs; because of the
      // post-increment, the first call with no delay sees t = 0.
      int t = ticks++ - delay;
      int duration = emitter.has("duration") ? emitter.get("duration").getAsInt() : 20;
      double rate = emitter.has("rate") ? emitter.get("rate").getAsDouble() : 0.0;
      // A burst fires exactly once, at t = 0.
      if (t == 0 && emitter.has("burst")) spawn(mc, owner, emitter.get("burst").getAsInt());
      if (t >= 0 && rate > 0 && t < duration) {
        // With rate 0.4, carry goes 0.4, 0.8, then 1.2, which spawns 1 and keeps 0.2, giving on
        // average rate particles per tick.
        carry += rate;
        int n = (int) Math.floor(carry);
        carry -= n;
        spawn(mc, owner, n);
      }
      // A layer is live through its delay, then for duration ticks if it has a rate, or else only
      // until its burst tick: with delay 5 and no rate, the sixth call bursts and returns true,
      // and the seventh returns false.
      return t < (rate > 0 ? duration : 1);
    }

    void spawn(Minecraft mc, Emitter owner, int n) {
      String type = particle.has("sprite") ? particle.get("sprite").getAsString() : "minecraft:glow";
      List<TextureAtlasSprite> sprites = StudioFx.sprites(mc, type, owner.spriteCache);
      double[] off = StudioFx.vec(emitter, "offset", 0, 0, 0);
      for (int i = 0; i < n; i++) {
        // spawnPoint and the particle constructor share the layer's Rng, so each particle consumes
        // draws strictly in spawn order.
        double[][] pd = StudioFx.spawnPoint(emitter, r);
        mc.particleEngine.add(new StudioFxParticle(owner.level, particle, r,
            x + off[0] + pd[0][0], y + off[1] + pd[0][1], z + off[2] + pd[0][2],
            pd[1], sprites));
      }
    }
  }

  /** One live particle, rendered as a sprite quad. */
  static final class StudioFxParticle extends SingleQuadParticle {
    private final JsonObject def;
    private final List<TextureAtlasSprite> sprites;
    private final boolean byAge;
    private final boolean translucent;
    private final boolean emissive;
    private final double[] tint;
    private final float spin;
    private float size;

    StudioFxParticle(ClientLevel level, JsonObject def, Rng r,
        double x, double y, double z, double[] dir, List<TextureAtlasSprite> sprites) {
      super(level, x, y, z, sprites.get(0));
      this.def = def;
      this.sprites = sprites;

      // Random defaults first, then the definition's explicit values.
      this.lifetime = (int) (4 / (r.next() * 0.9 + 0.1));
      JsonObject v = def.has("velocity") ? def.getAsJsonObject("velocity") : new JsonObject();
      double[] base = StudioFx.vec(v, "base", 0, 0, 0);
      // Base velocity plus ±0.4 jitter is normalised, scaled by a speed of 0.15 to 0.45 times 0.4,
      // and given an upward 0.1.
      if (v.has("vanilla") && v.get("vanilla").getAsBoolean()) {
        double xd = base[0] + (r.next() * 2 - 1) * 0.4;
        double yd = base[1] + (r.next() * 2 - 1) * 0.4;
        double zd = base[2] + (r.next() * 2 - 1) * 0.4;
        double speed = (r.next() + r.next() + 1) * 0.15;
        double dd = Math.sqrt(xd * xd + yd * yd + zd * zd);
        this.xd = (xd / dd) * speed * 0.4;
        this.yd = (yd / dd) * speed * 0.4 + 0.1;
        this.zd = (zd / dd) * speed * 0.4;
      } else {
        this.xd = base[0];
        this.yd = base[1];
        this.zd = base[2];
      }
      // The default size falls between 0.1 and 0.2.
      this.quadSize = (float) (0.1 * (r.next() * 0.5 + 0.5) * 2);

      // Explicit overrides win; string lifetimes are ignored here.
      if (def.has("lifetime") && !(def.get("lifetime").isJsonPrimitive()
          && def.get("lifetime").getAsJsonPrimitive().isString()))
        this.lifetime = r.integer(def.get("lifetime"));
      if (def.has("size")) this.quadSize = (float) r.range(def.get("size"));

      // The three jitter draws happen even when every component is 0, which keeps later draws
      // aligned.
      double[] jit = StudioFx.vec(v, "random", 0, 0, 0);
      this.xd += (r.next() * 2 - 1) * jit[0];
      this.yd += (r.next() * 2 - 1) * jit[1];
      this.zd += (r.next() * 2 - 1) * jit[2];
      // Adds speed along the shape direction; a shell with radial 0.2 throws particles outward.
      if (v.has("radial")) {
        double k = r.range(v.get("radial"));
        this.xd += dir[0] * k;
        this.yd += dir[1] * k;
        this.zd += dir[2] * k;
      }

      // In tick, gravity is scaled by 0.04 per tick. Friction defaults to 0.98, and physics
      // defaults to off, so particles pass through blocks.
      this.gravity = def.has("gravity") ? def.get("gravity").getAsFloat() : 0;
      this.friction = def.has("friction") ? def.get("friction").getAsFloat() : 0.98f;
      this.hasPhysics = def.has("physics") && def.get("physics").getAsBoolean();
      // roll and oRoll start equal so the first frame has no rotation interpolation.
      this.roll = this.oRoll = def.has("roll") ? (float) r.range(def.get("roll")) : 0;
      this.spin = def.has("spin") ? (float) r.range(def.get("spin")) : 0;

      String mode = def.has("spriteMode") ? def.get("spriteMode").getAsString() : "";
      this.byAge = mode.equals("age");
      // "random" picks one sprite uniformly at spawn and "age" switches sprites in update; any
      // other mode keeps the first sprite.
      if (mode.equals("random"))
        setSprite(sprites.get((int) Math.floor(r.next() * sprites.size())));

      if (def.has("tint")) {
        JsonArray t = def.getAsJsonArray("tint");
        // One colour is picked from the tint list at spawn, and it takes precedence over the
        // colour gradient in update.
        tint = StudioFx.rgb(t.get((int) Math.floor(r.next() * t.size())));
      } else tint = null;
      this.translucent = !def.has("render") || !def.get("render").getAsString().equals("opaque");
      this.emissive = !def.has("emissive") || def.get("emissive").getAsBoolean();
      // Sets colour, alpha and size before the first render.
      update();
    }

    @Override
    public void tick() {
      // Previous position and roll are kept for interpolation between ticks.
      xo = x;
      yo = y;
      zo = z;
      oRoll = roll;
      // The comparison uses age before the increment, so the particle is removed on the tick where
      // age has reached lifetime.
      if (age++ >= lifetime) {
        remove();
        return;
      }
      yd -= 0.04 * gravity;
      move(xd, yd, zd);
      xd *= friction;
      yd *= friction;
      zd *= friction;
      // onGround can only become true when physics is on; it adds horizontal damping.
      if (onGround) {
        xd *= 0.7;
        zd *= 0.7;
      }
      roll += spin;
      update();
    }

    private void update() {
      // Normalised age from 0 to 1; Math.max guards against a lifetime of 0.
      double t = Math.min(1.0, age / (double) Math.max(1, lifetime));
      // With 4 sprites and lifetime 20, age 10 gives 10*3/20 = 1; the last sprite is reached when
      // age equals lifetime.
      if (byAge) setSprite(sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime)));
      double[] c = tint != null ? tint : def.has("colour")
          ? StudioFx.colour(def.get("colour"), t) : new double[] {1, 1, 1};
      setColor((float) c[0], (float) c[1], (float) c[2]);
      setAlpha((float) (def.has("alpha") ? StudioFx.curve(def.get("alpha"), t) : 1.0));
      double s = def.has("sizeCurve") ? StudioFx.curve(def.get("sizeCurve"), t) : 1.0;
      // getQuadSize returns this value whatever the partial tick, so size changes only once per
      // tick.
      this.size = (float) (quadSize * s);
    }

    @Override
    public float getQuadSize(float a) {
      return size;
    }

    @Override
    protected Layer getLayer() {
      return translucent ? Layer.TRANSLUCENT : Layer.OPAQUE;
    }

    @Override
    protected int getLightCoords(float a) {
      // Emissive particles ignore world lighting and use the FULL_BRIGHT coordinates.
      return emissive ? FULL_BRIGHT : super.getLightCoords(a);
    }
  }
}
