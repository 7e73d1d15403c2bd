/*
 * Puts the entity on a 10-tick COOLTIME and, for a player, removes one RYUJINCHAKASHIKAI item.
 * Five ticks later it places a single RYUJINCHAKA in the main hand.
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

public class ShikairyujinchakaposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(BleachcraftModItems.RYUJINCHAKASHIKAI.get());
			// At most one item is removed. It is matched by item type alone, so NBT and damage are
			// ignored, and the player's crafting grid slots are searched too.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		{
			final int _tickCount = 5;
			final Entity _tickEntity = entity;
			// The swap is deferred to queued server work, so for 5 ticks the entity holds whatever
			// remained in its hand.
			BleachcraftMod.queueServerWork(_tickCount, () -> {
				if (_tickEntity instanceof LivingEntity _entity) {
					ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKA.get()).m_41777_();
					_setstack.m_41764_(1);
					// This overwrites the main hand outright; non-player living entities receive
					// only this step.
					_entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
					if (_entity instanceof Player _player)
						_player.m_150109_().m_6596_();
				}
			});
		}
	}
}
