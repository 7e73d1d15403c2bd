/*
 * Registers an admin-only "setgear" command that equips wearable gear on the caller or on a named
 * player, or strips all of it when given "none". The typed name is resolved through the wearable
 * catalog into canonical ids, and NPC-only ids are dropped. A single outfit id takes the outfit
 * path. Any other result first removes a worn outfit and then equips each piece into its slot.
 * Before each equip the player receives one virtual "gear:" item for that id, and success is
 * judged by the prefix of the inventory service's result message. Tab completion offers "none"
 * plus a sorted list of preset names, catalog ids and aliases, built once at class load.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetGearCommand extends BleachCommand {

    /**
     * Fixed names seeded first into the suggestion set; whether they actually resolve to gear is
     * decided by the catalog when the command runs.
     */
    private static final List<String> LEGACY_MULTI_PIECE_PRESETS = List.of("askin", "gremmy", "bambietta", "shihakusho_yayahara");
    /**
     * Static fields initialize in order, so this must stay below the preset list: buildSuggestions
     * passes it to the LinkedHashSet constructor, which throws on null.
     */
    private static final List<String> VALID_GEAR_NAMES = buildSuggestions();

    private SetGearCommand() {
    }

    /**
     * "/setgear <gear>" targets the source's own player and fails for non-player sources.
     * "/setgear <player> <gear>" targets another player. Both branches share applyGear and the
     * same suggestions.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setgear")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("gear", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestGear(builder))
                        .executes(ctx -> applyGear(
                                ctx.getSource(),
                                ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "gear")
                        ))
                )
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("gear", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestGear(builder))
                                .executes(ctx -> applyGear(
                                        ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        StringArgumentType.getString(ctx, "gear")
                                ))
                        )
                )
        );
    }

    private static CompletableFuture<Suggestions> suggestGear(SuggestionsBuilder builder) {
        builder.suggest("none");
        for (String name : VALID_GEAR_NAMES) {
            builder.suggest(name);
        }
        return builder.buildFuture();
    }

    private static int applyGear(CommandSourceStack source, ServerPlayer player, String gearName) {
        // "none" in any letter case, or a blank or null name, calls unequipAll and still counts as
        // success.
        if (gearName == null || "none".equalsIgnoreCase(gearName) || gearName.isBlank()) {
            BleachInventoryService.unequipAll(player);
            success(source, "Removed gear from " + player.getName().getString());
            return 1;
        }

        // An empty list covers both unknown names and names whose only ids are NPC-only.
        List<String> ids = resolveCommandIds(gearName);
        if (ids.isEmpty()) return error(source, "Unknown gear: \"" + gearName + "\".");

        // Only a lone outfit id uses the outfit path. With several ids, any outfit among them
        // fails in grantAndEquipPiece, which rejects outfits.
        if (ids.size() == 1 && BleachWearableCatalog.isOutfit(ids.getFirst())) {
            if (!grantAndEquipOutfit(player, ids.getFirst())) {
                return error(source, "Unable to equip outfit " + ids.getFirst() + ".");
            }
        } else {
            BleachInventoryData data = BleachInventoryService.getData(player);
            // A non-blank outfit id counts as worn and is removed before slot pieces are equipped.
            if (data.getOutfitEquipped() != null && !data.getOutfitEquipped().isBlank()) {
                BleachInventoryService.unequipOutfit(player);
            }

            // Stops at the first failure. Pieces equipped earlier stay equipped, and their granted
            // items stay in the inventory.
            for (String id : ids) {
                if (!grantAndEquipPiece(player, id)) {
                    return error(source, "Unable to equip wardrobe piece " + id + ".");
                }
            }
        }

        // The message echoes the trimmed, lowercased input rather than the resolved ids.
        success(source, "Equipped " + normalizeCommandName(gearName) + " gear on " + player.getName().getString());
        return 1;
    }

    private static boolean grantAndEquipOutfit(ServerPlayer player, String outfitId) {
        BleachInventoryData data = BleachInventoryService.getData(player);
        // If the outfit is already worn, this returns true without granting another item, so
        // repeated runs do not pile up virtual items.
        if (outfitId.equals(data.getOutfitEquipped())) return true;

        grantVirtualGear(player, outfitId);
        BleachInventoryService.Result result = BleachInventoryService.equipOutfit(player, outfitId);
        // Success depends on this exact message prefix. If the service's wording changes, every
        // call reports failure even though the item was already granted.
        return result.getMessage() != null && result.getMessage().startsWith("Equipped outfit ");
    }

    private static boolean grantAndEquipPiece(ServerPlayer player, String gearId) {
        BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
        // Unknown ids and outfit ids are both rejected here.
        if (wearable == null || wearable.outfit()) return false;

        BleachInventoryData data = BleachInventoryService.getData(player);
        // The current piece is looked up by the slot's id; if it already matches, no item is
        // granted.
        if (gearId.equals(data.getGearSlots().get(wearable.slot().id()))) return true;

        grantVirtualGear(player, gearId);
        BleachInventoryService.Result result = BleachInventoryService.equipGearSlot(player, wearable.slot().id(), gearId);
        // Uses the broader "Equipped " prefix, unlike the outfit check.
        return result.getMessage() != null && result.getMessage().startsWith("Equipped ");
    }

    private static void grantVirtualGear(ServerPlayer player, String gearId) {
        // Adds one count of "gear:<id>" on every call, before the matching equip call runs.
        BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + gearId, 1);
    }

    /**
     * Package-private so other command code can reuse the same id resolution.
     */
    static List<String> resolveCommandIds(String raw) {
        return BleachWearableCatalog.canonicalEquippedIds(raw).stream()
                .filter(id -> !BleachWearableCatalog.isNpcOnly(id))
                .toList();
    }

    /**
     * Returns the shared unmodifiable list built at class load.
     */
    static List<String> suggestions() {
        return VALID_GEAR_NAMES;
    }

    private static List<String> buildSuggestions() {
        Set<String> names = new LinkedHashSet<>(LEGACY_MULTI_PIECE_PRESETS);
        for (BleachWearableCatalog.Wearable wearable : BleachWearableCatalog.all()) {
            names.add(wearable.id());
            names.addAll(wearable.aliases());
        }
        List<String> ordered = new ArrayList<>(names);
        // Duplicates were removed case-sensitively by the set, so "Foo" and "foo" both survive and
        // end up side by side after this case-insensitive sort.
        ordered.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(ordered);
    }

    private static String normalizeCommandName(String raw) {
        // Null gives an empty string.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }
}
