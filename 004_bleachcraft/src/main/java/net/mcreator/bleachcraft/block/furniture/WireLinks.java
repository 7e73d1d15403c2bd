package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.block.furniture.WireBlockEntity.Link;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every wire is one {@link WireBlockEntity.Link}, stored on both endpoints. This class decides
 * whether two connectors may be joined, joins or cuts them, and works out where a link meets each
 * end in the world.
 *
 * <p>Connector positions are read from the {@link WireHost} block at each end, relative to its block
 * position and facing. Links store connector names through each end's {@link WireBlockEntity.Link.Frame},
 * so the live name is resolved from the block's current facing and mirroring.
 *
 * <p>It also queues ends for deferred validation, pairs connectors between two blocks, plans runs
 * along a line of utility poles, and picks the wire under a gaze ray.
 */
public final class WireLinks {
	/** Outcomes of linking or unlinking, for the picker's feedback line. */
	public enum Result {
		OK("ok"), EXISTS("already linked"), SELF("a wire needs two different blocks"),
		NOT_WIRE("that block takes no wire"), NO_CONNECTOR("no such connector"),
		TOO_FAR("further than 32 blocks across"),
		TOO_HIGH("more than 12 blocks up or down"),
		UNLOADED("that end is not loaded"), FULL("too many wires on one block");

		private final String text;

		Result(String text) {
			this.text = text;
		}

		public String text() {
			return text;
		}

		/**
		 * EXISTS counts as fine, so re-running a partly built run does not fail on links already
		 * present.
		 */
		public boolean fine() {
			return this == OK || this == EXISTS;
		}
	}

	/** A resolved connector pairing, ready to judge, apply, or draw. */
	public record Pair(BlockPos a, String c, BlockPos b, String tc, Result status) {
	}

	/** A wire found under a gaze ray: the owning end, the link, and where along the ray and how far off. */
	public record Picked(BlockPos owner, WireBlockEntity.Link link, double along, double off) {
	}

	private WireLinks() {
	}

	public static @Nullable WireHost host(BlockState state) {
		return state.getBlock() instanceof WireHost h ? h : null;
	}

	/**
	 * Facing defaults to south when the state has no FACING. The frame is mirrored only when WIRED
	 * is MIRRORED.
	 */
	public static WireBlockEntity.Link.Frame frame(BlockState state) {
		return new WireBlockEntity.Link.Frame(
				state.hasProperty(FacingFurnitureBlock.FACING) ? state.getValue(FacingFurnitureBlock.FACING) : Direction.SOUTH,
				state.hasProperty(WireHost.WIRED) && state.getValue(WireHost.WIRED) == WireHost.Wired.MIRRORED);
	}

	/** The live connector name, at this block, for a name stored in a link. */
	public static String nameAt(BlockGetter level, BlockPos pos, String stored) {
		return frame(level.getBlockState(pos)).name(stored);
	}

	public static BlockPos farOf(BlockGetter level, BlockPos own, WireBlockEntity.Link link) {
		return link.far(own, frame(level.getBlockState(own)));
	}

	public static WireBlockEntity.Link reverseOf(BlockGetter level, BlockPos own, WireBlockEntity.Link link) {
		Link.Frame ownFrame = frame(level.getBlockState(own));
		return link.reverse(own, ownFrame, frame(level.getBlockState(link.far(own, ownFrame))));
	}

	/** Build a link from two endpoints, using each end's frame. */
	public static WireBlockEntity.Link linkOf(BlockGetter level, BlockPos a, String c, BlockPos b, String tc, String kind) {
		return WireBlockEntity.Link.between(c, a, frame(level.getBlockState(a)), b, frame(level.getBlockState(b)), tc, kind);
	}

	// --------------------------------------------------------------------- connectors

