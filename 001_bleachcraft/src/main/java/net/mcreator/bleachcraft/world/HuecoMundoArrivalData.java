/*
 * Saves, per level, the last column where players arrived in Hueco Mundo, keeping only X and Z
 * with Y forced to 0. The codec stores an optional "column" field, and an empty value means no
 * column is remembered.
 */
package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class HuecoMundoArrivalData extends SavedData {
    public static final Codec<HuecoMundoArrivalData> CODEC = BlockPos.CODEC
            .optionalFieldOf("column")
            .xmap(HuecoMundoArrivalData::new, data -> data.column)
            .codec();
    public static final SavedDataType<HuecoMundoArrivalData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "hueco_mundo_arrival"),
            () -> new HuecoMundoArrivalData(Optional.empty()), CODEC);

    private Optional<BlockPos> column;

    private HuecoMundoArrivalData(Optional<BlockPos> column) {
        // Normalizing in the constructor also drops any Y that comes back when the data is
        // decoded.
        this.column = normalize(column);
    }

    public Optional<BlockPos> column() {
        return column;
    }

    public void remember(Optional<BlockPos> next) {
        next = normalize(next);
        // setDirty is called only on a real change, so remembering the same column again does not
        // mark the data for saving.
        if (!column.equals(next)) {
            column = next;
            setDirty();
        }
    }

    private static Optional<BlockPos> normalize(Optional<BlockPos> value) {
        return value.map(pos -> new BlockPos(pos.getX(), 0, pos.getZ()));
    }

    public static HuecoMundoArrivalData get(ServerLevel level) {
        // Returns the stored instance, or creates an empty one through TYPE's factory.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }
}
