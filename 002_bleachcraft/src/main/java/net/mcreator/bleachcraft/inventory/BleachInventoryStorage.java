/*
 * Persists a player's inventory data as an NBT compound under "bc_inv_data" in the player's
 * persistent data, and keeps a JSON copy per player under the world folder. Light reads parse only
 * the wardrobe data and the weapon slots asked for, and fall back to the full loadOrCreate when
 * the NBT is empty or the wardrobe needs correcting. loadOrCreate trusts NBT that has content and
 * restores from the JSON copy only when it has none. Every write puts NBT first and then derives
 * the JSON from that same encoded tag.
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
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Bleach 库存持久化。
 *
 * <p>NBT 为主存储（持久化在玩家存档），JSON 镜像作为备份，在 NBT 无有效内容时用于恢复。
 */
public final class BleachInventoryStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Maps each player to the exact Tag object for which the JSON copy was last checked.
     * loadOrCreate compares with == so that a replaced tag triggers a fresh check. Weak keys let
     * entries vanish with the player, and the synchronized wrapper guards concurrent access.
     */
    private static final Map<ServerPlayer, Tag> MIRROR_CHECKED_FOR = Collections.synchronizedMap(new WeakHashMap<>());

    private BleachInventoryStorage() {
    }

    /**
     * 读取武器槽物品副本（投影读取，NBT 可用时不触发全量加载）。
     */
    public static ItemStack readWeapon(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty("bc_inv_data");
        // Passing includeWeapon=true and includeOffhand=false decodes only the main-hand stack.
        // The copy keeps callers from editing the stack held by the data object.
        return readProjectionOrLoad(root, player.registryAccess(), true, false, () -> loadOrCreate(player))
                .getWeaponSlot().copy();
    }

    /**
     * Returns a detached offhand weapon copy without forcing a full inventory load.
     */
    public static ItemStack readOffhandWeapon(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty("bc_inv_data");
        // The four-argument overload sets includeWeapon=false, so a light read decodes only the
        // offhand stack and leaves the main-hand slot unread.
        return readProjectionOrLoad(root, player.registryAccess(), true, () -> loadOrCreate(player))
                .getOffhandWeaponSlot().copy();
    }

    /**
     * Returns detached main-hand and offhand weapon copies without forcing a full inventory load.
     */
    public static WeaponSlots readWeapons(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty("bc_inv_data");
        return readWeaponsOrLoad(root, player.registryAccess(), () -> loadOrCreate(player));
    }

    public record WeaponSlots(ItemStack weapon, ItemStack offhand) {
        /**
         * The compact constructor copies both stacks, so a WeaponSlots value never shares stacks
         * with the data it was built from, even when the full loader returns live data. Both
         * arguments must be non-null.
         */
        public WeaponSlots {
            weapon = weapon.copy();
            offhand = offhand.copy();
        }
    }

    /**
     * {@link #readWeapons(ServerPlayer)} 的实现，加载回调由调用方传入。
     *
     * @param root           玩家 PersistentData 里的 {@code bc_inv_data} 复合标签
     * @param registries     注册表查询（用于解码物品）
     * @param fullLoader     投影不可用时触发的全量加载回调
     * @return 一份主手 + 副手 ItemStack 副本
     */
    static WeaponSlots readWeaponsOrLoad(CompoundTag root, HolderLookup.Provider registries,
                                          Supplier<BleachInventoryData> fullLoader) {
        // Passing both flags as true picks the branch that decodes both slots through one
        // weaponsFromNbt call.
        BleachInventoryData projection = readProjectionOrLoad(root, registries, true, true, fullLoader);
        return new WeaponSlots(projection.getWeaponSlot(), projection.getOffhandWeaponSlot());
    }

    /**
     * 读取不含武器槽的投影（用于虚拟物品数据）。
     */
    static BleachInventoryData readVirtualItemsProjection(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty("bc_inv_data");
        // With includeOffhand=false, the four-argument overload requests neither weapon slot, so
        // only the wardrobe data is parsed.
        return readProjectionOrLoad(root, player.registryAccess(), false, () -> loadOrCreate(player));
    }

    /**
     * 投影读取包装器：
     * <ul>
     *   <li>若 root 有有效内容且无需修正 → 只解析外观数据及所需武器槽，返回投影；</li>
     *   <li>否则 → 交给 {@code fullLoader} 走完整加载。</li>
     * </ul>
     */
    static BleachInventoryData readProjectionOrLoad(CompoundTag root,
                                                     HolderLookup.Provider registries,
                                                     boolean includeOffhand,
                                                     Supplier<BleachInventoryData> fullLoader) {
        return readProjectionOrLoad(root, registries, false, includeOffhand, fullLoader);
    }

    static BleachInventoryData readProjectionOrLoad(CompoundTag root,
                                                     HolderLookup.Provider registries,
                                                     boolean includeWeapon,
                                                     boolean includeOffhand,
                                                     Supplier<BleachInventoryData> fullLoader) {
        // An empty or meaningless tag goes straight to the full loader, which may restore data
        // from the JSON copy.
        if (!BleachInventoryData.hasMeaningfulNbtPayload(root)) {
            return fullLoader.get();
        }
        BleachInventoryData projection = BleachInventoryData.wardrobeFromNbt(root);
        // A true result means the wardrobe data needed correcting. The light copy is then dropped,
        // and the full load re-runs the correction and writes the result back, so the stored NBT
        // is fixed too.
        if (BleachInventoryService.reconcileWardrobeData(projection)) {
            return fullLoader.get();
        }
        // For example, includeWeapon=true with includeOffhand=false takes the middle branch. Any
        // slot that is not requested keeps whatever wardrobeFromNbt left in it.
        if (includeWeapon && includeOffhand) {
            BleachInventoryData.WeaponSlots weapons = BleachInventoryData.weaponsFromNbt(root, registries);
            projection.setWeaponSlot(weapons.weapon());
            projection.setOffhandWeaponSlot(weapons.offhand());
        } else if (includeWeapon) {
            projection.setWeaponSlot(BleachInventoryData.weaponFromNbt(root, registries));
        } else if (includeOffhand) {
            projection.setOffhandWeaponSlot(BleachInventoryData.offhandFromNbt(root, registries));
        }
        return projection;
    }

    public static BleachInventoryData loadOrCreate(ServerPlayer player) {
        CompoundTag playerTag = player.getPersistentData();
        CompoundTag invTag = playerTag.getCompoundOrEmpty("bc_inv_data");
        // The full NBT is decoded even when empty, because that result is the fallback returned
        // when no JSON copy is restored.
        BleachInventoryData fromNbt = BleachInventoryData.fromNbt(invTag, player.registryAccess());
        // NBT 有有效内容时以其为准；若外观数据被修正则回写并同步
        if (BleachInventoryData.hasMeaningfulNbtPayload(invTag)) {
            // NBT is written before the JSON copy because the copy is built from the returned
            // encoded tag. Appearance sync and HP recalculation then follow the corrected data.
            if (BleachInventoryService.reconcileWardrobeData(fromNbt)) {
                CompoundTag encoded = writeToPersistent(player, fromNbt);
                saveJsonMirror(player, fromNbt, encoded);
                BleachInventoryService.syncWardrobeAppearance(player, fromNbt);
                ReiHealthHandler.applyHpFromRei(player, false);
            }
            return fromNbt;
        }
        // NBT 无有效内容时尝试从 JSON 镜像恢复；同一个 NBT 标签只检查一次镜像
        Tag current = playerTag.get("bc_inv_data");
        // A null current tag always forces a read of the file. If the tag is the same object
        // recorded earlier, the read is skipped. For example, the first call with an empty tag
        // reads the file, finds nothing, and records the tag, so a second call with that tag does
        // no file read.
        BleachInventoryData fromJson = current != null && MIRROR_CHECKED_FOR.get(player) == current
                ? null : loadJsonMirror(player);
        if (fromJson != null && !fromJson.isPayloadEmpty()) {
            // The reconcile result is ignored here, because the restored data is written back
            // whether or not it changed.
            BleachInventoryService.reconcileWardrobeData(fromJson);
            CompoundTag encoded = writeToPersistent(player, fromJson);
            saveJsonMirror(player, fromJson, encoded);
            BleachInventoryService.syncWardrobeAppearance(player, fromJson);
            ReiHealthHandler.applyHpFromRei(player, false);
            return fromJson;
        }
        // A default tag is created only when the key is missing; an existing empty tag is left as
        // it is.
        if (!playerTag.contains("bc_inv_data")) {
            writeToPersistent(player, fromNbt);
        }
        // The tag is recorded after the possible write above, so the object stored here is the one
        // the next call's get returns.
        MIRROR_CHECKED_FOR.put(player, playerTag.get("bc_inv_data"));
        return fromNbt;
    }

    /**
     * A null player or null data is a silent no-op. Otherwise NBT is written before the JSON copy,
     * which reuses the encoded tag.
     */
    public static void save(ServerPlayer player, BleachInventoryData data) {
        if (player == null || data == null) {
            return;
        }
        CompoundTag encoded = writeToPersistent(player, data);
        saveJsonMirror(player, data, encoded);
    }

    public static void copyForClone(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) {
            return;
        }
        // loadOrCreate may itself write a correction back to the original player before the data
        // is copied. The clone then gets both NBT and the JSON copy through save, followed by an
        // appearance sync.
        BleachInventoryData data = loadOrCreate(original);
        BleachInventoryService.reconcileWardrobeData(data);
        save(clone, data);
        BleachInventoryService.syncWardrobeAppearance(clone, data);
    }

    private static CompoundTag writeToPersistent(ServerPlayer player, BleachInventoryData data) {
        CompoundTag encoded = data.toNbt(player.registryAccess());
        player.getPersistentData().put("bc_inv_data", encoded);
        return encoded;
    }

    /**
     * Returns null for a missing file, for a root that is not a JSON object, or after any
     * exception while reading or decoding; the exception is logged.
     */
    private static BleachInventoryData loadJsonMirror(ServerPlayer player) {
        File file = getMirrorFile(player);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject()) {
                return null;
            }
            return BleachInventoryData.fromJson(root.getAsJsonObject(), player.registryAccess());
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("[BleachInventory] Failed reading JSON mirror for {}: {}", player.getUUID(), e.getMessage());
            return null;
        }
    }

    private static void saveJsonMirror(ServerPlayer player, BleachInventoryData data, CompoundTag encoded) {
        File file = getMirrorFile(player);
        File dir = file.getParentFile();
        // If the directory cannot be created, nothing is written, and the NBT already saved stays
        // the only updated copy.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            BleachcraftMod.LOGGER.warn("[BleachInventory] Failed to create mirror dir: {}", dir.getAbsolutePath());
            return;
        }

        // 由已编码的 NBT 生成 JSON 镜像，先写临时文件再替换目标文件
        JsonObject root = data.jsonMirrorFromEncoded(encoded);
        // The temporary file sits in the same directory as the target. A failed write below
        // therefore returns before the move and leaves the previous JSON copy untouched.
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
            // The atomic move is tried first. If it throws an IOException, such as when the file
            // system does not support atomic moves, a plain replacing move is tried, and its
            // failure goes to the caller.
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static File getMirrorFile(ServerPlayer player) {
        UUID uuid = player.getUUID();
        File worldDir = player.level().getServer().getWorldPath(LevelResource.ROOT).toFile();
        // This resolves to <world>/serverconfig/bleachcraft/playerdata/<uuid>.json, one file per
        // player UUID.
        File serverconfigDir = new File(new File(new File(worldDir, "serverconfig"), "bleachcraft"), "playerdata");
        return new File(serverconfigDir, uuid + ".json");
    }
}
