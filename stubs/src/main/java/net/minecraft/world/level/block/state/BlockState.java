// Stand-in for the host (net.minecraft.world.level.block.state): the members the mods call; not the real library.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values; one shared instance per combination. */
public class BlockState {
    /** A state as its block's id ("Name") and its property values by name ("Properties"). */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("Name").forGetter(state -> BuiltInRegistries.BLOCK.getKey(state.getBlock())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::valueNames))
            .apply(instance, BlockState::fromNames));
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> table;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
        this.owner = owner;
        this.values = values;
        this.table = table;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean is(net.minecraft.core.HolderSet<Block> blocks) {
        return blocks.contains(owner.builtInRegistryHolder());
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        return table.get(changed);
    }

    /** The state with the property's next value, wrapping round. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        // A shape counts as full when it covers the whole cube, even if it reaches beyond it. The
        // game requires a shape exactly equal to the cube, so a full-width shape 1.5 blocks tall
        // is full here but not there.
        return !shape.isEmpty() && Shapes.join(Shapes.block(), shape, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST).isEmpty();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: any full collision cube is sturdy on every side. The game checks
        // the support shape of the given face, so a top slab is sturdy upward there but not here.
        return isCollisionShapeFullBlock(level, pos);
    }

    /** Whether the block stops movement: it has collision and is no liquid. */
    public boolean blocksMotion() {
        // The game derives this from isSolid and excludes cobwebs and bamboo saplings. Here any
        // colliding, non-air block without fluid counts, however thin.
        return owner.properties().hasCollision && !isAir() && getFluidState().isEmpty();
    }

    public boolean isSolid() {
        if (owner.properties().forceSolidOn) {
            return true;
        }
        VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Only height is tested here. The game also counts a collision box whose average side is
        // large enough, so a bottom slab is solid there but not here.
        return !shape.isEmpty() && shape.bounds().getYsize() >= 1.0;
    }

    public boolean isSolidRender() {
        // The game tests the occlusion shape rather than the collision shape. So soul sand, whose
        // collision sits lower than a cube, renders solid there but not here.
        return owner.properties().canOcclude && isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public int getLightDampening() {
        return isSolidRender() ? 15 : owner.propagatesSkylightDown(this) ? 0 : 1;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return getLightEmission();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
        return owner.properties().friction;
    }

    /** Asks the six neighbours to fit their shapes to this state, breaking those that come out as air. */
    public void updateNeighbourShapes(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int flags) {
        updateNeighbourShapes(level, pos, flags, 512);
    }

    public void updateNeighbourShapes(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        // Neighbours are visited in Direction.values() order, not the game's west, east, north,
        // south, down, up order. A kept neighbour is set with the neighbours flag cleared, where
        // the game clears only the drop-suppression flag.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = level.getBlockState(neighborPos);
            BlockState fitted = neighbor.updateShape(level, level, neighborPos, direction.getOpposite(), pos, this, level.getRandom());
            if (fitted != neighbor) {
                if (fitted.isAir() && !neighbor.isAir()) {
                    level.destroyBlock(neighborPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                } else {
                    level.setBlock(neighborPos, fitted, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
                }
            }
        }
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor.apply(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    /** Entities may break any block of the stand-in. */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
        return true;
    }

    /** The stand-in draws no randomly offset plants. */
    public Vec3 getOffset(BlockPos pos) {
        return Vec3.ZERO;
    }

    public BlockState updateShape(LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, net.minecraft.util.RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    public InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player, net.minecraft.world.InteractionHand hand,
            BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, net.minecraft.world.level.redstone.Orientation orientation,
            boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void onExplosionHit(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
            java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, BlockPos> dropConsumer) {
        owner.onExplosionHit(this, level, pos, explosion, dropConsumer);
    }

    private Map<String, String> valueNames() {
        Map<String, String> names = new java.util.LinkedHashMap<>();
        values.forEach((property, value) -> names.put(property.getName(), name(property, value)));
        return names;
    }

    /** The state of the named block with the named values; unknown names and values keep the default. */
    private static BlockState fromNames(Identifier id, Map<String, String> names) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            if (property != null) {
                state = withName(state, property, entry.getValue());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withName(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((property, value) -> out.append(property.getName()).append('=').append(name(property, value)).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
