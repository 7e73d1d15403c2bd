package net.mcreator.bleachcraft.story.hollow;

import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Test helpers for driving the Aizen throne trial ({@link AizenTrial}) for a player.
 */
public final class AizenThroneQa {
	private AizenThroneQa() {}

	public static @Nullable HumanNpcEntity aizen(ServerPlayer player) {
		return AizenTrial.aizen(player);
	}

	public static boolean inFight(ServerPlayer player) {
		return AizenTrial.inFight(player);
	}

	public static @Nullable Vec3 centre(ServerPlayer player) {
		return AizenTrial.centre(player);
	}

	/** Aizen wins counted in the player's story state. */
	public static int wins(ServerPlayer player) {
		return StoryState.of(player).counter("hollow_vasto.aizen_wins");
	}

	/** Run the trial's approach for the open evolve mission. False when no evolve mission is open. */
	public static boolean approach(ServerPlayer player) {
		HollowMissionData.Mission evolve = AizenTrial.evolveMission(player);
		if (evolve == null) return false;
		AizenTrial.approach(player, evolve);
		return true;
	}

	/**
	 * Start the Aizen fight, first reporting the Aizen meeting when an evolve mission is open. False when Aizen is
	 * absent.
	 */
	public static boolean fight(ServerPlayer player) {
		HumanNpcEntity boss = AizenTrial.aizen(player);
		if (boss == null) return false;
		HollowMissionData.Mission evolve = AizenTrial.evolveMission(player);
		// The meeting is reported only while an evolve mission is open; the fight starts
		// regardless.
		if (evolve != null) QuestService.onEvolution(player, "vasto.aizen_meet", 1);
		AizenTrial.startFight(player, boss);
		return true;
	}

	/** Shatter the current round; false when there is no fight or Aizen is absent. */
	public static boolean winRound(ServerPlayer player) {
		var fight = AizenTrial.fight(player.getUUID());
		HumanNpcEntity boss = AizenTrial.aizen(player);
		if (fight == null || boss == null) return false;
		AizenTrial.shatter(player, fight, boss);
		return true;
	}

	/**
	 * Force-complete every non-zero-phase mission of the player's Vasto line (or the first Vasto line), then mark the
	 * capstone complete and track the evolve mission. Returns that mission's id, or null.
	 */
	public static @Nullable String toAizen(ServerPlayer player) {
		HollowMissions.tryStart(player);
		HollowMissionData.Line vasto = HollowMissionData.line(HollowMissionData.Stage.VASTO, HollowMissions.lineageOf(player, HollowMissionData.Stage.VASTO));
		// Falls back to the first Vasto line in lines() order when the player's lineage has none.
		if (vasto == null) for (HollowMissionData.Line l : HollowMissionData.lines()) if (l.stage() == HollowMissionData.Stage.VASTO) {
			vasto = l;
			break;
		}
		if (vasto == null) return null;
		for (HollowMissionData.Mission m : vasto.missions()) {
			// Phase-0 missions are left untouched.
			if (m.phase() == 0) continue;
			QuestService.forceComplete(player, m.id());
		}
		// Runs again after the force-completes, before the evolve mission is looked up.
		HollowMissions.tryStart(player);
		// Mark the capstone done and report it, then track the evolve mission.
		String id = mission(player);
		// With no open evolve mission nothing is marked or tracked, and null is returned.
		if (id != null) {
			// The capstone flag is set only when the capability exists, but the capstone event is
			// reported either way.
			VastoEvolutionProgress vasto2 = VastoEvolutionCapability.get(player);
			if (vasto2 != null) {
				vasto2.capstoneComplete = true;
			}
			QuestService.onEvolution(player, "vasto.capstone", 1);
			QuestService.track(player, id);
		}
		return id;
	}

	/** Id of the open evolve mission, or null. */
	public static @Nullable String mission(ServerPlayer player) {
		HollowMissionData.Mission evolve = AizenTrial.evolveMission(player);
		return evolve == null ? null : evolve.id();
	}
}
