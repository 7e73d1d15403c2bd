/*
 * Each client tick while the `bleachcraft.huecoCameraHold` property is set, a lazily built `Run`
 * reads the scenery manifest. Once the scenery harness, read by reflection, reports a successfully
 * finished stage for a scene, the run releases the movement keys and overwrites the local player's
 * position, velocity and rotations with that scene's pose. Every tenth tick it queues at most one
 * task on the integrated server thread. That task teleports the single server-side player back
 * when they drift more than 0.2 blocks or 1 degree, and it turns on spectator chunk generation in
 * Hueco Mundo once. A failure on either thread ends the run, and camera-hold.json is rewritten
 * when a new scene is first seen and again on finish. The harness field names `run`, `finished`,
 * `index`, `stage` and `current` must keep matching `OceanWildlifeClientAudit`.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Pins the client camera to each scenery scene's configured pose while the
/// opt-in scenery harness runs in the expected isolated integrated world, and
/// writes a camera-hold report next to the harness output.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HuecoCameraHold {
    /**
     * Built on the first enabled tick and never replaced, so one run covers the whole client
     * session.
     */
    private static Run active;
    /**
     * Volatile because the queued server task also reads it. Once true, every later tick returns
     * at once, whether the run passed or failed.
     */
    private static volatile boolean finished;

    private HuecoCameraHold() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (finished || !Boolean.getBoolean("bleachcraft.huecoCameraHold")) return;
        try {
            // If the constructor throws, `active` stays null, so no report is written and the
            // error is only logged.
            if (active == null) active = new Run();
            active.tick(Minecraft.getInstance());
        } catch (Exception error) {
            // Set before `finish` so a failing report write cannot make every following tick retry
            // the run.
            finished = true;
            if (active != null) active.finish(error);
            BleachcraftMod.LOGGER.error("Isolated Hueco camera hold failed", error);
        }
    }

    private static final class Run {
        final Path expectedWorld;
        final Path output;
        final List<JsonObject> scenes = new ArrayList<>();
        final List<Map<String, Object>> observations = new ArrayList<>();
        final Field harnessRun;
        final Field harnessFinished;
        /**
         * Makes sure at most one correction task is queued at a time; the task clears it in its
         * `finally` block.
         */
        final AtomicBoolean correctionPending = new AtomicBoolean();
        /**
         * Volatile so the server task can drop corrections for a scene the client no longer pins;
         * -1 means no scene is pinned.
         */
        volatile int activeScene = -1;
        volatile boolean spectatorChunksConfigured;
        /**
         * Nullable so the report shows null until the server task has actually read the game rule.
         */
        volatile Boolean previousSpectatorChunks;
        volatile Boolean resultingSpectatorChunks;
        /** Set by the server task when it fails; the next client tick fails the run with it. */
        volatile Throwable serverFailure;
        int ticks;
        int recordedScene = -1;
        /**
         * Incremented only inside the server task and read back when the report is written.
         */
        int serverCorrections;
        double maximumDrift;

        Run() throws Exception {
            // All three properties must be set: the manifest path, a world path, and the harness
            // switch.
            String manifestPath = System.getProperty("bleachcraft.oceanWildlifeClientAuditScenes", "");
            // Falls back to the fixture world property, so one world path can guard both this
            // class and `HuecoClientFixtures`.
            String expected = System.getProperty(
                    "bleachcraft.huecoCameraHoldWorld",
                    System.getProperty("bleachcraft.huecoClientFixtureWorld", ""));
            if (manifestPath.isBlank() || expected.isBlank()
                    || !Boolean.getBoolean("bleachcraft.oceanWildlifeClientAudit")) {
                throw new IllegalStateException(
                        "Camera hold requires the opt-in scenery harness, explicit manifest and exact world guard");
            }
            JsonObject manifest = JsonParser.parseString(Files.readString(Path.of(manifestPath))).getAsJsonObject();
            expectedWorld = Path.of(expected).toAbsolutePath().normalize();
            // Both sides are made absolute and normalized, so two spellings of the same directory
            // compare equal.
            if (!expectedWorld.equals(Path.of(manifest.get("worldDirectory").getAsString())
                    .toAbsolutePath().normalize())) {
                throw new IllegalStateException("Camera hold and scenery manifest name different worlds");
            }
            output = Path.of(manifest.get("outputDirectory").getAsString()).toAbsolutePath().normalize()
                    .resolve("camera-hold.json");
            for (JsonElement scene : manifest.getAsJsonArray("scenes")) scenes.add(scene.getAsJsonObject());
            // Accepts 1 to 40 scenes.
            if (scenes.isEmpty() || scenes.size() > 40) throw new IllegalStateException("Invalid bounded scenery scene count");
            Class<?> harness = Class.forName("net.mcreator.bleachcraft.client.qa.OceanWildlifeClientAudit");
            // Static harness fields are resolved once here. Fields on the run object are resolved
            // each tick because that object's class is only known at runtime.
            harnessRun = field(harness, "run");
            harnessFinished = field(harness, "finished");
        }

        void tick(Minecraft mc) throws Exception {
            ticks++;
            // A failure stored by the server task is rethrown on the client thread, so the outer
            // catch records it through `finish(error)`.
            Throwable serverError = serverFailure;
            if (serverError != null) {
                throw new IllegalStateException("Isolated server camera task failed", serverError);
            }
            // The harness finishing is the only way the run ends as "passed".
            if ((Boolean) harnessFinished.get(null)) {
                finished = true;
                finish(null);
                return;
            }
            IntegratedServer server = mc.getSingleplayerServer();
            if (server == null) {
                // With no integrated server but a loaded level and player, the client is on a
                // remote server; with neither loaded, it is still joining and waits.
                if (mc.level != null && mc.player != null) {
                    throw new IllegalStateException("Camera hold refuses remote servers");
                }
                return;
            }
            if (!server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(expectedWorld)) {
                throw new IllegalStateException("Camera hold refuses an unexpected integrated world");
            }
            if (mc.player == null || mc.level == null) return;
            Object run = harnessRun.get(null);
            if (run == null) return;
            int index = (Integer) field(run.getClass(), "index").get(run);
            Object staging = field(run.getClass(), "stage").get(run);
            Object current = field(run.getClass(), "current").get(run);
            // Only a `CompletableFuture` stage that completed normally counts as staged. Anything
            // else clears `activeScene`, so already queued server tasks skip.
            if (index < 0 || index >= scenes.size() || !(staging instanceof CompletableFuture<?> stage)
                    || !stage.isDone() || stage.isCompletedExceptionally()) {
                activeScene = -1;
                return;
            }

            JsonObject scene = scenes.get(index);
            String dimension = scene.get("dimension").getAsString();
            // Waits until the client has arrived in the scene's dimension before pinning.
            if (!mc.level.dimension().identifier().toString().equals(dimension)) return;
            double x = scene.get("x").getAsDouble();
            double y = scene.get("y").getAsDouble();
            double z = scene.get("z").getAsDouble();
            float yaw = scene.has("yaw") ? scene.get("yaw").getAsFloat() : 0f;
            // A missing pitch defaults to 10 degrees and a missing yaw to 0.
            float pitch = scene.has("pitch") ? scene.get("pitch").getAsFloat() : 10f;
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalStateException("Invalid camera target");
            }

            activeScene = index;
            // Measured before this tick's pin, so it shows how far the player moved since the
            // previous pin; `maximumDrift` keeps the largest value over the whole run.
            double drift = Math.sqrt(mc.player.distanceToSqr(x, y, z));
            maximumDrift = Math.max(maximumDrift, drift);
            KeyMapping[] keys = {
                    mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft, mc.options.keyRight,
                    mc.options.keyJump, mc.options.keyShift, mc.options.keySprint
            };
            // One observation is recorded each time the harness index changes, taken from the
            // player's state before the first pin.
            if (recordedScene != index) {
                recordedScene = index;
                LinkedHashMap<String, Object> observation = new LinkedHashMap<>();
                observation.put("scene", scene.get("id").getAsString());
                observation.put("index", index);
                observation.put("initial_position", mc.player.position().toString());
                observation.put("initial_drift", drift);
                observation.put("initial_velocity", mc.player.getDeltaMovement().toString());
                observation.put("initial_input", mc.player.input.keyPresses.toString());
                observation.put("initial_move_vector", mc.player.input.getMoveVector().toString());
                observation.put("initial_keys", Arrays.stream(keys).map(KeyMapping::isDown).toList());
                observation.put("key_order", List.of("forward", "back", "left", "right", "jump", "sneak", "sprint"));
                observation.put("spectator", mc.player.isSpectator());
                observation.put("stage_result_read", current != null);
                observations.add(observation);
                write("running", null);
            }

            // Release movement keys and pin the client player to the scene's pose.
            for (KeyMapping key : keys) key.setDown(false);
            // Clearing the keys alone would not cancel presses the player input has already taken
            // in, so its key state is reset as well.
            mc.player.input.keyPresses = Input.EMPTY;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setPos(x, y, z);
            // The previous-tick positions and rotations are set too, so frame interpolation draws
            // no movement from the old pose.
            mc.player.xOld = x;
            mc.player.yOld = y;
            mc.player.zOld = z;
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            mc.player.yRotO = yaw;
            mc.player.xRotO = pitch;
            mc.player.yHeadRot = yaw;
            mc.player.yHeadRotO = yaw;
            mc.player.yBodyRot = yaw;
            mc.player.yBodyRotO = yaw;

            // `compareAndSet` only succeeds when no earlier correction is still queued. For
            // example, if the task for tick 10 has not run by tick 20, tick 20 queues nothing.
            if ((ticks % 10) == 0 && correctionPending.compareAndSet(false, true)) {
                server.execute(() -> {
                    try {
                        // Checked again on the server thread because the scene or the world may
                        // have changed between queueing and running.
                        if (finished || activeScene != index || !server.getWorldPath(LevelResource.ROOT)
                                .toAbsolutePath().normalize().equals(expectedWorld)) {
                            return;
                        }
                        List<ServerPlayer> players = server.getPlayerList().getPlayers();
                        if (players.size() != 1) {
                            throw new IllegalStateException("Camera hold requires one integrated player");
                        }
                        ServerPlayer player = players.getFirst();
                        if (!player.level().dimension().identifier().toString().equals(dimension)) return;
                        // The rule is changed only in Hueco Mundo, whatever the scene's dimension,
                        // and only once per run; the values before and after are kept for the
                        // report.
                        if (!spectatorChunksConfigured) {
                            ServerLevel hueco = server.getLevel(BleachDimensions.HUECO_MUNDO);
                            if (hueco == null) throw new IllegalStateException("Isolated Hueco scenery dimension is missing");
                            previousSpectatorChunks = hueco.getGameRules().get(GameRules.SPECTATORS_GENERATE_CHUNKS);
                            hueco.getGameRules().set(GameRules.SPECTATORS_GENERATE_CHUNKS, true, server);
                            resultingSpectatorChunks = hueco.getGameRules().get(GameRules.SPECTATORS_GENERATE_CHUNKS);
                            spectatorChunksConfigured = true;
                        }
                        // 0.04 is a squared distance, so the limit is 0.2 blocks. A player 0.25
                        // blocks away gives 0.0625 and is teleported back.
                        if (player.distanceToSqr(x, y, z) > 0.04
                                || Math.abs(player.getYRot() - yaw) > 1f
                                || Math.abs(player.getXRot() - pitch) > 1f) {
                            if (!player.teleportTo(player.level(), x, y, z, Set.of(), yaw, pitch, true)) {
                                throw new IllegalStateException("Isolated server camera correction failed");
                            }
                            serverCorrections++;
                        }
                        player.setDeltaMovement(Vec3.ZERO);
                    } catch (RuntimeException error) {
                        // Only runtime exceptions are captured; the next client tick rethrows
                        // them.
                        serverFailure = error;
                    } finally {
                        // Runs on every path, including the early returns, so later ticks can
                        // queue a task again.
                        correctionPending.set(false);
                    }
                });
            }
        }

        void finish(Throwable failure) {
            try {
                // A failed report write is only logged, so the original failure stays the one that
                // ends the run.
                write(failure == null ? "passed" : "failed", failure);
            } catch (Exception writing) {
                BleachcraftMod.LOGGER.error("Cannot write camera hold diagnostics", writing);
            }
        }

        void write(String status, Throwable failure) throws Exception {
            // The whole report is rebuilt each time, and the observations list keeps growing
            // across scenes.
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("status", status);
            report.put("world", expectedWorld.toString());
            report.put("scenes", observations);
            report.put("maximum_observed_drift", maximumDrift);
            report.put("server_corrections", serverCorrections);
            report.put("ticks", ticks);
            report.put("spectators_generate_chunks_configured", spectatorChunksConfigured);
            report.put("spectators_generate_chunks_before", previousSpectatorChunks);
            report.put("spectators_generate_chunks_after", resultingSpectatorChunks);
            report.put("scope", "Exact isolated integrated scenery world only; preserves each scene's existing game mode and real Garganta opening.");
            if (failure != null) report.put("failure", failure.toString());
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // `getDeclaredField` only finds fields declared on that exact class, not on its
        // superclasses.
        Field result = type.getDeclaredField(name);
        if (!result.trySetAccessible()) throw new IllegalStateException("Cannot inspect scenery harness field " + name);
        return result;
    }
}
