/*
 * Stacks of these blocks form a utility pole in which each block picks its section from the pole
 * blocks directly above and below it. It also keeps an outline for each section and facing, and
 * wire connection points read from a data file. Placement sets facing and section through derive,
 * and updateShape re-derives a block when a vertical neighbour changes. onPlace and
 * affectNeighborsAfterRemoval walk up the column with refitAbove, so higher blocks whose count of
 * poles below changed are updated too. Transformer and crossarm sections are never re-derived. A
 * wired block that changes section or facing gets a one-tick tick, and tick hands its position to
 * WireLinks.tidy.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class UtilityPoleBlock extends FacingFurnitureBlock implements EntityBlock, WireHost {

	/**
	 * derive only ever yields BASE, SHAFT, STEP_BOLTS or TOP. derived() is false for transformer
	 * and crossarm, so updateShape and refitAbove leave those sections as they are. Base and
	 * step-bolt blocks do not take wires.
	 */
	public enum Section implements StringRepresentable {
		BASE, SHAFT, STEP_BOLTS, TRANSFORMER, CROSSARM, TOP;
		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
		public boolean derived() { return this != TRANSFORMER && this != CROSSARM; }
		public boolean wireable() { return this == CROSSARM || this == TOP || this == TRANSFORMER || this == SHAFT; }
	}

	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

	public static final MapCodec<UtilityPoleBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
					Codec.STRING.fieldOf("design").forGetter(block -> block.design.id()),
					propertiesCodec())
			.apply(instance, (id, properties) -> new UtilityPoleBlock(FurnitureDesign.get(id), properties)));

	/** With up to this many pole blocks below, a middle block stays plain shaft. */
	public static final int PLAIN_SHAFT = 2;
	/**
	 * Caps both the count of poles below in derive and how far refitAbove climbs. In a taller
	 * column, counting and refitting stop after 32 blocks.
	 */
	private static final int MAX_SCAN = 32;

	/**
	 * Outline for each section and horizontal facing, built once in the constructor so getShape is
	 * just two map lookups.
	 */
	private final Map<Section, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Section.class);
	/**
	 * Maps section name to point name to position. It stays null until the first call to
	 * connectors loads it.
	 */
	private volatile Map<String, Map<String, Vec3>> connectors;

	public UtilityPoleBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(SECTION, Section.BASE).setValue(WIRED, WireHost.Wired.FALSE));
		for (Section section : Section.values()) {
			// One outline per section from the design, turned to each of the four horizontal
			// facings below.
			VoxelShape shape = design.shape(section.getSerializedName(), null, $ -> false);
			Map<Direction, VoxelShape> turned = new EnumMap<>(Direction.class);
			for (Direction facing : Direction.Plane.HORIZONTAL)
				turned.put(facing, FurnitureDesign.rotate(shape, facing));
			shapes.put(section, turned);
		}
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return WireHost.mirrored(super.mirror(state, mirror), mirror);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(SECTION, WIRED);
	}

	@Override
	public String wireBlockId() {
		return design.id();
	}

	@Override
	public String wireSection(BlockState state) {
		return state.getValue(SECTION).getSerializedName();
	}

	@Override
	public boolean wireable(BlockState state) {
		return state.getValue(SECTION).wireable();
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return WireHost.isWired(state) ? new WireBlockEntity(pos, state) : null;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		WireLinks.tidy(level, pos);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapes.get(state.getValue(SECTION)).get(state.getValue(FACING));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		// A pole faces the player placing it; stacked on or under another pole it
		// takes that pole's facing.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockState below = level.getBlockState(pos.below());
		BlockState above = level.getBlockState(pos.above());
		// When poles lie both below and above, the one below sets the facing.
		if (below.is(this))
			facing = below.getValue(FACING);
		else if (above.is(this))
			facing = above.getValue(FACING);
		BlockState state = defaultBlockState().setValue(FACING, facing);
		// With current null, a block placed without sturdy support below becomes SHAFT, not BASE.
		return state.setValue(SECTION, derive(level, pos, null));
	}

	/**
	 * The section from the blocks around: a base on solid ground, a top with no pole
	 * above, step bolts once the run below is tall enough, otherwise shaft.
	 */
	public Section derive(BlockGetter level, BlockPos pos, @Nullable Section current) {
		BlockState below = level.getBlockState(pos.below());
		if (!below.is(this)) {
			// A single pole standing on a sturdy top face is a base, even with no pole above it.
			if (below.isFaceSturdy(level, pos.below(), Direction.UP)) return Section.BASE;
			//  Keep an existing base; anything else without support is shaft.
			return current == Section.BASE ? Section.BASE : Section.SHAFT;
		}
		// The top is the highest pole block that stands on another pole.
		if (!level.getBlockState(pos.above()).is(this)) return Section.TOP;
		int under = 0;
		for (BlockPos at = pos.below(); under < MAX_SCAN && level.getBlockState(at).is(this); at = at.below())
			under++;
		// Example: a middle block with 3 poles below gives 3 > 2, so STEP_BOLTS; with 2 below it
		// stays SHAFT.
		return under > PLAIN_SHAFT ? Section.STEP_BOLTS : Section.SHAFT;
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Only blocks above and below affect derive, so changes from the sides are ignored.
		if (direction.getAxis().isVertical() && state.getValue(SECTION).derived()) {
			BlockState next = state.setValue(SECTION, derive(level, pos, state.getValue(SECTION)));
			// setValue hands back the same state object when the section is unchanged, so this
			// identity test spots a real change. The tick lets WireLinks.tidy run once the change
			// is in place.
			if (next != state && WireHost.isWired(state))
				ticks.scheduleTick(pos, this, 1);
			return next;
		}
		return state;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// Here the old state is another block, so the pole is new and blocks above may now count
		// one more pole below or have gained support.
		if (!old.is(this)) {
			//  Pole blocks above may need a different section now.
			refitAbove(level, pos);
		} else if (!level.isClientSide() && WireHost.isWired(state) && (old.getValue(SECTION) != state.getValue(SECTION) || old.getValue(FACING) != state.getValue(FACING)))
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// Poles above may lose their support or have fewer poles under them once this block is
		// gone.
		refitAbove(level, pos);
	}

	private void refitAbove(Level level, BlockPos pos) {
		BlockPos at = pos.above();
		// A neighbour update reaches only the block directly above. This walk covers every pole
		// block above, up to MAX_SCAN, so a change of count further up is applied too.
		for (int i = 0; i < MAX_SCAN; i++, at = at.above()) {
			BlockState state = level.getBlockState(at);
			// Stops at the first non-pole block, so only the connected column is refitted.
			if (!state.is(this)) return;
			if (state.getValue(SECTION).derived()) {
				Section derived = derive(level, at, state.getValue(SECTION));
				if (derived != state.getValue(SECTION))
					level.setBlock(at, state.setValue(SECTION, derived), Block.UPDATE_CLIENTS);
			}
		}
	}

	/** Connection points of a section in block pixels, turned with its facing. */
	public Map<String, Vec3> connectors(Section section, Direction facing) {
		if (connectors == null)
			connectors = loadConnectors();
		var out = new LinkedHashMap<String, Vec3>();
		// A section with no entry gives an empty map. Each call builds a fresh map in file order
		// with points turned to the facing.
		connectors.getOrDefault(section.getSerializedName(), Map.of())
				.forEach((name, p) -> out.put(name, turn(p, facing)));
		return out;
	}

	private static Vec3 turn(Vec3 p, Direction facing) {
		// Example: a point at x 12, z 8 facing WEST is (4, 0) about the centre. One turn maps it
		// to (0, 4), which becomes x 8, z 12. Height is never changed.
		double x = p.x - 8, z = p.z - 8;
		int turns = switch (facing) {
			case EAST -> 3;
			// Points in the file are as seen when facing south, so south needs no turn.
			case SOUTH -> 0;
			case WEST -> 1;
			case NORTH -> 2;
			default -> 0;
		};
		for (int i = 0; i < turns; i++) {
			double nx = -z;
			z = x;
			x = nx;
		}
		return new Vec3(x + 8, p.y, z + 8);
	}

	private Map<String, Map<String, Vec3>> loadConnectors() {
		var result = new LinkedHashMap<String, Map<String, Vec3>>();
		try (var stream = UtilityPoleBlock.class.getResourceAsStream("/data/bleachcraft/furniture/karakura_street.json")) {
			// Without the resource the result is an empty map, which connectors keeps, so no
			// section has connection points.
			if (stream == null) return result;
			for (var row : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("designs")) {
				var d = row.getAsJsonObject();
				// Skips rows for other designs and rows that list no connectors.
				if (!d.get("id").getAsString().equals(design.id()) || !d.has("connectors")) continue;
				for (var section : d.getAsJsonObject("connectors").entrySet()) {
					var points = new LinkedHashMap<String, Vec3>();
					for (var point : section.getValue().getAsJsonObject().entrySet()) {
						var v = point.getValue().getAsJsonArray();
						points.put(point.getKey(), new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble()));
					}
					// If several rows share this design id, a later row's section replaces an
					// earlier one with the same name.
					result.put(section.getKey(), Map.copyOf(points));
				}
			}
		} catch (Exception e) {
			// Any read or parse error, including missing fields or wrong value types, ends up
			// here.
			throw new IllegalStateException("Invalid utility pole connectors", e);
		}
		return result;
	}
}
