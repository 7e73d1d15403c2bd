/*
 * On the server, asks RaceNpcs.spawnFromEgg for a new NPC beside the clicked face and keeps the
 * egg when that returns null. Unlike the story egg, it passes no owner.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns a freshly generated NPC of its archetype on the clicked face, turned toward the player.
 * One egg is used up unless the player is in creative mode.
 */
public class RaceNpcSpawnEggItem extends Item {
	private final RaceNpcArchetype archetype;

	public RaceNpcSpawnEggItem(Properties properties, RaceNpcArchetype archetype) {
		super(properties);
		this.archetype = archetype;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel() instanceof ServerLevel level))
			return InteractionResult.SUCCESS;
		Player player = context.getPlayer();
		// Clicking the top of (0, 64, 0) places it at (0.5, 65, 0.5).
		Vec3 at = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
		float yaw = player == null ? 0.0F : player.getYRot() + 180.0F;
		if (RaceNpcs.spawnFromEgg(level, archetype, at, yaw) == null)
			return InteractionResult.FAIL;
		// A use with no player, or by a player outside creative mode, spends one egg.
		if (player == null || !player.isCreative())
			context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS;
	}
}
