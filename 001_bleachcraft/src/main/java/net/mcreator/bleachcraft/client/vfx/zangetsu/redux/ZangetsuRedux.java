package net.mcreator.bleachcraft.client.vfx.zangetsu.redux;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Per-frame VFX builder for one Zangetsu cast part: emits the aura, trail, wave body, pillar,
 * bow wake, ground scars, rings, sparks and energy particles into {@link ZangetsuReduxBatch}.
 *
 * <p>Stateful across frames: the wave frame is resolved once at release and the pillar foot is
 * frozen once at the first freeze-time effect.
 */
final class ZangetsuRedux {
	private final ZangetsuReduxClient.Cast cast;
	private final ZangetsuReduxManifest.Move move;
	private final ZangetsuReduxManifest.Cfg c;
	private final double auraCell;
	private final int dark;  // dark material bit (32) when the part is dark, else 0
	private final int rgb;   // cast palette colour

	// slash-wave geometry: an arc of radius sR around sCentre, spanning +/- sHalf degrees from
	// the fly direction sF towards sX; sN is the arc's normal. Set once by resolve().
	private boolean resolved, hasWave;
	private double sR, sThick, sDepth, sHalf, sDist, sFly, sLen, sGrow;
	private boolean sRise;
	private final double[] sCentre = new double[3], sF = new double[3], sX = new double[3], sN = new double[3], sCut = new double[3];
	// wave frame: pixel-space wave coordinates -> world, origin at the owner's feet at release
	private double fOx, fOy, fOz, fC = 1, fS;

	// aimed casts: when the wave reaches the target, and the target relative to the frame origin
	private boolean hasTarget;
	private double hitAt;
	private final double[] target = new double[3];

	private final double freezeAt;
	private boolean frozen;
	private double pFootX, pFootY, pFootZ, pSideX, pSideZ;
	private double wOx, wOy, wOz, wR, wThick, wDepth, wHalf, gpX, gpY, gpZ; // per-age cache

	// scratch buffers
	private final double[] corner = new double[24], cornerW = new double[24];
	private final double[] uCos = new double[97], uSin = new double[97], uProf = new double[97];
	private final double[] v3 = new double[3], v3b = new double[3];
	// bow-wake arms: apex(3) dir(3) ortho(3) len height
	private final double[][] arm = new double[2][11];
	private int arms;
	private static final class Line {
		double[] x = new double[64], y = new double[64], z = new double[64], born = new double[64]; // parallel polylines
		int n; double width = Double.NaN, flameH = Double.NaN; // NaN = use global default
		void reset() { n = 0; width = Double.NaN; flameH = Double.NaN; }
		void add(double px, double py, double pz, double b) {
			if (n == x.length) { x = Arrays.copyOf(x, n * 2); y = Arrays.copyOf(y, n * 2); z = Arrays.copyOf(z, n * 2); born = Arrays.copyOf(born, n * 2); }
			x[n] = px; y[n] = py; z[n] = pz; born[n] = b; n++;
		}
	}
	private final Line[] lines = new Line[12];
	private int lineCount;

	private static final double PX = 0.05859375; // blocks per wave-space unit
	private static final double SCAR_LIFE = 1.6, SCAR_WIDTH = 0.34, FLAME_H = 0.7;
	private static final double[] MOTE = {0.068, 0.13, 0.25}, MOTE_HALF = {0.034, 0.065, 0.125};
	private static final double SPARK_HALF = 0.022, STREAK_HALF = 0.0375, BAND_HALF = 0.21;

	ZangetsuRedux(ZangetsuReduxClient.Cast cast, ZangetsuReduxManifest.Part part) {
		this.cast = cast;
		move = cast.move;
		c = part.cfg();
		auraCell = part.auraCell();
		dark = c.dark ? 32 : 0;
		rgb = cast.palette;
		// Starts at +infinity so a part with no pillar, cross, debris or smoke never freezes.
		double f = Double.POSITIVE_INFINITY;
		if (c.pillar != null) f = Math.min(f, c.pillar.at());
		if (c.cross != null) f = Math.min(f, c.cross.at());
		if (c.debris != null) f = Math.min(f, c.debris.at());
		if (c.smoke != null) f = Math.min(f, c.smoke.at());
		freezeAt = f;
		for (int i = 0; i < lines.length; i++) lines[i] = new Line();
	}

	void build(ClientLevel level, double T, double clock, float partial) {
		// live is false once the move has ended or been cut. The aura and converge effects depend
		// on it, while already released effects keep playing past the cut.
		boolean live = T <= move.length && T <= cast.cut;
		// The wave frame is resolved only once. Later frames reuse it even as the owner moves, so
		// the released wave flies independently of the owner. A release after the cut never
		// resolves, and hasWave stays false.
		if (!resolved && T >= c.release && c.release <= cast.cut) resolve(partial);
		// NaN marks "no wave this frame". Every later comparison with NaN is false, so the wave
		// emitters stay off without extra checks.
		double waveAge = hasWave && T >= c.release && c.release <= cast.cut ? T - c.release : Double.NaN;

		// The pillar foot is frozen once, at the earliest of the pillar, cross, debris and smoke
		// times, so that all four share one foot. If none of them is configured, freezeAt is
		// infinite and this never runs.
		if (!frozen && T >= freezeAt && freezeAt <= cast.cut) freeze(level, partial);

		// the aura only shows while the move is still running and not cut
		double auraK = 0;
		if (!Double.isNaN(auraCell) && live && move.auraBoxes != null) {
			double end = Double.isNaN(c.auraEnd) ? c.release : c.auraEnd;
			auraK = smooth(c.charge, c.charge + 0.24, T) * (1 - smooth(end + 0.08, end + 0.4, T));
			if (auraK > 0.02) aura(T, auraK);
		}
		trail(T);
		boolean body = !Double.isNaN(waveAge) && waveAge <= sLen;
		if (body) body(waveAge);
		if (c.pillar != null && frozen && c.pillar.at() <= cast.cut) {
			double pAge = (T - c.pillar.at()) / c.pillar.life();
			if (pAge >= 0 && pAge < 1) pillar(pAge, clock);
		}
		// Arms are rebuilt each frame by bowWake. energy reads them in the same frame, so bowWake
		// must run before energy.
		arms = 0;
		if (body && c.bowWake != null) bowWake(waveAge);
		// Scar lines must be built before scars, sparks and energy, because all three read lines
		// and lineCount.
		buildLines(T, waveAge);
		scars(T);
		rings(T);
		sparks(T, auraK, waveAge, body);
		if (c.fx != null) energy(T, waveAge, body, live);
	}

	/** Fixes the wave frame at release: origin, fly direction, cut plane and shape. */
	private void resolve(float partial) {
		resolved = true;
		int k = nearest(c.release);
		// The cast pose is moved to the release sample so tx, tz, tc and ts describe the owner at
		// release, not at the current frame.
		cast.at(k / 120.0);
		double feetX = cast.tx, feetZ = cast.tz; // owner feet at release
		fOx = feetX; fOy = cast.groundY; fOz = feetZ;
		// Aimed casts build their own frame in world axes and skip the wave settings entirely.
		if (c.aim) { aim(k, partial); return; }
		ZangetsuReduxManifest.Wave s = c.wave != null ? c.wave : move.kitWave;
		if (s == null) return;
		fC = cast.tc; fS = cast.ts;
		double[] tip = move.tip;
		if (s.centre() != null) { sCentre[0] = s.centre()[0]; sCentre[1] = s.centre()[1]; sCentre[2] = s.centre()[2]; }
		else {
			double[] off = s.offset();
			// The blade tip is stored in blocks. Dividing by PX turns it into wave units, which is
			// the space the wave is built in.
			sCentre[0] = tip[k * 3] / PX + (off == null ? 0 : off[0]);
			sCentre[1] = s.centreY();
			sCentre[2] = tip[k * 3 + 2] / PX + (off == null ? 0 : off[2]);
		}
		norm(s.dir(), sF);
		sCut[0] = s.cut()[0]; sCut[1] = s.cut()[1]; sCut[2] = s.cut()[2];
		if (c.cutFromSwing) {
			// The two samples lie 1/60 s on each side of release; at 120 samples per second that
			// is two samples apart. Their difference approximates the tip's motion direction at
			// release.
			int a = nearest(c.release + 1 / 60.0), b = nearest(c.release - 1 / 60.0);
			double mx = tip[a * 3] - tip[b * 3], my = tip[a * 3 + 1] - tip[b * 3 + 1], mz = tip[a * 3 + 2] - tip[b * 3 + 2];
			if (mx * mx + my * my + mz * mz > 1e-8) {
				double d = mx * sF[0] + my * sF[1] + mz * sF[2];
				double xx = mx - sF[0] * d, xy = my - sF[1] * d, xz = mz - sF[2] * d;
				double l = Math.sqrt(xx * xx + xy * xy + xz * xz);
				// 1 means the swing crosses the fly direction purely vertically. A purely
				// horizontal swing gives 0, which drops the centre height to 0.
				double upShare = l > 1e-9 ? Math.abs(xy / l) : 1; // vertical share of the swing across the fly direction
				sCut[0] = mx; sCut[1] = my; sCut[2] = mz;
				sCentre[1] = sCentre[1] * upShare * c.dig;
			}
		}
		shape(s.radius(), s.thick(), s.depth(), s.half(), s.distance(), s.fly(), s.length(), s.grow(), s.rise());
	}

