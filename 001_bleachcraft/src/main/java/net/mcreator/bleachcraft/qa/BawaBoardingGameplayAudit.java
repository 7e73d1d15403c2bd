/*
 * Runs a one-shot boarding audit of a Bawa mount on a dedicated server, only when a system
 * property is set. On server start it forces chunks and builds the fixtures: a fake owner player
 * with a saved character slot, an outsider player and a mount with no AI. Each pre-tick pins the
 * owner and acknowledges chunk batches. Each post-tick waits until the mount is ready, then tames
 * it, boards it twice, and checks packet order, rider-input sessions, momentum and same-tick
 * movement. All state lives in the static active Run. Any throwable, or success, ends in finish,
 * which writes a JSON report, cleans up and can halt the server.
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
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BawaBoardingGameplayAudit {
	/**
	 * Holds the running audit, or null. finish clears it, so later tick events do nothing.
	 */
	private static Run active;

	private BawaBoardingGameplayAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.bawaBoardingAudit")) return;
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
		if (run == null || run.server != event.getServer()) return;
		try {
			run.preparePlayer();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	/**
	 * Lowest priority, so the audit step runs after other post-tick handlers have run.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void post(ServerTickEvent.Post event) {
		Run run = active;
		if (run == null || run.server != event.getServer()) return;
		try {
			run.tick();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		final Vec3 origin = new Vec3(112.0, 340.0, 112.0);
		/**
		 * Holds only the chunks this run newly forced (setChunkForced returned true), so finish
		 * unforces just those.
		 */
		final List<ChunkPos> forced = new ArrayList<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		final long wallStart = System.nanoTime();
		ServerPlayer owner;
		ServerPlayer outsider;
		BawaBawaEntity mount;
		AuditConnection connection;
		UUID character;
		long started;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void start() {
			require(server.isDedicatedServer(), "Boarding audit requires a dedicated server");
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");
			// Chunks 3 to 12 on each axis, 100 in all, cover blocks 48 to 207. That takes in the
			// origin (block 112, chunk 7) and the mount, 15 blocks east at x=127.
			for (int x = 3; x <= 12; x++) {
				for (int z = 3; z <= 12; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true)) forced.add(new ChunkPos(x, z));
				}
			}

			// The player is built by hand, not logged in. Its AuditConnection captures outgoing
			// packets, and it is added to the player list and level by hand below.
			owner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "BawaBoardOwner"),
					ClientInformation.createDefault());
			connection = new AuditConnection(server, owner);
			owner.connection = connection;
			owner.setGameMode(GameType.SURVIVAL);
			owner.setNoGravity(true);
			owner.setPos(origin);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(owner);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.CharacterName = "BawaBoardOwner";
			server.getPlayerList().getPlayersByUUID().put(owner.getUUID(), owner);
			level.addNewPlayer(owner);
			connection.markClientLoaded();
			// Saves the owner as a complete character in slot 0. The character ID is kept so
			// finish can delete it.
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(level).getOrCreate(owner.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			CharacterSlotsSavedData.get(level).markChanged();
			character = slots.characterId(0);

			// The outsider is never added to the level; it serves only as a non-owner for input
			// and boarding checks.
			outsider = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "BawaOtherOwner"),
					ClientInformation.createDefault());
			outsider.connection = new AuditConnection(server, outsider);

			mount = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			require(mount != null, "Bawa factory failed");
			mount.setNoAi(true);
			mount.setNoGravity(true);
			mount.snapTo(origin.x + 15.0, origin.y, origin.z, 0.0F, 0.0F);
			mount.yBodyRotO = 0.0F;
			mount.yBodyRot = 0.0F;
			// Fixed health, checked unchanged at the end of the audit.
			mount.setHealth(47.0F);
			require(level.addFreshEntity(mount), "Bawa insertion failed");
			started = level.getGameTime();
		}

		/**
		 * On each pre-tick, ticks the owner and then snaps it back to the origin, or to where it
		 * rides. It clears motion and re-acknowledges chunk batches before and after sending, so
		 * the chunk sender keeps streaming the 32-chunk view around chunk 7,7.
		 */
		void preparePlayer() {
			if (owner == null) return;
			Vec3 accepted = owner.isPassenger() ? owner.position() : origin;
			owner.doTick();
			owner.absSnapTo(accepted.x, accepted.y, accepted.z, 0.0F, 0.0F);
			owner.setNoGravity(true);
			owner.setOnGround(false);
			owner.setDeltaMovement(Vec3.ZERO);
			owner.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(7, 7), 32));
			connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
			connection.chunkSender.sendNextChunks(owner);
			connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
		}

		void tick() {
			// A wall-clock limit of 180,000,000,000 ns, or 180 seconds. A separate limit of 300
			// game ticks covers waiting for ready chunks.
			require(System.nanoTime() - wallStart < 180_000_000_000L, "Boarding audit timed out");
			require(level.getGameTime() - started < 300, "Boarding audit did not obtain ready chunks");
			// Returns early, tick after tick, until the mount has ticked twice and the owner's
			// riding spot is clear.
			if (mount.tickCount < 2) return;
			if (!BawaFlightCollision.clearAt(level, mount, owner, mount.position(),
					mount.ownerRidingFeet(owner, 0.0F))) {
				return;
			}

			require(BawaMountService.tameNearest(owner).success(), "Native taming failed");
			checks.add("native_character_owner_tames_mount");
			// The arrival target and a velocity of (5, 4, -3) mimic swoop momentum, which boarding
			// must then clear.
			mount.beginArrival(owner, mount.seatWorldPosition(0.0F).add(8.0, 5.0, -3.0), true);
			mount.setDeltaMovement(5.0, 4.0, -3.0);
			require(mount.isArriving() && mount.isMountFlying(), "Arrival handoff fixture failed");

			long beforeSession = mount.riderControlSession();
			long boardingTick = level.getGameTime();
			long session = boardAndCheck("first_board", beforeSession);
			require(!mount.isArriving() && mount.isMountFlying(), "Boarding did not finish arrival while retaining flight");
			checks.add("boarding_ends_arrival_and_retains_flight");
			require(mount.getDeltaMovement().lengthSqr() < 1.0e-12, "Boarding retained swoop momentum");
			checks.add("boarding_clears_swoop_momentum");
			// The session from before boarding must fail, while sequence 1 on the new session must
			// pass at once. Sending sequence 1 again is a duplicate, and the outsider must fail
			// even with a fresh sequence number.
			require(!input(owner, beforeSession, 1), "Preboarding control session was accepted");
			checks.add("preboarding_session_rejected");
			require(input(owner, session, 1), "First current-session movement was rejected");
			checks.add("first_sequenced_input_accepted_immediately");
			require(!input(owner, session, 1), "Duplicate input was accepted");
			require(!input(outsider, session, 2), "Nonowner input was accepted");
			checks.add("duplicate_and_nonowner_inputs_rejected");

			// One travel call with zero input vector, driven by the accepted input. It must move
			// more than 1.3 along +z with no x or y drift, all within the game tick of boarding.
			Vec3 before = mount.position();
			mount.travel(Vec3.ZERO);
			Vec3 moved = mount.position().subtract(before);
			require(level.getGameTime() == boardingTick, "Fixture advanced a server tick before movement");
			require(moved.z > 1.3 && Math.abs(moved.x) < 1.0e-5 && Math.abs(moved.y) < 1.0e-5,
					"First controlled movement delayed or retained approach momentum: " + moved);
			trace.add(Map.of("step", "first_controlled_movement", "game_time", level.getGameTime(),
					"delta", moved.toString()));
			checks.add("first_controlled_travel_moves_same_server_tick");

			// With the owner dismounted, the outsider must still be refused.
			owner.stopRiding();
			require(!mount.canAcceptOwnerRider(outsider), "Nonowner may board an unattended mount");
			checks.add("unattended_mount_rejects_other_owner");
			long nextSession = boardAndCheck("remount", session);
			require(mount.getDeltaMovement().lengthSqr() < 1.0e-12, "Remount retained previous controlled velocity");
			checks.add("remount_clears_previous_controlled_momentum");
			// Even sequence 200 fails on the old session, while sequence 1 passes on the new one,
			// which shows the counter reset.
			require(!input(owner, session, 200), "Previous ride session was accepted after remount");
			require(input(owner, nextSession, 1), "Remount did not reset sequence for new session");
			checks.add("remount_rejects_old_session_and_accepts_new_sequence_one");
			require(mount.getHealth() == 47.0F && BawaMountService.isOwner(mount, owner),
					"Boarding changed health or ownership");
			checks.add("boarding_preserves_health_and_character_ownership");
			finish(null);
		}

		/**
		 * Flushes pending entity data first, so the later dirty check sees only changes made by
		 * boarding, then clears the captured packets. The session must be new and nonzero. The
		 * scan records the last mount data packet that carries the session as a Long, and the last
		 * passengers packet that lists the owner. The passengers packet must come after the data
		 * packet.
		 */
		long boardAndCheck(String label, long previousSession) {
			mount.getEntityData().packDirty();
			connection.packets.clear();
			require(owner.startRiding(mount, true, true), "Native boarding failed: " + label);
			long session = mount.riderControlSession();
			require(session != 0L && session != previousSession, "Boarding reused a control session");
			int dataIndex = -1;
			int passengersIndex = -1;
			for (int i = 0; i < connection.packets.size(); i++) {
				Packet<?> packet = connection.packets.get(i);
				if (packet instanceof ClientboundSetEntityDataPacket data
						&& data.id() == mount.getId()
						&& data.packedItems().stream().anyMatch(item -> item.value() instanceof Long value && value == session)) {
					dataIndex = i;
				}
				if (packet instanceof ClientboundSetPassengersPacket passengers
						&& passengers.getVehicle() == mount.getId()) {
					for (int id : passengers.getPassengers()) {
						if (id == owner.getId()) passengersIndex = i;
					}
				}
			}
			require(dataIndex >= 0 && passengersIndex > dataIndex,
					"Session metadata was not sent before boarding: " + label);
			// The session must still be dirty after it was sent to the owner, proving the eager
			// send did not use up the update other observers need.
			List<SynchedEntityData.DataValue<?>> dirty = mount.getEntityData().packDirty();
			require(dirty != null && dirty.stream().anyMatch(item -> item.value() instanceof Long value && value == session),
					"Eager owner metadata consumed observer updates: " + label);
			checks.add(label + "_session_metadata_precedes_passengers");
			checks.add(label + "_session_remains_dirty_for_observers");
			trace.add(Map.of("step", label, "metadata_packet_index", dataIndex,
					"passengers_packet_index", passengersIndex,
					"packets", connection.packets.stream().map(packet -> packet.getClass().getSimpleName()).toList()));
			return session;
		}

		boolean input(ServerPlayer player, long session, int sequence) {
			return mount.acceptRiderInput(player, session, sequence, 0.0F, 1.0F,
					false, false, false, 0.0F, 0.0F);
		}

		/**
		 * Clears active first, so no later tick can re-enter. A LinkedHashMap keeps the report's
		 * keys in insertion order. Cleanup and the report write share one try block, so an
		 * exception there skips the file and is only printed.
		 */
		void finish(Throwable failure) {
			active = null;
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("trace", trace);
			report.put("fixture", "Native ServerPlayer.startRiding, captured outbound packet objects, real owner/session validation and manual same-tick flight travel with acknowledged chunks");
			report.put("uncovered", List.of(
					"Client event hook and real network transport",
					"Camera appearance is user-tested",
					"Ground traversal remains covered by existing mount checks"));
			if (failure != null) {
				report.put("failure", failure.toString());
				failure.printStackTrace();
			}
			try {
				if (owner != null && character != null) BawaMountService.deleteCharacter(owner, character);
				if (owner != null) {
					server.getPlayerList().getPlayersByUUID().remove(owner.getUUID(), owner);
					level.removePlayerImmediately(owner, Entity.RemovalReason.DISCARDED);
				}
				if (mount != null && !mount.isRemoved()) mount.discard();
				forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
				// Defaults to a file in the working directory. toAbsolutePath ensures getParent is
				// not null for createDirectories.
				Path output = Path.of(System.getProperty("bleachcraft.bawaBoardingAuditOutput",
						"bawa-boarding-server-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception cleanup) {
				cleanup.printStackTrace();
			}
			if (Boolean.getBoolean("bleachcraft.bawaBoardingAuditStop")) server.halt(false);
		}
	}

	/**
	 * A game listener that records each outbound packet in a list instead of sending it. Its
	 * Connection subclass ignores the handshake-listener setup, and hasChannel reports no payload
	 * channels.
	 */
	private static final class AuditConnection extends ServerGamePacketListenerImpl {
		final List<Packet<?>> packets = new ArrayList<>();

		AuditConnection(MinecraftServer server, ServerPlayer player) {
			super(server, new Connection(PacketFlow.SERVERBOUND) {
				public void setListenerForServerboundHandshake(PacketListener listener) {
				}
			}, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		@Override
		public void send(Packet<?> packet) {
			// The superclass constructor may send before this field is initialised.
			if (packets != null) packets.add(packet);
		}

		/**
		 * Routes listener-based sends into the same capture list. The listener itself is never
		 * invoked.
		 */
		public void send(Packet<?> packet, ChannelFutureListener listener) {
			send(packet);
		}

		public boolean hasChannel(Identifier payloadId) {
			return false;
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
