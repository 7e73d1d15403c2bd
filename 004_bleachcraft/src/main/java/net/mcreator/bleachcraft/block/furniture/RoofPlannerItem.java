/*
 * Keeps a roof, dome or flare plan in the item stack's custom data; every entry point reads it
 * with Plan.of, changes it and writes it back with Plan.write, so the stack holds all state
 * between clicks. Block clicks reach a per-mode handler through click(), screen buttons go through
 * button(), and a sneak click or the build button reaches build(). Building asks RoofPlan,
 * RoofDome or RoofFlare for the blocks, lays them, and records the cells before and after in
 * ToolHistory for undo and redo. Building again in the same session first restores the previous
 * build, unless its cells were changed since.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The roof planner: its plan on the item, the clicks that trace it, the screen's buttons that shape
 * it, and the build with its one undo. Three modes share the item: a roof over a traced outline of
 * wall tops (clicks add axis-straight corners; clicking the first corner closes it), a dome from a
 * centre and its radii, and a flare, the skirt at a round tower's foot, from a centre and two radii.
 * The geometry itself is {@link RoofPlan}, {@link RoofDome} and {@link RoofFlare}.
 */
public final class RoofPlannerItem extends Item {
	/** The custom data key the plan lives under. */
	public static final String KEY = "roof_planner";

	/** The drum blocks the dome and the flare cycle through, the default chamfer course first. */
	public static final List<String> DRUMS = List.of(RoofDome.DEFAULT_DRUM, "minecraft:stone_bricks",
			"minecraft:polished_blackstone_bricks", "minecraft:deepslate_tiles", "minecraft:quartz_bricks",
			"minecraft:smooth_stone", "minecraft:white_concrete");

	/** Corners an outline or a hole may have. */
	public static final int MAX_POINTS = 64;
	/** Roof builds kept for undo. */
	public static final int UNDO_LIMIT = 1;

