/*
 * Runs a scripted client-side screenshot sequence that circles a fixed camera around one selected
 * NPC and records its eye draw counters, per capture, into a JSON report. The constructor checks
 * the ten-entity fixture, saves the camera, option and HUD state, and installs an unregistered
 * armor-stand camera. Repeated tick calls, with the rendered frame count, then step through four
 * views of three variants each, with a resource-pack reload before the fourth view. When
 * retained-face QA is on and the route is not ORIGINAL, a last phase arms a one-shot invalidation
 * in tickInvalidation and captures it from framePost. complete restores state through restore and
 * writes the report once.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.render.player.FaceMeshResources;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceAudit;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceBridge;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/** Deadline-bounded eye-pair fidelity capture for the recorded S2 Rhea fixture. */
final class FightPerfEyePairFidelity {
	/**
	 * enabled() reads this as a boolean; the constructor also demands a non-blank
	 * "bleachcraft.fightPerfAudit" property.
	 */
	static final String PROPERTY = "bleachcraft.fightPerfEyePairFidelity";
	/**
	 * Wall-clock limit, checked at every tick against started; going past it throws with no retry.
	 */
	private static final int DEADLINE_SECONDS = 180;
	/**
	 * Orbit offsets in degrees, added to the puppet's head yaw in beginView and indexed by view in
	 * step with VIEWS; the last entry repeats the front angle so reload_front matches front.
	 */
	private static final double[] ANGLES = {0.0, 35.0, 79.0, 0.0};
	/**
	 * Screenshot name prefixes; VIEWS.length * 3 (12) is the number of close captures complete
	 * expects.
	 */
	private static final String[] VIEWS = {"front", "oblique", "grazing", "reload_front"};

	private final Path output;
	private final UUID actorId;
	/**
	 * Nanotime taken at construction, the base for the deadline check.
	 */
	private final long started = System.nanoTime();
	private final Entity previousCamera;
	private final CameraType previousType;
	private final int previousFov;
	private final boolean previousBob;
	private final boolean previousGui;
	/**
	 * Never added to the level; it only serves as the camera entity, and entityPose marks it as
	 * having no assigned id.
	 */
	private final ArmorStand camera;
	/**
	 * Rows are appended only after their screenshot callback; verifyRetained reads the row before
	 * the last one as the original sibling of a paired capture.
	 */
	private final List<Map<String, Object>> captures = new ArrayList<>();
	/**
	 * Insertion-ordered so the JSON keeps this key order; the captures list is stored by
	 * reference, so rows added later still appear.
	 */
	private final Map<String, Object> report = new LinkedHashMap<>();
	/**
	 * Non-null from the start of the reload until tick sees it done and joins it.
	 */
	private CompletableFuture<Void> reload;
	private Map<String, Object> captureRow;
	/**
	 * Compared by identity with a fresh FaceMeshResources snapshot after the reload.
	 */
	private Object generationBeforeReload;
	/**
	 * 0 to 3 during close views; variant is 0 for original before, 1 for paired and 2 for original
	 * after.
	 */
	private int view;
	private int variant;
	/**
	 * Counted from the last beginVariant; a capture needs at least 16 ticks and 10 rendered frames
	 * since framesAtStart.
	 */
	private int ticks;
	private long framesAtStart;
	/**
	 * Set just before Screenshot.grab; shotFinished is set by the callback, which runs later on
	 * the client thread through execute.
	 */
	private boolean waitingShot;
	private boolean shotFinished;
	/**
	 * Makes the camera and option reset in restore run only once; QA overrides are still cleared
	 * on every call.
	 */
	private boolean restored;
	/**
	 * Once set, tick returns true and complete no longer rewrites the report.
	 */
	private boolean completed;
	private boolean reloadStarted;
	/**
	 * Holds the callback message only when the expected screenshot file is not found.
	 */
	private String shotError;
	private final boolean retainedQa = RetainedFaceAudit.ENABLED;
	private final boolean packInUse;
	private final RetainedRoute retainedRoute;
	/**
	 * Reset to null by beginVariant, so each variant starts a new stability interval in
	 * stableIntervalReady.
	 */
	private Map<String, Object> retainedStableStart;
	private Map<String, Object> invalidationStart;
	private Map<String, Object> invalidationCapture;
	/**
	 * Rendered frame at which retainedStableStart was taken.
	 */
	private long retainedStableFrame;
	/**
	 * Once true, tick hands every call to tickInvalidation.
	 */
	private boolean closeViewsDone;
	/**
	 * Set when the invalidation is requested; framePost acts only while this is true.
	 */
	private boolean invalidationArmed;
	private boolean invalidationComplete;
	private final ReplayFrameGate replayFrame = new ReplayFrameGate();
	/**
	 * framePost cannot throw to its caller, so it stores the failure here and the next tick
	 * rethrows it.
	 */
	private Throwable postFrameFailure;
	/**
	 * Compat snapshot from the start of the variant, used as the baseline for drawDelta and stored
	 * as "before".
	 */
	private Map<String, Object> variantStart;

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
	 */
	static boolean enabled() {
		return Boolean.getBoolean(PROPERTY);
	}

	/**
	 * Which retained-face backend the run expects; ORIGINAL means no invalidation phase, and
	 * verifyBackend then checks nothing.
	 */
	enum RetainedRoute {
		IRIS, OFF, ORIGINAL
	}

