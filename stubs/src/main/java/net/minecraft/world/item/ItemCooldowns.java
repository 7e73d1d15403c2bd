// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;

/** Items a player can't use again yet, counted in ticks. */
public class ItemCooldowns {
    private final Map<Identifier, Integer> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Integer end = cooldowns.get(group(stack));
        return end == null ? 0.0F : Math.max(0.0F, (end - (tickCount + partialTick)));
    }

    public void addCooldown(ItemStack stack, int ticks) { cooldowns.put(group(stack), tickCount + ticks); }
    public void removeCooldown(Identifier group) { cooldowns.remove(group); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(end -> end <= tickCount);
    }

    private static Identifier group(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }
}