	/**
	 * Aimed slash: flies from the blade at release toward the cast's target (or a point ahead of
	 * the owner when there is none), cutting in the plane of the blade's swing.
	 */
	private void aim(int k, float partial) {
		// fC = 1 and fS = 0 make fwx, fwy and fwz a plain translation plus a scale by PX, with no
		// rotation about the owner's heading.
		fC = 1; fS = 0; // aimed waves are laid out directly in world axes
		double t = k / 120.0;
		cast.at(t);
		double ox = bladeX(k, 0.6), oy = bladeY(k, 0.6), oz = bladeZ(k, 0.6);
		Vec3 aim = cast.target(partial);
		double gx, gy, gz;
		if (aim != null) { gx = aim.x; gy = aim.y; gz = aim.z; }
		else { // no target: a point ahead of the owner
			gx = cast.wx(0, -8); gy = cast.groundY + 1; gz = cast.wz(0, -8);
		}
		double fx = gx - ox, fy = gy - oy, fz = gz - oz;
		double reachBlocks = Math.sqrt(fx * fx + fy * fy + fz * fz);
		// Handles a target that coincides with the blade point, which would otherwise leave a
		// zero-length fly vector. The wave then flies along the owner's forward direction (local
		// -Z) over one block.
		if (reachBlocks < 1e-6) { fx = cast.wx(0, -1) - cast.tx; fy = 0; fz = cast.wz(0, -1) - cast.tz; reachBlocks = 1; }
		double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
		sF[0] = fx / fl; sF[1] = fy / fl; sF[2] = fz / fl;
		// swing plane: the blade tip's motion between two samples around release
		int a = nearest(c.release + 1 / 60.0), b = nearest(c.release - 1 / 60.0);
		cast.at(a / 120.0);
		double ax = bladeX(a, 1.0), ay = bladeY(a, 1.0), az = bladeZ(a, 1.0);
		cast.at(b / 120.0);
		double c0x = ax - bladeX(b, 1.0), c0y = ay - bladeY(b, 1.0), c0z = az - bladeZ(b, 1.0);
		double d = c0x * sF[0] + c0y * sF[1] + c0z * sF[2];
		double cx = c0x - sF[0] * d, cy = c0y - sF[1] * d, cz = c0z - sF[2] * d;
		// If less than 35% of the swing's length lies across the fly line, the swing runs mostly
		// along it and gives no stable plane. The cut is replaced by world up with its fly
		// component removed.
		if (Math.sqrt(cx * cx + cy * cy + cz * cz) < 0.35 * Math.sqrt(c0x * c0x + c0y * c0y + c0z * c0z)) {
			// This is (0, 1, 0) minus sF * sF[1], which is world up made perpendicular to sF.
			cx = -sF[0] * sF[1]; cy = 1 - sF[1] * sF[1]; cz = -sF[2] * sF[1]; // swing mostly along the fly line: cut vertically
		}
		sCut[0] = cx; sCut[1] = cy; sCut[2] = cz;
		double r0 = 30, reach = reachBlocks / PX;
		sCentre[0] = (ox - fOx) / PX - sF[0] * r0 * 0.7;
		sCentre[1] = (oy - fOy) / PX - sF[1] * r0 * 0.7;
		sCentre[2] = (oz - fOz) / PX - sF[2] * r0 * 0.7;
		double thick = c.slash != null ? c.slash.thick() : 14, depth = c.slash != null ? c.slash.depth() : 20;
		// With r0 = 30 this is reach + 9 wave units: the centre starts 0.7 * r0 behind the blade
		// and the arc leads its centre by r0, so the arc front passes the target before the wave
		// stops.
		double distance = reach - r0 * 0.3 + r0 * 0.6; // fly a little past the target
		shape(r0, thick, depth, 62, distance, 0.30, 0.42, 1.15, false);
		// Clamped below 1 so the inversion stays inside the fly time. Because distance overshoots
		// the reach by 0.6 * r0, frac is normally already below 1.
		double frac = Math.min(0.999, (reach - r0 * 0.3) / distance);
		// Inverts the fly curve along = sDist * (1 - (1 - u)^1.6) used in waveAt. For example frac
		// = 0.5 gives u = 1 - 0.5^(1/0.625), about 0.67, so with sFly = 0.30 the wave reaches the
		// target about 0.2 s after release.
		hitAt = c.release + (1 - Math.pow(1 - frac, 1 / 1.6)) * sFly; // inverse of the fly curve in waveAt
		target[0] = gx - fOx; target[1] = gy - fOy; target[2] = gz - fOz;
		hasTarget = true;
	}

	/** Stores the wave shape and builds its sweep axis sX and normal sN from the cut direction. */
	private void shape(double radius, double thick, double depth, double half, double distance,
			double fly, double length, double grow, boolean rise) {
		sR = radius; sThick = thick; sDepth = depth; sHalf = half; sDist = distance; sFly = fly; sLen = length; sGrow = grow; sRise = rise;
		// sX = sCut with its sF component removed; falls back to straight up when degenerate
		double d = sCut[0] * sF[0] + sCut[1] * sF[1] + sCut[2] * sF[2];
		double xx = sCut[0] - sF[0] * d, xy = sCut[1] - sF[1] * d, xz = sCut[2] - sF[2] * d;
		double l = Math.sqrt(xx * xx + xy * xy + xz * xz);
		if (l < 1e-6) { xx = 0; xy = 1; xz = 0; l = 1; }
		sX[0] = xx / l; sX[1] = xy / l; sX[2] = xz / l;
		sN[0] = sF[1] * sX[2] - sF[2] * sX[1];
		sN[1] = sF[2] * sX[0] - sF[0] * sX[2];
		sN[2] = sF[0] * sX[1] - sF[1] * sX[0];
		hasWave = true;
	}

	/** Fixes the pillar foot at the target (or just ahead of the owner), planted on the ground. */
	private void freeze(ClientLevel level, float partial) {
		frozen = true;
		// Clamped to the move length so the pose query never goes past the recorded samples.
		cast.at(Math.min(freezeAt, move.length));
		Vec3 aim = cast.target(partial);
		double x, y, z;
		if (aim != null) { x = aim.x; y = aim.y; z = aim.z; }
		else { x = cast.wx(0, -1.1); y = cast.groundY + 1; z = cast.wz(0, -1.1); }
		pFootX = x; pFootZ = z;
		// The foot is snapped to the ground below the aim point. It then stays fixed, so the
		// pillar does not follow a target that moves later.
		pFootY = ZangetsuReduxClient.groundBelow(level, x, y, z, 10, cast.groundY);
		// This is the owner's local X axis at freeze time. The cross bands run along it.
		pSideX = cast.tc; pSideZ = -cast.ts; // owner's sideways axis
	}

	/** Computes the wave's centre, radius, thickness, depth and half-angle at {@code age}. */
	private void waveAt(double age) {
		double u = Math.min(1, age / sFly);
		double along = sDist * (1 - Math.pow(1 - u, 1.6));
		// Size envelope: the wave pops from 0.55 to a 1.05 overshoot in 0.08 s, settles back to 1
		// by 0.16 s, then eases toward sGrow by sLen.
		double g = age < 0.08 ? 0.55 + 0.5 * (age / 0.08)
			: age < 0.16 ? 1.05 - 0.05 * ((age - 0.08) / 0.08) : 1 + (sGrow - 1) * smooth(0.16, sLen, age);
		// Rising waves start 0.8 radius lower and lift to their resting height over the first 0.14
		// s.
		double lift = sRise ? -sR * 0.8 * (1 - smooth(0, 0.14, age)) : 0;
		wOx = sCentre[0] + sF[0] * along;
		wOy = sCentre[1] + sF[1] * along + lift;
		wOz = sCentre[2] + sF[2] * along;
		wR = sR * g; wThick = sThick * g * 1.25; wDepth = sDepth * g * 2.4;
		wHalf = Math.toRadians(sHalf);
	}

	/** Where the wave arc crosses the ground plane; false when it does not. */
	private boolean groundPoint() {
		if (Math.abs(sX[1]) < 0.05) return false; // sweep nearly horizontal: no ground crossing
		// Solves wOy + wR * sX[1] * sin(th) = 0, the arc angle at which the arc reaches height 0
		// in wave space, which is ground level at the frame origin.
		double sin = -wOy / (wR * sX[1]);
		// The crossing must lie within the arc's +/- wHalf span, otherwise the arc does not touch
		// the ground.
		if (Math.abs(sin) > Math.sin(wHalf)) return false;
		double th = Math.asin(sin), cos = Math.cos(th);
		gpX = wOx + sF[0] * wR * cos + sX[0] * wR * sin;
		gpZ = wOz + sF[2] * wR * cos + sX[2] * wR * sin;
		gpY = 0;
		return true;
	}

	private double fwx(double px, double pz) { return fOx + (fC * px + fS * pz) * PX; }
	private double fwy(double py) { return fOy + py * PX; }
	private double fwz(double px, double pz) { return fOz + (-fS * px + fC * pz) * PX; }
	private double fdx(double x, double z) { return fC * x + fS * z; }
	private double fdz(double x, double z) { return -fS * x + fC * z; }

	/**
	 * Samples are stored at 120 per second, so time t maps to sample round(t * 120), clamped to
	 * the valid range.
	 */
	private int nearest(double t) { return Math.clamp(Math.round(t * 120), 0, move.samples - 1); }

	// world position of blade fraction f (0 = base, 1 = tip) at sample k, using the cast's current pose
	private double bladeX(int k, double f) {
		double mx = move.base[k * 3] + (move.tip[k * 3] - move.base[k * 3]) * f;
		double mz = move.base[k * 3 + 2] + (move.tip[k * 3 + 2] - move.base[k * 3 + 2]) * f;
		return cast.wx(mx, mz);
	}

	private double bladeY(int k, double f) { return cast.wy(move.base[k * 3 + 1] + (move.tip[k * 3 + 1] - move.base[k * 3 + 1]) * f); }

	private double bladeZ(int k, double f) {
		double mx = move.base[k * 3] + (move.tip[k * 3] - move.base[k * 3]) * f;
		double mz = move.base[k * 3 + 2] + (move.tip[k * 3 + 2] - move.base[k * 3 + 2]) * f;
		return cast.wz(mx, mz);
	}

	/** World position of blade fraction {@code f} (0 = base, 1 = tip) at sample {@code k}. */
	private void blade(int k, double f, double[] out) {
		cast.at(k / 120.0);
		out[0] = bladeX(k, f);
		out[1] = bladeY(k, f);
		out[2] = bladeZ(k, f);
	}

	// ---- aura: inflated box shells around the blade ---------------------

	private static final double[] SHELLS = {0.8, 2.0, 3.6, 5.6}; // shell inflation per layer, in aura cells
	private static final int[][] FACES = {
		{1, 3, 7, 5}, {0, 4, 6, 2}, {2, 6, 7, 3}, {0, 1, 5, 4}, {4, 5, 7, 6}, {0, 2, 3, 1}};

