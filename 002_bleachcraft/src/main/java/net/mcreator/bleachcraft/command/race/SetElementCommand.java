/*
 * Implements an admin-only /setelement command that changes a player's combat element according to
 * their effective race. The raw argument is normalized, then mapped through race-specific alias
 * tables to a canonical id. Shinigami and Arrancar also accept non-retired ids from the configured
 * reroll pool. Before writing, the player's awakened state is sealed and ability state is reset.
 * The variables are then read again, updated and synced. Tab suggestions are built from the same
 * lists, for the race of whoever is typing.
 */
package net.mcreator.bleachcraft.command.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.mcreator.bleachcraft.reroll.RetiredElements;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetElementCommand extends BleachCommand {
	/**
	 * Canonical Shinigami ids, used both in the invalid-input message and as suggestions; Hollow
	 * players share the Arrancar list below.
	 */
	private static final String[] SHINIGAMI_ELEMENTS = new String[]{"senbonzakura", "zangetsu", "hyorinmaru", "hozukimaru", "shinso"};
	private static final String[] ARRANCAR_ELEMENTS = new String[]{"pantera", "tiburon", "los_lobos", "tigre", "giralda", "murcielago"};
	/**
	 * Suggestions only; normalizeQuincyElement also accepts underbelly and zombie, which are not
	 * listed here.
	 */
	private static final String[] QUINCY_ELEMENTS = new String[]{"deathdealing", "explode", "visionary"};

	private SetElementCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("setelement").requires(Commands.hasPermission(Commands.LEVEL_ADMINS)).then(Commands
				.argument("element", StringArgumentType.word()).suggests((ctx, builder) -> {
					try {
						// Suggestions depend on the executing player's race, not on the optional
						// player argument; from a non-player source getPlayerOrException throws
						// and an empty suggestion list is returned.
						return SharedSuggestionProvider.suggest(optionsFor(ctx.getSource().getPlayerOrException()), builder);
					} catch (Exception ignored) {
						return SharedSuggestionProvider.suggest(Collections.emptyList(), builder);
					}
				}).executes(ctx -> setElement(ctx, ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "element")))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> setElement(ctx, EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "element"))))));
	}

	private static int setElement(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String rawElement) {
		BleachcraftModVariables.PlayerVariables vars = vars(player);
		if (vars == null)
			return error(ctx.getSource(), "Failed: player variables not present.");
		String race = raceKey(vars);
		// Example: the raw argument "Los-Lobos" becomes "los_lobos" here, which the Arrancar table
		// then matches exactly.
		String input = normalizeInput(rawElement);

		if ("shinigami".equals(race)) {
			String elementId = normalizeShinigamiElement(input);
			if (elementId == null)
				return error(ctx.getSource(), "Invalid Shinigami element. Options: " + String.join(", ", SHINIGAMI_ELEMENTS));
			// Sealing and the ability reset run only after the element has validated, so a
			// rejected input leaves the player untouched.
			AwakenServerHandler.sealForElementChange(player);
			AbilityStateResetService.prepareForPowerIdentityChange(player);
			// Variables are read again after the two calls, so the write goes to the current
			// variables rather than to the reference taken before them.
			vars = vars(player);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");

			vars.CurrentShikai = elementId;
			vars.Shikai = true;
			vars.syncPlayerVariables(player);
			return success(ctx.getSource(), "Set " + player.getName().getString() + "'s element to " + CustomZanpakutoData
					.displayElement(elementId) + ".");
		}
		if ("quincy".equals(race)) {
			String letter = normalizeQuincyElement(input);
			if (letter == null)
				return error(ctx.getSource(), "Invalid Quincy element. Options: deathdealing, explode, visionary, underbelly, zombie.");
			AwakenServerHandler.sealForElementChange(player);
			AbilityStateResetService.prepareForPowerIdentityChange(player);
			vars = vars(player);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");

			// Quincy stores a single upper-case letter such as "D", not the typed word; the
			// display name comes from SchriftAssignment.
			vars.CurrentSchrift = letter;
			vars.Schrift = true;
			vars.syncPlayerVariables(player);
			return success(ctx.getSource(), "Set " + player.getName().getString() + "'s Schrift to " + letter + " (" + SchriftAssignment
					.nameForLetter(letter) + ").");
		}
		if ("arrancar".equals(race) || "hollow".equals(race)) {
			String elementId = normalizeArrancarElement(input);
			if (elementId == null)
				return error(ctx.getSource(), "Invalid Arrancar element. Options: " + String.join(", ", ARRANCAR_ELEMENTS));
			AwakenServerHandler.sealForElementChange(player);
			AbilityStateResetService.prepareForPowerIdentityChange(player);
			vars = vars(player);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");

			vars.CurrentResurreccion = elementId;
			vars.Resurreccion = true;
			// Raises the stage to at least 1 (0.0 becomes 1.0, 2.0 stays 2.0), so setting a
			// Resurreccion never lowers an existing stage.
			if (vars.ArrancarStage < 1.0D)
				vars.ArrancarStage = 1.0D;
			vars.syncPlayerVariables(player);
			// "tigre" is the only id with a hard-coded display name; all others go through
			// CustomZanpakutoData.displayElement.
			return success(ctx.getSource(), "Set " + player.getName().getString() + "'s Resurreccion to " + (
					"tigre".equals(elementId) ? "Tigre Estoque" : CustomZanpakutoData.displayElement(elementId)) + ".");
		}
		// Reached for any race key other than the four handled above; Vizard players never get
		// here because raceKey maps them to shinigami.
		return error(ctx.getSource(), "Your current race has no settable combat element.");
	}

	/**
	 * Returns an empty set for unhandled races or missing variables. The LinkedHashSet keeps the
	 * built-in ids first, then the configured ones, and drops duplicates.
	 */
	private static Set<String> optionsFor(ServerPlayer player) {
		Set<String> out = new LinkedHashSet<>();
		BleachcraftModVariables.PlayerVariables vars = vars(player);
		String race = raceKey(vars);
		if ("shinigami".equals(race)) {
			out.addAll(Arrays.asList(SHINIGAMI_ELEMENTS));
			addConfiguredOptions(out, "shinigami");
		} else if ("quincy".equals(race)) {
			out.addAll(Arrays.asList(QUINCY_ELEMENTS));
		} else if ("arrancar".equals(race) || "hollow".equals(race)) {
			out.addAll(Arrays.asList(ARRANCAR_ELEMENTS));
			addConfiguredOptions(out, "arrancar");
		}
		return out;
	}

	private static void addConfiguredOptions(Set<String> out, String race) {
		for (RerollElementPoolConfig.Entry entry : RerollElementPoolConfig.getPoolForRace(race)) {
			if (entry == null)
				continue;
			// Pool ids get the same normalization as user input, so an entry such as "Kyoka
			// Suigetsu" is stored and compared as "kyoka_suigetsu".
			String id = normalizeInput(entry.id);
			if (id.isEmpty() || RetiredElements.isRetired(id))
				continue;
			out.add(id);
		}
	}

	/**
	 * Input must already be normalized. Aliases map to one canonical id; anything else must match
	 * the list or the configured pool exactly, otherwise the result is null.
	 */
	private static String normalizeShinigamiElement(String input) {
		if ("senbon".equals(input))
			return "senbonzakura";
		if ("hyourinmaru".equals(input) || "hyorin".equals(input))
			return "hyorinmaru";
		if ("hozuki".equals(input) || "houzukimaru".equals(input) || "hoozukimaru".equals(input) || "ikkaku".equals(input) || "ryumon_hozukimaru".equals(input))
			return "hozukimaru";
		if ("gin".equals(input) || "kamishini".equals(input) || "kamishini_no_yari".equals(input) || "shinsou".equals(input))
			return "shinso";
		// Aliases are checked before the exact list, so their spellings always win; a configured
		// id is only tried when neither matches.
		for (String s : SHINIGAMI_ELEMENTS) {
			if (s.equals(input))
				return s;
		}
		// Configured ids are returned unchanged, since a match means input already equals the
		// normalized pool entry.
		if (isConfiguredOption("shinigami", input))
			return input;
		return null;
	}

	private static String normalizeArrancarElement(String input) {
		if ("loslobos".equals(input) || "los_lobo".equals(input))
			return "los_lobos";
		if ("tigre_estoque".equals(input) || "tigreestoque".equals(input) || "ggio".equals(input) || "ggio_vega".equals(input) || "kuichigire".equals(input))
			return "tigre";
		if ("dordoni".equals(input) || "dordoni_socaccio".equals(input) || "dordoni_alessandro_del_socaccio".equals(input) || "gira".equals(input))
			return "giralda";
		if ("ulquiorra".equals(input) || "ulquiorra_cifer".equals(input))
			return "murcielago";
		for (String s : ARRANCAR_ELEMENTS) {
			if (s.equals(input))
				return s;
		}
		if (isConfiguredOption("arrancar", input))
			return input;
		return null;
	}

	/**
	 * Rebuilds the full filtered pool on every call; nothing is cached between lookups.
	 */
	private static boolean isConfiguredOption(String race, String input) {
		Set<String> configured = new LinkedHashSet<>();
		addConfiguredOptions(configured, race);
		return configured.contains(input);
	}

	private static String normalizeQuincyElement(String input) {
		// Single letters are compared in lower case because the input is already lowercased; the
		// result is always the upper-case letter.
		if ("d".equals(input) || "deathdealing".equals(input) || "death_dealing".equals(input) || "the_deathdealing".equals(input))
			return "D";
		if ("e".equals(input) || "explode".equals(input) || "explosion".equals(input))
			return "E";
		if ("v".equals(input) || "visionary".equals(input))
			return "V";
		if ("u".equals(input) || "underbelly".equals(input) || "the_underbelly".equals(input) || "eromiel".equals(input))
			return "U";
		if ("z".equals(input) || "zombie".equals(input) || "the_zombie".equals(input) || "azhalbiora".equals(input))
			return "Z";
		return null;
	}

	private static String normalizeInput(String raw) {
		if (raw == null)
			return "";
		String v = raw.trim().toLowerCase(Locale.ROOT);
		// The length check keeps a lone quote character (length 1, which both starts and ends with
		// a quote) from being cut to an empty string.
		if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
			v = v.substring(1, v.length() - 1);
		return v.replace('-', '_').replace(' ', '_');
	}

	private static String raceKey(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return "";
		// Any race string containing "vizard" is treated as Shinigami before the resolver runs, so
		// it is checked ahead of rank and Arrancar stage.
		String raw = (vars.Race == null) ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
		if (raw.contains("vizard"))
			return "shinigami";
		return RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	private static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
		// A null player gives null variables, which setElement reports as an error and raceKey
		// turns into an empty key.
		return (player == null) ? null : BleachcraftModVariables.get(player);
	}
}
