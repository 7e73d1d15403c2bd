/*
 * Registers /setsouls and /addsouls from one loop. Both are admin-only and take an amount from 0
 * to one trillion plus an optional target player. Each branch captures the loop's add flag and
 * calls apply, which adds to or sets the souls total and then reports the stored total.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /setsouls <amount>} and {@code /addsouls <amount>} — gamemaster tooling. */
public final class SetSoulsCommand extends BleachCommand {
    /**
     * Upper bound of the amount argument, 10^12; the parser rejects larger values before apply
     * runs.
     */
    private static final long MAX = 1_000_000_000_000L;

    private SetSoulsCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each iteration has its own add variable, so the lambdas capture false for setsouls and
        // true for addsouls.
        for (boolean add : new boolean[] {false, true}) {
            dispatcher.register(
                    Commands.literal(add ? "addsouls" : "setsouls")
                            .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                            .then(Commands.argument("amount", LongArgumentType.longArg(0, MAX))
                                    .executes(context -> apply(context.getSource(),
                                            context.getSource().getPlayerOrException(),
                                            LongArgumentType.getLong(context, "amount"), add)))
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", LongArgumentType.longArg(0, MAX))
                                            .executes(context -> apply(context.getSource(),
                                                    EntityArgument.getPlayer(context, "player"),
                                                    LongArgumentType.getLong(context, "amount"), add)))));
        }
    }

    private static int apply(CommandSourceStack source, ServerPlayer player, long amount, boolean add) {
        if (add) {
            Souls.add(player, amount);
        } else {
            Souls.set(player, amount);
        }
        // The total is read back from Souls rather than computed here, so the message shows what
        // was stored after an add.
        final long total = Souls.get(player);
        final String name = player.getName().getString();
        // Passing true also broadcasts the feedback to other operators. The supplier is evaluated
        // lazily, so it uses the captured final locals.
        source.sendSuccess(() -> Component.literal(name + " now carries " + total + " souls"), true);
        return 1;
    }
}
