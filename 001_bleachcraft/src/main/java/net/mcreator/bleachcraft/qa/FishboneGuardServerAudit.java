/*
 * Runs an opt-in acceptance audit of the Fishbone D hollow and its guard and combat systems on a
 * dedicated server bound to loopback, driven by the server's own tick loop. Server start builds a
 * Run that flattens and force-loads an arena, registers a FakePlayer and queues named stages. Each
 * post-tick event then advances the current stage: its setup runs once, and its observer is polled
 * with the stage's age in game ticks until it passes, exceeds its limit or throws. Every stage
 * setup begins with reset, which discards the previous actors and spawns a fresh mob, so stages
 * share only the player, the arena and the counters on Run. A failure or an empty queue ends the
 * run through finish, which writes a JSON report, and the next tick tears everything down.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.entity.FishboneSpawnRules;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opt-in native qualification of the authored Fishbone D statistics, admission, timeline,
 * player parry, player guard, block chip, NPC deliberate parry, parry/block boundaries,
 * rear/environment exceptions, weapon lifecycle, Acidwire rush interruption by parry, damage/control
 * transitions, contact/whiff windows, reload safety, native AI, and death sequencing. The observer
 * bootstraps after normal dedicated-server creation and drives every tick through the real server
 * tick event. Combat uses FakePlayer and native hurtServer rather than direct guard-state writes,
 * but the runtime remains a loopback server tick loop rather than a real network client.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class FishboneGuardServerAudit {
	/**
	 * The one run being driven. tick ignores events while this is null, and cleanup sets it back
	 * to null so later ticks do nothing.
	 */
	private static Run active;

	private FishboneGuardServerAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// Does nothing unless the JVM is started with the bleachcraft.fishboneServerAudit system
		// property set to true, so a normal server never builds a Run.
		if (!Boolean.getBoolean("bleachcraft.fishboneServerAudit"))
			return;
		active = new Run(event.getServer());
		// A failure in prepare is recorded at once, but teardown waits for the next tick, where
		// tick sees finished and calls cleanup.
		try {
			active.prepare();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		Run run = active;
		// Only reacts to ticks of the server this run was built for.
		if (run == null || run.server != event.getServer())
			return;
		try {
			run.tick();
		} catch (Throwable failure) {
			// Any exception from a stage, including a failed require or a timeout, ends the run
			// with that failure; cleanup follows on the next tick.
			run.finish(failure);
		}
	}

	/**
	 * Every check in the audit goes through here. The exception it throws is caught in started or
	 * tick and becomes the failure named in the report.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	/**
	 * One audit step. setup runs on the tick the stage is taken from the queue. observe is called
	 * on each later tick with the stage's age and returns true when the stage has passed. limit is
	 * the largest age tick allows before failing.
	 */
	private record Stage(String name, Runnable setup, IntPredicate observe, int limit) {
	}

	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		/**
		 * Block-centred arena point one block above the stone floor that prepare lays at y 240.
		 */
		final Vec3 origin = new Vec3(96.5D, 241.0D, 96.5D);
		/**
		 * Names of passed stages, in order, for the report.
		 */
		final List<String> checks = new ArrayList<>();
		/**
		 * Only chunks this run newly forced, so cleanup releases nothing it did not force.
		 */
		final List<ChunkPos> forced = new ArrayList<>();
		final List<Entity> actors = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		/**
		 * Wall-clock start for the overall timeout checked in tick.
		 */
		final long wallStart = System.nanoTime();
		FakePlayer player;
		FishboneDEntity mob;
		AcidwireEntity acidwire;
		Stage stage;
		/**
		 * Game time at which the current stage's setup ran; age is measured from here.
		 */
		long started;
		boolean finished;
		double baseSpeed;
		/**
		 * hits and previousHealth belong to the contact stages, which count distinct health drops
		 * across ticks.
		 */
		int hits;
		float previousHealth;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void prepare() {
			// Refuses to run on a server that has connected players or is not dedicated.
			require(server.isDedicatedServer() && server.getPlayerList().getPlayers().isEmpty(),
					"Requires disposable dedicated server");
			require("127.0.0.1".equals(server.getLocalIp()) || "::1".equals(server.getLocalIp()),
					"Requires loopback bind");
			server.setDifficulty(Difficulty.NORMAL, true);
			// Natural spawning is off, so only entities the audit creates appear; the admission
			// stage turns it on briefly and turns it off again.
			level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			// Chunks 3 through 10 span blocks 48 to 175 on each axis, which encloses the 72 to 164
			// arena below; getChunk loads each chunk before it is forced.
			for (int x = 3; x <= 10; x++)
				for (int z = 3; z <= 10; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true))
						forced.add(new ChunkPos(x, z));
				}
			// Lays a 93 by 93 stone floor at y 240 with air from 241 to 254. Flag 2 sends the
			// changes to clients without neighbour block updates.
			for (int x = 72; x <= 164; x++)
				for (int z = 72; z <= 164; z++)
					for (int y = 240; y <= 254; y++)
						level.setBlock(new BlockPos(x, y, z),
								(y == 240 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
			// Random UUID per run; the player starts parked 50 blocks east of the origin, the same
			// spot reset uses.
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "FishboneQa"));
			player.setPos(origin.add(50.0D, 0.0D, 0.0D));
			// Registered both in the player list's UUID map and in the level, so lookups by UUID
			// find it; cleanup removes it from both.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			// No gravity, so the player stays exactly where stages place it.
			player.setNoGravity(true);
			player.setInvulnerable(false);
			// 500 base max health is the baseline that every health check subtracts from; reset
			// heals back to it.
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.BattleMode = false;
			// Captured before any guard runs, so speed checks can compare against the unmodified
			// value.
			baseSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
			schedule();
		}

		/**
		 * A one-shot stage: its observer passes on the first call, normally at age 1, well inside
		 * the limit of 2.
		 */
		void once(String name, Runnable body) {
			stages.add(new Stage(name, body, age -> true, 2));
		}

		/**
		 * Queues every stage; they run strictly in the order added here.
		 */
		void schedule() {
			once("registry_stats_classification_single_collider", () -> {
				reset();
				require(mob.getMaxHealth() == 50.0F && mob.getAttributeValue(Attributes.ATTACK_DAMAGE) == 3.0D,
						"50HP / 3damage");
				require(mob.getType().getCategory() == MobCategory.MONSTER && !mob.isMultipartEntity(),
						"One native collider expected");
				require(mob.hollowClassification().rank() == HollowRank.DEMI_HOLLOW
						&& mob.hollowClassification().bossCategory() == BossCategory.ORDINARY,
						"Demi/ordinary classification");
				require(!mob.shouldDropExperience(), "XP disabled");
				// Bounding-box sizes are compared with a tolerance rather than exact float
				// equality.
				require(Math.abs(mob.getBbWidth() - 3.0F) < 0.001 && Math.abs(mob.getBbHeight() - 7.5D) < 0.001D,
						"Authored collider dimensions");
			});
			once("natural_admission_gamerules_darkness_clearance_caps", () -> {
				reset();
				// Removes the mob reset just spawned so it does not count toward the species cap
				// tested below.
				mob.discard();
				actors.clear();
				BlockPos pos = BlockPos.containing(origin);
				level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
				level.getGameRules().set(GameRules.SPAWN_MONSTERS, true, server);
				server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
						"time set midnight");
				require(FishboneSpawnRules.canSpawnNaturally(level, pos),
						"Open midnight spawn admission failed");
				// Each condition is flipped on its own while the others stay permissive, so each
				// denial can be traced to one cause.
				level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
				require(!FishboneSpawnRules.canSpawnNaturally(level, pos), "Mob gamerule ignored");
				level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
				server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set noon");
				require(!FishboneSpawnRules.canSpawnNaturally(level, pos), "Day spawn admitted");
				server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
						"time set midnight");
				// Cover the spawn position from above.
				level.setBlock(pos.above(10), Blocks.STONE.defaultBlockState(), 2);
				require(!FishboneSpawnRules.canSpawnNaturally(level, pos), "Covered spawn admitted");
				level.setBlock(pos.above(10), Blocks.AIR.defaultBlockState(), 2);
				// Four loaded siblings, 20, 25, 30 and 35 blocks east, must be enough to reach the
				// species cap.
				for (int i = 0; i < 4; i++) {
					FishboneDEntity sibling = BleachEntities.HOLLOW_FISHBONE_D.get()
							.create(level, EntitySpawnReason.COMMAND);
					require(sibling != null, "Cap factory");
					sibling.setNoAi(true);
					sibling.setNoGravity(true);
					sibling.setPos(origin.add(20 + i * 5, 0.0D, 0.0D));
					require(level.addFreshEntity(sibling), "Cap insertion");
					actors.add(sibling);
				}
				require(!FishboneSpawnRules.canSpawnNaturally(level, pos), "Species cap ignored");
				// Spawn eggs and commands must bypass natural rarity rules.
				require(!FishboneSpawnRules.usesNaturalRules(EntitySpawnReason.SPAWN_ITEM_USE)
						&& !FishboneSpawnRules.usesNaturalRules(EntitySpawnReason.COMMAND),
						"Egg/admin uses natural rarity");
				// Restores the no-spawn state set in prepare; SPAWN_MONSTERS is left on.
				level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			});
			// Five stages, one for each age 0 through 4. Each presses guard and takes a mob hit
			// that many ticks later, so together they require the parry window to cover all five
			// ages. The loop index is copied because the lambdas need an effectively final value.
			for (int at = 0; at < 5; at++) {
				int tick = at;
				stages.add(new Stage("player_parry_window_tick_" + tick, () -> {
					reset();
					facePlayer();
					WeaponGuardService.handleInput(player, true);
					require(WeaponGuardService.isGuarding(player), "Weapon guard did not start: "
							+ guardDiagnostics());
					// Age 0 is handled inside setup because the observer first runs at age 1 at
					// the earliest.
					if (tick == 0) {
						playerParry();
					}
				}, age -> {
					if (tick == 0)
						return true;
					// Keeps the guard held without firing until the target age is reached.
					if (age < tick)
						return false;
					playerParry();
					return true;
				}, 7));
			}
			// At age 5 the window must have closed, so the same 5 damage is only blocked: 30
			// percent retained is 1.5, leaving 500 minus 1.5, which is 498.5.
			stages.add(new Stage("player_hold_tick5_blocks70percent_without_hitstun", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
			}, age -> {
				if (age < 5)
					return false;
				// Clears vanilla post-hit invulnerability so the hit is not ignored.
				player.invulnerableTime = 0;
				require(player.hurtServer(level, player.damageSources().mobAttack(mob), 5.0F),
						"Normal block should retain chip damage");
				require(Math.abs(player.getHealth() - 498.5F) < 0.001, "Block should retain exactly30% damage");
				// An 8 tick movement-locking hitstun must be refused while the player is blocking.
				CombatControlService.apply(mob, player, CombatControlRequest.hitstun(8)
						.lockMovement(true).source("fishbone_qa_hit").build());
				require(!CombatControlService.isMovementLocked(player), "Blocking accepted hitstun");
				require(WeaponGuardService.isGuarding(player) && !WeaponGuardService.isParryWindow(player),
						"Continuous hold reopened parry");
				return true;
			}, 6));
			once("player_guard_half_speed_attack_suppression_release", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
				// Guard must halve movement speed exactly; 1.0E-7 absorbs floating error in the
				// attribute calculation.
				require(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed * 0.5D) < 1.0E-7D,
						"Guard movement is not half speed");
				require(!CombatControlService.canAct(player, CombatAction.MELEE)
						&& !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY),
						"Guard permits attacks/abilities");
				require(CombatControlService.canAct(player, CombatAction.GUARD), "Guard denied its own admission");
				// Releasing input must drop guard, the action lock and the slow together.
				WeaponGuardService.handleInput(player, false);
				require(!WeaponGuardService.isGuarding(player)
						&& CombatControlService.canAct(player, CombatAction.MELEE), "Release left guard lock");
				require(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-7D,
						"Release left slow modifier");
			});
			once("battle_mode_drawn_katana_guard", () -> {
				reset();
				facePlayer();
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
				vars.BattleMode = true;
				vars.WeaponSheathed = false;
				// Records the katana as drawn from the currently selected slot.
				WeaponDrawStateManager.setDrawn(player.getUUID(), new ItemStack(BleachItems.ASAUCHI.get()),
						player.getInventory().getSelectedSlot());
				WeaponGuardService.handleInput(player, true);
				require(WeaponGuardService.isGuarding(player),
						"Drawn battle-mode katana did not guard: " + guardDiagnostics());
				// Undrawing and sheathing are followed by a guard tick without new input; the
				// stage requires that tick to end the guard.
				WeaponDrawStateManager.remove(player.getUUID());
				vars.WeaponSheathed = true;
				WeaponGuardService.tick(player);
				require(!WeaponGuardService.isGuarding(player), "Sheathing drawn katana retained guard");
			});
			once("player_guard_rear_damage_not_parried", () -> {
				reset();
				facePlayer();
				// Yaw 0 faces +z, away from the mob at the origin, so the hit comes from behind
				// and lands in full: 500 minus 5 is 495.
				player.setYRot(0.0F);
				player.setYHeadRot(0.0F);
				WeaponGuardService.handleInput(player, true);
				require(player.hurtServer(level, player.damageSources().mobAttack(mob), 5.0F),
						"Rear hit canceled");
				require(player.getHealth() == 495.0F, "Rear damage reduced");
			});
			once("player_guard_environmental_damage_not_blocked", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
				// Generic damage has no attacker, so it must pass the guard unreduced.
				require(player.hurtServer(level, player.damageSources().generic(), 5.0F),
						"Environmental damage canceled");
				require(player.getHealth() == 495.0F, "Environmental damage reduced");
			});
			// Sends a press on every tick; by age 5 the window must be closed, showing that
			// repeated presses do not reopen it.
			stages.add(new Stage("duplicate_input_does_not_refresh_window", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
			}, age -> {
				WeaponGuardService.handleInput(player, true);
				if (age < 5)
					return false;
				require(!WeaponGuardService.isParryWindow(player), "Duplicate input refreshed parry");
				return true;
			}, 6));

			once("guard_hard_control_cancel_requires_new_press", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
				// 20 tick hard CC with movement lock must break the guard outright.
				CombatControlService.applyHardCc(mob, player, 20, true, "fishbone_qa_hard_cc");
				require(!WeaponGuardService.isGuarding(player) && CombatControlService.isMovementLocked(player),
						"Hard CC failed to cancel guard");
				CombatControlService.clearAll(player);
				// After the CC clears, a still-held input must not resume guarding; only a release
				// followed by a fresh press opens a new window.
				WeaponGuardService.handleInput(player, true);
				require(!WeaponGuardService.isGuarding(player), "Held input restarted after interruption");
				WeaponGuardService.handleInput(player, false);
				WeaponGuardService.handleInput(player, true);
				require(WeaponGuardService.isParryWindow(player), "New press did not start new window");
			});

			once("weapon_swap_and_lifecycle_cleanup", () -> {
				reset();
				facePlayer();
				WeaponGuardService.handleInput(player, true);
				// Swapping to a non-weapon and ticking must end the guard.
				equip(new ItemStack(Items.STICK));
				WeaponGuardService.tick(player);
				require(!WeaponGuardService.isGuarding(player), "Non-weapon swap retained guard");
				// Resets runtime state, then re-equips the katana, so the next press begins a
				// fresh session.
				WeaponGuardService.resetRuntimeState(player);
				equip();
				WeaponGuardService.handleInput(player, true);
				require(WeaponGuardService.isGuarding(player), "Fresh lifecycle session denied");
				WeaponGuardService.resetRuntimeState(player);
				require(!WeaponGuardService.isGuarding(player)
						&& Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-7D,
						"Lifecycle cleanup retained guard/slow");
			});
			once("fishbone_deliberate_parry_and_player_attacker_stun", () -> {
				reset();
				facePlayer();
				mob.setTarget(player);
				// The mob's window opens at once, so an immediate player hit must be parried: no
				// damage, parry clip, attacker stunned and window consumed.
				require(WeaponGuardService.startGuard(mob), "NPC guard start rejected");
				require(!mob.hurtServer(level, mob.damageSources().playerAttack(player), 5.0F),
						"NPC parry should cancel damage");
				require(mob.getHealth() == 50.0F && mob.animationClip().equals("parry"),
						"NPC successful parry animation/health");
				require(!CombatControlService.canAct(player, CombatAction.MELEE),
						"Parried player not hitstunned");
				require(!WeaponGuardService.isParryWindow(mob), "Successful parry did not consume window");
			});
			// Waits until age 5 so the mob's parry window has passed and the hit is only blocked:
			// 30 percent of 5 is 1.5, leaving 48.5.
			stages.add(new Stage("fishbone_block_chip_no_hitstun", () -> {
				reset();
				facePlayer();
				mob.setTarget(player);
				require(WeaponGuardService.startGuard(mob), "NPC guard start");
			}, age -> {
				if (age < 5)
					return false;
				// Seed the player's random so the native hit does not roll a critical.
				prepareNoncriticalPlayerHit();
				require(mob.hurtServer(level, mob.damageSources().playerAttack(player), 5.0F),
						"NPC blocked chip missing: " + npcGuardDiagnostics());
				require(Math.abs(mob.getHealth() - 48.5F) < 0.001
						&& mob.animationClip().equals("block_hit"),
						"NPC block reaction/70%mitigation: " + npcGuardDiagnostics());
				// Chip damage through a block must not stun or lock the mob.
				require(CombatControlService.canAct(mob, CombatAction.NPC_ABILITY)
						&& !CombatControlService.isMovementLocked(mob),
						"Guarded chip hitstunned NPC");
				// An outside movement-locking hitstun must also be refused while the mob guards.
				CombatControlService.apply(player, mob, CombatControlRequest.hitstun(8)
						.lockMovement(true).source("qa_external_hit").build());
				require(!CombatControlService.isMovementLocked(mob), "NPC guard admitted external hitstun");
				return true;
			}, 6));
			once("parrying_acidwire_rush_cancels_commitment", () -> {
				reset();
				facePlayer();
				acidwire = BleachEntities.HOLLOW_ACIDWIRE.get()
						.create(level, EntitySpawnReason.COMMAND);
				require(acidwire != null, "Acidwire factory");
				// Runs the fresh entity through one save and load before insertion, so the rush
				// runs on an instance restored from saved data.
				TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
						level.registryAccess());
				acidwire.saveWithoutId(out);
				acidwire.load(TagValueInput.create(ProblemReporter.DISCARDING,
						level.registryAccess(), out.buildResult()));
				acidwire.setNoAi(true);
				acidwire.setNoGravity(true);
				acidwire.setPos(origin);
				acidwire.setOnGround(true);
				require(level.addFreshEntity(acidwire), "Acidwire insertion");
				actors.add(acidwire);
				acidwire.setTarget(player);
				require(acidwire.tryStartRush(player), "Acidwire rush start");
				// Guard is pressed after the rush starts, so the parry window is open when the 2
				// damage rush hit lands.
				WeaponGuardService.handleInput(player, true);
				require(!player.hurtServer(level, player.damageSources().mobAttack(acidwire), 2.0F),
						"Rush parry damage not canceled");
				require(acidwire.animationClip().equals("rush_interrupt")
						&& !CombatControlService.canAct(acidwire, CombatAction.NPC_ABILITY),
						"Parry failed to interrupt rush");
			});

			// Three attacks must each deal their tuned damage once; the last case dodges the left
			// slash and must take nothing.
			contact("claw_slash_left", false);
			contact("claw_slash_right", false);
			contact("overhead_heavy_slam", false);
			contact("claw_slash_left", true);

			// Hits at age 0 and age 8 must keep the mob locked in a hitstunned clip through age
			// 23, switch to hitstunned_end at 24 and finish at 25.
			stages.add(new Stage("ordinary_damage_hitstun_refresh_and_transition", () -> {
				reset();
				damageMob(1.0F);
			}, age -> {
				if (age == 8)
					damageMob(1.0F);
				if (age < 24) {
					require(CombatControlService.isMovementLocked(mob)
							&& mob.animationClip().startsWith("hitstunned_"),
							"Damage hitstun not held/refreshed at " + age);
				}
				if (age == 24)
					require(mob.animationClip().equals("hitstunned_end"), "Missing hitstun end transition at expiry: " + mob.animationClip());
				return age == 25;
			}, 26));

			// Collects every clip seen during the stage; cleared in setup so a rerun starts empty.
			Set<String> aiClips = new HashSet<>();
			stages.add(new Stage("native_ai_pursuit_roar_combo_and_recovery", () -> {
				reset();
				aiClips.clear();
				// Player 12 blocks south with AI and gravity enabled, so the mob must find,
				// approach and strike it by itself.
				player.setPos(origin.add(0.0D, 0.0D, 12.0D));
				mob.setNoAi(false);
				mob.setNoGravity(false);
				mob.setOnGround(true);
			}, age -> {
				aiClips.add(mob.animationClip());
				// Zeroes player velocity each tick so knockback does not carry it out of reach.
				player.setDeltaMovement(Vec3.ZERO);
				boolean fullChain = aiClips.contains("roar") && aiClips.contains("walk")
						&& aiClips.stream().anyMatch(c -> c.startsWith("walk_to_combat_"))
						&& aiClips.stream().anyMatch(c -> c.startsWith("claw_slash_"))
						&& aiClips.stream().anyMatch(c -> c.startsWith("combat_to_walk_"));
				// Passes early once the full chain was seen, the player took damage and the mob
				// has returned to walking.
				if (fullChain && player.getHealth() < 500.0F && mob.animationClip().equals("walk"))
					return true;
				// At age 600 the stage fails with the most specific message available, one tick
				// before the limit would.
				if (age < 600)
					return false;
				require(player.getHealth() < 500.0F, "Native AI never contacted target: " + aiClips);
				require(fullChain, "Incomplete AI transition chain: " + aiClips + " current="
						+ mob.animationClip() + " phase=" + mob.animationSeconds(0.0F));
				throw new IllegalStateException("Native AI did not finish recovery into walking: "
						+ aiClips + " current=" + mob.animationClip() + " phase="
						+ mob.animationSeconds(0.0F));
			}, 601));

			once("reload_cancels_attack_and_guard", () -> {
				reset();
				facePlayer();
				mob.setTarget(player);
				require(WeaponGuardService.startGuard(mob), "Saved guard setup");
				// The copy is loaded but never added to the level; it must come back idle, with no
				// target and no guard.
				FishboneDEntity copy = copy(mob);
				require(copy.animationClip().equals("idle") && copy.getTarget() == null
						&& !WeaponGuardService.isGuarding(copy), "Reload resumed guard/action");
				copy.discard();
				WeaponGuardService.stopGuard(mob);
				// Starts an attack clip through reflection, then checks that a reload drops the
				// pending attack.
				pose("claw_slash_left");
				copy = copy(mob);
				require(copy.animationClip().equals("idle") && copy.getTarget() == null,
						"Reload resumed pending damage");
				copy.discard();
			});

			// Lethal damage must start the death clip; the body must survive through age 67 and be
			// removed at exactly age 68, even across a reload.
			stages.add(new Stage("death_clip_68_ticks_reload_and_removal", () -> {
				reset();
				require(mob.hurtServer(level, mob.damageSources().generic(), 1_000.0F),
						"Lethal damage rejected");
				require(mob.animationClip().equals("death") && !mob.shouldDropExperience(),
						"Authored death / noXP");
			}, age -> {
				// Reload the corpse mid-animation and check that the death timer survives.
				if (age == 20) {
					// The original is discarded before the copy is inserted, since the copy
					// carries the same saved UUID.
					FishboneDEntity saved = copy(mob);
					mob.discard();
					mob = saved;
					mob.setNoGravity(true);
					mob.setNoAi(true);
					require(level.addFreshEntity(mob), "Corpse reload insertion");
					actors.add(mob);
					require(mob.deathTime == 20 && mob.animationClip().equals("death"),
							"Death progress reset on reload");
				}
				// Checked every tick, so removal both too early and too late fails.
				require(mob.isRemoved() == age >= 68, "Death removal timing at " + age);
				return age == 68;
			}, 69));
		}

		/**
		 * Searches seeds for one whose first nextFloat exceeds 0.10, then reseeds with it so the
		 * player's next draw repeats that value. It fails after 1000 seeds without a match.
		 */
		void prepareNoncriticalPlayerHit() {
			for (long seed = 0L; seed < 1_000L; seed++) {
				player.getRandom().setSeed(seed);
				if (player.getRandom().nextFloat() > 0.10F) {
					player.getRandom().setSeed(seed);
					return;
				}
			}
			throw new IllegalStateException("Could not prepare native noncritical damage fixture");
		}

		/**
		 * Mob guard and pose state, appended to mob block failure messages.
		 */
		String npcGuardDiagnostics() {
			return "health=" + mob.getHealth() + " clip=" + mob.animationClip()
					+ " phase=" + mob.animationSeconds(0.0F) + " guarding=" + WeaponGuardService.isGuarding(mob)
					+ " parry=" + WeaponGuardService.isParryWindow(mob) + " yaw=" + mob.getYRot()
					+ " look=" + mob.getLookAngle() + " attacker=" + player.position()
					+ " mob=" + mob.position() + " action=" + CombatControlService.canAct(mob, CombatAction.NPC_ABILITY)
					+ " movementLock=" + CombatControlService.isMovementLocked(mob);
		}

		/**
		 * Every input to the player's guard eligibility, appended to player guard failure
		 * messages.
		 */
		String guardDiagnostics() {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			return "canGuard=" + WeaponGuardService.canGuard(player)
					+ " alive=" + player.isAlive()
					+ " spectator=" + player.isSpectator()
					+ " passenger=" + player.isPassenger()
					+ " using=" + player.isUsingItem()
					+ " action=" + CombatControlService.canAct(player, CombatAction.GUARD)
					+ " movementLock=" + CombatControlService.isMovementLocked(player)
					+ " main=" + player.getMainHandItem()
					+ " race=" + vars.Race
					+ " rank=" + vars.Rank
					+ " sheathed=" + vars.WeaponSheathed
					+ " draw=" + WeaponDrawStateManager.isDrawn(player.getUUID())
					+ " guardWeapon=" + WeaponGuardService.isGuardWeapon(player.getMainHandItem())
					+ " resolver=" + MeleeWeaponResolver.resolve(player)
					+ " data=" + player.getPersistentData();
		}

		/**
		 * Mob hit during the player's parry window: must be canceled, leave 500 health, grant
		 * invincibility frames and stun the mob.
		 */
		void playerParry() {
			require(!player.hurtServer(level, player.damageSources().mobAttack(mob), 5.0F),
					"Parry damage not canceled");
			require(player.getHealth() == 500.0F && InvincibilityFrameService.hasIFrames(player),
					"Parry health/iframe");
			require(!CombatControlService.canAct(mob, CombatAction.NPC_ABILITY), "Parried NPC not hitstunned");
		}

		/**
		 * Queues a stage for one attack clip. Impact and end ticks are 24 and 28 for the slam, 13
		 * and 18 otherwise; every clip except claw_slash_right uses the left contact point.
		 */
		void contact(String clip, boolean miss) {
			boolean left = !clip.equals("claw_slash_right");
			int impact = clip.equals("overhead_heavy_slam") ? 24 : 13;
			int end = clip.equals("overhead_heavy_slam") ? 28 : 18;
			stages.add(new Stage("native_contact_" + clip + (miss ? "_dodge_misses" : "_single_tuned_damage"),
					() -> {
						reset();
						mob.setTarget(player);
						pose(clip);
						hits = 0;
						previousHealth = 500.0F;
						placeAtContact(clip, left, impact);
					}, age -> {
						// Counts each drop in health as one hit, so hits measures how many
						// separate times damage landed.
						if (player.getHealth() < previousHealth) {
							hits++;
							previousHealth = player.getHealth();
						}
						// Clearing vanilla invulnerability each tick lets a second hit register,
						// so hits equal to 1 shows the mob itself deduplicated its contact.
						player.invulnerableTime = 0;
						if (age >= end) {
							// Expected damage is 6 for the slam and 3 for the claws, the mob's 3
							// attack damage.
							require(miss ? hits == 0 && player.getHealth() == 500.0F
									: hits == 1 && player.getHealth() == 500
											- (clip.equals("overhead_heavy_slam") ? 6 : 3),
									"Contact damage/dedup: " + clip + " hits=" + hits
											+ " health=" + player.getHealth());
							return true;
						}
						// The dodge case moves the player 40 blocks away from two ticks before
						// impact onward.
						if (miss && age >= impact - 2)
							player.setPos(origin.add(40.0D, 0.0D, 0.0D));
						else
							placeAtContact(clip, left, Math.max(impact, age + 1));
						return false;
					}, end + 1));
		}

		/**
		 * Samples the clip pose at tick divided by 20, converting game ticks to seconds, and
		 * projects the contact point from the origin with mob yaw 0.
		 */
		void placeAtContact(String clip, boolean left, int tick) {
			Vec3 point = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, tick / 20.0D),
					left, origin, 0.0F);
			// Feet go 0.9 blocks below the point, so the contact point sits halfway up a 1.8 block
			// tall player.
			player.setPos(point.add(0.0D, -0.9D, 0.0D));
			player.setDeltaMovement(Vec3.ZERO);
		}

		/**
		 * Player 5 blocks south of the mob at yaw 180, facing north toward it, while reset leaves
		 * the mob at yaw 0 facing the player.
		 */
		void facePlayer() {
			player.setPos(origin.add(0.0D, 0.0D, 5.0D));
			player.setYRot(180.0F);
			player.setYHeadRot(180.0F);
			player.setXRot(0.0F);
		}

		void equip() {
			equip(new ItemStack(BleachItems.ASAUCHI.get()));
		}

		/**
		 * Puts the stack in the selected slot and checks that the main hand now reports it.
		 */
		void equip(ItemStack stack) {
			player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
			require(ItemStack.isSameItemSameComponents(player.getMainHandItem(), stack),
					"FakePlayer selected hand did not receive fixture weapon: "
							+ player.getMainHandItem());
		}

		/**
		 * Calls the private begin method through reflection with false and 0.0F, the only way this
		 * code drives a chosen clip.
		 */
		void pose(String clip) {
			try {
				Method method = FishboneDEntity.class.getDeclaredMethod("begin", String.class,
						boolean.class, float.class);
				method.setAccessible(true);
				method.invoke(mob, clip, false, 0.0F);
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
		}

		/**
		 * Round-trips the entity through saved data into a new LOAD-reason instance that is not
		 * added to the level; callers insert or discard it.
		 */
		FishboneDEntity copy(FishboneDEntity source) {
			TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
					level.registryAccess());
			source.saveWithoutId(out);
			FishboneDEntity result = BleachEntities.HOLLOW_FISHBONE_D.get()
					.create(level, EntitySpawnReason.LOAD);
			require(result != null, "Fishbone LOAD factory");
			result.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
					out.buildResult()));
			return result;
		}

		/**
		 * Baseline for every stage: removes prior actors, clears the player's guard, control,
		 * invincibility, NPC parry and draw state, heals to 500, parks the player east with the
		 * katana and spawns a frozen mob at the origin facing yaw 0.
		 */
		void reset() {
			for (Entity actor : actors)
				actor.discard();
			actors.clear();
			acidwire = null;
			WeaponGuardService.resetRuntimeState(player);
			CombatControlService.clearAll(player);
			InvincibilityFrameService.clear(player);
			ParryService.clearNpcParry(player);
			WeaponDrawStateManager.remove(player.getUUID());
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.BattleMode = false;
			vars.WeaponSheathed = true;
			player.setGameMode(GameType.SURVIVAL);
			player.setHealth(500.0F);
			player.invulnerableTime = 0;
			player.stopUsingItem();
			// Food level 10 is below vanilla's natural-regeneration threshold, so healing does not
			// disturb exact health checks.
			player.getFoodData().setFoodLevel(10);
			player.setPos(origin.add(50.0D, 0.0D, 0.0D));
			equip();
			mob = BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
			require(mob != null, "Fishbone factory");
			mob.setNoAi(true);
			mob.setNoGravity(true);
			mob.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
			require(level.addFreshEntity(mob), "Fishbone insertion");
			actors.add(mob);
		}

		/**
		 * Clears vanilla post-hit invulnerability so repeated hits are not ignored.
		 */
		void damageMob(float amount) {
			mob.invulnerableTime = 0;
			require(mob.hurtServer(level, mob.damageSources().generic(), amount), "Damage rejected");
		}

		/**
		 * Called once per server tick. It either tears down a finished run, starts the next stage
		 * or polls the current one.
		 */
		void tick() {
			if (finished) {
				cleanup();
				return;
			}
			// 360 seconds of wall time is the overall budget, independent of game ticks.
			require(System.nanoTime() - wallStart < 360_000_000_000L, "Fishbone audit wall timeout");
			// The player's guard is ticked here on every server tick before stage logic runs.
			WeaponGuardService.tick(player);
			if (stage == null) {
				stage = stages.poll();
				if (stage == null) {
					finish(null);
					return;
				}
				BleachcraftMod.LOGGER.info("Fishbone native audit phase {}", stage.name);
				stage.setup.run();
				// Setup returns without observing, so the first observation happens on a later
				// tick, normally at age 1.
				started = level.getGameTime();
				return;
			}
			// Age in game ticks since setup; exceeding the stage limit fails the run.
			int age = (int) (level.getGameTime() - started);
			require(age <= stage.limit, "Stage timeout: " + stage.name);
			if (stage.observe.test(age)) {
				checks.add(stage.name);
				stage = null;
			}
		}

		/**
		 * Guarded by finished, so a second failure after the first is ignored; cleanup is left for
		 * the next tick.
		 */
		void finish(Throwable failure) {
			if (finished)
				return;
			finished = true;
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("method", "Native packaged server, real entity ticks and native hurtServer with a FakePlayer. Does not certify real-client input or visual blending.");
			if (failure != null) {
				report.put("failure", failure.toString());
				// Names the current stage, or prepare when no stage is active.
				report.put("stage", stage == null ? "prepare" : stage.name);
				BleachcraftMod.LOGGER.error("Fishbone native audit failed", failure);
			}
			try {
				// The output path comes from a system property, defaulting to a file in the
				// working directory; making it absolute ensures getParent is not null.
				Path output = Path.of(System.getProperty("bleachcraft.fishboneServerAuditOutput",
						"fishbone-server-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output,
						new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception error) {
				BleachcraftMod.LOGGER.error("Cannot write Fishbone report", error);
			}
		}

		/**
		 * Clearing active first stops any later tick from reaching this run. Then the remaining
		 * actors are discarded, the fake player is unregistered and the chunks this run forced are
		 * released.
		 */
		void cleanup() {
			active = null;
			for (Entity actor : actors)
				actor.discard();
			if (player != null) {
				WeaponGuardService.resetRuntimeState(player);
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			for (ChunkPos chunk : forced)
				level.setChunkForced(chunk.x(), chunk.z(), false);
			// Stops the server only when bleachcraft.fishboneServerAuditStop is set to true.
			if (Boolean.getBoolean("bleachcraft.fishboneServerAuditStop"))
				server.halt(false);
		}
	}
}
