/*
 * Turns a player into the shinigami type. It calls RisetProcedure, closes any open container,
 * completes the bleachcraft:shinigami_progress advancement, takes one TYPECHANGER item, and gives
 * three armour pieces and one random sword of four. The shinigami capability value is set to 1
 * five ticks later, so the write comes after everything RisetProcedure does in the same call, and
 * syncPlayerVariables then pushes it out. For an entity that is not a player, only the reset and
 * the delayed capability write apply.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

public class ShinigamiGUIProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double roka = 0;
		RisetProcedure.execute(entity);
		{
			final int _tickCount = 5;
			final Entity _tickEntity = entity;
			BleachcraftMod.queueServerWork(_tickCount, () -> {
				double _setval = 1;
				// If the entity has no player-variables capability, ifPresent skips the write
				// silently.
				_tickEntity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.shinigami = _setval;
					capability.syncPlayerVariables(_tickEntity);
				});
			});
		}
		if (entity instanceof Player _player)
			_player.m_6915_();
		if (entity instanceof ServerPlayer _player) {
			Advancement _adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:shinigami_progress"));
			AdvancementProgress _ap = _player.m_8960_().m_135996_(_adv);
			// Only while unfinished: each remaining criterion is awarded in turn, which completes
			// the advancement.
			if (!_ap.m_8193_()) {
				for (String criteria : _ap.m_8219_())
					_player.m_8960_().m_135988_(_adv, criteria);
			}
		}
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(BleachcraftModItems.TYPECHANGER.get());
			// Removes at most one TYPECHANGER, matched by item type only, including crafting grid
			// slots.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(BleachcraftModItems.ICHIGO_ARMOR_CHESTPLATE.get()).m_41777_();
			_setstack.m_41764_(1);
			// giveItemToPlayer drops the stack into the world when the inventory cannot hold it,
			// so the gear is never lost to a full inventory.
			ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(BleachcraftModItems.ICHIGO_ARMOR_LEGGINGS.get()).m_41777_();
			_setstack.m_41764_(1);
			ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(BleachcraftModItems.ICHIGO_ARMOR_BOOTS.get()).m_41777_();
			_setstack.m_41764_(1);
			ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
		}
		// one random sword
		roka = Mth.m_216271_(RandomSource.m_216327_(), 1, 4);
		if (roka == 1) {
			if (entity instanceof Player _player) {
				ItemStack _setstack = new ItemStack(BleachcraftModItems.ZANGETSU.get()).m_41777_();
				_setstack.m_41764_(1);
				ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
			}
		}
		if (roka == 2) {
			if (entity instanceof Player _player) {
				ItemStack _setstack = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKI.get()).m_41777_();
				_setstack.m_41764_(1);
				ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
			}
		}
		if (roka == 3) {
			if (entity instanceof Player _player) {
				ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKA.get()).m_41777_();
				_setstack.m_41764_(1);
				ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
			}
		}
		if (roka == 4) {
			if (entity instanceof Player _player) {
				ItemStack _setstack = new ItemStack(BleachcraftModItems.SUZUMUSHI.get()).m_41777_();
				_setstack.m_41764_(1);
				ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
			}
		}
	}
}
