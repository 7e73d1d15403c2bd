/*
 * Swaps the held item back. It puts a 10-tick COOLTIME on the entity and removes one
 * SODENOSHIRAYUKISHIKAI item from a player's inventory. Five ticks later it places a single new
 * SODENOSHIRAYUKI stack in the main hand.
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

public class SodenoshirayukishikaieffectposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
		_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get());
			// The predicate matches by item type only, and the limit of 1 removes at most one
			// matching item; the player's crafting container is passed along with the inventory.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		// After the delay, the new stack overwrites whatever is in the main hand, and a player's
		// inventory is then flagged as changed.
		BleachcraftMod.queueServerWork(5, () -> {
			if (entity instanceof LivingEntity _entity) {
ItemStack stack_duplicated = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKI.get()).m_41777_(); stack_duplicated.m_41764_(1); _entity.m_21008_(InteractionHand.MAIN_HAND, stack_duplicated);
if (_entity instanceof Player _player) {
_player.m_150109_().m_6596_();
}}
		});
	}
}
