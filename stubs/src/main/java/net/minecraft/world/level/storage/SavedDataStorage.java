// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of a level, one instance per type, read from and written to JSON files (through each type's codec)
 * under a folder, or kept in memory only when there is no folder.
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
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        if (folder == null || !Files.isRegularFile(file(type))) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file(type), StandardCharsets.UTF_8));
            return type.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + type.id(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        try {
            JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, (T) data).getOrThrow();
            Files.createDirectories(file(type).getParent());
            Files.writeString(file(type), json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write saved data " + type.id(), e);
        }
    }
}
