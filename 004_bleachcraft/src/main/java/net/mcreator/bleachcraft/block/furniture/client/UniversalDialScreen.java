package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;
import java.util.Objects;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.BleachTools;
import net.mcreator.bleachcraft.block.furniture.UniversalToolItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The Universal Tool's wheel: every tool in a slice of its own and the held one
 * named at the hub. Clicking a slice switches to that tool and closes the wheel.
 */
public final class UniversalDialScreen extends Screen {
   /** Inner and outer radius of the slice ring, in wheel pixels. */
   private static final int R0 = 26, R1 = 92;
   /** Height kept free for the hotbar below the help box. */
   private static final int HOTBAR = 24;
   /** Slice fills and label colours. */
   private static final int BASE = 0xD8111319, CURRENT = 0xE0233C9E, HOVER = 0xF0F6F8FB,
           TEXT = 0xFFEEF1F5, TEXT_ON_PAPER = 0xFF0A0C11;

   private final List<BleachTools.Tool> tools;
   private final String current;
   private int hover = -1;
   /** On-screen pixels per wheel pixel. */
   private double scale = 1.0;
   /** Angle of one slice: the full circle divided by the number of tools. */
   private double seg = Math.PI / 4;

   private UniversalDialScreen(String current) {
      super(Component.literal("Universal Tool"));
      this.tools = BleachTools.all();
      this.current = current;
   }

