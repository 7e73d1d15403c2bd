/*
 * Holds the merchant state of every dimension in one saved-data object, keyed by dimension id and
 * always kept in the Overworld's storage, so all dimensions share one file. toTag writes a
 * Dimensions compound with one entry per dimension. fromTag reads it back, clamping the chance,
 * filling in defaults for missing fields and dropping merchant ids that do not parse. The codec
 * routes storage through those two methods. Callers change the Dimension fields directly and must
 * call setDirty for the change to be saved.
 */
package net.mcreator.bleachcraft.merchant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The wandering merchant's state per dimension: the current chance, the last day rolled and
 * the merchant currently present.
 */
public final class WanderingMerchantSavedData extends SavedData {

    public static final String DATA_NAME = "bleachcraft_wandering_merchant";

    /**
     * Converts whatever serialized form storage hands over into NBT and rejects anything that is
     * not a compound. Both directions copy the tag, so the result never shares a tag with the
     * caller.
     */
    private static final Codec<CompoundTag> COMPOUND_CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                Tag converted = dynamic.convert(NbtOps.INSTANCE).getValue();
                return converted instanceof CompoundTag tag
                        ? DataResult.success(tag.copy())
                        : DataResult.error(() -> "Wandering merchant state must be an NBT compound");
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));
    public static final Codec<WanderingMerchantSavedData> CODEC = COMPOUND_CODEC.xmap(
            WanderingMerchantSavedData::fromTag,
            WanderingMerchantSavedData::toTag);
    /**
     * The no-argument constructor builds the empty state used when nothing has been saved yet.
     */
    public static final SavedDataType<WanderingMerchantSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
            WanderingMerchantSavedData::new,
            CODEC);

    /** One dimension's state. */
    public static final class Dimension {
        public double chance = WanderingMerchantRules.BASE_CHANCE;
        /** Last day rolled; {@code Long.MIN_VALUE} means never. */
        public long lastDay = Long.MIN_VALUE;
        public @Nullable UUID merchant;
        /** Game time until which an unloaded merchant still counts as present. */
        public long leaveAt;
    }

    /**
     * Keyed by the dimension id in string form, for example "minecraft:overworld", which is also
     * the key written to NBT.
     */
    private final Map<String, Dimension> dimensions = new HashMap<>();

    /** The data stored in the Overworld, whatever dimension {@code level} is. */
    public static WanderingMerchantSavedData get(ServerLevel level) {
        // Falls back to the given level when the Overworld is not available.
        ServerLevel overworld = level.getServer() == null ? null
                : level.getServer().getLevel(Level.OVERWORLD);
        // computeIfAbsent loads the saved file, or creates empty data when there is none.
        return (overworld == null ? level : overworld).getDataStorage().computeIfAbsent(TYPE);
    }

    public Dimension of(ServerLevel level) {
        // The first lookup of a dimension inserts a default entry at the base chance that has
        // never rolled.
        return dimensions.computeIfAbsent(level.dimension().identifier().toString(),
                k -> new Dimension());
    }

    public CompoundTag toTag() {
        CompoundTag root = new CompoundTag();
        root.putInt("Format", 1);
        CompoundTag all = new CompoundTag();
        dimensions.forEach((id, d) -> {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("Chance", d.chance);
            tag.putLong("LastDay", d.lastDay);
            // LeaveAt is written only together with a merchant; when it is absent, loading gives
            // 0.
            if (d.merchant != null) {
                tag.putString("Merchant", d.merchant.toString());
                tag.putLong("LeaveAt", d.leaveAt);
            }
            all.put(id, tag);
        });
        root.put("Dimensions", all);
        return root;
    }

    public static WanderingMerchantSavedData fromTag(CompoundTag root) {
        WanderingMerchantSavedData data = new WanderingMerchantSavedData();
        CompoundTag all = root.getCompoundOrEmpty("Dimensions");
        for (String id : all.keySet()) {
            CompoundTag tag = all.getCompoundOrEmpty(id);
            Dimension d = new Dimension();
            // The stored chance goes through clamp, so 0.9 loads as 0.75, while 0.1 or NaN loads
            // as 0.25.
            d.chance = WanderingMerchantRules.clamp(tag.getDoubleOr("Chance",
                    WanderingMerchantRules.BASE_CHANCE));
            // A missing LastDay loads as "never", so the next check of that dimension rolls.
            d.lastDay = tag.getLongOr("LastDay", Long.MIN_VALUE);
            String merchant = tag.getStringOr("Merchant", "");
            try {
                // An empty string means no merchant; a malformed id throws and is caught below,
                // which also clears the merchant.
                d.merchant = merchant.isEmpty() ? null : UUID.fromString(merchant);
            } catch (IllegalArgumentException invalid) {
                d.merchant = null;
            }
            d.leaveAt = tag.getLongOr("LeaveAt", 0);
            data.dimensions.put(id, d);
        }
        return data;
    }
}
