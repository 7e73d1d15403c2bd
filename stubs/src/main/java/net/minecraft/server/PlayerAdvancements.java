// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on each advancement, criterion by criterion. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value().criteria()));
    }

    /** Grants one criterion; true when it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Only records the criterion; Minecraft's award also grants the advancement's rewards and
        // announces it once it is done.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }
}
