/*
 * Runs a scripted, server-only regression of the Bawa mount's automatic mid-air catch, but only
 * when a JVM system property enables it. `started` builds one `Run`, which adds a fake survival
 * player with a packet-sink connection and a tamed Bawa, then stores the mount. Each server tick,
 * `pre` feeds the player real movement and client-tick-end packets through the server's own
 * handler, and `post` advances a string-keyed stage machine that summons, checks and dismisses the
 * mount across several fall cases. The static `active` field is the only shared state, and
 * `finish` clears it, writes a JSON report and undoes the fixture.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaAirArrival;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server harness for Bawa automatic-catch regression coverage. */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaAutomaticCatchGameplayAudit {
	/**
	 * The single audit in progress; null when the audit is disabled or has finished, which makes
	 * both tick handlers return immediately.
	 */
	private static Run active;

	private BawaAutomaticCatchGameplayAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// `Boolean.getBoolean` reads a JVM system property, so a missing property or any value
		// other than "true" leaves the audit off.
		if (!Boolean.getBoolean("bleachcraft.bawaAutomaticCatchAudit"))
			return;
		active = new Run(event.getServer());
		// A failure during setup still goes through `finish`, so the report is written with status
		// "failed" and the fixture is torn down.
		try {
			active.start();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void pre(ServerTickEvent.Pre event) {
		Run run = active;
		// The reference to the server is compared, so tick events from a different server instance
		// never drive this run.
		if (run == null || run.server != event.getServer())
			return;
		try {
			run.preparePlayer();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	/**
	 * Lowest priority makes the stage checks run after other post-tick subscribers have reacted to
	 * the same tick.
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

	/**
	 * All state of one audit run: `stage` selects the branch of `tick`, and `scenario` names the
	 * current fall case, which `preparePlayer` also reads.
	 */
	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		/**
		 * Block 112 lies in chunk 7 (112 >> 4), in the middle of the forced chunks 2 to 12,
		 * leaving at least 80 blocks of loaded terrain on each horizontal side.
		 */
		final Vec3 origin = new Vec3(112D, 420D, 112D);
		/**
		 * Holds only chunks this run newly forced, so `finish` unforces those and leaves chunks
		 * that were already forced alone.
		 */
		final List<ChunkPos> forced = new ArrayList<>();
		/**
		 * Everything the run added to the world, removed again in `finish`; `currentMount` appends
		 * each newly summoned mount entity once.
		 */
		final List<Entity> entities = new ArrayList<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * Ticks from summon to catch per scenario, kept in insertion order for the report and
		 * checked by the final stage.
		 */
		final Map<String, Long> catchTicks = new LinkedHashMap<>();
		/**
		 * Wall-clock start used by `tick` to abort the whole run after 180 seconds of real time.
		 */
		final long wallStart = System.nanoTime();
		ServerPlayer owner;
		BawaBawaEntity mount;
		UUID character;
		UUID mountId;
		String stage = "ready", scenario = "slow_fall";
		int preflightWaits;
		Map<String, Object> lastPreflightBlocker = Map.of();
		/**
		 * `nonce` is the last mount session nonce seen by `toggle`; `summonedAt` is the game time
		 * of the latest airborne summon.
		 */
		long stageStarted, summonedAt, nonce;
		int sequence, acceptedPackets, zeroMovementEnds, packetGap, batchedEmptyTickEnds;
		/**
		 * `falling` makes `preparePlayer` apply scripted gravity; `gapUsed` limits the packet gap
		 * to once per packet_gap fall.
		 */
		boolean falling, gapUsed;
		double velocity, sideways;
		Vec3 summonPoint;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void start() {
			// Both preconditions fail fast through `require`, which `started` turns into a failed
			// report.
			require(server.isDedicatedServer(), "Audit requires a dedicated server");
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");
			// Matches the view distance of 8 sent in the client information below, so chunks are
			// tracked and sent within the same radius.
			server.getPlayerList().setViewDistance(8);
			// Force-load the chunk columns around the arrival corridors before timing flight.
			for (int x = 2; x <= 12; x++)
				for (int z = 2; z <= 12; z++) {
					level.getChunk(x, z);
					// Only a change in forced state is recorded; `getChunk` on the previous line
					// loads the chunk before it is forced.
					if (level.setChunkForced(x, z, true))
						forced.add(new ChunkPos(x, z));
				}
			ClientInformation defaults = ClientInformation.createDefault();
			// Same as the defaults except for view distance 8.
			ClientInformation clientInfo = new ClientInformation(defaults.language(), 8, defaults.chatVisibility(),
					defaults.chatColors(), defaults.modelCustomisation(), defaults.mainHand(),
					defaults.textFilteringEnabled(), defaults.allowsListing(), defaults.particleStatus());
			owner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "BawaCatchOwner"), clientInfo);
			// The connection is replaced before the player joins the level, so every outbound
			// packet goes to the sink in `AuditConnection`.
			owner.connection = new AuditConnection(server, owner);
			owner.setGameMode(GameType.SURVIVAL);
			owner.setNoGravity(true);
			owner.setPos(origin);
			// Raised health keeps the owner alive through repeated falls; `tick` fails the run as
			// soon as the owner dies.
			owner.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200D);
			owner.setHealth(200F);
			var vars = BleachcraftModVariables.get(owner);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.CharacterName = "BawaCatchOwner";
			// The player is put straight into the player list's map, which `finish` later removes
			// it from by UUID.
			server.getPlayerList().getPlayersByUUID().put(owner.getUUID(), owner);
			level.addNewPlayer(owner);
			// The harness supplies real client-information and movement packets; the
			// tested contract starts after ordinary player initialization completes.
			owner.connection.markClientLoaded();
			entities.add(owner);
			// Gives the owner a completed character in slot 0 and makes it active; its id is kept
			// so `finish` can delete the mount bond tied to it.
			var slots = CharacterSlotsSavedData.get(level).getOrCreate(owner.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			CharacterSlotsSavedData.get(level).markChanged();
			character = slots.characterId(0);
			// The mount starts 15 blocks east at the owner's height, with no AI or gravity, so it
			// stays put until taming.
			mount = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			require(mount != null, "Bawa factory failed");
			mount.setNoAi(true);
			mount.setNoGravity(true);
			mount.snapTo(origin.x + 15D, origin.y, origin.z, 0F, 0F);
			mount.yBodyRotO = mount.yBodyRot = 0F;
			// Health 47 is checked again after storage and after each catch, to show that neither
			// loses health.
			mount.setHealth(47F);
			require(level.addFreshEntity(mount), "Bawa insertion failed");
			entities.add(mount);
			stageStarted = level.getGameTime();
		}

		void preparePlayer() {
			if (owner == null)
				return;
			// Deliver the queued client responses, then tick the connection.
			((AuditConnection) owner.connection).deliverResponses();
			owner.connection.tick();
			// The owner floats with gravity disabled, so its flying-tick count is cleared every
			// tick.
			owner.connection.resetFlyingTicks();
			// The harness has no client batch acknowledgement, so grant chunk budget directly.
			owner.connection.chunkSender.onChunkBatchReceivedByClient(64F);
			// Send the next batch and acknowledge it as a client would.
			owner.connection.chunkSender.sendNextChunks(owner);
			owner.connection.chunkSender.onChunkBatchReceivedByClient(64F);
			// While riding, the mount carries the owner, so no movement packets are sent.
			if (owner.isPassenger())
				return;
			owner.setNoGravity(true);
			owner.setOnGround(false);
			// Simulate a three-tick gap in movement packets once during the packet_gap fall.
			if (scenario.equals("packet_gap") && stage.equals("falling") && !gapUsed
					&& level.getGameTime() - summonedAt >= 12L) {
				// The gap starts 12 ticks after the summon and lasts 3 ticks. That is before the
				// expected catch at tick 29, and the end of the packet_gap case checks that
				// exactly 3 such ticks happened.
				gapUsed = true;
				packetGap = 3;
			}
			// Each gap tick skips the move packet entirely and is counted in `zeroMovementEnds`.
			if (packetGap > 0) {
				// Send only a client tick end, as a client that skipped its movement packet would.
				packetGap--;
				owner.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
				require(owner.getKnownMovement().equals(Vec3.ZERO),
						"Native missing movement tick did not clear known movement");
				zeroMovementEnds++;
				return;
			}
			Vec3 next = owner.position();
			// Gravity is scripted because the owner has no gravity. Example for slow_fall: the
			// first tick before summon gives (-0.25 - 0.08) * 0.98 = -0.3234, and once slow
			// falling is applied it gives (v - 0.01) * 0.98. Sideways drift is added along x every
			// tick.
			if (falling) {
				double gravity = owner.hasEffect(MobEffects.SLOW_FALLING) ? 0.01D : 0.08D;
				velocity = (velocity - gravity) * 0.98D;
				next = next.add(sideways, velocity, 0D);
			}
			// The packet goes through the server's own movement handler.
			owner.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(next, false, false));
			// The accepted position must be within 0.001 blocks of the sent one, proving the
			// server took the packet unchanged.
			require(owner.position().distanceToSqr(next) < 1.0E-6D, "Native player movement was rejected: " + state());
			if (falling)
				require(owner.getKnownMovement().y < 0D, "Accepted descending packet did not establish known movement");
			acceptedPackets++;
			// The real client sends this after every tick.
			owner.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
			if (scenario.equals("packet_gap") && stage.equals("falling")) {
				// A second tick end in the same server tick must clear known movement.
				owner.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
				require(owner.getKnownMovement().equals(Vec3.ZERO),
						"Batched empty client tick did not clear known movement");
				batchedEmptyTickEnds++;
			}
		}

		void tick() {
			// 180_000_000_000 nanoseconds is 180 seconds of real time for the whole run.
			require(System.nanoTime() - wallStart < 180_000_000_000L, "Automatic catch audit timed out");
			require(owner.isAlive(), "Owner died during audit");
			long elapsed = level.getGameTime() - stageStarted;
			// No stage may last 180 game ticks; stages reset this clock through `enter`.
			require(elapsed < 180L, "Stage stalled: " + state());
			switch (stage) {
				case "ready" -> {
					// Scenarios start only after the mount has ticked twice, its seat position is
					// clear, and both arrival corridors at the origin are clear.
					if (mount.tickCount >= 2
							&& BawaFlightCollision.clearAt(level, mount, owner, mount.position(),
									mount.ownerRidingFeet(owner, 0F))
							&& arrivalCorridorsReady(origin)) {
						checks.add("both_distant_arrival_corridors_loaded_ticking_and_sent_before_scenario");
						// The first toggle after taming must store the mount, which removes its
						// entity; later summons create a new entity that `currentMount` resolves.
						require(BawaMountService.tameNearest(owner).success(), "Native taming failed");
						mount.setNoAi(false);
						mountId = mount.mountId();
						toggle();
						require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved(),
								"Initial storage failed");
						checks.add("native_character_taming_and_47_health_storage");
						beginFall("slow_fall", -0.25D, 0.02D);
					}
				}
				case "prime" -> {
					// Three ticks of packets give the owner a descending known movement, for
					// example -0.3234 for slow_fall, which passes the -0.2 check.
					if (elapsed < 3L)
						return;
					require(owner.getKnownMovement().y < -0.2D && !owner.onGround(),
							"Owner must already be descending before U");
					// The arrival corridors must still be ready at the summon point.
					require(arrivalCorridorsReady(owner.position()),
							"Ready distant corridor changed during timed priming: " + lastPreflightBlocker);
					// The summon point is recorded, and the corridor check just above was made
					// from this same position.
					summonPoint = owner.position();
					toggle();
					require(view().phase() == BawaMountService.Phase.ARRIVING, "Falling U did not begin airborne arrival");
					mount = currentMount();
					summonedAt = level.getGameTime();
					require(mount.isMountFlying() && mount.isArriving(), "Air arrival did not activate flight");
					// The new entry point must be more than 70 blocks from the owner, so the catch
					// has to come from a distant approach.
					require(mount.ownerRidingFeet(owner, 0F).distanceTo(owner.position()) > 70D,
							"Rescue must begin at the new distant entry");
					// Animation seconds times 20 converts to ticks for the appearance-scale
					// function.
					require(BawaAirArrival.appearanceScale(mount.animationSeconds(0F) * 20D) == 0F,
							"Airborne appearance must start at zero visual scale");
					checks.add(scenario + "_starts_distant_with_zero_appearance_scale");
					require(owner.hasEffect(MobEffects.SLOW_FALLING), "Falling rescue did not provide temporary assistance");
					checks.add(scenario + "_accepted_descent_precedes_U");
					trace.add(state());
					enter("falling");
				}
				case "falling" -> {
					// A trace row every 3 ticks, measured from the start of the falling stage.
					if (elapsed % 3L == 0L)
						trace.add(state());
					if (!owner.isPassenger()) {
						require(mount.isAlive() && mount.isArriving()
								&& view().phase() == BawaMountService.Phase.ARRIVING,
								"Approach ended without boarding: " + state());
						// The catch must happen within 55 ticks of the summon, since the falling
						// stage starts on the summon tick.
						require(elapsed < 55L, "Falling owner was not automatically caught: " + state());
						return;
					}
					require(owner.getVehicle() == mount && view().phase() == BawaMountService.Phase.ACTIVE,
							"Automatic catch did not activate the owner's mount");
					require(mount.isMountFlying() && !mount.isArriving(), "Automatic catch did not enable controlled flight");
					require(owner.fallDistance == 0D && mount.getHealth() == 47F,
							"Automatic catch lost health or fall-distance reset");
					require(BawaAirArrival.appearanceScale(mount.animationSeconds(0F) * 20D) == 1F,
							"Bawa must finish growing before the rider is caught");
					// `summonedAt` and the falling stage start share a tick, so this equals
					// elapsed ticks at boarding.
					long ticks = level.getGameTime() - summonedAt;
					catchTicks.put(scenario, ticks);
					// fast_fall must be caught at tick 30 and every other falling case at tick 29.
					long expectedTicks = scenario.equals("fast_fall") ? 30L : 29L;
					require(ticks == expectedTicks, "Distant appearance changed established catch timing for "
							+ scenario + ": " + ticks);
					checks.add(scenario + "_retains_established_catch_tick_" + expectedTicks);
					checks.add(scenario + "_automatically_boards_without_interaction");
					checks.add(scenario + "_catch_preserves_health_and_clears_fall_damage");
					trace.add(state());
					// A second U after catch must dismiss and must not restart arrival.
					toggle();
					// Cases run in a fixed chain: slow_fall, then fast_fall, then packet_gap, then
					// the stationary stages.
					require(view().phase() == BawaMountService.Phase.STORED && !owner.isPassenger() && mount.isRemoved(),
							"Post-catch U did not dismiss");
					if (scenario.equals("slow_fall")) {
						beginFall("fast_fall", -2.0D, 0.06D);
					} else if (scenario.equals("fast_fall")) {
						beginFall("packet_gap", -0.6D, 0.02D);
					} else {
						// Three gap ticks plus at least one batched empty tick end show the catch
						// survives cleared known movement.
						require(zeroMovementEnds == 3, "Packet-gap case did not cover native missing movement updates");
						require(batchedEmptyTickEnds > 0 && owner.getKnownMovement().equals(Vec3.ZERO),
								"Catch did not exercise cleared native known movement");
						checks.add("native_client_tick_end_clears_missing_movement_without_losing_rescue");
						checks.add("automatic_boarding_succeeds_with_native_known_movement_cleared");
						resetOwner();
						scenario = "stationary";
						enter("stationary_stored");
					}
				}
				case "stationary_stored" -> {
					// After `resetOwner`, `falling` is false, so the owner hovers at the origin
					// with no descent when the summon is sent.
					if (elapsed < 3L)
						return;
					toggle();
					require(view().phase() == BawaMountService.Phase.ARRIVING, "Stationary airborne summon failed");
					mount = currentMount();
					enter("stationary_wait");
				}
				case "stationary_wait" -> {
					require(!owner.isPassenger() && mount.isArriving(), "Stationary owner was forcibly boarded");
					// 75 ticks is past the expected 29 to 30 tick catch window, showing a
					// non-falling owner is never boarded.
					if (elapsed >= 75L) {
						require(!owner.hasEffect(MobEffects.SLOW_FALLING), "Stationary summon added unsolicited assistance");
						checks.add("stationary_airborne_owner_waits_without_forced_boarding");
						toggle();
						require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved(),
								"Stationary U cancellation failed");
						checks.add("U_cancels_waiting_mount_without_duplicate");
						resetOwner();
						// `beginFall` enters "prime", and the next line overrides it with
						// "cancel_prime", so the cancel case uses its own summon and cancel
						// timing.
						beginFall("cancel_fall", -0.5D, 0D);
						enter("cancel_prime");
					}
				}
				case "cancel_prime" -> {
					if (elapsed < 3L)
						return;
					toggle();
					require(view().phase() == BawaMountService.Phase.ARRIVING, "Cancellation setup did not arrive");
					mount = currentMount();
					enter("cancel_approach");
				}
				case "cancel_approach" -> {
					// Cancelling 5 ticks after the summon falls well inside the approach, before
					// any catch could occur.
					if (elapsed < 5L)
						return;
					toggle();
					require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved() && !owner.isPassenger(),
							"U did not cancel falling rescue");
					require(!owner.hasEffect(MobEffects.SLOW_FALLING), "Cancelling arrival retained temporary assistance");
					checks.add("falling_U_cancellation_clears_assistance_and_prevents_boarding");
					// Passes because slow_fall and packet_gap are required to catch at tick 29.
					require(catchTicks.values().stream().anyMatch(ticks -> ticks < 30L),
							"No catch occurred during the visible approach: " + catchTicks);
					checks.add("automatic_catch_can_complete_before_30_tick_approach_finishes");
					finish(null);
				}
				default -> throw new IllegalStateException("Unknown stage: " + stage);
			}
		}

		void beginFall(String next, double initialVelocity, double horizontal) {
			// Resets the owner to the origin first, so the corridor check below is made from the
			// same place the fall will start.
			resetOwner();
			require(arrivalCorridorsReady(origin), "Distant corridor is not ready before timed fall: " + lastPreflightBlocker);
			scenario = next;
			falling = true;
			velocity = initialVelocity;
			sideways = horizontal;
			gapUsed = false;
			packetGap = 0;
			enter("prime");
		}

		/**
		 * Clears scripted motion and rescue effects, then teleports; the teleport confirmation is
		 * delivered by the next `preparePlayer`.
		 */
		void resetOwner() {
			falling = false;
			sideways = velocity = 0D;
			owner.removeEffect(MobEffects.SLOW_FALLING);
			owner.resetFallDistance();
			owner.connection.teleport(origin.x, origin.y, origin.z, 0F, 0F);
			owner.setDeltaMovement(Vec3.ZERO);
		}

		void enter(String next) {
			stage = next;
			stageStarted = level.getGameTime();
		}

		BawaMountService.MountView view() {
			return BawaMountService.snapshot(owner);
		}

		void toggle() {
			BawaMountService.MountView view = view();
			// When the session nonce changes, the sequence restarts, so the first toggle of each
			// session sends 1, the next 2, and so on.
			if (nonce != view.sessionNonce()) {
				nonce = view.sessionNonce();
				sequence = 0;
			}
			BawaMountService.requestToggle(owner, nonce, ++sequence, view.characterId(), view.revision());
		}

		BawaBawaEntity currentMount() {
			// Follows the owner's saved bond to the live entity, because each summon creates a new
			// entity under the same mount id.
			var bond = BawaMountSavedData.get(level).get(BawaMountService.activeOwner(owner).orElseThrow());
			require(bond.mountId().equals(mountId), "Ownership changed mount identity");
			Entity entity = level.getEntityInAnyDimension(bond.mountId());
			require(entity instanceof BawaBawaEntity, "Active registry entity is absent");
			// Added once, so `finish` discards every mount entity that was summoned.
			if (!entities.contains(entity))
				entities.add(entity);
			return (BawaBawaEntity) entity;
		}

		/**
		 * A diagnostic row used for trace entries, error messages and the final report.
		 */
		Map<String, Object> state() {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("stage", stage);
			row.put("scenario", scenario);
			row.put("game_time", level.getGameTime());
			row.put("elapsed", level.getGameTime() - stageStarted);
			if (owner != null) {
				row.put("owner", owner.position().toString());
				row.put("known_movement", owner.getKnownMovement().toString());
				row.put("fall_distance", owner.fallDistance);
				row.put("passenger", owner.isPassenger());
				row.put("packet_gap_remaining", packetGap);
			}
			if (mount != null) {
				row.put("seat_feet", mount.ownerRidingFeet(owner, 0F).toString());
				row.put("root", mount.position().toString());
				row.put("arriving", mount.isArriving());
				row.put("flying", mount.isMountFlying());
				row.put("removed", mount.isRemoved());
			}
			return row;
		}

		boolean arrivalCorridorsReady(Vec3 summonFeet) {
			// Both arrival sides, 1 then -1, are checked, each sampled at path ticks 0 through 30
			// inclusive, which is 31 positions.
			for (int side : new int[] { 1, -1 }) {
				BawaAirArrival.Path path = BawaAirArrival.make(summonFeet, owner.getYRot(), side);
				for (int tick = 0; tick <= 30; tick++) {
					Vec3 feet = path.feetAt(tick);
					// Converts the seat position into the mount's root position by subtracting the
					// riding anchor's offset from the owner's attachment point.
					Vec3 offset = BawaPose.INSTANCE.ridingAnchor("fly", tick / 20D, Vec3.ZERO, path.orientationAt(tick)).position()
							.subtract(owner.getVehicleAttachmentPoint(mount));
					Vec3 root = feet.subtract(offset);
					// When the corridor is blocked, record which chunks along it are unavailable.
					if (!BawaFlightCollision.clearAt(level, mount, owner, root, feet)) {
						// Counts failed checks and records details only for the first blocked
						// sample, then returns false.
						preflightWaits++;
						AABB envelope = mount.getBoundingBox().move(root.subtract(mount.position()))
								.minmax(owner.getBoundingBox().move(feet.subtract(owner.position())));
						List<String> unavailable = new ArrayList<>();
						// Chunk coordinates use floor then an arithmetic shift. For example, 120.7
						// gives 120 >> 4 = 7, and -0.5 gives -1 >> 4 = -1.
						for (int x = (int) Math.floor(envelope.minX) >> 4; x <= (int) Math.floor(envelope.maxX) >> 4; x++)
							for (int z = (int) Math.floor(envelope.minZ) >> 4; z <= (int) Math.floor(envelope.maxZ) >> 4; z++) {
								boolean full = level.getChunkSource().getChunkNow(x, z) != null;
								boolean ticking = level.isPositionEntityTicking(new BlockPos(x << 4, (int) Math.floor(envelope.minY), z << 4));
								boolean entitiesLoaded = level.areEntitiesLoaded(ChunkPos.pack(x, z));
								boolean sent = level.getChunkSource().chunkMap.isChunkTracked(owner, x, z);
								if (!full || !ticking || !entitiesLoaded || !sent)
									unavailable.add(x + "," + z + ":full=" + full + ",ticking=" + ticking
											+ ",entities=" + entitiesLoaded + ",sent=" + sent);
							}
						// Overwrites any earlier blocker, so the report shows only the most recent
						// failure.
						lastPreflightBlocker = Map.of("game_time", level.getGameTime(), "side", side,
								"path_tick", tick, "root", root.toString(), "seat_feet", feet.toString(),
								"unavailable_chunks", unavailable,
								"native_tracking_view", owner.getChunkTrackingView().toString());
						return false;
					}
				}
			}
			return true;
		}

		void finish(Throwable failure) {
			// Cleared first, so no later tick enters the run even if cleanup below throws.
			active = null;
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("trace", trace);
			report.put("last_state", state());
			report.put("catch_ticks", catchTicks);
			report.put("accepted_move_packets", acceptedPackets);
			report.put("missing_movement_tick_ends", zeroMovementEnds);
			report.put("batched_empty_client_tick_ends", batchedEmptyTickEnds);
			report.put("fixture", "Native server player and connection ticks; real handleMovePlayer and client tick-end packets with coordinate acceptance assertions; packet-sink outbound transport; no interaction or direct startRiding calls");
			report.put("preflight_waits", preflightWaits);
			report.put("last_preflight_blocker", lastPreflightBlocker);
			report.put("uncovered", List.of("User owns visual testing", "Real socket transport and client prediction", "Terrain and chunk obstruction remain covered by existing flight collision tests"));
			// The failure text goes into the report, and the stack trace goes to standard error.
			if (failure != null) {
				report.put("failure", failure.toString());
				failure.printStackTrace();
			}
			try {
				// Persistent fixture ownership must not leak between harness runs.
				if (owner != null && character != null)
					BawaMountService.deleteCharacter(owner, character);
				// Players leave through the player list and the level; other entities are
				// discarded only if they still exist.
				for (Entity entity : entities)
					if (entity instanceof ServerPlayer player) {
						server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
						level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
					} else if (!entity.isRemoved())
						entity.discard();
				forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
				// The output path comes from a system property and defaults to a file in the
				// working directory; making it absolute gives `getParent` a directory to create.
				Path output = Path.of(System.getProperty("bleachcraft.bawaAutomaticCatchAuditOutput",
						"bawa-automatic-catch-server-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception cleanup) {
				cleanup.printStackTrace();
			}
			// Optional halt so a scripted server process exits after the report is written.
			if (Boolean.getBoolean("bleachcraft.bawaAutomaticCatchAuditStop"))
				server.halt(false);
		}
	}

	/** Real server packet handler that drops outbound packets, answering teleports and keepalives. */
	private static final class AuditConnection extends ServerGamePacketListenerImpl {
		/**
		 * Client replies generated by `send`, waiting for `deliverResponses` on the next pre-tick.
		 */
		final ArrayDeque<Packet<?>> responses = new ArrayDeque<>();

		AuditConnection(MinecraftServer server, ServerPlayer player) {
			// A bare serverbound connection with no channel; its handshake-listener hook is
			// overridden with an empty body.
			super(server, new Connection(PacketFlow.SERVERBOUND) {
				public void setListenerForServerboundHandshake(PacketListener listener) {
				}
			}, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		/**
		 * Drains the queue in arrival order and handles only teleport accepts and keepalive
		 * replies.
		 */
		void deliverResponses() {
			while (!responses.isEmpty()) {
				Packet<?> packet = responses.removeFirst();
				if (packet instanceof ServerboundAcceptTeleportationPacket ack)
					handleAcceptTeleportPacket(ack);
				else if (packet instanceof ServerboundKeepAlivePacket alive)
					handleKeepAlive(alive);
			}
		}

		@Override
		public void send(Packet<?> packet) {
			// No packet leaves the server; only position and keepalive packets produce a reply,
			// which is queued rather than handled at once.
			if (packet instanceof ClientboundPlayerPositionPacket position)
				responses.addLast(new ServerboundAcceptTeleportationPacket(position.id()));
			else if (packet instanceof ClientboundKeepAlivePacket alive)
				responses.addLast(new ServerboundKeepAlivePacket(alive.getId()));
		}

		/**
		 * Goes through the same sink as `send(Packet)`; the listener is never called.
		 */
		public void send(Packet<?> packet, ChannelFutureListener listener) {
			this.send(packet);
		}

		/**
		 * Reports no custom payload channel for any id.
		 */
		public boolean hasChannel(Identifier payloadId) {
			return false;
		}
	}

	/**
	 * Every check in the run fails through this exception, which the event handlers route to
	 * `finish`.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
