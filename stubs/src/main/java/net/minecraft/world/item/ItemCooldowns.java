// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Items a player can't use again yet: the tick each cooldown ends, by item. */
public class ItemCooldowns {
    private final Map<Identifier, Integer> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * Keyed by item id; the game keys by the stack's cooldown group when one is set.
     */
    public void addCooldown(ItemStack stack, int ticks) { cooldowns.put(BuiltInRegistries.ITEM.getKey(stack.getItem()), tickCount + ticks); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(end -> end <= tickCount);
    }
}
