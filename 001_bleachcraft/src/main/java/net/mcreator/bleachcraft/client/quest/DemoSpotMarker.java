package net.mcreator.bleachcraft.client.quest;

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
 * Lays a ground circle on the quest waypoint while an academy demo quest is
 * tracked.
 *
 * <p>The circle is a client-side {@link GroundTelegraph.Tier#AMBER} ground
 * telegraph centred on the {@link QuestWaypointPayload} position. It is laid
 * again when the waypoint moves or after {@link #HOLD} ticks, and cancelled as
 * soon as the demo quest or its waypoint is gone.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DemoSpotMarker {

	/** Ticks before the marker is laid again at the same spot. */
	private static final long HOLD = 400L;

	/**
	 * 0 means no marker is shown; client marker ids are always negative and non-zero.
	 */
	private static long liveId;
	private static long laidAt;
	private static int x, y, z;

	private DemoSpotMarker() {
	}

	private static double radius(String questId) {
		// The Hoho demo gets a wider circle than the other demos.
		return questId.endsWith("demo_hoho") ? 4.0 : 1.8;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			// No level: forget the marker.
			liveId = 0;
			return;
		}
		// The marker is re-evaluated only every 10 game ticks.
		if (mc.level.getGameTime() % 10 != 0) {
			return;
		}
		QuestSyncPayload.Quest quest = QuestSyncPayload.clientView().trackedQuest();
		QuestWaypointPayload way = QuestWaypointPayload.clientView();

		// Shown only for a tracked academy demo quest whose waypoint lies in the player's current
		// dimension.
		boolean want = quest != null && quest.id().contains("academy/demo_")
				&& way.present() && way.dimension().equals(mc.level.dimension().identifier().toString());

		long now = mc.level.getGameTime();
		if (!want) {
			if (liveId != 0) {
				GroundTelegraphClient.accept(GroundTelegraphPayload.cancel(liveId));
				liveId = 0;
			}
			return;
		}
		// The marker stays as it is while the waypoint is unchanged and fewer than HOLD ticks have
		// passed since it was laid.
		if (liveId != 0 && way.x() == x && way.y() == y && way.z() == z && now - laidAt < HOLD) {
			return;
		}
		// The waypoint moved or the marker is due again — replace it.
		if (liveId != 0) {
			// The old marker is cancelled before the new one is laid, so two circles never
			// overlap.
			GroundTelegraphClient.accept(GroundTelegraphPayload.cancel(liveId));
		}
		x = way.x();
		y = way.y();
		z = way.z();
		laidAt = now;
		// Tied to the game time it was laid, so each marker gets a new id; e.g. laid at tick 5000
		// it gets -1005000.
		liveId = -(1_000_000L + now); // negative client-side id for the local marker
		// Circle on the waypoint block, snapped to the ground.
		TelegraphShape shape = TelegraphShape.circle(
				new Vec3(x + 0.5, y, z + 0.5), radius(quest.id())).grounded(mc.level);
		GroundTelegraphClient.accept(GroundTelegraphPayload.show(
				liveId, -1, GroundTelegraph.Tier.AMBER, shape, now, 0, 420));
	}
}
