/*
 * Computes one frame of a charged beam or disc projectile as plain data: mesh transforms and
 * shader uniforms, camera-facing strip geometry, gather particle positions and pixel sprites.
 * update is the single entry point. It stores the frame inputs in shared fields (style, rgb,
 * origin, quat, camLocal), hides every mesh and clears the line and sprite lists. Then it runs the
 * charge stage, then either the beam or the disc stage, the muzzle flash, glitter and finally
 * flush, which turns the collected polylines into vertex and index arrays. Helpers write into
 * fixed Mesh slots, so when two stages share a slot such as DARK_RING or ORB_HAZE, the later
 * writer in that order wins.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.LosLobosCeroMath;

/**
 * The engine, separated from the GPU so it is a plain function of its inputs:
 * (style, time, release point, release direction, length, camera) go in,
 * mesh instances come out, plus a strip layer, gather particles and pixel sprites.
 *
 * Every quantity that evolves in time is recomputed from tt or tf each frame, so
 * the same inputs always give the same frame.
 */
public final class HollowCeroModel {

  /** Shader material ids. */
  public static final int MAT_BEAM = 0, MAT_SURF = 1, MAT_RING = 2;

  /** Per-instance uniform slots. */
  public static final int
    U_LEN = 0, U_RADIUS = 1, U_FLARE = 2, U_WAVE = 3, U_TIME = 4, U_FLOW = 5,
    U_REACH = 6, U_TAIL = 7, U_SCALE = 8, U_TIP = 9, U_CONE = 10, U_ASPECT = 11,
    U_COMET = 12, U_INTENSITY = 13, U_COREPOW = 14, U_NOISE = 15, U_RIM = 16,
    U_GAIN = 17, U_LAYER = 18, U_CELLS = 19, U_FLAT = 20, U_COUNT = 21;

  /** Mesh slots; the P_* slots are offsets from projBase. */
  public static final int
    HAZE = 0, BEAM = 1, BEAM_DARK = 2, BEAM_RIM = 3,
    ORB_HAZE = 4, ORB = 5, ORB_DARK = 6, ORB_RIM = 7,
    TWIN0 = 8, TWIN1 = 9, RING = 10, HALO = 11,
    DARK_RING = 12, IMPACT = 13, IMPACT_HAZE = 14, IMPACT_DARK = 15,
    STRIPS = 16, DARK_STRIPS = 17,
    P_HEAD = 0, P_HAZE = 1, P_TAIL = 2,
    P_BOOM = 3, P_BOOM_HAZE = 4, P_SHOCK0 = 5, P_SHOCK1 = 6,
    P_PILLAR = 7, P_PILLAR_HAZE = 8;

  /** Most strip points meshed per frame. */
  public static final int STRIP_MAX = 600;
  /**
   * Base gains; update writes these same values into stripGain and pointGain each frame, and dim
   * scales down from them.
   */
  public static final double STRIP_GAIN = 1.8;
  public static final double POINT_GAIN = 1.6;

  /** One mesh instance: solid transform, uniforms, layer, material. */
  public static final class Mesh {
    public final int index;
    public final int mat;
    public final int layer;
    public final boolean dark;
    public boolean visible;
    /**
     * Indexed by the U_* slots; U_COUNT sizes it, so a new slot must be numbered below U_COUNT or
     * U_COUNT raised.
     */
    public final double[] u = new double[U_COUNT];
    /**
     * Position, rotation quaternion and per-axis scale, read only by local(); the setters below
     * just store values.
     */
    double px, py, pz;
    double qx, qy, qz, qw = 1.0;
    double sx = 1, sy = 1, sz = 1;
    /**
     * Seeds uniforms per material so a mesh has usable values before any setter runs; the
     * per-frame setters overwrite most of them.
     */
    Mesh(int index, int mat, int layer, boolean dark) {
      this.index = index; this.mat = mat; this.layer = layer; this.dark = dark;
      // The layer is mirrored into a uniform so the shader can tell core (0) from haze (1).
      u[U_LAYER] = layer;
      if (mat == MAT_BEAM) {
        u[U_LEN] = 10; u[U_RADIUS] = 1; u[U_FLOW] = 1; u[U_REACH] = 1;
        u[U_SCALE] = 1; u[U_TIP] = 1.5; u[U_ASPECT] = 1; u[U_INTENSITY] = 1;
        u[U_COREPOW] = 1.6; u[U_NOISE] = 0.3; u[U_GAIN] = 1.5;
      } else if (mat == MAT_SURF) {
        u[U_INTENSITY] = 1; u[U_GAIN] = 1.5; u[U_FLOW] = 1;
      } else {
        u[U_INTENSITY] = 1; u[U_GAIN] = 2;
      }
    }

    void at(double x, double y, double z) { px = x; py = y; pz = z; }
    void at(double[] p) { at(p[0], p[1], p[2]); }
    /**
     * Identity rotation; used before scalar scaling so a ring or sphere keeps the local axes.
     */
    void identity() { qx = qy = qz = 0; qw = 1; }
    void quat(double[] q) { qx = q[0]; qy = q[1]; qz = q[2]; qw = q[3]; }
    void scale(double x, double y, double z) { sx = x; sy = y; sz = z; }
    void scalar(double s) { sx = sy = sz = s; }

    /** Column-major local = T*R*S. */
    public double[] local() {
      // Builds the rotation matrix from the quaternion, then multiplies each rotation column by
      // its axis scale and puts the position in the last column, giving translation after rotation
      // after scale.
      double q[] = {qx, qy, qz, qw};
      // Doubling the components once lets each matrix term be a single product, as in the usual
      // unit-quaternion-to-matrix form.
      double x2 = q[0] + q[0], y2 = q[1] + q[1], z2 = q[2] + q[2];
      double xx = q[0] * x2, xy = q[0] * y2, xz = q[0] * z2;
      double yy = q[1] * y2, yz = q[1] * z2, zz = q[2] * z2;
      double wx = q[3] * x2, wy = q[3] * y2, wz = q[3] * z2;
      // Each of the first three columns is multiplied by sx, sy or sz; with an identity quaternion
      // and sx = 2, the first column comes out as (2, 0, 0, 0).
      return new double[] {
        (1 - (yy + zz)) * sx, (xy + wz) * sx, (xz - wy) * sx, 0,
        (xy - wz) * sy, (1 - (xx + zz)) * sy, (yz + wx) * sy, 0,
        (xz + wy) * sz, (yz - wx) * sz, (1 - (xx + yy)) * sz, 0,
        px, py, pz, 1
      };
    }
  }

  /**
   * Fixes which mesh slots exist; style may change per frame, but the slot layout stays as built
   * from this.
   */
  public final HollowCeroStyle layout;     // the resolved layout this model was built for
  HollowCeroStyle style;                   // current frame's style (never null while updating)
  /**
   * Slots without a created Mesh stay null, so loops over this array must check for null.
   */
  public final Mesh[] meshes;
  /**
   * Index of the first projectile slot; 18 fixed slots, plus one more when the layout has gather
   * particles.
   */
  public final int projBase;

  private static final double TAU = Math.PI * 2;

  /**
   * Sizes the mesh array and gather buffer from the layout once; later frames reuse them and only
   * write values.
   */
  public HollowCeroModel(HollowCeroStyle layout) {
    this.layout = layout;
    this.style = layout;
    int particles = layout.charge() == null ? 0 : layout.charge().particles();
    // Example: a layout with 40 particles gives projBase 19; the reserved slot 18 gets no Mesh
    // here and stays null.
    this.projBase = 18 + (particles > 0 ? 1 : 0);
    // With a disc, nine projectile slots follow projBase, so the array length is 27 or 28; without
    // one, nothing past projBase exists.
    this.meshes = new Mesh[projBase + (layout.disc() != null ? 9 : 0)];

    meshes[HAZE] = new Mesh(HAZE, MAT_BEAM, 1, false);
    meshes[BEAM] = new Mesh(BEAM, MAT_BEAM, 0, false);
    meshes[ORB_HAZE] = new Mesh(ORB_HAZE, MAT_SURF, 1, false);
    meshes[ORB] = new Mesh(ORB, MAT_SURF, 0, false);
    meshes[RING] = new Mesh(RING, MAT_RING, 0, false);
    meshes[HALO] = new Mesh(HALO, MAT_RING, 0, false);
    meshes[DARK_RING] = new Mesh(DARK_RING, MAT_RING, 0, true);
    meshes[IMPACT] = new Mesh(IMPACT, MAT_SURF, 0, false);
    meshes[IMPACT_HAZE] = new Mesh(IMPACT_HAZE, MAT_SURF, 1, false);

    // The P_* meshes exist only when the layout has a disc; dim and the projectile code index them
    // without null checks on that basis.
    if (layout.disc() != null) {
      int b = projBase;
      meshes[b + P_HEAD] = new Mesh(b + P_HEAD, MAT_SURF, 0, false);
      meshes[b + P_HAZE] = new Mesh(b + P_HAZE, MAT_SURF, 1, false);
      meshes[b + P_TAIL] = new Mesh(b + P_TAIL, MAT_BEAM, 0, false);
      meshes[b + P_BOOM] = new Mesh(b + P_BOOM, MAT_SURF, 0, false);
      meshes[b + P_BOOM_HAZE] = new Mesh(b + P_BOOM_HAZE, MAT_SURF, 1, false);
      meshes[b + P_SHOCK0] = new Mesh(b + P_SHOCK0, MAT_RING, 0, false);
      meshes[b + P_SHOCK1] = new Mesh(b + P_SHOCK1, MAT_RING, 0, false);
      meshes[b + P_PILLAR] = new Mesh(b + P_PILLAR, MAT_BEAM, 0, false);
      meshes[b + P_PILLAR_HAZE] = new Mesh(b + P_PILLAR_HAZE, MAT_BEAM, 1, false);
    }
    // Five doubles per particle, matching what drawGather writes for layout.charge().particles()
    // entries.
    this.gather = new double[particles * 5];
  }