	/** Anchor points of every connector on a block, keyed by name, as absolute coordinates. Empty if unwireable. */
	public static Map<String, Vec3> connectorPoints(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		WireHost host = host(state);
		if (host == null || !host.wireable(state) || !state.hasProperty(FacingFurnitureBlock.FACING))
			return Map.of();
		Map<String, Vec3> out = new LinkedHashMap<>();
		WireCurve.connectors(host.wireBlockId(), host.wireSection(state), state.getValue(FacingFurnitureBlock.FACING))
				.forEach((name, p) -> out.put(name, new Vec3(pos.getX() + p.x, pos.getY() + p.y, pos.getZ() + p.z)));
		return out;
	}

	public static @Nullable Vec3 connectorPoint(BlockGetter level, BlockPos pos, String name) {
		return connectorPoints(level, pos).get(name);
	}

	/** The connector on a block nearest a point, by local coordinates clamped to the block. */
	public static @Nullable String nearestConnector(BlockGetter level, BlockPos pos, Vec3 local) {
		String best = null;
		double bestD = Double.MAX_VALUE;
		for (Map.Entry<String, Vec3> e : connectorPoints(level, pos).entrySet()) {
			// Connector points are clamped into the unit block before they are compared with the
			// local point. On equal distances the first connector in map order wins.
			Vec3 rel = new Vec3(Math.clamp(e.getValue().x - pos.getX(), 0, 1),
					Math.clamp(e.getValue().y - pos.getY(), 0, 1),
					Math.clamp(e.getValue().z - pos.getZ(), 0, 1));
			double d = rel.distanceToSqr(local);
			if (d < bestD) {
				bestD = d;
				best = e.getKey();
			}
		}
		return best;
	}

	// --------------------------------------------------------------------- geometry

	/**
	 * Whether the end at {@code own} draws the link, so only one end draws it. When
	 * {@link WireCurve#lowerFirst} holds both ways round, the smaller block position draws.
	 */
	public static boolean draws(BlockPos own, Vec3 a, BlockPos far, Vec3 b) {
		// When lowerFirst holds in both directions, both ends would claim the wire. The packed
		// block position breaks the tie, so exactly one end draws it.
		if (WireCurve.lowerFirst(a, b) && WireCurve.lowerFirst(b, a)) return own.asLong() < far.asLong();
		return WireCurve.lowerFirst(a, b);
	}

	/**
	 * World-space curve of a link as seen from the end {@code own}, or null when the far end is not
	 * loaded, a connector no longer resolves, or the far end does not hold the reverse link. With
	 * {@code ownerOnly}, null also when this end does not draw the link.
	 */
	public static Vec3 @Nullable [] curveOf(Level level, BlockPos own, WireBlockEntity.Link link, boolean ownerOnly) {
		BlockPos far = farOf(level, own, link);
		if (!level.isLoaded(far))
			return null;
		Vec3 a = connectorPoint(level, own, nameAt(level, own, link.c()));
		Vec3 b = connectorPoint(level, far, nameAt(level, far, link.tc()));
		// A link whose connector name no longer resolves has no curve.
		if (a == null || b == null)
			return null;
		// Only one end draws a link.
		if (ownerOnly && !draws(own, a, far, b))
			return null;
		// A wire renders only where the far end still acknowledges it.
		if (!(level.getBlockEntity(far) instanceof WireBlockEntity other) || !other.has(reverseOf(level, own, link)))
			return null;
		// The curve always starts at the drawing end's connector, so either end builds the same
		// curve in the same direction.
		return draws(own, a, far, b)
				? WireCurve.curve(a, b, link.kind())
				: WireCurve.curve(b, a, link.kind());
	}

	// --------------------------------------------------------------------- link / unlink

