package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * Las Noches pillar segments (design {@code las_noches_concrete_pillar_<section>_<i>}) that can be turned
 * in 15° steps. The rotation is stored in two parts: {@link #FACING} holds the quarter turn and
 * {@link #TURN} the 15° steps around it.
 * <p>
 * Placement takes the heading from the placer's rotation. A segment stacked on top of another pillar
 * of the same section (see {@link #stack}) takes the facing and turn of the one below.
 */
public final class TurnPillarBlock extends MultiFurnitureBlock {

    /** Design ids of these pillars start with this: {@code las_noches_concrete_pillar_<section>_<i>}. */
    public static final String PREFIX = "las_noches_concrete_pillar_";

    /**
     * The turn runs from 0 to 5, so with STRAIGHT at 2 a pillar can sit 2 steps (30°) before its
     * facing or 3 steps (45°) past it.
     */
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 5);

    /** The {@link #TURN} value with no extra rotation beyond {@link #FACING}. */
    public static final int STRAIGHT = 2;

    /**
     * The part index is stored alongside the design id, so each cell of a multi-block assembly
     * decodes to its own block.
     */
    public static final MapCodec<TurnPillarBlock> TURN_PILLAR_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
                    Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
                    propertiesCodec())
            .apply(instance, (id, part, props) -> new TurnPillarBlock(FurnitureDesign.get(id), part, props)));

    public TurnPillarBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        super(design, part, properties);
        registerDefaultState(defaultBlockState().setValue(TURN, STRAIGHT));
    }

    public static boolean is(String designId) {
        return designId.startsWith(PREFIX);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return TURN_PILLAR_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TURN);
    }

    /**
     * Minecraft yaw of the pillar: the facing's rotation plus the extra turn, in 15° steps.
     */
    public static float yaw(BlockState state) {
        // For example, EAST (270°) with turn 5 gives 270 + 15 × 3 = 315°.
        return state.getValue(FACING).toYRot() + 15.0F * (state.getValue(TURN) - STRAIGHT);
    }

    /** Quarter-turn directions, in rotation order; index times 6 is the step of that facing. */
    private static final Direction[] ORDER = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /**
     * The pillar's heading as one number: how many 15° steps past {@link #ORDER} index 0 it is turned,
     * in the range 0 to 23.
     */
    static int step(BlockState state) {
        // A facing that is not in ORDER falls back to index 0 (SOUTH).
        int side = 0;
        for (int i = 0; i < 4; i++) {
            if (ORDER[i] == state.getValue(FACING)) {
                side = i;
            }
        }
        // For example, WEST (index 1) with turn 5 gives 6 + 5 − 2 = 9 steps (135°); EAST with turn
        // 0 gives 16.
        return Math.floorMod(side * 6 + state.getValue(TURN) - STRAIGHT, 24);
    }

    /// Splits a heading of {@code step} 15° steps back into the nearest facing and the turn around it.
    static BlockState withStep(BlockState state, int step) {
        // The heading is normalised first, so negative steps and steps of 24 or more are accepted.
        step = Math.floorMod(step, 24);
        // Adding STRAIGHT centres each facing's window from −2 to +3 steps. Step 9 gives
        // floorDiv(11, 6) = 1, so WEST with turn 5. Step 23 gives 25 / 6 = 4, which wraps to SOUTH
        // with turn (23 + 2) mod 24 = 1.
        int side = Math.floorMod(Math.floorDiv(step + STRAIGHT, 6), 4);
        return state.setValue(FACING, ORDER[side])
                .setValue(TURN, Math.floorMod(step - side * 6 + STRAIGHT, 24));
    }

    /**
     * The placer's rotation rounded to the nearest 15° step.
     */
    private static int placementStep(BlockPlaceContext context) {
        // Adding 180° makes the pillar face back toward the placer. A rotation of 0 gives 12 steps
        // (NORTH, straight), and a rotation of 7.5° rounds up to 13.
        return Math.floorMod(Math.round((context.getRotation() + 180.0F) / 15.0F), 24);
    }

    /**
     * The pillar block directly below, when this placement was redirected by {@link #stack} onto it.
     */
    private static @Nullable BlockState stackedOn(BlockPlaceContext context) {
        // Only a placement redirected by stack carries a facing, so an ordinary placement is never
        // treated as stacked.
        if (!(context instanceof FurnitureBlockItem.Shifted shifted) || shifted.facing() == null) {
            return null;
        }
        BlockState below = context.getLevel().getBlockState(context.getClickedPos().below());
        return below.getBlock() instanceof TurnPillarBlock ? below : null;
    }

    /// The facing a stacked placement carries over, otherwise the facing part of the placer's heading.
    @Override
    public Direction placementFacing(BlockPlaceContext context) {
        if (context instanceof FurnitureBlockItem.Shifted shifted && shifted.facing() != null) {
            return shifted.facing();
        }
        // The facing is taken from the same split used in getStateForPlacement, so both agree on
        // the quarter turn.
        return withStep(defaultBlockState(), placementStep(context)).getValue(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placed = super.getStateForPlacement(context);
        if (placed == null) {
            return null;
        }
        // A stacked segment keeps the facing from placementFacing and copies only the turn from
        // below. No withStep is applied, so the placer's rotation is ignored.
        BlockState stacked = stackedOn(context);
        if (stacked != null) {
            return placed.setValue(TURN, stacked.getValue(TURN));
        }
        // not stacked: the heading comes from the placer's rotation
        return withStep(placed, placementStep(context));
    }

    /**
     * Clicking the top face of a pillar of the same section places this one on top of that pillar's
     * assembly, with the same facing. Returns null when the click does not stack.
     */
    public FurnitureBlockItem.@Nullable Shifted stack(BlockPlaceContext context) {
        if (context.getClickedFace() != Direction.UP) {
            return null;
        }
        // On a top-face click the placement position lies above the block that was hit, so below()
        // returns that block.
        BlockPos clicked = context.getClickedPos().below();
        BlockState state = context.getLevel().getBlockState(clicked);
        // Pillars stack only within the same section; the trailing index may differ.
        if (!(state.getBlock() instanceof TurnPillarBlock pillar)
                || !section(pillar.design().id()).equals(section(design().id()))) {
            return null;
        }
        // only the top layer of the assembly below can be stacked on
        if (pillar.assembly().offset(pillar.part()).getY() != pillar.assembly().height() - 1) {
            return null;
        }
        Direction facing = state.getValue(FACING);
        // The new assembly's root sits directly above the old assembly's root, a full assembly
        // height up, and keeps its facing.
        return new FurnitureBlockItem.Shifted(context, pillar.root(clicked, facing)
                .above(pillar.assembly().height()), facing);
    }

    /**
     * The section of a pillar design id: everything after the prefix up to the first underscore.
     */
    static String section(String id) {
        // The id must be at least as long as PREFIX, or substring throws. For
        // "las_noches_concrete_pillar_a_1" the section is "a"; an id with no further underscore
        // returns the whole remainder.
        String body = id.substring(PREFIX.length());
        int course = body.indexOf('_');
        return course < 0 ? body : body.substring(0, course);
    }

    @Override
    public BlockState partState(int slot, BlockState root) {
        BlockState state = super.partState(slot, root);
        // A part block without the TURN property, or a source without it, is passed through
        // unchanged.
        if (!state.hasProperty(TURN) || !root.hasProperty(TURN)) {
            return state;
        }
        // every part of the assembly shares the root's turn
        return state.setValue(TURN, root.getValue(TURN));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // mirror the whole heading, facing and turn together
        return switch (mirror) {
            // Negating the heading swaps east and west. For example, step 3 (SOUTH +45°) becomes
            // 21, which is EAST with turn 5 (315°).
            case FRONT_BACK -> withStep(state, -step(state));
            // Reflecting about 12 steps swaps north and south. SOUTH (0) becomes NORTH (12), WEST
            // (6) stays WEST, and step 3 becomes 9.
            case LEFT_RIGHT -> withStep(state, STRAIGHT * 6 - step(state));
            case NONE -> state;
        };
    }
}
