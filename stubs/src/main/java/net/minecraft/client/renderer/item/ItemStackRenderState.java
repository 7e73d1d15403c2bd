// Stand-in for the host (net.minecraft.client.renderer.item): the members the mods call; not the real library.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * What an item looks like for one frame. The stand-in bakes no item models: the state keeps the
 * stack and the display context it was resolved for, and submits nothing.
 */
public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public void clear() {
        stack = ItemStack.EMPTY;
        displayContext = ItemDisplayContext.NONE;
    }

    void set(ItemStack stack, ItemDisplayContext context) {
        this.stack = stack;
        this.displayContext = context;
    }

    public boolean isEmpty() { return stack.isEmpty(); }

    public ItemDisplayContext displayContext() { return displayContext; }

    /**
     * Always false in this stub; the game takes it from the resolved item model.
     */
    public boolean usesBlockLight() { return false; }

    /** The box the item's model fills, in model space (a full block for an item with a model). */
    public AABB getModelBoundingBox() { return isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(0, 0, 0, 1, 1, 1); }

    public void visitExtents(Consumer<Vector3fc> visitor) {
        if (isEmpty()) return;
        for (int corner = 0; corner < 8; corner++)
            visitor.accept(new Vector3f(corner & 1, corner >> 1 & 1, corner >> 2 & 1));
    }

    /**
     * Draws nothing in this stub, unlike the game, which submits each layer of the item's model.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) { }

    /** The enchantment glint an item shows. */
    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }
}
