package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A sword furniture block. Using it with an empty hand draws or sheathes the blade,
 * tracked by the {@link #DRAWN} state.
 */
public final class BladeBlock extends SurfaceFurnitureBlock {
	/** {@code false} = sheathed, {@code true} = drawn. */
	public static final BooleanProperty DRAWN = BooleanProperty.create("drawn");

	/**
	 * Same format as the other furniture codecs: design id plus block properties.
	 */
	public static final MapCodec<BladeBlock> BLADE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
			propertiesCodec()).apply(i, (id, p) -> new BladeBlock(FurnitureDesign.get(id), p)));

	public BladeBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// New blades start sheathed.
		registerDefaultState(defaultBlockState().setValue(DRAWN, false));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return BLADE_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(DRAWN);
	}

	/** Only an empty hand toggles the blade; with an item in hand the use passes on. */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// TRY_WITH_EMPTY_HAND routes the click to useWithoutItem. PASS leaves the held item's own
		// use to run.
		return stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : InteractionResult.PASS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the server changes the state. The client gets the new state from the block update,
		// and both sides return SUCCESS.
		if (!level.isClientSide()) {
			boolean drawn = !state.getValue(DRAWN);
			// UPDATE_ALL notifies neighbours and sends the change to clients.
			level.setBlock(pos, state.setValue(DRAWN, drawn), Block.UPDATE_ALL);
			// Iron sound on the draw, chain on the sheathing; higher pitch on the draw.
			level.playSound(null, pos, drawn ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.BLOCKS, 0.8F, drawn ? 1.3F : 1.0F);
			// Emits a block-change vibration at the blade, credited to the player.
			level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
		}
		return InteractionResult.SUCCESS;
	}
}