  public HollowCeroStyle style() {
    return style;
  }

  /**
   * origin, quat and camLocal are rewritten at the start of each update and read by world,
   * granReyImpact and flush.
   */
  public final double[] origin = new double[3];
  public final double[] quat = {0, 0, 0, 1};
  public final double[] camLocal = new double[3];
  /** Polylines this frame, each point [x, y, z, width, brightness] in local space. */
  final List<double[][]> lines = new ArrayList<>();
  /** Finished strip mesh, interleaved x,y,z,v,b, two verts per point. */
  public float[] stripVerts = new float[0];
  /**
   * Both strip buffers only ever grow; stripVertCount and stripIndexCount say how much of them is
   * valid this frame.
   */
  public int[] stripIndex = new int[0];
  public int stripVertCount, stripIndexCount;
  /** Gather particles, five values each. */
  public final double[] gather;
  /**
   * Set only by drawGather, so it is true only for frames in the charge window with particles.
   */
  public boolean gatherOn;
  /**
   * Reset in update and scaled by dim; a caller should read these after both.
   */
  public double stripGain = 1.8, pointGain = 1.6;

  /** Pixel-mode sprites, world space. */
  public final HollowCeroPixelLog pixels = new HollowCeroPixelLog();

  /**
   * One frame. Returns the phase the engine drew.
   *
   * Zero or NaN style values fall back to defaults before they are used.
   */
  public String update(HollowCeroStyle s, int rgb, double t, double[] org, double[] dirIn,
                       double length, double[] camera) {
    // style and rgb go first because every helper reads the fields, not the arguments.
    this.style = s;
    this.rgb = rgb;
    // A zero direction comes back as zero, since normalized divides by 1 when the length is 0.
    double[] dir = normalized(dirIn[0], dirIn[1], dirIn[2]);
    origin[0] = org[0]; origin[1] = org[1]; origin[2] = org[2];
    // The beam builds along local -Z out of the origin, so the mouth at the local
    // origin is the release point.
    double[] q = LosLobosCeroMath.fromUnitVectors(0, 0, -1, dir[0], dir[1], dir[2]);
    // quat must be filled before any world() call and before granReyImpact reads it this frame.
    System.arraycopy(q, 0, quat, 0, 4);
    // Camera into local space once, for facing the strips.
    double[] inv = {-q[0], -q[1], -q[2], q[3]};
    // The conjugate undoes a unit rotation, so this moves the camera offset into the same local
    // frame as the strip points.
    double[] c = LosLobosCeroMath.rotate(inv, camera[0] - org[0], camera[1] - org[1], camera[2] - org[2]);
    System.arraycopy(c, 0, camLocal, 0, 3);

    // Clearing visibility, lines and sprites first means only what this frame draws shows; nothing
    // carries over from the previous frame.
    for (Mesh m : meshes) if (m != null) m.visible = false;
    gatherOn = false;
    stripGain = 1.8; pointGain = 1.6;
    lines.clear();
    pixels.clear();

    HollowCeroStyle.Charge C = s.charge();
    String phase = "idle";
    double boost = 1;

    // ---- charge, until the release --------------------------------------------
    double tt = t, tf = tt - s.timing().charge();
    // Charge runs while 0 <= t < charge time; with charge time 1.2 and t = 0.9, p = 0.75. Before t
    // = 0 neither stage draws.
    if (tt >= 0 && tf < 0) {
      phase = "charge";
      double p = tt / s.timing().charge();
      // comp stays 0 when compress is 0; otherwise it feeds both the radius squeeze (up to 30%)
      // and extra orb intensity.
      double comp = C.compress() != 0
        ? LosLobosCeroMath.smooth(1 - C.compress(), 1, p) : 0;
      // The wobble amplitude scales with p, so there is none at the start and up to 8% at the end;
      // pulse falls back to 6 cycles per unit of t.
      double pulse = 1 + 0.08 * Math.sin(tt * Math.PI * 2 * or(C.pulse(), 6)) * p;
      // The 0.12 floor keeps the orb from starting at zero size while it grows with progress.
      double r = orb() * boost * (0.12 + 0.88 * LosLobosCeroMath.smooth(0, 0.85, p))
        * (1 - 0.3 * comp) * pulse;
      // Intensity rises from 0.6 toward 1.5 over the charge, plus up to 0.7 more from compression.
      drawOrb(tt, r, 0.6 + 0.9 * p + comp * 0.7);
      chargeLines(tt, p, r, C.style(), C);
      drawGather(tt, p, r);
      // The distortion ring spans 3.4 orb radii scaled from 60% to 100% by progress, and its alpha
      // rises with p.
      if (s.distortion()) ringAt(meshes[DARK_RING], 0, r * 3.4 * (0.6 + 0.4 * p), 0.5 * p);
    }

    // ---- release, active, fade --------------------------------------------------
    if (tf >= 0) {
      // A disc style replaces the beam entirely; whichever runs also supplies the phase name
      // returned.
      if (s.disc() != null) phase = drawProjectiles(tt, tf, length, boost);
      else phase = drawBeamPhase(tt, tf, length, boost);

      // Muzzle flash. Fades fast.
      HollowCeroStyle.Release R = s.release();
      // Release fraction; with release time 0 it falls back to 0.35, so at tf = 0.07, rp = 0.2.
      double rp = tf / or(R.time(), 0.35);
      if (rp < 1) {
        // Pixel mode uses a sprite sized from ring strength, capped at 12, with frame index rp*6;
        // default ring 2 and boost 1 give size 6.6. The mesh ring grows from 0.2 and fades with
        // alpha (1 - rp)*1.4.
        if (s.pixel()) {
          // Pixel mode draws the release ring as a sprite at the mouth.
          pixels.billboard("ring", world(0, 0, -0.3), Math.min(12, or(R.ring(), 2) * boost * 3.3), rp * 6,
            pxTint(), 0, false);
        } else {
          ringAt(meshes[RING], -0.3, or(R.ring(), 2) * boost * 1.4 * LosLobosCeroMath.smooth(0, 1, rp) + 0.2, (1 - rp) * 1.4);
        }
        // The flash covers only the first 35% of the release; at rp = 0.2 it runs at flash*(1 -
        // 0.2/0.35), about 0.43 of full.
        if (rp < 0.35 && R.flash() != 0) flash(R.flash() * (1 - rp / 0.35));
        // Written after the stage call, so while rp < 1 this overrides the DARK_RING the disc
        // stage placed.
        if (s.distortion()) ringAt(meshes[DARK_RING], -0.2, orb() * 3.4 + or(R.ring(), 2) * 1.6 * rp, 0.6 * (1 - rp));
      }
    }

    // glitter adds only sprites, so it can run in either stage; flush must come last because the
    // charge, disc and landing code all add polylines before it.
    glitter(tt, length, boost);
    flush();
    return phase;
  }

  // ---- depth -----------------------------------------------------------------

  /**
   * How much to dim a beam seen from close by: full at a distance of 2.6 and
   * further, easing down to 0.32 at 0.9 and closer.
   */
  public static double nearDim(double distance) {
    // At full range this gives 0.32 + 0.68 = 1, leaving the beam undimmed.
    return 0.32 + 0.68 * LosLobosCeroMath.smooth(0.9, 2.6, distance);
  }

