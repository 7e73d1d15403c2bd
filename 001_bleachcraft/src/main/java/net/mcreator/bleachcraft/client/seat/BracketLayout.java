/*
 * Computes pixel geometry for a four-round bracket screen and timings for revealing newly decided
 * bouts. Bouts are numbered flat: round r's bouts start at OFFSET[r], giving 15 indices. A winners
 * list indexed the same way supplies each later round's fighters. Sizes scale from screen height
 * and the factors t2 and t3.
 */
package net.mcreator.bleachcraft.client.seat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BracketLayout {
	static final int CAP_TOP = 2;
	static final int CAP_H = 10;
	static final int[] OFFSET = {0, 8, 12, 14};
	static final int BOUTS = 15;

	final int W, H;
	final int t1, t2, t3;
	final int k, d, side, mx, gap, w0;
	final int[] widths = new int[4];
	final int[] ys = new int[4];
	final int T, pad, rim, rowH, cardH, bandH;
	final int titleBottom, footY, seatCx, seatCy, seatR;

	/**
	 * Eight round-0 columns of width w0, separated by gap, fill the width between the mx margins.
	 * Row tops ys step from r1 (round 0) up to top (round 3) in equal thirds.
	 */
	BracketLayout(int W, int H, int t1, int t2, int t3) {
		this.W = W;
		this.H = H;
		this.t1 = t1;
		this.t2 = t2;
		this.t3 = t3;
		k = Math.max(1, (int) Math.round(H / 1080.0));
		d = 2 * k;
		side = (int) Math.round(W * (H < 900 ? 0.07 : 0.085));
		mx = side + (int) Math.round(W * (H < 900 ? 0.015 : 0.02));
		gap = 8 * t2;
		int innerW = W - 2 * mx;
		w0 = Math.floorDiv(innerW - 7 * gap, 8);
		T = t3;
		pad = 4 * t2;
		rim = 3 * d;
		rowH = pad + 10 * T + pad;
		cardH = 2 * rim + 2 * rowH + 2 * d;
		bandH = 10 * T + 2 * pad + 2 * d;
		widths[0] = w0;
		widths[1] = (int) Math.round(w0 * 1.55);
		widths[2] = (int) Math.round(w0 * 1.8);
		widths[3] = (int) Math.round(w0 * 2.05);
		titleBottom = (int) Math.round(H * 0.15);
		footY = (int) Math.round(H * 0.95);
		int r1 = (int) Math.round(H * 0.86) - cardH - bandH;
		int top = (int) Math.round(H * 0.29);
		for (int r = 0; r < ys.length; r++)
			ys[r] = (int) Math.round(r1 - (r1 - top) * r / 3.0);
		seatCx = (int) Math.round(W / 2.0);
		seatCy = (int) Math.round((titleBottom + top) / 2.0 + 4 * t2);
		seatR = 19 * d;
	}

	double cx0(int j) {
		return mx + j * (w0 + gap) + w0 / 2.0;
	}

	/**
	 * Centers bout j of round r over the round-0 columns it spans, j<<r through ((j+1)<<r)-1, so
	 * round 1 bout 0 sits midway between columns 0 and 1.
	 */
	double cx(int r, int j) {
		int lo = j << r, hi = ((j + 1) << r) - 1;
		return (cx0(lo) + cx0(hi)) / 2.0;
	}

	int blockX(int r, int j) {
		return (int) Math.round(cx(r, j) - widths[r] / 2.0);
	}

	static int bouts(int r) {
		return 8 >> r;
	}

	static int index(int r, int k) {
		return OFFSET[r] + k;
	}

	/**
	 * Scans from the last round down, so the first OFFSET not above the index wins: index 13 gives
	 * round 2 and index 14 gives round 3.
	 */
	static int roundOf(int index) {
		for (int r = OFFSET.length - 1; r >= 0; r--)
			if (index >= OFFSET[r])
				return r;
		return 0;
	}

	static int winner(List<Integer> winners, int r, int k) {
		int i = index(r, k);
		// Gives -1 when the winners list is too short to hold this bout's index.
		return i < winners.size() ? winners.get(i) : -1;
	}

	static int[] fighters(List<Integer> winners, int r, int k) {
		if (r == 0)
			return new int[] {2 * k, 2 * k + 1};
		return new int[] {winner(winners, r - 1, 2 * k), winner(winners, r - 1, 2 * k + 1)};
	}

	static int playerBout(int r) {
		return 0 >> (r + 1);
	}

	record Reveal(double[] start, double[] dur, double end) {
		boolean animates(int index) {
			return index < start.length && !Double.isNaN(start[index]);
		}
	}

	/**
	 * Bouts with an index in [seen, decided) get a start and a duration on a running clock t,
	 * round by round. Every other bout keeps NaN, so animates() is false for it. Within a round
	 * the playerBout bout goes last with an extra lead-in, and its pair pb^1 goes just before it
	 * in rounds 0-2. end is t+0.25, or 0 when nothing animates.
	 */
	static Reveal schedule(int seen, int decided) {
		double[] start = new double[BOUTS];
		double[] dur = new double[BOUTS];
		Arrays.fill(start, Double.NaN);
		Arrays.fill(dur, Double.NaN);
		double t = 0.35;
		boolean any = false;
		for (int r = 0; r < 4; r++) {
			List<Integer> ks = new ArrayList<>();
			for (int k = 0; k < bouts(r); k++) {
				int i = index(r, k);
				if (i >= seen && i < decided)
					ks.add(k);
			}
			if (ks.isEmpty())
				continue;
			any = true;
			int pb = playerBout(r);
			int adj = r < 3 ? (pb ^ 1) : -1;
			List<Integer> order = new ArrayList<>();
			for (int k : ks)
				if (k != pb && k != adj)
					order.add(k);
			if (adj >= 0 && ks.contains(adj))
				order.add(adj);
			if (ks.contains(pb))
				order.add(pb);
			for (int k : order) {
				boolean player = k == pb;
				boolean adjacent = k == adj;
				if (adjacent && order.size() > 2)
					t += 0.25;
				if (player)
					t += 0.35;
				double d = player ? 1.1 : 0.6;
				start[index(r, k)] = t;
				dur[index(r, k)] = d;
				t += player ? d : (adjacent ? 0.65 : 0.4);
			}
		}
		return new Reveal(start, dur, any ? t + 0.25 : 0.0);
	}
}
