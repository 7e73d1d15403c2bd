/*
 * Collects per-frame cloth render events on the client and turns them into completed Frame
 * records, plus a Window that folds drained frames into a pass/fail report. The event methods
 * expect, publish, drawn, canonicalDrawn and metrics fill per-frame, per-key buckets in PENDING
 * and METRICS, but only for frames later than the last completed one. endFrame then turns one
 * frame's buckets into Observations, discards older pending frames as dropped, and appends the
 * frame to a bounded COMPLETED queue that drain empties. All static state is guarded by the class
 * monitor through synchronized static methods, and configure resets it. recordPose and drainQa
 * keep a separate bounded buffer of pose copies for a limited set of garment keys.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ClothFrameTrace {
	/**
	 * At most four frames may have open buckets in PENDING or METRICS at once; events that would
	 * open a fifth frame are counted as dropped rather than evicting an older frame.
	 */
	private static final int MAX_PENDING_FRAMES = 4;
	/**
	 * Per-frame limit on distinct garment keys; a new key beyond 256 in the same frame is dropped,
	 * while keys already present keep updating.
	 */
	private static final int MAX_KEYS_PER_FRAME = 256;
	private static final ArrayDeque<Frame> COMPLETED = new ArrayDeque<>();
	private static final ArrayDeque<CapturedPose> POSES = new ArrayDeque<>();
	/**
	 * Maps frame id to per-key accumulators; the inner LinkedHashMap keeps keys in first-event
	 * order, so a Frame's observations follow that order.
	 */
	private static final Map<Long, LinkedHashMap<Key, Pending>> PENDING = new LinkedHashMap<>();
	private static final Map<Long, Metrics> METRICS = new HashMap<>();
	private static boolean enabled;
	/**
	 * The default of 512 applies only until configure is called, which accepts 8..4096.
	 */
	private static int capacity = 512;
	/**
	 * Zero means no frame has been presented yet, so the first completed frame reports zero
	 * elapsed time.
	 */
	private static long previousPresentation;
	/**
	 * Highest frame id passed to endFrame; events for this id or any earlier id are counted as
	 * dropped, and Long.MIN_VALUE lets any first frame through.
	 */
	private static long lastCompleted = Long.MIN_VALUE;
	/**
	 * Running total of rejected or evicted events; each Frame stores a snapshot of this total, not
	 * a per-frame count.
	 */
	private static long dropped;
	private static boolean capturePoses;
	/**
	 * Matched as a substring of the garment id; the empty default matches every garment because
	 * String.contains("") is true.
	 */
	private static String poseGarmentFilter = "";
	/**
	 * For each key, the latest frame whose pose was taken; the number of entries is what
	 * maximumPoseKeys limits.
	 */
	private static final java.util.Map<Key, Long> selectedPoseFrames = new java.util.LinkedHashMap<>();
	private static int maximumPoseKeys = 8;
	private static long droppedPoses;
	private static long skippedPoseKeys;

	private ClothFrameTrace() {
	}

	public enum Mode {
		PHYSICS, REDUCING, BASELINE, RIGID, FAULT
	}

	/**
	 * instanceId takes part in record equality but drawKey leaves it out, so two instances of the
	 * same player, channel and garment share one draw key.
	 */
	public record Key(String playerId, String channel, long instanceId, String garmentId) {
		public Key {
			Objects.requireNonNull(playerId);
			Objects.requireNonNull(channel);
			Objects.requireNonNull(garmentId);
		}

		public String drawKey() {
			return playerId + "|" + channel + "|" + garmentId;
		}
	}

	/**
	 * The seven-argument form leaves admission null and requiredCanonicalAnchors zero, which makes
	 * completeCanonicalDraw false for that expectation.
	 */
	public record Expected(long frameId, long nowNanos, Key key, String topologyId, boolean clothExpected,
			boolean physicsRequired, boolean paused, Admission admission, long requiredCanonicalAnchors) {
		public Expected(long frameId, long nowNanos, Key key, String topologyId, boolean clothExpected,
				boolean physicsRequired, boolean paused) {
			this(frameId, nowNanos, key, topologyId, clothExpected, physicsRequired, paused, null, 0L);
		}
	}

	public record Admission(boolean remote, boolean eligible, boolean admitted, boolean fallbackAllowed,
			String reason, int rank, int eligiblePlayers, int admittedPlayers, long transitions,
			long eligibleNanos, long admittedNanos, long cooldownRemainingNanos, double pumpCeiling) {
	}

	public record Publication(long frameId, long nowNanos, Key key, Mode mode, String topologyId,
			long sourceSequence, long sourceNanos, float residualWeight, boolean currentPoseValid,
			double responseSquared, double baselineResponseSquared, String reason, long poseSequence,
			long renderGeneration, String materialId, Scheduling scheduling) {
		public Publication(long frameId, long nowNanos, Key key, Mode mode, String topologyId,
				long sourceSequence, long sourceNanos, float residualWeight, boolean currentPoseValid,
				double responseSquared, double baselineResponseSquared, String reason, long poseSequence,
				long renderGeneration) {
			this(frameId, nowNanos, key, mode, topologyId, sourceSequence, sourceNanos, residualWeight, currentPoseValid,
					responseSquared, baselineResponseSquared, reason, poseSequence, renderGeneration, "", null);
		}

		public Publication(long frameId, long nowNanos, Key key, Mode mode, String topologyId,
				long sourceSequence, long sourceNanos, float residualWeight, boolean currentPoseValid,
				double responseSquared, double baselineResponseSquared, String reason, long poseSequence,
				long renderGeneration, String materialId) {
			this(frameId, nowNanos, key, mode, topologyId, sourceSequence, sourceNanos, residualWeight, currentPoseValid,
					responseSquared, baselineResponseSquared, reason, poseSequence, renderGeneration, materialId, null);
		}

		/**
		 * Null strings become empty, so the equals calls in publish and Window.accept never see
		 * null. Non-finite responses become -1, which Window.accept treats as unmeasured because
		 * it only counts values of at least zero.
		 */
		public Publication {
			Objects.requireNonNull(key);
			Objects.requireNonNull(mode);
			topologyId = Objects.requireNonNullElse(topologyId, "");
			reason = Objects.requireNonNullElse(reason, "");
			materialId = Objects.requireNonNullElse(materialId, "");
			if (!Double.isFinite(responseSquared)) {
				responseSquared = -1.0;
			}
			if (!Double.isFinite(baselineResponseSquared)) {
				baselineResponseSquared = -1.0;
			}
		}
	}

	/**
	 * The seven-argument form sets workerNanos and presentationNanos to zero, so Window sums them
	 * as zero for such frames.
	 */
	public record Metrics(long frameId, long coordinatorNanos, long copyNanos, int outstanding, int submitted,
			int completed, int deadlineMisses, long workerNanos, long presentationNanos) {
		public Metrics(long frameId, long coordinatorNanos, long copyNanos, int outstanding, int submitted,
				int completed, int deadlineMisses) {
			this(frameId, coordinatorNanos, copyNanos, outstanding, submitted, completed, deadlineMisses, 0L, 0L);
		}
	}

	/**
	 * The three-argument form records no canonical anchors and no material mismatch.
	 */
	public record Observation(Expected expected, Publication publication, int draws, long canonicalAnchors,
			boolean canonicalMaterialMismatch) {
		public Observation(Expected expected, Publication publication, int draws) {
			this(expected, publication, draws, 0L, false);
		}
		public boolean canonicalMaterialValid() {
			return !canonicalMaterialMismatch;
		}
		/**
		 * True only when the expectation asks for at least one anchor bit, no material mismatch
		 * was seen, and every required bit is present. Example: required 0b101 with anchors 0b111
		 * gives 0b101, which is complete; anchors 0b100 give 0b100, which is incomplete.
		 */
		public boolean completeCanonicalDraw() {
			return expected != null && expected.requiredCanonicalAnchors() != 0L && canonicalMaterialValid()
					&& (canonicalAnchors & expected.requiredCanonicalAnchors()) == expected.requiredCanonicalAnchors();
		}
	}

	/**
	 * droppedEvents is the cumulative drop total at the moment this frame completed.
	 */
	public record Frame(long frameId, long presentedAtNanos, long elapsedNanos, List<Observation> observations,
			Metrics metrics, long droppedEvents) {
	}

	public record CapturedPose(long frameId, Key key, long poseSequence, long generation, long captureNanos,
			ClothPose pose) {
	}

	public static synchronized boolean isEnabled() {
		return enabled;
	}

	public static synchronized boolean isPoseCaptureEnabled() {
		return enabled && capturePoses;
	}

	/**
	 * An out-of-range capacity throws before any state changes; otherwise both enabling and
	 * disabling clear all buffers and counters.
	 */
	public static synchronized void configure(boolean value, int bufferedFrames) {
		if (bufferedFrames < 8 || bufferedFrames > 4096)
			throw new IllegalArgumentException("Trace capacity must be 8..4096");
		enabled = value;
		capacity = bufferedFrames;
		reset();
	}

	/**
	 * Clears the frame, metrics and pose buffers and every counter, but keeps enabled, capacity,
	 * the pose filter and the pose key limit.
	 */
	public static synchronized void reset() {
		PENDING.clear();
		COMPLETED.clear();
		METRICS.clear();
		POSES.clear();
		previousPresentation = 0L;
		lastCompleted = Long.MIN_VALUE;
		dropped = 0L;
		selectedPoseFrames.clear();
		droppedPoses = 0L;
		skippedPoseKeys = 0L;
	}

	public static synchronized void configurePoseCapture(boolean value, String garmentFilter) {
		configurePoseCapture(value, garmentFilter, 8);
	}

	/**
	 * A cumulative counter snapshot; Window's Garment.schedule works with the differences between
	 * consecutive snapshots rather than with the raw values.
	 */
	public record Scheduling(String priority, String tier, int targetHz, double distance, int admissionRank,
			int admittedRemotePlayers, int remotePlayerLimit, double remoteDistanceLimit,
			long activeNanos, long submitted, long completed, long accepted, long rejected, long dropped,
			int owedSteps, int outstanding, int recoveryAttempts, long dispatchDelayNanos,
			long maximumDispatchDelayNanos, long workerNanos, long preparationNanos, long copyNanos,
			String latestResult, String latestDiagnostic) {}
	/**
	 * Changing pose settings restarts key selection and the pose counters but leaves frame tracing
	 * untouched.
	 */
	public static synchronized void configurePoseCapture(boolean value, String garmentFilter, int maximumKeys) {
		if (maximumKeys < 1 || maximumKeys > 32)
			throw new IllegalArgumentException("Pose keys must be 1..32");
		capturePoses = value;
		poseGarmentFilter = Objects.requireNonNullElse(garmentFilter, "");
		maximumPoseKeys = maximumKeys;
		POSES.clear();
		selectedPoseFrames.clear();
		droppedPoses = 0L;
		skippedPoseKeys = 0L;
	}

	/**
	 * Records a pose only when tracing and pose capture are on and the garment id matches the
	 * filter. A new key beyond maximumPoseKeys is counted as skipped, and a known key accepts only
	 * frames newer than its last one. The stored pose is a new ClothPose built from the given
	 * pose's parts.
	 */
	public static synchronized void recordPose(long frameId, Key key, long poseSequence, long generation,
			long captureNanos, ClothPose pose) {
		if (!enabled || !capturePoses || !key.garmentId().contains(poseGarmentFilter))
			return;
		Long previous = selectedPoseFrames.get(key);
		if (previous == null && selectedPoseFrames.size() >= maximumPoseKeys) {
			skippedPoseKeys++;
			return;
		}
		if (previous != null && frameId <= previous)
			return;
		selectedPoseFrames.put(key, frameId);
		// The key's frame is already recorded here, so a pose dropped because 512 are buffered
		// still makes that key reject equal or older frames.
		if (POSES.size() >= 512) {
			droppedPoses++;
			return;
		}
		POSES.addLast(new CapturedPose(frameId, key, poseSequence, generation, captureNanos, new ClothPose(
				pose.boneDeltas(), pose.modelToSimulation(), pose.boxes())));
	}

	/**
	 * Returns an immutable snapshot and empties the buffer, so each pose is handed out once.
	 */
	public static synchronized List<CapturedPose> drainQa() {
		List<CapturedPose> result = List.copyOf(POSES);
		POSES.clear();
		return result;
	}

	public static synchronized long droppedPoses() {
		return droppedPoses;
	}

	public static synchronized long skippedPoseKeys() {
		return skippedPoseKeys;
	}

	public static synchronized int selectedPoseKeys() {
		return selectedPoseFrames.size();
	}

	/**
	 * A later expectation for the same frame and key replaces the earlier one. If the new one has
	 * no admission but the stored one has, the stored admission and required anchors are carried
	 * over, so a plain re-expectation cannot erase them.
	 */
	public static synchronized void expect(Expected event) {
		if (!enabled)
			return;
		Pending pending = pending(event.frameId(), event.key());
		if (pending != null) {
			Expected old = pending.expected;
			if (old != null && old.admission() != null && event.admission() == null) {
				event = new Expected(event.frameId(), event.nowNanos(), event.key(), event.topologyId(),
						event.clothExpected(), event.physicsRequired(), event.paused(), old.admission(),
						old.requiredCanonicalAnchors());
			}
			pending.expected = event;
		}
	}

	/**
	 * Repeated publications for one frame and key must agree on topology, material, render
	 * generation, pose sequence and source sequence. Any difference marks the entry inconsistent,
	 * and the last publication is still kept.
	 */
	public static synchronized void publish(Publication event) {
		if (!enabled)
			return;
		Pending pending = pending(event.frameId(), event.key());
		if (pending != null) {
			if (pending.publication != null) {
				Publication previous = pending.publication;
				if (!previous.topologyId().equals(event.topologyId())
						|| !previous.materialId().equals(event.materialId())
						|| previous.renderGeneration() != event.renderGeneration()
						|| previous.poseSequence() != event.poseSequence()
						|| previous.sourceSequence() != event.sourceSequence())
					pending.inconsistent = true;
			}
			pending.publication = event;
		}
	}

	/**
	 * The draw count feeds the missing-draw check in Window.accept, where zero draws fail unless
	 * canonical coverage is complete and physics is not required.
	 */
	public static synchronized void drawn(long frameId, Key key) {
		if (!enabled)
			return;
		Pending pending = pending(frameId, key);
		if (pending != null)
			pending.draws++;
	}

	/**
	 * Anchor bits from several canonical draws are combined with OR. The first material seen is
	 * kept, and a later different material marks the entry inconsistent.
	 */
	public static synchronized void canonicalDrawn(long frameId, Key key, long anchors, String materialId) {
		if (!enabled)
			return;
		Pending pending = pending(frameId, key);
		if (pending == null)
			return;
		pending.canonicalAnchors |= anchors;
		if (pending.canonicalMaterial == null)
			pending.canonicalMaterial = materialId;
		else if (!Objects.equals(pending.canonicalMaterial, materialId))
			pending.inconsistent = true;
	}

	/**
	 * Metrics for completed frames, or for a new frame while four are pending, are dropped. A
	 * repeated frame id replaces its earlier metrics.
	 */
	public static synchronized void metrics(Metrics event) {
		if (!enabled)
			return;
		if (event.frameId() <= lastCompleted || (METRICS.size() >= MAX_PENDING_FRAMES && !METRICS.containsKey(event.frameId()))) {
			dropped++;
			return;
		}
		METRICS.put(event.frameId(), event);
	}

	/**
	 * Finalizes one frame, and ids only move forward: after endFrame(10), events and endFrame for
	 * 9 are dropped. Pending frames older than the ended one can no longer finish.
	 */
	public static synchronized void endFrame(long frameId, long presentedAtNanos) {
		if (!enabled)
			return;
		if (frameId <= lastCompleted) {
			dropped++;
			return;
		}
		List<Observation> observations = new ArrayList<>();
		Map<Key, Pending> entries = PENDING.remove(frameId);
		if (entries != null)
			entries.values().forEach(p -> {
				Publication value = p.publication;
				// An inconsistent entry keeps its last publication, rebuilt with currentPoseValid
				// false and a fixed reason, so Window.accept counts it as an invalid frame.
				if (p.inconsistent && value != null)
					value = new Publication(value.frameId(), value.nowNanos(), value.key(), value.mode(),
							value.topologyId(), value.sourceSequence(), value.sourceNanos(), value.residualWeight(), false,
							value.responseSquared(), value.baselineResponseSquared(), "inconsistent repeated-pass material/topology/source identity",
							value.poseSequence(), value.renderGeneration(), value.materialId(), value.scheduling());
				// The mismatch flag is set only when a canonical draw supplied a material and the
				// entry is inconsistent, has no publication, or published a different material id.
				observations.add(new Observation(p.expected, value, p.draws, p.canonicalAnchors,
						p.canonicalMaterial != null && (p.inconsistent || value == null
								|| !Objects.equals(value.materialId(), p.canonicalMaterial))));
			});
		// Older frames can no longer complete; count them as dropped.
		PENDING.entrySet().removeIf(entry -> {
			if (entry.getKey() < frameId) {
				dropped++;
				return true;
			}
			return false;
		});
		// Elapsed time is clamped at zero when the presentation time goes backwards: previous
		// 1_000 and now 17_000 give 16_000, while now 500 gives 0.
		long elapsed = previousPresentation == 0L ? 0L : Math.max(0L, presentedAtNanos - previousPresentation);
		previousPresentation = presentedAtNanos;
		lastCompleted = frameId;
		// When the queue is full, the oldest frame is evicted and counted before this frame takes
		// its snapshot of the drop total.
		if (COMPLETED.size() == capacity) {
			COMPLETED.removeFirst();
			dropped++;
		}
		COMPLETED.addLast(new Frame(frameId, presentedAtNanos, elapsed, List.copyOf(observations),
				METRICS.remove(frameId), dropped));
		// Metrics for older frames can no longer be attached to any frame; later ids are kept for
		// their own endFrame.
		METRICS.keySet().removeIf(id -> id < frameId);
	}

	public static synchronized List<Frame> drain() {
		List<Frame> result = List.copyOf(COMPLETED);
		COMPLETED.clear();
		return result;
	}

	public static synchronized long droppedEvents() {
		return dropped;
	}

	/**
	 * Returns the accumulator for a frame and key, creating either level on demand. It returns
	 * null after counting a drop when the frame is already completed, a new frame would exceed
	 * four pending frames, or a new key would exceed 256 for that frame. It takes no lock itself;
	 * every caller shown is synchronized.
	 */
	private static Pending pending(long frameId, Key key) {
		Objects.requireNonNull(key);
		if (frameId <= lastCompleted) {
			dropped++;
			return null;
		}
		Map<Key, Pending> entries = PENDING.get(frameId);
		if (entries == null) {
			if (PENDING.size() >= MAX_PENDING_FRAMES) {
				dropped++;
				return null;
			}
			entries = new LinkedHashMap<>();
			// The cast holds because this is the only place inner maps are created, and each one
			// is a LinkedHashMap.
			PENDING.put(frameId, (LinkedHashMap<Key, Pending>) entries);
		}
		if (entries.size() >= MAX_KEYS_PER_FRAME && !entries.containsKey(key)) {
			dropped++;
			return null;
		}
		return entries.computeIfAbsent(key, ignored -> new Pending());
	}

	/**
	 * Mutable state for one frame and key, built up by the event methods and read once by
	 * endFrame.
	 */
	private static final class Pending {
		Expected expected;
		Publication publication;
		int draws;
		boolean inconsistent;
		long canonicalAnchors;
		String canonicalMaterial;
	}

	/**
	 * Sums drained frames into counters and per-garment statistics, then report turns them into
	 * errors and details. It has no locking of its own, unlike the enclosing static methods.
	 */
	public static final class Window {
		private final Map<Key, Garment> garments = new LinkedHashMap<>();
		private long frames;
		private long observedNanos;
		private long missingDraws;
		private long missingPublications;
		private long wrongTopology;
		private long invalidFrames;
		private long unexpectedRigid;
		private long stalePhysics;
		private long staleResidual;
		private long drops;
		private long absentExpected;
		private long materialErrors;
		private long maximumOutstanding;
		private long coordinatorNanos;
		private long copyNanos;
		private long workerNanos;
		private long presentationNanos;
		private long remoteEligibleNanos;
		private long remoteAdmittedNanos;
		private long remotePhysicsNanos;
		private long remoteCanonicalNanos;
		private final Map<String, RemoteCoverage> remotePlayers = new LinkedHashMap<>();

		public void accept(Frame frame) {
			accept(frame, Set.of());
		}
		/**
		 * Each expected draw key that has no cloth-expected observation in this frame adds one to
		 * absentExpected, so a key missing for three frames counts three.
		 */
		public void accept(Frame frame, Set<String> expectedDrawKeys) {
			Set<String> observed = new HashSet<>();
			Set<String> observedRemotePlayers = new HashSet<>();
			for (Observation item : frame.observations())
				if (item.expected() != null && item.expected().clothExpected())
					observed.add(item.expected().key().drawKey());
			for (String key : expectedDrawKeys)
				if (!observed.contains(key))
					absentExpected++;
			frames++;
			observedNanos += frame.elapsedNanos();
			// Frames carry the cumulative drop total, so the maximum over frames is the latest
			// total seen rather than a sum.
			drops = Math.max(drops, frame.droppedEvents());
			if (frame.metrics() != null) {
				maximumOutstanding = Math.max(maximumOutstanding, frame.metrics().outstanding());
				coordinatorNanos += frame.metrics().coordinatorNanos();
				copyNanos += frame.metrics().copyNanos();
				workerNanos += frame.metrics().workerNanos();
				presentationNanos += frame.metrics().presentationNanos();
			}
			for (Observation observation : frame.observations()) {
				Expected expected = observation.expected();
				if (expected == null || !expected.clothExpected())
					continue;
				Garment garment = garments.computeIfAbsent(expected.key(), ignored -> new Garment());
				garment.frames++;
				garment.totalNanos += frame.elapsedNanos();
				Publication publication = observation.publication();
				Admission admission = expected.admission();
				// Rigid presentation is allowed only when admission permits fallback, physics is
				// not required, and the garment is local, or remote but not admitted. Without
				// admission data, rigid is never allowed.
				boolean allowedRigid = admission != null && admission.fallbackAllowed()
						&& (!admission.remote() || !admission.admitted()) && !expected.physicsRequired();
				// A frame with no draws counts as missing unless physics is not required and
				// canonical anchor coverage is complete.
				if (observation.draws() == 0 && (expected.physicsRequired() || !observation.completeCanonicalDraw()))
					missingDraws++;
				if (!observation.canonicalMaterialValid())
					materialErrors++;
				if (admission != null && admission.remote()) {
					if (admission.eligible())
						remoteEligibleNanos += frame.elapsedNanos();
					if (admission.admitted())
						remoteAdmittedNanos += frame.elapsedNanos();
					if (allowedRigid && observation.completeCanonicalDraw())
						remoteCanonicalNanos += frame.elapsedNanos();
					if (publication != null && publication.mode() == Mode.PHYSICS && observation.draws() > 0)
						remotePhysicsNanos += frame.elapsedNanos();
					// Per-player remote coverage is added once per player per frame, so a player
					// with several garments does not have their time multiplied.
					if (observedRemotePlayers.add(expected.key().playerId())) {
						RemoteCoverage coverage = remotePlayers.computeIfAbsent(expected.key().playerId(),
								ignored -> new RemoteCoverage());
						if (admission.eligible())
							coverage.eligibleNanos += frame.elapsedNanos();
						if (admission.admitted())
							coverage.admittedNanos += frame.elapsedNanos();
						coverage.maximumTransitions = Math.max(coverage.maximumTransitions, admission.transitions());
						coverage.latest = admission;
					}
				}
				if (publication == null) {
					missingPublications++;
					continue;
				}
				if (!Objects.equals(expected.topologyId(), publication.topologyId()))
					wrongTopology++;
				if (!publication.currentPoseValid())
					invalidFrames++;
				// A material error is a blank material, or a material change while the render
				// generation stays the same; a new generation may change material freely. The &&
				// conditions group before the ||.
				if (publication.materialId().isBlank()
						|| garment.previousGeneration == publication.renderGeneration()
								&& garment.previousMaterial != null
								&& !garment.previousMaterial.equals(publication.materialId()))
					materialErrors++;
				garment.previousGeneration = publication.renderGeneration();
				garment.previousMaterial = publication.materialId();
				garment.schedule(publication);
				if (publication.mode() == Mode.FAULT || publication.mode() == Mode.RIGID && !allowedRigid)
					unexpectedRigid++;
				if (!Float.isFinite(publication.residualWeight()) || publication.residualWeight() < 0f
						|| publication.residualWeight() > 1f)
					invalidFrames++;
				if (expected.paused())
					continue;
				// A missing or non-positive source time gives the maximum age, so such a
				// publication counts as stale physics and, with a positive residual, as a stale
				// residual. Example: now 100_000_000 and source 40_000_000 give 60 ms, stale for
				// PHYSICS (over 50 ms) but not for the residual (150 ms limit).
				long age = publication.sourceNanos() <= 0L ? Long.MAX_VALUE
						: Math.max(0L, publication.nowNanos() - publication.sourceNanos());
				if (publication.mode() == Mode.PHYSICS && age > 50_000_000L)
					stalePhysics++;
				if (publication.residualWeight() > 0f && age > 150_000_000L)
					staleResidual++;
				if (expected.physicsRequired()) {
					garment.requiredFrames++;
					garment.requiredNanos += frame.elapsedNanos();
					if (publication.mode() == Mode.PHYSICS)
						garment.physicsNanos += frame.elapsedNanos();
					// reducedNanos is the current unbroken run of required non-PHYSICS time, and a
					// PHYSICS frame resets it. Three reduced 16 ms frames make the run and its
					// maximum 48 ms; a following PHYSICS frame drops the run to 0 and keeps the
					// maximum.
					boolean reduced = publication.mode() != Mode.PHYSICS;
					garment.reducedNanos = reduced ? garment.reducedNanos + frame.elapsedNanos() : 0L;
					garment.maxReducedNanos = Math.max(garment.maxReducedNanos, garment.reducedNanos);
				}
				// Frames that do not require physics also end a reduced run, and they skip source
				// and response tracking.
				if (!expected.physicsRequired()) {
					garment.reducedNanos = 0L;
					continue;
				}
				// previousSource starts at Long.MIN_VALUE, so the first required frame already
				// counts as a change; the motion check needs at least two changes.
				if (publication.sourceSequence() != garment.previousSource) {
					garment.sourceChanges++;
					garment.previousSource = publication.sourceSequence();
				}
				if (publication.responseSquared() >= 0.0) {
					garment.measuredResponseFrames++;
					garment.maxResponseSquared = Math.max(garment.maxResponseSquared, publication.responseSquared());
					garment.minResponseSquared = Math.min(garment.minResponseSquared, publication.responseSquared());
				}
				if (publication.baselineResponseSquared() >= 0.0) {
					garment.measuredReferenceFrames++;
					garment.maxDriverSquared = Math.max(garment.maxDriverSquared,
							publication.baselineResponseSquared());
				}
			}
		}

		/**
		 * Each failed check adds an error string, and passed is true only when none were added.
		 * requirePhysics adds the coverage and reduction-length checks, and requireMotionResponse
		 * adds the response and reference checks for garments that had required frames.
		 */
		public Map<String, Object> report(boolean requirePhysics, boolean requireMotionResponse) {
			List<String> errors = new ArrayList<>();
			if (frames < 2 || garments.isEmpty())
				errors.add("No continuous visible-garment trace");
			if (absentExpected != 0)
				errors.add("Missing expected garment observations: " + absentExpected);
			if (missingDraws != 0)
				errors.add("Missing actual cloth draws: " + missingDraws
						+ "; complete canonical garment coverage was also absent");
			if (missingPublications != 0)
				errors.add("Missing publication evidence: " + missingPublications);
			if (wrongTopology != 0)
				errors.add("Cloth topology/material identity changed: " + wrongTopology);
			if (materialErrors != 0)
				errors.add("Missing or changing material identity: " + materialErrors);
			if (invalidFrames != 0)
				errors.add("Invalid presented geometry/weight: " + invalidFrames);
			if (unexpectedRigid != 0)
				errors.add("Unexpected canonical rigid/fault presentation: " + unexpectedRigid);
			if (stalePhysics != 0)
				errors.add("PHYSICS used a source older than 50ms: " + stalePhysics);
			if (staleResidual != 0)
				errors.add("Residual survived beyond 150ms source age: " + staleResidual);
			if (drops != 0)
				errors.add("Trace overflow/late events: " + drops);
			Map<String, Object> perGarment = new LinkedHashMap<>();
			garments.forEach((key, value) -> {
				// Physics time divided by required time: 990 ms of physics in 1000 ms gives 0.99,
				// which just passes the 99% check.
				double fraction = value.requiredNanos == 0 ? 0.0 : value.physicsNanos / (double) value.requiredNanos;
				boolean motionRequired = requireMotionResponse && value.requiredFrames > 0;
				if (requirePhysics && value.requiredNanos > 0 && fraction < 0.99)
					errors.add(key.drawKey() + ": PHYSICS coverage below 99%");
				if (requirePhysics && value.maxReducedNanos > 100_000_000L)
					errors.add(key.drawKey() + ": reduction lasted over 100ms");
				if (motionRequired && (value.measuredResponseFrames == 0 || value.maxResponseSquared <= 1.0e-10
						|| value.sourceChanges < 2))
					errors.add(key.drawKey() + ": secondary motion response/source progression unproven");
				// The reference response must be measured on at least 99% of required frames; 200
				// required frames need 198.
				if (motionRequired && (value.measuredReferenceFrames < value.requiredFrames * 0.99
						|| value.maxDriverSquared <= 1.0e-10))
					errors.add(key.drawKey() + ": measured unrestricted reference response is missing or static");
				if (motionRequired && value.maxResponseSquared - value.minResponseSquared <= 1.0e-10)
					errors.add(key.drawKey() + ": presented response has no measured variation");
				Map<String, Object> details = new LinkedHashMap<>();
				details.put("frames", value.frames);
				details.put("observedNanos", value.totalNanos);
				details.put("physicsRequiredFrames", value.requiredFrames);
				details.put("requiredNanos", value.requiredNanos);
				details.put("physicsFraction", fraction);
				details.put("maxReducedNanos", value.maxReducedNanos);
				details.put("sourceChanges", value.sourceChanges);
				details.put("measuredResponseFrames", value.measuredResponseFrames);
				details.put("maxResponseSquared", value.maxResponseSquared);
				// The minimum starts at positive infinity and stays there when nothing was
				// measured, which is reported as -1.
				details.put("minResponseSquared", Double.isFinite(value.minResponseSquared) ? value.minResponseSquared : -1.0);
				details.put("measuredReferenceFrames", value.measuredReferenceFrames);
				details.put("maxReferenceResponseSquared", value.maxDriverSquared);
				details.put("schedulingFrames", value.schedulingFrames);
				details.put("schedulingObservedActiveNanos", value.schedulingActiveNanos);
				details.put("submittedSteps", value.submittedSteps);
				details.put("completedSteps", value.completedSteps);
				details.put("acceptedSteps", value.acceptedSteps);
				details.put("rejectedSteps", value.rejectedSteps);
				details.put("droppedSteps", value.droppedSteps);
				// Rates are step deltas per active second: 60 completed steps over 1_000_000_000
				// active ns give 60.0 Hz. A value of -1 means no active time was measured.
				details.put("deliveredHz", value.schedulingActiveNanos == 0 ? -1.0
						: value.completedSteps * 1_000_000_000.0 / value.schedulingActiveNanos);
				details.put("acceptedHz", value.schedulingActiveNanos == 0 ? -1.0
						: value.acceptedSteps * 1_000_000_000.0 / value.schedulingActiveNanos);
				details.put("maximumOwedSteps", value.maximumOwedSteps);
				details.put("meanDispatchDelayNanos", value.submittedSteps == 0 ? -1.0
						: value.dispatchDelayNanos / (double) value.submittedSteps);
				details.put("epochMaximumDispatchDelayNanos", value.maximumDispatchDelayNanos);
				details.put("workerNanos", value.scheduledWorkerNanos);
				details.put("preparationNanos", value.scheduledPreparationNanos);
				details.put("copyNanos", value.scheduledCopyNanos);
				details.put("latestScheduling", value.previousScheduling == null ? "unavailable" : value.previousScheduling);
				perGarment.put(key.toString(), details);
			});
			Map<String, Object> report = new LinkedHashMap<>();
			// Remote motion is proven when any garment of a player seen with remote admission had
			// physics time, at least two source changes, and response and response variation above
			// 1e-10.
			boolean movingRemote = garments.entrySet().stream().anyMatch(e -> remotePlayers.containsKey(e.getKey().playerId())
					&& e.getValue().physicsNanos > 0 && e.getValue().sourceChanges >= 2
					&& e.getValue().maxResponseSquared > 1.0e-10
					&& e.getValue().maxResponseSquared - e.getValue().minResponseSquared > 1.0e-10);
			if (requirePhysics && remoteEligibleNanos > 0 && remotePhysicsNanos == 0)
				errors.add("Remote feature unproven: no admitted remote PHYSICS draw in the eligible workload");
			if (requireMotionResponse && remoteEligibleNanos > 0 && !movingRemote)
				errors.add("Remote feature unproven: no moving remote cloth with advancing accepted sources");
			report.put("remoteEligibleGarmentNanos", remoteEligibleNanos);
			report.put("remoteAdmittedGarmentNanos", remoteAdmittedNanos);
			report.put("remotePhysicsGarmentNanos", remotePhysicsNanos);
			report.put("remoteCanonicalGarmentNanos", remoteCanonicalNanos);
			report.put("remoteMovingPhysicsProven", movingRemote);
			Map<String, Object> coverage = new LinkedHashMap<>();
			remotePlayers.forEach((id, value) -> coverage.put(id, Map.of("eligibleNanos", value.eligibleNanos,
					"admittedNanos", value.admittedNanos, "maximumTransitions", value.maximumTransitions,
					"latest", value.latest)));
			report.put("remotePlayerCoverage", coverage);
			report.put("frames", frames);
			report.put("observedNanos", observedNanos);
			report.put("garments", perGarment);
			report.put("maximumOutstanding", maximumOutstanding);
			report.put("coordinatorNanos", coordinatorNanos);
			report.put("workerNanos", workerNanos);
			report.put("presentationNanos", presentationNanos);
			report.put("timingOverlap", "Coordinator elapsed work includes preparation and completion copy/validation; worker and presentation overlap on other threads. Categories are not additive frame cost.");
			report.put("copyNanos", copyNanos);
			report.put("errors", List.copyOf(errors));
			report.put("passed", errors.isEmpty());
			report.put("responseLimitation", "Nonzero response variation, advancing sources and a measured unrestricted reference reject basic static-output shortcuts. Scalar energy variation is a conservative gate, not a vector-motion similarity proof; per-family reference bands and motion clips remain required.");
			report.put("schedulingScope", "Admitted whole players request 60 Hz; measured counter deltas prove delivered rates separately. Nonadmitted remote garments require complete canonical anchor coverage. Eligibility/admission time and transitions persist across generations; readmission does not restart this quality window. The first scheduling snapshot per generation only initializes counter deltas, never visibility or quality exemptions. Nominal pump/work capacity is a veto, not an FPS measurement.");
			return report;
		}

		private static final class Garment {
			long frames;
			long requiredFrames;
			long totalNanos;
			long requiredNanos;
			long physicsNanos;
			long reducedNanos;
			long maxReducedNanos;
			long previousGeneration = Long.MIN_VALUE;
			long previousSource = Long.MIN_VALUE;
			long sourceChanges;
			long measuredResponseFrames;
			long measuredReferenceFrames;
			String previousMaterial;
			double maxResponseSquared;
			double maxDriverSquared;
			double minResponseSquared = Double.POSITIVE_INFINITY;
			long schedulingFrames;
			long schedulingGeneration = Long.MIN_VALUE;
			long schedulingActiveNanos;
			long submittedSteps;
			long completedSteps;
			long acceptedSteps;
			long rejectedSteps;
			long droppedSteps;
			long dispatchDelayNanos;
			long maximumDispatchDelayNanos;
			long scheduledWorkerNanos;
			long scheduledPreparationNanos;
			long scheduledCopyNanos;
			int maximumOwedSteps;
			Scheduling previousScheduling;

			/**
			 * Adds counter deltas between consecutive snapshots of the same render generation. A
			 * snapshot from a new generation only becomes the baseline, and counters that went
			 * down add nothing. Owed steps and maximum dispatch delay are taken as maxima over
			 * every snapshot, including baselines.
			 */
			void schedule(Publication publication) {
				Scheduling next = publication.scheduling();
				if (next == null)
					return;
				schedulingFrames++;
				// The first snapshot of a render generation only seeds the counter deltas.
				if (previousScheduling != null && schedulingGeneration == publication.renderGeneration()) {
					schedulingActiveNanos += delta(next.activeNanos(), previousScheduling.activeNanos());
					submittedSteps += delta(next.submitted(), previousScheduling.submitted());
					completedSteps += delta(next.completed(), previousScheduling.completed());
					acceptedSteps += delta(next.accepted(), previousScheduling.accepted());
					rejectedSteps += delta(next.rejected(), previousScheduling.rejected());
					droppedSteps += delta(next.dropped(), previousScheduling.dropped());
					dispatchDelayNanos += delta(next.dispatchDelayNanos(), previousScheduling.dispatchDelayNanos());
					scheduledWorkerNanos += delta(next.workerNanos(), previousScheduling.workerNanos());
					scheduledPreparationNanos += delta(next.preparationNanos(), previousScheduling.preparationNanos());
					scheduledCopyNanos += delta(next.copyNanos(), previousScheduling.copyNanos());
				}
				maximumOwedSteps = Math.max(maximumOwedSteps, next.owedSteps());
				maximumDispatchDelayNanos = Math.max(maximumDispatchDelayNanos, next.maximumDispatchDelayNanos());
				previousScheduling = next;
				schedulingGeneration = publication.renderGeneration();
			}
			/**
			 * Differences are clamped at zero: next 5 and previous 8 give 0, not -3.
			 */
			private static long delta(long next, long previous) {
				return Math.max(0L, next - previous);
			}
		}

		/**
		 * For each remote player: eligible and admitted time, the highest transition count seen,
		 * and the most recent admission.
		 */
		private static final class RemoteCoverage {
			long eligibleNanos;
			long admittedNanos;
			long maximumTransitions;
			Admission latest;
		}
	}
}
