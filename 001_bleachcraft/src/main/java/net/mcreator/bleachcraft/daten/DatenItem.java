/*
 * Defines the Daten book as a GeckoLib item that stacks only to one. It registers no animation
 * controllers. It hands GeckoLib a render provider that builds one DatenItemRenderer the first
 * time it is asked and returns that same renderer afterwards.
 */
package net.mcreator.bleachcraft.daten;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.daten.DatenItemRenderer;
import net.minecraft.world.item.Item;

/**
 * The Daten book item, rendered through GeckoLib with {@link DatenItemRenderer}.
 */
public final class DatenItem extends Item implements GeoItem {
	/**
	 * One cache per item instance, created through GeckoLibUtil and handed to GeckoLib by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public DatenItem(Item.Properties properties) {
		super(properties.stacksTo(1));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// No animation controllers are registered for the book.
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		consumer.accept(new GeoRenderProvider() {
			private GeoItemRenderer<?> renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				// Created on first request and reused for every later render through this
				// provider.
				if (renderer == null)
					renderer = new DatenItemRenderer();
				return renderer;
			}
		});
	}
}
