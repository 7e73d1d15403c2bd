/*
 * Drives an opt-in client self-test of the Bawa entity's rendering, active only when the system
 * property is true. Each client tick advances one Run: it checks the integrated world, stages an
 * arena and a frozen Bawa on the server thread, then pins the entity to each of the fourteen clips
 * in turn and screenshots it. Meanwhile observePose rebuilds each helper bone's transform,
 * compares the rendered geometry with the composed pose, and adds per-clip error maxima to the
 * shared frames map. Native spawn and death are then driven on the server, and every step rewrites
 * a JSON report until finish stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Optional client audit, enabled by a system property, that renders each Bawa clip
 * in a disposable world, checks the rendered geometry against the composed pose,
 * then tracks native spawn and death and writes a JSON report with screenshots.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaTransitionClientAudit {
    /**
     * Read once when the class loads, so the property must be set at JVM start; false turns both
     * tick and observePose into no-ops.
     */
    public static final boolean ENABLED =
            Boolean.getBoolean("bleachcraft.bawaTransitionClientAudit");
    /**
     * Order matters: the list index is the screenshot prefix, and indices 6 and above (the
     * transitions and directional deaths) are shot with hitbox debugging on.
     */
    private static final List<String> CLIPS = List.of(
            "idle", "fly", "slither", "headbutt", "death", "spawn",
            "idle_to_slither", "slither_to_idle", "idle_to_fly", "fly_to_idle",
            "slither_to_fly", "fly_to_slither", "death_from_slither", "death_from_fly");
    /**
     * Evidence per clip, filled by observePose and read by the tick logic; it is cleared after
     * each scene so one clip's frames never count toward the next.
     */
    private static final Map<String, Evidence> frames = new LinkedHashMap<>();
    /**
     * Created lazily on the first enabled tick; a constructor failure leaves it null, so tick
     * stops the client directly.
     */
    private static Run active;
    /**
     * Latches once a report is final, halting all further ticks and pose observations.
     */
    private static boolean finished;
    /**
     * First error seen during pose validation; the next Run.tick rethrows it, so a bad frame fails
     * the whole audit.
     */
    private static Throwable renderFailure;

    private BawaTransitionClientAudit() {
    }

    /**
     * Catches every Throwable so any failure, including one wrapped by a server-side join, ends in
     * a failed report and a client stop, not a repeating log.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ENABLED || finished) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (active == null) active = new Run();
            active.tick(mc);
        } catch (Throwable failure) {
            BleachcraftMod.LOGGER.error("Bawa transition client audit failed", failure);
            if (active != null) active.finish(mc, failure);
            else {
                finished = true;
                mc.stop();
            }
        }
    }

    /**
     * Gets no data until the world is verified, then validates one rendered pose. For each of the
     * nine damage regions it renders the bone's first cube into a vertex recorder and takes, for
     * each composed corner, the distance to the nearest rendered vertex, keeping the worst value.
     * The hidden rider-anchor bone's pivot position and rotation are then compared with the
     * composed attachment. Any error stores renderFailure instead of throwing into the render
     * path.
     */
    public static void observePose(
            BakedGeoModel model, BoneSnapshots snapshots,
            BawaPose.Pose pose, String clip, double seconds,
            BawaPose.Orientation orientation) {
        if (!ENABLED || finished || active == null || !active.verified || renderFailure != null) return;
        try {
            require(!model.isMissingno(), "Bawa renderer resolved the missing model");
            double cornerError = 0;
            // Regions are composed at the origin with the given orientation, matching stack(),
            // which adds no world translation.
            List<BawaBox> regions = BawaPose.INSTANCE.worldRegions(pose, Vec3.ZERO, orientation);
            require(regions.size() == 9, "Composed pose lost a damage region");
            for (BawaBox region : regions) {
                // The bone must have the region's name and be a cuboid; a missing bone throws and
                // fails the audit.
                CuboidGeoBone bone = (CuboidGeoBone) model.getBone(region.name()).orElseThrow();
                require(snapshots.get(region.name()).orElseThrow().isHidden(), "Visible helper " + region.name());
                PoseStack stack = stack(bone, snapshots, orientation);
                CapturedVertices capture = new CapturedVertices();
                // Only cube zero is captured, so each helper bone is expected to carry its box as
                // its first cube.
                bone.cubes[0].render(stack, capture, 0, 0, 0xFFFFFFFF);
                for (Vec3 corner : region.corners()) {
                    // Nearest-vertex matching ignores which vertex is which; e.g. a corner 0.0001
                    // from its closest rendered vertex contributes 0.0001 whatever the vertex
                    // order.
                    cornerError = Math.max(cornerError, Math.sqrt(capture.vertices.stream()
                            .mapToDouble(corner::distanceToSqr).min().orElseThrow()));
                }
            }
            GeoBone seat = model.getBone("player_riding_anchor").orElseThrow();
            require(snapshots.get(seat.name()).orElseThrow().isHidden(), "Visible rider-anchor helper");
            PoseStack stack = stack(seat, snapshots, orientation);
            // Moving to the pivot point makes the transformed origin the anchor's rendered
            // position.
            seat.translateToPivotPoint(stack);
            Vector3f rendered = stack.last().pose().transformPosition(new Vector3f());
            BawaPose.Attachment expected = BawaPose.INSTANCE.ridingAnchor(pose, Vec3.ZERO, orientation);
            double seatError = expected.position().distanceTo(new Vec3(rendered.x, rendered.y, rendered.z));
            Quaternionf rotation = stack.last().pose().getUnnormalizedRotation(new Quaternionf()).normalize();
            Quaterniond authored = expected.orientation();
            // One minus the absolute dot product of two unit quaternions is zero for equal
            // rotations, and the absolute value treats q and -q, the same rotation, as equal. The
            // max guards against rounding pushing it below zero.
            double rotationError = Math.max(0d, 1d - Math.abs(rotation.x * authored.x
                    + rotation.y * authored.y + rotation.z * authored.z
                    + rotation.w * authored.w));
            // Tolerances are in blocks for the corner and seat checks; the orientation bound of
            // 1e-5 applies to the dot-product measure above.
            require(cornerError <= 0.00015 && seatError <= 0.00015 && rotationError <= 1.0e-5,
                    "Renderer/composed geometry mismatch: corners=" + cornerError + ", seat="
                            + seatError + ", orientation=" + rotationError);
            Evidence evidence = frames.computeIfAbsent(clip, ignored -> new Evidence(seconds));
            evidence.frames++;
            evidence.lastSeconds = seconds;
            evidence.maxCornerError = Math.max(evidence.maxCornerError, cornerError);
            evidence.maxSeatError = Math.max(evidence.maxSeatError, seatError);
            evidence.maxOrientationError = Math.max(evidence.maxOrientationError, rotationError);
            // Counts frames whose pose differs from the plain clip sample at that time, i.e.
            // frames where some composition or blending changed the result.
            if (!pose.equals(BawaPose.INSTANCE.sample(clip, seconds))) evidence.composedFrames++;
        } catch (Throwable failure) {
            renderFailure = failure;
        }
    }

    /**
     * Rebuilds a bone's model-to-world matrix without the renderer's own stack: entity orientation
     * first (yaw mirrored by 180 degrees, pitch negated, then bank), the fixed scale of 3, then
     * every ancestor from the root down.
     */
    private static PoseStack stack(
            GeoBone bone, BoneSnapshots snapshots, BawaPose.Orientation orientation) {
        PoseStack stack = new PoseStack();
        stack.mulPose(Axis.YP.rotationDegrees(180f - orientation.yaw()));
        stack.mulPose(Axis.XP.rotationDegrees(-orientation.pitch()));
        stack.mulPose(Axis.ZP.rotationDegrees(orientation.bank()));
        stack.scale(3.0F, 3.0F, 3.0F);
        List<GeoBone> ancestors = new ArrayList<>();
        // Walks parent links up to the root; reversing afterwards applies the outermost transform
        // first.
        for (GeoBone ancestor = bone; ancestor != null; ancestor = ancestor.parent()) {
            ancestors.add(ancestor);
        }
        // Per bone: snapshot offset, pivot, rotations in Z, Y, X order, snapshot scale, then back
        // from the pivot. If this order differs from the renderer's, the corner check reports it
        // as error.
        for (GeoBone ancestor : ancestors.reversed()) {
            BoneSnapshot snapshot = snapshots.get(ancestor.name()).orElse(null);
            if (snapshot != null) snapshot.translate(stack);
            ancestor.translateToPivotPoint(stack);
            stack.mulPose(Axis.ZP.rotation(ancestor.baseRotZ() + (snapshot == null ? 0 : snapshot.getRotZ())));
            stack.mulPose(Axis.YP.rotation(ancestor.baseRotY() + (snapshot == null ? 0 : snapshot.getRotY())));
            stack.mulPose(Axis.XP.rotation(ancestor.baseRotX() + (snapshot == null ? 0 : snapshot.getRotX())));
            if (snapshot != null) snapshot.scale(stack);
            ancestor.translateAwayFromPivotPoint(stack);
        }
        return stack;
    }

    /**
     * Error maxima and the time span for one clip's observed frames; firstSeconds is fixed at the
     * first frame and the rest change with each frame.
     */
    private static final class Evidence {
        int frames;
        int composedFrames;
        final double firstSeconds;
        double lastSeconds;
        double maxCornerError;
        double maxSeatError;
        double maxOrientationError;

        Evidence(double seconds) {
            this.lastSeconds = seconds;
            this.firstSeconds = seconds;
        }

        /**
         * Insertion-ordered map, so keys appear in this order in the JSON.
         */
        Map<String, Object> report(String id) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", id);
            result.put("frames", frames);
            result.put("composed_frames", composedFrames);
            result.put("first_seconds", firstSeconds);
            result.put("last_seconds", lastSeconds);
            result.put("maximum_corner_error_blocks", maxCornerError);
            result.put("maximum_seat_error_blocks", maxSeatError);
            result.put("maximum_orientation_error", maxOrientationError);
            return result;
        }
    }

    /**
     * State for one audit pass, from world checks through the native lifecycle, ending in a single
     * finish call.
     */
    private static final class Run {
        final Path expectedWorld;
        final Path output;
        final long started = System.nanoTime();
        final List<Map<String, Object>> scenes = new ArrayList<>();
        /**
         * Synced-data keys for the entity, read by reflection so the fixture can write its clip
         * and orientation fields directly.
         */
        final Map<String, EntityDataAccessor<?>> accessors = new LinkedHashMap<>();
        MinecraftServer server;
        /**
         * Future from the server-thread staging step; it yields the fixture entity's id.
         */
        CompletableFuture<Integer> staged;
        CompletableFuture<?> action;
        boolean verified;
        boolean screenshotPending;
        int entityId;
        /**
         * Index into CLIPS of the clip being shot; reaching CLIPS.size() hands control to
         * nativeActions.
         */
        int visual;
        /**
         * Ticks spent on the current clip before a screenshot is allowed.
         */
        int settled;
        /**
         * 0 starts spawn, 1 waits for spawn to end, 2 waits for death, 3 awaits the server-side
         * parts check.
         */
        int nativePhase;
        long phaseStarted;

        /**
         * Both paths must be non-blank system properties; a missing property or a renamed entity
         * field throws here, before any world is touched.
         */
        Run() throws Exception {
            String world = System.getProperty("bleachcraft.bawaTransitionClientAuditWorld", "");
            String destination = System.getProperty("bleachcraft.bawaTransitionClientAuditOutput", "");
            require(!world.isBlank() && !destination.isBlank(), "Exact disposable world/output paths are required");
            expectedWorld = Path.of(world).toAbsolutePath().normalize();
            output = Path.of(destination).toAbsolutePath().normalize();
            Files.createDirectories(output.resolve("screenshots"));
            for (String name : List.of("CLIP", "CLIP_START", "LOCKED_YAW",
                    "BODY_YAW", "PITCH", "BANK", "POSE_DELAY")) {
                Field field = BawaBawaEntity.class.getDeclaredField(name);
                field.setAccessible(true);
                accessors.put(name, (EntityDataAccessor<?>) field.get(null));
            }
        }

        void tick(Minecraft mc) throws Exception {
            // 600_000_000_000 ns is 600 seconds, a hard cap across every phase.
            require(System.nanoTime() - started < 600_000_000_000L, "Transition audit exceeded ten minutes");
            if (renderFailure != null) throw new IllegalStateException("Final rendered pose validation failed", renderFailure);
            MinecraftServer current = mc.getSingleplayerServer();
            // Once bound, a changed or missing integrated server means the world was left or
            // swapped.
            if (verified) require(current == server, "Audit world changed or disconnected");
            // A loaded level and player with no integrated server means a remote connection, which
            // is refused outright, not waited on.
            if (current == null && mc.level != null && mc.player != null)
                throw new IllegalStateException("Audit refuses remote servers");
            if (current == null || mc.level == null || mc.player == null) return;
            if (!verified) {
                // Only the exact world path given by the property is accepted, compared after
                // normalisation on both sides.
                require(expectedWorld.equals(current.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()),
                        "Unexpected audit world");
                verified = true;
                server = current;
                staged = server.submit(this::stageWorld);
                return;
            }
            // Closes any open screen each tick so menus never cover the screenshots.
            mc.gui.setScreen(null);
            if (!staged.isDone()) return;
            if (entityId == 0) entityId = staged.join();
            if (visual < CLIPS.size()) {
                if (!(mc.level.getEntity(entityId) instanceof BawaBawaEntity entity)) return;
                String clip = CLIPS.get(visual);
                // Samples at 55% of the clip's length. CLIP_START is reset each tick to the game
                // time minus that many ticks, e.g. a 2 s clip gives 1.1 s, round(22.0) = 22 ticks
                // back, so the client keeps showing roughly the same moment.
                double sample = BawaPose.INSTANCE.durationSeconds(clip) * 0.55;
                set(entity, "CLIP", clip);
                set(entity, "CLIP_START", mc.level.getGameTime() - Math.round(sample * 20));
                set(entity, "POSE_DELAY", 0f);
                set(entity, "LOCKED_YAW", 0f);
                set(entity, "BODY_YAW", 0f);
                set(entity, "PITCH", 0f);
                set(entity, "BANK", 0f);
                entity.yHeadRotO = 0;
                entity.yHeadRot = 0;
                entity.yBodyRotO = 0;
                entity.yBodyRot = 0;
                boolean showDebug = visual >= 6;
                // Toggles only when the current state differs, since the call flips the setting
                // rather than setting it.
                if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != showDebug)
                    mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
                // While a grab is in flight, the clip fields are still rewritten each tick but
                // nothing else advances.
                if (screenshotPending) return;
                Evidence evidence = frames.get(clip);
                // Needs 20 settled ticks and at least five validated frames, so the pose has
                // stabilised and been checked before the shot.
                if (++settled < 20 || evidence == null || evidence.frames < 5) return;
                require(entity.getParts().length == 9, "Visual fixture lost native parts");
                Map<String, Object> result = evidence.report(clip);
                result.put("mode", "local authored clip fixture");
                result.put("sample_seconds", sample);
                result.put("debug_regions", showDebug);
                screenshotPending = true;
                // E.g. index 3 gives "03_headbutt.png".
                String filename = String.format("%02d_%s.png", visual, clip);
                Screenshot.grab(output.toFile(), filename, mc.gameRenderer.mainRenderTarget(), 1,
                        message -> mc.execute(() -> {
                            try {
                                Path path = output.resolve("screenshots").resolve(filename);
                                require(Files.isRegularFile(path) && Files.size(path) > 0, "Screenshot missing: " + message.getString());
                                result.put("screenshot", path.toString());
                                scenes.add(result);
                                visual++;
                                settled = 0;
                                screenshotPending = false;
                                frames.clear();
                                write("running", null);
                            } catch (Throwable failure) {
                                finish(mc, failure);
                            }
                        }));
                return;
            }
            nativeActions(mc);
        }

        /**
         * Runs once all visual clips are shot. Each phase submits one server action, then waits on
         * client-visible results, with 30 seconds per phase before failing.
         */
        void nativeActions(Minecraft mc) throws Exception {
            if (nativePhase == 0) {
                frames.clear();
                phaseStarted = System.nanoTime();
                action = server.submit(() -> {
                    BawaBawaEntity entity = (BawaBawaEntity) server.overworld().getEntity(entityId);
                    require(entity != null && entity.playSpawnAnimation(), "Native spawn clip rejected");
                    return entity.animationSequence();
                });
                nativePhase = 1;
                return;
            }
            require(System.nanoTime() - phaseStarted < 30_000_000_000L, "Native transition tracking timed out, phase=" + nativePhase);
            if (!action.isDone()) return;
            // Rethrows any server-side require failure, ending the audit through tick's handler.
            action.join();
            BawaBawaEntity entity = mc.level.getEntity(entityId) instanceof BawaBawaEntity bawa ? bawa : null;
            if (nativePhase == 1) {
                Evidence spawn = frames.get("spawn");
                // Spawn is complete once at least three frames rendered and the client entity
                // reports idle again.
                if (spawn == null || spawn.frames < 3 || entity == null || !entity.animationClip().equals("idle"))
                    return;
                // The 2.85 s and, later, 3.3 s thresholds are checked against the last rendered
                // clip time of spawn and death.
                require(spawn.lastSeconds >= 2.85, "Native spawn did not render through its authored duration");
                scenes.add(spawn.report("native_server_spawn_to_idle"));
                frames.clear();
                phaseStarted = System.nanoTime();
                action = server.submit(() -> {
                    BawaBawaEntity living = (BawaBawaEntity) server.overworld().getEntity(entityId);
                    // 10 000 generic-kill damage is used so the hit kills the entity outright.
                    require(living != null && living.hurtServer(server.overworld(),
                            living.damageSources().genericKill(), 10_000f), "Native death damage rejected");
                    return living.animationSequence();
                });
                nativePhase = 2;
                return;
            }
            if (nativePhase == 2) {
                // Waits until the client has removed the entity before checking death evidence.
                if (entity != null) return;
                Evidence death = frames.get("death");
                require(death != null && death.frames >= 3 && death.lastSeconds >= 3.3,
                        "Native death missed its final pose");
                // Multipart children are located by parent id in the client level's part list.
                require(mc.level.dragonParts().stream().noneMatch(part -> part.getParent().getId() == entityId),
                        "Client parts survived native death");
                scenes.add(death.report("native_server_death"));
                // phaseStarted is not reset here, so phase 3 shares phase 2's 30-second budget.
                action = server.submit(() -> require(server.overworld().getEntity(entityId) == null
                        && server.overworld().dragonParts().stream().noneMatch(part -> part.getParent().getId() == entityId),
                        "Server parts survived native death"));
                nativePhase = 3;
                return;
            }
            scenes.add(Map.of("id", "native_parent_and_parts_removed",
                    "server", true, "client", true));
            finish(mc, null);
        }

        /**
         * Runs on the server thread. It clears earlier fixtures, builds a smooth-stone floor at y
         * 199 over x -24..24 and z -72..72 (49 × 145 columns) with air from 200 to 255, and spawns
         * one frozen Bawa at the origin.
         */
        int stageWorld() {
            require(server.getPlayerList().getPlayers().size() == 1, "Audit requires one integrated player");
            ServerLevel level = server.overworld();
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            for (BawaBawaEntity previous : level.getEntitiesOfClass(BawaBawaEntity.class,
                    new AABB(-256, 0, -256, 256, 320, 256)))
                previous.discard();
            for (int x = -24; x <= 24; x++) {
                for (int z = -72; z <= 72; z++) {
                    // Flag 2 sends changes to clients without neighbour updates.
                    level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                    for (int y = 200; y <= 255; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!level.getBlockState(pos).isAir())
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
            player.setGameMode(GameType.SPECTATOR);
            // Spectator mode and this fixed spot keep the player out of the scene while the
            // fixture stays in view.
            player.teleportTo(level, 75, 236, 21, Set.of(), 90f, 17f, true);
            BawaBawaEntity entity = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
            require(entity != null, "Bawa factory returned null");
            // No AI or gravity, so only the synced fields written by the audit change its pose.
            entity.setNoAi(true);
            entity.setNoGravity(true);
            entity.snapTo(0, 200, 0, 0, 0);
            entity.yHeadRotO = 0;
            entity.yHeadRot = 0;
            entity.yBodyRotO = 0;
            entity.yBodyRot = 0;
            require(level.addFreshEntity(entity), "Visual fixture spawn rejected");
            return entity.getId();
        }

        /**
         * Raw cast because the stored accessors have wildcard types; a value of the wrong type is
         * not caught here.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        <T> void set(BawaBawaEntity entity, String name, T value) {
            entity.getEntityData().set((EntityDataAccessor) accessors.get(name), value);
        }

        /**
         * Runs at most once; the client stops even when the report cannot be written.
         */
        void finish(Minecraft mc, Throwable failure) {
            if (finished) return;
            finished = true;
            String s = failure == null ? "passed" : "failed";
            try {
                write(s, failure);
            } catch (Exception reportFailure) {
                BleachcraftMod.LOGGER.error("Could not write transition audit", reportFailure);
            }
            mc.stop();
        }

        /**
         * Overwrites client-audit.json on every call, so a crash leaves the last "running"
         * snapshot.
         */
        void write(String status, Throwable failure) throws Exception {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", status);
            report.put("at", Instant.now().toString());
            report.put("world", expectedWorld.toString());
            report.put("scenes", scenes);
            report.put("world_scale", 3.0F);
            report.put("limitations", "Fourteen local clip fixtures validate actual "
                    + "submitted Gecko geometry and authored rider anchor. Native spawn/death independently use "
                    + "production server state. Screenshots require review; no latency, two-client or full mounted transition claim.");
            if (failure != null) report.put("failure", failure.toString());
            // Kept separate so a render failure is visible even when the thrown failure wraps it.
            if (renderFailure != null) report.put("render_failure", renderFailure.toString());
            Files.writeString(output.resolve("client-audit.json"), new GsonBuilder()
                    .setPrettyPrinting().create().toJson(report));
        }
    }

    /**
     * Keeps only vertex positions; every other attribute call is accepted and dropped, which is
     * all the corner comparison needs.
     */
    private static final class CapturedVertices implements VertexConsumer {
        final List<Vec3> vertices = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vec3(x, y, z));
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }

    /**
     * Every failed check raises IllegalStateException, which reaches tick's handler and becomes a
     * failed report.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
