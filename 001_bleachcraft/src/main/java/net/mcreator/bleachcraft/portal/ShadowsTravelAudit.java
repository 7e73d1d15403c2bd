/*
 * Runs an end-to-end check of Shadows travel between the Overworld and Silbern on a running
 * server, using a synthetic player whose network side is an in-memory channel that discards
 * packets, while teleports still go through ServerPlayer.teleportTo. run builds a small cave,
 * registers the player, seeds a Quincy character slot, then drives the travel services through
 * guard denials, a refused teleport, entry, exact return, obstructed return and two fallback
 * cases. The cases must run in this order because each one starts from the position and anchor the
 * previous one left. Any require failure aborts the rest and is recorded in the report; the
 * finally block removes the player and closes the channel whenever they were created.
 */
package net.mcreator.bleachcraft.portal;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class ShadowsTravelAudit {
	private ShadowsTravelAudit() {
	}

	public static Map<String, Object> run(MinecraftServer server) {
		// Both JVM system properties must be set to true; otherwise nothing in the world is
		// touched.
		if (!Boolean.getBoolean("bleachcraft.shadowsAudit") || !Boolean.getBoolean("bleachcraft.silbernAudit"))
			throw new IllegalStateException("Shadows audit requires the explicit isolated Silbern audit flags");
		// LinkedHashMap keeps report keys in insertion order: checks, failures, limits, then
		// elapsed_seconds and passed.
		Map<String, Object> report = new LinkedHashMap<>();
		List<Map<String, Object>> checks = new ArrayList<>();
		List<String> failures = new ArrayList<>();
		report.put("checks", checks);
		report.put("failures", failures);
		report.put("limits", List.of("Synthetic player replaces only network transport; successful transitions call native ServerPlayer.teleportTo.",
				"One refusal is injected at the native teleport boundary to verify failure propagation.",
				"The fresh QA world contains a small authored dry cave fixture; production arrival never edits terrain.",
				"Cooldown is cleared explicitly between independent cases; client P input and a full server restart are not exercised."));
		// One start time serves both the five-minute bound and the elapsed_seconds figure.
		long start = System.nanoTime();
		// Left null until created so the finally block can tell what needs cleanup.
		AuditPlayer player = null;
		CaptureListener listener = null;
		try {
			// The audit player is put straight into the UUID map below, so a real connected player
			// would share the server with it.
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires a server without connected players");
			ServerLevel overworld = server.overworld();
			require(server.getLevel(BleachDimensions.SILBERN) != null, "Silbern dimension is missing");
			// Loads the chunk holding the fixture before any blocks in it are written.
			overworld.getChunk(new BlockPos(8, -32, 8));
			// Build a small dry cave: stone floor and ceiling with air in between
			for (BlockPos pos : BlockPos.betweenClosed(5, -33, 5, 11, -28, 11))
				overworld.setBlock(pos, pos.getY() == -33 || pos.getY() == -28 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
			player = new AuditPlayer(server, overworld);
			listener = new CaptureListener(server, player);
			// Feet at y -32 rest on the stone floor at y -33, with air from -32 to -29 under the
			// ceiling at -28. Fractional coordinates and odd angles make the later exact-return
			// comparison meaningful.
			player.setPos(8.25, -32.0, 8.75);
			player.setYRot(137.5f);
			player.setXRot(-31.25f);
			player.setInvulnerable(true);
			player.setNoGravity(true);
			player.setGameMode(GameType.CREATIVE);
			// Added directly to the map rather than through a login path; the finally block
			// removes exactly this entry.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			overworld.addNewPlayer(player);
			player.initInventoryMenu();
			BleachcraftModVariables.get(player).Race = "Quincy";
			// Slot 0 is captured as complete and made active, so later checks can read the anchor
			// back from slot(0)'s runtime state.
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(overworld).getOrCreate(player.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			require(SafeArrivalResolver.isSafe(overworld, player, player.position()), "Dry cave fixture is not a safe arrival");
			// Captured before any travel; later steps compare anchors against it with equals.
			ShadowsReturnAnchor departure = new ShadowsReturnAnchor(Level.OVERWORLD, player.position(), player.getYRot(), player.getXRot());

			rejectGuards(player, checks);
			// A pre-existing End anchor shows whether a refused teleport overwrote it.
			ShadowsReturnAnchor oldAnchor = new ShadowsReturnAnchor(Level.END, new Vec3(5.5, 64.0, 5.5), 15.0f, 0.0f);
			oldAnchor.write(player);
			player.refuseTeleport = true;
			require(!PortalTravelService.tryCastDimensionalTravel(player), "Refused native teleport was reported successful");
			require(player.level() == overworld && player.position().equals(departure.position()), "Refused teleport moved the player");
			require(ShadowsReturnAnchor.read(player).orElseThrow().equals(oldAnchor) && PortalTravelService.getCooldownRemaining(player) == 0,
					"Refused teleport changed anchor or cooldown");
			// Exactly one refused call proves the service reached teleportTo and did not retry
			// after the refusal.
			require(player.refusedCalls == 1, "Failure test did not reach the native teleport boundary exactly once");
			passed(checks, "native_teleport_refusal_preserves_anchor_and_cooldown", Map.of("native_calls", player.refusedCalls));
			player.refuseTeleport = false;

			require(PortalTravelService.tryCastDimensionalTravel(player), "Quincy Shadows could not enter Silbern");
			require(player.level().dimension().equals(BleachDimensions.SILBERN), "Shadows did not travel directly to Silbern");
			require(ShadowsReturnAnchor.read(player).orElseThrow().equals(departure), "Departure point/orientation were not preserved");
			require(SafeArrivalResolver.isSafe(player.level(), player, player.position()), "Silbern arrival is not safe");
			// 300 ticks is fifteen seconds at twenty ticks per second.
			require(PortalTravelService.getCooldownRemaining(player) == 300, "Successful Shadows did not apply a fifteen-second cooldown");
			// Refused during cooldown, so the player stays in Silbern for the return case.
			require(!PortalTravelService.tryCastDimensionalTravel(player), "Cooldown allowed immediate return");
			// Reads the anchor from the saved slot, not the live player, to confirm the service
			// committed it to the active slot.
			CompoundTag stored = slots.slot(0).toTag().getCompoundOrEmpty("CharacterRuntimeState");
			require(ShadowsReturnAnchor.read(stored).orElseThrow().equals(departure), "Active slot snapshot missed post-teleport anchor commit");
			passed(checks, "native_direct_silbern_arrival_and_committed_slot", evidence(player));
			// Removes the cooldown key so the next independent case is not blocked.
			clearCooldown(player);

			require(PortalTravelService.tryCastDimensionalTravel(player), "Shadows return failed");
			// A squared distance below 1e-12 means within about 1e-6 blocks of the departure
			// point.
			require(player.level() == overworld && player.position().distanceToSqr(departure.position()) < 1.0e-12, "Return did not preserve exact underground coordinates");
			require(Math.abs(player.getYRot() - departure.yaw()) < 0.001 && Math.abs(player.getXRot() - departure.pitch()) < 0.001, "Return orientation changed");
			require(ShadowsReturnAnchor.read(player).isEmpty(), "Successful return did not consume the anchor");
			require(!slots.slot(0).toTag().getCompoundOrEmpty("CharacterRuntimeState").contains("bc_shadows_return_anchor"), "Active slot snapshot retained a consumed return anchor");
			passed(checks, "native_exact_underground_return_and_anchor_consumption", evidence(player));

			clearCooldown(player);
			require(PortalTravelService.tryCastDimensionalTravel(player), "Second entry failed");
			// The second entry wrote its anchor at the departure point; filling that block with
			// stone makes the exact return unsafe.
			overworld.setBlock(BlockPos.containing(departure.position()), Blocks.STONE.defaultBlockState(), 2);
			clearCooldown(player);
			require(PortalTravelService.tryCastDimensionalTravel(player), "Blocked exact anchor had no nearby safe return");
			require(player.level() == overworld && SafeArrivalResolver.isSafe(overworld, player, player.position()), "Nearby return is unsafe");
			// The substitute point must differ from the anchor and lie within 16 blocks vertically
			// of it.
			require(!player.position().equals(departure.position()) && Math.abs(player.getY() - departure.position().y) <= 16.0,
					"Nearby return failed the bounded vertical contract");
			passed(checks, "native_obstructed_anchor_uses_nearby_dry_cave", evidence(player));

			// The false case clears the anchor; the true case writes one naming an unregistered
			// dimension key. Both must land on safe Overworld ground.
			for (boolean missingDimension : new boolean[] {false, true}) {
				clearCooldown(player);
				require(PortalTravelService.tryCastDimensionalTravel(player), "Entry for fallback case failed");
				if (missingDimension)
					new ShadowsReturnAnchor(
							ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("bleachcraft", "qa_missing_dimension")),
							new Vec3(4.5, 64.0, 4.5), 0, 0).write(player);
				else
					ShadowsReturnAnchor.clear(player);
				clearCooldown(player);
				require(PortalTravelService.tryCastDimensionalTravel(player), "Safe Overworld fallback failed");
				require(player.level() == overworld && SafeArrivalResolver.isSafe(overworld, player, player.position()),
						"Fallback did not reach safe Overworld ground");
				require(ShadowsReturnAnchor.read(player).isEmpty(), "Fallback did not consume unavailable anchor");
				passed(checks, missingDimension ? "removed_dimension_safe_overworld_fallback" : "absent_anchor_safe_overworld_fallback", evidence(player));
			}
			// visited holds the dimension of every successful teleport.
			require(player.visited.stream().noneMatch(BleachDimensions.DANGAI::equals), "Shadows visited Dangai");
			passed(checks, "all_native_trips_bypass_dangai", Map.of("successful_native_teleports", player.successfulCalls));
			require(System.nanoTime() - start < 300_000_000_000L, "Travel audit exceeded five-minute bound");
		} catch (RuntimeException failure) {
			failures.add(failure.toString());
		} finally {
			if (player != null) {
				// Two-argument remove deletes the entry only if it still maps to this audit
				// player.
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
				player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			if (listener != null)
				listener.closeTransport();
		}
		// Computed after cleanup, so it is reported on failure too.
		report.put("elapsed_seconds", (System.nanoTime() - start) / 1.0e9);
		report.put("passed", failures.isEmpty());
		return report;
	}

	/**
	 * Each guard is switched on alone, checked for denial, then reset, so every denial has a
	 * single cause; there are six in all.
	 */
	private static void rejectGuards(AuditPlayer player, List<Map<String, Object>> checks) {
		var vars = BleachcraftModVariables.get(player);
		vars.Race = "Human";
		require(!ShadowsTravelService.tryTravel(player), "Non-Quincy travelled");
		vars.Race = "Quincy";
		vars.CombatTicks = 20.0;
		require(!ShadowsTravelService.tryTravel(player), "Attachment combat guard failed");
		vars.CombatTicks = 0.0;
		player.getPersistentData().putInt("CombatTicks", 20);
		require(!ShadowsTravelService.tryTravel(player), "Persistent combat guard failed");
		player.getPersistentData().remove("CombatTicks");
		player.setGameMode(GameType.SPECTATOR);
		require(!ShadowsTravelService.tryTravel(player), "Spectator guard failed");
		player.setGameMode(GameType.CREATIVE);
		player.setHealth(0.0f);
		require(!ShadowsTravelService.tryTravel(player), "Alive guard failed");
		player.setHealth(player.getMaxHealth());
		// Holds the in-flight slot for this UUID so tryTravel sees a request already running;
		// release in finally frees it even if the check throws.
		require(ShadowsTravelService.acquire(player.level().getServer(), player.getUUID()), "Could not stage in-flight request");
		try {
			require(!ShadowsTravelService.tryTravel(player), "Second in-flight request travelled");
		} finally {
			ShadowsTravelService.release(player.level().getServer(), player.getUUID());
		}
		// successfulCalls still zero shows no denied case reached a successful teleport.
		require(player.successfulCalls == 0 && PortalTravelService.getCooldownRemaining(player) == 0, "Denied casts teleported or consumed cooldown");
		passed(checks, "server_race_combat_spectator_death_and_inflight_guards", Map.of("denied_cases", 6));
	}

	/**
	 * Cooldown is kept under this persistent-data key; removing it makes getCooldownRemaining
	 * return 0.
	 */
	private static void clearCooldown(ServerPlayer player) {
		player.getPersistentData().remove("bc_senkaimon_cd_until");
	}

	/**
	 * Records dimension, coordinates and orientation for the report.
	 */
	private static Map<String, Object> evidence(ServerPlayer player) {
		return Map.of("dimension", player.level().dimension().identifier().toString(), "x", player.getX(),
				"y", player.getY(), "z", player.getZ(), "yaw", player.getYRot(), "pitch", player.getXRot());
	}

	private static void passed(List<Map<String, Object>> checks, String id, Map<String, Object> evidence) {
		checks.add(Map.of("check", id, "passed", true, "evidence", evidence));
	}

	/**
	 * Throws so the first failed condition ends run through its catch block.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	// Test player that records native teleport calls and can refuse them on demand
	private static final class AuditPlayer extends ServerPlayer {
		/**
		 * When true, teleportTo returns false without calling the base implementation.
		 */
		boolean refuseTeleport;
		int refusedCalls;
		int successfulCalls;
		/**
		 * Appended only after a successful base teleport; used to prove Dangai was never entered.
		 */
		final List<ResourceKey<Level>> visited = new ArrayList<>();

		AuditPlayer(MinecraftServer server, ServerLevel level) {
			// A random UUID per run keeps slot data and the player map free of collisions with
			// earlier runs.
			super(server, level, new GameProfile(UUID.randomUUID(), "ShadowsQa"), ClientInformation.createDefault());
		}

		@Override
		public boolean teleportTo(ServerLevel level, double x, double y, double z,
				Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
			if (refuseTeleport) {
				refusedCalls++;
				return false;
			}
			// Only successful base calls are counted and recorded.
			boolean success = super.teleportTo(level, x, y, z, relatives, yaw, pitch, resetCamera);
			if (success) {
				successfulCalls++;
				visited.add(level.dimension());
			}
			return success;
		}
	}

	// Packet listener backed by an embedded channel that drops all outgoing packets
	private static final class CaptureListener extends ServerGamePacketListenerImpl {
		CaptureListener(MinecraftServer server, ServerPlayer player) {
			super(server, connection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		private static Connection connection() {
			Connection connection = new Connection(PacketFlow.SERVERBOUND);
			// The connection becomes a handler of an in-memory Netty channel, so it works with no
			// socket; closeTransport later finds that channel again.
			new EmbeddedChannel(connection);
			return connection;
		}

		/**
		 * Reports every channel identifier as supported.
		 */
		public boolean hasChannel(Identifier id) {
			return true;
		}

		/**
		 * Outgoing packets are dropped instead of written to the channel.
		 */
		@Override
		public void send(Packet<?> packet) {
		}

		public void send(Packet<?> packet, ChannelFutureListener callback) {
		}

		void closeTransport() {
			// finishAndReleaseAll closes the embedded channel and releases any messages left in
			// it.
			if (getConnection().channel() instanceof EmbeddedChannel channel)
				channel.finishAndReleaseAll();
		}
	}
}
