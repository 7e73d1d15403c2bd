/*
 * Registers the layer definitions of the mod's client-side models so renderers can bake them by
 * layer location. Forge finds the class through its annotation and calls the single handler while
 * models are being set up. Each call maps a model's LAYER_LOCATION to its createBodyLayer factory,
 * and the factory itself runs later, when the layers are baked.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.client.model.Modelbow;
import net.mcreator.bleachcraft.client.model.Modelgirian;
import net.mcreator.bleachcraft.client.model.Modelhollowkamen;
import net.mcreator.bleachcraft.client.model.Modelhuuga;
import net.mcreator.bleachcraft.client.model.Modelichigobutu;
import net.mcreator.bleachcraft.client.model.Modelichigohuku;
import net.mcreator.bleachcraft.client.model.Modelichigokamen;
import net.mcreator.bleachcraft.client.model.Modelichigozubon;
import net.mcreator.bleachcraft.client.model.Modelkoorinhaashira;
import net.mcreator.bleachcraft.client.model.Modeltaityohaori;
import net.mcreator.bleachcraft.client.model.Modeltaityohuku;
import net.mcreator.bleachcraft.client.model.Modeltaityozubon;
import net.mcreator.bleachcraft.client.model.Modelyamamotohige;
import net.mcreator.bleachcraft.client.model.Modelzarakiatama;
import net.mcreator.bleachcraft.client.model.Modelzarakibutu;
import net.mcreator.bleachcraft.client.model.Modelzarakihuku;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the MOD bus with Dist.CLIENT registers the static handler only on the physical
 * client, so a dedicated server never loads these model classes or the client rendering types they
 * use.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BleachcraftModModels {
	/**
	 * Each line passes a method reference, not a built layer, so createBodyLayer is not invoked
	 * here. A model whose location is missing from this list has no definition when a renderer
	 * asks to bake its layer, and model loading fails at that point. A new model class needs its
	 * own line with its own unique LAYER_LOCATION.
	 */
	@SubscribeEvent
	public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(Modelbow.LAYER_LOCATION, Modelbow::createBodyLayer);
		event.registerLayerDefinition(Modelgirian.LAYER_LOCATION, Modelgirian::createBodyLayer);
		event.registerLayerDefinition(Modelhollowkamen.LAYER_LOCATION, Modelhollowkamen::createBodyLayer);
		event.registerLayerDefinition(Modeltaityohuku.LAYER_LOCATION, Modeltaityohuku::createBodyLayer);
		event.registerLayerDefinition(Modelichigohuku.LAYER_LOCATION, Modelichigohuku::createBodyLayer);
		event.registerLayerDefinition(Modeltaityozubon.LAYER_LOCATION, Modeltaityozubon::createBodyLayer);
		event.registerLayerDefinition(Modelhuuga.LAYER_LOCATION, Modelhuuga::createBodyLayer);
		event.registerLayerDefinition(Modelzarakiatama.LAYER_LOCATION, Modelzarakiatama::createBodyLayer);
		event.registerLayerDefinition(Modelichigokamen.LAYER_LOCATION, Modelichigokamen::createBodyLayer);
		event.registerLayerDefinition(Modelzarakihuku.LAYER_LOCATION, Modelzarakihuku::createBodyLayer);
		event.registerLayerDefinition(Modelichigozubon.LAYER_LOCATION, Modelichigozubon::createBodyLayer);
		event.registerLayerDefinition(Modelkoorinhaashira.LAYER_LOCATION, Modelkoorinhaashira::createBodyLayer);
		event.registerLayerDefinition(Modeltaityohaori.LAYER_LOCATION, Modeltaityohaori::createBodyLayer);
		event.registerLayerDefinition(Modelyamamotohige.LAYER_LOCATION, Modelyamamotohige::createBodyLayer);
		event.registerLayerDefinition(Modelzarakibutu.LAYER_LOCATION, Modelzarakibutu::createBodyLayer);
		event.registerLayerDefinition(Modelichigobutu.LAYER_LOCATION, Modelichigobutu::createBodyLayer);
	}
}
