/*
 * Draws quest marks from small text bitmaps. submit picks the glyph and palette, moves the pose up
 * by lift, turns it to face the camera and queues custom geometry. glyph then emits one lit quad
 * per pixel: filled pixels are shaded by edge position, and empty pixels next to the shape form a
 * one-pixel outline.
 */
package net.mcreator.bleachcraft.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Pixel-glyph quest marks drawn camera-facing above NPC heads, fully lit. */
public final class QuestMarkRenderer {
  /**
   * World units per glyph pixel; the nine-row glyphs stand about 0.495 blocks tall.
   */
  private static final float PIXEL = 0.055f;
  /**
   * Packed light value passed to every vertex.
   */
  private static final int LIGHT = 15728880;

  /**
   * '#' is filled and '.' is empty, rows from top to bottom.
   */
  private static final String[] EXCLAMATION = {
      "##", "##", "##", "##", "##", "##", "..", "##", "##"
  };
  private static final String[] QUESTION = {
      ".####.", "##..##", "....##", "...##.", "..##..", "..##..", "......", "..##..", "..##.."
  };

  // Colours per mark: top edge, body, bottom edge, outline.
  private static final int[] OFFER = {0xFFFFE08A, 0xFFF5B82E, 0xFFC07F14, 0xE63A2508};
  private static final int[] NEXT = {0xFFB4F5A8, 0xFF4FD65E, 0xFF2C9A3C, 0xE60E2A12};
  private static final int[] FIGHT = {0xFFFF9A8A, 0xFFE8382E, 0xFFA01A14, 0xE63A0808};

  private QuestMarkRenderer() {
  }

  public static void submit(QuestNpcMarkers.Mark mark, float lift, PoseStack poseStack, SubmitNodeCollector collector,
      CameraRenderState camera) {
    // Only NEXT uses the question mark; OFFER and FIGHT share the exclamation and differ only in
    // colour.
    String[] glyph = mark == QuestNpcMarkers.Mark.NEXT ? QUESTION : EXCLAMATION;
    // With no default branch, this switch must list every Mark constant to compile.
    int[] colours = switch (mark) {
      case OFFER -> OFFER;
      case NEXT -> NEXT;
      case FIGHT -> FIGHT;
    };
    poseStack.pushPose();
    poseStack.translate(0.0f, lift, 0.0f);
    poseStack.mulPose(camera.orientation);
    // Negative Y scale makes glyph rows, which grow downward, run downward on screen.
    poseStack.scale(PIXEL, -PIXEL, PIXEL);
    collector.submitCustomGeometry(poseStack, RenderTypes.textBackground(),
        (pose, buffer) -> glyph(pose, buffer, glyph, colours));
    poseStack.popPose();
  }

  private static boolean filled(String[] glyph, int x, int y) {
    return y >= 0 && y < glyph.length && x >= 0 && x < glyph[y].length() && glyph[y].charAt(x) == '#';
  }

  private static void glyph(PoseStack.Pose pose, VertexConsumer buffer, String[] glyph, int[] colours) {
    int width = glyph[0].length();
    // Centres the glyph horizontally: width 2 gives left −1, width 6 gives −3.
    int left = -width / 2;
    // Starting at −rows puts the glyph's bottom edge at the lifted origin once Y is flipped.
    int top = -glyph.length;
    // Both loops go one pixel past each side so the outline ring is covered.
    for (int y = -1; y <= glyph.length; y++) {
      for (int x = -1; x <= width; x++) {
        int colour;
        if (filled(glyph, x, y)) {
          // Checks run top first, so a filled pixel with nothing above gets the top colour. For
          // the exclamation dot, row 7 gets top and row 8 bottom.
          colour = !filled(glyph, x, y - 1) ? colours[0] : !filled(glyph, x, y + 1) ? colours[2] : colours[1];
        } else if (touches(glyph, x, y)) {
          colour = colours[3];
        } else {
          continue;
        }
        rect(buffer, pose, left + x, top + y, left + x + 1, top + y + 1, colour);
      }
    }
  }

  private static boolean touches(String[] glyph, int x, int y) {
    // All eight neighbours are checked, so diagonal corners are outlined too.
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        if ((dx != 0 || dy != 0) && filled(glyph, x + dx, y + dy)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void rect(VertexConsumer buffer, PoseStack.Pose pose, int x0, int y0, int x1, int y1, int argb) {
    // Four corners of one pixel square in pose space, with z fixed at zero.
    buffer.addVertex(pose, x0, y1, 0.0f).setColor(argb).setLight(LIGHT);
    buffer.addVertex(pose, x1, y1, 0.0f).setColor(argb).setLight(LIGHT);
    buffer.addVertex(pose, x1, y0, 0.0f).setColor(argb).setLight(LIGHT);
    buffer.addVertex(pose, x0, y0, 0.0f).setColor(argb).setLight(LIGHT);
  }
}
