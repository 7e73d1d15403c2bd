/*
 * Shows a display weapon whose outline depends on its mount and horizontal facing. The constructor
 * precomputes one shape per mount and facing from the design. A mount the design gives no shape
 * for falls back to a centred cube. getShape is then just a lookup, collision is always empty, and
 * placement picks the mount from the clicked face and whether the player is sneaking.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Display weapon mounted on a wall, lying or standing on the floor, or hanging
 * from a ceiling; the shape follows the mount and facing. It has no collision.
 */
public class WeaponBlock extends FacingFurnitureBlock {
	public static final EnumProperty<WeaponMount> MOUNT = EnumProperty.create("mount", WeaponMount.class);

	/**
	 * Only the design id is encoded, and decoding reloads the design through FurnitureDesign.get.
	 */
	public static final MapCodec<WeaponBlock> WEAPON_CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()), propertiesCodec())
			.apply(i, (id, p) -> new WeaponBlock(FurnitureDesign.get(id), p)));

	/**
	 * Filled in the constructor with an entry for every mount and every horizontal facing.
	 */
	private final Map<WeaponMount, Map<Direction, VoxelShape>> mounts = new EnumMap<>(WeaponMount.class);

	public WeaponBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// Adds the WALL_FLAT mount on top of the parent's default state.
		this.registerDefaultState(this.defaultBlockState().setValue(MOUNT, WeaponMount.WALL_FLAT));
		for (WeaponMount mount : WeaponMount.values()) {
			// Each mount's shape is fetched from the design by its serialized name, for example
			// "floor_lying".
			VoxelShape shape = design.shape(mount.getSerializedName(), null, k -> false);
			if (shape.isEmpty())
				shape = Shapes.box(0.25, 0.25, 0.25, 0.75, 0.75, 0.75);
			Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
			for (Direction facing : Direction.Plane.HORIZONTAL)
				byFacing.put(facing, FurnitureDesign.rotate(shape, facing));
			this.mounts.put(mount, byFacing);
		}
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return WEAPON_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(MOUNT);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return this.mounts.get(state.getValue(MOUNT)).get(state.getValue(FACING));
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// Entities pass through the weapon, while the outline from getShape is still used for
		// targeting.
		return Shapes.empty();
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction face = context.getClickedFace();
		boolean sneak = context.isSecondaryUseActive();
		BlockState state = this.defaultBlockState();
		// Clicking a side face mounts the weapon on the wall, and FACING becomes the clicked face
		// itself.
		if (face.getAxis().isHorizontal()) {
			// wall: default = flat against it, sneak = upright
			return state.setValue(FACING, face).setValue(MOUNT, sneak ? WeaponMount.WALL_UPRIGHT : WeaponMount.WALL_FLAT);
		}
		// Floor and ceiling placements face back towards the player. Looking north gives south.
		// Clicking the underside of a block (face DOWN) hangs the weapon, and the top face lays it
		// down or stands it up when sneaking. WALL_CROSSED is never chosen here.
		Direction facing = context.getHorizontalDirection().getOpposite();
		WeaponMount mount = face == Direction.DOWN ? WeaponMount.HANGING
				: sneak ? WeaponMount.FLOOR_STAND : WeaponMount.FLOOR_LYING;
		return state.setValue(FACING, facing).setValue(MOUNT, mount);
	}
}
