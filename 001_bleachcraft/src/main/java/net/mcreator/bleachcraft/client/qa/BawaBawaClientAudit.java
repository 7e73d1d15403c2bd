/*
 * Runs an automated in-game check of the Bawa Bawa entity in a single-player world, writes a JSON
 * report and then stops the client. It is switched on by a system property. A Run object is
 * created lazily on a client tick and works through its phases in order: verify the world, stage
 * it on the server thread, confirm initial tracking, run a server-driven turn, force five clips
 * with screenshots, then drive a real headbutt, death and cleanup from the server. observePose
 * rebuilds each bone's transform chain and compares the rendered helper-cube vertices with the
 * shared collision boxes. Its results go into the static EVIDENCE map, which Run reads and clears
 * between stages. A failure seen in observePose is stored in renderFailure and rethrown on the
 * next tick.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Whole-system Bawa audit for the integrated client. Enabled only by system properties with exact paths. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaBawaClientAudit {
  /**
   * Read once at class load; when false, both tick and observePose return at once.
   */
  public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.bawaClientAudit");
  /**
   * Indexed in parallel with SAMPLE_SECONDS: stage i forces CLIPS[i] at SAMPLE_SECONDS[i] seconds
   * into the clip, e.g. headbutt at 0.50 s.
   */
  private static final List<String> CLIPS = List.of("idle", "slither", "headbutt", "death", "fly");
  /**
   * Index 0 (2.1 s) also sets the initial idle clock in stageWorld.
   */
  private static final double[] SAMPLE_SECONDS = {2.1, 1.1, .50, 2.8, 1.15};
  /**
   * Keyed by clip name in insertion order. observePose fills it, and Run reads it and clears it
   * whenever a stage needs fresh frame counts.
   */
  private static final Map<String, FrameEvidence> EVIDENCE = new LinkedHashMap<>();
  private static Run active;
  private static boolean finished;
  private static Throwable renderFailure;

  private BawaBawaClientAudit() {}

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    // Once finish sets finished, every later tick returns here.
    if (!ENABLED || finished) return;
    Minecraft mc = Minecraft.getInstance();
    try {
      // If the Run constructor throws, active stays null, so the catch cannot write a report and
      // just latches finished and stops the client.
      if (active == null) active = new Run();
      active.tick(mc);
    } catch (Exception failure) {
      BleachcraftMod.LOGGER.error("Bawa Bawa client audit failed", failure);
      if (active != null) active.finish(mc, failure); else { finished=true; mc.stop(); }
    }
  }

  public static void observePose(BakedGeoModel model, BoneSnapshots snapshots, String clip,
      double seconds, float yaw) {
    // Validation starts only after the world path is verified, and it stops after the first
    // recorded failure so that failure is what gets reported.
    if (!ENABLED || finished || active == null || !active.verified || renderFailure != null) return;
    try {
      if (model.isMissingno()) throw new IllegalStateException("Bawa resolved the missing model");
      // Expected boxes come from the shared pose geometry at the origin and the given yaw; each is
      // matched to the model bone of the same name.
      List<BawaBox> boxes = BawaPose.INSTANCE.worldRegions(clip, seconds, Vec3.ZERO, yaw);
      double maximumError = 0;
      for (BawaBox box : boxes) {
        CuboidGeoBone bone = (CuboidGeoBone) model.getBone(box.name()).orElseThrow();
        BoneSnapshot anySnapshot = snapshots.get(box.name()).orElseThrow();
        // Helper bones must be hidden in this frame's snapshot; a visible one fails the frame.
        if (!anySnapshot.isHidden()) throw new IllegalStateException("Visible helper cube " + box.name());
        PoseStack stack = new PoseStack();
        // The stack starts with a Y rotation of 180 minus yaw and a uniform scale of 3, the same 3
        // the report records as world_scale.
        stack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        stack.scale(3f, 3f, 3f);
        // Re-apply Gecko's pivot-relative bone transform chain from the root down to this bone.
        List<GeoBone> ancestors = new ArrayList<>();
        // Collects the bone and each parent up to the root; the reversed loop below applies the
        // root's transform first, as rendering does.
        for (GeoBone ancestor = bone; ancestor != null; ancestor = ancestor.parent()) ancestors.add(ancestor);
        for (GeoBone ancestor : ancestors.reversed()) {
          BoneSnapshot frame = snapshots.get(ancestor.name()).orElse(null);
          // Bones with no snapshot skip translation and scale and use only their base rotation.
          if (frame != null) frame.translate(stack);
          ancestor.translateToPivotPoint(stack);
          float x = ancestor.baseRotX() + (frame == null ? 0 : frame.getRotX());
          float y = ancestor.baseRotY() + (frame == null ? 0 : frame.getRotY());
          float z = ancestor.baseRotZ() + (frame == null ? 0 : frame.getRotZ());
          // Rotations go in Z, Y, X order; another order gives a different matrix for combined
          // angles and the corners would no longer match.
          stack.mulPose(Axis.ZP.rotation(z));
          stack.mulPose(Axis.YP.rotation(y));
          stack.mulPose(Axis.XP.rotation(x));
          if (frame != null) frame.scale(stack);
          ancestor.translateAwayFromPivotPoint(stack);
        }
        CapturedVertices capture = new CapturedVertices();
        // Only the first cube of the bone is drawn, into a consumer that keeps positions alone, so
        // only the stack transform affects the captured points.
        bone.cubes[0].render(stack, capture, 0, 0, -1);
        for (Vec3 corner : box.corners()) {
          // For each expected corner, this takes the distance to the nearest captured vertex; the
          // frame error is the largest of these over all boxes, e.g. a worst corner 0.00005 off
          // passes the 1e-4 limit.
          double squared = capture.vertices.stream().mapToDouble(corner::distanceToSqr).min().orElseThrow();
          maximumError = Math.max(maximumError, Math.sqrt(squared));
        }
      }
      if (maximumError > 1.0e-4) throw new IllegalStateException("Rendered regions disagree with common geometry: " + maximumError);
      // The first frame of a clip fixes firstSeconds; later frames only bump the count, the worst
      // error and lastSeconds.
      FrameEvidence evidence = EVIDENCE.computeIfAbsent(clip, ignored -> new FrameEvidence(seconds));
      evidence.frames++;
      evidence.maximumError = Math.max(evidence.maximumError, maximumError);
      evidence.lastSeconds = seconds;
      // While the turn stage is observing, idle frames also feed their yaw to the monotonic-turn
      // check.
      if (active.turnObserving && clip.equals("idle")) active.observeTurn(yaw);
    } catch (Throwable failure) { renderFailure = failure; }
  }

  /**
   * Per-clip totals since the key was last cleared: frame count, worst corner error, and the first
   * and last sampled times.
   */
  private static final class FrameEvidence {
    int frames; double maximumError; double firstSeconds, lastSeconds;
    FrameEvidence(double seconds) { firstSeconds = seconds; }
  }

  /**
   * Holds the state of one audit on the client thread. Work that must run on the server is
   * submitted as futures, which tick polls without blocking.
   */
  private static final class Run {
    final Path expectedWorld, output;
    final long started = System.nanoTime();
    final List<Map<String, Object>> scenes = new ArrayList<>();
    final Map<String, EntityDataAccessor<?>> accessors = new LinkedHashMap<>();
    MinecraftServer verifiedServer; CompletableFuture<Integer> staged;
    /**
     * stageIndex stays -1 until natural tracking passes; once it equals CLIPS.size(), tick hands
     * over to tickNetwork. settled counts ticks within the current clip.
     */
    int entityId, stageIndex=-1, settled;
    boolean verified, screenshotPending, naturalTracking;
    int networkPhase; CompletableFuture<?> networkAction; long networkStarted;
    long initialPoseStart; float playerHealth;
    int turnPhase, turnTicks, turnFrames; boolean turnObserving, turnComplete, turnHasYaw;
    float turnLastYaw, turnMaximumYaw, turnMaximumBackstep;
    CompletableFuture<?> turnAction;

    /**
     * Both path properties must be non-blank. The four synced-data accessors are read reflectively
     * from static fields, so a missing field aborts the audit at construction.
     */
    Run() throws Exception {
      String world = System.getProperty("bleachcraft.bawaClientAuditWorld", "");
      String destination = System.getProperty("bleachcraft.bawaClientAuditOutput", "");
      if (world.isBlank() || destination.isBlank()) throw new IllegalStateException("Exact audit world and output directories are required");
      expectedWorld = Path.of(world).toAbsolutePath().normalize();
      output = Path.of(destination).toAbsolutePath().normalize();
      Files.createDirectories(output.resolve("screenshots"));
      for (String name : List.of("CLIP", "CLIP_START", "LOCKED_YAW", "BODY_YAW")) {
        Field field = BawaBawaEntity.class.getDeclaredField(name);
        field.setAccessible(true);
        accessors.put(name, (EntityDataAccessor<?>) field.get(null));
      }
    }

    void tick(Minecraft mc) throws Exception {
      // 600_000_000_000 ns is 600 s.
      if (System.nanoTime() - started > 600_000_000_000L) throw new IllegalStateException("Client audit exceeded ten minutes");
      // Rethrowing with the render failure as cause sends it through the tick catch, which
      // finishes with status failed.
      if (renderFailure != null) throw new IllegalStateException("Real renderer pose validation failed", renderFailure);
      MinecraftServer server = mc.getSingleplayerServer();
      // After verification, the exact server instance must stay the same; any change or disconnect
      // is fatal.
      if (verified && server != verifiedServer) throw new IllegalStateException("Audit world changed or disconnected");
      if (server == null && mc.level != null && mc.player != null) throw new IllegalStateException("Client audit refuses remote servers");
      // Waits quietly while no integrated world is loaded.
      if (server == null || mc.level == null || mc.player == null) return;
      if (!verified) {
        // The world root is compared with the expected path before any block edits; a mismatch
        // throws before anything is staged.
        Path actual = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!expectedWorld.equals(actual)) throw new IllegalStateException("Refusing fixture edits in unexpected world " + actual);
        verified = true; verifiedServer = server;
        // stageWorld runs on the server thread and its future yields the entity id; the client
        // polls it on later ticks.
        staged = server.submit(() -> stageWorld(server));
        return;
      }
      // Clears any open screen on every tick.
      mc.gui.setScreen(null);
      if (!staged.isDone()) return;
      // Zero means the id has not been read yet; join cannot block because isDone was checked
      // above.
      if (entityId == 0) entityId = staged.join();
      if (stageIndex >= CLIPS.size()) { tickNetwork(mc, server); return; }
      Entity entity = mc.level.getEntity(entityId);
      // Keeps waiting until the client is tracking the entity.
      if (!(entity instanceof BawaBawaEntity bawa)) return;
      if (bawa.getParts().length != 9) throw new IllegalStateException("Tracked entity lost native regions");
      if (!naturalTracking) {
        FrameEvidence evidence = EVIDENCE.get("idle");
        // Waits for at least five rendered idle frames before judging initial tracking.
        if (evidence == null || evidence.frames < 5) return;
        if (bawa.getTarget() != null || !bawa.animationClip().equals("idle")) {
          throw new IllegalStateException("Unprovoked fixture is not idle and neutral");
        }
        if (mc.level.dragonParts().stream().filter(part -> part.getParent() == bawa).count() != 9) {
          throw new IllegalStateException("Native client region registration missing");
        }
        long receivedStart = get(bawa, "CLIP_START");
        // The synced start must still equal the value set at spawn, and the first frame must be at
        // least 0.5 s into idle, so the client kept the server's clock instead of restarting it.
        if (receivedStart != initialPoseStart || evidence.firstSeconds < .50) {
          throw new IllegalStateException("Initial tracking restarted or lost the server-authored animation phase");
        }
        naturalTracking = true;
        scenes.add(Map.of("id", "natural_tracking", "frames", evidence.frames,
            "parts", bawa.getParts().length,
            "first_frame_seconds", evidence.firstSeconds,
            "server_authored_start_tick", initialPoseStart,
            "server_phase_at_spawn_seconds", 2.10,
            "max_corner_error_blocks", evidence.maximumError));
        // Clears evidence so the turn stage counts only its own frames.
        EVIDENCE.clear();
        stageIndex = 0;
      }
      // The turn stage runs before any forced clip and keeps control until turnComplete.
      if (!turnComplete) { tickTurn(server, bawa); return; }
      String clip = CLIPS.get(stageIndex);
      boolean debug = mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
      // Toggles the entity hitbox overlay so it is on only during slither.
      if (debug != clip.equals("slither")) mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
      set(bawa, "CLIP", clip);
      set(bawa, "CLIP_START", mc.level.getGameTime() - Math.round(SAMPLE_SECONDS[stageIndex] * 20.0));
      set(bawa, "LOCKED_YAW", 0f); set(bawa, "BODY_YAW", 0f);
      bawa.yHeadRot = 0f; bawa.yBodyRotO = 0f; bawa.yBodyRot = 0f;
      // While a screenshot is pending, the pose is still forced but no new capture begins.
      if (screenshotPending) return;
      FrameEvidence evidence = EVIDENCE.get(clip);
      // A capture needs 30 settled ticks and at least five rendered frames of this clip.
      if (++settled < 30 || evidence == null || evidence.frames < 5) return;
      screenshotPending = true;
      // E.g. stage 2 gives "02_headbutt.png".
      String filename = "%02d_%s.png".formatted(stageIndex, clip);
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("id", clip); result.put("mode", "local authored pose fixture");
      result.put("sample_seconds", SAMPLE_SECONDS[stageIndex]);
      result.put("rendered_frames", evidence.frames);
      result.put("first_frame_seconds", evidence.firstSeconds);
      result.put("max_corner_error_blocks", evidence.maximumError);
      result.put("world_scale", 3f);
      if (clip.equals("slither")) result.put("debug_review", "Nine green region outlines, no region labels, ordinary main collider remains white");
      // The callback returns to the client thread via mc.execute, checks that the file exists and
      // is non-empty, records the scene, advances the stage and rewrites the report as running.
      Screenshot.grab(output.toFile(), filename, mc.gameRenderer.mainRenderTarget(), 1,
          message -> mc.execute(() -> {
            try {
              Path file = output.resolve("screenshots").resolve(filename);
              if (!Files.isRegularFile(file) || Files.size(file) == 0) throw new IllegalStateException("Screenshot missing: " + message.getString());
              result.put("screenshot", file.toString()); scenes.add(result);
              stageIndex++; settled = 0; screenshotPending = false; write("running", null);
            } catch (Exception failure) { finish(mc, failure); }
          }));
    }

    /**
     * Phase 0 asks the server for yaw 60. Phase 1 checks the rendered turn and asks for yaw 0.
     * Phase 2 checks that the client pose came back. Each later phase waits 16 ticks after its
     * server action completes.
     */
    void tickTurn(MinecraftServer server, BawaBawaEntity clientEntity) {
      if (turnPhase == 0) {
        turnObserving = true;
        turnAction = server.submit(() -> setServerYaw(server, 60f));
        turnPhase = 1; return;
      }
      if (!turnAction.isDone()) return;
      // join rethrows any exception from setServerYaw, such as a vanished fixture.
      turnAction.join();
      if (++turnTicks < 16) return;
      if (turnPhase == 1) {
        // Needs at least five observed frames and a peak yaw within 0.1 degree of the 60 target.
        if (turnFrames < 5 || turnMaximumYaw < 59.9f) {
          throw new IllegalStateException("Native turn did not render the server's held yaw target");
        }
        turnObserving = false;
        FrameEvidence evidence = EVIDENCE.get("idle");
        scenes.add(Map.of("id", "native_server_turn",
            "rendered_frames", turnFrames,
            "target_yaw_degrees", 60,
            "maximum_yaw_degrees", turnMaximumYaw,
            "maximum_backstep_degrees", turnMaximumBackstep,
            "max_corner_error_blocks", evidence.maximumError));
        turnAction = server.submit(() -> setServerYaw(server, 0f));
        turnPhase = 2; turnTicks = 0; return;
      }
      // wrapDegrees maps the yaw into -180..180, so a pose of 359.95 reads as -0.05 and passes.
      if (Math.abs(Mth.wrapDegrees(clientEntity.poseYaw(1f))) > .1f) {
        throw new IllegalStateException("Native turn did not return to the overview pose");
      }
      EVIDENCE.clear();
      turnComplete = true;
    }

    /**
     * Runs on the server thread and sets rotation, head and body yaw together.
     */
    void setServerYaw(MinecraftServer server, float yaw) {
      if (!(server.overworld().getEntity(entityId) instanceof BawaBawaEntity entity)) {
        throw new IllegalStateException("Native turn fixture disappeared");
      }
      entity.setYRot(yaw); entity.yHeadRot = yaw; entity.yBodyRot = yaw;
    }

    void observeTurn(float yaw) {
      if (turnHasYaw) {
        // Wrapping the step stops a crossing at ±180 from looking like a huge jump.
        float delta = Mth.wrapDegrees(yaw - turnLastYaw);
        // A forward step of 1 gives -1 here, so the backstep maximum stays at 0; only rewinds
        // raise it.
        turnMaximumBackstep = Math.max(turnMaximumBackstep, -delta);
        // Steps back of up to 0.01 degrees are only recorded; anything larger fails.
        if (delta < -.01f) {
          throw new IllegalStateException("Rendered yaw rewound across frames: " + turnLastYaw + " -> " + yaw);
        }
      }
      turnHasYaw = true;
      turnLastYaw = yaw;
      turnFrames++;
      // Tracks the raw, unwrapped yaw, which is what the 59.9 check in tickTurn reads.
      turnMaximumYaw = Math.max(turnMaximumYaw, yaw);
    }

    /**
     * Phases: 0 provokes the entity and starts a headbutt, 1 waits for the headbutt to replicate
     * and deals lethal damage, 2 waits for client removal, and 3 checks server removal and
     * finishes.
     */
    void tickNetwork(Minecraft mc, MinecraftServer server) throws Exception {
      if (networkPhase == 0) {
        EVIDENCE.clear();
        networkStarted = System.nanoTime();
        // On the server, the player becomes a flying survival observer at (25, 218, 7), its health
        // is recorded, the entity is hurt by that player and a headbutt is started. The future
        // yields the entity's animation sequence.
        networkAction = server.submit(() -> {
          ServerLevel level = server.overworld();
          BawaBawaEntity serverBawa = (BawaBawaEntity) level.getEntity(entityId);
          if (serverBawa == null) throw new IllegalStateException("Native attack fixture disappeared");
          ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
          player.teleportTo(level, 25.0, 218.0, 7.0, Set.of(), 90f, 17f, true);
          player.setGameMode(GameType.SURVIVAL);
          player.getAbilities().mayfly = true; player.getAbilities().flying = true;
          player.onUpdateAbilities(); playerHealth = player.getHealth();
          if (!serverBawa.hurtServer(level, level.damageSources().playerAttack(player), 1f)) {
            throw new IllegalStateException("Native player provocation failed");
          }
          if (!serverBawa.doHurtTarget(level, player)) throw new IllegalStateException("Native headbutt did not start");
          return serverBawa.animationSequence();
        });
        networkPhase = 1; return;
      }
      // 45_000_000_000 ns is 45 s from the start of phase 0.
      if (System.nanoTime() - networkStarted > 45_000_000_000L) throw new IllegalStateException("Native attack/death tracking exceeded45seconds, phase=" + networkPhase);
      if (!networkAction.isDone()) return;
      // join rethrows any failure thrown inside the submitted server task.
      networkAction.join();
      BawaBawaEntity bawa = mc.level.getEntity(entityId) instanceof BawaBawaEntity found ? found : null;
      if (networkPhase == 1) {
        FrameEvidence attack = EVIDENCE.get("headbutt");
        // Waits for two rendered headbutt frames and for the client clip to return to idle.
        if (attack == null || attack.frames < 2) return;
        if (bawa == null) throw new IllegalStateException("Native headbutt lost its entity");
        if (!bawa.animationClip().equals("idle")) return;
        scenes.add(Map.of("id", "native_server_headbutt",
            "rendered_frames", attack.frames,
            "first_frame_seconds", attack.firstSeconds,
            "last_frame_seconds", attack.lastSeconds,
            "sequence", networkAction.join(),
            "max_corner_error_blocks", attack.maximumError));
        // Drops any earlier death evidence so only frames after lethal damage count.
        EVIDENCE.remove("death");
        networkAction = server.submit(() -> {
          ServerLevel level = server.overworld();
          BawaBawaEntity living = (BawaBawaEntity) level.getEntity(entityId);
          ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
          // Unchanged health shows the headbutt did not reach the observer standing at that
          // distance.
          if (player.getHealth() != playerHealth) throw new IllegalStateException("Distant headbutt unexpectedly hit observer");
          if (living == null || !living.isAlive()) throw new IllegalStateException("Headbutt fixture died before lethal damage");
          if (!living.hurtServer(level, level.damageSources().genericKill(), 10_000f)) {
            throw new IllegalStateException("Lethal native damage was rejected");
          }
          return living.animationSequence();
        });
        networkPhase = 2; return;
      }
      if (networkPhase == 2) {
        FrameEvidence death = EVIDENCE.get("death");
        // Waits until the client has removed the entity, then requires death frames up to at least
        // 3.30 s.
        if (bawa != null) return;
        if (death == null || death.frames < 2 || death.lastSeconds < 3.30) {
          throw new IllegalStateException("Native death was absent or removed before its final authored phase");
        }
        // No client part may still point to the removed parent's id.
        if (mc.level.dragonParts().stream().anyMatch(part -> part.getParent().getId() == entityId)) {
          throw new IllegalStateException("Orphan native client regions after death");
        }
        scenes.add(Map.of("id", "native_server_death",
            "rendered_frames", death.frames,
            "first_frame_seconds", death.firstSeconds,
            "last_frame_seconds", death.lastSeconds,
            "sequence", networkAction.join(),
            "max_corner_error_blocks", death.maximumError,
            "client_parent_removed", true,
            "client_parts_removed", true));
        // The server side must also have dropped the parent and every part with that parent id.
        networkAction = server.submit(() -> {
          ServerLevel level = server.overworld();
          if (level.getEntity(entityId) != null || level.dragonParts().stream().anyMatch(part -> part.getParent().getId() == entityId)) {
            throw new IllegalStateException("Native server parent or parts outlived completed death");
          }
          return true;
        });
        networkPhase = 3; return;
      }
      // Reached once the phase-3 server check completes without throwing.
      scenes.add(Map.of("id", "native_server_cleanup",
          "parent_removed", true,
          "parts_removed", true));
      finish(mc, null);
    }

    /**
     * Runs on the server thread. It lays a 49 × 145 smooth-stone floor at y 199, clears 42 blocks
     * above it, parks the single player as a spectator and spawns an AI-less entity at the origin.
     */
    int stageWorld(MinecraftServer server) {
      List<ServerPlayer> players = server.getPlayerList().getPlayers();
      if (players.size() != 1) throw new IllegalStateException("Audit requires exactly one integrated player");
      ServerLevel level = server.overworld();
      ServerPlayer player = players.getFirst();
      int floor = 199;
      for (int x=-24; x<=24; x++) for (int z=-72; z<=72; z++) {
        // UPDATE_CLIENTS sends each change to clients.
        level.setBlock(new BlockPos(x, floor, z), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int y=1; y<=42; y++) {
          BlockPos pos = new BlockPos(x, floor+y, z);
          // Only non-air blocks are replaced, which avoids needless updates.
          if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
      }
      server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
      player.setGameMode(GameType.SPECTATOR);
      // 199 + 1 + 36 puts the camera at y 236, looking with yaw 90 and pitch 17.
      player.teleportTo(level, 75.0, floor + 1 + 36.0f, 21.0, Set.of(), 90f, 17f, true);
      BawaBawaEntity bawa = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
      if (bawa == null) throw new IllegalStateException("Bawa factory returned null");
      bawa.setNoAi(true);
      bawa.snapTo(0, floor + 1, 0, 0, 0);
      bawa.yHeadRot = 0; bawa.yBodyRot = 0;
      // Sets the clock 42 ticks (2.1 s) back, e.g. game time 1000 gives 958. The value is kept for
      // the natural-tracking check.
      initialPoseStart = level.getGameTime() - Math.round(SAMPLE_SECONDS[0] * 20.0);
      set(bawa, "CLIP_START", initialPoseStart);
      if (!level.addFreshEntity(bawa)) throw new IllegalStateException("Bawa fixture spawn rejected");
      return bawa.getId();
    }

    <T> void set(BawaBawaEntity entity, String field, T value) {
      // The cast is unchecked, so the value type must match the accessor's declared type; the
      // compiler will not catch a mismatch.
      entity.getEntityData().set((EntityDataAccessor<T>) accessors.get(field), value);
    }

    <T> T get(BawaBawaEntity entity, String field) {
      // The caller's target type picks T, e.g. long for CLIP_START.
      return entity.getEntityData().get((EntityDataAccessor<T>) accessors.get(field));
    }

    void finish(Minecraft mc, Throwable failure) {
      // The first call wins, so a screenshot callback and a tick failure cannot both finish the
      // run.
      if (finished) return; finished=true;
      String outcome = failure == null ? "passed" : "failed";
      // A report write failure is only logged; the client still stops.
      try { write(outcome, failure); } catch (Exception writeFailure) { BleachcraftMod.LOGGER.error("Unable to write Bawa client audit", writeFailure); }
      mc.stop();
    }

    /**
     * Overwrites client-audit.json each time: running after every screenshot, then passed or
     * failed at the end.
     */
    void write(String status, Throwable failure) throws Exception {
      Map<String, Object> report = new LinkedHashMap<>();
      report.put("status", status);
      report.put("at", Instant.now().toString());
      report.put("world", expectedWorld.toString());
      report.put("scenes", scenes);
      report.put("world_scale", 3f);
      report.put("asserted", List.of("real neutral server spawn and client tracking",
          "nine native parts", "initial tracking preserves a server-authored clock already2.1seconds into idle", "native held body-yaw target renders without backwards steps across frames and ticks",
          "actual Gecko snapshot helper visibility",
          "all five clips rendered at nonzero authored phases",
          "rendered helper cube corners match common collision geometry",
          "native server headbutt replicated and missed distant observer",
          "native server death replicated through final phase",
          "parent and native parts removed on both sides"));
      report.put("limitations", "Five visual clip fixtures modify local client synchronized data only; native_server entries independently exercise actual server action and death synchronization. Integrated tracking does not certify adverse network latency. Screenshots require visual review.");
      if (failure != null) report.put("failure", failure.toString());
      Files.writeString(output.resolve("client-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }
  }

  /**
   * Keeps vertex positions only; every other attribute is ignored and returns this for chaining.
   */
  private static final class CapturedVertices implements VertexConsumer {
    final List<Vec3> vertices = new ArrayList<>();
    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new Vec3(x, y, z)); return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setColor(int color) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }
  }
}
