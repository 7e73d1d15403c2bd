/*
 * Builds the flat ground effect for one moment t as a single float buffer of quads: a widening
 * shockwave ring shown between land and morph1, one streak per spoke growing outward from its
 * inner radius, and one vein per tether growing from its start toward its end point. Each piece is
 * recomputed from t and the timing fields of the data, and all of them share the end progress
 * endP, which fades streaks and tethers and pulls the streaks back in. Every quad goes through
 * FloatList, appending x, lift, z and alpha per vertex.
 */
package net.mcreator.bleachcraft.client.heilig;

import java.util.Arrays;
import java.util.List;

/**
 * Flat ground geometry for the fallback rendering mode: the shockwave ring, the
 * radial streaks and the tether veins, all built as quads from the shared timing
 * numbers in {@link BlutVeneAnhabenData}.
 */
public final class BlutVeneAnhabenFallback {

  private BlutVeneAnhabenFallback() {}

  static final int RING_SEGMENTS = 48;
  static final float LIFT = 0.02F;
  static final float STREAK_HALF_WIDTH = 0.045F;
  static final float TETHER_HALF_WIDTH = 0.05F;

  /** A tether vein: start and end points on the ground, start time and retract time. */
  public record Tether(float sx, float sz, float ex, float ez, double t0, double t1) {}

  /**
   * Builds the ground geometry. Returns flat floats, 4 per vertex and 4 vertices
   * per quad: {@code x, y, z, alpha}, with {@code y} = {@link #LIFT} above the
   * ground plane.
   */
  public static float[] ground(
    BlutVeneAnhabenData d,
    double t,
    double endS,
    double endLen,
    boolean ended,
    List<Tether> tethers
  ) {
    // endP runs from 0 to 1 over endLen seconds after endS; the 0.001 floor stops a zero endLen
    // from dividing by zero and turns the end into an instant jump.
    double endP = ended ? clamp((t - endS) / Math.max(0.001, endLen)) : 0;
    FloatList out = new FloatList();

    if (t >= d.land && t < d.morph1) {
      double w = smooth((t - d.widen0) / (d.widen1 - d.widen0));
      double w2 = smooth((t - d.out0) / (d.out1 - d.out0));
      double rin = mix(mix(d.ringIn[0], d.ringIn[1], w), d.ringIn[2], w2);
      double rout = mix(mix(d.ringOut[0], d.ringOut[1], w), d.ringOut[2], w2);
      double spread = easeOut2((t - d.land) / (d.spread - d.land));
      // At landing the outer edge sits just 0.15 outside the inner one, then eases out to the full
      // ring width by d.spread.
      rout = mix(rin + 0.15, rout, spread);
      // Alpha rises with spread and falls to zero across morph0..morph1; below 0.01 the whole ring
      // is skipped.
      double alpha = 0.75 * spread * (1 - smooth((t - d.morph0) / (d.morph1 - d.morph0)));
      if (alpha > 0.01)
        for (int i = 0; i < RING_SEGMENTS; i++) {
          // Each of the 48 segments is one quad from the inner to the outer radius between two
          // angles, so segment 0 spans 0 to 7.5 degrees.
          double a0 = (i * Math.PI * 2) / RING_SEGMENTS;
          double a1 = ((i + 1) * Math.PI * 2) / RING_SEGMENTS;
          quad(
            out,
            (float) alpha,
            Math.cos(a0) * rin,
            Math.sin(a0) * rin,
            Math.cos(a0) * rout,
            Math.sin(a0) * rout,
            Math.cos(a1) * rout,
            Math.sin(a1) * rout,
            Math.cos(a1) * rin,
            Math.sin(a1) * rin
          );
        }
    }

    for (int k = 0; k < d.spokeCount; k++) {
      double tip = spokeTip(d, k, t, endP);
      float r0 = d.spokeA[k * 4 + 2];
      // A streak is skipped until its tip is more than 0.02 past its inner radius, which also
      // covers the -1 returned before it starts.
      if (tip <= r0 + 0.02) continue;
      float dx = d.spokeA[k * 4];
      float dz = d.spokeA[k * 4 + 1];
      // lat shifts the streak sideways along the perpendicular (-dz, dx), so streaks with the same
      // direction can run side by side.
      float lat = d.spokeC[k * 4];
      strip(
        out,
        (float) (0.9 * (1 - endP)),
        dx * r0 - dz * lat,
        dz * r0 + dx * lat,
        dx * tip - dz * lat,
        dz * tip + dx * lat,
        STREAK_HALF_WIDTH
      );
    }

    if (tethers != null)
      for (Tether tether : tethers) {
        double len = Math.hypot(tether.ex - tether.sx, tether.ez - tether.sz);
        double tip = tetherTip(d, len, tether.t0, tether.t1, t);
        // A tether shorter than 1e-4 has no usable direction, so it is dropped before len is used
        // as a divisor.
        if (tip <= 0.02 || len < 1e-4) continue;
        double ux = (tether.ex - tether.sx) / len;
        double uz = (tether.ez - tether.sz) / len;
        strip(
          out,
          (float) (0.9 * (1 - endP)),
          tether.sx,
          tether.sz,
          tether.sx + ux * tip,
          tether.sz + uz * tip,
          TETHER_HALF_WIDTH
        );
      }
    return out.toArray();
  }

