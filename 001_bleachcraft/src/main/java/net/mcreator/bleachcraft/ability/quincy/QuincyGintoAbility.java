/*
 * Routes Ginto technique ids to their technique classes for player casts, NPC casts, NPC state
 * checks and state clearing. Every id is first trimmed, lower-cased and passed through
 * QuincyKidoSkills.migrateId. Server ticks, start-tracking and post-damage events are forwarded to
 * the technique classes, and every 200 overworld game ticks GintoServer sweeps NPC busy markers.
 * Cooldowns come from a fixed per-id table and shrink to 80% once the player's unlocked Quincy
 * Kido list holds reishi_mastery, which is a passive with no castable action.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoGeldschrank;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoGritz;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHeizen;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoRansotengai;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoSeeleSchneider;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoSprenger;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoWolke;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Central router for Ginto techniques: dispatches technique ids to their implementations.
 * Reishi Mastery is a passive that shortens Ginto cooldowns.
 */
public final class QuincyGintoAbility {
	/**
	 * Base cooldowns in game ticks (20 per second), so Heizen's 200 is 10 seconds before Reishi
	 * Mastery scaling.
	 */
	private static final int CD_HEIZEN = 200;
	private static final int CD_GRITZ = 300;
	private static final int CD_WOLKE = 400;
	private static final int CD_SPRENGER = 500;
	private static final int CD_RANSOTENGAI = 600;
	private static final int CD_SEELE_SCHNEIDER = 360;
	private static final int CD_GELDSCHRANK = 700;
	/**
	 * Zero makes scaledCooldown return it unchanged, so Letzt Stil never gets a cooldown.
	 */
	private static final int CD_LETZT_STIL = 0;
	private static final double REISHI_MASTERY_COOLDOWN_MULTIPLIER = 0.80D;

	private QuincyGintoAbility() {
	}

	/**
	 * reishi_mastery counts as implemented even though tryUse always returns false for it.
	 */
	public static boolean isImplemented(String rawId) {
		return switch (normalize(rawId)) {
			case "heizen", "gritz", "wolke", "sprenger", "ransotengai", "seele_schneider", "geldschrank" -> true;
			case "letzt_stil" -> true;
			case "reishi_mastery" -> true;
			default -> false;
		};
	}

	public static int cooldownTicks(ServerPlayer player, String rawId) {
		// Unknown ids and reishi_mastery fall to the default and get a base of 0.
		int base = switch (normalize(rawId)) {
			case "heizen" -> CD_HEIZEN;
			case "gritz" -> CD_GRITZ;
			case "wolke" -> CD_WOLKE;
			case "sprenger" -> CD_SPRENGER;
			case "ransotengai" -> CD_RANSOTENGAI;
			case "seele_schneider" -> CD_SEELE_SCHNEIDER;
			case "geldschrank" -> CD_GELDSCHRANK;
			case "letzt_stil" -> CD_LETZT_STIL;
			default -> 0;
		};
		return scaledCooldown(player, base);
	}

	public static int scaledCooldown(ServerPlayer player, int base) {
		// Non-positive bases are returned as they are, so a zero cooldown stays zero with Reishi
		// Mastery.
		if (base <= 0 || !hasReishiMastery(player))
			return base;
		// Example: Geldschrank's 700 becomes round(700 × 0.8) = 560, and Seele Schneider's 360
		// becomes 288.
		return Math.max(1, (int) Math.round(base * REISHI_MASTERY_COOLDOWN_MULTIPLIER));
	}

	public static boolean tryUse(ServerPlayer player, String rawId) {
		// A slot of -1 means no hotbar slot was given.
		return tryUse(player, rawId, -1);
	}

	/**
	 * Only Wolke receives the slot; every other technique ignores it.
	 */
	public static boolean tryUse(ServerPlayer player, String rawId, int slot1to9) {
		return switch (normalize(rawId)) {
			case "heizen" -> GintoHeizen.tryUse(player);
			case "gritz" -> GintoGritz.tryUse(player);
			case "wolke" -> GintoWolke.tryUse(player, slot1to9);
			case "sprenger" -> GintoSprenger.tryUse(player);
			case "ransotengai" -> GintoRansotengai.tryUse(player);
			case "seele_schneider" -> GintoSeeleSchneider.tryUse(player);
			case "geldschrank" -> GintoGeldschrank.tryUse(player);
			case "letzt_stil" -> GintoLetztStil.tryUse(player);
			// Casting the passive only shows an action-bar notice and reports failure.
			case "reishi_mastery" -> {
				sendActionBar(player, "Reishi Mastery is passive.");
				yield false;
			}
			default -> false;
		};
	}

