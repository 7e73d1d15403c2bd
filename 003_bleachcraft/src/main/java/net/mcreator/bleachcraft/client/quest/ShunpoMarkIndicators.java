/*
 * On every tenth game tick, collects the unfinished marks of each ACTIVE shunpo course quest and
 * keeps one ground-ring telegraph for each. A mark counts only if the synced story state has a
 * marker for it in the current dimension. LIVE maps each marker key to its ring. Rings whose mark
 * is no longer wanted, or which have reached HOLD ticks, are cancelled and removed first. Then
 * every wanted key without a ring gets a new one, so an aged ring is laid again in the same pass.
 */
package net.mcreator.bleachcraft.client.quest;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.telegraph.GroundTelegraphClient;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.GroundTelegraphPayload;
import net.mcreator.bleachcraft.story.core.StoryStatePayload;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Ground rings at the unfinished marks of the active shunpo courses. The client lays them
 * as its own telegraphs from its synced copy of the quests and story markers.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ShunpoMarkIndicators {

    /**
     * Mark i (0-based) of a course uses the key marker + (i + 1), for example "academy.hoho_1".
     */
    private record Course(String quest, String marker) {}

    private static final Course[] COURSES = {
        new Course("academy/hoho", "academy.hoho_"),
        new Course("quincy_trainee/hirenkyaku", "quincy_trainee.course_"),
    };
    /**
     * Only the first four quest lines are treated as marks.
     */
    private static final int MARKS = 4;
    private static final double RADIUS = 3.0;
    private static final long HOLD = 400;

    private record Laid(long id, long at) {}

    /**
     * Marker key to the ring's id and the tick it was laid.
     */
    private static final Map<String, Laid> LIVE = new HashMap<>();
    /**
     * Counts down from -2,000,000, so each new ring takes a new id.
     */
    private static long nextId = -2_000_000;

    private ShunpoMarkIndicators() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving the world drops the records without sending cancels.
            LIVE.clear();
            return;
        }
        long now = mc.level.getGameTime();
        if (now % 10 != 0) return;
        String dimension = mc.level.dimension().identifier().toString();

        Map<String, QuestMarkers.Marker> want = new HashMap<>();
        for (Course course : COURSES) {
            QuestSyncPayload.Quest quest = find(course.quest());
            if (quest == null || !"ACTIVE".equals(quest.state())) continue;
            // Quest line i stands for mark i + 1; finished lines and marks with no marker in this
            // dimension are left out.
            for (int i = 0; i < MARKS && i < quest.lines().size(); i++) {
                if (quest.lines().get(i).done()) continue;
                QuestMarkers.Marker marker = QuestMarkers.get(
                    StoryStatePayload.clientView(),
                    course.marker() + (i + 1));
                if (marker != null && marker.dimension().equals(dimension)) {
                    want.put(course.marker() + (i + 1), marker);
                }
            }
        }

        LIVE.entrySet().removeIf(entry -> {
            // A ring goes when its mark is no longer wanted or it has lived HOLD ticks; its
            // telegraph is cancelled before the entry is removed.
            boolean gone = !want.containsKey(entry.getKey()) || now - entry.getValue().at() >= HOLD;
            if (gone) GroundTelegraphClient.accept(GroundTelegraphPayload
                .cancel(entry.getValue().id()));
            return gone;
        });
        for (var entry : want.entrySet()) {
            // Keys that still have a ring are left alone; this includes keys just removed above,
            // which get a fresh ring here.
            if (LIVE.containsKey(entry.getKey())) continue;
            QuestMarkers.Marker m = entry.getValue();
            long id = nextId--;
            TelegraphShape shape = TelegraphShape
                .circle(new Vec3(m.x() + 0.5, m.y(), m.z() + 0.5), RADIUS)
                .grounded(mc.level);
            GroundTelegraphClient.accept(GroundTelegraphPayload.show(
                id, -1, GroundTelegraph.Tier.RED,
                shape, now, 0, 420));
            LIVE.put(entry.getKey(), new Laid(id, now));
        }
    }

    /**
     * Linear search of the synced quests; returns null when the id is absent.
     */
    private static QuestSyncPayload.Quest find(String id) {
        for (QuestSyncPayload.Quest quest : QuestSyncPayload.clientView().quests()) {
            if (quest.id().equals(id)) return quest;
        }
        return null;
    }
}
