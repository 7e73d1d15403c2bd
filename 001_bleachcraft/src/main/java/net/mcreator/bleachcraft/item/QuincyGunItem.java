/*
 * Gun item that stores one Variant, fixed at construction and exposed through variant(). It also
 * gives GeckoLib a lazily built QuincyGunRenderer; every variant uses that same renderer class.
 */
package net.mcreator.bleachcraft.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.item.QuincyGunRenderer;
import net.minecraft.world.item.Item;

/**
 * A Quincy spirit gun. Its shots come from the Quincy ranged combat service; the item carries its
 * variant, which picks the model and texture.
 */
public class QuincyGunItem extends Item implements GeoItem {
	/**
	 * Made once per item object and returned on every getAnimatableInstanceCache call.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final Variant variant;

	public QuincyGunItem(Properties properties, Variant variant) {
		super(properties.stacksTo(1));
		// A null variant falls back to AK47, so variant() never returns null.
		this.variant = variant == null ? Variant.AK47 : variant;
	}

	public Variant variant() {
		return variant;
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
		// The renderer is built on the first getGeoItemRenderer call rather than here, then reused
		// by that provider, so nothing client-only is made on a server.
		consumer.accept(new GeoRenderProvider() {
			private GeoItemRenderer<?> renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				if (renderer == null)
					renderer = new QuincyGunRenderer();
				return renderer;
			}
		});
	}

	/** Each id is the gun's item path, which also names its model and texture. */
	public enum Variant {
		/**
		 * For example, GLOCK.id() gives "gun_quincy_glock".
		 */
		AK47("gun_quincy_ak47"),
		GARAND("gun_quincy_garand"),
		VSS("gun_quincy_vss"),
		GLOCK("gun_quincy_glock");

		private final String id;

		Variant(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}
}
