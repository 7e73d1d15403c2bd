package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.LosLobosCeroMath;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosCeroMath.Style;

/**
 * The Los Lobos Cero effect as a scene description.
 *
 * <p>This class does no drawing. {@link #update} fills a fixed set of {@link Mesh} slots
 * (material, layer, transform and parameter block), a list of camera-facing line strips and a
 * gather-particle buffer for the renderer to submit.
 */
final class LosLobosCeroModel {
    /** material variants */
    static final int MAT_BEAM = 0, MAT_SURF = 1, MAT_RING = 2;

    // ---- parameter block slots (u[] indices) ----
    /** beam length */
    static final int U_LEN = 0;
    /** beam radius */
    static final int U_RADIUS = 1;
    /** beam flare */
    static final int U_FLARE = 2;
    /** beam wave */
    static final int U_WAVE = 3;
    /** animation clock (s) */
    static final int U_TIME = 4;
    /** noise scroll speed */
    static final int U_FLOW = 5;
    /** propagation front position */
    static final int U_REACH = 6;
    /** retracting tail */
    static final int U_TAIL = 7;
    /** beam scale multiplier */
    static final int U_SCALE = 8;
    /** tip gain */
    static final int U_TIP = 9;
    /** cone */
    static final int U_CONE = 10;
    /** aspect */
    static final int U_ASPECT = 11;
    /** comet */
    static final int U_COMET = 12;
    /** overall intensity */
    static final int U_INTENSITY = 13;
    /** core sharpness power */
    static final int U_COREPOW = 14;
    /** noise amount */
    static final int U_NOISE = 15;
    /** rim amount */
    static final int U_RIM = 16;
    /** gain */
    static final int U_GAIN = 17;
    /** render layer of the mesh */
    static final int U_LAYER = 18;
    /** cells */
    static final int U_CELLS = 19;
    /** flat */
    static final int U_FLAT = 20;
    static final int U_COUNT = 21;

    /** A draw slot: transform plus the per-mesh shader parameter block. */
    static final class Mesh {
        final int index;
        /** material variant: MAT_BEAM, MAT_SURF or MAT_RING */
        final int mat;
        final int layer;
        boolean visible;
        /** translation */
        double px, py, pz;
        /** rotation quaternion (x,y,z,w) */
        double qx, qy, qz, qw = 1;
        /** per-axis scale */
        double sx = 1, sy = 1, sz = 1;
        /** per-mesh parameter block, indexed by the U_* constants */
        final double[] u = new double[U_COUNT];

        Mesh(int index, int mat, int layer) {
            this.index = index;
            this.mat = mat;
            this.layer = layer;
            u[U_LAYER] = layer;
            if (mat == MAT_BEAM) {
                u[U_LEN] = 10; u[U_RADIUS] = 1; u[U_FLOW] = 1; u[U_REACH] = 1; u[U_SCALE] = 1; u[U_TIP] = 1.5; u[U_ASPECT] = 1; u[U_INTENSITY] = 1; u[U_COREPOW] = 1.6; u[U_NOISE] = 0.3; u[U_GAIN] = 1.5;
            } else if (mat == MAT_SURF) {
                u[U_INTENSITY] = 1; u[U_GAIN] = 1.5; u[U_FLOW] = 1;
            } else { // MAT_RING
                u[U_INTENSITY] = 1; u[U_GAIN] = 2.0;
            }
        }

        void at(double x, double y, double z) { px = x; py = y; pz = z; }
        void identity() { qx = qy = qz = 0; qw = 1; }
        void quat(double[] q) { qx = q[0]; qy = q[1]; qz = q[2]; qw = q[3]; }
        void scale(double x, double y, double z) { sx = x; sy = y; sz = z; }
        void scalar(double s) { sx = sy = sz = s; }

        /** the column-major local matrix of this mesh's translation, rotation and scale */
        double[] local() {
            // Standard unit quaternion to rotation matrix, each column scaled by its axis scale; a
            // non-unit quaternion would skew the result.
            double x2 = qx + qx, y2 = qy + qy, z2 = qz + qz;
            double xx = qx * x2, xy = qx * y2, xz = qx * z2;
            double yy = qy * y2, yz = qy * z2, zz = qz * z2;
            double wx = qw * x2, wy = qw * y2, wz = qw * z2;
            double[] r = new double[16];
            r[0] = (1 - (yy + zz)) * sx;  r[1] = (xy + wz) * sx;  r[2] = (xz - wy) * sx;  r[3] = 0;
            r[4] = (xy - wz) * sy;  r[5] = (1 - (xx + zz)) * sy;  r[6] = (yz + wx) * sy;  r[7] = 0;
            r[8] = (xz + wy) * sz;  r[9] = (yz - wx) * sz;  r[10] = (1 - (xx + yy)) * sz; r[11] = 0;
            r[12] = px; r[13] = py; r[14] = pz; r[15] = 1; return r;
        }
    }