	/** Whether two connectors may be joined. Pure: judges against current world state. */
	public static Result check(Level level, BlockPos a, String c, BlockPos b, String tc) {
		if (a.equals(b))
			return Result.SELF;
		if (!level.isLoaded(a) || !level.isLoaded(b))
			return Result.UNLOADED;
		WireHost host = host(level.getBlockState(a));
		WireHost other = host(level.getBlockState(b));
		if (host == null || other == null || !host.wireable(level.getBlockState(a)) || !other.wireable(level.getBlockState(b)))
			return Result.NOT_WIRE;
		Vec3 pa = connectorPoint(level, a, c);
		Vec3 pb = connectorPoint(level, b, tc);
		if (pa == null || pb == null)
			return Result.NO_CONNECTOR;
		// Horizontal span between the two connectors.
		if (WireCurve.hspan(pa, pb) > 32.000000001)
			return Result.TOO_FAR;
		// Vertical drop between the two connectors.
		if (Math.abs(pb.y - pa.y) > 12.000000001)
			return Result.TOO_HIGH;
		Link link = linkOf(level, a, c, b, tc, WireCurve.kind(c, tc));
		// EXISTS is checked before FULL, so asking again for an existing link on a full block
		// reports EXISTS, which still counts as fine.
		if (level.getBlockEntity(a) instanceof WireBlockEntity w && w.has(link))
			return Result.EXISTS;
		// Each end holds at most 32 links. Either end being full refuses the link.
		if ((level.getBlockEntity(a) instanceof WireBlockEntity w1 && w1.links().size() >= 32)
				|| (level.getBlockEntity(b) instanceof WireBlockEntity v && v.links().size() >= 32))
			return Result.FULL;
		return Result.OK;
	}

	/** Join two connectors, storing the link on both ends. */
	public static Result link(Level level, BlockPos a, String c, BlockPos b, String tc) {
		Result result = check(level, a, c, b, tc);
		if (result != Result.OK)
			return result;
		String kind = WireCurve.kind(c, tc);
		// The link is stored at each end from that end's own side, with the connector names
		// swapped. This lets each end find the other's copy through reverseOf.
		ensure(level, a).add(linkOf(level, a, c, b, tc, kind));
		ensure(level, b).add(linkOf(level, b, tc, a, c, kind));
		return Result.OK;
	}

	/** The wire block entity at a position, marking the block wired and creating it if needed. */
	public static WireBlockEntity ensure(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (host(state) == null)
			throw new IllegalStateException("not a wire block at " + pos + ": " + state);
		if (!WireHost.isWired(state))
			level.setBlock(pos, state.setValue(WireHost.WIRED, WireHost.Wired.TRUE), Block.UPDATE_ALL);
		if (level.getBlockEntity(pos) instanceof WireBlockEntity be)
			return be;
		WireBlockEntity be = new WireBlockEntity(pos, level.getBlockState(pos));
		level.setBlockEntity(be);
		return be;
	}

	/** Remove the link between two connectors from both ends. */
	public static boolean unlink(Level level, BlockPos a, String c, BlockPos b, String tc) {
		return remove(level, a, linkOf(level, a, c, b, tc, WireCurve.kind(c, tc)));
	}

	/** Remove a link given as the end that owns it, and its reverse at a loaded far end. */
	public static boolean remove(Level level, BlockPos own, WireBlockEntity.Link link) {
		boolean had = false;
		if (level.getBlockEntity(own) instanceof WireBlockEntity w)
			had = w.remove(link);
		BlockPos far = farOf(level, own, link);
		if (level.isLoaded(far) && level.getBlockEntity(far) instanceof WireBlockEntity v)
			had |= v.remove(reverseOf(level, own, link));
		tidy(level, own);
		if (level.isLoaded(far))
			tidy(level, far);
		return had;
	}

	/**
	 * A block with links is gone. Its links are withdrawn from every loaded far end, using the frame
	 * the block had, and each far end that lost one is tidied.
	 */
	public static void forgetAtFarEnds(ServerLevel level, BlockPos pos, Link.Frame frame, List<Link> links) {
		for (Link link : links) {
			BlockPos far = link.far(pos, frame);
			if (!level.isLoaded(far) || !(level.getBlockEntity(far) instanceof WireBlockEntity w))
				continue;
			if (w.remove(link.reverse(pos, frame, frame(level.getBlockState(far)))))
				tidy(level, far);
		}
	}

