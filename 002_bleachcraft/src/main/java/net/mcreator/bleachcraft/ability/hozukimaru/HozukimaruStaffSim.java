/*
 * A fixed-step Verlet simulation: advance banks elapsed time and runs step at 240 Hz, while reset
 * and seed rewrite the node state wholesale. In the split stance each step integrates the free
 * ends and chain links with damping and gravity, and pins the held chain ends to the hand. It then
 * runs ten relaxation passes that enforce link slack, rigid section lengths and a floor. The
 * tassel is relaxed last, from a root placed along the butt section's direction. All nodes are
 * mutable world-space arrays shared by these methods.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

/**
 * The jointed solve of the Shikai staff for one hand, in world space. The hand holds the middle
 * section where the item frame puts it. Joined, the three sections stand as at rest; in the split
 * stance the butt and tip sections swing free on their chains, which hang slack under gravity and
 * never stretch past their links. The tassel always hangs from the butt. {@link #pose} hands the
 * result back in the item's model space.
 */
public final class HozukimaruStaffSim {

	public static final double STEP = 1.0 / 240.0;
	/**
	 * Downward acceleration in world units per second squared, applied as -G*h*h of displacement
	 * per step.
	 */
	static final double G = 26.0;
	static final double MAX_GAP = 0.25;

	/** What the holder asks of the staff. */
	public enum Input {
		JOINED, SPLIT_STANCE
	}

	/** Verlet node: velocity is implied by p minus the previous position pp. */
	private static final class Node {
		double[] p;
		double[] pp;

		Node(double[] p) {
			this.p = p.clone();
			this.pp = p.clone();
		}

		void put(double[] q) {
			p = q.clone();
			pp = q.clone();
		}
	}

	private final HozukimaruLayout.Spear spear;
	private boolean started;
	private boolean split;
	/**
	 * Leftover time, shorter than one STEP, carried between advance calls.
	 */
	private double acc;
	/**
	 * Hand position at the last advance, seed or reset, compared against the next frame to catch
	 * jumps of more than 4 units.
	 */
	private double[] lastOrigin;
	/** Chain 0 runs from the butt's end to the middle's start, chain 1 from the middle's end to the tip's start. */
	private final Node[][] chains = new Node[2][];
	/** The free far ends: the butt's start and the tip's end. */
	private Node butt, tip;
	private final Node[] tassel = new Node[3];

	public HozukimaruStaffSim(HozukimaruLayout.Spear spear) {
		this.spear = spear;
	}

	public boolean started() {
		return started;
	}

	/** Steps the solve by dt seconds. A first call, a gap past 0.25 s or a jump of the hand lays the staff out anew. */
	public void advance(HozukimaruFrame frame, double dt, Input input, double floor) {
		boolean wantSplit = input == Input.SPLIT_STANCE;
		// !started is tested first, so lastOrigin, which is null before the first reset, is never
		// read then. A non-finite or negative dt also forces a reset.
		boolean broken = !started || !Double.isFinite(dt) || dt < 0 || dt > MAX_GAP
				|| HozukimaruMath.len(HozukimaruMath.sub(frame.origin(), lastOrigin)) > 4;
		if (broken) {
			reset(frame, wantSplit, floor);
			return;
		}
		// Joining snaps the sections home; splitting lets them fall from there.
		if (wantSplit != split) {
			split = wantSplit;
			if (!split) layRest(frame, false);
		}
		acc += dt;
		// The 1e-9 keeps floating-point error from dropping a whole step. For example, acc = 0.01
		// gives 2.4 steps, so n = 2 and about 0.00167 s is left over.
		int n = (int) Math.floor(acc / STEP + 1e-9);
		acc -= n * STEP;
		for (int i = 0; i < n; i++)
			step(frame, floor);
		lastOrigin = frame.origin().clone();
	}

	/** Takes a shown pose (model space) as the new state, at rest. */
	public void seed(HozukimaruFrame frame, HozukimaruStaffPose pose, double floor) {
		// A first seed needs reset to allocate the nodes before any put below.
		if (!started) reset(frame, pose.split(), floor);
		split = pose.split();
		butt.put(frame.at(pose.a()[0]));
		tip.put(frame.at(pose.b()[2]));
		double[][] ends = {frame.at(pose.b()[0]), frame.at(pose.a()[2])};
		for (int c = 0; c < 2; c++) {
			Node[] chain = chains[c];
			double[][] src = pose.chains()[c];
			for (int i = 0; i < chain.length; i++) {
				// A source chain shorter than the node chain repeats its last point, and an empty
				// one collapses onto the section end.
				double[] q = src.length == 0 ? ends[c] : src[Math.min(i, src.length - 1)];
				// The chain nodes that meet the free sections take those sections' ends exactly,
				// so the fix constraints start out satisfied.
				chain[i].put(c == 0 && i == 0 ? ends[0] : c == 1 && i == chain.length - 1 ? ends[1] : frame.at(q));
			}
		}
		// When joined, layRest overwrites the seeded butt, tip and chains, so only the tassel is
		// kept from the pose.
		if (!split) layRest(frame, false);
		for (int k = 0; k < 3; k++)
			tassel[k].put(frame.at(pose.tassel()[k]));
		acc = 0;
		lastOrigin = frame.origin().clone();
	}

