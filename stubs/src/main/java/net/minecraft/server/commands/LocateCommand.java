// Stand-in for the host (net.minecraft.server.commands): the members the mods call; not the real library.
package net.minecraft.server.commands;

import com.mojang.datafixers.util.Pair;
import java.time.Duration;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceOrTagArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Tells a command source where a located thing is. */
public final class LocateCommand {
    private LocateCommand() {
    }

    public static int showLocateResult(CommandSourceStack source, ResourceOrTagArgument.Result<?> result, BlockPos from,
                                       Pair<BlockPos, ? extends Holder<?>> found, String successKey,
                                       boolean absoluteY, Duration taken) {
        BlockPos to = found.getFirst();
        int distance = absoluteY ? Mth.floor(Math.sqrt(from.distSqr(to)))
                : Mth.floor(Math.sqrt(Math.pow(to.getX() - from.getX(), 2) + Math.pow(to.getZ() - from.getZ(), 2)));
        String name = found.getSecond().unwrapKey().map(k -> k.identifier().toString()).orElse(result.asPrintable());
        // The coordinates are plain text here, where Minecraft's are a clickable teleport
        // suggestion; taken is ignored, where Minecraft logs it.
        source.sendSuccess(() -> Component.translatable(successKey, name,
                "[" + to.getX() + ", " + (absoluteY ? to.getY() : "~") + ", " + to.getZ() + "]", distance), false);
        return distance;
    }
}
