// Stand-in for the host (net.minecraft.client.input): the members the mods call; not the real library.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint) {
    public String codepointAsString() { return Character.toString(codepoint); }
    public boolean isAllowedChatCharacter() { return codepoint >= ' ' && codepoint != 127 && codepoint != '\u00a7'; }
}
