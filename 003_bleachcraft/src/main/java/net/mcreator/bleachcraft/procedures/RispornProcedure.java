/*
 * Runs when a player respawns, or when execute(world, entity) is called directly, and does three
 * jobs at three different times. It writes reiryoku at once, choosing the value from the physical
 * ability advancements the player has completed. Five ticks later it sets the living entity's
 * health from m_21233_, and ten ticks later it swaps released sword items back to their sealed
 * items. The delayed jobs are scheduled through BleachcraftMod.queueServerWork. Both public entry
 * points lead into the private execute, which only requires a non-null entity.
 */
package net.mcreator.bleachcraft.procedures;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

@Mod.EventBusSubscriber
public class RispornProcedure {
	@SubscribeEvent
	public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
		// Passes the event, the respawned player's level and the player itself on to the shared
		// implementation.
		execute(event, event.getEntity().m_9236_(), event.getEntity());
	}

	/**
	 * Entry point for callers outside the event bus; it passes a null event, which the shared
	 * implementation's signature allows.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		execute(null, world, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Runs five ticks after this call, not now, and reads m_21233_ at that later moment. Any
		// change to that value during the delay is therefore reflected in the health that gets
		// set.
		BleachcraftMod.queueServerWork(5, () -> {
			if (entity instanceof LivingEntity _entity)
				_entity.m_21153_((float) (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1));
		});
		// Reiryoku is reset according to the highest physical ability advancement reached
		if (entity instanceof ServerPlayer _plr0 && _plr0.m_9236_() instanceof ServerLevel
				&& _plr0.m_8960_().m_135996_(_plr0.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:start_bleachcraft"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr1 && _plr1.m_9236_() instanceof ServerLevel) && _plr1.m_8960_()
						.m_135996_(_plr1.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_1"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 600;
			{
				final double _setval = (double) gennmanacap;
				// The write goes through ifPresent and is synced straight away, so a later block
				// in this chain overwrites both the stored value and the synced one.
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		if (entity instanceof ServerPlayer _plr2 && _plr2.m_9236_() instanceof ServerLevel
				&& _plr2.m_8960_().m_135996_(_plr2.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_1"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr3 && _plr3.m_9236_() instanceof ServerLevel) && _plr3.m_8960_()
						.m_135996_(_plr3.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_2"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 1000;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		if (entity instanceof ServerPlayer _plr4 && _plr4.m_9236_() instanceof ServerLevel
				&& _plr4.m_8960_().m_135996_(_plr4.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_2"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr5 && _plr5.m_9236_() instanceof ServerLevel) && _plr5.m_8960_()
						.m_135996_(_plr5.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_3"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 1600;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		// physicalability_3 gives the same 1600 as physicalability_2, so reaching it does not
		// raise reiryoku.
		if (entity instanceof ServerPlayer _plr6 && _plr6.m_9236_() instanceof ServerLevel
				&& _plr6.m_8960_().m_135996_(_plr6.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_3"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr7 && _plr7.m_9236_() instanceof ServerLevel) && _plr7.m_8960_()
						.m_135996_(_plr7.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_4"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 1600;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		if (entity instanceof ServerPlayer _plr8 && _plr8.m_9236_() instanceof ServerLevel
				&& _plr8.m_8960_().m_135996_(_plr8.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_4"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr9 && _plr9.m_9236_() instanceof ServerLevel) && _plr9.m_8960_()
						.m_135996_(_plr9.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_5"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 2000;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		if (entity instanceof ServerPlayer _plr10 && _plr10.m_9236_() instanceof ServerLevel
				&& _plr10.m_8960_().m_135996_(_plr10.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_5"))).m_8193_()
				&& !((entity instanceof ServerPlayer _plr11 && _plr11.m_9236_() instanceof ServerLevel) && _plr11.m_8960_()
						.m_135996_(_plr11.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_6"))).m_8193_())) {
			double gennmanacap = 0;
			gennmanacap = 3000;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		// This top tier has no upper-bound check and runs last, so having physicalability_6 yields
		// 4000 whatever the earlier blocks wrote.
		if (entity instanceof ServerPlayer _plr12 && _plr12.m_9236_() instanceof ServerLevel
				&& _plr12.m_8960_().m_135996_(_plr12.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:physicalability_6"))).m_8193_()) {
			double gennmanacap = 0;
			gennmanacap = 4000;
			{
				final double _setval = (double) gennmanacap;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
					((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
				});
			}
		}
		// Released swords revert to their sealed form for non-creative players
		BleachcraftMod.queueServerWork(10, () -> {
			// The whole swap is skipped when the player's f_35937_ ability flag is set. Entities
			// that are not a Player pass this test but then fail every inventory check below, so
			// nothing changes for them.
			if (!(entity instanceof Player _plrCldCheck4 && _plrCldCheck4.m_150110_().f_35937_)) {
				// For each released item, the sealed item is given first and one released item is
				// removed afterwards. The four checks are independent, so a player carrying
				// several different released swords has all of them swapped in one pass.
				if (entity instanceof Player _plrHasItem && _plrHasItem.m_150109_().m_36063_(new ItemStack(BleachcraftModItems.TENSAZANGETSU.get()))) {
					{
						final ItemStack _setstack = new ItemStack(BleachcraftModItems.ZANGETSU.get()).m_41777_();
						_setstack.m_41764_(1);
						if (entity instanceof Player _pEntity)
							ItemHandlerHelper.giveItemToPlayer(_pEntity, _setstack);
					}
					if (entity instanceof Player _player) {
						ItemStack _stktoremove = new ItemStack(BleachcraftModItems.TENSAZANGETSU.get());
						// The predicate matches by item alone and ignores stack data, and the
						// limit of 1 removes a single item. A second copy of the same released
						// sword therefore remains after this pass.
						_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
					}
				}
				if (entity instanceof Player _plrHasItem && _plrHasItem.m_150109_().m_36063_(new ItemStack(BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get()))) {
					{
						final ItemStack _setstack = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKI.get()).m_41777_();
						_setstack.m_41764_(1);
						if (entity instanceof Player _pEntity)
							ItemHandlerHelper.giveItemToPlayer(_pEntity, _setstack);
					}
					if (entity instanceof Player _player) {
						ItemStack _stktoremove = new ItemStack(BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get());
						_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
					}
				}
				// Both ZANKANOTACHI and RYUJINCHAKASHIKAI revert to RYUJINCHAKA, so a player
				// holding both ends up receiving two RYUJINCHAKA.
				if (entity instanceof Player _plrHasItem && _plrHasItem.m_150109_().m_36063_(new ItemStack(BleachcraftModItems.ZANKANOTACHI.get()))) {
					{
						final ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKA.get()).m_41777_();
						_setstack.m_41764_(1);
						if (entity instanceof Player _pEntity)
							ItemHandlerHelper.giveItemToPlayer(_pEntity, _setstack);
					}
					if (entity instanceof Player _player) {
						ItemStack _stktoremove = new ItemStack(BleachcraftModItems.ZANKANOTACHI.get());
						_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
					}
				}
				if (entity instanceof Player _plrHasItem && _plrHasItem.m_150109_().m_36063_(new ItemStack(BleachcraftModItems.RYUJINCHAKASHIKAI.get()))) {
					{
						final ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKA.get()).m_41777_();
						_setstack.m_41764_(1);
						if (entity instanceof Player _pEntity)
							ItemHandlerHelper.giveItemToPlayer(_pEntity, _setstack);
					}
					if (entity instanceof Player _player) {
						ItemStack _stktoremove = new ItemStack(BleachcraftModItems.RYUJINCHAKASHIKAI.get());
						_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
					}
				}
			}
		});
	}
}
