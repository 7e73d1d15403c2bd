/*
 * Handles a ZANKANOTACHI swap. A living entity gets a short COOLTIME effect, a player loses one
 * ZANKANOTACHI, and after a queued delay the entity's main hand is set to a single RYUJINCHAKA.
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;

public class BankaizankanotachiposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(LevelAccessor world,Entity entity) {
		if (entity == null)
			return;
		// The COOLTIME instance has duration 10 and amplifier 1. It is only passed to m_7292_ when
		// m_5776_ on the entity's level is false.
		if(entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
    		_live.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
		// The predicate compares items, not stacks, so any ZANKANOTACHI stack matches whatever its
		// count or data; 1 is passed as the count.
		if(entity instanceof Player _player) {  ItemStack _removeTarget = new ItemStack((ItemLike)(BleachcraftModItems.ZANKANOTACHI.get()));
  _player.m_150109_().m_36022_(p -> _removeTarget.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_()); }
  // The hand swap is queued through queueServerWork with a delay of 5, so it runs after the
  // removal above; the lambda captures the entity.
  BleachcraftMod.queueServerWork(5, () -> {
  		if(entity instanceof LivingEntity _live) {
			ItemStack _setstack =  new ItemStack(BleachcraftModItems.RYUJINCHAKA.get()).m_41777_();
			_setstack.m_41764_(1);
			_live.m_21008_(InteractionHand.MAIN_HAND, _setstack);
			if (_live instanceof Player _player) {
				_player.m_150109_().m_6596_();
			}
		}
  
  });
	}
}
