/*
 * Defines a horizontally facing block whose use and removal hand off to the bonfire rest and
 * travel code. On the server, a use first asks BonfireTravel.onUse, and if that takes the
 * interaction nothing else runs. Otherwise MaidenMeeting.rest is called, and only when
 * MaidenMeeting.resting then reports the player resting does ReishiBonfireRests.begin start a rest
 * at this position. Removal calls ReishiBonfireRests.interruptAt once the neighbours are updated.
 * The block draws no model of its own, so every placed block relies on the
 * ReishiBonfireBlockEntity it creates for its visuals.
 */
package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Reishi Bonfire. Using it sits the player down to rest there, and the fire becomes their
 * respawn point; removing it interrupts everyone resting at it. Its block entity draws the flame.
 */
public class ReishiBonfireBlock extends BaseEntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * simpleCodec rebuilds the block from its Properties alone, which matches the one-argument
	 * constructor.
	 */
	public static final MapCodec<ReishiBonfireBlock> CODEC = simpleCodec(ReishiBonfireBlock::new);

	public ReishiBonfireBlock(Properties properties) {
		super(properties);
		// any() gives an arbitrary state of the definition, so FACING is pinned to NORTH to make
		// the default state predictable.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The superclass constructor calls this while it builds stateDefinition, so FACING exists
		// by the time the constructor's setValue uses it.
		builder.add(FACING);
	}

	/** The fire faces the player who places it. */
	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// The horizontal direction is the way the placing player looks, and its opposite turns the
		// fire back toward them; a player looking north gets a fire facing south.
		return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// INVISIBLE stops the block model from drawing, so the block entity's renderer supplies
		// the only visual.
		return RenderShape.INVISIBLE;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ReishiBonfireBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// On the client both checks fail, and it still answers SUCCESS below, so the hand swings
		// but no rest or travel logic runs there.
		if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
			// Travel takes precedence: when onUse handles the use, the player neither rests nor
			// starts a bonfire rest.
			if (BonfireTravel.onUse(serverPlayer, serverLevel, pos))
				return InteractionResult.SUCCESS;
			// rest runs before resting is read, so the check sees whatever state rest just set,
			// and a player not counted as resting never begins a rest here.
			MaidenMeeting.rest(serverPlayer, pos);
			if (MaidenMeeting.resting(serverPlayer))
				ReishiBonfireRests.begin(serverPlayer, serverLevel, pos);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
		// The superclass goes first, so neighbours are updated before the rests tied to this
		// position are interrupted.
		super.affectNeighborsAfterRemoval(state, level, pos, moving);
		ReishiBonfireRests.interruptAt(level, pos);
	}
}
