// Stand-in for the host (net.neoforged.neoforge.event.level): the members the mods call; not the real library.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An event about a level. */
public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /** Posted when a level is loaded. */
    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    /** Posted when a level is unloaded. */
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }

    /** Posted with the mobs that may spawn at a place; listeners may change the list, and cancelled none spawn. */
    public static class PotentialSpawns extends LevelEvent implements ICancellableEvent {
        private final List<Weighted<MobSpawnSettings.SpawnerData>> spawnerDataList;

        public PotentialSpawns(LevelAccessor level, List<Weighted<MobSpawnSettings.SpawnerData>> spawnerDataList) {
            super(level);
            this.spawnerDataList = spawnerDataList;
        }

        public List<Weighted<MobSpawnSettings.SpawnerData>> getSpawnerDataList() {
            return spawnerDataList;
        }
    }
}
