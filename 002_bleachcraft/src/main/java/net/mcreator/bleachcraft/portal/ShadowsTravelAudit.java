/*
 * Runs a scripted end-to-end check of Quincy Shadows travel on a live server and returns a report
 * map. It uses a synthetic player whose teleportTo override counts, records or refuses native
 * teleports, plus a listener that drops every outgoing packet. run builds a stone-capped air
 * cavity in the Overworld, registers the player as a Quincy with a completed character slot, and
 * then runs its cases in a fixed order: guard denials, an injected refusal, entry to Silbern,
 * exact return, obstructed-anchor return and two fallback cases. The first failing require throws
 * and ends the sequence, and its message is recorded. The finally block unregisters the player and
 * releases the channel whether or not a case failed.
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

/** Disposable QA-world proof of the complete Quincy Shadows travel lifecycle. */
public final class ShadowsTravelAudit {
	private ShadowsTravelAudit() {
	}

	/**
	 * Both system properties must be true, or this throws before any world or player state is
	 * touched; that exception is outside the try and escapes to the caller. The returned map holds
	 * checks, failures, limits, elapsed_seconds and passed, and passed is true only when failures
	 * is empty.
	 */
	public static Map<String, Object> run(MinecraftServer srv) {
		if (!Boolean.getBoolean("bleachcraft.shadowsAudit") || !Boolean.getBoolean("bleachcraft.silbernAudit"))
			throw new IllegalStateException("Shadows audit requires the explicit isolated Silbern audit flags");
		Map<String, Object> out = new LinkedHashMap<>();
		List<Map<String, Object>> checks = new ArrayList<>();
		List<String> failures = new ArrayList<>();
		out.put("checks", checks);
		out.put("failures", failures);
		out.put("limits", List.of(
				"Synthetic player replaces only network transport; successful transitions call native ServerPlayer.teleportTo.",
				"One refusal is injected at the native teleport boundary to verify failure propagation.",
				"The fresh QA world contains a small authored dry cave fixture; production arrival never edits terrain.",
				"Cooldown is cleared explicitly between independent cases; client P input and a full server restart are not exercised."));
		var started = System.nanoTime();
		AuditPlayer p = null;
		CaptureListener listener = null;
		try {
			// The synthetic player is put straight into the player map, so a server that already
			// has players would share that map with the audit.
			require(srv.getPlayerList().getPlayersByUUID().isEmpty(),
					"Audit requires a server without connected players");
			ServerLevel overworld = srv.overworld();
			require(srv.getLevel(BleachDimensions.SILBERN) != null, "Silbern dimension is missing");
			// Loading the chunk first ensures the fixture writes below land in a loaded chunk.
			overworld.getChunk(new BlockPos(8, -32, 8));
			// The box spans x and z 5..11 and y -33..-28, with stone at y -33 and -28 and air
			// between, leaving a four-block air gap at y -32..-29. Flag 2 updates clients without
			// neighbour updates.
			for (var c : BlockPos.betweenClosed(5, -33, 5, 11, -28, 11))
				overworld.setBlock(c, c.getY() == -33 || c.getY() == -28 ? Blocks.STONE.defaultBlockState() :
						Blocks.AIR.defaultBlockState(), 2);
			p = new AuditPlayer(srv, overworld);
			listener = new CaptureListener(srv, p);
			// Standing on the stone floor inside the cavity, the fractional coordinates and
			// unusual yaw and pitch make the later exact-return comparison meaningful.
			p.setPos(8.25, -32.0, 8.75);
			p.setYRot(137.5F);
			p.setXRot(-31.25F);
			p.setInvulnerable(true);
			p.setNoGravity(true);
			p.setGameMode(GameType.CREATIVE);
			// Registration is done by hand here instead of through a login, so the finally block
			// must undo both the map entry and the level entry.
			srv.getPlayerList().getPlayersByUUID().put(p.getUUID(), p);
			overworld.addNewPlayer(p);
			p.initInventoryMenu();
			BleachcraftModVariables.get(p).Race = "Quincy";
			var data = CharacterSlotsSavedData.get(overworld);
			var slots = data.getOrCreate(p.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(p, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			require(SafeArrivalResolver.isSafe(overworld, p, p.position()), "Dry cave fixture is not a safe arrival");
			var home = new ShadowsReturnAnchor(Level.OVERWORLD, p.position(), p.getYRot(), p.getXRot());
			rejectGuards(p, checks);
			// A sentinel anchor pointing at the End detects whether a refused attempt overwrote or
			// cleared the stored anchor.
			var sentinel = new ShadowsReturnAnchor(Level.END, new Vec3(5.5, 64.0, 5.5), 15, 0);
			sentinel.write(p);
			// With refusal on, AuditPlayer.teleportTo returns false without moving, so the service
			// must report failure and leave the anchor and cooldown as they were.
			p.refuseTeleport = true;
			require(!PortalTravelService.tryCastDimensionalTravel(p), "Refused native teleport was reported successful");
			require(p.level() == overworld && p.position().equals(home.position()),
					"Refused teleport moved the player");
			require(ShadowsReturnAnchor.read(p).orElseThrow().equals(sentinel) &&
					PortalTravelService.getCooldownRemaining(p) == 0, "Refused teleport changed anchor or cooldown");
			require(p.refusedCalls == 1,
					"Failure test did not reach the native teleport boundary exactly once");
			pass(checks, "native_teleport_refusal_preserves_anchor_and_cooldown",
					Map.of("native_calls", p.refusedCalls));

			p.refuseTeleport = false;
			require(PortalTravelService.tryCastDimensionalTravel(p), "Quincy Shadows could not enter Silbern");
			require(p.level().dimension().equals(BleachDimensions.SILBERN),
					"Shadows did not travel directly to Silbern");
			require(ShadowsReturnAnchor.read(p).orElseThrow().equals(home),
					"Departure point/orientation were not preserved");
			require(SafeArrivalResolver.isSafe(p.level(), p, p.position()), "Silbern arrival is not safe");
			// 300 ticks is fifteen seconds at 20 ticks per second.
			require(PortalTravelService.getCooldownRemaining(p) == 300,
					"Successful Shadows did not apply a fifteen-second cooldown");
			// An immediate second cast must be denied while the cooldown is still active.
			require(!PortalTravelService.tryCastDimensionalTravel(p), "Cooldown allowed immediate return");
			var tag = slots.slot(0).toTag().getCompoundOrEmpty("CharacterRuntimeState");
			require(ShadowsReturnAnchor.read(tag).orElseThrow().equals(home),
					"Active slot snapshot missed post-teleport anchor commit");
			pass(checks, "native_direct_silbern_arrival_and_committed_slot", evidence(p));

			// Each later case clears the cooldown first so it does not depend on the previous
			// trip's timer.
			clearCooldown(p);
			require(PortalTravelService.tryCastDimensionalTravel(p), "Shadows return failed");
			// A squared distance below 1e-12 allows at most about 1e-6 blocks of drift.
			require(p.level() == overworld && p.position().distanceToSqr(home.position()) < 1.0E-12,
					"Return did not preserve exact underground coordinates");
			require(Math.abs(p.getYRot() - home.yaw()) < .001 && Math.abs(p.getXRot() - home.pitch()) < .001,
					"Return orientation changed");
			require(ShadowsReturnAnchor.read(p).isEmpty(), "Successful return did not consume the anchor");
			require(!slots.slot(0).toTag().getCompoundOrEmpty("CharacterRuntimeState")
							.contains("bc_shadows_return_anchor"),
					"Active slot snapshot retained a consumed return anchor");
			pass(checks, "native_exact_underground_return_and_anchor_consumption", evidence(p));

			clearCooldown(p);
			require(PortalTravelService.tryCastDimensionalTravel(p), "Second entry failed");
			// After the second entry, the block containing the home position is filled with stone,
			// so the exact anchor is obstructed; the return must land somewhere else, safe and
			// within 16 blocks vertically.
			overworld.setBlock(BlockPos.containing(home.position()), Blocks.STONE.defaultBlockState(), 2);
			clearCooldown(p);
			require(PortalTravelService.tryCastDimensionalTravel(p),
					"Blocked exact anchor had no nearby safe return");
			require(p.level() == overworld && SafeArrivalResolver.isSafe(overworld, p, p.position()),
					"Nearby return is unsafe");
			require(!p.position().equals(home.position()) &&
					Math.abs(p.getY() - home.position().y) <= 16.0, "Nearby return failed the bounded vertical contract");
			pass(checks, "native_obstructed_anchor_uses_nearby_dry_cave", evidence(p));

			// With false the anchor is cleared; with true it points at an unregistered dimension
			// key. In both cases the return must reach safe Overworld ground and leave no anchor
			// behind.
			for (boolean missingDimension : new boolean[]{false, true}) {
				clearCooldown(p);
				require(PortalTravelService.tryCastDimensionalTravel(p), "Entry for fallback case failed");
				if (missingDimension)
					new ShadowsReturnAnchor(ResourceKey.create(Registries.DIMENSION,
								net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft", "qa_missing_dimension")),
							new Vec3(4.5, 64.0, 4.5), 0, 0).write(p);
				else ShadowsReturnAnchor.clear(p);
				clearCooldown(p);
				require(PortalTravelService.tryCastDimensionalTravel(p), "Safe Overworld fallback failed");
				require(p.level() == overworld && SafeArrivalResolver.isSafe(overworld, p, p.position()),
						"Fallback did not reach safe Overworld ground");
				require(ShadowsReturnAnchor.read(p).isEmpty(), "Fallback did not consume unavailable anchor");
				pass(checks, missingDimension ? "removed_dimension_safe_overworld_fallback" :
						"absent_anchor_safe_overworld_fallback", evidence(p));
			}
			// visited holds the destination of every successful native teleport, so this covers
			// all trips in the run.
			require(p.visited.stream().noneMatch(BleachDimensions.DANGAI::equals), "Shadows visited Dangai");
			pass(checks, "all_native_trips_bypass_dangai", Map.of("successful_native_teleports", p.successfulCalls));
			// 300_000_000_000 nanoseconds is the five-minute limit.
			require(System.nanoTime() - started < 300_000_000_000L, "Travel audit exceeded five-minute bound");
		} catch (RuntimeException ex) {
			failures.add(ex.toString());
		} finally {
			if (p != null) {
				// The two-argument remove only removes the entry if the UUID still maps to this
				// player.
				srv.getPlayerList().getPlayersByUUID().remove(p.getUUID(), p);
				p.level().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
			}
			if (listener != null) listener.closeTransport();
		}
		out.put("elapsed_seconds", (System.nanoTime() - started) / 1.0E9D);
		out.put("passed", failures.isEmpty());
		return out;
	}

	/**
	 * Each guard is broken one at a time, the cast is expected to be denied, and the condition is
	 * restored before the next case; six denials are exercised in all.
	 */
	private static void rejectGuards(AuditPlayer p, List<Map<String, Object>> checks) {
		var vars = BleachcraftModVariables.get(p);
		vars.Race = "Human";
		require(!ShadowsTravelService.tryTravel(p), "Non-Quincy travelled");
		vars.Race = "Quincy";
		vars.CombatTicks = 20.0;
		require(!ShadowsTravelService.tryTravel(p), "Attachment combat guard failed");
		vars.CombatTicks = 0.0;
		p.getPersistentData().putInt("CombatTicks", 20);
		require(!ShadowsTravelService.tryTravel(p), "Persistent combat guard failed");
		p.getPersistentData().remove("CombatTicks");
		p.setGameMode(GameType.SPECTATOR);
		require(!ShadowsTravelService.tryTravel(p), "Spectator guard failed");
		p.setGameMode(GameType.CREATIVE);
		p.setHealth(0);
		require(!ShadowsTravelService.tryTravel(p), "Alive guard failed");
		p.setHealth(p.getMaxHealth());
		// Acquiring the in-flight marker by hand simulates a request already in progress, and it
		// is released in finally so later cases are not blocked.
		require(ShadowsTravelService.acquire(p.level().getServer(), p.getUUID()), "Could not stage in-flight request");
		try {
			require(!ShadowsTravelService.tryTravel(p), "Second in-flight request travelled");
		} finally {
			ShadowsTravelService.release(p.level().getServer(), p.getUUID());
		}
		// Denied casts must neither reach a native teleport nor start the cooldown.
		require(p.successfulCalls == 0 && PortalTravelService.getCooldownRemaining(p) == 0,
				"Denied casts teleported or consumed cooldown");
		pass(checks, "server_race_combat_spectator_death_and_inflight_guards", Map.of("denied_cases", 6));
	}

	/**
	 * The cases rely on removing this persistent key to let the next cast through.
	 */
	private static void clearCooldown(ServerPlayer p) {
		p.getPersistentData().remove("bc_senkaimon_cd_until");
	}

	/**
	 * Map.of rejects null values, so this assumes the dimension identifier is present.
	 */
	private static Map<String, Object> evidence(ServerPlayer p) {
		return Map.of("dimension", p.level().dimension().identifier().toString(), "x", p.getX(), "y", p.getY(),
				"z", p.getZ(), "yaw", p.getYRot(), "pitch", p.getXRot());
	}

	private static void pass(List<Map<String, Object>> checks, String id, Map<String, Object> evidence) {
		checks.add(Map.of("check", id, "passed", true, "evidence", evidence));
	}

	/**
	 * The IllegalStateException thrown here is caught by run's catch block and becomes a recorded
	 * failure.
	 */
	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}

	/**
	 * A real ServerPlayer with a random UUID, whose counters and visited list are read by the
	 * checks in run and rejectGuards.
	 */
	private static final class AuditPlayer extends ServerPlayer {
		boolean refuseTeleport;
		int refusedCalls;
		int successfulCalls;
		final List<ResourceKey<Level>> visited = new ArrayList<>();

		AuditPlayer(MinecraftServer server, ServerLevel level) {
			super(server, level, new GameProfile(UUID.randomUUID(), "ShadowsQa"), ClientInformation.createDefault());
		}

		@Override
		public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw,
				float pitch, boolean skipDismount) {
			// A refused call is counted and returns before super, so position and dimension stay
			// unchanged.
			if (refuseTeleport) {
				refusedCalls++;
				return false;
			}
			boolean moved = super.teleportTo(level, x, y, z, relatives, yaw, pitch, skipDismount);
			// Only calls that super reports as moving the player are counted and recorded in
			// visited.
			if (moved) {
				successfulCalls++;
				visited.add(level.dimension());
			}
			return moved;
		}
	}

	/**
	 * A game packet listener on an in-memory connection: both send overrides discard packets, and
	 * hasChannel answers true for any identifier.
	 */
	private static final class CaptureListener extends ServerGamePacketListenerImpl {
		CaptureListener(MinecraftServer server, ServerPlayer player) {
			// Constructing the listener makes it the player's connection.
			super(server, connection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		private static Connection connection() {
			var connection = new Connection(PacketFlow.SERVERBOUND);
			// Wrapping the connection in an EmbeddedChannel attaches it to a channel, which
			// closeTransport later finds and closes.
			new EmbeddedChannel(connection);
			return connection;
		}

		public boolean hasChannel(net.minecraft.resources.Identifier id) {
			return true;
		}

		@Override
		public void send(Packet<?> packet) {
		}

		public void send(Packet<?> packet, ChannelFutureListener listener) {
		}

		void closeTransport() {
			// finishAndReleaseAll closes the embedded channel and releases any buffered messages.
			if (getConnection().channel() instanceof EmbeddedChannel channel) channel.finishAndReleaseAll();
		}
	}
}