  /** Dims the visible glowing bodies and the strip and point gains by f. */
  public void dim(double f) {
    // Values this close to 1 are skipped so an undimmed frame costs nothing.
    if (f >= 0.999) return;
    // Only intensities of meshes already made visible by update are scaled, so dim belongs after
    // update; several of these slots hold no Mesh and are skipped.
    for (int i : new int[] {HAZE, BEAM, BEAM_RIM, ORB_HAZE, ORB, ORB_RIM, RING, HALO}) {
      Mesh m = meshes[i];
      if (m != null && m.visible) m.u[U_INTENSITY] *= f;
    }
    // Projectile slots exist whenever the layout has a disc, so no null check is needed here.
    if (layout.disc() != null) for (int k : new int[] {P_HEAD, P_HAZE, P_TAIL}) {
      Mesh m = meshes[projBase + k];
      if (m.visible) m.u[U_INTENSITY] *= f;
    }
    // Gains are set from the base values, while mesh intensities are multiplied in place.
    stripGain = 1.8 * f; pointGain = 1.6 * f;
  }

  // ---- glitter -----------------------------------------------------------------

  private void glitter(double tt, double length, double boost) {
    // Emits pixel sprites in three groups: motes during charge, sparks along a reached beam, and
    // thrown sparks at the far end. The last two are skipped for disc styles.
    HollowCeroStyle s = style;
    HollowCeroStyle.Timing T = s.timing();
    HollowCeroStyle.Charge C = s.charge();
    HollowCeroStyle.Beam B = s.beam();
    double[] hot = pxTint();
    double[] cor = HollowCeroStyle.tint(core(), 1);
    // Brighter than the flat sprite alpha so the streaks read against open sky.
    double[] H = {hot[0], hot[1], hot[2], 1.1};
    double[] W = {cor[0], cor[1], cor[2], 1.25};
    double[] o0 = world(0, 0, 0);
    double R0 = orb() * boost;

    // Charge motes drifting in toward the orb, recycled while it charges.
    if (tt > 0 && tt < T.charge()) {
      // Same radius growth as the charge orb in update, so motes land on its surface.
      double p = tt / T.charge();
      double r = R0 * (0.12 + 0.88 * LosLobosCeroMath.smooth(0, 0.85, p));
      for (int k = 0; k < 20; k++) {
        // A mote takes part only once progress passes its own hashed threshold, so more motes join
        // as the charge builds.
        if (LosLobosCeroMath.hash(k * 9.1) > p + 0.25) continue;
        // Each mote cycles its own phase at 1.4 cycles per unit of time, offset by a hash so they
        // do not move together.
        double ph = (tt * 1.4 + LosLobosCeroMath.hash(k * 1.7)) % 1;
        double lp[];
        // Ribbon motes use the same arm angle and distance terms as the ribbon lines in
        // chargeLines, plus jitter, so they ride along those arms.
        if (C.style() == HollowCeroStyle.ChargeStyle.RIBBONS) {
          int n = C.arms() != 0 ? C.arms() : 3;
          int i = k % n; double u = ph;
          double a = ((double) i / n) * Math.PI * 2 + tt * 4 + (1 - u) * 2.6;
          // Distance shrinks from several orb radii to r as u goes from 0 to 1, moving each mote
          // inward.
          double d = r * (1 + (1 - u) * 4.5 * (0.5 + 0.5 * p));
          double jit = (LosLobosCeroMath.hash(k * 3.3) - 0.5) * r * 0.5;
          lp = new double[] {
            Math.cos(a) * (d + jit), Math.sin(a) * (d + jit) * 0.9, 0.4 * (1 - u) * d
          };
        } else {
          double a = LosLobosCeroMath.hash(k * 3.1) * Math.PI * 2 + ph * 2.5;
          double e = (LosLobosCeroMath.hash(k * 5.3) - 0.5) * 2;
          // Other styles place motes on a sphere whose radius falls from 6.2r to 1.2r across a
          // cycle.
          double d = r * (1.2 + 5.0 * (1 - ph));
          lp = new double[] {
            Math.cos(e) * Math.cos(a) * d, Math.sin(e) * d, Math.cos(e) * Math.sin(a) * d
          };
        }
        // Example: R0 = 0.5 gives max(0.22, 0.275) = 0.275, scaled from half size up to full over
        // the cycle.
        double w = Math.max(0.22, R0 * 0.55) * (0.5 + 0.5 * ph);
        double[] wp = world(lp);
        // Every third mote is a streak aimed from the orb centre out through the mote; the rest
        // alternate between hot and core tints.
        if (k % 3 != 0) pixels.soft("firefly", wp, w, (k % 2 != 0) ? H : W);
        else pixels.streak(wp, new double[] {wp[0] - o0[0], wp[1] - o0[1], wp[2] - o0[2]},
          0.25 + R0 * 0.5, 0.1 + R0 * 0.05, W);
      }
    }

    double tf = tt - T.charge();
    // No beam sparks before release or for disc styles; their sprites come from drawProjectiles.
    if (tf < 0 || s.disc() != null) return;

    // Sparks along the beam, out as far as it has reached.
    double reachT = nn(B.travel(), 0.12);
    double A = T.active(), F = T.fade();
    double reach = LosLobosCeroMath.clamp01(tf / reachT);
    // Sparks die out over the first 60% of the fade; with active 1 and fade 0.5, tf = 1.15 gives
    // fade 0.5.
    double fade = 1 - LosLobosCeroMath.clamp01((tf - A) / (F * 0.6));
    if (fade > 0) {
      double R = or(B.radius(), 0.8) * boost;
      double[] fwd = wdir(new double[] {0, 0, -1});
      for (int k = 0; k < 48; k++) {
        // n counts completed cycles, so each new cycle reseeds a spark's angle, radius and
        // visibility.
        double cyc = tf * 2.8 + LosLobosCeroMath.hash(k * 1.9);
        double ph = cyc % 1, n = Math.floor(cyc);
        // Sparks whose hash exceeds fade are hidden, so fewer survive as fade drops toward 0.
        if (LosLobosCeroMath.hash(k * 2.3 + n) > fade) continue;
        // along is confined to the part of the beam already reached.
        double along = ph * length * reach;
        double a = LosLobosCeroMath.hash(k * 4.1 + n * 0.73) * Math.PI * 2 + ph * 1.5;
        double rr = R * (0.9 + 1.3 * LosLobosCeroMath.hash(k * 7.3 + n));
        double[] p = world(Math.cos(a) * rr * or(B.aspect(), 1), Math.sin(a) * rr, -along);
        // Alpha ramps in over the first sixth of a cycle and out over the last; ph = 0.1 gives
        // edge 0.6.
        double edge = Math.min(1, Math.min(ph * 6, (1 - ph) * 6));
        double[] t = (k % 2 != 0)
          ? new double[] {H[0], H[1], H[2], H[3] * edge}
          : new double[] {W[0], W[1], W[2], W[3] * edge};
        // Every third spark is a streak along the beam direction; the others are soft sprites,
        // with the k%3 == 1 ones larger and 20% brighter.
        if (k % 3 == 0) pixels.streak(p, fwd, 0.9 + R * 1.1, 0.16 + R * 0.06, t);
        else if (k % 3 == 1) pixels.soft("firefly", p, 0.4 + R * 0.2, new double[] {t[0], t[1], t[2], t[3] * 1.2});
        else pixels.soft("firefly", p, 0.3 + R * 0.15, t);
      }
    }

    // Impact sparks thrown out from the far end, falling under gravity.
    double ip = tf - reachT, span = A + F - reachT;
    // Written as negated comparisons so a NaN ip or span also returns here.
    if (s.impact() == null || !(ip > 0) || !(ip < span)) return;
    double D = or(s.impact().dome(), 3) * boost;
    for (int k = 0; k < 24; k++) {
      double cyc = ip * 2.2 + LosLobosCeroMath.hash(k * 2.9);
      double ph = cyc % 1, n = Math.floor(cyc);
      double tq = ph * 0.6;
      double a = LosLobosCeroMath.hash(k * 3.7 + n) * Math.PI * 2;
      double e = LosLobosCeroMath.hash(k * 1.1 + n * 2.3) * 1.2 - 0.1;
      double sp = D * (2 + 2.5 * LosLobosCeroMath.hash(k + n * 3.3));
      // The positive z bias throws sparks back toward the origin, since the far end sits at z =
      // -length.
      double vx = Math.cos(e) * Math.cos(a), vy = Math.sin(e), vz = Math.cos(e) * Math.sin(a) * 0.6 + 0.4;
      double[] lp = new double[] {
        vx * (sp * tq), vy * (sp * tq), -length + vz * (sp * tq)
      };
      // Ballistic drop of 4*tq² on local y; tq runs from 0 to 0.6 over each cycle.
      lp[1] -= 4.0 * tq * tq;
      // Hand the sprite the current velocity, gravity included, so the streak points
      // the way the spark is actually falling.
      double[] vel = new double[] {vx * sp, vy * sp, vz * sp};
      // 8*tq is the derivative of that drop, so the streak direction matches the path.
      vel[1] -= 8.0 * tq;
      double life = 1 - ph;
      double[] t = (k % 3 != 0) ? new double[] {H[0], H[1], H[2], H[3] * life}
        : new double[] {W[0], W[1], W[2], W[3] * life};
      // One spark in four is a soft sprite; the rest are streaks. All fade linearly with life.
      if (k % 4 == 3) pixels.soft("firefly", world(lp), 0.35 + D * 0.04, t);
      else pixels.streak(world(lp), wdir(vel), 0.5 + D * 0.12, 0.14 + D * 0.02, t);
    }
  }

