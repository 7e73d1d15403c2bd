/*
 * Admin-only "/bankai" debug commands that force special states on the command source's own
 * player. They can start or clear a Nozarashi Bankai cutscene, raise the mode meter to at least
 * 500, set the Hozukimaru dragon crest fill, or deactivate Hozukimaru. Every handler calls
 * getPlayerOrException, so a non-player source gets a command error. Meter writes are followed by
 * syncPlayerVariables, and main-hand swaps go through equipMainHand so the inventory and open menu
 * push the change.
 */
package net.mcreator.bleachcraft.command.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class BankaiDebugCommands extends BleachCommand {

    private BankaiDebugCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("bankai")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS));

        root.then(Commands.literal("noza")
                .then(Commands.literal("on").executes(ctx -> forceNozarashiOn(ctx.getSource())))
                .then(Commands.literal("off").executes(ctx -> forceNozarashiOff(ctx.getSource())))
        );

        root.then(Commands.literal("meter").executes(ctx -> fillMeter(ctx.getSource())));

        // The float argument is bounded to 0..1, so Brigadier rejects other values before
        // hozukiCrest runs.
        root.then(Commands.literal("hozuki")
                .then(Commands.literal("crest")
                        .then(Commands.argument("fill", FloatArgumentType.floatArg(0.0f, 1.0f))
                                .executes(ctx -> hozukiCrest(ctx.getSource(), FloatArgumentType.getFloat(ctx, "fill")))
                        )
                )
                .then(Commands.literal("off").executes(ctx -> hozukiOff(ctx.getSource())))
        );

        dispatcher.register(root);
    }

    private static int forceNozarashiOn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Stops with an error rather than touching the meter when no variables are attached.
        if (vars == null) return error(source, "No player variables are available for " + player.getName().getString() + ".");

        // Runtime state is cleared first, so the forced start does not depend on Bankai state left
        // from an earlier run.
        NozarashiBankaiServer.clearRuntimeState(player);
        // Only raises the meter: 120 becomes 500, while 800 stays 800.
        vars.ModeMeter = Math.max(500.0D, vars.ModeMeter);
        vars.syncPlayerVariables(player);

        // The same shikai stack goes into the main hand, and a copy of it is passed below, so the
        // held stack and the argument are separate objects.
        ItemStack shikai = new ItemStack(BleachItems.SHIKAI_NOZARASHI.get());
        equipMainHand(player, shikai);
        // Also passes the currently selected hotbar slot, read after the shikai was placed in the
        // main hand.
        boolean started = NozarashiBankaiServer.startBankaiCutscene(
                player,
                vars,
                shikai.copy(),
                new ItemStack(BleachItems.BANKAI_NOZARASHI.get()),
                true,
                player.getInventory().getSelectedSlot()
        );
        // A false result is reported as an error.
        if (!started) return error(source, "Nozarashi Bankai did not start. Check current player state and meter.");

        return success(source, "Nozarashi Bankai: ON (forced)");
    }

    private static int forceNozarashiOff(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Clears state and replaces whatever is held with a fresh shikai item, whether or not a
        // Bankai was running.
        NozarashiBankaiServer.clearRuntimeState(player);
        equipMainHand(player, new ItemStack(BleachItems.SHIKAI_NOZARASHI.get()));
        return success(source, "Nozarashi Bankai: OFF (forced)");
    }

    private static int fillMeter(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return error(source, "No player variables are available for " + player.getName().getString() + ".");

        vars.ModeMeter = Math.max(500.0D, vars.ModeMeter);
        vars.syncPlayerVariables(player);
        // The meter is rounded to a whole number for display only.
        return success(source, "Bankai meter: " + (int) Math.round(vars.ModeMeter));
    }

    private static int hozukiCrest(CommandSourceStack source, float fill) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Setting the crest requires the Bankai item in hand, as checked by HozukimaruUtils.
        if (!HozukimaruUtils.isHoldingBankai(player)) {
            return error(source, "Ryumon Hozukimaru must be in hand.");
        }
        HozukimaruMovesServer.setCrest(player, fill);
        // For example, a fill of 0.375 gives 37.5, which Math.round turns into 38, shown as "38%".
        return success(source, "Dragon crest: " + Math.round(fill * 100.0f) + "%");
    }

    private static int hozukiOff(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        HozukimaruBankaiServer.deactivate(player);
        return success(source, "Ryumon Hozukimaru: OFF");
    }

    private static void equipMainHand(ServerPlayer player, ItemStack stack) {
        // Null becomes ItemStack.EMPTY. setChanged and broadcastChanges then mark the inventory
        // dirty and sync the open menu to the client.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack == null ? ItemStack.EMPTY : stack);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }
}
