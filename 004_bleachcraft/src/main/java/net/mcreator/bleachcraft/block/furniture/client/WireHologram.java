package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.WireCurve;
import net.mcreator.bleachcraft.block.furniture.WireLinks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Architect's Tool wire preview: connector markers on the wire start, the links the current aim
 * would create (drawn as ribbons along the {@link WireCurve} curve), and the wire a removal would
 * take. Green = allowed, red = refused, amber = the link already exists. It only reads state.
 */
public final class WireHologram {

    /**
     * Colours are packed ARGB. 0xC0 in the top byte gives alpha 192/255 ≈ 0.75, so preview ribbons
     * are translucent.
     */
    private static final int GREEN = 0xC05CFF7A;
    private static final int RED = 0xC0FF5050;
    private static final int AMBER = 0xC0FFC050;
    private static final int BLUE = 0xE060B8FF; // connector markers

    /** Ribbon half-width. */
    private static final float HALF = 0.035f;

    /** Half-size of a connector marker cube. */
    private static final float CUBE = 0.07f;

    private WireHologram() {}

    /**
     * mc.player and mc.level are dereferenced unchecked, so this must only be called while a world
     * is loaded.
     */
    public static void submit(Minecraft mc, SubmitNodeCollector collector, PoseStack pose) {
        var player = mc.player;
        var level = mc.level;
        var stack = player.getMainHandItem();
        Vec3 camera = mc.gameRenderer.mainCamera().position();

        var start = ArchitectsToolItem.wireStart(level, stack);

        pose.pushPose();
        // Shifting by minus the camera position lets every later vertex be given in world
        // coordinates. The popPose below restores the caller's pose.
        pose.translate(-camera.x, -camera.y, -camera.z);
        collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, out) -> {
            if (start != null) {
                // Mark the start's connector; a non-auto bundle marks all of its connectors.
                boolean auto = ArchitectsToolItem.wireAuto(stack);
                var pts = WireLinks.connectorPoints(level, start.pos());
                if (start.bundle() && !auto) {
                    pts.values().forEach(c -> cube(p, out, c, BLUE));
                } else if (pts.get(start.c()) != null) {
                    cube(p, out, pts.get(start.c()), BLUE);
                } else if (!pts.isEmpty()) {
                    cube(p, out, pts.values().iterator().next(), BLUE);
                }
            }
            // The same plan the tool would commit on use draws its own curves.
            if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                // This is the same preview the tool commits, so a null plan or one without a wire
                // draws nothing here.
                var plan = ArchitectsToolItem.preview(level, player, stack, hit);
                if (plan != null && plan.wire() != null) draw(level, p, out, plan);
            }

