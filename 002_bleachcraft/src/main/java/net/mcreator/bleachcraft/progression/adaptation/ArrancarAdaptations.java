/*
 * Manages an Arrancar player's choose-three Adaptations, kept as two encoded strings in player
 * variables: the offered tiers and the kept tiers. offer() and show() call weigh(), which scores
 * the player's history once and stores the offer, then send(), which pushes the cards to the
 * client. choose() checks that exactly three distinct offered ids were picked and writes them,
 * with their offered tiers, only if nothing is kept yet. The read helpers decode the kept string
 * through a cache and turn tiers into bonus values, reading zero for anything not kept.
 */
package net.mcreator.bleachcraft.progression.adaptation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.network.ArrancarAdaptationsPayload;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Lifecycle for the choose-three-of-five Adaptation: weighing the offer, keeping the
 * chosen three with their tiers, and sending the cards to the client.
 */
public final class ArrancarAdaptations {
	public static final int KEEP = 3;
	/**
	 * Caches decoded maps keyed by the exact stored text; entries are never removed, and the
	 * shared maps are unmodifiable so callers cannot alter them.
	 */
	private static final Map<String, Map<ArrancarAdaptation, Integer>> PARSED = new ConcurrentHashMap<>();

	private ArrancarAdaptations() {
	}

	/**
	 * Writes "id:tier" pairs joined by ';' in map iteration order, with tiers clamped to 1..3, so
	 * a tier of 5 is stored as 3 and a tier of 0 as 1.
	 */
	static String encode(Map<ArrancarAdaptation, Integer> tiers) {
		StringBuilder out = new StringBuilder();
		tiers.forEach((adaptation, tier) -> {
			if (!out.isEmpty())
				out.append(';');
			out.append(adaptation.id).append(':').append(Math.max(1, Math.min(3, tier)));
		});
		return out.toString();
	}

	/**
	 * Unknown ids are dropped, and a missing or unparseable tier reads as 1. When an id repeats,
	 * its first occurrence wins, and every tier is clamped to 1..3 as in encode.
	 */
	static Map<ArrancarAdaptation, Integer> decode(@Nullable String stored) {
		if (stored == null || stored.isBlank())
			return Map.of();
		return PARSED.computeIfAbsent(stored, text -> {
			Map<ArrancarAdaptation, Integer> out = new LinkedHashMap<>();
			for (String entry : text.split(";")) {
				int colon = entry.indexOf(':');
				ArrancarAdaptation adaptation = ArrancarAdaptation
						.byId((colon < 0 ? entry : entry.substring(0, colon)).trim());
				if (adaptation == null)
					continue;
				int tier = 1;
				if (colon >= 0) {
					try {
						tier = Integer.parseInt(entry.substring(colon + 1).trim());
					} catch (NumberFormatException ignored) {
						tier = 1;
					}
				}
				out.putIfAbsent(adaptation, Math.max(1, Math.min(3, tier)));
			}
			return Collections.unmodifiableMap(out);
		});
	}

	/**
	 * A stored string reads as nothing unless CeroSkills still reports the player as Arrancar.
	 */
	public static Map<ArrancarAdaptation, Integer> kept(
			BleachcraftModVariables.@Nullable PlayerVariables variables) {
		if (variables == null || variables.ArrancarAdaptations.isEmpty() || !CeroSkills.isArrancar(variables))
			return Map.of();
		return decode(variables.ArrancarAdaptations);
	}

	public static Map<ArrancarAdaptation, Integer> kept(@Nullable Player player) {
		return player == null ? Map.of() : kept(BleachcraftModVariables.get(player));
	}

	/**
	 * A result of 0 means the adaptation is not kept.
	 */
	public static int tier(BleachcraftModVariables.@Nullable PlayerVariables variables,
			ArrancarAdaptation adaptation) {
		return kept(variables).getOrDefault(adaptation, 0);
	}

	public static int tier(@Nullable Player player, ArrancarAdaptation adaptation) {
		return kept(player).getOrDefault(adaptation, 0);
	}

	/** Reads zero for an unchosen Adaptation. */
	public static double value(@Nullable Player player, ArrancarAdaptation adaptation) {
		int tier = tier(player, adaptation);
		return tier <= 0 ? 0.0D : adaptation.value(tier);
	}

	public static double value(BleachcraftModVariables.@Nullable PlayerVariables variables,
			ArrancarAdaptation adaptation) {
		int tier = tier(variables, adaptation);
		return tier <= 0 ? 0.0D : adaptation.value(tier);
	}

