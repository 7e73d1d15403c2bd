/*
 * Handles using RYUJINCHAKA. When the COOLTIME effect is absent, waza equals 2 and reiryoku is at
 * least 500, it spends 500 reiryoku, applies three effects, removes one RYUJINCHAKA and, five
 * ticks later, hands over RYUJINCHAKASHIKAI. An active cooldown or too little reiryoku only
 * produces a message, and any other waza value does nothing.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

public class RyujinchakaYoukuritukusitatokiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// This check is independent of the main branch below, which requires COOLTIME to be
		// absent, so a single call shows at most one of the two messages.
		if (entity instanceof LivingEntity _livEnt13 && _livEnt13.m_21023_(BleachcraftModMobEffects.COOLTIME.get())
				&& entity instanceof Player _player14 && !_player14.m_9236_().m_5776_())
			_player14.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), (true));
		if ((!(entity instanceof LivingEntity _livEnt20 && _livEnt20.m_21023_(BleachcraftModMobEffects.COOLTIME.get())))
				&& ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2)) {
			if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500)
					&& entity instanceof Player _player27 && !_player27.m_9236_().m_5776_())
				_player27.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), (true));
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500) {
				{
					// Worked example: reiryoku 1200 passes the check and becomes 700; reiryoku 499
					// fails the check, and only the message above is shown.
					final double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku
							- 500;
					entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
						((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
					});
				}
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 9, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 9, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.SHIKAIRYUJINCHAKA.get(), (int) Double.POSITIVE_INFINITY, 0, false, false));
				if (entity instanceof Player _player40 && !_player40.m_9236_().m_5776_())
					_player40.m_5661_(Component.m_237113_("\u4E07\u8C61\u4E00\u5207 \u7070\u71FC\u3068\u70BA\u305B\u3001\u6D41\u5203\u82E5\u706B"), (true));
				if (entity instanceof Player _player42) {
					ItemStack _stktoremove = new ItemStack(BleachcraftModItems.RYUJINCHAKA.get());
					// Removes at most one RYUJINCHAKA, matching by item alone. The delayed
					// hand-out below is scheduled whether or not a match was found.
					_player42.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player42.f_36095_.m_39730_());
				}
				// Placed 5 ticks later into the main hand, or into the inventory when that hand
				// holds something then; setChanged marks the inventory for sync.
				BleachcraftMod.queueServerWork(5, () -> {
					if (entity instanceof LivingEntity _setstkentity) {
						final ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKASHIKAI.get()).m_41777_();
						_setstack.m_41764_(1);
						if (_setstkentity instanceof Player _holder && !_holder.m_21205_().m_41619_())
							ItemHandlerHelper.giveItemToPlayer(_holder, _setstack);
						else
							_setstkentity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
						if (_setstkentity instanceof Player _player) {
							_player.m_150109_().m_6596_();
						}
					}
				});
			}
		}
	}
}
