/*
 * Run-length encodes int arrays as flat (value, run length) pairs and decodes them back. The
 * packed form does not record the total length, so unpack needs it and rejects runs that overflow
 * it or leave it unfilled.
 */
package net.mcreator.bleachcraft.world.arena.worldboss;

import java.util.Arrays;

/** Run-length encoding of int arrays as (value, run length) pairs. */
final class WorldBossArenaRuns {
	private WorldBossArenaRuns() {
	}

	static int[] pack(int[] data) {
		int[] out = new int[16];
		int n = 0;
		// Each pass consumes one maximal run, so {5, 5, 7} packs to {5, 2, 7, 1}.
		for (int i = 0; i < data.length;) {
			int value = data[i], run = 1;
			while (i + run < data.length && data[i + run] == value) run++;
			if (n + 2 > out.length) out = Arrays.copyOf(out, out.length * 2);
			out[n++] = value;
			out[n++] = run;
			i += run;
		}
		return Arrays.copyOf(out, n);
	}

	static int[] unpack(int[] packed, int length) {
		int[] out = new int[length];
		int at = 0;
		for (int i = 0; i + 1 < packed.length; i += 2) {
			int value = packed[i], run = packed[i + 1];
			// A negative run would move the write position backwards, so it is rejected along with
			// any overflow.
			if (run < 0 || at + run > length) throw new IllegalArgumentException("damaged run");
			Arrays.fill(out, at, at + run, value);
			at += run;
		}
		if (at != length) throw new IllegalArgumentException("short data");
		return out;
	}
}
