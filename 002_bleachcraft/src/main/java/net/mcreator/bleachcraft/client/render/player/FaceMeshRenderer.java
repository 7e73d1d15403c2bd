/*
 * Turns parsed face meshes into custom-geometry submissions in four passes: face at order 22,
 * shaded eyes at 24, markings at 26 and emissive irises at 28. Each pass goes through submit,
 * which hands the same renderer to LostSoulLook when the look is faded and otherwise submits it
 * straight to the collector. Every face list is baked once into flattened vertex floats and
 * per-face tint kinds, kept in a shared identity-keyed cache, and drawing replays those floats
 * with a tint chosen per kind. For ordinary owned world NPCs with a retained switch on, an eye
 * pass submits a RetainedFaceBridge.Marker record whose render method is the CPU path; it also
 * supplies cached geometry and per-draw instance data.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.compat.IrisImmediateVertexCompat;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Draws parsed face meshes with the white-mask plus tint-part model. */
final class FaceMeshRenderer {
	/**
	 * Opaque white: the untinted colour for white-mask faces and the default colour handed to
	 * eyeColor by color().
	 */
	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * Light value used in place of the caller's light for every emissive iris draw and every
	 * FaceDraw replay.
	 */
	private static final int FULL_BRIGHT = 15728880;

	private FaceMeshRenderer() {
	}

	static boolean isIris(String group) {
		return FaceMeshParts.isIris(group);
	}

	/**
	 * Resolves a group's colour through the same eyeColor call that baking uses, with an empty
	 * lane and WHITE as the last argument.
	 */
	static int color(String group, int hair, int eyes) {
		return FaceMeshTint.eyeColor("", group, hair, eyes, WHITE);
	}

	/**
	 * Convenience overload that treats the mesh as not an owned world NPC, so both eye passes use
	 * the immediate lambdas.
	 */
	static void submitEyes(
			FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector collector,
			int hair, int eyes, int reiatsu, float offset, int light, int overlay, float conversion) {
		submitEyes(mesh, stack, collector, hair, eyes, reiatsu, offset, light, overlay, conversion, false);
	}

	/**
	 * Overload without an entity id; the null UUID is passed on to the pairing and audit calls.
	 */
	static void submitEyes(
			FaceMeshResources.LoadedMesh mesh,
			PoseStack stack,
			SubmitNodeCollector collector,
			int hair,
			int eyes,
			int reiatsu,
			float offset,
			int light,
			int overlay,
			float conversion,
			boolean ownedWorldNpc) {
		submitEyes(
				mesh, stack, collector, hair, eyes, reiatsu, offset,
				light, overlay, conversion, ownedWorldNpc, null);
	}

	static void submitEyes(
			FaceMeshResources.LoadedMesh mesh,
			PoseStack stack,
			SubmitNodeCollector collector,
			int hair,
			int eyes,
			int reiatsu,
			float offset,
			int light,
			int overlay,
			float conversion,
			boolean ownedWorldNpc,
			UUID entity) {
		// The shaded pass uses cutout-cull with the caller's light; the emissive pass uses its own
		// material and always draws at FULL_BRIGHT.
		final RenderType shadedMaterial = RenderTypes.entityCutoutCull(mesh.texture());
		RenderType emissiveMaterial = FaceMeshMaterials.emissive(mesh.texture());
		// False whenever the look is faded, so faded conversions never get a retained record and
		// always draw through the lambdas.
		boolean ordinaryOwnedWorldNpc = ownedWorldNpc && !LostSoulLook.faded(conversion);
		// Shaded eyes switch to a RetainedEyes record only when RetainedFaceAudit.ENABLED is set;
		// the emissive pass below checks the EMISSIVE material switch instead.
		submit(collector, 24, stack, mesh.texture(), shadedMaterial,
				LostSoulLook.colour(mesh.texture()), conversion,
				ordinaryOwnedWorldNpc && RetainedFaceAudit.ENABLED
				? new RetainedEyes(mesh, entity, shadedMaterial, hair, eyes, reiatsu,
						offset, light, overlay)
				: (pose, consumer) -> drawEyes(mesh, false, ordinaryOwnedWorldNpc,
						entity, shadedMaterial, pose, consumer, hair, eyes,
						reiatsu, offset, light, overlay));
		submit(collector, 28, stack, mesh.texture(), emissiveMaterial,
				RenderTypes.entityTranslucentEmissive(mesh.texture()), conversion,
				ordinaryOwnedWorldNpc && RetainedFaceOffMaterial.EMISSIVE.enabled()
				? new RetainedEmissiveEyes(mesh, entity, emissiveMaterial, hair, eyes,
						reiatsu, offset, overlay)
				: (pose, consumer) -> drawEyes(mesh, true, ordinaryOwnedWorldNpc,
						entity, emissiveMaterial, pose, consumer, hair, eyes,
						reiatsu, offset, FULL_BRIGHT, overlay));
	}

