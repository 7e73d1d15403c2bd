/*
 * Runs a client-side audit, switched on by system properties, that follows test phases published
 * by the server on a marked Acidwire and checks what the client really renders. The tick handler
 * creates one Run for the process; it checks identity and a marker file, then on each tick reads
 * the phase from the first marked Acidwire's custom name, aims the camera, toggles hitbox debug,
 * checks the captured player's HUD and takes screenshots. The renderer calls observe and
 * observePosition during drawing; they add evidence to the Run's frames map under the key
 * "phase:entityId:clip" and keep the first exception in renderingFailure, which the next tick
 * rethrows. At "done" or "expected_logout" the Run checks the gathered counts and writes a JSON
 * report; a failed run writes "failed" and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.entity.AcidwireRenderState;
import net.mcreator.bleachcraft.client.render.entity.AcidwireRenderer;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/// Correlates real gameplay callbacks with Acidwire rendering during the
/// disposable gameplay harness.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class AcidwireClientAudit {
    /**
     * Read once when the class loads; when false, every entry point returns at once and no Run is
     * ever created.
     */
    public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.acidwireNetworkAudit") || Boolean.getBoolean("bleachcraft.acidwireIntegratedAudit");
    /**
     * The trimmed contents of the file named by bleachcraft.acidwireNetworkMarker must equal this
     * text, or Run construction fails.
     */
    public static final String MARKER = "BleachCraft isolated Acidwire network audit v1";
    /**
     * The one Run for this client process, shared between the tick handler and the render
     * callbacks; the callbacks do nothing before it exists or after it is finished.
     */
    private static Run active;
    /**
     * Holds the first exception thrown inside a render callback instead of letting it escape the
     * renderer; once set, the callbacks stop collecting and the next tick rethrows it wrapped.
     */
    private static Throwable renderingFailure;
    private AcidwireClientAudit() {}

    /**
     * Runs after every client tick. Construction sits inside the try, so a failing constructor
     * (wrong identity, missing marker) leaves active null; that case is logged and the client
     * stopped here, since there is no Run whose finish could write a report.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        var client = Minecraft.getInstance();
        try {
            if (active == null) active = new Run();
            active.tick(client);
        } catch (Throwable failure) {
            if (active != null) active.finish(client, failure);
            else {
                BleachcraftMod.LOGGER.error("Acidwire client fixture failed", failure);
                client.stop();
            }
        }
    }

    /**
     * Called for each rendered Acidwire frame and skips entities without a QA marker. Each bone of
     * the shared pose must have a snapshot (orElseThrow otherwise), and the largest distance
     * between the rendered and authored rotation triples must stay under 1e-5. The frame is then
     * added to the Evidence for its phase, entity and clip.
     */
    public static void observe(BakedGeoModel model, BoneSnapshots snapshots, AcidwireRenderState state) {
        if (!ENABLED || active == null || active.finished || renderingFailure != null) return;
        try {
            var client = Minecraft.getInstance();
            // The entity is found by the id carried in the render state; nothing is recorded while
            // no level is loaded or the id is not an Acidwire.
            if (client.level == null || !(client.level.getEntity(state.entityId) instanceof AcidwireEntity entity)) return;
            var phase = marker(entity);
            if (phase == null) return;
            require(!model.isMissingno() && model.getBone("root").isPresent(), "Missing Acidwire model/root");
            var maximumError = 0.0D;
            for (var entry : state.pose.bones().entrySet()) {
                BoneSnapshot snapshot = snapshots.get(entry.getKey()).orElseThrow();
                NumericPoseSampler.BonePose authored = entry.getValue();
                // Rotations are compared as 3D vectors, so the error is the Euclidean distance
                // over all three axes together.
                maximumError = Math.max(maximumError, new Vec3(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ()).distanceTo(authored.rotation()));
            }
            require(maximumError < 1.0E-5D, "Rendered bone rotations differ from shared numerical pose: " + maximumError);
            if (entity.isDeadOrDying()) {
                var overlay = state.getGeckolibData(DataTickets.PACKED_OVERLAY);
                // The upper 16 bits of the packed overlay hold the hurt component; a dying
                // Acidwire must carry the no-hurt value OverlayTexture.v(false), not the red tint.
                require(overlay != null && (overlay >>> 16) == OverlayTexture.v(false), "Vanilla death red overlay remains");
            }
            // Both eye bones must get packed light with block and sky light at 15 even when given
            // 0, while the head must keep the 0 it was given.
            require(AcidwireRenderer.lightForBone("right_eye", 0) == 0xf000f0
                    && AcidwireRenderer.lightForBone("left_eye", 0) == 0xf000f0
                    && AcidwireRenderer.lightForBone("head", 0) == 0, "Eye/full-body emissive isolation failed");

            // The same key format is rebuilt by observePosition, and tick finds entries by their
            // "phase:" prefix, so the three must stay in step.
            var key = phase + ":" + entity.getId() + ":" + state.animationClip;
            // firstSeconds is fixed by the first frame of a key; later frames update only the
            // last-seen fields.
            var aggregate = active.frames.computeIfAbsent(key, ignored -> new Evidence(state.animationClip, state.animationSeconds));
            aggregate.frames++;
            aggregate.lastSeconds = state.animationSeconds;
            aggregate.lastStartTick = entity.animationStartTick();
            aggregate.maxPoseError = Math.max(aggregate.maxPoseError, maximumError);
            aggregate.hitboxRegions = Math.max(aggregate.hitboxRegions, state.debugRegions.size());
            // Debug regions are present only while hitbox rendering is on; then exactly seven must
            // be reported.
            if (!state.debugRegions.isEmpty()) require(state.debugRegions.size() == 7, "Fine-grained hitboxes returned");
            // Counts pursuit frames whose render yaw differs from the locked body yaw after
            // wrapping into -180..180; for example 359.9 against -0.1 wraps to 0 and is not
            // counted. The done check needs at least 3.
            if (phase.equals("pursuit_native_motion") && Math.abs(Mth.wrapDegrees(state.poseYaw - entity.lockedBodyYaw())) > 0.001D) {
                active.interpolatedPursuitFrames++;
            }
            if (phase.startsWith("visual_")) {
                // Acidwires of the same phase and clip with different server
                // start ticks should show different animation clocks.
                for (var other : active.frames.entrySet()) {
                    var evidence = other.getValue();
                    // Only other entries of the same phase and clip with at least 3 frames count;
                    // the gap between their last seconds and this frame's seconds feeds the
                    // maximum, which the done check needs above 0.2.
                    if (!other.getKey().equals(key) && other.getKey().startsWith(phase + ":")
                            && evidence.frames >= 3 && evidence.clip.equals(state.animationClip)
                            && evidence.lastStartTick != aggregate.lastStartTick) {
                        active.maxIndependentClockDifference = Math.max(active.maxIndependentClockDifference,
                                Math.abs(evidence.lastSeconds - state.animationSeconds));
                    }
                }
            }
        } catch (Throwable failure) {
            // The rendering thread carries on; tick turns this into a failed run.
            renderingFailure = failure;
        }
    }

    /// Compares a rendered bone pivot with the shared pose's world point for
    /// the same bone.
    public static void observePosition(GeoBone bone, Matrix4f matrix,
            AcidwireRenderState state) {
        // Checks only the five named contact bones, and only when the render state carries the
        // entity's base pose matrix.
        if (!ENABLED || active == null || active.finished || renderingFailure != null || state.auditEntityPose == null
                || !Set.of("head", "left_hand", "right_hand", "left_forearm", "right_forearm").contains(bone.name())) {
            return;
        }
        try {
            Entity entity = Minecraft.getInstance().level.getEntity(state.entityId);
            if (!(entity instanceof AcidwireEntity acidwire) || marker(acidwire) == null) return;
            // Multiplying the inverse of the entity's base pose by the bone matrix leaves the bone
            // transform relative to the entity origin, which is why the expected point below is
            // computed at Vec3.ZERO.
            var relativeTransform = new Matrix4f(state.auditEntityPose).invert().mul(matrix);
            // Geo pivots are in sixteenths of a block; dividing by 16 turns them into blocks to
            // match the pose's world points.
            var pivot = new Vector3f(bone.pivotX() / 16.0F, bone.pivotY() / 16.0F, bone.pivotZ() / 16.0F);
            var position = relativeTransform.transformPosition(pivot, new Vector3f());
            var expected = AcidwirePose.INSTANCE.worldPoint(state.pose, bone.name(), Vec3.ZERO, state.poseYaw);
            // Despite its name this is the full three-dimensional distance; the vertical part
            // alone is tracked as maxVerticalError.
            var horizontalError = new Vec3(position.x, position.y, position.z).distanceTo(expected);
            // May be null when observe has not yet recorded this key in this frame; then only the
            // tolerance check below applies.
            var aggregate = active.frames.get(marker(acidwire) + ":" + entity.getId() + ":" + state.animationClip);
            if (aggregate != null) {
                aggregate.worldPositionSamples++;
                aggregate.maxWorldPositionError = Math.max(aggregate.maxWorldPositionError, horizontalError);
                aggregate.maxVerticalError = Math.max(aggregate.maxVerticalError, Math.abs(position.y - expected.y));
            }
            // Tolerance of 0.003 blocks between the rendered pivot and the server's point for the
            // bone.
            require(horizontalError < 0.003D,
                    "Rendered contact position differs from server: " + bone.name()
                            + " actual=" + position + " expected=" + expected + " error=" + horizontalError);
        } catch (Throwable failure) {
            renderingFailure = failure;
        }
    }

    /**
     * Per-key aggregate that Gson serializes into the report's rendered_frames; frames is the
     * number of observed draws and lastStartTick lets visual phases tell Acidwires' clocks apart.
     */
    private static final class Evidence {
        final String clip; final double firstSeconds; double lastSeconds; double maxPoseError; int frames; int hitboxRegions; int worldPositionSamples; double maxWorldPositionError; double maxVerticalError; long lastStartTick;
        Evidence(String clip, double seconds) { this.clip = clip; lastSeconds = seconds; firstSeconds = seconds; }
    }

    /**
     * State of one audit session: identity and output settings from system properties, evidence
     * maps, counters checked at "done", and flags that make finishing, screenshots and backup
     * confirmation happen once.
     */
    private static final class Run {
        final boolean integrated = Boolean.getBoolean("bleachcraft.acidwireIntegratedAudit");
        final String endpoint = System.getProperty("bleachcraft.acidwireNetworkEndpoint", "");
        final String name = System.getProperty("bleachcraft.acidwireNetworkName", "");
        /**
         * Resolved through propertyPath, so a blank property aborts construction.
         */
        final Path output = propertyPath("bleachcraft.acidwireNetworkOutput");
        final Map<String, Evidence> frames = new LinkedHashMap<>();
        final Map<String, String> screenshots = new LinkedHashMap<>();
        /**
         * Start time in nanoseconds for the 600-second timeout in tick.
         */
        final long start = System.nanoTime();
        String phase = "waiting";
        /**
         * capturePending blocks a new screenshot until the asynchronous callback of the last one
         * has run; backupProceeded keeps the backup dialog from being confirmed twice.
         */
        boolean finished, capturePending, passed, backupProceeded;
        double maxIndependentClockDifference;
        int interpolatedPursuitFrames, capturedHudFrames, ordinaryMountHudFrames, preservedOverlayFrames;

        Run() throws Exception {
            require(integrated ? endpoint.equals("integrated") && name.equals("AcidwireQa")
                    : endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}") && Set.of("AcidwireVictim", "AcidwireObserver").contains(name),
                    "Unexpected audit identity");
            require(Files.readString(propertyPath("bleachcraft.acidwireNetworkMarker")).trim().equals(MARKER), "Missing disposable audit marker");
            Files.createDirectories(output.resolve("screenshots"));
            write("waiting", null);
        }

        void tick(Minecraft client) throws Exception {
            // Audit clients run muted with a hidden window.
            client.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0D);
            GLFW.glfwHideWindow(client.getWindow().handle());
            // After finishing, keys keep being released every tick; failed runs were already
            // stopped in finish.
            if (finished) {
                release(client);
                // A passed run stops only once the server connection is gone.
                if (passed && client.getConnection() == null) client.stop();
                return;
            }
            // 600_000_000_000 nanoseconds is 600 seconds from construction.
            require(System.nanoTime() - start < 600_000_000_000L, "Acidwire client audit timed out");
            // On a loading error screen, reflection reads its list of mod errors; the run fails if
            // any exist, otherwise the screen's next task runs to move past it.
            if (client.gui.screen() != null && client.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
                Screen error = client.gui.screen();
                var field = error.getClass().getDeclaredField("modLoadErrors");
                field.setAccessible(true);
                require(((List<?>) field.get(error)).isEmpty(), "Mod loading failed");
                var next = error.getClass().getDeclaredField("nextScreenTask");
                next.setAccessible(true);
                ((Runnable) next.get(error)).run();
                return;
            }
            // Integrated mode confirms the backup dialog only for the expected
            // audit world.
            if (integrated && !backupProceeded && client.gui.screen() instanceof BackupConfirmScreen screen) {
                // The configured world path must equal saves/AcidwireAudit under the game
                // directory, both made absolute and normalized, before the dialog is confirmed.
                var expected = propertyPath("bleachcraft.acidwireClientAuditWorld");
                require(expected.equals(client.gameDirectory.toPath().resolve("saves/AcidwireAudit").toAbsolutePath().normalize()),
                        "Unexpected integrated audit world");
                var listener = screen.getClass().getDeclaredField("onProceed");
                listener.setAccessible(true);
                // Set before proceeding so later ticks that still see the screen do not confirm
                // again.
                backupProceeded = true;
                ((BackupConfirmScreen.Listener) listener.get(screen)).proceed(true, false);
                return;
            }
            // Render-thread failures surface here and reach finish through the tick handler's
            // catch.
            if (renderingFailure != null) throw new IllegalStateException("Render evidence failed", renderingFailure);
            // Waits quietly until a world and player exist and, in network mode, a server entry is
            // set.
            if (client.level == null || client.player == null
                    || (!integrated && client.getCurrentServer() == null)) return;
            // In network mode the server entry's address must match the endpoint text exactly.
            require((integrated ? client.getSingleplayerServer() != null : endpoint.equals(client.getCurrentServer().ip))
                    && name.equals(client.player.getScoreboardName()), "Wrong server/identity");
            // Screens are closed, focus pause turned off and keys released every tick, so keys are
            // only held on ticks where the capture branch presses them again.
            client.gui.setScreen(null);
            client.options.pauseOnLostFocus = false;
            release(client);

            // Takes the first marked Acidwire in rendering order; with several marked, only that
            // one sets the phase.
            AcidwireEntity entity = null;
            for (Entity candidate : client.level.entitiesForRendering()) {
                if (candidate instanceof AcidwireEntity acidwire && marker(acidwire) != null) {
                    entity = acidwire;
                    break;
                }
            }
            if (entity == null) return;
            phase = marker(entity);
            if (phase.equals("failed")) throw new IllegalStateException("Server fixture failed");
            // Only the victim expects a logout, and it must be riding when the announcement
            // arrives and have rendered evidence.
            if (phase.equals("expected_logout") && name.equals("AcidwireVictim")) {
                require(client.player.isPassenger(), "Expected logout announcement arrived without actual captured player");
                require(!frames.isEmpty(), "No native render evidence before expected logout");
                finish(client, null);
                return;
            }
            // The combat audit checks its own totals and returns; otherwise the observer must show
            // every clip rendered, independent clocks and pursuit interpolation.
            if (phase.equals("done")) {
                if (Boolean.getBoolean("bleachcraft.acidwireCombatFixAudit")) {
                    require(!frames.isEmpty(), "No rendered combat poses");
                    // More than 100 rendered world-position checks must have been made across all
                    // keys.
                    require(frames.values().stream().mapToInt(value -> value.worldPositionSamples).sum() > 100,
                            "Missing rendered world-position checks");
                    if (name.equals("AcidwireVictim") || integrated) require(capturedHudFrames >= 10, "Missing captured HUD checks");
                    if (Boolean.getBoolean("bleachcraft.acidwireGrabHudAudit") && (name.equals("AcidwireVictim") || integrated)) {
                        require(ordinaryMountHudFrames >= 3, "Normal riding prompt was not observed");
                        require(preservedOverlayFrames >= 10, "Unrelated action-bar message was not preserved");
                    }
                    finish(client, null);
                    return;
                }
                if (name.equals("AcidwireObserver")) {
                    for (var clip : AcidwirePose.INSTANCE.clipNames()) {
                        // Each clip needs a visual_<clip> key with at least 3 frames.
                        require(frames.entrySet().stream().anyMatch(frame -> frame.getKey().startsWith("visual_" + clip + ":") && frame.getValue().frames >= 3),
                                "Clip was not actually rendered: " + clip);
                    }
                }
                if (name.equals("AcidwireObserver")) {
                    require(maxIndependentClockDifference > 0.2D, "Two actually rendered Acidwires did not demonstrate independent server clocks");
                    require(interpolatedPursuitFrames >= 3, "No interpolated pursuit rotations were rendered");
                }
                require(!frames.isEmpty(), "No Acidwire draws observed");
                finish(client, null);
                return;
            }

            // Hitbox debug rendering is on only for these static phases.
            var hitboxes = phase.startsWith("visual_idle") || phase.startsWith("visual_walk")
                    || phase.startsWith("visual_spawn") || phase.equals("breakout_armor")
                    || phase.equals("armored_grab_armor");
            // toggleStatus flips the setting, so it is called only when the current state differs
            // from the wanted one.
            if (client.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != hitboxes) {
                client.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
            }
            // Aim the camera at a point four blocks above the Acidwire.
            var cameraTarget = entity.position().add(0.0D, 4.0D, 0.0D);
            var cameraVector = cameraTarget.subtract(client.player.getEyePosition());
            // atan2(-x, z) gives a yaw where 0 faces +Z; a target straight along +X gives -90
            // degrees. The pitch is negated because negative pitch looks up.
            client.player.setYRot((float) Math.toDegrees(Math.atan2(-cameraVector.x, cameraVector.z)));
            client.player.setXRot((float) -Math.toDegrees(Math.atan2(cameraVector.y, cameraVector.horizontalDistance())));

            // While the victim (or the integrated player) is held in a grab phase, it checks that
            // the vehicle is an Acidwire, that no mount hearts or dismount prompt are shown, and
            // then holds inputs.
            if ((name.equals("AcidwireVictim") || integrated)
                    && (phase.startsWith("grab") || phase.startsWith("armored_grab_")) && client.player.isPassenger()) {
                require(client.player.getVehicle() instanceof AcidwireEntity, "Unexpected grab owner");
                // The private HUD method is called by reflection and must report 0 vehicle hearts
                // for the Acidwire.
                var hearts = Hud.class.getDeclaredMethod("getVehicleMaxHearts", LivingEntity.class);
                hearts.setAccessible(true);
                require((Integer) hearts.invoke(client.gui.hud, client.player.getVehicle()) == 0,
                        "Captured player sees mount hearts");
                var overlayField = Hud.class.getDeclaredField("overlayMessageString");
                overlayField.setAccessible(true);
                var timeField = Hud.class.getDeclaredField("overlayMessageTime");
                timeField.setAccessible(true);
                var overlay = (Component) overlayField.get(client.gui.hud);
                // Passes when the action-bar message has expired or is not the mount prompt.
                require(timeField.getInt(client.gui.hud) <= 0 || !mountPrompt(overlay),
                        "Captured player sees dismount prompt");
                if (Boolean.getBoolean("bleachcraft.acidwireGrabHudAudit")) {
                    // The third field of the marker name holds the grab's start tick.
                    var startedAt = Long.parseLong(entity.getCustomName().getString().split("\\|")[2]);
                    var held = client.level.getGameTime() - startedAt;
                    // Only from 13 to 40 ticks after the grab start must the earlier action-bar
                    // text still be shown.
                    if (held >= 13L && held <= 40L) {
                        require(timeField.getInt(client.gui.hud) > 0 && overlay != null
                                        && overlay.getString().equals("Acidwire HUD audit"),
                                "Grab erased another action-bar message");
                        preservedOverlayFrames++;
                    }
                }
                capturedHudFrames++;
                // Hold forward, jump, sneak and attack while captured.
                client.options.keyUp.setDown(true);
                client.options.keyJump.setDown(true);
                client.options.keyShift.setDown(true);
                client.options.keyAttack.setDown(true);
            }
            if (phase.equals("ordinary_mount_hud") && client.player.isPassenger()
                    && (name.equals("AcidwireVictim") || integrated)) {
                var overlayField = Hud.class.getDeclaredField("overlayMessageString");
                overlayField.setAccessible(true);
                // An ordinary mount must keep the vanilla dismount prompt, unlike the grab.
                require(mountPrompt((Component) overlayField.get(client.gui.hud)),
                        "Normal mount lost its dismount prompt");
                ordinaryMountHudFrames++;
            }
            // Copied because phase is a mutable field and the lambda below needs a fixed value.
            var observedPhase = phase;
            var screenshotName = phase;
            // Screenshot names are qualified by breakout phase, clip and moment.
            if (phase.startsWith("armored_grab_") && entity.breakingOut()) {
                require(entity.grabBreakout(), "Tracked armored grab lost its synchronized identity");
                screenshotName += "_" + entity.breakoutPhase().name().toLowerCase(Locale.ROOT) + "_" + entity.animationClip();
            }
            if (phase.startsWith("breakout_") && entity.breakingOut()) {
                screenshotName += "_" + entity.breakoutPhase().name().toLowerCase(Locale.ROOT);
            }
            if (phase.startsWith("breakout_") && entity.animationClip().startsWith("rush_")) {
                screenshotName += "_" + entity.animationClip();
            }
            if (phase.startsWith("claw_aim_") && entity.animationClip().startsWith("claw_")) {
                // A claw frame counts as contact between 0.35 and 0.60 seconds into the clip.
                var animationSeconds = entity.animationSeconds(0.0F);
                if (animationSeconds >= 0.35D && animationSeconds <= 0.60D) screenshotName += "_contact";
            }
            if (phase.startsWith("grab") && client.player.isPassenger()) screenshotName += "_held_hud";
            if (name.equals("AcidwireObserver")) {
                // The observer names a frame late or bite only once evidence for that phase and
                // clip reached the given seconds; for death that is 0.20 s before the clip ends.
                if (phase.equals("visual_death") && lateFrame(phase, "death", AcidwirePose.INSTANCE.durationSeconds("death") - 0.20D)) screenshotName += "_late";
                else if (phase.equals("visual_grab_eat") && lateFrame(phase, "grab_eat", 2.20D)) screenshotName += "_bite";
                else if (phase.equals("grab_network_native_bite_release") && lateFrame(phase, "grab_eat", 2.20D)) screenshotName += "_bite";
            }
            final var captureName = screenshotName;
            // A phase counts as rendered once any of its keys has at least 4 frames.
            var rendered = frames.entrySet().stream().anyMatch(frame -> frame.getKey().startsWith(observedPhase + ":") && frame.getValue().frames >= 4);
            // Each name is captured once; non-observer clients skip visual_ phases.
            if (rendered && !capturePending && !screenshots.containsKey(captureName) && (name.equals("AcidwireObserver") || !phase.startsWith("visual_"))) {
                capturePending = true;
                // The screenshot is written under output/screenshots; the callback goes through
                // client.execute so the checks and state changes run on the client thread.
                Screenshot.grab(output.toFile(), captureName + ".png", client.gameRenderer.mainRenderTarget(), 1, component -> client.execute(() -> {
                    try {
                        var file = output.resolve("screenshots").resolve(captureName + ".png");
                        require(Files.isRegularFile(file) && Files.size(file) > 0L, "Screenshot absent");
                        screenshots.put(captureName, file.toString());
                        capturePending = false;
                        // Writes "running", or the final status if the run finished while the
                        // capture was pending.
                        write(finished ? passed ? "passed" : "failed" : "running", null);
                    } catch (Throwable failure) {
                        finish(client, failure);
                    }
                }));
            }
        }

        /**
         * True when any key of the phase with the given clip has its last seen seconds at or past
         * the threshold.
         */
        boolean lateFrame(String expectedPhase, String clip, double seconds) {
            return frames.entrySet().stream().anyMatch(frame -> frame.getKey().startsWith(expectedPhase + ":")
                    && frame.getValue().clip.equals(clip) && frame.getValue().lastSeconds >= seconds);
        }

        /**
         * Runs once; a passed run is not stopped here but by tick after the connection drops.
         */
        void finish(Minecraft client, Throwable failure) {
            if (finished) return;
            finished = true;
            passed = failure == null;
            release(client);
            // A write error is only logged, so a failed run still stops the client.
            try { write(passed ? "passed" : "failed", failure); } catch (Exception error) { BleachcraftMod.LOGGER.error("Cannot write Acidwire client audit", error); }
            if (!passed) client.stop();
        }

        /**
         * Overwrites the single JSON report each time; LinkedHashMap keeps the fields in insertion
         * order.
         */
        void write(String status, Throwable failure) throws Exception {
            var report = new LinkedHashMap<String, Object>();
            report.put("status", status); report.put("username", name); report.put("endpoint", endpoint); report.put("phase", phase);
            report.put("rendered_frames", frames); report.put("screenshots", screenshots);
            report.put("maximum_independent_clock_difference_seconds", maxIndependentClockDifference);
            report.put("interpolated_pursuit_frames", interpolatedPursuitFrames);
            report.put("captured_hud_frames", capturedHudFrames);
            report.put("ordinary_mount_hud_frames", ordinaryMountHudFrames);
            report.put("preserved_overlay_frames", preservedOverlayFrames);
            report.put("masterVolume", Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER));
            report.put("windowHidden", GLFW.glfwGetWindowAttrib(Minecraft.getInstance().getWindow().handle(),
                    GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE);
            report.put("scope", (integrated ? "Integrated single-player client" : "Two real loopback clients")
                    + "; shared numerical pose applied by actual renderer. visual_* scenes are explicit server-published authored-pose fixtures; other phases are native gameplay.");
            if (failure != null) report.put("failure", failure.toString());
            Files.writeString(output.resolve("acidwire-client-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
        }

        /**
         * True only for a translatable message with the key "mount.onboard".
         */
        private static boolean mountPrompt(Component message) {
            return message != null && message.getContents() instanceof TranslatableContents contents
                    && contents.getKey().equals("mount.onboard");
        }
    }

    /**
     * Marker names take the form "Acidwire QA|phase|...", and the phase field is returned; for
     * "Acidwire QA|grab_a|100" it returns "grab_a". The -1 limit keeps empty fields, and any other
     * name gives null.
     */
    private static String marker(AcidwireEntity entity) {
        if (entity.getCustomName() == null) return null;
        var parts = entity.getCustomName().getString().split("\\|", -1);
        return parts.length >= 2 && parts[0].equals("Acidwire QA") ? parts[1] : null;
    }

    /**
     * Reads a required path property, failing on blank, and returns it absolute and normalized.
     */
    private static Path propertyPath(String key) {
        var value = System.getProperty(key, "");
        require(!value.isBlank(), "Missing " + key);
        return Path.of(value).toAbsolutePath().normalize();
    }

    /**
     * Clears the four inputs that the capture branch holds down.
     */
    private static void release(Minecraft client) {
        client.options.keyUp.setDown(false); client.options.keyJump.setDown(false); client.options.keyShift.setDown(false); client.options.keyAttack.setDown(false);
    }

    /**
     * Throws IllegalStateException with the message when the condition is false; callers rely on
     * this to fail the run.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
}