	/** The staff in the item's model space; the rest pose before the first step. */
	public HozukimaruStaffPose pose(HozukimaruFrame frame) {
		HozukimaruStaffPose rest = HozukimaruStaffPose.rest();
		if (!started) return rest;
		// Cloning the outer arrays means the split overrides below do not write into the arrays
		// returned by rest().
		double[][] a = rest.a().clone(), b = rest.b().clone(), roll = new double[3][];
		double[][][] out = {new double[0][], new double[0][]};
		if (split) {
			a[0] = frame.toModel(butt.p);
			b[0] = frame.toModel(chains[0][0].p);
			a[2] = frame.toModel(chains[1][chains[1].length - 1].p);
			b[2] = frame.toModel(tip.p);
			for (int c = 0; c < 2; c++) {
				out[c] = new double[chains[c].length][];
				for (int i = 0; i < chains[c].length; i++)
					out[c][i] = frame.toModel(chains[c][i].p);
			}
		}
		for (int i = 0; i < 3; i++)
			roll[i] = square(new double[] {0, 0, 1}, HozukimaruMath.sub(b[i], a[i]));
		double[][] t = new double[3][];
		for (int k = 0; k < 3; k++)
			t[k] = frame.toModel(tassel[k].p);
		return new HozukimaruStaffPose(split, a, b, roll, out, t);
	}

	/** {@code up} with its part along {@code axis} removed, made unit; +x stands in when they are parallel. */
	static double[] square(double[] up, double[] axis) {
		double[] d = HozukimaruMath.norm(axis);
		double[] r = HozukimaruMath.sub(up, HozukimaruMath.scl(d, HozukimaruMath.dot(up, d)));
		// When up lies along the axis, the remainder vanishes, so +x minus its part along d is
		// used instead.
		if (HozukimaruMath.len(r) < 1e-6)
			r = HozukimaruMath.sub(new double[] {1, 0, 0}, HozukimaruMath.scl(d, d[0]));
		return HozukimaruMath.norm(r);
	}

	private void reset(HozukimaruFrame frame, boolean wantSplit, double floor) {
		int links = spear.maxLinks();
		for (int c = 0; c < 2; c++) {
			// links + 1 nodes give maxLinks links per chain. All nodes start at the origin until
			// layRest places them.
			chains[c] = new Node[links + 1];
			for (int i = 0; i <= links; i++)
				chains[c][i] = new Node(frame.origin());
		}
		butt = new Node(frame.origin());
		tip = new Node(frame.origin());
		for (int k = 0; k < 3; k++)
			tassel[k] = new Node(frame.origin());
		// The staff is laid out joined, with the tassel, before split is set, so the settling
		// steps below let a split staff fall from rest.
		layRest(frame, true);
		split = wantSplit;
		started = true;
		acc = 0;
		lastOrigin = frame.origin().clone();
		// One simulated second, so the first shown pose has settled.
		for (int i = 0; i < 240; i++)
			step(frame, floor);
	}

	/** The sections as at rest in the frame, chains gathered at their joints, the tassel too when asked. */
	private void layRest(HozukimaruFrame frame, boolean withTassel) {
		HozukimaruStaffPose rest = HozukimaruStaffPose.rest();
		butt.put(frame.at(rest.a()[0]));
		tip.put(frame.at(rest.b()[2]));
		for (int c = 0; c < 2; c++)
			for (Node node : chains[c])
				node.put(frame.at(c == 0 ? rest.b()[0] : rest.a()[2]));
		if (withTassel)
			for (int k = 0; k < 3; k++)
				tassel[k].put(frame.at(rest.tassel()[k]));
	}

