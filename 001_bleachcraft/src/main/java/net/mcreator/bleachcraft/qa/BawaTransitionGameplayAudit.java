/*
 * Runs a scripted, tick-by-tick check of the Bawa mount's animation and locomotion state machine
 * on a dedicated server, started only when the bleachcraft.bawaTransitionAudit system property is
 * true. The server-started handler builds a Run, and each post-tick hands control to Run.tick,
 * which dispatches on the string field stage. The stages advance from spawn and taming, through
 * six authored transitions, a queued reversal, a headbutt, a grounded spawn, and four death
 * variants. Each stage sets started and stageStarted so later ticks can check exact elapsed
 * counts. Any thrown failure ends the run, and finish writes a JSON report of checks, trace rows
 * and the last state.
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
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Deterministic server-side audit for stateful Bawa locomotion.  A dedicated
 * server hosts the audit players while the entity tick, real chunk-sending
 * bookkeeping and NBT serializer run natively.
 * Only a sink receives packets; the audit enters through the same rider-input
 * and entity-tick methods used by the production server loops.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaTransitionGameplayAudit {
	/**
	 * The one in-progress run; null when the audit is off or has finished, which makes the tick
	 * handler a no-op.
	 */
	private static Run active;

	private BawaTransitionGameplayAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// Boolean.getBoolean is false when the property is absent, so normal servers never build a
		// Run.
		if (!Boolean.getBoolean("bleachcraft.bawaTransitionAudit")) return;
		active = new Run(event.getServer());
		try {
			active.start();
		} catch (Throwable failure) {
			// A failure during setup still goes through finish, so the report is written and any
			// forced chunks or fake players already created are cleaned up.
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		Run run = active;
		// The identity check ignores tick events from any server other than the one the run was
		// built for.
		if (run == null || run.server != event.getServer()) return;
		try {
			run.tick();
		} catch (Throwable failure) {
			run.finish(failure);
		}
	}

	/**
	 * Mutable state shared across ticks: stage picks the branch, started and stageStarted anchor
	 * elapsed-tick checks, and the expected* fields hold what the current stage must see on later
	 * ticks.
	 */
	private static final class Run {
		/**
		 * Each edge's destination is the next edge's source, and the last edge ends at idle. So
		 * after the first edge the mount is already in the right clip, and all six ordered pairs
		 * of idle, slither and fly are covered.
		 */
		private static final String[][] EDGES = {
			{"idle", "slither"}, {"slither", "fly"}, {"fly", "idle"}, {"idle", "fly"}, {"fly", "slither"}, {"slither", "idle"}
		};

		final MinecraftServer server;
		final ServerLevel level;
		final Vec3 home = new Vec3(112.0, 220.0, 112.0);
		final List<ChunkPos> forced = new ArrayList<>();
		final List<Entity> entities = new ArrayList<>();
		final List<String> checks = new ArrayList<>();
		/**
		 * One row from state() is appended as each stage or case completes; finish writes it into
		 * the report.
		 */
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * Wall-clock start in nanoseconds, used by tick to stop after 240 seconds of real time no
		 * matter how many game ticks have passed.
		 */
		final long wallStart = System.nanoTime();
		ServerPlayer owner;
		ServerPlayer other;
		BawaBawaEntity mount;
		BawaBawaEntity corpse;
		UUID character;
		String stage = "ready";
		String desired = "idle";
		String expectedClip = "idle";
		/**
		 * Index into EDGES for the transition now being checked; runs from 0 to 6.
		 */
		int edge;
		/**
		 * Incremented before every rider input so each input sent by drive carries a new sequence
		 * number.
		 */
		int inputSequence;
		int expectedSequence;
		int hits;
		int deathCase;
		long started;
		long stageStarted;
		float targetHealth;
		/**
		 * Largest corner gap seen between the raw clip regions and the blended pose during the
		 * first 0.15 seconds of a clip; it must be above zero once the six edges finish.
		 */
		double maximumBlendDifference;
		double maximumSeatError;
		boolean reversed;
		boolean reloaded;
		boolean heldFinalFrame;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		/**
		 * Forces chunks 3 to 12 in x and 3 to 16 in z (140 chunks), recording only those whose
		 * forced state changed so finish unforces just those. It then adds the two fake players,
		 * gives the owner a completed character in slot 0, and spawns the first mount.
		 */
		void start() {
			// The audit inserts its own players into the player list, which assumes no real
			// players are connected.
			require(server.isDedicatedServer(), "Transition server audit requires a dedicated server");
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");
			for (int x = 3; x <= 12; x++) {
				for (int z = 3; z <= 16; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true)) forced.add(new ChunkPos(x, z));
				}
			}
			owner = player("BawaTransOwner", home.add(15.0, 0.0, 0.0));
			other = player("BawaTransTarget", home.add(40.0, 0.0, 0.0));
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(level).getOrCreate(owner.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			CharacterSlotsSavedData.get(level).markChanged();
			// The character id is kept so finish and beginDeath can delete this character through
			// BawaMountService.
			character = slots.characterId(0);
			mount = create();
			stageStarted = level.getGameTime();
		}

		/**
		 * Builds a server player whose connection is an AuditConnection, so every outgoing packet
		 * is dropped. It has 200 max health, gravity off so it hovers at the given point, and
		 * Human race and rank. It is registered in both the player map and the level.
		 */
		ServerPlayer player(String name, Vec3 point) {
			ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
			player.connection = new AuditConnection(server, player);
			player.setGameMode(GameType.SURVIVAL);
			player.setNoGravity(true);
			player.setInvulnerable(false);
			player.setPos(point);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
			player.setHealth(200.0F);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.CharacterName = name;
			// The player map is written to directly because these players never pass through a
			// login; finish removes them from the same map.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			entities.add(player);
			return player;
		}

		/**
		 * Creates a mount at home facing yaw 0, with AI and gravity off. Setting both yBodyRotO
		 * and yBodyRot keeps the first interpolated orientation at 0.
		 */
		BawaBawaEntity create() {
			BawaBawaEntity result = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			require(result != null, "Bawa factory failed");
			result.setNoAi(true);
			result.setNoGravity(true);
			result.snapTo(home.x, home.y, home.z, 0.0F, 0.0F);
			result.yBodyRotO = 0.0F;
			result.yBodyRot = 0.0F;
			require(level.addFreshEntity(result), "Bawa insertion failed");
			entities.add(result);
			return result;
		}

		/**
		 * Gives the player a tracking view of radius 32 around chunk (7, 9), then acknowledges a
		 * batch, sends the next chunks, and acknowledges again. The chunk sender's bookkeeping
		 * marks chunks as sent even though the connection discards the packets.
		 */
		void advertise(ServerPlayer player) {
			player.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(7, 9), 32));
			player.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
			player.connection.chunkSender.sendNextChunks(player);
			player.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
		}

		/**
		 * Players are ticked and re-advertised before the stage logic on every tick, so the riding
		 * owner and the headbutt target stay in place and keep loaded chunks.
		 */
		void tick() {
			require(System.nanoTime() - wallStart < 240_000_000_000L, "Transition audit timed out");
			tickPlayerBody(owner);
			tickPlayerBody(other);
			advertise(owner);
			advertise(other);
			long now = level.getGameTime();
			// Both ready stages wait until the mount has ticked at least twice and the
			// flight-collision check reports the mount and the owner's riding feet clear. After
			// 300 game ticks of waiting they fail.
			if (stage.equals("ready") || stage.equals("death_ready")) {
				if (mount.tickCount >= 2 && BawaFlightCollision.clearAt(level, mount, owner, mount.position(), mount.ownerRidingFeet(owner, 0.0F))) {
					// Only the first mount starts with a native spawn. Later mounts, in
					// death_ready, are tamed and boarded at once, then start the next death case.
					if (stage.equals("ready")) {
						// Exercise the native finalizeSpawn signature rather
						// than calling the concrete playSpawnAnimation helper.
						mount.finalizeSpawn(level, level.getCurrentDifficultyAt(mount.blockPosition()), EntitySpawnReason.SPAWN_ITEM_USE, null);
						require(mount.animationClip().equals("spawn") && mount.animationSeconds(0.0F) == 0.0, "Native finalizeSpawn did not start the authored spawn clip");
						stageStarted = now;
						started = now;
						stage = "spawn_tame";
					} else {
						require(BawaMountService.tameNearest(owner).success(), "Native taming failed");
						mount.setNoAi(false);
						mount.setNoGravity(true);
						mount.getParts()[0].interact(owner, InteractionHand.MAIN_HAND, mount.getParts()[0].region().center());
						require(owner.getVehicle() == mount, "Native part interaction failed to board owner");
						mount.positionRider(owner);
						beginDeathSource();
					}
				} else {
					require(now - stageStarted < 300L, "Native FULL/ticking/sent chunk fixture did not become ready");
				}
				return;
			}
			// While a corpse exists, the death stage is run by tickCorpse instead of the switch
			// below.
			if (corpse != null) {
				tickCorpse();
				return;
			}
			require(mount.isAlive() && !mount.isRemoved(), "Living fixture disappeared in " + stage);
			verifyPose(mount);
			// Each stage has 160 game ticks to finish before the run fails with the current state.
			if (now - stageStarted > 160L) throw new IllegalStateException("Stage stalled: " + state());
			switch (stage) {
				case "spawn_tame" -> {
					long elapsed = now - started;
					require(mount.animationClip().equals("spawn"), "Fresh spawn ended before taming fixture");
					// At tick 5 of the spawn clip, taming must leave clip, clock and sequence
					// untouched; the seconds and sequence are read first so the assertion compares
					// before and after.
					if (elapsed == 5L) {
						double seconds = mount.animationSeconds(0.0F);
						int sequence = mount.animationSequence();
						require(BawaMountService.tameNearest(owner).success(), "Taming a newly spawning Bawa failed");
						require(mount.animationClip().equals("spawn") && mount.animationSeconds(0.0F) == seconds && mount.animationSequence() == sequence,
							"Taming restarted or canceled native spawn");
						// Keep the mount hovering during these direct
						// animation assertions.
						mount.setNoGravity(true);
						stage = "initial_spawn";
					}
				}
				case "initial_spawn" -> {
					long elapsed = now - started;
					// Until tick 60 the spawn must hold, the owner must not be able to board, and
					// an idle request must not disturb the clock.
					if (elapsed < 60L) {
						require(mount.animationClip().equals("spawn"), "Tamed spawn ended before authored tick60");
						assertSpawnBoardingBlocked();
						repeat("idle");
					} else {
						// The spawn must end at exactly tick 60, not later, because this branch
						// first runs on the tick where elapsed reaches 60.
						require(elapsed == 60L && mount.animationClip().equals("idle"), "Tamed spawn failed to finish at original tick60");
						mount.setNoAi(false);
						mount.setNoGravity(true);
						mount.getParts()[0].interact(owner, InteractionHand.MAIN_HAND, mount.getParts()[0].region().center());
						require(owner.getVehicle() == mount, "Native part boarding after fresh spawn failed");
						mount.positionRider(owner);
						checks.add("native_finalize_spawn_taming_preserves_clock_blocks_boarding_until60");
						checks.add("native_owner_part_boarding");
						startEdge();
					}
				}
				case "edge" -> tickEdge();
				case "reverse" -> tickReversal();
				case "headbutt_setup" -> {
					if (now - started == 5L) beginHeadbutt();
					else drive("slither");
				}
				case "headbutt" -> tickHeadbutt();
				case "spawn" -> tickSpawn();
				case "death_source" -> {
					drive(desired);
					if (mount.animationClip().equals(desired) && mount.animationSeconds(0.0F) >= 0.2) beginDeath();
				}
				default -> throw new IllegalStateException("Unknown stage " + stage);
			}
		}

		/**
		 * Drives toward the edge's destination and asserts the authored from_to_to clip starts at
		 * once. For edge 0 that is idle to slither, giving the expected clip "idle_to_slither".
		 * The sequence seen here is what the whole transition must keep.
		 */
		void startEdge() {
			String from = EDGES[edge][0];
			String to = EDGES[edge][1];
			require(mount.animationClip().equals(from), "Wrong edge source " + state());
			drive(to);
			enter(to);
			expectedClip = from + "_to_" + to;
			require(mount.animationClip().equals(expectedClip), "Missing authored transition " + expectedClip + ": " + state());
			expectedSequence = mount.animationSequence();
			started = level.getGameTime();
			stage = "edge";
			stageStarted = started;
		}

		/**
		 * Duration is the clip's authored seconds times 20, rounded; a 1.0-second clip gives 20
		 * ticks. Before that tick the clip, sequence and clock (elapsed / 20 seconds) must be
		 * unchanged even though the destination is requested again every tick.
		 */
		void tickEdge() {
			long elapsed = level.getGameTime() - started;
			int duration = (int) Math.round(BawaPose.INSTANCE.durationSeconds(expectedClip) * 20.0);
			if (elapsed < duration) {
				require(mount.animationClip().equals(expectedClip), "Transition interrupted early: " + state());
				require(mount.animationSequence() == expectedSequence, "Transition sequence restarted");
				require(Math.abs(mount.animationSeconds(0.0F) - elapsed / 20.0) < 0.000001, "Transition clock paused/restarted: " + state());
				repeat(desired);
				drive(desired);
				return;
			}
			// On the tick elapsed reaches duration, the clip must be the destination and the
			// sequence exactly one higher, meaning completion advanced it once.
			require(elapsed == duration && mount.animationClip().equals(desired), "Transition did not complete at authored tick " + duration + ": " + state());
			require(mount.animationSequence() == expectedSequence + 1, "Transition completion changed sequence more than once");
			checks.add("native_" + expectedClip + "_" + duration + "_ticks_repeated_request_stable");
			trace.add(state());
			// After the sixth edge the mount is idle. It then enters slither, which begins
			// idle_to_slither for the reversal stage.
			if (++edge < EDGES.length) startEdge();
			else {
				require(maximumBlendDifference > 0.00001, "No nontrivial blended pose was exercised");
				checks.add("three_tick_entry_blend_all_nine_regions_and_rider_anchor");
				drive("slither");
				enter("slither");
				expectedSequence = mount.animationSequence();
				started = level.getGameTime();
				stage = "reverse";
				stageStarted = started;
			}
		}

		/**
		 * Checks that asking for idle partway through idle_to_slither is queued, not applied. The
		 * code expects idle_to_slither to finish at tick 20 with the same sequence, then
		 * slither_to_idle to run from 20 to 40 with the sequence plus one, then idle at exactly
		 * tick 40.
		 */
		void tickReversal() {
			long elapsed = level.getGameTime() - started;
			if (elapsed == 5L) {
				drive("idle");
				repeat("idle");
				reversed = true;
			}
			if (elapsed < 20L) {
				require(mount.animationClip().equals("idle_to_slither") && mount.animationSequence() == expectedSequence, "Reversal interrupted/restarted in-flight edge: " + state());
				// Before tick 5 slither is still the request, and from tick 5 on idle is, so the
				// repeat and drive calls follow whichever is current.
				repeat(reversed ? "idle" : "slither");
				drive(reversed ? "idle" : "slither");
			} else if (elapsed < 40L) {
				require(mount.animationClip().equals("slither_to_idle") && mount.animationSequence() == expectedSequence + 1, "Queued reversal did not route through completed destination: " + state());
				repeat("idle");
				drive("idle");
			} else {
				require(elapsed == 40L && mount.animationClip().equals("idle"), "Queued reversal failed to settle: " + state());
				checks.add("queued_reversal_finishes_both_edges_once");
				trace.add(state());
				drive("slither");
				enter("slither");
				started = level.getGameTime();
				// Headbutt setup starts another idle_to_slither, and the headbutt is requested 5
				// ticks into it so it interrupts a transition in progress.
				stage = "headbutt_setup";
				stageStarted = started;
			}
		}

		/**
		 * Puts the target 0.9 blocks below the center of the first headbutt region at 0.5 seconds,
		 * and turns the owner's body, head and look toward the target. The yaw uses atan2(-x, z)
		 * and the pitch the negated elevation angle. The mounted headbutt must then replace the
		 * transition without snapping any hitbox.
		 */
		void beginHeadbutt() {
			require(mount.animationClip().equals("idle_to_slither"), "Headbutt fixture missed transition");
			Vec3 point = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, mount.position(), mount.poseOrientation(0.0F)).getFirst().center();
			other.setPos(point.subtract(0.0, 0.90, 0.0));
			other.setHealth(200.0F);
			other.invulnerableTime = 0;
			Vec3 look = other.getBoundingBox().getCenter().subtract(owner.getEyePosition());
			float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
			float pitch = (float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance()));
			owner.setYRot(yaw);
			owner.yRotO = yaw;
			owner.setYHeadRot(yaw);
			owner.yHeadRotO = yaw;
			owner.setXRot(pitch);
			owner.xRotO = pitch;
			// The hitboxes are copied before the request because the list returned afterwards is
			// compared against this earlier snapshot.
			List<BawaBox> before = List.copyOf(mount.hitboxes(0.0F));
			mount.requestMountedHeadbutt(owner);
			require(mount.animationClip().equals("headbutt"), "Headbutt failed to interrupt transition");
			assertBoxes(before, mount.hitboxes(0.0F), "Headbutt entry pose snapped");
			targetHealth = other.getHealth();
			hits = 0;
			started = level.getGameTime();
			expectedSequence = mount.animationSequence();
			stage = "headbutt";
			stageStarted = started;
			drive("idle");
		}

		/**
		 * Tracks the target's health each tick. Any drop counts as a hit, and the only one allowed
		 * is at tick 10. The whole clip must last 25 ticks with one sequence, even though a
		 * headbutt is requested again every tick.
		 */
		void tickHeadbutt() {
			long elapsed = level.getGameTime() - started;
			if (elapsed == 5L) {
				// A saved copy taken 5 ticks into the headbutt must load as idle; the copy is
				// discarded right after so it never takes part in later ticks.
				BawaBawaEntity copy = load(unboundSave(mount));
				require(copy.isAlive() && copy.animationClip().equals("idle"), "Living reload retained an unfinished headbutt");
				copy.discard();
				checks.add("living_reload_cancels_unfinished_headbutt");
			}
			if (other.getHealth() < targetHealth) {
				hits++;
				require(elapsed == 10L, "Mounted headbutt hit outside tick 10: " + elapsed);
				targetHealth = other.getHealth();
			}
			if (elapsed < 25L) {
				require(mount.animationClip().equals("headbutt") && mount.animationSequence() == expectedSequence, "Headbutt interrupted/restarted");
				mount.requestMountedHeadbutt(owner);
				require(mount.animationSequence() == expectedSequence, "Repeated attack restarted active headbutt");
				drive("idle");
			} else {
				// 194 equals the 200 health set in beginHeadbutt minus 6, so exactly one hit of 6
				// damage is accepted.
				require(elapsed == 25L && hits == 1 && targetHealth == 194.0F, "Headbutt contact count/damage mismatch: hits=" + hits + ", health=" + targetHealth);
				require(mount.animationClip().equals("idle"), "Stopped headbutt did not resume idle at tick25: " + state());
				checks.add("transition_interrupted_by_headbutt_single_native_tick10_contact");
				trace.add(state());
				// The grounded spawn is started after dismounting and clearing mount runtime, and
				// 1 point of player damage must not interrupt it.
				owner.stopRiding();
				mount.clearMountRuntime();
				mount.setNoAi(true);
				mount.setNoGravity(true);
				require(mount.playSpawnAnimation(), "Fresh grounded spawn request rejected");
				require(mount.animationClip().equals("spawn") && mount.animationSeconds(0.0F) == 0.0, "Spawn did not start at zero");
				require(mount.hurtServer(level, mount.damageSources().playerAttack(other), 1.0F), "Spawn fixture could not receive ordinary damage");
				require(mount.animationClip().equals("spawn"), "Nonlethal damage interrupted spawn");
				started = level.getGameTime();
				expectedSequence = mount.animationSequence();
				stage = "spawn";
				stageStarted = started;
			}
		}

		/**
		 * At tick 20 a reloaded copy must be at 1.0 seconds of spawn (20 / 20) with identical
		 * hitboxes. Until tick 60 the spawn also blocks boarding and attacks, and at tick 60 the
		 * owner boards again before the death cases begin.
		 */
		void tickSpawn() {
			long elapsed = level.getGameTime() - started;
			if (elapsed == 20L) {
				BawaBawaEntity copy = load(unboundSave(mount));
				require(copy.animationClip().equals("spawn") && Math.abs(copy.animationSeconds(0.0F) - 1.0) < 0.000001, "Spawn progress did not survive native NBT reload");
				assertBoxes(mount.hitboxes(0.0F), copy.hitboxes(0.0F), "Reloaded spawn pose differs from native source");
				copy.discard();
				checks.add("spawn_native_reload_preserves_tick20_pose");
			}
			if (elapsed < 60L) {
				require(mount.animationClip().equals("spawn") && mount.animationSequence() == expectedSequence, "Spawn interrupted early");
				assertSpawnBoardingBlocked();
				require(!mount.canAttack(other) && !mount.doHurtTarget(level, other), "Spawn initiated an AI attack");
				repeat("idle");
			} else {
				require(elapsed == 60L && mount.animationClip().equals("idle"), "Spawn failed to finish at tick 60: " + state());
				mount.clearMountRuntime();
				mount.setNoGravity(true);
				mount.setNoAi(false);
				// Re-exercise the real boarding path beyond the first tame.
				mount.getParts()[0].interact(owner, InteractionHand.MAIN_HAND, mount.getParts()[0].region().center());
				require(owner.getVehicle() == mount, "Boarding remained disabled after spawn");
				checks.add("spawn_60_ticks_blocks_boarding_and_ai_retains_nonlethal_damage");
				trace.add(state());
				deathCase = 0;
				beginDeathSource();
			}
		}

		/**
		 * deathCase 0, 1 and 2 choose idle, slither and fly as the clip the mount dies from. Case
		 * 3 falls to idle here, and beginDeath then swaps it for a fresh spawn.
		 */
		void beginDeathSource() {
			desired = switch (deathCase) {
				case 0 -> "idle";
				case 1 -> "slither";
				case 2 -> "fly";
				default -> "idle";
			};
			drive(desired);
			enter(desired);
			stage = "death_source";
			stageStarted = level.getGameTime();
		}

		/**
		 * The death variant is chosen from the source clip; spawn uses the default, plain "death".
		 * After lethal damage, the corpse's save is taken and the character is deleted. The living
		 * entity is discarded if still present, and a loaded copy becomes the corpse that
		 * tickCorpse watches.
		 */
		void beginDeath() {
			String source = desired;
			if (deathCase == 3) {
				owner.stopRiding();
				mount.clearMountRuntime();
				mount.setNoGravity(true);
				require(mount.playSpawnAnimation(), "Spawn-death fixture did not start spawn");
				source = "spawn";
			}
			String death = switch (source) {
				case "idle" -> "death";
				case "slither" -> "death_from_slither";
				case "fly" -> "death_from_fly";
				default -> "death";
			};
			// 10,000 generic-kill damage is far above the 200-health scale used here, so the hit
			// is expected to be lethal in one call.
			require(mount.hurtServer(level, mount.damageSources().genericKill(), 10_000.0F), "Native lethal damage rejected");
			require(mount.animationClip().equals(death), "Wrong death variant from " + source + ": " + mount.animationClip());
			require(mount.animationSeconds(0.0F) == 0.0, "Death did not start at authored zero");
			CompoundTag dead = unboundSave(mount);
			BawaMountService.deleteCharacter(owner, character);
			if (!mount.isRemoved()) mount.discard();
			corpse = load(dead);
			corpse.setNoGravity(true);
			require(corpse.animationClip().equals(death), "Initial dead reload lost death variant");
			expectedClip = death;
			reloaded = false;
			heldFinalFrame = false;
			started = level.getGameTime();
			stage = "death";
			stageStarted = started;
			checks.add("native_death_selected_from_" + source);
		}

		/**
		 * Each tick the corpse's clock must equal min(70, deathTime) / 20 seconds, and a fly
		 * request must not change the clip. At deathTime 20 it is saved, discarded and reloaded
		 * once, and must still read 1.0 seconds. At 70 it must hold 3.5 seconds even at partial
		 * 0.5.
		 */
		void tickCorpse() {
			require(level.getGameTime() - stageStarted < 110L, "Death fixture stalled");
			if (!corpse.isRemoved()) {
				require(corpse.animationClip().equals(expectedClip), "Death animation changed after reload");
				require(Math.abs(corpse.animationSeconds(0.0F) - Math.min(70, corpse.deathTime) / 20.0) < 0.000001, "Death clock differs from persisted native progress");
				verifyPose(corpse);
				corpse.requestLocomotion("fly");
				require(corpse.animationClip().equals(expectedClip), "Locomotion request interrupted death");
				if (corpse.deathTime == 20 && !reloaded) {
					CompoundTag tag = unboundSave(corpse);
					corpse.discard();
					corpse = load(tag);
					corpse.setNoGravity(true);
					require(corpse.deathTime == 20 && Math.abs(corpse.animationSeconds(0.0F) - 1.0) < 0.000001, "Death progress did not survive native NBT reload");
					reloaded = true;
				}
				if (corpse.deathTime == 70) {
					heldFinalFrame = true;
					require(corpse.animationSeconds(0.5F) == 3.5, "Death final pose was not held");
				}
				return;
			}
			// The corpse must be removed at deathTime 71, after both the reload and the 70-tick
			// hold were seen.
			require(corpse.deathTime == 71 && reloaded && heldFinalFrame, "Death removal skipped 70-tick final hold/reload");
			checks.add(expectedClip + "_reload_at20_hold70_remove71_case" + deathCase);
			trace.add(state());
			corpse = null;
			// Four death cases (0 to 3) run; after the last, finish is called with no failure.
			if (++deathCase == 4) {
				finish(null);
				return;
			}
			// Before the next case the owner is moved back to its start point and stopped, and a
			// new mount waits in death_ready until the spot is clear.
			owner.setPos(home.add(15.0, 0.0, 0.0));
			owner.setNoGravity(true);
			owner.setDeltaMovement(Vec3.ZERO);
			mount = create();
			stage = "death_ready";
			stageStarted = level.getGameTime();
		}

		/**
		 * Sets desired and feeds one rider input through the mount's control session. Flying mode
		 * is switched on only for fly, and a refusal fails the run. Gravity stays off for the
		 * other motions, idle zeroes velocity, and only slither passes 1.0 in the one input slot
		 * that varies.
		 */
		void drive(String motion) {
			desired = motion;
			require(owner.getVehicle() == mount, "Native rider lost during " + stage + ": " + state());
			require(mount.setMountFlying(motion.equals("fly")), "Physical mode clearance rejected " + motion);
			if (!motion.equals("fly")) mount.setNoGravity(true);
			if (motion.equals("idle")) mount.setDeltaMovement(Vec3.ZERO);
			require(mount.acceptRiderInput(owner, mount.riderControlSession(), ++inputSequence, 0.0F, motion.equals("slither") ? 1.0F : 0.0F, false, false, false, 0.0F, 0.0F), "Native rider input rejected");
		}

		/**
		 * Runs the player's own tick, then snaps it back to the position it had before, so the
		 * tick's movement never drifts the fake players.
		 */
		void tickPlayerBody(ServerPlayer player) {
			Vec3 accepted = player.position();
			player.doTick();
			player.absSnapTo(accepted.x, accepted.y, accepted.z, player.getYRot(), player.getXRot());
		}

		/**
		 * The owner must be refused as a rider both by the eligibility query and by a real
		 * interaction with the first part.
		 */
		void assertSpawnBoardingBlocked() {
			require(!mount.canAcceptOwnerRider(owner), "Spawning mount advertised rider eligibility");
			mount.getParts()[0].interact(owner, InteractionHand.MAIN_HAND, mount.getParts()[0].region().center());
			require(owner.getVehicle() != mount && !mount.isVehicle(), "Native part interaction boarded owner during spawn");
		}

		/**
		 * Requests a locomotion clip and asserts no hitbox corner moved more than 0.0001 blocks in
		 * that call, so entry into the new clip is blended, not snapped.
		 */
		void enter(String motion) {
			List<BawaBox> before = List.copyOf(mount.hitboxes(0.0F));
			require(mount.requestLocomotion(motion), "Locomotion entry was rejected");
			assertBoxes(before, mount.hitboxes(0.0F), "Locomotion entry pose snapped");
			verifyPose(mount);
		}

		/**
		 * A repeated request must be accepted yet leave the sequence and clock exactly as they
		 * were.
		 */
		void repeat(String motion) {
			int sequence = mount.animationSequence();
			double seconds = mount.animationSeconds(0.0F);
			require(mount.requestLocomotion(motion), "Repeated locomotion request was rejected");
			require(sequence == mount.animationSequence() && seconds == mount.animationSeconds(0.0F), "Repeated request changed active clock/sequence");
		}

		/**
		 * At partials 0 and 0.5, the entity's hitboxes and rider anchor must match regions rebuilt
		 * from its blended pose. In the first 0.15 seconds of a clip (three ticks) the raw clip
		 * may differ from the blend, and the largest gap is recorded. After that, the two must
		 * agree within 0.00001 blocks.
		 */
		void verifyPose(BawaBawaEntity entity) {
			for (float partial : new float[]{0.0F, 0.5F}) {
				BawaPose.Pose pose = entity.animationPose(partial);
				List<BawaBox> expected = BawaPose.INSTANCE.worldRegions(pose, entity.position(), entity.poseOrientation(partial));
				assertBoxes(expected, entity.hitboxes(partial), "Shared pose/hitbox mismatch");
				Vec3 expectedSeat = BawaPose.INSTANCE.ridingAnchor(pose, entity.position(), entity.poseOrientation(partial)).position();
				double error = expectedSeat.distanceTo(entity.ridingAttachment(partial).position());
				maximumSeatError = Math.max(maximumSeatError, error);
				require(error < 0.00001 && expectedSeat.distanceTo(entity.seatWorldPosition(partial)) < 0.00001, "Shared blended rider anchor mismatch");
				List<BawaBox> raw = BawaPose.INSTANCE.worldRegions(entity.animationClip(), entity.animationSeconds(partial), entity.position(), entity.poseOrientation(partial));
				double difference = boxDifference(raw, expected);
				if (entity.animationSeconds(partial) < 0.15) maximumBlendDifference = Math.max(maximumBlendDifference, difference);
				else require(difference < 0.00001, "Entry blend outlasted three ticks");
			}
		}

		/**
		 * Saves the entity without its id, then strips the mount identity, owner, owner character,
		 * generation and passengers keys, so a loaded copy has no link to the owner or riders.
		 */
		CompoundTag unboundSave(Entity entity) {
			TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			entity.saveWithoutId(out);
			CompoundTag tag = out.buildResult();
			for (String key : List.of("BawaMountId", "BawaOwnerPlayer", "BawaOwnerCharacter", "BawaMountGeneration", "Passengers")) {
				tag.remove(key);
			}
			return tag;
		}

		/**
		 * Loads a tag into a new mount with AI off. A random UUID is assigned after loading so the
		 * copy can join the level beside the entity it was saved from.
		 */
		BawaBawaEntity load(CompoundTag tag) {
			BawaBawaEntity entity = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.LOAD);
			require(entity != null, "Reload factory failed");
			entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
			entity.setUUID(UUID.randomUUID());
			entity.setNoAi(true);
			require(level.addFreshEntity(entity), "Dead reload insertion failed");
			entities.add(entity);
			return entity;
		}

		/**
		 * Describes the corpse if one exists, otherwise the mount; the insertion-ordered map keeps
		 * the keys in this order in the JSON.
		 */
		Map<String, Object> state() {
			Map<String, Object> row = new LinkedHashMap<>();
			BawaBawaEntity entity = corpse == null ? mount : corpse;
			row.put("stage", stage);
			row.put("desired", desired);
			row.put("game_time", level.getGameTime());
			row.put("elapsed", level.getGameTime() - started);
			if (entity != null) {
				row.put("clip", entity.animationClip());
				row.put("seconds", entity.animationSeconds(0.0F));
				row.put("sequence", entity.animationSequence());
				row.put("death_ticks", entity.deathTime);
				row.put("position", entity.position().toString());
				row.put("flying", entity.isMountFlying());
				row.put("vehicle", entity.isVehicle());
				row.put("tick_count", entity.tickCount);
			}
			return row;
		}

		/**
		 * active is cleared first so no further tick reaches this run, even if cleanup throws.
		 * Cleanup removes the character, the fake players and other entities, and unforces only
		 * the chunks this run forced. The report goes to the path in
		 * bleachcraft.bawaTransitionAuditOutput, relative paths made absolute.
		 */
		void finish(Throwable failure) {
			active = null;
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("trace", trace);
			report.put("last_state", state());
			report.put("maximum_blend_difference_blocks", maximumBlendDifference);
			report.put("maximum_shared_anchor_error_blocks", maximumSeatError);
			report.put("fixture", "Native server owner/rider, real chunk sender bookkeeping, actual entity ticks and NBT reload; packet sink only");
			report.put("uncovered", List.of(
				"Real client transport/rendering is covered by the separate transition client audit",
				"Ground terrain and high-speed flight remain covered by the mount audits"
			));
			if (failure != null) {
				report.put("failure", failure.toString());
				failure.printStackTrace();
			}
			try {
				if (owner != null) BawaMountService.deleteCharacter(owner, character);
				for (Entity entity : entities) {
					if (entity instanceof ServerPlayer player) {
						server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
						level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
					} else if (!entity.isRemoved()) {
						entity.discard();
					}
				}
				forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
				Path output = Path.of(System.getProperty("bleachcraft.bawaTransitionAuditOutput", "bawa-transition-server-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception cleanup) {
				cleanup.printStackTrace();
			}
			// Halts the server only when bleachcraft.bawaTransitionAuditStop is true.
			if (Boolean.getBoolean("bleachcraft.bawaTransitionAuditStop")) server.halt(false);
		}
	}

	/**
	 * Returns the largest distance between matching corners across nine regions of eight corners
	 * each; lists of any other size fail.
	 */
	private static double boxDifference(List<BawaBox> first, List<BawaBox> second) {
		require(first.size() == 9 && second.size() == 9, "Expected exactly nine nondegenerate authored regions");
		double maximum = 0.0;
		for (int region = 0; region < 9; region++) {
			for (int corner = 0; corner < 8; corner++) {
				maximum = Math.max(maximum, first.get(region).corners().get(corner).distanceTo(second.get(region).corners().get(corner)));
			}
		}
		return maximum;
	}

	private static void assertBoxes(List<BawaBox> first, List<BawaBox> second, String message) {
		double difference = boxDifference(first, second);
		require(difference < 0.0001, message + ": maximum corner error=" + difference);
	}

	/**
	 * A game listener whose send methods and payload-channel check do nothing, so the server's
	 * real player logic runs while no packet leaves the process.
	 */
	private static final class AuditConnection extends ServerGamePacketListenerImpl {
		AuditConnection(MinecraftServer server, ServerPlayer player) {
			super(server, new Connection(PacketFlow.SERVERBOUND) {
				// The handshake listener setter is overridden to do nothing, so building the
				// Connection needs no network channel.
				public void setListenerForServerboundHandshake(PacketListener listener) {
				}
			}, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		@Override
		public void send(Packet<?> packet) {
		}

		public void send(Packet<?> packet, ChannelFutureListener listener) {
		}

		public boolean hasChannel(Identifier payload) {
			return false;
		}
	}

	/**
	 * Every audit assertion funnels through here; the thrown exception is caught by the event
	 * handlers and passed to finish.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
