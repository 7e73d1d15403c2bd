/*
 * Registers the mod's chat commands with Brigadier when the server fires its command-registration
 * event. One handler takes the dispatcher from the event and registers a player-facing taming
 * command inline. It then hands the same dispatcher to each command class's static register
 * method, in the order written, so each class can attach its own command tree. The class holds no
 * state of its own.
 */
package net.mcreator.bleachcraft.command;

import com.mojang.brigadier.CommandDispatcher;

import net.mcreator.bleachcraft.command.admin.BcAdminCommand;
import net.mcreator.bleachcraft.command.admin.FlySpeedCommand;
import net.mcreator.bleachcraft.command.admin.ResetCooldownsCommand;
import net.mcreator.bleachcraft.command.admin.SetClanCommand;
import net.mcreator.bleachcraft.command.admin.SetGearCommand;
import net.mcreator.bleachcraft.command.admin.SetGearDamageCommand;
import net.mcreator.bleachcraft.command.admin.SetLevelCommand;
import net.mcreator.bleachcraft.command.admin.SetRerollsCommand;
import net.mcreator.bleachcraft.command.admin.SetSoulsCommand;
import net.mcreator.bleachcraft.command.admin.SetSquadCommand;
import net.mcreator.bleachcraft.command.admin.SetStatCommand;
import net.mcreator.bleachcraft.command.admin.SetZanpakutoBaseCommand;
import net.mcreator.bleachcraft.command.admin.TerrainRebuildCommand;
import net.mcreator.bleachcraft.command.admin.UnlockAllCommand;
import net.mcreator.bleachcraft.command.admin.UnlockBankaiCommand;
import net.mcreator.bleachcraft.command.admin.UnlockHollowCommand;
import net.mcreator.bleachcraft.command.admin.UnlockShikaiCommand;
import net.mcreator.bleachcraft.command.debug.BankaiHealCommand;
import net.mcreator.bleachcraft.command.debug.SpawnDummyCommand;
import net.mcreator.bleachcraft.command.debug.SpawnHollowCommand;
import net.mcreator.bleachcraft.command.player.PartyCommands;
import net.mcreator.bleachcraft.command.player.SpiritualPressureCommand;
import net.mcreator.bleachcraft.command.race.SetElementCommand;
import net.mcreator.bleachcraft.command.race.SetImaginationCommand;
import net.mcreator.bleachcraft.command.race.VizardCommands;
import net.mcreator.bleachcraft.command.tools.AirWalkHeightCommand;
import net.mcreator.bleachcraft.command.tools.BleachWeatherCommand;
import net.mcreator.bleachcraft.command.tools.DimensionTravelCommand;
import net.mcreator.bleachcraft.command.tools.InnerWorldQaCommand;
import net.mcreator.bleachcraft.command.tools.PerformanceCommand;
import net.mcreator.bleachcraft.command.tools.RerollCommand;
import net.mcreator.bleachcraft.command.tools.SenkaimonCommand;
import net.mcreator.bleachcraft.command.tools.SubmarineCommand;
import net.mcreator.bleachcraft.command.tools.TreeCommand;
import net.mcreator.bleachcraft.command.tools.TutorialIslandCommand;
import net.mcreator.bleachcraft.command.tools.VfxCommand;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static holder only: the private constructor blocks instantiation. Nothing here takes effect
 * unless onRegisterCommands is invoked with a RegisterCommandsEvent.
 */
public final class BleachCommandRegistry {
	private BleachCommandRegistry() {
	}

	/**
	 * Every registration below goes to the single dispatcher taken from this event, so all
	 * commands end up in one shared tree.
	 */
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

		// /tame bawa_bawa has no requires check, so any player may run it. getPlayerOrException
		// makes it fail with a command error when the source is not a player, such as the server
		// console.
		dispatcher.register(Commands.literal("tame")
				.then(Commands.literal("bawa_bawa")
						.executes(ctx -> {
							// BawaMountService decides the whole taming outcome. This lambda only
							// turns the returned Result into chat feedback and a numeric result.
							BawaMountService.Result result = BawaMountService.tameNearest(ctx.getSource().getPlayerOrException());
							if (result.success()) {
								// The false flag keeps the success message from being broadcast to
								// other operators, so only the executing source sees it.
								ctx.getSource().sendSuccess(() -> Component.literal(result.message()), false);
							} else {
								ctx.getSource().sendFailure(Component.literal(result.message()));
							}
							// Brigadier uses the return value as the command's result count: 1 for
							// a successful tame and 0 for a failed one, which a command block can
							// pick up.
							return result.success() ? 1 : 0;
						})));

		// Each of these calls builds its own literal tree on the shared dispatcher. ReiatsuCommand
		// needs no import because it is in this same package.
		SetLevelCommand.register(dispatcher);
		SetStatCommand.register(dispatcher);
		SetSoulsCommand.register(dispatcher);
		SetSquadCommand.register(dispatcher);
		SetClanCommand.register(dispatcher);
		ReiatsuCommand.register(dispatcher);
		SetGearCommand.register(dispatcher);
		SetZanpakutoBaseCommand.register(dispatcher);
		BcAdminCommand.register(dispatcher);
		SetGearDamageCommand.register(dispatcher);
		UnlockAllCommand.register(dispatcher);
		UnlockHollowCommand.register(dispatcher);
		UnlockShikaiCommand.register(dispatcher);
		UnlockBankaiCommand.register(dispatcher);
		ResetCooldownsCommand.register(dispatcher);
		TerrainRebuildCommand.register(dispatcher);
		SetRerollsCommand.register(dispatcher);
		FlySpeedCommand.register(dispatcher);
		PartyCommands.register(dispatcher);
		SetElementCommand.register(dispatcher);
		SetImaginationCommand.register(dispatcher);
		VizardCommands.register(dispatcher);
		SpiritualPressureCommand.register(dispatcher);
		BankaiHealCommand.register(dispatcher);
		SpawnDummyCommand.register(dispatcher);
		SpawnHollowCommand.register(dispatcher);
		AirWalkHeightCommand.register(dispatcher);
		BleachWeatherCommand.register(dispatcher);
		DimensionTravelCommand.register(dispatcher);
		InnerWorldQaCommand.register(dispatcher);
		TutorialIslandCommand.register(dispatcher);
		SenkaimonCommand.register(dispatcher);
		SubmarineCommand.register(dispatcher);
		RerollCommand.register(dispatcher);
		TreeCommand.register(dispatcher);
		VfxCommand.register(dispatcher);
		PerformanceCommand.register(dispatcher);
	}
}
