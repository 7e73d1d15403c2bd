/*
 * Swaps items when the effect ends: a 10-tick COOLTIME first, then one TENSAZANGETSU is removed
 * from a player's inventory, crafting grid slots included. Five ticks later, a single fresh
 * ZANGETSU is put in the main hand.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class BankaizangetsuposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(BleachcraftModItems.TENSAZANGETSU.get());
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		// The delayed task replaces whatever is in the main hand at that moment. Non-player living
		// entities receive it without anything being removed.
		BleachcraftMod.queueServerWork(5, () -> {
			if (entity instanceof LivingEntity _entity) {
				{
					ItemStack _ist = new ItemStack(BleachcraftModItems.ZANGETSU.get()).m_41777_();
					_ist.m_41764_(1);
					_entity.m_21008_(InteractionHand.MAIN_HAND, _ist);
					if (_entity instanceof Player _player)
						_player.m_150109_().m_6596_();
				}
			}
		});
	}
}
