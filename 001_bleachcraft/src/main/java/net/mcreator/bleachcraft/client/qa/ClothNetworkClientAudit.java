/*
 * Drives a real multiplayer client through a fixed sequence of outfit phases and records whether
 * the cloth renderer kept up. When the audit system property is set, a client-tick listener and a
 * frame-flip listener are registered, and both share the static `run` and `finished` state. Each
 * tick, `Run` checks the connection, username and partner distance, and checks that both players'
 * rendered wearables match the current phase. It then lets the players settle and drives native
 * movement inputs, while the frame listener collects trace frames and poses. Three screenshots per
 * phase trigger the counter and continuity checks, a JSON write and the next phase; `finish`
 * writes the final report.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.ClothFrameTrace;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Drives one genuine client through shared server wearables. */
public final class ClothNetworkClientAudit {
    /**
     * The marker file must contain exactly this text after trimming, or the `Run` constructor
     * throws and no audit runs.
     */
    public static final String MARKER_CONTENT = "BleachCraft isolated cloth network audit v1";

    /**
     * Shared pretty-printing serializer for the per-phase frame traces and the main report.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The id names the screenshot and trace files, and `gear` maps each of the two usernames to
     * the exact set of wearable ids expected on it; an empty set means the player must have no
     * cloth sessions at capture time.
     */
    private record Phase(String id, Map<String, Set<String>> gear) {
    }

    /**
     * Created lazily on the first client tick, so the system properties and marker file are read
     * then; if the constructor throws, this stays null and `tick` stops the client directly.
     */
    private static Run run;
    /**
     * Set once, either by `finish` or by a failed construction, after which both listeners do no
     * further audit work.
     */
    private static boolean finished;

    private ClothNetworkClientAudit() {
    }

    /**
     * Listeners are added to the NeoForge game bus only when the boolean system property is true;
     * frame tracing is switched on with the argument 512 here and off again in `finish` with the
     * same argument.
     */
    public static void register(IEventBus ignored) {
        if (Boolean.getBoolean("bleachcraft.clothNetworkAudit")) {
            NeoForge.EVENT_BUS.addListener(ClothNetworkClientAudit::tick);
            NeoForge.EVENT_BUS.addListener(ClothNetworkClientAudit::frame);
            ClothFrameTrace.configure(true, 512);
        }
    }

    /**
     * Both trace queues are drained on every frame, before the early return, so data buffered
     * during warm-up or after completion is discarded rather than leaking into the next measured
     * window.
     */
    private static void frame(FlipFrameEvent ignored) {
        var frames = ClothFrameTrace.drain();
        var poses = ClothFrameTrace.drainQa();
        // Recording starts only past 40 stable ticks, the same point where `tick` begins driving
        // motion.
        if (finished || run == null || run.stableTicks <= 40) {
            return;
        }
        // A pose is kept only if a frame with the same id was drained in this same call; poses
        // whose frame arrives in another drain are dropped.
        var accepted = frames.stream()
                .map(ClothFrameTrace.Frame::frameId)
                .collect(java.util.stream.Collectors.toSet());
        for (var pose : poses) {
            if (accepted.contains(pose.frameId())) {
                // Each list is capped at 60,000 entries; hitting the cap sets `traceOverflow`,
                // which `capture` reports as an error, so the data is never truncated silently.
                if (run.poseFrames.size() < 60_000) {
                    run.poseFrames.add(pose);
                } else {
                    run.traceOverflow = true;
                }
            }
        }
        for (ClothFrameTrace.Frame frame : frames) {
            // Every frame feeds the continuity window with the current expected remote draw keys,
            // even after `traceFrames` is full.
            run.continuous.accept(frame, run.expectedRemoteDraws);
            if (run.traceFrames.size() < 60_000) {
                run.traceFrames.add(frame);
            } else {
                run.traceOverflow = true;
            }
        }
    }

    /**
     * After `finish`, a successful run waits until the server connection has closed before
     * stopping the client, while a failed run has already been stopped inside `finish`. Any
     * exception thrown while constructing or ticking the run ends it as a failure.
     */
    private static void tick(ClientTickEvent.Post ignored) {
        var minecraft = Minecraft.getInstance();
        if (finished) {
            if (run != null && run.completedSuccessfully && minecraft.getConnection() == null) {
                minecraft.stop();
            }
            return;
        }
        try {
            if (run == null) {
                run = new Run();
            }
            run.tick(minecraft);
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.error("Cloth network audit failed", failure);
            // A null `run` means construction failed, so there is no report writer and the client
            // is simply stopped.
            if (run != null) {
                run.finish(minecraft, failure);
            } else {
                finished = true;
                minecraft.stop();
            }
        }
    }

