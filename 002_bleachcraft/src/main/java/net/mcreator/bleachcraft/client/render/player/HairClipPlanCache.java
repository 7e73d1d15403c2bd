/*
 * Caches recorded command lists (plans) under a key built from the raw float bits of four head
 * vertices plus the identity of a volume object, so a repeat draw with the same key can replay a
 * plan instead of recomputing it. A caller fills a Key, reads generation(), and looks up with
 * find; on a miss it drives a Recorder (begin, then cell, bisect, direct and at calls) and hands
 * it to admit with that same generation. invalidate bumps the generation, so lookups and
 * admissions carrying an older value are ignored. One shared instance backs the static helpers,
 * and its mutating methods are synchronized.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3f;

/**
 * Bounded, least-recently-used replay cache of hair clip plans.
 *
 * <p>The key stores the exact float bit patterns of the four head vertices
 * and the identity of the selected volume. A recording is only admitted when
 * it did not overflow and covered more than one cell or at least one
 * bisection.
 */
public final class HairClipPlanCache {
	public static final String SCHEMA = "bleachcraft-hair-clip-plan-cache-v1";
	static final int ENTRIES = 1024;
	/**
	 * The byte budget is modeled from formulas rather than measured: a fixed cost, plus a
	 * per-entry cost, plus each plan's own size.
	 */
	static final long TOTAL_BYTES = 16L * 1024L * 1024L;
	static final int PLAN_BYTES = 64 * 1024;
	static final long FIXED_BYTES = 256L * 1024L;
	static final long ENTRY_BYTES = 320L;
	static final int DIRECT = 0;
	static final int EMIT_AT = 1;

	private static final HairClipPlanCache LIVE = new HairClipPlanCache();

	/**
	 * Access order is on, so get moves an entry to the end, and iteration starts at the least
	 * recently used plan.
	 */
	private final LinkedHashMap<Key, Plan> plans = new LinkedHashMap<>(16, 0.75F, true);
	private long generation;
	/**
	 * The fixed share is always counted, so only 16 MiB minus 256 KiB is left for entries.
	 */
	private long bytes = FIXED_BYTES;
	private long hits;
	private long misses;
	private long admissions;
	private long completedReplays;
	private long replayedCommands;
	private long evictions;
	private long clears;

	static HairClipPlanCache live() {
		return LIVE;
	}

	static void clear() {
		LIVE.invalidate();
	}

	synchronized void invalidate() {
		generation++;
		plans.clear();
		bytes = FIXED_BYTES;
		clears++;
	}

	synchronized long generation() {
		return generation;
	}

	synchronized Plan find(Key key, long drawGeneration) {
		// A stale generation returns null without counting as a miss.
		if (drawGeneration != generation)
			return null;
		Plan result = plans.get(key);
		if (result == null)
			misses++;
		else
			hits++;
		return result;
	}

	synchronized void admit(Key key, Recorder recorder, long drawGeneration) {
		if (drawGeneration != generation || !recorder.admissible())
			return;
		// Only the used prefix is copied, so the plan holds exactly used/3 commands.
		Plan plan = new Plan(Arrays.copyOf(recorder.commands, recorder.used));
		// Subtracting the replaced entry's cost first keeps bytes from counting the same key
		// twice.
		Plan old = plans.remove(key);
		if (old != null)
			bytes -= ENTRY_BYTES + old.modeledBytes();
		// Evict least recently used plans until the new one fits.
		while (plans.size() >= ENTRIES || bytes + ENTRY_BYTES + plan.modeledBytes() > TOTAL_BYTES) {
			// The loop cannot run the map empty, because the largest plan is 65536 bytes, and
			// 262144 + 320 + 65536 is far below the total.
			Iterator<Plan> oldest = plans.values().iterator();
			Plan removed = oldest.next();
			oldest.remove();
			bytes -= ENTRY_BYTES + removed.modeledBytes();
			evictions++;
		}
		// Key fields change on every set call, so a copy keeps the stored key fixed.
		plans.put(new Key(key), plan);
		bytes += ENTRY_BYTES + plan.modeledBytes();
		admissions++;
	}

	synchronized void replayCompleted(Plan plan) {
		completedReplays++;
		replayedCommands += plan.size();
	}

	public static Map<String, Object> snapshot() {
		return LIVE.statistics();
	}