	/**
	 * Settle a wire end. Links whose connector is gone, or whose loaded far end no longer acknowledges
	 * them, are dropped; when the last link goes, the block returns to plain and the block entity is
	 * discarded.
	 */
	public static void tidy(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (host(state) == null || !WireHost.isWired(state))
			return;
		WireBlockEntity be = level.getBlockEntity(pos) instanceof WireBlockEntity w ? w : null;
		if (be != null) {
			// Collect first: removing from the live set while iterating it throws.
			List<Link> gone = new ArrayList<>();
			for (Link l : be.links()) {
				BlockPos far = farOf(level, pos, l);
				boolean keep = connectorPoint(level, pos, nameAt(level, pos, l.c())) != null
						&& (!level.isLoaded(far)
						|| (level.getBlockEntity(far) instanceof WireBlockEntity w1 && w1.has(reverseOf(level, pos, l))));
				if (!keep)
					gone.add(l);
			}
			for (Link l : gone) {
				BlockPos far = farOf(level, pos, l);
				Link back = reverseOf(level, pos, l);
				be.remove(l);
				if (level.isLoaded(far) && level.getBlockEntity(far) instanceof WireBlockEntity v && v.remove(back))
					tidy(level, far);
			}
		}
		// With no block entity or no links left, the block returns to plain.
		if (be == null || be.links().isEmpty()) {
			level.setBlock(pos, state.setValue(WireHost.WIRED, WireHost.Wired.FALSE), Block.UPDATE_ALL);
			level.removeBlockEntity(pos);
		}
	}

	// --------------------------------------------------------------------- deferred validation

	/** Ticks to wait after queuing before a block is validated. */
	public static final int SETTLE = 20;

	/** Most poles a run may string together. */
	public static final int MAX_RUN = 256;

	/** How close, in blocks, a gaze ray must come to a wire to pick it. */
	public static final double PICK = 0.3;

	private record Pending(Level level, BlockPos pos, long due) {
	}

	private static final java.util.concurrent.ConcurrentLinkedQueue<Pending> PENDING =
			new java.util.concurrent.ConcurrentLinkedQueue<>();

	static void queue(Level level, BlockPos pos) {
		// The position is made immutable so a mutable position the caller reuses cannot change the
		// queued entry.
		PENDING.add(new Pending(level, pos.immutable(), level.getGameTime() + SETTLE));
	}

	public static int pendingCount() {
		return PENDING.size();
	}

	public static void clearPending() {
		PENDING.clear();
	}

	/**
	 * Run the queued validations whose settle time has come, for levels of the given server only.
	 * Entries not yet due are kept; entries for other servers or other levels are dropped.
	 */
	public static void validatePending(@Nullable MinecraftServer running) {
		if (PENDING.isEmpty())
			return;
		List<Pending> later = new ArrayList<>();
		// Entries are keyed with a due time of 0, so several queued entries for the same level and
		// position validate only once per pass.
		java.util.Set<Pending> done = new java.util.HashSet<>();
		Pending p;
		while ((p = PENDING.poll()) != null) {
			// Entries whose level is not a server level of the running server are dropped, not
			// requeued.
			if (!(p.level() instanceof ServerLevel own) || own.getServer() != running)
				continue;
			if (p.level().getGameTime() < p.due()) {
				later.add(p);
				continue;
			}
			if (done.add(new Pending(p.level(), p.pos(), 0)) && p.level() instanceof ServerLevel s && s.isLoaded(p.pos()))
				validate(s, p.pos());
		}
		// Entries not yet due are put back only after draining. Re-adding them inside the loop
		// would make poll return them forever.
		PENDING.addAll(later);
	}

	/** Validate everything queued right now, regardless of its due time. */
	public static void validateNow() {
		java.util.Set<Pending> done = new java.util.HashSet<>();
		Pending p;
		while ((p = PENDING.poll()) != null)
			if (done.add(new Pending(p.level(), p.pos(), 0)) && p.level() instanceof ServerLevel s && s.isLoaded(p.pos()))
				validate(s, p.pos());
	}