	private void aura(double T, double k) {
		// interpolate the blade frame between the two samples around T
		double fi = Math.clamp(T * 120.0, 0, move.samples - 1);
		int i0 = (int) Math.floor(fi), i1 = Math.min(move.samples - 1, i0 + 1);
		double f = fi - i0;
		double ox = lerp(move.origin, i0, i1, 0, f), oy = lerp(move.origin, i0, i1, 1, f), oz = lerp(move.origin, i0, i1, 2, f);
		double xx = lerp(move.axisX, i0, i1, 0, f), xy = lerp(move.axisX, i0, i1, 1, f), xz = lerp(move.axisX, i0, i1, 2, f);
		double yx = lerp(move.axisY, i0, i1, 0, f), yy = lerp(move.axisY, i0, i1, 1, f), yz = lerp(move.axisY, i0, i1, 2, f);
		double zx = lerp(move.axisZ, i0, i1, 0, f), zy = lerp(move.axisZ, i0, i1, 1, f), zz = lerp(move.axisZ, i0, i1, 2, f);
		// up vector from the frame's axes, sign-corrected by the frame's determinant
		double r0y = yz * zx - yx * zz, r1y = zz * xx - zx * xz, r2y = xz * yx - xx * yz;
		double ul = Math.sqrt(r0y * r0y + r1y * r1y + r2y * r2y);
		double det = xx * (yy * zz - yz * zy) - xy * (yx * zz - yz * zx) + xz * (yx * zy - yy * zx);
		float upX = 0, upY = 1, upZ = 0; // degenerate frame: keep world up
		if (ul > 1e-12) {
			double sgn = det < 0 ? -1 : 1;
			upX = (float) (r0y / ul * sgn); upY = (float) (r1y / ul * sgn); upZ = (float) (r2y / ul * sgn);
		}
		cast.at(T);
		double[] boxes = move.auraBoxes;
		// The cell size goes to the shader in 1/256 units; for example auraCell = 0.125 gives
		// param 32.
		int param = (int) Math.round(auraCell * 256.0);
		int mat = 4 | dark;
		for (int layer = 0; layer < SHELLS.length; layer++) {
			// Each layer inflates the box half-extents; divided by 2.6, layer 0 grows them by
			// about 0.31 cells and layer 3 by about 2.15 cells.
			double inf = SHELLS[layer] * auraCell / 2.6;
			double layer01 = layer / (double) (SHELLS.length - 1);
			// box = [cx,cy,cz, (ex,ey,ez,half)*3]: centre plus three axis directions with half-extents
			for (int b = 0; b + 15 <= boxes.length; b += 15) {
				for (int kk = 0; kk < 8; kk++) {
					double lx = boxes[b], ly = boxes[b + 1], lz = boxes[b + 2];
					for (int a = 0; a < 3; a++) {
						// Bit a of kk picks the sign along axis a, so kk from 0 to 7 enumerates
						// the 8 box corners. FACES indexes those corners.
						double s = ((kk >> a) & 1) != 0 ? 1 : -1;
						double h = (boxes[b + 3 + a * 4 + 3] + inf) * s;
						lx += boxes[b + 3 + a * 4] * h;
						ly += boxes[b + 3 + a * 4 + 1] * h;
						lz += boxes[b + 3 + a * 4 + 2] * h;
					}
					corner[kk * 3] = lx; corner[kk * 3 + 1] = ly; corner[kk * 3 + 2] = lz;
					// blade-local -> move space -> world
					double mx = ox + xx * lx + yx * ly + zx * lz;
					double my = oy + xy * lx + yy * ly + zy * lz;
					double mz = oz + xz * lx + yz * ly + zz * lz;
					cornerW[kk * 3] = cast.wx(mx, mz);
					cornerW[kk * 3 + 1] = cast.wy(my);
					cornerW[kk * 3 + 2] = cast.wz(mx, mz);
				}
				for (int[] face : FACES) {
					// When the batch is full, the whole aura stops for this frame rather than
					// emitting partial faces.
					if (!ZangetsuReduxBatch.room(false, 4)) return;
					for (int q : face) ZangetsuReduxBatch.vertex(false,
						cornerW[q * 3], cornerW[q * 3 + 1], cornerW[q * 3 + 2],
						rgb, k, corner[q * 3], corner[q * 3 + 1], corner[q * 3 + 2] * 32.0, layer01 * 1000.0, mat, param, upX, upY, upZ);
				}
			}
		}
	}

	private static double lerp(double[] a, int i0, int i1, int axis, double f) {
		return a[i0 * 3 + axis] + (a[i1 * 3 + axis] - a[i0 * 3 + axis]) * f;
	}

	// ---- trail: swept quads behind the blade ----------------------------

	private void trail(double T) {
		// Only the last 0.42 s of the blade sweep is shown, clipped to the trail window and the
		// cut. Age is normalised by the same 0.42.
		double rate = 120, from = Math.max(c.trailFrom, T - 0.42), to = Math.min(Math.min(T, c.trailTo), cast.cut);
		// The 1e-6 bias keeps sample times that lie exactly on from or to from being lost to
		// rounding.
		int k0 = (int) Math.ceil(from * rate - 1e-6), k1 = (int) Math.floor(to * rate + 1e-6);
		k0 = Math.max(0, k0);
		k1 = Math.min(move.samples - 1, k1);
		int n = k1 - k0 + 1;
		// A swept quad needs at least two samples.
		if (n < 2) return;
		// The texture repeat count scales with sample count, with a minimum of 8, in 1/16 units;
		// for example 30 samples give 45 * 16 = 720.
		int param = (int) Math.round(Math.max(8, n * 1.5) * 16.0);
		int mat = 3 | dark;
		double pix = 0, piy = 0, piz = 0, pox = 0, poy = 0, poz = 0, pAge = 0, pAlong = 0;
		for (int k = k0; k <= k1; k++) {
			double t = k / rate, age = (T - t) / 0.42, along = (double) (k - k0) / (n - 1);
			cast.at(t);
			double ix = bladeX(k, 0.55), iy = bladeY(k, 0.55), iz = bladeZ(k, 0.55);
			double ox = bladeX(k, 1.05), oy = bladeY(k, 1.05), oz = bladeZ(k, 1.05);
			// The first sample only seeds the previous edge. Quads join each sample to the one
			// before it.
			if (k > k0 && ZangetsuReduxBatch.room(false, 4)) {
				// u = age, v = inner (0) to outer (1) edge, along normalised over the whole trail
				ZangetsuReduxBatch.vertex(false, pix, piy, piz, rgb, 1, pAge, 0, pAlong * 32767.0, 0, mat, param, 0, 1, 0);
				ZangetsuReduxBatch.vertex(false, ix, iy, iz, rgb, 1, age, 0, along * 32767.0, 0, mat, param, 0, 1, 0);
				ZangetsuReduxBatch.vertex(false, ox, oy, oz, rgb, 1, age, 1, along * 32767.0, 0, mat, param, 0, 1, 0);
				ZangetsuReduxBatch.vertex(false, pox, poy, poz, rgb, 1, pAge, 1, pAlong * 32767.0, 0, mat, param, 0, 1, 0);
			}
			pix = ix; piy = iy; piz = iz; pox = ox; poy = oy; poz = oz; pAge = age; pAlong = along;
		}
	}

	// ---- body emitters: the release wave, the bow wake ------------------

	/** The flying wave: a front face and a cross-section band along the arc. */
	private void body(double age) {
		waveAt(age);
		double fade = smooth(sLen * 0.6, sLen, age);
		// Cell counts are packed into param: U in the low 10 bits (at most 1023) and V in bits 10
		// and up (8 to 63).
		int cellsU = (int) Math.min(1023, Math.round(wR * 2 * wHalf / 2));
		int cellsV = (int) Math.min(63, Math.max(8, Math.round(wThick / 2)));
		int param = cellsU | (cellsV << 10);
		final int NU = 96;
		for (int i = 0; i <= NU; i++) {
			double u = -1 + 2 * i / (double) NU, th = u * wHalf;
			// The profile is 0 at both ends, where u = +/-1, so the face and the band both pinch
			// to a point at the arc tips.
			uProf[i] = Math.pow(Math.max(0, 1 - u * u), 0.6); // fattest in the middle, pinched at the ends
			uCos[i] = Math.cos(th);
			uSin[i] = Math.sin(th);
		}
		for (int kind = 0; kind < 2; kind++) {
			int mat = (kind == 0 ? 1 : 2) | dark;
			// 96 x 24 quads for each of the two kinds. The loop returns early, with the mesh
			// partly drawn, once the batch is full.
			for (int i = 0; i < NU; i++) for (int j = 0; j < 24; j++) {
				if (!ZangetsuReduxBatch.room(false, 4)) return;
				bodyVertex(kind, i, j, mat, param, fade);
				bodyVertex(kind, i + 1, j, mat, param, fade);
				bodyVertex(kind, i + 1, j + 1, mat, param, fade);
				bodyVertex(kind, i, j + 1, mat, param, fade);
			}
		}
	}

	private void bodyVertex(int kind, int i, int j, int mat, int param, double fade) {
		double u = -1 + 2 * i / 96.0;
		double prof = uProf[i], rx = sF[0] * uCos[i] + sX[0] * uSin[i], ry = sF[1] * uCos[i] + sX[1] * uSin[i], rz = sF[2] * uCos[i] + sX[2] * uSin[i];
		double v, px, py, pz;
		if (kind == 0) {
			// face: v = 0 outer rim .. 1 inner edge, pulled slightly back along the fly direction
			v = j / 24.0;
			double r = wR * (1 - v * (wThick / wR) * prof);
			double back = v * wThick * 0.3 * prof;
			px = wOx + rx * r - sF[0] * back;
			py = wOy + ry * r - sF[1] * back;
			pz = wOz + rz * r - sF[2] * back;
		} else {
			// band: v = -1 .. 1 across the depth along the arc normal
			v = -1 + 2 * j / 24.0;
			double across = v * wDepth * 0.5 * prof;
			px = wOx + rx * wR + sN[0] * across;
			py = wOy + ry * wR + sN[1] * across;
			pz = wOz + rz * wR + sN[2] * across;
		}
		ZangetsuReduxBatch.vertex(false, fwx(px, pz), fwy(py), fwz(px, pz),
			rgb, fade, u, v, py * 16.0, 0, mat, param, 0, 1, 0);
	}

