// Stand-in for the host (net.minecraft.server.commands): the host's own /give; not the real library.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * /give &lt;targets&gt; &lt;item&gt; [count]: puts the items into each target's inventory in stacks of at most
 * the item's stack size; what doesn't fit is dropped at the player, for him alone to pick up.
 */
public final class GiveCommand {
    /** At most this many full stacks are given at once. */
    private static final int MAX_STACKS = 100;

    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ItemStack item = new ItemStack(ItemArgument.getItem(context, "item"));
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int stackSize = item.getMaxStackSize();
        if (count > stackSize * MAX_STACKS) {
            throw new SimpleCommandExceptionType(Component.translatable("commands.give.failed.toomanyitems",
                    stackSize * MAX_STACKS, item.getDisplayName())).create();
        }
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; left -= stackSize) {
                ItemStack stack = item.copyWithCount(Math.min(stackSize, left));
                // When the whole stack fits, no pickup sound plays, unlike Minecraft's /give.
                if (!player.getInventory().add(stack)) {
                    ItemEntity dropped = player.drop(stack, false);
                    // The dropped stack keeps its pickup delay; Minecraft's /give clears it so the
                    // target can pick it up at once.
                    if (dropped != null) {
                        dropped.setTarget(player.getUUID());
                    }
                }
            }
            player.containerMenu.broadcastChanges();
        }
        if (targets.size() == 1) {
            context.getSource().sendSuccess(() -> Component.translatable("commands.give.success.single", count,
                    item.getDisplayName(), targets.iterator().next().getDisplayName()), true);
        } else {
            context.getSource().sendSuccess(() -> Component.translatable("commands.give.success.multiple", count,
                    item.getDisplayName(), targets.size()), true);
        }
        return targets.size();
    }
}
