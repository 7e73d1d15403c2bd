package net.mcreator.bleachcraft.hollowform;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.world.entity.player.Player;

/**
 * Turns a hollow rank index and a form type id into a {@link HollowForm}.
 * Only the ranks up to Vasto Lorde have a form; higher ranks resolve to
 * {@code null}.
 */
public final class HollowForms {
	public static final int DEMI = 0;
	public static final int BEAST = 1;
	public static final int MENOS = 2;
	public static final int ADJUCHAS = 3;
	public static final int VASTO = 4;
	public static final int ARRANCAR = 5;
	public static final int FRACCION = 6;
	public static final int ESPADA = 7;
	public static final int PRIMERO = 8;
	public static final int KING = 9;

	private HollowForms() {
	}

	/**
	 * The form a player wears, or {@code null} when they are not a Hollow
	 * or wear none. An unknown rank counts as Demi.
	 */
	public static HollowForm resolve(Player player) {
		if (player == null) return null;
		BleachcraftModVariables.PlayerVariables vars =
				BleachcraftModVariables.get(player);
		// The race check here trims and lowercases the stored race; rankIndex below matches it
		// without regard to case instead.
		if (vars == null || !"hollow".equals(vars.Race == null ? "" :
				vars.Race.trim().toLowerCase(Locale.ROOT)))
			return null;
		int rank = RankData.getRankIndex("Hollow", vars.Rank);
		// An unknown rank falls back to Demi here, while rankIndex reports it as -1.
		return resolve(rank < 0 ? DEMI : rank,
				AppearanceVariables.get(player).HollowFormType);
	}

	public static HollowForm resolve(int rankIndex, String formType) {
		// Arrancar and every higher rank have no hollow form.
		if (rankIndex < 0 || rankIndex > VASTO)
			return null;
		// Each rank switch defaults to its base form, so an unrecognised variant never yields null
		// inside 0..4.
		String variant = HollowFormTypes.normalize(formType);
		return switch (rankIndex) {
			case DEMI -> "spider".equals(variant)
					? HollowForm.SPIDER : HollowForm.FISHBONE;
			case BEAST -> switch (variant) {
				case "beast_scorpion" -> HollowForm.BEAST_SCORPION;
				case "beast_mosquito" -> HollowForm.BEAST_MOSQUITO;
				case "beast_cyclops" -> HollowForm.BEAST_CYCLOPS;
				default -> HollowForm.BEAST_MINDLESS;
			};
			case MENOS -> HollowForm.MENOS;
			case ADJUCHAS -> switch (variant) {
				case "adjuchas_horned" -> HollowForm.ADJUCHAS_HORNED;
				case "adjuchas_tentacles" -> HollowForm.ADJUCHAS_TENTACLES;
				case "adjuchas_panther" -> HollowForm.ADJUCHAS_PANTHER;
				// Both the prefixed and the bare fishbone id choose the Adjuchas fishbone.
				case "adjuchas_fishbone", "fishbone" -> HollowForm.ADJUCHAS_FISHBONE;
				default -> HollowForm.ADJUCHAS_DEFAULT;
			};
			case VASTO -> "vasto_white".equals(variant)
					? HollowForm.VASTO_WHITE : HollowForm.VASTO_WATER;
			default -> null;
		};
	}

	/**
	 * True only for ranks Demi to Vasto, the ones resolve maps to a form; an unknown rank gives -1
	 * and does not lock.
	 */
	public static boolean appearanceLocked(Player player) {
		int rank = rankIndex(player);
		return rank >= 0 && rank <= VASTO;
	}

	/** Whether the player is a Hollow still climbing the evolution ranks: one that wears a form. */
	public static boolean climbing(Player player) {
		return resolve(player) != null;
	}

	public static int rankIndex(Player player) {
		BleachcraftModVariables.PlayerVariables vars =
				BleachcraftModVariables.get(player);
		if (vars == null || !"hollow".equalsIgnoreCase(
				vars.Race == null ? "" : vars.Race.trim()))
			return -1;
		return RankData.getRankIndex("Hollow", vars.Rank);
	}

}
