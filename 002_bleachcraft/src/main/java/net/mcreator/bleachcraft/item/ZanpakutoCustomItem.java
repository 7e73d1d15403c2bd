/*
 * Builds a one-per-stack, fire-resistant sword item whose displayed name and tooltip are worked
 * out per stack from ZanpakutoVisualState.resolve and the CustomZanpakutoData formatting helpers,
 * and which draws through a GeckoLib renderer. The constructor writes tool rules, attribute
 * modifiers and a weapon component into the Properties before they reach Item, so every stack has
 * the same combat stats whatever its visual state. The GeckoLib wiring has one controller whose
 * predicate always returns STOP, and the per-item cache is what GeckoLib reads back for that
 * state.
 */
package net.mcreator.bleachcraft.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.item.ZanpakutoCustomRenderer;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Custom Zanpakuto item with sword stats; name and tooltip come from its visual state,
 * and it is rendered through a GeckoLib item renderer (ZanpakutoCustomRenderer).
 */
public class ZanpakutoCustomItem extends Item implements GeoItem {

    /**
     * Created once per item object, so every stack of this item shares the one cache returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

    public ZanpakutoCustomItem(Properties properties) {
        // The properties have to be rewritten before super() runs, which is why the helper is
        // static: no instance state exists yet at that point.
        super(applySourceSwordProperties(properties));
    }

    private static Properties applySourceSwordProperties(Properties properties) {
        // getOrThrow throws, and so fails construction of the item, if either sword tag cannot be
        // found in this lookup.
        HolderGetter<Block> blockLookup = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        // Cobweb mines at 15x and drops, instant-mine tag blocks break at Float.MAX_VALUE speed,
        // and sword-efficient blocks mine at 1.5x. Every other block mines at 1.0; the tool's 2
        // damage per mined block wears nothing, as the item has no durability and stacks to one.
        // The modifiers add to the player's base values in the main hand only: 1.0 + 6.0 = 7
        // attack damage, and 4.0 - 3.0 = 1.0 attacks per second.
        return properties
                .stacksTo(1)
                .component(DataComponents.TOOL, new Tool(List.of(
                        Tool.Rule.minesAndDrops(HolderSet.direct(Blocks.COBWEB.builtInRegistryHolder()), 15.0F),
                        Tool.Rule.overrideSpeed(blockLookup.getOrThrow(BlockTags.SWORD_INSTANTLY_MINES), Float.MAX_VALUE),
                        Tool.Rule.overrideSpeed(blockLookup.getOrThrow(BlockTags.SWORD_EFFICIENT), 1.5F)
                ), 1.0F, 2, false))
                .attributes(ItemAttributeModifiers.builder()
                        .add(Attributes.ATTACK_DAMAGE,
                                new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 6.0D, AttributeModifier.Operation.ADD_VALUE),
                                EquipmentSlotGroup.MAINHAND)
                        .add(Attributes.ATTACK_SPEED,
                                new AttributeModifier(BASE_ATTACK_SPEED_ID, -3.0D, AttributeModifier.Operation.ADD_VALUE),
                                EquipmentSlotGroup.MAINHAND)
                        .build())
                .component(DataComponents.WEAPON, new Weapon(1))
                .fireResistant();
    }

    @Override
    public Component getName(ItemStack stack) {
        // The element is read straight from the stack's stored element id, while the tier comes
        // from the resolved visual state. Both pass through displayElement, so if they format as
        // "Shikai" and "Fire" the name reads "Shikai Zanpakuto [Fire]".
        ZanpakutoVisualState visual = ZanpakutoVisualState.resolve(stack);
        String element = CustomZanpakutoData.displayElement(CustomZanpakutoData.getElementId(stack));
        String tier = CustomZanpakutoData.displayElement(visual.tier());
        return Component.literal(tier + " Zanpakuto [" + element + "]");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Calling the base first puts the three Zanpakuto lines after any tooltip content the base
        // class adds.
        super.appendHoverText(stack, context, display, tooltip, flag);
        ZanpakutoVisualState visual = ZanpakutoVisualState.resolve(stack);
        tooltip.accept(Component.literal("Type: " + CustomZanpakutoData.displayType(visual.type())));
        tooltip.accept(Component.literal("Tier: " + CustomZanpakutoData.displayElement(visual.tier())));
        // The guard root is shown without its trailing "_guard", so "round_guard" reaches
        // displayElement as "round". A null root reaches it as an empty string.
        tooltip.accept(Component.literal("Guard: " + CustomZanpakutoData.displayElement(stripPartSuffix(visual.guardRoot(), "_guard"))));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 means no blending between animation states.
        controllers.add(new AnimationController<>("controller", 0, this::animationPredicate));
    }

    private PlayState animationPredicate(AnimationTest<ZanpakutoCustomItem> event) {
        // Returning STOP on every test keeps this controller from playing any animation, so any
        // animation would have to be returned from here.
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animatableCache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private ZanpakutoCustomRenderer<ZanpakutoCustomItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Built on the first request and reused afterwards, so no renderer exists until
                // the client first asks for one.
                if (renderer == null) {
                    renderer = new ZanpakutoCustomRenderer<>();
                }
                return renderer;
            }
        });
    }

    private static String stripPartSuffix(String value, String suffix) {
        // A null value, or a null or empty suffix, yields "" rather than the value. A value
        // without the suffix comes back unchanged, e.g. "basic" stays "basic".
        if (value == null || suffix == null || suffix.isEmpty()) {
            return "";
        }
        return value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
    }
}
