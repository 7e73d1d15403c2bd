package net.mcreator.bleachcraft.qa;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneRoar;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	/**
	 * One scripted scenario. Each check sits two ticks under its timeout (200/202, 54/56, 56/58),
	 * so the check's own require fires before the stage times out.
	 */
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	/**
	 * State for one audit run. Fixtures, counters and the trace are reused by every queued stage,
	 * so each setup starts with reset().
	 */
	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		FakePlayer player;
		FishboneDEntity fish;
		AcidwireEntity acid;
		final List<Entity> actors = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		Stage stage;
		Vec3 origin = new Vec3(96.5, 241.0, 96.5);
		float health;
		int hits;
		int firstHit;
		boolean sawDive;
		final List<Map<String, Object>> trace = new ArrayList<>();

		float roarVictimHealth;
		Vec3 lockedRoarDirection;
		FakePlayer otherPressurePlayer;

		void schedulePursuit() {
			// Sixteen stages: two distances times eight headings 45 degrees apart. Heading 2 gives
			// angle PI/2, so at distance 6 the player starts at origin + (6, 0, 0).
			for (int distance : new int[]{6, 12}) {
				for (int heading = 0; heading < 8; heading++) {
					double angle = heading * Math.PI / 4.0;
					Vec3 offset = new Vec3(Math.sin(angle) * distance, 0.0, Math.cos(angle) * distance);
					stages.add(new Stage("fishbone_pursuit_" + distance + "_heading_" + heading, () -> {
						reset();
						fish();
						player.setPos(origin.add(offset));
						fish.setNoAi(false);
						fish.setNoGravity(false);
						fish.setOnGround(true);
					}, age -> {
						player.setDeltaMovement(Vec3.ZERO);
						if (age % 10 == 0) {
							Path path = fish.getNavigation().getPath();
							// Map.of rejects null values, so a missing path is recorded as "none"
							// rather than passed through.
							trace.add(Map.of("stage", stage.name(), "age", age, "clip", fish.animationClip(), "position", fish.position().toString(),
									"target", player.position().toString(), "health", player.getHealth(),
									"pathDone", fish.getNavigation().isDone(),
									"pathEnd", path == null ? "none" : path.getEntityPosAtNode(fish, path.getNodeCount() - 1).toString()));
						}
						// Any drop below 500 health counts as contact and ends the stage.
						if (player.getHealth() < 500.0F) {
							return true;
						}
						require(age < 200, "Fishbone stalled outside contact: " + fish.position() + " target=" + player.position());
						return false;
					}, 202));
				}
			}
		}

		void quietFish() {
			// These fields are set by name string, so renaming them in FishboneDEntity must be
			// mirrored here. Pushing the timers 10000 ticks out and marking the roar as done keeps
			// the idle fish from acting on its own.
			setField(fish, "nextAttack", level.getGameTime() + 10000L);
			setField(fish, "nextGuard", level.getGameTime() + 10000L);
			setField(fish, "roared", true);
			fish.setYRot(0.0F);
			// Yaw 0 faces +Z, which is where the stages place the player.
			fish.yHeadRot = fish.yBodyRot = 0.0F;
			call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "idle", true, 0.0F);
		}

		void triggerRoar() {
			// Six hits are more than the four that roar_pressure_survives_attacker_switch shows
			// are enough. The second argument differs per hit and per tick; at game time 5 it runs
			// 500 to 505.
			for (int i = 0; i < 6; i++) {
				fish.onConfirmedMeleeHit(player, level.getGameTime() * 100L + i, 4);
			}
			require(fish.breakoutProtected(), "Threshold did not grant immediate protection");
		}

		void clearMeleeFixture() {
			MeleeCombatService.handleInput(player, false);
			WeaponDrawStateManager.remove(player.getUUID());
		}

		/**
		 * Each holder gets its own copy, so the main hand, the weapon slot and the draw state
		 * never share one stack.
		 */
		void equipMeleeFixture(ItemStack weapon) {
			var vars = BleachcraftModVariables.get(player);
			vars.Race = "Shinigami";
			vars.BattleMode = true;
			vars.WeaponSheathed = false;
			player.setItemSlot(EquipmentSlot.MAINHAND, weapon.copy());
			var inventory = BleachInventoryStorage.loadOrCreate(player);
			inventory.setWeaponSlot(weapon.copy());
			BleachInventoryStorage.save(player, inventory);
			// An empty stack means unarmed, so nothing is marked drawn.
			if (!weapon.isEmpty())
				WeaponDrawStateManager.setDrawn(player.getUUID(), weapon.copy(), player.getInventory().getSelectedSlot());
			vars.syncPlayerVariables(player);
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}

		/**
		 * The extra player is registered in both the player list and the level, so it is removed
		 * from both. Calling this with no extra player does nothing.
		 */
		void clearPressurePlayer() {
			if (otherPressurePlayer == null) return;
			server.getPlayerList().getPlayersByUUID().remove(otherPressurePlayer.getUUID());
			level.removePlayerImmediately(otherPressurePlayer, Entity.RemovalReason.DISCARDED);
			otherPressurePlayer = null;
		}

		void nativeRoar(String weapon, long seed, boolean liveAi) {
			stages.add(new Stage("roar_native_" + weapon + "_" + seed + (liveAi ? "_active_ai" : ""), () -> {
				reset();
				fish();
				if (liveAi) {
					fish.setNoAi(false);
					fish.setNoGravity(false);
					fish.setOnGround(true);
				} else quietFish();
				fish.getRandom().setSeed(seed);
				// "unarmed" gives an empty hand and "asauchi" the Asauchi item. Every other name
				// gives a custom zanpakuto, and sealed or greatsword then set its tier and type.
				ItemStack sword = weapon.equals("unarmed") ? ItemStack.EMPTY : new ItemStack(weapon.equals("asauchi")
						? BleachItems.ASAUCHI.get() : BleachItems.ZANPAKUTO_CUSTOM.get());
				if (weapon.equals("sealed") || weapon.equals("greatsword")) {
					CustomZanpakutoData.setTier(sword, "sealed");
					CustomZanpakutoData.setType(sword, "sealed", weapon.equals("greatsword") ? "greatsword" : "katana");
				}
				equipMeleeFixture(sword);
				// Yaw 180 faces -Z, back toward the fish two blocks behind.
				player.setYRot(180.0F);
				player.setYHeadRot(180.0F);
				player.setPos(origin.add(0.0, 0.0, 2.0));
				health = fish.getHealth();
				// The damage and pressure checks below assume a full 50 health.
				require(health == 50.0F, "Native pressure test changed Fishbone health");
			}, age -> {
				// Keep the attacker pinned two blocks in front of Fishbone.
				player.setPos(fish.position().add(0.0, 0.0, 2.0));
				player.setDeltaMovement(Vec3.ZERO);
				player.setOnGround(true);
				player.resetFallDistance();
				var selected = MeleeWeaponResolver.resolve(player);
				var expected = weapon.equals("unarmed") ? MeleeProfile.Family.UNARMED
						: weapon.equals("greatsword") ? MeleeProfile.Family.GREATSWORD : MeleeProfile.Family.KATANA;
				// Give the weapon a few ticks to resolve before insisting on it.
				if (age <= 4 && (selected == null || selected.profile().family() != expected)) return false;
				require(selected != null && selected.profile().family() == expected,
						"Native attacker lost expected weapon: " + weapon + " selected=" + selected);
				// Hold M1 until the roar has landed on the attacker.
				MeleeCombatService.handleInput(player, !sawDive);
				MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				if (fish.getHealth() != health) {
					health = fish.getHealth();
					trace.add(Map.of("stage", stage.name(), "age", age, "health", health,
							"pressure", fish.meleePressure(), "protected", fish.breakoutProtected()));
				}
				require(fish.isAlive(), "Continuous " + weapon + " M1 killed normal Fishbone before roar contact");
				// A negative firstHit means breakout has not been seen yet. The player's health at
				// that moment is the baseline for the roar damage.
				if (fish.breakoutProtected() && firstHit < 0) {
					firstHit = age;
					roarVictimHealth = player.getHealth();
					require(!CombatControlService.isAbilityLocked(fish), "Threshold retained hitstun lock");
					trace.add(Map.of("stage", stage.name(), "breakoutAge", age, "health", health));
				}
				if (firstHit >= 0 && player.getHealth() < roarVictimHealth && !sawDive) {
					require(fish.breakoutRoaring(), "Player hit outside breakout");
					// A native roar contact must cost exactly 3 health.
					require(Math.abs(roarVictimHealth - player.getHealth() - 3.0F) < 0.01,
							"Native roar damage mismatch");
					trace.add(Map.of("stage", stage.name(), "contactAge", age,
							"phase", level.getGameTime() - fish.animationStartTick(),
							"fishboneHealth", fish.getHealth()));
					sawDive = true;
				}
				// Passes only after contact, once the animation is at least 30 ticks in.
				return sawDive && level.getGameTime() - fish.animationStartTick() >= 30;
			}, 260));
		}

		void scheduleRoar() {
			for (String weapon : new String[]{"asauchi", "sealed", "greatsword", "unarmed"}) {
				// Four weapons times three seeds makes 12 quiet-AI stages, plus one sealed stage
				// with live AI.
				for (long seed : new long[]{42L, 73L, 202L})
					nativeRoar(weapon, seed, false);
			}
			nativeRoar("sealed", 42L, true);
			// The raised offsets put the target above the fish so the pitch clamp is exercised.
			for (Vec3 offset : List.of(new Vec3(0.0, 0.0, 2.0), new Vec3(0.0, 0.0, 3.0),
					new Vec3(-3.0, 0.0, 3.0), new Vec3(3.0, 3.0, 3.0), new Vec3(0.0, 6.0, 3.0))) {
				stages.add(new Stage("roar_angled_" + offset, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(offset));
					triggerRoar();
					lockedRoarDirection = null;
				}, age -> {
					long phase = level.getGameTime() - fish.animationStartTick();
					// The direction committed at phase 10 may not move by more than 1e-7
					// afterwards.
					if (phase >= 10 && lockedRoarDirection == null)
						lockedRoarDirection = fish.roarDirection();
					if (lockedRoarDirection != null)
						require(lockedRoarDirection.distanceTo(fish.roarDirection()) < 1.0e-7,
								"Roar direction changed after commitment");
					if (phase == 18) {
						// A dot product above 0.999 allows about 2.6 degrees of horizontal error.
						Vec3 bearing = player.position().subtract(fish.position())
								.multiply(1.0, 0.0, 1.0).normalize();
						Vec3 direction = fish.roarDirection();
						require(bearing.dot(direction.multiply(1.0, 0.0, 1.0).normalize()) > 0.999,
								"Roar yaw did not face the target");
						require(Math.abs(Math.asin(direction.y)) <= FishboneRoar.MAX_AIM_PITCH + 1.0e-6,
								"Roar pitch became vertical");
						trace.add(Map.of("stage", stage.name(), "direction", direction.toString(),
								"origin", fish.roarOrigin(0.0F).toString(),
								"pitchDegrees", Math.toDegrees(Math.asin(direction.y))));
					}
					if (age < 54) return false;
					// One contact from 500 health leaves 497.
					require(Math.abs(player.getHealth() - 497.0F) < 0.01,
							"Angled roar failed to contact target once");
					return true;
				}, 56));
			}

			stages.add(new Stage("roar_pressure_survives_attacker_switch", () -> {
				reset();
				fish();
				quietFish();
				// One hit leaves pressure at 0.25, so the three hits from the second player must
				// complete the threshold.
				fish.onConfirmedMeleeHit(player, 0L, 4);
				otherPressurePlayer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RoarOther"));
				otherPressurePlayer.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
				otherPressurePlayer.setInvulnerable(false);
				otherPressurePlayer.connection.markClientLoaded();
				otherPressurePlayer.setPos(player.position());
				server.getPlayerList().getPlayersByUUID().put(otherPressurePlayer.getUUID(), otherPressurePlayer);
				level.addNewPlayer(otherPressurePlayer);
			}, age -> {
				if (age < 2) return false;
				fish.setTarget(otherPressurePlayer);
				require(fish.getTarget() == otherPressurePlayer, "Secondary player not registered as target");
				require(Math.abs(fish.meleePressure() - 0.25) < 1.0e-3,
						"Switching attackers erased pressure");
				for (int i = 0; i < 3; i++) fish.onConfirmedMeleeHit(otherPressurePlayer, i, 4);
				require(fish.breakoutProtected(), "Combined attacker pressure failed");
				fish.setTarget(player);
				clearPressurePlayer();
				return true;
			}, 4));

			stages.add(new Stage("roar_generic_damage_does_not_build_pressure", () -> {
				reset();
				fish();
				quietFish();
				for (int i = 0; i < 7; i++) {
					// Clearing post-hit invulnerability makes all seven hits land, so pressure is
					// tested against real damage.
					fish.invulnerableTime = 0;
					fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
				}
				require(fish.meleePressure() == 0.0 && !fish.breakoutProtected(),
						"Generic player damage triggered M1 breakout");
			}, age -> true, 2));

			stages.add(new Stage("roar_lethal_contact_never_grants_protection", () -> {
				reset();
				fish();
				quietFish();
				fish.onConfirmedMeleeHit(player, 0L, 4);
				// 100 damage exceeds the fish's 50 health, so the following hit lands on a dead
				// fish.
				fish.hurtServer(level, fish.damageSources().playerAttack(player), 100.0F);
				fish.onConfirmedMeleeHit(player, 5L, 4);
				require(!fish.isAlive() && !fish.breakoutProtected(), "Lethal contact granted breakout");
			}, age -> true, 2));

			for (String mode : new String[]{"hit", "block", "parry", "wall", "sidestep",
					"hard_control", "recovery", "armor"}) {
				stages.add(new Stage("roar_" + mode, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(0.0, 0.0, 4.0));
					triggerRoar();
					if (mode.equals("block")) WeaponGuardService.handleInput(player, true);
					// A 9x9 stone wall at z+2 stands between the fish at z 0 and the player at z
					// 4.
					if (mode.equals("wall")) for (int x = -4; x <= 4; x++)
						for (int y = 0; y < 9; y++)
							terrainBlock(BlockPos.containing(origin.add(x, y, 2.0)), Blocks.STONE);
				}, age -> {
					long phase = level.getGameTime() - fish.animationStartTick();
					if (age <= 2) require(fish.breakoutRoaring(), "Roar did not start within one tick");
					if (mode.equals("parry") && phase == 21) WeaponGuardService.handleInput(player, true);
					if (mode.equals("sidestep") && phase == 12) player.setPos(origin.add(7.0, 0.0, 0.0));
					if (mode.equals("hard_control") && phase == 12) {
						CombatControlService.apply(player, fish, CombatControlRequest.hardCc(12)
								.source("roar_qa_hard").build());
						require(!fish.breakoutProtected(), "Hard control left armor active");
					}
					if (mode.equals("armor") && phase == 8) {
						float before = fish.getHealth();
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
						CombatControlService.apply(player, fish, CombatControlRequest.hitstun(30)
								.source("roar_qa_stun").build());
						require(fish.getHealth() < before && fish.breakoutRoaring()
								&& !CombatControlService.isAbilityLocked(fish),
								"Hyperarmor failed or prevented damage");
					}
					if (mode.equals("recovery") && phase == 37) {
						require(!fish.breakoutProtected(), "Recovery still armored");
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
						require(!fish.breakoutRoaring() && fish.animationClip().startsWith("hitstunned"),
								"Recovery not punishable");
					}
					if (player.getHealth() < health) {
						hits++;
						health = player.getHealth();
						if (firstHit < 0) firstHit = age;
						if (mode.equals("hit") || mode.equals("block")) {
							// A blocked roar scales knockback to 0.35: 0.98 horizontal and 0.098
							// lift, against 2.8 and 0.28 unblocked.
							double scale = mode.equals("block") ? 0.35 : 1.0;
							require(Math.abs(player.getDeltaMovement().horizontalDistance() - 2.8 * scale) < 1.0e-3,
									"Roar pushback strength incorrect");
							require(Math.abs(player.getDeltaMovement().y - 0.28 * scale) < 1.0e-3,
									"Roar lift incorrect");
							// The player tick runs right after the knockback, so hitstun handling
							// cannot zero that velocity.
							CombatControlService.onPlayerTick(new PlayerTickEvent.Post(player));
							require(Math.abs(player.getDeltaMovement().horizontalDistance() - 2.8 * scale) < 1.0e-3,
									"Hitstun erased roar knockback on the player tick");
						}
						trace.add(Map.of("stage", mode, "phase", phase, "health", health,
								"motion", player.getDeltaMovement().toString(),
								"stun", CombatControlService.isAbilityLocked(player)));
					}
					// Clearing invulnerability lets a second contact register, which would fail
					// the hits == 1 check.
					player.invulnerableTime = 0;
					// The sidestep target is left where it moved.
					if (!mode.equals("sidestep")) player.setPos(origin.add(0.0, 0.0, 4.0));
					if (age < 56) return false;
					if (Set.of("wall", "sidestep", "hard_control", "parry").contains(mode))
						require(hits == 0, "Cancelled/evaded roar damaged target: " + mode);
					else require(hits == 1 && Math.abs(health - (mode.equals("block") ? 499.1 : 497.0)) < 0.01,
							"Roar damage/count mismatch: " + mode + " " + hits + " " + health);
					require(!fish.breakoutProtected(), "Protection survived completion");
					return true;
				}, 58));
			}

			stages.add(new Stage("roar_preempts_acidwire_rush", () -> {
				reset();
				acid();
				player.setPos(origin.add(0.0, 0.0, 8.0));
				// The rush starts before the fish exists, so only the breakout can turn it into
				// rush_interrupt.
				require(acid.tryStartRush(player), "Rush refused");
				fish();
				quietFish();
				triggerRoar();
			}, age -> {
				if (age < 2) return false;
				require(acid.animationClip().equals("rush_interrupt"), "Teammate pending attack survived breakout");
				return true;
			}, 5));

			stages.add(new Stage("roar_serializes_two_breakouts", () -> {
				reset();
				fish();
				quietFish();
				triggerRoar();
				// fish() replaces the field, so the first fish is kept here and found again by the
				// check as actors.getFirst().
				FishboneDEntity first = fish;
				fish();
				quietFish();
				fish.setPos(origin.add(2.0, 0.0, 0.0));
				triggerRoar();
				require(first.breakoutProtected() && fish.breakoutProtected(), "Queued protection missing");
			}, age -> {
				FishboneDEntity first = (FishboneDEntity) actors.getFirst();
				// The two roars may never overlap. The stage passes once the second fish starts
				// roaring.
				require(!first.breakoutRoaring() || !fish.breakoutRoaring(), "Overlapping emergency attacks");
				if (fish.breakoutRoaring()) return true;
				return false;
			}, 120));

			stages.add(new Stage("roar_acquisition_remains_cosmetic", () -> {
				reset();
				fish();
				quietFish();
				// false is passed where triggerRoar's path would differ. This roar must give no
				// protection and deal no damage through tick 54.
				call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "roar", false, 0.0F);
			}, age -> {
				require(!fish.breakoutProtected() && player.getHealth() == 500.0F, "Acquisition roar gained combat effects");
				return age >= 54;
			}, 56));
		}
	}

}
