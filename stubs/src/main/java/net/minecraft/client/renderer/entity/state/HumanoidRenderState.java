// Stand-in for the host (net.minecraft.client.renderer.entity.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** The render state of a humanoid: crouching, swimming, flying, using items, what it wears. */
public class HumanoidRenderState extends ArmedEntityRenderState {
    public float swimAmount;
    public float attackTime;
    public float speedValue = 1.0F;
    public float ticksUsingItem;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public boolean isPassenger;
    public boolean isUsingItem;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