	/** Pillar at the frozen foot: a bulging column plus spinning tilted rings. */
	private void pillar(double pAge, double clock) {
		ZangetsuReduxManifest.Pillar P = c.pillar;
		double up = smooth(0, 0.18, pAge);
		double H = P.height() * (0.25 + 0.75 * up), fade = smooth(0.55, 1, pAge);
		int NA = 36, NV = 22;
		int mat = 9 | dark;
		for (int i = 0; i < NA; i++) for (int j = 0; j < NV; j++) {
			if (!ZangetsuReduxBatch.room(false, 4)) return;
			pillarVertex(i, j, NA, NV, up, H, fade, mat);
			pillarVertex(i + 1, j, NA, NV, up, H, fade, mat);
			pillarVertex(i + 1, j + 1, NA, NV, up, H, fade, mat);
			pillarVertex(i, j + 1, NA, NV, up, H, fade, mat);
		}
		// rings climb the column, alternate spin direction, each with its own tilt
		int ringMat = 0xa | dark;
		for (int k = 0; k < P.rings(); k++) {
			// The mod-1 term cycles each ring upward through 12% to 92% of the height. Rings are
			// spread evenly by k / rings.
			double h = H * (0.12 + 0.8 * ((k / (double) P.rings() + pAge * 0.6) % 1));
			double r0 = P.radius() * (1.6 + 0.9 * hash(k, 301)) * (0.6 + 0.6 * up);
			double w = 0.28 + hash(k, 302) * 0.15, tilt = (hash(k, 303) - 0.5) * 0.5;
			double spin = clock * (2.0 + hash(k, 304) * 2.0) * ((k % 2) != 0 ? 1 : -1);
			for (int i = 0; i < NA; i++) {
				if (!ZangetsuReduxBatch.room(false, 4)) return;
				ringVertex(i, 0, NA, spin, r0, w, h, tilt, fade, ringMat);
				ringVertex(i + 1, 0, NA, spin, r0, w, h, tilt, fade, ringMat);
				ringVertex(i + 1, 1, NA, spin, r0, w, h, tilt, fade, ringMat);
				ringVertex(i, 1, NA, spin, r0, w, h, tilt, fade, ringMat);
			}
		}
	}

	private void pillarVertex(int i, int j, int NA, int NV, double up, double H, double fade, int mat) {
		ZangetsuReduxManifest.Pillar P = c.pillar;
		double a = i / (double) NA * Math.PI * 2, v = j / (double) NV;
		double r = P.radius() * (0.55 + 0.6 * Math.sin(Math.min(1, v * 1.15) * Math.PI * 0.8)) * (0.5 + 0.5 * up);
		ZangetsuReduxBatch.vertex(false, pFootX + Math.cos(a) * r, pFootY + v * H,
			pFootZ + Math.sin(a) * r, rgb, fade, a * r, v * H, i / (double) NA * 32767.0,
			v * 32767.0, mat, 0, 0, 1, 0);
	}

	/** One vertex of a tilted ring band: {@code e} selects the inner (0) or outer (1) edge. */
	private void ringVertex(int i, int e, int NA, double spin, double r0, double w, double h,
			double tilt, double fade, int mat) {
		double a = i / (double) NA * Math.PI * 2 + spin, rr = r0 + (e - 0.5) * w;
		ZangetsuReduxBatch.vertex(false, pFootX + Math.cos(a) * rr,
			pFootY + h + Math.sin(a) * rr * tilt, pFootZ + Math.sin(a) * rr,
			rgb, fade, a * rr, e * w, i / (double) NA * 32767.0,
			e * 32767, mat, 0, 0, 1, 0);
	}

	/** Bow wake: two ground-level sheets spreading back from the wave's ground point. */
	private void bowWake(double waveAge) {
		ZangetsuReduxManifest.BowWake W = c.bowWake;
		waveAt(waveAge);
		// apex where the arc meets the ground, else a point along the fly direction
		double fpx, fpz;
		if (groundPoint()) { fpx = gpX; fpz = gpZ; } else { fpx = wOx + sF[0] * wR * 0.8; fpz = wOz + sF[2] * wR * 0.8; }
		double apexX = fwx(fpx, fpz), apexY = fOy, apexZ = fwz(fpx, fpz);
		double Fx = fdx(sF[0], sF[2]), Fz = fdz(sF[0], sF[2]);
		double Fl = Math.sqrt(Fx * Fx + Fz * Fz);
		if (Fl < 1e-9) { Fx = 0; Fz = -1; } else { Fx /= Fl; Fz /= Fl; } // horizontal fly direction in world
		double grow = smooth(0, 0.22, waveAge);
		double L = W.len() * grow, Hh = W.height() * (0.4 + 0.6 * grow), A = Math.toRadians(W.angle());
		double fade = smooth(sLen * 0.6, sLen, waveAge);
		final int NU = 28, NV = 12;
		int mat = 8 | dark;
		for (int side = -1; side <= 1; side += 2) {
			double phi = side * A;
			double bx = -Fx, bz = -Fz; // backwards
			double Dx = bx * Math.cos(phi) + bz * Math.sin(phi), Dz = -bx * Math.sin(phi) + bz * Math.cos(phi);
			// outward direction: the arm direction with its fly-direction component removed
			double d = Dx * Fx + Dz * Fz, ox = Dx - Fx * d, oz = Dz - Fz * d, ol = Math.sqrt(ox * ox + oz * oz);
			if (ol > 1e-9) { ox /= ol; oz /= ol; }
			// arm holds two entries and arms is reset each frame, so bowWake must run at most once
			// per build.
			double[] a = arm[arms++];
			a[0] = apexX; a[1] = apexY; a[2] = apexZ;
			a[3] = Dx; a[4] = 0; a[5] = Dz;
			a[6] = ox; a[7] = 0; a[8] = oz;
			a[9] = L; a[10] = Hh;
			for (int i = 0; i < NU; i++) for (int j = 0; j < NV; j++) {
				if (!ZangetsuReduxBatch.room(false, 4)) return;
				wakeVertex(a, i, j, NU, NV, fade, mat);
				wakeVertex(a, i + 1, j, NU, NV, fade, mat);
				wakeVertex(a, i + 1, j + 1, NU, NV, fade, mat);
				wakeVertex(a, i, j + 1, NU, NV, fade, mat);
			}
		}
	}

	private void wakeVertex(double[] a, int i, int j, int NU, int NV, double fade, int mat) {
		double u = i / (double) NU, v = j / (double) NV;
		double h = a[10] * Math.pow(1 - u * 0.85, 0.8); // height falls off toward the arm's end
		double x = a[0] + a[3] * u * a[9] + a[6] * 0.35 * v * h;
		double y = a[1] + v * h + 0.01; // just above the ground
		double z = a[2] + a[5] * u * a[9] + a[8] * 0.35 * v * h;
		ZangetsuReduxBatch.vertex(false, x, y, z, rgb, fade, u * a[9],
			v * h, u * 32767.0, v * 32767.0, mat, 0, 0, 1, 0);
	}

	// ---- ground scars ---------------------------------------------------

	private Line line() {
		// Only 12 lines per frame. Once they run out, further scars are silently dropped.
		if (lineCount >= lines.length) return null;
		Line l = lines[lineCount++];
		l.reset();
		return l;
	}

	/** This frame's scar centrelines (drawn by {@link #scars}): blade on the ground, wake, ground slash, wave plough. */
	private void buildLines(double T, double waveAge) {
		lineCount = 0;
		if (!c.scars) return;
		double rate = 120, ground = cast.groundY;
		// blade tip near the ground -> one scar per contiguous run
		int k0 = Math.max(0, (int) Math.ceil(c.charge * rate - 1e-6));
		int k1 = Math.min(move.samples - 1, (int) Math.floor(Math.min(Math.min(T, c.trailTo + 0.15), cast.cut) * rate + 1e-6));
		Line run = null;
		double last = -1;
		for (int k = k0; k <= k1; k++) {
			double t = k / rate;
			cast.at(t);
			double ty = bladeY(k, 1);
			if (ty - ground >= 0.32) continue; // tip off the ground
			// A gap longer than 0.03 s, more than three samples at 120 per second, starts a new
			// scar instead of bridging the gap.
			if (run != null && t - last > 0.03) run = null;
			if (run == null) {
				run = line();
				if (run == null) break;
			}
			run.add(bladeX(k, 1), ground, bladeZ(k, 1), t);
			last = t;
		}
		// wake trace under the owner
		if (!Double.isNaN(c.wakeFrom)) {
			Line wake = line();
			if (wake != null) {
				for (int j = 0; c.wakeFrom + j / 60.0 <= Math.min(Math.min(T, c.wakeTo), cast.cut); j++) {
					double t = c.wakeFrom + j / 60.0;
					cast.at(t);
					wake.add(cast.wx(0, 0.15), ground, cast.wz(0, 0.15), t);
				}
				if (wake.n >= 2) {
					wake.width = 0.22;
				} else lineCount--;
			}
		}
		// aimed casts: a ground slash at the target once the wave arrives, along the cut direction
		if (c.groundSlash != null && hasTarget && !Double.isNaN(hitAt) && target[1] < 2 // no mark for targets high above the ground
			&& T >= hitAt && hitAt <= cast.cut) {
			ZangetsuReduxManifest.GroundSlash G = c.groundSlash;
			double d = sCut[0] * sF[0] + sCut[1] * sF[1] + sCut[2] * sF[2];
			double ax = sCut[0] - sF[0] * d, az = sCut[2] - sF[2] * d;
			if (ax * ax + az * az < 0.04) { ax = sF[0]; az = sF[2]; } // cut mostly vertical: mark along the fly direction
			double al = Math.sqrt(ax * ax + az * az);
			if (al > 1e-9) { ax /= al; az /= al; }
			Line mark = line();
			if (mark != null) {
				for (int kk = 0; kk <= 12; kk++) {
					double u = kk / 12.0, born = hitAt + u * 0.06;
					if (born > T) break;
					double lx = target[0] + ax * (u - 0.5) * G.len(), lz = target[2] + az * (u - 0.5) * G.len();
					mark.add(fOx + fdx(lx, lz), ground, fOz + fdz(lx, lz), born);
				}
				if (mark.n >= 2) {
					mark.width = G.width();
					mark.flameH = G.flameH();
				} else lineCount--;
			}
		}
		// non-aimed waves: trace where the arc has crossed the ground so far
		if (!Double.isNaN(waveAge) && hasWave && !c.aim) {
			Line plough = line();
			if (plough != null) {
				double end = Math.min(waveAge, sLen);
				// The ground crossings are recomputed from release up to the current age each
				// frame, at 60 steps per second, so the plough scar needs no state.
				for (int j = 0; j / 60.0 <= end; j++) {
					double a = j / 60.0, t = c.release + a;
					waveAt(a);
					if (groundPoint()) plough.add(fwx(gpX, gpZ), ground, fwz(gpX, gpZ), t);
				}
				if (plough.n >= 2) {
					plough.width = c.scarWidth;
					plough.flameH = c.flameH;
				} else lineCount--;
			}
		}
	}

