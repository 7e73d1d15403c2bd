/*
 * Shrinks the caster's max health according to how many zombies they have summoned. apply looks up
 * the count in ZombieRoster, then adds, updates or removes a transient MAX_HEALTH modifier.
 * Afterwards it lowers current health so it does not exceed the new maximum.
 */
package net.mcreator.bleachcraft.ability.zombie;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Lowers max health by 2% per summoned zombie; 10 or more cap the master at -20% max health. */
public final class ZombieHealthCap {
	public static final Identifier MODIFIER = Identifier.fromNamespaceAndPath("bleachcraft", "zombie_summoned");

	private ZombieHealthCap() {
	}

	public static double amount(int summoned) {
		// The count is clamped to 0..10. For example, 3 gives -0.06, 15 gives -0.2, and a negative
		// count gives 0.
		int count = Math.max(0, Math.min(10, summoned));
		return count == 0 ? 0.0 : -0.02 * count;
	}

	public static double cappedMax(double max, int summoned) {
		// For example, max 20 with 10 summoned gives 20 × 0.8 = 16, and the result never drops
		// below 1.
		return Math.max(1.0, max * (1.0 + amount(summoned)));
	}

	public static float clampHealth(float health, float max) {
		return Math.max(0.0F, Math.min(health, max));
	}

	public static void apply(ServerPlayer caster) {
		if (caster == null)
			return;
		apply(caster, ZombieRoster.summoned(caster.getUUID()));
	}

	public static void apply(ServerPlayer caster, int summoned) {
		AttributeInstance instance = caster.getAttribute(Attributes.MAX_HEALTH);
		if (instance == null)
			return;
		double amount = amount(summoned);
		AttributeModifier existing = instance.getModifier(MODIFIER);
		// The modifier is only changed when its value differs, and an amount of zero removes it.
		if (amount == 0.0) {
			if (existing != null)
				instance.removeModifier(MODIFIER);
		} else if (existing == null || existing.amount() != amount) {
			// ADD_MULTIPLIED_TOTAL scales the final total by (1 + amount).
			instance.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// Health is only lowered, never raised, and it is left untouched for a dead caster.
		float clamped = clampHealth(caster.getHealth(), caster.getMaxHealth());
		if (caster.isAlive() && clamped < caster.getHealth())
			caster.setHealth(clamped);
	}
}