	public RoofPlannerItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) {
		// A left click with the planner never breaks the block.
		return false;
	}

	/** One stack's plan, read from and written back to its custom data. */
	public static final class Plan {
		/** 0 roof, 1 dome, 2 flare. */
		public int mode;
		// -- roof --
		public final List<int[]> points = new ArrayList<>();
		/**
		 * True only for a ring of at least four corners; the closing click sets it without adding
		 * the first corner to points again.
		 */
		public boolean closed;
		/** The wall-top course the outline was traced on. */
		public int y;
		/**
		 * The edge that the screen's edge, end and split buttons act on; edge i runs from corner i
		 * to corner i + 1, and the last edge wraps back to the first corner.
		 */
		public int selected;
		/** Per edge: an index into {@link RoofPlan#END_TYPES}, and the irimoya split. */
		public int[] ends = new int[0];
		/**
		 * New edges get a split of 2, and the buttons keep splits between 1 and 4.
		 */
		public int[] splits = new int[0];
		/** 1 for a block per block, 0 for half a block per block. */
		public int pitch;
		public int overhang = 1;
		/**
		 * The buttons keep overhang, drop and step between 0 and 2, and skirt between 0 and 3.
		 */
		public int drop;
		public int skirt;
		public int step;
		/** An index into {@link RoofPlan#FAMILIES}. */
		public int family;
		public boolean verges = true;
		/**
		 * Each hole is a closed ring of {x, z} corners inside the outline, stored without
		 * repeating its first corner.
		 */
		public final List<List<int[]>> holes = new ArrayList<>();
		/** Whether clicks trace a hole, and the hole traced so far. */
		public boolean holeMode;
		public final List<int[]> draft = new ArrayList<>();
		/** A fresh run's id, so a build replaces only the last build of the same run. */
		public long session;
		/**
		 * The identifier of the dimension as text; it is compared with the clicked level's before
		 * any later click or build.
		 */
		public String dimension = "";
		// -- dome --
		public boolean domeSet;
		/** The centre in half blocks, and the clicked block's level. */
		public int domeCx2, domeCz2, domeY;
		/**
		 * Dome radii in whole blocks; clicks and buttons keep them between 1 and
		 * RoofDome.MAX_RADIUS, and they stay equal while round is set.
		 */
		public int rx = 4, rz = 4;
		public boolean round = true;
		/** The rise in half blocks; 0 is automatic. */
		public int rise2;
		/** An index into {@link RoofDome#PROFILES}. */
		public int profile;
		public String drum = RoofDome.DEFAULT_DRUM;
		/**
		 * The oculus buttons keep it between 0 and one less than the smaller radius.
		 */
		public int oculus;
		/** An index into {@link RoofPlan#FAMILIES}, or -1 for no band. */
		public int band = -1;
		/**
		 * The band buttons keep this between 1 and 8.
		 */
		public int bandEvery = 2;
		public boolean daylight;
		// -- flare --
		/** 0 nothing, 1 the centre, 2 the tower radius, 3 the base radius too. */
		public int flareStage;
		public int flareCx2, flareCz2, flareY;
		/**
		 * Tower and base radii of the flare; once both are set, clicks and buttons keep r1 greater
		 * than r0.
		 */
		public int r0, r1;
		/** The height in half blocks; 0 is automatic. */
		public int fh2;

		public static Plan of(ItemStack stack) {
			Plan p = new Plan();
			// copyTag works on a copy, so reading never touches the stack; a stack without the key
			// yields an empty tag, and every field takes its default.
			CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
			// floorMod wraps any stored value into 0 to 2, so a stored -1 becomes 2, the flare
			// mode.
			p.mode = Math.floorMod(t.getIntOr("mode", 0), 3);
			p.points.addAll(unflat(t.getIntArray("points").orElse(new int[0])));
			// Only a ring of at least four corners counts as closed.
			p.closed = t.getBooleanOr("closed", false) && p.points.size() >= 4;
			p.y = t.getIntOr("y", 0);
			int n = p.points.size();
			// The per-edge arrays are resized to the number of corners read, so a short or long
			// tag still gives one entry per edge.
			p.ends = fit(t.getIntArray("ends").orElse(new int[0]), n, 0);
			p.splits = fit(t.getIntArray("splits").orElse(new int[0]), n, 2);
			// floorMod keeps the selection between 0 and n - 1; with no corners it is 0.
			p.selected = n == 0 ? 0 : Math.floorMod(t.getIntOr("selected", 0), n);
			p.pitch = t.getIntOr("pitch", 0) == 1 ? 1 : 0;
			p.overhang = t.getIntOr("overhang", 1);
			p.drop = t.getIntOr("drop", 0);
			p.skirt = t.getIntOr("skirt", 0);
			p.step = t.getIntOr("step", 0);
			p.family = Math.floorMod(t.getIntOr("family", 0), RoofPlan.FAMILIES.size());
			p.verges = t.getBooleanOr("verges", true);
			// Holes are stored flat: a corner count, then that many x, z pairs, per hole.
			int[] h = t.getIntArray("holes").orElse(new int[0]);
			// For example, 4, 0,0, 2,0, 2,2, 0,2 is one hole with four corners, after which i
			// jumps by 9 to the next count; the loop stops before a hole whose pairs would run
			// past the end.
			for (int i = 0; i < h.length && i + 1 + 2 * h[i] <= h.length; i += 1 + 2 * h[i])
				p.holes.add(unflat(Arrays.copyOfRange(h, i + 1, i + 1 + 2 * h[i])));
			p.holeMode = t.getBooleanOr("hole_mode", false);
			p.draft.addAll(unflat(t.getIntArray("draft").orElse(new int[0])));
			p.session = t.getLongOr("session", 0);
			p.dimension = t.getStringOr("dimension", "");
			p.domeSet = t.getBooleanOr("dome_set", false);
			p.domeCx2 = t.getIntOr("dome_cx2", 0);
			p.domeCz2 = t.getIntOr("dome_cz2", 0);
			p.domeY = t.getIntOr("dome_y", 0);
			p.rx = t.getIntOr("rx", 4);
			p.rz = t.getIntOr("rz", 4);
			p.round = t.getBooleanOr("round", true);
			p.rise2 = t.getIntOr("rise2", 0);
			p.profile = Math.floorMod(t.getIntOr("profile", 0), RoofDome.PROFILES.size());
			p.drum = t.getStringOr("drum", RoofDome.DEFAULT_DRUM);
			p.oculus = t.getIntOr("oculus", 0);
			p.band = t.getIntOr("band", -1);
			p.bandEvery = t.getIntOr("band_every", 2);
			p.daylight = t.getBooleanOr("daylight", false);
			p.flareStage = t.getIntOr("flare_stage", 0);
			p.flareCx2 = t.getIntOr("flare_cx2", 0);
			p.flareCz2 = t.getIntOr("flare_cz2", 0);
			p.flareY = t.getIntOr("flare_y", 0);
			p.r0 = t.getIntOr("r0", 0);
			p.r1 = t.getIntOr("r1", 0);
			p.fh2 = t.getIntOr("fh2", 0);
			return p;
		}

		/**
		 * Every field is written every time, defaults included, into a fresh tag.
		 */
		public void write(ItemStack stack) {
			CompoundTag t = new CompoundTag();
			t.putInt("mode", mode);
			t.putIntArray("points", flat(points));
			t.putBoolean("closed", closed);
			t.putInt("y", y);
			t.putInt("selected", selected);
			t.putIntArray("ends", ends);
			t.putIntArray("splits", splits);
			t.putInt("pitch", pitch);
			t.putInt("overhang", overhang);
			t.putInt("drop", drop);
			t.putInt("skirt", skirt);
			t.putInt("step", step);
			t.putInt("family", family);
			t.putBoolean("verges", verges);
			// Holes are flattened in the same layout of a count followed by pairs that of() reads
			// back.
			List<Integer> h = new ArrayList<>();
			for (List<int[]> hole : holes) {
				h.add(hole.size());
				for (int v : flat(hole))
					h.add(v);
			}
			t.putIntArray("holes", h.stream().mapToInt(Integer::intValue).toArray());
			t.putBoolean("hole_mode", holeMode);
			t.putIntArray("draft", flat(draft));
			t.putLong("session", session);
			t.putString("dimension", dimension);
			t.putBoolean("dome_set", domeSet);
			t.putInt("dome_cx2", domeCx2);
			t.putInt("dome_cz2", domeCz2);
			t.putInt("dome_y", domeY);
			t.putInt("rx", rx);
			t.putInt("rz", rz);
			t.putBoolean("round", round);
			t.putInt("rise2", rise2);
			t.putInt("profile", profile);
			t.putString("drum", drum);
			t.putInt("oculus", oculus);
			t.putInt("band", band);
			t.putInt("band_every", bandEvery);
			t.putBoolean("daylight", daylight);
			t.putInt("flare_stage", flareStage);
			t.putInt("flare_cx2", flareCx2);
			t.putInt("flare_cz2", flareCz2);
			t.putInt("flare_y", flareY);
			t.putInt("r0", r0);
			t.putInt("r1", r1);
			t.putInt("fh2", fh2);
			// Only the KEY entry is replaced; other custom data on the stack stays.
			CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(KEY, t));
		}

		/** Whether the current mode has all it needs to build. */
		public boolean ready() {
			return switch (mode) {
				case 1 -> domeSet;
				case 2 -> flareStage >= 3;
				default -> closed;
			};
		}

		/** The roof over the outline. */
		public RoofPlan.Options options() {
			Map<Integer, String> e = new HashMap<>();
			Map<Integer, Integer> s = new HashMap<>();
			// The keys are edge indices; an end index that is out of range wraps into END_TYPES,
			// while splits pass through as stored.
			for (int i = 0; i < ends.length; i++) {
				e.put(i, RoofPlan.END_TYPES.get(Math.floorMod(ends[i], RoofPlan.END_TYPES.size())));
				s.put(i, splits[i]);
			}
			// A pitch of 1 becomes a rise of 1.0 per block, and any other value becomes 0.5.
			return new RoofPlan.Options(points, y, pitch == 1 ? 1.0 : 0.5, overhang, e, s, skirt, step, drop, holes,
					RoofPlan.FAMILIES.get(family), verges);
		}

		private @Nullable String bandFamily() {
			// Any negative band means no band family; other values are wrapped into FAMILIES.
			return band < 0 ? null : RoofPlan.FAMILIES.get(Math.floorMod(band, RoofPlan.FAMILIES.size()));
		}

		/** The dome over the centre. */
		public RoofDome.Options domeOptions() {
			// Centres are stored doubled, so a dome_cx2 of 21 becomes 10.5; a rise2 of 0 passes
			// null for the automatic rise.
			return new RoofDome.Options(domeCx2 / 2.0, domeCz2 / 2.0, rx, rz, domeY, drop,
					rise2 == 0 ? null : rise2 / 2.0, RoofDome.PROFILES.get(profile), RoofPlan.FAMILIES.get(family),
					RoofDome.drum(drum), null, 2, oculus, bandFamily(), bandEvery, daylight);
		}

		/** The flare's height in blocks: as set, or the steepest skirt that is all shell. */
		public double flareHeight() {
			return fh2 == 0 ? RoofFlare.defaultHeight(r0, r1) : fh2 / 2.0;
		}

		/** The flare around the tower. */
		public RoofFlare.Options flareOptions() {
			return new RoofFlare.Options(flareCx2 / 2.0, flareCz2 / 2.0, r0, r1, flareHeight(), flareY,
					RoofPlan.FAMILIES.get(family), RoofDome.drum(drum), null, bandFamily(), bandEvery);
		}

		/** A fresh run: a new session in this level. */
		void start(Level level) {
			// OR-ing with 1 makes the session odd, so it is never 0, which is the value read from
			// a plan that was never started.
			session = level.getRandom().nextLong() | 1;
			dimension = level.dimension().identifier().toString();
		}

		/** Per-edge settings sized to the current edges. */
		void edges() {
			// Called after every change to the corner count: new edges get end type 0 and split 2,
			// and edges that are dropped lose their settings.
			ends = fit(ends, points.size(), 0);
			splits = fit(splits, points.size(), 2);
			selected = points.isEmpty() ? 0 : Math.floorMod(selected, points.size());
		}
	}

	private static int[] flat(List<int[]> pts) {
		// Points become x, z pairs in order, so [[1, 2], [3, 4]] becomes [1, 2, 3, 4].
		int[] out = new int[pts.size() * 2];
		for (int i = 0; i < pts.size(); i++) {
			out[2 * i] = pts.get(i)[0];
			out[2 * i + 1] = pts.get(i)[1];
		}
		return out;
	}

	private static List<int[]> unflat(int[] flat) {
		List<int[]> out = new ArrayList<>();
		// A trailing half pair is dropped.
		for (int i = 0; i + 2 <= flat.length; i += 2)
			out.add(new int[] {flat[i], flat[i + 1]});
		return out;
	}

	private static int[] fit(int[] values, int n, int fallback) {
		// Keeps the first n values and pads with the fallback: [3, 1] fitted to 4 with fallback 2
		// gives [3, 1, 2, 2], and fitted to 1 gives [3].
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = i < values.length ? values[i] : fallback;
		return out;
	}

	// -- the clicks --

	/** The lattice corner nearest a hit point, as {x, z}. */
	public static int[] corner(Vec3 hit) {
		// Rounds to the nearest grid line, where block edges meet: a hit at x 10.4, z -3.6 gives
		// {10, -4}.
		return new int[] {(int) Math.round(hit.x), (int) Math.round(hit.z)};
	}

	private static boolean same(int[] a, int[] b) {
		return a[0] == b[0] && a[1] == b[1];
	}

	/**
	 * Whether a new edge from the last corner to {@code to} would cross or touch the ring traced so
	 * far anywhere but where it must: the last edge at the corner they share, and the first edge at
	 * the first corner when the new edge closes the ring. All edges run axis-straight, so two of them
	 * meet in a box: nothing, one point or an overlapping run.
	 */
	private static boolean crosses(List<int[]> ring, int[] to, boolean closing) {
		int n = ring.size();
		int[] from = ring.get(n - 1);
		// Only the edges between the traced corners are tested; the ring is still open while this
		// runs, so it has no edge back to the start.
		for (int i = 0; i + 1 < n; i++) {
			int[] a = ring.get(i), b = ring.get(i + 1);
			// The overlap of the two edges' bounding boxes; for axis-straight edges this is
			// exactly where they meet.
			int x0 = Math.max(Math.min(a[0], b[0]), Math.min(from[0], to[0]));
			int x1 = Math.min(Math.max(a[0], b[0]), Math.max(from[0], to[0]));
			int z0 = Math.max(Math.min(a[1], b[1]), Math.min(from[1], to[1]));
			int z1 = Math.min(Math.max(a[1], b[1]), Math.max(from[1], to[1]));
			if (x0 > x1 || z0 > z1)
				continue;
			boolean point = x0 == x1 && z0 == z1;
			// Tracing (0,0), (4,0), (4,3) and then (0,3), the last edge meets the new one only at
			// (4,3), the corner they share, so the edge is allowed; going back to (4,1) instead
			// overlaps the last edge along a run, which is not a point and counts as crossing.
			if (point && i == n - 2 && x0 == from[0] && z0 == from[1])
				continue;
			// With four corners traced, the closing edge from (0,3) back to (0,0) touches the
			// first edge only at (0,0), so it passes.
			if (point && closing && i == 0 && x0 == to[0] && z0 == to[1])
				continue;
			return true;
		}
		return false;
	}

	/** The side of the outline edge {@code i} faces: "north", "east", "south" or "west". */
	public static String side(Plan p, int i) {
		int n = p.points.size();
		if (n < 2)
			return "north";
		int[] a = p.points.get(Math.floorMod(i, n)), b = p.points.get(Math.floorMod(i + 1, n));
		// For the outline (0,0), (4,0), (4,4), (0,4), edge 0 runs east-west at z 0 and tests the
		// cell centre (0.5, 0.5); if RoofPlan.inside reports that point inside, the edge is the
		// north side.
		if (a[1] == b[1]) {
			// An east-west edge: it is the north side when the cell just south of it is inside.
			double x = Math.min(a[0], b[0]) + 0.5;
			return RoofPlan.inside(p.points, x, a[1] + 0.5) ? "north" : "south";
		}
		// A north-south edge likewise tests the cell just east of it, and inside means the edge is
		// the west side.
		double z = Math.min(a[1], b[1]) + 0.5;
		return RoofPlan.inside(p.points, a[0] + 0.5, z) ? "west" : "east";
	}

	/**
	 * A click on a block at {@code hit}: a corner of the outline or of a hole, a dome's centre or
	 * radius, or a flare's centre or radii, by the mode. {@code face} and {@code hand} are as the
	 * click came (null for a scripted click); the plan reads only the hit and the clicked block.
	 */
	public static String click(Level level, @Nullable Player player, ItemStack stack, BlockPos clicked, Vec3 hit,
			@Nullable Direction face, @Nullable InteractionHand hand) {
		// The plan is written back after every click, whether it was refused or not.
		Plan p = Plan.of(stack);
		String dim = level.dimension().identifier().toString();
		String msg = switch (p.mode) {
			case 1 -> domeClick(level, p, clicked, hit, dim);
			case 2 -> flareClick(level, p, clicked, hit, dim);
			// Corners are snapped to grid lines before either outline handler sees them, and hole
			// mode takes over the clicks from the outline.
			default -> p.holeMode ? holeClick(p, corner(hit)) : roofClick(level, p, clicked, corner(hit), dim);
		};
		p.write(stack);
		return msg;
	}

	private static String roofClick(Level level, Plan p, BlockPos clicked, int[] at, String dim) {
		// With an empty outline any click is a first corner, even in another dimension; it records
		// the clicked block's y, a new session and this dimension.
		if (p.points.isEmpty()) {
			// The first corner sets the course the roof sits on.
			p.y = clicked.getY();
			p.start(level);
			p.points.add(at);
			p.edges();
			return "Corner 1 at " + at[0] + ", " + at[1] + " (y " + p.y + "): right-click the wall top at the next corner";
		}
		// Checked only after the first corner, so a later click in another dimension is refused
		// rather than mixed into this outline.
		if (!dim.equals(p.dimension))
			return "This outline is in " + p.dimension + ": clear it first";
		if (p.closed)
			return "The outline is closed: sneak-right-click to build, or take back a corner in the planner screen";
		int[] last = p.points.get(p.points.size() - 1);
		if (same(last, at))
			return "That corner is already the last one";
		// Refusing diagonal edges keeps every edge axis-straight, which both crosses() and side()
		// rely on.
		if (last[0] != at[0] && last[1] != at[1])
			return "Edges run north-south or east-west: line the corner up with the last one";
		// One of the two differences is 0 here, so the sum is simply the length of the edge.
		if (Math.abs(last[0] - at[0]) + Math.abs(last[1] - at[1]) > RoofPlan.MAX_SPAN)
			return "An edge is at most " + RoofPlan.MAX_SPAN + " blocks";
		// Closing needs four corners already traced and a click on the first one, so the smallest
		// closed outline is a rectangle: (0,0), (2,0), (2,2), (0,2), then (0,0) again closes it
		// with four corners.
		boolean closing = p.points.size() >= 4 && same(at, p.points.get(0));
		if (crosses(p.points, at, closing))
			return "That edge would cross the outline";
		// The closing click adds no corner, so the MAX_POINTS check below never stops an outline
		// from closing.
		if (closing) {
			p.closed = true;
			p.selected = 0;
			p.edges();
			return "Outline closed: " + p.points.size() + " corners. Set the edges in the planner screen, then sneak-right-click to build";
		}
		if (p.points.size() >= MAX_POINTS)
			return "An outline has at most " + MAX_POINTS + " corners";
		p.points.add(at);
		p.edges();
		return "Corner " + p.points.size() + " at " + at[0] + ", " + at[1]
				+ (p.points.size() >= 4 ? ": clicking the first corner closes the outline" : "");
	}

	private static String holeClick(Plan p, int[] at) {
		// Holes are traced only inside a closed outline, and each corner is tested with
		// RoofPlan.inside at the grid point itself.
		if (!p.closed)
			return "Close the outline before tracing a hole";
		if (!RoofPlan.inside(p.points, at[0], at[1]))
			return "A hole's corners lie inside the outline";
		if (p.draft.isEmpty()) {
			p.draft.add(at);
			return "Hole corner 1 at " + at[0] + ", " + at[1];
		}
		int[] last = p.draft.get(p.draft.size() - 1);
		if (same(last, at))
			return "That corner is already the last one";
		if (last[0] != at[0] && last[1] != at[1])
			return "Edges run north-south or east-west: line the corner up with the last one";
		// Closing follows the outline's rules: four draft corners, then a click on the first one.
		boolean closing = p.draft.size() >= 4 && same(at, p.draft.get(0));
		if (crosses(p.draft, at, closing))
			return "That edge would cross the hole";
		if (closing) {
			// A copy is stored because draft is cleared next; closing a hole also ends hole mode.
			p.holes.add(new ArrayList<>(p.draft));
			p.draft.clear();
			p.holeMode = false;
			return "Hole closed: " + p.holes.size() + (p.holes.size() == 1 ? " hole" : " holes");
		}
		if (p.draft.size() >= MAX_POINTS)
			return "A hole has at most " + MAX_POINTS + " corners";
		p.draft.add(at);
		return "Hole corner " + p.draft.size() + " at " + at[0] + ", " + at[1];
	}

	private static String domeClick(Level level, Plan p, BlockPos clicked, Vec3 hit, String dim) {
		// Until the centre is set, every click sets it; after that, clicks only change the radii,
		// and only the clear button frees the centre.
		if (!p.domeSet) {
			// The centre snaps to the nearest half block, on the clicked block's level.
			p.domeCx2 = (int) Math.round(hit.x * 2);
			p.domeCz2 = (int) Math.round(hit.z * 2);
			p.domeY = clicked.getY();
			p.domeSet = true;
			p.start(level);
			return "Dome centre at " + half(p.domeCx2) + ", " + half(p.domeCz2) + " (y " + p.domeY
					+ "): right-click where the rim should pass";
		}
		if (!dim.equals(p.dimension))
			return "This dome is in " + p.dimension + ": clear it first";
		// Offsets are measured in blocks from the exact hit point to the centre.
		double dx = Math.abs(hit.x - p.domeCx2 / 2.0), dz = Math.abs(hit.z - p.domeCz2 / 2.0);
		// A round dome takes the straight-line distance for both radii; an elliptic one sets only
		// the radius of the axis with the larger offset, so dx 3.7 against dz 1.2 sets rx to 4.
		if (p.round)
			p.rx = p.rz = radius(Math.hypot(dx, dz), RoofDome.MAX_RADIUS);
		else if (dx >= dz)
			p.rx = radius(dx, RoofDome.MAX_RADIUS);
		else
			p.rz = radius(dz, RoofDome.MAX_RADIUS);
		return "Dome radius " + p.rx + (p.round ? "" : " by " + p.rz) + ": " + describeDome(p);
	}

	private static String flareClick(Level level, Plan p, BlockPos clicked, Vec3 hit, String dim) {
		// A click with no centre, or after a finished flare, starts over at a new centre and drops
		// any height that was set.
		if (p.flareStage == 0 || p.flareStage >= 3) {
			p.flareCx2 = (int) Math.round(hit.x * 2);
			p.flareCz2 = (int) Math.round(hit.z * 2);
			p.flareY = clicked.getY();
			p.flareStage = 1;
			p.fh2 = 0;
			p.start(level);
			return "Flare centre at " + half(p.flareCx2) + ", " + half(p.flareCz2) + ": right-click the tower's foot";
		}
		if (!dim.equals(p.dimension))
			return "This flare is in " + p.dimension + ": clear it first";
		// Each radius is the rounded horizontal distance from the centre, kept between 1 and
		// RoofFlare.MAX_RADIUS.
		int r = radius(Math.hypot(hit.x - p.flareCx2 / 2.0, hit.z - p.flareCz2 / 2.0), RoofFlare.MAX_RADIUS);
		if (p.flareStage == 1) {
			p.r0 = r;
			p.flareStage = 2;
			return "Tower radius " + r + ": right-click the ground where the flare should end";
		}
		// A base click is refused unless it is wider than the tower; r0 and stage 2 stay as they
		// are, so the next click tries again.
		if (r <= p.r0)
			return "The base radius must be wider than the tower's " + p.r0;
		p.r1 = r;
		// The flare sits on the ground clicked last.
		p.flareY = clicked.getY();
		p.flareStage = 3;
		return "Flare " + p.r0 + " to " + p.r1 + ": " + describeFlare(p) + " - sneak-right-click to build";
	}

	/** A distance as a whole radius from 1 to {@code max}. */
	private static int radius(double d, int max) {
		// For example, 0.3 becomes 1, and anything past max becomes max.
		return Math.max(1, Math.min(max, (int) Math.round(d)));
	}

	private static String half(int halves) {
		// 21 reads "10.5" and 20 reads "10"; Java's % keeps the sign, so -3 leaves -1 and reads
		// "-1.5".
		return halves % 2 == 0 ? String.valueOf(halves / 2) : (halves / 2.0) + "";
	}

	/** The dome in words. */
	public static String describeDome(Plan p) {
		// The rise comes from RoofDome with the current options, rounded to the nearest half block
		// for display.
		return "radius " + p.rx + (p.rx == p.rz ? "" : " by " + p.rz) + ", rise " + half((int) Math.rint(RoofDome.rise(p.domeOptions()) * 2))
				+ ", " + RoofDome.PROFILES.get(p.profile) + ", " + RoofPlan.FAMILIES.get(p.family)
				+ (p.oculus > 0 ? ", oculus " + p.oculus : "") + (p.band >= 0 ? ", band every " + p.bandEvery : "")
				+ (p.daylight ? ", daylight" : "");
	}

	/** The flare in words. */
	public static String describeFlare(Plan p) {
		return "radius " + p.r0 + " to " + p.r1 + ", height " + half((int) Math.rint(p.flareHeight() * 2))
				+ (p.fh2 == 0 ? " (automatic)" : "") + ", " + RoofPlan.FAMILIES.get(p.family);
	}

	/** A sneak click: builds a ready plan, otherwise says what is missing. */
	public static String sneak(ServerLevel level, @Nullable Player player, ItemStack stack) {
		Plan p = Plan.of(stack);
		// A ready plan goes straight to build(); otherwise the hint depends on the mode and, for a
		// roof, on whether any corner exists yet.
		if (p.ready())
			return build(level, player, stack);
		return switch (p.mode) {
			case 1 -> "Right-click a block to set the dome's centre, then where its rim should pass";
			case 2 -> "Right-click the tower's top for the flare's centre, then the tower's foot and the ground where the flare ends";
			default -> p.points.isEmpty() ? "Right-click a wall top to start the outline"
					: "Trace the outline back to its first corner; Ctrl+X takes back the last corner";
		};
	}

	/** Takes back the last corner (or reopens the outline), or clears the dome's or flare's centre. */
	public static String clear(ServerLevel level, @Nullable Player player, ItemStack stack) {
		return button(level, player, stack, switch (Plan.of(stack).mode) {
			case 1 -> B_DOME_CLEAR;
			case 2 -> B_FLARE_CLEAR;
			default -> B_CORNER;
		});
	}

	// -- the build --

	/** A block's position, state and block entity data as they stood. */
	private record Saved(BlockPos pos, BlockState state, @Nullable CompoundTag entity) {
	}

	/** One remembered build: every cell it laid, as it was before and as the build left it. */
	private record Undo(ResourceKey<Level> dimension, long session, int mode, List<Saved> saved, List<Saved> after)
			implements ToolHistory.Change {
		@Override
		public String what() {
			// MODES is indexed by the stored mode, which build() takes from a plan already wrapped
			// into 0 to 2.
			return MODES[mode].toLowerCase(java.util.Locale.ROOT) + " build";
		}

		@Override
		public int size() {
			return saved.size();
		}

		@Override
		public boolean matches(ServerLevel level, boolean after) {
			// With after set, this compares the world against the state the build left, and
			// otherwise against the state before it; equality includes block entity data.
			return same(level, after ? this.after : saved);
		}

		@Override
		public void put(ServerLevel level, boolean after) {
			restore(level, after ? this.after : saved);
		}

		/** Undo and redo need creative mode and build permission. */
		@Override
		public boolean reachable(ServerPlayer player) {
			return player.getAbilities().instabuild && player.mayBuild();
		}
	}

	private static final String[] MODES = {"Roof", "Dome", "Flare"};
	/** The history owner when no player is given. */
	private static final UUID NOBODY = new UUID(0, 0);

	private static UUID who(@Nullable Player player) {
		// All calls without a player share one history owner.
		return player == null ? NOBODY : player.getUUID();
	}

	/** Whether the planner's Undo button has anything to take back. */
	public static boolean canUndo(@Nullable Player player) {
		return ToolHistory.undoCount(who(player), ToolHistory.ROOF) > 0;
	}

	/** Whether the planner's Redo button has anything to lay again. */
	public static boolean canRedo(@Nullable Player player) {
		return ToolHistory.redoCount(who(player), ToolHistory.ROOF) > 0;
	}

	/**
	 * Lays the current mode's plan as one action. Pressed again on the same run it replaces the
	 * last build, but only while nothing of that build was changed since.
	 */
	public static String build(ServerLevel level, @Nullable Player player, ItemStack stack) {
		Plan p = Plan.of(stack);
		// A plan that is not ready gets sneak()'s hint instead of a build.
		if (!p.ready())
			return sneak(level, player, stack);
		// Without a player the creative check is skipped.
		if (player != null && !player.getAbilities().instabuild)
			return "The roof planner builds in creative mode only";
		// A plan is built only in the dimension where its first click was made.
		if (!level.dimension().identifier().toString().equals(p.dimension))
			return "This plan is in " + p.dimension;
		// The last history entry counts as this run's previous build only if its session, mode and
		// dimension all match; otherwise the build is a new one.
		Undo previous = ToolHistory.last(who(player), ToolHistory.ROOF) instanceof Undo u && u.session() == p.session
				&& u.mode() == p.mode && u.dimension().equals(level.dimension()) ? u : null;
		if (previous != null) {
			// The entry is dropped before the check, and it is pushed back only through putBack,
			// when a later step fails.
			ToolHistory.dropLast(who(player), ToolHistory.ROOF);
			if (!same(level, previous.after()))
				return "Not rebuilt: blocks of the last build were changed since, so it is left as it is. Build again to lay a new one";
			// Restoring the before state makes the rebuild a replacement: cells that the new plan
			// no longer covers go back to what they were.
			restore(level, previous.saved());
		}
		RoofPlan.Result plan;
		try {
			// Planned on the world as it stands without the last build, since the plan reads it.
			plan = switch (p.mode) {
				case 1 -> RoofDome.plan(level, p.domeOptions());
				case 2 -> RoofFlare.plan(level, p.flareOptions());
				default -> RoofPlan.plan(level, p.options());
			};
		} catch (IllegalArgumentException e) {
			// A planning error lays the previous build again and re-records it, so a failed
			// rebuild leaves the world as it was.
			putBack(level, player, previous);
			return "Cannot build: " + e.getMessage();
		}
		// All positions are checked before any block is set, so a plan that leaves the world lays
		// nothing.
		for (BlockPos pos : plan.blocks().keySet())
			if (!level.isInWorldBounds(pos)) {
				putBack(level, player, previous);
				return "The plan leaves the world at " + pos.toShortString();
			}
		List<Saved> saved = new ArrayList<>();
		// The before state is taken only for cells that the plan sets, so undo puts back exactly
		// those cells.
		for (BlockPos pos : plan.blocks().keySet())
			saved.add(snapshot(level, pos));
		place(level, plan);
		List<Saved> after = new ArrayList<>();
		// The after state is read back from the world rather than taken from the plan, so it
		// includes fills and any block entities the placement created.
		for (Saved s : saved)
			after.add(snapshot(level, s.pos()));
		ToolHistory.push(who(player), ToolHistory.ROOF, new Undo(level.dimension(), p.session, p.mode, saved, after), UNDO_LIMIT);
		return MODES[p.mode] + (previous != null ? " rebuilt: " : " built: ") + plan.blocks().size() + " blocks ("
				+ plan.tiles() + " tiles, " + plan.peaks() + " peaks, " + plan.caps() + " caps, " + plan.fills().size()
				+ " fills); undo in the planner screen";
	}

	/** Lays the last build again and keeps it for undo, when a rebuild cannot go ahead. */
	private static void putBack(ServerLevel level, @Nullable Player player, @Nullable Undo previous) {
		if (previous == null)
			return;
		// Lays the after state again over the restored before state, then pushes the same Undo
		// back so it can still be undone.
		restore(level, previous.after());
		ToolHistory.push(who(player), ToolHistory.ROOF, previous, UNDO_LIMIT);
	}

	/** Lays a planned roof exactly as planned: every block as given, then each tile's fill. */
	public static void place(ServerLevel level, RoofPlan.Result plan) {
		// The plan already holds every block's final shape, so no neighbour reshapes it.
		for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet())
			level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		// Fills go last, after every block is set, because setFill is handed the state that is now
		// in the world at that position.
		for (Map.Entry<BlockPos, BlockState> e : plan.fills().entrySet())
			RoofTileBlock.setFill(level, e.getKey(), level.getBlockState(e.getKey()), e.getValue());
	}

	private static Saved snapshot(ServerLevel level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		// Full metadata keeps the block entity's id and position in the tag, which loadStatic
		// needs to rebuild it.
		return new Saved(pos.immutable(), level.getBlockState(pos), be == null ? null : be.saveWithFullMetadata(level.registryAccess()));
	}

	private static boolean same(ServerLevel level, List<Saved> cells) {
		// Record equality compares position, state and block entity tag, so any change to a block
		// entity's data also counts as a change.
		for (Saved s : cells)
			if (!s.equals(snapshot(level, s.pos())))
				return false;
		return true;
	}

	/** Puts the saved cells back, last first, without reshaping neighbours, and reloads their block entities. */
	private static void restore(ServerLevel level, List<Saved> cells) {
		// The reversal works on a copy, so the stored list keeps its order.
		List<Saved> list = new ArrayList<>(cells);
		Collections.reverse(list);
		for (Saved s : list) {
			level.setBlock(s.pos(), s.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			if (s.entity() != null) {
				BlockEntity be = BlockEntity.loadStatic(s.pos(), s.state(), s.entity(), level.registryAccess());
				// loadStatic may return null, in which case the state is restored without any
				// block entity data.
				if (be != null)
					level.setBlockEntity(be);
			}
		}
	}

	/** Undoes the last build if the world still holds what it laid. */
	public static String undo(ServerLevel level, @Nullable Player player) {
		return step(level, player, true);
	}

	/** Lays the last undone build again, checked like undo. */
	public static String redo(ServerLevel level, @Nullable Player player) {
		return step(level, player, false);
	}

	private static String step(ServerLevel level, @Nullable Player player, boolean undo) {
		// ToolHistory takes a ServerPlayer or null, so a missing player or one that is not a
		// server player passes null.
		ServerPlayer sp = player instanceof ServerPlayer p ? p : null;
		ToolHistory.Result r = undo ? ToolHistory.undo(level, who(player), sp, ToolHistory.ROOF)
				: ToolHistory.redo(level, who(player), sp, ToolHistory.ROOF);
		// Each outcome has its own line, except MISSING, which ToolHistory words itself.
		return switch (r.outcome()) {
			case DONE -> undo ? "Roof removed: " + r.change().size() + " blocks put back"
					: "Roof laid again: " + r.change().size() + " blocks";
			case NOTHING -> undo ? "Nothing to undo" : "Nothing to redo";
			case ELSEWHERE -> (undo ? "The last build is in " : "The last undone build is in ") + r.change().dimension().identifier();
			case NOT_ALLOWED -> "The roof planner " + (undo ? "undoes" : "redoes") + " in creative mode only, where you may build";
			case CHANGED -> undo ? "Undo refused: blocks of that build were changed since, so nothing was put back"
					: "Redo refused: blocks where that build stood were changed since, so nothing was laid";
			case MISSING -> ToolHistory.describe(r, undo);
		};
	}

	// -- the screen's buttons --

	/** Button ids of the planner screen; where two ids step one value, the first steps it back. */
	public static final int B_PITCH = 1, B_OVERHANG = 2, B_DROP = 3, B_SKIRT = 4, B_STEP = 5, B_FAMILY = 6,
			B_FAMILY_BACK = 7, B_VERGES = 8, B_EDGE_BACK = 9, B_EDGE = 10, B_END = 11, B_SPLIT = 12, B_HOLE = 13,
			B_HOLE_REMOVE = 14, B_CORNER = 15, B_CLEAR = 16, B_BUILD = 17, B_UNDO = 18, B_MODE = 19, B_RX_BACK = 20,
			B_RX = 21, B_RZ_BACK = 22, B_RZ = 23, B_ROUND = 24, B_RISE_BACK = 25, B_RISE = 26, B_PROFILE = 27,
			B_DRUM = 28, B_OCULUS_BACK = 29, B_OCULUS = 30, B_BAND = 31, B_BAND_EVERY = 32, B_DAYLIGHT = 33,
			B_DOME_CLEAR = 34, B_R0_BACK = 35, B_R0 = 36, B_R1_BACK = 37, B_R1 = 38, B_HEIGHT_BACK = 39,
			B_HEIGHT = 40, B_FLARE_CLEAR = 41, B_REDO = 42, B_OVERHANG_BACK = 100, B_DROP_BACK = 101,
			B_SKIRT_BACK = 102, B_STEP_BACK = 103, B_END_BACK = 104, B_SPLIT_BACK = 105, B_MODE_BACK = 110,
			B_DRUM_BACK = 111, B_BAND_BACK = 112, B_BAND_EVERY_BACK = 113;

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/** One screen verb; returns the overlay line it produced ("" for an unknown id). */
	public static String button(ServerLevel level, @Nullable Player player, ItemStack stack, int id) {
		// Build, undo and redo run before the plan is read, because they read the stack themselves
		// or leave it alone.
		switch (id) {
			case B_BUILD:
				return build(level, player, stack);
			case B_UNDO:
				return undo(level, player);
			case B_REDO:
				return redo(level, player);
			default:
				break;
		}
		Plan p = Plan.of(stack);
		// edge is taken after of() has wrapped selected into range, so it is a valid index into
		// ends and splits whenever corners exist.
		int edge = p.selected;
		String msg = switch (id) {
			case B_MODE, B_MODE_BACK -> {
				// floorMod wraps both ways, so stepping back from roof, 0, gives flare, 2.
				p.mode = Math.floorMod(p.mode + (id == B_MODE ? 1 : -1), 3);
				yield MODES[p.mode] + " mode" + switch (p.mode) {
					case 1 -> p.domeSet ? ": " + describeDome(p) : ": right-click a block for the centre";
					case 2 -> p.flareStage >= 3 ? ": " + describeFlare(p) : ": right-click the tower's top for the centre";
					default -> p.closed ? ": the outline is closed" : ": right-click the wall tops at the corners";
				};
			}
			case B_PITCH -> {
				p.pitch = 1 - p.pitch;
				yield "Pitch " + (p.pitch == 1 ? "1:1" : "1:2");
			}
			case B_OVERHANG, B_OVERHANG_BACK -> {
				// Stepped values are clamped, so presses past either end repeat the end value: an
				// overhang of 2 stepped up stays 2.
				p.overhang = clamp(p.overhang + (id == B_OVERHANG ? 1 : -1), 0, 2);
				yield "Overhang " + p.overhang;
			}
			case B_DROP, B_DROP_BACK -> {
				p.drop = clamp(p.drop + (id == B_DROP ? 1 : -1), 0, 2);
				yield "Eave drop " + p.drop + " half";
			}
			case B_SKIRT, B_SKIRT_BACK -> {
				p.skirt = clamp(p.skirt + (id == B_SKIRT ? 1 : -1), 0, 3);
				yield "Skirt " + p.skirt;
			}
			case B_STEP, B_STEP_BACK -> {
				p.step = clamp(p.step + (id == B_STEP ? 1 : -1), 0, 2);
				yield "Step " + p.step;
			}
			case B_FAMILY, B_FAMILY_BACK -> {
				p.family = Math.floorMod(p.family + (id == B_FAMILY ? 1 : -1), RoofPlan.FAMILIES.size());
				yield "Colour " + RoofPlan.FAMILIES.get(p.family);
			}
			case B_VERGES -> {
				p.verges = !p.verges;
				yield "Verge rolls " + (p.verges ? "on" : "off");
			}
			case B_EDGE, B_EDGE_BACK -> {
				// A closed outline has at least four corners, so the floorMod below never divides
				// by zero.
				if (!p.closed)
					yield "Close the outline first";
				p.selected = Math.floorMod(edge + (id == B_EDGE ? 1 : -1), p.points.size());
				yield "Edge " + (p.selected + 1) + ": " + side(p, p.selected);
			}
			case B_END, B_END_BACK -> {
				if (!p.closed)
					yield "Close the outline first";
				p.ends[edge] = Math.floorMod(p.ends[edge] + (id == B_END ? 1 : -1), RoofPlan.END_TYPES.size());
				yield "Edge " + (edge + 1) + ": " + RoofPlan.END_TYPES.get(p.ends[edge]);
			}
			case B_SPLIT, B_SPLIT_BACK -> {
				if (!p.closed)
					yield "Close the outline first";
				p.splits[edge] = clamp(p.splits[edge] + (id == B_SPLIT ? 1 : -1), 1, 4);
				yield "Edge " + (edge + 1) + ": split " + p.splits[edge];
			}
			case B_HOLE -> {
				if (!p.closed)
					yield "Close the outline before tracing a hole";
				p.holeMode = !p.holeMode;
				// The unfinished hole is dropped both when hole mode starts and when it stops.
				p.draft.clear();
				yield p.holeMode ? "Tracing a hole: right-click its corners inside the outline" : "Hole tracing stopped";
			}
			case B_HOLE_REMOVE -> {
				if (p.holes.isEmpty())
					yield "No holes";
				p.holes.remove(p.holes.size() - 1);
				yield "Hole removed (" + p.holes.size() + " left)";
			}
			case B_CORNER -> {
				// Taking back a corner prefers the hole being traced, then reopening a closed
				// outline, and only then the outline's last corner.
				if (p.holeMode && !p.draft.isEmpty()) {
					p.draft.remove(p.draft.size() - 1);
					yield "Hole corner removed (" + p.draft.size() + " left)";
				}
				if (p.points.isEmpty())
					yield "No corners";
				if (p.closed) {
					// Reopened first, so a closed outline never loses a corner by accident.
					p.closed = false;
					p.holeMode = false;
					p.draft.clear();
					yield "Outline reopened: add or take back corners, then click the first again";
				}
				// Removing the only corner empties the outline, so the next click starts again
				// with a new y and a new session.
				p.points.remove(p.points.size() - 1);
				p.edges();
				yield "Corner removed (" + p.points.size() + " left)";
			}
			case B_CLEAR -> {
				// Only the outline is cleared: y, session and dimension stay until the next first
				// corner replaces them, and the dome and flare settings are untouched.
				p.points.clear();
				p.closed = false;
				p.holes.clear();
				p.draft.clear();
				p.holeMode = false;
				p.edges();
				yield "Outline cleared";
			}
			case B_RX, B_RX_BACK -> {
				p.rx = clamp(p.rx + (id == B_RX ? 1 : -1), 1, RoofDome.MAX_RADIUS);
				if (p.round)
					p.rz = p.rx;
				yield "Dome: " + describeDome(p);
			}
			case B_RZ, B_RZ_BACK -> {
				p.rz = clamp(p.rz + (id == B_RZ ? 1 : -1), 1, RoofDome.MAX_RADIUS);
				if (p.round)
					p.rx = p.rz;
				yield "Dome: " + describeDome(p);
			}
			case B_ROUND -> {
				p.round = !p.round;
				if (p.round)
					p.rz = p.rx;
				yield p.round ? "Round dome" : "Elliptic dome";
			}
			case B_RISE, B_RISE_BACK -> {
				// Steps from the rise in force, automatic or set.
				int now = (int) Math.rint(RoofDome.rise(p.domeOptions()) * 2);
				// Stepping up from an automatic rise of 3 blocks (now 6) sets rise2 to 7, which is
				// 3.5 blocks; the floor of 1 means the buttons never set it back to 0, the
				// automatic rise.
				p.rise2 = Math.max(1, now + (id == B_RISE ? 1 : -1));
				yield "Dome: " + describeDome(p);
			}
			case B_PROFILE -> {
				p.profile = Math.floorMod(p.profile + 1, RoofDome.PROFILES.size());
				yield "Profile " + RoofDome.PROFILES.get(p.profile);
			}
			case B_DRUM, B_DRUM_BACK -> {
				// A drum not found in DRUMS counts as index 0, so the next press gives the second
				// entry.
				p.drum = DRUMS.get(Math.floorMod(Math.max(0, DRUMS.indexOf(p.drum)) + (id == B_DRUM ? 1 : -1), DRUMS.size()));
				// The namespace is cut off for the message, so minecraft:stone_bricks reads
				// stone_bricks.
				yield "Drum " + p.drum.substring(p.drum.indexOf(':') + 1);
			}
			case B_OCULUS, B_OCULUS_BACK -> {
				// The upper bound is one less than the smaller radius and at least 0, so radii 4
				// and 6 allow an oculus of up to 3.
				p.oculus = clamp(p.oculus + (id == B_OCULUS ? 1 : -1), 0, Math.max(0, Math.min(p.rx, p.rz) - 1));
				yield p.oculus == 0 ? "No oculus" : "Oculus " + p.oculus;
			}
			// The value is shifted by one so that -1 through FAMILIES.size() - 1 map onto 0
			// through size: forward from -1 gives 0, forward from the last colour gives -1 again,
			// and back from -1 gives the last colour.
			case B_BAND, B_BAND_BACK -> {
				// -1 is no band; the rest are the colours.
				p.band = Math.floorMod(p.band + 1 + (id == B_BAND ? 1 : -1), RoofPlan.FAMILIES.size() + 1) - 1;
				yield p.band < 0 ? "No band" : "Band " + RoofPlan.FAMILIES.get(p.band) + " every " + p.bandEvery;
			}
			case B_BAND_EVERY, B_BAND_EVERY_BACK -> {
				p.bandEvery = clamp(p.bandEvery + (id == B_BAND_EVERY ? 1 : -1), 1, 8);
				yield "Band every " + p.bandEvery;
			}
			case B_DAYLIGHT -> {
				p.daylight = !p.daylight;
				yield "Daylight " + (p.daylight ? "on" : "off");
			}
			case B_DOME_CLEAR -> {
				// Only the flag is reset; the radii and the other dome settings are kept for the
				// next centre.
				p.domeSet = false;
				yield "Dome centre cleared: right-click a block for a new one";
			}
			case B_R0, B_R0_BACK -> {
				// Stage 2 means the tower radius exists; once the base is set as well, the tower
				// must stay narrower than the base.
				if (p.flareStage < 2)
					yield "Set the centre and the tower radius first";
				int r = clamp(p.r0 + (id == B_R0 ? 1 : -1), 1, RoofFlare.MAX_RADIUS);
				if (p.flareStage >= 3 && r >= p.r1)
					yield "The tower radius must stay inside the base radius " + p.r1;
				p.r0 = r;
				yield "Tower radius " + p.r0;
			}
			case B_R1, B_R1_BACK -> {
				if (p.flareStage < 3)
					yield "Set the base radius by a click first";
				int r = clamp(p.r1 + (id == B_R1 ? 1 : -1), 1, RoofFlare.MAX_RADIUS);
				if (r <= p.r0)
					yield "The base radius must be wider than the tower's " + p.r0;
				p.r1 = r;
				yield "Flare: " + describeFlare(p);
			}
			case B_HEIGHT, B_HEIGHT_BACK -> {
				// Steps from the height in force, automatic or set.
				int now = (int) Math.rint(p.flareHeight() * 2);
				// As with the rise, the height in force seeds the step, and the result never drops
				// below 1, which is half a block.
				p.fh2 = Math.max(1, now + (id == B_HEIGHT ? 1 : -1));
				yield "Flare: " + describeFlare(p);
			}
			case B_FLARE_CLEAR -> {
				// The radii stay stored but go unused until new clicks set them, since stage 0
				// makes the next click a new centre.
				p.flareStage = 0;
				p.fh2 = 0;
				yield "Flare cleared: right-click the tower's top for a new centre";
			}
			// An unknown id changes nothing but still rewrites the plan, and say() does not show
			// its empty line.
			default -> "";
		};
		p.write(stack);
		return msg;
	}

	/** Opens the planner screen on a hand's stack, first switching to {@code mode} unless it is -1; server side only. */
	public static void open(Player player, InteractionHand hand, int mode) {
		if (player.level().isClientSide())
			return;
		ItemStack stack = player.getItemInHand(hand);
		if (mode >= 0) {
			Plan p = Plan.of(stack);
			// floorMod wraps any requested mode into 0 to 2 before it is saved.
			p.mode = Math.floorMod(mode, 3);
			p.write(stack);
		}
		player.openMenu(new SimpleMenuProvider((id, inventory, pl) -> new RoofPlannerMenu(id, inventory, hand),
				Component.literal("Roof Planner")));
	}

	// -- the item's clicks --

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The dial check comes first, so when it takes the click, the screen does not open and
		// nothing is built.
		if (UniversalToolItem.dial(level, player, hand))
			return InteractionResult.SUCCESS;
		if (player.isSecondaryUseActive()) {
			// A sneak click in the air builds or gives a hint on the server, while the client only
			// reports success.
			if (level instanceof ServerLevel server)
				say(player, sneak(server, player, player.getItemInHand(hand)));
			return InteractionResult.SUCCESS;
		}
		// A plain click in the air opens the screen without changing the mode.
		open(player, hand, -1);
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		return useOnTool(context);
	}

	/** A click on a block face: the dial, a sneak build, or the mode's next click. */
	public static InteractionResult useOnTool(UseOnContext context) {
		Level level = context.getLevel();
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		if (UniversalToolItem.dial(context))
			return InteractionResult.SUCCESS;
		// Blocks are never altered from the client.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		// A sneak click on a block builds just like one in the air; a click with no player is
		// handled as a plain click.
		if (player != null && player.isSecondaryUseActive()) {
			say(player, sneak((ServerLevel) level, player, stack));
			return InteractionResult.SUCCESS;
		}
		say(player, click(level, player, stack, context.getClickedPos(), context.getClickLocation(),
				context.getClickedFace(), context.getHand()));
		return InteractionResult.SUCCESS;
	}

	// -- who carries the planner --

	private static final List<Predicate<ItemStack>> MORE_HOLDERS = new CopyOnWriteArrayList<>();

	/** Counts further items as carrying the planner; the returned task removes the test again. */
	public static Runnable alsoHeldIn(Predicate<ItemStack> more) {
		// The holder list is copy-on-write, so carries() can iterate over it while tests are being
		// added or removed.
		MORE_HOLDERS.add(more);
		// The remover takes out one matching entry, so a test added twice needs both of its
		// removers run.
		return () -> MORE_HOLDERS.remove(more);
	}

	/** Whether the stack is this tool or passes one of the added tests. */
	public static boolean carries(ItemStack stack) {
		if (stack.getItem() instanceof RoofPlannerItem)
			return true;
		for (Predicate<ItemStack> more : MORE_HOLDERS)
			if (more.test(stack))
				return true;
		return false;
	}

	/** Overlay speech; empty text says nothing. */
	static void say(@Nullable Player player, @Nullable String text) {
		// A null player, null text and empty text all stay silent, which is how button()'s unknown
		// ids say nothing.
		if (player != null && text != null && !text.isEmpty())
			player.sendOverlayMessage(Component.literal(text));
	}
}
