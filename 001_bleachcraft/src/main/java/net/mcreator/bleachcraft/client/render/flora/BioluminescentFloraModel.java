/*
 * Turns a flora render state or block entity into GeckoLib resource identifiers in the bleachcraft
 * namespace. Each identifier is kept in a static concurrent map, so later frames reuse the same
 * Identifier instead of rebuilding strings. Geometry depends on the state's model variant and
 * distance flag, textures on the state's variant, and animations on the entity's variant.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.BioluminescentFloraBlockEntity;
import net.minecraft.resources.Identifier;

public final class BioluminescentFloraModel extends GeoModel<BioluminescentFloraBlockEntity> {
	
	@Override
	public Identifier getModelResource(GeoRenderState state) {
		var flora = (BioluminescentFloraRenderState) state;
		return modelResource(flora.modelVariant, flora.distant);
	}

	/**
	 * The cache key keeps near and distant entries apart; for example, ("cyan_starbloom", true)
	 * uses the key "cyan_starbloom|d" and yields bleachcraft:flora/cyan_starbloom_distant.
	 */
	static Identifier modelResource(String modelVariant, boolean distant) {
		return MODELS.computeIfAbsent(modelVariant + (distant ? "|d" : "|n"),
				ignored -> asset(modelVariant + (distant ? "_distant" : "")));
	}

	public Identifier getTextureResource(GeoRenderState state) {
		// String.valueOf turns a null variant into the key "null", because ConcurrentHashMap
		// rejects null keys.
		var variant = String.valueOf(((BioluminescentFloraRenderState) state).variant);
		return TEXTURES.computeIfAbsent(variant,
				key -> Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/flora/" + key + "_diffuse.png"));
	}

	@Override
	public Identifier getAnimationResource(BioluminescentFloraBlockEntity entity) {
		var variant = String.valueOf(entity.variant());
		return ANIMATIONS.computeIfAbsent(variant, BioluminescentFloraModel::asset);
	}

	private static final Map<String, Identifier> MODELS = new ConcurrentHashMap<>();
	private static final Map<String, Identifier> TEXTURES = new ConcurrentHashMap<>();
	private static final Map<String, Identifier> ANIMATIONS = new ConcurrentHashMap<>();

	private static Identifier asset(String id) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "flora/" + id);
	}
}
