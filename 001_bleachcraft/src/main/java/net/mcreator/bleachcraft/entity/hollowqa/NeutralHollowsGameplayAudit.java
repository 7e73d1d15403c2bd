/*
 * Runs a scripted in-game check of the two neutral Hollow species when the server starts with the
 * audit system property set. Startup builds a stone-floored air box near the top of the overworld,
 * adds a fake survival player and fills a queue of named stages. Each post-tick advances the
 * current stage: its setup runs once, then its predicate is polled with the game ticks elapsed
 * since setup until it returns true. Any failed requirement throws, which ends the run. Both paths
 * end in finish, which restores the blocks, removes the entities and writes a JSON report.
 */
package net.mcreator.bleachcraft.entity.hollowqa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class NeutralHollowsGameplayAudit {
	/**
	 * The one run in progress, or null when the audit is off or done; finish clears it, so later
	 * ticks skip the run after a pass or a failure.
	 */
	private static Run active;

	private NeutralHollowsGameplayAudit() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// Boolean.getBoolean reads a JVM system property, so nothing is built unless the server is
		// launched with it set to true.
		if (!Boolean.getBoolean("bleachcraft.neutralHollowsAudit"))
			return;
		active = new Run(event.getServer());
		// A failure while building the fixture or queue still goes through finish, so partial
		// blocks and entities are undone and a failed report is written.
		try {
			active.start();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Only the server that created the run may tick it.
		if (active == null || active.server != event.getServer())
			return;
		try {
			active.tick();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	/**
	 * setup runs on the tick the stage begins; observe gets the game ticks since then and returns
	 * true to pass; limit bounds how long tick() lets the stage run.
	 */
	private record Stage(String name, Runnable setup, IntPredicate observe, int limit) {
	}

	private static final class Run {
		final MinecraftServer server;
		final ServerLevel level;
		/**
		 * Block states captured before the fixture overwrites them, in insertion order, written
		 * back by finish.
		 */
		final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
		/**
		 * Every entity the run adds, the fake player included; discarded ones stay listed, and
		 * finish skips those already removed.
		 */
		final List<Entity> spawned = new ArrayList<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * FIFO queue; tick() polls one stage only after the previous one has passed.
		 */
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		final Vec3 origin;
		/**
		 * The floor layer; the fixture spans base to base + 9.
		 */
		final int base;
		FakePlayer player;
		NeutralHollowEntity mob;
		Stage stage;
		/**
		 * Ticks seen in the current stage, or while waiting for readiness; bounded in both phases.
		 */
		int age;
		/**
		 * Health drops seen during a punch stage, and the elapsed tick of the latest one.
		 */
		int hits;
		int hitTick;
		float previousHealth;
		/**
		 * Game time right after the current stage's setup; elapsed is measured from it.
		 */
		long started;
		int readyTicks;

		Run(MinecraftServer server) {
			this.server = server;
			level = server.overworld();
			// For example, if getMaxY returns 319, the floor is at y 303 and mobs stand at y 304.
			base = level.getMaxY() - 16;
			// The half offsets centre mobs on block 94, 94, well inside the 84 to 108 fixture.
			origin = new Vec3(94.5, base + 1, 94.5);
		}

		void start() {
			// Real players could be targeted or hit by the mobs, so the audit refuses to run with
			// any online.
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit needs an isolated world without players");
			for (int x = 84; x <= 108; x++) {
				for (int z = 84; z <= 108; z++) {
					for (int y = base; y <= base + 9; y++) {
						var pos = new BlockPos(x, y, z);
						// Only block states are saved, so a block entity's contents could not be
						// restored; the fixture must avoid them.
						require(level.getBlockEntity(pos) == null, "Fixture intersects block entity");
						original.put(pos, level.getBlockState(pos));
						level.setBlock(pos, (y == base ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
			// Gravity is off so the player stays exactly where each stage puts it, and 500 health
			// leaves room to measure hits.
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "NeutralHollowQa"));
			player.setGameMode(GameType.SURVIVAL);
			player.setInvulnerable(false);
			player.setNoGravity(true);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
			player.setHealth(500);
			player.setPos(origin.add(0, 0, 2));
			// The player is registered with the server's player map and the level; finish removes
			// it from both.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			spawned.add(player);
			// This first mob exists only so tick() can wait until the fixture chunk is ticking;
			// every stage's reset replaces it.
			mob = create(false, origin);
			// The stage order is the same for both species (Pesche first), and queue order is
			// execution order.
			for (boolean dondo : new boolean[] { false, true }) {
				var name = dondo ? "dondochakka" : "pesche";
				once(name + ":registration_attributes_classification", () -> checkRegistration(dondo));
				once(name + ":native_main_and_offhand_item_dispatch", () -> checkItemDispatch(dondo));
				once(name + ":retaliation_assistance_and_invalid_targets", () -> checkRetaliation(dondo));
				// Setup checks that right click starts a 56-tick non-looping interact, that repeat
				// clicks keep the same sequence, and that a saved copy reloads as idle.
				// Observation expects interact up to elapsed 55 and idle at 56, where the stage
				// passes.
				stages.add(new Stage(name + ":interaction_clock", () -> {
					reset(dondo);
					mob.mobInteract(player, InteractionHand.MAIN_HAND);
					require(mob.animationClip().equals("interact"), "Right click did not start interact");
					var sequence = mob.animationSequence();
					mob.mobInteract(player, InteractionHand.OFF_HAND);
					mob.mobInteract(player, InteractionHand.MAIN_HAND);
					require(sequence == mob.animationSequence(), "Duplicate interaction restarted animation");
					require(mob.animationDurationTicks() == 56
							&& !mob.animationLooping(), "Interaction duration/loop");
					var restored = roundTrip(mob);
					require(restored.animationClip().equals("idle"),
							"Reload resumed interrupted interaction");
				}, elapsed -> {
					require(mob.animationClip().equals(elapsed < 56 ? "interact"
							: "idle"), "Interaction duration at " + elapsed);
					return elapsed == 56;
				}, 57));
				// Checks two ways of cutting an interaction short: player damage through provoke,
				// and hard control followed by one mob tick.
				once(name + ":interaction_damage_and_control_interrupt", () -> {
					reset(dondo);
					mob.mobInteract(player, InteractionHand.MAIN_HAND);
					provoke();
					require(!mob.animationClip().equals("interact"),
							"Damage failed to interrupt interaction");
					reset(dondo);
					mob.mobInteract(player, InteractionHand.MAIN_HAND);
					CombatControlService.applyHardCc(mob, 100, true, "neutral_hollows_audit");
					mob.tick();
					require(!mob.animationClip().equals("interact"),
							"Control failed to interrupt interaction");
				});
				// Each scenario becomes its own queued punch stage.
				for (var scenario : List.of("hit", "out_of_range", "behind", "wall", "control"))
					punch(dondo, name, scenario);
				// The player starts 8 blocks away with the mob's AI and gravity on. The stage
				// passes on the first tick the player has lost health, but only if the mob moved
				// more than one block (squared distance over 1) and is in a punch clip.
				stages.add(new Stage(name + ":native_ground_chase", () -> {
					reset(dondo);
					player.setPos(origin.add(0, 0, 8));
					mob.setNoAi(false);
					mob.setNoGravity(false);
					provoke();
				}, elapsed -> {
					if (player.getHealth() < 500.0F) {
						require(mob.position().distanceToSqr(origin) > 1.0
								&& mob.animationClip().startsWith("punch_"),
								"Chase hit without actual approach/punch");
						trace.add(Map.of("species", name, "scenario", "native_ground_chase",
								"ticks", elapsed, "position", mob.position().toString()));
						return true;
					}
					// Fails with a clear message at elapsed 180 instead of waiting for the generic
					// timeout.
					require(elapsed < 180, "Native ground chase failed to connect within 180 ticks");
					return false;
				}, 180));
				stages.add(new Stage(name + ":anger_expiry", () -> {
					reset(dondo);
					provoke();
				}, elapsed -> {
					// The target must stay set for elapsed 0 to 599 and be cleared at 600, which
					// is when the stage passes.
					require((mob.getTarget() != null) == (elapsed < 600), "Anger duration at " + elapsed);
					return elapsed == 600;
				}, 601));
				// A Float.MAX_VALUE kill must leave the mob dead but not yet removed, playing its
				// death clip.
				stages.add(new Stage(name + ":death_and_saved_progress", () -> {
					reset(dondo);
					mob.hurtServer(level, mob.damageSources().genericKill(), Float.MAX_VALUE);
					require(!mob.isAlive() && !mob.isRemoved()
							&& mob.animationClip().equals("death"),
							"Immediate death state");
				}, elapsed -> {
					// At 20 ticks a saved copy must keep the death pose, and its clock must be
					// within 0.051 seconds, about one tick. It then replaces the original under a
					// fresh UUID, so removal at 64 ticks tests the reloaded entity.
					if (elapsed == 20) {
						var restored = roundTrip(mob);
						require(!restored.isAlive() && restored.animationClip().equals("death"),
								"Death reload lost pose");
						require(Math.abs(restored.animationSeconds(0) - mob.animationSeconds(0)) < 0.051,
								"Death reload clock restarted");
						mob.discard();
						restored.setUUID(UUID.randomUUID());
						restored.setNoAi(true);
						restored.setNoGravity(true);
						require(level.addFreshEntity(restored), "Death reload insertion");
						spawned.add(restored);
						mob = restored;
					}
					require(mob.isRemoved() == (elapsed >= 64), "Death removal timing at " + elapsed);
					return elapsed == 64;
				}, 65));
			}
		}

		/**
		 * The action does all the checking in setup; the predicate passes at once, so the stage
		 * ends on the next tick.
		 */
		void once(String name, Runnable action) {
			stages.add(new Stage(name, action, elapsed -> true, 1));
		}

		NeutralHollowEntity create(boolean dondo, Vec3 pos) {
			EntityType<? extends NeutralHollowEntity> type = dondo ? BleachEntities.HOLLOW_DONDOCHAKKA.get()
					: BleachEntities.HOLLOW_PESCHE.get();
			// SPAWN_ITEM_USE is the reason a spawn egg would pass, so a factory that rejects it
			// fails here.
			var entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
			require(entity != null, "Factory rejected spawn-egg reason");
			entity.setNoAi(true);
			entity.setNoGravity(true);
			// Yaw and body rotation are set to 0 so facing is fixed, which the behind and range
			// punch scenarios rely on.
			entity.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
			entity.yBodyRotO = 0.0F;
			entity.yBodyRot = 0.0F;
			require(level.addFreshEntity(entity), "Entity insertion");
			spawned.add(entity);
			return entity;
		}

		/**
		 * Discards every entity from earlier checks except the player and resets the player's
		 * health, hands, position and motion, so each check starts from one fresh mob. The player
		 * stands 2.5 blocks along +z for Dondochakka and 1.7 for Pesche.
		 */
		void reset(boolean dondo) {
			for (var entity : spawned) {
				if (entity != player && !entity.isRemoved())
					entity.discard();
			}
			player.setGameMode(GameType.SURVIVAL);
			player.setHealth(500.0F);
			player.invulnerableTime = 0;
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
			player.setPos(origin.add(0.0, 0.0, dondo ? 2.5 : 1.7));
			player.setDeltaMovement(Vec3.ZERO);
			mob = create(dondo, origin);
		}

		void provoke() {
			// Clearing the hurt cooldown lets a second provoke land even right after an earlier
			// hit.
			mob.invulnerableTime = 0;
			require(mob.hurtServer(level, mob.damageSources().playerAttack(player), 1.0F),
					"Native player damage rejected");
			require(mob.getTarget() == player, "Did not retaliate against player");
		}

		void checkRegistration(boolean dondo) {
			reset(dondo);
			require(mob.getMaxHealth() == 500.0F && mob.getAttributeValue(Attributes.ATTACK_DAMAGE) == 15.0,
					"Stats");
			require(Math.abs(mob.getBbWidth() - (dondo ? 3.5D : 1.25D)) < 0.001
					&& Math.abs(mob.getBbHeight() - (dondo ? 4.0D : 3.5D)) < 0.001,
					"Native dimensions");
			require(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0.250D
					&& Math.abs(mob.maxUpStep() - 0.600D) < 0.001D, "Movement attributes");
			require(mob.getNavigation() instanceof GroundPathNavigation && mob.isPersistenceRequired(),
					"Persistence/navigation");
			require(mob.hollowClassification().rank() == HollowRank.ADJUCHA
					&& mob.hollowClassification().bossCategory() == BossCategory.ORDINARY,
					"Rank/boss category");
			require((dondo ? BleachItems.HOLLOW_DONDOCHAKKA_SPAWN_EGG.get()
					: BleachItems.HOLLOW_PESCHE_SPAWN_EGG.get()) instanceof SpawnEggItem,
					"Spawn egg registration");
			var egg = new ItemStack(dondo ? BleachItems.HOLLOW_DONDOCHAKKA_SPAWN_EGG.get()
					: BleachItems.HOLLOW_PESCHE_SPAWN_EGG.get());
			require(SpawnEggItem.getType(egg) == mob.getType(), "Spawn egg entity-data mapping");
			player.setItemInHand(InteractionHand.MAIN_HAND, egg);
			// The egg is used on floor block 103, 103, away from the current mob. The search box
			// excludes that mob and must find exactly one new entity of the same type, with the
			// stack used up.
			var floor = new BlockPos(103, base, 103);
			egg.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
					new BlockHitResult(new Vec3(103.5D, base + 1.0D, 103.5D), Direction.UP, floor, false)));
			var eggEntities = level.getEntitiesOfClass(NeutralHollowEntity.class, new AABB(floor.above()).inflate(4),
					entity -> entity != mob && entity.getType() == mob.getType());
			require(egg.isEmpty() && eggEntities.size() == 1, "Actual egg block use failed");
			spawned.addAll(eggEntities);
			eggEntities.forEach(Entity::discard);
			// No biome, in any mob category, may list this type for natural spawning.
			for (var biome : level.registryAccess().lookupOrThrow(Registries.BIOME).listElements().toList()) {
				for (var category : MobCategory.values()) {
					require(biome.value().getMobSettings().getMobs(category).unwrap().stream()
							.noneMatch(entry -> entry.value().type() == mob.getType()),
							"Unexpected natural biome spawning");
				}
			}
			var restored = roundTrip(mob);
			require(restored.isPersistenceRequired() && restored.getHealth() == 500.0F, "Persistence save/reload");
			// One tick under Peaceful must not remove the neutral mob; difficulty is then set back
			// to Normal for later stages.
			server.setDifficulty(Difficulty.PEACEFUL, true);
			mob.tick();
			require(!mob.isRemoved() && mob.isAlive(), "Neutral NPC removed in Peaceful");
			server.setDifficulty(Difficulty.NORMAL, true);
		}

		void checkRetaliation(boolean dondo) {
			reset(dondo);
			mob.hurtServer(level, mob.damageSources().generic(), 1.0F);
			require(mob.getTarget() == null, "Environment provoked target");
			// The mob of the other species 5 blocks away must join in, while the same species 5
			// blocks away and the other species 20 blocks away must not.
			var ally = create(!dondo, origin.add(5, 0, 0));
			var same = create(dondo, origin.add(-5, 0, 0));
			var remote = create(!dondo, origin.add(20, 0, 0));
			provoke();
			require(ally.getTarget() == player && same.getTarget() == null && remote.getTarget() == null,
					"Assistance type/range");
			var restored = roundTrip(mob);
			require(restored.angerTicks() == mob.angerTicks()
					&& restored.aggressorId().equals(player.getUUID()), "Anger save/reload");
			// Punching the assisting ally must be refused.
			require(!mob.doHurtTarget(level, ally), "Friendly punch accepted");
			player.setGameMode(GameType.CREATIVE);
			mob.tick();
			require(mob.getTarget() == null, "Creative target retained");
			player.setGameMode(GameType.SURVIVAL);
			provoke();
			// At 40 blocks away, one tick must drop the target.
			player.setPos(origin.add(0, 0, 40));
			mob.tick();
			require(mob.getTarget() == null, "Out-of-range target retained");
			reset(dondo);
			var cow = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
			require(cow != null, "Cow factory");
			cow.setNoAi(true);
			cow.setNoGravity(true);
			cow.setPos(origin.add(0, 0, 4));
			level.addFreshEntity(cow);
			spawned.add(cow);
			// Damage from a non-player mob must make that mob the target, and discarding it must
			// clear the target on the next tick.
			require(mob.hurtServer(level, mob.damageSources().mobAttack(cow), 1.0F)
					&& mob.getTarget() == cow, "Mob retaliation");
			cow.discard();
			mob.tick();
			require(mob.getTarget() == null, "Removed target retained");
			reset(dondo);
			var arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
			require(arrow != null, "Arrow factory");
			arrow.setOwner(player);
			// Arrow damage must be traced back to the arrow's owner.
			require(mob.hurtServer(level, mob.damageSources().arrow(arrow, player), 1.0F)
					&& mob.getTarget() == player, "Projectile owner retaliation");
			arrow.discard();
		}

		void checkItemDispatch(boolean dondo) {
			// Runs both checks once per hand. For the off hand, an empty main hand must return
			// PASS first, so the item in the off hand still gets its turn.
			for (var hand : InteractionHand.values()) {
				reset(dondo);
				var tag = new ItemStack(Items.NAME_TAG);
				tag.set(DataComponents.CUSTOM_NAME, Component.literal("Neutral Hollow QA " + hand));
				player.setItemInHand(hand, tag);
				var sequence = mob.animationSequence();
				if (hand == InteractionHand.OFF_HAND) {
					require(player.interactOn(mob, InteractionHand.MAIN_HAND, Vec3.ZERO)
							== InteractionResult.PASS,
							"Empty main hand swallowed offhand name tag");
				}
				// A named tag must be consumed and rename the mob without starting the custom
				// interact animation.
				require(player.interactOn(mob, hand, Vec3.ZERO).consumesAction(), "Native name tag dispatch failed");
				require(tag.isEmpty() && mob.hasCustomName()
						&& mob.getCustomName().getString().equals("Neutral Hollow QA " + hand),
						"Native name tag rename/consumption failed");
				require(mob.animationSequence() == sequence
						&& mob.animationClip().equals("idle"),
						"Name tag started custom interaction");

				reset(dondo);
				var egg = new ItemStack(dondo ? BleachItems.HOLLOW_DONDOCHAKKA_SPAWN_EGG.get()
						: BleachItems.HOLLOW_PESCHE_SPAWN_EGG.get());
				player.setItemInHand(hand, egg);
				sequence = mob.animationSequence();
				if (hand == InteractionHand.OFF_HAND) {
					require(player.interactOn(mob, InteractionHand.MAIN_HAND, Vec3.ZERO)
							== InteractionResult.PASS,
							"Empty main hand swallowed offhand spawn egg");
				}
				// Using a same-type spawn egg on the mob must return PASS, leave the stack at one,
				// and not start an animation.
				require(player.interactOn(mob, hand, Vec3.ZERO) == InteractionResult.PASS
						&& egg.getCount() == 1,
						"Native spawn egg interaction/offspring rejection changed");
				require(mob.animationSequence() == sequence
						&& mob.animationClip().equals("idle"),
						"Spawn egg started custom interaction");
			}
		}

		void punch(boolean dondo, String name, String scenario) {
			// Setup provokes, starts a 25-tick punch_right, checks that a second punch is refused
			// during it and that no damage is dealt at once, then clears the hit counters.
			stages.add(new Stage(name + ":punch_" + scenario, () -> {
				reset(dondo);
				provoke();
				require(mob.doHurtTarget(level, player), "Punch failed to start");
				require(mob.animationClip().equals("punch_right")
						&& mob.animationDurationTicks() == 25,
						"Initial punch animation");
				require(!mob.doHurtTarget(level, player), "Overlapping punch accepted");
				require(player.getHealth() == 500.0F, "Immediate punch damage");
				previousHealth = 500.0F;
				hits = 0;
				hitTick = 0;
			}, elapsed -> {
				// At elapsed 3 each scenario changes the setup: the player moves 12 blocks away or
				// behind the mob, a wall goes up, or hard control is applied; "hit" changes
				// nothing.
				if (elapsed == 3) {
					switch (scenario) {
						case "out_of_range" -> player.setPos(origin.add(0, 0, 12));
						case "behind" -> player.setPos(origin.add(0, 0, -2));
						case "wall" -> wall(true);
						case "control" -> CombatControlService.applyHardCc(mob, 80, true, "neutral_hollows_audit");
						default -> {
						}
					}
				}
				var health = player.getHealth();
				if (health < previousHealth) {
					hits++;
					hitTick = elapsed;
				}
				previousHealth = health;
				// Clearing the hurt cooldown and motion each tick keeps knockback from moving the
				// player and lets any extra hit register.
				player.invulnerableTime = 0;
				player.setDeltaMovement(Vec3.ZERO);
				if (elapsed < 25)
					return false;
				// Only "hit" may land, once, at elapsed 10, taking 15 health (500 to 485, matching
				// the attack damage checked at registration). The next punch must switch to
				// punch_left, and a reload must drop the pending punch.
				require(hits == (scenario.equals("hit") ? 1 : 0), "Wrong hit count: " + hits);
				if (scenario.equals("hit")) {
					require(hitTick == 10
							&& Math.abs(player.getHealth() - 485.0F) < 0.01,
							"Wrong hit timing/damage: " + hitTick + "/" + player.getHealth());
					require(mob.doHurtTarget(level, player)
							&& mob.animationClip().equals("punch_left"),
							"Alternating second punch");
					var restored = roundTrip(mob);
					require(restored.animationClip().equals("idle"),
							"Reload resumed pending punch");
				}
				trace.add(Map.of("species", name, "scenario", scenario, "hits", hits,
						"hit_tick", hitTick, "target_health", player.getHealth()));
				// The wall is cleared whatever the scenario, so later stages get an open fixture.
				wall(false);
				return true;
			}, 26));
		}

		void wall(boolean present) {
			// Six by six stone at z 95, between the mob at z 94.5 and the player at z 96.2 or
			// 97.0.
			for (int x = 92; x <= 97; x++) {
				for (int y = base + 1; y <= base + 6; y++)
					level.setBlock(new BlockPos(x, y, 95),
							(present ? Blocks.STONE : Blocks.AIR).defaultBlockState(),
							Block.UPDATE_CLIENTS);
			}
		}

		/**
		 * Saves the entity without its type id and loads the data into a new instance made with
		 * the LOAD reason. The copy is not added to the level, and problems found while saving or
		 * loading are discarded.
		 */
		NeutralHollowEntity roundTrip(NeutralHollowEntity source) {
			var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
					level.registryAccess());
			source.saveWithoutId(output);
			var restored = source.getType().create(level, EntitySpawnReason.LOAD);
			require(restored != null, "Reload factory");
			restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
					output.buildResult()));
			return (NeutralHollowEntity) restored;
		}

		void tick() {
			// Wait until the fixture chunk has ticked the first mob a few times
			if (readyTicks < 3) {
				if (mob.tickCount > 0)
					readyTicks++;
				require(++age < 400, "Fixture chunk did not tick");
				return;
			}
			// Setup runs on the tick the stage is taken, and started is read after it. Observation
			// starts on the next tick, so a setup at game time T is first observed with elapsed 1.
			if (stage == null) {
				stage = stages.poll();
				if (stage == null) {
					finish(null);
					return;
				}
				BleachcraftMod.LOGGER.info("Neutral Hollow audit starting {}", stage.name);
				age = 0;
				stage.setup.run();
				started = level.getGameTime();
				return;
			}
			var elapsed = (int) (level.getGameTime() - started);
			// Allows four ticks beyond the limit; for example, a punch stage with limit 26 fails
			// on its thirty-first observed tick.
			require(++age <= stage.limit + 4, "Stage timeout " + stage.name);
			if (stage.observe.test(elapsed)) {
				checks.add(stage.name);
				BleachcraftMod.LOGGER.info("Neutral Hollow audit passed {} at {} ticks",
						stage.name, elapsed);
				stage = null;
			}
		}

		void finish(Throwable failure) {
			// Cleared first, so ticks after finish do nothing, even if cleanup below throws.
			active = null;
			var report = new LinkedHashMap<String, Object>();
			report.put("status", failure == null ? "passed" : "failed");
			report.put("checks", checks);
			report.put("punch_trace", trace);
			report.put("method",
					"Packaged artifact; native server ticks and authoritative game time; actual fake-player damage, no animation callback hits");
			if (failure != null) {
				report.put("failure", failure.toString());
				// stage is null only when failing in start or while waiting for readiness; once a
				// stage is taken, it stays set through setup and observation.
				report.put("stage", stage == null ? "setup" : stage.name);
				failure.printStackTrace();
			}
			try {
				// The fake player is taken out of the player map and the level; other entities not
				// yet removed are discarded.
				for (var entity : spawned) {
					if (entity instanceof FakePlayer fake) {
						server.getPlayerList().getPlayersByUUID().remove(fake.getUUID(), fake);
						level.removePlayerImmediately(fake, Entity.RemovalReason.DISCARDED);
					} else if (!entity.isRemoved()) {
						entity.discard();
					}
				}
				// Written back in capture order, after the wall and all entities are gone.
				original.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
				// The output path comes from a system property, defaulting to a file resolved
				// against the working directory.
				var output = Path.of(System.getProperty("bleachcraft.neutralHollowsAuditOutput",
						"neutral-hollows-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception error) {
				error.printStackTrace();
			}
			// Halts the server only when the stop property is set, so scripted runs can exit after
			// the report is written.
			if (Boolean.getBoolean("bleachcraft.neutralHollowsAuditStop"))
				server.halt(false);
		}
	}

	/**
	 * Each check throws IllegalStateException with its message, which started or tick catches and
	 * passes to finish as the failure.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
