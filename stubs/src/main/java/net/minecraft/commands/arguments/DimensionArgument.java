// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** An argument that names a dimension by id; it resolves to the server's level of that id. */
public class DimensionArgument implements ArgumentType<Identifier> {
    private DimensionArgument() {
    }

    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown dimension '" + id + "'")).create();
        }
        return level;
    }

    /**
     * No suggestions are given here, so Brigadier's default offers none; the game's argument
     * suggests the ids of the loaded levels.
     */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        return IdentifierArgument.read(reader);
    }
}
