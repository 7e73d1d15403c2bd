package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Arched bars and arch windows, one block per part like {@link MultiFurnitureBlock}.
 *
 * <p>{@link #FILL} records that a fill block is painted on every part of the bay, and
 * {@link #wallBlock} finds a fillable block next to or above the bay to fill with.
 */
public class ArchBarsBlock extends MultiFurnitureBlock implements EntityBlock {

    /** Designs built as arched bars. */
    public static final Set<String> DESIGNS = Set.of(
            "las_noches_prison_1_arched",
            "las_noches_prison_2_arched",
            "las_noches_arch_window",
            "las_noches_arch_window_glazed");

    /** Arched designs that are never stripped. */
    public static final Set<String> NO_STRIP = Set.of(
            "las_noches_arch_window",
            "las_noches_arch_window_glazed");

    /** Whether this part has a fill painted into it. On every part alike. */
    public static final BooleanProperty FILL = BooleanProperty.create("fill");

    /** Set at registration; throws until then. */
    public static Supplier<BlockEntityType<RoofFillBlockEntity>> FILL_TYPE = () -> {
        // newBlockEntity calls this for every filled part. Registration must replace it before any
        // filled part is placed or loaded.
        throw new IllegalStateException("Arch fill not registered");
    };

    /**
     * The part index tells which piece of the assembly this block is. It is stored beside the
     * design id so a decoded block keeps its place in the bay.
     */
    public static final MapCodec<ArchBarsBlock> ARCH_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
            BlockBehaviour.propertiesCodec()
    ).apply(i, (id, part, p) -> new ArchBarsBlock(FurnitureDesign.get(id), part, p)));

    /** The pointed arch heads: sizes 1 to 4, each plain, glazed and dark. */
    public static final Set<String> POINTED = pointed();

    /**
     * Sizes 1 to 4 times three suffixes give 12 names; for example n = 2 with "_glazed" gives
     * silbern_arch_head_2_glazed. Set.copyOf does not keep the insertion order.
     */
    private static Set<String> pointed() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (int n = 1; n <= 4; n++)
            for (String suffix : new String[]{"", "_glazed", "_dark"}) out.add("silbern_arch_head_" + n + suffix);
        return Set.copyOf(out);
    }

    /** The round arch heads. */
    public static final Set<String> ROUND = Set.of("silbern_rose_window_5");

    /** Number of segments of the rose window. */
    public static final int ROSE_SEGMENTS = 80;

    /**
     * A name in more than one set appears once. The result cannot be modified.
     */
    public static Set<String> all() {
        HashSet<String> out = new HashSet<>(DESIGNS);
        out.addAll(POINTED);
        out.addAll(ROUND);
        return Set.copyOf(out);
    }

    public ArchBarsBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        super(design, part, properties);
        // New parts start unfilled and so carry no block entity.
        registerDefaultState(defaultBlockState().setValue(FILL, false));
    }

    @Override protected MapCodec<? extends Block> codec() { return ARCH_CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(new Property[]{FILL});
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only filled parts get a block entity. Unfilled parts return null and have none.
        return state.getValue(FILL) ? new RoofFillBlockEntity(FILL_TYPE.get(), pos, state) : null;
    }

    /**
     * Right-clicking with a fillable block in the main hand fills every part of the bay
     * with it.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // The off hand, sneaking, or a non-block item all fall through to the normal part
        // behaviour.
        if (hand != InteractionHand.MAIN_HAND || player.isSecondaryUseActive()
                || !(stack.getItem() instanceof BlockItem item)) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        // This uses the block's default state, not the state the item would place.
        BlockState copied = item.getBlock().defaultBlockState();
        if (!RoofTileBlock.fillable(copied, level, pos)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        // Only the server changes blocks. The client still returns SUCCESS without changing
        // anything.
        if (!level.isClientSide()) {
            setFill(level, pos, state, copied);
            player.sendOverlayMessage(Component.literal("Bars: corners filled with "
                    + copied.getBlock().getName().getString()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Paints (or, with no block, clears) the fill on every part of the bay the given part belongs to. */
    public void setFill(Level level, BlockPos pos, BlockState state, @Nullable BlockState copied) {
        Direction facing = state.getValue(FACING);
        // Every part sits at root plus its assembly offset rotated to the facing, so any part can
        // reach the whole bay.
        BlockPos root = root(pos, facing);
        for (int i = 0; i < assembly().count(); i++) {
            BlockPos at = root.offset(FurnitureAssemblies.rotate(assembly().offset(i), facing));
            BlockState s = level.getBlockState(at);
            // Positions no longer holding arch bars are skipped, so a partial bay is filled where
            // it stands.
            if (!(s.getBlock() instanceof ArchBarsBlock)) continue;
            // FILL must be set first so the new state creates the block entity that the next lines
            // find. The flags send the change to clients without neighbour shape updates.
            level.setBlock(at, s.setValue(FILL, copied != null), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // Clearing removes the block entity explicitly along with the FILL flag.
            if (copied == null) level.removeBlockEntity(at);
            else if (level.getBlockEntity(at) instanceof RoofFillBlockEntity be) be.setFill(copied);
        }
    }

    /**
     * The first fillable block found beside the bay's top row, on either side, or above
     * its first column; null when there is none.
     */
    public @Nullable BlockState wallBlock(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos root = root(pos, facing);
        int w = assembly().width(), h = assembly().height();
        // The probes are in unrotated bay coordinates and are tried in order: left of the top row,
        // right of it, then above column 0. For example, a bay 3 wide and 4 high probes (-1,3,0),
        // (3,3,0), then (0,4,0).
        BlockPos[] probes = {
                root.offset(FurnitureAssemblies.rotate(new BlockPos(-1, h - 1, 0), facing)),
                root.offset(FurnitureAssemblies.rotate(new BlockPos(w, h - 1, 0), facing)),
                root.offset(FurnitureAssemblies.rotate(new BlockPos(0, h, 0), facing))};
        for (BlockPos at : probes) {
            BlockState s = level.getBlockState(at);
            if (RoofTileBlock.fillable(s, level, at)) return s;
        }
        return null;
    }

    static Direction facing(BlockState state) { return state.getValue(FACING); }
}
