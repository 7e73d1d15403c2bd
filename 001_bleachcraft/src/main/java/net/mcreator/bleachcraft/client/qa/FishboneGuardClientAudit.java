/*
 * Runs a two-client network check of the Fishbone guard when a JVM system property enables it,
 * with each client taking the victim or the observer role. Each client tick drives one lazily
 * created Run: it reads the current phase from the custom name of a marked Fishbone entity, sends
 * guard and melee input payloads from the victim, aims the camera and grabs screenshots on the
 * observer. The renderer hooks observeFishbone and observePlayer add per-frame evidence into that
 * same Run and do nothing until it exists. A hook failure is stored in renderingFailure and
 * rethrown on the next tick. Any thrown check ends the run through finish, which writes the JSON
 * report.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.render.entity.FishboneDRenderState;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.network.MeleeCombatInputPayload;
import net.mcreator.bleachcraft.network.WeaponGuardInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/// External two-client Fishbone guard verification harness.
///
/// The harness sends guard and melee input payloads, observes the native baked model on every
/// rendered frame, and records screenshots locally.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FishboneGuardClientAudit {
    /**
     * Read once when the class loads; while false, every entry point returns at once.
     */
    public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.fishboneGuardNetworkAudit");
    /**
     * The one Run shared by the tick handler and both render hooks; it stays set after finishing,
     * so later ticks go to its finished branch.
     */
    private static Run active;
    /**
     * The first throwable raised inside a render hook; once set, both hooks stop recording and the
     * next tick rethrows it wrapped.
     */
    private static Throwable renderingFailure;
    private FishboneGuardClientAudit() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (active == null) active = new Run();
            active.tick(mc);
        } catch (Throwable error) {
            // If the Run constructor threw, active is still null and finish cannot run, so the
            // error is logged and the client stops directly.
            if (active != null) active.finish(mc, error);
            else {
                BleachcraftMod.LOGGER.error("Fishbone client initialization failed", error);
                mc.stop();
            }
        }
    }

    /**
     * Compares every bone the native sampler posed with the rendered snapshot, then adds the frame
     * to the evidence for its phase, entity and clip.
     */
    public static void observeFishbone(BakedGeoModel model, BoneSnapshots snapshots, FishboneDRenderState state) {
        if (!ENABLED || active == null || active.finished || renderingFailure != null) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || !(mc.level.getEntity(state.entityId) instanceof FishboneDEntity fishbone)) return;
            String phase = marker(fishbone);
            if (phase == null) return;
            // The animation time is converted to ticks at 20 per second and the minimum is kept,
            // so 1.2 s gives 24; the observer's final check needs a value from 18 up to but not
            // including 52.
            if (phase.equals("breakout_live") && fishbone.breakoutRoaring()) {
                active.breakoutFrames++;
                active.breakoutFirstPhase = Math.min(active.breakoutFirstPhase, fishbone.animationSeconds(0) * 20.0);
                // The synchronized roar direction must be finite and of unit length within 1e-5.
                require(fishbone.roarDirection().isFinite() && Math.abs(fishbone.roarDirection().length() - 1.0) < 1.0e-5,
                        "Invalid synchronized roar direction");
            }
            if (phase.equals("breakout_starter_pressure") && fishbone.breakoutRoaring()) active.starterBreakoutFrames++;

            require(!model.isMissingno(), "Missing Fishbone geometry");
            require(!fishbone.isMultipartEntity(), "Fishbone unexpectedly has multipart hitboxes");
            // The error is the largest Euclidean distance over all bones, taken separately for
            // rotation and translation; a rotation of (0.1, 0, 0) against an expected (0.1, 0,
            // 0.00002) gives 2e-5 and fails the 1e-5 limit.
            double error = 0.0D;
            for (Map.Entry<String, NumericPoseSampler.BonePose> entry : state.pose.bones().entrySet()) {
                // A posed bone absent from the snapshots throws here; the exception lands in
                // renderingFailure.
                var bone = snapshots.get(entry.getKey()).orElseThrow();
                NumericPoseSampler.BonePose expected = entry.getValue();
                error = Math.max(error, new Vec3(bone.getRotX(), bone.getRotY(), bone.getRotZ())
                        .distanceTo(expected.rotation()));
                error = Math.max(error, new Vec3(bone.getTranslateX(), bone.getTranslateY(), bone.getTranslateZ())
                        .distanceTo(expected.translation()));
            }
            require(error < 1.0e-5, "Rendered Fishbone pose diverged from native sampler: " + error);
            if (fishbone.isDeadOrDying()) {
                // The upper 16 bits of the packed overlay hold the v coordinate, which must equal
                // the non-hurt value once the entity is dying.
                Integer overlay = state.getGeckolibData(DataTickets.PACKED_OVERLAY);
                require(overlay != null && (overlay >>> 16) == OverlayTexture.v(false), "Death red tint remained");
            }
            String key = phase + ":" + fishbone.getId() + ":" + state.animationClip;
            // The first frame for a key fixes clip and firstSeconds; lastSeconds, start and the
            // worst pose error are updated on every frame.
            Evidence frame = active.frames.computeIfAbsent(key, ignored ->
                    new Evidence(state.animationClip, state.animationSeconds));
            frame.frames++;
            frame.lastSeconds = state.animationSeconds;
            frame.start = fishbone.animationStartTick();
            frame.poseError = Math.max(frame.poseError, error);
            // In visual phases, another entity's entry for the same phase that has at least 3
            // frames and a different start tick yields a clock gap; 1.40 s against 1.20 s gives
            // 0.20, which passes the later check of more than 0.15.
            if (phase.startsWith("visual_")) {
                for (Map.Entry<String, Evidence> other : active.frames.entrySet()) {
                    if (!other.getKey().equals(key) && other.getKey().startsWith(phase + ":")
                            && other.getValue().frames >= 3 && other.getValue().start != frame.start) {
                        active.clockDifference = Math.max(active.clockDifference,
                                Math.abs(other.getValue().lastSeconds - frame.lastSeconds));
                    }
                }
            }
        } catch (Throwable failure) {
            renderingFailure = failure;
        }
    }

    /**
     * Counts guard frames only for the player named FishboneVictim while a guard action is
     * present.
     */
    public static void observePlayer(UUID playerId, BoneSnapshots snapshots,
            WeaponGuardClient.Action guard, double gameTime) {
        if (!ENABLED || active == null || active.finished || guard == null || renderingFailure != null) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Player player = mc.level.getPlayerByUUID(playerId);
            if (player == null || !player.getScoreboardName().equals("FishboneVictim")) return;
            // Both limbs must have snapshots; if either is missing, the exception is stored as a
            // rendering failure.
            var right = snapshots.get("bipedRightArm").orElseThrow();
            var leg = snapshots.get("bipedRightLeg").orElseThrow();
            active.guardFrames++;
            active.guardClips.merge(guard.name(), 1, Integer::sum);
            // The observer keeps the longest elapsed guard time it has seen; the final check needs
            // more than 20, which the report labels as ticks.
            if (active.name.equals("FishboneObserver") && guard.guarding())
                active.lateGuardElapsed = Math.max(active.lateGuardElapsed, gameTime - guard.startGameTime());
            // Frames in guard_walk count only once more than 4 units have passed since the guard
            // started; they widen the leg and arm X-rotation ranges checked at the end.
            if (active.phase.equals("guard_walk") && guard.guarding() && gameTime - guard.guardStart() > 4.0D) {
                active.walkGuardFrames++;
                active.minLeg = Math.min(active.minLeg, leg.getRotX());
                active.maxLeg = Math.max(active.maxLeg, leg.getRotX());
                active.minGuardArm = Math.min(active.minGuardArm, right.getRotX());
                active.maxGuardArm = Math.max(active.maxGuardArm, right.getRotX());
            }
        } catch (Throwable failure) {
            renderingFailure = failure;
        }
    }

    /**
     * Aggregate for one phase, entity and clip key; Gson writes these fields into the report's
     * rendered_frames map.
     */
    private static final class Evidence {
        final String clip;
        final double firstSeconds;
        double lastSeconds;
        double poseError;
        int frames;
        long start;

        Evidence(String clip, double seconds) {
            this.clip = clip;
            this.lastSeconds = seconds;
            this.firstSeconds = seconds;
        }
    }

    /**
     * Holds the run's configuration from system properties together with every counter that the
     * render hooks and tick update.
     */
    private static final class Run {
        /**
         * Both default to empty, so a missing property fails the constructor's identity check.
         */
        final String endpoint = System.getProperty("bleachcraft.fishboneGuardNetworkEndpoint", "");
        final String name = System.getProperty("bleachcraft.fishboneGuardNetworkName", "");
        final Path output = path("bleachcraft.fishboneGuardNetworkOutput");
        final Map<String, Evidence> frames = new LinkedHashMap<>();
        final Map<String, String> screenshots = new LinkedHashMap<>();
        final Map<String, Integer> guardClips = new LinkedHashMap<>();
        int breakoutFrames, starterBreakoutFrames, meleeInputs;
        boolean meleeRequested;
        /**
         * Infinite sentinels let the first sample replace them; write reports -1 for no breakout
         * frame and range 0 when there are no walk frames.
         */
        double breakoutFirstPhase = Double.POSITIVE_INFINITY;
        final long start = System.nanoTime();
        String phase = "waiting";
        boolean finished, passed, capturePending, guardRequested;
        double clockDifference, lateGuardElapsed;
        double minLeg = Double.POSITIVE_INFINITY, maxLeg = Double.NEGATIVE_INFINITY,
                minGuardArm = Double.POSITIVE_INFINITY, maxGuardArm = Double.NEGATIVE_INFINITY;
        int guardFrames, walkGuardFrames;
        int inputStarts, inputReleases;

        /**
         * Requires a loopback endpoint, one of the two role names and the expected marker file
         * text, then creates the screenshot folder and writes an initial waiting report; any
         * failure propagates to the tick handler.
         */
        Run() throws Exception {
            require(endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}") && Set.of("FishboneVictim", "FishboneObserver")
                    .contains(name), "Unexpected loopback identity");
            require(Files.readString(path("bleachcraft.fishboneGuardNetworkMarker")).trim()
                    .equals("BleachCraft isolated FishboneGuard network audit v1"), "Missing marker");
            Files.createDirectories(output.resolve("screenshots"));
            write("waiting", null);
        }

        void tick(Minecraft mc) throws Exception {
            // The output path must be this client's own gameDirectory/audit, compared after
            // normalizing both paths.
            require(output.equals(mc.gameDirectory.toPath().resolve("audit").toAbsolutePath().normalize()),
                    "Unexpected disposable network profile");
            mc.options.pauseOnLostFocus = false;
            mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0D);
            if (Boolean.parseBoolean(System.getProperty("bleachcraft.fishboneGuardAuditBackground", "true")))
                GLFW.glfwHideWindow(mc.getWindow().handle());
            // After finish, keys keep being released; a passed run waits for the connection to
            // close before stopping, while a failed one was already stopped in finish.
            if (finished) {
                releaseMovement(mc);
                if (passed && mc.getConnection() == null) mc.stop();
                return;
            }
            // 600_000_000_000 ns is 600 seconds, measured from construction of the Run.
            require(System.nanoTime() - start < 600_000_000_000L, "Client fixture timeout");
            if (renderingFailure != null) throw new IllegalStateException("Renderer verification failed", renderingFailure);
            // Reads the mod loading error list by reflection, requires it to be empty, then runs
            // the screen's pending task to move past it.
            if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
                Screen screen = mc.gui.screen();
                Field errors = screen.getClass().getDeclaredField("modLoadErrors");
                errors.setAccessible(true);
                require(((List<?>) errors.get(screen)).isEmpty(), "Mod loading failed");
                Field next = screen.getClass().getDeclaredField("nextScreenTask");
                next.setAccessible(true);
                ((Runnable) next.get(screen)).run();
                return;
            }
            // Nothing further happens until the client is in a world on a server.
            if (mc.level == null || mc.player == null || mc.getCurrentServer() == null) return;
            require(endpoint.equals(mc.getCurrentServer().ip) && name.equals(mc.player.getScoreboardName()),
                    "Wrong identity/server");
            mc.gui.setScreen(null);
            mc.options.pauseOnLostFocus = false;
            // Releasing keys every tick means keyRight, set further down, stays held only while
            // the phase remains guard_walk.
            releaseMovement(mc);
            FishboneDEntity fishbone = null;
            // The first marked Fishbone in the render list supplies the phase for both clients.
            for (Entity entity : mc.level.entitiesForRendering())
                if (entity instanceof FishboneDEntity candidate && marker(candidate) != null) {
                    fishbone = candidate;
                    break;
                }
            if (fishbone == null) return;
            phase = marker(fishbone);
            if (phase.equals("failed")) throw new IllegalStateException("Server fixture failed");
            // The observer also checks clip coverage, clock independence, late guard visibility,
            // legs moving during the walk and the guard reaction clips before the run passes.
            if (phase.equals("done")) {
                require(breakoutFrames > 0, "No synchronized breakout frames rendered");
                require(starterBreakoutFrames > 0, "No starter-sword breakout frames rendered");
                if (name.equals("FishboneObserver")) {
                    require(breakoutFirstPhase >= 18.0D && breakoutFirstPhase < 52.0D,
                            "Late breakout tracking restarted or missed its phase: " + breakoutFirstPhase);
                    for (String clip : FishboneDPose.INSTANCE.clipNames())
                        require(frames.entrySet().stream().anyMatch(e -> e.getKey().startsWith("visual_" + clip + ":")
                                && e.getValue().frames >= 3), "Clip never rendered: " + clip);
                    require(clockDifference > 0.15D, "No independent Fishbone clocks observed");
                    require(lateGuardElapsed > 20.0D, "No existing held guard visible to late observer");
                    require(walkGuardFrames >= 5 && maxLeg - minLeg > 0.08D,
                        "No walking legs while upper-body guard remained active: "
                            + walkGuardFrames + " range=" + (maxLeg - minLeg));
                    require(guardClips.getOrDefault("katana_parry", 0) > 0
                            && guardClips.getOrDefault("katana_block_hit", 0) > 0,
                            "Guard reaction clips were not rendered");
                }
                require(!frames.isEmpty(), "No native Fishbone frames");
                finish(mc, null);
                return;
            }
            // The guard payload is sent only when the wanted state changes, and each change counts
            // as a start or a release.
            boolean needGuard = Set.of("await_guard", "await_observer", "guard_walk", "parry_press",
                    "guard_block", "native_claw_block").contains(phase);
            if (name.equals("FishboneVictim") && needGuard != guardRequested) {
                ClientPacketDistributor.sendToServer(new WeaponGuardInputPayload(needGuard));
                guardRequested = needGuard;
                if (needGuard) inputStarts++; else inputReleases++;
            }
            if (name.equals("FishboneVictim")) {
                // A true melee payload goes out on every tick of breakout_starter_pressure, and a
                // single false one on the first tick afterwards, because meleeRequested remembers
                // the previous tick.
                boolean melee = phase.equals("breakout_starter_pressure");
                if (melee || meleeRequested) {
                    ClientPacketDistributor.sendToServer(new MeleeCombatInputPayload(melee));
                    if (melee) meleeInputs++;
                }
                meleeRequested = melee;
            }
            // Hitbox rendering is on only in visual_idle and visual_walk phases, and is toggled
            // only when its state differs.
            boolean boxes = phase.startsWith("visual_idle") || phase.startsWith("visual_walk");
            if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != boxes)
                mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
            // Yaw is atan2(-dx, dz) in degrees and pitch is -atan2(dy, horizontal); a look vector
            // of (1, 0, 0) gives yaw -90, and (0, 1, 1) gives pitch -45.
            Vec3 target = fishbone.position().add(0.0D, 3.5D, 0.0D);
            // Outside visual phases, the observer aims 1.3 above the victim instead of above the
            // Fishbone.
            if (!phase.startsWith("visual_") && name.equals("FishboneObserver")) {
                for (AbstractClientPlayer player : mc.level.players())
                    if (player.getScoreboardName().equals("FishboneVictim")) target = player.position().add(0, 1.3, 0);
            }
            Vec3 look = target.subtract(mc.player.getEyePosition());
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance())));
            // Except in native_claw_block, the victim's aim is overwritten to a fixed yaw of 180
            // and pitch of 0.
            if (name.equals("FishboneVictim")) {
                if (!phase.equals("native_claw_block")) {
                    mc.player.setYRot(180.0F);
                    mc.player.setXRot(0.0F);
                }
                if (phase.equals("guard_walk")) mc.options.keyRight.setDown(true);
            }
            String current = phase;
            // A phase counts as rendered after 4 frames; breakout_starter_pressure instead needs a
            // roar at least 22 ticks (1.1 s) in.
            boolean rendered = frames.entrySet().stream()
                    .anyMatch(e -> e.getKey().startsWith(current + ":") && e.getValue().frames >= 4);
            if (current.equals("breakout_starter_pressure"))
                rendered = fishbone.breakoutRoaring() && fishbone.animationSeconds(0) * 20.0D >= 22.0D;
            // The observer takes one screenshot per phase, one at a time; current is the copy of
            // phase that the callback uses.
            if (rendered && name.equals("FishboneObserver") && !capturePending && !screenshots.containsKey(current)) {
                capturePending = true;
                Screenshot.grab(output.toFile(), current + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                        message -> mc.execute(() -> {
                            try {
                                Path file = output.resolve("screenshots").resolve(current + ".png");
                                require(Files.isRegularFile(file) && Files.size(file) > 0, "Screenshot absent");
                                screenshots.put(current, file.toString());
                                capturePending = false;
                                // If the run ended before the capture completed, the rewrite keeps
                                // its final status rather than reverting to running.
                                write(finished ? passed ? "passed" : "failed" : "running", null);
                            } catch (Throwable error) {
                                finish(mc, error);
                            }
                        }));
            }
        }

        /**
         * Only the first call has any effect; it releases keys and a held guard, writes the
         * report, and stops the client only on failure.
         */
        void finish(Minecraft mc, Throwable error) {
            if (finished) return;
            finished = true;
            passed = error == null;
            releaseMovement(mc);
            if (guardRequested && mc.getConnection() != null) {
                ClientPacketDistributor.sendToServer(new WeaponGuardInputPayload(false));
                guardRequested = false;
            }
            try {
                // A failed write is logged rather than rethrown, so a failing run still reaches
                // mc.stop.
                write(passed ? "passed" : "failed", error);
            } catch (Exception e) {
                BleachcraftMod.LOGGER.error("Cannot write Fishbone client report", e);
            }
            if (!passed) mc.stop();
        }

        /**
         * Each call replaces the single JSON report; the LinkedHashMap keeps the keys in insertion
         * order.
         */
        void write(String status, Throwable error) throws Exception {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", status);
            report.put("name", name);
            report.put("phase", phase);
            report.put("rendered_frames", frames);
            report.put("screenshots", screenshots);
            report.put("masterVolume", Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER));
            // The window counts as hidden when GLFW reports its visible attribute as false.
            report.put("windowHidden", GLFW.glfwGetWindowAttrib(Minecraft.getInstance().getWindow().handle(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE);
            report.put("independent_clock_difference", clockDifference);
            report.put("guard_frames", guardFrames);
            report.put("guard_clips", guardClips);
            report.put("late_guard_elapsed_ticks", lateGuardElapsed);
            report.put("walk_guard_frames", walkGuardFrames);
            report.put("walk_guard_leg_range", walkGuardFrames == 0 ? 0.0D : maxLeg - minLeg);
            report.put("walk_guard_arm_range", walkGuardFrames == 0 ? 0.0D : maxGuardArm - minGuardArm);
            report.put("network_input_starts", inputStarts);
            report.put("network_input_releases", inputReleases);
            report.put("breakoutFrames", breakoutFrames);
            report.put("breakoutFirstPhase", Double.isFinite(breakoutFirstPhase) ? breakoutFirstPhase : -1.0D);
            report.put("starterBreakoutFrames", starterBreakoutFrames);
            report.put("meleeInputPackets", meleeInputs);
            report.put("scope", "Actual packaged render frames and explicit client test payloads; "
                    + "visual_* mob phases are authored pose fixtures. Physical input transitions are "
                    + "covered separately by unit tests.");
            if (error != null) report.put("failure", error.toString());
            Files.writeString(output.resolve("fishbone-guard-client-audit.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
        }
    }

    /**
     * Splits the custom name on '|' keeping trailing empty parts, so "Fishbone QA|guard_walk"
     * yields guard_walk; a different first part or a single part gives null.
     */
    private static String marker(FishboneDEntity entity) {
        if (entity.getCustomName() == null) return null;
        String[] values = entity.getCustomName().getString().split("\\|", -1);
        return values.length >= 2 && values[0].equals("Fishbone QA") ? values[1] : null;
    }

    /**
     * Reads a required system property as an absolute normalized path, failing when it is blank or
     * absent.
     */
    private static Path path(String key) {
        String value = System.getProperty(key, "");
        require(!value.isBlank(), "Missing " + key);
        return Path.of(value).toAbsolutePath().normalize();
    }

    private static void releaseMovement(Minecraft mc) {
        // Options can still be null early in client startup, so the method returns without
        // touching the keys.
        if (mc.options == null) return;
        mc.options.keyRight.setDown(false);
        mc.options.keyUp.setDown(false);
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
    }

    /**
     * Every check goes through here; the IllegalStateException it throws reaches finish from the
     * tick handler or renderingFailure from a hook.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
