package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The wire links of one host block. Each link names a connector on this host,
 * the offset to the far host in this host's own frame, the far connector and
 * the line kind.
 */
public final class WireBlockEntity extends BlockEntity {
	public record Link(String c, int dx, int dy, int dz, String tc, String kind) {
		/**
		 * kind is always written but optional on read; a stored link without it loads as a power
		 * line.
		 */
		public static final Codec<Link> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("c").forGetter(Link::c), Codec.INT.fieldOf("dx").forGetter(Link::dx),
				Codec.INT.fieldOf("dy").forGetter(Link::dy), Codec.INT.fieldOf("dz").forGetter(Link::dz),
				Codec.STRING.fieldOf("tc").forGetter(Link::tc), Codec.STRING.optionalFieldOf("kind").forGetter(l -> Optional.of(l.kind())))
				.apply(i, (c, dx, dy, dz, tc, kind) -> new Link(c, dx, dy, dz, tc, kind.orElse(WireCurve.POWER))));

		/** Quarter turns for a facing, counted from south. */
		public static int turns(Direction facing) {
			// Up and down have no quarter turn and count as south.
			return switch (facing) {
				case SOUTH -> 0;
				case WEST -> 1;
				case NORTH -> 2;
				case EAST -> 3;
				default -> 0;
			};
		}

		/** Turns an offset by the given number of quarter turns, (x,z) -> (-z,x) each. */
		public static int[] turn(int x, int z, int turns) {
			// floorMod makes negative counts work, so -1 turns is 3: (1,0) goes to (0,1) after one
			// turn and comes back after -1.
			for (int i = 0, n = Math.floorMod(turns, 4); i < n; i++) {
				int t = x;
				x = -z;
				z = t;
			}
			return new int[] { x, z };
		}

		/** The far host's world position, seen from a host at {@code own} with the given frame. */
		public BlockPos far(BlockPos own, Frame frame) {
			// Mirror first, then turn. local undoes this in the opposite order, turn back and then
			// mirror, so far and local stay exact inverses.
			int[] w = turn(frame.mirrored() ? -dx : dx, dz, Link.turns(frame.facing()));
			return own.offset(w[0], dy, w[1]);
		}

		/** An offset expressed in a host's own frame — the inverse of {@link #far}. */
		private static int[] local(int x, int z, Frame frame) {
			int[] l = turn(x, z, -Link.turns(frame.facing()));
			return new int[] { frame.mirrored() ? -l[0] : l[0], l[1] };
		}

		/** The same link as stored at the far host. */
		public Link reverse(BlockPos own, Frame ownFrame, Frame farFrame) {
			BlockPos far = far(own, ownFrame);
			// The offset runs from the far host back to this one and is put into the far host's
			// frame. The height offset just flips sign.
			int[] l = local(own.getX() - far.getX(), own.getZ() - far.getZ(), farFrame);
			// The connectors swap roles, so the far host's own connector comes first.
			return new Link(tc, l[0], -dy, l[1], c, kind);
		}

		/** A link from a host at {@code own} to one at {@code far}, with each connector
		 * name stored in its host's unmirrored form. */
		public static Link between(String c, BlockPos own, Frame ownFrame, BlockPos far, Frame farFrame, String tc, String kind) {
			int[] l = local(far.getX() - own.getX(), far.getZ() - own.getZ(), ownFrame);
			// mirrorName is its own inverse, so the same call converts both ways between visible
			// and stored names.
			return new Link(ownFrame.name(c), l[0], far.getY() - own.getY(), l[1], farFrame.name(tc), kind);
		}

		/** The host-frame inputs of {@link #far}. */
		public record Frame(Direction facing, boolean mirrored) {
			public String name(String stored) {
				return mirrored ? WireCurve.mirrorName(stored) : stored;
			}
		}
	}

	/** Throws until the wire block entity type is registered. */
	public static Supplier<BlockEntityType<WireBlockEntity>> TYPE = () -> {
		throw new IllegalStateException("Wire not registered");
	};

	/**
	 * Only add enforces this cap. Loading takes whatever list was saved.
	 */
	public static final int MAX_LINKS = 32;
	private static final Codec<List<Link>> LINKS = Link.CODEC.listOf();

	/**
	 * Copy on write: every change builds a new immutable list, so readers never see a list in
	 * mid-change.
	 */
	private volatile List<Link> links = List.of();

	private volatile int version;

	/** Data derived from the links, with when and at which version it was built. */
	public volatile @Nullable Object cache;

	/**
	 * With cachedVersion at -1 and version starting at 0, a fresh entity never looks cached.
	 */
	public volatile long cachedAt = Long.MIN_VALUE;

	public volatile int cachedVersion = -1;

	public WireBlockEntity(BlockPos pos, BlockState state) {
		super(TYPE.get(), pos, state);
	}

	/** The links. The list is immutable and replaced on every change, so the
	 * snapshot a caller holds cannot change under it. */
	public List<Link> links() {
		return links;
	}

	/** Bumps on every change, including loading. */
	public int version() {
		return version;
	}

	/** The host frame of this terminal, read off the block state. */
	public Link.Frame frame() {
		return WireLinks.frame(getBlockState());
	}

	public BlockPos far(Link link) {
		return link.far(worldPosition, frame());
	}

	public boolean has(Link link) {
		// Link is a record, so equality compares all six fields.
		return links.contains(link);
	}

	/** Refused if already present or once full. */
	public boolean add(Link link) {
		if (links.contains(link) || links.size() >= MAX_LINKS)
			return false;
		var next = new ArrayList<>(links);
		next.add(link);
		links = List.copyOf(next);
		changed();
		return true;
	}

	public boolean remove(Link link) {
		if (!links.contains(link))
			return false;
		var next = new ArrayList<>(links);
		// add refuses duplicates, so one removal clears the link.
		next.remove(link);
		links = List.copyOf(next);
		changed();
		return true;
	}

	/** Drop every link the predicate rejects, in one change. Returns how many went. */
	public int retain(Predicate<Link> keep) {
		var next = new ArrayList<Link>();
		for (var l : links)
			if (keep.test(l))
				next.add(l);
		int gone = links.size() - next.size();
		// When nothing is dropped, version stays put and no update is sent.
		if (gone > 0) {
			links = List.copyOf(next);
			changed();
		}
		return gone;
	}

	private void changed() {
		// The version is bumped first, so any cache stamped with the old version is stale before
		// clients hear of the change.
		version++;
		setChanged();
		// Flag 2 sends the change to clients without a neighbour update.
		if (level != null)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		// Only the server level queues the host.
		if (level instanceof ServerLevel)
			WireLinks.queue(level, getBlockPos());
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		if (level instanceof ServerLevel server)
			WireLinks.forgetAtFarEnds(server, pos, WireLinks.frame(state), links);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// An empty list is not written; loading treats a missing key as empty.
		if (!links.isEmpty())
			output.store("links", LINKS, links);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		links = List.copyOf(input.read("links", LINKS).orElse(List.of()));
		// Loading counts as a change, so caches built from the old data go stale.
		version++;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get the same custom data as a save, which includes the links.
		return saveCustomOnly(registries);
	}
}
