/*
 * Runs an opt-in server-side audit of mounted Bawa flight above the world's build height, enabled
 * only when the bleachcraft.bawaFlightHeightAudit system property is true. On server start a
 * single Run builds a fake player, a character slot and a mount. Each tick, pre re-pins the player
 * and feeds stage-based rider input, while post checks invariants and advances the stage machine
 * ready, ascend, brake, hover, horizontal, descend. Any thrown failure, or the end of descent,
 * goes to finish, which clears the shared active field, undoes world changes and writes a JSON
 * report.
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
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the dedicated server's actual player, mount and saved-data target
 * through accepted throttle changes, braking, horizontal travel and current-
 * session descent. The server still owns gravity, collision and chunk tracking,
 * while a packet sink replaces the client transport.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaFlightHeightGameplayAudit {
	/**
	 * The one run in progress; null makes both tick hooks return at once, and finish sets it back
	 * to null.
	 */
	private static Run active;

	private BawaFlightHeightGameplayAudit() {}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.bawaFlightHeightAudit"))
			return;
		// Assigned before start so that a failure part-way through start still reaches finish and
		// is cleaned up.
		active = new Run(event.getServer());
		try {
			active.start();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void pre(ServerTickEvent.Pre event) {
		Run run = active;
		// Comparing server identity keeps a stale run from acting on a different server instance.
		if (run == null || run.server != event.getServer())
			return;
		try {
			run.prepare();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	/**
	 * LOWEST priority places the stage checks after other listeners of this post-tick event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void post(ServerTickEvent.Post event) {
		Run run = active;
		if (run == null || run.server != event.getServer())
			return;
		try {
			run.tick();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		/**
		 * Sits at block 112, which is chunk 7 on both axes: the centre of the forced 3..12 chunk
		 * square, 280 blocks up.
		 */
		final Vec3 origin = new Vec3(112.0, 280.0, 112.0);
		final List<ChunkPos> forced = new ArrayList<>();
		/**
		 * Maps each edited position to its original state; insertion order fixes the order in
		 * which finish restores leftovers.
		 */
		final Map<BlockPos, BlockState> changedBlocks = new LinkedHashMap<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * Wall-clock baseline for the 180-second overall timeout in tick.
		 */
		final long wallStart = System.nanoTime();
		ServerPlayer owner;
		BawaBawaEntity mount;
		UUID character;
		String stage = "ready";
		/**
		 * Game time when the current stage began; elapsed ticks are measured from it.
		 */
		long stageStarted;
		int inputSequence;
		double peakRootY;
		double peakRiderY;
		Vec3 hoverRoot;
		Vec3 horizontalStart;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void start() {
			require(server.isDedicatedServer(), "Height audit requires a dedicated server");
			require(server.getPlayerList().getPlayersByUUID().isEmpty(),
					"Audit requires no connected players");
			// Forces a 10 by 10 chunk square (blocks 48 to 207) around the origin. Only chunks
			// whose forced flag actually changed are recorded, so finish does not unforce chunks
			// that were already forced.
			for (int x = 3; x <= 12; x++) {
				for (int z = 3; z <= 12; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true))
						forced.add(new ChunkPos(x, z));
				}
			}

			// The player gets a random UUID, and its packet listener is replaced before it joins
			// the level.
			owner = new ServerPlayer(server, level,
					new GameProfile(UUID.randomUUID(), "BawaHeightOwner"),
					ClientInformation.createDefault());
			owner.connection = new AuditConnection(server, owner);
			owner.setGameMode(GameType.SURVIVAL);
			// Gravity is off and health is raised to 200 so that the player stays put and survives
			// while it waits to board at Y 280.
			owner.setNoGravity(true);
			owner.setPos(origin);
			owner.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
			owner.setHealth(200.0F);
			var vars = BleachcraftModVariables.get(owner);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.CharacterName = "BawaHeightOwner";
			// Registering the player directly in the UUID map makes the server treat it as
			// connected; finish removes this same entry.
			server.getPlayerList().getPlayersByUUID().put(owner.getUUID(), owner);
			level.addNewPlayer(owner);
			owner.connection.markClientLoaded();

			// Saves a completed snapshot into slot 0 and keeps its character id, so finish can
			// delete that character afterwards.
			var slots = CharacterSlotsSavedData.get(level).getOrCreate(owner.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(owner,
					CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			CharacterSlotsSavedData.get(level).markChanged();
			character = slots.characterId(0);

			// The mount starts at the origin with AI and gravity off; the ready stage turns AI
			// back on once the owner is aboard.
			mount = (BawaBawaEntity) ((EntityType<?>) BleachEntities.BAWA_BAWA.get())
					.create(level, EntitySpawnReason.COMMAND);
			require(mount != null, "Bawa factory failed");
			mount.setNoAi(true);
			mount.setNoGravity(true);
			mount.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
			mount.yBodyRotO = mount.yBodyRot = 0.0F;
			require(level.addFreshEntity(mount), "Bawa insertion failed");
			stageStarted = level.getGameTime();
		}

		void prepare() {
			if (owner == null)
				return;
			// The position read before doTick is restored right after it, so the player's own tick
			// cannot move it.
			Vec3 accepted = owner.position();
			owner.doTick();
			owner.absSnapTo(accepted.x, accepted.y, accepted.z, 0.0F, 0.0F);
			owner.setNoGravity(true);
			owner.setOnGround(false);
			// Acknowledging chunk batches both before and after sendNextChunks keeps the chunk
			// sender's batch budget open, so chunks within 32 of chunk (7,7) keep streaming to the
			// packet sink.
			owner.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(7, 7), 32));
			owner.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
			owner.connection.chunkSender.sendNextChunks(owner);
			owner.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
			// No input is sent until the owner is riding, so the ready stage sends nothing.
			if (owner.getVehicle() == mount)
				input();
		}

		void input() {
			// Brake and hover stages send all controls released, which is the input the brake
			// check expects.
			boolean up = stage.equals("ascend");
			boolean down = stage.equals("descend");
			float forward = stage.equals("horizontal") ? 1.0F : 0.0F;
			// Pre-incrementing gives every input a strictly higher sequence number, starting at 1.
			require(mount.acceptRiderInput(owner, mount.riderControlSession(),
					++inputSequence, 0.0F, forward, up, down, false, 0.0F, 0.0F),
					"Server rejected current owner input: " + state());
		}

		void tick() {
			// 180_000_000_000 ns is 180 seconds of real time for the whole run.
			require(System.nanoTime() - wallStart < 180_000_000_000L, "Height audit timed out");
			require(owner.isAlive(), "Owner died during height audit");
			long elapsed = level.getGameTime() - stageStarted;
			// Each stage must finish within 180 game ticks, about 9 seconds at 20 ticks per
			// second.
			require(elapsed < 180, "Height stage stalled: " + state());
			peakRootY = Math.max(peakRootY, mount.getY());
			peakRiderY = Math.max(peakRiderY, owner.getY());
			// From ascend onwards, losing the rider, the mount or the flight state fails the run
			// on any tick.
			if (!stage.equals("ready")) {
				require(owner.getVehicle() == mount && mount.isAlive() && !mount.isRemoved(),
						"Mount lifecycle interrupted: " + state());
				require(mount.isMountFlying(), "Native flight stopped: " + state());
			}
			// Samples state every 10 ticks of a stage; enter adds one more row at each transition.
			if (elapsed % 10L == 0L)
				trace.add(state());

			switch (stage) {
				case "ready" -> {
					// Waits at least two mount ticks and for the mount and seat positions to be
					// clear before boarding.
					if (mount.tickCount >= 2 && BawaFlightCollision.clearAt(level, mount, owner,
							mount.position(), mount.ownerRidingFeet(owner, 0.0F))) {
						geometryChecks();
						require(BawaMountService.tameNearest(owner).success(), "Native tame failed");
						mount.clearMountRuntime();
						require(owner.startRiding(mount, true, true), "Owner could not board native mount");
						owner.setPos(mount.ownerRidingFeet(owner, 0.0F));
						require(owner.getY() < 318.0, "Height fixture did not start below reported boundary");
						// The seat is set again after the pose change, because the flying pose can
						// move the riding position.
						require(mount.setMountFlying(true), "Initial mounted flight pose was rejected");
						owner.setPos(mount.ownerRidingFeet(owner, 0.0F));
						mount.setNoAi(false);
						checks.add("native_owned_rider_begins_below_Y318");
						enter("ascend");
						// Sends the first ascend input in this same tick instead of waiting for
						// the next pre hook.
						input();
					}
				}
				case "ascend" -> {
					if (mount.getY() >= 360.0 && owner.getY() >= 360.0) {
						checks.add("validated_ascend_input_crosses_Y318_and_Y320");
						checks.add("native_core_and_rider_both_reach_above_Y360");
						enter("brake");
					}
				}
				case "brake" -> {
					// After 20 ticks of released controls the mount must be almost still; that
					// position becomes the hover anchor.
					if (elapsed >= 20L) {
						require(mount.getDeltaMovement().length() < 0.01,
								"Released controls did not brake to hover");
						hoverRoot = mount.position();
						enter("hover");
					}
				}
				case "hover" -> {
					// Checked on every hover tick: drifting 0.02 blocks or more from the anchor at
					// any point fails the run.
					require(mount.position().distanceTo(hoverRoot) < 0.02,
							"Native hover drift above build height");
					if (elapsed >= 40L) {
						checks.add("native_hover_remains_stable_above_build_height");
						horizontalStart = mount.position();
						enter("horizontal");
					}
				}
				case "horizontal" -> {
					if (elapsed >= 10L) {
						// More than 20 blocks in 10 ticks means an average above 2 blocks per
						// tick, while both entities stay above Y 360.
						require(mount.position().subtract(horizontalStart).horizontalDistance() > 20.0,
								"Horizontal movement blocked above ceiling");
						require(mount.getY() > 360.0 && owner.getY() > 360.0,
								"Horizontal flight changed altitude unexpectedly");
						checks.add("native_horizontal_flight_continues_above_build_height");
						enter("descend");
					}
				}
				case "descend" -> {
					// Passes once the mount drops below Y 295 and the rider below Y 315.
					if (mount.getY() < 295.0 && owner.getY() < 315.0) {
						checks.add("native_descent_returns_core_and_rider_below_build_height");
						checks.add("rider_stays_attached_through_both_boundary_crossings");
						finish(null);
					}
				}
				default -> throw new IllegalStateException("Unknown stage: " + stage);
			}
		}

		void geometryChecks() {
			// Y 380 is above build height but inside the forced chunks, so this probe is loaded
			// air.
			Vec3 highRoot = origin.add(0.0, 100.0, 0.0);
			Vec3 seatOffset = mount.ownerRidingFeet(owner, 0.0F).subtract(mount.position());
			require(BawaFlightCollision.clearAt(level, mount, owner,
					highRoot, highRoot.add(seatOffset)),
					"Air above build height is still rejected as a world border");
			checks.add("native_collision_readiness_allows_loaded_air_above_block_ceiling");

			// X 10112 lies far outside the forced square, so this probe targets chunks that are
			// not loaded.
			Vec3 unavailable = origin.add(10_000.0, 100.0, 0.0);
			require(!BawaFlightCollision.clearAt(level, mount, owner,
					unavailable, unavailable.add(seatOffset)),
					"Unknown chunks became traversable above build height");
			checks.add("unavailable_horizontal_chunks_still_block_above_build_height");

			// Twenty blocks past the border's maximum X, still at Y 380.
			Vec3 outside = new Vec3(level.getWorldBorder().getMaxX() + 20.0, 380.0, origin.z);
			require(!BawaFlightCollision.clearAt(level, mount, owner,
					outside, outside.add(seatOffset)), "Horizontal world border stopped blocking");
			checks.add("horizontal_world_border_still_blocks_above_build_height");

			// Each wall is placed, swept against and restored straight away, so later stages fly
			// through unchanged terrain.
			BlockPos coreWall = BlockPos.containing(origin.add(0.0, 5.0, 8.0));
			setBlock(coreWall, Blocks.STONE.defaultBlockState());
			var coreHit = BawaFlightCollision.resolve(level, mount, null,
					new Vec3(0.0, 0.0, 4.0), ignored -> Vec3.ZERO);
			require(coreHit.fraction() < 1.0
							&& coreHit.blockedReason() == BawaFlightCollision.BlockReason.COLLISION,
					"Core sweep stopped detecting terrain");
			restoreBlock(coreWall);
			checks.add("native_main_collider_sweep_still_blocks_terrain");

			// The passenger probe sits 28 blocks east of the mount, with its wall two blocks ahead
			// and one block up.
			Vec3 passengerStart = origin.add(28.0, 10.0, 0.0);
			Vec3 passengerEnd = passengerStart.add(0.0, 0.0, 4.0);
			BlockPos seatWall = BlockPos.containing(passengerStart.add(0.0, 1.0, 2.0));
			setBlock(seatWall, Blocks.STONE.defaultBlockState());
			var seatHit = BawaFlightCollision.resolvePassenger(level, mount, owner,
					fraction -> passengerStart.lerp(passengerEnd, fraction));
			require(seatHit.fraction() < 1.0
							&& seatHit.blockedReason() == BawaFlightCollision.BlockReason.COLLISION,
					"Passenger-only sweep stopped detecting terrain");
			restoreBlock(seatWall);
			checks.add("native_rider_clearance_sweep_still_blocks_terrain");
		}

		void setBlock(BlockPos pos, BlockState state) {
			// putIfAbsent keeps the first original state, so setting the same position twice still
			// restores what was there before.
			changedBlocks.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlockAndUpdate(pos, state);
		}

		void restoreBlock(BlockPos pos) {
			// Removing the entry stops finish from restoring this block a second time.
			BlockState state = changedBlocks.remove(pos);
			if (state != null)
				level.setBlockAndUpdate(pos, state);
		}

		void enter(String next) {
			// Recording before the switch keeps the closing row of each stage in the trace.
			trace.add(state());
			stage = next;
			stageStarted = level.getGameTime();
		}

		Map<String, Object> state() {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("stage", stage);
			row.put("game_time", level.getGameTime());
			row.put("elapsed", level.getGameTime() - stageStarted);
			// Null guards let finish report state even when start failed before the player or
			// mount existed.
			if (owner != null) {
				row.put("rider", owner.position().toString());
				row.put("riding", owner.getVehicle() == mount);
			}
			if (mount != null) {
				row.put("root", mount.position().toString());
				row.put("motion", mount.getDeltaMovement().toString());
				row.put("clip", mount.animationClip());
				row.put("flying", mount.isMountFlying());
				row.put("removed", mount.isRemoved());
			}
			return row;
		}

		void finish(Throwable failure) {
			// Cleared first so the tick hooks stop even if cleanup below throws.
			BawaFlightHeightGameplayAudit.active = null;
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("trace", trace);
			report.put("last_state", state());
			report.put("peak_root_y", peakRootY);
			report.put("peak_rider_y", peakRiderY);
			report.put("world_max_block_y", level.getMaxY());
			report.put("fixture", "Native dedicated server, real owned mount and player, current-session validated control input, actual entity travel and chunk sender acknowledgements; packet sink replaces client transport.");
			report.put("uncovered", List.of("User owns camera and flight visual testing",
					"Real client transport", "Non-overworld dimensions"));
			if (failure != null) {
				report.put("failure", failure.toString());
				failure.printStackTrace();
			}
			// Cleanup order: the character is deleted, then the mount and player go, then
			// unrestored blocks and forced chunks are reverted, and only then is the report
			// written. Any failure in this sequence is printed and skips the remaining steps.
			try {
				if (owner != null && character != null)
					BawaMountService.deleteCharacter(owner, character);
				if (mount != null && !mount.isRemoved())
					mount.discard();
				if (owner != null) {
					server.getPlayerList().getPlayersByUUID().remove(owner.getUUID(), owner);
					level.removePlayerImmediately(owner, Entity.RemovalReason.DISCARDED);
				}
				changedBlocks.forEach(level::setBlockAndUpdate);
				forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
				// The output path comes from the bleachcraft.bawaFlightHeightAuditOutput property,
				// or a file in the working directory by default.
				Path output = Path.of(System.getProperty("bleachcraft.bawaFlightHeightAuditOutput",
						"bawa-flight-height-server-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception cleanup) {
				cleanup.printStackTrace();
			}
			// The server halts only when bleachcraft.bawaFlightHeightAuditStop is true; otherwise
			// it keeps running after the report.
			if (Boolean.getBoolean("bleachcraft.bawaFlightHeightAuditStop"))
				server.halt(false);
		}
	}

	/**
	 * Packet listener that drops every outgoing packet and reports no payload channels, standing
	 * in for client transport.
	 */
	private static final class AuditConnection extends ServerGamePacketListenerImpl {
		AuditConnection(MinecraftServer server, ServerPlayer player) {
			super(server, new Connection(PacketFlow.SERVERBOUND) {
				// The handshake listener hook is a no-op, so the connection is never bound to a
				// real network listener.
				public void setListenerForServerboundHandshake(PacketListener listener) {}
			}, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		@Override
		public void send(Packet<?> packet) {}

		public void send(Packet<?> packet, ChannelFutureListener listener) {}

		public boolean hasChannel(Identifier payloadId) {
			return false;
		}
	}

	/**
	 * The IllegalStateException propagates to the tick and start hooks, which pass it to finish as
	 * the failure.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
