package net.mcreator.bleachcraft.reroll;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.ElementBagRules;
import net.mcreator.bleachcraft.network.ElementRollPayload;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig.Pick;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Replaces retired elements a player still holds: the element equipped for their
 * current race is rerolled through {@link RerollService#applyElement} when its reroll
 * gate is open, any other retired element stored in a race field is cleared, and
 * retired elements in the Element Bag are rerolled in place.
 */
public final class RetiredElementMigration {
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Slot value of the held (lab card) element, so it shares one reporting path with bag slots. */
	public static final int HELD = -1;

	/** Stored value of "no element equipped". */
	private static final String NONE = "\"\"";

	/** Rolls a replacement element for a race key. */
	@FunctionalInterface
	public interface Roller {
		/** A fresh, Lab-form element id for the race, or null/blank when its pool is empty. */
		String roll(String labRace);
	}

	public record Change(int slot, String from, String to) {
		public String describe() {
			// Retired ids are shown by their normalized key.
			String old = displayName(from);
			String now = ElementBagRules.displayName(to);
			return slot == HELD
					? "Your element " + old + " was retired and rerolled into " + now + "."
					: "Your Element Bag's " + old + " (slot " + (slot + 1) + ") was retired and rerolled into " + now + ".";
		}
	}

	private RetiredElementMigration() {
	}

	/**
	 * Runs the migration, logging any failure instead of propagating it.
	 */
	public static void onCharacterReady(ServerPlayer player) {
		// Only RuntimeException is caught; an Error still propagates.
		try {
			migrate(player);
		} catch (RuntimeException ex) {
			LOGGER.error("Retired element migration failed for {}", player == null ? "?" : player.getUUID(), ex);
		}
	}

	public static List<Change> migrate(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return List.of();
		PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return List.of();

		RarityProfile profile = RarityConfig.profile(player.level().getServer());
		// One seeded Random serves every roll in this run, for the held element and the bag alike.
		Random random = new Random(ThreadLocalRandom.current().nextLong());
		Roller roller = raceKey -> freshElement(raceKey, profile, random);
		List<Change> changes = new ArrayList<>();

		// The element equipped for the player's current race. Its rolled replacement is
		// applied only when the character passes RerollService's gate right now.
		String equippedRace = ElementRollPayload.labRace(vars.Race, vars.Rank, vars.ArrancarStage);
		String equipped = field(vars, equippedRace);
		boolean equippedRerollable = RerollService.elementGate(player) == null;
		// When the gate is open but no usable roll comes up, or applyElement fails, the retired
		// element stays equipped.
		String kept = heldReplacement(equippedRace, equipped, equippedRerollable, roller);
		if (kept != null && !kept.isEmpty()) {
			RerollService.Result applied = RerollService.applyElement(player, kept);
			if (applied.ok())
				changes.add(new Change(HELD, equipped, kept));
			else
				LOGGER.warn("Retired element {} of {} not rerolled: {}", equipped, player.getUUID(), applied.message());
		}

		// Any other retired element still stored (another race's field, or the equipped
		// one while its gate is closed) is cleared.
		vars = BleachcraftModVariables.get(player);
		boolean rewire = false;
		if (vars != null) {
			for (String raceKey : new String[] {"shinigami", "hollow", "quincy"}) {
				String stored = field(vars, raceKey);
				// The equipped race is skipped only when its gate is open, because heldReplacement
				// dealt with it. Any key other than hollow or quincy reads CurrentShikai.
				if (RetiredElements.isRetired(stored) && !(raceKey.equals(equippedRace) && equippedRerollable)) {
					// The quotes are part of the stored value; key() strips them, so a cleared
					// field no longer counts as retired.
					setField(vars, raceKey, NONE);
					rewire = true;
				}
			}
		}
		if (rewire)
			vars.syncPlayerVariables(player);

		BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
		// migrateBag edits the slots in place, and the inventory is saved only when something
		// changed.
		List<Change> bag = migrateBag(inventory.getElementStorage(), roller);
		if (!bag.isEmpty()) {
			BleachInventoryStorage.save(player, inventory);
			changes.addAll(bag);
		}

		if (!changes.isEmpty()) {
			player.sendSystemMessage(Component.literal(message(changes)));
			LOGGER.info("Retired elements rerolled for {}: {}", player.getUUID(), changes);
		}
		return changes;
	}

	/**
	 * The held element to keep: null when nothing was retired or no usable roll came
	 * up, empty when the gate is closed, or a fresh roll to apply.
	 */
	public static String heldReplacement(String equippedRace, String equipped, boolean equippedRerollable, Roller roller) {
		// Three results: null means do nothing, "" means the gate is closed (migrate applies
		// nothing), and anything else is an id to apply.
		if (!RetiredElements.isRetired(equipped))
			return null;
		if (!equippedRerollable)
			return "";
		String fresh = roller == null ? null : roller.roll(equippedRace);
		// A roll that is blank or itself retired counts as no usable roll.
		return fresh == null || fresh.isBlank() || RetiredElements.isRetired(fresh) ? null : fresh;
	}

	/**
	 * Re-rolls every retired element parked in the Element Bag in place, filling in a
	 * blank slot race. Returns the changes made.
	 */
	public static List<Change> migrateBag(List<BleachInventoryData.ElementSlot> slots, Roller roller) {
		List<Change> changes = new ArrayList<>();
		if (slots == null || roller == null)
			return changes;
		for (int i = 0; i < slots.size(); i++) {
			BleachInventoryData.ElementSlot slot = slots.get(i);
			// Slots that are null or not retired are skipped. A slot whose roll fails stays
			// retired and is reported as no change.
			if (slot == null || !RetiredElements.isRetired(slot.getElementId()))
				continue;
			// Roll from the pool of the slot's race.
			String labRace = ElementBagRules.raceKey(slot.getRace(), slot.getElementId());
			String fresh = roller.roll(labRace);
			if (fresh == null || fresh.isBlank() || RetiredElements.isRetired(fresh))
				continue;
			String old = slot.getElementId();
			slot.setElementId(fresh);
			// An existing slot race is never overwritten.
			if (slot.getRace().isBlank())
				slot.setRace(labRace);
			// The change records the list index, not a display number.
			changes.add(new Change(i, old, fresh));
		}
		return changes;
	}

	/**
	 * A fresh element from the race's pool (hollow rolls from the arrancar pool), in
	 * Lab form. Null when the pool yields nothing usable.
	 */
	public static String freshElement(String labRace, RarityProfile profile, Random random) {
		String poolRace = "hollow".equals(labRace) || "arrancar".equals(labRace) ? "arrancar" : labRace;
		Pick picked = RerollElementPoolConfig.pick(poolRace, profile, random);
		if (picked == null || picked.id == null || picked.id.isBlank() || RetiredElements.isRetired(picked.id))
			return null;
		String labId = ElementRollPayload.labId(labRace, picked.id);
		// Fallback when labId gives nothing: the picked id in lower case with '-' and ' ' turned
		// into '_'. For example "Ice-Ring Blade" becomes "ice_ring_blade".
		return labId.isEmpty()
				? picked.id.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_')
				: labId;
	}

	public static String message(List<Change> changes) {
		StringBuilder line = new StringBuilder();
		for (Change change : changes) {
			// Descriptions are joined by single spaces; an empty list gives "".
			if (line.length() > 0)
				line.append(' ');
			line.append(change.describe());
		}
		return line.toString();
	}

	private static String displayName(String elementId) {
		String retired = RetiredElements.key(elementId);
		return ElementBagRules.displayName(retired.isEmpty() ? elementId : retired);
	}

	private static String field(PlayerVariables vars, String labRace) {
		return switch (labRace) {
			case "hollow" -> vars.CurrentResurreccion;
			case "quincy" -> vars.CurrentSchrift;
			default -> vars.CurrentShikai;
		};
	}

	private static void setField(PlayerVariables vars, String labRace, String value) {
		switch (labRace) {
			case "hollow" -> vars.CurrentResurreccion = value;
			case "quincy" -> vars.CurrentSchrift = value;
			default -> vars.CurrentShikai = value;
		}
	}
}
