package net.mcreator.bleachcraft.qa;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	private static final class Run {
		final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();

		final List<Map<String, Object>> trace = new ArrayList<>();

		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		FakePlayer player;
		BawaBawaEntity bawa;
		Stage stage;

		boolean sawDive;

		boolean beganAttack;
		int travelSamples;

		void scheduleBawaTerrain() {
			stages.add(new Stage("bawa_generated_ground_pursuit", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				GeneratedPursuitScenes.Scene preparedScene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(preparedScene.target());
				bawa.setPos(preparedScene.spawns().getFirst());
				enableGeneratedActor(bawa);
				// Pushes the next combat flight out of reach so this stage only exercises ground pursuit.
				try {
					Field timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					timer.setAccessible(true);
					timer.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}, ticks -> {
				// The target's motion is zeroed every tick so it stays at the scene's target
				// point.
				player.setDeltaMovement(Vec3.ZERO);
				if (ticks % 10 == 0) {
					trace.add(Map.of("stage", stage.name(), "age", ticks, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth(), "clip", bawa.animationClip(),
							"target", String.valueOf(bawa.getTarget()), "plan",
							String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan())));
				}
				// Only an exact 495 counts as a head contact. Any other health value keeps the
				// stage waiting.
				if (player.getHealth() == 495.0F) {
					return true;
				}
				// This fails at tick 500, before the 502-tick stage timeout, so the specific
				// message is what gets reported.
				require(ticks < 500, "Generated-ground pursuit never reached a valid head contact");
				return false;
			}, 502));
			stages.add(new Stage("bawa_generated_breakout", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				GeneratedPursuitScenes.Scene preparedScene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(preparedScene.target());
				bawa.setPos(preparedScene.spawns().getFirst());
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				bawa.setYRot(FishboneCombatReach.facing(bawa.position(), player.position()));
				bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
				beganAttack = false;
				sawDive = false;
				travelSamples = 0;
			}, ticks -> {
				player.setDeltaMovement(Vec3.ZERO);
				// These counters are decremented here each tick. While invulnerableTime is above
				// zero, a later slam could be ignored.
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (player.hurtTime > 0)
					player.hurtTime--;
				// The first breakout starts at tick 20. The grounded check below skips earlier
				// ticks so the idle spawn state is not counted.
				if (ticks == 20)
					triggerBawaBreakout();
				// Both the RETREAT and DIVE phases must be seen before a grounded landing is
				// accepted.
				if (bawa.combatPhase() == BawaCombatFlight.Phase.RETREAT)
					sawDive = true;
				if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
					beganAttack = true;
				if (ticks % 5 == 0) {
					trace.add(Map.of("stage", stage.name(), "age", ticks, "phase", bawa.combatPhase().name(),
							"position", bawa.position().toString(), "armor", bawa.breakoutProtected(), "health",
							player.getHealth()));
				}
				// Each completed breakout cycle must land exactly one slam before the next one is triggered.
				if (ticks > 20 && !bawa.breakingOut() && bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					require(sawDive && beganAttack, "Generated-terrain breakout canceled before diving");
					travelSamples++;
					// Health must drop by exactly 8 per completed cycle: 492 after the first slam,
					// 484 after the second. A missed or doubled hit fails.
					require(player.getHealth() == 500 - 8 * travelSamples,
							"Generated-terrain slam failed to connect exactly once per cycle");
					// Two full cycles end the stage. Otherwise the flags are cleared and another
					// breakout is started.
					if (travelSamples == 2)
						return true;
					beganAttack = false;
					sawDive = false;
					triggerBawaBreakout();
				}
				require(ticks < 500, "Generated-terrain repeated breakout never recovered");
				return false;
			}, 502));
		}
	}
}
