package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * What occupies the ring: which pages exist, what they are called, and which icons they
 * show, all read from the skill tree catalogue.
 */
public final class BleachRing {

    /** One spoke, ready to draw: its id, its name and its icon. */
    public record Page(String id, String label, String[] icon) {}

    private BleachRing() {}

    /** The ring off the same catalogue the trees are drawn from; empty while there is none. */
    public static List<Page> pages() {
        SkillTreeCatalog c = SkillTreeCatalog.get();
        // The catalogue is null until it has loaded.
        if (c == null) return List.of();
        List<Page> out = new ArrayList<>();
        for (SkillTreeCatalog.Page p : c.ring())
            out.add(new Page(p.id(), p.label(), c.icons.getOrDefault(p.icon(), new String[0])));
        return out;
    }
}
