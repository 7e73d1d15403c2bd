/*
 * On each player login, checks the logic flag in the player-variables capability; when it is set,
 * it clears the flag, syncs the variables and gives one TYPECHANGER item. The public
 * execute(Entity) runs the same path without an event.
 */
package net.mcreator.bleachcraft.procedures;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

@Mod.EventBusSubscriber
public class WolrdsankaProcedure {
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		execute(event, event.getEntity());
	}

	public static void execute(Entity entity) {
		execute(null, entity);
	}

	private static void execute(@Nullable Event event, Entity entity) {
		if (entity == null)
			return;
		// A missing capability yields a fresh default PlayerVariables here, and the ifPresent
		// write below then does nothing.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).logic) {
			{
				boolean _setval = false;
				// The flag is cleared and synced before the item is given, so the next login skips
				// the gift until something sets the flag again.
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.logic = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			if (entity instanceof Player _player) {
				ItemStack _setstack = new ItemStack(BleachcraftModItems.TYPECHANGER.get()).m_41777_();
				_setstack.m_41764_(1);
				// Forge's helper inserts the stack into the inventory and drops any part that does
				// not fit near the player.
				ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
			}
		}
	}
}