	/**
	 * Draws either the original eye faces or the paired plan's faces and returns the vertex count,
	 * four per face drawn. Emissive draws use the irises list and the emissive plan; shaded draws
	 * use shadedEyes and the shaded plan.
	 */
	private static int drawEyes(FaceMeshResources.LoadedMesh mesh, boolean emissive,
			boolean ordinaryWorldNpc, UUID entityId, RenderType renderType,
			PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
			int hair, int eyes, int reiatsu, float offset, int light, int overlay) {
		List<FaceObjMesh.Face> original = emissive
				? mesh.parts().irises() : mesh.parts().shadedEyes();
		Optional<EyePairTopology.Plan> candidate = emissive ? mesh.eyePlans().emissive() : mesh.eyePlans().shaded();
		EyePairTopology.Plan plan = candidate.orElse(null);
		// Reference equality confirms the plan was built from this exact part list, so a plan left
		// over from an older list is never used.
		boolean published = plan != null && plan.original() == original
				&& FaceMeshResources.pairingCurrent(mesh);
		boolean live = published
				&& FaceEyePairingCompat.admit(
						ordinaryWorldNpc, emissive, mesh.texture(), renderType,
						pose, consumer);
		List<FaceObjMesh.Face> faces = live ? plan.paired() : original;
		draw(faces, mesh.name(), pose, consumer,
				hair, eyes, reiatsu, offset, light, overlay);
		// Live draws report pairCount × 4 paired vertices. Fallback draws are reported only for
		// ordinary world NPCs.
		if (live) {
			FaceEyePairingCompat.emitted(entityId, emissive, plan.pairCount() * 4);
		} else if (ordinaryWorldNpc) {
			FaceEyePairingCompat.originalEmitted(entityId, emissive);
		}
		// Counts the list actually drawn, e.g. 6 paired faces give 24 even when the original list
		// is longer.
		int vertices = faces.size() * 4;
		// QA counters for emissive CPU draws, split by whether CPU replay is active at this
		// moment.
		if (emissive && ordinaryWorldNpc && RetainedFaceAudit.QA) {
			boolean replay = RetainedFaceCore.cpuReplayActive();
			RetainedFaceAudit.add(replay
					? RetainedFaceAudit.Counter.EMISSIVE_CPU_REPLAY_DRAWS
					: RetainedFaceAudit.Counter.EMISSIVE_CPU_ORIGINAL_DRAWS, 1L);
			RetainedFaceAudit.add(replay
					? RetainedFaceAudit.Counter.EMISSIVE_CPU_REPLAY_VERTICES
					: RetainedFaceAudit.Counter.EMISSIVE_CPU_ORIGINAL_VERTICES, vertices);
		}
		// Per-actor QA probe: builds an Instance with white −1 and ids from the active backend, or
		// zeros when there is none. It labels the draw "replay" first, otherwise "original_shadow"
		// or "original_normal" by the backend's shadow pass.
		if (vertices > 0 && ordinaryWorldNpc && RetainedFaceAudit.QA) {
			short white = -1;
			if (RetainedFaceAudit.actorConfigured(entityId)) {
				var active = RetainedFaceBridge.backend();
				RetainedFaceBridge.Instance probe = new RetainedFaceBridge.Instance(
						pose, offset, white, hair, eyes, reiatsu, light, overlay,
						RetainedFaceAudit.ids(entityId, active == null
								? new RetainedFaceBridge.Ids(0, 0, 0) : active.currentIds()));
				boolean shadow = active != null && active.isShadowPass();
				RetainedFaceAudit.actorMaterialDraw(entityId,
						emissive ? RetainedFaceAudit.EyeMaterial.EMISSIVE
								: RetainedFaceAudit.EyeMaterial.SHADED,
						probe, RetainedFaceCore.cpuReplayActive() ? "replay"
								: shadow ? "original_shadow" : "original_normal");
			}
		}
		return vertices;
	}

