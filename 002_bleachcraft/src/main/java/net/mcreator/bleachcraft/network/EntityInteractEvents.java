/*
 * Thin facade that forwards to SyntheticEntityInteractCompat to check availability and build a
 * synthetic entity-interact event.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.compat.SyntheticEntityInteractCompat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Creates a synthetic {@code PlayerInteractEvent.EntityInteract} through
 * {@link SyntheticEntityInteractCompat}.
 */
public final class EntityInteractEvents {
	/**
	 * Static-only helper, so it has no instances.
	 */
	private EntityInteractEvents() {
	}

	public static boolean available() {
		return SyntheticEntityInteractCompat.available();
	}

	/**
	 * Reorders the arguments to the compat method's player, target, hand order.
	 */
	public static PlayerInteractEvent.EntityInteract create(Player player, InteractionHand hand,
			Entity target) {
		return SyntheticEntityInteractCompat.createSynthetic(player, target, hand);
	}
}
