package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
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

import org.jspecify.annotations.Nullable;

/**
 * The run planner: the traces, their rules and the world stamp on the item, public entry points
 * for clicks and sneaks, and the buttons of the screen that edits them (pieces live in
 * {@link BuildPlan}). One tool holds three traces: a wall run, the stair line start-to-end, and
 * the railing guide. A wall click adds a corner (axis-straight legs only; the loop closes onto
 * its first corner), a sneak click builds a ready trace.
 */
public final class BuildPlannerItem extends Item {
	/** The custom data key the planner's state lives under. */
	public static final String KEY = "build_planner";

	public BuildPlannerItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) {
		// Returning false keeps a left click with the planner from breaking the block.
		return false;
	}

	/** The plannable runs; each memorises its own points and settings. */
	public enum Mode {
		WALL("wall", "Wall"), STAIRS("stairs", "Stairs"), RAILING("railing", "Railing");

		public final String id, label;

		Mode(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public static Mode of(String id) {
			for (Mode m : values())
				if (m.id.equals(id))
					return m;
			// An unknown or missing id falls back to WALL.
			return WALL;
		}
	}

	// the material pickers, filtered to what this install actually has
	private static List<String> present(String... ids) {
		List<String> out = new ArrayList<>();
		for (String id : ids)
			// "none" and "auto" are screen vocabulary, not blocks
			if (id.equals("none") || id.equals("auto") || BuiltInRegistries.BLOCK.containsKey(Identifier.parse(id)))
				out.add(id);
		return out;
	}

	/** Posts and beams: the stripped timbers first, the raw logs behind them. */
	public static final Supplier<List<String>> TIMBERS = memo(() -> present(
			"minecraft:stripped_dark_oak_log", "minecraft:dark_oak_log", "minecraft:stripped_spruce_log",
			"minecraft:spruce_log", "minecraft:stripped_oak_log", "minecraft:oak_log", "minecraft:stripped_cherry_log",
			"minecraft:stripped_mangrove_log", "minecraft:stripped_birch_log", "minecraft:stripped_jungle_log",
			"minecraft:stripped_acacia_log", "minecraft:stripped_pale_oak_log"));
	/** The plaster, pale by default. */
	public static final Supplier<List<String>> INFILLS = memo(() -> present(
			"minecraft:white_concrete", "minecraft:calcite", "minecraft:white_terracotta", "minecraft:smooth_quartz",
			"minecraft:packed_mud", "minecraft:mud_bricks", "minecraft:smooth_sandstone", "minecraft:light_gray_concrete",
			"minecraft:stone_bricks"));
	/** The window styles, "none" = plain wall; the connected windows only. */
	public static final Supplier<List<String>> WINDOWS = memo(() -> {
		List<String> out = new ArrayList<>();
		for (String id : present("bleachcraft:seireitei_wood_framed_window", "bleachcraft:seireitei_paper_window",
				"bleachcraft:seireitei_lattice_window", "bleachcraft:seireitei_iron_grille")) {
			// only ids that are connected windows
			if (BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)) instanceof ConnectedWindowBlock)
				out.add(id);
		}
		// "none" is appended after the filter, so the window pool is never empty.
		out.add("none");
		return out;
	});
	/** The foundation; "none" builds none. */
	public static final Supplier<List<String>> FOUNDATIONS = memo(() -> present(
			"none", "minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:smooth_stone",
			"minecraft:polished_andesite", "minecraft:deepslate_bricks", "minecraft:polished_deepslate"));
	/** The stair blocks: the timber staircase first, the rest alphabetical. */
	public static final Supplier<List<String>> STAIRS = memo(() -> {
		List<String> out = new ArrayList<>();
		out.add("bleachcraft:stair_seireitei_timber"); // the house staircase, first in line
		TreeSet<String> rest = new TreeSet<>();
		for (Block b : BuiltInRegistries.BLOCK)
			if (b instanceof BleachStairBlock)
				rest.add(BuiltInRegistries.BLOCK.getKey(b).toString());
		// The house staircase is taken out of the sorted rest, so it appears once, at the head.
		rest.remove("bleachcraft:stair_seireitei_timber");
		out.addAll(rest);
		return out;
	});
	/** The rail styles (the family's material word). */
	public static final Supplier<List<String>> RAIL_STYLES = memo(() -> {
		List<String> out = new ArrayList<>();
		for (String s : List.of("timber", "iron", "glass", "steel", "stone"))
			if (BuiltInRegistries.BLOCK.getValue(Identifier.parse("bleachcraft:railing_" + s)) instanceof RailingBlock)
				out.add(s);
		return out;
	});
	/** Which sides the stair rails run on. */
	public static final Supplier<List<String>> RAILS = () -> List.of("both", "left", "right", "none");
	/** The landing block; "auto" passes none to the plan. */
	public static final Supplier<List<String>> LANDINGS = memo(() -> present(
			"auto", "minecraft:spruce_planks", "minecraft:dark_oak_planks", "minecraft:polished_andesite",
			"minecraft:smooth_quartz", "minecraft:polished_deepslate", "minecraft:oak_planks", "minecraft:stone_bricks"));
	/** The parapet sides, offered only when the plan supports a parapet. */
	public static final Supplier<List<String>> PARAPETS = () -> BuildPlan.parapetAvailable()
			? List.of("none", "left", "right", "both") : List.of("none");
	/** Which side of the drawn line the rail stands on. */
	public static final Supplier<List<String>> SIDES = () -> List.of("center", "left", "right");

	// Guard rails: a run never builds more blocks than this, and the corner list is finite
	public static final int MAX_BLOCKS = 32768;
	public static final int MAX_POINTS = 64;
	public static final int MAX_LEG = 256;
	/** Builds remembered per player for undo. */
	public static final int UNDO_LIMIT = 8;

	/** Computes the value once, on first use. */
	private static <T> Supplier<T> memo(Supplier<T> s) {
		return new Supplier<T>() {
			private volatile @Nullable T value;

			@Override
			public T get() {
				T v = value;
				// A null result is never stored, so it is computed again on the next call. Two
				// threads arriving together may both compute it.
				if (v == null)
					value = v = s.get();
				return v;
			}
		};
	}

	/** A setting: its mode, persisted name, label, range or pool, and default. */
	public enum Option {
		STOREYS(Mode.WALL, "storeys", "Storeys", 1, 4, 2, null),
		ROWS(Mode.WALL, "rows", "Rows / storey", 2, 12, 7, null),
		TOP(Mode.WALL, "top", "Top rows", 0, 4, 2, null),
		EVERY(Mode.WALL, "every", "Posts every", 2, 16, 11, null),
		WIN_W(Mode.WALL, "win_w", "Window width", 1, 8, 4, null),
		WIN_H(Mode.WALL, "win_h", "Window height", 1, 6, 3, null),
		SILL(Mode.WALL, "sill", "Window sill", 0, 5, 2, null),
		WINDOW(Mode.WALL, "window", "Window", 0, 0, 0, WINDOWS),
		POST(Mode.WALL, "post", "Posts", 0, 0, 0, TIMBERS),
		BEAM(Mode.WALL, "beam", "Beams", 0, 0, 0, TIMBERS),
		INFILL(Mode.WALL, "infill", "Plaster", 0, 0, 0, INFILLS),
		FOUNDATION(Mode.WALL, "foundation", "Foundation", 0, 0, 0, FOUNDATIONS),
		BLOCK(Mode.STAIRS, "block", "Stair", 0, 0, 0, STAIRS),
		WIDTH(Mode.STAIRS, "width", "Width", 1, 4, 1, null),
		RAIL(Mode.STAIRS, "rails", "Rails", 0, 0, 0, BuildPlannerItem.RAILS),
		STAIR_STYLE(Mode.STAIRS, "style", "Rail style", 0, 0, 0, RAIL_STYLES),
		LANDING(Mode.STAIRS, "landing", "Landing", 0, 0, 0, BuildPlannerItem.LANDINGS),
		PARAPET(Mode.STAIRS, "parapet", "Parapet", 0, 0, 0, PARAPETS),
		/**
		 * STYLE shares the key "style" with STAIR_STYLE. Each mode writes its own compound, so the
		 * two do not clash.
		 */
		STYLE(Mode.RAILING, "style", "Style", 0, 0, 0, RAIL_STYLES),
		SIDE(Mode.RAILING, "side", "Side", 0, 0, 0, SIDES);

		public final Mode mode;
		public final String key, label;
		/**
		 * dflt is an absolute number in lo..hi: EVERY's 11 is held as index 9. Pool options ignore
		 * it and fall back to the pool's first entry.
		 */
		public final int lo, hi, dflt;
		public final @Nullable Supplier<List<String>> list;

		Option(Mode mode, String key, String label, int lo, int hi, int dflt, @Nullable Supplier<List<String>> list) {
			this.mode = mode;
			this.key = key;
			this.label = label;
			this.lo = lo;
			this.hi = hi;
			this.dflt = dflt;
			this.list = list;
		}

		public int count() {
			// An empty pool still counts as one, so the floorMod when stepping an option never
			// divides by zero. Number options span lo..hi inclusive: STOREYS 1..4 gives 4.
			return list != null ? Math.max(1, list.get().size()) : hi - lo + 1;
		}

		public String show(int index) { // the screen's wording for a stored value
			if (list == null)
				return String.valueOf(index + lo);
			List<String> l = list.get();
			if (l.isEmpty())
				return "-";
			String id = l.get(Math.floorMod(index, l.size()));
			// Ids lose their namespace and underscores: "minecraft:stripped_oak_log" shows as
			// "stripped oak log".
			return id.contains(":") ? id.substring(id.indexOf(':') + 1).replace('_', ' ') : id;
		}
	}

	/**
	 * One mode's run: the points traced, whether the wall runs have closed into a loop, the level,
	 * the world stamp (a session id that moves with every fresh run, and the dimension) and the
	 * settings. Each mode keeps its own, so switching the mode on the screen never loses a run.
	 */
	public static final class Trace {
		public final Mode mode;
		public final List<int[]> points = new ArrayList<>();
		public boolean closed;
		public int y;
		public long session;
		public String dimension = "";
		public final Map<Option, Integer> values = new LinkedHashMap<>();

		Trace(Mode mode) {
			this.mode = mode;
		}

		public int get(Option o) {
			return values.getOrDefault(o, 0);
		}

		public int number(Option o) {
			return o.lo + get(o);
		}

		public String pick(Option o) {
			List<String> l = o.list == null ? List.of() : o.list.get();
			// floorMod keeps a stored index inside a pool that has since shrunk; an empty pool
			// reads as "none".
			return l.isEmpty() ? "none" : l.get(Math.floorMod(get(o), l.size()));
		}

		/** Enough points for this mode to plan: exactly the two stair ends, at least two points otherwise. */
		public boolean ready() {
			return mode == Mode.STAIRS ? points.size() == 2 : points.size() >= 2;
		}

		public void clear() {
			points.clear();
			closed = false;
			// Session 0 marks no run. y, dimension and the settings are kept.
			session = 0;
		}
	}

	/** All of one stack's traces (the planner keeps every run). */
	public static final class Plan {
		public Mode mode = Mode.WALL;
		public final Map<Mode, Trace> traces = new LinkedHashMap<>();

		public Trace trace() {
			return traces.get(mode);
		}

		public static Plan of(ItemStack stack) {
			Plan p = new Plan();
			// copyTag works on a copy, so edits to the plan reach the stack only through write().
			CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
					.getCompoundOrEmpty(KEY);
			p.mode = Mode.of(t.getStringOr("mode", "wall"));
			for (Mode m : Mode.values()) {
				Trace tr = new Trace(m);
				CompoundTag c = t.getCompoundOrEmpty(m.id);
				int[] flat = c.getIntArray("points").orElse(new int[0]);
				int stride = m == Mode.STAIRS ? 3 : 2;
				// Stair points hold x, y, z; the other modes hold x, z, with the run's y kept
				// apart. A trailing partial entry is dropped: seven ints at stride 2 give three
				// points.
				for (int i = 0; i + stride <= flat.length; i += stride)
					tr.points.add(Arrays.copyOfRange(flat, i, i + stride));
				// only a non-stair trace of at least four points counts as closed
				tr.closed = m != Mode.STAIRS && c.getBooleanOr("closed", false) && tr.points.size() >= 4;
				tr.y = c.getIntOr("y", 0);
				tr.session = c.getLongOr("session", 0);
				tr.dimension = c.getStringOr("dimension", "");
				for (Option o : Option.values()) {
					if (o.mode != m)
						continue;
					if (o.list == null)
						tr.values.put(o, Math.max(0, Math.min(o.hi - o.lo, c.getIntOr(o.key, o.dflt) - o.lo)));
					else {
						int i = o.list.get().indexOf(c.getStringOr(o.key, ""));
						tr.values.put(o, Math.max(0, i)); // a material the install no longer has: first in pool
					}
				}
				p.traces.put(m, tr);
			}
			return p;
		}

		public void write(ItemStack stack) {
			CompoundTag t = new CompoundTag();
			t.putString("mode", mode.id);
			for (Trace tr : traces.values()) {
				CompoundTag c = new CompoundTag();
				int stride = tr.mode == Mode.STAIRS ? 3 : 2;
				int[] flat = new int[tr.points.size() * stride];
				for (int i = 0; i < tr.points.size(); i++)
					System.arraycopy(tr.points.get(i), 0, flat, i * stride, stride);
				c.putIntArray("points", flat);
				c.putBoolean("closed", tr.closed);
				c.putInt("y", tr.y);
				c.putLong("session", tr.session);
				c.putString("dimension", tr.dimension);
				for (Map.Entry<Option, Integer> e : tr.values.entrySet()) {
					Option o = e.getKey();
					if (o.list == null)
						c.putInt(o.key, o.lo + e.getValue());
					else
						c.putString(o.key, tr.pick(o)); // by name, stable under any pack's pool
				}
				t.put(tr.mode.id, c);
			}
			// Only the KEY entry is replaced; other custom data on the stack stays.
			CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(KEY, t));
		}
	}

	/** The wall plan from one trace. */
	public static BuildPlan.WallOptions wall(Trace t) {
		List<Integer> storeys = new ArrayList<>();
		for (int i = 0; i < t.number(Option.STOREYS); i++)
			storeys.add(t.number(Option.ROWS));
		String window = t.pick(Option.WINDOW);
		String foundation = t.pick(Option.FOUNDATION);
		return new BuildPlan.WallOptions(t.points, t.closed, t.y, storeys, t.number(Option.TOP),
				t.number(Option.EVERY),
				new BuildPlan.Windows(t.number(Option.WIN_W), t.number(Option.WIN_H), t.number(Option.SILL)),
				t.pick(Option.POST), t.pick(Option.BEAM), t.pick(Option.INFILL),
				window.equals("none") ? null : window, foundation.equals("none") ? null : foundation);
	}

	/** The stair plan from one trace: the two ends, the stair's block and width, its rails, and the landing. */
	public static BuildPlan.StairOptions stairs(Trace t) {
		String landing = t.pick(Option.LANDING);
		return new BuildPlan.StairOptions(t.points.get(0), t.points.get(1), t.pick(Option.BLOCK),
				t.number(Option.WIDTH), t.pick(Option.RAIL), t.pick(Option.STAIR_STYLE),
				landing.equals("auto") ? null : landing, t.pick(Option.PARAPET));
	}

	/** The railing plan from one trace. */
	public static BuildPlan.RailingOptions railing(Trace t) {
		return new BuildPlan.RailingOptions(t.points, t.closed, t.y, t.pick(Option.STYLE), t.pick(Option.SIDE));
	}

	/** The run one trace defines, refused above the block limit. */
	public static LinkedHashMap<BlockPos, String> plan(Trace t) {
		if (!t.ready())
			throw new IllegalArgumentException(t.mode == Mode.STAIRS ? "Click the first step, then the floor edge the stairs climb to"
					: "A run needs at least two points");
		LinkedHashMap<BlockPos, String> out = switch (t.mode) {
			case WALL -> BuildPlan.wall(wall(t));
			case STAIRS -> BuildPlan.stairs(stairs(t));
			case RAILING -> BuildPlan.railing(railing(t));
		};
		// The limit is checked on the finished plan, so a large run is computed in full before it
		// is refused.
		if (out.size() > MAX_BLOCKS)
			throw new IllegalArgumentException(
					"That plans " + out.size() + " blocks; the planner builds at most " + MAX_BLOCKS);
		return out;
	}

	// -- the clicks --

	/** The cell in front of the clicked face. */
	public static BlockPos cell(BlockPos clicked, Direction face) {
		return clicked.relative(face);
	}

	private static boolean same(int[] a, int[] b) {
		return a[0] == b[0] && a[1] == b[1];
	}

	/** A click on a block: adds a point to the active trace by its rules. */
	public static String click(Level level, @Nullable Player player, ItemStack stack, BlockPos clicked, Direction face) {
		Plan p = Plan.of(stack);
		Trace t = p.trace();
		BlockPos c = cell(clicked, face);
		String dim = level.dimension().identifier().toString();
		if (t.mode == Mode.STAIRS) {
			if (t.points.size() != 1) { // the first click starts the flight
				// A click with both ends already set starts a new flight too.
				t.clear();
				t.points.add(new int[] {c.getX(), c.getY(), c.getZ()});
				// The low bit is forced on, so a live session is never 0, the value clear()
				// leaves. build() matches history entries by this number, so a fresh start never
				// edits an older build.
				t.session = level.getRandom().nextLong() | 1;
				t.dimension = dim;
				p.write(stack);
				return "First step at " + c.getX() + ", " + c.getY() + ", " + c.getZ()
						+ ": now right-click the side of the floor edge the stairs climb to";
			}
			if (!dim.equals(t.dimension))
				return "This flight starts in " + t.dimension + ": clear it first";
			int[] first = t.points.get(0);
			// A last step straight above or below the first gives no horizontal run, so it is
			// refused.
			if (first[0] == c.getX() && first[2] == c.getZ())
				return "The last step must be beside or beyond the first";
			t.points.add(new int[] {c.getX(), c.getY(), c.getZ()});
			p.write(stack);
			return "Last step at " + c.getX() + ", " + c.getY() + ", " + c.getZ() + ": " + describe(t) + " - sneak-right-click to build";
		}
		// the trace lies on the level of its first point
		int[] at = new int[] {c.getX(), c.getZ()};
		if (t.points.isEmpty()) { // a fresh trace
			t.clear();
			t.y = c.getY();
			t.session = level.getRandom().nextLong() | 1; // a new run: its build will not replace the last one
			t.dimension = dim;
		} else if (!dim.equals(t.dimension))
			return "This run is in " + t.dimension + ": clear it first";
		if (t.closed)
			return "The loop is closed: sneak-right-click to build, or reopen it in the planner screen";
		// The closing test runs before the duplicate, leg and point-count checks, so closing is
		// allowed even at MAX_POINTS. It only sets closed and adds no point.
		if (t.points.size() >= 4 && same(at, t.points.get(0))) { // the closing leg, back onto the start
			int[] last = t.points.get(t.points.size() - 1);
			if (last[0] != at[0] && last[1] != at[1])
				return "The closing leg must run north-south or east-west";
			t.closed = true;
			p.write(stack);
			return "Loop closed: " + t.points.size() + " corners. " + describe(t) + " - sneak-right-click to build";
		}
		if (!t.points.isEmpty()) {
			int[] last = t.points.get(t.points.size() - 1);
			if (same(last, at))
				return "That cell is already the last point";
			if (last[0] != at[0] && last[1] != at[1])
				return "Runs must be straight north-south or east-west: line the point up with the last one";
			// Legs are axis-aligned by now, so this sum is the leg's length.
			if (Math.abs(last[0] - at[0]) + Math.abs(last[1] - at[1]) > MAX_LEG)
				return "A leg is at most " + MAX_LEG + " blocks";
			if (t.points.size() >= 2) { // no doubling back: a corner turns forward, it never folds over itself
				int[] before = t.points.get(t.points.size() - 2);
				// A leg folds back when it reverses the previous leg on that leg's own axis. The
				// axis neither leg moves along gives 0 == -0, so only the moving axis decides.
				// Before (0,0), last (5,0), new (2,0) folds; new (5,3) turns.
				if (Integer.signum(last[0] - before[0]) == -Integer.signum(at[0] - last[0])
						&& Integer.signum(last[1] - before[1]) == -Integer.signum(at[1] - last[1]))
					return "That leg folds back over the last one";
			}
		}
		if (t.points.size() >= MAX_POINTS)
			return "A run has at most " + MAX_POINTS + " points";
		t.points.add(at);
		p.write(stack);
		return "Point " + t.points.size() + " at " + at[0] + ", " + at[1] + " (y " + t.y + ")"
				+ (t.points.size() >= 2 ? ": " + describe(t) + " - sneak-right-click to build" : "")
				+ (t.points.size() >= 4 ? ", the first point closes the loop" : "");
	}

	/** The active run's size in blocks, or why it cannot be planned. */
	public static String describe(Trace t) {
		try {
			// Any IllegalArgumentException from planning becomes the text, so the overlay explains
			// the refusal in place of a size.
			return plan(t).size() + " blocks";
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/** A sneak click: builds a ready trace, otherwise says what is missing. */
	public static String sneak(ServerLevel level, @Nullable Player player, ItemStack stack) {
		Trace t = Plan.of(stack).trace();
		if (t.ready())
			return build(level, player, stack);
		if (t.points.isEmpty())
			return t.mode == Mode.STAIRS ? "Right-click the ground where the first step goes"
					: "Right-click the ground to start a run";
		return "Ctrl+X takes back the last point; sneak builds once the run is ready";
	}

	/** Takes back the last point, as the screen's point-undo button does. */
	public static String clear(ServerLevel level, @Nullable Player player, ItemStack stack) {
		return button(level, player, stack, B_POINT_UNDO);
	}

	// -- the build --

	/** A block's position, state and block entity data as they stood. */
	private record Saved(BlockPos pos, BlockState state, @Nullable CompoundTag entity) {}

	/** One remembered build: the prior blocks of every cell it touched, and those cells as the build left them. */
	private record Undo(ResourceKey<Level> dimension, long session, String mode,
			List<Saved> saved, List<Saved> after) implements ToolHistory.Change {
		@Override public String what() { return mode + " build"; }
		@Override public int size() { return saved.size(); }
		@Override public boolean matches(ServerLevel level, boolean after) { return same(level, after ? this.after : saved); }
		@Override public void put(ServerLevel level, boolean after) { restore(level, after ? this.after : saved); }
		/**
		 * Undo and redo need creative mode and build permission.
		 */
		@Override public boolean reachable(ServerPlayer player) { return player.getAbilities().instabuild && player.mayBuild(); }
	}

	// the history owner when no player is given
	private static final UUID NOBODY = new UUID(0, 0);
	public static final int B_WALL = 1, B_STAIRS = 2, B_RAILING = 3, B_POINT_UNDO = 4, B_CLEAR = 5, B_BUILD = 6,
			B_UNDO = 7, B_REOPEN = 8, B_REDO = 9;
	public static final int OPTION_BASE = 100; // OPTION_BASE + 2 * ordinal advances an option, one more steps it back

	/**
	 * All calls without a player share the NOBODY history.
	 */
	private static UUID who(@Nullable Player player) { return player == null ? NOBODY : player.getUUID(); }

	/** Whether the toolbox's Undo button has anything to take back. */
	public static boolean canUndo(@Nullable Player player) { return ToolHistory.undoCount(who(player), "build") > 0; }
	/** Whether the toolbox's Redo button has anything to lay again. */
	public static boolean canRedo(@Nullable Player player) { return ToolHistory.redoCount(who(player), "build") > 0; }

	/** Lays the active plan; a fresh press at the same run replaces the last build (edit in place), so Build is safe to press again. */
	public static String build(ServerLevel level, @Nullable Player player, ItemStack stack) {
		Plan p = Plan.of(stack);
		Trace t = p.trace();
		if (!t.ready())
			return t.mode == Mode.STAIRS ? "Click the first step, then the floor edge"
					: "Trace at least two points first";
		// Without a player the creative check is skipped.
		if (player != null && !player.getAbilities().instabuild)
			return "The build planner builds in creative mode only";
		String dim = level.dimension().identifier().toString();
		if (!dim.equals(t.dimension))
			return "This trace is in " + t.dimension;
		// the last build of this same run, to be replaced
		Undo previous = ToolHistory.last(who(player), "build") instanceof Undo u
				&& u.session() == t.session && u.mode().equals(t.mode.id)
				&& u.dimension().equals(level.dimension()) ? u : null;
		boolean replacing = previous != null;
		if (replacing) { // edit in place: only when nothing of the last build was changed since
			ToolHistory.dropLast(who(player), "build");
			// The whole after list must still match, block entity data included, so one changed
			// cell refuses the rebuild.
			if (!same(level, previous.after()))
				return "Not rebuilt: blocks of the last build were changed since (by hand or by another player), so it is left as it is. Build again to lay a new one";
			restore(level, previous.saved());
		}
		LinkedHashMap<BlockPos, BlockState> states;
		try {
			states = BuildPlan.states(plan(t));
		} catch (IllegalArgumentException e) {
			putBack(level, player, previous);
			return "Cannot build: " + e.getMessage();
		}
		// Nothing is snapshotted or placed until every planned cell passes these checks.
		for (BlockPos pos : states.keySet()) {
			if (level.getBlockEntity(pos) != null) {
				putBack(level, player, previous);
				return "Something with contents is in the way at " + pos.toShortString() + ": move it and build again";
			}
			if (!level.isInWorldBounds(pos)) {
				putBack(level, player, previous);
				return "The plan leaves the world at " + pos.toShortString();
			}
		}
		// record the neighbours, and two cells out horizontally, too: blocks beside the fill may
		// change shape with it, and an undo must take those back as well
		LinkedHashSet<BlockPos> touched = new LinkedHashSet<>(states.keySet());
		for (BlockPos pos : states.keySet()) {
			for (Direction d : Direction.values())
				touched.add(pos.relative(d));
			for (Direction d : Direction.Plane.HORIZONTAL)
				touched.add(pos.relative(d, 2));
		}
		LinkedHashMap<BlockPos, Saved> before = new LinkedHashMap<>();
		for (BlockPos pos : touched) {
			BlockEntity be = level.getBlockEntity(pos);
			before.put(pos, new Saved(pos, level.getBlockState(pos),
					be == null ? null : be.saveWithFullMetadata(level.registryAccess())));
		}
		place(level, states);
		// keep only the cells the build placed or changed
		ArrayList<Saved> saved = new ArrayList<>();
		for (Saved s : before.values()) {
			// BlockStates are shared instances, one per property combination, so != spots a
			// changed state. A cell is kept when it was planned or when placing reshaped it.
			if (states.containsKey(s.pos()) || level.getBlockState(s.pos()) != s.state())
				saved.add(s);
		}
		ArrayList<Saved> after = new ArrayList<>();
		for (Saved s : saved)
			after.add(snapshot(level, s.pos()));
		ToolHistory.push(who(player), "build", new Undo(level.dimension(), t.session, t.mode.id, saved, after), UNDO_LIMIT);
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		for (BlockState s : states.values())
			counts.merge(BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath(), 1, Integer::sum);
		StringBuilder summary = new StringBuilder();
		// The summary names the three most used block kinds, the most used first.
		counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3)
				.forEach(entry -> summary.append(summary.isEmpty() ? "" : ", ").append(entry.getValue())
						.append(' ').append(entry.getKey().replace('_', ' ')));
		return t.mode.label + (replacing ? " rebuilt: " : " built: ") + states.size() + " blocks (" + summary + "); undo in the planner screen";
	}

	/** Lays the last build again and keeps it for undo, when a rebuild cannot go ahead. */
	private static void putBack(ServerLevel level, @Nullable Player player, @Nullable Undo previous) {
		if (previous == null)
			return;
		restore(level, previous.after());
		ToolHistory.push(who(player), "build", previous, UNDO_LIMIT);
	}

	/** Sets every cell first, then lets each settle against its neighbours (connections and shapes), so the order of the plan does not matter. */
	public static void place(ServerLevel level, Map<BlockPos, BlockState> states) {
		// Flag 3 notifies neighbours and sends the change to clients.
		for (Map.Entry<BlockPos, BlockState> e : states.entrySet())
			level.setBlock(e.getKey(), e.getValue(), 3);
		for (BlockPos pos : states.keySet()) {
			BlockState s = level.getBlockState(pos);
			BlockState settled = Block.updateFromNeighbourShapes(s, level, pos);
			if (settled != s)
				level.setBlock(pos, settled, 3);
		}
	}

	private static Saved snapshot(ServerLevel level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		return new Saved(pos, level.getBlockState(pos),
				be == null ? null : be.saveWithFullMetadata(level.registryAccess()));
	}

	private static boolean same(ServerLevel level, List<Saved> cells) {
		for (Saved s : cells) {
			// Record equality compares position, state and block entity data, so changed contents
			// also count as a change.
			if (!s.equals(snapshot(level, s.pos())))
				return false;
		}
		return true;
	}

	/** Undoes the last build if the world is still what that build made. */
	public static String undo(ServerLevel level, @Nullable Player player) { return step(level, player, true); }

	/** Lays the last undone build again (checked like undo). */
	public static String redo(ServerLevel level, @Nullable Player player) { return step(level, player, false); }

	private static String step(ServerLevel level, @Nullable Player player, boolean undo) {
		ServerPlayer sp = player instanceof ServerPlayer p ? p : null;
		ToolHistory.Result r = undo ? ToolHistory.undo(level, who(player), sp, "build")
				: ToolHistory.redo(level, who(player), sp, "build");
		return switch (r.outcome()) {
			case DONE -> undo ? "Build removed: " + r.change().size() + " blocks put back"
					: "Build laid again: " + r.change().size() + " blocks";
			case NOTHING -> undo ? "Nothing to undo" : "Nothing to redo";
			case ELSEWHERE -> (undo ? "The last build is in " : "The last undone build is in ") + r.change().dimension().identifier();
			case NOT_ALLOWED -> "The build planner " + (undo ? "undoes" : "redoes") + " in creative mode only, where you may build";
			case CHANGED -> undo ? "Undo refused: blocks of that build were changed since (by hand or by another player), so nothing was put back"
					: "Redo refused: blocks where that build stood were changed since, so nothing was laid";
			case MISSING -> ToolHistory.describe(r, undo);
		};
	}

	/** Puts the saved states back in reverse order, then once more without the neighbour cascade where one did not hold, and reloads block entities. */
	private static void restore(ServerLevel level, List<Saved> cells) {
		ArrayList<Saved> list = new ArrayList<>(cells);
		Collections.reverse(list);
		// Saved cells list the planned cells first and their neighbours after, so the reverse
		// order sets the neighbours before the planned cells.
		for (Saved s : list)
			level.setBlock(s.pos(), s.state(), 3); // unbuild
		for (Saved s : list) {
			// A cell the first pass did not leave as saved, because a neighbour reshaped it, is
			// set again with flags 2|16. Flag 2 sends it to clients and 16 skips the neighbour
			// shape updates, so it keeps the saved state.
			if (level.getBlockState(s.pos()) != s.state())
				level.setBlock(s.pos(), s.state(), 2 | 16); // place, without the neighbour cascade
			if (s.entity() != null) {
				// The block entity is loaded only after its block state is in place.
				BlockEntity be = BlockEntity.loadStatic(s.pos(), s.state(), s.entity(), level.registryAccess());
				if (be != null)
					level.setBlockEntity(be);
			}
		}
	}

	// -- the screen's buttons --

	/** The id of an option's button: OPTION_BASE + 2 * ordinal to advance, one more to step back. */
	public static int optionButton(Option o, boolean back) {
		// ROWS (ordinal 1) advances with 102 and steps back with 103.
		return OPTION_BASE + 2 * o.ordinal() + (back ? 1 : 0);
	}

	/** One screen verb; returns the overlay line it produced ("" when the verb's mode is not active). */
	public static String button(ServerLevel level, @Nullable Player player, ItemStack stack, int id) {
		if (id == B_BUILD)
			return build(level, player, stack);
		if (id == B_UNDO)
			return undo(level, player);
		if (id == B_REDO)
			return redo(level, player);
		Plan p = Plan.of(stack);
		Trace t = p.trace();
		String msg;
		if (id >= OPTION_BASE && id < OPTION_BASE + 2 * Option.values().length) {
			// Integer division maps both ids of a pair to one option. An even offset advances and
			// an odd one steps back.
			Option o = Option.values()[(id - OPTION_BASE) / 2];
			if (o.mode != p.mode)
				return ""; // a straggler from another mode's screen
			Trace tr = p.traces.get(o.mode);
			// Stepping wraps: ROWS at its last index, 10, advances to 0.
			tr.values.put(o, Math.floorMod(tr.get(o) + ((id - OPTION_BASE) % 2 == 0 ? 1 : -1), o.count()));
			msg = o.label + ": " + o.show(tr.get(o)) + (tr.ready() ? " (" + describe(tr) + ")" : "");
		} else {
			msg = switch (id) {
				case B_WALL, B_STAIRS, B_RAILING -> {
					// This relies on B_WALL, B_STAIRS and B_RAILING being consecutive and in the
					// order Mode declares its constants.
					p.mode = Mode.values()[id - B_WALL];
					yield p.mode.label + " mode" + (p.trace().ready() ? ": " + describe(p.trace()) : "");
				}
				case B_POINT_UNDO -> {
					if (t.points.isEmpty())
						yield "No points";
					if (t.closed) { // reopen first: the loop never loses a corner by accident
						t.closed = false;
						yield "Loop reopened: add or take back points, then click the first again";
					}
					t.points.remove(t.points.size() - 1);
					if (t.points.isEmpty())
						t.clear();
					yield "Point removed (" + t.points.size() + " left)";
				}
				case B_CLEAR -> {
					t.clear();
					yield p.mode.label + " cleared";
				}
				case B_REOPEN -> {
					if (!t.closed)
						yield "The run is open";
					t.closed = false;
					yield "Loop reopened";
				}
				default -> "";
			};
		}
		p.write(stack);
		return msg;
	}

	/** Opens the planner screen on a hand's stack, first switching to the given mode if any; server side only. */
	public static void open(Player player, InteractionHand hand, @Nullable Mode mode) {
		// The menu is opened from the server; on the client this does nothing.
		if (player.level().isClientSide())
			return;
		ItemStack stack = player.getItemInHand(hand);
		if (mode != null) {
			// The mode switch is written to the stack before the menu opens, so the screen opens
			// on that mode.
			Plan p = Plan.of(stack);
			p.mode = mode;
			p.write(stack);
		}
		player.openMenu(new SimpleMenuProvider(
				(id, inventory, pl) -> new BuildPlannerMenu(id, inventory, hand),
				Component.literal("Build Planner")));
	}

	// -- the item's clicks --

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The dial goes first and consumes the click.
		if (UniversalToolItem.dial(level, player, hand))
			return InteractionResult.SUCCESS;
		ItemStack stack = player.getItemInHand(hand);
		if (player.isSecondaryUseActive()) {
			if (level instanceof ServerLevel server)
				say(player, sneak(server, player, stack));
			return InteractionResult.SUCCESS; // never the block behind it
		}
		open(player, hand, null);
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		return useOnTool(context);
	}

	/** A click on a block face: the dial, a sneak build, or a point for the active run. */
	public static InteractionResult useOnTool(UseOnContext context) {
		Level level = context.getLevel();
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		if (UniversalToolItem.dial(context))
			return InteractionResult.SUCCESS;
		if (level.isClientSide())
			return InteractionResult.SUCCESS; // the screen opens from use(); blocks are never altered from the client
		if (player != null && player.isSecondaryUseActive()) {
			// The cast holds because the client side returned above.
			say(player, sneak((ServerLevel) level, player, stack));
			return InteractionResult.SUCCESS;
		}
		say(player, click(level, player, stack, context.getClickedPos(), context.getClickedFace()));
		return InteractionResult.SUCCESS;
	}

	// -- who carries the planner --

	private static final List<Predicate<ItemStack>> MORE_HOLDERS = new CopyOnWriteArrayList<>();

	/** Counts further items as carrying the planner; the returned task removes the test again. */
	public static Runnable alsoHeldIn(Predicate<ItemStack> more) {
		// The list is copy-on-write, so carries() may iterate while tests are added or removed.
		// The returned task removes the test by equality.
		MORE_HOLDERS.add(more);
		return () -> MORE_HOLDERS.remove(more);
	}

	/** Whether the stack is this tool or passes one of the added tests. */
	public static boolean carries(ItemStack stack) {
		if (stack.getItem() instanceof BuildPlannerItem)
			return true;
		for (Predicate<ItemStack> more : MORE_HOLDERS)
			if (more.test(stack))
				return true;
		return false;
	}

	/** Overlay speech. */
	static void say(@Nullable Player player, @Nullable String text) {
		// Empty text, such as the "" a straggler button returns, puts nothing on the overlay.
		if (player != null && text != null && !text.isEmpty())
			player.sendOverlayMessage(Component.literal(text));
	}
}
