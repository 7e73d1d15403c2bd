package net.mcreator.bleachcraft.block.furniture;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * A block with a six-flag face mask and a light level in its blockstate.
 *
 * Subclasses supply their settings and display words; this class holds the
 * shared machinery: face mask helpers, rotation and mirroring, and the
 * select / edit loop used by the Architect item.
 *
 * A run is collected from the block aimed at: GROUP follows connected blocks
 * of the same type, PLANE only those in the plane of the aimed face, ONE takes
 * only the block aimed at. Collection is capped at MAX blocks.
 */
public abstract class SpecialBlock extends Block {

    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    /**
     * FACES and SIDES are parallel lists. Index i in each names the same side and bit i of a face
     * mask.
     */
    public static final List<BooleanProperty> FACES = List.of(UP, DOWN, NORTH, SOUTH, EAST, WEST);
    public static final List<Direction> SIDES = List.of(
            Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST);

    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    /**
     * Bit 0 is UP, so TOP is a mask with only the top face shown.
     */
    public static final int TOP = 1;
    /**
     * All six bits set, 63.
     */
    public static final int ALL = 0b111111;

    /** The cap on one collected run. **/
    public static final int MAX = 65_536;

    /** The item NBT key that remembers which scope the Architect item is set to. **/
    public static final String SCOPE_KEY = "special_scope";

    /** Neighbour updates disabled (UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE). **/
    private static final int QUIET = Block.UPDATE_CLIENTS | 16;

    /** One variant property with its display words. **/
    public record Setting(String id, String label, IntegerProperty property,
                          IntFunction<String> text, IntFunction<String> help) {

        /** All the setting's values. **/
        public List<Integer> values() {
            return List.copyOf(property.getPossibleValues());
        }
    }

    /** Which blocks one action reaches. **/
    public enum Scope {
        GROUP("group", "Group"),
        PLANE("plane", "Plane"),
        ONE("one", "One");

        private final String id;
        private final String label;

        Scope(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public Scope next() {
            // Cycles GROUP, PLANE, ONE, then back to GROUP.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Scope byId(String id) {
            for (Scope s : values()) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
            // An unknown or missing id falls back to GROUP.
            return GROUP;
        }

        /** What this scope selects, as a short sentence using the kind's noun. */
        public String help(SpecialBlock kind) {
            return switch (this) {
                case GROUP -> "Every connected " + kind.one() + ".";
                case PLANE -> "Only the connected ones in the plane you aim at: one floor, ceiling or wall.";
                case ONE -> "Only the block you aim at.";
            };
        }
    }

    /** A collected run plus whether the cap cut it short. **/
    public record Selection(List<BlockPos> cells, boolean capped) {}

    protected SpecialBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // ---- the variant's identity ----

    /** The variant's settings. **/
    public abstract List<Setting> settings();

    /** One block, lowercase. **/
    public abstract String one();

    /** Many blocks, lowercase. **/
    public abstract String many();

    /** The variant's title. **/
    public abstract String title();

    public @Nullable Setting setting(String id) {
        for (Setting s : settings()) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        // Null when the variant has no setting with this id.
        return null;
    }

    /** A state where only the top face shows. **/
    protected BlockState faces(BlockState state) {
        return withMask(state, TOP);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, DOWN, NORTH, SOUTH, EAST, WEST, LIGHT);
    }

