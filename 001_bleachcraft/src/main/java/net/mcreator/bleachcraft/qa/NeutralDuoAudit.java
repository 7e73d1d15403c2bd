/*
 * Runs an in-world combat audit of the paired neutral Hollow actors when the bleachcraft.duoAudit
 * system property is set, then writes a JSON report. On server start it begins at once or, in
 * client mode, waits until a player has been online long enough, and from then on each server tick
 * advances one queued stage of a Run. A stage builds its fixture in setup, then its observe
 * predicate is called once per tick with the stage's age until it returns true, throws, or passes
 * its tick limit. Per-actor motion samples, damage baselines and flags live on the Run, and each
 * setup clears them through reset. Finishing discards spawned entities, restores the saved
 * overworld blocks and can halt the server.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaAnimationState;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.DuoTuning;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.AttackReservations;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.DuoActionClock;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.NeutralDuoCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class NeutralDuoAudit {
	/**
	 * The run in progress, or null when none is running. finish sets it back to null before
	 * writing the report, so no later tick event reaches a finished run.
	 */
	private static Run active;
	/**
	 * Server held back in client-audit mode until a player has been online for enough ticks; null
	 * once the run has begun or when client mode is off.
	 */
	private static MinecraftServer pendingClientServer;
	/**
	 * Counts only ticks on which the pending server has at least one player, so time spent with
	 * nobody online does not count toward the 80-tick wait.
	 */
	private static int clientJoinTicks;
	/**
	 * System.nanoTime at the start of the current server tick, read in the Post handler to time
	 * the tick for benchmark stages.
	 */
	private static long tickStarted;

	/**
	 * Stamps the start of the tick only while a run exists. The Post handler subtracts this stamp
	 * before the run's own stage logic executes, so the measured time covers the server's tick
	 * work but not the audit's observe code.
	 */
	@SubscribeEvent
	public static void beforeTick(ServerTickEvent.Pre event) {
		if (active != null) {
			tickStarted = System.nanoTime();
		}
	}

	/**
	 * Does nothing unless the JVM was started with bleachcraft.duoAudit=true. Boolean.getBoolean
	 * reads a system property, not an environment variable, so an absent property means false.
	 */
	@SubscribeEvent
	public static void start(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.duoAudit")) {
			return;
		}
		// In client mode the run is deferred so that a connected client can watch the fixtures.
		// Resetting the counter here means a restarted server waits the full delay again.
		if (Boolean.getBoolean("bleachcraft.duoClientAudit")) {
			pendingClientServer = event.getServer();
			clientJoinTicks = 0;
		} else {
			begin(event.getServer());
		}
	}

	/**
	 * Any throwable from start, such as a fixture area that holds a block entity, ends the run at
	 * once. Because no stage has been polled yet, the report names the stage "setup".
	 */
	private static void begin(MinecraftServer server) {
		active = new Run(server);
		try {
			active.start();
		} catch (Throwable error) {
			active.finish(error);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// The pre-increment sits after the emptiness check, so it only runs while a player is
		// online. For example, a player who joins and stays triggers begin on the 80th Post tick
		// after joining. The return defers the first stage poll to the next tick.
		if (pendingClientServer != null && !pendingClientServer.getPlayerList().getPlayers().isEmpty()
				&& ++clientJoinTicks >= 80) {
			MinecraftServer server = pendingClientServer;
			pendingClientServer = null;
			begin(server);
			return;
		}
		if (active == null) {
			return;
		}
		// Timing is recorded before tick so the sample belongs to the stage that was running
		// during this server tick. Any throwable, including require failures, goes to fail, which
		// decides whether the whole run stops.
		try {
			active.measureTick(System.nanoTime() - tickStarted);
			active.tick();
		} catch (Throwable error) {
			active.fail(error);
		}
	}

	/**
	 * One audit case. setup runs once, on the tick the stage is polled. observe receives the age
	 * in game ticks since setup and returns true to pass. limit is the largest age allowed before
	 * tick throws a timeout.
	 */
	private record Stage(String name, Runnable setup, IntPredicate observe, int limit) {
	}

	/**
	 * Holds all state of one audit run. The static event handlers drive it: start queues every
	 * stage, tick advances them one at a time, and finish writes the report and tears down the
	 * fixture.
	 */
	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		Vec3 origin;
		FakePlayer player;
		FakePlayer secondPlayer;
		/**
		 * Every entity the run creates, including fake players and follow-on Bawas, so finish can
		 * discard whatever is still present.
		 */
		final List<Entity> spawned = new ArrayList<>();
		final List<NeutralHollowEntity> actors = new ArrayList<>();
		/**
		 * Block states of the overworld fixture area captured before it was cleared. finish writes
		 * them back to the overworld.
		 */
		final Map<BlockPos, BlockState> original = new HashMap<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		/**
		 * Names of stages that passed, in order, copied into the report.
		 */
		final List<String> checks = new ArrayList<>();
		/**
		 * Failures from stages that fail without ending the run. Any entry here marks the report
		 * as failed.
		 */
		final List<Map<String, String>> failures = new ArrayList<>();
		/**
		 * Free-form diagnostic rows. Each is an immutable Map.of, so no value may be null or the
		 * row construction throws.
		 */
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * Per-stage nanosecond tick durations for benchmark stages, in recording order. The
		 * insertion order keeps report keys in stage order.
		 */
		final Map<String, List<Long>> tickTimes = new LinkedHashMap<>();
		/**
		 * Blocks placed by the current stage, each mapped to the state it replaced. reset restores
		 * them before the next setup.
		 */
		final Map<BlockPos, BlockState> obstacles = new LinkedHashMap<>();

		/**
		 * The running stage, or null between stages. tick polls the next stage when this is null.
		 */
		Stage stage;

		/**
		 * Game time when the current stage's setup ran; ages are counted from it.
		 */
		long started;

		long begin;

		/**
		 * Per-actor motion and combat counters, collected by auditMotion only for fluid_,
		 * generated_ and assist_ stages and cleared by reset.
		 */
		final Map<UUID, MotionAudit> motion = new HashMap<>();

		/**
		 * Latched flag with a stage-specific meaning: armor was seen, or in late_parry a parry put
		 * the caster into hitstun. reset clears it.
		 */
		boolean sawArmor;

		/**
		 * Ticks on which one member prepared an attack while its partner was in recovery.
		 */
		int preparationOverlaps;

		/**
		 * Game times at which observeBeamContacts saw the player's health drop. The Cero setups
		 * clear it because reset does not.
		 */
		final List<Long> beamContacts = new ArrayList<>();
		final Set<String> phases = new HashSet<>();
		/**
		 * Spawn position of each actor or Bawa, used for displacement checks.
		 */
		final Map<UUID, Vec3> initial = new HashMap<>();
		final Set<UUID> attacked = new HashSet<>();
		final Set<UUID> rangedActors = new HashSet<>();

		/**
		 * Running counters for one actor, updated once per tick by auditMotion.
		 */
		static final class MotionAudit {
			/**
			 * Position and yaw from the previous audited tick; previous is null until the first
			 * sample, which skips the motion math.
			 */
			Vec3 previous;
			float heading;
			/**
			 * Last yaw change whose size exceeded 3 degrees; a later opposite-signed turn counts
			 * as a reversal.
			 */
			float change;
			/**
			 * Same as change, but kept only while the actor stays in a routing movement policy.
			 */
			float routeChange;
			boolean routing;
			boolean wasArmored;
			int armorStarts;
			/**
			 * Stage age of the first resolved contact, or -1 if none yet.
			 */
			int firstContactAge = -1;
			int contacts;
			int reversals;
			int routeReversals;
			/**
			 * Current streak of ticks with almost no motion outside deliberate stops;
			 * maxStationary keeps the longest streak.
			 */
			int stationary;
			int maxStationary;
			/**
			 * Longest delay in ticks between being ready to attack and starting an attack.
			 */
			int maxReadyDelay;
			int firstAttackAge = -1;
			/**
			 * Last animation sequence counted as a punch or ordinary Cero, so each action is
			 * counted once however many ticks it lasts.
			 */
			long lastPunchSequence = -1L;
			long lastCeroSequence = -1L;
			int punchAttempts;
			int punchContacts;
			int ordinaryCeros;
			int movingPunchContacts;
			/**
			 * Game time when the actor last became ready to attack, or -1 while not ready.
			 */
			long readySince = -1L;
			long lastReversal;
			long lastRouteReversal;
			/**
			 * Last resolved contact time. Long.MIN_VALUE means none yet and is excluded from the
			 * spacing check.
			 */
			long lastContact = Long.MIN_VALUE;
			double travel;
		}

		/**
		 * The origin is a block centre twelve blocks below the overworld's maximum Y, above most
		 * terrain. If getMaxY returned 320, the origin Y would be 308.
		 */
		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
			this.origin = new Vec3(94.5D, level.getMaxY() - 12, 94.5D);
		}

		/**
		 * Clears the fixture, creates the fake player and queues every stage in a fixed order. The
		 * run then executes them one after another on later ticks, so a stage can rely on reset
		 * but not on what earlier stages left behind.
		 */
		void start() {
			for (int x = 70; x <= 122; x++) {
				for (int z = 70; z <= 122; z++) {
					for (int y = (int) origin.y - 1; y <= origin.y + 7; y++) {
						BlockPos pos = new BlockPos(x, y, z);
						// Only block states are saved for restoration, so a block entity in the
						// area stops the run rather than losing its contents.
						require(level.getBlockEntity(pos) == null, "Fixture storage");
						original.put(pos, level.getBlockState(pos));
						// Flag 2 sends the change to clients without neighbour updates. The layer
						// just below the origin becomes a stone floor and eight layers above it
						// become air. With an origin Y of 308, the floor sits at 307 and air fills
						// 308 to 315.
						level.setBlock(pos, (y == origin.y - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
					}
				}
			}
			// The player must exist before any setup runs, because reset and the setups read its
			// health and position.
			createPlayer();

			// Checks that a provoked caster starts its Cero within 70 ticks even when turned away,
			// and that the beam leaves along the locked body heading.
			for (var pesche : List.of(true, false)) {
				stages.add(new Stage("fluid_cero_stance_" + (pesche ? "pesche" : "dondochakka"), () -> {
					reset();
					spawn(pesche, origin.add(0D, 0D, -18D));
					provokeAll();
					// The actor stands 18 blocks toward −z while the player is at the origin, so
					// under Minecraft's yaw convention, where 180 faces −z, this turns it away
					// from its target.
					actors.getFirst().setYRot(180F);
					ceroStarted = false;
					ceroFireAge = -1;
				}, age -> {
					var mob = actors.getFirst();
					holdPlayer(origin);
					if (mob.combatAction() == NeutralHollowEntity.Action.CERO_START) {
						ceroStarted = true;
					}
					// A timeout guard earlier than the stage limit, so a stalled cast reports its
					// yaw, phase and waiting reason instead of a bare timeout.
					require(ceroStarted || age < 70, "Autonomous Cero stalled at its ready firing stance: yaw="
							+ mob.getYRot() + " phase=" + mob.combatAction() + " reason="
							+ mob.tactics().waitingReason());
					if (mob.combatAction() != NeutralHollowEntity.Action.CERO_FIRE) {
						return false;
					}
					// facing from the zero vector converts the beam direction into a yaw, which is
					// compared with the locked body yaw after wrapping into −180..180.
					float beamYaw = FishboneCombatReach.facing(Vec3.ZERO, mob.ceroDirection());
					require(Math.abs(Mth.wrapDegrees(beamYaw - mob.lockedBodyYaw())) < 4F,
							"Autonomous Cero fired away from body heading");
					trace.add(Map.of("case", stage.name, "startupTick", age, "bodyYaw", mob.lockedBodyYaw(),
							"beamYaw", beamYaw));
					return true;
				}, 160));
			}

			for (var pesche : List.of(true, false)) {
				// Starts a Cero by hand, then moves the actor and the player so the cast must turn
				// with its target, and checks that melee resumes after the beam ends.
				stages.add(new Stage("fluid_cero_turn_resume_" + (pesche ? "pesche" : "dondochakka"), () -> {
					reset();
					spawn(pesche, origin.add(0D, 0D, -20D));
					provokeAll();
					actors.getFirst().setNoAi(true);
					ceroStarted = false;
					ceroFireAge = -1;
					health = player.getHealth();
				}, age -> {
					var mob = actors.getFirst();
					if (!ceroStarted) {
						holdPlayer(origin);
						mob.tactics().update(mob, player);
						mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
						// While the AI is off, the audit itself updates tactics and faces the
						// actor each tick until beginDuoAttack accepts a Cero. AI is enabled only
						// after the attack has begun.
						if (mob.beginDuoAttack(true, false, 0)) {
							ceroStarted = true;
							mob.setNoAi(false);
							// Knocks the heading to yaw 150 and issues a combat step toward a
							// point two blocks toward −x and one toward −z of the actor, so the
							// cast begins off target.
							mob.setYRot(150F);
							((SmoothGroundMoveControl) mob.getMoveControl()).combatStep(mob.position().add(-2D, 0D, -1D),
									150F, 1D);
						}
						return false;
					}
					// Before the beam fires, the player sits 8 blocks toward +x of the origin,
					// away from the first aim.
					if (ceroFireAge < 0 && mob.combatAction() != NeutralHollowEntity.Action.CERO_FIRE) {
						holdPlayer(origin.add(8D, 0D, 0D));
					}
					if (mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE) {
						if (ceroFireAge < 0) {
							ceroFireAge = age;
						}
						// During firing the player drifts 0.1 blocks per tick up to 4 more blocks.
						// Twenty-five ticks into the beam it stands at x 8 + 2.5 = 10.5. The body
						// check waits two fire ticks for the heading to settle.
						holdPlayer(origin.add(8D + Math.min(4D, (age - ceroFireAge) * 0.1D), 0D, 0D));
						if (age - ceroFireAge >= 2) {
							float beamYaw = FishboneCombatReach.facing(Vec3.ZERO, mob.ceroDirection());
							require(Math.abs(Mth.wrapDegrees(beamYaw - mob.lockedBodyYaw())) < 4F,
									"Cero body faces away from emission: body=" + mob.lockedBodyYaw() + " beam="
											+ beamYaw);
						}
					} else if (ceroFireAge >= 0) {
						// After firing, the player is pinned 2 blocks (Pesche) or 3 blocks
						// (otherwise) along the actor's heading, inside punch range.
						holdPlayer(mob.position()
								.add(Vec3.directionFromRotation(0F, mob.getYRot()).scale(pesche ? 2D : 3D)));
					}
					// 180 ticks after the first fire tick, the motion counters must show at least
					// three punch attempts and two punch contacts.
					if (ceroFireAge >= 0 && age - ceroFireAge >= 180) {
						var m = motion.get(mob.getUUID());
						require(m.punchAttempts >= 3 && m.punchContacts >= 2, "Actor failed to resume melee after Cero: "
								+ mob.getDefinition() + " attempts=" + m.punchAttempts + " hits=" + m.punchContacts
								+ " phase=" + mob.combatAction() + " reason=" + mob.tactics().waitingReason());
						trace.add(Map.of("case", stage.name, "actor", mob.getDefinition().displayName(),
								"punchAttempts", m.punchAttempts, "punchContacts", m.punchContacts,
								"maxUnbracedStationaryTicks", m.maxStationary));
						return true;
					}
					return false;
				}, 260));
			}

			// Twenty aiming cases, ten target movements for each species. Each casts one Cero by
			// hand and checks beam presence, aim, damage, pulse count and cleanup when recovery
			// begins.
			for (var pesche : List.of(true, false)) {
				for (var movement : List.of("stationary", "lateral", "retreating", "crouching", "elevated",
					"late_entry", "wall", "close_retreat", "rise_during_fire", "falling")) {
					stages.add(new Stage("cero_aim_" + (pesche ? "pesche_" : "dondochakka_") + movement, () -> {
						reset();
						if (movement.equals("close_retreat")) {
							// close_retreat builds a 5 by 5 by 3 stone block centred 6 blocks
							// toward −z. The actor spawns on its top face, three blocks up, close
							// to the player.
							for (int x = -2; x <= 2; x++) {
								for (int z = -8; z <= -4; z++) {
									for (int y = 0; y < 3; y++) {
										fixtureBlock(BlockPos.containing(origin.add(x, y, z)), Blocks.STONE);
									}
								}
							}
						}
						spawn(pesche, origin.add(0D, movement.equals("close_retreat") ? 3D : 0D,
								movement.equals("close_retreat") ? -6D : -16D));
						provokeAll();
						actors.getFirst().setNoAi(true);
						ceroStarted = false;
						ceroFireTicks = 0;
						ceroFireAge = -1;
						health = beamHealth = player.getHealth();
						beamContacts.clear();
						// elevated adds a 3 by 3 stone pad at origin level, so the player stands
						// one block higher than in the stationary case.
						if (movement.equals("elevated")) {
							for (int x = -1; x <= 1; x++) {
								for (int z = -1; z <= 1; z++) {
									fixtureBlock(BlockPos.containing(origin.add(x, 0D, z)), Blocks.STONE);
								}
							}
						}
					}, age -> {
						var mob = actors.getFirst();
						// lateral walks the player along x at 0.18 blocks per tick from −4; at age
						// 50 it is at x 5.
						double sideways = movement.equals("lateral") ? -4D + age * 0.18D : 0D;
						// retreating backs away along +z at 0.12 blocks per tick, capped at 8
						// blocks by age 67.
						double forward = movement.equals("retreating") ? Math.min(age * 0.12D, 8D) : 0D;
						int fireAge = ceroFireAge < 0 ? -1 : age - ceroFireAge;
						// close_retreat waits three fire ticks, then retreats 0.6 blocks per tick
						// up to 10; at fire age 13 the player is 6 blocks back.
						if (movement.equals("close_retreat") && fireAge >= 3) {
							forward = Math.min((fireAge - 3) * 0.6D, 10D);
						}
						// elevated adds one block of height. rise_during_fire climbs 0.3 per tick
						// after the third fire tick, up to 3. falling starts 3 blocks up and sinks
						// 0.06 per tick, reaching the floor at age 50.
						double height = movement.equals("elevated") ? 1D
								: movement.equals("rise_during_fire") && fireAge >= 3
										? Math.min((fireAge - 3) * 0.30D, 3D)
										: movement.equals("falling") ? Math.max(0D, 3D - age * 0.06D) : 0D;
						// late_entry puts the player at z 19, 35 blocks from the caster at z −16,
						// over the last two charge ticks and the first 20 fire ticks.
						if (movement.equals("late_entry") && (mob.combatAction() == NeutralHollowEntity.Action.CERO_CHARGE
								&& mob.actionAge() >= mob.animationDurationTicks() - 2
								|| mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE
										&& (ceroFireAge < 0 || age - ceroFireAge < 20))) {
							// Keep the target out of beam range around the start of the discharge.
							forward = 19D;
						}
						holdPlayer(origin.add(sideways, height, forward));
						player.setPose(movement.equals("crouching") ? Pose.CROUCHING : Pose.STANDING);
						// Until the attack starts, the audit faces the actor and offers the Cero
						// every tick; no other checks run yet.
						if (!ceroStarted) {
							mob.tactics().update(mob, player);
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							if (mob.beginDuoAttack(true, false, 0)) {
								ceroStarted = true;
								mob.setNoAi(false);
							}
							return false;
						}
						// At startup age 10, a 9-wide, 5-tall wall rises at z −8, halfway between
						// the caster and the player.
						if (movement.equals("wall") && mob.combatAction() == NeutralHollowEntity.Action.CERO_START
								&& mob.actionAge() == 10) {
							// Raise a wall between the caster and the target during startup.
							for (int x = -4; x <= 4; x++) {
								for (int y = 0; y < 5; y++) {
									fixtureBlock(BlockPos.containing(origin.add(x, y, -8D)), Blocks.STONE);
								}
							}
						}
						// ceroFireTicks counts every tick spent in CERO_FIRE. The recovery check
						// compares this count with the tuned firing length.
						if (mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE) {
							if (ceroFireAge < 0) {
								ceroFireAge = age;
							}
							ceroFireTicks++;
							if (movement.equals("late_entry") && age - ceroFireAge < 20) {
								// A target outside the beam's range must take no damage.
								require(player.getHealth() == health, "Beam reached target beyond its range");
							}
							// Each firing tick must have at least one Cero entity within 40 blocks
							// of the caster's box.
							require(!level.getEntitiesOfClass(CeroEntity.class, mob.getBoundingBox().inflate(40D))
								.isEmpty(), "Firing pose outlived its beam");
							// Once the beam has grown, its direction must follow the moving target's torso.
							if (List.of("close_retreat", "rise_during_fire", "falling").contains(movement)
								&& fireAge >= 22) {
								// The last listed beam is used for the aim check. The angle comes
								// from the clamped dot product of two unit vectors; for example, a
								// dot of 0.978 is about 12 degrees, the limit.
								var beam = level.getEntitiesOfClass(CeroEntity.class,
									mob.getBoundingBox().inflate(40D)).getLast();
								var expected = player.getBoundingBox().getCenter().subtract(beam.position()).normalize();
								double error = Math.toDegrees(Math.acos(Math.clamp(
									expected.dot(beam.getCeroDirection()), -1D, 1D)));
								require(error < 12D, "Cero pitch remained trapped away from torso: " + movement
									+ " error=" + error);
							}
						}
						observeBeamContacts();
						// Recovery after firing ends the case. AI is turned off at once so no
						// second cast can start before the checks.
						if (ceroFireAge >= 0 && mob.combatAction() == NeutralHollowEntity.Action.RECOVERY) {
							mob.setNoAi(true);
							// One fire tick of slack is allowed against DuoTuning.ceroFireTicks.
							require(ceroFireTicks >= DuoTuning.ceroFireTicks(mob.getDefinition()) - 1,
									"Beam ended before its longer firing deadline");
							float loss = health - player.getHealth();
							// The wall case must deal no damage; every other case must connect.
							require(movement.equals("wall") ? loss == 0F
									: loss >= DuoTuning.cero(mob.getDefinition()), "Cero missed: " + movement + " loss="
									+ loss);
							// Only cases where the player does not move are held to an exact pulse
							// count: 3 for Pesche and 4 for Dondochakka.
							if (List.of("stationary", "crouching", "elevated").contains(movement)) {
								require(beamContacts.size() == (pesche ? 3 : 4), "Sustained Cero did not repeat: "
										+ beamContacts);
							}
							require(level.getEntitiesOfClass(CeroEntity.class, mob.getBoundingBox().inflate(40D))
								.isEmpty(), "Recovered cast retained a beam");
							trace.add(Map.of("case", stage.name, "damage", loss, "fireTicks", ceroFireTicks,
								"contactTicks", List.copyOf(beamContacts), "movement", movement));
							player.setPose(Pose.STANDING);
							return true;
						}
						return false;
					}, 160));
				}
			}

			for (var pesche : List.of(true, false)) {
				for (var mode : List.of("block", "late_parry", "interrupt", "reentry")) {
					// Four defence cases per species against a hand-started Cero: a guard held
					// from the start, a parry raised just before the second pulse, a cast
					// cancelled after the first contact, and a player who leaves the beam and
					// returns.
					stages.add(new Stage("cero_repeat_" + (pesche ? "pesche_" : "dondochakka_") + mode, () -> {
						reset();
						spawn(pesche, origin.add(0D, 0D, -16D));
						provokeAll();
						actors.getFirst().setNoAi(true);
						equip();
						ceroStarted = false;
						ceroFireAge = -1;
						health = beamHealth = player.getHealth();
						beamContacts.clear();
						// The block case raises the guard in setup, facing the caster, before any
						// pulse can land.
						if (mode.equals("block")) {
							facePlayer(actors.getFirst());
							require(WeaponGuardService.startGuard(player), "Repeat guard start");
							guardStarted = true;
						}
					}, age -> {
						var mob = actors.getFirst();
						int fireAge = ceroFireAge < 0 ? -1 : age - ceroFireAge;
						// reentry moves the player 19 blocks toward +x from fire age 5 to 16, a
						// 12-tick gap, then brings it back into the beam.
						holdPlayer(origin.add(
								mode.equals("reentry") && fireAge >= 5 && fireAge < 17 ? 19D : 0D, 0D, 0D));
						facePlayer(mob);
						observeBeamContacts();
						if (!ceroStarted) {
							mob.tactics().update(mob, player);
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							if (mob.beginDuoAttack(true, false, 0)) {
								ceroStarted = true;
								mob.setNoAi(false);
							}
							return false;
						}
						// The first CERO_FIRE tick sets the base for fire age.
						if (mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE && ceroFireAge < 0) {
							ceroFireAge = age;
						}
						// The guard starts 12 ticks after the first contact, two ticks before the
						// next pulse is allowed under the 14-tick spacing. A first contact at tick
						// 1000 raises the guard at 1012.
						if (mode.equals("late_parry") && !guardStarted && !beamContacts.isEmpty()
								&& level.getGameTime() >= beamContacts.getFirst() + 14L - 2L) {
							require(WeaponGuardService.startGuard(player), "Late beam parry start");
							guardStarted = true;
						}
						// guardStarted is reused here to mark that the interrupt has been issued,
						// so the cancel happens once.
						if (mode.equals("interrupt") && !beamContacts.isEmpty() && !guardStarted) {
							mob.cancelDuoAction("qa interrupt after first beam contact");
							mob.setNoAi(true);
							guardStarted = true;
						}
						// The caster entering hitstun after the late guard counts as a resolved
						// parry; AI is stopped so the actor cannot act again before the checks.
						if (mode.equals("late_parry") && guardStarted
								&& CombatControlService.isControlled(mob, CombatControlType.HITSTUN)) {
							sawArmor = true;
							mob.setNoAi(true);
						}
						if (mob.combatAction() == NeutralHollowEntity.Action.RECOVERY) {
							mob.setNoAi(true);
						}
						if (mode.equals("block")) {
							require(!CombatControlService.isControlled(player, CombatControlType.HITSTUN),
									"Repeated block applied hitstun");
						}
						// Sixty ticks after firing began, the cancelled modes must have exactly
						// one contact and the others at least two, and no beam may remain.
						if (ceroFireAge >= 0 && age - ceroFireAge >= 60) {
							mob.setNoAi(true);
							if (mode.equals("late_parry") || mode.equals("interrupt")) {
								require(beamContacts.size() == 1, "Canceled beam retained contacts: " + beamContacts);
							} else {
								require(beamContacts.size() >= 2, "Beam failed to repeat: " + mode + " "
										+ beamContacts);
							}
							if (mode.equals("late_parry")) {
								require(sawArmor, "Later pulse did not resolve a parry");
							}
							if (mode.equals("block")) {
								// beamMaxDamage is the largest single health drop seen by
								// observeBeamContacts, so each blocked pulse must deal less than
								// 4.
								require(beamMaxDamage < 4F, "Repeated block failed per-pulse chip mitigation: "
										+ beamMaxDamage);
							}
							require(level.getEntitiesOfClass(CeroEntity.class, mob.getBoundingBox().inflate(40D))
								.isEmpty(), "Canceled/completed beam persisted");
							trace.add(Map.of("case", stage.name, "contactTicks", List.copyOf(beamContacts),
									"damage", health - player.getHealth()));
							return true;
						}
						return false;
					}, 160));
				}
			}
			// The combined Cero cast by a real pair, with the player still or rising; the combined
			// fixture schedules the cast on the next tick.
			for (boolean heightChange : new boolean[] { false, true }) {
				stages.add(new Stage(heightChange ? "cero_aim_combined_height_change" : "cero_repeat_combined", () -> {
					reset();
					spawn(true, origin.add(-3D, 0D, -20D));
					spawn(false, origin.add(3D, 0D, -20D));
					provokeAll();
					prepareCombinedAudit();
					ceroStarted = false;
					ceroFireAge = -1;
					health = beamHealth = player.getHealth();
					beamContacts.clear();
				}, age -> {
					var mob = actors.getFirst();
					int fireAge = ceroFireAge < 0 ? -1 : age - ceroFireAge;
					// With heightChange on, the player rises 0.3 per tick from the third fire tick
					// up to 3 blocks.
					holdPlayer(origin.add(0D, heightChange && fireAge >= 3 ? Math.min((fireAge - 3) * 0.3D, 3D) : 0D,
							0D));
					if (!ceroStarted) {
						// Until the first actor is firing a combined action, the health baselines
						// keep resetting, so only damage from the combined beam is counted.
						if (!mob.combinedAction() || mob.combatAction() != NeutralHollowEntity.Action.CERO_FIRE) {
							health = beamHealth = player.getHealth();
							return false;
						}
						ceroStarted = true;
						ceroFireAge = age;
					}
					observeBeamContacts();
					// Beams are compared by actual length, and the longest one is checked for aim
					// after 25 fire ticks.
					if (heightChange && mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE && fireAge >= 25) {
						var beam = level.getEntitiesOfClass(CeroEntity.class, mob.getBoundingBox().inflate(40D))
							.stream().max(Comparator.comparingDouble(CeroEntity::getActualBeamLength)).orElseThrow();
						var expected = player.getBoundingBox().getCenter().subtract(beam.position()).normalize();
						double error = Math.toDegrees(Math.acos(Math.clamp(expected.dot(beam.getCeroDirection()), -1D,
								1D)));
						require(error < 12D, "Combined Cero remained pitched away from torso: " + error);
					}
					if (mob.combatAction() != NeutralHollowEntity.Action.RECOVERY) {
						return false;
					}
					// Recovery of the first actor ends the case; all actors are frozen so no
					// further casts change the counts.
					actors.forEach(actor -> actor.setNoAi(true));
					require(heightChange ? beamContacts.size() >= 2 : beamContacts.size() == 3,
							"Combined beam failed to repeat: " + beamContacts);
					// Each counted contact must cost exactly 16 health, so three contacts must
					// total 48.
					require(health - player.getHealth() == beamContacts.size() * 16F,
							"Combined pulse damage changed");
					trace.add(Map.of("case", stage.name, "contactTicks", List.copyOf(beamContacts), "damage",
							health - player.getHealth()));
					return true;
				}, 530));
			}
			// Six unprovoked actors of alternating species. Each must have 250 health, no target,
			// and a partner of the other species. Six distinct partner UUIDs among six actors
			// means no actor is the partner of two others.
			stages.add(new Stage("neutral_250_health_exclusive_pairs", () -> {
				reset();
				for (int i = 0; i < 6; i++) {
					spawn(i % 2 == 0, origin.add(i * 3D, 0D, 0D));
				}
				var owners = new HashSet<UUID>();
				for (var mob : actors) {
					require(mob.getHealth() == 250F && mob.getMaxHealth() == 250F, "Health tuning");
					require(mob.getTarget() == null, "Neutral acquisition");
					var partner = NeutralDuoCoordinator.in(level).partner(mob);
					require(partner != null && partner.getDefinition() != mob.getDefinition(),
							"Missing opposite partner");
					owners.add(partner.getUUID());
				}
				require(owners.size() == 6, "Pair reuse");
			}, age -> age >= 5, 10));
			// A free-running provoked pair. Over 490 ticks both members must attack, melee and
			// Cero clips must appear, a combined Cero must start, and the player must lose health.
			stages.add(new Stage("native_duo_turns_phases_combined_cero", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -6D));
				spawn(false, origin.add(3D, 0D, -6D));
				provokeAll();
			}, age -> {
				holdPlayer(origin);
				for (var mob : actors) {
					phases.add(mob.animationClip());
					if (mob.combatAction() == NeutralHollowEntity.Action.PUNCH
							|| mob.combatAction() == NeutralHollowEntity.Action.CERO_START) {
						attacked.add(mob.getUUID());
					}
					sawCombined |= mob.combinedAction();
				}
				// Results are checked only at age 490, leaving ten ticks before the limit.
				if (age < 490) {
					return false;
				}
				require(attacked.size() == 2, "Both actors must receive turns");
				require(phases.contains("punch_left") || phases.contains("punch_right"), "No melee phase");
				require(phases.contains("cero_fire"), "No Cero phase");
				require(sawCombined, "Combined Cero never started");
				require(player.getHealth() < 2000F, "No player contacts");
				return true;
			}, 500));

			// For each victim species, a partner must join and counter a player pressuring its
			// teammate: either through sustained M1 inputs, or through scripted damage and hitstun
			// every six ticks.
			for (var victimPesche : List.of(true, false)) {
				for (var starter : List.of(false, true)) {
					stages.add(new Stage("assist_" + (starter ? "starter_m1_" : "repeated_interrupt_")
							+ (victimPesche ? "pesche" : "dondo"), () -> {
						reset();
						spawn(victimPesche, origin.add(0D, 0D, -2.5D));
						spawn(!victimPesche, starter ? origin.add(5D, 0D, 4D) : origin.add(5D, 0D, -3D));
						if (starter) {
							equip();
						}
						var victim = actors.getFirst();
						// A light player hit provokes the victim instead of provokeAll, so the
						// helper's targeting must come from the partner link.
						victim.hurtServer(level, level.damageSources().playerAttack(player), 0.5F);
						health = victim.getHealth();
					}, age -> {
						var victim = actors.getFirst();
						var helper = actors.getLast();
						// The starter case holds the player at the origin. The scripted case keeps
						// it 2.5 blocks toward +z of the victim.
						holdPlayer(starter ? origin : victim.position().add(0D, 0D, 2.5D));
						facePlayer(victim);
						require(helper.getTarget() == player, "Partner did not recruit against aggressor");
						// While the victim and helper share an armored duo sequence, the breakout
						// coordinator must own the helper against this player.
						if (victim.armoredAction() && victim.duoSequence() > 0
								&& victim.duoSequence() == helper.duoSequence()) {
							require(BreakoutCoordinator.in(level).owns(helper, player),
									"Breakout failed to retain shared counter ownership");
						}
						// Each tick's input and player-tick calls simulate a held primary attack.
						if (starter) {
							MeleeCombatService.handleInput(player, true);
							MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
						} else if (age % 6 == 0) {
							int action = helper.animationSequence();
							// Damage and hitstun on the victim must not cancel the helper's running action.
							boolean active = helper.inCombatAction() && !helper.combinedAction();
							victim.invulnerableTime = 0;
							victim.hurtServer(level, level.damageSources().playerAttack(player), 0.5F);
							CombatControlService.apply(player, victim, CombatControlRequest.hitstun(6)
									.lockMovement(true).lockAbilities(true).source("qa_teammate_pressure").build());
							require(!active || helper.animationSequence() == action,
									"Teammate damage canceled untouched helper action");
						}
						if (age < 300) {
							return false;
						}
						var m = motion.get(helper.getUUID());
						trace.add(Map.of("case", stage.name, "helper", helper.getDefinition().displayName(),
								"contacts", m.contacts, "punchAttempts", m.punchAttempts, "punchContacts",
								m.punchContacts, "victimHealth", victim.getHealth(), "helperHealth",
								helper.getHealth(), "firstHelperContactTick", m.firstContactAge,
								"victimArmoredMoves", motion.get(victim.getUUID()).armorStarts));
						// Scripted pressure only targets the victim, so a helper below 250 health
						// means the fixture hit it.
						if (!starter) {
							require(helper.getHealth() == 250F, "Helper was accidentally hit by fixture");
						}
						// The starter case needs 2 contacts from a Pesche helper or 3 from a
						// Dondochakka; the scripted case needs 4.
						int required = starter ? (DuoTuning.pesche(helper.getDefinition()) ? 2 : 3) : 4;
						require(m.contacts >= required,
								"Partner did not repeatedly counter sustained teammate pressure: " + m.contacts);
						if (starter) {
							// At 20 ticks per second, 80 ticks is the four seconds named in the
							// message.
							require(m.firstContactAge >= 0 && m.firstContactAge <= 80,
									"First helper counter took more than four seconds");
						}
						if (starter) {
							require(motion.get(victim.getUUID()).armorStarts >= 2,
									"Focused actor did not repeatedly break sustained M1s");
						}
						if (starter) {
							require(victim.getHealth() < health - 5F, "Starter M1s never landed");
						}
						return true;
					}, 310));
				}
			}

			// Waits until both members are punching, hurts one, and checks that the other keeps
			// its action and ownership. A parry on that helper must then end both actions.
			for (var interruptLeader : List.of(true, false)) {
				stages.add(new Stage(
						"assist_preserve_" + (interruptLeader ? "leader" : "member") + "_action", () -> {
					reset();
					spawn(true, origin.add(-3D, 0D, -3D));
					spawn(false, origin.add(3D, 0D, -3D));
					provokeAll();
				}, age -> {
					holdPlayer(origin);
					NeutralHollowEntity first = actors.getFirst();
					NeutralHollowEntity last = actors.getLast();
					if (first.combatAction() != NeutralHollowEntity.Action.PUNCH
							|| last.combatAction() != NeutralHollowEntity.Action.PUNCH) {
						return false;
					}
					// The leader is the member whose animation began first, with ties going to the
					// first actor. The victim is either the leader or the other member, and the
					// helper is whichever member is left.
					var leader = first.animationStartTick() <= last.animationStartTick() ? first : last;
					var victim = interruptLeader ? leader : leader == first ? last : first;
					var helper = victim == first ? last : first;
					int action = helper.animationSequence();
					victim.invulnerableTime = 0;
					victim.hurtServer(level, level.damageSources().playerAttack(player), 0.5F);
					require(helper.animationSequence() == action
							&& helper.combatAction() == NeutralHollowEntity.Action.PUNCH,
							"Concurrent helper action was canceled");
					require(helper.tactics().owns(helper, player), "Helper lost sequence ownership");
					helper.onAttackDefended(true);
					// A parry against the helper must end both members' actions at once.
					require(!first.inCombatAction() && !last.inCombatAction(),
							"Parry failed to cancel shared action");
					return true;
				}, 300));
			}

			// A single provoked actor under constant M1s must break out under armor at least three
			// times and come back to idle, without dying.
			for (var pesche : List.of(true, false)) {
				stages.add(new Stage("assist_pressure_repeat_" + (pesche ? "pesche" : "dondochakka"), () -> {
					reset();
					spawn(pesche, origin.add(0D, 0D, -2.5D));
					provokeAll();
					equip();
				}, age -> {
					var actor = actors.getFirst();
					holdPlayer(actor.position().add(0D, 0D, 2D));
					facePlayer(actor);
					MeleeCombatService.handleInput(player, true);
					MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
					MotionAudit sample = motion.get(actor.getUUID());
					require(actor.isAlive(), "Sustained starter M1s killed actor before repeated breakouts");
					// The case ends on an idle, unarmored tick after the third armor start.
					if (sample.armorStarts >= 3 && !actor.armoredAction()
							&& actor.combatAction() == NeutralHollowEntity.Action.IDLE) {
						// Below 220 health means at least 30 damage from the 250 starting health.
						require(actor.getHealth() < 220F, "Starter hits never built real pressure");
						trace.add(Map.of("case", stage.name, "armoredMoves", sample.armorStarts, "health",
								actor.getHealth(), "contacts", sample.contacts));
						return true;
					}
					require(age < 390, "Fewer than three repeated armored breakouts: " + sample.armorStarts);
					return false;
				}, 400));
			}

			for (var pesche : List.of(true, false)) {
				// Once the owner shows armor, the M1 input is released. When the helper joins the
				// same duo sequence in a live action, one parry on the helper must clear both
				// actions and any hyper armor.
				stages.add(new Stage("assist_armored_shared_parry_" + (pesche ? "pesche" : "dondochakka"), () -> {
					reset();
					spawn(pesche, origin.add(0D, 0D, -2.5D));
					spawn(!pesche, origin.add(5D, 0D, 4D));
					equip();
					actors.getFirst().hurtServer(level, level.damageSources().playerAttack(player), 0.5F);
				}, age -> {
					var owner = actors.getFirst();
					var helper = actors.getLast();
					holdPlayer(owner.position().add(0D, 0D, 2.5D));
					facePlayer(owner);
					// The flag latches, so M1 input stops for good after the first armored tick.
					sawArmor |= owner.armoredAction();
					MeleeCombatService.handleInput(player, !sawArmor);
					MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
					// WAITING is excluded so the parry lands on a committed counter, not on a
					// member that is still waiting.
					if (sawArmor && helper.duoSequence() == owner.duoSequence() && helper.inCombatAction()
							&& owner.inCombatAction() && helper.combatAction()
							!= NeutralHollowEntity.Action.WAITING) {
						require(BreakoutCoordinator.in(level).owns(helper, player),
								"Partner lacks shared emergency ownership");
						helper.onAttackDefended(true);
						// One parry must consume both shared breakout actions.
						require(!owner.inCombatAction() && !helper.inCombatAction(),
								"Helper parry left a shared breakout active");
						require(!CombatArmorService.hasHyperArmor(owner)
								&& !CombatArmorService.hasHyperArmor(helper), "Shared parry retained protection");
						return true;
					}
					require(age < 240, "Partner never prepared a shared breakout counter");
					return false;
				}, 250));
			}

			for (var pesche : List.of(true, false)) {
				var name = pesche ? "pesche" : "dondochakka";
				// Under M1 pressure the actor must start an armored breakout with hyper armor
				// granted, and later return to idle alive.
				stages.add(new Stage(name + "_starter_M1_breakout", () -> {
					reset();
					spawn(pesche, origin.add(0D, 0D, -2.5D));
					provokeAll();
					equip();
				}, age -> {
					var mob = actors.getFirst();
					holdPlayer(mob.position().add(0D, 0D, 2D));
					facePlayer(mob);
					MeleeCombatService.handleInput(player, !sawArmor);
					MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
					sawArmor |= mob.armoredAction();
					if (sawArmor) {
						if (mob.armoredAction()) {
							require(CombatArmorService.hasHyperArmor(mob), "Missing armor grant");
						}
						// The age guard makes sure the idle state comes after the breakout, not
						// the idle state before the first input.
						if (age > 20 && mob.combatAction() == NeutralHollowEntity.Action.IDLE) {
							require(mob.isAlive(), "Breakout died");
							return true;
						}
					}
					require(age < 290, "Starter M1 breakout absent");
					return false;
				}, 300));
				// A hand-started Cero 12 blocks away, met either by a guard held from the start or
				// by a guard raised in the last two charge ticks as a parry.
				for (var parry : List.of(false, true)) {
					stages.add(new Stage(name + (parry ? "_cero_parry" : "_cero_block"), () -> {
						reset();
						spawn(pesche, origin.add(0D, 0D, -12D));
						provokeAll();
						actors.getFirst().setNoAi(true);
						ceroStarted = false;
						equip();
						health = player.getHealth();
						if (!parry) {
							facePlayer(actors.getFirst());
							require(WeaponGuardService.startGuard(player), "Guard start");
							guardStarted = true;
						}
					}, age -> {
						var mob = actors.getFirst();
						holdPlayer(origin);
						facePlayer(mob);
						if (!ceroStarted) {
							mob.tactics().update(mob, player);
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							if (mob.beginDuoAttack(true, false, 0)) {
								ceroStarted = true;
								mob.setNoAi(false);
							}
							return false;
						}
						// The parry guard starts when the charge has at most two ticks left, using
						// the same window as the other parry cases.
						if (parry && !guardStarted && mob.combatAction() == NeutralHollowEntity.Action.CERO_CHARGE
								&& mob.actionAge() >= mob.animationDurationTicks() - 2) {
							require(WeaponGuardService.startGuard(player), "Parry start");
							guardStarted = true;
						}
						// A caster in hitstun after the guard means the parry resolved. The player
						// must be unhurt and the caster unarmored.
						if (parry && guardStarted
								&& CombatControlService.isControlled(mob, CombatControlType.HITSTUN)) {
							require(player.getHealth() == health, "Parry dealt damage");
							require(!mob.armoredAction(), "Parry retained armor");
							return true;
						}
						// The block case resolves on the first damage: it must be under 4 health
						// and must not stun the player.
						if (!parry && player.getHealth() < health) {
							require(health - player.getHealth() < 4F, "Block failed to mitigate");
							require(!CombatControlService.isControlled(player, CombatControlType.HITSTUN),
									"Block applied hitstun");
							return true;
						}
						require(age < 180, "Cero defense never resolved");
						return false;
					}, 190));
				}
			}

			// A guard raised in the last two ticks of the combined charge must stun both casters,
			// deal no damage, and leave neither armored nor combined.
			stages.add(new Stage("combined_cero_parry_cancels_both", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -20D));
				spawn(false, origin.add(3D, 0D, -20D));
				provokeAll();
				prepareCombinedAudit();
				equip();
			}, age -> {
				holdPlayer(origin);
				var caster = actors.getFirst();
				facePlayer(caster);
				if (!guardStarted && caster.combinedAction()
						&& caster.combatAction() == NeutralHollowEntity.Action.CERO_CHARGE
						&& caster.actionAge() >= caster.animationDurationTicks() - 2) {
					// Any earlier guard is stopped first, so startGuard begins a fresh guard in
					// the parry window.
					WeaponGuardService.stopGuard(player);
					require(WeaponGuardService.startGuard(player), "Combined parry start");
					guardStarted = true;
					health = player.getHealth();
				}
				// The case resolves only when every actor is in hitstun at once.
				if (guardStarted && actors.stream().allMatch(
						m -> CombatControlService.isControlled(m, CombatControlType.HITSTUN))) {
					require(player.getHealth() == health, "Combined parry damage");
					require(actors.stream().noneMatch(
							m -> m.armoredAction() || m.combinedAction()), "Combined parry retained action");
					return true;
				}
				require(age < 520, "Combined parry absent");
				return false;
			}, 530));

			// Round-trips an actor through save and load: once with inflated health and speed,
			// once while wounded and enraged. The reloaded entity is never added to the level.
			stages.add(new Stage("reload_health_migration_enrage_and_transient_actions", () -> {
				reset();
				var mob = spawn(true, origin.add(0D, 0D, -4D));
				provokeAll();
				// A 500 max health, 0.25 speed and 420 health fixture must load back as 250 max
				// health at full health, with the definition's movement speed.
				mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500D);
				mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25D);
				mob.setHealth(420F);
				var restored = reload(mob);
				require(restored.getMaxHealth() == 250F && restored.getHealth() == 250F, "Health migration");
				require(restored.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue()
						== restored.getDefinition().movementSpeed(), "Saved movement speed migration");
				// Health 120 with enrage must survive reload unchanged, and no combat action or
				// knockback protection may carry over.
				mob.setHealth(120F);
				mob.beginEnrage();
				restored = reload(mob);
				require(restored.getHealth() == 120F && restored.enraged(), "Reload healed or lost enrage");
				require(restored.combatAction() == NeutralHollowEntity.Action.IDLE && !restored.rejectsCombatKnockback(),
						"Reload resumed action/armor");
				restored.discard();
			}, age -> age >= 1, 5));

			// Killing one member must enrage the survivor into an ENRAGE reaction that M1 inputs
			// cannot interrupt or arm for 56 ticks.
			stages.add(new Stage("partner_death_enrage_reaction", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -5D));
				spawn(false, origin.add(3D, 0D, -5D));
				provokeAll();
				actors.getFirst()
						.hurtServer(level, level.damageSources().playerAttack(player), 1F);
				actors.getLast().hurtServer(level, level.damageSources().genericKill(), 1000F);
				require(actors.getFirst().enraged(), "Survivor did not enrage");
				require(actors.getFirst().combatAction() == NeutralHollowEntity.Action.ENRAGE, "No reaction clip");
				equip();
			}, age -> {
				var survivor = actors.getFirst();
				holdPlayer(survivor.position().add(0D, 0D, 2.5D));
				facePlayer(survivor);
				// Attack input is held only during the 56-tick reaction window. The case passes on
				// the first tick after it.
				MeleeCombatService.handleInput(player, age < 56);
				MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				if (age < 56) {
					require(!survivor.armoredAction()
							&& survivor.combatAction() == NeutralHollowEntity.Action.ENRAGE,
							"Reaction interrupted or armored");
					return false;
				}
				return true;
			}, 65));

			// A Bawa must appear only after both members of a pair die, at the last death
			// position, with its entrance intact. One variant reloads the survivor between the two
			// deaths.
			for (var pescheLast : List.of(true, false)) {
				for (var restored : List.of(false, true)) {
					stages.add(new Stage("followup_bawa_" + (pescheLast ? "pesche" : "dondo") + "_last"
							+ (restored ? "_reload" : ""), () -> {
						reset();
						spawn(!pescheLast, origin.add(-3D, 0D, -6D));
						spawn(pescheLast, origin.add(3D, 0D, -6D));
						provokeAll();
						var first = actors.getFirst();
						var last = actors.getLast();
						first.invulnerableTime = 0;
						// 10,000 damage is far above the 250 health, so the first member dies at
						// once.
						first.hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
						require(bawas().isEmpty(), "Bawa spawned after only one defeat");
						require(last.defeatedDuoPartner(), "Lost first defeat");
						// The reloaded survivor replaces the original in actors and spawned, so
						// later checks and cleanup use the live entity.
						if (restored) {
							var loaded = reload(last);
							last.discard();
							require(loaded.defeatedDuoPartner(), "Reload lost pending follow-on encounter");
							level.addFreshEntity(loaded);
							actors.set(1, loaded);
							spawned.add(loaded);
							last = loaded;
						}
						var death = last.position();
						last.invulnerableTime = 0;
						last.hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
						require(bawas().size() == 1, "Expected exactly one Bawa for defeated pair");
						var bawa = bawas().getFirst();
						spawned.add(bawa);
						// A squared distance under 1.0E-8 means the Bawa sits on the final death
						// position to within 0.0001 blocks.
						require(bawa.position().distanceToSqr(death) < 1.0E-8, "Bawa did not spawn at final death");
						require(bawa.animationClip().equals("spawn")
								&& bawa.animationSeconds(0F) == 0D, "Follow-on Bawa skipped its entrance");
						require(player.getUUID().equals(bawa.aggressorId()),
								"Follow-on Bawa did not retain killer");
						require(bawa.getTarget() == null && !bawa.canAttack(player),
								"Follow-on Bawa attacked during entrance");
						// Calling die again on both members must not create a second Bawa.
						last.die(level.damageSources().playerAttack(player));
						first.die(level.damageSources().playerAttack(player));
						require(bawas().size() == 1, "Repeated deaths duplicated Bawa");
						initial.put(bawa.getUUID(), bawa.position());
					}, age -> {
						holdPlayer(origin.add(0D, 0D, 10D));
						var bawa = bawas().getFirst();
						require(player.getUUID().equals(bawa.aggressorId()),
								"Follow-on Bawa lost aggressor during entrance");
						// The entrance length converts the spawn clip's seconds to ticks at 20 per
						// second; a 2.5-second clip would give 50 ticks.
						int entranceTicks = (int) Math.round(BawaPose.INSTANCE.durationSeconds("spawn") * 20D);
						if (age < entranceTicks) {
							require(bawa.animationClip().equals("spawn")
									&& !bawa.canAttack(player), "Follow-on Bawa interrupted entrance");
							// Horizontal drift during the entrance must stay under 0.2 blocks, the
							// square root of 0.04.
							require(bawa.position().subtract(initial.get(bawa.getUUID()))
									.horizontalDistanceSqr() < 0.04D, "Follow-on Bawa moved during entrance");
							return false;
						}
						// Two extra ticks let the Bawa pick its target before the post-entrance
						// checks.
						if (age < entranceTicks + 2) {
							return false;
						}
						require(bawa.getTarget() == player, "Follow-on Bawa lost valid target after entrance");
						require(!bawa.animationClip().equals("spawn"),
								"Follow-on Bawa stuck in entrance");
						// By age 130 the Bawa must have moved more than 0.2 blocks or be in an
						// attack clip.
						if (age < 130) {
							return false;
						}
						require(bawa.position().distanceToSqr(initial.get(bawa.getUUID())) > 0.04D
								|| BawaAnimationState.isAttack(bawa.animationClip()),
								"Bawa encounter remained inactive");
						trace.add(Map.of("case", stage.name, "bawaPosition", bawa.position().toString(),
								"clip", bawa.animationClip(), "target", bawa.aggressorId().toString()));
						return true;
					}, 140));
				}
			}

			// A solo death and a death whose partner was discarded must both leave no Bawa. reset
			// runs twice, so the second fixture starts clean.
			stages.add(new Stage("followup_no_bawa_for_solo_or_unloaded_partner", () -> {
				reset();
				var solo = spawn(true, origin.add(-4D, 0D, -6D));
				solo.hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				require(bawas().isEmpty(), "Solo death summoned Bawa");
				reset();
				spawn(true, origin.add(-3D, 0D, -6D));
				spawn(false, origin.add(3D, 0D, -6D));
				provokeAll();
				// The partner lookup runs while both members still exist, before one of them is
				// discarded.
				NeutralDuoCoordinator.in(level).partner(actors.getFirst());
				actors.getLast().discard();
				actors.getFirst().hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				require(bawas().isEmpty(), "Unload counted as a defeated partner");
			}, age -> age >= 3, 8));
			stages.add(new Stage("followup_independent_pairs", () -> {
				reset();
				for (int x : new int[] { -10, -7, 7, 10 }) {
					// Species alternate with the list size, so the actors at x −10, −7, 7, 10 are
					// Pesche, Dondochakka, Pesche, Dondochakka.
					spawn(actors.size() % 2 == 0, origin.add(x, 0D, -6D));
				}
				NeutralDuoCoordinator.in(level).partner(actors.getFirst());
				NeutralDuoCoordinator.in(level).partner(actors.get(2));
				provokeAll();
				// Killing one member of each pair first must produce no Bawa, since neither pair
				// is complete.
				actors.get(0).hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				actors.get(2).hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				require(bawas().isEmpty(), "Deaths from different pairs were combined");
				actors.get(1).hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				require(bawas().size() == 1, "First pair completion failed");
				actors.get(3).hurtServer(level, level.damageSources().playerAttack(player), 10_000F);
				require(bawas().size() == 2, "Second pair completion failed");
				spawned.addAll(bawas());
			}, age -> age >= 3, 8));

			stages.add(new Stage("hard_control_cancels_contacts_and_armor", () -> {
				reset();
				var mob = spawn(true, origin.add(0D, 0D, -3D));
				provokeAll();
				// Nine confirmed melee hits build up knockback protection. Hard control for 40
				// ticks must clear it within three ticks.
				for (int i = 0; i < 9; i++) {
					mob.onConfirmedMeleeHit(player, i, 7, 5F);
				}
				require(mob.rejectsCombatKnockback(), "No immediate protection");
				CombatControlService.applyHardCc(mob, 40, true, "duo_audit_hard_control");
			}, age -> {
				if (age < 3) {
					return false;
				}
				require(!actors.getFirst().armoredAction()
						&& !actors.getFirst().rejectsCombatKnockback(), "Armor survived hard control");
				return true;
			}, 8));

			// Two players, each 14 blocks from the origin, each with their own provoked pair.
			// Pairs must never switch targets and both players must take damage.
			stages.add(new Stage("separate_player_encounters", () -> {
				reset();
				// createPlayer spawns at origin, so origin moves temporarily to place the second
				// player at +14, then both player and origin go back.
				var saved = origin;
				var first = player;
				origin = saved.add(14D, 0D, 0D);
				createPlayer();
				secondPlayer = player;
				player = first;
				origin = saved;
				holdPlayer(origin.add(-14D, 0D, 0D));
				spawn(true, player.position().add(-2D, 0D, -6D));
				spawn(false, player.position().add(2D, 0D, -6D));
				spawn(true, secondPlayer.position().add(-2D, 0D, -6D));
				spawn(false, secondPlayer.position().add(2D, 0D, -6D));
				for (int i = 0; i < 4; i++) {
					// The first two actors are provoked by the main player and the last two by the
					// second player.
					actors.get(i).provokeFromPartner(i < 2 ? player : secondPlayer);
				}
			}, age -> {
				// Both players are pinned every tick; the second player is held by hand because
				// holdPlayer only moves the main player.
				holdPlayer(origin.add(-14D, 0D, 0D));
				secondPlayer.setPos(origin.add(14D, 0D, 0D));
				secondPlayer.setDeltaMovement(Vec3.ZERO);
				secondPlayer.invulnerableTime = 0;
				for (int i = 0; i < 4; i++) {
					require(actors.get(i).getTarget() == (i < 2 ? player : secondPlayer),
							"Cross-encounter aggression");
				}
				if (age < 260) {
					return false;
				}
				require(player.getHealth() < 2000F && secondPlayer.getHealth() < 2000F, "Separate encounters stalled");
				return true;
			}, 270));

			// A third actor spawns at age 60 behind the player, 7 blocks toward +z, and must get
			// an attack turn alongside the existing pair before age 580.
			stages.add(new Stage("late_spawn_receives_turn", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -6D));
				spawn(false, origin.add(3D, 0D, -6D));
				provokeAll();
			}, age -> {
				holdPlayer(origin);
				if (age == 60) {
					spawn(true, origin.add(0D, 0D, 7D));
					actors.getLast().provokeFromPartner(player);
				}
				for (var mob : actors) {
					if (mob.combatAction() == NeutralHollowEntity.Action.PUNCH
							|| mob.combatAction() == NeutralHollowEntity.Action.CERO_START) {
						attacked.add(mob.getUUID());
					}
				}
				if (age < 580) {
					return false;
				}
				for (var mob : actors) {
					trace.add(Map.of("actor", mob.getDefinition().displayName(), "position",
							mob.position().toString(), "phase", mob.combatAction().name(), "reason",
							mob.tactics().waitingReason(), "attacked", attacked.contains(mob.getUUID())));
				}
				require(attacked.size() == 3, "Late spawn starved");
				return true;
			}, 590));

			// Discarding a partner is an unload, not a death, so the survivor must neither enrage
			// nor start a combined action.
			stages.add(new Stage("partner_unload_does_not_enrage", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -6D));
				spawn(false, origin.add(3D, 0D, -6D));
				provokeAll();
				NeutralDuoCoordinator.in(level).partner(actors.getFirst());
				actors.getLast().discard();
			}, age -> {
				if (age < 3) {
					return false;
				}
				require(!actors.getFirst().enraged() && !actors.getFirst().combinedAction(),
						"Unloading triggered death behavior");
				return true;
			}, 8));

			// Removing the player from the player list and the level must clear the actor's
			// target, action and pending protection.
			stages.add(new Stage("disconnect_clears_pending_armor_and_contacts", () -> {
				reset();
				var mob = spawn(true, origin.add(0D, 0D, -3D));
				provokeAll();
				for (int i = 0; i < 9; i++) {
					mob.onConfirmedMeleeHit(player, i, 7, 5F);
				}
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}, age -> {
				if (age < 3) {
					return false;
				}
				var mob = actors.getFirst();
				// Removing the player must drop the target, the action and any pending protection.
				require(mob.getTarget() == null && !mob.inCombatAction()
						&& !mob.rejectsCombatKnockback(), "Disconnect retained combat");
				// A new fake player replaces the removed one so that later stages have a player.
				createPlayer();
				return true;
			}, 8));
			// An unprovoked pair 12 blocks apart must regroup to within 6.5 blocks. After one
			// member is teleported 12 blocks away, they must stay within 8 blocks.
			stages.add(new Stage("fluid_idle_companionship_regroup", () -> {
				reset();
				spawn(true, origin.add(-12D, 0D, -7D));
				spawn(false, origin.add(0D, 0D, -7D));
			}, age -> {
				require(actors.stream().allMatch(m -> m.getTarget() == null), "Idle aggression");
				double separation = actors.getFirst().distanceTo(actors.getLast());
				// initial holds spawn positions, so the last member must have moved more than one
				// block from its spawn.
				if (age == 180) {
					require(separation <= 6.5D, "Calm regroup failed " + separation);
					// The leader must have moved away from its spawn point.
					require(actors.getLast().position()
							.distanceToSqr(initial.get(actors.getLast().getUUID())) > 1D,
							"Leader never resumed shared wandering");
				}
				if (age == 220) {
					// The first member is moved 12 blocks toward −x of its partner at age 220, 220
					// ticks before the final distance check.
					actors.getFirst().setPos(actors.getLast().position().add(-12D, 0D, 0D));
				}
				if (age < 440) {
					return false;
				}
				require(separation <= 8D, "Calm companionship drift " + separation);
				return true;
			}, 450));

			// A 23-block-long, six-tall wall separates an unprovoked pair. They must stay calm and
			// reverse heading fewer than 8 times in total.
			stages.add(new Stage("fluid_blocked_idle_regroup", () -> {
				reset();
				spawn(true, origin.add(-7D, 0D, -8D));
				spawn(false, origin.add(7D, 0D, -8D));
				for (int z = -17; z <= 5; z++) {
					for (int y = 0; y < 6; y++) {
						obstacle(BlockPos.containing(origin.add(0D, y, z)));
					}
				}
			}, age -> {
				require(actors.stream().allMatch(
					m -> m.getTarget() == null && !m.enraged()), "Blocked calm pair became aggressive");
				if (age < 240) {
					return false;
				}
				require(motion.values().stream().mapToInt(m -> m.reversals).sum() < 8,
					"Blocked regroup repeatedly reversed");
				return true;
			}, 250));

			// A seven-by-seven pond one block deep replaces the floor. The dry case must route
			// around it from 9 blocks away; the wet case starts in the water and must leave it.
			for (boolean wet : new boolean[] { false, true }) {
				stages.add(new Stage(wet ? "fluid_water_escape" : "fluid_water_edge_detour", () -> {
					reset();
					// Fixture pool: a stone floor under one layer of water.
					for (int x = -3; x <= 3; x++) {
						for (int z = -3; z <= 3; z++) {
							fixtureBlock(BlockPos.containing(origin.add(x, -2D, z)), Blocks.STONE);
							fixtureBlock(BlockPos.containing(origin.add(x, -1D, z)), Blocks.WATER);
						}
					}
					holdPlayer(origin.add(9D, 0D, 0D));
					// The wet case spawns one block below origin level, inside the water layer.
					spawn(true, wet ? origin.add(0D, -1D, 0D) : origin.add(-9D, 0D, 0D));
					provokeAll();
				}, age -> {
					holdPlayer(origin.add(9D, 0D, 0D));
					var actor = actors.getFirst();
					if (!wet) {
						require(!actor.isInWater(), "Native route entered avoidable water");
					}
					if (age < 260) {
						return false;
					}
					// After 260 ticks the actor must be out of water and more than 2 blocks
					// (squared 4) from its spawn.
					require(!actor.isInWater()
						&& actor.position().distanceToSqr(initial.get(actor.getUUID())) > 4D,
						"Water escape/detour did not progress");
					return true;
				}, 270));
			}

			// A six-tall wall at z −2 blocks the partner's line of sight to the player. Hurting
			// one member must still alert the other at once, and the pursuit must last 160 ticks.
			stages.add(new Stage("fluid_obstructed_shared_retaliation", () -> {
				reset();
				spawn(true, origin.add(-4D, 0D, -6D));
				spawn(false, origin.add(4D, 0D, -6D));
				for (int x = 0; x <= 8; x++) {
					for (int y = 0; y < 6; y++) {
						obstacle(BlockPos.containing(origin.add(x, y, -2D)));
					}
				}
				var partner = NeutralDuoCoordinator.in(level).partner(actors.getFirst());
				require(partner == actors.getLast(), "Pair missing");
				// This require confirms the fixture itself works before testing the alert.
				require(!partner.hasLineOfSight(player), "Obstruction fixture transparent");
				actors.getFirst().hurtServer(level, actors.getFirst().damageSources().playerAttack(player), 1F);
				// The partner must take up the alert without line of sight.
				require(partner.getTarget() == player, "Shared alert waited for line of sight");
			}, age -> {
				holdPlayer(origin);
				if (age < 160) {
					return false;
				}
				require(actors.stream().allMatch(m -> m.getTarget() == player),
					"Shared retaliation lost");
				// The obstructed partner must still hold a pursuit destination.
				require(actors.getLast().tactics().positionObservation(actors.getLast()) != null,
					"Obstructed partner forgot its pursuit destination");
				return true;
			}, 170));

			for (boolean ranged : new boolean[] { false, true }) {
				// A pair runs 600 ticks. Melee mode must show ticks where both punch in one
				// sequence; ranged mode must show both casting ordinary Ceros, and both must keep
				// moving.
				stages.add(new Stage(ranged ? "fluid_concurrent_ranged_actions" : "fluid_concurrent_melee_actions", () -> {
					reset();
					spawn(true, origin.add(-3D, 0D, ranged ? -12D : -3D));
					spawn(false, origin.add(3D, 0D, ranged ? -12D : -3D));
					provokeAll();
					// The pair is forced into a ranged phase, with the combined Cero pushed 1000
					// ticks out, past the 610-tick limit.
					if (ranged) {
						var pair = NeutralDuoCoordinator.in(level).pair(actors.getFirst());
						require(pair != null, "Missing ranged pair");
						NeutralDuoCoordinator.in(level).tick(actors.getFirst());
						pair.phase = NeutralDuoCoordinator.Phase.RANGED;
						pair.phaseStart = level.getGameTime();
						pair.phaseUntil = pair.nextCombined = level.getGameTime() + 1000L;
					}
				}, age -> {
					holdPlayer(origin);
					if (age < 600) {
						return false;
					}
					require(ranged ? concurrentCeroTicks > 0 : concurrentPunchTicks > 0,
						"Both actors never attacked concurrently");
					// travel sums horizontal movement per tick, so each member must have moved
					// more than one block in total.
					require(actors.stream().allMatch(m -> motion.get(m.getUUID()).travel > 1.0D),
						"Partner stopped positioning");
					require(player.getHealth() < 2000F, "Concurrent actions never connected");
					return true;
				}, 610));
			}

			// Over 540 ticks, one member must start preparing an attack at least once while its
			// partner is still recovering.
			stages.add(new Stage("fluid_overlapping_preparation", () -> {
				reset();
				spawn(true, origin.add(-3D, 0D, -3D));
				spawn(false, origin.add(3D, 0D, -3D));
				provokeAll();
			}, age -> {
				holdPlayer(origin);
				if (age < 540) {
					return false;
				}
				require(preparationOverlaps > 0, "Partner never prepared during previous recovery");
				require(player.getHealth() < 2000F, "Shared sequence never contacted");
				return true;
			}, 550));

			// The player moves on sine paths: sideways with amplitude 5 and a period of about 251
			// ticks, or forward and back with amplitude 6 and about 503 ticks.
			for (var movement : List.of("stationary", "retreating", "lateral")) {
				stages.add(new Stage("fluid_moving_contacts_" + movement, () -> {
					reset();
					spawn(true, origin.add(-3D, 0D, -6D));
					spawn(false, origin.add(3D, 0D, -6D));
					provokeAll();
					health = player.getHealth();
				}, age -> {
					double sideways = movement.equals("lateral") ? Math.sin(age * 0.025D) * 5D : 0D;
					double forward = movement.equals("retreating") ? Math.sin(age * 0.0125D) * 6D : 0D;
					holdPlayer(origin.add(sideways, 0D, forward));
					for (var mob : actors) {
						if (mob.combatAction() == NeutralHollowEntity.Action.PUNCH) {
							attacked.add(mob.getUUID());
							phases.add(mob.animationClip());
							// Each punch's contact tick must fall at the tuned startup or one tick
							// later, measured from its animation start.
							int expected = DuoTuning.startup(mob.getDefinition(), mob.enraged());
							require(mob.contactTick() - mob.animationStartTick() >= expected
									&& mob.contactTick() - mob.animationStartTick() <= expected + 1,
								"Punch startup marker");
						}
						if (mob.combatAction() == NeutralHollowEntity.Action.CERO_START
								|| mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE) {
							attacked.add(mob.getUUID());
						}
					}
					if (age < 520) {
						return false;
					}
					require(attacked.size() == 2, "Moving target starved actor");
					require(player.getHealth() < health, "Moving target received no contact");
					// Route reversals are summed over both actors and must stay under 18.
					require(motion.values().stream().mapToInt(m -> m.routeReversals).sum() < 18,
						"Repeated route heading reversals");
					return true;
				}, 530));
			}

			// Walking-target cases: a solo actor of each species, or a duo, against a player
			// retreating or strafing along a triangle wave.
			for (var solo : List.of(true, false)) {
				for (var movement : List.of("retreat", "strafe")) {
					for (var species : solo ? List.of(true, false) : List.of(true)) {
						stages.add(new Stage("fluid_walking_" + (solo ? (species ? "pesche_" : "dondo_") : "duo_")
							+ movement, () -> {
							reset();
							spawn(species, origin.add(solo ? 0D : -3D, 0D, -6D));
							if (!solo) {
								spawn(false, origin.add(3D, 0D, -6D));
							}
							provokeAll();
							// In the duo case both the phase end and the combined Cero are pushed
							// 1000 ticks out, past the 610-tick limit.
							if (!solo) {
								var pair = NeutralDuoCoordinator.in(level).pair(actors.getFirst());
								NeutralDuoCoordinator.in(level).tick(actors.getFirst());
								pair.phaseUntil = pair.nextCombined = level.getGameTime() + 1000L;
							}
						}, age -> {
							// A triangle wave from −16 to 16 at 0.215 blocks per tick, period
							// about 298 ticks. Age 0 gives 0 and age 74 gives about 15.9.
							double position = 16D - Math.abs(((age * 0.215D + 16D) % 64D) - 32D);
							holdPlayer(origin.add(movement.equals("strafe") ? position : 0D, 0D,
							movement.equals("retreat") ? position : 0D));
							if (age < 600) {
								return false;
							}
							for (var mob : actors) {
								var m = motion.get(mob.getUUID());
								trace.add(Map.of("case", stage.name, "actor", mob.getDefinition().displayName(),
										"punchAttempts", m.punchAttempts, "punchContacts", m.punchContacts,
										"travel", m.travel));
								require(m.punchAttempts >= 6, "Insufficient moving punches "
									+ mob.getDefinition() + " attempts=" + m.punchAttempts);
								// At least 3 contacts and at least a quarter of the attempts must
								// land; with 12 attempts, 3 contacts pass.
								require(m.punchContacts >= 3 && m.punchContacts >= m.punchAttempts * 0.25D,
									"Moving punches missed too often " + mob.getDefinition() + " contacts="
											+ m.punchContacts + " attempts=" + m.punchAttempts);
							}
							return true;
						}, 610));
					}
				}
			}

			// Five pressure styles against a pair. The two focus modes attack one member with M1s
			// while the helper's responses are measured. Failures here are recorded and the run
			// moves on.
			for (var behavior : List.of("sprint_retreat", "circle", "strafe", "focus_pesche", "focus_dondo")) {
				stages.add(new Stage("fluid_melee_pressure_" + behavior, () -> {
					reset();
					spawn(true, origin.add(-3D, 0D, -6D));
					spawn(false, origin.add(3D, 0D, -6D));
					provokeAll();
					if (behavior.startsWith("focus_")) {
						equip();
					}
				}, age -> {
					boolean focused = behavior.startsWith("focus_");
					if (focused) {
						// Pesche is spawned first, so focus_pesche targets index 0 and focus_dondo
						// targets index 1.
						int index = behavior.endsWith("pesche") ? 0 : 1;
						var victim = actors.get(index);
						require(victim.isAlive(), "Focused actor died before pressure audit ended");
						// Step toward melee range behind the victim, at most 0.28 blocks a tick,
						// unless the player's movement is locked.
						var desired = new Vec3(Math.clamp(victim.getX(), origin.x - 18D, origin.x + 18D), origin.y,
								Math.clamp(victim.getZ() + 2.5D, origin.z - 18D, origin.z + 18D));
						// The step is flattened to the horizontal plane and capped at 0.28 blocks
						// per tick. It is zero while the player's movement is locked.
						var step = CombatControlService.isMovementLocked(player) ? Vec3.ZERO
								: desired.subtract(player.position()).multiply(1D, 0D, 1D);
						if (step.length() > 0.28D) {
							step = step.normalize().scale(0.28D);
						}
						holdPlayer(new Vec3(player.getX() + step.x, origin.y, player.getZ() + step.z));
						facePlayer(victim);
						MeleeCombatService.handleInput(player, true);
						MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
					} else if (behavior.equals("circle")) {
						// Circle the origin at a radius of five blocks.
						holdPlayer(origin.add(Math.sin(age * 0.055D) * 5D, 0D,
					Math.cos(age * 0.055D) * 5D));
					} else {
						// The same triangle wave as the walking cases, but at 0.28 blocks per tick
						// with a period of about 229 ticks.
						double position = 16D - Math.abs(((age * 0.28D + 16D) % 64D) - 32D);
						holdPlayer(origin.add(behavior.equals("strafe") ? position : 0D, 0D,
						behavior.equals("sprint_retreat") ? position : 0D));
					}
					// Focused cases end at age 300, others at 480.
					if (age < (focused ? 300 : 480)) {
						return false;
					}
					for (var mob : actors) {
						var m = motion.get(mob.getUUID());
						trace.add(Map.of("case", stage.name, "actor", mob.getDefinition().displayName(),
								"punchAttempts", m.punchAttempts, "punchContacts", m.punchContacts,
								"movingPunchContacts", m.movingPunchContacts, "ordinaryCeros", m.ordinaryCeros,
								"armorStarts", m.armorStarts, "maxUnbracedStationaryTicks", m.maxStationary,
								"contacts", m.contacts));
					}
					for (var mob : actors) {
						var sample = motion.get(mob.getUUID());
						// With a focused victim, only its helper is checked.
						boolean helper = focused
								&& DuoTuning.pesche(mob.getDefinition()) != behavior.endsWith("pesche");
						if (focused && !helper) {
							continue;
						}
						// A Pesche helper in focus_dondo is held to lighter melee limits but must
						// land at least three contacts of any kind. Every other checked actor
						// needs at least 5 attempts with at least 40% landing.
						if (focused && DuoTuning.pesche(mob.getDefinition())) {
							require(sample.punchAttempts >= 2 && sample.punchContacts >= 1,
									"Pesche never returned to effective melee after its counter");
							require(sample.contacts >= 3,
									"Pesche failed to punish pressure on its teammate: " + sample.contacts);
						} else {
							require(sample.punchAttempts >= 5,
									"Too few melee attempts: " + mob.getDefinition() + " " + sample.punchAttempts);
							require(sample.punchContacts >= 3 && sample.punchContacts >= sample.punchAttempts * 0.4D,
									"Melee lacked pressure: " + mob.getDefinition() + " " + sample.punchContacts
											+ "/" + sample.punchAttempts);
						}
						// Ordinary Ceros must stay under half the punch attempts; with 6 attempts,
						// at most 2 pass.
						require(sample.ordinaryCeros < sample.punchAttempts * 0.5D, "Ordinary Cero dominated melee: "
								+ sample.ordinaryCeros);
						if (!focused) {
							require(sample.movingPunchContacts >= 2,
									"No reliable moving punches: " + mob.getDefinition());
						}
					}
					return true;
				}, 490));
			}

			// Benchmark stages are queued only when the case filter mentions benchmark. The same
			// filter then removes every stage without that text in its name.
			if (System.getProperty("bleachcraft.duoAuditCase", "").contains("benchmark")) {
				for (int count : new int[] { 2, 4, 6 }) {
					stages.add(new Stage("benchmark_native_group_" + count, () -> {
						reset();
						for (int i = 0; i < count; i++) {
							// Actors are spread evenly on a ring of radius 8 around the held
							// player, alternating species.
							double angle = i * Math.PI * 2D / count;
							spawn(i % 2 == 0, origin.add(Math.sin(angle) * 8D, 0D, Math.cos(angle) * 8D));
						}
						provokeAll();
					}, age -> {
						holdPlayer(origin);
						return age >= 420;
					}, 430));
				}
			}

			// Terrain cases are queued last, so the level switch inside generated affects only the
			// terrain stages after it.
			if (Boolean.getBoolean("bleachcraft.duoTerrainAudit")) {
				// Pursuit cases on generated terrain in the mod's dimensions.
				for (var biome : List.of("temperate_forest", "cedar_forest", "redwood_forest", "hueco_mountains")) {
					for (int count : new int[] { 2, 4, 6 }) {
						stages.add(new Stage("generated_" + biome + "_" + count, () -> generated(biome, count),
								age -> {
									holdPlayer(origin);
									for (var mob : actors) {
										// Actors are provoked again every 200 ticks so that a lost
										// target does not end the pursuit.
										if (age % 200 == 0) {
											mob.provokeFromPartner(player);
										}
										if (mob.combatAction() == NeutralHollowEntity.Action.CERO_FIRE) {
											rangedActors.add(mob.getUUID());
										}
										if (mob.combatAction() == NeutralHollowEntity.Action.PUNCH
												|| mob.combatAction() == NeutralHollowEntity.Action.CERO_START) {
											attacked.add(mob.getUUID());
										}
									}
									// The first check time grows 80 ticks per pair; count 6 first
									// checks at age 800.
									if (age < 480 + (count - 2) * 80) {
										return false;
									}
									// If not every actor has attacked, the stage waits longer, up
									// to 800 plus 160 ticks per extra pair; count 6 waits until
									// age 1440, against a limit of 1460.
									if (attacked.size() < count && age < 800 + (count - 2) * 160) {
										return false;
									}
									for (var mob : actors) {
										// Each actor must have moved more than one block or fired
										// a Cero, which counts as a purposeful hold.
										require(mob.position().distanceToSqr(initial.get(mob.getUUID())) > 1D
												|| rangedActors.contains(mob.getUUID()),
												"No terrain pursuit or purposeful firing hold "
														+ mob.getDefinition());
									}
									for (var actor : actors) {
										trace.add(Map.of(
												"actor", actor.getDefinition().displayName(),
												"position", actor.position().toString(),
												"ticks", actor.tickCount,
												"id", actor.getId(),
												"phase", actor.combatAction().name(),
												"engagement", actor.tactics().engagement().name(),
												"reason", actor.tactics().waitingReason(),
												"attacked", attacked.contains(actor.getUUID()),
												"firstAttackTick", motion.get(actor.getUUID()).firstAttackAge));
									}
									require(attacked.size() == count, "Missing group turns " + attacked.size()
											+ "/" + count);
									return true;
								}, 820 + (count - 2) * 160));
					}
				}
			}

			// A non-empty case filter keeps only stages whose name contains it, so "cero_aim"
			// would run just the aiming cases.
			var filter = System.getProperty("bleachcraft.duoAuditCase", "");
			if (!filter.isEmpty()) {
				stages.removeIf(item -> !item.name.contains(filter));
			}
			begin = level.getGameTime();
		}

		/**
		 * Serialises the entity and loads the data into a fresh instance created with the LOAD
		 * reason. The result is not added to any level; callers add or discard it.
		 */
		NeutralHollowEntity reload(NeutralHollowEntity source) {
			var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			source.saveWithoutId(output);
			var restored = (NeutralHollowEntity) source.getType().create(level, EntitySpawnReason.LOAD);
			require(restored != null, "Reload entity factory");
			restored
					.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
			return restored;
		}

		/**
		 * A survival fake player with 2000 health and no gravity, registered with the player list
		 * and the level like a joined player, at the current origin. Any earlier player object is
		 * left alone, so callers remove it first when replacing it.
		 */
		void createPlayer() {
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DuoCombatQa"));
			player.setGameMode(GameType.SURVIVAL);
			player.setNoGravity(true);
			player.setInvulnerable(false);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2000D);
			player.setHealth(2000F);
			player.setPos(origin);
			// Registering the UUID lets player-list lookups find the fake player, and the info
			// packet lets connected clients see it.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			server.getPlayerList()
					.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			spawned.add(player);
		}

		boolean sawCombined;

		/**
		 * Set when a guard or parry has begun; the interrupt case reuses it to mark the cancel as
		 * done.
		 */
		boolean guardStarted;

		boolean ceroStarted;

		int concurrentPunchTicks;

		int concurrentCeroTicks;

		int ceroFireTicks;

		/**
		 * Stage age of the first CERO_FIRE tick, or -1 before firing.
		 */
		int ceroFireAge;

		/**
		 * Player health baseline for the current stage, read by the damage checks.
		 */
		float health;

		int hits;

		/**
		 * Player health at the previous observeBeamContacts call.
		 */
		float beamHealth;

		float beamMaxDamage;

		/**
		 * Puts the shared fixture back to a neutral state before each setup: removes Bawas,
		 * restored blocks, the second player and all actors, clears per-stage flags and counters,
		 * and heals and recentres the player. Cero-specific fields are left for each setup to set.
		 */
		void reset() {
			beamMaxDamage = 0F;
			for (var bawa : bawas()) {
				bawa.discard();
			}
			// Fixture blocks go back to their saved states before the actors are discarded.
			// Because fixtureBlock keeps only the first state, overlapping placements still
			// restore the state from before the stage.
			obstacles.forEach((position, state) -> level.setBlock(position, state, 2));
			obstacles.clear();
			motion.clear();
			concurrentCeroTicks = 0;
			concurrentPunchTicks = 0;
			preparationOverlaps = 0;
			// The second player exists only in separate_player_encounters and is removed from the
			// player list as well as the level.
			if (secondPlayer != null) {
				server.getPlayerList().getPlayersByUUID().remove(secondPlayer.getUUID());
				secondPlayer.level().removePlayerImmediately(secondPlayer, Entity.RemovalReason.DISCARDED);
				secondPlayer = null;
			}
			for (var mob : actors) {
				if (!mob.isRemoved()) {
					mob.discard();
				}
			}
			actors.clear();
			phases.clear();
			attacked.clear();
			rangedActors.clear();
			initial.clear();
			guardStarted = false;
			sawCombined = false;
			sawArmor = false;
			// Control effects, guard state and held attack input are cleared so one stage's
			// defence or M1 state cannot leak into the next.
			CombatControlService.clearAll(player);
			WeaponGuardService.resetRuntimeState(player);
			MeleeCombatService.handleInput(player, false);
			player.setHealth(2000F);
			holdPlayer(origin);
		}

		/**
		 * Living Bawas within 80 blocks of the origin on each axis.
		 */
		List<BawaBawaEntity> bawas() {
			return level.getEntitiesOfClass(BawaBawaEntity.class, new AABB(origin, origin).inflate(80D),
					Entity::isAlive);
		}

		/**
		 * The UUID is derived from the world seed, the stage name and the actor's index, and the
		 * random source is seeded the same way. A given stage therefore spawns the same identities
		 * each run on the same seed. The actor's chunk is force-loaded so it keeps ticking.
		 */
		NeutralHollowEntity spawn(boolean pesche, Vec3 position) {
			var mob = (NeutralHollowEntity) (pesche ? BleachEntities.HOLLOW_PESCHE.get()
					: BleachEntities.HOLLOW_DONDOCHAKKA.get()).create(level, EntitySpawnReason.COMMAND);
			require(mob != null, "Entity factory");
			mob.setUUID(UUID.nameUUIDFromBytes((level.getSeed() + ":" + (stage == null ? "setup"
					: stage.name) + ":" + actors.size()).getBytes(StandardCharsets.UTF_8)));
			// Each index offsets the seed by 991, so the first two actors get seed and seed + 991.
			mob.getRandom().setSeed(level.getSeed() + actors.size() * 991L);
			mob.setPos(position);
			mob.setYRot(0F);
			mob.setOnGround(true);
			mob.setCustomName(Component.literal("Duo QA " + mob.getDefinition().displayName()));
			level.addFreshEntity(mob);
			actors.add(mob);
			spawned.add(mob);
			initial.put(mob.getUUID(), position);
			// Shifting the block coordinate right by 4 gives the chunk index; block x 94 is in
			// chunk 5.
			int cx = mob.blockPosition().getX() >> 4;
			int cz = mob.blockPosition().getZ() >> 4;
			level.setChunkForced(cx, cz, true);
			return mob;
		}

		void provokeAll() {
			for (var mob : actors) {
				mob.provokeFromPartner(player);
			}
		}

		// Schedules the pair's combined Cero for the next tick inside a long ranged phase.
		void prepareCombinedAudit() {
			var coordinator = NeutralDuoCoordinator.in(level);
			// The coordinator is ticked for the first actor before the pair lookup, and require
			// ends the stage if no pair comes back. The combined Cero is then due next tick inside
			// a 1000-tick ranged phase.
			coordinator.tick(actors.getFirst());
			var pair = coordinator.pair(actors.getFirst());
			require(pair != null, "Combined fixture pair missing");
			pair.nextCombined = level.getGameTime() + 1L;
			pair.phase = NeutralDuoCoordinator.Phase.RANGED;
			pair.phaseUntil = level.getGameTime() + 1000L;
		}

		/**
		 * Pins the player each tick: zero velocity, on ground, fall distance cleared, and
		 * invulnerability ticks set to zero so every pulse or punch registers instead of falling
		 * inside the post-hit immunity window.
		 */
		void holdPlayer(Vec3 position) {
			player.setPos(position);
			player.setDeltaMovement(Vec3.ZERO);
			player.setOnGround(true);
			player.invulnerableTime = 0;
			player.resetFallDistance();
		}

		/**
		 * Turns the player's body and head toward the actor with level pitch, so guards and
		 * attacks aim at it.
		 */
		void facePlayer(NeutralHollowEntity mob) {
			float yaw = FishboneCombatReach.facing(player.position(), mob.position());
			player.setYRot(yaw);
			player.setYHeadRot(yaw);
			player.setXRot(0F);
		}

		/**
		 * Gives the player a drawn Asauchi as a Shinigami in battle mode, in the main hand, the
		 * stored weapon slot and the draw-state manager, then syncs the variables. Separate copies
		 * of the stack are handed to each owner.
		 */
		void equip() {
			var weapon = new ItemStack(BleachItems.ASAUCHI.get());
			var vars = BleachcraftModVariables.get(player);
			vars.Race = "Shinigami";
			vars.BattleMode = true;
			vars.WeaponSheathed = false;
			player.setItemSlot(EquipmentSlot.MAINHAND, weapon.copy());
			var inventory = BleachInventoryStorage.loadOrCreate(player);
			inventory.setWeaponSlot(weapon.copy());
			BleachInventoryStorage.save(player, inventory);
			WeaponDrawStateManager.setDrawn(player.getUUID(), weapon.copy(), player.getInventory().getSelectedSlot());
			vars.syncPlayerVariables(player);
		}

		/**
		 * Moves the run to a generated dimension: finds a pursuit scene with probe entities of
		 * both species, moves the origin to its target, recreates the player there and spawns the
		 * group without editing terrain.
		 */
		void generated(String biome, int count) {
			reset();
			var dimension = biome.startsWith("hueco_") ? "hueco_mundo" : "soul_society";
			var next = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.fromNamespaceAndPath("bleachcraft", dimension)));
			require(next != null, "Dimension missing");
			// level stays on this dimension for the rest of the run, while finish restores the
			// saved blocks through server.overworld().
			level = next;
			var heavy = BleachEntities.HOLLOW_DONDOCHAKKA.get()
				.create(level, EntitySpawnReason.COMMAND);
			var light = BleachEntities.HOLLOW_PESCHE.get()
				.create(level, EntitySpawnReason.COMMAND);
			require(heavy != null && light != null, "Probes");
			// The probes are created only to support discovery and are never added to the level.
			var scene = GeneratedPursuitScenes.discover(level, biome, List.of(light, heavy), count);
			origin = scene.target();
			// The old player is removed from its own level before a new one is created in the new
			// level at the scene origin.
			server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
			player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			createPlayer();
			for (int i = 0; i < count; i++) {
				spawn(i % 2 == 0, scene.spawns().get(i));
			}
			provokeAll();
			trace.add(Map.of(
					"biome", biome,
					"seed", level.getSeed(),
					"coordinates", origin.toString(),
					"spawns", scene.spawns().toString(),
					"terrainModified", false));
		}

		/**
		 * On a tick with no current stage, polls the next stage, runs its setup and records the
		 * start, without observing; an empty queue finishes the run. On later ticks it checks the
		 * timeout, samples motion, then observes.
		 */
		void tick() {
			if (stage == null) {
				stage = stages.poll();
				if (stage == null) {
					finish(null);
					return;
				}
				BleachcraftMod.LOGGER.info("Duo audit starting {}", stage.name);
				stage.setup.run();
				started = level.getGameTime();
				return;
			}
			// Age is game ticks since setup; the first observe call happens on the following tick.
			int age = (int) (level.getGameTime() - started);
			// The limit is inclusive, so a stage may still pass on the tick whose age equals the
			// limit.
			require(age <= stage.limit, "Timeout " + stage.name);
			auditMotion(age);
			// On a pass, the stage is recorded with a summary row, and the next tick starts the
			// next stage.
			if (stage.observe.test(age)) {
				checks.add(stage.name);
				trace.add(Map.of("case", stage.name, "ticks", age, "clips",
						phases.toString(), "combined", sawCombined, "attackingMembers", attacked.size(),
						"overlappingPreparationTicks", preparationOverlaps,
						"concurrentPunchTicks", concurrentPunchTicks,
						"concurrentCeroTicks", concurrentCeroTicks));
				stage = null;
			}
		}

		/**
		 * True for the three phases of a normal Cero cast; combined actions are told apart by
		 * callers.
		 */
		boolean isOrdinaryCero(NeutralHollowEntity actor) {
			return switch (actor.combatAction()) {
				case CERO_START, CERO_CHARGE, CERO_FIRE -> true;
				default -> false;
			};
		}

		/**
		 * Treats every drop in player health since the last call as one beam contact at the
		 * current game time, and records the largest drop. Callers call it each tick so that one
		 * pulse produces one contact.
		 */
		void observeBeamContacts() {
			float current = player.getHealth();
			if (current < beamHealth) {
				beamMaxDamage = Math.max(beamMaxDamage, beamHealth - current);
				long now = level.getGameTime();
				if (!beamContacts.isEmpty()) {
					// Contacts must be at least 14 ticks apart; contacts at 1000 and 1013 would
					// throw.
					require(now - beamContacts.getLast() >= 14L, "Repeated Cero violated escape window");
				}
				beamContacts.add(now);
			}
			beamHealth = current;
		}

		/**
		 * Records per-actor movement, heading changes, attack counts, contacts and ready delays
		 * each tick, and checks shared contact spacing and ready-to-start delay. It runs only for
		 * fluid_, generated_ and assist_ stages.
		 */
		void auditMotion(int age) {
			if (!stage.name.startsWith("fluid_") && !stage.name.startsWith("generated_")
					&& !stage.name.startsWith("assist_")) {
				return;
			}
			// Concurrency is counted only with exactly two actors in the same positive duo
			// sequence and neither in a combined action.
			if (actors.size() == 2) {
				var first = actors.getFirst();
				var last = actors.getLast();
				if (first.duoSequence() > 0 && first.duoSequence() == last.duoSequence()
						&& !first.combinedAction() && !last.combinedAction()) {
					if (first.combatAction() == NeutralHollowEntity.Action.PUNCH
							&& last.combatAction() == NeutralHollowEntity.Action.PUNCH) {
						concurrentPunchTicks++;
					}
					if (isOrdinaryCero(first) && isOrdinaryCero(last)) {
						concurrentCeroTicks++;
					}
				}
			}
			for (var actor : actors) {
				var sample = motion.computeIfAbsent(actor.getUUID(), ignored -> new MotionAudit());
				boolean armor = actor.armoredAction();
				// Armor starts count rising edges, so a breakout that stays armored for many ticks
				// counts once.
				if (armor && !sample.wasArmored) {
					sample.armorStarts++;
				}
				sample.wasArmored = armor;
				// An actor preparing its action, a punch before its contact tick or a non-combined
				// Cero startup, counts an overlap when its partner in the same sequence is still
				// in recovery movement.
				if ((actor.combatAction() == NeutralHollowEntity.Action.PUNCH
						&& level.getGameTime() < actor.contactTick()
						|| actor.combatAction() == NeutralHollowEntity.Action.CERO_START
								&& !actor.combinedAction())
						&& actor.duoSequence() > 0) {
					var partner = NeutralDuoCoordinator.in(level).partner(actor);
					if (partner != null && partner.duoSequence() == actor.duoSequence()
							&& partner.inCombatAction() && partner.movementPolicy()
									== DuoActionClock.Movement.RECOVER) {
						preparationOverlaps++;
					}
				}
				// Movement and heading are compared with last tick's sample, skipped on an actor's
				// first sampled tick.
				if (sample.previous != null) {
					double distance = actor.position().subtract(sample.previous).horizontalDistance();
					sample.travel += distance;
					float turn = Mth.wrapDegrees(actor.getYRot() - sample.heading);
					// A reversal needs real motion (over 0.015 blocks per tick), a turn over 3
					// degrees opposite in sign to the last significant turn, and more than 6 ticks
					// since the previous reversal. A +5 turn followed by −4 counts once.
					if (distance > 0.015D && Math.abs(turn) > 3F && Math.abs(sample.change) > 3F
							&& Math.signum(turn) != Math.signum(sample.change) && age - sample.lastReversal > 6L) {
						sample.reversals++;
						sample.lastReversal = age;
					}
					if (Math.abs(turn) > 3F) {
						sample.change = turn;
					}
					var policy = actor.movementPolicy();
					boolean routing = policy == DuoActionClock.Movement.APPROACH
						|| policy == DuoActionClock.Movement.POSITION
						|| policy == DuoActionClock.Movement.RECOVER;
					// Route reversals use the same rule, but only while the actor was routing on
					// both this tick and the last.
					if (routing && sample.routing) {
						if (distance > 0.015D && Math.abs(turn) > 3F && Math.abs(sample.routeChange) > 3F
							&& Math.signum(turn) != Math.signum(sample.routeChange)
							&& age - sample.lastRouteReversal > 6L) {
							sample.routeReversals++;
							sample.lastRouteReversal = age;
						}
						if (Math.abs(turn) > 3F) {
							sample.routeChange = turn;
						}
					} else {
						// Leaving a routing policy forgets the last route heading change.
						sample.routeChange = 0F;
					}
					sample.routing = routing;
					// Braced, stopped or movement-locked actors are meant to stand still.
					var deliberate = actor.movementPolicy()
							== DuoActionClock.Movement.BRACE
							|| actor.movementPolicy()
									== DuoActionClock.Movement.STOP
							|| CombatControlService.isMovementLocked(actor);
					// Motion below 0.008 blocks per tick outside a deliberate stop extends the
					// stationary streak; any other tick resets it to zero.
					sample.stationary = distance < 0.008D && !deliberate ? sample.stationary + 1 : 0;
					sample.maxStationary = Math.max(sample.maxStationary, sample.stationary);
				}
				// A punch is counted once per new animation sequence, however many ticks it lasts.
				if (actor.combatAction() == NeutralHollowEntity.Action.PUNCH
						&& actor.animationSequence() != sample.lastPunchSequence) {
					sample.lastPunchSequence = actor.animationSequence();
					sample.punchAttempts++;
				}
				if (actor.combatAction() == NeutralHollowEntity.Action.CERO_START && !actor.armoredAction()
						&& !actor.combinedAction() && actor.animationSequence() != sample.lastCeroSequence) {
					sample.lastCeroSequence = actor.animationSequence();
					sample.ordinaryCeros++;
				}
				// A new positive resolved-contact time counts as one contact for this actor.
				long contact = actor.lastResolvedContact();
				if (contact > 0L && contact != sample.lastContact) {
					sample.contacts++;
					if (sample.firstContactAge < 0) {
						sample.firstContactAge = age;
					}
					if (actor.combatAction() == NeutralHollowEntity.Action.PUNCH) {
						sample.punchContacts++;
						// previous still holds last tick's position here, so a punch counts as
						// moving if the actor moved over 0.025 blocks on this tick.
						if (sample.previous != null
								&& actor.position().subtract(sample.previous).horizontalDistance() > 0.025D) {
							sample.movingPunchContacts++;
						}
					}
					// Contacts from different actors must be at least 14 ticks apart. Actors with
					// no contact yet still hold Long.MIN_VALUE and are excluded by the
					// non-positive guard.
					long last = motion.values().stream().filter(other -> other != sample)
							.mapToLong(other -> other.lastContact).max().orElse(Long.MIN_VALUE);
					require(last <= 0L || contact - last >= 14L,
							"Overlapping duo contacts " + (contact - last));
					sample.lastContact = contact;
				}
				boolean began = actor.combatAction() == NeutralHollowEntity.Action.PUNCH
						|| actor.combatAction() == NeutralHollowEntity.Action.CERO_START;
				if (began && sample.firstAttackAge < 0) {
					sample.firstAttackAge = age;
				}
				// readySince is cleared on the first attacking tick, so each attack's delay is
				// measured once. The walking and melee-pressure stages record the delay but skip
				// the two-tick limit.
				if (began && sample.readySince >= 0L) {
					int delay = (int) (actor.animationStartTick() - sample.readySince);
					sample.maxReadyDelay = Math.max(sample.maxReadyDelay, delay);
					require(stage.name.startsWith("fluid_walking_")
							|| stage.name.startsWith("fluid_melee_pressure_") || delay <= 2,
							"Ready action delayed " + delay + " actor=" + actor.getDefinition()
									+ " position=" + actor.position()
									+ " reason=" + actor.tactics().waitingReason());
					sample.readySince = -1L;
				} else if (actor.combatAction() == NeutralHollowEntity.Action.IDLE
						&& actor.getTarget() != null
						&& !NeutralDuoCoordinator.in(level).waitTurn(actor)
						&& actor.eligibleAttack()
						&& actor.tactics().reservationStatus(actor, actor.getTarget())
						== AttackReservations.Status.AVAILABLE
						&& !actor.tactics().waitingReason().equals("BREAKOUT")) {
					// The earliest ready tick is kept while the actor stays ready, so the delay
					// covers the whole wait.
					if (sample.readySince < 0L) {
						sample.readySince = level.getGameTime();
					}
				} else {
					sample.readySince = -1L;
				}
				sample.previous = actor.position();
				sample.heading = actor.getYRot();
				// Every 80 ticks of age, a snapshot row per actor goes into the trace.
				if (age % 80 == 0) {
					trace.add(Map.of("case", stage.name, "actor", actor.getDefinition().displayName(),
							"position", actor.position().toString(), "travel", sample.travel,
							"headingReversals", sample.reversals, "routeHeadingReversals", sample.routeReversals,
							"maxUnbracedStationaryTicks", sample.maxStationary,
							"maxReadyStartDelayTicks", sample.maxReadyDelay,
							"phase", actor.combatAction().name(), "reason", actor.tactics().waitingReason()));
				}
			}
		}

		/**
		 * Only benchmark stages are timed, and the first 100 ticks of each are skipped, so a
		 * 420-tick benchmark records about 320 samples.
		 */
		void measureTick(long nanos) {
			if (stage != null && stage.name.startsWith("benchmark_")
					&& level.getGameTime() - started > 100L) {
				tickTimes.computeIfAbsent(stage.name, ignored -> new ArrayList<>()).add(nanos);
			}
		}

		void obstacle(BlockPos position) {
			fixtureBlock(position, Blocks.STONE);
		}

		/**
		 * putIfAbsent keeps the state from before the stage, so placing over an existing fixture
		 * block still restores the original.
		 */
		void fixtureBlock(BlockPos position, Block block) {
			obstacles.putIfAbsent(position, level.getBlockState(position));
			level.setBlock(position, block.defaultBlockState(), 2);
		}

		void fail(Throwable error) {
			// Generated-terrain and melee-pressure cases record their failure and move on to
			// the next stage; any other failure ends the run.
			if (stage != null && (stage.name.startsWith("generated_") || stage.name.startsWith("fluid_melee_pressure_"))) {
				failures.add(Map.of("case", stage.name, "error", error.toString()));
				BleachcraftMod.LOGGER.warn("Duo terrain audit failed {}: {}", stage.name, error.toString());
				// Clearing the stage lets the next tick poll the next stage, whose setup resets
				// the fixture.
				stage = null;
			} else {
				finish(error);
			}
		}

		/**
		 * Ends the run with or without an error: builds the report, writes it as pretty-printed
		 * JSON, discards spawned entities, restores the saved overworld blocks and optionally
		 * halts the server.
		 */
		void finish(Throwable error) {
			active = null;
			var report = new LinkedHashMap<String, Object>();
			// The run passes only if nothing ended it and no stage recorded a failure.
			report.put("status", error == null && failures.isEmpty() ? "passed" : "failed");
			report.put("failures", failures);
			report.put("seed", server.overworld().getSeed());
			report.put("checks", checks);
			report.put("trace", trace);
			var performance = new LinkedHashMap<String, Object>();
			tickTimes.forEach((name, times) -> {
				var sorted = new ArrayList<>(times);
				Collections.sort(sorted);
				int sustained = 0;
				int run = 0;
				// The longest run of consecutive ticks over 50 ms, the 20-ticks-per-second budget,
				// is read from the unsorted list so the real tick order is kept.
				for (long value : times) {
					run = value > 50_000_000L ? run + 1 : 0;
					sustained = Math.max(sustained, run);
				}
				// The median is at index size/2 and the 95th percentile at floor((size − 1) ×
				// 0.95); with 320 samples these are indices 160 and 303.
				if (!sorted.isEmpty()) {
					performance.put(name, Map.of("samples", sorted.size(),
					"medianMs", sorted.get(sorted.size() / 2) / 1_000_000D,
					"p95Ms", sorted.get((int) Math.floor((sorted.size() - 1) * 0.95D)) / 1_000_000D,
					"maxMs", sorted.getLast() / 1_000_000D,
					"consecutiveOver50ms", sustained));
				}
			});
			report.put("performance", performance);
			if (error != null) {
				report.put("failure", error.toString());
				report.put("stage", stage == null ? "setup" : stage.name);
				error.printStackTrace();
			}
			try {
				// The output path comes from the bleachcraft.duoAuditOutput property; any error
				// while writing is printed, and cleanup still runs afterwards.
				var output = Path.of(System.getProperty("bleachcraft.duoAuditOutput"));
				if (output.getParent() != null) {
					Files.createDirectories(output.getParent());
				}
				Files.writeString(output,
						new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception failure) {
				failure.printStackTrace();
			}
			for (var entity : spawned) {
				if (!entity.isRemoved()) {
					entity.discard();
				}
			}
			// The fixture area was captured in the overworld, so it is restored there even when
			// the run ended in another dimension.
			original.forEach((pos, state) -> server.overworld().setBlock(pos, state, 2));
			if (Boolean.getBoolean("bleachcraft.duoAuditStop")) {
				server.halt(false);
			}
		}
	}

	/**
	 * Throws IllegalStateException with the detail; the tick handler catches it and passes it to
	 * fail.
	 */
	private static void require(boolean value, String detail) {
		if (!value) {
			throw new IllegalStateException(detail);
		}
	}
}
