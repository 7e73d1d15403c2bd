package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A sheathed weapon block. Its blade (the design's "_blade" item) can be drawn
 * out and put back, and on a flat wall mount a second whole weapon can be
 * added to make it crossed.
 */
public final class SheathedWeaponBlock extends WeaponBlock {

	public static final BooleanProperty DRAWN = BooleanProperty.create("drawn");

	public static final MapCodec<SheathedWeaponBlock> SHEATHED_CODEC = RecordCodecBuilder
			.mapCodec(i -> i
					.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
							propertiesCodec())
					.apply(i, (id, p) -> new SheathedWeaponBlock(FurnitureDesign.get(id), p)));

	public SheathedWeaponBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(DRAWN, false));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return SHEATHED_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(DRAWN);
	}

	public Item blade() {
		// Callers treat Items.AIR as meaning this design has no blade.
		return BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id(design.id() + "_blade"));
	}

	/** This block's item with its blade still in it (no drawn state stored). */
	public boolean whole(ItemStack stack) {
		if (!stack.is(asItem()))
			return false;
		// A stack with no stored block state counts as whole.
		BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
		return props == null || !Boolean.TRUE.equals(props.get(DRAWN));
	}

	/** This block's item stored in the drawn state, i.e. without its blade. */
	public boolean emptySaya(ItemStack stack) {
		if (!stack.is(asItem()))
			return false;
		BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
		return props != null && Boolean.TRUE.equals(props.get(DRAWN));
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Putting the blade back takes priority over adding a weapon.
		if (stack.isEmpty())
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		Item blade = blade();
		if (state.getValue(DRAWN) && blade != Items.AIR && stack.is(blade)) {
			// Only the server changes the block and the stack; the client just reports success.
			if (!level.isClientSide()) {
				level.setBlock(pos, state.setValue(DRAWN, false), Block.UPDATE_ALL);
				stack.consume(1, player);
				changed(level, pos, player, false);
			}
			return InteractionResult.SUCCESS;
		}
		// Using a whole weapon (without crouching) on a flat wall mount turns
		// it into a crossed mount.
		if (!player.isSecondaryUseActive() && !state.getValue(DRAWN) && state.getValue(MOUNT) == WeaponMount.WALL_FLAT && whole(stack)) {
			if (!level.isClientSide()) {
				level.setBlock(pos, state.setValue(MOUNT, WeaponMount.WALL_CROSSED), Block.UPDATE_ALL);
				stack.consume(1, player);
				changed(level, pos, player, false);
			}
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only crouch-clicking takes things off the block.
		if (!player.isSecondaryUseActive())
			return InteractionResult.PASS;
		// A crossed wall mount gives one weapon back and becomes flat.
		if (state.getValue(MOUNT) == WeaponMount.WALL_CROSSED) {
			if (!level.isClientSide()) {
				level.setBlock(pos, state.setValue(MOUNT, WeaponMount.WALL_FLAT), Block.UPDATE_ALL);
				give(player, new ItemStack(this));
				changed(level, pos, player, true);
			}
			return InteractionResult.SUCCESS;
		}
		// Otherwise draw the blade, leaving the empty sheath in place.
		if (state.getValue(DRAWN) || blade() == Items.AIR)
			return InteractionResult.PASS;
		if (!level.isClientSide()) {
			level.setBlock(pos, state.setValue(DRAWN, true), Block.UPDATE_ALL);
			give(player, new ItemStack(blade()));
			changed(level, pos, player, true);
		}
		return InteractionResult.SUCCESS;
	}

	/** Empty main hand first, inventory second, dropped at the player last. */
	static void give(Player player, ItemStack stack) {
		if (player.getMainHandItem().isEmpty())
			player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		else if (!player.getInventory().add(stack))
			player.drop(stack, false);
	}

	/** Plays the take-out or put-in sound and emits a block change event. */
	static void changed(Level level, BlockPos pos, Player player, boolean out) {
		// With a null player the sound reaches everyone nearby, the acting player included. Taking
		// out plays at pitch 1.3, putting in at 1.0.
		level.playSound(null, pos, out ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.BLOCKS, 0.8F, out ? 1.3F : 1F);
		level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
	}
}
