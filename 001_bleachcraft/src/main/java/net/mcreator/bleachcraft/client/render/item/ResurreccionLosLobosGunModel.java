/*
 * Supplies fixed bleachcraft-namespace identifiers for the gun's model, texture and animation.
 * They are built once as static constants and returned unchanged for every render state.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.ResurreccionLosLobosGunItem;
import net.minecraft.resources.Identifier;

public final class ResurreccionLosLobosGunModel extends GeoModel<ResurreccionLosLobosGunItem> {
   private static final Identifier MODEL = id("resloslobos_gun");
   private static final Identifier TEXTURE = id("textures/items/loslobos_gun.png");
   private static final Identifier ANIMATION = id("resurreccion_los_lobos_gun");

   @Override
   public Identifier getModelResource(GeoRenderState renderState) {
      return MODEL;
   }

   public Identifier getTextureResource(GeoRenderState renderState) {
      return TEXTURE;
   }

   @Override
   public Identifier getAnimationResource(ResurreccionLosLobosGunItem animatable) {
      return ANIMATION;
   }

   /**
    * Puts every resource of this model in the bleachcraft namespace.
    */
   private static Identifier id(String path) {
      return Identifier.fromNamespaceAndPath("bleachcraft", path);
   }
}