	/**
	 * Pack use wins over the off flag; for example packInUse false with offEnabled true gives OFF,
	 * and both false give ORIGINAL.
	 */
	static RetainedRoute expectedRoute(boolean packInUse, boolean offEnabled) {
		return packInUse ? RetainedRoute.IRIS : offEnabled ? RetainedRoute.OFF : RetainedRoute.ORIGINAL;
	}
	/**
	 * Checks the fixture before changing anything; once options start being changed, any failure
	 * restores them and rethrows.
	 */
	FightPerfEyePairFidelity(Minecraft minecraftClient, Path root, List<UUID> fixtureUuids,
							 boolean irisPackInUse) throws Exception {
		if (!enabled() || System.getProperty("bleachcraft.fightPerfAudit", "").isBlank()) {
			throw new IllegalStateException("Eye fidelity requires the explicit audit opt-in");
		}
		// Exactly ten UUIDs are required, with a level and a player present.
		if (minecraftClient.level == null || minecraftClient.player == null || fixtureUuids.size() != 10) {
			throw new IllegalStateException("Eye fidelity requires the recorded ten-Rhea S2 fixture");
		}
		if (minecraftClient.getWindow().getWidth() != 1920 || minecraftClient.getWindow().getHeight() != 1080) {
			throw new IllegalStateException("Eye fidelity requires exactly 1920x1080");
		}
		// Each fixture must be found among rendered entities as a no-AI HumanNpcEntity whose npcId
		// is "rhea".
		for (UUID uuid : fixtureUuids) {
			Entity fixture = find(minecraftClient, uuid);
			if (!(fixture instanceof HumanNpcEntity rhea) || !"rhea".equals(rhea.npcId()) || !rhea.isNoAi()) {
				throw new IllegalStateException("Recorded S2 Rhea missing or changed: " + uuid);
			}
		}
		// The first fixture UUID becomes the only actor whose counters are checked.
		actorId = fixtureUuids.getFirst();
		packInUse = irisPackInUse;
		retainedRoute = expectedRoute(irisPackInUse,
				Boolean.getBoolean("bleachcraft.retainedFace.offEnabled"));
		// Files.createDirectory throws if the directory already exists, so each run needs a fresh
		// root.
		output = root.resolve("eye-pair-fidelity");
		Files.createDirectory(output);
		// Saved before any change, because restore puts these values back.
		previousCamera = minecraftClient.getCameraEntity();
		previousType = minecraftClient.options.getCameraType();
		previousFov = minecraftClient.options.fov().get();
		previousBob = minecraftClient.options.bobView().get();
		previousGui = minecraftClient.gui.hud.isHidden();
		camera = new ArmorStand(EntityTypes.ARMOR_STAND, minecraftClient.level);
		report.put("schema", 1);
		report.put("startedUtc", Instant.now().toString());
		report.put("phase", "after_all_completed_timing_windows");
		report.put("actorUuid", actorId.toString());
		report.put("fixtureUuids", fixtureUuids.stream().map(UUID::toString).toList());
		report.put("deadlineSeconds", DEADLINE_SECONDS);
		report.put("counterScope", "selected actor UUID captured at WORLD eye submission; completed actual eye emissions only");
		report.put("shadowPolicy", "ordinary shadows remain original geometry; no shadow optimization is enabled here");
		report.put("eyeOffsetPolicy", "unchanged authored Rhea appearance; no actor/appearance mutations");
		report.put("captures", captures);
		if (retainedQa) {
			// Routes other than OFF, ORIGINAL included, report the IRIS schema size here.
			int uboBytes = retainedRoute == RetainedRoute.OFF
					? RetainedFaceBridge.Schema.OFF_EYE_V1.instanceBytes()
					: RetainedFaceBridge.Schema.IRIS_EYE_V1.instanceBytes();
			report.put("retainedFace", Map.of(
					"enabled", true, "packInUse", irisPackInUse,
					"expectedRoute", retainedRoute.name(),
					"timingAnalysis", "EXCLUDED_ALL_WINDOWS",
					"uboBytesPerDraw", uboBytes,
					"expectedCloseCaptures", 12,
					"expectedInvalidationCaptures", retainedRoute == RetainedRoute.ORIGINAL ? 0 : 1,
					"coverageLimits", "static authored pose; no player/GUI/unsupported-pack native fixture"));
		}
		// Selects the actor, then forces first person, FOV 35, no bobbing and a hidden HUD before
		// switching to the camera stand.
		try {
			FaceEyePairingCompat.qaSelectActor(actorId);
			minecraftClient.options.setCameraType(CameraType.FIRST_PERSON);
			minecraftClient.options.fov().set(35);
			minecraftClient.options.bobView().set(false);
			// toggle flips the HUD, so it runs only while the HUD is shown.
			if (!minecraftClient.gui.hud.isHidden()) {
				minecraftClient.gui.hud.toggle();
			}
			minecraftClient.setCameraEntity(camera);
			// Frame 0 is the baseline here, because no rendered count has been passed in yet.
			beginView(minecraftClient, 0L);
		} catch (Throwable failure) {
			restore(minecraftClient);
			throw failure;
		}
	}

