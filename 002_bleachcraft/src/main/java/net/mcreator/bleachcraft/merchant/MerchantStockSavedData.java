/*
 * Keeps merchant purchase counts in one SavedData instance whose MerchantRules.Store is read and
 * changed in place by MerchantService and MerchantRules. When a server is reachable, get resolves
 * the overworld's storage, so every level shares one store. Saving and loading go through CODEC:
 * toTag prunes the store and then flattens it into an Owners, merchant, record compound, and
 * fromTag rebuilds the nested maps from that same shape.
 */
package net.mcreator.bleachcraft.merchant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Bought-counts per owner and merchant, stored in the overworld's saved
 * data.
 */
public final class MerchantStockSavedData extends SavedData {

    public static final String DATA_NAME = "bleachcraft_merchant_stock";

    /**
     * Bridges the Dynamic-based codec API to plain NBT. Any input is converted with NbtOps and
     * must come out as a compound, or decoding returns an error result. Both directions copy the
     * compound, so the tag handed over does not share its tree with the caller's.
     */
    private static final Codec<CompoundTag> COMPOUND_CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                Tag converted = dynamic.convert(NbtOps.INSTANCE).getValue();
                return converted instanceof CompoundTag compound
                        ? DataResult.success(compound.copy())
                        : DataResult.error(() -> "Merchant stock must be an NBT compound");
            },
            compound -> new Dynamic<>(NbtOps.INSTANCE, compound.copy()));

    /**
     * Decoding calls fromTag and encoding calls toTag, so every save through this codec prunes the
     * store first.
     */
    public static final Codec<MerchantStockSavedData> CODEC = COMPOUND_CODEC.xmap(
            MerchantStockSavedData::fromTag,
            MerchantStockSavedData::toTag);

    /**
     * The constructor supplies an empty store when no saved file exists yet; CODEC is used when
     * one does.
     */
    public static final SavedDataType<MerchantStockSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
            MerchantStockSavedData::new,
            CODEC);

    /**
     * Never replaced. Callers change it in place and must call setDirty afterwards for the change
     * to be saved, as MerchantService.request does after an OK purchase.
     */
    private final MerchantRules.Store store = new MerchantRules.Store();

    public MerchantRules.Store store() {
        return store;
    }

    public static MerchantStockSavedData get(ServerLevel level) {
        // Falls back to the given level only when it has no server or the overworld is not loaded.
        ServerLevel overworld = level.getServer() == null
                ? null : level.getServer().getLevel(Level.OVERWORLD);
        return (overworld == null ? level : overworld)
                .getDataStorage().computeIfAbsent(TYPE);
    }

    public CompoundTag toTag() {
        // Prune stale records before saving.
        store.prune(MerchantRules.epochDay(System.currentTimeMillis(),
                           BleachServerConfig.merchantRefillZone())
                + MerchantService.dayShift());
        CompoundTag root = new CompoundTag();
        root.putInt("Format", 1);
        CompoundTag owners = new CompoundTag();
        // Example layout: owner A, merchant m, count key r bought twice on day d gives Owners.A.m
        // = {Day: d, Bought: {r: 2}, Ever: {...}}.
        for (Map.Entry<String, Map<String, MerchantRules.StockRecord>> o : store.owners.entrySet()) {
            CompoundTag merchants = new CompoundTag();
            for (Map.Entry<String, MerchantRules.StockRecord> m : o.getValue().entrySet()) {
                CompoundTag rec = new CompoundTag();
                rec.putLong("Day", m.getValue().day);
                rec.put("Bought", counts(m.getValue().bought));
                rec.put("Ever", counts(m.getValue().ever));
                merchants.put(m.getKey(), rec);
            }
            owners.put(o.getKey(), merchants);
        }
        root.put("Owners", owners);
        return root;
    }

    private static CompoundTag counts(Map<String, Integer> counts) {
        CompoundTag tag = new CompoundTag();
        // Writes every entry as stored, zeros included; readCounts drops them again on load.
        counts.forEach(tag::putInt);
        return tag;
    }

    private static void readCounts(CompoundTag tag, Map<String, Integer> into) {
        for (String key : tag.keySet()) {
            // A missing or non-integer entry reads as 0, and only positive counts are kept, so {a:
            // 3, b: 0, c: -1} loads as {a: 3}.
            int n = tag.getIntOr(key, 0);
            if (n > 0) {
                into.put(key, n);
            }
        }
    }

    public static MerchantStockSavedData fromTag(CompoundTag root) {
        MerchantStockSavedData data = new MerchantStockSavedData();
        CompoundTag owners = root.getCompoundOrEmpty("Owners");
        for (String owner : owners.keySet()) {
            CompoundTag merchants = owners.getCompoundOrEmpty(owner);
            for (String merchantId : merchants.keySet()) {
                CompoundTag rec = merchants.getCompoundOrEmpty(merchantId);
                MerchantRules.StockRecord record =
                        new MerchantRules.StockRecord(rec.getLongOr("Day", 0L));
                readCounts(rec.getCompoundOrEmpty("Bought"), record.bought);
                readCounts(rec.getCompoundOrEmpty("Ever"), record.ever);
                // Owner maps are created only when a merchant entry is read, so an owner with an
                // empty merchant compound leaves no entry.
                data.store.owners.computeIfAbsent(owner, k -> new HashMap<>())
                        .put(merchantId, record);
            }
        }
        return data;
    }
}
