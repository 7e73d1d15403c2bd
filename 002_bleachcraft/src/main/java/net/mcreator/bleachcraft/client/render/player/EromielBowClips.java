package net.mcreator.bleachcraft.client.render.player;

import java.util.Set;

import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Eromiel routes the listed `uryu_bow_*` shots to its own `quincy_eromiel_*` GeckoLib clips;
 * all other clips stay unchanged. */
public final class EromielBowClips {
	public static final String PREFIX = "quincy_eromiel_";
	static final String SOURCE = "uryu_bow_";
	public static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_eromiel");
	static final Set<String> SHOTS = Set.of("draw", "hold", "release",
			"combo_1", "combo_2", "combo_3", "combo_5", "combo_6",
			"ready_to_combo_1", "ready_to_combo_2", "ready_to_combo_3", "ready_to_combo_5", "ready_to_combo_6",
			"combo_1_to_ready", "combo_2_to_ready", "combo_3_to_ready", "combo_5_to_ready", "combo_6_to_ready");

	private EromielBowClips() {
	}

	public static boolean holds(ItemStack stack) {
		// A null stack or any other bow variant is not Eromiel.
		return stack != null && stack.getItem() instanceof SpiritBowItem bow && bow.variant() == SpiritBowItem.Variant.EROMIEL;
	}

	/**
	 * For example, "uryu_bow_draw" becomes "quincy_eromiel_draw", while "uryu_bow_combo_4" and
	 * null come back unchanged because they are not listed in SHOTS.
	 */
	public static String clip(String name) { return name != null && name.startsWith(SOURCE) && SHOTS.contains(name.substring(SOURCE.length())) ? PREFIX + name.substring(SOURCE.length()) : name; }
	/**
	 * Maps back any name with the prefix, including ones that clip() would never produce.
	 */
	public static String source(String name) { return name != null && name.startsWith(PREFIX) ? SOURCE + name.substring(PREFIX.length()) : name; }
	/** Whether the name is an Eromiel clip; {@link #source} maps it back to the shared name. */
	public static boolean isEromiel(String name) { return name != null && name.startsWith(PREFIX); }
	/**
	 * True for both the shared and the Eromiel names, so a shot is recognised before and after
	 * routing.
	 */
	public static boolean isShot(String name) { return name != null && (name.startsWith(SOURCE) || name.startsWith(PREFIX)); }

	/** Routes the input's action and followup to the Eromiel clips when the Eromiel bow is held;
	 * returns the input unchanged otherwise. */
	static HumanoidWeaponAnimations.Input route(HumanoidWeaponAnimations.Input input, boolean eromiel) {
		if (!eromiel || input == null || input.action() == null) {
			return input;
		}
		var action = input.action();
		String name = clip(action.name());
		// clip() returns the same string when it does not route, so an unrouted action keeps the
		// original input object.
		if (name.equals(action.name())) {
			return input;
		}
		HumanoidWeaponAnimations.Action routed = new HumanoidWeaponAnimations.Action(name,
				action.startTick(), action.durationTicks(), action.speed(), action.loop(),
				action.followup().isEmpty() ? "" : clip(action.followup()), action.aiming());
		return new HumanoidWeaponAnimations.Input(input.family(), routed, input.actionToken(),
				input.runFromIdle(), input.skipIdleStart(), input.aimPitchDegrees(),
				input.compatibilityAbilityActive(), input.askinBow());
	}
}
