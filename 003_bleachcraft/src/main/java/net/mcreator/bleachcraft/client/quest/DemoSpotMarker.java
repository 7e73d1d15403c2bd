/*
 * On every tenth game tick, checks the tracked quest and its synced waypoint, and keeps at most
 * one ground-ring telegraph on the client. The ring is wanted only when the tracked quest is a
 * demo spot or a listed mission and the waypoint is in the current dimension. When it is not
 * wanted, the live ring is cancelled. When the spot moves or the ring ages past HOLD, the old ring
 * is cancelled and a new one laid. liveId, laidAt and x/y/z describe that one ring between ticks.
 */
package net.mcreator.bleachcraft.client.quest;

import java.util.Map;

import net.mcreator.bleachcraft.client.telegraph.GroundTelegraphClient;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.GroundTelegraphPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Lays a ground ring at the tracked quest's waypoint for the demo spots and the listed
 * missions. Purely client-side: it reads the synced quest and waypoint and grounds the
 * ring through the telegraph renderer.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DemoSpotMarker {
    /**
     * Id of the ring now shown, or 0 for none.
     */
    private static long liveId = 0;
    private static long laidAt = 0;
    private static int x, y, z;
    /**
     * Game ticks after which an unchanged ring is laid again.
     */
    private static final long HOLD = 400;

    private DemoSpotMarker() {}

    /** Ring radius for a quest's spot. */
    private static double radius(String id) {
        Double mission = MISSIONS.get(id);
        // A listed mission uses its mapped radius, for example 6.0 for "academy/retreat"; an id
        // ending in demo_hoho gets 4.0, and any other demo spot 1.8.
        return mission != null ? mission : id.endsWith("demo_hoho") ? 4.0 : 1.8;
    }

    /** Missions that get a ring, with their radius. */
    private static final Map<String, Double> MISSIONS = Map.of(
        "academy/retreat", 6.0,
        "academy/hold_the_line", 5.0,
        "quincy_trainee/hide", 5.0,
        "quincy_trainee/fight", 5.0);

    private static boolean marked(String id) {
        return id.contains("academy/demo_") || MISSIONS.containsKey(id);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving the world forgets the ring without sending a cancel.
            liveId = 0;
            return;
        }
        // Runs only on ticks divisible by 10.
        if (mc.level.getGameTime() % 10 != 0) return;
        QuestSyncPayload.Quest quest = QuestSyncPayload.clientView().trackedQuest();
        QuestWaypointPayload way = QuestWaypointPayload.clientView();
        boolean want = quest != null && marked(quest.id())
                && way.present()
                && way.dimension().equals(mc.level.dimension().identifier().toString());
        long now = mc.level.getGameTime();
        if (!want) {
            if (liveId != 0) {
                GroundTelegraphClient.accept(GroundTelegraphPayload.cancel(liveId));
                liveId = 0;
            }
            return;
        }
        // Re-lay only when the spot moved or the current ring is due for renewal.
        if (liveId != 0 && way.x() == x && way.y() == y && way.z() == z && now - laidAt < HOLD) {
            return;
        }
        // The old ring is cancelled before the new one is shown, so only one exists at a time.
        if (liveId != 0) GroundTelegraphClient.accept(GroundTelegraphPayload.cancel(liveId));
        x = way.x();
        y = way.y();
        z = way.z();
        laidAt = now;
        // The id comes from the tick; at tick 5000 it is -1,005,000.
        liveId = -(1_000_000L + now);
        TelegraphShape shape = TelegraphShape
                .circle(new Vec3(x + 0.5, y, z + 0.5), radius(quest.id()))
                .grounded(mc.level);
        // Demo hoho and listed missions are drawn RED; other demo spots are AMBER.
        GroundTelegraph.Tier tier = quest.id().endsWith("demo_hoho")
                || MISSIONS.containsKey(quest.id())
                        ? GroundTelegraph.Tier.RED
                        : GroundTelegraph.Tier.AMBER;
        GroundTelegraphClient.accept(GroundTelegraphPayload.show(liveId, -1, tier, shape, now, 0, 420));
    }
}
