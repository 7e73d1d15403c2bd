package net.mcreator.bleachcraft.client.hollowform;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.hollowform.HollowForm;

/**
 * Client-side record of the action clips players in a Hollow form play. The
 * water Vasto form, on players and on its mob, also maps its basic attacks to
 * the Tiburón melee clips.
 */
public final class HollowFormClient {
	private HollowFormClient() {}

	public record Action(String clip, long startTick, int ticks) {}

	/**
	 * Keyed by entity id, one action per player, so a new clip replaces the one still playing.
	 */
	private static final Map<Integer, Action> ACTIONS = new HashMap<>();

	/** @param playerId the entity id of the player playing the clip */
	public static void play(int playerId, String clip, long startTick, int ticks) {
		// An empty clip is stored as null, and the length is clamped to at least one tick, so a
		// length of 0 or -5 is stored as 1.
		ACTIONS.put(playerId, new Action(clip != null && !clip.isEmpty() ? clip : null, startTick, Math.max(1, ticks)));
		// The swing check runs on every clip, including the empty clip stored as null.
		waterVastoSwing(playerId, clip, startTick);
	}

	/**
	 * A clip played by a static Hollow mob. Only the water Vasto reacts: its
	 * basic attacks ({@code "melee_1"}..{@code "melee_4"}) swing the matching
	 * Tiburón clip.
	 */
	public static void npcClip(AbstractStaticHollowEntity hollow, String clip) {
		if (hollow.getDefinition() != StaticHollowDefinition.VASTO_WATER) return;
		// Only seven-character clips of "melee_" plus one character pass, so "melee_10" and
		// "melee_" are rejected by length.
		if (clip == null || clip.length() != "melee_1".length() || !clip.startsWith("melee_")) return;
		char n = clip.charAt(clip.length() - 1);
		if (n < '1' || n > '4') return;
		// The mob's swing starts at the level's current game time, whereas a player's swing starts
		// at the clip's own start tick.
		TiburonMovesClient.swing(hollow.getUUID(), "tiburon_melee_" + n, hollow.level().getGameTime(), 0.8);
	}

	/** A player in the water Vasto form swings the Tiburón clip matching its
	 * {@code "melee_1"}..{@code "melee_4"} clip. */
	private static void waterVastoSwing(int playerId, String clip, long startTick) {
		if (clip == null || clip.length() != "melee_1".length() || !clip.startsWith("melee_")) return;
		char n = clip.charAt(clip.length() - 1);
		if (n < '1' || n > '4') return;
		net.minecraft.client.multiplayer.ClientLevel lvl = net.minecraft.client.Minecraft.getInstance().level;
		if (lvl == null || !(lvl.getEntity(playerId) instanceof net.minecraft.world.entity.player.Player p)) return;
		if (net.mcreator.bleachcraft.hollowform.HollowForms.resolve(p) != HollowForm.VASTO_WATER) return;
		TiburonMovesClient.swing(p.getUUID(), "tiburon_melee_" + n, startTick, 0.8);
	}

	public static Action action(int playerId) {
		return ACTIONS.get(playerId);
	}

	public static void clear() {
		ACTIONS.clear();
	}
}
