// Stand-in for the host (net.minecraft.client.renderer.item): the members the mods call; not the real library.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Resolves what an item stack looks like into a render state. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
            LivingEntity owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) state.set(stack, context);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity owner) {
        // The seed is always 0 here, where the game derives it from the entity and the display
        // context.
        updateForTopItem(state, stack, context, owner == null ? null : owner.level(), owner, 0);
    }

    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity owner) {
        updateForTopItem(state, stack, context, owner == null ? null : owner.level(), null, 0);
    }
}
