/*
 * Keeps one cloth simulation session per render instance and garment on the client. Each frame it
 * feeds every session a pose and hands back the latest published cloth frame, or a null frame so
 * the renderer keeps rigid clothing when a session cannot run. Renderers call submission (directly
 * or through frame) while drawing. The frame-flip listener onFrame then folds per-session counters
 * into global totals, closes the trace frame, reruns remote-player admission, advances frameId and
 * evicts stale sessions. Shared state lives in static fields, and the listener and the public
 * query and submission methods are synchronized on the class. A single coordinator is created
 * lazily with the first session and closed once it reports it has drained.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.qa.ClothClientAudit;
import net.mcreator.bleachcraft.client.qa.ClothNetworkClientAudit;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class BleachClothClient {
	/**
	 * Loaded in register; enabled, remotePlayers and remoteDistance are read throughout admission,
	 * eligibility and status reporting.
	 */
	private static final ClothClientConfig CONFIG = new ClothClientConfig();
	/**
	 * Live sessions keyed by render instance and garment identity (profile id up to the first
	 * '/'), so variants of one garment share a key and switching variant replaces the session.
	 */
	private static final Map<Key, Entry> SESSIONS = new HashMap<>();
	/**
	 * Failure messages already logged, so each distinct message is warned once; nothing in this
	 * class ever clears it.
	 */
	private static final Set<String> REPORTED = new HashSet<>();
	/**
	 * Per-channel count of submissions that produced a non-fault output.
	 */
	private static final Map<String, Long> SUBMISSIONS = new HashMap<>();
	/**
	 * Insertion-ordered so that, at the 2048-key cap, the oldest key is evicted first.
	 */
	private static final Map<String, Long> DRAWS = new LinkedHashMap<>();
	private static final Map<String, Long> VISIBLE_DRAWS = new LinkedHashMap<>();
	/**
	 * Canonical draw expectations for the current frame only; onFrame clears it on every flip and
	 * expectVisible caps it at 256 keys.
	 */
	private static final Map<ClothFrameTrace.Key, CanonicalDraw> CANONICAL_DRAWS = new LinkedHashMap<>();
	private static final ClothRemoteAdmission ADMISSION = new ClothRemoteAdmission();
	private static final ClothCaptureFaults CAPTURE_FAULTS = new ClothCaptureFaults();
	/**
	 * Latest wardrobe report per instance, capped at 128 instances and expired after 250 ms in
	 * updateAdmission.
	 */
	private static final Map<HumanoidPlayerRenderInstance, Workload> WORKLOADS = new LinkedHashMap<>();
	/**
	 * Handles of retired remote sessions that have not finished closing, mapped to their player;
	 * refreshRetirements tells admission when a player's last one closes.
	 */
	private static final Map<ClothCoordinator.Handle, UUID> RETIRING_REMOTE = new LinkedHashMap<>();
	/**
	 * Admission results, each replaced wholesale by an immutable copy in updateAdmission and reset
	 * to empty by clear().
	 */
	private static Set<UUID> nearby = Set.of();
	private static Map<UUID, Integer> nearbyRanks = Map.of();
	private static Map<UUID, Double> nearbyDistances = Map.of();
	private static ClothCoordinator coordinator;
	/**
	 * frameId counts frame flips; generation numbers sessions so every new session gets a fresh
	 * epoch. The rest are cumulative totals reported by telemetry.
	 */
	private static long frameId, generation, budgetFrame = -1L, steps, completed, rejected, frames, failures, resets;
	private static long simulationNanos, copyNanos, presentationNanos, contactNodes, contactBudgetExhaustions;
	private static long poseMismatches;
	/**
	 * The previous* values are totals snapshotted at the last flip, used to turn cumulative totals
	 * into per-frame deltas for the trace.
	 */
	private static long previousCopyNanos, previousSteps, previousCompleted, workerNanos, coordinatorNanos;
	/**
	 * reportedCoordinatorNanos is the coordinator's cumulative execution time as last read; it is
	 * reset to zero whenever a new coordinator is created.
	 */
	private static long reportedCoordinatorNanos, previousWorkerNanos, previousCoordinatorNanos, previousPresentationNanos;
	private static float maxDisplacement;
	private static String lastFailure = "";

	private BleachClothClient() {
	}

	public static void register(IEventBus modBus) {
		CONFIG.load();
		NeoForge.EVENT_BUS.addListener(BleachClothClient::onFrame);
		NeoForge.EVENT_BUS.addListener(BleachClothClient::commands);
		ClothClientAudit.register(modBus);
		ClothNetworkClientAudit.register(modBus);
	}

	public static synchronized long currentFrameId() {
		return frameId;
	}

	private static synchronized void onFrame(FlipFrameEvent event) {
		long now = System.nanoTime();
		// Retirements are refreshed before updateAdmission runs later in this method, so admission
		// already sees players whose retired handles have finished closing.
		refreshRetirements();
		// Counters are folded for every session, including ones not submitted this frame.
		SESSIONS.values().forEach(BleachClothClient::collectMetrics);
		if (coordinator != null) {
			long executed = coordinator.executionNanos();
			// Only the growth since the last read is added, clamped so the total never shrinks;
			// for example executed 5_000 after a previous 3_000 adds 2_000.
			coordinatorNanos += Math.max(0L, executed - reportedCoordinatorNanos);
			reportedCoordinatorNanos = executed;
		}
		int outstanding = coordinator == null ? 0 : coordinator.statistics().inFlight();
		if (ClothFrameTrace.isEnabled()) {
			// Every value is a delta since the previous flip, taken from the snapshots below.
			ClothFrameTrace.metrics(new ClothFrameTrace.Metrics(frameId, coordinatorNanos - previousCoordinatorNanos,
					copyNanos - previousCopyNanos, outstanding, (int) (steps - previousSteps),
					(int) (completed - previousCompleted), -1, workerNanos - previousWorkerNanos,
					presentationNanos - previousPresentationNanos));
			ClothFrameTrace.endFrame(frameId, now);
		}
		// Snapshots are taken after the trace call so that the next frame's deltas start from
		// here.
		previousCopyNanos = copyNanos;
		previousCoordinatorNanos = coordinatorNanos;
		previousWorkerNanos = workerNanos;
		previousPresentationNanos = presentationNanos;
		previousSteps = steps;
		previousCompleted = completed;
		updateAdmission(now);
		// The id advances after admission has run, so submissions in the next frame see a new id;
		// submission relies on this to tell a second render pass in the same frame from a new
		// frame.
		frameId++;
		CANONICAL_DRAWS.clear();
		// Sessions not seen for two seconds (2_000_000_000 ns) are disposed. They are not recorded
		// as retiring, so admission is not told about them.
		SESSIONS.entrySet().removeIf(entry -> {
			if (entry.getValue().seen < now - 2_000_000_000L) {
				dispose(entry.getValue());
				return true;
			}
			return false;
		});
		// A drained coordinator is dropped; the next new session creates a fresh one and resets
		// reportedCoordinatorNanos.
		if (coordinator != null && coordinator.isDrained()) {
			coordinator.close();
			coordinator = null;
		}
	}

	private static void commands(RegisterClientCommandsEvent event) {
		// Registers /bleachcloth with status, on and off; the bare command and status both just
		// report.
		event.getDispatcher().register(Commands.literal("bleachcloth")
				.executes(context -> reply(context.getSource()))
				.then(Commands.literal("status").executes(context -> reply(context.getSource())))
				.then(Commands.literal("on").executes(context -> {
					setEnabled(true);
					return reply(context.getSource());
				}))
				.then(Commands.literal("off").executes(context -> {
					setEnabled(false);
					return reply(context.getSource());
				})));
	}

	private static int reply(CommandSourceStack source) {
		source.sendSuccess(() -> Component.literal(status()), false);
		// Returning 1 reports one successful execution to the command dispatcher.
		return 1;
	}

	public static synchronized void setEnabled(boolean enabled) {
		CONFIG.enabled = enabled;
		CONFIG.save();
		// Every session is cleared so the toggle takes effect on the next submission rather than
		// waiting for sessions to age out.
		clear();
	}

	public static synchronized String status() {
		ClothBackend backend = ClothBackendFactory.get();
		// The first matching condition wins: off, then a coordinator that stopped accepting, then
		// a missing backend, then a disabled backend, otherwise on. Only the first pending reason
		// found among the sessions is appended.
		String mode = !CONFIG.enabled ? "off"
				: coordinator != null && !coordinator.isAccepting() ? "worker ownership fault; restart required"
				: backend == null ? "unavailable" : !backend.enabled() ? "disabled in Physics Mod" : "on";
		int inFlight = coordinator == null ? 0 : coordinator.statistics().inFlight();
		return "BleachCraft cloth " + mode + " | " + ClothBackendFactory.diagnostic() + " | " + SESSIONS.size()
				+ " garments, " + inFlight + "/2 workers | nearby " + CONFIG.remotePlayers + " / " + CONFIG.remoteDistance
				+ " blocks | admitted remote players " + nearby.size() + " (adaptive whole outfits at 60 Hz)"
				+ SESSIONS.values().stream().filter(entry -> !entry.pendingReason.isEmpty()).findFirst()
				.map(entry -> " | " + entry.pendingReason).orElse("") + (lastFailure.isEmpty() ? "" : " | last failure: " + lastFailure);
	}

	public static synchronized boolean available(HumanoidPlayerRenderInstance instance) {
		// Cloth is refused when disabled, when this instance is blocked by a capture fault, or
		// when an existing coordinator has stopped accepting work.
		if (!CONFIG.enabled || CAPTURE_FAULTS.blocked(instance) || coordinator != null && !coordinator.isAccepting()) {
			return false;
		}
		if (!eligible(instance)) {
			return false;
		}
		ClothBackend backend = ClothBackendFactory.get();
		return backend != null && backend.enabled();
	}

	public static synchronized ClothFrame frame(HumanoidPlayerRenderInstance instance, ClothProfile profile,
			ClothPose pose, Motion motion) {
		return frame(instance, profile, pose, motion, "");
	}

	public static synchronized ClothFrame frame(HumanoidPlayerRenderInstance instance, ClothProfile profile,
			ClothPose pose, Motion motion, String materialId) {
		ClothSubmission submission = submission(instance, profile, pose, motion, materialId);
		return submission == null ? null : submission.frame();
	}

	public static synchronized ClothSubmission submission(HumanoidPlayerRenderInstance instance, ClothProfile profile,
			ClothPose pose, Motion motion, String materialId) {
		// Instances that are no longer available lose their sessions at once; remote handles are
		// remembered as retiring.
		if (!available(instance)) {
			retireUnadmitted(instance);
			return null;
		}
		long now = System.nanoTime();
		// A null material is treated as the empty string, so the equals comparisons below never
		// see null.
		String selectedMaterial = Objects.requireNonNullElse(materialId, "");
		// Garment identity merges profile variants; "robe/open" and "robe/closed" both map to the
		// key "robe".
		Key key = new Key(instance, garmentIdentity(profile.id()));
		Entry entry = SESSIONS.get(key);
		// Profile is compared by reference. A motion jump, a material change or a different
		// collider topology also counts as a changed selection.
		boolean selectionChanged = entry != null && (entry.profile != profile || entry.motion.discontinuous(motion)
				|| !entry.materialId.equals(selectedMaterial)
				|| entry.framePose != null && !entry.framePose.sameColliderTopology(pose));
		// A session is rebuilt only when it has not been submitted yet this frame; a change
		// between passes of the same frame is reported as a mismatch further down instead.
		if (selectionChanged && entry.frameId != frameId) {
			dispose(entry);
			SESSIONS.remove(key);
			entry = null;
			resets++;
		}
		if (entry == null) {
			// The origin is the floored spawn position, and poses are later translated by the
			// offset from it, so float coordinates stay small. For example x = 105.7 gives origin
			// 105 and an offset of 0.7.
			Motion origin = new Motion(Math.floor(motion.x), Math.floor(motion.y), Math.floor(motion.z),
					0F, 1F, 0L);
			// The epoch is claimed before creation is attempted, so a failed initialization still
			// uses up a generation.
			long epoch = ++generation;
			try {
				if (coordinator == null) {
					coordinator = new ClothCoordinator(ClothBackendFactory.get());
					reportedCoordinatorNanos = 0L;
				}
				ClothCoordinator admission = coordinator;
				// The session is stored in SESSIONS only inside the final callback, after
				// presentation and handle have both been created.
				entry = ClothEntryAdmission.create(() -> new ClothPresentation(profile, epoch),
						() -> admission.open(profile.simulationProfile(), epoch, priority(instance)),
						(presentation, handle) -> {
							Entry created = new Entry(profile, epoch, handle, presentation, motion, origin, "");
							created.materialId = selectedMaterial;
							SESSIONS.put(key, created);
							return created;
						});
			} catch (RuntimeException | LinkageError failure) {
				String diagnostic = "garment initialization failed: " + failure.getClass().getSimpleName();
				entry = new Entry(profile, epoch, null, null, motion, origin, diagnostic);
				entry.materialId = selectedMaterial;
				SESSIONS.put(key, entry);
			}
		}
		// seen is refreshed before any early return, so a failed session that is still being
		// rendered is not evicted.
		entry.seen = now;
		// A terminal session is never simulated again; it publishes a null frame so the renderer
		// keeps rigid clothing.
		if (!entry.terminalFailure.isEmpty()) {
			entry.pendingReason = entry.terminalFailure;
			reportFailure(entry);
			// observeFrame returns false for later passes in the same frame, so the null frame is
			// published at most once per frame.
			if (entry.observeFrame(frameId, motion)) {
				// Preview instances are never marked paused; other channels follow the game's
				// pause state.
				entry.paused = instance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW && Minecraft.getInstance().isPaused();
				if (ClothFrameTrace.isPoseCaptureEnabled()) {
					try {
						ClothFrameTrace.recordPose(frameId, traceKey(instance, entry.profile.id()), entry.poseSequence,
								entry.generation, now, simulationPose(instance, pose, motion, entry.origin));
					} catch (RuntimeException | LinkageError ignored) {
						// The terminal clothing result remains valid; trace-only pose capture must not change it.
					}
				}
				// The latch is retired before publishing, so this null frame is the last result it
				// holds.
				entry.output = null;
				entry.latch.retire();
				entry.latch.publish(frameId, entry.profile, entry.materialId, null);
				publishTrace(instance, entry, now, false);
			}
			return entry.latch.current();
		}

		try {
			// The pose is moved into origin-relative simulation space; a failure there ends the
			// session permanently.
			pose = simulationPose(instance, pose, motion, entry.origin);
		} catch (RuntimeException | LinkageError failure) {
			terminal(entry, "garment pose initialization failed: " + failure.getClass().getSimpleName());
			entry.observeFrame(frameId, motion);
			entry.output = null;
			entry.latch.retire();
			entry.latch.publish(frameId, entry.profile, entry.materialId, null);
			publishTrace(instance, entry, now, false);
			return entry.latch.current();
		}
		// A repeat pass in the same frame reuses the frame already published. If the garment or
		// geometry differs from the first pass, the session is faulted.
		if (entry.frameId == frameId) {
			if (selectionChanged || !pose.sameFrameGeometry(entry.framePose)) {
				mismatch(entry, "inconsistent animated pose, garment or material between render passes");
				publishTrace(instance, entry, now, false);
			}
			return entry.latch.current();
		}
		// observeFrame advances poseSequence, which tags both the offered pose and the trace
		// record.
		entry.observeFrame(frameId, motion);
		entry.framePose = pose;
		long started = System.nanoTime();
		try {
			entry.paused = instance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW && Minecraft.getInstance().isPaused();
			if (ClothFrameTrace.isEnabled()) {
				ClothFrameTrace.recordPose(frameId, traceKey(instance, entry.profile.id()), entry.poseSequence,
						entry.generation, now, pose);
			}
			entry.handle.offer(pose, now, entry.paused, frameId, entry.poseSequence);
			// Priority is re-evaluated every frame, since whether a player is local can change.
			entry.handle.priority(priority(instance));
			ClothCoordinator.Publication publication = entry.handle.publication();
			ClothCoordinator.State state = entry.handle.state();
			// A handle fault is passed to the presentation before any completion is accepted.
			if (state.faulted()) {
				entry.presentation.fault(state.diagnostic());
			}
			// The previous accepted completion is fed before the latest so the presentation
			// receives samples in order.
			accept(entry, publication.previousAccepted());
			accept(entry, publication.accepted());
			entry.output = entry.presentation.present(pose, state.activeNanos());
			// pendingReason is empty only in PHYSICS mode; otherwise it is the output's reason or,
			// if that is blank, the handle's diagnostic.
			entry.pendingReason = entry.output.mode() == ClothPresentation.Mode.PHYSICS ? ""
					: entry.output.reason().isEmpty() ? state.diagnostic() : entry.output.reason();
			maxDisplacement = Math.max(maxDisplacement, entry.output.maximumDisplacement());
		} catch (RuntimeException | LinkageError failure) {
			terminal(entry, "garment presentation failed: " + failure.getClass().getSimpleName());
			entry.output = null;
		}
		// Presentation time is accumulated even when presentation threw.
		presentationNanos += System.nanoTime() - started;
		// A null or FAULT output is terminal: the handle is closed and terminalFailure is set, so
		// later frames take the terminal branch above.
		if (entry.output == null || entry.output.mode() == ClothPresentation.Mode.FAULT) {
			entry.handle.close();
			entry.terminalFailure = entry.pendingReason;
			entry.latch.fault();
			entry.latch.retire();
			reportFailure(entry);
		} else {
			frames++;
			SUBMISSIONS.merge(instance.channel().name(), 1L, Long::sum);
		}
		// A null frame is published when there is no output, so callers fall back to rigid
		// clothing.
		entry.latch.publish(frameId, entry.profile, entry.materialId, entry.output == null ? null : entry.output.frame());
		collectMetrics(entry);
		publishTrace(instance, entry, now, true);
		return entry.latch.current();
	}

	private static void mismatch(Entry entry, String diagnostic) {
		// Each session counts at most one mismatch.
		if (entry.mismatchReported) {
			return;
		}
		entry.mismatchReported = true;
		poseMismatches++;
		terminal(entry, diagnostic);
	}

	private static void terminal(Entry entry, String diagnostic) {
		entry.terminalFailure = diagnostic;
		entry.pendingReason = diagnostic;
		entry.latch.fault();
		// Presentation and handle are null for sessions whose initialization failed, hence the
		// checks.
		if (entry.presentation != null) {
			entry.presentation.fault(diagnostic);
		}
		if (entry.handle != null) {
			entry.handle.close();
		}
		reportFailure(entry);
	}

	private static void reportFailure(Entry entry) {
		// Each session is counted as a failure once; the log line is emitted once per distinct
		// profile-and-reason text.
		if (entry.reportedFailure) {
			return;
		}
		failures++;
		entry.reportedFailure = true;
		lastFailure = entry.profile.id() + ": " + entry.pendingReason;
		if (REPORTED.add(lastFailure)) {
			BleachcraftMod.LOGGER.warn("Rigid clothing retained: {}", lastFailure);
		}
	}

	private static void accept(Entry entry, ClothBackend.Completion completion) {
		// Null completions and any non-ACCEPTED status are ignored.
		if (completion == null || completion.status() != ClothBackend.Status.ACCEPTED) {
			return;
		}
		ClothBackend.Step step = completion.source();
		entry.presentation.accept(new ClothPresentation.Sample(step.generation(), step.sequence(), step.simulationNanos(),
				step.capturedActiveNanos(), step.capturedNanos(), step.pose(), completion.frame()), completion.baseline());
	}

	private static void collectMetrics(Entry entry) {
		// Sessions without a handle have nothing to report.
		if (entry.handle == null) {
			return;
		}
		ClothCoordinator.State state = entry.handle.state();
		// Each total grows by the difference from what this session last reported, so the repeated
		// calls from onFrame, telemetry and dispose never double count. For example 10 submitted
		// steps after 7 reported adds 3.
		steps += state.submittedSteps() - entry.reportedSteps;
		entry.reportedSteps = state.submittedSteps();
		completed += state.completedSteps() - entry.reportedCompleted;
		entry.reportedCompleted = state.completedSteps();
		rejected += state.rejectedSteps() - entry.reportedRejected;
		entry.reportedRejected = state.rejectedSteps();
		ClothBackend.WorkMetrics metrics = state.metrics();
		// Simulation work counts solver plus preparation time, while workerNanos counts solver
		// time alone.
		long work = metrics.solverNanos() + metrics.preparationNanos();
		simulationNanos += work - entry.reportedWork;
		entry.reportedWork = work;
		workerNanos += metrics.solverNanos() - entry.reportedWorker;
		entry.reportedWorker = metrics.solverNanos();
		copyNanos += metrics.copyNanos() - entry.reportedCopy;
		entry.reportedCopy = metrics.copyNanos();
		contactNodes += metrics.contactNodes() - entry.reportedNodes;
		entry.reportedNodes = metrics.contactNodes();
		contactBudgetExhaustions += metrics.contactBudgetExhaustions() - entry.reportedLimits;
		entry.reportedLimits = metrics.contactBudgetExhaustions();
	}

	private static void publishTrace(HumanoidPlayerRenderInstance instance, Entry entry, long now, boolean consistent) {
		if (!ClothFrameTrace.isEnabled()) {
			return;
		}
		ClothFrameTrace.Key key = traceKey(instance, entry.profile.id());
		// The profile id serves as the expected topology; cloth is always expected here, with the
		// session's pause state.
		ClothFrameTrace.expect(new ClothFrameTrace.Expected(frameId, now, key, entry.profile.id(), true, true, entry.paused));
		ClothPresentation.Output output = entry.output;
		ClothFrameTrace.Mode mode = output == null ? ClothFrameTrace.Mode.FAULT
				: ClothFrameTrace.Mode.valueOf(output.mode().name());
		// An age of Long.MAX_VALUE means no simulated sample has been shown yet, and the source
		// timestamp is reported as 0; otherwise it is now minus the age.
		long source = output == null || output.sourceAgeNanos() == Long.MAX_VALUE ? 0L
				: now - output.sourceAgeNanos();
		ClothFrameTrace.publish(new ClothFrameTrace.Publication(frameId, now, key, mode, entry.profile.id(),
				output == null ? -1L : output.sourceSequence(), source, output == null ? 0F : output.weight(),
				consistent && output != null && output.frame() != null, output == null ? 0D : output.responseSquared(),
				Double.NaN, entry.pendingReason, entry.poseSequence, entry.generation, entry.materialId, scheduling(instance, entry)));
	}

	private static ClothFrameTrace.Scheduling scheduling(HumanoidPlayerRenderInstance instance, Entry entry) {
		// There is no scheduling data without a handle, as for sessions whose initialization
		// failed.
		if (entry.handle == null) {
			return null;
		}
		ClothCoordinator.State state = entry.handle.state();
		ClothBackend.WorkMetrics work = state.metrics();
		ClothBackend.Completion result = entry.handle.publication().latest();
		return new ClothFrameTrace.Scheduling(priority(instance).name(),
				priority(instance) == ClothCoordinator.Priority.REMOTE ? "adaptive_player_60hz" : "fixed_60hz",
				60, nearbyDistances.getOrDefault(instance.playerId(), -1D), nearbyRanks.getOrDefault(instance.playerId(), -1),
				nearby.size(), CONFIG.remotePlayers, CONFIG.remoteDistance, state.activeNanos(), state.submittedSteps(),
				state.completedSteps(), state.acceptedSteps(), state.rejectedSteps(), state.droppedSteps(), state.owedSteps(),
				state.inFlight(), state.recoveryAttempts(), state.dispatchDelayNanos(), state.maximumDispatchDelayNanos(),
				work.solverNanos(), work.preparationNanos(), work.copyNanos(), result == null ? "NONE" : result.status().name(),
				result == null ? state.diagnostic() : result.diagnostic());
	}

	private static ClothFrameTrace.Key traceKey(HumanoidPlayerRenderInstance instance, String profileId) {
		return new ClothFrameTrace.Key(instance.playerId().toString(), instance.channel().name(),
				instance.animationInstanceId(), profileId);
	}

	private static ClothCoordinator.Priority priority(HumanoidPlayerRenderInstance instance) {
		// Preview instances get PREVIEW priority. Any other instance is LOCAL when its player id
		// matches the local player, otherwise REMOTE, including when no local player exists.
		if (instance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW) {
			return ClothCoordinator.Priority.PREVIEW;
		}
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.player != null && minecraft.player.getUUID().equals(instance.playerId())
				? ClothCoordinator.Priority.LOCAL : ClothCoordinator.Priority.REMOTE;
	}

	private static boolean eligible(HumanoidPlayerRenderInstance instance) {
		// Preview and the local player are always eligible; a remote player only while admitted by
		// the last admission update.
		if (instance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW) {
			return true;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			return false;
		}
		if (minecraft.player.getUUID().equals(instance.playerId())) {
			return true;
		}
		return nearby.contains(instance.playerId());
	}

	public static synchronized void observeWardrobe(HumanoidPlayerRenderInstance instance, int garments, String appearance) {
		// New instances are ignored once 128 are tracked; instances already tracked keep updating.
		// Negative garment counts are stored as 0.
		if (!WORKLOADS.containsKey(instance) && WORKLOADS.size() >= 128) {
			return;
		}
		WORKLOADS.put(instance, new Workload(Math.max(0, garments), System.nanoTime(), appearance));
	}

	public static synchronized void beginCapture(HumanoidPlayerRenderInstance instance, String appearance) {
		boolean wasBlocked = CAPTURE_FAULTS.blocked(instance);
		CAPTURE_FAULTS.select(instance, appearance, frameId);
		// When a world-channel instance stops being blocked, admission is asked to retry its
		// player.
		if (wasBlocked && !CAPTURE_FAULTS.blocked(instance)
				&& instance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD) {
			ADMISSION.retry(instance.playerId());
		}
	}

	public static synchronized void captureFailed(HumanoidPlayerRenderInstance instance, String appearance, Throwable failure) {
		String reason = "cloth pose capture failed: " + failure.getClass().getSimpleName();
		// Counting, logging and retirement happen only when fail returns true; the trace
		// republishing below runs either way.
		if (CAPTURE_FAULTS.fail(instance, appearance, reason, frameId)) {
			failures++;
			lastFailure = reason;
			retireUnadmitted(instance);
			if (REPORTED.add(reason)) {
				BleachcraftMod.LOGGER.warn("Rigid wardrobe retained: {}", reason, failure);
			}
		}
		long now = System.nanoTime();
		// Every canonical draw already expected this frame for the same player, channel and
		// animation instance is re-expected and published as FAULT, so the trace records the
		// capture failure for those garments.
		for (Map.Entry<ClothFrameTrace.Key, CanonicalDraw> item : CANONICAL_DRAWS.entrySet()) {
			ClothFrameTrace.Key key = item.getKey();
			if (!key.playerId().equals(instance.playerId().toString())
					|| !key.channel().equals(instance.channel().name())
					|| key.instanceId() != instance.animationInstanceId()) {
				continue;
			}
			ClothFrameTrace.Expected expected = item.getValue().expected;
			ClothFrameTrace.expect(new ClothFrameTrace.Expected(frameId, now, key, expected.topologyId(), true, true,
					expected.paused(), expected.admission(), expected.requiredCanonicalAnchors()));
			ClothFrameTrace.publish(new ClothFrameTrace.Publication(frameId, now, key, ClothFrameTrace.Mode.FAULT,
					expected.topologyId(), -1L, 0L, 0F, false, 0D, Double.NaN,
					CAPTURE_FAULTS.diagnostic(instance), 0L, 0L, item.getValue().material));
		}
	}

	private static void refreshRetirements() {
		Set<UUID> completedPlayers = new HashSet<>();
		// Retired handles that have finished closing are dropped, and their players are collected.
		RETIRING_REMOTE.entrySet().removeIf(e -> {
			if (!e.getKey().state().closed()) {
				return false;
			}
			completedPlayers.add(e.getValue());
			return true;
		});
		// A player is reported drained only once none of its handles remain retiring; with two
		// retiring handles of which one closed, nothing is reported yet.
		for (UUID id : completedPlayers) {
			if (!RETIRING_REMOTE.containsValue(id)) {
				ADMISSION.drained(id);
			}
		}
	}

	private static void updateAdmission(long now) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			return;
		}
		// Workloads not refreshed within 250 ms (250_000_000 ns) are dropped before candidates are
		// built.
		WORKLOADS.entrySet().removeIf(e -> now - e.getValue().seen > 250_000_000L);
		ArrayList<ClothRemoteAdmission.Candidate> candidates = new ArrayList<>();
		Map<UUID, Integer> ranks = new HashMap<>();
		Map<UUID, Double> distances = new HashMap<>();
		// Candidates are level players plus puppets that do not hold look, excluding the local
		// player. Distance is checked squared against remoteDistance squared, and at most the
		// nearest 32 are kept.
		List<AbstractClientPlayer> visible = Stream.concat(minecraft.level.players().stream(),
						HumanoidNpcPuppets.players().stream()
								.filter(p -> !HumanoidNpcPuppets.holdsLook(p)))
				.filter(p -> p != minecraft.player && p.distanceToSqr(minecraft.player)
						<= CONFIG.remoteDistance * CONFIG.remoteDistance)
				.sorted(Comparator.comparingDouble(p -> p.distanceToSqr(minecraft.player)))
				.limit(32)
				.toList();
		for (AbstractClientPlayer player : visible) {
			UUID id = player.getUUID();
			// A player's garment count is the largest reported by any of its world-channel
			// instances; players with none are skipped.
			int garments = WORKLOADS.entrySet().stream()
					.filter(e -> e.getKey().playerId().equals(id)
							&& e.getKey().channel() == HumanoidPlayerRenderInstance.Channel.WORLD)
					.mapToInt(e -> e.getValue().garments).max().orElse(0);
			if (garments == 0) {
				continue;
			}
			double distance = Math.sqrt(player.distanceToSqr(minecraft.player));
			// Ranks are 1-based in nearest-first order and count only players that reported
			// garments.
			ranks.put(id, ranks.size() + 1);
			distances.put(id, distance);
			// A player is faulted when any of its sessions failed terminally or has a faulted
			// handle, or when any of its world instances is blocked by a capture fault.
			boolean fault = SESSIONS.entrySet().stream().anyMatch(e -> e.getKey().instance.playerId().equals(id)
					&& (!e.getValue().terminalFailure.isEmpty() || e.getValue().handle != null && e.getValue().handle.state().faulted()));
			fault |= WORKLOADS.keySet().stream().anyMatch(instance -> instance.playerId().equals(id)
					&& instance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD
					&& CAPTURE_FAULTS.blocked(instance));
			candidates.add(new ClothRemoteAdmission.Candidate(id, distance, garments,
					!RETIRING_REMOTE.containsValue(id), fault,
					WORKLOADS.entrySet().stream()
							.filter(e -> e.getKey().playerId().equals(id)
									&& e.getKey().channel() == HumanoidPlayerRenderInstance.Channel.WORLD)
							.map(e -> e.getValue().appearance).findFirst().orElse("")));
		}
		// High-priority load is the total garment count of local and preview instances.
		int highGarments = WORKLOADS.entrySet().stream()
				.filter(e -> priority(e.getKey()) != ClothCoordinator.Priority.REMOTE)
				.mapToInt(e -> e.getValue().garments).sum();
		ArrayList<ClothRemoteAdmission.Sample> samples = new ArrayList<>();
		// Samples come only from sessions whose instance still reports a workload and whose handle
		// exists and is not retiring.
		for (Map.Entry<Key, Entry> item : SESSIONS.entrySet()) {
			if (!WORKLOADS.containsKey(item.getKey().instance)) {
				continue;
			}
			Entry entry = item.getValue();
			if (entry.handle == null || entry.handle.state().retiring()) {
				continue;
			}
			ClothCoordinator.State state = entry.handle.state();
			ClothBackend.WorkMetrics work = state.metrics();
			long age = entry.output == null ? Long.MAX_VALUE : entry.output.sourceAgeNanos();
			samples.add(new ClothRemoteAdmission.Sample(item.getKey().toString(), item.getKey().instance.playerId(),
					priority(item.getKey().instance) == ClothCoordinator.Priority.REMOTE, entry.generation,
					state.activeNanos(), state.submittedSteps(), state.completedSteps(), state.acceptedSteps(),
					state.rejectedSteps(), state.droppedSteps(),
					work.solverNanos() + work.preparationNanos() + work.copyNanos(),
					state.dispatchDelayNanos(), state.owedSteps(), age,
					state.faulted() || !entry.terminalFailure.isEmpty()));
		}
		ClothBackend backend = ClothBackendFactory.get();
		// Passing a limit of 0 when cloth or the backend is off means no remote player is
		// admitted.
		int remoteLimit = CONFIG.enabled && backend != null && backend.enabled() ? CONFIG.remotePlayers : 0;
		ADMISSION.update(now, minecraft.isPaused(), candidates, samples, highGarments, remoteLimit, CONFIG.remoteDistance);
		nearbyRanks = Map.copyOf(ranks);
		nearbyDistances = Map.copyOf(distances);
		nearby = ADMISSION.admitted();
		// Remote sessions of players outside the new admitted set are recorded as retiring and
		// disposed.
		SESSIONS.entrySet().removeIf(e -> {
			if (priority(e.getKey().instance) == ClothCoordinator.Priority.REMOTE
					&& !nearby.contains(e.getKey().instance.playerId())) {
				Entry entry = e.getValue();
				rememberRetirement(e.getKey(), entry);
				dispose(entry);
				return true;
			}
			return false;
		});
	}

	public static synchronized void expectVisible(HumanoidPlayerRenderInstance instance, ClothProfile profile,
			String materialId, long requiredAnchors) {
		long now = System.nanoTime();
		ClothFrameTrace.Key key = traceKey(instance, profile.id());
		boolean remote = priority(instance) == ClothCoordinator.Priority.REMOTE;
		ClothRemoteAdmission.Decision decision = ADMISSION.decision(instance.playerId());
		boolean active = available(instance);
		boolean captureFault = CAPTURE_FAULTS.blocked(instance);
		boolean ownershipFault = coordinator != null && !coordinator.isAccepting();
		ClothBackend backend = ClothBackendFactory.get();
		boolean backendEnabled = CONFIG.enabled && backend != null && backend.enabled() && !ownershipFault;
		// The fourth flag marks rigid-by-policy: no cloth, no fault of any kind, and either the
		// backend is off or the player is remote and not admitted.
		ClothFrameTrace.Admission admission = new ClothFrameTrace.Admission(remote, decision.eligible(),
				remote && decision.admitted(),
				!active && !captureFault && !decision.faulted() && !ownershipFault && (!backendEnabled || remote && !decision.admitted()),
				!CONFIG.enabled ? "cloth off" : backend != null && backend.enabled() ? decision.reason()
						: ClothBackendFactory.diagnostic(), decision.rank(), decision.eligiblePlayers(),
				decision.admittedPlayers(), decision.transitions(), decision.eligibleNanos(),
				decision.admittedNanos(), decision.cooldownRemainingNanos(), decision.pumpCeiling());
		// Physics is required when cloth is active, or when a fault explains why it is missing.
		boolean physicsRequired = active || captureFault || decision.faulted() || ownershipFault;
		ClothFrameTrace.Expected expected = new ClothFrameTrace.Expected(frameId, now, key, profile.id(),
				true, physicsRequired, Minecraft.getInstance().isPaused(), admission, requiredAnchors);
		ClothFrameTrace.expect(expected);
		// Only the first expectation per key in a frame is kept, and at most 256 per frame.
		if (!CANONICAL_DRAWS.containsKey(key) && CANONICAL_DRAWS.size() < 256) {
			CANONICAL_DRAWS.put(key, new CanonicalDraw(frameId, requiredAnchors, materialId, expected));
		}
		// Active instances publish through submission; the rest publish a rigid or fault record
		// here.
		if (active) {
			return;
		}
		ClothFrameTrace.publish(new ClothFrameTrace.Publication(frameId, now, key,
				!captureFault && !decision.faulted() && !ownershipFault ? ClothFrameTrace.Mode.RIGID : ClothFrameTrace.Mode.FAULT,
				profile.id(), -1L, 0L, 0F, !captureFault && !decision.faulted() && !ownershipFault, 0D,
				Double.NaN, captureFault ? CAPTURE_FAULTS.diagnostic(instance)
						: ownershipFault ? "coordinator worker ownership fault"
						: decision.faulted() ? "garment fault retained across admission"
						: !CONFIG.enabled ? "cloth off" : remote ? decision.reason() : ClothBackendFactory.diagnostic(), 0L, 0L, materialId));
	}

	public static synchronized void recordCanonicalDraw(HumanoidPlayerRenderInstance instance, String profileId,
			String materialId, long drawFrameId, long anchors) {
		ClothFrameTrace.Key key = traceKey(instance, profileId);
		CanonicalDraw draw = CANONICAL_DRAWS.get(key);
		// Every draw reaches the trace, but only one that matches this frame's expectation and
		// material counts toward visibility.
		ClothFrameTrace.canonicalDrawn(drawFrameId, key, anchors, materialId);
		if (draw == null || draw.frame != drawFrameId || !draw.material.equals(materialId)) {
			return;
		}
		// Anchors are a bitmask that accumulates across draws. With required 0b101, draws of 0b001
		// and then 0b100 complete the set and count once; a required mask of 0 never counts.
		draw.drawn |= anchors;
		if (!draw.counted && draw.required != 0 && (draw.drawn & draw.required) == draw.required) {
			draw.counted = true;
			countVisible(key.drawKey());
		}
	}

	private static ClothPose simulationPose(HumanoidPlayerRenderInstance instance, ClothPose pose,
			Motion motion, Motion origin) {
		// Preview poses are used as given; other channels are translated by the offset from the
		// session origin and then mapped from model to simulation space.
		if (instance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW) {
			return pose;
		}
		Matrix4f transform = new Matrix4f().translation(
				(float) (motion.x - origin.x), (float) (motion.y - origin.y), (float) (motion.z - origin.z))
				.mul(pose.modelToSimulation());
		return new ClothPose(pose.boneDeltas(), transform, pose.boxes());
	}

	public static synchronized void retain(HumanoidPlayerRenderInstance instance, Set<String> profiles) {
		Set<String> garments = new HashSet<>();
		profiles.forEach(profile -> garments.add(garmentIdentity(profile)));
		SESSIONS.entrySet().removeIf(entry -> {
			// Sessions of this instance whose garment is no longer listed are disposed without
			// being recorded as retiring.
			if (entry.getKey().instance.equals(instance) && !garments.contains(entry.getKey().garment)) {
				// A garment dropped after it was already submitted this frame is faulted and kept,
				// so later passes still return its faulted latch.
				if (entry.getValue().frameId == frameId) {
					mismatch(entry.getValue(), "garment selection changed between render passes");
					publishTrace(instance, entry.getValue(), System.nanoTime(), false);
					return false;
				}
				dispose(entry.getValue());
				return true;
			}
			return false;
		});
	}

	public static synchronized void clear(HumanoidPlayerRenderInstance instance) {
		CAPTURE_FAULTS.clear(instance);
		// Only world-channel instances take part in remote admission, so only those trigger a
		// retry.
		if (instance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD) {
			ADMISSION.retry(instance.playerId());
		}
		retireUnadmitted(instance);
	}

	public static synchronized void retireUnadmitted(HumanoidPlayerRenderInstance instance) {
		SESSIONS.entrySet().removeIf(entry -> {
			if (entry.getKey().instance.equals(instance)) {
				rememberRetirement(entry.getKey(), entry.getValue());
				dispose(entry.getValue());
				return true;
			}
			return false;
		});
	}

	public static synchronized void clearPlayer(UUID playerId) {
		CAPTURE_FAULTS.clearPlayer(playerId);
		ADMISSION.retry(playerId);
		SESSIONS.entrySet().removeIf(entry -> {
			if (entry.getKey().instance.playerId().equals(playerId)) {
				rememberRetirement(entry.getKey(), entry.getValue());
				dispose(entry.getValue());
				return true;
			}
			return false;
		});
	}

	public static synchronized void clear() {
		// Retirements are recorded before dispose closes the handles, because rememberRetirement
		// skips handles that are already closed. Failure counters, REPORTED and RETIRING_REMOTE
		// are kept.
		SESSIONS.forEach(BleachClothClient::rememberRetirement);
		SESSIONS.values().forEach(BleachClothClient::dispose);
		SESSIONS.clear();
		nearby = Set.of();
		budgetFrame = -1L;
		nearbyRanks = Map.of();
		nearbyDistances = Map.of();
		WORKLOADS.clear();
		ADMISSION.clear();
		CAPTURE_FAULTS.clear();
		CANONICAL_DRAWS.clear();
	}

	private static void dispose(Entry entry) {
		// The latch is retired first so readers stop getting new frames. The finally block closes
		// the handle even if metric collection throws.
		entry.latch.retire();
		try {
			collectMetrics(entry);
		} finally {
			if (entry.handle != null) {
				entry.handle.close();
			}
		}
	}

	private static void rememberRetirement(Key key, Entry entry) {
		// Only remote sessions with a handle that is still open are tracked, since admission waits
		// only for remote work to drain.
		if (priority(key.instance) == ClothCoordinator.Priority.REMOTE
				&& entry.handle != null && !entry.handle.state().closed()) {
			RETIRING_REMOTE.put(entry.handle, key.instance.playerId());
			ADMISSION.retiring(key.instance.playerId());
		}
	}

	private static String garmentIdentity(String profileId) {
		// Returns the text before the first '/', or the whole id when there is none.
		int separator = profileId.indexOf('/');
		return separator < 0 ? profileId : profileId.substring(0, separator);
	}

	public static synchronized void recordDraw(HumanoidPlayerRenderInstance instance, String profileId, long drawFrameId) {
		// Draws are counted per player, channel and full profile id; at 2048 keys the oldest key
		// is evicted before a new one is added.
		String key = instance.playerId() + "|" + instance.channel().name() + "|" + profileId;
		if (!DRAWS.containsKey(key) && DRAWS.size() >= 2048) {
			DRAWS.remove(DRAWS.keySet().iterator().next());
		}
		DRAWS.merge(key, 1L, Long::sum);
		countVisible(key);
		ClothFrameTrace.drawn(drawFrameId, traceKey(instance, profileId));
	}

	public static synchronized void recordDraw(HumanoidPlayerRenderInstance instance, String profileId) {
		// Uses the current frame id as the draw frame.
		recordDraw(instance, profileId, frameId);
	}

	private static void countVisible(String key) {
		if (!VISIBLE_DRAWS.containsKey(key) && VISIBLE_DRAWS.size() >= 2048) {
			VISIBLE_DRAWS.remove(VISIBLE_DRAWS.keySet().iterator().next());
		}
		VISIBLE_DRAWS.merge(key, 1L, Long::sum);
	}

	public static synchronized Map<String, Object> telemetry() {
		// Counters are folded first so the reported totals include work since the last flip. Every
		// map is returned as an immutable copy.
		SESSIONS.values().forEach(BleachClothClient::collectMetrics);
		Map<String, Object> values = new HashMap<>();
		values.put("enabled", CONFIG.enabled);
		values.put("backend", ClothBackendFactory.diagnostic());
		values.put("activeInstances", SESSIONS.keySet().stream().map(Key::instance).distinct().count());
		values.put("activeGarments", SESSIONS.size());
		values.put("pendingGarments", SESSIONS.values().stream().filter(entry -> !entry.pendingReason.isEmpty()).count());
		Map<String, Integer> byPlayer = new HashMap<>();
		SESSIONS.keySet().forEach(key -> byPlayer.merge(key.instance.playerId().toString(), 1, Integer::sum));
		values.put("garmentsByPlayer", Map.copyOf(byPlayer));
		values.put("drawsByGarment", Map.copyOf(DRAWS));
		values.put("visibleDrawsByGarment", Map.copyOf(VISIBLE_DRAWS));
		values.put("remoteAdmission", ADMISSION.telemetry());
		values.put("admittedRemotePlayers", nearby.size());
		values.put("eligibleRemotePlayers", nearbyRanks.size());
		values.put("remoteAdmissionTier", "adaptive whole-player 60 Hz; canonical fallback outside admission");
		values.put("captureFaultInstances", CAPTURE_FAULTS.size());
		values.put("steps", steps);
		values.put("completedSteps", completed);
		values.put("rejectedSteps", rejected);
		values.put("frames", frames);
		values.put("failures", failures);
		values.put("resets", resets);
		values.put("simulationNanos", simulationNanos);
		values.put("copyNanos", copyNanos);
		values.put("workerNanos", workerNanos);
		values.put("coordinatorNanos", coordinatorNanos);
		values.put("presentationNanos", presentationNanos);
		values.put("poseMismatches", poseMismatches);
		values.put("contactNodes", contactNodes);
		values.put("contactBudgetExhaustions", contactBudgetExhaustions);
		values.put("vertices", SESSIONS.values().stream().mapToInt(entry -> entry.profile.vertices().size()).sum());
		values.put("simulationVertices", SESSIONS.values().stream()
				.mapToInt(entry -> entry.profile.simulationProfile().vertices().size()).sum());
		values.put("maxDisplacement", maxDisplacement);
		values.put("inFlight", coordinator == null ? 0 : coordinator.statistics().inFlight());
		values.put("retiring", coordinator == null ? 0 : coordinator.statistics().retiring());
		values.put("quarantined", coordinator == null ? 0 : coordinator.statistics().quarantined());
		for (HumanoidPlayerRenderInstance.Channel channel : HumanoidPlayerRenderInstance.Channel.values()) {
			values.put(channel.name(), SUBMISSIONS.getOrDefault(channel.name(), 0L));
		}
		return Map.copyOf(values);
	}

	@Deprecated
	static ClothPose submitSteps(ClothBackend.Session session, ClothPose completedPose, ClothPose targetPose, int count) {
		// Counts of 0 to 3 are accepted. Each step advances by a fixed 1/60 s toward the target;
		// with count 3 the fractions are 1/3, 2/3 and 1. The completed pose is returned unchanged
		// only when no step ran.
		if (count < 0 || count > 3) {
			throw new IllegalArgumentException("Invalid cloth catch-up count");
		}
		for (int i = 0; i < count; i++) {
			float fraction = (i + 1F) / count;
			session.step(completedPose.interpolate(targetPose, fraction), 1D / 60D);
		}
		return count == 0 ? completedPose : targetPose;
	}

	public record Motion(double x, double y, double z, float yaw, float scale, long discontinuity) {
		public boolean discontinuous(Motion other) {
			double dx = x - other.x;
			double dy = y - other.y;
			double dz = z - other.z;
			// Motion is discontinuous beyond 1.5 blocks of movement (compared squared against
			// 2.25), a scale change above 0.05, or a different discontinuity counter. For example
			// dx = 1, dy = 1, dz = 0 gives 2, which is not discontinuous; yaw is never compared.
			return dx * dx + dy * dy + dz * dz > 1.5D * 1.5D
					|| Math.abs(scale - other.scale) > 0.05
					|| discontinuity != other.discontinuity;
		}
	}

	private record Key(HumanoidPlayerRenderInstance instance, String garment) {
	}

	private record Workload(int garments, long seen, String appearance) {
	}

	private static final class CanonicalDraw {
		final long frame;
		/**
		 * required and drawn are anchor bitmasks; counted ensures a visible draw is counted at
		 * most once per frame.
		 */
		final long required;
		final String material;
		long drawn;
		boolean counted;
		final ClothFrameTrace.Expected expected;

		CanonicalDraw(long frame, long required, String material, ClothFrameTrace.Expected expected) {
			this.frame = frame;
			this.required = required;
			this.material = material;
			this.expected = expected;
		}
	}

	static final class Entry {
		final ClothProfile profile;
		final long generation;
		final ClothCoordinator.Handle handle;
		final ClothPresentation presentation;
		final ClothSubmission.Latch latch;
		final Motion origin;
		Motion motion;
		ClothPose framePose;
		ClothPresentation.Output output;
		/**
		 * frameId starts at -1 so that the first observeFrame, even for frame 0, succeeds.
		 */
		long frameId = -1L, seen, poseSequence;
		long reportedSteps, reportedCompleted, reportedRejected, reportedWork, reportedWorker, reportedCopy;
		long reportedNodes, reportedLimits;
		boolean paused, reportedFailure, mismatchReported;
		/**
		 * Stays non-empty until an output in PHYSICS mode clears it; an empty terminalFailure
		 * means the session is still healthy.
		 */
		String pendingReason = "fitting garment";
		String terminalFailure;
		String materialId = "";

		boolean observeFrame(long frame, Motion nextMotion) {
			// Only a strictly newer frame is accepted. It updates motion and bumps poseSequence,
			// and returns true so that callers handle each frame once.
			if (frame <= frameId) {
				return false;
			}
			frameId = frame;
			motion = nextMotion;
			poseSequence++;
			return true;
		}

		Entry(ClothProfile profile, long generation, ClothCoordinator.Handle handle,
				ClothPresentation presentation, Motion motion, Motion origin, String initializationFailure) {
			this.profile = profile;
			this.generation = generation;
			this.handle = handle;
			this.presentation = presentation;
			this.motion = motion;
			this.origin = origin;
			this.terminalFailure = initializationFailure;
			// The latch is tagged with the session's generation and faulted at once when
			// initialization failed.
			this.latch = new ClothSubmission.Latch(generation);
			if (!initializationFailure.isEmpty()) {
				latch.fault();
			}
		}
	}
}