    private static final class Run {
        /**
         * Both properties default to an empty string, which the constructor's endpoint pattern and
         * username check reject.
         */
        private final String endpoint = System.getProperty("bleachcraft.clothNetworkEndpoint", "");
        private final String username = System.getProperty("bleachcraft.clothNetworkName", "");
        private final Path output = requiredPath("bleachcraft.clothNetworkOutput");
        private final Path marker = requiredPath("bleachcraft.clothNetworkMarker");
        /**
         * Start time for the 20-minute limit enforced at the top of `tick`.
         */
        private final long started = System.nanoTime();
        private final List<Map<String, Object>> results = new ArrayList<>();
        private final List<Map<String, Object>> observations = new ArrayList<>();
        private final List<String> screenshots = new ArrayList<>();
        private final List<ClothFrameTrace.Frame> traceFrames = new ArrayList<>();
        /**
         * Replaced with a fresh window each time a stable window restarts, so continuity is judged
         * only within one uninterrupted phase window.
         */
        private ClothFrameTrace.Window continuous = new ClothFrameTrace.Window();
        private boolean traceOverflow;
        /**
         * Empty until the first tick on which both players match their phase gear; refreshed on
         * every such tick from the partner player.
         */
        private Set<String> expectedRemoteDraws = Set.of();
        private final List<ClothFrameTrace.CapturedPose> poseFrames = new ArrayList<>();
        /**
         * Per-phase counts of ticks on which `observeMotion` confirmed the behaviour, kept
         * separately for the local player and the received remote player; each of nine motion
         * names needs at least 3 in both maps.
         */
        private final Map<String, Long> localMotionTicks = new java.util.LinkedHashMap<>();
        private final Map<String, Long> remoteMotionTicks = new java.util.LinkedHashMap<>();
        private final List<Map<String, Object>> motionTransitions = new ArrayList<>();
        private Vec3 priorLocal;
        private Vec3 priorRemote;
        private float priorLocalYaw;
        private float priorRemoteYaw;
        /**
         * The last motion phase name, so that a transition is logged only once, when the name
         * changes.
         */
        private String previousMotion = "";
        /**
         * Direction flag with hysteresis between 6 and 9 blocks; see `nativeMotion`.
         */
        private boolean approaching = true;
        /**
         * Zero means the measured (input-driving) part of the window has not begun yet.
         */
        private long measuredStarted;
        /**
         * Phases run in this order: `swapped` moves different garments onto both players and
         * trades the captain items, and `alpha_unequipped` leaves ClothAlpha with no renderable
         * wearables.
         */
        private final List<Phase> phases = List.of(
                new Phase("initial", Map.of(
                        "ClothAlpha", Set.of(
                                "shihakusho_kimono", "shihakusho_hakama", "sixth_div_captain"
                        ),
                        "ClothBeta", Set.of(
                                "shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama", "fifth_div_captain"
                        )
                )),
                new Phase("swapped", Map.of(
                        "ClothAlpha", Set.of(
                                "shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama", "fifth_div_captain"
                        ),
                        "ClothBeta", Set.of(
                                "shihakusho_sleeveless", "shihakusho_soifon_hakama", "sixth_div_captain"
                        )
                )),
                new Phase("alpha_unequipped", Map.of(
                        "ClothAlpha", Set.of(),
                        "ClothBeta", Set.of(
                                "shihakusho_sleeveless", "shihakusho_soifon_hakama", "sixth_div_captain"
                        )
                ))
        );

        /**
         * Index into `phases`; equal to the list size once every phase has passed.
         */
        private int phaseIndex;
        /**
         * Consecutive ticks on which both players were present, in range and matched their gear.
         * Any interruption resets it to 0, which restarts the whole window.
         */
        private int stableTicks;
        private boolean connected;
        /**
         * True from the screenshot request until its callback runs; while true, `tick` neither
         * advances `stableTicks` nor changes inputs.
         */
        private boolean capturing;
        private boolean completedSuccessfully;
        /**
         * Telemetry snapshot taken on the first tick of the current window; counter checks compare
         * against it.
         */
        private Map<String, Object> baseline;