    /**
     * Mesh slots: 0 HAZE · 1 BEAM · 2 BEAM_DARK · 3 BEAM_RIM · 4 ORB_HAZE · 5 ORB ·
     * 6 ORB_DARK · 7 ORB_RIM · 8 TWIN0 · 9 TWIN1 · 10 RING · 11 HALO · 12 DARK_RING ·
     * 13 IMPACT · 14 IMPACT_HAZE · 15 IMPACT_DARK · 16 STRIPS · 17 DARK_STRIPS · 18 GATHER ·
     * 19 PROJ + 8 per projectile (P_* offsets) · {@link #segBase()} bolt segment pool, 2 per segment.
     */
    static final int HAZE = 0, BEAM = 1, BEAM_DARK = 2, BEAM_RIM = 3,
            ORB_HAZE = 4, ORB = 5, ORB_DARK = 6, ORB_RIM = 7,
            TWIN0 = 8, TWIN1 = 9, RING = 10, HALO = 11, DARK_RING = 12,
            IMPACT = 13, IMPACT_HAZE = 14, IMPACT_DARK = 15, STRIPS = 16,
            DARK_STRIPS = 17, GATHER = 18, PROJ = 19, P_HEAD = 0,
            P_HAZE = 1, P_TAIL = 2, P_BOOM = 3, P_BOOM_HAZE = 4,
            P_BEAM_HAZE = 5, P_RING = 6, P_HIT_RING = 7, P_N = 8,
            STRIP_MAX = 600;

    final Style style;
    final Mesh[] meshes;
    /** group transform: origin and the rotation turning -z onto the aim direction */
    final double[] origin = new double[3];
    final double[] quat = {0, 0, 0, 1};
    /** camera position in group-local space */
    final double[] camLocal = new double[3];
    /** this frame's line strips; each point is [x,y,z,width,v] */
    final List<double[][]> lines = new ArrayList<>();
    /** strip vertices, 5 floats each [x,y,z,side,v] */
    float[] stripVerts = new float[0];
    /** triangle indices into stripVerts */
    int[] stripIndex = new int[0];
    int stripVertCount, stripIndexCount;
    /** gather particles, 5 values each: position x,y,z then two per-particle shading values */
    final double[] gather;
    boolean gatherOn;

    LosLobosCeroModel(Style style) {
        this.style = style;
        boolean metralleta = style.id() == 2;
        // Only style id 2 gets projectile and segment slots: 190 projectiles * 8 plus 128 segments
        // * 2 gives 1520 + 256 = 1776. Other styles leave those indexes out of the array, so
        // drawProjectiles must not run for them.
        int n = PROJ + (metralleta ? 1776 : 0);
        this.meshes = new Mesh[n];
        meshes[HAZE] = new Mesh(HAZE, MAT_BEAM, 1);
        meshes[BEAM] = new Mesh(BEAM, MAT_BEAM, 0);
        meshes[BEAM_DARK] = new Mesh(BEAM_DARK, MAT_BEAM, 2);
        meshes[BEAM_RIM] = new Mesh(BEAM_RIM, MAT_BEAM, 0);
        meshes[ORB_HAZE] = new Mesh(ORB_HAZE, MAT_SURF, 1);
        meshes[ORB] = new Mesh(ORB, MAT_SURF, 0);
        meshes[ORB_DARK] = new Mesh(ORB_DARK, MAT_SURF, 2);
        meshes[ORB_RIM] = new Mesh(ORB_RIM, MAT_SURF, 0);
        meshes[TWIN0] = new Mesh(TWIN0, MAT_SURF, 0);
        meshes[TWIN1] = new Mesh(TWIN1, MAT_SURF, 0);
        meshes[RING] = new Mesh(RING, MAT_RING, 0);
        meshes[HALO] = new Mesh(HALO, MAT_RING, 0);
        meshes[DARK_RING] = new Mesh(DARK_RING, MAT_RING, 2);
        meshes[IMPACT] = new Mesh(IMPACT, MAT_SURF, 0);
        meshes[IMPACT_HAZE] = new Mesh(IMPACT_HAZE, MAT_SURF, 1);
        meshes[IMPACT_DARK] = new Mesh(IMPACT_DARK, MAT_SURF, 2);
        if (metralleta) {
            for (int i = 0; i < 190; i++) {
                int p = PROJ + i * 8;
                meshes[p + P_HEAD] = new Mesh(p + P_HEAD, MAT_SURF, 0);
                meshes[p + P_HAZE] = new Mesh(p + P_HAZE, MAT_SURF, 1);
                meshes[p + P_TAIL] = new Mesh(p + P_TAIL, MAT_BEAM, 0);
                meshes[p + P_BOOM] = new Mesh(p + P_BOOM, MAT_SURF, 0);
                meshes[p + P_BOOM_HAZE] = new Mesh(p + P_BOOM_HAZE, MAT_SURF, 1);
                meshes[p + P_BEAM_HAZE] = new Mesh(p + P_BEAM_HAZE, MAT_BEAM, 1);
                meshes[p + P_RING] = new Mesh(p + P_RING, MAT_RING, 0);
                meshes[p + P_HIT_RING] = new Mesh(p + P_HIT_RING, MAT_RING, 0);
            }
            int wb = segBase();
            // bolt segment pool: a core and a haze beam per segment
            for (int i = 0; i < 128; i++) {
                meshes[wb + i * 2] = new Mesh(wb + i * 2, MAT_BEAM, 0);
                meshes[wb + i * 2 + 1] = new Mesh(wb + i * 2 + 1, MAT_BEAM, 1);
            }
        }
        this.gather = new double[style.particles() * 5];
    }