    /** Placed against an identical block, the new block copies its state;
     *  otherwise it takes the default state. **/
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This is the block that was clicked on. A match copies its whole state, LIGHT included.
        BlockState against = context.getLevel().getBlockState(
                context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        return against.is(this) ? against : defaultBlockState();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Every value is read from the unchanged input state, so a face that has already been
            // moved is never moved a second time. UP and DOWN are left untouched.
            out = out.setValue(face(rotation.rotate(d)), state.getValue(face(d)));
        }
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out = out.setValue(face(mirror.mirror(d)), state.getValue(face(d)));
        }
        return out;
    }

    /** The property for one side. **/
    public static BooleanProperty face(Direction side) {
        // Depends on SIDES being in the same order as FACES.
        return FACES.get(SIDES.indexOf(side));
    }

    /** The shown faces as a six-bit mask. **/
    public static int mask(BlockState state) {
        int m = 0;
        for (int i = 0; i < 6; i++) {
            if (state.getValue(FACES.get(i))) {
                // For example, UP and NORTH shown give bits 0 and 2, which is mask 5.
                m |= 1 << i;
            }
        }
        return m;
    }

    public static BlockState withMask(BlockState state, int mask) {
        for (int i = 0; i < 6; i++) {
            // Bits above bit 5 are ignored.
            state = state.setValue(FACES.get(i), (mask >> i & 1) == 1);
        }
        return state;
    }

    public static String facesText(int mask) {
        if (mask == 0) {
            return "none";
        }
        if (mask == ALL) {
            return "all six";
        }
        var out = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            if ((mask >> i & 1) == 1) {
                // For example, mask 12 (bits 2 and 3) gives "north, south".
                out.add(i == 0 ? "top" : i == 1 ? "bottom" : SIDES.get(i).getName());
            }
        }
        return String.join(", ", out);
    }

    // ---- selection ----

    /**
     * The blocks one action should touch, starting from the block aimed at.
     * GROUP follows blocks of the same type through face and edge neighbours,
     * PLANE only through face neighbours in the plane of the aimed face, ONE is
     * only the block aimed at. Unloaded chunks are not entered.
     */
    public static Selection select(LevelReader level, BlockPos origin, Direction face, Scope scope) {
        Block block = level.getBlockState(origin).getBlock();
        if (!(block instanceof SpecialBlock)) {
            // An origin that is not a special block selects nothing.
            return new Selection(List.of(), false);
        }
        if (scope == Scope.ONE) {
            // ONE returns the origin without the chunk check used for neighbours.
            return new Selection(List.of(origin.immutable()), false);
        }
        Direction.Axis axis = face.getAxis();
        var steps = new ArrayList<BlockPos>();
        // This keeps the 6 face and 12 edge neighbours of the 3×3×3 cube, 18 steps for GROUP.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (n == 0 || n == 3) {
                        continue; // skip the block itself and corner diagonals
                    }
                    BlockPos step = new BlockPos(dx, dy, dz);
                    // axis.choose picks the offset along the aimed face's axis. For example,
                    // aiming at UP requires dy = 0, which leaves 4 steps.
                    if (scope == Scope.PLANE && (n != 1 || axis.choose(dx, dy, dz) != 0)) {
                        continue; // PLANE: face steps within the aimed plane only
                    }
                    steps.add(step);
                }
            }
        }
        // Positions are marked as seen when pushed, so each one enters the stack at most once.
        var seen = new LongOpenHashSet();
        var stack = new LongArrayList();
        var cells = new ArrayList<BlockPos>();
        stack.add(origin.asLong());
        seen.add(origin.asLong());
        var at = new BlockPos.MutableBlockPos();
        boolean capped = false;
        while (!stack.isEmpty()) {
            // The cap is checked before a cell is taken, so cells never exceed MAX. With
            // depth-first order, step order decides which blocks fall outside the cap.
            if (cells.size() >= MAX) {
                capped = true;
                break;
            }
            at.set(stack.removeLong(stack.size() - 1));
            cells.add(at.immutable());
            for (BlockPos s : steps) {
                long next = BlockPos.asLong(at.getX() + s.getX(), at.getY() + s.getY(), at.getZ() + s.getZ());
                if (seen.contains(next)) {
                    continue;
                }
                BlockPos neighbour = BlockPos.of(next);
                // hasChunkAt is checked first so unloaded chunks are never read. Only the origin's
                // exact block joins, not any SpecialBlock.
                if (level.hasChunkAt(neighbour) && level.getBlockState(neighbour).is(block)) {
                    seen.add(next);
                    stack.add(next);
                }
            }
        }
        return new Selection(List.copyOf(cells), capped);
    }

    /** The lowest and highest value of one property over the cells, or {0, 0} if none has it. **/
    public static int[] range(LevelReader level, List<BlockPos> cells, IntegerProperty property) {
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (BlockPos pos : cells) {
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(property)) {
                continue; // cells without the property are skipped
            }
            int v = state.getValue(property);
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // lo > hi only when no cell had the property.
        return lo > hi ? new int[] { 0, 0 } : new int[] { lo, hi };
    }

    /** Whether the special blocks among the cells do not all show the same faces. **/
    public static boolean mixedFaces(LevelReader level, List<BlockPos> cells) {
        // -1 cannot be a mask because masks run from 0 to 63.
        int first = -1;
        for (BlockPos pos : cells) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof SpecialBlock)) {
                continue;
            }
            int m = mask(state);
            if (first < 0) {
                first = m;
            } else if (m != first) {
                return true;
            }
        }
        return false;
    }

    // ---- the Architect item's edit loop ----

    /**
     * Apply one edit to every selected cell still holding the origin's block,
     * recorded as one undoable step. Returns the number of blocks changed.
     */
    public static int apply(String tool, Player player, Level level, BlockPos origin, Direction face,
                            Scope scope, String what, UnaryOperator<BlockState> edit) {
        Selection sel = select(level, origin, face, scope);
        if (sel.cells().isEmpty()) {
            return 0;
        }
        // Cells are checked again inside the recorded step, so any cell no longer holding the
        // origin's block is skipped.
        Block block = level.getBlockState(origin).getBlock();
        // A one-element array so the lambda can count.
        int[] changed = { 0 };
        ArchitectUndo.record(tool, player, level, sel.cells(), what, ItemStack.EMPTY, () -> {
            for (BlockPos pos : sel.cells()) {
                BlockState state = level.getBlockState(pos);
                if (!state.is(block)) {
                    continue;
                }
                BlockState next = edit.apply(state);
                // setValue with an unchanged value returns the same state instance, so edits that
                // change nothing are neither set nor counted.
                if (next != state && level.setBlock(pos, next, SpecialBlock.QUIET)) {
                    changed[0]++;
                }
            }
        });
        return changed[0];
    }

    public static Scope scope(ItemStack stack) {
        // Items with no stored scope read as "group".
        return Scope.byId(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr(SCOPE_KEY, "group"));
    }

    public static void setScope(ItemStack stack, Scope scope) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString(SCOPE_KEY, scope.id()));
    }

    /** The count with the singular or plural noun. **/
    public String count(int n) {
        // For example, 1 gives "1 " plus one(), and 0 or 2 use many().
        return n + " " + (n == 1 ? one() : many());
    }
}
