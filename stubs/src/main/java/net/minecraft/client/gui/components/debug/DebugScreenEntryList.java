// Stand-in for the host (net.minecraft.client.gui.components.debug): the members the mods call; not the real library.
package net.minecraft.client.gui.components.debug;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;

/** Which debug overlay entries are switched on. */
public class DebugScreenEntryList {
    private final Set<Identifier> enabled = new HashSet<>();

    public boolean isCurrentlyEnabled(Identifier entry) { return enabled.contains(entry); }

    public boolean toggleStatus(Identifier entry) {
        if (!enabled.remove(entry)) enabled.add(entry);
        return enabled.contains(entry);
    }
}
