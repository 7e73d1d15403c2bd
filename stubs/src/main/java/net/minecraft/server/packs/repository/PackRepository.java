// Stand-in for the host (net.minecraft.server.packs.repository): the members the mods call; not the real library.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The packs that can be chosen; the stand-in host ships none but those added to it. */
public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final Collection<String> selected = new java.util.ArrayList<>();

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }

    /**
     * Nothing fills this here, so getPack always returns null, unlike Minecraft.
     */
    public Pack getPack(String id) {
        return available.get(id);
    }
}
