package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hooks a raid fight needs from the NPC hosting it.
 */
public interface RaidRules {
	/** Whether the raid allows hitting this entity. */
	boolean mayHit(LivingEntity candidate);

	/** Called when the NPC takes damage. */
	void damaged(HumanNpcEntity self, @Nullable LivingEntity source, float amount);

	/** The windup for a break move in the given phase. */
	int breakWindup(String breakMove, String phase);

	/** A tell has begun for a move. */
	void tellBegun(HumanNpcEntity self, String move, String word, int delay);

	/** The tell has ended. */
	void tellEnded(HumanNpcEntity self, boolean struck);

	/** Picks the NPC's next target, if any. */
	@Nullable
	LivingEntity pickTarget(HumanNpcEntity self);

	/** Clamps a proposed landing position. */
	Vec3 clampLanding(Vec3 proposed);

	/** Players watching the fight. */
	List<ServerPlayer> viewers();
}
