package net.mcreator.bleachcraft.qa;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

// Scripted pursuit scenarios for hollow mobs: forest and terrain courses, blocked
// passages and parry recoveries.
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	/**
	 * A stage's setup runs once, then check runs with the stage age until it returns true. The
	 * timeout is two ticks past each check's own require limit, so the labelled failure fires
	 * first.
	 */
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {}

	/**
	 * Mutable state shared by every stage of one run. Setup resets it, and the tracking fields
	 * below are re-zeroed by the stages that use them.
	 */
	private static final class Run {
		ServerLevel level;
		Vec3 origin = new Vec3(96.5, 241, 96.5);
		final List<Map<String, Object>> trace = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		FakePlayer player;
		FishboneDEntity fish;
		AcidwireEntity acid;
		BawaBawaEntity bawa;
		SpiderHollowEntity spider;
		final Map<BlockPos, BlockState> terrain = new HashMap<>();
		Stage stage;
		float previousTravelYaw;
		float maxTravelTurn;
		float totalTravelTurn;
		float approachTurn;
		boolean beganAttack;
		int travelSamples;
		int reversals;
		float previousTravelTurn;
		boolean wasTravelling;

		void scheduleForest() {
			for (String species : new String[]{"fishbone", "acidwire", "bawa"}) {
				// Each species runs twice: once against a still player and once against a player
				// swaying sideways.
				for (boolean moving : new boolean[]{false, true}) stages.add(new Stage(species + "_forest_" + (moving ? "moving" : "stationary"), () -> {
					reset();
					if (species.equals("fishbone"))
						fish();
					else if (species.equals("acidwire"))
						acid();
					else
						bawa();
					// Uses the first non-null of fish, acid and bawa.
					PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
					mob.setNoAi(false);
					mob.setNoGravity(false);
					mob.setOnGround(true);
					if (bawa != null) try {
						// Sets the bawa's next combat flight field to the largest long, so these
						// stages measure ground steering. A reflection failure aborts the stage as
						// an IllegalStateException.
						Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
						nextFlight.setAccessible(true);
						nextFlight.setLong(bawa, Long.MAX_VALUE);
					} catch (Exception exception) {
						throw new IllegalStateException(exception);
					}
					player.setPos(origin.add(0, 0, bawa != null ? 30 : 32));
					previousTravelYaw = mob.yBodyRot;
					totalTravelTurn = 0;
					maxTravelTurn = 0;
					reversals = 0;
					travelSamples = 0;
					previousTravelTurn = 0;
					wasTravelling = false;
					approachTurn = 0;
					beganAttack = false;
				}, age -> {
					PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
					String clip = fish != null ? fish.animationClip() : acid != null ? acid.animationClip() : bawa.animationClip();
					// The trees are planted at age 20, between the mob at the origin and the
					// player. For non-bawa mobs the spacing is 7: rows sit at z 105, 113 and 121,
					// and odd rows are shifted 3 blocks.
					if (age == 20) {
						int spacing = bawa != null ? 20 : 7;
						for (int row = 0; row < 3; row++)
							for (int column = -2; column <= 2; column++) {
								int x = 96 + column * spacing + (row % 2 == 0 ? 0 : spacing / 2);
								int z = 105 + row * (bawa != null ? 16 : 8);
								for (int y = 241; y < (bawa != null ? 258 : 253); y++)
									terrainBlock(new BlockPos(x, y, z), Blocks.OAK_LOG);
								for (int leafX = -2; leafX <= 2; leafX++)
									for (int leafZ = -2; leafZ <= 2; leafZ++)
										terrainBlock(new BlockPos(x + leafX, bawa != null ? 258 : 253, z + leafZ), Blocks.OAK_LEAVES);
							}
					}
					// The player sways ±3 blocks in x. The period is about 201 ticks (2π·32), and
					// it stops moving after tick 160.
					if (moving && age < 160) player.setPos(origin.add(Math.sin(age / 32.0) * 3, 0, bawa != null ? 30 : 32));
					player.setDeltaMovement(Vec3.ZERO);
					boolean travelling = clip.equals("walk") || clip.equals("run") || clip.equals("idle") || clip.equals("slither")
							|| clip.equals("idle_to_slither") || clip.equals("slither_to_idle");
					// Wrapping keeps the turn in [-180, 180), so a yaw going from 350 to 10 counts
					// as 20 degrees, not 340.
					float turn = Mth.wrapDegrees(mob.yBodyRot - previousTravelYaw);
					// A turn is sampled only when both this tick and the previous one are travel
					// clips, so rotations during attacks never count.
					if (travelling && wasTravelling) {
						maxTravelTurn = Math.max(maxTravelTurn, Math.abs(turn));
						totalTravelTurn += Math.abs(turn);
						travelSamples++;
						// A reversal is a sign flip where both successive turns exceed 2 degrees.
						// This ignores small jitter around zero.
						if (Math.abs(turn) > 2 && Math.abs(previousTravelTurn) > 2 && Math.signum(turn) != Math.signum(previousTravelTurn))
							reversals++;
						previousTravelTurn = turn;
					} else previousTravelTurn = 0;
					if (clip.startsWith("claw_") || clip.startsWith("grab_") || clip.startsWith("rush_") || clip.startsWith("headbutt"))
						beganAttack = true;
					// approachTurn stops following the total once the first attack clip has
					// appeared.
					if (!beganAttack) approachTurn = totalTravelTurn;
					previousTravelYaw = mob.yBodyRot;
					wasTravelling = travelling;
					if (age % 10 == 0 || player.getHealth() < 500)
						trace.add(Map.of("stage", stage.name, "age", age, "clip", clip, "position", mob.position().toString(),
								"yaw", mob.yBodyRot, "maxTurn", maxTravelTurn, "totalTurn", totalTravelTurn, "reversals", reversals,
								"health", player.getHealth(), "approachTurn", approachTurn));
					// The player starts at 500 health, so any damage means the mob reached it. The
					// steering limits are judged at that moment.
					if (player.getHealth() < 500) {
						// Steering through the trees must not snap or reverse its direction repeatedly.
						require(maxTravelTurn <= (bawa != null ? 6.01f : acid != null ? 10.01f : 8.01f), "Abrupt forest steering: " + maxTravelTurn);
						require(reversals <= 12, "Repeated steering reversals: " + reversals);
						require(approachTurn <= 540, "Excessive pursuit circling before an attack: " + approachTurn);
						return true;
					}
					require(age < 700, "Forest pursuit stalled: " + stage.name + " position=" + mob.position());
					return false;
				}, 702));
			}
			// The bawa is walled in, then the passage is reopened.
			stages.add(new Stage("bawa_blocked_passage_reopens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 30));
				bawa.setNoAi(false);
				try {
					Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					nextFlight.setAccessible(true);
					nextFlight.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
				previousTravelYaw = 0;
				totalTravelTurn = 0;
			}, age -> {
				if (age == 20) {
					// Four log walls at x or z of 86 and 107, 17 blocks high, box in the origin.
					// The player at z 126.5 stays outside them.
					for (int y = 241; y < 258; y++) {
						for (int x = 86; x <= 107; x++) {
							terrainBlock(new BlockPos(x, y, 86), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(x, y, 107), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(86, y, x), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(107, y, x), Blocks.OAK_LOG);
						}
					}
				}
				if (age == 160) {
					// At tick 160, every state stored in terrain is written back and the map is
					// emptied. This reopens the passage.
					terrain.forEach((position, state) -> level.setBlock(position, state, 2));
					terrain.clear();
				}
				// Turning is summed only while the walls stand (ticks 21 to 160). Up to 180
				// degrees in total is allowed.
				if (age > 20 && age <= 160) totalTravelTurn += Math.abs(Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				if (age % 10 == 0) trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
						"totalTurn", totalTravelTurn, "position", bawa.position().toString(), "health", player.getHealth()));
				if (age <= 160) {
					require(player.getHealth() == 500, "Damage through blocked passage");
					require(totalTravelTurn <= 180, "Spinning while passage blocked: " + totalTravelTurn);
				}
				if (player.getHealth() < 500) return true;
				require(age < 420, "Pursuit did not resume after passage reopened");
				return false;
			}, 422));
		}

		void scheduleTerrain() {
			// Only cases whose name contains this property's value are scheduled.
			String selected = System.getProperty("bleachcraft.terrainPursuitCase", "");
			for (String species : new String[]{"fishbone", "acidwire", "spider"}) for (String mode : new String[]{"step", "stairs", "wall", "moving", "drop2", "drop3", "ledge_up", "grove", "grove_moving", "grove_wide"}) {
				String name = species + "_terrain_" + mode;
				// Acidwire runs only the step, stairs, wall and moving modes.
				if (!name.contains(selected) || species.equals("acidwire") && !List.of("step", "stairs", "wall", "moving").contains(mode)) continue;
				boolean useAcid = species.equals("acidwire");
				boolean useSpider = species.equals("spider");
				int drop = mode.equals("drop2") ? 2 : mode.equals("drop3") ? 3 : 0;
				// Drops, the ledge and groves get 800 ticks, and the other modes get 360.
				int timeout = mode.startsWith("drop") || mode.equals("ledge_up") || mode.startsWith("grove") ? 800 : 360;
				stages.add(new Stage(name, () -> {
					reset();
					if (useAcid) acid();
					else if (useSpider) spider();
					else fish();
					Mob mob = useAcid ? acid : useSpider ? spider : fish;
					mob.setNoAi(false);
					mob.setNoGravity(false);
					mob.setOnGround(true);
					// The mob starts on a stone platform 2 or 3 blocks high (z 80 to 104). The
					// player is at ground level at z 112.5, so the mob must step down.
					if (drop > 0) {
						for (int x = 80; x <= 112; x++) for (int z = 80; z <= 104; z++)
							for (int y = 241; y < 241 + drop; y++) terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
						mob.setPos(origin.add(0, drop, 0));
					}
					if (mode.equals("ledge_up")) {
						// The ledge is 3 blocks high from z 106. The stair at x 109 to 112 rises
						// 1, 2 and 3 blocks at z 103 to 105.
						for (int x = 72; x <= 120; x++) for (int z = 106; z <= 130; z++)
							for (int y = 241; y < 244; y++) terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
						// A three-step stair leads up onto the ledge.
						for (int x = 109; x <= 112; x++) for (int step = 1; step <= 3; step++)
							for (int y = 241; y < 241 + step; y++) terrainBlock(new BlockPos(x, y, 102 + step), Blocks.STONE);
					}
					if (mode.startsWith("grove")) {
						int spacing = mode.equals("grove_wide") ? 6 : 4;
						// Integer division sets the column range: spacing 4 gives columns -4 to 4
						// (x 80 to 112), and spacing 6 gives -3 to 3 (x 78 to 114).
						for (int row = 0; row < 5; row++) for (int column = -18 / spacing; column <= 18 / spacing; column++) {
							int x = 96 + column * spacing + (row % 2 == 0 ? 0 : spacing / 2);
							int z = 102 + row * 4;
							for (int y = 241; y < 245; y++) terrainBlock(new BlockPos(x, y, z), Blocks.OAK_LOG);
							for (int leafX = -1; leafX <= 1; leafX++) for (int leafZ = -1; leafZ <= 1; leafZ++)
								for (int y = 245; y <= 246; y++) terrainBlock(new BlockPos(x + leafX, y, z + leafZ), Blocks.OAK_LEAVES);
						}
					}
					// Skip the spider's scripted roar.
					if (useSpider) setField(spider, "roared", true);
					if (mode.equals("step") || mode.equals("stairs")) for (int z = 100; z <= 132; z++) {
						// Stair height rises one block every 5 z: 1 at z 100, 2 at z 105, up to a
						// cap of 4 from z 115.
						int height = mode.equals("step") ? 1 : Math.min(4, 1 + (z - 100) / 5);
						for (int x = 80; x <= 120; x++) for (int y = 241; y < 241 + height; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
					}
					// The player is raised to stand on the step, the stair top or the ledge.
					player.setPos(origin.add(0, mode.equals("step") ? 1 : mode.equals("stairs") ? 4 : mode.equals("ledge_up") ? 3 : 0,
							mode.equals("stairs") ? 24 : mode.equals("ledge_up") ? 20 : mode.startsWith("grove") ? 26 : 16));
					// The mob faces the player before its AI starts, so the first ticks are not
					// spent turning.
					mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
					mob.yBodyRot = mob.yHeadRot = mob.getYRot();
					if (useSpider) spider.setTarget(player);
					if (mode.startsWith("grove")) ((CombatTactics) field(mob, "tactics")).noticeContact(mob, player);
					// The combat audit flag is true only for spider grove cases and false for
					// every other case.
					System.setProperty("bleachcraft.combatAudit", String.valueOf(
							useSpider && mode.startsWith("grove")));
				}, age -> {
					Mob mob = useAcid ? acid : useSpider ? spider : fish;
					// A 10-high stone wall at z 104 is raised at tick 20, between the mob and the
					// player at z 112.5.
					if (mode.equals("wall") && age == 20) for (int x = 91; x <= 102; x++)
						for (int y = 241; y <= 250; y++) terrainBlock(new BlockPos(x, y, 104), Blocks.STONE);
					// The player moves 0.1 per tick in x and z for 100 ticks, ending 10 blocks
					// right and 26 ahead.
					if (mode.equals("moving") && age < 100) player.setPos(origin.add(age * 0.1, 0, 16 + age * 0.1));
					if (mode.equals("grove_moving") && age < 240) player.setPos(origin.add(Math.sin(age / 40.0) * 6.0, 0, 26));
					// Remove every other mob near the player.
					for (var other : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48), e -> e != mob && e.isAlive()))
						other.discard();
					player.setDeltaMovement(Vec3.ZERO);
					// These timers are counted down here each tick, so the player can be hurt
					// again.
					if (player.invulnerableTime > 0) player.invulnerableTime--;
					if (player.hurtTime > 0) player.hurtTime--;
					if (age % 20 == 0) {
						Path path = mob.getNavigation().getPath();
						CombatTactics tactics = (CombatTactics) field(mob, "tactics");
						String clip = useAcid ? acid.animationClip() : useSpider ? spider.animationClip() : fish.animationClip();
						trace.add(Map.of("stage", stage.name, "age", age, "clip", clip, "position", mob.position().toString(),
								"target", (mob.getTarget() == null ? "none" : mob.getTarget().position().toString()) + " health=" + player.getHealth(),
								"path", path == null ? "none" : path.getNextNodeIndex() + "/" + path.getNodeCount()
										+ " reach=" + path.canReach() + " done=" + mob.getNavigation().isDone()
										+ " end=" + path.getEntityPosAtNode(mob, path.getNodeCount() - 1),
								"engagement", tactics.engagement().name() + " " + tactics.waitingReason(),
								"plan", String.valueOf(tactics.approachPlan()),
								"collision", mob.horizontalCollision + " ground=" + mob.onGround()
										+ (useSpider ? " routeBody=" + spider.routeBodyClear(mob.position(), mob.getYRot())
										+ " terrain=" + spider.terrainClear(mob.position()) + " yaw=" + mob.getYRot() : "")));
					}
					if (player.getHealth() < 500) {
						trace.add(Map.of("stage", stage.name, "reachedAt", age, "position", mob.position().toString()));
						return true;
					}
					require(age < timeout, "Terrain pursuit stalled: " + stage.name + " mob=" + mob.position() + " target=" + player.position());
					return false;
				}, timeout + 2));
			}
			stages.add(new Stage("acidwire_pursues_after_parry", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 12));
				// The acidwire is put into its parried state before its AI is enabled.
				acid.onAttackDefended(true);
				acid.setNoAi(false);
				acid.setNoGravity(false);
				acid.setOnGround(true);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.getHealth() < 500) return true;
				require(age < 240, "Acidwire never resumed pressure after parry");
				return false;
			}, 242));
			// After a parry, the bawa must resume grounded pursuit.
			stages.add(new Stage("bawa_ground_pursuit_after_parry", () -> {
				reset();
				bawa();
				// The player is placed 8 blocks in z beyond the centre of the bawa's headbutt
				// region at progress .5.
				Vec3 local = ((BawaBox) BawaPose.INSTANCE.worldRegions("headbutt", .5, origin, 0).getFirst()).center();
				player.setPos(local.x, origin.y, local.z + 8);
				bawa.onAttackDefended(true);
				bawa.setNoAi(false);
				try {
					Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					nextFlight.setAccessible(true);
					nextFlight.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 20 == 0) trace.add(Map.of("stage", stage.name, "age", age,
						"clip", bawa.animationClip(), "position", bawa.position().toString(),
						"target", player.position().toString(), "health", player.getHealth()));
				if (player.getHealth() < 500) return true;
				require(age < 300, "Bawa never resumed grounded pursuit after parry");
				return false;
			}, 302));
		}

	}
}
