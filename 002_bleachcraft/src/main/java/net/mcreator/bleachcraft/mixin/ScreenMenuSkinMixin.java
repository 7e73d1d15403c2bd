/*
 * Adds a nullable menu-skin slot to each Screen instance; the getter returns whatever the setter
 * last stored.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.menu.ScreenSkinAttachment;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores the Bleach Menu skin as ordinary Screen ownership data. */
@Mixin(Screen.class)
abstract class ScreenMenuSkinMixin implements ScreenSkinAttachment {

   /**
    * Starts as null on every new Screen and goes back to null only when null is passed to the
    * setter.
    */
   @Unique private @Nullable Object bleachcraft$menuSkin;

   @Override
   public @Nullable Object bleachcraft$getMenuSkin() {
      return bleachcraft$menuSkin;
   }

   @Override
   public void bleachcraft$setMenuSkin(@Nullable Object skin) {
      bleachcraft$menuSkin = skin;
   }
}