  // ---- cero ------------------------------------------------------------------

  private String drawBeamPhase(double tt, double tf, double length, double boost) {
    // Sets the core and haze beam meshes, the orb and the landing from tf alone, and returns the
    // phase name for that time.
    HollowCeroStyle s = style;
    HollowCeroStyle.Beam B = s.beam();
    double A = s.timing().active(), F = s.timing().fade();
    // reach grows to 1 over the travel time; only the detach mode moves the tail.
    double reachT = nn(B.travel(), 0.12);
    double reach = LosLobosCeroMath.clamp01(tf / reachT);
    // Fade progress runs 0 to 1 from the end of the active time to its end plus fade.
    double fp = LosLobosCeroMath.clamp01((tf - A) / F);
    HollowCeroStyle.FadeMode mode = B.fadeMode();
    double tail = mode == HollowCeroStyle.FadeMode.DETACH ? LosLobosCeroMath.smooth(0, 1, fp) : 0;
    // THIN shrinks the beam to nothing; the other modes only shrink it to 65% (fp = 0.5 gives
    // 0.825).
    double thin = mode == HollowCeroStyle.FadeMode.THIN
      ? 1 - LosLobosCeroMath.smooth(0, 1, fp) : 1 - fp * 0.35;
    // Flicker and a short initial swell scale the beam.
    double fl = or(B.flicker(), 0.06);
    // Two incommensurate sines keep the flicker from looking periodic; with the 0.06 default the
    // scale stays within about 0.904 to 1.096.
    double flick = 1 + fl * Math.sin(tf * 37) + fl * 0.6 * Math.sin(tf * 61 + 1.3);
    // Starts at 1.3 and decays quickly; at tf = 0.1 it is about 1.12.
    double swell = 1 + 0.3 * Math.exp(-tf * 9);

    // Beam meshes stop after the fade; the landing below can outlast them by linger.
    if (tf < A + F) {
      // Core.
      setBeam(meshes[BEAM], 0, 1, or(B.rimMode(), 0), tt, length, boost, reach, tail, thin * flick * swell);
      // Haze.
      setBeam(meshes[HAZE], 1, or(B.haze(), 2.2), 0, tt, length, boost, reach, tail, thin * flick * swell);
      // Orbs stay but dim over the first half of fade.
      if (tf < A + F * 0.5) drawOrb(tt, orb() * boost * (tf < A ? 0.85 * flick : 0.85 * (1 - fp * 2)), 1.2);
    }

    // Landing at the far end of what actually travelled.
    double ip = tf - reachT;
    // The landing starts once the beam has reached full length, and lasts to the end of the fade
    // plus linger.
    if (ip > 0 && ip < A + F - reachT + s.linger() && s.impact() != null) {
      drawImpact(tt, ip, A + F - reachT, -length, or(s.impact().dome(), 3) * boost);
    }
    // Example: travel 0.12, active 1, fade 0.5 give release at tf 0.05, active at 0.5, fade at 1.2
    // and done at 1.6.
    return (tf < reachT) ? "release" : (tf < A) ? "active" : (tf < A + F) ? "fade" : "done";
  }

  private void setBeam(Mesh m, int layer, double rScale, double rim, double t, double length,
                       double boost, double reach, double tail, double scale) {
    // Writes every beam uniform each frame, so nothing from an earlier frame or from the Mesh
    // defaults leaks through.
    HollowCeroStyle.Beam B = style.beam();
    m.visible = true;
    // Beam meshes sit at the local origin with no rotation; length and direction come only from
    // uniforms and the group transform.
    m.scale(1, 1, 1); m.at(0, 0, 0); m.identity();
    double[] u = m.u;
    u[U_LEN] = length;
    u[U_RADIUS] = or(B.radius(), 0.8) * boost * rScale;
    u[U_FLARE] = B.flare(); u[U_WAVE] = B.wave(); u[U_TIME] = t;
    u[U_FLOW] = or(B.flow(), 1);
    u[U_REACH] = reach; u[U_TAIL] = tail; u[U_SCALE] = scale;
    u[U_TIP] = or(B.tip(), 1.5); u[U_CONE] = B.cone(); u[U_ASPECT] = or(B.aspect(), 1);
    u[U_COMET] = 0;
    // Only the haze layer takes hazeGain, and a hazeGain of 0 is kept as 0 by nn.
    u[U_INTENSITY] = or(B.intensity(), 1) * (layer == 1 ? nn(B.hazeGain(), 1) : 1);
    u[U_COREPOW] = or(B.corePow(), 1.6); u[U_NOISE] = nn(B.noise(), 0.3);
    u[U_RIM] = rim; u[U_GAIN] = or(B.gain(), 1.5);
  }

  private void drawOrb(double t, double r, double intensity) {
    // Core and a 2.4x haze share radius, time and intensity; flash later reuses the haze slot.
    setOrb(meshes[ORB], r, 1, 0, t, intensity);
    setOrb(meshes[ORB_HAZE], r, 2.4, 0, t, intensity);
  }

  private void setOrb(Mesh m, double r, double scale, double rim, double t, double inten) {
    // The 0.01 floor keeps a zero or negative radius from collapsing the sphere scale.
    double R = Math.max(0.01, r * scale);
    m.visible = true;
    m.at(0, 0, 0); m.scale(R, R, R);
    // The angle is t*0, so this sets an identity rotation.
    m.quat(axisAngle(0, 1, 0, t * 0));
    m.u[U_TIME] = t;
    m.u[U_INTENSITY] = inten;
    m.u[U_RIM] = rim;
    m.u[U_FLOW] = or(style.beam().flow(), 1);
    m.u[U_CELLS] = 0;
  }

  private static void ringAt(Mesh m, double z, double R, double alpha) {
    // Places a ring on the beam axis at depth z with identity rotation; callers may override the
    // transform afterwards.
    m.visible = true;
    m.at(0, 0, z); m.identity(); m.scalar(Math.max(0.01, R));
    m.u[U_INTENSITY] = alpha;
  }

  private void flash(double k) {
    // Reuses the orb haze mesh, replacing the scale drawOrb gave it; example: orb 0.5 and k = 1
    // give scale 3.6 and intensity 1.2.
    Mesh m = meshes[ORB_HAZE];
    m.visible = true;
    m.at(0, 0, 0); m.identity(); m.scalar((orb() * 7) * k + 0.1);
    m.u[U_INTENSITY] = 1.2 * k; m.u[U_RIM] = 0;
  }

  private void drawImpact(double t, double ip, double span, double z, double R0) {
    // In pixel mode the sprite log draws the landing and the impact meshes stay hidden.
    if (style.pixel()) {
      pixels.beamImpact(world(0, 0, z), ip, span, R0, pxTint(), pxSeed(), null);
      return;
    }
    // k ramps the shell up over the first 0.25 of landing time.
    double k = LosLobosCeroMath.clamp01(ip / 0.25);
    // The fade straddles the span end, starting 0.2 before it and finishing 0.6 after.
    double fade = 1 - LosLobosCeroMath.smooth(span - 0.2, span + 0.6, ip);
    // Radius grows from 35% to 100% of R0 with a ±5% wobble.
    double R = R0 * (0.35 + 0.65 * k) * (1 + 0.05 * Math.sin(ip * 31));
    // Shell, then its haze.
    impactMesh(meshes[IMPACT], 1, 1.1 + (1 - k) * 0.9, z, R, t, fade);
    impactMesh(meshes[IMPACT_HAZE], 1.9, 1, z, R, t, fade);
  }

