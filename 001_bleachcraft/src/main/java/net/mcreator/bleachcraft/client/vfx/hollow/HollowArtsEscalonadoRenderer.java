package net.mcreator.bleachcraft.client.vfx.hollow;

import static net.mcreator.bleachcraft.client.vfx.hollow.HollowCeroXMath.*;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

public final class HollowArtsEscalonadoRenderer implements HollowArtsRenderer {
	static final int S1 = 0, FIRE1 = 4, S2 = 15, FIRE2 = 20, S3 = 32, APPEAR = 34, FIRE3 = 46, FALL0 = 54, FALL1 = 64;
	static final double PALM_AHEAD = 0.22;
	static final double HEIGHT = 4.0, SPREAD = 2.3;
	static final double HIT1 = 5.0, HIT2 = 21.5, HIT3 = 47.0;

	private final HollowArtsStrips.Style glowBase = HollowArtsStrips.Style.glow(0xFF2A3A).max(2000);

	public HollowArtsEscalonadoRenderer() {
		HollowArtsEscalonadoGhosts.register();
	}

	@Override
	public double length(HollowArtsClient.Cast c) {
		// The cast's own timeline; for Escalón III this is FALL1 + 22 = 86 ticks, and it never
		// exceeds the cast's default length.
		var sd = switch (c.move) {
			case ESCALON_1 -> FIRE1 + HIT1 + 28;
			case ESCALON_2 -> HIT2 + 32;
			default -> FALL1 + 22;
		};
		return Math.min(sd, c.defaultLength());
	}

	/** Hovering height over the locked spot. */
	static double[] hover(HollowArtsClient.Cast c) {
		var g = ground(c);
		// The palm offset is added on z so that the palms, rather than the body, end up above the
		// locked spot.
		return new double[]{g[0], g[1] + HEIGHT, g[2] + PALM_AHEAD};
	}

	static double[] ground(HollowArtsClient.Cast c) {
		var t = c.targetInFrame();
		// With no target, the spot is 8 units along -z of the feet frame.
		return t != null ? t : new double[]{0, 0, -8};
	}

	/** Where the body is — at the origin, then hovering over the target, then dropping to the ground. */
	static double[] casterAt(HollowArtsClient.Cast c, double t) {
		if (t < APPEAR) return new double[]{0, 0, 0};
		var h = hover(c);
		if (t < FALL0) return h;
		// Quadratic ease-in: the drop from hover height accelerates, and the body reaches the
		// ground at FALL1 (t = 64).
		var f = clamp01((t - FALL0) / (FALL1 - FALL0));
		return new double[]{h[0], h[1] - HEIGHT * f * f, h[2]};
	}

	/** Shooting palm position; for Escalón III it is carried along with the airborne body. */
	private static double[] palm(HollowArtsClient.Cast c, double t, boolean right, double ahead) {
		var p = c.fist(t, right).ahead(ahead);
		// track where the body actually is
		if (c.move == HollowArtsMath.Move.ESCALON_3) p = add(p, casterAt(c, t));
		return p;
	}

