/*
 * Runs fixed-rate cloth simulation steps for many handles on backend sessions, with at most two
 * steps in flight at once. Callers open handles and post poses through offer. Each pump, run on a
 * daemon thread or by the caller, takes every handle's newest offer and advances its simulated
 * time. It then polls finished steps and dispatches eligible handles, with REMOTE ones last and
 * the least recently dispatched first. Completions are checked against the submitted step and
 * published to the handle, repeated rejections trigger a bounded session rebuild, and errors fault
 * the handle. Handles are removed once their session has closed.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Owns the lifecycle of physical cloth sessions within a bounded render budget.
 */
public final class ClothCoordinator implements AutoCloseable {
	public enum Priority { LOCAL, PREVIEW, REMOTE }

	/**
	 * Caps the handles in flight, the steps dispatched in one pump and the completions consumed in
	 * one pump.
	 */
	public static final int MAX_IN_FLIGHT = 2;
	public static final int MAX_HANDLES = 128;
	/**
	 * Cap on owed steps: acceptOffer drops older due steps so no more than this many remain owed.
	 */
	public static final int MAX_DEBT_STEPS = 3;

	static final int MAX_HISTORY = 64;
	/**
	 * One sixtieth of a second, matching the 1.0 / 60.0 timestep carried by each Step.
	 */
	static final long STEP_NANOS = 16_666_667L;
	/**
	 * A pose older than this in wall time blocks dispatch; it is also the base of the recovery
	 * backoff.
	 */
	static final long STALE_INPUT_NANOS = 100_000_000L;
	static final long WORKER_TIMEOUT_NANOS = 2_000_000_000L;
	/**
	 * Consecutive non-accepted completions that trigger a session rebuild; after MAX_RECOVERIES
	 * rebuilds the handle faults instead.
	 */
	static final int REJECTIONS_BEFORE_RECOVERY = 30;
	static final int MAX_RECOVERIES = 2;

	private final ClothBackend backend;
	private final LongSupplier clock;
	private final ScheduledExecutorService scheduler;
	private final ConcurrentHashMap<Long, Handle> handles = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong();
	/**
	 * Incremented in open before the handle is stored and decremented when a retired handle is
	 * removed, so it can briefly exceed handles.size().
	 */
	private final AtomicInteger resident = new AtomicInteger();
	private final AtomicBoolean closing = new AtomicBoolean();
	/**
	 * Shared by open and the end of pump, so no handle can be admitted between the all-quarantined
	 * check and setting closing.
	 */
	private final Object admissionLock = new Object();
	private volatile boolean terminalQuarantine;
	/**
	 * Only pumpSafely adds to this, from the single scheduler thread.
	 */
	private volatile long executionNanos;

	private volatile Statistics statistics = new Statistics(0, 0, 0, 0, 0, false);
	private long dispatchSequence;

	public ClothCoordinator(ClothBackend backend) {
		this(backend, System::nanoTime, true);
	}

