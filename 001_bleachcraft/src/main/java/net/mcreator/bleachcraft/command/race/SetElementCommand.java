/*
 * Registers an admin-only /setelement command that assigns a player's race-specific combat
 * element: a Shinigami shikai, a Quincy Schrift letter or an Arrancar resurreccion. The race is
 * derived from the target's player variables. The typed element is normalized and matched against
 * that race's built-in ids and aliases, and only a valid match triggers AbilityStateResetService.
 * After that the new element and its flag are written and synced. Tab completion offers the
 * executor's race options, extended by reroll pool config entries for Shinigami and Arrancar.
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
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetElementCommand extends BleachCommand {
	/**
	 * Canonical Shinigami ids: the validator returns one of these, and the same array feeds the
	 * suggestions and the error message.
	 */
	private static final String[] SHINIGAMI_ELEMENTS = {"senbonzakura", "nozarashi", "sakanade", "zangetsu", "hyorinmaru"};

	private static final String[] ARRANCAR_ELEMENTS = {"pantera", "tiburon", "arrogante", "los_lobos"};

	/**
	 * Used only for suggestions; the stored Quincy value is the single uppercase letter returned
	 * by normalizeQuincyElement.
	 */
	private static final String[] QUINCY_ELEMENTS = {"deathdealing", "explode", "visionary"};

	private SetElementCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("setelement").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.argument("element", StringArgumentType.word()).suggests((ctx, b) -> {
					try {
						return SharedSuggestionProvider.suggest(optionsFor(ctx.getSource().getPlayerOrException()),
								b);
					} catch (Exception ignored) {
						return SharedSuggestionProvider.suggest(Collections.emptyList(), b);
					}
				}).executes(ctx -> setElement(ctx, ctx.getSource().getPlayerOrException(),
						StringArgumentType.getString(ctx, "element")))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> setElement(ctx, EntityArgument.getPlayer(ctx, "player"),
										StringArgumentType.getString(ctx, "element"))))));
	}

	private static int setElement(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String rawElement) {
		PlayerVariables vars = vars(target);
		if (vars == null)
			return error(ctx.getSource(), "Failed: player variables not present.");

		// Each race branch validates the input before touching any state, so a rejected element
		// leaves the target's abilities and variables unchanged.
		String race = raceKey(vars);
		String input = normalizeInput(rawElement);

		if ("shinigami".equals(race)) {
			String applied = normalizeShinigamiElement(input);
			if (applied == null) {
				return error(ctx.getSource(),
						"Invalid Shinigami element. Options: " + String.join(", ", SHINIGAMI_ELEMENTS));
			}
			// The ability state is reset before the new identity is written. vars is then fetched
			// again, so the writes go to what BleachcraftModVariables.get returns after the reset
			// rather than to the earlier reference.
			AbilityStateResetService.prepareForPowerIdentityChange(target);
			vars = vars(target);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");
			vars.CurrentShikai = applied;
			vars.Shikai = true;
			vars.syncPlayerVariables(target);
			return success(ctx.getSource(), "Set " + target.getName().getString() + "'s element to "
					+ CustomZanpakutoData.displayElement(applied) + ".");
		}

		if ("quincy".equals(race)) {
			String applied = normalizeQuincyElement(input);
			if (applied == null) {
				return error(ctx.getSource(), "Invalid Quincy element. Options: deathdealing, explode, visionary.");
			}
			AbilityStateResetService.prepareForPowerIdentityChange(target);
			vars = vars(target);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");
			vars.CurrentSchrift = applied;
			vars.Schrift = true;
			vars.syncPlayerVariables(target);
			return success(ctx.getSource(), "Set " + target.getName().getString() + "'s Schrift to " + applied + " ("
					+ SchriftAssignment.nameForLetter(applied) + ").");
		}

		if ("arrancar".equals(race) || "hollow".equals(race)) {
			String applied = normalizeArrancarElement(input);
			if (applied == null) {
				return error(ctx.getSource(),
						"Invalid Arrancar element. Options: " + String.join(", ", ARRANCAR_ELEMENTS));
			}
			AbilityStateResetService.prepareForPowerIdentityChange(target);
			vars = vars(target);
			if (vars == null)
				return error(ctx.getSource(), "Failed to refresh player variables.");
			vars.CurrentResurreccion = applied;
			vars.Resurreccion = true;
			// A stage below 1.0 is raised to 1.0 and a higher stage is kept, so setting a
			// Resurreccion never lowers ArrancarStage.
			if (vars.ArrancarStage < 1.0)
				vars.ArrancarStage = 1.0;
			vars.syncPlayerVariables(target);
			return success(ctx.getSource(), "Set " + target.getName().getString() + "'s Resurreccion to "
					+ CustomZanpakutoData.displayElement(applied) + ".");
		}

		return error(ctx.getSource(), "Your current race has no settable combat element.");
	}

	private static Set<String> optionsFor(ServerPlayer player) {
		// Insertion order keeps the built-in ids first, and the set drops any configured id that
		// repeats one of them.
		Set<String> out = new LinkedHashSet<>();
		PlayerVariables vars = vars(player);
		String race = raceKey(vars);
		if ("shinigami".equals(race)) {
			out.addAll(Arrays.asList(SHINIGAMI_ELEMENTS));
			addConfiguredOptions(out, "shinigami");
		} else if ("quincy".equals(race)) {
			out.addAll(Arrays.asList(QUINCY_ELEMENTS));
		} else if ("arrancar".equals(race) || "hollow".equals(race)) {
			out.addAll(Arrays.asList(ARRANCAR_ELEMENTS));
			// Hollow players draw on the "arrancar" config pool; Quincy gets no configured
			// entries.
			addConfiguredOptions(out, "arrancar");
		}
		return out;
	}

	private static void addConfiguredOptions(Set<String> out, String race) {
		for (RerollElementPoolConfig.Entry entry : RerollElementPoolConfig.getPoolForRace(race)) {
			if (entry == null)
				continue;
			// Config ids go through the same normalization as typed input; null entries and ids
			// that normalize to an empty string are skipped.
			String normalized = normalizeInput(entry.id);
			if (!normalized.isEmpty())
				out.add(normalized);
		}
	}

	private static String normalizeShinigamiElement(String input) {
		// Aliases are checked first, then exact matches against the canonical list. For example,
		// "Hyourinmaru" arrives lowercased and maps to hyorinmaru, while an unknown word returns
		// null.
		if ("senbon".equals(input))
			return "senbonzakura";
		if ("hyourinmaru".equals(input) || "hyorin".equals(input))
			return "hyorinmaru";
		for (String id : SHINIGAMI_ELEMENTS)
			if (id.equals(input))
				return id;
		return null;
	}

	private static String normalizeArrancarElement(String input) {
		if ("loslobos".equals(input) || "los_lobo".equals(input))
			return "los_lobos";
		for (String id : ARRANCAR_ELEMENTS)
			if (id.equals(input))
				return id;
		return null;
	}

	private static String normalizeQuincyElement(String input) {
		// Input is already lowercase, so d, e and v match here, while the stored value is the
		// uppercase letter D, E or V.
		if ("d".equals(input) || "deathdealing".equals(input) || "death_dealing".equals(input)
				|| "the_deathdealing".equals(input))
			return "D";
		if ("e".equals(input) || "explode".equals(input) || "explosion".equals(input))
			return "E";
		if ("v".equals(input) || "visionary".equals(input))
			return "V";
		return null;
	}

	private static String normalizeInput(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim().toLowerCase(Locale.ROOT);
		// The length check keeps a lone quote, which both starts and ends with a quote, from
		// reaching substring(1, 0), which would throw.
		if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
			value = value.substring(1, value.length() - 1);
		}
		// Hyphens and spaces both become underscores; for example, " Los-Lobos " ends up as
		// los_lobos.
		return value.replace('-', '_').replace(' ', '_');
	}

	private static String raceKey(PlayerVariables vars) {
		if (vars == null)
			return "";
		String raw = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
		// Any race containing vizard is treated as Shinigami before the resolver runs, so it gets
		// Shinigami elements and suggestions.
		if (raw.contains("vizard"))
			return "shinigami";
		// The resolver's result is compared with lowercase keys in setElement and optionsFor; any
		// other result means no settable element.
		return RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	private static PlayerVariables vars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
