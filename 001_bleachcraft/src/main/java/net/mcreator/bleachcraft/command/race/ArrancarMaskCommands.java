/*
 * Registers an admin-only /arrancar edit command tree with two settings, the mask id and the
 * Espada number, each aimed at the executor or at a named player. Both paths require the target's
 * Race to contain hollow or arrancar. The Espada path also requires the Espada rank and then
 * rewrites Rank, while the mask path stores a catalog-checked id in ArrancarMask through
 * setAndApply. Each write is followed by syncPlayerVariables.
 */
package net.mcreator.bleachcraft.command.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin commands for the Hollow/Arrancar mask and the Espada number.
 */
public final class ArrancarMaskCommands extends BleachCommand {
	/**
	 * Only feeds tab completion: the value argument accepts any single word, and
	 * ArrancarMaskCatalog.parseId decides what it means, so both names and numeric ids are
	 * offered.
	 */
	private static final List<String> MASK_SUGGESTIONS = List.of("none", "dordoni", "granz", "grimmjow", "menoscar",
			"yammy", "ulquiorra", "luppi", "starrk", "0", "1", "2", "3", "4", "5", "6", "7", "8");

	private ArrancarMaskCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Each setting has two forms. Without a player argument the executor is targeted, and
		// getPlayerOrException fails for a non-player source. With one, the named player is
		// edited. The Espada number is limited to 0..10 by the argument type itself.
		dispatcher.register(Commands.literal("arrancar").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("edit")
						.then(Commands.literal("mask").then(Commands.argument("value", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(MASK_SUGGESTIONS, b))
								.executes(ctx -> setMask(ctx, ctx.getSource().getPlayerOrException(),
										StringArgumentType.getString(ctx, "value")))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> setMask(ctx, EntityArgument.getPlayer(ctx, "player"),
												StringArgumentType.getString(ctx, "value"))))))
						.then(Commands.literal("espada").then(Commands.argument("number", IntegerArgumentType.integer(0, 10))
								.executes(ctx -> setEspada(ctx, ctx.getSource().getPlayerOrException(),
										IntegerArgumentType.getInteger(ctx, "number")))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> setEspada(ctx, EntityArgument.getPlayer(ctx, "player"),
												IntegerArgumentType.getInteger(ctx, "number"))))))));
	}

	private static int setMask(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String raw) {
		if (!isHollowish(target)) {
			return error(ctx.getSource(), "Target must be Hollow or Arrancar.");
		}
		// Parsing is left to the catalog; whether the id is valid is checked afterwards in
		// setAndApply.
		int id = ArrancarMaskCatalog.parseId(raw);
		setAndApply(target, id, true);
		return success(ctx.getSource(),
				"Set Arrancar mask to " + ArrancarMaskCatalog.getDisplayName(id) + " (" + id + ") for "
						+ target.getName().getString() + ".");
	}

	/**
	 * Sets an Espada's number ({@code Rank} becomes {@code "Espada" + number}).
	 * Only allowed while the target holds the Espada rank.
	 */
	private static int setEspada(CommandContext<CommandSourceStack> ctx, ServerPlayer target, int number) {
		if (!isHollowish(target)) {
			return error(ctx.getSource(), "Target must be Hollow or Arrancar.");
		}
		PlayerVariables vars = BleachcraftModVariables.get(target);
		if (vars == null) {
			return error(ctx.getSource(), "Failed: player variables not present.");
		}
		// Hollow rank index 7 is the Espada rank named in the error text; any other index is
		// refused before Rank is touched.
		if (RankData.getRankIndex("hollow", vars.Rank) != 7) {
			return error(ctx.getSource(), target.getName().getString()
					+ " is not an Espada. The Espada number unlocks at the Espada rank (level 55).");
		}
		vars.Rank = "Espada" + number;
		vars.syncPlayerVariables(target);
		return success(ctx.getSource(), "Set " + target.getName().getString() + "'s Espada number to " + number + ".");
	}

	/**
	 * Public entry point that repeats the race check itself. Missing variables are ignored
	 * silently, a non-Hollow target has its mask cleared to 0, and an id the catalog rejects is
	 * stored as 0, so this method only writes 0 or an id that isValidMaskId accepts.
	 */
	public static void setAndApply(ServerPlayer target, int id, boolean equipNow) {
		PlayerVariables vars = BleachcraftModVariables.get(target);
		if (vars == null) {
			return;
		}
		if (!isHollowish(vars)) {
			vars.ArrancarMask = 0.0;
			vars.syncPlayerVariables(target);
			return;
		}
		int finalId = ArrancarMaskCatalog.isValidMaskId(id) ? id : 0;
		vars.ArrancarMask = finalId;
		vars.syncPlayerVariables(target);
	}

	private static boolean isHollowish(ServerPlayer target) {
		// A null player counts as not Hollow, so callers need no separate null check.
		return target != null && isHollowish(BleachcraftModVariables.get(target));
	}

	private static boolean isHollowish(PlayerVariables vars) {
		if (vars == null || vars.Race == null) {
			return false;
		}
		// Substring match on the lowercased race, so for example "Arrancar" or any race name
		// containing "hollow" qualifies.
		String race = vars.Race.toLowerCase(Locale.ROOT);
		return race.contains("hollow") || race.contains("arrancar");
	}
}
