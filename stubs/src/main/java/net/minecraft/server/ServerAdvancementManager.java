// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements the server knows, by id (the data packs add them; the stand-in host ships none). */
public class ServerAdvancementManager {
    /**
     * Stays empty, so get always gives null; Minecraft's manager loads data packs.
     */
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
