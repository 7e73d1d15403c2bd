/*
 * Turns a right-click into a mask reroll. On the server it calls ArrancarMaskRerollService.reroll
 * and shows the result's message to the player whether or not it worked. Only after that does it
 * decide whether the item is paid for.
 */
package net.mcreator.bleachcraft.item;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarMaskRerollService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Using it rerolls an Arrancar's mask. One is used up only when the reroll succeeds; a refusal is
 * told to the player and costs nothing.
 */
public class ArrancarMaskRerollItem extends Item {
	public ArrancarMaskRerollItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client does nothing and reports success; the reroll and its cost happen only for a
		// server player.
		if (!(player instanceof ServerPlayer serverPlayer))
			return InteractionResult.SUCCESS;
		ArrancarMaskRerollService.Result result = ArrancarMaskRerollService.reroll(serverPlayer);
		serverPlayer.sendSystemMessage(Component.literal(result.message()));
		if (!result.ok())
			return InteractionResult.FAIL;
		// The stack is reached only after a successful reroll, so a refusal never shrinks it;
		// creative players keep theirs either way.
		ItemStack stack = player.getItemInHand(hand);
		if (!serverPlayer.isCreative())
			stack.shrink(1);
		return InteractionResult.SUCCESS;
	}
}