   public static void open() {
      Minecraft mc = Minecraft.getInstance();
      InteractionHand hand = mc.player == null ? null : UniversalToolItem.hand(mc.player);
      if (hand == null) return;
      mc.gui.setScreen(new UniversalDialScreen(UniversalToolItem.picked(mc.player.getItemInHand(hand))));
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   protected void init() {
      // Math.max keeps an empty tool list from dividing by zero. With 8 tools each slice spans
      // π/4.
      seg = Math.PI * 2 / Math.max(1, tools.size());
      // Fit the wheel to the screen, leaving room for the help box and the hotbar below it.
      double room = Math.min(this.width / 2.0 - 6, Math.min(this.height / 2.0 - 4, this.height - HOTBAR - 40 - this.height / 2.0));
      // The scale is the tightest of three limits: half the width, half the height, and the gap
      // between the centre and the help box over the hotbar. It is then clamped to 0.5..1.25. At
      // height 240: 240 - 24 - 40 - 120 = 56, and 56 / 92 ≈ 0.61.
      scale = Math.max(0.5, Math.min(1.25, room / R1));
      // The screen centre falls inside R0, so this clears any hover left over from before a
      // resize.
      hover(this.width / 2.0, this.height / 2.0);
   }

   /** The pick's angle from straight up, clockwise. {@code atan2(dx, -dy)} already
    * measures from up and grows to the right, so a negative result wraps round
    * to the full circle. */
   private static double angle(double dx, double dy) {
      double a = Math.atan2(dx, -dy);
      return a < 0 ? a + Math.PI * 2 : a;
   }

   private int sliceAt(double a) {
      // Adding half a slice centres slice 0 on straight up. The final % folds a rounded-up result
      // of n back to 0. The list must not be empty, or the int modulo throws.
      return (int) Math.floor(((a + seg / 2) % (Math.PI * 2)) / seg) % tools.size();
   }

   private void hover(double mx, double my) {
      // Undoes the centre translation and the scale applied in extractRenderState, giving wheel
      // pixels.
      double dx = (mx - this.width / 2.0) / scale, dy = (my - this.height / 2.0) / scale;
      double r = Math.hypot(dx, dy);
      // The hub and the gap inside R0 pick nothing.
      hover = tools.isEmpty() || r < R0 ? -1 : sliceAt(angle(dx, dy));
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {}

   /** Paints the wheel pixel by pixel, coalescing each run of one colour along a
    * row into a single fill, then draws the hub label, the tool icons and names,
    * and the help box. */
   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      // An empty list draws nothing. This also keeps colourAt from reaching sliceAt with zero
      // tools.
      if (tools.isEmpty()) return;
      Matrix3x2fStack pose = g.pose();

      pose.pushMatrix();
      pose.translate(this.width / 2.0f, this.height / 2.0f);
      pose.scale((float) scale, (float) scale);

      for (int y = -R1; y <= R1; y++) {
         int run = 0, runStart = 0;
         // One column past R1 is always empty, so the last run of the row is flushed.
         for (int x = -R1; x <= R1 + 1; x++) {
            // Each pixel is sampled at its centre. 0 means no fill, and every slice colour is
            // non-zero.
            int pixel = x > R1 ? 0 : colourAt(x + 0.5, y + 0.5);
            if (pixel != run) {
               if (run != 0) g.fill(runStart, y, x, y + 1, run);
               run = pixel;
               runStart = x;
            }
         }
      }

      BleachTools.Tool held = BleachTools.get(current);
      label(g, held == null ? "Pick a" : "Now", 0, -9, 0.75f, TEXT);
      label(g, held == null ? "tool" : held.name(), 0, 1, 0.75f, TEXT);

      for (int i = 0; i < tools.size(); i++) {
         BleachTools.Tool t = tools.get(i);
         // i * seg is the centre of slice i because sliceAt shifts by half a slice. Radius 61 sits
         // inside the R0..R1 ring.
         double a = i * seg;
         double rr = 61.0;
         int ix = (int) Math.round(Math.sin(a) * rr), iy = (int) Math.round(-Math.cos(a) * rr);

         pose.pushMatrix();
         // A 16-pixel item at scale 1.5 is 24 wide, so -12 centres it. -22 lifts it clear of the
         // name drawn at iy + 6.
         pose.translate(ix - 12, iy - 22);
         pose.scale(1.5f, 1.5f);
         g.item(new ItemStack(t.item()), 0, 0);
         pose.popMatrix();

         label(g, t.name(), ix, iy + 6, 0.7f, i == hover ? TEXT_ON_PAPER : TEXT);
      }

      pose.popMatrix();
      help(g);
   }

   /** The colour of the wheel at one pixel: empty outside R1, a filled hub, an
    * empty gap up to R0, then the slices with thin empty joints between them. */
   private int colourAt(double x, double y) {
      double r = Math.hypot(x, y);
      if (r > R1) return 0;
      // The hub is filled out to radius 24, leaving an empty ring up to R0.
      if (r < HOTBAR) return BASE;
      if (r < R0) return 0;
      // off is the angle past the slice's leading joint. Multiplying the angle to the nearer joint
      // by r turns it into an arc length, so every joint is about 2.4 pixels wide at any radius.
      double a = angle(x, y), off = (a + seg / 2) % seg;
      // With a single tool there are no joints.
      if (tools.size() > 1 && Math.min(off, seg - off) * r < 1.2) return 0;
      int i = sliceAt(a);
      if (i == hover) return HOVER;
      return tools.get(i).id().equals(current) ? CURRENT : BASE;
   }

   /** A centred name, cut short with an ellipsis when wider than the wheel radius. */
   private void label(GuiGraphicsExtractor g, String text, int x, int y, float size, int colour) {
      Matrix3x2fStack pose = g.pose();
      pose.pushMatrix();
      pose.translate(x, y);
      pose.scale(size, size);
      // The width is checked in unscaled font pixels, before the label's own scale is applied.
      String shown = font.width(text) > R1 ? font.plainSubstrByWidth(text, R1 - 4) + "\u2026" : text;
      // Dark text on the pale hover fill is drawn without a shadow.
      g.text(font, Component.literal(shown), -font.width(shown) / 2, 0, colour, colour != TEXT_ON_PAPER);
      pose.popMatrix();
   }

   private void help(GuiGraphicsExtractor g) {
      String label, help;
      if (hover >= 0) {
         BleachTools.Tool t = tools.get(hover);
         label = t.name();
         help = t.help() + (t.id().equals(current) ? " (held now)." : ".");
      } else {
         label = "Universal Tool";
         help = "Click a tool to become it; right-click it after for its menu. Sneak-right-click to come"
                 + " back here. Right-click or Esc closes.";
      }
      int w = Math.min(300, this.width - 16), x = this.width / 2 - w / 2;
      int lines = this.font.split(Component.literal(help), w).size();
      // The box is 12 pixels of title and rule plus the wrapped lines, and ends 4 pixels above the
      // room kept for the hotbar.
      int y = this.height - HOTBAR - 4 - (12 + lines * this.font.lineHeight);
      BcUi.bordered(g, x - 5, y - 5, x + w + 5, y + 12 + lines * this.font.lineHeight + 3, 0xFF3C4351, BcUi.fade(0xFF111319, 0.9f));
      BcUi.chevron(g, x, y, 0xFF2B52F0);
      g.text(this.font, Component.literal(label), x + 7, y, 0xFFEEF1F5, false);
      BcUi.rule(g, x, y + 9, w, 0xFF8B93A0);
      g.textWithWordWrap(this.font, Component.literal(help), x, y + 12, w, 0xFFB7BEC9, false);
   }

   @Override
   public void mouseMoved(double x, double y) {
      hover(x, y);
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      hover(event.x(), event.y());
      // The hover is recomputed at the click point, and the pick is captured before the screen
      // closes.
      int picked = hover;
      // Any click closes the wheel. Only a left click on a slice other than the held tool
      // switches.
      onClose();
      if (event.button() == 0 && picked >= 0 && !tools.get(picked).id().equals(current)) {
         ArchitectPayload.send("universal", tools.get(picked).id(), 0);
      }
      return true;
   }
}
