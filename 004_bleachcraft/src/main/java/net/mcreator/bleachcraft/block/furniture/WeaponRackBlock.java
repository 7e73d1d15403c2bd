/*
 * Stores weapons in a WeaponRackBlockEntity at fixed slot positions, with the Style chosen from
 * the design id. A click's hit point is turned into block-local coordinates through
 * RackBlock.local, and the nearest slot that passes a test is chosen. A held item is sheathed into
 * a matching empty scabbard or stored in a free slot. An empty hand either toggles or draws a
 * blade when sneaking, or takes the item out. The client returns SUCCESS early and all item
 * changes happen on the server.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Weapon rack. Right-click with a weapon stores it in the nearest free slot, or
 * sheathes a blade into a matching empty scabbard already on the rack;
 * shift-click with an empty hand draws a stored blade; plain right-click with an
 * empty hand hands the nearest weapon back.
 */
public final class WeaponRackBlock extends FacingFurnitureBlock implements EntityBlock {
	public static final MapCodec<WeaponRackBlock> RACK_CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()), propertiesCodec())
			.apply(i, (id, p) -> new WeaponRackBlock(FurnitureDesign.get(id), p)));

	/**
	 * Each slot's at row is {x, y, z}. nearest compares only x and y.
	 */
	public enum Style {
		/** 3 slots stacked up a wall backing. */
		WALL(new float[][] { { 8, 5.5f, 4 }, { 8, 9.5f, 4 }, { 8, 13.5f, 4 } }, false),
		/** 2 slots stacked on a stand. */
		KAKE(new float[][] { { 8, 7, 8 }, { 8, 12, 8 } }, false),
		/** Free-standing rack: 4 upright slots side by side at z=8. */
		STAND(new float[][] { { 3.5f, 2.5f, 8 }, { 6.5f, 2.5f, 8 }, { 9.5f, 2.5f, 8 }, { 12.5f, 2.5f, 8 } }, true);

		private final float[][] at;
		private final boolean upright;

		Style(float[][] at, boolean upright) {
			this.at = at;
			this.upright = upright;
		}

		public int slots() {
			return this.at.length;
		}

		public float[] at(int slot) {
			return this.at[slot];
		}

		public boolean upright() {
			return this.upright;
		}
	}

	private final Style style;

	public WeaponRackBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// Checked in order: an id containing "_wall_" is WALL, then "_kake_" is KAKE, and any
		// other id is STAND.
		this.style = design.id().contains("_wall_") ? Style.WALL : design.id().contains("_kake_") ? Style.KAKE : Style.STAND;
	}

	public Style style() {
		return this.style;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return RACK_CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new WeaponRackBlockEntity(pos, state);
	}

	/** Only weapon and blade blocks go on the rack. */
	public static boolean holds(ItemStack stack) {
		return stack.getItem() instanceof BlockItem b && (b.getBlock() instanceof WeaponBlock || b.getBlock() instanceof BladeBlock);
	}

	/**
	 * Returns the index of the slot passing ok with the smallest squared x-y distance to the local
	 * hit, or -1 if none passes. For STAND with a hit at x=7, y=2.5, slot 1 scores 0.25 and slot 2
	 * scores 6.25, so slot 1 wins. On a tie the lower index is kept.
	 */
	private int nearest(BlockPos pos, BlockState state, BlockHitResult hit, IntPredicate ok) {
		Vec3 at = RackBlock.local(pos, state.getValue(FACING), hit.getLocation());
		int best = -1;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < this.style.slots(); i++) {
			if (!ok.test(i))
				continue;
			float[] s = this.style.at(i);
			double d = Math.pow(s[0] - at.x, 2) + Math.pow(s[1] - at.y, 2);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	private static @Nullable SheathedWeaponBlock sheathed(ItemStack stack) {
		// Returns the SheathedWeaponBlock behind the stack, or null for any other item.
		return stack.getItem() instanceof BlockItem b && b.getBlock() instanceof SheathedWeaponBlock s ? s : null;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		// An empty hand gets TRY_WITH_EMPTY_HAND so that useWithoutItem handles it.
		if (stack.isEmpty())
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		if (!holds(stack))
			return InteractionResult.PASS;
		if (!(level.getBlockEntity(pos) instanceof WeaponRackBlockEntity rack))
			return InteractionResult.PASS;
		NonNullList<ItemStack> items = rack.items();
		// an empty scabbard matching the held blade wins over free slots
		int saya = this.nearest(pos, state, hit, i -> {
			SheathedWeaponBlock s = sheathed(items.get(i));
			return s != null && s.emptySaya(items.get(i)) && s.blade() == stack.getItem();
		});
		// Free slots are searched only when no matching scabbard was found.
		int free = saya >= 0 ? -1 : nearest(pos, state, hit, i -> items.get(i).isEmpty());
		if (saya < 0 && free < 0)
			return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		if (saya >= 0) {
			// sheathe the blade: the stored scabbard becomes whole again
			ItemStack whole = items.get(saya).copy();
			whole.remove(DataComponents.BLOCK_STATE);
			rack.put(saya, whole);
			stack.consume(1, player);
			SheathedWeaponBlock.changed(level, pos, player, false);
			return InteractionResult.SUCCESS;
		}
		// Exactly one item goes into the slot, however large the held stack is.
		rack.put(free, stack.copyWithCount(1));
		stack.consume(1, player);
		level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8F, 1);
		level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!(level.getBlockEntity(pos) instanceof WeaponRackBlockEntity rack))
			return InteractionResult.PASS;
		NonNullList<ItemStack> items = rack.items();
		// Only occupied slots qualify. With none, the click passes on.
		int slot = this.nearest(pos, state, hit, i -> !items.get(i).isEmpty());
		if (slot < 0)
			return InteractionResult.PASS;
		ItemStack held = items.get(slot);
		if (player.isShiftKeyDown()) {
			// a stored blade toggles drawn; a whole scabbard gives its blade to the player
			SheathedWeaponBlock sheathed = sheathed(held);
			// seat means the slot holds a bare blade. A scabbard qualifies only when it is whole
			// and names a blade other than air.
			boolean seat = held.getItem() instanceof BlockItem b && b.getBlock() instanceof BladeBlock;
			if (seat || sheathed != null && sheathed.whole(held) && sheathed.blade() != Items.AIR) {
				if (level.isClientSide())
					return InteractionResult.SUCCESS;
				BlockItemStateProperties props = held.getOrDefault(DataComponents.BLOCK_STATE,
						BlockItemStateProperties.EMPTY);
				// A missing DRAWN value counts as not drawn, so the first toggle draws the blade.
				boolean out = !Boolean.TRUE.equals(props.get(BladeBlock.DRAWN));
				ItemStack next = held.copy();
				if (seat)
					next.set(DataComponents.BLOCK_STATE, props.with(BladeBlock.DRAWN, out));
				else
					next.set(DataComponents.BLOCK_STATE, props.with(SheathedWeaponBlock.DRAWN, true));
				rack.put(slot, next);
				if (!seat)
					SheathedWeaponBlock.give(player, new ItemStack(sheathed.blade()));
				// Reports the new drawn value for a blade, and always true for a scabbard.
				SheathedWeaponBlock.changed(level, pos, player, seat ? out : true);
				return InteractionResult.SUCCESS;
			}
		}
		// Reached without sneaking, or when sneaking on anything other than a blade or qualifying
		// scabbard. The whole stored item is removed and given to the player.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		ItemStack out = rack.take(slot);
		SheathedWeaponBlock.give(player, out);
		level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.BLOCKS, 0.8F, 1.2F);
		level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
		return InteractionResult.SUCCESS;
	}
}
