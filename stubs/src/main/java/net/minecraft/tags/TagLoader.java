// Stand-in for the host (net.minecraft.tags): the members the mods call; not the real library.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads the tags of a registry from the data packs, data/NAMESPACE/tags/REGISTRY/NAME.json
 * ({"values": ["id", "#other_tag", {"id": "...", "required": false}]}), and binds each entry's holder
 * to the tags it is in, keeping the tags it had.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static <T> void loadTagsForRegistry(ResourceManager manager, Registry<T> registry) {
        FileToIdConverter lister = FileToIdConverter.json("tags/" + registry.key().identifier().getPath());
        Map<Identifier, List<String>> files = new HashMap<>();
        // One file is read per tag id and the replace field is ignored; the game merges a tag's
        // files from every pack unless one sets replace to true.
        for (Map.Entry<Identifier, Resource> file : lister.listMatchingResources(manager).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> values = new java.util.ArrayList<>();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
                files.put(lister.fileToId(file.getKey()), values);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Map<Holder.Reference<T>, Set<TagKey<T>>> bound = new HashMap<>();
        for (Identifier tag : files.keySet()) {
            TagKey<T> key = TagKey.create(registry.key(), tag);
            for (Identifier member : members(tag, files, new HashSet<>())) {
                // Unknown ids are dropped whether or not they are required, and a missing #tag
                // adds nothing; the game refuses to load a tag with a missing required reference.
                registry.get(member).ifPresent(holder -> bound.computeIfAbsent(holder, h -> new LinkedHashSet<>()).add(key));
            }
        }
        bound.forEach((holder, tags) -> {
            holder.tags().forEach(tags::add);
            holder.bindTags(tags);
        });
    }

    /** The entry ids a tag lists, with those of the tags it names (each tag once). */
    private static Set<Identifier> members(Identifier tag, Map<Identifier, List<String>> files, Set<Identifier> seen) {
        Set<Identifier> members = new LinkedHashSet<>();
        if (!seen.add(tag)) {
            return members;
        }
        for (String value : files.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                members.addAll(members(Identifier.parse(value.substring(1)), files, seen));
            } else {
                members.add(Identifier.parse(value));
            }
        }
        return members;
    }
}
