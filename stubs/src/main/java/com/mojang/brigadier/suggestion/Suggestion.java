// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from start on. */
public class Suggestion {
    /**
     * Only a start index is kept, unlike Brigadier's Suggestion, which holds a full StringRange
     * and an optional tooltip.
     */
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