            // Sneaking while not aiming at a block highlights the wire that would be removed.
            if (player.isShiftKeyDown() && (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK)) {
                removing(level, player, p, out);
            }
        });
        pose.popPose();
    }

    private static void draw(Level level, PoseStack.Pose p, VertexConsumer out, ArchitectsToolItem.Plan plan) {
        var wire = plan.wire();
        switch (plan.kind()) {
            case WIRE_START -> {
                var pts = WireLinks.connectorPoints(level, plan.pos());
                if (wire.bundle()) pts.values().forEach(c -> cube(p, out, c, BLUE));
                else if (pts.get(wire.connector()) != null) cube(p, out, pts.get(wire.connector()), BLUE);
                else if (wire.auto()) pts.values().forEach(c -> cube(p, out, c, BLUE));
            }
            case WIRE_LINK, WIRE_AUTO -> {
                // Every pair the commit would link: green when allowed, red when refused, amber when
                // the link already exists.
                for (var pr : wire.pairs()) {
                    var pa = WireLinks.connectorPoint(level, pr.a(), pr.c());
                    var pb = WireLinks.connectorPoint(level, pr.b(), pr.tc());
                    // A pair whose end has no connector point is skipped rather than drawn to a
                    // guessed position.
                    if (pa == null || pb == null) continue;
                    // EXISTS is tested before fine(), so an existing link shows amber whatever
                    // fine() returns for it.
                    int col = pr.status() == WireLinks.Result.EXISTS ? AMBER
                            : pr.status().fine() ? GREEN : RED;
                    // Draw from whichever end WireLinks says the curve starts at.
                    boolean draws = WireLinks.draws(pr.a(), pa, pr.b(), pb);
                    // Both ends are passed in WireLinks' order so the preview curve has the same
                    // shape as the placed wire.
                    curve(p, out, draws ? pa : pb, draws ? pb : pa,
                            WireCurve.kind(pr.c(), pr.tc()), col);
                }
                // An auto plan with an empty run shows a red cube 1.2 blocks above the block
                // centre.
                if (plan.kind() == ArchitectsToolItem.Kind.WIRE_AUTO && wire.run().isEmpty())
                    cube(p, out, Vec3.atCenterOf(plan.pos()).add(0, 1.2, 0), RED); // nothing to link
            }
            case WIRE_REMOVE -> curveOfPicked(level, p, out, wire.picked());
            default -> {}
        }
    }

    /** Highlights the wire under the player's view ray. */
    private static void removing(Level level, LocalPlayer player, PoseStack.Pose p, VertexConsumer out) {
        var picked = WireLinks.pick(level, player.getEyePosition(), player.getViewVector(1f), 24.0);
        if (picked != null) curveOfPicked(level, p, out, picked);
    }

    /** Draws the picked wire in red, slightly wider than a preview ribbon. */
    private static void curveOfPicked(Level level, PoseStack.Pose p, VertexConsumer out, WireLinks.Picked anchor) {
        var pts = WireLinks.curveOf(level, anchor.owner(), anchor.link(), true);
        if (pts == null) return;
        // A curve of n points gives n-1 segments, and one with fewer than two points draws
        // nothing.
        for (int i = 0; i + 1 < pts.length; i++)
            segment(p, out, pts[i], pts[i + 1], RED, HALF * 1.5f);
    }

    /** A curve as ribbon segments. */
    private static void curve(PoseStack.Pose p, VertexConsumer out, Vec3 a, Vec3 b, String kind, int color) {
        var pts = WireCurve.curve(a, b, kind);
        for (int i = 0; i + 1 < pts.length; i++)
            segment(p, out, pts[i], pts[i + 1], color, HALF);
    }

    /** One segment as two crossed ribbon quads, so it is visible from any angle. */
    private static void segment(PoseStack.Pose p, VertexConsumer out, Vec3 a, Vec3 b, int argb, float hw) {
        Vec3 dv = b.subtract(a);
        // A zero-length segment has no direction to normalize, so it is dropped.
        if (dv.lengthSqr() < 1e-10) return;
        dv = dv.normalize();
        // Horizontal width axis perpendicular to the direction; a vertical segment falls back to +X.
        Vec3 side = new Vec3(dv.z, 0, -dv.x);
        side = side.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : side.normalize();
        // Both inputs are unit and perpendicular, so the cross product is already unit length. The
        // normalize only absorbs rounding.
        Vec3 side2 = dv.cross(side).normalize(); // the perpendicular ribbon, crossed at 90
        ribbon(p, out, a, b, side, hw, argb);
        ribbon(p, out, a, b, side2, hw, argb);
    }

    /**
     * Vertices go around the quad's edge in order, as the quads render type takes each four as one
     * quad.
     */
    private static void ribbon(PoseStack.Pose p, VertexConsumer out, Vec3 a, Vec3 b, Vec3 w, float hw, int argb) {
        // One quad: a-w, a+w, b+w, b-w.
        vertex(p, out, a.subtract(w.scale(hw)), argb);
        vertex(p, out, a.add(w.scale(hw)), argb);
        vertex(p, out, b.add(w.scale(hw)), argb);
        vertex(p, out, b.subtract(w.scale(hw)), argb);
    }

    /** A small solid cube marking a connector. */
    private static void cube(PoseStack.Pose p, VertexConsumer out, Vec3 c, int argb) {
        double h = CUBE;
        // These are the eight cube corners, scaled by h = 0.07, so the cube is 0.14 blocks wide.
        // Each face lists four corner indices, which gives 24 vertices in all.
        double[][] v = {{-1,-1,-1},{1,-1,-1},{1,-1,1},{-1,-1,1},{-1,1,-1},{1,1,-1},{1,1,1},{-1,1,1}};
        int[][] faces = {{0,1,2,3},{4,7,6,5},{0,4,5,1},{3,2,6,7},{0,3,7,4},{1,5,6,2}};
        for (int[] f : faces)
            for (int i : f)
                vertex(p, out, c.add(v[i][0]*h, v[i][1]*h, v[i][2]*h), argb);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer out, Vec3 v, int argb) {
        // An unsigned shift is used for alpha so a top byte of 0xC0 gives 192 rather than a
        // negative number. The other channels are masked to one byte.
        float a = (argb >>> 24) / 255f, r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        out.addVertex(p, (float) v.x, (float) v.y, (float) v.z).setColor(r, g, b, a);
    }
}
