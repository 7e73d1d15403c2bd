/*
 * Registers a gamemaster-only command whose summon and cancel branches each pass the calling
 * player's request to SummonedArena and report the outcome in chat. Summon takes a duration in
 * seconds (1 to 600, or 20 when omitted), converts it to ticks and treats any non-null string it
 * gets back as the refusal reason. Cancel fails when SummonedArena.cancel returns false for the
 * player's UUID. Both handlers return 1 on success and 0 on failure as the command result.
 */
package net.mcreator.bleachcraft.world.arena.summon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /bcarena summon [seconds]} raises a summoned arena around the player (see {@link SummonedArena});
 * {@code /bcarena cancel} lowers it early. Gated to gamemasters.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SummonedArenaCommand {

    /** How long the wall holds when no duration is asked for. */
    static final int DEFAULT_SECONDS = 20;

    private SummonedArenaCommand() {}

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // The permission check on the root literal gates both subcommands.
        event.getDispatcher().register(Commands.literal("bcarena")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("summon")
                        .executes(c -> summon(c, DEFAULT_SECONDS))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                .executes(c -> summon(c, IntegerArgumentType.getInteger(c, "seconds")))))
                .then(Commands.literal("cancel")
                        .executes(SummonedArenaCommand::cancel)));
    }

    private static int summon(CommandContext<CommandSourceStack> c, int seconds) throws CommandSyntaxException {
        // Throws a CommandSyntaxException for non-player sources such as the console, so nothing
        // is summoned for them.
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Seconds become ticks at 20 per second: the default 20 s gives 400 ticks, and the cap of
        // 600 s gives 12000.
        String refused = SummonedArena.summon(player, seconds * 20);
        if (refused != null) {
            c.getSource().sendFailure(Component.literal(refused));
            return 0;
        }
        // The false flag keeps this message from being broadcast to other operators.
        c.getSource().sendSuccess(() -> Component.literal("Raising the arena (" + seconds + " s)."), false);
        return 1;
    }

    private static int cancel(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Looked up by the caller's UUID, so a player can only lower an arena recorded under their
        // own UUID.
        if (!SummonedArena.cancel(player.getUUID())) {
            c.getSource().sendFailure(Component.literal("No arena is up."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Lowering the arena."), false);
        return 1;
    }
}
