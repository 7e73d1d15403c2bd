/*
 * Block item for the Reishi Bonfire that keeps its count when placed, refuses to be dropped, and
 * is left out of the block-to-item map. It adds two tooltip lines after the block item's own
 * lines. Its GeckoLib side has one controller that loops the burn animation, an animation cache
 * for each item instance, and a renderer that is built the first time rendering asks for it.
 */
package net.mcreator.bleachcraft.world.bonfire;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.bonfire.SoulCampfireItemRenderer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * The Soul Campfire item: a GeckoLib-animated block item for the Reishi Bonfire block whose stack
 * is never used up by placing. Its handling in the world lives in {@link SoulCampfire}.
 */
public final class SoulCampfireItem extends BlockItem implements GeoItem {

    /** Looping burn animation. */
    private static final RawAnimation BURN = RawAnimation.begin().thenLoop("reishi_bonfire_burn");

    /**
     * Holds this item's GeckoLib animation state and is returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SoulCampfireItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Placing never consumes the stack: restore the count after the normal placement.
        ItemStack stack = context.getItemInHand();
        // The count is saved before super.place, which can shrink the stack on a successful
        // placement. Example: a stack of 1 drops to 0 and is then set back to 1. A failed
        // placement leaves the same count, so setting it again changes nothing.
        int count = stack.getCount();
        InteractionResult result = super.place(context);
        stack.setCount(count);
        return result;
    }

    /** The holder can never drop it. */
    @Override
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        // Works together with SoulCampfire.onToss, which also cancels a toss event for this item.
        return false;
    }

    /** Not registered as the block's item; the block keeps its own BlockItem. */
    @Override
    public void registerBlocks(Map<Block, Item> blocks, Item item) {
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The block item's own lines come first, then an aqua description and a gray line, in that
        // order.
        super.appendHoverText(stack, context, display, tooltip, flag);
        tooltip.accept(Component.translatable("item.bleachcraft.soul_campfire.tooltip")
                .withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("item.bleachcraft.soul_campfire.tooltip_kept")
                .withStyle(ChatFormatting.GRAY));
    }

    // ---------------------------------------------------------------------------------------------
    // GeckoLib
    // ---------------------------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 ticks means no blending; each check calls setAndContinue(BURN), so the
        // loop keeps playing for as long as the item is animated.
        controllers.add(new AnimationController<>(
                "soul_campfire_burn", 0, test -> test.setAndContinue(BURN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // Each provider creates its renderer on the first getGeoItemRenderer call and reuses it
        // after that, so the client renderer class is not built until rendering needs it.
        consumer.accept(new GeoRenderProvider() {
            private GeoItemRenderer<?> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                if (renderer == null) renderer = new SoulCampfireItemRenderer();
                return renderer;
            }
        });
    }
}
