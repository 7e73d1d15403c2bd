/*
 * Facing furniture block that opens its map screen when used without sneaking. A sneaking
 * secondary use defers to the parent's behaviour. The screen is opened only when both the level
 * and the player are server-side.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A table that opens its map when used.  With secondary use it falls back to
 * the behaviour of any other {@link FacingFurnitureBlock}.
 */
public final class MapTableBlock extends FacingFurnitureBlock {
    /**
     * Identifier of the map table.
     */
    public static final String ID = "seireitei_map_table";

    /**
     * Rebuilds the table from its design id and block properties.
     */
    public static final MapCodec<MapTableBlock> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            propertiesCodec()).apply(i, (id, p) -> new MapTableBlock(FurnitureDesign.get(id), p)));

    public MapTableBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MAP_CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Secondary use returns whatever the parent does, so this branch never opens the map.
        if (player.isSecondaryUseActive()) {
            return super.useWithoutItem(state, level, pos, player, hit);
        }
        // On the client, or with a player that is not a server player, nothing opens, but the use
        // still counts as a success.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            MapTables.open(sp, server, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