	/**
	 * When autonomous is false, no thread is started and the caller must drive pump itself.
	 */
	ClothCoordinator(ClothBackend backend, LongSupplier clock, boolean autonomous) {
		this.backend = Objects.requireNonNull(backend);
		this.clock = Objects.requireNonNull(clock);
		if (autonomous) {
			scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
				Thread thread = new Thread(task, "BleachCraft cloth coordinator");
				thread.setDaemon(true);
				return thread;
			});
			// A fixed delay starts each pump 2 ms after the previous one ends, so pumps never
			// overlap.
			scheduler.scheduleWithFixedDelay(this::pumpSafely, 0, 2, TimeUnit.MILLISECONDS);
		} else {
			scheduler = null;
		}
	}

	/**
	 * Throws IllegalStateException for a negative generation, after close or terminal quarantine,
	 * or when MAX_HANDLES are resident.
	 */
	public Handle open(ClothProfile profile, long generation, Priority priority) {
		Objects.requireNonNull(profile);
		Objects.requireNonNull(priority);
		synchronized (admissionLock) {
			if (generation < 0L || !isAccepting()) throw new IllegalStateException("Cloth coordinator is closed");
			// Reserves a slot first; on overflow the increment is undone before throwing.
			if (resident.incrementAndGet() > MAX_HANDLES) {
				resident.decrementAndGet();
				throw new IllegalStateException("Cloth session capacity reached");
			}
			boolean admitted = false;
			try {
				Handle handle = new Handle(ids.incrementAndGet(), profile, generation, priority);
				handles.put(handle.id, handle);
				admitted = true;
				// close() does not take admissionLock, so its sweep can miss a handle stored here;
				// closing such a handle at once keeps it from running.
				if (closing.get()) handle.close();
				return handle;
			} finally {
				if (!admitted) resident.decrementAndGet();
			}
		}
	}

	public Statistics statistics() { return statistics; }
	public long executionNanos() { return executionNanos; }
	public boolean isDrained() { return resident.get() == 0; }
	public boolean isAccepting() { return !closing.get() && !terminalQuarantine; }
	public boolean hasTerminalQuarantine() { return terminalQuarantine; }

	@Override
	public void close() {
		closing.set(true);
		// Handle close only requests shutdown; sessions are closed and handles removed by later
		// pumps.
		handles.values().forEach(Handle::close);
	}

	/**
	 * Public methods use atomics and volatiles so any thread can call them; the remaining fields
	 * are read and written only by pump.
	 */
	public final class Handle implements AutoCloseable {
		private final long id;
		private final ClothProfile profile;
		private final long generation;
		/**
		 * Holds only the newest offer not yet taken by pump; acceptOffer empties it.
		 */
		private final AtomicReference<Offer> latestOffer = new AtomicReference<>();
		/**
		 * The latest published completion, handed out once through pollCompleted.
		 */
		private final AtomicReference<ClothBackend.Completion> unread = new AtomicReference<>();
		private final AtomicBoolean closeRequested = new AtomicBoolean();
		private final AtomicLong offerSequence = new AtomicLong();
		private volatile Priority priority;
		private volatile Publication publication = Publication.EMPTY;
		private volatile State state;
		/**
		 * Pose samples in capture order, trimmed to MAX_HISTORY, which sample interpolates
		 * between.
		 */
		private final ArrayDeque<Sample> history = new ArrayDeque<>(MAX_HISTORY);

		// Mutable fields below are owned exclusively by the coordinator thread.
		private ClothBackend.Session session;
		private Offer current;
		private ClothBackend.Step submitted;
		private Priority admissionPriority;
		/**
		 * Long.MIN_VALUE marks that no pump has seen this handle, so the first pump credits no
		 * elapsed time.
		 */
		private long lastWallNanos = Long.MIN_VALUE;
		/**
		 * Simulated time, advanced by wall time only while the current pose is unpaused.
		 */
		private long activeNanos;
		/**
		 * Active time at which the next step is due; activeNanos minus this is the step debt.
		 */
		private long nextStepNanos;
		private long submittedAt;
		private long lastDispatch;
		private long recoverAfter;
		private long droppedSteps;
		private long submittedSteps;
		private long completedSteps;
		private long acceptedSteps;
		private long rejectedSteps;
		private long dispatchDelayNanos;
		private long maximumDispatchDelayNanos;
		private long solverNanos;
		private long preparationNanos;
		private long copyNanos;
		private long contactNodes;
		private long contactLimits;
		private int consecutiveRejected;
		private int recoveries;
		private boolean inFlight;
		private boolean recovering;
		private boolean faulted;
		private boolean retired;
		private String diagnostic = "awaiting pose";

		private Handle(long id, ClothProfile profile, long generation, Priority priority) {
			this.id = id;
			this.profile = profile;
			this.generation = generation;
			this.priority = priority;
			admissionPriority = priority;
			updateState();
		}

		/**
		 * Uses one per-handle counter for both the frame id and the pose sequence.
		 */
		public void offer(ClothPose pose, long wallNanos, boolean paused) {
			long sequence = offerSequence.incrementAndGet();
			offer(pose, wallNanos, paused, sequence, sequence);
		}

		public void offer(ClothPose pose, long wallNanos, boolean paused, long frameId, long poseSequence) {
			Objects.requireNonNull(pose);
			if (closeRequested.get() || closing.get()) return;
			Offer offer = new Offer(pose, wallNanos, paused, frameId, poseSequence);
			// Keeps whichever offer has the later wall time; an equal time replaces, and an older
			// offer posted late is discarded.
			latestOffer.getAndUpdate(old -> old == null || wallNanos >= old.wallNanos ? offer : old);
		}

		public void priority(Priority priority) { this.priority = Objects.requireNonNull(priority); }
		public State state() { return state; }

		public Publication publication() { return closeRequested.get() ? Publication.EMPTY : publication; }

		public ClothBackend.Completion pollCompleted() { return closeRequested.get() ? null : unread.getAndSet(null); }

		@Override
		public void close() {
			closeRequested.set(true);
			latestOffer.set(null);
			unread.set(null);
			publication = Publication.EMPTY;
		}

		/**
		 * Rebuilds an immutable snapshot so other threads read consistent values. Owed steps is
		 * debt / STEP_NANOS + 1, capped at MAX_DEBT_STEPS: a debt of 20 ms gives 1 + 1 = 2. It is
		 * 0 with no pose, when paused, or before the next step is due.
		 */
		private void updateState() {
			state = new State(
				generation,
				activeNanos,
				submittedSteps,
				completedSteps,
				acceptedSteps,
				rejectedSteps,
				droppedSteps,
				inFlight ? 1 : 0,
				recoveries,
				current != null && current.paused,
				closeRequested.get() || closing.get(),
				retired,
				faulted,
				diagnostic,
				new ClothBackend.WorkMetrics(solverNanos, preparationNanos, copyNanos, contactNodes, contactLimits),
				current == null || current.paused || activeNanos < nextStepNanos
					? 0
					: (int) Math.min(MAX_DEBT_STEPS, (activeNanos - nextStepNanos) / STEP_NANOS + 1L),
				dispatchDelayNanos,
				maximumDispatchDelayNanos);
		}
	}

	private record Offer(ClothPose pose, long wallNanos, boolean paused, long frameId, long poseSequence) {}

	/**
	 * Pairs an offer with the active time at which its pose was captured.
	 */
	private record Sample(Offer offer, long activeNanos) {}

	/**
	 * Catches failures so the scheduled task keeps running, and faults every handle when pump
	 * throws. Time is measured with System.nanoTime, not the injected clock.
	 */
	private void pumpSafely() {
		long start = System.nanoTime();
		try {
			pump();
		} catch (RuntimeException | LinkageError exception) {
			for (Handle handle : handles.values()) fault(handle, "coordinator: " + exception.getClass().getSimpleName());
		} finally {
			executionNanos += Math.max(0L, System.nanoTime() - start);
		}
	}

	void pump() {
		long wall = clock.getAsLong();
		// Works on a snapshot, so a handle opened mid-pump is first processed in the next pump.
		List<Handle> all = new ArrayList<>(handles.values());
		for (Handle handle : all) {
			acceptOffer(handle, wall);
			if (handle.closeRequested.get() || closing.get()) retire(handle);
		}

		int completions = 0;
		for (Handle handle : all) {
			// Once MAX_IN_FLIGHT completions are consumed in this pump, the remaining handles wait
			// for the next one.
			if (handle.inFlight && completions < MAX_IN_FLIGHT) {
				try {
					ClothBackend.Completion completion = handle.session.pollCompleted();
					if (completion != null) {
						completions++;
						// A quarantined session keeps inFlight set, so the handle is never
						// dispatched again.
						if (!handle.session.isQuarantined()) handle.inFlight = false;
						complete(handle, completion, wall);
					} else if (!handle.faulted && elapsed(wall, handle.submittedAt) > WORKER_TIMEOUT_NANOS) {
						fault(handle, "physics worker exceeded retirement deadline");
					}
				} catch (RuntimeException | LinkageError exception) {
					fault(handle, "completion: " + exception.getClass().getSimpleName());
				}
			}
			// Runs for every handle, in flight or not, so a session that has finished closing is
			// released or rebuilt.
			drainRetirement(handle);
		}

		int active = (int) all.stream().filter(handle -> handle.inFlight).count();
		int dispatched = 0;
		// Sort key order: LOCAL and PREVIEW (0) before REMOTE (1), then lowest lastDispatch (0 if
		// never dispatched), then id.
		List<Handle> candidates = all.stream()
			.filter(handle -> eligible(handle, wall))
			.sorted(Comparator
				.comparingInt((Handle handle) -> handle.admissionPriority == Priority.REMOTE ? 1 : 0)
				.thenComparingLong(handle -> handle.lastDispatch)
				.thenComparingLong(handle -> handle.id))
			.toList();
		for (Handle handle : candidates) {
			if (active >= MAX_IN_FLIGHT || dispatched >= MAX_IN_FLIGHT) break;
			// A REMOTE handle is dispatched only when nothing is in flight; with one step active
			// it is skipped, keeping the second slot for other handles.
			if (handle.admissionPriority == Priority.REMOTE && active >= 1) continue;
			try {
				// The pose is sampled at the step's scheduled active time, not at the current
				// time.
				Sample sample = sample(handle, handle.nextStepNanos);
				// Sessions are created lazily, including after a recovery has cleared the old one,
				// and are seeded with the sampled pose.
				if (handle.session == null) handle.session = backend.create(handle.profile, sample.offer.pose);
				Offer offer = sample.offer;
				ClothBackend.Step step = new ClothBackend.Step(
					handle.generation,
					handle.submittedSteps + 1L,
					handle.nextStepNanos,
					offer.wallNanos,
					sample.activeNanos,
					offer.frameId,
					offer.poseSequence,
					offer.pose,
					1.0 / 60.0);
				// If trySubmit refuses, nothing changes and the handle stays eligible for the next
				// pump.
				if (handle.session.trySubmit(step)) {
					// How far active time had run past the due time when the step went out.
					long delay = Math.max(0L, handle.activeNanos - handle.nextStepNanos);
					handle.dispatchDelayNanos += delay;
					handle.maximumDispatchDelayNanos = Math.max(handle.maximumDispatchDelayNanos, delay);
					handle.submitted = step;
					handle.submittedSteps++;
					handle.submittedAt = wall;
					// Advances one step per dispatch; since the handle is now in flight, owed
					// steps are paid off one per completion.
					handle.nextStepNanos += STEP_NANOS;
					handle.lastDispatch = ++dispatchSequence;
					handle.inFlight = true;
					handle.diagnostic = "simulating";
					active++;
					dispatched++;
				}
			} catch (RuntimeException | LinkageError exception) {
				fault(handle, "submission: " + exception.getClass().getSimpleName());
			}
		}

		int retiring = 0;
		int quarantined = 0;
		long dropped = 0;
		for (Handle handle : all) {
			handle.updateState();
			if (handle.closeRequested.get() || handle.faulted || handle.recovering) retiring++;
			if (handle.session != null && handle.session.isQuarantined()) quarantined++;
			dropped += handle.droppedSteps;
			// Removing by key and instance ensures resident is decremented once per retired
			// handle.
			if (handle.retired && handles.remove(handle.id, handle)) resident.decrementAndGet();
		}
		synchronized (admissionLock) {
			// Fires only when every resident handle is stored (no open is mid-way) and every one
			// has a quarantined session; the coordinator then stops accepting for good.
			if (!handles.isEmpty() && handles.size() == resident.get() && handles.values().stream()
				.allMatch(handle -> handle.session != null && handle.session.isQuarantined())) {
				terminalQuarantine = true;
				closing.set(true);
			}
			statistics = new Statistics(
				handles.size(),
				active,
				retiring,
				quarantined,
				dropped,
				closing.get());
			// The thread stops once all handles have drained, or at terminal quarantine, when
			// quarantined sessions may never close.
			if (closing.get() && (isDrained() || terminalQuarantine) && scheduler != null) scheduler.shutdown();
		}
	}

	/**
	 * Credits elapsed wall time to active time, takes the newest offer into history, and adjusts
	 * the step schedule for pauses, excess debt and expired history.
	 */
	private void acceptOffer(Handle handle, long wall) {
		handle.admissionPriority = handle.priority;
		// Elapsed simulated time belongs to the pose state before a sample arrives.
		if (handle.lastWallNanos != Long.MIN_VALUE && handle.current != null && !handle.current.paused)
			handle.activeNanos += elapsed(wall, handle.lastWallNanos);
		handle.lastWallNanos = wall;
		Offer offer = handle.latestOffer.getAndSet(null);
		// An offer older than the current pose is ignored.
		if (offer != null && (handle.current == null || offer.wallNanos >= handle.current.wallNanos)) {
			boolean firstSample = handle.current == null;
			boolean transition = !firstSample && offer.paused != handle.current.paused;
			handle.current = offer;
			// Backdates the capture by the offer's wall age: active 500 ms with an offer 30 ms old
			// records 470 ms, never below 0.
			long captureActive = Math.max(0L, handle.activeNanos - elapsed(wall, offer.wallNanos));
			handle.history.addLast(new Sample(offer, captureActive));
			while (handle.history.size() > MAX_HISTORY) handle.history.removeFirst();
			// The first pose makes a step due immediately.
			if (firstSample) handle.nextStepNanos = handle.activeNanos;
			else if (transition) {
				handle.nextStepNanos = handle.activeNanos + STEP_NANOS;
				handle.history.clear();
				handle.history.addLast(new Sample(offer, handle.activeNanos));
			}
		}

		// With 80 ms of debt: 80 / 16.67 = 4 steps, drop = 4 - 3 + 1 = 2, leaving about 46.7 ms,
		// which is 3 owed steps.
		long debt = handle.activeNanos - handle.nextStepNanos;
		if (debt >= STEP_NANOS * MAX_DEBT_STEPS) {
			long drop = debt / STEP_NANOS - MAX_DEBT_STEPS + 1L;
			handle.nextStepNanos += drop * STEP_NANOS;
			handle.droppedSteps += drop;
		}
		// Ceiling division moves the due time past the oldest sample: 20 ms missing drops 2 steps.
		// Without this, sample would throw because history has expired.
		if (!handle.history.isEmpty() && handle.nextStepNanos < handle.history.getFirst().activeNanos) {
			long missing = handle.history.getFirst().activeNanos - handle.nextStepNanos;
			long drop = (missing + STEP_NANOS - 1L) / STEP_NANOS;
			handle.nextStepNanos += drop * STEP_NANOS;
			handle.droppedSteps += drop;
			handle.diagnostic = "rebased expired pose history";
		}
	}

	/**
	 * A handle is dispatched only if it is open, healthy and idle, has a fresh unpaused pose, is
	 * past any recovery wait and has a step due.
	 */
	private boolean eligible(Handle handle, long wall) {
		return !closing.get()
			&& !handle.closeRequested.get()
			&& !handle.faulted
			&& !handle.retired
			&& !handle.recovering
			&& !handle.inFlight
			&& handle.current != null
			&& !handle.current.paused
			&& elapsed(wall, handle.current.wallNanos) <= STALE_INPUT_NANOS
			&& wall >= handle.recoverAfter
			&& handle.activeNanos >= handle.nextStepNanos;
	}

	/**
	 * Walks history to the first sample at or after active and blends it linearly with the one
	 * before: samples at 100 and 140 ms with active 110 ms give alpha 0.25. If active lies past
	 * every sample, the newest one is returned.
	 */
	private static Sample sample(Handle handle, long active) {
		Sample before = handle.history.getFirst();
		if (active < before.activeNanos) throw new IllegalStateException("Cloth pose history has expired");
		for (Sample after : handle.history) {
			if (after.activeNanos < active) {
				before = after;
				continue;
			}
			// Equal sample times would divide by zero, so the earlier sample is returned as is.
			if (after.activeNanos == before.activeNanos || active <= before.activeNanos) return before;
			float alpha = (float) ((double) (active - before.activeNanos) / (after.activeNanos - before.activeNanos));
			// The blended offer takes the later sample's wall time and ids and is never paused.
			Offer interpolated = new Offer(
				before.offer.pose.interpolate(after.offer.pose, alpha),
				after.offer.wallNanos,
				false,
				after.offer.frameId,
				after.offer.poseSequence);
			return new Sample(interpolated, active);
		}
		return before;
	}

	/**
	 * Faults on any identity or topology mismatch. Otherwise it always counts work, but publishes
	 * only while the handle is open and unfaulted. Rejections move toward a bounded recovery.
	 */
	private void complete(Handle handle, ClothBackend.Completion completion, long wall) {
		if (completion.source().generation() != handle.generation
			|| handle.submitted == null
			|| completion.source().sequence() != handle.submitted.sequence()
			|| completion.source().simulationNanos() != handle.submitted.simulationNanos()
			|| completion.source().poseSequence() != handle.submitted.poseSequence()
			|| !completion.source().pose().sameGeometry(handle.submitted.pose())) {
			fault(handle, "completion source identity mismatch");
			return;
		}
		if (completion.status() == ClothBackend.Status.ACCEPTED
			&& (completion.frame().vertexCount() != handle.profile.vertices().size()
			|| completion.baseline() != null && completion.baseline().vertexCount() != handle.profile.vertices().size())) {
			fault(handle, "completion simulation topology mismatch");
			return;
		}
		handle.completedSteps++;
		if (completion.status() == ClothBackend.Status.ACCEPTED) handle.acceptedSteps++;
		ClothBackend.WorkMetrics work = completion.metrics();
		handle.solverNanos += work.solverNanos();
		handle.preparationNanos += work.preparationNanos();
		handle.copyNanos += work.copyNanos();
		handle.contactNodes += work.contactNodes();
		handle.contactLimits += work.contactBudgetExhaustions();
		// A completion arriving after close or a fault is counted but not published.
		if (handle.closeRequested.get() || closing.get() || handle.faulted) return;

		if (completion.status() == ClothBackend.Status.FAULT) {
			publish(handle, completion);
			fault(handle, completion.diagnostic());
			return;
		}

		handle.diagnostic = completion.diagnostic();
		publish(handle, completion);
		if (completion.status() == ClothBackend.Status.ACCEPTED) {
			handle.consecutiveRejected = 0;
			return;
		}

		handle.rejectedSteps++;
		handle.consecutiveRejected++;
		if (handle.consecutiveRejected < REJECTIONS_BEFORE_RECOVERY) return;
		if (handle.recoveries >= MAX_RECOVERIES) {
			fault(handle, "garment did not recover within bounded attempts");
			return;
		}
		handle.recoveries++;
		handle.recovering = true;
		// The wait doubles per recovery: 100 ms after the first, 200 ms after the second.
		handle.recoverAfter = wall + (STALE_INPUT_NANOS << handle.recoveries - 1);
		// Once the session reports closed, drainRetirement clears it, and the next dispatch
		// creates a fresh session.
		handle.session.requestClose();
		handle.nextStepNanos = handle.activeNanos + STEP_NANOS;
		handle.diagnostic = "recovering fitted garment";
	}

	/**
	 * An accepted completion shifts accepted to previousAccepted; any other status replaces only
	 * latest.
	 */
	private static void publish(Handle handle, ClothBackend.Completion completion) {
		Publication old = handle.publication;
		handle.publication = completion.status() == ClothBackend.Status.ACCEPTED
			? new Publication(old.accepted, completion, completion)
			: new Publication(old.previousAccepted, old.accepted, completion);
		handle.unread.set(completion);
	}

	/**
	 * A handle without a session retires at once; otherwise it retires once drainRetirement sees
	 * its session closed.
	 */
	private static void retire(Handle handle) {
		if (handle.session == null) handle.retired = true;
		else handle.session.requestClose();
	}

	/**
	 * The pending offer is dropped, and the handle retires at once if it has no session.
	 */
	private static void fault(Handle handle, String diagnostic) {
		handle.faulted = true;
		handle.diagnostic = diagnostic;
		handle.latestOffer.set(null);
		if (handle.session != null) handle.session.requestClose(); else handle.retired = true;
	}

	/**
	 * Once a session reports closed, a recovering handle loses the session so a new one is built,
	 * while a faulted or closed handle is marked retired.
	 */
	private static void drainRetirement(Handle handle) {
		if (handle.session == null || !handle.session.isClosed()) return;
		handle.inFlight = false;
		if (handle.recovering && !handle.faulted && !handle.closeRequested.get()) {
			handle.session = null;
			handle.recovering = false;
			handle.consecutiveRejected = 0;
		} else if (handle.faulted || handle.closeRequested.get()) {
			handle.session = null;
			handle.retired = true;
		}
	}

	/**
	 * Clamps negative differences to zero, so a clock that goes back never reduces time.
	 */
	private static long elapsed(long now, long then) { return Math.max(0L, now - then); }

	public record State(
		long generation,
		long activeNanos,
		long submittedSteps,
		long completedSteps,
		long acceptedSteps,
		long rejectedSteps,
		long droppedSteps,
		int inFlight,
		int recoveryAttempts,
		boolean paused,
		boolean retiring,
		boolean closed,
		boolean faulted,
		String diagnostic,
		ClothBackend.WorkMetrics metrics,
		int owedSteps,
		long dispatchDelayNanos,
		long maximumDispatchDelayNanos) {}

	/**
	 * Figures from the most recent pump, counted after retired handles were removed.
	 */
	public record Statistics(
		int handles,
		int inFlight,
		int retiring,
		int quarantined,
		long droppedSteps,
		boolean closing) {}

	/**
	 * Holds the two most recent accepted completions and the latest completion of any status.
	 */
	public record Publication(
		ClothBackend.Completion previousAccepted,
		ClothBackend.Completion accepted,
		ClothBackend.Completion latest) {

		private static final Publication EMPTY = new Publication(null, null, null);
	}
}