	private void scars(double T) {
		int scarMat = 5 | dark, flameMat = 6 | dark;
		for (int li = 0; li < lineCount; li++) {
			Line l = lines[li];
			int first = 0;
			while (first < l.n && T - l.born[first] > SCAR_LIFE) first++;
			if (l.n - first < 2) continue;
			// A width of 0 or NaN falls back to the default; the same applies to the flame height.
			double width = !Double.isNaN(l.width) && l.width != 0 ? l.width : SCAR_WIDTH;
			double fh = !Double.isNaN(l.flameH) && l.flameH != 0 ? l.flameH : FLAME_H;
			// The repeat count scales with width. The default width gives 8, and 0.68 would give
			// 16.
			int sw = (int) Math.round(8 * width / SCAR_WIDTH);
			int fw = (int) Math.round(10 * fh / FLAME_H);
			double dist = 0, pX = 0, pY = 0, pZ = 0, pSx = 0, pSz = 0, pAge = 0, pDist = 0;
			for (int i = first; i < l.n; i++) {
				// The tangent uses the neighbours on both sides, clamped at the ends, so joints
				// between segments share one side offset.
				int prev = Math.max(first, i - 1), next = Math.min(l.n - 1, i + 1);
				double dx = l.x[next] - l.x[prev], dz = l.z[next] - l.z[prev], dl = Math.sqrt(dx * dx + dz * dz);
				if (dl < 1e-5) { dx = 0; dz = 1; } else { dx /= dl; dz /= dl; }
				if (i > first) {
					double ex = l.x[i] - l.x[i - 1], ey = l.y[i] - l.y[i - 1], ez = l.z[i] - l.z[i - 1];
					dist += Math.sqrt(ex * ex + ey * ey + ez * ez);
				}
				double sx = -dz * width * 0.5, sz = dx * width * 0.5;
				double age = (T - l.born[i]) / SCAR_LIFE;
				double ox = l.x[i], oy = l.y[i] + 0.012, oz = l.z[i];
				if (i > first && ZangetsuReduxBatch.room(false, 8)) {
					// flat scar ribbon on the ground
					ZangetsuReduxBatch.vertex(false, pX - pSx, pY, pZ - pSz, rgb, 1, pDist, -1, pAge * 8192.0, 0, scarMat, sw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, ox - sx, oy, oz - sz, rgb, 1, dist, -1, age * 8192.0, 0, scarMat, sw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, ox + sx, oy, oz + sz, rgb, 1, dist, 1, age * 8192.0, 0, scarMat, sw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, pX + pSx, pY, pZ + pSz, rgb, 1, pDist, 1, pAge * 8192.0, 0, scarMat, sw, 0, 1, 0);
					// flame wall: thin ribbon up the centreline
					ZangetsuReduxBatch.vertex(false, pX, pY, pZ, rgb, 1, pDist, 0, pAge * 8192.0, 0, flameMat, fw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, ox, oy, oz, rgb, 1, dist, 0, age * 8192.0, 0, flameMat, fw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, ox, oy + fh, oz, rgb, 1, dist, 1, age * 8192.0, 0, flameMat, fw, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, pX, pY + fh, pZ, rgb, 1, pDist, 1, pAge * 8192.0, 0, flameMat, fw, 0, 1, 0);
				}
				pX = ox; pY = oy; pZ = oz; pSx = sx; pSz = sz; pAge = age; pDist = dist;
			}
		}
	}

	// ---- rings: expanding ground discs with a flame wall at the front ----

	private void rings(double T) {
		if (c.rings.length == 0) return;
		final int NA = 48, NR = 12;
		int mat = 7 | dark, flameMat = 6 | dark;
		for (ZangetsuReduxManifest.Ring g : c.rings) {
			double age = (T - g.at()) / g.life();
			if (age < 0 || age > 1 || g.at() > cast.cut) continue;
			cast.at(g.at());
			double cx, cz;
			if (g.impact()) { // centred on the blade tip at release
				int k = nearest(c.release);
				cx = cast.wx(move.tip[k * 3], move.tip[k * 3 + 2]); cz = cast.wz(move.tip[k * 3], move.tip[k * 3 + 2]);
			} else { cx = cast.wx(0, 0.2); cz = cast.wz(0, 0.2); }
			double cy = cast.groundY;
			// The front eases out to the full radius g.r() by age 1/1.6, about 0.625 of the life,
			// then holds.
			double front = g.r() * (1 - Math.pow(1 - Math.min(1, age * 1.6), 2.4));
			double reach = front + 0.30 * g.r() / 3.0; // disc extends a little past the front
			for (int i = 0; i < NA; i++) for (int j = 0; j < NR; j++) {
				if (!ZangetsuReduxBatch.room(false, 4)) return;
				ringGround(cx, cy, cz, i, j, NA, NR, reach, age, front, g.r(), mat);
				ringGround(cx, cy, cz, i + 1, j, NA, NR, reach, age, front, g.r(), mat);
				ringGround(cx, cy, cz, i + 1, j + 1, NA, NR, reach, age, front, g.r(), mat);
				ringGround(cx, cy, cz, i, j + 1, NA, NR, reach, age, front, g.r(), mat);
			}
			// flame wall riding the front
			if (age < 0.7) {
				double h = 0.7 * (g.r() / 3.0) * 1.5, fa = age / 0.7;
				for (int i = 1; i <= NA; i++) {
					if (!ZangetsuReduxBatch.room(false, 4)) return;
					double a0 = (i - 1) / (double) NA * Math.PI * 2, a1 = i / (double) NA * Math.PI * 2;
					double x0 = cx + Math.cos(a0) * front, z0 = cz + Math.sin(a0) * front;
					double x1 = cx + Math.cos(a1) * front, z1 = cz + Math.sin(a1) * front;
					ZangetsuReduxBatch.vertex(false, x0, cy + 0.012, z0, rgb, 1, a0 * front, 0, fa * 8192.0, 0, flameMat, 10, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, x1, cy + 0.012, z1, rgb, 1, a1 * front, 0, fa * 8192.0, 0, flameMat, 10, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, x1, cy + 0.012 + h, z1, rgb, 1, a1 * front, 1, fa * 8192.0, 0, flameMat, 10, 0, 1, 0);
					ZangetsuReduxBatch.vertex(false, x0, cy + 0.012 + h, z0, rgb, 1, a0 * front, 1, fa * 8192.0, 0, flameMat, 10, 0, 1, 0);
				}
			}
		}
	}

	private void ringGround(double cx, double cy, double cz, int i, int j, int NA, int NR,
			double reach, double age, double front, double full, int mat) {
		double a = i / (double) NA * Math.PI * 2, rr = j / (double) NR * reach;
		double lx = Math.cos(a) * rr, lz = Math.sin(a) * rr;
		ZangetsuReduxBatch.vertex(false, cx + lx, cy + 0.016, cz + lz, rgb, age, lx, lz,
			front * 4096.0, full * 4096.0, mat, 0, 0, 1, 0);
	}

	// ---- sparks ---------------------------------------------------------

