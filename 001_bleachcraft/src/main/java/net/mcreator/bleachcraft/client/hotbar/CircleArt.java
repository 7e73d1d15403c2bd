package net.mcreator.bleachcraft.client.hotbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The renderer-independent generation of the hotbar circles: the palettes, the base
 * circle with its carved rim, the energy frames around it and the animation curves.
 * It never talks to a GPU; everything here is plain ARGB pixel arrays.
 */
public final class CircleArt {
   // ========================================================================
   // Palette
   // ========================================================================

   public static final int[] INK = { 10, 11, 15 };
   public static final int[] GROOVE = { 62, 64, 74 };
   public static final int[] SHADE = { 92, 94, 104 };
   public static final int[] MID = { 150, 152, 162 };
   public static final int[] LIT = { 206, 208, 216 };
   public static final int[] HI = { 238, 240, 246 };
   public static final int[] WHITE = { 255, 255, 255 };

   private static final int[] SLATE_DEEP = { 46, 49, 61 };
   private static final int[] SLATE_LOW = { 62, 66, 81 };
   private static final int[] SLATE_MID = { 76, 81, 98 };
   private static final int[] SLATE_HIGH = { 90, 96, 114 };
   private static final int[] SLATE_LIGHT = { 108, 114, 132 };

   private static final int[] ACCENT = { 0x2b, 0x52, 0xf0 };

   // ========================================================================
   // Geometry -- one of these per drawn circle size.
   // ========================================================================

   /** {@code ro}/{@code ri}: the outside and inside radii of the rim, in physical px. */
   public record Geometry(int ro, int ri) {
      /**
       * The inner radius is always the outer radius minus 7, which leaves room for the notch and
       * the carved band.
       */
      public static final Geometry RAIL = new Geometry(21, 14);
      public static final Geometry ROW = new Geometry(22, 15);
      public static final Geometry HELD = new Geometry(24, 17);

      /** The largest geometry whose rim still fits the circle it is drawn in. */
      public static Geometry forWidth(int width) {
         // For example, width 52 gives ROW and width 49 gives RAIL.
         return width >= 54 ? HELD : width >= 50 ? ROW : RAIL;
      }
   }

   public enum Variant {
      NORMAL, SELECTED, DIM
   }

   // ========================================================================
   // Power-up palettes
   // ========================================================================

   /** One gradient ramp for the energy around a circle, from the outer edge to the tip. */
   public record EnergyPalette(int[] edge, int[] body, int[] root, int[] core, int[] tip) {
      /**
       * Used as a cache key, so two palettes with equal colours share their energy frames.
       */
      String key() {
         return Arrays.toString(edge) + Arrays.toString(body) + Arrays.toString(root)
            + Arrays.toString(core) + Arrays.toString(tip);
      }
   }

   // ========================================================================
   // Noise -- a sine-based lattice hash and smooth value noise, optionally periodic
   // in y.
   // ========================================================================

   public static final int ENERGY_FRAMES = 24;

   private static final Map<String, int[]> ART = new HashMap<>();
   private static final Map<String, int[][]> ENERGY = new HashMap<>();

   private CircleArt() {
   }

   /**
    * Returns a pseudo-random value in [0, 1) from the fractional part of a scaled sine.
    */
   public static double threshold(double x, double y) {
      var v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
      return v - Math.floor(v);
   }

   public static double hash(double a, double b) {
      return threshold(a * 1.731 + 0.37, b * 2.113 + 0.91);
   }

   /**
    * Uses bilinear value noise with smoothstep weights. When py is greater than 0 the lattice
    * wraps in y with period py, so the noise tiles vertically.
    */
   public static double vnoise(double x, double y, int py) {
      double xf = Math.floor(x), yf = Math.floor(y);
      double u = x - xf, v = y - yf;
      double su = u * u * (3 - 2 * u), sv = v * v * (3 - 2 * v);
      double a = lattice(xf, yf, py), b = lattice(xf + 1, yf, py);
      double c = lattice(xf, yf + 1, py), d = lattice(xf + 1, yf + 1, py);
      return a + (b - a) * su + (c - a) * sv + (a - b - c + d) * su * sv;
   }

   public static double vnoise(double x, double y) {
      return vnoise(x, y, 0);
   }

   private static double lattice(double xi, double yi, int py) {
      // The double modulo keeps negative lattice rows in [0, py).
      double wy = py > 0 ? (yi % py + py) % py : yi;
      return threshold(xi * 0.731 + 1.3, wy * 1.173 + 0.7);
   }

