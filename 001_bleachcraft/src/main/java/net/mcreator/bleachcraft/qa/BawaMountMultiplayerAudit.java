/*
 * Runs a two-client acceptance test of the Bawa mount on a dedicated server, but only when a
 * system property turns it on. On server start it checks that the server is offline, bound to
 * loopback and paired with a marker file. It then force-loads chunks, clears an air lane and lays
 * a stone boarding pad. Each server tick advances a string-named phase machine: spawn and tame for
 * a real pilot, board, wait for a late observer, then measure cruise, sprint and dive speed, hover
 * settling and a headbutt attack. Any thrown error ends the run through finish, which writes a
 * JSON report; 60 ticks later, blocks and chunk tickets are restored and the server halts.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BawaMountMultiplayerAudit {
	/**
	 * The file named by the marker property must contain exactly this text, ignoring surrounding
	 * whitespace, or prepare refuses to continue.
	 */
	private static final String MARKER = "BleachCraft isolated Bawa mount network audit v1";
	/**
	 * The single run shared by all three event handlers; it stays null when the audit is off, is
	 * cleared when setup fails before arming, and is cleared again at cleanup.
	 */
	private static Run active;

	private BawaMountMultiplayerAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// Boolean.getBoolean reads a JVM system property, not an environment variable, so the
		// server must be launched with this property set to true.
		if (!Boolean.getBoolean("bleachcraft.bawaMountMultiplayerAudit"))
			return;
		active = new Run(event.getServer());
		try {
			active.prepare();
		} catch (Throwable exception) {
			// When prepare fails before armed is set, finish only clears active and prints the
			// error, so no report is written and the server is not halted.
			active.finish(exception);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		Run run = active;
		// Ticks from any server other than the one the run was created for are ignored.
		if (run == null || run.server != event.getServer())
			return;
		try {
			run.tick();
		} catch (Throwable exception) {
			run.finish(exception);
		}
	}

	// Keeps the mount from ticking while it is being repositioned between phases
	@SubscribeEvent
	public static void freezeStagedFixture(EntityTickEvent.Pre event) {
		Run run = active;
		if (run != null && run.staging
				&& event.getEntity() == run.mount)
			event.setCanceled(true);
	}

	/**
	 * Holds all mutable state of one audit run; it is driven from the tick handler and owns every
	 * block and chunk change it makes, so cleanup can undo them.
	 */
	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		/**
		 * Only chunks whose forced flag the call reported as changed are listed, so cleanup
		 * unforces just those.
		 */
		final List<ChunkPos> forced = new ArrayList<>();
		/**
		 * Keeps the first state seen at each changed position; putIfAbsent stops later writes from
		 * replacing the true original.
		 */
		final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		final Map<String, Object> measurements = new LinkedHashMap<>();
		/**
		 * Per-tick displacement in blocks per tick, reset at the start of each measured phase.
		 */
		final List<Double> phaseSpeeds = new ArrayList<>();
		/**
		 * groundRoot stands on the stone pad at y 200; airRoot is the flight start 79 blocks
		 * higher in the same cleared column.
		 */
		final Vec3 groundRoot = new Vec3(96.0, 201.0, 96.0);
		final Vec3 airRoot = new Vec3(96.0, 280.0, 96.0);
		final long wallStart = System.nanoTime();

		ServerPlayer pilot;
		ServerPlayer observer;
		BawaBawaEntity mount;
		String phase = "boot";
		String nextPhase;
		long phaseStart;
		long stopAt;
		Vec3 lastPosition;
		double maximumSeatError;
		/**
		 * Animation sequence counter captured before the headbutt phase, so a later higher value
		 * proves a new clip started.
		 */
		int startAttackSequence;
		boolean sawHeadbutt;
		boolean finished;
		boolean observerPrepared;
		/**
		 * Set only after every precondition passes; from then on a failure produces a report and a
		 * delayed stop instead of a silent abort.
		 */
		boolean armed;
		/**
		 * True from resetFlight until the waiting phase clears it; while set, the mount's own
		 * ticks are cancelled and the rider is placed by hand.
		 */
		boolean staging;

		Run(MinecraftServer server) {
			this.server = server;
			level = server.overworld();
		}

		void prepare() throws Exception {
			// Each require throws, so any failed precondition stops prepare before armed is set or
			// any block is touched.
			require(server.isDedicatedServer() && !server.usesAuthentication(), "Requires an isolated offline dedicated server");
			require("127.0.0.1".equals(server.getLocalIp()) || "::1".equals(server.getLocalIp()), "Server must bind loopback explicitly");
			String marker = System.getProperty("bleachcraft.bawaMountMultiplayerMarker", "");
			require(!marker.isBlank() && Files.readString(Path.of(marker)).trim().equals(MARKER), "Missing isolated multiplayer audit marker");
			require(server.getPlayerList().getPlayers().isEmpty(), "Fixture preparation requires no connected players");
			armed = true;

			// Chunks 2..10 by 2..30 span block x 32..175 and z 32..495, which encloses the cleared
			// lane at x 80..112 and z 64..448.
			for (int x = 2; x <= 10; x++)
				for (int z = 2; z <= 30; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true))
						forced.add(new ChunkPos(x, z));
				}
			// Clear the flight lane and lay a stone pad for boarding
			for (int x = 80; x <= 112; x++)
				for (int z = 64; z <= 448; z++)
					for (int y = 16; y <= 319; y++)
						block(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
			// The cleared lane already left y 200 empty, so every pad block is recorded as a
			// change from air.
			for (int x = 80; x <= 112; x++)
				for (int z = 80; z <= 112; z++)
					block(new BlockPos(x, 200, z), Blocks.STONE.defaultBlockState());
			setPhase("await_pilot");
		}

		void tick() {
			// After finish, ticks only count down to stopAt; no phase logic runs.
			if (finished) {
				if (level.getGameTime() >= stopAt)
					cleanupAndStop();
				return;
			}
			// 600,000,000,000 nanoseconds is a ten-minute wall-clock limit measured from run
			// creation.
			require(System.nanoTime() - wallStart < 600_000_000_000L, "Two-client audit timed out");
			for (ServerPlayer player : server.getPlayerList().getPlayers())
				require(player.getScoreboardName().equals("BawaMountPilot")
						|| player.getScoreboardName().equals("BawaObserver"),
						"Unexpected player in isolated fixture: " + player.getScoreboardName());
			if (pilot == null) {
				pilot = server.getPlayerList().getPlayerByName("BawaMountPilot");
				if (pilot == null)
					return;
				require(!(pilot instanceof FakePlayer), "Pilot must use a real network connection");
			}
			require(!pilot.hasDisconnected(), "Pilot disconnected before completion");

			if (mount == null) {
				// The pilot must have existed for 60 ticks before the fixture is built.
				if (pilot.tickCount < 60)
					return;
				prepareCharacter(pilot, false);
				// The pilot stands on the pad edge, 16 blocks east of the mount's ground root.
				pilot.teleportTo(112.0, 201.0, 96.0);
				mount = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
				require(mount != null, "Bawa factory failed");
				mount.setNoAi(false);
				mount.snapTo(groundRoot.x, groundRoot.y, groundRoot.z, 0.0F, 0.0F);
				mount.setYBodyRot(0.0F);
				mount.setYHeadRot(0.0F);
				require(level.addFreshEntity(mount), "Bawa insertion failed");
				// The tame command runs as the pilot; success is judged by ownership through
				// isOwner, not by the command's output.
				server.getCommands().performPrefixedCommand(pilot.createCommandSourceStack(), "tame bawa_bawa");
				require(BawaMountService.isOwner(mount, pilot), "Native tame command did not bind pilot's complete character");
				checks.add("real_pilot_native_tame_command");
				setPhase("boarding");
				return;
			}

			if (phase.equals("boarding")) {
				require(elapsed() < 400, "Real pilot never acknowledged the boarding footprint");
				// Boarding retries each tick until the collision check finds the pilot's riding
				// feet clear at the mount's current position; the limit above is 400 ticks.
				if (!BawaFlightCollision.clearAt(level, mount, pilot, mount.position(),
						mount.ownerRidingFeet(pilot, 0.0F)))
					return;
				mount.getParts()[0].interact(pilot, InteractionHand.MAIN_HAND, Vec3.ZERO);
				require(pilot.getVehicle() == mount, "Native part interaction failed to board owner");
				// The observer must still be absent here, so its later join exercises tracking of
				// an already ridden mount.
				require(server.getPlayerList().getPlayerByName("BawaObserver") == null,
						"Observer must connect after boarding to test late tracking");
				checks.add("real_pilot_native_part_boarding");
				resetFlight();
				setPhase("await_observer");
				return;
			}
			require(!mount.isRemoved() && pilot.getVehicle() == mount,
					"Pilot lost the server-owned mount during " + phase);
			// Mount ticks are cancelled while staging, so the rider is repositioned manually every
			// tick to stay seated.
			if (staging)
				mount.positionRider(pilot);

			if (observer == null)
				observer = server.getPlayerList().getPlayerByName("BawaObserver");
			// The observer is set up once, after its own 60 ticks, as an invulnerable spectator.
			if (observer != null && !observerPrepared && observer.tickCount >= 60) {
				require(!(observer instanceof FakePlayer), "Observer must use a real network connection");
				prepareCharacter(observer, true);
				observerPrepared = true;
				followObserver();
				checks.add("second_real_client_joined_after_native_boarding");
			}
			if (observerPrepared) {
				require(!observer.hasDisconnected(), "Observer disconnected before completion");
				// Every fourth game tick the observer is re-teleported so it keeps following the
				// moving mount.
				if (level.getGameTime() % 4 == 0)
					followObserver();
			}

			if (phase.equals("await_observer")) {
				if (observerPrepared && elapsed() >= 20)
					waitForPhase("cruise");
				return;
			}
			if (phase.equals("waiting")) {
				require(elapsed() < 400, "Real chunk streaming fence never cleared before " + nextPhase);
				// Waits at least 20 ticks after resetFlight and until the lane is clear;
				// setMountFlying may refuse, in which case the same checks repeat next tick.
				if (elapsed() >= 20 && BawaFlightCollision.clearAt(level, mount, pilot, mount.position(),
						mount.ownerRidingFeet(pilot, 0.0F))) {
					if (!mount.setMountFlying(true))
						return;
					mount.positionRider(pilot);
					// Clearing staging lets the mount tick again; resetting samples and
					// lastPosition keeps the reset teleport out of the first measured speed.
					staging = false;
					setPhase(nextPhase);
					phaseSpeeds.clear();
					lastPosition = mount.position();
				}
				return;
			}

			// Reached only in measured phases: cruise, sprint, dive, hover and headbutt.
			recordTick();
			if (phase.equals("cruise") || phase.equals("sprint") || phase.equals("dive")) {
				int duration = phase.equals("dive") ? 42 : 40;
				if (elapsed() < duration)
					return;
				// Expected speeds are in blocks per tick; times 20 they give the 80, 140 and 180
				// blocks per second used in the check names.
				double expected = phase.equals("cruise") ? 4.0 : phase.equals("sprint") ? 7.0 : 9.0;
				double peak = phaseSpeeds.stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
				// The settled value is the mean of the last five samples, or of all samples when
				// fewer than five exist.
				double settled = phaseSpeeds.stream().skip(Math.max(0, phaseSpeeds.size() - 5))
						.mapToDouble(Double::doubleValue).average().orElse(0.0);
				measurements.put(phase, Map.of("peak_blocks_per_second", peak * 20.0,
						"last_five_mean_blocks_per_second", settled * 20.0,
						"ticks", elapsed(),
						"control_session", mount.riderControlSession()));
				// For sprint, with expected 7.0, the peak must fall between 6.72 and 7.05 and the
				// settled mean must be at least 6.58.
				require(peak >= expected * 0.96 && peak <= expected + 0.05
						&& settled >= expected * 0.94,
						"Real-client " + phase + " speed was peak=" + peak
								+ ", settled=" + settled + ", expected=" + expected);
				checks.add("real_input_" + (int) (expected * 20.0) + "_blocks_per_second");
				if (phase.equals("cruise"))
					waitForPhase("sprint");
				else if (phase.equals("sprint"))
					waitForPhase("dive");
				else {
					// Hover follows the dive without a reset, so it measures how the mount slows
					// from dive speed in place.
					setPhase("hover");
					phaseSpeeds.clear();
					lastPosition = mount.position();
				}
				return;
			}

			if (phase.equals("hover") && elapsed() >= 24) {
				// After 24 ticks, the mount's velocity must be below 0.03 blocks per tick.
				require(mount.getDeltaMovement().length() < 0.03,
						"Neutral real-client input did not settle to hover");
				checks.add("real_input_release_settles_to_hover");
				startAttackSequence = mount.animationSequence();
				sawHeadbutt = false;
				setPhase("headbutt");
				return;
			}
			if (phase.equals("headbutt")) {
				// The flag is sticky, so a headbutt seen on any tick of the phase counts.
				sawHeadbutt |= mount.animationClip().equals("headbutt");
				if (elapsed() >= 36) {
					// Requires the clip to have been seen, the sequence to have advanced and the
					// clip to have ended by tick 36.
					require(sawHeadbutt && mount.animationSequence() > startAttackSequence
							&& !mount.animationClip().equals("headbutt"),
							"Native mounted attack input did not start and finish headbutt");
					checks.add("real_normal_attack_input_replicates_headbutt");
					// The seat error is the worst across every recorded tick of all measured
					// phases, not just this one.
					require(maximumSeatError < 0.05,
							"Native passenger drifted from authored seat: " + maximumSeatError);
					checks.add("real_passenger_remains_on_authoritative_seat");
					finish(null);
				}
			}
		}

		void prepareCharacter(ServerPlayer player, boolean spectate) {
			// The observer becomes a spectator; the pilot stays in survival so it can ride and
			// attack.
			player.setGameMode(spectate ? GameType.SPECTATOR : GameType.SURVIVAL);
			player.setInvulnerable(true);
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			variables.Race = "Human";
			variables.Rank = "Human";
			variables.CharacterName = player.getScoreboardName();
			variables.syncPlayerVariables(player);
			CharacterSlotsSavedData data = CharacterSlotsSavedData.get(level);
			CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
			// Captures the player's current state as a complete character in slot 0 and makes it
			// active before mount services are notified.
			slots.setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			data.markChanged();
			CharacterFlowService.close(player);
			BawaMountService.characterChanged(player);
		}

		void resetFlight() {
			staging = true;
			// Clears mount runtime and turns gravity off before moving to airRoot facing yaw 0;
			// the rider and lastPosition are then re-anchored to the new spot.
			mount.clearMountRuntime();
			mount.setNoAi(false);
			mount.setNoGravity(true);
			mount.setPos(airRoot);
			mount.setOnGround(false);
			mount.setYRot(0.0F);
			mount.setYBodyRot(0.0F);
			mount.setYHeadRot(0.0F);
			mount.positionRider(pilot);
			lastPosition = mount.position();
			if (observerPrepared)
				followObserver();
		}

		void waitForPhase(String next) {
			resetFlight();
			// nextPhase is read by the waiting branch once the lane is clear.
			nextPhase = next;
			setPhase("waiting");
		}

		void setPhase(String next) {
			phase = next;
			phaseStart = level.getGameTime();
			BleachcraftMod.LOGGER.info("Bawa multiplayer audit phase {} at tick {}", next, phaseStart);
			if (mount != null) {
				// The name encodes the phase and its start tick as a pipe-separated label that
				// clients can see.
				mount.setCustomName(Component.literal("Bawa QA|" + next + "|" + phaseStart));
				mount.setCustomNameVisible(true);
			}
		}

		long elapsed() {
			return level.getGameTime() - phaseStart;
		}

		// Places the observer beside the mount, looking at the pilot's seat
		void followObserver() {
			// The observer sits 40 blocks east, 12 up and 12 toward negative z from the mount.
			Vec3 point = mount.position().add(40.0, 12.0, -12.0);
			observer.teleportTo(point.x, point.y, point.z);
			Vec3 look = mount.ownerRidingFeet(pilot, 0.0F).subtract(point);
			// Yaw uses atan2 of negated x over z, and pitch is negated so a target below gives a
			// positive pitch, looking down.
			observer.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
			observer.setXRot((float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance())));
		}

		void recordTick() {
			// Speed is straight-line displacement since the previous recorded tick, in blocks per
			// tick.
			double speed = mount.position().distanceTo(lastPosition);
			lastPosition = mount.position();
			phaseSpeeds.add(speed);
			double error = pilot.position().distanceTo(mount.ownerRidingFeet(pilot, 0.0F));
			maximumSeatError = Math.max(maximumSeatError, error);
			Map<String, Object> sample = new LinkedHashMap<>();
			sample.put("phase", phase);
			sample.put("tick", elapsed());
			sample.put("game_tick", level.getGameTime());
			sample.put("root", mount.position().toString());
			sample.put("speed_blocks_per_tick", speed);
			sample.put("seat_error", error);
			sample.put("clip", mount.animationClip());
			sample.put("pitch", mount.posePitch(0.0F));
			sample.put("control_session", mount.riderControlSession());
			sample.put("real_players", server.getPlayerList().getPlayers().size());
			trace.add(sample);
		}

		void block(BlockPos position, BlockState state) {
			BlockState before = level.getBlockState(position);
			// Unchanged positions are skipped, so they are neither recorded nor restored.
			if (before.equals(state))
				return;
			// Any block entity in the lane throws, which ends the run rather than overwriting it.
			require(level.getBlockEntity(position) == null, "Lane contains a block entity");
			originals.putIfAbsent(position.immutable(), before);
			// Block.UPDATE_CLIENTS sends the change to clients without neighbour updates.
			level.setBlock(position, state, Block.UPDATE_CLIENTS);
		}

		void finish(Throwable failure) {
			// Runs at most once per armed run; later failures after finishing are ignored.
			if (finished)
				return;
			if (!armed) {
				active = null;
				if (failure != null)
					failure.printStackTrace();
				return;
			}
			finished = true;
			setPhase(failure == null ? "done" : "failed");
			// cleanupAndStop is triggered from tick once game time reaches this value.
			stopAt = level.getGameTime() + 60L;
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("measurements", measurements);
			report.put("maximum_seat_error", maximumSeatError);
			report.put("trace", trace);
			report.put("fixture", "Two real loopback clients; normal client input packets, native chunk delivery and acknowledgements; no injected server control intent");
			report.put("uncovered", List.of("Artificial latency, packet loss and remote WAN performance"));
			if (failure != null) {
				report.put("failure", failure.toString());
				failure.printStackTrace();
			}
			// A write failure is only printed; the scheduled cleanup and halt still happen.
			try {
				Path output = Path.of(System.getProperty("bleachcraft.bawaMountMultiplayerOutput",
						"bawa-mount-multiplayer-audit")).toAbsolutePath().resolve("server-audit.json");
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception io) {
				io.printStackTrace();
			}
		}

		void cleanupAndStop() {
			// Clearing active first stops further ticks and ends the mount freeze before cleanup
			// begins.
			active = null;
			try {
				if (pilot != null)
					BawaMountService.suspend(pilot, BawaMountService.Reason.SHUTDOWN);
				if (mount != null && !mount.isRemoved())
					mount.discard();
				// Originals are restored in the order they were first changed.
				originals.forEach((position, state) -> level.setBlock(position, state, Block.UPDATE_CLIENTS));
				forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
			} finally {
				// The server halts in finally, so it stops even when some cleanup step throws.
				server.halt(false);
			}
		}
	}

	/**
	 * The exception this throws is caught by the event handlers and passed to finish.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
