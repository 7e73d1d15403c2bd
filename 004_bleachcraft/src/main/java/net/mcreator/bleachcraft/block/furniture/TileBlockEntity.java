package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A tile's field size and its offset inside one {@code size} x {@code size}
 * square of the field. A size of 0 means the tile has not been sized yet.
 */
public final class TileBlockEntity extends BlockEntity {
	private int size;
	private int ox;
	private int oz;

	public TileBlockEntity(BlockPos pos, BlockState state) {
		// TileBlock.TILE_TYPE must be assigned before this constructor runs, or it throws.
		super(TileBlock.TILE_TYPE.get(), pos, state);
	}

	public int size() {
		return size;
	}

	public int ox() {
		return ox;
	}

	public int oz() {
		return oz;
	}

	/** Never dirties the chunk when nothing changed: field sweeps restamp whole floors. */
	public void set(int size, int ox, int oz) {
		// Offsets are wrapped into the square; an unsized tile has none.
		int x = size > 0 ? Math.floorMod(ox, size) : 0;
		int z = size > 0 ? Math.floorMod(oz, size) : 0;
		// Without this check, each sweep would mark the chunk for saving even when nothing
		// changed.
		if (size == this.size && x == this.ox && z == this.oz) return;
		this.size = size;
		this.ox = x;
		this.oz = z;
		setChanged();
	}

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		// Queue a field sweep when the tile joins a server level.
		if (level instanceof ServerLevel) TileBlock.queue(level, getBlockPos());
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("size", size);
		output.putInt("ox", ox);
		output.putInt("oz", oz);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Missing keys read as 0, so an entity saved without them loads as unsized.
		size = input.getIntOr("size", 0);
		ox = input.getIntOr("ox", 0);
		oz = input.getIntOr("oz", 0);
	}
}
