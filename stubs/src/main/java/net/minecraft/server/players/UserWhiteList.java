// Stand-in for the host (net.minecraft.server.players): the members the mods call; not the real library.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The players let onto the server, by id, kept in a JSON file of {uuid, name} entries. */
public class UserWhiteList {
    private final Path file;
    private final Map<UUID, UserWhiteListEntry> entries = new LinkedHashMap<>();

    /** Reads the file when it is there; an unreadable one leaves the list empty. */
    public UserWhiteList(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                for (JsonElement element : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject entry = element.getAsJsonObject();
                    add(new UserWhiteListEntry(new NameAndId(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString())));
                }
            } catch (IOException | RuntimeException e) {
                entries.clear();
            }
        }
    }

    /**
     * Unlike the game's list, which saves its file after each add and remove, add and remove here
     * only change the map; the file is written only by save.
     */
    public void add(UserWhiteListEntry entry) { entries.put(entry.getUser().id(), entry); }
    public boolean remove(NameAndId user) { return entries.remove(user.id()) != null; }
    public boolean isWhiteListed(NameAndId user) { return entries.containsKey(user.id()); }

    public void save() throws IOException {
        JsonArray out = new JsonArray();
        for (UserWhiteListEntry entry : entries.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("uuid", entry.getUser().id().toString());
            json.addProperty("name", entry.getUser().name());
            out.add(json);
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }
}
