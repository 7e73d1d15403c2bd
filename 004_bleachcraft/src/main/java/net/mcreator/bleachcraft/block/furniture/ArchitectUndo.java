package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

/**
 * Keeps per-player, per-tool history of block edits by snapshotting the edited positions before
 * and after an edit. It can put either snapshot back later.
 */
public final class ArchitectUndo {
    /** Maximum number of history entries kept per player and tool. */
    public static final int LIMIT = 16;

    /** One block as it stood, with its block entity's custom data if it had one. */
    public record Cell(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
    }

    /**
     * cells and after come from the same position list, so they have equal length and the same
     * order. size() pairs them by index and relies on this.
     */
    public record Entry(
            ResourceKey<Level> dimension,
            /** The cells as they were before the edit. */
            List<Cell> cells,
            /** The same cells as the edit left them. */
            List<Cell> after,
            /** Description of the edit shown in the overlay. */
            String what,
            /** Copy of the item the tool used, taken before the edit. */
            ItemStack refund) implements ToolHistory.Change {
        @Override
        public int size() {
            // Counts only positions the edit actually changed. Unchanged positions are still
            // stored, and restoring them is a no-op.
            int n = 0;
            for (int i = 0; i < cells.size(); i++)
                if (!cells.get(i).equals(after.get(i)))
                    n++;
            return n;
        }

        @Override
        public boolean matches(ServerLevel level, boolean after) {
            List<Cell> want = after ? this.after : cells;
            // True only when every position still holds exactly that side's state and block entity
            // data. snapshot removes duplicates in the same order, so plain list equality works.
            return want.equals(snapshot(level, want.stream().map(Cell::pos).toList()));
        }

        @Override
        public void put(ServerLevel level, boolean after) {
            restore(level, after ? this.after : cells);
        }

        @Override
        public boolean reachable(ServerPlayer player) {
            // Only the cells positions are checked. The after list holds the same positions.
            return player.mayBuild() && cells.stream()
                    .allMatch(c -> player.level().isLoaded(c.pos()) && player.level().mayInteract(player, c.pos()));
        }

        @Override
        public ItemStack used() {
            return refund;
        }
    }

    private ArchitectUndo() {
    }

    /** Current state and block entity data of these positions, each position once, in order. */
    public static List<Cell> snapshot(Level level, Collection<BlockPos> positions) {
        // Duplicate positions collapse to their first occurrence and keep the caller's order, so
        // before and after line up.
        ArrayList<Cell> out = new ArrayList<>(positions.size());
        for (BlockPos pos : new LinkedHashSet<>(positions)) {
            BlockEntity be = level.getBlockEntity(pos);
            // immutable() stops a mutable position passed in by the caller from changing the
            // stored cell later.
            out.add(new Cell(pos.immutable(), level.getBlockState(pos),
                    be == null ? null : be.saveCustomOnly(level.registryAccess())));
        }
        return out;
    }

    /**
     * Snapshot before the edit, run it, and keep a restorable record of what
     * changed under the architect tool. An edit that changed nothing is not
     * recorded.
     *
     * @return whether it was recorded.
     */
    public static boolean record(Player player, Level level, Collection<BlockPos> positions, String what,
            ItemStack refund, Runnable action) {
        return record("architect", player, level, positions, what, refund, action);
    }

    /** The same record, kept in the history of the named tool. */
    public static boolean record(String tool, Player player, Level level, Collection<BlockPos> positions, String what,
            ItemStack refund, Runnable action) {
        // On the client, or without a player, the edit still runs but nothing is recorded. Callers
        // can use the same call on both sides.
        if (level.isClientSide() || player == null) {
            action.run();
            return false;
        }
        List<Cell> before = snapshot(level, positions);
        // The copy is taken before the action runs because the action may change or consume the
        // stack.
        ItemStack used = refund.copy();
        action.run();
        List<Cell> after = snapshot(level, positions);
        // An edit that left every cell as it was adds no entry. This keeps empty steps out of
        // undo.
        if (before.equals(after))
            return false;
        ToolHistory.push(player.getUUID(), tool,
                new Entry(level.dimension(), before, after, what.replace('_', ' '), used), LIMIT);
        return true;
    }

    /**
     * Counts only the "architect" history. Edits recorded under another tool name are not
     * included.
     */
    public static int size(Player player) {
        return ToolHistory.undoCount(player.getUUID(), "architect");
    }

    /** Number of undone edits that could be redone. */
    public static int redoSize(Player player) {
        return ToolHistory.redoCount(player.getUUID(), "architect");
    }

    public static void clear(Player player) {
        ToolHistory.clear(player.getUUID(), "architect");
    }

    /**
     * Put the most recent edit back. Returns what was undone for the overlay,
     * or null when nothing was undone; a failure other than an empty history
     * is reported to the player.
     */
    @Nullable
    public static String undo(ServerPlayer player) {
        return step(player, true);
    }

    /** Take back the last undone edit; null when nothing was redone. */
    @Nullable
    public static String redo(ServerPlayer player) {
        return step(player, false);
    }

    /**
     * A NOTHING outcome stays silent. Any other failure is shown in the overlay, and null is
     * returned.
     */
    private static @Nullable String step(ServerPlayer player, boolean undo) {
        ToolHistory.Result r = undo ? ToolHistory.undo(player.level(), player.getUUID(), player, "architect")
                : ToolHistory.redo(player.level(), player.getUUID(), player, "architect");
        if (r.done())
            return r.change().what();
        if (r.outcome() != ToolHistory.Outcome.NOTHING)
            player.sendOverlayMessage(Component.literal(ToolHistory.describe(r, undo)));
        return null;
    }

    /**
     * Put recorded cells back: first the block states, set without neighbour
     * updates, then the block entity data, then neighbour updates for roof
     * tiles.
     */
    public static void restore(Level level, List<Cell> cells) {
        // States are compared by identity because block states are shared instances. Setting them
        // with only UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE keeps neighbours from reshaping restored
        // blocks, such as an architrave refitting its frame.
        for (Cell c : cells)
            if (level.getBlockState(c.pos()) != c.state())
                level.setBlock(c.pos(), c.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Data goes in after all states are placed, since setBlock may have replaced or dropped
        // block entities.
        for (Cell c : cells) {
            BlockEntity be = level.getBlockEntity(c.pos());
            // The cell had no block entity when recorded, so any entity now present is removed.
            if (c.data() == null) {
                if (be != null)
                    level.removeBlockEntity(c.pos());
                continue;
            }
            // Recreate a missing block entity so the saved data has somewhere to go.
            if (be == null && c.state().getBlock() instanceof EntityBlock provider) {
                be = provider.newBlockEntity(c.pos(), c.state());
                if (be != null)
                    level.setBlockEntity(be);
            }
            // If the block cannot hold an entity, the saved data is dropped.
            if (be == null)
                continue;
            // Problems while loading the data are discarded, not reported.
            be.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), c.data()));
            be.setChanged();
            // Sends the loaded data to clients, which the state pass alone would not do.
            level.sendBlockUpdated(c.pos(), c.state(), c.state(), Block.UPDATE_ALL);
        }
        // Roof tiles are the only blocks that get neighbour updates here, and only after every
        // state and entity is in place.
        for (Cell c : cells)
            if (RoofTileBlock.isRoof(c.state()))
                level.updateNeighborsAt(c.pos(), c.state().getBlock());
    }
}
