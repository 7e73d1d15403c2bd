package net.mcreator.bleachcraft.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The flat, camera-facing pixel marks over a quest NPC's head: a bright top edge, a fill, a
 * darker bottom edge, and a translucent outline around the glyph.
 */
public final class QuestMarkRenderer {
    /** World size of one glyph cell. */
    private static final float PIXEL = 0.055F;
    /** Full-bright lightmap so the marks read in the dark. */
    private static final int LIGHT = 15728880;

    private static final String[] EXCLAMATION = {
            "##", "##", "##", "##", "##",
            "##", "..", "##", "##"
    };
    private static final String[] QUESTION = {
            ".####.", "##..##", "....##", "...##.", "..##..", "..##..", "......", "..##..", "..##.."
    };

    /** {top edge, fill, bottom edge, outline} ARGB for the offer and next tones. */
    private static final int[] OFFER = {0xFFFFE08A, 0xFFF5B82E, 0xFFC07F14, 0xE63A2508};
    private static final int[] NEXT = {0xFFB4F5A8, 0xFF4FD65E, 0xFF2C9A3C, 0xE60E2A12};

    private QuestMarkRenderer() {}

    public static void submit(
            QuestNpcMarkers.Mark mark,
            float height,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        // NEXT shows the question mark in green tones; every other mark shows the exclamation in
        // the offer tones.
        String[] glyph = mark == QuestNpcMarkers.Mark.NEXT ? QUESTION : EXCLAMATION;
        int[] colours = mark == QuestNpcMarkers.Mark.NEXT ? NEXT : OFFER;

        poseStack.pushPose();
        poseStack.translate(0, height, 0);
        // Turning by the camera orientation keeps the flat mark facing the viewer from any angle.
        poseStack.mulPose(camera.orientation);
        // Scales one glyph cell to PIXEL world units; Y is negated so glyph rows counted downward
        // draw downward on screen.
        poseStack.scale(PIXEL, -PIXEL, PIXEL);
        collector.submitCustomGeometry(poseStack, RenderTypes.textBackground(),
                (pose, buffer) -> glyph(pose, buffer, glyph, colours));
        poseStack.popPose();
    }

    /** True for a solid glyph cell; anything outside the row bounds reads as empty. */
    private static boolean filled(String[] glyph, int x, int y) {
        return y >= 0 && y < glyph.length && x >= 0 && x < glyph[y].length()
                && glyph[y].charAt(x) == '#';
    }

    private static void glyph(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            String[] glyph,
            int[] colours
    ) {
        // Width comes from the first row only; filled() bounds each row by its own length, so a
        // shorter row reads as empty past its end.
        int width = glyph[0].length();
        // Centres the glyph on the head: a width of 6 gives left -3, so cells span -3 to 3; the
        // two-wide exclamation spans -1 to 1.
        int left = -width / 2;
        // The glyph sits wholly above the anchor point: its last row ends at y 0, and the negative
        // Y scale in submit flips it upright.
        int top = -glyph.length;

        // The loop runs one cell past each edge so the outline ring around the glyph is drawn too;
        // rows -1 and glyph.length hold only outline cells.
        for (int y = -1; y <= glyph.length; y++) {
            for (int x = -1; x <= width; x++) {
                int argb;
                if (filled(glyph, x, y)) {
                    // A solid cell with nothing solid above takes the top edge colour, one with
                    // nothing below the bottom edge, and the rest the fill; a one-cell-tall run
                    // reads as top edge because that test comes first.
                    argb = !filled(glyph, x, y - 1) ? colours[0]
                            : !filled(glyph, x, y + 1) ? colours[2] : colours[1];
                } else if (touches(glyph, x, y)) {
                    argb = colours[3];
                } else {
                    continue;
                }
                rect(buffer, pose, left + x, top + y, left + x + 1, top + y + 1, argb);
            }
        }
    }

    /** True when any of the 8 neighbours is solid, i.e. this empty cell belongs to the outline. */
    private static boolean touches(String[] glyph, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The cell itself is skipped so only its neighbours decide whether it borders the
                // glyph.
                if (dx == 0 && dy == 0) continue;
                if (filled(glyph, x + dx, y + dy)) return true;
            }
        }
        return false;
    }

    private static void rect(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            int x0,
            int y0,
            int x1,
            int y1,
            int argb
    ) {
        // Vertices go in quad order, corner by corner around the cell, each with the same colour
        // and full-bright light.
        buffer.addVertex(pose, x0, y1, 0).setColor(argb).setLight(LIGHT);
        buffer.addVertex(pose, x1, y1, 0).setColor(argb).setLight(LIGHT);
        buffer.addVertex(pose, x1, y0, 0).setColor(argb).setLight(LIGHT);
        buffer.addVertex(pose, x0, y0, 0).setColor(argb).setLight(LIGHT);
    }
}
