// Stand-in for the host (net.minecraft.world.level.block.entity): the members the mods call; not the real library.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data a block keeps at its position, saved through a value output with its type id and position. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean remove;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /** Marks the chunk as changed, so it is saved. */
    public void setChanged() {
        // Only the chunk is marked here; the game's version also tells neighbouring comparators of
        // the change.
        if (level != null) {
            level.getChunk(worldPosition).markUnsaved();
        }
    }

    /** Called when the block entity joins a loaded level. */
    public void onLoad() {
    }

    /** Called before the block entity is removed with its block. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> "block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type) + " at " + worldPosition;
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    public void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    /** A block entity of the type named by the tag's "id", loaded from the tag; null for an unknown type. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        // Nothing is logged or caught here; the game's loader logs and gives null for a bad id or
        // a failed load.
        BlockEntityType<?> type = tag.getString("id").map(Identifier::parse).map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getValue).orElse(null);
        BlockEntity blockEntity = type == null ? null : type.create(pos, state);
        if (blockEntity != null) {
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        }
        return blockEntity;
    }

    public CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public void loadWithComponents(ValueInput input) {
        // The game also reads the saved data components here; this only runs loadAdditional.
        loadAdditional(input);
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(problemReporter(), registries);
        saveAdditional(output);
        return output.buildResult();
    }

    /** The saved data with the type id and the position. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    private ProblemReporter problemReporter() {
        return ProblemReporter.DISCARDING.forChild(problemPath());
    }
}
