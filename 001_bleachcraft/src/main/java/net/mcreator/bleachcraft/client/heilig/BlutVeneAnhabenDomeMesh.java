package net.mcreator.bleachcraft.client.heilig;

/**
 * The geometry of Blut Vene Anhaben's dome.
 *
 * <p>The hemisphere is carved into {@code segments*rings*2 - segments} triangle cells
 * (three vertices each). Every per-phase behaviour is a pure function of the cell's
 * precomputed data (rest position, mesh-space centroid, 4 stable pseudo-random scalars),
 * so the displaced vertex is recomputed identically every frame.</p>
 */
public final class BlutVeneAnhabenDomeMesh {

  /**
   * Phase codes passed as the mode argument of displace; any other value leaves the vertex at rest
   * with scale 1 and no glow.
   */
  public static final int HIDDEN = 0;
  public static final int FORM = 1;
  public static final int HOLD = 2;
  public static final int FADE = 3;
  public static final int SHATTER = 4;

  public final int triangles;
  /** xyz per vertex, 3 per triangle, mesh-dome space (rest positions). */
  public final float[] position;
  /** uv per vertex: (segment fraction, ring fraction). */
  public final float[] uv;
  /** Mesh-space centroid per cell — raw outward direction: displacements and directional math. */
  public final float[] centroid;
  /** Four stable pseudo-random scalars per cell. */
  public final float[] rand;
  private final BlutVeneAnhabenData d;

  public BlutVeneAnhabenDomeMesh(BlutVeneAnhabenData data) {
    this.d = data;
    int S = data.segments;
    int N = data.rings;
    // Every ring but the top gives two triangles per segment; the top gives one. With 16 segments
    // and 4 rings that is 16*4*2 - 16 = 112 cells.
    this.triangles = S * N * 2 - S;
    this.position = new float[triangles * 9];
    this.uv = new float[triangles * 6];
    this.centroid = new float[triangles * 3];
    this.rand = new float[triangles * 4];

    int t = 0;
    for (int j = 0; j < N; j++) {
      for (int i = 0; i < S; i++) {
        // Grid corners use i + 1 up to S, so the seam column at az = 2π gets its own vertices and
        // uv u reaches exactly 1.
        emit(t++, i, j, i + 1, j, i + 1, j + 1);
        // The top ring collapses to the apex, so it needs only one triangle per segment.
        if (j < N - 1) emit(t++, i, j, i + 1, j + 1, i, j + 1);
      }
    }
  }

  private void emit(int t, int i0, int j0, int i1, int j1, int i2, int j2) {
    int[][] v = {{i0, j0}, {i1, j1}, {i2, j2}};
    float cx = 0, cy = 0, cz = 0;
    for (int k = 0; k < 3; k++) {
      float[] p = point(v[k][0], v[k][1]);
      position[t * 9 + k * 3] = p[0];
      position[t * 9 + k * 3 + 1] = p[1];
      position[t * 9 + k * 3 + 2] = p[2];
      uv[t * 6 + k * 2] = (float) v[k][0] / d.segments;
      uv[t * 6 + k * 2 + 1] = (float) v[k][1] / d.rings;
      cx += p[0];
      cy += p[1];
      cz += p[2];
    }
    // The centroid is the cell's pivot for shrinking, spinning and flying off, and its direction
    // serves as the cell normal.
    centroid[t * 3] = cx / 3f;
    centroid[t * 3 + 1] = cy / 3f;
    centroid[t * 3 + 2] = cz / 3f;
    // Four stable scalars per cell, hashed from the cell index (salt 24301), so each
    // cell keeps its own decorrelated 0..1 values on every axis.
    for (int k = 0; k < 4; k++) rand[t * 4 + k] = (float) hashu(t * 4 + k + 24301);
  }

  /**
   * Maps grid indices to the hemisphere: j = 0 is the equator (y = 0), j = rings is the apex (y =
   * radius), and azimuth 0 points along +z.
   */
  private float[] point(int i, int j) {
    double az = ((double) i / d.segments) * Math.PI * 2.0;
    double el = ((double) j / d.rings) * (Math.PI / 2.0);
    double r = d.radius;
    return new float[]{
      (float) (r * Math.cos(el) * Math.sin(az)),
      (float) (r * Math.sin(el)),
      (float) (r * Math.cos(el) * Math.cos(az))
    };
  }

