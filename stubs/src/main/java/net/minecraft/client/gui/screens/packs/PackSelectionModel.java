// Stand-in for the host (net.minecraft.client.gui.screens.packs): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;

/** The packs of the pack screen: selected (in order) and available; commit hands the selection on. */
public class PackSelectionModel {
    private final List<Entry> selected = new ArrayList<>();
    private final List<Entry> unselected = new ArrayList<>();
    private final Consumer<List<String>> output;

    public PackSelectionModel(Consumer<Entry> onListChanged, java.util.function.Function<net.minecraft.server.packs.repository.Pack, net.minecraft.resources.Identifier> iconGetter,
            net.minecraft.server.packs.repository.PackRepository repository, Consumer<net.minecraft.server.packs.repository.PackRepository> output) {
        List<String> selectedIds = new ArrayList<>(repository.getSelectedIds());
        // The ids are dropped, so commit passes the repository on with its selection unchanged,
        // while Minecraft sets the repository's selected packs first.
        this.output = ids -> output.accept(repository);
        for (String id : selectedIds) selected.add(new Entry(id));
        for (String id : repository.getAvailableIds()) if (!selectedIds.contains(id)) unselected.add(new Entry(id));
    }

    public Stream<Entry> getSelected() { return List.copyOf(selected).stream(); }

    public Stream<Entry> getUnselected() { return List.copyOf(unselected).stream(); }

    public void commit() { output.accept(selected.stream().map(Entry::getId).toList()); }

    /** Whether a pack fits this game version. */
    public enum Compatibility {
        COMPATIBLE;

        public boolean isCompatible() { return true; }
        public Component getDescription() { return Component.empty(); }
        public Component getConfirmation() { return Component.empty(); }
    }

    /** One pack of the screen. */
    public class Entry {
        private final String id;

        Entry(String id) { this.id = id; }

        public String getId() { return id; }
        public Component getTitle() { return Component.literal(id); }
        public Component getDescription() { return Component.empty(); }
        public Component getExtendedDescription() { return Component.empty(); }
        public Compatibility getCompatibility() { return Compatibility.COMPATIBLE; }
        public boolean isRequired() { return false; }
        public boolean isSelected() { return selected.contains(this); }
        public boolean canUnselect() { return isSelected() && !isRequired(); }
        public boolean canMoveUp() { return isSelected() && selected.indexOf(this) > 0; }
        public boolean canMoveDown() { return isSelected() && selected.indexOf(this) < selected.size() - 1; }

        public void select() {
            if (unselected.remove(this)) selected.add(0, this);
        }

        public void unselect() {
            if (selected.remove(this)) unselected.add(0, this);
        }

        public void moveUp() {
            int at = selected.indexOf(this);
            if (at > 0) selected.add(at - 1, selected.remove(at));
        }

        public void moveDown() {
            int at = selected.indexOf(this);
            if (at >= 0 && at < selected.size() - 1) selected.add(at + 1, selected.remove(at));
        }
    }
}
