/*
 * One part of a multi-block prop whose boolean toggle is named by its design's decor, so each
 * design gets its own property. The state definition is built while the parent constructor runs,
 * before any field exists, so create() passes the design in through a thread-local. The
 * constructor is private, which leaves create() as the only way to build a part. After
 * construction the property is looked up by name from the finished definition. partState copies
 * the root's toggle onto each part, and sneak-using a part with an empty hand flips the toggle on
 * every part of the same design in the assembly.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * One part of a multi-block furniture piece with a boolean toggle named by its
 * design's decor.  Sneak-using any part flips the toggle on every part of the
 * assembly together.
 */
public final class LongPropBlock extends MultiFurnitureBlock {
    /** The design under construction, read while the state definition is built. */
    private static final ThreadLocal<FurnitureDesign> BUILDING = new ThreadLocal<>();
    /**
     * Decoding goes through create(), so BUILDING is set when a block is rebuilt from data.
     */
    public static final MapCodec<LongPropBlock> LONG_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
            propertiesCodec()).apply(i, (id, part, p) -> create(FurnitureDesign.get(id), part, p)));

    /**
     * BUILDING is cleared in finally, so a constructor that throws does not leave a stale design
     * on the thread.
     */
    public static LongPropBlock create(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        BUILDING.set(design);
        try {
            return new LongPropBlock(design, part, properties);
        } finally {
            BUILDING.remove();
        }
    }

    private final BooleanProperty flag;

    private LongPropBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        super(design, part, properties);
        // The property is taken from the built definition by the decor's toggle name, not created
        // a second time.
        flag = (BooleanProperty) getStateDefinition().getProperty(design.decor().toggle());
        registerDefaultState(defaultBlockState().setValue(flag, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return LONG_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // This runs inside the parent constructor and relies on BUILDING having been set by
        // create().
        builder.add(BooleanProperty.create(BUILDING.get().decor().toggle()));
    }

    /** The toggle property named by this block's design. */
    public BooleanProperty flag() {
        return flag;
    }

    @Override
    public BlockState partState(int index, BlockState root) {
        BlockState s = super.partState(index, root);
        // Only when both the part and the root are props does the part take the root's toggle
        // value; otherwise the parent's state is returned unchanged.
        return s.getBlock() instanceof LongPropBlock b && root.getBlock() instanceof LongPropBlock r ? s.setValue(b.flag, root.getValue(r.flag)) : s;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // An empty hand leads on to useWithoutItem, while a held item passes.
        return stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only sneaking toggles; a plain use passes.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Only the server changes the blocks, but both sides report SUCCESS.
        if (!level.isClientSide()) {
            // The new value comes from the clicked part, and every part is then set to it, so
            // parts that disagreed end up matching.
            boolean on = !state.getValue(flag);
            Direction facing = state.getValue(FACING);
            BlockPos root = root(pos, facing);
            for (int i = 0; i < assembly().count(); i++) {
                BlockPos at = root.offset(FurnitureAssemblies.rotate(assembly().offset(i), facing));
                BlockState s = level.getBlockState(at);
                // Offsets whose block is not a prop of this design, for example a replaced part,
                // are skipped.
                if (s.getBlock() instanceof LongPropBlock b && b.design() == design()) {
                    // The flags send the change to clients without starting shape updates on the
                    // neighbours.
                    level.setBlock(at, s.setValue(b.flag, on), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            // Turning on plays an iron sound at pitch 1.3 and turning off a chain sound at 1.0;
            // the null player lets the user hear it too.
            level.playSound(null, pos, on ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                    SoundSource.BLOCKS, 0.8F, on ? 1.3F : 1.0F);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
