/*
 * Forwards each post-tick player event to FlashstepAbility.tick, but only for server-side players.
 */
package net.mcreator.bleachcraft.ability.flashstep;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class FlashstepRuntime {

	private FlashstepRuntime() {}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			FlashstepAbility.tick(player);
		}
	}
}