  /** One radial streak's projected outer tip (local metres), or < 0 if unborn. */
  static double spokeTip(BlutVeneAnhabenData d, int k, double t, double endP) {
    double tStart = d.spokeB[k * 4];
    double r0 = d.spokeA[k * 4 + 2];
    double r1 = d.spokeA[k * 4 + 3];
    if (t < tStart) return -1;
    double g = (t - tStart) / (d.streakEnd - tStart);
    double tip = r0 + (r1 - r0) * ease3(g);
    // After the end, the grown length shrinks by 1 - endP squared and the tip moves a further 0.2
    // inward, so at endP = 1 it sits at r0 - 0.2 and fails the caller's r0 + 0.02 test.
    return endP > 0 ? r0 + (tip - r0) * (1 - easeIn(endP)) - 0.2 * endP : tip;
  }

  /** One tether's reach length from its root, or 0 when inactive. */
  static double tetherTip(BlutVeneAnhabenData d, double len, double t0, double t1, double t) {
    if (t < t0) return 0;
    // The vein reaches full length tetherGrow seconds after t0; after t1 it shrinks back to zero
    // over tetherRetract seconds.
    double grow = len * ease3((t - t0) / d.tetherGrow);
    return t > t1 ? grow * (1 - smooth((t - t1) / d.tetherRetract)) : grow;
  }

  private static void strip(FloatList out, float alpha, double x0, double z0, double x1, double z1, double hw) {
    double dx = x1 - x0, dz = z1 - z0;
    double l = Math.max(1e-6, Math.hypot(dx, dz));
    // The side normal is scaled to the half width; the 1e-6 floor keeps a zero-length strip from
    // producing NaN.
    double nx = (-dz / l) * hw, nz = (dx / l) * hw;
    quad(out, alpha, x0 - nx, z0 - nz, x1 - nx, z1 - nz, x1 + nx, z1 + nz, x0 + nx, z0 + nz);
  }

  private static void quad(FloatList out, float alpha, double... xz) {
    for (int v = 0; v < 4; v++) out.add((float) xz[v * 2], LIFT, (float) xz[v * 2 + 1], alpha);
  }

  private static final class FloatList {

    float[] data = new float[1024];
    int size;

    void add(float... values) {
      // Capacity doubles, or grows to fit exactly when a single add is larger than the doubled
      // size.
      if (size + values.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
      System.arraycopy(values, 0, data, size, values.length);
      size += values.length;
    }

    float[] toArray() {
      return Arrays.copyOf(data, size);
    }
  }

  static double clamp(double x) {
    return Math.clamp(x, 0, 1);
  }

  static double smooth(double x) {
    x = clamp(x);
    return x * x * (3 - 2 * x);
  }

  static double ease3(double x) {
    x = clamp(x);
    return 1 - (1 - x) * (1 - x) * (1 - x);
  }

  static double easeIn(double x) {
    x = clamp(x);
    return x * x;
  }

  static double easeOut2(double x) {
    x = clamp(x);
    return 1 - (1 - x) * (1 - x);
  }

  static double mix(double a, double b, double k) {
    return a + (b - a) * k;
  }
}