	public static List<String> keptIds(BleachcraftModVariables.@Nullable PlayerVariables variables) {
		List<String> out = new ArrayList<>();
		for (ArrancarAdaptation adaptation : kept(variables).keySet())
			out.add(adaptation.id);
		return out;
	}

	/**
	 * True for an Arrancar who has not kept any Adaptations yet; null variables give false.
	 */
	public static boolean pending(BleachcraftModVariables.@Nullable PlayerVariables variables) {
		return variables != null && CeroSkills.isArrancar(variables) && variables.ArrancarAdaptations.isEmpty();
	}

	public static double defenseBonusPct(
			BleachcraftModVariables.@Nullable PlayerVariables variables) {
		return value(variables, ArrancarAdaptation.DENSE_HIERRO);
	}

	public static double maxReiryokuBonus(
			BleachcraftModVariables.@Nullable PlayerVariables variables) {
		return value(variables, ArrancarAdaptation.DEEP_RESERVOIR);
	}

	/**
	 * The secondary value is a percentage, so a second(tier) of 20 turns a regen amount of 10 into
	 * 12.
	 */
	public static double scaleReiryokuRegen(@Nullable Player player, double amount) {
		int tier = tier(player, ArrancarAdaptation.DEEP_RESERVOIR);
		return tier <= 0 ? amount
				: amount * (1.0D + ArrancarAdaptation.DEEP_RESERVOIR.second(tier) / 100.0D);
	}

	/** Sonido cooldown reduction from Sonido Instinct. */
	public static int sonidoCooldown(@Nullable Player player, int ticks) {
		double off = value(player, ArrancarAdaptation.SONIDO_INSTINCT);
		// 100 ticks with an off value of 15 become 85; the result never drops below 1 tick, even
		// when off is 100 or more.
		return off <= 0.0D ? ticks : Math.max(1, (int) Math.round(ticks * (1.0D - off / 100.0D)));
	}

	public static double moveSpeedBonus(@Nullable Player player) {
		int tier = tier(player, ArrancarAdaptation.SONIDO_INSTINCT);
		return tier <= 0 ? 0.0D : ArrancarAdaptation.SONIDO_INSTINCT.second(tier) / 100.0D;
	}

	/** Numeric hotbar rhythm only. Sonido keeps its own dedicated cooldown hook above. */
	public static int hotbarCooldown(@Nullable Player player, String domain, int ticks) {
		// Any other domain returns its ticks unchanged.
		if (!"arrancar_hotbar".equals(domain))
			return ticks;
		double off = value(player, ArrancarAdaptation.HUNT_RHYTHM);
		return off <= 0.0D ? ticks : Math.max(1, (int) Math.round(ticks * (1.0D - off / 100.0D)));
	}

	/** Doubles the Bite heal once Needle Maw is kept. */
	public static float biteHealScale(@Nullable Player player) {
		return tier(player, ArrancarAdaptation.NEEDLE_MAW) > 0 ? 2.0F : 1.0F;
	}

	/**
	 * Does nothing once Adaptations are kept; show() reopens the cards regardless.
	 */
	public static void offer(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		if (vars == null || !ArrancarArc.arrancar(player) || !vars.ArrancarAdaptations.isEmpty())
			return;
		weigh(player, vars);
		send(player, vars);
	}

	/** Opens the stored decision without resetting or weakening an already kept Adaptation. */
	public static void show(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		if (vars == null || !ArrancarArc.arrancar(player))
			return;
		weigh(player, vars);
		send(player, vars);
	}

	static void weigh(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		// An existing offer is left as is, so repeated calls never reroll the cards or their
		// tiers.
		if (!decode(vars.ArrancarAdaptationOffer).isEmpty())
			return;
		Map<ArrancarAdaptation, Integer> offer = new LinkedHashMap<>();
		for (ArrancarAdaptationHistory.Offer card : ArrancarAdaptationHistory.offer(ArrancarAdaptationHistory.of(player)))
			offer.put(card.adaptation(), card.tier());
		// The tiers are fixed here; send() shows these stored tiers even if the player's history
		// later changes.
		vars.ArrancarAdaptationOffer = encode(offer);
		vars.syncPlayerVariables(player);
		BleachcraftMod.LOGGER.info("Arrancar Adaptations for {}: offered {}", player.getGameProfile().name(),
				vars.ArrancarAdaptationOffer);
	}

