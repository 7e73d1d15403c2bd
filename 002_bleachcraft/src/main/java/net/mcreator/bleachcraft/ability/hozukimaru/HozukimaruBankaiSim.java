/*
 * Simulates two chains and two tassels hanging from a center frame that follows an anchor, on a
 * fixed 240 Hz step. `advance` accumulates elapsed time and runs whole steps. It calls `reset`
 * instead when there is no earlier time, the gap is negative or over `MAX_GAP`, or the anchor
 * jumped more than 4 units; `reset` rebuilds every node and pre-runs one second. Each step moves
 * the center by a critically damped spring, or snaps it to the anchor while held. It then
 * integrates Verlet nodes under gravity, enforces link lengths and clamps them to the floor.
 * `parts` snapshots copies, and `seed` restores such a snapshot.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

public final class HozukimaruBankaiSim {

	public static final double STEP = 1.0 / 240.0;
	static final double G = 26.0;
	/**
	 * Calls to `advance` further apart than a quarter second rebuild the whole state.
	 */
	static final double MAX_GAP = 0.25;

	public record Input(HozukimaruFrame anchor, boolean held, double stiff, double carry, double px, double[] pommelR, double[] pommelL, double[] collarSpade, double[] collarGuandao, double floor) {
	}

	public record Parts(HozukimaruFrame center, double[][] chainR, double[][] chainL, double[][] tasselSpade, double[][] tasselGuandao) {
	}

	private static final class Node {
		/**
		 * Current position. Velocity is implied by its difference from the previous position `pp`.
		 */
		double[] p;
		double[] pp;

		Node(double[] p) {
			this.p = p;
			this.pp = p.clone();
		}
	}

	private final HozukimaruLayout.Bankai spec;
	private boolean started;
	private double acc;
	private double[] centerO, centerV, lastAnchor;
	private double[][] centerAxes;
	private final Node[][] ropes = new Node[2][];
	/**
	 * Last node index per rope, which `parts` uses to size its output.
	 */
	private final int[] live = new int[2];
	private final Node[][] tassels = new Node[2][];
	private double lastStepTime = Double.NaN;

	public HozukimaruBankaiSim(HozukimaruLayout.Bankai spec) {
		this.spec = spec;
	}

	public boolean started() {
		return started;
	}

	public double lastStepTime() {
		return lastStepTime;
	}

	public HozukimaruFrame centerFrame() {
		return new HozukimaruFrame(centerO, centerAxes);
	}

	private double[][] rings(HozukimaruFrame c) {
		return new double[][]{c.at(spec.ringR()), c.at(spec.ringL())};
	}

	public void reset(Input in) {
		centerO = in.anchor().origin().clone();
		centerV = new double[3];
		centerAxes = in.anchor().copy().axes();
		lastAnchor = in.anchor().origin().clone();
		double[][] ring = rings(centerFrame());
		double[][] pom = {in.pommelR(), in.pommelL()};
		int[] counts = {spec.linksR().length, spec.linksL().length};
		for (int s = 0; s < 2; s++) {
			int n = counts[s];
			ropes[s] = new Node[n + 1];
			for (int i = 0; i <= n; i++)
				ropes[s][i] = new Node(HozukimaruMath.lerp(ring[s], pom[s], i / (double) n));
			live[s] = n;
		}
		double[][] col = {in.collarSpade(), in.collarGuandao()};
		for (int w = 0; w < 2; w++) {
			double[] c = col[w];
			// The tassel starts hanging straight down from the collar: collar, split point, then
			// tip, measured in model pixels.
			tassels[w] = new Node[]{new Node(c.clone()), new Node(HozukimaruMath.add(c, new double[]{0, -spec.tasselSplit() * in.px(), 0})), new Node(HozukimaruMath.add(c, new double[]{0, -spec.tasselLength() * in.px(), 0}))};
		}
		started = true;
		acc = 0;
		// One simulated second of steps lets the chains settle before the first output.
		// `lastStepTime` is left untouched.
		for (int i = 0; i < 240; i++)
			step(in);
	}

	public void advance(double time, Input in) {
		// NaN, meaning no earlier call, falls into the `broken` branch below.
		double dt = Double.isNaN(lastStepTime) ? Double.NaN : time - lastStepTime;
		// A repeated call at the same time does nothing at all.
		if (dt == 0) return;
		lastStepTime = time;
		boolean broken = !started || Double.isNaN(dt) || dt < 0 || dt > MAX_GAP || HozukimaruMath.len(HozukimaruMath.sub(in.anchor().origin(), lastAnchor)) > 4;
		if (broken) {
			reset(in);
			return;
		}

		acc += dt;
		// With acc = 0.01 this gives 2.4 steps, so 2 run and 0.4 of a step carries over. The 1e-9
		// keeps an exact multiple that rounds slightly low from losing a step.
		int n = (int) Math.floor(acc / STEP + 1e-9);
		acc -= n * STEP;
		for (int i = 0; i < n; i++)
			step(in);
	}

	private void step(Input in) {
		double h = STEP, px = in.px();
		HozukimaruFrame anchor = in.anchor();

		if (in.held()) {
			centerO = anchor.origin().clone();
			centerV = new double[3];
			centerAxes = anchor.copy().axes();
		} else {
			// Drags the center by the `carry` share of the anchor's motion before the spring acts.
			if (lastAnchor != null) centerO = HozukimaruMath.add(centerO, HozukimaruMath.scl(HozukimaruMath.sub(anchor.origin(), lastAnchor), in.carry()));
			// Damping c = 2√k makes the spring critically damped, so it settles without overshoot.
			double k = in.stiff(), c = 2 * Math.sqrt(k);
			double[] a = HozukimaruMath.sub(HozukimaruMath.scl(HozukimaruMath.sub(anchor.origin(), centerO), k), HozukimaruMath.scl(centerV, c));
			centerV = HozukimaruMath.add(centerV, HozukimaruMath.scl(a, h));
			centerO = HozukimaruMath.add(centerO, HozukimaruMath.scl(centerV, h));
			// Rate 9 per second, independent of step size; at 1/240 s each step closes about 3.7%
			// of the axis gap.
			double blend = 1 - Math.exp(-h * 9.0);
			for (int i = 0; i < 3; i++)
				centerAxes[i] = HozukimaruMath.add(centerAxes[i], HozukimaruMath.scl(HozukimaruMath.sub(anchor.axes()[i], centerAxes[i]), blend));
		}
		lastAnchor = anchor.origin().clone();

		double[][] ring = rings(centerFrame());
		double[][] pom = {in.pommelR(), in.pommelL()};
		double gap = spec.pitch() * px, damp = Math.exp(-2.2 * h), floorY = in.floor() + 0.03;
		for (int s = 0; s < 2; s++) {
			Node[] r = ropes[s];
			int n = r.length - 1;
			live[s] = n;
			for (int i = 1; i < n; i++) {
				Node nd = r[i];
				// Verlet update: next = p + (p − pp)·damp + gravity·h².
				double[] np = HozukimaruMath.add(HozukimaruMath.add(nd.p, HozukimaruMath.scl(HozukimaruMath.sub(nd.p, nd.pp), damp)), new double[]{0, -G * h * h, 0});
				nd.pp = nd.p;
				nd.p = np;
			}
			// The ends are pinned after integration, so the ring and pommel positions override any
			// simulated motion there.
			r[0].p = ring[s].clone();
			r[n].p = pom[s].clone();
			for (int it = 0; it < 10; it++) {
				for (int i = 0; i < n; i++) {
					double[] A = r[i].p, B = r[i + 1].p;
					double[] d = HozukimaruMath.sub(B, A);
					double L = HozukimaruMath.len(d);
					if (L < 1e-9) L = 1e-9;
					// Only overlong links are corrected, so the rope can go slack but not stretch
					// past `gap`.
					if (L <= gap) continue;
					// Pinned ends get weight zero, so their free neighbour takes the whole
					// correction. A single link between two pinned ends is skipped.
					double wa = i == 0 ? 0 : 1, wb = i + 1 == n ? 0 : 1, tot = wa + wb;
					if (tot == 0) continue;
					// With L = 1.2 and gap = 1, kk = 1/6, and two free nodes each move d/12 toward
					// each other, restoring length 1.
					double kk = (L - gap) / L;
					for (int c = 0; c < 3; c++) {
						A[c] += d[c] * kk * wa / tot;
						B[c] -= d[c] * kk * wb / tot;
					}
				}
				for (int i = 1; i < n; i++)
					if (r[i].p[1] < floorY) r[i].p[1] = floorY;
			}
		}

		double[][] col = {in.collarSpade(), in.collarGuandao()};
		double td = Math.exp(-5.5 * h), l1 = spec.tasselSplit() * px, l2 = (spec.tasselLength() - spec.tasselSplit()) * px;
		for (int w = 0; w < 2; w++) {
			Node[] t = tassels[w];
			t[0].pp = t[0].p;
			t[0].p = col[w].clone();
			for (int k = 1; k < 3; k++) {
				double[] np = HozukimaruMath.add(HozukimaruMath.add(t[k].p, HozukimaruMath.scl(HozukimaruMath.sub(t[k].p, t[k].pp), td)), new double[]{0, -G * 0.8 * h * h, 0});
				t[k].pp = t[k].p;
				t[k].p = np;
			}
			for (int it = 0; it < 4; it++) {
				// The collar link moves only the middle node, while the lower link splits evenly.
				// Unlike the ropes, `fix` also pushes apart links that are too short.
				fix(t[0].p, t[1].p, l1, 0, 1);
				fix(t[1].p, t[2].p, l2, 0.5, 0.5);
				for (Node nd : t)
					if (nd.p[1] < floorY) nd.p[1] = floorY;
			}
		}
	}

	/**
	 * With weights summing to 1, the pair ends exactly L apart along their current line.
	 */
	private static void fix(double[] p, double[] q, double L, double wa, double wb) {
		double[] d = HozukimaruMath.sub(q, p);
		double l = HozukimaruMath.len(d);
		if (l < 1e-9) l = 1e-9;
		double k = (l - L) / l;
		for (int i = 0; i < 3; i++) {
			p[i] += d[i] * k * wa;
			q[i] -= d[i] * k * wb;
		}
	}

	public Parts parts() {
		double[][][] chains = new double[2][][];
		for (int s = 0; s < 2; s++) {
			chains[s] = new double[live[s] + 1][];
			for (int i = 0; i <= live[s]; i++)
				chains[s][i] = ropes[s][i].p.clone();
		}
		double[][][] t = new double[2][3][];
		for (int w = 0; w < 2; w++)
			for (int k = 0; k < 3; k++)
				t[w][k] = tassels[w][k].p.clone();
		return new Parts(centerFrame().copy(), chains[0], chains[1], t[0], t[1]);
	}

	public void seed(Parts p, Input in, double time) {
		if (!started) reset(in);
		centerO = p.center().origin().clone();
		centerAxes = p.center().copy().axes();
		centerV = new double[3];
		lastAnchor = in.anchor().origin().clone();
		double[][][] chains = {p.chainR(), p.chainL()};
		for (int s = 0; s < 2; s++) {
			Node[] r = ropes[s];
			double[][] src = chains[s];
			for (int i = 0; i < r.length; i++) {
				// When the snapshot length differs, extra nodes copy the last snapshot point, and
				// an empty snapshot leaves nodes in place. Setting `pp` equal to `p` starts every
				// node at rest.
				double[] q = src.length == 0 ? r[i].p : src[Math.min(i, src.length - 1)];
				r[i].p = q.clone();
				r[i].pp = q.clone();
			}
		}
		double[][][] t = {p.tasselSpade(), p.tasselGuandao()};
		for (int w = 0; w < 2; w++) {
			// A missing or short tassel snapshot keeps the current tassel.
			if (t[w] == null || t[w].length < 3) continue;
			for (int k = 0; k < 3; k++) {
				tassels[w][k].p = t[w][k].clone();
				tassels[w][k].pp = t[w][k].clone();
			}
		}
		acc = 0;
		// The next `advance` measures time from the seed moment instead of resetting.
		lastStepTime = time;
	}
}
