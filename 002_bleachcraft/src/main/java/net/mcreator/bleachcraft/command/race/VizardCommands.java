/*
 * Registers admin-only /vizard subcommands that inspect and edit a player's Vizard state. Most
 * subcommands act on the executor or on an optional player argument; toggle works only on the
 * executor. The meter and mastery subcommands write player variables directly and sync them.
 * Unlock, lock, toggle, tier, variant and mask delegate to VizardSystem. Tiers are the numbers 0
 * (Lesser), 1 (Vizard) and 2 (True), and variants are 0–3. Named input is parsed
 * case-insensitively to these numbers, and invalid input is reported before any state changes.
 */
package net.mcreator.bleachcraft.command.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.progression.SpecialRanks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class VizardCommands extends BleachCommand {
	/**
	 * Only the primary spellings are suggested; parseTier also accepts hyphen and underscore forms
	 * and "normal".
	 */
	private static final List<String> TIER_SUGGESTIONS = List.of("lesser", "vizard", "true");
	/**
	 * "roll" never reaches parseVariant; setVariant asks VizardSystem for a random variant
	 * instead.
	 */
	private static final List<String> VARIANT_SUGGESTIONS = List.of("vampire", "steel", "heal", "balanced", "roll");

	private VizardCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// "info" and "inspect" are identical aliases. Brigadier enforces the numeric ranges before
		// any handler runs: meter 0–200, mastery 0–100, mask id at least 1.
		dispatcher.register(
				Commands.literal("vizard").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
						.then(Commands.literal("info")
								.executes(ctx -> inspect(ctx, ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> inspect(ctx, EntityArgument.getPlayer(ctx, "player")))))
						.then(Commands.literal("inspect")
								.executes(ctx -> inspect(ctx, ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> inspect(ctx, EntityArgument.getPlayer(ctx, "player")))))
						.then(Commands.literal("unlock")
								.executes(ctx -> unlock(ctx, ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> unlock(ctx, EntityArgument.getPlayer(ctx, "player")))))
						.then(Commands.literal("lock")
								.executes(ctx -> lock(ctx, ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> lock(ctx, EntityArgument.getPlayer(ctx, "player")))))
						.then(Commands.literal("toggle")
								.executes(ctx -> toggle(ctx, ctx.getSource().getPlayerOrException())))
						.then(Commands.literal("meter")
								.then(Commands.argument("value", IntegerArgumentType.integer(0, 200))
										.executes(ctx -> setMeter(ctx, ctx.getSource().getPlayerOrException(),
												IntegerArgumentType.getInteger(ctx, "value")))
										.then(Commands.argument("player", EntityArgument.player()).executes(
												ctx -> setMeter(ctx, EntityArgument.getPlayer(ctx, "player"),
														IntegerArgumentType.getInteger(ctx, "value"))))))
						.then(Commands.literal("mastery")
								.then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
										.executes(ctx -> setMastery(ctx, ctx.getSource().getPlayerOrException(),
												IntegerArgumentType.getInteger(ctx, "percent")))
										.then(Commands.argument("player", EntityArgument.player()).executes(
												ctx -> setMastery(ctx, EntityArgument.getPlayer(ctx, "player"),
														IntegerArgumentType.getInteger(ctx, "percent"))))))
						.then(Commands.literal("tier").then(Commands.argument("type", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(TIER_SUGGESTIONS, b))
								.executes(ctx -> setTier(ctx, ctx.getSource().getPlayerOrException(),
										StringArgumentType.getString(ctx, "type")))
								.then(Commands.argument("player", EntityArgument.player()).executes(
										ctx -> setTier(ctx, EntityArgument.getPlayer(ctx, "player"),
												StringArgumentType.getString(ctx, "type"))))))
						.then(Commands.literal("variant").then(Commands.argument("name", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(VARIANT_SUGGESTIONS, b))
								.executes(ctx -> setVariant(ctx, ctx.getSource().getPlayerOrException(),
										StringArgumentType.getString(ctx, "name")))
								.then(Commands.argument("player", EntityArgument.player()).executes(
										ctx -> setVariant(ctx, EntityArgument.getPlayer(ctx, "player"),
												StringArgumentType.getString(ctx, "name"))))))
						.then(Commands.literal("mask").then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(maskSuggestions(), b))
								.executes(ctx -> setMask(ctx, ctx.getSource().getPlayerOrException(),
										IntegerArgumentType.getInteger(ctx, "id")))
								.then(Commands.argument("player", EntityArgument.player()).executes(
										ctx -> setMask(ctx, EntityArgument.getPlayer(ctx, "player"),
												IntegerArgumentType.getInteger(ctx, "id")))))));
	}

	private static int inspect(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return error(ctx.getSource(), "Failed: player variables not present.");
		// The stored tier is a double and is truncated to int; the variant is shown only for tier
		// 2, otherwise "-".
		int tier = (int) vars.VizardTier;
		// The stored skin is normalized for display only; inspect does not write it back.
		int maskId = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		String variant = (tier == 2) ? VizardSystem.variantName((int) vars.VizardVariant) : "-";
		return success(ctx.getSource(),
				"[Vizard] " + player.getName().getString() + " | Unlocked=" + vars.VizardUnlocked + " | Active="
						+ vars.VizardActive + " | Tier=" + tierToName(tier) + " | Mastery="
						+ clampInt(Math.round((float) vars.VizardMastery), 0, 100) + "% | Activations="
						+ (int) vars.VizardActivations + " | SubModeMeter=" + (int) Math.round(vars.SubModeMeter)
						+ "/200 | Variant=" + variant + " | Mask=" + VizardMaskCatalog.getDisplayName(maskId));
	}

	private static int unlock(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		// Unlike the other handlers, unlock and lock do no variables check here and always report
		// success.
		VizardSystem.unlockLesserVizard(player);
		return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " unlocked as Lesser Vizard.");
	}

	private static int lock(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		VizardSystem.lockVizard(player);
		return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " Vizard state cleared.");
	}

	private static int toggle(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !vars.VizardUnlocked)
			return error(ctx.getSource(), "Vizard is not unlocked.");
		// Enables only when the mask is neither active nor pending; while an activation is
		// pending, false is passed, which the message reports as "mask inactive".
		boolean enable = !vars.VizardActive && !VizardSystem.isActivationPending(player);
		VizardSystem.onMaskToggled(player, enable);
		return success(ctx.getSource(),
				"[Vizard] " + player.getName().getString() + (enable ? " mask forming." : " mask inactive."));
	}

	private static int setMeter(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int value) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return error(ctx.getSource(), "Failed: player variables not present.");
		// The argument range already limits the value to 0–200; the clamp applies the same bounds
		// again before storing.
		vars.SubModeMeter = clampInt(value, 0, 200);
		vars.syncPlayerVariables(player);
		return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " Sub Mode Meter set to "
				+ (int) vars.SubModeMeter + "/200.");
	}

	private static int setMastery(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int percent) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return error(ctx.getSource(), "Failed: player variables not present.");
		int clamped = clampInt(percent, 0, 100);
		// Setting mastery also unlocks Vizard and records it as earned, so this command alone can
		// turn a player into a Vizard.
		vars.VizardUnlocked = true;
		SpecialRanks.markVizardEarned(player);
		vars.VizardMastery = clamped;
		// Activations are derived by integer division: 57% gives 5 activations, 100% gives 10.
		vars.VizardActivations = clamped / 10;
		// Promotes from tier 0 to tier 1 only at exactly 100%; higher tiers are never lowered,
		// even when mastery is set to 0.
		if ((int) vars.VizardTier == 0 && clamped >= 100)
			vars.VizardTier = 1.0D;
		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		vars.syncPlayerVariables(player);
		return success(ctx.getSource(),
				"[Vizard] " + player.getName().getString() + " mastery set to " + clamped + "%.");
	}

	private static int setTier(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String type) {
		// Any value parseTier does not recognize gives -1, so setTier is never called with an
		// invalid tier.
		int tier = parseTier(type);
		if (tier < 0)
			return error(ctx.getSource(), "Unknown tier: " + type + " (use lesser|vizard|true)");
		VizardSystem.setTier(player, tier, -1);
		return success(ctx.getSource(),
				"[Vizard] " + player.getName().getString() + " tier set to " + tierToName(tier) + ".");
	}

	private static int setVariant(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String name) {
		// For "roll" the chosen variant is random and the message shows its name, so the result
		// appears in the command output.
		int variant = "roll".equalsIgnoreCase(name) ? VizardSystem.rollVariant() : parseVariant(name);
		if (variant < 0)
			return error(ctx.getSource(), "Unknown variant: " + name + " (use vampire|steel|heal|balanced|roll)");
		VizardSystem.setVariant(player, variant);
		return success(ctx.getSource(),
				"[Vizard] " + player.getName().getString() + " variant set to " + VizardSystem.variantName(variant));
	}

	private static int setMask(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int rawId) {
		int maskId = VizardMaskCatalog.normalizeId(rawId);
		// An id that normalizeId would change is rejected instead of being silently replaced, so
		// only ids in the catalog's range are accepted.
		if (maskId != rawId)
			return error(ctx.getSource(), "Unknown Vizard mask id " + rawId + ". Available: 1-" + VizardMaskCatalog.count());
		VizardSystem.setMaskId(player, maskId);
		return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " mask set to "
				+ VizardMaskCatalog.getDisplayName(maskId) + ".");
	}

	/**
	 * Matching is case-insensitive; null and unknown names return -1, which setTier rejects.
	 */
	private static int parseTier(String value) {
		if (value == null)
			return -1;
		String normalized = value.toLowerCase(Locale.ROOT);
		if (normalized.equals("lesser") || normalized.equals("lesser-vizard") || normalized.equals("lesser_vizard"))
			return 0;
		if (normalized.equals("vizard") || normalized.equals("normal"))
			return 1;
		if (normalized.equals("true") || normalized.equals("true-vizard") || normalized.equals("true_vizard"))
			return 2;
		return -1;
	}

	/**
	 * Any stored tier outside 0–2 is shown as "Unknown" by inspect and setTier.
	 */
	private static String tierToName(int tier) {
		return switch (tier) {
			case 0 -> "Lesser Vizard";
			case 1 -> "Vizard";
			case 2 -> "True Vizard";
			default -> "Unknown";
		};
	}

	/**
	 * Case-insensitive; "roll" returns -1 here and is handled only by setVariant.
	 */
	private static int parseVariant(String value) {
		if (value == null)
			return -1;
		String normalized = value.toLowerCase(Locale.ROOT);
		if (normalized.equals("vampire"))
			return 0;
		if (normalized.equals("steel"))
			return 1;
		if (normalized.equals("heal"))
			return 2;
		if (normalized.equals("balanced"))
			return 3;
		return -1;
	}

	/**
	 * Suggests ids 1 through count as strings; a catalog count of 0 gives an empty list.
	 */
	private static List<String> maskSuggestions() {
		int count = VizardMaskCatalog.count();
		List<String> values = new ArrayList<>(count);
		for (int i = 1; i <= count; i++) {
			values.add(Integer.toString(i));
		}
		return values;
	}

	/**
	 * Assumes min ≤ max. For example, with min 0 and max 100, -5 gives 0 and 150 gives 100.
	 */
	private static int clampInt(int value, int min, int max) {
		return (value < min) ? min : Math.min(value, max);
	}
}
