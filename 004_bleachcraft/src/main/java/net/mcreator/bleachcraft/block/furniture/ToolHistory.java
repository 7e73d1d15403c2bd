package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Undo and redo history of world changes, kept per player and per tool, so a
 * tool's undo never pops another tool's action. Every entry gets a global
 * sequence number, so the newest change across all tools can be stepped.
 */
public final class ToolHistory {
	/** The tool ids. */
	public static final String ARCHITECT = "architect";
	public static final String HAMMER = "hammer";
	public static final String CHISEL = "chisel";
	public static final String BUILD = "build";
	public static final String ROOF = "roof";
	public static final String TILE = "tile";

	/** One undoable action. Each tool keeps its own shape; this is the handle. */
	public interface Change {
		ResourceKey<Level> dimension();

		String what();

		int size();

		/** Do the blocks still carry the state the step expects? Otherwise
		 *  stepping would clobber whatever was built there since. */
		boolean matches(ServerLevel level, boolean undo);

		/** Applies the change (redo) or reverts it (undo). */
		void put(ServerLevel level, boolean redo);

		/** Is this player allowed to make this change again? By default,
		 *  whether they may build. */
		default boolean reachable(ServerPlayer player) {
			return player.mayBuild();
		}

		/**
		 * The items the action costs, as one stack with its count. Redo takes
		 * them from the inventory and undo hands them back, outside creative.
		 * Empty means the action is free.
		 */
		default ItemStack used() {
			return ItemStack.EMPTY;
		}
	}

	public enum Outcome {
		/** The action was stepped. */
		DONE,
		/** Nothing there: an empty stack. */
		NOTHING,
		/** The change is real but not in this dimension: ask again there. */
		ELSEWHERE,
		/** The player may not build there. */
		NOT_ALLOWED,
		/** The blocks changed since; the entry is dropped and nothing is put back. */
		CHANGED,
		/** Redoing costs items the player no longer has. */
		MISSING
	}

	/**
	 * The outcome of a step, the change it concerned (if any), and the tool it
	 * came from, so the reply can name it.
	 */
	public record Result(Outcome outcome, @Nullable Change change, String tool) {
		public boolean done() {
			return outcome == Outcome.DONE;
		}
	}

	private record Entry(Change change, long seq) {
	}

	/** Two stacks, so undo and redo are the same operation with a direction.
	 *  A fresh action discards the redos. */
	private static final class Stacks {
		final Deque<Entry> undo = new ArrayDeque<>();
		final Deque<Entry> redo = new ArrayDeque<>();
	}

	/** Global order of entries, so the newest one across tools can be found. */
	private static final AtomicLong SEQ = new AtomicLong();
	/**
	 * Entries are stored per player, then per tool. Every Stacks is only read or changed while
	 * holding its own lock.
	 */
	private static final Map<UUID, Map<String, Stacks>> HISTORY = new ConcurrentHashMap<>();
	/** How many entries a player keeps across all tools after {@link #leave}. */
	public static final int KEPT_AWAY = 10;

	private ToolHistory() {
	}

