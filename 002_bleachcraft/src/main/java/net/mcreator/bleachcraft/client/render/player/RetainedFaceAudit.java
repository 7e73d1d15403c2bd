/*
 * Collects QA diagnostics for the retained face renderer: counters, capped rejection reasons,
 * per-actor draw records and resource gauges, all guarded by one lock and exported by snapshot as
 * an ordered map. Every QA structure is allocated only when QA is true at class load, and each
 * mutator returns early otherwise, so the null maps are never touched. A QA run calls
 * configureActors with fixture UUIDs. After that, ids and instance can rewrite those actors' Ids
 * and colours, and actorDraw and actorMaterialDraw record what each route drew. clearQa resets
 * forced-original, the pending invalidation and actor state, but leaves counters, reasons and
 * gauges untouched.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RetainedFaceAudit {
	public static final String ENABLE_PROPERTY = "bleachcraft.retainedFace.enabled";
	public static final String OFF_ENABLE_PROPERTY = "bleachcraft.retainedFace.offEnabled";
	public static final String OFF_EMISSIVE_ENABLE_PROPERTY = "bleachcraft.retainedFace.offEmissiveEnabled";
	public static final String DISTINCT_PROPERTY = "bleachcraft.retainedFace.qaDistinctActors";
	public static final String ACTOR_MATERIAL_SCHEMA = "bleachcraft-retained-face-actor-material-v1";
	/**
	 * Either property turns the feature on; both are read once at class initialization, so
	 * changing them later has no effect here.
	 */
	public static final boolean ENABLED = Boolean.getBoolean(ENABLE_PROPERTY)
			|| Boolean.getBoolean(OFF_ENABLE_PROPERTY);
	/**
	 * QA is on when the fight perf audit property holds any non-blank text or the audit flag is
	 * true; like ENABLED it is fixed for the life of the process.
	 */
	public static final boolean QA = !System.getProperty("bleachcraft.fightPerfAudit", "").isBlank()
			|| Boolean.getBoolean("bleachcraft.retainedFace.audit");

	public enum Counter {
		SUBMITTED_GROUPS,
		SUBMITTED_VERTICES,
		ADMITTED_GROUPS,
		RETAINED_GROUPS,
		RETAINED_DRAWS,
		RETAINED_VERTICES,
		ORIGINAL_GROUPS,
		CPU_REPLAY_GROUPS,
		CPU_REPLAY_DRAWS,
		CPU_REPLAY_VERTICES,
		CPU_ORIGINAL_NORMAL_DRAWS,
		CPU_ORIGINAL_NORMAL_VERTICES,
		CPU_ORIGINAL_SHADOW_DRAWS,
		CPU_ORIGINAL_SHADOW_VERTICES,
		EMISSIVE_RETAINED_DRAWS,
		EMISSIVE_RETAINED_VERTICES,
		EMISSIVE_CPU_ORIGINAL_DRAWS,
		EMISSIVE_CPU_ORIGINAL_VERTICES,
		EMISSIVE_CPU_REPLAY_DRAWS,
		EMISSIVE_CPU_REPLAY_VERTICES,
		STATIC_UPLOADS,
		STATIC_UPLOAD_BYTES,
		STATIC_REUSES,
		UBO_UPLOAD_BYTES,
		STALE_BEFORE_OUTPUT,
		INVALIDATION_REQUESTS,
		INVALIDATION_CONSUMED,
		COLD_SLOTS,
		SLOT_REUSES,
		SLOT_RETIREMENTS,
		POST_OUTPUT_FAILURES,
		PREPARATION_FAILURES,
		REPLAY_FAILURES,
		CLOSED_MESHES
	}

	public enum EyeMaterial {
		SHADED,
		EMISSIVE
	}

	/**
	 * Indexed by Counter.ordinal(), so adding an enum constant grows the array automatically; null
	 * when QA is off.
	 */
	private static final long[] counters = QA ? new long[Counter.values().length] : null;
	/**
	 * LinkedHashMap keeps first-insertion order, which is the order snapshot reports; the actors
	 * map stores each UUID's position in the configured list.
	 */
	private static final Map<String, Long> reasons = QA ? new LinkedHashMap<>() : null;
	private static final Map<UUID, Integer> actors = QA ? new LinkedHashMap<>() : null;
	private static final Map<String, Object> actorDraws = QA ? new LinkedHashMap<>() : null;
	private static final Map<String, Object> actorMaterialDraws = QA ? new LinkedHashMap<>() : null;
	private static final Object LOCK = new Object();
	/**
	 * Volatile so forceOriginal() can read it without taking LOCK.
	 */
	private static volatile boolean forcedOriginal;
	/**
	 * Only ever 0 or 1: requestInvalidationOnce sets it and consumeInvalidation clears it.
	 */
	private static long pendingInvalidations;
	private static long completedFallbacks;
	private static long residentBytes;
	private static long reservedBytes;
	private static long inflightBytes;
	private static long meshBytes;
	private static int slots;
	private static int meshes;
	private static String shaderState = "UNADMITTED";
	private static int uniformStride;

	private RetainedFaceAudit() {
	}

	public static void add(Counter counter, long value) {
		if (!QA)
			return;
		// requestInvalidationOnce and consumeInvalidation call this while already holding LOCK;
		// Java monitors are reentrant, so the nested lock does not block.
		synchronized (LOCK) {
			counters[counter.ordinal()] += value;
		}
	}

	public static void reject(String reason) {
		if (!QA)
			return;
		synchronized (LOCK) {
			// Up to 32 distinct reasons are kept by name; once 32 exist, any new reason is counted
			// under OTHER, which then becomes a 33rd key, while repeats of an already stored
			// reason still count under their own name.
			String key = reasons.containsKey(reason) || reasons.size() < 32 ? reason : "OTHER";
			reasons.merge(key, 1L, Long::sum);
		}
	}

	public static boolean forceOriginal() {
		return QA && forcedOriginal;
	}

	public static void forceOriginal(boolean value) {
		if (QA)
			forcedOriginal = value;
	}

	public static void configureActors(List<UUID> values) {
		if (!QA)
			return;
		// Validated before taking the lock, so a bad list leaves the previous configuration
		// intact; for example [a, b, a] fails because its distinct count 2 differs from its size
		// 3.
		if (values.size() > 10 || values.stream().distinct().count() != values.size()) {
			throw new IllegalArgumentException("Retained face QA expects at most ten distinct fixture actors");
		}
		synchronized (LOCK) {
			// Draw records from the previous configuration are discarded along with its actors.
			actors.clear();
			actorDraws.clear();
			actorMaterialDraws.clear();
			// Each actor's index is its list position, 0 to 9, which ids and instance use to
			// derive per-actor values.
			for (int i = 0; i < values.size(); i++)
				actors.put(values.get(i), i);
		}
	}

	public static void requestInvalidationOnce() {
		if (!QA)
			return;
		synchronized (LOCK) {
			// A second request while one is pending is ignored and not counted, so
			// INVALIDATION_REQUESTS counts only accepted requests.
			if (pendingInvalidations != 0L)
				return;
			pendingInvalidations = 1L;
			add(Counter.INVALIDATION_REQUESTS, 1L);
		}
	}

	static boolean consumeInvalidation() {
		if (!QA)
			return false;
		synchronized (LOCK) {
			// Returns true at most once per accepted request, and clearing the flag lets the next
			// requestInvalidationOnce succeed.
			if (pendingInvalidations == 0L)
				return false;
			pendingInvalidations = 0L;
			add(Counter.INVALIDATION_CONSUMED, 1L);
			return true;
		}
	}

	static void fallbackCompleted() {
		if (!QA)
			return;
		synchronized (LOCK) {
			completedFallbacks++;
		}
	}

	public static long completedFallbacks() {
		if (!QA)
			return 0L;
		synchronized (LOCK) {
			return completedFallbacks;
		}
	}

	public static void shaderState(String value) {
		if (!QA)
			return;
		synchronized (LOCK) {
			shaderState = value;
		}
	}

	public static void uniformStride(int value) {
		if (!QA)
			return;
		synchronized (LOCK) {
			// Keeps the largest stride seen, so snapshot reports the peak value rather than the
			// last one.
			uniformStride = Math.max(uniformStride, value);
		}
	}

	static boolean actorConfigured(UUID actor) {
		if (!QA)
			return false;
		synchronized (LOCK) {
			return actors.containsKey(actor);
		}
	}

	public static void clearQa() {
		if (!QA)
			return;
		synchronized (LOCK) {
			forcedOriginal = false;
			pendingInvalidations = 0L;
			actors.clear();
			actorDraws.clear();
			actorMaterialDraws.clear();
		}
	}

	static RetainedFaceBridge.Ids ids(UUID actor, RetainedFaceBridge.Ids original) {
		// The distinct-actors property is read on every call, so it can be toggled at runtime;
		// unconfigured actors keep their original ids.
		if (!QA || !Boolean.getBoolean(DISTINCT_PROPERTY))
			return original;
		synchronized (LOCK) {
			Integer index = actors.get(actor);
			// For example, the actor at index 3 gets entity 403, block entity 603 and item 803.
			return index == null ? original : new RetainedFaceBridge.Ids(400 + index, 600 + index, 800 + index);
		}
	}

	static RetainedFaceBridge.Instance instance(UUID actor, RetainedFaceBridge.Instance original) {
		if (!QA || !Boolean.getBoolean(DISTINCT_PROPERTY))
			return original;
		synchronized (LOCK) {
			Integer index = actors.get(actor);
			if (index == null)
				return original;
			// Even and odd indices alternate between two fixed colour pairs, so adjacent fixture
			// actors get different hair and eye values.
			int hair = (index & 1) == 0 ? -2142928 : -13594657;
			int eyes = (index & 1) == 0 ? -10168764 : -3381539;
			// Index 0 gives 240 | (10 << 20) = 10486000; index 1 gives 80 | 10485760 = 10485840.
			int light = ((index & 1) == 0 ? 240 : 80) | (10 << 20);
			// Pose, offset and the remaining fields pass through unchanged; ids is called again to
			// substitute the per-actor Ids, re-entering LOCK.
			return new RetainedFaceBridge.Instance(original.pose(), original.eyeOffset(), original.white(), hair, eyes,
					original.reiatsu(), light, original.overlay(), ids(actor, original.ids()));
		}
	}

	static void actorDraw(UUID actor, RetainedFaceBridge.Instance instance, String route) {
		if (!QA)
			return;
		synchronized (LOCK) {
			// Draws for actors outside the configured list are not recorded.
			if (!actors.containsKey(actor))
				return;
			@SuppressWarnings("unchecked")
			Map<String, Object> old = (Map<String, Object>) actorDraws.get(actor.toString());
			// Keyed by the UUID string so snapshot can emit it directly; each call replaces the
			// entry with a new map rather than mutating the old one.
			actorDraws.put(actor.toString(), updatedDraw(old, instance, route));
		}
	}

	static void actorMaterialDraw(UUID actor, EyeMaterial material, RetainedFaceBridge.Instance instance, String route) {
		if (!QA)
			return;
		synchronized (LOCK) {
			if (!actors.containsKey(actor))
				return;
			@SuppressWarnings("unchecked")
			Map<String, Object> old = (Map<String, Object>) actorMaterialDraws.get(actor.toString());
			actorMaterialDraws.put(actor.toString(),
					updatedActorMaterialDraw(old, material, instance, route));
		}
	}

	static Map<String, Object> updatedActorMaterialDraw(Map<String, Object> previousActorMaterials,
			EyeMaterial material, RetainedFaceBridge.Instance instance, String route) {
		// Copies the outer map so a map already stored or snapshotted is never altered; the
		// per-material entry is likewise replaced through updatedDraw.
		Map<String, Object> materials = previousActorMaterials == null ? new LinkedHashMap<>()
				: new LinkedHashMap<>(previousActorMaterials);
		@SuppressWarnings("unchecked")
		Map<String, Object> old = (Map<String, Object>) materials.get(material.name());
		materials.put(material.name(), updatedDraw(old, instance, route));
		return materials;
	}

	private static Map<String, Object> updatedDraw(Map<String, Object> old,
			RetainedFaceBridge.Instance instance, String route) {
		Map<String, Object> draw = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
		// Any route other than the three named ones is counted as a normal original draw. For
		// example, two retained calls then one replay give retainedDraws 2 and replayDraws 1,
		// while route, colours and ids hold the last call's values.
		String count = switch (route) {
			case "retained" -> "retainedDraws";
			case "replay" -> "replayDraws";
			case "original_shadow" -> "shadowOriginalDraws";
			default -> "normalOriginalDraws";
		};
		draw.put("route", route);
		draw.put("hair", instance.hair());
		draw.put("eyes", instance.eyes());
		draw.put("light", instance.light());
		draw.put("overlay", instance.overlay());
		draw.put("entityId", instance.ids().entity());
		draw.put("blockEntityId", instance.ids().blockEntity());
		draw.put("itemId", instance.ids().item());
		// The running count carries over from the copied map, and getOrDefault starts it at 0 on
		// the first draw for this key.
		draw.put(count, ((Number) draw.getOrDefault(count, 0L)).longValue() + 1L);
		return draw;
	}

	/**
	 * Copies two levels so the snapshot's actor and material maps are separate objects from the
	 * live state; the draw values themselves are copied by reference.
	 */
	static Map<String, Object> copyActorMaterialDraws(Map<String, Object> allActors) {
		Map<String, Object> copy = new LinkedHashMap<>();
		for (Map.Entry<String, Object> actor : allActors.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> materials = (Map<String, Object>) actor.getValue();
			Map<String, Object> materialCopy = new LinkedHashMap<>();
			for (Map.Entry<String, Object> material : materials.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> draw = (Map<String, Object>) material.getValue();
				materialCopy.put(material.getKey(), new LinkedHashMap<>(draw));
			}
			copy.put(actor.getKey(), materialCopy);
		}
		return copy;
	}

	/**
	 * Each call overwrites the gauges instead of summing them, so they show the most recently
	 * reported figures.
	 */
	static void resources(long resident, long reserved, long inflight, long cachedMeshes, int slotCount, int meshCount) {
		if (!QA)
			return;
		synchronized (LOCK) {
			residentBytes = resident;
			reservedBytes = reserved;
			inflightBytes = inflight;
			meshBytes = cachedMeshes;
			slots = slotCount;
			meshes = meshCount;
		}
	}

	public static Map<String, Object> snapshot() {
		// With QA off, no lock is taken, and the fields read can only hold their initial defaults
		// because every setter returns early.
		if (!QA)
			return snapshotUnlocked();
		// Backend calls happen before LOCK is taken, so evidence() and schema() run without it
		// held; a null backend yields empty evidence and no schema keys.
		var backend = RetainedFaceBridge.backend();
		Map<String, Object> backendEvidence = backend == null ? Map.of() : backend.evidence();
		var backendSchema = backend == null ? null : backend.schema();
		synchronized (LOCK) {
			Map<String, Object> out = snapshotUnlocked();
			out.put("backendEvidence", backendEvidence);
			if (backendSchema != null) {
				out.put("backendSchema", backendSchema.name());
				// Overwrites the fixed 128 written by snapshotUnlocked; the key keeps its earlier
				// position in the ordered map.
				out.put("maxInstancePayloadBytes", backendSchema.instanceBytes());
			}
			return out;
		}
	}

	private static Map<String, Object> snapshotUnlocked() {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("schema", "bleachcraft-retained-face-v1");
		out.put("enabled", ENABLED);
		out.put("qa", QA);
		out.put("forceOriginal", forceOriginal());
		out.put("distinctActors", QA && Boolean.getBoolean(DISTINCT_PROPERTY));
		out.put("shaderState", shaderState);
		out.put("maxInstancePayloadBytes", 128);
		out.put("maxInstanceUploadBytesPerDraw", uniformStride);
		// With QA off these keys are absent rather than empty.
		if (QA) {
			for (Counter counter : Counter.values())
				out.put(counter.name(), counters[counter.ordinal()]);
			out.put("admissionReasons", new LinkedHashMap<>(reasons));
			out.put("actors", actors.keySet().stream().map(UUID::toString).toList());
			// A shallow copy suffices because updatedDraw always stores fresh maps, so later draws
			// never mutate maps already placed in the output.
			out.put("actorDraws", new LinkedHashMap<>(actorDraws));
			out.put("actorDrawsPolicy", "legacy mixed-material last-output diagnostic; not a material-parity witness");
			out.put("actorMaterialSchema", ACTOR_MATERIAL_SCHEMA);
			out.put("actorMaterialDraws", copyActorMaterialDraws(actorMaterialDraws));
		}
		out.put("completedFallbacks", completedFallbacks);
		out.put("residentBytes", residentBytes);
		out.put("pendingInvalidations", pendingInvalidations);
		out.put("configuredActorCount", QA ? actors.size() : 0);
		out.put("reservedBytes", reservedBytes);
		out.put("inflightBytes", inflightBytes);
		out.put("meshBytes", meshBytes);
		out.put("slots", slots);
		out.put("meshes", meshes);
		return out;
	}

}
