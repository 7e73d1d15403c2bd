// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelSummary;

/** The saved worlds of the world screen (folders under saves/), newest first. */
public class WorldSelectionList {
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

    private final SelectWorldScreen screen;
    private final Minecraft minecraft;
    private final List<Entry> children = new ArrayList<>();
    private List<LevelSummary> currentlyDisplayedLevels;
    private WorldListEntry selected;

    public WorldSelectionList(SelectWorldScreen screen, Minecraft minecraft) {
        this.screen = screen;
        this.minecraft = minecraft;
        handleNewLevels(pollLevelsIgnoreErrors());
    }

    private List<LevelSummary> pollLevelsIgnoreErrors() {
        List<LevelSummary> levels = new ArrayList<>();
        File[] folders = new File(minecraft.gameDirectory, "saves").listFiles(File::isDirectory);
        if (folders != null)
            for (File folder : folders) {
                File icon = new File(folder, "icon.png");
                // Here the name and last-played time come from the folder itself, while the game
                // reads them from each world's level.dat.
                levels.add(new LevelSummary(folder.getName(), folder.getName(), folder.lastModified(), icon.isFile() ? icon.toPath() : null, false));
            }
        levels.sort((a, b) -> Long.compare(b.getLastPlayed(), a.getLastPlayed()));
        return levels;
    }

    private void handleNewLevels(List<LevelSummary> levels) {
        currentlyDisplayedLevels = levels;
        children.clear();
        for (LevelSummary level : levels) children.add(new WorldListEntry(level));
    }

    public List<Entry> children() { return children; }

    public void setSelected(WorldListEntry entry) { this.selected = entry; }

    public void returnToScreen() { minecraft.gui.setScreen(screen); }

    /** A row of the list. */
    public abstract static class Entry {
    }

    /** The row shown while the worlds are read; the stand-in reads them at once, so it never shows. */
    public static final class LoadingHeader extends Entry {
    }

    /** One saved world. */
    public class WorldListEntry extends Entry {
        private final LevelSummary summary;

        WorldListEntry(LevelSummary summary) { this.summary = summary; }

        public LevelSummary getLevelSummary() { return summary; }
        public String getLevelName() { return summary.getLevelName(); }
        public void joinWorld() { minecraft.createWorldOpenFlows().openWorld(summary.getLevelId(), WorldSelectionList.this::returnToScreen); }
        /**
         * Only prints here, while the game opens the world's edit screen.
         */
        public void editWorld() { System.out.println("[client] editing world " + summary.getLevelId() + " needs the game's world tools"); }
        /**
         * Only prints here, while the game reopens world creation with this world's settings.
         */
        public void recreateWorld() { System.out.println("[client] recreating world " + summary.getLevelId() + " needs the game's world tools"); }

        /** Deletes the world folder and lists the worlds again. */
        public void deleteWorld() {
            // Deletes at once in this stub, while the game first asks the player to confirm.
            deleteRecursively(new File(new File(minecraft.gameDirectory, "saves"), summary.getLevelId()));
            handleNewLevels(pollLevelsIgnoreErrors());
        }

        private static void deleteRecursively(File file) {
            File[] inner = file.listFiles();
            if (inner != null) for (File child : inner) deleteRecursively(child);
            file.delete();
        }
    }
}
