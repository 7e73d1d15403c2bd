// Stand-in for the host (net.minecraft.world.level.saveddata): the members the mods call; not the real library.
package net.minecraft.world.level.saveddata;

/** Data a level keeps and saves, marked dirty when it changes. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
