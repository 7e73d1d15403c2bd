// Stand-in for the host (net.minecraft.commands): the members the mods call; not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Offers the given words that start with what was typed. */
public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            // Matches only at the start of the word here; the game also matches after separators
            // such as an underscore, so "ston" would find "cobble_stone".
            if (value.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(java.util.List.of(values), builder);
    }

    static CompletableFuture<Suggestions> suggest(java.util.stream.Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values.toList(), builder);
    }
}