	/**
	 * Returns true only when the whole sequence is done. The order of checks matters: deadline,
	 * completion, stored framePost failure, then a target check every tick.
	 */
	boolean tick(Minecraft minecraftClient, long renderedFrames) throws Exception {
		if ((System.nanoTime() - started) / 1_000_000_000.0 > DEADLINE_SECONDS)
			throw new IllegalStateException("Eye fidelity deadline exceeded (no retry)");
		if (completed) return true;
		if (postFrameFailure != null) {
			throw new IllegalStateException("Retained replay-frame capture failed", postFrameFailure);
		}
		// Throws if the selected Rhea has vanished or changed, even while waiting on a reload or
		// screenshot.
		target(minecraftClient);
		if (closeViewsDone) return tickInvalidation(minecraftClient, renderedFrames);
		// Reached after the third view finishes, since that branch returns without beginView; the
		// mesh generation is recorded before the reload starts, and only once.
		if (view == 3 && !reloadStarted) {
			generationBeforeReload = FaceMeshResources.snapshot();
			report.put("beforeReload", resourceSnapshot());
			reloadStarted = true;
			// Exercise the integrated resource-pack reset without leaving QA's
			// temporary force state in the normal compatibility decision.
			FaceEyePairingCompat.qaForceOriginal(false);
			reload = minecraftClient.reloadResourcePacks();
			return false;
		}
		// join rethrows any reload failure; after a replaced generation, beginView places the
		// camera for reload_front.
		if (reload != null) {
			if (!reload.isDone()) return false;
			reload.join();
			reload = null;
			report.put("afterReload", resourceSnapshot());
			// Identity comparison: the reload must give a new snapshot object, not just equal
			// content.
			boolean regenerated = generationBeforeReload != FaceMeshResources.snapshot();
			report.put("resourceGenerationReplaced", regenerated);
			if (!regenerated) {
				throw new IllegalStateException("Eye fidelity resource reload did not replace the mesh generation");
			}
			beginView(minecraftClient, renderedFrames);
		}
		// Finishes a submitted shot: takes the after snapshots, appends the row, then verifies it,
		// so a failing row is already part of captures.
		if (waitingShot) {
			if (!shotFinished) return false;
			waitingShot = false;
			if (shotError != null) throw new IllegalStateException(shotError);
			captureRow.put("after", FaceEyePairingCompat.qaSnapshot());
			if (retainedQa) captureRow.put("retainedAfter", RetainedFaceAudit.snapshot());
			captureRow.put("poseAfterCallback", pose(minecraftClient));
			captures.add(captureRow);
			verifyDraws(captureRow);
			if (retainedQa) verifyRetained(captureRow);
			// For example view 0, variant 2 becomes variant 3, which resets to variant 0 of view 1
			// and moves the camera.
			variant++;
			if (variant == 3) {
				variant = 0;
				view++;
				if (view == VIEWS.length) {
					// Retained routes then return to view 0 (front angle) with variant 1, which
					// beginVariant runs as paired, for the invalidation phase.
					if (retainedQa && retainedRoute != RetainedRoute.ORIGINAL) {
						closeViewsDone = true;
						view = 0;
						variant = 1;
						beginView(minecraftClient, renderedFrames);
						return false;
					}
					complete(minecraftClient, null);
					return true;
				}
				// Leaves the camera in place so the next tick starts the reload for view 3.
				if (view == 3) return false;
				beginView(minecraftClient, renderedFrames);
			} else {
				// Same camera, next variant; beginVariant resets the tick and frame gates.
				beginVariant(renderedFrames);
			}
		}
		// ticks grows only when this line is reached; an overlay only delays the capture, while an
		// open screen fails it.
		if (++ticks < 16 || renderedFrames - framesAtStart < 10) return false;
		if (minecraftClient.gui.overlay() != null) return false;
		if (minecraftClient.gui.screen() != null) throw new IllegalStateException("Eye fidelity view obstructed by a screen/overlay");
		// The first call only starts the interval, so a capture comes at least two frames later.
		if (retainedQa && !stableIntervalReady(renderedFrames)) return false;
		captureRow = new LinkedHashMap<>();
		// For example view 1 with variant 2 gives "oblique_original_after.png".
		String label = variant == 1 ? "paired" : "original_" + (variant == 0 ? "before" : "after");
		String name = VIEWS[view] + "_" + label + ".png";
		captureRow.put("file", output.resolve("screenshots").resolve(name).toString());
		captureRow.put("view", VIEWS[view]);
		captureRow.put("mode", label);
		captureRow.put("utc", Instant.now().toString());
		captureRow.put("pose", pose(minecraftClient));
		captureRow.put("before", variantStart);
		captureRow.put("atCapture", FaceEyePairingCompat.qaSnapshot());
		// Per-counter difference from the variant baseline; verifyDraws judges the capture by
		// this.
		captureRow.put("drawDelta", drawDelta(variantStart, FaceEyePairingCompat.qaSnapshot()));
		captureRow.put("resources", resourceSnapshot());
		if (retainedQa) {
			captureRow.put("retainedBefore", retainedStableStart);
			captureRow.put("retainedAtCapture", RetainedFaceAudit.snapshot());
			captureRow.put("retainedStableStartFrame", retainedStableFrame);
			captureRow.put("retainedCaptureFrame", renderedFrames);
		}
		// Flags are set before the grab; if grab throws, the finally block clears waitingShot and
		// the exception propagates.
		shotFinished = false;
		waitingShot = true;
		boolean submitted = false;
		try {
			Screenshot.grab(output.toFile(), name, minecraftClient.gameRenderer.mainRenderTarget(), 1,
					message -> minecraftClient.execute(() -> {
						// The callback records an error only when the expected file is missing
						// under the screenshots folder.
						if (!Files.isRegularFile(output.resolve("screenshots").resolve(name)))
							shotError = message.getString();
						shotFinished = true;
					}));
			submitted = true;
		} finally {
			if (!submitted) waitingShot = false;
		}
		return false;
	}
	/**
	 * Subtracts ten fixed counters; unlike delta, a negative result is allowed here, and a missing
	 * key fails with an exception.
	 */
	private static Map<String, Long> drawDelta(Map<String, Object> before, Map<String, Object> after) {
		Map<String, Long> out = new LinkedHashMap<>();
		for (String key : List.of("shadedDraws", "emissiveDraws", "originalShadedDraws",
				"originalEmissiveDraws", "removedVertices", "selectedShadedDraws",
				"selectedEmissiveDraws", "selectedOriginalShadedDraws",
				"selectedOriginalEmissiveDraws", "selectedRemovedVertices"))
			out.put(key, ((Number) after.get(key)).longValue() - ((Number) before.get(key)).longValue());
		return out;
	}

