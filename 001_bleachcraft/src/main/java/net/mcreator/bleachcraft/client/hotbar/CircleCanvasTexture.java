package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.Objects;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.lwjgl.system.MemoryUtil;

/**
 * One repaintable texture layer. It is repainted only when its inputs change and
 * uploaded only when its pixels differ from the last upload.
 */
final class CircleCanvasTexture {
   private final String name;
   private final CirclePixels pixels = new CirclePixels();

   /** What was last uploaded, so an unchanged layer costs one array compare, not a repaint. */
   private int[] uploaded;
   /** The ABGR conversion target, resized only when the pixel count changes. */
   private int[] abgr;

   private Identifier id;
   private DynamicTexture texture;
   private NativeImage image;

   /** The inputs the canvas was last painted from; {@link #begin(Object)} skips the repaint
    *  when they have not changed. */
   private Object paintedFrom;
   /** Set whenever the canvas or its inputs may have changed since the last upload. */
   private boolean touched = true;

   CircleCanvasTexture(String name) {
      this.name = name;
   }

   /** The cleared canvas to paint, for this frame. */
   CirclePixels begin() {
      paintedFrom = null;
      touched = true;
      pixels.clear();
      return pixels;
   }

   /** The canvas to paint for these inputs, or null when they equal the inputs it was
    *  last painted from -- painting is skipped entirely, and the last upload stands. */
   CirclePixels begin(Object inputs) {
      // A null input never matches, so requireNonNull below throws for it after the canvas has
      // already been cleared.
      if (inputs != null && inputs.equals(paintedFrom)) return null;
      final CirclePixels px = begin();
      paintedFrom = Objects.requireNonNull(inputs);
      return px;
   }

   /** The canvas for the frame being drawn. */
   CirclePixels pixels() {
      return pixels;
   }

   /** Draws the canvas centred at {@code (cx, cy)}; uploads first if the canvas changed. */
   void draw(GuiGraphicsExtractor g, int cx, int cy) {
      // An unpainted canvas draws nothing. A failed upload also skips the draw, and that layer
      // stays closed until it is used again.
      if (!pixels.painted() || !upload()) return;
      final int size = pixels.size();
      int half = pixels.centre();
      g.blit(RenderPipelines.GUI_TEXTURED, id, cx - half, cy - half, 0, 0, size, size, size, size, size, size, 0xFFFFFFFF);
   }

   /** Uploads the canvas only when it differs from the last upload; returns whether the
    *  texture is now current. */
   private boolean upload() {
      final int[] argb = pixels.pixels();
      if (texture != null && uploaded != null) {
         // An untouched layer is treated as current without comparing its pixels.
         if (!touched || Arrays.equals(uploaded, argb)) {
            touched = false;
            return true;
         }
      }
      try {
         final int size = pixels.size();
         // The image is created once at the first size. If the pixel size changes later, the
         // native buffer would be the wrong size.
         if (image == null) {
            image = new NativeImage(size, size, true);
            id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/battle_circles/" + name);
            texture = new DynamicTexture(() -> "BleachCraft battle circle " + name, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
         }
         if (abgr == null || abgr.length != argb.length) abgr = new int[argb.length];
         for (int i = 0; i < argb.length; i++) abgr[i] = ARGB.toABGR(argb[i]);
         // Write the pixels straight into the image's native memory.
         MemoryUtil.memIntBuffer(image.getPointer(), size * size).put(0, abgr);
         texture.upload();
         // A copy is kept because the canvas array is reused and repainted in place.
         if (uploaded == null) uploaded = argb.clone();
         else System.arraycopy(argb, 0, uploaded, 0, argb.length);
         touched = false;
         return true;
      } catch (RuntimeException e) {
         // A failed upload drops this layer instead of breaking the HUD.
         BleachcraftMod.LOGGER.warn("Could not upload the battle circle layer {}.", name, e);
         // close resets the state, so the next draw tries to create and upload the texture again.
         close();
         return false;
      }
   }

   void close() {
      // The texture is released through the manager, which also frees it.
      if (id != null) Minecraft.getInstance().getTextureManager().release(id);
      id = null;
      texture = null;
      image = null;
      uploaded = null;
      paintedFrom = null;
      touched = true;
   }
}
