// Stand-in for the host (net.minecraft.world.item.component): the members the mods call; not the real library.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.player.Player;

/** How far a weapon reaches, and how much the target's box is widened for the hit. */
public record AttackRange(float minRange, float maxRange, float hitboxMargin) {
    public static final AttackRange DEFAULT = new AttackRange(0.0F, 3.0F, 0.0F);

    public float effectiveMaxRange(Player player) { return (float) Math.max(maxRange, player.entityInteractionRange()); }
}