	synchronized Map<String, Object> statistics() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("schema", SCHEMA);
		result.put("activation", "private-world-npc-owned-resource-exact-raw12");
		result.put("worldNpcOnly", true);
		result.put("diagnosticBypass", HairClipReuseDiagnostic.ENABLED);
		result.put("hits", hits);
		result.put("misses", misses);
		result.put("admissions", admissions);
		result.put("completedReplays", completedReplays);
		result.put("replayedCommands", replayedCommands);
		result.put("evictions", evictions);
		result.put("clears", clears);
		result.put("entries", plans.size());
		result.put("modeledBytes", bytes);
		result.put("generation", generation);
		result.put("maxEntries", ENTRIES);
		result.put("maxModeledBytes", TOTAL_BYTES);
		result.put("maxPlanBytes", PLAN_BYTES);
		result.put("fixedModeledBytes", FIXED_BYTES);
		result.put("entryModeledBytes", ENTRY_BYTES);
		return result;
	}

	static final class Key {
		private Object volume;
		/**
		 * Twelve ints hold x, y and z for each of the four vertices in order.
		 */
		private final int[] bits = new int[12];
		private int hash;

		Key() {
		}

		private Key(Key source) {
			volume = source.volume;
			System.arraycopy(source.bits, 0, bits, 0, bits.length);
			hash = source.hash;
		}

		/** Fills the key; returns false when any head coordinate is infinite or NaN. */
		boolean set(Object selectedVolume, Vector3f[] head) {
			volume = selectedVolume;
			// The hash is seeded from the identity hash, which matches equals comparing volume by
			// reference.
			hash = System.identityHashCode(volume);
			boolean finite = true;
			for (int i = 0; i < 4; i++) {
				Vector3f p = head[i];
				bits[i * 3] = Float.floatToRawIntBits(p.x);
				bits[i * 3 + 1] = Float.floatToRawIntBits(p.y);
				bits[i * 3 + 2] = Float.floatToRawIntBits(p.z);
			}
			for (int value : bits) {
				// An exponent with all bits set means infinity or NaN; for example, 0x7F800000 is
				// positive infinity.
				if ((value & 0x7F800000) == 0x7F800000)
					finite = false;
				hash = Integer.rotateLeft(hash ^ value, 5) * -1640531527;
			}
			// The key is filled and hashed even when this returns false.
			return finite;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key key
					&& volume == key.volume
					&& Arrays.equals(bits, key.bits);
		}
	}

	static final class Plan {
		private final int[] commands;

		private Plan(int[] commands) {
			this.commands = commands;
		}

		int size() {
			// Each command takes three ints: an opcode and two operands.
			return commands.length / 3;
		}

		int command(int index) {
			return commands[index];
		}

		long modeledBytes() {
			// For example, 10 commands are 30 ints, giving 16 + 120 = 136 bytes.
			return 16L + commands.length * 4L;
		}
	}

	static final class Recorder {
		private int[] commands = new int[96];
		private int used;
		private boolean active;
		private boolean overflow;
		private long cells;
		private long bisections;

		void begin() {
			used = 0;
			bisections = 0L;
			cells = 0L;
			overflow = false;
			active = true;
		}

		void cancel() {
			active = false;
		}

		void cell() {
			if (active)
				cells++;
		}

		void bisect() {
			if (active)
				bisections++;
		}

		void direct(int index) {
			append(DIRECT, index, 0);
		}

		void at(float first, float second) {
			append(EMIT_AT, Float.floatToRawIntBits(first), Float.floatToRawIntBits(second));
		}

		private void append(int command, int first, int second) {
			if (!active || overflow)
				return;
			int required = used + 3;
			// For example, used 16380 gives required 16383, and 16 + 65532 exceeds 65536, so a
			// plan holds at most 16380 ints, which is 5460 commands.
			if (16L + (long) required * 4L > PLAN_BYTES) {
				overflow = true;
				return;
			}
			if (required > commands.length) {
				// The cap equals that int limit, so growth never allocates past what the size
				// check allows.
				int cap = 16_380;
				commands = Arrays.copyOf(commands, Math.min(cap, Math.max(required, commands.length * 2)));
			}
			commands[used++] = command;
			commands[used++] = first;
			commands[used++] = second;
		}

		private boolean admissible() {
			// A cancelled or overflowed recording is never admitted, and neither is a single-cell
			// one with no bisection.
			return active && !overflow && (cells > 1L || bisections > 0L);
		}
	}
}
