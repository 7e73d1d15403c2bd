package net.mcreator.bleachcraft.qa;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

/*
 * Scripted audits of hollow combat behaviour, including spider duel scenarios
 * in which a fake player is moved along fixed patterns while the spider hollow
 * pursues and attacks it.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {

	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	private static final class Run {
		ServerLevel level;
		FakePlayer player;
		BawaBawaEntity bawa;
		SpiderHollowEntity spider;
		Vec3 origin = new Vec3(96.5, 241.0, 96.5);
		final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();
		final Map<Integer, Integer> attacks = new HashMap<>();
		final List<String> checks = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		int hits, firstHit;
		boolean spiderProbe;

		void scheduleSpiderDuel() {
			String selected = System.getProperty("bleachcraft.terrainPursuitCase", "");
			for (String mode : new String[]{"still", "strafe", "kite", "circle", "jumping", "step_up", "step_down",
					"desert_still", "desert_strafe", "desert_circle"}) {
				String name = "spider_duel_" + mode;
				// The filter is a substring match, so one value can pick several modes: "strafe"
				// schedules both spider_duel_strafe and spider_duel_desert_strafe.
				if (!name.contains(selected)) continue;
				boolean generated = mode.startsWith("desert");
				String biome = "hueco_mundo_desert";
				int length = 600;
				// single-element arrays hold per-stage state shared by the setup and check lambdas
				int[] hits = {0}, attacks = {0}, first = {-1}, firstAttack = {-1}, lastSequence = {-1};
				float[] lastHealth = {500};
				Map<String, Integer> engagements = new TreeMap<>(), clips = new TreeMap<>(), intruders = new TreeMap<>();
				Vec3[] anchor = {Vec3.ZERO};
				double[] phase = {0};
				stages.add(new Stage(name, () -> {
					if (generated) {
						// spiderProbe is set only for this one call.
						spiderProbe = true; prepareGenerated(biome, 1, false); spiderProbe = false;
						spider();
						spider.setPos(generatedScenes.get(biome).spawns().getFirst());
					} else {
						reset(); spider();
						if (mode.equals("step_up"))
							for (int x = 80; x <= 112; x++) for (int z = 106; z <= 130; z++) terrainBlock(new BlockPos(x, (int) origin.y, z), Blocks.STONE);
						if (mode.equals("step_down")) {
							for (int x = 80; x <= 112; x++) for (int z = 80; z <= 104; z++) terrainBlock(new BlockPos(x, (int) origin.y, z), Blocks.STONE);
							spider.setPos(origin.add(0, 1, 0));
						}
						player.setPos(origin.add(0, mode.equals("step_up") ? 1 : 0, mode.equals("step_up") ? 11 : 14));
					}
					spider.setNoAi(false); spider.setNoGravity(false); spider.setOnGround(true);
					setField(spider, "roared", true); spider.setYRot(FishboneCombatReach.facing(spider.position(), player.position()));
					spider.yBodyRot = spider.yHeadRot = spider.getYRot(); spider.setTarget(player); anchor[0] = player.position(); phase[0] = 0;
					System.setProperty("bleachcraft.combatAudit", String.valueOf(!mode.endsWith("still") && !mode.startsWith("step")));
					// The counters are reset here because the arrays are captured once per mode
					// and would keep values from an earlier run.
					attacks[0] = 0; hits[0] = 0; lastSequence[0] = -1; firstAttack[0] = -1; first[0] = -1; lastHealth[0] = player.getHealth();
					engagements.clear(); clips.clear(); intruders.clear();
					trace.add(Map.of("stage", name, "spider", spider.position().toString(), "player", player.position().toString()));
				}, age -> {
					if (player.invulnerableTime > 0) player.invulnerableTime--;
					if (player.hurtTime > 0) player.hurtTime--;
					// Every other living mob within 48 blocks is removed and tallied, so the duel
					// measures the spider alone.
					for (Mob other : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48),
							entity -> entity != spider && entity.isAlive())) {
						intruders.merge(BuiltInRegistries.ENTITY_TYPE.getKey(other.getType()).getPath(), 1, Integer::sum);
						other.discard();
					}
					double walk = 0.216;
					Vec3 here = player.position(), next = here;
					if (!CombatControlService.isMovementLocked(player)) switch (mode) {
						// The strafe swings ±4 blocks along x around the anchor, at 0.054 rad per
						// tick, which is about 116 ticks per period.
						case "strafe", "desert_strafe", "dunes_strafe" -> { phase[0] += walk / 4; next = anchor[0].add(Math.sin(phase[0]) * 4, 0, 0); }
						case "kite" -> {
							// The kite run flees for 30 of every 80 ticks at 0.216 per tick. The
							// guard skips normalizing when the player stands within 0.1 of the
							// spider.
							if (age % 80 < 30) {
								Vec3 away = here.subtract(spider.position()).multiply(1, 0, 1);
								if (away.lengthSqr() > 0.01) next = here.add(away.normalize().scale(walk));
							}
						}
						case "circle", "desert_circle" -> {
							Vec3 offset = here.subtract(spider.position()).multiply(1, 0, 1);
							// The player circles only within 6 blocks, at radius 3.5. Each tick
							// adds 0.062 rad, which makes about 102 ticks per lap.
							if (offset.length() < 6 && offset.lengthSqr() > 0.01) {
								double angle = Math.atan2(offset.z, offset.x) + walk / 3.5;
								next = spider.position().add(Math.cos(angle) * 3.5, 0, Math.sin(angle) * 3.5);
							}
						}
						// The jump repeats every 14 ticks with lift = 0.42t − 0.064t², clamped at
						// zero. At t=3 the lift is 0.68 and at t=6 it is 0.22. From t=7 on the
						// player stays on the ground.
						case "jumping" -> { int t = age % 14; double lift = t < 12 ? Math.max(0, 0.42 * t - 0.032 * t * t * 2) : 0; next = new Vec3(here.x, anchor[0].y + lift, here.z); }
						default -> {}
					}
					// This is a reference comparison. The player moves only when a mode assigned a
					// new vector.
					if (next != here) {
						if (generated) {
							Vec3 ground = GeneratedPursuitScenes.surface(level, (int) Math.floor(next.x), (int) Math.floor(next.z));
							// On generated terrain the player follows the surface only for a step
							// of up to 1.25 blocks into dry space. Otherwise the player stays in
							// place.
							next = Math.abs(ground.y - here.y) <= 1.25 && GeneratedPursuitScenes.dryPlayerSpace(level, ground)
									? new Vec3(next.x, ground.y, next.z) : here;
						}
						else if (!mode.equals("jumping")) next = new Vec3(next.x, anchor[0].y, next.z);
						player.setPos(next);
					}
					player.setDeltaMovement(Vec3.ZERO);
					// Any health drop between checks counts as a hit.
					if (player.getHealth() < lastHealth[0]) { hits[0]++; if (first[0] < 0) first[0] = age; }
					lastHealth[0] = player.getHealth();
					String clip = spider.animationClip();
					boolean attacking = clip.startsWith("stab_") || clip.equals("rush_start") || clip.equals("pounce_start");
					// Each animation sequence is counted once, so an attack clip that lasts
					// several ticks adds a single attack.
					if (attacking && spider.animationSequence() != lastSequence[0]) { attacks[0]++; if (firstAttack[0] < 0) firstAttack[0] = age; }
					lastSequence[0] = spider.animationSequence();
					CombatTactics tactics = spider.tactics();
					engagements.merge(tactics.engagement().name() + " " + tactics.waitingReason(), 1, Integer::sum);
					clips.merge(clip, 1, Integer::sum);
					if (age % 20 == 0) {
						Path path = spider.getNavigation().getPath();
						trace.add(Map.of("stage", name, "age", age, "clip", clip, "position", spider.position().toString(),
								"player", player.position().toString(), "distance", String.format("%.2f", spider.distanceTo(player)),
								"engagement", tactics.engagement().name() + " " + tactics.waitingReason(),
								"path", path == null ? "none" : path.getNextNodeIndex() + "/" + path.getNodeCount() + " reach=" + path.canReach(),
								"target", String.valueOf(spider.getTarget() != null),
								"yaw", spider.getYRot() + " toPlayer=" + FishboneCombatReach.facing(spider.position(), player.position())));
					}
					// The timeout of length+2 leaves two ticks beyond the 600-tick check.
					if (age < length) return false;
					var summary = new LinkedHashMap<String, Object>();
					summary.put("summary", name); summary.put("hits", hits[0]); summary.put("attacks", attacks[0]);
					summary.put("firstHit", first[0]); summary.put("firstAttack", firstAttack[0]);
					summary.put("engagements", new TreeMap<>(engagements)); summary.put("clips", new TreeMap<>(clips));
					summary.put("targetKept", spider.getTarget() != null); summary.put("intruders", new TreeMap<>(intruders));
					trace.add(summary);
					checks.add(name + " hits=" + hits[0] + " attacks=" + attacks[0] + " firstHit=" + first[0]);
					BleachcraftMod.LOGGER.info("SPIDER DUEL {} hits={} attacks={} firstHit={} firstAttack={} intruders={} engagements={} clips={}",
							name, hits[0], attacks[0], first[0], firstAttack[0], intruders, engagements, clips);
					return true;
				}, length + 2));
			}
			// Fails the audit when the terrainPursuitCase filter selected no duel mode.
			require(!stages.isEmpty(), "Spider duel filter matched no cases");
		}

		void triggerBawaBreakout() {
			// At most 11 hits are sent. Each hit gets a distinct id within the same game tick.
			for (int hit = 0; hit < 11 && !bawa.breakingOut(); hit++) {
				bawa.onConfirmedMeleeHit(player, level.getGameTime() * 100 + hit, 5, 5);
			}
			require(bawa.breakoutProtected(), "Bawa breakout did not immediately clear hitstun and protect the action");
		}

	}

}
