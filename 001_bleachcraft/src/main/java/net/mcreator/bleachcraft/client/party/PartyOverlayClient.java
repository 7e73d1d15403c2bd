/*
 * Draws the party owner and member names as a HUD layer above the hotbar, reading the static
 * fields of PartyOverlayClientState on every frame. register must be given the mod event bus so
 * that onRegisterGuiLayers can add renderLayer. Nothing is drawn when there is no world or player,
 * when a screen other than chat is open, or when the owner and all members are blank after
 * trimming. The owner row comes first, then members fill columns of eight rows each, 100 pixels
 * apart, with every name cut to fit 96 pixels.
 */
package net.mcreator.bleachcraft.client.party;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class PartyOverlayClient {
   private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "party_overlay");
   private static final int COLOR_GOLD = -932851;
   private static final int COLOR_WHITE = -1;
   private static final int BASE_X = 8;
   private static final int COLUMN_WIDTH = 100;
   private static final int ROW_HEIGHT = 10;
   private static final int ROWS_PER_COLUMN = 8;

   private PartyOverlayClient() {
   }

   public static void register(IEventBus modBus) {
      modBus.addListener(PartyOverlayClient::onRegisterGuiLayers);
   }

   private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
      event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, PartyOverlayClient::renderLayer);
   }

   /**
    * Layout starts 50 pixels above mid-screen: with a GUI height of 240, baseY is 70, the owner
    * sits at y 70 and members start at 80, so the ninth member begins a second column at x 108, y
    * 80.
    */
   private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft != null && minecraft.level != null && minecraft.player != null) {
         if (!canRenderOverScreen(minecraft)) {
            return;
         }

         String owner = safe(PartyOverlayClientState.owner);
         List<String> members = visibleMembers();
         if (owner.isEmpty() && members.isEmpty()) {
            return;
         }

         Font font = minecraft.font;
         int baseY = graphics.guiHeight() / 2 - 50;
         int y = baseY;
         if (!owner.isEmpty()) {
            graphics.text(font, fit(font, owner, 96), BASE_X, y, COLOR_GOLD, true);
            y += ROW_HEIGHT;
         }

         int col = 0;
         int rows = 0;
         // Wrapped columns restart at this row so they line up under the owner row instead of
         // overlapping it.
         int firstMemberY = owner.isEmpty() ? baseY : baseY + ROW_HEIGHT;

         for (String member : members) {
            int x = BASE_X + col * COLUMN_WIDTH;
            graphics.text(font, fit(font, member, 96), x, y, COLOR_WHITE, true);
            y += ROW_HEIGHT;
            rows++;
            // After eight rows the next name moves one column to the right and back to the first
            // member row.
            if (rows >= ROWS_PER_COLUMN) {
               rows = 0;
               col++;
               y = firstMemberY;
            }
         }
      }
   }

   private static boolean canRenderOverScreen(Minecraft minecraft) {
      return minecraft.gui.screen() == null || minecraft.gui.screen() instanceof ChatScreen;
   }

   /**
    * A null list yields no members; each name is trimmed, and null or blank names are dropped so
    * they never take up a row.
    */
   private static List<String> visibleMembers() {
      List<String> out = new ArrayList<>();
      if (PartyOverlayClientState.members == null) {
         return out;
      } else {
         for (String member : PartyOverlayClientState.members) {
            String name = safe(member);
            if (!name.isEmpty()) {
               out.add(name);
            }
         }

         return out;
      }
   }

   /**
    * Text that fits is returned unchanged; longer text is cut to the width minus the width of
    * "...", never below 1, and then "..." is appended. If "..." measures 9 pixels, a 96-pixel
    * limit cuts to 87 pixels. Null text or a width of zero or less gives an empty string.
    */
   private static String fit(Font font, String text, int width) {
      if (text != null && width > 0) {
         if (font.width(text) <= width) {
            return text;
         } else {
            int ellipsisWidth = font.width("...");
            return font.plainSubstrByWidth(text, Math.max(1, width - ellipsisWidth)) + "...";
         }
      } else {
         return "";
      }
   }

   /**
    * Unlike the state class's helper, this one also trims, so names made only of spaces count as
    * empty.
    */
   private static String safe(String value) {
      return value == null ? "" : value.trim();
   }
}
