// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Predicate;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** An argument that names one registry entry by id, or a tag of them as #id. */
public class ResourceOrTagArgument<T> implements ArgumentType<ResourceOrTagArgument.Result<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final HolderLookup.RegistryLookup<T> registryLookup;

    public ResourceOrTagArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
        this.registryLookup = context.lookupOrThrow(registryKey);
    }

    public static <T> ResourceOrTagArgument<T> resourceOrTag(CommandBuildContext context,
                                                             ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceOrTagArgument<>(context, registryKey);
    }

    /**
     * The registryKey argument is ignored here, so a result parsed for another registry is
     * returned unchecked; the game's version checks that the parsed result belongs to the given
     * registry and throws an invalid-type error otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T> getResourceOrTag(CommandContext<CommandSourceStack> context, String name,
                                                 ResourceKey<Registry<T>> registryKey) throws CommandSyntaxException {
        Result<T> result = context.getArgument(name, Result.class);
        return result;
    }

    @Override
    public Result<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean tag = reader.canRead() && reader.peek() == '#';
        if (tag) {
            reader.skip();
        }
        Identifier id = IdentifierArgument.read(reader);
        if (tag) {
            HolderSet.Named<T> members = registryLookup.get(TagKey.create(registryKey, id)).orElse(null);
            if (members == null) {
                reader.setCursor(start);
                throw new SimpleCommandExceptionType(new LiteralMessage("Unknown tag '" + id + "'")).createWithContext(reader);
            }
            return new Result<>("#" + id, holder -> members.contains(holder));
        }
        Holder.Reference<T> entry = registryLookup.get(ResourceKey.create(registryKey, id)).orElse(null);
        if (entry == null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Can't find element '" + id + "' of type '"
                    + registryKey.identifier() + "'")).createWithContext(reader);
        }
        return new Result<>(id.toString(), holder -> holder.is(entry.key()));
    }

    /** The parsed entry or tag: a test of holders and its text. */
    public static final class Result<T> implements Predicate<Holder<T>> {
        private final String printable;
        private final Predicate<Holder<T>> test;

        Result(String printable, Predicate<Holder<T>> test) {
            this.printable = printable;
            this.test = test;
        }

        public String asPrintable() {
            return printable;
        }

        @Override
        public boolean test(Holder<T> holder) {
            return test.test(holder);
        }
    }
}
