/*
 * Shows and edits the Tree Tool settings of the stack in the player's main hand, or else the off
 * hand. The screen keeps its own copy of the settings record, replaces it on each click or drag
 * step, and sends just the changed field through ArchitectPayload under the "tree" key. Rendering
 * and hit-testing use the same layout constants, so a drawn control and its clickable area stay in
 * line. The lean slider keeps a dragging flag from press to release, so drags that leave its box
 * still move it.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.Random;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.TreeShapes;
import net.mcreator.bleachcraft.block.furniture.TreeToolItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/** The Tree Tool's settings: a species list on the left, and size, seed, seed
 * lock and lean on the right. Every change is sent to the server as it is made. */
public final class TreeToolScreen extends Screen {
   private static final int W = 262, H = 176;
   private static final int LIST_W = 122, ROW_H = 13;
   private static final int RX = 134, RW = 118;
   /**
    * Local copy, rebuilt whole on every change so that later redraws show the new value before any
    * reply comes back.
    */
   private TreeToolItem.Settings settings;
   /**
    * Set by a left press on the lean slider and cleared by any release, so a drag keeps sliding
    * even outside the slider box.
    */
   private boolean dragging;
   /**
    * Top-left corner of the window, computed in init from the screen size.
    */
   private int x, y;
   private static final int LIST_Y = 32, SIZE_Y = 32, SEED_Y = 68, NEW_Y = 80,
           LOCK_Y = 98, LEAN_Y = 116, HELP_Y = 142;

   private TreeToolScreen(TreeToolItem.Settings settings) {
      super(Component.literal("Tree Tool"));
      this.settings = settings;
   }