	public static void choose(ServerPlayer player, List<String> ids) {
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		if (vars == null || !ArrancarArc.arrancar(player))
			return;
		Map<ArrancarAdaptation, Integer> offer = decode(vars.ArrancarAdaptationOffer);
		Map<ArrancarAdaptation, Integer> chosen = chosen(offer, ids);
		// Only the first valid choice is stored. An invalid selection, or any call after a choice,
		// just resends the current cards.
		if (vars.ArrancarAdaptations.isEmpty() && chosen != null) {
			vars.ArrancarAdaptations = encode(chosen);
			vars.syncPlayerVariables(player);
			BleachcraftMod.LOGGER.info("Arrancar Adaptations for {}: kept {}", player.getGameProfile().name(),
					vars.ArrancarAdaptations);
			// Effects and HP are recomputed right after keeping, because values such as
			// DEEP_RESERVOIR's are read from the kept string.
			ArrancarAdaptationEffects.refresh(player);
			ReiHealthHandler.applyHpFromRei(player, false);
			List<String> names = new ArrayList<>();
			for (ArrancarAdaptation adaptation : chosen.keySet())
				names.add(Component.translatable("bleachcraft.adaptation." + adaptation.id + ".name").getString());
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.ceniza", "[Ceniza]")
					.withStyle(ChatFormatting.AQUA).append(Component.literal(" "))
					.append(Component.translatable("bleachcraft.adaptations.kept", String.join(", ", names))
							.withStyle(ChatFormatting.WHITE)));
		}
		send(player, vars);
	}

	static @Nullable Map<ArrancarAdaptation, Integer> chosen(Map<ArrancarAdaptation, Integer> offer,
			@Nullable List<String> ids) {
		// Requires exactly KEEP ids, each present in the offer and none repeated. The result
		// follows the offer's order rather than the pick order, and it takes each tier from the
		// offer.
		if (ids == null || ids.size() != KEEP || offer.isEmpty())
			return null;
		Set<ArrancarAdaptation> picked = new LinkedHashSet<>();
		for (String id : ids) {
			ArrancarAdaptation adaptation = ArrancarAdaptation.byId(id);
			if (adaptation == null || !offer.containsKey(adaptation) || !picked.add(adaptation))
				return null;
		}
		Map<ArrancarAdaptation, Integer> out = new LinkedHashMap<>();
		offer.forEach((adaptation, tier) -> {
			if (picked.contains(adaptation))
				out.put(adaptation, tier);
		});
		return out;
	}

	public static void remind(ServerPlayer player) {
		// Sends nothing once Adaptations are kept.
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		if (vars == null || !ArrancarArc.arrancar(player) || !vars.ArrancarAdaptations.isEmpty())
			return;
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.ceniza", "[Ceniza]")
				.withStyle(ChatFormatting.AQUA).append(Component.literal(" "))
				.append(Component.translatable("bleachcraft.adaptations.pending").withStyle(ChatFormatting.WHITE)));
	}

	static void send(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		Map<ArrancarAdaptation, Integer> offer = decode(vars.ArrancarAdaptationOffer);
		if (offer.isEmpty())
			return;
		// The fresh scoring only supplies trait titles and the overflow count; a stored card that
		// is absent from it is sent with no traits and more = 0.
		Map<ArrancarAdaptation, ArrancarAdaptationHistory.Offer> fresh = new EnumMap<>(ArrancarAdaptation.class);
		for (ArrancarAdaptationHistory.Offer card : ArrancarAdaptationHistory.offer(ArrancarAdaptationHistory.of(player)))
			fresh.put(card.adaptation(), card);
		List<ArrancarAdaptationsPayload.Card> cards = new ArrayList<>();
		offer.forEach((adaptation, tier) -> {
			ArrancarAdaptationHistory.Offer freshCard = fresh.get(adaptation);
			cards.add(new ArrancarAdaptationsPayload.Card(adaptation.id, tier, adaptation.kind.id, adaptation.variant,
					freshCard == null ? List.of() : freshCard.traits(), freshCard == null ? 0 : freshCard.more()));
		});
		// choosing stays true until something is kept.
		boolean choosing = vars.ArrancarAdaptations.isEmpty();
		PacketDistributor.sendToPlayer(player,
				new ArrancarAdaptationsPayload(choosing, cards, keptIds(vars)));
	}
}
