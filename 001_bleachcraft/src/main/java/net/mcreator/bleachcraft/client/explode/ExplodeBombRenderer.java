/*
 * Draws a bomb entity by posing the explosion VFX model on every render. extractRenderState keeps
 * one VFX object per bomb in a weak map. It picks the form clip for the first 0.25 s and the
 * looping idle clip after that, and sets a uniform scale from the bomb's source. It then collects
 * the render submissions through ExplodeModels.fill. When batching is enabled, it also passes LIT
 * to fill and adds a bomb core to ExplodeVfxBatch. submit replays the collected submissions, then
 * calls the base renderer.
 */
package net.mcreator.bleachcraft.client.explode;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector3f;

/**
 * Renders an Explode Kit bomb as a GeckoLib-animated VFX model: the form clip plays for the
 * bomb's first quarter second, then the idle clip loops. The scale depends on the bomb's source.
 */
public final class ExplodeBombRenderer
		extends EntityRenderer<ExplodeReishiBombEntity, ExplodeBombRenderer.State> {

	/** One VFX object per bomb, released once the entity is no longer referenced. */
	private static final Map<ExplodeReishiBombEntity, GintoVfxObject> OBJECTS = new WeakHashMap<>();

	public ExplodeBombRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Bombs cast no shadow.
		this.shadowRadius = 0f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(ExplodeReishiBombEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);

		// A fresh list each time, so submit never replays last frame's passes. It stays empty
		// outside a client level.
		state.layers = new ArrayList<>();

		if (!(entity.level() instanceof ClientLevel level))
			return;

		GintoVfxObject object = OBJECTS.computeIfAbsent(entity, e -> new GintoVfxObject());

		// Ticks run at 20 per second. For example, tick 4 with partial 0.5 gives 0.225 s, still
		// forming, while tick 5 gives 0.25 s and switches to idle.
		double seconds = (entity.tickCount + partialTick) / 20d;
		boolean forming = seconds < 0.25d;

		// Source 0 uses base 3.0; every other source uses 2.5.
		boolean kick = entity.source() == 0;
		float scale = (float) (kick
				? (ExplodeKitMath.bombScale(3.0, 1.0 / 3.0))
				: (ExplodeKitMath.bombScale(2.5, 1.0 / 3.0)));

		String clip = forming ? "explode_bomb_form" : "explode_bomb_idle";
		// Idle time starts from zero at the switch.
		double time = forming ? seconds : seconds - 0.25d;

		boolean batchBody = ExplodeVfxBatch.enabled();

		ExplodeModels.fill(state.layers, ExplodeModels.BOMB, object,
				ExplodeModels.here(clip, time, !forming, new Vector3f(scale, scale, scale), ExplodeModels.bomb(level, entity.ownerEntityId()),
				  state.distanceToCameraSq),
				partialTick, batchBody ? GeckoMaterialLayers.Mode.LIT : null);

		// The batch core gets 0.25 as the clip length while forming, without looping, and 0.5 with
		// looping once idle.
		if (batchBody)
			ExplodeVfxBatch.addBombCore(clip, forming ? 0.25 : 0.5, !forming, time,
			  entity.getPosition(partialTick), scale,
			  ExplodeModels.palette(level, entity.ownerEntityId()));
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		// Null only if submit runs without a prior extraction.
		if (state.layers != null)
			for (ExplodeModels.Submission submission : state.layers)
				submission.renderer().performRenderPass(submission.state(), poseStack, collector, camera);

		super.submit(state, poseStack, collector, camera);
	}

	public static final class State extends EntityRenderState {
		List<ExplodeModels.Submission> layers;
	}
}
