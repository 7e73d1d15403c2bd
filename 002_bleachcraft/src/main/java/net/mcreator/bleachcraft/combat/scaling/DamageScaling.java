package net.mcreator.bleachcraft.combat.scaling;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared damage curves for player damage sources. Each source differs only by its coefficients
 * and the config dial applied around the curve.
 *
 * <pre>  factor = 1 + a × p + q × p²        — item curve: p is the zanjutsu power, a/q its linear/quadratic bend
 *  factor = 1 + b × p^c                 — ability curve: p is a spiritual stat, b its bend, c the exponent</pre>
 *
 * With non-negative coefficients the factor is ≥ 1 at every p ≥ 0, so power never weakens a move.
 */
public final class DamageScaling {
	// Item curves for melee and bow hits.
	public static final double MELEE_A = 0.016, MELEE_Q = 0.00012;
	public static final double BOW_A = 0.012, BOW_Q = 0.00010;

	// Ability curve: one exponent for every spiritual ability, a separate bend per ability.
	public static final double ABILITY_EXPONENT = 1.15;
	public static final double KENDO_B = 0.020;
	public static final double HEILIG_B = 0.016;
	public static final double KIDO_B = 0.036;

	private DamageScaling() {
	}

	/** Item curve 1 + a·p + q·p²; negative power counts as zero. */
	public static double item(double power, double a, double q) {
		// Clamping keeps p at zero or above, so the factor never drops below 1. Example for melee
		// at p = 50: 1 + 0.016·50 + 0.00012·2500 = 2.1.
		double p = Math.max(0.0, power);
		return 1.0 + a * p + q * p * p;
	}

	/** Ability curve 1 + b·p^c; negative power counts as zero. */
	public static double ability(double power, double b, double c) {
		// The clamp runs before pow because pow of a negative base with exponent 1.15 is NaN.
		// Example for kido at p = 100: 100^1.15 ≈ 199.5, so the factor is 1 + 0.036·199.5 ≈ 8.18.
		return 1.0 + b * Math.pow(Math.max(0.0, power), c);
	}

	/** Flat per-source dial {@code k} applied around the unit curve. */
	public static double dial(double factor, double k) {
		// Only the part above 1 is scaled. k = 0 always gives 1, k = 1 keeps the factor, and k =
		// 0.5 turns 2.1 into 1.55.
		return 1.0 + k * (factor - 1.0);
	}

	// Items
	public static double melee(double zanjutsuPower) {
		return item(zanjutsuPower, MELEE_A, MELEE_Q);
	}

	public static double bow(double zanjutsuPower) {
		return item(zanjutsuPower, BOW_A, BOW_Q);
	}

	// Spiritual abilities
	public static double kendo(double zanjutsuPower) {
		return ability(zanjutsuPower, KENDO_B, ABILITY_EXPONENT);
	}

	public static double heilig(double zanjutsuPower) {
		return ability(zanjutsuPower, HEILIG_B, ABILITY_EXPONENT);
	}

	public static double kido(double kidoPower) {
		return ability(kidoPower, KIDO_B, ABILITY_EXPONENT);
	}

	// Player helpers: read the live stat, apply the config dial
	public static double zanjutsuPower(Player player) {
		// Zanjutsu power including gear bonuses; 0 without player variables.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// With no player variables the power is 0, so every curve returns exactly 1.
		return vars == null ? 0.0 : GearStatBonusService.getZanjutsuPower(player, vars);
	}

	public static double meleeFor(LivingEntity attacker) {
		// Non-player attackers always get 1, so neither the curve nor the config dial touches
		// their damage.
		return attacker instanceof Player p ? dial(melee(zanjutsuPower(p)), BleachServerConfig.zanjutsuScaling()) : 1.0;
	}

	public static double bowFor(LivingEntity attacker) {
		return attacker instanceof Player p ? dial(bow(zanjutsuPower(p)), BleachServerConfig.zanjutsuScaling()) : 1.0;
	}

	public static double kendoFor(LivingEntity attacker) {
		return attacker instanceof Player p ? dial(kendo(zanjutsuPower(p)), BleachServerConfig.zanjutsuScaling()) : 1.0;
	}

	public static double heiligFor(LivingEntity attacker) {
		return attacker instanceof Player p ? dial(heilig(zanjutsuPower(p)), BleachServerConfig.zanjutsuScaling()) : 1.0;
	}

	public static double kidoFor(Player player, double kidoPower) {
		// Kido reads its own config dial, and its power comes from the caller rather than from the
		// player.
		return dial(kido(kidoPower), BleachServerConfig.kidoScaling());
	}
}
