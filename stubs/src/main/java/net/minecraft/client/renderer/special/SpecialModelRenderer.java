// Stand-in for the host (net.minecraft.client.renderer.special): the members the mods call; not the real library.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

/** An item model drawn by code: an argument is taken from the stack, then submitted. */
public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, boolean hasFoil,
            int outlineColor);

    /** The corners of the space the model fills. */
    void getExtents(Consumer<Vector3fc> output);

    /** What a special renderer is baked with. */
    record BakingContext() {
    }

    /** A special renderer as read from an item model file. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }
}
