/*
 * Draws a translucent ghost of the tree the held tool would grow where the player is aiming.
 * submit first finds the tool in the main hand, then the off hand. It reads the tool's settings
 * and the player's facing, and gets the tree's outer faces from faces(). Those faces are cached
 * statically until any generation input changes. Each face whose cell lies inside the build height
 * on a replaceable block is then emitted as a shaded quad, placed relative to the camera.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.TreeShapes;
import net.mcreator.bleachcraft.block.furniture.TreeToolItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ghost of the tree the tool would grow at the targeted face - leaves included - drawn from the
 * same {@link TreeShapes} the growth uses and anchored at {@link TreeToolItem#base}.
 */
public final class TreePreview {
    /** Past this many faces the ghost is thinned. */
    private static final int MAX_FACES = 9000;

    /**
     * Opacity shared by every quad: 0x98 is 152, so alpha is 152/255, about 0.6.
     */
    private static final int ALPHA = 0x98;

    /** One visible side of one generated block, in local coordinates, with its block's map colour. */
    private record Face(int dx, int dy, int dz, Direction side, int rgb) {}

    /**
     * The last face list built, with the settings-and-direction key it was built for; faces()
     * reuses it while the key repeats.
     */
    private static String cachedKey = "";
    private static List<Face> cached = List.of();

    private TreePreview() {}

    /**
     * Returns false only when there is no player or level, or no tool in either hand. True means
     * the tool is held, even when nothing gets drawn because no block is targeted or no cell is
     * free.
     */
    public static boolean submit(SubmitNodeCollector collector, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return false;

        ItemStack stack = player.getMainHandItem().getItem() instanceof TreeToolItem
                ? player.getMainHandItem()
                : player.getOffhandItem().getItem() instanceof TreeToolItem
                        ? player.getOffhandItem() : null;
        if (stack == null) return false;
        // Holding the tool without aiming at a block still counts as handled, so the caller gets
        // true and nothing is drawn.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return true;
        }

        TreeToolItem.Settings s = TreeToolItem.settings(stack);
        Direction toward = TreeToolItem.toward(player);
        List<Face> faces = faces(s, toward);
        ClientLevel level = mc.level;
        // All face offsets are relative to this anchor, which is derived from the hit block and
        // the face that was hit.
        BlockPos base = TreeToolItem.base(level, hit.getBlockPos(), hit.getDirection());
        // keep only cells inside the build height whose block could be replaced
        HashSet<BlockPos> free = new HashSet<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Face f : faces) {
            int x = base.getX() + f.dx;
            int y = base.getY() + f.dy;
            int z = base.getZ() + f.dz;
            if (!level.isOutsideBuildHeight(pos.set(x, y, z)) && level.getBlockState(pos).canBeReplaced()) {
                // Stores the local offset, not the world position, so the render lambda can test
                // faces by their own dx, dy, dz.
                free.add(new BlockPos(f.dx, f.dy, f.dz));
            }
        }
        // nothing could be placed, so nothing is drawn
        if (free.isEmpty()) return true;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        pose.pushPose();
        // positions relative to the camera keep the float vertices precise
        pose.translate(base.getX() - camera.x, base.getY() - camera.y, base.getZ() - camera.z);
        // Each face becomes one quad of four position-and-colour vertices; unlike the line ghost,
        // no normal or width is set.
        collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, out) -> {
            // grown past each face so coplanar sides never race the depth buffer
            double e = 0.004;
            BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
            for (Face f : faces) {
                // The mutable position is reused for lookups, which works because block positions
                // compare by coordinates.
                if (!free.contains(cell.set(f.dx, f.dy, f.dz))) continue;
                double x0 = f.dx - e;
                double y0 = f.dy - e;
                double z0 = f.dz - e;
                double x1 = f.dx + 1 + e;
                double y1 = f.dy + 1 + e;
                double z1 = f.dz + 1 + e;
                double[][] v = switch (f.side) {
                    case DOWN -> new double[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
                    case UP -> new double[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                    case NORTH -> new double[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}};
                    case SOUTH -> new double[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
                    case WEST -> new double[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
                    case EAST -> new double[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}};
                };
                // Darkens each side by its direction. With rgb 0x80FF40 on a north face, red
                // becomes 128/255 * 0.8, about 0.40.
                float k = SHADE[f.side.ordinal()];
                float r = (f.rgb >> 16 & 0xFF) / 255f * k;
                float g = (f.rgb >> 8 & 0xFF) / 255f * k;
                float b = (f.rgb & 0xFF) / 255f * k;
                float a = ALPHA / 255f;
                for (int i = 0; i < 4; i++) {
                    out.addVertex(p, (float) v[i][0], (float) v[i][1], (float) v[i][2])
                            .setColor(r, g, b, a);
                }
            }
        });
        pose.popPose();
        return true;
    }

    private static List<Face> faces(TreeToolItem.Settings s, Direction toward) {
        // The key joins every input passed to generate, so any change to the settings or the
        // facing forces a rebuild.
        String key = s.species() + "/" + s.size() + "/" + s.seed() + "/" + s.lean() + "/" + toward;
        if (key.equals(cachedKey)) return cached;
        Map<BlockPos, BlockState> tree = TreeShapes.generate(s.speciesOf(), s.size(), s.seed(), s.lean(), toward);
        ArrayList<Face> out = new ArrayList<>();
        for (var e : tree.entrySet()) {
            BlockPos at = e.getKey();
            // a face is kept only where no generated block neighbours it
            @SuppressWarnings("deprecation")
            int rgb = e.getValue().getMapColor(Minecraft.getInstance().level, BlockPos.ZERO).col;
            for (Direction d : Direction.values()) {
                if (!tree.containsKey(at.relative(d))) out.add(new Face(at.getX(), at.getY(), at.getZ(), d, rgb));
            }
        }
        if (out.size() > MAX_FACES) {
            // thin uniformly rather than truncating, so the ghost keeps its silhouette
            int step = (out.size() + MAX_FACES - 1) / MAX_FACES;
            ArrayList<Face> thin = new ArrayList<>(MAX_FACES);
            for (int i = 0; i < out.size(); i += step) thin.add(out.get(i));
            out = thin;
        }
        cachedKey = key;
        cached = out;
        return out;
    }

    /**
     * Indexed by Direction ordinal, in the order DOWN, UP, NORTH, SOUTH, WEST, EAST. Tops stay
     * full brightness and bottoms are darkest.
     */
    private static final float[] SHADE = {0.55f, 1.0f, 0.8f, 0.8f, 0.7f, 0.7f};
}
