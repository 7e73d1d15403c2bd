// Stand-in for the host (net.minecraft.network.syncher): the members the mods call; not the real library.
package net.minecraft.network.syncher;

import java.util.List;

/** Something with synced data (an entity), told when a value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
