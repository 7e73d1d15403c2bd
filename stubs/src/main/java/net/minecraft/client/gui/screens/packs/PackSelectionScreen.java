// Stand-in for the host (net.minecraft.client.gui.screens.packs): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/** Choosing resource or data packs; the mod reads its model and folder by field name. */
public class PackSelectionScreen extends Screen {
    private final PackSelectionModel model;
    private final Path packDir;

    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir, Component title) {
        super(title);
        this.packDir = packDir;
        this.model = new PackSelectionModel(entry -> { }, pack -> null, repository, output);
    }

    @Override
    public void onClose() {
        model.commit();
        super.onClose();
    }
}