  /**
   * Uniform-scaled sphere at depth z; the shell starts at intensity 2.0 and settles to 1.1 as k
   * reaches 1.
   */
  private static void impactMesh(Mesh m, double sc, double inten, double z, double R, double t, double fade) {
    m.visible = true;
    m.at(0, 0, z); m.scale(R * sc, R * sc, R * sc);
    m.u[U_TIME] = t; m.u[U_INTENSITY] = fade * inten;
    m.u[U_CELLS] = 0; m.u[U_RIM] = 0;
  }

  // ---- charge lines -------------------------------------------------------------

  private void chargeLines(double t, double p, double r, HollowCeroStyle.ChargeStyle st,
                           HollowCeroStyle.Charge C) {
    // Every random choice below is seeded with this step count, so the shapes hold steady for 0.06
    // units of time, then jump.
    double flick = Math.floor(t / 0.06); // re-cast at ~16Hz
    // Three-point spikes from just inside the orb outward, width tapering from 0.12r to 0.01 and
    // brightness from 1.4 to 0.4.
    if (st == HollowCeroStyle.ChargeStyle.NEEDLES) {
      int n = C.needles() != 0 ? C.needles() : 6;
      for (int i = 0; i < n; i++) {
        double a = LosLobosCeroMath.hash(flick * 3 + i) * Math.PI * 2;
        double e = (LosLobosCeroMath.hash(flick * 7 + i * 3) - 0.5) * 2.2;
        // Length grows with progress through the (0.4 + p) factor.
        double L = r * (2 + 4 * LosLobosCeroMath.hash(flick + i * 11)) * (0.4 + p);
        lines.add(new double[][] {
          sph(a, e, r * 0.9, r * 0.12, 1.4),
          sph(a, e, r + L * 0.5, r * 0.08, 1.0),
          sph(a, e, r + L, 0.01, 0.4)
        });
      }
    } else if (st == HollowCeroStyle.ChargeStyle.RIBBONS
      || st == HollowCeroStyle.ChargeStyle.TENDRILS) {
      boolean rib = st == HollowCeroStyle.ChargeStyle.RIBBONS;
      // Defaults to 3 arms for ribbons and 7 for tendrils when arms is 0.
      int n = C.arms() != 0 ? C.arms() : (rib ? 3 : 7);
      for (int i = 0; i < n; i++) {
        double[][] line = new double[19][];
        double base = ((double) i / n) * Math.PI * 2 + t * (rib ? 4 : 2.2);
        for (int j = 0; j <= 18; j++) {
          double u = j / 18.0;
          // u = 0 is the far end and u = 1 touches the orb at radius r; for ribbons at p = 1 the
          // far end is at 5.5r.
          double d = r * (1 + (1 - u) * (rib ? 4.5 : 2.6) * (0.5 + 0.5 * p));
          double a = base + (1 - u) * (rib ? 2.6 : 1.2);
          double jag = rib ? 0 : (LosLobosCeroMath.hash(flick * 5 + i * 19 + j) - 0.5) * r * 0.6;
          // Ribbon width is 0.15r at both ends and 0.7r mid-arm; tendrils taper toward the orb and
          // vary with a hash.
          double w = rib ? r * (0.15 + 0.55 * Math.sin(Math.PI * u))
            : r * (0.05 + 0.3 * (1 - u)) * (0.6 + LosLobosCeroMath.hash(i * 3 + j));
          // Brightness grows toward the orb end and with progress; z lifts the outer part off the
          // orb plane.
          line[j] = new double[] {
            Math.cos(a) * d + jag, Math.sin(a) * d * 0.9 + jag,
            (rib ? 0.4 : 0.2) * (1 - u) * d, w, (0.5 + 0.9 * u) * (0.4 + 0.6 * p)
          };
        }
        lines.add(line);
      }
    } else if (st == HollowCeroStyle.ChargeStyle.HALO) {
      // The halo is a ring mesh, not a strip, so it adds no points to lines.
      Mesh h = meshes[HALO];
      h.visible = true;
      h.at(0, 0, 0); h.scalar(r * 1.9); h.identity();
      h.u[U_INTENSITY] = 0.4 + 0.9 * p;
    } else if (st == HollowCeroStyle.ChargeStyle.LIGHTNING) {
      // Eight bolts of eight points, each a random walk in angle over a shell just above r,
      // brightness 1.3p.
      for (int b = 0; b < 8; b++) {
        double a = LosLobosCeroMath.hash(flick * 13 + b) * Math.PI * 2;
        double e = (LosLobosCeroMath.hash(flick * 7 + b) - 0.5) * 2.4;
        double[][] line = new double[8][];
        for (int j = 0; j < 8; j++) {
          // The walk accumulates, so each point's angle builds on the previous one.
          a += (LosLobosCeroMath.hash(flick + b * 31 + j) - 0.5) * 0.7;
          e += (LosLobosCeroMath.hash(flick * 3 + b + j * 17) - 0.5) * 0.7;
          line[j] = sph(a, e, r * (1.02 + 0.15 * LosLobosCeroMath.hash(j + b)), r * 0.06, 1.3 * p);
        }
        lines.add(line);
      }
    }

    // layered additions alongside the base style
    if (C == null) return;
    // Extras go only on the base call. Lightning passes C on, so it can still add a halo; halo
    // passes null, which stops the recursion, so the depth is at most two.
    if (st == C.style()) {
      if (C.lightning() && st != HollowCeroStyle.ChargeStyle.LIGHTNING)
        chargeLines(t, p, r, HollowCeroStyle.ChargeStyle.LIGHTNING, C);
      if (C.halo() && st != HollowCeroStyle.ChargeStyle.HALO)
        chargeLines(t, p, r, HollowCeroStyle.ChargeStyle.HALO, null);
    } else if (st == HollowCeroStyle.ChargeStyle.LIGHTNING && C.halo()) {
      chargeLines(t, p, r, HollowCeroStyle.ChargeStyle.HALO, null);
    }
  }

  /**
   * Spherical to Cartesian with y up and e measured from the XZ plane; the width and brightness
   * are passed through as the fourth and fifth values.
   */
  private static double[] sph(double a, double e, double d, double w, double h) {
    return new double[] {
      Math.cos(e) * Math.cos(a) * d, Math.sin(e) * d, Math.cos(e) * Math.sin(a) * d, w, h
    };
  }

  private void drawGather(double t, double p, double r) {
    HollowCeroStyle.Charge C = style.charge();
    // The count comes from layout, matching the size of gather.
    int n = layout.charge().particles();
    if (n == 0) return;
    gatherOn = true;
    double rate = or(C.gatherRate(), 1.6);
    double spin = C.spiral();
    double R0 = or(C.gatherRadius(), 6) * Math.max(0.5, orb());
    for (int i = 0; i < n; i++) {
      double ph = (t * rate + LosLobosCeroMath.hash(i)) % 1;
      double a = LosLobosCeroMath.hash(i + 7) * Math.PI * 2 + spin * ph * 6;
      double e = Math.asin(LosLobosCeroMath.hash(i + 13) * 2 - 1);
      // ease in: drift far, accelerate into the core
      double d = r + (R0 - r) * Math.pow(1 - ph, 1.5);
      // Each particle's distance eases from R0 at phase 0 to r at phase 1; example: R0 = 3, r =
      // 0.5, ph = 0.5 gives about 1.38.
      int o = i * 5;
      gather[o] = Math.cos(e) * Math.cos(a) * d;
      gather[o + 1] = Math.sin(e) * d;
      gather[o + 2] = Math.cos(e) * Math.sin(a) * d;
      // Slot 3 fades in over the first 0.15 of each cycle and over the first quarter of the
      // charge; slot 4 is a fixed per-particle value from 0.08 upward.
      gather[o + 3] = (0.4 + 0.9 * ph) * LosLobosCeroMath.smooth(0, 0.15, ph) * Math.min(1, p * 4);
      gather[o + 4] = 0.08 + 0.08 * LosLobosCeroMath.hash(i + 3);
    }
  }

  // ---- disc projectiles --------------------------------------------------------------------

