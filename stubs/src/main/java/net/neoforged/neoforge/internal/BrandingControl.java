// Stand-in for the host (net.neoforged.neoforge.internal): the members the mods call; not the real library.
package net.neoforged.neoforge.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import net.neoforged.fml.ModList;

/** The lines the title screen shows about the host and the mods it loaded. */
public class BrandingControl {
    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        List<String> lines = new ArrayList<>();
        // The first line is fixed text in this stub, where NeoForge's branding names the game's
        // version.
        if (includeMC)
            lines.add("Stand-in host");
        lines.add(ModList.get().getMods().size() + " mods loaded");
        if (reverse)
            Collections.reverse(lines);
        for (int i = 0; i < lines.size(); i++)
            lineConsumer.accept(i, lines.get(i));
    }
}
