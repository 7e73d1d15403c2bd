package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Sternritter uniform granted at the end of the quincy seat arc.
 *
 * <p>The set is chosen once, server-side, from the player's character id, and
 * every piece of that set is granted, so the pieces always match.
 */
public final class SternritterUniform {
	/**
	 * pieces() lists the shirt before the pants, which is the order they are granted and worn in.
	 */
	public record Set(String name, String shirt, String pants, boolean femaleOnly) {
		public List<String> pieces() {
			return List.of(shirt, pants);
		}
	}

	/** The nine sets; Bambietta's is for female characters only. */
	public static final List<Set> SETS = List.of(
			set("Cang Du", "cangdu", false),
			set("Askin", "askin", false),
			set("Gremmy", "gremmy", false),
			set("Bambietta", "bambietta", true),
			set("Bazz-B", "bazzb", false),
			set("Lille Barro", "lillebarro", false),
			set("Najahkoop", "najahkoop", false),
			set("Uryu", "uryu", false),
			set("Giselle", "giselle", false));

	/** Set once the uniform has been granted. */
	static final String GIVEN = SeatFlags.line(true) + ".uniform_given";
	/** The 1-based index of the set the player was given. */
	static final String CHOSEN = SeatFlags.line(true) + ".uniform_set";

	/** Decorrelates the set pick from the character id. */
	private static final long SALT = 0x5354524eL;

	private SternritterUniform() {}

	private static Set set(String name, String stem, boolean femaleOnly) {
		return new Set(name, stem + "_uniform_shirt", stem + "_uniform_pants", femaleOnly);
	}

	/** The sets available to this appearance; female-only sets are left out otherwise. */
	public static List<Set> pool(boolean female) {
		// A non-female character picks from 8 sets and a female character from 9.
		return SETS.stream().filter(s -> female || !s.femaleOnly()).toList();
	}

	/** The set for a character id. */
	public static Set pick(long seed, boolean female) {
		List<Set> pool = pool(female);
		// The same seed always gives the same set. Changing gender, or adding or reordering SETS,
		// changes which set an existing id would get.
		return pool.get(new Random(seed ^ SALT).nextInt(pool.size()));
	}

	/** Whether this player has completed the quincy seat arc and not yet received the uniform. */
	static boolean owed(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		// The GIVEN flag is what makes give() grant only once.
		return state.flag(SeatFlags.complete(true)) && !state.flag(GIVEN);
	}

	/**
	 * Grant the whole set as virtual gear items and mark it given.
	 *
	 * @param wear {@code true} to also equip each piece; {@code false} for a
	 *        backfill grant that only adds the items.
	 */
	static void give(ServerPlayer player, boolean wear) {
		if (player == null || !owed(player)) {
			return;
		}
		UUID id = Souls.activeCharacterId(player);
		if (id == null) {
			// A player with no active character is seeded from the account UUID instead.
			id = player.getUUID();
		}
		// Only "female" in any case counts; any other value, including an empty one, uses the
		// smaller pool.
		boolean female = "female".equalsIgnoreCase(AppearanceVariables.get(player).Gender);
		// XOR folds the 128-bit id into the 64-bit seed.
		Set set = pick(id.getMostSignificantBits() ^ id.getLeastSignificantBits(), female);
		for (String piece : set.pieces()) {
			BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + piece, 1);
			if (wear) {
				BleachInventoryService.equipGearAutoSlot(player, piece);
			}
		}
		StoryState state = StoryState.of(player);
		state.setFlag(GIVEN, true);
		// The index is taken in the full SETS list, not the pool, so Bazz-B is stored as 5 for
		// either gender.
		state.set(CHOSEN, SETS.indexOf(set) + 1);
		player.sendSystemMessage(Component.translatableWithFallback(
						"bleachcraft.seat.uniform",
						"Received a Sternritter uniform: %s.",
						set.name())
				.withStyle(ChatFormatting.GREEN));
		BleachcraftMod.LOGGER.info("Arc 5: Sternritter uniform {} given to {} ({})", set.name(), player.getGameProfile().name(), wear ? "worn" : "backfill");
	}
}