  private String drawProjectiles(double tt, double tf, double length, double boost) {
    // Handles a single disc (i = 0) from launch to landing, then the lingering boom, and returns
    // the phase name. A pixel style adds sprites; otherwise it adds a dark ring and spiral lines.
    HollowCeroStyle s = style;
    HollowCeroStyle.Disc P = s.disc();
    double A = s.timing().active(), F = s.timing().fade();
    int flying = 0, booms = 0;
    int b = projBase;

    // Only index 0 is used, so hash seeds such as i*9.1 are constant and the disc behaves the same
    // each frame.
    int i = 0;
    double age = tf;
    if (age >= 0) {
      double yaw = (LosLobosCeroMath.hash(i * 3.1) - 0.5) * 0.0 * Math.PI / 180;
      double pitch = (LosLobosCeroMath.hash(i * 5.7) - 0.5) * 0.0 * 0.45 * Math.PI / 180;
      double[] d = normalized(Math.sin(yaw), Math.sin(pitch), -Math.cos(yaw));
      double[] from = {0, 0, 0};
      // the disc's range varies a little around the aimed length
      double L = length * (1 + (LosLobosCeroMath.hash(i * 9.1) - 0.5) * 0.25);
      double v = or(P.speed(), 40);
      // Flight time is range over speed; L = 20 at the default speed 40 gives 0.5.
      double travel = L / v;
      double boomTime = or(P.boomTime(), 0.6);

      // While flying, the head moves linearly at speed v from the mouth.
      if (age < travel) {
        flying++;
        double[] head = {
          from[0] + d[0] * (age * v), from[1] + d[1] * (age * v), from[2] + d[2] * (age * v)
        };
        // Equal to d whenever L > 0; a zero length yields a zero vector.
        double[] tan = normalized(d[0] * L, d[1] * L, d[2] * L); // direction of travel
        // Surfaces are authored along local -Z, so here -Z is the direction of travel.
        double[] q = LosLobosCeroMath.fromUnitVectors(0, 0, -1, tan[0], tan[1], tan[2]);
        // Size pulses by ±12%, with the pulse rate defaulting to 9 cycles per unit of time.
        double size = or(P.size(), 0.4) * boost * (1 + 0.12 * Math.sin(age * or(P.pulse(), 9) * Math.PI * 2));
        double oval = or(P.oval(), 0.7);
        double spin = or(P.spin(), 8);
        // Multiplying the spin after q turns the disc about its own travel axis rather than the
        // world one.
        double[] spun = qmul(q, axisAngle(0, 0, -1, age * spin));
        // The Z scale is the disc's thickness along the path.
        discMesh(meshes[b + P_HEAD], head, spun, size, size * oval, size * 0.16, 1, tt);
        // haze: larger, softer
        discMesh(meshes[b + P_HAZE], head, spun, size * 1.3, size * 1.3 * oval, size * 0.3, 0.8, tt);
        double[] lt, ct;
        if (s.pixel()) {
          // A flat ring across the path and a spinning ring of bolts around the disc.
          double[] wh = world(head), wd = wdir(tan);
          // The sprite frame cycles through 6 steps at 12 steps per unit of age.
          pixels.flat("ringThin", wh, wd, size * 3.4, age * 12 % 6.0, new double[] {1, 1, 1, 0.6});
          // Shared step count at 20 per unit of time seeds both the gaps and the frame choice.
          double flick = Math.floor(tt / 0.05);
          lt = HollowCeroStyle.tint(hot(), 1);
          ct = HollowCeroStyle.tint(core(), 1);
          for (int k = 0; k < 8; k++) {
            // About a fifth of the bolts drop out each step, depending on the hash.
            if (LosLobosCeroMath.hash(flick * 3 + k) < 0.2) continue; // some read broken
            double a = ((double) k / 8) * Math.PI * 2 + age * spin * 0.7;
            double rr = size * (1.1 + 0.4 * LosLobosCeroMath.hash(flick + k * 5));
            // Bolt offsets are laid in the disc plane (local XY, squashed by oval), turned by q,
            // then moved to the head.
            double[] lp = LosLobosCeroMath.rotate(q, Math.cos(a) * rr, Math.sin(a) * rr * oval, 0);
            lp[0] += head[0]; lp[1] += head[1]; lp[2] += head[2];
            pixels.billboard("bolt", world(lp), size * (0.7 + 0.3 * LosLobosCeroMath.hash(k + flick)),
              (flick + k) % 8, k % 3 != 0 ? lt : ct, a + Math.PI / 2, k % 2 == 1);
          }
        } else {
          // ringAt sets visibility and intensity, then the transform is replaced to centre the
          // ring on the head along the path.
          Mesh dr = meshes[DARK_RING];
          ringAt(dr, 0, 0.01, 0);
          dr.at(head);
          dr.quat(q);
          dr.scalar(size * 2.6);
          dr.u[U_INTENSITY] = 0.55;
          // seven jagged spiral arms around the disc, re-cast at 20Hz
          double flick = Math.floor(tt / 0.05);
          // Seven arms of nine points, radius from 0.9 to 1.8 of size and winding back by 1.1
          // radians, width tapering to 0.02.
          for (int k = 0; k < 7; k++) {
            double a = ((double) k / 7) * Math.PI * 2 + age * spin * 0.7;
            double[][] line = new double[9][];
            for (int j = 0; j <= 8; j++) {
              double u = j / 8.0;
              double rr = size * (0.9 + 0.9 * u);
              double aa = a - u * 1.1;
              double jag = (LosLobosCeroMath.hash(flick * 7 + k * 13 + j) - 0.5) * size * 0.25;
              double[] pt = LosLobosCeroMath.rotate(q, Math.cos(aa) * rr + jag, Math.sin(aa) * rr * oval + jag, 0);
              line[j] = new double[] {
                pt[0] + head[0], pt[1] + head[1], pt[2] + head[2],
                size * 0.18 * (1 - u) + 0.02, 1.2 * (1 - u * 0.7)
              };
            }
            lines.add(line);
          }
        }

        // streaming trailer
        Mesh tail = meshes[b + P_TAIL];
        // Capped by the distance flown, so near launch the trailer never reaches back past the
        // mouth.
        double wl = Math.min(age * v, size * 1.6);
        tail.visible = true;
        // The trailer starts wl behind the head and runs forward along -Z toward it.
        tail.at(head[0] - tan[0] * wl, head[1] - tan[1] * wl, head[2] - tan[2] * wl);
        tail.quat(q);
        setTail(tail, tt, wl, size * 0.28, 1);
      } else if (age < travel + (s.pixel() ? Math.max(boomTime, 3) : boomTime)) {
        // The boom window lasts boomTime, stretched to at least 3 in pixel mode; granReyImpact
        // still gets boomTime as its span.
        booms++;
        double[] at = {from[0] + d[0] * L, from[1] + d[1] * L, from[2] + d[2] * L};
        // ip counts time since landing; the landing point is the full range along d.
        double ip = age - travel, span = boomTime;
        double B = or(P.boom(), 9) * boost;
        if (s.pixel()) {
          // the lite mesh burst under the pixel one
          if (ip < span + 0.6) granReyImpact(tt, at, ip, span, B, true);
          // In pixel mode the mesh burst stops 0.6 after the span while the sprite burst keeps
          // going for the whole window.
          pixels.granRey(world(at), ip, span, B, HollowCeroStyle.tint(hot(), 1), HollowCeroStyle.tint(core(), 1));
        } else {
          granReyImpact(tt, at, ip, span, B, false);
        }
      }
    }
    // The orb shrinks linearly to nothing over the first 0.25 after release; tf = 0.1 gives 60% of
    // its size.
    if (tf < 0.25) drawOrb(tt, orb() * boost * (1 - tf * 4), 1.4); // the orb shrinks away after release
    // Flying wins over boom; after both, the plain fade and done timings decide.
    return (flying > 0) ? "in flight" : (booms > 0) ? "impact"
      : (tf < A + F) ? "fade" : "done";
  }

  private static void discMesh(Mesh m, double[] head, double[] q, double sx, double sy,
                               double sz, double inten, double t) {
    // The disc takes a full per-axis scale, so the size, oval and thickness all come in from the
    // caller.
    m.visible = true;
    m.at(head); m.quat(q); m.scale(sx, sy, sz);
    m.u[U_TIME] = t; m.u[U_INTENSITY] = inten; m.u[U_RIM] = 0;
    m.u[U_FLAT] = 0;
  }

  /** Sets every beam uniform for a disc's trail. */
  private void setTail(Mesh m, double t, double len, double radius, double comet) {
    // comet is set to 1 only for this trailer; setBeam and setBeamU set it to 0.
    double[] u = m.u;
    u[U_LEN] = len; u[U_RADIUS] = radius; u[U_FLARE] = 0;
    u[U_WAVE] = 0.35; u[U_TIME] = t; u[U_FLOW] = 3; u[U_REACH] = 1;
    u[U_TAIL] = 0; u[U_SCALE] = 1; u[U_TIP] = 0.6; u[U_CONE] = 0;
    u[U_ASPECT] = 1; u[U_COMET] = comet; u[U_INTENSITY] = 1;
    u[U_COREPOW] = or(style.beam().corePow(), 1.5); u[U_NOISE] = 0.5;
    u[U_RIM] = 0; u[U_GAIN] = 1.5;
  }