        private Run() throws Exception {
            if (!endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}")) {
                throw new IllegalArgumentException("Audit endpoint must be explicit 127.0.0.1:<port>");
            }
            int port = Integer.parseInt(endpoint.substring(endpoint.indexOf(':') + 1));
            if (port < 1024 || port > 65_535) {
                throw new IllegalArgumentException("Audit port must be 1024..65535");
            }
            if (!Set.of("ClothAlpha", "ClothBeta").contains(username)) {
                throw new IllegalArgumentException("Unexpected network audit username");
            }
            if (!Files.readString(marker).trim().equals(MARKER_CONTENT)) {
                throw new IllegalStateException("Missing isolated network audit marker");
            }
            Files.createDirectories(output.resolve("screenshots"));
            writeReport("waiting_for_connection", null);
        }

        /**
         * Checks happen in order: timeout, integrated server, connection state, endpoint,
         * username, one-time setup, phase completion, and then the per-tick window logic.
         */
        private void tick(Minecraft minecraft) throws Exception {
            // 20 × 60 × 10^9 nanoseconds is 20 minutes since `Run` was built.
            if (System.nanoTime() - started > 20L * 60L * 1_000_000_000L) {
                throw new IllegalStateException("Cloth network audit exceeded 20 minutes");
            }
            if (minecraft.getSingleplayerServer() != null) {
                throw new IllegalStateException("Network audit refuses integrated servers");
            }
            // Before the first connection, the method just waits; once `connected` is set, losing
            // the player, level or connection fails the audit.
            if (minecraft.player == null || minecraft.level == null || minecraft.getConnection() == null) {
                if (connected) {
                    throw new IllegalStateException("Network audit disconnected before completion");
                }
                return;
            }
            ServerData server = minecraft.getCurrentServer();
            // The stored server address must equal the configured endpoint string exactly,
            // character for character.
            if (server == null || !endpoint.equals(server.ip)) {
                throw new IllegalStateException("Refusing unexpected endpoint");
            }
            if (!minecraft.player.getScoreboardName().equals(username)) {
                throw new IllegalStateException("Connected username does not match fixture");
            }
            // One-time setup on the first connected tick: no pausing when the window loses focus,
            // first-person camera, and the HUD hidden.
            if (!connected) {
                connected = true;
                minecraft.options.pauseOnLostFocus = false;
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
                if (!minecraft.gui.hud.isHidden()) {
                    minecraft.gui.hud.toggle();
                }
                writeReport("waiting_for_initial", null);
            }
            if (phaseIndex >= phases.size()) {
                finish(minecraft, null);
                return;
            }

            // Closes any open screen and keeps the GLFW window hidden on every tick, so menus or
            // focus changes cannot interrupt the input driving.
            minecraft.gui.setScreen(null);
            long window = minecraft.getWindow().handle();
            if (GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) != 0) {
                GLFW.glfwHideWindow(window);
            }

            // Keys the map by scoreboard name, restricted to the two fixture names; a size other
            // than 2 means the partner is not yet received, so the window restarts.
            Map<String, AbstractClientPlayer> players = minecraft.level.players().stream()
                    .filter(player -> Set.of("ClothAlpha", "ClothBeta").contains(player.getScoreboardName()))
                    .collect(java.util.stream.Collectors.toMap(Player::getScoreboardName, player -> player));
            if (players.size() != 2) {
                releaseInput(minecraft);
                stableTicks = 0;
                return;
            }

            String otherName = username.equals("ClothAlpha") ? "ClothBeta" : "ClothAlpha";
            AbstractClientPlayer other = players.get(otherName);
            double dx = other.getX() - minecraft.player.getX();
            double dz = other.getZ() - minecraft.player.getZ();
            // Horizontal distance only; height differences from jumping are ignored.
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Before recording begins, a distance outside 2 to 12 blocks just restarts the window;
            // after 40 stable ticks it is a failure, because measured data would then lose sight
            // of the partner.
            if (distance < 2.0 || distance > 12.0) {
                releaseInput(minecraft);
                if (stableTicks > 40) {
                    throw new IllegalStateException("Network actor left the bounded visible partner distance");
                }
                stableTicks = 0;
                return;
            }

            // Faces the partner: yaw is atan2(-dx, dz) in degrees. For example, a partner straight
            // along +z (dx 0, dz 5) gives 0°, and one along +x (dx 5, dz 0) gives −90°. The pitch
            // of 8° tilts the view slightly downward.
            minecraft.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            minecraft.player.setXRot(8.0F);