	/**
	 * Checks that the actor selection held across the before, atCapture and after snapshots and
	 * that the camera target emitted eyes. For example a paired delta of 2 shaded and 1 emissive
	 * draws must show exactly 4292*2+840*1 = 9424 removed vertices. Original captures need
	 * original counters above zero and selected paired counters at zero, so their removed vertices
	 * must also be 0.
	 */
	@SuppressWarnings("unchecked")
	private void verifyDraws(Map<String, Object> capture) {
		Map<String, Long> delta = (Map<String, Long>) capture.get("drawDelta");
		boolean paired = "paired".equals(capture.get("mode"));
		String selected = actorId.toString();
		for (String key : List.of("before", "atCapture", "after")) {
			Map<String, Object> before = (Map<String, Object>) capture.get(key);
			if (!selected.equals(before.get("selectedActor")))
				throw new IllegalStateException("Eye fidelity selected actor changed at " + key);
		}
		Map<String, Object> atCapture = (Map<String, Object>) capture.get("atCapture");
		if (!selected.equals(atCapture.get("selectedCapturedActor")))
			throw new IllegalStateException("Eye fidelity camera target has no completed eye emission");
		boolean selectedEmission = delta.get(paired ? "selectedShadedDraws"
				: "selectedOriginalShadedDraws") > 0
				&& delta.get(paired ? "selectedEmissiveDraws"
				: "selectedOriginalEmissiveDraws") > 0
				&& (!paired || delta.get("selectedRemovedVertices") > 0)
				&& delta.get("selectedRemovedVertices") == 4292L * delta.get("selectedShadedDraws")
				+ 840L * delta.get("selectedEmissiveDraws")
				&& (paired || (delta.get("selectedShadedDraws") == 0
				&& delta.get("selectedEmissiveDraws") == 0));
		if (!selectedEmission) {
			throw new IllegalStateException("Eye fidelity draw applicability failed: "
					+ capture.get("file") + " " + delta);
		}
		capture.put("drawApplicability", "pass_selected_actor_world_eye_counters");
	}

	/**
	 * Forces the original path for every variant except paired (1), then resets the baselines for
	 * the next capture.
	 */
	private void beginVariant(long frames) {
		FaceEyePairingCompat.qaForceOriginal(variant != 1);
		retainedStableStart = null;
		variantStart = FaceEyePairingCompat.qaSnapshot();
		ticks = 0;
		framesAtStart = frames;
	}

	/**
	 * Two stages. Before arming, it applies the same tick, frame, overlay and stability gates as
	 * tick, snapshots the counters, arms the gate and requests one invalidation. After framePost
	 * submits the shot, it requires each of the four counters to have moved by exactly 1, then
	 * completes.
	 */
	private boolean tickInvalidation(Minecraft minecraftClient, long frames) throws Exception {
		if (waitingShot) {
			if (!shotFinished) return false;
			waitingShot = false;
			if (shotError != null) throw new IllegalStateException(shotError);
			Map<String, Object> after = RetainedFaceAudit.snapshot();
			boolean exactlyOnce = delta(invalidationStart, after, "INVALIDATION_REQUESTS") == 1
					&& delta(invalidationStart, after, "INVALIDATION_CONSUMED") == 1
					&& delta(invalidationStart, after, "completedFallbacks") == 1
					&& delta(invalidationStart, after, "CPU_REPLAY_GROUPS") == 1;
			if (!exactlyOnce) throw new IllegalStateException(
					"Replay/invalidation repeated before the screenshot callback drained");
			invalidationComplete = true;
			invalidationCapture.put("afterCallback", after);
			report.put("retainedFaceInvalidationCapture", invalidationCapture);
			complete(minecraftClient, null);
			return true;
		}
		// While armed and no shot is pending, framePost drives progress, so this returns false.
		if (invalidationArmed) return false;
		if (++ticks < 16 || frames - framesAtStart < 10 || minecraftClient.gui.overlay() != null)
			return false;
		if (minecraftClient.gui.screen() != null)
			throw new IllegalStateException("Replay-frame capture obstructed by a screen");
		if (!stableIntervalReady(frames)) return false;
		invalidationStart = RetainedFaceAudit.snapshot();
		verifyStableRetained(retainedStableStart, invalidationStart);
		// The gate baseline comes from the same snapshot as invalidationStart.
		replayFrame.arm(frames, count(invalidationStart, "completedFallbacks"),
				count(invalidationStart, "INVALIDATION_CONSUMED"));
		invalidationArmed = true;
		RetainedFaceAudit.requestInvalidationOnce();
		return false;
	}

	/**
	 * Acts only between arming and shot submission. It checks the backend every frame and waits
	 * for the gate to report the frame where the replay happened, then checks the replay counters
	 * and grabs that exact frame. Every failure is stored for tick to rethrow.
	 */
	void framePost(Minecraft minecraftClient, long frames) {
		if (!invalidationArmed || waitingShot || invalidationComplete || restored
				|| postFrameFailure != null) return;
		try {
			Map<String, Object> current = RetainedFaceAudit.snapshot();
			verifyBackend(retainedRoute, current);
			if (!replayFrame.observe(frames, count(current, "completedFallbacks"),
					count(current, "INVALIDATION_CONSUMED"))) return;
			// The gate must show one replay group with draws and vertices, one stale-before-output
			// mark and no failures since the request.
			boolean replayGate = delta(invalidationStart, current, "CPU_REPLAY_GROUPS") == 1
					&& delta(invalidationStart, current, "CPU_REPLAY_DRAWS") > 0
					&& delta(invalidationStart, current, "CPU_REPLAY_VERTICES") > 0
					&& delta(invalidationStart, current, "STALE_BEFORE_OUTPUT") == 1
					&& delta(invalidationStart, current, "POST_OUTPUT_FAILURES") == 0
					&& delta(invalidationStart, current, "REPLAY_FAILURES") == 0;
			if (!replayGate) throw new IllegalStateException(
					"Invalidated group did not complete exactly one bounded CPU replay");
			invalidationCapture = new LinkedHashMap<>();
			String name = "invalidation_exact_replay_frame.png";
			invalidationCapture.put("file", output.resolve("screenshots").resolve(name).toString());
			invalidationCapture.put("renderedFrame", frames);
			invalidationCapture.put("captureBoundary", "RenderFrameEvent.Post");
			invalidationCapture.put("utc", Instant.now().toString());
			invalidationCapture.put("pose", pose(minecraftClient));
			invalidationCapture.put("beforeRequest", invalidationStart);
			invalidationCapture.put("atCapture", current);
			invalidationCapture.put("stableStartFrame", retainedStableFrame);
			invalidationCapture.put("exactlyOnceReplayGate", "PASS");
			shotFinished = false;
			waitingShot = true;
			boolean submitted = false;
			try {
				Screenshot.grab(output.toFile(), name, minecraftClient.gameRenderer.mainRenderTarget(), 1,
						message -> minecraftClient.execute(() -> {
							if (!Files.isRegularFile(output.resolve("screenshots").resolve(name)))
								shotError = message.getString();
							shotFinished = true;
						}));
				submitted = true;
			} finally {
				if (!submitted) waitingShot = false;
			}
		} catch (Throwable failure) {
			postFrameFailure = failure;
		}
	}