  /** Sets every beam uniform for the impact pillar. */
  private void setBeamU(Mesh m, double t, double len, double radius, double reach, double tail,
                        double flare, double wave, double flow, double tip, double intensity) {
    // Zero or NaN flow and tip fall back to 3 and 1.5.
    double[] u = m.u;
    u[U_LEN] = len; u[U_RADIUS] = radius; u[U_FLARE] = flare; u[U_WAVE] = wave;
    u[U_TIME] = t; u[U_FLOW] = or(flow, 3); u[U_REACH] = reach; u[U_TAIL] = tail;
    u[U_SCALE] = 1; u[U_TIP] = or(tip, 1.5); u[U_CONE] = 0; u[U_ASPECT] = 1;
    u[U_COMET] = 0; u[U_INTENSITY] = intensity; u[U_COREPOW] = or(style.beam().corePow(), 1.4);
    u[U_NOISE] = 0.35; u[U_RIM] = 0; u[U_GAIN] = 1.5;
  }

  /**
   * Gran Rey landing: flash, dome, shock rings, pillar and crackle. The lite form
   * skips the rings and the crackle.
   */
  private void granReyImpact(double t, double[] at, double ip, double span, double B, boolean lite) {
    // All nine projectile slots are addressed from projBase, so this needs a disc layout.
    int b = projBase;
    // The fade runs over the second half of the span.
    double fade = 1 - LosLobosCeroMath.smooth(span * 0.5, span, ip);

    // A short, bright flash over the first 0.3 s, growing as it fades.
    if (ip < 0.30) {
      // f falls from 1 to 0; at ip = 0.15, f = 0.5 and g = 0.75, giving scale B*3.15 and intensity
      // 1.3.
      double f = 1 - ip / 0.30;
      Mesh m = meshes[b + P_BOOM_HAZE];
      m.visible = true;
      m.at(at); m.identity();
      double g = 1 - f * f;
      m.scalar(B * (1.2 + 2.6 * g));
      m.u[U_TIME] = t; m.u[U_INTENSITY] = 2.6 * f; m.u[U_CELLS] = 0;
    }

    // The dome: ease-out growth with a brief overshoot, then a fade.
    double grow = 1 - Math.exp(-ip * 5);
    // The overshoot wobble decays over time, so the dome settles at B; at ip = 0.2, grow is about
    // 0.63.
    double over = 1 + 0.18 * Math.exp(-ip * 2.5) * Math.sin(ip * 9);
    double R = B * grow * over * (1 + 0.04 * Math.sin(ip * 37));
    Mesh m = meshes[b + P_BOOM];
    m.visible = true;
    // Turns slowly about y and is squashed to 0.88 height; the crackle lines use the same squash.
    m.at(at); m.quat(axisAngle(0, 1, 0, ip * 0.8)); m.scale(R, R * 0.88, R);
    // Intensity starts near 2.2 and eases to fade times 1.
    m.u[U_TIME] = t; m.u[U_INTENSITY] = fade * (1 + 1.2 * Math.exp(-ip * 3)); m.u[U_CELLS] = 1.6;
    // The flash above and this haze use the same slot; the 0.30 split means only one of them
    // writes per frame.
    if (ip >= 0.30) {
      Mesh h = meshes[b + P_BOOM_HAZE];
      h.visible = true;
      h.at(at); h.identity(); h.scalar(R * 1.7);
      h.u[U_TIME] = t; h.u[U_INTENSITY] = fade * 1.1; h.u[U_CELLS] = 0;
    }

    // Shock rings; two of them are turned onto the world up seen in local space.
    double[] iq = new double[] {0, 0, 0, 1};
    // World up taken into the effect's local frame, so the rings and pillar stay level whatever
    // the release direction.
    double[] ud = LosLobosCeroMath.rotate(new double[] {-quat[0], -quat[1], -quat[2], quat[3]}, 0, 1, 0);
    // Turns the ring mesh's +Z axis onto local up; P_SHOCK1 keeps the identity rotation instead.
    double[] flat = LosLobosCeroMath.fromUnitVectors(0, 0, 1, ud[0], ud[1], ud[2]);
    // Each row holds a mesh, a rotation, a radius and an alpha; the boxed values are unpacked by
    // cast below.
    if (!lite) {
    Object[][] rings = {
      {meshes[b + P_SHOCK0], flat, B * (0.6 + 4.2 * LosLobosCeroMath.smooth(0, 1.1, ip)),
        1.6 * (1 - LosLobosCeroMath.smooth(0, 1.1, ip))},
      {meshes[b + P_SHOCK1], iq, B * (0.4 + 2.6 * LosLobosCeroMath.smooth(0, 0.6, ip)),
        1.4 * (1 - LosLobosCeroMath.smooth(0, 0.6, ip))},
      {meshes[DARK_RING], flat, B * (0.8 + 3.0 * LosLobosCeroMath.smooth(0, 1.4, ip)),
        0.7 * (1 - LosLobosCeroMath.smooth(0.2, 1.4, ip))}
    };
    for (Object[] r : rings) {
      double a = (Double) r[3];
      // Rings that have faded out are not shown.
      if (a <= 0.001) continue;
      Mesh rm = (Mesh) r[0];
      rm.visible = true;
      rm.at(at); rm.quat((double[]) r[1]); rm.scalar((Double) r[2]);
      rm.u[U_INTENSITY] = a;
    }
    }

    // The pillar rises along the world up; reach ramps it out of the ground.
    double reach = LosLobosCeroMath.smooth(0.05, 0.5, ip);
    // Once tail reaches 1 the pillar is not drawn; both layers share the tail.
    double tail = LosLobosCeroMath.smooth(0.7, span, ip);
    if (tail < 1) {
      // Points the beam's -Z axis up, so the pillar grows upward from the landing point.
      double[] pq = LosLobosCeroMath.fromUnitVectors(0, 0, -1, ud[0], ud[1], ud[2]);
      for (int layer = 0; layer < 2; layer++) {
        Mesh p = meshes[b + (layer == 0 ? P_PILLAR : P_PILLAR_HAZE)];
        p.visible = true;
        p.at(at); p.quat(pq); p.scale(1, 1, 1);
        // Length is B*4.5; the radius narrows by up to half over the span and doubles for the haze
        // layer.
        setBeamU(p, t, B * 4.5, B * 0.32 * (1 - 0.5 * LosLobosCeroMath.smooth(0, span, ip)) * (layer == 1 ? 2 : 1),
          reach, tail, 0.6, 0.3, 2.0, 3.0, (layer == 1 ? 0.8 : 1.1) * fade);
      }
    }

    // The lite form stops here, after the flash, dome and pillar.
    if (lite) return;
    // Crackling lines over the dome surface, re-cast at 20Hz.
    double flick = Math.floor(t / 0.05);
    // Up to twelve random walks just above the dome, about a third skipped each 0.05 step.
    for (int i = 0; i < 12; i++) {
      if (LosLobosCeroMath.hash(flick * 3 + i) < 0.35) continue;
      double a = LosLobosCeroMath.hash(flick * 13 + i) * Math.PI * 2;
      double e = LosLobosCeroMath.hash(flick * 7 + i) * 1.2;
      double[][] line = new double[9][];
      for (int j = 0; j < 9; j++) {
        a += (LosLobosCeroMath.hash(flick + i * 31 + j) - 0.5) * 0.6;
        e += (LosLobosCeroMath.hash(flick * 3 + i + j * 17) - 0.5) * 0.5;
        // Points are offset by at and use the dome's 0.88 y squash, so they sit on its surface.
        double rr = R * (1.02 + 0.12 * LosLobosCeroMath.hash(j + i * 5));
        line[j] = new double[] {
          Math.cos(e) * Math.cos(a) * rr + at[0], Math.sin(e) * rr * 0.88 + at[1],
          Math.cos(e) * Math.sin(a) * rr + at[2], B * 0.035, 1.4 * fade
        };
      }
      lines.add(line);
    }
  }

  // ---- strip meshing ---------------------------------------------------------------

