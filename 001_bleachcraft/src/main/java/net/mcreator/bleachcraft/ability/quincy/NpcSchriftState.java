package net.mcreator.bleachcraft.ability.quincy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The letter an NPC is holding in Vollständig, plus its early visual layer and Hasshein flag.
 * {@code NONE} when the NPC is not transformed.
 */
public final class NpcSchriftState {

	/** The value of an NPC that is not in Vollständig. */
	public static final String NONE = "";

	/**
	 * Keyed by entity UUID, so state survives entity id changes but lives only in memory until
	 * cleared.
	 */
	private static final Map<UUID, String> FORMS = new ConcurrentHashMap<>();

	private NpcSchriftState() {
	}

	/** Set the NPC's Vollständig letter or clear it with {@link #NONE}/{@code null}. */
	public static void setVollstandig(LivingEntity npc, String letter) {
		// Players are never recorded here; their Quincy state is kept elsewhere.
		if (npc == null || npc instanceof ServerPlayer) {
			return;
		}
		// Null and NONE both remove the entry, so containsKey alone answers whether a form is
		// held.
		if (letter == null || letter.isEmpty()) {
			FORMS.remove(npc.getUUID());
		} else {
			FORMS.put(npc.getUUID(), letter);
		}
	}

	/** Whether an NPC currently holds a Vollständig letter. */
	public static boolean vollstandig(LivingEntity npc) {
		return npc != null && !(npc instanceof ServerPlayer)
				&& FORMS.containsKey(npc.getUUID());
	}

	/** The letter an NPC is in, or {@link #NONE}. Never {@code null}. */
	public static String letter(LivingEntity npc) {
		return npc == null ? NONE : FORMS.getOrDefault(npc.getUUID(), NONE);
	}

	// --- Independent early-power visuals -------------------------------

	private static final Map<UUID, String> VISUALS = new ConcurrentHashMap<>();
	/**
	 * Only true is stored; off removes the key so presence alone means on.
	 */
	private static final Map<UUID, Boolean> HASSHEIN = new ConcurrentHashMap<>();

	/** Set the early visual layer without entering Vollständig. */
	public static void setVisuals(LivingEntity npc, String letter) {
		if (npc == null || npc instanceof ServerPlayer) {
			return;
		}
		if (letter == null || letter.isEmpty()) {
			VISUALS.remove(npc.getUUID());
		} else {
			VISUALS.put(npc.getUUID(), letter);
		}
	}

	/** The early visual layer's letter, or {@link #NONE}. */
	public static String visuals(LivingEntity npc) {
		return npc == null ? NONE : VISUALS.getOrDefault(npc.getUUID(), NONE);
	}

	/** Turn Hasshein on or off for one NPC. */
	public static void setHasshein(LivingEntity npc, boolean on) {
		if (npc == null || npc instanceof ServerPlayer) {
			return;
		}
		if (on) {
			HASSHEIN.put(npc.getUUID(), true);
		} else {
			HASSHEIN.remove(npc.getUUID());
		}
	}

	/** Whether Hasshein is on for this NPC. */
	public static boolean hasshein(LivingEntity npc) {
		// Unlike the other readers this does not exclude players, but setHasshein never stores
		// one.
		return npc != null && HASSHEIN.containsKey(npc.getUUID());
	}

	/**
	 * Combined token of form, visuals and Hasshein. Empty means the NPC has no Quincy overlay.
	 */
	public static String token(LivingEntity npc) {
		String form = letter(npc);
		String early = visuals(npc);
		// Hasshein alone, with no form or visuals, still yields NONE.
		if (form.isEmpty() && early.isEmpty()) {
			return NONE;
		}
		// A held form wins over visuals; e.g. visuals "D" gives "D+visuals", form "E" with
		// Hasshein gives "E+hasshein".
		String out = form.isEmpty() ? early + "+visuals" : form;
		return hasshein(npc) ? out + "+hasshein" : out;
	}

	/** Drop everything held for an NPC: form, visuals and Hasshein. */
	public static void clear(LivingEntity npc) {
		// No player check: clearing a key that was never stored does nothing.
		if (npc == null) {
			return;
		}
		FORMS.remove(npc.getUUID());
		VISUALS.remove(npc.getUUID());
		HASSHEIN.remove(npc.getUUID());
	}
}