	/**
	 * Letzt Stil and Reishi Mastery have no NPC form here and return false; target may be null and
	 * is forwarded as is.
	 */
	public static boolean useNpc(LivingEntity caster, String rawId, @Nullable LivingEntity target) {
		return switch (normalize(rawId)) {
			case "heizen" -> GintoHeizen.useNpc(caster, target);
			case "gritz" -> GintoGritz.useNpc(caster, target);
			case "wolke" -> GintoWolke.useNpc(caster, target);
			case "sprenger" -> GintoSprenger.useNpc(caster, target);
			case "ransotengai" -> GintoRansotengai.useNpc(caster, target);
			case "seele_schneider" -> GintoSeeleSchneider.useNpc(caster, target);
			case "geldschrank" -> GintoGeldschrank.useNpc(caster, target);
			default -> false;
		};
	}

	public static boolean npcActive(LivingEntity caster, String rawId) {
		return switch (normalize(rawId)) {
			case "heizen" -> GintoHeizen.npcActive(caster);
			case "gritz" -> GintoGritz.npcActive(caster);
			case "wolke" -> GintoWolke.npcActive(caster);
			case "sprenger" -> GintoSprenger.npcActive(caster);
			case "ransotengai" -> GintoRansotengai.npcActive(caster);
			case "seele_schneider" -> GintoSeeleSchneider.npcActive(caster);
			case "geldschrank" -> GintoGeldschrank.npcActive(caster);
			default -> false;
		};
	}

	/**
	 * Clears the seven NPC-capable techniques; Letzt Stil is not called because it has no NPC
	 * path.
	 */
	public static void npcClear(LivingEntity caster) {
		if (caster == null)
			return;
		GintoHeizen.npcClear(caster);
		GintoGritz.npcClear(caster);
		GintoGeldschrank.npcClear(caster);
		GintoSeeleSchneider.npcClear(caster);
		GintoSprenger.npcClear(caster);
		GintoWolke.npcClear(caster);
		GintoRansotengai.npcClear(caster);
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		GintoLetztStil.onStartTracking(event);
	}

	/**
	 * Each technique ticks once per server tick, before the periodic sweep.
	 */
	public static void onServerTick(ServerTickEvent.Post event) {
		GintoHeizen.tick(event.getServer());
		GintoGritz.tick(event.getServer());
		GintoGeldschrank.tick(event.getServer());
		GintoSeeleSchneider.tick(event.getServer());
		GintoSprenger.tick(event.getServer());
		GintoWolke.tick(event.getServer());
		GintoRansotengai.tick(event.getServer());
		GintoLetztStil.tick(event.getServer());
		// Sweep Ginto NPC busy markers every 200 ticks.
		long now = event.getServer().overworld().getGameTime();
		if (now % 200L == 0L)
			GintoServer.sweepNpcBusy(now);
	}

	/** Forwards post-damage events to Gritz and Sprenger. */
	public static void onLivingDamagePost(LivingDamageEvent.Post event) {
		GintoGritz.onLivingDamagePost(event);
		GintoSprenger.onLivingDamagePost(event);
	}

	/**
	 * Calls all eight technique classes, including Letzt Stil, to drop per-player runtime state.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		GintoHeizen.clearRuntimeState(player);
		GintoGritz.clearRuntimeState(player);
		GintoGeldschrank.clearRuntimeState(player);
		GintoSeeleSchneider.clearRuntimeState(player);
		GintoSprenger.clearRuntimeState(player);
		GintoWolke.clearRuntimeState(player);
		GintoRansotengai.clearRuntimeState(player);
		GintoLetztStil.clearRuntimeState(player);
	}

	private static boolean hasReishiMastery(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		// Missing player variables count as not having the passive.
		return v != null && containsCsv(v.QuincyKidoUnlocked, "reishi_mastery");
	}

	private static boolean containsCsv(String csv, String wanted) {
		String id = normalize(wanted);
		// Returns false when the wanted id normalizes to empty or the list is null.
		if (id.isEmpty() || csv == null)
			return false;
		// Removing quotes and brackets lets a list-style string match too:
		// "[\"heizen\";\"reishi_mastery\"]" splits into heizen and reishi_mastery.
		String[] parts = csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]");
		for (String p : parts) {
			if (id.equals(normalize(p)))
				return true;
		}
		return false;
	}

	private static void sendActionBar(ServerPlayer player, String msg) {
		// The true flag sends the text to the action bar rather than to chat.
		if (player != null && msg != null && !msg.isEmpty())
			player.sendSystemMessage(Component.literal(msg), true);
	}

	private static String normalize(String value) {
		// Null becomes an empty string, so it matches no case and every switch falls to its
		// default.
		return value == null ? "" : QuincyKidoSkills.migrateId(value.trim().toLowerCase(Locale.ROOT));
	}
}