	/**
	 * Needs the QA flags and ten configured actors. Only paired captures on a non-ORIGINAL route
	 * count as retained. Those must pass the stability and backend checks, and IRIS captures must
	 * also show a shader identity with two 64-hex digests. All other captures must show no
	 * retained draws and no replay groups.
	 */
	@SuppressWarnings("unchecked")
	private void verifyRetained(Map<String, Object> capture) {
		Map<String, Object> before = (Map<String, Object>) capture.get("retainedBefore");
		Map<String, Object> atCapture = (Map<String, Object>) capture.get("retainedAtCapture");
		Map<String, Object> afterCallback = (Map<String, Object>) capture.get("retainedAfter");
		if (!Boolean.TRUE.equals(atCapture.get("enabled"))
				|| !Boolean.TRUE.equals(atCapture.get("qa"))
				|| !Boolean.TRUE.equals(atCapture.get("distinctActors"))
				|| count(atCapture, "configuredActorCount") != 10) {
			throw new IllegalStateException("Required retained-face QA properties are not active");
		}
		boolean expectRetained = retainedRoute != RetainedRoute.ORIGINAL
				&& "paired".equals(capture.get("mode"));
		if ("paired".equals(capture.get("mode"))) {
			// Paired captures must have admitted "SOLAS" when a pack is in use, and "OFF"
			// otherwise.
			String expectedFixedShader = packInUse ? "SOLAS" : "OFF";
			Map<String, Object> compatState = (Map<String, Object>) capture.get("atCapture");
			if (!expectedFixedShader.equals(compatState.get("lastAdmittedShader"))) {
				throw new IllegalStateException(
						"Actual eye shader admission disagrees with the owned prewarmup shader state");
			}
		}
		if (expectRetained) {
			verifyStableRetained(before, atCapture);
			verifyBackend(retainedRoute, afterCallback);
			if (retainedRoute == RetainedRoute.IRIS) {
				boolean milestoneShader = String.valueOf(atCapture.get("shaderState")).matches(
						"ENTITIES_CUTOUT_DIFFUSE:baseline=[a-f0-9]{64}:variant=[a-f0-9]{64}");
				if (!milestoneShader) throw new IllegalStateException(
						"Actual retained normal WORLD shader identity is absent");
			}
		} else {
			if (delta(before, atCapture, "RETAINED_DRAWS") != 0
					|| delta(before, atCapture, "CPU_REPLAY_GROUPS") != 0) {
				throw new IllegalStateException("Original/off capture unexpectedly used retained/replay output");
			}
		}
		// A paired capture is compared against the original capture taken just before it.
		Map<String, Object> original = null;
		if ("paired".equals(capture.get("mode"))) {
			// The current row is already last, so size-2 is variant 0 of the same view.
			Map<String, Object> sibling = captures.get(captures.size() - 2);
			original = (Map<String, Object>) sibling.get("retainedAtCapture");
		}
		// Emissive is expected on the retained path only for OFF, and only with the extra system
		// property.
		boolean emissiveRetained = expectRetained && retainedRoute == RetainedRoute.OFF
				&& Boolean.getBoolean("bleachcraft.retainedFace.offEmissiveEnabled");
		verifyActorMaterials(before, atCapture, original, actorId.toString(), expectRetained,
				emissiveRetained);
		// Recorded for the report; no check is applied to this count.
		capture.put("nativeShadowOriginalDraws", delta(before, atCapture, "CPU_ORIGINAL_SHADOW_DRAWS"));
		capture.put("retainedRoute", retainedRoute.name());
		capture.put("actorMaterialApplicability",
				"PASS_FRESH_SHADED_AND_EMISSIVE_EXACT_ATTRIBUTES");
		capture.put("retainedApplicability", expectRetained ? "PASS_STABLE_RETAINED"
				: "PASS_ORIGINAL_ROUTE");
	}

	/**
	 * Checks both snapshots against the backend and requires fresh retained draws, static reuse,
	 * no static upload and UBO upload within the limit. For example 3 draws with
	 * maxInstanceUploadBytesPerDraw 64 allow 1 to 192 upload bytes. Original normal and replay
	 * vertices, and both failure counters, must not move.
	 */
	private void verifyStableRetained(Map<String, Object> before, Map<String, Object> after) {
		verifyBackend(retainedRoute, before);
		verifyBackend(retainedRoute, after);
		long draws = delta(before, after, "RETAINED_DRAWS");
		long upload = delta(before, after, "UBO_UPLOAD_BYTES");
		boolean instanceCaches = draws > 0 && delta(before, after, "STATIC_REUSES") > 0
				&& upload > 0 && upload <= draws * count(after, "maxInstanceUploadBytesPerDraw")
				&& delta(before, after, "STATIC_UPLOAD_BYTES") == 0;
		boolean stable = instanceCaches
				&& delta(before, after, "CPU_ORIGINAL_NORMAL_VERTICES") == 0
				&& delta(before, after, "CPU_REPLAY_VERTICES") == 0
				&& delta(before, after, "POST_OUTPUT_FAILURES") == 0
				&& delta(before, after, "REPLAY_FAILURES") == 0;
		if (!stable) throw new IllegalStateException("Stable retained admission/reuse/UBO/zero-replay gate failed");
	}

