// Stand-in for the host (net.minecraft.commands): the members the mods call; not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSetSupplier;

/** The server's command tree and the helpers to build it. */
public class Commands {
    public static final PermissionCheck LEVEL_ALL = check(PermissionLevel.ALL);
    public static final PermissionCheck LEVEL_MODERATORS = check(PermissionLevel.MODERATORS);
    public static final PermissionCheck LEVEL_GAMEMASTERS = check(PermissionLevel.GAMEMASTERS);
    public static final PermissionCheck LEVEL_ADMINS = check(PermissionLevel.ADMINS);
    public static final PermissionCheck LEVEL_OWNERS = check(PermissionLevel.OWNERS);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The tree starts with the host's own commands. */
    public Commands() {
        CommandBuildContext context = CommandBuildContext.simple(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        // Only give and kill are registered here; the game's constructor registers its full set of
        // commands for the chosen selection.
        GiveCommand.register(dispatcher, context);
        KillCommand.register(dispatcher);
    }

    /** Which kind of server the commands are for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    private static PermissionCheck check(PermissionLevel level) {
        return new PermissionCheck.Require(new Permission.HasCommandLevel(level));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T extends PermissionSetSupplier> Predicate<T> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissions());
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed line (a leading slash is dropped); errors are told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
