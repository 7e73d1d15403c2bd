/*
 * Registers the operator-only /bchalloween command tree. Each literal branch hands off to
 * HalloweenEvent or HalloweenWindow and reports the outcome through say or fail. The bare command
 * and each window change print the event status. Subcommands that need a player resolve it through
 * player, so Brigadier rejects them when they are run from a non-player source.
 */
package net.mcreator.bleachcraft.story.halloween;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /bchalloween — operator commands for the Halloween event.
 *
 * status / portal / window / enter / leave / defeat / rewards. Op-gated.
 */
public final class HalloweenCommand {
    private HalloweenCommand() {
    }

    /**
     * The permission check sits on the root, so every subcommand inherits it. Handlers return 1
     * for success and 0 for failure, which matches what say and fail return.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("bchalloween")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> say(c.getSource(), HalloweenEvent.status(c.getSource().getServer())))
                .then(Commands.literal("portal")
                        .then(Commands.literal("here")
                                .executes(c -> {
                                    ServerPlayer p = player(c.getSource());
                                    // Refuses before anything is placed when the caller is outside
                                    // the Overworld.
                                    if (p.level() != c.getSource().getServer().overworld()) {
                                        return fail(c.getSource(), "Halloween portals open in the Overworld only.");
                                    }
                                    // qaPortalHere reports placement as a boolean, which picks the
                                    // reply.
                                    return HalloweenEvent.qaPortalHere(p)
                                            ? say(c.getSource(), "Halloween portal opened.")
                                            : fail(c.getSource(), "The portal could not be placed.");
                                }))
                        .then(Commands.literal("close")
                                .executes(c -> HalloweenEvent.qaClosePortal()
                                        ? say(c.getSource(), "Halloween portal closing.")
                                        : fail(c.getSource(), "No Overworld portal is open."))))
                .then(Commands.literal("window")
                        .then(Commands.literal("on")
                                .executes(c -> window(c.getSource(), HalloweenWindow.Force.ON)))
                        .then(Commands.literal("off")
                                .executes(c -> window(c.getSource(), HalloweenWindow.Force.OFF)))
                        .then(Commands.literal("auto")
                                .executes(c -> window(c.getSource(), HalloweenWindow.Force.AUTO))))
                .then(Commands.literal("enter")
                        .executes(c -> HalloweenEvent.qaEnter(player(c.getSource())) ? 1 : fail(c.getSource(), "Could not enter the arena.")))
                .then(Commands.literal("leave")
                        .executes(c -> {
                            // leave and rewards always return 1 and send no reply of their own.
                            HalloweenEvent.qaLeave(player(c.getSource()));
                            return 1;
                        }))
                .then(Commands.literal("defeat")
                        .executes(c -> HalloweenEvent.qaDefeat(player(c.getSource()))
                                ? say(c.getSource(), "Giselle defeat simulated.")
                                : fail(c.getSource(), "Stand in the Moonlit Necropolis first.")))
                .then(Commands.literal("rewards")
                        .executes(c -> {
                            HalloweenEvent.qaPreview(player(c.getSource()));
                            return 1;
                        })));
    }

    /**
     * Throws CommandSyntaxException when the source is not a player, such as the console or a
     * command block, and Brigadier then reports the error to the sender instead of running the
     * handler.
     */
    private static ServerPlayer player(CommandSourceStack source) throws CommandSyntaxException {
        return source.getPlayerOrException();
    }

    /**
     * Applies the forced window mode first, then prints status so the operator sees the result of
     * the change.
     */
    private static int window(CommandSourceStack source, HalloweenWindow.Force force) {
        HalloweenWindow.force(force);
        return say(source, HalloweenEvent.status(source.getServer()));
    }

    /**
     * Prefixes every reply with "Halloween: ", and the false flag keeps the success message from
     * being broadcast to other operators.
     */
    private static int say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("Halloween: " + text), false);
        return 1;
    }

    /**
     * Returns 0, so Brigadier counts the command as having produced no result.
     */
    private static int fail(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal("Halloween: " + text));
        return 0;
    }
}
