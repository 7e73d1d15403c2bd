/*
 * Ends the hollowing state. It replaces the head slot with a new stack of Blocks.f_50016_, writing
 * players' slots straight into their armor list and using m_8061_ for other living entities. It
 * then removes the effects f_19600_ and f_19605_.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class HollowingposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		Entity entityiterator = entity;
		// clear the head armor slot
		if (entityiterator instanceof Player _player) {
			// Index 3 of the armor list is the head slot; m_6596_ is then called on the inventory.
			_player.m_150109_().f_35975_.set(3, new ItemStack(Blocks.f_50016_));
			_player.m_150109_().m_6596_();
		} else if (entityiterator instanceof LivingEntity _entity) {
			_entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(Blocks.f_50016_));
		}
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_(MobEffects.f_19600_);
		// These are the same two effects that the matching start procedure applies with unbounded
		// duration.
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_(MobEffects.f_19605_);
	}
}
