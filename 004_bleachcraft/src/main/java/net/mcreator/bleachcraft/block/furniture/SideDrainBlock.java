/*
 * Defines a full-cube drain block that adds a two-value lid state on top of the state its
 * furniture superclass defines, and saves the block by its design id. The lid property is added in
 * createBlockStateDefinition, which Minecraft runs during the superclass constructor, so by the
 * time this constructor continues the property exists and can be given its default of grate.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Roadside drain with a grate or concrete lid. Aligned to an axis and always a full block.
 */
public final class SideDrainBlock extends AxisFurnitureBlock {
	public static final EnumProperty<Lid> LID = EnumProperty.create("lid", Lid.class);
	/**
	 * Rebuilds the block from its saved design id string plus its block properties, looking the id
	 * up through FurnitureDesign.get.
	 */
	public static final MapCodec<SideDrainBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec())
			.apply(i, (design, props) -> new SideDrainBlock(FurnitureDesign.get(design), props)));

	public SideDrainBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(LID, Lid.GRATE));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// Calling super first keeps the inherited properties in the definition alongside the lid.
		builder.add(LID);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// full block regardless of lid or axis
		return Shapes.block();
	}

	public enum Lid implements StringRepresentable {
		GRATE, CONCRETE;

		public String getSerializedName() {
			// Locale.ROOT keeps the serialised names, grate and concrete, the same whatever the
			// system locale is.
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