	private void step(HozukimaruFrame frame, double floor) {
		double h = STEP, px = frame.px(), floorY = floor + 0.03;
		HozukimaruStaffPose rest = HozukimaruStaffPose.rest();
		// These are the middle section's rest start and end, recomputed from the frame every step
		// so the pinned chain ends follow the hand.
		double[] holdA = frame.at(rest.a()[1]), holdB = frame.at(rest.b()[1]);
		// Rigid lengths of the butt and tip sections: index 0 and index 2 of to minus from, scaled
		// by px.
		double len0 = (spear.to()[0] - spear.from()[0]) * px, len2 = (spear.to()[2] - spear.from()[2]) * px;
		Node[] lo = chains[0], hi = chains[1];
		if (split) {
			// At h = 1/240 the damping factor is about 0.9909, which bleeds a little velocity each
			// step. gap is the most any link may stretch.
			double damp = Math.exp(-2.2 * h), gap = spear.pitch() * px;
			integrate(butt, damp, G, h);
			integrate(tip, damp, G, h);
			// The pinned ends, lo's last node and hi's first, are skipped because they are set to
			// the hold points right after.
			for (int i = 0; i < lo.length - 1; i++)
				integrate(lo[i], damp, G, h);
			for (int i = 1; i < hi.length; i++)
				integrate(hi[i], damp, G, h);
			lo[lo.length - 1].p = holdA;
			hi[0].p = holdB;
			// The pins are reapplied at the end of every pass, so the floor clamp never leaves
			// them displaced.
			for (int it = 0; it < 10; it++) {
				rope(lo, gap, false);
				rope(hi, gap, true);
				// Equal weights split each correction between the free end and the chain node it
				// joins.
				fix(butt.p, lo[0].p, len0, 0.5, 0.5);
				fix(hi[hi.length - 1].p, tip.p, len2, 0.5, 0.5);
				for (Node[] chain : chains)
					for (Node node : chain)
						if (node.p[1] < floorY) node.p[1] = floorY;
				if (butt.p[1] < floorY) butt.p[1] = floorY;
				if (tip.p[1] < floorY) tip.p[1] = floorY;
				lo[lo.length - 1].p = holdA;
				hi[0].p = holdB;
			}
		} else {
			// When joined, the sections are laid rigidly at rest every step and nothing is
			// integrated.
			layRest(frame, false);
		}

		// The tassel's root rides the butt, as far past its start as at rest.
		double[] root = HozukimaruMath.add(butt.p, HozukimaruMath.scl(HozukimaruMath.norm(HozukimaruMath.sub(butt.p, lo[0].p)),
				(spear.from()[0] - spear.tasselRoot()) * px));
		double td = Math.exp(-5.5 * h);
		double l1 = (0.60 + spear.tasselSplit()) * px, l2 = (spear.tasselLength() - spear.tasselSplit()) * px;
		// The root is driven kinematically: it is never integrated, and only its previous position
		// is kept.
		tassel[0].pp = tassel[0].p;
		tassel[0].p = root;
		integrate(tassel[1], td, G * 0.8, h);
		integrate(tassel[2], td, G * 0.8, h);
		for (int it = 0; it < 4; it++) {
			// Weights 0 and 1 move only tassel[1], so the root stays on its computed point.
			fix(tassel[0].p, tassel[1].p, l1, 0, 1);
			fix(tassel[1].p, tassel[2].p, l2, 0.5, 0.5);
			for (Node node : tassel)
				if (node.p[1] < floorY) node.p[1] = floorY;
			tassel[0].p = root;
		}
	}

	private static void integrate(Node node, double damp, double g, double h) {
		// Example: starting from rest with g = 26 and h = 1/240, a node drops about 0.00045 in one
		// step.
		double[] np = HozukimaruMath.add(HozukimaruMath.add(node.p, HozukimaruMath.scl(HozukimaruMath.sub(node.p, node.pp), damp)),
				new double[] {0, -g * h * h, 0});
		node.pp = node.p;
		node.p = np;
	}

	/** Pulls stretched links back to {@code gap}; the held end (first or last) does not move. */
	private static void rope(Node[] r, double gap, boolean heldFirst) {
		int n = r.length - 1;
		for (int i = 0; i < n; i++) {
			double[] a = r[i].p, b = r[i + 1].p;
			double[] d = HozukimaruMath.sub(b, a);
			double l = Math.max(1e-9, HozukimaruMath.len(d));
			if (l <= gap) continue;
			// The held end gets weight 0, so its neighbour takes the whole correction, while
			// interior links split it evenly.
			double wa = heldFirst && i == 0 ? 0 : 1, wb = !heldFirst && i + 1 == n ? 0 : 1, tot = wa + wb;
			// Example: with l = 0.3 and gap = 0.2, k = 1/3 and tot = 2, so each end moves d/6 and
			// the link ends at exactly 0.2.
			double k = (l - gap) / l;
			for (int c = 0; c < 3; c++) {
				a[c] += d[c] * k * wa / tot;
				b[c] -= d[c] * k * wb / tot;
			}
		}
	}

	/** With wa + wb = 1 this sets the distance to exactly L. */
	private static void fix(double[] p, double[] q, double L, double wa, double wb) {
		double[] d = HozukimaruMath.sub(q, p);
		double l = Math.max(1e-9, HozukimaruMath.len(d));
		// Unlike rope, this also pushes apart points closer than L, which makes the length rigid
		// rather than slack.
		double k = (l - L) / l;
		for (int i = 0; i < 3; i++) {
			p[i] += d[i] * k * wa;
			q[i] -= d[i] * k * wb;
		}
	}
}
