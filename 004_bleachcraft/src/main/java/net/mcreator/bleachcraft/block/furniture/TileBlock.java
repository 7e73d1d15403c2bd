package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * A floor tile that is laid out together with the touching tiles of the same type
 * as one field, divided into squares of the field's size. Each tile remembers its
 * offset inside its square; sides that do not continue the drawing show grout.
 */
public final class TileBlock extends Block implements EntityBlock {
	public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
	public static final BooleanProperty EAST = BlockStateProperties.EAST;
	public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
	public static final BooleanProperty WEST = BlockStateProperties.WEST;
	/**
	 * Lets rotate and mirror find the property for any turned side.
	 */
	public static final Map<Direction, BooleanProperty> BORDERS = Map.of(
		Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

	public static final String SIZE_KEY = "tile_size";

	/** Largest square size a tile can be given. */
	public static final int MAX_SIZE = 64;
	/** Most tiles a flood fill visits. */
	public static final int MAX_FIELD = 65_536;
	/** Time budget in milliseconds for laying queued fields in one call. */
	public static final int TICK_BUDGET_MS = 20;

	/**
	 * Only the design's id is stored, and the block is rebuilt from it through
	 * FurnitureDesign.get.
	 */
	public static final MapCodec<TileBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
		.group(Codec.STRING.fieldOf("design").forGetter(block -> block.design.id()), propertiesCodec())
		.apply(instance, (id, props) -> new TileBlock(FurnitureDesign.get(id), props)));

	/**
	 * Throws until replaced, and every TileBlockEntity reads it in its constructor, so this must
	 * be assigned before any tile entity is made.
	 */
	public static Supplier<BlockEntityType<TileBlockEntity>> TILE_TYPE = () -> {
		throw new IllegalStateException("Tile not registered");
	};

	private final FurnitureDesign design;

	public TileBlock(FurnitureDesign design, BlockBehaviour.Properties props) {
		super(props);
		this.design = design;
		// A tile starts grouted on all four sides, which is also how it looks alone.
		registerDefaultState(stateDefinition.any()
			.setValue(NORTH, true).setValue(EAST, true).setValue(SOUTH, true).setValue(WEST, true));
	}

	/** The design this tile was made from. */
	public FurnitureDesign design() {
		return design;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(NORTH, EAST, SOUTH, WEST);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new TileBlockEntity(pos, state);
	}

	/**
	 * Size a placed tile becomes, read from the stack's custom data and clamped to
	 * 1..{@link #MAX_SIZE}; a missing value means 1.
	 */
	public static int size(ItemStack stack) {
		// No custom data gives an empty tag and so 1. Stored values are clamped, so 0 or negative
		// gives 1 and 100 gives 64.
		int stored = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr(SIZE_KEY, 1);
		return Math.max(1, Math.min(MAX_SIZE, stored));
	}

	/** The tile block entity at {@code pos}, or {@code null}. */
	private static @Nullable TileBlockEntity tile(BlockGetter level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof TileBlockEntity t ? t : null;
	}

	/**
	 * Whether the tile one step {@code side} of {@code pos} continues the drawing.
	 * Both tiles must agree on the field's size and their offsets have to chain up
	 * across the seam.
	 */
	private boolean continues(BlockGetter level, BlockPos pos, TileBlockEntity own, Direction side) {
		BlockPos at = pos.relative(side);
		if (!level.getBlockState(at).is(this)) return false;
		TileBlockEntity other = tile(level, at);
		if (other == null || other.size() != own.size()) return false;
		// Offsets wrap at n. With n = 4, stepping east from ox 3 expects 0, and stepping west from
		// ox 0 expects 3.
		int n = own.size();
		// The neighbour sits one step over, so its offset is ours advanced by that step.
		return other.ox() == Math.floorMod(own.ox() + side.getStepX(), n)
			&& other.oz() == Math.floorMod(own.oz() + side.getStepZ(), n);
	}

	/**
	 * The grout a tile should wear given what surrounds it: a side is edged when it
	 * lies on the edge of its square or the neighbour there does not continue the
	 * drawing. Unsized tiles keep their state.
	 */
	BlockState borders(BlockState state, BlockGetter level, BlockPos pos) {
		TileBlockEntity own = tile(level, pos);
		// Size 0 marks a tile not laid yet. Its grout is left as it is until a sweep sizes it.
		if (own == null || own.size() < 1) return state;
		int n = own.size();
		// The square's edge is checked first, so continues is only asked for inner seams.
		boolean west = own.ox() == 0 || !continues(level, pos, own, Direction.WEST);
		boolean east = own.ox() == n - 1 || !continues(level, pos, own, Direction.EAST);
		boolean north = own.oz() == 0 || !continues(level, pos, own, Direction.NORTH);
		boolean south = own.oz() == n - 1 || !continues(level, pos, own, Direction.SOUTH);
		return state
			.setValue(WEST, west).setValue(EAST, east)
			.setValue(NORTH, north).setValue(SOUTH, south);
	}

