package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Per-cell roof data: a fill block, per-side edge flags (open or closed) and a
 * soffit override. It is saved with the block and sent in the update packet.
 */
public final class RoofFillBlockEntity extends BlockEntity {
    private static final Codec<Map<String, String>> STRINGS = Codec.unboundedMap(Codec.STRING, Codec.STRING);

    /** The fill block; entities of other types than the roof's default to white concrete. */
    private volatile @Nullable BlockState fill;
    /** Horizontal sides with an edge course: true for open, false for closed. */
    private volatile Map<Direction, Boolean> edges = Map.of();
    /** Soffit override, null for derived. */
    private volatile @Nullable Boolean soffit;

    public RoofFillBlockEntity(BlockPos pos, BlockState state) {
        super(RoofTileBlock.FILL_TYPE.get(), pos, state);
    }

    /** Entities of any type other than {@code RoofTileBlock.FILL_TYPE} start with a white concrete fill. */
    public RoofFillBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Such entities are never empty() until setFill(null) is called.
        if (!roof())
            fill = Blocks.CONCRETE.white().defaultBlockState();
    }

    private boolean roof() {
        return getType() == RoofTileBlock.FILL_TYPE.get();
    }

    public @Nullable BlockState fill() {
        return fill;
    }

    /** The edge course carried on {@code side}, if any. */
    public @Nullable Boolean edge(Direction side) {
        return edges.get(side);
    }

    public @Nullable Boolean soffit() {
        return soffit;
    }

    /** Nothing carried: removal candidate. */
    public boolean empty() {
        return fill == null && edges.isEmpty() && soffit == null;
    }

    public void setFill(@Nullable BlockState state) {
        fill = state;
        changed();
    }

    public void setEdge(Direction side, @Nullable Boolean open) {
        // Edges are changed by copy and swap: copy, change, then publish.
        EnumMap<Direction, Boolean> next = new EnumMap<>(Direction.class);
        next.putAll(edges);
        if (open == null)
            next.remove(side);
        else
            next.put(side, open);
        edges = next.isEmpty() ? Map.of() : Map.copyOf(next);
        changed();
    }

    /** Drop every edge course. */
    public void clearEdges() {
        edges = Map.of();
        changed();
    }

    public void setSoffit(@Nullable Boolean on) {
        soffit = on; // null = derive
        changed();
    }

    private void changed() {
        setChanged();
        // level is null before the entity is placed; only the dirty mark applies then.
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (fill != null)
            output.store("fill", BlockState.CODEC, fill);
        // An empty edge set is not written and loads back as empty.
        if (!edges.isEmpty()) {
            TreeMap<String, String> out = new TreeMap<>();
            // TreeMap keeps the side names in sorted order, so the saved data is stable.
            edges.forEach((side, open) -> out.put(side.getSerializedName(), open ? "open" : "closed"));
            output.store("edges", STRINGS, out);
        }
        if (soffit != null)
            output.putString("soffit", soffit ? "on" : "off");
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing fill is null on the roof type and white concrete on other types, matching the
        // constructors.
        fill = input.read("fill", BlockState.CODEC).orElse(roof() ? null : Blocks.CONCRETE.white().defaultBlockState());
        EnumMap<Direction, Boolean> read = new EnumMap<>(Direction.class);
        input.read("edges", STRINGS).ifPresent(map -> map.forEach((key, value) -> {
            Direction side = Direction.byName(key);
            // Vertical sides and values other than open or closed are dropped.
            if (side != null && side.getAxis().isHorizontal() && (value.equals("open") || value.equals("closed")))
                read.put(side, value.equals("open"));
        }));
        edges = read.isEmpty() ? Map.of() : Map.copyOf(read);
        // An unknown soffit value reads as null, meaning derived.
        soffit = input.getString("soffit").map(value -> value.equals("on") ? Boolean.TRUE
                : value.equals("off") ? Boolean.FALSE : null).orElse(null);
        // Repaint on the client so the loaded data shows at once.
        if (level != null && level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only this entity's custom data, which the client loads on update.
        return saveCustomOnly(registries);
    }
}