	private void sparks(double T, double auraK, double waveAge, boolean body) {
		int mat = 0xc | dark;
		double rate = 120;
		if (auraK > 0.05) for (int i = 0; i < 40; i++) { // charge sparks off the blade
			double born = c.charge + hash(i, 31) * (c.release + 0.3 - c.charge), age = T - born;
			double life = 0.12 + hash(i, 32) * 0.16;
			if (age < 0 || age > life || born > cast.cut) continue;
			int k = nearest(born);
			double f = 0.15 + hash(i, 33) * 0.9;
			blade(k, f, v3);
			double dx = hash(i, 34) - 0.5, dy = 0.6 + hash(i, 35), dz = hash(i, 36) - 0.5;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			fling(v3[0], v3[1], v3[2], dx / dl, dy / dl, dz / dl, 2.5 + hash(i, 37) * 4.0, age, 7.0, 1.0, life, mat, SPARK_HALF);
		}
		for (int i = 0; i < 46; i++) { // sparks thrown off the blade during the trail window
			double born = c.trailFrom + hash(i, 1) * (c.trailTo - c.trailFrom) * 0.7, age = T - born;
			double life = 0.18 + hash(i, 2) * 0.22;
			if (age < 0 || age > life || born > cast.cut) continue;
			int k = nearest(born), kn = nearest(born + 0.02);
			// base direction: the tip's motion over the next 0.02s
			blade(kn, 1, v3b);
			blade(k, 1, v3);
			double dx = v3b[0] - v3[0], dy = v3b[1] - v3[1], dz = v3b[2] - v3[2], dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dl > 1e-9) { dx /= dl; dy /= dl; dz /= dl; } else { dx = dy = dz = 0; }
			dx += (hash(i, 3) - 0.5) * 0.9;
			dy += (hash(i, 4) - 0.3) * 0.9;
			dz += (hash(i, 5) - 0.5) * 0.9;
			dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dl < 1e-9) continue;
			blade(k, 1 - hash(i, 7) * 0.4, v3); // spawn along the outer part of the blade
			fling(v3[0], v3[1], v3[2], dx / dl, dy / dl, dz / dl, 4 + hash(i, 6) * 7, age, 6, 3, life, mat, SPARK_HALF);
		}
		double mult = c.fx != null ? c.fx.sparks() : 1;
		for (int li = 0; li < lineCount; li++) {
			Line l = lines[li];
			for (int i = 0; i < Math.round(24 * mult); i++) { // sparks rising off the scars
				// Some scar points are sampled. The li salt makes each line pick different points.
				int p = (int) Math.floor(hash(i, 41 + li) * l.n);
				if (p >= l.n) continue;
				double born = l.born[p] + hash(i, 42) * 0.5, age = T - born;
				double life = 0.25 + hash(i, 43) * 0.3;
				if (age < 0 || age > life) continue;
				double dx = (hash(i, 44) - 0.5) * 0.7, dz = (hash(i, 45) - 0.5) * 0.7, dl = Math.sqrt(dx * dx + 1 + dz * dz);
				fling(l.x[p], cast.groundY + 0.03, l.z[p], dx / dl, 1 / dl, dz / dl, 2 + hash(i, 46) * 3.5, age, 5, 2.5, life, mat, SPARK_HALF);
			}
		}
		// clash sparks off the blade
		if (c.clash != null) {
			for (int i = 0; i < c.clash.n(); i++) {
				double born = c.clash.at() + hash(i, 81) * 0.06, age = T - born;
				double life = 0.18 + hash(i, 82) * 0.25;
				if (age < 0 || age > life || born > cast.cut) continue;
				int k = nearest(born);
				double f = 0.3 + hash(i, 83) * 0.5;
				blade(k, f, v3);
				double mx = (hash(i, 84) - 0.5) * 1.6, my = 0.2 + hash(i, 85) * 0.9, mz = -0.4 - hash(i, 86) * 0.8;
				double dl = Math.sqrt(mx * mx + my * my + mz * mz);
				// owner-local XZ -> world
				double dx = cast.tc * mx + cast.ts * mz, dz = -cast.ts * mx + cast.tc * mz;
				fling(v3[0], v3[1], v3[2], dx / dl, my / dl, dz / dl, 4 + hash(i, 87) * 8, age, 6, 3, life, mat, SPARK_HALF);
			}
		}
		// release burst: ground sparks fanning out under the blade tip
		if (c.burst > 0 && c.release <= cast.cut) {
			int k = nearest(c.release); cast.at(c.release);
			double ix = cast.wx(move.tip[k * 3], move.tip[k * 3 + 2]), iz = cast.wz(move.tip[k * 3], move.tip[k * 3 + 2]);
			for (int i = 0; i < c.burst; i++) {
				double born = c.release + hash(i, 51) * 0.12, age = T - born;
				double life = 0.3 + hash(i, 52) * 0.4;
				if (age < 0 || age > life) continue;
				double a = hash(i, 53) * Math.PI * 2, up = 0.5 + hash(i, 54) * 1.6;
				double dx = Math.cos(a), dz = Math.sin(a), dl = Math.sqrt(dx * dx + up * up + dz * dz);
				fling(ix, cast.groundY + 0.05, iz, dx / dl, up / dl, dz / dl, 4 + hash(i, 55) * 9, age, 5, 4, life, mat, SPARK_HALF);
			}
		}
		// wake sparks: from the blade or the owner's body, streaking along the owner's local +Z
		if (!Double.isNaN(c.wakeFrom)) for (int i = 0; i < 70; i++) {
			double born = c.wakeFrom + hash(i, 61) * (c.wakeTo - c.wakeFrom + 0.04), age = T - born;
			double life = 0.10 + hash(i, 62) * 0.16;
			if (age < 0 || age > life || born > cast.cut) continue;
			int k = nearest(born);
			double ax, ay, az;
			if (hash(i, 63) < 0.5) {
				double f = hash(i, 64);
				ax = move.base[k * 3] + (move.tip[k * 3] - move.base[k * 3]) * f;
				ay = move.base[k * 3 + 1] + (move.tip[k * 3 + 1] - move.base[k * 3 + 1]) * f;
				az = move.base[k * 3 + 2] + (move.tip[k * 3 + 2] - move.base[k * 3 + 2]) * f;
			} else {
				ax = (hash(i, 65) - 0.5) * 0.7;
				ay = 0.1 + hash(i, 66) * 1.7;
				az = (hash(i, 67) - 0.5) * 0.5;
			}
			cast.at(born); // pose at the spawn time
			double mx = (hash(i, 68) - 0.5) * 0.25, my = (hash(i, 69) - 0.4) * 0.2, mz = 1;
			double dl = Math.sqrt(mx * mx + my * my + mz * mz);
			fling(cast.wx(ax, az), cast.wy(ay), cast.wz(ax, az),
				(cast.tc * mx + cast.ts * mz) / dl, my / dl, (-cast.ts * mx + cast.tc * mz) / dl, 8 + hash(i, 70) * 10, age, 6, 0.5, life, mat, SPARK_HALF);
		}
		if (body) for (int i = 0; i < Math.round(90 * mult); i++) { // spray off the wave crest
			// Spawn times are spread over the wave's life so far, capped at 85% of sLen. Each
			// particle's position is then computed in closed form from its own age.
			double born = hash(i, 11) * Math.min(waveAge, sLen * 0.85), age = waveAge - born;
			double life = 0.25 + hash(i, 12) * 0.35;
			if (age < 0 || age > life) continue;
			waveAt(born);
			// 45% spawn near the two ends of the arc, the rest anywhere along it
			double uu = hash(i, 13) < 0.45 ? Math.signum(hash(i, 14) - 0.5) * (0.75 + 0.25 * hash(i, 15)) : hash(i, 14) * 2 - 1;
			double th = uu * wHalf, co = Math.cos(th), si = Math.sin(th);
			double rx = sF[0] * co + sX[0] * si, ry = sF[1] * co + sX[1] * si, rz = sF[2] * co + sX[2] * si;
			double rr = wR * (1 - hash(i, 16) * 0.3), nn = (hash(i, 17) - 0.5) * wDepth;
			double ax = wOx + rx * rr + sN[0] * nn, ay = wOy + ry * rr + sN[1] * nn, az = wOz + rz * rr + sN[2] * nn;
			// Spray below ground level in wave space is skipped.
			if (ay < 0) continue;
			// outward along the arc radius, pulled back against the fly direction, with sideways spread
			double n18 = (hash(i, 18) - 0.5) * 0.9;
			double dx = rx * 0.6 - sF[0] * 0.8 + sN[0] * n18, dy = ry * 0.6 - sF[1] * 0.8 + sN[1] * n18, dz = rz * 0.6 - sF[2] * 0.8 + sN[2] * n18;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			dx /= dl; dy /= dl; dz /= dl;
			// drag-decelerated motion: v = V*exp(-5t), distance = V/5*(1-exp(-5t))
			double speed = 120 + hash(i, 19) * 260, kk = 5, d = speed / kk * (1 - Math.exp(-kk * age)), v = speed * Math.exp(-kk * age);
			double hx = ax + dx * d, hy = ay + dy * d, hz = az + dz * d;
			double tail = Math.max(4, v * 0.04);
			streak(fwx(hx, hz), fwy(hy), fwz(hx, hz), fwx(hx - dx * tail, hz - dz * tail), fwy(hy - dy * tail), fwz(hx - dx * tail, hz - dz * tail), SPARK_HALF, 1 - age / life, (1 - age / life) * 0.6, mat);
		}
	}

	/**
	 * Ballistic streak particle: drag-decelerated travel along the direction plus a fall term,
	 * with a tail trailing back along the direction, its length proportional to current speed.
	 */
	private void fling(double ax, double ay, double az, double dx, double dy, double dz, double speed,
			double age, double drag, double fall, double life, int mat, double half) {
		// The same drag model with a gravity term fall * age^2. The tail length follows the
		// current speed, with a minimum of 0.05 blocks.
		double d = speed / drag * (1 - Math.exp(-drag * age));
		double hx = ax + dx * d, hy = ay + dy * d - fall * age * age, hz = az + dz * d;
		double tail = Math.max(0.05, speed * Math.exp(-drag * age) * 0.035);
		double b = 1 - age / life;
		streak(hx, hy, hz, hx - dx * tail, hy - dy * tail, hz - dz * tail, half, b, b * 0.6, mat);
	}

	/** Camera-facing quad from a to b with half-width {@code half} and per-end brightness. */
	private void streak(double ax, double ay, double az, double bx, double by, double bz,
			double half, double brightA, double brightB, int mat) {
		if (!ZangetsuReduxBatch.room(false, 4)) return;
		double dx = bx - ax, dy = by - ay, dz = bz - az;
		// axis projected onto the camera's right/up plane; the quad widens perpendicular to it
		double sx = dx * ZangetsuReduxBatch.rightX + dy * ZangetsuReduxBatch.rightY + dz * ZangetsuReduxBatch.rightZ;
		double sy = dx * ZangetsuReduxBatch.upX + dy * ZangetsuReduxBatch.upY + dz * ZangetsuReduxBatch.upZ;
		double l = Math.sqrt(sx * sx + sy * sy);
		if (l < 1e-9) { sx = 1; sy = 0; } else { sx /= l; sy /= l; }
		double ox = (ZangetsuReduxBatch.rightX * -sy + ZangetsuReduxBatch.upX * sx) * half;
		double oy = (ZangetsuReduxBatch.rightY * -sy + ZangetsuReduxBatch.upY * sx) * half;
		double oz = (ZangetsuReduxBatch.rightZ * -sy + ZangetsuReduxBatch.upZ * sx) * half;
		ZangetsuReduxBatch.vertex(false, ax - ox, ay - oy, az - oz, rgb, brightA, 0, 0, 0, 0, mat, 0, 0, 1, 0);
		ZangetsuReduxBatch.vertex(false, ax + ox, ay + oy, az + oz, rgb, brightA, 0, 0, 0, 0, mat, 0, 0, 1, 0);
		ZangetsuReduxBatch.vertex(false, bx + ox, by + oy, bz + oz, rgb, brightB, 0, 0, 0, 0, mat, 0, 0, 1, 0);
		ZangetsuReduxBatch.vertex(false, bx - ox, by - oy, bz - oz, rgb, brightB, 0, 0, 0, 0, mat, 0, 0, 1, 0);
	}

	/** Uniformly bright streak in the spark material. */
	private void quad(double half, double ax, double ay, double az, double bx, double by, double bz, double bright) {
		streak(ax, ay, az, bx, by, bz, half, bright, bright, 0xc | dark);
	}

	/** Camera-facing smoke puff, emitted into the second batch layer. */
	private void puff(double x, double y, double z, double half, double age01, double seed) {
		if (!ZangetsuReduxBatch.room(true, 4)) return;
		double a = Math.min(0.999, Math.max(0, age01)); // age kept below 1
		// Multiplying by the golden-ratio fraction spreads consecutive seeds across [0, 1). The
		// result is scaled to a 0..32767 value passed as a vertex attribute.
		double s = ((seed * 0.6180339) % 1) * 32767.0; // stable per-puff variation
		for (int k = 0; k < 4; k++) {
			double cx = (k == 0 || k == 3) ? -1 : 1, cy = k < 2 ? -1 : 1;
			ZangetsuReduxBatch.vertex(true, x + (ZangetsuReduxBatch.rightX * cx + ZangetsuReduxBatch.upX * cy) * half,
				y + (ZangetsuReduxBatch.rightY * cx + ZangetsuReduxBatch.upY * cy) * half,
				z + (ZangetsuReduxBatch.rightZ * cx + ZangetsuReduxBatch.upZ * cy) * half,
				rgb, a, cx, cy, s, 0, 0xb | dark, 0, 0, 1, 0);
		}
	}

	/** Random point on the current wave arc into {@code v3}, its radial direction into {@code v3b}. */
	private void onArc(int i, int k) {
		double u = hash(i, k) * 2 - 1, th = u * wHalf, co = Math.cos(th), si = Math.sin(th);
		v3b[0] = sF[0] * co + sX[0] * si; v3b[1] = sF[1] * co + sX[1] * si; v3b[2] = sF[2] * co + sX[2] * si; // arc radial
		double rr = wR * (1 - hash(i, k + 1) * 0.35), nn = (hash(i, k + 2) - 0.5) * wDepth; // scattered inward and across the depth
		v3[0] = wOx + v3b[0] * rr + sN[0] * nn; v3[1] = wOy + v3b[1] * rr + sN[1] * nn; v3[2] = wOz + v3b[2] * rr + sN[2] * nn;
	}

	/**
	 * Energy particles: streaks, motes, wisps, shards and chunks off the wave, the converge
	 * gather, the cross bands, smoke and debris at the pillar foot, bow-wake particles and
	 * motes over the scars.
	 */
	private void energy(double T, double waveAge, boolean body, boolean live) {
		ZangetsuReduxManifest.Fx fx = c.fx;
		// fast streaks shooting back from the crest
		if (body) for (int i = 0; i < fx.streaks(); i++) {
			double born = hash(i, 91) * Math.min(waveAge, sLen * 0.85), age = waveAge - born;
			double life = 0.16 + hash(i, 92) * 0.20;
			if (age < 0 || age > life) continue;
			waveAt(born);
			onArc(i, 93);
			// Streaks starting below 4 wave units, about 0.23 blocks, are skipped.
			if (v3[1] < 4) continue;
			// backwards against the fly direction, a little outward and sideways
			double n96 = (hash(i, 96) - 0.5) * 0.3;
			double dx = -sF[0] + v3b[0] * 0.25 + sN[0] * n96, dy = -sF[1] + v3b[1] * 0.25 + sN[1] * n96,
				dz = -sF[2] + v3b[2] * 0.25 + sN[2] * n96;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			dx /= dl; dy /= dl; dz /= dl;
			double speed = 420 + hash(i, 97) * 480, kk = 2.5;
			double d = speed / kk * (1 - Math.exp(-kk * age)), v = speed * Math.exp(-kk * age);
			double hx = v3[0] + dx * d, hy = v3[1] + dy * d, hz = v3[2] + dz * d;
			double tail = Math.max(40, v * 0.16);
			quad(STREAK_HALF, fwx(hx, hz), fwy(hy), fwz(hx, hz), fwx(hx - dx * tail, hz - dz * tail), fwy(hy - dy * tail), fwz(hx - dx * tail, hz - dz * tail), 1 - age / life);
		}
		// drifting motes off the crest
		int n = fx.motes();
		if (body) for (int i = 0; i < n; i++) {
			double born = hash(i, 111) * Math.min(waveAge, sLen * 0.9), age = waveAge - born;
			double life = 0.8 + hash(i, 112) * 0.8;
			if (age < 0 || age > life) continue;
			waveAt(born);
			onArc(i, 113);
			if (v3[1] < 0) continue; // no motes below ground
			drift(fwx(v3[0], v3[2]), fwy(v3[1]), fwz(v3[0], v3[2]), i, age, life);
		}
		// wisps off the crest
		if (body) for (int i = 0; i < fx.wisps(); i++) {
			double born = hash(i, 191) * Math.min(waveAge, sLen * 0.9), age = waveAge - born;
			double life = 0.55 + hash(i, 192) * 0.5;
			if (age < 0 || age > life) continue;
			waveAt(born);
			onArc(i, 193);
			if (v3[1] < 0) continue;
			wisp(fwx(v3[0], v3[2]), fwy(v3[1]), fwz(v3[0], v3[2]), i, age, life);
		}
		// shards flung off the crest
		if (body) for (int i = 0; i < fx.shards(); i++) {
			double born = hash(i, 201) * Math.min(waveAge, sLen * 0.85), age = waveAge - born;
			double life = 0.5 + hash(i, 202) * 0.5;
			if (age < 0 || age > life) continue;
			waveAt(born);
			onArc(i, 203);
			if (v3[1] < 0) continue;
			// back, outward and spread sideways, turned into world axes
			double n206 = (hash(i, 206) - 0.5) * 1.6;
			double ox = -sF[0] * 0.5 + v3b[0] * 0.5 + sN[0] * n206;
			double oy = -sF[1] * 0.5 + v3b[1] * 0.5 + sN[1] * n206;
			double oz = -sF[2] * 0.5 + v3b[2] * 0.5 + sN[2] * n206;
			double wx = fdx(ox, oz), wz = fdz(ox, oz);
			double wl = Math.sqrt(wx * wx + oy * oy + wz * wz);
			shard(fwx(v3[0], v3[2]), fwy(v3[1]), fwz(v3[0], v3[2]), wx / wl, oy / wl, wz / wl, i, age, life);
		}
		// dust chunks off the crest
		if (body) for (int i = 0; i < fx.chunks(); i++) {
			double born = hash(i, 141) * Math.min(waveAge, sLen * 0.85), age = waveAge - born;
			double life = 0.5 + hash(i, 142) * 0.6;
			if (age < 0 || age > life) continue;
			waveAt(born);
			onArc(i, 143);
			if (v3[1] < 0) continue;
			double n146 = (hash(i, 146) - 0.5) * 1.4;
			double ox = -sF[0] * 0.6 + v3b[0] * 0.4 + sN[0] * n146, oy = -sF[1] * 0.6 + v3b[1] * 0.4 + sN[1] * n146,
				oz = -sF[2] * 0.6 + v3b[2] * 0.4 + sN[2] * n146;
			double wx = fdx(ox, oz), wz = fdz(ox, oz);
			double wl = Math.sqrt(wx * wx + oy * oy + wz * wz);
			chunk(fwx(v3[0], v3[2]), fwy(v3[1]), fwz(v3[0], v3[2]), wx / wl, oy / wl, wz / wl, i, age, life);
		}
		// converge: particles pulled in from a shell onto points along the blade
		ZangetsuReduxManifest.Converge CV = c.converge;
		if (CV != null && live && T >= CV.from() && T <= CV.to()) {
			int k = nearest(T);
			for (int i = 0; i < CV.n(); i++) {
				double life = 0.28 + hash(i, 311) * 0.30;
				// Each particle loops through phase 0 to 1 over its life, offset by its own hash
				// so the particles don't arrive together.
				double ph = ((T - CV.from()) / life + hash(i, 312)) % 1;
				double f = 0.15 + hash(i, 313) * 0.85;
				blade(k, f, v3);
				// shell direction, biased upward
				double dx = hash(i, 314) - 0.5, dy = hash(i, 315) - 0.3, dz = hash(i, 316) - 0.5;
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
				dx /= dl; dy /= dl; dz /= dl;
				// The radius shrinks from CV.radius() to 0 as the phase runs, so the particle
				// lands on its blade point.
				double r = CV.radius() * (1 - ph * ph);
				double px = v3[0] + dx * r, py = v3[1] + dy * r, pz = v3[2] + dz * r;
				double kk = Math.min(1, ph * 3);
				if (hash(i, 317) < 0.40) {
					// streak shrinking as it arrives
					quad(STREAK_HALF, px, py, pz, px + dx * 0.35 * (1 - ph), py + dy * 0.35 * (1 - ph), pz + dz * 0.35 * (1 - ph), kk);
				} else {
					int m = hash(i, 318) < 0.7 ? 0 : 1;
					quad(MOTE_HALF[m], px, py, pz, px, py + MOTE[m], pz, kk);
				}
			}
		}
		// cross: horizontal bands at the configured heights plus a vertical bar at the pillar foot
		ZangetsuReduxManifest.Cross X = c.cross;
		if (X != null && frozen && X.at() <= cast.cut) {
			double xAge = (T - X.at()) / X.life();
			if (xAge >= 0 && xAge < 1) {
				double grow = smooth(0, 0.25, xAge), k = 1 - smooth(0.4, 1, xAge);
				double[] heights = X.heights() != null ? X.heights() : new double[0];
				for (int j = 0; j < heights.length; j++) {
					double L = X.len() * (j == 1 ? 1 : 0.6) * grow; // second band is the long one
					double y = pFootY + heights[j];
					quad(BAND_HALF, pFootX - pSideX * L, y, pFootZ - pSideZ * L, pFootX + pSideX * L, y, pFootZ + pSideZ * L, k);
				}
				quad(BAND_HALF, pFootX, pFootY + 0.2, pFootZ, pFootX, pFootY + X.len() * 0.9 * grow, pFootZ, k);
			}
		}
		// smoke rising at the pillar foot
		ZangetsuReduxManifest.Smoke S = c.smoke;
		if (S != null && frozen && S.at() <= cast.cut) for (int i = 0; i < S.n(); i++) {
			double born = S.at() + hash(i, 331) * 0.45, age = T - born;
			double life = 1.0 + hash(i, 332) * 0.8;
			if (age < 0 || age > life) continue;
			double u = age / life, a = hash(i, 333) * Math.PI * 2;
			boolean cap = hash(i, 334) < 0.6; // most puffs rise to the top; the rest stay lower
			// eased rise: fast at first, slowing near the top
			double rise = 1 - Math.pow(1 - Math.min(1, u * 1.8), 2);
			double h = (cap ? S.height() * (0.75 + 0.25 * hash(i, 335)) : S.height() * hash(i, 335) * 0.8) * rise;
			// top puffs spread outward as they rise
			double r = (cap ? S.spread() * (0.3 + 0.7 * hash(i, 336)) * smooth(0.2, 0.9, u)
				: 0.5 + 0.6 * hash(i, 336)) + 0.4 * u;
			puff(pFootX + Math.cos(a) * r, pFootY + h + 0.2, pFootZ + Math.sin(a) * r,
				(cap ? 0.9 + 0.7 * hash(i, 337) : 0.6 + 0.5 * hash(i, 337)) * (0.6 + 0.6 * u), u, i + 0.71);
		}
		// debris thrown up and out from the pillar foot
		ZangetsuReduxManifest.Debris D1 = c.debris;
		if (D1 != null && frozen && D1.at() <= cast.cut) for (int i = 0; i < D1.n(); i++) {
			double born = D1.at() + hash(i, 321) * 0.15, age = T - born;
			double life = 0.8 + hash(i, 322) * 0.7;
			if (age < 0 || age > life) continue;
			double a = hash(i, 323) * Math.PI * 2;
			double ox = Math.cos(a), oy = 0.8 + hash(i, 324) * 1.4, oz = Math.sin(a);
			double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
			chunk(pFootX, pFootY + 0.1, pFootZ, ox / ol, oy / ol, oz / ol, i + 900, age, life);
		}
		// bow-wake particles drifting outward from the arms
		if (c.bowWake != null && arms > 0) for (int ai = 0; ai < arms; ai++) { double[] A = arm[ai]; for (int i = 0; i < c.bowWake.particles(); i++) {
			// The 997 offset gives the second arm seeds separate from the first.
			int k = i + ai * 997; // separate seeds per arm
			double life = 0.35 + hash(k, 151) * 0.45;
			// Bow-wake particles loop in place instead of having one spawn time, since the arms
			// are rebuilt every frame.
			double age = ((waveAge / life + hash(k, 152)) % 1) * life; // looping, staggered
			double u = hash(k, 153), v = hash(k, 154);
			double h = A[10] * Math.pow(1 - u * 0.85, 0.8);
			double bx = A[0] + A[3] * u * A[9], by = A[1] + v * h * 0.9, bz = A[2] + A[5] * u * A[9];
			double dx = A[6] + A[3] * 0.5, dy = 0.45 + hash(k, 155) * 0.4, dz = A[8] + A[5] * 0.5;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			dx /= dl; dy /= dl; dz /= dl;
			double sp = (2.5 + hash(k, 156) * 3.5) * c.bowWake.speed(), s = sp * age;
			double px = bx + dx * s, py = by + dy * s, pz = bz + dz * s;
			double b = 1 - age / life, m = hash(k, 157);
			if (m < 0.10) {
				double tail = Math.max(0.4, sp * 0.12);
				quad(STREAK_HALF, px, py, pz, px - dx * tail, py - dy * tail, pz - dz * tail, b);
			} else if (m < 0.35) {
				wisp(px + dx * s * 0.5, py + dy * s * 0.5, pz + dz * s * 0.5, k, age, life);
			} else if (m < 0.55) {
				shard(bx, by, bz, dx, dy, dz, k, age, life);
			} else {
				int mm = hash(k, 158) < 0.6 ? 0 : hash(k, 158) < 0.9 ? 1 : 2;
				quad(MOTE_HALF[mm], px, py, pz, px, py + MOTE[mm], pz, b);
			}
		} }
		// motes rising from the ground scars
		for (int li = 0; li < lineCount; li++) {
			Line l = lines[li];
			double w = (!Double.isNaN(l.width) && l.width != 0 ? l.width : 0.34) * 0.5;
			for (int i = 0; i < Math.round(n * 0.6); i++) {
				int p = (int) Math.floor(hash(i, 121 + li) * l.n);
				if (p >= l.n) continue;
				double born = l.born[p] + hash(i, 122) * 0.9, age = T - born;
				double life = 0.9 + hash(i, 123) * 0.8;
				if (age < 0 || age > life) continue;
				drift(l.x[p] + (hash(i, 124) - 0.5) * w * 2, cast.groundY + 0.05, l.z[p] + (hash(i, 125) - 0.5) * w * 2, i + 500, age, life);
			}
		}
	}

	/** Upward-drifting, swaying, flickering mote. */
	private void drift(double x, double y, double z, int i, double age, double life) {
		double up = 0.5 + hash(i, 101) * 1.1, sway = 0.3 + hash(i, 102) * 0.4, ph = hash(i, 103) * 6.28;
		double px = x + Math.sin(ph + age * 5) * sway * 0.35 + (hash(i, 104) - 0.5) * age * 1.4;
		double py = y + up * age, pz = z + Math.cos(ph + age * 4) * sway * 0.35 + (hash(i, 105) - 0.5) * age * 1.4;
		// flicker: re-rolled 14 times a second, dimmed to 0.35 about 20% of the time
		double flick = hash(i + (int) Math.floor(age * 14) * 7, 106) < 0.2 ? 0.35 : 1;
		double size = hash(i, 107);
		int m = size < 0.5 ? 0 : size < 0.85 ? 1 : 2; // 50% small / 35% medium / 15% large
		quad(MOTE_HALF[m], px, py, pz, px, py + MOTE[m], pz, (1 - age / life) * flick);
	}

	/** Rising wisp: a large head followed by three smaller trailing motes. */
	private void wisp(double x, double y, double z, int i, double age, double life) {
		double up = 0.9 + hash(i, 171) * 1.2, ph = hash(i, 172) * 6.28, k = 1 - age / life;
		for (int j = 0; j < 4; j++) {
			if (j == 0 && k < 0.45) continue; // head disappears first
			double a2 = Math.max(0, age - j * 0.05);
			double px = x + Math.sin(ph + a2 * 9 + j * 0.8) * 0.12 * (j + 1);
			double py = y + up * a2 + j * 0.11 * k;
			double pz = z + Math.cos(ph + a2 * 7) * 0.08 * (j + 1);
			int m = j == 0 ? 2 : j == 1 ? 1 : 0; // largest at the head
			quad(MOTE_HALF[m], px, py, pz, px, py + MOTE[m] * (j == 0 ? 0.8 : 1), pz, k * (1 - j * 0.12));
		}
	}

	/** Flung shard: a spinning two-segment curved sliver under gravity, kept above the ground. */
	private void shard(double x, double y, double z, double ox, double oy, double oz, int i, double age, double life) {
		double sp = 3.0 + hash(i, 181) * 5.0, d = sp / 2.2 * (1 - Math.exp(-2.2 * age));
		double cx = x + ox * d, cy = y + oy * d - 3.5 * age * age, cz = z + oz * d;
		if (cy < cast.groundY + 0.03) cy = cast.groundY + 0.03; // stays just above the ground
		double spin = hash(i, 182) * 6.28 + age * (5 + hash(i, 183) * 8);
		double r = 0.22 + hash(i, 184) * 0.2, bend = 0.5;
		// small depth wobble
		double zOff = Math.sin(spin * 0.7) * r * 0.4, b = 0.9 * (1 - age / life);
		for (int q = -1; q <= 0; q++) {
			double a0 = spin + q * bend, a1 = spin + (q + 1) * bend;
			quad(STREAK_HALF, cx + Math.cos(a0) * r, cy + Math.sin(a0) * r, cz + zOff,
				cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, cz + zOff, b);
		}
	}

	/** Dust chunk: a puff thrown along a direction under gravity, settling on the ground and growing as it fades. */
	private void chunk(double x, double y, double z, double ox, double oy, double oz, int i, double age, double life) {
		double sp = 2.0 + hash(i, 131) * 4.0, d = sp / 2.0 * (1 - Math.exp(-2.0 * age));
		double px = x + ox * d, py = y + oy * d - 4.5 * age * age, pz = z + oz * d;
		if (py < cast.groundY + 0.02) py = cast.groundY + 0.02; // lands and stays on the ground
		puff(px, py, pz, (hash(i, 132) < 0.6 ? 0.18 : 0.30) * (0.8 + 0.6 * age / life), age / life, i + 0.37);
	}

	// ---- helpers --------------------------------------------------

	static double hash(int i, int k) {
		// Deterministic per-(i, k) pseudo-random value in [0, 1): the same index and salt always
		// give the same number, so particles keep their spawn time, direction and size from frame
		// to frame without stored state. Different k salts give independent streams for one
		// particle.
		int h = (i + 1) * 374761393 ^ (k + 7) * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		// Masking with 0xffffffffL reads the int as unsigned, so the result is never negative and
		// at most (2^32 - 1) / 2^32, strictly below 1.
		return ((h ^ (h >>> 16)) & 0xffffffffL) / 4294967296.0;
	}

	static double smooth(double a, double b, double x) {
		// Clamped smoothstep between a and b; a must not equal b, because that would divide by
		// zero.
		double t = Math.min(1, Math.max(0, (x - a) / (b - a)));
		return t * t * (3 - 2 * t);
	}

	private static void norm(double[] v, double[] out) {
		double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (l < 1e-12) { out[0] = 0; out[1] = 0; out[2] = -1; return; } // degenerate: default to -Z
		out[0] = v[0] / l; out[1] = v[1] / l; out[2] = v[2] / l;
	}
}
