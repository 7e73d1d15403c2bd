/*
 * Records a bounded, opt-in trace of grouped rigid rendering during a fight audit run. arm checks
 * system properties and a marker file in the owned world, then creates the single static Session.
 * Callers then use phase, newGroup or enterGroup, template, draw, member and slot, which append
 * events mostly while a group is current and count draws per route and member kind. The static
 * currentGroup and currentDraw are swapped by enter/leave pairs, where each enter returns the
 * prior value for its leave to restore. A failure (deadline, event limit, receipt size) stops
 * recording but keeps the session, so snapshot and disarm can still report it; disarm stores the
 * final snapshot in completed and clears all state.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RigidGroupedProof {
	public static final String PROPERTY = "bleachcraft.fightPerfRigidGroupedProof";
	/**
	 * Read once at class load, so setting the property later has no effect.
	 */
	private static final boolean REQUESTED = Boolean.getBoolean(PROPERTY);
	/**
	 * event() fails at 4088 entries, leaving the last 8 slots for terminal GPU receipts only.
	 */
	private static final int MAX_EVENTS = 4096;
	private static final int MAX_RECEIPT_CHARS = 16384;
	private static final long DEADLINE_NS = 60_000_000_000L;
	private static Session session;
	public enum Mode { ENGINE_CONTROL, RESIDENT, SAVED_REPLAY }
	/**
	 * Last disarmed snapshot, returned by snapshot and disarm while no session exists; starts as
	 * an empty immutable map.
	 */
	private static Map<String, Object> completed = Map.of();
	private static long currentGroup;
	private static RigidGroupContracts.OwnedDrawToken currentDraw;
	private RigidGroupedProof() {}
	public static boolean requested() { return REQUESTED; }
	/**
	 * False once a failure is set, which turns every recording method into a no-op while failure()
	 * still reports the reason.
	 */
	public static boolean active() { return session != null && session.failure == null; }
	public static Mode mode() { return active() ? session.mode : Mode.RESIDENT; }
	public static long group() { return active() ? currentGroup : 0L; }
	public static String failure() { return session == null ? null : session.failure; }
	/**
	 * Bit 1 marks a body template and bit 2 a selected template, OR-merged per group by
	 * template().
	 */
	public static int groupKind(long capturedGroup) { return active() ? session.groupKinds.getOrDefault(capturedGroup, 0) : 0; }
	/**
	 * Sets the token even when inactive; the returned previous token must be handed to leaveDraw
	 * so nested draws restore the outer one.
	 */
	public static RigidGroupContracts.OwnedDrawToken enterDraw(RigidGroupContracts.OwnedDrawToken token) {
		RigidGroupContracts.OwnedDrawToken previous = currentDraw;
		currentDraw = token;
		return previous;
	}
	public static void leaveDraw(RigidGroupContracts.OwnedDrawToken previous) { currentDraw = previous; }
	public static RigidGroupContracts.OwnedDrawToken drawToken() { return active() ? currentDraw : null; }
	/**
	 * Only a representative token hosted by this exact group counts. Example: a token with host
	 * group 5 and member kind 3 gives 3 under group 5 and 0 under group 6.
	 */
	static int attributedKind(RigidGroupContracts.OwnedDrawToken token, long hostGroup) {
		return token != null && token.hostGroup() == hostGroup && token.representativeKind() ? token.memberKind() : 0;
	}
	/**
	 * The token is dereferenced once active, so it must be non-null; host group 0 means the draw
	 * belongs to no group and nothing is recorded.
	 */
	public static void member(RigidGroupContracts.OwnedDrawToken token, int callback, UUID actor, String label, boolean marker, int memberKind, String reason) {
		if (!active() || token.hostGroup() == 0L) return;
		event("native_slot_member", label, token.nativeIndex(), callback);
		event(marker ? "native_slot_marker" : "native_slot_opaque", actor, token.drawIdentity(), token.preparedIdentity());
		event("native_slot_member_kind", reason, memberKind, callback);
	}
	public static void slot(RigidGroupContracts.OwnedDrawToken token, int ownedIndex, String reason) {
		if (!active() || token.hostGroup() == 0L) return;
		event("native_slot_classification", reason, token.nativeIndex(), ownedIndex);
		event("native_slot_identity", null, token.drawIdentity(), token.preparedIdentity());
		event("native_slot_pure_member_kind", null, token.nativeIndex(), token.memberKind());
	}
	/**
	 * Every check must pass and no session may already exist, so a new run needs disarm first; the
	 * world name must match the pattern and there must be 1 to 10 actors.
	 */
	public static void arm(String auditSession, String world, Path ownedWorld, List<UUID> actors) throws Exception {
		if (!REQUESTED || session != null || auditSession.isBlank() || !auditSession.equals(System.getProperty("bleachcraft.fightPerfSession", ""))
				|| !world.equals(System.getProperty("bleachcraft.fightPerfWorld", "")) || System.getProperty("bleachcraft.fightPerfAudit", "").isBlank()
				|| !Boolean.getBoolean("bleachcraft.rigidGrouped.enabled") || !world.matches("MenuQa-FightPerf-[A-Za-z0-9_-]+")
				|| actors.isEmpty() || actors.size() > 10)
			throw new IllegalStateException("Grouped proof requires the exact owned fight audit opt-ins");
		// toRealPath resolves links and throws if the path does not exist; the resolved folder
		// name must equal the world name.
		Path root = ownedWorld.toRealPath();
		if (!root.getFileName().toString().equals(world)) throw new IllegalStateException("Proof world path mismatch");
		// The marker's session, world and owner fields must all match; a missing field throws from
		// Gson instead of returning false.
		JsonObject marker = JsonParser.parseString(Files.readString(root.resolve(".bleachcraft-fightperf-qa"))).getAsJsonObject();
		if (!auditSession.equals(marker.get("session").getAsString()) || !world.equals(marker.get("world").getAsString())
				|| !"FightPerfClientAudit".equals(marker.get("owner").getAsString()))
			throw new IllegalStateException("Grouped proof ownership mismatch");
		// This event is whitelisted in event(), so it is kept although no group is current yet.
		session = new Session(auditSession, world, actors);
		event("armed_after_all_timing_windows", world, actors.size(), 0);
	}
	public static void frame(long frame) {
		if (!active()) return;
		// The 60 s deadline runs from Session creation; once passed, the session fails and frame
		// numbers stop updating.
		if (System.nanoTime() - session.started > DEADLINE_NS) fail("deadline");
		else session.frame = frame;
	}
	public static void phase(Mode mode, String fault) {
		if (!active()) return;
		session.mode = mode;
		session.fault = fault;
		session.faultSelected = false;
		// Snapshots counters so phaseObserved and newGroup compare only draws counted since this
		// phase began.
		session.phaseStart = new LinkedHashMap<>(session.counters);
		event("phase", fault == null ? mode.name() : fault, mode.ordinal(), 0);
	}
	public static void template(String resource) {
		if (!active() || currentGroup == 0L) return;
		// endsWith is tested first, so a resource ending in "#body" that also contains
		// "#selected/" gets kind 1.
		int kind = resource.endsWith("#body") ? 1 : resource.contains("#selected/") ? 2 : 0;
		session.groupKinds.merge(currentGroup, kind, (a, b) -> a | b);
		event("template", resource, kind, 0);
	}
	/**
	 * True only if both the body and the bow counter for the route grew since phase start, e.g.
	 * draw_resident_body and draw_resident_bow for route "resident".
	 */
	public static boolean phaseObserved(String route) {
		if (!active()) return false;
		for (String kind : List.of("body", "bow")) {
			String key = "draw_" + route + "_" + kind;
			if (session.counters.getOrDefault(key, 0L) <= session.phaseStart.getOrDefault(key, 0L)) return false;
		}
		return true;
	}
	public static void numericMatch(RigidGroupContracts.OwnedDrawToken token) {
		if (!active()) return;
		if (!token.representativeKind()) throw new IllegalArgumentException("Numeric match without a pure actual owned draw");
		int kinds = token.memberKind();
		session.numericKinds |= kinds;
		// Makes the token's host group current so the event is not dropped for lacking a group;
		// finally restores the previous group.
		long previous = enterGroup(token.hostGroup());
		try { event("gpu_numeric_match_draw", null, token.nativeIndex(), kinds); }
		finally { leaveGroup(previous); }
	}
	/**
	 * 3 requires both bits, which may come from separate calls.
	 */
	public static boolean numericObserved() { return active() && session.numericKinds == 3; }
	/**
	 * Needs the fault consumed and at least one attributed draw on that route in the group where
	 * it was consumed.
	 */
	public static boolean faultObserved(String name, String route) {
		return active() && session.consumed.contains(name) && session.counters.getOrDefault("fault_draw_" + name + "_" + route, 0L) > 0;
	}
	public static boolean consumeFault(String name) {
		// Succeeds only inside a group, only for the fault set by the current phase, and only once
		// per name for the whole session, since consumed is never reset.
		if (!active() || currentGroup == 0L || !name.equals(session.fault) || !session.consumed.add(name)) return false;
		session.faultGroups.put(name, currentGroup);
		event("injected_fault", name, 1, 0);
		return true;
	}
	/**
	 * Returns 0 for no group. In a fault phase only the first request with a non-zero kind gets a
	 * group; otherwise a group is made only if a requested kind still has no draw this phase, e.g.
	 * kind 3 with body already counted but bow not.
	 */
	public static long newGroup(Object context, int submits, boolean strictlyOrdered, int kind) {
		if (!active()) return 0L;
		if (kind == 0) return 0L;
		if (session.fault != null) {
			if (session.faultSelected) return 0L;
			session.faultSelected = true;
		} else {
			String route = switch (session.mode) { case ENGINE_CONTROL -> "engine_control"; case RESIDENT -> "resident"; case SAVED_REPLAY -> "saved_replay"; };
			boolean needed = false;
			for (int bit = 1; bit <= 2; bit <<= 1) {
				if ((kind & bit) == 0) continue;
				String key = "draw_" + route + (bit == 1 ? "_body" : "_bow");
				needed |= session.counters.getOrDefault(key, 0L) <= session.phaseStart.getOrDefault(key, 0L);
			}
			if (!needed) return 0L;
		}
		// Ids start at 1 and only increase, so 0 never names a group.
		long id = ++session.groups;
		long previous = enterGroup(id);
		try { event("group_prepare_begin", context, submits, strictlyOrdered ? 1 : 0); }
		finally { leaveGroup(previous); }
		return id;
	}
	public static long enterGroup(long id) { long previous = currentGroup; currentGroup = id; return previous; }
	public static void leaveGroup(long previous) { currentGroup = previous; }
	public static boolean fixtureActor(UUID actor) { return active() && actor != null && session.actors.contains(actor); }
	public static void event(String kind, Object identity, long a, long b) {
		if (!active()) return;
		// Outside a group only these three kinds are recorded.
		if (currentGroup == 0L && !kind.equals("phase") && !kind.equals("armed_after_all_timing_windows")
				&& !kind.equals("phase_observed_native_call_return")) return;
		// Fails and throws at the limit, keeping 8 slots free for gpuReceipt.
		if (session.events.size() >= MAX_EVENTS - 8) { fail("event_limit"); throw new IllegalStateException("Grouped proof event limit"); }
		// Strings and UUIDs become text capped at 256 characters; a non-null identity yielding no
		// text, including an empty String, is stored by identity hash instead.
		String value = identity instanceof String text ? text : identity instanceof UUID uuid ? uuid.toString() : "";
		if (value.length() > 256) value = value.substring(0, 256);
		session.events.add(Map.of("seq", session.events.size(), "frame", session.frame, "group", currentGroup, "mode", session.mode.name(), "event", kind,
				"identity", identity != null && value.isEmpty() ? System.identityHashCode(identity) : 0, "value", value, "a", a, "b", b));
		// Counters are keyed by event kind; the per-kind _body and _bow counters are merged
		// separately in draw().
		session.counters.merge(kind, 1L, Long::sum);
	}
	/**
	 * Needs no current group and touches no counter; the terminal kinds capture_closure and disarm
	 * are still stored after a failure and may use the last 8 slots.
	 */
	public static void gpuReceipt(Map<String, Object> receipt) {
		if (session == null) return;
		boolean terminal = "capture_closure".equals(receipt.get("kind")) || "disarm".equals(receipt.get("kind"));
		if (!active() && !terminal) return;
		String json = new Gson().toJson(receipt);
		if (json.length() > MAX_RECEIPT_CHARS) { fail("gpu_receipt_limit"); return; }
		if (session.events.size() >= MAX_EVENTS - (terminal ? 0 : 8)) { fail("event_limit"); return; }
		session.events.add(Map.of("seq", session.events.size(), "frame", session.frame, "group", currentGroup, "mode", session.mode.name(),
				"event", "gpu_receipt", "json", json));
	}
	/**
	 * Both events are always counted; the body/bow and fault counters grow only when the current
	 * draw token is attributed to this group.
	 */
	public static void draw(String route, int indices, int instances, int baseVertex, int firstInstance) {
		if (!active() || currentGroup == 0L) return;
		event("draw_" + route, null, indices, instances);
		event("draw_mapping_" + route, null, baseVertex, firstInstance);
		int kinds = attributedKind(currentDraw, currentGroup);
		if (currentDraw != null) event("draw_native_slot_" + route, null, currentDraw.nativeIndex(), currentDraw.drawIdentity());
		if ((kinds & 1) != 0) session.counters.merge("draw_" + route + "_body", 1L, Long::sum);
		if ((kinds & 2) != 0) session.counters.merge("draw_" + route + "_bow", 1L, Long::sum);
		// Fault draws count only for attributed draws in the group where that fault was consumed.
		for (var fault : session.faultGroups.entrySet())
			if (kinds != 0 && fault.getValue() == currentGroup) session.counters.merge("fault_draw_" + fault.getKey() + "_" + route, 1L, Long::sum);
	}
	public static void fail(String reason) {
		// The first failure wins; later reasons are ignored.
		if (session != null && session.failure == null) session.failure = reason.length() <= 256 ? reason : reason.substring(0, 256);
	}
	/**
	 * Events and counters are copied, but the outer map stays mutable so disarm can add
	 * disarmReason.
	 */
	public static Map<String, Object> snapshot() {
		if (session == null) return completed;
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("schema", 1);
		out.put("session", session.name);
		out.put("world", session.world);
		out.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
		out.put("maximumEvents", MAX_EVENTS);
		out.put("deadlineSeconds", 60);
		out.put("fixtureUuids", session.actors.stream().map(UUID::toString).toList());
		out.put("events", List.copyOf(session.events));
		out.put("counters", Map.copyOf(session.counters));
		out.put("failure", session.failure);
		out.put("groups", session.groups);
		out.put("contextRestoration", "UNAVAILABLE: scope entry/exit records alone do not verify before/after ModelStorage or wrapper state");
		out.put("nativeAcceptance", "NOT_ESTABLISHED");
		out.put("coverage", "Operational observations only; live phases use different frames, not identical saved inputs");
		out.put("counterScope", "First still-needed fixture body/default-bow groups per phase; subsequent unscoped ordinary draws are not counted");
		out.put("pixelMaskDepthFinalColor", "UNAVAILABLE");
		out.put("deferredCoverage", List.of("same-input engine/control paired comparison", "frozen synthetic GPU corpus", "post-first-output injected failure", "resource reload/retirement scenario", "genuine GPU-busy fence outcome", "pixel ownership/raw depth/downstream final color", "original engine per-cube/quad/vertex emitter counters", "individual snapshot/listener/bow-prepare invocation counts", "one-actor live fixture"));
		// Reports an observed call if any draw_resident event was recorded in any phase.
		out.put("activation", session.counters.getOrDefault("draw_resident", 0L) > 0 ? "OBSERVED_ACTUAL_CALL" : "INCONCLUSIVE_ZERO_SUCCESS");
		return out;
	}
	public static Map<String, Object> disarm(String reason) {
		// With no session, returns the last completed map unchanged.
		if (session == null) return completed;
		// finally clears all static state even if building the snapshot throws.
		try { completed = snapshot(); completed.put("disarmReason", reason.length() <= 256 ? reason : reason.substring(0, 256)); return completed; }
		finally { session = null; currentGroup = 0L; currentDraw = null; }
	}
	private static final class Session {
		final String name;
		final String world;
		final Set<UUID> actors;
		final long started = System.nanoTime();
		final List<Map<String, Object>> events = new ArrayList<>();
		final Map<String, Long> counters = new LinkedHashMap<>();
		final Map<Long, Integer> groupKinds = new LinkedHashMap<>();
		/**
		 * Replaced by each phase() call, unlike consumed, which persists across phases.
		 */
		Map<String, Long> phaseStart = Map.of();
		final Set<String> consumed = new LinkedHashSet<>();
		final Map<String, Long> faultGroups = new LinkedHashMap<>();
		Mode mode = Mode.ENGINE_CONTROL;
		long frame;
		long groups;
		int numericKinds;
		boolean faultSelected;
		String fault;
		String failure;
		/**
		 * Set.copyOf drops duplicate actors and throws on a null element.
		 */
		Session(String name, String world, List<UUID> actors) { this.name = name; this.world = world; this.actors = Set.copyOf(actors); }
	}
}
