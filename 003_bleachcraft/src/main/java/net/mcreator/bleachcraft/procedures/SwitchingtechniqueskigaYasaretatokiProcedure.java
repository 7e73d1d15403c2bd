/*
 * Cycles a player's selected technique on each call. It steps the numeric slot waza in the
 * player's capability and writes the name and cost that belong to the new slot. The cycle is
 * chosen by the shinigami and hollow flags, by whether the player has completed the bankai, shikai
 * or hollowskill_2 advancements, and by the item in the main hand; sneaking walks some cycles
 * backwards. Every read fetches the capability again, so each check sees the value written by the
 * step before it. The shinigami and hollow sections are separate if statements, so both run in one
 * call when both flags are 1.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The class has no fields. Everything the method changes lives in the player's capability object,
 * so calls affect one another only through the waza, string and cost values stored there.
 */
public class SwitchingtechniqueskigaYasaretatokiProcedure {
//「waza」の値を増減して保存することで、手に持った斬魄刀や虚の技を切り替えます。技名は「string」、消費量は「cost」に入ります。
	public static void execute(Entity entity) {
		// A null entity returns at once, because every later step dereferences entity both to read
		// the capability and to test its type.
		if (entity == null)
			return;
		// The shinigami section runs only when the flag is exactly 1. The hollow check further
		// down is a separate if, not an else, so a player with both flags at 1 passes through both
		// sections in the same call.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).shinigami == 1) {
			//卍解を習得していない時の斬月
			//月牙天衝
			if (!((entity instanceof ServerPlayer _plr0 && _plr0.m_9236_() instanceof ServerLevel
					&& _plr0.m_8960_().m_135996_(_plr0.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:bankai"))).m_8193_()))) {
				// This block is reached whenever the negated bankai test above passes. That
				// includes every entity that is not a ServerPlayer: the pattern match fails and
				// the negation makes the condition true. A non-living entity is compared using the
				// empty stack, which matches none of the mod's items.
				if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_)
						.m_41720_() == BleachcraftModItems.ZANGETSU.get()) {
					{
						// The new slot is computed into a local before ifPresent, because the
						// lambda can only capture an effectively final value. If the capability is
						// absent, orElse supplies a throwaway default object for the read and
						// ifPresent skips the write, so the stored state does not change.
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							// Each field write syncs on its own, so one press on a path that sets
							// waza, string and cost calls syncPlayerVariables three times; the
							// last call reflects the final state.
							capability.syncPlayerVariables(entity);
						});
					}
					// This re-read sees the incremented slot. A press from 1 lands here on 2 and
					// sets 月牙天衝 with cost 300.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// Any slot of 3 or more is folded back to 2 with the same name and cost. This
					// cycle therefore has a single slot, and every press reselects it: 2 becomes
					// 3, then is reset to 2. A large value left from a longer cycle, such as 6,
					// also collapses to 2. A value of 0 or less before the press ends below 2,
					// matches neither check and leaves name and cost unchanged.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza >= 3) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							// The name is written again here because the ==2 check above ran
							// before this reset. Without it, the slot would read 2 while the name
							// kept whatever value it had before the press.
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
			}
			//始解を習得している時
			if (entity instanceof ServerPlayer _plr3 && _plr3.m_9236_() instanceof ServerLevel && _plr3.m_8960_().m_135996_(_plr3.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:shikai"))).m_8193_()) {
				// This shikai section does not test bankai, so it also runs for players who have
				// completed both advancements; only the held item separates it from the bankai
				// section below. The SODENOSHIRAYUKI item uses the same single-slot scheme as the
				// ZANGETSU block above, with name 始解 and cost 500.
				if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.SODENOSHIRAYUKI.get()) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("始解");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (500);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// This fold-back works as in the ZANGETSU block: any slot of 3 or more becomes
					// 2, so the name and cost are the same after every press.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza >= 3) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							String _setval = ("始解");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (500);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
				// The RYUJINCHAKA item repeats the single-slot pattern with 始解 and cost 500. Each
				// item test reads the main hand afresh rather than sharing one looked-up stack.
				if ((entity instanceof LivingEntity _entGetArmor_2 ? _entGetArmor_2.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.RYUJINCHAKA.get()) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("始解");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (500);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza >= 3) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							String _setval = ("始解");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (500);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
				// The SODENOSHIRAYUKISHIKAI item has a four-slot cycle. Slot 2 is 初の舞・月白 at 200, 3
				// is 次の舞・白漣 at 350, 4 is 樹白 at 400 and 5 is 始解解除 at 0.
				if ((entity instanceof LivingEntity _entGetArmor_6 ? _entGetArmor_6.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get()) {
					//スニーク中は逆順に切り替える
					if (entity.m_6144_()) {
						{
							// This steps back by one. From 2 it gives 1, which the next check
							// turns into the top slot. From 0 or below it gives a value that no
							// check matches, so name and cost stay as they were.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza - 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						// This wraps a backward step off the bottom to slot 5. The name and cost
						// written here are not the end result, because the waza == 5 check further
						// down still runs in the same call and overwrites them. Trace from 2: 2 −
						// 1 = 1, the slot is set to 5 with 初の舞・月白 and 200, then the 5 check sets
						// cost 0 and name 始解解除.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 1) {
							{
								double _setval = (5);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("初の舞・月白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 3. The wrap above sets 5, not 2,
						// so this block never fires in the same call as the wrap.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("初の舞・月白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// A backward step from 4 lands here. In this branch cost is written before
						// name, the reverse of the forward branch; the final stored state is the
						// same either way.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								double _setval = (350);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("次の舞・白漣");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// A backward step from 5 gives slot 4, with 樹白 at cost 400.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								double _setval = (400);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("樹白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 5 is reached either by the wrap above or by stepping back from 6.
						// The forward branch resets 6 before the call ends, so 6 is never left
						// stored by this cycle. Either way the result is 始解解除 with cost 0.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("始解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					} else {
						{
							// This is the forward step. From 5 it gives 6, which the last check in
							// this branch folds back to 2.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza + 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						// After the increment this is slot 2, normally reached from 1. The wrap
						// block at the end of this branch writes the same name and cost for the
						// value it resets.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("初の舞・月白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 3 going forwards, for example 2 + 1, selects 次の舞・白漣 at cost 350.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								String _setval = ("次の舞・白漣");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (350);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 4 going forwards selects 樹白 at cost 400.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								String _setval = ("樹白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (400);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 5 going forwards, 4 + 1 = 5, selects 始解解除 at cost 0.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
							{
								String _setval = ("始解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This wraps 6 back to 2. It comes after every other check, so the reset
						// value is not re-examined by the ==2 block above; that is why this block
						// writes the slot-2 name and cost itself. An entry value above 5, for
						// example 7 left from elsewhere, becomes 8 and matches nothing, so name
						// and cost keep their old values.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 6) {
							{
								double _setval = (2);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("初の舞・月白");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					}
				}
			}
			//始解を習得していて卍解を習得していない時
			if (entity instanceof ServerPlayer _plr11 && _plr11.m_9236_() instanceof ServerLevel && _plr11.m_8960_().m_135996_(_plr11.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:shikai"))).m_8193_()) {
				// The next cycle runs only when shikai is done and bankai is not. That keeps it
				// apart from the bankai section's own RYUJINCHAKASHIKAI cycle further down: for
				// any one ServerPlayer, at most one of the two runs.
				if (!((entity instanceof ServerPlayer _plr12 && _plr12.m_9236_() instanceof ServerLevel
						&& _plr12.m_8960_().m_135996_(_plr12.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:bankai"))).m_8193_()))) {
					// The RYUJINCHAKASHIKAI item without bankai has three slots. Slot 2 is 烈火葬斬 at
					// 600, 3 is 焔界葬陣 at 400 and 4 is 始解解除 at 0.
					if ((entity instanceof LivingEntity _entGetArmor_8 ? _entGetArmor_8.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.RYUJINCHAKASHIKAI.get()) {
						//スニーク中は逆順に切り替える
						if (entity.m_6144_()) {
							{
								// This steps back by one. Starting at 0 or below leaves a value
								// with no matching slot, so nothing else changes.
								double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
										.orElse(new BleachcraftModVariables.PlayerVariables()))
										.waza - 1;
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							// This is the backward wrap from 1 to the top slot 4. The ==4 check
							// below runs afterwards in the same call and replaces 烈火葬斬/600 with
							// 始解解除/0. A backward press from 2 therefore ends on slot 4 with 始解解除
							// and cost 0.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 1) {
								{
									double _setval = (4);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.waza = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									String _setval = ("烈火葬斬");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (600);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// This is reached by stepping back from 3 and selects 烈火葬斬 at 600.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
								{
									String _setval = ("烈火葬斬");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (600);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// This is reached by stepping back from 4 and selects 焔界葬陣 at 400.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
								{
									String _setval = ("焔界葬陣");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (400);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// This is reached either from the wrap above or by stepping back from
							// 5. The forward branch never leaves 5 stored for this cycle.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
								{
									String _setval = ("始解解除");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (0);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
						} else {
							{
								// This is the forward step. From 4 it gives 5, which the last
								// check folds back to 2.
								double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
										.orElse(new BleachcraftModVariables.PlayerVariables()))
										.waza + 1;
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
								{
									String _setval = ("烈火葬斬");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (600);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// Slot 3 going forwards selects 焔界葬陣 at cost 400.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
								{
									String _setval = ("焔界葬陣");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (400);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// Slot 4 going forwards selects 始解解除 at cost 0.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
								{
									String _setval = ("始解解除");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (0);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
							// This wraps 5 to 2. It is placed last so the earlier ==2 check cannot
							// pick up the reset, and it writes the slot-2 name and cost itself. An
							// entry value of 5 or more becomes 6 or more here and matches nothing.
							if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
								{
									double _setval = (2);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.waza = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									String _setval = ("烈火葬斬");
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.string = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
								{
									double _setval = (600);
									entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
										capability.cost = _setval;
										capability.syncPlayerVariables(entity);
									});
								}
							}
						}
					}
				}
			}
			//卍解を習得している時
			if (entity instanceof ServerPlayer _plr16 && _plr16.m_9236_() instanceof ServerLevel && _plr16.m_8960_().m_135996_(_plr16.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:bankai"))).m_8193_()) {
				// The bankai section tests only the bankai advancement, not shikai. The SUZUMUSHI
				// item cycles forwards only, through two slots: 2 is 清虫終式・閻魔蟋蟀 at 1000 and 3 is
				// 卍解解除 at 0.
				if ((entity instanceof LivingEntity _entGetArmor_12 ? _entGetArmor_12.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.SUZUMUSHI.get()) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					// Slot 2 after the increment, normally from 1, selects 清虫終式・閻魔蟋蟀 at cost 1000.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("清虫終式・閻魔蟋蟀");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (1000);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// Slot 3 comes from 2 + 1. There is no sneak branch for this item, so a press
					// while sneaking still steps forward.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
						{
							String _setval = ("卍解解除");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (0);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// This wraps 4 to 2 and comes after the other checks, so the reset is not
					// re-read by the slot-2 check. Example: 3 + 1 = 4, reset to 2 with cost 1000.
					// Entry values of 4 or more become 5 or more and match nothing.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							String _setval = ("清虫終式・閻魔蟋蟀");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (1000);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
				// With bankai, the ZANGETSU item gets two slots instead of the single slot used
				// without bankai: 2 is 月牙天衝 at 300 and 3 is 卍解 at 1000. Which of the two ZANGETSU
				// blocks runs depends only on the bankai advancement.
				if ((entity instanceof LivingEntity _entGetArmor_16 ? _entGetArmor_16.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.ZANGETSU.get()) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					// Slot 2 here matches the only slot the no-bankai ZANGETSU cycle stores.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// A player whose waza was left at 2 by the no-bankai cycle steps to 3 here on
					// the first press after gaining bankai, and so sees 卍解 at cost 1000 first.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
						{
							String _setval = ("卍解");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (1000);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// This wraps 4 back to 2 after the other checks, writing the slot-2 name and
					// cost itself. Entry values of 4 or more match nothing.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
				// The TENSAZANGETSU item shares slot 2 with ZANGETSU, 月牙天衝 at 300, but its slot 3
				// is 卍解解除 at cost 0.
				if ((entity instanceof LivingEntity _entGetArmor_20 ? _entGetArmor_20.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.TENSAZANGETSU.get()) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables()))
								.waza + 1;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
						{
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// Slot 3 for this item, reached from 2 + 1, selects 卍解解除 with cost 0.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
						{
							String _setval = ("卍解解除");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (0);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
					// This wraps 4 to 2 as in the other two-slot cycles. An entry value of 4 or
					// more becomes 5 or more and leaves name and cost unchanged.
					if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
						{
							double _setval = (2);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							String _setval = ("月牙天衝");
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.string = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = (300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.cost = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
					}
				}
				// In the bankai section the RYUJINCHAKASHIKAI item gets a fourth slot. Slot 2 is
				// 烈火葬斬 at 600, 3 is 焔界葬陣 at 400, 4 is 始解解除 at 0 and 5 is 卍解 at 1000.
				if ((entity instanceof LivingEntity _entGetArmor_24 ? _entGetArmor_24.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.RYUJINCHAKASHIKAI.get()) {
					//スニーク中は逆順に切り替える
					if (entity.m_6144_()) {
						{
							// This steps back by one. From 0 or less, no slot matches and name and
							// cost stay unchanged.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza - 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						// This is the backward wrap from 1 to slot 5. The ==5 check at the end of
						// this branch then runs in the same call and replaces the 烈火葬斬/600 written
						// here with 卍解/1000. Trace from 2: 2 − 1 = 1, set to 5 with 烈火葬斬, then 卍解
						// at 1000.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 1) {
							{
								double _setval = (5);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("烈火葬斬");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (600);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 3 and selects 烈火葬斬 at 600.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("烈火葬斬");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (600);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 4 and selects 焔界葬陣 at 400.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								String _setval = ("焔界葬陣");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (400);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 5 and selects 始解解除 at cost 0.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								String _setval = ("始解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This gives the final state both for the wrap above and for a backward
						// step from 6, which the forward branch never leaves stored.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
							{
								String _setval = ("卍解");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (1000);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					} else {
						{
							// This is the forward step. From 5 it gives 6, which the last check
							// folds back to 2.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza + 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						// Slot 2 going forwards, normally from 1, selects 烈火葬斬 at cost 600.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("烈火葬斬");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (600);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								String _setval = ("焔界葬陣");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (400);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 4 going forwards selects 始解解除 at cost 0.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								String _setval = ("始解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 5 going forwards, 4 + 1, selects 卍解 at cost 1000.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
							{
								String _setval = ("卍解");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (1000);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This wraps 6 to 2 and comes after every other check, so the reset value
						// is not re-read; it therefore sets the slot-2 name and cost itself. Entry
						// values above 5 become 7 or more and skip every check.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 6) {
							{
								double _setval = (2);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("烈火葬斬");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (600);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					}
				}
				// The ZANKANOTACHI item has three slots. Slot 2 is 残火の太刀・南「火火十万億死大葬陣」 at 500, 3 is
				// the 天地灰尽 technique at 1200 and 4 is 卍解解除 at 0.
				if ((entity instanceof LivingEntity _entGetArmor_26 ? _entGetArmor_26.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.ZANKANOTACHI.get()) {
					//スニーク中は逆順に切り替える
					if (entity.m_6144_()) {
						{
							// This steps back by one. Starting at 0 or below gives a value that
							// matches no slot.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza - 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						// This is the backward wrap from 1 to 4. The ==4 check after it also fires
						// in this call, so a backward press from slot 2 ends on slot 4 with 卍解解除
						// and cost 0; the slot-2 values written here are overwritten.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 1) {
							{
								double _setval = (4);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("残火の太刀・南「火火十万億死大葬陣」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (500);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 3 and selects slot 2 at cost 500.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("残火の太刀・南「火火十万億死大葬陣」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (500);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached by stepping back from 4. Its cost of 1200 is the highest
						// any cycle in this method writes.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								String _setval = (" 残火の太刀・北「天地灰尽」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (1200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This is reached from the wrap above or by stepping back from 5, which
						// the forward branch never leaves stored.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								String _setval = ("卍解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					} else {
						{
							// This is the forward step. From 4 it gives 5, which the last check
							// folds back to 2.
							double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables()))
									.waza + 1;
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.waza = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
							{
								String _setval = ("残火の太刀・南「火火十万億死大葬陣」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (500);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 3 going forwards, 2 + 1, selects the 1200-cost technique.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
							{
								String _setval = ("残火の太刀・北「天地灰尽」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (1200);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// Slot 4 going forwards selects 卍解解除 at cost 0.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
							{
								String _setval = ("卍解解除");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (0);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
						// This wraps 5 to 2 for the three-slot cycle. It is written last so the
						// earlier slot-2 check is not reached again. Entry values of 5 or more
						// become 6 or more and match nothing.
						if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
							{
								double _setval = (2);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.waza = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								String _setval = ("残火の太刀・南「火火十万億死大葬陣」");
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.string = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
							{
								double _setval = (500);
								entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
									capability.cost = _setval;
									capability.syncPlayerVariables(entity);
								});
							}
						}
					}
				}
			}
		}
		// The hollow section runs only when the hollow flag is exactly 1 and ignores the held
		// item. If a shinigami item block already stepped the slot in this call, the slot moves
		// twice. Example: holding ZANGETSU without bankai with waza 1, the shinigami block gives
		// 2, then this section gives 3 and, without hollowskill_2, resets it to 2 with 虚閃 at 200,
		// replacing 月牙天衝.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).hollow == 1) {
			//hollowskill_2 を達成していない時
			if (!(entity instanceof ServerPlayer _plr29 && _plr29.m_9236_() instanceof ServerLevel && _plr29.m_8960_().m_135996_(_plr29.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:hollowskill_2"))).m_8193_())) {
				{
					// This is reached whenever the negated hollowskill_2 test passes, which
					// includes any entity that is not a ServerPlayer. It forms a single-slot
					// cycle: 1 becomes 2, and 2 becomes 3 and is reset to 2, always with 虚閃 at
					// 200.
					double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables()))
							.waza + 1;
					entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.waza = _setval;
						capability.syncPlayerVariables(entity);
					});
				}
				// After the increment this is slot 2, normally from 1, and selects 虚閃 at cost 200.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
					{
						String _setval = ("虚閃");
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.string = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						double _setval = (200);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.cost = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
				}
				// Only exactly 3 is folded back here, unlike the >=3 test in the single-slot
				// shinigami cycles. An entry value of 3 or more becomes 4 or more and keeps the
				// old name and cost.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
					{
						double _setval = (2);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						String _setval = ("虚閃");
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.string = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						double _setval = (200);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.cost = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
				}
			}
			//hollowskill_2 を達成している時
			if (entity instanceof ServerPlayer _plr30 && _plr30.m_9236_() instanceof ServerLevel && _plr30.m_8960_().m_135996_(_plr30.f_8924_.m_129889_().m_136041_(new ResourceLocation("bleachcraft:hollowskill_2"))).m_8193_()) {
				{
					// With hollowskill_2 done the cycle has two slots: 2 is 虚閃 at 200 and 3 is
					// 超速再生 at 300. This block's condition is the exact negation of the one above,
					// so for any entity exactly one of the two hollow blocks runs.
					double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables()))
							.waza + 1;
					entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.waza = _setval;
						capability.syncPlayerVariables(entity);
					});
				}
				// Slot 2 going forwards, normally from 1, selects 虚閃 at cost 200.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
					{
						String _setval = ("虚閃");
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.string = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						double _setval = (200);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.cost = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
				}
				// Slot 3 comes from 2 + 1. A player whose waza was left at 2 by the single-slot
				// hollow cycle moves straight to 超速再生 on the first press after completing
				// hollowskill_2.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
					{
						String _setval = ("超速再生");
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.string = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						double _setval = (300);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.cost = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
				}
				// This wraps 4 to 2 and comes last in the block so the ==2 check above does not
				// see the reset; it writes 虚閃 and 200 itself. Entry values of 4 or more become 5
				// or more and match nothing.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
					{
						double _setval = (2);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.waza = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						String _setval = ("虚閃");
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.string = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						double _setval = (200);
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.cost = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
				}
			}
		}
	}
}
