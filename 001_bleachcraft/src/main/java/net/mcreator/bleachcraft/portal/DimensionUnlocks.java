/*
 * Decides which of four travel destinations a player may reach, and keeps per-player discovery
 * flags in a compound stored under KEY in persistent data. The player's race picks a rule set,
 * which fixes a home world and, through need, the condition guarding each other world. isUnlocked
 * passes a world that has no need, or when the global flag is set, the world was visited, or its
 * condition is met. Visits are recorded on dimension change and on a periodic tick, which also
 * calls check to mark newly opened worlds known and notify the client.
 */
package net.mcreator.bleachcraft.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.network.DimensionUnlockedPayload;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Discovery state for the inter-dimensional travel map.
 *
 * Entering a world marks it visited for good. Unlocks granted elsewhere are
 * picked up by a periodic check.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class DimensionUnlocks {

	/**
	 * Each travel target pairs the id, used as a flag name in the visited and known compounds,
	 * with its dimension key.
	 */
	public enum Destination {
		OVERWORLD("overworld", Level.OVERWORLD),
		SOUL_SOCIETY("soul_society", BleachDimensions.SOUL_SOCIETY),
		HUECO_MUNDO("hueco_mundo", BleachDimensions.HUECO_MUNDO),
		SILBERN("silbern", BleachDimensions.SILBERN);

		public final String id;
		public final ResourceKey<Level> key;

		Destination(String id, ResourceKey<Level> key) {
			this.id = id;
			this.key = key;
		}

		/**
		 * Linear search by id; returns null for an unknown id.
		 */
		public static Destination byId(String id) {
			for (Destination d : values())
				if (d.id.equals(id))
					return d;
			return null;
		}

		/**
		 * Returns null for any dimension other than these four, so segments then marks no
		 * destination as HERE.
		 */
		public static Destination of(ResourceKey<Level> key) {
			for (Destination d : values())
				if (d.key.equals(key))
					return d;
			return null;
		}
	}

	/**
	 * HERE is the player's current world and takes precedence over OPEN or LOCKED in segments.
	 */
	public enum State { OPEN, LOCKED, HERE }

	/** What unlocks a route, in language keys plus an English fallback. */
	public record Need(String langKey, String english) {
		static final Need ARC2 = new Need("gui.bleachcraft.travel.need.arc2", "Finish Arc 2");
		static final Need SHIKAI = new Need("gui.bleachcraft.travel.need.shikai", "Unlock Shikai");
		static final Need SCHRIFT = new Need("gui.bleachcraft.travel.need.schrift", "Unlock Schrift");
		static final Need GILLIAN = new Need("gui.bleachcraft.travel.need.gillian", "Reach Gillian");
	}

	/**
	 * One row of the travel map; need is kept even when the state is OPEN or HERE.
	 */
	public record Segment(Destination destination, State state, Need need) {
	}

	/**
	 * Rule sets derived from race; NONE covers any race string not matched, including an empty or
	 * missing one.
	 */
	private enum Rules { SHINIGAMI, QUINCY, HOLLOW, NONE }

	public static final String KEY = "bc_travel_state";
	private static final String VISITED = "visited";
	private static final String KNOWN = "known";
	private static final String ALL = "all";
	private static final String INIT = "init";

	private static final int CHECK_TICKS = 20;

	private DimensionUnlocks() {
	}

	/**
	 * Race is trimmed and lower-cased with Locale.ROOT, so " Vizard " maps to SHINIGAMI and
	 * "Arrancar" to HOLLOW; missing variables or race give NONE.
	 */
	private static Rules rules(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		String race = vars == null || vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
		return switch (race) {
			case "shinigami", "vizard" -> Rules.SHINIGAMI;
			case "quincy" -> Rules.QUINCY;
			case "hollow", "arrancar" -> Rules.HOLLOW;
			default -> Rules.NONE;
		};
	}

	/**
	 * Home world for each rule set, which need always leaves unguarded; under NONE the home is the
	 * overworld.
	 */
	private static Destination home(Rules rules) {
		return switch (rules) {
			case SHINIGAMI -> Destination.SOUL_SOCIETY;
			case QUINCY -> Destination.SILBERN;
			case HOLLOW -> Destination.HUECO_MUNDO;
			case NONE -> Destination.OVERWORLD;
		};
	}

	/** What a destination demands, or null when it is simply there to find. */
	public static Need need(ServerPlayer player, Destination d) {
		// Worked cases: a Shinigami gets null for the overworld and Soul Society, ARC2 for Hueco
		// Mundo and SHIKAI for Silbern. A Quincy gets ARC2 for Hueco Mundo and SCHRIFT for Soul
		// Society. A Hollow needs GILLIAN for Soul Society and Silbern, and NONE needs ARC2 for
		// every non-overworld world.
		Rules rules = rules(player);
		if (d == Destination.OVERWORLD || d == home(rules))
			return null;
		return switch (rules) {
			case SHINIGAMI -> d == Destination.HUECO_MUNDO ? Need.ARC2
					: d == Destination.SILBERN ? Need.SHIKAI : null;
			case QUINCY -> d == Destination.HUECO_MUNDO ? Need.ARC2
					: d == Destination.SOUL_SOCIETY ? Need.SCHRIFT : null;
			case HOLLOW -> Need.GILLIAN;
			case NONE -> Need.ARC2;
		};
	}

	/** Whether the player has met an unlock condition. */
	private static boolean stepDone(ServerPlayer player, Need need) {
		// Without player variables no condition counts as met.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return false;
		// Needs are compared by reference, so only the four shared constants can match; any other
		// Need instance falls through to false.
		if (need == Need.SHIKAI)
			return vars.Shikai || StoryState.of(player).flag("shinigami.shikai.named");
		if (need == Need.SCHRIFT)
			return vars.Schrift || StoryState.of(player).flag("quincy.blood_drunk");
		if (need == Need.GILLIAN) {
			// Arrancar stage 3 or the Arrancar race count as reached; otherwise
			// the Hollow rank must be at least Menos Grande.
			if (vars.ArrancarStage >= 3.0 || "arrancar".equalsIgnoreCase(vars.Race == null ? "" : vars.Race.trim()))
				return true;
			// A negative index for Menos Grande makes the rank test fail; otherwise any Hollow
			// rank at or after it in RankData's order passes.
			int gillian = RankData.getRankIndex("hollow", "Menos Grande");
			int rank = RankData.getRankIndex("hollow", vars.Rank);
			return gillian >= 0 && rank >= gillian;
		}
		// ARC2: the disappearance storyline of the player's side is complete.
		if (need == Need.ARC2) {
			StoryState story = StoryState.of(player);
			// Only the Quincy rule set reads the Quincy storyline flag; every other rule set, NONE
			// included, reads the Shinigami one.
			return rules(player) == Rules.QUINCY
					? story.flag("quincy_disappearance.complete")
					: story.flag("shinigami_disappearance.complete");
		}
		return false;
	}

	public static boolean isUnlocked(ServerPlayer player, Destination d) {
		if (d == null)
			return false;
		Need need = need(player, d);
		if (need == null)
			return true;
		// A recorded visit keeps the world unlocked even if the step condition later reads false.
		CompoundTag tag = tag(player);
		return tag.getBooleanOr(ALL, false)
				|| tag.getCompoundOrEmpty(VISITED).getBooleanOr(d.id, false)
				|| stepDone(player, need);
	}

	public static List<Segment> segments(ServerPlayer player) {
		List<Segment> out = new ArrayList<>();
		// Computed once; destinations are then tested in enum order, so the list always has four
		// entries in that order.
		Destination here = Destination.of(player.level().dimension());
		for (Destination d : Destination.values()) {
			State state = d == here ? State.HERE
					: isUnlocked(player, d) ? State.OPEN : State.LOCKED;
			out.add(new Segment(d, state, need(player, d)));
		}
		return out;
	}

	/**
	 * Puts the empty compound under KEY when none exists, so writes to the returned tag are kept
	 * in persistent data.
	 */
	private static CompoundTag tag(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		CompoundTag tag = data.getCompoundOrEmpty(KEY);
		if (!data.contains(KEY))
			data.put(KEY, tag);
		return tag;
	}

	/**
	 * Same attach-on-first-use pattern as tag, applied to the visited and known sub-compounds.
	 */
	private static CompoundTag child(CompoundTag tag, String name) {
		CompoundTag c = tag.getCompoundOrEmpty(name);
		if (!tag.contains(name))
			tag.put(name, c);
		return c;
	}

	public static void recordVisit(ServerPlayer player, ResourceKey<Level> key) {
		Destination d = Destination.of(key);
		// Players under NONE rules record nothing, so only the ALL flag or the ARC2 condition can
		// unlock worlds for them.
		if (d == null || rules(player) == Rules.NONE)
			return;
		CompoundTag tag = tag(player);
		child(tag, VISITED).putBoolean(d.id, true);
		// Marking the world known here means check never sends a notice for a world the player
		// first reached by visiting it.
		child(tag, KNOWN).putBoolean(d.id, true);
	}

	/** Whether the player's race follows the Quincy rules. */
	public static boolean isQuincy(ServerPlayer player) {
		return rules(player) == Rules.QUINCY;
	}

	/** Whether unlockAll opened every route for this player. */
	public static boolean unlockedAll(ServerPlayer player) {
		return tag(player).getBooleanOr(ALL, false);
	}

	public static void unlockAll(ServerPlayer player) {
		// The flag is set before check so that the routes it opens are marked known and announced
		// in the same call.
		tag(player).putBoolean(ALL, true);
		check(player);
	}

	/**
	 * Marks every newly unlocked destination as known and notifies the client
	 * of each one. The first run only records the current state and notifies
	 * nothing.
	 */
	public static void check(ServerPlayer player) {
		// Under NONE rules no INIT or known flags are ever written here.
		if (rules(player) == Rules.NONE)
			return;
		CompoundTag tag = tag(player);
		CompoundTag known = child(tag, KNOWN);
		// On the first run every open world is marked known without notices, so routes open from
		// the start are never announced.
		boolean first = !tag.getBooleanOr(INIT, false);
		for (Destination d : Destination.values()) {
			if (known.getBooleanOr(d.id, false) || !isUnlocked(player, d))
				continue;
			known.putBoolean(d.id, true);
			// Worlds with no need, the overworld and the home world, are marked known without a
			// notice.
			if (!first && need(player, d) != null)
				PacketDistributor.sendToPlayer(player, new DimensionUnlockedPayload(d.id));
		}
		// INIT is set only after the loop, so the whole first pass stays silent.
		if (first)
			tag.putBoolean(INIT, true);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs on one tick in each CHECK_TICKS, where tickCount modulo 20 is 7, for example ticks
		// 7, 27 and 47.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % CHECK_TICKS != 7)
			return;
		// Read with getCompoundOrEmpty and without attaching, so this early test writes nothing to
		// persistent data.
		CompoundTag state = player.getPersistentData().getCompoundOrEmpty(KEY);
		CompoundTag knownNow = state.getCompoundOrEmpty(KNOWN);
		// Starting from INIT keeps the work going until check has run once and every destination
		// is known.
		boolean allKnown = state.getBooleanOr(INIT, false);
		for (Destination d : Destination.values())
			allKnown &= knownNow.getBooleanOr(d.id, false);
		if (allKnown)
			return;
		// Record the current world and pick up unlocks granted elsewhere.
		recordVisit(player, player.level().dimension());
		check(player);
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Records the target dimension at once instead of waiting for the next periodic tick.
		if (event.getEntity() instanceof ServerPlayer player)
			recordVisit(player, event.getTo());
	}
}
