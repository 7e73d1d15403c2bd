/*
 * Registers an admin-only "vizard" command tree on a Brigadier dispatcher and routes each
 * subcommand to a private handler that reads or edits a player's Vizard state. Every subcommand
 * except toggle acts on the sender unless a trailing player argument names another target, while
 * toggle only acts on the sender. Handlers either write fields of
 * BleachcraftModVariables.PlayerVariables directly and then call syncPlayerVariables, or hand the
 * change to a VizardSystem method. Text arguments are turned into tier and variant numbers by
 * parse helpers that return -1 when unrecognised, and each handler returns what the success or
 * error helper gives back.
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
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Never instantiated: the constructor is private and every member is static, so the class only
 * serves as a holder for register and its handlers.
 */
public final class VizardCommands extends BleachCommand {

    /**
     * These lists only drive tab completion; parseTier accepts more spellings than are suggested
     * here.
     */
    private static final List<String> TIER_SUGGESTIONS = List.of("lesser", "vizard", "true");
    /**
     * "roll" is not a stored variant: setVariant intercepts it before parseVariant, which would
     * otherwise reject it.
     */
    private static final List<String> VARIANT_SUGGESTIONS = List.of("vampire", "steel", "heal", "balanced", "roll");

    private VizardCommands() {}

    /**
     * The info and inspect branches are identical aliases. Brigadier enforces the numeric bounds
     * before any handler runs, so meter accepts 0 to 200 and mastery 0 to 100. Mask ids only have
     * a lower bound of 1, which is why setMask checks the upper end itself. Tier and variant use
     * word(), so a value containing spaces cannot be entered.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("vizard")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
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
                                        .executes(ctx -> setMeter(ctx, ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "value")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setMeter(ctx, EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "value"))))))
                        .then(Commands.literal("mastery")
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> setMastery(ctx, ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "percent")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setMastery(ctx, EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "percent"))))))
                        .then(Commands.literal("tier")
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(TIER_SUGGESTIONS, builder))
                                        .executes(ctx -> setTier(ctx, ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "type")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setTier(ctx, EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "type"))))))
                        .then(Commands.literal("variant")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(VARIANT_SUGGESTIONS, builder))
                                        .executes(ctx -> setVariant(ctx, ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setVariant(ctx, EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.literal("mask")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(maskSuggestions(), builder))
                                        .executes(ctx -> setMask(ctx, ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "id")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setMask(ctx, EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "id")))))));
    }

    /**
     * Builds a one-line status report and changes nothing on the player.
     */
    private static int inspect(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null)
            return error(ctx.getSource(), "Failed: player variables not present.");