  /** Deterministic [0,1] integer hash. */
  static double hashu(int seed) {
    int x = seed;
    x ^= x >>> 16;
    x *= 0x7feb352d;
    x ^= x >>> 15;
    x *= 0x846ca68b;
    x ^= x >>> 16;
    // Reads the hashed bits as unsigned and divides by 2^32 - 1, so results span [0,1] inclusive.
    return ((long) x & 0xFFFFFFFFL) / 4294967295.0;
  }

  // ---------------------------------------------------------------------------------------
  // Per-phase displacement: a pure function of the cell's position, centroid and rand,
  // so computing it three times per cell (once per vertex) yields identical results and needs
  // no shared buffer.
  // ---------------------------------------------------------------------------------------

  public record Hit(double nx, double ny, double nz, double age) {}

  public record Out(double x, double y, double z, double scale, double glow) {}

  /**
   * Here v is a vertex index, 0 to triangles*3 - 1, with three consecutive vertices per cell; t is
   * seconds into the current phase.
   */
  public Out displace(int v, int mode, double t, Hit[] hits, double sx, double sy, double sz) {
    int tri = v / 3;
    double px = position[v * 3], py = position[v * 3 + 1], pz = position[v * 3 + 2];
    double cx = centroid[tri * 3], cy = centroid[tri * 3 + 1], cz = centroid[tri * 3 + 2];
    // Only a cell with a nonzero centroid gives a finite normal; cells touching the apex are
    // offset from the axis, so cl stays positive.
    double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
    double nx = cx / cl, ny = cy / cl, nz = cz / cl; // outward sphere direction (mesh space)
    double el = Math.clamp(cy / d.radius, 0, 1); // 0 equator .. 1 apex
    double az = Math.atan2(cx, cz);

    // A hidden cell is collapsed onto its centroid at scale 0, so it yields a degenerate triangle.
    if (mode == HIDDEN) return new Out(cx, cy, cz, 0, 0);

    double s = 1, glow = 0, x = px, y = py, z = pz;

    if (mode == FORM || mode == FADE) {
      double p = Math.clamp(mode == FORM ? t / d.form : t / d.fade, 0, 1);
      // FORM eases out cubically from 0 to 1; FADE runs 1 - p², so the front drops from formFront
      // back toward 0.
      double k0 = mode == FORM ? 1 - (1 - p) * (1 - p) * (1 - p) : 1 - p * p;
      // The wobble shows only while the front is moving; at k0 = 0 or 1 the edge is a flat ring.
      double front = d.formFront * k0 + 0.04 * Math.sin(az * 6 + t * 20) * (k0 > 0 && k0 < 1 ? 1 : 0);
      // Cells below the front (lower elevation) are fully built; the band of width frontBand above
      // it is partial, and glow peaks at its leading edge.
      double k = Math.clamp((front - el) / d.frontBand, 0, 1);
      s = smooth(k);
      glow = k > 0 && k < 1 ? 1 - k : 0;
      double ox, oy, oz;
      if (mode == FORM) {
        // Radial fly-in from outside the dome.
        ox = nx * (1 - s) * d.flyIn;
        oy = ny * (1 - s) * d.flyIn;
        oz = nz * (1 - s) * d.flyIn;
      } else {
        ox = nx * (1 - s) * 0.6;
        oy = ny * (1 - s) * 0.6 + (1 - s) * d.fadeLift;
        oz = nz * (1 - s) * 0.6;
      }
      // Each vertex is scaled about the cell centroid, then pushed along the normal, so partial
      // cells float outside the dome as shrunk shards.
      x = cx + (px - cx) * s + ox;
      y = cy + (py - cy) * s + oy;
      z = cz + (pz - cz) * s + oz;
    } else if (mode == HOLD) {
      double b = d.breathe * Math.sin(t * 1.7 + el * 6);
      x = px + nx * b;
      y = py + ny * b;
      z = pz + nz * b;
      if (hits != null)
        for (Hit h : hits) {
          // Ripples with negative age or age past rippleLife are skipped; null entries in the
          // array are allowed.
          if (h == null || h.age < 0 || h.age > d.rippleLife) continue;
          double ang = Math.acos(Math.clamp(nx * h.nx + ny * h.ny + nz * h.nz, -1, 1));
          // The ripple ring travels outward in angle at rippleSpeed radians per second; dd is this
          // cell's offset from the ring.
          double dd = ang - h.age * d.rippleSpeed;
          double env = Math.exp(-h.age * d.rippleDecay) * Math.exp(-(dd * dd) / (d.rippleWidth * d.rippleWidth));
          double amp = d.rippleAmp * env * Math.cos(dd * d.rippleFreq);
          x += nx * amp;
          y += ny * amp;
          z += nz * amp;
          // Glow keeps the strongest ripple, plus a flash at the impact point that fades over the
          // first 0.25 s.
          glow =
            Math.max(
              glow,
              Math.max(env, Math.exp(-(ang * ang) / 0.010) * Math.clamp(1 - h.age / 0.25, 0, 1))
            );
        }
    } else if (mode == SHATTER) {
      // The crack spreads over the hemisphere by great-circle distance from the impact
      // direction; once it reaches a cell, that cell flies off as a spinning shard that
      // shrinks to nothing under gravity.
      double ang = Math.acos(Math.clamp(nx * sx + ny * sy + nz * sz, -1, 1));
      // The crack reaches the far side (angle π) at crackTime; a cell at 90° from the impact
      // starts at half that.
      double delay = (ang / Math.PI) * d.crackTime;
      double a = Math.max((t - delay), 0);
      // A narrow glow pulse, about ±0.03 s wide, as the crack passes the cell.
      glow = 0.7 * Math.exp(-((t - delay) * (t - delay)) / 0.0008);
      if (a > 0) {
        s = 1 - smooth(a / d.shardLife);
        // r0, r1 and r2 each set both one axis component and one of speed, lift or spin, so these
        // values are correlated per cell.
        double r0 = rand[tri * 4], r1 = rand[tri * 4 + 1], r2 = rand[tri * 4 + 2];
        // Random spin axis; the small offset keeps it from ever being zero length.
        double ax = r0 - 0.5, ay = r1 - 0.5, az2 = r2 - 0.5 + 0.001;
        // The axis must be unit length for rotate to keep the vertex's distance from the pivot.
        double al = Math.sqrt(ax * ax + ay * ay + az2 * az2);
        ax /= al;
        ay /= al;
        az2 /= al;
        double spd = mix(d.shardSpeed[0], d.shardSpeed[1], r0);
        double up = mix(d.shardUp[0], d.shardUp[1], r1);
        double spin = a * mix(d.shardSpin[0], d.shardSpin[1], r2);
        double[] rl = rotate(px - cx, py - cy, pz - cz, ax, ay, az2, spin);
        // Launch speed is along the cell normal; y also gets upward lift and falls by half gravity
        // times a².
        x = cx + rl[0] * s + nx * spd * a;
        y = cy + rl[1] * s + (ny * spd + up) * a - 0.5 * d.shardGravity * a * a;
        z = cz + rl[2] * s + nz * spd * a;
      }
    }

    return new Out(x, y, z, s, glow);
  }

  /** Rotates v about the unit axis k by angle a (Rodrigues' formula). */
  private static double[] rotate(double vx, double vy, double vz, double kx, double ky, double kz, double a) {
    double c = Math.cos(a), s = Math.sin(a);
    double cxv = ky * vz - kz * vy, cyv = kz * vx - kx * vz, czv = kx * vy - ky * vx;
    double dot = kx * vx + ky * vy + kz * vz;
    return new double[]{
      vx * c + cxv * s + kx * dot * (1 - c),
      vy * c + cyv * s + ky * dot * (1 - c),
      vz * c + czv * s + kz * dot * (1 - c)
    };
  }

  private static double smooth(double x) {
    // Input is clamped, so smoothstep returns exactly 0 below 0 and 1 above 1.
    x = Math.clamp(x, 0, 1);
    return x * x * (3 - 2 * x);
  }

  private static double mix(double a, double b, double k) {
    return a + (b - a) * k;
  }

}
