// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says before its siblings: a literal, a translation, ... */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
