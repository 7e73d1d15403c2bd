/*
 * On the server, looks its NPC up by the stored id and hands placement to StoryNpcPlacement.spawn
 * with position, facing and the user's UUID. The egg is spent only when an entity came back.
 */
package net.mcreator.bleachcraft.story.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Places its story NPC on the clicked face, turned toward the player, for the player who used it.
 * One egg is used up unless the player is in creative mode.
 */
public class StoryNpcSpawnEggItem extends Item {
	private final String npcId;

	public StoryNpcSpawnEggItem(Properties properties, String npcId) {
		super(properties);
		this.npcId = npcId;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel() instanceof ServerLevel level))
			return InteractionResult.SUCCESS;
		StoryNpcDefinition definition = StoryNpcs.byId(npcId);
		Player player = context.getPlayer();
		// An unknown id or a failed spawn returns FAIL before shrink, so the egg is kept.
		if (definition == null)
			return InteractionResult.FAIL;
		// The block beside the clicked face, at its bottom centre: clicking the top of (0, 64, 0)
		// gives (0.5, 65, 0.5).
		Vec3 at = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
		// Adding 180 turns the NPC to face the player; without a player it faces yaw 0 and gets a
		// null owner.
		float yaw = player == null ? 0.0F : player.getYRot() + 180.0F;
		Entity placed = StoryNpcPlacement.spawn(level, definition, at, yaw, player == null ? null : player.getUUID());
		if (placed == null)
			return InteractionResult.FAIL;
		if (player == null || !player.isCreative())
			context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS;
	}
}
