// Stand-in for the host (net.minecraft.server.players): the members the mods call; not the real library.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The players let onto the server, by id. The stand-in keeps it in memory; save has nowhere to write. */
public class UserWhiteList {
    private final Map<UUID, UserWhiteListEntry> entries = new LinkedHashMap<>();

    public void add(UserWhiteListEntry entry) { entries.put(entry.getUser().id(), entry); }
    public boolean remove(NameAndId user) { return entries.remove(user.id()) != null; }
    public boolean isWhiteListed(NameAndId user) { return entries.containsKey(user.id()); }
    public void save() {}
}
