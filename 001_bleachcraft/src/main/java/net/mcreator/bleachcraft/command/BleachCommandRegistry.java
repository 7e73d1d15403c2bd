/*
 * Builds the mod's command tree in one pass. onRegisterCommands takes the dispatcher from the
 * registration event and adds a /tame bawa_bawa literal inline. It then hands the same dispatcher
 * to each command class's static register method, grouped by purpose. No state is kept between
 * calls. The inline command leaves the taming to BawaMountService and only turns the returned
 * result into chat feedback and a Brigadier result code.
 */
package net.mcreator.bleachcraft.command;

import com.mojang.brigadier.CommandDispatcher;

import net.mcreator.bleachcraft.command.admin.BcAdminCommand;
import net.mcreator.bleachcraft.command.admin.EvolutionCommand;
import net.mcreator.bleachcraft.command.admin.FlySpeedCommand;
import net.mcreator.bleachcraft.command.admin.LasNochesCommand;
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
import net.mcreator.bleachcraft.command.debug.BankaiDebugCommands;
import net.mcreator.bleachcraft.command.debug.BankaiHealCommand;
import net.mcreator.bleachcraft.command.debug.SpawnDummyCommand;
import net.mcreator.bleachcraft.command.debug.SpawnHollowCommand;
import net.mcreator.bleachcraft.command.player.NoobProtectionCommand;
import net.mcreator.bleachcraft.party.PartyCommands;
import net.mcreator.bleachcraft.command.player.SpiritualPressureCommand;
import net.mcreator.bleachcraft.command.race.ArrancarMaskCommands;
import net.mcreator.bleachcraft.command.race.SetElementCommand;
import net.mcreator.bleachcraft.command.race.SetImaginationCommand;
import net.mcreator.bleachcraft.command.race.VizardCommands;
import net.mcreator.bleachcraft.command.tools.AdaptationsCommand;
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
import net.mcreator.bleachcraft.merchant.MerchantCommand;
import net.mcreator.bleachcraft.story.halloween.HalloweenCommand;
import net.mcreator.bleachcraft.story.quest.QuestCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Central command registry for the Bleach Mod.
 *
 * <p>Registers the mod's commands with the game's dispatcher.</p>
 */
public final class BleachCommandRegistry {

    /**
     * Only static members are used, so the private constructor stops instances from being made.
     */
    private BleachCommandRegistry() {}

    /**
     * The order of the register calls below only matters where two of them define the same
     * top-level literal, since Brigadier merges nodes that share a name instead of replacing them.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // d is passed unchanged to every register call below, so all these commands end up in one
        // tree.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Top-level /tame shortcut
        d.register(Commands.literal("tame")
            .then(Commands.literal("bawa_bawa")
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, such as the server console, so the command fails with that error
                    // before the taming call is reached.
                    net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The service does the taming; this lambda only reads the success flag and the
                    // message of the result it returns.
                    BawaMountService.Result result = BawaMountService.tameNearest(player);
                    if (result.success()) {
                        // The false flag sends the success text only to this source and does not
                        // broadcast it to operators, unlike BleachCommand.success, which passes
                        // true.
                        ctx.getSource().sendSuccess(() -> Component.literal(result.message()), false);
                    } else {
                        ctx.getSource().sendFailure(Component.literal(result.message()));
                    }
                    // Returning 1 tells Brigadier the command succeeded and 0 that it did nothing,
                    // and callers such as command blocks read this count as the result.
                    return result.success() ? 1 : 0;
                })));

        // Core admin commands
        SetLevelCommand.register(d);
        SetStatCommand.register(d);
        SetSoulsCommand.register(d);
        SetSquadCommand.register(d);
        SetClanCommand.register(d);
        ReiatsuCommand.register(d);
        SetGearCommand.register(d);
        SetZanpakutoBaseCommand.register(d);
        BcAdminCommand.register(d);
        EvolutionCommand.register(d);
        LasNochesCommand.register(d);
        MerchantCommand.register(d);

        // Utility commands
        SetGearDamageCommand.register(d);
        UnlockAllCommand.register(d);
        UnlockHollowCommand.register(d);
        UnlockShikaiCommand.register(d);
        UnlockBankaiCommand.register(d);
        ResetCooldownsCommand.register(d);
        TerrainRebuildCommand.register(d);
        SetRerollsCommand.register(d);
        FlySpeedCommand.register(d);

        // Player quality-of-life
        NoobProtectionCommand.register(d);
        // PartyCommands lives in the party package rather than the command packages, but it
        // registers on the same dispatcher like the rest.
        PartyCommands.register(d);

        // Race / element
        SetElementCommand.register(d);
        SetImaginationCommand.register(d);
        VizardCommands.register(d);
        ArrancarMaskCommands.register(d);
        SpiritualPressureCommand.register(d);
        AdaptationsCommand.register(d);

        // Debug utilities
        BankaiHealCommand.register(d);
        BankaiDebugCommands.register(d);
        SpawnDummyCommand.register(d);
        SpawnHollowCommand.register(d);

        // Spectacle commands
        AirWalkHeightCommand.register(d);
        BleachWeatherCommand.register(d);
        DimensionTravelCommand.register(d);
        InnerWorldQaCommand.register(d);
        TutorialIslandCommand.register(d);

        // Shinigami tool commands
        SenkaimonCommand.register(d);
        SubmarineCommand.register(d);
        RerollCommand.register(d);

        // Dev/utility commands
        TreeCommand.register(d);
        VfxCommand.register(d);
        PerformanceCommand.register(d);

        // Story commands
        QuestCommand.register(d);
        HalloweenCommand.register(d);
    }
}
