package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * An air con unit that either hangs on a wall or stands on the floor. One design serves
 * both; the {@link #MOUNT} state, chosen at placement, picks which shape is used.
 *
 * <p>Each mount's shape is rotated to all four facings once, at construction.
 */
public final class AcUnitBlock extends FacingFurnitureBlock {

    /**
     * The lowercase constant name is both the saved state value and the key the design's shape is
     * looked up by, so renaming a constant changes both.
     */
    public enum Mounting implements StringRepresentable {
        FLOOR, WALL;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Whether the unit hangs on a wall or stands on the floor. Decides the whole shape. */
    public static final EnumProperty<Mounting> MOUNT = EnumProperty.create("mount", Mounting.class);

    /**
     * Only the design id and the block properties are stored. Decoding looks the design up again
     * by that id.
     */
    public static final MapCodec<AcUnitBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            BlockBehaviour.propertiesCodec()
    ).apply(i, (id, p) -> new AcUnitBlock(FurnitureDesign.get(id), p)));

    /** Per mount, per facing: the design's shape for that mount, rotated to the facing. */
    private final Map<Mounting, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Mounting.class);

    public AcUnitBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // This keeps the superclass's default state and adds FLOOR as the default mount.
        registerDefaultState(defaultBlockState().setValue(MOUNT, Mounting.FLOOR));
        for (Mounting m : Mounting.values()) {
            // The mount name ("floor" or "wall") picks the design's shape. It is built once per
            // mount here, not per placement.
            VoxelShape shape = design.shape(m.getSerializedName(), null, k -> false);
            EnumMap<Direction, VoxelShape> turned = new EnumMap<>(Direction.class);
            // Only the four horizontal facings are filled. getShape relies on FACING never being
            // up or down.
            for (Direction facing : Direction.Plane.HORIZONTAL) turned.put(facing, FurnitureDesign.rotate(shape, facing));
            shapes.put(m, turned);
        }
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(new Property[]{MOUNT});
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This needs the tables to hold every mount and every horizontal facing.
        return shapes.get(state.getValue(MOUNT)).get(state.getValue(FACING));
    }

    // Placing on a wall hangs the unit facing out of it; anything else stands it on the
    // floor facing the placer.
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking a side face hangs the unit facing that face's direction, away from the wall.
        // For example, clicking a wall's north face gives FACING north.
        if (face.getAxis().isHorizontal()) {
            return defaultBlockState().setValue(FACING, face).setValue(MOUNT, Mounting.WALL);
        }
        // On a top or bottom face the unit faces opposite the placer's look, so its front turns
        // toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(MOUNT, Mounting.FLOOR);
    }
}
