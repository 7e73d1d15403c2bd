package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public final class BleachCharacterScreen extends Screen {
	
	private static final int[] METALS = {14212838, 11121340, 8160655, 5660264, 3028027, 13214247, 12088115, 10254922, 7240587, 15262937};
	
	private record Option(String id, String label, @Nullable String num, boolean none, @Nullable Consumer<AppearanceVariables> mutation, @Nullable ItemStack stack) {}
	
	// =====================================================================
	// Shared state.
	// =====================================================================
	
	private @Nullable MenuMetrics metrics;
	private @Nullable HumanoidCustomizationDraft draft;
	
	// Mask selector's last-seen selection, so it reacts to any set path.
	private int observedMask;
	
	// Weapon-editor state (Zanpakuto / Spirit Weapon / Sheathe stages).
	private String race = "";
	private @Nullable WeaponEditorSnapshot snapshot;
	private String weaponTier = "sealed";
	private String stowPart = "";
	
	// =====================================================================
	// Zanpakuto / Spirit Weapon / Sheathe — option lists and dispatch.
	// =====================================================================
	
	private record Piece(float w, float h, Placer place) {}
	
	private void maskPanel(Flow f) {
		int current = draft.arrancarMask;
		group(f, "Mask Fragment", ArrancarMaskCatalog.isValidMaskId(current)
				? "#" + current + " " + ArrancarMaskCatalog.getDisplayName(current) : "None");
		
		row(f, List.of(
				button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r", () ->
						setArrancarMask(ArrancarMaskCatalog.rerollMaskId(draft.arrancarMask)))),
				4 * metrics.t2());
		
		List<Option> options = new ArrayList<>();
		// Id "0" is the "None" entry; ids 1 to 8 map to mask ids, which the grid's callback parses
		// back to int.
		options.add(new Option(String.valueOf(0), "None", null, true, null, null));
		for (int i = 1; i <= 8; i++) {
			final int v = i;
			options.add(new Option(String.valueOf(i), ArrancarMaskCatalog.getDisplayName(i),
					"#" + i, false, appearance -> {
						BleachcraftModVariables.PlayerVariables variables = minecraft.player == null ? null
								: BleachcraftModVariables.get(minecraft.player);
						if (variables != null) {
							variables.ArrancarMask = v;
						}
					}, null));
		}
		grid(f, options, String.valueOf(current),
				o -> setArrancarMask(Integer.parseInt(o.id())), 40, 58, 1, false,
				CustomizationSections.Framing.HEAD);
	}
	
	private void holePanel(Flow f) {
		int h = draft.hollowHole;
		group(f, "Hollow Hole", ArrancarHollowHoleCatalog.isValidHoleId(h)
				? ArrancarHollowHoleCatalog.getDisplayName(h) : "None");
		
		row(f, List.of(
				button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r", () ->
						setHollowHole(ArrancarHollowHoleCatalog.rerollHoleId(draft.hollowHole)))),
				4 * metrics.t2());
		
		List<Option> options = new ArrayList<>();
		// Id "0" means no hole; ids 1 to 7 are parsed back to int when picked.
		options.add(new Option(String.valueOf(0), "None", null, true, null, null));
		for (int i = 1; i <= 7; i++) {
			final int v = i;
			options.add(new Option(String.valueOf(i), ArrancarHollowHoleCatalog.getDisplayName(i),
					"#" + i, false, appearance -> appearance.ArrancarHollowHole = v, null));
		}
		grid(f, options, String.valueOf(h),
				o -> setHollowHole(Integer.parseInt(o.id())), 40, 58, 1, false,
				CustomizationSections.Framing.BUST);
	}
	
	private void setHollowHole(int v) {
		// Choosing the value already set does nothing, so no payload is sent.
		if (v == draft.hollowHole) {
			return;
		}
		draft.hollowHole = v;
		applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_HOLLOW_HOLE, v, 0, 0);
	}
	
	private void setArrancarMask(int v) {
		// Re-selecting the current mask sends nothing.
		if (v == draft.arrancarMask) {
			return;
		}
		// The draft and the local player variables are updated at once. observedMask is set too,
		// so the mask selector does not treat this change as an outside one. The server message is
		// queued rather than sent inline.
		draft.arrancarMask = v;
		LocalPlayer player = minecraft.player;
		if (player != null) {
			draft.applyMaskTo(BleachcraftModVariables.get(player));
		}
		observedMask = v;
		queue(() -> send(HumanoidCustomizationActionPayload.Action.SET_ARRANCAR_MASK, v, 0, 0));
	}
	
	/** @return true when the weapon snapshot is unavailable or locked and a status row was shown. */
	private boolean weaponGate(Flow f, String title) {
		// Null covers both a missing player and a snapshot that failed to read.
		if (snapshot == null) {
			group(f, title, null);
			note(f, "Weapon data is still loading.", false);
			return true;
		}
		// The lock reason does not gate the Sheathe panel, so a stow set can still be recoloured
		// while the weapon itself is locked.
		if (!snapshot.lockReason().isEmpty() && !"Sheathe".equals(title)) {
			group(f, title, null);
			note(f, snapshot.lockReason(), true);
			return true;
		}
		return false;
	}
	
	private void zanpakutoPanel(Flow f) {
		if (weaponGate(f, "Zanpakuto")) {
			return;
		}
		ItemStack weapon = snapshot.weapon();
		// Only custom Zanpakuto items can be edited; an empty hand gets the same note.
		if (weapon.isEmpty() || !CustomZanpakutoData.isCustomItem(weapon)) {
			group(f, "Zanpakuto", null);
			note(f, "Equip a custom Zanpakuto to edit it.", false);
			return;
		}
		int t2 = metrics.t2();
		// Keep the selected tier only while the snapshot still lists it as editable; otherwise
		// fall back to the first editable tier. The fallback is never empty because editableTiers
		// always returns at least "sealed".
		weaponTier = reconcileTier(snapshot);
		String type = CustomZanpakutoData.getType(weapon, weaponTier);
		// Any type other than "greatsword", including unknown ones, is shown as Katana.
		boolean katana = !"greatsword".equals(type);
		group(f, "Form", katana ? "Katana" : "Greatsword");
		boolean locked = CustomZanpakutoData.isElementLockedTier(weapon, weaponTier);
		if (CustomZanpakutoData.isTypeLocked(weapon) || locked) {
			note(f, "This Zanpakuto's form is fixed by its spirit.", false);
		} else {
			row(f, List.of(
					chip(f, "Katana", "chip:katana", katana, () ->
							sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "katana", null)),
					chip(f, "Greatsword", "chip:greatsword", !katana, () ->
							sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "greatsword", null))),
					4 * t2);
		}
		
		List<String> tiers = editableTiers(snapshot);
		// The release row appears only when there is more than one tier to switch between.
		if (tiers.size() > 1) {
			group(f, "Release", tierLabel(weaponTier));
			List<Piece> row = new ArrayList<>();
			for (String t : tiers) {
				row.add(chip(f, tierLabel(t), "chip:tier:" + t, t.equals(weaponTier),
						() -> weaponTier = t));
			}
			row(f, row, 4 * t2);
		}
		// Element-locked tiers stop here, after the form and tier rows. The tier chips stay
		// usable, so another tier can still be picked.
		if (locked) {
			note(f, "Zangetsu's Shikai and Bankai are fixed.", false);
			return;
		}
		
		boolean bases = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
		if (bases) {
			String base = CustomZanpakutoData.getGreatswordBase(weapon, weaponTier);
			group(f, "Base", prettify(base));
			List<Option> baseOptions = new ArrayList<>();
			for (String id : CustomZanpakutoData.selectableGreatswordBases(race, weaponTier)) {
				// Preview on a copy so the equipped weapon stays untouched.
				ItemStack preview = weapon.copy();
				CustomZanpakutoData.setGreatswordBase(preview, weaponTier, id, false, race);
				baseOptions.add(new Option(id, prettify(id), null, false, null,
						WeaponPreviewPictureInPicture.previewCopy(preview, weaponTier)));
			}
			// A single selectable base means there is nothing to switch to, so no grid is shown.
			if (baseOptions.size() <= 1) {
				note(f, "This base has no compatible alternatives.", false);
			} else {
				grid(f, baseOptions, base, o -> sendWeapon(
						BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BASE, o.id(), null),
						44, 54, 1, true, null);
			}
		}
		part(f, "Guard", CustomZanpakutoData.selectableGuards(weapon, weaponTier),
				CustomZanpakutoData.getGuard(weapon, weaponTier),
				BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD, "guard", false);
		part(f, "Handle", CustomZanpakutoData.selectableHandles(weapon, weaponTier),
				CustomZanpakutoData.getHandle(weapon, weaponTier),
				BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE, "handle", false);
		part(f, "Blade", CustomZanpakutoData.selectableBlades(weapon, weaponTier),
				CustomZanpakutoData.getBlade(weapon, weaponTier),
				BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE, "blade", !bases);
	}
	
	/** One guard / handle / blade: preset stepper, then its colour editor or metal swatches. */
	private void part(Flow f, String label, List<String> presets, String current,
					  BleachInventoryActionPayload.Action set, String ch, boolean metal) {
		group(f, label, prettify(current));
		if (presets.size() <= 1) {
			// Metal parts get no "no alternatives" note, because the swatch row below still gives
			// them something to edit.
			if (!metal) {
				note(f, "This base has no compatible alternatives.", false);
			}
		} else {
			// indexOf returns -1 when the current value is not in the list, so the stepper then
			// starts from the first preset and shows "1 / n".
			int at = Math.max(0, presets.indexOf(current));
			stepper(f, "step:" + ch, prettify(current), (at + 1) + " / " + presets.size(),
					d -> {
						// floorMod wraps both ways. With 5 presets at index 0, a step of -1 gives
						// 4, and at index 4 a step of +1 gives 0.
						int i = Math.floorMod(at + d, presets.size());
						sendWeapon(set, presets.get(i), null);
					});
		}
		if (metal) {
			group(f, "Blade Metal", null);
			// Copies at most ten entries, so adding more METALS values does not widen the row.
			int[] swatches = new int[Math.min(10, METALS.length)];
			System.arraycopy(METALS, 0, swatches, 0, swatches.length);
			swatchRow(f, swatches, readColour(ch), "metal", rgb -> pickColour(ch, rgb));
		} else {
			colourEditor(f, ch, label + " Color", List.of());
		}
	}
	
	private void spiritPanel(Flow f) {
		if (weaponGate(f, "Spirit Weapon")) {
			return;
		}
		List<BleachInventoryService.SpiritWeaponOption> options = BleachInventoryService.quincyRangedSpiritWeaponOptions();
		String equippedId = itemIdOf(snapshot.weapon());
		boolean equippedIsOffhand = !snapshot.offhand().isEmpty()
				&& itemIdOf(snapshot.offhand()).equals(equippedId);
		List<Option> grid = new ArrayList<>();
		String current = "";
		String currentLabel = describeStack(snapshot.weapon());
		for (int i = 0; i < options.size(); i++) {
			BleachInventoryService.SpiritWeaponOption option = options.get(i);
			ItemStack stack = stackFor(option.itemId());
			String label = describeStack(stack) + (option.akimbo() ? " (Akimbo)" : "");
			grid.add(new Option(String.valueOf(i), label, null, false, null, stack));
			// When several options share the equipped item id, the first match is taken, and a
			// later one replaces it only if its akimbo flag matches whether the offhand holds the
			// same item. So a two-handed pair is shown as the Akimbo option.
			if (option.itemId().equals(equippedId) &&
					(current.isEmpty() || option.akimbo() == equippedIsOffhand)) {
				current = String.valueOf(i);
				currentLabel = label;
			}
		}
		group(f, "Equipped", currentLabel);
		grid(f, grid, current, o -> sendSpiritWeapon(Integer.parseInt(o.id())),
				64, 80, 2, true, null);
		note(f, "The melee spirit weapon is fixed and has no options.", false);
	}
	
	private void sheathePanel(Flow f) {
		if (weaponGate(f, "Sheathe")) {
			return;
		}
		if (!snapshot.sheathEditorAvailable()) {
			group(f, "Sheathe", null);
			note(f, "Sheathe customization is not available yet.", false);
			return;
		}
		int t2 = metrics.t2();
		ItemStack weapon = snapshot.weapon();
		SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, weapon);
		// Quincy options come from the race alone; other races are also filtered by the equipped
		// weapon.
		List<SheatheRegistry.Definition> options = quincy()
				? SheatheRegistry.selectableForRace(race)
				: SheatheRegistry.selectableForContext(race, weapon);
		// A forced sheathe overrides the stored type. If neither the forced nor the stored type
		// resolves to a definition, the raw type id is prettified for the label.
		SheatheRegistry.Definition current = forced != null
				? forced : SheatheRegistry.get(snapshot.sheathType());
		String currentLabel = current == null
				? prettify(snapshot.sheathType()) : current.getDisplayName();
		group(f, "Stow Set", currentLabel);
		if (forced != null) {
			// A forced "none" sheathe gets its own message; any other forced set is named.
			note(f, "none".equals(forced.getId())
					? "This bow is drawn from reishi in the hand, and never stowed."
					: "This weapon is always worn in its own sheathe: " + currentLabel + ".", false);
		} else {
			List<Piece> pieces = new ArrayList<>();
			for (SheatheRegistry.Definition definition : options) {
				String type = definition.getId();
				pieces.add(chip(f, definition.getDisplayName(), "chip:stow:" + type,
						current != null && type.equals(current.getId()),
						() -> sendWeapon(BleachInventoryActionPayload.Action.SHEATHE_SET_TYPE,
								type, null)));
			}
			row(f, pieces, 4 * t2);
		}
		// Part strip for multi-part sets.
		List<CharacterStowParts.Part> parts = CharacterStowParts.of(current);
		if (parts.isEmpty()) {
			group(f, "Colors", null);
			note(f, "This stow set has nothing to colour.", false);
			return;
		}
		// Defaults to the first part. The loop replaces it only when the remembered stowPart id is
		// in this set, so a stale id from another set falls back to the first part.
		CharacterStowParts.Part part = parts.getFirst();
		for (CharacterStowParts.Part p : parts) {
			if (p.id().equals(stowPart)) {
				part = p;
			}
		}
		if (parts.size() > 1) {
			group(f, "Part", part.label());
			List<Piece> strip = new ArrayList<>();
			for (CharacterStowParts.Part p : parts) {
				strip.add(chip(f, p.label(), "chip:part:" + p.id(), p == part, () -> stowPart = p.id()));
			}
			row(f, strip, 4 * t2);
		}
		colourEditor(f, "sheathe" + part.channel(), part.label() + " Color", List.of());
	}
	
	private @Nullable WeaponEditorSnapshot readSnapshot() {
		LocalPlayer player = minecraft.player;
		if (player == null) {
			return null;
		}
		// Any runtime failure while decoding the last inventory snapshot is logged and treated as
		// "still loading" instead of breaking the screen.
		try {
			return WeaponEditorSnapshot.fromInventorySnapshot(BleachInventoryClientState.getLastSnapshot(),
					player.registryAccess());
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to read the weapon snapshot for the character editor.", exception);
			return null;
		}
	}
	
	/**
	 * Returns the current tier when it is still editable, otherwise the first editable one. For
	 * example, with "bankai" selected but only "sealed" and "shikai" editable, this returns
	 * "sealed".
	 */
	private String reconcileTier(WeaponEditorSnapshot s) {
		List<String> tiers = editableTiers(s);
		return tiers.contains(weaponTier) ? weaponTier : tiers.getFirst();
	}
	
	/** Editable tiers in display order (sealed / shikai / res / bankai); never empty. */
	private static List<String> editableTiers(WeaponEditorSnapshot s) {
		List<String> out = new ArrayList<>();
		// This fixed list sets the display order; tiers outside it are ignored.
		for (String t : List.of("sealed", "shikai", "res", "bankai")) {
			if (s.editableTiers().contains(t)) {
				out.add(t);
			}
		}
		// Never returns an empty list, so callers may call getFirst safely.
		if (out.isEmpty()) {
			out.add("sealed");
		}
		return out;
	}
	
	private static String tierLabel(String tier) {
		// "res" is the only tier whose label is not just prettified.
		return "res".equals(tier) ? "Resurreccion" : prettify(tier);
	}
	
	private static ItemStack stackFor(String itemId) {
		// A malformed id throws from Identifier.parse. That, like an unknown item, becomes an
		// empty stack.
		try {
			Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
			return item == null ? ItemStack.EMPTY : new ItemStack(item);
		} catch (RuntimeException exception) {
			return ItemStack.EMPTY;
		}
	}
	
	private static String itemIdOf(ItemStack stack) {
		// Null and empty stacks both map to "", which never equals a real registry key.
		return stack == null || stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}
	
	private static String describeStack(ItemStack stack) {
		return stack == null || stack.isEmpty() ? "None" : stack.getHoverName().getString();
	}
	
	/** "mountain_trees_guard" -> "Mountain Trees". */
	private static String prettify(String raw) {
		if (raw == null || raw.isBlank()) {
			return "None";
		}
		String s = raw;
		// Only the first matching suffix is removed. "blade_guard" becomes "Blade", not "".
		for (String suffix : List.of("_guard", "_handle", "_blade")) {
			if (s.endsWith(suffix)) {
				s = s.substring(0, s.length() - suffix.length());
				break;
			}
		}
		StringBuilder out = new StringBuilder();
		// Underscores and runs of whitespace both split words. Only the first letter is
		// upper-cased and the rest is kept as is.
		for (String part : s.split("[_\\s]+")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		// An input made only of separators, such as "__", yields "None".
		return out.isEmpty() ? "None" : out.toString();
	}
	
	/** "" when there is no player or the race variable isn't set. */
	private static String readRace(@Nullable LocalPlayer player) {
		if (player == null) {
			return "";
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// A missing variables object and a null Race both give "".
		return variables != null && variables.Race != null ? variables.Race : "";
	}
	
}
