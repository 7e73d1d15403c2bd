// Stand-in for the host (net.minecraft.world.level.levelgen.structure.templatesystem): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/** Reads structure templates from the class path, at data/<namespace>/structure/<path>.nbt, once each. */
public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> templates = new HashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(Identifier id) {
        String path = "/data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream stream = StructureTemplateManager.class.getResourceAsStream(path)) {
            return stream == null ? Optional.empty() : Optional.of(new StructureTemplate(NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            // A read failure throws in this stub, where Minecraft's manager logs the error and
            // gives an empty result.
            throw new UncheckedIOException("Could not read structure " + id, e);
        }
    }
}