  /** A thin camera-facing ribbon per polyline, two verts per point. */
  private void flush() {
    // Turns each polyline into a camera-facing ribbon: two vertices per point and two triangles
    // per segment.
    int need = 0;
    for (double[][] l : lines) need += l.length;
    // The cap bounds both buffers, so the loop below cannot overrun them.
    need = Math.min(need, STRIP_MAX);
    // Five floats per vertex: x, y, z, a 0/1 across-width coordinate and brightness.
    if (stripVerts.length < need * 2 * 5) stripVerts = new float[need * 2 * 5];
    if (stripIndex.length < need * 6) stripIndex = new int[need * 6];
    int v = 0, idx = 0;
    double[] cam = camLocal;

    for (double[][] line : lines) {
      // The first line that would pass the cap stops meshing, so every later line is dropped too;
      // nineteen-point ribbons fit 31 lines (589 points).
      if (v + line.length > STRIP_MAX) break;
      // Skipped lines do not advance v, so they leave no gaps in the buffers.
      if (line.length < 2 || !finite(line)) continue;
      // Lines whose first and last points coincide are skipped.
      double[] f = line[0], g = line[line.length - 1];
      double dx0 = f[0] - g[0], dy0 = f[1] - g[1], dz0 = f[2] - g[2];
      if (dx0 * dx0 + dy0 * dy0 + dz0 * dz0 < 1e-8) continue;
      for (int i = 0; i < line.length; i++) {
        // The tangent comes from the neighbouring points, clamped at the ends, so the ends use a
        // one-sided difference.
        double[] a = line[Math.max(0, i - 1)];
        double[] b = line[Math.min(line.length - 1, i + 1)];
        double[] p = line[i];
        double[] dir = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        // Repeated points fall back to +Y instead of a zero tangent.
        if (lenSq(dir) < 1e-12) dir = new double[] {0, 1, 0};
        normalize(dir);
        double[] view = {cam[0] - p[0], cam[1] - p[1], cam[2] - p[2]};
        // A camera sitting on the point falls back to +Z.
        if (lenSq(view) < 1e-12) view = new double[] {0, 0, 1};
        normalize(view);
        // right = cross(dir, view)
        double[] right = {
          dir[1] * view[2] - dir[2] * view[1],
          dir[2] * view[0] - dir[0] * view[2],
          dir[0] * view[1] - dir[1] * view[0]
        };
        // Tangent parallel to the view falls back to +X so the width is not lost.
        if (lenSq(right) < 1e-12) right = new double[] {1, 0, 0};
        normalize(right);
        // Negative widths are treated as zero; half the width goes to each side.
        double hw = Math.max(0, p[3]) * 0.5;
        right[0] *= hw; right[1] *= hw; right[2] *= hw;
        // Point i of the current line owns vertices 2(v+i) and 2(v+i)+1.
        int o = (v + i) * 2 * 5;
        stripVerts[o] = (float) (p[0] - right[0]);
        stripVerts[o + 1] = (float) (p[1] - right[1]);
        stripVerts[o + 2] = (float) (p[2] - right[2]);
        stripVerts[o + 3] = 0;
        stripVerts[o + 4] = (float) p[4];
        stripVerts[o + 5] = (float) (p[0] + right[0]);
        stripVerts[o + 6] = (float) (p[1] + right[1]);
        stripVerts[o + 7] = (float) (p[2] + right[2]);
        stripVerts[o + 8] = 1;
        stripVerts[o + 9] = (float) p[4];
        // Each segment after the first point adds two triangles joining this pair of vertices to
        // the previous pair.
        if (i > 0) {
          int q = (v + i - 1) * 2;
          stripIndex[idx++] = q;     stripIndex[idx++] = q + 1; stripIndex[idx++] = q + 2;
          stripIndex[idx++] = q + 1; stripIndex[idx++] = q + 3; stripIndex[idx++] = q + 2;
        }
      }
      v += line.length;
    }
    // Two vertices for each point meshed this frame.
    stripVertCount = v * 2;
    stripIndexCount = idx;
  }

  /** Rejects lines holding any NaN or infinite value. */
  private static boolean finite(double[][] line) {
    // Adding all five values lets one check catch any NaN or infinity; a sum that overflows also
    // counts as non-finite.
    for (double[] q : line) if (!Double.isFinite(q[0] + q[1] + q[2] + q[3] + q[4])) return false;
    return true;
  }

  private static double lenSq(double[] v) { return v[0]*v[0] + v[1]*v[1] + v[2]*v[2]; }
  private static void normalize(double[] v) {
    double l = Math.sqrt(lenSq(v));
    // A zero vector is left as zero instead of dividing by zero.
    double il = 1.0 / (l == 0 ? 1 : l);
    v[0] *= il; v[1] *= il; v[2] *= il;
  }

  private static double[] normalized(double x, double y, double z) {
    double l = Math.sqrt(x * x + y * y + z * z);
    double il = 1.0 / (l == 0 ? 1 : l);
    return new double[] {x * il, y * il, z * il};
  }

  /** a * b, column-major 4x4. */
  public static double[] mul(double[] a, double[] b) {
    // Entry (row r, column c) is the dot product of row r of a with column c of b, with both in
    // column-major order.
    double[] o = new double[16];
    for (int c = 0; c < 4; c++) {
      for (int r = 0; r < 4; r++) {
        o[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1]
          + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
      }
    }
    return o;
  }

  /**
   * Zero and NaN both select the default, so a style field of 0 means "unset".
   */
  private static double or(double v, double d) { return (v == 0 || Double.isNaN(v)) ? d : v; }
  /**
   * Only NaN selects the default, so 0 stays a real value.
   */
  private static double nn(double v, double d) { return Double.isNaN(v) ? d : v; }

  /** Orb radius from the charge settings, 0.5 without them. */
  private double orb() {
    // A null charge or a zero orb value gives 0.5.
    HollowCeroStyle.Charge c = style.charge();
    return c != null ? or(c.orb(), 0.5) : 0.5;
  }

  /** Local to world transform of the whole effect. */
  public double[] groupMatrix() {
    // Reuses Mesh.local() with unit scale; the index -1 marks the mesh as outside the slot array.
    Mesh g = new Mesh(-1, MAT_RING, 0, false);
    g.at(origin); g.quat(quat);
    return g.local();
  }

  /** Local to world for emission points. */
  private double[] world(double x, double y, double z) {
    // Rotates by the frame's quaternion, then adds the origin.
    double[] r = LosLobosCeroMath.rotate(quat, x, y, z);
    return new double[] {r[0] + origin[0], r[1] + origin[1], r[2] + origin[2]};
  }
  private double[] world(double[] v) { return world(v[0], v[1], v[2]); }
  private double[] wdir(double[] v) {
    // Subtracting world(0, 0, 0) drops the origin offset, so only the rotation applies to the
    // direction.
    double[] a = world(v), o = world(0, 0, 0);
    return new double[] {a[0] - o[0], a[1] - o[1], a[2] - o[2]};
  }

  /** The hot palette colour as a tint. */
  private double[] pxTint() {
    // Opaque tint of palette entry 2 of the current colour.
    return HollowCeroStyle.tint(hot(), 1.0);
  }

  /** The palette of the current colour, so every pixel emitter agrees on the hues. */
  private int hot() { return HollowCeroStyle.paletteOf(rgb)[2]; }
  /**
   * Entry 3 of the same palette, used as the paler accent against hot.
   */
  private int core() { return HollowCeroStyle.paletteOf(rgb)[3]; }

  /** Stable per style id and colour. */
  private double pxSeed() {
    // The id depends on the style and the colour, so the seed changes when either changes.
    String id = style.idFor(rgb);
    int h = 7;
    // Kept below 100003 at each step, so h stays a small non-negative int; "ab" gives 314, then
    // 9832.
    for (int i = 0; i < id.length(); i++) h = (h * 31 + id.charAt(i)) % 100003;
    return h;
  }

  /**
   * Overwritten at the start of each update; this default applies only before the first frame.
   */
  private int rgb = 0xFF2A3A;

  // ---- quaternions ----
  static double[] axisAngle(double ax, double ay, double az, double angle) {
    // Half-angle form; the axis must be unit length for a unit quaternion.
    double h = angle / 2, s = Math.sin(h);
    return new double[] { ax * s, ay * s, az * s, Math.cos(h) };
  }

  /**
   * Hamilton product a*b, which applies b first and then a when rotating vectors.
   */
  static double[] qmul(double[] a, double[] b) {
    double qax = a[0], qay = a[1], qaz = a[2], qaw = a[3];
    double qbx = b[0], qby = b[1], qbz = b[2], qbw = b[3];
    return new double[] {
      qax * qbw + qaw * qbx + qay * qbz - qaz * qby,
      qay * qbw + qaw * qby + qaz * qbx - qax * qbz,
      qaz * qbw + qaw * qbz + qax * qby - qay * qbx,
      qaw * qbw - qax * qbx - qay * qby - qaz * qbz
    };
  }
}
