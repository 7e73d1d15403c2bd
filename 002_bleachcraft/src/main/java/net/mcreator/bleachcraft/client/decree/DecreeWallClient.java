/*
 * Draws a floating offer mark above the decree wall each frame that custom geometry is submitted,
 * and stores whether it drew one in a flag that marking() returns. The mark needs the Hueco Mundo
 * dimension, a camera within VIEW of the wall, an Arrancar player, an unread open Hollow contract
 * and a live block display at the wall. Read state is a set of contract ids, filled while the
 * decree screen is open and cleared, with the flag, on logout.
 */
package net.mcreator.bleachcraft.client.decree;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.client.npc.QuestMarkRenderer;
import net.mcreator.bleachcraft.story.lasnoches.DecreeWall;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesSpots;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DecreeWallClient {
    /**
     * Compared against squared camera distance, so 96 becomes 9216.
     */
    static final double VIEW = 96;
    static final float SCALE = 2f;
    private static final float BOB = 0.08f;

    private static final Set<String> READ = new HashSet<>();
    /**
     * Written by submit each frame; volatile so readers through marking() see the latest value.
     */
    private static volatile boolean marking;

    private DecreeWallClient() {
    }

    public static void open() {
        if (Minecraft.getInstance().player == null) return;
        DecreeScreen.open();
    }

    public static boolean marking() {
        return marking;
    }

    /**
     * The same quest under another key gives a different id, so it counts as unread again.
     */
    private static String id(OrderBoardPayload.Entry e) {
        return e.key() + "|" + e.questId();
    }

    /** Is there a Hollow contract the player has not opened the wall for yet? */
    static boolean unread() {
        for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
            // Accepted contracts never count, whether read or not.
            if ("hollow".equals(e.faction()) && !e.accepted() && !READ.contains(id(e))) return true;
        }
        return false;
    }

    /** Marks every open Hollow contract currently in view as read. */
    static void read() {
        for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
            if ("hollow".equals(e.faction()) && !e.accepted()) READ.add(id(e));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        READ.clear();
        marking = false;
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            marking = false;
            return;
        }
        // An open decree screen counts as reading the wall.
        if (mc.gui.screen() instanceof DecreeScreen) read();
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vec3 at = DecreeWall.markAt(LasNochesSpots.DECREE_WALL);
        boolean show = camera != null
                && BleachDimensions.HUECO_MUNDO.equals(mc.level.dimension())
                && LasNochesSpots.present()
                && camera.pos.distanceToSqr(at) <= VIEW * VIEW
                && DecreeOrdersClient.localIsArrancar()
                && unread()
                && wallStands(mc);
        marking = show;
        if (!show) return;

        // Sine of game time plus partial tick, times 0.1, gives a period of about 62.8 ticks; the
        // amplitude is BOB, 0.08 blocks.
        float bob = Mth.sin((mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
                * 0.1f) * BOB;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The pose is relative to the camera, so the camera position is subtracted.
        pose.translate(at.x - camera.pos.x, at.y + bob - camera.pos.y, at.z - camera.pos.z);
        pose.scale(SCALE, SCALE, SCALE);
        QuestMarkRenderer.submit(QuestNpcMarkers.Mark.OFFER, 0f, pose, event.getSubmitNodeCollector(), camera);
        pose.popPose();
    }

    /** Only mark a wall that is still standing there to be read. */
    private static boolean wallStands(Minecraft mc) {
        // A one-block box grown by 0.25 on each side, 1.5 blocks wide, catches a display standing
        // on that block.
        AABB box = new AABB(LasNochesSpots.DECREE_WALL.pos()).inflate(0.25);
        return !mc.level.getEntitiesOfClass(Display.BlockDisplay.class, box,
                e -> e.isAlive()).isEmpty();
    }
}
