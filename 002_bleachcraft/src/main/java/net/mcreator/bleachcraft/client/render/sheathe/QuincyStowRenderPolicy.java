/*
 * Turns the observed held items and the selected sheathe type into an immutable list of stowed
 * parts to draw. resolve walks the slots in order and maps each main item's path to parts through
 * add, which drops repeats of the same kind and root bone. Some bows, or the type "none" together
 * with an askin item, set a flag that blocks the fallback sheathe. After the loop, if no part was
 * added and no askin item was seen, a selected askin or candice type supplies one part. The helper
 * predicates sort items by path within the mod namespace.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.minecraft.resources.Identifier;

/** Pure render-time selection from immutable holder observations. Fixed guns
	are stowed regardless of the active slot; the other current bows hide the
	optional sheathe. */
public final class QuincyStowRenderPolicy {
	/**
	 * Items from any other namespace get an empty path and so match no case.
	 */
	private static final String MOD_ID = "bleachcraft";
	private QuincyStowRenderPolicy() {
	}

	public enum Kind { AK47, GARAND, VSS, GLOCK_RIGHT, GLOCK_LEFT, DEFAULT_BOW, BAMBIETTA, ASKIN, CANDICE }

	/** Fixed-gun observations intentionally ignore the active-slot flag. */
	public record Slot(
			Identifier mainItem,
			Identifier offhandItem,
			boolean activeSlot,
			boolean actualAlternate) {
	}
	public record Part(
			Kind kind,
			String rootBoneName,
			Identifier model,
			Identifier texture,
			Identifier anchoredItem) {
		/**
		 * A null root becomes "", so the dedup key and callers never see null.
		 */
		public Part {
			rootBoneName = rootBoneName == null ? "" : rootBoneName;
		}

		static Part geometry(Kind kind, String root, Identifier model, Identifier texture) {
			return new Part(kind, root, model, texture, null);
		}

		static Part askin(Identifier anchoredItem) {
			return new Part(Kind.ASKIN, "biped", SheatheAssetCatalog.ASKIN_MODEL,
				SheatheAssetCatalog.ASKIN_TEXTURE, anchoredItem);
		}

		static Part candice() {
			return new Part(Kind.CANDICE, "biped", SheatheAssetCatalog.CANDICE_MODEL,
				SheatheAssetCatalog.CANDICE_TEXTURE, null);
		}
	}

	public static List<Part> resolve(List<Slot> slots, String selectedSheatheType) {
		String selectedType = SheatheAppearancePolicy.normalizeType(selectedSheatheType);
		boolean hideOptionalActive = "none".equals(selectedType);
		List<Part> parts = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		boolean hasAskin = false;
		if (slots != null) {
			for (Slot slot : slots) {
				// Null slots and slots with no main item are skipped; activeSlot and
				// actualAlternate are not read here.
				if (slot == null || slot.mainItem() == null) continue;
				String path = path(slot.mainItem());
				switch (path) {
					case "gun_quincy_ak47" -> add(parts, seen, Part.geometry(Kind.AK47, "stowed_ak47",
						SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL, SheatheAssetCatalog.AK47_TEXTURE));
					case "gun_quincy_garand" -> add(parts, seen, Part.geometry(Kind.GARAND,
						"stowed_m1garand",
						SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL, SheatheAssetCatalog.GARAND_TEXTURE));
					case "gun_quincy_vss" -> add(parts, seen, Part.geometry(Kind.VSS, "stowed_vss",
						SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL, SheatheAssetCatalog.VSS_TEXTURE));
					case "gun_quincy_glock" -> {
						add(parts, seen, Part.geometry(Kind.GLOCK_RIGHT, "stowed_glock_right",
							SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL, SheatheAssetCatalog.GLOCK_TEXTURE));
						// The left glock is added only when the same slot's offhand item is also
						// the glock.
						if (samePath(slot.offhandItem(), "gun_quincy_glock")) {
							add(parts, seen, Part.geometry(Kind.GLOCK_LEFT, "stowed_glock_left",
								SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL, SheatheAssetCatalog.GLOCK_TEXTURE));
						}
					}
					case "bow_spirit_default" -> add(parts, seen, Part.geometry(Kind.DEFAULT_BOW,
						"stowed_defaultbow",
						SheatheAssetCatalog.QUINCY_MASTER_MODEL, SheatheAssetCatalog.DEFAULT_BOW_TEXTURE));
					// These bows add no part; they only block the fallback sheathe below.
					case "bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow",
							"bow_spirit_eromiel", "bow_spirit_zombie" -> hideOptionalActive = true;
					case "spiritsword_bambietta" -> add(parts, seen,
						Part.geometry(Kind.BAMBIETTA, "sheathed_spiritsword_bambietta",
						SheatheAssetCatalog.QUINCY_MASTER_MODEL, SheatheAssetCatalog.BAMBIETTA_TEXTURE));
					case "bow_spirit_askin", "deathdealing_staff" -> {
						hasAskin = true;
						// Only the staff anchors the part to its item; the askin bow passes null.
						Identifier anchored = "deathdealing_staff".equals(path)
							? slot.mainItem() : null;
						// Example: the askin bow with type "candice" adds the candice part; with
						// "none" it adds nothing and blocks the fallback.
						if ("none".equals(selectedType)) {
							hideOptionalActive = true;
						} else if ("candice".equals(selectedType)) {
							add(parts, seen, Part.candice());
						} else {
							add(parts, seen, Part.askin(anchored));
						}
					}
					default -> {
					}
				}
			}
		}
		// Example: with no slots and type "askin", one askin part with a null anchor results; a
		// held AK47 makes the list non-empty and blocks this.
		if (!hideOptionalActive && parts.isEmpty() && !hasAskin) {
			if ("askin".equals(selectedType)) add(parts, seen, Part.askin(null));
			else if ("candice".equals(selectedType)) add(parts, seen, Part.candice());
		}
		return List.copyOf(parts);
	}

	static boolean isSpiritWeapon(Identifier item) {
		String path = path(item);
		// Any gun_quincy_ or bow_spirit_ path qualifies by prefix, including paths that have no
		// case in resolve.
		return path.startsWith("gun_quincy_") || path.startsWith("bow_spirit_")
			|| "spiritsword_bambietta".equals(path) || "deathdealing_staff".equals(path);
	}

	static boolean isFixedGun(Identifier item) {
		return path(item).startsWith("gun_quincy_");
	}

	static boolean isDeathdealing(Identifier item) {
		String path = path(item);
		return "bow_spirit_askin".equals(path) || "deathdealing_staff".equals(path);
	}

	private static void add(List<Part> parts, Set<String> seen, Part part) {
		// Example key: "GLOCK_RIGHT:stowed_glock_right", so two slots holding the glock still give
		// one right glock.
		String key = part.kind() + ":" + part.rootBoneName();
		if (seen.add(key)) parts.add(part);
	}

	private static boolean samePath(Identifier item, String expected) {
		return expected.equals(path(item));
	}

	private static String path(Identifier item) {
		// Lowercasing with Locale.ROOT gives the same path whatever the default locale is.
		return item != null && MOD_ID.equals(item.getNamespace())
			? item.getPath().toLowerCase(Locale.ROOT) : "";
	}
}
