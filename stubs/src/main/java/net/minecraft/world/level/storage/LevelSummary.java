// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.network.chat.Component;

/** What the world list shows of a saved world: its folder, name, when it was last played and its icon. */
public class LevelSummary {
    public static final Component PLAY_WORLD = Component.translatable("selectWorld.select");
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final Path icon;
    private final boolean locked;

    public LevelSummary(String levelId, String levelName, long lastPlayed, Path icon, boolean locked) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.icon = icon;
        this.locked = locked;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public Path getIcon() {
        return icon;
    }

    public boolean isLocked() {
        return locked;
    }

    /** A world of the stand-in's own version: always compatible, never a downgrade, never needing a fix. */
    public boolean isCompatible() {
        return true;
    }

    public boolean isDowngrade() {
        return false;
    }

    public boolean requiresFileFixing() {
        return false;
    }

    public Component getWorldVersionName() {
        return Component.literal("stand-in");
    }

    public Component getInfo() {
        // The game's info line also gives the game mode, cheats and version; here it is only the
        // folder name or a locked notice.
        return locked ? Component.translatable("selectWorld.locked") : Component.literal(levelId);
    }

    public boolean primaryActionActive() {
        return !locked;
    }

    public Component primaryActionMessage() {
        return PLAY_WORLD;
    }

    public boolean canEdit() {
        return !locked;
    }

    public boolean canDelete() {
        return !locked;
    }

    public boolean canRecreate() {
        return !locked;
    }
}