	/** Repaints the tile at {@code pos} for whatever now touches it, if it is one. */
	private void refresh(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!state.is(this)) return;
		BlockState next = borders(state, level, pos);
		// setValue hands back the shared state instance, so == is enough to see that nothing
		// changed.
		if (next == state) return;
		// Only notify clients, no neighbour updates.
		level.setBlock(pos, next, Block.UPDATE_CLIENTS);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		TileBlockEntity own = tile(level, pos);
		if (own == null) return;
		// The start is sized from the stack before laying, because sizeAt takes the field's size
		// from it. Next to tiles of another size it forms a field of its own.
		own.set(size(stack), 0, 0);
		// Placing one tile lays the whole floor around it.
		layField(level, pos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// Whatever was left touching this would find its field one tile shorter, so
		// it is owed its own sweep.
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos at = pos.relative(side);
			// Any TileBlock is queued, whatever its design; the sweep runs later from layPending.
			if (level.getBlockState(at).getBlock() instanceof TileBlock) queue(level, at);
		}
	}

	/** Result of a flood fill; {@code whole} is false when it met an unloaded block or the size cap. */
	private record Field(List<BlockPos> blocks, boolean whole) {}

	/**
	 * The flood fill over tiles of {@code matchSize}, or still unsized, touching on
	 * the floor. {@code whole} is false when the fill reached an unloaded block or
	 * went past {@link #MAX_FIELD}.
	 */
	private Field field(Level level, BlockPos start, int matchSize) {
		ArrayList<BlockPos> field = new ArrayList<>();
		HashSet<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> todo = new ArrayDeque<>(List.of(start));
		seen.add(start);
		boolean whole = true;
		while (!todo.isEmpty()) {
			BlockPos at = todo.poll();
			field.add(at);
			// The check comes after adding, so a capped result holds MAX_FIELD + 1 tiles and is
			// never whole.
			if (field.size() > MAX_FIELD) return new Field(field, false);
			for (Direction side : Direction.Plane.HORIZONTAL) {
				BlockPos next = at.relative(side);
				if (seen.contains(next)) continue;
				if (!level.isLoaded(next)) {
					// A field running into unloaded chunks cannot know its true corner, so lay
					// leaves it alone.
					whole = false;
					continue;
				}
				if (!level.getBlockState(next).is(this)) continue;
				TileBlockEntity t = tile(level, next);
				// Unsized tiles join any field and take its size when it is laid.
				if (t == null || (t.size() != matchSize && t.size() != 0)) continue;
				seen.add(next);
				todo.add(next);
			}
		}
		return new Field(field, whole);
	}

	/**
	 * The size of the tile at {@code pos}, or else of the first sized tile beside
	 * it, or 1.
	 */
	private int sizeAt(Level level, BlockPos pos) {
		TileBlockEntity own = tile(level, pos);
		if (own != null && own.size() > 0) return own.size();
		// The start may be a tile that never learned its size; borrow a neighbour's.
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos at = pos.relative(side);
			// Unloaded neighbours are skipped rather than read.
			TileBlockEntity t = level.isLoaded(at) && level.getBlockState(at).is(this) ? tile(level, at) : null;
			if (t != null && t.size() > 0) return t.size();
		}
		return 1;
	}

	/**
	 * Reads the contiguous field around {@code start} and divides it into squares
	 * of the start's size. Every tile of the field gets the size and its own offset,
	 * and the field and the ring around it get their borders repainted.
	 *
	 * <p>When the fill was not whole nothing is changed; the tiles reached are
	 * still returned.
	 */
	public List<BlockPos> layField(Level level, BlockPos start) {
		return lay(level, start).blocks();
	}

	/** {@link #layField}, also reporting whether the fill was whole. */
	private Field lay(Level level, BlockPos start) {
		if (!level.getBlockState(start).is(this) || tile(level, start) == null) return new Field(List.of(), false);
		int n = sizeAt(level, start);
		Field walk = field(level, start, n);
		// A partial field is handed back untouched, so callers still learn which tiles were
		// reached.
		if (!walk.whole()) return walk;
		List<BlockPos> field = walk.blocks();
		// Anchor the squares to the corner of the laying area so every field starts
		// at its own squares' grid, whatever order the tiles went down in.
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		for (BlockPos at : field) {
			minX = Math.min(minX, at.getX());
			minZ = Math.min(minZ, at.getZ());
		}
		// The offsets feed the borders, so the ring around the field is repainted
		// along with the field itself.
		for (BlockPos at : field) {
			TileBlockEntity t = tile(level, at);
			if (t != null) t.set(n, at.getX() - minX, at.getZ() - minZ);
		}
		// Borders are repainted only after every offset is stamped, so no tile reads a neighbour's
		// old offset. The ring includes the field, and refresh skips cells that are not tiles.
		HashSet<BlockPos> ring = new HashSet<>(field);
		for (BlockPos at : field)
			for (Direction side : Direction.Plane.HORIZONTAL) ring.add(at.relative(side));
		for (BlockPos at : ring) if (level.isLoaded(at)) refresh(level, at);
		return walk;
	}

	/**
	 * Restamps the contiguous field around {@code start} as a field of
	 * {@code size}, whatever it remembered, and lays it.
	 * Returns the number of tiles laid, or 0 when the fill was not whole.
	 */
	public int relay(Level level, BlockPos start, int size) {
		ArrayList<BlockPos> field = new ArrayList<>();
		HashSet<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> todo = new ArrayDeque<>(List.of(start));
		// This walk ignores stored sizes and joins every touching tile of this block. It stops
		// once MAX_FIELD tiles are collected.
		while (!todo.isEmpty() && field.size() < MAX_FIELD) {
			BlockPos at = todo.poll();
			if (!seen.add(at) || !level.isLoaded(at) || !level.getBlockState(at).is(this)) continue;
			field.add(at);
			for (Direction side : Direction.Plane.HORIZONTAL) todo.add(at.relative(side));
		}
		for (BlockPos at : field) {
			TileBlockEntity t = tile(level, at);
			// Every tile is given the same size first, so lay's fill, which matches by size, takes
			// in all of them.
			if (t != null) t.set(size, 0, 0);
		}
		Field laid = lay(level, start);
		return laid.whole() ? laid.blocks().size() : 0;
	}

	// --- Field sweep queue ---

	private record Pending(Level level, BlockPos pos) {}
	private static final ConcurrentLinkedQueue<Pending> PENDING = new ConcurrentLinkedQueue<>();
	/**
	 * quietly restores the earlier value in a finally block, so nested calls keep the outer
	 * setting and an exception cannot leave queueing off.
	 */
	private static boolean quiet;

	static void queue(Level level, BlockPos pos) {
		// The position is made immutable because callers may pass a mutable BlockPos that they
		// reuse.
		if (!quiet) PENDING.add(new Pending(level, pos.immutable()));
	}

	public static void clearPending() { PENDING.clear(); }

	/** Runs {@code edit} without queueing any field sweeps. */
	static void quietly(Runnable edit) {
		boolean was = quiet;
		quiet = true;
		try {
			edit.run();
		} finally {
			quiet = was;
		}
	}

	/**
	 * Repaints only the borders of the tile at {@code pos}, if it is one, using the
	 * given block update flags.
	 */
	static void grout(Level level, BlockPos pos, int flags) {
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof TileBlock tile)) return;
		BlockState next = tile.borders(state, level, pos);
		if (next != state) level.setBlock(pos, next, flags);
	}

	/** Lays queued fields until the queue is empty or the time budget is spent. */
	public static void layPending() {
		if (PENDING.isEmpty()) return;
		// 20 ms is 20,000,000 ns.
		long stop = System.nanoTime() + TICK_BUDGET_MS * 1_000_000L;
		// Duplicates are only merged within one call. An entry left for the next call may lay an
		// already laid field again.
		HashMap<Level, Set<BlockPos>> done = new HashMap<>();
		Pending p;
		// The clock is checked before polling, so no entry is taken and dropped once the budget
		// runs out. Entries still queued wait for the next call.
		while (System.nanoTime() < stop && (p = PENDING.poll()) != null) {
			Set<BlockPos> seen = done.computeIfAbsent(p.level(), l -> new HashSet<>());
			// Entries whose position is no longer loaded are dropped, not queued again.
			if (seen.contains(p.pos()) || !p.level().isLoaded(p.pos())) continue;
			seen.add(p.pos());
			if (p.level().getBlockState(p.pos()).getBlock() instanceof TileBlock t) {
				// Mark the field as done after the fact: lay restamps every cell of
				// it, so a duplicate entry would only lay the same floor again.
				seen.addAll(t.layField(p.level(), p.pos()));
			}
		}
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Only horizontal neighbours affect the grout.
		return direction.getAxis().isHorizontal() ? borders(state, level, pos) : state;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		BlockState out = state;
		for (Map.Entry<Direction, BooleanProperty> e : BORDERS.entrySet())
			out = out.setValue(BORDERS.get(rotation.rotate(e.getKey())), state.getValue(e.getValue()));
		return out;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState out = state;
		for (Map.Entry<Direction, BooleanProperty> e : BORDERS.entrySet())
			out = out.setValue(BORDERS.get(mirror.mirror(e.getKey())), state.getValue(e.getValue()));
		return out;
	}
}
