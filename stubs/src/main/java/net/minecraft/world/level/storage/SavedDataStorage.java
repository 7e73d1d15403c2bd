// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of a level, one instance per type, read from and written to files under a folder, at
 * namespace/path.dat for a type with id namespace:path: gzipped NBT whose "data" holds the value as its codec writes it.
 */
public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    private final Path folder;

    public SavedDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null) {
            data = read(type);
            if (data != null) {
                cache.put(type, data);
            }
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type, data);
        }
        return data;
    }

    /** Writes every dirty data to its file. */
    public void save() {
        if (folder == null) {
            return;
        }
        cache.forEach((type, data) -> {
            if (data.isDirty()) {
                write(type, data);
                data.setDirty(false);
            }
        });
    }

    /** Writes every dirty data and returns once written. */
    public void saveAndJoin() {
        save();
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        if (folder == null || !Files.isRegularFile(file(type))) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file(type), NbtAccounter.unlimitedHeap());
            return type.codec().parse(NbtOps.INSTANCE, root.get("data")).result().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + type.id(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        try {
            // No DataVersion is written here, and read does no data fixing; the game stamps the
            // version on write and upgrades old files on read.
            CompoundTag root = new CompoundTag();
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
            Files.createDirectories(file(type).getParent());
            NbtIo.writeCompressed(root, file(type));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write saved data " + type.id(), e);
        }
    }
}
