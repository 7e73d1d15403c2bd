package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * A word sign spread over a row of blocks, one glyph per block. The glyph count per design is
 * read from the sign contract; designs with fewer than two glyphs become plain facing blocks.
 * Placing sets the whole row, and losing a neighbour in the row removes the block.
 */
public final class SignWordBlock extends FacingFurnitureBlock implements PlacementFootprint {
	/** Glyph count per design id, read from the sign contract. */
	private static final Map<String, Integer> GLYPHS = load();
	/** Hands the glyph count to createBlockStateDefinition, which runs inside the super
	 * constructor before the count field is set. */
	private static final ThreadLocal<Integer> BUILDING = new ThreadLocal<>();

	/**
	 * Decoding goes through create, not the constructor, so the glyph count reaches the state
	 * definition.
	 */
	public static final MapCodec<SignWordBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec())
			.apply(i, (design, props) -> (SignWordBlock) create(FurnitureDesign.get(design), props)));

	private final int count;
	private final IntegerProperty glyph;

	public static int glyphs(String id) {
		// Designs absent from the contract count as one glyph, so create builds a plain facing
		// block for them.
		return GLYPHS.getOrDefault(id, 1);
	}

	public static Block create(FurnitureDesign design, BlockBehaviour.Properties properties) {
		int glyphCount = glyphs(design.id());
		// Counts below two, including zero or negative values from the contract, stop here. This
		// keeps the glyph range 0..count-1 at least two values wide.
		if (glyphCount < 2) {
			return new FacingFurnitureBlock(design, properties);
		}
		BUILDING.set(glyphCount);       // consumed by createBlockStateDefinition, constructor-time
		try {
			return new SignWordBlock(design, properties, glyphCount);
		} finally {
			// Cleared in finally so a failing constructor does not leave a count on the thread for
			// the next block built.
			BUILDING.remove();
		}
	}

	private SignWordBlock(FurnitureDesign design, BlockBehaviour.Properties properties, int count) {
		super(design, properties);
		this.count = count;
		// Looked up by name because the property instance is created inside
		// createBlockStateDefinition and not stored there.
		this.glyph = (IntegerProperty) getStateDefinition().getProperty("glyph");
		registerDefaultState(defaultBlockState().setValue(glyph, 0));
	}

	public int count() {
		return count;
	}

	public IntegerProperty glyph() {
		return glyph;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// The builder runs inside super's constructor, before any field here is assigned:
		// size the property from the count handed over by create instead of the instance's count.
		builder.add(IntegerProperty.create("glyph", 0, BUILDING.get() - 1));
	}

	/** The direction glyph indices increase along: counter-clockwise from the facing. */
	public static Direction reading(Direction facing) {
		return facing.getCounterClockWise();
	}

	/** The cell of glyph `i` when `pos` holds the glyph recorded in `state`. */
	public BlockPos cell(BlockState state, BlockPos pos, int i) {
		// Example: facing north, reading runs west. If pos holds glyph 2, glyph 0 is two cells
		// east and glyph 3 one cell west.
		return pos.relative(reading(state.getValue(FACING)), i - state.getValue(glyph));
	}

	private boolean holds(BlockState state, BlockState other, int expected) {
		// A neighbour counts only if it is this block with the same facing and the exact expected
		// index.
		return other.is(this) && other.getValue(FACING) == state.getValue(FACING)
				&& other.getValue(glyph) == expected;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState mirrored = super.mirror(state, mirror);
		// Mirroring reverses glyph order. With count 4: 0<->3 and 1<->2.
		return mirror == Mirror.NONE ? mirrored
				: mirrored.setValue(glyph, count - 1 - state.getValue(glyph));
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		if (state == null) {
			return null;
		}
		// The clicked cell takes the middle glyph, count/2. Count 5 gives glyph 2 with two cells
		// on each side. Count 4 gives glyph 2 with two cells before and one after.
		state = state.setValue(glyph, count / 2);
		Level level = context.getLevel();
		for (int i = 0; i < count; i++) {
			BlockPos at = cell(state, context.getClickedPos(), i);
			// Every other cell must be inside build height and replaceable. The clicked cell
			// itself is checked by normal placement.
			if (i != count / 2 && (level.isOutsideBuildHeight(at) || !level.getBlockState(at).canBeReplaced(context))) {
				return null;
			}
		}
		return state;
	}

	@Override
	public List<PlacementFootprint.Cell> footprint(BlockPlaceContext context, BlockState placed) {
		// All count cells, including the clicked one, each carrying its own glyph index.
		List<PlacementFootprint.Cell> out = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			out.add(new PlacementFootprint.Cell(cell(placed, context.getClickedPos(), i),
					placed.setValue(glyph, i)));
		}
		return out;
	}

	@Override
	public @Nullable BlockState blockedState(BlockPlaceContext context) {
		// The state placement would use if the row fitted, with the same middle glyph as
		// getStateForPlacement.
		BlockState state = super.getStateForPlacement(context);
		return state == null ? null : state.setValue(glyph, count / 2);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		// Check every other cell first; if any is blocked, break the placed block instead of
		// leaving a partial sign. Otherwise fill in the rest of the row.
		for (int i = 0; i < count; i++) {
			if (i != state.getValue(glyph)) {
				BlockPos at = cell(state, pos, i);
				if (!level.getBlockState(at).canBeReplaced()) {
					// Drops are on, so the placed block is returned as an item.
					level.destroyBlock(pos, true);
					return;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			if (i != state.getValue(glyph)) {
				level.setBlock(cell(state, pos, i), state.setValue(glyph, i), Block.UPDATE_ALL);
			}
		}
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// "right" points toward higher indices. If either in-row neighbour is gone, this cell
		// becomes air. That removal updates the next cell in turn, so the whole row clears.
		Direction right = reading(state.getValue(FACING));
		int index = state.getValue(glyph);
		// End cells skip the outward side (glyph 0 has no lower neighbour, count-1 no higher), so
		// blocks beyond the row never matter.
		if (direction == right && index < count - 1 && !holds(state, neighbour, index + 1)) {
			return Blocks.AIR.defaultBlockState();
		}
		if (direction == right.getOpposite() && index > 0 && !holds(state, neighbour, index - 1)) {
			return Blocks.AIR.defaultBlockState();
		}
		return state;
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// In creative, clear the rest of the row without drops.
		if (!level.isClientSide() && player.isCreative()) {
			for (int i = 0; i < count; i++) {
				BlockPos at = cell(state, pos, i);
				// Only cells still holding this sign's expected glyph are cleared. Suppressing
				// drops means a creative break yields nothing.
				if (!at.equals(pos) && holds(state, level.getBlockState(at), i)) {
					level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
				}
			}
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	private static Map<String, Integer> load() {
		// Keeps contract order. A repeated id overwrites the earlier entry.
		Map<String, Integer> out = new LinkedHashMap<>();
		try (InputStream in = SignWordBlock.class
				.getResourceAsStream("/data/bleachcraft/furniture/karakura_signs.json")) {
			if (in == null) {
				return out;     // no contract: every design stays a single block
			}
			JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			// The contract must be an object with a "designs" array. Each entry needs an "id";
			// entries without "glyphs" are skipped and so count as one glyph.
			for (JsonElement design : data.getAsJsonArray("designs")) {
				JsonObject entry = design.getAsJsonObject();
				if (entry.has("glyphs")) {
					out.put(entry.get("id").getAsString(), entry.get("glyphs").getAsInt());
				}
			}
		} catch (Exception e) {
			// a malformed contract is fatal
			throw new IllegalStateException("Invalid Karakura sign contract", e);
		}
		// The loaded counts cannot be changed afterwards.
		return Map.copyOf(out);
	}
}
