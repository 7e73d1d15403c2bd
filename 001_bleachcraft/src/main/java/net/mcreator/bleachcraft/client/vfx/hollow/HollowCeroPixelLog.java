package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;

/**
 * Records HollowCeroPixels calls so they can be replayed later. Each call is stored as an op code,
 * an optional sheet name, and one double array that flattens all its other arguments in order.
 * replay slices those arrays back into arguments and forwards them to another HollowCeroPixels.
 * The offsets used in replay must match the argument order passed to cat; changing one without the
 * other shifts every value. Calls build up until clear, and calls() returns the live list.
 */
public final class HollowCeroPixelLog implements HollowCeroPixels {
	public static final int BILLBOARD = 0, SOFT = 1, STREAK = 2, FLAT = 3, BEAM_IMPACT = 4, GRAN_REY = 5;

	public record Call(int op, String sheet, double[] v) {
	}

	private final List<Call> calls = new ArrayList<>();

	public List<Call> calls() {
		return calls;
	}

	public void clear() {
		calls.clear();
	}

	/**
	 * Sizes the output first and then copies into it. Arrays are copied element by element,
	 * booleans become 1 or 0, and any other part must be a Number or a ClassCastException is
	 * thrown.
	 */
	private static double[] cat(Object... parts) {
		int n = 0;
		for (Object p : parts)
			n += p instanceof double[] d ? d.length : 1;
		double[] out = new double[n];
		int o = 0;
		for (Object p : parts) {
			if (p instanceof double[] d) {
				System.arraycopy(d, 0, out, o, d.length);
				o += d.length;
			} else if (p instanceof Boolean b)
				out[o++] = b ? 1 : 0;
			else
				out[o++] = ((Number) p).doubleValue();
		}
		return out;
	}

	@Override
	public void billboard(String sheet, double[] c, double w, double frame, double[] tint, double spin, boolean flip) {
		// Uses 11 values: c[0..2], w, frame, tint[3..8]→ actually tint at 5..8, spin at 9 and flip
		// at 10. Replay assumes 3 position values and 4 tint values.
		calls.add(new Call(BILLBOARD, sheet, cat(c, w, frame, tint, spin, flip)));
	}

	@Override
	public void soft(String sheet, double[] c, double w, double[] tint) {
		calls.add(new Call(SOFT, sheet, cat(c, w, tint)));
	}

	@Override
	public void streak(double[] c, double[] dir, double len, double w, double[] tint) {
		calls.add(new Call(STREAK, null, cat(c, dir, len, w, tint)));
	}

	@Override
	public void flat(String sheet, double[] c, double[] n, double w, double frame, double[] tint) {
		calls.add(new Call(FLAT, sheet, cat(c, n, w, frame, tint)));
	}

	@Override
	public void beamImpact(double[] at, double ip, double span, double size, double[] tint, double seed,
			String sheet) {
		// sheet is kept in Call rather than in the values, and replay passes it back as the last
		// argument.
		calls.add(new Call(BEAM_IMPACT, sheet, cat(at, ip, span, size, tint, seed)));
	}

	@Override
	public void granRey(double[] at, double ip, double span, double b, double[] tint, double[] hot) {
		calls.add(new Call(GRAN_REY, null, cat(at, ip, span, b, tint, hot)));
	}

	/**
	 * Each slice is a new array, so the receiver never shares the log's storage. flip comes back
	 * as true for any nonzero value, and an unknown op throws.
	 */
	public void replay(HollowCeroPixels out) {
		for (Call c : calls) {
			double[] v = c.v();
			switch (c.op()) {
			case BILLBOARD -> out.billboard(c.sheet(), sub(v, 0, 3), v[3], v[4], sub(v, 5, 4), v[9], v[10] != 0);
			case SOFT -> out.soft(c.sheet(), sub(v, 0, 3), v[3], sub(v, 4, 4));
			case STREAK -> out.streak(sub(v, 0, 3), sub(v, 3, 3), v[6], v[7], sub(v, 8, 4));
			case FLAT -> out.flat(c.sheet(), sub(v, 0, 3), sub(v, 3, 3), v[6], v[7], sub(v, 8, 4));
			case BEAM_IMPACT ->
				out.beamImpact(sub(v, 0, 3), v[3], v[4], v[5], sub(v, 6, 4), v[10], c.sheet());
			case GRAN_REY -> out.granRey(sub(v, 0, 3), v[3], v[4], v[5], sub(v, 6, 4), sub(v, 10, 4));
			default -> throw new IllegalStateException("op " + c.op());
			}
		}
	}

	private static double[] sub(double[] v, int from, int n) {
		double[] o = new double[n];
		System.arraycopy(v, from, o, 0, n);
		return o;
	}
}