            Phase phase = phases.get(phaseIndex);
            Map<String, Object> received = new LinkedHashMap<>();
            // Any player whose renderable wearables differ from the phase's set resets the window,
            // so a server-side outfit change restarts counting. Matching players are recorded as
            // received-state evidence.
            for (var entry : players.entrySet()) {
                HumanoidPlayerRenderSnapshot snapshot = HumanoidPlayerRenderSnapshot.capture(entry.getValue());
                Set<String> gear = snapshot.renderableWearables().stream()
                        .map(HumanoidPlayerRenderSnapshot.WearableState::id)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
                if (!gear.equals(phase.gear().get(entry.getKey()))) {
                    releaseInput(minecraft);
                    stableTicks = 0;
                    return;
                }
                received.put(entry.getKey(), Map.of(
                        "uuid", entry.getValue().getUUID().toString(),
                        "entityId", entry.getValue().getId(),
                        "gear", gear,
                        "female", snapshot.female(),
                        "local", entry.getValue() == minecraft.player,
                        "position", List.of(entry.getValue().getX(), entry.getValue().getY(), entry.getValue().getZ())
                ));
            }
            expectedRemoteDraws = ClothClientAudit.expectedDraws(other, "WORLD");
            // While a screenshot is pending, the tick returns before incrementing, so the
            // screenshot threshold cannot be passed twice.
            if (capturing) {
                return;
            }
            // The post-increment runs this block when the count goes from 0 to 1, resetting every
            // per-window collection, the trace, and the prior positions and yaws used for motion
            // deltas.
            if (stableTicks++ == 0) {
                baseline = BleachClothClient.telemetry();
                continuous = new ClothFrameTrace.Window();
                traceFrames.clear();
                poseFrames.clear();
                traceOverflow = false;
                ClothFrameTrace.reset();
                localMotionTicks.clear();
                remoteMotionTicks.clear();
                motionTransitions.clear();
                previousMotion = "";
                measuredStarted = 0L;
                approaching = true;
                priorLocal = minecraft.player.position();
                priorRemote = other.position();
                priorLocalYaw = minecraft.player.getYRot();
                priorRemoteYaw = other.getYRot();
                ClothFrameTrace.configurePoseCapture(true, "", ClothClientAudit.poseKeyLimit());
            }
            // Ticks 1 to 40 let the scene settle with all inputs released; from tick 41, motion is
            // driven and frames are recorded.
            if (stableTicks > 40) {
                if (measuredStarted == 0L) {
                    measuredStarted = System.nanoTime();
                }
                nativeMotion(minecraft, other, distance);
            } else {
                releaseInput(minecraft);
            }
            // With n screenshots taken, the next one is due at 40 + (n+1)×400 ticks, so the three
            // screenshots fall at 440, 840 and 1240 stable ticks.
            if (stableTicks < 40 + (screenshots.size() + 1) * 400) {
                return;
            }
            capture(minecraft, phase, received, players);
        }

        /**
         * The motion phase comes from the server game time, which both clients receive, so both
         * clients follow the same schedule.
         */
        private void nativeMotion(Minecraft minecraft, AbstractClientPlayer other, double distance) {
            long time = minecraft.level.getGameTime();
            String phase = ClothClientAudit.networkMotionPhase(time);
            if (!phase.equals(previousMotion)) {
                motionTransitions.add(Map.of("phase", phase, "serverGameTime", time, "atNanos", System.nanoTime()));
                previousMotion = phase;
            }
            // Hysteresis: running forward continues until the partner is within 6 blocks, then
            // running backward until beyond 9; between 6 and 9 the direction is kept.
            if (distance < 6.0) {
                approaching = false;
            } else if (distance > 9.0) {
                approaching = true;
            }
            minecraft.options.keyUp.setDown(phase.equals("run") && approaching);
            minecraft.options.keyDown.setDown(phase.equals("run") && !approaching);
            // Walking strafes in 20-tick blocks: game time 45 gives 45/20 = 2, which is even, so
            // left; game time 65 gives 3, so right.
            minecraft.options.keyLeft.setDown(phase.equals("walk") && time / 20L % 2L == 0L);
            minecraft.options.keyRight.setDown(phase.equals("walk") && time / 20L % 2L != 0L);
            minecraft.options.keyShift.setDown(phase.equals("crouch"));
            // Jump is held for ticks 5 to 8 of every 40-tick cycle, four ticks in all.
            minecraft.options.keyJump.setDown(phase.equals("jump") && time % 40L >= 5L && time % 40L < 9L);
            minecraft.options.keySprint.setDown(phase.equals("run") && approaching);
            minecraft.player.setSprinting(phase.equals("run") && approaching);
            if (phase.equals("turn")) {
                // Turning adds up to ±12° per tick on top of the partner-facing yaw set earlier in
                // this tick.
                minecraft.player.setYRot(minecraft.player.getYRot() + (float) Math.sin(time * 0.18) * 12.0F);
            }
            // One main-hand swing every 15 ticks, when the time modulo 15 equals 1.
            if (phase.equals("sword") && time % 15L == 1L) {
                minecraft.player.swing(InteractionHand.MAIN_HAND);
            }
            // Each player's movement is judged against the previous tick's sample, and then the
            // priors are updated for the next tick.
            observeMotion(minecraft.player, priorLocal, priorLocalYaw, phase, localMotionTicks);
            observeMotion(other, priorRemote, priorRemoteYaw, phase, remoteMotionTicks);
            priorLocal = minecraft.player.position();
            priorRemote = other.position();
            priorLocalYaw = minecraft.player.getYRot();
            priorRemoteYaw = other.getYRot();
            // The local player must stay within 14 blocks of the origin on x and z and not drop
            // below y 199.9.
            if (Math.abs(minecraft.player.getX()) > 14.0
                    || Math.abs(minecraft.player.getZ()) > 14.0
                    || minecraft.player.getY() < 199.9) {
                throw new IllegalStateException("Network input left its isolated platform");
            }
        }

        /**
         * Counts a tick for the phase if the player visibly did that phase's action. Walking and
         * running need more than 0.01 of travel, with sprinting off or on respectively. The
         * default arm covers idle, stop, settle and any other name, and requires near-zero travel
         * with the player not above y 200.1.
         */
        private static void observeMotion(AbstractClientPlayer player, Vec3 previous, float previousYaw, String phase,
                Map<String, Long> observed) {
            double travel = player.position().distanceTo(previous);
            boolean happened = switch (phase) {
                case "walk" -> travel > 0.01 && !player.isSprinting();
                case "run" -> travel > 0.01 && player.isSprinting();
                case "turn" -> Math.abs(Mth.wrapDegrees(player.getYRot() - previousYaw)) > 1.0F;
                case "crouch" -> player.isCrouching();
                case "jump" -> player.getY() > 200.1;
                case "sword" -> player.swinging && player.getMainHandItem().is(BleachItems.ASAUCHI.get());
                default -> travel < 0.01 && player.getY() < 200.1;
            };
            if (happened) {
                observed.merge(phase, 1L, Long::sum);
            }
        }

        /**
         * Records the observation synchronously, then takes the screenshot asynchronously. The
         * callback is posted back to the client thread with `execute`, so it shares state safely
         * with `tick`, and any exception in it ends the run as a failure.
         */
        private void capture(Minecraft minecraft, Phase phase, Map<String, Object> received,
                             Map<String, AbstractClientPlayer> players) {
            capturing = true;
            String filename = phase.id() + "_" + (screenshots.size() + 1) + ".png";
            var counters = BleachClothClient.telemetry();
            Set<String> expected = ClothClientAudit.expectedDraws(
                    players.get(username.equals("ClothAlpha") ? "ClothBeta" : "ClothAlpha"), "WORLD");
            observations.add(Map.of("receivedPlayers", received, "telemetry", counters,
                    "expectedDrawKeys", expected));
            Screenshot.grab(output.toFile(), filename, minecraft.gameRenderer.mainRenderTarget(), 1, message -> minecraft.execute(() -> {
                try {
                    Path screenshot = output.resolve("screenshots").resolve(filename);
                    // A missing or zero-byte file counts as a failed capture, and the screenshot
                    // message is included in the error.
                    if (!Files.isRegularFile(screenshot) || Files.size(screenshot) == 0L) {
                        throw new IllegalStateException("Screenshot failed: " + message.getString());
                    }
                    screenshots.add(screenshot.toString());
                    capturing = false;
                    // The first two screenshots only resume ticking; the third one triggers the
                    // phase evaluation below.
                    if (screenshots.size() < 3) {
                        return;
                    }

                    List<String> errors = new ArrayList<>();
                    if (number(counters, "failures") > number(baseline, "failures")) {
                        errors.add("Backend failure counter increased");
                    }
                    // Draw checks are chained: the first observation is compared with the
                    // baseline, and each later one with the observation before it.
                    Map<String, Object> previous = baseline;
                    for (var observation : observations) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> observed = (Map<String, Object>) observation.get("telemetry");
                        ClothClientAudit.checkDraws(expected, previous, observed, errors);
                        previous = observed;
                    }
                    // Counts are looked up by UUID string, and a missing count counts as 0. An
                    // equipped remote player must have sessions, the local player is exempt from
                    // that check, and any unequipped player must have none.
                    if (!(counters.get("garmentsByPlayer") instanceof Map<?, ?> counts)) {
                        errors.add("Per-player cloth evidence unavailable");
                    } else {
                        for (var entry : players.entrySet()) {
                            Object count = counts.get(entry.getValue().getUUID().toString());
                            int actual = count instanceof Number value ? value.intValue() : 0;
                            boolean equipped = !phase.gear().get(entry.getKey()).isEmpty();
                            if (entry.getValue() != minecraft.player && equipped && actual == 0) {
                                errors.add("No cloth sessions for received remote player " + entry.getKey());
                            }
                            if (!equipped && actual != 0) {
                                errors.add("Unequipped player retains cloth sessions: " + entry.getKey());
                            }
                        }
                    }
                    // Simulation progress is required only when some garment is active at capture
                    // time.
                    if (number(counters, "activeGarments") > 0 && number(counters, "steps") <= number(baseline, "steps")) {
                        errors.add("No simulation progress");
                    }
                    Map<String, Object> result = new LinkedHashMap<>();
                    var continuity = continuous.report(true, !expected.isEmpty());
                    @SuppressWarnings("unchecked")
                    var continuityErrors = (List<String>) continuity.get("errors");
                    // A continuity failure is tolerated, and reported as `referencePending`, when
                    // every error is the missing-or-static reference message.
                    boolean referencePending = !expected.isEmpty()
                            && !continuityErrors.isEmpty()
                            && continuityErrors.stream()
                            .allMatch(error -> error.contains(
                                    "measured unrestricted reference response is missing or static"));
                    if (!expected.isEmpty()
                            && !Boolean.TRUE.equals(continuity.get("passed"))
                            && !referencePending) {
                        errors.add("Continuous network presentation: " + continuity.get("errors"));
                    }
                    // Every one of the nine motion names needs at least 3 confirmed ticks for both
                    // the local player and the received remote player.
                    for (String motion : List.of("idle", "walk", "run", "stop", "turn", "crouch", "jump", "sword", "settle")) {
                        if (localMotionTicks.getOrDefault(motion, 0L) < 3L
                                || remoteMotionTicks.getOrDefault(motion, 0L) < 3L) {
                            errors.add("Native local/received-remote motion phase missing: " + motion);
                        }
                    }
                    if (traceOverflow) {
                        errors.add("Network phase frame trace overflow");
                    }
                    Path trace = output.resolve(phase.id() + "-frames.json");
                    Files.writeString(trace, JSON.toJson(traceFrames));
                    Map<String, Object> poseEvidence = ClothClientAudit.writePoseStreams(
                            output, phase.id(), poseFrames);
                    // Nonzero drop or skip counters mean pose evidence is incomplete, so the phase
                    // fails.
                    if (ClothFrameTrace.droppedPoses() != 0L) {
                        errors.add("Network pose queue overflow");
                    }
                    if (ClothFrameTrace.skippedPoseKeys() != 0L) {
                        errors.add("Network pose key limit omitted eligible streams");
                    }
                    result.putAll(poseEvidence);
                    result.put("capturedPoses", poseFrames.size());
                    result.put("referencePending", referencePending);
                    result.put("localObservedMotionTicks", Map.copyOf(localMotionTicks));
                    result.put("remoteObservedMotionTicks", Map.copyOf(remoteMotionTicks));
                    result.put("motionTransitions", List.copyOf(motionTransitions));
                    // 1240 is the third screenshot threshold, so this records whether the window
                    // reached its full scheduled length.
                    result.put("normalDurationRequirementMet", stableTicks >= 1240);
                    result.put("measuredDurationNanos", measuredStarted == 0L ? 0L : System.nanoTime() - measuredStarted);
                    result.put("continuous", continuity);
                    result.put("continuousRequired", !expected.isEmpty());
                    result.put("tracePath", trace.toString());
                    result.put("phase", phase.id());
                    result.put("screenshots", List.copyOf(screenshots));
                    result.put("observations", List.copyOf(observations));
                    result.put("before", baseline);
                    result.put("counterChecksPassed", errors.isEmpty());
                    result.put("errors", errors);
                    // The result is stored before any throw, so the failed phase's evidence still
                    // reaches the report written by `finish`.
                    results.add(result);
                    if (!errors.isEmpty()) {
                        throw new IllegalStateException(String.join("; ", errors));
                    }

                    // Advancing resets `stableTicks` to 0, so the next tick starts a fresh window
                    // and waits for the next phase's gear.
                    releaseInput(minecraft);
                    phaseIndex++;
                    stableTicks = 0;
                    screenshots.clear();
                    observations.clear();
                    if (phaseIndex == phases.size()) {
                        finish(minecraft, null);
                    } else {
                        writeReport("waiting_for_" + phases.get(phaseIndex).id(), null);
                    }
                } catch (Exception failure) {
                    finish(minecraft, failure);
                }
            }));
        }

        /**
         * Idempotent: only the first call writes the final status. On success, the client is left
         * running until `tick` sees the connection close.
         */
        private void finish(Minecraft minecraft, Throwable failure) {
            if (finished) {
                return;
            }
            finished = true;
            releaseInput(minecraft);
            ClothFrameTrace.configure(false, 512);
            completedSuccessfully = failure == null;
            String status = failure == null ? "captured" : "failed";
            try {
                writeReport(status, failure);
            } catch (Exception reportFailure) {
                BleachcraftMod.LOGGER.error("Network audit report failed", reportFailure);
            }
            if (failure != null) {
                minecraft.stop();
            }
        }

        /**
         * Overwrites the same report file on every call, so its status moves from
         * waiting_for_connection to waiting_for_initial, then waiting_for_<phase>, and finally
         * captured or failed.
         */
        private void writeReport(String status, Throwable failure) throws Exception {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", status);
            report.put("at", java.time.Instant.now().toString());
            report.put("endpoint", endpoint);
            report.put("username", username);
            report.put("completedPhases", results.size());
            report.put("expectedPhases", phases.size());
            // Records the render device and whether the iris or sodium mods are loaded, alongside
            // the results.
            report.put("backend", RenderSystem.getDevice().getDeviceInfo().toString());
            report.put("irisPresent", ModList.get().isLoaded("iris"));
            report.put("sodiumPresent", ModList.get().isLoaded("sodium"));
            report.put("phases", results);
            report.put("limitations", List.of(
                    "Server console owns outfit changes; both real clients send native movement/crouch/jump/swing inputs and observe the partner through received network state",
                    "Both clients must complete all phases before genuine two-client synchronization is accepted",
                    "Screenshots require visual inspection; counters alone do not establish cloth quality"
            ));
            if (failure != null) {
                report.put("failure", failure.toString());
            }
            Files.writeString(output.resolve("cloth-network-audit.json"), JSON.toJson(report));
        }
    }

    /**
     * Releases all seven driven keys and clears sprinting; the player may be null here during a
     * disconnect or an early failure.
     */
    private static void releaseInput(Minecraft minecraft) {
        minecraft.options.keyUp.setDown(false);
        minecraft.options.keyDown.setDown(false);
        minecraft.options.keyLeft.setDown(false);
        minecraft.options.keyRight.setDown(false);
        minecraft.options.keyShift.setDown(false);
        minecraft.options.keyJump.setDown(false);
        minecraft.options.keySprint.setDown(false);
        if (minecraft.player != null) {
            minecraft.player.setSprinting(false);
        }
    }

    /**
     * Reads a trimmed system property, throws if it is blank, and returns an absolute, normalized
     * path.
     */
    private static Path requiredPath(String property) {
        String value = System.getProperty(property, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Missing " + property);
        }
        return Path.of(value).toAbsolutePath().normalize();
    }

    /**
     * Missing or non-numeric entries read as 0.0, so an absent baseline counter compares as zero.
     */
    private static double number(Map<String, Object> values, String key) {
        return values.get(key) instanceof Number number ? number.doubleValue() : 0.0;
    }
}