   public static double clamp01(double t) {
      return t < 0 ? 0 : Math.min(1, t);
   }

   /** Cubic ease-out. */
   public static double easeOut(double t) {
      return 1 - Math.pow(1 - clamp01(t), 3);
   }

   /** Ease-out with a slight overshoot before settling. */
   public static double easeOutBack(double t) {
      // This is the standard back-ease: 0 maps to 0, 1 maps to 1, and values in between can pass 1
      // before settling.
      t = clamp01(t) - 1;
      return 1 + 2.70158 * t * t * t + 1.70158 * t * t;
   }

   // ========================================================================
   // Base circle.
   // ========================================================================

   /** The base circle for one geometry and variant, as ARGB pixels. Cached per geometry
    *  and variant. */
   public static synchronized int[] circle(Geometry g, Variant variant) {
      // Both radii form part of the key, so geometries that share an outer radius stay distinct.
      final String key = g.ro() + ":" + g.ri() + ":" + variant;
      final int[] cached = ART.get(key);
      // The cached array is returned itself, so callers must not write to it.
      if (cached != null) return cached;

      final int ro = g.ro(), ri = g.ri();
      final int size = ro * 2;
      final int[] out = new int[size * size];

      // The band runs between ri+1 and ro-1. The one-pixel rings outside it are the ink edge and
      // the notch.
      final int ringIn = ri + 1;
      final int ringOut = ro - 1;

      for (int y = 0; y < size; y++) {
         for (int x = 0; x < size; x++) {
            final double dx = x + 0.5 - ro;
            final double dy = y + 0.5 - ro;
            final double d = Math.hypot(dx, dy);
            if (d > ro) continue; // corners stay transparent: these are circles

            final double a = CirclePixels.angle(dx, dy);
            // Positive toward the lit upper-left, negative below/right.
            final double l = -(dx + dy) / Math.sqrt(2) / Math.max(0.001, d);

            int[] col;
            double alpha = 1;

            if (d > ringOut) {
               // The outer edge is a dark ink ring.
               col = INK;
            } else if (d > ringIn) {
               final double t = (d - ringIn) / (ringOut - ringIn); // 0 inner .. 1 outer
               // A groove 0.26 wide is centred on the middle of the band.
               if (Math.abs(t - 0.45) < 0.13) {
                  col = GROOVE;
               } else {
                  // A carved band: the light catches one bevel, shadow the other.
                  final double v = t > 0.45 ? 0.5 + 0.5 * l : 0.5 - 0.35 * l;
                  col = v > 0.9 ? HI : v > 0.62 ? LIT : v > 0.36 ? MID : SHADE;
                  // Tick marks every twelfth of a turn on the outer part of the band.
                  final double tick = a * 12.0 % 1.0;
                  if (t > 0.6 && (tick < 0.035 || tick > 0.965)) col = CirclePixels.mix(col, GROOVE, 0.7);
                  if (variant == Variant.SELECTED) col = CirclePixels.mix(col, ACCENT, 0.35 + 0.15 * l);
                  if (variant == Variant.DIM) col = CirclePixels.mix(col, new int[] { 0x46, 0x48, 0x50 }, 0.45);
               }
            } else if (d > ri) {
               // The notch between the rim and the face, darker than both.
               col = new int[] { 8, 9, 12 };
            } else {
               // Dark slate fill with grooves -- the face the icons are drawn on.
               final double n = vnoise(x * 0.33 + ro, y * 0.33) * 0.65 + hash(x, y) * 0.35;
               col = n > 0.62 ? SLATE_HIGH : n > 0.38 ? SLATE_MID : SLATE_LOW;
               if ((x + y) % 4 == 0 && n > 0.5) col = CirclePixels.mix(col, SLATE_LIGHT, 0.5);
               // Adding 64 keeps x - y positive for these sizes, so the modulo never goes
               // negative.
               if ((x - y + 64) % 6 == 0 && n < 0.3) col = CirclePixels.mix(col, SLATE_DEEP, 0.5);
               // Inner shadow along the edge of the face, wider on its upper half.
               final double rim = d > ri - 1.5 ? 1.0 : d > ri - 3.0 && dy < 0 ? 0.6 : 0.0;
               if (rim > 0) col = CirclePixels.mix(col, SLATE_DEEP, 0.6 * rim);
               // Upper-left highlight on the face.
               final double caustic = clamp01(1.0 - Math.hypot(dx + ri * 0.35, dy + ri * 0.35) / (ri * 0.7));
               if (caustic > 0.0) col = CirclePixels.mix(col, SLATE_LIGHT, caustic * 0.55);
               if (variant == Variant.DIM) col = CirclePixels.mix(col, new int[] { 0x1e, 0x1f, 0x26 }, 0.55);
               alpha = 0.95;
            }
            out[y * size + x] = CirclePixels.argb(col, alpha);
         }
      }

      // Four studs on the diagonals of the band.
      for (double a : new double[] { 0.125, 0.375, 0.625, 0.875 }) {
         // The studs sit 1.6 px inside the outer edge of the band.
         final double r = (ro - 1) - 1.6;
         final int sx = (int) Math.round(ro + Math.sin(a * Math.PI * 2) * r - 0.5);
         final int sy = (int) Math.round(ro - Math.cos(a * Math.PI * 2) * r - 0.5);
         put(out, size, sx, sy, HI);
         put(out, size, sx + 1, sy, MID);
         put(out, size, sx, sy + 1, MID);
         put(out, size, sx + 1, sy + 1, INK);
      }

      ART.put(key, out);
      return out;
   }