        // The stored tier is truncated to an int, so it matches the 0, 1 and 2 cases that
        // tierToName and parseTier use.
        int tier = (int) vars.VizardTier;
        // The mask id is normalised only for the display-name lookup; the stored skin value is
        // left as it is.
        int mask = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
        // A variant is shown only for tier 2 (True Vizard); every other tier reports "-".
        String variant = tier == 2 ? VizardSystem.variantName((int) vars.VizardVariant) : "-";
        // Mastery is rounded and then clamped for display, so a stored 104.6 shows as 100% and
        // -0.4 shows as 0%.
        return success(ctx.getSource(),
                "[Vizard] " + player.getName().getString() + " | Unlocked=" + vars.VizardUnlocked
                        + " | Active=" + vars.VizardActive
                        + " | Tier=" + tierToName(tier)
                        + " | Mastery=" + clampInt(Math.round((float) vars.VizardMastery), 0, 100) + "%"
                        + " | Activations=" + (int) vars.VizardActivations
                        + " | SubModeMeter=" + (int) Math.round(vars.SubModeMeter) + "/200"
                        + " | Variant=" + variant
                        + " | Mask=" + VizardMaskCatalog.getDisplayName(mask));
    }

    private static int unlock(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        VizardSystem.unlockLesserVizard(player);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " unlocked as Lesser Vizard.");
    }

    private static int lock(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        VizardSystem.lockVizard(player);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " Vizard state cleared.");
    }

    /**
     * Only the sender can be toggled, and the sender must already have an unlocked Vizard state.
     */
    private static int toggle(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !vars.VizardUnlocked)
            return error(ctx.getSource(), "Vizard is not unlocked.");
        // A pending activation counts as already on. Toggling while the mask is still forming
        // passes false, the same as toggling an active mask.
        boolean enabled = !vars.VizardActive && !VizardSystem.isActivationPending(player);
        VizardSystem.onMaskToggled(player, enabled);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + (enabled ? " mask forming." : " mask inactive."));
    }

    /**
     * Writes the meter field directly rather than going through VizardSystem, then syncs the
     * variables.
     */
    private static int setMeter(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int value) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null)
            return error(ctx.getSource(), "Failed: player variables not present.");
        // The clamp repeats the 0 to 200 range that the argument type already enforces, so direct
        // callers get the same bound.
        vars.SubModeMeter = clampInt(value, 0, 200);
        vars.syncPlayerVariables(player);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " Sub Mode Meter set to "
                + (int) vars.SubModeMeter + "/200.");
    }

    /**
     * Besides mastery, this rewrites the related fields so the player's state stays consistent
     * with the new percentage.
     */
    private static int setMastery(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int percent) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null)
            return error(ctx.getSource(), "Failed: player variables not present.");
        int clamped = clampInt(percent, 0, 100);
        // Setting any mastery value also unlocks the player, even at 0%.
        vars.VizardUnlocked = true;
        vars.VizardMastery = clamped;
        // Integer division gives the activation count: 57% gives 5, 9% gives 0 and 100% gives 10.
        vars.VizardActivations = clamped / 10;
        // Only a tier-0 player at exactly 100% is promoted to tier 1. A tier is never lowered
        // here, and tier 2 is never touched.
        if ((int) vars.VizardTier == 0 && clamped >= 100) vars.VizardTier = 1;
        // The stored skin is replaced with its normalised id so later lookups see a catalog-valid
        // value.
        vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
        vars.syncPlayerVariables(player);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " mastery set to " + clamped + "%.");
    }

    /**
     * An unknown tier returns an error before VizardSystem is called, so the player is left
     * unchanged.
     */
    private static int setTier(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String value) {
        int tier = parseTier(value);
        if (tier < 0)
            return error(ctx.getSource(), "Unknown tier: " + value + " (use lesser|vizard|true)");
        VizardSystem.setTier(player, tier, -1);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " tier set to " + tierToName(tier) + ".");
    }

    /**
     * Matching "roll" ignores case and draws a random variant from VizardSystem. The reply names
     * the variant actually chosen, so a rolled result is visible to the sender.
     */
    private static int setVariant(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String value) {
        int variant = "roll".equalsIgnoreCase(value) ? VizardSystem.rollVariant() : parseVariant(value);
        // This check also covers the rolled value, so a negative result from rollVariant would be
        // reported as an unknown variant.
        if (variant < 0)
            return error(ctx.getSource(), "Unknown variant: " + value + " (use vampire|steel|heal|balanced|roll)");
        VizardSystem.setVariant(player, variant);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " variant set to "
                + VizardSystem.variantName(variant));
    }

    /**
     * An id counts as valid only when normalizeId returns it unchanged. Any id it would remap is
     * rejected instead of being silently replaced.
     */
    private static int setMask(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int id) {
        int normalized = VizardMaskCatalog.normalizeId(id);
        if (normalized != id)
            return error(ctx.getSource(), "Unknown Vizard mask id " + id + ". Available: 1-" + VizardMaskCatalog.count());
        VizardSystem.setMaskId(player, normalized);
        return success(ctx.getSource(), "[Vizard] " + player.getName().getString() + " mask set to "
                + VizardMaskCatalog.getDisplayName(normalized) + ".");
    }

    /**
     * Matching ignores case through Locale.ROOT, so the server's default locale cannot change how
     * letters are lowercased. Hyphen and underscore spellings are aliases of the same tier. Null
     * or unmatched input gives -1, which setTier treats as an error.
     */
    private static int parseTier(String value) {
        if (value == null) return -1;
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "lesser", "lesser-vizard", "lesser_vizard" -> 0;
            case "vizard", "normal" -> 1;
            case "true", "true-vizard", "true_vizard" -> 2;
            default -> -1;
        };
    }

    /**
     * Out-of-range stored tiers render as "Unknown" instead of throwing, so inspect still works on
     * odd data.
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
     * Numbering runs vampire 0, steel 1, heal 2, balanced 3. Anything else, including "roll",
     * returns -1.
     */
    private static int parseVariant(String value) {
        if (value == null) return -1;
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.equals("vampire")) return 0;
        if (lower.equals("steel")) return 1;
        if (lower.equals("heal")) return 2;
        if (lower.equals("balanced")) return 3;
        return -1;
    }

    /**
     * Rebuilt on each completion request, so suggestions follow the current catalog size. A count
     * of 3 yields "1", "2" and "3", and a count of 0 yields an empty list.
     */
    private static List<String> maskSuggestions() {
        int count = VizardMaskCatalog.count();
        List<String> ids = new ArrayList<>(count);
        for (int i = 1; i <= count; i++)
            ids.add(Integer.toString(i));
        return ids;
    }

    /**
     * Inclusive bounds that assume min is at most max: clampInt(150, 0, 100) gives 100 and
     * clampInt(-3, 0, 100) gives 0.
     */
    private static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
