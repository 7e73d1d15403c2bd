/*
 * Runs a scripted server-side gameplay audit of the Bawa mount, but only when a system property is
 * set at server start. It builds a block fixture in the overworld, spawns two players that have no
 * client and one Bawa, then advances a phase state machine once per server tick. Each phase calls
 * the mount service and entity methods, asserts the outcome through require, and records named
 * checks. Any throwable ends the run through finish, which restores blocks, releases forced
 * chunks, removes spawned entities, writes a JSON report and can halt the server. The started and
 * tick handlers share the single static Run held in active.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Subscribed on the event bus for the bleachcraft mod id, so the two static handlers receive
 * server-started and post-tick events with no instance.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaMountGameplayAudit {
   /**
    * The one audit in progress, or null when none is running. started sets it, and finish clears
    * it first, so later ticks stop driving a run that has ended.
    */
   private static Run active;

   /**
    * Holds only static handlers and helpers, so it is never instantiated.
    */
   private BawaMountGameplayAudit() {
   }

   @SubscribeEvent
   public static void started(ServerStartedEvent event) {
      // Boolean.getBoolean is true only when the JVM property exists and equals "true", so without
      // it the audit never starts and tick ignores everything.
      if (Boolean.getBoolean("bleachcraft.bawaMountAudit")) {
         active = new Run(event.getServer());

         // A failure while building the fixture still goes through finish, so whatever was placed
         // or spawned is undone and a failed report is written.
         try {
            active.start();
         } catch (Throwable failure) {
            active.finish(failure);
         }
      }
   }

   @SubscribeEvent
   public static void tick(ServerTickEvent.Post event) {
      // Copied into a local because finish can set active to null during run.tick().
      Run run = active;
      // The identity check ignores a Run that belongs to another server instance.
      if (run != null && run.server == event.getServer()) {
         try {
            run.tick();
         } catch (Throwable failure) {
            run.finish(failure);
         }
      }
   }

   // Game packet listener that drops every outgoing packet so fake players need no real client.
   private static final class AuditConnection extends ServerGamePacketListenerImpl {
      /**
       * Builds the listener over a serverbound Connection that has no channel. Its
       * handshake-listener setter is overridden to do nothing.
       */
      AuditConnection(MinecraftServer server, ServerPlayer player) {
         super(server, new Connection(PacketFlow.SERVERBOUND) {
            public void setListenerForServerboundHandshake(PacketListener listener) {
            }
         }, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
      }

      /**
       * Discards the packet, so nothing the server sends to this player goes anywhere.
       */
      @Override
      public void send(Packet<?> packet) {
      }

      /**
       * Also discards packets sent with a completion listener, and that listener is never invoked.
       */
      public void send(Packet<?> packet, ChannelFutureListener listener) {
      }

      /**
       * Reports every payload channel id as not open.
       */
      public boolean hasChannel(Identifier payloadId) {
         return false;
      }
   }

   /**
    * Holds all state of one audit run: the fixture bookkeeping needed for cleanup, the
    * participants, and the phase counters that tick reads and advances.
    */
   private static final class Run {
      final MinecraftServer server;
      final ServerLevel level;
      /**
       * Each changed position mapped to its state before the first change, in insertion order, so
       * finish can put back exactly what the fixture replaced.
       */
      final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
      /**
       * Holds only the chunks this run newly forced, where setChunkForced returned true, so
       * cleanup leaves chunks that were already forced untouched.
       */
      final List<ChunkPos> forced = new ArrayList<>();
      /**
       * Players and mounts that finish must remove. Mounts found after a resummon are appended by
       * currentMount.
       */
      final List<Entity> entities = new ArrayList<>();
      /**
       * Names of the checks that passed, in order. They are written to the report whether the run
       * passes or fails.
       */
      final List<String> checks = new ArrayList<>();
      /**
       * Samples of the flight phases, each holding phase, tick, mount position, rider position and
       * per-tick displacement.
       */
      final List<Map<String, Object>> trace = new ArrayList<>();
      /**
       * Sits one block above the stone floor placed at y 200, so a player at home stands on the
       * floor.
       */
      final Vec3 home = new Vec3(112.0, 201.0, 96.0);
      /**
       * Lies inside the air corridor cleared in start (x 72 to 120, z 145 to 384, y 100 and up),
       * with room ahead for the wall at z 224.
       */
      final Vec3 flightStart = new Vec3(96.0, 280.0, 160.0);
      /**
       * Wall-clock origin for the 240-second timeout that tick checks.
       */
      final long wallStart = System.nanoTime();
      ServerPlayer owner;
      ServerPlayer other;
      BawaBawaEntity mount;
      UUID firstCharacter;
      UUID secondCharacter;
      /**
       * Game time when the current phase began. Every phase measures elapsed ticks from it.
       */
      long phaseStart;
      /**
       * Game tick of the mount's death. Phase 8 counts the 500-tick recovery from here.
       */
      long deathAt;
      /**
       * Session nonce that the current sequence count belongs to.
       */
      long lastNonce;
      int phase;
      /**
       * Toggle request number within the current session. nextSequence restarts it at 1 whenever
       * the nonce changes.
       */
      int sequence;
      /**
       * Keeps rising for the whole run, so each rider input carries a number larger than the last.
       */
      int inputSequence;
      Vec3 lastPosition;
      /**
       * Largest single-tick mount displacement seen in the current flight phase, in blocks per
       * tick.
       */
      double peakSpeed;
      /**
       * Target health seen at the last drop, so phase 7 counts each fall in health once.
       */
      float priorTargetHealth;
      int strikeHits;

      Run(MinecraftServer server) {
         this.server = server;
         this.level = server.overworld();
      }

      void start() {
         // Fails fast if anyone is connected, because the audit inserts its own players straight
         // into the player list.
         BawaMountGameplayAudit.require(this.server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");

         // Chunks x 3 to 9 and z 2 to 24 span blocks x 48 to 159 and z 32 to 399. That covers the
         // floor (x 56 to 152, z 40 to 144) and the corridor (x 72 to 120, z 145 to 384). Each
         // chunk is loaded before it is forced.
         for (int x = 3; x <= 9; x++) {
            for (int z = 2; z <= 24; z++) {
               this.level.getChunk(x, z);
               if (this.level.setChunkForced(x, z, true)) {
                  this.forced.add(new ChunkPos(x, z));
               }
            }
         }

         // Stone floor at y 200 with air up to y 319 above it. This is the ground arena for home,
         // the mount spawn, the step tests and the rescue drops.
         for (int x = 56; x <= 152; x++) {
            for (int z = 40; z <= 144; z++) {
               this.block(new BlockPos(x, 200, z), Blocks.STONE.defaultBlockState());

               for (int y = 201; y <= 319; y++) {
                  this.block(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
               }
            }
         }

         // Air column from y 100 to y 319 beyond the floor's z 144 edge. The flight, wall and
         // headbutt tests run here.
         for (int x = 72; x <= 120; x++) {
            for (int z = 145; z <= 384; z++) {
               for (int y = 100; y <= 319; y++) {
                  this.block(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
               }
            }
         }

         this.owner = this.player("BawaMountOwner", this.home);
         this.other = this.player("BawaMountOther", this.home.add(30.0, 0.0, 0.0));
         // Gives the owner two completed character slots with slot 0 active. Their ids are kept so
         // later phases can check which character a bond belongs to.
         CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(this.level).getOrCreate(this.owner.getUUID());
         slots.setSlot(0, CharacterSlotSnapshot.capture(this.owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
         slots.setSlot(1, CharacterSlotSnapshot.capture(this.owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
         slots.setActiveSlot(0);
         CharacterSlotsSavedData.get(this.level).markChanged();
         this.firstCharacter = slots.characterId(0);
         this.secondCharacter = slots.characterId(1);
         // The mount starts on the floor 16 blocks west of home.
         this.mount = this.create(new Vec3(96.0, 201.0, 96.0));
         // Starts phase 0's 300-tick readiness window.
         this.phaseStart = this.level.getGameTime();
      }

      ServerPlayer player(String name, Vec3 point) {
         // Each player gets a random UUID, so repeated runs never reuse an identity. The
         // connection is replaced before the player joins the level.
         ServerPlayer player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
         player.connection = new BawaMountGameplayAudit.AuditConnection(this.server, player);
         player.setGameMode(GameType.SURVIVAL);
         // No gravity, so players stay where the audit puts them. Phase 9 moves the owner down by
         // hand to simulate a fall.
         player.setNoGravity(true);
         player.setInvulnerable(false);
         player.setPos(point);
         player.setOnGround(true);
         // 200 maximum and current health, so the test hits and the explosion cannot kill either
         // player.
         player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
         player.setHealth(200.0F);
         // Sets race, rank and character name on the mod's player variables before the player
         // enters the world.
         BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
         variables.Race = "Human";
         variables.Rank = "Human";
         variables.CharacterName = name;
         // Registered in the player map directly, with no login handshake. finish removes the same
         // entry using a two-argument remove.
         this.server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
         this.level.addNewPlayer(player);
         // Marks the client as loaded, because no client will ever report that itself.
         player.connection.markClientLoaded();
         this.entities.add(player);
         return player;
      }

      BawaBawaEntity create(Vec3 point) {
         // Creates the mount with COMMAND spawn reason. A null result fails the run, and so does a
         // refused insertion into the level.
         BawaBawaEntity result = (BawaBawaEntity)((EntityType)BleachEntities.BAWA_BAWA.get()).create(this.level, EntitySpawnReason.COMMAND);
         BawaMountGameplayAudit.require(result != null, "Bawa factory failed");
         // AI and gravity are off so the mount stays exactly at the point until a phase turns AI
         // back on.
         result.setNoAi(true);
         result.setNoGravity(true);
         result.snapTo(point.x, point.y, point.z, 0.0F, 0.0F);
         // Sets the previous and current body yaw to zero so the pose starts facing yaw 0 with no
         // interpolation.
         result.yBodyRotO = 0.0F;
         result.yBodyRot = 0.0F;
         BawaMountGameplayAudit.require(this.level.addFreshEntity(result), "Bawa insertion failed");
         this.entities.add(result);
         return result;
      }

      /**
       * Points the player's tracking view at chunk (6, 13) with radius 32, which covers the
       * fixture. It reports a received batch at rate 64 before and after sending, so the chunk
       * sender keeps going without a real client acknowledging.
       */
      void advertiseChunks(ServerPlayer player) {
         player.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(6, 13), 32));
         player.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
         player.connection.chunkSender.sendNextChunks(player);
         player.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
      }

      void tick() {
         // 240000000000 nanoseconds is 240 seconds of wall time for the whole run, checked at the
         // start of every tick.
         BawaMountGameplayAudit.require(System.nanoTime() - this.wallStart < 240000000000L, "Audit timed out");
         // Both players are ticked and sent chunks every tick before the phase logic, keeping them
         // live in the level.
         this.tickPlayerBody(this.owner);
         this.tickPlayerBody(this.other);
         this.advertiseChunks(this.owner);
         this.advertiseChunks(this.other);
         long elapsed = this.level.getGameTime() - this.phaseStart;
         if (this.phase == 0) {
            // Phase 0 waits until the mount's flight collision reports rider clearance at its
            // spawn, which requires the fixture chunks to be present. It allows up to 300 ticks.
            if (!BawaFlightCollision.clearAt(this.level, this.mount, this.owner, this.mount.position(), this.mount.ownerRidingFeet(this.owner, 0.0F))) {
               BawaMountGameplayAudit.require(elapsed < 300L, "Prepared FULL/sent chunk fixture never became ready");
               return;
            }

            this.ownershipAndStorage();
            this.phase = 1;
            this.phaseStart = this.level.getGameTime();
         } else if (this.phase == 1) {
            this.toggle();
            BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.ACTIVE, "Ground resummon failed: " + this.view());
            // The stored entity was removed, so the new one is fetched from the bond, and AI and
            // gravity are switched off again.
            this.mount = this.currentMount();
            this.mount.setNoAi(true);
            this.mount.setNoGravity(true);
            BawaMountGameplayAudit.require(Math.abs(this.mount.getHealth() - 37.0F) < 0.01, "Store/summon healed Bawa");
            this.checks.add("ground_summon_preserves_health");
            this.characterBoundaries();
            this.phase = 2;
            this.phaseStart = this.level.getGameTime();
         } else if (this.phase == 2) {
            this.toggle();
            BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.ACTIVE, "Character-owned mount did not resume");
            this.mount = this.currentMount();
            this.mount.setNoAi(false);
            BawaMountGameplayAudit.require(this.owner.startRiding(this.mount, true, true), "Owner failed native boarding");
            this.beginFlight(3, false, 0.0F);
         } else if (this.phase >= 3 && this.phase <= 5) {
            double moved = this.mount.position().distanceTo(this.lastPosition);
            this.peakSpeed = Math.max(this.peakSpeed, moved);
            this.lastPosition = this.mount.position();
            if (elapsed <= 2L || elapsed % 5L == 0L) {
               this.trace
                  .add(
                     Map.of(
                        "phase",
                        this.phase,
                        "tick",
                        elapsed,
                        "root",
                        this.mount.position().toString(),
                        "rider",
                        this.owner.position().toString(),
                        "speed",
                        moved
                     )
                  );
            }

            // Re-sends rider input every tick. Phase 4 sprints and phase 5 pitches 70 degrees.
            this.input(this.phase == 4, this.phase == 5 ? 70.0F : 0.0F);
            if (elapsed >= 28L) {
               // Expected peak is in blocks per tick. For phase 3 the window is 3.84 to 4.05. In
               // the check name 4, 7 and 9 times 20 ticks give 80, 140 and 180 blocks per second.
               double expected = this.phase == 3 ? 4.0 : (this.phase == 4 ? 7.0 : 9.0);
               BawaMountGameplayAudit.require(
                  this.peakSpeed >= expected * 0.96 && this.peakSpeed <= expected + 0.05,
                  "Native flight speed phase " + this.phase + ": " + this.peakSpeed + " expected " + expected
               );
               this.checks.add("native_flight_" + (int)(expected * 20.0) + "_blocks_per_second");
               if (this.phase < 5) {
                  // Phase 3 leads to phase 4 with sprint, phase 4 leads to phase 5 with pitch 70,
                  // and phase 5 leads to the wall test.
                  this.beginFlight(this.phase + 1, this.phase + 1 == 4, this.phase + 1 == 5 ? 70.0F : 0.0F);
               } else {
                  this.beginWall();
               }
            }
         } else if (this.phase == 6) {
            this.input(true, 0.0F);
            if (elapsed >= 25L) {
               BawaMountGameplayAudit.require(this.mount.getBoundingBox().maxZ <= 224.001, "Fast mounted flight tunneled through a wall");
               BawaMountGameplayAudit.require(this.mount.getDeltaMovement().lengthSqr() < 0.01, "Blocked flight did not stop");
               this.checks.add("native_fast_flight_stops_at_voxel_wall");
               // Removes the wall before the ground and headbutt fixtures run in the same tick.
               this.wall(false);
               this.groundSteps();
               this.mountedHeadbutt();
               this.phase = 7;
               this.phaseStart = this.level.getGameTime();
            }
         } else if (this.phase == 7) {
            if (this.other.getHealth() < this.priorTargetHealth) {
               this.strikeHits++;
               this.priorTargetHealth = this.other.getHealth();
            }

            if (elapsed >= 28L) {
               BawaMountGameplayAudit.require(this.strikeHits == 1, "Mounted headbutt pulses: " + this.strikeHits);
               BawaMountGameplayAudit.require(!this.mount.animationClip().equals("headbutt"), "Mounted headbutt did not finish");
               this.checks.add("mounted_headbutt_one_native_damage_pulse");
               this.owner.stopRiding();
               this.owner.setPos(this.home);
               this.owner.setOnGround(true);
               this.other.setPos(this.home.add(30.0, 0.0, 0.0));
               // Resets the mount to the floor at 1 health. invulnerableTime is cleared so the 100
               // damage is not ignored by invulnerability frames and kills it.
               this.mount.clearMountRuntime();
               this.mount.setNoAi(true);
               this.mount.setPos(96.0, 201.0, 96.0);
               this.mount.setHealth(1.0F);
               this.mount.invulnerableTime = 0;
               BawaMountGameplayAudit.require(this.mount.hurtServer(this.level, this.mount.damageSources().generic(), 100.0F), "Death damage rejected");
               BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.RECOVERING, "Death did not persist recovery");
               this.deathAt = this.level.getGameTime();
               // A toggle during recovery must leave the state RECOVERING with the full 500 ticks
               // remaining, so it neither resets nor skips the timer.
               this.toggle();
               BawaMountGameplayAudit.require(
                  this.view().phase() == BawaMountService.Phase.RECOVERING && this.view().remainingRecoveryTicks() == 500,
                  "U reset/bypassed death recovery"
               );
               this.phase = 8;
               // deathAt equals the current game time, so phase 8's elapsed counts ticks since
               // death.
               this.phaseStart = this.deathAt;
            }
         } else if (this.phase == 8) {
            // On tick 499 the mount must still be recovering, and on tick 500 it must be STORED.
            if (elapsed == 499L) {
               BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.RECOVERING, "Recovery ended before 500 ticks");
            }

            if (elapsed >= 500L) {
               BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.STORED, "Recovery did not end at 500 ticks");
               this.checks.add("death_recovers_once_after_500_server_ticks");
               // Puts the owner 60 blocks above the floor with fall distance 5 and downward known
               // movement. A toggle in that state must start an ARRIVING rescue instead of a plain
               // summon.
               this.owner.setPos(112.0, 260.0, 96.0);
               this.owner.setOnGround(false);
               this.owner.fallDistance = 5.0;
               this.owner.setKnownMovement(new Vec3(0.0, -0.25, 0.0));
               this.toggle();
               BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.ARRIVING, "Falling U did not start rescue");
               this.mount = this.currentMount();
               this.mount.setNoAi(false);
               // A summon after recovery must return the mount at full health, unlike the
               // stored-health case in phase 1.
               BawaMountGameplayAudit.require(Math.abs(this.mount.getHealth() - this.mount.getMaxHealth()) < 0.01, "Recovered summon did not restore health");
               this.phase = 9;
               this.phaseStart = this.level.getGameTime();
            }
         } else if (this.phase == 9) {
            // The owner has no gravity, so the fall is driven by hand at 0.12 blocks per tick
            // until the mount picks them up.
            if (!this.owner.isPassenger()) {
               this.owner.move(MoverType.SELF, new Vec3(0.0, -0.12, 0.0));
               this.owner.setKnownMovement(new Vec3(0.0, -0.12, 0.0));
               this.owner.setOnGround(false);
            }

            // Boarding must happen on elapsed tick 11 to 20, hand flight control over, and clear
            // fall distance. The owner then dismounts and a toggle in mid-air must store the
            // mount.
            if (this.owner.getVehicle() == this.mount) {
               BawaMountGameplayAudit.require(elapsed >= 11L && elapsed <= 20L, "Rescue boarding outside visible approach window: " + elapsed);
               BawaMountGameplayAudit.require(
                  this.mount.isMountFlying() && this.view().phase() == BawaMountService.Phase.ACTIVE, "Rescue did not transfer flight control"
               );
               BawaMountGameplayAudit.require(this.owner.fallDistance == 0.0, "Successful rescue retained fall damage");
               this.checks.add("native_fly_in_intercepts_falling_owner_and_boards");
               this.owner.stopRiding();
               this.toggle();
               BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.STORED, "Air desummon failed");
               this.phase = 10;
               this.phaseStart = this.level.getGameTime();
            } else {
               // Without boarding, the run fails once elapsed passes 21.
               BawaMountGameplayAudit.require(elapsed <= 21L, "Rescue failed to catch within deadline: " + this.view());
            }
         } else if (this.phase == 10) {
            // Repeats the falling setup. Two toggles in one tick must start a rescue and then
            // cancel it, leaving the mount stored and the owner not riding.
            this.owner.setPos(112.0, 260.0, 96.0);
            this.owner.setOnGround(false);
            this.owner.setKnownMovement(new Vec3(0.0, -0.3, 0.0));
            this.owner.fallDistance = 5.0;
            this.toggle();
            BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.ARRIVING, "Second arrival failed");
            this.toggle();
            BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.STORED && !this.owner.isPassenger(), "U failed to cancel pending rescue");
            this.checks.add("pending_rescue_cancels_without_duplicate_or_forced_boarding");
            // Deletes character slot 0 through the service and captures a new slot 0. The new
            // active id must differ from the old one, and the view must show no bond.
            CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(this.level).get(this.owner.getUUID());
            slots.clearSlot(0);
            BawaMountService.deleteCharacter(this.owner, this.firstCharacter);
            slots.setSlot(0, CharacterSlotSnapshot.capture(this.owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots.setActiveSlot(0);
            CharacterSlotsSavedData.get(this.level).markChanged();
            BawaMountService.characterChanged(this.owner);
            BawaMountGameplayAudit.require(
               !this.firstCharacter.equals(slots.activeCharacterId()) && !this.view().owned(), "Recreated slot inherited deleted mount"
            );
            this.checks.add("deleted_recreated_character_does_not_inherit_bond");
            // The last phase ends the run as passed, and finish clears active.
            this.finish(null);
         }
      }

      // Runs the player's own tick, then puts it back where it was so only server-side effects remain.
      void tickPlayerBody(ServerPlayer player) {
         Vec3 accepted = player.position();
         player.doTick();
         // Rotation is taken after doTick, so only the position is put back.
         player.absSnapTo(accepted.x, accepted.y, accepted.z, player.getYRot(), player.getXRot());
      }

      /**
       * Runs in phase 0 once chunks are ready. It checks taming, owner-only boarding, damage and
       * targeting immunity in both directions, query filtering, and storing. It leaves the mount
       * STORED at 37 health.
       */
      void ownershipAndStorage() {
         // Runs the tame command with the owner's command source. The bond must record both the
         // owner's UUID and the active first character.
         this.server.getCommands().performPrefixedCommand(this.owner.createCommandSourceStack(), "tame bawa_bawa");
         BawaMountGameplayAudit.require(
            this.view().owned()
               && this.mount.mountOwnerPlayerId().equals(this.owner.getUUID())
               && this.mount.mountOwnerCharacterId().equals(this.firstCharacter),
            "Tame command did not bind active character"
         );
         // Taming again must still report success.
         BawaMountGameplayAudit.require(BawaMountService.tameNearest(this.owner).success(), "Repeated tame was not idempotent");
         this.checks.add("tame_command_binds_active_character_and_is_idempotent");

         // Each of the nine part regions is tried first by the other player, who must not board,
         // then by the owner, who must. Each owner boarding is undone before the next region.
         for (int i = 0; i < 9; i++) {
            this.mount.getParts()[i].interact(this.other, InteractionHand.MAIN_HAND, Vec3.ZERO);
            BawaMountGameplayAudit.require(!this.other.isPassenger(), "Non-owner boarded region " + i);
            InteractionResult boardResult = this.mount.getParts()[i].interact(this.owner, InteractionHand.MAIN_HAND, Vec3.ZERO);
            BawaMountGameplayAudit.require(
               this.owner.getVehicle() == this.mount,
               "Owner could not board through region "
                  + i
                  + ": result="
                  + boardResult
                  + ", eligible="
                  + this.mount.canAcceptOwnerRider(this.owner)
                  + ", clear="
                  + BawaFlightCollision.clearAt(this.level, this.mount, this.owner, this.mount.position(), this.mount.ownerRidingFeet(this.owner, 0.0F))
            );
            this.owner.stopRiding();
            this.owner.setPos(this.home);
         }

         this.checks.add("all_nine_native_part_interactions_mount_only_owner");
         BawaMountGameplayAudit.require(!TargetAssistService.isHostileTarget(this.owner, this.mount), "Owner lock-on still selects mount");
         float health = this.mount.getHealth();

         for (BawaBawaPartEntity part : this.mount.getParts()) {
            // Clears invulnerability frames before every hit, so each refusal comes from owner
            // immunity and not from a recent hit.
            this.mount.invulnerableTime = 0;
            BawaMountGameplayAudit.require(
               !part.hurtServer(this.level, this.owner.damageSources().playerAttack(this.owner), 8.0F), "Owner part damage accepted"
            );
         }

         // An arrow owned by the owner is used only as the damage source for the projectile check,
         // and it is never added to the level.
         Arrow arrow = (Arrow)EntityTypes.ARROW.create(this.level, EntitySpawnReason.COMMAND);
         BawaMountGameplayAudit.require(arrow != null, "Arrow factory");
         arrow.setOwner(this.owner);
         BawaMountGameplayAudit.require(!this.mount.hurtServer(this.level, this.owner.damageSources().arrow(arrow, this.owner), 8.0F), "Owner projectile damaged mount");
         float ownerHealth = this.owner.getHealth();
         this.owner.invulnerableTime = 0;
         BawaMountGameplayAudit.require(!this.owner.hurtServer(this.level, this.mount.damageSources().mobAttack(this.mount), 8.0F), "Mount damaged owner");
         // The refusals must also leave both health values exactly as they were.
         BawaMountGameplayAudit.require(this.owner.getHealth() == ownerHealth && this.mount.getHealth() == health, "Owner immunity changed health");
         BawaMountGameplayAudit.require(!this.mount.canAttack(this.owner), "Mount can target owner");
         this.checks.add("owner_melee_projectile_target_and_reverse_damage_immunity");
         // The ray runs from the center of part 1 to the center of part 3, so it crosses the
         // mount's own parts.
         Vec3 rayFrom = this.mount.getParts()[1].region().center();
         Vec3 rayTo = this.mount.getParts()[3].region().center();
         // An offensive many-hit query from the owner, filtered to mount entities, must return
         // nothing along that ray.
         BawaMountGameplayAudit.require(
            ProjectileUtil.getManyEntityHitResult(
                  this.level, this.owner, rayFrom, rayTo, new AABB(rayFrom, rayTo).inflate(0.1), candidate -> CombatGeometry.owner(candidate) == this.mount, 0.0F, ClipContext.Block.COLLIDER, true
               )
               .isEmpty(),
            "Owner offensive many-hit query selected mount"
         );
         // An ordinary single pick along the same ray must still find the mount, so riding
         // interaction keeps working.
         EntityHitResult pick = ProjectileUtil.getEntityHitResult(
            this.owner,
            rayFrom,
            rayTo,
            new AABB(rayFrom, rayTo).inflate(0.1),
            candidate -> CombatGeometry.owner(candidate) == this.mount,
            rayFrom.distanceToSqr(rayTo)
         );
         BawaMountGameplayAudit.require(
            pick != null && CombatGeometry.owner(pick.getEntity()) == this.mount, "Ordinary owner picking lost ride interaction"
         );
         Vec3 explosion = this.mount.getParts()[3].region().center();
         // An explosion at part 3's center with radius 5 that damages only mount entities for 8,
         // with no knockback and no block interaction. Mount health must not change.
         this.level
            .explode(
               this.owner,
               null,
               new ExplosionDamageCalculator() {
                  @Override
                  public boolean shouldDamageEntity(Explosion blast, Entity target) {
                     return CombatGeometry.owner(target) == Run.this.mount;
                  }

                  @Override
                  public float getKnockbackMultiplier(Entity target) {
                     return 0.0F;
                  }

                  @Override
                  public float getEntityDamageAmount(Explosion blast, Entity target, float exposure) {
                     return 8.0F;
                  }
               },
               explosion,
               5.0F,
               false,
               Level.ExplosionInteraction.NONE
            );
         BawaMountGameplayAudit.require(this.mount.getHealth() == health, "Owner explosion damaged mount");
         this.checks.add("offensive_many_hit_and_area_skip_owner_mount_but_interaction_pick_remains");
         this.mount.invulnerableTime = 0;
         // A player other than the owner must still be able to hurt the mount.
         BawaMountGameplayAudit.require(this.mount.hurtServer(this.level, this.other.damageSources().playerAttack(this.other), 1.0F), "Other player incorrectly protected");
         this.mount.clearMountRuntime();
         this.mount.setHealth(37.0F);
         // Health is set to 37 and the entity serialized before storing. The copy is reused below
         // as an older materialization.
         CompoundTag oldEntity = this.save(this.mount);
         BawaMountService.MountView before = this.view();
         // The same nonce, sequence, character and revision are sent twice. The first request
         // stores the mount, and the replay must not un-store it.
         int firstRequest = this.nextSequence(before);
         BawaMountService.requestToggle(this.owner, before.sessionNonce(), firstRequest, before.characterId(), before.revision());
         BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.STORED && this.mount.isRemoved(), "U failed to store materialization");
         BawaMountService.requestToggle(this.owner, before.sessionNonce(), firstRequest, before.characterId(), before.revision());
         BawaMountGameplayAudit.require(this.view().phase() == BawaMountService.Phase.STORED, "Repeated U packet reversed the first mutation");
         BawaBawaEntity stale = (BawaBawaEntity)((EntityType)BleachEntities.BAWA_BAWA.get()).create(this.level, EntitySpawnReason.LOAD);
         BawaMountGameplayAudit.require(stale != null, "Stale-copy factory");
         // Loads the pre-storage tag into a new entity. The level must refuse to add this older
         // copy.
         stale.load(TagValueInput.create(ProblemReporter.DISCARDING, this.level.registryAccess(), oldEntity));
         BawaMountGameplayAudit.require(!this.level.addFreshEntity(stale), "Stale generation rejoined after storage");
         this.checks.add("store_replay_and_old_materialization_are_rejected");
      }

      void characterBoundaries() {
         BawaMountService.MountView old = this.view();
         // The sequence the next toggle in the old session would use, kept so the request can be
         // replayed after the session changes.
         int oldSequence = this.sequence + 1;
         CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(this.level).get(this.owner.getUUID());
         // Switching to slot 1 must remove the mount and show an unowned view for the second
         // character.
         slots.setActiveSlot(1);
         BawaMountService.characterChanged(this.owner);
         BawaMountGameplayAudit.require(
            !this.view().owned() && this.secondCharacter.equals(this.view().characterId()) && this.mount.isRemoved(),
            "Slot switch carried outgoing mount"
         );
         slots.setActiveSlot(0);
         BawaMountService.characterChanged(this.owner);
         // After switching back, a toggle carrying the old session's nonce and revision must be
         // refused, leaving the bond owned and STORED.
         BawaMountService.requestToggle(this.owner, old.sessionNonce(), oldSequence, old.characterId(), old.revision());
         BawaMountGameplayAudit.require(this.view().owned() && this.view().phase() == BawaMountService.Phase.STORED, "A-B-A accepted stale request session");
         this.checks.add("character_switch_stores_mount_and_rejects_old_session");
      }

      /**
       * Sets up a flight phase: resets mount runtime, places the mount at flightStart facing yaw
       * 0, seats the rider, enables flight and sends the first input.
       */
      void beginFlight(int nextPhase, boolean sprint, float pitch) {
         this.phase = nextPhase;
         this.phaseStart = this.level.getGameTime();
         this.peakSpeed = 0.0;
         this.mount.clearMountRuntime();
         this.mount.setNoAi(false);
         this.mount.setPos(this.flightStart);
         this.mount.setOnGround(false);
         this.mount.setYRot(0.0F);
         this.mount.setYBodyRot(0.0F);
         this.mount.setYHeadRot(0.0F);
         // The rider is placed at the riding position before flight is enabled, because
         // setMountFlying must succeed and its failure message names rider clearance.
         this.owner.setPos(this.mount.ownerRidingFeet(this.owner, 0.0F));
         this.advertiseChunks(this.owner);
         BawaMountGameplayAudit.require(this.mount.setMountFlying(true), "Flight fixture initial pose lacks rider clearance");
         // Recomputes the rider position from the mount's state after flight is enabled.
         this.owner.setPos(this.mount.ownerRidingFeet(this.owner, 0.0F));
         // Speed in the next tick is measured from this start position.
         this.lastPosition = this.mount.position();
         this.input(sprint, pitch);
      }

      /**
       * Sends one rider input through the mount's current control session with a fresh input
       * sequence. A rejection fails the run and dumps the mount, rider and service state.
       */
      void input(boolean sprint, float pitch) {
         BawaMountGameplayAudit.require(
            this.mount.acceptRiderInput(this.owner, this.mount.riderControlSession(), ++this.inputSequence, 0.0F, 1.0F, false, false, sprint, 0.0F, pitch),
            "Native rider input rejected: phase="
               + this.phase
               + ", mount="
               + String.valueOf(this.mount.position())
               + ", rider="
               + String.valueOf(this.owner.position())
               + ", vehicle="
               + String.valueOf(this.owner.getVehicle())
               + ", removed="
               + this.mount.isRemoved()
               + ", state="
               + this.view()
         );
      }

      void beginWall() {
         // The wall is placed after the mount is already at flightStart in sprint flight.
         this.beginFlight(6, true, 0.0F);
         this.wall(true);
      }

      /**
       * Builds or removes a stone slab x 80 to 112, y 270 to 319 at z 224. Going through block
       * keeps the first recorded original for restoration.
       */
      void wall(boolean present) {
         for (int x = 80; x <= 112; x++) {
            for (int y = 270; y <= 319; y++) {
               this.block(new BlockPos(x, y, 224), present ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
         }
      }

      void groundSteps() {
         // Height 3 fills y 201 to 203 with stone and leaves y 204 air. Height 4 fills all of y
         // 201 to 204. The block starts at z 96, in front of the mount at z 89.5.
         for (int height : new int[]{3, 4}) {
            for (int x = 80; x <= 112; x++) {
               for (int z = 96; z <= 120; z++) {
                  for (int y = 201; y <= 204; y++) {
                     this.block(new BlockPos(x, y, z), y < 201 + height ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                  }
               }
            }

            this.mount.clearMountRuntime();
            this.mount.setPos(96.0, 201.0, 89.5);
            this.mount.setYRot(0.0F);
            this.mount.setYBodyRot(0.0F);
            this.mount.setYHeadRot(0.0F);
            this.owner.setPos(this.mount.ownerRidingFeet(this.owner, 0.0F));
            this.advertiseChunks(this.owner);
            BawaMountGameplayAudit.require(this.mount.setMountFlying(false), "Ground fixture could not leave flight");
            this.mount.setOnGround(true);
            this.mount.setNoAi(false);
            this.input(false, 0.0F);
            // One travel call with a +z velocity of 4 moves the mount into the block in a single
            // step while it is on the ground.
            this.mount.setDeltaMovement(0.0, 0.0, 4.0);
            this.mount.travel(Vec3.ZERO);
            double rise = this.mount.getY() - 201.0;
            BawaMountGameplayAudit.require(this.owner.getVehicle() == this.mount, "Ground passenger sweep ejected rider at step " + height);
            // At height 3 the mount must end exactly 3 blocks higher. At height 4 it must not rise
            // and its box must stop at the z 96 face. In both cases the rider must stay on.
            if (height == 3) {
               BawaMountGameplayAudit.require(Math.abs(rise - 3.0) < 0.01, "Mounted native travel rejected 3-block step: " + rise);
            } else {
               BawaMountGameplayAudit.require(rise < 0.01 && this.mount.getBoundingBox().maxZ <= 96.001, "Mounted travel climbed/tunneled through 4-block wall");
            }

            this.checks.add("mounted_native_ground_step_" + height);
         }

         // Clears the step block so the floor is flat again for the death and rescue phases.
         for (int x = 80; x <= 112; x++) {
            for (int z = 96; z <= 120; z++) {
               for (int y = 201; y <= 204; y++) {
                  this.block(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
               }
            }
         }
      }

      void mountedHeadbutt() {
         this.mount.clearMountRuntime();
         this.mount.setPos(this.flightStart);
         this.mount.setYRot(0.0F);
         this.mount.setYBodyRot(0.0F);
         this.mount.setYHeadRot(0.0F);
         this.owner.setPos(this.mount.ownerRidingFeet(this.owner, 0.0F));
         this.advertiseChunks(this.owner);
         this.mount.setMountFlying(true);
         this.mount.setNoAi(false);
         // Center of the first world region of the headbutt pose at progress 0.5, with the mount
         // at flightStart. The target is placed 0.9 below it so the strike can reach it.
         Vec3 point = BawaPose.INSTANCE
               .worldRegions("headbutt", 0.5, this.mount.position(), this.mount.poseOrientation(0.0F))
               .getFirst()
            .center();
         this.other.setPos(point.subtract(0.0, 0.9, 0.0));
         this.other.setHealth(200.0F);
         this.other.invulnerableTime = 0;
         this.owner.setPos(this.mount.ownerRidingFeet(this.owner, 0.0F));
         Vec3 look = this.other.getBoundingBox().getCenter().subtract(this.owner.getEyePosition());
         // Yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0 and one
         // straight along +x gives -90. Pitch is the negated elevation angle.
         float yaw = (float)Math.toDegrees(Math.atan2(-look.x, look.z));
         float pitch = (float)(-Math.toDegrees(Math.atan2(look.y, look.horizontalDistance())));
         this.owner.setYRot(yaw);
         // Previous-tick rotations match the current ones, so both current and interpolated reads
         // see the same aim.
         this.owner.yRotO = yaw;
         this.owner.setYHeadRot(yaw);
         this.owner.yHeadRotO = yaw;
         this.owner.setXRot(pitch);
         this.owner.xRotO = pitch;
         this.priorTargetHealth = this.other.getHealth();
         this.strikeHits = 0;
         // The animation must start at once. Phase 7 then watches the 28 ticks for damage pulses.
         this.mount.requestMountedHeadbutt(this.owner);
         BawaMountGameplayAudit.require(this.mount.animationClip().equals("headbutt"), "Mounted melee animation did not start");
      }

      BawaMountService.MountView view() {
         return BawaMountService.snapshot(this.owner);
      }

      /**
       * Restarts the count when the session nonce changes, so the first toggle of a new session
       * sends sequence 1.
       */
      int nextSequence(BawaMountService.MountView view) {
         if (this.lastNonce != view.sessionNonce()) {
            this.lastNonce = view.sessionNonce();
            this.sequence = 0;
         }

         return ++this.sequence;
      }

      void toggle() {
         BawaMountService.MountView view = this.view();
         // Sends a toggle the way a client request would, built from the current snapshot's nonce,
         // character and revision.
         BawaMountService.requestToggle(this.owner, view.sessionNonce(), this.nextSequence(view), view.characterId(), view.revision());
      }

      BawaBawaEntity currentMount() {
         // orElseThrow fails the run if the owner has no active owner key. The mount is then
         // looked up by the bond's id in every dimension.
         BawaMountSavedData.Bond bond = BawaMountSavedData.get(this.level).get(BawaMountService.activeOwner(this.owner).orElseThrow());
         Entity entity = this.level.getEntityInAnyDimension(bond.mountId());
         BawaMountGameplayAudit.require(entity instanceof BawaBawaEntity, "Active registry entity is absent");
         // A freshly materialized mount is added once, so finish discards it too.
         if (!this.entities.contains(entity)) {
            this.entities.add(entity);
         }

         return (BawaBawaEntity)entity;
      }

      CompoundTag save(Entity entity) {
         // Serializes with registry context and discards any problems. saveWithoutId leaves out
         // the entity type id, which EntitySpawnReason.LOAD creation does not need.
         TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, this.level.registryAccess());
         entity.saveWithoutId(out);
         return out.buildResult();
      }

      // Places a fixture block, remembering the first original state so it can be restored afterwards.
      void block(BlockPos position, BlockState state) {
         BlockState prior = this.level.getBlockState(position);
         // Positions already in the target state are skipped and never recorded.
         if (!state.equals(prior)) {
            // Refuses to replace a block entity, since only the block state would be restored.
            BawaMountGameplayAudit.require(this.level.getBlockEntity(position) == null, "Fixture would replace a block entity");
            this.originals.putIfAbsent(position.immutable(), prior);
            // Flag 2 sends the change to clients without neighbor updates, and cleanup uses the
            // same flag.
            this.level.setBlock(position, state, 2);
         }
      }

      void finish(Throwable failure) {
         // Cleared first, so no later tick drives this run even if cleanup throws.
         BawaMountGameplayAudit.active = null;
         Map<String, Object> report = new LinkedHashMap<>();
         report.put("status", failure == null ? "passed" : "failed");
         report.put("checks", this.checks);
         report.put("trace", this.trace);
         report.put("fixture", "Native packaged ServerPlayer entities with a packet sink and explicit native chunk sender acknowledgements");
         // Lists what this fixture cannot exercise, with the same text in every report.
         report.put("uncovered", List.of("Real client transport, latency and two-client interpolation/visibility", "Actual keyboard input and real-player falling packets"));
         if (failure != null) {
            report.put("failure", failure.toString());
            failure.printStackTrace();
         }

         try {
            if (this.owner != null) {
               // Suspends the owner's mount with SHUTDOWN before the entities are removed.
               BawaMountService.suspend(this.owner, BawaMountService.Reason.SHUTDOWN);
            }

            for (Entity entity : this.entities) {
               if (entity instanceof ServerPlayer player) {
                  // The two-argument remove drops the entry only if it still maps to this player.
                  this.server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                  this.level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
               } else if (!entity.isRemoved()) {
                  entity.discard();
               }
            }

            // Restores every recorded original state and releases only the chunks this run forced.
            // The report records how many blocks were restored.
            this.originals.forEach((position, state) -> this.level.setBlock(position, state, 2));
            this.forced.forEach(chunk -> this.level.setChunkForced(chunk.x(), chunk.z(), false));
            report.put("restored_blocks", this.originals.size());
            // The output path comes from a property, defaulting to bawa-mount-audit.json. It is
            // made absolute so getParent exists even for a bare file name.
            Path output = Path.of(System.getProperty("bleachcraft.bawaMountAuditOutput", "bawa-mount-audit.json")).toAbsolutePath();
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
         } catch (Exception cleanup) {
            cleanup.printStackTrace();
         }

         // Halts the server only when this separate property is "true".
         if (Boolean.getBoolean("bleachcraft.bawaMountAuditStop")) {
            this.server.halt(false);
         }
      }
   }

   /**
    * Throws IllegalStateException with the message. The handlers catch it and record it as the
    * report's failure.
    */
   private static void require(boolean condition, String message) {
      if (!condition) {
         throw new IllegalStateException(message);
      }
   }
}