	/**
	 * Drop links at one block that no longer hold: a connector that no longer exists, or a far end
	 * that is loaded but no longer acknowledges the link. Links dropped for a missing connector are
	 * withdrawn from a loaded far end too. Returns how many links were dropped.
	 */
	public static int validate(ServerLevel level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof WireBlockEntity be))
			return 0;
		List<Link> drop = new ArrayList<>();
		for (Link l : be.links()) {
			BlockPos far = farOf(level, pos, l);
			// The connector is gone, or there is no reciprocal link while the far end is loaded.
			if (connectorPoint(level, pos, nameAt(level, pos, l.c())) == null) { drop.add(l); continue; }
			if (level.isLoaded(far)
					&& (!(level.getBlockEntity(far) instanceof WireBlockEntity w) || !w.has(reverseOf(level, pos, l))))
				drop.add(l);
		}
		for (Link l : drop) be.remove(l);
		for (Link l : drop) {
			BlockPos far = farOf(level, pos, l);
			// Only links dropped for a missing connector are withdrawn from the far end. A link
			// dropped because the far end lacks the reverse has nothing there to remove.
			if (level.isLoaded(far) && connectorPoint(level, pos, nameAt(level, pos, l.c())) == null
					&& level.getBlockEntity(far) instanceof WireBlockEntity w
					&& w.remove(reverseOf(level, pos, l))) tidy(level, far);
		}
		tidy(level, pos); // drops the WIRED flag if that was the last link
		return drop.size();
	}

	// --------------------------------------------------------------------- bundling

	/** Whether a block is a crossarm section, the only place a wire bundles. */
	public static boolean crossarm(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof UtilityPoleBlock
				&& state.getValue(UtilityPoleBlock.SECTION) == UtilityPoleBlock.Section.CROSSARM;
	}

	/**
	 * The three conductors between two crossarms, as checked link requests, paired in order. Empty
	 * unless both ends are crossarms with three connectors each and their centres are apart.
	 */
	public static List<Pair> bundle(Level level, BlockPos a, BlockPos b) {
		if (!crossarm(level, a) || !crossarm(level, b)) return List.of();
		Map<String, Vec3> pa = connectorPoints(level, a);
		Map<String, Vec3> pb = connectorPoints(level, b);
		// The code expects a "centre" connector among the three.
		if (pa.size() != 3 || pb.size() != 3) return List.of();
		Vec3 ca = pa.get("centre");
		Vec3 cb = pb.get("centre");
		// Unit direction of the run, horizontally.
		double sx = cb.x - ca.x, sz = cb.z - ca.z, len = Math.hypot(sx, sz);
		if (len < 1e-6) return List.of();
		sx /= len; sz /= len;
		double ux = sx, uz = sz;

		// Default order by name: left, centre, then the rest.
		java.util.Comparator<Map.Entry<String, Vec3>> byOrder =
				java.util.Comparator.comparing(e -> order(e.getKey()));
		List<Map.Entry<String, Vec3>> la = new ArrayList<>(pa.entrySet());
		List<Map.Entry<String, Vec3>> lb = new ArrayList<>(pb.entrySet());
		la.sort(byOrder);
		lb.sort(byOrder);
		// Where both arms spread across the run, order the connectors by their position across it;
		// otherwise the name order stands.
		double spreadA = spread(la, ca, -uz, ux), spreadB = spread(lb, cb, -uz, ux);
		// Both arms must spread at least half a block across the run. Sorting both by the same
		// across-run axis pairs each conductor with the one on the same side at the far end.
		if (spreadA >= 0.5 && spreadB >= 0.5) {
			la.sort(java.util.Comparator.comparingDouble(e -> (e.getValue().x - ca.x) * -uz + (e.getValue().z - ca.z) * ux));
			lb.sort(java.util.Comparator.comparingDouble(e -> (e.getValue().x - cb.x) * -uz + (e.getValue().z - cb.z) * ux));
		}
		List<Pair> out = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			String c = la.get(i).getKey();
			String tc = lb.get(i).getKey();
			out.add(new Pair(a, c, b, tc, check(level, a, c, b, tc)));
		}
		return out;
	}

	/**
	 * List.sort is stable, so two names that both rank 2 keep the insertion order of
	 * connectorPoints.
	 */
	private static int order(String name) {
		return switch (name) {
			case "left" -> 0;
			case "centre" -> 1;
			default -> 2;
		};
	}

	private static double spread(List<Map.Entry<String, Vec3>> points, Vec3 centre, double px, double pz) {
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		for (Map.Entry<String, Vec3> e : points) {
			double d = (e.getValue().x - centre.x) * px + (e.getValue().z - centre.z) * pz;
			lo = Math.min(lo, d);
			hi = Math.max(hi, d);
		}
		return hi - lo;
	}

	/** The nearest connectors between two arbitrary blocks: the fallback when not both ends are crossarms. */
	public static @Nullable Pair nearestPair(Level level, BlockPos a, BlockPos b) {
		// Returns null when either block has no connectors. On equal distances, the first pair
		// found wins.
		String bc = null, btc = null;
		double best = Double.MAX_VALUE;
		for (Map.Entry<String, Vec3> ea : connectorPoints(level, a).entrySet())
			for (Map.Entry<String, Vec3> eb : connectorPoints(level, b).entrySet()) {
				double d = ea.getValue().distanceToSqr(eb.getValue());
				if (d < best) {
					best = d;
					bc = ea.getKey();
					btc = eb.getKey();
				}
			}
		return bc == null ? null : new Pair(a, bc, b, btc, check(level, a, bc, b, btc));
	}

	/**
	 * Every link a wire would create between two blocks, bundled where both ends are crossarms and
	 * just the nearest pair anywhere else.
	 */
	public static List<Pair> between(Level level, BlockPos a, BlockPos b) {
		List<Pair> bundle = bundle(level, a, b);
		if (!bundle.isEmpty()) return bundle;
		Pair one = nearestPair(level, a, b);
		return one == null ? List.of() : List.of(one);
	}

	// --------------------------------------------------------------------- runs along a line of poles

	/**
	 * The block a wire attaches to: a wire anchor itself, or on a utility pole the first crossarm,
	 * else the first top, else the first wireable section, found walking down from the top of the
	 * column. Null for any other block or a pole with none of these.
	 */
	public static @Nullable BlockPos head(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof WireAnchorBlock)
			return pos.immutable();
		if (!(state.getBlock() instanceof UtilityPoleBlock pole))
			return null;
		BlockPos crossarm = null, top = null, any = null;
		BlockPos at = pos;
		// First climbs at most 40 blocks to the top of the pole column, then walks down at most
		// 80. Because of the walk direction, each section kept is the highest of its kind.
		for (int i = 0; i < 40 && level.getBlockState(at.above()).is(pole); i++) at = at.above();
		for (int i = 0; i < 80 && level.getBlockState(at).is(pole); i++, at = at.below()) {
			UtilityPoleBlock.Section section = level.getBlockState(at).getValue(UtilityPoleBlock.SECTION);
			if (section == UtilityPoleBlock.Section.CROSSARM && crossarm == null) crossarm = at;
			else if (section == UtilityPoleBlock.Section.TOP && top == null) top = at;
			else if (section.wireable() && any == null) any = at;
		}
		// Priority is crossarm, then top, then any wireable section.
		BlockPos found = crossarm != null ? crossarm : (top != null ? top : any);
		return found == null ? null : found.immutable();
	}

	/**
	 * The pole heads to string between two posts, in order from first to last, or null when either
	 * has no utility pole head, both share one head, the search window is too large, or no chain of
	 * hops of at most 32 blocks across and 12 up or down reaches the end within {@link #MAX_RUN} poles.
	 */
	public static @Nullable List<BlockPos> run(Level level, BlockPos first, BlockPos last) {
		BlockPos from = head(level, first);
		BlockPos to = head(level, last);
		if (from == null || to == null || !(level.getBlockState(from).getBlock() instanceof UtilityPoleBlock)
				|| !(level.getBlockState(to).getBlock() instanceof UtilityPoleBlock))
			return null;
		if (from.equals(to)) return null;

		// Gather the candidate poles by scanning a window and keeping only real heads. The pad covers
		// one full hop to either side.
		int pad = 32;
		int x0 = Math.min(from.getX(), to.getX()) - pad, x1 = Math.max(from.getX(), to.getX()) + pad;
		int z0 = Math.min(from.getZ(), to.getZ()) - pad, z1 = Math.max(from.getZ(), to.getZ()) + pad;
		// The vertical pad of 24 is two hops of at most 12 up or down.
		int y0 = Math.min(from.getY(), to.getY()) - 24, y1 = Math.max(from.getY(), to.getY()) + 24;
		// The window is capped at 40,000 columns. Two poles 100 apart on both x and z give (100 +
		// 65)² = 27,225 columns, which is allowed.
		if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 40_000) return null;

		List<BlockPos> poles = new ArrayList<>();
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = x0; x <= x1; x++)
			for (int z = z0; z <= z1; z++) {
				// Loading is tested once per column, at from's height.
				if (!level.isLoaded(m.set(x, from.getY(), z))) continue;
				for (int y = Math.max(y0, level.getMinY()); y <= Math.min(y1, level.getMaxY()); y++) {
					m.set(x, y, z);
					BlockState state = level.getBlockState(m);
					if (!(state.getBlock() instanceof UtilityPoleBlock)) continue;
					UtilityPoleBlock.Section section = state.getValue(UtilityPoleBlock.SECTION);
					// Only crossarm, top and transformer blocks are tried as candidates. Each
					// candidate still has to be its own column's head.
					if (section != UtilityPoleBlock.Section.CROSSARM && section != UtilityPoleBlock.Section.TOP
							&& section != UtilityPoleBlock.Section.TRANSFORMER) continue;
					BlockPos head = head(level, m);
					// A pole is added once, at its head; every other block of the same column is left out.
					if (head != null && head.equals(m)) poles.add(head);
				}
			}

		List<BlockPos> path = new ArrayList<>(List.of(from));
		java.util.Set<BlockPos> seen = new java.util.HashSet<>(path);
		BlockPos at = from;
		while (!at.equals(to)) {
			// The seen set already stops revisits. MAX_RUN also bounds how long a run may grow.
			if (path.size() >= MAX_RUN) return null;
			BlockPos best = null, bestToward = null;
			double bestD = Double.MAX_VALUE, bestTowardD = Double.MAX_VALUE;
			double here = horizontal(at, to);
			for (BlockPos p : poles) {
				// These limits use block positions, not connector points, so a hop accepted here
				// can still fail check.
				if (seen.contains(p) || horizontal(at, p) > 32.0
						|| Math.abs(p.getY() - at.getY()) > 12) continue;
				double d = horizontal(at, p);
				if (d < bestD) { bestD = d; best = p; }
				// Prefer the nearest pole that closes the distance to the end; else take the nearest that fits.
				if (horizontal(p, to) < here && d < bestTowardD) { bestTowardD = d; bestToward = p; }
			}
			BlockPos next = bestToward != null ? bestToward : best;
			if (next == null) return null;
			path.add(next);
			seen.add(next);
			at = next;
		}
		return path;
	}

	private static double horizontal(BlockPos a, BlockPos b) {
		return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
	}

	/** The links a wire along the whole path would create, hop by hop. */
	public static List<Pair> runPairs(Level level, List<BlockPos> poles) {
		List<Pair> out = new ArrayList<>();
		for (int i = 0; i + 1 < poles.size(); i++) out.addAll(between(level, poles.get(i), poles.get(i + 1)));
		return out;
	}

	/** Whether every pair is one the world accepts; false when there are no pairs. */
	public static boolean allFine(List<Pair> pairs) {
		// An empty list is not fine, so a run that would create nothing is not treated as success.
		if (pairs.isEmpty()) return false;
		for (Pair p : pairs) if (!p.status().fine()) return false;
		return true;
	}

	/** Link every pair. Returns how many new links were made. */
	public static int apply(Level level, List<Pair> pairs) {
		int made = 0;
		// Pairs that already exist, or that fail check, are not counted.
		for (Pair p : pairs) if (link(level, p.a(), p.c(), p.b(), p.tc()) == Result.OK) made++;
		return made;
	}

	/** Both ends of every pair, each position once, in first-touched order. */
	public static List<BlockPos> touched(List<Pair> pairs) {
		java.util.LinkedHashSet<BlockPos> out = new java.util.LinkedHashSet<>();
		for (Pair p : pairs) {
			out.add(p.a());
			out.add(p.b());
		}
		return List.copyOf(out);
	}

	// --------------------------------------------------------------------- picking

	/**
	 * The wire under a gaze ray, if any: among owner-drawn links in the chunks near the ray, the one
	 * whose curve passes within {@link #PICK} of the ray, nearest along the ray.
	 */
	public static @Nullable Picked pick(Level level, Vec3 eye, Vec3 dir, double reach) {
		Vec3 end = eye.add(dir.scale(reach));
		// Only the chunks within a wire's span of the ray are scanned.
		int pad = 33;
		// Math.floor keeps negative coordinates in the right chunk. For x = -1, it gives chunk -1,
		// where a plain (int) cast would give 0.
		int cx0 = (int) Math.floor((Math.min(eye.x, end.x) - pad) / 16.0);
		int cx1 = (int) Math.floor((Math.max(eye.x, end.x) + pad) / 16.0);
		int cz0 = (int) Math.floor((Math.min(eye.z, end.z) - pad) / 16.0);
		int cz1 = (int) Math.floor((Math.max(eye.z, end.z) + pad) / 16.0);
		Picked best = null;
		for (int cx = cx0; cx <= cx1; cx++)
			for (int cz = cz0; cz <= cz1; cz++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) continue;
				for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
					if (!(be instanceof WireBlockEntity wire)) continue;
					for (Link link : wire.links()) {
						// Passing ownerOnly = true means each wire is tested once, from its
						// drawing end.
						Vec3[] curve = curveOf(level, wire.getBlockPos(), link, true);
						if (curve == null) continue;
						for (int i = 0; i + 1 < curve.length; i++) {
							double[] r = closest(eye, end, curve[i], curve[i + 1]);
							// Among segments within PICK of the ray, the one met earliest along
							// the ray wins.
							if (r[1] <= PICK && (best == null || r[0] < best.along()))
								best = new Picked(wire.getBlockPos(), link, r[0], r[1]);
						}
					}
				}
			}
		return best;
	}

	/** {distance along the first segment to its closest point, closest distance between the two segments}. */
	static double[] closest(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
		Vec3 d1 = q1.subtract(p1), d2 = q2.subtract(p2), r = p1.subtract(p2);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r), c = d1.dot(r), b = d1.dot(d2);
		double denom = a * e - b * b;
		double s = denom > 1e-12 ? Math.clamp((b * f - c * e) / denom, 0, 1) : 0;
		double t = (b * s + f) / e;
		if (t < 0) {
			t = 0;
			s = Math.clamp(-c / a, 0, 1);
		} else if (t > 1) {
			t = 1;
			s = Math.clamp((b - c) / a, 0, 1);
		}
		Vec3 c1 = p1.add(d1.scale(s)), c2 = p2.add(d2.scale(t));
		return new double[]{s * Math.sqrt(a), c1.distanceTo(c2)};
	}

	/** Far-end block positions of every link owned by a block. */
	public static Set<BlockPos> farEnds(Level level, BlockPos pos) {
		Set<BlockPos> out = new HashSet<>();
		if (level.getBlockEntity(pos) instanceof WireBlockEntity w)
			for (Link l : w.links())
				out.add(farOf(level, pos, l));
		return out;
	}
}
