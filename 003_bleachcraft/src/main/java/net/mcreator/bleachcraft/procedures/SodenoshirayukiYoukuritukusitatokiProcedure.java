/*
 * Swaps the SODENOSHIRAYUKI item for SODENOSHIRAYUKISHIKAI when the entity has no COOLTIME effect,
 * its waza variable is 2 and it has at least 500 reiryoku. On success the cost is deducted and
 * synced, three effects are applied, one old item is removed and the new one is handed over 5
 * ticks later. Failed checks only show a player an action-bar message.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class SodenoshirayukiYoukuritukusitatokiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// A cooling-down entity only gets this message, and the check below then skips everything
		// else.
		if ((entity instanceof LivingEntity _livEnt21 && _livEnt21.hasEffect(BleachcraftModMobEffects.COOLTIME.get()))
				&& entity instanceof Player _player && !_player.level().isClientSide())
			_player.displayClientMessage(Component.literal("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
		// When the capability is missing, a fresh default PlayerVariables is read instead, so
		// these checks do not throw on a missing capability.
		if (!((entity instanceof LivingEntity _livEnt23 && _livEnt23.hasEffect(BleachcraftModMobEffects.COOLTIME.get())))
				&& ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2)) {
			// Below 500 reiryoku the player is told it can't be used, and nothing else happens.
			if (!(((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500))
					&& entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
			if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500)) {
				if (entity instanceof Player _player && !_player.level().isClientSide())
					_player.displayClientMessage(Component.literal("\u821E\u3048\u3001\u8896\u767D\u96EA"), true);
				{
					// The new value is computed from the current one, then written and synced
					// through ifPresent, so an entity without the capability pays nothing. With
					// 730 reiryoku, 230 remains.
					double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 500;
					entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.reiryoku = _setval;
						capability.syncPlayerVariables(entity);
					});
				}
				if ((entity) instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANGETSUEFFECT.get(), (int) 60, (int) 0, (false), (false)));
				// A duration of Integer.MAX_VALUE keeps this effect on indefinitely, unlike the
				// 60-tick and 10-tick effects around it.
				if ((entity) instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(BleachcraftModMobEffects.SODENOSHIRAYUKISHIKAIEFFECT.get(), (int) 2147483647, (int) 0, (false), (false)));
				if ((entity) instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), (int) 10, (int) 1, (false), (false)));
				if (entity instanceof Player _player) {
					ItemStack _setstack = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKI.get());
					// Removes at most one matching item and also searches the crafting grid;
					// non-player living entities keep theirs.
					_player.getInventory().clearOrCountMatchingItems(p -> _setstack.getItem() == p.getItem(), (int) (1), _player.inventoryMenu.getCraftSlots());
				}
				// The released sword is given 5 ticks later, into the main hand if it is empty then,
				// otherwise into the inventory or dropped at the player's feet.
				BleachcraftMod.queueServerWork(5, () -> {
					{
						ItemStack _ist = (new ItemStack(BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get())).copy();
						_ist.setCount(1);
						if (entity instanceof Player _holder && !_holder.getMainHandItem().isEmpty()) {
							if (!_holder.getInventory().add(_ist))
								_holder.drop(_ist, false);
						} else if (entity instanceof LivingEntity _entity)
							_entity.setItemInHand(InteractionHand.MAIN_HAND, _ist);
						if (entity instanceof Player _player)
							_player.getInventory().setChanged();
					}
				});
			}
		}
	}
}
