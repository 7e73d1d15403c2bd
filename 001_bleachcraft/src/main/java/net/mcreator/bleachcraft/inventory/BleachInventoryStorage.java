/*
 * Keeps each player's inventory data in two places: the "bc_inv_data" compound in the player's
 * persistent NBT, and a pretty-printed JSON mirror under the world folder. loadOrCreate reads the
 * NBT first and falls back to the mirror only when the NBT has no meaningful payload. Whichever
 * source wins is written back to both stores before wardrobe appearance and health are synced.
 * save and copyForClone write through the same private helpers. MIRROR_CHECKED_FOR remembers, per
 * player, which empty tag was already checked against the file.
 */
package net.mcreator.bleachcraft.inventory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class BleachInventoryStorage {
    /**
     * One shared Gson for writing mirrors. Pretty printing keeps the files readable, and disabled
     * HTML escaping writes characters such as < and = literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Maps a player to the exact Tag object stored when the mirror last gave nothing; loadOrCreate
     * compares it by identity. Weak keys let entries drop once a player object is no longer
     * referenced, and the synchronized wrapper guards each single get or put.
     */
    private static final Map<ServerPlayer, Tag> MIRROR_CHECKED_FOR = Collections.synchronizedMap(new WeakHashMap<>());

    private BleachInventoryStorage() {
    }

    public static BleachInventoryData loadOrCreate(ServerPlayer player) {
        CompoundTag playerTag = player.getPersistentData();
        CompoundTag invTag = playerTag.getCompoundOrEmpty("bc_inv_data");
        BleachInventoryData fromNbt = BleachInventoryData.fromNbt(invTag, player.registryAccess());

        // Prefer current persistent data if it has real payload.
        if (BleachInventoryData.hasMeaningfulNbtPayload(invTag)) {
            // Persist and resync only when reconciliation changed the wardrobe data.
            if (BleachInventoryService.reconcileWardrobeData(fromNbt)) {
                writeToPersistent(player, fromNbt);
                saveJsonMirror(player, fromNbt);
                BleachInventoryService.syncWardrobeAppearance(player, fromNbt);
                ReiHealthHandler.applyHpFromRei(player, false);
            }
            // Returned even when reconciliation changed nothing, in which case neither store is
            // rewritten.
            return fromNbt;
        }

        // If persistent is empty, hydrate from the serverconfig JSON mirror.
        // Skip reading the JSON file again while the persistent tag is unchanged and still empty.
        Tag current = playerTag.get("bc_inv_data");
        BleachInventoryData fromJson =
                (current != null && MIRROR_CHECKED_FOR.get(player) == current) ? null : loadJsonMirror(player);
        if (fromJson != null && !fromJson.isPayloadEmpty()) {
            // Its result is ignored because this path writes both stores either way.
            BleachInventoryService.reconcileWardrobeData(fromJson);
            writeToPersistent(player, fromJson);
            saveJsonMirror(player, fromJson);
            BleachInventoryService.syncWardrobeAppearance(player, fromJson);
            ReiHealthHandler.applyHpFromRei(player, false);
            return fromJson;
        }

        // Write the empty default only when no tag exists yet.
        if (!playerTag.contains("bc_inv_data")) {
            writeToPersistent(player, fromNbt);
        }

        // Read after the possible write so the recorded object is the one now stored.
        MIRROR_CHECKED_FOR.put(player, playerTag.get("bc_inv_data"));

        return fromNbt;
    }

    /**
     * Does nothing on a null player or null data. Otherwise it writes NBT first, then the mirror,
     * whose failures are only logged.
     */
    public static void save(ServerPlayer player, BleachInventoryData data) {
        if (player == null || data == null) return;

        writeToPersistent(player, data);
        saveJsonMirror(player, data);
    }

    public static void copyForClone(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;

        // Loading may itself rewrite the original's stores. The data is then reconciled again and
        // written under the clone, whose mirror file follows the clone's UUID.
        BleachInventoryData data = loadOrCreate(original);
        BleachInventoryService.reconcileWardrobeData(data);
        save(clone, data);
        BleachInventoryService.syncWardrobeAppearance(clone, data);
    }

    private static void writeToPersistent(ServerPlayer player, BleachInventoryData data) {
        player.getPersistentData().put("bc_inv_data", data.toNbt(player.registryAccess()));
    }

    /**
     * Returns null for a missing file, a root that is not a JSON object, or any exception, which
     * is logged with the player's UUID.
     */
    private static BleachInventoryData loadJsonMirror(ServerPlayer player) {
        File file = getMirrorFile(player);
        if (!file.exists()) return null;

        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject()) return null;
            return BleachInventoryData.fromJson(root.getAsJsonObject(), player.registryAccess());
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("[BleachInventory] Failed reading JSON mirror for {}: {}", player.getUUID(), e.getMessage());
            return null;
        }
    }

    private static void saveJsonMirror(ServerPlayer player, BleachInventoryData data) {
        File file = getMirrorFile(player);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                BleachcraftMod.LOGGER.warn("[BleachInventory] Failed to create mirror dir: {}", dir.getAbsolutePath());
                return;
            }
        }

        JsonObject root = data.toJson(player.registryAccess());
        // Writing to a sibling .tmp file first means a failed write returns before the move and
        // leaves the previous mirror file intact.
        File tempFile = new File(dir, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("[BleachInventory] Failed writing JSON mirror for {}: {}", player.getUUID(), e.getMessage());
            return;
        }

        try {
            moveReplacing(tempFile, file);
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("[BleachInventory] Failed finalizing JSON mirror for {}: {}", player.getUUID(), e.getMessage());
        }
    }

    private static void moveReplacing(File tempFile, File file) throws IOException {
        try {
            // Tries an atomic replace first; if that throws, a plain replacing move follows, and
            // an IOException from it reaches the caller's catch.
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static File getMirrorFile(ServerPlayer player) {
        UUID uuid = player.getUUID();
        File worldDir = player.level().getServer().getWorldPath(LevelResource.ROOT).toFile();
        // The path is world/serverconfig/bleachcraft/playerdata/<uuid>.json, one file per player
        // UUID.
        File serverconfigDir = new File(new File(new File(worldDir, "serverconfig"), "bleachcraft"), "playerdata");
        return new File(serverconfigDir, uuid.toString() + ".json");
    }
}
