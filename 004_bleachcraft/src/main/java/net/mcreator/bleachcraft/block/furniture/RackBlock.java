package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A multi-part furniture block with mountable item slots. Each slot the
 * design declares ({@link FurnitureDesign.Slot}) becomes an
 * {@link EnumProperty} of {@link Mount} on the block state.
 */
public final class RackBlock extends MultiFurnitureBlock {

	/**
	 * Decoding goes through create so BUILDING is set while the state definition is built. The
	 * design is looked up by its id.
	 */
	public static final MapCodec<RackBlock> RACK_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
									Codec.STRING.fieldOf("design").forGetter(block -> block.design().id()),
									Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
									propertiesCodec())
							.apply(instance, (id, part, p) -> create(FurnitureDesign.get(id), part, p)));

	/** Property construction happens before the super constructor returns, so the
	 * design is passed thread-locally from the {@link #create} factory. */
	private static final ThreadLocal<FurnitureDesign> BUILDING = new ThreadLocal<>();

	/** Set by {@link #playerWillDestroy} when a creative player breaks the block,
	 * read by {@link #affectNeighborsAfterRemoval} to skip dropping mounted items. */
	private static final ThreadLocal<Boolean> NO_DROPS = ThreadLocal.withInitial(() -> false);

	/** One EnumProperty per declared decor slot, in declaration order. */
	private final List<EnumProperty<Mount>> slots = new ArrayList<>();

	public static RackBlock create(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
		BUILDING.set(design);
		try {
			return new RackBlock(design, part, properties);
		} finally {
			// The design is cleared even if construction throws, so it never leaks into the next
			// block built on this thread.
			BUILDING.remove();
		}
	}

	private RackBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
		super(design, part, properties);
		// Every declared slot starts empty.
		BlockState d = defaultBlockState();
		for (FurnitureDesign.Slot s : design.decor().slots()) {
			// This cast holds because createBlockStateDefinition added an EnumProperty of Mount
			// under each slot name. Slot names must therefore be distinct.
			EnumProperty<Mount> p = (EnumProperty<Mount>) getStateDefinition().getProperty(s.name());
			slots.add(p);
			d = d.setValue(p, Mount.NONE);
		}
		registerDefaultState(d);
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return RACK_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// One property per declared slot: NONE plus every mount the slot accepts.
		for (FurnitureDesign.Slot s : BUILDING.get().decor().slots()) {
			ArrayList<Mount> kinds = new ArrayList<>();
			kinds.add(Mount.NONE);
			for (String a : s.accepts())
				kinds.add(Objects.requireNonNull(Mount.of(a), a));
			builder.add(EnumProperty.create(s.name(), Mount.class, kinds));
		}
	}

	public List<EnumProperty<Mount>> slots() {
		return slots;
	}

	/** Light level 12 while any slot holds a lantern. */
	public static int light(BlockState state) {
		// Every property is scanned, but only a Mount property can hold LANTERN.
		for (Property<?> p : state.getProperties())
			if (state.getValue(p) == Mount.LANTERN)
				return 12;
		return 0;
	}

	// Converts a hit position into the root's local coordinates in sixteenths.
	// With (x, z) measured from the block centre:
	//   NORTH: lx = -x,  lz = -z
	//   SOUTH: lx =  x,  lz =  z
	//   EAST:  lx = -z,  lz =  x
	//   WEST:  lx =  z,  lz = -x
	// Slot coordinates are those local units, measured from the corner.

	static Vec3 local(BlockPos pos, Direction facing, Vec3 hit) {
		// Hit offsets become sixteenths from the block centre. For example, a hit 0.75 into the
		// block gives x = 4.
		double x = (hit.x - pos.getX()) * 16 - 8;
		double y = (hit.y - pos.getY()) * 16;
		double z = (hit.z - pos.getZ()) * 16 - 8;
		double lx, lz;
		switch (facing) {
			case WEST -> { lx = z; lz = -x; }
			case NORTH -> { lx = -x; lz = -z; }
			case EAST -> { lx = -z; lz = x; }
			default -> { lx = x; lz = z; }
		}
		// Adding 8 moves the origin back to the corner, where slot coordinates are measured.
		return new Vec3(lx + 8, y, lz + 8);
	}

	/** Weight of the vertical distance when picking the nearest slot. */
	private static final double PARALLEL_WEIGHT = 1.5;

	/** The nearest declared slot passing {@code ok}, by local x and y, or -1. */
	private int nearest(BlockPos pos, Direction facing, Vec3 hit, IntPredicate ok) {
		Vec3 at = local(pos, facing, hit);
		int best = -1;
		double bestD = Double.MAX_VALUE;
		List<FurnitureDesign.Slot> decls = design().decor().slots();
		for (int i = 0; i < decls.size(); i++) {
			if (!ok.test(i))
				continue;
			FurnitureDesign.Slot s = decls.get(i);
			// This is the squared distance with y scaled by 1.5. For example, a slot 3 across and
			// 2 up scores 9 + 4·1.5 = 15. On a tie the earlier slot wins.
			double d = Math.pow(s.x() - at.x, 2) + Math.pow(s.y() - at.y, 2) * PARALLEL_WEIGHT;
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	/** The blockstate rewrite for setting slot {@code index} to {@code value}: one
	 * {@code {pos, newState, oldState}} entry per cell of the assembly, each
	 * based on that cell's own state. */
	public List<Object[]> withSlot(Level level, BlockPos pos, BlockState state, int index, Mount value) {
		Direction facing = state.getValue(FACING);
		BlockPos root = root(pos, facing);
		ArrayList<Object[]> out = new ArrayList<>();
		for (int i = 0; i < assembly().count(); i++) {
			BlockPos at = root.offset(FurnitureAssemblies.rotate(assembly().offset(i), facing));
			BlockState s = level.getBlockState(at);
			// Cells that are missing or belong to another design are skipped. Each remaining entry
			// keeps that cell's other properties.
			if (s.getBlock() instanceof RackBlock r && r.design() == design())
				out.add(new Object[]{ at, s.setValue(r.slots.get(index), value), s });
		}
		return out;
	}

	/** The mount plan for the click: the nearest empty slot that accepts the
	 * mount, written through {@link #withSlot}, or {@code null} when no slot
	 * takes it. */
	public @Nullable List<Object[]> mountPlan(Level level, BlockPos pos, BlockState state, Mount mount, Vec3 hit) {
		Direction facing = state.getValue(FACING);
		List<FurnitureDesign.Slot> decls = design().decor().slots();
		// The hit is converted relative to the root, since slot coordinates are in the root's
		// frame.
		int index = nearest(root(pos, facing), facing, hit, i ->
				state.getValue(slots.get(i)) == Mount.NONE && decls.get(i).accepts().contains(mount.getSerializedName()));
		return index < 0 ? null : withSlot(level, pos, state, index, mount);
	}

	private static void apply(Level level, List<Object[]> plan) {
		for (Object[] cell : plan)
			level.setBlock((BlockPos) cell[0], (BlockState) cell[1], Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
	}

	/** Mounts the item into the nearest empty, accepting slot: writes every
	 * assembly cell (see {@link #withSlot}), plays the sound, consumes the item
	 * unless in creative, and reports whether anything was mounted. */
	public boolean mount(Level level, BlockPos pos, BlockState state, Mount mount, Vec3 hit, @Nullable Player player, ItemStack stack) {
		List<Object[]> plan = mountPlan(level, pos, state, mount, hit);
		if (plan == null)
			return false;
		// The client reports success without writing; only the server changes blocks and the
		// stack. A null player always uses up one item.
		if (!level.isClientSide()) {
			apply(level, plan);
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1, 0.9f);
			level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
			if (player == null || !player.getAbilities().instabuild)
				stack.shrink(1);
		}
		return true;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.isEmpty())
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		Mount mount = Mount.forItem(stack.getItem());
		if (mount == null)
			return InteractionResult.PASS;
		// FAIL means the item is mountable but no empty slot here accepts it.
		return mount(level, pos, state, mount, hit.getLocation(), player, stack)
				? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		Direction facing = state.getValue(FACING);
		int index = nearest(root(pos, facing), facing, hit.getLocation(), i -> state.getValue(slots.get(i)) != Mount.NONE);
		if (index < 0)
			return InteractionResult.PASS;
		Mount held = state.getValue(slots.get(index));
		// Shift-click switches the mount to its toggled form in place, if the
		// slot allows it. A plain click takes it off.
		Mount other = held.toggled();
		// The toggle applies only if the toggled form is one of this slot's property values.
		// Otherwise the click falls through to removal.
		if (player.isShiftKeyDown() && other != null && slots.get(index).getPossibleValues().contains(other)) {
			if (!level.isClientSide()) {
				apply(level, withSlot(level, pos, state, index, other));
				// The "_drawn" suffix selects the louder, higher-pitched sound.
				boolean out = other.getSerializedName().endsWith("_drawn");
				level.playSound(null, pos, out ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.BLOCKS, 0.8f, out ? 1.3f : 1f);
				level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
			}
			return InteractionResult.SUCCESS;
		}
		if (!level.isClientSide()) {
			// Clear the slot in every cell of the assembly.
			apply(level, withSlot(level, pos, state, index, Mount.NONE));
			Item back = held.item();
			// A mount without an item returns nothing, and creative players get nothing back. A
			// full inventory drops the stack at the player.
			if (back != null && !player.getAbilities().instabuild) {
				ItemStack give = new ItemStack(back);
				if (!player.getInventory().add(give))
					player.drop(give, false);
			}
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 1, 0.9f);
			level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
		}
		return InteractionResult.SUCCESS;
	}

	// --- drops: mounted items pop out when the block is broken ----------------
	//
	// `playerWillDestroy` marks a creative player's break as no-drop, and the
	// part-0 `affectNeighborsAfterRemoval` hook checks the flag before dropping
	// the item of every filled slot.

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// The flag is thread-local and is cleared only when part 0 is removed.
		NO_DROPS.set(player.isCreative());
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		// Only part 0 drops the mounted items, so each item drops once.
		if (part() == 0 && !level.getBlockState(pos).is(this) && !NO_DROPS.get()) {
			for (EnumProperty<Mount> p : slots) {
				Item item = state.getValue(p).item();
				if (item != null)
					popResource(level, pos, new ItemStack(item));
			}
		}
		// the flag resets once part 0 is gone
		if (part() == 0 && !level.getBlockState(pos).is(this))
			NO_DROPS.set(false);
		super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
	}
}