	/** rgb is read per frame from the cast. */
	@Override
	public void render(HollowArtsClient.Cast c, double t, HollowArtsClient.Frame f, HollowArtsDraw d) {
		// Ceros are submitted before the draw is switched into the feet frame.
		HollowArtsCeros.submit(d, c, t);
		d.inFrame(f.feet(), f.yaw());
		var rgb = c.rgb;
		var hot = hotTint(rgb, 0.35);
		var body = hotTint(rgb, 0.0);
		var px = d.pfx();
		var lines = new ArrayList<double[]>();

		// ══════ Escalón I & II — palm shot ═══════════════════════════════════════
		record Shot(double at, double hit, double[] muzzle, double[] target, double size) {
		}
		Shot sh = null;
		if (c.move == HollowArtsMath.Move.ESCALON_1 || c.move == HollowArtsMath.Move.ESCALON_2) {
			var right = c.move == HollowArtsMath.Move.ESCALON_1;
			var at = right ? FIRE1 : FIRE2;
			var muzzle = palm(c, at, right, 0.2);
			var end = c.targetInFrame();
			// With no target, the shot travels 24 units along the fist axis.
			if (end == null) end = adds(muzzle, c.fist(at, right).axis(), 24);
			sh = new Shot(at, right ? HIT1 : HIT2, muzzle, end, right ? 0.55 : 1.15);
		}
		if (sh != null) {
			var dir = norm(sub(sh.target, sh.muzzle));
			// m and h convert ticks into seconds at 20 ticks per second; the flash lasts 0.25 s
			// and the impact 1.6 s.
			var m = (t - sh.at) / 20.0; // muzzle flash
			var h = (t - sh.hit) / 20.0; // impact
			if (m >= 0 && m < 0.25) {
				px.flat(4, adds(sh.muzzle, dir, 0.3 + m * 2.0), dir, sh.size * (0.8 + 4 * Math.sqrt(m / 0.25)), m / 0.25 * 6.0, hot, m * 4);
				if (m < 0.1) px.soft(13, sh.muzzle, sh.size * 0.9 * (1 - m / 0.1), new double[]{1, 1, 1, 1.3});
				for (var k = 0; k < 6; k++) {
					// Adding sh.at to the angle rotates the six streaks differently for each move.
					var a = k / 6.0 * 6.283185307179586 + sh.at;
					// side is undefined if dir is parallel to UP.
					var side = norm(cross(dir, UP));
					var upv = cross(side, dir);
					var out = norm(adds(adds(mul(side, Math.cos(a)), upv, Math.sin(a)), dir, 0.6));
					px.streak(adds(sh.muzzle, out, 0.2 + m * 5.0 * sh.size), out, 0.35 * sh.size, 0.06, withA(hot, 1.3 * (1 - m / 0.25)));
				}
			}
			// impact burst at the target
			if (h >= 0 && h < 1.6) {
				// The burst is pulled 0.25 back toward the muzzle.
				var P = adds(sh.target, dir, -0.25);
				HollowArtsImpacts.explosion(px, P, h, sh.size, new HollowArtsImpacts.Opts().seed(50 + sh.at).tint(hot).sparkTint(new double[]{1, 1, 1, 1}).ring(false).sparks((int) Math.round(8 + 10 * sh.size)));
				if (h < 0.35) {
					var q = h / 0.35;
					px.flat(4, adds(P, dir, -0.2 * q), dir, sh.size * (1.2 + 3.2 * Math.sqrt(q)), q * 6.0, new double[]{1, 1, 1, 1.2 * (1 - q)}, h * 3);
					px.flat(6, P, dir, sh.size * (1.0 + 2.6 * Math.sqrt(q)), q * 6.0, hot);
				}
				if (h < 0.12) px.soft(13, P, sh.size * 3.2 * (1 - h / 0.12), new double[]{1, 1, 1, 1.6});
			}
		}

		// ══════ Escalón III — rise, charge over the target, then drop onto it ═════════════════════
		if (c.move == HollowArtsMath.Move.ESCALON_3) {
			var G = ground(c); // feet-relative
			var home = v(0, 1.1, 0);
			var hoverChest = add(hover(c), v(0, 1.1, 0)); // chest while hovering overhead
			// the ball sits between the palms
			double[] tip = null;
			if (t >= APPEAR) {
				// After FIRE3 the palms keep moving, but the ball stays frozen at its release
				// position.
				var tk = Math.min(t, FIRE3); // hold the ball where it was at release
				tip = mul(add(palm(c, tk, true, 0.25), palm(c, tk, false, 0.25)), 0.5);
			}

			// ribbon rising from the chest to the hover point
			if (t >= S3 && t < APPEAR + 4) {
				// The ribbon builds over the 2 ticks from S3 to APPEAR and fades over the next 4.
				var q = clamp01((t - S3) / 2.0);
				var fade = 1.0 - smooth(APPEAR, APPEAR + 4, t);
				// head runs ahead of the build progress, tail trails behind it
				var head = lerp(home, hoverChest, Math.min(1, q * 1.2));
				// The tail starts moving only after q passes 0.5, so the ribbon first grows and
				// then travels upward.
				var tail = lerp(home, hoverChest, Math.max(0, q * 1.2 - 0.6));
				lines.add(new HollowCeroXMath.Pts()
					.add(tail, 0.02, 0.20 * fade)
					.add(lerp(tail, head, 0.6), 0.09, 1.00 * fade)
					.add(head, 0.03, 1.20 * fade).done());
				// ignition burst at the chest before the body appears overhead
				if (t < APPEAR) px.soft(13, home, 1.6 * (1 - (t - S3) / 2.0), withA(body, 1.2));
			}
			// flash at the hover point on arrival
			if (t >= APPEAR && t < APPEAR + 6) {
				var q = (t - APPEAR) / 6.0;
				px.flat(4, add(hoverChest, v(0, -0.3, 0)), UP, 1.2 + 3.2 * Math.sqrt(q), q * 6.0, hot, q * 3);
				if (q < 0.4) px.soft(13, hoverChest, 2.2 * (1 - q / 0.4), new double[]{1, 1, 1, 1.3});
			}
			// Charge visuals run from APPEAR to 3 ticks past release, matching the fade-out inside
			// charge.
			if (tip != null && t >= APPEAR && t < FIRE3 + 3) charge(tip, G, t, lines, px, hot);

			// IMPACT on the ground spot
			var ip = (t - HIT3) / 20.0;
			var gy = G[1];
			if (ip >= 0 && ip < 3) {
				HollowArtsImpacts.explosion(px, v(G[0], gy + 0.4, G[2]), ip, 1.5,
					new HollowArtsImpacts.Opts().seed(61).tint(hot).sparkTint(new double[]{1, 1, 1, 1}).groundY(gy));
				// secondary blasts around the centre, slightly delayed
				for (var k = 0; k < 7; k++) {
					var a = k / 7.0 * 6.283185307179586 + hash(k) * 0.5;
					var r = SPREAD * (0.6 + 0.4 * hash(k * 3.1));
					// Each secondary blast lags the main one by 0.04–0.14 s, so explosion receives
					// a negative age until it starts.
					var dly = 0.04 + hash(k * 5.3) * 0.1;
					HollowArtsImpacts.explosion(px, v(G[0] + Math.cos(a) * r, gy + 0.25, G[2] + Math.sin(a) * r),
						ip - dly, 0.75 + 0.35 * hash(k * 7),
						new HollowArtsImpacts.Opts().seed(70 + k).tint(hot).sparkTint(new double[]{1, 1, 1, 1}).groundY(gy).ring(false));
				}
				// shock discs on the ground
				if (ip < 0.6) px.flat(6, v(G[0], gy + 0.06, G[2]), UP, SPREAD * (1.6 + 2.4 * Math.sqrt(ip / 0.6)), ip / 0.6 * 6.0, hot);
				if (ip > 0.1 && ip < 0.9) px.flat(4, v(G[0], gy + 0.08, G[2]), UP, SPREAD * (2.0 + 3.0 * Math.sqrt((ip - 0.1) / 0.8)), (ip - 0.1) / 0.8 * 6.0, body, ip * 2);
				// ring of smoke puffs spreading outward
				for (var k = 0; k < 6; k++) {
					// Puffs start 0.05 s apart; a negative smoke frame means a puff is not yet
					// alive or has expired.
					var t0 = 0.08 + k * 0.05;
					var age = ip - t0;
					var sf = HollowArtsImpacts.smokeFrame(age, 1.6);
					if (sf < 0) continue;
					var a = k / 6.0 * 6.283185307179586 + 0.4;
					var r = SPREAD * (0.7 + age * 0.9);
					px.billboard(3, v(G[0] + Math.cos(a) * r, gy + 0.5 + age * 0.4, G[2] + Math.sin(a) * r),
						1.6 + age * 1.2, sf, new double[]{0.5, 0.46, 0.4, 0.0});
				}
			}
		}
		// All ribbons gathered this frame are drawn in one call, tinted with the cast colour.
		d.strips(glowBase.rgb(rgb), lines);
	}