   private static void put(int[] out, int size, int x, int y, int[] rgb) {
      // Writes that fall outside the square are dropped silently.
      if (x < 0 || y < 0 || x >= size || y >= size) return;
      out[y * size + x] = CirclePixels.argb(rgb);
   }

   // ========================================================================
   // Energy frames: the animated flame around the rim.
   // ========================================================================

   /** The rim diameter plus 12 px of headroom on each side, for the flame that outgrows the rim. */
   public static int energySize(Geometry g) {
      // For example, RAIL gives 21 * 2 + 24 = 66 px.
      return g.ro() * 2 + 24;
   }

   /** The {@link #ENERGY_FRAMES} frames of the flame around the rim, cached (the cache
    *  is cleared once it holds 8 sets). */
   public static synchronized int[][] energy(Geometry g, EnergyPalette p, double reachScale) {
      // reachScale is part of the key, so every distinct scale adds a cache entry.
      final String key = g.ro() + ":" + p.key() + ":" + reachScale;
      final int[][] cached = ENERGY.get(key);
      if (cached != null) return cached;

      final int ro = g.ro();
      final int size = energySize(g);
      final double c0 = size / 2.0;
      final int[][] frames = new int[ENERGY_FRAMES][];

      for (int f = 0; f < ENERGY_FRAMES; f++) {
         // The corona climbs upward over time, by one whole period of the tall noise
         // across all frames, so the loop is exact.
         final double rise = f / (double) ENERGY_FRAMES * 30.769230769230766;
         final int[] img = new int[size * size];
         for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
               final double dx = x + 0.5 - c0;
               final double dy = y + 0.5 - c0;
               final double d = Math.hypot(dx, dy);
               // The flame starts just under the rim; the inside stays empty.
               if (d < ro - 1.5) continue;
               final double dOut = Math.max(0, d - (ro - 0.5));

               final double up = clamp01(-dy / d);
               final double n = vnoise(x * 0.42, (y + rise) * 0.26, 8); // period 8/0.26 ~ 31
               final double n2 = vnoise(x * 0.9 + 17, (y + rise) * 0.52, 16);
               final double reach = (2.2 + 5.5 * n) * (0.7 + 0.3 * n2) * (0.8 + 1.4 * up) * reachScale;

               double hot = 1 - dOut / reach;
               if (hot <= 0) continue;
               // Near the tip the flame thins out randomly, and the pattern changes with each
               // frame.
               if (hot < 0.30 && threshold(x, y + f * 7) > hot * 3.4) continue; // dissolve

               int[] col;
               double a = 0.95;
               if (dOut < 1.2 && n2 > 0.35) { col = p.tip(); }
               else if (hot > 0.80) { col = p.core(); }
               else if (hot > 0.60) { col = p.root(); }
               else if (hot > 0.34) { col = p.body(); }
               else { col = p.edge(); a = 0.85; }
               if (hot > 0.7 && hash(x * 13 + y, f) > 0.94) col = p.tip(); // embers
               img[y * size + x] = CirclePixels.argb(col, a);
            }
         }
         frames[f] = img;
      }
      // The whole cache is dropped instead of evicting one entry, so at most 8 sets stay alive.
      if (ENERGY.size() >= 8) ENERGY.clear();
      ENERGY.put(key, frames);
      return frames;
   }
}
