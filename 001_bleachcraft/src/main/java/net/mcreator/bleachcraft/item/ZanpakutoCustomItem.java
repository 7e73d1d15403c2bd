/*
 * A sword-like item whose combat and mining setup is fixed when it is built, and whose name and
 * tooltip are rebuilt for each stack from stored element data and a resolved visual state. The
 * constructor sends the caller's properties through applySourceSwordProperties before they reach
 * Item. getName and appendHoverText each resolve the stack's state on their own and format the
 * values through the CustomZanpakutoData display helpers. Rendering comes from a provider that
 * builds a ZanpakutoCustomRenderer on demand, and the animation controller is registered but never
 * plays anything.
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
 * GeckoLib custom zanpakuto item.
 * <p>
 * Uses the sword pattern:
 * <ul>
 *   <li>Fire-proof</li>
 *   <li>No durability</li>
 *   <li>Default attributes: +6 attack damage, -3 attack speed</li>
 *   <li>Tool rules: mines and drops cobwebs at speed 15, instantly mines sword-instant blocks,
 *       and 1.5x speed on sword-efficient blocks</li>
 *   <li>Name built from tier and element</li>
 * </ul>
 */
public class ZanpakutoCustomItem extends Item implements GeoItem {
	/**
	 * The cache is built from this item at field setup, and GeckoLib reads it back through
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

	public ZanpakutoCustomItem(Item.Properties properties) {
		// The static helper runs before the superclass constructor, so Item receives properties
		// that already carry the tool, attribute and weapon setup.
		super(applySourceSwordProperties(properties));
	}

	/**
	 * Applies the generic sword base properties:
	 * a stack of one + Tool component + default attributes + Weapon component + fireResistant.
	 */
	private static Item.Properties applySourceSwordProperties(Item.Properties base) {
		// This lookup turns the sword block tags into holder sets while the item is being built;
		// getOrThrow throws if a tag cannot be resolved.
		HolderGetter<Block> blockLookup = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);

		// No durability is set, so the item has no damage value and uses never wear it down; it
		// stacks to one as a sword does.
		return base
				.stacksTo(1)
				.component(DataComponents.TOOL, new Tool(
						List.of(
								Tool.Rule.minesAndDrops(HolderSet.direct(Blocks.COBWEB.builtInRegistryHolder()), 15.0f),
								Tool.Rule.overrideSpeed(blockLookup.getOrThrow(BlockTags.SWORD_INSTANTLY_MINES), Float.MAX_VALUE),
								Tool.Rule.overrideSpeed(blockLookup.getOrThrow(BlockTags.SWORD_EFFICIENT), 1.5f)
						),
						1.0f, 2, false
				))
				.attributes(ItemAttributeModifiers.builder()
						.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, 6d, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
						.add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -3d, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
						.build())
				.component(DataComponents.WEAPON, new Weapon(1))
				.fireResistant();
	}

	@Override
	public Component getName(ItemStack itemstack) {
		// The element is read straight from the stack data, while the tier comes from the resolved
		// visual state; both pass through displayElement before they fill "<tier> Zanpakuto
		// [<element>]".
		ZanpakutoVisualState state = ZanpakutoVisualState.resolve(itemstack);
		String element = CustomZanpakutoData.displayElement(CustomZanpakutoData.getElementId(itemstack));
		String tier = CustomZanpakutoData.displayElement(state.tier());
		return Component.literal(tier + " Zanpakuto [" + element + "]");
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext ctx, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The base lines are added first, so the Type, Tier and Guard lines always follow them in
		// that order.
		super.appendHoverText(itemstack, ctx, tooltipDisplay, tooltip, flag);
		ZanpakutoVisualState state = ZanpakutoVisualState.resolve(itemstack);
		tooltip.accept(Component.literal("Type: " + CustomZanpakutoData.displayType(state.type())));
		tooltip.accept(Component.literal("Tier: " + CustomZanpakutoData.displayElement(state.tier())));
		// The guard root loses its "_guard" suffix before it is formatted, so a root of
		// "bone_guard" is shown from "bone".
		tooltip.accept(Component.literal(
				"Guard: " + CustomZanpakutoData.displayElement(stripPartSuffix(state.guardRoot(), "_guard"))
		));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The controller always returns STOP.
		controllers.add(new AnimationController<>("controller", 0, this::animationPredicate));
	}

	/**
	 * Every test gets STOP, whatever the item or context.
	 */
	private PlayState animationPredicate(AnimationTest<ZanpakutoCustomItem> event) {
		// No animation is ever played.
		return PlayState.STOP;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animatableCache;
	}

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		consumer.accept(new GeoRenderProvider() {
			// Each provider keeps its own renderer, creates it on the first request and returns
			// that same instance after.
			private ZanpakutoCustomRenderer<ZanpakutoCustomItem> renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				if (this.renderer == null) {
					this.renderer = new ZanpakutoCustomRenderer<>();
				}
				return renderer;
			}
		});
	}

	/**
	 * A null value or a null or empty suffix gives "" rather than the input. A value without the
	 * suffix comes back unchanged. For example, "bone_guard" (length 10) minus "_guard" (length 6)
	 * keeps the first 4 characters, giving "bone".
	 */
	private static String stripPartSuffix(String value, String partSuffix) {
		if (value == null || partSuffix == null || partSuffix.isEmpty()) {
			return "";
		}
		return value.endsWith(partSuffix) ? value.substring(0, value.length() - partSuffix.length()) : value;
	}

}
