/*
 * Runs a scripted screenshot audit inside the integrated client, driven by a JSON scene manifest.
 * A client tick listener builds a Run lazily, checks that the open singleplayer world is the
 * manifest's world, checks block item names and leaf tints, then works through the scenes one at a
 * time. For each scene the server thread clears earlier animals, builds a stage, spawns animals
 * and teleports the only player. The client then waits for arrival and settling, records the
 * environment and grabs a screenshot. Completion, any exception or a timeout writes
 * client-audit.json and stops the client; the static run and finished fields carry this state
 * between ticks.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side scenery audit harness. It runs only when explicitly enabled,
 * refuses remote servers, and refuses scene edits outside the expected audit
 * world.
 */
public final class OceanWildlifeClientAudit {
    /**
     * Pretty-printed Gson used only to serialise the report map in writeReport.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 720,000,000,000 ns is 720 s, the 12-minute bound, measured from Run construction rather than
     * from world load.
     */
    private static final long TIMEOUT_NANOS = 720_000_000_000L;
    /**
     * Created on the first enabled tick; finished latches true so every later tick returns at
     * once, after success or failure.
     */
    private static Run run;
    private static boolean finished;
    private OceanWildlifeClientAudit() {}

    /**
     * The bus argument is unused; the listener goes on the global NeoForge bus only when the JVM
     * system property is exactly "true", as Boolean.getBoolean requires.
     */
    public static void register(IEventBus ignored) {
        if (Boolean.getBoolean("bleachcraft.oceanWildlifeClientAudit"))
            NeoForge.EVENT_BUS.addListener(OceanWildlifeClientAudit::tick);
    }
    /**
     * If the Run constructor throws, run stays null, so the catch marks finished and stops the
     * client itself because there is no Run to write a report.
     */
    private static void tick(ClientTickEvent.Post ignored) {
        if (finished) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (run == null) run = new Run();
            run.tick(mc);
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.error("Ocean wildlife client audit failed", failure);
            if (run != null) run.finish(mc, failure); else { finished = true; mc.stop(); }
        }
    }

    /**
     * Dimension plus UUID lets the next staging pass find and discard the entity even if it sits
     * in another level.
     */
    private record Spawned(ResourceKey<Level> dimension, UUID id) {}
    private record AnimalSpec(AnimalDefinition definition, String variant) {}

    /**
     * Per-audit state: index is the next scene, settled counts qualifying ticks, capturing blocks
     * ticks while a screenshot is pending, and stage/current hold the server result for the scene
     * in progress.
     */
    private static final class Run {
        final Path expectedWorld, output;
        final List<JsonObject> scenes = new ArrayList<>();
        final List<Map<String, Object>> results = new ArrayList<>(), blockItemNames = new ArrayList<>();
        final List<Spawned> spawned = new ArrayList<>();
        final long started = System.nanoTime();
        int index, settled; boolean capturing, worldVerified; MinecraftServer verifiedServer;
        long stageStarted;
        CompletableFuture<Map<String, Object>> stage;
        Map<String, Object> current;

        /**
         * Both paths are made absolute and normalised so the later equals check against the
         * server's world path compares like with like.
         */
        Run() throws Exception {
            String config = System.getProperty("bleachcraft.oceanWildlifeClientAuditScenes", "");
            if (config.isBlank()) throw new IllegalStateException("Missing explicit client audit scene manifest");
            JsonObject manifest = JsonParser.parseString(Files.readString(Path.of(config))).getAsJsonObject();
            expectedWorld = Path.of(manifest.get("worldDirectory").getAsString()).toAbsolutePath().normalize();
            output = Path.of(manifest.get("outputDirectory").getAsString()).toAbsolutePath().normalize();
            for (JsonElement entry : manifest.getAsJsonArray("scenes")) scenes.add(entry.getAsJsonObject());
            // A manifest with zero scenes, or 41 or more, is rejected before anything is touched.
            if (scenes.isEmpty() || scenes.size() > 40) throw new IllegalArgumentException("Audit requires1..40 scenes");
            Set<String> ids = new HashSet<>();
            for (JsonObject scene : scenes) {
                String id = scene.get("id").getAsString();
                // IDs become screenshot filenames, so only lowercase letters, digits, underscore
                // and hyphen (1 to 80 chars) pass; a repeated ID would overwrite an earlier
                // screenshot and is rejected.
                if (!id.matches("[a-z0-9_-]{1,80}") || !ids.add(id)) throw new IllegalArgumentException("Unsafe or duplicate scene ID: " + id);
                // Missing settleTicks defaults to 100; values outside 40..240 inclusive, such as
                // 30, fail the whole manifest.
                if (integer(scene, "settleTicks", 100) < 40 || integer(scene, "settleTicks", 100) > 240) throw new IllegalArgumentException("settleTicks must be40..240");
            }
            // Created up front because the capture callback expects the image at
            // output/screenshots/<id>.png.
            Files.createDirectories(output.resolve("screenshots"));
        }
        /**
         * One step of a per-tick state machine; each early return means "wait for the next tick",
         * and each throw goes to the static tick handler, which finishes with a failure.
         */
        void tick(Minecraft mc) throws Exception {
            if (System.nanoTime() - started > TIMEOUT_NANOS) throw new IllegalStateException("Client audit exceeded12-minute bound");
            MinecraftServer server = mc.getSingleplayerServer();
            // After verification, losing the integrated server or getting a different instance
            // aborts instead of editing another world.
            if (worldVerified && (server == null || server != verifiedServer)) throw new IllegalStateException("Isolated scenery world disconnected or changed before capture completed");
            // With no integrated server, menus and loading screens just wait, but a connected
            // player and level mean a remote server, which is refused.
            if (server == null) { if (mc.player != null && mc.level != null) throw new IllegalStateException("Client audit refuses remote servers"); return; }
            if (mc.player == null || mc.level == null) return;
            // The world path and block item checks run once, on the first tick with a player in
            // the integrated world.
            if (!worldVerified) {
                Path actual = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                if (!actual.equals(expectedWorld)) throw new IllegalStateException("Refusing scene edits in unexpected world: " + actual);
                verifyBlockItemNames(mc); verifiedServer = server; worldVerified = true;
            }
            // Every scene captured, so the run ends with status "passed".
            if (index >= scenes.size()) { finish(mc, null); return; }
            if (capturing) return;
            JsonObject scene = scenes.get(index); mc.gui.setScreen(null);
            // Staging is handed to the server thread; the client only polls the future on later
            // ticks.
            if (stage == null) { stageStarted = System.nanoTime(); BleachcraftMod.LOGGER.info("Scenery audit staging {}", scene.get("id").getAsString()); stage = server.submit(() -> stageScene(server, scene)); return; }
            // stageStarted is reset only after a capture, so this 90 s bound covers staging,
            // waiting for arrival and settling together.
            if (System.nanoTime() - stageStarted > 90_000_000_000L) throw new IllegalStateException("Scene staging exceeded90 seconds: " + scene.get("id").getAsString() + "; client=" + mc.level.dimension().identifier() + " " + mc.player.position() + "; stageDone=" + stage.isDone());
            if (!stage.isDone()) return;
            if (current == null) current = stage.join();
            // The client may lag the teleport, so it waits until its own dimension matches the
            // scene's.
            if (!mc.level.dimension().identifier().toString().equals(scene.get("dimension").getAsString())) return;
            // Squared distance 4.0 means the player must be within 2 blocks of the camera point.
            if (mc.player.distanceToSqr(number(scene, "x"), number(scene, "y"), number(scene, "z")) > 4.0) return;
            // Only ticks at the target count; with the default 100 the capture happens on the
            // 100th such tick.
            mc.gui.setScreen(null); if (++settled < integer(scene, "settleTicks", 100)) return;
            var camera = mc.gameRenderer.mainCamera(); BlockPos cameraPosition = BlockPos.containing(camera.position());
            Map<String, Object> environment = new LinkedHashMap<>();
            environment.put("biome", mc.level.getBiome(cameraPosition).unwrapKey().orElseThrow().identifier().toString());
            environment.put("camera_fluid", camera.getFluidInCamera().toString()); environment.put("spectator", mc.player.isSpectator());
            environment.put("water_vision", mc.player.getWaterVision()); environment.put("night_vision", mc.player.hasEffect(MobEffects.NIGHT_VISION));
            // The mask keeps the low 24 RGB bits, so a value like 0xff3f76e4 is written as
            // "#3f76e4".
            environment.put("gamma", mc.options.gamma().get()); environment.put("water_fog_color", String.format("#%06x", camera.attributeProbe().getValue(EnvironmentAttributes.WATER_FOG_COLOR, 1f) & 0xffffff));
            environment.put("water_fog_start", camera.attributeProbe().getValue(EnvironmentAttributes.WATER_FOG_START_DISTANCE, 1f)); environment.put("water_fog_end", camera.attributeProbe().getValue(EnvironmentAttributes.WATER_FOG_END_DISTANCE, 1f));
            // capturing is set before the grab so ticks while the screenshot is pending return
            // early instead of starting another capture.
            current.put("captured_environment", environment); capturing = true; String filename = scene.get("id").getAsString() + ".png";
            // The callback work is passed to the client thread through mc.execute before it
            // touches the shared Run state.
            Screenshot.grab(output.toFile(), filename, mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
                try {
                    Path screenshot = output.resolve("screenshots").resolve(filename);
                    // A missing or empty file counts as a failure even though the grab reported a
                    // message.
                    if (!Files.isRegularFile(screenshot) || Files.size(screenshot) == 0L) throw new IllegalStateException("Screenshot not written: " + message.getString());
                    current.put("screenshot", screenshot.toString()); current.put("screenshotMessage", message.getString()); results.add(current);
                    // Reset for the next scene, then rewrite the report as "running" so progress
                    // survives a later crash.
                    index++; settled = 0; stage = null; current = null; capturing = false; writeReport("running", null);
                } catch (Exception failure) { finish(mc, failure); }
            }));
        }
        /**
         * Runs on the server thread; animals from the previous scene are discarded first so scenes
         * never share entities.
         */
        Map<String, Object> stageScene(MinecraftServer server, JsonObject scene) {
            for (Spawned old : spawned) { ServerLevel level = server.getLevel(old.dimension()); Entity entity = level == null ? null : level.getEntity(old.id()); if (entity != null) entity.discard(); }
            spawned.clear(); ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(scene.get("dimension").getAsString()));
            ServerLevel level = server.getLevel(dimension); if (level == null) throw new IllegalArgumentException("Missing scene dimension: " + dimension);
            // Exactly one player is required so the teleported player is surely the local client.
            List<ServerPlayer> players = server.getPlayerList().getPlayers(); if (players.size() != 1) throw new IllegalStateException("Client audit requires exactly one integrated player");
            // Night vision is always cleared and re-added for 1200 ticks, without ambient or
            // particles, only when the scene asks for it.
            ServerPlayer player = players.getFirst(); player.setGameMode(GameType.SPECTATOR); player.removeEffect(MobEffects.NIGHT_VISION); if (scene.has("nightVision") && scene.get("nightVision").getAsBoolean()) player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0, false, false));
            double x = number(scene, "x"), y = number(scene, "y"), z = number(scene, "z");
            // x and z must lie within ±29,999,900; y is checked against the level's height below.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x) > 2.99999E7 || Math.abs(z) > 2.99999E7) throw new IllegalArgumentException("Scene position must be finite and within the world border");
            // Yaw defaults to 0 and pitch to 10.
            float yaw = (float) numberOr(scene, "yaw", 0.0), pitch = (float) numberOr(scene, "pitch", 10.0);
            if (y < level.getMinY() || y >= level.getMaxY()) throw new IllegalArgumentException("Camera outside dimension bounds");
            // Sets the time of day (default 6000) through the command system.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withLevel(level), "time set " + integer(scene, "time", 6000));
            // Forward is derived from yaw: yaw 0 gives (0, 1), so the stage centre is 12 blocks
            // toward +Z; yaw 90 gives (-1, 0), moving it 12 blocks toward -X.
            List<AnimalSpec> animals = animals(scene); double angle = Math.toRadians(yaw), forwardX = -Math.sin(angle), forwardZ = Math.cos(angle), centerX = x + forwardX * 12, centerZ = z + forwardZ * 12;
            // stageY defaults to four blocks below the camera, e.g. y 70.5 gives 66; the first
            // animal decides water, and mixing land with aquatic species is rejected.
            int stageY = integer(scene, "stageY", (int) Math.floor(y) - 4); boolean water = !animals.isEmpty() && animals.getFirst().definition().aquatic(); if (animals.stream().anyMatch(spec -> spec.definition().aquatic() != water)) throw new IllegalArgumentException("Separate land and aquatic showcases"); boolean vent = scene.has("vent") && scene.get("vent").getAsBoolean();
            if (!animals.isEmpty() || vent) {
                // The floor at stageY-1 and the layers up to stageY+7 must fit; the check requires
                // stageY >= minY+2 and stageY+9 < maxY.
                if (stageY < level.getMinY() + 2 || stageY + 9 >= level.getMaxY()) throw new IllegalArgumentException("Stage outside dimension bounds");
                // Lay a 27x27 floor in front of the camera and fill the space above it with water (six layers) or air.
                int cx = (int) Math.floor(centerX), cz = (int) Math.floor(centerZ);
                for (int dx = -13; dx <= 13; dx++) for (int dz = -13; dz <= 13; dz++) {
                    // Flag 2 sends the change to clients without neighbour updates; the floor is
                    // stone under water or vent scenes and grass otherwise.
                    level.setBlock(new BlockPos(cx + dx, stageY - 1, cz + dz), (water || vent ? Blocks.STONE : Blocks.GRASS_BLOCK).defaultBlockState(), 2);
                    for (int dy = 0; dy < 8; dy++) level.setBlock(new BlockPos(cx + dx, stageY + dy, cz + dz), (dy < 6 && (water || vent) ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2);
                }
                // The vent sits at the stage centre on the lowest water layer and uses flag 3,
                // which also runs neighbour updates.
                if (vent) { Block block = BuiltInRegistries.BLOCK.getValue(AnimalDefinition.id("erupting_hydrothermal_vent")); if (block == null || block == Blocks.AIR) throw new IllegalStateException("Missing hydrothermal vent"); level.setBlock(new BlockPos(cx, stageY, cz), block.defaultBlockState(), 3); }
            }
            List<Map<String, Object>> entities = new ArrayList<>();
            for (int i = 0; i < animals.size(); i++) {
                // A null result from the entity factory aborts the scene instead of silently
                // skipping an animal.
                AnimalSpec spec = animals.get(i); AbstractBleachAnimalEntity animal = BleachAnimals.TYPES.get(spec.definition()).get().create(level, EntitySpawnReason.COMMAND); if (animal == null) throw new IllegalStateException("Animal factory failed: " + spec);
                // Animals fill rows of up to four, 5 blocks apart: with 6 animals, i=5 is column
                // 1, so sideways is (1-1.5)*5 = -2.5 and forward is 5.
                animal.setVariant(spec.variant()); animal.setHealth(animal.getMaxHealth()); animal.setNoAi(true); animal.setPersistenceRequired(); if (water) animal.setNoGravity(true); int columns = Math.min(4, animals.size()); double sideways = (i % columns - (columns - 1) / 2.0) * 5, forward = (i / columns) * 5;
                // (cos, sin) of yaw is perpendicular to forward; aquatic animals float 2 blocks
                // up, all face yaw+180 toward the camera, and the UUID is recorded only after the
                // level accepts the entity.
                animal.snapTo(centerX + Math.cos(angle) * sideways + forwardX * forward, stageY + (water ? 2 : 0), centerZ + Math.sin(angle) * sideways + forwardZ * forward, yaw + 180f, 0); animal.yBodyRot = yaw + 180f; animal.yHeadRot = yaw + 180f; if (!level.addFreshEntity(animal)) throw new IllegalStateException("Animal rejected: " + spec); spawned.add(new Spawned(dimension, animal.getUUID()));
                entities.add(Map.of("species", spec.definition().registryId(), "variant", spec.variant(), "uuid", animal.getUUID().toString()));
            }
            // The teleport comes after staging, so the client's arrival check only passes once the
            // scene is built.
            if (!player.teleportTo(level, x, y, z, Set.of(), yaw, pitch, true)) throw new IllegalStateException("Scene teleport failed");
            // This map returns to the client through the future and becomes the scene's result
            // entry.
            Map<String, Object> report = new LinkedHashMap<>(); report.put("id", scene.get("id").getAsString()); report.put("dimension", dimension.identifier().toString()); report.put("camera", List.of(x, y, z, yaw, pitch)); report.put("animals", entities); report.put("vent", vent); report.put("stageY", stageY); return report;
        }
        /**
         * Entries are "species" or "species:variant"; the split limit of 2 keeps any further
         * colons in the variant, and an unknown species throws from orElseThrow.
         */
        List<AnimalSpec> animals(JsonObject scene) {
            List<AnimalSpec> result = new ArrayList<>(); JsonArray entries = scene.has("animals") ? scene.getAsJsonArray("animals") : new JsonArray();
            // Without an explicit variant the species' first listed variant is used.
            for (JsonElement entry : entries) { String[] parts = entry.getAsString().split(":", 2); AnimalDefinition definition = Arrays.stream(AnimalDefinition.values()).filter(d -> d.registryId().equals(parts[0])).findFirst().orElseThrow(); String variant = parts.length == 2 ? parts[1] : definition.variants().getFirst(); if (!definition.variants().contains(variant)) throw new IllegalArgumentException("Unknown animal variant: " + entry); result.add(new AnimalSpec(definition, variant)); }
            // The count limit applies after every entry is parsed, so a bad 13th entry reports its
            // own error first.
            if (result.size() > 12) throw new IllegalArgumentException("Maximum12 animals per scene"); return result;
        }
        /**
         * Each bleachcraft BlockItem must share its block's description key and show a real
         * translated name, not blank, the raw key, or a raw item/block key prefix.
         */
        void verifyBlockItemNames(Minecraft mc) {
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                if (!id.getNamespace().equals("bleachcraft") || !(item instanceof BlockItem blockItem)) continue;
                String key = item.getDescriptionId(), expected = blockItem.getBlock().getDescriptionId(), name = new ItemStack(item).getHoverName().getString();
                if (!key.equals(expected) || name.isBlank() || name.equals(key) || name.startsWith("item.bleachcraft.") || name.startsWith("block.bleachcraft.")) throw new IllegalStateException("Untranslated block item " + id + ": " + key + " / " + name);
                blockItemNames.add(Map.of("id", id.toString(), "description_id", key, "display_name", name));
            }
            // The two leaf blocks must have a tint source registered for tint index 0.
            for (Block block : List.of(BleachBlocks.RED_MAPLE_LEAVES.get(), BleachBlocks.DUSKY_LEAVES.get()))
                if (mc.getBlockColors().getTintSource(block.defaultBlockState(), 0) == null) throw new IllegalStateException("Missing native foliage tint: " + BuiltInRegistries.BLOCK.getKey(block));
        }
        /**
         * The finished latch makes repeated calls harmless; a report write error is only logged so
         * the client is still stopped.
         */
        void finish(Minecraft mc, Throwable failure) {
            if (finished) return; finished = true; String status = failure == null ? "passed" : "failed"; try { writeReport(status, failure); } catch (Exception reportFailure) { BleachcraftMod.LOGGER.error("Unable to write client audit report", reportFailure); } mc.stop();
        }
        /**
         * Rewrites the whole report on each call; comparing scenes with expectedScenes shows how
         * far a run got.
         */
        void writeReport(String status, Throwable failure) throws Exception { Map<String, Object> report = new LinkedHashMap<>(); report.put("status", status); report.put("at", Instant.now().toString()); report.put("world", expectedWorld.toString()); report.put("scenes", results); report.put("expectedScenes", scenes.size()); report.put("block_item_names", blockItemNames); report.put("asserted", List.of("exact isolated world", "server scene staging and teleport", "entity creation", "screenshot files")); report.put("visualReview", "Screenshots and client log require inspection; capture completion does not assert visual quality."); if (failure != null) report.put("failure", failure.toString()); Files.writeString(output.resolve("client-audit.json"), JSON.toJson(report)); }
        /**
         * A missing key yields the fallback; a present value that is not a number throws.
         */
        static int integer(JsonObject object, String name, int fallback) { return object.has(name) ? object.get(name).getAsInt() : fallback; }
        /**
         * Required field: Gson returns null for a missing key, so this throws a
         * NullPointerException.
         */
        static double number(JsonObject object, String name) { return object.get(name).getAsDouble(); }
        static double numberOr(JsonObject object, String name, double fallback) { return object.has(name) ? object.get(name).getAsDouble() : fallback; }
    }
}
