package net.mcreator.bleachcraft.qa;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaAnimationState;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatReach;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundBreakout;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {

	/**
	 * Each stage runs its setup once, then its check once per tick with the stage age, until the
	 * check returns true. Every timeout is two ticks above the last age the check itself accepts,
	 * so a stall fails with the check's own message.
	 */
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {}

	private static final class Run {
		ServerLevel level;
		/**
		 * The .5 offsets centre actors on a block column. All terrain coordinates below are
		 * relative to this point.
		 */
		Vec3 origin = new Vec3(96.5, 241, 96.5);
		final List<Entity> actors = new ArrayList<>();
		final Map<Integer, Vec3> initialPositions = new HashMap<>();
		final Map<Integer, Vec3> lastPositions = new HashMap<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		FakePlayer player;
		BawaBawaEntity bawa;
		Stage stage;
		int hits;
		int firstHit;
		float previousTravelYaw;
		float totalTravelTurn;
		boolean beganAttack;
		int travelSamples;
		double maxHeadbuttRecoil;

		void scheduleBawaReach() {
			stages.add(new Stage("bawa_air_then_ground_pressure", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				hits = 0;
				beganAttack = false;
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
				// Pushes the ordinary attack 10,000 ticks away, so only the breakouts forced below
				// can hurt the player.
				setField(bawa, "nextCombatAttack", level.getGameTime() + 10_000L);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "phase", bawa.combatPhase().name(),
							"ground", bawa.groundBreakoutPhase().name(), "position", bawa.position().toString(),
							"health", player.getHealth()));
				// The first forced pressure from 21 blocks must keep the aerial move. A ground
				// breakout phase of NONE means the ground slam was not chosen.
				if (age == 60) {
					triggerBawaBreakout();
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.NONE,
							"First pressure lost aerial move");
				}
				if (hits == 0 && age > 60 && !bawa.breakingOut() && bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					// 500 minus one aerial contact of 8 leaves 492.
					require(player.getHealth() == 492f, "First aerial breakout did not connect");
					// Moves the player just inside the headbutt tip so that the next pressure is
					// in ground-slam reach.
					BawaBox head = (BawaBox) BawaPose.INSTANCE
							.worldRegions("headbutt", 0.5, bawa.position(), new BawaPose.Orientation(bawa.yBodyRot, 0, 0))
							.getFirst();
					// Yaw-to-direction in the game's convention: yaw 0 gives +z and yaw 90 gives
					// -x.
					var forward = new Vec3(-Math.sin(Math.toRadians(bawa.yBodyRot)), 0,
							Math.cos(Math.toRadians(bawa.yBodyRot)));
					var head_center = new Vec3(head.center().x, bawa.getY() + 0.9, head.center().z);
					// Clipping an 80-block segment run from front to back returns the head box's
					// front face, which is the tip.
					Vec3 tip = (Vec3) head.clip(head_center.add(forward.scale(40)), head_center.subtract(forward.scale(40)))
							.orElseThrow();
					player.setPos(tip.x - forward.x * 0.2, bawa.getY(), tip.z - forward.z * 0.2);
					triggerBawaBreakout();
					hits = 1;
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.WAITING,
							"Second reachable pressure did not select ground move");
				}
				// Latched once, so success waits until the strike has both begun and ended.
				if (hits == 1 && bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.STRIKING)
					beganAttack = true;
				if (hits == 1 && beganAttack && !bawa.breakingOut()) {
					// 492 minus one ground contact of 5 leaves 487.
					require(player.getHealth() == 487f, "Aerial and ground breakouts did not each contact once");
					// Terrain destruction is switched back on only on this success path.
					CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
					return true;
				}
				require(age < 360, "Alternating breakouts stalled");
				return false;
			}, 362));
			for (String scenario : new String[]{"hit", "block", "parry", "hard_control", "target_loss", "mount_cleanup"})
				stages.add(new Stage("bawa_armored_ground_" + scenario, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					setField(bawa, "preferGroundBreakout", true);
					beganAttack = false;
					firstHit = -1;
					setField(bawa, "nextCombatAttack", level.getGameTime() + 10_000L);
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					if (age == 60) {
						triggerBawaBreakout();
						require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.WAITING,
								"Did not select ground slam");
					}
					if (bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.STRIKING && !beganAttack) {
						beganAttack = true;
						firstHit = age;
					}
					// A 2-damage hit two ticks into the strike must land in full. Armor must stay
					// up and the attack clip must keep playing instead of hitstun.
					if (beganAttack && age - firstHit == 2) {
						float before = bawa.getHealth();
						bawa.hurtServer(level, level.damageSources().playerAttack(player), 2f);
						require(bawa.getHealth() == before - 2f && bawa.breakoutProtected()
								&& BawaAnimationState.isAttack(bawa.animationClip()),
								"Ground armor rejected damage or retained ordinary hitstun");
					}
					// The guard is raised on the trigger tick, before the strike starts. The parry
					// case raises it nine ticks into the strike.
					if (scenario.equals("block") && age == 60) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (scenario.equals("parry") && beganAttack && age - firstHit == 9) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					// Five ticks into the strike, each cancel scenario interrupts the slam in its
					// own way.
					if (beganAttack && age - firstHit == 5) {
						if (scenario.equals("hard_control"))
							CombatControlService.applyHardCc(bawa, 20, true, "qa_hard_control");
						if (scenario.equals("target_loss"))
							player.setGameMode(GameType.SPECTATOR);
						if (scenario.equals("mount_cleanup"))
							bawa.clearMountRuntime();
					}
					// From 13 ticks after the strike starts, recovery must no longer be armored.
					if (beganAttack && age - firstHit >= 13)
						require(!bawa.breakoutProtected(), "Ground slam armored its recovery");
					require(bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED, "Ground slam entered flight");
					if (age % 5 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "phase",
								bawa.groundBreakoutPhase().name(), "armor", bawa.breakoutProtected(),
								"health", player.getHealth(), "clip", bawa.animationClip()));
					if (age > 60 && !bawa.breakingOut()) {
						require(beganAttack, "Ground slam never began");
						require(!CombatArmorService.hasHyperArmor(bawa), "Ground armor leaked");
						// A normal contact takes 500 to 495. A block leaves partial chip damage.
						// Every cancel must leave the full 500.
						if (scenario.equals("hit"))
							require(player.getHealth() == 495f, "Ground slam did not deal exactly one normal contact");
						else if (scenario.equals("block"))
							require(player.getHealth() > 495f && player.getHealth() < 500f, "Ground block chip failed");
						else
							require(player.getHealth() == 500f, "Cancelled ground slam retained damage");
						return true;
					}
					require(age < 130, "Ground slam failed to recover");
					return false;
				}, 132));
			stages.add(new Stage("bawa_uphill_recoil_shortens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21.1));
				maxHeadbuttRecoil = 0;
				// A four-high stone shelf lies behind Bawa (z 70..87, origin z 96.5). Recoil away
				// from the player therefore runs uphill.
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 87; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 4; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				if (age == 60)
					require(bawa.doHurtTarget(level, player), "Uphill headbutt failed to start");
				if (age >= 60) {
					// Recoil is measured from the origin. It must stay under 8 blocks and never
					// rise more than 0.75 above the start height.
					maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil, bawa.position().distanceTo(origin));
					require(bawa.getY() <= origin.y + 0.75, "Recoil lifted Bawa over its target");
				}
				if (age >= 95) {
					require(maxHeadbuttRecoil < 8, "Did not shorten uphill recoil");
					require(player.getHealth() == 495f, "Shortened recoil missed normal contact");
					return true;
				}
				return false;
			}, 97));
			stages.add(new Stage("bawa_wide_footing_escape", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				// A five-high shelf ends at z 95. Bawa's wide body at z 96.5 stands partly on it
				// and overhangs the lower ground.
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 95; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 5; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
				bawa.setPos(origin.add(0, 5, 0));
				bawa.setOnGround(true);
			}, age -> {
				if (age == 60) {
					bawa.setPos(origin);
					// From the lower ground, a point 2 blocks up on the five-high perch must be
					// refused.
					var unsafe = CombatGroundNavigation.groundPosition(bawa, origin.add(0, 2, 0));
					require(unsafe == null, "Wide footprint accepted a five-block perch from lower ground");
					bawa.setPos(origin.add(0, 5, 0));
					// Back on the perch, stepping 1 block toward lower ground must be allowed and
					// must not raise Bawa. Backing up and 1 block higher must be refused.
					var escape = CombatGroundNavigation.groundPosition(bawa,
							bawa.position().add(0, 0, 1));
					require(escape != null && escape.y <= bawa.getY(), "Existing uneven footing cannot escape downhill");
					require(!bawa.safeGroundStep(bawa.position(), bawa.position().add(0, 1, -0.25)),
							"Native reverse movement can worsen a perch");
					return true;
				}
				return false;
			}, 62));
			stages.add(new Stage("bawa_backstep_hill_repositions", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 8));
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				bawa.setPos(origin);
				bawa.setDeltaMovement(Vec3.ZERO);
				bawa.setOnGround(true);
				// Disables flight so repositioning must happen on the ground.
				setField(bawa, "nextCombatFlight", Long.MAX_VALUE);
				previousTravelYaw = 0;
				totalTravelTurn = 0;
				// A three-high shelf behind Bawa blocks a straight backstep from the player 8
				// blocks ahead.
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 87; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 3; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (bawa.onGround())
					require(bawa.getY() <= origin.y + 0.75,
							"Live backing pursuit climbed above the player age=" + age + " position="
									+ bawa.position());
				// wrapDegrees counts a turn from 350 to 10 as 20 degrees, not 340. The sum is
				// total turning, not net heading.
				totalTravelTurn += Math.abs(net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				require(totalTravelTurn < 270, "Bawa spun instead of finding a flatter approach");
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth()));
				if (player.getHealth() < 500f)
					return true;
				require(age < 420, "Bawa did not reposition around its blocked uphill backstep");
				return false;
			}, 422));
			for (String motionCase : new String[]{"blocked", "interrupted"}) {
				stages.add(new Stage("bawa_headbutt_motion_" + motionCase, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					beganAttack = false;
					maxHeadbuttRecoil = 0;
				}, age -> {
					// For 20 ticks Bawa is pinned at the origin, facing yaw 0 toward the player on
					// +z.
					if (age < 20) {
						bawa.setPos(origin);
						bawa.setDeltaMovement(Vec3.ZERO);
						bawa.setYRot(0);
						bawa.yHeadRot = 0;
						bawa.yBodyRot = 0;
					}
					if (age == 20) {
						require(bawa.doHurtTarget(level, player), "Headbutt setup failed");
						beganAttack = true;
					}
					// One tick after the headbutt starts, a wall goes up at z 88, 8.5 blocks
					// behind the origin on the recoil path.
					if (age == 21 && motionCase.equals("blocked"))
						for (int x = 88; x <= 105; x++)
							for (int y = (int) origin.y; y < (int) origin.y + 15; y++)
								terrainBlock(new BlockPos(x, y, 88), Blocks.STONE);
					if (age == 24 && motionCase.equals("interrupted")) {
						bawa.yieldToBreakout();
						// The position is recorded at the interruption. Afterwards Bawa must move
						// under 0.1 blocks (squared distance 0.01).
						lastPositions.put(bawa.getId(), bawa.position());
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil, bawa.position().distanceTo(origin));
					// No damage is allowed in the first ten ticks after the headbutt starts.
					if (age < 30)
						require(player.getHealth() == 500f, "Headbutt damaged during anticipation");
					if (age > 24 && motionCase.equals("interrupted")) {
						require(player.getHealth() == 500f, "Interrupted headbutt retained damage");
						require(bawa.position().distanceToSqr(lastPositions.get(bawa.getId())) < 0.01,
								"Interrupted headbutt kept charging");
					}
					if (age >= 48) {
						trace.add(Map.of("stage", stage.name, "recoil", maxHeadbuttRecoil,
								"health", player.getHealth()));
						if (motionCase.equals("blocked"))
							require(maxHeadbuttRecoil < 2, "Charge crossed the new wall");
						// At least 495 allows zero or one contact of 5, never two.
						require(player.getHealth() >= 495f, "Headbutt damaged more than once");
						return true;
					}
					return false;
				}, 50));
			}
			stages.add(new Stage("menos_animation_crash_regression", () -> {
				reset();
				// Three Menos sit 12 blocks apart. A fourth spawns at age 50 while the others
				// move. Surviving 100 ticks is the pass condition.
				for (int i = 0; i < 3; i++) {
					var menos = (ProceduralHollowEntity.CustomEntity) ((EntityType<?>) BleachEntities.HOLLOW_MENOS.get())
							.create(level, EntitySpawnReason.COMMAND);
					require(menos != null, "Menos factory");
					menos.setPos(origin.add((i - 1) * 12, 0, 0));
					menos.setNoAi(true);
					menos.setNoGravity(true);
					menos.setCustomName(Component.literal("Tactical QA|Menos"));
					actors.add(menos);
					level.addFreshEntity(menos);
				}
			}, age -> {
				for (var actor : actors)
					actor.setDeltaMovement(age % 40 < 20 ? Vec3.ZERO : new Vec3(0, 0, 0.08));
				if (age == 50) {
					var late = (ProceduralHollowEntity.CustomEntity) ((EntityType<?>) BleachEntities.HOLLOW_MENOS.get())
							.create(level, EntitySpawnReason.COMMAND);
					require(late != null, "Late Menos factory");
					late.setPos(origin.add(5, 0, 8));
					late.setNoAi(true);
					late.setNoGravity(true);
					late.setCustomName(Component.literal("Tactical QA|Menos late"));
					actors.add(late);
					level.addFreshEntity(late);
				}
				return age >= 100;
			}, 102));
			stages.add(new Stage("bawa_climbs_supported_step", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				player.setPos(origin.add(0, 2, 35));
				// A two-high step starts at z 110. The player stands on it at z 131.5, 2 blocks
				// up.
				for (int x = 70; x <= 124; x++)
					for (int z = 110; z <= 151; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 2; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth(),
							"visible", bawa.hasLineOfSight(player), "target", player.position().toString(),
							"eye", ((BawaBox) bawa.hitboxes(0).getFirst()).pointAt(0.5, 0.75, 0.5).toString(),
							"plan", String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan()),
							"seen", String.valueOf(((CombatTactics) field(bawa, "tactics")).seen(bawa))));
				if (age % 20 == 0)
					trace.add(Map.of("age", age, "ground", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position())),
							"local", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position().add(0, 0, 4))),
							"stance", String.valueOf(CombatGroundNavigation.groundPosition(bawa, new Vec3(96.5, 243, 110.4))),
							"path", String.valueOf(bawa.getNavigation().getPath()),
							"control", ((CombatTactics) field(bawa, "tactics")).controlled(bawa),
							"reason", ((CombatTactics) field(bawa, "tactics")).waitingReason(),
							"motion", bawa.getDeltaMovement().toString()));
				if (player.getHealth() < 500f) {
					// The contact must happen from on top of the step, which is at least 1.9 above
					// the start height.
					require(bawa.getY() >= origin.y + 1.9,
							"Did not step onto the higher terrain");
					return true;
				}
				require(age < 400, "Bawa stalled at a supported two-block step");
				return false;
			}, 402));
			stages.add(new Stage("bawa_tracks_lateral_target", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				previousTravelYaw = 0;
				totalTravelTurn = 0;
			}, age -> {
				// The player circles at radius 25, one degree per tick: +z at age 0, +x at 90, -z
				// from 180 on.
				double angle = Math.toRadians(Math.min(age, 180));
				player.setPos(origin.add(Math.sin(angle) * 25, 0, Math.cos(angle) * 25));
				player.setDeltaMovement(Vec3.ZERO);
				float delta = net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
				previousTravelYaw = bawa.yBodyRot;
				totalTravelTurn += Math.abs(delta);
				float desired = FishboneCombatReach.facing(
						bawa.position(), player.position());
				// After 40 ticks, while grounded and not attacking, the body must stay within 35
				// degrees of the player.
				if (age > 40 && !BawaAnimationState.isAttack(bawa.animationClip())
						&& bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED)
					require(Math.abs(net.minecraft.util.Mth.wrapDegrees(desired - bawa.yBodyRot)) < 35,
							"Bawa lost facing while tracking lateral movement");
				require(totalTravelTurn < 300, "Bawa spun while following one half-circle");
				if (age % 20 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
							"targetYaw", desired, "turn", totalTravelTurn, "position", bawa.position().toString()));
				return age >= 220;
			}, 222));
			// At 8 and 13 blocks the approach must include reverse slither. At 17 and 30 it is not
			// required. Total turning must stay under 35 degrees.
			for (int distance : new int[]{8, 13, 17, 30}) {
				stages.add(new Stage("bawa_facing_backstep_" + distance, () -> {
					reset();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					player.setPos(origin.add(0, 0, distance));
					previousTravelYaw = 0;
					totalTravelTurn = 0;
					travelSamples = 0;
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					float delta = net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
					previousTravelYaw = bawa.yBodyRot;
					totalTravelTurn += Math.abs(delta);
					require(totalTravelTurn < 35,
							"Bawa turned away while spacing against a stationary forward target: " + totalTravelTurn);
					if (bawa.backwardSlither())
						travelSamples++;
					if (age % 10 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
								"yaw", bawa.yBodyRot, "turn", totalTravelTurn, "clip", bawa.animationClip(),
								"reverse", bawa.backwardSlither()));
					if (player.getHealth() < 500f) {
						if (distance < 17)
							require(travelSamples > 0, "Backing up never played reverse slither");
						return true;
					}
					require(age < 380, "Bawa never reached its attack stance while facing forward");
					return false;
				}, 382));
			}
			for (String scenario : new String[]{"approach", "back_up", "diagonal", "dodge"}) {
				stages.add(new Stage("bawa_tip_" + scenario, () -> {
					reset();
					bawa();
					beganAttack = false;
					maxHeadbuttRecoil = 0;
					// The diagonal case puts the player at about (21.2, 0, 21.2). Yaw -45 faces
					// it, since -sin(-45°) and cos(-45°) are both positive.
					double angle = scenario.equals("diagonal") ? Math.PI / 4 : 0;
					double distance =
							scenario.equals("back_up") ? 16.7 : 30;
					player.setPos(origin.add(Math.sin(angle) * distance, 0, Math.cos(angle) * distance));
					bawa.setYRot((float) -Math.toDegrees(angle));
					bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
					bawa.setNoAi(false);
					// Disables flight by reflection. A missing field fails the setup with
					// IllegalStateException.
					try {
						Field timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
						timer.setAccessible(true);
						timer.setLong(bawa, Long.MAX_VALUE);
					} catch (Exception error) {
						throw new IllegalStateException(error);
					}
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					if (!beganAttack && BawaAnimationState.isAttack(bawa.animationClip())) {
						beganAttack = true;
						firstHit = age;
						initialPositions.put(bawa.getId(), bawa.position());
						// At the moment the attack begins, the player must already be in tip
						// contact and over 20 blocks away.
						require(BawaCombatReach.canContact(bawa.position(), bawa.yBodyRot, player.getBoundingBox()),
								"Attack began under the head instead of at its tip");
						require(bawa.position().distanceTo(player.position()) > 20, "Bawa crowded its victim");
						trace.add(Map.of("stage", stage.name, "attackAge", age,
								"distance", bawa.position().distanceTo(player.position()), "clip", bawa.animationClip()));
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil,
								bawa.position().distanceTo(initialPositions.get(bawa.getId())));
					// Four ticks into the attack, the dodge case moves the player 9 blocks along
					// +x, out of the head volume.
					if (scenario.equals("dodge") && beganAttack && age - firstHit == 4)
						player.setPos(player.position().add(9, 0, 0));
					if (scenario.equals("dodge")) {
						require(player.getHealth() == 500f, "Committed headbutt hit a player who left the head volume");
						if (beganAttack && age - firstHit >= 24) {
							// Recoil is measured from the attack's start position, so 7.5 blocks
							// confirms the eight-block push-back.
							require(maxHeadbuttRecoil >= 7.5, "Missing eight-block headbutt recoil");
							return true;
						}
					} else if (player.getHealth() < 500f) {
						require(beganAttack, "Damage before the attack setup");
						require(player.getHealth() == 495f, "Unexpected headbutt damage");
						require(maxHeadbuttRecoil >= 7.5,
								"Missing eight-block headbutt recoil: " + maxHeadbuttRecoil);
						trace.add(Map.of("stage", stage.name, "contactAge", age - firstHit,
								"distance", bawa.position().distanceTo(player.position())));
						return true;
					}
					if (age % 20 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "position",
								bawa.position().toString(), "clip", bawa.animationClip()));
					require(age < 420, "Bawa failed to reach its nose-contact stance");
					return false;
				}, 422));
			}
		}

	}
}