	/** Points of a circular arc around c in the plane normal to n, as a strip ribbon. */
	private static double[] ringPts(double[] c, double[] n, double r, double a0, double a1, double w, double h) {
		// The helper axis is switched when n is close to vertical so that the cross product never
		// degenerates.
		var u = Math.abs(n[1]) < 0.9 ? v(0, 1, 0) : v(1, 0, 0);
		var e1 = norm(cross(n, u));
		var e2 = cross(n, e1);
		var pts = new HollowCeroXMath.Pts();
		for (var i = 0; i <= 12; i++) {
			var a = a0 + (a1 - a0) * i / 12.0;
			pts.add(adds(adds(c, e1, Math.cos(a) * r), e2, Math.sin(a) * r), w, h);
		}
		return pts.done();
	}

	/**
	 * The Escalón III charge: a shrinking circle on the ground under the target, arcs from that circle
	 * up to the ball, rings around the ball, flickering sparks and rising dust. Everything fades out
	 * within a few ticks after the release.
	 */
	private static void charge(double[] O, double[] G, double t, List<double[]> lines, HollowArtsPixelFx px, double[] hot) {
		// Charge progress runs 0→1 from APPEAR (34) to FIRE3 (46), so q reaches 0.5 at t = 40.
		var q = clamp01((t - APPEAR) / (double) (FIRE3 - APPEAR)); // charge progress
		var after = t - FIRE3;
		// Before release it fades in over the first 15% of the charge; after release it fades out
		// over 3 ticks, and at after ≥ 3 fade is 0, so the method returns with nothing drawn.
		var fade = after < 0 ? smooth(0, 0.15, q) : 1 - smooth(0, 3, after);
		if (fade <= 0) return;
		var spin = t * 0.25;
		// close stays 1 during the charge and shrinks to 0 over 2 ticks after release, collapsing
		// the ground circle and the ball rings.
		var close = after < 0 ? 1.0 : (1 - smooth(0, 2, after)); // shrink away after the release
		var gy = G[1];
		// 1. the circle on the ground — spinning arcs, an inner ring and spokes
		var Rg = (3.2 - 2.3 * q) * close;
		var g0 = v(G[0], gy + 0.06, G[2]);
		if (Rg > 0.05) {
			for (var k = 0; k < 12; k++) {
				var a0 = spin + k / 12.0 * 6.283185307179586;
				// Each of the 12 arcs spans about 0.325 rad, leaving a gap between neighbouring
				// arcs.
				lines.add(ringPts(g0, UP, Rg, a0, a0 + 0.32463124087094525, 0.07, 1.0 * fade));
			}
			lines.add(ringPts(g0, UP, Rg * 0.62, -spin * 1.6, -spin * 1.6 + 6.283185307179586, 0.045, 0.8 * fade));
			for (var k = 0; k < 4; k++) { // four strokes turning against the arcs
				var a = -spin * 1.6 + k / 4.0 * 6.283185307179586 + Math.PI / 4;
				var dir = v(Math.cos(a), 0, Math.sin(a));
				lines.add(new HollowCeroXMath.Pts().add(adds(g0, dir, Rg * 0.95), 0.1, 1.1 * fade)
					.add(adds(g0, dir, Rg * 0.7), 0.010, 1.1 * fade).done());
			}
		}
		// 2. pulsing arcs from the ground circle up to the ball
		if (after < 0) {
			for (var k = 0; k < 10; k++) {
				var a = spin * 1.4 + k / 10.0 * 6.283185307179586;
				var anchor = add(g0, v(Math.cos(a) * Rg * 0.95, 0, Math.sin(a) * Rg * 0.95)); // on the ground circle
				var pts = new HollowCeroXMath.Pts();
				for (var j = 0; j <= 10; j++) {
					var s = j / 10.0;
					// Arcs bow sideways at their midpoint and straighten as the charge fills.
					var bulge = Math.sin(s * Math.PI) * 0.35 * (1 - q);
					var p = add(lerp(anchor, O, s), v(Math.cos(a + 1.6) * bulge, 0, Math.sin(a + 1.6) * bulge));
					var pulse = 0.5 + 0.5 * Math.sin((s - t * 0.35) * 18 + k);
					pts.add(p, 0.035 + 0.020 * pulse, (0.35 + 0.75 * pulse) * fade * smooth(0.05, 0.3, q));
				}
				lines.add(pts.done());
			}
		}
		// 3. two counter-rotating rings around the ball
		for (var k = 0; k < 2; k++) {
			var r = (1.5 - 0.45 * k) * (1 - 0.7 * q) * close;
			var c = lerp(add(O, v(0, -0.35 - 0.45 * k, 0)), O, after < 0 ? q * 0.4 : 1); // drifts in to the ball
			var dir = k != 0 ? -1.0 : 1.0;
			// The radius is checked after the centre and direction are computed; a ring that has
			// shrunk below 0.05 is skipped.
			if (r < 0.05) continue;
			for (var m = 0; m < 6; m++) {
				var a0 = dir * t * (0.5 + 0.3 * k) + m / 6.0 * 6.283185307179586;
				lines.add(ringPts(c, UP, r, a0, a0 + (Math.PI / 3) * 0.7, 0.05, 1.05 * fade));
			}
		}
		// 4. jagged sparks radiating from the ball, re-rolled every tick
		if (after < 1) {
			for (var k = 0; k < 5; k++) {
				var seed = k * 31 + Math.floor(t) * 7.0;
				var a = hash(seed) * 6.283185307179586;
				var el = hash(seed + 1) * 2 - 1;
				var R = 0.35 + 0.35 * q;
				// el is the sine of elevation in [-1, 1], so sqrt(1 - el²) keeps dir unit length.
				var dir = v(Math.cos(a) * Math.sqrt(1 - el * el), el, Math.sin(a) * Math.sqrt(1 - el * el));
				var pts = new HollowCeroXMath.Pts();
				for (var j = 0; j <= 5; j++) {
					var s = j / 5.0;
					var jag = (hash(seed + j * 3) - 0.5) * 0.18;
					pts.add(add(adds(O, dir, R * (0.4 + 0.8 * s)), v(jag, (hash(seed + j * 5) - 0.5) * 0.18, -jag)),
						0.030 * (1 - s) + 0.008, 1.2 * fade);
				}
				lines.add(pts.done());
			}
		}
		// 5. motes and dust spiralling inward and upward over the ground spot
		if (after < 0) {
			for (var k = 0; k < 24; k++) {
				// Each mote cycles in about 16.7 ticks (1 / 0.06), with its phase offset by its
				// own hash so the motes stay out of step.
				var ph = mod(t * 0.06 + hash(k * 2.7), 1.0); // cycles 0→1
				var a = hash(k * 5.1) * 6.283185307179586 + ph * 4;
				var r = (3.6 - 3.0 * ph) * (0.6 + 0.4 * hash(k));
				var p = v(G[0] + Math.cos(a) * r, gy + 0.15 + ph * 1.2 * hash(k * 9), G[2] + Math.sin(a) * r);
				// Two of every three motes are glowing specks and every third is a dust puff.
				if (k % 3 != 0)
					px.soft(13, p, 0.22, withA(hot, 1.2 * Math.sin(ph * Math.PI) * fade));
				else px.billboard(3, p, 0.5 + 0.3 * hash(k), 2.0, new double[]{0.55, 0.5, 0.42, 0.0});
			}
		}
		// flash at the ball after the release, dying out
		if (after >= 0 && after < 3) px.soft(13, O, 3.5 * (1 - after / 3.0), new double[]{1, 1, 1, 1.5 * (1 - after / 3.0)});
	}
}
