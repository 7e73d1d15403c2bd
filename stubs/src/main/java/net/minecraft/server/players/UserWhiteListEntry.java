// Stand-in for the host (net.minecraft.server.players): the members the mods call; not the real library.
package net.minecraft.server.players;

public class UserWhiteListEntry {
    private final NameAndId user;

    public UserWhiteListEntry(NameAndId user) {
        this.user = user;
    }

    public NameAndId getUser() { return user; }
}