	/**
	 * Checks the schema name, exact payload size, a per-draw upload limit of at least the payload,
	 * and a ready backend evidence map. OFF also requires a matching backend name and a "ready"
	 * last reload result.
	 */
	static void verifyBackend(RetainedRoute route, Map<String, Object> snapshot) {
		if (route == RetainedRoute.ORIGINAL) return;
		RetainedFaceBridge.Schema expected = route == RetainedRoute.OFF
				? RetainedFaceBridge.Schema.OFF_EYE_V1
				: RetainedFaceBridge.Schema.IRIS_EYE_V1;
		if (!expected.name().equals(snapshot.get("backendSchema"))
				|| count(snapshot, "maxInstancePayloadBytes") != expected.instanceBytes()
				|| count(snapshot, "maxInstanceUploadBytesPerDraw") < expected.instanceBytes()
				|| !(snapshot.get("backendEvidence") instanceof Map<?, ?> backend)
				|| !Boolean.TRUE.equals(backend.get("ready"))) {
			throw new IllegalStateException("Selected retained backend/schema/payload is not ready: "
					+ route);
		}
		if (route == RetainedRoute.OFF && (!expected.name().equals(backend.get("backend"))
				|| !"ready".equals(backend.get("lastReloadResult")))) {
			throw new IllegalStateException("Actual Off retained program is not ready");
		}
	}

	/**
	 * For example a start taken at frame 100 reports ready from frame 102.
	 */
	private boolean stableIntervalReady(long frames) {
		if (retainedStableStart == null) {
			retainedStableStart = RetainedFaceAudit.snapshot();
			retainedStableFrame = frames;
			return false;
		}
		return frames - retainedStableFrame >= 2L;
	}

	/**
	 * For each eye material, the expected path follows expectRetained for SHADED and
	 * expectRetainedEmissive for EMISSIVE. The expected counter must have grown, while the other
	 * path's counter and replay draws must not change, and the route label must match. Emissive
	 * light must equal the packed full-light value. With an original given, appearance inputs must
	 * match it exactly.
	 */
	static void verifyActorMaterials(Map<String, Object> before, Map<String, Object> after,
			Map<String, Object> original, String actorId, boolean expectRetained,
			boolean expectRetainedEmissive) {
		for (RetainedFaceAudit.EyeMaterial material : RetainedFaceAudit.EyeMaterial.values()) {
			// The earlier snapshot may lack the actor; it then gives an empty map, whose counters
			// count as 0.
			Map<String, Object> previous = actorMaterial(before, actorId, material, false);
			Map<String, Object> current = actorMaterial(after, actorId, material, true);
			boolean expectOnRoute = material == RetainedFaceAudit.EyeMaterial.SHADED
					? expectRetained : expectRetainedEmissive;
			String expectedCounter = expectOnRoute ? "retainedDraws" : "normalOriginalDraws";
			String forbiddenCounter = expectOnRoute ? "normalOriginalDraws" : "retainedDraws";
			String expectedRoute = expectOnRoute ? "retained" : "original_normal";
			long expectedDelta = materialDelta(previous, current, expectedCounter);
			if (expectedDelta <= 0 || materialDelta(previous, current, forbiddenCounter) != 0
					|| materialDelta(previous, current, "replayDraws") != 0
					|| !expectedRoute.equals(current.get("route"))) {
				throw new IllegalStateException(
						"Selected actor has no fresh exclusive " + expectedRoute + " output for " + material);
			}
			Map<String, Object> appearance = actorMaterialAppearance(current);
			if (material == RetainedFaceAudit.EyeMaterial.EMISSIVE
					&& !Integer.valueOf(0x00F0_00F0).equals(appearance.get("light"))) {
				throw new IllegalStateException("Selected actor emissive light is not fullbright");
			}
			if (original != null) {
				Map<String, Object> originalAppearance = actorMaterialAppearance(
						actorMaterial(original, actorId, material, true));
				if (!originalAppearance.equals(appearance)) {
					throw new IllegalStateException("Selected actor " + material
							+ " tint/light/overlay/Iris IDs differ between original and candidate");
				}
			}
		}
	}

	/**
	 * required picks between throwing and an empty map when the actor or material entry is absent;
	 * the schema and draws map must be present either way.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> actorMaterial(Map<String, Object> snapshot, String actorId,
			RetainedFaceAudit.EyeMaterial material, boolean required) {
		if (!"bleachcraft-retained-face-actor-material-v1".equals(snapshot.get("actorMaterialSchema"))
				|| !(snapshot.get("actorMaterialDraws") instanceof Map<?, ?> drawsRaw)) {
			throw new IllegalStateException("Retained actor material metadata is absent");
		}
		Map<String, Object> draws = (Map<String, Object>) drawsRaw;
		if (!(draws.get(actorId) instanceof Map<?, ?> actorRaw)) {
			if (required) {
				throw new IllegalStateException("Selected actor completed " + material + " output metadata is absent");
			}
			return Map.of();
		}
		Map<String, Object> actor = (Map<String, Object>) actorRaw;
		if (!(actor.get(material.name()) instanceof Map<?, ?> materialRaw)) {
			if (required) {
				throw new IllegalStateException("Selected actor completed " + material + " output metadata is absent");
			}
			return Map.of();
		}
		return (Map<String, Object>) materialRaw;
	}

	/**
	 * Missing or non-numeric counters count as 0; a decrease throws.
	 */
	private static long materialDelta(Map<?, ?> before, Map<?, ?> after, String key) {
		long old = before.get(key) instanceof Number number ? number.longValue() : 0L;
		long now = after.get(key) instanceof Number number ? number.longValue() : 0L;
		if (now < old) throw new IllegalStateException("Retained actor material counter regressed: " + key);
		return now - old;
	}