	/**
	 * Retained description of the iris pass. maxVertices counts the full iris list. The resource
	 * stays current only while the emissive switch is on, the snapshot still maps the mesh's name
	 * to this same mesh, and eye-pair generation is ready.
	 */
	record RetainedEmissiveEyes(
			FaceMeshResources.LoadedMesh mesh,
			UUID qaActor,
			RenderType material,
			int hair,
			int eyes,
			int reiatsu,
			float offset,
			int overlay) implements RetainedFaceBridge.Marker {
		@Override
		public int maxVertices() {
			return mesh.parts().irises().size() * 4;
		}

		@Override
		public boolean resourceCurrent() {
			return RetainedFaceOffMaterial.EMISSIVE.enabled()
					&& FaceMeshResources.snapshot().get(mesh.name()) == mesh
					&& FaceMeshResources.eyePairGenerationReady();
		}

		/**
		 * Makes the same paired-or-original choice as drawEyes, always as an ordinary emissive
		 * NPC. Returning the cached Geometry of the baked list means the same list yields the same
		 * object each time.
		 */
		@Override
		public RetainedFaceBridge.Geometry geometry(
				PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer probe) {
			var original = mesh.parts().irises();
			EyePairTopology.Plan plan = mesh.eyePlans().emissive().orElse(null);
			boolean published = plan != null && plan.original() == original
					&& FaceMeshResources.pairingCurrent(mesh);
			boolean live = published && FaceEyePairingCompat.admit(
					true, true, mesh.texture(), material, pose, probe);
			return baked(live ? plan.paired() : original, mesh.name()).geometry();
		}

		/**
		 * When the audit hands back a different Instance, it is rebuilt with every observed field
		 * except light, which is forced back to FULL_BRIGHT.
		 */
		@Override
		public RetainedFaceBridge.Instance instance(
				PoseStack.Pose pose, RetainedFaceBridge.Ids ids) {
			var original = new RetainedFaceBridge.Instance(
					pose, offset, (short) -1, hair, eyes, reiatsu,
					FULL_BRIGHT, overlay,
					RetainedFaceAudit.ids(qaActor, ids));
			RetainedFaceBridge.Instance observed = RetainedFaceAudit.instance(
					qaActor, original);
			if (observed == original) {
				return original;
			}
			return new RetainedFaceBridge.Instance(
					observed.pose(), observed.eyeOffset(), observed.white(),
					observed.hair(), observed.eyes(), observed.reiatsu(),
					FULL_BRIGHT, observed.overlay(), observed.ids(),
					observed.normalPolicyKnown(), observed.trustedNormals());
		}

		/**
		 * Paired geometry is recognised by reference against the baked paired list's Geometry.
		 * This works because baking caches by list identity and each Baked keeps one Geometry. It
		 * then counts one retained draw and its vertices.
		 */
		@Override
		public void retainedEmitted(RetainedFaceBridge.Geometry geometry) {
			EyePairTopology.Plan plan = mesh.eyePlans().emissive().orElse(null);
			boolean paired = plan != null
					&& geometry == baked(plan.paired(), mesh.name()).geometry();
			if (paired) {
				FaceEyePairingCompat.emitted(qaActor, true, plan.pairCount() * 4);
			} else {
				FaceEyePairingCompat.originalEmitted(qaActor, true);
			}
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.EMISSIVE_RETAINED_DRAWS, 1L);
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.EMISSIVE_RETAINED_VERTICES,
					geometry.vertexCount());
		}

		/**
		 * CPU fallback. For a QA-configured actor it draws with the audited hair, eyes, reiatsu
		 * and overlay, taken from an instance built with zero ids. Light stays FULL_BRIGHT.
		 */
		@Override
		public void render(PoseStack.Pose pose,
				com.mojang.blaze3d.vertex.VertexConsumer consumer) {
			RetainedFaceBridge.Instance qa = RetainedFaceAudit.QA
					&& RetainedFaceAudit.actorConfigured(qaActor)
					? instance(pose, new RetainedFaceBridge.Ids(0, 0, 0)) : null;
			drawEyes(mesh, true, true, qaActor, material, pose, consumer,
					qa == null ? hair : qa.hair(),
					qa == null ? eyes : qa.eyes(),
					qa == null ? reiatsu : qa.reiatsu(), offset,
					FULL_BRIGHT,
					qa == null ? overlay : qa.overlay());
		}
	}

	/**
	 * Shaded counterpart of RetainedEmissiveEyes. resourceCurrent checks no material switch, and
	 * instance keeps the caller's light and returns the audit result unchanged.
	 */
	private record RetainedEyes(FaceMeshResources.LoadedMesh mesh, UUID qaActor,
			RenderType material, int hair, int eyes, int reiatsu, float offset,
			int light, int overlay) implements RetainedFaceBridge.Marker {
		@Override
		public int maxVertices() {
			return mesh.parts().shadedEyes().size() * 4;
		}

		@Override
		public boolean resourceCurrent() {
			return FaceMeshResources.snapshot().get(mesh.name()) == mesh
					&& FaceMeshResources.eyePairGenerationReady();
		}

		@Override
		public RetainedFaceBridge.Geometry geometry(
				PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer probe) {
			var original = mesh.parts().shadedEyes();
			EyePairTopology.Plan plan = mesh.eyePlans().shaded().orElse(null);
			boolean published = plan != null && plan.original() == original
					&& FaceMeshResources.pairingCurrent(mesh);
			boolean live = published && FaceEyePairingCompat.admit(
					true, false, mesh.texture(), material, pose, probe);
			return baked(live ? plan.paired() : original, mesh.name()).geometry();
		}

		@Override
		public RetainedFaceBridge.Instance instance(
				PoseStack.Pose pose, RetainedFaceBridge.Ids ids) {
			return RetainedFaceAudit.instance(qaActor, new RetainedFaceBridge.Instance(
					pose, offset, (short) -1, hair, eyes, reiatsu, light, overlay,
					RetainedFaceAudit.ids(qaActor, ids)));
		}

		@Override
		public void retainedEmitted(RetainedFaceBridge.Geometry geometry) {
			EyePairTopology.Plan plan = mesh.eyePlans().shaded().orElse(null);
			boolean paired = plan != null && geometry == baked(plan.paired(), mesh.name()).geometry();
			if (paired) {
				FaceEyePairingCompat.emitted(qaActor, false, plan.pairCount() * 4);
			} else {
				FaceEyePairingCompat.originalEmitted(qaActor, false);
			}
		}

		@Override
		public void render(PoseStack.Pose pose,
				com.mojang.blaze3d.vertex.VertexConsumer consumer) {
			// Without QA it is a plain CPU draw with the recorded values.
			if (!RetainedFaceAudit.QA) {
				drawEyes(mesh, false, true, qaActor, material, pose, consumer,
						hair, eyes, reiatsu, offset, light, overlay);
				return;
			}
			var active = RetainedFaceBridge.backend();
			// The audited instance uses the backend's current ids, or zeros when no backend is
			// active.
			RetainedFaceBridge.Instance qa = RetainedFaceAudit.actorConfigured(qaActor)
					? instance(pose, active == null ? new RetainedFaceBridge.Ids(0, 0, 0)
							: active.currentIds()) : null;
			int vertices;
			// A replay scope is entered only when both a backend and an audited instance exist;
			// otherwise a no-op scope is used. Try-with-resources closes the scope after the draw,
			// even if the draw throws.
			try (RetainedFaceBridge.Scope scope = active == null || qa == null
					? () -> {} : active.enterReplay(qa.ids())) {
				vertices = drawEyes(mesh, false, true, qaActor, material, pose, consumer,
						qa == null ? hair : qa.hair(), qa == null ? eyes : qa.eyes(),
						qa == null ? reiatsu : qa.reiatsu(), offset,
						qa == null ? light : qa.light(),
						qa == null ? overlay : qa.overlay());
			}
			// CPU draw and vertex counters are recorded only outside replay, split by shadow pass.
			boolean replay = RetainedFaceCore.cpuReplayActive();
			boolean shadow = active != null && active.isShadowPass();
			if (!replay) {
				RetainedFaceAudit.add(shadow
						? RetainedFaceAudit.Counter.CPU_ORIGINAL_SHADOW_DRAWS
						: RetainedFaceAudit.Counter.CPU_ORIGINAL_NORMAL_DRAWS, 1L);
				RetainedFaceAudit.add(shadow
						? RetainedFaceAudit.Counter.CPU_ORIGINAL_SHADOW_VERTICES
						: RetainedFaceAudit.Counter.CPU_ORIGINAL_NORMAL_VERTICES, vertices);
			}
			if (qa != null) {
				RetainedFaceAudit.actorDraw(qaActor, qa,
						replay ? "replay" : shadow ? "original_shadow" : "original_normal");
			}
		}
	}

	/**
	 * The face part is drawn uniformly white with no vertical offset.
	 */
	static void submitFace(FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector collector,
			int light, int overlay, float conversion) {
		submit(collector, 22, stack, mesh.texture(), RenderTypes.entityTranslucent(mesh.texture()),
				LostSoulLook.colour(mesh.texture()), conversion,
				(pose, consumer) -> drawUniform(mesh.parts().face(), pose, consumer, WHITE, 0.0F, light, overlay));
	}

	static void submitMarkings(FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector collector,
			int skin, int reiatsu, float offset, int light, int overlay, float conversion) {
		// The tint is computed once at submit time and applied to every marking face, together
		// with the vertical offset.
		int tint = FaceMeshTint.markingColor(mesh.name(), skin, reiatsu);
		submit(collector, 26, stack, mesh.texture(), RenderTypes.entityTranslucent(mesh.texture()),
				LostSoulLook.colour(mesh.texture()), conversion,
				(pose, consumer) -> drawUniform(mesh.parts().markings(), pose, consumer, tint, offset, light, overlay));
	}

	/**
	 * Both branches receive the same renderer. The faded branch also gets the soul material and
	 * the conversion value.
	 */
	private static void submit(
			SubmitNodeCollector collector,
			int order,
			PoseStack stack,
			Identifier texture,
			RenderType renderType,
			RenderType soulRenderType,
			float conversion,
			SubmitNodeCollector.CustomGeometryRenderer fallback) {
		if (LostSoulLook.faded(conversion)) {
			LostSoulLook.submit(collector, order, stack, texture, soulRenderType, conversion, fallback);
		} else {
			collector.order(order).submitCustomGeometry(stack, renderType, fallback);
		}
	}

	/**
	 * Captures a copy of the current pose, so later pushes or pops on the stack don't move a
	 * replay. A replay draws white, at FULL_BRIGHT, with no overlay.
	 */
	record FaceDraw(Identifier texture, PoseStack.Pose pose, List<FaceObjMesh.Face> faces, float offset) {
		static FaceDraw of(Identifier texture, PoseStack stack, List<FaceObjMesh.Face> faces, float offset) {
			return new FaceDraw(texture, stack.last().copy(), faces, offset);
		}

		void replay(VertexConsumer consumer) {
			drawUniform(faces, pose, consumer, WHITE, offset, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
		}
	}

	/**
	 * Vertex layout in Baked.data: x, y, z, u, v, nx, ny, nz.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	/**
	 * Tint kind ids stored per face; 0 selects the skin argument of draw.
	 */
	private static final int KIND_WHITE = 0;
	private static final int KIND_HAIR = 1;
	private static final int KIND_EYES = 2;
	private static final int KIND_REIATSU = 3;

	// Each face list is baked once into per-face tint kinds and flattened vertex floats,
	// cached by list identity, so drawing only replays the floats.
	private static final class Baked {
		/**
		 * Four vertices of FLOATS_PER_VERTEX floats per face, in the same face order as kinds.
		 */
		final float[] data;
		final byte[] kinds;
		/**
		 * Built lazily under the instance lock, so each Baked hands out a single Geometry object.
		 */
		private RetainedFaceBridge.Geometry geometry;

		Baked(float[] data, byte[] kinds) {
			this.data = data;
			this.kinds = kinds;
		}

		synchronized RetainedFaceBridge.Geometry geometry() {
			if (geometry == null) {
				geometry = RetainedFaceBridge.Geometry.owned(data, kinds);
			}
			return geometry;
		}
	}

	/**
	 * Identity keys keep equal but distinct lists apart. Compound steps lock on the map itself.
	 */
	private static final Map<List<FaceObjMesh.Face>, Baked> BAKED = Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * The key is the list alone, so a list's kinds come from whichever lane first baked it.
	 * Concurrent misses can each bake the same list, and the later put replaces the earlier entry.
	 */
	private static Baked baked(List<FaceObjMesh.Face> faces, String lane) {
		Baked cached = BAKED.get(faces);
		if (cached != null) {
			return cached;
		}
		// For example, 3 faces give 3 × 4 × 8 = 96 floats.
		float[] data = new float[faces.size() * 4 * FLOATS_PER_VERTEX];
		byte[] kinds = new byte[faces.size()];
		int floatAt = 0;
		int faceIndex = 0;
		for (FaceObjMesh.Face face : faces) {
			// Resolve the tint kind by passing the kind ids in place of colours.
			int kind = FaceMeshTint.eyeColor(lane, face.group(),
					KIND_HAIR, KIND_EYES, KIND_REIATSU);
			// Any returned value other than the three kind ids is stored as 0, the white/skin
			// kind.
			kinds[faceIndex++] = (byte) (kind == KIND_HAIR || kind == KIND_EYES || kind == KIND_REIATSU
					? kind : KIND_WHITE);
			List<FaceObjMesh.Vertex> vertices = face.vertices();
			for (int corner = 0; corner < 4; corner++) {
				// Corners are taken in reverse order; X and the X normal are mirrored, V is flipped.
				FaceObjMesh.Vertex vertex = vertices.get(Math.max(0, vertices.size() - 1 - corner));
				data[floatAt++] = -vertex.x();
				data[floatAt++] = vertex.y();
				data[floatAt++] = vertex.z();
				data[floatAt++] = vertex.u();
				data[floatAt++] = 1.0F - vertex.v();
				data[floatAt++] = -vertex.nx();
				data[floatAt++] = vertex.ny();
				data[floatAt++] = vertex.nz();
			}
		}
		cached = new Baked(data, kinds);
		synchronized (BAKED) {
			// When an insert finds more than 512 entries, the whole cache is cleared first, so it
			// never holds more than 513. Cleared lists are baked again on their next use.
			if (BAKED.size() > 512) {
				BAKED.clear();
			}
			BAKED.put(faces, cached);
		}
		return cached;
	}

	private static void draw(
			List<FaceObjMesh.Face> faces, String lane, PoseStack.Pose pose, VertexConsumer consumer,
			int hair, int eyes, int reiatsu, float offset, int light, int overlay) {
		// WHITE fills the skin slot, so kind-0 faces stay untinted while the other kinds take the
		// caller's colours.
		draw(baked(faces, lane), pose, consumer, WHITE, hair, eyes, reiatsu, offset, light, overlay);
	}

	private static void drawUniform(
			List<FaceObjMesh.Face> faces, PoseStack.Pose pose, VertexConsumer consumer,
			int color, float offset, int light, int overlay) {
		// Every kind receives the same colour, so the resolved kinds don't change the result;
		// baking uses the empty lane.
		draw(baked(faces, ""), pose, consumer, color, color, color, color, offset, light, overlay);
	}

	private static void draw(Baked baked, PoseStack.Pose pose, VertexConsumer consumer,
			int skin, int hair, int eyes, int reiatsu,
			float offset, int light, int overlay) {
		float[] data = baked.data;
		byte[] kinds = baked.kinds;
		// Write whole vertices directly when the consumer supports it, otherwise use the builder calls.
		boolean fullVertex = IrisImmediateVertexCompat.faceEligible(consumer);
		int floatAt = 0;
		for (byte kind : kinds) {
			// Kinds 1–3 map to the hair, eyes and reiatsu colours; any other value falls back to
			// skin.
			int tint = kind == KIND_HAIR ? hair : kind == KIND_EYES ? eyes : kind == KIND_REIATSU ? reiatsu : skin;
			for (int corner = 0; corner < 4; corner++) {
				if (fullVertex) {
					// The offset shifts only Y, applied before the pose transform.
					IrisImmediateVertexCompat.faceVertex(pose, consumer,
							data[floatAt], data[floatAt + 1] + offset, data[floatAt + 2],
							tint, data[floatAt + 3], data[floatAt + 4], overlay, light,
							data[floatAt + 5], data[floatAt + 6], data[floatAt + 7]);
				} else {
					consumer.addVertex(pose, data[floatAt], data[floatAt + 1] + offset, data[floatAt + 2])
							.setColor(tint)
							.setUv(data[floatAt + 3], data[floatAt + 4])
							.setOverlay(overlay)
							.setLight(light)
							.setNormal(pose, data[floatAt + 5], data[floatAt + 6], data[floatAt + 7]);
				}
				// Both branches read the same eight floats per corner, so the cursor advances by
				// one vertex each time.
				floatAt += FLOATS_PER_VERTEX;
			}
		}
	}
}
