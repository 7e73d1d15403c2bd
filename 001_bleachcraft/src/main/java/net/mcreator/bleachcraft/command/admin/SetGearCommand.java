/*
 * Registers an admin-only /setgear command that equips a named outfit or set of wardrobe pieces on
 * the sender or a named player, or strips all gear for "none". The wearable catalog resolves a
 * name into one or more ids. A lone outfit id takes the outfit path; anything else removes the
 * current outfit and equips each id in its slot. When an item is not already equipped, the player
 * is first granted one virtual copy of it. Suggestions are a sorted list built once at class
 * initialisation.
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
	 * Extra names merged into the suggestion list ahead of catalog ids and aliases. Resolving them
	 * still goes through the catalog.
	 */
	private static final List<String> LEGACY_MULTI_PIECE_PRESETS = List.of("askin", "gremmy", "bambietta",
			"shihakusho_yayahara");
	/**
	 * Built during static initialisation, so later catalog changes never show up in suggestions.
	 */
	private static final List<String> VALID_GEAR_NAMES = buildSuggestions();

	private SetGearCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("setgear").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.argument("gear", StringArgumentType.word())
						.suggests((context, builder) -> suggestGear(builder)).executes(
								context -> applyGear(context.getSource(), context.getSource().getPlayerOrException(),
										StringArgumentType.getString(context, "gear"))))
				.then(Commands.argument("player", EntityArgument.player())
						.then(Commands.argument("gear", StringArgumentType.word())
								.suggests((context, builder) -> suggestGear(builder))
								.executes(context -> applyGear(context.getSource(),
										EntityArgument.getPlayer(context, "player"),
										StringArgumentType.getString(context, "gear"))))));
	}

	private static CompletableFuture<Suggestions> suggestGear(SuggestionsBuilder builder) {
		// "none" is offered first and is handled by applyGear, not by the catalog.
		builder.suggest("none");
		for (String name : VALID_GEAR_NAMES) {
			builder.suggest(name);
		}
		return builder.buildFuture();
	}

	private static int applyGear(CommandSourceStack source, ServerPlayer player, String gearName) {
		// Blank input and any casing of "none" unequip everything instead of being resolved.
		if (gearName == null || "none".equalsIgnoreCase(gearName) || gearName.isBlank()) {
			BleachInventoryService.unequipAll(player);
			success(source, "Removed gear from " + player.getName().getString());
			return 1;
		}

		List<String> ids = resolveCommandIds(gearName);
		if (ids.isEmpty()) {
			return error(source, "Unknown gear: \"" + gearName + "\".");
		}

		// Only a single resolved id can take the outfit path. An outfit id inside a multi-id
		// result reaches grantAndEquipPiece, which rejects it.
		if (ids.size() == 1 && BleachWearableCatalog.isOutfit(ids.getFirst())) {
			if (!grantAndEquipOutfit(player, ids.getFirst())) {
				return error(source, "Unable to equip outfit " + ids.getFirst() + ".");
			}
		} else {
			BleachInventoryData data = BleachInventoryService.getData(player);
			if (data.getOutfitEquipped() != null && !data.getOutfitEquipped().isBlank()) {
				BleachInventoryService.unequipOutfit(player);
			}

			for (String id : ids) {
				// Stops at the first failure, and pieces equipped earlier in the loop stay
				// equipped.
				if (!grantAndEquipPiece(player, id)) {
					return error(source, "Unable to equip wardrobe piece " + id + ".");
				}
			}
		}

		success(source, "Equipped " + normalizeCommandName(gearName) + " gear on " + player.getName().getString());
		return 1;
	}

	private static boolean grantAndEquipOutfit(ServerPlayer player, String outfitId) {
		BleachInventoryData data = BleachInventoryService.getData(player);
		// Already wearing it counts as success, and no further virtual item is granted.
		if (outfitId.equals(data.getOutfitEquipped())) {
			return true;
		}

		grantVirtualGear(player, outfitId);
		BleachInventoryService.Result result = BleachInventoryService.equipOutfit(player, outfitId);
		// Success is detected from the inventory service's message text, so rewording that message
		// breaks this check.
		return result.getMessage() != null && result.getMessage().startsWith("Equipped outfit ");
	}

	private static boolean grantAndEquipPiece(ServerPlayer player, String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		if (wearable == null || wearable.outfit()) {
			return false;
		}

		BleachInventoryData data = BleachInventoryService.getData(player);
		// Same short-circuit per slot: a slot already holding this id needs no grant or equip.
		if (gearId.equals(data.getGearSlots().get(wearable.slot().id()))) {
			return true;
		}

		grantVirtualGear(player, gearId);
		BleachInventoryService.Result result = BleachInventoryService.equipGearSlot(player, wearable.slot().id(),
				gearId);
		return result.getMessage() != null && result.getMessage().startsWith("Equipped ");
	}

	private static void grantVirtualGear(ServerPlayer player, String gearId) {
		BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + gearId, 1);
	}

	static List<String> resolveCommandIds(String raw) {
		return BleachWearableCatalog.canonicalEquippedIds(raw);
	}

	static List<String> suggestions() {
		return VALID_GEAR_NAMES;
	}

	private static List<String> buildSuggestions() {
		// The set drops exact duplicates among presets, ids and aliases. The list is then sorted
		// ignoring case and made immutable.
		Set<String> names = new LinkedHashSet<>(LEGACY_MULTI_PIECE_PRESETS);
		for (BleachWearableCatalog.Wearable wearable : BleachWearableCatalog.all()) {
			names.add(wearable.id());
			names.addAll(wearable.aliases());
		}

		List<String> ordered = new ArrayList<>(names);
		ordered.sort(String.CASE_INSENSITIVE_ORDER);
		return List.copyOf(ordered);
	}

	private static String normalizeCommandName(String raw) {
		// " Askin " prints as "askin", and null becomes an empty string.
		return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
	}
}
