// Stand-in for the host (net.neoforged.neoforge.client): the members the mods call; not the real library.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.phys.Vec2;

/**
 * The commands that run on the client (those of the loader's client command event): a command whose name one of them
 * has runs here, as the local player, with what it says shown in the client's chat; any other goes to the server.
 */
public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() { }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** The client's commands, as the registration left them. */
    public static void setDispatcher(CommandDispatcher<CommandSourceStack> commands) { dispatcher = commands; }

    /** Runs the command (without its slash) if it is a client command, and says whether it was one. */
    public static boolean runCommand(String command) {
        if (dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        CommandSourceStack source = getSource();
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return true;
    }

    /** The local player as a command source whose messages go to the client's chat. */
    public static CommandSourceStack getSource() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        CommandSource chat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) { minecraft.gui.hud.getChat().addMessage(message); }

            @Override
            public boolean acceptsSuccess() { return true; }

            @Override
            public boolean acceptsFailure() { return true; }

            @Override
            public boolean shouldInformAdmins() { return false; }
        };
        return new CommandSourceStack(chat, player.position(), new Vec2(player.getXRot(), player.getYRot()), null,
                LevelBasedPermissionSet.OWNER, player.getName().getString(), player.getDisplayName(), null, player);
    }
}
