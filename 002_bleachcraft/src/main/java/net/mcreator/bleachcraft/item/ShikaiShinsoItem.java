/*
 * A single-stack item drawn by ShinsoSwordRenderer, typed to this item. The item gives GeckoLib
 * its own instance cache and registers no controllers. createGeoRenderer passes GeckoLib a
 * provider that builds the renderer on the first call and keeps it for every later one.
 */
package net.mcreator.bleachcraft.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.shinso.ShinsoSwordRenderer;
import net.minecraft.world.item.Item;

/**
 * Shinso's Shikai blade, drawn by the extending Shinso sword renderer.
 */
public class ShikaiShinsoItem extends Item implements GeoItem {
	/**
	 * One cache per item object, held for its lifetime.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public ShikaiShinsoItem(Properties properties) {
		// The stack size is fixed at one, overriding the caller's setting.
		super(properties.stacksTo(1));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		// Built on first request, so nothing client-only is made on a server.
		consumer.accept(new GeoRenderProvider() {
			// Null until first asked for, then the same renderer each time.
			private GeoItemRenderer<?> renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				if (renderer == null)
					renderer = new ShinsoSwordRenderer<ShikaiShinsoItem>();
				return renderer;
			}
		});
	}
}
