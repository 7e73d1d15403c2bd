/*
 * Item that carries its SoulItemTier and hands its right-click to SoulItems.useHeld on the server,
 * turning that boolean into success or failure.
 */
package net.mcreator.bleachcraft.souls;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * One rung of the Soul item ladder. Using it crushes one held item, or the whole stack while
 * sneaking, into Souls through {@link SoulItems#useHeld}.
 */
public class SoulItem extends Item {
	/**
	 * Set once at construction and exposed through tier().
	 */
	private final SoulItemTier tier;

	public SoulItem(SoulItemTier tier, Properties properties) {
		super(properties);
		this.tier = tier;
	}

	public SoulItemTier tier() {
		return tier;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client takes no action and reports success; only the server does the crushing.
		if (!(player instanceof ServerPlayer serverPlayer))
			return InteractionResult.SUCCESS;
		return SoulItems.useHeld(serverPlayer, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}
}
