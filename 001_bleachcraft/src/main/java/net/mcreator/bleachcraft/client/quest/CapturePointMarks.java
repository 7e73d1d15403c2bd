package net.mcreator.bleachcraft.client.quest;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.npc.QuestMarkRenderer;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The Garganta's world marker — the {@link QuestMarkRenderer} quest-offer
 * mark, drawn bobbing above the entity flagged with {@link #MARKED}.
 */
public final class CapturePointMarks {

	/** Render-state flag for the entity that gets the mark. */
	public static final DataTicket<Boolean> MARKED = DataTickets.create(
			"bleachcraft_capture_garganta_mark", Boolean.class);

	/**
	 * Height of the mark above the entity's origin, in blocks.
	 */
	private static final float LIFT = 3.4f;
	/**
	 * Bob amplitude in blocks; with the 0.1 rate per tick the mark bobs about every 63 ticks.
	 */
	private static final float BOB = 0.06f;

	private CapturePointMarks() {
	}

	/** Whether the entity is the Garganta waiting to be inspected. */
	public static boolean marks(Entity entity) {
		CapturePointPayload view = CapturePointPayload.clientView();
		// True for only one entity, and only during the GARGANTA phase; once the phase moves on
		// the mark is gone.
		return view.phase() == CapturePointPayload.Phase.GARGANTA && view.gargantaId() == entity.getId();
	}

	public static void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
			CameraRenderState camera) {
		// Only GeckoLib render states can carry the MARKED flag; a missing flag reads as false.
		if (!(state instanceof GeoRenderState geo) || !geo.getOrDefaultGeckolibData(MARKED, false)) {
			return;
		}
		float bob = Mth.sin(state.ageInTicks * 0.1f) * BOB;
		// Reuses the quest offer's mark.
		QuestMarkRenderer.submit(QuestNpcMarkers.Mark.OFFER, LIFT + bob, poseStack, collector, camera);
	}
}