	/**
	 * Converts all seven inputs to int so values of different numeric types compare equal; a
	 * missing or non-numeric input throws.
	 */
	private static Map<String, Object> actorMaterialAppearance(Map<?, ?> material) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (String key : List.of("hair", "eyes", "light", "overlay",
				"entityId", "blockEntityId", "itemId")) {
			if (!(material.get(key) instanceof Number number))
				throw new IllegalStateException("Missing actor input " + key);
			result.put(key, number.intValue());
		}
		return result;
	}

	/**
	 * Unlike materialDelta, a missing counter throws instead of counting as 0.
	 */
	private static long count(Map<String, Object> snapshot, String key) {
		Object value = snapshot.get(key);
		if (!(value instanceof Number number)) throw new IllegalStateException("Missing retained-face counter " + key);
		return number.longValue();
	}

	/**
	 * Counters must never decrease between snapshots.
	 */
	private static long delta(Map<String, Object> before, Map<String, Object> after, String key) {
		long value = count(after, key) - count(before, key);
		if (value < 0) throw new IllegalStateException("Retained-face counter regressed: " + key);
		return value;
	}

	/**
	 * Waits, after one arm, for the first later frame where the fallback and consumed counts each
	 * grew by exactly one. For example armed at frame 500 with no change: frames 501 to 619 return
	 * false, and frame 620 throws.
	 */
	static final class ReplayFrameGate {
		private long frame;
		private long fallbacks;
		private long consumed;
		private boolean armed;
		private boolean captured;
		void arm(long frame, long fallbacks, long consumed) {
			// One request per run; a second arm throws.
			if (armed) throw new IllegalStateException("Replay request cannot be retried");
			this.frame = frame;
			this.fallbacks = fallbacks;
			this.consumed = consumed;
			armed = true;
		}
		boolean observe(long frame, long fallbacks, long consumed) {
			if (!armed) throw new IllegalStateException("Replay gate is not armed");
			if (captured) return false;
			long fallbackDelta = fallbacks - this.fallbacks;
			long consumedDelta = consumed - this.consumed;
			// Each counter may grow by only 0 or 1 since arming, on every observed frame.
			if (fallbackDelta < 0 || consumedDelta < 0 || fallbackDelta > 1
					|| consumedDelta > 1) throw new IllegalStateException(
					"Replay/invalidation did not remain exactly once");
			// The arming frame itself never counts as the replay frame.
			if (frame <= this.frame) return false;
			if (fallbackDelta == 1) {
				if (consumedDelta != 1) throw new IllegalStateException(
						"Replay lacks the requested invalidation");
				captured = true;
				return true;
			}
			if (frame - this.frame >= 120) {
				throw new IllegalStateException("Replay request exceeded 120 rendered frames");
			}
			return false;
		}
	}

	/**
	 * Places the camera eye 1.8 blocks from the head, on a circle at head yaw plus the view
	 * offset, facing the head. For example yaw 0 with offset 0 puts the eye at head + (0, 0, 1.8),
	 * giving camera yaw atan2(0, -1.8) = 180 degrees and pitch 0.
	 */
	private void beginView(Minecraft minecraftClient, long frames) {
		LivingEntity puppet = puppet(minecraftClient);
		double yaw = Math.toRadians(puppet.yHeadRot + ANGLES[view]);
		Vec3 head = head(puppet);
		Vec3 eye = head.add(-Math.sin(yaw) * 1.8, 0.0, Math.cos(yaw) * 1.8);
		Vec3 toward = head.subtract(eye);
		float cameraYaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
		float cameraPitch = (float) -Math.toDegrees(Math.atan2(toward.y,
				Math.hypot(toward.x, toward.z)));
		// Subtracts the stand's eye height so its eye position lands on the computed point.
		camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
		// Previous position and rotations are set equal to the current ones so render
		// interpolation does not blend from an earlier pose.
		camera.xo = camera.getX();
		camera.yo = camera.getY();
		camera.zo = camera.getZ();
		camera.setYRot(cameraYaw);
		camera.yRotO = cameraYaw;
		camera.setXRot(cameraPitch);
		camera.xRotO = cameraPitch;
		camera.yHeadRotO = camera.yHeadRot = cameraYaw;
		camera.yBodyRotO = camera.yBodyRot = cameraYaw;
		minecraftClient.setCameraEntity(camera);
		beginVariant(frames);
	}

	private HumanNpcEntity target(Minecraft minecraftClient) {
		Entity entity = find(minecraftClient, actorId);
		if (!(entity instanceof HumanNpcEntity rhea) || !"rhea".equals(rhea.npcId()) || !rhea.isNoAi())
			throw new IllegalStateException("Eye fidelity target changed or disappeared");
		return rhea;
	}

	/**
	 * The puppet found by UUID must be the same instance the resolver returns for the host entity.
	 */
	private LivingEntity puppet(Minecraft minecraftClient) {
		HumanNpcEntity rhea = target(minecraftClient);
		AbstractClientPlayer puppet = HumanoidNpcPuppets.byUuid(actorId);
		if (puppet == null || HumanoidNpcPuppets.resolve(rhea, rhea.getId()) != puppet)
			throw new IllegalStateException("Eye fidelity Rhea puppet unresolved");
		return puppet;
	}

	/**
	 * Linear scan of rendered entities; returns null when there is no level or no match.
	 */
	private static Entity find(Minecraft minecraftClient, UUID uuid) {
		if (minecraftClient.level == null) return null;
		for (Entity entity : minecraftClient.level.entitiesForRendering())
			if (uuid.equals(entity.getUUID())) return entity;
		return null;
	}

	private static Vec3 head(LivingEntity entity) {
		return entity.position().add(0.0, entity.getEyeHeight(), 0.0);
	}
	/**
	 * Records host, puppet and camera poses for the report. The real view angle is the angle
	 * between the head's forward vector and the direction to the camera; clamp keeps rounding
	 * inside the acos range. eyeOffset is derived from the eye height, for example 0.8 gives
	 * -(0.2)*0.5 = -0.1.
	 */
	private Map<String, Object> pose(Minecraft minecraftClient) {
		LivingEntity puppet = puppet(minecraftClient);
		Vec3 toCamera = camera.getEyePosition().subtract(head(puppet)).normalize();
		double yaw = Math.toRadians(puppet.yHeadRot);
		double pitch = Math.toRadians(puppet.getXRot());
		Vec3 headForward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
				Math.cos(yaw) * Math.cos(pitch));
		Map<String, Object> pose = new LinkedHashMap<>();
		pose.put("host", entityPose(target(minecraftClient)));
		pose.put("resolvedPuppet", entityPose(puppet));
		HumanoidPlayerRenderSnapshot snapshot = HumanoidPlayerRenderSnapshot.capture(
				HumanoidNpcPuppets.byUuid(actorId));
		pose.put("eyeHeight", snapshot.eyeHeight());
		pose.put("eyeOffset", -(1.0F - snapshot.eyeHeight()) * 0.5F);
		pose.put("camera", entityPose(camera));
		pose.put("cameraEye", vector(camera.getEyePosition()));
		pose.put("headReference", vector(head(puppet)));
		pose.put("headForward", vector(headForward));
		pose.put("actualHeadViewDegrees", Math.toDegrees(Math.acos(Math.clamp(
				headForward.dot(toCamera), -1.0, 1.0))));
		pose.put("requestedOrbitalDegrees", ANGLES[view]);
		pose.put("fov", minecraftClient.options.fov().get());
		pose.put("width", minecraftClient.getWindow().getWidth());
		pose.put("height", minecraftClient.getWindow().getHeight());
		return pose;
	}

	/**
	 * The camera stand has no assigned entity id, so it gets a marker entry instead.
	 */
	private Map<String, Object> entityPose(LivingEntity entity) {
		Map<String, Object> pose = new LinkedHashMap<>();
		pose.put("uuid", entity.getUUID().toString());
		if (entity == camera) {
			pose.put("entityIdAssigned", false);
			pose.put("identity", "unregistered_local_camera");
		} else {
			pose.put("entityId", entity.getId());
		}
		pose.put("position", vector(entity.position()));
		pose.put("yaw", entity.getYRot());
		pose.put("pitch", entity.getXRot());
		pose.put("previousYaw", entity.yRotO);
		pose.put("previousPitch", entity.xRotO);
		pose.put("headYaw", entity.yHeadRot);
		pose.put("previousHeadYaw", entity.yHeadRotO);
		pose.put("bodyYaw", entity.yBodyRot);
		pose.put("previousBodyYaw", entity.yBodyRotO);
		pose.put("tick", entity.tickCount);
		return pose;
	}

	private static List<Double> vector(Vec3 vector) {
		return List.of(vector.x, vector.y, vector.z);
	}

	/**
	 * identityHashCode of the mesh snapshot marks the resource generation in the report.
	 */
	private static Map<String, Object> resourceSnapshot() {
		return Map.of("meshGenerationIdentity",
				System.identityHashCode(FaceMeshResources.snapshot()), "compat",
				FaceEyePairingCompat.qaSnapshot());
	}

	/**
	 * Restores first, then checks that retained overrides cleared, but only when no failure was
	 * passed in. The capture set must be complete: 12 rows, no pending shot, and the invalidation
	 * done when its route needs it. The report is written once with CREATE_NEW, which fails if the
	 * file already exists. It throws only for failures it created itself; a failure passed in is
	 * recorded and the report returned.
	 */
	Map<String, Object> complete(Minecraft minecraftClient, Throwable failure) throws Exception {
		restore(minecraftClient);
		Map<String, Object> retainedAfter = retainedQa ? RetainedFaceAudit.snapshot() : Map.of();
		boolean retainedRestoreFailed = retainedQa && failure == null
				&& (Boolean.TRUE.equals(retainedAfter.get("forceOriginal"))
				|| count(retainedAfter, "pendingInvalidations") != 0
				|| count(retainedAfter, "configuredActorCount") != 0);
		if (retainedRestoreFailed) {
			failure = new IllegalStateException("Retained diagnostic overrides were not cleared");
		}
		boolean incompleteSuccess = failure == null && (captures.size() != VIEWS.length * 3
				|| screenshotPending()
				|| retainedQa && retainedRoute != RetainedRoute.ORIGINAL && !invalidationComplete);
		if (incompleteSuccess) {
			failure = new IllegalStateException("Incomplete eye fidelity capture set at close");
		}
		if (!completed) {
			completed = true;
			report.put("status", failure == null ? "captured_requires_visual_review" : "failed");
			report.put("finishedUtc", Instant.now().toString());
			report.put("temporaryStateRestored", restored);
			// Record a screenshot still in flight at close instead of waiting for it.
			report.put("screenshotsPendingAtClose", waitingShot && !shotFinished ? 1 : 0);
			report.put("forceOriginalAfterRestore", FaceEyePairingCompat.qaSnapshot());
			if (retainedQa) {
				report.put("retainedAfterRestore", retainedAfter);
			}
			if (failure != null) report.put("failure", failure.toString());
			Files.writeString(output.resolve("eye-pair-fidelity.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(report),
					StandardOpenOption.CREATE_NEW);
		}
		if (incompleteSuccess || retainedRestoreFailed) {
			// Both paths that reach here assigned an IllegalStateException built in this method.
			throw (IllegalStateException) failure;
		}
		return report;
	}

	boolean screenshotPending() {
		return waitingShot && !shotFinished;
	}

	/**
	 * Clears the QA overrides on every call, but restores the camera and options only on the
	 * first; the HUD is toggled only if its state differs from the saved one.
	 */
	void restore(Minecraft minecraftClient) {
		FaceEyePairingCompat.qaForceOriginal(false);
		FaceEyePairingCompat.qaSelectActor(null);
		if (retainedQa) RetainedFaceAudit.clearQa();
		if (restored) return;
		minecraftClient.setCameraEntity(previousCamera);
		minecraftClient.options.setCameraType(previousType);
		minecraftClient.options.fov().set(previousFov);
		minecraftClient.options.bobView().set(previousBob);
		if (minecraftClient.gui.hud.isHidden() != previousGui) minecraftClient.gui.hud.toggle();
		restored = true;
	}
}
