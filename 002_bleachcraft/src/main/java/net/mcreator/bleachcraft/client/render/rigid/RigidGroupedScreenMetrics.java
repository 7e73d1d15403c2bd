/*
 * Counts native grouped draw calls that return normally, split by route, and reports the change
 * between two snapshots. The two enabling flags are read once from system properties when the
 * class loads. A caller gets a route code from route, then passes it to drawNative, which runs the
 * wrapped call and records it in the shared counters. snapshot copies the running totals, and
 * window compares a before and an after snapshot. The counters are plain unsynchronized longs that
 * only grow and are never reset while the class is loaded.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.LinkedHashMap;
import java.util.Map;

/** Counters for native grouped draw calls that returned normally, split by
    the route chosen for each call. */
public final class RigidGroupedScreenMetrics {
	/**
	 * Route codes: Counters.returned ignores every value other than RESIDENT and SAVED_REPLAY, so
	 * OUTSIDE and any unknown code count nothing.
	 */
	static final int OUTSIDE = 0, RESIDENT = 1, SAVED_REPLAY = 2;
	/**
	 * Boolean.getBoolean is true only when the property text is "true", ignoring case; counting
	 * needs both flags, and a property changed after class load has no effect.
	 */
	private static final Counters COUNTERS = new Counters(
			Boolean.getBoolean("bleachcraft.rigidGrouped.screenMetrics"),
			Boolean.getBoolean("bleachcraft.rigidGrouped.enabled"));

	private RigidGroupedScreenMetrics() {}

	public static boolean enabled() { return COUNTERS.enabled; }

	/** Only draws inside an active, set-up, non-rejected, non-proof scope are
	    counted; everything else is {@link #OUTSIDE}. */
	static int route(boolean activeScope,
			boolean baseVerified,
			boolean rejectedDraw,
			boolean proof,
			boolean residentDraw) {
		// Example: active, verified, not rejected, not proof and residentDraw false gives
		// SAVED_REPLAY; if any one of the first four checks fails, the result is OUTSIDE whatever
		// residentDraw is.
		return activeScope && baseVerified && !rejectedDraw && !proof
				? (residentDraw ? RESIDENT : SAVED_REPLAY)
				: OUTSIDE;
	}

	/** Runs the original native draw and counts it only once it has returned,
	    so throwing calls are never counted. */
	public static void drawNative(
			Operation<Void> original,
			int mode,
			int count,
			int type,
			long offset,
			int primCount,
			int baseVertex,
			int baseInstance,
			boolean instancedBaseVertex,
			int route) {
		// Passes the shared counters to the overload, which takes them as a parameter so another
		// Counters instance can be supplied instead.
		drawNative(COUNTERS, original, mode, count, type, offset, primCount,
				baseVertex, baseInstance, instancedBaseVertex, route);
	}

	static void drawNative(
			Counters counters,
			Operation<Void> original,
			int mode,
			int count,
			int type,
			long offset,
			int primCount,
			int baseVertex,
			int baseInstance,
			boolean instancedBaseVertex,
			int route) {
		// The seven-argument call adds baseInstance; without instancedBaseVertex, baseInstance is
		// dropped and the six-argument form is used.
		if (instancedBaseVertex) {
			original.call(mode, count, type, offset, primCount, baseVertex, baseInstance);
		} else {
			original.call(mode, count, type, offset, primCount, baseVertex);
		}
		// Reached only when the wrapped call returned, because an exception skips this line.
		counters.returned(route, primCount);
	}

	public static Snapshot snapshot() { return COUNTERS.snapshot(); }

	public record Snapshot(
			boolean enabled,
			boolean productionEnabled,
			long residentCalls,
			long residentActorInstances,
			long savedReplayCalls) {}

	static final class Counters {
		final boolean enabled, productionEnabled;
		/**
		 * Running totals that only increase; returned is the sole writer.
		 */
		private long residentCalls, residentActorInstances, savedReplayCalls;

		Counters(boolean enabled, boolean productionEnabled) {
			this.enabled = enabled;
			this.productionEnabled = productionEnabled;
		}

		void returned(int route, int primCount) {
			// Example: RESIDENT with primCount 5 adds 1 call and 5 instances; SAVED_REPLAY adds 1
			// call and ignores the count; a negative primCount records nothing on any route.
			if (!enabled || !productionEnabled || primCount < 0) return;
			if (route == RESIDENT) {
				residentCalls++;
				residentActorInstances += primCount;
			} else if (route == SAVED_REPLAY) savedReplayCalls++;
		}

		Snapshot snapshot() {
			return new Snapshot(enabled, productionEnabled, residentCalls,
					residentActorInstances, savedReplayCalls);
		}
	}

	public static Map<String, Object> window(Snapshot before, Snapshot after) {
		// Deltas are valid only when both snapshots exist, share both flags, start non-negative
		// and no total went down. Example: before (3, 10, 1), after (5, 18, 1) gives deltas 2, 8
		// and 0.
		boolean monotonic = before != null && after != null
				&& before.enabled == after.enabled
				&& before.residentCalls >= 0 && before.residentActorInstances >= 0
				&& before.savedReplayCalls >= 0
				&& before.productionEnabled == after.productionEnabled
				&& after.residentCalls >= before.residentCalls
				&& after.residentActorInstances >= before.residentActorInstances
				&& after.savedReplayCalls >= before.savedReplayCalls;
		// Insertion order is kept, so the keys come out in the order they are put.
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("metrics_enabled", after != null && after.enabled);
		out.put("production_enabled", after != null && after.productionEnabled);
		out.put("window_delta_valid", monotonic);
		// Each delta is null rather than a number when the window is not valid.
		out.put("successful_resident_calls", monotonic
				? after.residentCalls - before.residentCalls : null);
		out.put("successful_resident_actor_instances", monotonic
				? after.residentActorInstances - before.residentActorInstances : null);
		out.put("successful_saved_replay_calls", monotonic
				? after.savedReplayCalls - before.savedReplayCalls : null);
		// Either totals entry is null when its snapshot is null.
		out.put("totals_start", totals(before));
		out.put("totals_end", totals(after));
		out.put("scope", "Successful actual native returns inside active production grouped DrawScope only; "
				+ "proof, ordinary outside-scope draws and throwing calls excluded. Actor instances use the "
				+ "native resident instance count, not unique actors or frames.");
		out.put("lifetime", "Render-thread client class lifetime; no window/world/context reset. Deltas do "
				+ "not establish context restoration, driver completion, pixel correctness or performance "
				+ "benefit. Decreasing totals or changed configuration invalidate deltas.");
		// The first matching case wins. Only call counts decide activity, so a change in instances
		// alone still gives ZERO; the deltas 2, 8, 0 give OBSERVED.
		out.put("activity", !monotonic ? "UNAVAILABLE_NONMONOTONIC_OR_CONFIGURATION_CHANGED"
				: !after.enabled ? "METRICS_DISABLED"
				: after.residentCalls == before.residentCalls
						&& after.savedReplayCalls == before.savedReplayCalls
				? "ZERO_SUCCESSFUL_GROUPED_CALLS" : "OBSERVED_SUCCESSFUL_GROUPED_CALLS");
		return out;
	}

	private static Map<String, Long> totals(Snapshot snapshot) {
		// Map.of builds an unmodifiable map.
		return snapshot == null ? null : Map.of(
				"resident_calls", snapshot.residentCalls,
				"resident_actor_instances", snapshot.residentActorInstances,
				"saved_replay_calls", snapshot.savedReplayCalls);
	}
}
