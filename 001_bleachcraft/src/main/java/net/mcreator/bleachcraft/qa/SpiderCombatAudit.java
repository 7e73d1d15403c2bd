/*
 * A server-side combat audit for the spider hollow that runs only when the system property
 * bleachcraft.spiderAudit is true. On server start it either begins at once or, in client audit
 * mode, waits until a real player has been online for a while. A Run then flattens a stone arena
 * near the top of the overworld, creates a fake survival player whose packets go nowhere, and
 * queues named stages. Each server tick runs the current stage's check with its age in ticks. A
 * true result records a pass, a thrown exception records a failure and moves to the next stage,
 * and passing the stage limit throws. When the queue is empty, a JSON report is written, spawned
 * entities are removed, the arena blocks are restored, and the server optionally halts.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import io.netty.channel.ChannelFutureListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.BawaProjectileGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.control.NativeRepeatedDamage;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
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
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class SpiderCombatAudit {
	/**
	 * Run currently being ticked; null before the audit begins and again once finish clears it.
	 */
	private static Run active;
	/**
	 * Server held back in client audit mode until a player has joined; begin takes it and clears
	 * it.
	 */
	private static MinecraftServer pending;
	/**
	 * Counts only ticks that have a pending server and at least one online player, because the
	 * short-circuit in tick skips the increment otherwise; it is never reset.
	 */
	private static int join;
	/**
	 * Origin of the current stage, published at each stage start. Volatile, so a reader on another
	 * thread sees the latest stage's value rather than a stale one.
	 */
	private static volatile Vec3 captureOrigin = new Vec3(94.5, 307, 94.5);

	/**
	 * Returns the most recently published stage origin, or the fixed default before the first
	 * stage starts.
	 */
	public static Vec3 captureOrigin() {
		return captureOrigin;
	}

	/**
	 * Boolean.getBoolean is true only when the named system property holds "true", so the audit
	 * stays off unless it is asked for explicitly.
	 */
	@SubscribeEvent
	public static void start(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.spiderAudit"))
			return;
		if (Boolean.getBoolean("bleachcraft.spiderClientAudit"))
			pending = event.getServer();
		else
			begin(event.getServer());
	}

	/**
	 * A failure during arena setup goes straight to finish, so a failed report is still written,
	 * partial blocks are restored and active is cleared, instead of leaving a half-built run
	 * ticking.
	 */
	private static void begin(MinecraftServer server) {
		active = new Run(server);
		try {
			active.setup();
		} catch (Throwable error) {
			active.finish(error);
		}
	}

	/**
	 * Serves two roles: starting a delayed client-mode run, and advancing the active run once per
	 * server tick.
	 */
	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Example: a player joins, and on the 80th tick with someone online the run begins. That
		// tick returns early, so the first stage is polled on the following tick.
		if (pending != null && !pending.getPlayerList().getPlayers().isEmpty() && ++join >= 80) {
			MinecraftServer server = pending;
			pending = null;
			begin(server);
			return;
		}
		if (active != null) {
			try {
				active.tick();
			} catch (Throwable error) {
				// A throwing stage is recorded and dropped, so the next tick polls the next queued
				// stage instead of stopping the whole audit.
				active.failure(error);
			}
		}
	}

	/**
	 * setup runs once when the stage is polled. check receives the ticks elapsed since setup and
	 * returns true to pass. limit is the largest age allowed before tick throws a timeout.
	 */
	private record Stage(String name, Runnable setup, java.util.function.IntPredicate check, int limit) {
	}

	/**
	 * Holds the arena, the fake player, the spiders under test and the accumulating results for
	 * one audit. Per-stage fields are reset by reset or generated, while results persist until
	 * finish.
	 */
	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		Vec3 origin;
		ServerPlayer player;
		SpiderHollowEntity mob;
		/**
		 * Spiders belonging to the current stage. The first is usually mob, and all of them are
		 * discarded on the next reset.
		 */
		final List<SpiderHollowEntity> actors = new ArrayList<>();
		/**
		 * Every entity created during the run, including the fake players, so finish can remove
		 * them all.
		 */
		final List<Entity> spawned = new ArrayList<>();
		/**
		 * Arena blocks as they were before flattening, restored into the overworld by finish.
		 */
		final Map<BlockPos, BlockState> original = new HashMap<>();
		/**
		 * Blocks placed by a stage, mapped to their earlier state and restored by the next reset.
		 */
		final Map<BlockPos, BlockState> obstacles = new HashMap<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		final List<String> passed = new ArrayList<>();
		final List<Map<String, Object>> failures = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * Every animation clip seen on any actor during the current stage, filled by tick before
		 * each check.
		 */
		final Set<String> phases = new java.util.HashSet<>();
		/**
		 * UUIDs of actors seen in an attacking clip during the current stage.
		 */
		final Set<UUID> attackers = new java.util.HashSet<>();
		/**
		 * Current stage, or null between stages so the next tick polls the queue.
		 */
		Stage stage;
		long started;
		/**
		 * Whether the check has already launched its scripted attack; checks use it to run launch
		 * code only once.
		 */
		boolean initiated;
		/**
		 * Latches that turn true once armor, a pin or a parry outcome has been seen in the stage,
		 * and are cleared by reset.
		 */
		boolean sawArmor, sawPin, sawParry;
		/**
		 * Stage age at which the scripted attack was accepted; checks time their defenses from
		 * here.
		 */
		int actionTick;
		int armorActivations;
		/**
		 * Baseline player health that damage checks compare against, normally 2000 after reset.
		 */
		float health;
		Vec3 initial;

		/**
		 * origin.y is 12 blocks below the build ceiling and whole-numbered, and x and z sit at
		 * block centers, so the arena floor computations line up with block coordinates.
		 */
		Run(MinecraftServer server) {
			this.server = server;
			level = server.overworld();
			origin = new Vec3(94.5, level.getMaxY() - 12, 94.5);
		}

		void setup() {
			// Flatten the fixture area into a stone floor with open air above, remembering the original blocks
			for (int x = 72; x <= 116; x++)
				for (int z = 72; z <= 116; z++)
					for (int y = (int) origin.y - 1; y <= origin.y + 6; y++) {
						BlockPos pos = new BlockPos(x, y, z);
						// Only block states are remembered, so replacing a block entity would lose
						// its contents. Setup therefore refuses to touch any position that holds
						// one.
						require(level.getBlockEntity(pos) == null, "Fixture storage");
						original.put(pos, level.getBlockState(pos));
						// Builds a 45 by 45 column area (x and z from 72 to 116). Only the layer
						// just below origin becomes stone, and the seven layers from origin.y to
						// origin.y+6 are cleared to air.
						level.setBlock(pos, (y == origin.y - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
					}
			// The player must exist before stages run, because every stage lambda refers to it.
			createPlayer();
			// Queues a walk stage at 2.0 and a run stage at 5.5 blocks per second. With AI off,
			// each check drives the move control by hand toward a point 36 blocks ahead with
			// forward input 0.98.
			for (boolean run : List.of(false, true))
				stages.add(new Stage("authored_ground_speed_" + (run ? "run" : "walk"), () -> {
					reset(18);
					mob.setNoAi(true);
					mob.setTarget(null);
					initial = mob.position();
				}, age -> {
					@SuppressWarnings("unchecked")
                    var control = (SmoothGroundMoveControl<?>) mob.getMoveControl();
					double speed = run ? 5.5 : 2.0;
					control.combatStep(initial.add(0, 0, 36), 0, speed / 2);
					control.tick();
					mob.travel(new Vec3(0, 0, 0.98));
					// Re-measuring from age 10 leaves the acceleration ticks out of the distance
					// measured later.
					if (age == 10)
						initial = mob.position();
					if (age < 60)
						return false;
					// From age 10 to 60 is 50 ticks, which is 2.5 seconds at 20 ticks per second.
					// So the walk must cover 5.0 and the run 13.75 blocks, each within 0.25.
					double distance = mob.position().subtract(initial).horizontalDistance();
					require(Math.abs(distance - speed * 2.5) < 0.25, "Authored gait speed mismatch " + distance + " expected " + speed * 2.5);
					return true;
				}, 70));
			// The player is held 3 blocks away for 240 ticks and must have lost health, with at
			// least one stab clip seen.
			stages.add(new Stage("native_standing_stabs", () -> reset(3), age -> {
				hold(origin);
				if (age < 240)
					return false;
				require(player.getHealth() < health, "Stabs never contacted stationary player");
				require(phases.contains("stab_left") || phases.contains("stab_right"), "No stabs");
				return true;
			}, 250));
			stages.add(new Stage("native_moving_stabs", () -> reset(5), age -> {
				// The player sways ±1.2 blocks along x. sin(age*0.025) repeats about every 251
				// ticks, so the 300-tick run covers a little more than one full sway.
				hold(origin.add(Math.sin(age * 0.025) * 1.2, 0, 0));
				if (age < 300)
					return false;
				require(player.getHealth() < health, "Moving stabs never connected");
				return true;
			}, 310));
			// Each defense gets its own stage. With AI off the stab is forced through auditAttack,
			// retrying every tick until accepted, and then AI is switched back on.
			for (String defense : List.of("windup", "commitment", "budget", "parry", "sever")) {
				stages.add(new Stage("flow_stab_" + defense, () -> {
					reset(3);
						mob.setNoAi(true);
				}, age -> {
					hold(origin);
					if (!initiated) {
						if (!mob.auditAttack("stab_left"))
							return false;
						mob.setNoAi(false);
						initiated = true;
						actionTick = age;
						return false;
					}
					int t = age - actionTick;
					// The windup case is probed 4 ticks after the stab starts. The other cases
					// wait 7 ticks, until the strike is committed.
					if (t < (defense.equals("windup") ? 4 : 7))
						return false;
					int sequence = mob.animationSequence();
					float before = mob.getHealth();
					if (defense.equals("parry")) {
						// A parry must drop the committed stab and its control immunity
						// immediately.
						mob.onAttackDefended(true);
						require(!mob.rejectsCombatControl() && !mob.animationClip().startsWith("stab_"), "Parry retained committed strike");
						return true;
					}
					if (defense.equals("sever")) {
						// 18 damage matches a full limb's health (every limb reads 18 after
						// reset), so this hit severs limb 1.
						mob.invulnerableTime = 0;
						mob.hurtLimb(level, level.damageSources().playerAttack(player), 18, 1);
						require(mob.missingMask() != 0 && !mob.rejectsCombatControl(), "Sever did not cancel commitment protection");
						return true;
					}
					// Clearing the vanilla hurt cooldown lets this hit register even if the spider
					// was hurt recently.
					mob.invulnerableTime = 0;
					require(mob.hurtServer(level, level.damageSources().playerAttack(player),
							defense.equals("budget") ? 12 : 4), "Flow damage rejected");
					require(mob.getHealth() < before, "Commitment prevented damage");
					// A committed strike must take the damage but keep its animation sequence and
					// its immunity. A movement-locking hitstun request must then fail to lock it.
					if (defense.equals("commitment")) {
						require(mob.animationSequence() == sequence && mob.rejectsCombatControl(),
								"Ordinary hit interrupted committed stab");
						CombatControlService.apply(player, mob,
								CombatControlRequest.hitstun(6).lockMovement(true)
										.source("qa_flow_pressure").build());
						require(!CombatControlService.isMovementLocked(mob), "Committed strike accepted ordinary hitstun");
					} else
						require(mob.animationSequence() != sequence && !mob.rejectsCombatControl(),
								"Vulnerable/broken strike survived interruption");
					return true;
				}, 40));
			}
			stages.add(new Stage("flow_continuous_pursuit", () -> reset(5), age -> {
				// The player weaves ±3 blocks sideways and backs off along z, reaching the 9-block
				// cap around age 257. More than 8 health must be lost by age 360.
				hold(origin.add(Math.sin(age * 0.045) * 3, 0, Math.min(9, age * 0.035)));
				if (age < 360)
					return false;
				require(player.getHealth() < health - 8, "Spider did not maintain moving pressure");
				require(phases.stream().anyMatch(c -> c.startsWith("stab_")), "No moving stab actions");
				return true;
			}, 370));
			// Three clips times four stances make 12 stages. step raises the player 0.5 blocks,
			// and moving jitters it ±0.12 blocks along x.
			for (String clip : List.of("stab_left", "stab_right", "stab_both"))
				for (String stance : List.of("standing", "crouching", "step", "moving"))
					stages.add(new Stage("regression_contact_" + clip + "_" + stance, () -> {
						reset(3);
						mob.setNoAi(true);
						player.setPose(stance.equals("crouching") ? Pose.CROUCHING : Pose.STANDING);
					}, age -> {
						Vec3 point = origin.add(stance.equals("moving") ? Math.sin(age * 0.3) * 0.12 : 0,
								stance.equals("step") ? 0.5 : 0, 0);
						hold(point);
						if (!initiated) {
							if (!mob.auditAttack(clip))
								return false;
							mob.setNoAi(false);
							initiated = true;
							actionTick = age;
							// Health is re-baselined at launch, so only the damage from this one
							// attack is measured.
							health = player.getHealth();
						}
						if (age - actionTick < 17)
							return false;
						// Exact equality expects 7 for stab_both and 4 for single stabs. A missed
						// contact and a double hit both fail.
						require(player.getHealth() == health - (clip.equals("stab_both") ? 7 : 4),
								"Authored " + clip + " contact failed or duplicated against " + stance
										+ ": loss=" + (health - player.getHealth()));
						// The player object is shared by all stages, so the pose is put back to
						// standing before the next stage begins.
						player.setPose(Pose.STANDING);
						return true;
					}, 35));
			// Real melee input is fed each tick from 2.5 blocks in +z of the spider until breakout
			// armor shows. The player then stays at that spot with input released while the
			// spider's counterattack plays out over 75 ticks.
			stages.add(new Stage("starter_m1_pressure_breakout", () -> {
				reset(2.5);
				equip();
			}, age -> {
				if (!sawArmor) {
					hold(mob.position().add(0, 0, 2.5));
					face();
					MeleeCombatService.handleInput(player, true);
					MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				} else {
					hold(initial);
					MeleeCombatService.handleInput(player, false);
				}
				if (mob.breakoutActive() && !sawArmor) {
					sawArmor = true;
					actionTick = age;
					initial = player.position();
				}
				require(mob.isAlive(), "Starter killed spider without visible breakout");
				if (!sawArmor) return false;
				if (age - actionTick < 75) return false;
				// The armored action passes if it was either a full rush (start, loop and end all
				// seen) or a stab that took at least 4 health.
				require((phases.contains("rush_start") && phases.contains("rush_loop")
					&& phases.contains("rush_end"))
					|| ((phases.contains("stab_left") || phases.contains("stab_right"))
						&& player.getHealth() <= health - 4),
					"M1 armor activated without a completed damaging attack: " + phases);
				require(!mob.breakoutActive(), "M1 breakout retained emergency ownership after recovery");
				return true;
			}, 340));
			stages.add(new Stage("flow_starter_repeated_breakouts", () -> {
				reset(2.5);
				equip();
				armorActivations = 0;
			}, age -> {
				// armorActivations counts rising edges of breakoutActive: it increments only when
				// armor is active now but was not on the previous tick.
				boolean protectedAction = mob.breakoutActive();
				if (protectedAction && !sawArmor) armorActivations++;
				sawArmor = protectedAction;
				hold(mob.position().add(0, 0, 2.5));
				face();
				// Attack input is released while armor is up, so the player only presses while the
				// spider is vulnerable.
				MeleeCombatService.handleInput(player, !protectedAction);
				MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				require(mob.isAlive(), "Starter killed spider before repeated armored counterplay");
				// The stage passes only after at least two armored actions have ended and the
				// spider is back in combat_idle.
				if (armorActivations >= 2 && !mob.breakoutActive()
					&& mob.animationClip().equals("combat_idle")) {
					require(mob.getHealth() < 80, "Real starter hits did not build repeated pressure");
					trace.add(Map.of("case", stage.name, "armoredMoves", armorActivations,
						"health", mob.getHealth(), "mask", mob.missingMask(),
						"ticks", age));
					return true;
				}
				return false;
			}, 330));
			stages.add(new Stage("regression_pressure_across_sever", () -> {
				reset(3);
				mob.setNoAi(true);
			}, age -> {
				if (!initiated) {
					// At most seven 6-damage hits, stopping as soon as armor is pending. Each is
					// reported as a confirmed melee hit with a distinct marker: the first three on
					// limb 1 and the rest on limb 4.
					for (int hit = 0; hit < 7 && !mob.rejectsCombatControl(); hit++) {
						mob.invulnerableTime = 0;
						float before = mob.getHealth();
						require(mob.hurtServer(level, level.damageSources()
								.playerAttack(player), 6), "Confirmed sever-pressure damage rejected");
						mob.onConfirmedMeleeHit(player, 76_000L + hit, 5,
								before - mob.getHealth(), hit < 3 ? 1 : 4);
					}
					require(mob.missingMask() != 0, "Fixture never severed a leg");
					// Severing a leg during the pressure must not clear the pending armored
					// response.
					require(mob.rejectsCombatControl(), "Severing legs erased sustained M1 pressure before a legal armored stab");
					mob.setNoAi(false);
					initiated = true;
					actionTick = age;
				}
				hold(origin);
				sawArmor |= mob.rejectsCombatControl();
				if (age - actionTick < 70) return false;
				require(phases.contains("stab_left") || phases.contains("stab_right"),
					"Damaged breakout never visibly attacked");
				require(!mob.rejectsCombatControl(), "Damaged breakout armor leaked into recovery");
				return true;
			}, 90));
			stages.add(new Stage("mixed_player_pressure_survives_target_swaps", () -> {
				reset(3);
				mob.setNoAi(true);
			}, age -> {
				// Runs once at age 3. The second fake player is added to spawned, so finish
				// removes it.
				if (age < 3) return false;
				ServerPlayer second = new ServerPlayer(server, level,
					new com.mojang.authlib.GameProfile(UUID.randomUUID(), "SpiderPressureQa"),
					ClientInformation.createDefault());
				second.connection = new AuditConnection(server, second);
				second.setGameMode(GameType.SURVIVAL);
				second.setPos(origin.add(2, 0, 0));
				server.getPlayerList().getPlayersByUUID().put(second.getUUID(), second);
				level.addNewPlayer(second);
				second.connection.markClientLoaded();
				spawned.add(second);
				int swings;
				// The two players alternate 1-damage hits with distinct markers. Armor must arrive
				// within 10 hits, showing that pressure from both attackers adds up across target
				// changes.
				for (swings = 0; swings < 14 && !mob.rejectsCombatControl(); swings++) {
					ServerPlayer attacker = swings % 2 == 0 ? player : second;
					mob.invulnerableTime = 0;
					float before = mob.getHealth();
					require(mob.hurtServer(level, level.damageSources().playerAttack(attacker), 1),
						"Mixed-player damage rejected");
					mob.onConfirmedMeleeHit(attacker, 5_000L + swings, 7,
						before - mob.getHealth(), -1);
				}
				require(mob.rejectsCombatControl() && swings <= 10,
					"Target swaps erased confirmed pressure");
				mob.invulnerableTime = 0;
				// The hit comes from whichever player is not the current target, and the armor
				// must still be pending after it.
				ServerPlayer other = mob.getTarget() == player ? second : player;
				mob.hurtServer(level, level.damageSources().playerAttack(other), 1);
				require(mob.rejectsCombatControl(),
					"Incidental attacker canceled pending armor");
				return true;
			}, 12));
			stages.add(new Stage("limb_deduplication_and_persistence", () -> {
				reset(3);
				mob.setNoAi(true);
			}, age -> {
				if (age < 3)
					return false;
				mob.invulnerableTime = 0;
				float hp = mob.getHealth();
				// A point at the centre of region 0's first collider is mapped to a logical limb,
				// which the confirmed hits below are credited to.
				Vec3 point = mob.region(0).getFirst().center();
				int limb = mob.nearestLimb(point);
				require(limb >= 0, "Logical limb attribution");
				mob.hurtServer(level, level.damageSources().generic(), 4);
				float lost = hp - mob.getHealth();
				mob.onConfirmedMeleeHit(player, 991, 7, lost, limb);
				float limbHp = mob.limbHealth(limb);
				// The second call reuses marker 991. Neither limb health nor total health may
				// change, so each marker is applied at most once.
				mob.onConfirmedMeleeHit(player, 991, 7, 4, limb);
				require(mob.limbHealth(limb) == limbHp && mob.getHealth() == hp - lost, "Duplicate marker damage");
				mob.invulnerableTime = 0;
				mob.hurtLimb(level, level.damageSources().playerAttack(player), 18, limb);
				// A severed limb must set its bit in missingMask and leave no colliders in its
				// region.
				require((mob.missingMask() & (1 << limb)) != 0 && mob.region(limb).isEmpty(), "Sever collider remained");
				// A save and load round trip through NBT with problem reporting discarded. The
				// reloaded spider must keep the severed mask and the zero limb, and have no action
				// or grab in progress.
				TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
				mob.saveWithoutId(saved);
				SpiderHollowEntity restored = BleachEntities.HOLLOW_SPIDER.get().create(level, EntitySpawnReason.LOAD);
				restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
				require(restored.missingMask() == mob.missingMask() && restored.limbHealth(limb) == 0
						&& !restored.rejectsCombatControl() && !restored.isGrabActive(),
						"Reload regenerated limb/action");
				return true;
			}, 15));
			// Rush gets six defenses and pounce seven (only pounce has air_interrupt), giving 13
			// stages. Each launches the special from 7 blocks and then applies its defense at a
			// fixed tick.
			for (String attack : List.of("rush_start", "pounce_start"))
				for (String defense : attack.equals("pounce_start")
						? List.of("hit", "block", "parry", "dodge", "interrupt", "air_interrupt", "sever")
						: List.of("hit", "block", "parry", "dodge", "interrupt", "sever"))
					stages.add(new Stage(attack + "_" + defense, () -> {
						reset(7);
						equip();
						mob.setNoAi(true);
					}, age -> {
						if (!initiated) {
							hold(origin);
							if (!mob.auditAttack(attack))
								return false;
							mob.setNoAi(false);
							initiated = true;
							actionTick = age;
							health = player.getHealth();
						}
						int t = age - actionTick;
						// For dodge, the player jumps 7 blocks along x from tick 9 after launch.
						hold(defense.equals("dodge") && t >= 9 ? origin.add(7, 0, 0) : origin);
						face();
						if (defense.equals("block") && t == 1)
							WeaponGuardService.handleInput(player, true);
						// Parry and sever are timed per attack: parry at tick 25 for pounce and 21
						// for rush, sever at 19 for pounce and 13 for rush.
						if (defense.equals("parry") && t == (attack.equals("pounce_start") ? 25 : 21))
							WeaponGuardService.handleInput(player, true);
						if (defense.equals("interrupt") && t == 8 || defense.equals("air_interrupt") && t == 19)
							mob.onAttackDefended(true);
						if (defense.equals("sever") && t == (attack.equals("pounce_start") ? 19 : 13)) {
							mob.invulnerableTime = 0;
							mob.hurtLimb(level, level.damageSources().playerAttack(player), 18, 0);
						}
						sawPin |= mob.isGrabActive();
						sawParry |= mob.tactics().memory.outcome() == CombatMemory.Outcome.PARRY;
						// While the tactics memory reports a BLOCK outcome, the blocking player
						// must be free of hitstun on every tick.
						if (defense.equals("block") && mob.tactics().memory.outcome() == CombatMemory.Outcome.BLOCK)
							require(!CombatControlService.isControlled(player, CombatControlType.HITSTUN), "Chip block created hitstun");
						if (t < 100)
							return false;
						// After 100 ticks no grab may remain on either side. Then each defense's
						// expected outcome is checked against the latched flags.
						require(!mob.isGrabActive() && !ControlledGrabService.isHeld(player), "Pin lease leaked");
						if (defense.equals("hit")) {
							require(player.getHealth() < health, "Special missed stationary player");
							if (attack.equals("pounce_start"))
								require(sawPin, "Valid pounce never pinned");
						}
						if (defense.equals("parry"))
							require(sawParry && !sawPin, "Special did not resolve parry");
						if (defense.equals("block"))
							require(!sawPin, "Frontal block allowed pin");
						if (defense.equals("dodge") || defense.equals("interrupt")
								|| defense.equals("air_interrupt") || defense.equals("sever"))
							require(!sawPin, "Canceled flight captured player");
						return true;
					}, 160));
			// A stone wall 9 wide and 5 high, 2 blocks in -z of origin, sits between the player
			// and the spider 7 blocks away.
			stages.add(new Stage("rush_wall_obstruction", () -> {
				reset(7);
				for (int x1 = -4; x1 <= 4; x1++)
					for (int y1 = 0; y1 < 5; y1++)
						obstacle(BlockPos.containing(origin.add(x1, y1, -2)));
			}, age -> {
				hold(origin);
				if (!initiated) {
					// auditAttack is retried every tick until it accepts the rush.
					initiated = mob.auditAttack("rush_start");
					return false;
				}
				if (age < 75)
					return false;
				// Health is compared with the reset baseline, so any damage through the wall fails
				// the stage. The spider's box, shrunk by 0.02, must also be free of blocks.
				require(phases.contains("rush_end") && player.getHealth() == health,
						"Obstructed rush damaged through wall");
				require(level.noCollision(mob,
						mob.getBoundingBox().deflate(0.02)), "Rush penetrated terrain");
				return true;
			}, 100));
			stages.add(new Stage("pounce_low_ceiling", () -> {
				reset(7);
				// A stone ceiling at origin height +3, spanning 11 by 14 blocks over both the
				// player and the spider.
				for (int x1 = -5; x1 <= 5; x1++)
					for (int z1 = -10; z1 <= 3; z1++)
						obstacle(BlockPos.containing(origin.add(x1, 3, z1)));
			}, age -> {
				hold(origin);
				if (!initiated) {
					// The pounce must be refused on its first attempt. initiated is then set
					// anyway, so the refusal is tested exactly once.
					require(!mob.auditAttack("pounce_start"),
							"Pounce accepted obstructed flight");
					initiated = true;
				}
				if (age < 30)
					return false;
				require(!phases.contains("pounce_air") && player.getHealth() == health
						&& !mob.isGrabActive(), "Ceiling rejection retained damage/capture");
				return true;
			}, 40));
			stages.add(new Stage("pin_rescue_through_severing", () -> {
				reset(7);
				equip();
				mob.setNoAi(true);
			}, age -> {
				hold(origin);
				if (!initiated) {
					initiated = mob.auditAttack("pounce_start");
					if (initiated)
						mob.setNoAi(false);
					return false;
				}
				if (mob.isGrabActive()) {
					// While the player is pinned, a second spider 8 blocks away tries 4 damage.
					// The pinned player must take none, and severing limb 0 of the pinning spider
					// must free it.
					SpiderHollowEntity other = spawn(origin.add(8, 0, 0));
					other.setNoAi(true);
					float hp = player.getHealth();
					player.invulnerableTime = 0;
					NativeRepeatedDamage.hurt(level, player,
							level.damageSources().mobAttack(other), 4);
					require(player.getHealth() == hp, "Other enemy damaged pinned player");
					mob.invulnerableTime = 0;
					mob.hurtLimb(level, level.damageSources().playerAttack(player), 18, 0);
					require(!mob.isGrabActive() && !player.isPassenger(), "Limb rescue failed");
					return true;
				}
				return false;
			}, 130));
			stages.add(new Stage("pin_target_loss_cleanup", () -> {
				reset(7);
				equip();
				mob.setNoAi(true);
			}, age -> {
				hold(origin);
				if (!initiated) {
					initiated = mob.auditAttack("pounce_start");
					if (initiated)
						mob.setNoAi(false);
					return false;
				}
				if (mob.isGrabActive()) {
					// Dropping the target mid-pin must release the grab, the mount, the held state
					// and any armor at once.
					mob.setTarget(null);
					require(!mob.isGrabActive() && !player.isPassenger()
							&& !ControlledGrabService.isHeld(player)
							&& !mob.rejectsCombatControl(), "Target-loss lease leaked");
					return true;
				}
				return false;
			}, 130));
			stages.add(new Stage("generic_damage_never_severs", () -> reset(3), age -> {
				if (age < 3)
					return false;
				// 25 generic damage carries no hit location, so all six limbs must stay at their
				// full 18.
				mob.hurtServer(level, level.damageSources().generic(), 25);
				for (int i = 0; i < 6; i++)
					require(mob.limbHealth(i) == 18, "Geometry-free damage hurt limb");
				return true;
			}, 10));
			stages.add(
					new Stage("projectile_geometry_limb_attribution", () -> {
						reset(3);
						mob.setNoAi(true);
					}, age -> {
						if (age < 3)
							return false;
						// The arrow is placed 3 blocks above the last collider of region 2 and
						// aimed 6 blocks straight down. Its previous position is set to the same
						// start point, so the segment begins at from.
						Vec3 point = mob.region(2).getLast().center();
						Arrow arrow = new Arrow(EntityTypes.ARROW, level);
						arrow.setOwner(player);
						Vec3 from = point.add(0, 3, 0), to = point.add(0, -3, 0);
						arrow.setPos(from);
						arrow.xo = from.x;
						arrow.yo = from.y;
						arrow.zo = from.z;
						arrow.setDeltaMovement(to.subtract(from));
						// Candidates are entities in the segment's box, grown by 0.2 and filtered
						// by canBeHitByProjectile. The nearest hit must resolve to the spider
						// entity itself.
						List<Entity> parts = BawaProjectileGeometry.candidates(level,
								arrow, new AABB(from, to).inflate(0.2), e -> e.canBeHitByProjectile());
						require(!parts.isEmpty(), "Projectile predicate rejected Spider owner");
						EntityHitResult hit = BawaProjectileGeometry
								.nearest(parts, from, to, 0, true).orElseThrow();
						require(hit.getEntity() == mob, "Projectile did not resolve living owner");
						int limb = mob.nearestLimb(hit.getLocation());
						require(limb >= 0, "Ray hit body instead of test limb");
						float hp = mob.getHealth();
						mob.invulnerableTime = 0;
						mob.hurtServer(level, level.damageSources().arrow(arrow, player), 4);
						require(mob.limbHealth(limb) < 18 && mob.getHealth() < hp,
								"Projectile did not damage health and logical limb");
						float after = mob.getHealth();
						float legAfter = mob.limbHealth(limb);
						mob.invulnerableTime = 0;
						// The same arrow striking again with 8 damage must be refused and change
						// nothing, so each arrow damages a spider only once.
						require(!mob.hurtServer(level, level.damageSources()
								.arrow(arrow, player), 8) && mob.getHealth() == after
								&& mob.limbHealth(limb) == legAfter,
								"Duplicate projectile marker damaged Spider again");
						return true;
					}, 12));
			stages.add(
					new Stage("lethal_projectile_preserves_death_and_limb", () -> {
						reset(3);
						mob.setNoAi(true);
					}, age -> {
						if (age < 3)
							return false;
						Vec3 point = mob.region(2).getLast().center();
						Arrow arrow = new Arrow(EntityTypes.ARROW, level);
						arrow.setOwner(player);
						Vec3 from = point.add(0, 3, 0);
						arrow.setPos(from);
						arrow.xo = from.x;
						arrow.yo = from.y;
						arrow.zo = from.z;
						// The straight-down flight is aimed through region 2, so the lethal hit
						// must also sever a limb, and a reload must keep both the death clip and
						// the mask.
						arrow.setDeltaMovement(0, -6, 0);
						require(mob.hurtServer(level, level.damageSources()
								.arrow(arrow, player), 1000), "Lethal projectile rejected");
						require(!mob.isAlive()
								&& mob.animationClip().equals("death")
								&& !mob.rejectsCombatControl()
								&& !mob.isGrabActive(), "Death overwritten by hit reaction");
						require(mob.missingMask() != 0, "Lethal limb contact did not sever");
						TagValueOutput saved = TagValueOutput.createWithContext(
								ProblemReporter.DISCARDING, level.registryAccess());
						mob.saveWithoutId(saved);
						SpiderHollowEntity restored = BleachEntities.HOLLOW_SPIDER
								.get().create(level, EntitySpawnReason.LOAD);
						restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
								level.registryAccess(), saved.buildResult()));
						require(restored.animationClip().equals("death")
								&& restored.missingMask() == mob.missingMask(),
								"Death or limb progress lost on reload");
						return true;
					}, 12));
			stages.add(new Stage("severed_front_legs_never_attack_or_armor", () -> {
				reset(3);
				// The front legs, limbs 0 and 3, are severed first. Six confirmed 2-damage hits
				// with distinct markers then build pressure that would normally earn armor.
				for (int limb : new int[] {0, 3}) {
					mob.invulnerableTime = 0;
					mob.hurtLimb(level, level.damageSources().generic(), 18, limb);
				}
				for (int i = 0; i < 6; i++) {
					mob.invulnerableTime = 0;
					mob.hurtServer(level, level.damageSources().generic(), 2);
					mob.onConfirmedMeleeHit(player, 99_000L + i, 3, 2, -1);
				}
			}, age -> {
				hold(origin);
				// Checked on every tick for 100 ticks: no armor and no stab or rush clip.
				require(!mob.rejectsCombatControl(), "Frontless spider acquired armor");
				require(!mob.animationClip().startsWith("stab_")
						&& !mob.animationClip().startsWith("rush_"), "Severed limb attacked");
				return age >= 100;
			}, 110));
			// mask is 0 for an intact spider and 6 (limbs 1 and 2 severed) for a damaged one,
			// giving stages named ..._mask_0 and ..._mask_6.
			for (int mask : new int[] {0, 1 << 1 | 1 << 2}) {
				stages.add(new Stage("armored_breakout_cleanup_mask_" + mask, () -> {
					reset(mask == 0 ? 7 : 4);
					if (mask != 0) {
						mob.invulnerableTime = 0;
						mob.hurtLimb(level, level.damageSources().generic(), 18, 1);
						mob.invulnerableTime = 0;
						mob.hurtLimb(level, level.damageSources().generic(), 18, 2);
					}
					for (int i = 0; i < 5; i++) {
						mob.invulnerableTime = 0;
						float hp = mob.getHealth();
						mob.hurtServer(level, level.damageSources().generic(), 2);
						mob.onConfirmedMeleeHit(player, 88_000L + i, 3, hp - mob.getHealth(), -1);
					}
					// Five confirmed 2-damage hits must cross the pressure threshold during setup
					// itself.
					require(mob.rejectsCombatControl(), "Threshold failed immediate armor");
				}, age -> {
					hold(origin);
					sawArmor |= mob.breakoutActive();
					if (age < 65)
						return false;
					require(sawArmor && !mob.breakoutActive(), "Breakout leaked through recovery");
					// An intact spider must break out with a rush, while one missing limbs 1 and 2
					// must use stab_left.
					require(phases.contains(mask == 0 ? "rush_start" : "stab_left"), "Wrong limb-tier breakout");
					mob.setTarget(null);
					require(!mob.rejectsCombatControl() && !mob.isGrabActive(),
							"Encounter cleanup retained protection");
					return true;
				}, 75));
			}
			stages.add(new Stage("pose_overlap_escape_rejects_new_obstacles", () -> {
				reset(8);
				mob.setNoAi(true);
				net.minecraft.world.phys.AABB body = mob.movementBounds();
				// A stone block at the body's max x and z corner, one block above the feet, makes
				// the spider start out overlapping terrain.
				obstacle(BlockPos.containing(body.maxX - 0.1, mob.getY() + 1, body.maxZ - 0.1));
			}, age -> {
				require(!mob.routeBodyClear(mob.position(), mob.getYRot()), "Fixture did not overlap body");
				Vec3 escape = null;
				// Tries 8 directions 45° apart, each 3 blocks away, and keeps the first step that
				// clears the overlap.
				for (int angle = 0; angle < 360; angle += 45) {
					Vec3 destination = mob.position().add(Math.cos(Math.toRadians(angle)) * 3, 0,
							Math.sin(Math.toRadians(angle)) * 3);
					if (mob.overlapEscapeClear(destination)) {
						escape = destination;
						break;
					}
				}
				require(escape != null, "Existing overlap prevented every separating step");
				// Blocking the found step 1 block up must make it fail, so the escape only
				// tolerates the overlap that already existed.
				obstacle(BlockPos.containing(escape.add(0, 1, 0)));
				require(!mob.overlapEscapeClear(escape), "Escape admitted a new obstacle");
				return true;
			}, 12));
			for (int count : new int[] {2, 4, 6}) {
				stages.add(new Stage("group_pursuit_" + count, () -> {
					reset(8);
					for (int i = 1; i < count; i++)
						spawn(origin.add(Math.sin(i * 2 * Math.PI / count) * 8, 0, -Math.cos(i * 2 * Math.PI / count) * 8));
				}, age -> {
					hold(origin);
					// The deadline is the larger of 600 and count*240: 600, 960 and 1440 ticks.
					// The limit of 1450 covers the largest.
					if (age < Math.max(600, count * 240))
						return false;
					for (SpiderHollowEntity actor : actors)
						trace.add(Map.of("case", stage.name, "actor", actor.getId(), "attacked",
								attackers.contains(actor.getUUID()), "position", actor.position().toString(),
								"engagement", actor.tactics().engagement().name(),
								"reason", actor.tactics().waitingReason(),
								"clip", actor.animationClip()));
					require(attackers.size() == actors.size(), "Starved attackers " + attackers.size() + "/" + actors.size());
					return true;
				}, 1450));
			}
			// Four biomes times three counts make 12 generated-terrain stages. 1695 exceeds the
			// largest deadline (1440) plus the 240-tick progress grace in terrainCheck.
			if (Boolean.getBoolean("bleachcraft.spiderTerrainAudit"))
				for (String biome : List.of("temperate_forest", "cedar_forest", "redwood_forest", "hueco_mountains"))
					for (int count : new int[] {2, 4, 6})
						stages.add(new Stage("generated_" + biome + "_" + count, () -> generated(biome, count),
								age -> terrainCheck(age, biome, count), 1695));
			// With the default empty filter all stages stay. Otherwise only stages whose name
			// contains the filter text run.
			String filter = System.getProperty("bleachcraft.spiderAuditCase", "");
			if (!filter.isEmpty())
				stages.removeIf(s -> !s.name.contains(filter));
		}

		void createPlayer() {
			// The fake player gets 2000 max health so long stages cannot kill it, and no gravity
			// so the positions set by hold stay put.
			player = new ServerPlayer(server, level, new com.mojang.authlib.GameProfile(UUID.randomUUID(),
					"SpiderCombatQa"), ClientInformation.createDefault());
			player.connection = new AuditConnection(server, player);
			player.setGameMode(GameType.SURVIVAL);
			player.setNoGravity(true);
			player.setInvulnerable(false);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2_000);
			player.setHealth(2_000);
			player.setPos(origin);
			// It is registered in the player list's UUID map and announced to clients before
			// joining the level, so it is tracked like a connected player.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			server.getPlayerList()
					.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			spawned.add(player);
		}

		void obstacle(BlockPos pos) {
			// putIfAbsent keeps the state from before the first placement, so placing at the same
			// position twice still restores the real block.
			obstacles.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
		}

		/**
		 * Order matters: obstacles and old actors go first, latches and the player's combat state
		 * are cleared, and health is restored to 2000 and recorded. The player is placed at
		 * origin, and a new mob spawns distance blocks in -z, facing +z toward it.
		 */
		void reset(double distance) {
			obstacles.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
			obstacles.clear();
			for (SpiderHollowEntity actor : actors)
				actor.discard();
			actors.clear();
			phases.clear();
			attackers.clear();
			sawParry = false;
			sawPin = false;
			sawArmor = false;
			initiated = false;
			// Clears leftover hitstun, guard and held melee input from the previous stage, so they
			// cannot affect this one.
			CombatControlService.clearAll(player);
			WeaponGuardService.resetRuntimeState(player);
			MeleeCombatService.handleInput(player, false);
			player.setHealth(2_000);
			health = player.getHealth();
			hold(origin);
			mob = spawn(origin.add(0, 0, -distance));
			initial = mob.position();
		}

		SpiderHollowEntity spawn(Vec3 position) {
			SpiderHollowEntity entity = BleachEntities.HOLLOW_SPIDER.get().create(level, EntitySpawnReason.COMMAND);
			require(entity != null, "Factory");
			// Deterministic identity and random seed per stage and actor index
			entity.setUUID(UUID.nameUUIDFromBytes((level.getSeed() + ":"
					+ (stage == null ? "setup" : stage.name) + ":" + actors.size()).getBytes(StandardCharsets.UTF_8)));
			entity.getRandom().setSeed(level.getSeed() + actors.size() * 971);
			entity.setPos(position);
			entity.setYRot(0);
			entity.setOnGround(true);
			entity.setCustomName(Component.literal("Spider QA"));
			level.addFreshEntity(entity);
			actors.add(entity);
			spawned.add(entity);
			entity.setTarget(player);
			// >>4 turns block coordinates into chunk coordinates (16 blocks per chunk). Forcing
			// the chunk keeps the spider ticking even with no real player nearby.
			level.setChunkForced(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4, true);
			return entity;
		}

		void hold(Vec3 point) {
			// While the player is riding, as when pinned, its position is left alone so the grab
			// keeps control.
			if (player.isPassenger())
				return;
			player.setPos(point);
			player.setDeltaMovement(Vec3.ZERO);
			player.setOnGround(true);
			// Resetting invulnerableTime each tick lets every attack land without the vanilla
			// post-hit cooldown hiding contacts.
			player.invulnerableTime = 0;
			// Telling the chunk source about the move keeps chunk tracking in step with the
			// teleport.
			player.level().getChunkSource().move(player);
		}

		void face() {
			// Turns the player's body and head toward mob with level pitch, so melee input and
			// guards point at the spider.
			float yaw = net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach
					.facing(player.position(), mob.position());
			player.setYRot(yaw);
			player.setYHeadRot(yaw);
			player.setXRot(0);
		}

		void equip() {
			// Sets up a drawn, unsheathed starter weapon with battle mode on, in the main hand,
			// the stored weapon slot and the draw-state record. Each place gets its own copy of
			// the stack.
			ItemStack weapon = new ItemStack(BleachItems.ASAUCHI.get());
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			variables.Race = "Shinigami";
			variables.BattleMode = true;
			variables.WeaponSheathed = false;
			player.setItemSlot(EquipmentSlot.MAINHAND, weapon.copy());
			BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
			inventory.setWeaponSlot(weapon.copy());
			BleachInventoryStorage.save(player, inventory);
			net.mcreator.bleachcraft.WeaponDrawStateManager
					.setDrawn(player.getUUID(), weapon.copy(), player.getInventory().getSelectedSlot());
			variables.syncPlayerVariables(player);
		}

		void generated(String biome, int count) {
			for (SpiderHollowEntity actor : actors)
				actor.discard();
			actors.clear();
			phases.clear();
			attackers.clear();
			// Biomes starting with hueco_ use the hueco_mundo dimension and all others use
			// soul_society. Later stages keep running in this level, and the generated stages are
			// queued last.
			String dimension = biome.startsWith("hueco_") ? "hueco_mundo" : "soul_society";
			level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.fromNamespaceAndPath("bleachcraft", dimension)));
			require(level != null, "Dimension");
			// An unspawned probe spider is passed to scene discovery, which returns a target point
			// and spawn points for count spiders.
			SpiderHollowEntity probe = BleachEntities.HOLLOW_SPIDER.get().create(level, EntitySpawnReason.COMMAND);
			GeneratedPursuitScenes.Scene scene = GeneratedPursuitScenes.discover(level, biome, List.of(probe), count);
			origin = scene.target();
			// The player object belongs to its old level, so it is removed there and recreated in
			// the new one; createPlayer reads the updated level and origin.
			server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
			player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			createPlayer();
			for (Vec3 point : scene.spawns())
				spawn(point);
			mob = actors.getFirst();
		}
		// Last observed route of an actor, used to detect whether it is still closing in on its destination
		private record RouteSample(Object path, Vec3 destination, double remaining) {}
		/**
		 * Most recent baseline route sample per actor.
		 */
		final Map<UUID, RouteSample> routeSamples = new HashMap<>();
		/**
		 * Stage age at which each actor last made measurable progress along its route.
		 */
		final Map<UUID, Integer> routeAdvanced = new HashMap<>();

		/**
		 * Records when each actor makes real progress toward a stable destination. The destination
		 * is the path's last node, or the move control's own destination when there is no path or
		 * it is finished.
		 */
		void observeRouteProgress(int age) {
			for (SpiderHollowEntity actor : actors) {
				net.minecraft.world.level.pathfinder.Path path = actor.getNavigation().getPath();
				Vec3 destination = path == null || path.isDone()
						? ((SmoothGroundMoveControl<?>) actor.getMoveControl()).movementDestination()
						: path.getEntityPosAtNode(actor, path.getNodeCount() - 1);
				if (destination == null)
					continue;
				double remaining = path == null || path.isDone()
						? actor.position().distanceTo(destination)
						: ((net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation) actor
								.getNavigation()).remainingDistance();
				RouteSample previous = routeSamples.get(actor.getUUID());
				// Progress needs the same path object, a destination within 0.5 blocks (squared
				// distance 0.25) and a drop of more than 0.15 in remaining distance. Example: from
				// a baseline of 10.0, a reading of 9.9 is not progress but 9.8 is.
				if (previous != null && previous.path() == path
						&& previous.destination().distanceToSqr(destination) < 0.25
						&& remaining < previous.remaining() - 0.15) {
					routeAdvanced.put(actor.getUUID(), age);
					routeSamples.put(actor.getUUID(), new RouteSample(path, destination, remaining));
				} else if (previous == null || previous.path() != path
						|| previous.destination().distanceToSqr(destination) >= 0.25
						|| remaining > previous.remaining() + 0.5) {
					routeSamples.put(actor.getUUID(), new RouteSample(path, destination, remaining));
				}
			}
		}

		boolean terrainCheck(int age, String biome, int count) {
			hold(origin);
			// Uses the same deadline as the flat group stages, max(600, count*240).
			int deadline = Math.max(600, count * 240);
			if (age < deadline)
				return false;
			boolean unfinished = attackers.size() != actors.size();
			// Actors that never progressed count from -1000, so they are never treated as
			// progressing. An actor counts as progressing if its last advance was within 80 ticks.
			boolean progressing = actors.stream().filter(a -> !attackers.contains(a.getUUID()))
					.allMatch(a -> age - routeAdvanced.getOrDefault(a.getUUID(), -1000) <= 80);
			// Actors that are still advancing along their routes get a grace period past the deadline
			if (unfinished && progressing && age < deadline + 240)
				return false;
			// The trace records the biome, seed, location, attacker counts, the last progress age
			// of each actor and whether the grace period was used.
			trace.add(Map.of("biome", biome, "seed", level.getSeed(), "coordinates", origin.toString(),
					"attackers", attackers.size(), "actors", actors.size(), "terrainModified", false,
					"ticks", age, "usedProgressGrace", age > deadline,
					"lastRouteProgress", Map.copyOf(routeAdvanced)));
			require(!unfinished, "Terrain actors never attacked " + attackers.size() + "/" + actors.size());
			return true;
		}

		/**
		 * Drives the stage queue: one tick to set up a stage, then one check per tick until it
		 * passes, throws or times out. An empty queue ends the run.
		 */
		void tick() {
			if (stage == null) {
				stage = stages.poll();
				if (stage == null) {
					finish(null);
					return;
				}
				stage.setup.run();
				captureOrigin = origin;
				// In client audit mode, every other player is made invisible, in creative mode and
				// without gravity, and is moved to hover 9, 6 and 12 blocks off origin to watch.
				if (Boolean.getBoolean("bleachcraft.spiderClientAudit"))
					for (ServerPlayer observer : List.copyOf(server.getPlayerList().getPlayers()))
						if (observer != player && !observer.getGameProfile().name().equals("SpiderCombatQa")) {
							observer.setGameMode(GameType.CREATIVE);
							observer.setInvisible(true);
							observer.setNoGravity(true);
							observer.teleportTo(level, origin.x + 9, origin.y + 6, origin.z + 12,
									java.util.Set.of(), 0, 0, true);
						}
				started = server.getTickCount();
				System.out.println("[SpiderAudit] start " + stage.name + " level="
						+ level.dimension().identifier() + " position=" + origin);
				return;
			}
			// age counts server ticks since the stage's setup tick.
			int age = (int) (server.getTickCount() - started);
			// Every 200 ticks, logs progress and dumps navigation and collision details for each
			// actor that has not yet attacked.
			if (age % 200 == 0) {
				System.out.println("[SpiderAudit] progress " + stage.name + " age=" + age
						+ " attackers=" + attackers.size());
				for (SpiderHollowEntity actor : actors)
					if (!attackers.contains(actor.getUUID())) {
						var route = actor.getNavigation().getPath();
						System.out.println("[SpiderAudit] waiting actor=" + actor.getId()
								+ " position=" + actor.position()
								+ " target=" + (actor.getTarget() != null)
								+ " yaw=" + actor.getYRot()
								+ " reason=" + actor.tactics().waitingReason()
								+ " route=" + (route == null ? "none"
										: route.isDone() ? "done" : route.getNextEntityPos(actor))
								+ " velocity=" + actor.getDeltaMovement()
								+ " clip=" + actor.animationClip()
								+ " terrainClear=" + actor.terrainClear(actor.position())
								+ " bodyClear=" + actor.routeBodyClear(actor.position(), actor.getYRot())
								+ " bounds=" + actor.getBoundingBox());
						// With the combat audit property set, also prints up to 8 colliding block
						// shapes inside each waiting actor's slightly shrunk box.
						if (Boolean.getBoolean("bleachcraft.combatAudit")) {
							int boxes = 0;
							for (var obstacle : level.getBlockCollisions(actor,
									actor.getBoundingBox().deflate(0.01))) {
								if (++boxes > 8)
									break;
								System.out.println("[SpiderAudit] obstruction actor=" + actor.getId()
										+ " shape=" + obstacle.bounds());
							}
						}
					}
			}
			// The timeout fires on the first tick where age exceeds the stage limit.
			require(age <= stage.limit, "Timeout " + stage.name);
			if (stage.name.startsWith("generated_"))
				observeRouteProgress(age);
			// Clips are gathered before the check, so the check sees this tick's state. stab_*,
			// rush_loop and pounce_air count as an actor having attacked.
			for (SpiderHollowEntity actor : actors) {
				phases.add(actor.animationClip());
				if (actor.animationClip().startsWith("stab_") || actor.animationClip().equals("rush_loop")
						|| actor.animationClip().equals("pounce_air"))
					attackers.add(actor.getUUID());
			}
			if (stage.check.test(age)) {
				passed.add(stage.name);
				trace.add(Map.of("case", stage.name, "ticks", age, "clips", phases.toString(), "health",
						player.getHealth(), "armor", sawArmor, "pin", sawPin));
				// Clearing the stage makes the next tick poll the following one.
				stage = null;
			}
		}

		void failure(Throwable error) {
			// The failure entry records the stage name (or "setup" when none is active), the
			// error, the clips seen and mob's position.
			failures.add(Map.of("case", stage == null ? "setup" : stage.name, "error", error.toString(),
					"phases", phases.toString(), "position", mob == null ? "none" : mob.position().toString()));
			error.printStackTrace();
			stage = null;
		}

		/**
		 * Clearing active first stops any further tick calls even if writing the report fails. The
		 * status is "passed" only when no error was given and no stage failed.
		 */
		void finish(Throwable error) {
			active = null;
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", error == null && failures.isEmpty() ? "passed" : "failed");
			report.put("seed", server.overworld().getSeed());
			report.put("checks", passed);
			report.put("failures", failures);
			report.put("trace", trace);
			if (error != null)
				report.put("failure", error.toString());
			try {
				// The output path comes from the bleachcraft.spiderAuditOutput property. Missing
				// parent directories are created and the report is written as pretty-printed JSON.
				java.nio.file.Path output = java.nio.file.Path.of(System.getProperty("bleachcraft.spiderAuditOutput"));
				if (output.getParent() != null)
					Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Spawned entities and fake players are discarded and arena blocks restored whether or
			// not the report was written.
			for (Entity entity : spawned)
				if (!entity.isRemoved())
					entity.discard();
			original.forEach((pos, state) -> server.overworld().setBlock(pos, state, Block.UPDATE_CLIENTS));
			if (Boolean.getBoolean("bleachcraft.spiderAuditStop"))
				server.halt(false);
		}
	}

	// Packet listener for the fake audit players that drops all outgoing traffic
	private static final class AuditConnection extends ServerGamePacketListenerImpl {
		AuditConnection(MinecraftServer server, ServerPlayer player) {
			// A bare serverbound connection with a no-op handshake listener hook, so the listener
			// can be built without a real network channel.
			super(server, new net.minecraft.network.Connection(PacketFlow.SERVERBOUND) {
				public void setListenerForServerboundHandshake(net.minecraft.network.PacketListener listener) {
				}
			}, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		@Override
		public void send(Packet<?> packet) {
		}

		public void send(Packet<?> packet, ChannelFutureListener listener) {
		}

		/**
		 * Reports no registered payload channels, so nothing is sent to the fake players on any
		 * custom channel.
		 */
		public boolean hasChannel(Identifier id) {
			return false;
		}
	}

	/**
	 * The exceptions this throws end the current stage through tick and failure, or the whole run
	 * through begin and finish when thrown during setup.
	 */
	private static void require(boolean value, String detail) {
		if (!value)
			throw new IllegalStateException(detail);
	}
}