   public static void open() {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player == null) return;
      // The main hand is checked first, so when both hands hold a Tree Tool the main-hand stack is
      // edited.
      InteractionHand hand = mc.player.getMainHandItem().getItem() instanceof TreeToolItem
              ? InteractionHand.MAIN_HAND
              : mc.player.getOffhandItem().getItem() instanceof TreeToolItem ? InteractionHand.OFF_HAND : null;
      if (hand == null) return;
      mc.gui.setScreen(new TreeToolScreen(TreeToolItem.settings(mc.player.getItemInHand(hand))));
   }

   @Override
   public boolean isPauseScreen() { return false; }

   @Override
   protected void init() {
      // The window is centred. For example, a width of 480 gives x = (480 - 262) / 2 = 109.
      x = (this.width - W) / 2;
      y = (this.height - H) / 2;
   }

   /**
    * Three size tabs share the right column less two 4-pixel gaps: (118 - 8) / 3 = 36 in integer
    * division, so the tabs span 116 of the 118 pixels.
    */
   private int sizeW() { return (RW - 8) / 3; }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {}

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      BcUi.window(g, x, y, x + W, y + H);
      BcUi.masthead(g, this.font, this.title, x + 8, y + 4, W - 16);

      // Left: the species list.
      BcUi.section(g, this.font, "Species", x + 10, y + 20, LIST_W);
      // Default help text, replaced below by whichever control the mouse is over.
      String help = "Right-click a block to grow the tree from the cell on its face, leaning the way"
              + " you face. Only free cells are filled. Undo with [.";
      for (int i = 0; i < TreeToolItem.SPECIES_NAMES.length; i++) {
         // Row i starts 13 pixels below the row before it. mouseClicked uses the same formula, so
         // a click lands on the row that is drawn.
         int ry = y + LIST_Y + i * ROW_H;
         boolean hover = BcUi.in(mouseX, mouseY, x + 10, ry, LIST_W, ROW_H);
         BcUi.row(g, this.font, x + 10, ry, LIST_W, ROW_H, TreeToolItem.SPECIES_NAMES[i], null,
                 i, settings.species() == i, hover, true);
         if (hover) help = "Grow a " + TreeToolItem.SPECIES_NAMES[i] + " tree.";
      }

      // Right: size, then the seed controls for this tree's shape.
      BcUi.section(g, this.font, "Size", x + RX, y + SIZE_Y - 12, RW);
      for (int i = 0; i < 3; i++) {
         // Tab i starts i * (36 + 4) pixels into the column, so tab 1 starts at RX + 40.
         int bx = x + RX + i * (sizeW() + 4);
         BcUi.tab(g, this.font, bx, y + SIZE_Y, sizeW(), 14,
                 TreeShapes.SIZE_NAMES[i],
                 BcUi.State.of(settings.size() == i, BcUi.in(mouseX, mouseY, bx, y + SIZE_Y, sizeW(), 14), true));
      }

      BcUi.section(g, this.font, "Seed", x + RX, y + SEED_Y - 12, RW);
      BcUi.well(g, x + RX, y + SEED_Y, x + RX + RW, y + SEED_Y + 10);
      g.text(this.font, Component.literal(String.valueOf(settings.seed())), x + RX + 4, y + SEED_Y + 1,
              0xFFEEF1F5, false);
      boolean overNew = BcUi.in(mouseX, mouseY, x + RX, y + NEW_Y, RW, 14);
      BcUi.button(g, this.font, x + RX, y + NEW_Y, RW, 14, "New seed", BcUi.State.of(false, overNew, true));
      if (overNew) help = "Roll another shape for this species.";
      // The toggle's hit width is its box plus the label width. mouseClicked computes it again the
      // same way.
      int lockW = 12 + this.font.width("Lock seed");
      boolean overLock = BcUi.in(mouseX, mouseY, x + RX, y + LOCK_Y, lockW, 10);
      BcUi.toggle(g, this.font, x + RX, y + LOCK_Y, "Lock seed", settings.lock(), overLock);
      if (overLock) help = "On: every tree uses this seed. Off: the seed moves on after each tree.";
      boolean overLean = BcUi.in(mouseX, mouseY, x + RX, y + LEAN_Y, RW, 20);
      // The lean is drawn as a fraction of 4, so a lean of 2 puts the slider knob at its midpoint.
      BcUi.slider(g, this.font, x + RX, y + LEAN_Y, RW, "Lean", String.valueOf(settings.lean()),
              settings.lean() / 4.0f, overLean || dragging);
      if (overLean) help = "How far the trunk leans the way you face. 0 stands straight.";

      BcUi.help(g, this.font, help, x + 6, y + HELP_Y, x + W - 6, y + H - 6);
   }

   private void change(String what, int value) { ArchitectPayload.send("tree", what, value); }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      double mx = event.x(), my = event.y();
      // Any button other than the left one goes straight to the default handling.
      if (event.button() != 0) return super.mouseClicked(event, doubleClick);
      for (int i = 0; i < TreeToolItem.SPECIES_NAMES.length; i++) {
         if (BcUi.in(mx, my, x + 10, y + LIST_Y + i * ROW_H, LIST_W, ROW_H)) {
            settings = new TreeToolItem.Settings(i, settings.size(), settings.seed(),
                    settings.lean(), settings.lock());
            change("species", i);
            return true;
         }
      }
      for (int i = 0; i < 3; i++) {
         if (BcUi.in(mx, my, x + RX + i * (sizeW() + 4), y + SIZE_Y, sizeW(), 14)) {
            settings = new TreeToolItem.Settings(settings.species(), i, settings.seed(),
                    settings.lean(), settings.lock());
            change("size", i);
            return true;
         }
      }
      if (BcUi.in(mx, my, x + RX, y + NEW_Y, RW, 14)) {
         // A fresh seed is drawn from 0 to 999999 and sent at once.
         int seed = new Random().nextInt(1_000_000);
         settings = new TreeToolItem.Settings(settings.species(), settings.size(), seed,
                 settings.lean(), settings.lock());
         change("seed", seed);
         return true;
      }
      if (BcUi.in(mx, my, x + RX, y + LOCK_Y, 12 + this.font.width("Lock seed"), 10)) {
         settings = new TreeToolItem.Settings(settings.species(), settings.size(), settings.seed(),
                 settings.lean(), !settings.lock());
         // The flag is sent as 1 for on and 0 for off, read from the record just rebuilt.
         change("lock", settings.lock() ? 1 : 0);
         return true;
      }
      if (BcUi.in(mx, my, x + RX, y + LEAN_Y, RW, 20)) {
         dragging = true;
         // The press itself already sets the lean, so a click without a drag still changes it.
         slide(mx);
         return true;
      }
      return super.mouseClicked(event, doubleClick);
   }

   @Override
   public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
      if (dragging) {
         slide(event.x());
         return true;
      }
      return super.mouseDragged(event, dx, dy);
   }

   @Override
   public boolean mouseReleased(MouseButtonEvent event) {
      // Cleared for any button, which ends a lean drag however the press ends.
      dragging = false;
      return super.mouseReleased(event);
   }

   private void slide(double mx) {
      // This reverses the drawn fraction: the slider value times 4, rounded. A value of 0.6 gives
      // round(2.4) = 2.
      int l = Math.round(BcUi.sliderValue(mx, x + RX, RW) * 4.0f);
      // Drag steps inside the same whole lean send nothing, so the server gets one message for
      // each lean value crossed.
      if (l == settings.lean()) return;
      settings = new TreeToolItem.Settings(settings.species(), settings.size(), settings.seed(),
              l, settings.lock());
      change("lean", l);
   }
}