    /** first slot of the bolt segment pool, right after the 190 projectile blocks */
    static int segBase() { return PROJ + 190 * P_N; }

    /** group transform as a matrix */
    double[] groupMatrix() {
        // A temporary mesh is used only to build a matrix with unit scale.
        Mesh g = new Mesh(-1, MAT_RING, 0);
        g.at(origin[0], origin[1], origin[2]);
        g.quat(quat);
        return g.local();
    }

    /** column-major 4x4 matrix product a · b */
    static double[] mul(double[] a, double[] b) {
        double[] o = new double[16];
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                o[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
        return o;
    }

    /**
     * Recompute the whole effect for time {@code t} (seconds since cast). {@code org} is the
     * origin, {@code dirIn} the aim direction (normalized here), {@code length} the beam length
     * and {@code camera} the view position.
     *
     * @return the phase label: "idle", "charge", "release", "active", "fade", "done",
     *         "impact" or the in-flight count
     */
    String update(double t, double[] org, double[] dirIn, double length, double[] camera) {
        Style S = style;
        double len = Math.sqrt(dirIn[0] * dirIn[0] + dirIn[1] * dirIn[1] + dirIn[2] * dirIn[2]);
        // A zero-length aim vector is left as zero rather than divided by zero.
        double il = 1 / (len == 0 ? 1 : len);
        double[] dir = {dirIn[0] * il, dirIn[1] * il, dirIn[2] * il};
        origin[0] = org[0]; origin[1] = org[1]; origin[2] = org[2];
        double[] q = LosLobosCeroMath.fromUnitVectors(0, 0, -1, dir[0], dir[1], dir[2]);
        quat[0] = q[0]; quat[1] = q[1]; quat[2] = q[2]; quat[3] = q[3];
        // inverse group rotation of the camera position
        double[] inv = {-q[0], -q[1], -q[2], q[3]};
        double[] c = LosLobosCeroMath.rotate(inv, camera[0] - org[0], camera[1] - org[1], camera[2] - org[2]);
        camLocal[0] = c[0]; camLocal[1] = c[1]; camLocal[2] = c[2];
        gatherOn = false;
        lines.clear();
        // Every slot is hidden first so each draw helper only has to set what is shown this frame;
        // null slots exist for styles without projectile meshes.
        for (Mesh p : meshes) if (p != null) p.visible = false;
        String phase = "idle";
        double amp = 1;
        double tt = t * 1; // simulation clock

        // tf is time since release; negative tf is the charge phase and tt < 0 leaves everything
        // hidden as "idle".
        double tf = tt - S.charge();
        if (tt >= 0 && tf < 0) { // CHARGE: the orb grows at the hand
            phase = "charge";
            double p = tt / S.charge();
            // compress is 0 when the style has none; otherwise it eases from 1 - compress to 1
            // across the charge and shrinks the orb by up to 30%.
            double compress = S.compress() != 0 ? LosLobosCeroMath.smooth(1 - S.compress(), 1, p) : 0;
            double jiggle = 1 + 0.08 * Math.sin(tt * Math.PI * 2 * (S.pulse() != 0 ? S.pulse() : 6)) * p;
            // Radius starts at 12% of full size and reaches full size by 85% of the charge, for
            // example at p = 0 with no compress and no jiggle r = 0.12 * orb.
            double r = orb() * amp * (0.12 + 0.88 * LosLobosCeroMath.smooth(0, 0.85, p)) * (1 - 0.3 * compress) * jiggle;
            drawOrb(tt, r, 0.6 + 0.9 * p + compress * 0.7);
            chargeLines(tt, p, r);
            drawGather(tt, p, r);
        }

        if (tf >= 0) {
            if (!S.beamForm()) phase = drawProjectiles(tt, tf, length, amp);
            else phase = drawBeamPhase(tt, tf, length, amp);
            // rp runs 0 to 1 over the release time, 0.35 s by default; the ring is drawn only
            // while rp < 1 and the flash only in its first 35%.
            double rp = tf / (S.releaseTime() != 0 ? S.releaseTime() : 0.35);
            if (rp < 1) { // release ring at the mouth
                ringAt(meshes[RING], -0.3, (S.ring() != 0 ? S.ring() : 2) * amp * 1.4 * LosLobosCeroMath.smooth(0, 1, rp) + 0.2, (1 - rp) * 1.4);
                // flash reuses the ORB_HAZE mesh and overrides any orb haze set earlier in this
                // frame.
                if (rp < 0.35 && S.flash() != 0) flash(S.flash() * (1 - rp / 0.35));
            }
        }
        flush();
        return phase;
    }

    private double orb() { return style.orb() != 0 ? style.orb() : 0.5; }

    /** beam-form life: propagating front, sustained, fade with retracting tail, then the impact dome. */
    private String drawBeamPhase(double tt, double tf, double length, double amp) {
        Style S = style;
        double A = S.active(), F = S.fade();
        double travel = S.travel();
        // reach goes 0 to 1 as the front travels; a zero travel time gives an infinite or NaN
        // ratio, so clamp01 decides the result.
        double reach = LosLobosCeroMath.clamp01(tf / travel);
        // fp is 0 until the active time A ends and then rises to 1 across the fade F.
        double fp = LosLobosCeroMath.clamp01((tf - A) / F);
        double tail = LosLobosCeroMath.smooth(0, 1, fp); // retract: trailing end pulls back
        double thin = 1 - fp * 0.35;
        // flicker: two-frequency jitter
        double fl = S.flicker() != 0 ? S.flicker() : 0.06;
        double flick = 1 + fl * Math.sin(tf * 37) + fl * 0.6 * Math.sin(tf * 61 + 1.3);
        double swell = 1 + 0.3 * Math.exp(-tf * 9); // decaying swell right after release
        if (tf < A + F) {
            drawBeam(tt, length, amp, reach, tail, thin * flick * swell);
            if (tf < A + F * 0.5) { // the orb stays only through the first half of the fade
                // After A the orb shrinks linearly and reaches 0 at half the fade, when the
                // enclosing test also stops drawing it.
                double born = tf < A ? 0.85 * flick : 0.85 * (1 - fp * 2);
                drawOrb(tt, orb() * amp * born, 1.2);
            }
        }
        // impact dome once the front reaches the end
        double ip = tf - travel;
        // The dome starts when the front reaches the far end and lasts until the beam ends plus
        // linger; it is placed at -length because the group maps -z onto the aim.
        if (ip > 0 && ip < A + F - travel + S.linger()) drawImpact(tt, ip, A + F - travel, -length, S.dome() * amp);
        // The phase labels are ordered by time, so travel is assumed not to exceed A.
        return tf < travel ? "release" : tf < A ? "active" : tf < A + F ? "fade" : "done";
    }

    private void drawBeam(double t, double length, double amp, double reach, double tail, double scale) {
        Style S = style;
        setBeam(meshes[BEAM], 1.0, 0, t, length, amp, reach, tail, scale); // core
        setBeam(meshes[HAZE], S.haze() != 0 ? S.haze() : 2.2, 0, t, length, amp, reach, tail, scale); // haze
    }

    private void setBeam(Mesh b, double rScale, double rim, double t, double length,
            double amp, double reach, double tail, double scale) {
        Style S = style;
        b.visible = true;
        b.scale(1, 1, 1);
        b.at(0, 0, 0);
        b.identity();
        double[] u = b.u;
        u[U_LEN] = length;
        u[U_RADIUS] = S.radius() * amp * rScale;
        u[U_FLARE] = S.flare();
        u[U_WAVE] = S.wave();
        u[U_TIME] = t;
        u[U_FLOW] = S.flow() != 0 ? S.flow() : 1;
        u[U_REACH] = reach;
        u[U_TAIL] = tail;
        u[U_SCALE] = scale;
        u[U_TIP] = S.tip() != 0 ? S.tip() : 1.5;
        u[U_CONE] = S.cone();
        u[U_ASPECT] = 1;
        u[U_COMET] = 0;
        u[U_INTENSITY] = 1;
        u[U_COREPOW] = S.corePow() != 0 ? S.corePow() : 1.6;
        u[U_NOISE] = 0.3;
        u[U_RIM] = rim;
        u[U_GAIN] = 1.5;
    }

    /** the orb: a core sphere and a larger haze sphere. */
    private void drawOrb(double t, double r, double intensity) {
        setOrb(meshes[ORB], r, 1.0, 0, t, intensity); // core
        setOrb(meshes[ORB_HAZE], r, 2.4, 0, t, intensity); // haze
    }

    private void setOrb(Mesh o, double r, double scale, double rim, double t, double intensity) {
        // A floor of 0.01 keeps the scale from reaching zero or going negative.
        double R = Math.max(0.01, r * scale);
        o.visible = true;
        o.at(0, 0, 0);
        o.scale(R, R, R);
        o.identity();
        o.u[U_TIME] = t;
        o.u[U_INTENSITY] = intensity;
        o.u[U_RIM] = rim;
        o.u[U_FLOW] = style.beamForm() ? (style.flow() != 0 ? style.flow() : 1) : 1;
        o.u[U_CELLS] = 0;
    }

    /** places a ring at depth z with radius R and the given intensity. */
    private void ringAt(Mesh ring, double z, double R, double alpha) {
        ring.visible = true;
        ring.at(0, 0, z);
        ring.identity();
        ring.scalar(Math.max(0.01, R));
        ring.u[U_INTENSITY] = alpha;
    }

    /** muzzle flash: the orb haze blown up at the mouth, brief and fading. */
    private void flash(double k) {
        Mesh dome = meshes[ORB_HAZE];
        dome.visible = true;
        dome.at(0, 0, 0);
        dome.identity();
        dome.scalar(orb() * 7 * k + 0.1);
        dome.u[U_INTENSITY] = 1.2 * k;
        dome.u[U_RIM] = 0;
    }

    /** impact: a pulsing dome and its haze at the beam end, expanding then fading. */
    private void drawImpact(double t, double ip, double span, double z, double R0) {
        double k = LosLobosCeroMath.clamp01(ip / 0.25); // dome expands fast at the impact
        // The fade starts 0.2 s before span and ends 0.6 s after it, so the dome outlasts the beam
        // a little.
        double fade = 1 - LosLobosCeroMath.smooth(span - 0.2, span + 0.6, ip);
        double R = R0 * (0.35 + 0.65 * k) * (1 + 0.05 * Math.sin(ip * 31));
        Mesh dome = meshes[IMPACT], disc = meshes[IMPACT_HAZE];
        impactMesh(dome, 1.0, 1.1 + (1 - k) * 0.9, z, R, t, fade);
        impactMesh(disc, 1.9, 1.0, z, R, t, fade);
    }

    private static void impactMesh(Mesh m, double sc, double inten, double z, double R,
            double t, double fade) {
        m.visible = true;
        m.at(0, 0, z);
        m.scale(R * sc, R * sc, R * sc);
        m.u[U_TIME] = t;
        m.u[U_INTENSITY] = fade * inten;
        m.u[U_CELLS] = 0;
        m.u[U_RIM] = 0;
    }

    /**
     * Flickering needles on the charging orb: straight three-point lines from just inside the
     * orb surface outward, re-rolled every 0.06 s and tapering to a dim tip.
     */
    private void chargeLines(double t, double p, double r) {
        // Hash seeds depend only on floor(t / 0.06), so needles stay fixed within each 0.06 s
        // window and change all at once.
        double flick = Math.floor(t / 0.06); // a fresh set every 0.06 s
        int n = style.needles() != 0 ? style.needles() : 6;
        for (int i = 0; i < n; i++) {
            double a = LosLobosCeroMath.hash(flick * 3 + i) * Math.PI * 2;
            // The elevation is spread over about ±1.1 radians, so needles avoid the poles.
            double e = (LosLobosCeroMath.hash(flick * 7 + i * 3) - 0.5) * 2.2;
            double L = r * (2 + 4 * LosLobosCeroMath.hash(flick + i * 11)) * (0.4 + p); // shorter early, long by the end
            // bright and wide at the surface, dim and thin at the tip
            lines.add(new double[][]{sph(a, e, r * 0.9, r * 0.12, 1.4),
                    sph(a, e, r + L * 0.5, r * 0.08, 1.0), sph(a, e, r + L, 0.01, 0.4)});
        }
        if (style.halo()) { // halo ring around the charging orb
            Mesh halo = meshes[HALO];
            halo.visible = true;
            halo.at(0, 0, 0);
            halo.scalar(r * 1.9);
            halo.identity();
            halo.u[U_INTENSITY] = 0.4 + 0.9 * p;
        }
    }

    /** a line point at distance d in direction (azimuth a, elevation e), with width w and value h */
    private static double[] sph(double a, double e, double d, double w, double h) {
        return new double[]{Math.cos(e) * Math.cos(a) * d, Math.sin(e) * d, Math.cos(e) * Math.sin(a) * d, w, h};
    }

    /**
     * Gather particles: motes moving in from the gather radius to the orb over the charge,
     * fading in as they start.
     */
    private void drawGather(double t, double p, double r) {
        int n = style.particles();
        if (n == 0) return;
        gatherOn = true;
        double rate = style.gatherRate();
        double R0 = style.gatherRadius() * Math.max(0.5, orb());
        for (int i = 0; i < n; i++) {
            // The hash offset gives each particle its own phase so arrivals are spread out, and %
            // 1 wraps a particle back to the gather radius after it reaches the orb. This assumes
            // t * rate + hash is not negative.
            double ph = (t * rate + LosLobosCeroMath.hash(i)) % 1; // 0 = far, 1 = at orb
            double a = LosLobosCeroMath.hash(i + 7) * Math.PI * 2;
            // asin of a uniform value in [-1, 1] spreads particle directions evenly over the
            // sphere instead of crowding them at the poles.
            double e = Math.asin(LosLobosCeroMath.hash(i + 13) * 2 - 1);
            // The (1 - ph)^1.5 easing makes particles approach quickly at first and settle onto
            // the orb radius; at ph = 0.5, d = r + (R0 - r) * 0.354.
            double d = r + (R0 - r) * Math.pow(1 - ph, 1.5);
            int o = i * 5;
            gather[o] = Math.cos(e) * Math.cos(a) * d;
            gather[o + 1] = Math.sin(e) * d;
            gather[o + 2] = Math.cos(e) * Math.sin(a) * d;
            // The brightness fades in over the first 15% of each cycle and over the first quarter
            // of the charge (p * 4).
            gather[o + 3] = (0.4 + 0.9 * ph) * LosLobosCeroMath.smooth(0, 0.15, ph) * Math.min(1, p * 4);
            gather[o + 4] = 0.08 + 0.08 * LosLobosCeroMath.hash(i + 3);
        }
    }

    /**
     * Projectile form: staggered launches, each flying as a set of bolt segments to its own
     * endpoint, with a launch ring, a brief head flash and its own impact flash and ring.
     * @return the phase label
     */
    private String drawProjectiles(double tt, double tf, double length, double amp) {
        Style S = style;
        // Capped at 190 because only 190 projectile blocks exist; a larger count would index into
        // the segment pool or past the array.
        int count = Math.min(190, LosLobosCeroMath.metraCount());
        // Segment slots are pooled by i % 32, so projectiles 32 apart write the same bolt meshes;
        // the later index in this loop wins for a frame where both are in flight.
        int flying = 0, booms = 0;
        double v = 120;
        double size = 0.72;
        double[] identity = {0, 0, 0, 1};
        for (int i = 0; i < count; i++) {
            Mesh ph = meshes[PROJ + i * 8], px2 = meshes[PROJ + i * 8 + 7];
            // Launches are staggered 1/18 s apart, so with 190 projectiles the last one leaves
            // about 10.5 s after release.
            double t0 = i / 18.0;
            double age = tf - t0;
            if (age < 0) continue; // staggered launch
            double[] from = LosLobosCeroMath.metraLaunch(i);
            double L = LosLobosCeroMath.metraLength(i, length);
            double travel = L / v;
            // The reach offset delays the "still flying" test, so a projectile counts as in flight
            // until age * v exceeds L plus this offset, which outlasts the arrival time L / v used
            // for the impact below.
            double reach = age * v - 44.39999999999999;
            if (reach < L) { // still flying
                flying++;
                double flick = 1 + 0.12 * Math.sin(age * 53 + i);
                // Four segments per projectile times 32 groups uses all 128 pool entries (wb + 0
                // .. wb + 255), matching the pool built in the constructor; changing either count
                // means changing both.
                int slot = i % 32 * 4; // pooled segment slots, shared every 32 projectiles
                for (int j = 0; j < 4; j++) {
                    double[] b = LosLobosCeroMath.metraBolt(i, j);
                    double headD = age * v - b[0];
                    double h1 = Math.min(L, headD), t1 = Math.max(0, headD - b[1]);
                    // Segments not yet started, or shorter than 0.05 after clamping head to L and
                    // tail to 0, are skipped, leaving their pooled meshes hidden for this frame.
                    if (headD <= 0 || h1 - t1 < 0.05) continue;
                    double sx = from[0] + b[2], sy = from[1] + b[3], sz = from[2] - t1;
                    for (int layer = 0; layer < 2; layer++) { // core + haze
                        Mesh m = meshes[segBase() + (slot + j) * 2 + layer];
                        m.visible = true;
                        m.at(sx, sy, sz);
                        m.quat(identity);
                        m.scale(1, 1, 1);
                        setBeamU(m, tt, h1 - t1, b[4] * amp * flick * (layer == 1 ? 2.2 : 1), 1, 0.0001,
                                0, 0.15, 1.6, layer == 1 ? 0.32 : 0.72);
                    }
                }
                if (age < 0.4) { // launch ring opening then fading
                    double k = age / 0.4;
                    double w = size * amp * (3.2 + 2.2 * LosLobosCeroMath.smooth(0, 0.3, k));
                    Mesh rr = meshes[PROJ + i * 8 + 6];
                    rr.visible = true;
                    rr.at(from[0], from[1], from[2]);
                    rr.quat(identity);
                    rr.scalar(w * 0.5);
                    rr.u[U_INTENSITY] = 1.5 * (1 - k);
                }
                if (age < 0.09) { // brief launch flash
                    Mesh m = ph;
                    m.visible = true;
                    m.at(from[0], from[1], from[2]);
                    m.identity();
                    m.scalar(size * amp * 2.6 * (1 - age / 0.09) + 0.05);
                    m.u[U_TIME] = tt;
                    m.u[U_INTENSITY] = 1.5;
                    m.u[U_RIM] = 0;
                }
            }
            // Impact timing uses travel = L / v without the reach offset, so a projectile can be
            // both in flight and booming for a while; both counters can then rise for the same
            // index.
            double ip = age - travel;
            double span = 0.45;
            if (ip > 0 && ip < span + 0.25) { // its own impact flash at its own endpoint
                booms++;
                double ax = from[0], ay = from[1], az = from[2] - L;
                double k = LosLobosCeroMath.clamp01(ip / 0.08), fade = 1 - LosLobosCeroMath.smooth(span * 0.3, span + 0.2, ip);
                double R = 1.5 * amp * (0.5 + 0.5 * k);
                boom(meshes[PROJ + i * 8 + 3], ax, ay, az, R * 0.45, tt, fade * 1.1);
                boom(meshes[PROJ + i * 8 + 4], ax, ay, az, R * 2.4, tt, fade * 0.75);
                double rk = LosLobosCeroMath.clamp01(ip / 0.3);
                if (rk < 1) {
                    Mesh wv = px2;
                    wv.visible = true;
                    wv.at(ax, ay, az);
                    wv.quat(identity);
                    wv.scalar(R * (0.4 + 1.6 * LosLobosCeroMath.smooth(0, 1, rk)));
                    wv.u[U_INTENSITY] = 1.3 * (1 - rk);
                }
            }
        }
        double A = S.active(), F = S.fade();
        return flying > 0 ? "firing (" + flying + " in flight)" : booms > 0 ? "impact"
                : tf < A + F ? "fade" : "done";
    }

    private static void boom(Mesh m, double x, double y, double z, double scale, double t,
            double inten) {
        m.visible = true;
        m.at(x, y, z);
        m.identity();
        m.scalar(scale);
        m.u[U_TIME] = t;
        m.u[U_INTENSITY] = inten;
        m.u[U_CELLS] = 0;
        m.u[U_RIM] = 0;
    }

    /** fills the beam parameters of a bolt segment. */
    private void setBeamU(Mesh b, double t, double len, double radius, double reach, double tail,
            double flare, double wave, double tip, double intensity) {
        double[] u = b.u;
        u[U_LEN] = len;
        u[U_RADIUS] = radius;
        u[U_FLARE] = flare;
        u[U_WAVE] = wave;
        u[U_TIME] = t;
        u[U_FLOW] = 3;
        u[U_REACH] = reach;
        u[U_TAIL] = tail;
        u[U_SCALE] = 1;
        u[U_TIP] = tip;
        u[U_CONE] = 0;
        u[U_ASPECT] = 1;
        u[U_COMET] = 0;
        u[U_INTENSITY] = intensity;
        u[U_COREPOW] = style.corePow() != 0 ? style.corePow() : 1.4;
        u[U_NOISE] = 0.35;
        u[U_RIM] = 0;
        u[U_GAIN] = 1.5;
    }

    /**
     * Builds the line strips into one vertex array of [x,y,z,side,v] and its triangle indices.
     * Each point becomes two vertices offset by half its width (point[3]) along
     * (tangent × view), so the ribbon faces the camera; at most STRIP_MAX points are written.
     */
    private void flush() {
        int need = 0;
        for (double[][] l : lines) need += l.length;
        // Capped at STRIP_MAX points so the buffers are bounded; lines past the cap are dropped
        // whole, never cut.
        need = Math.min(need, STRIP_MAX);
        // Buffers only grow and are reused between frames; stripVertCount and stripIndexCount give
        // the part that is valid.
        if (stripVerts.length < need * 2 * 5) stripVerts = new float[need * 2 * 5];
        if (stripIndex.length < need * 6) stripIndex = new int[need * 6];
        int v = 0, idx = 0;
        double[] cam = camLocal;
        for (double[][] line : lines) {
            // This uses break, so once a line does not fit, no later line is written even if it is
            // shorter.
            if (v + line.length > STRIP_MAX) break;
            // Skipped lines do not advance v, so vertex slots stay packed with no gaps.
            if (line.length < 2 || !finite(line)) { continue; }
            double[] f0 = line[0], f1 = line[line.length - 1];
            double c0x = f0[0] - f1[0], c0y = f0[1] - f1[1], c0z = f0[2] - f1[2];
            if (c0x * c0x + c0y * c0y + c0z * c0z < 1e-8) continue; // skip degenerate lines
            for (int i = 0; i < line.length; i++) {
                // End points use a one-sided difference by clamping prev and next to the line.
                double[] prev = line[Math.max(0, i - 1)], next = line[Math.min(line.length - 1, i + 1)];
                double[] p = line[i];
                double[] tan = {next[0] - prev[0], next[1] - prev[1], next[2] - prev[2]};
                // Each fallback axis keeps the cross product defined when the tangent, the view
                // vector or their cross product collapses.
                if (lenSq(tan) < 1e-12) tan = new double[]{0, 1, 0};
                normalize(tan);
                double[] toCam = {cam[0] - p[0], cam[1] - p[1], cam[2] - p[2]};
                if (lenSq(toCam) < 1e-12) toCam = new double[]{0, 0, 1};
                normalize(toCam);
                double[] side = {tan[1] * toCam[2] - tan[2] * toCam[1],
                        tan[2] * toCam[0] - tan[0] * toCam[2], tan[0] * toCam[1] - tan[1] * toCam[0]};
                if (lenSq(side) < 1e-12) side = new double[]{1, 0, 0};
                normalize(side);
                // Negative widths are clamped to 0 and produce a zero-width ribbon.
                double hw = Math.max(0, p[3]) * 0.5;
                side[0] *= hw; side[1] *= hw; side[2] *= hw;
                int o = (v + i) * 2 * 5;
                stripVerts[o] = (float) (p[0] - side[0]);
                stripVerts[o + 1] = (float) (p[1] - side[1]);
                stripVerts[o + 2] = (float) (p[2] - side[2]);
                stripVerts[o + 3] = 0;  // side 0
                stripVerts[o + 4] = (float) p[4];
                stripVerts[o + 5] = (float) (p[0] + side[0]);
                stripVerts[o + 6] = (float) (p[1] + side[1]);
                stripVerts[o + 7] = (float) (p[2] + side[2]);
                stripVerts[o + 8] = 1;  // side 1
                stripVerts[o + 9] = (float) p[4];
                if (i > 0) { // 2 triangles per segment
                    // Vertex pairs q, q+1 and q+2, q+3 are consecutive points, each giving its
                    // side 0 and side 1 vertex; the two triangles join them into a quad.
                    int q = (v + i - 1) * 2;
                    stripIndex[idx++] = q; stripIndex[idx++] = q + 1; stripIndex[idx++] = q + 2;
                    stripIndex[idx++] = q + 1; stripIndex[idx++] = q + 3; stripIndex[idx++] = q + 2;
                }
            }
            v += line.length;
        }
        stripVertCount = v * 2;
        stripIndexCount = idx;
    }

    private static boolean finite(double[][] line) {
        for (double[] q : line)
            if (!Double.isFinite(q[0] + q[1] + q[2] + q[3] + q[4])) return false;
        return true;
    }

    private static double lenSq(double[] v) { return v[0] * v[0] + v[1] * v[1] + v[2] * v[2]; }

    private static void normalize(double[] v) {
        double l = Math.sqrt(lenSq(v));
        double il = 1 / (l == 0 ? 1 : l);
        v[0] *= il; v[1] *= il; v[2] *= il;
    }
}