	private static Stacks stacks(UUID id, String tool) {
		return HISTORY.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).computeIfAbsent(tool, k -> new Stacks());
	}

	private static @Nullable Stacks find(UUID id, String tool) {
		Map<String, Stacks> tools = HISTORY.get(id);
		return tools == null ? null : tools.get(tool);
	}

	public static void push(UUID id, String tool, Change change, int limit) {
		Stacks s = stacks(id, tool);
		synchronized (s) {
			s.undo.push(new Entry(change, SEQ.incrementAndGet()));
			// The oldest entries fall off the far end. A limit of 0 or less leaves no undo at all,
			// not even the new one.
			while (s.undo.size() > limit)
				s.undo.removeLast();
			// A fresh action discards the redos.
			s.redo.clear();
		}
	}

	/** The newest undoable change of this tool, or null. */
	public static @Nullable Change last(UUID id, String tool) {
		Stacks s = find(id, tool);
		if (s == null)
			return null;
		synchronized (s) {
			Entry e = s.undo.peek();
			return e == null ? null : e.change();
		}
	}

	/** Drops the newest undo entry of this tool. */
	public static void dropLast(UUID id, String tool) {
		Stacks s = find(id, tool);
		if (s != null)
			synchronized (s) {
				s.undo.poll();
			}
	}

	public static int undoCount(UUID id, String tool) {
		Stacks s = find(id, tool);
		if (s == null)
			return 0;
		synchronized (s) {
			return s.undo.size();
		}
	}

	public static int redoCount(UUID id, String tool) {
		Stacks s = find(id, tool);
		if (s == null)
			return 0;
		synchronized (s) {
			return s.redo.size();
		}
	}

	public static void clear(UUID id, String tool) {
		Map<String, Stacks> tools = HISTORY.get(id);
		// The whole per-tool stacks are dropped, undo and redo alike.
		if (tools != null)
			tools.remove(tool);
	}

	/**
	 * Keeps only the newest {@link #KEPT_AWAY} entries across all of the
	 * player's tools, and forgets tools whose stacks are then empty.
	 */
	public static void leave(UUID id) {
		Map<String, Stacks> tools = HISTORY.get(id);
		if (tools == null)
			return;
		ArrayList<Long> seqs = new ArrayList<>();
		for (Stacks s : tools.values()) {
			synchronized (s) {
				for (Entry e : s.undo)
					seqs.add(e.seq());
				for (Entry e : s.redo)
					seqs.add(e.seq());
			}
		}
		// Sequence numbers come from one counter and are unique. With 15 entries, oldest is the
		// 10th newest, and removing smaller numbers keeps exactly 10.
		if (seqs.size() > KEPT_AWAY) {
			seqs.sort(Comparator.reverseOrder());
			long oldest = seqs.get(KEPT_AWAY - 1);
			for (Stacks s : tools.values())
				synchronized (s) {
					s.undo.removeIf(e -> e.seq() < oldest);
					s.redo.removeIf(e -> e.seq() < oldest);
				}
		}
		tools.values().removeIf(s -> {
			synchronized (s) {
				return s.undo.isEmpty() && s.redo.isEmpty();
			}
		});
		// remove(id, tools) only drops the player if the map was not replaced meanwhile.
		if (tools.isEmpty())
			HISTORY.remove(id, tools);
	}

	public static void forgetAll() {
		HISTORY.clear();
	}

	/** Reverts this tool's newest change. */
	public static Result undo(ServerLevel level, UUID id, @Nullable ServerPlayer player, String tool) {
		return step(level, id, player, tool, true);
	}

	/** Re-applies this tool's newest undone change. */
	public static Result redo(ServerLevel level, UUID id, @Nullable ServerPlayer player, String tool) {
		return step(level, id, player, tool, false);
	}

	private static Result step(ServerLevel level, UUID id, @Nullable ServerPlayer player, String tool, boolean undo) {
		Stacks s = find(id, tool);
		if (s == null)
			return new Result(Outcome.NOTHING, null, tool);
		synchronized (s) {
			Deque<Entry> from = undo ? s.undo : s.redo;
			Entry e = from.peek();
			if (e == null)
				return new Result(Outcome.NOTHING, null, tool);
			Change c = e.change();
			// In another dimension the entry is kept, so it can still be stepped from there.
			// NOT_ALLOWED keeps it too. Only CHANGED drops it.
			if (!c.dimension().equals(level.dimension()))
				return new Result(Outcome.ELSEWHERE, c, tool);
			if (player != null && !c.reachable(player))
				return new Result(Outcome.NOT_ALLOWED, c, tool);
			if (!c.matches(level, undo)) {
				// The world has moved on, so a rewind would clobber what stands
				// there now; the entry is dropped.
				from.pop();
				return new Result(Outcome.CHANGED, c, tool);
			}
			ItemStack used = c.used();
			// With no player, in creative, or when the change costs nothing, no items move.
			boolean pays = player != null && !player.isCreative() && !used.isEmpty();
			// The cost is counted before the entry is popped, so a redo refused for missing items
			// leaves history untouched. Items are taken only after the check passes.
			if (!undo && pays && !take(player, used, true))
				return new Result(Outcome.MISSING, c, tool);
			from.pop();
			if (!undo && pays)
				take(player, used, false);
			c.put(level, !undo);
			// The refund goes back as a copy, so the change's own stack is never handed out.
			if (undo && pays)
				player.getInventory().placeItemBackInInventory(used.copy());
			Deque<Entry> to = undo ? s.redo : s.undo;
			// The moved entry gets a fresh number, so it counts as the player's newest for
			// undoLast and redoLast.
			to.push(new Entry(c, SEQ.incrementAndGet()));
			return new Result(Outcome.DONE, e.change(), tool);
		}
	}

	/** Pull {@code used} out of the inventory, or just count whether it is all
	 *  there. Two phases, because a redo that takes and then fails would keep
	 *  half the cost. */
	private static boolean take(ServerPlayer player, ItemStack used, boolean check) {
		Inventory inv = player.getInventory();
		int want = used.getCount();
		for (int i = 0; i < inv.getContainerSize() && want > 0; i++) {
			ItemStack it = inv.getItem(i);
			// Only stacks with the same item and components count. The cost may be spread over
			// several slots.
			if (ItemStack.isSameItemSameComponents(it, used)) {
				int n = Math.min(want, it.getCount());
				if (!check)
					it.shrink(n);
				want -= n;
			}
		}
		return want <= 0;
	}

	/** Steps whichever of the player's tools holds the newest entry. */
	public static Result undoLast(ServerPlayer player) {
		return last(player, true);
	}

	public static Result redoLast(ServerPlayer player) {
		return last(player, false);
	}

	private static Result last(ServerPlayer player, boolean undo) {
		Map<String, Stacks> tools = HISTORY.get(player.getUUID());
		String best = null;
		// Numbers start at 1, so any entry beats -1.
		long seq = -1;
		if (tools != null)
			for (Map.Entry<String, Stacks> t : tools.entrySet()) {
				Stacks s = t.getValue();
				synchronized (s) {
					Entry e = (undo ? s.undo : s.redo).peek();
					if (e != null && e.seq() > seq) {
						seq = e.seq();
						best = t.getKey();
					}
				}
			}
		if (best == null)
			return new Result(Outcome.NOTHING, null, "");
		// The step runs in the player's current level. If the newest entry is elsewhere, the
		// answer is ELSEWHERE rather than trying an older tool.
		return step(player.level(), player.getUUID(), player, best, undo);
	}

	/** What to call a tool out loud. */
	public static String label(String tool) {
		return switch (tool) {
			case ARCHITECT -> "Architect's Tool";
			case HAMMER -> "Hammer";
			case CHISEL -> "Chisel";
			case BUILD -> "Build planner";
			case ROOF -> "Roof planner";
			case TILE -> "Tile planner";
			case "mix_brush" -> "Mix Brush";
			case "tree_tool" -> "Tree Tool";
			default -> tool;
		};
	}

	/** What the player is told (same words whichever button was pressed). */
	public static String describe(Result r, boolean undo) {
		String verb = undo ? "Undo" : "Redo";
		// An empty tool comes only from a player with nothing to step, and gets no prefix.
		String tool = r.tool().isEmpty() ? "" : label(r.tool()) + ": ";
		Change c = r.change();
		return switch (r.outcome()) {
			// change is null only for NOTHING, so every other case may use c.
			case DONE -> tool + (undo ? "undid " : "redid ") + c.what() + " (" + c.size() + " blocks)";
			case NOTHING -> tool + "nothing to " + verb.toLowerCase(Locale.ROOT);
			case ELSEWHERE -> tool + verb.toLowerCase(Locale.ROOT) + ": the last action was in " + c.dimension().identifier();
			case NOT_ALLOWED -> tool + verb.toLowerCase(Locale.ROOT) + ": you cannot build there";
			case CHANGED -> tool + verb + " refused: those blocks have changed since (nothing put back)";
			case MISSING -> tool + "redo needs " + c.used().getCount() + " \u00d7 " + c.used().getHoverName().getString();
		};
	}
}
